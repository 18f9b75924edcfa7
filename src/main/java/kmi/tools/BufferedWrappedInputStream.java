/*
 * Wraps an InputStream and, when its own buffer is empty, pulls in up to 512 bytes that the
 * wrapped stream reports as available, serving later reads from that window; with nothing
 * available it passes the read straight through. _bufIndex and _nBuffered mark the unread window.
 * mark copies that window and marks the wrapped stream; reset restores the wrapped stream and
 * reloads the copy, so bytes already buffered at mark time are replayed.
 */
package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class BufferedWrappedInputStream extends InputStream {

  InputStream _delegate = null;

  byte[] _buf = new byte[512];
  int _nBuffered = 0;
  int _bufIndex = 0;
  byte[] _markBuf = new byte[0];  // bytes buffered when mark() was called

  public BufferedWrappedInputStream (InputStream is) {
    _delegate = is;
  }

  public int read ()
  throws IOException {
    if (_nBuffered > 0) {
      return readBuf();
    }

    int isa = _delegate.available();
    if (isa > 0) {
      if (isa > _buf.length) { isa = _buf.length; }
      // The wrapped read may return fewer bytes than asked or -1, hence the check below.
      _nBuffered = _delegate.read(_buf, 0, isa);
      if (_nBuffered > 0) {
        return readBuf();
      }
    }

    return _delegate.read();
  }

  private int readBuf () {
    // Masking gives 0..255, keeping a data byte 0xFF distinct from the -1 end marker.
    int result = 0xff&_buf[_bufIndex];
    --_nBuffered;
    if (_nBuffered > 0) {
      ++_bufIndex;
    } else {
      // An emptied window rewinds to the start, so the next fill at index 0 lines up with it.
      _bufIndex = 0;
    }
    return result;
  }

  public int read (byte[] b, int off, int len)
  throws IOException {
    if (_nBuffered > 0) {
      int isa = len;
      if (isa > _nBuffered) { isa = _nBuffered; }
      System.arraycopy(_buf, _bufIndex, b, off, isa);
      _nBuffered -= isa;
      if (_nBuffered == 0) {
	_bufIndex = 0;
      } else {
	_bufIndex += isa;
      }
      // E.g. with 10 buffered and len 25, the 10 are copied, then up to 15 more come from the
      // wrapped stream if it has some ready.
      if (len > isa && _delegate.available() > 0) {
        // Fill the rest from what the wrapped stream has ready; keep the buffered count on EOF.
        int more = _delegate.read(b, off + isa, len - isa);
        return (more > 0) ? isa + more : isa;
      }
      return isa;
    }

    return _delegate.read(b, off, len);
  }

  public int read (byte[] b)
  throws IOException {
     return read(b, 0, b.length);
  }

  public synchronized void mark (int readlimit) {
    _markBuf = Arrays.copyOfRange(_buf, _bufIndex, _bufIndex + _nBuffered);
    _delegate.mark(readlimit);
  }

  public long skip (long n)
  throws IOException {
    if (_nBuffered > 0 && n > 0) {
      if (n <= _nBuffered) {
        _nBuffered -= n;
	if (_nBuffered > 0) {
	  _bufIndex += n;
	} else {
	  _bufIndex = 0;
	}
	return n;
      } else {
        // E.g. n=100 with 40 buffered: drop the 40, skip 60 in the wrapped stream, and return 40
        // plus whatever it skipped.
        long skipped = _nBuffered;
        n -= _nBuffered;
	_nBuffered = 0;
	_bufIndex = 0;
	return skipped + _delegate.skip(n);
      }
    }

    return _delegate.skip(n);
  }

  public int available ()
  throws IOException {
    if (_nBuffered > 0) {
      return _nBuffered;
    }
    return _delegate.available();
  }

  public void close ()
  throws IOException {
    _delegate.close();
  }

  public synchronized void reset ()
  throws IOException  {
    _delegate.reset();
    System.arraycopy(_markBuf, 0, _buf, 0, _markBuf.length);
    _nBuffered = _markBuf.length;
    _bufIndex = 0;
  }

  public boolean markSupported () {
    return _delegate.markSupported();
  }

  public int hashCode () {
    return _delegate.hashCode();
  }

  public boolean equals (Object obj) {
    return _delegate.equals(obj);
  }

  public String toString () {
    return _delegate.toString();
  }
}
