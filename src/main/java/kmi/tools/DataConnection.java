package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract class defining methods that must be implemented by
 * a connection class.
 */

public abstract class DataConnection
{
   
   /**
    * Creates a connection to the device.
    *
    * @exception Exception if an error occurs during the connection process.
    */
   public abstract void connect()
      throws Exception;


   /**
    * Disconnects the device.
    */
   public abstract void disconnect();


   /**
    * Disconnects the device and ends the connection for good.
    */
   public void quit()
   {
      // Defaults to a plain disconnect().
      disconnect();
   }
   
   
   /**
    * Tests if a connection to the device exists.
    * 
    * @return true if connected, otherwise false.
    */
   public abstract boolean isConnected();

   
   /**
    * Tests if device input data is available.
    *
    * @return  true if device input data is available, otherwise false;
    */
   public boolean isRxReady()
   {
      // Defaults to connection state only; subclasses that can tell actual readiness override
      // these.
      return isConnected();
   }


   /**
    * Tests if the device can write data.
    *
    * @return  true if the device can write data, otherwise false;
    */
   public boolean isTxReady()
   {
      return isConnected();
   }


   /**
    * Provides input stream to the connected device.
    *
    * @return Input stream; 
    *         null if there is no connection.
    *
    */
   public abstract InputStream getInputStream();


   /**
    * Provides output stream to the connected device.
    *
    * @return Output stream;
    *         null if there is no connection.
    *
    */
   public abstract OutputStream getOutputStream();

   
   /**
    * Tests if sending break signal to the device is
    * supported. 
    *
    * @return true if sending break signal is supported;
    *         false otherwise.
    */
   public boolean isBreakSupported()
   {
      return false;
   }
	
	
   /***
    * Sends break to the target device.
    *
    * @param breakTime      break time in milliseconds.
    *
    * @exception IOException if there is a fatal IO error.
    * @exception UnsupportedOperationException if the device cannot 
    *            perform breaking.
    */
   public void sendBreak( int breakTime )
      throws IOException
   {
      // Callers should check isBreakSupported first. This default always throws
      // UnsupportedOperationException, which is unchecked and not covered by the IOException
      // clause.
      throw new UnsupportedOperationException();
   }
   
}
