/*
 * Loads HTML templates from one shared directory and keeps parsed copies in a process-wide cache
 * keyed by full path. The whole cache is emptied once ten minutes have passed since the last
 * reset. Callers always receive a fresh HTMLTemplate copy, so merging parameters into it leaves
 * the cached template untouched. getHTML combines a lookup with HTMLTemplate.merge and returns the
 * merged text.
 */
package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * HTMLTemplateMgr setTemplateDir( sPath ) setup something like /templates/ as
 * the template directory
 */
public class HTMLTemplateMgr {

  private static Hashtable _table = new Hashtable();

  /**
   * True only when the system property of this name is set to "true", ignoring case; every call
   * then rereads the file from disk.
   */
  private static boolean _disableCache = Boolean
      .getBoolean("HTMLTemplateMgr.disableCache");

  private static String _templateDir = "";

  private static long _updateTime = 0;

  public static void setTemplateDir(String sLocalDir) {

    if (sLocalDir == null || sLocalDir.length() == 0) {
      return;
    }

    // A trailing separator is added so that directory and file name can be joined by plain
    // concatenation in getTemplate.
    if (sLocalDir.endsWith(File.separator))
      _templateDir = sLocalDir;
    else
      _templateDir = sLocalDir + File.separator;

  }

  public static HTMLTemplate getTemplate(String sLocalFilename)
      throws IOException {

    synchronized (_table) {
      String sFullFilename = _templateDir + sLocalFilename;

      HTMLTemplate template = null;

      if (_disableCache)
        System.out.println("HTMLTemplate: Cache disabled.");
      else {
        // _updateTime starts at 0, so the first lookup takes the else branch and starts the
        // window. A lookup after expiry rereads from disk even if its entry was cached.
        if (System.currentTimeMillis() - _updateTime <= 600000) // 10 minutes
          template = (HTMLTemplate) _table.get(sFullFilename);
        else {
          // older than 10 minutes, drop the cached templates
          _updateTime = System.currentTimeMillis();
          _table.clear();
        }
      }

      if (template != null)
        return new HTMLTemplate(template);

      template = new HTMLTemplate(new File(sFullFilename));
      if (!_disableCache)
        _table.put(sFullFilename, template);

      return new HTMLTemplate(template);

    }
  }

  public static String getHTML(String localFilename, Parameters userParms)
      throws IOException {

    HTMLTemplate template = getTemplate(localFilename);
    template.merge(userParms, null);

    return template.toString();
  }

  public static String getHTML(String localFilename, Parameters userParms,
      Parameters inCaseNeeded) throws IOException {

    HTMLTemplate template = getTemplate(localFilename);
    template.merge(userParms, inCaseNeeded);

    return template.toString();
  }

  public static void clear() {

    _table.clear();

  }

}
