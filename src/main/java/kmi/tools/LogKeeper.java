package kmi.tools;

import java.io.IOException;

/**
 * Holds a single shared LogFile.
 */
public class LogKeeper
{
  /**
   * The single shared log, guarded by the class lock.
   */
  private static LogFile _logFile = null;

  public static synchronized boolean setFile(String filename)
  {
    try
    {
      // The old file is closed first. If the new one fails to open, false is returned and no file
      // is set.
      if (_logFile != null)
      {
        close();
      }
      _logFile = new LogFile(filename);
    }
    catch(IOException e)
    {
      return false;
    }

    return true;
  }

  public static synchronized void close()
  {
    // Closing with no file set does nothing.
    if (_logFile == null)
    {
      return;
    }
    _logFile.close();
    _logFile = null;
  }

  /**
   * Appends a tagged line to the current log file; returns false if no file is
   * set or the write failed.
   */
  public static synchronized boolean append(String tag, String buffer)
  {
    if (_logFile == null)
    {
      return false;
    }

    return _logFile.append(tag, buffer);
  }

  public static synchronized void flush()
  {
    if (_logFile == null)
    {
      return;
    }
    _logFile.flush();
  }
}
