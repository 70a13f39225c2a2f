package dalrilio.smartpuck.entities;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.Date;

import dalrilio.smartpuck.brsp.Brsp;
import dalrilio.smartpuck.brsp.BrspCallback;
import dalrilio.smartpuck.brsp.UnstableException;
import dalrilio.smartpuck.interfaces.BTConnectionListener;

/**
 * Wraps one Brsp link to a single puck and turns its callbacks into connection and data events on
 * the UI thread, tagged with the isLeft side so one listener can serve both pucks.
 */
public class BTConnector {

    // Reference to lifecycle activity
    private RxAppCompatActivity activity;
    // Entity used for writing/receiving data to bluetooth device
    private Brsp _brsp;
    // BTData cache for storing the most recent values received from the puck
    public BTData dataCache = new BTData();
    // Reference to Bluetooth device being connected to
    private RxBleDevice bleDevice;
    // Instance of a listener for data received from the Device
    public BTDataListener mDataListener;
    // Listener notified of connection events
    public BTConnectionListener mBTListener;
    // Boolean to check whether or not this is the first connection attempt
    private boolean firstConnection = true;
    // Simple Flow controls
    private Date writeTimeStamp;
    /**
     * Set from the Brsp callback thread and read in checkTimeStamps on the main looper; a reply
     * counts only if this is later than writeTimeStamp.
     */
    private Date dataReceivedTimeStamp;
    /**
     * Non-null while a reply timeout is pending, so further writes do not start another one until
     * it fires or is cancelled.
     */
    private Handler timeoutHandler;
    private Runnable timeoutRunnable;
    // Debug log tag
    private final String TAG = this.getClass().getSimpleName();
    // boolean to determine if connector is dealing with the left or right puck
    private boolean isLeft;

    /**
     * BRSP Interface Callback.
     */
    private BrspCallback _brspCallback = new BrspCallback()
    {
        @Override
        public void onBrspModeChanged(Brsp brsp)
        {
            super.onBrspModeChanged(brsp);
        }

        @Override
        public void onBrspStateChanged(Brsp brsp)
        {
            super.onBrspStateChanged(brsp);
            // The state is logged from this read, but the ready check below calls getBrspState
            // again, so both reads may not see the same value.
            final int state = brsp.getBrspState();
            Crashlytics.log(
                Log.DEBUG, TAG,
                "onBrspStateChanged thread id:" + Process.myTid() + " State:" +
                state);
            brsp.readRssi();

            // 1 == BRSP ready
            if (brsp.getBrspState() == 1)
            {
                if (mBTListener != null) {
                    // Null is passed in place of a device; listeners should rely on the isLeft
                    // flag alone.
                    activity.runOnUiThread(() -> {
                        if (mBTListener != null) {
                            mBTListener.onConnectionReceived(null, isLeft);
                        }
                    });
                }
                Crashlytics.log(Log.DEBUG, TAG, "BRSP READY");
            }
            else
            {
                // A not-ready state during the first attempt is not reported as a disconnect,
                // since that attempt is still in progress.
                if (mBTListener != null && !firstConnection) {
                    activity.runOnUiThread(() -> {
                        if (mBTListener != null) {
                            mBTListener.onConnectionStateChange(RxBleConnection.RxBleConnectionState.DISCONNECTED, isLeft);
                        }
                    });
                }
                Crashlytics.log(Log.DEBUG, TAG, "BRSP NOT READY");
            }
        }

        @Override
        public void onSendingStateChanged(Brsp brsp)
        {
        }

        @Override
        public void onConnectionStateChanged(final Brsp brspObj)
        {
            Crashlytics.log(
                Log.DEBUG, TAG,
                "onConnectionStateChanged state:" + brspObj.getConnectionState() +
                    " thread id:" + Process.myTid());
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (brspObj.getDevice() != null &&
                        brspObj.getConnectionState() == BluetoothProfile.STATE_CONNECTED)
                    {
                        brspObj.readRssi();
                    }

                    // The first DISCONNECTED report after a connect only clears the flag and stays
                    // silent; every later change is passed on, and any passed-on change also ends
                    // the first-attempt phase.
                    if (firstConnection && getConnectionState() == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                        firstConnection = false;
                    } else if (mBTListener != null) {
                        firstConnection = false;
                        mBTListener.onConnectionStateChange(getConnectionState(), isLeft);
                    }
                }
            });
        }

        @Override
        public void onDataReceived(final Brsp brsp)
        {
            // The time is taken on the callback thread before posting, so the timeout check sees
            // the arrival time, not the time the UI thread handles it.
            dataReceivedTimeStamp = new Date();
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The bytes are read on the UI thread inside the post, so the Brsp input
                    // buffer is drained there and not on the callback thread.
                    byte[] bytes = brsp.readBytes();
                    if (bytes != null && mDataListener != null) {
                        mDataListener.onDataReceived(dataCache.updateWithBytes(bytes), dataCache.getType(bytes), dataCache, isLeft);
                    }
                }
            });
            super.onDataReceived(brsp);
        }

        @Override
        public void onError(final Brsp brsp, final Exception e)
        {
            Crashlytics.log(
                Log.ERROR, TAG, "onError:" + e.getMessage() + " thread id:" +
                    Process.myTid());
            super.onError(brsp, e);

            // Only UnstableException reaches the listeners. The data listener takes priority, so
            // while a write is pending the connection listener is not told.
            if (e instanceof UnstableException)
            {
                Crashlytics.log(Log.DEBUG, TAG, "Unstable Caught");

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        if (mDataListener != null) {
                            mDataListener.onBTError(e.getMessage());
                        } else if (mBTListener != null) {
                            mBTListener.onConnectionFailure(e.getMessage(), isLeft);
                        }
                    }
                });
            }
        }

        @Override
        public void onRssiUpdate(Brsp brsp)
        {
            Crashlytics.log(
                Log.DEBUG, TAG,
                "onRssiUpdate thread id:" + Process.myTid());
            super.onRssiUpdate(brsp);
            Crashlytics.log(
                Log.DEBUG, TAG, "Remote device RSSI:" + brsp.getLastRssi());
        }
    };

    // Interface used for handling data received from bluetooth connection
    public interface BTDataListener {
        void onDataReceived(String remoteString, int returnType, BTData cache, boolean isLeft);
        void onBTError(String error);
    }

    /**
     * Constructor that initializes a BRSP instance and sets first connection
     * boolean to true
     */
    public BTConnector(boolean isLeft) {
        this.isLeft = isLeft;
        firstConnection = true;
        _brsp = new Brsp(_brspCallback);
    }

    /**
     * Connect to the device through the BRSP instance
     */
    public void connect(RxAppCompatActivity activity, RxBleDevice bleDevice, BTConnectionListener listener) {
        this.activity = activity;
        this.bleDevice = bleDevice;
        this.mBTListener = listener;

        // A new connection is started only when a device was given and the link is fully
        // disconnected; a link that is up or coming up is reported as CONNECTED.
        if (this.bleDevice != null && _brsp.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            firstConnection = true;
            String bondState = "";

            switch (this.bleDevice.getBluetoothDevice().getBondState())
            {
                case BluetoothDevice.BOND_BONDED:     bondState = "BOND_BONDED";   break;
                case BluetoothDevice.BOND_BONDING:    bondState = "BOND_BONDING";  break;
                case BluetoothDevice.BOND_NONE:       bondState = "BOND_NONE";     break;
            }

            Crashlytics.log(Log.DEBUG, TAG, "Bond State:" + bondState);
            activity.runOnUiThread(() -> connectBrsp());
        }

        else if (_brsp.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            if (mBTListener != null) {
                mBTListener.onConnectionStateChange(RxBleConnection.RxBleConnectionState.CONNECTED, isLeft);
            }
        }

        else if (mBTListener != null)
            mBTListener.onConnectionFailure("Unable to connect", isLeft);
    }

    /**
     * Disconnect from BLE device and clean
     */
    public void disconnectDevice() {
        Log.i(TAG, "disconnectDevice()");
        // This is reset first so that a later connect treats its first DISCONNECTED as start-up
        // and not as a drop.
        firstConnection = true;

        // Flush buffers
        flushBuffers();

        if (_brsp != null && _brsp.getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            Crashlytics.log(Log.INFO, TAG, "Attempting to disconnect");
            _brsp.disconnect();
        }

        bleDevice  = null;

        // Cleanup listener
        mBTListener = null;
        // The timeout is cancelled before the data listener is cleared, so a pending check cannot
        // fire against a torn-down connector.
        cancelTimeout();
        mDataListener = null;
    }

    /**
     * Flush input and output buffers
     */
    public void flushBuffers() {
        if (_brsp != null) {
            if (_brsp.getOutputBufferCount() > 0) {
                _brsp.clearOutputBuffer();
            }

            if (_brsp.getInputBufferCount() > 0) {
                _brsp.clearInputBuffer();
            }
        }
    }

    /**
     * Compare the connection state of the _brsp object and the bleDevice
     * to get a good connection state
     * @return The current connection state
     */
    public RxBleConnection.RxBleConnectionState getConnectionState() {
        if (bleDevice == null || _brsp == null) {
            return RxBleConnection.RxBleConnectionState.DISCONNECTED;
        }

        // First check brsp manager state (1 == ready)
        if (_brsp.getBrspState() == 1) {
            return RxBleConnection.RxBleConnectionState.CONNECTED;
        }

        RxBleConnection.RxBleConnectionState bleState = bleDevice.getConnectionState();
        // Before the first connection event, a DISCONNECTED BLE state is reported as CONNECTING so
        // the UI does not show a drop while the first attempt is still pending.
        if (firstConnection && bleState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
            return RxBleConnection.RxBleConnectionState.CONNECTING;
        }

        return bleState;
    }

    /**
     * Connect the brsp object to the device, reporting a failure to the
     * connection listener
     */
    void connectBrsp() {

        // Does nothing if the activity is gone, or if disconnectDevice cleared the device before
        // this posted call runs; a failure is reported only while a listener is set.
        if (activity != null && !activity.isDestroyed() && bleDevice != null)
            if (!_brsp.connect(activity, bleDevice.getBluetoothDevice()) && mBTListener != null)
                mBTListener.onConnectionFailure("Unable to connect", isLeft);

    }

    /**
     * Let tablet write to puck through the brsp object
     * @param stringToWrite String that specifies the write command
     * @param listener Callback used to capture data from the puck
     * @return true if write was successful
     */
    public boolean writeValue(String stringToWrite, BTDataListener listener)
    {
        mDataListener = listener;
        // Each command is terminated with a carriage return, for example "B" is sent as "B\r".
        stringToWrite += "\r";

        Crashlytics.log(Log.DEBUG, TAG, "Writing " + stringToWrite);

        if (_brsp != null && _brsp.getBrspState() == 1)
        {
            // Clear the outputBuffer before we write.
            if (_brsp.getOutputBufferCount() > 0) {
                _brsp.clearOutputBuffer();
            }

            _brsp.writeBytes(stringToWrite.getBytes());
            // Only the first write while no timeout is pending starts the 4-second window, and
            // writeTimeStamp is not moved by later writes in that window.
            if (timeoutHandler == null) {
                writeTimeStamp = new Date();
                timeoutHandler = new Handler(Looper.getMainLooper());
                timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        checkTimeStamps();
                    }
                };
                timeoutHandler.postDelayed(timeoutRunnable, 4000);
            }
            return true;
        } else {
            if (mDataListener != null) {
                mDataListener.onBTError("BRSP not ready");
            }
        }
        return false;
    }

    private void cancelTimeout() {
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
        }
    }

    private void checkTimeStamps() {

        // If no reply arrived after the write, the connector is torn down. The listener is taken
        // out first so that disconnectDevice nulling it does not stop the "reconnect" failure from
        // being delivered.
        if (writeTimeStamp != null && mDataListener != null)
        {
            boolean receivedIsAfterWrite = false;

            if (dataReceivedTimeStamp != null)
                receivedIsAfterWrite = dataReceivedTimeStamp.getTime() - writeTimeStamp.getTime() > 0;

            if (!receivedIsAfterWrite)
            {
                if (mBTListener != null)
                {
                    BTConnectionListener listener = mBTListener;
                    mBTListener = null;
                    disconnectDevice();
                    listener.onConnectionFailure("reconnect", isLeft);
                }
            }
        }
        cancelTimeout();
    }
}
