/*
 * RxJava no-argument action that calls stopScan on the held BTScanService when invoked.
 */
package dalrilio.smartpuck.entities;

import rx.functions.Action0;

final class BTScanServiceStopAction implements Action0 {
    private final Object service;

    private final void callService() {
        ((BTScanService) service).stopScan();
    }

    /**
     * The service is kept untyped and cast only at call time.
     */
    public BTScanServiceStopAction(Object service) {
        this.service = service;
    }

    @Override
    public final void call() {
        callService();
    }
}
