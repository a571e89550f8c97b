/*
 * Runs EzlmKeyDetails, and EzlmCloneKey as a second reader, on files built from the sample keys or
 * from keys made here. It checks the printed fields, the read-back of all six export formats, the
 * rejection of changed, cut or foreign keys, expiration warnings, and argument errors.
 */
package com.vs.ezlicutil;

import static com.vs.ezlicutil.ToolRun.*;
import static org.junit.Assert.*;

import com.vs.ezlicgen.EzLicenseFullInfo;

import java.util.Date;
import org.junit.Test;

public class EzlmKeyDetailsTest
{
  /**
   * Makes a named user key (model 1, type 1) for AcmeEditor with no chained key; a null expiration
   * gives a key with no time limit.
   */
  static String namedUserKey( String creator, Date expiration )
  {
    EzLicenseFullInfo  lic = new EzLicenseFullInfo();
    lic.setProductName( "AcmeEditor" );
    lic.setLicenseModelCode( 1 );
    lic.setLicenseTypeCode( 1 );
    lic.setExpirationDate( expiration );
    lic.generateKey( creator, null, null, false, null );
    return lic.getLicenseKey();
  }

  @Test
  public void printsEveryKeyOfAnExportFileWithItsFields() throws Exception
  {
    // Without -q the full report is printed; the sample holds 3 keys, and their fields and bitmap
    // names must all show.
    ToolRun  r = run( null, "EzlmKeyDetails", "-uISVuser", "-f" + SAMPLE );
    assertEquals( 0, r.exit );
    for ( String s : new String[] { "Product:                   AcmeServer", "End Customer:              Globex Corp"
        , "Named User", "Orion License Server", "License Model:               Server", "Concurrent User"
        , "TIME LIMITED", "OPTIONS", "METERED", "CUSTOM KEY", "Usage Limit Value:           50"
        , "Quota Value:                 1000", "Expiration Date:             2036-12-31"
        , "Options:                     [edition=pro;seats=5]", "Custom Key:                  [service=lic]"
        , "All 3 key(s) checked.", "Number of keys in error: 0" } )
      assertTrue( s, r.out.contains( s ) );
  }

  @Test
  public void everyExportFormatIsReadBackAndTheNthKeyTaken() throws Exception
  {
    EzLicenseFullInfo  a = parse( sampleKey( 1 ) ), b = parse( sampleKey( 2 ) );
    // Index 0 is unused, so f doubles as the format code, from 1 for xml to 6 for a raw key.
    String[]  ext = { null, "xml", "csv", "tab", "txt", "ini", "key" };
    for ( int f = 1; f <= 6; f++ )
    {
      String  text = UtilExportManager.createRecord( a, f ) + "\n" + UtilExportManager.createRecord( b, f ) + "\n";
      // createRecord leaves out the xml list header and trailer and the txt header, so they are
      // added here.
      if ( f == 1 )
        text = "<?xml version=\"1.0\"?>\n<key-list>\n" + text + "</key-list>\n";
      if ( f == 4 )
        text = "License Key List:\n----------------\n\n2 keys\n\n" + text;
      String  file = write( "keys." + ext[ f ], text ).getPath();
      ToolRun  r = run( null, "EzlmKeyDetails", "-uISVuser", "-f" + file, "-q" );
      assertTrue( ext[ f ] + r.out, r.out.contains( "All 2 key(s) checked." ) && r.out.contains( "Number of keys in error: 0" ) );
      // -I2 must take the second record, the Initech one, in every format.
      r = run( null, "EzlmCloneKey", "-eISVuser", "-i" + file, "-I2", "-q" );
      assertEquals( ext[ f ] + r.err, "Initech", parse( r.out ).getEndCustomerCompanyName() );
    }
  }

  @Test
  public void aChangedOrCutKeyIsInvalid() throws Exception
  {
    String  key = sampleKey( 1 );
    // Flips one Base64 character inside the key: A becomes B and anything else becomes A, so the
    // character always changes. Cutting 8 characters keeps the length a multiple of 4, so the text
    // still decodes and the checksum is what fails.
    char  c = key.charAt( 40 );
    String  changed = key.substring( 0, 40 ) + ( c == 'A' ? 'B' : 'A' ) + key.substring( 41 );
    String  file = write( "bad.key", changed + "\n" + key.substring( 0, key.length() - 8 ) + "\n" ).getPath();
    ToolRun  r = run( null, "EzlmKeyDetails", "-uISVuser", "-f" + file, "-q" );
    assertEquals( 2, count( r.out, "License key is invalid" ) );
    assertTrue( r.out.contains( "Number of keys in error: 2" ) );
  }

  @Test
  public void onlyTheCreatorOrEvalMayAuditAKey() throws Exception
  {
    // ISVuser may read the key made by eval but not the one made by otheruser, so exactly one key
    // is in error.
    String  file = write( "users.key", namedUserKey( "otheruser", null ) + "\n" + namedUserKey( "eval", null ) + "\n" ).getPath();
    ToolRun  r = run( null, "EzlmKeyDetails", "-uISVuser", "-f" + file, "-q" );
    assertTrue( r.out.contains( "The EasyLicenser user name 'ISVuser' is not authorized to audit this key" ) );
    assertTrue( r.out.contains( "Creator:                   eval" ) );
    assertTrue( r.out.contains( "Number of keys in error: 1" ) );
  }

  @Test
  public void expiredAndSoonToExpireKeysAreWarned() throws Exception
  {
    // A key that expired a day ago sets 0x04, one with two days left is under the 5-day limit and
    // sets 0x01, and one with thirty days sets nothing, so two keys show Warnings.
    long  day = 86400L * 1000, now = System.currentTimeMillis();
    String  file = write( "dates.key", namedUserKey( "ISVuser", new Date( now - day ) ) + "\n"
      + namedUserKey( "ISVuser", new Date( now + 2 * day ) ) + "\n" + namedUserKey( "ISVuser", new Date( now + 30 * day ) ) + "\n" ).getPath();
    ToolRun  r = run( null, "EzlmKeyDetails", "-uISVuser", "-f" + file, "-q" );
    assertEquals( 1, count( r.out, "Time Limited Key Has Expired" ) );
    assertEquals( 1, count( r.out, "Time Limited Key Is About To Expire" ) );
    assertEquals( 2, count( r.out, "Warnings:" ) );
  }

  @Test
  public void aMissingFileOrAMissingOrDuplicateArgumentEndsTheRun() throws Exception
  {
    // A missing file exits 2; EzlmKeyDetails reports it on standard output and EzlmCloneKey on
    // standard error.
    ToolRun  r = run( null, "EzlmKeyDetails", "-uISVuser", "-fnothere.csv" );
    assertTrue( r.exit == 2 && r.out.contains( "License key file 'nothere.csv' not found" ) );
    r = run( null, "EzlmCloneKey", "-eISVuser", "-inothere.csv", "-q" );
    assertTrue( r.exit == 2 && r.err.contains( "License key file 'nothere.csv' not found" ) );
    r = run( null, "EzlmKeyDetails", "-f" + SAMPLE );
    assertTrue( r.exit == 2 && r.out.contains( "ISV username must be specified" ) );
    // A second -u is reported by its whole argument.
    r = run( null, "EzlmKeyDetails", "-uISVuser", "-uother", "-f" + SAMPLE );
    assertTrue( r.exit == 2 && r.out.contains( "Duplicate argument specified for -uother" ) );
  }
}
