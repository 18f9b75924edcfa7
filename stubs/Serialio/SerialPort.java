// Stand-in for the Serialio serial-port library (commercial, not served by any registry).
// A port opened as a device file (a tty or a pseudo-terminal): it has no modem lines, so CTS
// always answers true and RTS, DTR and break change nothing.
package Serialio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPort {

    FileInputStream in;
    FileOutputStream out;
    boolean open;

    public boolean sigCTS() throws IOException {
        checkOpen();
        return true;
    }

    public void setRTS(boolean on) throws IOException {
        checkOpen();
    }

    public void setDTR(boolean on) throws IOException {
        checkOpen();
    }

    public void sendBreak(int breakMS) throws IOException {
        checkOpen();
    }

    public void close() throws IOException {
        open = false;
        try {
            in.close();
        }
        finally {
            out.close();
        }
    }

    void checkOpen() throws IOException {
        if (!open) {
            throw new IOException("Serial port closed.");
        }
    }
}
