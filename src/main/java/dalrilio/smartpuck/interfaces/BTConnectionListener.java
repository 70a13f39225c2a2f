package dalrilio.smartpuck.interfaces;

import com.polidea.rxandroidble.RxBleConnection;

/**
 * Callbacks for a single BLE connection; isConnected reports the link state when the event
 * happens.
 */
public interface BTConnectionListener {
    public void onConnectionReceived(RxBleConnection rxBleConnection, Boolean isConnected);
    public void onConnectionStateChange(RxBleConnection.RxBleConnectionState connectionState, Boolean isConnected);
    public void onConnectionFailure(String macAddress, Boolean isConnected);
}
