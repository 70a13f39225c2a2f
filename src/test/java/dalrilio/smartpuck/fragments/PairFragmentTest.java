package dalrilio.smartpuck.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.TestApp;
import dalrilio.smartpuck.activities.MainActivity;
import dalrilio.smartpuck.entities.BTManager;
import dalrilio.smartpuck.host.Puck;

@RunWith(RobolectricTestRunner.class)
public class PairFragmentTest {

    Puck first;
    Puck second;
    MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        // The second puck is created and advertised first, yet the list shows 0001 first, so the
        // row order does not follow advertising order.
        second = new Puck("00:0B:57:00:00:02", "BlueRadios0002");
        first = new Puck("00:0B:57:00:00:01", "BlueRadios0001");
        second.comeInRange();
        first.comeInRange();
    }

    @Test
    public void scanListsBothPucksByMacAndShowsItsErrors() {
        activity = TestApp.start(R.id.navigation_pair).get();
        TextView scan = (TextView) activity.findViewById(R.id.btnScan);
        // The tab starts scanning on its own, and each in-range puck appears as its name followed
        // by its MAC.
        assertEquals("Scanning", scan.getText().toString());
        assertEquals(Arrays.asList("BlueRadios0001 00:0B:57:00:00:01", "BlueRadios0002 00:0B:57:00:00:02"), rows());

        // A click while scanning stops the scan and restores the Scan label.
        scan.performClick();
        TestApp.idle(0.1);
        assertEquals("Scan", scan.getText().toString());

        // With the adapter off, a new scan shows an error dialog and the label never leaves Scan.
        BluetoothAdapter.getDefaultAdapter().disable();
        scan.performClick();
        TestApp.idle(0.1);
        assertEquals("Enable Bluetooth and try again", message());
        assertEquals("Scan", scan.getText().toString());
    }

    @Test
    public void connectsOnePuckToEachSide() {
        activity = TestApp.start(R.id.navigation_pair).get();
        // tap(0) opens the side-choice dialog for the top row: negative is Left, neutral is
        // Cancel, and the positive button, used below, pairs to the right.
        AlertDialog choice = tap(0);
        assertEquals("Left", choice.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Cancel", choice.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        choice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        TestApp.idle(0.5);
        // The latest dialog is gone once the connection completes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0001", state(R.id.left_puck_state_view));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.left_puck_state_view)
                .findViewById(R.id.btnDisconnectPuck).getVisibility());
        // A puck paired to a side leaves the available list, and its MAC is saved under the left
        // key.
        assertEquals(Collections.singletonList("BlueRadios0002 00:0B:57:00:00:02"), rows());
        assertEquals(first.mac, TestApp.pref(BTManager.LEFT_MAC_ADDRESS_KEY));

        // Row 0 is now the second puck, so the positive button pairs it to the right side.
        tap(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0.5);
        assertEquals("0002", state(R.id.right_puck_state_view));
        assertTrue(first.isConnected() && second.isConnected());
        assertEquals(Collections.emptyList(), rows());

        // events that come after the screen is left change nothing
        PairFragment pair = (PairFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Callbacks are then called by hand on the kept fragment reference: an empty scan, a null
        // connection and a failure. None of them may clear the saved right MAC or drop the link.
        activity.findViewById(R.id.navigation_about).performClick();
        TestApp.idle(0.1);
        pair.onScanResultsUpdated(Collections.emptyList());
        pair.onConnectionReceived(null, false);
        pair.onConnectionFailure("reconnect", false);
        assertEquals(second.mac, TestApp.pref(BTManager.RIGHT_MAC_ADDRESS_KEY));
        assertTrue(second.isConnected());
    }

    @Test
    public void aPuckThatNeverGetsReadyFailsAfterEightSecondsAndIsUnpaired() {
        activity = TestApp.start(R.id.navigation_pair).get();
        // Out of range, Puck.serve returns without notifying a connection, so the link never comes
        // up.
        first.goOutOfRange();
        tap(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // At 7.5 the progress dialog is still up; 0.6 later, past the eight-second mark, the
        // failure dialog has replaced it.
        TestApp.idle(7.5);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        TestApp.idle(0.6);
        assertEquals("Bluetooth connection failed", message());
        assertFalse(progress.isShowing());
        // The failed attempt also removes the saved left MAC, so the left side reads Disconnected.
        assertNull(TestApp.pref(BTManager.LEFT_MAC_ADDRESS_KEY));
        assertEquals("Disconnected", state(R.id.left_puck_state_view));
    }

    @Test
    public void aDeviceWithoutTheBrspServiceFailsAtOnce() {
        activity = TestApp.start(R.id.navigation_pair).get();
        // This interceptor replaces the one the Puck set, so the gatt reports a connection without
        // the BRSP service ever being added, and the attempt fails within half a unit instead of
        // waiting for the timeout.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(first.mac)).setGattConnectionInterceptor(
                gatt -> new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(first.mac)));
        tap(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.idle(0.5);
        assertEquals("Bluetooth connection failed", message());
        assertNull(TestApp.pref(BTManager.LEFT_MAC_ADDRESS_KEY));
    }

    @Test
    public void disconnectUnpairsItsSideAndResetUnpairsBoth() {
        // Both sides are paired before start, so the app connects them on launch.
        TestApp.paired(first, true);
        TestApp.paired(second, false);
        activity = TestApp.start(R.id.navigation_pair).get();
        TestApp.idle(0.5);
        assertEquals("0001", state(R.id.left_puck_state_view));

        // Disconnect acts on its own side only: the left MAC is cleared and the link closed, while
        // the right panel still shows 0002.
        activity.findViewById(R.id.left_puck_state_view).findViewById(R.id.btnDisconnectPuck).performClick();
        TestApp.idle(0.1);
        assertEquals("Disconnected", state(R.id.left_puck_state_view));
        assertNull(TestApp.pref(BTManager.LEFT_MAC_ADDRESS_KEY));
        assertFalse(first.isConnected());
        assertEquals("0002", state(R.id.right_puck_state_view));

        // Reset asks for confirmation. Its positive button unpairs the remaining right puck and
        // turns the adapter off while a progress dialog shows.
        activity.findViewById(R.id.btnReset).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0.1);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(TestApp.pref(BTManager.RIGHT_MAC_ADDRESS_KEY));
        assertFalse(second.isConnected());
        assertEquals("Disconnected", state(R.id.right_puck_state_view));

        // The adapter is back on within one more unit, but the progress dialog stays up and closes
        // only within the next four.
        TestApp.idle(1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(progress.isShowing());
        TestApp.idle(4);
        assertFalse(progress.isShowing());
    }

    @Test
    public void aRestartConnectsBothPairedPucksAgain() {
        TestApp.paired(first, true);
        TestApp.paired(second, false);
        activity = TestApp.start(R.id.navigation_pair).get();
        TestApp.idle(0.5);
        assertTrue(first.isConnected() && second.isConnected());
        assertEquals("0001", state(R.id.left_puck_state_view));
        assertEquals("0002", state(R.id.right_puck_state_view));
    }

    @Test
    public void aPuckBackInRangeIsConnectedAgain() {
        TestApp.paired(first, true);
        activity = TestApp.start(R.id.navigation_pair).get();
        TestApp.idle(0.5);
        // goOutOfRange posts a gatt disconnection, which the left panel shows after a short idle.
        first.goOutOfRange();
        TestApp.idle(0.1);
        assertEquals("Disconnected", state(R.id.left_puck_state_view));

        // comeInRange advertises the puck afresh, so a scan can find it and the app reconnects
        // within four units.
        first.comeInRange();
        TestApp.idle(4);
        assertTrue(first.isConnected());
        assertEquals("0001", state(R.id.left_puck_state_view));
    }

    @Test
    public void aPuckThatStopsAnsweringIsDroppedAndScanningResumes() {
        TestApp.paired(first, true);
        activity = TestApp.start(R.id.navigation_home).get();
        TestApp.idle(0.5);
        assertTrue(first.isConnected());
        // With answering off, Puck.answer drops every reply while writes still arrive, so the link
        // stays up but silent.
        first.answering = false;
        // Within nine units the app gives up on the silent link and shows the reconnect toast.
        TestApp.idle(9);
        assertEquals("Connection lost, attempting reconnect", ShadowToast.getTextOfLatestToast());
        // found again by the scan that resumed
        assertTrue(first.isConnected());
    }

    /**
     * Asks the adapter for the view at every position, so all items count whether or not the list
     * has laid them out; each row becomes its name, a space and its MAC.
     */
    private List<String> rows() {
        ListView list = (ListView) activity.findViewById(R.id.lvAvailableDevices);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tvDeviceName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvDeviceAddress)).getText());
        }
        return rows;
    }

    /**
     * Clicks the row at the given position and returns the newest alert dialog, which is the side
     * choice that click opened.
     */
    private AlertDialog tap(int position) {
        ListView list = (ListView) activity.findViewById(R.id.lvAvailableDevices);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String state(int panelId) {
        return ((TextView) activity.findViewById(panelId).findViewById(R.id.tvPuckState)).getText().toString();
    }

    /**
     * Reads the newest alert dialog's message; used both for the Bluetooth error and for the
     * connection-failure dialog.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
