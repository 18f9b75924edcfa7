/*
 * Checks that LogFile starts each line with a GMT timestamp and an optional bracketed tag, refuses
 * writes after close and trims the oldest lines once a size limit is reached, and that LogKeeper
 * writes through one static log file. Lines are read back from a JUnit temporary directory and
 * matched against the STAMP pattern.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogFileTest {

    @TempDir
    Path dir;

    /**
     * Timestamp pattern: date with slashes, time, and two fraction digits.
     */
    static final String STAMP = "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d";

    @Test
    void linesAreStampedWithGMTAndTagged() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // With Tokyo as the default zone, a stamp in local time would be hours off from GMT and
        // fail the check at the end.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Path file = dir.resolve("app.log");
            LogFile log = new LogFile(file.toString());
            assertTrue(log.append("TAG", "tagged line"));
            // Text that already ends in EOL is not given a second line break, so the file holds
            // exactly two lines.
            assertTrue(log.append(null, "untagged line" + Misc.EOL));
            log.close();
            // Appending after close returns false.
            assertFalse(log.append("TAG", "after close"));

            List<String> lines = Files.readAllLines(file);
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).matches(STAMP + " \\[TAG\\]\t tagged line"), lines.get(0));
            assertTrue(lines.get(1).matches(STAMP + " untagged line"), lines.get(1));

            SimpleDateFormat gmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The first 19 characters are the date and time without the fraction; parsed as GMT
            // they must be within five seconds of now.
            long stamped = gmt.parse(lines.get(0).substring(0, 19)).getTime();
            assertTrue(Math.abs(System.currentTimeMillis() - stamped) < 5000, lines.get(0));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void sizeLimitTrimsLinesFromTheTop() throws IOException {
        File file = dir.resolve("small.log").toFile();
        LogFile log = new LogFile(file.getPath());
        log.setMaxSize(100, 1); // raised to 1024 bytes and 10 lines
        for (int i = 0; i < 200; i++) {
            log.append("T", "line number " + i);
            log.flush();
            // After each flush the file stays under the raised 1024-byte limit plus a 60-byte
            // margin, about one more line.
            assertTrue(file.length() < 1024 + 60, "length " + file.length());
        }
        log.close();
        List<String> lines = Files.readAllLines(file.toPath());
        assertTrue(lines.get(lines.size() - 1).endsWith("line number 199"));
        // The oldest lines are trimmed from the top, yet more than the 10-line minimum remains.
        assertFalse(lines.get(0).endsWith("line number 0"));
        assertTrue(lines.size() > 10);
    }

    @Test
    void keeperWritesThroughOneSharedFile() throws IOException {
        Path file = dir.resolve("kept.log");
        // Before a file is set, append has nowhere to write and returns false.
        assertFalse(LogKeeper.append("T", "nowhere"));
        assertTrue(LogKeeper.setFile(file.toString()));
        assertTrue(LogKeeper.append("T", "kept"));
        LogKeeper.flush();
        assertTrue(Files.readAllLines(file).get(0).matches(STAMP + " \\[T\\]\t kept"));
        LogKeeper.close();
        assertFalse(LogKeeper.append("T", "closed"));
        // A file in a directory that does not exist cannot be set.
        assertFalse(LogKeeper.setFile(dir.resolve("no/such/dir.log").toString()));
    }
}
