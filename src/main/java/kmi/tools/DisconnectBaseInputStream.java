package kmi.tools;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filtered input stream.
 * The filtering actually occurs in derived objects (server or client mode).
 */

public abstract class DisconnectBaseInputStream
   extends FilterInputStream
{

   // Fields
   
   protected volatile boolean _disconnectDetected = false;
   protected static final int _EOS = -1;  // end of stream


   // Constructors

   /**
    * Constructs a base DisconnectBaseInputStream object.
    * Package-private constructor.
    *
    * @param input The input stream to be filtered.
    */
   DisconnectBaseInputStream( InputStream input )
   {
      // Package-private, so only classes in kmi.tools can create these streams.
      super( input );
   }   // DisconnectBaseInputStream

   
   // Public methods

   public boolean disconnectDetected()
   {
      // The flag is volatile because the server subclass sets it from its worker thread while
      // readers poll it. Once true, it is never cleared in these classes.
      return _disconnectDetected;
   }


   //------------------------------------------------------------------------------------------------
   // Interface methods implemented by derived classes.
   //------------------------------------------------------------------------------------------------

    /**
     * Reads and returns the next byte from the stream.
     *
     * @return The next byte from the stream;
     *         -1 if there are no more bytes available.
     * @see java.io.InputStream
     */
   public abstract int read()
        throws IOException;


   /**
    * Reads some bytes from the stream.
    *
    * @param b   The destination buffer for the bytes.
    * @param off The index of the first buffer byte to be written.
    * @param len The maximum number of bytes to be transferred.
    *
    * @return    The number of bytes actually transferred;
    *            -1 if there are no more bytes available.
    * @see java.io.InputStream
    */ 
   public abstract int read( byte[] b, int off, int len )
      throws IOException;


   /**
    * Reads some bytes from the stream.
    *
    * @param array The destination buffer for the bytes.
    *
    * @return The number of bytes actually transferred;
    *         -1 if there are no more bytes available.
    */
   public int read( byte[] array )
      throws IOException
   {
      // Routes through the subclass's three-argument read, so both overloads share its disconnect
      // handling.
      return read( array, 0, array.length );
   }

 
   /**
    * Returns an estimate of the number of bytes available in this stream.
    *
    * @return The number of bytes available.
    * @see java.io.InputStream
    */ 
   public abstract int available()
      throws IOException;


   /**
    * Closes this stream.
    *
    * @see java.io.InputStream
    */ 
   public abstract void close() throws IOException;
   

   /****************************************************************************
    * Interface methods that invoke identical methods in base class.
    ****************************************************************************/

   public int superRead() throws IOException
   {
      // Subclasses override read, available and close. These give them, and the server's worker
      // thread, direct access to FilterInputStream's pass-through to the wrapped stream; calling
      // read() instead would loop back into the subclass.
      return super.read();
   }


   public int superRead( byte[] array, int offset, int size )
      throws IOException
   {
      return super.read( array, offset, size );
   }


   public int superAvailable()
      throws IOException
   {
      return super.available();
   }


   public void superClose()
     throws IOException
   {
      super.close();
   }

}  // DisconnectBaseInputStream
