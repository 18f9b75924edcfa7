/*
 * An InterruptedIOException subtype that callers can catch on its own, built with or without a
 * message.
 */
package kmi.tools;

import java.io.InterruptedIOException;

public class IOTimeoutException extends InterruptedIOException {
  public IOTimeoutException() {
	super();
  }

  public IOTimeoutException(String message) {
	super(message);
  }
}
