package com.starmicronics.starjavapos.ESCPOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

/** The ESC/POS drawer pulse and MICR read result. */
public class ESCPOSServiceTest {

    private static JposEntry entry() {
        JposEntry entry = new SimpleEntry();
        entry.addProperty("portName", "escpos-service-test");
        entry.addProperty("portSettings", "");
        entry.addProperty("format", "E13B");
        return entry;
    }

    @Test
    public void drawerPulseFollowsTheEntry() throws Exception {
        JposEntry entry = entry();
        entry.addProperty("firePulseWidth", Long.valueOf(100));
        entry.addProperty("sleepPulseWidth", Long.valueOf(600));
        assertArrayEquals(new byte[] {0x1B, 0x70, 0x00, 50, (byte) 255},
                          new CashDrawerESCPOSService(entry, new boolean[1]).drawerOpenCommand());
        entry.addProperty("controlPrimaryDrawer", Boolean.FALSE);
        assertEquals(1, new CashDrawerESCPOSService(entry, new boolean[1]).drawerOpenCommand()[2]);
    }

    @Test
    public void micrReadResultBecomesRawData() throws Exception {
        MICRESCPOSService micr = new MICRESCPOSService(entry(), new boolean[1]);
        byte[] reply = "_\0A123456789A 12345678C 0101\0".getBytes("ISO-8859-1");
        assertEquals("t123456789t 12345678o 0101", micr.parseMicrReply(reply, reply.length));

        byte[] failed = "_\u0001\0".getBytes("ISO-8859-1");
        assertNull(micr.parseMicrReply(failed, failed.length));
        byte[] garbled = "_\0A12?45\0".getBytes("ISO-8859-1");
        assertNull(micr.parseMicrReply(garbled, garbled.length));
        assertNull(micr.parseMicrReply(new byte[100], 0));
    }
}
