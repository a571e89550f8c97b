/*
 * Command-line tool that reads a username (-u) and a key file (-k), joins the file into one key
 * string and passes both to EzLicenseFullInfo.rechargeEzlmKey. Usage problems end with status 2
 * from printUsage, a missing key value exits with status 1, and any throwable from the recharge
 * call is printed and exits with status 1.
 */
package com.vs.ezlicutil;

import com.vs.ezlicgen.EzLicenseFullInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class EzlmRechargeConfig
{
  public static void main( String[] args )
  {
    String      unm
              , keyFile, ss;

    unm = keyFile = null;

    // A repeated switch overwrites the earlier value. Any other argument, including -h, prints
    // usage and exits.
    for ( int i = 0; i < args.length; i++ )
    {
      if ( ( ss = args[ i ] ).startsWith( "-u" ) ) { if ( ss.length() == 2 ) { System.out.println( "*** No argument specified for " + ss + " ***" ); System.exit( 1 ); } unm = ss.substring( 2 ); }
      else if ( ss.startsWith( "-k" ) ) { if ( ss.length() == 2 ) { System.out.println( "*** No argument specified for " + ss + " ***" ); System.exit( 1 ); } keyFile = ss.substring( 2 ); }
      else
      {
        if ( !ss.equals( "-h" ) )
          System.out.println( "*** Invalid argument: '" + ss + "'  ***" );
        printUsage();
      }
    }

    if ( unm == null ) { System.out.println( "*** No argument specified for username ***" ); printUsage(); }
    if ( keyFile == null ) { System.out.println( "*** No argument specified for key file ***" ); printUsage(); }

    try
    {
      // readFile exits by itself on a missing or too-long file, so only errors from the recharge
      // call reach the catch.
      EzLicenseFullInfo.rechargeEzlmKey( readFile( keyFile ), unm );
    }
    catch ( Throwable e )
    {
      System.out.println( "*** Error recharging EasyLicenser installation ***" );
      System.out.println( "Exception: " + e.getClass().getName() );
      System.out.println( "Message: " + e.getMessage() );
      System.exit( 1 );
    }
    System.out.println( "Recharged EasyLicenser installation." );
  }

  /**
   * Always exits with status 2, so code after a printUsage call never runs.
   */
  static void printUsage()
  {
    System.out.println( "Usage: java -jar ezlicmgrrecharge25.jar -uusername -kezlmkeyfile" );
    System.out.println( "    -uusername: ezlm user name" );
    System.out.println( "    -kezlmkeyfile: file containing new ezlm key in raw format" );
    System.out.println( "    -h: Display help " );
    System.out.println( "Example:" );
    System.out.println( "    java -jar ezlicmgrrecharge25.jar -utest -k../keys/ezlmkeyxxx.key " );
    System.exit( 2 );
  }

  // Reads the key file and concatenates its trimmed lines
  static String readFile( String filename )
  {
    String        ss;
    File          f;
    BufferedReader      reader = null;
    int           linect, lim;
    String        res;

    res = "";
    lim = 1000;

    if ( !( f = new File( filename ) ).exists() )
    {
      System.out.println( "*** License key file '" + filename + "' not found ***" );
      System.exit( 2 );
    }
    ss = null;
    linect = 0;
    try
    {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream( f ) ) );
      while ( ( ss = reader.readLine() ) != null )
      {
        if ( linect >= lim ) break;
        res += ss.trim();
        linect++;
      }
      if ( ss != null )
      {
        System.out.println( "*** Invalid key: too many lines.  Limit is " + lim + ". ***" );
        System.exit( 1 );
      }
    }
    catch ( Exception e ) { System.out.println( "*** IO Error reading license key file ***" ); System.out.println( "Exception: " + e.getClass().getName() + ", Message: " + e.getMessage() ); System.exit( 2 ); }
    finally { try { reader.close(); } catch ( Exception  e ) {} }

    return res;
  }
}
