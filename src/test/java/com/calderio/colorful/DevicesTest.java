/*
 * Checks scanning and the connection lifecycle in MainActivity against LedController instances
 * that advertise through AndroidHost. group(0) and group(1) read the CommonControl singleton's
 * lists directly: scanned devices appear in group 0 with a state, and connected ones are also
 * listed in group 1. The timing cases use AndroidHost.until, whose result tells whether its
 * condition held within the limit, so an expected false means the condition stayed unmet for the
 * whole window. tapDevice expands the group and clicks the child's flat position, the same path a
 * tap on the list takes.
 */
package com.calderio.colorful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.beans.DeviceBean;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.BluetoothUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private final LedController controller = new LedController("A4:C1:38:00:00:01", "MELK-A01");
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    private static List<DeviceBean> group(int index) {
        return CommonControl.getInstance().getDeviceGroupBeanList().get(index).getDeviceList();
    }

    /**
     * State of the first scanned device; the tests call it only once group 0 has an entry or a
     * connect has already happened.
     */
    private int state() {
        return group(0).get(0).getState();
    }

    /**
     * A fresh child view from the adapter, good for reaching its buttons but not attached to the
     * list.
     */
    private View deviceRow(int groupIndex, int deviceIndex) {
        ExpandableListView list = main.get().findViewById(R.id.id_elv_group_list);
        return list.getExpandableListAdapter().getChildView(groupIndex, deviceIndex, false, null, list);
    }

    /** Tap on a device row as the list delivers it. */
    private void tapDevice(int groupIndex, int deviceIndex) {
        ExpandableListView list = main.get().findViewById(R.id.id_elv_group_list);
        list.expandGroup(groupIndex);
        long packed = ExpandableListView.getPackedPositionForChild(groupIndex, deviceIndex);
        list.performItemClick(deviceRow(groupIndex, deviceIndex), list.getFlatListPosition(packed), 0);
    }

    /** Only "MELK-" controllers are listed; with auto-connect one is connected, moved to group 1 and confirmed by a read. */
    @Test
    public void scanListsConnectsAndConfirms() {
        // An advertiser with a different name prefix is ignored, so group 0 ends with one entry.
        new LedController("A4:C1:38:00:00:09", "Other-01").advertise();
        main = AndroidHost.connectedMain(controller);
        assertTrue(AndroidHost.isConfirmed(controller.getAddress()));
        assertEquals(1, group(0).size());
        assertEquals(controller.getAddress(), group(1).get(0).getAddress());
        assertEquals(DeviceBean.DEVICE_STATE_CONNECTED, group(1).get(0).getState());
        // The confirmation the test waits for is this read of the connection state, and a
        // system-time frame with four values is also sent.
        assertArrayEquals(new int[]{BluetoothUtil.CMD_CONNECTION_STATE}, controller.last(BluetoothUtil.CMD_READ));
        assertEquals(4, controller.last(BluetoothUtil.CMD_SYSTEM_TIME).length);
    }

    /** With auto-connect off nothing connects until the device is tapped. */
    @Test
    public void manualModeConnectsOnTap() {
        // Saved before the screen is built so that MainActivity reads it at start.
        CurrentModeBean.saveAutoConnect(RuntimeEnvironment.getApplication(), false);
        controller.advertise();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // For 4 s the device never leaves idle, so the expected result is false.
        assertFalse(AndroidHost.until(() -> !group(0).isEmpty() && state() != DeviceBean.DEVICE_STATE_IDLE, 4000));
        assertFalse(controller.isConnected());
        tapDevice(0, 0);
        assertTrue(AndroidHost.until(() -> AndroidHost.isConfirmed(controller.getAddress()), 15000));
    }

    /** A tap on a connected device disconnects it, and the next scans do not reconnect it. */
    @Test
    public void tapDisconnectsAndStaysDisconnected() {
        main = AndroidHost.connectedMain(controller);
        // The connected device is child 0 of group 1.
        tapDevice(1, 0);
        assertTrue(AndroidHost.until(() -> state() == DeviceBean.DEVICE_STATE_DISCONNECTED, 3000));
        assertFalse(controller.isConnected());
        // The 5 s window spans later scan cycles, and the state must stay disconnected throughout.
        assertFalse(AndroidHost.until(() -> state() != DeviceBean.DEVICE_STATE_DISCONNECTED, 5000));
    }

    /** A connect that never completes returns to idle after 8 s and may be tried again. */
    @Test
    public void unansweredConnectReturnsToIdle() {
        // The controller stays silent, so the connect never completes.
        controller.setAnswering(false);
        controller.advertise();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AndroidHost.until(() -> !group(0).isEmpty() && state() == DeviceBean.DEVICE_STATE_CONNECTING, 4000));
        long start = System.currentTimeMillis();
        assertTrue(AndroidHost.until(() -> state() == DeviceBean.DEVICE_STATE_IDLE, 12000));
        // Requiring more than 6 s since connecting was seen shows the return to idle was not
        // early, while leaving margin below the 8 s timeout.
        assertTrue(System.currentTimeMillis() - start > 6000);
        assertTrue(group(1).isEmpty());
    }

    /** A device's light tap reaches the controller; a user's send while another device connects says so. */
    @Test
    public void lightTapReachesControllerAndPendingIsShown() {
        // A second, silent device stays in the connecting state while the first is connected. The
        // result of this wait is not asserted.
        main = AndroidHost.connectedMain(controller);
        LedController silent = new LedController("A4:C1:38:00:00:02", "MELK-A02");
        silent.setAnswering(false);
        silent.advertise();
        AndroidHost.until(() -> group(0).size() == 2 && group(0).get(1).getState() == DeviceBean.DEVICE_STATE_CONNECTING, 9000);
        deviceRow(1, 0).findViewById(R.id.id_iv_device_light).performClick();
        // The command still reaches the connected controller, and a toast reports the pending
        // connection.
        assertTrue(controller.isOn());
        assertEquals(main.get().getString(R.string.string_connection_pending), ShadowToast.getTextOfLatestToast());
        // A second tap on the same light turns it off.
        deviceRow(1, 0).findViewById(R.id.id_iv_device_light).performClick();
        assertFalse(controller.isOn());
    }
}
