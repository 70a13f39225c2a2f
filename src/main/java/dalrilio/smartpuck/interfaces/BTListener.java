/*
 * Extends the connection callbacks with scan events: updated result lists, a recognized device for
 * a puck side, scanning turning on or off, and scan errors.
 */
package dalrilio.smartpuck.interfaces;

import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.scan.ScanResult;

import java.util.List;

public interface BTListener extends BTConnectionListener{
    public void onScanResultsUpdated(List<ScanResult> scanResults);
    public void onKnownDeviceFound(RxBleDevice knownDevice, Boolean isLeft);
    public void onScanningStateChanged(boolean isScanning);
    public void onScanError(Throwable error, String errorMessage);
}
