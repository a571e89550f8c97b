package com.vs.ezlicrun;

/**
 * Code 4: the user, host or network name is not the one the key is for, or the user may not
 * read the key.
 */
public class EzLicExceptionInvalidHostUserNet extends EzLicExceptionBase
{
  public EzLicExceptionInvalidHostUserNet( String msg )
  {
    super( msg );
  }
}
