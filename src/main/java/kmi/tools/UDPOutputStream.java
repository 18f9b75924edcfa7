/*
 * Turns writes into datagrams sent to one fixed address and port. Single-byte writes collect in a
 * 2048-byte buffer that is sent when full or on flush. Array writes first send any buffered bytes,
 * which keeps their order, and then send the array as its own datagram.
 */
package kmi.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class UDPOutputStream extends OutputStream
{
	private static final int _mtu = 2048;
	
	DatagramPacket _pkt = null;
	private DatagramSocket _socket = null;
	private InetAddress _inetAddr = null;
	private int _port = 0;
	private byte[] _buf = new byte[_mtu];
	private int _nBuffered = 0;
	
	public UDPOutputStream(DatagramSocket socket, InetAddress inetAddr, int port)
	{
		super();
		
		_socket = socket;
		_inetAddr = inetAddr;
		_port = port;
		// The one-byte array only carries the destination; setData replaces it before every send.
		_pkt = new DatagramPacket(new byte[1], 1, _inetAddr, _port);
	}
	
	//OutputStream methods
	
	public void close() throws IOException
	{
		// Sends pending bytes; the socket is not closed.
		flush();
	}
	
	public void flush() throws IOException
	{
		sendBuf();
	}
	
	public void write(byte b[]) throws IOException
	{
		sendBuf();
		_pkt.setData(b, 0, b.length);
		_socket.send(_pkt);
	}
	
	public void write(byte b[], int off, int len) throws IOException
	{
		sendBuf();
		_pkt.setData(b, off, len);
		_socket.send(_pkt);
	}
	
	public void write(int c) throws IOException
	{
		if (_nBuffered < _mtu)
		{
			_buf[_nBuffered] = (byte)c;
			_nBuffered++;
			if (_nBuffered == _mtu)
				sendBuf();
		}
	}

	private void sendBuf() throws IOException
	{
		if (_nBuffered > 0)
		{
			_pkt.setData(_buf, 0, _nBuffered);
			_socket.send(_pkt);
			_nBuffered = 0;
		}
	}
}
