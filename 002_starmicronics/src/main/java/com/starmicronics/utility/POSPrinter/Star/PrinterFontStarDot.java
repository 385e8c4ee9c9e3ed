/*
 * Font data for a Star dot printer, with separate tables for line widths of 150, 160, 200 and 210
 * dots and one shared table for any other width. setLineChars rounds a requested count up to the
 * nearest count allowed for the width. getFontSelect and getRightSideCharacterSpacing then look
 * up, from the pair of width and stored count, the font byte and right-side spacing byte that
 * CommandStarSlip.initializeCommand sends. The dot line spacing is clamped to 9 through 85; it
 * feeds the ESC A command and the line count in getRecLinesToPaperCut.
 */
package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.BaseTextMagnification;

import jpos.JposConst;
import jpos.JposException;

/*
 * Font information class for StarDot printer(UnESC)
 */
public class PrinterFontStarDot extends PrinterFontStar {
	/**
	 * Always between 9 and 85 once set through setDotLineSpacing, and never zero, so the division
	 * in getRecLinesToPaperCut is always defined.
	 */
	private int m_dotLineSpacing=12;	// Line Dot Spacing default=12

	public PrinterFontStarDot(int dotLineWidth) {
		// Font B capability is fixed to true.
		super(dotLineWidth,true);

		// The starting count is the largest one allowed for each width. For example, 200 dots
		// gives 40, and any width not listed here gives 60.
		switch(dotLineWidth) {
		case 150:
			m_lineChars = 30;
			break;
		case 160:
			m_lineChars = 32;
			break;
		case 200:
			m_lineChars = 40;
			break;
		case 210:
			m_lineChars = 42;
			break;
		default:
			m_lineChars = 60;
			break;
		}
	}
	/**
	 * Set the characters per line, rounded up to the nearest supported value.
	 * @param	lineChars		Number of characters to set
	 * @exception JposException	If the value exceeds the maximum
	 */
	public void setLineChars(int lineChars)
	throws JposException {
		// Each branch picks the first allowed count that is not less than the request. For
		// example, at 200 dots a request of 24 stores 25, and a request of 0 or less stores the
		// smallest count, 19.
		if(150 == getLineWidthDot()) {
			if(lineChars <= 14) { m_lineChars = 14; }
			else if(lineChars <= 15) { m_lineChars = 15; }
			else if(lineChars <= 16) { m_lineChars = 16; }
			else if(lineChars <= 17) { m_lineChars = 17; }
			else if(lineChars <= 18) { m_lineChars = 18; }
			else if(lineChars <= 20) { m_lineChars = 20; }
			else if(lineChars <= 21) { m_lineChars = 21; }
			else if(lineChars <= 23) { m_lineChars = 23; }
			else if(lineChars <= 25) { m_lineChars = 25; }
			else if(lineChars <= 27) { m_lineChars = 27; }
			else if(lineChars <= 30) { m_lineChars = 30; }
			else {
				// The count is clamped to the maximum before the exception is thrown, so a caller
				// that catches it still has a usable width, such as 30 here for a request of 35.
				m_lineChars = 30;
				throw new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"This request is illegal because the specified number of line characters exceeds the maximum number possible.");
			}
		}
		else if(160 == getLineWidthDot()) {
			if(lineChars <= 15)	{ m_lineChars = 15; }
			else if(lineChars <= 16) { m_lineChars = 16; }
			else if(lineChars <= 17) { m_lineChars = 17; }
			else if(lineChars <= 18) { m_lineChars = 18; }
			else if(lineChars <= 20) { m_lineChars = 20; }
			else if(lineChars <= 21) { m_lineChars = 21; }
			else if(lineChars <= 22) { m_lineChars = 22; }
			else if(lineChars <= 24) { m_lineChars = 24; }
			else if(lineChars <= 26) { m_lineChars = 26; }
			else if(lineChars <= 29) { m_lineChars = 29; }
			else if(lineChars <= 32) { m_lineChars = 32; }
			else {
				m_lineChars = 32;
				throw new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"This request is illegal because the specified number of line characters exceeds the maximum number possible.");
			}
		}
		else if(200 == getLineWidthDot()) {
			if(lineChars <= 19)	{ m_lineChars = 19; }
			else if(lineChars <= 20) { m_lineChars = 20; }
			else if(lineChars <= 21) { m_lineChars = 21; }
			else if(lineChars <= 22) { m_lineChars = 22; }
			else if(lineChars <= 23) { m_lineChars = 23; }
			else if(lineChars <= 25) { m_lineChars = 25; }
			else if(lineChars <= 26) { m_lineChars = 26; }
			else if(lineChars <= 28) { m_lineChars = 28; }
			else if(lineChars <= 30) { m_lineChars = 30; }
			else if(lineChars <= 33) { m_lineChars = 33; }
			else if(lineChars <= 36) { m_lineChars = 36; }
			else if(lineChars <= 40) { m_lineChars = 40; }
			else {
				m_lineChars = 40;
				throw new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"This request is illegal because the specified number of line characters exceeds the maximum number possible.");
			}
		}
		else if(210 == getLineWidthDot()) {
			if(lineChars <= 20)	{ m_lineChars = 20; }
			else if(lineChars <= 21) { m_lineChars = 21; }
			else if(lineChars <= 22) { m_lineChars = 22; }
			else if(lineChars <= 23) { m_lineChars = 23; }
			else if(lineChars <= 24) { m_lineChars = 24; }
			else if(lineChars <= 26) { m_lineChars = 26; }
			else if(lineChars <= 28) { m_lineChars = 28; }
			else if(lineChars <= 30) { m_lineChars = 30; }
			else if(lineChars <= 32) { m_lineChars = 32; }
			else if(lineChars <= 35) { m_lineChars = 35; }
			else if(lineChars <= 38) { m_lineChars = 38; }
			else if(lineChars <= 42) { m_lineChars = 42; }
			else {
				m_lineChars = 42;
				throw new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"This request is illegal because the specified number of line characters exceeds the maximum number possible.");
			}
		}
		else {
			// Used for every width except the four above, including 0.
			if(lineChars <= 25)	{ m_lineChars = 25; }
			else if(lineChars <= 27) { m_lineChars = 27; }
			else if(lineChars <= 28) { m_lineChars = 28; }
			else if(lineChars <= 30) { m_lineChars = 30; }
			else if(lineChars <= 31) { m_lineChars = 31; }
			else if(lineChars <= 33) { m_lineChars = 33; }
			else if(lineChars <= 36) { m_lineChars = 36; }
			else if(lineChars <= 38) { m_lineChars = 38; }
			else if(lineChars <= 41) { m_lineChars = 41; }
			else if(lineChars <= 45) { m_lineChars = 45; }
			else if(lineChars <= 49) { m_lineChars = 49; }
			else if(lineChars <= 54) { m_lineChars = 54; }
			else if(lineChars <= 60) { m_lineChars = 60; }
			else {
				m_lineChars = 60;
				throw new JposException(
						JposConst.JPOS_E_ILLEGAL,
						"This request is illegal because the specified number of line characters exceeds the maximum number possible.");
			}
		}
	}
	// Function Overview: Number of characters to set per line list return
	public String getLineCharsList() {
		if(150 == getLineWidthDot()) {
			return "";
		}
		else if(160 == getLineWidthDot()) {
			return "";
		}
		else if(200 == getLineWidthDot()) {
			return "";
		}
		else if(210 == getLineWidthDot()) {
			return "";
		}
		else {
			return "";
		}
	}
	public int getDotLineSpacing() { return m_dotLineSpacing; }
	/**
	 * Set the dot line spacing, clamped to the range 9 to 85.
	 * @param dotLineSpacing Dot Line Spacing
	 */
	public void setDotLineSpacing(int dotLineSpacing)
	throws JposException {
		// Out-of-range values are clamped rather than rejected. For example, 5 becomes 9 and 100
		// becomes 85, and no exception is thrown.
		if(9 > dotLineSpacing) {
			m_dotLineSpacing = 9;
		}
		else if(85 < dotLineSpacing) {
			m_dotLineSpacing = 85;
		}
		else {
			m_dotLineSpacing = dotLineSpacing;
		}
	}
	/**
	 * Number of lines needed to feed 56 dots at the current dot line spacing.
	 * @return	int	number of lines
	 */
	public int getRecLinesToPaperCut() {
		// Integer division of 56 dots by the spacing rounds down. A spacing of 12 gives 4, 9 gives
		// 6, and a spacing above 56 gives 0.
		return 7*8/m_dotLineSpacing;
	}
	/**
	 * Returns the font select command byte for the current number of line characters.
	 */
	public byte getFontSelect() {
		// For each width, the allowed counts fall into three groups: the smallest counts give
		// 0x3a, the middle ones give 0x50, and the largest give 0x4d. For example, 160 dots with
		// 20 characters returns 0x50. A count outside every group, such as 0 before setLineChars
		// is called, falls through to the final return.
		if(150 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 14:
			case 15:
			case 16:
				// 9×24
				return 0x3a;
			case 17:
			case 18:
			case 20:
			case 21:
			case 23:
			case 25:
				// 9×17
				return 0x50;
			case 27:
			case 30:
				// 12×24
				return 0x4d;
			}
		}
		else if(160 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 15:
			case 16:
			case 17:
				// 9×24
				return 0x3a;
			case 18:
			case 20:
			case 21:
			case 22:
			case 24:
			case 26:
				// 9×17
				return 0x50;
			case 29:
			case 32:
				// 12×24
				return 0x4d;
			}
		}
		else if(200 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 19:
			case 20:
			case 21:
			case 22:
				// 9×24
				return 0x3a;
			case 23:
			case 25:
			case 26:
			case 28:
			case 30:
			case 33:
				// 9×17
				return 0x50;
			case 36:
			case 40:
				// 12×24
				return 0x4d;
			}
		}
		else if(210 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 20:
			case 21:
			case 22:
			case 23:
				// 9×24
				return 0x3a;
			case 24:
			case 26:
			case 28:
			case 30:
			case 32:
			case 35:
				// 9×17
				return 0x50;
			case 38:
			case 42:
				// 12×24
				return 0x4d;
			}
		}
		else {
			switch(m_lineChars) {
			case 25:
			case 27:
			case 28:
			case 30:
				// 9×24
				return 0x3a;
			case 31:
			case 33:
			case 36:
			case 38:
			case 41:
			case 45:
				// 9×17
				return 0x50;
			case 49:
			case 54:
			case 60:
				// 12×24
				return 0x4d;
			}
		}
		// 12×24 return
		return 0x4d;
	}
	/**
	 * Within each font group the spacing byte drops as the count grows and reaches 0 at the
	 * group's largest count. For example, at 150 dots, 17 gives 5 and 25 gives 0. The value resets
	 * at the next group, where 27 gives 1.
	 */
	public byte getRightSideCharacterSpacing() {
		if(150 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 14:
				return (byte)0x03;
			case 15:
				return (byte)0x02;
			case 16:
				return (byte)0x00;
			case 17:
				return (byte)0x05;
			case 18:
				return (byte)0x04;
			case 20:
				return (byte)0x03;
			case 21:
				return (byte)0x02;
			case 23:
				return (byte)0x01;
			case 25:
				return (byte)0x00;
			case 27:
				return (byte)0x01;
			case 30:
				return (byte)0x00;
			}
		}
		else if(160 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 15:
				return (byte)0x03;
			case 16:
				return (byte)0x02;
			case 17:
				return (byte)0x00;
			case 18:
				return (byte)0x05;
			case 20:
				return (byte)0x04;
			case 21:
				return (byte)0x03;
			case 22:
				return (byte)0x02;
			case 24:
				return (byte)0x01;
			case 26:
				return (byte)0x00;
			case 29:
				return (byte)0x01;
			case 32:
				return (byte)0x00;
			}
		}
		else if(200 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 19:
				return (byte)0x03;
			case 20:
				return (byte)0x02;
			case 21:
				return (byte)0x01;
			case 22:
				return (byte)0x00;
			case 23:
				return (byte)0x05;
			case 25:
				return (byte)0x04;
			case 26:
				return (byte)0x03;
			case 28:
				return (byte)0x02;
			case 30:
				return (byte)0x01;
			case 33:
				return (byte)0x00;
			case 36:
				return (byte)0x01;
			case 40:
				return (byte)0x00;
			}
		}
		else if(210 == getLineWidthDot()) {
			switch(m_lineChars) {
			case 20:
				return (byte)0x03;
			case 21:
				return (byte)0x02;
			case 22:
				return (byte)0x01;
			case 23:
				return (byte)0x00;
			case 24:
				return (byte)0x05;
			case 26:
				return (byte)0x04;
			case 28:
				return (byte)0x03;
			case 30:
				return (byte)0x02;
			case 32:
				return (byte)0x01;
			case 35:
				return (byte)0x00;
			case 38:
				return (byte)0x01;
			case 42:
				return (byte)0x00;
			}
		}
		else {
			switch(m_lineChars) {
			case 25:
				return (byte)0x03;
			case 27:
				return (byte)0x02;
			case 28:
				return (byte)0x01;
			case 30:
				return (byte)0x00;
			case 31:
				return (byte)0x05;
			case 33:
				return (byte)0x04;
			case 36:
				return (byte)0x03;
			case 38:
				return (byte)0x02;
			case 41:
				return (byte)0x01;
			case 45:
				return (byte)0x00;
			case 49:
				return (byte)0x02;
			case 54:
				return (byte)0x01;
			case 60:
				return (byte)0x00;
			}
		}
		// Reached for a count not in any table, so no extra spacing is added.
		return (byte)0x00;
	}
	
	/**
	 * These return -1 and the magnification is NotSupported, so this font offers no wide, narrow
	 * or base magnification settings.
	 */
	public int getDotLineSpacingWide() { return -1; }
	public int getDotLineSpacingNarrow() { return -1; }
	public BaseTextMagnification getBaseTextMagnification() { return BaseTextMagnification.NotSupported; }
}
