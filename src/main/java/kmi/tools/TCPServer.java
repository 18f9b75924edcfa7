package kmi.tools;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;

public class TCPServer implements Runnable {

   //------------------------------------------------------- Private Variables --

   private TCPServiceProvider _provider = null;                                                              // Object that provides the service on incoming connections
   private int _port = 0;                                                                                 // The port to listen on 
   private ServerSocket _serverSocket = null;                                                                // The raw socket that listens on the specified port
   private volatile boolean _quit = false;                                                                   // True when the server should stop listening
   private volatile SimpleSocket _waitingSocket = null;                                                      // The socket waiting for a connection, disconnected by quit()

   private String _errorMsg = null;

   //------------------------------------------------------------ Constructors --
   public TCPServer (TCPServiceProvider provider, int port) {
      _provider = provider;
      _port = port;
   }

   //---------------------------------------------------------- Public Methods --
   public void run () {
      _errorMsg = null;
      _quit = false;
      _serverSocket = null;
      try {
         //------------- Open the required listening port...
         _serverSocket = new ServerSocket(_port);
         _serverSocket.setSoTimeout(2000);            // Timeout of 2 second so this thread can regularly check for destruction
      
         //------------- Listen for connections on the required port and let the
         //------------- provider do its stuff until told to quit...
         while (_quit==false) {

            //------- Make a socket and wait on the port for a connection...

            SimpleSocket socket = new SimpleSocket(_serverSocket);
            _waitingSocket = socket;
            
            boolean waiting = true;
            while (waiting==true) {
               waiting = false;
               try {
                  socket.connect();
               } catch (InterruptedIOException ex) {
                  if (_quit==true) return;
                  waiting = true;
               }
            }
            _waitingSocket = null;
            
            //------- We have a connection, pass the socket to the service
            //------- provider to do what it likes with it...
            
            _provider.provideService(socket);
            
         }
      } catch (Exception ex) {
         _errorMsg = "TCPServer quit on port " + _port;
         UserMsg.warning(_errorMsg);
         String errMsg = ex.getMessage();
         if (errMsg!=null) UserMsg.warning(errMsg);
      } finally {
         try {if (_serverSocket!=null) _serverSocket.close();} catch (IOException ex){}
      }
      
   }
   
   public String getError() {
      return _errorMsg;
   }
   
   public void quit() {
      _quit = true;
      SimpleSocket socket = _waitingSocket;
      if (socket!=null) socket.disconnect();
   }

}
