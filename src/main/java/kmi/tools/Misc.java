/*
 * Static helpers for the package: wall-clock sleeping and waiting, lenient parsing of numbers from
 * text with leading or trailing noise, fixed-width decimal and hex formatting, fixed-point
 * rendering, OS detection, exact stream reads, GMT date formatting, local IP address lookup and
 * Base64 encoding. The number parsers share one path: extractIntStr or extractFloatStr cuts out
 * the leading numeric token, the JDK parser converts it, and atoi and atol fall back to htoi and
 * htol when that token will not parse. OS detection and the date formatter keep static state that
 * is built on the first call and reused after that.
 */
package kmi.tools;

import java.awt.Toolkit;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

public class Misc
{
	public static final String EOL		= System.getProperty("line.separator");
	public static final String FILESEP	= System.getProperty ("file.separator");

	/**
	 * Set only as a side effect of getOSName, so read them through isWindows and isLinux, which
	 * run getOSName first.
	 */
	private static	boolean			_isWindows	= false;
	private static	boolean			_isLinux	= false;
	private static	DateFormat		_dateFormat		= null;
	private static	String			_osName			= null;
	/**
	 * Records the last address returned by getMyOutsideIPAddress or getMyInsideIPAddress.
	 */
	private static	String			_myIPAddr		= null;

//-------------------------- sleep() ----------------------------------------
// A little more robust version of sleep.
//
public static final boolean sleep(long msec)
{
// The deadline is fixed up front so each pass can work out the time left from the clock, not from
// the amount first requested.
long	endTime	= System.currentTimeMillis() + msec;

	try
	{
		// Sleeps in one-hour chunks while more than an hour remains. For example, 2.5 hours sleeps
		// one hour twice, then the remaining 30 minutes below.
		while (msec > 3600000)	// 1 hour
		{
			Thread.sleep(3600000);
			msec	= endTime - System.currentTimeMillis();
		}

		if (msec > 0)
		{
		// Rounds up to a multiple of 10 ms, so 1234 becomes 1240 and 1240 stays as it is.
		long	x = msec % 10;

			// Make sure msec is on a 10 msec boundary.
			if (x > 0)	msec += 10 - x;
			Thread.sleep(msec);
		}
		return(true);
	}
	catch (InterruptedException e)
	{
		// Thread.sleep clears the interrupt flag when it throws, so it is set again here for
		// callers to see. Returning false tells them the sleep was cut short.
		Thread.currentThread().interrupt();
		return(false);
	}
}

//-------------------------- absoluteSleep() --------------------------------
// Used if we want a really solid sleep to hold off some other
// activity, even if we get random interrupts.
//
public static final void absoluteSleep(long msec)
{
// Interrupts are swallowed and the flag is not set again. Each wake works out the time left to the
// fixed deadline and sleeps again until the deadline passes.
long	endTime	= System.currentTimeMillis() + msec;

	while (true)
	{
		try									{Thread.sleep(msec);}
		catch (InterruptedException doNothing)	{}
		msec	= (endTime - System.currentTimeMillis());
		if (msec <= 0) break;
	}
}

//-------------------------- waitUntil() ------------------------------------
// A nice, safe wait function.
//
public static final boolean waitUntil(long finishTime)
{
long	msecLeft	= 0;
boolean	ret			= false;

	try
	{
		// Halves the remaining time on each pass, closing in on finishTime: with 1000 ms left it
		// sleeps 500 ms, then about 250 ms, and so on. A finishTime already past returns true at
		// once.
		while ((msecLeft = (finishTime - System.currentTimeMillis())) > 0)
			Thread.sleep(msecLeft / 2);
		ret	= true;
	}
	catch (InterruptedException x)
	{
		Thread.currentThread().interrupt();
	}
	return(ret);
}

//-------------------------- beep() -----------------------------------------
public static final void beep()
{
	Toolkit.getDefaultToolkit().beep();
}

//----------------------------------------------------------------------------
public static final int atoi(String s)
{
int	n	= 0;
// Parses the leading signed decimal token after whitespace, ignoring any trailing text, so "42abc"
// gives 42. Null or blank input gives 0. When the token will not parse, the whole string is read
// as hex instead: "FF" yields an empty token and so gives 255 through htoi.
String	intStr	= extractIntStr(s);

	if (intStr != null)
	{
		try
		{
			n	= Integer.parseInt(intStr);
		}
		catch (Exception failed)
		{	n	= htoi(s);	}	// Maybe the string is in hex.
	}
	return(n);
}

//----------------------------------------------------------------------------
public static final long atol(String s)
{
long	n	= 0;
// Takes the same path as atoi, using long parsing with htol as the fallback.
String	intStr	= extractIntStr(s);

	if (intStr != null)
	{
		try
		{
			n	= Long.parseLong(intStr);
		}
		catch (Exception failed)
		{	n	= htol(s);	}	// Maybe the string is in hex.
	}
	return(n);
}

//----------------------------------------------------------------------------
public static final float atof(String s)
{
float	n	= (float) 0.0;
// A token that will not parse, such as the empty one from "abc", leaves 0. Unlike atoi, there is
// no hex fallback.
String	floatStr	= extractFloatStr(s);

	if (floatStr != null)
	{
		try
		{	n	= Float.parseFloat(floatStr);	}
		catch (Exception failed)	{}
	}
	return(n);
}

//----------------------------------------------------------------------------
public static final double atod(String s)
{
double	n	= 0.0;
// Takes the same path as atof, using double parsing.
String	floatStr	= extractFloatStr(s);

	if (floatStr != null)
	{
		try
		{	n	= Double.parseDouble(floatStr);	}
		catch (Exception failed)	{}
	}
	return(n);
}

//----------------------------------------------------------------------------
public static final String toHex(int i, int nWid)
{	return(Misc.toHex((long) i, nWid));	}

//----------------------------------------------------------------------------
public static final String toHex(long i, int nWid)
{
// Pads with leading zeros to nWid digits, then keeps only the last nWid. For example, 0x1A with
// width 4 gives "001A" and 0x12345 gives "2345". A negative int is widened with its sign, so -1
// with width 4 gives "FFFF".
String	hexStr	= Long.toHexString(i).toUpperCase();

	while (hexStr.length() < nWid)
		hexStr	= "0" + hexStr;
	return(hexStr.substring(hexStr.length() - nWid));
}

//----------------------------------------------------------------------------
public static final String itoa(int i, int nWid)
{	return(Misc.ltoa((long) i, nWid));	}

//----------------------------------------------------------------------------
// if nWid >= 0, insert leading zeroes as necessary.
public static final String ltoa(long i, int nWid)
{
// Pads with zeros until the string, sign included, is nWid characters long. A minus sign stays in
// front, so -5 with width 4 gives "-005" and 7 with width 3 gives "007". Longer numbers are not
// cut.
String	numStr	= "" + i;

	while (numStr.length() < nWid)
	{
		if (i < 0) numStr	= "-0" + numStr.substring(1);
		else    numStr   = "0" + numStr;
	}
	return(numStr);
}

//--------------------- htoi() ----------------------------------------------
public static final int htoi(String s)
{
// Case is folded first so that lowercase digits a to f match the uppercase test below.
String	s2	= s.toUpperCase();
int		n	= 0;
int     i, len;
char	c;

	len	= s2.length();
	// Skips whitespace, zeros and every X before the first other character, so " 0x1f" starts at
	// '1'.
	for (i = 0; i < len; i++)	// Skip chars that may be noise.
	{
		c	= s2.charAt(i);
		if (   !Character.isWhitespace(c)
			&& (c != '0') && (c != 'X'))
			break;	// Found the 1st potential hex digit.
	}
	// Nothing left after the skip, as with "0" or "", gives 0.
	if (i >= len)	return(n);
	// Adds four bits per hex digit and stops at the first non-hex character, so "1FZ" gives 31.
	// Bits shifted past the top of the int are lost.
	for (; i < len; i++)
	{
		c	= s2.charAt(i);
		if ((c >= 'A') && (c <= 'F'))		n = (n << 4) + (c - 'A' + 10);
		else if ((c >= '0') && (c <= '9'))	n = (n << 4) + (c - '0');
		else break;
	}
	return(n);
}

//--------------------- htol() ----------------------------------------------
public static final long htol(String s)
{
// Uses the same scan as htoi, accumulated in a long.
String	s2	= s.toUpperCase();
long	n	= 0;
int     i, len;
char	c;

	len	= s2.length();
	for (i = 0; i < len; i++)	// Skip chars that may be noise.
	{
		c	= s2.charAt(i);
		if (   !Character.isWhitespace(c)
			&& (c != '0') && (c != 'X'))
			break;	// Found the 1st potential hex digit.
	}
	if (i >= len)	return(n);
	for (; i < len; i++)
	{
		c	= s2.charAt(i);
		if ((c >= 'A') && (c <= 'F'))		n = (n << 4) + (c - 'A' + 10);
		else if ((c >= '0') && (c <= '9'))	n = (n << 4) + (c - '0');
		else break;
	}
	return(n);
}

//--------------------------- extractIntStr() --------------------------------
private static String extractIntStr(String s)
{
// Returns null only for null or all-whitespace input. Otherwise it returns the text from the first
// non-space character through the digits after an optional sign, which may be empty or just "-".
String	intStr		= null;
int		start;
int		end;
int     len;
char	c;
int	i;

	if (s != null)
	{
		len		= s.length();
		start	= 0;
		end		= 0;

		for (i = start; i < len; i++)	// Skip any leading spaces
		{
			c	= s.charAt(i);
			if (!Character.isWhitespace(c)) break;
		}
		if (i >= len)	return(intStr);
		start	= i;
		c	= s.charAt(i);
		if      (c == '-')	i++;
		else if (c == '+')
		{
			// A leading plus is dropped from the token, while a minus is kept for the parser.
			start++;
			i++;
		}

		// end stops at the first non-digit, so "  -12x" yields "-12" and "abc" yields "".
		for (end = i; end < len; end++)
		{
			if (!Character.isDigit(s.charAt(end)))
				break;
		}
		intStr	= s.substring(start, end);
	}
	return(intStr);
}

//--------------------------- extractFloatStr() ------------------------------
private static String extractFloatStr(String s)
{
// The scan takes an optional sign, then digits with at most one point before any exponent, one E
// or e, and one sign after the E. For example, " +3.5e-2kg" yields "3.5e-2". The parser can still
// reject such a token, and atof and atod then return 0.
String	floatStr	= null;
int		start;
int		end;
char	c;
boolean	radixPt	= false;
boolean	exp		= false;
boolean	expSign	= false;
int     i, len;

	if (s != null)
	{
		len		= s.length();
		start	= 0;
		end		= 0;

		for (i = start; i < len; i++)	// Skip any leading spaces
		{
			c	= s.charAt(i);
			if (!Character.isWhitespace(c)) break;
		}
		if (i >= len)	return(floatStr);
		start	= i;
		c	= s.charAt(i);
		if      (c == '-')	i++;
		else    if (c == '+')
		{
			start++;
			i++;
		}
		// A point right after the sign is taken here so that ".5" and "-.5" are accepted. radixPt
		// then blocks a second point.
		if ((i < len) && (s.charAt(i) == '.'))
		{
			radixPt	= true;
			i++;
		}
		for (end = i; end < len; end++)
		{
			c	= s.charAt(end);
			if (Character.isDigit(c))	continue;	// advance
			if ((!radixPt) && (!exp) && (c == '.'))
			{
				radixPt	= true;
				continue;
			}
			if ((!exp) && ((c == 'E') || (c == 'e')))
			{
				exp	= true;
				continue;
			}
			if ((exp) && !expSign && ((c == '-') || (c == '+')))
			{
				expSign	= true;
				continue;
			}
			break;	// Found a noise char. Stop here.
		}
		floatStr	= s.substring(start, end);
	}
	return(floatStr);
}

//----------------------------------------------------------------------------
public static final boolean isHexDigit(char c)
{
	if (Character.isDigit(c)) return(true);

	switch (c)
	{
		case 'a':	case 'b':	case 'c':	case 'd':	case 'e':	case 'f':
		case 'A':	case 'B':	case 'C':	case 'D':	case 'E':	case 'F':
			return(true);
		default:
			return(false);
	}
}

//----------------------------------------------------------------------------
// fixed point to string conversion.
//
// The integer forms assume the value is really fixed point with 'places'
// digits to the right of an implied radix point.
//
public static String places(double arg, int places)
{
int	argInt;

	// Scales by ten for each place, rounds to a long and formats that as fixed point. For example,
	// 3.14159 with 2 places scales to 314.159, rounds to 314 and gives "3.14".
	for (argInt = places; argInt > 0; argInt--)
		arg	*= 10;
	return(places(Math.round(arg), places));
}

//----------------------------------------------------------------------------
public static String places(int argInt, int places)
{
int		iPart, fPart;
StringBuffer sb	= new StringBuffer(32);

	// With places of 0 or less, the integer is printed as it is.
	if (places > 0)
	{
	boolean	minus	= false;
	int		n;
	String	fStr;

		n	= 1;
		// Works on the magnitude and adds the sign back, so -5 with 2 places gives "-0.05" instead
		// of losing the sign in a zero integer part.
		if (argInt < 0)
		{
			minus	= true;
			argInt	= -argInt;
		}
		for (int i = 0; i < places; i++)
			n	*= 10;
		// Splits at ten to the power of places: 12345 with 2 places gives iPart 123 and fPart 45.
		// fPart is then left-padded to places digits.
		fPart	= argInt % n;
		iPart	= argInt / n;
		/* create leading zeroes as necessary */
		for (fStr = "" + fPart; fStr.length() < places; fStr = "0" + fStr);
		sb.append(minus ? "-" : "")
			.append(iPart)
			.append(".")
			.append(fStr);
	}
	else
		sb.insert(0, argInt);

	return(sb.toString());
}

//----------------------------------------------------------------------------
public static String places(long argLong, int places)
{
long	iPart, fPart;
StringBuffer sb	= new StringBuffer(32);

	if (places > 0)
	{
	boolean	minus	= false;
	long	n;
	String	fStr;

		n	= 1;
		// Uses the same sign handling and split as the int form, in long arithmetic.
		if (argLong < 0)
		{
			minus	= true;
			argLong	= -argLong;
		}
		for (int i = 0; i < places; i++)
			n	*= 10;
		fPart	= argLong % n;
		iPart	= argLong / n;
		/* create leading zeroes as necessary */
		for (fStr = "" + fPart; fStr.length() < places; fStr = "0" + fStr);
		sb.append(minus ? "-" : "")
  			.append(iPart)
  			.append(".")
  			.append(fStr);
	}
	else
		sb.insert(0, argLong);

	return(sb.toString());
}

//----------------------------------------------------------------------------
private static String getOSName()
{
	// Computes the tag once and caches it in _osName. The Windows and Linux flags are set only on
	// that first pass.
	if (_osName != null) return(_osName);

// os.name is lowercased and mapped to a short tag by the first test that matches, in this order.
// For example, "mac os x" ends with x and becomes "macosx". Names that match no test pass through
// unchanged.
String	arch	= System.getProperty("os.name").toLowerCase();

	if (arch.indexOf("windows") != -1)
	{
		arch		= "win";
		_isWindows	= true;
	}
	else if (arch.indexOf("linux") != -1)
	{
		arch		= "linux";
		_isLinux	= true;
	}
	else if (arch.indexOf("solaris") != -1)
		arch	= "solaris";
	else if (arch.startsWith ("mac"))
	{
		if (arch.endsWith("x"))	arch	= "macosx";
		else					arch	= "mac";
	}
	else if (arch.indexOf ("bsd") != -1)
		arch	= "bsd";
	else if (arch.indexOf ("aix") != -1)
		arch	= "aix";
	else if (arch.startsWith ("hp"))
		arch	= "hpux";
	else if (arch.indexOf("unix") != -1)
		arch	= "unix";

	// Spaces become underscores, so an unmatched "some os" yields "some_os". The tag becomes part
	// of a command name in getMyOutsideIPAddress.
	_osName	= arch.replace(' ', '_');

	return(_osName);
}

//----------------------------------------------------------------------------
public static final boolean isWindows()
{
	getOSName();	// Assure method is executed.
	return(_isWindows);
}

//----------------------------------------------------------------------------
public static final boolean isLinux()
{
	getOSName();	// Assure method is executed.
	return(_isLinux);
}

//----------------------------------------------------------------------------
// Reads an exact number of bytes from a stream, or dies.
//
public static final void readFully(InputStream in,
        byte buf[], int offset, int nToRead) throws IOException
{
	while (true)
	{
	// A read may return fewer bytes than asked. Each short read moves offset forward and shrinks
	// nToRead by the count received, until a read covers the rest or -1 signals end of stream and
	// throws EOFException. For example, asking for 10 and getting 4 then 6 fills ten bytes from
	// offset.
	int n	= in.read(buf, offset, nToRead);
	
		if (n >= nToRead)
		{	/* all bytes have been read. Return! */
			break;
		}
		if (n < 0)
			throw(new EOFException());

		// Drop down and keep trying on short reads.
		offset	+= n;
		nToRead	-= n;
	}
}

//--------------------- dateToGMTString() ------------------------------------
// Formats a date as a GMT string.
//
public static final String dateToGMTString(Date d)
{
	if (_dateFormat == null)
	{
		// The pattern gives day, abbreviated month, year, 24-hour time and zone name. The zone is
		// fixed to GMT so the output does not depend on the host's zone.
		_dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss zzz");
		_dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
	}
	return(_dateFormat.format(d));
}

//--------------------- getMyOutsideIPAddress() ------------------------------
// Note: InetAddress.getAllByName() may return more than 1 IP address.
//		 (A list of all addresses corresponding to that host name.)
//
// If 'override' is not null, just return override.
//
public static final String getMyOutsideIPAddress(String override)
{
	if (override != null) return(override);

	if (!isWindows())
	{
	String				cmd, result[];

		cmd		= "kmiipaddr_" + Misc.getOSName();
		try
		{
			result	= SystemCall.runWithStdIO(cmd, null, null);
			if ((result != null) && (result.length > 0)
					&& (result[0].length() >= 7) && (result[0].length() <= 15))
			{
				_myIPAddr	= result[0];	// Parsing already done by cmd
				return(_myIPAddr);
			}
		}
		catch (Exception x)
		{	System.err.println("Unable to execute " + cmd);	}
	}

String						hostName;
InetAddress					addressList[];

	// Or, this usually works
	try
	{
		// Resolves the local host name and returns the first address not starting with "127.0.",
		// skipping loopback entries. Returns null when none is found or the lookup throws.
		hostName	= InetAddress.getLocalHost().getHostName();
		addressList	= InetAddress.getAllByName(hostName);

		for (int i = 0; i < addressList.length; i++)
		{
		String	temp	= addressList[i].getHostAddress();

			if (temp.startsWith("127.0."))
				continue;
			_myIPAddr	= temp;
			return(_myIPAddr);
		}
	}
	catch (Exception x) { x.printStackTrace();}
	return(null);	// Oh, well.
}

//--------------------- getMyInsideIPAddress() -------------------------------
// If 'override' is not null, just return override.
//
public static final String getMyInsideIPAddress(String override)
{
	// Uses the same host-name lookup as the fallback in getMyOutsideIPAddress, without running the
	// external command.
	if (override != null) return(override);

String						hostName;
InetAddress					addressList[];

	// NOTE: the kmiipaddr script is not tried here.

	try
	{
		hostName	= InetAddress.getLocalHost().getHostName();
		addressList	= InetAddress.getAllByName(hostName);

		for (int i = 0; i < addressList.length; i++)
		{
		String	temp	= addressList[i].getHostAddress();

			if (temp.startsWith("127.0."))
				continue;
			_myIPAddr	= temp;
			return(_myIPAddr);
		}
	}
	catch (Exception x) { x.printStackTrace();}
	return(null);	// Oh, well.
}

/**
 * Compares by exact string equality with one fixed address, so a null argument throws
 * NullPointerException. isPPP below works the same way.
 */
public static boolean isUSB(String ipAddress)
{
	if ( ipAddress.equals("1.9.9.2") )
	{
		// the internal USB connection address
		return true;
	}
	else
	{
		return false;
	}
}

public static boolean isPPP(String ipAddress)
{
	if ( ipAddress.equals("10.9.9.2") )
	{
		// the internal PPP connection address
		return true;
	}
	else
	{
		return false;
	}
}

/**
 * Chooses which local address to give for the peer address laptop. A peer in the private ranges
 * 192.168/16, 172.16 to 172.31, or 10/8 gets the inside address, and any other peer gets the
 * outside address. The two fixed USB and PPP addresses get their gateway values instead. Input
 * that does not split into four dot-separated parts gives null.
 */
public static final String determineIPAddresstoUse(String laptop)
{
	// Evaluated on every call, including calls that end up returning the inside address.
	String homeRouter			= getMyOutsideIPAddress(null);
	String myInsideIPAddress	= null;
	String usb					= "1.9.9.2";
	String usbGateway			= "1.9.9.1";	
	String ppp					= "10.9.9.2";
	String pppGateway			= "10.9.9.1";

	StringTokenizer st = new StringTokenizer(laptop, ".");
	if(st.countTokens() == 4)
	{
		// Octets go through atoi, so trailing noise is ignored and "192x" counts as 192.
		int firstOctet = atoi(st.nextToken());

		// find out if we are local or not
		switch(firstOctet)
		{
		// When the second octet does not match, the break leaves homeRouter, the outside address,
		// as the result without reaching the USB and PPP checks in default.
		case 192:
			if( atoi(st.nextToken()) == 168)
			{
				myInsideIPAddress = getMyInsideIPAddress(null);
				return myInsideIPAddress;
			}
			break;
		case 172:
			int secondOctet = atoi( st.nextToken() );
			if ( secondOctet >= 16 && secondOctet <=31)
			{
				myInsideIPAddress = getMyInsideIPAddress(null);
				return myInsideIPAddress;
			}
			break;
		case 10:
			// Starts with the inside address, then replaces it with the gateway when the peer is
			// the fixed PPP address, which lies in 10/8.
			myInsideIPAddress = getMyInsideIPAddress(null);
			if( laptop.equals(usb) )
			{
				myInsideIPAddress = usbGateway;
			}
			if( laptop.equals(ppp) )
			{
				myInsideIPAddress = pppGateway;
			}
			return myInsideIPAddress;
		default:
			if( laptop.equals(usb) )
			{
				homeRouter = usbGateway;
			}
			if( laptop.equals(ppp) )
			{
				homeRouter = pppGateway;
			}
			break;
		}
	}
	else
	{
		homeRouter = null;
	}

	return homeRouter;
}

/**
 * <p>Clips a sample to the range [-limit, limit].
 */ 
public static int sampleClip (int val, int limit)
{
	// For example, with limit 100, 150 becomes 100 and -150 becomes -100.
	if (val > limit) 
		val = limit;
	
	if (val < -limit)
		val = -limit;
	
	return (val);
}

/**
 * Encodes the characters of src as bytes in standard Base64 with '=' padding. Output is built in
 * 60-character chunks joined with no line breaks, so the result is one unbroken string. Empty
 * input gives an empty string.
 */
public static String base64(String src)
{
String	buf = "", chars;
char	b64[] = new char[80];
int		have = 0;
long	cur = 0;
int		col8 = 0;
int		pad = 0;
int		cp;
int		eof = 0;
int		inp = 0;		// negative once the source is used up
int		next = 32768;	// look-ahead char; 32768 until the first read
int		got;
int		ip = 0;

	if (src.length() == 0)	return(buf);

	chars	= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	// Runs while input remains or bits are still held. Each pass takes the current character cp
	// and reads one ahead into next and inp, so inp turns negative on the pass that uses the last
	// character. When leftover bits remain, the next pass is the end pass.
	for ( ; (inp >= 0) || have != 0 ; )
	{
		if ((inp >= 0) && (eof == 0))
		{
			if (next == 32768)
			{
				if (ip < src.length())	cp = src.charAt(ip++);
				else					cp = -1;
			}
			else
				cp = next;
			if (ip < src.length())	next = inp = src.charAt(ip++);
			else					inp = next = -1;
		}
		else
		{
			// On the end pass, pad records the leftover bit count, 2 or 4, and a zero byte is
			// shifted in to fill out the last 6-bit group. For example, "M" leaves 2 bits and
			// gives "TQ==", while "Ma" leaves 4 and gives "TWE=".
			eof = 1;
			pad = have;
			cp = 0;
		}
		if ((eof == 0) || (have != 0))
		{
			// Only the low have bits are read below, so older bits shifting off the top of the
			// long do no harm.
			cur	= (cur << 8) | cp;
			have += 8;
		}
		while (have >= 6)
		{
			have -= 6;
			got = chars.charAt((int) ((cur >> have) & 63));
			b64[col8++] = (char) got;
			// Every 60 characters the chunk is appended to buf and the array is reused from the
			// start.
			if (col8 >= 60)
			{
				b64[col8] = 0;
				buf = buf + new String(b64, 0, col8);
				col8 = 0;
			}
			// On the end pass, one padded group is written and any remaining bits are dropped,
			// which ends the loop.
			if (eof != 0)	have = 0;
		}
	}
	// Two leftover bits mean one byte in the last group, so two '=' follow. Four leftover bits
	// mean two bytes, so one '=' follows.
	if (pad == 2)
	{
		b64[col8++] = '=';		if (col8 >= 60)		{	b64[col8] = 0;
			buf = buf + new String(b64, 0, col8);	col8 = 0;	}
		b64[col8++] = '=';		if (col8 >= 60)		{	b64[col8] = 0;
			buf = buf + new String(b64, 0, col8);	col8 = 0;	}
	}
	else
		if (pad == 4)
		{
			b64[col8++] = '=';
			if (col8 >= 60)
			{	b64[col8] = 0;
				buf = buf + new String(b64, 0, col8);
				col8 = 0;	}
		}
	if (col8 != 0)
	{
		b64[col8] = 0;
		buf = buf + new String(b64, 0, col8);
	}
	return(buf);
}
}
