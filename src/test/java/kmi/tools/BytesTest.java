/*
 * Checks the byte packing helpers, the byte-order swaps, the growable byte buffer and the bit
 * field against values worked out by hand. Values are laid out big-endian, most significant byte
 * first, and the sign-extending readers are tried on values whose top bit is set, where signed and
 * unsigned results differ.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BytesTest {

    @Test
    void packsAndUnpacksBigEndianValues() {
        byte[] buf = new byte[16];
        // Bytes 0 to 3 become 01 02 03 04; the reads below take parts of them: 0x0102, reversed
        // 0x0201, 0x010203, and bytes 2 and 3 as char 0x0304.
        ByteUtil.stuffInt(0x01020304, buf, 0);
        assertEquals(0x01020304, ByteUtil.toInt4(buf, 0));
        assertEquals(0x0102, ByteUtil.toInt2(buf, 0));
        assertEquals(0x0201, ByteUtil.toInt2Swapped(buf, 0));
        assertEquals(0x010203, ByteUtil.toInt3(buf, 0));
        assertEquals(0x010203, ByteUtil.toInt(buf, 0, 3));
        assertEquals((char) 0x0304, ByteUtil.toChar(buf, 2));

        // 0xFFFE reads as 65534 unsigned but as -2 when sign-extended, because bit 15 is set.
        ByteUtil.stuff2ByteInt(0xFFFE, buf, 4);
        assertEquals(0xFFFE, ByteUtil.toInt2(buf, 4));
        assertEquals(-2, ByteUtil.toIntSE2(buf, 4));
        // 0x800000 has only the top bit of three bytes set, so the sign-extended read gives
        // -8388608.
        ByteUtil.stuff3ByteInt(0x800000, buf, 6);
        assertEquals(-0x800000, ByteUtil.toIntSE(buf, 6, 3));
        ByteUtil.stuff1ByteInt(0x80, buf, 9);
        assertEquals(-128, ByteUtil.toIntSE1(buf, 9));
        assertEquals(-128L, ByteUtil.toLongSE(buf, 9, 1));

        // Writes bytes 8 to 15, overwriting the byte at 9 that was just checked.
        ByteUtil.stuffLong(0x0102030405060708L, buf, 8);
        assertEquals(0x0102030405060708L, ByteUtil.toLong(buf, 8, 8));
        // -1.25 and 3.75 are exact in binary, so the round trips can be compared with plain
        // equality.
        ByteUtil.stuffFloat(-1.25f, buf, 0);
        assertEquals(-1.25f, ByteUtil.toFloat4(buf, 0));
        ByteUtil.stuffDouble(3.75, buf, 0);
        assertEquals(3.75, Double.longBitsToDouble(ByteUtil.toLong(buf, 0, 8)));
        // Two uppercase hex digits per byte, leading zero kept.
        assertEquals("01AB", ByteUtil.toHexString(new byte[] {1, (byte) 0xAB}));
    }

    @Test
    void swapsByteOrder() {
        assertEquals(0x04030201, ByteUtil.swapInt(0x01020304));
        assertEquals(0x3412, ByteUtil.swap2ByteUnsignedInt(0x1234));
        // The swap gives 0x8000, which read as a signed 16-bit value is -32768.
        assertEquals(-32768, ByteUtil.swap2ByteSignedInt(0x0080));
        assertEquals(0x563412, ByteUtil.swap3ByteUnsignedInt(0x123456));
        assertEquals(0x0807060504030201L, ByteUtil.swapLong(0x0102030405060708L));
    }

    @Test
    void bufferGrowsAndReadsBackWhatWasAppended() {
        // Offsets follow the append order: "abc" 0-2, 'd' 3, int 4-7, 2-byte 8-9, 3-byte 10-12,
        // long 13-20, for 21 bytes in all.
        ByteBuffer bb = new ByteBuffer();
        bb.append("abc");
        assertEquals("abc", bb.toString());
        bb.append((byte) 'd');
        bb.append(0x01020304);
        bb.append2ByteInt(0xFFFE);
        bb.append3ByteInt(0x123456);
        bb.append(0x1122334455667788L);
        assertEquals(21, bb.size());
        assertEquals(0x01020304, bb.getInt(4));
        assertEquals(0xFFFE, bb.get2ByteInt(8));
        assertEquals(-2, bb.get2ByteIntSE(8));
        assertEquals(0x123456, bb.get3ByteInt(10));
        assertEquals(0x1122334455667788L, bb.getLong(13));
        // Two 16-bit values from offset 6: the low half of 0x01020304, then 0xFFFE.
        assertArrayEquals(new int[] {0x0304, 0xFFFE}, bb.to2ByteIntArray(6, 2));

        // Starts with room for 4, so appending 100 bytes must grow it; then bb's 21 bytes follow,
        // giving 121, with bb's 'a' at index 100.
        ByteBuffer other = new ByteBuffer(4);
        byte[] big = new byte[100];
        big[99] = 5;
        other.append(big, 0, 100);
        other.append(bb);
        assertEquals(121, other.size());
        assertEquals(5, other.getByte(99));
        assertEquals('a', other.getByte(100));

        // Truncates to 3 bytes; index 3 then throws although a byte was once appended there.
        bb.setSize(3);
        assertEquals("abc", bb.toString());
        bb.setByte(0, (byte) 'x');
        assertEquals("xbc", bb.toString());
        assertThrows(IndexOutOfBoundsException.class, () -> bb.getByte(3));
    }

    @Test
    void bitFieldSetsShiftsAndCounts() {
        // Two ints give 64 bits; bit 33 lands in the second int as bit 1, value 2.
        BitField bits = new BitField(new int[2]);
        assertEquals(64, bits.length());
        bits.setBit(0);
        bits.setBit(33);
        assertTrue(bits.isSet(33));
        assertEquals(2, bits.countBitsSet());
        assertEquals(2, bits.getIntArray()[1]);
        // Every bit moves up one, across the int boundary: 0 to 1, 33 to 34.
        bits.leftShift(1);
        assertTrue(bits.isSet(1));
        assertTrue(bits.isSet(34));
        assertFalse(bits.isSet(0));
        // Shifting down by 2 drops bit 1 off the bottom and moves 34 to 32, leaving one bit.
        bits.rightShift(2);
        assertEquals(1, bits.countBitsSet());
        assertTrue(bits.isSet(32));
        // The lone 1 is at index 31 of 64 characters, which fits the highest bit being printed
        // first.
        assertEquals("0000000000000000000000000000000100000000000000000000000000000000", bits.toString());
        bits.unsetBit(32);
        assertEquals(0, bits.countBitsSet());
        bits.fill();
        assertEquals(64, bits.countBitsSet());
        bits.clear();
        assertEquals(0, bits.countBitsSet());
    }
}
