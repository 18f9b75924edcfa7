package kmi.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends timestamped lines to a file. An optional size limit drops the oldest lines.
 */
public class LogFile
{
  private FileWriter _writer = null;
  private GMTCalendar _gmtCalendar;
  private String _filename = null;
  private int _trimByNLines = 0;
  private long _maxBytes = 0;
  private String _lastText = null;

  public LogFile(String filename) throws IOException
  {
    super();

    _gmtCalendar = new GMTCalendar();
    _filename = filename;
    // Opens in append mode, so existing content is kept.
    _writer = new FileWriter(_filename, true);
  }

  /**
   * Definition of the file size threshold where the file is automatically
   * managed.
   */
  public void setMaxSize(long maxBytes, int trimByNLines)
  {
    _maxBytes = maxBytes;
    if (maxBytes > 0 && maxBytes < 1024)
    {
      // Not less than 1KB.
      _maxBytes = 1024;
    }
    _trimByNLines = trimByNLines;
    if (trimByNLines < 10)
    {
      _trimByNLines = 10;
    }
  }

  public void close()
  {
    try
    {
      if (_writer != null)
      {
        _writer.close();
        _writer = null;
      }
    }
    catch(IOException e)
    {
      UserMsg.error(e);
    }
  }

  /**
   * Format the string with the current GMT time and an optional tag.
   */
  public String getFormattedStr(String tag, String text)
  {
    StringBuffer sBuf;

    _gmtCalendar.setGMTMillis(System.currentTimeMillis());
    sBuf = new StringBuffer(_gmtCalendar.toString());

    if (tag != null)
    {
      sBuf.append(" [");
      sBuf.append(tag);
      sBuf.append("]\t");
    }

    sBuf.append(" ");
    sBuf.append(text);

    // Add new line if it is not included.
    if (!text.endsWith(Misc.EOL))
    {
      sBuf.append(Misc.EOL);
    }

    return sBuf.toString();
  }

  /**
   * Append text to the end of the log file. IOException is not thrown, taken
   * care of internally. Side effect, append is synchronized.
   */
  public synchronized boolean append(String tag, String text)
  {
    if (_writer == null)
    {
      return false;
    }

    String str = getFormattedStr(tag, text);
    return appendPreFormatted(str);
  }

  /**
   * Get the last written data from file.
   */
  public synchronized String getLastText()
  {
    return _lastText;
  }

  /**
   * Immediately append text to the end of the file.
   */
  public synchronized boolean appendPreFormatted(String text)
  {
    // Trimming may close and reopen the writer, so it runs before the null check.
    manageFileLength();

    if (_writer == null)
    {
      return false;
    }

    try
    {
      _writer.write(text);
      // Recorded only after a successful write.
      _lastText = text;
    }
    catch(IOException e)
    {
      return false;
    }

    return true;
  }

  public synchronized void flush()
  {
    if (_writer == null)
    {
      return;
    }

    try
    {
      _writer.flush();
    }
    catch(IOException e)
    {
      // ignore
    }
  }

  /**
   * Called before each write. Once the file reaches the size limit, the first
   * lines are dropped by copying the rest through a temporary file.
   */
  private void manageFileLength()
  {
    if (_maxBytes < 1)
    {
      // Allow the file to grow without limits.
      return;
    }

    File file = new File(_filename);
    // Measures the file on disk, so text still buffered in the writer is not counted.
    if (file.length() < _maxBytes)
    {
      return; // within limits.
    }

    // Otherwise, restructure the file. Trim from the top.
    if (_writer != null)
    {
      // Closing flushes buffered text into the file before it is renamed away.
      close();
    }

    String tmpfile = _filename + ".TMP";
    File tmp = new File(tmpfile);
    // Removes a leftover temp file so the rename can proceed.
    tmp.delete();
    file.renameTo(tmp);

    // Now open the write and read streams.
    try
    {
      _writer = new FileWriter(_filename, true);
      BufferedReader reader = new BufferedReader(new FileReader(tmpfile));

      // Throw the first n lines away.
      String line = null;
      int deletedLines = 0;
      // If the file has no more than _trimByNLines lines, it ends up empty.
      while (deletedLines < _trimByNLines)
      {
        line = reader.readLine();
        if (line == null)
        {
          // EOF.
          break;
        }
        deletedLines++;
      }

      // Copy the rest.
      while (true)
      {
        line = reader.readLine();
        if (line == null)
        {
          // EOF.
          break;
        }
        _writer.write(line);
        // Copied lines are rewritten with Misc.EOL, whatever ending they had before.
        _writer.write(Misc.EOL);
      }
      reader.close();
      tmp.delete(); // clean up
    }
    catch(IOException e)
    {
      // The error goes to stderr, and the temp file is left in place.
      System.err.println(e.toString());
    }
  }

  protected void finalize() throws Throwable
  {
    // Closes a writer that was never closed explicitly.
    close();
  }
}
