/*
 * Defers a BTConnector's connectBrsp call by wrapping it in a Runnable.
 */
package dalrilio.smartpuck.entities;

final class BTConnectorRunnable implements Runnable {
    private final Object connector;

    private final void runConnectorAction() {
        ((BTConnector) connector).connectBrsp();
    }

    public BTConnectorRunnable(Object connector) {
        this.connector = connector;
    }

    @Override
    public final void run() {
        // An object that is not a BTConnector throws ClassCastException here.
        runConnectorAction();
    }
}
