// Stand-in for the Serialio serial-port library (commercial, not served by any registry).
// Keeps the settings SimpleSerialPort computes; a port opened as a device file applies none of them.
package Serialio;

public class SerialConfig {

    String portName;
    int bitRate;
    int dataBits;
    int parity;
    int stopBits;
    int handshake;

    public SerialConfig(String portName) {
        this.portName = portName;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

    public void setHandshake(int handshake) {
        this.handshake = handshake;
    }
}
