package com.starmicronics.utility.POSPrinter;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/**
 * <p>Title: MapMode Conversion</p>
 *
 * <p>Description: help to realize conversion between the logical unit and the printer
 *                 device unit.</p>
 *
 */

public class MapModeConversion {
	// The mapping from the logical unit to the printer device's unit
	private int m_mapMode = POSPrinterConst.PTR_MM_DOTS; // the default mapping is dots
	/**
	 * 0.125 mm per dot equals 8 dots per millimetre.
	 */
	private double m_dotDimensionHeight = 0.125; // the default dimension of one dot in millimeters
	private double m_dotDimensionWidth = 0.125;
	
	public int getMapMode(){
		return m_mapMode;
	}

	public double getDotDimensionHeight() {
		return m_dotDimensionHeight;
	}

	public void setDotDimensionHeight(double newDimension) {
		m_dotDimensionHeight = newDimension;
	}

	public double getDotDimensionWidth() {
		return m_dotDimensionWidth;
	}

	public void setDotDimensionWidth(double newDimension) {
		m_dotDimensionWidth = newDimension;
	}
	
	/**
	 * Only the four JavaPOS map modes are accepted; anything else raises JPOS_E_ILLEGAL and leaves
	 * the mode unchanged.
	 */
	public void setMapMode(int newMapMode) throws JposException {
		if ((POSPrinterConst.PTR_MM_DOTS==newMapMode) || (POSPrinterConst.PTR_MM_ENGLISH==newMapMode) ||
			(POSPrinterConst.PTR_MM_METRIC==newMapMode) || (POSPrinterConst.PTR_MM_TWIPS==newMapMode)) {
			m_mapMode = newMapMode;
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
				"This request is illegal because the mapMode parameter is unsupported.");
		}
	}
	
	/**
	 * Converts a logical length to dots using the given dot size in mm; the result is truncated
	 * toward zero.
	 */
	public int mapModeToDot(int nLogicValue, double nDotDimension) {
		if (m_mapMode == POSPrinterConst.PTR_MM_TWIPS) {
			return (int)(nLogicValue * 0.017638888888888888 / nDotDimension); // one twip (1/1440 inch) in mm
		} else if (m_mapMode == POSPrinterConst.PTR_MM_ENGLISH) {
			return (int)(nLogicValue * 0.0254 / nDotDimension); // 1/1000 inch in mm
		} else if (m_mapMode == POSPrinterConst.PTR_MM_METRIC) {
			// Metric units are 1/100 mm, e.g. 100 units at 0.125 mm per dot is 8 dots.
			return (int)(nLogicValue / 100.0 / nDotDimension);
		} else { // the default mapping is dots
			return nLogicValue;
		}
	}
	
	/**
	 * Inverse of mapModeToDot: the dot count times the dot size in mm, scaled to logical units per
	 * mm.
	 */
	public int dotToMapMode(int nDotValue, double nDotDimension) {
		if (m_mapMode == POSPrinterConst.PTR_MM_TWIPS) {
			// Twips per millimetre, 1440 / 25.4.
			return (int)(nDotValue * nDotDimension * 56.69291338582678);
		} else if (m_mapMode == POSPrinterConst.PTR_MM_ENGLISH) {
			// Thousandths of an inch per millimetre, 1000 / 25.4.
			return (int)(nDotValue * nDotDimension * 39.37007874015748);
		} else if (m_mapMode == POSPrinterConst.PTR_MM_METRIC) {
			return (int)(nDotValue * nDotDimension * 100);
		} else { // the Default Mapping is Dots
			return nDotValue;
		}
	}
	
	/**
	 * Same conversion as mapModeToDot using the stored dot height.
	 */
	public int mapModeToDotHeight(int nLogicHeight) {
		if (m_mapMode == POSPrinterConst.PTR_MM_TWIPS) {
			return (int)(nLogicHeight * 0.017638888888888888 / m_dotDimensionHeight); // one twip (1/1440 inch) in mm
		} else if (m_mapMode == POSPrinterConst.PTR_MM_ENGLISH) {
			return (int)(nLogicHeight * 0.0254 / m_dotDimensionHeight); // 1/1000 inch in mm
		} else if (m_mapMode == POSPrinterConst.PTR_MM_METRIC) {
			return (int)(nLogicHeight / 100.0 / m_dotDimensionHeight);
		} else { // the default mapping is dots
			return nLogicHeight;
		}
	}
	
	/**
	 * Same conversion as mapModeToDot using the stored dot width.
	 */
	public int mapModeToDotWidth(int nLogicWidth) {
		if (m_mapMode == POSPrinterConst.PTR_MM_TWIPS) {
			return (int)(nLogicWidth * 0.017638888888888888 / m_dotDimensionWidth); // one twip (1/1440 inch) in mm
		} else if (m_mapMode == POSPrinterConst.PTR_MM_ENGLISH) {
			return (int)(nLogicWidth * 0.0254 / m_dotDimensionWidth); // 1/1000 inch in mm
		} else if (m_mapMode == POSPrinterConst.PTR_MM_METRIC) {
			return (int)(nLogicWidth / 100.0 / m_dotDimensionWidth);
		} else { // the default mapping is dots
			return nLogicWidth;
		}	
	}
}
