/*
 * Runs the app once from launch to a connected main screen and prints what it finds instead of
 * asserting. AndroidHost.start prepares the environment, and the controller advertises before any
 * activity exists. LaunchActivity's policy dialog is read and agreed to, and the intent that
 * agreeing starts is replayed into a built MainActivity. Once the controller's address is
 * confirmed, the drawer's group list is flattened row by row through texts(), and every frame the
 * controller received is printed in hex.
 */
package com.calderio.colorful;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calderio.colorful.activity.LaunchActivity;
import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.standin.LedController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * The start: launches the app at LaunchActivity, agrees to the privacy policy, follows into
 * MainActivity with a stand-in controller in range, and prints what the screen shows and what the
 * controller received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidHost.start();
        LedController controller = new LedController("A4:C1:38:00:00:01", "MELK-SM01");
        // Advertising before MainActivity is built lets the controller be seen from the first scan
        // onward.
        controller.advertise();

        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        // setup() took LaunchActivity through to resumed, so its policy dialog is already showing
        // and is the latest dialog.
        Dialog policy = ShadowDialog.getLatestDialog();
        System.out.println("LaunchActivity shows: " + ((TextView) policy.findViewById(R.id.tv_con)).getText());
        // Clicking tv_cof agrees to the policy; the activity it starts is read from the shadow's
        // queue on the next line.
        policy.findViewById(R.id.tv_cof).performClick();
        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        System.out.println("Agree opens " + next.getComponent().getShortClassName());

        // Building with the captured intent starts MainActivity the way the agree button asked for
        // it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // the scan cycle, the 2 s connect delay and the link check on MainActivity's 500 ms timer
        AndroidHost.until(() -> AndroidHost.isConfirmed(controller.getAddress()), 15000);
        // what the drawer's group list shows, row by row
        ExpandableListView list = main.get().findViewById(R.id.id_elv_group_list);
        // Rows come straight from the adapter with a null convertView, so they can be printed
        // without a layout pass placing them in the list.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        System.out.println("MainActivity device groups:");
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            System.out.println("  " + texts(adapter.getGroupView(g, true, null, list)));
            // Each group's device rows are printed under it, indented further.
            for (int d = 0; d < adapter.getChildrenCount(g); d++) {
                System.out.println("      " + texts(adapter.getChildView(g, d, false, null, list)));
            }
        }
        System.out.println("The controller received:");
        // Each frame the controller received is printed in the hex form LedController.hex gives
        // it.
        for (byte[] frame : controller.received()) {
            System.out.println("  " + LedController.hex(frame));
        }
        // Takes MainActivity through pause, stop and destroy so it does not outlive the test.
        main.pause().stop().destroy();
    }

    /**
     * Depth-first walk that collects every TextView's text, each followed by two spaces; views
     * that are neither a TextView nor a ViewGroup add nothing, so a row without text yields an
     * empty string.
     */
    private static String texts(View row) {
        StringBuilder sb = new StringBuilder();
        if (row instanceof TextView) {
            sb.append(((TextView) row).getText()).append("  ");
        } else if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) row).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
