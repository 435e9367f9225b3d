package com.calderio.colorful.activity;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Opens cls from context and, when finishCurrent is set, closes the current screen.
     */
    public void start(Context context, Class<?> cls, boolean finishCurrent) {
        // The new screen is started before this one finishes, so with finishCurrent set it takes
        // the current screen's place.
        startActivity(new Intent(context, cls));
        if (finishCurrent) {
            finish();
        }
    }
}
