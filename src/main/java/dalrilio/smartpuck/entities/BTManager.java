/*
 * Pairs and connects up to two BLE devices, one per side, on top of the scanning base class: it
 * saves each side's MAC address and name in the default shared preferences, hands the device to
 * that side's BTConnector, and passes connector callbacks on to the current listener. One shared
 * instance comes from getInstance, which also swaps in the calling activity. Scan results reach
 * connect or onDeviceFoundForReconnect through the base class, and connectors report back through
 * the callback overrides here, which restart scanning after a disconnect. pause, reset and
 * unpairDevice tear connections down, and getConnectionState folds both sides into one summary
 * value.
 */
package dalrilio.smartpuck.entities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import dalrilio.smartpuck.R;

public class BTManager extends BTScanService {

    private final String TAG = getClass().getSimpleName();

    private static BTManager instance;

    /**
     * The instance is created once, with the first caller's activity as its Context for reading
     * saved addresses and building the BLE client; each later call only replaces the activity used
     * for preferences, UI work and listener checks.
     */
    public static BTManager getInstance(RxAppCompatActivity activity) {
        if (instance == null) {
            instance = new BTManager(activity);
        }

        instance.setActivity(activity);

        return instance;
    }

    private BTManager(Context activity) {
        super(activity);
    }

    /**
     * Connects one side to the device and records it as that side's paired device; it does nothing
     * on a null device and refuses when that side's connector is in any state other than
     * DISCONNECTED.
     */
    public void connect(RxBleDevice device, Boolean isLeft, Boolean displayFailureAlert) {
        Log.i(TAG, "connect()");

        if (device == null) {
            return;
        }

        // refuse if this side is already busy
        if (getDeviceConnectionState(isLeft) != RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            // The "busy" failure reaches the listener only when an alert was asked for and a live
            // activity exists, so automatic reconnects fail silently.
            if (getListener() != null && displayFailureAlert) {
                mBTListener.onConnectionFailure(getActivity().getString(R.string.busy), isLeft);
            }
            return;
        }

        // Scanning is stopped before the connection attempt starts.
        stopScan();

        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        // remove this device from lists
        ScanResult foundDevice = null;
        // MAC addresses are compared ignoring case, and only the first match is dropped, so the
        // device leaves the list of unpaired scan results shown to the listener.
        for (ScanResult scanResult : data) {
            if (scanResult.getBleDevice().getMacAddress().equalsIgnoreCase(device.getMacAddress())) {
                foundDevice = scanResult;
                break;
            }
        }

        if (foundDevice != null) {
            data.remove(foundDevice);
        }

        String name = device.getName();

        // The field is set at once while the preferences are written on apply below; a name that
        // contains "BlueRadios" is saved with that text removed.
        if (isLeft) {
            leftMacAddress = device.getMacAddress();
            prefs.putString(LEFT_MAC_ADDRESS_KEY, leftMacAddress);
            if (name != null) {
                prefs.putString(LEFT_NAME_KEY, name.replace("BlueRadios", ""));
            }


            // This manager is passed as the connector's callback target, so its results come back
            // through the overrides below.
            leftConnector.connect(getActivity(), device, this);
        } else {
            rightMacAddress = device.getMacAddress();
            prefs.putString(RIGHT_MAC_ADDRESS_KEY, rightMacAddress);
            if (name != null) {
                prefs.putString(RIGHT_NAME_KEY, name.replace("BlueRadios", ""));
            }

            rightConnector.connect(getActivity(), device, this);
        }

        prefs.apply();

        // The listener gets the list with the device removed.
        if (getListener() != null) {
            mBTListener.onScanResultsUpdated(data);
        }
    }

    /**
     * Starts a connection, without failure alerts, for each side that has a saved MAC address and
     * a DISCONNECTED connector; it returns true if at least one side was attempted and false when
     * nothing was started.
     */
    protected boolean connectPairedDevices() {
        Crashlytics.log(Log.INFO, TAG, "connectPairedDevices");
        boolean attemptedReconnect = false;

        if (leftMacAddress != null && leftConnector.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            Crashlytics.log(Log.INFO, TAG, "   connecting left device");
            connect(rxBleClient.getBleDevice(leftMacAddress), true, false);
            attemptedReconnect = true;
        }
        if (rightMacAddress != null && rightConnector.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            Crashlytics.log(Log.INFO, TAG, "   connecting right device");
            connect(rxBleClient.getBleDevice(rightMacAddress), false, false);
            attemptedReconnect = true;
        }

        return attemptedReconnect;
    }

    public void flushBuffers() {
        leftConnector.flushBuffers();
        rightConnector.flushBuffers();
    }

    /**
     * Folds both sides into one value; the right side wins when the left is DISCONNECTED or the
     * right is CONNECTED or CONNECTING. Example: left CONNECTED and right CONNECTING gives
     * CONNECTING_RIGHT; left DISCONNECTING and right DISCONNECTED gives DISCONNECTING_LEFT; both
     * DISCONNECTED gives READY.
     */
    public ConnectionState getConnectionState() {

        ConnectionState connectionState = ConnectionState.READY;
        RxBleConnection.RxBleConnectionState state = RxBleConnection.RxBleConnectionState.DISCONNECTED;
        boolean isLeftSide = true;

        if (leftConnector != null) {
            state = leftConnector.getConnectionState();
        }

        if (rightConnector != null) {
            RxBleConnection.RxBleConnectionState rightState = rightConnector.getConnectionState();

            if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED ||
                    rightState == RxBleConnection.RxBleConnectionState.CONNECTED ||
                    rightState == RxBleConnection.RxBleConnectionState.CONNECTING) {
                state = rightState;
                isLeftSide = false;
            }
        }

        switch (state) {
            case CONNECTED:
                connectionState = isLeftSide ? ConnectionState.CONNECTED_LEFT : ConnectionState.CONNECTED_RIGHT;
                Crashlytics.log(Log.DEBUG, TAG, String.format("State = CONNECTED_%s", isLeftSide ? "LEFT" : "RIGHT"));
                break;
            case CONNECTING:
                connectionState = isLeftSide ? ConnectionState.CONNECTING_LEFT : ConnectionState.CONNECTING_RIGHT;
                Crashlytics.log(Log.DEBUG, TAG, String.format("State = CONNECTING_%s", isLeftSide ? "LEFT" : "RIGHT"));
                break;
            case DISCONNECTED:
                connectionState = ConnectionState.READY;
                Crashlytics.log(Log.DEBUG, TAG, "State = DISCONNECTED (READY)");
                break;
            case DISCONNECTING:
                connectionState = isLeftSide ? ConnectionState.DISCONNECTING_LEFT : ConnectionState.DISCONNECTING_RIGHT;
                Crashlytics.log(Log.DEBUG, TAG, String.format("State = DISCONNECTING_%s", isLeftSide ? "LEFT" : "RIGHT"));
                break;
            default:
                connectionState = ConnectionState.READY;
        }

        return connectionState;

    }

    /**
     * Returns the connector's own dataCache field, not a copy.
     */
    public BTData getDataCache(boolean forLeftSide) {
        if (forLeftSide) {
            return leftConnector.dataCache;
        } else {
            return rightConnector.dataCache;
        }
    }

    public RxBleConnection.RxBleConnectionState getDeviceConnectionState(boolean left) {
        return left ? leftConnector.getConnectionState() : rightConnector.getConnectionState();
    }

    /**
     * A side counts as paired only while its MAC address field is set; unpairDevice clears it.
     */
    public boolean isPaired(boolean left) {
        return (left && leftMacAddress != null) || (!left && rightMacAddress != null);
    }

    @Override
    public void onConnectionFailure(String message, Boolean leftSide) {
        Log.i(TAG, "onConnectionFailure() - " + message);
        if (message != null && message.equalsIgnoreCase("reconnect")) {
            Crashlytics.log(Log.DEBUG, TAG, "Alert - Device disconnected");
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity is checked again because it may be destroyed between
                        // posting and running this task.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Connection lost, attempting reconnect", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            onConnectionStateChange(RxBleConnection.RxBleConnectionState.DISCONNECTED, leftSide);
        } else if (getListener() != null) {
            mBTListener.onConnectionFailure(message, leftSide);
        }
    }

    @Override
    public void onConnectionReceived(RxBleConnection connection, Boolean leftSide) {

        refreshDeviceList();

        if (getListener() != null) {
            mBTListener.onScanResultsUpdated(data);
            mBTListener.onConnectionReceived(connection, leftSide);
        }
    }

    @Override
    public void onConnectionStateChange(RxBleConnection.RxBleConnectionState state, Boolean leftSide) {
        Log.i(TAG, "onConnectionStateChange");

        if (state == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            if (shouldKeepScanning()) {
                startScanning();
            }
        }

        if (getListener() != null) {
            mBTListener.onConnectionStateChange(state, leftSide);
        }
    }

    @Override
    public boolean onDeviceFoundForReconnect(RxBleDevice device, Boolean isLeft) {
        Crashlytics.log(Log.INFO, TAG, "onDeviceFoundForReconnect: " + device.getName());

        // only reconnect a side that is fully disconnected
        if (isLeft && leftConnector.getConnectionState() != RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            return false;
        } else if (!isLeft && rightConnector.getConnectionState() != RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            return false;
        }

        if (device == null) {
            return false;
        }

        stopScan();

        if (isLeft) {
            // The side gets a fresh connector before connecting.
            leftConnector = new BTConnector(true);
            connect(device, true, false);
        } else {
            rightConnector = new BTConnector(false);
            connect(device, false, false);
        }

        return true;
    }

    /**
     * Keeps the listener in mCachedBTListener so enableBluetooth can restore it; clearing the
     * listener first means stopScan and the disconnects report to no one.
     */
    public void pause() {
        stopScan();

        mCachedBTListener = mBTListener;

        setBTListener(null);

        leftConnector.disconnectDevice();
        rightConnector.disconnectDevice();
    }

    /**
     * Forgets both paired devices and power-cycles the adapter; the delayed re-enable in
     * restartBluetooth runs on this thread's looper after this method returns, so the fresh
     * connectors are in place by then.
     */
    public void reset() {
        unpairDevice(true);
        unpairDevice(false);
        restartBluetooth();

        leftConnector = new BTConnector(true);
        rightConnector = new BTConnector(false);
    }

    /**
     * Removes the saved address and name and clears the field, so that side no longer counts as
     * disconnected for scanning or reconnects, then disconnects its connector.
     */
    public void unpairDevice(boolean left) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        if (left) {

            prefs.remove(LEFT_MAC_ADDRESS_KEY);
            prefs.remove(LEFT_NAME_KEY);


            leftMacAddress = null;

            leftConnector.disconnectDevice();

        } else {

            prefs.remove(RIGHT_MAC_ADDRESS_KEY);
            prefs.remove(RIGHT_NAME_KEY);


            rightMacAddress = null;

            rightConnector.disconnectDevice();

        }

        prefs.apply();
    }

    /**
     * Routes the write to the chosen side's connector; when that connector is null the listener
     * receives "Disconnected" instead.
     */
    public void writeValue(String value, BTConnector.BTDataListener listener, Boolean left) {
        if (left && leftConnector != null) {
            leftConnector.writeValue(value, listener);
        } else if (!left & rightConnector != null) {
            rightConnector.writeValue(value, listener);
        } else if (listener != null) {
            listener.onBTError("Disconnected");
        }
    }

    /**
     * Summary state for both sides together, as produced by getConnectionState.
     */
    public enum ConnectionState {
        READY,
        CONNECTED_LEFT,
        CONNECTED_RIGHT,
        CONNECTING_RIGHT,
        CONNECTING_LEFT,
        DISCONNECTING_RIGHT,
        DISCONNECTING_LEFT;

        public boolean isConnecting() {
            return (this == CONNECTING_LEFT || this == CONNECTING_RIGHT);
        }

        /**
         * READY and every right-side value give false.
         */
        public boolean isLeft() {
            return (this == CONNECTED_LEFT || this == CONNECTING_LEFT || this == DISCONNECTING_LEFT);
        }
    }

}
