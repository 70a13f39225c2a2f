/*
 * Scans for BLE devices that advertise one service UUID and keeps the results: unknown devices go
 * into a list sorted by MAC address, while the two saved devices, left and right, trigger a
 * reconnect or a known-device callback. Each scan runs for a four-second window and is restarted
 * while a listener exists and a paired side is disconnected. Errors from the scan are turned into
 * messages, and some lead to a retry or to power-cycling the Bluetooth adapter. The listener is
 * owned by an activity; when that activity is gone every callback is dropped, which also stops the
 * scan loop. Subclasses supply the reconnect decision and the connection callbacks.
 */
package dalrilio.smartpuck.entities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.exceptions.BleScanException;
import com.polidea.rxandroidble.scan.ScanFilter;
import com.polidea.rxandroidble.scan.ScanResult;
import com.polidea.rxandroidble.scan.ScanSettings;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import dalrilio.smartpuck.interfaces.BTListener;
import dalrilio.smartpuck.interfaces.BTReconnectListener;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public abstract class BTScanService implements BTListener, BTReconnectListener {

    // mac addresses
    public static String RIGHT_MAC_ADDRESS_KEY = "RIGHT_MAC_ADDRESS_KEY";
    public static String LEFT_MAC_ADDRESS_KEY = "LEFT_MAC_ADDRESS_KEY";

    public static String RIGHT_NAME_KEY = "RIGHT_NAME_KEY";
    public static String LEFT_NAME_KEY = "LEFT_NAME_KEY";

    // The BLE service the devices are filtered by
    private static UUID SERVICE_UUID = UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");

    // Gives a sorted ordering by mac address to the results as otherwise they appear in random order
    // making it hard to read.
    static final Comparator<ScanResult> SORTING_COMPARATOR = (result, another) -> result.getBleDevice().getMacAddress().compareTo(another.getBleDevice().getMacAddress());

    /**
     * getClass() resolves to the concrete subclass, so log lines carry its name.
     */
    private final String TAG = getClass().getSimpleName();

    protected Handler timeoutHandler;
    protected Runnable timeoutRunnable;
    /**
     * Holds only unpaired results; refreshDeviceList removes entries for the saved addresses and
     * results older than a minute.
     */
    public List<ScanResult> data = new ArrayList<>();
    // Any activity that requires bluetooth should set itself as the listener here
    protected BTListener mBTListener;
    /**
     * Holds the listener while Bluetooth is killed or paused, until enableBluetooth restores it.
     */
    protected BTListener mCachedBTListener;
    // mac addresses of the paired devices
    protected String rightMacAddress;
    protected String leftMacAddress;
    protected RxBleClient rxBleClient;
    protected BTConnector leftConnector = new BTConnector(true);
    protected BTConnector rightConnector = new BTConnector(false);
    private Subscription scanSubscription;
    /**
     * Reason of the previous scan error; starting at Integer.MAX_VALUE means the first reason-6
     * error always takes the restart path.
     */
    private int lastException = Integer.MAX_VALUE;
    /**
     * Read through getActivity, which hides an activity that has been destroyed.
     */
    private RxAppCompatActivity activity;

    /**
     * The constructor uses some shared prefs for previous
     * connections to older devices if present
     */
    BTScanService(Context context) {
        // A null address from preferences leaves that side unpaired.
        loadMacAddresses(context);

        rxBleClient = RxBleClient.create(context);
    }

    /**
     * Runs on the main thread for each scan result. Nameless devices are ignored. A result for a
     * paired side either starts a reconnect, when that side is disconnected, or is reported as a
     * known device; any other result replaces the entry for the same device or is added and the
     * list re-sorted by MAC address.
     */
    void addScanResult(ScanResult result) {
        Log.i(TAG, "addScanResult()");

        // skip devices with no name, output device names
        if (result.getBleDevice().getName() == null) {
            return;
        } else {
            Log.d(TAG, "   " + result.getBleDevice().getName());
        }

        if (leftMacAddress != null && result.getBleDevice().getMacAddress().equals(leftMacAddress)) {
            Crashlytics.log(Log.DEBUG, TAG, "Known device found");

            boolean shouldReconnect = leftDeviceDisconnected();

            // The scan is stopped before the reconnect attempt, since connecting and scanning are
            // not run together here.
            if (shouldReconnect) {
                stopScan();
                // keep scanning if the reconnect was refused or the other side is still missing
                if (!onDeviceFoundForReconnect(result.getBleDevice(), true) || rightDeviceDisconnected()) {
                    startScanning();
                }
            } else {
                onKnownDeviceFound(result.getBleDevice(), true);
            }
        } else if (rightMacAddress != null && result.getBleDevice().getMacAddress().equals(rightMacAddress)) {
            Crashlytics.log(Log.DEBUG, TAG, "Known device found");

            boolean shouldReconnect = rightDeviceDisconnected();

            if (shouldReconnect) {
                stopScan();
                // keep scanning if the reconnect was refused or the other side is still missing
                if (!onDeviceFoundForReconnect(result.getBleDevice(), false) || leftDeviceDisconnected()) {
                    startScanning();
                }
            } else {
                onKnownDeviceFound(result.getBleDevice(), false);
            }

        } else {
            // remove stale and known entries
            refreshDeviceList();

            // update the scan result list
            boolean contains = false;

            for (int index = 0; index < data.size(); index++) {
                // An entry is replaced in place, keeping its position, since its MAC address and
                // thus its sort key are the same.
                if (data.get(index).getBleDevice().equals(result.getBleDevice())) {
                    data.set(index, result);
                    contains = true;
                    onScanResultsUpdated(data);
                    return;
                }
            }

            if (!contains) {
                data.add(result);

                Collections.sort(data, SORTING_COMPARATOR);

                onScanResultsUpdated(data);
            }
        }
    }

    /**
     * Cancels a pending scan-window timeout, if one was posted.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Chooses a message for the error reason and reports it to the listener; retrying starts from
     * shouldKeepScanning and is switched off for reasons 1, 2, 3, 4 and 8. Reason 6 power-cycles
     * the adapter when the previous error was not also 6; a repeated 6 only reports the message
     * and may retry.
     */
    private void handleBleScanException(BleScanException bleScanException) {
        Log.i(TAG, "handleBleScanException()");

        String text;
        boolean shouldRetry = shouldKeepScanning();

        switch (bleScanException.getReason()) {
            case 2:
                text = "Bluetooth is not available";
                shouldRetry = false;
                break;
            case 1:
                text = "Enable Bluetooth and try again";
                shouldRetry = false;
                break;
            case 3:
                text = "On Android 6.0 location permission is required. Implement Runtime Permissions";
                shouldRetry = false;
                break;
            case 4:
                text = "Location services needs to be enabled on Android 6.0";
                shouldRetry = false;
                break;
            case 5:
                text = "Scan with the same filters is already started";
                break;
            case 6:
                if (lastException != 6) {
                    // let's try restarting the bluetooth in this case
                    restartBluetooth();
                    // the adapter is off now; enableBluetooth scans again once it is back
                    shouldRetry = false;
                    text = "An error occurred. Please wait a few seconds and try again.";
                } else {
                    text = "Failed to register application for Bluetooth scan";
                }
                break;
            case 7:
                text = "Scan failed due to internal error";
                break;
            case 8:
                text = "Scan with specified parameters is not supported";
                shouldRetry = false;
                break;
            case 9:
                text = "Scan cannot start due to limited hardware resources";
                break;
            default:
                text = "Unable to start scanning";
                break;
        }

        // Recorded after the switch so the next reason-6 error is compared with this one.
        lastException = bleScanException.getReason();

        onScanError(bleScanException, text);

        if (shouldRetry) {
            Crashlytics.log(Log.DEBUG, TAG, "Scan failed, retrying");

            startScanning();
        }
    }

    /**
     * Missing keys give null, meaning that side has no paired device.
     */
    private void loadMacAddresses(Context context) {

        Crashlytics.log(Log.INFO, TAG, "loadMacAddress");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        leftMacAddress = prefs.getString(LEFT_MAC_ADDRESS_KEY, null);
        rightMacAddress = prefs.getString(RIGHT_MAC_ADDRESS_KEY, null);

        Crashlytics.log(Log.INFO, TAG, "   left address: " + leftMacAddress);
        Crashlytics.log(Log.INFO, TAG, "   right address: " + rightMacAddress);
    }

    /**
     * Other throwables are dropped without telling the listener or retrying.
     */
    void onScanFailure(Throwable throwable) {
        Log.i(TAG, "onScanFailure");
        if (throwable instanceof BleScanException) {
            handleBleScanException((BleScanException) throwable);
        }
    }

    /**
     * Run after the adapter comes back; it restores the listener cached by killBluetooth or pause.
     * Scanning resumes while a paired side is still disconnected.
     */
    protected void enableBluetooth() {
        Log.i(TAG, "enableBluetooth()");

        if (getActivity() == null) {
            return;
        }

        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(getActivity());
        }

        // restore the cached listener
        if (mCachedBTListener != null) {
            setBTListener(mCachedBTListener);
            mCachedBTListener = null;
        }

        if (shouldKeepScanning()) {
            startScanning();
        }

    }

    /**
     * Returns null for a destroyed activity, so callers never use it for UI or preferences.
     */
    protected RxAppCompatActivity getActivity() {
        return (activity != null && !activity.isDestroyed()) ? activity : null;
    }

    /**
     * Returns null when no live activity exists, even if a listener is set; every forwarding
     * method here checks this first.
     */
    protected BTListener getListener() {
        return (activity != null && !activity.isDestroyed()) ? mBTListener : null;
    }


    /**
     * True only while a scan subscription exists and has not been unsubscribed.
     */
    public boolean isScanning() {
        return (scanSubscription != null && !scanSubscription.isUnsubscribed());
    }

    /**
     * The listener is cleared before stopScan, so the stopped-scanning notice goes to no one;
     * restartBluetooth sends it to the cached listener instead.
     */
    public void killBluetooth() {
        Log.i(TAG, "killBluetooth()");

        mCachedBTListener = mBTListener;
        setBTListener(null);

        stopScan();
        rightConnector.disconnectDevice();
        leftConnector.disconnectDevice();
    }

    /**
     * True only when the left side has a saved address and its connector is missing or
     * DISCONNECTED; an unpaired side never counts, so one paired device does not keep scanning for
     * an absent partner.
     */
    protected boolean leftDeviceDisconnected() {
        if (leftMacAddress != null) {
            if (leftConnector == null || leftConnector.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                return true;
            }
        }

        return false;

    }

    @Override
    public void onKnownDeviceFound(RxBleDevice device, Boolean isLeft) {
        if (getListener() != null) {
            mBTListener.onKnownDeviceFound(device, isLeft);
        }
    }

    @Override
    public void onScanError(Throwable throwable, String message) {
        if (getListener() != null) {
            mBTListener.onScanError(throwable, message);
        }
    }

    @Override
    public void onScanResultsUpdated(List<ScanResult> list) {
        if (getListener() != null) {
            mBTListener.onScanResultsUpdated(list);
        }
    }

    @Override
    public void onScanningStateChanged(boolean isScanning) {
        if (getListener() != null) {
            mBTListener.onScanningStateChanged(isScanning);
        }
    }

    /**
     * Builds a removal list first because entries cannot be removed from data while iterating over
     * it.
     */
    protected void refreshDeviceList() {
        // remove stale results
        long now = SystemClock.elapsedRealtimeNanos();
        List<ScanResult> toRemove = new ArrayList<>();

        for (ScanResult note : data) {
            // getTimestampNanos is nanoseconds since boot, so the age is compared in seconds.
            if ((now - note.getTimestampNanos()) / 1000000000L > 60) {
                toRemove.add(note);
            }

            // refresh known devices
            if (note.getBleDevice().getMacAddress().equals(leftMacAddress) || note.getBleDevice().getMacAddress().equals(rightMacAddress)) {
                toRemove.add(note);
            }
        }

        data.removeAll(toRemove);
    }

    /**
     * Kills Bluetooth, switches the adapter off, and after one second switches it on and calls
     * enableBluetooth, provided the activity is still alive.
     */
    protected void restartBluetooth() {
        Log.i(TAG, "restartBluetooth()");

        killBluetooth();

        // killBluetooth has already cleared the listener, so the stopped-scanning notice is sent
        // to the cached one directly.
        if (mCachedBTListener != null) {
            mCachedBTListener.onScanningStateChanged(false);
        }

        BluetoothAdapter.getDefaultAdapter().disable();

        // The Handler uses the calling thread's looper, so the delayed task runs on that thread
        // after the current work finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    BluetoothAdapter.getDefaultAdapter().enable();
                    Crashlytics.log(Log.DEBUG, TAG, "bluetooth adapter try to enable");
                    enableBluetooth();
                }
            }
        }, 1000);
    }

    /**
     * Same rule as leftDeviceDisconnected, for the right side.
     */
    protected boolean rightDeviceDisconnected() {
        if (rightMacAddress != null) {
            if (rightConnector == null || rightConnector.getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                return true;
            }
        }

        return false;
    }

    protected void setActivity(RxAppCompatActivity activity) {
        this.activity = activity;
    }

    // Any activity that requires bluetooth should set itself as the listener here
    public void setBTListener(BTListener listener) {
        Log.i(TAG, "setBTListener() - " + (listener == null ? "null" : listener.toString()));

        mBTListener = listener;

        if (listener == null) {
            rightConnector.mDataListener = null;
            leftConnector.mDataListener = null;
        } else {
            rightConnector.mBTListener = this;
            leftConnector.mBTListener = this;
        }
    }

    /**
     * True only while a listener with a live activity exists and at least one paired side is
     * disconnected; this decides every automatic restart of scanning.
     */
    protected boolean shouldKeepScanning() {
        if (getListener() != null) {
            if (leftDeviceDisconnected() || rightDeviceDisconnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Restarts any running scan, then scans in low-latency mode for every advertisement matching
     * the service UUID; results arrive on the main thread, and after four seconds the window
     * closes and reopens only if shouldKeepScanning still holds.
     */
    public void startScanning() {
        Log.i(TAG, "startScanning() ");

        cancelTimeout();

        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            Log.i(TAG, "   unsubscribing");
            scanSubscription.unsubscribe();
        }

        scanSubscription = null;

        // Without a live activity the old scan has been stopped and no new one starts.
        if (activity == null || activity.isDestroyed()) {
            return;
        }

        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(activity);
        }

        Crashlytics.log(Log.DEBUG, TAG, "Scanning started");

        // Unsubscribing from the scan, including from stopScan, runs stopScan through
        // doOnUnsubscribe, and a scan error goes to onScanFailure.
        scanSubscription = rxBleClient
                .scanBleDevices(
                        new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                .build(),
                        new ScanFilter.Builder()
                                .setServiceUuid(ParcelUuid.fromString(SERVICE_UUID.toString()))
                                .build()
                )
                .observeOn(AndroidSchedulers.mainThread())
                .doOnUnsubscribe(this::stopScan)
                .subscribe(this::addScanResult, this::onScanFailure);

        // The scanning notice is posted to the UI thread, so it may arrive after a result already
        // delivered.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onScanningStateChanged(true);
            }
        });

        // A second cancel clears any timeout posted between the first cancel and this point before
        // a new one is installed.
        cancelTimeout();

        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                stopScan();

                if (shouldKeepScanning()) {
                    startScanning();
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 4 * 1000);
    }

    /**
     * Cancels the window timeout and the subscription, then always reports that scanning stopped,
     * even if no scan was running.
     */
    public void stopScan() {
        Log.i(TAG, "stopScan()");

        cancelTimeout();

        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            scanSubscription.unsubscribe();
        }

        onScanningStateChanged(false);
    }


}
