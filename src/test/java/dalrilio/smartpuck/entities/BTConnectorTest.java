/*
 * Checks that BTConnector hands its listener every event on the main thread, even a disconnect
 * raised on another thread. A puck in range is connected with a BTConnector of its own, using the
 * device from BTManager's client. Then a plain thread simulates the GATT disconnect, and the main
 * looper runs before the recorded events are compared.
 */
package dalrilio.smartpuck.entities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.polidea.rxandroidble.RxBleConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.TestApp;
import dalrilio.smartpuck.activities.MainActivity;
import dalrilio.smartpuck.host.Puck;
import dalrilio.smartpuck.interfaces.BTConnectionListener;

@RunWith(RobolectricTestRunner.class)
public class BTConnectorTest {

    @Test
    public void aLinkDroppedOnTheRadiosThreadIsToldOnTheUiThread() throws InterruptedException {
        TestApp.reset();
        Puck puck = new Puck("00:0B:57:00:00:01", "BlueRadios0001");
        puck.comeInRange();
        MainActivity activity = TestApp.start(R.id.navigation_about).get();
        final List<String> events = new ArrayList<>();
        BTConnector connector = new BTConnector(true);
        connector.connect(activity, BTManager.getInstance(activity).rxBleClient.getBleDevice(puck.mac), new BTConnectionListener() {
            @Override
            public void onConnectionReceived(RxBleConnection connection, Boolean isLeft) {
                // Each event records its kind and the thread it ran on, so a callback off the main
                // thread shows up as off UI in the list.
                events.add("ready" + onUiThread());
            }

            @Override
            public void onConnectionStateChange(RxBleConnection.RxBleConnectionState state, Boolean isLeft) {
                events.add("state" + onUiThread());
            }

            @Override
            public void onConnectionFailure(String message, Boolean isLeft) {
                events.add("failure" + onUiThread());
            }
        });
        TestApp.idle(0.5);

        // The disconnect is raised on a new thread and joined, so it has fully happened before the
        // looper runs.
        Thread radio = new Thread(() -> shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(puck.mac))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        radio.start();
        radio.join();
        TestApp.idle(0.1);
        // One ready event then three state events, all on the main thread; any off-UI delivery,
        // extra event or missing event fails the comparison.
        assertEquals(Arrays.asList("ready on UI", "state on UI", "state on UI", "state on UI"), events);
    }

    private static String onUiThread() {
        // Only the main thread's looper is the main looper.
        return Looper.myLooper() == Looper.getMainLooper() ? " on UI" : " off UI";
    }
}
