/*
 * Stores the order of launcher entries as a comma-joined string of integers in the app's private
 * shared preferences. saveLauncherList writes that string and getLauncherList parses it back,
 * returning 0 to 3 in order when nothing has been saved.
 */
package com.calderio.colorful.beans;

import android.content.Context;
import android.content.SharedPreferences;

import com.calderio.colorful.constants.Global;

import java.util.ArrayList;
import java.util.List;

public class OnlineMusicLauncherBean {
    private static final String SequenceSeperaterWord = ",";
    private static final String LauncherSequencekey = "LauncherSequenceKey";

    public static List<Integer> getLauncherList(Context context){
        List<Integer> list = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(Global.SharedPreferencesKey, Context.MODE_PRIVATE);
        // A missing key gives the empty string, which selects the default order.
        String stored = sp.getString(LauncherSequencekey, "");
        if(stored.isEmpty()){
            for(int i = 0; i < 4; ++i){
                list.add(i);
            }
        }
        else{
            // saveLauncherList leaves a trailing comma, as in "2,0,1,3,"; split drops the trailing
            // empty item, giving [2, 0, 1, 3].
            String[] items = stored.split(SequenceSeperaterWord);
            for(int i = 0; i < items.length; ++i){
                list.add(Integer.valueOf(items[i]));
            }
        }
        return list;
    }

    public static void saveLauncherList(Context context, List<Integer> orderList) {
        // An empty list writes nothing, so the order stored before, or the default, stays in
        // effect.
        if(orderList.size() > 0) {
            StringBuilder sequence = new StringBuilder();
            for (Integer order : orderList) {
                sequence.append(String.valueOf(order));
                sequence.append(SequenceSeperaterWord);
            }
            SharedPreferences sp = context.getSharedPreferences(Global.SharedPreferencesKey, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(LauncherSequencekey, sequence.toString());
            editor.apply();
        }
    }

}
