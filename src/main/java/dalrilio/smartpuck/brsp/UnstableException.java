package dalrilio.smartpuck.brsp;

/**
 * A failure of the BRSP link: a GATT operation that answered with a failure status, or a device
 * without the BRSP service.
 */
public class UnstableException extends Exception {

    /**
     * Only a message is kept, with no cause.
     */
    public UnstableException(String message) {
        super(message);
    }
}
