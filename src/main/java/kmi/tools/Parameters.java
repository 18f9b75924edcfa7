package kmi.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A set of key=value parameters, read from and written to java.util.Properties files.
 */
public class Parameters
   extends Properties
{

   // State methods

   /**
    * Loads key=value lines, adding to (and overriding) the values held.
    */
   public synchronized void append( InputStream inStream )
      throws IOException
   {
      load( inStream );
   }


   /**
    * @return the value, or null if there is none.
    */
   public String getValue( String key )
   {
      return getProperty( key );
   }


   /**
    * @return the value, or defaultValue if there is none.
    */
   public String getValue( String key, String defaultValue )
   {
      return getProperty( key, defaultValue );
   }


   public synchronized boolean setValue( String key, String value )
   {
      setProperty( key, value );
      return true;
   }


   public Enumeration getTags()
   {
      return keys();
   }

}
