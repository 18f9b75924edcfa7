/*
 * Keeps a shared list of named trace layers. entry numbers each new layer by how many existing
 * ones share its prefix, and exit removes a layer again. init must run before any other method,
 * since the list starts out null.
 */
package kmi.tools;

import java.util.Vector;

public class KMITrace {
  private static Vector _layers = null;

  public static void init() {
    _layers = new Vector();
  }

  public synchronized static void dump() {
    int ndx;
    KMITraceLayer layer;

    for (ndx = 0; ndx < _layers.size(); ndx++) {
      layer = (KMITraceLayer) _layers.get(ndx);
      System.out.println("  " + layer.name() + "." + layer.at());
    }
  }

  /**
   * With "run.1" and "run.2" present, entry("run") adds "run.3"; any name beginning with "run."
   * counts, including deeper names.
   */
  public synchronized static KMITraceLayer entry(String name) {
    String testName;
    int ndx, entries = 0;
    KMITraceLayer layer;

    for (ndx = 0; ndx < _layers.size(); ndx++) {
      layer = (KMITraceLayer) _layers.get(ndx);
      testName = layer.name();
      if (testName.startsWith(name + "."))
        entries++;
    }

    layer = new KMITraceLayer(name + "." + (entries + 1));
    _layers.add(layer);
    return layer;
  }

  public synchronized static void exit(KMITraceLayer layer) {
    String testName, fullName;
    int ndx;

    fullName = layer.name();

    for (ndx = 0; ndx < _layers.size(); ndx++) {
      layer = (KMITraceLayer) _layers.get(ndx);
      testName = layer.name();
      if (fullName.equalsIgnoreCase(testName)) {
        _layers.remove(ndx);
        break;
      }
    }
  }

}
