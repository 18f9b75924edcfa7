/*
 * Single-method hook that takes a sender and a data object and returns a boolean.
 */
package kmi.tools;

public interface Callback {

  public boolean invoke (Object sender, Object data);
}
