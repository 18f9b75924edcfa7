/*
 * Keeps Parameters in step with a file. read replaces the current entries with the file's
 * contents. setValue stores a value and then rewrites the file through write, unless deferred
 * writing is on or no file name is set. write passes the output stream and the file name to the
 * inherited store.
 */
package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Parameters backed by a file; changes are written back unless writing is deferred.
 */
public class ConfigFile
   extends Parameters 
{

   // Fields

   private String _fileName = null;
   private boolean _deferredWrite = false;

   
   // Constructors

   public ConfigFile()
   {
   }


   public ConfigFile( String fileName )
   {
      _fileName = fileName;
   }


   // State methods

   public synchronized void read()
      throws IOException
   {
      // append does not clear existing entries, so read clears first to make loading a replacement
      // rather than a merge.
      clear();
      append( new File( _fileName ) );
   }     // read


   public synchronized void append( File file )
      throws IOException
   {
      FileInputStream inStream = null;
      try
      {
         inStream = new FileInputStream( file.getPath() );
         append( inStream );
      }
      finally
      {
         // Close errors are ignored so they cannot mask an exception thrown while reading.
         if( inStream != null ) try { inStream.close(); } catch( IOException e ) {}
      }
   }     // append


   public synchronized String getFileName()
   {
      return _fileName;
   }


   public synchronized void setFileName( String name )
   {
      _fileName = name;
   }


   // State methods

   public synchronized boolean setValue(String key, String value)
   {
      super.setValue(key,value);
      // The value stays in memory even if the write fails; a false result only reports that the
      // file was not rewritten.
      if ( _deferredWrite || _fileName == null )
         return true;
      try {
         write();
         return true;
      } catch( IOException ioe ){
         return false;
      }
   }


   public synchronized void write()
      throws IOException
   {
      if( _fileName == null )
         throw new IOException( "Null filename." );
      FileOutputStream outStream = null;
      try
      {
         outStream = new FileOutputStream( _fileName );
         store( outStream, _fileName );
      }
      finally
      {
         if( outStream != null ) try { outStream.close(); } catch( Exception e ) {}
      }
   }     // write

   public void setDeferredWrite( boolean deferredWrite )
   {
      _deferredWrite = deferredWrite;
   }
   
}
