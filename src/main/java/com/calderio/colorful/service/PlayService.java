/*
 * Plays the phone's music in a service that clients bind to and that turns foreground when
 * started. onCreate fills MusicControl's shared list from a MediaStore query run on a worker
 * thread, posting the result back to the main thread and resetting the playing position to 0.
 * play(position) wraps the position into the list, resets and synchronously prepares the
 * MediaPlayer, then starts FFT capture and a self-rescheduling progress loop; onCompletion chains
 * songs by the play mode. prepared marks whether the player holds a song ready to pause, resume or
 * seek, and visualizer is null whenever no capture runs, which a later permission grant uses to
 * retry it.
 */
package com.calderio.colorful.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.Music;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.constants.PlayModeEnum;
import com.calderio.colorful.data.MusicControl;
import com.calderio.colorful.permission.PermissionReq;
import com.calderio.colorful.utils.PermissionsBroadcastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Foreground music service (action wl.action.service.PlayService): loads the phone's music from
 * MediaStore into MusicControl, plays it with a MediaPlayer by the play mode, publishes the
 * progress and hands the FFT of the playing audio to the listener. Every callback comes on the
 * main thread. When the music screen attaches without Permissions.MUSIC_MODE, it asks the main
 * screen for it; a grant lists the songs again and starts the FFT capture.
 */
public class PlayService extends Service implements MediaPlayer.OnCompletionListener {

	private static final String CHANNEL_ID = "wl.channel.music.play";
	private static final int NOTIFICATION_ID = 0x3002;
	/**
	 * Progress reaches the listener every 300 ms while playing.
	 */
	private static final long PUBLISH_INTERVAL = 300L;
	private static final int FFT_CAPTURE_SIZE = 256;

	private final PlayBinder binder = new PlayBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Random random = new Random();
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private Visualizer visualizer;
	private OnPlayerEventListener listener;
	private PlayModeEnum mode = PlayModeEnum.LOOP;
	/**
	 * Index into the shared list; moveTo keeps it in range and every reload sets it to 0.
	 */
	private int playingPosition;
	/**
	 * 播放器已加载当前歌曲，可暂停/继续
	 */
	private boolean prepared;
	/**
	 * Lets callers tell a list still loading from one that is empty.
	 */
	private boolean musicListLoading;

	public class PlayBinder extends Binder {
		public PlayService getService() {
			return PlayService.this;
		}
	}

	/**
	 * Player events for the music screen.
	 */
	public interface OnPlayerEventListener {
		/** 切换到新的歌曲 */
		void onChange(Music music);

		void onPlayerPause();

		void onPlayerResume();

		/** 播放进度，毫秒 */
		void onPublish(int progress);

		void onStartLoadingMusic();

		void onListMusic(List<Music> musics);

		void onMusicFftCapture(byte[] fft);

		/** Remaining time of a sleep timer; this service has none and never calls it. */
		void onTimer(long remain);
	}

	private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PermissionsBroadcastUtils.isGranted(intent, Permissions.MUSIC_MODE)) {
				loadMusic();
				// Retries capture only for a loaded song whose earlier Visualizer could not be
				// created.
				if (prepared && null == visualizer) {
					startVisualizer();
				}
			}
		}
	};

	private final Runnable publishRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once paused or not prepared; play and playPause post it again.
			if (isPlaying()) {
				if (null != listener) {
					listener.onPublish(mediaPlayer.getCurrentPosition());
				}
				handler.postDelayed(this, PUBLISH_INTERVAL);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer.setOnCompletionListener(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(permissionReceiver, new IntentFilter(PermissionsBroadcastUtils.ACTION_PERMISSIONS_RESULT));
		loadMusic();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Becomes foreground only when started; a client that only binds leaves it a plain
		// service.
		startForeground(NOTIFICATION_ID, buildNotification());
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionReceiver);
		// Drops the pending progress tick and any posted list result before the player is
		// released.
		handler.removeCallbacksAndMessages(null);
		releaseVisualizer();
		mediaPlayer.release();
		listener = null;
		super.onDestroy();
	}

	/**
	 * The notification opens the music tab of MainActivity.
	 */
	private Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.music_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Creating an existing channel again changes nothing, so every start may do it.
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction("wl.action.music.MUSIC_SERVICE_NOTIFICATION_CHANGE_MODE");
		intent.putExtra("wl.extra.music.service.notification.change.mode", 2);
		// Brings an existing MainActivity to the top and hands it this intent instead of stacking
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play)
				.setContentTitle(getString(R.string.music_notification_title))
				.setContentText(getString(R.string.music_notification_text))
				.setContentIntent(pendingIntent)
				.setOngoing(true)
				.build();
	}

	/**
	 * 后台线程读取 MediaStore 中的音乐，结果在主线程写入 MusicControl
	 */
	private void loadMusic() {
		// Set before the worker starts so the flag is already true when listeners hear
		// onStartLoadingMusic.
		musicListLoading = true;
		if (null != listener) {
			listener.onStartLoadingMusic();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Music> found = queryMusic();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Contents are replaced on the main thread, the only place this service
						// changes the list; position and flag reset together.
						List<Music> musicList = getMusicList();
						musicList.clear();
						musicList.addAll(found);
						playingPosition = 0;
						musicListLoading = false;
						if (null != listener) {
							listener.onListMusic(musicList);
						}
					}
				});
			}
		}).start();
	}

	private List<Music> queryMusic() {
		List<Music> found = new ArrayList<>();
		String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION};
		Cursor cursor;
		try {
			cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.DISPLAY_NAME);
		} catch (SecurityException e) {
			// Without the storage permission (before Android 10) the list stays empty.
			return found;
		}
		if (null != cursor) {
			while (cursor.moveToNext()) {
				found.add(new Music(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
			}
			cursor.close();
		}
		return found;
	}

	public void setOnPlayEventListener(OnPlayerEventListener listener) {
		this.listener = listener;
		// Checked on each new listener; a grant returns through permissionReceiver, which reloads
		// the list.
		if (null != listener && !PermissionReq.getDeniedPermissions(this, Permissions.MUSIC_MODE).isEmpty()) {
			PermissionsBroadcastUtils.sendCheckPermissionBroadcast(this, Permissions.MUSIC_MODE);
		}
	}

	public List<Music> getMusicList() {
		return MusicControl.getInstance().getMusicList();
	}

	public boolean isMusicListLoading() {
		return musicListLoading;
	}

	/**
	 * @return the current song, or null while the list is empty
	 */
	public Music getPlayingMusic() {
		List<Music> musicList = getMusicList();
		// Position 0 after a reload and moveTo's wrapping keep this index inside a non-empty list.
		return musicList.isEmpty() ? null : musicList.get(playingPosition);
	}

	public int getPlayingPosition() {
		return playingPosition;
	}

	public boolean isPlaying() {
		return prepared && mediaPlayer.isPlaying();
	}

	public PlayModeEnum getMode() {
		return mode;
	}

	public void setMode(PlayModeEnum mode) {
		this.mode = mode;
	}

	/**
	 * 从头播放列表中的第 position 首
	 */
	public void play(int position) {
		Music music = moveTo(position);
		if (null == music) {
			return;
		}
		// The old song's progress loop and capture stop before the player is reset.
		handler.removeCallbacks(publishRunnable);
		releaseVisualizer();
		// Cleared first so isPlaying, playPause and seekTo leave the player alone until the new
		// song is prepared.
		prepared = false;
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(this, music.getUri());
			// prepare blocks the calling thread until the file is ready.
			mediaPlayer.prepare();
			prepared = true;
			mediaPlayer.start();
			startVisualizer();
			handler.post(publishRunnable);
		} catch (IOException e) {
			// An unreadable file is selected but not played.
			mediaPlayer.reset();
		}
		// onChange follows even when loading failed, so the screen still shows the selected song.
		if (null != listener) {
			listener.onChange(music);
		}
	}

	/**
	 * Makes position (wrapped into the list) the playing position.
	 * @return its song, or null while the list is empty
	 */
	private Music moveTo(int position) {
		List<Music> musicList = getMusicList();
		if (musicList.isEmpty()) {
			return null;
		}
		// Wraps one list length either way: with 5 songs, -1 gives 4 and 5 gives 0; positions
		// below minus the size would stay negative.
		playingPosition = (position + musicList.size()) % musicList.size();
		return musicList.get(playingPosition);
	}

	/**
	 * 播放/暂停；尚未加载歌曲时播放当前这首
	 */
	public void playPause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			handler.removeCallbacks(publishRunnable);
			if (null != listener) {
				listener.onPlayerPause();
			}
		} else if (prepared) {
			// Resumes from the paused point without preparing again.
			mediaPlayer.start();
			handler.post(publishRunnable);
			if (null != listener) {
				listener.onPlayerResume();
			}
		} else {
			// Nothing prepared yet or the last load failed: the current song starts from the
			// beginning.
			play(playingPosition);
		}
	}

	public void prev() {
		// Outside SHUFFLE, prev and next step by one and wrap at the list ends.
		play(mode == PlayModeEnum.SHUFFLE ? randomOtherPosition() : playingPosition - 1);
	}

	public void next() {
		play(mode == PlayModeEnum.SHUFFLE ? randomOtherPosition() : playingPosition + 1);
	}

	/**
	 * 跳转到 msec 毫秒
	 */
	public void seekTo(int msec) {
		if (prepared) {
			// The new position is published at once rather than on the next tick.
			mediaPlayer.seekTo(msec);
			if (null != listener) {
				listener.onPublish(msec);
			}
		}
	}

	/**
	 * 一首结束：SINGLE 重播本首，SHUFFLE 随机另一首，LOOP 下一首
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mode == PlayModeEnum.SINGLE) {
			// SINGLE replays through play, so the song restarts from its start with a new capture.
			play(playingPosition);
		} else {
			next();
		}
	}

	private int randomOtherPosition() {
		int size = getMusicList().size();
		if (size < 2) {
			// With fewer than two songs the current one is chosen again.
			return playingPosition;
		}
		int position = random.nextInt(size - 1);
		// Draws from size minus one values and skips over the current one: with 5 songs and index
		// 2 playing, draws 0 to 3 map to 0, 1, 3, 4, each equally likely.
		return position >= playingPosition ? position + 1 : position;
	}

	/**
	 * FFT capture on the player's audio session. Without RECORD_AUDIO the Visualizer cannot be
	 * created; the music then plays without FFT until the permission's grant starts it.
	 */
	private void startVisualizer() {
		try {
			visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
			visualizer.setCaptureSize(FFT_CAPTURE_SIZE);
			// Only FFT data is requested, at half the highest capture rate, and it arrives through
			// this listener.
			visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				@Override
				public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
				}

				@Override
				public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
					if (null != listener) {
						listener.onMusicFftCapture(fft);
					}
				}
			}, Visualizer.getMaxCaptureRate() / 2, false, true);
			// Enabled last because the capture size can only be set while the Visualizer is
			// disabled.
			visualizer.setEnabled(true);
		} catch (RuntimeException e) {
			// A half-built Visualizer is released so visualizer stays null and a later grant can
			// retry.
			releaseVisualizer();
		}
	}

	private void releaseVisualizer() {
		if (null != visualizer) {
			visualizer.release();
			visualizer = null;
		}
	}
}
