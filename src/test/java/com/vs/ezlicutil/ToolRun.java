package com.vs.ezlicutil;

import com.vs.ezlicgen.EzLicenseFullInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a tool as its user does, in a child java process on the test class path, and keeps its
 * exit status, standard output and standard error.
 */
class ToolRun
{
  static final String  SAMPLE = "src/test/resources/keys.csv";

  int     exit;
  String  out;
  String  err;

  /** command: JVM options, then the main class's simple name, then its arguments. */
  static ToolRun run( String stdin, String... command ) throws Exception
  {
    List<String>  cmd = new ArrayList<>( Arrays.asList
      ( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ) ) );
    for ( String s : command )
      cmd.add( s.startsWith( "Ezlm" ) ? "com.vs.ezlicutil." + s : s );
    File  o = File.createTempFile( "out", ".txt" ), e = File.createTempFile( "err", ".txt" );
    Process  p = new ProcessBuilder( cmd ).redirectOutput( o ).redirectError( e ).start();
    if ( stdin != null )
      p.getOutputStream().write( stdin.getBytes( StandardCharsets.UTF_8 ) );
    p.getOutputStream().close();
    ToolRun  r = new ToolRun();
    r.exit = p.waitFor();
    r.out = Files.readString( o.toPath() );
    r.err = Files.readString( e.toPath() );
    return r;
  }

  /** The raw key of the Nth (1-based) line of the sample export file. */
  static String sampleKey( int n ) throws Exception
  {
    String  line = Files.readAllLines( new File( SAMPLE ).toPath() ).get( n - 1 );
    return line.substring( line.lastIndexOf( ',' ) + 1 );
  }

  static EzLicenseFullInfo parse( String key ) throws Exception
  {
    EzLicenseFullInfo  lic = new EzLicenseFullInfo();
    lic.parseLicenseKey( key.trim(), null );
    return lic;
  }

  static File write( String name, String text ) throws Exception
  {
    File  f = new File( Files.createTempDirectory( "ezlm" ).toFile(), name );
    Files.writeString( f.toPath(), text );
    return f;
  }

  static int count( String s, String part )
  {
    return s.split( java.util.regex.Pattern.quote( part ), -1 ).length - 1;
  }
}
