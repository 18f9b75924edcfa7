/*
 * Exercises the byte ring buffer, its stream wrappers, the object queue and the buffered input
 * stream at their edges: filling to the last byte, writing across the wrap point, reading when
 * empty, refusing when full, and mark, reset and skip around a refill. Each test builds its own
 * objects, so no state is shared between tests.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class BufferTest {

    @Test
    void circularBufferWrapsAroundAndRefusesWhatDoesNotFit() {
        // Capacity 5: after writing 1, 2, 3 and reading two bytes, one byte is held and four are
        // free.
        CircularBuffer cb = new CircularBuffer(5);
        assertEquals(3, cb.write(new byte[] {1, 2, 3}));
        assertEquals(1, cb.read());
        assertEquals(2, cb.read());
        // Exactly four bytes are free, so all four are taken and the buffer ends full.
        assertEquals(4, cb.write(new byte[] {4, 5, 6, (byte) 200})); // wraps
        // When full, the single-byte write signals -1, while the array write reports that 0 bytes
        // were taken.
        assertEquals(-1, cb.write(7));
        assertEquals(0, cb.write(new byte[] {7}));
        assertEquals(0, cb.bytesFree());
        byte[] peeked = new byte[5];
        // Peek copies all five bytes but leaves them queued, which is why the read below still
        // gets five.
        assertEquals(5, cb.peek(peeked, 0, 5));
        byte[] read = new byte[8];
        // Reads at offset 1 with room for 7, but only 5 are held, so slots 0, 6 and 7 keep their
        // zeros.
        assertEquals(5, cb.read(read, 1, 7));
        assertArrayEquals(new byte[] {0, 3, 4, 5, 6, (byte) 200, 0, 0}, read);
        assertArrayEquals(new byte[] {3, 4, 5, 6, (byte) 200}, peeked);
        // Empty: read() gives -1 while read(byte[]) gives 0, unlike the input stream wrapper,
        // which gives -1 for both.
        assertEquals(-1, cb.read());
        assertEquals(0, cb.read(read));
        // Offset 6 plus length 5 passes the end of the 8-byte array.
        assertThrows(IndexOutOfBoundsException.class, () -> cb.read(read, 6, 5));
        assertThrows(RuntimeException.class, () -> new CircularBuffer(1));
    }

    @Test
    void circularBufferStreams() throws IOException {
        // Both streams wrap the same 4-byte buffer, so what out writes, in reads.
        CircularBuffer cb = new CircularBuffer(4);
        CircularBufferOutputStream out = new CircularBufferOutputStream(cb);
        CircularBufferInputStream in = new CircularBufferInputStream(cb);
        out.write(new byte[] {1, 2, 3});
        assertEquals(3, in.available());
        assertEquals(1, in.read());
        // Offset 1 and length 2 write only 4 and 5, filling the buffer with 2, 3, 4, 5.
        out.write(new byte[] {9, 4, 5, 9}, 1, 2);
        // The output stream throws when there is no room, where the buffer itself only returns -1
        // or 0.
        assertThrows(IOException.class, () -> out.write(6));
        assertThrows(IOException.class, () -> out.write(new byte[] {6}));
        byte[] buf = new byte[10];
        // Asks for 10 bytes and gets the 4 held.
        assertEquals(4, in.read(buf));
        assertArrayEquals(new byte[] {2, 3, 4, 5}, new byte[] {buf[0], buf[1], buf[2], buf[3]});
        assertEquals(-1, in.read(buf, 0, 10));
        assertEquals(-1, in.read());
        cb.write(8);
        cb.clear();
        assertEquals(0, cb.bytesUsed());
    }

    @Test
    void circularQueueIsFirstInFirstOut() throws Exception {
        // Capacity 2; get and peek on an empty queue throw rather than return null.
        CircularQueue queue = new CircularQueue(2);
        assertThrows(Exception.class, queue::get);
        assertThrows(Exception.class, queue::peek);
        queue.put("a");
        queue.put("b");
        assertThrows(Exception.class, () -> queue.put("c"));
        assertEquals("a", queue.get());
        // One get freed a slot, so this put fits and the order b, c is kept.
        queue.put("c"); // wraps
        assertEquals("b", queue.peek());
        assertEquals(2, queue.nQueued());
        assertEquals("b", queue.get());
        assertEquals("c", queue.get());
        queue.put("d");
        queue.purge();
        assertEquals(0, queue.nQueued());
    }

    @Test
    void bufferedWrappedStreamReadsSkipsAndCounts() throws IOException {
        // Each byte equals its index modulo 256, so any position can be checked from the byte
        // read.
        byte[] data = new byte[600];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        BufferedWrappedInputStream in = new BufferedWrappedInputStream(new ByteArrayInputStream(data));
        assertEquals(0, in.read());
        in.mark(600);
        assertEquals(1, in.read());
        in.reset();
        // After reset the position is 1; only the 511 bytes still in the first 512-byte fill are
        // reported.
        assertEquals(511, in.available()); // the rest of a 512-byte buffer
        assertEquals(10, in.skip(10));
        byte[] buf = new byte[4];
        assertEquals(4, in.read(buf));
        assertArrayEquals(new byte[] {11, 12, 13, 14}, buf);
        byte[] rest = new byte[700];
        // 15 bytes are consumed, so 585 remain; one call asking for 700 returns all of them,
        // across a refill.
        assertEquals(585, in.read(rest, 0, 700));
        assertEquals((byte) 15, rest[0]);
        assertEquals((byte) 599, rest[584]);
        assertEquals(-1, in.read());
        in.close();
    }
}
