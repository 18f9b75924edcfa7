package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class represents a single HTML template. Markers in the template are
 * written inside of brackets with a leading @, #, ! or ? character, followed
 * by a parameter name.
 * 
 * <pre>
 *    This is {@stuff} and {#more}stuff in{#more} {!the}the{!the}<br>
 *    HTML template file.
 * </pre>
 * 
 * A {@name} marker is replaced by the value of the parameter - if there is no
 * such value, the marker is removed.
 * 
 * Text between two {#name} markers is kept if there is a value (only the
 * markers are removed), but if there is no value, the markers, along with the
 * text between them, are removed entirely.
 * 
 * Text between two {!name} markers should appear *unless there is a value*, in
 * which case it is taken out entirely.
 * 
 * Text between two {?name==test} markers is kept only if the value equals the
 * test value; text between two {?name!=test} markers is taken out if the value
 * equals the test value.
 */
public class HTMLTemplate {
  private String _original = null;

  private StringBuffer _modified = null;

  /**
   * Reads the whole file at once. A read returning fewer than fHtml.length() bytes throws
   * IOException.
   */
  public HTMLTemplate(File fHtml) throws IOException {
    FileInputStream istream = null;

    try {
      istream = new FileInputStream(fHtml);

      int len = (int) fHtml.length();
      byte[] bfBytes = new byte[len];

      if (istream.read(bfBytes) != len)
        throw new IOException("HTMLTemplate: Incomplete read.");

      // Bytes are decoded with the platform default charset.
      _original = new String(bfBytes);
      _modified = new StringBuffer(_original);

    } finally {
      if (istream != null)
        istream.close();
    }
  }

  public HTMLTemplate(String html) {
    _original = html;
    _modified = new StringBuffer(_original);
  }

  /**
   * Shares the unmerged text of the source but starts a fresh buffer, so merging this copy leaves
   * the source untouched.
   */
  public HTMLTemplate(HTMLTemplate copy) {
    _original = copy._original;
    _modified = new StringBuffer(_original);
  }

  /**
   * Removes every pair of delimiters found from the starting position on,
   * together with the text between them.
   */
  private boolean deleteBracketedText(String junk, StringBuffer buffer,
      int startingPos) {

    boolean replaced = false;
    int toDelim, fromDelim;
    int pos = startingPos;
    int junkLen = junk.length();

    while (true) {
      pos = StrUtil.stringBufferSearch(buffer, pos, junk);
      if (pos == -1)
        break;

      fromDelim = pos;
      pos += junkLen;

      toDelim = StrUtil.stringBufferSearch(buffer, pos, junk);
      if (toDelim == -1)
        break;

      replaced = true;
      // The search resumes where the deleted span began, because a following pair now starts at or
      // after that point.
      pos = fromDelim;
      buffer.delete(fromDelim, toDelim + junkLen);
    }

    return replaced;
  }

  /**
   * Restores the unmerged text so the same template can be merged again with other parameters.
   */
  public void clear() {
    _modified = new StringBuffer(_original);
  }

  public String toString() {
    return _modified.toString();
  }

  /**
   * userParms must not be null. Its values win over inCaseNeeded, which may be null. All markers
   * of a name from the current position on are handled at that name's first marker.
   */
  public void merge(Parameters userParms, Parameters inCaseNeeded) {

    int pos = 0;
    char ch;
    StringBuffer varName = new StringBuffer(24);

    while (true) {
      pos = StrUtil.stringBufferSearch(_modified, pos, "{");
      // A '{' as the last character cannot start a marker.
      if (pos == -1 || pos == (_modified.length() - 1))
        break;

      ch = _modified.charAt(pos + 1);
      if (ch != '#' && ch != '@' && ch != '!' && ch != '?') {
        pos++;
        continue;
      }

      int endPos = StrUtil.stringBufferSearch(_modified, pos + 2, "}");
      // An unterminated marker ends the merge and leaves the rest of the text as it is.
      if (endPos == -1)
        break;

      String fullName = _modified.substring(pos + 2, endPos);
      // Kept to tell later whether this marker was removed or is still at pos.
      String marker = _modified.substring(pos, endPos + 1);
      String name = fullName;
      String value = null;

      int eqPos = -1;
      int neqPos = -1;
      String testValue = null;

      if (ch == '?') {
        // "==" is checked before "!=", so "a==b!=c" splits at "==". A '?' marker with neither
        // operator falls through to the plain handling below, and the {?...} text itself stays.
        eqPos = name.indexOf("==");

        if (eqPos == -1) {
          neqPos = name.indexOf("!=");
          if (neqPos != -1) {
            testValue = name.substring(neqPos + 2);
            name = name.substring(0, neqPos);
          }
        } else {
          testValue = name.substring(eqPos + 2);
          name = name.substring(0, eqPos);
        }
      }

      value = userParms.getValue(name);
      if (value == null && inCaseNeeded != null)
        value = inCaseNeeded.getValue(name);

      if (testValue != null) {

        // The whole marker, operator and test value included, is the delimiter, so each distinct
        // test forms its own pairs.
        varName.setLength(0);
        varName.append("{?");
        varName.append(fullName);
        varName.append("}");

        // With no value, an "==" test never matches and its text is removed. A "!=" test always
        // keeps its text.
        if (value == null) {
          if (eqPos != -1)
            deleteBracketedText(varName.toString(), _modified, pos);
          else if (neqPos != -1)
            StrUtil.stringBufferReplace(_modified, pos, varName.toString(), "");
        } else {
          if (eqPos != -1) {
            if (testValue.equals(value))
              StrUtil
                  .stringBufferReplace(_modified, pos, varName.toString(), "");
            else
              deleteBracketedText(varName.toString(), _modified, pos);
          } else if (neqPos != -1) {
            if (!testValue.equals(value))
              StrUtil
                  .stringBufferReplace(_modified, pos, varName.toString(), "");
            else
              deleteBracketedText(varName.toString(), _modified, pos);
          }
        }

      } else {

        // '_' is a placeholder, overwritten with each marker character in turn.
        varName.setLength(0);
        varName.append("{_");
        varName.append(name);
        varName.append("}");

        // Blocks and markers are removed before the value is inserted, so those deletions cannot
        // cut into the inserted value.
        if (value != null) {
          varName.setCharAt(1, '!');
          deleteBracketedText(varName.toString(), _modified, pos);

          varName.setCharAt(1, '#');
          StrUtil.stringBufferReplace(_modified, pos, varName.toString(), "");

          varName.setCharAt(1, '@');
          StrUtil.stringBufferReplace(_modified, pos, varName.toString(), value);
        } else {
          varName.setCharAt(1, '#');
          deleteBracketedText(varName.toString(), _modified, pos);

          varName.setCharAt(1, '!');
          StrUtil.stringBufferReplace(_modified, pos, varName.toString(), "");

          varName.setCharAt(1, '@');
          StrUtil.stringBufferReplace(_modified, pos, varName.toString(), "");
        }
      }

      // move on, unless the marker was removed and another one now starts here
      if (pos < _modified.length() && (_modified.charAt(pos) != '{' || _modified.indexOf(marker, pos) == pos))
        pos++;

    }
  }

}
