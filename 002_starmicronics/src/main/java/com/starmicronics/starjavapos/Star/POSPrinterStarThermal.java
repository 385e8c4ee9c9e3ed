/*
 * Implements a receipt-only JavaPOS printer service. Capability getters report fixed values or
 * values read from the entry, and most journal, slip, cartridge, page mode, statistics and
 * firmware requests throw JPOS_E_ILLEGAL. Each output method checks the enabled state and the
 * station, converts map mode sizes to dots through m_recMapMode, and has m_recPrintMethods build a
 * list of commands. It then hands that list to outputReceipt, which queues it in an open
 * transaction, passes it to the asynchronous queue, or sends it at once. Cached status is read
 * under its own lock, error fields under m_serviceState, and the output id and clear flags under
 * m_asyncOutputLock.
 */
package com.starmicronics.starjavapos.Star;

import com.starmicronics.utility.POSPrinter.BMPImageProcessor;
import com.starmicronics.utility.POSPrinter.CommandCreator;
import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.PrinterFont;
import com.starmicronics.utility.POSPrinter.Star.CommandStarThermal;
import com.starmicronics.utility.POSPrinter.Star.PrinterFontStarThermal;
import com.starmicronics.utility.ParsedJposEntry;
import com.starmicronics.utility.PrintResolution;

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
 * Receipt-only printer on the StarLine thermal command set. Every receipt method follows
 * POSPrinterStarHybrid; the slip station is not present, so slip requests are refused.
 */
public class POSPrinterStarThermal extends POSPrinterStarBase implements POSPrinterService113, ActionListener {

    /**
     * Holds the open transaction's pending outputs, one command list per output call; it is null
     * when no transaction is open, and transactionPrint tests that null to tell whether a
     * transaction has begun.
     */
    private java.util.List m_recTransactionOutputQueue = null;

    /**
     * Checked by outputReceipt, while transactionPrint checks the queue instead; every place that
     * changes one also changes the other, so the two stay in step.
     */
    private boolean m_recTransaction = false;
    /**
     * When true, output methods skip the readiness checks and hand their command lists to
     * addAsyncOutput instead of writing them at once.
     */
    private boolean m_asyncMode = false;

    private boolean m_recLetterQuality = false;

    /**
     * Size of one receipt dot in millimetres, down and across; 0.125 mm means 8 dots per
     * millimetre. Change these only through setDotDimension so that m_recMapMode is told the same
     * size.
     */
    protected double m_recDotDimensionHeight = 0.125;
    protected double m_recDotDimensionWidth = 0.125;
    /**
     * Line height in dots, reported in map mode units by getRecLineHeight; subclasses overwrite it
     * after super returns, for example the dot printer sets 9.
     */
    protected int m_recLineHeight = PrinterFontStarThermal.LINE_HEIGHT_STANDARD;

    /**
     * Capability flags read once from the entry in the constructor and then only returned or
     * tested.
     */
    private boolean m_capRecNearEndSensor = false;
    private boolean m_capRecPapercut = false;
    private boolean m_capRecMarkFeed = false;

    /**
     * This instance is passed to the command builder when it is created, so the builder gets the
     * same object that later setMapMode and setDotDimension calls change.
     */
    protected MapModeConversion m_recMapMode = new MapModeConversion();

    public POSPrinterStarThermal(final JposEntry jposEntry, final boolean[] claimLock) throws JposException {
        super(jposEntry, claimLock);

        // A 300 dpi printer has dots of 25.4 / 300 mm; the line height grows with 1.5x text.
        ParsedJposEntry parsedJposEntry = new ParsedJposEntry(jposEntry);
        // Example: 25.4 / 300 gives about 0.0847 mm per dot, so one millimetre is roughly 11.8
        // dots instead of 8.
        if (PrintResolution.Resolution300dpi == parsedJposEntry.getPrintResolution()) {
            setDotDimension(25.4 / 300, 25.4 / 300);
        }
        // Line height changes only for 300 dpi combined with 1.5x base magnification; in every
        // other combination the standard height from the field initializer stays.
        if (true == PrinterFontStarThermal.is300dpiAndX1_5(parsedJposEntry.getPrintResolution(), parsedJposEntry.getBaseTextMagnification())) {
            m_recLineHeight = PrinterFontStarThermal.LINE_HEIGHT_X1_5;
        }

        // Each property is cast to Boolean, so an entry that stores one of these under another
        // type makes construction throw ClassCastException.
        m_capRecNearEndSensor = (Boolean) jposEntry.getPropertyValue("nearEndSensor");
        // Paper cut is reported if either cut type is configured; when partialCut is true, ||
        // skips the fullCut lookup.
        m_capRecPapercut = ((Boolean) jposEntry.getPropertyValue("partialCut")) || ((Boolean) jposEntry.getPropertyValue("fullCut"));
        m_capRecMarkFeed = parsedJposEntry.isSupportMarkFeed();

        // The font must exist before createPrintMethods, which is handed m_recPrinterFont. Both
        // calls dispatch to subclass overrides before the subclass constructor body runs, so an
        // override must not rely on fields that its own class sets in its constructor.
        m_recPrinterFont = createPrinterFont(jposEntry);
        m_recPrintMethods = createPrintMethods(jposEntry);

        // Subclass constructors overwrite this after super returns.
        m_physicalDeviceDescription = "StarLine thermal printer";

        // The configured code page is applied only when it is an Integer and its decimal text
        // matches one item of the receipt font's comma-separated character set list.
        if ((true == jposEntry.hasPropertyWithName("codePage")) &&
            (Integer.class == jposEntry.getPropertyType("codePage"))
           ) {
            // getCharacterSetList reads the font created above, so this block must stay after
            // createPrinterFont. Example: codePage 100 with the list "100,200" matches the first
            // item, while an item written " 100" with a space does not match.
            String[] characterSetList = this.getCharacterSetList().split(",");
            for (int i = 0; i < characterSetList.length; i++) {
                if (((Integer) jposEntry.getPropertyValue("codePage")).toString().equals(characterSetList[i]) == true) {
                    // The loop stops at the first match; if no item matches, the font keeps its
                    // current character set and no error is raised.
                    this.m_recPrinterFont.setCharacterSet((Integer) jposEntry.getPropertyValue("codePage"));
                    break;
                }
            }
        }
    }

    /** The receipt font of this printer. */
    protected PrinterFont createPrinterFont(JposEntry jposEntry) {
        // Reads dotLineWidth and fontB straight from the entry with casts, so these properties
        // must be present with those types; subclasses replace this factory to use another font.
        return new PrinterFontStarThermal((Integer) jposEntry.getPropertyValue("dotLineWidth"),
                                          (Boolean) jposEntry.getPropertyValue("fontB"),
                                          new ParsedJposEntry(jposEntry));
    }

    /** The command builder that turns each receipt job into the printer's bytes. */
    protected CommandCreator createPrintMethods(JposEntry jposEntry) {
        // Receives the font created just before it and the shared map mode object of this service.
        return new CommandStarThermal(m_recPrinterFont, m_recMapMode, jposEntry);
    }

    /** Sets the size of one receipt dot in millimetres, for the map mode conversions. */
    protected void setDotDimension(double height, double width) {
        // The fields and m_recMapMode both receive the new size; the getters and the barcode and
        // bitmap conversions pass the fields to m_recMapMode explicitly, so setting only one side
        // would let the two disagree.
        m_recDotDimensionHeight = height;
        m_recDotDimensionWidth = width;
        m_recMapMode.setDotDimensionHeight(height);
        m_recMapMode.setDotDimensionWidth(width);
    }

    public int getCapCharacterSet() throws JposException { return POSPrinterConst.PTR_CCS_ASCII; }
    public boolean getCapConcurrentJrnRec() throws JposException { return false; }
    public boolean getCapConcurrentJrnSlp() throws JposException { return false; }
    public boolean getCapConcurrentRecSlp() throws JposException { return false; }
    /**
     * Fixed as true here; the dot subclass makes it depend on the coverOpen entry property
     * instead.
     */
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
    public boolean getCapRec2Color() throws JposException { return false; }
    /**
     * The dot subclass reports false here and returns an empty rotation list.
     */
    public boolean getCapRecBarCode() throws JposException { return true; }
    public boolean getCapRecBitmap() throws JposException { return true; }
    public boolean getCapRecBold() throws JposException { return true; }
    public boolean getCapRecDhigh() throws JposException { return true; }
    public boolean getCapRecDwide() throws JposException { return true; }
    public boolean getCapRecDwideDhigh() throws JposException { return true; }
    public boolean getCapRecEmptySensor() throws JposException { return true; }
    public boolean getCapRecItalic() throws JposException { return false; }
    public boolean getCapRecLeft90() throws JposException { return false; }
    public boolean getCapRecNearEndSensor() throws JposException { return m_capRecNearEndSensor; }
    public boolean getCapRecPapercut() throws JposException { return m_capRecPapercut; }
    public boolean getCapRecPresent() throws JposException { return true; }
    public boolean getCapRecRight90() throws JposException { return false; }
    /**
     * 180 degrees is the only rotation offered, which matches the "0,180" rotation lists and the
     * modes that rotatePrint accepts.
     */
    public boolean getCapRecRotate180() throws JposException { return true; }
    public boolean getCapRecStamp() throws JposException { return false; }
    public boolean getCapRecUnderline() throws JposException { return true; }
    public boolean getCapSlp2Color() throws JposException { return false; }
    public boolean getCapSlpBarCode() throws JposException { return false; }
    public boolean getCapSlpBitmap() throws JposException { return false; }
    public boolean getCapSlpBold() throws JposException { return false; }
    public boolean getCapSlpDhigh() throws JposException { return false; }
    public boolean getCapSlpDwide() throws JposException { return false; }
    public boolean getCapSlpDwideDhigh() throws JposException { return false; }
    public boolean getCapSlpEmptySensor() throws JposException { return false; }
    public boolean getCapSlpFullslip() throws JposException { return false; }
    public boolean getCapSlpItalic() throws JposException { return false; }
    public boolean getCapSlpLeft90() throws JposException { return false; }
    public boolean getCapSlpNearEndSensor() throws JposException { return false; }
    public boolean getCapSlpPresent() throws JposException { return false; }
    public boolean getCapSlpRight90() throws JposException { return false; }
    public boolean getCapSlpRotate180() throws JposException { return false; }
    public boolean getCapSlpUnderline() throws JposException { return false; }
    /**
     * Transactions are carried out by transactionPrint together with m_recTransactionOutputQueue.
     */
    public boolean getCapTransaction() throws JposException { return true; }
    public int getCapPowerReporting() throws JposException { return JposConst.JPOS_PR_ADVANCED; }
    public int getCapJrnCartridgeSensor() throws JposException { return 0; }
    public int getCapJrnColor() throws JposException { return 0; }
    public int getCapRecCartridgeSensor() throws JposException { return 0; }
    public int getCapRecColor() throws JposException { return POSPrinterConst.PTR_COLOR_PRIMARY; }
    /**
     * Mark feed is reported as both take-up and next top of form, or as 0 when the entry does not
     * support it; markFeed refuses the request in that case.
     */
    public int getCapRecMarkFeed() throws JposException {
        return (true == m_capRecMarkFeed) ? (POSPrinterConst.PTR_MF_TO_TAKEUP | POSPrinterConst.PTR_MF_TO_NEXT_TOF) : 0;
    }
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

    public boolean getAsyncMode() throws JposException { return m_asyncMode; }
    public void setAsyncMode(boolean asyncMode) throws JposException { m_asyncMode = asyncMode; }

    public int getCharacterSet() throws JposException { return m_recPrinterFont.getCharacterSet(); }
    /**
     * Unlike the getter, setting the character set requires an enabled device; the font decides
     * whether the value is accepted.
     */
    public void setCharacterSet(int characterSet) throws JposException {
        verifyDeviceEnabledState();
        m_recPrinterFont.setCharacterSet(characterSet);
    }
    public String getCharacterSetList() throws JposException { return m_recPrinterFont.getCharacterSetList(); }
    /**
     * Answers from element 0 of the cached status, read under that array's lock, instead of
     * querying the printer, so the value is only as fresh as the last status update.
     */
    public boolean getCoverOpen() throws JposException {
        verifyDeviceEnabledState();
        boolean coverOpen = false;
        synchronized (m_cachedStatus) { coverOpen = m_cachedStatus[0].coverOpen; }
        return coverOpen;
    }

    public int getErrorLevel() throws JposException {
        int errorLevel = 0;
        synchronized (m_serviceState) { errorLevel = m_errorLevel; }
        return errorLevel;
    }

    /**
     * Throws JPOS_E_ILLEGAL while no error is pending. Otherwise the station is reported as
     * receipt, because that is the only station, and the field is updated for any other reader.
     */
    public int getErrorStation() throws JposException {
        int errorStation = 0;
        synchronized (m_serviceState) {
            // PTR_EL_NONE means no error is pending, so there is no station to report.
            if (POSPrinterConst.PTR_EL_NONE == m_errorLevel) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because an error was not detected.");
            }
            m_errorStation = POSPrinterConst.PTR_S_RECEIPT;
            errorStation = m_errorStation;
        }
        return errorStation;
    }
    public String getErrorString() throws JposException {
        String errorString = "";
        synchronized (m_serviceState) { errorString = m_errorString; }
        return errorString;
    }
    public boolean getFlagWhenIdle() throws JposException {
        boolean flagWhenIdle = false;
        synchronized (m_serviceState) {
            flagWhenIdle = m_flagWhenIdle;
        }
        return flagWhenIdle;
    }
    /**
     * If the flag is set while the service is already idle, the idle status event is queued at
     * once and the flag is cleared again. Otherwise the flag stays set.
     */
    public void setFlagWhenIdle(boolean flagWhenIdle) throws JposException {
        synchronized (m_serviceState) {
            m_flagWhenIdle = flagWhenIdle;
            if ((true == m_flagWhenIdle) && (JposConst.JPOS_S_IDLE == getState())) {
                addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_IDLE));
                m_flagWhenIdle = false;
            }
        }
    }
    public String getFontTypefaceList() throws JposException { return ""; }
    public boolean getJrnEmpty() throws JposException { return false; }
    public boolean getJrnLetterQuality() throws JposException { return false; }
    /**
     * Journal setters refuse the request after the enabled check, while the journal getters simply
     * return 0, false or an empty string.
     */
    public void setJrnLetterQuality(boolean journalLetterQuality) throws JposException {
        refuseStation();
    }
    public int getJrnLineChars() throws JposException { return 0; }
    public void setJrnLineChars(int lineChars) throws JposException {
        refuseStation();
    }
    public String getJrnLineCharsList() throws JposException { return ""; }
    public int getJrnLineHeight() throws JposException { return 0; }
    public void setJrnLineHeight(int lineHeight) throws JposException {
        refuseStation();
    }
    public int getJrnLineSpacing() throws JposException { return 0; }
    public void setJrnLineSpacing(int lineSpacing) throws JposException {
        refuseStation();
    }
    public int getJrnLineWidth() throws JposException { return 0; }
    public boolean getJrnNearEnd() throws JposException { return false; }
    public int getMapMode() throws JposException { return m_recMapMode.getMapMode(); }
    /**
     * The new mode changes how every later size argument and size getter is converted, because all
     * of them go through m_recMapMode.
     */
    public void setMapMode(int mapMode) throws JposException { m_recMapMode.setMapMode(mapMode); }
    /**
     * Read under m_asyncOutputLock, the lock that the asynchronous output path also uses.
     */
    public int getOutputID() throws JposException {
        int outputID = 0;
        synchronized (m_asyncOutputLock) { outputID = m_outputId; }
        return outputID;
    }

    public String getRecBarCodeRotationList() throws JposException {
        return "0,180";
    }

    /**
     * Requires an enabled device, then reads the cached paper-empty flag under the status lock;
     * getRecNearEnd skips the enabled check.
     */
    public boolean getRecEmpty() throws JposException {
        verifyDeviceEnabledState();
        boolean recEmpty = false;
        synchronized (m_cachedStatus) { recEmpty = m_cachedStatus[0].receiptPaperEmpty; }
        return recEmpty;
    }

    public boolean getRecLetterQuality() throws JposException { return m_recLetterQuality; }
    public void setRecLetterQuality(boolean letterQuality) throws JposException {
        verifyDeviceEnabledState();
        m_recLetterQuality = letterQuality;
    }
    public int getRecLineChars() throws JposException { return m_recPrinterFont.getLineChars(); }
    public void setRecLineChars(int lineChars) throws JposException {
        verifyDeviceEnabledState();
        m_recPrinterFont.setLineChars(lineChars);
    }
    public String getRecLineCharsList() throws JposException { return m_recPrinterFont.getLineCharsList(); }
    /**
     * Converts the stored dot count into map mode units. Example: 9 dots of 0.353 mm span about
     * 3.18 mm, which dotToMapMode expresses in the current mode's unit.
     */
    public int getRecLineHeight() throws JposException {
        return m_recMapMode.dotToMapMode(m_recLineHeight, m_recDotDimensionHeight);
    }
    /**
     * Only checks that the device is enabled; the stored line height keeps the value set at
     * construction.
     */
    public void setRecLineHeight(int lineHeight) throws JposException {
        verifyDeviceEnabledState();
    }
    public int getRecLineSpacing() throws JposException {
        return m_recMapMode.dotToMapMode(m_recPrinterFont.getDotLineSpacing(), m_recDotDimensionHeight);
    }
    /**
     * The spacing is stored in dots, so a value read back through getRecLineSpacing can differ
     * slightly from the one set, after rounding both ways.
     */
    public void setRecLineSpacing(int lineSpacing) throws JposException {
        verifyDeviceEnabledState();
        m_recPrinterFont.setDotLineSpacing(m_recMapMode.mapModeToDot(lineSpacing, m_recDotDimensionHeight));
    }
    public int getRecLinesToPaperCut() throws JposException { return m_recPrinterFont.getRecLinesToPaperCut(); }
    public int getRecLineWidth() throws JposException {
        // The width comes from the font's dot width, converted with the horizontal dot size.
        return m_recMapMode.dotToMapMode(m_recPrinterFont.getLineWidthDot(), m_recDotDimensionWidth);
    }

    public boolean getRecNearEnd() throws JposException {
        boolean recNearEnd = false;
        synchronized (m_cachedStatus) { recNearEnd = m_cachedStatus[0].receiptPaperNearEmptyInner; }
        return recNearEnd;
    }

    public int getRecSidewaysMaxChars() throws JposException { return 0; }
    public int getRecSidewaysMaxLines() throws JposException { return 0; }
    /**
     * Rotate special is held by the command builder, not by this service.
     */
    public int getRotateSpecial() throws JposException { return m_recPrintMethods.getRotateSpecial(); }
    public void setRotateSpecial(int rotateSpecial) throws JposException { m_recPrintMethods.setRotateSpecial(rotateSpecial); }

    public String getSlpBarCodeRotationList() throws JposException { return ""; }
    public boolean getSlpEmpty() throws JposException { return false; }
    public boolean getSlpLetterQuality() throws JposException { return false; }
    public void setSlpLetterQuality(boolean letterQuality) throws JposException {
        refuseStation();
    }
    public int getSlpLineChars() throws JposException { return 0; }
    public void setSlpLineChars(int lineChars) throws JposException {
        refuseStation();
    }
    public String getSlpLineCharsList() throws JposException { return ""; }
    public int getSlpLineHeight() throws JposException { return 0; }
    public void setSlpLineHeight(int lineHeight) throws JposException {
        refuseStation();
    }
    public int getSlpLinesNearEndToEnd() throws JposException { return 0; }
    public int getSlpLineSpacing() throws JposException { return 0; }
    public void setSlpLineSpacing(int lineSpacing) throws JposException {
        refuseStation();
    }
    public int getSlpLineWidth() throws JposException { return 0; }
    public int getSlpMaxLines() throws JposException { return 0; }
    public boolean getSlpNearEnd() throws JposException { return false; }
    public int getSlpSidewaysMaxChars() throws JposException { return 0; }
    public int getSlpSidewaysMaxLines() throws JposException { return 0; }

    /* Cartridge Notification group */
    public int getCartridgeNotify() throws JposException { return POSPrinterConst.PTR_CN_DISABLED; }
    /**
     * Only PTR_CN_DISABLED is accepted, matching the getter, so a valid call changes nothing.
     */
    public void setCartridgeNotify(int cartridgeNotify) throws JposException {
        if (POSPrinterConst.PTR_CN_DISABLED != cartridgeNotify) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support cartidge notify.");
        }
    }
    public int getJrnCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getJrnCurrentCartridge() throws JposException { return 0; }
    public void setJrnCurrentCartridge(int journalCartridge) throws JposException {
        refuseCartridge();
    }
    public int getRecCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getRecCurrentCartridge() throws JposException { return 0; }
    public void setRecCurrentCartridge(int receiptCartridge) throws JposException {
        refuseCartridge();
    }
    public int getSlpCartridgeState() throws JposException { return POSPrinterConst.PTR_CART_UNKNOWN; }
    public int getSlpCurrentCartridge() throws JposException { return 0; }
    public void setSlpCurrentCartridge(int slipCartridge) throws JposException {
        refuseCartridge();
    }
    /* Slip Two-sided Printing group */
    public int getSlpPrintSide() throws JposException { return POSPrinterConst.PTR_PS_UNKNOWN; }
    /* Map Character Set group */
    public boolean getMapCharacterSet() throws JposException { return false; }
    /**
     * Always throws, even for false, although the getter returns false.
     */
    public void setMapCharacterSet(boolean mapCharacterSet) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support MapCharacterSet.");
    }
    public String getRecBitmapRotationList() throws JposException {
        return "0,180";
    }
    public String getSlpBitmapRotationList() throws JposException { return ""; }
    /* Page Mode Print group */
    public String getPageModeArea() throws JposException { return ""; }
    public int getPageModeDescriptor() throws JposException { return 0; }
    public int getPageModeHorizontalPosition() throws JposException { return 0; }
    public void setPageModeHorizontalPosition(int pagemodeHorizontalPosition) throws JposException {
        refusePageMode();
    }
    public String getPageModePrintArea() throws JposException { return ""; }
    public void setPageModePrintArea(String pageModePrintArea) throws JposException {
        refusePageMode();
    }
    public int getPageModePrintDirection() throws JposException { return 0; }
    public void setPageModePrintDirection(int pageModePrintDirection) throws JposException {
        refusePageMode();
    }
    public int getPageModeStation() throws JposException { return 0; }
    public void setPageModeStation(int pageModeStation) throws JposException {
        refusePageMode();
    }
    public int getPageModeVerticalPosition() throws JposException { return 0; }
    public void setPageModeVerticalPosition(int pageModeVerticalPosition) throws JposException {
        refusePageMode();
    }

    /**
     * The enabled check runs first, so its error takes precedence over the unsupported-station
     * error.
     */
    private void refuseStation() throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }

    private void refuseCartridge() throws JposException {
        verifyDeviceEnabledState();
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this cartidge.");
    }

    /**
     * Unlike refuseStation and refuseCartridge, this throws without checking the enabled state.
     */
    private void refusePageMode() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support PageMode.");
    }

    private void refuseFunction() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This function is not supported.");
    }

    /** The cover and receipt paper checks made before synchronous output. */
    private void verifyReceiptReady(int busyErrorCode) throws JposException {
        // The caller chooses the busy error code: printNormal, cutPaper and markFeed pass
        // JPOS_E_BUSY, while printBarCode and printBitmap pass JPOS_E_ILLEGAL. The cover is
        // checked before the paper, so if both fail the cover error is the one reported.
        if (JposConst.JPOS_S_IDLE != getState()) {
            throw new JposException(busyErrorCode, "This request is illegal because the service is busy processing asynchronous output.");
        }
        if (true == m_cachedStatus[0].coverOpen) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
        }
        if (true == m_cachedStatus[0].receiptPaperEmpty) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
        }
    }

    /** Hands receipt output to the open transaction, the async queue or the printer. */
    private void outputReceipt(java.util.List printData) throws JposException {
        // An open transaction takes precedence over async mode; queued lists are sent only when
        // transactionPrint ends the transaction, and in the mode that is set at that moment.
        if (true == m_recTransaction) {
            m_recTransactionOutputQueue.add(printData);
        } else if (true == m_asyncMode) { //Async
            addAsyncOutput(printData);
        } else { //Sync
            outputData(printData);
        }
    }

    /**
     * Rejects every station value other than PTR_S_RECEIPT, including combined station values.
     */
    private void verifyReceiptStation(int station) throws JposException {
        if (POSPrinterConst.PTR_S_RECEIPT != station) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
        }
    }

    /**
     * Handles the button: when radio2 is selected it prints the check-health data on the receipt
     * and appends progress lines to m_checkHealthText, then shows the result code's constant name
     * in textField.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        // Events from any other source are ignored.
        if (actionEvent.getSource().equals(button)) {
            JposException jposException = null;
            try {
                // The enabled check runs even when radio2 is not selected, so a disabled device is
                // still reported as a failure.
                verifyDeviceEnabledState();
                if (true == radio2.isSelected()) {
                    m_checkHealthText = m_checkHealthText + "  checking receipt station...\n";
                    // Goes through the same escape parser as printNormal but is written at once,
                    // bypassing the transaction queue, async mode and the readiness checks.
                    outputData(m_recPrintMethods.parseEscapeSequences(POSPrinterConst.PTR_S_RECEIPT, getCheckHealthData(), false));
                }
            } catch (JposException e) {
                jposException = e;
            }
            if (null != jposException) {
                m_checkHealthText = m_checkHealthText + "    failure - " + jposException.getMessage() + "\n";
                m_checkHealthText = m_checkHealthText + "aborted!\n";
                // Maps the code to its constant name; extended codes show the cover-open or
                // receipt-empty reason, and any other code shows a generic text.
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
                    switch (jposException.getErrorCodeExtended()) {
                    case POSPrinterConst.JPOS_EPTR_COVER_OPEN:  textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)"); break;
                    case POSPrinterConst.JPOS_EPTR_REC_EMPTY:   textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_REC_EMPTY)"); break;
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

    public void beginInsertion(int timeout) throws JposException {
        refuseStation();
    }

    public void beginRemoval(int timeout) throws JposException {
        refuseStation();
    }

    public void endInsertion() throws JposException {
        refuseStation();
    }

    public void endRemoval() throws JposException {
        refuseStation();
    }

    public void clearOutput() throws JposException {
        // Requires only a claim, not an enabled device.
        verifyClaimedState();
        // An open transaction is discarded unprinted, and both transaction fields are reset
        // together.
        if (null != m_recTransactionOutputQueue) {
            m_recTransactionOutputQueue = null;
            m_recTransaction = false;
        }
        // Clearing also resets rotation to normal.
        m_recPrintMethods.setRotatePrint(POSPrinterConst.PTR_RP_NORMAL);
        synchronized (m_asyncOutputLock) {
            // While output is being processed, this waits on the lock until m_clearOutputPending
            // is cleared elsewhere, then marks processing as done; an interrupted wait simply
            // loops again.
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
            // Pending asynchronous jobs are dropped only after no job is being processed.
            if (null != m_asyncOutputQueue) { m_asyncOutputQueue.clear(); }
        }
        // Empties the event queue and returns the service to idle, both under the event lock.
        synchronized (m_eventLock) { for (Enumeration e = m_eventQueue.elements(); e.hasMoreElements() ;) { m_eventQueue.clear(); } setServiceState(JposConst.JPOS_S_IDLE); }
        // Clears the pending flag last and wakes every thread waiting on the output lock.
        synchronized (m_asyncOutputLock) { m_clearOutputPending = false; m_asyncOutputLock.notifyAll(); }
    }

    public void cutPaper(int percentage) throws JposException {
        java.util.List printData = new ArrayList();
        verifyDeviceEnabledState();
        // Readiness is checked only in synchronous mode; in async mode the cut is queued even if
        // the cover is open or the paper has run out.
        if (false == m_asyncMode) {
            verifyReceiptReady(JposConst.JPOS_E_BUSY);
        }
        // percentage is passed to the builder unchanged; its range is not checked here.
        printData.add(m_recPrintMethods.paperCutCommand(percentage, false, true));
        outputReceipt(printData);
    }

    public void markFeed(int type) throws JposException {
        // Without mark feed support the request is refused before the enabled check runs.
        if (false == m_capRecMarkFeed) {
            refuseFunction();
        }
        java.util.List printData = new ArrayList();
        verifyDeviceEnabledState();
        if (false == m_asyncMode) {
            verifyReceiptReady(JposConst.JPOS_E_BUSY);
        }
        printData.add(m_recPrintMethods.markFeedCommand(type));
        outputReceipt(printData);
    }

    /**
     * Converts height, width and a numeric alignment from map mode units into dots before the
     * builder sees them; the data and symbology are passed through unchecked.
     */
    public void printBarCode(int station, String data, int symbology, int height, int width, int alignment, int textPosition) throws JposException {
        java.util.List printData = null;
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        if (false == m_asyncMode) {
            verifyReceiptReady(JposConst.JPOS_E_ILLEGAL);
        }
        // Zero or negative sizes are rejected before conversion, because they would make no sense
        // as a dot count.
        if (0 >= height) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the height parameter is not valid.");
        }
        height = m_recMapMode.mapModeToDot(height, m_recDotDimensionHeight);

        if (0 >= width) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
        }
        width = m_recMapMode.mapModeToDot(width, m_recDotDimensionHeight);

        // Named alignments pass through unchanged; any other non-negative value is a distance from
        // the left edge in map mode units and is converted to dots.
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
        outputReceipt(printData);
    }

    /** Turns a bitmap width into dots, keeping PTR_BM_ASIS. */
    private int bitmapWidthToDot(int width) throws JposException {
        // PTR_BM_ASIS is passed on unchanged, so the builder can tell it apart from a real width.
        if (POSPrinterConst.PTR_BM_ASIS == width) {
            return width;
        }
        // A negative width other than ASIS is rejected; a width of 0 is still converted.
        if (0 > width) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the width parameter is not valid.");
        }
        return m_recMapMode.mapModeToDot(width, m_recDotDimensionWidth);
    }

    /** Turns a bitmap alignment into dots, keeping the named alignments. */
    private int bitmapAlignmentToDot(int alignment) throws JposException {
        // The three named alignments pass through, and any other non-negative value is converted
        // like a bitmap width.
        if ((alignment == POSPrinterConst.PTR_BM_CENTER) ||
            (alignment == POSPrinterConst.PTR_BM_LEFT) ||
            (alignment == POSPrinterConst.PTR_BM_RIGHT)
           ) {
            return alignment;
        }
        if (0 > alignment) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
        }
        return m_recMapMode.mapModeToDot(alignment, m_recDotDimensionWidth);
    }

    public void printBitmap(int station, String fileName, int width, int alignment) throws JposException {
        java.util.List printData = null;
        Image image = null;
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        if (false == m_asyncMode) {
            verifyReceiptReady(JposConst.JPOS_E_ILLEGAL);
        }
        // Width and alignment are converted before the file is read, so bad sizes are reported
        // even for a missing file.
        width = bitmapWidthToDot(width);
        alignment = bitmapAlignmentToDot(alignment);
        try {
            // Files ending in .bmp, in any letter case, go through BMPImageProcessor; all other
            // formats are loaded through ImageIcon.
            if (true == fileName.toLowerCase().endsWith(".bmp")) {
                image = BMPImageProcessor.getImageFromBMPFile(fileName);
            } else {
                image = new ImageIcon(fileName).getImage();
                // a missing or unreadable file loads as an image without a size
                if (0 > image.getWidth(null)) { throw new JposException(JposConst.JPOS_E_NOEXIST); }
            }
        } catch (Exception e) {
            // Any load failure, including the JposException thrown above for an image without a
            // size, becomes JPOS_E_NOEXIST.
            throw new JposException(JposConst.JPOS_E_NOEXIST);
        }
        // The builder's current bitmap rotation decides the direction; only normal and 180 degrees
        // are accepted, and anything else is illegal.
        if (POSPrinterConst.PTR_RP_ROTATE180 == m_recPrintMethods.getRotateBitmap()) {
            printData = m_recPrintMethods.bitmapCommand(image, width, alignment, POSPrinterConst.PTR_RP_ROTATE180, m_imageBinarizationThreshold);
        } else if (POSPrinterConst.PTR_RP_NORMAL == m_recPrintMethods.getRotateBitmap()) {
            printData = m_recPrintMethods.bitmapCommand(image, width, alignment, POSPrinterConst.PTR_RP_NORMAL, m_imageBinarizationThreshold);
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL);
        }
        // The receipt select command is inserted first so that it precedes the image bytes in the
        // same list.
        printData.add(0, m_recPrintMethods.selectReceiptStationCommand());
        outputReceipt(printData);
    }

    /**
     * Checks only the cover and paper flags, then writes at once; it does not check whether the
     * service is busy and never enters a transaction or the async queue.
     */
    public void printImmediate(int station, String data) throws JposException {
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        if (true == m_cachedStatus[0].coverOpen) {
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_COVER_OPEN, "This request is illegal because the cover is opened.");
        }
        if (true == m_cachedStatus[0].receiptPaperEmpty) { //Rec empty
            throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_REC_EMPTY, "This request is illegal because the receipt paper is empty.");
        }
        outputData(m_recPrintMethods.parseEscapeSequences(station, data, false));
    }

    public void printNormal(int station, String data) throws JposException {
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        // In async mode the readiness checks are skipped, and the text is parsed now but printed
        // when its queued turn comes.
        if (false == m_asyncMode) {
            verifyReceiptReady(JposConst.JPOS_E_BUSY);
        }
        outputReceipt(m_recPrintMethods.parseEscapeSequences(station, data, false));
    }

    /**
     * Throws before any state check, since printing on two stations needs a second station.
     */
    public void printTwoNormal(int station, String data1, String data2) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }

    public void rotatePrint(int station, int rotationMode) throws JposException {
        verifyDeviceEnabledState();
        verifyReceiptStation(station);
        // Only the low 12 bits name the rotation, so flags above 0x0FFF, such as the JavaPOS
        // barcode and bitmap flags, can be ORed onto normal or 180 and are passed on with it.
        if ((POSPrinterConst.PTR_RP_NORMAL != (rotationMode & 0x0FFF)) &&
            (POSPrinterConst.PTR_RP_ROTATE180 != (rotationMode & 0x0FFF))
           ) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the requested rotation mode is not supported.");
        }
        m_recPrintMethods.setRotatePrint(rotationMode);
    }

    public void setBitmap(int bitmapNumber, int station, String fileName, int width, int alignment) throws JposException {
        verifyDeviceEnabledState();
        // getCapRecBitmap can be overridden, so a subclass reporting false makes this request
        // fail.
        if (false == getCapRecBitmap()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
        }
        verifyReceiptStation(station);
        // Width and alignment go through the same conversions as printBitmap before the builder
        // gets them.
        m_recPrintMethods.setBitmap(bitmapNumber, fileName, bitmapWidthToDot(width), bitmapAlignmentToDot(alignment), m_imageBinarizationThreshold);
    }

    public void setLogo(int location, String data) throws JposException {
        verifyDeviceEnabledState();
        // Only the top and bottom locations are accepted; the logo data is passed to the builder
        // as given.
        if ((POSPrinterConst.PTR_L_TOP == location) ||
            (POSPrinterConst.PTR_L_BOTTOM == location)
           ) {
            m_recPrintMethods.setLogo(location, data);
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified logo location is invalid.");
        }
    }

    public void transactionPrint(int station, int control) throws JposException {
        verifyDeviceEnabledState();
        // In synchronous mode a busy service is refused; in async mode a transaction may begin or
        // end while queued output is still running.
        if ((false == m_asyncMode) && (JposConst.JPOS_S_IDLE != getState())) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
        }
        if (POSPrinterConst.PTR_S_RECEIPT != station) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this request is not supported this print station.");
        }
        // PTR_TP_TRANSACTION opens a transaction, and any other control value is treated as ending
        // it.
        if (POSPrinterConst.PTR_TP_TRANSACTION == control) {
            if (null != m_recTransactionOutputQueue) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because a transaction is already in progress.");
            }
            m_recTransactionOutputQueue = new ArrayList();
            m_recTransaction = true;
        } else {
            if (null == m_recTransactionOutputQueue) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because a transaction is not in progress.");
            }
            java.util.List printData = new ArrayList();
            // Joins the pending lists in call order into one list, so the whole transaction goes
            // out as a single output.
            for (Object temp : m_recTransactionOutputQueue) { //Output the send buffer
                printData.addAll((java.util.List) temp);
            }
            // The list is sent in the mode that is set now, not the mode set when its parts were
            // queued.
            if (true == m_asyncMode) { //Async
                addAsyncOutput(printData);
            } else { //Sync
                outputData(printData);
            }
            // Reached only after output succeeds; if outputData throws, the transaction stays open
            // with its queued lists.
            m_recTransactionOutputQueue = null;
            m_recTransaction = false;
        }
    }

    public void validateData(int station, String data) throws JposException {
        verifyDeviceEnabledState();
        // Uses the same busy rule as transactionPrint, but checks the station afterwards.
        if ((false == m_asyncMode) && (JposConst.JPOS_S_IDLE != getState())) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is busy processing asynchronous output.");
        }
        if (POSPrinterConst.PTR_S_RECEIPT != station) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified print station does not support this operation.");
        }
        // Runs the parser with its last flag set to true and discards the result; nothing is sent
        // to the printer here.
        m_recPrintMethods.parseEscapeSequences(0, data, true);
    }

    /* Slip Two-sided Printing group */
    public void changePrintSide(int side) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this device does not support this print station.");
    }

    /* Statistics Reporting and Updating group */
    public void resetStatistics(String statistics) throws JposException { refuseFunction(); }
    public void retrieveStatistics(String[] statistics) throws JposException { refuseFunction(); }
    public void updateStatistics(String statistics) throws JposException { refuseFunction(); }

    /* Page Mode Print group */
    public void clearPrintArea() throws JposException { refuseFunction(); }

    /* Firmware Updating group */
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException { refuseFunction(); }
    /**
     * Page mode, firmware, memory bitmap and ruled-line requests throw without checking the device
     * state, matching the capability getters that report them as unsupported.
     */
    public void pageModePrint(int control) throws JposException { refuseFunction(); }
    public void updateFirmware(String firmwareFileName) throws JposException { refuseFunction(); }

    public void printMemoryBitmap(int station, byte[] data, int type, int width, int alignment) throws JposException { refuseFunction(); }

    public void drawRuledLine(int station, String poslist, int direction, int lineWidth, int lineStyle, int lineColor) throws JposException { refuseFunction(); }
}
