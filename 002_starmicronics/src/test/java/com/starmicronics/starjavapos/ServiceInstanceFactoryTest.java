/*
 * These tests build a POSPrinter JposEntry and pass it to ServiceInstanceFactory.createInstance.
 * Each entry it cannot serve must be refused with JPOS_E_NOSERVICE.
 */
package com.starmicronics.starjavapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.simple.SimpleEntry;

import org.junit.Test;

/** The factory's rejections of printer entries it cannot serve. */
public class ServiceInstanceFactoryTest {

    /**
     * A null argument leaves that property out of the entry altogether.
     */
    private static void assertRejected(String model, String emulation, String dbcs) {
        JposEntry entry = new SimpleEntry();
        entry.addProperty("deviceCategory", "POSPrinter");
        entry.addProperty("portName", "factory-test");
        entry.addProperty("portSettings", "");
        if (null != model) { entry.addProperty("model", model); }
        if (null != emulation) { entry.addProperty("emulation", emulation); }
        if (null != dbcs) { entry.addProperty("DBCS", dbcs); }
        try {
            new ServiceInstanceFactory().createInstance("factory-test", entry);
            fail("the entry is rejected");
        } catch (JposException e) {
            assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
        }
    }

    @Test
    public void entriesItCannotServeAreRejected() {
        // The cases are: no model, an unknown model, an unknown emulation, HSP7000 with ESC/POS,
        // and TSP700II with UTF-8 as the DBCS value.
        assertRejected(null, "StarLine", null);
        assertRejected("NO-SUCH-MODEL", "StarLine", null);
        assertRejected("TSP700II", "OTHER", null);
        assertRejected("HSP7000", "ESC/POS", null);
        assertRejected("TSP700II", "StarLine", "UTF-8");
    }
}
