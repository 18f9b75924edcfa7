/*
 * Static helpers converting between big-endian byte runs and ints, longs, floats and doubles, plus
 * byte-order swaps and a hex dump. Readers mask each byte with 0xff so negative bytes don't spread
 * sign bits, and the SE variants then copy the value's top bit into the unused high bits. No
 * method checks bounds, so an index past the array throws ArrayIndexOutOfBoundsException and
 * callers such as ByteBuffer verify ranges first. The stuff methods write the high byte first, so
 * each result reads back with the matching toInt, toLong or toFloat4 method.
 */
package kmi.tools;

public class ByteUtil {

  public static char toChar (byte[] buf, int idx) {
    final char result;
    // E.g. bytes 0x12, 0x34 give the char 0x1234.
    result=(char)(((0xff&buf[idx]) << 8)|(0xff&buf[idx+1]));
    return result;
  }

  public static int toInt (byte[] buf, int idx, int len) {
    // Lengths above 4 are capped, and a length of 1 or less still returns the first byte, since
    // the loop never runs.
    if (len > 4) { len = 4; }

    int result = 0xff&buf[idx];
    // E.g. len 3 over bytes 01 02 03 gives 0x010203.
    for (int rc=1; rc < len; rc++) {
      result = (result << 8) | (0xff&buf[idx+rc]);
    }

    return result;
  }

  public static int toInt1 (byte[] buf, int idx) {
    return 0xff&buf[idx];
  }

  public static int toInt2 (byte[] buf, int idx) {
    return ((0xff&buf[idx]) << 8)|(0xff&buf[idx+1]);
  }

  public static int toInt2Swapped (byte[] buf, int idx) {
    return ((0xff&buf[idx+1]) << 8)|(0xff&buf[idx]);
  }

  public static int toInt3 (byte[] buf, int idx) {
    return ((((0xff&buf[idx]) << 8)|(0xff&buf[idx+1])) << 8)|(0xff&buf[idx+2]);
  }

  public static int toInt4 (byte[] buf, int idx) {
    return (((((0xff&buf[idx]) << 8)|(0xff&buf[idx+1])) << 8)|(0xff&buf[idx+2])) << 8|(0xff&buf[idx+3]);
  }

  // Signed variants

  public static int toIntSE (byte[] buf, int idx, int len) {
    if (len > 4) { len = 4; }

    int result = 0xff&buf[idx];

    for (int rc=1; rc < len; rc++) {
     result = (result << 8) | (0xff&buf[idx+rc]);
    }

    // E.g. len 2 over bytes FF FE gives 0xFFFE; bit 0x8000 is set, so OR-ing 0xFFFF8000 yields -2.
    switch (len) {
    case 1:
      if ((result&0x80) == 0x80) { result |= 0xFFFFFF80; }
      break;

    case 2:
      if ((result&0x8000) == 0x8000) { result |= 0xFFFF8000; }
      break;

    case 3:
      if ((result&0x800000) == 0x800000) { result |= 0xFF800000; }
      break;

    case 4:
      // Four bytes fill the int, so its own top bit already carries the sign.
      break;
    }

    return result;
  }

  public static int toIntSE1 (byte[] buf, int idx) {
    int result = 0xff&buf[idx];
    if ((result&0x80) == 0x80) { result |= 0xFFFFFF80; }
    return result;
  }

  public static int toIntSE2 (byte[] buf, int idx) {
    int result = ((0xff&buf[idx]) << 8)|(0xff&buf[idx+1]);
    if ((result&0x8000) == 0x8000) { result |= 0xFFFF8000; }
    return result;
  }

  public static int toIntSE4 (byte[] buf, int idx) {
    // Identical to toInt4, since four bytes already fill the int and need no extension.
    return (((((0xff&buf[idx]) << 8)|(0xff&buf[idx+1])) << 8)|(0xff&buf[idx+2])) << 8|(0xff&buf[idx+3]);
  }

  public static long toLong (byte[] buf, int idx, int len) {
    if (len > 8) { len = 8; }

    // The first byte is widened to long and later bytes are shifted in below it, up to 8 bytes in
    // all.
    long result = 0xff&buf[idx];
    for (int rc=1; rc < len; rc++) {
      result = (result << 8) | (0xff&buf[idx+rc]);
    }

    return result;
  }

  // Signed variant

  public static long toLongSE (byte[] buf, int idx, int len) {
    if (len > 8) { len = 8; }

    long result = 0xff&buf[idx];

    for (int rc=1; rc < len; rc++) {
     result = (result << 8) | (0xff&buf[idx+rc]);
    }

    switch (len) {
    case 1:
      if ((result&0x80) == 0x80) { result |= 0xFFFFFFFFFFFFFF80L; }
      break;

    case 2:
      if ((result&0x8000) == 0x8000) { result |= 0xFFFFFFFFFFFF8000L; }
      break;

    case 3:
      if ((result&0x800000) == 0x800000) { result |= 0xFFFFFFFFFF800000L; }
      break;

    case 4:
      if ((result&0x80000000L) == 0x80000000L) { result |= 0xFFFFFFFF80000000L; }
      break;

    case 5:
      if ((result&0x8000000000L) == 0x8000000000L) { result |= 0xFFFFFF8000000000L; }
      break;

    case 6:
      if ((result&0x800000000000L) == 0x800000000000L) {
	result |= 0xFFFF800000000000L;
      }
      break;

    case 7:
      if ((result&0x80000000000000L) == 0x80000000000000L) {
	result |= 0xFF80000000000000L;
      }
      break;

    // Eight bytes fill the long, so no extension is needed.
    case 8:
      break;
    }

    return result;
  }

  ///////////////////////////////
  // These are definitely not signed right
  ///////////////////////////////
  public static int swapInt (int a) {
    return ((((a<<8)|((a>>8)&0xff))<<8|((a>>8)>>8)&0xff)<<8)|(((a>>8)>>8)>>8)&0xff;
  }

  public static int swap2ByteUnsignedInt (int a) {
    return ((a&0xff)<<8)|((a>>8)&0xff);
  }

  public static int swap2ByteSignedInt (int a) {
    // A low byte with bit 0x80 set becomes the new high byte and its sign is spread; e.g. 0x0080
    // gives 0x00FFFF80, shifted to 0xFFFF8000, which is -32768.
    int prefix = ((a&0xff)&0x80) != 0 ? 0x00FFFF00: 0x0;
    return ((prefix|(a&0xff))<<8)|((a>>8)&0xff);
  }

  public static int swap3ByteUnsignedInt (int a) {
    return ((((a&0xff)<<8)|((a>>8)&0xff))<<8)|((a>>8)>>8)&0xff;
  }

  public static int swap3ByteSignedInt (int a) {
    // After two shifts the prefix lands in bits 24 to 31; e.g. 0x000080 gives 0xFF800000.
    int prefix = ((a&0xff)&0x80) != 0 ? 0x0000FF00: 0x0;
    return ((((prefix|(a&0xff))<<8)|((a>>8)&0xff))<<8)|((a>>8)>>8)&0xff;
  }

  public static long swapLong (long a) {
    long result = (a<<8)|((a>>8)&0xff);
    result = (result<<8)|((a>>16)&0xff);
    result = (result<<8)|((a>>24)&0xff);
    result = (result<<8)|((a>>32)&0xff);
    result = (result<<8)|((a>>40)&0xff);
    result = (result<<8)|((a>>48)&0xff);
    return (result<<8)|((a>>56)&0xff);
  }


  ///////////////////////////////
  // Stuff ints into a byte array
  ///////////////////////////////
  public static void stuff1ByteInt (int i, byte[] buf, int offset) {
    buf[offset+0] = (byte)(i&0x00FF);
  }

  public static void stuff2ByteInt (int i, byte[] buf, int offset) {
    buf[offset+0] = (byte)((i>>8)&0x00FF);
    buf[offset+1] = (byte)(i&0x00FF);
  }

  public static void stuff3ByteInt (int i, byte[] buf, int offset) {
    buf[offset+0] = (byte)((i>>16)&0x00FF);
    buf[offset+1] = (byte)((i>>8)&0x00FF);
    buf[offset+2] = (byte)(i&0x00FF);
  }

  public static void stuffInt (int i, byte[] buf, int offset) {
    buf[offset+0] = (byte)((i>>24)&0x00FF);
    buf[offset+1] = (byte)((i>>16)&0x00FF);
    buf[offset+2] = (byte)((i>>8)&0x00FF);
    buf[offset+3] = (byte)(i&0x00FF);
  }

  public static void stuffLong (long i, byte[] buf, int offset) {
    buf[offset+0] = (byte)((i>>56)&0x00FF);
    buf[offset+1] = (byte)((i>>48)&0x00FF);
    buf[offset+2] = (byte)((i>>40)&0x00FF);
    buf[offset+3] = (byte)((i>>32)&0x00FF);
    buf[offset+4] = (byte)((i>>24)&0x00FF);
    buf[offset+5] = (byte)((i>>16)&0x00FF);
    buf[offset+6] = (byte)((i>>8)&0x00FF);
    buf[offset+7] = (byte)(i&0x00FF);
  }

  public static void stuffFloat (float f, byte[] buf, int offset) {
    // Stores the raw IEEE 754 bits, so toFloat4 on the same four bytes restores the value.
    stuffInt(Float.floatToIntBits(f), buf, offset);
  }

  public static float toFloat4 (byte[] buf, int offset) {
    return Float.intBitsToFloat(toInt4(buf, offset));
  }

  public static void stuffDouble (double f, byte[] buf, int offset) {
    stuffLong(Double.doubleToLongBits(f), buf, offset);
  }

  ///////////////////////////////
  // generic display routines

  public static String toHexString (byte[] buf, int offset, int len) {
    // Pre-sized for two hex digits plus separators per byte.
    StringBuffer result = new StringBuffer(len*4);

    int perLine = 0;
    int perGroup = 0;

    // The end is clamped to the array length, so a len running past the end just shortens the
    // dump.
    final int ulimit = Math.min(offset+len, buf.length);
    for (int rc2=offset; rc2 < ulimit; rc2++) {
      // perLine counts bytes on the current line; at the 33rd byte a Misc.EOL starts a new line
      // and that byte counts as its first, so each line holds 32 bytes.
      if (perLine++ == 32) {
	perLine=1;
	result.append(Misc.EOL);
      }
      String b = Integer.toHexString(buf[rc2]&0x000000FF).toUpperCase();
      // Pads single digits, e.g. 0x0A prints as 0A.
      if (b.length() < 2) { result.append('0'); }
      result.append(b);
      ++perGroup;
      // A space follows every fourth byte, grouping eight hex digits.
      if (perGroup == 4) {
	perGroup = 0;
	result.append(' ');
      }
    }
    return result.toString();
  }

  public static String toHexString (byte[] buf) {
    return toHexString(buf, 0, buf.length);
  }
}
