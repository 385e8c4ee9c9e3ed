/*
 * Runs a JavaPOS health check on one device from the command line and shows the result. The
 * arguments are the jpos.xml file, the device category (POSPrinter, CashDrawer or MICR), the
 * logical device name and an optional level, where "3" picks the interactive check and anything
 * else picks the external one. Both paths open, claim and enable the control before calling
 * checkHealth, write success or failure plus checkHealthText into a buffer, and close the control
 * in a finally block. The external level and the bad-usage text are shown in an AWT window that
 * this class listens to; the interactive level shows only a warning dialog, and only on failure.
 */
package com.starmicronics.starjavapos;

import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import jpos.BaseJposControl;
import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.MICR;
import jpos.POSPrinter;

public class CheckHealthExecuter extends WindowAdapter {

	public static void main(String[] args) {

		int level = JposConst.JPOS_CH_EXTERNAL;
		StringBuffer sb = new StringBuffer();

		if ((args.length >= 3)
				&& (args[1].equals("POSPrinter")
						|| args[1].equals("CashDrawer") || args[1]
						.equals("MICR"))) {

			// Set before the control is opened so the device lookup reads its entries from the
			// file named on the command line.
			System.setProperty("jpos.config.populatorFile", args[0]);

			BaseJposControl jposControl;
			if (args[1].equals("POSPrinter")) {
				jposControl = new POSPrinter();
			} else if (args[1].equals("CashDrawer")) {
				jposControl = new CashDrawer();
			} else {
				jposControl = new MICR();
			}

			try {
				// With exactly three arguments args[3] does not exist; the index exception is
				// caught below and the external level is kept.
				if (args[3].equals("3")) {
					level = JposConst.JPOS_CH_INTERACTIVE;
				} else {
					level = JposConst.JPOS_CH_EXTERNAL;
				}
			} catch (Throwable t) {
				level = JposConst.JPOS_CH_EXTERNAL;
			}

			if (level == JposConst.JPOS_CH_INTERACTIVE) {
				try {
					jposControl.open(args[2]);
					// A timeout of 0 makes a single attempt without waiting, so a device already
					// held elsewhere fails straight into the catch block.
					jposControl.claim(0);
					jposControl.setDeviceEnabled(true);

					jposControl.checkHealth(JposConst.JPOS_CH_INTERACTIVE);

					sb.append("Success!\n\n");
					sb.append("checkHealthText = "
							+ jposControl.getCheckHealthText() + "\r\n");
				} catch (JposException e) {
					// Failed
					sb.append("Failure!\n\n");
					// Reading checkHealthText can itself throw, for example when open failed; that
					// is ignored so the original exception is still recorded below.
					try {
						sb.append("checkHealthText = "
								+ jposControl.getCheckHealthText()
								+ "\r\n" + "\r\n");
					} catch (JposException jE) {
					}
					sb.append(e.toString() + "\r\n");

					try {
						UIManager
								.setLookAndFeel(UIManager
										.getSystemLookAndFeelClassName());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// Because an options array is given, the dialog shows this one padded OK
					// button instead of Yes and No buttons.
					Object[] options = { "      OK      " };
					JOptionPane.showOptionDialog(null,
							"JavaPOS Check Health Failed.",
							"JavaPOS Error", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options,
							options[0]);
				} finally {
					// Runs on both success and failure; a failing close is swallowed so it cannot
					// replace the result already in the buffer.
					try {
						jposControl.close();
					} catch (JposException e) {
					}
				}
			} else {
				try {
					jposControl.open(args[2]);
					jposControl.claim(0);
					jposControl.setDeviceEnabled(true);

					jposControl.checkHealth(JposConst.JPOS_CH_EXTERNAL);

					sb.append("Success!\n\n");
					sb.append("checkHealthText = "
							+ jposControl.getCheckHealthText() + "\r\n");
				} catch (JposException e) {
					// Failed
					sb.append("Failure!\n\n");
					try {
						sb.append("checkHealthText = "
								+ jposControl.getCheckHealthText()
								+ "\r\n" + "\r\n");
					} catch (JposException jE) {
					}
					sb.append(e.toString() + "\r\n");
				} finally {
					try {
						jposControl.close();
					} catch (JposException e) {
					}
				}
			}
		} else {
			try {
				// Echoes as many arguments as exist; the first missing index throws, and the catch
				// discards it so the usage text still follows.
				sb.append(args[0]).append("\r\n").append(args[1])
						.append("\r\n").append(args[2]).append("\r\n")
						.append(args[3]).append("\r\n");
			} catch (Throwable t) {
			}

			sb.append("bad usage, try: "
					+ "java com.starmicronics.starjavapos.CheckHealthExecuter '/some/where/jpos.xml' 'POSPrinter' 'device name' 'level(2 or 3)'\r\n");
			sb.append("            or: "
					+ "java com.starmicronics.starjavapos.CheckHealthExecuter '/some/where/jpos.xml' 'CashDrawer' 'device name' 'level(2 or 3)'\r\n");
			sb.append("            or: "
					+ "java com.starmicronics.starjavapos.CheckHealthExecuter '/some/where/jpos.xml' 'MICR' 'device name' 'level(2 or 3)'\r\n");
		}

		// No result window is shown at the interactive level, so the frame only appears for the
		// external check and for bad usage, where level keeps its initial value.
		if (level != JposConst.JPOS_CH_INTERACTIVE) {
			Frame frame = new Frame(CheckHealthExecuter.class.getName());
			frame.addWindowListener(new CheckHealthExecuter());
			frame.add(new TextArea(sb.toString(), 80, 20, TextArea.SCROLLBARS_BOTH));
			frame.setSize(450, 250);
			frame.setVisible(true);
		}
	}

	/**
	 * Disposing the frame releases its native resources, so with no other windows open the program
	 * can exit.
	 */
	public void windowClosing(WindowEvent e) {
		e.getWindow().dispose();
	}
}
