/*
 * Stores ints in a plain Java array when the inherited _rambased flag is set, otherwise in the
 * inherited random-access file _fp, with one block of _cacheSize 4-byte values held in a byte
 * cache. Moving to an index in another block first writes back the dirty block through cacheFlush,
 * then reads the new block from disk if it was flushed before or zero-fills it if not. allocArray
 * has to be called before file-based access so that the cache exists and the loaded-block marker
 * starts at -1.
 */
package kmi.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class FileBasedIntArray extends FileBasedArray {

    int[] _ramArray;
    int _cacheBase;
    /**
     * Highest element index whose block reached the file; any index above it has never been stored
     * and reads as 0.
     */
    int _maxCacheWritten;
    byte[] _cacheArray;
    /**
     * True when the cached bytes differ from the file and must be written before another block is
     * loaded.
     */
    boolean _cacheWriteNeeded;
    static final int VAR_SIZE = 4;

    public FileBasedIntArray(String name, int maxram, int size)
            throws IOException {
        super(name, maxram, size, false);
    }

    public void allocArray(int newSize) throws IOException {
        if (_rambased) {
            _ramArray = new int[newSize];
        } else {
            // File length is the element count rounded up to full blocks, e.g. _size 9 and
            // _cacheSize 4 give 3 * 4 * 4 = 48 bytes.
            long newSizeBytes = ((_size + _cacheSize - 1) / _cacheSize)
                    * (long) _cacheSize * VAR_SIZE;
            _fp.setLength(newSizeBytes);
            _fp.seek(0);
            // No block loaded yet; -1 never equals a computed block number.
            _cacheBase = -1;
            _maxCacheWritten = -1;
            _cacheArray = new byte[VAR_SIZE * _cacheSize];
            _cacheWriteNeeded = false;
        }
    }

    public void set(int value, int i) {
        if (_rambased) {
            _ramArray[i] = value;
        } else {
            // i / _cacheSize is the block number, e.g. i 9 with _cacheSize 4 is block 2.
            if ((i / _cacheSize) != _cacheBase) {
                try {
                    synchronized (this) {
                        // The old block has to be saved before _cacheBase and the buffer are
                        // replaced, or its changes would be lost.
                        cacheFlush();

                        _cacheBase = i / _cacheSize;
                        // Blocks never flushed are not read from the file; they start as zeros.
                        if (i <= _maxCacheWritten) {
                            if (_fp.getFilePointer() != (long) VAR_SIZE * _cacheBase *
                                    _cacheSize) {
                                _fp.seek((long) VAR_SIZE * _cacheBase * _cacheSize);
                            }
                            _fp.read(_cacheArray);
                        } else {
                            Arrays.fill(_cacheArray, (byte)0);
                        }
                    }
                } catch (IOException io) {
                    if (!_cacheWriteNeeded) _cacheBase = -1;  // the new block was not read
                    throw new UncheckedIOException(io);
                }
            }
            // Each int takes 4 bytes at offset 4 * (i % _cacheSize) inside the block.
            ByteUtil.stuffInt(value, _cacheArray, VAR_SIZE * (i % _cacheSize));
            _cacheWriteNeeded = true;
        }
    }

    public int get(int i) {
        if (_rambased) {
            return _ramArray[i];
        }

        if ((i / _cacheSize) != _cacheBase) {
            try {
                synchronized (this) {
                    cacheFlush();

                    _cacheBase = i / _cacheSize;
                    if (i <= _maxCacheWritten) {
                        if (_fp.getFilePointer() != (long) VAR_SIZE * _cacheBase *
                                _cacheSize) {
                            _fp.seek((long) VAR_SIZE * _cacheBase * _cacheSize);
                        }
                        _fp.read(_cacheArray);
                    } else {
                        Arrays.fill(_cacheArray, (byte)0);
                    }
                }
            } catch (IOException io) {
                if (!_cacheWriteNeeded) _cacheBase = -1;  // the new block was not read
                throw new UncheckedIOException(io);
            }
        }

        // Decodes the 4 bytes at the element's offset back into an int.
        return ByteUtil.toInt4(_cacheArray, VAR_SIZE * (i % _cacheSize));
    }

    public void cacheFlush() throws IOException {
        if (_cacheBase >= 0 && _cacheWriteNeeded) {
            // Seeks only when the pointer is not already at the block's byte start, 4 * _cacheBase
            // * _cacheSize.
            if (_fp.getFilePointer() != (long) VAR_SIZE * _cacheBase * _cacheSize) {
                _fp.seek((long) VAR_SIZE * _cacheBase * _cacheSize);
            }
            _fp.write(_cacheArray);
            // Raises the high-water mark to the block's last index so later loads read this block
            // back.
            int lastIndex = (_cacheBase + 1) * _cacheSize - 1;
            if (lastIndex > _maxCacheWritten) {
                _maxCacheWritten = lastIndex;
            }
        }
        _cacheWriteNeeded = false;
    }

}
