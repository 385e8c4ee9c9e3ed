/*
 * Captures what Version.main prints by replacing System.out with an in-memory stream. The finally
 * block restores the real stream even if main throws. The test then checks that the text starts
 * with the expected package name and version prefix.
 */
package com.starmicronics.utility;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

    @Test
    public void printsThisPartsVersionLine() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().startsWith("com.starmicronics.starjavapos - version 1013009 - "));
    }
}
