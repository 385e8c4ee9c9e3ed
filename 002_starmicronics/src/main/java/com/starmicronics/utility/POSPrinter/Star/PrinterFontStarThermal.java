package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.BaseTextMagnification;
import com.starmicronics.utility.ParsedJposEntry;
import com.starmicronics.utility.PrintResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jpos.JposConst;
import jpos.JposException;

/**
 * A class associated with manufacturers of Star thermal printer.
 *
 */
public class PrinterFontStarThermal
        extends PrinterFontStar {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Public constant values
    // Print in line pitch narrow.
    public static final int LINE_SPACING_STANDARD_NARROW = 24;
    // Print in line pitch wide.
    public static final int LINE_SPACING_STANDARD_WIDE = 32;
    // Print 1.5x sized characters in line pitch narrow.
    public static final int LINE_SPACING_X1_5_NARROW = 36;
    // Print 1.5x sized characters in line pitch wide.
    public static final int LINE_SPACING_X1_5_WIDE = 48;
    /**
     * The line heights match the narrow pitches: 24 dots at standard size and 36 at 1.5x.
     */
    public static final int LINE_HEIGHT_STANDARD = 24;
    public static final int LINE_HEIGHT_X1_5 = 36;
    // Command parameter.
    private static final int COMMAND_PARAM_FONTA = 0;
    /**
     * These values are the font parameter returned by getFontSelect: 0 is font A and 1 is font B.
     */
    private static final int COMMAND_PARAM_FONTB = 1;
    // Dot line spacing.
    private int m_dotLineSpacing;
    // Dot line spacing wide.
    private int m_dotLineSpacingWide;
    // Dot line spacing narrow.
    private int m_dotLineSpacingNarrow;
    // Line number of characters when font A spacing 6.
    private int m_lineCharsFontASpace6;
    // Line number of characters when font A spacing 5.
    private int m_lineCharsFontASpace5;
    // Line number of characters when font A spacing 4.
    private int m_lineCharsFontASpace4;
    // Line number of characters when font A spacing 3.
    private int m_lineCharsFontASpace3;
    // Line number of characters when font A spacing 2.
    private int m_lineCharsFontASpace2;
    // Line number of characters when font A spacing 1.
    private int m_lineCharsFontASpace1;
    // Line number of characters when font A spacing 0.
    private int m_lineCharsFontASpace0;
    // Line number of characters when font B spacing 2.
    private int m_lineCharsFontBSpace2;
    // Line number of characters when font B spacing 1.
    private int m_lineCharsFontBSpace1;
    // Line number of characters when font B spacing 0.
    private int m_lineCharsFontBSpace0;
    // Whether mode is Expanded Space or not.
    private boolean m_isExpandedSpace;

    // Print resolution taken from the parsed jpos entry.
    private PrintResolution m_printResolution = PrintResolution.ResolutionNotSpecified;
    // Text magnification taken from the parsed jpos entry.
    private BaseTextMagnification m_baseTextMagnification = BaseTextMagnification.NotSupported;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Thermal printer specific font pitch manager.
     *
     * @param paperDots           the dots of width of paper.
     * @param capFontB            Capability-specific presence of font B.
     * @param parsedJposEntryData Print information from the parsed jpos entry.
     */
    public PrinterFontStarThermal(int paperDots, boolean capFontB, ParsedJposEntry parsedJposEntryData) {
        super(paperDots, capFontB);

        // The entry must be non-null, and both values must be set before the switches below read
        // them.
        m_printResolution = parsedJposEntryData.getPrintResolution();
        m_baseTextMagnification = parsedJposEntryData.getBaseTextMagnification();

        // Only 300dpi takes the magnification into account. Every other resolution uses the
        // standard 24/32 dot pitches, whatever magnification was parsed.
        switch (m_printResolution) {
            case Resolution300dpi: {
                switch (m_baseTextMagnification) {
                    case X1_5: {
                        m_dotLineSpacingWide = LINE_SPACING_X1_5_WIDE;
                        m_dotLineSpacingNarrow = LINE_SPACING_X1_5_NARROW;
                        break;
                    }
                    default: {
                        m_dotLineSpacingWide = LINE_SPACING_STANDARD_WIDE;
                        m_dotLineSpacingNarrow = LINE_SPACING_STANDARD_NARROW;
                        break;
                    }
                }

                break;
            }
            default: {
                m_dotLineSpacingWide = LINE_SPACING_STANDARD_WIDE;
                m_dotLineSpacingNarrow = LINE_SPACING_STANDARD_NARROW;
                break;
            }
        }

        // Starts at the wide pitch until setDotLineSpacing picks another.
        m_dotLineSpacing = m_dotLineSpacingWide;

        if (is300dpiAndX1_5(m_printResolution, m_baseTextMagnification)) {
            // Each divisor is the dots taken by one character cell at a given font and right-side
            // spacing. At 300dpi with 1.5x text the cells are wider, so 832 dots give 46
            // characters for font A spacing 0, where standard size gives 69.
            m_lineCharsFontASpace6 = paperDots / 27;
            m_lineCharsFontASpace5 = paperDots / 25;
            m_lineCharsFontASpace4 = paperDots / 24;
            m_lineCharsFontASpace3 = paperDots / 22;
            m_lineCharsFontASpace2 = paperDots / 21;
            m_lineCharsFontASpace1 = paperDots / 19;
            m_lineCharsFontASpace0 = paperDots / 18;
            m_lineCharsFontBSpace2 = paperDots / 17;
            m_lineCharsFontBSpace1 = paperDots / 15;
            m_lineCharsFontBSpace0 = paperDots / 14;
        } else {
            m_lineCharsFontASpace6 = paperDots / 18;
            m_lineCharsFontASpace5 = paperDots / 17;
            m_lineCharsFontASpace4 = paperDots / 16;
            m_lineCharsFontASpace3 = paperDots / 15;
            m_lineCharsFontASpace2 = paperDots / 14;
            m_lineCharsFontASpace1 = paperDots / 13;
            m_lineCharsFontASpace0 = paperDots / 12;
            m_lineCharsFontBSpace2 = paperDots / 11;
            m_lineCharsFontBSpace1 = paperDots / 10;
            m_lineCharsFontBSpace0 = paperDots / 9;
        }

        // Starts at font A spacing 0, the largest count that font A alone supports.
        m_lineChars = m_lineCharsFontASpace0;
        // Spacings 6 and 5 are offered only when the paper is exactly 832 dots wide. For any other
        // width the smallest selectable count is font A spacing 4.
        m_isExpandedSpace = paperDots == 832;
    }

    @Override
    public void setLineChars(int lineChars)
            throws JposException {
        // Branches run from the fewest characters per line to the most, so a request rounds up to
        // the smallest supported count that holds it. For example, with 576 dots at standard size
        // the counts are 36, 38, 41, 44 and 48 for font A, then 52, 57 and 64 for font B; a
        // request of 40 becomes 41.
        if (m_isExpandedSpace && lineChars <= m_lineCharsFontASpace6) {
            m_lineChars = m_lineCharsFontASpace6;
        } else if (m_isExpandedSpace && lineChars <= m_lineCharsFontASpace5) {
            m_lineChars = m_lineCharsFontASpace5;
        } else if (lineChars <= m_lineCharsFontASpace4) {
            m_lineChars = m_lineCharsFontASpace4;
        } else if (lineChars <= m_lineCharsFontASpace3) {
            m_lineChars = m_lineCharsFontASpace3;
        } else if (lineChars <= m_lineCharsFontASpace2) {
            m_lineChars = m_lineCharsFontASpace2;
        } else if (lineChars <= m_lineCharsFontASpace1) {
            m_lineChars = m_lineCharsFontASpace1;
        } else if (lineChars <= m_lineCharsFontASpace0) {
            m_lineChars = m_lineCharsFontASpace0;
        } else if (getCapFontB() && lineChars <= m_lineCharsFontBSpace2) {
            m_lineChars = m_lineCharsFontBSpace2;
        } else if (getCapFontB() && lineChars <= m_lineCharsFontBSpace1) {
            m_lineChars = m_lineCharsFontBSpace1;
        } else if (getCapFontB() && lineChars <= m_lineCharsFontBSpace0) {
            m_lineChars = m_lineCharsFontBSpace0;
        } else {
            // Reached when the request is above the largest count allowed: font A spacing 0, or
            // font B spacing 0 when font B is available.
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "This request is illegal because the specified number of line characters exceeds the maximum number possible.");
        }
    }

    @Override
    public String getLineCharsList() {
        // A TreeSet removes counts that come out equal after integer division, so each count
        // appears once in the list.
        Set<Integer> lists = new TreeSet<Integer>();
        if (m_isExpandedSpace) {
            lists.add(m_lineCharsFontASpace6);
            lists.add(m_lineCharsFontASpace5);
        }
        lists.add(m_lineCharsFontASpace4);
        lists.add(m_lineCharsFontASpace3);
        lists.add(m_lineCharsFontASpace2);
        lists.add(m_lineCharsFontASpace1);
        lists.add(m_lineCharsFontASpace0);
        if (getCapFontB()) {
            lists.add(m_lineCharsFontBSpace2);
            lists.add(m_lineCharsFontBSpace1);
            lists.add(m_lineCharsFontBSpace0);
        }

        List<Integer> listArray = new ArrayList<Integer>(lists);
        Collections.sort(listArray);

        StringBuilder str = new StringBuilder();
        // Writes the counts as a comma-separated list in ascending order, for example
        // "36,38,41,44,48".
        for (int i = 0; i < listArray.size(); i++) {
            if (i == 0) {
                str.append(listArray.get(i));
            } else {
                str.append(",");
                str.append(listArray.get(i));
            }
        }

        return str.toString();
    }

    @Override
    public int getDotLineSpacing() {
        return m_dotLineSpacing;
    }

    @Override
    public void setDotLineSpacing(int dot)
            throws JposException {
        // Any request at or below the narrow pitch gives narrow; anything above it gives wide. For
        // example, 30 becomes 32 at standard size and 40 becomes 48 at 1.5x.
        if (m_dotLineSpacingNarrow >= dot) {
            m_dotLineSpacing = m_dotLineSpacingNarrow;
        } else {
            m_dotLineSpacing = m_dotLineSpacingWide;
        }
    }

    @Override
    public int getRecLinesToPaperCut() {
        // Rounded up, so 120 / 32 gives 4, 120 / 24 gives 5, 120 / 48 gives 3 and 120 / 36 gives 4.
        return (int) Math.ceil((double) 120 / m_dotLineSpacing);
    }

    @Override
    public byte getFontSelect() {
        if (!getCapFontB()) {
            return COMMAND_PARAM_FONTA;
        }

        // Checks follow the same order as setLineChars. If integer division makes a font A count
        // equal to a font B count, font A is returned because it is tested first.
        if (m_isExpandedSpace && m_lineChars == m_lineCharsFontASpace6) {
            return COMMAND_PARAM_FONTA;
        }

        if (m_isExpandedSpace && m_lineChars == m_lineCharsFontASpace5) {
            return COMMAND_PARAM_FONTA;
        }

        if (m_lineChars == m_lineCharsFontASpace4) {
            return COMMAND_PARAM_FONTA;
        }

        if (m_lineChars == m_lineCharsFontASpace3) {
            return COMMAND_PARAM_FONTA;
        }

        if (m_lineChars == m_lineCharsFontASpace2) {
            return COMMAND_PARAM_FONTA;
        }

        if (m_lineChars == m_lineCharsFontASpace1) {
            return COMMAND_PARAM_FONTA;
        }

        if (m_lineChars == m_lineCharsFontASpace0) {
            return COMMAND_PARAM_FONTA;
        }

        if (getCapFontB() && m_lineChars == m_lineCharsFontBSpace2) {
            return COMMAND_PARAM_FONTB;
        }

        if (getCapFontB() && m_lineChars == m_lineCharsFontBSpace1) {
            return COMMAND_PARAM_FONTB;
        }

        if (getCapFontB() && m_lineChars == m_lineCharsFontBSpace0) {
            return COMMAND_PARAM_FONTB;
        }

        return COMMAND_PARAM_FONTA;
    }

    @Override
    public byte getRightSideCharacterSpacing() {
        // Must stay in step with getFontSelect and setLineChars. The spacing is found by matching
        // m_lineChars against the same counts in the same order, so font B's counts map back to
        // spacings 2, 1 and 0.
        if (m_isExpandedSpace && m_lineChars == m_lineCharsFontASpace6) {
            return 6;
        }

        if (m_isExpandedSpace && m_lineChars == m_lineCharsFontASpace5) {
            return 5;
        }

        if (m_lineChars == m_lineCharsFontASpace4) {
            return 4;
        }

        if (m_lineChars == m_lineCharsFontASpace3) {
            return 3;
        }

        if (m_lineChars == m_lineCharsFontASpace2) {
            return 2;
        }

        if (m_lineChars == m_lineCharsFontASpace1) {
            return 1;
        }

        if (m_lineChars == m_lineCharsFontASpace0) {
            return 0;
        }

        if (getCapFontB() && m_lineChars == m_lineCharsFontBSpace2) {
            return 2;
        }

        if (getCapFontB() && m_lineChars == m_lineCharsFontBSpace1) {
            return 1;
        }

        if (getCapFontB() && m_lineChars == m_lineCharsFontBSpace0) {
            return 0;
        }

        // Also reached when m_lineChars matches no count. The same applies to the font A fallback
        // in getFontSelect.
        return 0;
    }

    /**
     * Get whether the printer is 300dpi with 1.5x text magnification or not.
     *
     * @param printResolution Print resolution taken from the parsed jpos entry.
     * @param baseMagnification Text magnification taken from the parsed jpos entry.
     * @return When the printer is 300dpi and 1.5x size, true is returned.
     */
    public static boolean is300dpiAndX1_5(PrintResolution printResolution, BaseTextMagnification baseMagnification) {
        // False for every combination other than 300dpi with X1_5, including
        // ResolutionNotSpecified.
        boolean isEnabled = false;
        switch (printResolution) {
            case Resolution300dpi: {
                switch (baseMagnification) {
                    case X1_5: {
                        isEnabled = true;
                        break;
                    }
                }
                break;
            }
        }

        return isEnabled;
    }

    @Override
    public int getDotLineSpacingWide() {
        return m_dotLineSpacingWide;
    }

    @Override
    public int getDotLineSpacingNarrow() {
        return m_dotLineSpacingNarrow;
    }

    @Override
    public BaseTextMagnification getBaseTextMagnification() {
        return m_baseTextMagnification;
    }
}
