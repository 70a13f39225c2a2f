package dalrilio.smartpuck.brsp;

/**
 * Events of a Brsp link. Each method does nothing by default; they may be called on a binder
 * thread.
 */
public abstract class BrspCallback {

    public void onBrspModeChanged(Brsp brsp) {
    }

    public void onBrspStateChanged(Brsp brsp) {
    }

    public void onSendingStateChanged(Brsp brsp) {
    }

    public void onConnectionStateChanged(Brsp brsp) {
    }

    public void onDataReceived(Brsp brsp) {
    }

    /**
     * Gets an UnstableException for setup failures, which drop the link, and for failed RX writes,
     * which do not.
     */
    public void onError(Brsp brsp, Exception e) {
    }

    public void onRssiUpdate(Brsp brsp) {
    }
}
