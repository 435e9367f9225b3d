/*
 * Robolectric tests of the music tab and PlayService. setUp puts two music rows and one non-music
 * row into MediaStore, registers their lengths with ShadowMediaPlayer, connects a fake
 * LedController, opens the music tab and grants the request. It then waits until the list shows
 * both songs. The tests drive the player through the tab's buttons and list, and they reach
 * PlayService's player and visualizer fields by reflection to end a song or fake an FFT capture.
 * They check the listing, the play-mode rules, and the frames sent to the selected device.
 */
package com.calderio.colorful;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.constants.PlayModeEnum;
import com.calderio.colorful.service.PlayService;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.BluetoothUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private LedController controller;
    private ActivityController<MainActivity> main;
    private PlayService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Lengths are in milliseconds: 242000 shows as 04:02 and 185000 as 03:05.
        song(app, "Bravo.mp3", "Bob", 242000, 1);
        song(app, "Alpha.mp3", "Ann", 185000, 1);
        // Has is_music set to 0, so the list must leave it out.
        song(app, "Ring.ogg", "Tone", 3000, 0);
        AndroidHost.start();
        service = AndroidHost.playService;
        // Waits for the first load to finish before the device connects and the tab opens.
        AndroidHost.until(() -> !service.isMusicListLoading(), 5000);
        controller = new LedController("A4:C1:38:00:00:07", "MELK-SM07");
        main = AndroidHost.connectedMain(controller);
        click(R.id.id_ll_music);
        // Grants the request the music tab makes. The list is then loaded again, and the test
        // waits for that load and for both rows.
        AndroidHost.answer(main.get(), true);
        AndroidHost.until(() -> !service.isMusicListLoading(), 5000);
        ListView list = main.get().findViewById(R.id.id_lv_music_list);
        AndroidHost.until(() -> list.getChildCount() == 2, 5000);
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    /** MediaStore music (no other audio) is listed by name; a tap on a row plays it and shows its name, artist and length. */
    @Test
    public void listShowsSongsAndTapPlaysOne() {
        ListView list = main.get().findViewById(R.id.id_lv_music_list);
        String[] row = {"", ""};
        for (int i = 0; i < 2; i++) {
            row[i] = texts(list.getChildAt(i), R.id.id_tv_music_item_name, R.id.id_tv_music_item_artist, R.id.id_tv_music_item_duration);
        }
        // Alpha comes first even though it was inserted second, and each string ends with the
        // space that texts appends.
        assertArrayEquals(new String[]{"Alpha.mp3 Ann 03:05 ", "Bravo.mp3 Bob 04:02 "}, row);
        list.performItemClick(list.getChildAt(1), 1, 1);
        playing(1);
        assertEquals("Bravo.mp3 Bob 04:02 ", texts(main.get().getWindow().getDecorView(),
                R.id.id_tv_music_name, R.id.id_tv_music_info, R.id.id_tv_music_total_time));
    }

    /** Play modes: the mode button cycles LOOP, SHUFFLE, SINGLE; next/prev wrap the list; a song's end plays the next in LOOP and repeats in SINGLE. */
    @Test
    public void playModesRuleNextPrevAndSongEnd() {
        click(R.id.id_iv_play_pause_music);
        playing(0);
        // Previous from the first song wraps to the last, and next from the last wraps back to 0.
        click(R.id.id_iv_play_prev_music);
        playing(1);
        click(R.id.id_iv_play_next_music);
        playing(0);
        // In LOOP a finished song moves on to the next one.
        songEnds();
        playing(1);
        // The second press of the mode button gives SHUFFLE.
        mode(PlayModeEnum.SHUFFLE, R.drawable.ic_random);
        click(R.id.id_iv_play_next_music);
        playing(0);
        click(R.id.id_iv_play_prev_music);
        playing(1);
        mode(PlayModeEnum.SINGLE, R.drawable.ic_playone);
        // In SINGLE a finished song plays again at the same position.
        songEnds();
        playing(1);
        // A further press returns to LOOP, which completes the cycle.
        mode(PlayModeEnum.LOOP, R.drawable.ic_playsequence);
    }

    /** Lights: an FFT capture while playing sends a music colour and its amplitude (5..100) to the selected devices, near silence black, a paused player nothing. */
    @Test
    public void fftCaptureDrivesSelectedDevices() {
        click(R.id.id_iv_play_pause_music);
        int[] sent = fft(100, 125);
        assertEquals(50, sent[3]);
        // The colour sent has its strongest channel at full 255.
        assertEquals(255, Math.max(sent[0], Math.max(sent[1], sent[2])));
        assertEquals(100, fft(127, 127, 127, 127)[3]);
        // Near silence sends black with amplitude 5, the bottom of the 5..100 range.
        assertArrayEquals(new int[]{0, 0, 0, 5}, fft(4, 6));
        click(R.id.id_iv_play_pause_music);
        assertFalse(service.isPlaying());
        int count = controller.received().size();
        fft(100, 125);
        // While paused, a capture must send no frame at all.
        assertEquals(count, controller.received().size());
    }

    private static void song(Application app, String name, String artist, int duration, int music) {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("artist", artist);
        values.put("duration", duration);
        values.put("is_music", music);
        // The row inserted here serves as the data source whose length ShadowMediaPlayer reports.
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    private void click(int id) {
        main.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playing(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPlayingPosition());
    }

    private void songEnds() {
        // Reads PlayService's private mediaPlayer field by name. The completion listener then acts
        // as if the track had ended.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        shadowOf(player).invokeCompletionListener();
    }

    private void mode(PlayModeEnum mode, int icon) {
        click(R.id.id_iv_play_mode);
        assertEquals(mode, service.getMode());
        ImageView button = main.get().findViewById(R.id.id_iv_play_mode);
        // The button's drawable must be the icon of the new mode.
        assertEquals(icon, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private int[] fft(int... bytes) {
        // Reads the private visualizer field by name and fakes its capture data.
        Visualizer visualizer = ReflectionHelpers.getField(service, "visualizer");
        ShadowVisualizer shadow = Shadow.extract(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Only the first entries are set, from the given values, and the rest of the array
                // is left as it is.
                for (int i = 0; i < bytes.length; i++) {
                    fft[i] = (byte) bytes[i];
                }
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        // Idles the main looper so the frame the capture produced is sent before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.last(BluetoothUtil.CMD_MUSIC_AMPLITUDE);
    }

    private static String texts(View root, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            // Each text is followed by a space, including the last one.
            sb.append(((TextView) root.findViewById(id)).getText()).append(' ');
        }
        return sb.toString();
    }
}
