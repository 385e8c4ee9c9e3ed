package com.starmicronics.utility;

/**
 * Printer resolution, as specified in jpos.xml
 *
 */
public enum PrintResolution {
	/** Unspecified */
	ResolutionNotSpecified,

	/** 203 dpi */
	Resolution203dpi,

	/** 300 dpi */
	Resolution300dpi
}
