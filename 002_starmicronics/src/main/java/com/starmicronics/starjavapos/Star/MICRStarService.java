package com.starmicronics.starjavapos.Star;

import static jpos.JposConst.*;
import static jpos.MICRConst.*;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.utility.OutputDataSet;

import java.awt.Container;
import java.awt.Dimension;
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

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MICRService113;

public class MICRStarService implements MICRService113, ActionListener {
    int READSTATE = 0;
    static final int INIT = 0;
    static final int MICR = 1;
    static final int NSB = 2;
    static final int MICRSTART = 3;

    protected String m_format;
    private boolean m_enabled; // connection state flag (true for enabled ; false
    // for disabled)
    private StarIOPort m_port; // port object used for data transfer to/from MICR
    // printer
    private String m_portName; // name of the port used to communicate with
    // MICR printer
    private String m_portSettings;
    private EventCallbacks m_eventCallbacks; // a holder for all of the callback
    // functions this control
    // supports
    private Object m_eventLock = new Object(); // synchronization lock for
    // thread-safe event
    // callbacks
    private Vector m_eventQueue = new Vector(); // a container that
    // provides event queueing
    // to enable
    // asynchronous callbacks
    private boolean[] m_claimLock; // synchronization lock array with a single
    // element for
    // thread-safe allocation and freeing of this instance
    private int[] m_serviceState = new int[] { JPOS_S_IDLE };
    // service state
    private boolean m_eventThreadLife = true; // synchronization flag used to kill
    // the event generation thread
    // when necessary
    private Thread m_eventThread; // a reference to the event generation thread
    private boolean m_statusThreadLife = true; // synchronization flag used to kill
    // the status update thread
    // when necessary
    private Thread m_statusThread; // a reference to the status update thread
    private Object m_statusLock = new Object(); // synchronization lock for
    // stopping the status update thread
    private StarPrinterStatus[] m_cachedStatus = new StarPrinterStatus[] { new StarPrinterStatus() };
    private int m_ioTimeoutMillis = 5000; // timeout in milliseconds passed to the
    // port when it is opened
    private int m_ioProgressTimeout = 10000; // maximum duration of an IO operation
    // which is not actively sending any data
    private int[] m_powerNotifyEnabled = new int[] { JPOS_PN_DISABLED };
    // state of the powerNotify feature (enabled/disabled)
    private volatile boolean m_slipPaperPresent = false; // indicates whether a check is
    // inserted into the printer
    private boolean m_autoDisable; // state of autoDisable
    private String m_checkHealthText = "";
    private int m_dataCount;
    private boolean m_dataEventEnabled;
    private boolean m_freezeEvents;
    private int[] m_powerState = new int[] { JPOS_PS_UNKNOWN };
    private String m_rawData = "";
    private String m_accountNumber = "";
    private String m_amount = "";
    private String m_bankNumber = "";
    private String m_EPC = "";
    private String m_serialNumber = "";
    private String m_transitNumber = "";
    private int m_checkType = MICR_CT_UNKNOWN;
    private int m_countryCode = MICR_CC_UNKNOWN;
    private JButton button;
    private JTextField textField;

    /**
     * class constructor for use with the JposFactory class
     *
     * @param entry the JposEntry instance containing the logical name and configuration information that
     *              is associated with this device instance
     * @throws JposException This exception is thrown by instances of this service whenever the creation of
     *                       the service instance should be aborted. This is typically the result of a required configuration property not
     *                       being specified or an attempt to specify an invalid configuration value.
     */
    public MICRStarService(JposEntry entry, boolean[] claimLock)
            throws JposException {
        if (false == entry.hasPropertyWithName("portName")
                || false == (entry.getPropertyType("portName") == String.class)) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "A required configuration property (\"portName\" of type String) is missing.");
        }
        m_portName = (String) entry.getPropertyValue("portName");

        if (false == entry.hasPropertyWithName("portSettings")
                || false == (entry.getPropertyType("portSettings") == String.class)) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "A required configuration property (\"portSettings\" of type String) is missing.");
        }
        m_portSettings = (String) entry.getPropertyValue("portSettings");
        // On Windows, "PrinterDriver" is appended to the port settings. An empty setting becomes
        // just "PrinterDriver", so no stray leading ';' appears.
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            if (m_portSettings.equals("")) {
                m_portSettings = "PrinterDriver";
            } else {
                m_portSettings += ";PrinterDriver";
            }
        }

        // ioTimeoutMillis is optional. A value that is missing or not an Integer leaves the 5000
        // ms default in place.
        if (true == entry.hasPropertyWithName("ioTimeoutMillis")
                && (entry.getPropertyType("ioTimeoutMillis") == Integer.class)) {
            m_ioTimeoutMillis = ((Integer) entry.getPropertyValue("ioTimeoutMillis"))
                    .intValue();
        }

        // format is required. Only "CMC7" selects the CMC7 font, and any other string reads E13B.
        if (false == entry.hasPropertyWithName("format")
                || false == (entry.getPropertyType("format") == String.class)) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                    "A required configuration property (\"format\" of type String) is missing.");
        }
        m_format = (String) entry.getPropertyValue("format");

        // The claim flag array is supplied by the caller and is used both as the flag and as the
        // monitor for claim, release and verifyClaimedState.
        m_claimLock = claimLock;
    }

    /**
     * called by the runtime system prior to garbage collection
     */
    protected void finalize() {
        try {
            this.close(); // ensure that the service is closed before the instance is
            // destroyed
        } catch (Exception e) {
        }
    }

    /**
     * an optional entry point for cleaning up the device object prior to releasing
     * all references
     *
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public synchronized void deleteInstance() throws JposException {
        try {
            this.close(); // ensure that the service is closed before the instance is
            // destroyed
        } catch (JposException je) {
        }
    }

    /**
     * updates the text for the most recent checkHealth operation. format of the
     * returned text is implementation specific.
     *
     * @return a String containing a record of the most recently performed checkHealth operation
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public String getCheckHealthText() throws JposException {
        return m_checkHealthText;
    }

    /**
     * true if this instance has been opened and successfully claimed for use, and a
     * physical service implementation has been appropriately mapped to the device
     *
     * @return boolean set to true if a physical service implementation has been
     * mapped to this device, and has been opened and claimed false if no
     * physical device has been mapped to this device, or if it has not been
     * both opened and claimed
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getClaimed() throws JposException {
        synchronized (m_claimLock) {
            return m_claimLock[0];
        }
    }

    /**
     * enables/disables the device: if enabled, this method begins background thread
     * processes which send status update events to the application when the state of
     * the device changes
     *
     * @param deviceEnabled true if the user wishes to enable the device, false if
     *                      disabled, otherwise an exception is thrown
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getDeviceEnabled() throws JposException {
        return m_enabled;
    }

    /**
     * Enabling opens the port and reads status before starting the threads, so the status cache is
     * primed before polling begins. The device must be claimed and idle. Repeating the current
     * setting does nothing.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        verifyClaimedState();
        if (this.getState() != JPOS_S_IDLE) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "This request failed because the device is busy.");
        }
        if (deviceEnabled == m_enabled) { // change only if it is not redundant
            return;
        }
        if (true == deviceEnabled) {
            try {
                // enable the device
                m_port = StarIOPort.getPort(m_portName, m_portSettings,
                        m_ioTimeoutMillis);
                // This first status reply seeds m_cachedStatus. updateStatus derives paper
                // presence from each new reply.
                m_cachedStatus[0] = m_port.retreiveStatus();
            } catch (StarIOPortException se) {
                if (null != m_port) {
                    StarIOPort.releasePort(m_port);
                    m_port = null;
                }
                throw new JposException(
                        JPOS_E_NOHARDWARE,
                        "The device communications channel could not be opened, chech the device and retry.");
            }
            // activate the internal event generation thread
            if (null != m_eventThread) { // already running
                return;
            }
            m_eventThreadLife = true;
            m_eventThread = new Thread(new EventServer());
            m_eventThread.start();

            // activate the internal status listener synchronization thread
            if (null != m_statusThread) { // already running
                return;
            }
            m_statusThreadLife = true;
            m_statusThread = new Thread(new StatusServer());
            m_statusThread.start();

            m_enabled = true;
        } else {
            // disable the device
            // end the status listener synchronization thread
            synchronized (m_statusLock) {
                m_statusThreadLife = false;
                m_statusLock.notifyAll();
            }
            try {
                m_statusThread.join();
            } catch (InterruptedException ie) {
            } finally {
                m_statusThread = null;
            }
            // end the event generation thread
            synchronized (m_eventLock) {
                m_eventThreadLife = false;
                m_eventLock.notifyAll();
            }
            try {
                m_eventThread.join();
            } catch (InterruptedException ie) {
            } finally {
                m_eventThread = null;
            }
            // The port is released only after both threads have ended, because both can reach
            // m_port through updateStatus.
            StarIOPort.releasePort(m_port);
            m_port = null;
            m_enabled = false;
        }
    }

    /**
     * describes this particular implementation of the MICR Service
     *
     * @return a description of this service
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public String getDeviceServiceDescription() throws JposException {
        return "Star Micronics JavaPOS MICR Service Driver";
    }

    /**
     * signed integer containing the current version of the physical device service
     * which is implementing this MICR Service
     *
     * @return the version code for this service
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public int getDeviceServiceVersion() throws JposException {
        // The version is encoded as one integer, per the JavaPOS convention: 1013016 is read as
        // version 1.13.16.
        return 1013016;
    }

    /**
     * true if event callbacks are to be held pending for later delivery, or false
     * if they are to be delivered immediately.
     *
     * @return true if events should be queued, or false if events should be
     * delivered immediately upon reception from the physical device
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getFreezeEvents() throws JposException {
        synchronized (m_eventLock) {
            return m_freezeEvents;
        }
    }

    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        // notifyAll wakes EventServer, so unfreezing delivers held events at once.
        synchronized (m_eventLock) {
            m_freezeEvents = freezeEvents;
            m_eventLock.notifyAll();
        }
    }

    /**
     * text description that further explains the purpose of this particular
     * MICRService
     *
     * @return "MICR"
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public String getPhysicalDeviceDescription() throws JposException {
        return "MICR";
    }

    /**
     * name of the physical device of this MICR Service
     *
     * @return information about the physical device mapped to this instance of the
     * service
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public String getPhysicalDeviceName() throws JposException {
        return "Star Micronics MICR";
    }

    /**
     * indicates the current state of the physical service instance
     *
     * @return current state of the device
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public int getState() throws JposException {
        synchronized (m_serviceState) {
            return m_serviceState[0];
        }
    }

    /**
     * block until the device is claimed
     *
     * @param timeout number of milliseconds that the application is willing to wait
     *                for a successful claim; 0 fails at once if the device is already
     *                claimed, and JPOS_FOREVER waits until it is released
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void claim(int timeout) throws JposException {
        // Values below -1 are rejected. 0 fails at once if the device is held; -1 (JPOS_FOREVER)
        // waits until it is released.
        if (JPOS_FOREVER > timeout) {
            throw new JposException(
                    JPOS_E_ILLEGAL,
                    "The claim operation was aborted because an invalid timeout parameter was specified.");
        }
        // The test-and-set of m_claimLock[0] happens under the same monitor that release notifies,
        // so no wake-up is lost. The array is shared through the constructor, so every service
        // holding the same array competes for one claim.
        synchronized (m_claimLock) { // ensure sole ownership of the lock for the test and set
            // operation
            while (true == m_claimLock[0]) { // attempt to allocate
                if (0 < timeout || JPOS_FOREVER == timeout) { // test before waiting for efficiency...
                    try {
                        long waitStart = System.currentTimeMillis();
                        // A wait can return early on any notify, so the loop re-tests the flag and
                        // charges the elapsed time. For example, a 500 ms timeout woken after 200
                        // ms keeps 300 ms for the next wait. Overshooting sets it to 0, which
                        // makes the next pass time out. JPOS_FOREVER is never counted down.
                        m_claimLock.wait((JPOS_FOREVER == timeout) ? 0 : timeout);
                        long waitDuration = System.currentTimeMillis()
                                - waitStart;
                        if (JPOS_FOREVER == timeout) {
                            continue; // no limit to count down
                        } else if (waitDuration > timeout) {
                            timeout = 0;
                        } else {
                            timeout -= waitDuration;
                        }
                    } catch (InterruptedException ie) {
                        throw new JposException(
                                JPOS_E_ILLEGAL,
                                "The claim operation was aborted because of thread interruption.");
                    }
                } else { // the device is still claimed and no time is left
                    throw new JposException(JPOS_E_TIMEOUT,
                            "The claim operation timed out");
                }
            }
            m_claimLock[0] = true;
        }
    }

    /**
     * change the state of the MICR Service to "closed" (JPOS_S_CLOSED) which
     * terminates all handles to the physical device
     *
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void close() throws JposException {
        // Close is refused while the service is not idle. Disable and release failures are
        // ignored, so a service that was never claimed or enabled still ends up CLOSED.
        if (getState() != JPOS_S_IDLE) {
            throw new JposException(
                    JPOS_E_BUSY,
                    "This request is illegal because the service is busy processing asynchoronous output.");
        }
        try {
            this.setDeviceEnabled(false); // disable the device
        } catch (JposException je) {
        }
        try {
            this.release(); // release the device
        } catch (JposException je) {
        }
        // This covers a port left open without the disable path having released it.
        if (null != m_port) {
            StarIOPort.releasePort(m_port);
            m_port = null;
        }
        synchronized (m_serviceState) {
            m_serviceState[0] = JPOS_S_CLOSED;
        }
    }

    /**
     * execute a test function on the MICR Service instance, results are recorded
     * in the checkHealthText property
     *
     * @param level type of testing the application wishes to perform:
     *              JPOS_CH_EXTERNAL or JPOS_CH_INTERACTIVE
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void checkHealth(int level) throws JposException {
        // validate device claim and enable properties
        this.verifyClaimedState();
        this.verifyEnabledState();

        // execute requested level of testing
        String healthText = "";
        // The external test reads the inserted check and writes every decoded field to
        // checkHealthText. The check is ejected on both success and unreadable data, but when no
        // check is detected nothing is ejected.
        if (JPOS_CH_EXTERNAL == level) { // perform
            // external
            // test

            m_checkHealthText = "Doing checkHealth...\n";
            try {
                // Data events are enabled so the DataEvent queued by the scan can be delivered.
                setDataEventEnabled(true);
            } catch (JposException je) { // generate checkHealth error text describing
                // the problem
                m_checkHealthText += "    failure - " + je.getMessage() + "\n";
                m_checkHealthText += "aborted!\n";
                throw je;
            }
            // update the most recent status readback from the device
            updateStatus();
            if (false == m_slipPaperPresent) {
                m_checkHealthText += "  failure";
                throw new JposException(
                        JPOS_E_EXTENDED,
                        JPOS_EMICR_NOCHECK,
                        "CheckHealth failed because a check is not detected.\n                    Please insert a check.");
            } else {
                // false means the scan completed but yielded no valid MICR line. An error event
                // has already been queued by requestScanMicr.
                if (false == requestScanMicr()) {
                    // eject the check
                    beginRemoval(JPOS_FOREVER);
                    endRemoval();
                    throw new JposException(
                            JPOS_E_EXTENDED,
                            JPOS_EMICR_NODATA,
                            "CheckHealth failed because the entire input data stream was unreadable.\n                    No data is available.");
                } else {
                    try {
                        m_checkHealthText += "  RawData\t= " + getRawData()
                                + "\n";
                        m_checkHealthText += "  AccountNumber\t= "
                                + getAccountNumber() + "\n";
                        m_checkHealthText += "  BankNumber\t= "
                                + getBankNumber() + "\n";
                        m_checkHealthText += "  SerialNumber\t= "
                                + getSerialNumber() + "\n";
                        m_checkHealthText += "  TransitNumber\t= "
                                + getTransitNumber() + "\n";

                        switch (getCheckType()) {
                            case MICR_CT_PERSONAL:
                                healthText = "MICR_CT_PERSONAL";
                                break;
                            case MICR_CT_BUSINESS:
                                healthText = "MICR_CT_BUSINESS";
                                break;
                            case MICR_CT_UNKNOWN:
                                healthText = "MICR_CT_UNKNOWN";
                                break;
                            default:
                                healthText = "MICR_CT_UNKNOWN";
                        }
                        m_checkHealthText += "  CheckType\t= " + healthText
                                + "\n";

                        switch (getCountryCode()) {
                            case MICR_CC_USA:
                                healthText = "MICR_CC_USA";
                                break;
                            case MICR_CC_CANADA:
                                healthText = "MICR_CC_CANADA";
                                break;
                            case MICR_CC_MEXICO:
                                healthText = "MICR_CC_MEXICO";
                                break;
                            case MICR_CC_UNKNOWN:
                                healthText = "MICR_CC_UNKNOWN";
                                break;
                            default:
                                healthText = "MICR_CC_UNKNOWN";
                                break;
                        }
                        m_checkHealthText += "  CountryCode\t= " + healthText
                                + "\n";

                        // eject the miced check
                        beginRemoval(JPOS_FOREVER);
                        endRemoval();
                    } catch (JposException je) { // generate checkHealth error text
                        // describing the problem
                        m_checkHealthText += "  failure - " + je.getMessage()
                                + "\n";
                        m_checkHealthText += "aborted!\n";
                        throw je;
                    }
                    m_checkHealthText += "success!\n";
                }
            }
        } else if (JPOS_CH_INTERACTIVE == level) { // perform interactive test
            // The interactive test uses an invisible, zero-size owner frame so the modal dialog
            // can be shown without a visible main window. setVisible(true) blocks until the dialog
            // closes.
            JFrame mainFrame = new JFrame("JavaPOS POSPrinter");
            mainFrame.setState(JFrame.ICONIFIED);
            mainFrame.setExtendedState(JFrame.ICONIFIED);
            mainFrame.setBounds(0, 0, 0, 0);
            mainFrame.setResizable(false);
            mainFrame.setUndecorated(true);

            try {
                UIManager.setLookAndFeel(UIManager
                        .getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            JDialog dialog = new JDialog(mainFrame, "JavaPOS MICR", true);
            dialog.setSize(350, 110);
            dialog.setResizable(false);
            Rectangle bounds = dialog.getGraphicsConfiguration().getBounds();
            dialog.setLocation(
                    (bounds.x + (bounds.width / 2))
                            - (dialog.getSize().width / 2),
                    (bounds.y + (bounds.height / 2))
                            - (dialog.getSize().height / 2));

            Container container = dialog.getContentPane();

            JPanel panel1 = new JPanel();
            button = new JButton("CheckHealth");
            button.setPreferredSize(new Dimension(323, 28));
            // The button's handler is actionPerformed, which performs the same read as the
            // external test and shows the result in textField.
            button.addActionListener(this);
            panel1.add(button);
            dialog.getRootPane().setDefaultButton(button);
            container.add(panel1, "Center");

            JPanel panel2 = new JPanel();
            textField = new JTextField("");
            textField.setPreferredSize(new Dimension(323, 26));
            textField.setEditable(false);
            panel2.add(textField);
            container.add(panel2, "Last");

            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            mainFrame.pack();
            mainFrame.setVisible(false);

            dialog.setVisible(true);
            dialog.hide();
            mainFrame.dispose();
        } else { // invalid level parameter
            throw new JposException(
                    JPOS_E_ILLEGAL,
                    "This request failed because the specified checkHealth level is unsupported.");
        }
    }

    /**
     * The directIO method is a mechanism to access additional features of the
     * MICR Service, it is not supported by this service.
     *
     * @param command indicates the action to be performed.
     * @param data    indicates specific data for the action to be performed, or passes
     *                optional
     *                data to the recipient.
     * @param object  additional data needed by a specific DirectIO or is used to
     *                return additional data on output
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void directIO(int command, int[] data, Object object)
            throws JposException {
        throw new JposException(JPOS_E_ILLEGAL,
                "This request failed because this function is not supported.");
    }

    /**
     * establish a link between this implementation of MICR and a physical service
     * implementation
     *
     * @param logicalName the value corresponding to this instance's entry in the
     *                    jpos.xml file
     * @param eventCallbacks the callbacks used to deliver events to the application
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public synchronized void open(String logicalName, EventCallbacks eventCallbacks)
            throws JposException {
        m_eventCallbacks = eventCallbacks;
    }

    /**
     * release the device implemented by this StarMicronicsMICR object instance
     *
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void release() throws JposException {
        synchronized (m_claimLock) { // ensure sole ownership of the lock for the test and set
            // operation
            if (false == m_claimLock[0]) {
                throw new JposException(
                        JPOS_E_ILLEGAL,
                        "This request is illegal because the service is not already claimed.");
            }
            this.setDeviceEnabled(false); // disable the device
            m_claimLock[0] = false; // free the device
            m_claimLock.notifyAll(); // notify anyone waiting for the lock status to
            // change
        }
    }

    /**
     * true if this MICR Service provides support for Validation devices
     *
     * @return true - this MICR Service provides support for Validation
     * devices
     */
    public boolean getCapValidationDevice() {
        return true;
    }

    /**
     * indicates the type of power reporting that this MICR Service supports
     *
     * @return JPOS_PR_ADVANCED
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public int getCapPowerReporting() throws JposException {
        return JPOS_PR_ADVANCED;
    }

    /**
     * indicates whether or not this MICR service is capable of reporting
     * statistic information through the retrieveStatistics method
     *
     * @return false the capability to report statistics is not supported
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getCapStatisticsReporting() throws JposException {
        return false; // the MICR Service does not report statistics
    }

    /**
     * returns information regarding this MICR Service's capability to update the
     * statistics counters and store the updated values in a non-volatile storage
     * system
     *
     * @return false the capability to update statistics is not supported
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getCapUpdateStatistics() throws JposException {
        return false; // the MICR Service does not update statistics
    }

    /**
     * indicates whether or not this MICR service is capable of checking the
     * firmware version numbers through the compareFirmwareVersion method
     *
     * @return false the capability to compare firmware versions is not supported
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return false; // the MICR Service does not compare firmware versions
    }

    /**
     * indicates whether or not this MICR service is capable of updating the
     * firmware through the updateFirmware method
     *
     * @return false since the firmware cannot be updated by this driver
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getCapUpdateFirmware() throws JposException {
        return false; // the MICR Service does not update firmware
    }

    /**
     * dictates whether or not this MICR service will automatically disable itself in
     * the event that an unrecoverable error condition is detected and broadcast
     *
     * @return state of the autoDisable property
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public boolean getAutoDisable() throws JposException {
        return m_autoDisable;
    }

    public void setAutoDisable(boolean autoDisable) throws JposException {
        // Auto-disable is not supported, so only false can be set.
        if (true == autoDisable) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "This request failed because this function is not supported.");
        } else {
            m_autoDisable = autoDisable;
        }
    }

    /**
     * decoded account number from the raw data stream
     *
     * @return the account number if the data is present, otherwise ""
     */
    public String getAccountNumber() throws JposException {
        return m_accountNumber;
    }

    /**
     * string representation of the amount entered into the device
     *
     * @return "" in all cases since this service is not an external entry device
     */
    public String getAmount() throws JposException {
        return m_amount;
    }

    /**
     * decoded bank number, taken from the transit number
     *
     * @return the bank number if the data is present, otherwise ""
     */
    public String getBankNumber() throws JposException {
        return m_bankNumber;
    }

    /**
     * indicates the type of check which was read
     *
     * @return the check type if present, otherwise MICR_CT_UNKNOWN
     */
    public int getCheckType() throws JposException {
        return m_checkType;
    }

    /**
     * indicates the country code for the check data
     *
     * @return the country code if present, otherwise MICR_CC_UNKNOWN
     */
    public int getCountryCode() throws JposException {
        return m_countryCode;
    }

    /**
     * number of elements in the event queue waiting for delivery to the application
     *
     * @return the integer number of DataEvents which remain undelivered
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public int getDataCount() throws JposException {
        return m_dataCount;
    }

    /**
     * indicates the current state of data event generation
     *
     * @return the dataEventEnabled state for this instance
     */

    public boolean getDataEventEnabled() throws JposException {
        return m_dataEventEnabled;
    }

    /**
     * indicate the current state of data event generation
     *
     * @param dataEventEnabled true if data events should be sent for this service
     */
    public void setDataEventEnabled(boolean dataEventEnabled)
            throws JposException {
        // Enabling data events wakes EventServer, so held data and error events are delivered
        // without waiting for a new event.
        synchronized (m_eventLock) {
            m_dataEventEnabled = dataEventEnabled;
            m_eventLock.notifyAll();
        }
    }

    /**
     * EPC property of the device
     *
     * @return "" in all cases since this service is not an external entry device
     */
    public String getEPC() throws JposException {
        return m_EPC;
    }

    /**
     * full raw data entered into the device
     *
     * @return String representation of the private raw data stored in this instance
     */
    public String getRawData() throws JposException {
        return m_rawData;
    }

    /**
     * decoded serial number from the raw data stream
     *
     * @return the serial number if the data is present, otherwise ""
     */
    public String getSerialNumber() throws JposException {
        return m_serialNumber;
    }

    /**
     * decoded transit number, found between the transit symbols of the raw data
     *
     * @return the transit number if the data is present, otherwise ""
     */
    public String getTransitNumber() throws JposException {
        return m_transitNumber;
    }

    /**
     * current state of the powerNotify property
     *
     * @return the current setting of the powerNotify property
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public int getPowerNotify() throws JposException {
        synchronized (m_powerNotifyEnabled) {
            return m_powerNotifyEnabled[0];
        }
    }

    /**
     * sets the current state of powerNotify
     *
     * @param powerNotify JPOS_PN_DISABLED or JPOS_PN_ENABLED
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void setPowerNotify(int powerNotify) throws JposException {
        // powerNotify may only change while disabled, so the power-state logic in updateStatus
        // sees one setting for the whole enabled session.
        if (true == m_enabled) // property cannot be modified while the service is
            // enabled
        {
            throw new JposException(JPOS_E_ILLEGAL,
                    "This request is illegal because the deviceEnabled is true.");
        }
        if (JPOS_PN_DISABLED != powerNotify && JPOS_PN_ENABLED != powerNotify) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "This request is illegal because the powerNotify parameter is unsupported.");
        }
        synchronized (m_powerNotifyEnabled) {
            m_powerNotifyEnabled[0] = powerNotify;
        }
    }

    /**
     * power state of the device as indicated by the PowerState property
     *
     * @return the cached state class variable
     */
    public int getPowerState() throws JposException {
        synchronized (m_powerState) {
            return m_powerState[0];
        }
    }

    /**
     * set the power state of the device as indicated by the PowerState
     * property
     *
     * @param state the new power state
     */
    private void setPowerState(int state) {
        synchronized (m_powerState) {
            m_powerState[0] = state;
        }
    }

    /**
     * wait for a MICR check to be inserted into the MICR Service
     *
     * @param timeout number of milliseconds that the application is willing to wait
     *                for a successful insertion, or 0 to test only once, or
     *                JPOS_FOREVER to wait indefinitely until a check is inserted
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void beginInsertion(int timeout) throws JposException {
        // validate the state parameters of this MICR Service
        boolean infiniteTimeout = false;
        this.verifyClaimedState();
        this.verifyEnabledState();
        updateStatus();
        if (JPOS_S_IDLE != this.getState()) {
            throw new JposException(JPOS_E_BUSY,
                    "This request is illegal because the service is busy.");
        }
        if (JPOS_FOREVER > timeout) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "This request is illegal. An invalid timeout parameter was specified.");
        }
        if (JPOS_FOREVER == timeout) {
            infiniteTimeout = true;
        }
        // The wait loop only reads the cached flag, every 100 ms. The status thread refreshes
        // m_slipPaperPresent once per second while the device is enabled. Timeout 0 skips the loop
        // and checks only once.
        while (0 < timeout || true == infiniteTimeout) {
            long waitStart = System.currentTimeMillis();
            if (true == m_slipPaperPresent) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            long waitDuration = System.currentTimeMillis() - waitStart;
            if (waitDuration > timeout) {
                timeout = 0;
            } else {
                timeout -= waitDuration;
            }
        }
        if (true == m_slipPaperPresent) {
            return;
        }
        throw new JposException(JPOS_E_TIMEOUT,
                "The beginInsertion operation timed out because a check is not inserted.");
    }

    /**
     * wait for a MICR check to be completely ejected from this MICR Service
     *
     * @param timeout number of milliseconds that the application is willing to wait
     *                for a successful removal, or 0 to test only once, or
     *                JPOS_FOREVER to wait indefinitely until the check is removed
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void beginRemoval(int timeout) throws JposException {
        // validate the state parameters of this MICR Service
        boolean infiniteTimeout = false;
        this.verifyClaimedState();
        this.verifyEnabledState();
        if (JPOS_S_IDLE != this.getState()) {
            throw new JposException(JPOS_E_BUSY,
                    "This request is illegal because the service is busy.");
        }
        if (JPOS_FOREVER > timeout) {
            throw new JposException(JPOS_E_ILLEGAL,
                    "This beginRemoval operation is illegal. An invalid timeout parameter was specified.");
        }
        // eject the check
        requestEjectMicr();
        // monitor the status until the check has been removed
        if (JPOS_FOREVER == timeout) {
            infiniteTimeout = true;
        }
        updateStatus();
        while (0 < timeout || true == infiniteTimeout) {
            long waitStart = System.currentTimeMillis();
            updateStatus();
            if (false == m_slipPaperPresent) {
                return;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                long waitDuration = System.currentTimeMillis() - waitStart;
                if (waitDuration > timeout) {
                    timeout = 0;
                } else {
                    timeout -= waitDuration;
                }
            }
        }
        if (false == m_slipPaperPresent) {
            return;
        }
        throw new JposException(JPOS_E_TIMEOUT,
                "The beginRemoval operation timed out because a check is not removed.");
    }

    /**
     * discards the contents of the MICR internal data buffer
     *
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void clearInput() throws JposException {
        // Clearing drops every queued event, status updates included, not just data events.
        this.verifyClaimedState();
        synchronized (m_eventLock) {
            m_eventQueue.clear();
            m_dataCount = 0;
        }
    }

    /**
     * scans a document in the printer
     *
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void endInsertion() throws JposException {
        this.verifyClaimedState();
        this.verifyEnabledState();
        if (JPOS_S_IDLE != this.getState()) {
            throw new JposException(JPOS_E_BUSY,
                    "This request is illegal because the service is busy.");
        }
        if (false == m_slipPaperPresent) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EMICR_NOCHECK,
                    "This endInsertion operation failed because a check is not detected.");
        }
        // The boolean result is ignored here. A failed read shows up only as the queued error
        // event.
        requestScanMicr();
    }

    /**
     * removes the miced document out from the document entry slot
     *
     * @throws JposException This exception is thrown by instances of this service under any of the
     *                       conditions identified in the method definition. Refer to the class description for more
     *                       information.
     */
    public void endRemoval() throws JposException {
        this.verifyClaimedState();
        this.verifyEnabledState();
        if (JPOS_S_IDLE != this.getState()) {
            throw new JposException(JPOS_E_BUSY,
                    "This request is illegal because the service is busy.");
        }
        // The end-removal command is sent first, and the paper flag is read afterwards. A check
        // still detected then yields JPOS_EMICR_CHECK.
        requestEndRemoval();
        if (true == m_slipPaperPresent) {
            throw new JposException(JPOS_E_EXTENDED, JPOS_EMICR_CHECK,
                    "This endRemoval operation failed because a check is detected.");
        }
    }

    /**
     * this function is not supported and invoking it will result in a JposException
     *
     * @throws JposException This MICR service does not support this function
     */
    public void resetStatistics(String statisticsBuffer) throws JposException {
        this.verifyClaimedState();
        this.verifyEnabledState();
        throw new JposException(JPOS_E_ILLEGAL,
                "This request failed because this function is not supported.");
    }

    /**
     * this function is not supported and invoking it will result in a JposException
     *
     * @throws JposException This MICR service does not support this function
     */
    public void retrieveStatistics(String[] statisticsBuffer)
            throws JposException {
        this.verifyClaimedState();
        this.verifyEnabledState();
        throw new JposException(JPOS_E_ILLEGAL,
                "This request failed because this function is not supported.");
    }

    /**
     * this function is not supported and invoking it will result in a JposException
     *
     * @throws JposException This MICR service does not support this function
     */
    public void updateStatistics(String statisticsBuffer) throws JposException {
        this.verifyClaimedState();
        this.verifyEnabledState();
        throw new JposException(JPOS_E_ILLEGAL,
                "This request failed because this function is not supported.");
    }

    /**
     * this function is not supported and invoking it will result in a JposException
     *
     * @throws JposException This MICR service does not support this function
     */
    public void compareFirmwareVersion(String firmwarwFileName, int[] result)
            throws JposException {
        this.verifyClaimedState();
        this.verifyEnabledState();
        throw new JposException(JPOS_E_ILLEGAL,
                "This request failed because this function is not supported.");
    }

    /**
     * this function is not supported and invoking it will result in a JposException
     *
     * @throws JposException This MICR service does not support this function
     */
    public void updateFirmware(String firmwareFileName) throws JposException {
        this.verifyClaimedState();
        this.verifyEnabledState();
        throw new JposException(JPOS_E_ILLEGAL,
                "This request failed because this function is not supported.");
    }

    /**
     * initializes the MICR properties of the device
     */
    public void clearInputProperties() throws JposException {
        m_checkHealthText = "";
        setFreezeEvents(false);
        // Calling setAutoDisable(false) is always accepted, because only true is rejected.
        setAutoDisable(false);
        m_accountNumber = "";
        m_amount = ""; // this is not an external cash compatible device
        m_bankNumber = "";
        m_checkType = MICR_CT_UNKNOWN;
        m_countryCode = MICR_CC_UNKNOWN;
        m_dataCount = 0;
        m_EPC = ""; // this is not an external cash compatible device
        m_rawData = "";
        m_serialNumber = "";
        m_transitNumber = "";
    }

    /**
     * handles the CheckHealth button of the interactive checkHealth dialog: reads
     * the inserted check and shows either the raw data or the resulting error code
     *
     * @param ae the action event which caused this method to be invoked by the Java
     *           Virtual Machine
     */
    public void actionPerformed(ActionEvent ae) {
        String rawData = "";
        String healthText = "";
        if (true == ae.getSource().equals(button)) {
            try {
                this.verifyEnabledState();
                m_checkHealthText = "Doing checkHealth...\n";
                this.setDataEventEnabled(true);
                // update the most recent status readback from the device
                updateStatus();
                if (false == m_slipPaperPresent) {
                    m_checkHealthText += "  failure";
                    throw new JposException(
                            JPOS_E_EXTENDED,
                            JPOS_EMICR_NOCHECK,
                            "CheckHealth failed because a check is not detected.\n                    Please insert a check.");
                } else {
                    if (false == requestScanMicr()) {
                        // eject the check
                        beginRemoval(JPOS_FOREVER);
                        endRemoval();
                        throw new JposException(
                                JPOS_E_EXTENDED,
                                JPOS_EMICR_NODATA,
                                "CheckHealth failed because the entire input data stream was unreadable.\n                    No data is available.");
                    }
                }

                // The raw data is captured before ejecting, to be shown after a successful run.
                rawData = getRawData();

                m_checkHealthText += "  RawData\t= " + getRawData()
                        + "\n";
                m_checkHealthText += "  AccountNumber\t= "
                        + getAccountNumber() + "\n";
                m_checkHealthText += "  BankNumber\t= "
                        + getBankNumber() + "\n";
                m_checkHealthText += "  SerialNumber\t= "
                        + getSerialNumber() + "\n";
                m_checkHealthText += "  TransitNumber\t= "
                        + getTransitNumber() + "\n";

                switch (getCheckType()) {
                    case MICR_CT_PERSONAL:
                        healthText = "MICR_CT_PERSONAL";
                        break;
                    case MICR_CT_BUSINESS:
                        healthText = "MICR_CT_BUSINESS";
                        break;
                    case MICR_CT_UNKNOWN:
                        healthText = "MICR_CT_UNKNOWN";
                        break;
                    default:
                        healthText = "MICR_CT_UNKNOWN";
                }
                m_checkHealthText += "  CheckType\t= " + healthText
                        + "\n";

                switch (getCountryCode()) {
                    case MICR_CC_USA:
                        healthText = "MICR_CC_USA";
                        break;
                    case MICR_CC_CANADA:
                        healthText = "MICR_CC_CANADA";
                        break;
                    case MICR_CC_MEXICO:
                        healthText = "MICR_CC_MEXICO";
                        break;
                    case MICR_CC_UNKNOWN:
                        healthText = "MICR_CC_UNKNOWN";
                        break;
                    default:
                        healthText = "MICR_CC_UNKNOWN";
                        break;
                }
                m_checkHealthText += "  CountryCode\t= " + healthText
                        + "\n";

                // eject the miced check
                beginRemoval(JPOS_FOREVER);
                endRemoval();
            } catch (JposException jpe) {
                // On failure, checkHealthText is replaced by the exception message, not appended
                // to, and the field shows the symbolic result code. Unknown codes show a generic
                // text.
                m_checkHealthText = jpe.getMessage();
                switch (jpe.getErrorCode()) {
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
                    case JPOS_E_EXTENDED:
                        switch (jpe.getErrorCodeExtended()) {
                            case JPOS_EMICR_NOCHECK:
                                textField.setText("JPOS_EMICR_NOCHECK");
                                break;
                            case JPOS_EMICR_CHECK: // actually states that there is a check
                                textField.setText("JPOS_EMICR_CHECK");
                                break;
                            case JPOS_EMICR_BADDATA:
                                textField.setText("JPOS_EMICR_BADDATA");
                                break;
                            case JPOS_EMICR_NODATA:
                                textField.setText("JPOS_EMICR_NODATA");
                                break;
                            case JPOS_EMICR_BADSIZE:
                                textField.setText("JPOS_EMICR_BADSIZE");
                                break;
                            case JPOS_EMICR_JAM:
                                textField.setText("JPOS_EMICR_JAM");
                                break;
                            case JPOS_EMICR_CHECKDIGIT:
                                textField.setText("JPOS_EMICR_CHECKDIGIT");
                                break;
                            case JPOS_EMICR_COVEROPEN:
                                textField.setText("JPOS_EMICR_COVEROPEN");
                                break;
                            default:
                                textField.setText("ResultCode Error !?");
                                break;
                        }
                        break;
                    default:
                        textField.setText("ResultCode Error !?");
                }
                return;
            }
            m_checkHealthText += "success!\n";
            textField.setText(rawData);
        }
    }

    /**
     * synchronized method for adding new events to this service's event queue,
     * which is constructed from a Vector object.
     * <p>
     * PORTABILITY NOTE: this causes a notifyAll of the m_eventLock
     */
    private void addEvent(JposEvent event) {
        synchronized (m_eventLock) {
            // Every enqueue notifies m_eventLock, which is how EventServer learns of new events.
            m_eventQueue.add(event);
            m_eventLock.notifyAll();
        }
    }

    /**
     * refreshes the most recent status readback from the device, and triggers an
     * asynchronous status update if the power state has been modified
     */
    private void updateStatus() throws JposException {
        int tempPowerState = JPOS_PS_UNKNOWN;
        // All port traffic is serialized on m_port. The status thread and the application threads
        // both call this method. m_port must be non-null here, so it may only be called while the
        // device is enabled.
        synchronized (m_port) {
            StarPrinterStatus status = null;
            try {
                status = m_port.retreiveStatus();
            } catch (StarIOPortException e) {
                if (JPOS_PN_ENABLED == this.getPowerNotify()
                        && JPOS_PS_OFF != this.getPowerState()) {
                    this.setPowerState(JPOS_PS_OFF);
                    this.addEvent(new StatusUpdateEvent(this,
                            JPOS_PS_OFF));
                }
                throw new JposException(JPOS_E_NOHARDWARE,
                        "this print operation failed because device communication failed.");
            }

            // a device that was off is now reachable but offline
            if (JPOS_PN_ENABLED == this.getPowerNotify()
                    && true == status.offline
                    && JPOS_PS_OFF == this.getPowerState()) {
                tempPowerState = JPOS_PS_OFFLINE;
                this.setPowerState(tempPowerState);
                this.addEvent(new StatusUpdateEvent(this, tempPowerState));
            }

            try {
                if (JPOS_PN_ENABLED == this.getPowerNotify()) {
                    if (true == status.offline) {
                        if (JPOS_PS_OFFLINE != this.getPowerState()) {
                            tempPowerState = JPOS_PS_OFFLINE;
                            this.setPowerState(tempPowerState);
                            this.addEvent(new StatusUpdateEvent(this,
                                    tempPowerState));
                        }
                    } else {
                        if (JPOS_PS_ONLINE != this.getPowerState()) {
                            tempPowerState = JPOS_PS_ONLINE;
                            this.setPowerState(tempPowerState);
                            this.addEvent(new StatusUpdateEvent(this,
                                    tempPowerState));
                        }
                    }
                }

                // The cached status is swapped under its own lock and waiters are woken. Paper
                // presence is derived at the same point, so every status refresh, whether from
                // polling or from an operation, updates m_slipPaperPresent.
                synchronized (m_cachedStatus) {
                    m_cachedStatus[0] = status;
                    m_cachedStatus.notifyAll();

                    // every time the status is updated we will note the state
                    // change of the paper present status
                    if (status.rawLength >= 9) {
                        // Paper counts as absent only when both bits of mask 0x60 are set. For
                        // example, 0x60 or 0x7F means absent, while 0x20 or 0x40 means present.
                        if (0x60 == (status.raw[6] & 0x60)) {
                            m_slipPaperPresent = false;
                        } else {
                            m_slipPaperPresent = true;
                        }
                    }
                }
            } finally {
                // The finally block also runs when the cache update throws, so an online device
                // still reaches the ONLINE power state and queues its event.
                if (JPOS_PN_ENABLED == this.getPowerNotify()
                        && false == status.offline
                        && JPOS_PS_ONLINE != this.getPowerState()) {
                    tempPowerState = JPOS_PS_ONLINE;
                    this.setPowerState(tempPowerState);
                    this.addEvent(new StatusUpdateEvent(this, tempPowerState));
                }
            }
        }
    }

    /**
     * test the claim state of this service and throw an exception if it is not
     * claimed
     *
     * @throws JposException thrown if test condition is true
     */
    private void verifyClaimedState() throws JposException {
        synchronized (m_claimLock) {
            if (false == m_claimLock[0]) {
                throw new JposException(JPOS_E_NOTCLAIMED,
                        "This service is not claimed.");
            }
        }
    }

    /**
     * test the enable state of this service and throw an exception if it is not
     * enabled
     *
     * @throws JposException thrown if test condition is true
     */
    private void verifyEnabledState() throws JposException {
        // Read without a lock, so callers on other threads may see a change of m_enabled late.
        if (false == m_enabled) {
            throw new JposException(JPOS_E_DISABLED,
                    "The service is not enabled.");
        }
    }

    /**
     * requests a MICR read of the inserted check and decodes the response
     *
     * @return true if MICR data was read, false otherwise
     */
    private boolean requestScanMicr() throws JposException {
        String tempMICRData = "";
        synchronized (m_port) {
            this.updateStatus();
            if (JPOS_PS_OFFLINE == this.getPowerState()) {
                throw new JposException(JPOS_E_OFFLINE,
                        "This print operation failed because the device is offline.");
            }
            if (JPOS_PS_OFF == this.getPowerState()) {
                throw new JposException(JPOS_E_NOHARDWARE,
                        "This print operation failed because the device is off.");
            }

            byte[] command = micrReadCommand();

            OutputDataSet dataSet = new OutputDataSet(); // create
            // OutputDataSet

            dataSet.addOutputData(command);

            // The status is refreshed again right before the write, so paper and power state are
            // current when the command goes out.
            this.updateStatus();
            try {
                for (int ii = 0; ii < dataSet.getSize(); ii++) {
                    byte[] commandByteArray = dataSet.getOutputData(ii);
                    // send the entire command in a limited number of packets
                    // such that the send performance doesn't have an exponential
                    // decline as command length increases
                    long readTimeStart = System.currentTimeMillis();
                    int bytesTransferred = 0;
                    // The deadline is measured from the last write that moved bytes, not from the
                    // start. A slow but progressing transfer can take longer than
                    // m_ioProgressTimeout in total, but 10 seconds without any progress ends the
                    // loop.
                    while ((System.currentTimeMillis() - readTimeStart) < m_ioProgressTimeout
                            && bytesTransferred < commandByteArray.length) {
                        int bytes = m_port.writePort(commandByteArray,
                                bytesTransferred, commandByteArray.length
                                        - bytesTransferred);
                        bytesTransferred += bytes;
                        if (0 != bytes) { // in the event that no bytes were transfered,
                            // this is detectable as an IO timeout
                            readTimeStart = System.currentTimeMillis();
                        }
                    }
                    // refresh the status and fail in the event of a
                    // transmission failure
                    if (bytesTransferred < commandByteArray.length) {
                        this.updateStatus();
                        throw new JposException(JposConst.JPOS_E_TIMEOUT);
                    }
                }
                // read and decode the MICR response
                byte[] LineBuff = new byte[100];

                // read a packet with up to 99 bytes of data
                int r = 0;
                try {
                    // The read happens a fixed 3 seconds after the command is sent, not as data
                    // arrives. Anything the device sends later than that is not part of this
                    // reply.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                }
                r = m_port.readPort(LineBuff, 0, 99);
                tempMICRData = parseMicrReply(LineBuff, r);

                // On success the decoded fields are set before the DataEvent is queued, so a
                // listener reading the properties sees this check's values.
                if (null != tempMICRData) {
                    m_rawData = tempMICRData;
                    getParsedRawData();
                    this.addEvent(new DataEvent(this, 0));
                } else {
                    // clear the captured Micr Data parameters, requires an error
                    // event
                    m_rawData = "";

                    // The event extends ErrorEvent, so EventServer treats it like any error event
                    // and withholds it while data events are disabled.
                    WaitableErrorEvent event = new WaitableErrorEvent(this, JPOS_E_EXTENDED,
                            JPOS_EMICR_NODATA, JPOS_EL_INPUT, JPOS_ER_CLEAR);
                    addEvent(event);
                    m_dataCount++;
                    return false;
                }

            } catch (com.starmicronics.stario.StarIOPortException e) {
                this.updateStatus();
                throw new JposException(JPOS_E_TIMEOUT, "StarIOPort Error");
            }

            return true;
        }
    }

    /**
     * sends the command for ejecting the document from the MICR Service
     */
    private void requestEjectMicr() throws JposException {
        // lock the physical device
        synchronized (m_port) {
            try {
                byte[] command = micrEjectCommand();

                OutputDataSet dataSet = new OutputDataSet(); // create
                // OutputDataSet

                dataSet.addOutputData(command);

                // The eject and end-removal commands are sent inside a checked block on the port,
                // unlike the scan command.
                m_port.beginCheckedBlock();

                for (int ii = 0; ii < dataSet.getSize(); ii++) {
                    byte[] commandByteArray = dataSet.getOutputData(ii);
                    // send the entire command in a limited number of packets
                    // such that the send performance doesn't have an exponential
                    // decline
                    // as command length increases
                    long readTimeStart = System.currentTimeMillis();
                    int bytesTransferred = 0;
                    // Same progress-based deadline as in requestScanMicr: the clock restarts after
                    // every write that moved at least one byte.
                    while ((System.currentTimeMillis() - readTimeStart) < m_ioProgressTimeout
                            && bytesTransferred < commandByteArray.length) {
                        int bytes = m_port.writePort(commandByteArray,
                                bytesTransferred, commandByteArray.length
                                        - bytesTransferred);
                        bytesTransferred += bytes;
                        if (0 != bytes) { // in the event that no bytes were transfered,
                            // this is detectable as an IO timeout
                            readTimeStart = System.currentTimeMillis();
                        }
                    }
                    // refresh the status and fail in the event of a
                    // transmission failure
                    if (bytesTransferred < commandByteArray.length) {
                        this.updateStatus();
                        throw new JposException(JposConst.JPOS_E_TIMEOUT);
                    }
                }

            } catch (com.starmicronics.stario.StarIOPortException e) {
                this.updateStatus();
                throw new JposException(JPOS_E_TIMEOUT, "StarIOPort Error");
            }
        }
    }

    // sends the command that completes the removal of the document from the
    // MICR Service
    private void requestEndRemoval() throws JposException {
        // lock the physical device
        synchronized (m_port) {
            try {
                byte[] command = micrEndRemovalCommand();

                OutputDataSet dataSet = new OutputDataSet(); // create
                // OutputDataSet

                dataSet.addOutputData(command);
                m_port.beginCheckedBlock();

                for (int ii = 0; ii < dataSet.getSize(); ii++) {
                    byte[] commandByteArray = dataSet.getOutputData(ii);
                    // send the entire command in a limited number of packets
                    // such that the send performance doesn't have an exponential
                    // decline
                    // as command length increases
                    long readTimeStart = System.currentTimeMillis();
                    int bytesTransferred = 0;
                    // Same progress-based deadline: 10 seconds without a single byte written
                    // aborts the command with JPOS_E_TIMEOUT.
                    while ((System.currentTimeMillis() - readTimeStart) < m_ioProgressTimeout
                            && bytesTransferred < commandByteArray.length) {
                        int bytes = m_port.writePort(commandByteArray,
                                bytesTransferred, commandByteArray.length
                                        - bytesTransferred);
                        bytesTransferred += bytes;
                        if (0 != bytes) { // in the event that no bytes were transfered,
                            // this is detectable as an IO timeout
                            readTimeStart = System.currentTimeMillis();
                        }
                    }
                    // refresh the status and fail in the event of a
                    // transmission failure
                    if (bytesTransferred < commandByteArray.length) {
                        this.updateStatus();
                        throw new JposException(JposConst.JPOS_E_TIMEOUT);
                    }
                }

            } catch (com.starmicronics.stario.StarIOPortException e) {
                this.updateStatus();
                throw new JposException(JPOS_E_TIMEOUT, "StarIOPort Error");
            }
        }
    }

    /**
     * the command that selects the slip station and reads the MICR line in the configured font
     */
    protected byte[] micrReadCommand() {
        byte[] command = new byte[9];
        command[0] = 0x1B;
        command[1] = 0x2B;
        command[2] = 0x41;
        command[3] = 0x33;
        command[4] = 0x1B;
        command[5] = 0x1C;
        command[6] = 0x4D;
        command[7] = 0x31;

        // Byte 8 selects the font to read. Any format value other than exactly "CMC7" selects
        // E13B, and the same comparison picks the character table during parsing.
        if (true == m_format.equals("CMC7")) {
            command[8] = (byte) 0x31; // CMC7
        } else {
            command[8] = (byte) 0x30; // E13B
        }
        return command;
    }

    /**
     * decodes the device's reply to the read command into the raw MICR data
     *
     * @return the raw data with the UnifiedPOS symbols, or null when the check could not be read
     */
    protected String parseMicrReply(byte[] LineBuff, int r) {
        String tempMICRData = "";
        READSTATE = INIT;
        int skipCount = 0;
        int LineGo = 1;
        int DataOK = 0;
        int NewLine = 0;
        int linechar = 0;
        // A zero-length read skips the parse loop entirely and is reported as "no data".
        if (0 == r) {
            LineGo = 0;
            DataOK = 0;
        }

        // The parse walks the buffer byte by byte. It stops when a terminator or an
        // unexpected byte sets LineGo to 0, or at the end of the buffer. The zeroed tail of
        // the buffer supplies the 0x00 terminator when the reply is short.
        while ((1 == LineGo) && (linechar < LineBuff.length)) {
            byte data = LineBuff[linechar];
            // INIT state: 0x1B opens a MICR block. Any byte from the table below starts a
            // skip of a fixed number of following bytes. Any other byte is simply passed
            // over.
            if (READSTATE == INIT) {
                if (0x1b == data) {
                    READSTATE = MICRSTART;
                } else {
                    // skip a non-MICR block of known length
                    READSTATE = NSB;
                    // Each marker maps to how many bytes follow it. For example, 0x21
                    // means the next 7 bytes are ignored before INIT resumes.
                    switch (data) {
                        case 0x0f:
                            skipCount = 6;
                            break;
                        case 0x21:
                            skipCount = 7;
                            break;
                        case 0x23:
                            skipCount = 8;
                            break;
                        case 0x25:
                            skipCount = 9;
                            break;
                        case 0x27:
                            skipCount = 10;
                            break;
                        case 0x29:
                            skipCount = 11;
                            break;
                        case 0x2b:
                            skipCount = 12;
                            break;
                        case 0x2d:
                            skipCount = 13;
                            break;
                        case 0x2f:
                            skipCount = 14;
                            break;
                        default:
                            READSTATE = INIT;
                    }
                }
            } else if (READSTATE == NSB) {
                // The skip counts down one byte per loop pass. After skipCount bytes the
                // parser is back in INIT.
                skipCount--;
                if (0 == skipCount)
                    READSTATE = INIT;
            } else if (READSTATE == MICRSTART) {
                // After the 0x1B opener, bytes are ignored until 0x2C. MICR characters
                // begin with the next byte.
                if (0x2c == data) {
                    READSTATE = MICR;
                }
            } else if (READSTATE == MICR) {
                // 0x0A marks the end of the MICR line. A following 0x00 then counts as a
                // valid end. A 0x00 with no preceding 0x0A is treated as a failed read.
                if (0x0a == data) {
                    NewLine = 1;
                } else if ((0x00 == data) && (1 == NewLine)) {
                    READSTATE = INIT;
                    LineGo = 0;
                    if ("" == tempMICRData) {
                        DataOK = 0;
                    } else {
                        DataOK = 1;
                    }
                } else if ((0x00 == data) && (0 == NewLine)) {
                    READSTATE = INIT;
                    LineGo = 0;
                    DataOK = 0;
                } else { // a MICR character
                    // Only characters of the configured font are accepted. Any other byte
                    // aborts the read with DataOK 0, so partial data is never reported.
                    if (true == m_format.equals("CMC7")) {
                        switch (data) {
                            case 0x20:
                            case 0x3d:
                            case 0x3e:
                            case 0x30:
                            case 0x31:
                            case 0x32:
                            case 0x33:
                            case 0x34:
                            case 0x35:
                            case 0x36:
                            case 0x37:
                            case 0x38:
                            case 0x39:
                            case 0x5e:
                            case 0x23:
                            case 0x2f:
                                tempMICRData += (char) data;
                                break;

                            default:
                                READSTATE = INIT;
                                LineGo = 0;
                                DataOK = 0;
                        }
                    } else {
                        switch (data) {
                            case 0x20:
                            case 0x30:
                            case 0x31:
                            case 0x32:
                            case 0x33:
                            case 0x34:
                            case 0x35:
                            case 0x36:
                            case 0x37:
                            case 0x38:
                            case 0x39:
                                tempMICRData += (char) data;
                                break;

                            // map the E13B symbols to the markers used in the raw data
                            case 0x44:
                                tempMICRData += (char) 0x2d; // '-'
                                break;
                            case 0x41:
                                tempMICRData += (char) 0x61; // 'a'
                                break;
                            case 0x4f:
                                tempMICRData += (char) 0x6f; // 'o'
                                break;
                            case 0x54:
                                tempMICRData += (char) 0x74; // 't'
                                break;

                            default:
                                READSTATE = INIT;
                                LineGo = 0;
                                DataOK = 0;
                                break;
                        }
                    }
                }
            }
            else {
                READSTATE = INIT;
                LineGo = 0;
                DataOK = 0;
            }
            linechar++;
        }
        return (1 == DataOK) ? tempMICRData : null;
    }

    /**
     * the command that ejects the check
     */
    protected byte[] micrEjectCommand() {
        byte[] command = new byte[7];
        command[0] = 0x1B;
        command[1] = 0x2B;
        command[2] = 0x41;
        command[3] = 0x33;

        command[4] = 0x1B;
        command[5] = 0x0C;
        command[6] = 0x32;
        return command;
    }

    /**
     * the command that completes the removal and selects the receipt station again
     */
    protected byte[] micrEndRemovalCommand() {
        byte[] command = new byte[4];
        command[0] = 0x1B;
        command[1] = 0x2B;
        command[2] = 0x41;
        command[3] = 0x30;
        return command;
    }

    /**
     * parses out MICR parameters from the raw data string
     */
    private void getParsedRawData() throws JposException {
        // extract MICR properties from the raw data stream

        // clear all properties
        m_serialNumber = "";
        m_transitNumber = "";
        m_bankNumber = "";
        m_accountNumber = "";
        m_countryCode = MICR_CC_UNKNOWN;

        // grab the serial number
        if (m_rawData.charAt(0) == 'o') // a leading on-us symbol marks a business
        // check
        {
            m_checkType = MICR_CT_BUSINESS;
            int raw;
            for (raw = 1; raw < m_rawData.length(); raw++) {
                if (m_rawData.charAt(raw) >= 0x30
                        && m_rawData.charAt(raw) <= 0x39) {
                    m_serialNumber += m_rawData.charAt(raw);
                } else if (m_rawData.charAt(raw) == 0x2D) {
                    continue; // separator characters
                } else {
                    break;
                }
            }
            // the serial number must be closed by another on-us symbol
            if (raw == m_rawData.length()) {
                m_serialNumber = "";
            } else if (m_rawData.charAt(raw) != 0x6F) {
                m_serialNumber = "";
            }
        } else {
            m_checkType = MICR_CT_PERSONAL;
            // For a personal check the serial is taken from the end of the data, scanning
            // backwards over digits and '-'. If the data ends in a symbol such as 'o', the serial
            // stays empty and the fallback after the transit number is used.
            for (int i = m_rawData.length(); i > 0; i--) {
                if (m_rawData.charAt(i - 1) >= 0x30
                        && m_rawData.charAt(i - 1) <= 0x39) // match for a
                // numeric value
                {
                    m_serialNumber = m_rawData.charAt(i - 1) + m_serialNumber;
                } else if (m_rawData.charAt(i - 1) == 0x2D) // also allow
                // characters
                // '-'
                {
                    continue;
                } else {
                    break; // break and process the parsed portion to this point
                }
            }
        }

        // grab the transit number
        int raw;
        // Only the first 't' opens the transit number. raw is left on the closing symbol, or
        // wherever the scan stopped, and the account and serial scans below continue from there.
        for (raw = 0; raw < m_rawData.length(); raw++) {
            if (m_rawData.charAt(raw) == 0x74) // transit symbol
            {
                for (raw++; raw < m_rawData.length(); raw++) {
                    if (m_rawData.charAt(raw) >= 0x30
                            && m_rawData.charAt(raw) <= 0x39) {
                        m_transitNumber += m_rawData.charAt(raw);
                    } else if (m_rawData.charAt(raw) == 0x2D) {
                        continue;
                    } else {
                        break;
                    }
                }
                // the transit number must be closed by another transit symbol
                if (raw == m_rawData.length()) {
                    m_transitNumber = "";
                } else if (m_rawData.charAt(raw) != 0x74) {
                    m_transitNumber = "";
                }
                break;
            }
        }
        // Only a 9-digit transit is kept. The bank number is digits 4 to 8 of it. For example,
        // "123456789" gives "45678". Any other length clears the transit and leaves the bank
        // empty.
        if (9 == m_transitNumber.length()) {
            m_bankNumber = m_transitNumber.substring(3, 8);
        } else {
            m_transitNumber = "";
        }

        if (0 < m_serialNumber.length()) {
            // parse the account number following the transit number
            for (raw++; raw < m_rawData.length(); raw++) {
                if (m_rawData.charAt(raw) >= 0x30
                        && m_rawData.charAt(raw) <= 0x39) {
                    m_accountNumber += m_rawData.charAt(raw);
                    break;
                }
            }
            if (0 < m_accountNumber.length()) {
                for (raw++; raw < m_rawData.length(); raw++) {
                    if (m_rawData.charAt(raw) >= 0x30
                            && m_rawData.charAt(raw) <= 0x39) {
                        m_accountNumber += m_rawData.charAt(raw);
                    } else if (m_rawData.charAt(raw) == 0x2D) {
                        continue; // hypen
                    } else {
                        break;
                    }
                }
            }
        } else {
            // no serial number yet: the first four digits after the transit
            // number form the serial number, the rest the account number
            for (raw++; raw < m_rawData.length(); raw++) {
                if (m_rawData.charAt(raw) >= 0x30
                        && m_rawData.charAt(raw) <= 0x39) {
                    m_serialNumber += m_rawData.charAt(raw);
                    break;
                }
            }
            if (0 < m_serialNumber.length()) { // if there were no leading digits, no
                // serial number could have been parsed
                for (raw++; raw < m_rawData.length(); raw++) {
                    if (m_rawData.charAt(raw) >= 0x30
                            && m_rawData.charAt(raw) <= 0x39) {
                        // Once the serial holds four digits, every further digit goes to the
                        // account, so the serial is never longer than 4 here.
                        if (m_serialNumber.length() < 4) {
                            m_serialNumber += m_rawData.charAt(raw);
                        } else { // additional digits are part of the account number
                            m_accountNumber += m_rawData.charAt(raw);
                        }
                    } else if (m_rawData.charAt(raw) == 0x2D) {
                        continue; // hypen
                    } else {
                        break;
                    }
                }
            }
        }
    }

    // custom class to support notifying the firing method of the user's error
    // response result code by waiting on a notification from the
    // setErrorResponse method of this class
    private class WaitableErrorEvent extends ErrorEvent {
        private boolean errorResponseSet = false;

        /**
         * class constructor with error parameter assignments
         */
        public WaitableErrorEvent(Object source, int resultCode,
                                  int resultCodeExtended, int errorLocus, int errorResponse) {
            super(source, resultCode, resultCodeExtended, errorLocus,
                    errorResponse);
        }

        /**
         * receiver of the user's response to this ErrorEvent, used to unblock
         * any thread waiting in getErrorResponse
         *
         * @param response the user's desired response code for this error
         */
        synchronized public void setErrorResponse(int response) {
            // Any response other than RETRY or CLEAR is coerced to CLEAR.
            if (JPOS_ER_RETRY != response && JPOS_ER_CLEAR != response) {
                response = JPOS_ER_CLEAR;
            }
            this.errorResponse = response;
            this.errorResponseSet = true;
            this.notifyAll();
        }

        /**
         * getter method for obtaining the effective value of the ErrorResponse
         * property, blocks until a response has been set or the event delivered
         *
         * @return the calculated value for the errorResponse
         */
        synchronized public int getErrorResponse() {
            // This getter blocks until setErrorResponse is called, or the event was delivered; the
            // event thread itself does not wait. An interrupt ends the wait with CLEAR, so a
            // waiting thread is never left hanging by an interrupt.
            while (false == this.errorResponseSet && Thread.currentThread() != m_eventThread) {
                try {
                    this.wait();
                } catch (InterruptedException ie) {
                    this.errorResponse = JPOS_ER_CLEAR;
                    this.errorResponseSet = true;
                }
            }
            return this.errorResponse;
        }
    }

    /**
     * asynchronous class used to deliver queued events to the application and
     * manage the data event enabled state
     */
    private class EventServer implements Runnable {
        /**
         * continuously deliver events from the event queue to the application
         */
        public void run() {
            while (true) {
                JposEvent event;
                synchronized (m_eventLock) {
                    // The inner loop runs entirely under m_eventLock and only leaves with an event
                    // chosen for delivery, or by returning. Every change to the queue, freeze
                    // state or data-event flag calls notifyAll on this lock to wake it.
                    while (true) {
                        int evaluationIndex = 0;
                        boolean dataEventEnabled;
                        try {
                            dataEventEnabled = getDataEventEnabled();
                        } catch (JposException je) {
                            return; // evaluates as an exit condition
                        }
                        // Checked on every wake-up, so a disable that clears the flag and notifies
                        // ends the thread before any further delivery.
                        if (false == m_eventThreadLife) {
                            return; // evaluates as an exit condition
                        }
                        if (false == m_freezeEvents && false == m_eventQueue.isEmpty()) {
                            boolean pendingEvent = true;
                            // While data events are disabled, data and error events stay queued.
                            // Only other kinds, such as status updates, are delivered. The loop
                            // keeps the first matching index, so among several such events the
                            // oldest is delivered first. m_dataCount is recounted from the queue
                            // on each pass.
                            if (false == dataEventEnabled) {
                                // data and error events are held back; look for
                                // any other kind of event to deliver
                                pendingEvent = false;
                                int dataCount = 0;
                                for (int index = 0; index < m_eventQueue.size(); index++) {
                                    if (m_eventQueue.elementAt(index) instanceof DataEvent) {
                                        dataCount++;
                                    } else if ((false == pendingEvent) && !(m_eventQueue
                                            .elementAt(index) instanceof ErrorEvent)) {
                                        evaluationIndex = index;
                                        pendingEvent = true;
                                    }
                                }
                                m_dataCount = dataCount;
                            }
                            // With data events enabled, evaluationIndex stays 0 and the oldest
                            // event, of any kind, is taken.
                            if (true == pendingEvent) {
                                // decrement the data event count if necessary, and
                                // remove the event for delivery
                                if ((m_eventQueue.elementAt(evaluationIndex) instanceof DataEvent)
                                        && 0 < m_dataCount) {
                                    m_dataCount--;
                                }
                                event = (JposEvent) m_eventQueue
                                        .remove(evaluationIndex);
                                break; // the prepared event is then delivered
                            }
                        } else {
                            // While frozen or empty, only the data count is refreshed. Nothing is
                            // delivered until a notify arrives.
                            int dataCount = 0;
                            for (int index = 0; index < m_eventQueue.size(); index++) {
                                if (m_eventQueue.elementAt(index) instanceof DataEvent) {
                                    dataCount++;
                                }
                            }
                            m_dataCount = dataCount;
                        }
                        try {
                            m_eventLock.wait(); // wait for a change of the queue or its settings
                        } catch (InterruptedException ie) {
                            return; // evaluates as an exit condition
                        }
                    }
                } // the delivery is unsynchronized so other threads can queue
                // events
                if (null == event) {
                    // Events removed from the queue are never null, so this exit is reached only
                    // if a null was queued.
                    break; // exit condition from infinite loop
                } // forward the current event
                else if (event instanceof StatusUpdateEvent) {
                    m_eventCallbacks
                            .fireStatusUpdateEvent((StatusUpdateEvent) event);
                } else if (event instanceof OutputCompleteEvent) {
                    m_eventCallbacks
                            .fireOutputCompleteEvent((OutputCompleteEvent) event);
                } else if (event instanceof DataEvent) {
                    try {
                        // Data events are disabled before the DataEvent is fired, so the listener
                        // must re-enable them to receive the next one. Any queued data and error
                        // events stay held until then.
                        setDataEventEnabled(false);
                    } // disable data events to comply with the DataEvent
                    // specification
                    catch (JposException je) {
                    }
                    m_eventCallbacks.fireDataEvent((DataEvent) event);
                } else if (event instanceof ErrorEvent) {
                    m_eventCallbacks.fireErrorEvent((ErrorEvent) event);
                    if (event instanceof WaitableErrorEvent) {
                        // the response the listener set, or else the default, is the answer
                        WaitableErrorEvent errorEvent = (WaitableErrorEvent) event;
                        errorEvent.setErrorResponse(errorEvent.getErrorResponse());
                    }
                } else if (event instanceof DirectIOEvent) {
                    m_eventCallbacks.fireDirectIOEvent((DirectIOEvent) event);
                }
            }
        }
    }

    /**
     * asynchronous class used to poll the device status while the device is
     * enabled
     */
    private class StatusServer implements Runnable {
        /**
         * refresh the device status once per second until the thread is told to
         * stop
         */
        public void run() {
            while (true) {
                // The life flag is read under m_statusLock, and the wait below uses the same lock.
                // A disable that sets the flag and notifies either stops the thread here or wakes
                // it from the wait.
                synchronized (m_statusLock) {
                    if (false == m_statusThreadLife) {
                        break;
                    }
                }
                // Status errors are swallowed here. updateStatus has already queued any
                // power-state event, so polling just continues after a failed read.
                try {
                    updateStatus();
                } catch (JposException je) {
                }
                synchronized (m_statusLock) {
                    try {
                        // Poll interval of 1 second. The wait returns early when
                        // setDeviceEnabled(false) notifies.
                        m_statusLock.wait(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
    }
}
