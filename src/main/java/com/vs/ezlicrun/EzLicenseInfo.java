package com.vs.ezlicrun;

/**
 * The licence model and type of a key. Model 1 is a user licence (type 1 named user, 2 node
 * locked, 3 Orion licence server); model 2 is a server licence (type 1 concurrent user, 2 CPU
 * count, 3 CPU MHz, 4 named role).
 */
public class EzLicenseInfo
{
  protected int  licenseModelCode;
  protected int  licenseTypeCode;

  public int getLicenseModelCode() { return licenseModelCode; }
  public int getLicenseTypeCode() { return licenseTypeCode; }
}
