/*
 * Routes user messages of eight kinds through replaceable static callbacks. By default errors and
 * critical errors print to standard error, and info, warning, log, verbose, status and debug print
 * to standard output. Every reporting method ends in render, which drops the message when its
 * handler is null. In debug mode the error methods also print a stack trace straight to
 * System.err, bypassing the handlers; debug mode starts on when the STACKTRACEERRORS system
 * property is set.
 */
package kmi.tools;

import java.io.PrintWriter;
import java.io.StringWriter;

/******************************************************************************
* Delegator object for user feedback. The client of a module can setup its own
* callbacks.
*
******************************************************************************/
public class UserMsg
{
	private static StringCallback _defaultStd;
	private static StringCallback _defaultErr;
	/**
	 * Lock shared by both default printers, so their output, including DefaultErr's flush of
	 * System.out, is written one message at a time.
	 */
	private static Object _sync;
	private static StringCallback _infoHandler;
	private static StringCallback _warningHandler;
	private static StringCallback _logHandler;
	private static StringCallback _verboseHandler;
	private static StringCallback _statusHandler;
	private static StringCallback _debugHandler;
	private static StringCallback _errorHandler;
	private static StringCallback _criticalErrorHandler;
	private static boolean _debug = false;
	
	static
	{
		// Static initializers run in textual order: _debug = false at its declaration runs first,
		// so a true set here is kept.
		if (System.getProperty("STACKTRACEERRORS") != null)
			setDebugMode(true);
		_defaultStd = new DefaultStd();
		_defaultErr = new DefaultErr();
		_sync = new Object();
		_infoHandler = _defaultStd;
		_warningHandler = _defaultStd;
		_logHandler = _defaultStd;
		_verboseHandler = _defaultStd;
		_statusHandler = _defaultStd;
		_debugHandler = _defaultStd;
		_errorHandler = _defaultErr;
		_criticalErrorHandler = _defaultErr;
	}

	public static void info(String msg)		{render(msg, _infoHandler);}
	
	public static void warning(String msg)	{render(msg, _warningHandler);}

	public static void log(String msg)		{render(msg, _logHandler);}

	public static void verbose(String msg)	{render(msg, _verboseHandler);}

	/**
	 * With debug mode on, the trace goes to System.err even if the error handler was replaced or
	 * is null; the handler itself receives only t.toString().
	 */
	public static void error(Throwable t)
	{
		if (isDebugMode())
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(t.toString());
			t.printStackTrace(pw);
			pw.flush();
			System.err.println(sw.toString());
		}
		render(t.toString(), _errorHandler);
	}

	public static void criticalError(Throwable t)
	{
		if (isDebugMode())
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(t.toString());
			t.printStackTrace(pw);
			pw.flush();
			System.err.println(sw.toString());
		}
		render(t.toString(), _criticalErrorHandler);
	}

	public static void error(String msg)
	{
		if (isDebugMode())
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(msg);
			(new Throwable()).printStackTrace(pw);
			pw.flush();
			System.err.println(sw.toString());
		}
		render(msg, _errorHandler);
	}
	
	public static void criticalError(String msg)
	{
		if (isDebugMode())
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println(msg);
			(new Throwable()).printStackTrace(pw);
			pw.flush();
			System.err.println(sw.toString());
		}
		render(msg, _criticalErrorHandler);
	}

	public static void status(String msg)	{render(msg, _statusHandler);}

	/**
	 * Unlike error, always renders the full stack trace, whatever the debug mode, and sends it to
	 * the debug handler instead of System.err.
	 */
	public static void debug(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println(t.toString());
		t.printStackTrace(pw);
		pw.flush();
		render(sw.toString(), _debugHandler);
	}
	
	public static void debug(String msg)
	{render(msg, _debugHandler);}

	public static void setDebugMode(boolean debug)
	{_debug = debug;}
	
	public static boolean isDebugMode()
	{return(_debug);}
	
	/**
	 * Replaces all eight handlers at once; passing null silences every kind of message.
	 */
	public static void setAllHandlers(StringCallback st)
	{
		_infoHandler = st;
		_warningHandler = st;
		_logHandler = st;
		_verboseHandler = st;
		_errorHandler = st;
		_criticalErrorHandler = st;
		_statusHandler = st;
		_debugHandler = st;
	}
	
	public static void setInfoHandler(StringCallback st){_infoHandler = st;}
	
	public static void setWarningHandler(StringCallback st)
	{_warningHandler = st;}
	
	public static void setLogHandler(StringCallback st){_logHandler = st;}
	
	public static void setVerboseHandler(StringCallback st)
	{_verboseHandler = st;}
	
	public static void setErrorHandler(StringCallback st)
	{_errorHandler = st;}
	
	public static void setCriticalErrorHandler(StringCallback st)
	{_criticalErrorHandler = st;}
	
	public static void setStatusHandler(StringCallback st)
	{_statusHandler = st;}
	
	public static void setDebugHandler(StringCallback cb)
	{_debugHandler = cb;}

	private static void render(String st, StringCallback cb)
	{
		if (cb != null)
			cb.handle(st);
	}

	static class DefaultStd implements StringCallback
	{
		public void handle(String st)
		{
			synchronized (_sync)
			{System.out.println(st);}
		}
	}

	static class DefaultErr implements StringCallback
	{
		public void handle(String st)
		{
			synchronized (_sync)
			{
				System.out.flush(); // so that System.err and System.out stay
									// synchronized!
				System.err.println(st);
			}
		}
	}
}
