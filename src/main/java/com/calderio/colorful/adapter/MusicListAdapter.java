/*
 * Shows songs from the given list and recycles row views through a ViewHolder. The row at
 * selectedItem is coloured, and setSelect moves that highlight and redraws the list.
 */
package com.calderio.colorful.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calderio.colorful.R;
import com.calderio.colorful.beans.Music;
import com.calderio.colorful.utils.TimeUtil;

import java.util.List;

/**
 * Song list of the music tab; the playing row (selectedItem) is drawn in the pressed colour.
 */
public class MusicListAdapter extends BaseAdapter {

	private final List<Music> musicList;
	private final LayoutInflater inflater;
	/**
	 * Both colours are resolved once here rather than on every getView.
	 */
	private final int colorSelected;
	private final int colorNormal;
	/**
	 * 正在播放的行，-1 表示没有
	 */
	private int selectedItem;

	public MusicListAdapter(List<Music> musicList, Context context, int selectedItem) {
		this.musicList = musicList;
		this.selectedItem = selectedItem;
		inflater = LayoutInflater.from(context);
		colorSelected = ContextCompat.getColor(context, R.color.colorTextPressed);
		colorNormal = ContextCompat.getColor(context, R.color.colorText);
	}

	/**
	 * Caches the row's text views on the row through setTag, so findViewById runs only when a row
	 * is first inflated.
	 */
	private static class ViewHolder {
		private TextView index;
		private TextView name;
		private TextView artist;
		private TextView duration;
	}

	public int getSelectedItem() {
		return selectedItem;
	}

	/**
	 * 标记正在播放的行并刷新列表
	 */
	public void setSelect(int position) {
		selectedItem = position;
		// Rows keep no selection state of their own, so redrawing is what moves the highlight.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Object getItem(int position) {
		return musicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_music_list, parent, false);
			holder = new ViewHolder();
			holder.index = convertView.findViewById(R.id.id_tv_music_item_index);
			holder.name = convertView.findViewById(R.id.id_tv_music_item_name);
			holder.artist = convertView.findViewById(R.id.id_tv_music_item_artist);
			holder.duration = convertView.findViewById(R.id.id_tv_music_item_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Music music = musicList.get(position);
		// Shown numbers start at 1: position 0 reads "1".
		holder.index.setText(String.valueOf(position + 1));
		holder.name.setText(music.getFileName());
		holder.artist.setText(music.getArtist());
		holder.duration.setText(TimeUtil.ms2TimeFormat(music.getDuration()));
		// Colour is set both ways on every row, because a recycled row may still carry the
		// highlight; a selectedItem of -1 matches no row. Artist and duration keep their layout
		// colour.
		int color = position == selectedItem ? colorSelected : colorNormal;
		holder.index.setTextColor(color);
		holder.name.setTextColor(color);
		return convertView;
	}
}
