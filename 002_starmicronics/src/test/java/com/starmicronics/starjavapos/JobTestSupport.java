package com.starmicronics.starjavapos;

import static org.junit.Assert.assertTrue;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import jpos.BaseControl;
import jpos.JposConst;

/** The stand-in device behind a logical name of the shipped jpos.xml, and waits on it. */
public class JobTestSupport {

    /** The device of a jpos.xml entry, with a clear status and nothing recorded. */
    public static StarIOPort device(String logicalName) throws Exception {
        // The tests rely on this being the port the service opens for the same logical name.
        // Status and recorded bytes set here are what the service sees.
        StarIOPort port = StarIOPort.getPort("stand-in:" + logicalName, "", 0);
        port.setStatus(new StarPrinterStatus());
        // Drop bytes an earlier test left recorded on the same port.
        port.takeWritten();
        return port;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Two upper-case digits and a space per byte, so {0x1B, (byte) 0xF0} gives "1B F0 ".
        // Negative bytes still print as two digits, and the trailing space lets an expected string
        // end on a byte boundary.
        for (byte b : bytes) { text.append(String.format("%02X ", b)); }
        return text.toString();
    }

    public static void assertContains(String text, String part) {
        assertTrue("expected [" + part + "] in [" + text + "]", text.contains(part));
    }

    public interface Condition { boolean holds() throws Exception; }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            // Fails at the ten-second deadline, so the test does not hang until its JUnit timeout.
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Has a second control of a device claim it with JPOS_FOREVER while the first holds the claim,
     * and the first release it a moment later: the claim waits for the release.
     */
    public static void assertForeverClaimWaits(BaseControl holder, BaseControl waiter, String logicalName) throws Exception {
        device(logicalName);
        holder.open(logicalName);
        waiter.open(logicalName);
        try {
            holder.claim(1000);
            Thread releaser = new Thread(() -> {
                try {
                    // The pause lets the waiter enter its JPOS_FOREVER claim before the release.
                    // Without it the claim could succeed at once and prove nothing.
                    Thread.sleep(300);
                    holder.release();
                } catch (Exception e) {
                    // A failure here is not seen by JUnit directly. The waiter then blocks until
                    // the test's timeout.
                    throw new IllegalStateException(e);
                }
            });
            releaser.start();
            waiter.claim(JposConst.JPOS_FOREVER);
            releaser.join();
            assertTrue(waiter.getClaimed());
        } finally {
            waiter.close();
            holder.close();
        }
    }
}
