/*
 * Builds JavaPOS service objects for printers, cash drawers and MICR devices from a configuration
 * entry, picking the concrete class from the entry's deviceCategory, emulation and model strings.
 * createInstance stores the entry in a field and, for printers, passes the model to three
 * classification helpers in turn. The first helper that recognizes the model rewrites the entry's
 * capability properties (cut types, near-end sensor, font B, dot line width, printerCategory and
 * others), and the service is then built from that edited entry. The helpers read that field and
 * edit it through removeProperty, which takes bit flags from the constants. Each category keeps a
 * map from logical name to a one-element boolean array, so every service built for the same
 * logical name gets the same array. A missing or unrecognized setting ends in a JposException with
 * JPOS_E_NOSERVICE.
 */
package com.starmicronics.starjavapos;

import com.starmicronics.starjavapos.ESCPOS.CashDrawerESCPOSService;
import com.starmicronics.starjavapos.ESCPOS.MICRESCPOSService;
import com.starmicronics.starjavapos.ESCPOS.POSPrinterESCPOSDot;
import com.starmicronics.starjavapos.ESCPOS.POSPrinterESCPOSThermal;
import com.starmicronics.starjavapos.Star.CashDrawerStarService;
import com.starmicronics.starjavapos.Star.MICRStarService;
import com.starmicronics.starjavapos.Star.POSPrinterStarDot;
import com.starmicronics.starjavapos.Star.POSPrinterStarHybrid;
import com.starmicronics.starjavapos.Star.POSPrinterStarThermal;

import java.util.HashMap;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Implements the jpos loader's factory interface. The only instance state is three lock maps that
 * live as long as the factory, plus the configuration entry of the most recent createInstance
 * call, which the private helpers read and edit.
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory {
    /**
     * Maps a printer logical name (String) to a boolean[1]. The entry is created on the first
     * createInstance for that name and reused afterwards, so later printer services for the same
     * name receive the same array object.
     */
    private HashMap m_printerClaimLocks = new HashMap();
    /**
     * Same scheme as the printer map, but only for CashDrawer services. Because the maps are
     * separate, a printer and a cash drawer with the same logical name get different arrays.
     */
    private HashMap m_cashDrawerClaimLocks = new HashMap();
    /**
     * Same scheme again, only for MICR services, keyed by logical name.
     */
    private HashMap m_MICRClaimLocks = new HashMap();
    /**
     * Holds the entry passed to the latest createInstance call; it is the same object the caller
     * passed, so every addProperty and removeProperty below changes the caller's entry. The
     * validate helpers and removeProperty require this field to be set first, which createInstance
     * does before calling them.
     */
    private JposEntry m_config;

    /**
     * Bit flags for removeProperty, one per capability property: fullCut, partialCut,
     * nearEndSensor, fontB, dotLineWidth, cap2Color, cap18Pin, coverOpen. Each is a distinct power
     * of two (1 to 128), so a set of flags can be OR-ed into one int, e.g. FULLCUT | FONTB = 9.
     */
    private static final int FULLCUT                            = 1;
    private static final int PARTIALCUT                         = 2;
    private static final int NEAREND		                    = 4;
    private static final int FONTB                              = 8;
    private static final int DOTLINEWIDTH                       = 16;
    private static final int CAP2COLOR                          = 32;
    private static final int CAP18PIN                           = 64;
    private static final int COVEROPEN                          = 128;

    /* public constructors */
    public ServiceInstanceFactory() {
    }

    /**
     * Returns a service instance for logicalName, chosen first by the String property
     * deviceCategory (POSPrinter, CashDrawer, MICR) and then by the optional emulation property.
     * Every unrecognized or badly typed value throws JPOS_E_NOSERVICE rather than returning null.
     * For printers the chosen model validator edits config in place before the service constructor
     * receives it.
     */
    public JposServiceInstance createInstance(String logicalName, JposEntry config)
            throws JposException {
        String model;
        // Must come before any helper call, because validateThermalPrinterModel,
        // validateDotPrinterModel, validateHybridPrinterModel and removeProperty all work on this
        // field rather than on a parameter.
        m_config = config;

        // deviceCategory must exist and be typed String. If it is missing or typed otherwise,
        // control goes to the final else and throws. Category matching uses equals, so it is
        // case-sensitive.
        if(m_config.hasPropertyWithName("deviceCategory") && m_config.getPropertyType("deviceCategory") == String.class) {
            String category = (String)m_config.getPropertyValue("deviceCategory");
            if(category.equals("POSPrinter")) {

                // model is required only for printers; the cash drawer and MICR branches never
                // read it. A non-String model is rejected here as well, so the cast below cannot
                // fail.
                if(false == m_config.hasPropertyWithName("model") || m_config.getPropertyType("model") != String.class) {
                    throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"model\" of type String) is missing.");
                }
                model = (String)m_config.getPropertyValue("model");

                // Looks up or creates the shared lock array for this logical name. It is stored
                // before the model is validated, so a call that later throws for an unsupported
                // model still leaves an entry in the map for the next attempt to reuse.
                boolean[] claimLock = (boolean[])m_printerClaimLocks.get(logicalName);
                if(null == claimLock) {
                    claimLock = new boolean[1];
                    m_printerClaimLocks.put(logicalName, claimLock);
                }
                // A String DBCS property must be one of SJIS, EUC_KR, GB2312, GB18030, Big5 or the
                // empty string; any other value, such as "UTF-8", throws. The value is read again
                // for each comparison, and the comparison is case-sensitive.
                if(true == m_config.hasPropertyWithName("DBCS") && String.class == m_config.getPropertyType("DBCS")) {
                    if(false           == ((String)m_config.getPropertyValue("DBCS")).equals("SJIS")        &&
                        false           == ((String)m_config.getPropertyValue("DBCS")).equals("EUC_KR")      &&
                        false           == ((String)m_config.getPropertyValue("DBCS")).equals("GB2312")      &&
                        false           == ((String)m_config.getPropertyValue("DBCS")).equals("GB18030")     &&
                        false           == ((String)m_config.getPropertyValue("DBCS")).equals("Big5")        &&
                        false           == ((String)m_config.getPropertyValue("DBCS")).equals("")      ) {
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"DBCS\" of type String) is invalid.");
                    }
                }
                else {
                    // Reached when DBCS is absent or not typed String. The entry then gets an
                    // empty-string DBCS, the same value as an explicit "".
                    m_config.addProperty("DBCS", String.valueOf(""));
                }
                // With emulation present, only "ESC/POS" and "StarLine" are accepted, and a
                // non-String value throws before any cast. Without it, the else branch below falls
                // back to the StarLine classes.
                if(true == m_config.hasPropertyWithName("emulation")) {
                    if(m_config.getPropertyType("emulation") != String.class) {
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"emulation\" is not String type.");
                    }
                    String emulation = (String)m_config.getPropertyValue("emulation");
                    if(emulation.equals("ESC/POS")) {
                        // Validators run in order thermal, then dot. Under ESC/POS there is no
                        // hybrid check, so for model HSP7000 both validators return false and the
                        // unsupported-model exception is thrown. Each validator changes the entry
                        // only when it recognizes the model.
                        if(true == validateThermalPrinterModel(model)) {
                            return new POSPrinterESCPOSThermal(m_config, claimLock);
                        }
                        else if (true == validateDotPrinterModel(model)) {
                            return new POSPrinterESCPOSDot(m_config, claimLock);
                        } else {
                            // Thrown after both validators return false, for example for a model
                            // string such as "TSP100 " with a trailing space, since matching is
                            // exact.
                            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The specified model is unsupported.");
                        }
                    }
                    else if(emulation.equals("StarLine")) {
                        // StarLine tries thermal, then dot, then hybrid. A model appears in only
                        // one validator's list, so the order decides nothing beyond how many
                        // checks run before a match.
                        if(true == validateThermalPrinterModel(model)) {
                            return new POSPrinterStarThermal(m_config, claimLock);
                        }
                        else if(true == validateDotPrinterModel(model)) {
                            return new POSPrinterStarDot(m_config, claimLock);
                        }
                        else if(true == validateHybridPrinterModel(model)) {
                            return new POSPrinterStarHybrid(m_config, claimLock);
                        }
                        else {
                            throw new JposException(JposConst.JPOS_E_NOSERVICE, "The specified model is unsupported.");
                        }
                    }
                    else {
                        // Any emulation string other than the two exact values, such as "escpos",
                        // ends here.
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"emulation\" is not \"StarLine\" or \"ESC/POS\".");
                    }
                }
                else {
                    // With no emulation property the printer branch behaves exactly like emulation
                    // "StarLine": the same three validators in the same order and the same Star
                    // service classes.
                    if(true == validateThermalPrinterModel(model)) {
                        return new POSPrinterStarThermal(m_config, claimLock);
                    }
                    else if(true == validateDotPrinterModel(model)) {
                        return new POSPrinterStarDot(m_config, claimLock);
                    }
                    else if(true == validateHybridPrinterModel(model)) {
                        return new POSPrinterStarHybrid(m_config, claimLock);
                    }
                    else {
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "The specified model is unsupported.");
                    }
                }
            }
            else if(category.equals("CashDrawer")) {
                // Uses the cash-drawer map, so the lock array shared by cash drawer services of a
                // logical name is separate from the printer's array for that name.
                boolean[] claimLock = (boolean[])m_cashDrawerClaimLocks.get(logicalName);
                if(null == claimLock) {
                    claimLock = new boolean[1];
                    m_cashDrawerClaimLocks.put(logicalName, claimLock);
                }
                // Cash drawers need no model. Emulation only selects between the ESC/POS and Star
                // service classes, with the same type and value checks as the printer branch.
                if(true == m_config.hasPropertyWithName("emulation")) {
                    if(m_config.getPropertyType("emulation") != String.class) {
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"emulation\" is not String type.");
                    }
                    String emulation = (String)m_config.getPropertyValue("emulation");
                    if(emulation.equals("ESC/POS")) {
                        return new CashDrawerESCPOSService(m_config, claimLock);
                    }
                    else if(emulation.equals("StarLine")) {
                        return new CashDrawerStarService(m_config, claimLock);
                    }
                    else {
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"emulation\" is not \"StarLine\" or \"ESC/POS\".");
                    }
                }
                else {
                    // With no emulation property, the Star cash drawer service is built, matching
                    // the printer default.
                    return new CashDrawerStarService(m_config, claimLock);
                }
            }
            else if(category.equals("MICR")) {
                // MICR services get their own lock map, keyed by logical name like the other two.
                boolean[] claimLock = (boolean[])m_MICRClaimLocks.get(logicalName);
                if(null == claimLock) {
                    claimLock = new boolean[1];
                    m_MICRClaimLocks.put(logicalName, claimLock);
                }
                if(true == m_config.hasPropertyWithName("emulation")) {
                    if(m_config.getPropertyType("emulation") != String.class) {
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"emulation\" is not String type.");
                    }
                    String emulation = (String)m_config.getPropertyValue("emulation");
                    if(emulation.equals("ESC/POS")) {
                        return new MICRESCPOSService(m_config, claimLock);
                    }
                    else if(emulation.equals("StarLine")) {
                        return new MICRStarService(m_config, claimLock);
                    }
                    else {
                        throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"emulation\" is not \"StarLine\" or \"ESC/POS\".");
                    }
                }
                else {
                    // With no emulation property, the Star MICR service is built, as in the other
                    // categories.
                    return new MICRStarService(m_config, claimLock);
                }
            }
            else {
                // A String deviceCategory other than the three exact names, such as "Scanner" or
                // "posprinter", is rejected here.
                throw new JposException(JposConst.JPOS_E_NOSERVICE, "The specified device category is not supported.");
            }
        }
        else {
            // Reached when deviceCategory is missing or is not typed String.
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"category\" of type String) is missing.");
        }
    }

    /**
     * Returns true and rewrites the entry when model is a listed thermal model; returns false with
     * the entry untouched otherwise. On a match it fixes fullCut, nearEndSensor and fontB per
     * family, sets partialCut either fixed or from configuration, may add StarPRNT, derives
     * dotLineWidth from printableArea, and finally writes printerCategory "ThermalPrinter". Model
     * names match exactly and case-sensitively.
     */
    private boolean validateThermalPrinterModel(String model) {
        // TSP100
        if (model.equals("TSP100") || model.equals("TSP100GT") || model.equals("TSP100LAN") || model.equals("TSP113") ||
            model.equals("TSP113GT") || model.equals("TSP113LAN") || model.equals("TSP143") || model.equals("TSP143GT") ||
            model.equals("TSP143LAN") || model.equals("TSP143IIILAN") || model.equals("TSP143IIIW") || model.equals("TSP143IIIBI") ||
            model.equals("TSP100IIIBI") || model.equals("TSP143IV") || model.equals("TSP143IV-UE") || model.equals("TSP100IV")) {
            // Called with several flags OR-ed together before this family's values are written.
            // The addProperty calls that follow supply fixed capability values for the whole
            // TSP100 list.
            removeProperty(FULLCUT                          |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            // These three are the same for every TSP100 variant: fullCut false, nearEndSensor
            // false, fontB false.
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.FALSE);

            // The 113 variants always get partialCut false and the 143 variants (plain, GT, LAN)
            // always get true, overriding any configured value. The remaining names keep a
            // configured partialCut.
            if (model.equals("TSP113") || model.equals("TSP113GT") || model.equals("TSP113LAN")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.FALSE);
            }
            else if (model.equals("TSP143") || model.equals("TSP143GT") || model.equals("TSP143LAN")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.TRUE);
            }
            else {
                // For TSP100, TSP100GT, TSP100LAN, TSP143IIILAN, TSP143IIIW, TSP143IIIBI,
                // TSP100IIIBI, TSP143IV, TSP143IV-UE and TSP100IV, an existing partialCut of any
                // type is kept unchanged; only its absence adds the default.
                if (true == m_config.hasPropertyWithName("partialCut")) {
                    if (m_config.getPropertyType("partialCut") != Boolean.class) {
                        // partialCut property will not be overriden if property type is String.
                        // Model must be changed to "TSP100", "TSP113"(GT,LAN), or "TSP143"(GT,LAN).
                    }
                    else {
                        // partialCut property will be set as defined.
                    }
                }
                else {
                    // Default when the entry has no partialCut for the model names that accept one
                    // from configuration.
                    m_config.addProperty("partialCut", Boolean.TRUE);
                }
            }

            // Only the three IV names add StarPRNT true. The other TSP100 names add no StarPRNT
            // property at all.
            if (model.equals("TSP143IV") || model.equals("TSP143IV-UE") || model.equals("TSP100IV")) {
                m_config.addProperty("StarPRNT", Boolean.TRUE);
            }

            // printableArea must be typed Double to take part. If it is present but typed
            // otherwise, nothing is added for dotLineWidth, the same as an unlisted value. Only
            // its complete absence selects the default below.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Each listed width here is eight times the area value: 72 gives 576, 51 gives
                    // 408, 48 gives 384, and 50.8 gives 406.4, written as 406. The comparison is
                    // exact double equality, so 72.0 matches but 72.5 adds no dotLineWidth.
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (51 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("408"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                // Width used when printableArea is not configured at all: 576, the same value as
                // for area 72.
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // TSP600
        else if (model.equals("TSP600") || model.equals("TSP613") || model.equals("TSP643")) {
            // TSP600 family: full cut off, near-end sensor on and font B off for all three names.
            // Only printableArea 72 and 50.8 are mapped below.
            removeProperty(FULLCUT                          |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.FALSE);

            // TSP613 is forced to partialCut false and TSP643 to true. Plain TSP600 keeps a
            // configured partialCut or defaults to true.
            if (model.equals("TSP613")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.FALSE);
            }
            else if (model.equals("TSP643")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.TRUE);
            }
            else {
                if (true == m_config.hasPropertyWithName("partialCut")) {
                    if (m_config.getPropertyType("partialCut") != Boolean.class) {
                        // partialCut property will not be overriden if property type is String.
                        // Model must be changed to "TSP613" or "TSP643".
                    }
                    else {
                        // partialCut property will be set as defined.
                    }
                }
                else {
                    m_config.addProperty("partialCut", Boolean.TRUE);
                }
            }

            // Accepts only 72 (576 dots) and 50.8 (406 dots). Other Double values such as 48 add
            // no dotLineWidth, and a missing property gives 576.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // TSP650
        else if (model.equals("TSP650") || model.equals("TSP651") || model.equals("TSP654") || model.equals("TSP650II")) {
            // TSP650 family: same as TSP600 except that fontB is true. TSP650II is not singled out
            // in the partialCut choice below, so it follows the configurable path like plain
            // TSP650.
            removeProperty(FULLCUT                          |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);

            // TSP651 is forced to partialCut false and TSP654 to true; TSP650 and TSP650II read
            // partialCut from configuration or default to true.
            if (model.equals("TSP651")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.FALSE);
            }
            else if (model.equals("TSP654")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.TRUE);
            }
            else {
                if (true == m_config.hasPropertyWithName("partialCut")) {
                    if (m_config.getPropertyType("partialCut") != Boolean.class) {
                        // partialCut property will not be overridden if property type is String.
                        // Model must be changed to "TSP650", "TSP651", or "TSP654".
                    }
                    else {
                        // partialCut property will be set as defined.
                    }
                }
                else {
                    m_config.addProperty("partialCut", Boolean.TRUE);
                }
            }

            // Same width table as TSP600: 72 gives 576, 50.8 gives 406, and absence gives 576.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // TSP700
        else if (model.equals("TSP700") || model.equals("TSP743")) {
            // From here on the partialCut flag is part of the removal mask, because these families
            // always write a fixed partialCut instead of reading one from configuration.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            // TSP700 and TSP743 both get fullCut, partialCut and nearEndSensor true with fontB
            // false, regardless of what the entry held.
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.FALSE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Adds 80 to the table, giving 640 dots (80 × 8). 72 and 50.8 map as in the
                    // earlier families, and absence gives 576, not 640.
                    if (80 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("640"));
                    }
                    else if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // TSP700II
        else if(model.equals("TSP700II") || model.equals("TSP743II")) {
            // TSP700II and TSP743II match TSP700 except that fontB is true.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);

            // There is no final else here, but the effect is the same as elsewhere: a Double
            // printableArea other than 80, 72 or 50.8 adds no dotLineWidth.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (80 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("640"));
                    }
                    else if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // TSP800
        else if (model.equals("TSP800") || model.equals("TSP847")) {
            // TSP800 and TSP847 take no width from configuration. printableArea is never read, so
            // every entry for these names gets 832.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.FALSE);
            // Fixed 832 for the whole family; any configured printableArea is ignored.
            m_config.addProperty("dotLineWidth", Integer.valueOf("832"));
        }

        // TSP800II
        else if(model.equals("TSP800II") || model.equals("TSP847II")) {
            // TSP800II and TSP847II share TSP800's cut and sensor values but enable fontB and,
            // unlike TSP800, honor printableArea.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);
            // 104 gives 832 (104 × 8) and 72 gives 576. Other Double values add nothing, and
            // absence gives 832.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (104 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("832"));
                    }
                    else if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("832"));
            }
        }

        // TSP1000
        else if (model.equals("TSP1000")|| model.equals("TSP1043") || model.equals("TSP1045")) {
            // TSP1000 family: full cut only (partialCut false), with near-end sensor and font B
            // on.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);

            // Configured area 80 gives 640 and 72 gives 576 for all three names. The model is
            // consulted only when printableArea is absent.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (80 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("640"));
                    }
                    else if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                // Default width depends on the model: TSP1043 gets 576, while TSP1000 and TSP1045
                // get 640.
                if (model.equals("TSP1043")) {
                    m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                }
                else {
                    m_config.addProperty("dotLineWidth", Integer.valueOf("640"));
                }
            }
        }

        // TUP500
        else if (model.equals("TUP500") || model.equals("TUP542") || model.equals("TUP592")) {
            // TUP500 family uses the same capability values as TSP1000: fullCut true, partialCut
            // false, nearEndSensor true, fontB true.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (80 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("640"));
                    }
                    else if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                // Unlike TSP1000, the default for a missing printableArea is 576 for every name in
                // this family.
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // TUP900
        else if (model.equals("TUP900") || model.equals("TUP992")) {
            // TUP900 and TUP992: fullCut true, partialCut false, nearEndSensor true, fontB false.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.FALSE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Three mapped areas: 104 gives 832, 80 gives 640, 72 gives 576. A missing
                    // property defaults to the widest value, 832.
                    if (104 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("832"));
                    }
                    else if (80 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("640"));
                    }
                    else if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("832"));
            }
        }

        // FVP-10
        else if (model.equals("FVP10")) {
            // FVP10 has a partial cutter only, along with near-end sensor and font B; width
            // mapping is 72 gives 576 and 50.8 gives 406, defaulting to 576.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // SM-T300i / SM-T301i
        else if (model.equals("SM-T300i") || model.equals("SM-T301i") ||
                 model.equals("SM-T300")  || model.equals("SM-T301")) {
            // SM-T300 and SM-T301, with or without the trailing i, are treated identically: no
            // cutter flags, no near-end sensor, font B on.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            // From this family on, every thermal branch adds StarPRNT true.
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Only area 72 is recognized, giving 576. Any other Double adds no width, and
                    // absence gives 576.
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // SM-T400i / SM-T401i
        else if (model.equals("SM-T400i") || model.equals("SM-T401i")) {
            // SM-T400i and SM-T401i share SM-T300's capability values but use the wider 832-dot
            // line.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Only 104 is recognized, giving 832; absence also gives 832.
                    if (104 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("832"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("832"));
            }
        }

        // SM-S210i / SM-S214i
        else if (model.equals("SM-S210i") || model.equals("SM-S214i")) {
            // SM-S210i and SM-S214i use the narrowest mapping in this group: area 48 gives 384
            // dots, and that is also the default.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
            }
        }

        //SM-S220i
        else if(model.equals("SM-S220i")) {
            // SM-S220i has the same capability values and width rule as SM-S210i, written without
            // an else branch; an unlisted Double still adds no dotLineWidth.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);
            if(true == m_config.hasPropertyWithName("printableArea")) {
                if(Double.class == m_config.getPropertyType("printableArea")) {
                    if(48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
            }
        }

        // SM-S230i / SM-S234i
        else if (model.equals("SM-S230i") || model.equals("SM-S234i")) {
            // SM-S230i and SM-S234i: same values and the same single 48 to 384 rule as the
            // SM-S210i branch.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
            }
        }

        // SM-L200 / SM-L204
        else if (model.equals("SM-L200") || model.equals("SM-L204")) {
            // SM-L200 and SM-L204: same values and width rule as the SM-S230i branch.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
            }
        }

        // SM-L300 / SM-L304
        else if (model.equals("SM-L300") || model.equals("SM-L304")) {
            // SM-L300 and SM-L304 have the same capability values but wider widths: 72 gives 576
            // and 50.8 gives 406, with 576 as the default.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.FALSE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // POP10
        else if (model.equals("POP10")) {
            // POP10 has both cutter flags on and no near-end sensor. Its default width is 384, the
            // smallest value in its table.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Width table for POP10: 48 gives 384, 50.8 gives 406 and 54 gives 432, each
                    // being the area times eight, with 406.4 written as 406.
                    if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else if (54 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("432"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
            }
        }

        // MCP30 / MCP31
        else if (model.equals("MCP30") || model.equals("MCP31")) {
            // MCP30 and MCP31 first get nearEndSensor true. The model check just below then
            // replaces it for MCP30 only.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);
            // Removes the true value added a few lines up and writes false, so MCP30 ends with
            // nearEndSensor false while MCP31 keeps true.
            if (model.equals("MCP30")) {
                removeProperty(NEAREND);
                m_config.addProperty("nearEndSensor", Boolean.FALSE);
            }

            // Four areas are recognized: 72 gives 576, 48 gives 384, 50.8 gives 406 and 52 gives
            // 416. Absence gives 576.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else if (52 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("416"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // MCP20 / MCP21
        else if (model.equals("MCP20") || model.equals("MCP21")) {
            // MCP20 and MCP21: both cutters on, no near-end sensor, font B on. The width table
            // matches POP10's, with 384 as the default.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else if (54 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("432"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
            }
        }

        // MCL32
        else if (model.equals("MCL32")) {
            // MCL32 additionally sets supportMarkFeed true; no other model list in this method
            // writes that property except MCL21.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);
            m_config.addProperty("supportMarkFeed", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Six mapped areas, each times eight: 72 gives 576, 34.5 gives 276, 48 gives
                    // 384, 50.8 gives 406, 52.5 gives 420, 54 gives 432.
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (34.5 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("276"));
                    }
                    else if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else if (52.5 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("420"));
                    }
                    else if (54 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("432"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // MCL21
        else if (model.equals("MCL21")) {
            // MCL21 also writes printResolution "300" and supportMarkFeed true. Its width table
            // does not follow the times-eight rule of the other thermal branches; for example area
            // 48 gives 568 here but 384 for MCL32.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.TRUE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);
            // Stored as a String, not a number, unlike dotLineWidth, which is always an Integer.
            m_config.addProperty("printResolution", String.valueOf("300"));
            m_config.addProperty("supportMarkFeed", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    // Eight mapped areas: 48.7 gives 576, 54 gives 638, 48 gives 568, 50.8 gives
                    // 600, 56.9 gives 672, 34.5 gives 408, 52.5 gives 620, 15 gives 178. A value
                    // such as 72, valid for MCL32, adds no width for MCL21.
                    if (48.7 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (54 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("638"));
                    }
                    else if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("568"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("600"));
                    }
                    else if (56.9 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("672"));
                    }
                    else if (34.5 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("408"));
                    }
                    else if (52.5 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("620"));
                    }
                    else if (15 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("178"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                // A missing printableArea gives 576, the same width as configured area 48.7.
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        // BSC10II
        else if (model.equals("BSC10II")) {
            // BSC10II: partial cut only, no near-end sensor, font B on. Widths: 72 gives 576, 48
            // gives 384, 50.8 gives 406 and 51 gives 408, with 576 as the default.
            removeProperty(FULLCUT                          |
                           PARTIALCUT                       |
                           NEAREND                          |
                           FONTB                            |
                           DOTLINEWIDTH);
            m_config.addProperty("StarPRNT", Boolean.TRUE);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.FALSE);
            m_config.addProperty("fontB", Boolean.TRUE);
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("384"));
                    }
                    else if (50.8 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("406"));
                    }
                    else if (51 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("408"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }
        }

        else {
            // Reached only when no model list matched. Nothing above has changed the entry on this
            // path, so the caller can go on to try the dot and hybrid validators with the entry as
            // it was.
            return false;
        }
        // Any configured printerCategory is cleared before writing, so after a successful match
        // the entry's category reflects the validator that recognized the model, whatever the file
        // said.
        if(true == m_config.hasPropertyWithName("printerCategory")) {
            m_config.removeProperty("printerCategory");
        }
        // Every successful thermal match ends here, whichever family branch ran.
        m_config.addProperty("printerCategory", String.valueOf("ThermalPrinter"));
        return true;
    }

    /**
     * Returns true and rewrites the entry for the SP500 and SP700 model lists, and returns false
     * with no change for any other name. It sets fullCut false, cap2Color, cap18Pin, coverOpen,
     * nearEndSensor and partialCut, derives dotLineWidth from printableArea with a different table
     * than the thermal helper, and writes printerCategory "DotPrinter".
     */
    private boolean validateDotPrinterModel(String model) {
        // SP500
        if (model.equals("SP500") || model.equals("SP512") || model.equals("SP542")) {
            // SP500 family: cap2Color, cap18Pin and coverOpen are all false. nearEndSensor is not
            // in the mask because it may come from configuration.
            removeProperty(FULLCUT                          |
                           CAP2COLOR                        |
                           CAP18PIN                         |
                           COVEROPEN);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("cap2Color", Boolean.FALSE);
            m_config.addProperty("cap18Pin", Boolean.FALSE);
            m_config.addProperty("coverOpen", Boolean.FALSE);

            // An existing nearEndSensor of any type is kept. Only when it is missing is false
            // added, so a configured true survives for the SP500 names.
            if (true == m_config.hasPropertyWithName("nearEndSensor")) {
                if (m_config.getPropertyType("nearEndSensor") != Boolean.class) {
                    // nareEndSensor property will not be overriden if property type is String.
                    // Model must be changed to "SP500" series.
                }
            }
            else {
                m_config.addProperty("nearEndSensor", Boolean.FALSE);
            }

            // SP512 is forced to partialCut false and SP542 to true; plain SP500 keeps a
            // configured value or defaults to true.
            if (model.equals("SP512")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.FALSE);
            }
            else if (model.equals("SP542")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.TRUE);
            }
            else {
                if (true == m_config.hasPropertyWithName("partialCut")) {
                    if (m_config.getPropertyType("partialCut") != Boolean.class) {
                        // partialCut property will not be overriden if property type is String.
                        // Model must be changed to "SP512" or "SP542".
                    }
                    else {
                        //partialCut property will be set as defined.
                    }
                }
                else {
                    m_config.addProperty("partialCut", Boolean.TRUE);
                }
            }

            // Dot widths are the area times ten over three: 63 gives 210, 60 gives 200, 48 gives
            // 160, 45 gives 150. Matching is exact, and any other Double adds no dotLineWidth.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (63 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("210"));
                    }
                    else if (60 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("200"));
                    }
                    else if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("160"));
                    }
                    else if (45 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("150"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                // Default when printableArea is absent: 210, the width for area 63.
                m_config.addProperty("dotLineWidth", Integer.valueOf("210"));
            }
        }

        // SP700
        else if (model.equals("SP700") || model.equals("SP742") || model.equals("SP712") || model.equals("SP747") ||
                 model.equals("SP717")) {
            // SP700 family: cap2Color and coverOpen are always true and fullCut false. partialCut
            // and cap18Pin are chosen per model below, and nearEndSensor follows the same
            // keep-or-default rule as SP500.
            removeProperty(FULLCUT                          |
                           CAP2COLOR                        |
                           COVEROPEN);
            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("cap2Color", Boolean.TRUE);
            m_config.addProperty("coverOpen", Boolean.TRUE);

            if (true == m_config.hasPropertyWithName("nearEndSensor")) {
                if (m_config.getPropertyType("nearEndSensor") != Boolean.class) {
                    // nearEndSensor property will not be overriden if property type is String.
                    // Model must be changed to "SP700" series.
                }
            }
            else {
                m_config.addProperty("nearEndSensor", Boolean.FALSE);
            }

            // SP712 and SP717 are forced to partialCut false, and SP742 and SP747 to true; plain
            // SP700 reads it from configuration or defaults to true.
            if (model.equals("SP712") || model.equals("SP717")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.FALSE);
            }
            else if (model.equals("SP742") || model.equals("SP747")) {
                removeProperty(PARTIALCUT);
                m_config.addProperty("partialCut", Boolean.TRUE);
            }
            else {
                if(true == m_config.hasPropertyWithName("partialCut")) {
                    if(m_config.getPropertyType("partialCut") != Boolean.class) {
                        // partialCut property will not be overriden if property type is String.
                        // Model must be changed to "SP700" series.
                    }
                    else {
                        //partialCut property will be set as defined.
                    }
                }
                else {
                    m_config.addProperty("partialCut", Boolean.TRUE);
                }
            }

            // SP712 and SP742 are forced to cap18Pin false, and SP717 and SP747 to true. Only
            // plain SP700 honors a configured cap18Pin.
            if (model.equals("SP712") || model.equals("SP742")) {
                removeProperty(CAP18PIN);
                m_config.addProperty("cap18Pin", Boolean.FALSE);
            }
            else if(model.equals("SP717") || model.equals("SP747")) {
                removeProperty(CAP18PIN);
                m_config.addProperty("cap18Pin", Boolean.TRUE);
            }
            else {
                // For plain SP700, an existing cap18Pin of any type is kept unchanged.
                if(true == m_config.hasPropertyWithName("cap18Pin")) {
                    if(m_config.getPropertyType("cap18Pin") != Boolean.class) {
                        // cap18Pin porperty will not be overriden if property type is String.
                        // Model must be changed to "SP700" series.
                    }
                    else {
                        //cap18Pin property will be set as defined.
                    }
                }
                else {
                    // The primitive false is autoboxed to Boolean.FALSE, the same value the other
                    // branches pass explicitly.
                    m_config.addProperty("cap18Pin", false);
                }
            }

            // Same width table and default as the SP500 family: 63, 60, 48 and 45 map to 210, 200,
            // 160 and 150, and absence gives 210.
            if (true == m_config.hasPropertyWithName("printableArea")) {
                if (Double.class == m_config.getPropertyType("printableArea")) {
                    if (63 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("210"));
                    }
                    else if (60 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("200"));
                    }
                    else if (48 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("160"));
                    }
                    else if (45 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("150"));
                    }
                    else {
                        //dotLineWidth property will be left unset.
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("210"));
            }
        }
        else {
            // No dot model matched and the entry is unchanged, so the StarLine path in
            // createInstance can still try the hybrid validator.
            return false;
        }
        if(true == m_config.hasPropertyWithName("printerCategory")) {
            m_config.removeProperty("printerCategory");
        }
        // Marks the entry as a dot printer, replacing any configured printerCategory.
        m_config.addProperty("printerCategory", String.valueOf("DotPrinter"));
        return true;
    }

    /**
     * Recognizes only HSP7000, and createInstance calls it only on the StarLine or no-emulation
     * path. On a match it fixes partialCut, nearEndSensor and fontB true and fullCut and cap18Pin
     * false, maps printableArea 72 to 576 and 51 to 408 (576 when absent), and writes
     * printerCategory "HybridPrinter".
     */
    private boolean validateHybridPrinterModel(String model) {
        // HSP7000
        if(model.equals("HSP7000")) {
            // The mask covers both thermal-style flags (near end, font B, dot line width) and the
            // dot-style CAP18PIN, because this model writes properties from both sets.
            removeProperty(FULLCUT          |
                           PARTIALCUT       |
                           NEAREND          |
                           FONTB            |
                           CAP18PIN         |
                           DOTLINEWIDTH);

            m_config.addProperty("fullCut", Boolean.FALSE);
            m_config.addProperty("partialCut", Boolean.TRUE);
            m_config.addProperty("nearEndSensor", Boolean.TRUE);
            m_config.addProperty("fontB", Boolean.TRUE);
            m_config.addProperty("cap18Pin", Boolean.FALSE);

            // There is no final else: a Double printableArea other than 72 or 51 adds no
            // dotLineWidth, and a non-Double value is ignored in the same way.
            if(true == m_config.hasPropertyWithName("printableArea")) {
                if(Double.class == m_config.getPropertyType("printableArea")) {
                    if(72 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
                    }
                    else if(51 == ((Double)m_config.getPropertyValue("printableArea")).doubleValue()) {
                        m_config.addProperty("dotLineWidth", Integer.valueOf("408"));
                    }
                }
            }
            else {
                m_config.addProperty("dotLineWidth", Integer.valueOf("576"));
            }

            // Unlike the other two validators, the category is written inside the matching branch.
            // Any configured printerCategory is removed first so "HybridPrinter" is the value that
            // is written.
            if(true == m_config.hasPropertyWithName("printerCategory")) {
                m_config.removeProperty("printerCategory");
            }
            m_config.addProperty("printerCategory", String.valueOf("HybridPrinter"));
            // Returns true only after every property for HSP7000 has been written; a false return
            // leaves the entry unchanged.
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Takes an int built from the flag constants and removes the matching named property from
     * m_config only if the entry has it, so removing an absent property never reaches the entry.
     * The flags are tested in the order FULLCUT, PARTIALCUT, NEAREND, FONTB, DOTLINEWIDTH,
     * CAP2COLOR, CAP18PIN, COVEROPEN, and the chain stops at the first flag it finds set.
     */
    private void removeProperty(int property) {
        // Masking with the flag and comparing the result to the flag tests that one bit. For
        // example, 1 | 4 = 5 gives 5 & 1 = 1, which equals FULLCUT.
        if(FULLCUT == (property & FULLCUT)) {
            if(true == m_config.hasPropertyWithName("fullCut")) {
                m_config.removeProperty("fullCut");
            }
        }
        else if(PARTIALCUT == (property & PARTIALCUT)) {
            if(true == m_config.hasPropertyWithName("partialCut")) {
                m_config.removeProperty("partialCut");
            }
        }
        else if(NEAREND == (property & NEAREND)) {
            if(true == m_config.hasPropertyWithName("nearEndSensor")) {
                m_config.removeProperty("nearEndSensor");
            }
        }
        else if(FONTB == (property & FONTB)) {
            if(true == m_config.hasPropertyWithName("fontB")) {
                m_config.removeProperty("fontB");
            }
        }
        else if(DOTLINEWIDTH == (property & DOTLINEWIDTH)) {
            if(true == m_config.hasPropertyWithName("dotLineWidth")) {
                m_config.removeProperty("dotLineWidth");
            }
        }
        else if(CAP2COLOR == (property & CAP2COLOR)) {
            if(true == m_config.hasPropertyWithName("cap2Color")) {
                m_config.removeProperty("cap2Color");
            }
        }
        else if(CAP18PIN == (property & CAP18PIN)) {
            if(true == m_config.hasPropertyWithName("cap18Pin")) {
                m_config.removeProperty("cap18Pin");
            }
        }
        else if(COVEROPEN == (property & COVEROPEN)) {
            if(true == m_config.hasPropertyWithName("coverOpen")) {
                m_config.removeProperty("coverOpen");
            }
        }
    }
}
