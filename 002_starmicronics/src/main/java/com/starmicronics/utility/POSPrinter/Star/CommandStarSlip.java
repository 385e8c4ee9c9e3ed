package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.PrinterFont;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/*
 * Subclass referable to Star Dot command for slip print
 */
public class CommandStarSlip extends CommandStarDot {
	public CommandStarSlip(PrinterFont pfont, MapModeConversion mapper, JposEntry je) {
		super(pfont, mapper, je);
	}
	/**
	 * Initialize command.
	 * 
	 * <P>You can use it by inheriting.</P>
	 * <P>Contents returns the is the list that corresponds to a print request by the normal text.</P>
	 * <UL>
	 * 	<LI>International character set setting</LI>
	 * 	<LI>Font setting</LI>
	 * 	<LI>Right-side space setting</LI>
	 * 	<LI>Dot line spacing setting</LI>
	 * </UL>
	 * @return	List	Initialize command as byte array<BR>
	 * 							<BR>format)<BR>
	 * 								commands[0] International-Characterset Command<BR>
	 * 								commands[1] Font Setting Command<BR>
	 * 								commands[2] Right-Side Space Setting Command<BR>
	 * 								commands[3] Line-Space Setting Command<BR>
	 * 								commands[4]-[10] empty commands<BR>
	 */
	@Override
	public List initializeCommand() {
		List initCommands=new ArrayList();
		// initialize command
		// Set the international character set
		initCommands.add(
			new byte[] {
					0x1b,	// ESC
					0x1d,	// Function 29
					0x74,	// International Character Set
					m_printerFont.getCharacterSetByteCommand()
			}
		);
		// Set the font
		initCommands.add(
				new byte[] {
						0x1b,	// ESC
						m_printerFont.getFontSelect()
						// Font
				}
		);
		initCommands.add(
				new byte[] {
						0x1b,	// ESC
						0x20,	// Settings 20 Right-Side Space
						m_printerFont.getRightSideCharacterSpacing()
						// Right-Side Space
				}
		);
		// Set the dot line spacing
		initCommands.add(
				new byte[] {
						0x1b,	// ESC
						0x41,	// A command
						(byte)m_printerFont.getDotLineSpacing()	// Dot-line-space
				}
		);

		// Empty command slots (not used by the slip printer)
		initCommands.add(new byte[] {});
		initCommands.add(new byte[] {});
		initCommands.add(new byte[] {});
		initCommands.add(new byte[] {});
		initCommands.add(new byte[] {});
		initCommands.add(new byte[] {});
		initCommands.add(new byte[] {});
		
		return initCommands;
	}
	
	public List bitmapCommand(Image bitmap, int width, int alignment, int rotateMode)
			throws JposException
	{
		int widthBitmap;
		int heightBitmap;
		int i;
		int j;
		int dataEscCommand=0;
		
		BufferedImage bufImage = null;
		List bitmapCommands=null;
		
		bitmapCommands=new ArrayList();
		
		// Initialize
		addArrayListElementsFirst(initializeCommand(), bitmapCommands);
		
		try {
			// scaling (PTR_BM_ASIS: keep the bitmap as is)
			if(width != POSPrinterConst.PTR_BM_ASIS) {
				bitmap =new ImageIcon(
						bitmap.getScaledInstance(width, -1, Image.SCALE_DEFAULT))
					.getImage();
			}
			widthBitmap = bitmap.getWidth(null);
			heightBitmap = bitmap.getHeight(null);
		}
		catch(Exception e) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}
			
		// (error check) current width
		if(widthBitmap <= 0) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"This request failed because the bitmap width is 0.");
		}
		if(widthBitmap > m_printerFont.getLineWidthDot()) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_TOOBIG);
		}
		
		// (error check) If the alignment is invalid
		if(alignment == POSPrinterConst.PTR_BM_LEFT) {
			alignment = 0;
		}
		else if(alignment == POSPrinterConst.PTR_BM_CENTER) {
			alignment = (m_printerFont.getLineWidthDot() - widthBitmap)/2;
		}
		else if(alignment == POSPrinterConst.PTR_BM_RIGHT) {
			alignment = m_printerFont.getLineWidthDot() - widthBitmap;
		}
		else if(0 > m_printerFont.getLineWidthDot() - alignment - widthBitmap) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"This request failed because the aligment parameter is not valid.");
		}
		// (error check) current height
		if(heightBitmap <= 0) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"This request failed because the bitmap height is 0.");
		}
		
		try {
			bufImage = new BufferedImage(
					bitmap.getWidth(null), bitmap.getHeight(null),
					BufferedImage.TYPE_INT_RGB);
			Graphics g = bufImage.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0,0,bitmap.getWidth(null), bitmap.getHeight(null));
			g.drawImage(bitmap,0,0,null);
			g.dispose();
		}
		catch(Exception e) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}

		// Analyzing and executing the bitmap
		int position=0;
		byte escDataCommand[];
		
		// Compute the command buffer size
		if((m_printerFont.getLineWidthDot() - alignment - widthBitmap - 1) > 0) {
			// (If a blank remains at the end of the line)
			if(heightBitmap%8 != 0) {
				// (if remaining rasters exist)
				dataEscCommand = (5+(4+widthBitmap)+5+5+3) * (heightBitmap/8+1);
			}
			else {
				dataEscCommand = (5+(4+widthBitmap)+5+5+3) * (heightBitmap/8);
			}
		}
		else {
			// (if no blank remains) 
			if(heightBitmap%8 != 0) {
				// (if remaining rasters exist)
				dataEscCommand = (5+(4+widthBitmap)+5+3) * (heightBitmap/8+1);
			}
			else {
				dataEscCommand = (5+(4+widthBitmap)+5+3) * (heightBitmap/8);
			}
		}
		// And initialize the Esc command
		escDataCommand=new byte[dataEscCommand+1];
		for(i=0;i<dataEscCommand+1;i++) {
			escDataCommand[i]=0;
		}

		// Create a command
		position=0;
		// Leading control code depends on the bitmap rotation
		if(POSPrinterConst.PTR_RP_NORMAL == getRotateBitmap()) {
			escDataCommand[position++] = 0x12; 
		}
		else {
			escDataCommand[position++] = 0x0f; 
		}
		try {
			// Create the data for each raster of 8 vertical dots
			for(i=0; i<heightBitmap; i+=8) {
				// Set absolute print position
				escDataCommand[position++] = 0x1b;
				escDataCommand[position++] = 0x1d;
				escDataCommand[position++] = 0x41;
				escDataCommand[position++] = (byte)((alignment*2) % 256);
				escDataCommand[position++] = (byte)((alignment*2) / 256);
				// Set the bit image mode
				escDataCommand[position++] = 0x1b;
				escDataCommand[position++] = 0x4b;
				escDataCommand[position++] = (byte)(widthBitmap % 256);
				escDataCommand[position++] = (byte)(widthBitmap / 256);
	
				// Bitmap data
				switch(rotateMode) {
				// (monochrome conversion)
				case POSPrinterConst.PTR_RP_NORMAL:
					for(j=0;j<widthBitmap;j++) {
						switch(heightBitmap - i) {
						default:
							if(convertColor2Mono(bufImage.getRGB(j,i+7))) {
								escDataCommand[position] |= (byte)0x01;	// (print)
							}
						case 7:
							if(convertColor2Mono(bufImage.getRGB(j,i+6))) {
								escDataCommand[position] |= (byte)0x02;	// (print)
							}
						case 6:
							if(convertColor2Mono(bufImage.getRGB(j,i+5))) {
								escDataCommand[position] |= (byte)0x04;	// (print)
							}
						case 5:
							if(convertColor2Mono(bufImage.getRGB(j,i+4))) {
								escDataCommand[position] |= (byte)0x08;	// (print)
							}
						case 4:
							if(convertColor2Mono(bufImage.getRGB(j,i+3))) {
								escDataCommand[position] |= (byte)0x10;	// (print)
							}
						case 3:
							if(convertColor2Mono(bufImage.getRGB(j,i+2))) {
								escDataCommand[position] |= (byte)0x20;	// (print)
							}
						case 2:
							if(convertColor2Mono(bufImage.getRGB(j,i+1))) {
								escDataCommand[position] |= (byte)0x40;	// (print)
							}
						case 1:
							break;
						}
						if(convertColor2Mono(bufImage.getRGB(j,i))) {
							escDataCommand[position] |= (byte)0x80;	// (print)
						}
						position++;
					}
					break;
				// (monochrome conversion, rows read from the bottom)
				case POSPrinterConst.PTR_RP_ROTATE180:
					for(j=0;j<widthBitmap;j++) {
						switch(heightBitmap - i) {
						default:
							if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-8))) {
								escDataCommand[position] |= (byte)0x80;	// (print)
							}
						case 7:
							if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-7))) {
								escDataCommand[position] |= (byte)0x40;	// (print)
							}
						case 6:
							if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-6))) {
								escDataCommand[position] |= (byte)0x20;	// (print)
							}
						case 5:
							if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-5))) {
								escDataCommand[position] |= (byte)0x10;	// (print)
							}
						case 4:
							if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-4))) {
								escDataCommand[position] |= (byte)0x08;	// (print)
							}
						case 3:
							if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-3))) {
								escDataCommand[position] |= (byte)0x04;	// (print)
							}
						case 2:
							if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-2))) {
								escDataCommand[position] |= (byte)0x02;	// (print)
							}
						case 1:
							break;
						}
						if(convertColor2Mono(bufImage.getRGB(j,heightBitmap-i-1))) {
							escDataCommand[position] |= (byte)0x01;	// (print)
						}
						position++;
					}
					break;
				}
				// Set a relative position
				if((m_printerFont.getLineWidthDot() - alignment - widthBitmap - 1) > 0) {
					// Move to the end of the line
					escDataCommand[position++] = 0x1b;
					escDataCommand[position++] = 0x1d;
					escDataCommand[position++] = 0x52;
					escDataCommand[position++] = (byte)(((m_printerFont.getLineWidthDot() - alignment - widthBitmap -1)*2) % 256);
					escDataCommand[position++] = (byte)(((m_printerFont.getLineWidthDot() - alignment - widthBitmap -1)*2) / 256);
					
				}
				// One blank column (bit image mode)
				escDataCommand[position++] = 0x1b;
				escDataCommand[position++] = 0x4b;
				escDataCommand[position++] = 1;
				escDataCommand[position++] = 0;
				escDataCommand[position++] = 0;
	
				// Feed 8 dots
				escDataCommand[position++] = 0x1b;
				escDataCommand[position++] = 0x4a;
				escDataCommand[position++] = 8;
			}
		}
		catch(Exception e) {
			System.out.println(e.getMessage());
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);	
		}
		bitmapCommands.add(escDataCommand);
		return bitmapCommands;
	}
	public byte[] beginRemovalCommand() throws JposException {
		// Not supported; returns an empty command
		return new byte[] {};
	}
	public byte[] endInsertionCommand() throws JposException {
		// Not supported; returns an empty command
		return new byte[] {};
	}
	public byte[] endRemovalCommand() throws JposException {
		// Not supported; returns an empty command
		return new byte[] {};
	}
}
