/*
 * Implements the shared JavaPOS service layer for Star printers. It reads configuration from a
 * JposEntry, runs the open, claim, enable, release and close life cycle, performs health checks,
 * and writes print jobs to a StarIOPort. Enabling the device opens the port and starts three
 * worker threads: one delivers queued events to the registered callbacks, one polls the printer
 * status, and one drains the asynchronous job queue through outputData. Status readings pass
 * through the two updateStatus methods, which update the cached status, power state and service
 * state and queue StatusUpdateEvents. Shared state is guarded by separate monitors: the event
 * lock, the output lock, the status lock, the port, and one-element arrays for claim, service
 * state, power and cached status. Calls follow the JavaPOS order of open, claim and enable, and
 * disabling stops every thread before the port is released.
 */
package com.starmicronics.starjavapos.Star;

import com.starmicronics.commandemulator.CommandEmulator;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.utility.AsyncOutputDataStruct;
import com.starmicronics.utility.POSPrinter.CommandCreator;
import com.starmicronics.utility.POSPrinter.PrinterFont;
import com.starmicronics.utility.POSPrinter.Star.CommandStarSlip;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinterConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * Acts as both the service instance the loader creates and the ActionListener for the interactive
 * health-check dialog's button. m_recPrintMethods and m_slpPrintMethods start null here and must
 * be set before checkHealth or the dialog uses them.
 */
public class POSPrinterStarBase implements BaseService, JposServiceInstance, ActionListener {

/////////////////////////////////////////////////////////////////////////////////////////////////
// Base Printer utilities.

	protected class EventServer implements Runnable {
		/**
		 * Delivers queued events one at a time in FIFO order. The head is removed under
		 * m_eventLock but fired outside it, so a listener that blocks does not stop producers from
		 * queueing more events. While events are frozen or the queue is empty the thread waits;
		 * once m_eventThreadLife is false it returns, and events still queued at that point are
		 * not delivered.
		 */
		public void run() {
			while (true) {
				JposEvent event = null;
				synchronized (m_eventLock) {
					while ((true == m_freezeEvents) || 
							(true == m_eventQueue.isEmpty())) {
						if (false == m_eventThreadLife) {
							return;
						}
						try {
							m_eventLock.wait();
						} catch (InterruptedException interrupted) {
							return;
						}
					}
					if (false == m_eventThreadLife) {
						return;
					}
					event = (JposEvent)m_eventQueue.remove(0);
				}
				if (event instanceof StatusUpdateEvent) {
					m_eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)event);
				}
				else if (event instanceof OutputCompleteEvent) {
					m_eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)event);
				}
				else if (event instanceof DataEvent) {
					m_eventCallbacks.fireDataEvent((DataEvent)event);
				}
				else if (event instanceof ErrorEvent) {
					m_eventCallbacks.fireErrorEvent((ErrorEvent)event);
					if (event instanceof WaitableErrorEvent) {
						// the response the listener set, or else the default, is the answer
						WaitableErrorEvent errorEvent = (WaitableErrorEvent)event;
						// Storing the answer marks the response as set and wakes the output thread
						// blocked in getErrorResponse, which then acts on RETRY or CLEAR.
						errorEvent.setErrorResponse(errorEvent.getErrorResponse());
					}
				}
				else if (event instanceof DirectIOEvent) {
					m_eventCallbacks.fireDirectIOEvent((DirectIOEvent)event);
				}
			}
		}
	}

	protected class StatusServer implements Runnable {
		/**
		 * Polls the printer once per interval until m_statusThreadLife is cleared. Exceptions from
		 * polling are swallowed, so neither a failed read nor a cover-open or paper-empty
		 * exception from updateStatus ends the thread; events and power state updated before the
		 * throw still stand.
		 */
		public void run() {
			while (true) {
				synchronized (m_statusLock) {
					if (false == m_statusThreadLife){
						return;
					}
				}
				try {
					// For the model and port combinations matched here, a single zero byte is
					// written before each poll; if that write throws, the StarIOPortException
					// handler below catches it and updateStatus is skipped for this round.
					if( (m_modelName.startsWith("") || m_modelName.startsWith("")
							|| (m_modelName.startsWith("") && m_modelName.indexOf("") > 0)) 
							&&
							(m_portName.startsWith("")	|| m_portName.startsWith("tcp:"))
							){
						m_port.writePort(new byte[]{0x00},0,1);
					}
					updateStatus();
				} 
				catch (JposException exception) {
				} 
				catch (StarIOPortException exception) {
				}
				// The timed wait is on m_statusLock so that disabling can notifyAll and end the
				// sleep at once instead of after up to 5000 ms; the matched models poll every 5
				// seconds, the rest every second.
				synchronized (m_statusLock) {
					if(m_modelName.startsWith("") || m_modelName.startsWith("") || m_modelName.startsWith(""))
					{
						try { m_statusLock.wait(5000); } 
						catch (InterruptedException exception) {}
					}
					else{
						try { m_statusLock.wait(1000); } 
						catch (InterruptedException exception) {}
					}
					
				}
			}
		}
	}

	protected class OutputServer implements Runnable {
		/**
		 * Drains m_asyncOutputQueue in order. The head job is only peeked here and stays queued
		 * while it prints; firstAsyncOutputProcessed removes it, so a RETRY answer prints the same
		 * job again on the next pass.
		 */
		public void run() {
			while (true) {
				AsyncOutputDataStruct asyncOutput = null;
				synchronized (m_asyncOutputLock) {
					// A pending clear flag is dropped once the queue is found non-empty, so the
					// loop then exits and printing continues with the current head; with an empty
					// queue the thread sleeps until addAsyncOutput or disabling notifies it.
					while ((true == m_asyncOutputQueue.isEmpty() || 
							true == m_clearOutputPending)) {
						if (false == m_outputThreadLife) {
							break;
						}
						try {
							if( true == m_asyncOutputQueue.isEmpty()){
								m_asyncOutputLock.wait();
							}
							else{
								m_clearOutputPending = false;
							}
								
						} catch (InterruptedException interrupted) {
							return;
						}
					}
					// After disabling, the thread ends if the last job succeeded or nothing is
					// queued; only when the last job failed and jobs remain does it take the head
					// once more.
					if ((false == m_outputThreadLife) &&
							((true == m_lastOutputResult) || (true == m_asyncOutputQueue.isEmpty()))) {
						return;
					}
					m_processingAsyncOutput = true;
					asyncOutput = (AsyncOutputDataStruct)m_asyncOutputQueue.get(0);
					// Wakes other waiters on the output lock, which can now see
					// m_processingAsyncOutput set.
					m_asyncOutputLock.notifyAll();
				}
				try {
					outputData(asyncOutput.getAsyncOutputByteList());
					firstAsyncOutputProcessed(true);
				} catch (JposException exception) {
					// A failed job puts the service in error and queues a WaitableErrorEvent whose
					// default response is CLEAR. Reading the response on this thread blocks until
					// the event thread has fired the event and set an answer, or until disabling
					// interrupts this thread, which yields CLEAR. CLEAR drops the job without an
					// OutputCompleteEvent and resets the error level; RETRY keeps the job at the
					// head.
					m_lastOutputResult = false;
					setErrorLevel(
							POSPrinterConst.PTR_EL_RECOVERABLE,
							POSPrinterConst.PTR_S_RECEIPT,
							exception.getMessage()
							);
					WaitableErrorEvent errorEvent = 
						new WaitableErrorEvent(
								this,
								exception.getErrorCode(), 
								exception.getErrorCodeExtended(),
								JposConst.JPOS_EL_OUTPUT, 
								JposConst.JPOS_ER_CLEAR
								);
					addEvent(errorEvent);
					if (JposConst.JPOS_ER_CLEAR == errorEvent.getErrorResponse()) {
						firstAsyncOutputProcessed(false);
						setErrorLevel(
								POSPrinterConst.PTR_EL_NONE,
								POSPrinterConst.PTR_S_RECEIPT,
								""
								);
					}
				}
			}
		}
	}

	/**
	 * Service state is held in a one-element array so that the array itself serves as the monitor
	 * for reads and writes; the claim flag, power state, power-notify setting and cached status
	 * use the same pattern.
	 */
	protected int[] m_serviceState = new int[] { JposConst.JPOS_S_CLOSED };

/////////////////////////////////////////////////////////////////////////////////////////////////
// Methods common to all the supported JavaPOS printers.

	private boolean[] m_claimLock = new boolean[]{ false };
	private boolean m_deviceEnabled = false;
	private int[] m_powerState = new int[]{ JposConst.JPOS_PS_UNKNOWN};
	private int[] m_powerNotifyEnabled = new int[]{ JposConst.JPOS_PN_DISABLED };
	/**
	 * When set, the next transition into JPOS_S_IDLE queues one PTR_SUE_IDLE event and clears this
	 * flag.
	 */
	protected boolean m_flagWhenIdle = false;
	/**
	 * Last id handed out by addAsyncOutput; ids run from 1 to 10000 and then wrap.
	 */
	protected int m_outputId = 0;
	
	/**
	 * While true, the output thread does not start a job; that thread resets the flag itself once
	 * it finds the queue non-empty.
	 */
	protected boolean m_clearOutputPending = false;
	/**
	 * True from the moment a job is taken from the queue until firstAsyncOutputProcessed removes
	 * it.
	 */
	protected boolean m_processingAsyncOutput = false;

	/**
	 * Each worker loop reads its flag under its own lock (event, output, status); disabling clears
	 * the flags to make the loops return.
	 */
	private boolean m_eventThreadLife = true;
	private boolean m_outputThreadLife = true;
	private boolean m_statusThreadLife = true;

	/**
	 * Events waiting for the event thread, guarded by m_eventLock.
	 */
	protected Vector m_eventQueue = new Vector();
	/**
	 * Pending asynchronous jobs, guarded by m_asyncOutputLock; the head is the job currently being
	 * printed.
	 */
	protected List m_asyncOutputQueue = new ArrayList();
	protected Object m_asyncOutputLock = new Object();
	protected Object m_eventLock = new Object();
	private Object m_statusLock = new Object();
	/**
	 * Guarded by m_eventLock; while true the event thread holds back every queued event.
	 */
	private boolean m_freezeEvents = false;

	private Thread m_eventThread = null;
	private Thread m_outputThread = null;
	private Thread m_statusThread = null;

	private EventCallbacks m_eventCallbacks;

	/**
	 * Last status read from the printer; updateStatus(status) compares each new reading with it so
	 * that change events are queued only on transitions.
	 */
	protected StarPrinterStatus[] m_cachedStatus = { new StarPrinterStatus() };

	/**
	 * XML for the command emulator, built in the constructor only when commandEmulatorConfig is
	 * configured; when it is null, m_commandEmulator stays null and output is sent unconverted.
	 */
	private String m_commandEmulatorConfig;
	private CommandEmulator m_commandEmulator;

	private StarIOPort m_port;
	private String m_portName;
	private String m_portSettings;
	private int m_ioTimeoutMillis = 5000;			// timeout milliseconds
	private int m_ioProgressTimeout = 10000;		// timeout for data flow progress
	private int m_etbTimeoutMillis = 10000;			// timeout milliseconds
	/**
	 * When true, outputData opens a checked block before each job and, after the data, either
	 * closes it with endCheckedBlock or runs the ETB wait, checking the printer status in both
	 * cases.
	 */
	private boolean m_doCheckedBlockPrinting = true;
	/**
	 * With checked block printing, selects the ETB-count wait for the matched models, which resets
	 * the device on timeout or when offline.
	 */
	private boolean m_autoReset = false;

	protected int m_errorLevel = POSPrinterConst.PTR_EL_NONE;
	protected int m_errorStation = POSPrinterConst.PTR_S_RECEIPT;
	protected String m_errorString = "";

	protected String m_modelName = "";
	/**
	 * PTR_S_RECEIPT for thermal and dot printers and PTR_S_RECEIPT_SLIP otherwise; checkHealth
	 * tests its slip bit.
	 */
	private int m_printerCategory;
	protected String m_physicalDeviceDescription = "";

	protected CommandCreator m_recPrintMethods = null;
	protected PrinterFont m_recPrinterFont = null;

	protected CommandStarSlip m_slpPrintMethods = null;
	protected PrinterFont m_slpPrinterFont = null;

	/**
	 * Progress log of the last health check; each external check resets it and the dialog button
	 * appends to it.
	 */
	protected String m_checkHealthText = "";
	/**
	 * Dialog controls created by the interactive checkHealth and read by actionPerformed.
	 */
	protected JRadioButton radio1 = null ;
	protected JRadioButton radio2 = null ;
	protected JRadioButton radio3 = null ;
	protected JButton button = null;
	protected JTextField textField = null;

	/**
	 * Cleared when an asynchronous job fails and set again by the next successful outputData; the
	 * output thread reads it when deciding whether to stop.
	 */
	private boolean m_lastOutputResult = true;

	/**
	 * The constructor restricts this configurable value to 0..255; the default is 0x80, which is
	 * 128.
	 */
	protected int m_imageBinarizationThreshold = 0x0080;

	//--------------------------------------------------------------------
	protected class WaitableErrorEvent extends ErrorEvent {
		/**
		 * ErrorEvent whose response another thread can wait for: the output thread blocks in
		 * getErrorResponse until the event thread sets an answer.
		 */
		private boolean errorResponseSet = false;

		public WaitableErrorEvent(
				Object source,
				int errorCode,
				int errorCodeExtended,
				int errorLocus,
				int errorResponse) {
			super(
					source,
					errorCode,
					errorCodeExtended,
					errorLocus,
					errorResponse);
		}

		synchronized public void setErrorResponse(int errorResponse) {
			// Only RETRY and CLEAR are honoured; any other response a listener sets, such as
			// JPOS_ER_CONTINUEINPUT, is stored as CLEAR.
			if ((JposConst.JPOS_ER_RETRY != errorResponse) &&
					(JposConst.JPOS_ER_CLEAR != errorResponse)) {
				errorResponse = JposConst.JPOS_ER_CLEAR;
			}

			this.errorResponse = errorResponse;
			errorResponseSet = true;
			notifyAll();
		}

		synchronized public int getErrorResponse() {
			// The event thread reads the response during and after delivery without waiting.
			while ((false == errorResponseSet) && (Thread.currentThread() != m_eventThread)) {
				try {
					wait();
				} catch (InterruptedException interrupted) {
					// Disabling interrupts the output thread, and the interrupt ends the wait with
					// CLEAR, so a frozen or stopped event thread cannot hold the output thread
					// forever.
					errorResponse = JposConst.JPOS_ER_CLEAR;
					errorResponseSet = true;
				}
			}

			return errorResponse;
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public POSPrinterStarBase(JposEntry jposEntry, boolean[] claimLock)
	throws JposException {
		// Reads model and printerCategory, then the required String properties portName and
		// portSettings; a missing or wrongly typed one gives JPOS_E_NOSERVICE. Optional typed
		// properties follow and keep their defaults when absent or of another type.
		String commandEmulatorConfigCharSet = "";
		String commandEmulatorConfigDblRatio = "";
		String commandEmulatorConfigPaperWidth = "";
		m_modelName = (String)jposEntry.getPropertyValue("model");

		String printerCategoryName = (String)jposEntry.getPropertyValue("printerCategory");
		// "ThermalPrinter" and "DotPrinter" get a receipt-only category; any other value gets
		// receipt plus slip.
		if(printerCategoryName.equals("ThermalPrinter") || printerCategoryName.equals("DotPrinter")) {
			m_printerCategory = POSPrinterConst.PTR_S_RECEIPT;
		} else {
			m_printerCategory = POSPrinterConst.PTR_S_RECEIPT_SLIP;
		}

		if ((false == jposEntry.hasPropertyWithName("portName")) ||
				(String.class != jposEntry.getPropertyType("portName"))) {
			throw new JposException(
					JposConst.JPOS_E_NOSERVICE,
			"A required configuration property (\"portName\" of type String) is missing.");
		} else {
			m_portName = (String)jposEntry.getPropertyValue("portName");
		}

		if ((false == jposEntry.hasPropertyWithName("portSettings")) ||
				(String.class != jposEntry.getPropertyType("portSettings"))) {
			throw new JposException(
					JposConst.JPOS_E_NOSERVICE,
			"A required configuration property (\"portSettings\" of type String) is missing.");
		} else {
			m_portSettings = (String)jposEntry.getPropertyValue("portSettings");
			// An empty setting becomes "PrinterDriver"; anything else gets ";PrinterDriver"
			// appended, so "abc" becomes "abc;PrinterDriver".
			if (m_portSettings.equals("")) {
				m_portSettings = "PrinterDriver";
			} else {
				m_portSettings += ";PrinterDriver";
			}
		}

		// Because of the Integer.class check, a timeout stored as another type, such as a String,
		// is ignored and the default stays.
		if ((true == jposEntry.hasPropertyWithName("ioTimeoutMillis")) &&
				(Integer.class == jposEntry.getPropertyType("ioTimeoutMillis"))) {
			m_ioTimeoutMillis = (Integer)jposEntry.getPropertyValue("ioTimeoutMillis");
		}
		
		if ((true == jposEntry.hasPropertyWithName("ioProgressTimeout")) &&
				(Integer.class == jposEntry.getPropertyType("ioProgressTimeout"))) {
			m_ioProgressTimeout = (Integer)jposEntry.getPropertyValue("ioProgressTimeout");
		}
		
		if ((true == jposEntry.hasPropertyWithName("etbTimeoutMillis")) &&
				(Integer.class == jposEntry.getPropertyType("etbTimeoutMillis"))) {
			m_etbTimeoutMillis = (Integer)jposEntry.getPropertyValue("etbTimeoutMillis");
		}
		
		if ((true == jposEntry.hasPropertyWithName("doCheckedBlockPrinting")) &&
				(Boolean.class == jposEntry.getPropertyType("doCheckedBlockPrinting"))) {
			m_doCheckedBlockPrinting = (Boolean)jposEntry.getPropertyValue("doCheckedBlockPrinting");
	    	}
		
		if ((true == jposEntry.hasPropertyWithName("imageBinarizationThreshold")) &&
			(Integer.class == jposEntry.getPropertyType("imageBinarizationThreshold"))) {
			m_imageBinarizationThreshold = (Integer)jposEntry.getPropertyValue("imageBinarizationThreshold");
			// Values outside 0..255 make construction fail with JPOS_E_NOSERVICE; for example, 300
			// is rejected while 255 is accepted.
			if ((0 > m_imageBinarizationThreshold) ||
				(255 < m_imageBinarizationThreshold)) {
				throw new JposException(
					JposConst.JPOS_E_NOSERVICE,
					"An invalid value is specified for the property \"imageBinarizationHhreshold\"."
				);
			}
		}

		//some models do not use checked block printing
		if ((m_modelName.equals("")) ||
			(m_modelName.equals("")) ||
		    (m_modelName.equals("")) ||
		    (m_modelName.equals("")) ||
		    (m_modelName.equals(""))) {
			m_doCheckedBlockPrinting = false;
		}
		
		//check other configuration properties
		if ((true == jposEntry.hasPropertyWithName("commandEmulatorConfig")) &&
				(String.class == jposEntry.getPropertyType("commandEmulatorConfig"))) {
			
			//detect the character set switching
			String strCharSet = (String)jposEntry.getPropertyValue("DBCS");
			// "SJIS" selects the Japanese double-byte settings; the other branches add settings
			// for other double-byte character sets, and an unmatched value adds none.
			if(strCharSet.equals("SJIS")) {
				commandEmulatorConfigCharSet +=  
					"      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>";
				commandEmulatorConfigCharSet +=
					"      <setting name=\"Double Byte Character Set\" type=\"string\">Japanese</setting>";
			}
			else if(strCharSet.equals("")) {
				commandEmulatorConfigCharSet +=  
					"      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>";
				commandEmulatorConfigCharSet +=
					"      <setting name=\"Double Byte Character Set\" type=\"string\">Korean</setting>";
			}
			else if(strCharSet.equals("")) {
				commandEmulatorConfigCharSet +=  
					"      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>";
				commandEmulatorConfigCharSet +=
					"      <setting name=\"Double Byte Character Set\" type=\"string\">Chinese</setting>";
			}
			else if(strCharSet.equals("")) {
				commandEmulatorConfigCharSet +=  
					"      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>";
				commandEmulatorConfigCharSet +=
					"      <setting name=\"Double Byte Character Set\" type=\"string\">Chinese</setting>";
			}
			else if(strCharSet.equals("")) {
				commandEmulatorConfigCharSet +=  
					"      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>";
				commandEmulatorConfigCharSet +=
					"      <setting name=\"Double Byte Character Set\" type=\"string\">Taiwanese</setting>";
			}
		
			//detect the printable area
			if ((true == jposEntry.hasPropertyWithName("printableArea")) &&
					(Double.class == jposEntry.getPropertyType("printableArea"))) {
				if (72 == (Double)jposEntry.getPropertyValue("printableArea")) {
					commandEmulatorConfigDblRatio += 
					"      <setting name=\"Max Printable Width\" type=\"string\">72mm</setting>";
					commandEmulatorConfigPaperWidth =
					"    <setting name=\"Paper Width\" type=\"string\">76mm</setting>";
				} 	
				else if (51 == (Double)jposEntry.getPropertyValue("printableArea")) {
					commandEmulatorConfigDblRatio += 
					"      <setting name=\"Max Printable Width\" type=\"string\">51mm</setting>";
					commandEmulatorConfigPaperWidth =
					"    <setting name=\"Paper Width\" type=\"string\">58mm</setting>";
				}
			}
			else{
				commandEmulatorConfigDblRatio += 
				"      <setting name=\"Max Printable Width\" type=\"string\">72mm</setting>";
				commandEmulatorConfigPaperWidth =
				"    <setting name=\"Paper Width\" type=\"string\">76mm</setting>";
			}
			

			//compose the command emulator configuration
			m_commandEmulatorConfig = 
				 "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"
				+"<configuration>"
				+"  <CommandEmulator>"
				+"    <setting name=\"Source Emulator Plugin Path\" type=\"string\">StarLineModeSE</setting>"
				+"    <setting name=\"Target Converter Plugin Path\" type=\"string\">StarTSPTC</setting>"
				+"  </CommandEmulator>"
				+"  <StarLineModeSE>"
				+"    <Defaults>"
				+ commandEmulatorConfigCharSet
				+ commandEmulatorConfigDblRatio
				+"    </Defaults>"
				+"  </StarLineModeSE>"
				+"  <StarTSPTC>"
				+"    <setting name=\"Model\" type=\"string\">TSP100</setting>"
				+ commandEmulatorConfigPaperWidth
				+"  </StarTSPTC>"
				+"</configuration>";
		}
		
		if ((true == jposEntry.hasPropertyWithName("autoReset")) &&
				(Boolean.class == jposEntry.getPropertyType("autoReset"))) {
			    m_autoReset = (Boolean)jposEntry.getPropertyValue("autoReset");
		}

		
		// Replaces the array set at the field declaration, so the claim flag and its monitor are
		// shared with every instance given the same array.
		m_claimLock = claimLock;
	}

	protected void finalize() {
		// Closing on garbage collection stops the threads and releases the port if the service was
		// left open; failures are ignored because nothing here can handle them.
		try {
			close();
		} catch (Exception exception) {
		}
	}

	/////////////////////////////////////////////////////////////////////////

	//BaseService
	synchronized public void deleteInstance() throws JposException {
		// Delegates to close and ignores a failure, such as JPOS_E_BUSY while asynchronous output
		// is in progress, in which case the service stays open.
		try {
			//release any resources
			close();
		} catch (JposException exception) {
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public String getCheckHealthText() throws JposException {
		return m_checkHealthText;
	}

	/**
	 * Reads the shared claim flag under its own monitor, since claim and release on other threads
	 * or instances sharing the array can change it.
	 */
	public boolean getClaimed() throws JposException {
		boolean claimed;
		synchronized (m_claimLock) {
			claimed = m_claimLock[0];
		}
		return claimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		return m_deviceEnabled;
	}

	/**
	 * Requires a claim and an idle or error state, and a request for the current setting returns
	 * with no change. Enabling opens the port, seeds m_cachedStatus with a first reading and
	 * starts the event, status and output threads; disabling stops them and releases the port.
	 */
	public void setDeviceEnabled(boolean enable) throws JposException {
		verifyClaimedState();
		if ( (JposConst.JPOS_S_IDLE != getState()) && (JposConst.JPOS_S_ERROR != getState()) ) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
			"This request failed because the device is busy.");
		}

		if (enable == m_deviceEnabled) {
			return;
		}

		if (true == enable) {
			try {
				m_port =
					StarIOPort.getPort(
							m_portName,
							m_portSettings,
							m_ioTimeoutMillis
							);
				// The first reading becomes the baseline, so change events from
				// updateStatus(status) reflect only changes after enabling.
				m_cachedStatus[0] = m_port.retreiveStatus();
			} catch (StarIOPortException exception) {
				// A port obtained before retreiveStatus failed is released here, so a failed
				// enable leaves no port open.
				if (null != m_port) {
					StarIOPort.releasePort(m_port);
					m_port = null;
				}
				throw new JposException(
						JposConst.JPOS_E_NOHARDWARE,
				"The device communications channel could not be opened, check the device and retry.");
			}

			// Each worker is created only while its thread reference is null.
			if( null != m_eventThread ) {
				return;
			}
			m_eventThreadLife = true;
			m_eventThread = new Thread(new EventServer());
			m_eventThread.start();


			if( null != m_statusThread ) {
				return;
			}
			m_statusThreadLife = true;
			m_statusThread = new Thread(new StatusServer());
			m_statusThread.start();

			if( null != m_outputThread ) {
				return;
			}
			m_outputThreadLife = true;
			m_outputThread = new Thread(new OutputServer());
			m_outputThread.start();

			m_deviceEnabled = true;

		} else {
			// Threads stop in the order output, status, event, so events the first two queue while
			// stopping still have a running event thread until its own shutdown; each join waits
			// for its thread to return.
			synchronized (m_asyncOutputLock) {
				m_outputThreadLife = false;
				m_asyncOutputLock.notifyAll();
			}
			// ends a wait for an error response, which frozen events never deliver
			m_outputThread.interrupt();
			try {
				m_outputThread.join();
			} catch (InterruptedException exception) {
			} finally {
				m_outputThread = null;
			}
			synchronized (m_statusLock) {
				m_statusThreadLife = false;
				m_statusLock.notifyAll();
			}
			try {
				m_statusThread.join();
			} catch (InterruptedException exception) {
			} finally {
				m_statusThread = null;
			}
			synchronized (m_eventLock) {
				m_eventThreadLife = false;
				m_eventLock.notifyAll();
			}
			try {
				m_eventThread.join();
			} catch (InterruptedException exception) {
			} finally {
				m_eventThread = null;
			}
			// Releasing the port last keeps it valid for the status and output threads until both
			// have exited.
			StarIOPort.releasePort(m_port);
			m_port = null;

			m_deviceEnabled = false;
		}
	}

	public String getDeviceServiceDescription() throws JposException {
		return
		"Star Micronics JavaPOS POSPrinter Service Driver";
	}

	public int getDeviceServiceVersion() throws JposException {
		return
		1013016;
	}

	public boolean getFreezeEvents() throws JposException {
		synchronized (m_eventLock) {
			return m_freezeEvents;
		}
	}

	/**
	 * notifyAll wakes the event thread, so unfreezing resumes delivery of events that piled up
	 * while frozen.
	 */
	public void setFreezeEvents(boolean freeze) throws JposException {
		synchronized (m_eventLock) {
			m_freezeEvents = freeze;
			m_eventLock.notifyAll();
		}
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return m_physicalDeviceDescription;
	}

	public String getPhysicalDeviceName() throws JposException {
		return "Star Micronics " + m_modelName;
	}

	public int getState() throws JposException {
		int state;
		synchronized (m_serviceState) {
			state = m_serviceState[0];
		}
		return state;
	}

	/////////////////////////////////////////////////////////////////////////

	synchronized public void open(String logicalName, EventCallbacks callbacks)
	throws JposException {
		// Keeps the callbacks the event thread fires and builds the command emulator from the XML
		// bytes when configured; any failure becomes JPOS_E_NOSERVICE with the cause attached. The
		// state then moves from closed to idle.
		m_eventCallbacks = callbacks;
		try {
			if (null != m_commandEmulatorConfig) {
				m_commandEmulator = new CommandEmulator("XMLConfigurationSet", m_commandEmulatorConfig.getBytes() );
			}
		} catch(Exception exception) {
			throw new JposException(
					JposConst.JPOS_E_NOSERVICE,
					"Failed to create the specified CommandEmulator",
			exception
			);
		}
		setServiceState(JposConst.JPOS_S_IDLE);
	}

	synchronized public void close() throws JposException {
		// Closing an already closed service does nothing, and a busy one is refused with
		// JPOS_E_BUSY. Otherwise disable and release are attempted and their failures ignored; for
		// example, release throws when the service was never claimed.
		int serviceState = getState();
		if (JposConst.JPOS_S_CLOSED == serviceState) {
			return;
		} else if ((JposConst.JPOS_S_IDLE != serviceState) && (JposConst.JPOS_S_ERROR != serviceState)) {
			throw new JposException(
					JposConst.JPOS_E_BUSY,
			"This request is illegal because the service is busy processing asynchronous output.");
		}

		// Disable the service if possible.
		try {
			setDeviceEnabled(false);
		} catch (JposException exception) {
		}

		// Release the service if possible.
		try {
			release();
		} catch (JposException exception) {
		}

		// Releases any port still held after the disable and release above failed.
		if (null != m_port) {
			StarIOPort.releasePort(m_port);
			m_port = null;
		}

		setServiceState(JposConst.JPOS_S_CLOSED);
	}

	synchronized public void claim(int timeout) throws JposException {
		// Timeouts below JPOS_FOREVER (-1) are rejected, and JPOS_FOREVER waits with no limit.
		// Other values count down by the time each wait really took: 1000 ms with a wake after 400
		// ms leaves 600, and a wait longer than the remainder sets it to 0, which ends the loop
		// with JPOS_E_TIMEOUT. A timeout of 0 fails at once when already claimed.
		if (JposConst.JPOS_FOREVER > timeout) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
			"The claim operation was aborted because an invalid timeout parameter was specified.");
		}
		synchronized (m_claimLock) {
			while (true == m_claimLock[0]) {
				if ((0 >= timeout) && (JposConst.JPOS_FOREVER != timeout)) break;
				try {
					long startTime = System.currentTimeMillis();
					m_claimLock.wait((JposConst.JPOS_FOREVER == timeout) ? 0 : timeout);
					long endTime = System.currentTimeMillis();
					endTime -= startTime;
					if (JposConst.JPOS_FOREVER == timeout) {
						continue;	// no limit to count down
					} else if (endTime > timeout) {
						timeout = 0;
					} else {
						timeout -= (int)endTime;
					}
				} catch (InterruptedException exception) {
					throw new JposException(
							JposConst.JPOS_E_ILLEGAL,
					"The claim operation was aborted because of thread interruption.");
				}
			}
			if (false != m_claimLock[0]) {
				throw new JposException(
						JposConst.JPOS_E_TIMEOUT,
				"The claim operation timed out");
			}
			// The flag is set inside the same synchronized block that checked it, so two claimers
			// cannot both succeed.
			m_claimLock[0] = true;
		}
	}

	synchronized public void release() throws JposException {
		// Disabling comes before the flag is cleared because setDeviceEnabled itself requires a
		// claim; if disabling fails, for example because output is still busy, the exception
		// leaves the service claimed. notifyAll then wakes callers blocked in claim.
		synchronized (m_claimLock) {
			if (false == m_claimLock[0]) {
				throw new JposException(
						JposConst.JPOS_E_ILLEGAL,
				"This request is illegal because the service is not already claimed.");
			}
			setDeviceEnabled(false);
			m_claimLock[0] = false;
			m_claimLock.notifyAll();
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public void checkHealth(int level) throws JposException {
		// JPOS_CH_INTERNAL is unsupported. The external level needs an enabled device and prints
		// the test text synchronously through outputData: on both stations when the category
		// includes the slip bit (PTR_S_RECEIPT_SLIP is 6, and 6 & 4 equals PTR_S_SLIP), otherwise
		// on the receipt only. A failure is appended to the health text and rethrown. The
		// interactive level shows a modal dialog whose button prints on the chosen station.
		List<byte[]> checkHealthData = new ArrayList<byte[]>();
		if (JposConst.JPOS_CH_INTERNAL == level) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
			"This request failed because the specified checkHealth level is unsupported.");
		} else if (JposConst.JPOS_CH_EXTERNAL == level) {
			verifyDeviceEnabledState();
			m_checkHealthText = "Doing checkHealth...\n";
			try {
				if (POSPrinterConst.PTR_S_SLIP == (m_printerCategory & POSPrinterConst.PTR_S_SLIP)) {
					m_checkHealthText += "  checking receipt station...\n";
					checkHealthData = 
						m_recPrintMethods.parseEscapeSequences(
								POSPrinterConst.PTR_S_RECEIPT,
								getCheckHealthData(),
								false
								);
					outputData(checkHealthData);
					m_checkHealthText += "    success!\n";

					m_checkHealthText += "  checking slip station...\n";
					checkHealthData = 
						m_slpPrintMethods.parseEscapeSequences(
								POSPrinterConst.PTR_S_SLIP,
								getCheckHealthData(),
								false
								);
					outputData(checkHealthData);
					m_checkHealthText += "    success!\n";
				} else {
					m_checkHealthText += "  checking receipt station...\n";
					checkHealthData = 
						m_recPrintMethods.parseEscapeSequences(
								0,
								getCheckHealthData(),
								false
								);
					outputData(checkHealthData);
					m_checkHealthText += "    success!\n";
				}

			} catch (JposException e) {
				m_checkHealthText += "    failure - " + e.getMessage() + "\n";
				m_checkHealthText += "aborted!\n";
				throw e;
			}
		} else if (JposConst.JPOS_CH_INTERACTIVE == level){
			// The frame is zero-sized, undecorated, iconified and never shown; it serves only as
			// the owner of the modal dialog and is disposed once the dialog closes.
			JFrame jFrame = new JFrame("JavaPOS POSPrinter");
			jFrame.setState(JFrame.ICONIFIED);
			jFrame.setExtendedState(JFrame.ICONIFIED);
			jFrame.setBounds(0, 0, 0, 0);
			jFrame.setResizable(false);
			jFrame.setUndecorated(true);

			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}

			JDialog jDialog = new JDialog(jFrame, "JavaPOS POSPrinter", true);
			jDialog.setSize(350, 210);
			jDialog.setResizable(false);
			// Centres the 350 by 210 dialog on its screen; on a 1920 by 1080 screen at the origin,
			// x = 960 - 175 = 785 and y = 540 - 105 = 435.
			GraphicsConfiguration configuration = jDialog.getGraphicsConfiguration();
			Rectangle rectangle = configuration.getBounds();
			jDialog.setLocation(
					rectangle.x + (rectangle.width / 2) - (jDialog.getSize().width / 2),
					rectangle.y + (rectangle.height / 2) - (jDialog.getSize().height / 2)
			);

			Container contentPane = jDialog.getContentPane();

			radio1 = new JRadioButton("Journal");
			radio2 = new JRadioButton("Receipt");
			radio3 = new JRadioButton("Slip");

			ButtonGroup group = new ButtonGroup();
			group.add(radio1);
			group.add(radio2);
			group.add(radio3);

			JPanel radioPanel = new JPanel();
			radioPanel.setLayout(new BoxLayout(radioPanel,BoxLayout.PAGE_AXIS));
			radioPanel.add(radio1);
			radioPanel.add(radio2);
			radioPanel.add(radio3);
			radioPanel.setBorder(BorderFactory.createTitledBorder("Station"));
			radioPanel.setPreferredSize(new Dimension(325, 100));

			JPanel radioP = new JPanel();
			radioP.setPreferredSize(new Dimension(325, 105));
			radioP.add(radioPanel, BorderLayout.PAGE_START);
			contentPane.add(radioP, BorderLayout.PAGE_START);

			JPanel jpanel2 = new JPanel();
			button = new JButton("CheckHealth");
			button.setPreferredSize(new Dimension(323, 28));
			button.addActionListener(this);
			jpanel2.add(button);
			jDialog.getRootPane().setDefaultButton(button);
			contentPane.add(jpanel2, BorderLayout.CENTER);

			JPanel jpanel3 = new JPanel();
			textField = new JTextField("");
			textField.setPreferredSize(new Dimension(323, 26));
			textField.setEditable(false);
			jpanel3.add(textField);
			contentPane.add(jpanel3, BorderLayout.PAGE_END);

			//journal disabled
			radio1.setEnabled(false);
			// The slip choice is enabled only when slip print methods exist, because
			// actionPerformed calls them without a null check.
			radio2.setEnabled(true);

			if(null != m_slpPrintMethods) {
				radio3.setEnabled(true);
			}
			else{
				radio3.setEnabled(false);
			}

			//select receipt by default
			radio2.setSelected(true);

			jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

			jFrame.pack();
			jFrame.setVisible(false);
			// setVisible(true) on a modal dialog blocks this thread until the dialog is closed;
			// meanwhile, button presses run actionPerformed on the Swing event thread.
			jDialog.setVisible(true);
			jDialog.hide(); 
			jFrame.dispose();

		} else {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
			"This request failed because the specified command parameter is unsupported.");
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public void directIO(int command, int[] data, Object obj)
	throws JposException {
		// No direct-I/O commands are supported; every call fails with JPOS_E_ILLEGAL.
		throw new JposException(
				JposConst.JPOS_E_ILLEGAL,
		"This request failed because the specified command parameter is unsupported.");
	}

	/////////////////////////////////////////////////////////////////////////

	public int getPowerNotify() throws JposException {
		int powerNotifyEnabled;
		synchronized (m_powerNotifyEnabled) {
			powerNotifyEnabled = m_powerNotifyEnabled[0];
		}
		return powerNotifyEnabled;
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		// Power reporting can be changed only while disabled, and only to JPOS_PN_DISABLED or
		// JPOS_PN_ENABLED.
		if (true == m_deviceEnabled) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
			"This request is illegal because the service is enabled. ");
		}
		
		if ((JposConst.JPOS_PN_DISABLED != powerNotify) &&
				(JposConst.JPOS_PN_ENABLED != powerNotify)) {
			throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"This request is illegal because the powerNotify parameter is unsupported.");
		}

		synchronized (m_powerNotifyEnabled) {
			m_powerNotifyEnabled[0] = powerNotify;
		}
	}

	public int getPowerState() throws JposException {
		int powerState;
		synchronized (m_powerState) {
			powerState = m_powerState[0];
		}
		return powerState;
	}

	protected void setPowerState(int powerState) {
		synchronized (m_powerState) { 
			m_powerState[0] = powerState;
		}
	}

	/////////////////////////////////////////////////////////////////////////

	protected void outputData(List data) throws JposException {
		// Prints one job synchronously, holding the port monitor throughout so the status thread's
		// updateStatus, which locks the same port, cannot poll mid-job. It reads status (opening a
		// checked block when enabled), updates power and cached status, refuses an offline
		// printer, joins the chunks into one buffer, converts it through the emulator when
		// configured, writes it with a progress timeout, then confirms the end. Communication
		// failures become JPOS_E_NOHARDWARE and write stalls JPOS_E_TIMEOUT.
		synchronized (m_port) {
			// Copies the caller's list so the chunks added below do not alter it.
			List printJob = new ArrayList(data);
			StarPrinterStatus status;
			
			try {
				if (true == m_doCheckedBlockPrinting) {
					status = m_port.beginCheckedBlock();
					
					//add the checked printing begin and end 
					//sequences according to emulation and status
					if((m_commandEmulatorConfig == null) && !status.offline){
						printJob.add(0, new byte[]{});
						printJob.add(printJob.size(), new byte[]{});
					}
				} else {
					status = m_port.retreiveStatus();
				}
			} catch (StarIOPortException exception) {
				// A failed status read reports power off once: the event is queued only when power
				// notification is on and the state is not already OFF.
				if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
						JposConst.JPOS_PS_OFF != getPowerState()) {
					setPowerState(JposConst.JPOS_PS_OFF);
					addEvent(
							new StatusUpdateEvent(
									this, 
									JposConst.JPOS_SUE_POWER_OFF
							)
					);
				}
				throw new JposException(
						JposConst.JPOS_E_NOHARDWARE,
				"This print operation failed because device communication failed."
				);
			}

			if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
				if (true == status.offline) {
					if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
						setPowerState(JposConst.JPOS_PS_OFFLINE);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
					}
				} else {
					// Coming back from OFF passes through OFFLINE here, and updateStatus(status)
					// below then moves the state to ONLINE, so listeners see two events.
					if (JposConst.JPOS_PS_OFF == getPowerState()) {
						setPowerState(JposConst.JPOS_PS_OFFLINE);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
					}
				}
			}

			// Throws for an open cover or empty paper before anything is written; the change
			// events are queued first.
			updateStatus(status);

			if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
				if (false == status.offline) {
					if (JposConst.JPOS_PS_ONLINE != getPowerState()) {
						setPowerState(JposConst.JPOS_PS_ONLINE);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
					}
				}

			} 

			if (true == status.offline) {
				throw new JposException(
						JposConst.JPOS_E_OFFLINE,
				"This print operation failed because the device is offline.");
			}

			try {
				int outputDataLen = 0;
				byte[] checkedOutput = null;
				int checkedOutputLength = 0;
				
				// Works in two passes: the first sums the chunk lengths to size the buffer, and
				// the second copies each chunk after the previous one. For example, chunks of 3
				// and 5 bytes give an 8-byte buffer, with the second copied at offset 3.
				for (int printJobIndex = 0; printJobIndex< printJob.size(); ++printJobIndex) {
					outputDataLen += ((byte[])printJob.get(printJobIndex)).length;
				}
				checkedOutput = new byte[outputDataLen];
				
				for (int printJobIndex = 0; printJobIndex < printJob.size(); ++printJobIndex) {
					byte[] printData = (byte[])printJob.get(printJobIndex);
					System.arraycopy(printData,0,checkedOutput,checkedOutputLength,printData.length);
					checkedOutputLength += printData.length;
				}
				
				// The emulator converts the whole buffer at once, which is why the chunks are
				// joined before conversion; any emulator exception becomes JPOS_E_ILLEGAL.
				if (null != m_commandEmulator) {
					try {
						checkedOutput = m_commandEmulator.emulate( checkedOutput, checkedOutput.length );
					} catch( Exception ex ) {
						throw new JposException(
								JposConst.JPOS_E_ILLEGAL, "CommandEmulator Error");
					}
					
					if (true == m_doCheckedBlockPrinting) {
						byte[] beginData = new byte[]{};
						byte[] endData = new byte[]{};
		
						// Places the converted data between the begin and end arrays in one
						// buffer, copied to consecutive offsets.
						byte[] tempOutput = new byte[beginData.length + checkedOutput.length + endData.length];
						
						System.arraycopy(
								beginData,
								0,
								tempOutput,
								0,
								beginData.length
								);
						
						System.arraycopy(
								checkedOutput,
								0,
								tempOutput,
								beginData.length,
								checkedOutput.length
								);
						
						System.arraycopy(
								endData,
								0,
								tempOutput,
								beginData.length + checkedOutput.length,
								endData.length
								);
						checkedOutput = tempOutput;
					}
				}
				
				if( null != checkedOutput){
					long startTime = System.currentTimeMillis();
				
					int checkedOutputLenActual = 0;
								
					// stop when no data could be written for m_ioProgressTimeout milliseconds
					while ((System.currentTimeMillis() - startTime < m_ioProgressTimeout) &&
							(checkedOutputLenActual < checkedOutput.length)) {
						// writePort may accept only part of the data, so the offset advances by
						// what was written and the timer restarts on any non-zero write. For
						// example, 1000 bytes accepted as 400, then 0, then 600 complete as long
						// as the stalled round stays under m_ioProgressTimeout.
						int outputActual = 
							m_port.writePort(
								checkedOutput, 
								checkedOutputLenActual, 
								checkedOutput.length - checkedOutputLenActual
								);
						checkedOutputLenActual += outputActual;
						if((0 != outputActual)){
							startTime = System.currentTimeMillis();
						}
					} 
				
					// On a stall the status is refreshed first so cover or paper problems are
					// reported, then JPOS_E_TIMEOUT is thrown; an exception from updateStatus
					// itself replaces the timeout.
					if (checkedOutputLenActual < checkedOutput.length) {
						updateStatus();
						throw new JposException(JposConst.JPOS_E_TIMEOUT);
					}
				}
			} catch (StarIOPortException exception) {
				updateStatus();
				throw new JposException(JposConst.JPOS_E_TIMEOUT);
			}

			if (true == m_doCheckedBlockPrinting) {
				try {
					if(((true == m_modelName.startsWith("")) || (true == m_modelName.startsWith("")))
							&& (true == m_autoReset)){
						int sendcnt = 0;
						// send two ETB markers and wait until the printer has counted both
						byte[] sendData = new byte[]{ 0x17, 0x17};

						// A short write of the two markers is treated as a timeout.
						sendcnt = m_port.writePort(sendData, 0, sendData.length);

						if(sendcnt != sendData.length){
							throw new JposException(
									JposConst.JPOS_E_TIMEOUT
							);
						}

						long startTime = System.currentTimeMillis();
						boolean endChecked = false;
						int etbCounter = 0;
						// Polls every 200 ms. An offline reading resets the device and ends the
						// wait without an error, while waiting longer than m_etbTimeoutMillis
						// (10000 ms by default) resets the device and fails with JPOS_E_TIMEOUT.
						// The JposExceptions thrown here are not caught by the StarIOPortException
						// handler below and reach the caller unchanged.
						while (false == endChecked) {
							StarPrinterStatus tmpStatus = m_port.retreiveStatus();
							if (true == tmpStatus.offline) {
								m_port.resetDevice();
								break;
							}

							etbCounter = tmpStatus.etbCounter;


							if( 2 == etbCounter) {
								break;
							}

							try {
								Thread.sleep(200);
							}catch( Exception e ) {}

							if (m_etbTimeoutMillis < System.currentTimeMillis() - startTime) {
								m_port.resetDevice();
								throw new JposException(
										JposConst.JPOS_E_TIMEOUT,
								"All data was sent but not all was printed.");
								
							}
						}
					}
					else
					{
						// Closing the checked block returns a fresh status, which updates the
						// cache and can raise cover or paper exceptions. An offline result is
						// turned into a StarIOPortException so it takes the same power-off path as
						// a communication failure.
						status = m_port.endCheckedBlock();
						updateStatus(status);
						if (true == status.offline) {
							throw new StarIOPortException("printer offline");
						}
					}
				} catch (StarIOPortException exception) {
					if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
							JposConst.JPOS_PS_OFF != getPowerState()) {
						setPowerState(JposConst.JPOS_PS_OFF);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
					}
					throw new JposException(
							JposConst.JPOS_E_NOHARDWARE,
					"This print operation failed because device communication failed.");
				}	        
			}
			// Reached only when every step succeeded; the output thread reads this flag when
			// stopping.
			m_lastOutputResult = true;
		}
	}

	/**
	 * Polls the printer outside a print job, both from the status thread and after a write stall,
	 * and holds the port monitor so it never interleaves with outputData. Power and cached-status
	 * handling match outputData, and this method alone also leaves the error state when the
	 * printer is healthy.
	 */
	protected void updateStatus() throws JposException {
		synchronized (m_port) {
			// get status.
			StarPrinterStatus status = null;
			try {
				status = m_port.retreiveStatus();
			} catch (StarIOPortException exception) {
				if (JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
						JposConst.JPOS_PS_OFF != getPowerState()) {
					setPowerState(JposConst.JPOS_PS_OFF);
					addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));
				}
				throw new JposException(
						JposConst.JPOS_E_NOHARDWARE,
				"This print operation failed because device communication failed.");
			}

			// Control Power State
			if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
				if (true == status.offline) {
					if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
						setPowerState(JposConst.JPOS_PS_OFFLINE);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
					}
				} else {
					if (JposConst.JPOS_PS_OFF == getPowerState()) {
						setPowerState(JposConst.JPOS_PS_OFFLINE);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
					}
				}
			}

			// Control cachedStatus
			try {
				// updateStatus(status) throws for an open cover or empty paper; the finally block
				// still applies the power-online transition and the error-state exit before that
				// exception propagates.
				updateStatus(status);
			} finally {

				if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
					if (false == status.offline) {
						if (JposConst.JPOS_PS_ONLINE != getPowerState()) {
							setPowerState(JposConst.JPOS_PS_ONLINE);
							addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
						}
					}
				} 


				// Leave the error state once the printer reports no error
				if( ( !status.offline ) && 
						( ! status.coverOpen) &&  
						( ! status.receiptPaperNearEmptyInner) && 
						( ! status.receiptPaperEmpty) &&
						( ! status.receiveBufferOverflow) &&
						( JposConst.JPOS_S_ERROR == getState()) ) {
					// All five flags must be clear and the service must be in JPOS_S_ERROR; a
					// printer that reports only near-empty paper, for example, keeps the error
					// state.
					setErrorLevel(
							POSPrinterConst.PTR_EL_NONE,
							POSPrinterConst.PTR_S_RECEIPT,
							""
					);
					setServiceState(JposConst.JPOS_S_IDLE);
				}
			}
		}
	}

	/**
	 * Applies one status reading under the m_cachedStatus monitor: power transitions when
	 * notification is on, a swap of m_cachedStatus, and StatusUpdateEvents for each change against
	 * the previous reading. Only edges produce events, so a cover that opens gives one COVER_OPEN
	 * and later readings with it still open give none. Finally it throws JPOS_E_EXTENDED for an
	 * open cover, or else for empty paper, after the cache and events are already updated.
	 */
	protected void updateStatus(StarPrinterStatus status) throws JposException {
		StarPrinterStatus previousStatus;

		synchronized (m_cachedStatus) {
			// Control Power State
			if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
				if (true == status.offline) {
					if (JposConst.JPOS_PS_OFFLINE != getPowerState()) {
						setPowerState(JposConst.JPOS_PS_OFFLINE);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
					}
				} else {
					if (JposConst.JPOS_PS_ONLINE != getPowerState()) {
						setPowerState(JposConst.JPOS_PS_ONLINE);
						addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
					}
				}
			}

			// Control cachedStatus
			previousStatus = m_cachedStatus[0];
			m_cachedStatus[0] = status;

			if (true == status.coverOpen) {
				if (false == previousStatus.coverOpen) {
					addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OPEN));
				}
			} else {
				if (true == previousStatus.coverOpen) {
					addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_COVER_OK));
				}
			}

			// Empty outranks near-empty: going from empty to near-empty queues NEAREMPTY, from
			// near-empty to empty queues EMPTY, and from either to neither queues PAPEROK.
			if (status.receiptPaperEmpty) {
				if (!previousStatus.receiptPaperEmpty) {
					addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_EMPTY));
				}
			} else if (status.receiptPaperNearEmptyInner) {
				if (previousStatus.receiptPaperEmpty || !previousStatus.receiptPaperNearEmptyInner) {
					addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
				}
			} else {
				if ( previousStatus.receiptPaperEmpty || previousStatus.receiptPaperNearEmptyInner ) {
					addEvent(new StatusUpdateEvent(this, POSPrinterConst.PTR_SUE_REC_PAPEROK));
				}				
			}


			if (true == status.coverOpen) {
				throw new JposException(
						JposConst.JPOS_E_EXTENDED,
						POSPrinterConst.JPOS_EPTR_COVER_OPEN,
				"This print request failed because the device's cover is open."
				);
			} else if (true == status.receiptPaperEmpty) {
				throw new JposException(
						JposConst.JPOS_E_EXTENDED,
						POSPrinterConst.JPOS_EPTR_REC_EMPTY,
				"This print request failed because the device is out of paper."
				);
			}
		}
	}

	protected void verifyClaimedState() throws JposException {
		synchronized (m_claimLock) {
			if (false == m_claimLock[0]) {
				throw new JposException(
						JposConst.JPOS_E_NOTCLAIMED,
				"The service is not claimed."
				);
			}
		}
	}

	protected void verifyDeviceEnabledState() throws JposException {
		// The claim check runs first, so an unclaimed service reports JPOS_E_NOTCLAIMED even when
		// it is also disabled.
		verifyClaimedState();
		if (false == m_deviceEnabled) {
			throw new JposException(
					JposConst.JPOS_E_DISABLED,
			"The service is not enabled."
			);
		}
	}

	protected void setServiceState(int state) {
		synchronized (m_serviceState) {
			// Setting the current state again does nothing, so the idle event is never repeated.
			// Any state other than ERROR clears m_errorString, and entering IDLE with
			// m_flagWhenIdle set queues one PTR_SUE_IDLE event and clears the flag.
			if (m_serviceState[0] == state) {
				return;
			}

			m_serviceState[0] = state;

			if ( m_serviceState[0] != JposConst.JPOS_S_ERROR) {
				m_errorString = "";
			}

			if ((JposConst.JPOS_S_IDLE == m_serviceState[0]) && (m_flagWhenIdle)) {
				m_flagWhenIdle = false;
				addEvent(
						new StatusUpdateEvent(
								this,
								POSPrinterConst.PTR_SUE_IDLE
						)
				);
			}
		}
	}

	protected void addAsyncOutput(List data) throws JposException {
		synchronized (m_asyncOutputLock) {
			// After id 9999 the next is 10000, and the one after that wraps to 1 because the
			// counter is reset to 0 before incrementing. The job is queued, the service is marked
			// busy, and notifyAll wakes the output thread.
			if (9999 < m_outputId) { m_outputId = 0; }
			m_outputId++;
			m_asyncOutputQueue.add(
					new AsyncOutputDataStruct(
						data, 
						m_outputId
					)
			);
			setServiceState(JposConst.JPOS_S_BUSY);
			m_asyncOutputLock.notifyAll();
		}
	}

	/**
	 * Waits for a job the same way the output thread does and returns the head without removing
	 * it; null means the thread was interrupted or the service is being disabled. A caller that
	 * prints the job must then call firstAsyncOutputProcessed to remove it.
	 */
	protected AsyncOutputDataStruct retreiveAsyncOutputOrDie() {
		synchronized (m_asyncOutputLock) {
			while (
					(true == m_asyncOutputQueue.isEmpty() || 
					true == m_clearOutputPending) && 
					true == m_outputThreadLife
					) {
				try {
					m_asyncOutputLock.wait();
				} catch (InterruptedException interrupted) {
					return null;
				}
			}
			if (false == m_outputThreadLife) {
				return null;
			}
			m_processingAsyncOutput = true;
			return (AsyncOutputDataStruct)m_asyncOutputQueue.get(0);
		}
	}

	/**
	 * Removes the head job, which must be the one just processed; success queues an
	 * OutputCompleteEvent with its id, while failure removes it silently. The state becomes IDLE
	 * when the queue is empty and BUSY otherwise, and waiters on the output lock are woken. On an
	 * empty queue, remove(0) throws IndexOutOfBoundsException.
	 */
	protected void firstAsyncOutputProcessed(boolean success) {
		synchronized (m_asyncOutputLock) {
			m_processingAsyncOutput = false;
			AsyncOutputDataStruct completedOutput = 
				(AsyncOutputDataStruct)m_asyncOutputQueue.remove(0);

			if (true == success) {
				addEvent(new OutputCompleteEvent(this,completedOutput.getOutputID() ));
			}

			if (m_asyncOutputQueue.isEmpty()) { 
				setServiceState(JposConst.JPOS_S_IDLE);
			} else {
				setServiceState(JposConst.JPOS_S_BUSY);
			}

			m_asyncOutputLock.notifyAll();
		}
	}

	/**
	 * Appends to the FIFO queue and wakes the event thread; delivery happens later on that thread,
	 * so callers never run listener code themselves.
	 */
	protected void addEvent(JposEvent event) {
		synchronized (m_eventLock) {
			m_eventQueue.add(event);
			m_eventLock.notifyAll();
		}
	}

	/**
	 * Builds the health-check text with UnifiedPOS escape sequences (ESC|N to reset, then bold,
	 * underline, reverse, double size and alignment), which callers pass to parseEscapeSequences
	 * for the chosen station.
	 */
	protected String getCheckHealthData() {
		StringBuffer printDataBuff = new StringBuffer();

		printDataBuff.append("");
		printDataBuff.append("" + m_modelName + " - CheckHealth" + (char)0x0a);	
		printDataBuff.append("");
		printDataBuff.append((char)0x0a);		// LF
		printDataBuff.append("\033|N" + "\033|bC" + "bold" + '\n');
		printDataBuff.append("\033|N" + "\033|uC" + "underline" + '\n');
		printDataBuff.append("\033|N" + "\033|rvC" + "reverse" + '\n');
		printDataBuff.append("");
		printDataBuff.append("");
		printDataBuff.append("\033|N" + "\033|4C" + "2x wide 2x high" + '\n');
		printDataBuff.append("\033|N" + "\033|cA" + "center alignment" + '\n');
		printDataBuff.append("\033|N" + "\033|rA" + "right aligment" + '\n');
		printDataBuff.append("\033|N" + "normal" + '\n');

		printDataBuff.append("");
		return printDataBuff.toString();
	}

	protected void setErrorLevel(int errorLevel, int errorStation, String errorString) {
		synchronized (m_serviceState) {
			// A level other than PTR_EL_NONE moves the service to JPOS_S_ERROR; PTR_EL_NONE leaves
			// the state unchanged, so callers must leave the error state themselves. The nested
			// setServiceState call locks the same monitor, which is allowed because Java monitors
			// are reentrant.
			if( POSPrinterConst.PTR_EL_NONE != errorLevel ) {
				setServiceState(JposConst.JPOS_S_ERROR);
			}
			m_errorLevel = errorLevel;
			m_errorStation = errorStation;
			m_errorString = errorString;
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Handles the dialog button on the Swing event thread: prints the test text on the
		// selected station through outputData and shows the outcome in the text field, either
		// JPOS_SUCCESS or the name of the JavaPOS error code. The receipt is printed with station
		// 0, as on the single-station path of checkHealth.
		if( true == e.getSource().equals( button ) ){
			List<byte[]> checkHealthData = new ArrayList<byte[]>();
			try {
				verifyDeviceEnabledState();
				if (true == radio2.isSelected()) {
					//RECEIPT
					m_checkHealthText += "  checking receipt station...\n";
					checkHealthData =
						m_recPrintMethods.parseEscapeSequences(
								0,
								getCheckHealthData(),
								false
								);
					outputData(checkHealthData);				
				} else if (true == radio3.isSelected()) {
					//SLIP
					m_checkHealthText += "  checking slip station...\n";
					outputData(m_slpPrintMethods.parseEscapeSequences(POSPrinterConst.PTR_S_SLIP, getCheckHealthData(), false));
				}

			} catch (JposException exception) {
				m_checkHealthText += "    failure - " + exception.getMessage() + "\n";
				m_checkHealthText += "aborted!\n";
				// Maps the error code to its constant name; JPOS_E_EXTENDED is resolved further
				// through the extended code, and an unknown code shows a generic message.
				switch(exception.getErrorCode()){
				case JposConst.JPOS_SUCCESS:    textField.setText( "JPOS_SUCCESS" );
				break;
				case JposConst.JPOS_E_CLOSED:	textField.setText( "JPOS_E_CLOSED" );
				break;
				case JposConst.JPOS_E_CLAIMED:	textField.setText( "JPOS_E_CLAIMED" );
				break;
				case JposConst.JPOS_E_NOTCLAIMED:
				textField.setText( "JPOS_E_NOTCLAIMED" );
				break;
				case JposConst.JPOS_E_NOSERVICE:
				textField.setText( "JPOS_E_NOSERVICE" );
				break;
				case JposConst.JPOS_E_DISABLED:	textField.setText( "JPOS_E_DISABLED" );
				break;
				case JposConst.JPOS_E_ILLEGAL:	textField.setText( "JPOS_E_ILLEGAL" );
				break;
				case JposConst.JPOS_E_NOHARDWARE:
				textField.setText( "JPOS_E_NOHARDWARE" );
				break;
				case JposConst.JPOS_E_OFFLINE:	textField.setText( "JPOS_E_OFFLINE" );
				break;
				case JposConst.JPOS_E_NOEXIST:	textField.setText( "JPOS_E_NOEXIST" );
				break;
				case JposConst.JPOS_E_EXISTS:	textField.setText( "JPOS_E_EXISTS" );
				break;
				case JposConst.JPOS_E_FAILURE:	textField.setText( "JPOS_E_FAILURE" );
				break;
				case JposConst.JPOS_E_TIMEOUT:
				textField.setText( "JPOS_E_TIMEOUT" );
				break;
				case JposConst.JPOS_E_BUSY:		textField.setText( "JPOS_E_BUSY" );
				break;
				case JposConst.JPOS_E_EXTENDED:
					switch(exception.getErrorCodeExtended()){
					case POSPrinterConst.JPOS_EPTR_COVER_OPEN:
					textField.setText( "JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)" );
					break;
					case POSPrinterConst.JPOS_EPTR_JRN_EMPTY:
					textField.setText( "JPOS_E_EXTENDED(JPOS_EPTR_JRN_EMPTY)" );
					break;
					case POSPrinterConst.JPOS_EPTR_REC_EMPTY:
					textField.setText( "JPOS_E_EXTENDED(JPOS_EPTR_REC_EMPTY)" );
					break;
					case POSPrinterConst.JPOS_EPTR_SLP_EMPTY:
					textField.setText( "JPOS_E_EXTENDED(JPOS_EPTR_SLP_EMPTY)" );
					break;
					default:						textField.setText( "ResultCode Error !?" );
					}
				break;
				default:						textField.setText( "ResultCode Error !?" );
				}
				// Returning here skips the success text below.
				return;
			}
			m_checkHealthText += "    success!\n";
			textField.setText( "JPOS_SUCCESS" );
		}
	}
}
