package kmi.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Static console helpers with one global output level from 0 (none) to 6 (verbose debug); the
 * level starts at 3.
 */
public class Console
{

   // Fields
   
   protected static int _mode = 3;                 // Default
   protected static BufferedReader _keybReader = new BufferedReader(
      new InputStreamReader( System.in ) );

   
   // State methods

   /**
    * Enables none mode.
    */
   public final static void setNoneMode()
   { 
      _mode = 0; 
   }  

   
   /**
    * Enables error mode.
    */
   public final static void setErrorMode()
   { 
      _mode = 1; 
   }  

   
   /**
    * Enables warning mode.
    */
   public final static void setWarningMode()
   { 
      _mode = 2; 
   }

   
   /**
    * Enables informational mode.
    */
   public final static void setInfoMode()
   { 
      _mode = 3; 
   }  

   
   /**
    * Enables verbose informational mode.
    */
   public final static void setVerboseInfoMode()
   { 
      _mode = 4; 
   }  

    
   /**
    * Enables debug mode.
    */
   public final static void setDebugMode()
   { 
      _mode = 5; 
   }  

   
   /**
    * Enables verbose debug mode.
    */
   public final static void setVerboseDebugMode()
   { 
      _mode = 6; 
   }

   
   /**
    * Tests if the program is set to none mode.
    *
    * @return true if program is in none print state, otherwise false.
    */
   public final static boolean isNoneMode()
   { 
      return _mode == 0; 
   }

   
   /**
    * Tests if the program is set to error mode.
    *
    * @return true if program is in error print state, otherwise false.
    */
   public final static boolean isErrorMode()
   { 
      // Levels are cumulative: each test is true at its own level and every higher one. Only
      // isNoneMode tests for exactly 0.
      return _mode >= 1; 
   } 

   
   /**
    * Tests if the program is set to warning mode.
    *
    * @return true if program is in warning print state, otherwise false.
    */
   public final static boolean isWarningMode()
   { 
      return _mode >= 2; 
   }

   
   /**
    * Tests if the program is set to informational mode.
    *
    * @return true if program is in informational print state, otherwise false.
    */
   public final static boolean isInfoMode()
   { 
      return _mode >= 3; 
   }  

   
   /**
    * Tests if the program is set to verbose informational mode.
    *
    * @return true if program is in verbose informational print state, otherwise false.
    */
   public final static boolean isVerboseInfoMode()
   { 
      return _mode >= 4; 
   }

   
   /**
    * Tests if the program is set to debug mode.
    *
    * @return true if program is in debug print state, otherwise false.
    */
   public final static boolean isDebugMode()
   { 
      return _mode >= 5; 
   }

   
   /**
    * Tests if the program is set to verbose debug mode.
    *
    * @return true if program is in verbose debug print state, otherwise false.
    */
   public final static boolean isVerboseDebugMode()
   { 
      return _mode >= 6; 
   } 


   // Console support methods

   public final static void error( Throwable t )
   {
      if( isErrorMode() )
      {
         // Prints only the message; the stack trace is added at debug level (5) or above.
         System.err.println( "Exception: " + t.getMessage() );
         if( isDebugMode() )
         {
            t.printStackTrace();
         }
      }
   }


   public final static void error( String message )
   {
      if( isErrorMode() )
         System.err.println( "Error: "+message );
   }


   public final static void print( String s )
   {
      // Printed regardless of the current level.
      System.out.println( s );
   }
   
   
   public final static String readLine()
   {
      try
      {
         // Returns null both at end of input and on a read error.
         return _keybReader.readLine();
      }
      catch( Exception e )
      {
         return null;
      }
   }


   public final static int readChar()
   {
      try
      {
         // Returns -1 at end of input but 0 on a read error, so a 0 result cannot be told from a
         // NUL character.
         return _keybReader.read();
      }
      catch( Exception e )
      {
         return 0;
      }
   }

}    // Console
