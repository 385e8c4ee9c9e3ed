/*
 * These tests run each printer entry of jpos.xml through the JavaPOS POSPrinter control and
 * compare the bytes that reach the device. enable attaches listeners, opens, claims and enables
 * the control, then clears the bytes written so far. Each test then prints, cuts or runs a
 * transaction and matches hex text against the expected commands. Other tests use the port status,
 * such as an open cover, an empty paper roll or slip form flags, to drive the error paths. These
 * cover refused prints, a failed transaction end that keeps its data, asynchronous errors and slip
 * insertion and removal. The @After method closes the control if a test left it open.
 */
package com.starmicronics.starjavapos;

import static com.starmicronics.starjavapos.JobTestSupport.assertContains;
import static com.starmicronics.starjavapos.JobTestSupport.assertForeverClaimWaits;
import static com.starmicronics.starjavapos.JobTestSupport.device;
import static com.starmicronics.starjavapos.JobTestSupport.hex;
import static com.starmicronics.starjavapos.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;

import org.junit.After;
import org.junit.Test;

/** Each printer of the shipped jpos.xml, through the JavaPOS POSPrinter control. */
public class PrinterJobsTest {

    /**
     * Output-complete IDs and status-update codes arrive on event threads, so Vectors hold them
     * and the tests poll with waitFor.
     */
    private final POSPrinter m_printer = new POSPrinter();
    private final List<Integer> m_completed = new Vector<Integer>();
    private final List<Integer> m_statuses = new Vector<Integer>();

    /**
     * Listeners are added before open so that no event from the enable is missed. takeWritten then
     * drops the bytes written during enabling.
     */
    private StarIOPort enable(String logicalName) throws Exception {
        StarIOPort port = device(logicalName);
        m_printer.addOutputCompleteListener(e -> m_completed.add(e.getOutputID()));
        m_printer.addStatusUpdateListener(e -> m_statuses.add(e.getStatus()));
        m_printer.open(logicalName);
        m_printer.claim(1000);
        m_printer.setDeviceEnabled(true);
        port.takeWritten();
        return port;
    }

    @After
    public void close() throws Exception {
        if (JposConst.JPOS_S_CLOSED != m_printer.getState()) {
            m_printer.close();
        }
    }

    /** Prints a bold line and cuts, and returns what the device received. */
    private String printAndCut(String logicalName, int percentage) throws Exception {
        StarIOPort port = enable(logicalName);
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|bCTotal\n");
        // On the StarLine thermal entry, 100 % is expected as 1B 64 00. On the dot entry, 50 % is
        // expected as 1B 64 01.
        m_printer.cutPaper(percentage);
        return hex(port.takeWritten());
    }

    @Test
    public void thermalPrinterPrintsCutsAndCompletesAsyncOutput() throws Exception {
        String bytes = printAndCut("ThermalPrinter", 100);
        assertContains(bytes, "1B 45 54 6F 74 61 6C 0A ");
        assertContains(bytes, "1B 64 00 ");
        assertTrue(m_printer.getCapRecPapercut() && m_printer.getCapRecBarCode());
        // 120 dots to the cutter at 32 dots a line take 4 lines
        assertEquals(4, m_printer.getRecLinesToPaperCut());

        // In async mode printNormal returns at once. The output ID is read right after the call,
        // and the test waits until an output-complete event carries that ID.
        m_printer.setAsyncMode(true);
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "async\n");
        int outputID = m_printer.getOutputID();
        waitFor(() -> m_completed.contains(outputID));
    }

    @Test
    public void thermalPrinterHoldsATransactionWithLogoAndBitmap() throws Exception {
        File bitmap = File.createTempFile("stripe", ".bmp");
        bitmap.deleteOnExit();
        // The 16 by 8 image has its top four rows painted. The bottom four keep the image's
        // initial zero (black) pixels.
        BufferedImage image = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 16, 4);
        ImageIO.write(image, "bmp", bitmap);

        StarIOPort port = enable("ThermalPrinter");
        m_printer.setLogo(POSPrinterConst.PTR_L_TOP, "LOGO\n");
        m_printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|tLitem\n");
        m_printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bitmap.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
        // Inside a transaction, nothing but 00 bytes may reach the device until the transaction
        // ends.
        assertEquals("", hex(port.takeWritten()).replace("00 ", ""));
        // Ending the transaction sends the logo, the item text and the bitmap together.
        m_printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
        String bytes = hex(port.takeWritten());
        assertContains(bytes, "4C 4F 47 4F 0A ");
        assertContains(bytes, "69 74 65 6D 0A ");
        // 4 blank rows, then 4 black rows whose band is padded with white
        assertContains(bytes, "1B 49 04 1B 58 10 00 F0 00 00 F0 00 00 ");
        try {
            // Mark feed is not supported on this model, so the call must fail with JPOS_E_ILLEGAL.
            m_printer.markFeed(POSPrinterConst.PTR_MF_TO_NEXT_TOF);
            fail("this model has no mark feed");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        }

        // an uncompressed BMP may leave its image size field 0
        RandomAccessFile file = new RandomAccessFile(bitmap, "rw");
        // Offset 34 is the image-size field of the BMP info header. Four zero bytes clear it, and
        // the same band bytes must still be printed.
        file.seek(34);
        file.write(new byte[4]);
        file.close();
        m_printer.printBitmap(POSPrinterConst.PTR_S_RECEIPT, bitmap.getPath(), POSPrinterConst.PTR_BM_ASIS, POSPrinterConst.PTR_BM_LEFT);
        assertContains(hex(port.takeWritten()), "1B 49 04 1B 58 10 00 F0 00 00 F0 00 00 ");
    }

    @Test
    public void thermalPrinterKeepsUnknownEscapesAndSkipsUnsetBitmaps() throws Exception {
        StarIOPort port = enable("ThermalPrinter");
        // ESC x is not a JavaPOS escape, so it must pass through unchanged between the two lines.
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "ab\n\u001bxcd\n");
        assertContains(hex(port.takeWritten()), "61 62 0A 1B 78 63 64 0A ");
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|1Bend\n");
        assertContains(hex(port.takeWritten()), "65 6E 64 0A ");
    }

    @Test
    public void dotPrinterPrintsTwoColoursAndCuts() throws Exception {
        StarIOPort port = enable("DotPrinter");
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "\u001b|bCTotal\u001b|2rCred\n");
        m_printer.cutPaper(50);
        String bytes = hex(port.takeWritten());
        assertContains(bytes, "1B 45 54 6F 74 61 6C 1B 34 72 65 64 0A ");
        assertContains(bytes, "1B 64 01 ");
        // The 2-colour capability must be reported on the dot entry.
        assertTrue(m_printer.getCapRec2Color());
    }

    @Test
    public void hybridPrinterPrintsReceiptAndSlip() throws Exception {
        StarIOPort port = enable("HybridPrinter");
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "receipt\n");
        assertContains(hex(port.takeWritten()), "72 65 63 65 69 70 74 0A ");

        StarPrinterStatus inserted = new StarPrinterStatus();
        // A set slipBOF is what the control reads as a form inserted in the slip.
        inserted.slipBOF = true;
        port.setStatus(inserted);
        m_printer.beginInsertion(2000);
        m_printer.endInsertion();
        m_printer.printNormal(POSPrinterConst.PTR_S_SLIP, "slip\n");
        String bytes = hex(port.takeWritten());
        // The slip station's command prefix must come ahead of the slip text.
        assertContains(bytes, "1B 2B 41 33 ");
        assertContains(bytes, "73 6C 69 70 0A ");

        // A cleared status means the form is taken out, so beginRemoval returns within its 2000
        // ms.
        port.setStatus(new StarPrinterStatus());
        m_printer.beginRemoval(2000);
        m_printer.endRemoval();
    }

    @Test
    public void hybridTransactionKeepsItsDataWhenItsEndFails() throws Exception {
        StarIOPort port = enable("HybridPrinter");
        m_printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_TRANSACTION);
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "kept\n");
        StarPrinterStatus coverOpen = new StarPrinterStatus();
        coverOpen.coverOpen = true;
        // With the cover open, ending the transaction fails with JPOS_EPTR_COVER_OPEN.
        port.setStatus(coverOpen);
        try {
            m_printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
            fail("the cover is open");
        } catch (JposException e) {
            assertEquals(POSPrinterConst.JPOS_EPTR_COVER_OPEN, e.getErrorCodeExtended());
        }
        port.setStatus(new StarPrinterStatus());
        // Bytes from the failed attempt are discarded, so the match below sees only the retried
        // end.
        port.takeWritten();
        // A retry after the cover closes must still send "kept", so the failed end did not drop
        // the transaction's data.
        m_printer.transactionPrint(POSPrinterConst.PTR_S_RECEIPT, POSPrinterConst.PTR_TP_NORMAL);
        assertContains(hex(port.takeWritten()), "6B 65 70 74 0A ");
    }

    @Test
    public void escPosThermalPrinterSendsEscPos() throws Exception {
        String bytes = printAndCut("ESCPOSThermalPrinter", 100);
        // ESC @ must appear, and a 100 % cut is expected as GS V 0.
        assertContains(bytes, "1B 40 ");
        assertContains(bytes, "1B 45 01 54 6F 74 61 6C 0A ");
        assertContains(bytes, "1D 56 00 ");
    }

    @Test
    public void escPosDotPrinterSendsEscPos() throws Exception {
        String bytes = printAndCut("ESCPOSDotPrinter", 50);
        assertContains(bytes, "1B 45 01 54 6F 74 61 6C 0A ");
        // A 50 % cut on the ESC/POS dot entry is expected as GS V 1.
        assertContains(bytes, "1D 56 01 ");
    }

    @Test
    public void converterEntryPrintsThroughTheConverter() throws Exception {
        String bytes = printAndCut("ConverterPrinter", 100);
        // The converter entry must produce the StarLine form of bold, ESC E without the 01 that
        // ESC/POS adds.
        assertContains(bytes, "1B 45 54 6F 74 61 6C 0A ");
    }

    /** Prints asynchronously with the cover open, so that the output fails. */
    private void failAsyncOutput(StarIOPort port) throws Exception {
        // Async mode makes the failure surface as an error event rather than as an exception from
        // printNormal.
        m_printer.setAsyncMode(true);
        StarPrinterStatus coverOpen = new StarPrinterStatus();
        coverOpen.coverOpen = true;
        port.setStatus(coverOpen);
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "lost\n");
    }

    @Test(timeout = 30000)
    public void asyncErrorThatTheListenerOnlyReadsIsClearedAndOutputGoesOn() throws Exception {
        List<Integer> responses = new Vector<Integer>();
        // The listener only records the response and never changes it, so the test expects the
        // default, JPOS_ER_CLEAR.
        m_printer.addErrorListener(e -> responses.add(e.getErrorResponse()));
        StarIOPort port = enable("ThermalPrinter");
        failAsyncOutput(port);
        waitFor(() -> !responses.isEmpty());
        assertEquals(JposConst.JPOS_ER_CLEAR, (int) responses.get(0));
        port.setStatus(new StarPrinterStatus());
        // Once the status is cleared, a later async print must complete. This shows the cleared
        // error did not stop output.
        m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "next\n");
        int outputID = m_printer.getOutputID();
        waitFor(() -> m_completed.contains(outputID));
        m_printer.setDeviceEnabled(false);
    }

    @Test(timeout = 30000)
    public void closeEndsAnAsyncErrorHeldByFrozenEvents() throws Exception {
        StarIOPort port = enable("ThermalPrinter");
        // With events frozen, the error event is held back, so the control stays in JPOS_S_ERROR.
        m_printer.setFreezeEvents(true);
        failAsyncOutput(port);
        waitFor(() -> JposConst.JPOS_S_ERROR == m_printer.getState());
        // Close must end the held error. After it, a fresh open and an immediate claim(0) succeed,
        // which shows the earlier claim was freed.
        m_printer.close();
        m_printer.open("ThermalPrinter");
        m_printer.claim(0);
    }

    @Test(timeout = 30000)
    public void claimWithoutTimeoutWaitsForTheRelease() throws Exception {
        assertForeverClaimWaits(new POSPrinter(), new POSPrinter(), "ThermalPrinter");
    }

    /**
     * Prints one line and expects a JposException with exactly these error and extended codes.
     */
    private void assertRefused(int errorCode, int extendedCode) {
        try {
            m_printer.printNormal(POSPrinterConst.PTR_S_RECEIPT, "text\n");
            fail("printing is refused");
        } catch (JposException e) {
            assertEquals(errorCode, e.getErrorCode());
            assertEquals(extendedCode, e.getErrorCodeExtended());
        }
    }

    @Test
    public void printingIsRefusedUnlessClaimedEnabledAndReady() throws Exception {
        // Each condition is removed in turn. The expected order is not claimed, then disabled,
        // then cover open, then receipt empty.
        StarIOPort port = device("ThermalPrinter");
        m_printer.addStatusUpdateListener(e -> m_statuses.add(e.getStatus()));
        m_printer.open("ThermalPrinter");
        assertRefused(JposConst.JPOS_E_NOTCLAIMED, 0);
        m_printer.claim(1000);
        assertRefused(JposConst.JPOS_E_DISABLED, 0);
        m_printer.setDeviceEnabled(true);

        StarPrinterStatus coverOpen = new StarPrinterStatus();
        coverOpen.coverOpen = true;
        port.setStatus(coverOpen);
        // The cover-open refusal is checked before waiting for the matching status event.
        assertRefused(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN);
        waitFor(() -> m_statuses.contains(POSPrinterConst.PTR_SUE_COVER_OPEN));

        StarPrinterStatus paperEmpty = new StarPrinterStatus();
        paperEmpty.receiptPaperEmpty = true;
        port.setStatus(paperEmpty);
        // For the empty receipt roll, the status event is awaited first, and only then is the
        // print refused.
        waitFor(() -> m_statuses.contains(POSPrinterConst.PTR_SUE_REC_EMPTY));
        assertRefused(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY);
        // The status is reset so the device is left ready.
        port.setStatus(new StarPrinterStatus());
    }
}
