package com.calderio.colorful.data;

import com.calderio.colorful.beans.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one live song list that PlayService fills and MusicListAdapter shows.
 */
public class MusicControl {

	private static final MusicControl instance = new MusicControl();

	/**
	 * The one list every caller shares, so changes show wherever it is held, such as in
	 * MusicListAdapter.
	 */
	private final List<Music> musicList = new ArrayList<>();

	private MusicControl() {
	}

	public static MusicControl getInstance() {
		return instance;
	}

	/**
	 * The list is only changed on the main thread, by PlayService when loading ends.
	 */
	public List<Music> getMusicList() {
		return musicList;
	}
}
