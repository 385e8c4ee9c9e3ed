package com.starmicronics.utility.POSPrinter.ESCPOS;

import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.PrinterFont;

import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * ESC/POS command system for dot printers: where the dot command set differs, no barcodes, a
 * second colour (ESC r) and reverse feed (ESC e).
 */
public class CommandESCPOSDot extends CommandESCPOS
{
	public CommandESCPOSDot(PrinterFont printerFont, MapModeConversion mapConv, JposEntry jposEntry)
	{
		super(printerFont, mapConv, jposEntry);
	}

	/**
	 * Bar codes are not supported by this printer.
	 */
	public List barCodeCommand(String inData, int inSymbology, int inHeight, int inWidth, int inAlignment, int inTextPosition) throws JposException{
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the specified station is unsupported.");
	}

	/**
	 * Colour 1 selects the first colour (n = 0); 2 and 3 both select the second (n = 1). When not
	 * strict, an out-of-range colour is not refused and gets n = 1, so 0 or 7 print in the second
	 * colour.
	 */
	protected byte[] alternateColorCommand(int color, boolean strict) throws JposException{
		if((1 > color || 3 < color) && (true == strict)){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal.");
		}
		return new byte[] { 0x1B, 0x72, (byte)((1 == color) ? 0 : 1) };	// ESC r n
	}

	protected byte[] feedReverseCommand(int lines, boolean strict) throws JposException{
		if(1 > lines || 255 < lines){
			if(true == strict){
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal and feed 1 to 255 lines reversed.");
			}
			// When not strict, the count is clamped to fit the single byte n: 0 becomes 1 and 300
			// becomes 255.
			lines = (1 > lines) ? 1 : 255;
		}
		return new byte[] { 0x1B, 0x65, (byte)lines };	// ESC e n
	}
}
