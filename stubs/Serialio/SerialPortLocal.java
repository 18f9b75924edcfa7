// Stand-in for the Serialio serial-port library (commercial, not served by any registry).
// Opens the configured port name as a device file (/dev/ttyS0, a pseudo-terminal...) for reading and writing.
package Serialio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPortLocal extends SerialPort {

    public SerialPortLocal(SerialConfig config) throws IOException {
        in = new FileInputStream(config.portName);
        try {
            out = new FileOutputStream(config.portName);
        }
        catch (IOException e) {
            in.close();
            throw e;
        }
        open = true;
    }
}
