/*
 * Checks HTMLTemplate merging of one marker string under several parameter sets, copying and
 * clearing a merged template, HTMLTemplateMgr loading a file from its static template directory,
 * and TemplateFile replacing only tokens with a given prefix. The helpers build Parameters from
 * alternating key and value arguments, then run one merge of user values over fallback values and
 * return the text.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateTest {

    @TempDir
    Path dir;

    static final String MARKERS =
        "A{@a}B{#b}[b={@b}]{#b}C{!c}[no c]{!c}D{?m==x}[m is x]{?m==x}E{?m!=x}[m not x]{?m!=x}{@end}";

    /**
     * Reads arguments two at a time, so an odd count ends in an ArrayIndexOutOfBoundsException.
     */
    static Parameters params(String... keyValues) {
        Parameters p = new Parameters();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setValue(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    static String merge(String html, Parameters user, Parameters fallback) {
        HTMLTemplate template = new HTMLTemplate(html);
        template.merge(user, fallback);
        return template.toString();
    }

    @Test
    void mergesEveryMarkerKindWithValues() {
        // Here c is set only in the fallback and still hides [no c]; with no fallback and m=y, the
        // != branch is kept instead.
        assertEquals("A1B[b=2]CD[m is x]E", merge(MARKERS, params("a", "1", "b", "2", "m", "x"), params("c", "3")));
        assertEquals("A1B[b=2]CDE[m not x]", merge(MARKERS, params("a", "1", "b", "2", "m", "y", "c", "3"), null));
    }

    @Test
    void mergesEveryMarkerKindWithoutValues() {
        assertEquals("ABC[no c]DE[m not x]", merge(MARKERS, params(), params()));
    }

    @Test
    void markerAtTheEnd() {
        // Empty values insert nothing, and braces that form no marker, like {x} or a trailing {,
        // stay as written.
        assertEquals("Hi ", merge("Hi {@who}", params(), null));
        assertEquals("A", merge("A{@x}", params("x", ""), null));
        assertEquals("", merge("{#who}gone{#who}", params(), null));
        assertEquals("{x} and {", merge("{x} and {", params("x", "1"), null));
    }

    @Test
    void markersThatCannotBeMergedStay() {
        // The unmatched {?a} and the lone {#b} stay in the text; the preemptive timeout fails the
        // test rather than letting it hang if merging never ends.
        assertEquals("{?a}x{#b}y", assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> merge("{?a}x{#b}y", params(), null)));
    }

    @Test
    void clearRestoresTheOriginal() {
        HTMLTemplate template = new HTMLTemplate("Hi {@who}");
        template.merge(params("who", "Ann"), null);
        // Although it is taken after merging, the copy still prints the unmerged text.
        HTMLTemplate copy = new HTMLTemplate(template);
        template.clear();
        assertEquals("Hi {@who}", template.toString());
        assertEquals("Hi {@who}", copy.toString());
    }

    @Test
    void managerReadsTemplatesFromItsDirectory() throws IOException {
        Files.write(dir.resolve("page.html"), "Name: {@name}".getBytes());
        HTMLTemplateMgr.setTemplateDir(dir.toString());
        assertEquals("Name: kmi", HTMLTemplateMgr.getHTML("page.html", params("name", "kmi")));
        assertEquals("Name: dflt", HTMLTemplateMgr.getHTML("page.html", params(), params("name", "dflt")));
        assertEquals("Name: ", HTMLTemplateMgr.getHTML("page.html", params()));
    }

    @Test
    void textTemplateMergesTokensAndResets() throws IOException {
        Path file = dir.resolve("letter.txt");
        Files.write(file, "Dear ${name}, your ${item} {item} ${missing}.".getBytes());
        TemplateFile template = new TemplateFile(file.toString(), '$');
        Parameters p = params("name", "Ann", "item", "book");
        assertEquals("Dear Ann, your book {item} ${missing}.", template.merge(p, null).toString());
        template.reset();
        // With a default of ? the unset ${missing} is replaced, while the unprefixed {item} stays
        // either way.
        assertEquals("Dear Ann, your book {item} ?.", template.merge(p, "?").toString());
    }
}
