/*
 * Holds an int sequence plus one clock byte either in RAM or, when size exceeds maxram or an
 * existing file is named, in a file of records written and read one block at a time. Each record
 * is an int length, the clock byte and a GencPacket encoding one block of samples. The file works
 * as a stream: touching block 0 reopens it from the start, and later records follow in stream
 * order, so blocks must be set in ascending order and read back the same way. cleanup() must be
 * called when done; otherwise finalize ends the process.
 */
package kmi.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class FileBasedTempDataArray {

    int _size;
    int _maxram;
    /**
     * Block size in samples; a block read back from the file replaces it with that packet's sample
     * count.
     */
    int _cacheSize;
    boolean _rambased = true;
    boolean _cleanupNeeded = true;
    DataInputStream _ifp = null;
    DataOutputStream _ofp = null;

    int[] _intRamArray;
    int _cacheBase;
    /**
     * Block loaded before the current one, used by cacheFlush to detect writes that are not in
     * order.
     */
    int _lastCacheBase;

    int _maxCacheWritten;
    int[] _cacheIntArray;
    int _getsetCounter = 0;
    boolean _cacheWriteNeeded;
    /**
     * One clock byte for the whole array, not one per element; it is saved and reloaded with each
     * block record.
     */
    byte _clockValue;

    String _filename;
    String _arrayName;

    public FileBasedTempDataArray(String name, int maxram, int size)
            throws IOException {
        setup(name, maxram, size, false);
    }

    public FileBasedTempDataArray(String name, int maxram, int size,
                                  boolean existingFile)
            throws IOException {
        setup(name, maxram, size, existingFile);
    }

    private void setup(String name, int maxram, int size, boolean existingFile)
            throws IOException {
        _size = size;
        _maxram = maxram;
        _arrayName = name;
        // Block size is half of maxram, at least 1, e.g. maxram 1 or 0 gives 1.
        _cacheSize = Math.max(maxram / 2, 1);
        _getsetCounter = 0;
        _rambased = true;
        _cleanupNeeded = true;
        // && binds tighter than ||, so file mode is used when maxram is non-negative and size
        // exceeds it, or whenever existingFile is true; a negative maxram alone keeps the data in
        // RAM.
        if (maxram >= 0 && size > maxram || existingFile) {
            if (existingFile) {
                _filename = name;
                // A caller's file is only read and closed, never deleted by cleanup.
                _cleanupNeeded = false;
                _ifp = new DataInputStream(new BufferedInputStream(new FileInputStream(_filename)));
            } else {
                File file = File.createTempFile("FileArray", null,
                                                new File(FileUtil.
                        getKMITempDir()));
                _filename = file.getAbsolutePath();

                _ofp = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_filename)));
                // make sure we get cleaned up
                file.deleteOnExit();
            }
            _rambased = false;
        }
        allocArray(_size);
        // Lets every index pass the i <= _maxCacheWritten test in get, so blocks are read from the
        // file instead of zero-filled.
        if (existingFile)
            _maxCacheWritten = size;
    }

    public void allocArray(int newSize) throws IOException {
        if (_rambased) {
            _intRamArray = new int[newSize];
        } else {
            _cacheBase = -1;
            _lastCacheBase = -1;
            _maxCacheWritten = -1;
            _cacheIntArray = new int[_cacheSize];
            _cacheWriteNeeded = false;
        }
        _clockValue = 0;
    }

    public void set(int value, int i) {
        if (_rambased) {
            _intRamArray[i] = value;
        } else {
            // set never reads a block back; a newly entered block starts as zeros, so any of its
            // values not set again are 0 when flushed.
            if ((i / _cacheSize) != _cacheBase) {
                try {
                    synchronized (this) {
                        cacheFlush();

                        _lastCacheBase = _cacheBase;
                        _cacheBase = i / _cacheSize;
                        Arrays.fill(_cacheIntArray, 0);
                    }
                } catch (IOException io) {
                    throw new UncheckedIOException(io);
                }
            }
            _cacheIntArray[i % _cacheSize] = value;
            _cacheWriteNeeded = true;
        }
    }

    /**
     * The index is ignored; the value applies to the block flushed next.
     */
    public void setClock(byte value, int i) {
        _clockValue = value;
    }

    public int get(int i) {
        if (_rambased) {
            return _intRamArray[i];
        }

        if ((i / _cacheSize) != _cacheBase) {
            try {
                synchronized (this) {
                    cacheFlush();

                    _lastCacheBase = _cacheBase;
                    _cacheBase = i / _cacheSize;
                    // Returning to block 0 restarts reading at the file start and closes the
                    // writer, which flushes its buffered records.
                    if (_cacheBase == 0) {
                        if (_ifp!=null) _ifp.close();
                        if (_ofp!=null) _ofp.close();
                        _ifp = new DataInputStream(new BufferedInputStream(new FileInputStream(_filename)));
                    }
                    // The record read is the next one in the stream, whatever block i names.
                    if (i <= _maxCacheWritten) {
                        int len = _ifp.readInt();
                        _clockValue = _ifp.readByte();
                        byte[] buffer = new byte[len];
                        _ifp.read(buffer);
                        GencPacket gp = new GencPacket(buffer);
                        _cacheIntArray = gp.getSamples();
                        // Block size comes from the packet, e.g. a packet of 500 samples with i
                        // 1200 gives _cacheBase 2.
                        _cacheSize = _cacheIntArray.length;
                        _cacheBase = i / _cacheSize;
                    } else {
                        Arrays.fill(_cacheIntArray, 0);
                    }
                }
            } catch (IOException io) {
                if (!_cacheWriteNeeded) _cacheBase = -1;  // the new block was not read
                throw new UncheckedIOException(io);
            }
        }

        return _cacheIntArray[i % _cacheSize];
    }

    /**
     * Returns the clock of the last block read or the last value set, ignoring i.
     */
    public byte getClock(int i) {
        return _clockValue;
    }

    public void cacheFlush() throws IOException {
        if (_cacheBase >= 0 && _cacheWriteNeeded) {
            // A write out of sequence is only reported; the record is still appended after the
            // previous one.
            if (_cacheBase > 0 && _lastCacheBase != (_cacheBase - 1)) {
                System.out.println("Can't random write from " + _filename + ": " +
                                   _lastCacheBase + ", " + _cacheBase);
            }
            // Flushing block 0 recreates the file through a new FileOutputStream, truncating all
            // earlier records.
            if (_cacheBase == 0) {
                if (_ifp!=null) _ifp.close();
                if (_ofp!=null) _ofp.close();
                _ofp = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(_filename)));
            }
            GencPacket packet = new GencPacket(100.0f, 0.0f, 0.0f, "V");
            byte[] buffer = packet.makePacket(_cacheIntArray);
            _ofp.writeInt(buffer.length);
            _ofp.writeByte(_clockValue);
            _ofp.write(buffer);
            // E.g. block 1 with _cacheSize 100 makes 199 the highest readable index.
            int lastIndex = (_cacheBase + 1) * _cacheSize - 1;
            if (lastIndex > _maxCacheWritten) {
                _maxCacheWritten = lastIndex;
            }
        }
        _cacheWriteNeeded = false;
    }

    /**
     * For a temp file, flushes the last block, closes both streams and deletes the file; for an
     * existing file it only closes the streams.
     */
    public void cleanup() {
        if (_cleanupNeeded) {
            if (!_rambased) {
                try {
                    try {
                        cacheFlush();
                    } finally {  // the temp file goes even if the flush or a close fails
                        try {
                            if (_ifp!=null) _ifp.close();
                            if (_ofp!=null) _ofp.close();
                        } finally {
                            _ifp = null;
                            _ofp = null;
                            new File(_filename).delete();
                        }
                    }
                } catch (IOException io) {
                }
            }
            // Cleared so finalize no longer aborts.
            _cleanupNeeded = false;
        }
        else {
            try {
                if (_ifp!=null) {
                    _ifp.close();
                    _ifp = null;
                }
                if (_ofp!=null) {
                    _ofp.close();
                    _ofp = null;
                }
            }
            catch (IOException io) {
            }
        }
    }

    public boolean isRamBased() {
        return _rambased;
    }

    /**
     * Prints a stack trace and exits with status 1 if cleanup() was never called on a temp-file
     * array.
     */
    protected void finalize() throws Throwable {
        if (_cleanupNeeded) {
            new Error("cleanup() method must be called when done with " +
                      _arrayName).printStackTrace();
            System.exit(1);
        }
    }

}
