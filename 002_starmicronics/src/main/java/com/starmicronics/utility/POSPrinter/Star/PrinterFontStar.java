/*
 * Holds the font state shared by Star printers: the line width in dots, the characters per line,
 * the character set with its command byte, and whether Font B exists. Subclasses supply the parts
 * that depend on the model: the font select and right-side spacing bytes, the allowed
 * line-character counts, and the dot line spacing. setCharacterSet checks a code page and turns it
 * into the byte that CommandStarSlip.initializeCommand places in its ESC GS t command, next to the
 * font and spacing bytes that the subclass gives.
 */
package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.POSPrinter.PrinterFont;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/*
 * abstract Star Printer(Font Information) class
 * Implement this class instead of implementing directly the PrinterFont interface
 */
public abstract class PrinterFontStar implements PrinterFont {

	abstract public byte getFontSelect();

	abstract public byte getRightSideCharacterSpacing();

	/**
	 * Starts at 0; subclasses set it in their constructors and in setLineChars.
	 */
	protected int m_lineChars=0; // Number of characters for one line
	private int m_dotLineWidth=0;
	private int m_characterSet=POSPrinterConst.PTR_CS_ASCII; // Character Set

	/**
	 * The byte sent in the character-set command. It changes only through setCharacterSet.
	 */
	private byte m_characterSetByteCommand=(byte)0x20;

	private boolean m_capFontB=true; // With or without B font.

	/**
	 * The dot line width is fixed here; every later width-based choice in subclasses reads it
	 * through getLineWidthDot.
	 */
	public PrinterFontStar(int dotLineWidth, boolean existFontB) {
		// initialize
		m_dotLineWidth = dotLineWidth;
		m_capFontB=existFontB;
	}
	
	public int getLineChars() {
		return m_lineChars;
	}
	abstract public void setLineChars(int lineChars) 
	throws JposException;
	abstract public String getLineCharsList();

	public int getCharacterSet() {
		return m_characterSet;
	}
	/**
	 * Set the character set
	 * @param	characterSet Character set (code page number)
	 * @exception JposException the specified character set is not supported
	 */
	public void setCharacterSet(int characterSet) 
	throws JposException {
		// Each supported value maps to one command byte, and two cases share 0x20. An unsupported
		// value throws before anything is assigned, so both fields keep their earlier values.
		switch(characterSet) {
		case POSPrinterConst.PTR_CS_ANSI: m_characterSetByteCommand = (byte)0x20;	break;
		case POSPrinterConst.PTR_CS_ASCII: m_characterSetByteCommand = (byte)0x00;	break;		
		case 437: m_characterSetByteCommand = (byte)0x01;	break;
		case 932: m_characterSetByteCommand = (byte)0x02;	break;
		case 858: m_characterSetByteCommand = (byte)0x04;	break;
		case 852: m_characterSetByteCommand = (byte)0x05;	break;
		case 860: m_characterSetByteCommand = (byte)0x06;	break;
		case 861: m_characterSetByteCommand = (byte)0x07;	break;
		case 863: m_characterSetByteCommand = (byte)0x08;	break;
		case 865: m_characterSetByteCommand = (byte)0x09;	break;
		case 866: m_characterSetByteCommand = (byte)0x0a;	break;
		case 855: m_characterSetByteCommand = (byte)0x0b;	break;
		case 857: m_characterSetByteCommand = (byte)0x0c;	break;
		case 862: m_characterSetByteCommand = (byte)0x0d;	break;
		case 864: m_characterSetByteCommand = (byte)0x0e;	break;
		case 737: m_characterSetByteCommand = (byte)0x0f;	break;
		case 928: m_characterSetByteCommand = (byte)0x12;	break;
		case 869: m_characterSetByteCommand = (byte)0x11;	break;
		case 874: m_characterSetByteCommand = (byte)0x15;	break;
		case 1252: m_characterSetByteCommand = (byte)0x20;	break;
		case 1250: m_characterSetByteCommand = (byte)0x21;	break;
		case 1251: m_characterSetByteCommand = (byte)0x22;	break;
		default:
			throw new JposException(
				JposConst.JPOS_E_ILLEGAL,
				"This request is illegal because the specified character set is not supported.");
		}
		// Stored only after a mapping succeeded, so getCharacterSet and getCharacterSetByteCommand
		// stay in step.
		m_characterSet = characterSet;
	}

	public String getCharacterSetList()
	throws JposException {
		// A fixed string that does not depend on the subclass or on the current state.
		return "999,998,437,932,858,852,860,861,863,865,866,855,857,862,864,737,928,869,874,1252,1250,1251";
	}

	public byte getCharacterSetByteCommand() {
		return m_characterSetByteCommand;
	}

	abstract public int getDotLineSpacing();
	abstract public void setDotLineSpacing(int dotLineSpacing) 
	throws JposException;
	
	abstract public int getRecLinesToPaperCut();
	
	public boolean getCapFontB() { return m_capFontB; }
	
	public int getLineWidthDot() { return m_dotLineWidth; }
}
