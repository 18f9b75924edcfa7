/*
 * Growable byte array with a logical size. Appends write at _size after ensureCapacity makes room.
 * Indexed getters and setters convert multi-byte values big-endian through ByteUtil, after
 * checkIndex confirms the last byte touched lies below _size, so setters only overwrite bytes
 * already appended and never extend the data. The array constructor wraps the given array without
 * copying, and getBuf returns the backing array, whose length may exceed size.
 */
package kmi.tools;

import java.util.Arrays;

public class ByteBuffer {

  protected byte[] _buf = null;
  protected int _size = 0;

  public ByteBuffer () {
    _buf = new byte[64];
  }

  public ByteBuffer (int capacity) {
    _buf = new byte[capacity];
  }

  public ByteBuffer (byte[] buf, int size) {
    _buf = buf;
    _size = size;
  }

  public String toString () {
    // Decodes with the platform default charset, matching the encoding used by append(String).
    return new String(_buf, 0, _size);
  }

  public byte[] toByteArray (int offset, int len) {
    // Only the last byte is checked; e.g. offset 2 and len 4 check index 5, so size must be at
    // least 6.
    checkIndex(offset+len-1);
    byte[] result = new byte[len];
    System.arraycopy(_buf, offset, result, 0, len);
    return result;
  }

  public byte getByte (int idx) {
    checkIndex(idx);
    return _buf[idx];
  }

  public int get2ByteInt (int idx) {
    checkIndex(idx+1);
    return ByteUtil.toInt2(_buf, idx);
  }

  public int get2ByteIntSE (int idx) {
    checkIndex(idx+1);
    return ByteUtil.toIntSE2(_buf, idx);
  }

  public int get3ByteInt (int idx) {
    checkIndex(idx+2);
    return ByteUtil.toInt3(_buf, idx);
  }

  public int getInt (int idx) {
    checkIndex(idx+3);
    return ByteUtil.toInt4(_buf, idx);
  }

  public long getLong (int idx) {
    checkIndex(idx+7);
    return ByteUtil.toLong(_buf, idx, 8);
  }

  public int size () {
    return _size;
  }

  public int capacity () {
    return _buf.length;
  }

  public int[] to2ByteIntArray (int idx, int len) {
    // E.g. idx 4 and len 3 read bytes 4 to 9, so end is 10 and index 9 is checked.
    final int end = idx+(len*2);
    checkIndex(end-1);

    int result[] = new int[len];

    int rc2=0;
    for (int rc=idx; rc < end; rc+=2) {
      result[rc2++] = ByteUtil.toInt2(_buf, rc);
    }

    return result;
  }

  public int[] to3ByteIntArray (int idx, int len) {
    final int end = idx+(len*3);
    checkIndex(end-1);

    int result[] = new int[len];

    int rc2=0;
    for (int rc=idx; rc < end; rc+=3) {
      result[rc2++] = ByteUtil.toInt3(_buf, rc);
    }

    return result;
  }

  public int[] toIntArray (int idx, int len) {
    final int end = idx+(len*4);
    checkIndex(end-1);

    int result[] = new int[len];

    int rc2=0;
    for (int rc=idx; rc < end; rc+=4) {
      result[rc2++] = ByteUtil.toInt4(_buf, rc);
    }

    return result;
  }

  public long[] toLongArray (int idx, int len) {
    final int end = idx+(len*8);
    checkIndex(end-1);

    long result[] = new long[len];

    int rc2=0;
    for (int rc=idx; rc < end; rc+=8) {
      result[rc2++] = ByteUtil.toLong(_buf, rc, 8);
    }

    return result;
  }

  public void append (ByteBuffer bb) {
    ensureCapacity(_size + bb.size());
    for (int rc=0; rc < bb.size(); rc++) {
      // Reads go through bb.getByte, which checks each index against bb's own size.
      _buf[_size] = bb.getByte(rc);
      ++_size;
    }
  }

  public void append (String str) {
    byte[] strBytes = str.getBytes();
    ensureCapacity(_size + strBytes.length);
    for (int rc=0; rc < strBytes.length; rc++) {
      _buf[_size] = strBytes[rc];
      ++_size;
    }
  }

  public void append (byte b) {
    ensureCapacity(_size + 1);
    _buf[_size] = b;
    ++_size;
  }

  public void append (byte[] buf, int idx, int len) {
    ensureCapacity(_size + len);
    int end = idx+len;
    int buf_idx = idx;
    for (int rc=idx; rc < end; rc++) {
      _buf[_size] = buf[buf_idx++];
      ++_size;
    }
  }

  public void append (int i) {
    ensureCapacity(_size + 4);
    ByteUtil.stuffInt(i, _buf, _size);
    _size += 4;
  }

  public void append (long i) {
    ensureCapacity(_size + 8);
    ByteUtil.stuffLong(i, _buf, _size);
    _size += 8;
  }

  public void append2ByteInt (int i) {
    ensureCapacity(_size + 2);
    ByteUtil.stuff2ByteInt(i, _buf, _size);
    _size += 2;
  }

  public void append3ByteInt (int i) {
    ensureCapacity(_size + 3);
    ByteUtil.stuff3ByteInt(i, _buf, _size);
    _size += 3;
  }

  public void setSize (int newSize) {

    // Only shrinks: a larger size is ignored and a negative one becomes 0.
    if (newSize > _size) { return; }
    if (newSize < 0) { newSize=0; }

    // Set unused portion to zero.
    Arrays.fill(_buf, newSize, _size, (byte)0);

    _size = newSize;
  }

  public void ensureCapacity (int minCapacity) {
    // E.g. at capacity 64, needing 70 grows by the minimum of 64 to 128, while needing 200
    // allocates exactly 200.
    int grow=minCapacity-_buf.length;
    if (grow <= 0) { return; }
    if (grow < 64) { minCapacity = _buf.length + 64; }
    byte[] newBuf = new byte[minCapacity];
    // Only the first _size bytes are carried over; anything past size in the old array is dropped.
    System.arraycopy(_buf, 0, newBuf, 0, _size);
    _buf = newBuf;
  }

  public void set2ByteInt (int idx, int i) {
    checkIndex(idx+1);
    ByteUtil.stuff2ByteInt(i, _buf, idx);
  }

  public void set3ByteInt (int idx, int i) {
    checkIndex(idx+2);
    ByteUtil.stuff3ByteInt(i, _buf, idx);
  }

  public void setByte (int idx, byte b) {
    checkIndex(idx);
    _buf[idx] = b;
  }

  public void setInt (int idx, int i) {
    checkIndex(idx+3);
    ByteUtil.stuffInt(i, _buf, idx);
  }

  public void setLong (int idx, long i) {
    checkIndex(idx+7);
    ByteUtil.stuffLong(i, _buf, idx);
  }

  public byte[] getBuf () {
    return _buf;
  }

  ///////////////////////////////
  // helper methods

  private void checkIndex (int idx)
    throws IndexOutOfBoundsException
  {
    // Checks only the upper bound, and against the logical size rather than capacity; the trace is
    // printed before throwing.
    if (idx >= _size) {
      IndexOutOfBoundsException e
	= new IndexOutOfBoundsException("Offset " + idx +
	  " > max index " + (_size-1));
      e.printStackTrace();
      throw e;
    }
  }
}
