/*
 * Opens an SSL connection in place of the plain socket that SimpleSocket creates. It reuses the
 * inherited fields and disconnect(). As a server it polls accept() on the SSLServerSocket in
 * 2-second slices, so a disconnect() from another thread can stop the wait. As a client it builds
 * a socket from the default SSLSocketFactory that checks the server's identity. Unlike the base
 * class, it sets no read timeout and always wraps input in DisconnectDetectInputStream.
 */
package kmi.tools;

import java.io.InterruptedIOException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** A SecureSocket manages an SSL socket  */
public class SecureSocket extends SimpleSocket {

    /** Ctor */
    public SecureSocket(SSLServerSocket ss) {
        super(ss);
    }

    /** Ctor */
    public SecureSocket(String host, int port) {
        super(host, port);
    }

    /** @throws InterruptedIOException if disconnect called from another thread */
    @Override
    public void connect() throws Exception {
        
        disconnect();
        
        // disconnect() just set _quit to true, so it has to be cleared before the accept loop
        // tests it.
        _quit = false;

        if (_serverSocket != null) {
            
            int oldTimeout = _serverSocket.getSoTimeout();
            
            // Each accept() now throws a timeout exception every 2 seconds, which gives the loop a
            // chance to check _quit.
            _serverSocket.setSoTimeout(2000);
            
            for (;;) {
                try {
                    _socket = _serverSocket.accept();
                    break;
                }
                catch (InterruptedIOException e) {
                    if (_quit) {
                        break;
                    }
                }
            }
            
            // Puts back the caller's timeout, which may be 0, so the server socket is left as it
            // was handed in.
            _serverSocket.setSoTimeout(oldTimeout);
        }
        else {
            SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(_host, _port);
            SSLParameters parameters = socket.getSSLParameters();
            // Turns on host name verification during the handshake, so a certificate that does not
            // match _host fails the connection.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");  // check the server's name
            socket.setSSLParameters(parameters);
            _socket = socket;
        }
        
        if (_quit) {
            disconnect();       // close a socket opened while disconnect() was called
            throw new InterruptedIOException();
        }
        
        _outputStream = _socket.getOutputStream();
        
        _inputStream = new DisconnectDetectInputStream(_socket.getInputStream());
    }

} // end SecureSocket class
