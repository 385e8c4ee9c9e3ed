/*
 * Builds the byte sequences that drive a thermal receipt printer for JavaPOS printer operations:
 * setup, linear and two-dimensional barcodes, paper cuts, mark feeds, character magnification, dot
 * feeds and raster bitmaps. The constructor reads the cut capabilities, an optional StarPRNT flag,
 * the print resolution and optional PDF417/QR settings from a JposEntry, and the command builders
 * later consult those fields. Builders return either one byte array or a List of byte arrays meant
 * to be sent in list order, and the barcode and bitmap lists include the entries produced by
 * initializeCommand. Linear barcode widths are chosen by the two calcBarCodeWidth helpers, whose
 * largest tiers open only at 300 dpi. Magnification takes two steps: the setting methods store
 * codes in fields, and multipleHeightAndWidthCommand turns the stored codes into bytes.
 */
package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.BaseTextMagnification;
import com.starmicronics.utility.POSPrinter.BitmapConverter;
import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.PrinterFont;
import com.starmicronics.utility.ParsedJposEntry;
import com.starmicronics.utility.PrintResolution;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/**
 * Command system for Star thermal printers
 *
 */
public class CommandStarThermal extends CommandStar 
{
	/**
	 * Set only from the optional StarPRNT property in the constructor, so it stays false when that
	 * property is absent; read by nvBitImageCommand.
	 */
	private boolean m_isStarPRNT = false;
	
	/**
	 * Read only by paperCutCommand: when both flags are false, any cut request with extra set
	 * returns 0x74 as its third byte instead of the usual cut value.
	 */
	private boolean m_capRecFullCut = false;
	private boolean m_capRecPartialCut = false;
	
	/**
	 * Magnification codes 0 to 5 (the requested times minus one), written by the two setting
	 * methods and read by multipleHeightAndWidthCommand; both stay 0 until a setting call is made.
	 */
	private byte m_multipleHeightCommand = 0;
	private byte m_multipleWidthCommand = 0;
	
	/**
	 * Converts map-mode units to printer dots for feedUnitsCommand.
	 */
	private MapModeConversion  m_mapMode;
	
	/**
	 * Selects the QR cell-size limit below and unlocks the extra width tiers in both
	 * calcBarCodeWidth helpers when it equals Resolution300dpi.
	 */
	private PrintResolution     m_printResolution = PrintResolution.ResolutionNotSpecified;

	/**
	 * The constructor for the command system
	 * 
	 * @param printerFont	printer font settings
	 * @param mapConv conversion MapMode and dot
	 * @param jposEntry	contains the configuration values
	 */
	public CommandStarThermal(PrinterFont printerFont, MapModeConversion mapConv, JposEntry jposEntry)
	{
		super(printerFont, jposEntry);
		// StarPRNT is optional and is read only after its presence is confirmed.
		if(true == jposEntry.hasPropertyWithName("StarPRNT")){
			m_isStarPRNT = (boolean) jposEntry.getPropertyValue("StarPRNT");
		}
		
		m_mapMode = mapConv;

		// Unlike StarPRNT, the two cut properties are read without a presence check and cast
		// straight to boolean.
		m_capRecPartialCut = (boolean) jposEntry.getPropertyValue("partialCut");
		
		m_capRecFullCut    = (boolean) jposEntry.getPropertyValue("fullCut");

		{			
			// The parser lives in its own block, so only the resolution it yields outlives the
			// constructor.
			ParsedJposEntry entry = new ParsedJposEntry(jposEntry);		
			m_printResolution = entry.getPrintResolution();
		}

		// The QR cell-size limit is fixed here, before the optional QR settings at the end of the
		// constructor are applied.
		switch (m_printResolution) {
		case Resolution300dpi:
			m_maxQrCodeCellSize = MAX_QRCODE_CELL_SIZE_300DPI;
			break;
			
		default:
			m_maxQrCodeCellSize = MAX_QRCODE_CELL_SIZE_203DPI;
			break;	
		}
		
		// Each optional setting has its own try, so a missing, mistyped or rejected value leaves
		// that setting at its default and the later settings are still applied; only Integer-typed
		// values are passed on.
		try{
			if(true == jposEntry.hasPropertyWithName("")){
				if(Integer.class == jposEntry.getPropertyType("")){
					setPdf417Line((int)jposEntry.getPropertyValue(""));
				}
			}
		}catch(Exception e){
			;
		}
		try{
			if(true == jposEntry.hasPropertyWithName("PDF417Column")){
				if(Integer.class == jposEntry.getPropertyType("PDF417Column")){
					setPdf417Column((int)jposEntry.getPropertyValue("PDF417Column"));
				}
			}	
		}catch(Exception e){
			;
		}
		try{
			if(true == jposEntry.hasPropertyWithName("")){
				if(Integer.class == jposEntry.getPropertyType("")){
					setPdf417Ecc((int)jposEntry.getPropertyValue(""));
				}
			}	
		}catch(Exception e){
			;
		}
			
		try{
			if(true == jposEntry.hasPropertyWithName("")){
				if(Integer.class == jposEntry.getPropertyType("")){
					setPdf417ModuleXdim((int)jposEntry.getPropertyValue(""));
				}
			}	
		}catch(Exception e){
			;
		}
		try{
			if(true == jposEntry.hasPropertyWithName("PDF417Aspect")){
				if(Integer.class == jposEntry.getPropertyType("PDF417Aspect")){
					setPdf417Aspect((int)jposEntry.getPropertyValue("PDF417Aspect"));
				}
			}	
		}catch(Exception e){
			;
		}
		
		try{
			if(true == jposEntry.hasPropertyWithName("QRCodeModel")){
				if(Integer.class == jposEntry.getPropertyType("QRCodeModel")){
					setQrCodeModel((int)jposEntry.getPropertyValue("QRCodeModel"));
				}
			}	
		}catch(Exception e){
			;
		}
		try{
			if(true == jposEntry.hasPropertyWithName("")){
				if(Integer.class == jposEntry.getPropertyType("")){
					setQrCodeEcc((int)jposEntry.getPropertyValue(""));
				}
			}	
		}catch(Exception e){
			;
		}

		// The QR cell size is applied last, after the resolution-dependent limit has been chosen.
		try{
			if(true == jposEntry.hasPropertyWithName("QRCodeCellSize")){
				if(Integer.class == jposEntry.getPropertyType("QRCodeCellSize")){
					setQrCodeCellSize((int)jposEntry.getPropertyValue("QRCodeCellSize"));
				}
			}	
		}catch(Exception e){
			;
		}

	}

	/**	initialize
	 * 
	 * @return	initialize data
	 */
	public List initializeCommand(){
		// Entries are separate byte arrays in the order they are to be sent.
		List list = new ArrayList(); 
		
		//set international character set 
		list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x74, m_printerFont.getCharacterSetByteCommand() } );

		//set font
		if( true == m_printerFont.getCapFontB() ) {
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1E , ( byte ) 0x46 , m_printerFont.getFontSelect() } ); 
		}
		
		//set right side character spacing
		list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x20 , m_printerFont.getRightSideCharacterSpacing() } );
		
		if( m_printerFont.getDotLineSpacingNarrow() == m_printerFont.getDotLineSpacing() ){
			list.add( new byte[] {} );
		}else{
			list.add( new byte[] {} );
		}
		
		list.add( new byte[] {} );
		list.add( new byte[] {} );
		list.add( new byte[] {} );
		list.add( new byte[] {} );
		list.add( new byte[] {} );
		list.add( new byte[] {} );
		
		//set character size
		@SuppressWarnings("serial")
		Map byteMap = new HashMap(){{
			put(BaseTextMagnification.Standard, ( byte ) 0x00);
			put(BaseTextMagnification.X1_5,     ( byte ) 0x01);
		}};
		
		// Only Standard and X1_5 have codes in the map, so any other magnification adds no
		// magnification entry; X1_5 ends the entry with 0x01, Standard with 0x00.
		if(byteMap.containsKey(m_printerFont.getBaseTextMagnification())){
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x29 , ( byte ) 0x45 , ( byte ) 0x02 , ( byte ) 0x00 , ( byte ) 0x30 , (byte)byteMap.get(m_printerFont.getBaseTextMagnification())});
		}
		
		return list;
	}

	
	/**	print barcode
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
		// getBytes uses the platform default charset, and every length and character check below
		// runs on these bytes, not on the characters of inData.
		byte[] data = inData.getBytes();
		int height = inHeight;
		
		//set several variables
		byte barcodeVal = 0;
		byte widthVal = 0;
		byte[] dataTemp = null;
		
		List list = new ArrayList();
		
		//two-dimensional symbologies are printed without text and with a fixed height
		switch(inSymbology) {
		case POSPrinterConst.PTR_BCS_PDF417:
		case POSPrinterConst.PTR_BCS_QRCODE:
			inTextPosition = POSPrinterConst.PTR_BC_TEXT_NONE;
			height = 1;
			break;
		}
		
		//set variables for interpreting text position
		byte textPosition;
		// Only "none" (0x31) and "below" (0x32) are accepted; any other position, including text
		// above, throws.
		if(POSPrinterConst.PTR_BC_TEXT_NONE == inTextPosition){
			textPosition = 0x31;
		}else if(POSPrinterConst.PTR_BC_TEXT_BELOW == inTextPosition){
			textPosition = 0x32;
		}else{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified text placement is not supported.");
		}
		
		//exception case
		if(1 > height || 255 < height){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified height is not supported.");

		}
		
		// The width must be at least one dot and no wider than the printable line width.
		if(inWidth < 1 || inWidth > m_printerFont.getLineWidthDot()){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified width is not supported.");
		}
		// A non-negative alignment is a dot offset that must leave room for the barcode; with a
		// 576-dot line, width 400 and alignment 200, 576 - 200 - 400 = -24 and the call throws.
		if(0 > m_printerFont.getLineWidthDot() - inAlignment - inWidth){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified alignment is not supported.");
		}		
		
		//set barcode symbology
		if(POSPrinterConst.PTR_BCS_Code128_Parsed == inSymbology || POSPrinterConst.PTR_BCS_Code128 == inSymbology){
			// The 1 to 255 limit applies to the raw input, before escaping, so the converted data
			// can be longer than 255 bytes.
			if(data.length < 1 || data.length > 255){
				throw new JposException(JposConst.JPOS_E_ILLEGAL);
			}
			byte[] converted = null;
			int position = 0;
			barcodeVal = 0x36;

			widthVal = 0x31;
			
			//the first pass counts the converted length, the second pass stores the data
			for(int rep = 0; rep < 2; rep ++){
				boolean escaped = false;
				for(int i = 0; i < data.length; i ++){
					byte temp = data[i];
					if(false == escaped){
						// A '{' starts a two-byte escape; a '{' as the very last input byte leaves
						// escaped set when the loop ends and produces no output.
						if(0x7B == temp){
							escaped = true;
						}else{
							// Java bytes are signed, so any input byte above 0x7F arrives negative
							// and is rejected here.
							if(temp < 0 || temp > 127){
								throw new JposException(JposConst.JPOS_E_ILLEGAL);
							}
							//control character
							if(temp >= 0 && temp <= 31){
								if(null != converted){
									converted[position] = 0x25;
								}
								++position;
								if(null != converted){
									converted[position] = (byte)(0x40 + temp);
								}
								++position;
							}else if(0x25 == temp){
								if(null != converted){
									converted[position] = 0x25;
								}
								++position;
								if(null != converted){
									converted[position] = 0x30;
								}
								++position;
							}else if(0x7F == temp){
								if(null != converted){
									converted[position] = 0x25;
								}
								++position;
								if(null != converted){
									converted[position] = 0x35;
								}
								++position;
							}else{
								if(null != converted){
									converted[position] = temp;
								}
								++position;
							}
						}
					}else{
						//character following '{'
						switch(temp){
						case 0x31:
						case 0x32:
						case 0x33:
						case 0x34:
							if(null != converted){
								converted[position] = 0x25;
							}
							++position;
							if(null != converted){
								converted[position] = temp;
							}
							++position;
							break;
						case 0x41:
							if(null != converted){
								converted[position] = 0x25;
							}
							++position;
							if(null != converted){
								converted[position] = 0x36;
							}
							++position;
							break;
						case 0x42:
							if(null != converted){
								converted[position] = 0x25;
							}
							++position;
							if(null != converted){
								converted[position] = 0x37;
							}
							++position;
							break;
						case 0x43:
							if(null != converted){
								converted[position] = 0x25;
							}
							++position;
							if(null != converted){
								converted[position] = 0x38;
							}
							++position;
							break;
						// An escaped 'S' writes nothing and consumes no output position.
						case 0x53:
							break;
						case 0x7B:
							if(null != converted){
								converted[position] = 0x7B;
							}
							++position;
							break;
						default:
							throw new JposException(JposConst.JPOS_E_ILLEGAL);
						}
						escaped = false;
					}
				}
				// Runs only after the counting pass; resetting position makes the second pass
				// write from index 0.
				if(null == converted){
					converted = new byte[position];
					position = 0;
				}
			}
			data = converted;
			
			// Layout shared by all linear symbologies: two command bytes, symbology code, text
			// position code, width code, height, then the data and a closing 0x1E, hence 6 +
			// length + 1.
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length ; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		} else if(POSPrinterConst.PTR_BCS_UPCA == inSymbology){
			// UPC-A takes 11 or 12 digits, each between '0' and '9'.
			if(data.length != 11 && data.length != 12){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-A barcodes require 11 or 12 data digits to be specified.");
			}
			barcodeVal = 0x31;
			for(int i = 0; i < data.length; i ++){
				if(data[i] < 0x30 || data[i] > 0x39){
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-A barcodes require all data digits to be between '0' and '9'.");
				}
			}			
			// Only the width code from the helper is placed in the command; with 95 as the module
			// count and inWidth 300, 300 is not below 285 but is below 380, giving code 0x32.
			BarcodeWidth	barCodeWidth = calcBarCodeWidthOfFixedModule(inWidth, 95);
			int	                 newWidth      = barCodeWidth.getDotWidth();
			widthVal = barCodeWidth.getWidthCode();					
			
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length ; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		}else if(POSPrinterConst.PTR_BCS_UPCE == inSymbology){
			// Same length and digit rules as UPC-A, but the width helper gets 51 as its module
			// count.
			if(data.length != 11 && data.length != 12){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-E barcodes require 11 or 12 data digits to be specified.");
			}
			barcodeVal = 0x30;
			for(int i = 0; i < data.length; i ++){
				if(data[i] < 0x30 || data[i] > 0x39){
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because UPC-E barcodes require all data digits to be between '0' and '9'.");
				}
			}	
			BarcodeWidth	barCodeWidth = calcBarCodeWidthOfFixedModule(inWidth, 51);
			int	                 newWidth      = barCodeWidth.getDotWidth();
			widthVal = barCodeWidth.getWidthCode();	
			
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length ; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		}else if(POSPrinterConst.PTR_BCS_JAN8 == inSymbology){
			// JAN8 takes 7 or 8 digits and uses 67 as the module count for the width helper.
			if(data.length != 7 && data.length != 8){
			  throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN8 barcodes require 7 or 8 data digits to be specified.");
			}
			barcodeVal = (byte) 0x32;
			for(int i = 0; i < data.length; i ++){
				if(data[i] < 0x30 || data[i] > 0x39){
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN8 barcodes require all data digits to be between '0' and '9'.");
				}
			}
			BarcodeWidth	barCodeWidth = calcBarCodeWidthOfFixedModule(inWidth, 67);
			int	                 newWidth      = barCodeWidth.getDotWidth();
			widthVal = barCodeWidth.getWidthCode();	
			
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length ; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		}else if(POSPrinterConst.PTR_BCS_JAN13 == inSymbology){
			// JAN13 takes 12 or 13 digits and shares the module count of 95 with UPC-A.
			if(data.length != 12 && data.length != 13){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN13 barcodes require 12 or 13 data digits to be specified.");
			}
			barcodeVal = (byte) 0x33;
			for(int i = 0; i < data.length; i ++){
				if(data[i] < 0x30 || data[i] > 0x39){
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because JAN13 barcodes require all data digits to be between '0' and '9'.");
				}
			}			
			BarcodeWidth	barCodeWidth = calcBarCodeWidthOfFixedModule(inWidth, 95);
			int	                 newWidth      = barCodeWidth.getDotWidth();
			widthVal = barCodeWidth.getWidthCode();	
			
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length ; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		}else if(POSPrinterConst.PTR_BCS_ITF == inSymbology){
			if(data.length < 1 || data.length > 255){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because ITF barcodes require between 1 and 255 data digits to be specified.");
			}
			barcodeVal = (byte) 0x35;			
			// Each digit adds 3 to narrow and 2 to whole; for 6 digits narrow = 4 + 18 + 2 = 24
			// and whole = 12 + 1 = 13.
			int narrow = 4;
			int whole = 0;
			for(int i = 0; i < data.length; i ++){
				if(data[i] < 0x30 || data[i] > 0x39){
					throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because ITF barcodes require all data digits to be between '0' and '9'.");
				}
				narrow = narrow + 3;
				whole = whole + 2;
			}
			int     newWidth;
			// An odd digit count is counted as if one more digit were present.
			if(0 != data.length % 2){
				narrow = narrow + 3;
				whole = whole + 2;
			}			
			narrow = narrow + 2;
			whole = whole + 1;

			
			// Same threshold pattern as calcBarCodeWidthOfDualModule but with its own code order
			// and no 300 dpi tiers; with narrow 24, whole 13 and inWidth 150, 150 passes 113 and
			// 126 but is below 189, so the code is 0x37.
			if(inWidth < narrow * 2 + whole * 5){
				newWidth = narrow * 2 + whole * 4;
				widthVal = 0x34;
			} else if(inWidth < narrow * 2 + whole * 6){
				newWidth = narrow * 2 + whole * 5;
				widthVal = 0x31;
			} else if(inWidth < narrow * 3 + whole * 9){
				newWidth = narrow * 2 + whole * 6;
				widthVal = 0x37; 
			} else if(inWidth < narrow * 4 + whole * 8){
				newWidth = narrow * 3 + whole * 9;
				widthVal = 0x38; 
	
			} else if(inWidth < narrow * 4 + whole * 10){
				newWidth = narrow * 4 + whole * 8;
				widthVal = 0x35; 
	
			} else if(inWidth < narrow * 4 + whole * 12){
				newWidth = narrow * 4 + whole * 10;
				widthVal = 0x32; 
	
			} else if(inWidth < narrow * 6 + whole * 12){
				newWidth = narrow * 4 + whole * 12;
				widthVal = 0x39; 
	
			} else if(inWidth < narrow * 6 + whole * 15){
				newWidth = narrow * 6 + whole * 12;
				widthVal = 0x36; 
			} else{
				newWidth = narrow * 6 + whole * 15;
				widthVal = 0x33;
			}	
			
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length ; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		}else if(POSPrinterConst.PTR_BCS_Code93 == inSymbology){
			if(data.length < 1 || data.length > 255){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because Code93 barcodes require between 1 and 255 data digits to be specified.");
			}
			barcodeVal = 0x37;
			
			byte[] converted = null;
			int position = 0;
			// whole counts modules: 9 to start, 9 per character, 9 more for characters outside the
			// basic set, then 28 after the loop; "AB" gives 9 + 18 + 28 = 55.
			int whole = 9;
			//the first pass counts the converted length, the second pass stores the data
			for(int rep = 0 ; rep < 2; rep ++){
				int temp = 0;
				for(int i = 0; i < data.length; i ++){
					temp = data[i];
					if(temp < 0 || temp > 127){
						throw new JposException(JposConst.JPOS_E_ILLEGAL);
					}
					// Counting happens only in the first pass so that the second pass does not
					// double the total.
					if(0 == rep){
						whole = whole + 9;
					}
					//characters other than space, $, %, +, -, ., /, 0-9 and A-Z take a second module
					if(32 != temp && ((temp < 36)||(temp > 37)) && 43 != temp && ((temp < 45)||(temp > 47)) && ((temp < 48)||(temp > 57)) && ((temp < 65)||(temp > 90)) && 0 == rep){
						whole = whole + 9;
					}
					
					//control character
					if(temp >= 0 && temp <= 31){
						if(null != converted){
							converted[position] = 0x25;
						}
						++position;
						
						if(null != converted){
							converted[position] = 0x40;
						}
						++position;
						
						if(null != converted){
							converted[position] = (byte)temp;
						}
						++position;
					}else{
						if(temp == 0x25){
							if(null != converted){
								converted[position] = 0x25;
							}
							++position;
							
							if(null != converted){
								converted[position] = 0x30;
							}
							++position;
							
						}else if(0x7F == temp){
							if(null != converted){
								converted[position] = 0x25;
							}
							++position;
							
							if(null != converted){
								converted[position] = 0x35;
							}
							++position;
						}else{
							if(null != converted){
								converted[position] = (byte)temp;
							}
							++position;
						}
					}
				}
				if(null == converted){
					converted = new byte[position];
					position = 0;
				}
			}
			// These three additions are the fixed 28 modules added once per barcode.
			whole = whole + 9;
			whole = whole + 9;
			whole = whole + 10;

			data = converted;
			
			// The module total replaces the fixed counts used by UPC and JAN, so longer Code93
			// data needs a wider inWidth to reach the same width code.
			BarcodeWidth	barCodeWidth = calcBarCodeWidthOfFixedModule(inWidth, whole);
			int	                 newWidth      = barCodeWidth.getDotWidth();
			widthVal = barCodeWidth.getWidthCode();	

			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		}else if(POSPrinterConst.PTR_BCS_Code39 == inSymbology){
			if(data.length < 1 || data.length > 255){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because Code39 barcodes require between 1 and 255 data digits to be specified.");
			}
			barcodeVal = 0x34;
			
			// For n characters narrow ends at 7(n + 2) and whole at 3(n + 2); one character gives
			// 21 and 9, and inWidth 100 then maps to code 0x31 in the dual-module helper.
			int narrow = 7;
			int whole = 3;
			for(int i = 0; i < data.length; i ++){
				// Accepted bytes are 0-9, A-Z, space, $, %, +, -, . and /; lowercase letters
				// throw.
				if((data[i] < 0x30 || data[i] > 0x39) && (data[i] < 0x41 || data[i] > 0x5A)){
					switch(data[i]){
					case 0x20:
					case 0x24:
					case 0x25:
					case 0x2B:
					case 0x2D:
					case 0x2E:
					case 0x2F:
						break;
					default:
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because Code39 barcodes do not support 1 or more of the specified data digits.");
					}
				}
				narrow = narrow + 7;
				whole = whole + 3;
			}			
			narrow = narrow + 7;
			whole = whole + 3;
			
			BarcodeWidth	barCodeWidth = calcBarCodeWidthOfDualModule(inWidth, narrow, whole);
			int	                 newWidth      = barCodeWidth.getDotWidth();
			widthVal = barCodeWidth.getWidthCode();	
			
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		}else if(POSPrinterConst.PTR_BCS_Codabar == inSymbology){
			if(data.length < 1 || data.length > 255){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because CodeBar-A barcodes require between 1 and 255 data digits to be specified.");
			}
			barcodeVal = 0x38;
			
			// Digits, '$' and '-' add 6 narrow and 2 wide; A-D, a-d, '+', '.', '/' and ':' add 5
			// and 3; "A12B" gives narrow 22 and whole 10 before the adjustment below.
			int narrow = 0;
			int whole = 0;
			for(int i = 0; i < data.length; i ++){
				if(data[i] >= 0x30 && data[i] <= 0x39){
					narrow = narrow + 6;
					whole  = whole + 2;
				}else if(data[i] >= 0x41 && data[i] <= 0x44){
					narrow = narrow + 5;
					whole = whole + 3;
				}else if(data[i] >= 0x61 && data[i] <= 0x64){
					narrow = narrow + 5;
					whole = whole + 3;
				}else{
					switch(data[i]){
					case 0x24:
						narrow = narrow + 6;
						whole = whole + 2;
						break;
					case 0x2B:
						narrow = narrow + 5;
						whole = whole + 3;
						break;
					case 0x2D:
						narrow = narrow + 6;
						whole = whole + 2;
						break;
					case 0x2E:
						narrow = narrow + 5;
						whole = whole + 3;						
						break;
					case 0x2F:
						narrow = narrow + 5;
						whole = whole + 3;
						break;
					case 0x3A:
						narrow = narrow + 5;
						whole = whole + 3;
						break;
					default:
						throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because CodeBar-A barcodes do not support 1 or more of the specified data digits.");
					}
				}
			}
			// One narrow unit is removed after the loop, so "A12B" reaches the helper with narrow
			// 21.
			narrow = narrow - 1;
			BarcodeWidth	barCodeWidth = calcBarCodeWidthOfDualModule(inWidth, narrow, whole);
			int	                 newWidth      = barCodeWidth.getDotWidth();
			widthVal = barCodeWidth.getWidthCode();	
			
			dataTemp = new byte[6 + data.length + 1];
			
			dataTemp[0] = ( char ) 0x1B;
			dataTemp[1] = ( char ) 0x62;
			dataTemp[2] = barcodeVal;
			dataTemp[3] = textPosition;
			dataTemp[4] = widthVal;
			dataTemp[5] = (byte)height;
			
			int i;
			for(i = 0; i < data.length; i ++){
				dataTemp[6+i] = data[i];
			}
			dataTemp[6+i]  = 0x1E;
		} else if(POSPrinterConst.PTR_BCS_PDF417 != inSymbology && POSPrinterConst.PTR_BCS_QRCODE != inSymbology) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified symbology is not supported.");
		}
		
		// The rotation entry comes first, ahead of the setup entries.
		if(POSPrinterConst.PTR_RP_NORMAL == getRotateSpecial()){
			list.add(new byte[] {});
		}else{
			list.add(new byte[] {});
		}
		
		addArrayListElementsLast(initializeCommand(), list);

		// set alignment  
		if(0 <= inAlignment){
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x41 ,  ( byte ) ( inAlignment % 256 ) , ( byte ) ( inAlignment / 256 ) } );	// set alignment

		}else if(inAlignment == POSPrinterConst.PTR_BC_LEFT){
			list.add( new byte[] {} );

		}else if(inAlignment == POSPrinterConst.PTR_BC_CENTER){
			list.add( new byte[] {} );
		}else if(inAlignment == POSPrinterConst.PTR_BC_RIGHT){
			list.add( new byte[] {} );
		}
		
		// PDF417 settings go out as four separate entries (line and column, ecc, module width,
		// aspect) before the data.
		if(POSPrinterConst.PTR_BCS_PDF417 == inSymbology) {
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x78 , ( byte ) 0x53 , (byte) 0x30 , (byte) 0x01 , (byte) getPdf417Line() , (byte) getPdf417Column() });	// send line and column
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x78 , ( byte ) 0x53 , (byte) 0x31 , (byte) getPdf417Ecc() });	// send ecc
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x78 , ( byte ) 0x53 , (byte) 0x32 , (byte) getPdf417ModuleXdim() });	// send moduleXdim
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x78 , ( byte ) 0x53 , (byte) 0x33 , (byte) getPdf417Aspect() });	// send Aspect

			byte[] temp = new byte[6 + data.length + 1];
			
			temp[0] = ( char ) 0x1B;
			temp[1] = ( char ) 0x1D;
			temp[2] = ( char ) 0x78;
			temp[3] = ( char ) 0x44;
			// The data length is sent low byte first; 300 bytes give 0x2C, 0x01.
			temp[4] = (byte)(data.length % 256);
			temp[5] = (byte)(data.length / 256);
			for(int i = 0; i < data.length ; i ++){
				temp[6 + i] = data[i];
			}
			
			list.add(temp);
			
			// dataTemp now holds a four-byte trailer, which the shared code below appends after
			// the data entry.
			dataTemp = new byte[] { ( byte ) 0x1B, ( byte ) 0x1D,( byte ) 0x78, ( byte ) 0x50 };
			
		} else if(POSPrinterConst.PTR_BCS_QRCODE == inSymbology) {
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x79 , ( byte ) 0x53 , (byte) 0x30 , (byte) getQrCodeModel() });	// send Model
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x79 , ( byte ) 0x53 , (byte) 0x31 , (byte) getQrCodeEcc() });	// send ecc
			list.add( new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x79 , ( byte ) 0x53 , (byte) 0x32 , (byte) getQrCodeCellSize() });	// send cell size
			
			// The QR data header is eight bytes, two more than the PDF417 one, with the length at
			// indexes 6 and 7.
			byte[] temp = new byte[8 + data.length + 1];
			
			temp[0] = ( char ) 0x1B;
			temp[1] = ( char ) 0x1D;
			temp[2] = ( char ) 0x79;
			temp[3] = ( char ) 0x44;
			temp[4] = ( char ) 0x31;
			temp[5] = ( char ) 0x00;
			temp[6] = (byte)(data.length % 256);
			temp[7] = (byte)(data.length / 256);
			for(int i = 0; i < data.length ; i ++){
				temp[8 + i] = data[i];
			}
			
			list.add(temp);
			
			dataTemp = new byte[] { ( byte ) 0x1B, ( byte ) 0x1D,( byte ) 0x79, ( byte ) 0x50 };
		}
		
		// For linear symbologies this is the complete barcode command; for PDF417 and QR it is the
		// trailer built above.
		list.add(dataTemp);
		list.add(new byte[] {});		
		list.add(new byte[] {});	
		return list;
	}
	/**	paper cut
	 * 
	 * @param cutType	cut type
	 * @param extra	have feed or not
	 * @param strictly	unused; a negative cutType always throws
	 * @return	cut data
	 */
	public byte[] paperCutCommand(int cutType, boolean extra, boolean strictly)throws JposException{
		// The third byte starts at 0x00 and is returned unchanged unless a branch below replaces
		// it.
		byte ret[] = {0x1B, 0x64, 0x00};
		
		//exception
		if(100 < cutType){
			if(true == extra){
				if(false == m_capRecPartialCut && false == m_capRecFullCut){
					ret[2] = 0x74;
				}else{
					ret[2] = 0x02;
				}
			}else{
				ret[2] = 0x00;
			}
		}else if(0 > cutType){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal");
		}else if(100 == cutType){//FullCut
			if(true == extra){
				if(false == m_capRecPartialCut && false == m_capRecFullCut){
					ret[2] = 0x74;
				}else{
					ret[2] = 0x02;
				}
			}else{
				ret[2] = 0x00;
			}
		}else if(0 == cutType){
			if(extra){
				if(false == m_capRecPartialCut && false == m_capRecFullCut){
					ret[2] = 0x74;
				}else{
					ret[1] = 0x61;
					// The line count is clamped to 1 through 127; a configured 200 sends 0x7F and
					// 0 sends 0x01.
					if(1 > m_printerFont.getRecLinesToPaperCut()){
						ret[2] = 0x01;
					}else if(127 < m_printerFont.getRecLinesToPaperCut()){
						ret[2] = 0x7F;
					}else{
						ret[2] = (byte)m_printerFont.getRecLinesToPaperCut();
					}
				}
			}
		}else{//partial cut default
			if(true == extra){
				if(false == m_capRecPartialCut && false == m_capRecFullCut){
					ret[2] = 0x74;
				}else{
					ret[2] = 0x03;
				}
			}else{
				ret[2] = 0x01;
			}
		}
		
		return ret;
	}
	/**    mark feed command
	 * 
	 * @param type		mark feed type
	 * @return	mark feed data
	 */
	public byte[] markFeedCommand(int type)throws JposException{
		byte ret[] = {};
		// Only the two listed types produce bytes; every other type throws.
		switch(type){
		case POSPrinterConst.PTR_MF_TO_TAKEUP:
			ret = new byte[]{ };
			break;
		case POSPrinterConst.PTR_MF_TO_NEXT_TOF:
			ret = new byte[]{0x0C};
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified type is not supported.");	
		}
		return ret;
	}
	/**    multiple Height
	 * 
	 * @param inTimes		multiple height times
	 * @param runException		throw for an out of range value instead of limiting it
	 */
	protected void multipleHeightSetting(int inTimes, boolean runException) throws JposException{
		// Times 1 to 6 become codes 0 to 5, so 3 stores 2; out of range either throws or clamps,
		// so 9 stores 5 and 0 stores 0.
		if(1 > inTimes){
			if(true == runException){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and print with the normal height.");
			}else{
				m_multipleHeightCommand = (byte) 0x00;
			}
		}else if(6 < inTimes){
			if(true == runException){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and print with the height scaled 6 times the normal size.");
			}else{
				m_multipleHeightCommand = (byte) 0x05;
			}
		}else{
			m_multipleHeightCommand = (byte) (inTimes - 1);
		}
	}
	/**    multiple Width
	 * 
	 * @param inTimes		multiple width times
	 * @param runException		throw for an out of range value instead of limiting it
	 */
	protected void multipleWidthSetting(int inTimes, boolean runException) throws JposException{
		// Same mapping and limits as multipleHeightSetting, stored for the width.
		if(1 > inTimes){
			if(true == runException){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and set character size to normal.");
			}else{
				m_multipleWidthCommand = (byte) 0x00;
			}
		}else if(6 < inTimes){
			if(true == runException){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and set character size to 6 width.");
			}else{
				m_multipleWidthCommand = (byte) 0x05;
			}
		}else{
			m_multipleWidthCommand = (byte) (inTimes - 1);
		}
	}
	/**	return multiple Height And Width Command
	 * 
	 * @return return value
	 */
	protected byte[] multipleHeightAndWidthCommand() throws JposException{
		// Width comes first, then height, each as a three-byte group carrying the stored code.
		byte[] command = null;

	    // Character Width
		command = new byte[] {	 (byte)0x1B, (byte)0x57, m_multipleWidthCommand,
		// Character Height
			  	 (byte)0x1B, (byte)0x68, m_multipleHeightCommand	  
			};			
		
		return command;
	}

	/**	feed paper by the given units
	 * 
	 * @param value		the feed amount in map mode units
	 * @param runException	throw for an out of range value instead of limiting it
	 * @return	feed commmand
	 */
	protected byte[] feedUnitsCommand(int value, boolean runException) throws JposException{
		byte[] command = null;
		int calc = 0;
		
		//half of the dot height, rounded up
		calc = m_mapMode.mapModeToDotHeight(value);
		switch(calc%2){
		case 0:
			calc = calc/2;
			break;
		default:
			calc = calc/2+1;
			break;
		}
		// The result must fit one byte, so 0 either throws or becomes 1, and 300 either throws or
		// becomes 255.
		if(1 > calc){
			if(true == runException){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 1 dot.");
			}else{
				calc = 1;
			}
		}else if(255 < calc){
			if(true == runException){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 255 dots.");
			}else{
				calc = 255;
			}
		}
		
		command = new byte[] {(byte)0x1B, (byte)0x4A, (byte)calc};
	
		return command;
	}
	
	/**	reverse feed, not supported by this print station
	 * 
	 * @param value		the feed amount
	 * @param runException	throw instead of returning no command
	 * @return	feed commmand
	 */
	protected byte[] feedReverseCommand(int value, boolean runException) throws JposException{
		// Without runException the caller receives a zero-length array instead of an exception.
		byte[] command = new byte[0];
	
		if(true == runException){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because this request is not supported this print station.");
		}
		
		
		return command;
	}
	
	
	/**	NV bit image command
	 * 
	 * @param description	image number.
	 * @return	command
	 */
	protected byte[]  nvBitImageCommand(int description){
		byte[]  ret = null;
		
		// m_isStarPRNT comes from the constructor and is false when the StarPRNT property was not
		// configured.
		if(true == m_isStarPRNT){
			int tens;
			int ones;
			
			// image number as two ASCII digits
			tens  = description  / 10 + 0x30;
			ones  = description  % 10 + 0x30;
			ret = new byte[]{};
		}else{
			ret = new byte[]{};
		}
		
		return ret;
		
	}

	/**	print bitMap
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
		byte[]             colDat        = null;
		int                 imageHeight = 0;
			
		int                 imageVal   = 0;
		int                 pos            = 0;
		int                 yCurr          = 0;
		int                 xCurr          = 0;
		int                 elemNum;
		
		BitmapConverter   bit;
		
		// The returned list starts with the setup entries, followed by the bitmap entries.
		List list = initializeCommand();
		
		try{
			// get image data for checking
			int imageWidthTemp;
			
			//scale the image unless the width is PTR_BM_ASIS
			if(imageWidth != POSPrinterConst.PTR_BM_ASIS){
				// A height of -1 keeps the aspect ratio, and wrapping in ImageIcon makes the
				// scaled image load so width and height are known; afterwards imageWidth is the
				// real pixel width.
				image = new ImageIcon(image.getScaledInstance(imageWidth, -1, Image.SCALE_DEFAULT)).getImage();
			}
			imageWidthTemp  = image.getWidth(null);
			imageHeight = image.getHeight(null);
			imageWidth = imageWidthTemp;
		} catch (Exception ex) {
			// Any failure while scaling or measuring is reported as a bad format.
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}

		if(0 >= imageWidth){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap width is 0.");
		}
		
		// Images wider than the printable line are refused rather than clipped.
		if(imageWidth > m_printerFont.getLineWidthDot()){
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_TOOBIG);
		}
		
		if(0 > m_printerFont.getLineWidthDot() - imageLayout - imageWidth){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the aligment parameter is not valid.");
		}
		
		// set bitmap alignment
		int calcPos = 0;

		// Centering on a 576-dot line with a 400-dot image gives (576 - 400) / 2 = 88; any value
		// other than the three constants is a dot offset.
		if(imageLayout == POSPrinterConst.PTR_BM_LEFT){
			calcPos = 0;
		}else if(imageLayout == POSPrinterConst.PTR_BM_CENTER){
			calcPos = (m_printerFont.getLineWidthDot() - imageWidth)/2;
		}else if(imageLayout == POSPrinterConst.PTR_BM_RIGHT){
			calcPos = m_printerFont.getLineWidthDot() - imageWidth;
		}else{
			calcPos = imageLayout;
		}
		if(0 >= imageHeight){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the bitmap height is 0.");
		}
		
		// process image data
		try {
			if(POSPrinterConst.PTR_RP_ROTATE180 == rotateMode){
				list.add(new byte[] {} );
			}
			bit = new BitmapConverter(image , rotateMode , threshold);

			// Each column takes three bytes, 24 vertical dots, so elemNum is the data size of one
			// band.
			if(imageWidth > 1024){
				imageWidth = 1024;
			}
			elemNum     = imageWidth * 3;

			//Column line number
			int lineNum = 0;

			//zero counts number
			int zeroCount = 0;
			
			// image print
			for(yCurr = 0 ; yCurr < imageHeight ; yCurr++){
				// initialize list for storing data
				colDat = new byte[4 + elemNum];
				// set printer call command
				colDat[0] = (byte)0x1b;
				// The pixel width goes into bytes 2 and 3, low byte first, and is rewritten later
				// if trailing blank columns are dropped.
				colDat[1] = (byte)0x58;
				colDat[2] = (byte)(imageWidth % 256);
				colDat[3] = (byte)(imageWidth / 256);
				pos              = 4;
				
				//last column holding a black dot
				int lastDot = -1;
				
				//Column dot height
				if((24 > (imageHeight - yCurr))){
					// A band covers 24 rows, or only the rows left at the bottom of the image.
					lineNum = imageHeight - yCurr;
				}else{
					lineNum = 24;
				}
				
				//check zero line
				for(xCurr = imageWidth - 1; xCurr >= 0; xCurr --){
					// Only row yCurr is scanned from the right; when it has no black pixel the row
					// is counted as blank and the loop moves on by a single row.
					if(bit.isPixelBlack(xCurr, yCurr)){
						lastDot = xCurr;
						break;
					}
				}
				if(-1 == lastDot){
					++zeroCount;
				}else{
					for(xCurr = 0; xCurr < imageWidth; xCurr ++){
						//Column data number
						int colum = (lineNum + 7) / 8;
						//Column count
						for(int col = 0; col < colum; col ++){
							//dot data value
							imageVal = 0x00;
							
							//print dot count(last doesn't need have 8 dots)
							int writeDot = 8;
							
							if(col == colum - 1){
								writeDot = (lineNum / 8 == 0) ? 8 : (lineNum - (colum - 1) * 8);
							}
							
							//dot count in the column
							for(int d = 0; d < writeDot; d ++){
								// Bits are packed with the first pixel in the highest position,
								// and a partial byte is then shifted left so its dots start at the
								// top bit.
								imageVal = imageVal << 1;
								if(bit.isPixelBlack(xCurr, yCurr + col * 8 + d)){
									imageVal = imageVal | 0x01;
								}
							}
							
							//dot value of left shift
							byte dotVal = (byte)(imageVal << 8 - writeDot);
									
							//remember the last column with a black dot
							if(0 != dotVal && lastDot < xCurr){
								// The rightmost column holding any black dot is tracked across the
								// whole band, not only its first row.
								lastDot = xCurr;
							}
							
							//add dot value to data to print
							colDat[pos++]  = dotVal;
						}
						
						// When a band has fewer than three bytes per column, the skipped bytes
						// stay zero from the array allocation.
						pos  = pos + (3 - colum);
					}	
					//drop the blank columns on the right
					if((true)&&(++lastDot < imageWidth)){
						// Columns right of the last black dot are dropped by rewriting the width
						// and shortening pos; in a 100-dot row whose last black column is 59, the
						// width becomes 60 and pos becomes 4 + 180.
						colDat[2] = ( byte ) ( lastDot % 256);
						colDat[3] = ( byte ) ( lastDot / 256);
						
						byte[] dataTemp = colDat;
						
						for(int i = 0; i < lastDot * 3; i ++){
							colDat[i + 4] = dataTemp[i + 4];
						}
						pos = 4 + lastDot * 3;
					}
				
					// Pending blank rows are emitted as 0x1B 0x49 n entries of at most 255, the
					// same form sent after each band; 600 blank rows give 255, 255 and 90.
					while(zeroCount != 0){
						byte[] zeroByte = {0x1B, 0x49, (byte)255};
						
						if(zeroCount > 255){
							zeroCount = zeroCount - 255;
						}else{
							zeroByte[2] = (byte)zeroCount;
							zeroCount = 0;
						}
						
						list.add( zeroByte );
					}
					
					// The offset is re-sent before every band, and an offset of 0 sends nothing.
					if(0 != calcPos){
						list.add(new byte[] { ( byte ) 0x1B , ( byte ) 0x1D , ( byte ) 0x41 , ( byte ) (calcPos % 256), ( byte ) (calcPos / 256) } );
					}
					
					byte[] byteTemp = null;
					// Only the first pos bytes are kept, so a trimmed band is sent without its
					// blank tail.
					byteTemp = new byte[pos];
					for(int s = 0; s < pos; s ++){
						byteTemp[s] = colDat[s];
					}
					list.add(byteTemp);
					list.add(new byte[] { ( byte ) 0x1B, ( byte ) (0x49), (byte) lineNum } );
					// Adding lineNum and subtracting 1 offsets the loop increment, so a 50-row
					// image gives bands starting at rows 0, 24 and 48, the last holding 2 rows.
					yCurr    += lineNum;
					yCurr --;
				}
			}
			
			// Blank rows after the last band are still emitted here, since no later band would
			// flush them.
			while(zeroCount != 0){
				byte[] zeroByte = {0x1B, 0x49, (byte)255};
				
				if(zeroCount > 255){
					zeroCount = zeroCount - 255;
				}else{
					zeroByte[2] = (byte)zeroCount;
					zeroCount = 0;
				}
				
				list.add( zeroByte );
			}
		}catch(Exception ex){
			// Any failure while converting or packing the image is reported as a bad format.
			throw(new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT));
		}
		
		return list;
	}
	/**    calc barcode width for fixed module
	 * 
	 * @param inWidth specified bardcode width
	 * @param narrow     barcode module
	 * @return    barcode module width
	 */
	public BarcodeWidth calcBarCodeWidthOfFixedModule(int inWidth, int narrow) {
	        // Picks the largest module multiple k from 2 up (up to 4, or 6 at 300 dpi) with narrow
	        // * (k + 1) still above inWidth; with narrow 95 and inWidth 600, the 203 dpi result is
	        // 380 with 0x33 and the 300 dpi result is 570 with 0x35.
	        int      newWidth = 0;
	        byte    widthVal = 0x31;
	        BarcodeWidth    barcodeWidth;
	        
	        // An inWidth below twice the module count still gets the smallest multiple, so the
	        // chosen width can exceed the request.
	        if(inWidth < narrow * 3){
	                newWidth = narrow * 2;
	                widthVal = 0x31;
	        }else if(inWidth < narrow * 4){
	                newWidth = narrow * 3;
	                widthVal = 0x32;
	        }else if(m_printResolution == PrintResolution.Resolution300dpi){
	                if(inWidth < narrow * 5){
	                        newWidth = narrow * 4;
	                        widthVal = 0x33;
	                }else if(inWidth < narrow * 6){
	                        newWidth = narrow * 5;
	                        widthVal = 0x34;
	                }else{
	                        newWidth = narrow * 6;
	                        widthVal = 0x35;
	                }
	        }else{
	                newWidth = narrow * 4;
	                widthVal = 0x33;
	        }
	        
	        barcodeWidth = new BarcodeWidth(newWidth, widthVal);
	        
	        return    barcodeWidth;
	}
	
	/**    calc barcode width for dual module
	 * 
	 * @param inWidth    specified bardcode width
	 * @param narrow        barcode narrow module
	 * @param w_l               barcode wide module
	 * @return    barcode module width
	 */
	public BarcodeWidth calcBarCodeWidthOfDualModule(int inWidth, int narrow, int w_l) {
	        // Walks rising narrow and wide weight pairs and returns the last pair whose width lies
	        // below the first threshold that inWidth fails to reach; narrow 21, w_l 9 and inWidth
	        // 100 pass 87 and 96 but fall below 117, giving 96 with 0x31.
	        int newWidth = 0;
	        byte widthVal = 0x37;
	        BarcodeWidth    barcodeWidth = null;
	        
	        if(inWidth < narrow * 2 + w_l * 5){
	                newWidth = narrow * 2 + w_l * 4;
	                widthVal = 0x37;
	        }else if(inWidth < narrow * 2 + w_l * 6){
	                newWidth = narrow * 2 + w_l * 5;
	                widthVal = 0x34;
	       }else if(inWidth < narrow * 3 + w_l * 6){
	                newWidth = narrow * 2 + w_l * 6;
	                widthVal = 0x31;
	       }else if(inWidth < narrow * 3 + w_l * 8){
	                newWidth = narrow * 3 + w_l * 6;
	                widthVal = 0x38;
	        }else if(inWidth < narrow * 3 + w_l * 9){
	                newWidth = narrow * 3 + w_l * 8;
	                widthVal = 0x35;
	        }else if(inWidth < narrow * 4 + w_l * 8){
	                newWidth = narrow * 3 + w_l * 9;
	                widthVal = 0x32;
	        }else if(inWidth < narrow * 4 + w_l * 10){
	                newWidth = narrow * 4 + w_l * 8;
	                widthVal = 0x39;
	        }else if(inWidth < narrow * 4 + w_l * 12){
	                newWidth = narrow * 4 + w_l * 10;
	                widthVal = 0x36;
	        }else if(m_printResolution == PrintResolution.Resolution300dpi){
	                if(inWidth < narrow * 5 + w_l * 10){
	                        newWidth = narrow * 4 + w_l * 12;
	                        widthVal = 0x33;
	                }else if(inWidth < narrow * 5 + w_l * 13){
	                        newWidth = narrow * 5 + w_l * 10;
	                        widthVal = 0x43;
	                }else if(inWidth < narrow * 6 + w_l * 12){
	                        newWidth = narrow * 5 + w_l*13;
	                        widthVal = 0x42;
	                }else if(inWidth < narrow * 5 + w_l*15){
	                        newWidth = narrow * 6 + w_l * 12;
	                        widthVal = 0x46;
	                }else if(inWidth < narrow * 6 + w_l * 15){
	                        newWidth = narrow * 5 + w_l * 15;
	                        widthVal = 0x41;
	                }else if(inWidth < narrow * 6 + w_l * 18){
	                        newWidth = narrow * 6 + w_l * 15;
	                        widthVal = 0x45;
	                }else{
	                        newWidth = narrow * 6 + w_l * 18;      
	                        widthVal = 0x44;
	                }
	        }else{
	                newWidth = narrow * 4 + w_l * 12;
	                widthVal = 0x33;
	        }
	        
	        barcodeWidth = new BarcodeWidth(newWidth, widthVal);
	        
	        return    barcodeWidth;
	}	
	
}
