package com.starmicronics.utility.POSPrinter;

/**
 * <p>Title: BMPImage Processor Exception</p>
 *
 * <p>Description: This Class is Exception of BMPImageProcessor</p>
 *
 */

public class BMPImageProcessorException extends Exception {

	// Exception Code definition
	public static final int FILE_NOT_EXIST = 1;
	/**
	 * Codes returned by getErrorCode.
	 */
	public static final int BMP_FILE_FORMAT_NOT_SUPPORT = 2;
	
	private int errorCode = 0;

	public BMPImageProcessorException(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
          return errorCode;
	}
}
