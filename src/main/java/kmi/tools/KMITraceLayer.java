/*
 * Holds a trace layer's name and a position marker that starts at 1.0.
 */
package kmi.tools;

public class KMITraceLayer {

  String _name = null;

  double _pos;

  public KMITraceLayer(String name) {
    _name = name;
    _pos = 1.0;
  }

  public String name() {
    return _name;
  }

  public void at(double pos) {
    _pos = pos;
  }

  public double at() {
    return _pos;
  }

}
