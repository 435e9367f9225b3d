/*
 * Robolectric tests of the microphone-driven light features. A fake LedController connected
 * through AndroidHost records every frame sent, and each test reads those frames back by command
 * number. ShadowAudioRecord is fed from the volatile level field, so changing that field changes
 * what a recording thread hears; the until helpers then poll for the frames this produces. The
 * tests cover the streaming tab's warm-up and quiet rule, the permission denial path, the
 * external-mic, EQ and sensitivity commands, the music launchers, and OnlineMusicActivity's web
 * page and level sending. Each test drives the main activity first, then clicks or answers the
 * permission request.
 */
package com.calderio.colorful;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.activity.OnlineMusicActivity;
import com.calderio.colorful.constants.Global;
import com.calderio.colorful.fragment.StreamingFragment;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.ListUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneTest {
    /**
     * Command numbers used to pick frames out of the controller's record, by the byte at index 2
     * of each frame.
     */
    private static final int AMP = BluetoothUtil.CMD_MUSIC_AMPLITUDE, MIC = BluetoothUtil.CMD_EXTERNAL_MIC,
            EQ = BluetoothUtil.CMD_EXTERNAL_MIC_EQ, SENS = BluetoothUtil.CMD_SENSITIVITY;
    /**
     * The intent extra key read by OnlineMusicActivity and the page the tests load into it.
     */
    private static final String URL_KEY = "wl.extra.online.music.url", HOME = "https://y.qq.com/";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Counts every read by a recorder, so a test can prove that recording happened or that it
     * never started.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Volatile because a recording thread reads it while the test thread changes it.
     */
    private volatile short level;
    private LedController controller;
    private ActivityController<MainActivity> main;
    private ActivityController<OnlineMusicActivity> online;

    @Before
    public void setUp() {
        AndroidHost.start();
        // Every AudioRecord built from here on reads from this source, which fills the requested
        // range with the current level.
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                Arrays.fill(data, offset, offset + size, level);
                // A silent level reports zero samples read, while any other level reports the
                // whole request as filled.
                return level == 0 ? 0 : size;
            }
        });
    }

    @After
    public void tearDown() {
        // The online activity is torn down before the main one. Any that a test never built is
        // still null and is skipped.
        for (ActivityController<?> c : new ActivityController<?>[]{online, main}) {
            if (c != null) {
                c.pause().stop().destroy();
            }
        }
        // Removes the source so the next test's recorders do not read this test's level.
        ShadowAudioRecord.clearSource();
    }

    /** After the warm-up, loud microphone samples send an amplitude and a colour, quiet ones 0 and black. */
    @Test
    public void microphoneLevelDrivesTheLights() {
        // 20·log10(100) is 40 dB, so the warm-up average settles at 40.
        level = 100;
        streaming("MELK-01");
        AndroidHost.answer(main.get(), true);
        // The top mic and EQ group is hidden for a device named MELK-01, but shown for MELK-M01 in
        // externalMicAndEqModes.
        assertEquals(View.GONE, view(R.id.id_rg_top).getVisibility());
        assertTrue(until(() -> controller.last(AMP) != null));
        // More than 20 reads before the first amplitude frame shows the warm-up samples sent
        // nothing.
        assertTrue(reads.get() > 20);
        // A level equal to the warm-up average counts as quiet and sends zeros.
        assertArrayEquals(new int[]{0, 0, 0, 0}, controller.last(AMP));
        level = 1000;
        assertTrue(until(() -> controller.last(AMP)[3] > 0));
        int[] loud = controller.last(AMP);
        // 1000 is 60 dB, and the expected 20 is 60 minus the 40 dB average. This is the same
        // amplitude the warm-up test gets for 60 over a 40 average.
        assertEquals(20, loud[3]);
        assertNotEquals(0, loud[0] + loud[1] + loud[2]);
        level = 100;
        // Going back to the warm-up level must bring the frame back to black with amplitude 0.
        assertTrue(until(() -> controller.last(AMP)[3] == 0));
        assertArrayEquals(new int[]{0, 0, 0, 0}, controller.last(AMP));
    }

    /** The streaming tab asks for the microphone; a denial is explained, records and sends nothing, and leaves the scan running. */
    @Test
    public void deniedMicrophoneIsExplainedAndSendsNothing() {
        level = 1000;
        streaming("MELK-01");
        // The returned permissions must include RECORD_AUDIO, which proves the streaming tab asked
        // for it.
        assertTrue(AndroidHost.answer(main.get(), false).contains(Manifest.permission.RECORD_AUDIO));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.string_permission_recording)));
        // Waits the full 3 seconds expecting neither a read nor an amplitude frame after the
        // denial.
        assertFalse(AndroidHost.until(() -> reads.get() > 0 || controller.last(AMP) != null, 3000));
        LedController other = new LedController("A4:C1:38:00:00:09", "MELK-02");
        other.advertise();
        // A second device that starts advertising must appear in the grouped device list, which
        // shows the scan was still running.
        assertTrue(until(() -> !ListUtil.findInGroupBeanList(other.getAddress()).isEmpty()));
    }

    /** Warm-up rule: 20 samples send nothing, average + 4 dB is quiet, + 5 sends 5; the record switch and the external mic stop amplitudes. */
    @Test
    public void warmUpQuietRuleAndSwitches() {
        streaming("MELK-M01");
        // The fragment is fetched so the test can feed it decibel values directly, without the
        // recorder.
        StreamingFragment fragment = (StreamingFragment) main.get().getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof StreamingFragment).findFirst().get();
        // Twenty samples of 40 fill the warm-up and send nothing, as the next assert checks.
        for (int i = 0; i < 20; i++) {
            fragment.onUpdateAmplitude(40);
        }
        assertNull(controller.last(AMP));
        // 44.9 is less than the average plus 5 (45), so it is quiet and sends zeros.
        fragment.onUpdateAmplitude(44.9);
        assertArrayEquals(new int[]{0, 0, 0, 0}, controller.last(AMP));
        // Exactly 45 reaches the threshold and sends 45 − 40 = 5.
        fragment.onUpdateAmplitude(45);
        assertEquals(5, controller.last(AMP)[3]);
        // Switching recording off must stop amplitude frames, so the count taken here must not
        // grow.
        click(R.id.id_iv_start_recording);
        int sent = count(AMP);
        fragment.onUpdateAmplitude(60);
        assertEquals(sent, count(AMP));
        click(R.id.id_iv_start_recording);
        fragment.onUpdateAmplitude(60);
        // Recording is back on, so 60 sends 60 − 40 = 20.
        assertEquals(20, controller.last(AMP)[3]);
        click(R.id.id_rb_external_mic);
        fragment.onUpdateAmplitude(60);
        // The one extra frame is the one from the update before the click, so with the external
        // mic chosen, 60 sends nothing.
        assertEquals(sent + 1, count(AMP));
    }

    /** The external mic sends mic on and the EQ mode, an EQ button its mode, the record switch and the phone mic mic off. */
    @Test
    public void externalMicAndEqModes() {
        streaming("MELK-M01");
        assertEquals(View.VISIBLE, view(R.id.id_rg_top).getVisibility());
        click(R.id.id_rb_external_mic);
        // Choosing the external mic sends mic on (1) and then EQ mode 3.
        assertArrayEquals(new int[]{1}, controller.last(MIC));
        assertArrayEquals(new int[]{3}, controller.last(EQ));
        click(R.id.id_rb_spectrum_two);
        assertArrayEquals(new int[]{6}, controller.last(EQ));
        click(R.id.id_rb_energic);
        assertArrayEquals(new int[]{0}, controller.last(EQ));
        // Choosing energic unchecks spectrum two, so only one EQ button is checked across the
        // groups.
        assertFalse(((CompoundButton) view(R.id.id_rb_spectrum_two)).isChecked());
        click(R.id.id_iv_start_recording);
        // Switching recording off sends mic off.
        assertArrayEquals(new int[]{0}, controller.last(MIC));
        click(R.id.id_rb_spectrum);
        // The EQ chosen while recording was off (spectrum, mode 2) is sent along with mic on when
        // recording resumes.
        click(R.id.id_iv_start_recording);
        assertArrayEquals(new int[]{1}, controller.last(MIC));
        assertArrayEquals(new int[]{2}, controller.last(EQ));
        click(R.id.id_rb_phone_mic);
        assertArrayEquals(new int[]{0}, controller.last(MIC));
    }

    /** The sensitivity buttons send the new value and stop at 0 and 100. */
    @Test
    public void sensitivityStopsAtBounds() {
        streaming("MELK-01");
        SeekBar bar = (SeekBar) view(R.id.id_sb_sensitive);
        // Setting progress from code sends nothing, which the total of 2 frames at the end
        // confirms.
        bar.setProgress(1);
        click(R.id.id_iv_sensitive_sub);
        assertArrayEquals(new int[]{0}, controller.last(SENS));
        // At 0 a further decrease neither moves the bar nor sends a frame.
        click(R.id.id_iv_sensitive_sub);
        assertEquals(0, bar.getProgress());
        bar.setProgress(99);
        click(R.id.id_iv_sensitive_add);
        assertArrayEquals(new int[]{100}, controller.last(SENS));
        // At 100 a further increase neither moves the bar nor sends a frame.
        click(R.id.id_iv_sensitive_add);
        assertEquals(100, bar.getProgress());
        assertEquals(2, count(SENS));
    }

    /** The launchers follow the stored order and open OnlineMusicActivity with their URL. */
    @Test
    public void launcherOpensItsPage() {
        // Stores the launcher order before MainActivity is built so the music tab reads it. The
        // expected button labels follow from this order.
        app.getSharedPreferences(Global.SharedPreferencesKey, Context.MODE_PRIVATE).edit().putString("LauncherSequenceKey", "2,0,1,3,").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        tab(R.id.id_ll_l_music);
        assertEquals("Kugou Music", ((Button) view(R.id.id_btn_launcher_one)).getText().toString());
        assertEquals("Kuwo Music", ((Button) view(R.id.id_btn_launcher_four)).getText().toString());
        click(R.id.id_btn_launcher_one);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(OnlineMusicActivity.class.getName(), next.getComponent().getClassName());
        // The button's page address travels to OnlineMusicActivity in the URL_KEY extra.
        assertEquals("https://www.kugou.com/", next.getStringExtra(URL_KEY));
    }

    /** The page loads its URL; back walks the history, home reloads the URL, close finishes. */
    @Test
    public void onlinePageButtons() {
        openOnline();
        WebView web = online.get().findViewById(R.id.id_wb_music_website);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        // Two history entries give the page somewhere to go back to, so the back button calls
        // goBack once.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory(HOME + "song");
        fab(R.id.id_fab_navigation_back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Loading a second address first shows that home loads HOME again rather than keeping the
        // current page.
        web.loadUrl(HOME + "song");
        fab(R.id.id_fab_navigation_home);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        fab(R.id.id_fab_navigation_close);
        assertTrue(online.get().isFinishing());
    }

    /** OnlineMusicActivity sends the level it hears while resumed, 20..83 dB scaled to 0..100 and clamped. */
    @Test
    public void onlineMusicSendsLevel() {
        connect("MELK-01");
        level = 1000;
        openOnline();
        AndroidHost.answer(main.get(), true);
        assertTrue(until(() -> controller.last(AMP) != null));
        // With 20..83 dB mapped to 0..100, 60 dB (level 1000) gives (60 − 20) / 63 · 100 ≈ 63.5,
        // which becomes 63.
        assertEquals(63, controller.last(AMP)[3]);
        level = 32000;
        // 32000 is about 90 dB, above 83, so the value is clamped to 100.
        assertTrue(until(() -> controller.last(AMP)[3] == 100));
        level = 1;
        // A level of 1 is 0 dB, below 20, so the value is clamped to 0.
        assertTrue(until(() -> controller.last(AMP)[3] == 0));
        online.pause();
        level = 1000;
        // After a pause and resume, sending must start again at 63.
        online.resume();
        assertTrue(until(() -> controller.last(AMP)[3] == 63));
    }

    /** A page paused and resumed while the microphone request is open asks again without closing the app and sends nothing. */
    @Test
    public void onlinePageSurvivesARepeatedRequest() {
        connect("MELK-01");
        level = 1000;
        openOnline();
        // The activity is paused and resumed while the microphone request is still unanswered. It
        // must ask again without finishing, and it must send nothing.
        online.pause().resume();
        assertFalse(AndroidHost.until(() -> controller.last(AMP) != null, 3000));
        assertFalse(online.get().isFinishing());
    }

    /**
     * Connects a device and opens the streaming tab.
     */
    private void streaming(String name) {
        connect(name);
        tab(R.id.id_ll_streaming);
    }

    private void connect(String name) {
        // Every test uses the same address, and the name alone decides which model-specific
        // controls appear.
        controller = new LedController("A4:C1:38:00:00:08", name);
        main = AndroidHost.connectedMain(controller);
    }

    private void openOnline() {
        online = Robolectric.buildActivity(OnlineMusicActivity.class, new Intent(app, OnlineMusicActivity.class).putExtra(URL_KEY, HOME)).setup();
    }

    private void tab(int id) {
        // Lets more than 250 ms of wall-clock time pass before the tab click.
        long t = System.currentTimeMillis() + 250;
        until(() -> System.currentTimeMillis() > t);
        click(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Runs the work the click posted to the main looper, so frames are in the controller's
        // record before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fab(int id) {
        // Unlike click, this does not idle the main looper.
        online.get().findViewById(id).performClick();
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    private int count(int command) {
        // Counts the frames whose byte at index 2 equals the command.
        return (int) controller.received().stream().filter(f -> f[2] == command).count();
    }

    private static boolean until(BooleanSupplier done) {
        // Polls for up to 10 seconds and returns false on timeout, so assertTrue fails instead of
        // hanging.
        return AndroidHost.until(done, 10000);
    }
}
