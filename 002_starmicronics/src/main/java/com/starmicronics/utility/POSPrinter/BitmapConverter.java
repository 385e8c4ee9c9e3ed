/*
 * Draws an AWT Image onto a white RGB canvas and stores its pixels in an [x][y] array, rotated 180
 * degrees when asked, so callers can ask pixel by pixel whether to print black. isPixelBlack
 * weighs red, green and blue 30/59/11 and compares the result with the threshold. An
 * error-diffusion pass that rewrites the pixels to pure black or white exists but is switched off
 * by a constant in the constructor.
 */
package com.starmicronics.utility.POSPrinter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;

/** A simple class to convert the data in an Image to monochrome bitmap data. */
public class BitmapConverter {
	private int m_width;
	private int m_height;
	private int[][] m_pixels;
	/**
	 * Replaced by the constructor argument; isPixelBlack scales it by 100 when comparing.
	 */
	private int m_threshold = 128;

	/**
	 * Flattens the image onto white and keeps its pixels in x/y order. A bcsTechType of
	 * PTR_RP_ROTATE180 stores the image rotated 180 degrees.
	 */
	public BitmapConverter(Image image, int bcsTechType, int threshold)
			throws JposException {
		m_threshold = threshold;
		final boolean DO_ERROR_DIFFUSION = false;

		// Draw the image onto a white RGB background
		BufferedImage bufferedImage;
		try {
			bufferedImage = new BufferedImage(image
					.getWidth(null), image.getHeight(null),
					BufferedImage.TYPE_INT_RGB);
			Graphics g2d = bufferedImage.createGraphics();
			g2d.setColor(Color.WHITE);
			g2d.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
			g2d.drawImage(image, 0, 0, null);
			g2d.dispose();
		} catch (Exception e) {
			// Any failure while drawing, such as an image whose size is not yet known (getWidth
			// returns -1), is reported as an extended bad-format error.
			throw new JposException(JposConst.JPOS_E_EXTENDED, POSPrinterConst.JPOS_EPTR_BADFORMAT);
		}

		// Every type value reaches this same branch, because the explicit labels share it with
		// default.
		switch (bcsTechType) {
		case 258:/* JPOS_BCS_Mono */
		case 0:/* JPOS_BCS_Unknown */
		default:
			m_height = bufferedImage.getHeight();
			m_width = bufferedImage.getWidth();

			// Padded by 7 columns and 7 rows past the image, e.g. 10x5 becomes 17x12; the padding
			// stays 0, which isPixelBlack reads as transparent and therefore white.
			m_pixels = new int[m_width + 7][m_height + 7];

			int[] rgb = new int[m_width * m_height];
			rgb = bufferedImage.getRGB(0, 0, bufferedImage.getWidth(),
					bufferedImage.getHeight(), rgb, 0, m_width);

			switch (bcsTechType) {
			case POSPrinterConst.PTR_RP_ROTATE180:
				// Walks the source array backwards, so for a 3x2 image m_pixels[0][0] gets rgb[5],
				// the bottom-right pixel.
				for (int k = (bufferedImage.getWidth() * bufferedImage
						.getHeight()) - 1, x, y = 0; y < m_height; y++)
					for (x = 0; x < m_width; x++)
						m_pixels[x][y] = rgb[k--];
				break;

			default:
				// Row-major source index: for width 4, pixel (1,2) comes from rgb[2*4+1] = rgb[9].
				for (int x, y = 0; y < m_height; y++)
					for (x = 0; x < m_width; x++)
						m_pixels[x][y] = rgb[(y * m_width) + x];
				break;
			}

			if (DO_ERROR_DIFFUSION) {
				effectDiffusion();
			}
			break;
		}
	}

	public int getHeight() {
		return m_height;
	}

	public int getWidth() {
		return m_width;
	}

	public int getThreshold() {
		return m_threshold;
	}

	public boolean isPixelBlack(int x, int y) {
		int p = m_pixels[x][y];
		// getRGB on a TYPE_INT_RGB image returns full alpha for drawn pixels, so only the zero
		// padding entries count as transparent.
		int r = (p >> 16) & 0xff;
		int g = (p >> 8) & 0xff;
		int b = p & 0xff;

		boolean result = true;
		Color c = new Color(p, true);
		boolean isTransparent = (c.getAlpha() == 0);

		if (isTransparent) {
			result = false;
		} else {
			// Luma scaled by 100: with threshold 128 the limit is 12800, so grey (127,127,127)
			// gives 12700 and prints black, while (128,128,128) gives exactly 12800 and stays
			// white.
			result = ((r * 30) + (g * 59) + (b * 11)) < (getThreshold() * 100);
		}

		return result;
	}

	private int getPixelGreyLevel(int x, int y) {
		int p = m_pixels[x][y];

		int r = (p >> 16) & 0xff;
		int g = (p >> 8) & 0xff;
		int b = p & 0xff;

		// Calculate the grey level of the pixel
		// 255: white, 0, black
		// Currently simple average
		int result = 0;

		// Set the brightness as desired
		final float GAMMA = 1.5f;

		Color c = new Color(p);
		boolean isTransparent = (c.getAlpha() == 0);

		if (isTransparent) {
			result = 255;
		} else {
			// The average is brightened by GAMMA and capped: grey 100 becomes 150, while grey 200
			// becomes 300 and is clipped to 255.
			final int grey = (int) ((float) ((r + g + b) / 3.0) * GAMMA);
			result = grey;

			if (result > 255)
				result = 255;
		}

		return result;
	}

	/**
	 * Serpentine dithering: each pixel adds its darkness (255 minus grey) to the error it has
	 * already collected, prints black once that total reaches 255, and passes sixteenths of what
	 * is left to its neighbours.
	 */
	private void effectDiffusion() {
		int x, y;
		int error[][];
		int quantError;

		// Set array to store error
		error = new int[m_width][m_height];

		for (y = 0; y < m_height; y++) {
			// Even rows scan left to right and odd rows right to left, so the error is pushed in
			// alternating directions.
			if ((y & 1) == 0) {/* left to right */
				for (x = 0; x < m_width; x++) {
					error[x][y] += (255 - getPixelGreyLevel(x, y));
					if (error[x][y] >= 255) {
						m_pixels[x][y] = Color.BLACK.getRGB();
						error[x][y] -= 255;
					} else {
						m_pixels[x][y] = Color.WHITE.getRGB();
					}

					// Integer division drops the remainder; a leftover error of 55 gives
					// quantError 3, so 5*3 = 15 goes to the pixel below.
					quantError = (error[x][y] / 16);

					if (x < (m_width - 1)) {
						error[x][y + 1] += (quantError * 5);

						if (x > 0)
							error[x - 1][y + 1] += (quantError * 3);

						if (x < (m_width - 1))
							error[x + 1][y + 1] += (quantError * 1);
					}
				}
			} else {/* right to left */
				for (x = m_width - 1; x >= 0; x--) {
					error[x][y] += (255 - getPixelGreyLevel(x, y));
					if (error[x][y] >= 255) {
						m_pixels[x][y] = Color.BLACK.getRGB();
						error[x][y] -= 255;
					} else {
						m_pixels[x][y] = Color.WHITE.getRGB();
					}

					quantError = (error[x][y] / 16);

					if (x > 0)
						error[x - 1][y] += (quantError * 7);

					if (y < (m_height - 1)) {
						error[x][y + 1] += (quantError * 5);

						if (x < (m_width - 1))
							error[x + 1][y + 1] += (quantError * 3);

						if (x > 0)
							error[x - 1][y + 1] += (quantError * 1);
					}
				}
			}
		}
	}
}
