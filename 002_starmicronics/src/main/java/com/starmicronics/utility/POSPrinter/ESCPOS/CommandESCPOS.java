package com.starmicronics.utility.POSPrinter.ESCPOS;

import com.starmicronics.utility.POSPrinter.BitmapConverter;
import com.starmicronics.utility.POSPrinter.CommandCreator;
import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.PrinterFont;

import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/**
 * Command system for printers in ESC/POS emulation: the standard ESC/POS commands for the jobs
 * that CommandCreator parses.
 */
public class CommandESCPOS extends CommandCreator
{
	private PrinterFont m_printerFont = null;
	private MapModeConversion m_mapMode;

	private boolean m_capNvBitImage = false;

	// GS ! n: width magnification in the high nibble, height in the low one (0 = 1 time)
	private int m_multipleHeight = 0;
	private int m_multipleWidth = 0;

	/**
	 * The constructor for the command system
	 *
	 * @param printerFont	printer font settings
	 * @param mapConv conversion MapMode and dot
	 * @param jposEntry	contains the configuration values
	 */
	public CommandESCPOS(PrinterFont printerFont, MapModeConversion mapConv, JposEntry jposEntry)
	{
		m_printerFont = printerFont;
		m_mapMode = mapConv;
		// Only a Boolean-typed useNVBitImage property is read; a missing or differently typed one
		// leaves NV bit images off.
		if( true == jposEntry.hasPropertyWithName("useNVBitImage") && Boolean.class == jposEntry.getPropertyType("useNVBitImage") )
			m_capNvBitImage = (Boolean)jposEntry.getPropertyValue("useNVBitImage");
	}

	/**	code page number (ESC t n) of the font's character set
	 *
	 * @return	ESC/POS character code table
	 */
	protected byte codeTable(){
		switch(m_printerFont.getCharacterSet()){
		// Character sets without a case fall to table 16, the same as ANSI and 1252.
		case  437: case POSPrinterConst.PTR_CS_ASCII: return (byte)0;
		case  932: return (byte)1;
		case  860: return (byte)3;
		case  863: return (byte)4;
		case  865: return (byte)5;
		case  857: return (byte)13;
		case  737: return (byte)14;
		case  928: return (byte)15;
		case  866: return (byte)17;
		case  852: return (byte)18;
		case  858: return (byte)19;
		case  874: return (byte)21;
		case  855: return (byte)34;
		case  861: return (byte)35;
		case  862: return (byte)36;
		case  864: return (byte)37;
		case  869: return (byte)38;
		case 1250: return (byte)45;
		case 1251: return (byte)46;
		default:   return (byte)16;	// PTR_CS_ANSI, 1252
		}
	}

	/**	initialize
	 *
	 * @return	initialize data
	 */
	public List initializeCommand(){
		List list = new ArrayList();
		byte font = m_printerFont.getFontSelect();

		list.add(new byte[] { 0x1B, 0x40 });	// ESC @
		list.add(new byte[] { 0x1B, 0x74, codeTable() });	// ESC t n
		// font B for the thermal font B and the narrow dot font
		list.add(new byte[] { 0x1B, 0x4D, (byte)((1 == font || 0x50 == font) ? 1 : 0) });	// ESC M n
		list.add(new byte[] { 0x1B, 0x20, m_printerFont.getRightSideCharacterSpacing() });	// ESC SP n
		list.add(new byte[] { 0x1B, 0x33, (byte)m_printerFont.getDotLineSpacing() });	// ESC 3 n
		return list;
	}

	public List headerCommand(){
		List list = new ArrayList();
		// ESC { n: upside-down printing for the 180 degree rotation
		list.add(new byte[] { 0x1B, 0x7B, (byte)((POSPrinterConst.PTR_RP_ROTATE180 == getRotatePrint()) ? 1 : 0) });
		// A magnification of 1 is in range, so these calls cannot throw. They store 0, the GS !
		// value for normal size.
		try{
			multipleHeightSetting(1, false);
			multipleWidthSetting(1, false);
		}catch(JposException ex){}
		return list;
	}

	protected byte[] getCharacterCodeBytes(String data){
		int characterSet = m_printerFont.getCharacterSet();
		// Code page numbers map to Java "Cp" names; ASCII, ANSI, 928 and 932 need other names.
		String encoding = "Cp" + characterSet;
		if(POSPrinterConst.PTR_CS_ASCII == characterSet){
			encoding = "iso-8859-1";
		}else if(POSPrinterConst.PTR_CS_ANSI == characterSet){
			encoding = "Cp1252";
		}else if(928 == characterSet){
			encoding = "ISO8859_7";
		}else if(932 == characterSet){
			encoding = "SJIS";
		}
		try {
			return data.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// A Java runtime without the encoding gets the platform default charset instead.
			return data.getBytes();
		}
	}

	protected byte[] boldCommand(){ return new byte[] { 0x1B, 0x45, 0x01 }; }

	protected byte[] boldCommandReversed(){ return new byte[] { 0x1B, 0x45, 0x00 }; }

	protected byte[] justifyLeftCommand(){ return new byte[] { 0x1B, 0x61, 0x00 }; }

	protected byte[] justifyCenterCommand(){ return new byte[] { 0x1B, 0x61, 0x01 }; }

	protected byte[] justifyRightCommand(){ return new byte[] { 0x1B, 0x61, 0x02 }; }

	/**	paper cut (GS V): 100 % and more is a full cut, 1 to 99 % a partial cut, 0 % no cut
	 *
	 * @param cutType	cut percentage
	 * @param extra	feed to the cutting position first
	 * @param strictly	unused
	 * @return	cut data
	 */
	public byte[] paperCutCommand(int cutType, boolean extra, boolean strictly) throws JposException{
		if(0 > cutType){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal");
		}else if(0 == cutType){
			if(true == extra){
				// With no cut, extra only feeds the configured lines to the cutting position.
				return new byte[] { 0x1B, 0x64, (byte)m_printerFont.getRecLinesToPaperCut() };	// ESC d n
			}
			return new byte[0];
		}
		boolean fullCut = (100 <= cutType);
		if(true == extra){
			// GS V 65/66 n feeds to the cutting position plus n dots (0 here) before cutting.
			return new byte[] { 0x1D, 0x56, (byte)(fullCut ? 0x41 : 0x42), 0x00 };
		}
		// GS V 0/1 cuts where the paper stands.
		return new byte[] { 0x1D, 0x56, (byte)(fullCut ? 0x00 : 0x01) };
	}

	public byte[] markFeedCommand(int type) throws JposException{
		switch(type){
		case POSPrinterConst.PTR_MF_TO_TAKEUP:
			// Takeup feed needs no command on this printer.
			return new byte[0];
		case POSPrinterConst.PTR_MF_TO_NEXT_TOF:
			return new byte[] { 0x1D, 0x0C };	// GS FF
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified type is not supported.");
		}
	}

	/** Limits a magnification to 1 to 8 times, or refuses it when strict. */
	private int magnification(int times, boolean runException) throws JposException{
		if(1 > times || 8 < times){
			if(true == runException){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and set character size to normal.");
			}
			// Non-strict mode clamps: below 1 gives 0 (1 time), above 8 gives 7 (8 times).
			return (1 > times) ? 0 : 7;
		}
		// 3 times is stored as 2.
		return times - 1;
	}

	protected void multipleHeightSetting(int inTimes, boolean runException) throws JposException{
		m_multipleHeight = magnification(inTimes, runException);
	}

	protected void multipleWidthSetting(int inTimes, boolean runException) throws JposException{
		m_multipleWidth = magnification(inTimes, runException);
	}

	protected byte[] multipleHeightAndWidthCommand() throws JposException{
		// Width 2 and height 3 give (1 << 4) | 2 = 0x12.
		return new byte[] { 0x1D, 0x21, (byte)((m_multipleWidth << 4) | m_multipleHeight) };	// GS ! n
	}

	protected byte[] feedLinesCommand(int nLine, boolean strict) throws JposException{
		if(1 > nLine || 255 < nLine){
			if(true == strict){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 1 to 255 lines.");
			}
			// 0 lines becomes 1 and 300 becomes 255; 255 still fits the unsigned n byte.
			nLine = (1 > nLine) ? 1 : 255;
		}
		return new byte[] { 0x1B, 0x64, (byte)nLine };	// ESC d n
	}

	/**	reverse feed, not supported by this print station
	 *
	 * @param lines		the feed amount
	 * @param strict	throw instead of returning no command
	 * @return	feed commmand
	 */
	protected byte[] feedReverseCommand(int lines, boolean strict) throws JposException{
		if(true == strict){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this request is not supported this print station.");
		}
		return new byte[0];
	}

	protected byte[] reverseVideoCommand(boolean strict) throws JposException{ return new byte[] { 0x1D, 0x42, 0x01 }; }

	protected byte[] reverseVideoCommandReversed(boolean strict) throws JposException{ return new byte[] { 0x1D, 0x42, 0x00 }; }

	protected byte[] underlineCommand(int height, boolean strict) throws JposException{
		// -1 is the default thickness; ESC - n takes 0 (off), 1 or 2 dots
		if(-1 == height){
			// -1 and any other negative height become 1 dot; a height of 0 turns the underline
			// off.
			height = 1;
		}else if(0 > height || 2 < height){
			if(true == strict){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and modify 2-dot thick underline.");
			}
			height = (0 > height) ? 1 : 2;
		}
		return new byte[] { 0x1B, 0x2D, (byte)height };
	}

	protected byte[] feedUnitsCommand(int units, boolean strict) throws JposException{
		// The range check applies to the dots after the map mode conversion, not to the units.
		int dot = m_mapMode.mapModeToDotHeight(units);
		if(1 > dot || 255 < dot){
			if(true == strict){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 1 to 255 dots.");
			}
			dot = (1 > dot) ? 1 : 255;
		}
		return new byte[] { 0x1B, 0x4A, (byte)dot };	// ESC J n
	}

	protected byte[] alternateColorCommand(int color, boolean strict) throws JposException{
		// This printer has no alternate color; non-strict mode sends nothing.
		if(true == strict){
			throw new JposException(JposConst.JPOS_E_FAILURE, "This request is failure because the submitted data is not supported.");
		}
		return new byte[0];
	}

	protected byte[] nvBitImageCommand(int imageNo){
		// m = 0 prints the stored image at normal size; only the low 8 bits of imageNo reach the
		// printer.
		return new byte[] { 0x1C, 0x70, (byte)imageNo, 0x00 };	// FS p n m
	}

	/**
	 * ESC c 0 n selects the paper, with n = 2 for the receipt and 4 for the slip.
	 */
	public byte[] selectReceiptStationCommand(){ return new byte[] { 0x1B, 0x63, 0x30, 0x02 }; }

	public byte[] selectSlipStationCommand(){ return new byte[] { 0x1B, 0x63, 0x30, 0x04 }; }

	protected boolean getCapNvBitImage(){ return m_capNvBitImage; }

	/** The module width (GS w, 2 to 6 dots) that brings a barcode of the given modules nearest the width. */
	private static byte moduleWidth(int inWidth, int modules){
		// Width 400 over 95 modules gives 4 dots; width 100 gives 1, raised to 2. The Math.max(1,
		// ...) keeps zero modules from dividing by zero.
		return (byte)Math.max(2, Math.min(6, inWidth / Math.max(1, modules)));
	}

	/** GS ( k with its two length bytes. */
	private static byte[] symbolCommand(byte[] parameters){
		byte[] command = new byte[5 + parameters.length];
		command[0] = 0x1D;
		command[1] = 0x28;
		command[2] = 0x6B;
		// pL and pH give the parameter count as little-endian; 3 parameters give 03 00 and 300
		// give 2C 01.
		command[3] = (byte)(parameters.length % 256);
		command[4] = (byte)(parameters.length / 256);
		System.arraycopy(parameters, 0, command, 5, parameters.length);
		return command;
	}

	/** The two-dimensional symbol (cn 48: PDF417, cn 49: QR Code): its settings, its data and print. */
	private void addSymbol(List list, byte cn, byte[] settings, byte[] data){
		// Settings come as (function, value) pairs, so the array must have an even length. Each
		// pair goes out as its own GS ( k command before the data.
		for(int i = 0; i < settings.length; i += 2){
			list.add(symbolCommand(new byte[] { cn, settings[i], settings[i + 1] }));
		}
		byte[] store = new byte[3 + data.length];
		store[0] = cn;
		// Function 0x50 stores the data in the symbol area. It must precede the print function
		// 0x51 added below.
		store[1] = 0x50;
		store[2] = 0x30;
		System.arraycopy(data, 0, store, 3, data.length);
		list.add(symbolCommand(store));
		list.add(symbolCommand(new byte[] { cn, 0x51, 0x30 }));
	}

	/** Refuses data with any byte that is not a digit. */
	private static void verifyDigits(byte[] data) throws JposException{
		for(int i = 0; i < data.length; i ++){
			// Bytes are signed, so any byte of 0x80 or above is negative and is refused too.
			if(data[i] < 0x30 || data[i] > 0x39){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the barcode requires all data digits to be between '0' and '9'.");
			}
		}
	}

	/**	print barcode (GS k m n d1...dn, GS ( k for PDF417 and QR Code)
	 *
	 *  @param inData	barcode data
	 *  @param inSymbology	barcode symbology
	 *  @param inHeight	barcode height
	 *  @param inWidth	barcode width
	 *  @param inAlignment	barcode Alignment
	 *  @param inTextPosition	barcode text position
	 *  @return	barcode data
	 *  @throws	Jpos exception
	 */
	public List barCodeCommand(String inData, int inSymbology, int inHeight, int inWidth, int inAlignment, int inTextPosition) throws JposException{
		byte[] data = inData.getBytes();
		boolean symbol = (POSPrinterConst.PTR_BCS_PDF417 == inSymbology || POSPrinterConst.PTR_BCS_QRCODE == inSymbology);
		// Symbols force height 1 so the 1-to-255 height check always passes for them; inHeight is
		// ignored.
		int height = symbol ? 1 : inHeight;

		byte textPosition;
		if(symbol || POSPrinterConst.PTR_BC_TEXT_NONE == inTextPosition){
			textPosition = 0x00;
		}else if(POSPrinterConst.PTR_BC_TEXT_BELOW == inTextPosition){
			textPosition = 0x02;
		}else{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified text placement is not supported.");
		}
		if(1 > height || 255 < height){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified height is not supported.");
		}
		if(inWidth < 1 || inWidth > m_printerFont.getLineWidthDot()){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified width is not supported.");
		}
		// The named alignments are negative constants, so this check can only fail for a dot
		// offset plus the width exceeding the line.
		if(0 > m_printerFont.getLineWidthDot() - inAlignment - inWidth){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified alignment is not supported.");
		}
		// The count must fit the one-byte n of GS k.
		if(data.length < 1 || data.length > 255){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because barcodes require between 1 and 255 data digits to be specified.");
		}

		// GS k system (65 to 73) and the modules the symbol takes
		byte system;
		int modules;
		switch(inSymbology){
		case POSPrinterConst.PTR_BCS_UPCA:
			if(data.length != 11 && data.length != 12){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-A barcodes require 11 or 12 data digits to be specified.");
			}
			verifyDigits(data);
			system = 65; modules = 95;
			break;
		case POSPrinterConst.PTR_BCS_UPCE:
			if(data.length != 11 && data.length != 12){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-E barcodes require 11 or 12 data digits to be specified.");
			}
			verifyDigits(data);
			system = 66; modules = 51;
			break;
		case POSPrinterConst.PTR_BCS_JAN13:
			if(data.length != 12 && data.length != 13){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN13 barcodes require 12 or 13 data digits to be specified.");
			}
			verifyDigits(data);
			system = 67; modules = 95;
			break;
		case POSPrinterConst.PTR_BCS_JAN8:
			if(data.length != 7 && data.length != 8){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN8 barcodes require 7 or 8 data digits to be specified.");
			}
			verifyDigits(data);
			system = 68; modules = 67;
			break;
		case POSPrinterConst.PTR_BCS_Code39:
			// 10 characters plus start and stop give 16 * 12 = 192 modules.
			system = 69; modules = 16 * (data.length + 2);
			break;
		case POSPrinterConst.PTR_BCS_ITF:
			verifyDigits(data);
			system = 70; modules = 9 * data.length + 9;
			break;
		case POSPrinterConst.PTR_BCS_Codabar:
			system = 71; modules = 12 * data.length;
			break;
		case POSPrinterConst.PTR_BCS_Code93:
			system = 72; modules = 9 * (data.length + 4) + 1;
			break;
		case POSPrinterConst.PTR_BCS_Code128:
		case POSPrinterConst.PTR_BCS_Code128_Parsed:
			// data without a code set selection ({A, {B or {C) is printed in code set B
			if(0x7B != data[0]){
				byte[] withCodeSet = new byte[data.length + 2];
				withCodeSet[0] = 0x7B;
				withCodeSet[1] = 0x42;
				System.arraycopy(data, 0, withCodeSet, 2, data.length);
				data = withCodeSet;
			}
			// Counts the two added code set bytes; 10 data bytes become 12, giving 11 * 13 + 13 =
			// 156 modules.
			system = 73; modules = 11 * (data.length + 1) + 13;
			break;
		case POSPrinterConst.PTR_BCS_PDF417:
		case POSPrinterConst.PTR_BCS_QRCODE:
			system = 0; modules = 0;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified symbology is not supported.");
		}

		// Starts with ESC @, so every barcode begins from the printer defaults and the font
		// settings.
		List list = initializeCommand();

		// set alignment
		if(0 <= inAlignment){
			// A non-negative alignment is a left margin in dots, little-endian; 300 gives 2C 01.
			// Left alignment needs nothing after ESC @.
			list.add(new byte[] { 0x1D, 0x4C, (byte)(inAlignment % 256), (byte)(inAlignment / 256) });	// GS L
		}else if(inAlignment == POSPrinterConst.PTR_BC_CENTER){
			list.add(justifyCenterCommand());
		}else if(inAlignment == POSPrinterConst.PTR_BC_RIGHT){
			list.add(justifyRightCommand());
		}

		if(POSPrinterConst.PTR_BCS_PDF417 == inSymbology){
			addSymbol(list, (byte)0x30, new byte[] {
				0x41, (byte)getPdf417Column(), 0x42, (byte)getPdf417Line(), 0x43, (byte)getPdf417ModuleXdim(),
				0x44, (byte)getPdf417Aspect(), 0x45, (byte)(0x30 + getPdf417Ecc()) }, data);
		}else if(POSPrinterConst.PTR_BCS_QRCODE == inSymbology){
			addSymbol(list, (byte)0x31, new byte[] {
				0x41, (byte)(0x30 + getQrCodeModel()), 0x43, (byte)getQrCodeCellSize(), 0x45, (byte)(0x30 + getQrCodeEcc()) }, data);
		}else{
			list.add(new byte[] { 0x1D, 0x68, (byte)height });	// GS h
			list.add(new byte[] { 0x1D, 0x77, moduleWidth(inWidth, modules) });	// GS w
			list.add(new byte[] { 0x1D, 0x48, textPosition });	// GS H
			byte[] command = new byte[4 + data.length];
			command[0] = 0x1D;
			command[1] = 0x6B;
			command[2] = system;
			command[3] = (byte)data.length;
			System.arraycopy(data, 0, command, 4, data.length);
			list.add(command);
		}
		// Resets the margin and justification so text printed after the barcode is not shifted.
		list.add(new byte[] { 0x1D, 0x4C, 0x00, 0x00 });
		list.add(justifyLeftCommand());
		return list;
	}

	/**	print bitMap as raster images (GS v 0), one for each band of 24 rows
	 *
	 * @param image	bitmap
	 * @param imageWidth	imagewidth
	 * @param imageLayout	position
	 * @param rotateMode	passed to the bitmap converter
	 * @param threshold	passed to the bitmap converter
	 * @return	print data
	 * @throws	Jpos exception
	 */
	public List bitmapCommand(Image image, int imageWidth, int imageLayout, int rotateMode, int threshold) throws JposException {
		int imageHeight;
		List list = initializeCommand();
		try{
			if(imageWidth != POSPrinterConst.PTR_BM_ASIS){
				// A height of -1 keeps the aspect ratio. ImageIcon waits for the scaled image to
				// load, so the width and height read next are not -1.
				image = new ImageIcon(image.getScaledInstance(imageWidth, -1, Image.SCALE_DEFAULT)).getImage();
			}
			imageWidth = image.getWidth(null);
			imageHeight = image.getHeight(null);
		} catch (Exception ex) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}
		if(0 >= imageWidth){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap width is 0.");
		}
		if(imageWidth > m_printerFont.getLineWidthDot()){
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_TOOBIG);
		}
		if(0 > m_printerFont.getLineWidthDot() - imageLayout - imageWidth){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
		}
		if(0 >= imageHeight){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap height is 0.");
		}

		int calcPos;
		if(imageLayout == POSPrinterConst.PTR_BM_LEFT){
			calcPos = 0;
		}else if(imageLayout == POSPrinterConst.PTR_BM_CENTER){
			calcPos = (m_printerFont.getLineWidthDot() - imageWidth)/2;
		}else if(imageLayout == POSPrinterConst.PTR_BM_RIGHT){
			calcPos = m_printerFont.getLineWidthDot() - imageWidth;
		}else{
			// Any other value is taken as a dot offset from the left edge.
			calcPos = imageLayout;
		}
		list.add(new byte[] { 0x1D, 0x4C, (byte)(calcPos % 256), (byte)(calcPos / 256) });	// GS L

		BitmapConverter bit = new BitmapConverter(image, rotateMode, threshold);
		// Rows are padded to whole bytes; 200 dots give 25 bytes, 201 give 26.
		int widthBytes = (imageWidth + 7) / 8;
		// Bands of 24 rows; a height of 50 gives bands of 24, 24 and 2 rows.
		for(int top = 0; top < imageHeight; top += 24){
			int rows = Math.min(24, imageHeight - top);
			byte[] raster = new byte[8 + widthBytes * rows];
			raster[0] = 0x1D;
			raster[1] = 0x76;
			raster[2] = 0x30;
			// m = 0 is normal density. The row count fits in yL since a band has at most 24 rows,
			// so yH stays 0.
			raster[3] = 0x00;
			raster[4] = (byte)(widthBytes % 256);
			raster[5] = (byte)(widthBytes / 256);
			raster[6] = (byte)rows;
			raster[7] = 0x00;
			for(int y = 0; y < rows; y ++){
				for(int x = 0; x < imageWidth; x ++){
					if(bit.isPixelBlack(x, top + y)){
						// The most significant bit is the leftmost pixel; x = 10 sets mask 0x20 in
						// byte 1 of the row.
						raster[8 + y * widthBytes + x / 8] |= (byte)(0x80 >> (x % 8));
					}
				}
			}
			list.add(raster);
		}
		// Clears the margin set above so later output starts at the left edge.
		list.add(new byte[] { 0x1D, 0x4C, 0x00, 0x00 });
		return list;
	}
}
