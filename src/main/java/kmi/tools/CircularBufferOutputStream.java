package kmi.tools;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Circular Buffer Output Stream
 *
 */


public class CircularBufferOutputStream 
   extends OutputStream 
{
   /** Circular Buffer */
   private CircularBuffer _circBuf = null;


   /**
    * Constructs a new CircularBufferOutputStream.
    *
    * @param cb Circular buffer.
    *
    */
   public
   CircularBufferOutputStream( CircularBuffer cb )
   {
      _circBuf = cb;
   }


    /**
     * Writes a byte to the stream.
     *
     * @param b The byte to be written.
     */
   public void
   write( int b )
      throws IOException
   {
      // A full buffer becomes an IOException instead of a wait.
      if( _circBuf.write( b ) < 0 )
         throw new IOException( "No room" );
   }
  

   /**
    * Writes a set of bytes to the stream.
    *
    * @param b The source buffer for the bytes.
    */
   public void
   write( byte[] b )
      throws IOException
   {
      if( _circBuf.write( b ) < b.length )
         throw new IOException( "No room" );
   }

 
   /**
    * Writes a set of bytes to the stream.
    *
    * @param b   The source buffer for the bytes.
    * @param off The index of the first buffer byte to be read.
    * @param len The maximum number of bytes to be transferred.
    */ 
   public void
   write( byte[] b, int off, int len )
      throws IOException
   {
      // CircularBuffer.write is all or nothing, so when this throws none of the bytes were stored.
      // A zero length never throws.
      if( _circBuf.write( b, off, len ) < len )
         throw new IOException( "No room" );
   }
}

// End CircularBufferOutputStream
