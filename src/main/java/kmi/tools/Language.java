package kmi.tools;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Useful in making sure the user can see the language of his or her choice.
 */
public class Language {
  private static ConfigFile _cfg = null;

  static {

    // A missing or unreadable file leaves _cfg null, so translations fall back to the keys
    // themselves.
    try {
      init("language.cfg");
    } catch (IOException e) {
      /*
       * catch is okay, default keys are echoed to the User.
       */
    }

  }

  public static void init(String file) throws IOException {
    ConfigFile cfg = new ConfigFile(file);

    cfg.read();

    String key, value;
    int repl, max;

    for (Enumeration e = cfg.getTags(); e.hasMoreElements();) {
      key = (String) e.nextElement();

      for (value = cfg.getValue(key, ""); (repl = value.indexOf("\\u")) >= 0;) {
        max = repl + 6; // backslash, 'u' and four hex digits
        if (max >= value.length())
          max = value.length();

        int charValue = Misc.htoi(value.substring(repl + 2, max));

        if (repl + 6 <= value.length())
          value = value.substring(0, repl) + ((char) charValue)
              + value.substring(repl + 6);
        else
          value = value.substring(0, repl) + ((char) charValue);

        cfg.setValue(key, value);
      }

    }

    // Assigned only after all escapes are decoded; if read throws, the previously loaded table
    // stays in use.
    _cfg = cfg;
  }

  /**
   * Converts the parameter to a String value defined in the language document.
   * 
   * <pre>
   * 	If this class isn't initialized, the translate will have no effect. 
   * </pre>
   */
  public static String translate(String s) {
    if (_cfg == null)
      return s;

    return _cfg.getValue(s, s);
  }

  public static String translate(String s, String v1) {
    s = translate(s);

    StringBuffer buffer = new StringBuffer(s.length() + 16);
    buffer.append(s);

    StrUtil.stringBufferReplace(buffer, 0, "%1", v1);
    return buffer.toString();
  }

  public static String translate(String s, String v1, String v2) {
    s = translate(s);

    StringBuffer buffer = new StringBuffer(s.length() + 32);
    buffer.append(s);

    StrUtil.stringBufferReplace(buffer, 0, "%1", v1);
    StrUtil.stringBufferReplace(buffer, 0, "%2", v2);

    return buffer.toString();
  }

  public static String translate(String s, String v1, String v2, String v3) {
    s = translate(s);

    StringBuffer buffer = new StringBuffer(s.length() + 48);
    buffer.append(s);

    StrUtil.stringBufferReplace(buffer, 0, "%1", v1);
    StrUtil.stringBufferReplace(buffer, 0, "%2", v2);
    StrUtil.stringBufferReplace(buffer, 0, "%3", v3);

    return buffer.toString();
  }

  public static String translate(String s, String v1, String v2, String v3,
      String v4) {
    s = translate(s);

    StringBuffer buffer = new StringBuffer(s.length() + 64);
    buffer.append(s);

    StrUtil.stringBufferReplace(buffer, 0, "%1", v1);
    StrUtil.stringBufferReplace(buffer, 0, "%2", v2);
    StrUtil.stringBufferReplace(buffer, 0, "%3", v3);
    StrUtil.stringBufferReplace(buffer, 0, "%4", v4);

    return buffer.toString();
  }

  public static String translate(String s, String v[]) {
    s = translate(s);

    StringBuffer buffer = new StringBuffer(s.length() + (16 * v.length));
    buffer.append(s);

    // Descending order matters. With ten values, %10 is replaced before %1, because %1 would
    // otherwise match the first two characters of %10 and leave a stray 0.
    for (int i = v.length - 1; i >= 0; i--) { // %10 before %1
      StrUtil.stringBufferReplace(buffer, 0, "%" + (i + 1), v[i]);
    }

    return buffer.toString();
  }

  public static String escapeDelimiters(String s) {
    StringBuffer buffer = null;

    // Positions come from the original text. Each escape only inserts characters before later
    // delimiters, so a replacement that starts searching at the old index still reaches its
    // target.
    int spacePos = s.indexOf(' ');
    int colonPos = s.indexOf(':');
    int equalsPos = s.indexOf('=');

    if (spacePos != -1) {
      buffer = new StringBuffer(s.length() + 16);
      buffer.append(s);
      StrUtil.stringBufferReplace(buffer, spacePos, " ", "\\ ");
    }

    if (colonPos != -1) {
      if (buffer == null) {
        buffer = new StringBuffer(s.length() + 8);
        buffer.append(s);
      }
      StrUtil.stringBufferReplace(buffer, colonPos, ":", "\\:");
    }

    if (equalsPos != -1) {
      if (buffer == null) {
        buffer = new StringBuffer(s.length() + 8);
        buffer.append(s);
      }
      StrUtil.stringBufferReplace(buffer, equalsPos, "=", "\\=");
    }

    // When no delimiter is present, the same String is returned and no buffer is built.
    if (buffer != null)
      return buffer.toString();

    return s;
  }

}
