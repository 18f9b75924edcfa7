/*
 * Sends and receives datagrams through a DatagramSocket, wrapped as a UDPInputStream and a
 * UDPOutputStream aimed at the remote host and port. The client constructor leaves the local host
 * null, so connect() binds an ephemeral port and records the address and port it got. The server
 * constructor fixes the local address and port to bind. The _ready flag, set by connect() and
 * cleared by disconnect(), is the only thing isConnected() reports.
 */
package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SimpleUDP extends DataConnection {

    private DatagramSocket _socket        = null;
    private InputStream    _inputStream   = null;
    private OutputStream   _outputStream  = null;
    private String         _localHost     = null;
    private String         _remoteHost    = null;
    private boolean        _ready         = false;
    /**
     * Stays -1 until connect() records the ephemeral port in client mode.
     */
    private int            _localPort     = -1;
    private int            _remotePort    = 0;
    private int            _soTimeoutMs   = 0;

    /** Ctor for a client socket */
    public SimpleUDP(String remoteHost, int remotePort, int soTimeoutMs) throws IOException {

        _remoteHost = remoteHost;
        _remotePort = remotePort;
        _soTimeoutMs = soTimeoutMs;
    }

    /** Ctor for a server socket */
    public SimpleUDP(String localHost, int localPort, String remoteHost,
                     int remotePort) throws IOException {

        if (localHost == null) {
            // A null local host is resolved to this machine's address at construction time, so
            // connect() binds to that address.
            _localHost = InetAddress.getLocalHost().getHostAddress();
        }
        else {
            _localHost = localHost;
        }

        _localPort = localPort;
        _remoteHost = remoteHost;
        _remotePort = remotePort;
    }

    @Override
    public void connect() throws Exception {

        disconnect();

        // After the first client-mode connect, _localHost and _localPort are filled in, so a later
        // connect() takes the else branch and rebinds the same address and port.
        if (_localHost == null) {
            _socket = new DatagramSocket();
            _localHost = _socket.getLocalAddress().getHostAddress();
            _localPort = _socket.getLocalPort();
        }
        else {
            _socket = new DatagramSocket(_localPort, InetAddress.getByName(_localHost));
        }

        // The timeout is set only by the client constructor; 0 leaves receive calls blocking.
        if (_soTimeoutMs > 0) {
            _socket.setSoTimeout(_soTimeoutMs);
        }

        _inputStream = new UDPInputStream(_socket);
        _outputStream = new UDPOutputStream(_socket, InetAddress.getByName(_remoteHost),
                _remotePort);

        _ready = true;
    }

    @Override
    public void disconnect() {

        try {
            if (_inputStream != null) {
                _inputStream.close();
            }
        } catch (IOException e) {
        }
        try {
            if (_outputStream != null) {
                _outputStream.close();
            }
        } catch (IOException e) {
        }
        // The socket reference is kept after close, so the state is read from _ready, not from
        // _socket.
        if (_socket != null) {
            _socket.close();
        }
        _ready = false;
    }

    @Override
    public void quit() {
        disconnect();
    }

    @Override
    public boolean isConnected() {
        return _ready;
    }

    @Override
    public final InputStream getInputStream() {
        return _inputStream;
    }

    @Override
    public final OutputStream getOutputStream() {
        return _outputStream;
    }

    @Override
    public String toString() {
        return "SimpleUDP: " + _localHost + ":" + _localPort + " " + _remoteHost + ":"
                + _remotePort;
    }
}
