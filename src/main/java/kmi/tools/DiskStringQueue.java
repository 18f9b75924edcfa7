package kmi.tools;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Class for managing a disk based string queue. Each entry is placed on a new line
 * in the disk file. An entry that has been taken is marked with
 * <code>(byte) 0</code> at the beginning of its line. Entries are read from the
 * file up to 100 at a time; once no unread entry remains, the file is truncated.
 * This class is thread safe.
 *
 */

public class DiskStringQueue
{
	private String _fileName = null;
	private Vector _entries = new Vector();
	/**
	 * File offset at which the next readHead starts reading. It is zero again whenever the file is
	 * truncated.
	 */
	private long    _markPos = 0L;  // Position of `0'
	private Vector _positions = new Vector();  // Position of each entry in _entries
//=============================================================================
//	Public functions
//=============================================================================
	
	/**
	 * Construct with specified file name.
	 * @param fileName the filename
	 */
    public DiskStringQueue(String fileName)
    {
		_fileName = fileName;
	}
	
	/** 
	 * Get the file name
	 * @return the filename
	 */
	public String getFileName()
	{
		return _fileName;
	}

	/**  
	 * Get one entry from the queue. This function is thread safe.
	 * @return one entry in the queue, or null
	 */
	public synchronized String get()
	{
		if (_entries.size() < 1)
			readHead();
		if (_entries.size() > 0)
		{
			String entry = (String) _entries.elementAt(0);
			// Takes the offset of the entry being handed out. Marking that line makes any later
			// readHead skip it.
			_markPos = ((Long) _positions.remove(0)).longValue();
			markFile(_markPos);
			// Moves past the taken line: its UTF-8 byte count plus the single '\n' that appendFile
			// writes. For example, "abc" at offset 10 gives 14.
			_markPos += entry.getBytes(StandardCharsets.UTF_8).length + 1;
			_entries.removeElementAt(0);
			return entry;
		}
		return null;
	}

	/**
	 * Peek the top entry without removing it. Thread safe.
	 * @return the entry in the queue, or null if empty
	 */
	public synchronized String peek()
	{
		if (_entries.size() < 1)
			readHead();
		if (_entries.size() > 0)
			return (String)_entries.elementAt(0);
		return null;
	}

	/**
	 * Append an entry to the queue. Thread safe.
	 * @param entry the entry text
	 */
	public synchronized void put(String entry)
	{
		// Writes to disk only. An entry put now is seen once the in-memory batch is used up and
		// readHead runs again.
		appendFile(entry);
	}
	
	/**
	 * Return number of queued entries. Thread safe.
	 * @return the number of queued entries
	 */
	public synchronized int nQueued()
	{
		if (_entries.size() < 1)
			readHead();
		return _entries.size();
	}
	
	/**
	 * Return true if there is item in queue. Thread safe.
	 * @return true if there is item in queue
	 */
	public synchronized boolean hasData()
	{
		if (_entries.size() < 1)
			readHead();
		return (_entries.size() > 0);
	}
	
	/**
	 * Purge the queue. Thread safe.
	 */
	public synchronized void purge()
	{
		_entries.clear();
		_positions.clear();
		_markPos = 0L;
		RandomAccessFile out = null;
		try 
		{
			out = new RandomAccessFile(_fileName, "rw");
			out.setLength(0L);
		} 
		catch (IOException e)
		{
			UserMsg.error(e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			} 
			catch (IOException e) {}
		}
	}


//=============================================================================
//	Private functions
//=============================================================================
    private void readHead()
	{
		RandomAccessFile in = null;
		try
		{
			in = new RandomAccessFile(_fileName, "rw");
			in.seek(_markPos);
			String buf;
			// Reads at most 100 live entries per pass. Skipped lines undo the increment, so they
			// do not count toward the 100.
			for (int i=0; i<100; i++)
			{
				long pos = in.getFilePointer();
				buf = in.readLine();
				if (buf == null)
					break;
				// Empty or already taken lines are skipped
				if (buf.length() < 1 || buf.charAt(0) == (byte)0)
				{
					--i;
					// readLine returns one char per byte, so length+1 is the line's size on disk,
					// including the newline.
					_markPos += (buf.length()+1);
				}
				else
				{
					// Re-encoding as ISO-8859-1 recovers the raw bytes that readLine turned into
					// chars, which are then decoded as UTF-8.
					_entries.add(new String(buf.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
					_positions.add(Long.valueOf(pos));
				}
			}
		} 
		catch (FileNotFoundException e)
		{
			// If file is not there, that's alright.
		} 
		catch (EOFException e)
		{
			// End of file reached; handled below.
		} 
		catch (IOException e)
		{
			UserMsg.error(e);
		}
		finally 
		{
			if (in != null)
			{
				// Runs in finally, so it also applies after a read error. When no live entry is
				// left, the file is cut to zero length so taken lines do not pile up.
				if (_entries.size() < 1)
				{
					try
					{
						_markPos = 0L;
						in.setLength(0L);
					}
					catch (IOException e) {}
				}
				try
				{
					in.close();
				}
				catch (IOException e) {}
			}
		}
	}

	private void markFile(long offset)
	{
		RandomAccessFile out = null;
		try
		{
			out = new RandomAccessFile(_fileName, "rw");
			out.seek(offset);
			out.writeByte(0);
		} 
		catch (IOException e)
		{
			UserMsg.error(e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			} 
			catch (IOException e) {}
		}
	}

	private void appendFile(String entry)
	{
		RandomAccessFile out = null;
		try
		{
			out = new RandomAccessFile(_fileName, "rw");
			out.seek(out.length());	 // append
			out.write(entry.getBytes(StandardCharsets.UTF_8));
			out.writeByte('\n');
		} 
		catch (IOException e)
		{
			UserMsg.error(e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			} 
			catch (IOException e) {}
		}
	}

}
