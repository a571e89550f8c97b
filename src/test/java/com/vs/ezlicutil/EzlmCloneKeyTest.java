/*
 * Runs EzlmCloneKey in a child process on the sample export file and checks overrides, the
 * confirmation prompt, chaining of Orion keys, refusals that the source key calls for, and xml
 * output.
 */
package com.vs.ezlicutil;

import static com.vs.ezlicutil.ToolRun.*;
import static org.junit.Assert.*;

import com.vs.ezlicgen.EzLicenseFullInfo;

import org.junit.Test;

public class EzlmCloneKeyTest
{
  @Test
  public void overridesMakeANewKeyThatKeepsTheRest() throws Exception
  {
    // -q skips the confirmation prompt, so no standard input is given.
    ToolRun  r = run( null, "EzlmCloneKey", "-eISVuser", "-i" + SAMPLE, "-rNewCo", "-ubob", "-x30", "-m500"
      , "-oedition=std", "-knewkey", "-f1", "-q" );
    assertEquals( r.err, 0, r.exit );
    // Fields that are not overridden must match the first sample key, which is the source when no
    // -I is given.
    EzLicenseFullInfo  src = parse( sampleKey( 1 ) ), lic = parse( r.out );
    assertEquals( "NewCo", lic.getEndCustomerCompanyName() );
    assertEquals( "bob", lic.getUserHostNetName() );
    // -x30 counts days from now, and the 0.1-day margin covers the child process's run time.
    assertEquals( 30, ( lic.getExpirationDate().getTime() - System.currentTimeMillis() ) / 86400000.0, 0.1 );
    assertEquals( 500, lic.getQuotaValue() );
    assertEquals( "edition=std", lic.getOptions() );
    assertEquals( "newkey", lic.getCustomKey() );
    assertTrue( lic.getEnforce() );
    assertEquals( src.getProductName(), lic.getProductName() );
    assertEquals( 1, lic.getLicenseModelCode() );
    assertEquals( 1, lic.getLicenseTypeCode() );
    assertEquals( "ISVuser", lic.getCreatorUsername() );
    // A clone gets a new id.
    assertNotEquals( src.getId(), lic.getId() );
  }

  @Test
  public void okAtThePromptProceedsAndCancelExits() throws Exception
  {
    // Without -q the parameters go to standard error and an answer is read from standard input;
    // cancel exits 1 and writes no key.
    ToolRun  r = run( "ok\n", "EzlmCloneKey", "-eISVuser", "-i" + SAMPLE );
    assertTrue( r.err.contains( "Please verify the parameters" ) );
    assertEquals( "Globex Corp", parse( r.out ).getEndCustomerCompanyName() );
    r = run( "cancel\n", "EzlmCloneKey", "-eISVuser", "-i" + SAMPLE );
    assertEquals( 1, r.exit );
    assertEquals( "", r.out );
  }

  @Test
  public void aChainedOrionKeyRaisesUsageAndNamesItsSource() throws Exception
  {
    // Key 2 is the Orion key: chaining it with -n100 sets usage 100, points the chained key id at
    // it and keeps its custom key.
    ToolRun  r = run( null, "EzlmCloneKey", "-eISVuser", "-i" + SAMPLE, "-I2", "-C", "-n100", "-q" );
    EzLicenseFullInfo  lic = parse( r.out );
    assertEquals( 100, lic.getUsageValue() );
    assertEquals( parse( sampleKey( 2 ) ).getId(), lic.getChainedKeyId() );
    assertEquals( "service=lic", lic.getCustomKey() );
    // Without -n the usage stays at the source's 50.
    r = run( null, "EzlmCloneKey", "-eISVuser", "-i" + SAMPLE, "-I2", "-C", "-q" );
    assertEquals( r.err, 50, parse( r.out ).getUsageValue() );
  }

  @Test
  public void refusesWhatTheSourceKeyDoesNotAllow() throws Exception
  {
    // The rows come in pairs: the extra arguments, then the text the error must contain.
    String[][]  cases =
      { { "-I1", "-C", "-n100" }, { "Chaining is allowed only for Orion license keys" }
      , { "-I1", "-vsvc" }, { "Service name is applicable only for Orion licenses" }
      , { "-I2", "-kfoo" }, { "Custom key / cookie specification is not allowed for Orion license keys" }
      , { "-I2", "-C", "-n10" }, { "must be at or above the previous limit of 50" }
      };
    for ( int i = 0; i < cases.length; i += 2 )
    {
      String[]  args = new String[ cases[ i ].length + 4 ];
      args[ 0 ] = "EzlmCloneKey"; args[ 1 ] = "-eISVuser"; args[ 2 ] = "-i" + SAMPLE; args[ 3 ] = "-q";
      System.arraycopy( cases[ i ], 0, args, 4, cases[ i ].length );
      ToolRun  r = run( null, args );
      // A refusal exits 2, explains on standard error and writes no key.
      assertTrue( r.err, r.exit == 2 && r.err.contains( cases[ i + 1 ][ 0 ] ) && r.out.isEmpty() );
    }
  }

  @Test
  public void upperCaseXAndLWriteTheXmlHeaderAndTrailer() throws Exception
  {
    // Upper-case X and L add the xml declaration and the key-list element, and EzlmKeyDetails then
    // reads the result back from a .xml file; lower-case -Fxml writes only the bare record.
    ToolRun  r = run( null, "EzlmCloneKey", "-eISVuser", "-i" + SAMPLE, "-q", "-FXmL" );
    assertTrue( r.out.startsWith( "<?xml version=\"1.0\"?>\n<key-list>\n<key id=" ) && r.out.endsWith( "</key>\n</key-list>\n" ) );
    r = run( null, "EzlmKeyDetails", "-uISVuser", "-f" + write( "new.xml", r.out ).getPath(), "-q" );
    assertTrue( r.out.contains( "End Customer:              Globex Corp" ) && r.out.contains( "Done." ) );
    r = run( null, "EzlmCloneKey", "-eISVuser", "-i" + SAMPLE, "-q", "-Fxml" );
    assertTrue( r.out.startsWith( "<key id=" ) && r.out.endsWith( "</key>\n" ) );
  }
}
