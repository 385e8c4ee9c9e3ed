// Stand-in for the printer port library's StarIOPort (see README): not a real port, but a plain
// in-memory device. One device per port name, kept for the JVM's life; it records every byte
// written, answers reads only from bytes a caller queued, and reports the status a caller set.
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class StarIOPort {
	private static final Map<String, StarIOPort> s_devices = new HashMap<String, StarIOPort>();

	private final ByteArrayOutputStream m_written = new ByteArrayOutputStream();
	private final ByteArrayOutputStream m_queued = new ByteArrayOutputStream();
	private StarPrinterStatus m_status = new StarPrinterStatus();

	/**
	 * The port settings and timeout are ignored, and no exception is ever thrown here, unlike the
	 * library, which opens a real connection.
	 */
	public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis)
	throws StarIOPortException {
		synchronized (s_devices) {
			StarIOPort port = s_devices.get(portName);
			if (null == port) {
				port = new StarIOPort();
				s_devices.put(portName, port);
			}
			return port;
		}
	}

	public static void releasePort(StarIOPort port) {
	}

	public synchronized StarPrinterStatus retreiveStatus() throws StarIOPortException {
		return m_status.copy();
	}

	public synchronized StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
		m_status.etbCounter = 0;
		return m_status.copy();
	}

	public synchronized StarPrinterStatus endCheckedBlock() throws StarIOPortException {
		return m_status.copy();
	}

	public synchronized int writePort(byte[] data, int offset, int length) throws StarIOPortException {
		m_written.write(data, offset, length);
		for (int index = offset; index < offset + length; index++) {
			if (0x17 == data[index]) {
				m_status.etbCounter++;
			}
		}
		return length;
	}

	public synchronized int readPort(byte[] data, int offset, int length) throws StarIOPortException {
		byte[] queued = m_queued.toByteArray();
		int given = Math.min(length, queued.length);
		System.arraycopy(queued, 0, data, offset, given);
		m_queued.reset();
		m_queued.write(queued, given, queued.length - given);
		return given;
	}

	public synchronized void resetDevice() throws StarIOPortException {
		m_status.etbCounter = 0;
	}

	/** Sets the status the device reports from now on (for a test or example). */
	public synchronized void setStatus(StarPrinterStatus status) {
		m_status = status.copy();
	}

	/** Queues bytes that later reads give back (for a test or example). */
	public synchronized void queueRead(byte[] data) {
		m_queued.write(data, 0, data.length);
	}

	/** Returns and forgets every byte written so far (for a test or example). */
	public synchronized byte[] takeWritten() {
		byte[] written = m_written.toByteArray();
		m_written.reset();
		return written;
	}
}
