/*
 * Checks FileUtil's copy, concatenation, appending, binary comparison, line-ending translation,
 * directory copy and resource extraction, plus ExtFilenameFilter matching and SystemCall running
 * shell commands with piped input and output. Every file lives in a JUnit temporary directory:
 * file writes bytes there and returns the path, while path only builds a name. FileUtil's temp
 * directory is static, so the test that changes it restores the old value in a finally block.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    String file(String name, byte[] content) throws IOException {
        Path path = dir.resolve(name);
        Files.write(path, content);
        return path.toString();
    }

    String path(String name) {
        return dir.resolve(name).toString();
    }

    static byte[] read(String name) throws IOException {
        return Files.readAllBytes(new File(name).toPath());
    }

    @Test
    void copyConcatAppendAndCompare() throws IOException {
        // The 0xFF byte checks that bytes above 127 survive the copy.
        String a = file("a.bin", new byte[] {1, 2, (byte) 0xFF});
        FileUtil.copy(a, path("b.bin"));
        assertArrayEquals(read(a), read(path("b.bin")));
        assertEquals(FileUtil.MATCH, FileUtil.binaryCompare(a, path("b.bin")));

        // concat appends a's three bytes to b.bin and append then adds 9, for seven bytes in
        // total.
        FileUtil.concat(a, path("b.bin"));
        FileUtil.append(new byte[] {9}, path("b.bin"));
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF, 1, 2, (byte) 0xFF, 9}, read(path("b.bin")));
        assertEquals(FileUtil.DIFFER, FileUtil.binaryCompare(a, path("b.bin")));
    }

    @Test
    void binaryCompareSeesBytesThatDifferOutsideAscii() throws IOException {
        // 0xFF and 0xFE are both negative as Java bytes and differ only in the lowest bit.
        assertEquals(FileUtil.DIFFER,
                FileUtil.binaryCompare(file("x", new byte[] {(byte) 0xFF}), file("y", new byte[] {(byte) 0xFE})));
        // 40000 bytes, all 0x80 or above, so the compare has to read well into the file; index
        // 30000 holds 0x80 + 48 = 0xB0, which the flip turns into 0xB1.
        byte[] big = new byte[40000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (0x80 + i % 64);
        }
        String first = file("big1", big);
        big[30000] ^= 1;
        assertEquals(FileUtil.DIFFER, FileUtil.binaryCompare(first, file("big2", big)));
    }

    @Test
    void translateTextFileBothWays() throws IOException {
        // Converting to DOS turns every \n into \r\n even when a \r is already there, so "b\r\n"
        // becomes "b\r\r\n".
        String unix = file("unix.txt", "a\nb\r\nc".getBytes());
        FileUtil.translateTextFile(unix, path("dos.txt"), true);
        assertEquals("a\r\nb\r\r\nc", new String(read(path("dos.txt"))));
        // Converting back maps both \r\n and \r\r\n to a single \n.
        FileUtil.translateTextFile(path("dos.txt"), path("back.txt"), false);
        assertEquals("a\nb\nc", new String(read(path("back.txt"))));
    }

    @Test
    void dirCopyAndResourceFile() throws IOException {
        Path src = Files.createDirectory(dir.resolve("src"));
        Files.write(src.resolve("one.txt"), "1".getBytes());
        Files.write(src.resolve("two.dat"), "2".getBytes());
        Files.createDirectory(src.resolve("sub"));
        String dest = path("dest") + File.separator;
        FileUtil.dirCopy(src + File.separator, dest);
        assertEquals("1", new String(read(dest + "one.txt")));
        assertEquals("2", new String(read(dest + "two.dat")));
        // Subdirectories are not copied, only plain files.
        assertFalse(new File(dest + "sub").exists());
        // The extension match ignores case, so ".TXT" accepts one.txt and rejects two.dat.
        assertArrayEquals(new String[] {"one.txt"}, new File(dest).list(new ExtFilenameFilter(".TXT")));
        ExtFilenameFilter both = new ExtFilenameFilter(new String[] {".txt", ".dat"});
        assertEquals(2, new File(dest).list(both).length);
        // The description joins the extensions with spaces and adds " Files".
        assertEquals(".txt .dat Files", both.getDescription());

        String saved = FileUtil.getKMITempDir();
        FileUtil.setKMITempDir(path("kmitmp"));
        try {
            // The stream's bytes are written to a file named by the second argument inside the
            // temp dir, and that path is returned; a null stream yields null.
            String resource = FileUtil.getResourceFile(new ByteArrayInputStream("res".getBytes()), "res.txt");
            assertEquals(path("kmitmp") + File.separator + "res.txt", resource);
            assertEquals("res", new String(read(resource)));
            assertNull(FileUtil.getResourceFile(null, "none.txt"));
        } finally {
            FileUtil.setKMITempDir(saved);
        }
    }

    @Test
    void systemCommandsReturnExitCodesAndOutput() throws Exception {
        // Standard output comes back as an array of lines without line endings.
        assertArrayEquals(new String[] {"hi"}, SystemCall.runWithStdIO("echo hi", null, null));
        // The preemptive timeout turns a hang into a failure; the 99999-byte outputs exceed the
        // usual pipe buffer, so stdout and stderr must be drained while the process runs.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertEquals(0, SystemCall.run("head -c 99999 /dev/zero", true));
            // Output sent to stderr yields no stdout lines.
            assertEquals(0, SystemCall.runWithStdIO("dd if=/dev/zero of=/dev/stderr bs=99999 count=1", null, null).length);
            assertArrayEquals(new String[] {"a", "b"}, SystemCall.runWithStdIO("cat", "a\nb\n", null));
            assertArrayEquals(new String[] {"apple", "banana", "cherry"},
                    SystemCall.runWithStdIO("sort", "cherry\napple\nbanana\n", null));
            // The third argument keeps only lines containing one of the strings: "apple" has "pp",
            // "banana" has "an", and "cherry" has neither.
            assertArrayEquals(new String[] {"apple", "banana"},
                    SystemCall.runWithStdIO("sort", "cherry\napple\nbanana\n", new String[] {"an", "pp"}));
        });
    }
}
