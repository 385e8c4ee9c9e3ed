package com.starmicronics.utility;

/**
 * Prints a fixed version string for the component.
 */
public class Version {

  /**
   * Prints out the component name, version and release date.
   *
   * @param args
   * Command line arguments: unused.
   */
  public static void main(
      final String[] args) {
    System.out.println("com.starmicronics.starjavapos - version 1013016 - May 1, 2025");
  }
}
