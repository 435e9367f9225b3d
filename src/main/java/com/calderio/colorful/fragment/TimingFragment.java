/*
 * Shows two timer settings kept in the shared TimingControl and lets the user edit each one's
 * time, week selection and on switch. Any edit packs that setting and sends it at once to every
 * selected connected address. A read cycle driven by delayed messages on a main-thread Handler
 * works on the first device: it writes a placeholder to slot 0 and reads it back, does the same
 * for slot 1, then sends the system time. currentMsg records which step is waiting, so onDataRead
 * accepts only the matching reply, and hiding or destroying the fragment clears every pending step
 * and the read callback.
 */
package com.calderio.colorful.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.callback.BluetoothReadTimingCallback;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.data.TimingControl;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.views.SwitchButton;
import com.calderio.colorful.views.WeekSelectView;

import java.util.List;
import java.util.Locale;

public class TimingFragment extends Fragment implements WeekSelectView.WeekSelectCallback, View.OnClickListener, SwitchButton.OnSwitchListener,
        BluetoothReadTimingCallback {
    /**
     * Handler what-codes: each case of the handler below performs one step and usually posts the
     * next one with a delay, so together the codes form a small state machine.
     */
    private static final int SEND_TIMING_SETTINGS_MSG1 = 101;
    private static final int SEND_TIMING_SETTINGS_MSG2 = 102;
    private static final int SEND_TIMING_SETTINGS_FF_MSG1 = 201;
    private static final int SEND_TIMING_SETTINGS_FF_MSG2 = 202;
    private static final int SEND_SYSTEM_TIME_MSG = 205;
    private static final int READING_TIMEOUT_MSG = 200;
    private static final int READ_TIMING_SETTINGS_MSG1 = 203;
    private static final int READ_TIMING_SETTINGS_MSG2 = 204;
    private static final int READ_SYSTEM_TIME_MSG = 206;
    /**
     * Wait, in milliseconds, between a read timeout and the next check of the device address.
     */
    private static final long ADDRESS_CHECK_TIMEOUT_INTERVAL = 1000L;
    /**
     * Used both as the gap between consecutive steps and as the time a read waits for a reply
     * before READING_TIMEOUT_MSG fires.
     */
    private static final long READ_WRITE_DATA_TIMEOUT_INTERVAL = 1000L;
    private static final long READ_WRITE_DATA_TIMEOUT_TEST_INTERVAL = 1000L;
    private static final int START_SEND_ADDRESS_CHECK = 100;
    /**
     * Guards onViewCreated so views are looked up, listeners attached and the first read cycle
     * started only once per fragment instance.
     */
    private boolean isFindView;
    private WeekSelectView weekSelectViewAlarmOn;
    private LinearLayout timeSelectAlarmOn;
    /**
     * Kept so an open picker can be dismissed before a new one is built or when the fragment is
     * hidden.
     */
    private TimePickerDialog alarmOnTimePickerDialog;
    private TextView timeSelectAlarmOnText;
    private SwitchButton alarmOn;
    private WeekSelectView weekSelectViewAlarmOff;
    private LinearLayout timeSelectAlarmOff;
    private TimePickerDialog alarmOffTimePickerDialog;
    private TextView timeSelectAlarmOffText;
    private SwitchButton alarmOff;
    // 配置是否成功
    private boolean configSuccess;
    /**
     * Address the read cycle is working on; together with configSuccess it lets
     * START_SEND_ADDRESS_CHECK skip a new cycle when that same device has already finished one.
     */
    private String currentSendAddress;
    // 当前发送的消息指令
    private int currentMsg = 0;

    /**
     * Cancels every what-code the handler handles, so no step or timeout fires after the fragment
     * is hidden or destroyed.
     */
    private void removeMessages() {
        handler.removeMessages(READING_TIMEOUT_MSG);
        handler.removeMessages(SEND_TIMING_SETTINGS_FF_MSG1);
        handler.removeMessages(SEND_TIMING_SETTINGS_FF_MSG2);
        handler.removeMessages(READ_TIMING_SETTINGS_MSG1);
        handler.removeMessages(READ_TIMING_SETTINGS_MSG2);
        handler.removeMessages(SEND_SYSTEM_TIME_MSG);
        handler.removeMessages(READ_SYSTEM_TIME_MSG);
        handler.removeMessages(START_SEND_ADDRESS_CHECK);

        // 定时配置的发送
        handler.removeMessages(SEND_TIMING_SETTINGS_MSG1);
        handler.removeMessages(SEND_TIMING_SETTINGS_MSG2);
    }

    /**
     * Bound to the main looper, so every step and the runnable posted by onDataRead run one after
     * another on the UI thread and share currentMsg, currentSendAddress and configSuccess in that
     * order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEND_TIMING_SETTINGS_MSG1: {
                    // Edits go to all selected connected addresses, while the read cycle only
                    // talks to currentSendAddress.
                    List<String> addressList = CommonControl.getInstance().getSelectConnectedAddressList();
                    int hour = TimingControl.getsInstance().getHour1();
                    int minute = TimingControl.getsInstance().getMinute1();
                    // Bit 7 carries the on flag and the low seven bits carry the week value; for
                    // example, on with weeks 0x15 gives 0x80 | 0x15 = 0x95.
                    int data0 = 0;
                    if (TimingControl.getsInstance().isOn1()) {
                        data0 |= 1 << 7;
                    }
                    data0 |= TimingControl.getsInstance().getWeeks1() & 0x7f;
                    // The second-to-last argument, 0 here and 1 in the next case, is the same slot
                    // value that onDataRead expects at data[6].
                    BluetoothUtil.getInstance().sendTimingStatus(getContext(), addressList, hour, minute, 0, data0, 0, false);
                }
                break;
                case SEND_TIMING_SETTINGS_MSG2: {
                    List<String> addressList = CommonControl.getInstance().getSelectConnectedAddressList();
                    int hour = TimingControl.getsInstance().getHour2();
                    int minute = TimingControl.getsInstance().getMinute2();
                    int data0 = 0;
                    if (TimingControl.getsInstance().isOn2()) {
                        data0 |= 1 << 7;
                    }
                    data0 |= TimingControl.getsInstance().getWeeks2() & 0x7f;
                    BluetoothUtil.getInstance().sendTimingStatus(getContext(), addressList, hour, minute, 0, data0, 1, false);
                }
                break;
                case SEND_TIMING_SETTINGS_FF_MSG1: {
                    // Recording the step means onDataRead ignores any reply that arrives while no
                    // read is pending.
                    currentMsg = SEND_TIMING_SETTINGS_FF_MSG1;
                    // Sends 0xff in the three time positions for slot 0 to this single address;
                    // one interval later, that slot is read back.
                    BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress, 0xff, 0xff,
                            0xff, 0, 0, false);
                    handler.sendEmptyMessageDelayed(READ_TIMING_SETTINGS_MSG1, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
                case SEND_TIMING_SETTINGS_FF_MSG2: {
                    currentMsg = SEND_TIMING_SETTINGS_FF_MSG2;
                    BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress, 0xff, 0xff,
                            0xff, 0, 1, false);
                    handler.sendEmptyMessageDelayed(READ_TIMING_SETTINGS_MSG2, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
                case READ_TIMING_SETTINGS_MSG1: {
                    currentMsg = READ_TIMING_SETTINGS_MSG1;
                    // Arms a timeout. If onDataRead accepts the reply, it removes the timeout and
                    // posts the next step; otherwise READING_TIMEOUT_MSG leads back to the address
                    // check.
                    BluetoothUtil.getInstance().readTimingInformation(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
                case READ_TIMING_SETTINGS_MSG2: {
                    currentMsg = READ_TIMING_SETTINGS_MSG2;
                    BluetoothUtil.getInstance().readTimingInformation(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
                case READ_SYSTEM_TIME_MSG: {
                    // Marks the cycle as finished, so the next address check for the same device
                    // schedules nothing; the timeout posted below leads to that check.
                    configSuccess = true;
                    currentMsg = READ_SYSTEM_TIME_MSG;
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
                case READING_TIMEOUT_MSG: {
                    currentMsg = READING_TIMEOUT_MSG;
                    // Leads back to START_SEND_ADDRESS_CHECK; when a read went unanswered,
                    // configSuccess is still false there and the whole cycle starts over from slot
                    // 0.
                    handler.sendEmptyMessageDelayed(START_SEND_ADDRESS_CHECK, ADDRESS_CHECK_TIMEOUT_INTERVAL);
                }
                break;
                // Last write of the cycle; the step after it only marks success and waits.
                case SEND_SYSTEM_TIME_MSG: {
                    currentMsg = SEND_SYSTEM_TIME_MSG;
                    BluetoothUtil.getInstance().sendSystemTime(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READ_SYSTEM_TIME_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
                case START_SEND_ADDRESS_CHECK: {
                    // Only the first device from CommonControl is read; with no device, nothing is
                    // sent.
                    DeviceBean deviceBean = CommonControl.getInstance().getFirstDevice();
                    String willCheckAddress = null;
                    if (deviceBean != null) {
                        willCheckAddress = deviceBean.getAddress();
                    }
                    if (willCheckAddress != null) {
                        // A new cycle starts when the last one did not finish or the first
                        // device's address changed. For example, after a success on address A, a
                        // check that finds A again does nothing, and polling stops until another
                        // check is posted.
                        if (!configSuccess || !willCheckAddress.equals(currentSendAddress)) {
                            currentSendAddress = willCheckAddress;
                            configSuccess = false;
                            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_FF_MSG1);
                            // The posted FF_MSG1 runs only after this case returns on the same
                            // looper, so it overwrites this value when it runs.
                            currentMsg = START_SEND_ADDRESS_CHECK;
                        }
                    } else {
                        // With no device present, a cycle cut off by a timeout is marked
                        // unfinished, so a device found by a later check gets a fresh read;
                        // nothing is rescheduled here.
                        if (currentMsg == READING_TIMEOUT_MSG && currentSendAddress != null) {
                            configSuccess = false;
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * Formats both times as two-digit hour and minute; for example, hour 7 and minute 5 show as
     * "07:05".
     */
    private void setTimeText() {
        timeSelectAlarmOnText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                TimingControl.getsInstance().getHour1(), TimingControl.getsInstance().getMinute1()));
        timeSelectAlarmOffText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                TimingControl.getsInstance().getHour2(), TimingControl.getsInstance().getMinute2()));
    }

    @Override
    public void onClick(View v) {
        // Holds the dialog for whichever time row was tapped; a click on any other view leaves it
        // null, so nothing is shown.
        TimePickerDialog dialog = null;
        if (v == timeSelectAlarmOn) {
            // Dismisses the existing picker first so repeated taps never stack two dialogs for the
            // same setting.
            if (alarmOnTimePickerDialog != null && alarmOnTimePickerDialog.isShowing()) {
                alarmOnTimePickerDialog.dismiss();
            }
            // Opens in 24-hour mode at the stored time; confirming stores the value, updates the
            // label and sends the setting immediately.
            alarmOnTimePickerDialog = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    TimingControl.getsInstance().setHour1(hourOfDay);
                    TimingControl.getsInstance().setMinute1(minute);
                    timeSelectAlarmOnText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                            hourOfDay, minute));
                    handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
                }
            }, TimingControl.getsInstance().getHour1(), TimingControl.getsInstance().getMinute1(), true);
            dialog = alarmOnTimePickerDialog;
        } else if (v == timeSelectAlarmOff) {
            if (alarmOffTimePickerDialog != null && alarmOffTimePickerDialog.isShowing()) {
                alarmOffTimePickerDialog.dismiss();
            }
            alarmOffTimePickerDialog = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    TimingControl.getsInstance().setHour2(hourOfDay);
                    TimingControl.getsInstance().setMinute2(minute);
                    timeSelectAlarmOffText.setText(String.format(Locale.getDefault(), "%02d:%02d",
                            hourOfDay, minute));
                    handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
                }
            }, TimingControl.getsInstance().getHour2(), TimingControl.getsInstance().getMinute2(), true);
            dialog = alarmOffTimePickerDialog;
        }
        if (dialog != null) {
            dialog.show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timing, container, false);
    }

    @Override
    public void onDataRead(String address, byte[] data) {
        // Re-posted to the handler so the currentMsg check and the view updates run in order with
        // the handler's steps on the main thread.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // A reply is accepted only while the matching read step is current and only when
                // it comes from currentSendAddress; anything else is dropped.
                if (currentMsg == READ_TIMING_SETTINGS_MSG1) {
                    if (address != null && address.equals(currentSendAddress)) {
                        // The length check comes first so indexes up to 8 can be read. The fixed
                        // bytes at offsets 0, 1, 2 and 8 must match, and offset 6 must name slot
                        // 0.
                        if (data.length >= 9 && data[0] == 0x7e && data[1] == 0x08 && data[2] == (byte) 0x82 && data[8] == (byte) 0xef) {
                            if (data[6] == 0) {
                                TimingControl.getsInstance().setHour1(data[3]);
                                TimingControl.getsInstance().setMinute1(data[4]);
                                TimingControl.getsInstance().setSecond1(data[5]);
                                TimingControl.getsInstance().setWeeks1(data[7]);
                                // Bytes are signed, so the arithmetic shift still isolates bit 7:
                                // a data[7] of (byte) 0x95 is -107, -107 >> 7 is -1, and -1 & 0x1
                                // is 1, so the timer counts as on.
                                TimingControl.getsInstance().setOn1(((data[7] >> 7) & 0x1) == 1);
                                if (TimingControl.getsInstance().isOn1()) {
                                    alarmOn.openButton();
                                } else {
                                    alarmOn.closeButton();
                                }
                                weekSelectViewAlarmOn.setWeekSelectStatus(TimingControl.getsInstance().getWeeks1());
                                setTimeText();
                                // Cancelling the timeout stops it from restarting the cycle after
                                // this success; slot 1 is then prepared one interval later.
                                handler.removeMessages(READING_TIMEOUT_MSG);
                                handler.sendEmptyMessageDelayed(SEND_TIMING_SETTINGS_FF_MSG2, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                            }
                        }
                    }
                } else if (currentMsg == READ_TIMING_SETTINGS_MSG2) {
                    if (address != null && address.equals(currentSendAddress)) {
                        if (data.length >= 9 && data[0] == 0x7e && data[1] == 0x08 && data[2] == (byte) 0x82 && data[8] == (byte) 0xef) {
                            // Same parse as slot 0, but the reply must name slot 1 and fills the
                            // second setting's fields and views.
                            if (data[6] == 1) {
                                TimingControl.getsInstance().setHour2(data[3]);
                                TimingControl.getsInstance().setMinute2(data[4]);
                                TimingControl.getsInstance().setSecond2(data[5]);
                                TimingControl.getsInstance().setWeeks2(data[7]);
                                TimingControl.getsInstance().setOn2(((data[7] >> 7) & 0x1) == 1);
                                if (TimingControl.getsInstance().isOn2()) {
                                    alarmOff.openButton();
                                } else {
                                    alarmOff.closeButton();
                                }
                                weekSelectViewAlarmOff.setWeekSelectStatus(TimingControl.getsInstance().getWeeks2());
                                setTimeText();
                                handler.removeMessages(READING_TIMEOUT_MSG);
                                // After slot 1, the cycle moves on to sending the system time.
                                handler.sendEmptyMessageDelayed(SEND_SYSTEM_TIME_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                            }
                        }
                    }
                } else if (currentMsg == READ_SYSTEM_TIME_MSG) {
                    if (address != null && address.equals(currentSendAddress)) {
                        // The system-time reply is matched on different fixed bytes, with a fixed
                        // value at offset 7 instead of offset 8.
                        if (data.length >= 9 && data[0] == 0x7e && data[1] == 0x07 && data[2] == (byte) 0x83 && data[7] == (byte) 0xff) {
                            byte code = data[8];
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops the cycle entirely: pickers are closed, pending steps removed and the read
        // callback unregistered, so late replies no longer reach this fragment.
        if (hidden) {
            if (alarmOnTimePickerDialog != null && alarmOnTimePickerDialog.isShowing()) {
                alarmOnTimePickerDialog.dismiss();
            }
            if (alarmOffTimePickerDialog != null && alarmOffTimePickerDialog.isShowing()) {
                alarmOffTimePickerDialog.dismiss();
            }
            removeMessages();
            BluetoothUtil.getInstance().setBluetoothReadTimingCallback(null);
        } else {
            setTimeText();
            BluetoothUtil.getInstance().setBluetoothReadTimingCallback(this);
            // configSuccess is left unchanged, so showing the fragment again with the same
            // finished device skips the read; currentMsg is set to the timeout step, matching the
            // state the address check's else branch tests for.
            currentMsg = READING_TIMEOUT_MSG;
            handler.sendEmptyMessage(START_SEND_ADDRESS_CHECK);
        }
    }

    @Override
    public void onDestroy() {
        // Destroyed while shown: the pending steps and the read callback are dropped as on hide.
        removeMessages();
        BluetoothUtil.getInstance().setBluetoothReadTimingCallback(null);
        super.onDestroy();
    }

    @Override
    public void onSwitchChange(View v, boolean open) {
        if (v == alarmOn) {
            // Stores the flag and then sends the whole packed setting, not just the flag.
            TimingControl.getsInstance().setOn1(open);
            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
        } else if (v == alarmOff) {
            TimingControl.getsInstance().setOn2(open);
            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!isFindView) {
            weekSelectViewAlarmOn = view.findViewById(R.id.id_ws_alarm_on);
            weekSelectViewAlarmOn.setWeekSelectCallback(this);
            weekSelectViewAlarmOff = view.findViewById(R.id.id_ws_alarm_off);
            weekSelectViewAlarmOff.setWeekSelectCallback(this);
            timeSelectAlarmOn = view.findViewById(R.id.id_ll_time_alarm_on);
            timeSelectAlarmOn.setOnClickListener(this);
            timeSelectAlarmOff = view.findViewById(R.id.id_ll_time_alarm_off);
            timeSelectAlarmOff.setOnClickListener(this);
            alarmOn = view.findViewById(R.id.id_sb_alarm_on);
            alarmOn.setOnSwitchListener(this);
            alarmOff = view.findViewById(R.id.id_sb_alarm_off);
            alarmOff.setOnSwitchListener(this);
            timeSelectAlarmOnText = view.findViewById(R.id.id_tv_timing_alarm_on_time);
            timeSelectAlarmOffText = view.findViewById(R.id.id_tv_timing_alarm_off_time);
            setTimeText();
            // 设置为已经查找到了
            isFindView = true;
            BluetoothUtil.getInstance().setBluetoothReadTimingCallback(this);
            // Forces a full read cycle for the first device when the view is first created.
            configSuccess = false;
            currentMsg = READING_TIMEOUT_MSG;
            handler.sendEmptyMessage(START_SEND_ADDRESS_CHECK);
        }
    }

    @Override
    public void onWeekSelectChange(View v, int data) {
        // Views are compared by identity to choose slot 0 or slot 1; the new week value replaces
        // the stored one and that setting is sent immediately.
        if (weekSelectViewAlarmOn == v) {
            TimingControl.getsInstance().setWeeks1(data);
            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
        } else if (weekSelectViewAlarmOff == v) {
            TimingControl.getsInstance().setWeeks2(data);
            handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
        }
    }
}
