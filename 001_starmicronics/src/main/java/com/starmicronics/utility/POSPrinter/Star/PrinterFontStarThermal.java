/*
 * Holds the thermal-printer font settings for the receipt station on top of PrinterFontStar. The
 * constructor picks a default characters-per-line from the receipt width in dots. setLineChars
 * rounds a requested count up to one of a fixed set of steps for that width, and the set grows
 * only when the printer has font B. getLineCharsList reports the same steps. getFontSelect and
 * getRightSideCharacterSpacing then map the stored m_lineChars to a font and to extra dot spacing,
 * so setLineChars should run before these are read. Dot line spacing switches between 24 and 32,
 * and the number of lines to the paper cut is derived from it.
 */
package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.BaseTextMagnification;

import jpos.JposConst;
import jpos.JposException;

//***********************************************************************
public class PrinterFontStarThermal extends PrinterFontStar {
//-----------------------------------------------------------------------
private int m_dotLineSpacing = 32;
//-----------------------------------------------------------------------
public PrinterFontStarThermal(int recLineWidthDot, boolean capFontB) {
  // The width and the font B capability are handed to the base class, and later methods read them
  // back through getLineWidthDot and getCapFontB.
  super(recLineWidthDot, capFontB);

  // Set MaxLineChars
  switch(recLineWidthDot) {
    // Receipt Line Width:576 dots
    case 576:
      // Each known width starts at its largest font A count, for example 48 for 576 dots, which is
      // the top of that width's font A list, so setLineChars accepts it unchanged.
      m_lineChars = 48;
      break;

    // Receipt Line Width:408 dots
    case 408:
      m_lineChars = 34;
      break;

    // Receipt Line Width:406 dots
    case 406:
      m_lineChars = 33;
      break;

    // Receipt Line Width:640 dots
    case 640:
      m_lineChars = 53;
      break;

    // Other widths
    default:
      // Any width not matched above, including zero or a negative width, falls back to 69, the top
      // font A step of the generic table.
      m_lineChars = 69;
  }

  // Set DotLineSpacing
  m_dotLineSpacing = 32;

}
//-----------------------------------------------------------------------
// Line Characters
//-----------------------------------------------------------------------
// Set
//-----------------------------------------------------------------------
public void setLineChars(int setValue)
  throws JposException
{
  // Set value
  // Receipt Line Width:406 dots
  if(406 == getLineWidthDot()) {
    // A requested value is rounded up to the next supported count rather than rejected, so 26
    // becomes 27 and 30 becomes 31, while zero or a negative value becomes 25.
    if(setValue <= 25) { m_lineChars = 25; }
    else if(setValue <= 27) { m_lineChars = 27; }
    else if(setValue <= 29) { m_lineChars = 29; }
    else if(setValue <= 31) { m_lineChars = 31; }
    else if(setValue <= 33) { m_lineChars = 33; }
    else if(true  == getCapFontB()) {
      // Counts above the font A maximum can only be reached when the printer has font B, so here
      // 34 to 36 becomes 36.
      if(setValue <= 36)        { m_lineChars = 36; }
      else if(setValue <= 40) { m_lineChars = 40; }
      else if(setValue <= 45) { m_lineChars = 45; }
      else {
        // Above 45 there is no larger step, so the request fails with JPOS_E_ILLEGAL and
        // m_lineChars keeps its previous value.
        throw new JposException(
          JposConst.JPOS_E_ILLEGAL
          , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
        );
      }
    }
    else {
      // Without font B, any value above 33 is rejected in the same way.
      throw new JposException(
        JposConst.JPOS_E_ILLEGAL
        , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
      );
    }
  }
  // Receipt Line Width:408 dots
  else if(408 == getLineWidthDot()) {
    // The rounding is the same as for 406 dots, except that the top font A step is 34 instead of
    // 33.
    if(setValue <= 25) { m_lineChars = 25; }
    else if(setValue <= 27) { m_lineChars = 27; }
    else if(setValue <= 29) { m_lineChars = 29; }
    else if(setValue <= 31) { m_lineChars = 31; }
    else if(setValue <= 34) { m_lineChars = 34; }
    else if(true  == getCapFontB()) {
      if(setValue <= 37)        { m_lineChars = 37; }
      else if(setValue <= 40) { m_lineChars = 40; }
      else if(setValue <= 45) { m_lineChars = 45; }
      else {
        throw new JposException(
          JposConst.JPOS_E_ILLEGAL
          , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
        );
      }
    }
    else {
      throw new JposException(
        JposConst.JPOS_E_ILLEGAL
        , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
      );
    }
  }
  // Receipt Line Width:576 dots
  else if(576 == getLineWidthDot()) {
    // At 576 dots a value of 39 rounds up to 41, and 48 is the largest font A count.
    if(setValue <= 36) { m_lineChars = 36; }
    else if(setValue <= 38) { m_lineChars = 38; }
    else if(setValue <= 41) { m_lineChars = 41; }
    else if(setValue <= 44) { m_lineChars = 44; }
    else if(setValue <= 48) { m_lineChars = 48; }
    else if(true  == getCapFontB()) {
      if(setValue <= 52)        { m_lineChars = 52; }
      else if(setValue <= 57) { m_lineChars = 57; }
      else if(setValue <= 64) { m_lineChars = 64; }
      else {
        throw new JposException(
          JposConst.JPOS_E_ILLEGAL
          , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
        );
      }
    }
    else {
      throw new JposException(
        JposConst.JPOS_E_ILLEGAL
        , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
      );
    }
  }
  // Receipt Line Width:640 dots
  else if(640 == getLineWidthDot()) {
    // At 640 dots a value of 50 rounds up to 53.
    if(setValue <= 40) { m_lineChars = 40; }
    else if(setValue <= 42) { m_lineChars = 42; }
    else if(setValue <= 45) { m_lineChars = 45; }
    else if(setValue <= 49) { m_lineChars = 49; }
    else if(setValue <= 53) { m_lineChars = 53; }
    else if(true  == getCapFontB()) {
      if(setValue <= 58)        { m_lineChars = 58; }
      else if(setValue <= 64) { m_lineChars = 64; }
      else if(setValue <= 71) { m_lineChars = 71; }
      else {
        throw new JposException(
          JposConst.JPOS_E_ILLEGAL
          , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
        );
      }
    }
    else {
      throw new JposException(
        JposConst.JPOS_E_ILLEGAL
        , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
      );
    }
  }
  // Other widths
  else {
    // Widths not matched above use a seven-step font A table that ends at 69, so for example 60
    // rounds up to 64.
    if(setValue <= 46) { m_lineChars = 46; }
    else if(setValue <= 48) { m_lineChars = 48; }
    else if(setValue <= 52) { m_lineChars = 52; }
    else if(setValue <= 55) { m_lineChars = 55; }
    else if(setValue <= 59) { m_lineChars = 59; }
    else if(setValue <= 64) { m_lineChars = 64; }
    else if(setValue <= 69) { m_lineChars = 69; }
    else if(true  == getCapFontB()) {
      // Font B extends the generic table up to 92.
      if(setValue <= 75)        { m_lineChars = 75; }
      else if(setValue <= 83) { m_lineChars = 83; }
      else if(setValue <= 92) { m_lineChars = 92; }
      else {
        throw new JposException(
          JposConst.JPOS_E_ILLEGAL
          , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
        );
      }
    }
    else {
      throw new JposException(
        JposConst.JPOS_E_ILLEGAL
        , "This request is illegal because the specified number of line characters exceeds the maximum number possible."
      );
    }
  }
}
//-----------------------------------------------------------------------
// LineCharsList
//-----------------------------------------------------------------------
// Get
//-----------------------------------------------------------------------
public String getLineCharsList()
{
  // Get value
  // Receipt Line Width:406 dots
  if(406 == getLineWidthDot()) {
    if(true  == getCapFontB()) {
      // Each list matches the values setLineChars can store for the same width and font B setting,
      // so any listed entry is stored as given.
      return "25,27,29,31,33,36,40,45";
    }
    else {
      // Without font B, the list stops at the largest font A count.
      return "25,27,29,31,33";
    }
  }
  // Receipt Line Width:408 dots
  else if(408 == getLineWidthDot()) {
    if(true  == getCapFontB()) {
      return "25,27,29,31,34,37,40,45";
    }
    else {
      return "25,27,29,31,34";
    }
  }
  // Receipt Line Width:576 dots
  else if(576 == getLineWidthDot()) {
    if(true  == getCapFontB()) {
      return "36,38,41,44,48,52,57,64";
    }
    else {
      return "36,38,41,44,48";
    }
  }
  // Receipt Line Width:640 dots
  else if(640 == getLineWidthDot()) {
    if(true  == getCapFontB()) {
      return "40,42,45,49,53,58,64,71";
    }
    else {
      return "40,42,45,49,53";
    }
  }
  // Other widths
  else {
    if(true  == getCapFontB()) {
      return "46,48,52,55,59,64,69,75,83,92";
    }
    else {
      return "46,48,52,55,59,64,69";
    }
  }
}

//-----------------------------------------------------------------------
public int getDotLineSpacing() {
    // This holds 32 until setDotLineSpacing is called, and it is only ever set to 24 or 32.
    return m_dotLineSpacing;
  }
//-----------------------------------------------------------------------
public int getDotLineSpacingWide() {
  // This is fixed, and it equals what setDotLineSpacing stores for any input above 24.
  return 32;
}
//-----------------------------------------------------------------------
public int getDotLineSpacingNarrow() {
  // This is fixed, and it equals what setDotLineSpacing stores for an input of 24 or less.
  return 24;
}
//-----------------------------------------------------------------------
public BaseTextMagnification getBaseTextMagnification() {
  // Base text magnification is reported as not supported for this font.
  return BaseTextMagnification.NotSupported;
}
//-----------------------------------------------------------------------
public void setDotLineSpacing(int setValue)
  throws JposException
{
  // Set value
  if(24 >= setValue) {
    // Any value up to 24, including zero or a negative value, snaps to 24, and this branch throws
    // nothing.
    m_dotLineSpacing = 24;
  }
  else {
    // Every value above 24 becomes 32, so 28 gives 32.
    m_dotLineSpacing = 32;
  }
}

//-----------------------------------------------------------------------
public int getRecLinesToPaperCut()
{
  // This uses integer division: 120/32 gives 3 lines with wide spacing and 120/24 gives 5 with
  // narrow spacing, and the divisor is never zero.
  return 120 / m_dotLineSpacing;
}
//-----------------------------------------------------------------------
// FontSelect
//-----------------------------------------------------------------------
// Get
//-----------------------------------------------------------------------
public byte getFontSelect()
{
  // Get value (0: font A, 1: font B)
  if(true  == getCapFontB()) {
    // Receipt Line Width:406 dots
    if(406 == getLineWidthDot()) {
      // With font B, the steps above the font A maximum select font B (1), while the lower steps
      // stay on font A (0).
      switch(m_lineChars) {
        case 25:
        case 27:
        case 29:
        case 31:
        case 33:
          return 0;
        case 36:
        case 40:
        case 45:
          return 1;
        default:
          // A count that is not in this width's table drops through to the font A result at the
          // end.
          break;
      }
    }
    // Receipt Line Width:408 dots
    else if(408 == getLineWidthDot()) {
      // For 408 dots, 37 and above are the font B steps.
      switch(m_lineChars) {
        case 25:
        case 27:
        case 29:
        case 31:
        case 34:
          return 0;
        case 37:
        case 40:
        case 45:
          return 1;
        default:
          break;
      }
    }
    // Receipt Line Width:576 dots
    else if(576 == getLineWidthDot()) {
      // For 576 dots, font B starts at 52.
      switch(m_lineChars) {
        case 36:
        case 38:
        case 41:
        case 44:
        case 48:
          return 0;
        case 52:
        case 57:
        case 64:
          return 1;
        default:
          break;
      }
    }
    // Receipt Line Width:640 dots
    else if(640 == getLineWidthDot()) {
      // For 640 dots, font B starts at 58.
      switch(m_lineChars) {
        case 40:
        case 42:
        case 45:
        case 49:
        case 53:
          return 0;
        case 58:
        case 64:
        case 71:
          return 1;
        default:
          break;
      }
    }
    // Other widths
    else {
      // For example, 83 characters on an unmatched width returns 1.
      switch(m_lineChars) {
        case 46:
        case 48:
        case 52:
        case 55:
        case 59:
        case 64:
        case 69:
          return 0;
        case 75:
        case 83:
        case 92:
          return 1;
        default:
          break;
      }
    }
  }

  // Font A
  return 0;
}
//-----------------------------------------------------------------------
// RightSideCharacterSpacing
//-----------------------------------------------------------------------
// Get
//-----------------------------------------------------------------------
public byte getRightSideCharacterSpacing()
{
  // Get value
  // Receipt Line Width:406 dots
  if(406 == getLineWidthDot()) {
    // This returns the extra dots placed to the right of each character. The smallest count for a
    // font gets the most spacing, for example 25 gives 4, and the largest gets 0, so fewer
    // characters still fill the line.
    switch(m_lineChars) {
      case 25: return 4;
      case 27: return 3;
      case 29: return 2;
      case 31: return 1;
      case 33: return 0;
      default:
        // Font B
        if(true  == getCapFontB()) {
          // Font B counts have their own 2, 1, 0 ladder, which is checked only when the printer
          // has font B.
          switch(m_lineChars) {
            case 36: return 2;
            case 40: return 1;
            case 45: return 0;
            default:
              break;
          }
        }
        // A count outside both tables leaves the switch and reaches the final return of 0.
        break;
    }
  }
  // Receipt Line Width:408 dots
  else if(408 == getLineWidthDot()) {
    // For 408 dots the ladder matches 406, except that 34 and 37 replace 33 and 36.
    switch(m_lineChars) {
      case 25: return 4;
      case 27: return 3;
      case 29: return 2;
      case 31: return 1;
      case 34: return 0;
      default:
        // Font B
        if(true  == getCapFontB()) {
          switch(m_lineChars) {
            case 37: return 2;
            case 40: return 1;
            case 45: return 0;
            default:
              break;
          }
        }
        break;
    }
  }
  // Receipt Line Width:576 dots
  else if(576 == getLineWidthDot()) {
    switch(m_lineChars) {
      case 36: return 4;
      case 38: return 3;
      case 41: return 2;
      case 44: return 1;
      case 48: return 0;
      default:
        // Font B
        if(true  == getCapFontB()) {
          switch(m_lineChars) {
            case 52: return 2;
            case 57: return 1;
            case 64: return 0;
            default:
              break;
          }
        }
        break;
    }
  }
  // Receipt Line Width:640 dots
  else if(640 == getLineWidthDot()) {
    switch(m_lineChars) {
      case 40: return 4;
      case 42: return 3;
      case 45: return 2;
      case 49: return 1;
      case 53: return 0;
      default:
        // Font B
        if(true  == getCapFontB()) {
          switch(m_lineChars) {
            case 58: return 2;
            case 64: return 1;
            case 71: return 0;
            default:
              break;
          }
        }
        break;
    }
  }
  // Other widths
  else {
    switch(m_lineChars) {
      // The generic table starts at 6 extra dots for 46 characters and steps down to 0 at 69.
      case 46: return 6;
      case 48: return 5;
      case 52: return 4;
      case 55: return 3;
      case 59: return 2;
      case 64: return 1;
      case 69: return 0;
      default:
        // Font B
        if(true  == getCapFontB()) {
          switch(m_lineChars) {
            case 75: return 2;
            case 83: return 1;
            case 92: return 0;
            default:
              break;
          }
        }
        break;
    }
  }
  // Unknown line characters
  return 0;
}
//-----------------------------------------------------------------------
}
//***********************************************************************
