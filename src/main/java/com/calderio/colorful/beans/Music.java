package com.calderio.colorful.beans;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One song of the phone's music library (a MediaStore audio row).
 */
public class Music {

	/**
	 * MediaStore 中的 _ID
	 */
	private final long id;
	private final String fileName;
	private final String artist;
	/**
	 * 时长，毫秒
	 */
	private final long duration;

	public Music(long id, String fileName, String artist, long duration) {
		this.id = id;
		this.fileName = fileName;
		this.artist = artist;
		this.duration = duration;
	}

	public String getFileName() {
		return fileName;
	}

	public String getArtist() {
		return artist;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * The content Uri the player opens.
	 */
	public Uri getUri() {
		// Built from the MediaStore id on each call. The player can open it only while that row
		// still exists.
		return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
	}
}
