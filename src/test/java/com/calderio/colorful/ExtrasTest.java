/*
 * Covers the side screens and menu features reached from MainActivity: guide, about, the
 * pin-sequence dialog and screen, pixel count, skins, feedback mail and shake-to-colour. Every
 * ActivityController built through main() or build() is recorded in built, and tearDown destroys
 * them newest first. Navigation goes through open(), which clicks a menu entry, takes the newest
 * started intent through last() and builds that activity. Sent commands are checked with
 * controller.last and with count(), which matches the command code in byte 2 of each received
 * frame. Tests that need a device use main(true), which connects controller through AndroidHost.
 */
package com.calderio.colorful;

import static android.content.Intent.*;
import static com.calderio.colorful.utils.BluetoothUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.view.animation.RotateAnimation;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.calderio.colorful.activity.*;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.YyyUtil;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    /**
     * The expected picture for each guide page, in page order.
     */
    private static final int[] GUIDES = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3, R.drawable.guide_4,
            R.drawable.guide_5, R.drawable.guide_6, R.drawable.guide_7, R.drawable.guide_8, R.drawable.guide_9};
    /**
     * Every activity built in a test, so that tearDown can close each one.
     */
    private final List<ActivityController<?>> built = new ArrayList<>();
    private Application app;
    private LedController controller;
    /**
     * Set only by the shake test; shake() sends its events through it.
     */
    private Sensor accelerometer;

    @Before
    public void setUp() {
        AndroidHost.start();
        app = RuntimeEnvironment.getApplication();
        controller = new LedController("A4:C1:38:00:00:0A", "MELK-SM0A");
    }

    @After
    public void tearDown() {
        // Newest first, so screens opened from the main screen close before it does.
        Collections.reverse(built);
        built.forEach(c -> c.pause().stop().destroy());
    }

    /** Guide: nine pages, each its own picture; the dots follow the page; back closes. */
    @Test
    public void guidePagesPicturesDotsAndBack() {
        GuideActivity guide = open(main(false), R.id.id_ll_guide, GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.guide_vp);
        ViewGroup dots = guide.findViewById(R.id.guide_ll_point);
        // One dot for each of the nine pages.
        assertEquals(9, dots.getChildCount());
        for (int page = 0; page < 9; page++) {
            // Jumps without animation; the 1 s idle lets the pager settle before the page on
            // screen is looked up.
            pager.setCurrentItem(page, false);
            idle();
            assertEquals(GUIDES[page], res(current(pager).getDrawable()));
            for (int dot = 0; dot < 9; dot++) {
                // Only the current page's dot is white.
                assertEquals(dot == page ? R.drawable.guide_dot_white : R.drawable.guide_dot_black, res(dots.getChildAt(dot).getBackground()));
            }
        }
        click(guide, R.id.id_iv_back);
        assertTrue(guide.isFinishing());
    }

    /** About: manifest version, the logo spins on a tap, the policy link opens the page. */
    @Test
    public void aboutVersionSpinningLogoAndPolicy() {
        AboutActivity about = open(main(false), R.id.id_ll_about, AboutActivity.class);
        // The version line is built from the version name in the manifest.
        assertEquals("Version 1.0.2", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        View logo = about.findViewById(R.id.id_iv_about_main);
        logo.performClick();
        // A tap starts a RotateAnimation on the logo.
        assertTrue(logo.getAnimation() instanceof RotateAnimation);
        click(about, R.id.tv_privacy_policy);
        Intent web = last(about);
        // The policy link opens a view intent for the policy page.
        assertEquals(ACTION_VIEW, web.getAction());
        assertEquals("http://app-host.example/download/PrivacyPolicy/", web.getDataString());
    }

    /** Pin sequence: the menu's dialog sends the pick (RGB 1,2,3; GRB 2,1,3) and reopens on it. */
    @Test
    public void pinSequenceDialogSendsPickedOrder() {
        MainActivity main = main(true);
        // Confirming without a change sends the default order, RGB, as 1,2,3.
        pinDialog(main).findViewById(R.id.id_tv_mode_set_ok).performClick();
        assertArrayEquals(new int[]{1, 2, 3}, controller.last(CMD_PIN_SEQUENCE));
        View dialog = pinDialog(main);
        View picker = dialog.findViewById(R.id.id_pickerScrollView_pin_sequence);
        // A touch at 90% of the picker's height, with down and up 50 ms apart, moves the choice to
        // GRB; the idle lets the scroll settle before OK.
        touch(picker, picker.getHeight() * 0.9f);
        idle();
        dialog.findViewById(R.id.id_tv_mode_set_ok).performClick();
        assertArrayEquals(new int[]{2, 1, 3}, controller.last(CMD_PIN_SEQUENCE));
        // The dialog reopens on GRB, so a plain confirm sends 2,1,3 again, making three frames in
        // all.
        pinDialog(main).findViewById(R.id.id_tv_mode_set_ok).performClick();
        assertEquals(3, count(CMD_PIN_SEQUENCE));
        assertArrayEquals(new int[]{2, 1, 3}, controller.last(CMD_PIN_SEQUENCE));
    }

    /** PinSequenceActivity: declared; the grid sends only with all three set, then closes. */
    @Test
    public void pinSequenceActivitySendsGridOrder() {
        main(true);
        Intent intent = new Intent(app, PinSequenceActivity.class);
        // A non-null resolve shows the activity is declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        PinSequenceActivity pin = build(PinSequenceActivity.class, intent);
        View send = pin.findViewById(R.id.id_iv_pin_sequence_send);
        click(pin, R.id.id_iv_pin_r10);
        click(pin, R.id.id_iv_pin_r01);
        // The send button reacts to a raw touch; with two of the three pins set it sends nothing.
        touch(send, 1);
        assertNull(controller.last(CMD_PIN_SEQUENCE));
        click(pin, R.id.id_iv_pin_r22);
        touch(send, 1);
        assertArrayEquals(new int[]{2, 1, 3}, controller.last(CMD_PIN_SEQUENCE));
        // Finishing happens after the send, so the looper is idled before checking.
        idle();
        assertTrue(pin.isFinishing());
    }

    /** Pixels: 10..1000 is sent as (hi, lo); empty or out-of-range input sends nothing. */
    @Test
    public void pixelsSendsOnlyTenToThousand() {
        MainActivity main = main(true);
        // Each input goes through a fresh dialog; empty, 9 and 1001 all send nothing.
        pixels(main, "", "9", "1001");
        assertNull(controller.last(CMD_SYMPHONY_POINT));
        pixels(main, "10");
        assertArrayEquals(new int[]{0, 10}, controller.last(CMD_SYMPHONY_POINT));
        pixels(main, "1000");
        // Sent as (hi, lo): 1000 = 3 × 256 + 232, and 10 = 0 × 256 + 10.
        assertArrayEquals(new int[]{3, 232}, controller.last(CMD_SYMPHONY_POINT));
    }

    /** Skins: the main background changes on confirm, Cancel keeps the skin; About, the pin screen and dialog follow. */
    @Test
    public void skinAppliesOnConfirmAndScreensFollow() {
        MainActivity main = main(false);
        assertEquals(R.drawable.ic_bg, bg(main));
        click(main, R.id.id_ll_peeling);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing item 2 alone does not change the background; only the positive button applies
        // it.
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals(R.drawable.ic_bg, bg(main));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_girl, bg(main));
        assertFalse(dialog.isShowing());
        click(main, R.id.id_ll_peeling);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 is chosen and then cancelled, so the girl skin stays.
        dialog.getListView().performItemClick(null, 3, 3);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_girl, bg(main));
        // About, the pin-sequence screen and the pin dialog each show the applied skin.
        assertEquals(R.drawable.ic_girl, bg(open(main, R.id.id_ll_about, AboutActivity.class)));
        assertEquals(R.drawable.ic_girl, bg(build(PinSequenceActivity.class, new Intent(app, PinSequenceActivity.class))));
        assertEquals(R.drawable.ic_girl, res(((ImageView) pinDialog(main).findViewById(R.id.id_iv_bg)).getDrawable()));
    }

    /** Feedback: question required; storage asked; the chooser gets address, subject, text, files. */
    @Test
    public void feedbackNeedsQuestionAndMailsAttachments() {
        MainActivity main = main(false);
        FeedbackActivity feedback = open(main, R.id.id_ll_feedback, FeedbackActivity.class);
        // Without a question only a toast appears; nothing is started.
        click(feedback, R.id.id_tv_submit);
        assertEquals("Please describe your question", ShadowToast.getTextOfLatestToast());
        assertNull(last(feedback));
        click(feedback, R.id.id_iv_picture_add);
        // With storage denied a toast explains it and no picker opens.
        answer(feedback, false);
        assertEquals(feedback.getString(R.string.string_feedback_no_permission), ShadowToast.getTextOfLatestToast());
        assertNull(last(feedback));
        ((EditText) feedback.findViewById(R.id.id_et_question)).setText("Flickers");
        click(feedback, R.id.id_tv_submit);
        // Without attachments the mail is still offered, and its text is the question alone.
        Intent mail = last(feedback).getParcelableExtra(EXTRA_INTENT);
        assertEquals("Flickers", mail.getStringExtra(EXTRA_TEXT));

        // A fresh feedback screen, so the earlier denial does not carry over.
        feedback = open(main, R.id.id_ll_feedback, FeedbackActivity.class);
        click(feedback, R.id.id_iv_picture_add);
        answer(feedback, true);
        Uri photo = Uri.parse("content://m/7");
        Uri video = Uri.parse("content://m/8");
        // Each picker is answered with a content URI, as if the user had chosen it.
        pick(feedback, "image/*", photo);
        click(feedback, R.id.id_iv_video_add);
        pick(feedback, "video/*", video);
        ((EditText) feedback.findViewById(R.id.id_et_question)).setText("Flickers");
        ((EditText) feedback.findViewById(R.id.id_et_contact)).setText("Ann");
        click(feedback, R.id.id_tv_submit);
        Intent chooser = last(feedback);
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        mail = chooser.getParcelableExtra(EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@feedback.example"}, mail.getStringArrayExtra(EXTRA_EMAIL));
        assertEquals("Feedback", mail.getStringExtra(EXTRA_SUBJECT));
        // The text is the question, a blank line, then a Contact line.
        assertEquals("Flickers\n\nContact: Ann", mail.getStringExtra(EXTRA_TEXT));
        // Attachments keep the order in which they were picked.
        assertEquals(Arrays.asList(photo, video), mail.getParcelableArrayListExtra(EXTRA_STREAM));
    }

    /** Shake: while on, a shake over 2 g sends a colour at most once a second; off or closing the main screen stops it. */
    @Test
    public void shakeSendsColourWhileSwitchOn() {
        MainActivity main = main(true);
        // The accelerometer must be registered with the shadow sensor manager before the switch is
        // turned on.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors()).addSensor(accelerometer);
        int before = count(CMD_COLOR);
        // Turning the switch on registers the YyyUtil singleton as the accelerometer's listener.
        click(main, R.id.id_sb_yyy);
        assertTrue(shadowOf(sensors()).hasListener(YyyUtil.getInstance(), accelerometer));
        // 15 m/s² is below 2 g (about 19.6 m/s²), so no colour is sent.
        assertEquals(before, shake(15f));
        // On each pass, shakes at 25 are repeated until exactly one more colour has been sent; an
        // immediate second shake must then add none, because sends are at least a second apart.
        for (int n = before + 1; n <= before + 2; n++) {
            int sent = n;
            assertTrue(AndroidHost.until(() -> shake(25f) == sent, 5000));
            assertEquals(sent, shake(25f));
        }
        // Turning the switch off removes the listener.
        click(main, R.id.id_sb_yyy);
        assertFalse(shadowOf(sensors()).hasListener(YyyUtil.getInstance()));
        click(main, R.id.id_sb_yyy);
        // Index 0 is this test's main screen. Removing it from built before destroying it keeps
        // tearDown from closing it a second time, and closing the screen must also drop the
        // listener.
        built.remove(0).pause().stop().destroy();
        assertFalse(shadowOf(sensors()).hasListener(YyyUtil.getInstance()));
    }

    /**
     * Records the controller so tearDown closes it.
     */
    private MainActivity main(boolean connected) {
        var main = connected ? AndroidHost.connectedMain(controller)
                : Robolectric.buildActivity(MainActivity.class).setup();
        built.add(main);
        return main.get();
    }

    /**
     * Clicks the menu entry, checks that the newest started intent targets cls, and builds that
     * activity from it.
     */
    private <T extends Activity> T open(Activity from, int menuId, Class<T> cls) {
        click(from, menuId);
        Intent intent = last(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return build(cls, intent);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        var a = Robolectric.buildActivity(cls, intent).setup();
        built.add(a);
        return a.get();
    }

    /**
     * Drains the shadow's started-activity queue and returns the newest intent, or null if none;
     * later calls then see only intents started afterwards.
     */
    private static Intent last(Activity a) {
        Intent intent, last = null;
        while ((intent = shadowOf(a).getNextStartedActivity()) != null) {
            last = intent;
        }
        return last;
    }

    /**
     * The idle commits the dialog fragment's transaction; requireView throws if the fragment has
     * no view.
     */
    private static View pinDialog(MainActivity main) {
        click(main, R.id.id_ll_pin_sequence);
        idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PinSequenceDialogFragment")).requireView();
    }

    private static void pixels(MainActivity main, String... inputs) {
        for (String input : inputs) {
            click(main, R.id.id_ll_pixel);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.id_et_input)).setText(input);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Drains the queue first so that later last() calls start clean, then answers the pending
     * permission request and checks that storage read was the only permission asked for.
     */
    private static void answer(Activity a, boolean grant) {
        last(a);
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), AndroidHost.answer(a, grant));
    }

    /**
     * Checks that a content picker of the given type was started, then delivers uri to the
     * activity as if the picker had returned it.
     */
    private static void pick(Activity a, String type, Uri uri) {
        Intent get = last(a);
        assertEquals(ACTION_GET_CONTENT, get.getAction());
        assertEquals(type, get.getType());
        shadowOf(a).receiveResult(get, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Sends one reading on the x axis only, then returns the total colour frames so far.
     */
    private int shake(float x) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0, 0}).build());
        return count(CMD_COLOR);
    }

    /**
     * Down and up at the same point, 50 ms apart in event time, at x = 1.
     */
    private static void touch(View view, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, y, 0));
    }

    /**
     * The child whose left edge equals the pager's scroll offset is the page on screen; if none
     * matches, the test fails.
     */
    private static ImageView current(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        throw new AssertionError();
    }

    /**
     * Byte 2 of each frame holds the command code, read as unsigned.
     */
    private int count(int command) {
        int n = 0;
        for (byte[] frame : controller.received()) {
            n += (frame[2] & 0xff) == command ? 1 : 0;
        }
        return n;
    }

    private static int bg(Activity a) {
        // The skin is read from the background of the id_ll_con view.
        return res(a.findViewById(R.id.id_ll_con).getBackground());
    }

    private static int res(Drawable drawable) {
        // Resource id the drawable was loaded from, as the shadow records it.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static void idle() {
        // Advances the main looper by one second, enough for the delayed work these tests wait on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
