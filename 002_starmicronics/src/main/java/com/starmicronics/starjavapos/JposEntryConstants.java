/*
 * Property names, and the string values they are compared against, that ParsedJposEntry reads from
 * a jpos.xml entry to get resolution, text magnification and mark-feed support.
 */
package com.starmicronics.starjavapos;

public class JposEntryConstants {
	public static final String BASE_TEXT_MAGNIFICATION = "baseTextMagnification";
	public static final String BASE_TEXT_MAGNIFICATION_X1_5 = "x1_5";
	public static final String BASE_TEXT_MAGNIFICATION_STANDARD = "standard";
	public static final String PRINT_RESOLUTION = "printResolution";
	public static final String PRINT_RESOLUTION_300DPI = "300";
	public static final String SUPPORT_MARK_FEED = "supportMarkFeed";
}
