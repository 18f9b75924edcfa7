/*
 * Checked interrupt-style exception signalling that a wait ran out of time.
 */
package kmi.tools;

public class TimeoutException extends InterruptedException
{
	public TimeoutException()
	{
		super();
	}
	
	public TimeoutException(String msg)
	{
		super(msg);
	}
}
