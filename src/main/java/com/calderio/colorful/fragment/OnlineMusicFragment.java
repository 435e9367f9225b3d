/*
 * Fills the online music tab: every button slot shows the name at the index that
 * OnlineMusicLauncherBean's launcher list holds for that slot, and tapping it starts
 * OnlineMusicActivity with the url at that same index of a parallel url array.
 */
package com.calderio.colorful.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.activity.OnlineMusicActivity;
import com.calderio.colorful.beans.OnlineMusicLauncherBean;

import java.util.List;

/**
 * Online music tab: four launchers in the order OnlineMusicLauncherBean keeps; a tap opens the
 * launcher's web player in OnlineMusicActivity.
 */
public class OnlineMusicFragment extends Fragment {
    /**
     * Slot order on screen; slot i takes entry i of the launcher list.
     */
    private static final int[] LAUNCHER_IDS = {R.id.id_btn_launcher_one, R.id.id_btn_launcher_two,
            R.id.id_btn_launcher_three, R.id.id_btn_launcher_four};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_online_music, container, false);
        String[] names = getResources().getStringArray(R.array.online_music_launcher_names);
        String[] urls = getResources().getStringArray(R.array.online_music_launcher_urls);
        // Each entry of the launcher list is an index into the name and url arrays.
        List<Integer> launcherList = OnlineMusicLauncherBean.getLauncherList(requireContext());
        for (int i = 0; i < LAUNCHER_IDS.length; i++) {
            // The list needs at least four entries, each a valid index into both arrays, which
            // must be of equal length.
            int index = launcherList.get(i);
            Button launcher = rootView.findViewById(LAUNCHER_IDS[i]);
            launcher.setText(names[index]);
            // index is a fresh local on every pass, so every listener keeps its own url.
            launcher.setOnClickListener(v -> openOnlineMusic(urls[index]));
        }
        return rootView;
    }

    private void openOnlineMusic(String url) {
        Intent intent = new Intent(getActivity(), OnlineMusicActivity.class);
        intent.putExtra("wl.extra.online.music.url", url);
        startActivity(intent);
    }
}
