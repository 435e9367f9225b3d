package com.calderio.colorful;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.calderio.colorful.activity.MainActivity;
import com.calderio.colorful.constants.Permissions;
import com.calderio.colorful.standin.LedController;
import com.calderio.colorful.utils.ListUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    /**
     * The tests deny and grant this whole set at once; the rationale test sets its flag only for
     * the second entry, BT[1].
     */
    private static final String[] BT = Permissions.BLUETOOTH_MODE_12;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * found() searches for this controller's address.
     */
    private final LedController controller = new LedController("A4:C1:38:00:00:01", "MELK-A01");
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        AndroidHost.start();
        // The scan result is added to the shadow scanner before the activity exists, so a scan
        // started later includes it.
        controller.advertise();
    }

    @After
    public void tearDown() {
        // main is set only by start(), and each test calls start(), so main is never null here.
        main.pause().stop().destroy();
    }

    /** Granted permissions with location on let the scan start and find the controller. */
    @Test
    public void grantedWithLocationOnStartsScan() {
        start();
        assertTrue(AndroidHost.until(this::found, 5000));
    }

    /** A permanent denial holds the scan and shows the banner (its button opens app settings); a grant there hides it on onRestart and scans. */
    @Test
    public void permanentDenialShowsBannerUntilGrantedInSettings() {
        // No rationale flag is set, so after this denial the system would not ask again, which is
        // the permanent case.
        shadowOf(app).denyPermissions(BT);
        start();
        // answer() hands the activity and false to AndroidHost.answer, then idles so that what the
        // denial posts is shown before the asserts.
        answer();
        View banner = main.get().findViewById(R.id.id_ll_toast);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertFalse(found());
        main.get().findViewById(R.id.id_tv_open).performClick();
        // The banner button must open the app-details settings for this package, with data
        // "package:" plus the package name.
        Intent settings = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        shadowOf(app).grantPermissions(BT);
        // The grant is made first; this lifecycle sequence then brings the same activity back
        // through onRestart, as a return from settings would.
        main.pause().stop().restart().resume();
        // banner was fetched before the restart and stays valid because the activity instance is
        // the same.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(AndroidHost.until(this::found, 5000));
    }

    /** A denial that may be asked again is explained in a toast and holds the scan. */
    @Test
    public void explainedDenialHoldsScan() {
        shadowOf(app).denyPermissions(BT);
        // With the flag set for BT[1], the same denial becomes one that may be asked again, so the
        // test expects a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(BT[1], true);
        start();
        answer();
        // The toast only has to contain the nearby-equipment string, so wording around it still
        // passes.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.string_permission_nearby_equipment)));
        assertFalse(found());
    }

    /** With location off the location settings open, and the scan starts when location is on on return. */
    @Test
    public void locationOffOpensLocationSettings() {
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        start();
        // The request is kept so a result can be delivered for it later.
        var next = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next.intent.getAction());
        assertFalse(found());
        shadowOf(location).setLocationEnabled(true);
        // Result code 0 and null data; the test relies only on location being on when the result
        // arrives.
        shadowOf(main.get()).receiveResult(next.intent, 0, null);
        assertTrue(AndroidHost.until(this::found, 5000));
    }

    /** A switched-off adapter makes the service send wl.action.REQUESTENABLEBLUETOOTH and the screen ask to enable it; once on, the scan runs. */
    @Test
    public void adapterOffIsAskedToEnable() {
        shadowOf(adapter).setEnabled(false);
        start();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main.get()).getNextStartedActivityForResult().intent.getAction());
        assertFalse(found());
        shadowOf(adapter).setEnabled(true);
        // The test never delivers a result for the enable request, so the scan has to resume from
        // this STATE_ON broadcast alone.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(AndroidHost.until(this::found, 5000));
    }

    private void start() {
        // setup() runs create, start, post-create, resume and visible in order.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private void idle() {
        // Runs the main looper's tasks that fall due within two seconds, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private void answer() {
        AndroidHost.answer(main.get(), false);
        idle();
    }

    private boolean found() {
        return !ListUtil.findInGroupBeanList(controller.getAddress()).isEmpty();
    }
}
