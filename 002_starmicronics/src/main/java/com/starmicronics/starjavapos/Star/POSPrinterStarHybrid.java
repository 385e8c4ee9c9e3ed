/*
 * Drives a printer with a thermal receipt station and a slip station through the JavaPOS
 * POSPrinter service interface, using the state, cached status, locks, event queue and output
 * methods it inherits. Most print calls follow one path: check that the device is enabled and, in
 * synchronous mode, that the service is idle and the cached cover and paper status allow printing.
 * They then convert map-mode values to dots and build a command list with that station's command
 * object. The list goes to an open transaction buffer, else to the async queue, else straight to
 * outputData. Slip insertion and removal poll the cached status every 100 ms. Journal, page mode,
 * statistics and firmware requests throw JPOS_E_ILLEGAL.
 */
package com.starmicronics.starjavapos.Star;

import com.starmicronics.utility.POSPrinter.BMPImageProcessor;
import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.Star.CommandStarSlip;
import com.starmicronics.utility.POSPrinter.Star.CommandStarThermal;
import com.starmicronics.utility.POSPrinter.Star.PrinterFontStarDot;
import com.starmicronics.utility.POSPrinter.Star.PrinterFontStarThermal;
import com.starmicronics.utility.ParsedJposEntry;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.StatusUpdateEvent;
import jpos.services.POSPrinterService113;

/**
 * Besides the service interface, this class listens for action events so that the check-health
 * controls held by the inherited code (button, radio2, textField) can start a test print on either
 * station.
 */
public class POSPrinterStarHybrid extends POSPrinterStarBase implements POSPrinterService113, ActionListener {

    /**
     * Per-station transaction buffers. Each element is one call's command list, kept in call
     * order. Null means no transaction is open: transactionPrint creates a buffer and later
     * flushes and nulls it, while clearOutput nulls it without sending anything.
     */
    private java.util.List m_recTransactionOutputQueue = null;
    private java.util.List m_slpTransactionOutputQueue = null;

    /**
     * These flags route print calls into the buffers above. Every place that sets or clears a flag
     * also creates or drops its buffer, so a true flag always comes with a non-null buffer.
     */
    private boolean m_recTransaction = false;
    private boolean m_slpTransaction = false;
    /**
     * When true, print calls skip the idle, cover and paper checks and pass their command lists to
     * addAsyncOutput instead of sending them at once.
     */
    private boolean m_asyncMode = false;

    /**
     * Values behind the RecLetterQuality and SlpLetterQuality properties; their setters require
     * the device to be enabled.
     */
    private boolean m_recLetterQuality = false;
    private boolean m_slpLetterQuality = false;

    /**
     * Size of one receipt dot, passed to the map-mode converter. Vertical values are converted
     * with the height and horizontal values with the width.
     */
    private double m_recDotDimensionHeight = 0.125;
    private double m_recDotDimensionWidth = 0.125;

    /**
     * The slip dot is not square, so slip conversions pick the height or the width depending on
     * the direction of the value being converted.
     */
    private double m_slpDotDimensionHeight = 0.353;
    private double m_slpDotDimensionWidth = 0.317;

    /**
     * Filled from the nearEndSensor entry in the constructor and reported as is by
     * getCapRecNearEndSensor.
     */
    private boolean m_capRecNearEndSensor = false;

    /**
     * The MapMode property reads and writes m_recMapMode only, and every conversion call in this
     * class goes through it, slip values included with the slip dot sizes. So one map mode governs
     * both stations. m_slpMapMode is handed to the slip command builder.
     */
    private MapModeConversion m_recMapMode = new MapModeConversion();
    private MapModeConversion m_slpMapMode = new MapModeConversion();

    /**
     * The order matters: the base class is set up first, dot sizes go into the converters before
     * the command objects receive those converters, and each font exists before the command object
     * that takes it. The entry must hold nearEndSensor and fontB as Booleans and dotLineWidth as
     * an Integer, or the casts and unboxing throw.
     */
    public POSPrinterStarHybrid(final JposEntry jposEntry, final boolean[] claimLock) throws JposException {
        super(jposEntry, claimLock);

        m_recMapMode.setDotDimensionHeight(m_recDotDimensionHeight);
        m_recMapMode.setDotDimensionWidth(m_recDotDimensionWidth);

        m_slpMapMode.setDotDimensionHeight(m_slpDotDimensionHeight);
        m_slpMapMode.setDotDimensionWidth(m_slpDotDimensionWidth);

        // The cast and unboxing require a non-null Boolean; anything else throws here and the
        // service is not built.
        m_capRecNearEndSensor = (Boolean) jposEntry.getPropertyValue("nearEndSensor");

        // The receipt font gets the line width in dots, the fontB switch and a parsed copy of the
        // whole entry.
        m_recPrinterFont = new PrinterFontStarThermal((Integer) jposEntry.getPropertyValue("dotLineWidth"),
                                                      (Boolean) jposEntry.getPropertyValue("fontB"),
                                                      new ParsedJposEntry(jposEntry));
        m_recPrintMethods = new CommandStarThermal(m_recPrinterFont, m_recMapMode, jposEntry);

        // Unlike the receipt font, the slip font is built from a fixed argument, not from the
        // entry.
        m_slpPrinterFont = new PrinterFontStarDot(270);
        m_slpPrintMethods = new CommandStarSlip(m_slpPrinterFont, m_slpMapMode, jposEntry);

        m_physicalDeviceDescription = "Star Micronics hybrid printer";

        // The codePage entry is used only when it exists and is typed Integer; otherwise the
        // receipt font keeps its default character set.
        if ((true == jposEntry.hasPropertyWithName("codePage")) &&
            (Integer.class == jposEntry.getPropertyType("codePage"))
           ) {
            // The candidates are the receipt font's comma-separated list. Entries are compared as
            // they are, untrimmed, with the decimal text of codePage. The first match is applied
            // and ends the loop, and a value not in the list is ignored without error. Only the
            // receipt font is changed here.
            String[] characterSetList = this.getCharacterSetList().split(",");
            for (int i = 0; i < characterSetList.length; i++) {
                if (((Integer) jposEntry.getPropertyValue("codePage")).toString().equals(characterSetList[i]) == true) {
                    this.m_recPrinterFont.setCharacterSet((Integer) jposEntry.getPropertyValue("codePage"));
                    break;
                }
            }
        }
    }

    /**
     * The capability getters below return fixed answers, except the receipt near-end sensor. In
     * summary: there is no journal station; the receipt supports barcodes, bitmaps, two colors,
     * papercut and 180-degree rotation; the slip supports bitmaps and 180-degree rotation but not
     * barcodes; no station supports page mode, ruled lines or sideways printing.
     */
    public int getCapCharacterSet() throws JposException { return POSPrinterConst.PTR_CCS_ASCII; }
    public boolean getCapConcurrentJrnRec() throws JposException { return false; }
    public boolean getCapConcurrentJrnSlp() throws JposException { return false; }
    public boolean getCapConcurrentRecSlp() throws JposException { return false; }
    public boolean getCapCoverSensor() throws JposException { return true; }
    public boolean getCapJrn2Color() throws JposException { return false; }
    public boolean getCapJrnBold() throws JposException { return false; }
    public boolean getCapJrnDhigh() throws JposException { return false; }
    public boolean getCapJrnDwide() throws JposException { return false; }
    public boolean getCapJrnDwideDhigh() throws JposException { return false; }
    public boolean getCapJrnEmptySensor() throws JposException { return false; }
    public boolean getCapJrnItalic() throws JposException { return false; }
    public boolean getCapJrnNearEndSensor() throws JposException { return false; }
    public boolean getCapJrnPresent() throws JposException { return false; }
    public boolean getCapJrnUnderline() throws JposException { return false; }
    public boolean getCapRec2Color() throws JposException { return true; }
    public boolean getCapRecBarCode() throws JposException { return true; }
    public boolean getCapRecBitmap() throws JposException { return true; }
    public boolean getCapRecBold() throws JposException { return true; }
    public boolean getCapRecDhigh() throws JposException { return true; }
    public boolean getCapRecDwide() throws JposException { return true; }
    public boolean getCapRecDwideDhigh() throws JposException { return true; }
    public boolean getCapRecEmptySensor() throws JposException { return true; }
    public boolean getCapRecItalic() throws JposException { return false; }
    public boolean getCapRecLeft90() throws JposException { return false; }
    /**
     * Comes from the configuration entry, not a fixed answer, so the reported capability follows
     * the installed sensor setting.
     */
    public boolean getCapRecNearEndSensor() throws JposException { return m_capRecNearEndSensor; }
    public boolean getCapRecPapercut() throws JposException { return true; }
    public boolean getCapRecPresent() throws JposException { return true; }
    public boolean getCapRecRight90() throws JposException { return false; }
    public boolean getCapRecRotate180() throws JposException { return true; }
    public boolean getCapRecStamp() throws JposException { return false; }
    public boolean getCapRecUnderline() throws JposException { return true; }
    public boolean getCapSlp2Color() throws JposException { return false; }
    public boolean getCapSlpBarCode() throws JposException { return false; }
    public boolean getCapSlpBitmap() throws JposException { return true; }
    public boolean getCapSlpBold() throws JposException { return true; }
    public boolean getCapSlpDhigh() throws JposException { return true; }
    public boolean getCapSlpDwide() throws JposException { return true; }
    public boolean getCapSlpDwideDhigh() throws JposException { return true; }
    public boolean getCapSlpEmptySensor() throws JposException { return true; }
    public boolean getCapSlpFullslip() throws JposException { return false; }
    public boolean getCapSlpItalic() throws JposException { return false; }
    public boolean getCapSlpLeft90() throws JposException { return false; }
    public boolean getCapSlpNearEndSensor() throws JposException { return false; }
    public boolean getCapSlpPresent() throws JposException { return true; }
    public boolean getCapSlpRight90() throws JposException { return false; }
    public boolean getCapSlpRotate180() throws JposException { return true; }
    public boolean getCapSlpUnderline() throws JposException { return true; }
    public boolean getCapTransaction() throws JposException { return true; }
    /**
     * Advanced power reporting is declared; the power events themselves come from the inherited
     * status handling.
     */
    public int getCapPowerReporting() throws JposException { return JposConst.JPOS_PR_ADVANCED; }
    public int getCapJrnCartridgeSensor() throws JposException { return 0; }
    public int getCapJrnColor() throws JposException { return 0; }
    public int getCapRecCartridgeSensor() throws JposException { return 0; }
    /**
     * A bitmask of two colors, the primary and custom color 1, which matches the true returned by
     * getCapRec2Color.
     */
    public int getCapRecColor() throws JposException { return POSPrinterConst.PTR_COLOR_PRIMARY | POSPrinterConst.PTR_COLOR_CUSTOM1; }
    public int getCapRecMarkFeed() throws JposException { return 0; }
    public boolean getCapSlpBothSidesPrint() throws JposException { return false; }
    public int getCapSlpCartridgeSensor() throws JposException { return 0; }
    public int getCapSlpColor() throws JposException { return 0; }

    public boolean getCapMapCharacterSet() throws JposException { return false; }
    public boolean getCapStatisticsReporting() throws JposException { return false; }
    public boolean getCapUpdateStatistics() throws JposException { return false; }
    public boolean getCapCompareFirmwareVersion() throws JposException { return false; }
    public boolean getCapConcurrentPageMode() throws JposException { return false; }
    public boolean getCapRecPageMode() throws JposException { return false; }
    public boolean getCapSlpPageMode() throws JposException { return false; }
    public boolean getCapUpdateFirmware() throws JposException { return false; }

    public int getCapRecRuledLine() throws JposException { return 0; }
    public int getCapSlpRuledLine() throws JposException { return 0; }

    /**
     * Can be changed at any time without an enabled check; print calls read it when they choose a
     * route.
     */
    public boolean getAsyncMode() throws JposException { return m_asyncMode; }
    public void setAsyncMode(boolean asyncMode) throws JposException { m_asyncMode = asyncMode; }

    public int getCharacterSet() throws JposException { return m_recPrinterFont.getCharacterSet(); }
    /**
     * The device must be enabled. The same value goes to both fonts, while getCharacterSet reads
     * only the receipt font, so the two stations stay in step after any call here.
     */
    public void setCharacterSet(int characterSet) throws JposException {
        verifyDeviceEnabledState();
        m_recPrinterFont.setCharacterSet(characterSet);
        m_slpPrinterFont.setCharacterSet(characterSet);
    }
    /**
     * The list comes from the receipt font only; the constructor checks codePage against the same
     * list.
     */
    public String getCharacterSetList() throws JposException { return m_recPrinterFont.getCharacterSetList(); }
    /**
     * The answer comes from the cached status under its lock and does not query the device, so it
     * is only as fresh as the last status update.
     */
    public boolean getCoverOpen() throws JposException {
        verifyDeviceEnabledState();
        boolean coverOpen = false;
        synchronized (m_cachedStatus) { coverOpen = m_cachedStatus[0].coverOpen; }
        return coverOpen;
    }

    /**
     * Read under m_serviceState so that it is consistent with writers that hold the same lock.
     */
    public int getErrorLevel() throws JposException {
        int errorLevel = 0;
        synchronized (m_serviceState) { errorLevel = m_errorLevel; }
        return errorLevel;
    }

    /**
     * The station is chosen from current status. An empty receipt or an open cover gives the
     * receipt; otherwise an empty slip gives the slip; with neither condition, both station bits
     * are returned. The status getters it calls require the device to be enabled and throw
     * otherwise.
     */
    public int getErrorStation() throws JposException {
        int errorStation = 0;
        synchronized (m_serviceState) {
            // PTR_EL_NONE means no error is pending, so there is no station to report.
            if (POSPrinterConst.PTR_EL_NONE == m_errorLevel) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because an error was not detected.");
            }
            if ((true == getRecEmpty()) || (true == getCoverOpen())) {
                m_errorStation = POSPrinterConst.PTR_S_RECEIPT;
            } else if (true == getSlpEmpty()) {
                m_errorStation = POSPrinterConst.PTR_S_SLIP;
            } else {
                m_errorStation = POSPrinterConst.PTR_S_RECEIPT | POSPrinterConst.PTR_S_SLIP;
            }
            errorStation = m_errorStation;
        }
        return errorStation;
    }
    /**
     * Returns the last stored error text under the service-state lock; no error check is made, so
     * it may be empty.
     */
    public String getErrorString() throws JposException {
        String errorString = "";
        synchronized (m_serviceState) { errorString = m_errorString; }
        return errorString;
    }
    /**
     * Read under the same lock that setFlagWhenIdle writes under, so the flag and the idle check
     * there stay consistent.
     */
    public boolean getFlagWhenIdle() throws JposException {
        boolean flagWhenIdle = false;
        synchronized (m_serviceState) {
            flagWhenIdle = m_flagWhenIdle;
        }
        return flagWhenIdle;
    }
    public void setFlagWhenIdle(boolean flagWhenIdle) throws JposException {
        synchronized (m_serviceState) {
            m_flagWhenIdle = flagWhenIdle;
            // If the service is already idle when the flag is set, the idle event is raised
            // at once and the flag is cleared, as no later transition to idle would raise it.
            if ((true == m_flagWhenIdle) && (JposConst.JPOS_S_IDLE == getState())) {
                addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_IDLE));
                m_flagWhenIdle = false;
            }
        }
    }
    /**
     * Journal group: this device has no journal. Getters return fixed empty values, and each
     * setter first checks that the device is enabled, then always throws JPOS_E_ILLEGAL, so a
     * disabled device reports that state before the station error.
     */
    public String getFontTypefaceList() throws JposException { return ""; }
    public boolean getJrnEmpty() throws JposException { return false; }
    public boolean getJrnLetterQuality() throws JposException { return false; }
    public void setJrnLetterQuality(boolean journalLetterQuality) throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }
    public int getJrnLineChars() throws JposException { return 0; }
    public void setJrnLineChars(int lineChars) throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }
    public String getJrnLineCharsList() throws JposException { return ""; }
    public int getJrnLineHeight() throws JposException { return 0; }
    public void setJrnLineHeight(int lineHeight) throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }
    public int getJrnLineSpacing() throws JposException { return 0; }
    public void setJrnLineSpacing(int lineSpacing) throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }
    public int getJrnLineWidth() throws JposException { return 0; }
    public boolean getJrnNearEnd() throws JposException { return false; }
    /**
     * Only the receipt converter is read or written, and no range check is made here; the
     * converter decides how an unknown mode is handled.
     */
    public int getMapMode() throws JposException { return m_recMapMode.getMapMode(); }
    public void setMapMode(int mapMode) throws JposException { m_recMapMode.setMapMode(mapMode); }
    /**
     * Read under the async output lock, which guards the ID that the inherited async output code
     * assigns.
     */
    public int getOutputID() throws JposException {
        int outputID = 0;
        synchronized (m_asyncOutputLock) { outputID = m_outputId; }
        return outputID;
    }

    /**
     * Barcode rotation is offered only at 0 and 180, matching the rotations rotatePrint accepts.
     */
    public String getRecBarCodeRotationList() throws JposException {
        return "0,180";
    }

    /**
     * Reads the cached receipt-empty flag under the status lock; the print checks below read the
     * same field without the lock.
     */
    public boolean getRecEmpty() throws JposException {
        verifyDeviceEnabledState();
        boolean recEmpty = false;
        synchronized (m_cachedStatus) { recEmpty = m_cachedStatus[0].receiptPaperEmpty; }
        return recEmpty;
    }

    public boolean getRecLetterQuality() throws JposException { return m_recLetterQuality; }
    /**
     * Only stores the flag after the enabled check; any boolean is accepted.
     */
    public void setRecLetterQuality(boolean letterQuality) throws JposException {
        verifyDeviceEnabledState();
        m_recLetterQuality = letterQuality;
    }
    public int getRecLineChars() throws JposException { return m_recPrinterFont.getLineChars(); }
    /**
     * The font decides which counts are valid and throws or adjusts as it sees fit; only the
     * enabled check is done here.
     */
    public void setRecLineChars(int lineChars) throws JposException {
        verifyDeviceEnabledState();
        m_recPrinterFont.setLineChars(lineChars);
    }
    public String getRecLineCharsList() throws JposException { return m_recPrinterFont.getLineCharsList(); }
    /**
     * The line height is a fixed 24 dots converted to the current map mode, so the value changes
     * only when the map mode changes.
     */
    public int getRecLineHeight() throws JposException {
        return m_recMapMode.dotToMapMode(24, m_recDotDimensionHeight);
    }
    /**
     * After the enabled check the requested height is not stored, so getRecLineHeight keeps
     * returning the fixed value.
     */
    public void setRecLineHeight(int lineHeight) throws JposException {
        verifyDeviceEnabledState();
    }
    /**
     * The spacing is stored in dots in the font and converted to the current map mode on each
     * read.
     */
    public int getRecLineSpacing() throws JposException {
        return m_recMapMode.dotToMapMode(m_recPrinterFont.getDotLineSpacing(), m_recDotDimensionHeight);
    }
    /**
     * The value is converted to dots before it is stored, so a later get returns the dot value
     * converted back, which may differ from the input by the converter's rounding.
     */
    public void setRecLineSpacing(int lineSpacing) throws JposException {
        verifyDeviceEnabledState();
        m_recPrinterFont.setDotLineSpacing(m_recMapMode.mapModeToDot(lineSpacing, m_recDotDimensionHeight));
    }
    /**
     * Taken from the receipt font, which holds the distance between the print head and the cutter
     * in lines.
     */
    public int getRecLinesToPaperCut() throws JposException { return m_recPrinterFont.getRecLinesToPaperCut(); }
    /**
     * The font's line width in dots, converted to map-mode units with the receipt dot width.
     */
    public int getRecLineWidth() throws JposException {
        return m_recMapMode.dotToMapMode(m_recPrinterFont.getLineWidthDot(), m_recDotDimensionWidth);
    }

    /**
     * Uses the inner near-end flag from the cached status. Unlike getRecEmpty, it has no enabled
     * check.
     */
    public boolean getRecNearEnd() throws JposException {
        boolean recNearEnd = false;
        synchronized (m_cachedStatus) { recNearEnd = m_cachedStatus[0].receiptPaperNearEmptyInner; }
        return recNearEnd;
    }

    public int getRecSidewaysMaxChars() throws JposException { return 0; }
    public int getRecSidewaysMaxLines() throws JposException { return 0; }
    /**
     * RotateSpecial is kept by the receipt command object alone; the slip command object is not
     * touched.
     */
    public int getRotateSpecial() throws JposException { return m_recPrintMethods.getRotateSpecial(); }
    public void setRotateSpecial(int rotateSpecial) throws JposException { m_recPrintMethods.setRotateSpecial(rotateSpecial); }

    /**
     * An empty list, in line with getCapSlpBarCode returning false.
     */
    public String getSlpBarCodeRotationList() throws JposException {
        return "";
    }

    /**
     * The slip-empty state is not a decoded field of the cached status but bits in the raw reply.
     * The slip counts as empty only when the reply has at least 9 bytes and both bits of mask 0x60
     * are set in byte 6; a shorter reply gives false.
     */
    public boolean getSlpEmpty() throws JposException {
        verifyDeviceEnabledState();
        boolean slpEmpty = false;
        synchronized (m_cachedStatus) {
            if ((m_cachedStatus[0].rawLength >= 9) && (0x60 == (m_cachedStatus[0].raw[6] & 0x60))) { slpEmpty = true; }
        }
        return slpEmpty;
    }

    public boolean getSlpLetterQuality() throws JposException { return m_slpLetterQuality; }
    /**
     * Stores the flag after the enabled check; as with the receipt, any boolean is accepted.
     */
    public void setSlpLetterQuality(boolean letterQuality) throws JposException {
        verifyDeviceEnabledState();
        m_slpLetterQuality = letterQuality;
    }
    public int getSlpLineChars() throws JposException { return m_slpPrinterFont.getLineChars(); }
    /**
     * As with the receipt, the slip font validates the count and only the enabled state is checked
     * here.
     */
    public void setSlpLineChars(int lineChars) throws JposException {
        verifyDeviceEnabledState();
        m_slpPrinterFont.setLineChars(lineChars);
    }
    public String getSlpLineCharsList() throws JposException { return m_slpPrinterFont.getLineCharsList(); }
    /**
     * A fixed 9 dots, converted with the slip dot height.
     */
    public int getSlpLineHeight() throws JposException {
        return m_recMapMode.dotToMapMode(9, m_slpDotDimensionHeight);
    }
    /**
     * After the enabled check the value is dropped, so getSlpLineHeight keeps returning the fixed
     * value.
     */
    public void setSlpLineHeight(int lineHeight) throws JposException {
        verifyDeviceEnabledState();
    }
    public int getSlpLinesNearEndToEnd() throws JposException { return 0; }
    /**
     * Unlike getRecLineSpacing, this getter needs the device to be enabled.
     */
    public int getSlpLineSpacing() throws JposException {
        verifyDeviceEnabledState();
        return m_recMapMode.dotToMapMode(m_slpPrinterFont.getDotLineSpacing(), m_slpDotDimensionHeight);
    }
    public void setSlpLineSpacing(int lineSpacing) throws JposException {
        verifyDeviceEnabledState();
        // The slip spacing is stored in dots, converted with the slip dot height.
        m_slpPrinterFont.setDotLineSpacing(m_recMapMode.mapModeToDot(lineSpacing, m_slpDotDimensionHeight));
    }
    /**
     * The slip font's width in dots, converted with the slip dot width.
     */
    public int getSlpLineWidth() throws JposException {
        return m_recMapMode.dotToMapMode(m_slpPrinterFont.getLineWidthDot(), m_slpDotDimensionWidth);
    }
    /**
     * Divides a fixed 297 by the slip dot height and by the dot line spacing, then truncates. With
     * a spacing of 24: 297 / 0.353 is about 841.4, divided by 24 that is about 35.06, giving 35. A
     * spacing of 0 gives an infinite double, which the cast turns into Integer.MAX_VALUE.
     */
    public int getSlpMaxLines() throws JposException {
        return (int) (297 / m_slpDotDimensionHeight / m_slpPrinterFont.getDotLineSpacing());
    }

    /**
     * Near end is bit 0x08 of raw byte 6, read only when the reply is at least 9 bytes. There is
     * no enabled check, and a shorter reply gives false.
     */
    public boolean getSlpNearEnd() throws JposException {
        synchronized (m_cachedStatus) {
            if ((m_cachedStatus[0].rawLength >= 9) && (0x08 == (m_cachedStatus[0].raw[6] & 0x08))) {
                return true;
            }
            return false;
        }
    }

    public int getSlpSidewaysMaxChars() throws JposException { return 0; }
    public int getSlpSidewaysMaxLines() throws JposException { return 0; }

    /* Cartridge Notification group */
    public int getCartridgeNotify() throws JposException { return POSPrinterConst.PTR_CN_DISABLED; }
    public void setCartridgeNotify(int cartridgeNotify) throws JposException {
        if (POSPrinterConst.PTR_CN_DISABLED != cartridgeNotify) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support cartidge notify.");
        }
    }
    /**
     * No station reports cartridges. The state getters return unknown, and the setters check the
     * enabled state before always throwing.
     */
    public int getJrnCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getJrnCurrentCartridge() throws JposException { return 0; }
    public void setJrnCurrentCartridge(int journalCartridge) throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this cartidge.");
    }
    public int getRecCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getRecCurrentCartridge() throws JposException { return 0; }
    public void setRecCurrentCartridge(int receiptCartridge) throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this cartidge.");
    }
    public int getSlpCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getSlpCurrentCartridge() throws JposException { return 0; }
    public void setSlpCurrentCartridge(int slipCartridge) throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this cartidge.");
    }
    /* Slip Two-sided Printing group */
    public int getSlpPrintSide() throws JposException { return POSPrinterConst.PTR_PS_UNKNOWN; }
    /* Map Character Set group */
    public boolean getMapCharacterSet() throws JposException { return false; }
    /**
     * Throws for either value, with no enabled check.
     */
    public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support MapCharacterSet.");
    }
    /**
     * Bitmaps rotate only by 0 or 180 on both stations, the same two modes printBitmap accepts
     * from getRotateBitmap.
     */
    public String getRecBitmapRotationList() throws JposException {
        return "0,180";
    }
    public String getSlpBitmapRotationList() throws JposException {
        return "0,180";
    }
    /* Page Mode Print group */
    public String getPageModeArea() throws JposException { return ""; }
    /**
     * Page mode group: the getters return defaults, and the setters throw JPOS_E_ILLEGAL without
     * checking the enabled state.
     */
    public int getPageModeDescriptor() throws JposException { return 0; }
    public int getPageModeHorizontalPosition() throws JposException { return 0; }
    public void setPageModeHorizontalPosition(int pagemodeHorizontalPosition) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support PageMode.");
    }
    public String getPageModePrintArea() throws JposException { return ""; }
    public void setPageModePrintArea(String pageModePrintArea) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support PageMode.");
    }
    public int getPageModePrintDirection() throws JposException { return 0; }
    public void setPageModePrintDirection(int pageModePrintDirection) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support PageMode.");
    }
    public int getPageModeStation() throws JposException { return 0; }
    public void setPageModeStation(int pageModeStation) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support PageMode.");
    }
    public int getPageModeVerticalPosition() throws JposException { return 0; }
    public void setPageModeVerticalPosition(int pageModeVerticalPosition) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support PageMode.");
    }

    /**
     * Runs the interactive check-health print. Progress lines are appended to m_checkHealthText,
     * and the result code's name is shown in textField. Every JposException from the test is
     * caught here, so nothing escapes to the event dispatcher.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        // Events from any other source are ignored.
        if (actionEvent.getSource().equals(button)) {
            JposException jposException = null;
            try {
                verifyDeviceEnabledState();
                // When radio2 is selected, the receipt test data is parsed and sent at once. This
                // skips the idle and paper checks that printNormal makes in synchronous mode.
                if (true == radio2.isSelected()) {
                    m_checkHealthText = m_checkHealthText + "  checking receipt station...\n";
                    outputData(m_recPrintMethods.parseEscapeSequences(POSPrinterConst.PTR_S_RECEIPT, getCheckHealthData(), false));
                } else {
                    m_checkHealthText = m_checkHealthText + "  checking slip station...\n";
                    // Status is refreshed first so that the slip-empty test reads fresh raw bytes
                    // rather than a stale cache; an empty slip aborts before any output.
                    updateStatus();
                    if (true == getSlpEmpty()) {
                        throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_SLP_EMPTY, "the slip station is out of paper so do not attempt printing.");
                    }
                    outputData(m_slpPrintMethods.parseEscapeSequences(POSPrinterConst.PTR_S_SLIP, getCheckHealthData(), false));
                    // After a slip test print the form is ejected and its removal awaited, so the
                    // station is left empty for normal use.
                    beginRemoval(JposConst.JPOS_FOREVER);
                    endRemoval();
                }
            } catch (JposException e) {
                jposException = e;
            }
            // A caught exception adds a failure line and "aborted!", then its codes are mapped to
            // text. Success adds a success line instead.
            if (null != jposException) {
                m_checkHealthText = m_checkHealthText + "    failure - " + jposException.getMessage() + "\n";
                m_checkHealthText = m_checkHealthText + "aborted!\n";
                // Each standard result code shows its constant name. Codes not listed fall through
                // to the default text.
                switch (jposException.getErrorCode()) {
                case JposConst.JPOS_SUCCESS:    textField.setText("JPOS_SUCCESS");      break;
                case JposConst.JPOS_E_CLOSED:   textField.setText("JPOS_E_CLOSED");     break;
                case JposConst.JPOS_E_CLAIMED:  textField.setText("JPOS_E_CLAIMED");    break;
                case JposConst.JPOS_E_NOTCLAIMED:    textField.setText("JPOS_E_NOTCLAIMED"); break;
                case JposConst.JPOS_E_NOSERVICE:     textField.setText("JPOS_E_NOSERVICE");  break;
                case JposConst.JPOS_E_DISABLED: textField.setText("JPOS_E_DISABLED");   break;
                case JposConst.JPOS_E_ILLEGAL:  textField.setText("JPOS_E_ILLEGAL");    break;
                case JposConst.JPOS_E_NOHARDWARE:    textField.setText("JPOS_E_NOHARDWARE");  break;
                case JposConst.JPOS_E_OFFLINE:  textField.setText("JPOS_E_OFFLINE");    break;
                case JposConst.JPOS_E_NOEXIST:  textField.setText("JPOS_E_NOEXIST");    break;
                case JposConst.JPOS_E_EXISTS:   textField.setText("JPOS_E_EXISTS");     break;
                case JposConst.JPOS_E_FAILURE:  textField.setText("JPOS_E_FAILURE");    break;
                case JposConst.JPOS_E_TIMEOUT:  textField.setText("JPOS_E_TIMEOUT");    break;
                case JposConst.JPOS_E_BUSY:     textField.setText("JPOS_E_BUSY");       break;
                case JposConst.JPOS_E_EXTENDED:
                    // Only the cover-open and paper-empty extended codes have names here; for
                    // example, the slip-empty exception thrown above shows as
                    // JPOS_E_EXTENDED(JPOS_EPTR_SLP_EMPTY).
                    switch (jposException.getErrorCodeExtended()) {
                    case POSPrinterConst.JPOS_EPTR_COVER_OPEN:  textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)"); break;
                    case POSPrinterConst.JPOS_EPTR_JRN_EMPTY:   textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_JRN_EMPTY)"); break;
                    case POSPrinterConst.JPOS_EPTR_REC_EMPTY:   textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_REC_EMPTY)"); break;
                    case POSPrinterConst.JPOS_EPTR_SLP_EMPTY:   textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_SLP_EMPTY)"); break;
                    default:                       textField.setText("ResultCode Error !?"); break;
                    }
                    break;
                default:
                    textField.setText("ResultCode Error !?");
                }
            } else {
                m_checkHealthText = m_checkHealthText + "    success!\n";
                textField.setText("JPOS_SUCCESS");
            }
        }
    }

    /**
     * Selects the slip station, then waits until the cached status shows a form at the slip's
     * beginning-of-form sensor. It returns as soon as one is seen and throws JPOS_E_TIMEOUT once
     * the timeout has passed.
     */
    public void beginInsertion(int timeout) throws JposException {
        java.util.List printData = new ArrayList();
        verifyDeviceEnabledState();
        // Insertion needs the service idle in every mode, as it talks to the printer
        // directly and would interleave with queued output.
        if (JposConst.JPOS_S_IDLE != getState()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy.");
        }
        // Any timeout below JPOS_FOREVER is refused. With 0 the loop still polls once before it
        // times out, because the condition is checked after the body.
        if (timeout < JposConst.JPOS_FOREVER) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This beginInsertion operation is illegal. An invalid timeout parameter was specified.");
        }
        // The select command is sent synchronously before polling starts, so the printer is on the
        // slip station while it waits.
        printData.add(m_slpPrintMethods.selectSlipStationCommand());
        outputData(printData);
        // a timeout of -1 waits forever
        final long start = (JposConst.JPOS_FOREVER == timeout) ? Long.MAX_VALUE : System.currentTimeMillis();
        // With JPOS_FOREVER, start is Long.MAX_VALUE, so the elapsed value is a large negative
        // number and -1 is always greater than it: the loop runs until a form appears. With 500,
        // start is the current time and about five polls run before it throws.
        do {
            final long loopStart = System.currentTimeMillis();
            updateStatus();
            synchronized (m_cachedStatus) {
                if (true == m_cachedStatus[0].slipBOF) { return; }
            }
            // Each poll takes about 100 ms. The sleep covers only what the status update left of
            // that time, and no sleep happens if the update took longer. Interrupts are swallowed,
            // so an interrupt just shortens one wait.
            long delta = (loopStart + 100) - System.currentTimeMillis();
            if (0 < delta) {
                try {
                    Thread.sleep(delta);
                } catch (Exception e) {
                    /* ignore any exception */
                }
            }
        } while (timeout > (System.currentTimeMillis() - start));
        // Reached only after the final poll still found no form.
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "The beginInsertion operation timed out because a check is not removed.");
    }

    /**
     * The same polling scheme as beginInsertion, but here it waits until both slip sensors,
     * beginning-of-form and cut-of-form, report no form.
     */
    public void beginRemoval(int timeout) throws JposException {
        java.util.List printData = new ArrayList();
        verifyDeviceEnabledState();
        if (JposConst.JPOS_S_IDLE != getState()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy.");
        }
        if (timeout < JposConst.JPOS_FOREVER) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This beginRemoval operation is illegal. An invalid timeout parameter was specified.");
        }
        printData.add(m_slpPrintMethods.selectSlipStationCommand());
        // The removal command follows the station select in the same list, so the form is released
        // on the slip station.
        printData.add(m_slpPrintMethods.beginRemovalCommand());
        outputData(printData);
        // a timeout of -1 waits forever
        final long start = (JposConst.JPOS_FOREVER == timeout) ? Long.MAX_VALUE : System.currentTimeMillis();
        do {
            final long loopStart = System.currentTimeMillis();
            updateStatus();
            synchronized (m_cachedStatus) {
                if ((false == m_cachedStatus[0].slipBOF) && (false == m_cachedStatus[0].slipCOF)) { return; }
            }
            long delta = (loopStart + 100) - System.currentTimeMillis();
            if (0 < delta) {
                try {
                    Thread.sleep(delta);
                } catch (Exception e) {
                    /* ignore any exception */
                }
            }
        } while (timeout > (System.currentTimeMillis() - start));
        throw new JposException(JposConst.JPOS_E_TIMEOUT, "The beginRemoval operation timed out because a check is not removed.");
    }

    /**
     * Discards pending receipt and slip output. This needs only a claimed device, not an enabled
     * one. Open transactions are dropped without printing, and the receipt print rotation returns
     * to normal; the slip rotation is left as it is.
     */
    public void clearOutput() throws JposException {
        verifyClaimedState();
        if (null != m_recTransactionOutputQueue) {
            m_recTransactionOutputQueue = null;
            m_recTransaction = false;
        }
        if (null != m_slpTransactionOutputQueue) {
            m_slpTransactionOutputQueue = null;
            m_slpTransaction = false;
        }
        m_recPrintMethods.setRotatePrint(POSPrinterConst.PTR_RP_NORMAL);
        // Handshake with the async output worker. m_clearOutputPending is raised, then the caller
        // waits on the lock while m_processingAsyncOutput is true. If the pending flag is cleared
        // elsewhere during the wait, this loop clears the processing flag itself and leaves.
        // Interrupts are swallowed and the loop goes on.
        synchronized (m_asyncOutputLock) {
            m_clearOutputPending = true;
            while (true == m_processingAsyncOutput) {
                try {
                    if (false == m_clearOutputPending) {
                        m_processingAsyncOutput = false;
                    } else {
                        m_asyncOutputLock.wait();
                    }
                } catch (InterruptedException e) {
                    /* ignore any exception */
                }
            }
            // The queue is emptied only after the worker no longer reports processing, so no list
            // is taken from it halfway through a clear.
            if (null != m_asyncOutputQueue) { m_asyncOutputQueue.clear(); }
        }
        // The event queue is cleared and the service state is set back to idle under the event lock,
        // so no event is delivered from the discarded output.
        synchronized (m_eventLock) { for (Enumeration e = m_eventQueue.elements(); e.hasMoreElements() ;) { m_eventQueue.clear(); } setServiceState(JposConst.JPOS_S_IDLE); }
        // The pending flag is lowered and all waiters are woken, allowing async output to resume
        // once the queue and events are reset.
        synchronized (m_asyncOutputLock) { m_clearOutputPending = false; m_asyncOutputLock.notifyAll(); }
    }
    /**
     * Cuts the receipt paper. In synchronous mode the service must be idle and the cached cover
     * and receipt status must be clear; async mode skips these checks. The cut command is routed
     * like other receipt output, so inside a receipt transaction it is queued with that
     * transaction.
     */
    public void cutPaper(int percentage) throws JposException {
        java.util.List printData = new ArrayList();
        verifyDeviceEnabledState();
        if (false == m_asyncMode) {
            if (JposConst.JPOS_S_IDLE != getState()) {
                throw new JposException(JposConst.JPOS_E_BUSY, "This request is illegal because the service is busy processing asynchronous output.");
            }
            // The cached status is read here without the status lock.
            if (true == m_cachedStatus[0].coverOpen) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
            }
            if (true == m_cachedStatus[0].receiptPaperEmpty) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
            }
        }
        printData.add(m_recPrintMethods.paperCutCommand(percentage, false, true));
        // The routing order is: an open receipt transaction first, then the async queue, then
        // direct output. So during a transaction nothing is sent even in synchronous mode.
        if (true == m_recTransaction) {
            m_recTransactionOutputQueue.add(printData);
        } else if (true == m_asyncMode) {
            addAsyncOutput(printData);
        } else {
            outputData(printData);
        }
    }

    /**
     * Ends insertion mode after beginInsertion. It refreshes status, requires a form at either
     * slip sensor, then sends the station select and the end-insertion command synchronously. The
     * service must be idle.
     */
    public void endInsertion() throws JposException {
        java.util.List printData = new ArrayList();
        verifyDeviceEnabledState();
        if (JposConst.JPOS_S_IDLE != getState()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy.");
        }
        updateStatus();
        synchronized (m_cachedStatus) {
            if ((false == m_cachedStatus[0].slipBOF) && (false == m_cachedStatus[0].slipCOF)) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_SLP_EMPTY, "The device was taken out of insertion mode without a form being inserted.");
            }
        }
        printData.add(m_slpPrintMethods.selectSlipStationCommand());
        printData.add(m_slpPrintMethods.endInsertionCommand());
        outputData(printData);
    }

    /**
     * Checks only that the form is gone after beginRemoval. The service must be idle, and status
     * is refreshed before the check so a form just taken out is seen.
     */
    public void endRemoval() throws JposException {
        verifyDeviceEnabledState();
        if (JposConst.JPOS_S_IDLE != getState()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy.");
        }
        updateStatus();
        synchronized (m_cachedStatus) {
            // Removal fails with JPOS_EPTR_SLP_FORM while either slip sensor still sees the form;
            // no command is sent by this method, it only checks status.
            if ((false != m_cachedStatus[0].slipBOF) || (false != m_cachedStatus[0].slipCOF)) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_SLP_FORM, "The device was taken out of removal mode while a form was still present.");
            }
        }
    }

    /**
     * Prints a barcode on the receipt only; any other station throws. Height and width must be
     * positive map-mode values, and both are converted to dots. The command list is built by the
     * receipt command object and routed the same way as other receipt output.
     */
    public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosition) throws JposException {
        java.util.List printData = null;
        verifyDeviceEnabledState();
        if (POSPrinterConst.PTR_S_RECEIPT != station) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
        }
        if (false == m_asyncMode) {
            if (JposConst.JPOS_S_IDLE != getState()) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
            }
            if (true == m_cachedStatus[0].coverOpen) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
            }
            if (true == m_cachedStatus[0].receiptPaperEmpty) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
            }
        }
        // A zero or negative height is refused before conversion, so the converter is never given
        // one.
        if (0 >= height) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the height parameter is not valid.");
        }
        height = m_recMapMode.mapModeToDot(height, m_recDotDimensionHeight);

        if (0 >= width) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
        }
        // The width is converted with the receipt dot height. Both receipt dot sizes are 0.125, so
        // the result equals a conversion with the width.
        width = m_recMapMode.mapModeToDot(width, m_recDotDimensionHeight);

        // The named alignment constants are passed through unchanged for the command object to
        // handle. Any other value must be zero or more and is treated as a distance from the left
        // in map-mode units, converted to dots.
        if ((alignment == POSPrinterConst.PTR_BC_CENTER) ||
            (alignment == POSPrinterConst.PTR_BC_LEFT) ||
            (alignment == POSPrinterConst.PTR_BC_RIGHT)
           ) {
            // No impl
        } else {
            if (0 > alignment) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
            }
            alignment = m_recMapMode.mapModeToDot(alignment, m_recDotDimensionWidth);
        }
        printData = m_recPrintMethods.barCodeCommand(data, symbology, height, width, alignment, textPosition);
        if (true == m_recTransaction) {
            m_recTransactionOutputQueue.add(printData);
        } else if (true == m_asyncMode) { //Async
            addAsyncOutput(printData);
        } else { //Sync
            outputData(printData);
        }
    }

    /**
     * Prints an image file on the receipt or slip. Width and alignment are checked and converted
     * as in printBarCode, but with each station's dot width. The file is loaded, the station's
     * bitmap rotation picks normal or 180, and the resulting list starts with a station-select
     * command before it is routed.
     */
    public void printBitmap(int station, String fileName, int width, int alignment) throws JposException {
        java.util.List printData = null;
        Image image = null;
        verifyDeviceEnabledState();
        if (POSPrinterConst.PTR_S_RECEIPT == station) {
            if (false == m_asyncMode) {
                if (JposConst.JPOS_S_IDLE != getState()) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
                }
                if (true == m_cachedStatus[0].coverOpen) {
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
                }
                if (true == m_cachedStatus[0].receiptPaperEmpty) {
                    throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
                }
            }
            // PTR_BM_ASIS keeps the image's own width. Any other negative width is refused, and a
            // positive value is converted to dots.
            if (POSPrinterConst.PTR_BM_ASIS == width) {
                // No impl
            } else {
                if (0 > width) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
                }
                width = m_recMapMode.mapModeToDot(width, m_recDotDimensionWidth);
            }
            if ((alignment == POSPrinterConst.PTR_BM_CENTER) ||
                (alignment == POSPrinterConst.PTR_BM_LEFT) ||
                (alignment == POSPrinterConst.PTR_BM_RIGHT)
               ) {
                // No impl
            } else {
                if (0 > alignment) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
                }
                alignment = m_recMapMode.mapModeToDot(alignment, m_recDotDimensionWidth);
            }
            // Names ending in .bmp, in any letter case, use the BMP reader; other files load
            // through ImageIcon. Any failure, including the size check's own exception, becomes
            // JPOS_E_NOEXIST with no message.
            try {
                if (true == fileName.toLowerCase().endsWith(".bmp")) {
                    image = BMPImageProcessor.getImageFromBMPFile(fileName);
                } else {
                    image = new ImageIcon(fileName).getImage();
                    // a missing or unreadable file loads as an image without a size
                    if (0 > image.getWidth(null)) { throw new JposException(JposConst.JPOS_E_NOEXIST); }
                }
            } catch (Exception e) {
                throw new JposException(JposConst.JPOS_E_NOEXIST);
            }
            // Only normal and 180-degree bitmap rotation produce output; any other stored rotation
            // throws JPOS_E_ILLEGAL after the image has been loaded.
            if (POSPrinterConst.PTR_RP_ROTATE180 == m_recPrintMethods.getRotateBitmap()) {
                printData = m_recPrintMethods.bitmapCommand(image, width, alignment, POSPrinterConst.PTR_RP_ROTATE180, m_imageBinarizationThreshold);
            } else if (POSPrinterConst.PTR_RP_NORMAL == m_recPrintMethods.getRotateBitmap()) {
                printData = m_recPrintMethods.bitmapCommand(image, width, alignment, POSPrinterConst.PTR_RP_NORMAL, m_imageBinarizationThreshold);
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL);
            }
            // The station select goes first in the list, so each bitmap picks its station even
            // when it is mixed with other output in the async queue.
            printData.add(0, m_recPrintMethods.selectReceiptStationCommand());
            if (true == m_recTransaction) {
                m_recTransactionOutputQueue.add(printData);
            } else if (true == m_asyncMode) { //Async
                addAsyncOutput(printData);
            } else { //Sync
                outputData(printData);
            }
        } else if (POSPrinterConst.PTR_S_SLIP == station) {
            // The slip branch makes no idle, cover or paper checks in either mode, so it goes
            // straight to parameter conversion.
            if (POSPrinterConst.PTR_BM_ASIS == width) {
                // No impl
            } else {
                if (0 > width) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
                }
                width = m_recMapMode.mapModeToDot(width, m_slpDotDimensionWidth);
            }
            if ((alignment == POSPrinterConst.PTR_BM_CENTER) ||
                (alignment == POSPrinterConst.PTR_BM_LEFT) ||
                (alignment == POSPrinterConst.PTR_BM_RIGHT)
               ) {
                // No impl
            } else {
                if (0 > alignment) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
                }
                alignment = m_recMapMode.mapModeToDot(alignment, m_slpDotDimensionWidth);
            }
            try {
                if (true == fileName.toLowerCase().endsWith(".bmp")) {
                    image = BMPImageProcessor.getImageFromBMPFile(fileName);
                } else {
                    image = new ImageIcon(fileName).getImage();
                    // a missing or unreadable file loads as an image without a size
                    if (0 > image.getWidth(null)) { throw new JposException(JposConst.JPOS_E_NOEXIST); }
                }
            } catch (Exception e) {
                throw new JposException(JposConst.JPOS_E_NOEXIST);
            }
            if (POSPrinterConst.PTR_RP_ROTATE180 == m_slpPrintMethods.getRotateBitmap()) {
                // The slip command object is not given the binarization threshold that the receipt
                // call receives.
                printData = m_slpPrintMethods.bitmapCommand(image, width, alignment, POSPrinterConst.PTR_RP_ROTATE180);
            } else if (POSPrinterConst.PTR_RP_NORMAL == m_slpPrintMethods.getRotateBitmap()) {
                printData = m_slpPrintMethods.bitmapCommand(image, width, alignment, POSPrinterConst.PTR_RP_NORMAL);
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL);
            }
            // As on the receipt, the slip select leads the list, and routing uses the slip
            // transaction flag.
            printData.add(0, m_slpPrintMethods.selectSlipStationCommand());
            if (true == m_slpTransaction) {
                m_slpTransactionOutputQueue.add(printData);
            } else if (true == m_asyncMode) { //Async
                addAsyncOutput(printData);
            } else { //Sync
                outputData(printData);
            }
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
        }
    }

    /**
     * Sends text at once, skipping transactions and the async queue, and without checking that the
     * service is idle. The cover must be closed, and for the receipt the paper must not be empty.
     * Escape sequences are parsed by the command object of the chosen station.
     */
    public void printImmediate(int station, String data) throws JposException {
        java.util.List printData = null;
        verifyDeviceEnabledState();
        if (!((POSPrinterConst.PTR_S_SLIP == station) ||
              (POSPrinterConst.PTR_S_RECEIPT == station)
             )
           ) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
        }
        if (true == m_cachedStatus[0].coverOpen) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
        }
        if ((station == POSPrinterConst.PTR_S_RECEIPT) && (true == m_cachedStatus[0].receiptPaperEmpty)) { //Rec empty
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
        }

        if (POSPrinterConst.PTR_S_RECEIPT == station) {
            printData = m_recPrintMethods.parseEscapeSequences(station, data, false);
        } else {
            printData = m_slpPrintMethods.parseEscapeSequences(station, data, false);
        }
        // This is a direct synchronous send, even when async mode is on or a transaction is open.
        outputData(printData);
    }

    /**
     * Prints text on the receipt or slip. The station's command object turns the text and its
     * escape sequences into commands. Routing goes to that station's transaction buffer, else the
     * async queue, else a direct send.
     */
    public void printNormal(int station, String data) throws JposException {
        java.util.List printData = null;
        verifyDeviceEnabledState();
        if (!((POSPrinterConst.PTR_S_SLIP == station) ||
              (POSPrinterConst.PTR_S_RECEIPT == station)
             )
           ) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
        }
        // In synchronous mode the service must be idle, and the cover and receipt-paper status is
        // checked for either station; the slip-empty state is not checked here.
        if (false == m_asyncMode) {
            if (JposConst.JPOS_S_IDLE != getState()) {
                throw new JposException(JposConst.JPOS_E_BUSY, "This request is illegal because the service is busy processing asynchronous output.");
            }
            if (true == m_cachedStatus[0].coverOpen) {
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
            }
            if (true == m_cachedStatus[0].receiptPaperEmpty) { //Rec empty
                throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
            }
        }
        if (POSPrinterConst.PTR_S_RECEIPT == station) {
            printData = m_recPrintMethods.parseEscapeSequences(station, data, false);
            if (true == m_recTransaction) {
                m_recTransactionOutputQueue.add(printData);
            } else if (true == m_asyncMode) { //Async
                addAsyncOutput(printData);
            } else { //Sync
                outputData(printData);
            }
        } else {
            // The slip uses its own transaction flag, so a receipt transaction does not capture
            // slip text.
            printData = m_slpPrintMethods.parseEscapeSequences(station, data, false);
            if (true == m_slpTransaction) {
                m_slpTransactionOutputQueue.add(printData);
            } else if (true == m_asyncMode) { //Async
                addAsyncOutput(printData);
            } else { //Sync
                outputData(printData);
            }
        }
    }

    public void printTwoNormal(int station, String data1, String data2) throws JposException {
        // Throws for any station without an enabled check, since both stations are never printed
        // together.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }

    /**
     * Sets the print rotation for one station. The whole mode, option flags included, is passed to
     * that station's command object.
     */
    public void rotatePrint(int station, int rotationMode) throws JposException {
        verifyDeviceEnabledState();
        if (!((POSPrinterConst.PTR_S_SLIP == station) ||
              (POSPrinterConst.PTR_S_RECEIPT == station)
             )
           ) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
        }
        // The low 12 bits select the rotation and must be normal or 180; the higher bits carry
        // option flags such as PTR_RP_BARCODE, checked below for the slip.
        if ((POSPrinterConst.PTR_RP_NORMAL != (rotationMode & 0x0FFF)) &&
            (POSPrinterConst.PTR_RP_ROTATE180 != (rotationMode & 0x0FFF))
           ) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the requested rotation mode is not supported.");
        }
        if (POSPrinterConst.PTR_S_RECEIPT == station) {
            // On the receipt, option flags such as PTR_RP_BARCODE are accepted and stored together
            // with the rotation.
            m_recPrintMethods.setRotatePrint(rotationMode);
        } else {
            // The PTR_RP_BARCODE flag is refused on the slip because getCapSlpBarCode reports no
            // barcode support there.
            if ((false == getCapSlpBarCode()) &&
                (POSPrinterConst.PTR_RP_BARCODE == (rotationMode & POSPrinterConst.PTR_RP_BARCODE))
               ) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
            }
            m_slpPrintMethods.setRotatePrint(rotationMode);
        }
    }

    /**
     * Registers an image under a number for later printing. Width and alignment are checked and
     * converted as in printBitmap, with each station's dot width, and then handed to that
     * station's command object along with the binarization threshold. No status or idle check is
     * made.
     */
    public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment) throws JposException {
        verifyDeviceEnabledState();
        // The receipt capability is tested for both stations; since it is fixed to true, this
        // check never throws.
        if (false == getCapRecBitmap()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
        }
        if (POSPrinterConst.PTR_S_RECEIPT == station) {
            if (POSPrinterConst.PTR_BM_ASIS == width) {
                // No impl
            } else {
                if (0 > width) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
                }
                width = m_recMapMode.mapModeToDot(width, m_recDotDimensionWidth);
            }
            if ((alignment == POSPrinterConst.PTR_BM_CENTER) ||
                (alignment == POSPrinterConst.PTR_BM_LEFT) ||
                (alignment == POSPrinterConst.PTR_BM_RIGHT)
               ) {
                // No impl
            } else {
                if (0 > alignment) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
                }
                alignment = m_recMapMode.mapModeToDot(alignment, m_recDotDimensionWidth);
            }
            m_recPrintMethods.setBitmap(bitmapNumber, fileName, width, alignment, m_imageBinarizationThreshold);
        } else if (POSPrinterConst.PTR_S_SLIP == station) {
            if (POSPrinterConst.PTR_BM_ASIS == width) {
                // No impl
            } else {
                if (0 > width) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
                }
                width = m_recMapMode.mapModeToDot(width, m_slpDotDimensionWidth);
            }
            if ((alignment == POSPrinterConst.PTR_BM_CENTER) ||
                (alignment == POSPrinterConst.PTR_BM_LEFT) ||
                (alignment == POSPrinterConst.PTR_BM_RIGHT)
               ) {
                // No impl
            } else {
                if (0 > alignment) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
                }
                alignment = m_recMapMode.mapModeToDot(alignment, m_slpDotDimensionWidth);
            }
            m_slpPrintMethods.setBitmap(bitmapNumber, fileName, width, alignment, m_imageBinarizationThreshold);
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
        }
    }

    /**
     * Top and bottom logos are stored on both stations with the same data, so a logo set once
     * applies to receipt and slip alike. Any other location throws.
     */
    public void setLogo(int location, String data) throws JposException {
        verifyDeviceEnabledState();
        if ((POSPrinterConst.PTR_L_TOP == location) ||
            (POSPrinterConst.PTR_L_BOTTOM == location)
           ) {
            m_recPrintMethods.setLogo(location, data);
            m_slpPrintMethods.setLogo(location, data);
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified logo location is invalid.");
        }
    }

    /**
     * Opens or ends a transaction on one station. Opening creates an empty buffer, which the print
     * calls then fill. Ending joins all buffered lists in order into one list, then sends it or
     * queues it whole. In synchronous mode the service must be idle.
     */
    public void transactionPrint(int station, int control) throws JposException {
        verifyDeviceEnabledState();
        if ((false == m_asyncMode) && (JposConst.JPOS_S_IDLE != getState())) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
        }
        if (POSPrinterConst.PTR_S_RECEIPT == station) {
            // A second open on the same station while a transaction is in progress is refused, so
            // the buffer is never replaced with its contents still inside.
            if (POSPrinterConst.PTR_TP_TRANSACTION == control) {
                if (null != m_recTransactionOutputQueue) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because a transaction is already in progress.");
                }
                m_recTransactionOutputQueue = new ArrayList();
                m_recTransaction = true;
            } else {
                // Any control other than PTR_TP_TRANSACTION ends the transaction; ending one that
                // was never opened throws.
                if (null == m_recTransactionOutputQueue) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because a transaction is not in progress.");
                }
                java.util.List printData = new ArrayList();
                // The lists are joined in call order. For example, a text list of two commands
                // followed by a cut list of one gives a single list of three commands.
                for (Object temp : m_recTransactionOutputQueue) { //Output the send buffer
                    printData.addAll((java.util.List) temp);
                }
                if (true == m_asyncMode) { //Async
                    addAsyncOutput(printData);
                } else { //Sync
                    outputData(printData);
                }
                // The queue and flag are cleared only after the data is handed on; if output
                // throws, the transaction stays open with its data, ready to be ended again.
                m_recTransactionOutputQueue = null;
                m_recTransaction = false;
            }
        } else if (POSPrinterConst.PTR_S_SLIP == station) {
            // The slip side works in the same way with its own buffer and flag, so receipt and
            // slip transactions can be open at the same time.
            if (POSPrinterConst.PTR_TP_TRANSACTION == control) {
                if (null != m_slpTransactionOutputQueue) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because a transaction is already in progress.");
                }
                m_slpTransactionOutputQueue = new ArrayList();
                m_slpTransaction = true;
            } else {
                if (null == m_slpTransactionOutputQueue) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because a transaction is not in progress.");
                }
                java.util.List printData = new ArrayList();
                for (Object temp : m_slpTransactionOutputQueue) { //Output the send buffer
                    printData.addAll((java.util.List) temp);
                }
                if (true == m_asyncMode) { //Async
                    addAsyncOutput(printData);
                } else { //Sync
                    outputData(printData);
                }
                m_slpTransactionOutputQueue = null;
                m_slpTransaction = false;
            }
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this request is not supported this print station.");
        }
    }

    /**
     * Checks that text can be printed without printing it. The station's parser runs with station
     * 0 and validation on, and its result is discarded. Any JposException the parser raises
     * reaches the caller. In synchronous mode the service must be idle.
     */
    public void validateData(int station, String data) throws JposException {
        verifyDeviceEnabledState();
        if ((false == m_asyncMode) && (JposConst.JPOS_S_IDLE != getState())) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
        }
        if (POSPrinterConst.PTR_S_RECEIPT == station) {
            m_recPrintMethods.parseEscapeSequences(0, data, true);
        } else if (POSPrinterConst.PTR_S_SLIP == station) {
            m_slpPrintMethods.parseEscapeSequences(0, data, true);
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
        }
    }

    /* Slip Two-sided Printing group */
    public void changePrintSide(int side) throws JposException {
        // Two-sided slip printing is not offered, so this throws for every side without an enabled
        // check.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }

    public void markFeed(int type) throws JposException {
        // Mark feed is not offered; this throws without an enabled check, matching
        // getCapRecMarkFeed returning 0.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }

    /* Statistics Reporting and Updating group */
    public void resetStatistics(String statistics) throws JposException {
        // Statistics are not kept; this and the two methods that follow throw regardless of device
        // state.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }
    public void retrieveStatistics(String[] statistics) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }
    public void updateStatistics(String statistics) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }

    /* Page Mode Print group */
    public void clearPrintArea() throws JposException {
        // This and the other page mode methods throw, in line with the page mode capabilities
        // being false.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }

    /* Firmware Updating group */
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        // Firmware comparison and update are not offered; both throw without checking state.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }
    /**
     * Throws for every control value.
     */
    public void pageModePrint(int control) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }
    public void updateFirmware(String firmwareFileName) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }

    /**
     * Only file-based bitmaps are printed; byte-array images are refused for every station and
     * type.
     */
    public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }


    /**
     * Throws regardless of its arguments, in line with both ruled-line capabilities being 0.
     */
    public void drawRuledLine(int station, String poslist, int direction, int lineWidth, int lineStyle, int lineColor) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }

}
