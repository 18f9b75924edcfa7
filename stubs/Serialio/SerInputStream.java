// Stand-in for the Serialio serial-port library (commercial, not served by any registry).
// Reads a port opened as a device file; a read waits for data, up to the receive timeout if one is set.
package Serialio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

public class SerInputStream extends FilterInputStream {

    private volatile boolean _aborted = false;
    private int _rcvTimeoutMS = 0;

    public SerInputStream(SerialPort port) throws IOException {
        super(port.in);
        port.checkOpen();
    }

    public void setRcvTimeout(int rcvTimeoutMS) {
        _rcvTimeoutMS = rcvTimeoutMS;
    }

    /** Reads always wait here, in Java, so that abort() and the timeout can end them. */
    public void setNativeBlock(boolean nativeBlock) {
    }

    /** Ends a waiting read, and every later one. */
    public void abort() {
        _aborted = true;
    }

    @Override
    public int read() throws IOException {
        waitForData();
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        waitForData();
        return in.read(b, off, Math.min(len, available()));
    }

    private void waitForData() throws IOException {
        long endTime = System.currentTimeMillis() + _rcvTimeoutMS;
        while (available() < 1) {
            if (_aborted) {
                throw new InterruptedIOException("Read aborted.");
            }
            if (_rcvTimeoutMS > 0 && System.currentTimeMillis() >= endTime) {
                throw new InterruptedIOException("Receive timeout.");
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }
}
