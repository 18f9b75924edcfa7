/*
 * Holds a constant as a long scaled by 2^32 and multiplies samples by it; toInt rounds the scaled
 * product back to an int.
 */
package kmi.tools;

public class FixedPoint {

    long longVal = 0;

    public FixedPoint(double constant) {
        fpSetup(constant);
    }

    private void fpSetup(double constant) {
        // Constants above 128 in magnitude are reported and stored as 0.
        if (Math.abs(constant) > 128) {
            UserMsg.error("FixedPoint constant of " + constant + " is invalid.");
            longVal = 0;
            return;
        }
        // scale by 2^32
        longVal = (long) (constant * (0x100000000L));
    }

    public long mult(int samp) {
        return samp * longVal;
    }

    public long mult(long samp) {
        // Shifting both factors by 16 keeps the product scaled by 2^32 while holding it within
        // long range.
        return (samp >> 16) * (longVal >> 16);
    }

    // rounds a value scaled by 2^32 to the nearest integer, symmetric around zero
    public int toInt(long samp) {
        boolean pos = true;
        if (samp < 0) {
            samp = -samp;
            pos = false;
        }
        // Adding half of 2^32 before shifting rounds halves away from zero, e.g. 1.5 and -1.5
        // scaled give 2 and -2.
        samp += 0x80000000L;
        samp = samp >> 32;
        if (pos == false) {
            samp = -samp;
        }
        return (int) samp;
    }
}
