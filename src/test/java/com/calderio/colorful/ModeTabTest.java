/*
 * Robolectric tests of the mode tab, using a device whose model code has no 'S' and one whose code
 * has an 'S'. Each test connects devices through AndroidHost, opens the mode fragment, drives
 * views with clicks or hand-built MotionEvents, and then reads back the value byte of the frames
 * the fake controller received. A picker drag must send a mode or a scene, depending on the page.
 * The tab count must follow the selected device, and the speed and brightness controls must send
 * values only inside 0..100.
 */
package com.calderio.colorful;

import static com.calderio.colorful.utils.BluetoothUtil.CMD_BRIGHTNESS;
import static com.calderio.colorful.utils.BluetoothUtil.CMD_MODE;
import static com.calderio.colorful.utils.BluetoothUtil.CMD_SCENE;
import static com.calderio.colorful.utils.BluetoothUtil.CMD_SPEED;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.fragment.ColorChangeFragment;
import com.calderio.colorful.fragment.ModeFragment;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.views.CustomViewPage;
import com.calderio.colorful.views.PickerScrollView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModeTabTest {
    /**
     * MELK-A01 has no 'S' in its model code, while MELK-S01 has one, which is what the scene-tab
     * rule checks.
     */
    private final LedController plain = new LedController("A4:C1:38:00:00:11", "MELK-A01");
    private final LedController scenes = new LedController("A4:C1:38:00:00:12", "MELK-S01");
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** A drag on a picker sends its command number as a mode, on the built-in scene page as a scene. */
    @Test
    public void pickSendsModeOrScene() {
        View view = open(scenes).getView();
        // A drag on page 2 sends mode 18, and a drag on page 8 (the built-in scene page) sends
        // scene 5.
        assertEquals(Arrays.asList(18), drag(view, 2, scenes, CMD_MODE));
        assertEquals(Arrays.asList(5), drag(view, 8, scenes, CMD_SCENE));
        // The scene drag added no mode frame, so the mode list still holds only 18.
        assertEquals(Arrays.asList(18), sent(scenes, CMD_MODE));
    }

    /** Mode tab rule: the built-in scene tab shows only while a selected connected device has 'S' in its model code. */
    @Test
    public void sceneTabOnlyForSupportingDevice() {
        ModeFragment mode = open(plain, scenes);
        // With both devices connected and none selected in this test, the scene tab shows, giving
        // 9 pages.
        assertEquals(9, pages(mode));
        CommonControl.getInstance().setSelectDevice(plain.getAddress());
        // Selecting the device without 'S' and rebuilding the fragment removes the scene tab,
        // giving 8 pages.
        assertEquals(8, pages(reopen()));
        CommonControl.getInstance().setSelectDevice(scenes.getAddress());
        assertEquals(9, pages(reopen()));
    }

    /** Mode tab rule: +/- step speed and brightness within 0..100 and send each new value; letting go of a bar sends once. */
    @Test
    public void speedAndBrightnessControls() {
        View view = open(plain).getView();
        SeekBar speed = view.findViewById(R.id.id_sb_mode_change_speed);
        SeekBar bright = view.findViewById(R.id.id_sb_brightness_change);
        // The first increase sends 51, so speed starts at 50.
        click(view, R.id.id_tv_add);
        bright.setProgress(100);
        // Brightness is already 100, so the increase sends nothing, and the decrease then sends
        // 99.
        click(view, R.id.id_iv_add);
        click(view, R.id.id_iv_reduce);
        speed.setProgress(100);
        // The increase at 100 and the decreases at 0 that follow all send nothing, which leaves
        // one speed value and one brightness value.
        click(view, R.id.id_tv_add);
        speed.setProgress(0);
        click(view, R.id.id_tv_reduce);
        bright.setProgress(0);
        click(view, R.id.id_iv_reduce);
        assertEquals(Arrays.asList(51), sent(plain, CMD_SPEED));
        assertEquals(Arrays.asList(99), sent(plain, CMD_BRIGHTNESS));
        assertEquals(0, speed.getProgress());
        long t = SystemClock.uptimeMillis();
        // Eleven events, a down, nine moves and an up, sweep half the bar's width in 20 ms steps.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            speed.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 10 + i * speed.getWidth() / 20f, 5, 0));
        }
        AndroidHost.idle(100);
        // Moving the bar sends nothing. Only the release sends one frame, and it carries the bar's
        // final progress.
        assertEquals(Arrays.asList(51, speed.getProgress()), sent(plain, CMD_SPEED));
    }

    private ModeFragment open(LedController... controllers) {
        main = AndroidHost.connectedMain(controllers);
        // Opens the mode tab and returns its fragment.
        return AndroidHost.tab(main, R.id.id_ll_mode, ModeFragment.class);
    }

    private ModeFragment reopen() {
        // Switching to another tab and back rebuilds the mode fragment, so its pages reflect the
        // device just selected.
        AndroidHost.tab(main, R.id.id_ll_color_change, ColorChangeFragment.class);
        return AndroidHost.tab(main, R.id.id_ll_mode, ModeFragment.class);
    }

    private static int pages(ModeFragment mode) {
        CustomViewPage pager = mode.getView().findViewById(R.id.id_vp_fragment);
        TabLayout tabs = mode.getView().findViewById(R.id.id_tab_layout_mode_group);
        // The tab strip and the pager must agree on the page count.
        assertEquals(tabs.getTabCount(), pager.getAdapter().getCount());
        return tabs.getTabCount();
    }

    private static List<Integer> drag(View view, int page, LedController controller, int command) {
        CustomViewPage pager = view.findViewById(R.id.id_vp_fragment);
        // Jumps to the page without animation, and the idle lets the layout settle.
        pager.setCurrentItem(page, false);
        AndroidHost.idle(100);
        PickerScrollView picker = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The visible page is the child whose left edge matches the pager's scroll position.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                picker = pager.getChildAt(i).findViewById(R.id.psv);
            }
        }
        // Starts the picker on item 3 so the drag has a known starting row.
        picker.setSelected(3);
        float step = picker.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // Touches down at 3 steps, where each step is a fifth of the picker height, then moves up
        // a quarter step at a time.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 3 * step, 0));
        for (int i = 1; i <= 4; i++) {
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 50, 3 * step - i * step / 4, 0));
        }
        // Releasing at 2 steps is one step up from the touch-down point. The 2-second idle leaves
        // time for the picker to settle and send.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 2 * step, 0));
        AndroidHost.idle(2000);
        return sent(controller, command);
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        AndroidHost.idle(100);
    }

    private static List<Integer> sent(LedController controller, int command) {
        List<Integer> values = new ArrayList<>();
        for (byte[] frame : controller.received()) {
            if (frame[2] == command) {
                // Masks the value byte so that values above 127 read as positive numbers.
                values.add(frame[3] & 0xff);
            }
        }
        return values;
    }
}
