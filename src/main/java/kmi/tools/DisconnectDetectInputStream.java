package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A filtered input stream that treats end of stream as a disconnect.
 */

public class DisconnectDetectInputStream
   extends DisconnectBaseInputStream 
{
    // Constructors
   

   /**
    * Constructs a new DisconnectDetectInputStream.
    *
    * @param input The input stream to be filtered.
    */
   DisconnectDetectInputStream( InputStream input )
   {
      super( input );
   } 


   //------------------------------------------------------------------------------------------------
   // Interface methods declared abstract in the base class.
   //------------------------------------------------------------------------------------------------

    /**
     * Reads and returns the next byte from the stream.
     *
     * @return The next byte from the stream;
     *         -1 if there are no more bytes available.
     * @see java.io.InputStream
     */
   public int read() throws IOException
   {
      // Retries on read interruptions unless the thread itself is interrupted.
      while( !_disconnectDetected )
      {
         try
         {
            // Checks the interrupt flag before each attempt, so an interrupted thread stops
            // retrying.
            if( Thread.currentThread().isInterrupted() )
               return _EOS;
            int i = superRead();
            // End of stream is latched; every later read returns -1 without touching the wrapped
            // stream.
            if( i == _EOS )
               _disconnectDetected = true;
            if( _disconnectDetected )
               return _EOS;
            if( i != _EOS )
               return i;
         }
         catch( InterruptedIOException ex )
         {
            // Socket read timeouts (SocketTimeoutException is an InterruptedIOException) land here
            // and are retried; only an interrupted thread gives up.
            if( Thread.currentThread().isInterrupted() )
               return _EOS;
         }
      }
      return _EOS;
   }   // read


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
   public int read( byte[] b, int off, int len )
      throws IOException
   {
      while( !_disconnectDetected )
      {
         try
         {
            if( Thread.currentThread().isInterrupted() )
               return _EOS;
            int i = superRead( b, off, len );
            if( i == _EOS )
               _disconnectDetected = true;
            if( _disconnectDetected )
               return _EOS;
            // A len of 0 yields 0 from the wrapped stream, which is returned as is.
            if( i != _EOS )
               return i;
         }
         catch( InterruptedIOException ex )
         {
            if( Thread.currentThread().isInterrupted() )
               return _EOS;
         }
      }
      return _EOS;
   }   // read


   /**
    * Returns an estimate of the number of bytes available in this stream.
    *
    * @return The number of bytes available.
    * @see java.io.InputStream
    */ 
   public int available()
      throws IOException
   {
      // After a disconnect this throws instead of returning 0.
      if( _disconnectDetected )
         throw new IOException( "Input stream disconnected" );
      return superAvailable();
   }


   /**
    * Closes this stream.
    *
    * @see java.io.InputStream
    */ 
   public void close()
     throws IOException
   {
      // Set before closing, so a read retrying in another thread stops at its next loop test.
      _disconnectDetected = true;
      superClose();
   }

}
