/*
 * Stand-in for the key runtime's Crypt, which this project does not have. It decodes nothing:
 * decode hands back its first argument as it is. The tools pass its result as the key password,
 * which the key runtime here neither decodes nor checks.
 */
package com.vs.ezlicrun;

public class Crypt
{
  public static String decode( String s, String k, String seed )
  {
    return s;
  }
}
