package com.starmicronics.starjavapos;

import static org.junit.Assert.assertTrue;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

/** The stand-in device behind a logical name of the shipped jpos.xml, and waits on it. */
public class JobTestSupport {

    /** The device of a jpos.xml entry, with a clear status and nothing recorded. */
    public static StarIOPort device(String logicalName) throws Exception {
        StarIOPort port = StarIOPort.getPort("stand-in:" + logicalName, "", 0);
        port.setStatus(new StarPrinterStatus());
        port.takeWritten();
        return port;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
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
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
