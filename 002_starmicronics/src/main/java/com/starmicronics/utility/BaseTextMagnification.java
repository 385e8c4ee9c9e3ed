package com.starmicronics.utility;

/**
 * Base character magnification.
 *
 */
public enum BaseTextMagnification {
	/** Not supported by printer. */
	NotSupported,

	/** Standard magnification. */
	Standard,

	/** 1.5 times magnification. */
	X1_5
}
