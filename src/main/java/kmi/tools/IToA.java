/*
 * Converts ints to decimal text through a shared table holding the strings for 0 to 99999, built
 * by the first constructor call. Values of 100000 or more are split into a high part and a
 * five-digit low part; both are looked up and joined with zero padding. append and convert share
 * this logic: one writes into the caller's buffer and the other returns a String.
 */
package kmi.tools;

/**
 * Utility class for converting integer numbers to strings.
 */
public class IToA {
  private final static int _tableSize = 100000; // do not change this const
                                                // value

  private final static int _maxZeros = 5; // depends on the tableSize

  /**
   * Volatile and assigned only once filled, so another thread sees either null or a complete
   * table; two concurrent first constructions may each build one.
   */
  private static volatile String _numStringTable[] = null;

  public IToA() {
    if (_numStringTable != null)
      return;

    String table[] = new String[_tableSize];

    for (int i = 0; i < _tableSize; i++) {
      table[i] = "" + i;
    }
    _numStringTable = table; // published only once filled
  }

  public StringBuffer append(StringBuffer buffer, int num) {
    int length;
    String toAppend;

    // Integer.MIN_VALUE has no positive counterpart in int, so it goes straight to StringBuffer's
    // own conversion.
    if (num == Integer.MIN_VALUE) // its negation overflows
      return buffer.append(num);

    if (num < 0) {
      buffer.append("-");
      num = -num;
    }

    // For example, 1000005 splits into 10 and 5; "5" has length 1, so "0000" is inserted, giving
    // "1000005". The high part is at most 21474, which is inside the table.
    if (num >= _tableSize) {
      buffer.append(_numStringTable[num / _tableSize]);

      toAppend = _numStringTable[num % _tableSize];
      length = toAppend.length();

      switch (_maxZeros - length) {
      case 0:
        break;
      case 1:
        buffer.append("0");
        break;
      case 2:
        buffer.append("00");
        break;
      case 3:
        buffer.append("000");
        break;
      case 4:
        buffer.append("0000");
        break;
      case 5:
        buffer.append("00000");
        break;
      default:
        throw new Error("IToA.append");
      }

      buffer.append(toAppend);

    } else
      buffer.append(_numStringTable[num]);

    return buffer;
  }

  public String convert(int number) {

    int length;
    StringBuffer buffer = new StringBuffer();
    String toAppend;

    if (number == Integer.MIN_VALUE) // its negation overflows
      return "" + number;

    if (number < 0) {
      buffer.append("-");
      number = -number;
    }

    if (number >= _tableSize) {
      buffer.append(_numStringTable[number / _tableSize]);

      toAppend = _numStringTable[number % _tableSize];
      length = toAppend.length();

      switch (_maxZeros - length) {
      case 0:
        break;
      case 1:
        buffer.append("0");
        break;
      case 2:
        buffer.append("00");
        break;
      case 3:
        buffer.append("000");
        break;
      case 4:
        buffer.append("0000");
        break;
      case 5:
        buffer.append("00000");
        break;
      default:
        throw new Error("IToA.convert");
      }

      buffer.append(toAppend);

    } else
      buffer.append(_numStringTable[number]);

    return buffer.toString();
  }

}
