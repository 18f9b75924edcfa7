package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A filtered input stream that reads through a worker thread
 * and treats end of stream as a disconnect.
 */

public class DisconnectDetectServerInputStream
   extends DisconnectBaseInputStream
{ 
   
   // Fields

   /**
    * The worker thread that does blocking reads
    * and transfers them to a ring buffer.
    */
   private ReadWorker _readWorker = null;

   /**
    * Ring buffer capacity in bytes.
    */
   private static final int RBSIZE = 2000;


   // Constructors

   /**
    * Constructs a new DisconnectDetectServerInputStream.
    *
    * @param sockInStream The input stream to be filtered.
    */
   DisconnectDetectServerInputStream( InputStream sockInStream )
   {
      super( sockInStream );
      // The worker starts reading as soon as the stream is built, before any caller reads.
      _readWorker = new ReadWorker( this );  // start thread
      _readWorker.start();
   }


   /**
    * Inner class, so ReadWorker creates it through owner.new. Access is synchronized because push
    * and pop run on different threads.
    */
   private class RingBuffer
   {
       int _size; // size
       int _count;
       byte[] _buffer;
       int _inputIx;
       int _outputIx;
       
       RingBuffer( int size )
       {
           _buffer = new byte[size];
           _size = size;
           _count = 0;
           _inputIx = 0;
           _outputIx = 0;
       }
    
       // put one byte; waits while the buffer is full
       synchronized void push( byte b ) throws InterruptedException
       {
           while ( _count >= _size ) wait();
           _buffer[_inputIx] = b;
           _inputIx++;
           if ( _inputIx >= _size ) _inputIx = 0;
           _count++;
       }

       // get one byte
       synchronized int pop()
       {
           if ( _count > 0 ){
               int b = _buffer[_outputIx++];
               if ( _outputIx >= _size ) _outputIx = 0;
               _count--;
               // Wakes a worker blocked in push on a full buffer.
               notifyAll();
               // Masked so byte 0xFF returns 255, distinct from the -1 empty result.
               return b & 0xFF;
           }
           return -1;
       }
    
       synchronized int count()
       {
           return _count;
       }
       
       int size()
       {
           return _size;
       }   
   }


   /**
    * Static with an explicit owner, so it reads through owner.superRead. The owner's overridden
    * read would read from this same ring instead.
    */
   private static class ReadWorker
      extends Thread
   {

      RingBuffer _rb;

      public ReadWorker( DisconnectDetectServerInputStream owner )
      {
          this.owner = owner;
          _rb = owner.new RingBuffer( RBSIZE );
       }


      /**
       * Asks the worker thread to end.
       */
      public void gracefulExit( )
      {
         // Interrupting ends a wait in push with InterruptedException, which ends run.
         interrupt();
      }


      /**
       * Returns the number of bytes available in the buffer.
       *
       * @return The number of bytes available in the buffer.
       */
      public int available()
      {
         return _rb.count();
      }


      /**
       * Takes the next byte from the buffer.
       *
       * @return The next byte; -1 if the buffer is empty.
       */ 
      public int read()
      {
         return _rb.pop();
      }


      /**
       * Repeatedly reads bytes from the associated raw input stream and 
       * transfers them into the buffer, until end of stream or an error.
       */ 
      public void run()
      {            
         try
         {
            while( !owner._disconnectDetected )
            {
               try
               {
                  int n = owner.superRead();

                  if( n < 0 )
                  {
                     owner._disconnectDetected = true;
                     return;
                  }

                  _rb.push( (byte)n );
               }  // try

               // Read timeouts are expected; keep reading.
               catch( InterruptedIOException ex )
               {
                  // Timeouts are recognised only by these two message texts; any other
                  // interruption ends the worker.
                  if(( ex.getMessage().equalsIgnoreCase( "The operation timed out" ) )||
                        ( ex.getMessage().equalsIgnoreCase( "Read timed out" ) ))
                     continue;

                  return;
               }
               catch( IOException ex )
               {
                  return;
               }
               catch( InterruptedException ex )
               {
                  return;
               }

            }  // while
         }  // try
         finally
         {
            // Any exit, including an error, marks the stream disconnected, so readers drain the
            // buffer and then get -1.
            owner._disconnectDetected = true;
         }
      }   // run


      /**
       * Reference to associated DisconnectDetectServerInputStream object.
       */
      private final DisconnectDetectServerInputStream owner;

   }  // class ReadWorker


   // Filter methods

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
   public int read()
      throws IOException
   {
      // Keeps going after a disconnect while bytes remain, so buffered data is delivered before
      // end of stream. Otherwise it polls every 50 ms.
      while ((!_disconnectDetected || _readWorker.available() > 0) && !Thread.currentThread().isInterrupted())
      {
         int i = -1;
         if( _readWorker.available() > 0 )
         {
            i = _readWorker.read();
         }

         if( i >= 0 )
            return i;
         if(  _disconnectDetected )
            break;

         Misc.sleep( 50L );
      }    // while();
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
      if( (!_disconnectDetected || _readWorker.available() > 0) && !Thread.currentThread().isInterrupted() )
      {
         // Waits for the first byte, then transfers only the bytes already buffered.
         int count = 0;
         // Blocks only for the first byte, and only when nothing is buffered; a len of 0 returns
         // 0.
         if( len > 0 && _readWorker.available() == 0 )
         {
            int first = read();
            if( first < 0 )
               return _EOS;
            b[off++] = (byte)first;
            --len;
            ++count;
         }
         // Copies only what is already buffered; with 7 bytes waiting and len 100, 7 are returned.
         while( (len > 0) && (_readWorker.available() > 0 ))
         {
            b[off++] = (byte)_readWorker.read();
            --len;
            ++count;
         }  // while()
         return count;
      }  // if()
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
      if( _disconnectDetected )
         throw new IOException( "Input stream disconnected" );
      return _readWorker.available();  
   }


   /**
    * Closes this stream and stops the worker thread.
    *
    * @see java.io.InputStream
    */ 
   public void close()
     throws IOException
   {
      // Interrupts the worker first, then marks the stream disconnected, so readers stop waiting
      // once the buffer is drained.
      _readWorker.gracefulExit();  // Stop the thread, then continue
      _disconnectDetected = true;

      superClose();
   }

}
