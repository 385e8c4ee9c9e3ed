/*
 * Checks the exact bytes that the StarLine command builders produce for thermal and dot printers:
 * paper cuts, reverse feed, feeds for blank rows of a bitmap, font choice by line width, and the
 * character set list. The helpers below build each builder from the same set of JposEntry
 * properties. joined flattens a list of commands into one array, so the output of two whole jobs
 * can be compared with one assertion.
 */
package com.starmicronics.utility.POSPrinter.Star;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.ParsedJposEntry;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

/** The StarLine command builders: cuts, reverse feeds, blank bitmap rows and character sets. */
public class CommandStarTest {

    /** An entry holding what the factory writes for a printer with both cuts. */
    private static JposEntry entry() {
        // Each builder in these tests gets these same properties, with both cut flags true and the
        // 18-pin flag false.
        JposEntry entry = new SimpleEntry();
        entry.addProperty("DBCS", "");
        entry.addProperty("fullCut", Boolean.TRUE);
        entry.addProperty("partialCut", Boolean.TRUE);
        entry.addProperty("cap18Pin", Boolean.FALSE);
        return entry;
    }

    private static CommandStarThermal thermal() {
        // One entry object goes to both the font, through ParsedJposEntry, and the command
        // builder, so the two read the same properties.
        JposEntry entry = entry();
        return new CommandStarThermal(new PrinterFontStarThermal(576, true, new ParsedJposEntry(entry)), new MapModeConversion(), entry);
    }

    private static CommandStarDot dot() {
        return new CommandStarDot(new PrinterFontStarDot(210), new MapModeConversion(), entry());
    }

    /**
     * The first pass sums the lengths so that the array is sized exactly, and the second pass
     * copies each command in list order. An element that is not a byte[] throws
     * ClassCastException, and an empty list gives an empty array.
     */
    private static byte[] joined(List commands) {
        int length = 0;
        for (Object command : commands) { length += ((byte[]) command).length; }
        byte[] all = new byte[length];
        int position = 0;
        for (Object command : commands) {
            byte[] bytes = (byte[]) command;
            System.arraycopy(bytes, 0, all, position, bytes.length);
            position += bytes.length;
        }
        return all;
    }

    @Test
    public void eachCutIsACompleteCutCommand() throws Exception {
        CommandStarThermal thermal = thermal();
        // The arguments 100 and 50, with the second argument false or true, give four different
        // last bytes, 0x00 to 0x03.
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x00}, thermal.paperCutCommand(100, false, true));
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x01}, thermal.paperCutCommand(50, false, true));
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x02}, thermal.paperCutCommand(100, true, true));
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x03}, thermal.paperCutCommand(50, true, true));
        // A zero first argument on thermal changes the middle byte rather than the last one.
        assertArrayEquals(new byte[] {0x1B, 0x61, 0x04}, thermal.paperCutCommand(0, true, true));

        CommandStarDot dot = dot();
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x00}, dot.paperCutCommand(100, false, true));
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x01}, dot.paperCutCommand(50, false, true));
        assertArrayEquals(new byte[] {0x1B, 0x64, 0x03}, dot.paperCutCommand(50, true, true));
        // On the dot builder the zero case gives a third sequence, unlike the one from the thermal
        // builder.
        assertArrayEquals(new byte[] {0x1B, 0x4A, 0x48}, dot.paperCutCommand(0, true, true));
    }

    @Test
    public void reverseFeedIsCompleteOnDotAndNothingOnThermal() throws Exception {
        // The count 3 passed in comes back as the last byte of the command.
        assertArrayEquals(new byte[] {0x1B, 0x6A, 0x03}, dot().feedReverseCommand(3, false));
        CommandStarThermal thermal = thermal();
        assertArrayEquals(joined(thermal.parseEscapeSequences(2, "A", false)),
                          joined(thermal.parseEscapeSequences(2, "\u001b|2rFA", false)));
    }

    @Test
    public void blankBitmapRowsBecomeDotRowFeeds() throws Exception {
        // 10 blank rows, one 24-row band with black dots, then 6 blank rows.
        BufferedImage image = new BufferedImage(16, 40, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = image.getGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, 16, 40);
        graphics.setColor(java.awt.Color.BLACK);
        graphics.fillRect(0, 10, 16, 24);
        graphics.dispose();

        List commands = thermal().bitmapCommand(image, -11, -1, 1, 128);
        List<byte[]> feeds = new ArrayList<byte[]>();
        for (Object command : commands) {
            byte[] bytes = (byte[]) command;
            // Only three-byte commands that start with 0x1B 0x49 are kept, and their third byte is
            // read as a row count.
            if ((3 == bytes.length) && (0x1B == bytes[0]) && (0x49 == bytes[1])) { feeds.add(bytes); }
        }
        // Traced: rows 0 to 9 above the band give 10, the band itself gives 24, and rows 34 to 39
        // give 40 − 34 = 6, in that order.
        assertEquals(3, feeds.size());
        assertEquals(10, feeds.get(0)[2]);
        assertEquals(24, feeds.get(1)[2]);
        assertEquals(6, feeds.get(2)[2]);
    }

    @Test
    public void dotFontOfA200DotLineFollowsItsSpacingTable() throws Exception {
        PrinterFontStarDot font = new PrinterFontStarDot(200);
        font.setLineChars(19);
        // On a 200-dot line, 19 characters per line select 0x3a. Calling setLineChars again with
        // 23 replaces that choice with 0x50 on the same font object.
        assertEquals(0x3a, font.getFontSelect());
        font.setLineChars(23);
        assertEquals(0x50, font.getFontSelect());
    }

    @Test
    public void everyListedCharacterSetIsAccepted() throws Exception {
        PrinterFontStarDot font = new PrinterFontStarDot(210);
        String[] characterSets = font.getCharacterSetList().split(",");
        // Every listed set must parse as an integer and be accepted by setCharacterSet. Any
        // exception, including NumberFormatException, fails the test.
        assertEquals(22, characterSets.length);
        for (String characterSet : characterSets) {
            font.setCharacterSet(Integer.parseInt(characterSet));
        }
    }
}
