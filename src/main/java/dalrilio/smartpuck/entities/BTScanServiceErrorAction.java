/*
 * RxJava error callback that forwards a Throwable to the held BTScanService's onScanFailure.
 */
package dalrilio.smartpuck.entities;

import rx.functions.Action1;

final class BTScanServiceErrorAction implements Action1 {
    private final Object service;

    private final void handleError(Object error) {
        ((BTScanService) service).onScanFailure((Throwable) error);
    }

    public BTScanServiceErrorAction(Object service) {
        this.service = service;
    }

    @Override
    public final void call(Object error) {
        // Both casts fail with ClassCastException on wrong types.
        handleError(error);
    }
}
