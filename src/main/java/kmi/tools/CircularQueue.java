/*
 * A fixed-capacity FIFO of object references, guarded by the instance lock. put stores at
 * _putIndex and get removes from _getIndex, and each index wraps to 0 when it reaches _size.
 * _nQueued tells an empty queue from a full one, since the two indices coincide in both cases.
 */
package kmi.tools;

public class CircularQueue
{

   // Fields

   protected int _size;
   protected int _nQueued;
   protected int _getIndex;
   protected int _putIndex;

   protected Object[] _array;


   // Constructors

   public CircularQueue( int size )
   {
      _size = size;
      _array = new Object[_size];
      purge();
   }


   // State methods

   public synchronized Object get() throws Exception
   {
      if( _nQueued < 1 )
         throw new Exception( "Queue is empty." );
      else
      {
         Object obj = _array[_getIndex];
         _nQueued--;
         // Clearing the slot drops the queue's reference, so a removed object can be garbage
         // collected.
         _array[_getIndex] = null;
         if( ++_getIndex >= _size )
            _getIndex = 0;
         return obj;
      }
   }     // get


   public synchronized Object peek()  throws Exception
   {
      if( _nQueued < 1 )
         throw new Exception( "Queue is empty." );
      else
         return _array[_getIndex];
   }


   public synchronized void put( Object obj ) throws Exception
   {
      // A full queue throws rather than overwriting the oldest entry.
      if( _nQueued >= _size )
         throw new Exception( "Queue limit exceeded." );
      _array[_putIndex] = obj;
      _nQueued++;
      if( ++_putIndex >= _size )
         _putIndex = 0;
   }     // put


   public synchronized int nQueued()
   {
      return _nQueued;
   }     // nQueued


   public synchronized void purge()
   {
      for( int i = 0;  i < _size;  i++ )
         _array[i] = null;
      _putIndex = 0;  _getIndex = 0;  _nQueued = 0;
   }     // purge


   // Attributes and support methods

   public int size()
   {
      return _size;
   }

}  // CircularQueue
