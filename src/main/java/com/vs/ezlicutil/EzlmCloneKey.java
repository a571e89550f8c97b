/*
 * Reads one license key from an exported key file, decodes it, builds a new key from it and prints
 * the new key record to standard output. Values given on the command line replace the source key's
 * own values. main runs five steps in a fixed order, and they share the static fields below:
 * processArgs fills and defaults the options, reportParams echoes them and waits for confirmation,
 * parseInputKey picks and parses the source key and checks the options against its license kind,
 * generateClonedKey builds either a fresh key or a chained key, and publishKey formats it. Every
 * error path prints to standard error and ends the process with status 1 or 2, so each step can
 * assume the earlier ones succeeded.
 */
package com.vs.ezlicutil;

import com.vs.ezlicgen.EzLicenseFullInfo;
import com.vs.ezlicrun.Crypt;
import com.vs.ezlicrun.EzLicExceptionBase;
import com.vs.ezlicrun.EzLicExceptionInvalidHostUserNet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * There are no instances; every method is static and works on the fields below, whose starting
 * values act as "not given" markers that the duplicate checks and later defaults test.
 */
public class EzlmCloneKey
{
    static String isvuser;
    static String audituser;
    static String companyName;
    static String userhostName;
    static String svcname;
    /**
     * Stays -1 unless -n is given, and processArgs rejects zero or negative -n values, so any
     * other value is positive.
     */
    static long usageLimit = -1;
    /**
     * A value of -1 covers both "not given" and "explicitly unlimited"; notQuotaLimited, set when
     * -m gets zero or a negative number, tells the two apart.
     */
    static long quota = -1;
	static boolean notQuotaLimited;
    /**
     * A null value with notTimeLimited false keeps the source key's expiration, while
     * notTimeLimited true asks for a key that never expires.
     */
    static Date expDate;
	static boolean notTimeLimited;
    /**
     * When null, the source key's value is kept; parseInputKey rejects both custom values for
     * Orion keys.
     */
    static String customKey;
    static String customCookie;
	static String options;
	/**
	 * Only meaningful when enforceSpecified is true, because its default of false cannot be told
	 * apart from an explicit -f0.
	 */
	static boolean enforce;
	static boolean enforceSpecified;
	static boolean doChaining;
    static String inputKeyFile;
	/**
	 * Stays -1 until -I is parsed; processArgs turns any value that is not positive into 1, so key
	 * numbering starts at 1.
	 */
	static int inputKeyNumber = -1;
	/**
	 * Format codes come from EzlmKeyDetails.getExportFormat, where 0 means an unrecognized or
	 * unset format.
	 */
	static int impFormat;
    static int expFormat;
    static String expFormatStr;
	static boolean doXmlHeader;
	static boolean doXmlTrailer;
	static boolean quiet;
    
	/**
	 * getKey exits with status 2 on any extracted key longer than this many characters.
	 */
	final static int KEY_MAXLENGTH = 4000;
	static EzLicenseFullInfo parsedKey; // source key, parsed
	static EzLicenseFullInfo generatedKey; // new key, generated

    
    
    public static void main(String[] args)
    {
        // Each step reads fields filled by the ones before it, so the order cannot change; for
        // example, generateClonedKey needs parsedKey from parseInputKey.
        processArgs(args);
        reportParams();
        parseInputKey();
        generateClonedKey();
		publishKey(expFormat);
    }
    
    static void processArgs(String[] args)
    {
        // Running with no arguments, or with only -h, prints the usage text and exits with status
        // 2.
        if (args.length == 0
                || (args.length == 1 && args[0].equalsIgnoreCase("-h")))
            printUsageAndExit(null);
        
		String arg = null;
        for (int i = 0 ; i < args.length ; i++)
        {
            arg = args[i];

            // Each option is one token with its value attached to the flag, so "-eabc" sets
            // isvuser to "abc". A bare flag is an error, and because every field starts null, a
            // repeated flag is caught as a duplicate. Matching is case-sensitive, which keeps -e
            // and -E apart.
            if (arg.startsWith("-e"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (isvuser != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                isvuser = arg.substring(2);
            }
            else if (arg.startsWith("-E"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (audituser != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                audituser = arg.substring(2);
            }
            else if (arg.startsWith("-r"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (companyName != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                companyName = arg.substring(2);
            }
            else if (arg.startsWith("-u"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (userhostName != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                userhostName = arg.substring(2);
            }
            else if (arg.startsWith("-i"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (inputKeyFile != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                inputKeyFile = arg.substring(2);
 				// The text after the last dot picks the import format, so "somekey.csv" is read as
 				// csv. With no dot, the short-circuit skips the lookup and exits; an unknown
 				// extension makes getExportFormat return 0 and also exits.
 				int lastDot = inputKeyFile.lastIndexOf(".");
				if (lastDot < 0 || (impFormat = EzlmKeyDetails.getExportFormat(inputKeyFile.substring(lastDot + 1))) == 0)
					printErrorAndExit("Invalid input key file extension.  Must be one of 'xml', 'csv', 'tab', 'txt', 'ini' or 'key'.");
            }
            else if (arg.equals("-C"))
            {
				if (doChaining)
					printErrorAndExit("Duplicate argument specified for " + arg);
                doChaining = true;
            }
            else if (arg.startsWith("-I"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                // The duplicate test uses > 0 because -1 marks "not given" and every accepted
                // value is positive.
                if (inputKeyNumber > 0)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                try { inputKeyNumber = Integer.parseInt(arg.substring(2)); }
                catch (Exception e)
                { printErrorAndExit("Non-numeric argument specified for " + arg); }
				// A parse failure has already exited, so this rejects only parsed values such as
				// -I0 or -I-2.
				if (inputKeyNumber <= 0)
                    printErrorAndExit("Negative or zero numeric argument specified for " + arg);
            }
            else if (arg.startsWith("-n"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (usageLimit >= 0)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                try { usageLimit = Long.parseLong(arg.substring(2)); }
                catch (Exception e)
                { printErrorAndExit("Non-numeric argument specified for " + arg); }
				if (usageLimit <= 0)
                    printErrorAndExit("Negative or zero numeric argument specified for " + arg);
            }
            else if (arg.startsWith("-v"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (svcname != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                svcname = arg.substring(2);
            }
            else if (arg.startsWith("-m"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (quota >= 0)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                try { quota = Long.parseLong(arg.substring(2)); }
                catch (Exception e)
                { printErrorAndExit("Non-numeric argument specified for " + arg); }

				// A zero or negative value, such as -m-1, asks for no metered limit: quota returns
				// to -1 and notQuotaLimited records that the limit was turned off.
				if (quota <= 0)
				{
    				quota = -1;
					notQuotaLimited = true;
				}
            }
            else if (arg.startsWith("-x"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (expDate != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
				// The value is first tried as a day count. For -x30, expDate becomes now plus
				// 30*86400*1000 = 2,592,000,000 ms. A zero or negative count, such as -x-1, means
				// no expiration.
				long nDays = -1;
                try
				{
					nDays = Long.parseLong(arg.substring(2));
					if (nDays <= 0)
					{
						nDays = -1;
						expDate = null;
						notTimeLimited = true;
					}
					else
						expDate = new Date((new Date()).getTime()
								+ (nDays * 86400 * 1000));
				}
                catch (Exception e)
				{
					// When the value is not a number, it is tried as yyyy-MM-dd.HH:mm (for example
					// "2006-12-31.14:34") and then as a plain date, which gives local midnight. If
					// both fail, the usage text is shown.
					try { expDate = new SimpleDateFormat("yyyy-MM-dd.HH:mm").parse(arg.substring(2)); }
					catch (Exception e1) { expDate = null; }
					
					if (expDate == null)
					{
						try { expDate = new SimpleDateFormat("yyyy-MM-dd").parse(arg.substring(2)); }
						catch (Exception e1) { expDate = null; }
					}

                    if (expDate == null)
                        printUsageAndExit("Invalid date format argument for " + arg.substring(0,2));
                }
            }
            else if (arg.startsWith("-k"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (customKey != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                customKey = arg.substring(2);
            }
            else if (arg.startsWith("-c"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (customCookie != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                customCookie = arg.substring(2);
            }
            else if (arg.startsWith("-o"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (options != null)
                    printErrorAndExit("Duplicate argument specified for " + arg);
                options = arg.substring(2);
            }
            else if (arg.equals("-f0") || arg.equals("-f1"))
            {
                // Only the exact tokens -f0 and -f1 match; a bare -f falls through to the final
                // else and is reported as an invalid argument.
                if (enforceSpecified)
                    printErrorAndExit("Duplicate argument specified for " + arg);
				enforceSpecified = true;
                enforce = arg.charAt(2) == '1';
            }
            else if (arg.startsWith("-F"))
            {
                if (arg.length() == 2)
                    printErrorAndExit("No argument specified for " + arg);
                if (expFormat != 0)
                    printErrorAndExit("Duplicate argument specified for " + arg);
				if ((expFormat = EzlmKeyDetails.getExportFormat(arg.substring(2))) == 0)
                    printErrorAndExit("Invalid export format.  Must be one of"
							+" 'xml', 'Xml', 'xmL', 'XmL', 'csv', 'tab', 'txt', 'ini' or 'key'.");
                // Kept as typed for the parameter report and the XML header and trailer flags.
                expFormatStr = arg.substring(2);
				// For XML output, the case of the first and third letters chooses the extras:
				// "Xml" adds only the header, "xmL" only the trailer, and "XmL" both.
				doXmlHeader = expFormat == EzlmKeyDetails.EZLM_FILE_TYPE_XML && expFormatStr.charAt(0) == 'X';
				doXmlTrailer = expFormat == EzlmKeyDetails.EZLM_FILE_TYPE_XML && expFormatStr.charAt(2) == 'L';
            }
			else if (arg.equals("-q"))
					{
            	if (quiet)
					printErrorAndExit("Duplicate argument specified for " + arg);
				quiet = true;
			}
            else
            {
                // A -h mixed with other arguments prints usage with no error message; any other
                // unknown token is named in the error.
                printUsageAndExit(arg.equals("-h") ? null
                        : "Invalid argument: " + arg);
            }
        }
        
        // Required options are checked only after the whole loop, so their position on the command
        // line does not matter.
        if (isvuser == null)
            printUsageAndExit("ISV username must be specified");
        
        if (inputKeyFile == null)
            printUsageAndExit("Input key file must be specified");

		// These chaining rules depend only on the options; whether the key is an Orion key can
		// only be checked after parseInputKey reads it.
		if (doChaining)
		{
			if (customKey != null || customCookie != null)
				printUsageAndExit("Custom key / cookie cannot be specified for an Orion license");

			if (companyName != null)
				printUsageAndExit("End-customer company name cannot be altered when chaining.");

			if (svcname != null)
				printUsageAndExit("Service name cannot be altered when chaining.");

			// Giving -E is allowed here only when it repeats the -e value.
			if (audituser != null && !audituser.equals(isvuser))
				printUsageAndExit("Source key creator must be same as ISV"
						+" username when chaining.");
		}
		
		// default export format: raw key
		if (expFormat == 0)
			expFormat = EzlmKeyDetails.EZLM_FILE_TYPE_KEY;

		// Without -I, the first key in the file is used.
		if (inputKeyNumber <= 0)
			inputKeyNumber = 1;
		
		// parseKey compares this name with the source key's creator, so by default the user
		// creating the new key must also have created the source.
		if (audituser == null)
			audituser = isvuser;
		
		return;
    }
    
    static void reportParams()
    {
		// With -q nothing is printed and pause is never reached, so scripts run without waiting
		// for input.
		if (quiet)
			return;

        System.err.println("EasyLicenser Key Cloning Utility Release 2.5\nRunning on "
				+ (new SimpleDateFormat("yyyy.MMMMM.dd 'at' HH:mm:ss z")).format(new Date()) + "\n");
        
        System.err.println("Input Parameters:");
        System.err.println("  EasyLicenser username:       " + isvuser);
		// The source key creator line appears only when -E named a different user.
		if (!audituser.equals(isvuser))
			System.err.println("  Source key creator username: " + audituser);
        System.err.println("  Input key file name:         " + inputKeyFile);
		if (inputKeyNumber > 0)
			System.err.println("  Input key number:        " 
					+ inputKeyNumber);
		// A null expFormatStr means -F was not given, so the raw key default chosen in processArgs
		// is shown as "key".
		System.err.println("  Export format:               " + (expFormatStr == null ? "key" : expFormatStr));
		
		if (doChaining)
			System.err.println("  Generate chained key:        true");

		if (companyName != null)
			System.err.println("  New customer name:           " + companyName);
        
        if (userhostName != null)
			System.err.println("  New user/host name:          " + userhostName);
        
		if (usageLimit > 0)
		{
        	System.err.println("  New usage limit:             " + usageLimit);
		}

		if (svcname != null)
		{
        	System.err.println("  New Orion service name:      " + svcname);
		}

        // The quota line is shown both for a new limit and for a limit that was explicitly turned
        // off.
        if (quota > 0 || notQuotaLimited)
		{
			System.err.println("  New Metered quota limit:     "
					+ (quota > 0 ? String.valueOf(quota) : "No limit"));
		}

        // As with quota, "No expiration" appears only when -x asked for it, not when -x was
        // omitted.
        if (expDate != null || notTimeLimited)
		{
			System.err.println("  New expiration date:         "
					+ (expDate != null ? (new SimpleDateFormat
					("yyyy-MM-dd HH:mm:ss")).format(expDate) : "No expiration"));
		}
		
		if (customKey != null)
		{
        	System.err.println("  New custom key:              " + customKey);
		}

		if (customCookie != null)
		{
        	System.err.println("  New custom cookie:           " + customCookie);
		}

        if (options != null)
		{
			System.err.println("  New options:                 " + options);
		}

		if (enforceSpecified)
		{
        	System.err.println("  New enforce-OS-check:        " + enforce);
		}

		
		// Control returns to main only after the user types ok; cancel exits here.
		pause();
	}
	
	static void pause()
    {
		if (quiet)
			return;

        System.err.println("Please verify the parameters and type ok to proceed, cancel to exit.");
        
		// Both answers are case-insensitive and anything else is ignored without a reprompt. End
		// of input arrives from readInput as "cancel" and exits with status 1, so an empty
		// standard input cannot hang the loop.
		while (true)
        {
			String in = readInput();
            if (in.equalsIgnoreCase("ok"))
				return;
            else if (in.equalsIgnoreCase("cancel"))
				System.exit(1);
		}
	}

	// One reader for the run, so lines that it buffers are not lost between prompts.
	static BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Returns the trimmed line. A read failure prints the exception and its stack trace and exits
	 * with status 2.
	 */
	static String readInput()
    {
        String in = "";
        try
        {
			in = stdin.readLine();
        }
        catch (Throwable ee)
        {
            System.err.println("*** IO Error reading input ***");
			System.err.println("Exception: " + ee.getClass().getName()
                    + ", Message: " + ee.getMessage());
            ee.printStackTrace();
            System.exit(2);
        }
        // End of input answers as cancel.
        return in == null ? "cancel" : in.trim();
	}

    /**
     * Exits with status 2, the same status used for command-line errors in printUsageAndExit.
     */
    static void printErrorAndExit(String msg)
    {
        System.err.println("\n*** " + msg + " ***");
        System.exit(2);
    }
    
    /**
     * Always exits with status 2, even when -h asked for help; a null errMsg only suppresses the
     * error line.
     */
    static void printUsageAndExit(String errMsg)
    {
        if (errMsg != null)
            System.err.println("\n*** " + errMsg + " ***");
        
        System.err.println("\nUsage:\n"
            + "   java -jar ezlicmgrclonekey25.jar \\\n"
            + "     -e<EasyLicenser-user> -i<input-key-file> [-I<input-key-number>] \\\n"
            + "     [-E<source-key-creator>] [-r<endcustomer-company>] [-u<userhostname>] [-C]\\\n"
            + "     [-n<usage-limit>] [-v<orion-service>] [-F<key-export-format>]\\\n"
            + "     [-m<metered-quota>] [-x<expiration>] [-k<custom-key>]\\\n"
            + "     [-c<custom-cookie>] [-o<options-vector>] [-f] [-q] [-h]\n");
        System.err.println("Arguments:");
        System.err.println("   -e<EasyLicenser-user>: EasyLicenser user account whose configuration");
        System.err.println("                          is to be used for the key generation.  Required.");
        System.err.println("   -i<input-key-file>:    Input file in any EasyLicenser export format.");
        System.err.println("                          Must contain a single key - multiple keys are not allowed.");
        System.err.println("                          If the input key is not an Orion key, '-v' cannot be specified.");
        System.err.println("                          If the input key is an Orion key, '-k' and '-c' are disallowed.");
        System.err.println("   -I<input-key-number>:  Batched key number in input file, if the input file contains.");
        System.err.println("                          multiple keys.  Key numbering starts at 1.  Optional, defaults");
        System.err.println("                          to the first key.  It is an error if the key number is past the last key.");
        System.err.println("   -E<source-key-creator>:EasyLicenser user account that was used to create the source key,");
        System.err.println("                          if different from the EasyLicenser user creating the new key.");
        System.err.println("                          Optional, defaults to the EasyLicenser user creating the new key.");
        System.err.println("   -r<endcustomer>:       End customer for whom the key is generated.");
        System.err.println("                          Optional, defaults to input key's value.  Not allowed if");
        System.err.println("                          chaining is specified.");
        System.err.println("   -u<userhostname>:      User/host name that identifies the license key.");
        System.err.println("                          Optional, defaults to the input key's user/host specification.");
		System.err.println("                          For Orion keys, this is the 'license server'.");
		System.err.println("   -C:                    Generate a chained key (Orion only). Optional, defaults to no chaining.");
		System.err.println("                          If chaining is specified, the following cannot be specified:");
		System.err.println("                          -r, -v, -k, -c");
 		System.err.println("   -n<usage-limit>:       Usage limit (concurrent-user, CPU MHZ,");
        System.err.println("                          CPU count, Named-role count), applicable to server");
        System.err.println("                          and Orion license models.  Optional, defaults to the");
		System.err.println("                          input key's usage limit.");
        System.err.println("   -v<orion-service>:     For an Orion license model, an optional");
        System.err.println("                          non-default service name, defaults to the input key's service name.");
        System.err.println("   -F<key-format>:        Optional key format, defaults to 'key' (raw key format).");
        System.err.println("                          Key format is one of 'Xml', 'xml', 'xmL', 'XmL', 'csv', 'tab', 'key', 'ini'.");
        System.err.println("                          The key is outputted to standard output in the specified format.");
        System.err.println("                          For XML formats, if 'X' is upper case, the XML header is also generated,");
        System.err.println("                          and if 'L' is upper case, the XML trailer is also generated.");
        System.err.println("   -m<metered-quota>:     Quota limit if a metered license.  Optional, defaults to input key's value.");
		System.err.println("                          Specify a value of -1 to turn off metered licensing.");
        System.err.println("   -x<expiration>:        License expiration date.  Optional, defaults to input key's value.");
        System.err.println("                          Can be a number representing the # of days from");
        System.err.println("                          today, or date in yyyy-MM-dd[.HH:mm] format");
        System.err.println("                          eg. 2006-12-31.14:34.  Time zone is local.");
		System.err.println("                          Specify a value of -1 to turn off time limited licensing.");
        System.err.println("   -k<custom-key>:        Optional custom key, for non-Orion keys, defaults to input key's value.");
        System.err.println("   -c<custom-cookie>:     Optional custom cookie, for non-Orion keys, defaults to input key's value.");
        System.err.println("   -o:                    Options vector: semicolon-separated list of name=value pairs.");
        System.err.println("                          Optional, defaults to input key's value.");
		System.err.println("   -f<1-or-0>:            Enable/disable enforce operating system check for user/host.");
		System.err.println("                          Optional, defaults to input key's value.");
		System.err.println("   -q:                    Execute quietly, without prompts.  If not specified,");
		System.err.println("                          the command line arguments are displayed and the user");
		System.err.println("                          prompted to verify key generation parameters before ");
		System.err.println("                          proceeding.  Use this option in shell scripts.");
        System.err.println("   -h:                    Print this help information.");
        
        System.err.println("Examples:");
        System.err.println("   Clone a key with a new customer and node-locking specification based on a key obtained from an input csv export file:");
        System.err.println("       java -jar ezlicmgrclonekey25.jar -eISVuser -isomekey.csv -rAcmeInc -uAdministrator@Laptopmc -Fxml > newkey.xml");
		System.err.println("   Generate a chained Orion server key in csv format based on an Orion key in xml format, \n"
			+ "   altering the concurrent user limit to a new value:");
        System.err.println("       java -jar ezlicmgrclonekey25.jar -eISVuser -C -ifltkey.xml -n100 -Fcsv > newkey.csv\\\n");
        
		System.exit(2);
    }
    
	static void parseInputKey()
	{
		// Reads at most 1000 lines. readFile exits by itself on a missing file, too many lines or
		// a read error.
		Object[] lista = readFile(inputKeyFile, 1000);
		if (lista == null)
		{
            System.err.println("*** Cannot process license key file due to errors.  Aborting. ***");
			System.exit(1);
		}
		
		// Element 1 holds the line count; a file with no lines at all stops here with status 1.
		if (((Integer)lista[1]).intValue() == 0)
		{
            System.err.println("*** License key file is empty.  Aborting. ***");
			System.exit(1);
		}
		
		String[] lines = (String[])lista[0];
		int lineCount = ((Integer)lista[1]).intValue();
		int next = 0;
		int nTuples = 0;
		
		String key = null;
		Object[] olist;
		// Each getKey call returns a key and the index where the next record starts. The loop
		// counts records until it reaches inputKeyNumber; for -I3 on a csv file, it stops after
		// the third line with that line's key. A malformed record makes getKey return null, which
		// ends the scan like end of file.
		while (next < lineCount && (olist = getKey(lines, lineCount, next, impFormat)) != null)
		{
			nTuples++;
			key = (String)olist[0];
			next = ((Integer)olist[1]).intValue();
			if (nTuples == inputKeyNumber)
				break;
		}
			
		// If the records run out first, nTuples stays below the requested number. An empty
		// selection never reaches parseKey.
		if (nTuples < inputKeyNumber)
		{
            System.err.println("*** There are fewer than " + inputKeyNumber
                    + " keys in the input key file.");
			System.exit(1);
		}

		// The source key is in "key". Parse it.
		parsedKey = parseKey(key, audituser);
		// parseKey has already printed the reason before returning null.
		if (parsedKey == null)
			System.exit(1);
		
		// Model code 1 is a user license, and type code 3 within it is an Orion license.
		// generateClonedKey tests the same codes.
		boolean isUserLicense = parsedKey.getLicenseModelCode()
						== 1;
		boolean isOrionLicense = isUserLicense
				&& parsedKey.getLicenseTypeCode()
                == 3;
		// Chaining needs a user-model key of type 3; any other key stops with the usage text.
		if (doChaining && !isOrionLicense)
			printUsageAndExit("*** Chaining is allowed only for Orion license"
                    + " keys ***");

		// A usage limit is refused for user licenses other than Orion; other license models accept
		// it.
		if (isUserLicense && !isOrionLicense
                && usageLimit > 0)
		{
			printUsageAndExit("*** Usage limit can only be specified for"
                    + " server licenses ***");
		}
		
		if (isOrionLicense && (customKey != null
                || customCookie != null))
		{
			printUsageAndExit("*** Custom key / cookie specification is not"
                    + " allowed for Orion license keys ***");
		}
					
		
		// A service name only makes sense for Orion keys, because generateClonedKey stores it in
		// the custom key as "service=<name>".
		if (svcname != null && !isOrionLicense)
		{
			printUsageAndExit("Service name is applicable only for Orion"
                    + " licenses");
		}
					
	}

	/**
	 * Returns a two-element array. Element 0 holds the trimmed lines, followed by a null after the
	 * last one. Element 1 holds the line count as an Integer.
	 */
	static Object[] readFile(String path, int limit)
	{
		Object[] olist = new Object[2];
		// The extra slot past the limit leaves room for the null that marks the end of the lines.
		String[] lines = new String[limit + 1];
		olist[0] = lines;
		olist[1] = null;
		
		File file = new File(path);
		if (!file.exists())
		{
            System.err.println("*** License key file '" + path
                    + "' not found ***");
			System.exit(2);
		}
		
		int lineCount = 0;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader
					(new FileInputStream(file)));
			
			String str = null;
			// readLine runs before the limit test. With exactly 1000 lines, the last read returns
			// null and the file is accepted. A 1001st line is read while lineCount is 1000, which
			// leaves str non-null and triggers the too-many-lines exit.
			while ((str = reader.readLine()) != null && lineCount < limit)
			{
				lines[lineCount++] = str.trim();
			}
			
			if (str != null)
			{
                System.err.println("*** Invalid key file: too many lines.  Limit"
                        + " is " + limit + ". ***");
				System.exit(1);
			}
			else
				lines[lineCount] = null;
		}
		catch (Exception ioe)
		{
			System.err.println("*** IO Error reading license key file ***");
			System.err.println("Exception: " + ioe.getClass().getName()
                    + ", Message: " + ioe.getMessage());
			System.exit(2);
		}
		finally
		{
			// Errors while closing are ignored, because the lines are already stored.
			if (reader != null) try { reader.close(); } catch (Exception e) {}
		}
		
		// The boxed count goes into element 1, which parseInputKey reads back with intValue.
		olist[1] = new Integer(lineCount);
		return olist;
	}


    // return the next key tuple and the next index in a list
    // formats: 1 xml, 2 csv, 3 tab, 4 txt, 5 ini, 6 raw key
    static Object[] getKey(String[] lines, int lineCount, int offset, int format)
    {
        // Returns an array of the stripped key and the next offset as an Integer, or null when no
        // further record exists. Callers treat null as the end of the keys.
        Object[] olist = new Object[2];
        olist[0] = olist[1] = null;
        String str = null;
        if (offset >= lineCount)       // EOF
        {
            return null;
        }

		// Only the first call skips the format's leading lines. For XML these are an optional
		// declaration and the opening <key-list> tag. For text they are two required heading lines
		// plus three more lines.
		if (offset == 0)
		{
        	switch (format)
			{
			case EzlmKeyDetails.EZLM_FILE_TYPE_XML:
				if (lines[offset].startsWith("<?xml"))
					offset++;
				if (lines[offset].startsWith("<key-list>"))
					offset++;
				break;
			case EzlmKeyDetails.EZLM_FILE_TYPE_TXT:
				if (!lines[offset++].startsWith("License Key List:")
						|| !lines[offset++].startsWith("----------------"))
				{
					System.err.println("*** Not a valid EasyLicenser text"
                            + " export file ***");
					System.err.println("Bad line #: " + offset
							+ ", contents: " + lines[offset - 1]);
					System.exit(2);
				}
				offset += 3;
				break;
			}
		}
		else
		{
			// On later calls, a closing </key-list> tag ends an XML file.
			switch (format)
			{
			case EzlmKeyDetails.EZLM_FILE_TYPE_XML:
				if (lines[offset] != null)
					if (lines[offset].startsWith("</key-list>"))
						return null;
			}
			if (lines[offset] == null)
				return null;
		}

		switch (format)
		{
		// An XML record is a "<key id=" line followed by the key line and two more lines. A record
		// starting at index 2 yields the key from index 3, and the next record starts at index 5.
		case EzlmKeyDetails.EZLM_FILE_TYPE_XML:
			if (!lines[offset].startsWith("<key id="))
			{
                System.err.println("*** Invalid XML record - treating as EOF ***");
				System.err.println("Bad line #: " + (offset + 1) + ", contents: "
						+ lines[offset]);
				return null;
			}
			if (++offset >= lineCount)
			{
                System.err.println("*** Premature termination of XML file ***");
				return null;
			}
			str = lines[offset].trim();
			// skip the remaining lines of the record
			++offset;
			++offset;
			break;
		case EzlmKeyDetails.EZLM_FILE_TYPE_CSV:
		case EzlmKeyDetails.EZLM_FILE_TYPE_TAB:
			// The key is the text after the last separator, so "a,b,KEY" yields "KEY". If the
			// separator is missing or only at index 0, the line is rejected.
			int sepidx = lines[offset].lastIndexOf(format == EzlmKeyDetails.EZLM_FILE_TYPE_CSV
					? "," : "\t");
			if (sepidx <= 0)
			{
                System.err.println("*** Invalid " + (format
                        == EzlmKeyDetails.EZLM_FILE_TYPE_CSV ? "csv" : "tab")
                        + " file format - treating as EOF ***");
				System.err.println("Bad line #: " + (offset + 1) + ", contents: "
						+ lines[offset]);
				return null;
			}
			str = lines[offset].substring(sepidx + 1).trim();
			++offset;
			break;
		// Lines are skipped until the "License key:" label. The key is on the next line, and one
		// more line is skipped, so a label at index 7 gives the key from index 8 and a next offset
		// of 10. If no label is found, null is returned.
		case EzlmKeyDetails.EZLM_FILE_TYPE_TXT:
			while (offset < lineCount && !lines[offset].startsWith("License key:"))
				offset++;
			if (++offset >= lineCount)
				return null;

			str = lines[offset].trim();
			offset += 2;
			break;
		// The key is everything after the first '=', so a line with no '=' or with '=' at index 0
		// is rejected.
		case EzlmKeyDetails.EZLM_FILE_TYPE_INI:
			int eq = -1;
			if ((eq = lines[offset].indexOf("=")) <= 0)
			{
                System.err.println("*** Invalid property file format -"
                        + " treating as EOF ***");
				return null;
			}
            str = lines[offset].substring(eq + 1).trim();
			++offset;
			break;
		// In raw key files, each line is one whole key.
		case EzlmKeyDetails.EZLM_FILE_TYPE_KEY:
            str = lines[offset].trim();
            ++offset;
            break;
		}
		
        // The limit is checked before strip, so the white-space inside the key still counts toward
        // it.
        if (str.length() > KEY_MAXLENGTH)
        {
            System.err.println("*** Key length exceeds limit of "
                    + KEY_MAXLENGTH + " characters ***");
            System.exit(2);
        }

		// Strips spaces, newlines and tabs from inside the key before it is returned.
		olist[0] = strip(str);
		olist[1] = new Integer(offset);
		return olist;
    }

    
    /**
     * The isvuser parameter hides the field of the same name; parseInputKey passes audituser. The
     * method returns the parsed key, or null after printing why.
     */
    static EzLicenseFullInfo parseKey(String key, String isvuser)
	{
        String errMsg = null;
		EzLicenseFullInfo elic = new EzLicenseFullInfo();
		try
		{
			elic.parseLicenseKey(key, Crypt.decode("dyAuYCM/bV==",
					"C/MxCuUtEOw8F5==", "fuwar"));

			// A key created by the given user or by "eval" is accepted. Any other creator raises
			// the invalid host/user exception, so the catch below can report that this user may
			// not audit the key.
			if (!elic.getCreatorUsername().equals(isvuser)
					&& !elic.getCreatorUsername().equals("eval"))
			{
				EzLicExceptionBase.throwLicenseException(EzLicExceptionBase.INVALID_HOST_USER_NET, null);
			}
		}
        catch(Exception e)
		{
            // Only the host/user exception gets the authorization message; any other failure is
            // reported as an invalid key, and the exception text is added in both cases.
            errMsg = e instanceof EzLicExceptionInvalidHostUserNet
                    ? "The EasyLicenser user name '" + isvuser
                    + "' is not authorized to audit this key"
                    : "License key is invalid";
			
			errMsg += ". Details: " + e.getMessage();
			System.err.println(errMsg);
		}

        return errMsg == null ? elic :  null;
	}
    
    /**
     * Removes all white-space from a string
     *
     * @param str String to be processed and returned
     * @return Processed string
     */
    static String strip(String str)
    {
        String result = "";
        try
        {
            // Tokens split on space, newline and tab are joined, so "AB C\tD" becomes "ABCD";
            // carriage returns and other white-space are kept.
            StringTokenizer tk = new StringTokenizer(str, " \n\t");
            while (tk.hasMoreTokens())
            {
                String t = tk.nextToken();
                result += t;
            }
        }
        catch (Exception e)
        {  
            System.err.println("*** Got exception: " + e.getMessage());
        }

        return result;
    }

	/**
	 * Builds generatedKey in one of two ways: a fresh key that copies each field from parsedKey
	 * unless an option replaced it, or a chained key derived from the source key string. Both
	 * paths then set the same options, cookie and custom key.
	 */
	static void generateClonedKey()
	{
		String prodname = parsedKey.getProductName();
		String apppwd = parsedKey.getAppPwd();
        if (options == null)
			options = parsedKey.getOptions();
		// Only the chained path uses the split list; for example, "a=1;b=2" becomes two entries.
		String[] optsVector = options == null ? null : options.split(";");

		// These defaults serve non-Orion keys; both Orion paths replace them with the service name
		// and a fixed cookie.
		String cookie = customCookie == null ? parsedKey.getCustomCookie() : customCookie;
		String key_info = customKey == null ? parsedKey.getCustomKey() : customKey;

		try
		{
			if (!doChaining)
			{
				generatedKey = new EzLicenseFullInfo();
				generatedKey.setLicenseModelCode(parsedKey.getLicenseModelCode());
				generatedKey.setLicenseTypeCode(parsedKey.getLicenseTypeCode());
				// Without -n, usageLimit is still -1, so the source key's usage value is copied.
				generatedKey.setUsageValue(usageLimit > 0 ? usageLimit : parsedKey.getUsageValue());
				// With no -x, the source date is kept. With -x0, notTimeLimited makes this pass
				// null, meaning no expiration. With -x30, the computed date is passed.
				generatedKey.setExpirationDate(expDate == null && !notTimeLimited
						? parsedKey.getExpirationDate() : expDate);
				// With no -m, the source quota is kept. With -m-1, quota is -1 and notQuotaLimited
				// is true, so -1 is passed to turn metering off.
				generatedKey.setQuotaValue(quota <= 0 && !notQuotaLimited
						? parsedKey.getQuotaValue() : quota);
                generatedKey.setOptions(options != null ? options : parsedKey.getOptions());
				
				// These are the same model and type codes that parseInputKey tests for Orion keys.
				boolean isOrion = generatedKey.getLicenseModelCode() == 1
						&& generatedKey.getLicenseTypeCode() == 3;
				if (isOrion)
				{
					// Orion keys carry the service name in the custom key
					key_info = svcname == null ? parsedKey.getCustomKey() : "service=" + svcname;
					generatedKey.setCustomKey(key_info);
					// Every Orion key produced here gets this fixed cookie, whatever the source
					// key carried.
					cookie = "license-server=none";
					generatedKey.setCustomCookie(cookie);
				}
				else
				{
					generatedKey.setCustomKey(customKey == null ? parsedKey.getCustomKey() : customKey);
					generatedKey.setCustomCookie(customCookie == null ? parsedKey.getCustomCookie() : customCookie);
				}
				generatedKey.setEndCustomerCompanyName(companyName == null
						? parsedKey.getEndCustomerCompanyName() : companyName);
                generatedKey.setProductName(parsedKey.getProductName());
				generatedKey.setEnforce(enforceSpecified ? enforce : parsedKey.getEnforce());
				
				// One Date supplies both creation fields, so the date and the millisecond
				// timestamp agree.
				Date d = new Date();
				generatedKey.setCreationDate(d);
				generatedKey.setCreationTimestamp(d.getTime());
				generatedKey.setCreatorUsername(isvuser);
				generatedKey.setUserHostNetName(userhostName == null
						? parsedKey.getUserHostNetName() : userhostName);
				// The source key's application password goes into the new key, so the clone is
				// tied to the same application as the source.
				generatedKey.generateKey(isvuser, "ckHlf0fjai==", null, false,
						parsedKey.getAppPwd());
			}
			else
			{
				// Without -n the source's limit is kept.
				if (usageLimit < 0)
					usageLimit = parsedKey.getUsageValue();
				// The new limit may not fall below the source's. For a source limit of 50 and
				// -n100, generateChainedKey receives 100 - 50 = 50; without -n, it receives 0.
				if (usageLimit < parsedKey.getUsageValue())
				{
					System.err.println("*** For chaining, new concurrent limit"
                            + " must be at or above the previous limit of "
							+ parsedKey.getUsageValue() + ".");
					System.err.println("You specified " + usageLimit);
					System.exit(2);
				}

				// Here -1 stands for "no quota" only when notQuotaLimited is set; otherwise the
				// source quota is kept.
				if (quota < 0)
					quota = notQuotaLimited ? -1 : parsedKey.getQuotaValue();
				// Without -x, the source expiration is kept, and -x0 gives null, meaning no
				// expiration.
				if (expDate == null)
					expDate = notTimeLimited ? null : parsedKey.getExpirationDate();
				// The chained key is built from the source key string, the user, the product name
				// and application password, the increase in usage and the new limits and options.
				generatedKey = EzLicenseFullInfo.generateChainedKey(parsedKey.getLicenseKey(), isvuser,
					prodname, apppwd, usageLimit - parsedKey.getUsageValue(), true, expDate, true, quota,
					optsVector);
				
				// Chained keys are always Orion keys here, so the service name and cookie follow
				// the Orion rules used in the fresh-key path.
				key_info = svcname == null ? parsedKey.getCustomKey() : "service=" + svcname;
				cookie = "license-server=none";
			}
			
			// On the fresh-key path, this rewrites the same values set above; on the chained path,
			// it is the only place they are set. options may be null if neither -o nor the source
			// key gave options.
			generatedKey.setOptions(options);
			generatedKey.setCustomCookie(cookie);
			generatedKey.setCustomKey(key_info);
		}
		catch (EzLicExceptionBase e)
		{
            // Any licensing exception during generation ends the run with status 1 before
            // publishKey is reached.
            System.err.println("*** Error generating license key ***");
            System.err.println("Details: " + e.getMessage());
			System.exit(1);
		}
	}

    /**
     * Only the key record, with the XML header and trailer when asked, goes to standard output.
     * Any failure while formatting it exits with status 1.
     */
    static void publishKey(int outformat)
	{
		try
		{
			// The header and trailer are printed only when the -F spelling asked for them, so
			// several outputs can be joined into one XML key list.
			if (doXmlHeader)
				System.out.println("<?xml version=\"1.0\"?>\n<key-list>");
			// UtilExportManager.createRecord formats generatedKey in the chosen export format;
			// only this record and the optional XML lines go to standard output.
			System.out.println(UtilExportManager.createRecord(generatedKey,
					outformat));
			if (doXmlTrailer)
				System.out.println("</key-list>");
		}
		catch (Throwable t)
		{
            System.err.println("*** Error creating key record.\nException: "
                + t.getClass().getName() + "\n"
                + "Message: " + t.getMessage());
			System.exit(1);
		}
	}
}
