/*
 * Lets the user tick devices from two lists, nearby (group 0 in CommonControl) and recent (group
 * 1), and add the ticked ones to the group whose index arrives in the intent extra. The back
 * button is the only click source. If anything is ticked, a dialog asks whether to save.
 * Confirming copies the ticked devices into the target group and returns result 1. Cancelling
 * clears every tick and returns 0.
 */
package com.calderio.colorful.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.DevicePickerAdapter;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.data.CommonControl;

import java.util.ArrayList;
import java.util.List;

/**
 * DevicePickActivity Support user manually select device and group to group.
 */
public class DevicePickActivity extends BaseActivity implements View.OnClickListener {

    public static final int DEVICE_PICK_ACTIVITY_CODE = 100;

    private DevicePickerAdapter recentPickerAdapter;

    private DevicePickerAdapter nearbyPickerAdapter;

    private List<DeviceBean> recentDevices;

    private List<DeviceBean> nearbyDevices;

    /**
     * Index of the target group, read from the intent extra and -1 when the extra is missing; the
     * dialog title and onSaveConfirmed use it.
     */
    private int groupIndex;

    /**
     * Set resultCode to 1 after adding the selected devices to the group in CommonControl
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        //add selected devices to the group in CommonControl
        CommonControl.getInstance().addNewControlBean(getSelectDeviceBean(recentDevices,
            recentPickerAdapter.getDeviceSelect()), groupIndex);
        // Recent picks are added before nearby picks, and both go to the same group index.
        CommonControl.getInstance().addNewControlBean(getSelectDeviceBean(nearbyDevices,
            nearbyPickerAdapter.getDeviceSelect()), groupIndex);
        // Result 1 tells the caller the group changed; the cancel path returns 0.
        setResult(1);
        finish();
    }

    private void onSaveCancelled(DialogInterface dialog, int which) {
        // The ticks live in the shared device records, so a cancelled pick clears them.
        for (DeviceBean bean : recentDevices) {
            bean.setSelected(false);
        }
        for (DeviceBean bean : nearbyDevices) {
            bean.setSelected(false);
        }
        setResult(0);
        finish();
    }

    /**
     * Keeps the devices whose flag at the same position is true. For example, the flags [true,
     * false, true] pick devices 0 and 2.
     */
    private List<DeviceBean> getSelectDeviceBean(List<DeviceBean> allDeviceList, List<Boolean> selectList) {
        List<DeviceBean> deviceBeanList = new ArrayList<>();
        // The loop follows the flag list's length, so the flags must line up with the device list
        // that the adapter was built from.
        for (int i = 0; i < selectList.size(); i ++) {
            if (selectList.get(i)) {
                deviceBeanList.add(allDeviceList.get(i));
            }
        }
        return deviceBeanList;
    }

    private void setupView() {
        ImageView back = findViewById(R.id.id_iv_back);

        ListView nearbyPickerLV = findViewById(R.id.id_lv_nearby_devices);
        ListView recentPickerLV = findViewById(R.id.id_lv_recent_devices);

        // CommonControl holds the nearby devices at index 0 and the recent devices at index 1.
        nearbyDevices = CommonControl.getInstance().getDeviceGroupBeanList().get(0).getDeviceList();
        recentDevices = CommonControl.getInstance().getDeviceGroupBeanList().get(1).getDeviceList();

        recentPickerAdapter = new DevicePickerAdapter(this, R.layout.newgroup_pick_item, recentDevices);
        nearbyPickerAdapter = new DevicePickerAdapter(this, R.layout.newgroup_pick_item, nearbyDevices);

        nearbyPickerLV.setAdapter(nearbyPickerAdapter);
        recentPickerLV.setAdapter(recentPickerAdapter);

        // Only the back image gets this listener, so onClick handles the back button alone.
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        //ask to save when devices are selected, otherwise just close
        int selectCount = recentPickerAdapter.getDeviceSelectCount() + nearbyPickerAdapter.getDeviceSelectCount();
        // Ticks from both adapters are added up; with none, the screen closes without setting a
        // result.
        if (selectCount > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_menu_info_details);
            // The dialog title names the target group, so groupIndex must point into the group
            // list.
            builder.setTitle(CommonControl.getInstance().getDeviceGroupBeanList().get(groupIndex).getGroupName());
            builder.setMessage(getString(R.string.string_save_to_group));
            builder.setPositiveButton(getString(android.R.string.yes), (dialog, which) -> {
                        onSaveConfirmed(dialog, which);
                    });
            builder.setNegativeButton(getString(android.R.string.cancel), (dialog, which) -> {
                        onSaveCancelled(dialog, which);
                    });
            builder.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newgroup);

        setupView();

        // Read after setupView, which is fine because only click handlers use it.
        groupIndex = getIntent().getIntExtra("wl.extra.group.index", -1);


    }
}
