package com.vs.ezlicrun;

/**
 * A licence key error. throwLicenseException throws the exception for a code, with a message
 * that says what is wrong and the detail, if any, after it.
 */
public class EzLicExceptionBase extends Exception
{
  public static final int  INVALID_KEY = 1;
  public static final int  NOT_ORION_KEY = 2;
  public static final int  INVALID_HOST_USER_NET = 4;

  public EzLicExceptionBase( String msg )
  {
    super( msg );
  }

  public static void throwLicenseException( int code, String detail ) throws EzLicExceptionBase
  {
    String  msg;
    switch ( code )
    {
      case INVALID_KEY: { msg = "Not a valid license key"; break; }
      case NOT_ORION_KEY: { msg = "Not an Orion license key"; break; }
      case INVALID_HOST_USER_NET: { msg = "User / host name is not authorized for this key"; break; }
      default: { msg = "License error code " + code; }
    }
    if ( detail != null )
      msg += ": " + detail;
    throw code == INVALID_HOST_USER_NET ? new EzLicExceptionInvalidHostUserNet( msg ) : new EzLicExceptionBase( msg );
  }
}
