package kmi.tools;

import java.io.IOException;

/**
 * This class implements simple Hayes-style modem dialing out.
 * 
 * @see SimpleSerialPort
 */
public class SimpleModem extends SimpleSerialPort {

    /**
     * Pacing in milliseconds handed to ModemIO for every command, and the pause after the escape
     * sequence on hangup.
     */
    private final int     _pacingMS        = 100;

    private int           _connectTimeoutMS = 0;
    private String        _initStr          = null;
    private String        _dialStr          = null;
    private String        _phNum            = null;

    /**
     * Ctor specifying parameters of serial port
     * 
     * @param String comPort COM1 or /dev/.. or SIO1
     * @param int baud 
     * @param String dataParityStopFlow 8N1, 7E1, etc.
     * @param int rxTimeoutMS 
     * @param int txTimeoutMS 
     * @param int connectTimeoutMS milliseconds to establish connection
     * @param String initStr string to initialize modem
     * @param String dialStr string to dial
     * @param String phNum phone number to dial
     */
    public SimpleModem(String comPort, int baud, String dataParityStopFlow,
                       int rxTimeoutMS, int txTimeoutMS, int connectTimeoutMS,
                       String initStr, String dialStr, String phNum) {
        
        super(comPort, baud, dataParityStopFlow, true, rxTimeoutMS, txTimeoutMS);
        
        _connectTimeoutMS = connectTimeoutMS;
        _initStr = initStr;
        _dialStr = dialStr;
        _phNum = phNum;
    }

    /**
     * @throws IOException if the modem is not ready or the serial port could not be opened.
     */
    @Override
    public synchronized void connect() throws Exception {

        super.connect();

        UserMsg.debug("Modem serial port connected");

        // Lets the port settle for 200 ms before isTxReady() samples CTS.
        Thread.sleep(200);

        if (isTxReady()) {

            ModemIO modemIO = new ModemIO(getInputStream(), getOutputStream());
            
            UserMsg.debug("Modem init: " + _initStr);
            
            modemIO.writeCommand(_initStr, _pacingMS);
            
            // Gives the modem one second to act on the init string before the dial command
            // follows.
            Thread.sleep(1000);
            
            // No separator is inserted, so the dial string must end exactly where the number
            // begins.
            String cmd = _dialStr + _phNum;
            
            UserMsg.debug("Modem dial: " + cmd);
            
            modemIO.writeCommand(cmd, _pacingMS);

            UserMsg.debug("Modem waiting for remote connect");

            try {
                modemIO.waitForText("CONNECT", _connectTimeoutMS);
            }
            catch (IOException e) {
                // A failed dial hangs up and closes the port before the error reaches the caller.
                disconnect();
                throw e;
            }

            // read what's likely premature data from remote end.. purge buffer of this
            byte[] buf = new byte[128];
            
            try {
                // Discards up to 128 bytes arriving within one second; a timeout only means
                // nothing was waiting.
                modemIO.read(buf, 0, buf.length, 1000);
            }
            catch (IOTimeoutException e) {
            }

            UserMsg.debug("Modem connected: " + new String(buf));
        }
        else {
            // Calls the base disconnect directly, skipping the hangup sequence, since the modem is
            // not accepting commands.
            super.disconnect();
            throw new IOException("Modem not ready.");
        }
    }

    /** Disconnect */
    @Override
    public synchronized void disconnect() {
        
        if (isConnected()) {
            
            try {
                
                // Escape to command mode
                UserMsg.debug("Modem hangup");
                ModemIO modemIO = new ModemIO(getInputStream(), getOutputStream());
                // "+++" followed by a pause is the Hayes escape from data mode to command mode,
                // which ATH0 needs in order to hang up.
                modemIO.pacedWrite("+++", _pacingMS);
                
                Misc.sleep(_pacingMS);
                
                // Hangup
                modemIO.writeCommand("ATH0", _pacingMS);
            }
            catch (IOException e) {
                // ignore exceptions.. we're disconnecting anyway
            }
            super.disconnect();
        }
    }

} // end SimpleModem class
