/*
 * Drives the colour tab of a connected MainActivity with touches and clicks, and checks the
 * payloads the LedController records. Each test starts from cleared shared preferences and a main
 * screen from AndroidHost.connectedMain; some tests rebuild the screen to check what survives in
 * stored state. fragment() finds the ColorChangeFragment. touch() sends a down/up pair at an
 * offset from a view's centre and drains the main looper, and tapSwatch() turns a swatch index
 * into such an offset. openRgb() and click() drive the RGB adjust dialog. Results are read with
 * controller.last(command), which gives that command's latest payload, or null if it was never
 * sent.
 */
package com.calderio.colorful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.adapter.ColorSelectorAdapter;
import com.calderio.colorful.beans.CurrentModeBean;
import com.calderio.colorful.constants.Global;
import com.calderio.colorful.fragment.ColorChangeFragment;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.BluetoothUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColorTabTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh controller and
     * its recorded frames start empty.
     */
    private final LedController controller = new LedController("A4:C1:38:00:00:11", "MELK-SM11");
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AndroidHost.start();
        // Clearing the app's preferences keeps stored swatches and angles from earlier tests out
        // of the expected defaults; once cleared, custom swatch 0 sends 0x62,0xC1,0x6F.
        RuntimeEnvironment.getApplication().getSharedPreferences(Global.SharedPreferencesKey, 0).edit().clear().commit();
        main = AndroidHost.connectedMain(controller);
    }

    @After
    public void tearDown() {
        // Tests that replace main destroy the old screen themselves, so this closes only the
        // current one.
        main.pause().stop().destroy();
    }

    /** A wheel touch sends its colour and the selected custom swatch keeps it when the tab is built again. */
    @Test
    public void wheelTouchSendsColourAndCustomSwatchKeepsIt() {
        // An offset of -1000 on x places the touch far to the left of the wheel's centre at the
        // same height; that direction is expected to give cyan, 0,255,255.
        touch(R.id.id_color_wheel, -1000, 0);
        assertArrayEquals(new int[]{0, 255, 255}, controller.last(BluetoothUtil.CMD_COLOR));
        // Rebuilding the screen shows that the wheel colour was stored, not only held by the old
        // fragment.
        main.pause().stop().destroy();
        main = AndroidHost.connectedMain(controller);
        // Custom swatch 1 still sends its default, so the wheel touch changed only swatch 0, the
        // one selected at start.
        tapSwatch(R.id.id_cs_custom, 1);
        assertArrayEquals(new int[]{0xEE, 0x00, 0xF5}, controller.last(BluetoothUtil.CMD_COLOR));
        tapSwatch(R.id.id_cs_custom, 0);
        assertArrayEquals(new int[]{0, 255, 255}, controller.last(BluetoothUtil.CMD_COLOR));
    }

    /** A default swatch sends its colour; a wheel touch then leaves the custom swatches as they were. */
    @Test
    public void defaultSwatchSendsItsColour() {
        tapSwatch(R.id.id_cs_default, 3);
        assertArrayEquals(new int[]{255, 0, 0}, controller.last(BluetoothUtil.CMD_COLOR));
        // With a default swatch selected, the wheel still sends its own colour.
        touch(R.id.id_color_wheel, -1000, 0);
        assertArrayEquals(new int[]{0, 255, 255}, controller.last(BluetoothUtil.CMD_COLOR));
        // Custom swatch 0 keeps its stored default instead of taking the cyan, because no custom
        // swatch was selected when the wheel was touched.
        tapSwatch(R.id.id_cs_custom, 0);
        assertArrayEquals(new int[]{0x62, 0xC1, 0x6F}, controller.last(BluetoothUtil.CMD_COLOR));
    }

    /** A default swatch still takes the selection once an older colour page closes after the new one is built. */
    @Test
    public void defaultSwatchWorksAfterAnOlderPageCloses() {
        // A second screen is built while the first still exists, and only then is the first
        // closed, so the old fragment is torn down after the new one is built.
        ActivityController<MainActivity> old = main;
        main = AndroidHost.connectedMain(controller);
        old.pause().stop().destroy();
        tapSwatch(R.id.id_cs_default, 3);
        // The selection type is read through a static getter, so it reflects whatever fragment set
        // it last.
        assertEquals(ColorSelectorAdapter.COLOR_DEFAULT, ColorSelectorAdapter.getSelectColorType());
    }

    /** A wheel touch right after start keeps the stored angles of the other custom swatches. */
    @Test
    public void wheelTouchAfterStartKeepsStoredAngles() {
        // Six stored angles, one per custom slot; slot 4 gets 0.4π and slot 5 a full turn.
        CurrentModeBean.saveCustomDegree(RuntimeEnvironment.getApplication(), new double[]{0, 0, 0, 0, 0.4 * Math.PI, 2 * Math.PI});
        main.pause().stop().destroy();
        main = AndroidHost.connectedMain(controller);
        // This touch goes into slot 0, the slot selected at start, and must leave the stored
        // angles of slots 4 and 5 untouched.
        touch(R.id.id_color_wheel, -1000, 0);
        tapSwatch(R.id.id_cs_custom, 4);
        // The levels these tests expect match angle / 2π × 100: 0.4π gives 20 here, straight down
        // (π/2) gives 25, left (π) gives 50 and a full turn gives 100.
        assertArrayEquals(new int[]{20}, controller.last(BluetoothUtil.CMD_COLOR_TEMPERATURE));
    }

    /** Custom slots 4 (CCT) and 5 (W) send colour temperature / white from the wheel angle, not a colour; W's default angle rounds to 100. */
    @Test
    public void cctAndWhiteSlotsSendLevelFromWheelAngle() {
        tapSwatch(R.id.id_cs_custom, 5);
        assertArrayEquals(new int[]{100}, controller.last(BluetoothUtil.CMD_WHITE));
        tapSwatch(R.id.id_cs_custom, 4);
        // A point straight below the wheel's centre, while slot 4 is selected.
        touch(R.id.id_color_wheel, 0, 1000);
        assertArrayEquals(new int[]{25}, controller.last(BluetoothUtil.CMD_COLOR_TEMPERATURE));
        tapSwatch(R.id.id_cs_custom, 5);
        touch(R.id.id_color_wheel, -1000, 0);
        assertArrayEquals(new int[]{50}, controller.last(BluetoothUtil.CMD_WHITE));
        tapSwatch(R.id.id_cs_custom, 4);
        // Reselecting slot 4 sends its own kept angle again, unaffected by the wheel change made
        // while slot 5 was selected.
        assertArrayEquals(new int[]{25}, controller.last(BluetoothUtil.CMD_COLOR_TEMPERATURE));
        // None of the CCT or W steps sent a colour command.
        assertNull(controller.last(BluetoothUtil.CMD_COLOR));
    }

    /** The RGB dialog's OK sends the adjusted colour and keeps it in the custom swatch; Cancel sends nothing. */
    @Test
    public void rgbDialogOkSendsAndCancelSendsNothing() {
        // Starting from custom swatch 0's default 0x62,0xC1,0x6F, R plus and B minus each move
        // their channel one step, giving 0x63,0xC1,0x6E.
        DialogFragment dialog = openRgb();
        click(dialog, R.id.id_fl_r_plus);
        click(dialog, R.id.id_fl_b_minus);
        click(dialog, R.id.id_cb_ok);
        assertArrayEquals(new int[]{0x63, 0xC1, 0x6E}, controller.last(BluetoothUtil.CMD_COLOR));
        // The frame count is taken before the second dialog so the assertion after Cancel can show
        // that nothing at all was sent.
        int frames = controller.received().size();
        dialog = openRgb();
        click(dialog, R.id.id_fl_g_plus);
        click(dialog, R.id.id_cb_cancel);
        assertEquals(frames, controller.received().size());
        tapSwatch(R.id.id_cs_custom, 0);
        // Reselecting swatch 0 sends the OK'd colour, which shows the dialog stored it in the
        // swatch.
        assertArrayEquals(new int[]{0x63, 0xC1, 0x6E}, controller.last(BluetoothUtil.CMD_COLOR));
    }

    /** The RGB dialog shows a channel at 0 as 0; its plus and minus buttons stop at 255 and 0. */
    @Test
    public void rgbButtonsStopAtBounds() {
        // Default swatch 5 is selected first; the dialog shows its green channel as 0.
        tapSwatch(R.id.id_cs_default, 5);
        DialogFragment dialog = openRgb();
        assertEquals("0", ((TextView) dialog.getDialog().findViewById(R.id.id_tv_g_percent)).getText().toString());
        // The expected 0,1,255 means red stayed at 0 under minus and blue stayed at 255 under
        // plus, while green rose from 0 to 1.
        click(dialog, R.id.id_fl_r_minus);
        click(dialog, R.id.id_fl_b_plus);
        click(dialog, R.id.id_fl_g_plus);
        click(dialog, R.id.id_cb_ok);
        assertArrayEquals(new int[]{0, 1, 255}, controller.last(BluetoothUtil.CMD_COLOR));
    }

    /**
     * Returns the first ColorChangeFragment the activity holds; fails the test with an
     * AssertionError if the colour tab is not among its fragments.
     */
    private Fragment fragment() {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ColorChangeFragment) {
                return f;
            }
        }
        throw new AssertionError("no colour tab");
    }

    /**
     * Offsets are relative to the view's centre: in a 600×600 view, dx -150 and dy 0 touch at
     * (150, 300). Both events use time 0, and idling the main looper runs the work they post, such
     * as the send.
     */
    private void touch(int id, float dx, float dy) {
        View v = fragment().getView().findViewById(id);
        float x = v.getWidth() / 2f + dx, y = v.getHeight() / 2f + dy;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Treats the swatch strip as six equal cells and touches the centre of cell index. With width
     * 600 and index 1 the cell centre is 600 × 1.5 / 6 = 150, so dx = 150 - 300 = -150.
     */
    private void tapSwatch(int id, int index) {
        View v = fragment().getView().findViewById(id);
        touch(id, v.getWidth() * (index + 0.5f) / 6 - v.getWidth() / 2f, 0);
    }

    /**
     * The click only queues the dialog fragment's transaction; idling the looper commits it so the
     * child manager can find it by the tag "rgb_adjust".
     */
    private DialogFragment openRgb() {
        Fragment f = fragment();
        f.getView().findViewById(R.id.id_b_rgb_adjust).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) f.getChildFragmentManager().findFragmentByTag("rgb_adjust");
    }

    /**
     * Each click is followed by an idle so the dialog's handlers and any send complete before the
     * next step.
     */
    private static void click(DialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
