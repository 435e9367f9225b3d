package com.calderio.colorful;

import static com.calderio.colorful.utils.BluetoothUtil.CMD_SYSTEM_TIME;
import static com.calderio.colorful.utils.BluetoothUtil.CMD_TIMING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.data.TimingControl;
import com.calderio.colorful.fragment.ColorChangeFragment;
import com.calderio.colorful.fragment.TimingFragment;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.views.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TimingTabTest {
    private final LedController controller = new LedController("A4:C1:38:00:00:21", "MELK-A01");
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AndroidHost.start();
        // Timers start at zero before connecting, which the 00:00 expectation in
        // foreignOrBrokenReplyIgnored relies on.
        reset();
        main = AndroidHost.connectedMain(controller);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
        reset();
    }

    /** Timer 1's time, days and switch reach the controller and a new TimingFragment reads them back. */
    @Test
    public void timerWrittenAndReadBack() {
        View view = AndroidHost.tab(main, R.id.id_ll_timing, TimingFragment.class).getView();
        // Waits until at least two system-time frames have reached the controller before touching
        // the tab.
        assertTrue(AndroidHost.until(() -> count(CMD_SYSTEM_TIME) >= 2, 10000));
        view.findViewById(R.id.id_ll_time_alarm_on).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup days = view.findViewById(R.id.id_ws_alarm_on);
        // Weekday children 1 and 6 are toggled; the read-back expects exactly those two selected.
        days.getChildAt(1).performClick();
        days.getChildAt(6).performClick();
        view.findViewById(R.id.id_sb_alarm_on).performClick();
        AndroidHost.idle(100);
        // Hour 7, minute 5, second 0, then weekday bits 0x02 (child 1) plus 0x40 (child 6) gives
        // 0x42, with the on flag 0x80 in bit 7: 0xC2.
        assertArrayEquals(new int[]{7, 5, 0, 0x80 | 0x42}, controller.timer(0));
        // With TimingControl cleared, the new fragment can show 07:05 only by reading it from the
        // controller.
        reset();
        TimingFragment fresh = new TimingFragment();
        // commitNow makes the view exist at once, so getView() below returns it.
        main.get().getSupportFragmentManager().beginTransaction().add(R.id.id_fl_container, fresh).commitNow();
        View back = fresh.getView();
        // The switch turning on marks the read reply as applied before time and days are checked.
        assertTrue(AndroidHost.until(() -> ((SwitchButton) back.findViewById(R.id.id_sb_alarm_on)).isOpen(), 10000));
        assertEquals("07:05", ((TextView) back.findViewById(R.id.id_tv_timing_alarm_on_time)).getText().toString());
        ViewGroup shown = back.findViewById(R.id.id_ws_alarm_on);
        for (int day = 0; day < 7; day++) {
            assertEquals(day == 1 || day == 6, shown.getChildAt(day).isSelected());
        }
    }

    /** Timing rule: during the read step a reply from another address or with a wrong end byte changes nothing. */
    @Test
    public void foreignOrBrokenReplyIgnored() {
        TimingFragment timing = AndroidHost.tab(main, R.id.id_ll_timing, TimingFragment.class);
        // A read frame whose first payload byte is CMD_TIMING shows the fragment has reached its
        // read step.
        assertTrue(AndroidHost.until(() -> count(BluetoothUtil.CMD_READ, CMD_TIMING) > 0, 10000));
        // The display later shows 09:30 from this frame's first two payload values, 9 and 30.
        byte[] good = BluetoothUtil.frame(0x82, 9, 30, 0, 0, 0x85);
        byte[] broken = good.clone();
        // Two header bytes, the command, five payload bytes and the end byte make nine bytes, so
        // index 8 is the end byte.
        broken[8] = 0;
        timing.onDataRead("A4:C1:38:00:00:99", good);
        timing.onDataRead(controller.getAddress(), broken);
        AndroidHost.idle(0);
        TextView time = timing.getView().findViewById(R.id.id_tv_timing_alarm_on_time);
        assertEquals("00:00", time.getText().toString());
        assertEquals(0, TimingControl.getsInstance().getHour1());
        // The same good frame from the controller's own address is applied, so the earlier
        // rejections came from address and end byte alone.
        timing.onDataRead(controller.getAddress(), good);
        AndroidHost.idle(0);
        assertEquals("09:30", time.getText().toString());
    }

    /** Timing rule: with no connected device selected the check sends nothing and forgets the last read, so the device is read again once selected. */
    @Test
    public void noDeviceCheckSendsNothing() {
        AndroidHost.tab(main, R.id.id_ll_timing, TimingFragment.class);
        assertTrue(AndroidHost.until(() -> count(CMD_SYSTEM_TIME) >= 2, 10000));
        CommonControl.getInstance().addNewGroup("empty");
        // Selecting the group just added leaves the tab with no connected device to check.
        CommonControl.getInstance().setSelectGroup(2);
        int before = controller.received().size();
        reopen();
        // Five seconds lets any delayed send fall due before the frame count is compared.
        AndroidHost.idle(5000);
        assertEquals(before, controller.received().size());
        CommonControl.getInstance().setSelectGroup(0);
        reopen();
        AndroidHost.idle(100);
        assertArrayEquals(new int[]{0xff, 0xff, 0xff, 0, 0}, controller.last(CMD_TIMING));
    }

    /**
     * Leaving for the color-change tab and coming back makes the timing tab run its check again.
     */
    private void reopen() {
        AndroidHost.tab(main, R.id.id_ll_color_change, ColorChangeFragment.class);
        AndroidHost.tab(main, R.id.id_ll_timing, TimingFragment.class);
    }

    private int count(int... head) {
        // The first head value is compared with f[2], the command byte; a second one, if given,
        // with f[3], the first payload byte.
        return (int) controller.received().stream().filter(f -> f[2] == head[0] && (head.length == 1 || f[3] == head[1])).count();
    }

    private static void reset() {
        TimingControl timing = TimingControl.getsInstance();
        timing.setHour1(0);
        timing.setMinute1(0);
        timing.setWeeks1(0);
        timing.setOn1(false);
        timing.setHour2(0);
        timing.setMinute2(0);
        timing.setWeeks2(0);
        timing.setOn2(false);
    }
}
