package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A FileBasedArray uses programmer selected RAM storage up until a selected 
 *  size is reached at which a temp file is created and used to provide a very 
 *  large dataset capability.
 */
public abstract class FileBasedArray
{
  // --------------------------------------------------------------------------
  // Mandatory set of methods required by subclasses:
  // 
  // Allocate the needed space for the array contents (calls from the constructor):
  public abstract void allocArray(int size) 
  throws IOException;
  // forces cache file write of any pending data (calls from cleanup)
  public abstract void cacheFlush() 
  throws IOException;
  // --------------------------------------------------------------------------

 /** Data storage type: RAM or file */
  boolean _rambased;
  /**
   * True only for RAM or temp-file storage; a named file is kept, and finalize() does not demand
   * cleanup for it.
   */
  boolean _cleanupNeeded;
  String _filename; // storage file name
  String _arrayName;
  int _getsetCounter;
  RandomAccessFile _fp = null;

 // 8-byte buffer sized for the largest basic Java type
  byte[] _idata;


  /** User's size requested */
  int _size;  
  /** max size for RAM storage (after which flat-file storage is used) */
  int _maxram; 
  /** size of cache used for file based ops (half of maxram, at least 1) */
  int _cacheSize;


 /** Parent constructor - useNamedFile stores the data in the file named arrayName; 
     otherwise a temp file is used once size exceeds maxram (maxram < 0 keeps the data in RAM). */
  public FileBasedArray(String arrayName, int maxram, int size, boolean useNamedFile) 
  throws IOException
  {
      _size = size;
      _maxram = maxram;
      _arrayName = arrayName;
      // Half of maxram, at least 1. For example, maxram 1000 gives 500 elements per block; maxram
      // 0 or 1 gives 1.
      _cacheSize = Math.max(maxram/2, 1);
      _getsetCounter = 0;
      _rambased = true;
      _cleanupNeeded = true;
      _idata = new byte[8];

      // maxram < 0 never spills to a temp file; maxram 0 spills for any positive size.
      if((maxram>=0 && size > maxram) || useNamedFile) {
          // File-based data storage:
          if(useNamedFile) {
            _filename = arrayName;
            _cleanupNeeded = false;
            _fp = new RandomAccessFile(_filename,"rw");
          } else {
            File file = File.createTempFile("FileArray",null,new File(FileUtil.getKMITempDir()));
            _filename = file.getAbsolutePath();
            _fp = new RandomAccessFile(_filename,"rw");
            // deleteOnExit still removes the temp file if the process ends before cleanup().
            file.deleteOnExit();
          }
          _rambased=false;
      }
    // Runs inside this constructor, before subclass field initializers. A subclass field given an
    // initializer would overwrite what allocArray set.
    allocArray(_size);  // subclass arrays are allocated here
  }


  /** Call this method when done with the object (the finalize method checks 
      whether the cleanup method has been called, and exits if not).
      <p>If a temp file was in use, pending cache data are flushed and the temp 
      file is deleted; a named file is closed.*/
  public void cleanup() {
    // RAM arrays need nothing here; IOExceptions from flush, close and delete are dropped.
    if(_cleanupNeeded) {
      if(_rambased)
        ;
      else {
        try {
          try {
            cacheFlush();
          } finally {  // the temp file goes even if the flush fails
            _fp.close();
            _fp = null;
            new File(_filename).delete();
          }
        } catch(IOException ie) {
        }
      }
      _cleanupNeeded = false;
    } else {
      try {
        if(_fp!=null) {
          _fp.close();
          _fp = null;
        }
      } catch(IOException ie) {
      }
    }
  }


  public boolean isRamBased() {
    return _rambased;
  }

  public int size() {
    return _size;
  }

  protected void finalize() 
  throws Throwable
  {
    // An uncleaned array ends the whole process with status 1 when it is collected.
    if(_cleanupNeeded) {
      new Error("cleanup() method must be called when done with "+_arrayName).printStackTrace();
      System.exit(1);
    }
  }

}
