package kmi.tools;

import java.io.InputStream;

/**
 * Circular Buffer Input Stream
 *
 */


public class CircularBufferInputStream 
   extends InputStream 
{
   /** Circular Buffer */
   private CircularBuffer _circBuf = null;


   /**
    * Constructs a new CircularBufferInputStream.
    *
    * @param cb Circular buffer.
    *
    */
   public
   CircularBufferInputStream( CircularBuffer cb )
   {
      _circBuf = cb;
   }


    /**
     * Reads and returns the next byte from the stream.
     *
     * @return The next byte from the stream;
     *         -1 if there are no more bytes available.
     */
   public int
   read()
   {
      // Returns 0..255, or -1 when the circular buffer is empty; it never waits for a writer.
      return _circBuf.read();
   }
  

   /**
    * Reads and returns some bytes from the stream.
    *
    * @param buffer The destination buffer for the bytes.
    *
    * @return The number of bytes actually transferred;
    *         -1 if there are no more bytes available.
    */
   public int
   read( byte[] buffer )
   {
      int n = _circBuf.read( buffer );
      // Any zero-byte transfer, including one from an empty buffer, is reported as -1.
      return n > 0 ? n : -1;
   }

 
   /**
    * Reads and returns some bytes from the stream.
    *
    * @param buffer The destination buffer for the bytes.
    * @param offset The index of the first buffer position to be written.
    * @param length The maximum number of bytes to be transferred.
    *
    * @return       The number of bytes actually transferred;
    *               -1 if there are no more bytes available.
    */ 
   public int
   read( byte[] buffer, int offset, int length )
   {
      int n = _circBuf.read( buffer, offset, length );
      return n > 0 ? n : -1;
   }

 
   /**
    * Returns an estimate of the number of bytes available in this stream.
    *
    * @return The number of bytes available.
    */ 
   public int
   available()
   {
      // Exact count of buffered bytes at the moment of the call.
      return _circBuf.bytesUsed();
   }


 }

// End CircularBufferInputStream
