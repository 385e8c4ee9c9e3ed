/*
 * Decodes an uncompressed BMP file into an AWT Image by reading the 14-byte file header and the
 * 40-byte info header, then choosing a decoding branch by bits per pixel (24, 8 or 1). Each branch
 * reads its palette and its pixel rows in one read each, then builds ARGB pixels that are handed
 * to a MemoryImageSource. Rows in the file run bottom-up and each row is padded to a multiple of 4
 * bytes, so every branch skips the padding and flips the row order. A missing file and every other
 * failure become BMPImageProcessorException codes; other bit depths yield null.
 */
package com.starmicronics.utility.POSPrinter;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;

public class BMPImageProcessor {
	// Supported BMP Format.
	// 1. 24bit BMP
	// 2.  8bit BMP
	// 3.  8bit Monochrome BMP (GreyScale)
	// 4.  1bit Monochrome BMP (Black & White)
	
	// Not Support 16bit BMP, 4bit BMP
	
	public static Image getImageFromBMPFile(String fileName) throws BMPImageProcessorException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName); // may throw file not found exception
			int j = 0;
			
			byte[] headbuffer = new byte[14];
			fis.read(headbuffer, 0, 14);
			
			byte[] infobuffer = new byte[40];
			fis.read(infobuffer, 0, 40);
			
			// Header integers are little-endian: the lowest byte comes first, so offset 2 is
			// shifted by 0 and offset 5 by 24.
			int fileLength = ((headbuffer[5] & 0xff) << 24) | ((headbuffer[4] & 0xff) << 16) | ((headbuffer[3] & 0xff) << 8) | (headbuffer[2] & 0xff);
			// The info fields sit at fixed offsets of the 40-byte info header: width at 4, height
			// at 8, bits per pixel at 14, image size at 20 and colors used at 32.
			int bmpInfoBlockLength = ((infobuffer[3] & 0xff) << 24) | ((infobuffer[2] & 0xff) << 16) | ((infobuffer[1] & 0xff) << 8) | ((infobuffer[0] & 0xff));
			int bmpWidth = ((infobuffer[7] & 0xff) << 24) | ((infobuffer[6] & 0xff) << 16) | ((infobuffer[5] & 0xff) << 8) | (infobuffer[4] & 0xff);
			int bmpHeight = ((infobuffer[11] & 0xff) << 24) | ((infobuffer[10] & 0xff) << 16) | ((infobuffer[9] & 0xff) << 8) | (infobuffer[8] & 0xff);
			int planes = ((infobuffer[13] & 0xff) << 8) | (infobuffer[12] & 0xff);
			int bitPerPix = ((infobuffer[15] & 0xff) << 8) | (infobuffer[14] &  0xff);
			int compression = (infobuffer[19] << 24) | (infobuffer[18] << 16) | (infobuffer[17] << 8) | (infobuffer[16]);
			int imageByteCount = ((infobuffer[23] & 0xff) << 24) | ((infobuffer[22] & 0xff) << 16) | ((infobuffer[21] & 0xff) << 8) | ((infobuffer[20] & 0xff));
			int bmpXPixPerMeter = ((infobuffer[27] & 0xff) << 24) | ((infobuffer[26] & 0xff) << 16) | ((infobuffer[25] & 0xff) << 8) | ((infobuffer[24] & 0xff));
			int bmpYPixPerMeter = ((infobuffer[31] & 0xff) << 24) | ((infobuffer[30] & 0xff) << 16) | ((infobuffer[29] & 0xff) << 8) | ((infobuffer[28] & 0xff));
			int bmpColorUsed = ((infobuffer[35] & 0xff) << 24) | ((infobuffer[34] & 0xff) << 16) | ((infobuffer[33] & 0xff) << 8) | ((infobuffer[32] & 0xff));
			int bmpColorImportant = ((infobuffer[39] & 0xff) << 24) | ((infobuffer[38] & 0xff) << 16) | ((infobuffer[37] & 0xff) << 8) | ((infobuffer[36] & 0xff));
			
			// Build image
			if (bitPerPix == 24) { // 24bit BMP
				if (imageByteCount == 0) {
					// An uncompressed BMP may leave the size 0: rows are padded to 32 bits.
					imageByteCount = (((bmpWidth * bitPerPix + 31) & ~31) >> 3) * bmpHeight;
				}
				// Padding bytes per row: for width 10 the padded row is ((240 + 31) & ~31) >> 3 =
				// 32 bytes, and subtracting 30 pixel bytes leaves 2.
				int bmpByteCount = (imageByteCount / bmpHeight) - bmpWidth * 3; // BMP get count store in multiply of 4
				int pixel = bmpHeight * bmpWidth;
				int[] data = new int[pixel];
				
				byte[] buffer = new byte[(bmpWidth + bmpByteCount)* 3 * bmpHeight]; // prefetch buffer
				fis.read(buffer, 0, (bmpWidth + bmpByteCount)* 3 * bmpHeight);
				
				for (int i = 0; i < bmpHeight; i++) {
					for (int p = 0; p < bmpWidth; p++) {
						// Pixels are stored blue, green, red, so buffer[j + 2] becomes the red
						// channel. File row i lands at image row bmpHeight - i - 1 because the
						// file lists the bottom row first.
						data[(bmpHeight - i - 1) * bmpWidth + p] = 0xff000000 | ((buffer[j + 2] & 0xff) << 16) | ((buffer[j + 1] & 0xff) << 8) | ((buffer[j + 0] & 0xff));
						j = j + 3;
					}
					j += bmpByteCount;
				}
				
				fis.close();
				return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(bmpWidth , bmpHeight, data, 0, bmpWidth));
			} else if (bitPerPix == 8) { // 8bit BMP
				int colorUsed = 0;
				// A colors-used count of zero means a full palette, 1 << 8 = 256 entries.
				if (bmpColorUsed > 0) {
					colorUsed = bmpColorUsed;
				} else {
					colorUsed = 1 << bitPerPix;
				}
				if (imageByteCount == 0) {
					imageByteCount = (((bmpWidth * bitPerPix + 31) & ~31) >> 3) * bmpHeight;
				}
				
				int bmpByteCount = (imageByteCount / bmpHeight) - bmpWidth * 1;
				byte[] Rgbquad = new byte[colorUsed * 4];

				fis.read(Rgbquad, 0, colorUsed * 4);
				int[] gbColor = new int[colorUsed];
				
				for (int i = 0; i < colorUsed; i++) {
					// Each palette entry takes 4 bytes (blue, green, red and one unused byte),
					// hence the stride of 4.
					gbColor[i] = 0xff000000 | ((Rgbquad[j + 2] & 0xff) << 16) | ((Rgbquad[j + 1] & 0xff) << 8) | (Rgbquad[j + 0] & 0xff);
					j = j + 4;
				}
				j = 0;
				int pixel = bmpHeight * bmpWidth;
				int[] data = new int[pixel];
				byte[] buffer = new byte[(bmpWidth + bmpByteCount)* bmpHeight]; // prefetch buffer
				fis.read(buffer, 0, (bmpWidth + bmpByteCount)* bmpHeight);
				
				for (int i = 0; i < bmpHeight; i++) {
					for (int p = 0; p < bmpWidth; p++) {
						// The byte is masked to 0..255 before indexing, so values above 127 don't
						// turn into negative indexes.
						data[(bmpHeight - i - 1) * bmpWidth + p] = gbColor[buffer[j] & 0xff];
						j++;
					}
					j = j + bmpByteCount;
				}
				fis.close();
				return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(bmpWidth , bmpHeight, data, 0, bmpWidth));
			} else if (bitPerPix == 1) {
				int colorUsed = 0;
				int imageSize = 0;
				if (bmpColorUsed > 0) {
					colorUsed = bmpColorUsed;
				} else {
					colorUsed = 1 << bitPerPix;
				}

				if (imageByteCount == 0) {
					imageSize = (((bmpWidth * bitPerPix + 31) & ~31) >> 3) * bmpHeight;
				}

				int[] gbColor = new int[colorUsed];

				byte[] Rgbquad = new byte[colorUsed * 4]; // prefetch buffer

				fis.read(Rgbquad, 0, colorUsed * 4);
				
				for (int i = 0; i < colorUsed; i++) {
					gbColor[i] = 0xff000000 | ((Rgbquad[j + 2] & 0xff) << 16) | ((Rgbquad[j + 1] & 0xff) << 8) | (Rgbquad[j + 0] & 0xff);
					j = j + 4;
				}
				j = 0;
				// A row needs one bit per pixel rounded up to whole bytes, and alignCount then
				// pads it to a multiple of 4. For width 20 that gives 3 bytes, and (3 + 1) % 4 ==
				// 0 sets alignCount to 1, making a 4-byte row.
				int byteCountPerRow = bmpWidth / 8;

				if ((bmpWidth % 8) != 0) {
					byteCountPerRow++;
				}
				
				int alignCount = 0;
				if (((byteCountPerRow + 3) % 4) == 0)  {
					alignCount = 3;
				} else if (((byteCountPerRow + 2) % 4) == 0) {
					alignCount = 2;
				} else if (((byteCountPerRow + 1) % 4) == 0) {
					alignCount = 1;
				}
				
				int pixel = bmpHeight * bmpWidth;
				int[] data = new int[pixel];
				byte[] buffer = new byte[(byteCountPerRow + alignCount) * bmpHeight]; // prefetch buffer
				fis.read(buffer, 0, (byteCountPerRow + alignCount)* bmpHeight);
	
				int widIndx, hgtIndx, bitIndx, writIndx;
				j = 0;
				int nSkipByte = byteCountPerRow + alignCount;
				
				for (hgtIndx = 0; hgtIndx < bmpHeight; hgtIndx++) {
					for (widIndx = 0; widIndx < bmpWidth; widIndx++) {
						// Pixel widIndx lives in byte widIndx / 8 of its row, with bit 7 holding
						// the leftmost pixel.
						j = widIndx >> 3; // div 8
						bitIndx = widIndx % 8;
						writIndx = hgtIndx * bmpWidth + widIndx;
						int index = (hgtIndx + 1);
						// each raw data row is padded at its end for alignment
						int byteValue = buffer[(bmpHeight - index) * nSkipByte + j] & 0x80 >> bitIndx;
						// Only palette entries 0 and 1 are used: a clear bit takes entry 0 and a
						// set bit takes entry 1.
						if (byteValue == 0) {
							data[writIndx] =  gbColor[0]; // back ground
						} else {
							data[writIndx] =  gbColor[1];
						}
					}
				}
				
				fis.close();
				return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(bmpWidth, bmpHeight, data, 0, bmpWidth));
			}
			// Bit depths other than 24, 8 and 1 fall through to here, and the method then returns
			// null.
			fis.close();
		} catch (java.io.FileNotFoundException e) {
			// A FileNotFoundException from opening the file maps to FILE_NOT_EXIST. It has to be
			// caught before the general Exception handler, which would otherwise take it.
			throw new BMPImageProcessorException(BMPImageProcessorException.FILE_NOT_EXIST);
		} catch (Exception e) {
			// Every other failure is reported as an unsupported format.
			try { fis.close(); } catch (Exception closeException) { }
			throw new BMPImageProcessorException(BMPImageProcessorException.BMP_FILE_FORMAT_NOT_SUPPORT);
		}
		return null;
	}

	public static void createBMPFileFromImage(Image img, String fileName) throws BMPImageProcessorException {
		// not implemented
	}

}
