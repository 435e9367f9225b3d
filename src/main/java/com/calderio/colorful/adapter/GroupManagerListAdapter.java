/*
 * Feeds an expandable list with device groups as parent rows and their devices as child rows,
 * reading the given groups list at draw time. Group rows show the name with a device count, take
 * the pressed colour when selected, and show buttons by position: refresh only on the first group,
 * add and rename only from the third group on, and the light switch on all of them. Device rows
 * show name, state text and a light switch. Each button tap goes to the one
 * OnControlerClickListener with the positions the row was last bound with.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;

import java.util.List;

/**
 * 设备组列表：组行带添加设备（自定义组）、刷新（扫描组）、改名（自定义组）和组开关灯按钮，
 * 设备行显示名称、连接状态和开关灯按钮。每行以R.id.tag_group_index和R.id.tag_device_index标记位置。
 */
public class GroupManagerListAdapter extends BaseExpandableListAdapter {
    /**
     * Indexed by DeviceBean state: the four BluetoothProfile states 0 to 3, then idle (4) and read
     * pending (5), so this order must match those values.
     */
    private static final int[] STATE_TEXT = {
            R.string.string_state_disconnected,
            R.string.string_state_connecting,
            R.string.string_state_connected,
            R.string.string_state_disconnecting,
            R.string.string_state_idle,
            R.string.string_state_read_pending
    };

    private final Context context;
    private final List<DeviceGroupBean> groups;
    /**
     * Set after construction; every button tap calls it, so it must be set before rows are drawn
     * and tapped.
     */
    private OnControlerClickListener listener;

    public interface OnControlerClickListener {
        boolean onAddClick(int groupIndex);

        boolean onRefreshClick(int groupIndex);

        boolean onRenameClick(int groupIndex);

        boolean onGroupLightOnClick(int groupIndex);

        boolean onDeviceLightOnClick(int groupIndex, int deviceIndex);
    }

    public GroupManagerListAdapter(Context context, List<DeviceGroupBean> groups) {
        this.context = context;
        this.groups = groups;
    }

    public void setOnControlerClickListener(OnControlerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Throws when either index is outside its list, as List.get does.
     */
    public DeviceBean getDevice(int groupIndex, int deviceIndex) {
        return groups.get(groupIndex).getDeviceList().get(deviceIndex);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getDeviceList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getDevice(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so rows aren't tracked across changes
        // by id.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses a recycled row; every text, colour and button below is set again, because a
        // recycled view still holds another group's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_manager_group, parent, false);
        }
        DeviceGroupBean group = groups.get(groupPosition);
        // Lets code holding only the row view recover which group it shows.
        convertView.setTag(R.id.tag_group_index, groupPosition);
        TextView name = convertView.findViewById(R.id.id_tv_group_name);
        // For example, a group named Kitchen with three devices reads "Kitchen (3)".
        name.setText(group.getGroupName() + " (" + group.getDeviceList().size() + ")");
        name.setTextColor(ContextCompat.getColor(context, group.isSelected() ? R.color.colorTextPressed : R.color.colorText));
        // 扫描组可刷新，自定义组可添加设备和改名
        bindButton(convertView.findViewById(R.id.id_iv_group_refresh), groupPosition == 0, v -> listener.onRefreshClick(groupPosition));
        // Visibility is set both ways on every bind because recycled rows can come from another
        // group; indices 0 and 1 are the scan and recent groups, so add and rename start at 2.
        bindButton(convertView.findViewById(R.id.id_iv_group_add_device), groupPosition > 1, v -> listener.onAddClick(groupPosition));
        bindButton(convertView.findViewById(R.id.id_iv_group_rename), groupPosition > 1, v -> listener.onRenameClick(groupPosition));
        ImageView light = convertView.findViewById(R.id.id_iv_group_light);
        light.setImageResource(group.isOn() ? R.drawable.ic_light_on : R.drawable.ic_light_off);
        bindButton(light, true, v -> listener.onGroupLightOnClick(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_manager_device, parent, false);
        }
        DeviceBean bean = getDevice(groupPosition, childPosition);
        convertView.setTag(R.id.tag_group_index, groupPosition);
        // Both tags are set so a handler given only the child view can find the device.
        convertView.setTag(R.id.tag_device_index, childPosition);
        TextView name = convertView.findViewById(R.id.id_tv_device_name);
        name.setText(bean.getDeviceName());
        // Highlighted only when this bean's address is the single selected device; with no device
        // selected, the address is compared against null and the row stays normal.
        name.setTextColor(ContextCompat.getColor(context,
                bean.getAddress().equals(CommonControl.getInstance().getSelectDeviceAddress()) ? R.color.colorTextPressed : R.color.colorText));
        ((TextView) convertView.findViewById(R.id.id_tv_device_state)).setText(STATE_TEXT[bean.getState()]);
        ImageView light = convertView.findViewById(R.id.id_iv_device_light);
        light.setImageResource(bean.isOn() ? R.drawable.ic_light_on : R.drawable.ic_light_off);
        bindButton(light, true, v -> listener.onDeviceLightOnClick(groupPosition, childPosition));
        return convertView;
    }

    /**
     * Hidden buttons still get their listener; GONE keeps them from taking space or taps.
     */
    private void bindButton(View button, boolean shown, View.OnClickListener onClick) {
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(onClick);
    }
}
