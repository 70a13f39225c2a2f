package dalrilio.smartpuck.interfaces;

import com.polidea.rxandroidble.RxBleConnection;

/**
 * Callbacks for a single BLE connection; isLeft tells on which puck side the event
 * happens.
 */
public interface BTConnectionListener {
    public void onConnectionReceived(RxBleConnection rxBleConnection, Boolean isLeft);
    public void onConnectionStateChange(RxBleConnection.RxBleConnectionState connectionState, Boolean isLeft);
    public void onConnectionFailure(String message, Boolean isLeft);
}
