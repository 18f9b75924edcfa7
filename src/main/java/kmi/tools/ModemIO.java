package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

//---------------------------------------------------------------------------
public class ModemIO
{
	private InputStream		_in			= null;
	private OutputStream	_out		= null;
	private int				_nRead		= 0;
	private boolean			_skipLF		= false;	// last line ended with CR

	//--------------------------- ModemIO() ------------------------------------
	public ModemIO(InputStream in, OutputStream out)
	{
		_in		= in;
		_out	= out;
	}

	//--------------------------- read() ---------------------------------------
	// Tries to read EXACTLY nToRead bytes, and throws exception
	// if unable to read that many before either timing out, or
	// if an EOS is detected.
	//
	public int read(byte buf[], int offset, int nToRead, int timeout)
			throws IOException
	{
		_nRead	= 0;
		// A range that does not fit buf returns 0 without reading or throwing. Otherwise the
		// return value is offset + nToRead, not a count. At least one byte is always consumed.
		if ((offset + nToRead) > buf.length) return(_nRead);

		int i	= offset;

		// Polls available() every 50 msec instead of blocking in read(), so timeouts and
		// interrupts are noticed. The timeout covers the whole call, not each byte.
		long	endTime	= System.currentTimeMillis() + timeout;
		do
		{
			if (Thread.currentThread().isInterrupted())
				throw(new InterruptedIOException());
			else if (_in.available() > 0)
			{
				int	n	= _in.read();
				if (n == -1)
					throw(new EOSException());
				buf[i++]	= (byte) n;
				_nRead++;
				if (_nRead >= nToRead)
					return(i);
			}
			else
				Misc.sleep(50);
		} while (System.currentTimeMillis() < endTime);
		throw(new IOTimeoutException("Modem timeout during read."));
	}

	//--------------------------- readLine() -----------------------------------
	// Like BufferedReader.readLine(), but with a timeout.
	//
	public String readLine(int maxLen, int timeout)
			throws IOException
	{
		StringBuffer	sb	= new StringBuffer(32);
		_nRead	= 0;
	
		long	endTime	= System.currentTimeMillis() + timeout;
		do
		{
			if (Thread.currentThread().isInterrupted())
				throw(new InterruptedIOException());
			else if (_in.available() > 0)
			{
				int	n	= _in.read();
				// _skipLF carries across calls, so the LF of a CR LF pair split between two calls
				// is still dropped. A line cut at maxLen returns without consuming its terminator.
				boolean	afterCR	= _skipLF;
				_skipLF	= (n == '\r');
				if (n == -1)
					throw(new EOSException());
				else if ((n == '\n') && afterCR)
					continue;	// LF of a CR LF pair
				else if ((n == '\r') || (n == '\n'))
					return(sb.toString());
				sb.append((char) n);
				_nRead++;
				if (sb.length() >= maxLen)
					return(sb.toString());
			}
			else
				Misc.sleep(50);
		} while (System.currentTimeMillis() < endTime);
		throw(new IOTimeoutException("Modem timeout during read."));
	}

	//--------------------------- nRead() --------------------------------------
	public int nRead() {return(_nRead);}

	//--------------------------- waitForText() --------------------------------
	// Waits until str, or a variant of str with the case of its
	// letters changed, arrives at _in.
	//
	public void waitForText(String str, int timeout) throws IOException
	{
		int	i = 0, n	= 0;
		int	strLen		= str.length();
		byte  strUC[]   = str.toUpperCase().getBytes();
		byte  strLC[]   = str.toLowerCase().getBytes();
	
		long	endTime	= System.currentTimeMillis() + timeout;
		do
		{
			if (Thread.currentThread().isInterrupted())
				throw(new InterruptedIOException());
			else if (_in.available() > 0)
			{
				n	= _in.read();
				if (n == -1)
					throw(new EOSException());
				else if (((byte) n == strUC[i]) || ((byte) n == strLC[i]))
				{
					if (++i >= strLen)
						break;
				}
				else	// Must restart string detection, at this byte if it starts str.
					i	= (((byte) n == strUC[0]) || ((byte) n == strLC[0])) ? 1 : 0;
			}
			else
				Misc.sleep(50);
		} while (System.currentTimeMillis() < endTime);
		if (i < strLen)
			throw(new IOTimeoutException("Modem timeout waiting for: " + str));
	}

	//--------- pacedWrite() ---------------------------------------------------
	// Writes str to _out one byte at a time, waiting 'pacing' msec
	// before each byte after the first.
	//
	public void pacedWrite(String str, int pacing) throws IOException
	{
		byte  buffer[]  = str.getBytes();

		if (buffer.length == 0)
			return;
		// Each byte is flushed on its own so the pacing delay falls between bytes on the line. The
		// bytes come from the default charset.
		_out.write(buffer[0]);
		_out.flush();
		for (int i = 1; i < buffer.length; i++)
		{
			if (Thread.currentThread().isInterrupted())
				throw(new InterruptedIOException());
			Misc.sleep(pacing);
			_out.write(buffer[i]);
			_out.flush();
		}
	}

	//----------------------- writeCommand() -----------------------------------
	public void writeCommand(String cmd, int pacing)
		throws IOException
	{
		pacedWrite(cmd, pacing);
		// The same pacing delay comes before the terminating CR.
		Misc.sleep(pacing);
		_out.write('\r');
		_out.flush();
	}

}
