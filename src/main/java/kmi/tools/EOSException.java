package kmi.tools;

import java.io.IOException;

/**
 * An end of stream exception (subclass of IOException) produced by failed or interrupted
 * I/O operation.
 * 
 */
public class EOSException extends IOException 
{
	/**
	 * Constructor
	 */
	public EOSException()
	{
		// Default message used when no detail is given. Callers can catch it as any IOException.
		super("End of stream.");
	}
	
	/**
	 * Constructor
	 * @param msg the message
	 */
	public EOSException(String msg)
	{
		super(msg);
	}
	
}
