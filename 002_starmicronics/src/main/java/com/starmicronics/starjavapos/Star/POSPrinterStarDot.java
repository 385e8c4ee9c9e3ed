package com.starmicronics.starjavapos.Star;

import com.starmicronics.utility.POSPrinter.CommandCreator;
import com.starmicronics.utility.POSPrinter.PrinterFont;
import com.starmicronics.utility.POSPrinter.Star.CommandStarDot;
import com.starmicronics.utility.POSPrinter.Star.PrinterFontStarDot;

import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/**
 * Receipt-only printer on the StarLine dot command set: the thermal printer service with the dot
 * font and commands, no barcodes, and two colours and the cover sensor where the entry says so.
 */
public class POSPrinterStarDot extends POSPrinterStarThermal {

    private boolean m_capRec2Color = false;
    private boolean m_capCoverSensor = false;

    public POSPrinterStarDot(final JposEntry jposEntry, final boolean[] claimLock) throws JposException {
        super(jposEntry, claimLock);

        // Dot rows are 0.353 mm apart as on the hybrid's dot station; the factory's widths give
        // 0.3 mm per dot across (63 mm over 210 dots).
        setDotDimension(0.353, 0.3);
        // Setting this after super replaces the thermal line height. Nine rows at 0.353 mm make a
        // line of about 3.18 mm.
        m_recLineHeight = 9;

        // A null value here makes the unboxing throw NullPointerException. A non-Boolean value
        // throws ClassCastException.
        m_capRec2Color = (Boolean) jposEntry.getPropertyValue("cap2Color");
        m_capCoverSensor = (Boolean) jposEntry.getPropertyValue("coverOpen");

        m_physicalDeviceDescription = "StarLine dot printer";
    }

    /**
     * This is called from the thermal constructor, before this class's fields are initialised, so
     * it must not read them.
     */
    protected PrinterFont createPrinterFont(JposEntry jposEntry) {
        return new PrinterFontStarDot((Integer) jposEntry.getPropertyValue("dotLineWidth"));
    }

    protected CommandCreator createPrintMethods(JposEntry jposEntry) {
        return new CommandStarDot(m_recPrinterFont, m_recMapMode, jposEntry);
    }

    public boolean getCapCoverSensor() throws JposException { return m_capCoverSensor; }
    public boolean getCapRec2Color() throws JposException { return m_capRec2Color; }
    public boolean getCapRecBarCode() throws JposException { return false; }
    /**
     * The second colour is reported as PTR_COLOR_CUSTOM1, and only when the entry's cap2Color is
     * true.
     */
    public int getCapRecColor() throws JposException {
        return (true == m_capRec2Color) ? (POSPrinterConst.PTR_COLOR_PRIMARY | POSPrinterConst.PTR_COLOR_CUSTOM1) : POSPrinterConst.PTR_COLOR_PRIMARY;
    }
    /**
     * Barcodes aren't offered, so no barcode rotations are listed.
     */
    public String getRecBarCodeRotationList() throws JposException { return ""; }
}
