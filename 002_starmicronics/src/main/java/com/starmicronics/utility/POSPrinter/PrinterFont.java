/*
 * Font and layout settings that a printer implementation supplies: font select and spacing bytes,
 * characters per line, character set with its command byte, dot line spacing variants, lines to
 * the paper cut, font B capability, line width in dots and base text magnification. Three setters
 * and getCharacterSetList declare JposException.
 */
package com.starmicronics.utility.POSPrinter;

import com.starmicronics.utility.BaseTextMagnification;

import jpos.JposException;

/** Simple interface for font information. */
public interface PrinterFont {
	byte getFontSelect();

	byte getRightSideCharacterSpacing();

	int getLineChars();

	void setLineChars(int lineChars) throws JposException;

	String getLineCharsList();

	int getCharacterSet();

	void setCharacterSet(int characterSet) throws JposException;

	String getCharacterSetList() throws JposException;

	byte getCharacterSetByteCommand();

	int getDotLineSpacing();

	int getDotLineSpacingWide();

	int getDotLineSpacingNarrow();

	void setDotLineSpacing(int dotLineSpacing) throws JposException;

	int getRecLinesToPaperCut();

	boolean getCapFontB();

	int getLineWidthDot();

	BaseTextMagnification getBaseTextMagnification();
}
