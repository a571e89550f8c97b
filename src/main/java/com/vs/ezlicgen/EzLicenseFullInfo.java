package com.vs.ezlicgen;

import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicenseInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * A licence key record: every field of a key, and the key string that carries them. The key
 * string is the fields in a fixed order, then a CRC-32 of them that catches a changed or cut
 * key, all in Base64, so it holds no whitespace, comma, tab or '<'. The key string is made from
 * the fields each time it is asked for, so it reflects fields set after generation too.
 */
public class EzLicenseFullInfo extends EzLicenseInfo
{
  static final String  KEY_TAG = "EZLK";
  static final int     KEY_VERSION = 25;
  static final long    DAY_MILLIS = 86400L * 1000;

  String   id;
  String   chainedKeyId;
  int      keyVersion;
  String   creatorUsername;
  Date     creationDate;
  long     creationTimestamp;
  String   productName;
  String   endCustomerCompanyName;
  String   userHostNetName;
  long     usageValue;
  long     quotaValue;
  Date     expirationDate;
  String   options;
  String   customKey;
  String   customCookie;
  String   appPwd;
  boolean  enforce;
  int      warningsBitmap;

  public String getId() { return id; }
  public String getChainedKeyId() { return chainedKeyId; }
  public int getKeyVersion() { return keyVersion; }
  public String getCreatorUsername() { return creatorUsername; }
  public void setCreatorUsername( String s ) { creatorUsername = s; }
  public Date getCreationDate() { return creationDate; }
  public void setCreationDate( Date d ) { creationDate = d; }
  public long getCreationTimestamp() { return creationTimestamp; }
  public void setCreationTimestamp( long l ) { creationTimestamp = l; }
  public String getProductName() { return productName; }
  public void setProductName( String s ) { productName = s; }
  public String getEndCustomerCompanyName() { return endCustomerCompanyName; }
  public void setEndCustomerCompanyName( String s ) { endCustomerCompanyName = s; }
  public String getUserHostNetName() { return userHostNetName; }
  public void setUserHostNetName( String s ) { userHostNetName = s; }
  public void setLicenseModelCode( int i ) { licenseModelCode = i; }
  public void setLicenseTypeCode( int i ) { licenseTypeCode = i; }
  public long getUsageValue() { return usageValue; }
  public void setUsageValue( long l ) { usageValue = l; }
  public long getQuotaValue() { return quotaValue; }
  public void setQuotaValue( long l ) { quotaValue = l; }
  public Date getExpirationDate() { return expirationDate; }
  public void setExpirationDate( Date d ) { expirationDate = d; }
  public String getOptions() { return options; }
  public void setOptions( String s ) { options = s; }
  public String getCustomKey() { return customKey; }
  public void setCustomKey( String s ) { customKey = s; }
  public String getCustomCookie() { return customCookie; }
  public void setCustomCookie( String s ) { customCookie = s; }
  public String getAppPwd() { return appPwd; }
  public boolean getEnforce() { return enforce; }
  public void setEnforce( boolean b ) { enforce = b; }

  /**
   * Set by parseLicenseKey: 0x04 when the expiration date has passed, 0x01 when it is less than
   * 5 days away. The quota and grace bits need usage data that a key does not carry.
   */
  public int getWarningsBitmap() { return warningsBitmap; }

  /**
   * 0x01 expiration date set, 0x02 quota above 0, 0x04 options, 0x08 custom key, 0x10 custom
   * cookie.
   */
  public int getLicenseModeBitmap()
  {
    return ( expirationDate != null ? 0x01 : 0 )
      | ( quotaValue > 0 ? 0x02 : 0 )
      | ( isSet( options ) ? 0x04 : 0 )
      | ( isSet( customKey ) ? 0x08 : 0 )
      | ( isSet( customCookie ) ? 0x10 : 0 );
  }

  static boolean isSet( String s )
  {
    return s != null && !s.equals( "" );
  }

  /**
   * Makes a key of the fields set on this object, created by user, with a new unique id and key
   * version 2.5. A key with no creation date is stamped now. The password is a hidden string and
   * is not read here; chainedKeyId is the id of the key this one replaces, or null. The flag is
   * not read by this generator: the tools pass false.
   */
  public void generateKey( String user, String password, String chainedKeyId, boolean flag, String appPwd )
  {
    if ( creationDate == null )
    {
      creationDate = new Date();
      creationTimestamp = creationDate.getTime();
    }
    creatorUsername = user;
    this.appPwd = appPwd;
    this.chainedKeyId = chainedKeyId;
    id = UUID.randomUUID().toString();
    keyVersion = KEY_VERSION;
  }

  /**
   * The published key string, or null before a key is generated or parsed.
   */
  public String getLicenseKey()
  {
    if ( id == null )
      return null;
    try
    {
      ByteArrayOutputStream  bo = new ByteArrayOutputStream();
      DataOutputStream  out = new DataOutputStream( bo );
      out.writeUTF( KEY_TAG );
      writeString( out, id );
      writeString( out, chainedKeyId );
      out.writeInt( keyVersion );
      writeString( out, creatorUsername );
      writeDate( out, creationDate );
      out.writeLong( creationTimestamp );
      writeString( out, productName );
      writeString( out, endCustomerCompanyName );
      writeString( out, userHostNetName );
      out.writeInt( licenseModelCode );
      out.writeInt( licenseTypeCode );
      out.writeLong( usageValue );
      out.writeLong( quotaValue );
      writeDate( out, expirationDate );
      writeString( out, options );
      writeString( out, customKey );
      writeString( out, customCookie );
      writeString( out, appPwd );
      out.writeBoolean( enforce );
      CRC32  crc = new CRC32();
      crc.update( bo.toByteArray() );
      out.writeInt( ( int )crc.getValue() );
      return Base64.getEncoder().encodeToString( bo.toByteArray() );
    }
    catch ( IOException e ) { throw new IllegalStateException( e ); }
  }

  /**
   * Fills every field from a key string. The password is a hidden string and is not read here.
   */
  public void parseLicenseKey( String key, String password ) throws EzLicExceptionBase
  {
    byte[]  bb = null;
    try { bb = Base64.getDecoder().decode( key ); }
    catch ( IllegalArgumentException e ) { EzLicExceptionBase.throwLicenseException( EzLicExceptionBase.INVALID_KEY, "not in key encoding" ); }
    int  len = bb.length - 4;
    CRC32  crc = new CRC32();
    if ( len > 0 )
      crc.update( bb, 0, len );
    if ( len <= 0 || ByteBuffer.wrap( bb, len, 4 ).getInt() != ( int )crc.getValue() )
      EzLicExceptionBase.throwLicenseException( EzLicExceptionBase.INVALID_KEY, "checksum mismatch, the key is changed or cut" );
    try
    {
      DataInputStream  in = new DataInputStream( new ByteArrayInputStream( bb, 0, len ) );
      if ( !in.readUTF().equals( KEY_TAG ) )
        EzLicExceptionBase.throwLicenseException( EzLicExceptionBase.INVALID_KEY, "not a key" );
      id = readString( in );
      chainedKeyId = readString( in );
      keyVersion = in.readInt();
      creatorUsername = readString( in );
      creationDate = readDate( in );
      creationTimestamp = in.readLong();
      productName = readString( in );
      endCustomerCompanyName = readString( in );
      userHostNetName = readString( in );
      licenseModelCode = in.readInt();
      licenseTypeCode = in.readInt();
      usageValue = in.readLong();
      quotaValue = in.readLong();
      expirationDate = readDate( in );
      options = readString( in );
      customKey = readString( in );
      customCookie = readString( in );
      appPwd = readString( in );
      enforce = in.readBoolean();
    }
    catch ( IOException e ) { EzLicExceptionBase.throwLicenseException( EzLicExceptionBase.INVALID_KEY, "malformed key" ); }

    warningsBitmap = 0;
    if ( expirationDate != null )
    {
      long  left = expirationDate.getTime() - System.currentTimeMillis();
      warningsBitmap = left <= 0 ? 0x04 : left < 5 * DAY_MILLIS ? 0x01 : 0;
    }
  }

  /**
   * Parses sourceKey, which must be an Orion key, and returns a new key with its fields, usage
   * raised by usageIncrement, the expiration and quota given when set (null and -1 mean none),
   * the options joined with ';', created now by user, whose chained key id is the source's id.
   */
  public static EzLicenseFullInfo generateChainedKey
    ( String sourceKey, String user, String productName, String appPwd, long usageIncrement
    , boolean setExpiration, Date expiration, boolean setQuota, long quota, String[] options
    ) throws EzLicExceptionBase
  {
    EzLicenseFullInfo  lic = new EzLicenseFullInfo();
    lic.parseLicenseKey( sourceKey, null );
    if ( lic.licenseModelCode != 1 || lic.licenseTypeCode != 3 )
      EzLicExceptionBase.throwLicenseException( EzLicExceptionBase.NOT_ORION_KEY, "only an Orion key can be chained" );
    lic.productName = productName;
    lic.usageValue += usageIncrement;
    if ( setExpiration )
      lic.expirationDate = expiration;
    if ( setQuota )
      lic.quotaValue = quota;
    lic.options = options == null ? null : String.join( ";", options );
    lic.creationDate = null;
    lic.generateKey( user, null, lic.id, false, appPwd );
    return lic;
  }

  /**
   * The key manager's own licence: accepts only a key for product "ezlm" whose user / host name
   * is username, and stores it as that user's configuration in
   * user.home/.ezlicmgr/username.key. Any other key throws code 4.
   */
  public static void rechargeEzlmKey( String key, String username ) throws EzLicExceptionBase, IOException
  {
    EzLicenseFullInfo  lic = new EzLicenseFullInfo();
    lic.parseLicenseKey( key, null );
    if ( !"ezlm".equals( lic.productName ) || !username.equals( lic.userHostNetName ) )
      EzLicExceptionBase.throwLicenseException( EzLicExceptionBase.INVALID_HOST_USER_NET, "not an ezlm key for user '" + username + "'" );
    File  dir = new File( System.getProperty( "user.home" ), ".ezlicmgr" );
    dir.mkdirs();
    Files.write( new File( dir, username + ".key" ).toPath(), key.getBytes( StandardCharsets.UTF_8 ) );
  }

  static void writeString( DataOutputStream out, String s ) throws IOException
  {
    out.writeBoolean( s != null );
    if ( s != null )
      out.writeUTF( s );
  }

  static String readString( DataInputStream in ) throws IOException
  {
    return in.readBoolean() ? in.readUTF() : null;
  }

  static void writeDate( DataOutputStream out, Date d ) throws IOException
  {
    out.writeBoolean( d != null );
    if ( d != null )
      out.writeLong( d.getTime() );
  }

  static Date readDate( DataInputStream in ) throws IOException
  {
    return in.readBoolean() ? new Date( in.readLong() ) : null;
  }
}
