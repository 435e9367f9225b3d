/*
 * Shows the music player screen: it inflates the controls, starts PlayService, binds to it, and
 * then forwards clicks, list taps and seek gestures to the service, redrawing the title, times,
 * progress and play icon whenever the service reports an event. All service work goes through the
 * playService field. It is set only in onServiceConnected and cleared when the fragment is hidden
 * or its view is destroyed, so most handlers check it for null first. Service progress updates are
 * held back while progressPressed is true, so a drag in progress is not overwritten. FFT capture
 * data is reduced to an amplitude from 5 to 100 and sent, with a color, to the selected Bluetooth
 * addresses.
 */
package com.calderio.colorful.fragment;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.adapter.MusicListAdapter;
import com.calderio.colorful.beans.Music;
import com.calderio.colorful.constants.PlayModeEnum;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.data.MusicControl;
import com.calderio.colorful.service.PlayService;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.utils.TimeUtil;
import com.calderio.colorful.utils.Utils;

import java.util.List;

public class MusicFragment extends Fragment implements PlayService.OnPlayerEventListener,
        AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	/**
	 * 音乐名称
	 * */
	private TextView musicName;

	/**
	 * 歌手名称
	 */
	private TextView artistName;

	/**
	 * 播放时间
	 */
	private TextView playTime;

	/**
	 * 音乐总时间
	 */
	private TextView totalTime;
	
	/**
	 * 播放模式
	 */
	private ImageView playMode; 

	/**
	 * 播放上一个
	 */
	private ImageView prevMusic ;
	
	/**
	 * 下一个
	 */
	private ImageView nextMusic;
	
	/**
	 * 播放 和 暂停
	 */
	private ImageView playPause;
	
	/**
	 * 播放进度条
	 */
	private SeekBar playProgress;
	
	/**
	 * 音乐列表
	 */
	private ListView musicListView;
	
	/**
	 * adapter
	 */
	private MusicListAdapter musicListAdapter;

	/**
	 * music list loading layout id_ll_music_list_loading
	 * */
	private LinearLayout loadingMusicListLayout;
	
	/**
	 * 进度条状态
	 * */
	private boolean progressPressed;

	/**
	 * Taken from the binder in onServiceConnected and reset to null on hide or view destruction;
	 * handlers skip their work while it is null.
	 */
	private PlayService playService;
	
	/**
	 * Holds the result of bindService, so unbindService is called only after a successful bind; it
	 * is reset after each unbind.
	 */
	private boolean isServiceBind;

	/**
	 * 绑定后台服务
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// No thing to do
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to PlayService.PlayBinder, so a binder of any other type throws
			// ClassCastException here.
			playService = ((PlayService.PlayBinder)service).getService();
			// 添加监听
			playService.setOnPlayEventListener(MusicFragment.this);
			// Fills the display from the list the service already holds, then shows the loading
			// layout only if the service reports that it is still loading a list.
			listMusic(playService.getMusicList());
			showMusicLoadingDialog(true);
		}
	};

	
	/**
	 * 初始化视图
	 */
	private LinearLayout initView(LayoutInflater inflater, ViewGroup container){
		LinearLayout linear = (LinearLayout)inflater.inflate(R.layout.fragment_music,container, false);

		musicName = linear.findViewById(R.id.id_tv_music_name);
		artistName = linear.findViewById(R.id.id_tv_music_info);
		playTime = linear.findViewById(R.id.id_tv_music_play_time);
		totalTime = linear.findViewById(R.id.id_tv_music_total_time);
		prevMusic = linear.findViewById(R.id.id_iv_play_prev_music);
		nextMusic = linear.findViewById(R.id.id_iv_play_next_music);
		playPause = linear.findViewById(R.id.id_iv_play_pause_music);
		playMode  = linear.findViewById(R.id.id_iv_play_mode);
		playProgress = linear.findViewById(R.id.id_sb_play_progress);
		musicListView = linear.findViewById(R.id.id_lv_music_list);
		loadingMusicListLayout = linear.findViewById(R.id.id_ll_music_list_loading);

		// 音乐名称过长时，进行跑马灯设置
		setTextMarquee(musicName);
		return linear;
	}

	/**
	 * 绑定服务
	 * */
	private void bindService(){
		// 绑定服务
		Intent service = new Intent("wl.action.service.PlayService");
		// Android 5.0 and later reject implicit service intents that have no package, so the
		// action intent is limited to this app's package.
		service.setPackage(getActivity().getPackageName());
		isServiceBind = getActivity().bindService(service, playServiceConnection, Service.BIND_AUTO_CREATE);
	}

	/**
	 * 获取图片 id
	 * */
	private int getPlayModeResId(){
		switch (playService.getMode()) {
			case SINGLE:
				return R.drawable.ic_playone;
			case LOOP:
				return R.drawable.ic_playsequence;
			case SHUFFLE:
				return R.drawable.ic_random;
		}
		// Fallback for any mode not matched above.
		return R.drawable.ic_playsequence;
	}

	/**
	 * 初始化数据
	 * */
	private void initData(){
		// 初始化Adapter
		musicListAdapter = new MusicListAdapter(MusicControl.getInstance().getMusicList(),getContext(),-1);

		// The adapter starts with -1 as its selected item, so the first selectMusic call with a
		// valid playing position differs from it and fills in the track details.
		musicListView.setAdapter(musicListAdapter);
	}
	
	/**
	 * 初始化事件
	 * */
	private void initEvent(){
		nextMusic.setOnClickListener(this);
		playPause.setOnClickListener(this);
		prevMusic.setOnClickListener(this);
		musicListView.setOnItemClickListener(this);
		playProgress.setOnSeekBarChangeListener(this);
		playMode .setOnClickListener(this);
	}

	/**
	 * 设置音乐列表
	 */
	private void listMusic(List<Music> music) {
		// A null or empty list leaves the current display unchanged.
		if (null != music && music.size() > 0) {
			selectMusic();
		}
	}
	
	/**
	 * 选择播放的音乐
	 */
	private void selectMusic() {
		// Posted to the UI thread because this is reached from service callbacks as well as from
		// the connection callback.
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(null != playService){
					Music music = playService.getPlayingMusic();
					// Title, artist, times and list selection are rewritten only when the playing
					// position differs from the adapter's selection, while the play/pause icon is
					// refreshed on every call. Play time is derived from the bar as a percentage:
					// a duration of 200000 ms at progress 50 gives 200000 × 50 / 100 = 100000 ms.
					if (playService.getPlayingPosition() != musicListAdapter.getSelectedItem()) {
						musicName .setText(music.getFileName());
						//歌手名称
						artistName.setText(music.getArtist());
						//总时间
						totalTime.setText(TimeUtil.ms2TimeFormat(music.getDuration()));
						// 更新当前播放时间
						playTime.setText(TimeUtil.ms2TimeFormat(music.getDuration() * playProgress.getProgress() /100));
						// 更新列表
						musicListAdapter.setSelect(playService.getPlayingPosition());
					}
                    // 更新播放、暂停图标
                    playPause.setImageResource(playService.isPlaying() ? R.drawable.ic_play : R.drawable.ic_muisc_stop);
				}
			}
		});
	}


	/**
	 * 设置播放模式
	 */
	private void setPlayMode() {
		if(null  != playService){
			// 更新播放模式
			PlayModeEnum mode;
			// Each tap cycles LOOP to SHUFFLE, SHUFFLE to SINGLE, and SINGLE (or any unlisted
			// mode) to LOOP; the icon is then read back from the service's new mode.
			switch (playService.getMode()) {
				case SHUFFLE:
					mode = PlayModeEnum.SINGLE;
					break;
				case LOOP:
					mode = PlayModeEnum.SHUFFLE;
					break;
				case SINGLE:
				default:
					mode = PlayModeEnum.LOOP;
					break;
			}
			playService.setMode(mode);
			// 更新播放模式图标
			playMode.setImageResource(getPlayModeResId());
		}
	}

	/**
	 * 文本是用跑马灯
	 * @param view 控件
	 */
	private void setTextMarquee(TextView view){
		if(null != view){
			// A marquee needs single-line text and a selected view to scroll, and a repeat limit
			// of -1 makes it scroll indefinitely.
			view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			view.setSingleLine(true);
			view.setSelected(true);
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.setMarqueeRepeatLimit(-1);
		}
	}



	/**
	 * 显示加载动画
	 * */
	private void showMusicLoadingDialog(final boolean loading){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The loading layout is shown only while the service reports a list load in
				// progress, and hiding it always brings the list back.
				if( loading){
					if(null != playService && playService.isMusicListLoading()) {
						musicListView.setVisibility(View.GONE);
						loadingMusicListLayout.setVisibility(View.VISIBLE);
					}
				}else{
					loadingMusicListLayout.setVisibility(View.GONE);
					musicListView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	

	@Override
	public void onChange(Music music) {
		selectMusic();
	}

	@Override
	public void onPlayerPause() {
		selectMusic();
	}

	@Override
	public void onPlayerResume() {
		selectMusic();
	}

	@Override
	public void onPublish(int progress) {
		// While the user is dragging the seek bar, published positions do not move the bar or
		// change the time text.
		if (!progressPressed) {
			playProgress.setProgress(TimeUtil.calcProgress(progress,playService.getPlayingMusic()));
			playTime.setText(TimeUtil.ms2TimeFormat(progress));
		}
        // Runs on every progress publish, so the play icon and track details keep following the
        // service.
        selectMusic();
	}

	@Override
	public void onStartLoadingMusic() {
		showMusicLoadingDialog(true);
	}

	@Override
	public void onListMusic(List<Music> musics) {
		showMusicLoadingDialog(false);
		listMusic(musics);
	}

	@Override
	public void onMusicFftCapture(byte[] bytes) {
        if(null != playService && playService.isPlaying()) {
			int sum = 0;
			for (byte aByte : bytes) {
				sum += aByte;
			}
			// 数据处理
			// Each byte is summed signed, so positive and negative values cancel before the
			// absolute value; the result is scaled against 450 and clamped to 5..100. For example,
			// a sum of 225 gives 50, and a sum of 10 gives 2, which is raised to 5.
			int progress = Math.max(Math.min((int) (Math.abs(sum) * 100.0f / 450.0f), 100), 5);
			// The floor amplitude of 5 is sent as black, and any higher amplitude uses the
			// configured single color.
			int color = progress == 5 ? Color.BLACK : Utils.getMusicSingleColor();
			BluetoothUtil.getInstance().sendMusicAmplitude(getContext(), CommonControl.getInstance().getSelectConnectedAddressList(), color, progress, true);
		}
    }

	@Override
	public void onTimer(long remain) {
		//Do Nothing
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the label here, which previews the target time before the seek
        // happens.
        if (fromUser) {
        	if(null != playService
					&& null != playService.getPlayingMusic()){
				playTime.setText(TimeUtil.ms2TimeFormat(TimeUtil.progress2Ms(progress,playService.getPlayingMusic())));
			}
        }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		progressPressed = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(null != seekBar){
			if(null != playService
					&& null != playService.getPlayingMusic()){
				// The seek is sent once, when the drag ends, after converting the bar's progress
				// back to milliseconds.
				playService .seekTo((int)TimeUtil.progress2Ms(seekBar.getProgress(),playService.getPlayingMusic()));
			}
		}
		// Cleared after seeking so that onPublish drives the bar again.
		progressPressed = false;

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       if(null == playService) {
		   return;
	   }
       // Tapping the current track while it is playing does nothing; otherwise playback starts at
       // the tapped position.
       if(position != playService.getPlayingPosition() || !playService.isPlaying()) {
		   playService.play(position);
	   }
	}

	@Override
	public void onClick(View v) {
		if(null != playService) {
			switch (v.getId()){

				case R.id.id_iv_play_pause_music:
					playService.playPause();
					break;
				case R.id.id_iv_play_prev_music:
					playService.prev();
					break;
				case R.id.id_iv_play_next_music:
					playService.next();
					break;
				case R.id.id_iv_play_mode:
					setPlayMode();
					break;

			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout linearLayout = initView(inflater, container);
		// 启动服务
		Intent service = new Intent(getActivity(), PlayService.class);
		service.setPackage(getActivity().getPackageName());

		// On API 26 and later the service is started with startForegroundService, which requires
		// the service to call startForeground shortly afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getActivity().startForegroundService(service);
		} else {
			getActivity().startService(service);
		}


		// 初始化数据
		initData();

		// 初始化事件
		initEvent();

		// 绑定服务
		bindService();

		return linearLayout;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding pauses playback, detaches the listener and unbinds. Showing the fragment again
		// rebinds, and onServiceConnected reattaches the listener.
		if(hidden){
			//隐藏
			if(null  != playService){
				if (playService.isPlaying()){
					playService.playPause();
				}
				playService.setOnPlayEventListener(null);
			}
			//解除绑定
			if(isServiceBind) {
				getActivity().unbindService(playServiceConnection);
				isServiceBind = false;
			}
			playService = null;
			showMusicLoadingDialog(false);
		}else{
			bindService();
		}
	}

	@Override
	public void onDestroyView() {
		if(null != playService){
			if (playService.isPlaying()){
				playService.playPause();
			}
			playService.setOnPlayEventListener(null);
		}
		//停止服务
		Intent service = new Intent(getActivity(), PlayService.class);
		service.setPackage(getActivity().getPackageName());
		// stopService alone does not end a service that is still bound, so the unbind below is
		// also needed for it to stop.
		getActivity().stopService(service);

		//解除绑定
		if(isServiceBind) {
			getActivity().unbindService(playServiceConnection);
			isServiceBind = false;
		}
		playService = null;
		musicListAdapter = null;
		showMusicLoadingDialog(false);
		super.onDestroyView();
	}
}
