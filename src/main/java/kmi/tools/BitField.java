/*
 * Fixed-size bit set stored in a caller-supplied int array, 32 bits per element, with bit n in
 * element n/32 at position n%32. The array is not copied, so changes show in the caller's array
 * and through getIntArray. Shifting and counting go bit by bit through isSet, setBit and unsetBit.
 */
package kmi.tools;

public class BitField {

  private int[] _field = null;
  private int _length = 0;

  public BitField (int[] bits) {
    _field = bits;
    _length = _field.length * 32;
  }

  public int length () {
    return _length;
  }

  public int[] getIntArray () {
    return _field;
  }

  public void setBit (int bit) {
    // E.g. bit 37 lands in element 1 under mask 1<<5.
    int ibits = bit/32;
    _field[ibits] |= 1 << (bit-(ibits*32));
  }

  public void unsetBit (int bit) {
    int ibits = bit/32;
    _field[ibits] &= ~(1 << (bit-(ibits*32)));
  }

  public boolean isSet (int bit) {
    int ibits = bit/32;
    int mask = 1 << (bit-(ibits*32));
    return ((_field[ibits]&mask) == mask) ? true : false;
  }

  public void clear () {
    for (int rc=0; rc < _field.length; rc++) {
      _field[rc] = 0;
    }
  }

  public void fill () {
    for (int rc=0; rc < _field.length; rc++) {
      _field[rc] = ~0;
    }
  }

  public int countBitsSet () {
    int result = 0;
    for (int rc=0; rc < _length; rc++) {
      if (isSet(rc)) { ++result; }
    }
    return result;
  }

  public void rightShift (int shift) {
    if (shift < 1) { return; }
    // Ascending order reads each source bit above rc before it is overwritten; the top shift bits
    // end up cleared.
    for (int rc=0; rc < _length; rc++) {
      if (rc+shift < _length) {
	if (isSet(rc+shift)) {
	  setBit(rc);
	  continue;
	}
      }
      unsetBit(rc);
    }
  }

  public void leftShift (int shift) {
    if (shift < 1) { return; }
    // Descending order mirrors rightShift so sources below rc are read before being overwritten;
    // the low shift bits end up cleared.
    for (int rc=_length-1; rc >= 0; rc--) {
      if (rc < shift) {
	unsetBit(rc);
        continue;
      }
      if (isSet(rc-shift)) {
	setBit(rc);
      } else {
	unsetBit(rc);
      }
    }
  }

  public String toString () {
    StringBuffer result = new StringBuffer(_length + 1);
    for (int rc=_length-1; rc >= 0; rc--) {
      if (isSet(rc)) {
        result.append('1');
      } else {
        result.append('0');
      }
    }
    return result.toString();
  }
}
