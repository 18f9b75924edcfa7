/*
 * Presents the datagrams arriving on a socket as one byte stream that does not mark datagram
 * boundaries. Each datagram is received into one reusable 2048-byte buffer. _readIndex marks the
 * next byte and _nUnread what is left, and the next datagram is received only after the current
 * one is used up.
 */
package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

class UDPInputStream extends InputStream
{
	private static final int _mtu = 2048;
	
	private DatagramPacket _pkt = null;
	private DatagramSocket _socket = null;
	private boolean _closed = false;
	private byte[] _buf = new byte[_mtu];
	private int _nUnread = 0;
	private int _readIndex = 0;
	
	public UDPInputStream(DatagramSocket socket) 
	{
		super();
	
		_socket = socket;
	}
	
	private int receive() throws IOException
	{
		_readIndex = 0;
		_pkt = new DatagramPacket(_buf, _buf.length);
		_socket.receive(_pkt);
		return(_pkt.getLength());
	}
	
	//InputStream methods
	public int read() throws IOException
	{
		if (_closed)
			return(-1);
		// Loops so that zero-length datagrams are skipped; blocks until data arrives or the socket
		// timeout throws.
		while (_nUnread == 0)
			_nUnread = receive();
		_nUnread--;
		// Masking returns 0 to 255, so a data byte of 0xFF is not mistaken for the end-of-stream
		// value -1.
		int c = 0xFF & _buf[_readIndex];
		_readIndex++;
		return(c);
	}

	public int read(byte[] b, int offset, int length) throws IOException
	{
		if (b == null)
			throw(new NullPointerException());
		if (offset < 0 || offset > b.length)
			throw(new IndexOutOfBoundsException());
		if (length < 0 || offset + length > b.length)
			throw(new IndexOutOfBoundsException());
		if ((offset + length) < 0) // overflow
			throw(new IndexOutOfBoundsException());
		if (length == 0)
			return(0);
		if (_closed)
			return(-1);
		while (_nUnread == 0)
			_nUnread = receive();
		// Never spans two datagrams: returns at most what remains of the current one, even if more
		// was asked for.
		int dataToMove = length;
		if (dataToMove > _nUnread)
			dataToMove = _nUnread;
		System.arraycopy(_buf, _readIndex, b, offset, dataToMove);
		_readIndex += dataToMove;
		_nUnread -= dataToMove;
		return(dataToMove);
	}

	public int available() throws IOException 
	{
		if (_closed)
			throw(new IOException("UDPInputStream closed"));
		if (_nUnread > 0)
			return(_nUnread);
		// Waits at most 500 ms for a datagram, and the finally block restores the caller's
		// timeout; a timeout arrives as InterruptedIOException and reports 0.
		int savedSO = _socket.getSoTimeout();
		try
		{
			_socket.setSoTimeout(500);
			_nUnread = receive();
			return(_nUnread);
		}
		catch (InterruptedIOException e)
		{
			return(0);
		}
		finally
		{
			_socket.setSoTimeout(savedSO);
		}
	}
	
	public void close() throws IOException 
	{
		_nUnread = 0;
		_closed = true;
	}
	
	/**
	 * Skips only within the current datagram and never receives a new one.
	 */
	public long skip(long n)
	{
		if (n > 0)
		{
			if (n > _nUnread)
				n = _nUnread;
			_nUnread -= n;
			_readIndex += n;
			return(n);
		}
		else
			return(0);
	}
}
