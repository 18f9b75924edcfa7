/*
 * Checks that ConfigFile reads and writes key=value files in a temporary folder, and that Language
 * finds translations and fills their %n placeholders. Files are written as ISO-8859-1, the
 * encoding java.util.Properties uses for byte streams.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    @TempDir
    Path dir;

    /**
     * Returns the full path as a string, since the classes under test take file names.
     */
    String write(String name, String text) throws IOException {
        Path file = dir.resolve(name);
        Files.write(file, text.getBytes(StandardCharsets.ISO_8859_1));
        return file.toString();
    }

    /**
     * Construction alone does not load; read() does, and it throws for a missing file, as the last
     * test shows.
     */
    static ConfigFile read(String fileName) throws IOException {
        ConfigFile cfg = new ConfigFile(fileName);
        cfg.read();
        return cfg;
    }

    @Test
    void readsValuesAndWritesChangesBack() throws IOException {
        // The comment line is skipped and the spaces around = in "port = 21" do not reach the
        // value.
        String file = write("app.cfg", "# settings\nname=kmi\nport = 21\n");
        ConfigFile cfg = read(file);
        assertEquals("kmi", cfg.getValue("name"));
        assertEquals("21", cfg.getValue("port"));
        assertNull(cfg.getValue("missing"));
        assertEquals("dflt", cfg.getValue("missing", "dflt"));

        // Without deferred write the change reaches the file at once: a fresh read sees it and
        // keeps the untouched port.
        assertTrue(cfg.setValue("name", "tools"));
        ConfigFile again = read(file);
        assertEquals("tools", again.getValue("name"));
        assertEquals("21", again.getValue("port"));
    }

    @Test
    void deferredWriteWaitsForWrite() throws IOException {
        String file = write("app.cfg", "a=1\n");
        ConfigFile cfg = read(file);
        // With deferred write the file keeps the old value until write() is called.
        cfg.setDeferredWrite(true);
        cfg.setValue("a", "2");
        assertEquals("1", read(file).getValue("a"));
        cfg.write();
        assertEquals("2", read(file).getValue("a"));
    }

    @Test
    void appendOverridesAndReadStartsAfresh() throws IOException {
        String file = write("app.cfg", "a=1\nb=2\n");
        ConfigFile cfg = read(file);
        // The appended file overrides b and adds c but leaves a.
        cfg.append(new File(write("more.cfg", "b=3\nc=4\n")));
        assertEquals("1", cfg.getValue("a"));
        assertEquals("3", cfg.getValue("b"));
        assertEquals("4", cfg.getValue("c"));
        // read() reloads only the original file, so b returns to 2 and c is gone.
        cfg.read();
        assertEquals("2", cfg.getValue("b"));
        assertNull(cfg.getValue("c"));
    }

    @Test
    void withoutAFileNameNothingIsWritten() {
        // With no file name, setValue still returns true but write throws; reading a file that
        // does not exist throws too.
        ConfigFile cfg = new ConfigFile();
        assertTrue(cfg.setValue("a", "1"));
        assertThrows(IOException.class, cfg::write);
        assertThrows(IOException.class, new ConfigFile(dir.resolve("none.cfg").toString())::read);
    }

    @Test
    void languageTranslatesAndSubstitutes() throws IOException {
        // Backslash-space lets a key hold a space; the doubled backslashes in the Cafe line must
        // still end up as é and A, as checked below.
        Language.init(write("language.cfg",
                "Hello=Bonjour %1\nTwo\\ words=%2 puis %1\nAll=%1-%2-%3-%4\nCafe=caf\\\\u00e9 \\\\u0041\n"));
        assertEquals("Bonjour Ann", Language.translate("Hello", "Ann"));
        assertEquals("b puis a", Language.translate("Two words", "a", "b"));
        // With fewer arguments than placeholders, the unfilled %n stay as written.
        assertEquals("1-2-3-%4", Language.translate("All", "1", "2", "3"));
        assertEquals("1-2-3-4", Language.translate("All", "1", "2", "3", "4"));
        assertEquals("x-y-%3-%4", Language.translate("All", new String[] {"x", "y"}));
        // Splitting on "" gives ten one-letter strings; %10 picks the tenth, j, so a two-digit
        // number is read whole, not as %1 then 0.
        assertEquals("a j", Language.translate("%1 %10", "abcdefghij".split("")));
        assertEquals("caf\u00e9 A", Language.translate("Cafe"));
        // An unknown key comes back as itself, still with its placeholders filled.
        assertEquals("Unknown %1", Language.translate("Unknown %1"));
        assertEquals("Unknown z", Language.translate("Unknown %1", "z"));
        // A backslash goes before each space, colon and equals sign.
        assertEquals("a\\ b\\:c\\=d", Language.escapeDelimiters("a b:c=d"));
        assertEquals("plain", Language.escapeDelimiters("plain"));
    }
}
