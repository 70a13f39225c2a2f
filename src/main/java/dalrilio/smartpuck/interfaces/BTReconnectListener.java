/*
 * Callback given a found device and its puck side; returns a boolean.
 */
package dalrilio.smartpuck.interfaces;

import com.polidea.rxandroidble.RxBleDevice;

public interface BTReconnectListener {
    public boolean onDeviceFoundForReconnect(RxBleDevice btDevice, Boolean isLeft);
}
