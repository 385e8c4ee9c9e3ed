/*
 * Builds the byte sequences a Star-mode printer needs for text styling, justification, line feeds,
 * station selection and stored images, and encodes text for sending. The constructor reads the
 * device entry once: useNVBitImage sets the stored-image flag, and DBCS picks a double-byte
 * encoding that getCharacterCodeBytes then uses ahead of the font's character set. Subclasses
 * supply the bitmap conversion, and convertColor2Mono is available to them for thresholding
 * pixels.
 */
package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.POSPrinter.CommandCreator;
import com.starmicronics.utility.POSPrinter.PrinterFont;

import java.awt.Image;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

public abstract class  CommandStar extends CommandCreator{


	/**
	 * Zero means no double-byte encoding was configured, so the printer font's character set
	 * decides the text encoding.
	 */
	private int m_DBCS = 0;
	protected PrinterFont m_printerFont = null;
	private static final int SJIS    = 1;
	private static final int EUC_KR  = 2;
	private static final int GB2312  = 3;
	private static final int GB18030 = 4;
	private static final int BIG5    = 5;
	private boolean m_capNvBitImage = false;

	public CommandStar(PrinterFont printerFont, JposEntry entry){
		this.m_printerFont = printerFont;
		// The flag is taken only when the property exists and is typed Boolean; otherwise it stays
		// false.
		if( true == entry.hasPropertyWithName("useNVBitImage") && Boolean.class == entry.getPropertyType("useNVBitImage") )
			m_capNvBitImage = (Boolean)entry.getPropertyValue("useNVBitImage");

		// Matching is exact and case-sensitive; any other DBCS value leaves m_DBCS at 0.
		if ( ((String)entry.getPropertyValue("DBCS")).equals("SJIS"))
			m_DBCS = SJIS;
		else if ( ((String)entry.getPropertyValue("DBCS")).equals("EUC_KR"))
			m_DBCS = EUC_KR;
		else if ( ((String)entry.getPropertyValue("DBCS")).equals("GB2312"))
			m_DBCS = GB2312;
		else if ( ((String)entry.getPropertyValue("DBCS")).equals("GB18030"))
			m_DBCS = GB18030;
		else if ( ((String)entry.getPropertyValue("DBCS")).equals("Big5"))
			m_DBCS = BIG5;
	}

    /**
     * Returns a one-element list holding the rotation byte. The two size resets are called for
     * their effect, and a JposException from them is swallowed so the header is still returned.
     */
    public List headerCommand() {

		List list = new ArrayList();
		byte [] txData;

		txData = new byte[1];
		// Only PTR_RP_NORMAL and PTR_RP_ROTATE180 choose a byte; any other value sends a single 0x00 byte.
		if ( POSPrinterConst.PTR_RP_NORMAL == this.getRotatePrint() ) {
			txData[0] = (byte)0x12;
		} else if ( POSPrinterConst.PTR_RP_ROTATE180 == this.getRotatePrint()) {
			txData[0] = (byte)0x0F;
		}
		list.add(txData);

		//初期化時は文字サイズを復帰させておく
		try{
			multipleHeightSetting(1, false);
			multipleWidthSetting(1, false);
		}catch(JposException ex){}
		return list;
	}

	protected byte[] boldCommand() {
		return new byte[]{(byte)0x1b, (byte)0x45};
	}

	protected byte[] boldCommandReversed() {
		return new byte[]{(byte)0x1b, (byte)0x46};
	}

	protected byte[] justifyLeftCommand() {
		return new byte[]{(byte)0x1b, (byte)0x1d, (byte)0x61, (byte)0x30};
	}

	protected byte[] justifyCenterCommand() {
		return new byte[]{(byte)0x1b, (byte)0x1d, (byte)0x61, (byte)0x31};
	}

	protected byte[] justifyRightCommand() {
		return new byte[]{(byte)0x1b, (byte)0x1d, (byte)0x61, (byte)0x32};
	}

	/**
	 * Starts from ESC - 1 (underline on). Width -1 or 2 keeps it, and 0 turns the last byte into
	 * 0x00. Any other width, such as 3, throws when strict and otherwise still returns {0x1b,
	 * 0x2d, 0x31}.
	 */
	protected byte[] underlineCommand(int width, boolean strict) throws JposException {
		byte[] txData = {(byte)0x1b, (byte)0x2d, (byte)0x31};
		if ((-1 == width) || (2 == width)) {
			// keep the default underline setting
		} else if (0 == width) {
			txData[2] = (byte)0x00;
		} else if(true == strict) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This request is illegal and modify 2-dot thick underline.");
		}
		return txData;
	}

	/**
	 * The count byte defaults to 1, so a request for 0 lines feeds one line unless strict rejects
	 * it. Counts above 127 are clamped, so 200 becomes 0x7F.
	 */
	protected byte[] feedLinesCommand(int nLine, boolean strict) throws JposException {
		byte [] txData = {(byte)0x1b, (byte)0x61, (byte)0x01};
		if (0 == nLine) {
			//出力行数が0行の場合は1行改行する
			if ( true == strict ) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and feed 1 line.");
			}
		} else if (127 < nLine) {
			//restrict max line size.
			if ( true == strict ) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and feed 127 lines.");
			}
			txData[2] = (byte)0x7F;
		} else {
			txData[2] = (byte)nLine;
		}
		return txData;
	}

	/**
	 * Colour switching is not supported. Strict mode reports a failure; otherwise the empty array
	 * adds nothing to the output.
	 */
	protected byte[] alternateColorCommand(int color, boolean strict) throws JposException {
		if(true == strict){
			throw new JposException(JposConst.JPOS_E_FAILURE,
					"This request is failure because the submitted data is not supported.");
		}else{
			return new byte[0];
		}
	}

	protected byte[] reverseVideoCommand(boolean bAllRevers) throws JposException {
		return new byte[]{(byte)0x1b, (byte)0x34};
	}

	protected byte[] reverseVideoCommandReversed(boolean bAllRevers) throws JposException {
		return new byte[]{(byte)0x1b, (byte)0x35};
	}

	abstract public List bitmapCommand( Image image, int width, int alignment, int rotateMode,
										int threshold ) throws JposException;

	/**
	 * Only the low 8 bits of nvIndex reach the printer because of the byte cast.
	 */
	protected byte[] nvBitImageCommand(int nvIndex) {

		// ESC FS p n 48
		return new byte[] {(byte)0x1b, (byte)0x1c, (byte)0x70, (byte)nvIndex, (byte)0x30};
	}

	/**
	 * Returns true for a dark pixel. The weights 30, 59 and 11 sum to 100, so comparing with
	 * 256*50 means a luminance below 128. For example, pure red gives 255*30=7650, which is dark,
	 * while grey 128 gives exactly 12800, which is not. Bits above the red byte are masked off.
	 */
	protected boolean convertColor2Mono( int pix ){

		int r = ( pix >>16 ) & 0x00FF;
		int g = ( pix >>8 ) & 0x00FF;
		int b = ( pix >>0 ) & 0x00FF;

		//輝度を求める
		int ave = r*30+g*59+b*11;

		if( ave < 256*50 ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The last byte selects the station: 0x30 selects the receipt station here, and 0x33 selects
	 * the slip station below.
	 */
	public byte[] selectReceiptStationCommand() {

		return new byte[] { (byte)0x1b, (byte)0x2b, (byte)0x41, (byte)0x30 };
	}

	public byte[] selectSlipStationCommand() {

		return new byte[] { (byte)0x1b, (byte)0x2b, (byte)0x41, (byte)0x33 };
	}

	/**
	 * A configured DBCS always wins over the font's character set. Without one, the listed code
	 * pages are built as "Cp" plus the number.
	 */
	protected byte[] getCharacterCodeBytes(String strData)
	{

		try {
			if (0 == m_DBCS) {
				switch(m_printerFont.getCharacterSet()) {
				case  437:
				case  737:
				case  852:
				case  855:
				case  857:
				case  858:
				case  860:
				case  861:
				case  862:
				case  863:
				case  864:
				case  865:
				case  866:
				case  869:
				case  874:
				case 1250:
				case 1251:
				case 1252:
					// For example, character set 852 encodes with "Cp852".
					return strData.getBytes("Cp" + Integer.toString(m_printerFont.getCharacterSet()));
				case  928:
					return strData.getBytes("ISO8859_7");
				case  932:
					return strData.getBytes("SJIS");
				case POSPrinterConst.PTR_CS_ASCII:
					return strData.getBytes("iso-8859-1");
				case POSPrinterConst.PTR_CS_ANSI:
					return strData.getBytes("Cp1252");
				// Any character set not listed falls back to single-byte Latin-1.
				default:
					return strData.getBytes("iso-8859-1");
				}
			}
			else {
				switch( m_DBCS ){
				case SJIS:
					return strData.getBytes("MS932");	//	windows-932
				case EUC_KR:
					return strData.getBytes("EUC_KR");
				case GB2312:
					return strData.getBytes("EUC_CN");	//	GB2312
				case GB18030:
					return strData.getBytes("GB18030");	//	GB18030
				case BIG5:
					return strData.getBytes("Big5");	//	Big5
				default:
					return strData.getBytes("iso-8859-1");
				}

			}
		}
		catch ( UnsupportedEncodingException e) {
			// If the JVM lacks the named encoding, the platform default charset is used instead.
			return strData.getBytes();
		}
	}

	/**
	 * Reports the useNVBitImage setting fixed in the constructor.
	 */
	protected boolean getCapNvBitImage() {
		return m_capNvBitImage;
	}
}
