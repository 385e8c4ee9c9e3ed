/*
 * Turns a JavaPOS registry entry into a device service object for a POS printer, cash drawer or
 * MICR reader, chosen by the entry's "deviceCategory", "model" and "emulation" properties. For
 * printers, one of three private model checks runs per call; the first that recognises the model
 * rewrites capability properties in the shared entry, so the service later built from that entry
 * sees them. Those properties are fullCut, partialCut, nearEndSensor, fontB, dotLineWidth,
 * cap2Color, cap18Pin, coverOpen and printerCategory. Each category keeps a map from device name
 * to a one-element boolean array, handed to every service built for that name, so they share one
 * claim flag.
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
 * Service Instance Factory Class
 */
public class ServiceInstanceFactory implements JposServiceInstanceFactory
{
	/**
	 * Stores the POSPrinter claimed flag.
	 */
	private HashMap m_printerClaimLocks;
	
	/**
	 * Stores the CashDrawer claimed flag.
	 */
	private HashMap m_cashDrawerClaimLocks;
	
	/**
	 * Stores the MICR claimed flag.
	 */
	private HashMap m_MICRClaimLocks;
	
	/**
	 * JposEntry Property
	 */
	private JposEntry    m_config;
	/**
	 * Each flag is a distinct single bit, so several can be OR'ed into one int for removeProperty,
	 * which maps each bit to one property name.
	 */
	private static final int FULLCUT      = 0x00000001;
	private static final int PARTIALCUT   = 0x00000002;
	private static final int NEAREND      = 0x00000004;
	private static final int FONTB        = 0x00000008;
	private static final int DOTLINEWIDTH = 0x00000010;
	private static final int CAP2COLOR    = 0x00000020;
	private static final int CAP18PIN     = 0x00000040;
	private static final int COVEROPEN    = 0x00000080;
	
	/**
	 * Constructor
	 */
	public ServiceInstanceFactory()
	{
		// The maps live as long as this factory, so a device name looked up again gets the same
		// claim-flag array instead of a new one.
		m_printerClaimLocks     = new HashMap();
		m_cashDrawerClaimLocks  = new HashMap();
		m_MICRClaimLocks        = new HashMap();
	}

    /**
     * Creates a device service instance.
     * @param deviceName Specifies the name of the CashDraw, POSPrinter or MICR.
     * @param config Specifies the JPOS Registry entry.
     * @return CashDrawer, POSPrinter or MICR device.
     */
    public JposServiceInstance createInstance(java.lang.String deviceName, final  jpos.config.JposEntry config)
        throws jpos.JposException {

        // Keep the JposEntry
        m_config = config;

        // Check that "deviceCategory" exists.
        String category = null;
        // The category must be present and stored as a String; any other type is rejected the same
        // way as a missing property.
        if((true == m_config.hasPropertyWithName("deviceCategory"))
            && (m_config.getPropertyType("deviceCategory") == String.class))
        {
                category = (String)m_config.getPropertyValue("deviceCategory");
        }
        else
        {
            //throw exception
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"category\" of type String) is missing.");
        }
        
		// Category names are matched exactly and case-sensitively; anything other than the three
		// handled names falls through to the final NOSERVICE exception.
		if(category.equals("POSPrinter"))
		{
		    // Check the "model" is exist.
		    String model = null;
            // A printer needs its model name, because the validate methods below pick the service
            // class and fill in capabilities from it.
            if((false != m_config.hasPropertyWithName("model"))
                && (m_config.getPropertyType("model") == String.class))
		    {
		        model = (String)m_config.getPropertyValue("model");
		    }
		    else
		    {
		    	throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"model\" of type String) is missing.");
		    }

			// The lock is a mutable boolean[1] rather than a Boolean, so a flag set through one
			// service's reference is seen by every other service sharing the array. The first
			// request for a name creates and stores it; later requests reuse it.
			boolean[] claimLock = ((boolean[])m_printerClaimLocks.get(deviceName));
			if (null == claimLock)
			{
				claimLock = new boolean[1];
				m_printerClaimLocks.put(deviceName, claimLock);
			}
			
			// A String DBCS value is accepted only if it is one of the five listed encodings or
			// empty; any other text makes the whole request fail.
			if((true == m_config.hasPropertyWithName("DBCS"))
				&& (m_config.getPropertyType("DBCS") == String.class))
			{
				String value = (String)m_config.getPropertyValue("DBCS");
				if((false == value.equals("SJIS"))
					&& (false == value.equals("EUC_KR"))
					&& (false == value.equals("GB2312"))
					&& (false == value.equals("GB18030"))
					&& (false == value.equals("Big5"))
					&& (false == value.equals("")))
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE, "A required configuration property (\"DBCS\" of type String) is invalid.");
				}
			}
			else
			{
				// When DBCS is absent or not a String, an empty DBCS string is added, so services
				// created from this entry have a DBCS value to read.
				m_config.addProperty("DBCS",String.valueOf(""));
			}
			
			// The emulation property selects the command set: "ESC/POS" or "StarLine". Any other
			// String, or a non-String value, raises NOSERVICE.
			if(true == m_config.hasPropertyWithName("emulation"))
			{
				if(m_config.getPropertyType("emulation") == String.class)
				{
					String value = (String)m_config.getPropertyValue("emulation");
					if(value.equals("ESC/POS"))
					{
						// The checks run thermal first, then dot. Each returns false without
						// touching the entry when the model is not its own, so only the matching
						// check rewrites properties.
						if(true == validateThermalPrinterModel(model))
						{
							return new POSPrinterESCPOSThermal(m_config,claimLock); 
						}
						else if(true == validateDotPrinterModel(model))
						{
							return new POSPrinterESCPOSDot(m_config,claimLock); 
						}
						else
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE,"The specified model is unsupported.");
						}
					}
					else if(value.equals("StarLine"))
					{
						if(true == validateThermalPrinterModel(model))
						{
							return new POSPrinterStarThermal(m_config,claimLock); 
						}
						else if(true == validateDotPrinterModel(model))
						{
							return new POSPrinterStarDot(m_config,claimLock); 
						}
						else if(true == validateHybridPrinterModel(model))
						{							
							return new POSPrinterStarHybrid(m_config,claimLock); 
						}
						else
						{
							throw new JposException(JposConst.JPOS_E_NOSERVICE,"The specified model is unsupported.");
						}
					}
					else
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE,"A required configuration property (\"emulation\" is not \"StarLine\" or \"ESC/POS\".");
					}
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE,"A required configuration property (\"emulation\" is not String type.");
				}
			}
			else
			{
				// With no emulation property the printer defaults to the Star classes, using the
				// same thermal, dot, hybrid order as the StarLine branch.
				if(true == validateThermalPrinterModel(model))
				{
					return new POSPrinterStarThermal(m_config,claimLock);
				}
				else if(true == validateDotPrinterModel(model))
				{
					return new POSPrinterStarDot(m_config,claimLock);
				}
				else if(true == validateHybridPrinterModel(model))
				{
					return new POSPrinterStarHybrid(m_config,claimLock);
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE,"The specified model is unsupported.");
				}
			}
		}
		else if(category.equals("CashDrawer"))
		{
			// Cash drawers use their own map, so a drawer and a printer registered under the same
			// device name still get separate claim flags.
			boolean[] claimLock = ((boolean[])m_cashDrawerClaimLocks.get(deviceName));
			if (null == claimLock)
			{
				claimLock = new boolean[1];
				m_cashDrawerClaimLocks.put(deviceName, claimLock);
			}
			
			// The drawer has no model checks; emulation alone picks the service class, with the
			// same accepted values as for printers.
			if(true == m_config.hasPropertyWithName("emulation"))
			{
				if(m_config.getPropertyType("emulation") == String.class)
				{
					String value = (String)m_config.getPropertyValue("emulation");
					if(value.equals("ESC/POS"))
					{
						return new CashDrawerESCPOSService(m_config,claimLock);
					}
					else if(value.equals("StarLine"))
					{						
						return new CashDrawerStarService(m_config,claimLock);		
					}
					else
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE,"A required configuration property (\"emulation\" is not \"StarLine\" or \"ESC/POS\".");
					}
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE,"A required configuration property (\"emulation\" is not String type.");
				}
			}
			else
			{
				// Missing emulation means StarLine, matching the printer default.
				return new CashDrawerStarService(m_config,claimLock);				
			}
		}
		else if(category.equals("MICR"))
		{
			// MICR claim flags are kept per device name in a third map, separate from printers and
			// drawers.
			boolean[] claimLock = ((boolean[])m_MICRClaimLocks.get(deviceName));
			if (null == claimLock)
			{
				claimLock = new boolean[1];
				m_MICRClaimLocks.put(deviceName, claimLock);
			}
			
			if(true == m_config.hasPropertyWithName("emulation"))
			{
				if(m_config.getPropertyType("emulation") == String.class)
				{
					String value = (String)m_config.getPropertyValue("emulation");
					if(value.equals("ESC/POS"))
					{
						return new MICRESCPOSService(m_config,claimLock);
					}
					else if(value.equals("StarLine"))
					{						
						return new MICRStarService(m_config,claimLock);		
					}
					else
					{
						throw new JposException(JposConst.JPOS_E_NOSERVICE,"A required configuration property (\"emulation\" is not \"StarLine\" or \"ESC/POS\".");
					}
				}
				else
				{
					throw new JposException(JposConst.JPOS_E_NOSERVICE,"A required configuration property (\"emulation\" is not String type.");
				}
			}
			else
			{
				// As for the other categories, a missing emulation property means the Star
				// service.
				return new MICRStarService(m_config,claimLock);				
			}
		}
		else
		{
		   	// Reached for any category string other than "POSPrinter", "CashDrawer" or "MICR".
		   	throw new JposException(JposConst.JPOS_E_NOSERVICE, "The specified device category is not supported.");
		}
    }

	/**
	 * Find the property name and add the property of Thermal printer model.
	 * @param model Specifies the Printer model.
	 * @return If true, it is ThermalPrinter.
	 */	
	private boolean validateThermalPrinterModel(String model)
	{
		// Returns true and rewrites m_config when the model is a known thermal printer; any other
		// name reaches the final else and returns false with the entry untouched. It reads and
		// writes the m_config field, so it is only valid after createInstance has stored the
		// entry.
		if(model.equals("TSP100")
			|| model.equals("TSP100GT")
			|| model.equals("TSP100LAN") 
			|| model.equals("TSP113") 
			|| model.equals("TSP113GT") 
			|| model.equals("TSP113LAN") 
			|| model.equals("TSP143") 
			|| model.equals("TSP143GT") 
			|| model.equals("TSP143LAN") 
			|| model.equals("TSP143IIILAN") 
			|| model.equals("TSP143IIIW"))
		{
			// Capabilities fixed by the model are first cleared, then added with the values this
			// group supports, so the registry cannot override them.
			removeProperty(FULLCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(false));
			m_config.addProperty("nearEndSensor", new Boolean(false));
			m_config.addProperty("fontB", new Boolean(false));
			// Partial cut is forced off for the 113 variants and on for the 143 variants; only the
			// base TSP100 names and the 143III names fall to the else branch, where a user's
			// setting is kept.
			if((model.equals("TSP113"))
				|| (model.equals("TSP113GT"))
				|| (model.equals("TSP113LAN")))
			{
				removeProperty(PARTIALCUT);
				m_config.addProperty("partialCut", new Boolean(false));				
			}
			else if((model.equals("TSP143"))
					|| (model.equals("TSP143GT"))
					|| (model.equals("TSP143LAN")))
			{
				removeProperty(PARTIALCUT);
				m_config.addProperty("partialCut", new Boolean(true));				
			}
			else
			{			
				// An existing partialCut entry is left in place whatever its type; only a missing
				// one gets the default of true.
				if(true == m_config.hasPropertyWithName("partialCut"))
				{
					Class propertyTypeClass = m_config.getPropertyType("partialCut");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}
				else
				{
					m_config.addProperty("partialCut", new Boolean(true));
				}
			}
			
			// printableArea (a Double, in the same units as the listed sizes) maps to a width in
			// dots at eight per unit, e.g. 72 × 8 = 576 and 51 × 8 = 408. A Double not listed, or
			// a value of another type, adds no dotLineWidth.
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					// The comparisons are exact double equality, so a configured 72.0 matches but
					// 71.9 does not.
					if(72 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
					else if(51.0 == value)
					{
						m_config.addProperty("dotLineWidth", new Integer(408));
					}
				}
			}
			else
			{
				// With no printableArea the widest supported width, 576 dots, is assumed.
				m_config.addProperty("dotLineWidth", new Integer(576));
			}
		}
		else if(model.equals("TSP600")
			|| model.equals("TSP613") 
			|| model.equals("TSP643"))
		{
			// The TSP600 group differs from the TSP100 group in reporting a near-end sensor; fontB
			// stays off.
			removeProperty(FULLCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(false));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(false));
			if(model.equals("TSP613"))
			{
				removeProperty(PARTIALCUT);
				m_config.addProperty("partialCut", new Boolean(false));				
			}
			else if(model.equals("TSP643"))
			{
				removeProperty(PARTIALCUT);
				m_config.addProperty("partialCut", new Boolean(true));				
			}
			else
			{			
				if(true == m_config.hasPropertyWithName("partialCut"))
				{
					Class propertyTypeClass = m_config.getPropertyType("partialCut");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}
				else
				{
					m_config.addProperty("partialCut", new Boolean(true));
				}
			}
			
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					if(72 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
					else if(50.8 == value)
					{
						// 50.8 × 8 = 406.4, kept as 406 dots.
						m_config.addProperty("dotLineWidth", new Integer(406));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(576));
			}
		}
		else if(model.equals("TSP650")
			|| model.equals("TSP651") 
			|| model.equals("TSP654") 
			|| model.equals("TSP650II"))
		{
			// The TSP650 group matches the TSP600 layout but also supports font B.
			removeProperty(FULLCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(false));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(true));
			if(model.equals("TSP651"))
			{
				removeProperty(PARTIALCUT);
				m_config.addProperty("partialCut", new Boolean(false));				
			}
			else if(model.equals("TSP654"))
			{
				removeProperty(PARTIALCUT);
				m_config.addProperty("partialCut", new Boolean(true));				
			}
			else
			{			
				if(true == m_config.hasPropertyWithName("partialCut"))
				{
					Class propertyTypeClass = m_config.getPropertyType("partialCut");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}
				else
				{
					m_config.addProperty("partialCut", new Boolean(true));
				}
			}
			
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					if(72 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
					else if(50.8 == value)
					{
						m_config.addProperty("dotLineWidth", new Integer(406));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(576));
			}
		}
		else if(model.equals("TSP700")
			|| model.equals("TSP743"))
		{
			// These models have fixed values for all five capabilities, so no configured cut
			// setting survives.
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(true));
			m_config.addProperty("partialCut", new Boolean(true));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(false));
			
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					// 80 × 8 = 640 dots, the widest width this group accepts.
					if(80 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(640));
					}
					else if(72.0 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
					else if(50.8 == value)
					{
						m_config.addProperty("dotLineWidth", new Integer(406));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(576));
			}
		}
		else if(model.equals("TSP700II")
			|| model.equals("TSP743II"))
		{
			// Same as the TSP700 group except that font B is supported.
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(true));
			m_config.addProperty("partialCut", new Boolean(true));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(true));
			
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					if(80 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(640));
					}
					else if(72.0 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
					else if(50.8 == value)
					{
						m_config.addProperty("dotLineWidth", new Integer(406));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(576));
			}
		}
		else if(model.equals("TSP800")
				|| model.equals("TSP847"))
		{
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(true));
			m_config.addProperty("partialCut", new Boolean(true));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(false));
			// These models always get 832 dots; printableArea is not consulted.
			m_config.addProperty("dotLineWidth", new Integer(832));
		}
		else if(model.equals("TSP800II")
				|| model.equals("TSP847II"))
		{
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(true));
			m_config.addProperty("partialCut", new Boolean(true));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(true));
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					// 104 × 8 = 832 dots; 72 gives 576. Other values add no width.
					if(104 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(832));
					}
					else if(72.0 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(832));
			}
		}
		else if(model.equals("TSP1000")
				|| model.equals("TSP1043") 
				|| model.equals("TSP1045"))
		{
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(true));
			// The TSP1000 group has a full cutter but no partial cutter.
			m_config.addProperty("partialCut", new Boolean(false));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(true));
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					if(80 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(640));
					}
					else if(72.0 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
				}
			}
			else
			{
				// The default width depends on the model: TSP1043 gets 576 dots, TSP1000 and
				// TSP1045 get 640.
				if (model.equals("TSP1043"))
				{
					m_config.addProperty("dotLineWidth", new Integer(576));
				}
				else
				{
					m_config.addProperty("dotLineWidth", new Integer(640));
				}
			}
		}
		else if(model.equals("TUP500")
			|| model.equals("TUP542") 
			|| model.equals("TUP592"))
		{
			// TUP500 group: full cut only, with near-end sensor and font B.
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(true));
			m_config.addProperty("partialCut", new Boolean(false));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(true));
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					if(80 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(640));
					}
					else if(72.0 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(576));
			}
		}
		else if(model.equals("TUP900")
			|| model.equals("TUP992"))
		{
			// The TUP900 group accepts three widths and defaults to the widest, 832 dots.
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(true));
			m_config.addProperty("partialCut", new Boolean(false));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(false));
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					if(104 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(832));
					}
					else if(80.0 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(640));
					}
					else if(72.0 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(832));
			}
		}
		else if(model.equals("FVP10"))
		{
			// FVP10 has a partial cutter but no full cutter, the reverse of the TUP groups.
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH);
			m_config.addProperty("fullCut", new Boolean(false));
			m_config.addProperty("partialCut", new Boolean(true));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(true));
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					if(72 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
					else if(50.8 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(406));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(576));
			}
		}
		else
		{
			// Unrecognised model: returning here skips the printerCategory update, so
			// createInstance can try the dot and hybrid checks on an unchanged entry.
			return false;
		}
		// delete "printerCategory" property
		if(true == m_config.hasPropertyWithName("printerCategory"))
		{
			// Any existing printerCategory is dropped first so that the value added next is the
			// one read later.
			m_config.removeProperty("printerCategory");
		}
		m_config.addProperty("printerCategory", String.valueOf("ThermalPrinter"));
		return true;
	}

	/**
	 * Find the property name and add the property of Dot printer model.
	 * @param model Specifies the Printer model.
	 * @return If true, it is DotPrinter.
	 */
	private boolean validateDotPrinterModel(String model)
	{
		// Covers the SP500 and SP700 dot printer families. A model outside both returns false at
		// the final else without changing the entry.
		if(model.equals("SP500")
				|| model.equals("SP512")
				|| model.equals("SP542")
				|| model.equals("SP700")
				|| model.equals("SP712")
				|| model.equals("SP742")
				|| model.equals("SP717")
				|| model.equals("SP747"))
		{
			if(model.equals("SP500")
				|| model.equals("SP512")
				|| model.equals("SP542"))
			{
				// SP500 models have no full cut, no two-colour support, no 18-pin head and no
				// cover-open signal; these are forced off.
				removeProperty(FULLCUT|CAP2COLOR|CAP18PIN|COVEROPEN);
				m_config.addProperty("fullCut", new Boolean(false));
				m_config.addProperty("cap2Color", new Boolean(false));
				m_config.addProperty("cap18Pin", new Boolean(false));
				m_config.addProperty("coverOpen", new Boolean(false));
				
				// Near-end sensing is left to configuration: an existing entry is kept whatever
				// its type, and a missing one defaults to false.
				if(true == m_config.hasPropertyWithName("nearEndSensor"))
				{
					Class propertyTypeClass = m_config.getPropertyType("nearEndSensor");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}
				else
				{
					m_config.addProperty("nearEndSensor", new Boolean(false));
				}
				
				// SP512 is forced to no partial cut and SP542 to partial cut; SP500 keeps a
				// configured value or defaults to true.
				if(true == model.equals("SP512"))
				{
					removeProperty(PARTIALCUT);
					m_config.addProperty("partialCut", new Boolean(false));
				}
				else if(true == model.equals("SP542"))
				{
					removeProperty(PARTIALCUT);
					m_config.addProperty("partialCut", new Boolean(true));			
				}
				else if(true == m_config.hasPropertyWithName("partialCut"))
				{
					Class propertyTypeClass = m_config.getPropertyType("partialCut");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}	
				else
				{
					m_config.addProperty("partialCut", new Boolean(true));
				}
				
				if(true == m_config.hasPropertyWithName("printableArea"))
				{
					Class propertyTypeClass = m_config.getPropertyType("printableArea");
					if(propertyTypeClass == Double.class)
					{
						double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
						// Dot widths here are printableArea × 10 / 3, e.g. 63 → 210, 60 → 200, 48
						// → 160, 45 → 150. Any other Double adds no width.
						if(63 == value )
						{
							m_config.addProperty("dotLineWidth", new Integer(210));
						}
						else if(60.0 == value )
						{
							m_config.addProperty("dotLineWidth", new Integer(200));
						}
						else if(48.0 == value)
						{
							m_config.addProperty("dotLineWidth", new Integer(160));
						}
						else if(45.0 == value)
						{
							m_config.addProperty("dotLineWidth", new Integer(150));
						}
					}
				}
				else
				{
					// Without printableArea the 63-unit width of 210 dots is used.
					m_config.addProperty("dotLineWidth", new Integer(210));
				}
			}
			else
			{
				// SP700 models report two-colour and cover-open support but no full cut; cap18Pin
				// is set per model below rather than here.
				removeProperty(FULLCUT|CAP2COLOR|COVEROPEN);
				m_config.addProperty("fullCut", new Boolean(false));
				m_config.addProperty("cap2Color", new Boolean(true));
				m_config.addProperty("coverOpen", new Boolean(true));

				if(true == m_config.hasPropertyWithName("nearEndSensor"))
				{
					Class propertyTypeClass = m_config.getPropertyType("nearEndSensor");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}
				else
				{
					m_config.addProperty("nearEndSensor", new Boolean(false));
				}
				
				// The 12 and 17 variants lack partial cut and the 42 and 47 variants have it;
				// plain SP700 keeps a configured value or defaults to true.
				if((true == model.equals("SP712")) || (true == model.equals("SP717")))
				{
					removeProperty(PARTIALCUT);
					m_config.addProperty("partialCut", new Boolean(false));
				}
				else if((true == model.equals("SP742")) || (true == model.equals("SP747")))
				{
					removeProperty(PARTIALCUT);
					m_config.addProperty("partialCut", new Boolean(true));			
				}
				else if(true == m_config.hasPropertyWithName("partialCut"))
				{
					Class propertyTypeClass = m_config.getPropertyType("partialCut");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}	
				else
				{
					m_config.addProperty("partialCut", new Boolean(true));
				}
				
				// The 17 and 47 variants report an 18-pin head, the 12 and 42 variants do not, and
				// plain SP700 keeps a configured value or defaults to false.
				if((true == model.equals("SP712")) || (true == model.equals("SP742")))
				{
					removeProperty(CAP18PIN);
					m_config.addProperty("cap18Pin", new Boolean(false));
				}
				else if((true == model.equals("SP717")) || (true == model.equals("SP747")))
				{
					removeProperty(CAP18PIN);
					m_config.addProperty("cap18Pin", new Boolean(true));		
				}
				else if(true == m_config.hasPropertyWithName("cap18Pin"))
				{
					Class propertyTypeClass = m_config.getPropertyType("cap18Pin");
					if(propertyTypeClass == Boolean.class)
					{
						// no action
					}
					else
					{
						// a value of another type is ignored
					}
				}
				else
				{
					m_config.addProperty("cap18Pin", new Boolean(false));
				}

				if(true == m_config.hasPropertyWithName("printableArea"))
				{
					Class propertyTypeClass = m_config.getPropertyType("printableArea");
					if(propertyTypeClass == Double.class)
					{
						double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
						if(63 == value )
						{
							m_config.addProperty("dotLineWidth", new Integer(210));
						}
						else if(60.0 == value )
						{
							m_config.addProperty("dotLineWidth", new Integer(200));
						}
						else if(48.0 == value)
						{
							m_config.addProperty("dotLineWidth", new Integer(160));
						}
						else if(45.0 == value)
						{
							m_config.addProperty("dotLineWidth", new Integer(150));
						}
					}
				}
				else
				{
					// Same 210-dot default as the SP500 branch.
					m_config.addProperty("dotLineWidth", new Integer(210));
				}
			}
		}
		else
		{
			return false;
		}
		
		// delete "printerCategory" property
		if(true == m_config.hasPropertyWithName("printerCategory"))
		{
			m_config.removeProperty("printerCategory");
		}
		// Marks the entry as a dot printer for the services that read it.
		m_config.addProperty("printerCategory", String.valueOf("DotPrinter"));
		return true;
	}

	/**
	 * Find the property name of Hybrid printer model.
	 * @param model Specifies the Printer model.
	 * @return If true, it is HybridPrinter.
	 */
	private boolean validateHybridPrinterModel(String model)
	{
		// Only "HSP7000" is recognised. Its cut, sensor, font and 18-pin values are all fixed, and
		// printerCategory is set inside this branch because there is no shared tail as in the
		// other two checks.
		if(model.equals("HSP7000"))
		{
			removeProperty(FULLCUT|PARTIALCUT|NEAREND|FONTB|DOTLINEWIDTH|CAP18PIN);
			m_config.addProperty("fullCut", new Boolean(false));
			m_config.addProperty("partialCut", new Boolean(true));
			m_config.addProperty("nearEndSensor", new Boolean(true));
			m_config.addProperty("fontB", new Boolean(true));
			m_config.addProperty("cap18Pin", new Boolean(false));
			
			if(true == m_config.hasPropertyWithName("printableArea"))
			{
				Class propertyTypeClass = m_config.getPropertyType("printableArea");
				if(propertyTypeClass == Double.class)
				{
					double value = ((Double)m_config.getPropertyValue("printableArea")).doubleValue();
					// Same mapping as the TSP100 group: 72 → 576 dots and 51 → 408 dots, with 576
					// when printableArea is absent.
					if(72 == value )
					{
						m_config.addProperty("dotLineWidth", new Integer(576));
					}
					else if(51.0 == value)
					{
						m_config.addProperty("dotLineWidth", new Integer(408));
					}
				}
			}
			else
			{
				m_config.addProperty("dotLineWidth", new Integer(576));
			}

			// delete "printerCategory" property
			if(true == m_config.hasPropertyWithName("printerCategory"))
			{
				m_config.removeProperty("printerCategory");
			}
			m_config.addProperty("printerCategory", String.valueOf("HybridPrinter"));
			return true;
		}
		else
		{
			// Returning false leaves the entry untouched, and createInstance then throws the
			// unsupported-model exception.
			return false;
		}
	}
	
	/**
	 * Removes the first property whose flag is set in attr.
	 * @param attr Property flags.
	 */	
	private void removeProperty(int attr)
	{
		 // Bits are tested in the order FULLCUT, PARTIALCUT, NEAREND, FONTB, DOTLINEWIDTH,
		 // CAP2COLOR, CAP18PIN, COVEROPEN, and the else-if chain handles only the first set bit.
		 // For example, PARTIALCUT alone (0x02) fails the FULLCUT test, since 0x02 & 0x01 is 0,
		 // and removes "partialCut". A property that is absent is simply skipped.
		 if(FULLCUT == (attr & FULLCUT))
		 {
				if(true == m_config.hasPropertyWithName("fullCut"))
				{
					m_config.removeProperty("fullCut");
				}
		 }
		 else if(PARTIALCUT == (attr & PARTIALCUT))
		{
			if(true == m_config.hasPropertyWithName("partialCut"))
			{
				m_config.removeProperty("partialCut");
			}
		}
		else if(NEAREND == (attr & NEAREND))
		{
			if(true == m_config.hasPropertyWithName("nearEndSensor"))
			{
				m_config.removeProperty("nearEndSensor");
			}
		}
		else if(FONTB == (attr & FONTB))
		{
			if(true == m_config.hasPropertyWithName("fontB"))
			{
				m_config.removeProperty("fontB");
			}
		}	
		else if(DOTLINEWIDTH == (attr & DOTLINEWIDTH))
		{
			if(true == m_config.hasPropertyWithName("dotLineWidth"))
			{
				 m_config.removeProperty("dotLineWidth");
			}
		}
		else if(CAP2COLOR == (attr & CAP2COLOR))
		{
			if(true == m_config.hasPropertyWithName("cap2Color"))
			{
				m_config.removeProperty("cap2Color");
			}
		}
		else if(CAP18PIN  == (attr & CAP18PIN))
		{
			if(true == m_config.hasPropertyWithName("cap18Pin"))
			{
				m_config.removeProperty("cap18Pin");
			}
		}
		else if(COVEROPEN  == (attr & COVEROPEN))
		{
			if(true == m_config.hasPropertyWithName("coverOpen"))
			{
				m_config.removeProperty("coverOpen");
			}
		}
	}
}
