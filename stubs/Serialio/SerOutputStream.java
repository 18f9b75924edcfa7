// Stand-in for the Serialio serial-port library (commercial, not served by any registry).
// Writes to a port opened as a device file; writes are not buffered, so there is nothing to abort.
package Serialio;

import java.io.FilterOutputStream;
import java.io.IOException;

public class SerOutputStream extends FilterOutputStream {

    protected SerialPort sp;

    public SerOutputStream(SerialPort port) throws IOException {
        super(port.out);
        port.checkOpen();
        sp = port;
    }

    /** Kept; a write to a device file does not time out. */
    public void setWriteTimeout(int writeTimeoutMS) {
    }

    public void flushAbort() {
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
