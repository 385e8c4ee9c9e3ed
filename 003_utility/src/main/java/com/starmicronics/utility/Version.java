/*
 * Prints one fixed identification line to standard output when run.
 */
package com.starmicronics.utility;

public class Version{
    public static void main(String[] args){
        System.out.println("com.starmicronics.starjavapos - version 1013008 - Jan 20, 2015");
    }
}
