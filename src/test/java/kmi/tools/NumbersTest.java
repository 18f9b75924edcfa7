/*
 * Checks Misc's lenient number parsing and formatting, its Base64 encoder against
 * java.util.Base64, IToA integer conversion up to Integer.MIN_VALUE, FixedPoint rounding, StrUtil
 * search, replace and tokenizing on StringBuffers, and NumStrComparator's numeric ordering. Each
 * assertion pairs one input with the exact result expected.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class NumbersTest {

    @Test
    void parsesNumbersFromNoisyText() {
        // Leading spaces are skipped and parsing stops at the first character that does not fit;
        // no digits at all, or null, gives 0.
        assertEquals(-42, Misc.atoi("  -42xyz"));
        assertEquals(7, Misc.atoi("+7"));
        // Hex letters without a prefix are expected to be read as hex, so "ff" gives 255.
        assertEquals(255, Misc.atoi("ff"));
        assertEquals(0, Misc.atoi("junk"));
        assertEquals(0, Misc.atoi(null));
        assertEquals(12345678901L, Misc.atol(" 12345678901 "));
        // The hex parsers accept a 0x prefix and stop at trailing junk such as ";".
        assertEquals(31, Misc.htoi("0x1F"));
        assertEquals(0xABCDEF012L, Misc.htol(" abcdef012;"));
        // The exponent is accepted and the trailing text ignored: 3.5e2 is 350.
        assertEquals(350.0f, Misc.atof(" 3.5e2abc"));
        assertEquals(-0.25, Misc.atod("-.25"));
        // A second dot ends the number, giving 1.5.
        assertEquals(1.5, Misc.atod("+1.5.7"));
        assertEquals(0.0, Misc.atod("   "));
    }

    @Test
    void formatsNumbers() {
        // Doubles are cut to the given number of decimal places.
        assertEquals("1.23", Misc.places(1.23456, 2));
        // Integer arguments are read as scaled: -5 with 2 places is -0.05 and -12345 with 3 is
        // -12.345.
        assertEquals("-0.05", Misc.places(-5, 2));
        assertEquals("1234", Misc.places(1234L, 0));
        assertEquals("-12.345", Misc.places(-12345L, 3));
        assertEquals("00FF", Misc.toHex(255, 4));
        // Only the low digits fit the width, so -1 in two digits is "FF".
        assertEquals("FF", Misc.toHex(-1, 2));
        // Zero padding fills the width and the sign counts toward it: -5 in width 4 is "-005".
        assertEquals("00042", Misc.itoa(42, 5));
        assertEquals("-005", Misc.ltoa(-5, 4));
        // sampleClip clamps to plus or minus the limit.
        assertEquals(100, Misc.sampleClip(250, 100));
        assertEquals(-100, Misc.sampleClip(-250, 100));
        assertTrue(Misc.isHexDigit('e'));
        assertFalse(Misc.isHexDigit('g'));
    }

    @Test
    void base64MatchesTheStandardEncoder() {
        char[] longText = new char[100];
        Arrays.fill(longText, 'q');
        for (String s : new String[] {"a", "ab", "abc", "Hello, World!", new String(longText)}) {
            // ISO-8859-1 makes each char one byte; lengths 1, 2 and 3 cover both padded cases and
            // none, and 100 chars span many groups.
            assertEquals(Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1)), Misc.base64(s), s);
        }
        assertEquals("", Misc.base64(""));
    }

    @Test
    void convertsIntegersWithTheTable() {
        IToA itoa = new IToA();
        assertEquals("0", itoa.convert(0));
        assertEquals("-123456789", itoa.convert(-123456789));
        assertEquals("100005", itoa.convert(100005));
        assertEquals("x-7000001", itoa.append(new StringBuffer("x"), -7000001).toString());
        // Integer.MIN_VALUE has no positive int counterpart, so both convert and append are
        // checked on it.
        assertEquals("-2147483648", itoa.convert(Integer.MIN_VALUE));
        assertEquals("x-2147483648", itoa.append(new StringBuffer("x"), Integer.MIN_VALUE).toString());
    }

    @Test
    void fixedPointMultipliesAndRounds() {
        // Halves are expected to round away from zero: 3.5 gives 4, -3.5 gives -4, and 0.5 * 0.5 *
        // 7 = 1.75 gives 2.
        FixedPoint half = new FixedPoint(0.5);
        assertEquals(4, half.toInt(half.mult(7)));
        assertEquals(-4, half.toInt(half.mult(-7)));
        assertEquals(2, half.toInt(half.mult(half.mult(7)))); // 1.75
        assertEquals(0, new FixedPoint(200).mult(7));
    }

    @Test
    void searchesReplacesAndSplitsStrings() {
        StringBuffer sb = new StringBuffer("one two one two");
        // "two" occurs at 4 and 12, so a search starting at 13 finds nothing and returns -1.
        assertEquals(4, StrUtil.stringBufferSearch(sb, 0, "two"));
        assertEquals(-1, StrUtil.stringBufferSearch(sb, 13, "two"));
        // Starting at index 1 skips the "one" at 0, so only the one at 8 is replaced.
        assertTrue(StrUtil.stringBufferReplace(sb, 1, "one", "1"));
        assertEquals("one two 1 two", sb.toString());
        // A null replacement deletes every match after the start, removing both "two"s.
        assertTrue(StrUtil.stringBufferReplace(sb, 0, "two", null));
        assertEquals("one  1 ", sb.toString());
        assertFalse(StrUtil.stringBufferReplace(sb, 0, "zzz", "y"));

        StringBuffer mixed = new StringBuffer("Abc aBC");
        // Starting at 1 skips "Abc" at 0, and the case-blind match finds "aBC" at 4.
        assertEquals(4, StrUtil.stringBufferSearchIgnoreCase(mixed, 1, "abc"));
        assertTrue(StrUtil.stringBufferReplaceIgnoreCase(mixed, 0, "ABC", "x"));
        assertEquals("x x", mixed.toString());

        // Empty fields between separators are kept, a trailing separator adds no empty token, and
        // empty input gives no tokens.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, StrUtil.getTokens("a,b,,c", ','));
        assertArrayEquals(new String[] {"a", "b"}, StrUtil.getTokens("a,b,", ','));
        // Each token is trimmed, but inner spaces stay.
        assertArrayEquals(new String[] {"a", "b c"}, StrUtil.getTrimmedTokens(" a ; b c ", ';'));
        assertArrayEquals(new String[0], StrUtil.getTokens("", ','));
    }

    @Test
    void sortsByTheNumberInTheString() {
        String[] names = {"TEST-10", "TEST-2", "TEST-1", "TEST-3"};
        // With 5 as its argument the comparator orders by numeric value, so TEST-10 sorts after
        // TEST-3 instead of after TEST-1 as string order would.
        Arrays.sort(names, new NumStrComparator(5));
        assertArrayEquals(new String[] {"TEST-1", "TEST-2", "TEST-3", "TEST-10"}, names);
    }
}
