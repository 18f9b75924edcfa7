package kmi.tools;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPort;
import Serialio.SerialPortLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/** 
 * This class maintains a simple serial port connection.  
 * The inner class CTSSerOutputStream handles hardware flow control internally.
 * If CTS is not asserted, it waits until it is before writing.
 * 
 * @see Serialio.SerialPort */

public class SimpleSerialPort extends DataConnection {

    private InputStream    _inputStream        = null;
    private boolean        _useDTR             = false;
    /**
     * Set only by an 'H' flow character; it selects the CTS-watching output stream and changes
     * isRxReady() and isTxReady().
     */
    private boolean        _hwFlowCtrl         = false;
    private int            _baud               = 0;
    private int            _rxTimeoutMS        = 0;
    private int            _txTimeoutMS        = 0;
    private OutputStream   _outputStream       = null;
    private SerialConfig   _serialConfig       = null;
    private SerialPortLocal _serialPort         = null;
    private String         _comPort            = null;
    private String         _dataParityStopFlow = null;

    /**
     * Constructor
     * 
     * @param String comPort COM1 or /dev/.. or SIO1
     * @param int baud initial baud rate.. must be supported by platform
     * @param String dataParityStopFlow 8N1, 7E1, etc.
     * @param boolean useDTR true to assert DTR, otherwise false.
     * @param int rxTimeoutMS receive timeout, 0 to disable
     * @param int txTimeoutMS transmit timeout, 0 to disable
     */
    public SimpleSerialPort(String comPort, int baud, String dataParityStopFlow,
                            boolean useDTR, int rxTimeoutMS, int txTimeoutMS) {
        
        _comPort = comPort;
        _baud = baud;
        // Upper-cased once here; it is the form parsed by setParams() and shown by toString().
        _dataParityStopFlow = dataParityStopFlow.toUpperCase();
        _useDTR = useDTR;

        // This is the only call to setParams(), so the port format is fixed at construction and
        // every connect() reuses it.
        setParams(_baud, _dataParityStopFlow);

        _rxTimeoutMS = rxTimeoutMS;
        _txTimeoutMS = txTimeoutMS;
    }

    /**
     * Constructor, same as previous but no timeouts
     * 
     * @param String comPort COM1 or /dev/.. or SIO1
     * @param int baud initial baud rate.. must be supported by platform
     * @param String dataParityStopFlow 8N1, 7E1, etc.
     */
    public SimpleSerialPort(String comPort, int baud, String dataParityStopFlow) {
        this(comPort, baud, dataParityStopFlow, false, 0, 0);
    }

    /**
     * Parses "<data><parity><stop><flow>", e.g. "7E1H" gives data code 2, parity 2, stop code 0,
     * handshake 2 and CTS monitoring.
     */
    private void setParams(int baud, String dataParityStopFlow) {

        _serialConfig = new SerialConfig(_comPort);

        // Serialio bit rate codes
        int bitRateCode = 7;

        switch (_baud) {
        case 110:
            bitRateCode = 0;
            break;
        case 150:
            bitRateCode = 1;
            break;
        case 300:
            bitRateCode = 2;
            break;
        case 1200:
            bitRateCode = 4;
            break;
        case 2400:
            bitRateCode = 5;
            break;
        case 4800:
            bitRateCode = 6;
            break;
        case 9600:
            bitRateCode = 7;
            break;
        case 19200:
            bitRateCode = 8;
            break;
        case 38400:
            bitRateCode = 9;
            break;
        case 57600:
            bitRateCode = 10;
            break;
        case 115200:
            bitRateCode = 11;
            break;
        case 230400:
            bitRateCode = 12;
            break;
        default:
            break;
        }

        _serialConfig.setBitRate(bitRateCode);

        // The flow character is required: a three-character string such as "8N1" sets only the bit
        // rate.
        if (dataParityStopFlow.length() < 4) {
            // invalid format, don't configure
            return;
        }

        byte[] daspf = dataParityStopFlow.getBytes();

        // Serialio data-bit codes: '7' maps to 2 and '8' to 3.
        int dataBits = 8;

        switch (daspf[0]) {
        case '7':
            dataBits = 2;
            break;
        case '8':
            dataBits = 3;
            break;
        }

        _serialConfig.setDataBits(dataBits);

        // Parity codes: N is 0, O is 1 and E is 2; any other character sends 0.
        int parity = 0;

        switch (daspf[1]) {
        case 'N':
        case 'n':
            parity = 0;
            break;
        case 'O':
        case 'o':
            parity = 1;
            break;
        case 'E':
        case 'e':
            parity = 2;
            break;
        }

        _serialConfig.setParity(parity);

        // Stop-bit codes: '1' is 0 and '2' is 1; any other character sends 0.
        int stopBits = 0;

        switch (daspf[2]) {
        case '1':
            stopBits = 0;
            break;
        case '2':
            stopBits = 1;
            break;
        }

        _serialConfig.setStopBits(stopBits);

        // Handshake is written only for S, H or N (codes 1, 2 and 0); any other character leaves
        // SerialConfig's handshake untouched.
        int handshakeSet = 0;
        int handshakeVal = 0;

        switch (daspf[3]) {
        case 'S':
        case 's':
            handshakeVal = 1;
            handshakeSet = 1;
            break;
        case 'H':
        case 'h':
            handshakeVal = 2;
            handshakeSet = 1;
            _hwFlowCtrl = true;
            break;
        case 'N':
        case 'n':
            handshakeVal = 0;
            handshakeSet = 1;
            break;
        default:
            break;
        }

        if (handshakeSet != 0) {
            _serialConfig.setHandshake(handshakeVal);
        }
    }

    /** 
     * Changes timeouts on existing, connected ports
     * 
     * @param int rxTimeoutMS receive timeout, 0 to disable
     * @param int txTimeoutMS transmit timeout, 0 to disable
     * @throws IOException 
     */
    public synchronized void setTimeouts(int rxTimeoutMS, int txTimeoutMS) throws IOException {
        
        // Stored even when not connected, so the next connect() applies them.
        _rxTimeoutMS = rxTimeoutMS;
        _txTimeoutMS = txTimeoutMS;
        
        // The casts hold because connect() only ever stores SerInputStream and SerOutputStream
        // here.
        if (_inputStream != null) {
            ((SerInputStream)_inputStream).setRcvTimeout(_rxTimeoutMS);
        }
        if (_outputStream != null) {
            ((SerOutputStream)_outputStream).setWriteTimeout(_txTimeoutMS);
        }
    }

    /**
     * @throws IOException if connect failed and disconnect called to release any resources allocated.
     */
    @Override
    public synchronized void connect() throws Exception {

        try {

            // Any IOException from here on goes through disconnect() so that a partly opened port
            // is released.
            _serialPort = new SerialPortLocal(_serialConfig);

            // RTS is raised only without hardware flow control; a failure to set it is ignored.
            if (!_hwFlowCtrl) {
                // no hardware flow control, so initialize RTS
                try {
                    _serialPort.setRTS(true);
                }
                catch (IOException ex) {
                }
            }

            if (_useDTR) {
                try {
                    _serialPort.setDTR(true);
                }
                catch (IOException ex) {
                }
            }

            SerOutputStream outputStream = null;
            SerInputStream inputStream = null;

            // With hardware flow, every write and flush waits for CTS on its own.
            if (_hwFlowCtrl) {
                // we'll monitor CTS ourselves to manage hardw flow ctrl
                outputStream = new CTSSerOutputStream(_serialPort);
            }
            else {
                outputStream = new SerOutputStream(_serialPort);
            }
            
            inputStream = new SerInputStream(_serialPort);
            
            inputStream.setNativeBlock(true);

            // A timeout of 0 or less is not applied on connect.
            if (_rxTimeoutMS > 0) {
                inputStream.setRcvTimeout(_rxTimeoutMS);
            }

            if (_txTimeoutMS > 0) {
                outputStream.setWriteTimeout(_txTimeoutMS);
            }
            
            // Fields are assigned only after every stream step has succeeded.
            _outputStream = outputStream;
            _inputStream = inputStream;
        }
        catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /** Disconnect */
    @Override
    public synchronized void disconnect() {
        
        // Each close is attempted on its own and failures are ignored, so the port close is always
        // reached.
        if (_outputStream != null) {
            
            try {
                ((SerOutputStream)_outputStream).flushAbort();
                _outputStream.close();
            }
            catch (IOException e) {
            }
        }
        
        if (_inputStream != null) {
            
            try {
                ((SerInputStream)_inputStream).abort();
                _inputStream.close();
            }
            catch (IOException e) {
            }
        }

        if (_serialPort != null) {

            // DTR is dropped only when this object raised it on connect.
            if (_useDTR) {
                // de-assert DTR
                try {
                    _serialPort.setDTR(false);
                }
                catch (IOException ex) {
                }
            }

            try {
                _serialPort.close();
            }
            catch (IOException e) {

            }
        }
        
        // Only _serialPort is cleared; isConnected() depends on it alone, and the stream fields
        // keep their closed objects.
        _serialPort = null;
    }

    @Override
    public boolean isConnected() {
        return (_serialPort != null);
    }

    @Override
    public InputStream getInputStream() {
        return _inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return _outputStream;
    }

    @Override
    public boolean isRxReady() {

        if (isConnected()) {

            // With hardware flow this returns the inverse of CTS; a failed CTS read counts as
            // ready.
            if (_hwFlowCtrl) {
                try {
                    return !_serialPort.sigCTS();
                }
                catch (IOException e) {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTxReady() {

        if (isConnected()) {

            // A failed CTS read counts as ready, so sending is still attempted.
            if (_hwFlowCtrl) {
                // CTS must be on to allow sending
                try {
                    return _serialPort.sigCTS();
                }
                catch (IOException e) {
                    return true;
                }
            }
            else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBreakSupported() {
        return true;
    }

    @Override
    public void sendBreak(int breakMS) throws IOException {

        // The break is silently skipped when not connected or when CTS is off under hardware flow.
        if (isTxReady()) {
            _serialPort.sendBreak(breakMS);
        }
    }

    @Override
    public String toString() {

        return new String(_comPort + " " + _baud + " " + _dataParityStopFlow + " "
                          + _rxTimeoutMS + " " + _txTimeoutMS);
    }

    /** @return the SerialPort object */
    public SerialPort getSerialPort() {
        return _serialPort;
    }

    /**
     * A CTSSerOutputStream handles hardware flow control internally.  If CTS is not asserted, it 
     * waits until it is asserted before writing or flushing.
     */
    static class CTSSerOutputStream extends SerOutputStream {

        /**
         * Poll interval in milliseconds while waiting for CTS.
         */
        private final int _napMS;

        /** Ctor */
        public CTSSerOutputStream(SerialPort port) throws IOException {
            
            super(port);
            _napMS = 40;  // bit rate dependent --- could vary by baud rate
        }

        @Override
        public void write(int data) throws IOException {

            try {
                // wait until CTS asserted
                for (;;) {
                    if (sp.sigCTS()) {
                        super.write(data);
                        break;
                    }
                    Thread.sleep(_napMS);
                }
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public void write(byte[] data) throws IOException {

            try {
                // wait until CTS asserted
                for (;;) {
                    if (sp.sigCTS()) {
                        super.write(data);
                        break;
                    }
                    Thread.sleep(_napMS);
                }
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public void write(byte[] data, int offset, int len) throws IOException {

            try {
                // wait until CTS asserted
                for (;;) {
                    if (sp.sigCTS()) {
                        super.write(data, offset, len);
                        break;
                    }
                    Thread.sleep(_napMS);
                }
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public void flush() throws IOException {

            try {
                // wait until CTS asserted
                for (;;) {
                    if (sp.sigCTS()) {
                        super.flush();
                        break;
                    }
                    Thread.sleep(_napMS);
                }
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
    }
}
