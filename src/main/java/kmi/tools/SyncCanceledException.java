package kmi.tools;

/**
 * Thrown when a synchronization is canceled.
 */
public class SyncCanceledException extends Exception {

	/** Ctor */
	public SyncCanceledException() {
	}

	/** Ctor with message */
	public SyncCanceledException(String message) {
		// The no-argument constructor leaves getMessage() null.
		super(message);
	}
}
