/*
 * Runs MainActivity under Robolectric on the phone that TestApp.reset prepares, and checks the
 * title bar, the bottom navigation tabs, the back-key prompt, the permission and Bluetooth
 * prompts, and how pausing and resuming drive BTManager's scan and links. Each test starts the
 * activity on a chosen tab through TestApp.start and, after each action, lets RxAndroidBle's
 * threads and the main looper settle with TestApp.idle before asserting. The helpers at the end
 * read the UI the same way in every test.
 */
package dalrilio.smartpuck.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.support.design.widget.BottomNavigationView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.TestApp;
import dalrilio.smartpuck.entities.BTManager;
import dalrilio.smartpuck.fragments.AboutFragment;
import dalrilio.smartpuck.fragments.PairFragment;
import dalrilio.smartpuck.fragments.PresetsFragment;
import dalrilio.smartpuck.host.Puck;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    MainActivity activity;

    @Before
    public void setUp() {
        // Clears the BTManager singleton, preferences and click debouncing left by any earlier
        // test, so each test gets its own manager.
        TestApp.reset();
    }

    @Test
    public void startsOnHomeWithTheLogoAndScans() {
        // With permissions and Bluetooth on, starting on Home alone shows the logo, leaves the
        // title empty and begins a scan.
        activity = TestApp.start(R.id.navigation_home).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivLogo).getVisibility());
        assertEquals("", title());
        assertTrue(BTManager.getInstance(activity).isScanning());
    }

    @Test
    public void tabsSwitchScreenAndTitleAndTheLastComesBack() {
        ActivityController<MainActivity> controller = TestApp.start(R.id.navigation_home);
        activity = controller.get();
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu();
        // Exactly four tabs, each with an icon; a failed check names the tab without one.
        assertEquals(4, tabs.size());
        for (int i = 0; i < tabs.size(); i++) {
            assertNotNull(tabs.getItem(i).getTitle() + " has no icon", tabs.getItem(i).getIcon());
        }
        tab(R.id.navigation_pair);
        assertEquals("Pair", title());
        assertTrue(screen() instanceof PairFragment);
        tab(R.id.navigation_presets);
        assertEquals("Presets", title());
        assertTrue(screen() instanceof PresetsFragment);
        tab(R.id.navigation_about);
        assertEquals("About", title());
        // Only the About tab hides the logo, and its version line comes from AboutFragment.
        assertEquals(View.GONE, activity.findViewById(R.id.ivLogo).getVisibility());
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());

        // After the activity is rebuilt it must come back on the last tab shown, About, not on
        // Home.
        activity = controller.recreate().get();
        TestApp.idle(0.1);
        assertEquals("About", title());
        assertTrue(screen() instanceof AboutFragment);
        tab(R.id.navigation_home);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivLogo).getVisibility());
    }

    @Test
    public void backAsksBeforeQuitting() {
        activity = TestApp.start(R.id.navigation_home).get();
        // Back opens a confirm dialog: its negative button keeps the activity running, its
        // positive one finishes it.
        back().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle(0.1);
        assertFalse(activity.isFinishing());
        back().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0.1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForPermissionsAndScansOnceGranted() {
        String[] permissions = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        // With all three permissions denied at start, the activity requests them under
        // PERMISSION_ASK and does not scan.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        ActivityController<MainActivity> controller = TestApp.start(R.id.navigation_home);
        activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PERMISSION_ASK, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(permissions)));
        assertFalse(BTManager.getInstance(activity).isScanning());

        // location refused: no scan, and the resume after the prompt doesn't ask again at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions[0], permissions[1]);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Pausing first follows the system prompt, which pauses the activity before the result
        // arrives.
        controller.pause();
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_ASK, permissions,
                new int[]{granted, granted, PackageManager.PERMISSION_DENIED});
        assertFalse(BTManager.getInstance(activity).isScanning());
        controller.resume();
        // The same request object means this resume made no new request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // the next resume asks; granted with Bluetooth off, one dialog tells of it
        controller.pause().resume();
        // A new request object means the second resume asked again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        controller.pause();
        BluetoothAdapter.getDefaultAdapter().disable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_ASK, permissions, new int[]{granted, granted, granted});
        controller.resume();
        // All dialogs shown so far are counted, so a second one stacked by the grant or the resume
        // would fail this.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        BluetoothAdapter.getDefaultAdapter().enable();
        // With Bluetooth back on, a granted result alone starts the scan, with no resume needed.
        activity.onRequestPermissionsResult(MainActivity.PERMISSION_ASK, permissions, new int[]{granted, granted, granted});
        assertTrue(BTManager.getInstance(activity).isScanning());
    }

    @Test
    public void bluetoothOffOrMissingIsReported() {
        BluetoothAdapter.getDefaultAdapter().disable();
        activity = TestApp.start(R.id.navigation_home).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth not enabled", shadowOf(dialog).getTitle().toString());
        // Bluetooth off at start: the dialog's positive button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0.1);
        assertTrue(activity.isFinishing());

        // With no Bluetooth support at all, a fresh start shows an error dialog with this message
        // instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestApp.start(R.id.navigation_home);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("This device does not support Bluetooth.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void pauseDisconnectsAndResumeReconnects() {
        Puck left = new Puck("00:0B:57:00:00:01", "BlueRadios0001");
        left.comeInRange();
        TestApp.paired(left, true);
        ActivityController<MainActivity> controller = TestApp.start(R.id.navigation_home);
        // A paired left puck in range is connected within half a second of the start.
        TestApp.idle(0.5);
        assertTrue(left.isConnected());

        controller.pause();
        TestApp.idle(0.5);
        // Pausing drops the link and stops scanning; resuming reconnects the stored puck without a
        // new pairing.
        assertFalse(left.isConnected());
        assertFalse(BTManager.getInstance(controller.get()).isScanning());

        controller.resume();
        TestApp.idle(0.5);
        assertTrue(left.isConnected());
    }

    private void tab(int id) {
        // Clicks the tab's menu item view, then lets the fragment change run.
        activity.findViewById(id).performClick();
        TestApp.idle(0.1);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    private Object screen() {
        // Whatever fragment sits in the content container, or null if none does.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private AlertDialog back() {
        // Only the key-down is sent; the latest alert dialog shown is taken to be the activity's
        // prompt.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
