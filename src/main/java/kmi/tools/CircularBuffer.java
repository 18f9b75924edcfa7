package kmi.tools;

/**
 * A generic FIFO byte buffer.
 */

public class CircularBuffer {

   // Fields
    
    /** The byte array used to implement the buffer. */
   private byte[] _buf = null;

   
    /** The buffer's size. */
   private int _size = 0;
   
    /** _size - 1 */
   private int _maxIndex = 0;
   
   /** The number of bytes currently in the buffer. */
   private int _used = 0;
   
   /** The index of the next byte to be read from the buffer. */
   private int _headIndex = 0;
   
   /** The index where the next byte is written to the buffer. */
   private int _tailIndex = 0;
   

    // Constructors

   
   /**
    * Constructs a new circular buffer.
    *
    * @param size  The number of elements in the buffer.
    */
   public CircularBuffer( int size )
   {
      // Sizes below 2 are rejected. Head and tail wrap to 0 after _maxIndex, and _used tells a
      // full buffer from an empty one, since head equals tail in both states.
      if( size < 2 )
         throw new RuntimeException( "Invalid CircularBuffer size." );

      _size = size;
      _maxIndex = _size - 1;
      _buf = new byte[_size];
   }
   
   
   // Attributes and support methods

   /**
    * Returns the buffer size.
    *
    * @return  The number of elements in the buffer.
    */
   public final int size()
   {
      // Not synchronized because _size is set only in the constructor.
      return _size;
   }
   

   /**
    * Returns the size of the content.
    *
    * @return The number of occupied bytes in the buffer.
    */
   public final synchronized int bytesUsed()
   {
      return _used;
   }
   
   
   /**
    * Returns the size of the free buffer space.
    *
    * @return  The number of free bytes in the buffer.
    */
   public final synchronized int bytesFree()
   {
      return _size - _used;
   }

   
   /**
    * Clears the buffer.
    */
   public final synchronized void clear()
   {
      _headIndex = _tailIndex = _used = 0;
   }
   

   // State methods
   
   /**
    * Reads and returns the next byte from the buffer.
    *
    * @return The next byte from the buffer (0 to 255).  
    *         Returns -1 if there are no more bytes available.
    */ 
   public final synchronized int read()  
   {
      if( _used < 1 )
         return -1;
      byte n = _buf[_headIndex];
      _headIndex = _headIndex >= _maxIndex ? 0 : _headIndex + 1;
      _used--;
      // The mask maps stored bytes to 0..255, so a stored 0xFF comes back as 255 and never
      // collides with the -1 empty result.
      return n & 0xff;
   }
   
   
   /**
    * Reads and returns some bytes from the buffer.
    *
    * @param buf    The destination buffer for the bytes.
    * @param start  The index of the first buffer byte to be written.
    * @param max    The maximum number of bytes to be transferred.
    *
    * @return       The number of bytes actually transferred.
    *
    * @exception IndexOutOfBoundsException  if invalid @code{start} and/or 
    *               invalid @code{max}
    */
   public final synchronized int read( byte[] buf, int start, int max )
   {
      // The range is checked before the empty test, so bad arguments throw even when nothing is
      // buffered.
      if( start < 0 || max < 0 || start + max > buf.length )
         throw new IndexOutOfBoundsException();
      if( _used < 1 )
         return 0;
      // Transfers min(max, _used); with 10 bytes held and max 64, 10 are copied.
      if( max > _used )
         max = _used;
      for( int i = 0;  i < max;  ++i )
      {
         buf[start+i] = _buf[_headIndex];
         _headIndex = _headIndex >= _maxIndex ? 0 : _headIndex + 1;
      }
      _used -= max;
      return max;
   }


   /**
    * Reads and returns some bytes from the buffer.
    *
    * @param buf    The destination buffer for the bytes.
    *
    * @return       The number of bytes actually transferred.
    */
   public final int read( byte[] buf )
   {
      return read( buf, 0, buf.length );
   }
   
    
   /**
    * Writes a single byte to the buffer.
    *
    * @param b  The byte to be written.
    *
    * @return The byte's size for a successful write.
    *         Returns -1 if there was no room in the buffer.
    */
   public final synchronized int write( int b )
   {
      if( bytesFree() < 1 )
         return -1;
      // Only the low 8 bits of b are kept; 0x1FF is stored as 0xFF.
      _buf[_tailIndex] = (byte)b;
      _tailIndex = _tailIndex >= _maxIndex ? 0 : _tailIndex + 1;
      _used++;
      return 1;
   }


   /**
    * Writes a set of bytes to the buffer.
    *
    * @param buf    The source buffer for the bytes.
    * @param start  The index of the first buffer byte to be read.
    * @param len    The maximum number of bytes to be transferred.
    *
    * @return The number of bytes actually transferred.
    *         Returns 0 if there was too little room in the buffer.
    *
    * @exception IndexOutOfBoundsException  if invalid @code{start} and/or 
    *               invalid @code{len}
    */
   public final synchronized int write( byte[] buf, int start, int len )
   {
      if( start < 0 || len < 0 || start + len > buf.length )
         throw new IndexOutOfBoundsException();
      // All or nothing: if len exceeds the free space, nothing is written and 0 is returned, so a
      // partial write never happens.
      if( len > bytesFree() )
         return 0;
      for( int i = 0;  i < len;  ++i )
      {
         _buf[_tailIndex] = buf[start+i];
         _tailIndex = _tailIndex >= _maxIndex ? 0 : _tailIndex + 1;
      }
      _used += len;
      return len;
   }


   /**
    * Writes a set of bytes to the buffer.
    *
    * @param buf     The source buffer for the bytes.
    *
    * @return        The number of bytes written;
    *                0 if there was too little room in the buffer.
    */
   public final int write( byte[] buf )
   {
      return write( buf, 0, buf.length );
   }
       
    
   /**
    * Reads a set of bytes from the buffer,
    * but does not remove them from the buffer,
    *
    * @param buf   The destination buffer for the bytes.
    * @param start The index of the first buffer byte to be written.
    * @param max     The maximum number of bytes to be transferred.
    *
    * @return        The number of bytes actually transferred.
    *
    * @exception IndexOutOfBoundsException  if invalid @code{start} and/or 
    *               invalid @code{max}
    */
   public final synchronized int peek( byte[] buf, int start, int max )
   {
      if( start < 0 || max < 0 || start + max > buf.length )
         throw new IndexOutOfBoundsException();
      if( _used < 1 )
         return 0;
      if( max > _used )
         max = _used;
      // Walks a local copy of the head index, so neither _headIndex nor _used changes; the next
      // read returns the same bytes.
      int index = _headIndex;
      for( int i = 0;  i < max;  ++i )
      {
         buf[start+i] = _buf[index];
         index = index >= _maxIndex ? 0 : index + 1;
      }
      return max;
   }
}
