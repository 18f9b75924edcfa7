/*
 * Checks that the file-backed byte, short, int and double arrays give back every stored value
 * whether they keep data in memory or page it through a temporary file, that a failing file
 * surfaces as UncheckedIOException instead of a value, and that cleanup deletes the backing file.
 * Values are written and read in a fixed shuffled order, so in file mode access keeps jumping
 * between blocks and forces swaps.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class FileBasedArrayTest {

    /**
     * Element count for every array in these tests.
     */
    static final int SIZE = 1000;

    static List<Integer> shuffled() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < SIZE; i++) {
            order.add(i);
        }
        // The fixed seed 3 gives the same permutation on every call, so the write pass and the
        // read pass use one reproducible order.
        Collections.shuffle(order, new Random(3));
        return order;
    }

    /**
     * RAM mode and file mode must agree with isRamBased; in file mode the backing file must exist
     * before cleanup and be gone after it.
     */
    static void assertCleanedUp(FileBasedArray array, boolean fileMode) {
        assertEquals(!fileMode, array.isRamBased());
        String file = array._filename;
        if (fileMode) {
            assertTrue(new File(file).exists());
        }
        array.cleanup();
        if (fileMode) {
            assertFalse(new File(file).exists());
        }
    }

    @Test
    void arraysGiveBackWhatWasSetInRamAndFileMode() throws IOException {
        // Only maxram 1 is treated as file mode, so -1 and 2000 are both expected to keep the data
        // in RAM.
        for (int maxram : new int[] {-1, 2 * SIZE, 1}) {
            boolean fileMode = maxram == 1;
            FileBasedByteArray bytes = new FileBasedByteArray("bytes", maxram, SIZE);
            FileBasedShortArray shorts = new FileBasedShortArray("shorts", maxram, SIZE);
            FileBasedIntArray ints = new FileBasedIntArray("ints", maxram, SIZE);
            FileBasedDoubleArray doubles = new FileBasedDoubleArray("doubles", maxram, SIZE);
            for (int i : shuffled()) {
                // The multipliers push values past each type's range so narrowing and sign are
                // checked: for i = 999, (byte) 6993 is 81, 999 * -31 = -30969 still fits a short,
                // and 999 * -100003 = -99902997.
                bytes.set((byte) (i * 7), i);
                shorts.set((short) (i * -31), i);
                ints.set(i * -100003, i);
                doubles.set(i * -1.5, i);
            }
            for (int i : shuffled()) {
                assertEquals((byte) (i * 7), bytes.get(i), "byte " + i);
                assertEquals((short) (i * -31), shorts.get(i), "short " + i);
                assertEquals(i * -100003, ints.get(i), "int " + i);
                assertEquals(i * -1.5, doubles.get(i), "double " + i);
            }
            assertEquals(SIZE, ints.size());
            assertCleanedUp(bytes, fileMode);
            assertCleanedUp(shorts, fileMode);
            assertCleanedUp(ints, fileMode);
            assertCleanedUp(doubles, fileMode);
        }
    }

    @Test
    void fileErrorsAreNotTakenForData() throws IOException {
        FileBasedShortArray shorts = new FileBasedShortArray("shorts", 4, SIZE); // blocks of 2
        shorts.set((short) 1, 0);
        shorts.set((short) 2, 2);
        // Closing the file handle under the array makes the next read that needs a block swap
        // fail.
        shorts._fp.close();
        try {
            assertThrows(UncheckedIOException.class, () -> shorts.get(0)); // block 1 can't be written
        } finally {
            assertCleanedUp(shorts, true); // nor at cleanup, yet the temp file goes
        }
    }

    @Test
    void tempDataArrayGivesBackSequentialValuesFromItsFile() throws IOException {
        // maxram 1 forces file mode, which the next line asserts.
        FileBasedTempDataArray array = new FileBasedTempDataArray("temp", 1, SIZE);
        assertFalse(array.isRamBased());
        for (int i = 0; i < SIZE; i++) {
            // Values are written in ascending order, from -7 for index 0 up to 998993 for index
            // 999.
            array.set(i * 1000 - 7, i);
        }
        for (int i = 0; i < SIZE; i++) {
            assertEquals(i * 1000 - 7, array.get(i), "value " + i);
        }
        String file = array._filename;
        assertTrue(new File(file).exists());
        array.cleanup();
        assertFalse(new File(file).exists());
    }

    @Test
    void tempDataArrayInRamMode() throws IOException {
        // maxram equal to the size keeps all data in RAM.
        FileBasedTempDataArray array = new FileBasedTempDataArray("temp", SIZE, SIZE);
        assertTrue(array.isRamBased());
        array.set(42, 999);
        assertEquals(42, array.get(999));
        array.cleanup();
    }
}
