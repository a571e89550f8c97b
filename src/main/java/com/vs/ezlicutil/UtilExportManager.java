package com.vs.ezlicutil;

import com.vs.ezlicgen.EzLicenseFullInfo;

/**
 * Writes one key record in an export format, laid out as getKey in EzlmKeyDetails and
 * EzlmCloneKey reads it back. Format codes as there: 1 xml, 2 csv, 3 tab, 4 txt, 5 ini, 6 raw
 * key. The xml header and trailer, and the txt header, are not part of a record.
 */
public class UtilExportManager
{
  static String createRecord( EzLicenseFullInfo lic, int format )
  {
    String  key = lic.getLicenseKey();
    switch ( format )
    {
      case EzlmKeyDetails.EZLM_FILE_TYPE_XML:
        return "<key id=\"" + lic.getId() + "\">\n" + key + "\n</key>";
      case EzlmKeyDetails.EZLM_FILE_TYPE_CSV:
      case EzlmKeyDetails.EZLM_FILE_TYPE_TAB:
      {
        String  sep = format == EzlmKeyDetails.EZLM_FILE_TYPE_CSV ? "," : "\t";
        return lic.getId() + sep + lic.getProductName() + sep + lic.getEndCustomerCompanyName()
          + sep + lic.getUserHostNetName() + sep + key;
      }
      case EzlmKeyDetails.EZLM_FILE_TYPE_TXT:
        return "Key Id: " + lic.getId() + "\nProduct: " + lic.getProductName()
          + "\nEnd Customer: " + lic.getEndCustomerCompanyName() + "\nLicense key:\n" + key + "\n";
      case EzlmKeyDetails.EZLM_FILE_TYPE_INI:
        return lic.getId() + "=" + key;
      default:
        return key;
    }
  }
}
