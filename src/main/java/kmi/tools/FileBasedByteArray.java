package kmi.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/** A FileBasedByteArray supports the set/get of byte elements, using a file 
 *  for storage when the array is not RAM based.
 */
public class FileBasedByteArray extends FileBasedArray
{
  byte[] _ramArray;

 /** The cache is managed by the get/set routines: _cacheBase is the block of 
     _cacheSize elements held in _cacheArray and _maxCacheWritten the highest 
     element index written to the file.  Only the cache loading is synchronized, 
     so use of objects like these by multiple threads is risky. */
  int _cacheBase,_maxCacheWritten;
  byte[] _cacheArray;

  boolean _cacheWriteNeeded;

  /**
   * Bytes per element; file offsets are element index times VAR_SIZE.
   */
  static final int VAR_SIZE = 1;

  
  public FileBasedByteArray(String arrayName, int maxram, int size)
  throws IOException
  {
    super(arrayName,maxram,size,false);
  }


  public void allocArray(int size)
  throws IOException
  {
    if(_rambased)
      _ramArray = new byte[size];
    else {
    // file-based array:
      int numElements = ((_size+_cacheSize-1)/_cacheSize)*_cacheSize;
      // Rounds size up to whole blocks so every block read is full length. For example, size 1001
      // with cacheSize 500 gives 1500.
      _fp.setLength(numElements*VAR_SIZE);
      _fp.seek(0);
      _cacheBase        = -1;  // -1 indicates cache has not been loaded 
      _maxCacheWritten  = -1;  // -1 indicates nothing has been written to the file 
      _cacheArray = new byte[_cacheSize*VAR_SIZE];
      _cacheWriteNeeded = false;
    }
  }


  public void set(byte value, int index) 
  {
    if(_rambased) {
      _ramArray[index]=value;
    } else {
      // On a block change the current block is flushed. The new block is read back if any of it
      // was written, or zero-filled otherwise, so unwritten file regions are never read.
      if(index/_cacheSize!=_cacheBase) {
        try {
          synchronized(this) {
            cacheFlush();
            _cacheBase = index/_cacheSize; 
            if(index <= _maxCacheWritten) {
              if(_fp.getFilePointer()!=_cacheBase*_cacheSize*VAR_SIZE) {
                _fp.seek(_cacheBase*_cacheSize*VAR_SIZE);
              }
              _fp.read(_cacheArray);
            } else {
              Arrays.fill(_cacheArray,(byte)0);
            }
          }
        } catch(IOException ie) {
          // If the flush failed, _cacheWriteNeeded is still true and the old block stays cached
          // for another flush. If only the read failed, the cache is marked unloaded so the next
          // access reloads it.
          if(!_cacheWriteNeeded) _cacheBase = -1;  // the new block was not read
          throw new UncheckedIOException(ie);
        }
      }
      _cacheArray[index%_cacheSize] = value;
      _cacheWriteNeeded = true;
    }
  }


  public byte get(int index) 
  {
    if(_rambased)
      return _ramArray[index];
    else {
      // On a block change the current block is flushed. The new block is read back if any of it
      // was written, or zero-filled otherwise, so unwritten file regions are never read.
      if(index/_cacheSize!=_cacheBase) {
        try {
          synchronized(this) {
            cacheFlush();
            _cacheBase = index/_cacheSize; 
            if(index <= _maxCacheWritten) {
              if(_fp.getFilePointer()!=_cacheBase*_cacheSize*VAR_SIZE) {
                _fp.seek(_cacheBase*_cacheSize*VAR_SIZE);
              }
              _fp.read(_cacheArray);
            } else {
              Arrays.fill(_cacheArray,(byte)0);
            }
          }
        } catch(IOException ie) {
          if(!_cacheWriteNeeded) _cacheBase = -1;  // the new block was not read
          throw new UncheckedIOException(ie);
        }
      }
      return _cacheArray[index%_cacheSize];
    }
  }


  public void cacheFlush() 
  throws IOException
  {
    if(_cacheBase>=0 && _cacheWriteNeeded) {
      if(_fp.getFilePointer()!=_cacheBase*_cacheSize*VAR_SIZE) _fp.seek(_cacheBase*_cacheSize*VAR_SIZE);
      _fp.write(_cacheArray);
      int lastIndex = (_cacheBase+1)*_cacheSize - 1;
      // _maxCacheWritten becomes the last index of the highest block written, which decides
      // whether get and set read a block back or zero it.
      if(lastIndex>_maxCacheWritten) _maxCacheWritten = lastIndex;
    }
    // Cleared even when no block is loaded; with _cacheBase -1 nothing is written.
    _cacheWriteNeeded = false;
  }

}
