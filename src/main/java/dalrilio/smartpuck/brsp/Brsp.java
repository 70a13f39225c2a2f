/*
 * Drives one GATT link through a fixed chain of callbacks: connect opens it, the connected state
 * starts service discovery, discovery writes the TX notification descriptor, that write's answer
 * writes the mode characteristic, and the mode write's answer marks the link ready. A failure
 * anywhere along the chain goes through fail, which reports the error and disconnects, and close
 * releases the GATT object and drops both states back to disconnected and 0. Outgoing chunks, the
 * sending flag and received bytes are shared between callers and GATT callback threads and are
 * guarded by the instance's own monitor, while listener calls are made outside it.
 */
package dalrilio.smartpuck.brsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Client of the BlueRadios serial port service (BRSP) on Android's BluetoothGatt. Once the link is
 * up it finds the service, turns on notifications of the TX characteristic and writes data mode to
 * the mode characteristic; from then on (connected, BRSP state 1) bytes given to writeBytes go to
 * the RX characteristic in writes of at most 20 bytes, each after the previous one is acknowledged,
 * and bytes the device notifies on TX wait in the input buffer until readBytes.
 */
public class Brsp {

    /**
     * onServicesDiscovered fails the link unless this service and all three of these
     * characteristics are found.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");
    private static final UUID RX_UUID = UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159");
    private static final UUID TX_UUID = UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF");
    private static final UUID MODE_UUID = UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24");
    /**
     * Descriptor on TX that onServicesDiscovered writes with ENABLE_NOTIFICATION_VALUE so the
     * device starts sending notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Written as the single byte of the mode characteristic during setup.
     */
    private static final byte DATA_MODE = 1;
    /**
     * Upper bound on one RX write; writeBytes cuts longer data into chunks of this size.
     */
    private static final int MAX_WRITE_LENGTH = 20;

    private final BrspCallback callback;
    /**
     * Non-null from a successful connect until close; every GATT callback compares its argument
     * with it and ignores events from any other link or from one already closed.
     */
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    /**
     * Volatile because GATT callback threads write these while callers read them without the lock.
     */
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile int brspState = 0;
    private volatile int lastRssi;
    /**
     * True while one RX write awaits its onCharacteristicWrite; sendNext starts nothing while it
     * is set, so at most one chunk is in flight.
     */
    private boolean sending;
    /**
     * Pending RX chunks in send order; sendNext takes from the head.
     */
    private final LinkedList<byte[]> outputBuffer = new LinkedList<>();
    /**
     * TX bytes in arrival order, kept until readBytes or clearInputBuffer empties it.
     */
    private final ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Events from a GATT object this instance no longer holds, such as one close already
            // released, are dropped.
            if (g != gatt) {
                return;
            }
            // A failed status counts as failure whatever newState says, so fail disconnects and
            // closes.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Connection failed, status " + status);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!g.discoverServices()) {
                    fail("Service discovery did not start");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect from either side releases the GATT object and resets both states.
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (g != gatt) {
                return;
            }
            // The service and all three characteristics must be present; a missing one fails the
            // link rather than leaving it half set up.
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("Service discovery failed, status " + status);
            } else if (service == null || service.getCharacteristic(TX_UUID) == null
                    || service.getCharacteristic(RX_UUID) == null || service.getCharacteristic(MODE_UUID) == null) {
                fail("The device has no BRSP service");
            } else {
                BluetoothGattCharacteristic tx = service.getCharacteristic(TX_UUID);
                BluetoothGattDescriptor config = tx.getDescriptor(CLIENT_CONFIG_UUID);
                // setCharacteristicNotification only turns on delivery on this side; the device
                // starts notifying after the descriptor write, whose answer arrives in
                // onDescriptorWrite.
                if (!g.setCharacteristicNotification(tx, true) || config == null) {
                    fail("TX notifications could not be enabled");
                    return;
                }
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (g != gatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("TX notifications could not be enabled, status " + status);
                return;
            }
            // This class writes no other descriptor, so any successful descriptor write is taken
            // as the TX one; the mode write's answer comes back through onCharacteristicWrite.
            BluetoothGattCharacteristic mode = g.getService(SERVICE_UUID).getCharacteristic(MODE_UUID);
            mode.setValue(new byte[]{DATA_MODE});
            g.writeCharacteristic(mode);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (g != gatt) {
                return;
            }
            // Writes are told apart by characteristic: the mode write finishes setup, an RX write
            // acknowledges one chunk.
            if (MODE_UUID.equals(characteristic.getUuid())) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("Data mode could not be set, status " + status);
                    return;
                }
                // The mode event goes out before setStates, so listeners get it while getBrspState
                // is still 0.
                callback.onBrspModeChanged(Brsp.this);
                setStates(BluetoothProfile.STATE_CONNECTED, 1);
            } else if (RX_UUID.equals(characteristic.getUuid())) {
                // sending is cleared whether or not the write worked, so a failed chunk is
                // reported and the queue still moves on to the next one.
                synchronized (Brsp.this) {
                    sending = false;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    callback.onError(Brsp.this, new UnstableException("Write failed, status " + status));
                }
                callback.onSendingStateChanged(Brsp.this);
                sendNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (g != gatt || !TX_UUID.equals(characteristic.getUuid())) {
                return;
            }
            synchronized (Brsp.this) {
                // Appended under the lock so readBytes never sees a half-added notification;
                // listeners are told after the lock is released and pull the bytes with readBytes.
                byte[] value = characteristic.getValue();
                inputBuffer.write(value, 0, value.length);
            }
            callback.onDataReceived(Brsp.this);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // Failed reads are ignored, so lastRssi keeps the previous value.
            if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                lastRssi = rssi;
                callback.onRssiUpdate(Brsp.this);
            }
        }
    };

    public Brsp(BrspCallback callback) {
        this.callback = callback;
    }

    /**
     * Starts connecting; false when there is no device or a link is already open.
     */
    public boolean connect(Context context, BluetoothDevice device) {
        if (device == null || gatt != null) {
            return false;
        }
        this.device = device;
        // autoConnect false asks for a direct connection; every later event arrives through
        // gattCallback.
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            return false;
        }
        // not reported: the caller started it
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null) {
            g.disconnect();
        }
        // close runs here at once rather than waiting for the disconnected callback, which then
        // finds gatt null and is ignored.
        close();
    }

    /**
     * One of BluetoothProfile's STATE_ values: CONNECTING from connect until the BRSP link is
     * ready, then CONNECTED until it drops.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * 1 once the service is found, TX notifications are on and data mode is set, else 0.
     */
    public int getBrspState() {
        return brspState;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getLastRssi() {
        return lastRssi;
    }

    public void readRssi() {
        BluetoothGatt g = gatt;
        if (g != null) {
            g.readRemoteRssi();
        }
    }

    public void writeBytes(byte[] bytes) {
        synchronized (this) {
            // The lock keeps one call's chunks together in the queue; an empty array adds nothing.
            // If the link is not ready or a write is in flight, the chunks stay queued and
            // sendNext returns.
            for (int start = 0; start < bytes.length; start += MAX_WRITE_LENGTH) {
                // Example: 45 bytes become chunks for indexes 0 to 19, 20 to 39 and 40 to 44, that
                // is 20, 20 and 5 bytes.
                outputBuffer.add(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + MAX_WRITE_LENGTH)));
            }
        }
        sendNext();
    }

    /**
     * Drains the input buffer; null when it is empty.
     */
    public synchronized byte[] readBytes() {
        if (inputBuffer.size() == 0) {
            return null;
        }
        // toByteArray returns a copy, so resetting afterwards leaves the returned array intact.
        byte[] bytes = inputBuffer.toByteArray();
        inputBuffer.reset();
        return bytes;
    }

    /**
     * Counts queued bytes, not chunks; the chunk being written has already been taken from the
     * queue, so it is not counted.
     */
    public synchronized int getOutputBufferCount() {
        int count = 0;
        for (byte[] chunk : outputBuffer) {
            count += chunk.length;
        }
        return count;
    }

    public synchronized void clearOutputBuffer() {
        outputBuffer.clear();
    }

    public synchronized int getInputBufferCount() {
        return inputBuffer.size();
    }

    public synchronized void clearInputBuffer() {
        inputBuffer.reset();
    }

    private void sendNext() {
        BluetoothGatt g;
        BluetoothGattCharacteristic rx;
        synchronized (this) {
            g = gatt;
            // The check, taking the head chunk into RX's value and setting sending all happen
            // under one lock, so two threads can never both start a write.
            if (sending || brspState != 1 || g == null || outputBuffer.isEmpty()) {
                return;
            }
            rx = g.getService(SERVICE_UUID).getCharacteristic(RX_UUID);
            rx.setValue(outputBuffer.poll());
            sending = true;
        }
        callback.onSendingStateChanged(this);
        // If the stack refuses the write no acknowledgment will come, so sending is cleared here
        // to let a later sendNext start again.
        if (!g.writeCharacteristic(rx)) {
            synchronized (this) {
                sending = false;
            }
        }
    }

    /**
     * Reports a failure to set the link up and drops the link.
     */
    private void fail(String message) {
        // The error goes out before disconnect, so listeners hear the cause before the state
        // change.
        callback.onError(this, new UnstableException(message));
        disconnect();
    }

    private void close() {
        BluetoothGatt g;
        // gatt is taken and cleared under the lock so sendNext sees the link gone at once; a
        // second close finds null and, with states unchanged, reports nothing.
        synchronized (this) {
            g = gatt;
            gatt = null;
            sending = false;
        }
        if (g != null) {
            g.close();
        }
        setStates(BluetoothProfile.STATE_DISCONNECTED, 0);
    }

    /**
     * Sets both states before telling of either, so a callback never reads a half-changed link.
     */
    private void setStates(int newConnectionState, int newBrspState) {
        // Only states that moved are reported; e.g. a close after the link was ready reports BRSP
        // 1 to 0, then CONNECTED to DISCONNECTED.
        boolean connectionChanged = connectionState != newConnectionState;
        boolean brspChanged = brspState != newBrspState;
        connectionState = newConnectionState;
        brspState = newBrspState;
        if (brspChanged) {
            callback.onBrspStateChanged(this);
        }
        if (connectionChanged) {
            callback.onConnectionStateChanged(this);
        }
    }
}
