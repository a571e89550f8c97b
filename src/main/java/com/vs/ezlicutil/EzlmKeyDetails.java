/*
 * Reads a license key file, splits it into single keys by the format its extension implies, and
 * prints each key's decoded details. main calls processArgs, then reportParams, then processKeys,
 * which must run last because it reads the static fields processArgs fills and ends the JVM
 * itself. processKeys loads every line with readFile and calls getKey again and again, each time
 * getting one stripped key and the line index where the next key starts. Each key goes to
 * parseKey, which checks it against the -u user, and accepted keys are printed by
 * displayLicenseParams, showLicenseModel and checkWarnings. Input errors print a message and exit
 * with status 1 or 2.
 */
package com.vs.ezlicutil;

import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicExceptionInvalidHostUserNet;
import com.vs.ezlicrun.EzLicenseInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class EzlmKeyDetails
{
  /**
   * Extensions that getExportFormat compares without regard to case, so "Xml" and "XML" both
   * match.
   */
  static final String  EXPMGR_XML_FILE_EXTENSION = "xml";
  static final String  EXPMGR_CSV_FILE_EXTENSION = "csv";
  static final String  EXPMGR_TAB_FILE_EXTENSION = "tab";
  static final String  EXPMGR_INI_FILE_EXTENSION = "ini";
  static final String  EXPMGR_TXT_FILE_EXTENSION = "txt";
  static final String  EXPMGR_KEY_FILE_EXTENSION = "key";
  /**
   * Codes returned by getExportFormat and switched on in getKey; 0 means an unrecognized
   * extension.
   */
  static final int     EZLM_FILE_TYPE_XML = 1;
  static final int     EZLM_FILE_TYPE_CSV = 2;
  static final int     EZLM_FILE_TYPE_TAB = 3;
  static final int     EZLM_FILE_TYPE_TXT = 4;
  static final int     EZLM_FILE_TYPE_INI = 5;
  static final int     EZLM_FILE_TYPE_KEY = 6;

  /**
   * Maximum length of a key line before whitespace is stripped; a longer line ends the program
   * with status 2.
   */
  final static int KEY_MAXLENGTH = 4000;

  /**
   * Set once each by processArgs from -u, -f and -q; processKeys and reportParams read them
   * afterwards.
   */
  static String        isvuser;
  static String        keyfile;
  static boolean       quiet;
  /**
   * Stays 0 until -f names a file with a recognized extension.
   */
  static int           expFormat;

  public static void main( String[] args )
  {
    processArgs( args );
    reportParams();
    processKeys();
  }

  /**
   * Each switch carries its value with no space, e.g. "-uISVuser" gives isvuser "ISVuser". A
   * missing value, a repeated switch or an unknown argument exits with status 2. No arguments, or
   * a lone -h, prints usage.
   */
  static void processArgs( String[] args )
  {
    String  ss;
    if ( args.length == 0 || ( args.length == 1 && args[ 0 ].equalsIgnoreCase( "-h" ) ) )
      printUsageAndExit( null );

    for ( int i = 0, il = args.length, parselen; i < il; i++ )
    {
      // Every switch is two characters, so its value starts at index 2.
      parselen = 2;
      if ( ( ( ss = args[ i ] ).startsWith( "-u" ) ) || ss.startsWith( "-U" ) )
      {
        if ( ss.length() == parselen )
          printErrorAndExit( "No argument specified for " + ss );
        if ( isvuser != null )
          printErrorAndExit( "Duplicate argument specified for " + ss );
        isvuser = ss.substring( parselen );
        continue;
      }
      if ( ss.startsWith( "-f" ) || ss.startsWith( "-F" ) )
      {
        if ( ss.length() == parselen )
          printErrorAndExit( "No argument specified for " + ss );
        if ( expFormat != 0 )
          printErrorAndExit( "Duplicate argument specified for " + ss );
        keyfile = ss.substring( parselen );
        // For "keys.XML", ind is 4 and "XML" maps to 1. A name with no dot, or one whose only dot
        // is first, leaves expFormat 0 and ends in the usage message.
        int    ind = keyfile.lastIndexOf( "." );
        if ( ind > 0 && ind < keyfile.length() )
          expFormat = getExportFormat( keyfile.substring( ind + 1 ) );
        if ( expFormat == 0 )
          printUsageAndExit( "Export file must be of type Xml/xmL/XmL/xml/csv/tab/key/ini/txt" );
        continue;
      }
      if ( ss.equals( "-q" ) )
      {
        if ( quiet )
          printErrorAndExit( "Duplicate argument specified for " + ss );
        quiet = true;
        continue;
      }
      // A bare -h at any position prints usage with no error line; anything else is reported as
      // invalid.
      ss = ss.equals( "-h" ) ? null : "Invalid argument: " + ss;
      printUsageAndExit( ss );
    }
    // Both -u and -f are required; -q is optional.
    if ( isvuser == null )
      printUsageAndExit( "ISV username must be specified" );
    if ( keyfile == null )
      printUsageAndExit( "License key filename must be specified" );
  }

  /**
   * Prints the parameters unless -q was given.
   */
  static void reportParams()
  {
    if ( quiet )
      return;
    System.out.println
      ( "EasyLicenser Key Details Utility Release 2.5"
        + "\nRunning on "
        + new SimpleDateFormat
          ( "yyyy.MMMMM.dd 'at' HH:mm:ss z" ).format( new Date() )
        + "\n"
      );
    System.out.println( "Input Parameters:" );
    System.out.println( "  EasyLicenser username:       " + isvuser );
    System.out.println( "  Key filename:                " + keyfile );
    System.out.println( "" );
  }

  /**
   * Both exit paths end with status 2.
   */
  static void printErrorAndExit( String msg )
  {
    System.out.println( "\n*** " + msg + " ***" );
    System.exit( 2 );
  }

  static void printUsageAndExit( String s )
  {
    if ( s != null )
      System.out.println( "\n*** " + s + " ***" );
    System.out.println
    ( "\nUsage:\n"
      + "   java -jar "
      + "ezlicmgrkeyinfo25"
      + ".jar \\\n"
      + "     -u<EasyLicenser-user> -f<key-filename>\\\n"
      + "     [-q] [-h]\n"
    );
    System.out.println( "Arguments:" );
    System.out.println( "   -u<EasyLicenser-user>: key creator's EasyLicenser username." );
    System.out.println( "   -f<key-filename>:      Key file name corresponding to an exported key file" );
    System.out.println( "                          or a file produced by the 'ezlicmgrgen' command line utility." );
    System.out.println( "   -q:                    Execute quietly, without prompts.  If not specified," );
    System.out.println( "                          the command line arguments are displayed." );
    System.out.println( "   -h:                    Print this help information." );
    System.out.println( "Examples:" );
    System.out.println( "   Get key details for an XML-format export file produced by an export:" );
    System.out.println( "       java -jar "
      + "ezlicmgrkeyinfo25"
      + ".jar -uISVuser -fkeyexports.xml\\\n" );
    System.exit( 2 );
  }

  static void showKeyDetails()
  {
  }

  /**
   * Returns the parsed key, or null after printing the reason. A key passes only if its creator is
   * the given user or the literal "eval".
   */
  static EzLicenseFullInfo parseKey( String key, String isvuser )
  {
    String emsg = null;
    EzLicenseFullInfo lic = new EzLicenseFullInfo();
    try
    {
      // The second argument is a value Crypt.decode produces from fixed inputs. parseLicenseKey
      // throws on a key it cannot parse, and that exception goes to the catch below.
      lic.parseLicenseKey( key, Crypt.decode( "dyAuYCM/bV==", "C/JwSpLnRLa6X1==", "fuwar" ) );
      if ( !lic.getCreatorUsername().equals( isvuser ) && !lic.getCreatorUsername().equals( "eval" ) )
        EzLicExceptionBase.throwLicenseException( EzLicExceptionBase.INVALID_HOST_USER_NET, null );
    }
    catch ( Exception e )
    {
      // Only the host/user/net exception raised for a creator mismatch gets the "not authorized"
      // text; every other exception is reported as an invalid key.
      emsg = e instanceof EzLicExceptionInvalidHostUserNet ?
        "The EasyLicenser user name '" + isvuser + "' is not authorized to audit this key" : "License key is invalid";
      emsg += ( ". Details: " + e.getMessage() );
      System.out.println( emsg );
    }

    return emsg == null ? lic : null;
  }

  /**
   * Case-insensitive mapping from extension text to a file type code, e.g. "csv" gives 2; unknown
   * text gives 0.
   */
  static int getExportFormat( String s )
  {
    int expFormat = 0;
    if ( s.equalsIgnoreCase( EXPMGR_XML_FILE_EXTENSION ) ) expFormat = EZLM_FILE_TYPE_XML;
    else if ( s.equalsIgnoreCase( EXPMGR_CSV_FILE_EXTENSION ) ) expFormat = EZLM_FILE_TYPE_CSV;
    else if ( s.equalsIgnoreCase( EXPMGR_TAB_FILE_EXTENSION ) ) expFormat = EZLM_FILE_TYPE_TAB;
    else if ( s.equalsIgnoreCase( EXPMGR_TXT_FILE_EXTENSION ) ) expFormat = EZLM_FILE_TYPE_TXT;
    else if ( s.equalsIgnoreCase( EXPMGR_INI_FILE_EXTENSION ) ) expFormat = EZLM_FILE_TYPE_INI;
    else if ( s.equalsIgnoreCase( EXPMGR_KEY_FILE_EXTENSION ) ) expFormat = EZLM_FILE_TYPE_KEY;
    return expFormat;
  }

  /**
   * Drives the key loop and always ends the process: status 0 when done or when the file is empty,
   * and status 1 if the file cannot be read.
   */
  static void processKeys()
  {
    int         fileType;
    int         keyNbr
              , numErrorKeys
              , il;
    Object[]    obA;
    String      ss;
    String[]    fileArray;
    EzLicenseFullInfo  licInfo;

    // A bad type is only reported here; processing goes on with the value getFileType returned.
    if ( ( fileType = getFileType( keyfile ) ) <= 0 )
      System.out.println
        ( "*** Invalid key export file type for file '" + keyfile + "'. Must be xml/csv/tab/ini/txt/key." );

    // Allows at most 1000 lines; readFile exits on its own if the file is missing or longer.
    if ( ( obA = readFile( keyfile, 1000 ) ) == null )
    {
      System.out.println( "*** Cannot process license key file due to errors.  Aborting. ***" );
      System.exit( 1 );
    }

    // obA[1] holds the line count; 0 lines means there are no keys to check.
    if ( ( il = ( ( Integer )obA[ 1 ] ).intValue() ) == 0 )
    {
      System.out.println( "License key file is empty.  Nothing to do.  Exiting." );
      System.exit( 0 );
    }

    fileArray = ( String[] )obA[ 0 ];
    System.out.println( "\n========================================================\nChecking all license key in file...");
    keyNbr = 0;
    int nextLine = 0;
    licInfo = null;
    numErrorKeys = 0;

    // getKey returns the index where the next key begins, and nextLine carries it into the loop
    // update. The loop ends when getKey returns null at an end marker or a bad record, or when the
    // index reaches il.
    for ( int startline = 0; startline < il; startline = nextLine )
    {
      if ( ( obA = getKey( fileArray, il, startline, fileType ) ) == null )
        break;
      keyNbr++;
      ss = ( String )obA[ 0 ];
      startline = nextLine = ( ( Integer )obA[ 1 ] ).intValue();
      System.out.println( ( "License key #" ) + keyNbr + ":" + "\n" + ( "----------------" ) );
      System.out.println( "[" + ss + "]" + "\n" );

      // A null result counts as an error key. Its reason has already been printed by parseKey.
      licInfo = parseKey( ss, isvuser );

      if ( licInfo == null )
        numErrorKeys++;
      else
      {
        displayLicenseParams( licInfo );
        checkWarnings( licInfo.getWarningsBitmap() );
      }
    }
    // The summary with the error count appears only when more than one key was read.
    if ( keyNbr > 1 )
    {
      System.out.println( "========================================================\n\nAll " + keyNbr + " key(s) checked.\n" );
      System.out.println( "Number of keys in error: " + numErrorKeys );
    }
    else
      System.out.println( "Done." );
    System.exit( 0 );
  }

  /**
   * Each set bit of the warning bitmap prints one line; 0 prints nothing.
   */
  static void checkWarnings( int warn )
  {
    if ( warn != 0 )
    {
      System.out.println( "    Warnings:" );
      if ( ( warn & 0x01 ) != 0 ) System.out.println( "        Time Limited Key Is About To Expire" );
      if ( ( warn & 0x02 ) != 0 ) System.out.println( "        Quota Limited Key Is About To Expire" );
      if ( ( warn & 0x04 ) != 0 ) System.out.println( "        Time Limited Key Has Expired" );
      if ( ( warn & 0x08 ) != 0 ) System.out.println( "        Quota Limited Key Has Expired" );
      if ( ( warn & 0x20 ) != 0 ) System.out.println( "        Expiration Days Grace In API Call Too Large - Truncated To 5 / 25% Of Lifespan" );
      if ( ( warn & 0x10 ) != 0 ) System.out.println( "        Quota Grace In API Call Too Large - Truncated To 5 / 25% Of Original Quota" );
      System.out.println( "" );
    }
  }

  /**
   * Prints the fields of one accepted key. Optional fields are shown only when they are positive,
   * non-null or non-empty.
   */
  static void displayLicenseParams( EzLicenseFullInfo lic )
  {
    int         ic;
    long        ll = -1;
    Date        dd;
    String      ss;

    System.out.println( "    License Key Information:" );
    // Any failure from getId is ignored, and the Id line is left out.
    try { System.out.println( "        Key Id:                    " + lic.getId() ); } catch( Throwable t ) {}
    // A positive creation timestamp in milliseconds is used first; otherwise the stored creation
    // date is shown.
    dd = ( ll = lic.getCreationTimestamp() ) > 0 ? new Date( ll ) : lic.getCreationDate();

    System.out.println( "        Creation date:             " + new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" ).format( dd ) );
    System.out.println( "        Creator:                   " + lic.getCreatorUsername() );
    // The version is an integer read as major and minor digits, e.g. 25 prints "2.5"; 0 or less
    // prints the legacy label.
    System.out.println
      ( "        Key Version:               "
      + ( lic.getKeyVersion() <= 0 ?
          "Legacy (1.1 or earlier)"
          : ( "" + ( lic.getKeyVersion() / 10 ) + "." + ( lic.getKeyVersion() % 10 ) )
        )
      );

    if ( ( ss = lic.getChainedKeyId() ) != null )
      System.out.println( "        Replacement For Key With Id: " + ss );
    System.out.println( "        Product:                   " + lic.getProductName() );
    System.out.println( "        End Customer:              " + lic.getEndCustomerCompanyName() );
    showLicenseModel( lic );
    // Bit flags 0x01, 0x04, 0x02, 0x08 and 0x10 each print one mode line, and several can be set
    // together.
    ic = lic.getLicenseModeBitmap();
    System.out.println( "        License Mode:" );

    if ( ( ic & 0x01 ) != 0 )
      System.out.println( "                                     TIME LIMITED" );
    if ( ( ic & 0x04 ) != 0 )
      System.out.println( "                                     OPTIONS" );
    if ( ( ic & 0x02 ) != 0 )
      System.out.println( "                                     METERED" );
    if ( ( ic & 0x08 ) != 0 )
      System.out.println( "                                     CUSTOM KEY" );
    if ( ( ic & 0x10 ) != 0 )
      System.out.println( "                                     CUSTOM COOKIE" );

    if ( ( ll = lic.getUsageValue() ) > 0 )
      System.out.println( "        Usage Limit Value:           " + ll );

    if ( ( ll = lic.getQuotaValue() ) > 0 )
      System.out.println( "        Quota Value:                 " + ll );
    if ( ( ss = lic.getOptions() ) != null && !ss.equals( "" ) )
      System.out.println( "        Options:                     [" + ss + "]" );
    if ( ( dd = lic.getExpirationDate() ) != null )
      System.out.println( "        Expiration Date:             " + new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss z" ).format( dd ) );
    System.out.println( "        User / host name:            " + lic.getUserHostNetName() );
    if ( lic.getEnforce() )
      System.out.println( "        Operating system check enforced." );
    if ( ( ss = lic.getCustomCookie() ) != null  && !ss.equals( "" ) )
      System.out.println( "        Custom Cookie:               [" + ss + "]" );
    if ( ( ss = lic.getCustomKey() ) != null && !ss.equals( "" ) )
      System.out.println( "        Custom Key:                  [" + ss + "]" );
    if ( lic.getAppPwd() != null && !lic.getAppPwd().equals( "" ) )
      System.out.println( "        Application Password:        [" + lic.getAppPwd() + "]" );
  }

  /**
   * Prints the model and then a type name picked from the model and type codes together.
   */
  static void showLicenseModel( EzLicenseInfo licInfo )
  {
    int  licenseModelCode = licInfo.getLicenseModelCode();
    int  licenseTypeCode = licInfo.getLicenseTypeCode();
    String  ss;

    // model 1 = user license, 2 = server license
    System.out.println
      ( "        License Model:               "
      + ( licenseModelCode == 1 ? "User" : "Server" )
      );

    System.out.print  ( "        License Type:                  " );

    // Type codes mean different things under each model, e.g. type 2 is "Node Locked" under model
    // 1 but "CPU Count" under model 2. Codes with no match print an "Unknown" text instead.
    switch ( licenseModelCode )
    {
      case 1: { switch ( licenseTypeCode )
      {
        case 1: { ss = "Named User"; break; }
        case 2: { ss = "Node Locked"; break; }
        case 3: { ss = "Orion License Server"; break; }
        default: { ss = "*** Unknown license type " + licenseTypeCode + " ***"; }
      } break; }
      case 2: { switch ( licenseTypeCode )
      {
        case 1: { ss = "Concurrent User"; break; }
        case 3: { ss = "CPU MHZ"; break; }
        case 2: { ss = "CPU Count"; break; }
        case 4: { ss = "Named Role"; break; }
        default: { ss = "*** Unknown license type " + licenseTypeCode + " ***"; }
      } break; }
      default: { ss = "*** Unknown license model " + licenseModelCode + " ***"; }
    }
    System.out.println( ss );
  }

  // Returns { trimmed lines (null-terminated), line count }
  static Object[] readFile( String filename, int lim )
  {
    String        ss;
    File          f;
    BufferedReader      reader = null;
    int           linect;
    String[]      fileBuf = new String[ lim + 1 ];
    Object[]      rc = new Object[ 2 ];

    rc[ 0 ] = fileBuf;
    rc[ 1 ] = null;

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
        // Breaking here leaves ss non-null, and the check below reads that as too many lines.
        if ( linect >= lim ) break;
        fileBuf[ linect++ ] = ss.trim();
      }
      if ( ss != null )
      {
        System.out.println( "*** Invalid key file: too many lines.  Limit is " + lim + ". ***" );
        System.exit( 1 );
      }
      // getKey's null tests rely on this sentinel to spot the end of the data.
      fileBuf[ linect ] = null;
    }
    catch ( Exception e ) { System.out.println( "*** IO Error reading license key file ***" ); System.out.println( "Exception: " + e.getClass().getName() + ", Message: " + e.getMessage() ); System.exit( 2 ); }
    finally
    {
      try { reader.close(); }
      catch ( Exception  e ) {}
    }
    rc[ 1 ] = new Integer( linect );
    return rc;
  }

  // Returns { stripped key, next line index }, or null at end of input
  static Object[] getKey( String[] fileArray, int il, int linect, int expFormat )
  {
    boolean     bb;
    int         ind;
    String      ss, kk
              , TABSTRING = "\t"
              ;
    Object[]    rc = new Object[ 2 ];

    rc[ 0 ] = null;
    rc[ 1 ] = null;
    ind = -1;
    kk = null;

    if ( linect >= il ) return null;
    if ( linect == 0 )
    {
      switch ( expFormat )
      {
        case EZLM_FILE_TYPE_XML:
        {
          // XML files may begin with a declaration line and a list-opening line; each is skipped
          // only if present.
          if ( fileArray[ linect ].startsWith( "<?xml" ) ) linect++;
          if ( fileArray[ linect ].startsWith( "<key-list>" ) ) linect++;
          break;
        }
        case EZLM_FILE_TYPE_TXT:
        {
          // Text exports must start with the two header lines checked here; the three lines after
          // them are also skipped, so the key search starts at index 5.
          bb = fileArray[ linect++ ].startsWith( "License Key List:" );
          bb = bb && fileArray[ linect++ ].startsWith( "----------------" );
          if ( !bb )
          {
            System.out.println( "*** Not a valid EasyLicenser text export file ***" );
            System.out.println( "Bad line #: " + linect + ", contents: " + fileArray[ linect - 1 ] );
            System.exit( 2 );
          }
          linect += 3;
          break;
        }
      }
    }
    else
    {
      switch ( expFormat )
      {
        case EZLM_FILE_TYPE_XML:
        {
          if ( fileArray[ linect ] == null || fileArray[ linect ].startsWith( "</key-list>" ) )
            return null;
          break;
        }
        case EZLM_FILE_TYPE_TXT:
        {
          if ( fileArray[ linect ] == null || fileArray[ linect ].startsWith( "--------" ) )
            return null;
          break;
        }
        default:
        {
          if ( fileArray[ linect ] == null )
            return null;
        }
      }
    }

    switch ( expFormat )
    {
      case EZLM_FILE_TYPE_XML:
      {
        if ( !fileArray[ linect ].startsWith( "<key id=" ) )
        {
          System.out.println( "*** Invalid XML record - treating as EOF ***" );
          System.out.println( "Bad line #: " + ( linect + 1 ) + ", contents: " + fileArray[ linect ] );
          return null;
        }
        if ( ++linect >= il )
        {
          System.out.println( "*** Premature termination of XML file ***" );
          return null;
        }
        kk = fileArray[ linect ].trim();
        linect++;
        linect++;
        break;
      }
      case EZLM_FILE_TYPE_CSV:
      case EZLM_FILE_TYPE_TAB:
      {
        // The key is the text after the last separator, e.g. "1,Prod,ABC" gives "ABC". A separator
        // that is missing or at index 0 ends the scan as if at end of file.
        ss = expFormat == EZLM_FILE_TYPE_CSV ? "," : TABSTRING;
        if ( ( ind = fileArray[ linect ].lastIndexOf( ss ) ) <= 0 )
        {
          System.out.println( "*** Invalid " + ( expFormat == EZLM_FILE_TYPE_CSV ? "csv" : "tab" ) + " file format - treating as EOF ***" );
          System.out.println( "Bad line #: " + ( linect + 1 ) + ", contents: " + fileArray[ linect ] );
          return null;
        }
        kk = fileArray[ linect ].substring( ind + 1 ).trim();
        linect++;
        break;
      }

      case EZLM_FILE_TYPE_TXT:
      {
        ss = "License key:";
        // Scans forward to the "License key:" label. The key is on the line after it, and the line
        // after the key is skipped too.
        for ( ; linect < il; linect++ )
          if ( fileArray[ linect ].startsWith( ss ) )
            break;
        if ( ++linect >= il )
        {
          System.out.println( "*** Premature termination of text file ***" );
          return null;
        }
        kk = fileArray[ linect ].trim();
        linect += 2;
        break;
      }
      case EZLM_FILE_TYPE_INI:
      {
        // "key1=ABC" gives "ABC". An '=' that is missing or first on the line ends the scan.
        if ( ( ind = fileArray[ linect ].indexOf( "=" ) ) <= 0 )
        {
          System.out.println( "*** Invalid property file format - treating as EOF ***" );
          return null;
        }
        kk = fileArray[ linect ].substring( ind + 1 ).trim();
        linect++;
        break;
      }
      case EZLM_FILE_TYPE_KEY:
      {
        kk = fileArray[ linect ].trim();
        linect++;
        break;
      }
    }
    // The length is checked before stripping, so inner whitespace counts toward the limit.
    if ( kk.length() > KEY_MAXLENGTH )
    {
      System.out.println( "*** Key length exceeds limit of " + KEY_MAXLENGTH + " characters ***" );
      System.exit( 2 );
    }
    rc[ 0 ] = strip( kk );
    rc[ 1 ] = new Integer( linect );
    return rc;
  }

  /**
   * Needs a dot that is not first, with at least three characters after it. "a.key" gives 6; "a.k"
   * gives -1 without checking the extension.
   */
  static int getFileType( String filename )
  {
    int      ind = filename.lastIndexOf( '.' );
    if ( ind > 0 && ind <= filename.length() - 4 )
      return getExportFormat( filename.substring( ind + 1 ) );
    return -1;
  }

  /**
   * Joins the tokens left after splitting on spaces, newlines and tabs, e.g. "AB CD\tEF" becomes
   * "ABCDEF".
   */
  static String strip( String s )
  {
    String      ss = "";
    try
    {
      StringTokenizer  st = new StringTokenizer( s, " \n\t" );
      while ( st.hasMoreTokens() )
      {
        s = st.nextToken();
        ss += s;
      }
    }
    catch ( Exception e ) { System.out.println( "*** Got exception: " + e.getMessage() ); }
    return ss;
  }
}
