/*
 * Exception receive throws for a bad frame length, which ReadWorker logs instead of reconnecting.
 */
package kmi.tools;

import java.io.IOException;

/**
 * Signals malformed incoming message data.
 *
 */
public class MessengerException extends IOException {

    public MessengerException() {
        super();
    }

    public MessengerException( String s) {
        super( s);
    }
}
