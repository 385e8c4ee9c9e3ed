/*
 * Prints a fixed product name and build number to standard output when run as a program, ignoring
 * its arguments.
 */
package com.starmicronics.utility;

//***********************************************************************
public class Version {
//-----------------------------------------------------------------------
public static void main(String args[]) {
  System.out.println("com.starmicronics.starjavapos - version 1013009 - Dec 20, 2015");
}
//-----------------------------------------------------------------------
}
//***********************************************************************
