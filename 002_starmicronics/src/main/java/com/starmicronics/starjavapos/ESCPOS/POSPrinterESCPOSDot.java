/*
 * Runs the StarLine dot printer setup with an ESC/POS command builder. The base thermal
 * constructor calls the overridden createPrintMethods while it builds the service, and the device
 * description is replaced once the parent constructors return.
 */
package com.starmicronics.starjavapos.ESCPOS;

import com.starmicronics.starjavapos.Star.POSPrinterStarDot;
import com.starmicronics.utility.POSPrinter.CommandCreator;
import com.starmicronics.utility.POSPrinter.ESCPOS.CommandESCPOSDot;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Dot receipt printer in ESC/POS emulation: the StarLine dot printer service sending ESC/POS
 * commands.
 */
public class POSPrinterESCPOSDot extends POSPrinterStarDot {

    public POSPrinterESCPOSDot(final JposEntry jposEntry, final boolean[] claimLock) throws JposException {
        super(jposEntry, claimLock);
        // Set after super returns, so it overwrites the descriptions written by the thermal and
        // dot constructors.
        m_physicalDeviceDescription = "ESC/POS dot printer";
    }

    /**
     * Called from inside the base thermal constructor after the dot font has been created, so
     * m_recPrinterFont and m_recMapMode are already set when they are passed here.
     */
    protected CommandCreator createPrintMethods(JposEntry jposEntry) {
        return new CommandESCPOSDot(m_recPrinterFont, m_recMapMode, jposEntry);
    }
}
