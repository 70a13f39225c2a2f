/*
 * RxJava callback that hands each emitted ScanResult to the held BTScanService through
 * addScanResult.
 */
package dalrilio.smartpuck.entities;

import com.polidea.rxandroidble.scan.ScanResult;

import rx.functions.Action1;

final class BTScanServiceResultAction implements Action1 {
    private final Object service;

    private final void handleScanResult(Object result) {
        ((BTScanService) service).addScanResult((ScanResult) result);
    }

    public BTScanServiceResultAction(Object service) {
        this.service = service;
    }

    @Override
    public final void call(Object result) {
        // Called once per emission; the untyped argument is cast to ScanResult.
        handleScanResult(result);
    }
}
