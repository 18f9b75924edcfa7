package kmi.tools;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * XModem implements the X_MODEM protocol for downloading files
 * from, or uploading files to, a serial data connection.
 *
 */

public class XModem
{
    // transfer modes
    static final int CRC_MODE = 1;
    static final int CKS_MODE = 2;

    // timeouts
    static final int TMO_MS = 40000; // 40 sec.
    static final int SYNC_TMO_MS = 1000;  // 1 sec.
    static final int PKT_TMO_MS = 2000;   // 2 secs.

    // consecutive error limits
    static final int PKT_FAILURES = 30;

    // responses from receiver
    static final int RESP_CRC = 1;
    static final int RESP_NAK = 2;
    static final int RESP_ERR = 3;
    static final int RESP_CAN = 4;
    static final int RESP_ACK = 5;

    // X_MODEM control characters
    static final int SOH = 0x01;
    static final int STX = 0x02;
    static final int EOT = 0x04;
    static final int ACK = 0x06;
    static final int NAK = 0x15;
    static final int CAN = 0x18;

    // serial connection for data transfers
    DataConnection _con = null;
    InputStream _in = null;
    OutputStream _out = null;

    // callback for handling progress messages
    StringCallback _progressCallback = null;

    // X_MODEM transfer mode
    int _mode = CRC_MODE;

    // block size (128 for X_MODEM, 1024 for X_MODEM 1K)
    int _blockSize = 128;

    // error determined during last call to send() or receive()
    String _error = null;

    // output file stream used during file transfers
    FileOutputStream _outFile = null;

    /**
     * Construct a new XModem instance.
     *
     * @param con DataConnection instance for transferring data.
     * @param progress optional callback for progress message reports.
     */

    public XModem(DataConnection con, StringCallback progress)
    {
        _con = con;
        _progressCallback = progress;
        _mode = CRC_MODE;
        _blockSize = 128;
        _error = null;
    }

    /**
     * Construct a new XModem instance. This will not callback for progress messages.
     *
     * @param con DataConnection instance for transferring data.
     */

    public XModem(DataConnection con)
    {
        this(con,null);
    }

    /**
     * Switch to use 1024 byte block size during transfers.
     */

    public void set1024()
    {
        // Only send() uses _blockSize; receive() always expects 128-byte blocks.
        _blockSize = 1024;
    }

    /**
     * Send a file.
     *
     * Wait for X_MODEM synchronization from the remote receiver, then
     * send the requested file through the connection. This operation
     * will not block indefinitely, i.e., a response from the receiver
     * is required within specified timeouts.
     *
     * @param fileName The path of file to send.
     *
     * @return true if file sent successfully, false if not.
     */

    public boolean send(String fileName)
    {
        _error = null;

        if ( _con == null )
        {
            _error = "No data connection defined";
            reportProgress(_error);
            return false;
        }

        // make sure we are still connected up to the transceiver

        if ( !_con.isConnected() )
        {
            _error = "No longer connected";
            reportProgress(_error);
            // Dropping _con makes every later send() or receive() on this instance fail with "No
            // data connection defined".
            _con = null;
            return false;
        }

        // allocate block storage

        byte buffer[] = new byte[2048];

        // get the connection's input and output streams

        _in = _con.getInputStream();
        _out = _con.getOutputStream();

        // attempt to flush out data,
        // and prepare for text send

        reportProgress("Checking connection");

        try
        {
            checkTxReady();
            _out.write('\r');
            _out.flush();
        }
        catch ( IOException ie )
        {
            _error = "Data connection no longer available";
            reportProgress(_error);
            _con = null;
            return false;
        }

        FileInputStream inFile = null;

        try
        {
            inFile = new FileInputStream(fileName);
        }
        catch ( FileNotFoundException fe )
        {
            _error = "Sender unable to open file: "+fileName+" - "+fe;
            reportProgress(_error);
            return false;
        }

        // now, wait for synchronization

        reportProgress("Waiting for XModem sync");

        int num_starts = 0;

        // Each C or NAK counts toward the three starts, and the last one decides the mode. An ACK
        // here is neither counted nor fatal, and each wait may take up to TMO_MS.
        while ( num_starts < 3 )
        {
            switch ( getResponse() )
            {
                case RESP_CRC:
                    _mode = CRC_MODE;
                    num_starts += 1;
                    break;
                case RESP_NAK:
                    _mode = CKS_MODE;
                    num_starts += 1;
                    break;
                case RESP_ERR:
                case RESP_CAN:   // all failures, stop
                    closeFile(inFile);
                    return false;
            }
        }

        // getting here implies num_starts == 3,
        // meaning we have synchronized...
        // we do not bother counting further starts

        int block_number = 1;
        int num_read = 0;
        int num_sent = 0;
        boolean eot = false;

        // Packet length is the marker, number, complement and data plus the check bytes. With
        // 128-byte blocks that is 133 in CRC mode and 132 in checksum mode; with 1024-byte blocks
        // it is 1029, which fits the 2048-byte buffer.
        int pkt_size = _blockSize + 3; // header & control bytes

        if ( _mode == CKS_MODE )
        {
            pkt_size += 1;  // CKS mode = one byte checksum
        }
        else
        {
            pkt_size += 2;  // CRC_MODE = 2 byte CRC value
        }

        // now go through file blocks until end-of-file

        boolean read_data = true;
        // Sized once from _blockSize, so a later set1024() does not affect a send already in
        // progress.
        byte buf[] = new byte[_blockSize];

        try
        {
            while ( !eot )
            {
                if ( read_data )
                {
                    if ( (num_read = inFile.read(buf)) <= 0 )
                    {
                        // end of data in file, we need to send an EOT
                        try
                        {
                            // Three EOTs are written and the loop ends. No reply to them is read,
                            // and send() then returns true.
                            checkTxReady();
                            _out.write(EOT);
                            _out.write(EOT);
                            _out.write(EOT);
                        }
                        catch ( IOException e )
                        {
                            _error = "Data connection lost at EOT";
                            reportProgress(_error);
                            _con = null;
                            closeFile(inFile);
                            return false;
                        }
                        eot = true;
                        break;
                    }
                }
                else
                {
                    // After a NAK, buf and num_read are kept, so the same data goes out again
                    // under the same block_number.
                    read_data = true;
                }

                // not end-of-file, send current data block
                // pad out the current block

                for ( int i=num_read; i<_blockSize; i++ )
                {
                    // A short final read is padded with zeros to a full block. For a 300-byte file
                    // with 128-byte blocks, the third block carries 44 data bytes and 84 zeros.
                    buf[i] = 0;
                }

                // construct output packet - header

                if ( _blockSize == 128 )
                {
                    buffer[0] = SOH;
                }
                else
                {
                    buffer[0] = STX;
                }

                // Block numbers wrap modulo 256. Block 256 goes out as 0x00 with complement 0xFF,
                // and the first block is numbered 1.
                buffer[1] = (byte)(0xff & block_number);
                buffer[2] = (byte)(0xff & ~block_number);

                // next put the data into the packet, and compute check value
                // (checksum or crc)

                int i;
                // cks is a byte, so the checksum wraps modulo 256. The CRC is computed in both
                // modes but used only in CRC mode.
                byte cks = 0;
                int crc = 0;
                CRC16 crcUtil = new CRC16();

                for ( i=0; i<_blockSize; i++ )
                {
                    byte b = buf[i];
                    buffer[i+3] = b;
                    cks += b;
                    crcUtil.update(b);
                }

                if ( _mode == CKS_MODE )
                {
                    buffer[pkt_size-1] = cks;
                }
                else
                {
                    // The CRC fills the last two packet bytes; in checksum mode the single last
                    // byte holds the sum.
                    crc = crcUtil.value;
                    ByteUtil.stuff2ByteInt(crc,buffer,pkt_size-2);
                }

                // write the current packet out to the send stream
                try
                {
                    checkTxReady();
                    _out.write(buffer,0,pkt_size);
                    // This counts whole packets, including headers, check bytes and resent blocks,
                    // so it can exceed the file size.
                    num_sent += pkt_size;
                    reportProgress("Bytes sent: "+num_sent);
                }
                catch ( IOException ie )
                {
                    _error = "Data connection no longer available";
                    reportProgress(_error);
                    _con = null;
                    closeFile(inFile);
                    return false;
                }

                // packet sent, now wait for response from receiver

                boolean got_response = false;

                while ( !got_response )
                {
                    switch ( getResponse() )
                    {
                        case RESP_ACK:
                            ++block_number;
                            got_response = true;
                            break;
                        case RESP_NAK:
                            read_data = false;
                            got_response = true;
                            break;
                        case RESP_ERR:
                        case RESP_CAN:
                            closeFile(inFile);
                            return false;
                    }
                }
            }
        }
        catch ( IOException e )
        {
            _error = "Sender unable to read file: "+fileName+" - "+e;
            reportProgress(_error);
            closeFile(inFile);
            return false;
        }

        // close file, and return with no errors

        closeFile(inFile);

        return true;
    }

    /**
     * Receive a file. Send X_MODEM synchronization to the remote
     * transmitter, then receive the file data through the connection.
     * The protocol used is X_MODEM CRC, since it uses a 16-bit check value,
     * which is more accurate than a simple checksum.
     *
     * @param fileName The path of file to receive.
     *
     * @return true if file received successfully, false if not.
     */

    public boolean receive(String fileName)
    {
        _error = null;

        if ( _con == null )
        {
            _error = "No data connection defined";
            return false;
        }

        // make sure we are still connected up to the transceiver

        if ( !_con.isConnected() )
        {
            _error = "No longer connected";
            _con = null;
            return false;
        }

        // allocate block storage

        byte buffer[] = new byte[132]; // seq + seqComp + 128 + crc[2]

        // get the connection's input and output streams

        _in = _con.getInputStream();
        _out = _con.getOutputStream();

        // send our start characters, etc. to the caller,
        // and wait for first block - have some retries

        boolean got_start = false;
        boolean eot = false;
        // Each retry costs one 'C' and about SYNC_TMO_MS.
        int retries = 40;

        while ( !got_start )
        {
            // The post-decrement allows 40 sends of 'C'; the check fails on the 41st pass.
            if ( retries-- <= 0 )
            {
                _error =
                    "\r\n*** Timed out."+
                    "\r\nMake sure you are transmitting using XMODEM CRC mode."+
                    "\r\n*** FAILED ***";
                return false;
            }

            try
            {
                checkTxReady();
                buffer[0] = 'C'; // send in CRC mode
                _out.write(buffer,0,1);
                // Each try sends one 'C' and sleeps 1 s before scanning what arrived. Forty tries
                // give roughly 40 s before giving up.
                Misc.sleep(SYNC_TMO_MS);

                got_start = false;

                while ( !got_start )
                {
                    if ( _in.available() > 0 )
                    {
                        switch ( 0xff & _in.read() )
                        {
                            // Only SOH starts a packet, so the receiver handles 128-byte blocks
                            // only. STX and other bytes are skipped while waiting.
                            case SOH:
                                got_start = true;
                        }
                    }
                    else // no data available, try again
                    {
                        break;
                    }
                }
            }
            catch ( IOException i ) // throws exception when we lose data connection
            {
                _error = "Data connection no longer available";
                _con = null;
                return false;
            }
        }

        // otherwise, we should be getting data, and have just read SOH,
        // so we need to grab the rest of the packet: 2 + 128 + 2 = 132 bytes

        int block_number = 1;
        int fail_counter = PKT_FAILURES;
        int timer = PKT_TMO_MS;
        char ch = 0;

        // open our file for output work
        try
        {
            // The file is opened only after the first SOH, so that packet's bytes wait in the
            // input stream until the open completes.
            _outFile = new FileOutputStream(fileName);
        }
        catch (FileNotFoundException fe )
        {
            _error = "Receiver unable to open file: "+fileName+" - "+fe;

            try
            {
                checkTxReady();
                // CAN tells the sender to stop, because no file can take the data.
                buffer[0] = CAN;
                _out.write(buffer,0,1);
            }
            catch ( IOException i ) // throws exception when we lose data connection
            {
                _error = "Data connection no longer available";
                _con = null;
            }

            return false;
        }

        // if we have not reached end-of-file, then continue with reads

        while ( !eot )
        {
            timer = PKT_TMO_MS;

            try
            {
                // On the first pass got_start is still true from the sync loop, so this wait is
                // skipped and the SOH already consumed there starts the first packet.
                while ( !got_start && !eot )
                {
                    if ( !_con.isConnected() )
                    {
                        _error = "No longer connected";
                        closeFile(_outFile);
                        return false;
                    }
                    else if ( _in.available() > 0 )
                    {
                        ch = (char)(0xff & _in.read());
                        switch ( ch )
                        {
                            case SOH:
                                got_start = true;
                                break;
                            case EOT:
                                // we got an EOT from sender, ACK it and return
                                checkTxReady();
                                buffer[0] = ACK;
                                _out.write(buffer,0,1);
                                eot = true;
                                break;
                            default:
                                break;
                        }

                        timer = PKT_TMO_MS;
                    }
                    else // none available, wait
                    {
                        Misc.sleep(20);
                        // After about 2 s of silence a NAK is sent, and the outer loop restarts
                        // the timer. Starting from 30, this allows 30 such NAKs before failing.
                        // Bad packets draw on the same counter.
                        if ( (timer -= 20) < 0 )
                        {
                            if ( fail_counter-- <= 0 )
                            {
                                _error = "Timeout on response from sender";
                                closeFile(_outFile);
                                return false;
                            }

                            checkTxReady();
                            buffer[0] = NAK;
                            _out.write(buffer,0,1);
                            break;
                        }
                    }
                }

                if ( got_start )
                {
                    got_start = false;  // reset for next time

                    // reset variables and read the rest of the packet
                    // into its buffer

                    int buff_index = 0;
                    timer = PKT_TMO_MS;

                    // One timer covers the whole 132-byte packet, not each byte, so the packet
                    // must arrive within about 2 s of its SOH.
                    while ( buff_index < 132 )
                    {
                        // wait if data is not available
                        while ( _in.available() <= 0 )
                        {
                            Misc.sleep(20);
                            if ( (timer -= 20) < 0 )
                            {
                                break;
                            }
                        }

                        if ( timer < 0 )
                        {
                            break;
                        }

                        int i_ch;
                        if ( (i_ch = _in.read()) < 0 )
                        {
                            // End of stream is raised as an IOException. The catch below reports
                            // it as a lost connection and drops _con.
                            throw new IOException("End of input stream.");
                        }
                        buffer[buff_index++] = (byte)(i_ch);
                    }

                    // anything left, kill it...

                    while ( _in.available() > 0 )
                    {
                        _in.read();
                    }

                    // This runs before the timeout check, so a counter already used up by earlier
                    // failures ends the transfer here.
                    if ( fail_counter <= 0 )
                    {
                        _error = "Timeout on valid packet from sender";
                        closeFile(_outFile);
                        return false;
                    }

                    // A packet cut short by the timer is NAKed and not checked further.
                    if ( timer < 0 )  // we timed out...
                    {
                        checkTxReady();
                        buffer[0] = NAK;
                        _out.write(buffer,0,1);
                        fail_counter -= 1;
                        continue;
                    }

                    // alright, we should have a good block

                    // first off, check the block number

                    if ( (buffer[0] & 0xff) != (block_number & 0xff) )
                    {
                        checkTxReady();
                        // the last block again means its ACK was lost: ACK it, keep nothing
                        boolean repeat = (buffer[0] & 0xff) == ((block_number - 1) & 0xff) && ~buffer[0] == buffer[1];
                        buffer[0] = (byte) (repeat ? ACK : NAK);
                        _out.write(buffer,0,1);
                        fail_counter -= 1;
                        continue;
                    }

                    // next is the complement, should be ~block_number

                    if ( ~buffer[0] != buffer[1] )
                    {
                        checkTxReady();
                        buffer[0] = NAK;
                        _out.write(buffer,0,1);
                        fail_counter -= 1;
                        continue;
                    }

                    // ok, the seq. checks out, now check CRC after
                    // constructing our own from the data

                    CRC16 crc = new CRC16();
                    int i;

                    for ( i=0; i<128; i++ )
                    {
                        crc.update(buffer[i+2]);
                    }

                    if ( ByteUtil.toInt2(buffer,130) != crc.value )
                    {
                        checkTxReady();
                        buffer[0] = NAK;
                        _out.write(buffer,0,1);
                        fail_counter -= 1;
                        continue;
                    }
                    else // good block, commit and continue
                    {
                        // All 128 bytes are written, including any padding the sender added to the
                        // last block.
                        _outFile.write(buffer,2,128);  // skip seq. number and its complement
                        checkTxReady();
                        buffer[0] = ACK;
                        _out.write(buffer,0,1);
                        // A good block restores the full failure allowance, so the limit counts
                        // only consecutive failures.
                        fail_counter = PKT_FAILURES;
                        block_number += 1;
                    }
                }
            }
            catch ( IOException e )
            {
                _error = "Data connection no longer available";
                _con = null;
                closeFile(_outFile);
                return false;
            }
        }

        // getting here implies we have had a good transfer,
        // just close the file, and return with no errors

        if ( _outFile != null )
        {
            try
            {
                _outFile.close();
                _outFile = null;
            }
            catch ( IOException e )
            {
            }
        }

        return true;
    }

    /**
     *  Get a response from the transceiver, used when we are trying to send
     *  a file, and responses determine the upload.
     */

    private int getResponse()
    {
        int timer = TMO_MS;

        try
        {
            while ( true )
            {
                if ( _in.available() > 0 )
                {
                    switch ( 0xff & _in.read() )
                    {
                        case CAN:
                            _error = "Transfer cancelled by receiver";
                            reportProgress(_error);
                            return RESP_CAN;
                        case ACK:
                            return RESP_ACK;
                        case 'C':
                            return RESP_CRC;
                        case NAK:
                            return RESP_NAK;
                    }

                    // Any byte resets the timer, including ones that are ignored, so the 40 s
                    // limit only applies to silence.
                    timer = TMO_MS;  // some data available, reset timer
                }
                else
                {
                    Misc.sleep(20);
                    if ( (timer -= 20) < 0 )
                    {
                        _error = "Timeout on response from receiver";
                        reportProgress(_error);
                        break;
                    }
                }
            }
        }
        catch ( IOException ie )
        {
            _error = "Data connection no longer available";
            reportProgress(_error);
            _con = null;
            return RESP_ERR;
        }

        // Reached only after a timeout; _error has already been set.
        return RESP_ERR;
    }

    /**
     * Wait for data connection to be ready to transmit bytes,
     * throwing exception if available time is exceeded.
     * @exception InterruptedIOException thrown if wait time is exceeded.
     */

    private void checkTxReady()
        throws InterruptedIOException
    {
        try
        {
            int t = TMO_MS;
            while ( !_con.isTxReady() )
            {
                // Polls every 200 ms for up to TMO_MS, about 200 polls.
                Thread.sleep(200);
                if ( (t = t - 200) < 0 )
                {
                    // InterruptedIOException is an IOException, so callers handle a transmit
                    // timeout or an interrupt the same way as a lost connection.
                    throw new InterruptedIOException();
                }
            }
        }
        catch ( InterruptedException e )
        {
            throw new InterruptedIOException();
        }
    }

    /**
     *  Return the error string, if the final return from the most
     *  recent call to send() or receive() did not return success.
     *
     *  @return The error string, describing why send() or receive()
     *  failed.
     */

    public String error()
    {
        return _error;
    }

    /**
     * Close a transfer's file, ignoring errors.
     *
     * @param file the file to close.
     */

    private void closeFile(Closeable file)
    {
        try
        {
            // file must not be null; every caller passes a stream that was already opened.
            file.close();
        }
        catch ( IOException ie )
        {}
    }

    /**
     * Handle calling the progress callback, but only if defined.
     *
     * @param msg the message to report to the progress callback.
     */

    private void reportProgress(String msg)
    {
        if ( _progressCallback != null )
        {
            _progressCallback.handle(msg);
        }
    }

    /**
     * Cleanup open output file
     */

    protected void finalize() throws Throwable
    {
        // receive() can return false after closing _outFile without clearing it, so this close may
        // run on a stream already closed.
        if ( _outFile != null )
        {
            try
            {
                _outFile.close();
                _outFile = null;
            }
            catch ( IOException e )
            {
            }
        }
    }
}
