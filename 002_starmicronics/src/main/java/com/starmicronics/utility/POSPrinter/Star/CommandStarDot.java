package com.starmicronics.utility.POSPrinter.Star;

import com.starmicronics.utility.POSPrinter.MapModeConversion;
import com.starmicronics.utility.POSPrinter.PrinterFont;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;

/**
 * define a class which represents StarMicronics Dot Printer.
 */
public class CommandStarDot extends CommandStar {

	public CommandStarDot(PrinterFont prop, MapModeConversion mapmode,
			JposEntry entry) {
		super(prop, entry);

		// read the cut and 18-pin capabilities from the configuration entry
		m_mapMode = mapmode;
		this.m_capRecPartialCut = ((Boolean) entry
				.getPropertyValue("partialCut")).booleanValue();
		this.m_capRecFullCut = ((Boolean) entry
				.getPropertyValue("fullCut")).booleanValue();
		this.m_cap18Pin = ((Boolean) entry.getPropertyValue("cap18Pin"))
				.booleanValue();

	}

	/*
	 * Returns the list of commands that initialize the character set, font
	 * and spacing.
	 * 
	 * @return initialize command list.
	 */
	// overrides method
	public List initializeCommand() {
		// create list for return value
		List list = new ArrayList();

		list.add(new byte[] { 0x1b, 0x1d, 0x74,
				this.m_printerFont.getCharacterSetByteCommand() }); // Select
																	// character
																	// code
																	// table

		list.add(new byte[] { 0x1b, m_printerFont.getFontSelect() }); // Select
																		// font
		list.add(new byte[] { 0x1b, 0x20,
				m_printerFont.getRightSideCharacterSpacing() }); // Right side
																	// character
																	// spacing

		list.add(new byte[] { 0x1b, 0x41,
				(byte) (m_printerFont.getDotLineSpacing()) }); // Dot line
																// spacing
		list.add(new byte[] {});
		list.add(new byte[] {});
		list.add(new byte[] {});
		list.add(new byte[] {});
		list.add(new byte[] {});
		list.add(new byte[] {});
		list.add(new byte[] {});
		return list;
	}

	/**
	 * Bar codes are not supported by this printer.
	 * 
	 * @exception JposException
	 *                always thrown.
	 */
	// overrides method
	public List barCodeCommand(String barcode_data, int bar_type, int bar_width,
			int bar_height, int bar_align, int hri_position)
			throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"This request is illegal because the specified station is unsupported.");
	}

	/**
	 * returns paper cut command.
	 * 
	 * @param percentage
	 *            The depth of paper cut (partial cut 0-99%, full cut 100%)
	 * @param feed
	 *            feed after cut command.
	 * @return Cutting command.
	 * @exception JposException
	 *                Unsupported property.
	 */
	// overrides method
	public byte[] paperCutCommand(int percentage, boolean feed, boolean strictly)
			throws JposException {
		byte[] value = new byte[] { 0x1b, 0x64, 0x00 };
		if (100 <= percentage) {
			if (true == feed) {
				value[2] = (byte) 0x02;
			} else {
				value[2] = (byte) 0x00;
			}
		} else if (0 >= percentage) {
			if (0 > percentage) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal");
			}
			if (true == feed) {
				if (true == m_capRecPartialCut) {
					value[1] = (byte) 0x4a;
					value[2] = (byte) 0x48;
				} else {
					value[2] = (byte) 0x74;
				}
			}
		} else {
			if (true == feed) {
				if (false == m_capRecPartialCut) {
					value[2] = (byte) 0x74;
				} else {
					value[2] = (byte) 0x03;
				}
			} else {
				value[2] = (byte) 0x01;
			}
		}
		return value;
	}

	/**
	 * markFeed is not supported by this printer.
	 * 
	 * @param type
	 *            type
	 * @exception JposException
	 *                always thrown.
	 */
	// overrides method
	public byte[] markFeedCommand(int type) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"This request is illegal because the markFeed method is unsupported.");
	}

	/**
	 * Save the double-height character size given by the parameter to a field.
	 * 
	 * @param height
	 *            height scale. If it is 0 or less, it is a normal height. If it
	 *            is 2 or more, it is 2 height.
	 * @param reset
	 *            Whether an out-of-range value throws an exception.
	 * @exception JposException
	 *                Unsupported property.
	 */
	protected void multipleHeightSetting(int height, boolean reset)
			throws JposException {
		if (height < 1) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and set character size to normal.");
			}
			this.m_multipleHeightCommand = 0;
		} else if (height > 2) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and print with the height scaled 2 times the normal size.");
			}
			this.m_multipleHeightCommand = 1;
		} else {
			this.m_multipleHeightCommand = (byte) (height - 1);
		}
	}

	/**
	 * Save the 2width character size given by the parameter to a field.
	 * 
	 * @param width
	 *            width scale. If it is 0 or less, 1 width. If it is 2 or more,
	 *            2 width.
	 * @param reset
	 *            Whether an out-of-range value throws an exception.
	 * @exception JposException
	 *                Unsupported property.
	 */
	protected void multipleWidthSetting(int width, boolean reset)
			throws JposException {
		if (width < 1) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and set character size to normal.");
			}
			this.m_multipleWidthCommand = 0x14;
		} else if (width > 2) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and set character size to 2 width.");
			}
			this.m_multipleWidthCommand = 0x0e;
		} else {
			if (1 == width) {
				this.m_multipleWidthCommand = 0x14;
			} else {
				this.m_multipleWidthCommand = 0x0e;
			}
		}
	}

	/**
	 * Returns the 4 byte command for setting vertical/horizontal scaling.
	 * 
	 * @return 4 byte vertical/horizontal scaling
	 * @exception JposException
	 *                Unsupported property.
	 */
	protected byte[] multipleHeightAndWidthCommand() throws JposException {
		byte command[] = new byte[] { m_multipleWidthCommand, 0x1B, 0x68,
				m_multipleHeightCommand };
		return command;
	}

	/**
	 * Creates and returns a feedUnitsCommand.
	 * 
	 * @param units
	 *            of feed(mapMode)
	 * @param reset
	 *            Whether an out-of-range value throws an exception.
	 * @return 3 byte command for forward feed.
	 * @exception JposException
	 *                Unsupported property.
	 */
	protected byte[] feedUnitsCommand(int units, boolean reset)
			throws JposException {
		int dot = m_mapMode.mapModeToDotHeight(units);
		if (1 > dot) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and feed 1 dot.");
			}
			dot = 1;
		} else if (255 < dot) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and feed 255 dots.");
			}
			dot = 255;
		}
		byte command[] = new byte[] { 0x1b, 0x4a, (byte) dot };
		return command;
	}

	/**
	 * Creates and returns a feedReverseCommand.
	 * 
	 * @param lines
	 *            of feed
	 * @param reset
	 *            Whether an out-of-range value throws an exception.
	 * @return command for reverse feed.
	 * @exception JposException
	 *                Unsupported property.
	 */
	protected byte[] feedReverseCommand(int lines, boolean reset)
			throws JposException {
		byte value[] = new byte[] { 0x1b, 0x6a, 0x00 };
		if (lines < 1) {
			value[2] = 0x01;
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and feed 1 line reversed.");
			}
		} else if (lines > 255) {
			value[2] = (byte) 0xff;
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal and feed 255lines reversed.");
			}
		} else {
			value[2] = (byte) lines;
		}
		return value;
	}

	/**
	 * Generates the list of commands that prints the bitmap.
	 * @param bitmap image to print
	 * @param width requested width, or PTR_BM_ASIS to keep the image width
	 * @param alignment PTR_BM_LEFT, PTR_BM_CENTER, PTR_BM_RIGHT or a dot offset
	 * @param rotateMode PTR_RP_NORMAL for normal order, PTR_RP_ROTATE180 for rows read from the bottom
	 * @param threshold unused
	 * @return The list of bitmap-printing commands 
	 * @exception JposException Unsupported property.
	 */
	// overrides method
	public List bitmapCommand(java.awt.Image bitmap, int width, int alignment,
			int rotateMode, int threshold) throws JposException {
		java.awt.image.BufferedImage buf;
		int imageWidth;
		int imageHeight;
		int dot_offset;
		List commands = new ArrayList();
		List initial = this.initializeCommand();
		this.addArrayListElementsFirst(initial, commands);

		try {
			if (width != POSPrinterConst.PTR_BM_ASIS) {
				bitmap = new ImageIcon(bitmap.getScaledInstance(width, -1,
						java.awt.Image.SCALE_DEFAULT)).getImage();
			}
			if (true == m_cap18Pin) {
				bitmap = new ImageIcon(bitmap.getScaledInstance(
						bitmap.getWidth(null), bitmap.getHeight(null) * 2,
						java.awt.Image.SCALE_SMOOTH)).getImage();
			}
			imageWidth = bitmap.getWidth(null);
			imageHeight = bitmap.getHeight(null);
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}
		if (imageWidth <= 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This request failed because the bitmap width is 0.");
		}

		if (imageWidth > this.m_printerFont.getLineWidthDot()) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_TOOBIG);
		}

		if (alignment == POSPrinterConst.PTR_BM_LEFT) {
			dot_offset = 0;
		} else if (alignment == POSPrinterConst.PTR_BM_CENTER) {
			dot_offset = (this.m_printerFont.getLineWidthDot() - imageWidth) / 2;
		} else if (alignment == POSPrinterConst.PTR_BM_RIGHT) {
			dot_offset = this.m_printerFont.getLineWidthDot() - imageWidth;
		} else if (0 > this.m_printerFont.getLineWidthDot() - alignment
				- imageWidth) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This request failed because the aligment parameter is not valid.");
		} else {
			dot_offset = alignment;
		}

		if (imageHeight <= 0) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This request failed because the bitmap height is 0.");
		}

		try {
			// ビットデータの取得
			buf = new java.awt.image.BufferedImage(bitmap.getWidth(null),
					bitmap.getHeight(null),
					java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = buf.createGraphics();
			g.setColor(java.awt.Color.white);
			g.fillRect(0, 0, bitmap.getWidth(null), bitmap.getHeight(null));
			g.drawImage(bitmap, 0, 0, null);
			g.dispose();
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}

		int index = 0;
		int row = 0;
		int column = 0;
		int allSize = 0;

		// 1 byte mode command, then per band: offset, image header, data,
		// optional right margin, trailing image command and feed
		if (this.m_printerFont.getLineWidthDot() - dot_offset - imageWidth
				- 1 > 0) {
			if (true == m_cap18Pin) {
				if (imageHeight % 16 != 0) {
					allSize += (1 + (4 + 5 + imageWidth * 2 + 4 + 7 + 3) * (imageHeight / 16 + 1));
				} else {
					allSize += (1 + (4 + 5 + imageWidth * 2 + 4 + 7 + 3) * (imageHeight / 16));
				}
			} else {
				if (imageHeight % 8 != 0) {
					allSize += (1 + (4 + 4 + imageWidth + 4 + 5 + 3) * (imageHeight / 8 + 1));
				} else {
					allSize += (1 + (4 + 4 + imageWidth + 4 + 5 + 3) * (imageHeight / 8));
				}
			}
		} else {
			if (true == m_cap18Pin) {
				if (imageHeight % 16 != 0) {
					allSize += (1 + (4 + 5 + imageWidth * 2 + 7 + 3) * (imageHeight / 16 + 1));
				} else {
					allSize += (1 + (4 + 5 + imageWidth * 2 + 7 + 3) * (imageHeight / 16));
				}
			} else {
				if (imageHeight % 8 != 0) {
					allSize += (1 + (4 + 4 + imageWidth + 5 + 3) * (imageHeight / 8 + 1));
				} else {
					allSize += (1 + (4 + 4 + imageWidth + 5 + 3) * (imageHeight / 8));
				}
			}
		}

		byte[] bitmap_val = new byte[allSize];

		for (int i = 0; i < allSize; i++) {
			bitmap_val[i] = 0x00;
		}

		if (POSPrinterConst.PTR_RP_NORMAL == this.getRotateBitmap()) {
			bitmap_val[index++] = 0x12; // DC2
		} else {
			bitmap_val[index++] = 0x0f; // SI
		}
		try {
			if (m_cap18Pin) {

				for (row = 0; row < imageHeight; row += 16) {
					// left offset
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x09;
					bitmap_val[index++] = (byte) ((dot_offset * 2) % 256);
					bitmap_val[index++] = (byte) ((dot_offset * 2) / 256);
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x5e;
					bitmap_val[index++] = 2;
					bitmap_val[index++] = (byte) (imageWidth % 256);
					bitmap_val[index++] = (byte) (imageWidth / 256);
					switch (rotateMode) {
					case POSPrinterConst.PTR_RP_NORMAL:
						for (column = 0; column < imageWidth; column++) {

							switch (imageHeight - row) {
							default:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 15))) {
									bitmap_val[index + 1] |= 0x01;
								}
							case 15:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 14))) {
									bitmap_val[index + 1] |= 0x02;
								}
							case 14:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 13))) {
									bitmap_val[index + 1] |= 0x04;
								}
							case 13:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 12))) {
									bitmap_val[index + 1] |= 0x08;
								}
							case 12:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 11))) {
									bitmap_val[index + 1] |= 0x10;
								}
							case 11:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 10))) {
									bitmap_val[index + 1] |= 0x20;
								}
							case 10:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 9))) {
									bitmap_val[index + 1] |= 0x40;
								}
							case 9:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 8))) {
									bitmap_val[index + 1] |= 0x80;
								}
							case 8:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 7))) {
									bitmap_val[index] |= 0x01;
								}
							case 7:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 6))) {
									bitmap_val[index] |= 0x02;
								}
							case 6:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 5))) {
									bitmap_val[index] |= 0x04;
								}
							case 5:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 4))) {
									bitmap_val[index] |= 0x08;
								}
							case 4:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 3))) {
									bitmap_val[index] |= 0x10;
								}
							case 3:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 2))) {
									bitmap_val[index] |= 0x20;
								}
							case 2:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 1))) {
									bitmap_val[index] |= 0x40;
								}
							case 1:
								if (convertColor2Mono(buf.getRGB(column, row))) {
									bitmap_val[index] |= 0x80;
								}
							}
							index += 2;
						}
						break;
					// rows read from the bottom of the image
					case POSPrinterConst.PTR_RP_ROTATE180:
						for (column = 0; column < imageWidth; column++) {
							switch (imageHeight - row) {
							default:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 16))) {
									bitmap_val[index] |= 0x80;
								}
							case 15:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 15))) {
									bitmap_val[index] |= 0x40;
								}

							case 14:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 14))) {
									bitmap_val[index] |= 0x20;
								}
							case 13:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 13))) {
									bitmap_val[index] |= 0x10;
								}
							case 12:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 12))) {
									bitmap_val[index] |= 0x08;
								}
							case 11:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 11))) {
									bitmap_val[index] |= 0x04;
								}
							case 10:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 10))) {
									bitmap_val[index] |= 0x02;
								}
							case 9:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 9))) {
									bitmap_val[index] |= 0x01;
								}
							case 8:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 8))) {
									bitmap_val[index + 1] |= 0x80;
								}
							case 7:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 7))) {
									bitmap_val[index + 1] |= 0x40;
								}
							case 6:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 6))) {
									bitmap_val[index + 1] |= 0x20;
								}

							case 5:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 5))) {
									bitmap_val[index + 1] |= 0x10;
								}
							case 4:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 4))) {
									bitmap_val[index + 1] |= 0x08;
								}

							case 3:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 3))) {
									bitmap_val[index + 1] |= 0x04;
								}
							case 2:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 2))) {
									bitmap_val[index + 1] |= 0x02;
								}
							case 1:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 1))) {
									bitmap_val[index + 1] |= 0x01;
								}
							}
							index += 2;
						}
						break;
					}
					if (this.m_printerFont.getLineWidthDot() - dot_offset
							- imageWidth - 1 > 0) {
						// right margin
						bitmap_val[index++] = 0x1b;
						bitmap_val[index++] = 0x09;
						bitmap_val[index++] = (byte) ((this.m_printerFont
								.getLineWidthDot() - dot_offset - imageWidth - 1) * 2 % 256);
						bitmap_val[index++] = (byte) ((this.m_printerFont
								.getLineWidthDot() - dot_offset - imageWidth - 1) * 2 / 256);
					}
					// ESC ^
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x5e;
					bitmap_val[index++] = 2;
					bitmap_val[index++] = 1;
					bitmap_val[index++] = 0;
					bitmap_val[index++] = 0;
					bitmap_val[index++] = 0;

					// paper feed
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x4a;
					bitmap_val[index++] = 8;
				}
			} else {

				for (row = 0; row < imageHeight; row += 8) {
					// left offset
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x09;
					bitmap_val[index++] = (byte) ((dot_offset * 2) % 256);
					bitmap_val[index++] = (byte) ((dot_offset * 2) / 256);
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x4b;
					bitmap_val[index++] = (byte) (imageWidth % 256);
					bitmap_val[index++] = (byte) (imageWidth / 256);

					switch (rotateMode) {
					case POSPrinterConst.PTR_RP_NORMAL:
						for (column = 0; column < imageWidth; column++) {
							switch (imageHeight - row) {
							default:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 7))) {
									bitmap_val[index] |= 0x01;
								}
							case 7:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 6))) {
									bitmap_val[index] |= 0x02;
								}
							case 6:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 5))) {
									bitmap_val[index] |= 0x04;
								}
							case 5:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 4))) {
									bitmap_val[index] |= 0x08;
								}
							case 4:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 3))) {
									bitmap_val[index] |= 0x10;
								}
							case 3:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 2))) {
									bitmap_val[index] |= 0x20;
								}
							case 2:
								if (convertColor2Mono(buf.getRGB(column, row
										+ 1))) {
									bitmap_val[index] |= 0x40;
								}

							case 1:
								if (convertColor2Mono(buf.getRGB(column, row))) {
									bitmap_val[index] |= 0x80;
								}
							}
							index++;
						}
						break;
					// rows read from the bottom of the image
					case POSPrinterConst.PTR_RP_ROTATE180:
						for (column = 0; column < imageWidth; column++) {
							switch (imageHeight - row) {
							default:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 8))) {
									bitmap_val[index] |= 0x80;
								}
							case 7:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 7))) {
									bitmap_val[index] |= 0x40;
								}

							case 6:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 6))) {
									bitmap_val[index] |= 0x20;
								}
							case 5:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 5))) {
									bitmap_val[index] |= 0x10;
								}
							case 4:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 4))) {
									bitmap_val[index] |= 0x08;
								}

							case 3:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 3))) {
									bitmap_val[index] |= 0x04;
								}
							case 2:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 2))) {
									bitmap_val[index] |= 0x02;
								}
							case 1:
								if (convertColor2Mono(buf.getRGB(column,
										imageHeight - row - 1))) {
									bitmap_val[index] |= 0x01;
								}
							}
							index++;
						}
						break;

					}
					if (this.m_printerFont.getLineWidthDot() - dot_offset
							- imageWidth - 1 > 0) {

						// right margin
						bitmap_val[index++] = 0x1b;
						bitmap_val[index++] = 0x09;
						bitmap_val[index++] = (byte) ((this.m_printerFont
								.getLineWidthDot() - dot_offset - imageWidth - 1) * 2 % 256);
						bitmap_val[index++] = (byte) ((this.m_printerFont
								.getLineWidthDot() - dot_offset - imageWidth - 1) * 2 / 256);
					}
					// ESC K
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x4b;
					bitmap_val[index++] = 1;
					bitmap_val[index++] = 0;
					bitmap_val[index++] = 0;

					// paper feed
					bitmap_val[index++] = 0x1b;
					bitmap_val[index++] = 0x4a;
					bitmap_val[index++] = 8;
				}
			}

		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}

		commands.add(bitmap_val);
		return commands;

	}

	/**
	 * Creates and returns command for selecting the print color.
	 * 
	 * @param color
	 *            Color.
	 * @param reset
	 *            Whether an out-of-range value throws an exception.
	 * @return The command for selecting the print color.
	 * @exception JposException
	 *                Unsupported property.
	 */
	// overrides method
	protected byte[] alternateColorCommand(int color, boolean reset)
			throws JposException {
		byte command[] = new byte[] { 0x1b, 0x34 };

		if (0 >= color) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal.");
			}
			command[1] = 0x34; // パラメータの最小値
		} else if (4 <= color) {
			if (true == reset) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"This request is illegal.");
			}
			command[1] = 0x34; // パラメータの最大値
		} else if (color == 1) {
			command[1] = 0x35;
		} else {
			command[1] = 0x34; // 該当なし
		}
		return command;
	}

	/**
	 * True if the sureface of printer has 18 pins.
	 */
	private boolean m_cap18Pin = false;

	/**
	 * capRecPartialCut of property.
	 */
	private boolean m_capRecPartialCut = false;

	/**
	 * capRecFullCut of property.
	 */
	private boolean m_capRecFullCut = false;

	/**
	 * multiple height command.
	 */
	private byte m_multipleHeightCommand = 0x00;

	/**
	 * multiple width command.
	 */
	private byte m_multipleWidthCommand = 0x00;

	/**
	 * mapMode of POSPrinter.
	 */
	private MapModeConversion m_mapMode;
}
