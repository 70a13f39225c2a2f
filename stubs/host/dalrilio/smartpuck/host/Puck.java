package dalrilio.smartpuck.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a puck, the BLE device the app pairs, on the Robolectric host. It advertises the
 * BRSP service and its name while in range, serves BRSP on each gatt the app opens, and answers
 * the app's commands on TX from its own state: pump on or off, vacuum setting (0..20), actual
 * pressure (the setting while on, else 0) and battery voltage.
 */
public class Puck {

    static final UUID SERVICE = UUID.fromString("DA2B84F1-6279-48DE-BDC0-AFBEA0226079");
    static final UUID RX = UUID.fromString("BF03260C-7205-4C25-AF43-93B1C299D159");
    static final UUID TX = UUID.fromString("18CDA784-4BD3-4370-85BB-BFED91EC86AF");
    static final UUID MODE = UUID.fromString("A87988B9-694C-479C-900E-95DFA6C00A24");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final String name;
    public boolean on = true;
    public int setting = 8;
    public float volts = 3.9f;
    /** While false the puck takes writes and answers nothing. */
    public boolean answering = true;

    private final BluetoothDevice device;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final StringBuilder command = new StringBuilder();
    private boolean inRange;
    private ScanResult advertisement;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;

    public Puck(String mac, String name) {
        this.mac = mac;
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    public void comeInRange() {
        inRange = true;
        advertise();
    }

    public void goOutOfRange() {
        inRange = false;
        scanResults().remove(advertisement);
        final BluetoothGatt link = gatt;
        gatt = null;
        if (link != null) {
            radio.post(() -> shadowOf(link).notifyDisconnection(mac));
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Actual pressure: the vacuum setting while the pump is on. */
    public int pressure() {
        return on ? setting : 0;
    }

    /** Replaces the advertisement with a fresh one, seen by the scans that start from now on. */
    private void advertise() {
        scanResults().remove(advertisement);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(17);
        record.write(0x07); // complete list of 128-bit service UUIDs
        record.write(uuid.array(), 0, 16);
        record.write(name.length() + 1);
        record.write(0x09); // complete local name
        record.write(name.getBytes(), 0, name.length());
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(advertisement);
    }

    private Set<ScanResult> scanResults() {
        return ReflectionHelpers.getField(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
    }

    /** Serves BRSP on a gatt the app opened; the link comes up only while in range. */
    private void serve(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(MODE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);

        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app));
        gatt = newGatt;
        command.setLength(0);
        radio.post(() -> shadow.notifyConnection(mac));
    }

    /** Reads one written chunk; each command ends with "\r". */
    private void receive(byte[] bytes) {
        for (byte b : bytes) {
            if (b != '\r') {
                command.append((char) b);
                continue;
            }
            String text = command.toString();
            command.setLength(0);
            if (text.equals("3")) {
                answer(String.format(Locale.US, "3 %.2f", volts));
            } else if (text.equals("4")) {
                answer(String.format(Locale.US, "4 %02d", pressure()));
            } else if (text.matches("6[01]?|5[0-9][0-9]")) {
                if (text.startsWith("5")) {
                    setting = Math.max(0, Math.min(20, Integer.parseInt(text.substring(1))));
                } else if (text.length() == 2) {
                    on = text.equals("61");
                }
                answer(String.format(Locale.US, "6 %d %02d", on ? 1 : 0, setting));
            }
        }
    }

    /**
     * Notifies one reply on TX, as a later radio event: the round trip takes real time, so the
     * app's clock sees the reply after its write.
     */
    private void answer(final String reply) {
        final BluetoothGatt link = gatt;
        radio.post(() -> {
            if (!answering || !inRange || link != gatt) {
                return;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = reply.getBytes();
            tx.setValue(bytes);
            app.onCharacteristicChanged(link, tx, bytes);
        });
    }

    /** The app's gatt callback, with the writes to RX also reaching the puck. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] written = characteristic.getValue();
            app.onCharacteristicWrite(g, characteristic, status);
            if (RX.equals(characteristic.getUuid()) && g == gatt) {
                receive(written);
            }
        }
    }
}
