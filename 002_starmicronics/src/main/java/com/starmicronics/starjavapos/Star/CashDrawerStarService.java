/*
 * Implements a JavaPOS cash drawer service that drives the drawer through a printer port opened
 * with StarIOPort. The constructor reads the port and timing settings from the JposEntry, open
 * moves the state to idle, and claim and release share a flag through the boolean array passed in.
 * Enabling opens the port, seeds the cached status and starts two threads: the status thread calls
 * updateStatus about once a second, which caches the latest StarPrinterStatus, tracks power state
 * and queues StatusUpdateEvents, and the event thread hands queued events to the callbacks unless
 * events are frozen. openDrawer writes a kick command and, when status reporting is on, polls
 * until the drawer reads open, while waitForDrawerClose waits on the cached status. Disabling
 * stops both threads and then releases the port.
 */
package com.starmicronics.starjavapos.Star;

import static jpos.CashDrawerConst.*;
import static jpos.JposConst.*;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.utility.OutputDataSet;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

public class CashDrawerStarService implements CashDrawerService113, ActionListener
{
  // Instance variables
  private boolean                  m_deviceEnabled;
  /**
   * One-element arrays let the value change while the array object serves as its own lock; the
   * state starts closed and open() moves it to idle.
   */
  private int[]                    m_serviceState     = new int[] {JPOS_S_CLOSED};
  /**
   * Only JPOS_PN_DISABLED or JPOS_PN_ENABLED are stored here, and updateStatus changes the power
   * state and queues power events only while this is enabled.
   */
  private int[]                    m_powerNotifyEnabled = new int[] {JPOS_PN_DISABLED};
  /**
   * Changed only through setPowerState from updateStatus, so it stays unknown while power notify
   * is disabled.
   */
  private int[]                    m_powerState       = new int[] {JPOS_PS_UNKNOWN};
  private int                      m_errorLevel; 
  private int                      m_errorStation;
  private String                   m_errorString;
  /**
   * Holds the success message or the exception message from the last checkHealth run or
   * interactive button press.
   */
  private String                   m_checkHealthText   = "";
  // Star port
  private StarIOPort               m_port;
  private String                   m_portName;
  /**
   * The constructor always appends the PrinterDriver option to this before the port is opened.
   */
  private String                   m_portSettings;
  /**
   * Passed to StarIOPort.getPort when the device is enabled; defaults to 5000 ms unless
   * ioTimeoutMillis is configured as an Integer.
   */
  private int                      m_ioTimeoutMillis   = 5000;
  /**
   * In openDrawer this bounds both the time allowed without write progress and how long it polls
   * for the drawer to read open; defaults to 10000 ms.
   */
  private int                      m_ioProgressTimeout = 10000;
  // Event callbacks
  private EventCallbacks           m_eventCallbacks;                          // The event callbacks for this service.
  /**
   * Guards m_eventQueue, m_freezeEvents and m_eventThreadLife; notifyAll on it wakes the event
   * thread after any of them changes.
   */
  private Object                   m_eventLock        = new Object();         // A lock for the event queue.
  /**
   * Works as a FIFO: addEvent appends at the end and EventServer removes index 0.
   */
  private Vector                   m_eventQueue       = new Vector();         // The event queue.
  private boolean                  m_freezeEvents;                            // The freeze events state.
  /**
   * Cleared by setDeviceEnabled(false) so EventServer returns at its next check.
   */
  private boolean                  m_eventThreadLife  = true;                 // The lifetime of the event thread.
  private Thread                   m_eventThread;                             // The event thread.
  // Status management
  private Object                   m_statusLock       = new Object();         // A lock for the status.
  private boolean                  m_statusThreadLife = true;                 // The lifetime of the status thread.
  private Thread                   m_statusThread;                            // The status thread.
  /**
   * Element 0 is the most recent status read; updateStatus replaces it and notifies on the array,
   * which wakes waitForDrawerClose. The initial empty status is replaced when the device is
   * enabled.
   */
  private StarPrinterStatus[]      m_cachedStatus     = new StarPrinterStatus[] {new StarPrinterStatus()}; // The cached status of the device.
  // Non-standard Configuration Properties
  protected boolean                m_controlPrimaryDrawer  = true;
  /**
   * Milliseconds; drawerOpenCommand divides each width by 10 before the byte cast, so 200 becomes
   * 20, and the cast keeps only the low eight bits, so 2560 becomes 0.
   */
  protected long                   m_firePulseWidth        = 200;
  protected long                   m_sleepPulseWidth       = 200;
  /**
   * When false, getDrawerOpened always reports closed, openDrawer returns right after writing,
   * waitForDrawerClose returns at once and no drawer events are queued.
   */
  private boolean                  m_capStatus             = false;
  /**
   * Polarity of the compulsionSwitch bit: when true the bit set means open, when false the bit
   * clear means open.
   */
  private boolean                  m_signalLevelHighWhenDrawerOpen = true;
  
  /**
   * Supplied by the caller; element 0 is the claim flag and the array itself is the lock and wait
   * monitor for claim and release.
   */
  private boolean[]                m_claimLock;                          

  /**
   * Created by the interactive checkHealth dialog; actionPerformed compares the event source with
   * button and writes the result into textField.
   */
  JButton button;
  JTextField textField;

  /**
   * Required properties missing or not of type String throw JPOS_E_NOSERVICE. Optional properties
   * are applied only when present with the exact boxed type, otherwise the default stays; for
   * example, firePulseWidth stored as an Integer is ignored because Long is required.
   */
  public CashDrawerStarService(JposEntry entry, boolean[] claimLock) throws JposException
  {
    // ensure the portName property exists.
    if (false == entry.hasPropertyWithName("portName")
      || entry.getPropertyType("portName") != String.class)
    {
      throw new JposException(JPOS_E_NOSERVICE, "A required configuration property (\"portName\" of type String) is missing.");
    }
    m_portName = (String)entry.getPropertyValue("portName");
    
    if (false == entry.hasPropertyWithName("portSettings")
      || entry.getPropertyType("portSettings") != String.class)
    {
      throw new JposException(JPOS_E_NOSERVICE, "A required configuration property (\"portSettings\" of type String) is missing.");
    }
    m_portSettings = (String)entry.getPropertyValue("portSettings");
    
    // For example, "" becomes "PrinterDriver" and "9600" becomes "9600;PrinterDriver".
    if (m_portSettings.equals("")){
     m_portSettings = "PrinterDriver";
     }
    else{
     m_portSettings = m_portSettings + ";PrinterDriver";
     }

    // Get additional non-standard configuration properties.
    if (true == entry.hasPropertyWithName("ioTimeoutMillis")
      && entry.getPropertyType("ioTimeoutMillis") == Integer.class)
    {
      m_ioTimeoutMillis = ((Integer)entry.getPropertyValue(
        "ioTimeoutMillis")).intValue();
    }

    if (true == entry.hasPropertyWithName("ioProgressTimeout")
      && entry.getPropertyType("ioProgressTimeout") == Integer.class)
    {
      m_ioProgressTimeout = ((Integer)entry.getPropertyValue(
        "ioProgressTimeout")).intValue();
    }

    if (true == entry.hasPropertyWithName("controlPrimaryDrawer")
        && entry.getPropertyType("controlPrimaryDrawer") == Boolean.class)
    {
      m_controlPrimaryDrawer = ((Boolean)entry.getPropertyValue(
        "controlPrimaryDrawer")).booleanValue();
    }
    
    if (true == entry.hasPropertyWithName("firePulseWidth")
        && entry.getPropertyType("firePulseWidth") == Long.class)
    {
      m_firePulseWidth = ((Long)entry.getPropertyValue("firePulseWidth")).longValue();
    }

    if (true == entry.hasPropertyWithName("sleepPulseWidth")
        && entry.getPropertyType("sleepPulseWidth") == Long.class)
    {
      m_sleepPulseWidth = ((Long)entry.getPropertyValue("sleepPulseWidth")).longValue();
    }
    
    if (true == entry.hasPropertyWithName("capStatus")
        && entry.getPropertyType("capStatus") == Boolean.class)
    {
      m_capStatus = ((Boolean)entry.getPropertyValue("capStatus")).booleanValue();
    }

    if (true == entry.hasPropertyWithName("signalLevelHighWhenDrawerOpen")
        && entry.getPropertyType("signalLevelHighWhenDrawerOpen") == Boolean.class)
    {
      m_signalLevelHighWhenDrawerOpen = ((Boolean)entry.getPropertyValue("signalLevelHighWhenDrawerOpen")).booleanValue();
    }
    
    m_claimLock = claimLock;
  }

  /**
   * Closes the service when the object is collected, ignoring any failure, including the busy
   * error close throws outside the idle state.
   */
  protected void finalize()
  {
    try { close(); } catch (Exception e) {}
  }

  // private method
  private void verifyClaimedState() throws JposException
  {
    // Reads the claim flag under the same lock that claim and release use.
    synchronized (m_claimLock) {
      // Make sure the service is claimed.
      if (false == m_claimLock[0])
        throw new JposException(JPOS_E_NOTCLAIMED, "The service is not claimed.");
    }
  }

  // private method
  private void verifyEnabledState() throws JposException
  {
    // Checks only enablement, not the claim, so drawer operations work on an enabled but unclaimed
    // service.
    if (false == m_deviceEnabled)
      throw new JposException(JPOS_E_DISABLED, "The service is not enabled.");
  }

  // Functional methods - Device Control
  public synchronized void close() throws JposException
  {
    // Only an idle service may close. Disabling stops both threads and releases the port, and
    // release clears the claim; their errors are ignored so close still completes when the service
    // was never enabled or claimed.
    if (JPOS_S_IDLE == getState()) {
      try { setDeviceEnabled(false); } catch (JposException e) {};
      try { release(); } catch (JposException e) {};
      // Releases any port still held after the steps above.
      if (null != m_port) {
        StarIOPort.releasePort(m_port);
        m_port = null;
      }

      // update the state
      synchronized (m_serviceState) {
        m_serviceState[0] = JPOS_S_CLOSED;
      }
    } else {
      throw new JposException(JPOS_E_BUSY, "This request is illegal because the service is busy processing asynchronous output.");
    }
  }

  /**
   * Requires an enabled device. The external level opens the drawer and records the outcome,
   * rethrowing any failure; the interactive level shows a modal dialog whose button runs
   * actionPerformed; every other level is rejected as illegal.
   */
  public void checkHealth(int level) throws JposException
  {
    verifyEnabledState();

    if (JPOS_CH_EXTERNAL == level)
    {
    	try {
    		openDrawer();
    		m_checkHealthText = "The execution of checkHealth succeeded.";
    	}
    	catch(JposException e) {
    		m_checkHealthText = e.getMessage();
    		throw e;
    	}
    
    } else if (JPOS_CH_INTERACTIVE == level) {
			// A hidden owner frame, iconified, zero-sized and undecorated, so that only the dialog
			// appears.
			JFrame frame = new JFrame("JavaPOS POSPrinter");
			frame.setState(Frame.ICONIFIED);
			frame.setExtendedState(Frame.ICONIFIED);
			frame.setBounds(0, 0, 0, 0);
			frame.setResizable(false);
			frame.setUndecorated(true);

			try {
				// A look-and-feel failure is printed and ignored; the dialog still shows with the
				// default look.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
			e.printStackTrace();
			}   

			// The true argument makes the dialog modal, so setVisible(true) below blocks until the
			// user closes it.
			JDialog dialog = new JDialog(frame, "JavaPOS CashDrawer", true);
			dialog.setSize(350,110);
			dialog.setResizable(false); 
			Rectangle bounds = dialog.getGraphicsConfiguration().getBounds();
			// Centers the dialog; on a 1920x1080 screen at 0,0 it is placed at x = 960 - 175 = 785
			// and y = 540 - 55 = 485.
			dialog.setLocation(bounds.x + bounds.width/2 - dialog.getSize().width/2, bounds.y + bounds.height/2 - dialog.getSize().height/2);
      Container pane = dialog.getContentPane();

      JPanel p1 = new JPanel();
      button = new JButton("CheckHealth");
      button.setPreferredSize(new Dimension(323,28));
      button.addActionListener(this);
      p1.add(button);
      // Making it the default button lets Enter run the check.
      dialog.getRootPane().setDefaultButton(button);
      pane.add(p1, BorderLayout.CENTER);

      JPanel p2 = new JPanel();
      textField = new JTextField("");
      textField.setPreferredSize(new Dimension(323,26));
      textField.setEditable(false);
      p2.add(textField);
      pane.add(p2, BorderLayout.PAGE_END);

      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.pack();
		  frame.setVisible(false);
		  // Blocks here until the dialog is closed; the dialog is then hidden and the owner frame
		  // disposed.
		  dialog.setVisible(true);
		  dialog.hide();
			frame.dispose();
    } else {
      throw new JposException(JPOS_E_ILLEGAL,
        "This request failed because the specified checkHealth level is unsupported.");
    }
  }

  public String getCheckHealthText() throws JposException
  {
    return m_checkHealthText;
  }

  public boolean getClaimed() throws JposException
  {
    // Shares the lock with claim and release so the flag is never read mid-update.
    synchronized (m_claimLock) {
      return m_claimLock[0];
    }
  }

  public synchronized void claim(int timeout) throws JposException
  {
    // Timeouts below -1 are rejected. Exactly -1 (JPOS_FOREVER) waits until the claim is free.
    if (JPOS_FOREVER > timeout) {
      throw new JposException(JPOS_E_ILLEGAL, "The claim operation was aborted because an invalid timeout parameter was specified.");
    }

    // Do not proceed unless the claim lock is available within the specified timeout.
    synchronized (m_claimLock) {
      // Wait only while another claim holds the lock and time remains. Each wait takes the time
      // actually spent off the remaining timeout. A timeout of 0 skips the wait, so an
      // already-held claim fails at once with JPOS_E_TIMEOUT; JPOS_FOREVER waits without limit.
      while (true == m_claimLock[0]  && (0 < timeout || JPOS_FOREVER == timeout)) {
        try {
          long ms = System.currentTimeMillis();
          m_claimLock.wait((JPOS_FOREVER == timeout) ? 0 : timeout);
          // subtract the time actually waited from the remaining timeout
          ms = System.currentTimeMillis() - ms;
          if (JPOS_FOREVER == timeout) {
            continue;  // no limit to count down
          } else if (ms > timeout) {
            timeout = 0;
          } else {
            timeout -= ms;
          }
        } catch (InterruptedException e) {
          throw new JposException(JPOS_E_ILLEGAL, "The claim operation was aborted because of thread interruption.");
        }
      }

      // The flag is still set only if the wait ran out; for example, with a timeout of 500, a wait
      // that returns after 520 ms sets timeout to 0, the loop ends and JPOS_E_TIMEOUT is thrown.
      if (false != m_claimLock[0]) {
        throw new JposException(JPOS_E_TIMEOUT, "The claim operation timed out");
      }

      // release clears this flag and calls notifyAll, waking any claim blocked in the loop above.
      m_claimLock[0] = true;
    }
  }

  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException
  {
    // The claim and enable checks run first, so their errors take precedence over the
    // unsupported-function error.
    verifyClaimedState();
    verifyEnabledState();
    throw new JposException(JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
  }

  public synchronized void deleteInstance() throws JposException
  {
    // Delegates to close and ignores its errors, including busy.
    try { close(); } catch (JposException e) {};
  }

  public boolean getDeviceEnabled() throws JposException
  {
    return m_deviceEnabled;
  }

  public void setDeviceEnabled(boolean deviceEnabled) throws JposException
  {
    // Setting the current value again does nothing.
    if (deviceEnabled == m_deviceEnabled) {
      return;

    } else if (true == deviceEnabled) {  // on
      // Open the port and retrieve a status
      try {
        // The status read right after opening seeds the cache, so the first updateStatus compares
        // against a real status and does not report the drawer's initial state as a change.
        m_port = StarIOPort.getPort(m_portName,m_portSettings,m_ioTimeoutMillis);
        m_cachedStatus[0] = m_port.retreiveStatus();
      } catch (StarIOPortException e) {
        // On failure the port is released and the device stays disabled.
        if (null != m_port) {
          StarIOPort.releasePort(m_port);
          m_port = null;
        }
        throw new JposException(JPOS_E_NOHARDWARE, "The device communications channel could not be opened, chech the device and retry.");
      }

      // start the event thread
      if (null != m_eventThread) return;
      // Reset to true because disabling cleared it.
      m_eventThreadLife = true;
      m_eventThread = new Thread(new EventServer());
      m_eventThread.start();

      // start the status thread
      if (null != m_statusThread) return;
      m_statusThreadLife = true;
      m_statusThread = new Thread(new StatusServer());
      m_statusThread.start();

      // update the status
      m_deviceEnabled = true;

    } else {  // off
      // stop the status thread
      synchronized (m_statusLock) {
        // Clearing the flag and notifying makes the status thread leave its wait and return at its
        // next check.
        m_statusThreadLife = false;
        m_statusLock.notifyAll();
      }
      // Joining waits for any updateStatus in progress to finish before the port is released; the
      // field is nulled even if the join is interrupted.
      try { m_statusThread.join(); } catch (InterruptedException e) {} finally { m_statusThread = null; }

      // stop the event thread
      synchronized (m_eventLock) {
        // The event thread returns once this is false, even with events still queued; those remain
        // queued until the thread is started again.
        m_eventThreadLife = false;
        m_eventLock.notifyAll();
      }
      try { m_eventThread.join(); } catch (InterruptedException e) {} finally { m_eventThread = null; }

      // close the port
      StarIOPort.releasePort(m_port);
      m_port = null;

      // update the status
      m_deviceEnabled = false;
    }
  }

  public synchronized void open(String logicalName, EventCallbacks cb) throws JposException
  {
    // The event thread delivers events through these callbacks.
    m_eventCallbacks = cb;

    // update the status
    synchronized (m_serviceState) {
      m_serviceState[0] = JPOS_S_IDLE;
    }
  }

  public synchronized void release() throws JposException
  {
    // A claimed service is disabled before the flag clears, and notifyAll wakes claim calls
    // waiting for the lock; an unclaimed service gets JPOS_E_ILLEGAL.
    synchronized (m_claimLock) {
      if (false != m_claimLock[0]) {
       setDeviceEnabled(false);
        m_claimLock[0] = false;
        m_claimLock.notifyAll();
      } else {
        throw new JposException(JPOS_E_ILLEGAL, "This request is illegal because the service is not already claimed.");
      }
    }
  }

  // Get-only Properties
  public boolean getCapStatus() throws JposException
  {
    return m_capStatus;
  }

  public int getCapPowerReporting() throws JposException
  {
    return JPOS_PR_ADVANCED;
  }

  public boolean getCapStatusMultiDrawerDetect() throws JposException
  {
    return false;
  }
  
  public boolean getCapStatisticsReporting() throws JposException
  {
    return false;
  }
  
  public boolean getCapUpdateStatistics() throws JposException
  {
    return false;
  }
  
  public boolean getCapCompareFirmwareVersion() throws JposException
  {
    return false;
  }
  
  public boolean getCapUpdateFirmware() throws JposException
  {
    return false;
  }

  public int getDeviceServiceVersion() throws JposException
  {
    return 1013016;
  }
  
  public boolean getFreezeEvents() throws JposException
  {
    synchronized (m_eventLock) {
      return m_freezeEvents;
    }
  }

  public void setFreezeEvents(boolean freezeEvents) throws JposException
  {
    // notifyAll lets the event thread resume once events are unfrozen; while frozen, queued events
    // wait in order.
    synchronized (m_eventLock) {
      m_freezeEvents = freezeEvents;
      m_eventLock.notifyAll();
    }
  }

  public String getDeviceServiceDescription() throws JposException
  {
    return "Star Micronics JavaPOS CashDrawer Service Driver";
  }

  public String getPhysicalDeviceDescription() throws JposException
  {
    return "Printer controlled cash drawer";
  }

  public String getPhysicalDeviceName() throws JposException
  {
    return "Star Micronics Cash Drawer Controller";
  }
  
  public int getState() throws JposException
  {
    synchronized (m_serviceState) {
      return m_serviceState[0];
    }
  }

  // Cash drawer specific functionality
  public boolean getDrawerOpened() throws JposException
  {
    // Requires an enabled device and returns a value derived from the cached status, not a fresh
    // read, so it is only as current as the last updateStatus, which the status thread runs about
    // once a second and openDrawer also calls.
    verifyEnabledState();

    if (false == m_capStatus) {
      return false;
    }

    // Get the current status
    synchronized (m_cachedStatus) {
      // With high-when-open polarity the switch bit set means open; otherwise the bit clear means
      // open.
      if (true == m_signalLevelHighWhenDrawerOpen) {
        if (true == m_cachedStatus[0].compulsionSwitch) {
          return true;
        } else {
          return false;
        }

      } else {
        if (false == m_cachedStatus[0].compulsionSwitch) {
          return true;
        } else {
          return false;
        }
      }
    }
  }
  
  public int getPowerState() throws JposException
  {
    synchronized (m_powerState) {
      return m_powerState[0];
    }
  }
  // property power state mutator.
  // locks: POWER_STATE
  private void setPowerState(int powerState)
  {
    // Notifying on the array lets any thread waiting on it see the new power state.
    synchronized (m_powerState) {
      m_powerState[0] = powerState;
      m_powerState.notifyAll();
    }
  }

  public int getPowerNotify() throws JposException
  {
    synchronized (m_powerNotifyEnabled) {
      return m_powerNotifyEnabled[0];
    }
  }

  public void setPowerNotify(int powerNotify) throws JposException
  {
    // Power notify can change only while the device is disabled.
    if (true == m_deviceEnabled) {
      throw new JposException(JPOS_E_ILLEGAL, "This request is illegal because the deviceEnabled is true.");
    }
    
    if (JPOS_PN_DISABLED != powerNotify && JPOS_PN_ENABLED != powerNotify) {
      throw new JposException(JPOS_E_ILLEGAL, "This request is illegal because the powerNotify parameter is unsupported.");
    }

    synchronized (m_powerNotifyEnabled) {
      m_powerNotifyEnabled[0] = powerNotify;
    }
  }
  
  /**
   * The drawer kick: the pulse on the primary drawer, or the secondary drawer's command.
   */
  protected byte[] drawerOpenCommand()
  {
    // Builds a new array on each call; the primary form is 13 bytes and carries the two pulse
    // widths, and the secondary form is 9 bytes.
    byte[] data = null;
    if (true == m_controlPrimaryDrawer) {
      // With both widths at the 200 ms default, the pulse and hold bytes are each 20.
      data = new byte[] {
        0x1b, 0x07,
        (byte)(m_firePulseWidth / 10), // pulse
        (byte)(m_sleepPulseWidth / 10), // hold
        0x07,
        0x1b, 'B',
        (byte) 0x1B, (byte) 0x1F, (byte) 0x70, 0x03, 0x00, 0x00,
      };
    } else {
      data = new byte[] {
          0x1a,
          (byte) 0x1B, 'B',
          (byte) 0x1B, (byte) 0x1F, (byte) 0x70, 0x03, 0x00, 0x00,
      };
    }
    return data;
  }

  public void openDrawer() throws JposException
  {
    // Holds the port lock while refreshing status and writing, so the status thread cannot read
    // status in the middle of the write.
    verifyEnabledState();

    // Print the command
    synchronized (m_port) {
      // Discover the printer condition before printing.
      updateStatus();
      // The power state changes only when power notify is enabled, so with notify disabled it
      // stays unknown and neither check throws; a failed status read already threw
      // JPOS_E_NOHARDWARE inside updateStatus.
      if (JPOS_PS_OFFLINE == getPowerState()) {
        throw new JposException(JPOS_E_OFFLINE, "This print operation failed because the device is offline.");
      } else if (JPOS_PS_OFF == getPowerState()) {
        throw new JposException(JPOS_E_NOHARDWARE, "This print operation failed because the device is off.");
      }

        byte[] data = drawerOpenCommand();
        OutputDataSet ds = new OutputDataSet();
        ds.addOutputData(data);
        try {
          // Writes each chunk until all its bytes are sent, resetting the clock whenever a write
          // makes progress; for example, 13 bytes sent as 8 and then 5 finish, while no progress
          // for m_ioProgressTimeout ms ends the loop.
          for (int i = 0; i < ds.getSize(); ++i) {
            byte[] bytes = ds.getOutputData(i);
            int pos = 0;
            long lastTime = System.currentTimeMillis();
  
            while (System.currentTimeMillis() - lastTime < m_ioProgressTimeout && pos < bytes.length) {
              int len = m_port.writePort(bytes, pos, bytes.length - pos);
              pos += len;
              if (0 != len) {
                // only update the time if we were able to print at least one byte
                lastTime = System.currentTimeMillis();
              }
            }
  
            // Check to see if the data was transmitted.
            if (pos < bytes.length) {
              // Refreshes status before reporting the timeout, so the power state and any power
              // event reflect the failure.
              updateStatus();
              throw new JposException(JPOS_E_TIMEOUT);
            }
          }
        } catch (StarIOPortException e) {
          // update the status
          updateStatus();
          throw new JposException(JPOS_E_TIMEOUT);
        }
    }
    
    // Polls outside the port lock. Each pass refreshes status and sleeps for the rest of a 100 ms
    // interval; a status read taking 30 ms leaves a 70 ms sleep. After m_ioProgressTimeout ms the
    // loop breaks and the method returns normally even if the drawer never read open.
    if (false == m_capStatus) {
      return;
    } else {
      long openWait = System.currentTimeMillis();
      while (true) {
        final long startTime = System.currentTimeMillis();
        updateStatus();
        if (true == getDrawerOpened()) {
          return;
        } else {
          final long interval = 100;
          final long delay = interval + startTime - System.currentTimeMillis();
          if (0 < delay) {
            try {
              Thread.sleep(delay);
            } catch (Exception e) {
              throw new JposException(JPOS_E_FAILURE);
            }
          }
        }
        if ((System.currentTimeMillis() - openWait) >= m_ioProgressTimeout) {
          break;
        }
      }
    }
  }

  public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException
  {
    // Waits on the cached-status monitor, which updateStatus notifies on each new status; the
    // one-second bound makes sure the power state is checked at least each second, and OFF or
    // OFFLINE, set only when power notify is enabled, ends the wait with JPOS_E_OFFLINE.
    verifyEnabledState();
    if (false == m_capStatus) {
      // Just return if we can't wait for drawer close
      return;
    } else {
      synchronized(m_cachedStatus) {
        if (true == m_signalLevelHighWhenDrawerOpen) {
          // Returns once the switch bit reads closed under the configured polarity.
          while (true == m_cachedStatus[0].compulsionSwitch) {
            try {
              m_cachedStatus.wait(1000);
            } catch (InterruptedException e) {
              throw new JposException(JPOS_E_ILLEGAL, "This request failed because this thread was interrupted.");
            }
            if (JPOS_PS_OFF == getPowerState() || JPOS_PS_OFFLINE == getPowerState()) {
              throw new JposException(JPOS_E_OFFLINE, "This request failed because because the device is offline.");
            }
          }
        } else {
          while (false == m_cachedStatus[0].compulsionSwitch) {
            try {
              m_cachedStatus.wait(1000);
            } catch (InterruptedException e) {
              throw new JposException(JPOS_E_ILLEGAL, "This request failed because this thread was interrupted.");
            }
            if (JPOS_PS_OFF == getPowerState() || JPOS_PS_OFFLINE == getPowerState()) {
              throw new JposException(JPOS_E_OFFLINE, "This request failed because because the device is offline.");
            }
          }
        }
      }
    }
  }

  // Maintenance and Statistics Methods
  public void resetStatistics(String statisticsBuffer) throws JposException
  {
    // Statistics and firmware requests all check claim and enablement, then fail as unsupported.
    verifyClaimedState();
    verifyEnabledState();
    throw new JposException(JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
  }

  public void retrieveStatistics(String[] statisticsBuffers) throws JposException
  {
    verifyClaimedState();
    verifyEnabledState();
    throw new JposException(JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
  }

  public void updateStatistics(String statisticsBuffer) throws JposException
  {
    verifyClaimedState();
    verifyEnabledState();
    throw new JposException(JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
  }

  public void updateFirmware(String firmwareFileName) throws JposException
  {
    verifyClaimedState();
    verifyEnabledState();
    throw new JposException(JPOS_E_ILLEGAL, "This request failed because this function is not supported.");
  }

  // Direct I/O method - Device Specific
  public void directIO(int command, int[] data, Object object)
    throws JposException
  {
    // Rejects every command without checking claim or enablement.
    throw new JposException(JPOS_E_ILLEGAL, "This request failed because the specified command parameter is unsupported.");
  }
  
  /**
   * Handles action events from the interactive checkHealth dialog.
   */
  public void actionPerformed(ActionEvent ae) {
    // Runs on the Swing event thread while the dialog is open; it opens the drawer and maps a
    // failure's error code to its constant name in the text field, and a code not listed shows a
    // fallback message.
    if (ae.getSource().equals(button)) {
      try {
        verifyEnabledState();
        openDrawer();
        m_checkHealthText = "The execution of checkHealth succeeded.";
      }
      catch (JposException e) {
        m_checkHealthText  = e.getMessage();
        switch (e.getErrorCode()) {
          case JPOS_SUCCESS:
            textField.setText("JPOS_SUCCESS");
            break;
          case JPOS_E_CLOSED:
            textField.setText("JPOS_E_CLOSED");
            break;
          case JPOS_E_CLAIMED:
            textField.setText("JPOS_E_CLAIMED");
            break;
          case JPOS_E_NOTCLAIMED:
            textField.setText("JPOS_E_NOTCLAIMED");
            break;
          case JPOS_E_NOSERVICE:
            textField.setText("JPOS_E_NOSERVICE");
            break;
          case JPOS_E_DISABLED:
            textField.setText("JPOS_E_DISABLED");
            break;
          case JPOS_E_ILLEGAL:
            textField.setText("JPOS_E_ILLEGAL");
            break;
          case JPOS_E_NOHARDWARE:
            textField.setText("JPOS_E_NOHARDWARE");
            break;
          case JPOS_E_OFFLINE:
            textField.setText("JPOS_E_OFFLINE");
            break;
          case JPOS_E_NOEXIST:
            textField.setText("JPOS_E_NOEXIST");
            break;
          case JPOS_E_EXISTS:
            textField.setText("JPOS_E_EXISTS");
            break;
          case JPOS_E_FAILURE:
            textField.setText("JPOS_E_FAILURE");
            break;
          case JPOS_E_TIMEOUT:
            textField.setText("JPOS_E_TIMEOUT");
            break;
          case JPOS_E_BUSY:
            textField.setText("JPOS_E_BUSY");
            break;
          default:
            textField.setText("ResultCode Error !?");
            break;
        }
        return;
      }
      // Reached only when openDrawer returned without throwing.
      textField.setText("JPOS_SUCCESS");
    }
  }

  /**
   * Waits while events are frozen or the queue is empty and returns once its life flag is cleared
   * or it is interrupted. Each event is removed under the lock but delivered after the lock is
   * released, so a slow callback does not block addEvent; types other than the five listed are
   * dropped.
   */
  private class EventServer implements Runnable
  {
    public void run()
    {
      while (true) {
        JposEvent event = null;
        synchronized (m_eventLock) {
          while ((true == m_freezeEvents || true == m_eventQueue.isEmpty())
              && true == m_eventThreadLife)
          {
            try {
              m_eventLock.wait();
            } catch (InterruptedException e) {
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
        } else if (event instanceof OutputCompleteEvent) {
          m_eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)event);
        } else if (event instanceof DataEvent) {
          m_eventCallbacks.fireDataEvent((DataEvent)event);
        } else if (event instanceof ErrorEvent) {
          m_eventCallbacks.fireErrorEvent((ErrorEvent)event);
        } else if (event instanceof DirectIOEvent) {
          m_eventCallbacks.fireDirectIOEvent((DirectIOEvent)event);
        }
      }
    }
  }
  /**
   * Checks its life flag under the lock, refreshes status while ignoring errors, then waits up to
   * one second; an interrupt only ends the current wait, so the thread stops only when its flag is
   * cleared.
   */
  private class StatusServer implements Runnable
  {
    public void run()
    {
      while (true) {
        synchronized (m_statusLock) {
          if (false == m_statusThreadLife) {
            return;
          }
        }

        try {
          updateStatus();
        } catch (JposException e) {
        }

        // wait
        synchronized (m_statusLock) {
          try {
            m_statusLock.wait(1000);
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

  private void addEvent(JposEvent event)
  {
    // Appends and wakes the event thread; while events are frozen, the event stays queued.
    synchronized (m_eventLock) {
      m_eventQueue.add(event);
      m_eventLock.notifyAll();
    }
  }

  private void updateStatus() throws JposException
  {
    // Holds the port lock so status reads never overlap writes in openDrawer, which already holds
    // this lock when it calls here.
    synchronized (m_port) {
      StarPrinterStatus status;

      // Generate a thread safe printer status
      try {
        status = m_port.retreiveStatus();
      } catch (StarIOPortException e) {
        // A failed read moves the power state to OFF at most once and queues one event; the cached
        // status is left unchanged.
        if (JPOS_PN_ENABLED == getPowerNotify()
            && JPOS_PS_OFF != getPowerState())
        {
          setPowerState(JPOS_PS_OFF);
          addEvent(new StatusUpdateEvent(CashDrawerStarService.this, JPOS_PS_OFF));
        }
        throw new JposException(JPOS_E_NOHARDWARE, "This print operation failed because device communication failed.");
      }

      // firing the external request print power event for setPowerState.
      if (JPOS_PN_ENABLED == getPowerNotify()) {
        if (true == status.offline) {
          if (JPOS_PS_OFFLINE != getPowerState()) {
            setPowerState(JPOS_PS_OFFLINE);
            addEvent(new StatusUpdateEvent(CashDrawerStarService.this, JPOS_PS_OFFLINE));
          }

        } else if (JPOS_PS_OFF == getPowerState()) {
          setPowerState(JPOS_PS_OFFLINE);
          addEvent(new StatusUpdateEvent(CashDrawerStarService.this, JPOS_PS_OFFLINE));
        }
      }

      try {
        // firing the external request print power event for setPowerState.
        if (JPOS_PN_ENABLED == getPowerNotify()) {
          // request print power events enabled
          if (true == status.offline) {
            if (JPOS_PS_OFFLINE != getPowerState()) {
              setPowerState(JPOS_PS_OFFLINE);
              addEvent(new StatusUpdateEvent(CashDrawerStarService.this, JPOS_PS_OFFLINE));
            }
          } else if (JPOS_PS_ONLINE != getPowerState()) { // not offline
            setPowerState(JPOS_PS_ONLINE);
            addEvent(new StatusUpdateEvent(CashDrawerStarService.this, JPOS_PS_ONLINE));
          }
        }

        // save the status and trigger any waits
        StarPrinterStatus previousStatus;
        // Swaps in the new status and wakes waitForDrawerClose, keeping the previous status for
        // change detection.
        synchronized(m_cachedStatus){
          previousStatus = m_cachedStatus[0];
          m_cachedStatus[0] = status;
          m_cachedStatus.notifyAll();
        }

        // fire the status update event as needed
        if (true == getCapStatus()) {
          if (true == m_signalLevelHighWhenDrawerOpen) {
            if(true == status.compulsionSwitch) {
              if (false == previousStatus.compulsionSwitch) {
                addEvent(new StatusUpdateEvent(CashDrawerStarService.this, CASH_SUE_DRAWEROPEN));                
              }
            } else {
              if (true == previousStatus.compulsionSwitch) {
                addEvent(new StatusUpdateEvent(CashDrawerStarService.this, CASH_SUE_DRAWERCLOSED));                
              }
            }
          } else {
            if(false == status.compulsionSwitch) {
              if (true == previousStatus.compulsionSwitch) {
                addEvent(new StatusUpdateEvent(CashDrawerStarService.this, CASH_SUE_DRAWEROPEN));                
              }
            } else {
              if (false == previousStatus.compulsionSwitch) {
                addEvent(new StatusUpdateEvent(CashDrawerStarService.this, CASH_SUE_DRAWERCLOSED));
              }
            }
          }
        }

      } finally {
        // firing the external request print power event for setPowerState.
        if (JPOS_PN_ENABLED == getPowerNotify()
            && false == status.offline
            && JPOS_PS_ONLINE != getPowerState())
        {
          // Runs even if the block above throws, so an online status still moves the power state
          // to ONLINE.
          setPowerState(JPOS_PS_ONLINE);
          addEvent(new StatusUpdateEvent(CashDrawerStarService.this, JPOS_PS_ONLINE));
        }
      }
    }
  }
}
