/*
 * Exercises the drawer's expandable group list in MainActivity: creating, renaming, filling and
 * deleting groups, sending commands to a chosen group or device, and restoring and switching tabs.
 * groups is the live list held by the CommonControl singleton, so assertions read the app's model
 * rather than the views. The helpers work on views the adapter creates on demand: row() expands
 * groups 1 and 2 first so that flat() positions count their children. Dialogs are answered through
 * ShadowDialog's latest dialog, followed by idle(), which advances the main looper 300 ms.
 */
package com.calderio.colorful;

import static com.calderio.colorful.utils.BluetoothUtil.CMD_LIGHT_ON;
import static com.calderio.colorful.utils.BluetoothUtil.CMD_SYMPHONY_POINT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.activity.DevicePickActivity;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.DeviceGroupBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.fragment.ColorChangeFragment;
import com.calderio.colorful.fragment.ModeFragment;
import com.calderio.colorful.fragment.TimingFragment;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.ListUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupsTest {
    private final LedController a = new LedController("A4:C1:38:00:00:01", "MELK-A01");
    private final LedController b = new LedController("A4:C1:38:00:00:02", "MELK-A02");
    /**
     * Taken when the test instance is built, before setUp runs; the assertions rely on the
     * singleton keeping this same list object for the app to edit.
     */
    private final List<DeviceGroupBean> groups = CommonControl.getInstance().getDeviceGroupBeanList();
    private ActivityController<MainActivity> main;
    /**
     * Set only by tests that use the row helpers; lastTabReturnsAndChangeModeSwitches never
     * touches the list.
     */
    private ExpandableListView elv;

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    @After
    public void tearDown() {
        // Every test assigns main, so this always has a screen to close.
        main.pause().stop().destroy();
    }

    /** Add (empty name: toast only), rename, pick a device into, and delete a group and its device; group 1 stays. */
    @Test
    public void groupIsAddedRenamedFilledAndDeleted() {
        main = AndroidHost.connectedMain(a);
        elv = main.get().findViewById(R.id.id_elv_group_list);
        // An empty name shows the empty-data toast and adds nothing; the list still holds only its
        // two initial groups.
        input(R.id.id_iv_group_add, "");
        assertEquals(main.get().getString(R.string.string_empty_data), ShadowToast.getTextOfLatestToast());
        assertEquals(2, groups.size());
        // The new group becomes index 2, and the rename is applied through that group's row.
        input(R.id.id_iv_group_add, "Kitchen");
        input(R.id.id_iv_group_rename, "Hall");
        assertEquals("Hall", groups.get(2).getGroupName());
        // Cancelling the picker's save dialog leaves the new group empty; only the Yes path adds
        // the device.
        pick(a, false);
        assertTrue(groups.get(2).getDeviceList().isEmpty());
        pick(a, true);
        assertEquals(a.getAddress(), groups.get(2).getDeviceList().get(0).getAddress());
        // Long-pressing group 1 returns false, so no delete is offered for it; a device row in
        // group 2 does return true.
        assertFalse(longPress(1, -1));
        assertTrue(longPress(2, 0));
        yes();
        assertTrue(groups.get(2).getDeviceList().isEmpty());
        // Long-pressing the group row itself and confirming removes the group, leaving the
        // original two.
        longPress(2, -1);
        yes();
        assertEquals(2, groups.size());
    }

    /** Group and device lights, and commands to a selected group or device, reach only its connected devices. */
    @Test
    public void commandsReachOnlyChosenDevices() {
        // Both controllers are connected, so each one appears in group 1.
        main = AndroidHost.connectedMain(a, b);
        elv = main.get().findViewById(R.id.id_elv_group_list);
        input(R.id.id_iv_group_add, "G");
        pick(a, true);
        // The group's light button reaches a, its only member, and b gets no light-on command.
        row(2, -1).findViewById(R.id.id_iv_group_light).performClick();
        idle();
        assertTrue(a.isOn());
        assertNull(b.last(CMD_LIGHT_ON));
        // A device row's own light button in group 1 switches just that device.
        row(1, index(b)).findViewById(R.id.id_iv_device_light).performClick();
        idle();
        assertTrue(b.isOn());
        // Selects group 2 as the command target, so the pixel count goes only to a.
        click(2, -1);
        pixels(100);
        int[] first = a.last(CMD_SYMPHONY_POINT);
        assertNotNull(first);
        assertNull(b.last(CMD_SYMPHONY_POINT));
        // As in DevicesTest, tapping a connected device disconnects it; the second tap reconnects
        // it and makes it the target.
        click(1, index(b));
        assertTrue(AndroidHost.until(() -> !b.isConnected(), 5000));
        click(1, index(b));
        assertTrue(AndroidHost.until(() -> AndroidHost.isConfirmed(b.getAddress()), 15000));
        pixels(300);
        assertArrayEquals(first, a.last(CMD_SYMPHONY_POINT));
        // The count goes to b only, as (hi, lo): 300 = 1 × 256 + 44. a's last frame is still the
        // earlier one.
        assertArrayEquals(new int[]{1, 44}, b.last(CMD_SYMPHONY_POINT));
    }

    /** The last tab is shown after onRestart; the change-mode intent and broadcast switch tabs (past the 200 ms tab debounce); the colour tab can be chosen again after online music. */
    @Test
    public void lastTabReturnsAndChangeModeSwitches() throws InterruptedException {
        // No controller is needed for tab switching.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Real sleeps, not looper time, are used to get past the 200 ms tab debounce before each
        // tab change.
        Thread.sleep(250);
        main.get().findViewById(R.id.id_ll_timing).performClick();
        idle();
        // Going through restart rather than a fresh build checks that the last tab chosen is shown
        // again.
        main.pause().stop().restart().resume();
        assertEquals(TimingFragment.class, shown());
        Intent change = new Intent("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE");
        Thread.sleep(250);
        // The change-mode extra 1 selects the mode tab.
        main.newIntent(change.putExtra("wl.extra.music.service.notification.change.mode", 1));
        idle();
        assertEquals(ModeFragment.class, shown());
        Thread.sleep(250);
        // The same action sent as a local broadcast, with extra 4, selects the timing tab.
        LocalBroadcastManager.getInstance(main.get()).sendBroadcast(change.putExtra("wl.extra.music.service.notification.change.mode", 4));
        idle();
        assertEquals(TimingFragment.class, shown());
        // Colour, then online music, then colour again, to check that the colour tab can still be
        // chosen after music.
        for (int tab : new int[]{R.id.id_ll_color_change, R.id.id_ll_l_music, R.id.id_ll_color_change}) {
            Thread.sleep(250);
            main.get().findViewById(tab).performClick();
            idle();
        }
        assertEquals(ColorChangeFragment.class, shown());
        Thread.sleep(250);
        // Tapping the tab that is already shown must keep its label in the pressed colour; the
        // colour is read straight away, without idling.
        main.get().findViewById(R.id.id_ll_color_change).performClick();
        assertEquals(main.get().getColor(R.color.colorTextPressed), ((TextView) main.get().findViewById(R.id.id_tv_color_change)).getCurrentTextColor());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Expands groups 1 and 2 on every call so flat positions include their children. A negative c
     * asks for the group row; otherwise the child row at index c. The views are new and not
     * attached to the list.
     */
    private View row(int g, int c) {
        elv.expandGroup(1);
        elv.expandGroup(2);
        return c < 0 ? elv.getExpandableListAdapter().getGroupView(g, true, null, elv) : elv.getExpandableListAdapter().getChildView(g, c, true, null, elv);
    }

    /**
     * Converts a group or child position into the list's flat position; this is only correct once
     * row() has expanded the groups.
     */
    private int flat(int g, int c) {
        return elv.getFlatListPosition(c < 0 ? ExpandableListView.getPackedPositionForGroup(g) : ExpandableListView.getPackedPositionForChild(g, c));
    }

    /**
     * Returns the position of c's address in group 1's device list. It is used both as the child
     * index in group 1 and as the row in the picker's recent-devices list, so it relies on both
     * lists having the same order.
     */
    private int index(LedController c) {
        return ListUtil.containsDeviceBean(groups.get(1).getDeviceList(), c.getAddress());
    }

    /**
     * The add button sits on the activity and the rename button on group 2's row. In both cases
     * the name goes into the first child of the dialog's custom panel.
     */
    private void input(int button, String text) {
        (button == R.id.id_iv_group_add ? main.get().findViewById(button) : row(2, -1).findViewById(button)).performClick();
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText(text);
        yes();
    }

    /** Ticks c in the device picker and answers the save dialog with Yes or Cancel. */
    private void pick(LedController c, boolean save) {
        // The picker is opened for a result, and Robolectric does not pass that result back on its
        // own.
        row(2, -1).findViewById(R.id.id_iv_group_add_device).performClick();
        var request = shadowOf(main.get()).getNextStartedActivityForResult();
        var picker = Robolectric.buildActivity(DevicePickActivity.class, request.intent).setup();
        ListView recent = picker.get().findViewById(R.id.id_lv_recent_devices);
        // Ticks c's checkbox on a view the adapter makes for c's row.
        recent.getAdapter().getView(index(c), null, recent).findViewById(R.id.id_cb_pick).performClick();
        // Back brings up the save dialog instead of closing straight away.
        picker.get().findViewById(R.id.id_iv_back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(save ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Yes returns result code 1 and Cancel returns 0; that code is handed to MainActivity by
        // hand against the original request intent.
        assertEquals(save ? 1 : 0, shadowOf(picker.get()).getResultCode());
        shadowOf(main.get()).receiveResult(request.intent, save ? 1 : 0, null);
        picker.pause().stop().destroy();
    }

    /**
     * Calls the list's long-click listener directly with the row, its flat position and id 0, and
     * returns the listener's answer of whether it handled the press.
     */
    private boolean longPress(int g, int c) {
        return elv.getOnItemLongClickListener().onItemLongClick(elv, row(g, c), flat(g, c), 0);
    }

    private void click(int g, int c) {
        elv.performItemClick(row(g, c), flat(g, c), 0);
    }

    /**
     * The pixel count is typed into the dialog's input field and confirmed with Yes.
     */
    private void pixels(int count) {
        main.get().findViewById(R.id.id_ll_pixel).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.id_et_input)).setText("" + count);
        yes();
    }

    /**
     * Class of the first visible fragment; get() throws if none is visible.
     */
    private Class<?> shown() {
        return main.get().getSupportFragmentManager().getFragments().stream().filter(Fragment::isVisible).findFirst().get().getClass();
    }
}
