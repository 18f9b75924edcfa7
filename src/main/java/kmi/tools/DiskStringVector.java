package kmi.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Class for simple disk based string vector. Each vector item is placed on a
 * new line in the disk file. It offers simple vector functions like get, put
 * and remove. This class is not thread safe, 
 * but offer some synchronized fuctions.
 */

public class DiskStringVector
{
	private String 	_fileName = null;
	/**
	 * Holds the whole file in memory. It is filled once, by the first call that needs it.
	 */
	private Vector 	_vector = null;
	private boolean _deferredWrite = false;
	private boolean _dataHasBeenRead = false;
//=============================================================================
//	Public functions
//=============================================================================
	
	/**
	 * Construct with specified file name.
	 * @param filename the filename
	 */
    public DiskStringVector(String filename)
    {
		_fileName = filename;
		_vector = new Vector();
		_dataHasBeenRead = false;
		_deferredWrite = false;
	}
	
	/**
	 * Get the file name of this disk vector.
	 * @return the filename
	 */
	public String getFileName()
	{
		return _fileName;
	}


	/**  
	 * Append a new item to the vector. Thread safe.
	 * @param item the item
	 */
	public synchronized void put(String item)
	{			
		conditionalRead();
		_vector.add(item);
		conditionalWrite();
	}
		
		
	/**
	 * Get vector item at specified location. Thread safe.
	 * @param index the index
	 * @return the item, or null
	 */
	public synchronized String get(int index)
	{
		conditionalRead();
		if (index<0 || index>=_vector.size())
			return null;
		return (String)_vector.get(index);
	}
	
	
	/**
	 * Remove vector item at specified location. Thread safe.
	 * @param index the index
	 * @return the item at that location, or null
	 */
	public synchronized String remove(int index)
	{
		conditionalRead();
		if (index<0 || index>=_vector.size())
			return null;
		String result = (String)_vector.remove(index);
		conditionalWrite();
		return result;
	}
	
	
	/**
	 * Specify deferred mode. If deferred mode is set to true, changes are
	 * written to disk only when write() is called. Default is write immediately when
	 * data is modified.
	 * @param defer true to enable deferred writing, or false
	 */
	public void setDeferredWrite(boolean defer)
	{
		// Not synchronized. Turning deferral off does not flush earlier changes; call write() for
		// that.
		_deferredWrite = defer;
	}
	
//=============================================================================
//	Private functions
//=============================================================================
 
 	private void conditionalRead()
	{
		// The file is read only once, so changes made to it by others later are never seen.
		if (_dataHasBeenRead)
			return;
		
		_vector = new Vector();

		BufferedReader in = null;
		String buf;
		try
		{
			in = new BufferedReader(new FileReader(_fileName));
			while (true)
			{
				buf = in.readLine();
				if (buf == null)
					break;
				_vector.add(buf);
			}
		} 
		catch (IOException e) {}
		finally 
		{
			try
			{
				if (in != null)
					in.close();
			} 
			catch (IOException e) {}
		}
		_dataHasBeenRead = true;
	}
 
 
 	private void conditionalWrite()
	{
		// In deferred mode changes stay in memory until write() is called.
		if (!_deferredWrite)
			write();
	}
	
	/**
	 * Write out the disk vector. If the vector is empty, delete disk file. Thread safe.
	 */
	public synchronized void write()
	{
		// size() loads the file first if needed. An empty vector removes the file instead of
		// leaving an empty one.
		if (size() == 0)
		{
			File file = new File(_fileName);
			file.delete();
			return;
		}
		BufferedWriter out = null;
		
		try 
		{
			out = new BufferedWriter(new FileWriter(_fileName)); 
			if (out != null)
			{
				for (int i=0; i<_vector.size(); i++)
				{
					out.write((String)_vector.get(i));
					out.newLine();
				}
				out.close();
			}
		} 
		catch (IOException e) 
		{
			UserMsg.error(e);
		}
	}
	
	
	/**
	 * Get current size of the vector. Thread safe.
	 * @return the size of this vector
	 */
	public synchronized int size()
	{
		conditionalRead();
		return _vector.size();
	}
}
