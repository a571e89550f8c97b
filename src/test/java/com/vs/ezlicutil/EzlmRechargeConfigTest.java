/*
 * Checks that EzlmRechargeConfig rejects a key that is not an ezlm key for the user, exiting 1 and
 * storing nothing.
 */
package com.vs.ezlicutil;

import static com.vs.ezlicutil.ToolRun.*;
import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

public class EzlmRechargeConfigTest
{
  @Test
  public void refusesAKeyThatIsNotAnEzlmKeyForTheUser() throws Exception
  {
    File  key = write( "ezlm.key", sampleKey( 1 ) );
    File  home = key.getParentFile();
    // The first sample key is for AcmeServer, so code 4 is thrown; user.home points at the temp
    // directory.
    ToolRun  r = run( null, "-Duser.home=" + home, "EzlmRechargeConfig", "-ualice", "-k" + key );
    assertEquals( 1, r.exit );
    assertTrue( r.out.contains( "*** Error recharging EasyLicenser installation ***" ) );
    assertTrue( r.out.contains( "EzLicExceptionInvalidHostUserNet" ) );
    assertFalse( new File( home, ".ezlicmgr/alice.key" ).exists() );
  }
}
