/*
 * These tests call the ESC/POS command builder directly. One feeds it a JavaPOS escape string for
 * station 2. Others ask it for cuts at several percentages and for barcodes of several
 * symbologies. The byte arrays it returns are concatenated into hex text and matched against the
 * expected commands. Invalid input must raise JPOS_E_ILLEGAL.
 */
package com.starmicronics.utility.POSPrinter.ESCPOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.Star.PrinterFontStarThermal;
import com.starmicronics.utility.ParsedJposEntry;

import java.io.ByteArrayOutputStream;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

/** The ESC/POS command builder: escape sequences, cuts and barcodes. */
public class CommandESCPOSTest {

    /**
     * The builder uses a 576-dot thermal font with an empty DBCS property.
     */
    private static CommandESCPOS command() {
        JposEntry entry = new SimpleEntry();
        entry.addProperty("DBCS", "");
        return new CommandESCPOS(new PrinterFontStarThermal(576, true, new ParsedJposEntry(entry)), new MapModeConversion(), entry);
    }

    /**
     * Joins every byte array in the list into one stream, then formats each byte as two hex digits
     * and a space.
     */
    private static String hex(List commands) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Object command : commands) {
            byte[] bytes = (byte[]) command;
            all.write(bytes, 0, bytes.length);
        }
        StringBuilder text = new StringBuilder();
        for (byte b : all.toByteArray()) { text.append(String.format("%02X ", b)); }
        return text.toString();
    }

    @Test
    public void escapeSequencesBecomeEscPosCommands() throws Exception {
        // Station 2 is requested. The string holds bold, centre, double size, underline, reverse,
        // the text AB and then a three-line feed.
        String bytes = hex(command().parseEscapeSequences(2, "\u001b|bC\u001b|cA\u001b|4C\u001b|uC\u001b|rvCAB\n\u001b|3lF", false));
        // initialize, code table 0 (ASCII), receipt station, then each sequence in order
        assertTrue(bytes, bytes.startsWith("1B 40 1B 74 00 "));
        assertTrue(bytes, bytes.contains("1B 63 30 02 1B 45 01 1B 61 01 1D 21 11 1B 2D 01 1D 42 01 41 42 0A 1B 64 03 "));
    }

    @Test
    public void eachCutPercentage() throws Exception {
        CommandESCPOS command = command();
        // 100 % is a full cut and 50 % a partial one. The second argument adds feed-and-cut forms
        // 0x41 and 0x42 with a 00 feed.
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x00}, command.paperCutCommand(100, false, true));
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x01}, command.paperCutCommand(50, false, true));
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x41, 0x00}, command.paperCutCommand(100, true, true));
        assertArrayEquals(new byte[] {0x1D, 0x56, 0x42, 0x00}, command.paperCutCommand(50, true, true));
        // A 0 % cut yields no bytes, while a negative percentage is refused.
        assertArrayEquals(new byte[0], command.paperCutCommand(0, false, true));
        try {
            command.paperCutCommand(-1, false, true);
            fail("a negative cut is refused");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }

    @Test
    public void barcodeSymbologiesMapToTheirSystems() throws Exception {
        CommandESCPOS command = command();
        // Each pair maps a JavaPOS symbology to the value m expected in GS k m n.
        int[][] systems = {
            {POSPrinterConst.PTR_BCS_UPCA, 65}, {POSPrinterConst.PTR_BCS_JAN13, 67},
            {POSPrinterConst.PTR_BCS_Code39, 69}, {POSPrinterConst.PTR_BCS_Code128, 73},
        };
        String[] data = {"01234567890", "012345678901", "CODE39", "{B128"};
        for (int i = 0; i < systems.length; i++) {
            String bytes = hex(command.barCodeCommand(data[i], systems[i][0], 80, 300, POSPrinterConst.PTR_BC_CENTER, POSPrinterConst.PTR_BC_TEXT_BELOW));
            // The byte after m must be the data length. For example, "CODE39" gives 69 (0x45) and
            // length 6, so 1D 6B 45 06.
            assertTrue(bytes, bytes.contains(String.format("1D 6B %02X %02X ", systems[i][1], data[i].length())));
            // A height of 80 becomes GS h 0x50. Text below gives GS H 2, and centre alignment
            // gives ESC a 1.
            assertTrue(bytes, bytes.contains("1D 68 50 ") && bytes.contains("1D 48 02 ") && bytes.contains("1B 61 01 "));
        }
        String qr = hex(command.barCodeCommand("HELLO", POSPrinterConst.PTR_BCS_QRCODE, 80, 300, POSPrinterConst.PTR_BC_LEFT, POSPrinterConst.PTR_BC_TEXT_NONE));
        // The first block's length 08 00 is three header bytes plus the five bytes of HELLO. The
        // second block is the print request.
        assertTrue(qr, qr.contains("1D 28 6B 08 00 31 50 30 48 45 4C 4C 4F 1D 28 6B 03 00 31 51 30 "));
        try {
            // MaxiCode has no mapping and must be refused.
            command.barCodeCommand("1234", POSPrinterConst.PTR_BCS_MAXICODE, 80, 300, POSPrinterConst.PTR_BC_LEFT, POSPrinterConst.PTR_BC_TEXT_NONE);
            fail("an unsupported symbology is refused");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
        try {
            // The letter A in UPC-A data must be refused.
            command.barCodeCommand("12A45678901", POSPrinterConst.PTR_BCS_UPCA, 80, 300, POSPrinterConst.PTR_BC_LEFT, POSPrinterConst.PTR_BC_TEXT_NONE);
            fail("UPC-A takes digits only");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }
    }
}
