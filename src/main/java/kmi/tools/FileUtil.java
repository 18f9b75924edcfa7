/*
 * Static helpers for local files: separator normalization, byte copy, append and concatenation,
 * newline translation, flat directory copy, extraction of a resource stream into the temp
 * directory, and byte-for-byte comparison. The copying helpers let open, read and write failures
 * propagate as IOException, while failures when closing streams are reported through UserMsg.error
 * so that both streams still get closed. getResourceFile and dirCopy place output under the
 * configurable temp directory or the given destination.
 */
package kmi.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Default temp directory: a "kmi" folder under the JVM's java.io.tmpdir; setKMITempDir can
     * replace it.
     */
    static String _kmiTempDir = System.getProperty("java.io.tmpdir") +
            File.separator + "kmi";

    public FileUtil() {
    }

    /**
     * Rewrites every separator to the platform's own, e.g. "a/b" becomes "a\b" on Windows; null is
     * returned as is.
     */
    public static String fixPath(String src) {
        if (src != null) {
            if (File.separatorChar == '\\') {
                src = src.replace('/', File.separatorChar);
            } else {
                src = src.replace('\\', File.separatorChar);
            }
        }
        return src;
    }

    /**
     * dest is created or overwritten, and its bytes are copied in 16 KB chunks.
     */
    public static void copy(String src, String dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new FileOutputStream(dest);

            byte[] buf = new byte[16384];
            int length;
            while ((length = in.read(buf)) >= 0) {
                out.write(buf, 0, length);
            }
        } finally {
            // Each close has its own try, so a failure closing in still lets out be closed; an
            // exception from the copy loop still propagates after these run.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    UserMsg.error(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    UserMsg.error(e);
                }
            }
        }
    }

    //internalFormat=true writes \r before every \n and keeps existing \r; false drops every \r
    public static void translateTextFile(String src, String dest,
                                         boolean internalFormat) throws
            IOException {
        InputStream in = null;
        OutputStream out = null;

        // Same path is skipped, since opening dest for output would truncate src before it is
        // read; names differing only in case count as the same.
        if (src.equalsIgnoreCase(dest)) {
            return;
        }

        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new BufferedOutputStream(new FileOutputStream(dest));

            int cin;
            while ((cin = in.read()) >= 0) {
                // With internalFormat true, "a\r\nb" becomes "a\r\r\nb", because the existing \r
                // is kept and \n gains another; with false it becomes "a\nb".
                if (cin == '\n') {
                    if (internalFormat) {
                        out.write('\r');
                    }
                    out.write(cin);
                } else if (cin == '\r') {
                    if (internalFormat) {
                        out.write(cin);
                    }
                } else {
                    out.write(cin);
                }
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    UserMsg.error(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    UserMsg.error(e);
                }
            }
        }
    }


    /**
     * Opening with append true adds src's bytes after dest's existing content and creates dest if
     * absent.
     */
    public static void concat(String src, String dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(new FileInputStream(src));
            out = new FileOutputStream(dest, true);

            byte[] buf = new byte[16384];
            int length;
            while ((length = in.read(buf)) >= 0) {
                out.write(buf, 0, length);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    UserMsg.error(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    UserMsg.error(e);
                }
            }
        }
    }

    /**
     * Appends all of bytes to the end of dest, creating the file if needed.
     */
    public static void append(byte[] bytes, String dest) throws IOException {
        OutputStream out = null;

        try {
            out = new FileOutputStream(dest, true);

            out.write(bytes, 0, bytes.length);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    UserMsg.error(e);
                }
            }
        }
    }

    /**
     * Copies only the plain files directly inside src, with no recursion into subdirectories, and
     * returns without creating dest when src is empty or cannot be listed.
     */
    public static void dirCopy(String src, String dest) throws IOException {
        String[] files = (new File(src)).list();
        if (files == null || files.length < 1) {
            return;
        }

        // make sure the dest dir exists
        File dest_f = new File(dest);
        if (!dest_f.isDirectory()) {
            dest_f.mkdirs();
        }

        for (int i = files.length - 1; i >= 0; i--) {
            // Paths are joined by plain concatenation, so src and dest must end with a separator,
            // e.g. "in/" + "a.txt".
            if ((new File(src + files[i])).isFile()) {
                copy(src + files[i], dest + files[i]);
            }
        }
    }

    /**
     * This method pulls a resource out of an InputStream and saves it to a file
     * in the KMI temp directory for local use
     *
     * @param in InputStream holding the resource
     * @param tempName Name given to the file written out
     *
     * @return String location of the written file, or null on failure
     */

    public static String getResourceFile(InputStream in, String tempName) {
        if (in == null) {
            return null;
        }

        // Adds a trailing separator so joining with tempName yields a path inside the directory.
        String tempPath = getKMITempDir();
        if (!tempPath.endsWith(File.separator)) {
            tempPath += File.separator;
        }

        String fullName = tempPath + tempName;

        // first clean up the previous run if there
        File temp = new File(fullName);
        // Deletes any file left by an earlier run so the new content fully replaces it.
        temp.delete();

        // now buffer to pull in the file
        BufferedInputStream bip = new BufferedInputStream(in);

        // now buffer to dump that file back out
        BufferedOutputStream bop = null;
        int ch = 0;

        try {
            // If the output cannot be opened, the input stream is closed and null is returned.
            bop = new BufferedOutputStream(new FileOutputStream(fullName));
        } catch (FileNotFoundException ff) {
            try {
                bip.close();
            } catch (IOException io) {
            }
            return null;
        }

        try {
            // Copies one byte at a time; the buffered streams keep disk access in blocks.
            while (ch >= 0) {
                ch = bip.read();
                if (ch >= 0) {
                    bop.write(ch);
                }
            }
            bop.close();
            // Nulling each stream after it closes stops the catch block from closing it again.
            bop = null;
            bip.close();
            bip = null;
        } catch (IOException io) {
            if (bop != null) {
                try {
                    bop.close();
                } catch (IOException i2) {
                }
            }

            if (bip != null) {
                try {
                    bip.close();
                } catch (IOException i2) {
                }
            }

            return null;
        }

        return fullName;
    }

    /**
     * mkdir creates only the last directory level, and the path is returned whether or not the
     * directory exists.
     */
    public static String getKMITempDir() {
        File temp = new File(_kmiTempDir);
        if (!temp.exists()) {
            temp.mkdir();
        }
        return _kmiTempDir;
    }

    public static void setKMITempDir(String tempDir) {
        _kmiTempDir = tempDir;
    }

    public static final int MATCH = 0;
    public static final int DIFFER = 1;

    /**
     * Returns MATCH when both files have equal length and identical bytes, otherwise DIFFER.
     */
    public static int binaryCompare(String inputFile1, String inputFile2) throws
            IOException {
        BufferedInputStream first = null;
        BufferedInputStream second = null;

        int retval = DIFFER;
        File tfile = new File(inputFile1);
        File sfile = new File(inputFile2);

        // Unequal lengths answer DIFFER without opening either file.
        if (tfile.length() != sfile.length()) {
            return retval;
        }

        try {
            int tch = 0;
            int sch = 0;
            first = new BufferedInputStream(new FileInputStream(inputFile1));
            second = new BufferedInputStream(new FileInputStream(inputFile2));

            while (true) {
                tch = first.read();
                sch = second.read();
                // Both streams must end on the same read; a byte mismatch, including one side
                // ending first, returns DIFFER.
                if (tch == -1 && sch == -1) {
                    return MATCH;
                }

                if (tch != sch) {
                    return retval;
                }
            }
        } finally {
            try {
                if (first != null) {
                    first.close();
                }
            } catch (IOException e) {
            }
            try {
                if (second != null) {
                    second.close();
                }
            } catch (IOException e) {
            }
        }
    } // end binaryCompare
}
