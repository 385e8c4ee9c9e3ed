/*
 * These tests read checks through the JavaPOS MICR control for the StarLine and ESC/POS reader
 * entries. The port's status reply says whether a check is in the slip. insertAndRead moves that
 * status from empty to inserted around beginInsertion, then queues the reader's reply before
 * endInsertion. Data and error events arrive on other threads and are collected into synchronized
 * lists, which the tests poll. They then check the parsed fields, the NODATA errors for unreadable
 * or blockless replies, and the timeouts of the insertion and removal waits.
 */
package com.starmicronics.starjavapos;

import static com.starmicronics.starjavapos.JobTestSupport.assertForeverClaimWaits;
import static com.starmicronics.starjavapos.JobTestSupport.device;
import static com.starmicronics.starjavapos.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.List;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.MICR;
import jpos.MICRConst;
import jpos.events.ErrorEvent;

import org.junit.After;
import org.junit.Test;

/** The MICR readers of the shipped jpos.xml, through the JavaPOS MICR control. */
public class MICRJobsTest {

    private final MICR m_micr = new MICR();
    private final List<Integer> m_data = new Vector<Integer>();
    private final List<ErrorEvent> m_errors = new Vector<ErrorEvent>();

    /** A status whose raw reply says whether a check is in the slip. */
    private static StarPrinterStatus check(boolean inserted) {
        StarPrinterStatus status = new StarPrinterStatus();
        // Byte 6 of a nine-byte raw reply carries the check flag. 0x00 reads as inserted and 0x60
        // as not inserted.
        status.rawLength = 9;
        status.raw = new byte[9];
        status.raw[6] = (byte) (inserted ? 0x00 : 0x60);
        return status;
    }

    /** Inserts a check whose reader answers with the given reply, and reads it. */
    private StarIOPort insertAndRead(String logicalName, String reply) throws Exception {
        StarIOPort port = device(logicalName);
        // The test starts with no check present, then sets an inserted check only once the control
        // is enabled.
        port.setStatus(check(false));
        m_micr.addDataListener(e -> m_data.add(e.getStatus()));
        m_micr.addErrorListener(e -> m_errors.add(e));
        m_micr.open(logicalName);
        m_micr.claim(1000);
        m_micr.setDeviceEnabled(true);
        m_micr.setDataEventEnabled(true);
        // The check is already in, so the forever wait in beginInsertion can return.
        port.setStatus(check(true));
        m_micr.beginInsertion(JposConst.JPOS_FOREVER);
        // The reply is queued just before endInsertion, the step after which the test waits for
        // data or error events.
        port.queueRead(reply.getBytes("ISO-8859-1"));
        m_micr.endInsertion();
        return port;
    }

    @After
    public void close() throws Exception {
        // Close is called only if the control is not already closed, because a test may already
        // have closed it.
        if (JposConst.JPOS_S_CLOSED != m_micr.getState()) {
            m_micr.close();
        }
    }

    private void readCheck(String logicalName, String reply) throws Exception {
        StarIOPort port = insertAndRead(logicalName, reply);
        waitFor(() -> !m_data.isEmpty());
        // The raw data keeps the t and o symbols. The transit number is read between the two t
        // symbols, the account number before the o, and the serial number after it.
        assertEquals("t123456789t12345678o0101", m_micr.getRawData());
        assertEquals("123456789", m_micr.getTransitNumber());
        assertEquals("45678", m_micr.getBankNumber());
        assertEquals("12345678", m_micr.getAccountNumber());
        assertEquals("0101", m_micr.getSerialNumber());
        assertEquals(MICRConst.MICR_CT_PERSONAL, m_micr.getCheckType());

        // Clearing the check flag lets the removal wait finish.
        port.setStatus(check(false));
        m_micr.beginRemoval(JposConst.JPOS_FOREVER);
        m_micr.endRemoval();
    }

    @Test(timeout = 30000)
    public void starLineReaderReadsACheck() throws Exception {
        // The StarLine reply uses T and O, which appear in the raw data as t and o.
        readCheck("MICR", "\u001b,T123456789T12345678O0101\n\0");
    }

    @Test(timeout = 30000)
    public void escPosReaderReadsACheck() throws Exception {
        // The ESC/POS reply uses A and C where the raw data shows t and o.
        readCheck("ESCPOSMICR", "_\0A123456789A12345678C0101\0");
    }

    @Test(timeout = 30000)
    public void unreadableCheckGivesAnErrorEvent() throws Exception {
        // The X in the field cannot be read, so the result is a NODATA error event and empty raw
        // data.
        StarIOPort port = insertAndRead("MICR", "\u001b,T12X\n\0");
        waitFor(() -> !m_errors.isEmpty());
        assertEquals(MICRConst.JPOS_EMICR_NODATA, m_errors.get(0).getErrorCodeExtended());
        assertEquals("", m_micr.getRawData());

        // a reply without any MICR block
        port.queueRead("no block".getBytes("ISO-8859-1"));
        // A second endInsertion with a reply that has no MICR block gives a second NODATA error.
        m_micr.endInsertion();
        waitFor(() -> 2 == m_errors.size());
        assertEquals(MICRConst.JPOS_EMICR_NODATA, m_errors.get(1).getErrorCodeExtended());
    }

    /** A wait of 1000 ms ends with a timeout, and not much later. */
    private static void assertTimesOut(JposException e, long start) {
        assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
        // The 1500 ms bound allows 500 ms beyond the 1000 ms timeout.
        assertTrue(System.currentTimeMillis() - start < 1500);
    }

    @Test(timeout = 30000)
    public void insertionAndRemovalWaitsTimeOut() throws Exception {
        StarIOPort port = device("MICR");
        port.setStatus(check(false));
        m_micr.open("MICR");
        m_micr.claim(1000);
        m_micr.setDeviceEnabled(true);
        long start = System.currentTimeMillis();
        try {
            // No check is in, so the 1000 ms insertion wait must end with a timeout.
            m_micr.beginInsertion(1000);
            fail("no check is inserted");
        } catch (JposException e) {
            assertTimesOut(e, start);
        }
        port.setStatus(check(true));
        // With the check inserted, beginRemoval times out because the status still shows the check
        // present.
        m_micr.beginInsertion(JposConst.JPOS_FOREVER);
        start = System.currentTimeMillis();
        try {
            m_micr.beginRemoval(1000);
            fail("the check is not taken out");
        } catch (JposException e) {
            assertTimesOut(e, start);
        }
    }

    @Test(timeout = 30000)
    public void claimWithoutTimeoutWaitsForTheRelease() throws Exception {
        assertForeverClaimWaits(new MICR(), new MICR(), "MICR");
    }
}
