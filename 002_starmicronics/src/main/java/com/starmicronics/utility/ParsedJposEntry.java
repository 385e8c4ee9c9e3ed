/*
 * Reads three optional properties from a JposEntry once, in the constructor, and exposes them
 * through getters. A property that is missing, has another type or holds an unlisted value leaves
 * its default. Magnification is only read when the resolution is 300 dpi, so in every other case
 * it stays NotSupported. Resolution203dpi is never set here.
 */
package com.starmicronics.utility;

import com.starmicronics.starjavapos.JposEntryConstants;

import jpos.config.JposEntry;

/**
 * Simple parser for JposEntry instances, to pull out properties that are useful for configuring print buffer and such.
 */
public class ParsedJposEntry {
	private PrintResolution m_printResolution  = PrintResolution.ResolutionNotSpecified;
	private BaseTextMagnification m_baseTextMagnification = BaseTextMagnification.NotSupported;
	private boolean m_isSupportMarkFeed = false;

	public ParsedJposEntry(JposEntry jposEntry) {
		// The String type check comes before toString, so a property of another type is skipped
		// and not compared.
		if (jposEntry.hasPropertyWithName(JposEntryConstants.PRINT_RESOLUTION) && String.class == jposEntry.getPropertyType(JposEntryConstants.PRINT_RESOLUTION)) {
			if (jposEntry.getPropertyValue(JposEntryConstants.PRINT_RESOLUTION).toString().equals(JposEntryConstants.PRINT_RESOLUTION_300DPI)) {
				m_printResolution = PrintResolution.Resolution300dpi;
			}
		}

		// Depends on the block above: magnification is only looked at once the resolution has been
		// parsed as 300 dpi.
		if (m_printResolution == PrintResolution.Resolution300dpi) {
			if (jposEntry.hasPropertyWithName(JposEntryConstants.BASE_TEXT_MAGNIFICATION) && String.class == jposEntry.getPropertyType(JposEntryConstants.BASE_TEXT_MAGNIFICATION)) {
				String baseTextMagnificationSetting = jposEntry.getPropertyValue(JposEntryConstants.BASE_TEXT_MAGNIFICATION).toString();

				if (baseTextMagnificationSetting.equals(JposEntryConstants.BASE_TEXT_MAGNIFICATION_X1_5)) {
					m_baseTextMagnification = BaseTextMagnification.X1_5;
				}
				else if (baseTextMagnificationSetting.equals(JposEntryConstants.BASE_TEXT_MAGNIFICATION_STANDARD)) {
					m_baseTextMagnification = BaseTextMagnification.Standard;
				}
			}
		}

		// The type check makes sure the value is a Boolean before it is cast and unboxed.
		if (jposEntry.hasPropertyWithName(JposEntryConstants.SUPPORT_MARK_FEED) && Boolean.class == jposEntry.getPropertyType(JposEntryConstants.SUPPORT_MARK_FEED)) {
			m_isSupportMarkFeed = (Boolean)jposEntry.getPropertyValue(JposEntryConstants.SUPPORT_MARK_FEED);
		}
	}

	public PrintResolution getPrintResolution() {
		return m_printResolution;
	}

	public BaseTextMagnification getBaseTextMagnification() {
		return m_baseTextMagnification;
	}

	public boolean isSupportMarkFeed() {
		return m_isSupportMarkFeed;
	}
}
