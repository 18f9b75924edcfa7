package kmi.tools;

/**
 * The 16-bit CRC of XMODEM-CRC: polynomial 0x1021, initial value 0, most
 * significant bit first, no final XOR.
 */
public class CRC16 {

    /** The CRC of the bytes given to update() so far. */
    public int value = 0;

    public CRC16() {
    }

    public void update(byte b) {
        value ^= (b & 0xFF) << 8;
        for (int i = 0; i < 8; i++) {
            if ((value & 0x8000) != 0) {
                value = (value << 1) ^ 0x1021;
            }
            else {
                value <<= 1;
            }
        }
        value &= 0xFFFF;
    }
}
