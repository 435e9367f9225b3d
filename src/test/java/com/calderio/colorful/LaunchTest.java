/*
 * Robolectric tests of the launch screen's privacy step. A first run must show a dialog whose
 * message holds a clickable policy link that starts an ACTION_VIEW intent. In that dialog, Agree
 * stores the first-enter flag through CurrentModeBean, starts MainActivity and finishes, while
 * Exit finishes without storing it. A run with the flag already stored shows no dialog and goes
 * straight to MainActivity. Each test reads the dialog with ShadowDialog.getLatestDialog, so the
 * tests rely on LaunchActivity showing it during setup and on each test starting without a stored
 * flag.
 */
package com.calderio.colorful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.calderio.colorful.activity.LaunchActivity;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.beans.CurrentModeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The first run shows the policy with its link; Agree keeps the flag and opens the main screen. */
    @Test
    public void firstRunShowsPolicyAndAgreeOpensMain() {
        // setupActivity runs create, start and resume, so the dialog must already be showing when
        // the next line fetches it.
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.tv_con);
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        // subSequence's end is exclusive, so the title fills characters 27 to 42, and the first
        // span must begin at 27 so that it covers exactly this title.
        assertEquals("《Privacy Policy》", message.getText().subSequence(27, 43).toString());
        assertEquals(27, ((Spanned) message.getText()).getSpanStart(links[0]));
        // Clicking the span must start a view intent for a web address. getNextStartedActivity
        // removes that intent from the queue, so the later call sees only the MainActivity intent.
        links[0].onClick(message);
        Intent web = shadowOf(launch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().startsWith("http"));

        dialog.findViewById(R.id.tv_cof).performClick();
        assertTrue(CurrentModeBean.getFirstEnter(launch));
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    /** Exit closes without remembering, so the policy shows again next time. */
    @Test
    public void exitClosesAndAsksAgain() {
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_exit).performClick();
        assertTrue(launch.isFinishing());
        // Null means no activity was started at all: neither the main screen nor the link page.
        assertNull(shadowOf(launch).getNextStartedActivity());
        assertFalse(CurrentModeBean.getFirstEnter(launch));
    }

    /** A later run goes straight to the main screen. */
    @Test
    public void laterRunGoesStraightToMain() {
        // Storing the flag before the activity is built stands for a user who agreed earlier.
        CurrentModeBean.saveFirstEnter(RuntimeEnvironment.getApplication(), true);
        LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
    }
}
