package kmi.tools;

/**
 *  Interface to be implemented for receiving message text.
 */
public interface StringCallback {
    /**
     * Receives one piece of message text per call.
     */
    void handle(String s);
}
