/*
 * Manages a java.net Socket, either accepted from a given ServerSocket or opened to a host and
 * port. connect() drops any earlier connection and then fills _socket and both streams.
 * disconnect() sets the volatile _quit flag, which lets another thread break a pending accept.
 * isConnected() asks the input stream whether it has seen the far end drop. useServerDisconnect()
 * must be called before connect() to change which input stream wrapper is built.
 */
package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** A SimpleSocket manages I/O/disconnect detection for plain old java.io.Sockets  */
public class SimpleSocket extends DataConnection {

    /**
     * Volatile because disconnect() may run on another thread while connect() is looping in
     * accept().
     */
    protected volatile boolean  _quit              = false;
    protected DisconnectBaseInputStream _inputStream       = null;
    protected int               _port              = 0;
    protected OutputStream      _outputStream      = null;
    protected ServerSocket      _serverSocket      = null;
    protected Socket            _socket            = null;
    protected String            _host              = null;
    protected boolean           _useServerDisconnect = false;

    /** Ctor
     * @param ss 
     */
    public SimpleSocket(ServerSocket ss) {
        _serverSocket = ss;
    }

    /** Ctor
     * @param host 
     * @param port 
     */
    public SimpleSocket(String host, int port) {
        _host = host;
        _port = port;
    }

    /** Use server disconnect detection method of DisconnectDetectServerInputStream */
    public void useServerDisconnect() {
        _useServerDisconnect = true;
    }

    /** @throws InterruptedIOException if disconnect called from another thread */
    @Override
    public void connect() throws Exception {
        
        // Closing first means calling connect() again replaces the old socket rather than leaking
        // it; it also sets _quit, hence the reset below.
        disconnect();
        
        _quit = false;

        if (_serverSocket != null) {
            
            int oldTimeout = _serverSocket.getSoTimeout();
            
            // A 2-second accept timeout turns the blocking wait into polling; other IOExceptions
            // from accept() propagate to the caller.
            _serverSocket.setSoTimeout(2000);
            
            for (;;) {
                try {
                    _socket = _serverSocket.accept();
                    break;
                }
                catch (InterruptedIOException e) {
                    // On a timeout with _quit still false the loop simply retries; with _quit set
                    // it leaves with _socket still null.
                    if (_quit) {
                        break;
                    }
                }
            }
            
            _serverSocket.setSoTimeout(oldTimeout);
        }
        else {
            _socket = new Socket(_host, _port);
        }
        
        // Covers both a quit that broke the loop and one that arrived just after accept() or the
        // client socket returned; disconnect() copes with a null _socket.
        if (_quit) {
            disconnect();       // close a socket opened while disconnect() was called
            throw new InterruptedIOException();
        }

        // Socket read timeout of 2 seconds
        _socket.setSoTimeout(2000);

        _outputStream = _socket.getOutputStream();
        // The wrapper chosen here decides how isConnected() detects a lost peer.
        if (!_useServerDisconnect) {
            
            _inputStream = new DisconnectDetectInputStream(_socket.getInputStream());
        }
        else {
            _inputStream = new DisconnectDetectServerInputStream(_socket.getInputStream());
        }
    }

    /** Disconnect */
    @Override
    public void disconnect() {
        
        // Setting _quit first makes a concurrent connect() stop polling or abandon the socket it
        // just obtained.
        _quit = true;
        
        try {
            if (_inputStream != null) {
                _inputStream.close();
            }
        }
        catch (IOException e) {
        }
        
        try {
            if (_outputStream != null) {
                _outputStream.close();
            }
        }
        catch (IOException e) {
        }
        
        if (_socket != null) {
            try {
                _socket.close();
            }
            catch (IOException e) {
            }
            // The streams are closed but not cleared, so isConnected() reports false through this
            // null _socket.
            _socket = null;
        }
    }

    /**
     *  Disconnect and close server socket, if exists (created
     *  via use of ctor SimpleSocket(ServerSocket ss) ).
     */
    public void quit() {
        
        // Unlike disconnect(), this also closes the server socket, so no later connect() can
        // accept on it.
        disconnect();
        
        if (_serverSocket != null) {
            try {
                _serverSocket.close();
            }
            catch (IOException ex) {
            }
        }
    }

    @Override
    public boolean isConnected() {
        
        // Even with a live socket, a disconnect seen by the input stream reports false.
        if (_inputStream != null) {
            return (_socket != null) &&
                   !_inputStream.disconnectDetected();
        }
        
        return _socket != null;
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
    public String toString() {
        
        String UNKNOWN = "Unknown";
        
        if (_socket == null) {
            return UNKNOWN;
        }
        
        StringBuffer sb = new StringBuffer();
        InetAddress ia = _socket.getInetAddress();

        if (ia != null) {
            sb.append(ia.getHostName());
            sb.append(" ");
            sb.append(ia.getHostAddress());
        }
        else {
            sb.append(UNKNOWN);
        }
        
        sb.append(":");
        sb.append(_socket.getPort());

        return sb.toString();
    }

    /** @return the port for the remote end of this socket */
    public int getRemotePort() {
        
        if (_socket == null) {
            return 0;
        }
        
        return _socket.getPort();
    }

    /** @return the IP address for the remote end of this socket */
    public int getRemoteAddress() {
        
        if (_socket == null) {
            return 0;
        }
        
        byte[] addr = _socket.getInetAddress().getAddress();
        
        int val = 0;
        
        for (int i = 0; i < 4; i++) {
            val = (val << 8) + (addr[i] & 0xFF);
        }
        
        return val;
    }

    /** @return the IP address for the remote end of this socket */
    public String getRemoteAddressString() {
        
        if (_socket == null) {
            return "unknown";
        }
        
        byte[] addr = _socket.getInetAddress().getAddress();
        
        String val = "";

        for (int i = 0; i < 4; i++) {
            
            if (i > 0) {
                val += ".";
            }
            
            // Masking with 0xFF prints a byte such as 0xC0 as 192 rather than -64.
            val += addr[i] & 0xFF;
        }
        
        return val;
    }

} // end SimpleSocket class
