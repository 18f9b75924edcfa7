/*
 * Checks the file-backed string queue and string vector: entries survive reopening the file,
 * removed entries are gone for good, empty and non-ASCII strings are handled, and a failed write
 * goes to the UserMsg error handler instead of throwing.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskStoreTest {

    @TempDir
    Path dir;

    @Test
    void queueTakesEntriesInOrderAndForGood() {
        String file = dir.resolve("queue.txt").toString();
        DiskStringQueue queue = new DiskStringQueue(file);
        // An empty queue returns null from get, unlike CircularQueue, which throws.
        assertNull(queue.get());
        queue.put("first");
        // The empty string is not kept: four puts leave three entries.
        queue.put("");
        queue.put("second \u2248 s\u00e9cond");
        queue.put("third");
        assertEquals(3, queue.nQueued());
        assertEquals("first", queue.peek());
        assertEquals("first", queue.get());

        // A second object on the same file sees what the first left, so "first" is gone.
        DiskStringQueue reopened = new DiskStringQueue(file);
        assertEquals(2, reopened.nQueued());
        assertEquals("second \u2248 s\u00e9cond", reopened.get());
        // Added at the tail, so it comes out after "third".
        reopened.put("fourth");
        assertEquals("third", reopened.get());
        assertEquals("fourth", reopened.get());
        assertFalse(reopened.hasData());
        assertNull(reopened.peek());
        // Once drained, the file holds no bytes.
        assertEquals(0, new File(file).length());
    }

    @Test
    void queuePurgeEmptiesTheFile() {
        String file = dir.resolve("queue.txt").toString();
        DiskStringQueue queue = new DiskStringQueue(file);
        queue.put("a");
        queue.put("b");
        // purge empties the file too, as a fresh object on it shows.
        queue.purge();
        assertEquals(0, queue.nQueued());
        assertEquals(0, new DiskStringQueue(file).nQueued());
    }

    @Test
    void vectorPersistsItsItems() {
        String file = dir.resolve("vector.txt").toString();
        DiskStringVector vector = new DiskStringVector(file);
        vector.put("x");
        vector.put("y");
        vector.put("z");
        assertEquals("y", vector.remove(1));
        // Out-of-range indexes on either side give null rather than an exception.
        assertNull(vector.remove(5));
        assertNull(vector.get(-1));

        // The removal reached the file: reopening finds x and z in order.
        DiskStringVector reopened = new DiskStringVector(file);
        assertEquals(2, reopened.size());
        assertEquals("x", reopened.get(0));
        assertEquals("z", reopened.get(1));
        assertNull(reopened.get(2));
    }

    @Test
    void vectorReportsAFailedWrite() {
        List<String> errors = new ArrayList<>();
        // The handler is static, so it is put back in finally to keep other tests unaffected.
        UserMsg.setErrorHandler(errors::add);
        try {
            // A folder path makes the write fail; put reports one error and does not throw.
            new DiskStringVector(dir.toString()).put("a"); // a folder can't be written as a file
            assertEquals(1, errors.size());
        } finally {
            UserMsg.setErrorHandler(new UserMsg.DefaultErr());
        }
    }

    @Test
    void vectorDeferredWriteAndEmptyVectorDeletesItsFile() {
        String file = dir.resolve("vector.txt").toString();
        DiskStringVector vector = new DiskStringVector(file);
        // With deferred write, put does not create the file until write() is called.
        vector.setDeferredWrite(true);
        vector.put("a");
        assertFalse(new File(file).exists());
        vector.write();
        assertEquals(1, new DiskStringVector(file).size());

        vector.setDeferredWrite(false);
        // Removing the last item with immediate writes deletes the file, and reopening finds
        // nothing.
        vector.remove(0);
        assertFalse(new File(file).exists());
        assertEquals(0, new DiskStringVector(file).size());
    }
}
