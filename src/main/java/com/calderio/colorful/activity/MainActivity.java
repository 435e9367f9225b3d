/*
 * Runs the app's main screen. It switches between six tab fragments and shows a left drawer with
 * the device group list and a right drawer with settings. The handler drives a repeating BLE scan
 * cycle, and each scan result may start a delayed connect depending on the auto-connect setting
 * and the user's manual taps. The activity keeps the connection state of every device in group 0
 * (scan list) and group 1 (recently connected list), mirrors it onto matching beans in other
 * groups, and refreshes the adapter. A 500 ms task on a background executor hops to the UI thread
 * to time out connects, unconfirmed connections and stalled disconnects.
 */
package com.calderio.colorful.activity;

import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_CONNECTED;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_CONNECTING;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_DISCONNECTED;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_DISCONNECTING;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_IDLE;
import static com.calderio.colorful.beans.DeviceBean.DEVICE_STATE_READ_PENDING;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.GroupManagerListAdapter;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.callback.BluetoothCallback;
import com.calderio.colorful.callback.BluetoothConnectionPendingCallback;
import com.calderio.colorful.constants.Messages;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.fragment.ColorChangeFragment;
import com.calderio.colorful.fragment.ModeFragment;
import com.calderio.colorful.fragment.MusicFragment;
import com.calderio.colorful.fragment.OnlineMusicFragment;
import com.calderio.colorful.fragment.PinSequenceDialogFragment;
import com.calderio.colorful.fragment.StreamingFragment;
import com.calderio.colorful.fragment.TimingFragment;
import com.calderio.colorful.permission.PermissionReq;
import com.calderio.colorful.permission.PermissionResult;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.LanguageUtil;
import com.calderio.colorful.utils.ListUtil;
import com.calderio.colorful.utils.LocationUtil;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;
import com.calderio.colorful.utils.ToastUtil;
import com.calderio.colorful.utils.YyyUtil;
import com.calderio.colorful.views.SwitchButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 主页面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, BluetoothCallback,
        BluetoothConnectionPendingCallback, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, SwitchButton.OnSwitchListener, GroupManagerListAdapter.OnControlerClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Thresholds in milliseconds, compared against a DeviceBean's time, which the periodic task
     * raises by CHECK_TIME_INTERVAL per tick. An unconfirmed connected bean is read after 1000 ms
     * (2 ticks). A read-pending bean is disconnected at 5000 ms (10 ticks), and a disconnecting
     * bean is force-released at 10000 ms (20 ticks).
     */
    private static final int CONNECTED_TIMEOUT_INTERVAL = 1000;
    private static final int READ_CONNECTION_STATE_TIMEOUT_INTERVAL = 5000;
    private static final int READ_CONNECTION_STATE_TIMEOUT_FORCE_CLOSE_INTERVAL = 10000;
    /**
     * connect() only starts an attempt while tryConnectTimes is below this, so a device gets at
     * most 4 tries. handleDataRead resets the count of the scan-list bean to 0 once data arrives.
     */
    private static final int RCONNECT_TIMES_COUNT_LIMIT = 4;
    /**
     * onConnectionStateChange trims the recent list back to this many entries after each new
     * connection.
     */
    private static final int RECENT_CONNECTED_DEVICES_LIMIT = 20;

    /**
     * Period of the scheduled task and the amount added to each tracked bean's time per tick.
     */
    private static final int CHECK_TIME_INTERVAL = 500;
    /**
     * A scan-list bean left in the connecting state reaches this after 16 ticks of 500 ms; it is
     * then set idle and its resources released.
     */
    private static final int RECONNECTING_WAIT_INTERVAL = 8 * 1000;

    /**
     * A tab click arriving less than 200 ms after the previous accepted click is ignored.
     */
    private static final int FRAGMENT_SWITCH_INTERVAL = 200;
    /**
     * Membership set used by onClick to tell tab switches, which are debounced, from other clicks,
     * which are not.
     */
    private static final int[] fragmentTabIds = new int[] {
            R.id.id_ll_color_change,
            R.id.id_ll_music,
            R.id.id_ll_l_music,
            R.id.id_ll_mode,
            R.id.id_ll_streaming,
            R.id.id_ll_timing,
    };
    /**
     * The scan cycle scans for SCAN_START_INTERVAL (4000 ms), then pauses for SCAN_STOP_INTERVAL
     * (3500 ms), and repeats.
     */
    private static final int SCAN_STOP_INTERVAL = 3500;
    private static final int SCAN_START_INTERVAL = 4000;
    /**
     * Request code for the location settings screen; its result makes onActivityResult broadcast a
     * fresh permission check.
     */
    private static final int LOCATION_REQUEST_CODE = 10;
    /**
     * Addresses the user disconnected by hand; connect() skips them so auto-connect does not
     * reconnect them. Tapping the device again removes its address. The set is cleared on refresh
     * and when auto-connect is switched on.
     */
    private final Set<String> manualDisconnectSet = new HashSet<>();
    /**
     * Groups from CommonControl: index 0 is the scan list, index 1 is the recent list, and higher
     * indexes are user groups, the only ones a long press can delete.
     */
    private List<DeviceGroupBean> deviceGroupBeanList;
    private ExpandableListView elvGroupList;
    private DrawerLayout dlMain;
    private ImageView ivColorChange;
    private ImageView ivMusic;
    private ImageView ivLMusic;
    private ImageView ivMode;
    private ImageView ivStreaming;
    private ImageView ivTiming;
    private AppCompatTextView tvColorChange;
    private AppCompatTextView tvMusic;
    private TextView tvLMusic;
    private AppCompatTextView tvMode;
    private AppCompatTextView tvStreaming;
    private AppCompatTextView tvTiming;
    private LinearLayout llColorChange;
    private LinearLayout llMusic;
    private LinearLayout llMode;
    private LinearLayout llStreaming;
    private LinearLayout llTiming;
    private LinearLayout llLMusic;
    private LinearLayout llGuide;
    private LinearLayout llAbout;
    private LinearLayout llPinSequence;
    private LinearLayout llPixels;
    private LinearLayout llPeeling;
    private LinearLayout llFeedback;
    private ImageView ivGroupAdd;
    private SwitchButton sbYyy;
    private SwitchButton sbAutoConnect;
    /**
     * Fragments are created lazily by initFragment on first show, then only hidden and shown, so
     * each keeps its state while the activity lives.
     */
    private Fragment fmColorChange;
    private Fragment fmMusic;
    private Fragment fmLMusic;
    private Fragment fmMode;
    private Fragment fmStreaming;
    private Fragment fmTiming;
    private GroupManagerListAdapter groupManagerListAdapter;
    private ImageView ivLightManage;
    private ImageView ivCurrentMode;
    private ImageView ivSetting;
    private SlideBarButtonListener slideBarButtonListener;
    private ImageView ivLightManageN;
    private ImageView ivSettingN;
    /**
     * Reused buffers for getLocationInWindow in SlideBarButtonListener, filled with x at index 0
     * and y at index 1 on every slide event.
     */
    private int[] locationNormal = new int[2];
    private int[] locationButton = new int[2];
    /**
     * Time of the last accepted click, for the tab debounce in onClick.
     */
    private long lastClickTime;
    /**
     * Set in onCreate to the device lists of groups 0 and 1, so changes made here show in the
     * adapter. Both lists also serve as locks.
     */
    private List<DeviceBean> scanList;
    private List<DeviceBean> recentList;
    /**
     * One background thread, used only for the 500 ms tick; the tick posts its work to the UI
     * thread.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Skin picker dialog, kept in a field so its button handlers can dismiss it.
     */
    private AlertDialog dialog;
    private LinearLayout llLeftMenu;
    private LinearLayout llRightMenu;
    /**
     * Tab code: 0 color change, 1 mode, 2 music, 3 streaming, 4 timing, 5 online music. Starting
     * at 5 means the onClick(llColorChange) in onCreate is not taken as a tap on the current tab,
     * so the color fragment is shown.
     */
    private int currentMode = 5;
    /**
     * Addresses the user tapped to connect; manualConnect consumes an entry at the next scan
     * result for that address.
     */
    private final Set<String> manualConnectSet = new HashSet<>();
    /**
     * True while the "open permissions" banner is shown, so onRestart rechecks permissions after
     * the user returns from system settings.
     */
    private boolean isSetManualOpenPermission = false;
    /**
     * The permission set depends on the SDK level: BLUETOOTH_MODE below Android 12 (S),
     * BLUETOOTH_MODE_12 from S on.
     */
    private final String[] permissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? Permissions.BLUETOOTH_MODE : Permissions.BLUETOOTH_MODE_12;
    private PinSequenceDialogFragment pinSequenceDialogFragment;
    /**
     * Last index and sequence sent from the pin sequence dialog, passed back in to preselect them
     * when it reopens.
     */
    private int index;
    private int sequence;
    private LinearLayout llToast;
    private LinearLayout llCon;
    /**
     * Main-looper handler, so scan control and permission requests run on the UI thread whatever
     * thread posts the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Messages.PERMISSION_REQUEST_MESSAGE:
                    Bundle data = msg.getData();
                    // Permission requests arrive as a string array extra; an empty or missing
                    // array is ignored.
                    String[] requestedPermissions = data.getStringArray("wl.extra.permission");
                    if (requestedPermissions != null && requestedPermissions.length > 0) showPermission(requestedPermissions);
                    break;

                // arg1 == 1 means "stop now", otherwise "start now"; arg2 != 0 asks to clear stale
                // devices before scanning. Each branch posts the opposite step, so start(arg2=1)
                // leads to stop after 4000 ms, start(arg2=0) after 3500 ms more, and so on until
                // removeMessages cancels it.
                case Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE:
                    // A new Message is obtained because the one being handled goes back to the
                    // pool after handleMessage returns and must not be re-sent.
                    Message scanMessage = Message.obtain();
                    scanMessage.what = Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE;
                    if (msg.arg1 == 1) {
                        BluetoothUtil.getInstance().stopScanLEDevice(MainActivity.this);
                        scanMessage.arg1 = 0;
                        scanMessage.arg2 = 0;
                        handler.sendMessageDelayed(scanMessage, SCAN_STOP_INTERVAL);
                    } else {
                        boolean shouldRefresh = msg.arg2 != 0;
                        if (shouldRefresh) clearDataForRefresh();
                        BluetoothUtil.getInstance().scanLEDevice(MainActivity.this, shouldRefresh);
                        scanMessage.arg1 = 1;
                        // Later starts pass arg2 = 0, so only the first scan of a cycle clears the
                        // lists.
                        scanMessage.arg2 = 0;
                        handler.sendMessageDelayed(scanMessage, SCAN_START_INTERVAL);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Registered through LocalBroadcastManager in initEvent, so only broadcasts sent inside this
     * app reach it; it is unregistered in onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action != null && !action.isEmpty()) {
                switch (action) {
                    case "wl.action.PERMISSIONS":
                        PermissionsBroadcastUtils.sendPermissionsMessage(intent, handler);
                        break;
                    case "wl.action.REQUESTENABLEBLUETOOTH":
                        // The permission needed before asking to enable Bluetooth is
                        // BLUETOOTH_CONNECT from Android 12 on and BLUETOOTH before it; without it
                        // the request is silently skipped.
                        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
                        if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 0);
                        break;
                    case "wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE":
                        // The current mode is the default, so an intent without the extra makes
                        // switchToMode do nothing.
                        int mode = intent.getIntExtra("wl.extra.music.service.notification.change.mode", currentMode);
                        switchToMode(mode);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * System broadcast receiver that closes the activity when the device locale changes.
     */
    private final BroadcastReceiver localeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * @param resources Resources
     * @return 布局方向为从右到左时返回true
     */
    public static boolean isRtl(Resources resources) {
        // Used by SlideBarButtonListener to flip its x comparisons, since in right-to-left layouts
        // x grows away from the start edge.
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Starts the connection at once; connect() reaches it only through the 2 s delay in
     * connectDevice.
     */
    private void connectDeviceNow(String address) {
        BluetoothUtil.getInstance().connectDevice(MainActivity.this, address);
    }

    private boolean autoConnect(boolean shouldRefresh, String address, DeviceBean deviceBean) {
        // Result is true if the caller already needed a refresh or connect() started an attempt.
        shouldRefresh |= connect(shouldRefresh, address, deviceBean);
        return shouldRefresh;
    }

    /**
     * Opens this app's details page in system settings, where permissions refused with "don't ask
     * again" can still be granted; bound to the banner's open button.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 更改同一组的连接状态
     */
    private void changeAllStateInGroup(String address, int state, boolean isConfirmConnected) {
        // Applies the state and confirmed flag to every bean in the list ListUtil returns for the
        // address, so copies of one device in several groups show the same state. A null result
        // changes nothing.
        List<DeviceBean> groupBeanList = ListUtil.findInGroupBeanList(address);
        if (groupBeanList != null) {
            for (DeviceBean deviceBean : groupBeanList) {
                deviceBean.setState(state);
                deviceBean.setConfirmConnected(isConfirmConnected);
            }
        }
    }

    private boolean checkHasLocation() {
        // When location services are off, a denied result is broadcast and location settings open;
        // returning from there makes onActivityResult broadcast a new permission check.
        boolean hasLocation = LocationUtil.isHasLocation(MainActivity.this);
        if (!hasLocation) {
            // 如果没开启定位，提示开启
            PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(this, false, permissions);
            PermissionReq.openLoactionActivityForResult(this, LOCATION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * 清空数据。清空扫描列表和已连接列表
     */
    private void clearAllDataForRefresh() {
        // Unlike clearDataForRefresh, this drops every entry, including connecting and connected
        // ones; onCreate calls it.
        manualDisconnectSet.clear();
        manualConnectSet.clear();
        boolean shouldRefresh = clearAllList();
        if (shouldRefresh) {
            groupManagerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 清空扫描列表和已连接列表
     */
    private boolean clearAllList() {
        // Returns true only if one of the lists had entries, so an already empty pair does not
        // trigger a redraw.
        boolean shouldRefresh = false;
        if (scanList.size() > 0) {
            scanList.clear();
            shouldRefresh = true;
        }
        if (recentList.size() > 0) {
            recentList.clear();
            shouldRefresh = true;
        }
        return shouldRefresh;
    }

    /**
     * 清空数据。清空扫描列表中非连接中的设备，以及已连接列表中断开或空闲的设备
     */
    private void clearDataForRefresh() {
        // Keeps devices still in progress: connecting beans stay in the scan list, and recent-list
        // beans stay unless they are disconnected or idle. The manual sets are emptied as well.
        manualDisconnectSet.clear();
        manualConnectSet.clear();
        boolean shouldRefresh = clearScanList();
        shouldRefresh |= clearRecentList(shouldRefresh);

        if (shouldRefresh) {
            groupManagerListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 删除已连接列表中断开或空闲的设备
     */
    private boolean clearRecentList(boolean shouldRefresh) {
        synchronized (scanList) {
            // The i-- rechecks the same index, which holds the next bean once the entry at i is
            // gone from group 1; without it that bean would be skipped.
            for (int i = 0; i < recentList.size(); i++) {
                DeviceBean deviceBean = recentList.get(i);
                if (deviceBean.getState() == DEVICE_STATE_DISCONNECTED || deviceBean.getState() == DEVICE_STATE_IDLE) {
                    CommonControl.getInstance().deleteDevice(1, i--);
                    shouldRefresh = true;
                }
            }
        }
        return shouldRefresh;
    }

    /**
     * 清空扫描列表中非连接中的设备
     */
    private boolean clearScanList() {
        boolean shouldRefresh = false;
        synchronized (scanList) {
            // Same index step-back as in clearRecentList: after remove(i) the next bean sits at i,
            // so i-- keeps it from being skipped.
            for (int i = 0; i < scanList.size(); i++) {
                if (scanList.get(i).getState() != DEVICE_STATE_CONNECTING) {
                    scanList.remove(i--);
                    shouldRefresh = true;
                }
            }
        }
        return shouldRefresh;
    }

    private boolean connect(boolean shouldRefresh, String address, DeviceBean deviceBean) {
        // Connects only when the user has not disconnected the device by hand, it is idle or
        // disconnected, and fewer than 4 tries were made. On the fifth scan result after four
        // failed tries nothing happens.
        if (!manualDisconnectSet.contains(address) && (deviceBean.getState() == DEVICE_STATE_IDLE || deviceBean.getState() == DEVICE_STATE_DISCONNECTED)
                && deviceBean.getTryConnectTimes() < RCONNECT_TIMES_COUNT_LIMIT) {
            connectDevice(address);

            // 尝试连接次数统计
            deviceBean.setTryConnectTimes(deviceBean.getTryConnectTimes() + 1);
            // 重置计时
            deviceBean.setTime(0);
            // Setting connecting at once, before the delayed connect runs, stops later scan
            // results from queueing a second attempt, and starts the 8 s connecting timeout from
            // zero.
            deviceBean.setState(DEVICE_STATE_CONNECTING);
            changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);

            shouldRefresh = true;
        }
        return shouldRefresh;
    }

    /**
     * Posted on the main handler, so onDestroy's removeCallbacksAndMessages drops connects that
     * have not run yet.
     */
    private void connectDevice(String address) {
        // 延迟2s后连接
        handler.postDelayed(() -> connectDeviceNow(address), 2 * 1000);
    }

    /**
     * Only beans in the connected state get a disconnect call; connecting, read-pending or
     * disconnecting beans are left alone.
     */
    private void disconnectConnectedDevices() {
        if (recentList.size() > 0) {
            for (DeviceBean deviceBean : recentList) {
                if (deviceBean.getState() == DEVICE_STATE_CONNECTED) {
                    BluetoothUtil.getInstance().disconnectDevice(MainActivity.this, deviceBean.getAddress());
                }
            }
        }
    }

    /**
     * The service is started or stopped with an explicit action and this package, then bound or
     * unbound through BluetoothUtil. Setting this activity as callback is what routes scan,
     * connection and data events to the BluetoothCallback methods here; on stop the callback is
     * cleared before unbinding.
     */
    private void doBKService(boolean start) {
        Intent service = new Intent("wl.action.service.BluetoothLEService");
        service.setPackage(getPackageName());
        if (start) {
            startService(service);
        } else {
            stopService(service);
        }

        if (start) {
            BluetoothUtil.getInstance().setBluetoothServiceCallback(this);
            BluetoothUtil.getInstance().bindService(MainActivity.this);
        } else {
            BluetoothUtil.getInstance().setBluetoothServiceCallback(null);
            BluetoothUtil.getInstance().unbindService(MainActivity.this);
        }
    }

    private void sendPinSequenceToDevices(int index, int sequence) {
        // Stored so the dialog can show the last choice when opened again.
        this.index = index;
        this.sequence = sequence;
        BluetoothUtil instance = BluetoothUtil.getInstance();
        List<String> selectConnectedAddressList = CommonControl.getInstance().getSelectConnectedAddressList();
        // The sequence is split into its hundreds, tens and units digits, each sent plus one. For
        // example, sequence 213 sends 3, 2 and 4.
        instance.sendPinSequence(MainActivity.this,
                selectConnectedAddressList,
                1 + sequence / 100,
                1 + sequence / 10 % 10,
                1 + sequence % 10,
                true);
    }

    private void handleDataRead(String address) {
        Log.d(TAG, "onDataRead, address = " + address);
        // 读取到数据，则视为通信正常且设备正常
        int position = ListUtil.containsDeviceBean(scanList, address);
        if (position != -1) {
            scanList.get(position).setTryConnectTimes(0);
        }

        int index = ListUtil.containsDeviceBean(recentList, address);
        if (index != -1) {
            DeviceBean bean = recentList.get(index);
            // Only the first read after a connection does anything here: it confirms the device,
            // syncs all copies in other groups, and sends the system time once. Later reads find
            // it confirmed and skip.
            if (!bean.isConfirmConnected()) {
                bean.setState(DeviceBean.DEVICE_STATE_CONNECTED);
                bean.setTime(0);
                bean.setConfirmConnected(true);
                // 更改当前组所有设备的连接状态
                changeAllStateInGroup(address, DeviceBean.DEVICE_STATE_CONNECTED, true);
                BluetoothUtil.getInstance().sendSystemTime(this, bean.getAddress(), false);
                groupManagerListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getPendingDeviceCount() {
        // 统计正在连接、正在断开、正在读取或未确认连接的设备数
        int count = 0;
        // Only the scan list is counted. A bean counts while connecting, disconnecting,
        // read-pending, or connected but not yet confirmed.
        for (DeviceBean bean : scanList) {
            if (bean.getState() == DEVICE_STATE_CONNECTING || bean.getState() == DEVICE_STATE_DISCONNECTING || bean.getState() == DEVICE_STATE_READ_PENDING || (bean.getState() == DEVICE_STATE_CONNECTED && !bean.isConfirmConnected())) {
                count++;
            }
        }
        return count;
    }

    /**
     * 隐藏所有的Fragment页面
     */
    private void hideFragment(FragmentTransaction transaction) {
        // Every created fragment is hidden before one is shown, so two tabs never show at once in
        // the shared container.
        if (fmColorChange != null) transaction.hide(fmColorChange);
        if (fmMusic != null) transaction.hide(fmMusic);
        if (fmMode != null) transaction.hide(fmMode);
        if (fmStreaming != null) transaction.hide(fmStreaming);
        if (fmTiming != null) transaction.hide(fmTiming);
        if (fmLMusic != null) transaction.hide(fmLMusic);
    }

    /**
     * 保存用户选择的皮肤
     */
    private void saveSelectedSkin(DialogInterface dialogInterface, int which) {
        // Only stores the choice; the background changes when applySkinAndDismiss runs on confirm.
        CurrentModeBean.saveSkin(this, which);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DevicePickActivity.DEVICE_PICK_ACTIVITY_CODE == requestCode) {
            // RESULT_CANCELED is 0, so any other result from device picking redraws the list to
            // show devices added to the group.
            if (resultCode != 0) {
                groupManagerListAdapter.notifyDataSetChanged();
            }
        } else if (LOCATION_REQUEST_CODE == requestCode) {
            PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 打开设备选择页面，向该组添加设备
     */
    @Override
    public boolean onAddClick(int groupIndex) {
        // Passes the group index so the picker knows which group receives the chosen devices; the
        // result comes back with DEVICE_PICK_ACTIVITY_CODE.
        Intent intent = new Intent();
        intent.putExtra("wl.extra.group.index", groupIndex);
        intent.setPackage(getPackageName());
        intent.setClass(this, DevicePickActivity.class);
        startActivityForResult(intent, DevicePickActivity.DEVICE_PICK_ACTIVITY_CODE);
        return false;
    }

    @Override
    public void onBackPressed() {
        // 先关闭打开的侧拉栏，否则退到后台
        if (dlMain != null) {
            // The right drawer is checked first, then the left. With neither open, the task moves
            // to the background instead of finishing, so the activity, its service binding and its
            // connections stay alive.
            if (dlMain.isDrawerOpen(llRightMenu)) {
                dlMain.closeDrawer(llRightMenu);
                return;
            }
            if (dlMain.isDrawerOpen(llLeftMenu)) {
                dlMain.closeDrawer(llLeftMenu);
                return;
            }
        }
        moveTaskToBack(true);
    }

    @Override
    public void onBluetoothEnabled(boolean enabled) {
        // Pending scan steps are dropped first so a new enable event does not run two cycles at
        // once. When Bluetooth is off the cycle stays stopped.
        handler.removeMessages(Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE);
        if (enabled) {
            Message message = Message.obtain();
            message.what = Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE;
            message.arg1 = 0;
            message.arg2 = 1;
            // Starts a fresh cycle 100 ms later with arg1 = 0 (start) and arg2 = 1 (clear stale
            // devices first).
            handler.sendMessageDelayed(message, 100);
            // 打开蓝牙的同时，检查权限是否获取
            PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // 连接或断开该设备，并设置其为当前选中的设备
        Integer groupIndex = (Integer) v.getTag(R.id.tag_group_index);
        Integer deviceIndex = (Integer) v.getTag(R.id.tag_device_index);
        if (deviceGroupBeanList.size() > 0) {
            DeviceBean bean = groupManagerListAdapter.getDevice(groupIndex, deviceIndex);
            String address = bean.getAddress();
            // A connected or read-pending device is disconnected by hand. Its address goes into
            // manualDisconnectSet so it is not auto-connected again, and its timer is reset so the
            // 10 s force close counts from this tap.
            if (bean.getState() == DEVICE_STATE_CONNECTED || bean.getState() == DEVICE_STATE_READ_PENDING) {
                manualDisconnectSet.add(address);
                // 更改当前组所有设备的连接状态
                changeAllStateInGroup(address, DeviceBean.DEVICE_STATE_DISCONNECTING, false);
                bean.setTime(0);
                BluetoothUtil.getInstance().disconnectDevice(this, address);
            } else if (bean.getState() == DEVICE_STATE_IDLE || bean.getState() == DEVICE_STATE_DISCONNECTED) {
                manualDisconnectSet.remove(address);
                manualConnectSet.add(address);
            }

            // 设置当前选中的设备
            CommonControl.getInstance().setSelectDevice(address);
            groupManagerListAdapter.notifyDataSetChanged();
        }
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        int id = v.getId();

        int colorPressed = ContextCompat.getColor(this, R.color.colorTextPressed);

        // 防止快速切换页面
        long currentTime = System.currentTimeMillis();
        long distanceTime = currentTime - lastClickTime;

        // binarySearch needs a sorted array, so fragmentTabIds is sorted in place before the search;
        // this changes the shared static array's order.
        Arrays.sort(fragmentTabIds);
        boolean isFragmentTab = Arrays.binarySearch(fragmentTabIds, id) >= 0;
        if (distanceTime > 0 && distanceTime < FRAGMENT_SWITCH_INTERVAL && isFragmentTab) {
            return;
        }
        // Updated for every click that gets this far, including drawer and menu buttons, so a tab
        // tap within 200 ms after any of them is also dropped.
        lastClickTime = System.currentTimeMillis();

        switch (id) {
            // Tapping the tab that is already active returns early without saving or rebuilding;
            // only a tab that changes resets the tab icons.
            case R.id.id_ll_color_change:
                if (currentMode != 0) {
                    resetButtons();
                    ivColorChange.setImageResource(R.drawable.ic_adjust_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_adjust_n);
                } else {
                    return;
                }
                tvColorChange.setTextColor(colorPressed);

                // 初始化并显示颜色微调fragment
                initFragment(0);
                currentMode = 0;
                // Saving the tab lets onRestart bring the same tab back through switchToMode.
                CurrentModeBean.saveCurrentMode(this, currentMode);
                break;

            case R.id.id_ll_music:
                if (currentMode != 2) {
                    resetButtons();
                    ivMusic.setImageResource(R.drawable.ic_music_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_music_n);
                } else {
                    return;
                }
                tvMusic.setTextColor(colorPressed);

                // 初始化并显示音乐Fragment
                initFragment(2);
                currentMode = 2;
                CurrentModeBean.saveCurrentMode(this, currentMode);
                break;

            // The online-music tab has no current-mode check; it saves currentMode 5, which
            // switchToMode leaves as it is, so onRestart keeps it.
            case R.id.id_ll_l_music:
                resetButtons();
                ivLMusic.setImageResource(R.drawable.ic_l_music_n);
                ivCurrentMode.setImageResource(R.drawable.ic_l_music_n);
                tvLMusic.setTextColor(colorPressed);

                // 初始化并显示在线音乐Fragment
                initFragment(5);
                currentMode = 5;
                CurrentModeBean.saveCurrentMode(this, currentMode);
                break;

            case R.id.id_ll_mode:
                if (currentMode != 1) {
                    resetButtons();
                    ivMode.setImageResource(R.drawable.ic_mod_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_mod_n);
                } else {
                    return;
                }
                tvMode.setTextColor(colorPressed);

                // 初始化并显示模式Fragment
                initFragment(1);
                currentMode = 1;
                CurrentModeBean.saveCurrentMode(this, currentMode);
                break;

            case R.id.id_ll_streaming:
                if (currentMode != 3) {
                    resetButtons();
                    ivStreaming.setImageResource(R.drawable.ic_recording_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_recording_n);
                } else {
                    return;
                }
                tvStreaming.setTextColor(colorPressed);

                // 初始化并显示streaming Fragment
                initFragment(3);
                currentMode = 3;
                CurrentModeBean.saveCurrentMode(this, currentMode);
                break;

            case R.id.id_ll_timing:
                if (currentMode != 4) {
                    resetButtons();
                    ivTiming.setImageResource(R.drawable.ic_timing_n);
                    ivCurrentMode.setImageResource(R.drawable.ic_timing_n);
                } else {
                    return;
                }
                tvTiming.setTextColor(colorPressed);

                // 初始化并显示timing Fragment
                initFragment(4);
                currentMode = 4;
                CurrentModeBean.saveCurrentMode(this, currentMode);
                break;

            case R.id.id_iv_setting:
                // The settings drawer and the device list drawer open on their own buttons;
                // onBackPressed closes them.
                dlMain.openDrawer(llRightMenu);
                break;

            case R.id.id_iv_light_manage:
                dlMain.openDrawer(llLeftMenu);
                break;
            case R.id.id_ll_guide:
                startActivity(GuideActivity.class, new Intent());
                break;
            case R.id.id_ll_about:
                startActivity(AboutActivity.class, new Intent());
                break;
            case R.id.id_ll_pin_sequence:
                FragmentManager fm = getSupportFragmentManager();
                // The dialog gets the last sent index and sequence; its listener sends the new
                // choice to all selected, connected devices and stores it.
                pinSequenceDialogFragment = PinSequenceDialogFragment.getInstance(index, sequence);
                pinSequenceDialogFragment.setPinSequenceDialogSelectListener((index, sequence) -> sendPinSequenceToDevices(index, sequence));
                pinSequenceDialogFragment.show(fm, "PinSequenceDialogFragment");
                break;
            case R.id.id_ll_pixel:
                showPixel();
                break;
            case R.id.id_ll_peeling:
                showPeelingList();
                break;
            case R.id.id_ll_feedback:
                startActivity(FeedbackActivity.class, new Intent());
                break;
            case R.id.id_iv_group_add:
                // The group count is passed as groupId, but with shouldAdd true the dialog adds a
                // new group and does not use that id.
                showGroupNameDialog(getString(R.string.string_group_name), "", true, deviceGroupBeanList.size());
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionPending(boolean isPending) {
        if (isPending) {
            // A toast is shown only when a connection becomes pending; the end of the pending
            // state shows nothing.
            ToastUtil.showToast(this, R.string.string_connection_pending);
        }
    }

    @Override
    public void onConnectionStateChange(String bleName, String address, final int state) {
        // BluetoothUtil may call this off the UI thread, so list and adapter changes are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onConnectionStateChange, state = " + state + ", scanList = " + scanList.size() + ", connectList = " + recentList.size());
                if (state == DeviceBean.DEVICE_STATE_CONNECTED) {
                    DeviceBean bean = new DeviceBean(address, bleName, state);
                    // 最新连接的设备，最多只保留20个
                    CommonControl.getInstance().addNewControlBean(bean, 1, true, true);
                    int size = recentList.size();
                    // The loop runs size - 20 times and deletes index 20 each time. For example,
                    // 23 entries lead to three deletes, leaving indexes 0 to 19.
                    for (int i = RECENT_CONNECTED_DEVICES_LIMIT; i < size; i++) {
                        CommonControl.getInstance().deleteDevice(1, RECENT_CONNECTED_DEVICES_LIMIT);
                    }
                } else {
                    synchronized (scanList) {
                        int position = ListUtil.containsDeviceBean(scanList, address);
                        if (position != -1) {
                            // Resetting the scan-list timer keeps the connecting timeout from
                            // acting on time left over from earlier.
                            scanList.get(position).setTime(0);
                        }
                    }
                    // 未连接则释放资源
                    BluetoothUtil.getInstance().releaseResource(MainActivity.this, address);
                }
                // Every copy of the device in any group gets the new state, with confirmation
                // cleared; a later data read confirms it again.
                changeAllStateInGroup(address, state, false);
                groupManagerListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initEvent, which attaches listeners to the views it finds.
        setContentView(R.layout.activity_main);
        initView();
        initEvent();

        // Groups 0 and 1 must exist here, since their lists become scanList and recentList.
        deviceGroupBeanList = CommonControl.getInstance().getDeviceGroupBeanList();
        scanList = deviceGroupBeanList.get(0).getDeviceList();
        recentList = deviceGroupBeanList.get(1).getDeviceList();
        groupManagerListAdapter = new GroupManagerListAdapter(this, deviceGroupBeanList);
        groupManagerListAdapter.setOnControlerClickListener(this);
        elvGroupList.setAdapter(groupManagerListAdapter);
        elvGroupList.setOnChildClickListener(this);
        elvGroupList.setOnGroupClickListener(this);
        elvGroupList.setOnItemLongClickListener(this);
        // 默认展开设备
        elvGroupList.expandGroup(0);
        // 默认选中颜色微调
        onClick(llColorChange);
        // 打开后台服务
        doBKService(true);
        // 清空数据
        clearAllDataForRefresh();

        // The permission banner shows only when some permission is still denied and a banner flag
        // was saved by an earlier denial.
        if (PermissionReq.getDeniedPermissions(this, permissions).size() == 0 || !CurrentModeBean.getBulletin(this)) {
            llToast.setVisibility(View.GONE);
        } else {
            isSetManualOpenPermission = true;
            llToast.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDataRead(String address, byte[] buffer) {
        // The bytes are not used; only the address matters, to confirm the connection on the UI
        // thread.
        runOnUiThread(() -> handleDataRead(address));
    }

    @Override
    protected void onDestroy() {
        // 移除所有延时消息和任务
        handler.removeCallbacksAndMessages(null);
        // 断开连接中所有设备
        disconnectConnectedDevices();
        // 关闭定时任务
        executorService.shutdown();
        dlMain.removeDrawerListener(slideBarButtonListener);
        BluetoothUtil.getInstance().setBluetoothConnectionPendingCallback(null);
        // 关闭摇一摇
        YyyUtil.getInstance().stopYyy();

        // 关闭服务
        doBKService(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(localeChangeReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onDeviceLightOnClick(int groupIndex, int deviceIndex) {
        DeviceBean bean = groupManagerListAdapter.getDevice(groupIndex, deviceIndex);
        // The bean's on flag flips first, and the new value is sent to the device.
        bean.setOn(!bean.isOn());
        BluetoothUtil.getInstance().sendLightOn(this, bean.getAddress(), bean.isOn(), true);
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // 设置当前选中组，本身已经是当前选中组时不处理
        Integer groupIndex = (Integer) v.getTag(R.id.tag_group_index);
        // The first tap on a group selects it and consumes the click; a tap on the already
        // selected group returns false, so the list expands or collapses it.
        if (!deviceGroupBeanList.get(groupIndex).isSelected()) {
            CommonControl.getInstance().setSelectGroup(groupIndex);
            groupManagerListAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean onGroupLightOnClick(int groupIndex) {
        // 切换该组中已连接设备的开关灯状态
        deviceGroupBeanList.get(groupIndex).setOn(!deviceGroupBeanList.get(groupIndex).isOn());
        // The group's on flag flips and the new value goes to that group's connected addresses
        // from CommonControl.
        BluetoothUtil.getInstance().sendLightOn(this, CommonControl.getInstance().getConnectedAddressList(groupIndex), deviceGroupBeanList.get(groupIndex).isOn(), true);
        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // The adapter item type decides whether a device or a whole group is being long-pressed;
        // both paths protect groups 0 and 1.
        Object item = parent.getAdapter().getItem(position);
        if (item instanceof DeviceBean) {
            // 该事件为当前列表中子列表被长按
            final Integer groupIndex = (Integer) v.getTag(R.id.tag_group_index);
            final Integer deviceIndex = (Integer) v.getTag(R.id.tag_device_index);
            if (groupIndex > 1) {
                // 扫描列表和已连接列表中的设备不可以长按删除
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setTitle(groupManagerListAdapter.getDevice(groupIndex, deviceIndex).getDeviceName());
                builder.setMessage(getString(R.string.string_delete_device));
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion happens only after Yes; the indexes captured at long-press time
                        // select the device.
                        CommonControl.getInstance().deleteDevice(groupIndex, deviceIndex);
                        groupManagerListAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                return true;
            }
        } else if (item instanceof DeviceGroupBean) {
            final Integer groupIndex = (Integer) v.getTag(R.id.tag_group_index);
            final DeviceGroupBean bean = (DeviceGroupBean) item;
            if (groupIndex > 1) {
                // 长按删除自定义设备组
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_menu_delete);
                builder.setTitle(bean.getGroupName());
                builder.setMessage(getString(R.string.string_delete_group));
                builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The group is deleted by its id rather than its index.
                        CommonControl.getInstance().deleteDeviceGroup(bean.getId());
                        groupManagerListAdapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        // Same handling as the local broadcast with the same action, for when the activity is
        // brought forward by an intent.
        if ("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE".equals(action)) {
            int mode = intent.getIntExtra("wl.extra.music.service.notification.change.mode", currentMode);
            switchToMode(mode);
        }
    }

    @Override
    public boolean onRefreshClick(int groupIndex) {
        // 重新刷新，扫描状态指示
        synchronized (scanList) {
            scanList.clear();
            groupManagerListAdapter.notifyDataSetChanged();
        }

        // The pending cycle is cancelled and the current scan stopped, then a new cycle starts 500
        // ms later with arg2 = 1, so stale devices are cleared once more before scanning.
        handler.removeMessages(Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE);
        BluetoothUtil.getInstance().stopScanLEDevice(this);
        Message message = Message.obtain();
        message.what = Messages.BLUETOOTHLE_SCAN_REQUEST_MESSAGE;
        message.arg1 = 0;
        message.arg2 = 1;
        handler.sendMessageDelayed(message, 500);

        PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        return true;
    }

    @Override
    public boolean onRenameClick(int groupIndex) {
        // 改名
        showGroupNameDialog(getString(R.string.string_rename), deviceGroupBeanList.get(groupIndex).getGroupName(), false, groupIndex);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The key permission is fine location below Android 12 and BLUETOOTH_CONNECT from Android
        // 12 on.
        String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.BLUETOOTH_CONNECT;
        // Only the first grant result is checked. When it is denied, no rationale is to be shown,
        // and the key permission was asked, the banner shows and the flag is saved; otherwise
        // PermissionReq handles the result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                && Arrays.asList(permissions).contains(permission)) {
            // 点击了不再提醒，则显示打开权限的提示栏
            isSetManualOpenPermission = true;
            llToast.setVisibility(View.VISIBLE);
            CurrentModeBean.saveBulletin(this, true);
            PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(this, false, permissions);
        } else {
            // 交由PermissionReq处理权限请求结果
            PermissionReq.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //切换到上一次保存的页面
        switchToMode(CurrentModeBean.getSavedMode(this));
        // 设置权限后，重新检查权限
        if (isSetManualOpenPermission && PermissionReq.getDeniedPermissions(this, permissions).size() == 0) {
            isSetManualOpenPermission = false;
            llToast.setVisibility(View.GONE);
            PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onScanResult(final String bleName, final String address) {
        // Scan results may arrive off the UI thread; all list work runs on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 在连接列表查找该地址，若该设备未断开，则不加入扫描列表
                synchronized (recentList) {
                    int index = ListUtil.containsDeviceBean(recentList, address);
                    if (index != -1) {
                        DeviceBean deviceBean = recentList.get(index);
                        // A device already in the recent list and not disconnected or idle is in
                        // use, so it is not added to the scan list.
                        if (deviceBean.getState() != DEVICE_STATE_DISCONNECTED && deviceBean.getState() != DEVICE_STATE_IDLE) {
                            Log.w(TAG, "onScanResult: connected device found!!!");
                            return;
                        }
                    }
                }

                synchronized (scanList) {
                    int index = ListUtil.containsDeviceBean(scanList, address);
                    boolean shouldRefresh = false;
                    DeviceBean currentDeviceBean;
                    // An address not seen before is added as idle, and the list needs a redraw
                    // even if no connect follows.
                    if (index == -1) {
                        currentDeviceBean = new DeviceBean(address, bleName, DeviceBean.DEVICE_STATE_IDLE);
                        scanList.add(currentDeviceBean);
                        shouldRefresh = true;
                    } else {
                        currentDeviceBean = scanList.get(index);
                    }

                    // With auto-connect on, every eligible device is connected. With it off, only
                    // addresses the user tapped in manualConnectSet are.
                    if (CurrentModeBean.getAutoConnect(MainActivity.this)) {
                        shouldRefresh = autoConnect(shouldRefresh, address, currentDeviceBean);
                    } else {
                        shouldRefresh |= manualConnect(shouldRefresh, address, currentDeviceBean);
                    }

                    if (shouldRefresh) {
                        groupManagerListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onSwitchChange(View view, boolean state) {
        // 发送音源开关命令
        if (view.getId() == R.id.id_sb_yyy) {
            YyyUtil yyyUtil = YyyUtil.getInstance();
            if (state) {
                yyyUtil.startYyy();
            } else {
                yyyUtil.stopYyy();
            }
        } else {
            // Turning auto-connect on empties both manual sets, so devices disconnected by hand
            // become eligible for auto-connect again.
            if (state) {
                manualDisconnectSet.clear();
                manualConnectSet.clear();
            }
            // 自动连接开关
            CurrentModeBean.saveAutoConnect(this, state);
        }
    }

    /**
     * 初始化Fragment的方法
     *
     * @param mode 要显示的页面编号
     */
    private void initFragment(int mode) {
        // 得到FragmentManager
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // 开启事务
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // 先隐藏所有fragment，防止重叠的情况
        hideFragment(transaction);
        // Mode codes match currentMode: 0 color change, 1 mode, 2 music, 3 streaming, 4 timing, 5
        // online music.
        switch (mode) {
            case 0:
                if (fmColorChange != null) {
                    transaction.show(fmColorChange);
                } else {
                    // 创建Fragment颜色微调对象,并添加事务中
                    fmColorChange = new ColorChangeFragment();
                    transaction.add(R.id.id_fl_container, fmColorChange);
                }
                break;
            case 2:
                if (fmMusic != null) {
                    transaction.show(fmMusic);
                } else {
                    // 创建Fragment音乐对象,并添加事务中
                    fmMusic = new MusicFragment();
                    transaction.add(R.id.id_fl_container, fmMusic);
                }
                break;
            case 5:
                //显示已创建的Fragment
                if (fmLMusic != null) {
                    transaction.show(fmLMusic);
                } else {
                    // 创建Fragment在线音乐对象,并添加事务中
                    fmLMusic = new OnlineMusicFragment();
                    transaction.add(R.id.id_fl_container, fmLMusic);
                }
                break;
            case 1:
                //显示已创建的Fragment
                if (fmMode != null) {
                    transaction.show(fmMode);
                } else {
                    // 创建Fragment模式对象,并添加事务中
                    fmMode = new ModeFragment();
                    transaction.add(R.id.id_fl_container, fmMode);
                }
                break;
            case 3:
                // 显示已创建的Fragment
                if (fmStreaming != null) {
                    transaction.show(fmStreaming);
                } else {
                    // 创建Fragment streaming对象,并添加事务中
                    fmStreaming = new StreamingFragment();
                    transaction.add(R.id.id_fl_container, fmStreaming);
                }
                break;
            case 4:
                // 显示已创建的Fragment
                if (fmTiming != null) {
                    transaction.show(fmTiming);
                } else {
                    // 创建Fragment时间对象,并添加事务中
                    fmTiming = new TimingFragment();
                    transaction.add(R.id.id_fl_container, fmTiming);
                }
                break;
            default:
                break;
        }
        // 提交事务
        transaction.commit();
    }

    /**
     * 初始化所有控件
     */
    private void initView() {
        tvColorChange = findViewById(R.id.id_tv_color_change);
        tvMusic = findViewById(R.id.id_tv_music);
        tvLMusic = findViewById(R.id.id_tv_l_music);
        tvMode = findViewById(R.id.id_tv_mode);
        tvStreaming = findViewById(R.id.id_tv_streaming);
        tvTiming = findViewById(R.id.id_tv_timing);
        llGuide = findViewById(R.id.id_ll_guide);
        ivGroupAdd = findViewById(R.id.id_iv_group_add);
        sbYyy = findViewById(R.id.id_sb_yyy);
        sbAutoConnect = findViewById(R.id.id_sb_auto_connect);

        ivColorChange = findViewById(R.id.id_iv_color_change);
        ivMusic = findViewById(R.id.id_iv_music);
        ivLMusic = findViewById(R.id.id_iv_l_music);
        ivMode = findViewById(R.id.id_iv_mode);
        ivStreaming = findViewById(R.id.id_iv_streaming);
        ivTiming = findViewById(R.id.id_iv_timing);
        ivLightManage = findViewById(R.id.id_iv_light_manage);
        ivCurrentMode = findViewById(R.id.id_iv_current_mode);
        ivSetting = findViewById(R.id.id_iv_setting);
        ivLightManageN = findViewById(R.id.id_iv_light_manage_n);
        ivSettingN = findViewById(R.id.id_iv_setting_n);
        llCon = findViewById(R.id.id_ll_con);

        llColorChange = findViewById(R.id.id_ll_color_change);
        llMusic = findViewById(R.id.id_ll_music);
        llMode = findViewById(R.id.id_ll_mode);
        llStreaming = findViewById(R.id.id_ll_streaming);
        llTiming = findViewById(R.id.id_ll_timing);
        llLMusic = findViewById(R.id.id_ll_l_music);
        // The online music tab is hidden unless LanguageUtil reports Chinese mode.
        if (!LanguageUtil.isChnMode()) {
            llLMusic.setVisibility(View.GONE);
        }

        llLeftMenu = findViewById(R.id.id_ll_left_menu);
        llRightMenu = findViewById(R.id.id_ll_right_menu);
        llPinSequence = findViewById(R.id.id_ll_pin_sequence);
        llPixels = findViewById(R.id.id_ll_pixel);
        llPeeling = findViewById(R.id.id_ll_peeling);
        llAbout = findViewById(R.id.id_ll_about);
        llFeedback = findViewById(R.id.id_ll_feedback);
        TextView tvOpen = findViewById(R.id.id_tv_open);
        TextView tvPermission = findViewById(R.id.id_tv_permission);
        llToast = findViewById(R.id.id_ll_toast);
        tvOpen.setText(R.string.string_turn_on);
        tvPermission.setText(R.string.string_open_permissions);
        // Opens app settings so permissions refused for good can be granted by hand.
        tvOpen.setOnClickListener(this::openAppSettings);

        elvGroupList = findViewById(R.id.id_elv_group_list);
        dlMain = findViewById(R.id.id_dl_main);
        //导入设置的主题
        int skin = CurrentModeBean.getSkin(this);
        // Saved skins 0 to 3 each map to a background; any other value leaves the layout's own
        // background.
        switch (skin) {
            case 0:
                llCon.setBackgroundResource(R.drawable.ic_bg);
                break;
            case 1:
                llCon.setBackgroundResource(R.drawable.ic_bright);
                break;
            case 2:
                llCon.setBackgroundResource(R.drawable.ic_girl);
                break;
            case 3:
                llCon.setBackgroundResource(R.drawable.ic_boys);
                break;
        }

        // The switch reflects the saved auto-connect setting without calling onSwitchChange.
        if (CurrentModeBean.getAutoConnect(this)) {
            sbAutoConnect.openButton();
        } else {
            sbAutoConnect.closeButton();
        }

        LinearLayout llAutoConnect = findViewById(R.id.id_ll_auto_connect);
        if (TextUtils.equals("flexySmart", "duoCoStrip")) {
            // 屏蔽多彩版部分功能
            llAutoConnect.setVisibility(View.GONE);
            llPeeling.setVisibility(View.GONE);
            llFeedback.setVisibility(View.GONE);
        }
    }

    private void applySkinAndDismiss(DialogInterface dialogInterface, int which) {

        // Reads the skin the single-choice listener already saved, so the background matches the
        // last choice made in the dialog.
        int skin = CurrentModeBean.getSkin(this);
        switch (skin) {
            case 0:
                llCon.setBackgroundResource(R.drawable.ic_bg);
                break;
            case 1:
                llCon.setBackgroundResource(R.drawable.ic_bright);
                break;
            case 2:
                llCon.setBackgroundResource(R.drawable.ic_girl);
                break;
            case 3:
                llCon.setBackgroundResource(R.drawable.ic_boys);
                break;
        }
        // The dialog field is set by showPeelingList before the dialog can show, so it refers to
        // the skin picker here.
        dialog.dismiss();
    }

    /**
     * 初始化点击切换组件的点击事件
     */
    private void initEvent() {
        // Tab layouts, menu rows, the group add icon and the drawer buttons all send clicks to
        // onClick, which tells them apart by view id.
        ivGroupAdd.setOnClickListener(this);
        llColorChange.setOnClickListener(this);
        llLMusic.setOnClickListener(this);
        llMode.setOnClickListener(this);
        llMusic.setOnClickListener(this);
        llStreaming.setOnClickListener(this);
        llTiming.setOnClickListener(this);
        llGuide.setOnClickListener(this);
        llAbout.setOnClickListener(this);
        llPinSequence.setOnClickListener(this);
        llPixels.setOnClickListener(this);
        llPeeling.setOnClickListener(this);
        llFeedback.setOnClickListener(this);

        sbYyy.setOnSwitchListener(this);
        sbAutoConnect.setOnSwitchListener(this);
        ivLightManage.setOnClickListener(this);
        ivSetting.setOnClickListener(this);

        slideBarButtonListener = new SlideBarButtonListener();

        dlMain.addDrawerListener(slideBarButtonListener);

        // 监听蓝牙连接待定回调
        BluetoothUtil.getInstance().setBluetoothConnectionPendingCallback(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wl.action.REQUESTENABLEBLUETOOTH");
        intentFilter.addAction("wl.action.PERMISSIONS");
        intentFilter.addAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE");
        // Both receivers registered here are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

        IntentFilter localeChangeFilter = new IntentFilter();
        localeChangeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeChangeReceiver, localeChangeFilter);

        // 使用定时任务，处理连接等待超时的问题，如果连接超过一定的时间则独立处理
        executorService.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // 定时任务
                Log.d(TAG, "scheduleAtFixedRate");
                // 处理连接超时/读取连接状态指令超时问题
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean shouldRefresh = false;

                        // 处理正在连接超时问题
                        synchronized (scanList) {
                            for (int i = 0; i < scanList.size(); i++) {
                                DeviceBean deviceBean = scanList.get(i);
                                // Only connecting beans age in the scan list. At 16 ticks (8000
                                // ms) the bean goes idle and its resources are released, and the
                                // next scan result may try again within the 4-attempt limit.
                                if (deviceBean.getState() == DEVICE_STATE_CONNECTING) {
                                    deviceBean.setTime(deviceBean.getTime() + CHECK_TIME_INTERVAL);
                                    if (deviceBean.getTime() >= RECONNECTING_WAIT_INTERVAL) {
                                        // 正在连接超时，则设置为空闲状态并释放资源
                                        Log.d(TAG, "scheduleAtFixedRate --> connecting timeout = " + deviceBean.getAddress());
                                        deviceBean.setTime(0);
                                        // 设置连接状态为空闲
                                        deviceBean.setState(DEVICE_STATE_IDLE);
                                        // 更改当前组元素的连接状态
                                        changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                                        BluetoothUtil.getInstance().releaseResource(MainActivity.this, deviceBean.getAddress());
                                        shouldRefresh = true;
                                    }
                                }
                            }
                        }

                        // 处理断开连接或读取连接状态时超时操作
                        synchronized (recentList) {
                            for (int i = 0; i < recentList.size(); i++) {
                                DeviceBean deviceBean = recentList.get(i);
                                // Every recent-list bean ages each tick before its state is
                                // checked, whatever its state.
                                deviceBean.setTime(deviceBean.getTime() + CHECK_TIME_INTERVAL);
                                if (deviceBean.getState() == DEVICE_STATE_DISCONNECTING) {
                                    // 如果正在断开计时达到10s后，强制释放连接
                                    if (deviceBean.getTime() >= READ_CONNECTION_STATE_TIMEOUT_FORCE_CLOSE_INTERVAL) {
                                        Log.d(TAG, "scheduleAtFixedRate --> connection timeout2 = " + deviceBean.getAddress());
                                        // 不等待断开回调，直接释放资源
                                        BluetoothUtil.getInstance().releaseResource(MainActivity.this, deviceBean.getAddress());
                                        //将状态改为空闲
                                        deviceBean.setState(DEVICE_STATE_IDLE);
                                        // 更改当前组元素的连接状态
                                        changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                                        shouldRefresh = true;
                                    }
                                } else if (deviceBean.getState() == DEVICE_STATE_READ_PENDING) {
                                    // 正在等待读取状态时，如果达到预定的时间
                                    if (deviceBean.getTime() >= READ_CONNECTION_STATE_TIMEOUT_INTERVAL) {
                                        // 读取超时则断开连接，进入等待断开连接过程
                                        Log.d(TAG, "scheduleAtFixedRate --> connection timeout1 = " + deviceBean.getAddress());
                                        BluetoothUtil.getInstance().disconnectDevice(MainActivity.this, deviceBean.getAddress());
                                        deviceBean.setTime(0);
                                        deviceBean.setState(DEVICE_STATE_DISCONNECTING);
                                        // 更改当前组元素的连接状态
                                        changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), false);
                                    } else if (deviceBean.getTime() >= CONNECTED_TIMEOUT_INTERVAL) {
                                        // 仍未读到连接状态，则再次读取连接状态
                                        Log.d(TAG, "scheduleAtFixedRate --> reading connection2 = " + deviceBean.getAddress());
                                        BluetoothUtil.getInstance().readConnectionState(MainActivity.this, deviceBean.getAddress());
                                    }
                                } else if (!deviceBean.isConfirmConnected() && deviceBean.getState() == DeviceBean.DEVICE_STATE_CONNECTED) {
                                    // 已经连接成功，但是未确认连接，则去读取连接状态
                                    if (deviceBean.getTime() >= CONNECTED_TIMEOUT_INTERVAL) {
                                        Log.d(TAG, "scheduleAtFixedRate --> reading connection1 = " + deviceBean.getAddress());
                                        deviceBean.setTime(0);
                                        deviceBean.setState(DEVICE_STATE_READ_PENDING);
                                        // 更改当前组元素的连接状态
                                        changeAllStateInGroup(deviceBean.getAddress(), deviceBean.getState(), deviceBean.isConfirmConnected());
                                        BluetoothUtil.getInstance().readConnectionState(MainActivity.this, deviceBean.getAddress());
                                    }
                                }
                            }
                        }

                        // Only connect timeouts and forced disconnects redraw here; the
                        // read-pending and disconnecting moves show at the next redraw caused
                        // elsewhere.
                        if (shouldRefresh) {
                            groupManagerListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }, CHECK_TIME_INTERVAL, CHECK_TIME_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * 重置Fragment对应按钮的图标和文字颜色
     */
    private void resetButtons() {
        // Clears the highlight from every tab icon and label; onClick then highlights the chosen
        // one.
        int colorNormal = ContextCompat.getColor(this, R.color.colorTextNormal);
        ivColorChange.setImageResource(R.drawable.ic_adjust_u);
        ivMusic.setImageResource(R.drawable.ic_music_u);
        ivLMusic.setImageResource(R.drawable.ic_l_music_u);
        ivMode.setImageResource(R.drawable.ic_mod_u);
        ivStreaming.setImageResource(R.drawable.ic_recording_u);
        ivTiming.setImageResource(R.drawable.ic_timing_u);
        tvColorChange.setTextColor(colorNormal);
        tvMusic.setTextColor(colorNormal);
        tvLMusic.setTextColor(colorNormal);
        tvMode.setTextColor(colorNormal);
        tvStreaming.setTextColor(colorNormal);
        tvTiming.setTextColor(colorNormal);
    }

    /**
     * 显示组名称输入框
     */
    private void showGroupNameDialog(String title, String defaultText, final boolean shouldAdd, final int groupId) {
        final EditText inputName = new EditText(this);
        inputName.setText(defaultText);
        // The default name is fully selected, so typing replaces it.
        inputName.setSelection(0, defaultText.length());

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_menu_edit);
        builder.setView(inputName);
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = inputName.getText().toString();
                // An empty name shows a toast and changes nothing; otherwise a group is added or
                // the group at groupId renamed.
                if (name != null && !name.isEmpty()) {
                    if (shouldAdd) {
                        // 增加新的设备组
                        CommonControl.getInstance().addNewGroup(name);
                    } else {
                        // 更改现有设备组名称
                        CommonControl.getInstance().renameGroup(groupId, name);
                    }
                    groupManagerListAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(MainActivity.this, R.string.string_empty_data);
                }
            }
        });
        Dialog inputDialog = builder.create();
        // Clearing these flags and asking for a visible soft input lets the keyboard open for the
        // EditText at once.
        inputDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        inputDialog.show();
    }

    private void showPeelingList() {
        String[] skins = getResources().getStringArray(R.array.peelings);   //皮肤列表
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Each choice is saved at once; the background changes only when the user confirms, and
        // Cancel saves again the skin that the dialog opened with.
        final int openedSkin = CurrentModeBean.getSkin(this);
        // The saved skin is the preselected item; openedSkin is kept for Cancel.
        builder.setSingleChoiceItems(skins, openedSkin, (dialog, which) -> saveSelectedSkin(dialog, which));
        builder.setPositiveButton(getString(R.string.string_dialog_complete), (dialog, which) -> applySkinAndDismiss(dialog, which));
        builder.setNegativeButton(getString(R.string.string_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                saveSelectedSkin(dialogInterface, openedSkin);
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }


    private void showPixel() {
        final View inputView = getLayoutInflater().inflate(R.layout.dialog_common_input, null);
        final EditText editText = inputView.findViewById(R.id.id_et_input);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.string_total_pixels));
        builder.setView(inputView);
        builder.setPositiveButton(R.string.string_dialog_complete, (dialog, which) -> sendSymphonyPointFromInput(editText, dialog, which));
        builder.setNegativeButton(R.string.string_dialog_cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void sendSymphonyPointFromInput(EditText editText, DialogInterface dialog, int which) {
        // An empty field closes the dialog with nothing sent.
        if (editText.getText().toString().isEmpty())
            return;
        int point = Integer.parseInt(editText.getText().toString());
        // Only counts from 10 to 1000 are sent, to the selected connected devices. For example,
        // 300 is sent and 9 is ignored.
        if (point >= 10 && point <= 1000) {
            BluetoothUtil.getInstance().sendSymphonyPoint(MainActivity.this, CommonControl.getInstance().getSelectConnectedAddressList(), point, true);
        }
    }

    /**
     * 手动连接
     */
    private Boolean manualConnect(boolean shouldRefresh, String address, DeviceBean deviceBean) {
        // The entry is removed even when connect() refuses, so one tap gives at most one attempt;
        // the user must tap again after it fails.
        if (manualConnectSet.contains(address)) {
            shouldRefresh |= connect(shouldRefresh, address, deviceBean);
            manualConnectSet.remove(address);
        }
        return shouldRefresh;
    }

    private void startActivity(Class<?> cls, Intent intent) {
        // Keeps the launch inside this app's package for the given screen class.
        intent.setPackage(getPackageName());
        intent.setClass(this, cls);
        startActivity(intent);
    }

    /**
     * 切换到对应模式
     *
     * @param mode the mode that should switch to
     */
    private void switchToMode(int mode) {
        // Only modes 0 to 4 are mapped; 5, unknown values and the current mode do nothing. The
        // switch goes through onClick, so it gets the same debounce and saving as a tap.
        if (mode != currentMode) {
            LinearLayout targetLL;
            switch (mode) {
                case 0:
                    targetLL = llColorChange;
                    break;
                case 1:
                    targetLL = llMode;
                    break;
                case 2:
                    targetLL = llMusic;
                    break;
                case 3:
                    targetLL = llStreaming;
                    break;
                case 4:
                    targetLL = llTiming;
                    break;
                default:
                    return;
            }
            onClick(targetLL);
        }
    }

    public void showPermission(final String[] requestedPermissions) {
        // PermissionReq asks for the permissions, and the result decides what is broadcast to
        // listeners.
        PermissionReq.with(this).permissions(requestedPermissions).result(new PermissionResult() {
            @Override
            public void onDenied() {
                String requiredPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.BLUETOOTH_CONNECT;
                // A denial that includes the key permission shows the banner, saves the banner
                // flag and marks the first denial. A denied result is broadcast in every denied
                // case.
                if (Arrays.asList(requestedPermissions).contains(requiredPermission)) {
                    llToast.setVisibility(View.VISIBLE);
                    isSetManualOpenPermission = true;
                    CurrentModeBean.saveBulletin(MainActivity.this, true);
                    CurrentModeBean.isFirstDenyPermission = true;
                }
                PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(MainActivity.this, false, requestedPermissions);
            }

            @Override
            public void onGranted() {
                String requiredPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.BLUETOOTH_CONNECT;
                // Granting the key permission hides the banner. The granted result is broadcast
                // only when location services are on; otherwise checkHasLocation broadcasts denied
                // and opens location settings.
                if (Arrays.asList(requestedPermissions).contains(requiredPermission)) {
                    llToast.setVisibility(View.GONE);
                }
                // 检查位置信息是否开启
                if (checkHasLocation()) {
                    // 广播权限已授予
                    PermissionsBroadcastUtils.sendRequestPermissionResultBroadcast(MainActivity.this, true, requestedPermissions);
                }
            }
        }).request();
    }

    /**
     * Hides or shows the toolbar drawer buttons as a drawer slides, by comparing their window x
     * with that of the matching icons in the drawers.
     */
    private class SlideBarButtonListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerClosed(View drawerView) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {

        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            ivLightManageN.getLocationInWindow(locationNormal);
            ivLightManage.getLocationInWindow(locationButton);
            // In left-to-right layouts the light button stays visible while the drawer icon is
            // left of it and hides once it is not. In right-to-left layouts the comparison flips.
            boolean isHide = isRtl(getResources()) ? locationNormal[0] > locationButton[0] : locationNormal[0] < locationButton[0];

            if (isHide) {
                ivLightManage.setVisibility(View.VISIBLE);
            } else {
                ivLightManage.setVisibility(View.INVISIBLE);
            }

            ivSettingN.getLocationInWindow(locationNormal);
            ivSetting.getLocationInWindow(locationButton);
            // The setting button uses the opposite visibility of the light button for the same
            // comparison on its own pair of icons.
            isHide = isRtl(getResources()) ? locationNormal[0] > locationButton[0] : locationNormal[0] < locationButton[0];
            if (isHide) {
                ivSetting.setVisibility(View.INVISIBLE);
            } else {
                ivSetting.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }
    }
}
