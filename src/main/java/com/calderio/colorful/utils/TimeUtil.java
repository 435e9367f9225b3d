package com.calderio.colorful.utils;

import com.calderio.colorful.beans.Music;

import java.util.Locale;

/**
 * Time helpers of the music tab: "mm:ss" labels and conversion between the progress bar's
 * percent (0..100) and milliseconds of a song.
 */
public class TimeUtil {

	/**
	 * 毫秒转 mm:ss
	 */
	public static String ms2TimeFormat(long ms) {
		// Leftover milliseconds are dropped and minutes do not roll into hours, so 3,725,000 ms
		// shows "62:05".
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 播放位置（毫秒）转进度百分比 0..100
	 */
	public static int calcProgress(int ms, Music music) {
		if (music.getDuration() <= 0) {
			return 0;
		}
		// Long math avoids int overflow once ms passes about 21,474,836. Positions past the end
		// give 100.
		return (int) Math.min(100, ms * 100L / music.getDuration());
	}

	/**
	 * 进度百分比转毫秒
	 */
	public static long progress2Ms(int percent, Music music) {
		// For a 200,000 ms song, 50 gives 100,000 ms.
		return music.getDuration() * percent / 100;
	}
}
