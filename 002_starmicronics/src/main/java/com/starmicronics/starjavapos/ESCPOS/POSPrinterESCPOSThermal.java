/*
 * Runs the StarLine thermal printer setup with an ESC/POS command builder. The base constructor
 * calls the overridden createPrintMethods while it builds the service, and the device description
 * is replaced after that constructor returns.
 */
package com.starmicronics.starjavapos.ESCPOS;

import com.starmicronics.starjavapos.Star.POSPrinterStarThermal;
import com.starmicronics.utility.POSPrinter.CommandCreator;
import com.starmicronics.utility.POSPrinter.ESCPOS.CommandESCPOS;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Thermal receipt printer in ESC/POS emulation: the StarLine thermal printer service sending
 * ESC/POS commands.
 */
public class POSPrinterESCPOSThermal extends POSPrinterStarThermal {

    public POSPrinterESCPOSThermal(final JposEntry jposEntry, final boolean[] claimLock) throws JposException {
        super(jposEntry, claimLock);
        // Assigned after super returns, so it replaces the description the thermal constructor
        // wrote.
        m_physicalDeviceDescription = "ESC/POS thermal printer";
    }

    /**
     * Called before this class's constructor body runs, so it can use only state the parent has
     * already set, here the font and the map mode object.
     */
    protected CommandCreator createPrintMethods(JposEntry jposEntry) {
        return new CommandESCPOS(m_recPrinterFont, m_recMapMode, jposEntry);
    }
}
