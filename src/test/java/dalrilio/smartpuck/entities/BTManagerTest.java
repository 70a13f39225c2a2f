/*
 * Walks one BTManager through the rules for both sides with two pucks in range: the stored left
 * puck connects on start, a connect to the busy left side is refused, and a connect to the right
 * side goes through CONNECTING_RIGHT to CONNECTED_RIGHT. The state reads READY once both pucks
 * leave range. A new scan keeps the left data cache while that puck stays connected and replaces
 * it when a lost puck is reconnected.
 */
package dalrilio.smartpuck.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dalrilio.smartpuck.R;
import dalrilio.smartpuck.TestApp;
import dalrilio.smartpuck.host.Puck;

@RunWith(RobolectricTestRunner.class)
public class BTManagerTest {

    @Test
    public void foldsBothSidesRefusesABusySideAndReconnectsOnlyADisconnectedKnownPuck() {
        TestApp.reset();
        Puck left = new Puck("00:0B:57:00:00:01", "BlueRadios0001");
        Puck right = new Puck("00:0B:57:00:00:02", "BlueRadios0002");
        left.comeInRange();
        right.comeInRange();
        TestApp.paired(left, true);
        // the Presets tab listens to no Bluetooth events, so only BTManager's own rules act
        BTManager manager = BTManager.getInstance(TestApp.start(R.id.navigation_presets).get());
        TestApp.idle(0.5);
        assertEquals(BTManager.ConnectionState.CONNECTED_LEFT, manager.getConnectionState());

        // The second argument picks the side; the left side already holds a puck, so the right
        // puck is refused and the stored left address stays.
        manager.connect(manager.rxBleClient.getBleDevice(right.mac), true, true);
        TestApp.idle(0.5);
        assertEquals(left.mac, TestApp.pref(BTManager.LEFT_MAC_ADDRESS_KEY));
        assertFalse(right.isConnected());

        manager.connect(manager.rxBleClient.getBleDevice(right.mac), false, true);
        // The state changes at once, before any looper runs.
        assertEquals(BTManager.ConnectionState.CONNECTING_RIGHT, manager.getConnectionState());
        TestApp.idle(0.5);
        assertEquals(BTManager.ConnectionState.CONNECTED_RIGHT, manager.getConnectionState());

        BTData leftCache = manager.getDataCache(true);
        // Scanning while the left puck is still connected keeps the same BTData object.
        manager.startScanning();
        TestApp.idle(0.5);
        assertSame(leftCache, manager.getDataCache(true));

        left.goOutOfRange();
        right.goOutOfRange();
        TestApp.idle(0.5);
        // With both links lost the manager reports READY.
        assertEquals(BTManager.ConnectionState.READY, manager.getConnectionState());

        left.comeInRange();
        // A new scan finds the known left puck again and reconnects it, with a fresh BTData cache.
        manager.startScanning();
        TestApp.idle(0.5);
        assertNotSame(leftCache, manager.getDataCache(true));
        assertTrue(left.isConnected());
        assertEquals(BTManager.ConnectionState.CONNECTED_LEFT, manager.getConnectionState());
    }
}
