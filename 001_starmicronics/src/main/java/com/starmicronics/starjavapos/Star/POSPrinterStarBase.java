/*
 * A JavaPOS printer service that turns configuration, claim and enable calls into port I/O, and
 * turns printer status into JavaPOS events. The constructor reads the registry entry. open builds
 * an optional CommandEmulator, claim takes the shared claim flag, and setDeviceEnabled(true) opens
 * the port and starts three threads. Subclasses queue byte-array lists with addAsyncOutput;
 * OutputServer sends the queue head through outputData and then reports OutputCompleteEvent, or
 * raises a WaitableErrorEvent and waits for Retry or Clear. StatusServer polls updateStatus about
 * once a second, and EventServer hands queued events to EventCallbacks unless events are frozen.
 * Each kind of shared state has its own lock object.
 */
package com.starmicronics.starjavapos.Star;

import com.starmicronics.commandemulator.CommandEmulator;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.utility.AsyncOutputDataStruct;
import com.starmicronics.utility.POSPrinter.PrinterFont;
import com.starmicronics.utility.POSPrinter.Star.CommandStar;
import com.starmicronics.utility.POSPrinter.Star.CommandStarSlip;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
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
import javax.swing.WindowConstants;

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

public class POSPrinterStarBase
    implements
        BaseService,
        JposServiceInstance,
        ActionListener {

    //javapos
        //jpos implementation
    private boolean[] m_claimLock = new boolean[1];
    /**
     * Set true only after the port is open and all three threads have started; cleared after they
     * have stopped and the port is released.
     */
    private boolean   m_deviceEnabled;
    private boolean   m_freezeEvents;
    /**
     * One-element array so its monitor can guard the state; setServiceState and setErrorLevel both
     * lock it.
     */
    protected int[]       m_serviceState    = {JposConst.JPOS_S_CLOSED};
        //services
    private int[]       m_powerState        = {JposConst.JPOS_PS_UNKNOWN};
    /**
     * Holds JPOS_PN_ENABLED or JPOS_PN_DISABLED, and can be changed only while the device is
     * disabled; all power-state events below are raised only when it is enabled.
     */
    private int[]       m_powerNotifyEnabled= {JposConst.JPOS_PN_DISABLED};
    
    /**
     * Read and cleared by setServiceState, which queues a single PTR_SUE_IDLE event on the next
     * move into IDLE.
     */
    protected boolean   m_flagWhenIdle = false;
        //pos printer
    protected int       m_outputId      = 0;
    protected int       m_errorLevel    = POSPrinterConst.PTR_EL_NONE;
    protected int       m_errorStation  = POSPrinterConst.PTR_S_RECEIPT;
    protected String    m_errorString   = "";
    protected String    m_checkHealthText = "";
    /**
     * While set, the output thread does not take new work; OutputServer itself resets it when
     * entries remain, so it cannot stall the queue forever.
     */
    protected boolean   m_clearOutputPending = false;
    /**
     * Loop flags for the three worker threads; each one is cleared under its thread's lock,
     * followed by notifyAll, so a waiting thread wakes and sees it.
     */
    private boolean m_eventThreadLife       = true;
    private boolean m_outputThreadLife      = true;
    private boolean m_statusThreadLife      = true;
    /**
     * True from the moment a queue entry is taken for sending until firstAsyncOutputProcessed
     * removes it.
     */
    protected boolean       m_processingAsyncOutput  = false;
    /**
     * FIFO of events waiting for the EventServer thread; it is filled by addEvent only.
     */
    protected Vector        m_eventQueue            = new Vector();
    /**
     * Entries are AsyncOutputDataStruct objects. The head stays in the list while it is being
     * sent, so a Retry resends the same entry, and only firstAsyncOutputProcessed removes it.
     */
    protected List          m_asyncOutputQueue      = new ArrayList();
    protected Object        m_asyncOutputLock       = new Object();
    protected Object        m_eventLock             = new Object();
    private Object          m_statusLock            = new Object();
    private Thread      m_eventThread;
    private Thread      m_outputThread;
    private Thread      m_statusThread;
    /**
     * Last status seen, kept so updateStatus(StarPrinterStatus) can raise events only on changes;
     * it is seeded with the status read when the device is enabled.
     */
    protected StarPrinterStatus []       m_cachedStatus  = {new StarPrinterStatus()};    
    /**
     * XML built by the constructor only when the commandEmulatorConfig property exists; when it
     * stays null, open creates no emulator and data is sent unconverted.
     */
    private String  m_commandEmulatorConfig;
    private CommandEmulator m_commandEmulator;
    private StarIOPort m_port;
    private String      m_portName;
    private String      m_portSettings;
    /**
     * Passed to the port when it is opened.
     */
    private int         m_ioTimeoutMillis = 5000;
    /**
     * Longest time outputData lets a write go without any progress before it fails with
     * JPOS_E_TIMEOUT.
     */
    private int         m_ioProgressTimeout = 10000;    
    /**
     * Longest time outputData polls for the end-of-job count on the autoReset path before it
     * resets the device and fails.
     */
    private int         m_etbTimeoutMillis = 10000;
    /**
     * When true, outputData wraps each print job in the port's checked-block begin and end calls,
     * and the end status decides success.
     */
    private boolean     m_doCheckedBlockPrinting = true;
    /**
     * Chooses the reset-based completion path in outputData for the models tested there.
     */
    private boolean     m_autoReset = false;
    private EventCallbacks m_eventCallbacks;
    //CheckHealth用
    protected  JRadioButton radio1, radio2, radio3;
    protected  JButton      button;
    protected  JTextField   textField;
    //Star
    private String  m_modelName = "";
    /**
     * Station bit mask: PTR_S_RECEIPT, or PTR_S_RECEIPT_SLIP when the configured category includes
     * a slip; checkHealth tests the slip bit.
     */
    private int     m_printerCategory;
    protected String    m_physicalDeviceDescription = "";
    /**
     * This class only reads these four fields; checkHealth and actionPerformed call
     * parseEscapeSequences on the print-method objects, so those objects must be set before a
     * health check runs.
     */
    protected CommandStar m_recPrintMethods = null;
    protected PrinterFont m_recPrinterFont = null;
    protected CommandStarSlip m_slpPrintMethods = null;
    protected PrinterFont m_slpPrinterFont = null;
    /**
     * Cleared when an async output fails and set again after a successful outputData; OutputServer
     * uses it when deciding whether a shutdown may end its loop.
     */
    private boolean m_lastOutputResult  = true;

    /**
     * Reads the configuration entry into fields, with no port I/O here. portName and portSettings
     * must exist as Strings or the constructor throws JPOS_E_NOSERVICE; other properties that are
     * missing or of the wrong type keep their defaults.
     */
    public POSPrinterStarBase(JposEntry jeEntry, boolean[] bClaimLock)
        throws JposException {

        String strCommandEmulatorConfig_Defaults = "";
        String strCommandEmulatorConfig_PaperWidth = "";

        //*******************************************************************
        //* jeEntryから初期設定項目を取得
        //*******************************************************************


        //Model
        this.m_modelName = (String)jeEntry.getPropertyValue("model");
        //printerCategory
        if (((String)jeEntry.getPropertyValue("printerCategory")).equals("ThermalPrinter") ||
            ((String)jeEntry.getPropertyValue("printerCategory")).equals("DotPrinter")) {
            // Thermal and dot categories are receipt-only; any other category string is taken as
            // receipt plus slip.
            this.m_printerCategory = POSPrinterConst.PTR_S_RECEIPT;
        } else {
            this.m_printerCategory = POSPrinterConst.PTR_S_RECEIPT_SLIP;
        }

        //portName
        if (false == jeEntry.hasPropertyWithName("portName") ||
            String.class != jeEntry.getPropertyType("portName")) {
            // Checked before reading, so a missing or non-String portName fails at construction
            // rather than when the port is opened.
            throw new JposException(
                JposConst.JPOS_E_NOSERVICE,
                "A required configuration property (\"portName\" of type String) is missing.");
        }
        this.m_portName = (String)jeEntry.getPropertyValue("portName");
        //portSettings
        if (false == jeEntry.hasPropertyWithName("portSettings") ||
            String.class != jeEntry.getPropertyType("portSettings")) {
            throw new JposException(
                JposConst.JPOS_E_NOSERVICE,
                "A required configuration property (\"portSettings\" of type String) is missing.");
        }
        this.m_portSettings = (String)jeEntry.getPropertyValue("portSettings");
        //ioTimeoutMillis		Integer型    デフォルト値:5000msec
        if (true == jeEntry.hasPropertyWithName("ioTimeoutMillis") &&
            Integer.class == jeEntry.getPropertyType("ioTimeoutMillis")) {
            // Unboxes the Integer; a value stored as another type, such as a String, is skipped
            // and the 5000 ms default stays.
            this.m_ioTimeoutMillis = (Integer)jeEntry.getPropertyValue("ioTimeoutMillis");
        }
        //ioProgressTimeout		Integer型    デフォルト値:10000msec
        if (true == jeEntry.hasPropertyWithName("ioProgressTimeout") &&
            Integer.class == jeEntry.getPropertyType("ioProgressTimeout")) {
            this.m_ioProgressTimeout = (Integer)jeEntry.getPropertyValue("ioProgressTimeout");
        }
        //etbTimeoutMillis		Integer型    デフォルト値:10000msec
        if (true == jeEntry.hasPropertyWithName("etbTimeoutMillis") &&
            Integer.class == jeEntry.getPropertyType("etbTimeoutMillis")) {
            this.m_etbTimeoutMillis = (Integer)jeEntry.getPropertyValue("etbTimeoutMillis");
        }
        //doCheckedBlockPrinting		Boolean型    デフォルト値:true
        if (true == jeEntry.hasPropertyWithName("doCheckedBlockPrinting") &&
            Boolean.class == jeEntry.getPropertyType("doCheckedBlockPrinting")) {
            this.m_doCheckedBlockPrinting = (Boolean)jeEntry.getPropertyValue("doCheckedBlockPrinting");
        }
        // When the model name equals any of these listed names, checked-block printing is turned
        // off whatever the property said.
        if (this.m_modelName.equals("") ||
            this.m_modelName.equals("") ||
            this.m_modelName.equals("") ||
            this.m_modelName.equals("") ||
            this.m_modelName.equals("")) {
            
            this.m_doCheckedBlockPrinting = false;
        }
        //commandEmulatorConfig		String型    デフォルト値:なし
        if (true == jeEntry.hasPropertyWithName("commandEmulatorConfig") &&
            String.class == jeEntry.getPropertyType("commandEmulatorConfig")) {

            // 文字エンコードのコード→設定ファイルに変換
            if (((String)jeEntry.getPropertyValue("DBCS")).equals("SJIS")) {
                // A DBCS value of SJIS adds the double-byte Japanese settings. Only the first
                // branch that matches contributes; no match adds no character-set setting.
                strCommandEmulatorConfig_Defaults = 
                    strCommandEmulatorConfig_Defaults +
                    "      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>" +
                    "      <setting name=\"Double Byte Character Set\" type=\"string\">Japanese</setting>";
            } else if (((String)jeEntry.getPropertyValue("DBCS")).equals("")) {
                strCommandEmulatorConfig_Defaults = 
                    strCommandEmulatorConfig_Defaults +
                    "      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>" +
                    "      <setting name=\"Double Byte Character Set\" type=\"string\">Korean</setting>";
            } else if (((String)jeEntry.getPropertyValue("DBCS")).equals("")) {
                strCommandEmulatorConfig_Defaults = 
                    strCommandEmulatorConfig_Defaults +
                    "      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>" +
                    "      <setting name=\"Double Byte Character Set\" type=\"string\">Chinese</setting>";
            } else if (((String)jeEntry.getPropertyValue("DBCS")).equals("")) {
                strCommandEmulatorConfig_Defaults = 
                    strCommandEmulatorConfig_Defaults +
                    "      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>" +
                    "      <setting name=\"Double Byte Character Set\" type=\"string\">Chinese</setting>";
            } else if (((String)jeEntry.getPropertyValue("DBCS")).equals("")) {
                strCommandEmulatorConfig_Defaults = 
                    strCommandEmulatorConfig_Defaults +
                    "      <setting name=\"Character Set Encoding\" type=\"string\">double byte</setting>" +
                    "      <setting name=\"Double Byte Character Set\" type=\"string\">Taiwanese</setting>";
            }

            //printableArea  印字可能幅と用紙幅の設定
            if (true == jeEntry.hasPropertyWithName("printableArea") &&
                Double.class == jeEntry.getPropertyType("printableArea")) {
                // Exact Double comparison: 72 gives a 72 mm printable width on 76 mm paper, and 51
                // gives 51 mm on 58 mm paper. Any other number adds neither setting.
                if (72 == (Double)jeEntry.getPropertyValue("printableArea")) {
                    strCommandEmulatorConfig_Defaults = 
                        strCommandEmulatorConfig_Defaults +
                        "      <setting name=\"Max Printable Width\" type=\"string\">72mm</setting>";

                    strCommandEmulatorConfig_PaperWidth =
                        "    <setting name=\"Paper Width\" type=\"string\">76mm</setting>";

                } else if (51 == (Double)jeEntry.getPropertyValue("printableArea")) {
                    strCommandEmulatorConfig_Defaults = 
                        strCommandEmulatorConfig_Defaults +
                        "      <setting name=\"Max Printable Width\" type=\"string\">51mm</setting>";

                    strCommandEmulatorConfig_PaperWidth = 
                        "    <setting name=\"Paper Width\" type=\"string\">58mm</setting>";
                }
            } else {
                // 未指定時は印字可能幅72mm、用紙幅76mmとする
                    strCommandEmulatorConfig_Defaults = 
                        strCommandEmulatorConfig_Defaults +
                        "      <setting name=\"Max Printable Width\" type=\"string\">72mm</setting>";
                    strCommandEmulatorConfig_PaperWidth =
                        "    <setting name=\"Paper Width\" type=\"string\">76mm</setting>";
            }
            
            // Final document: the plugin pair for the emulator, a Defaults block holding the
            // collected character-set and width settings, then the model and paper-width settings.
            this.m_commandEmulatorConfig = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>" +
                //common settings
                "<configuration>" +
                "  <CommandEmulator>" +
                "    <setting name=\"Source Emulator Plugin Path\" type=\"string\">StarLineModeSE</setting>" +
                "    <setting name=\"Target Converter Plugin Path\" type=\"string\">StarTSPTC</setting>" +
                "  </CommandEmulator>" +
                
                //StarLineModeSE
                "  <StarLineModeSE>" +

                //Defaults
                "    <Defaults>" +

                //Character Set Encoding / Max Printable Width
                strCommandEmulatorConfig_Defaults +
                
                "    </Defaults>" +
                                    
                "  </StarLineModeSE>" +

                "" +
                "    <setting name=\"Model\" type=\"string\">TSP100</setting>" +

                //Paper Width
                strCommandEmulatorConfig_PaperWidth +
                
                "" +
                "</configuration>";
        }
        //autoReset		Boolean型    デフォルト値:false
        if (true == jeEntry.hasPropertyWithName("autoReset") &&
            Boolean.class == jeEntry.getPropertyType("autoReset")) {
            // Read last, but it does not depend on the emulator settings above.
            this.m_autoReset = (Boolean)jeEntry.getPropertyValue("autoReset");
        }

        // Replaces the one-element array from the field initializer, so claim state is shared with
        // whoever passed this array.
        this.m_claimLock = bClaimLock;
    }

    /**
     * Best-effort close on collection; any exception, including a busy-state refusal, is
     * swallowed.
     */
    protected void finalize() {
        try {
            close();
        } catch (Exception e) {
        }
    }

    //************************************************************************
    //* JposServiceInstance members
    //************************************************************************
    public synchronized void deleteInstance()
        throws JposException {
        // Same as close, except a JposException is dropped so unloading the instance never fails.
        try {
            close();
        } catch (JposException e) {
        }
    }

    //************************************************************************
    //* BaseService members
    //************************************************************************
    public String getCheckHealthText() throws JposException {
        return this.m_checkHealthText;
    }

    public boolean getClaimed()
        throws JposException {
        boolean rv;
        // Read under the claim lock so a value written by claim or release on another thread is
        // seen.
        synchronized(this.m_claimLock) {
            rv = this.m_claimLock[0];
        }

        return rv;
    }

    public boolean getDeviceEnabled()
        throws JposException {
        return this.m_deviceEnabled;
    }

    /**
     * Requires a claim and an IDLE or ERROR state, so it is refused while async output is queued
     * (BUSY). Asking for the current value returns at once. Enabling opens the port, stores a
     * baseline status and starts the event, status and output threads in that order. Disabling
     * stops them in reverse dependency order and then releases the port.
     */
    public synchronized void setDeviceEnabled(boolean enable)
        throws JposException {

        verifyClaimedState();

        if (getState() != JposConst.JPOS_S_IDLE && getState() != JposConst.JPOS_S_ERROR) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "This request failed because the device is busy.");
        }
        if (enable == this.m_deviceEnabled) {
            return;
        }
        if (true == enable) {
            try {
                // A port failure here is mapped to JPOS_E_NOHARDWARE below, after any partly
                // opened port is released.
                this.m_port = StarIOPort.getPort(this.m_portName,
                                                 this.m_portSettings,
                                                 this.m_ioTimeoutMillis);
                // The baseline status means a condition already present when enabling, such as an
                // open cover, raises no change event on the first poll.
                this.m_cachedStatus[0] = this.m_port.retreiveStatus();
            } catch (StarIOPortException e) {
                if (null != this.m_port) {
                    StarIOPort.releasePort(this.m_port);
                    this.m_port = null;
                }
                throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                        "The device communications " +
                                        "channel could not be opened, " +
                                        "check the device and retry.");
            }

            //Event Thread   
            if (null != this.m_eventThread) {
                // When a thread from an earlier enable still exists, the method returns here
                // before the remaining threads start and before the enabled flag is set.
                return;
            }
            this.m_eventThreadLife = true;
            // The event thread starts first so events queued by the status and output threads
            // always have a consumer.
            this.m_eventThread = new Thread(new EventServer());
            this.m_eventThread.start();
            //status Thread   
            if (null != this.m_statusThread) {
                return;
            }
            this.m_statusThreadLife = true;
            this.m_statusThread = new Thread(new StatusServer());
            this.m_statusThread.start();
            //output Thread
            if (null != this.m_outputThread) {
                return;
            }
            this.m_outputThreadLife = true;
            this.m_outputThread = new Thread(new OutputServer());
            this.m_outputThread.start();
            
            this.m_deviceEnabled = true;
        } else {
            //Output Thread
            synchronized(this.m_asyncOutputLock) {
                // Stopping output first lets a job in progress finish or fail while the status and
                // event threads are still running to report it.
                this.m_outputThreadLife = false;
                this.m_asyncOutputLock.notifyAll();
            }
            //ends a wait for an error response, which frozen events never deliver
            this.m_outputThread.interrupt();
            try {
                // Waits for the output thread to leave its loop before the status thread is
                // stopped.
                this.m_outputThread.join();
            } catch (InterruptedException e) {
            } finally {
                this.m_outputThread = null;
            }
            //status thread
            synchronized(this.m_statusLock) {
                // notifyAll cuts short the status thread's one-second wait, so the join below
                // returns promptly.
                this.m_statusThreadLife = false;
                this.m_statusLock.notifyAll();
            }
            try {
                this.m_statusThread.join();
            } catch (InterruptedException e) {
            } finally {
                this.m_statusThread = null;
            }
            //Event Thread
            synchronized(this.m_eventLock) {
                // The event thread is stopped last so that events queued by the other two threads
                // during shutdown can still be delivered until this point.
                this.m_eventThreadLife = false;
                this.m_eventLock.notifyAll();
            }
            try {
                this.m_eventThread.join();
            } catch (InterruptedException e) {
            } finally {
                this.m_eventThread = null;
            }
            // Released only after all threads have joined, since the status and output threads use
            // the port.
            StarIOPort.releasePort(this.m_port);

            this.m_port = null;
            this.m_deviceEnabled = false;
        }
    }

    
    public String getDeviceServiceDescription()
        throws JposException {
        return "Star Micronics JavaPOS POSPrinter Service Driver";
    }

    public int getDeviceServiceVersion()
        throws JposException
    {
        // Fixed service version number reported to the JavaPOS control.
        return 1013009;
    }

    public boolean getFreezeEvents()
        throws JposException {
        boolean rv;
        synchronized(this.m_eventLock) {
            rv = this.m_freezeEvents;
        }

        return rv;
    }

    public void setFreezeEvents(boolean b)
        throws JposException {
        // notifyAll wakes the event thread so that unfreezing at once delivers events queued while
        // frozen.
        synchronized(this.m_eventLock) {
            this.m_freezeEvents = b;
            this.m_eventLock.notifyAll();
        }
    }

    public String getPhysicalDeviceDescription()
        throws JposException {

        return this.m_physicalDeviceDescription;
    }

    public String getPhysicalDeviceName()
        throws JposException {

        // Built from the configured model name each time it is read.
        return "Star Micronics " + this.m_modelName;
    }

    public int getState()
        throws JposException {
        int nRv;

        synchronized(this.m_serviceState) {
            nRv = this.m_serviceState[0];            
        }
        
        return nRv;
    }

    /**
     * Stores the callbacks that EventServer will use and builds the emulator from the XML bytes,
     * encoded with the platform default charset. Any emulator failure becomes JPOS_E_NOSERVICE and
     * the state stays unchanged; otherwise the state becomes IDLE.
     */
    public synchronized void open(String logicalName, EventCallbacks eventCallbacks)
        throws JposException {

        this.m_eventCallbacks = eventCallbacks;

        //Command Emulator
        try {
            if (null != this.m_commandEmulatorConfig) {
                this.m_commandEmulator = new CommandEmulator("XMLConfigurationSet",
                                                             this.m_commandEmulatorConfig.getBytes());
            }
        } catch (Exception e) {
            throw new JposException(
                JposConst.JPOS_E_NOSERVICE, "Failed to create the specified CommandEmulator", e);
        }
        
        setServiceState(JposConst.JPOS_S_IDLE);
    }

    /**
     * Does nothing if already closed, and refuses while BUSY. It disables and releases with errors
     * ignored, because either may fail simply for not being claimed or enabled. Then it releases
     * the port if one is still held and sets CLOSED.
     */
    public synchronized void close()
        throws JposException {
        int nState;

        nState = getState();
        if (JposConst.JPOS_S_CLOSED == nState) {
            return;
        } else if (JposConst.JPOS_S_IDLE != nState && JposConst.JPOS_S_ERROR != nState) {
            throw new JposException(JposConst.JPOS_E_BUSY,
                                    "This request is illegal because the service is busy "
                                    + "processing "
                                    + "asynchronous output.");
        }

        try {
            setDeviceEnabled(false);
        } catch (JposException e) {
        }

        try {
            release();
        } catch (JposException e) {
        }

        if (null != this.m_port) {
            StarIOPort.releasePort(this.m_port);
            this.m_port = null;
        }

        setServiceState(JposConst.JPOS_S_CLOSED);
    }

    /**
     * Blocks until the claim flag is free or the timeout runs out. JPOS_FOREVER waits with no
     * limit, 0 tries once, and anything below JPOS_FOREVER is rejected. Only the claim lock's
     * monitor is released while waiting; this instance's own monitor stays held, so a release must
     * come from another service object sharing the same array.
     */
    public synchronized void claim(int timeout)
        throws JposException {

        if (JposConst.JPOS_FOREVER > timeout) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "The claim operation was aborted because an invalid " +
                                    "timeout parameter was specified.");
        }

        synchronized(this.m_claimLock) {
            while (true == this.m_claimLock[0] &&
                   (timeout > 0 || JposConst.JPOS_FOREVER == timeout)) {
                try {
                    long lTS = System.currentTimeMillis();
                    // wait(0) means no time limit, which matches JPOS_FOREVER.
                    this.m_claimLock.wait((JposConst.JPOS_FOREVER == timeout) ? 0 : timeout);
                    // Wake-ups can come from a release notifyAll or earlier, so the time actually
                    // waited is subtracted. With timeout 500 and a wake after 200 ms, 300 ms
                    // remain; if the elapsed time is more than what is left, the loop ends.
                    long lTmp = System.currentTimeMillis() - lTS;
                    if (JposConst.JPOS_FOREVER == timeout) {
                        continue;//JPOS_FOREVER: no limit to count down
                    } else if (lTmp > timeout) {
                        timeout = 0;//while繰り返さないようにする
                    } else {
                        timeout -= (int)lTmp;
                    }
                } catch (InterruptedException e) {
                    throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                            "The claim operation was aborted because of thread interruption.");
                }
            }
            // Still claimed after the loop means the time ran out, or the timeout was 0 and the
            // flag was taken.
            if (false != this.m_claimLock[0]) {
                throw new JposException(JposConst.JPOS_E_TIMEOUT,
                                        "The claim operation timed out");
            }
            // Taking the flag under the same lock as the check keeps two claimers from both
            // succeeding.
            this.m_claimLock[0] = true;
        }
    }

    /**
     * Disables the device while still holding the claim, because setDeviceEnabled checks for a
     * claim. It then clears the flag and wakes threads waiting in claim. An unclaimed service gets
     * JPOS_E_ILLEGAL.
     */
    public synchronized void release()
        throws JposException {
        synchronized(this.m_claimLock) {
            if (!this.m_claimLock[0]) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                        "This request is illegal because the service is not already " +
                                        "claimed.");
            }
            setDeviceEnabled(false);//disable is required.
            this.m_claimLock[0] = false;
            this.m_claimLock.notifyAll();//release is required.        
        }
    }

    //************************************************************************
    //* POSPrinter members
    //************************************************************************
    public void checkHealth(int nLevel)
        throws JposException {
        List list = new ArrayList();

        try {
            if (JposConst.JPOS_CH_INTERNAL == nLevel) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                        "This request failed because the specified checkHealth "
                                        + "level is unsupported.");
            } else if (JposConst.JPOS_CH_EXTERNAL == nLevel) {
                verifyDeviceEnabledState();

                this.m_checkHealthText = "Doing checkHealth...\n";
                try {
                    if (POSPrinterConst.PTR_S_SLIP ==
                        (POSPrinterConst.PTR_S_SLIP & this.m_printerCategory)) {
                        this.m_checkHealthText = this.m_checkHealthText + "  checking receipt station...\n";
                        outputData(this.m_recPrintMethods.parseEscapeSequences(POSPrinterConst.PTR_S_RECEIPT, getCheckHealthData(), false));
                        this.m_checkHealthText = this.m_checkHealthText + "    success!\n";
                        this.m_checkHealthText = this.m_checkHealthText + "  checking slip station...\n";
                        outputData(this.m_slpPrintMethods.parseEscapeSequences(POSPrinterConst.PTR_S_SLIP, getCheckHealthData(), false));
                        this.m_checkHealthText = this.m_checkHealthText + "    success!\n";
                    } else {
                        this.m_checkHealthText = this.m_checkHealthText + "  checking receipt station...\n";
                        // A receipt-only printer passes station 0 here, whereas the two-station
                        // branch passes PTR_S_RECEIPT.
                        outputData(this.m_recPrintMethods.parseEscapeSequences(0, getCheckHealthData(), false));
                        this.m_checkHealthText = this.m_checkHealthText + "    success!\n";
                    }                                         
                } catch (JposException e) {
                    // The partial progress text is kept and the failure is added to it before the
                    // same exception is rethrown to the caller.
                    this.m_checkHealthText = this.m_checkHealthText + "    "+"failure - " + e.getMessage() + "\n";
                    this.m_checkHealthText = this.m_checkHealthText + "aborted!\n";                    
                    throw e;
                }
            } else if (JposConst.JPOS_CH_INTERACTIVE == nLevel) {
                // An undecorated zero-size frame that is never shown acts only as the owner of the
                // modal dialog.
                JFrame frame = new JFrame("JavaPOS POSPrinter");
                frame.setState(Frame.ICONIFIED);
                frame.setExtendedState(Frame.ICONIFIED);
                frame.setBounds(0, 0, 0, 0);
                frame.setResizable(false);
                frame.setUndecorated(true);

                try {
                    // Look-and-feel failures are printed and ignored; the dialog still opens with
                    // the default look.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                JDialog dialog = new JDialog(frame, "JavaPOS POSPrinter", true);
                dialog.setSize(350, 210);
                dialog.setResizable(false);

                //画面の大きさと位置を取得
                Rectangle r = dialog.getGraphicsConfiguration().getBounds();

                //フレームを表示したい座標を求めて、setLocationメソッドで表示
                dialog.setLocation(
                    r.x + r.width / 2 - dialog.getSize().width / 2,
                    r.y + r.height / 2 - dialog.getSize().height / 2);

                Container container = dialog.getContentPane();

                this.radio1 = new JRadioButton("Journal");
                this.radio2 = new JRadioButton("Receipt");
                this.radio3 = new JRadioButton("Slip");
                ButtonGroup group = new ButtonGroup();
                group.add(this.radio1);
                group.add(this.radio2);
                group.add(this.radio3);
                JPanel subPanel = new JPanel();
                subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.PAGE_AXIS));
                subPanel.add(this.radio1);
                subPanel.add(this.radio2);
                subPanel.add(this.radio3);
                subPanel.setBorder(BorderFactory.createTitledBorder("Station"));
                subPanel.setPreferredSize(new Dimension(325, 100));

                JPanel panel1 = new JPanel();
                panel1.setPreferredSize(new Dimension(325, 105));
                panel1.add(subPanel, BorderLayout.PAGE_START);
                container.add(panel1, BorderLayout.PAGE_START);

                JPanel panel2 = new JPanel();
                this.button = new JButton("CheckHealth");
                this.button.setPreferredSize(new Dimension(323, 28));
                // Each button press runs actionPerformed on the Swing event thread, which prints
                // to the selected station.
                this.button.addActionListener(this);
                panel2.add(this.button);
                dialog.getRootPane().setDefaultButton(button);
                container.add(panel2, BorderLayout.CENTER);
                JPanel panel3 = new JPanel();
                this.textField = new JTextField("");
                this.textField.setPreferredSize(new Dimension(323, 26));
                this.textField.setEditable(false);
                panel3.add(this.textField);
                container.add(panel3, BorderLayout.PAGE_END);

                //JOURNALステーションの印刷機能はない為、非選択対象にする
                this.radio1.setEnabled(false);
                
                this.radio2.setEnabled(true);

                //SlipMethodsのインスタンスがある場合に選択対象にする（State状態にかかわらず）
                if (null != this.m_slpPrintMethods) {
                    this.radio3.setEnabled(true);
                } else {
                    this.radio3.setEnabled(false);
                }

                this.radio2.setSelected(true);
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);       
                
                frame.pack();
                frame.setVisible(false);
                // Blocks because the dialog is modal; checkHealth returns only after the user
                // closes it, and then the owner frame is disposed.
                dialog.setVisible(true);
                dialog.hide();
                frame.dispose();
            } else {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                        "This request failed because the specified command " +
                                        "parameter is unsupported.");
            }
        } finally {
            list = null;
        }
    }

    public void directIO(int command, int[] data, Object object)
        throws JposException {
        // No direct I/O commands are supported; every call fails with JPOS_E_ILLEGAL.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request failed because the specified command parameter is unsupported.");
    }
    
    //************************************************************************
    //* PosPower members
    //************************************************************************
    public int getPowerNotify()
        throws JposException  {
        int nRv;
        synchronized(this.m_powerNotifyEnabled) {
            nRv = this.m_powerNotifyEnabled[0];
        }

        return nRv;
    }

    public void setPowerNotify(int nPowerNotify) 
        throws JposException {
        // Power notification can change only while disabled, and only to one of the two defined
        // values.
        if(true == this.m_deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the service is enabled. ");
        }
        if(JposConst.JPOS_PN_ENABLED != nPowerNotify &&
           JposConst.JPOS_PN_DISABLED != nPowerNotify) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This request is illegal because the powerNotify parameter is unsupported.");
        }          
        synchronized(this.m_powerNotifyEnabled) {
            this.m_powerNotifyEnabled[0] = nPowerNotify;
        }
    }

    public int getPowerState()
        throws JposException  {
        int nRv;
        synchronized(this.m_powerState) {
            nRv = this.m_powerState[0];
        }

        return nRv;
    }
    
    //************************************************************************
    //* Predefined Members
    //************************************************************************
    protected void setPowerState(int powerState) {
        // Written only by the status paths below; callers check the old value first so each change
        // queues one event.
        synchronized(this.m_powerState) {
            this.m_powerState[0] = powerState;
        }
    }

    /**
     * Sends one job under the port's monitor, which keeps status polling from using the port at
     * the same time. It reads status first, updates power state, and lets updateStatus throw for
     * an open cover or empty paper. An offline printer is refused. Otherwise the byte arrays are
     * joined, optionally emulated, and written with a progress timeout. With checked-block
     * printing on, success depends on the completion check at the end.
     */
    protected void outputData(List list)
        throws JposException {
        synchronized(this.m_port) {
            StarPrinterStatus dvcStatus;
            try {
                if (true == this.m_doCheckedBlockPrinting) {
                    dvcStatus = this.m_port.beginCheckedBlock();
                    // The two inserted arrays are empty, so they add no bytes to the joined
                    // buffer; the caller's list is changed, and a retried entry gains two more
                    // each time.
                    list.add(0, new byte[]{});
                    list.add(list.size(), new byte[]{});
                } else {
                    dvcStatus = this.m_port.retreiveStatus();
                }
            } catch (StarIOPortException e) {
                //powerNotifyが有効の場合は、現在のPowerStateが「POWER OFF」でなければ
                //「POWER OFF」に変更しEvent発生
                if(JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
                   JposConst.JPOS_PS_OFF != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_OFF);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));    
                }
                throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                        "This print operation failed because device communication failed.");
            }
            //powerNotifyが有効な場合は、プリンタのステータスにより
            //PowerStateを変化させる
            //　　offline、又は「POWER OFF」からの復帰　→「OFFLINE」
            if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                if (true == dvcStatus.offline) {
                    if(JposConst.JPOS_PS_OFFLINE != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                } else if (JposConst.JPOS_PS_OFF == getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_OFFLINE);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                }
            }
            //ステータスイベント発行
            updateStatus(dvcStatus);

            //offlineでなければ、状態をPOWER ONにし、イベント発生
            if(JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
               false == dvcStatus.offline &&
               JposConst.JPOS_PS_ONLINE != getPowerState()) {
                setPowerState(JposConst.JPOS_PS_ONLINE);
                addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));    
            }
            //offlineであれば例外発行
            if (true == dvcStatus.offline) {
                throw new JposException(JposConst.JPOS_E_OFFLINE,
                                        "This print operation failed because the device is offline.");
            }

            try {
                int nTotalLength = 0;
                byte[] data = null;

                //合計サイズを取得。
                for (int i = 0; i < list.size(); i++) {
                    nTotalLength += ((byte[])list.get(i)).length;
                }

                //送信すべきデータをまとめる。
                data = new byte[nTotalLength];
                int pos = 0;
                for (int i = 0; i < list.size(); i++) {
                    byte[] mini_data = (byte[])list.get(i);
                    System.arraycopy(mini_data,
                                     0,
                                     data,
                                     pos, mini_data.length);
                    pos += mini_data.length;
                }

                //Command Emulator
                if (null != this.m_commandEmulator) {
                    try {
                        // The emulator returns the converted bytes; any exception it throws
                        // becomes JPOS_E_ILLEGAL and nothing is sent.
                        data = this.m_commandEmulator.emulate(data, data.length);
                    } catch (Exception e) {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "CommandEmulator Error");
                    }
                }

                if (null != data) {
                    long ts;
                    int written = 0;
                    int written_sub = 0;

                    ts = System.currentTimeMillis();
                    // writePort may accept only part of the buffer, so the loop resumes at the
                    // written offset. The timer restarts after every write that made progress,
                    // which means ioProgressTimeout limits a stall, not the whole job: with 10000
                    // ms, a job that keeps moving never times out, but 10 s with no bytes accepted
                    // does.
                    while ((System.currentTimeMillis() - ts) <
                           this.m_ioProgressTimeout &&
                           written < data.length) {
                        written_sub = this.m_port.writePort(data,
                                                            written,
                                                            data.length - written);
                        written = written + written_sub;

                        if (0 != written_sub) {
                            ts = System.currentTimeMillis();
                        }
                    }

                    if (written < data.length) {
                        // Refreshing status first lets a cover or paper fault be thrown instead of
                        // the plain timeout, and lets a cleared error return the state to IDLE.
                        updateStatus();
                        throw new JposException(JposConst.JPOS_E_TIMEOUT);
                    }
                }
            } catch (StarIOPortException e) {
                updateStatus();
                throw new JposException(JposConst.JPOS_E_TIMEOUT);
            }

            if (true == this.m_doCheckedBlockPrinting) {
                try {
                    if ((true == this.m_modelName.startsWith("") ||
                         true == this.m_modelName.startsWith("")) &&
                         true == this.m_autoReset) {
                        // Two bytes of value 23 are written, and the loop then waits for the
                        // printer's etbCounter to reach 2, polling every 200 ms.
                        byte etb[] = {23, 23};
                        int written = 0;

                        written = this.m_port.writePort(etb, 0, etb.length);
                        if (2 != written) {
                            throw new JposException(JposConst.JPOS_E_TIMEOUT);
                        }

                        long ts = System.currentTimeMillis();
                        while(true) {
                            dvcStatus = this.m_port.retreiveStatus();
                            if(true == dvcStatus.offline) {
                                // Going offline during the wait resets the device and ends the
                                // wait without an exception.
                                this.m_port.resetDevice();
                                break;
                            } else if (2 == dvcStatus.etbCounter) {
                                break;
                            }
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }

                            // Running past etbTimeoutMillis resets the device and fails, even
                            // though every byte was written.
                            if (this.m_etbTimeoutMillis <
                                (System.currentTimeMillis() - ts)) {
                                this.m_port.resetDevice();
                                throw new JposException(JposConst.JPOS_E_TIMEOUT, "All data was sent but not all was printed.");
                            }
                        }
                    } else {
                        // The end-of-block status decides the result; updateStatus can throw for
                        // cover or paper, and an offline result is thrown as a port exception so
                        // it takes the lost-power path below.
                        dvcStatus = this.m_port.endCheckedBlock();
                
                        updateStatus(dvcStatus);
                
                        if (true == dvcStatus.offline) {
                            throw new StarIOPortException("printer offline");
                        }
                    }                    
                } catch (StarIOPortException e) {
                    //powerNotifyが有効の場合は、現在のPowerStateが「POWER OFF」でなければ
                    //「POWER OFF」に変更しEvent発生
                    if(JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
                       JposConst.JPOS_PS_OFF != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFF);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));    
                    }
                    throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                            "This print operation failed because device communication failed.");
                }
            }
            // Reached only when nothing above threw, which lets OutputServer tell a clean run from
            // a failed one.
            this.m_lastOutputResult = true;
        }
    }

    /**
     * Reads fresh status under the port's monitor and applies it like outputData does. It is
     * polled by StatusServer and called after write failures. The finally block runs even when
     * updateStatus(StarPrinterStatus) throws, so the ONLINE change and the recovery from ERROR
     * still happen.
     */
    protected void updateStatus()
        throws JposException {
        synchronized(this.m_port) {
            StarPrinterStatus dvcStatus;
            
            try {
                dvcStatus = this.m_port.retreiveStatus();
            } catch (StarIOPortException e) {
                //powerNotifyが有効の場合は、現在のPowerStateが「POWER OFF」でなければ
                //「POWER OFF」に変更しEvent発生
                if(JposConst.JPOS_PN_ENABLED == getPowerNotify() &&
                   JposConst.JPOS_PS_OFF != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_OFF);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFF));    
                }
                throw new JposException(JposConst.JPOS_E_NOHARDWARE,
                                        "This print operation failed because device communication failed.");
            }            
            //powerNotifyが有効な場合は、プリンタのステータスにより
            //PowerStateを変化させる
            //　　offline、又は「POWER OFF」からの復帰　→「OFFLINE」
            if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                if (true == dvcStatus.offline) {
                    if(JposConst.JPOS_PS_OFFLINE != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                } else if (JposConst.JPOS_PS_OFF == getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_OFFLINE);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                }
            }
            try {
                updateStatus(dvcStatus);
            } finally {
                // Raises ONLINE here as well, because the nested call may have thrown before
                // updating power.
                if ((JposConst.JPOS_PN_ENABLED==getPowerNotify()) &&
                    (false == dvcStatus.offline) &&
                    (JposConst.JPOS_PS_ONLINE != getPowerState())) {
                    setPowerState(JposConst.JPOS_PS_ONLINE);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));    
                }
                //エラーがクリアされていた場合に状態を戻す
                if (   (false == dvcStatus.offline) &&
                       (false == dvcStatus.coverOpen) &&
                       (false == dvcStatus.receiptPaperNearEmptyInner) &&
                       (false == dvcStatus.receiptPaperEmpty) &&
                       (false == dvcStatus.receiveBufferOverflow) &&
                       (JposConst.JPOS_S_ERROR == getState())) {
                    setErrorLevel(POSPrinterConst.PTR_EL_NONE, POSPrinterConst.PTR_S_RECEIPT, "");
                    //状態クリア
                    setServiceState(JposConst.JPOS_S_IDLE);
                }
            }
        }
    }

    /**
     * Compares a new status with the cached one and queues events only for changes, then caches
     * the new status and throws for an open cover, which takes precedence, or an empty receipt.
     * Unlike the callers, an online printer goes straight to ONLINE here, so a move from OFF
     * yields OFFLINE from the caller followed by ONLINE from here.
     */
    protected void updateStatus(StarPrinterStatus state)
        throws JposException {

        synchronized(this.m_cachedStatus) {
            //powerNotifyが有効な場合は、プリンタのステータスにより
            //PowerStateを変化させる
            //　　offline　→「OFFLINE」
            //　　それ以外　→「ONLINE」
            if (JposConst.JPOS_PN_ENABLED == getPowerNotify()) {
                if (true == state.offline) {
                    if(JposConst.JPOS_PS_OFFLINE != getPowerState()) {
                        setPowerState(JposConst.JPOS_PS_OFFLINE);
                        addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_OFFLINE));
                    }
                } else if (JposConst.JPOS_PS_ONLINE != getPowerState()) {
                    setPowerState(JposConst.JPOS_PS_ONLINE);
                    addEvent(new StatusUpdateEvent(this, JposConst.JPOS_SUE_POWER_ONLINE));
                }
            }

            //前回のStatusを取得
            StarPrinterStatus prev = this.m_cachedStatus[0];
            
            //今回のStatusをcacheに保存する。
            this.m_cachedStatus[0] = state;

            //cover
            if (true == state.coverOpen) {
                if (false == prev.coverOpen) {
                    addEvent(new StatusUpdateEvent(this,
                                                   POSPrinterConst.PTR_SUE_COVER_OPEN));
                }
            } else {
                if (true == prev.coverOpen) {
                    addEvent(new StatusUpdateEvent(this,
                                                   POSPrinterConst.PTR_SUE_COVER_OK));
                }
            }
            
            //paper
            if (true == state.receiptPaperEmpty) {
                if (false == prev.receiptPaperEmpty) {
                    addEvent(new StatusUpdateEvent(this,
                                                   POSPrinterConst.PTR_SUE_REC_EMPTY));
                }
            } else if (true == state.receiptPaperNearEmptyInner) {
                if (false != prev.receiptPaperEmpty ||
                    false == prev.receiptPaperNearEmptyInner) {
                    addEvent(new StatusUpdateEvent(this,
                                                   POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
                }
            } else {
                if (false != prev.receiptPaperEmpty ||
                    false != prev.receiptPaperNearEmptyInner) {
                    addEvent(new StatusUpdateEvent(this,
                                                   POSPrinterConst.PTR_SUE_REC_PAPEROK));
                }
            }
                
            //最近の状態をreportする。
            if (true == state.coverOpen) {
                throw new JposException(JposConst.JPOS_E_EXTENDED,
                                        POSPrinterConst.JPOS_EPTR_COVER_OPEN,
                                        "This print request failed because the device's cover is open.");
            } else if (true == state.receiptPaperEmpty) {
                throw new JposException(JposConst.JPOS_E_EXTENDED,
                                        POSPrinterConst.JPOS_EPTR_REC_EMPTY,
                                        "This print request failed because the device is out of paper.");
            }
        }
    }
    
    protected void verifyClaimedState()
        throws JposException {
        // Read under the claim lock, the same lock claim and release write under.
        synchronized(this.m_claimLock) {
            if(false == this.m_claimLock[0]) {
                throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The service is not claimed.");
            }
        }            
    }

    protected void verifyDeviceEnabledState()
        throws JposException {
        verifyClaimedState();
        // Claim is checked first, so an unclaimed service reports JPOS_E_NOTCLAIMED rather than
        // JPOS_E_DISABLED.
        if(false == this.m_deviceEnabled) {
            throw new JposException(JposConst.JPOS_E_DISABLED, "The service is not enabled.");
        }        
    }

    /**
     * Changes the state only when it differs, so the side effects below happen once per
     * transition. Any state other than ERROR clears the error string. Entering IDLE with
     * m_flagWhenIdle set queues PTR_SUE_IDLE and clears the flag.
     */
    protected void setServiceState(int state) {
        int prevState;
        synchronized(this.m_serviceState) {
            prevState = this.m_serviceState[0];

            if (prevState == state) {
                return;
            }
            this.m_serviceState[0] = state;

            // clean up
            if (this.m_serviceState[0] != JposConst.JPOS_S_ERROR) {
                this.m_errorString = "";
            }
            
            // on returning to IDLE with FlagWhenIdle set, report the idle status.
            if (this.m_serviceState[0] == JposConst.JPOS_S_IDLE &&
                this.m_flagWhenIdle) {
                this.m_flagWhenIdle = false;
                addEvent(
                    new StatusUpdateEvent(this,
                                          POSPrinterConst.PTR_SUE_IDLE));
            }
        }
    }

    /**
     * Appends a job with the next id and marks the service BUSY. Ids wrap from 10000 back to 1:
     * with m_outputId at 9999 the new id is 10000, and with 10000 it is reset to 0 and becomes 1.
     * notifyAll wakes the output thread.
     */
    protected void addAsyncOutput(List outputData)
        throws JposException {
        synchronized(this.m_asyncOutputLock) {
            //id sequence generate.
            if (9999 < this.m_outputId) {
                this.m_outputId = 0;
            }
            this.m_outputId++;
            this.m_asyncOutputQueue.add(new AsyncOutputDataStruct(outputData,
                                                                  this.m_outputId));            
            setServiceState(JposConst.JPOS_S_BUSY);

            this.m_asyncOutputLock.notifyAll();
        }
    }

    /**
     * Waits until an entry is queued and no clear is pending, then returns the head without
     * removing it. It returns null when interrupted or when the output thread is told to stop.
     * This method does not clear m_clearOutputPending itself.
     */
    protected AsyncOutputDataStruct retreiveAsyncOutputOrDie() {
        AsyncOutputDataStruct rv = null;
        synchronized(this.m_asyncOutputLock) {
            while ((true == this.m_asyncOutputQueue.isEmpty() ||
                    true == this.m_clearOutputPending)&&                    
                   true == this.m_outputThreadLife) {
                try {
                    this.m_asyncOutputLock.wait();
                } catch (InterruptedException e) {
                    return rv;//return null.
                }
            }

            if (false == this.m_outputThreadLife) {
                return rv; //return null.
            }
            this.m_processingAsyncOutput = true;
            rv = (AsyncOutputDataStruct)this.m_asyncOutputQueue.get(0);
        }

        return rv;
    }

    /**
     * Removes the head that the output thread has just finished. Success queues
     * OutputCompleteEvent with that entry's id, while a cleared failure queues nothing. The state
     * becomes IDLE when the queue is empty, which may also fire PTR_SUE_IDLE, and BUSY otherwise.
     */
    protected void firstAsyncOutputProcessed(boolean success) {
        synchronized(this.m_asyncOutputLock) {
            this.m_processingAsyncOutput = false;
            AsyncOutputDataStruct aodsS = (AsyncOutputDataStruct)this.m_asyncOutputQueue.remove(0);

            if (true == success) {
                addEvent(new OutputCompleteEvent(this, aodsS.getOutputID()));            
            }

            if (this.m_asyncOutputQueue.isEmpty()) {
                setServiceState(JposConst.JPOS_S_IDLE);
            } else {
                setServiceState(JposConst.JPOS_S_BUSY);
            }

            this.m_asyncOutputLock.notifyAll();
        }
    }

    /**
     * Only queues the event; delivery happens later on the event thread, so this can be called
     * while holding the port or status locks.
     */
    protected void addEvent(JposEvent event) {
        synchronized(this.m_eventLock) {
            this.m_eventQueue.add(event);
            this.m_eventLock.notifyAll();
        }
    }

    /**
     * Test page text using JavaPOS escape sequences; each styled line starts with ESC|N to reset,
     * then applies one attribute such as bold, underline, reverse, double size, centre or right
     * alignment.
     */
    protected String getCheckHealthData() {
        StringBuffer sb = new StringBuffer();
        sb.append("");
        sb.append("" + this.m_modelName + " - CheckHealth" + '\n');
        sb.append("");
        sb.append('\n');
        sb.append("\u001b|N\u001b|bCbold\n");
        sb.append("\u001b|N\u001b|uCunderline\n");
        sb.append("\u001b|N\u001b|rvCreverse\n");
        sb.append("");
        sb.append("");
        sb.append("\u001b|N\u001b|4C2x wide 2x high\n");
        sb.append("\u001b|N\u001b|cAcenter alignment\n");
        sb.append("\u001b|N\u001b|rAright aligment\n");
        sb.append("\u001b|Nnormal\n");
        sb.append("");
        return sb.toString();
    }

    /**
     * A level other than PTR_EL_NONE moves the service to ERROR before the level, station and
     * message are stored; PTR_EL_NONE only stores them, and the caller must leave ERROR
     * separately.
     */
    protected void setErrorLevel(int level, int station, String errorString) {
        synchronized(this.m_serviceState) {
            // PTR_EL_NONE means no error
            if (POSPrinterConst.PTR_EL_NONE != level) {
                setServiceState(JposConst.JPOS_S_ERROR);
            }

            this.m_errorLevel = level;
            this.m_errorStation = station;

            this.m_errorString = errorString;
        }
    }

    /**
     * Handles the dialog button by printing the test page to the selected station synchronously on
     * the Swing event thread, after checking claim and enable. A failure's error code, and its
     * extended code when extended, is shown by name in the text field. Each press adds to
     * m_checkHealthText.
     */
    public void actionPerformed(ActionEvent e) {
        if (true == e.getSource().equals(this.button)) {
            try {
                verifyDeviceEnabledState();

                if (true == this.radio2.isSelected()) {
                    this.m_checkHealthText = this.m_checkHealthText + "  checking receipt station...\n";
                    outputData(this.m_recPrintMethods.parseEscapeSequences(0, getCheckHealthData(), false));
                } else if (true == this.radio3.isSelected()) {
                    this.m_checkHealthText = this.m_checkHealthText + "  checking slip station...\n";
                    outputData(this.m_slpPrintMethods.parseEscapeSequences(POSPrinterConst.PTR_S_SLIP, getCheckHealthData(), false));
                }
            } catch (JposException e2) {
                this.m_checkHealthText = this.m_checkHealthText + "    "+"failure - " + e2.getMessage() + "\n";
                this.m_checkHealthText = this.m_checkHealthText + "aborted!\n";  
                // Codes not listed here, and extended codes other than the four printer ones, show
                // the generic text.
                switch (e2.getErrorCode()) {
                case JposConst.JPOS_SUCCESS:
                    this.textField.setText("JPOS_SUCCESS");
                    break;
                case JposConst.JPOS_E_CLOSED:
                    this.textField.setText("JPOS_E_CLOSED");
                    break;
                case JposConst.JPOS_E_CLAIMED:
                    this.textField.setText("JPOS_E_CLAIMED");
                    break;
                case JposConst.JPOS_E_NOTCLAIMED:
                    this.textField.setText("JPOS_E_NOTCLAIMED");
                    break;
                case JposConst.JPOS_E_NOSERVICE:
                    this.textField.setText("JPOS_E_NOSERVICE");
                    break;
                case JposConst.JPOS_E_DISABLED:
                    this.textField.setText("JPOS_E_DISABLED");
                    break;
                case JposConst.JPOS_E_ILLEGAL:
                    this.textField.setText("JPOS_E_ILLEGAL");
                    break;
                case JposConst.JPOS_E_NOHARDWARE:
                    this.textField.setText("JPOS_E_NOHARDWARE");
                    break;
                case JposConst.JPOS_E_OFFLINE:
                    this.textField.setText("JPOS_E_OFFLINE");
                    break;
                case JposConst.JPOS_E_NOEXIST:
                    this.textField.setText("JPOS_E_NOEXIST");
                    break;
                case JposConst.JPOS_E_EXISTS:
                    this.textField.setText("JPOS_E_EXISTS");
                    break;
                case JposConst.JPOS_E_FAILURE:
                    this.textField.setText("JPOS_E_FAILURE");
                    break;
                case JposConst.JPOS_E_TIMEOUT:
                    this.textField.setText("JPOS_E_TIMEOUT");
                    break;
                case JposConst.JPOS_E_BUSY:
                    this.textField.setText("JPOS_E_BUSY");
                    break;
                case JposConst.JPOS_E_EXTENDED:
                    switch (e2.getErrorCodeExtended()) {
                    case POSPrinterConst.JPOS_EPTR_COVER_OPEN:
                        this.textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_COVER_OPEN)");
                        break;
                    case POSPrinterConst.JPOS_EPTR_JRN_EMPTY:
                        this.textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_JRN_EMPTY)");
                        break;
                    case POSPrinterConst.JPOS_EPTR_REC_EMPTY:
                        this.textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_REC_EMPTY)");
                        break;
                    case POSPrinterConst.JPOS_EPTR_SLP_EMPTY:
                        this.textField.setText("JPOS_E_EXTENDED(JPOS_EPTR_SLP_EMPTY)");
                        break;                        
                    default:
                        this.textField.setText("ResultCode Error !?");
                    }
                    break;
                default:
                    this.textField.setText("ResultCode Error !?");
                }
                return;
            }
            this.m_checkHealthText = this.m_checkHealthText + "    success!\n";
            this.textField.setText("JPOS_SUCCESS");
        }
    }
    
    //************************************************************************
    //* Predefined Inner Classes
    //************************************************************************

    protected class EventServer
        implements Runnable {

        /**
         * Delivers queued events one at a time through EventCallbacks. While events are frozen or
         * the queue is empty it waits; an interrupt or a stop request ends the thread, and events
         * still queued stay in the queue. Each callback runs outside the event lock, so a listener
         * may call back into the service without blocking addEvent.
         */
        public void run() {
            do {
                JposEvent event = null;

                synchronized(POSPrinterStarBase.this.m_eventLock) {
                    while ((true == POSPrinterStarBase.this.m_freezeEvents ||
                            true == POSPrinterStarBase.this.m_eventQueue.isEmpty()) &&
                           true == POSPrinterStarBase.this.m_eventThreadLife) {
                        try {
                            POSPrinterStarBase.this.m_eventLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    if (false == POSPrinterStarBase.this.m_eventThreadLife) {
                        //race condition防止の為にbreakじゃなくここで
                        return;
                    }
                    event = (JposEvent)POSPrinterStarBase.this.m_eventQueue.remove(0);
                }
                
                // Events are dispatched by runtime type; an event of any other type is taken from
                // the queue without being delivered.
                if (event instanceof StatusUpdateEvent) {
                    POSPrinterStarBase.this.m_eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent)event);
                } else if (event instanceof OutputCompleteEvent) {
                    POSPrinterStarBase.this.m_eventCallbacks.fireOutputCompleteEvent((OutputCompleteEvent)event);
                } else if (event instanceof DataEvent) {
                    POSPrinterStarBase.this.m_eventCallbacks.fireDataEvent((DataEvent)event);
                } else if (event instanceof ErrorEvent) {
                    POSPrinterStarBase.this.m_eventCallbacks.fireErrorEvent((ErrorEvent)event);
                    // After the listener returns, its choice is stored back, or the Clear default
                    // if it set nothing. This marks the response as set and wakes the output
                    // thread waiting in getErrorResponse.
                    if (event instanceof WaitableErrorEvent) {
                        //the response the listener set, or else the default, is the answer
                        WaitableErrorEvent errorEvent = (WaitableErrorEvent)event;
                        errorEvent.setErrorResponse(errorEvent.getErrorResponse());
                    }
                } else if (event instanceof DirectIOEvent) {
                    POSPrinterStarBase.this.m_eventCallbacks.fireDirectIOEvent((DirectIOEvent)event);
                }
            } while (true);
        }

    }
    
    protected class OutputServer
        implements Runnable {

        /**
         * Sends queued jobs one by one. A failed job puts the service in ERROR and raises a
         * WaitableErrorEvent, then blocks until the application answers. Retry leaves the job at
         * the head so it is sent again on the next pass; Clear drops it without an
         * OutputCompleteEvent and clears the error level.
         */
        public void run() {
            do {
                AsyncOutputDataStruct outputData = null;

                synchronized(POSPrinterStarBase.this.m_asyncOutputLock) {
                    //ClearOutput要求中か非同期出力なしの場合は待機
                    while ((true == POSPrinterStarBase.this.m_asyncOutputQueue.isEmpty() ||
                            true == POSPrinterStarBase.this.m_clearOutputPending) &&
                           true == POSPrinterStarBase.this.m_outputThreadLife) {
                        try {
                            //ClearOutput要求ではなかったときのみ待機できる。
                            if(true == POSPrinterStarBase.this.m_asyncOutputQueue.isEmpty()) {
                                POSPrinterStarBase.this.m_asyncOutputLock.wait();
                            } else {
                                //出力が残っている場合はclearOutputPending
                                //の解除のみを行う。 - 無限ループ回避のため。
                                POSPrinterStarBase.this.m_clearOutputPending = false;
                            }
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                    // Stopping ends the loop after a successful last job or when nothing is
                    // queued. After a failure with entries still queued the head is taken again.
                    if (false == POSPrinterStarBase.this.m_outputThreadLife &&
                        (true == POSPrinterStarBase.this.m_lastOutputResult ||
                         true == POSPrinterStarBase.this.m_asyncOutputQueue.isEmpty())) {
                        return; 
                    }
                    
                    POSPrinterStarBase.this.m_processingAsyncOutput = true;
                    outputData = (AsyncOutputDataStruct)POSPrinterStarBase.this.m_asyncOutputQueue.get(0);
                    // Wakes anything else waiting on the output lock now that the head is marked
                    // as being processed.
                    POSPrinterStarBase.this.m_asyncOutputLock.notifyAll();
                }

                try {
                    // Runs without the output lock held, so addAsyncOutput can keep queuing while
                    // the port is busy.
                    outputData(outputData.getAsyncOutputByteList());
                    firstAsyncOutputProcessed(true);
                } catch (JposException e) {
                    // The message becomes the error string, and the state moves to ERROR through
                    // setErrorLevel.
                    POSPrinterStarBase.this.m_lastOutputResult = false;
                    POSPrinterStarBase.this.setErrorLevel(
                        POSPrinterConst.PTR_EL_RECOVERABLE,
                        POSPrinterConst.PTR_S_RECEIPT,
                        e.getMessage());

                    // Created with Clear as the default response, which is kept when the listener
                    // sets nothing or sets an unsupported value.
                    WaitableErrorEvent errorEvent =
                        new WaitableErrorEvent(
                            this,
                            e.getErrorCode(),
                            e.getErrorCodeExtended(),
                            JposConst.JPOS_EL_OUTPUT,
                            JposConst.JPOS_ER_CLEAR);

                    //デバイスエラー発生時のイベントを発生させて
                    //応答(Retry or Clear)を待つ。
                    POSPrinterStarBase.this.addEvent(errorEvent);
                    
                    // getErrorResponse blocks until the event thread has delivered the event; an
                    // interrupt from disabling yields Clear.
                    if (JposConst.JPOS_ER_CLEAR == errorEvent.getErrorResponse()) {
                        // The job is removed first, which moves the state out of ERROR and clears
                        // the error string; then the level and station are reset.
                        firstAsyncOutputProcessed(false);//ClearOutputパターン
                        POSPrinterStarBase.this.setErrorLevel(
                            POSPrinterConst.PTR_EL_NONE,
                            POSPrinterConst.PTR_S_RECEIPT,
                            "");
                    }
                }
            } while (true);
        }
    }

    protected class StatusServer
        implements Runnable {
        /**
         * Polls the printer through updateStatus about every second until told to stop. Status
         * errors are dropped because events already report them, and notifyAll from disabling ends
         * the wait early. The stop flag is checked at the top of each pass, so a notify that
         * arrives while not waiting is caught on the next pass.
         */
        public void run() {
            do {
                synchronized(POSPrinterStarBase.this.m_statusLock) {
                    if (false == POSPrinterStarBase.this.m_statusThreadLife) {
                        return;
                    }
                }

                try {
                    updateStatus();
                } catch (JposException e) {//無視する。
                }
                synchronized(POSPrinterStarBase.this.m_statusLock) {
                    try {
                        POSPrinterStarBase.this.m_statusLock.wait(1000);
                    } catch (InterruptedException e) {//無視する。
                    }
                }                
            } while (true);
        }
    }

    /**
     * An ErrorEvent whose response the output thread can wait for. setErrorResponse stores a
     * normalized answer and wakes waiters, and getErrorResponse blocks every thread except the
     * event thread until an answer has been set.
     */
    protected class WaitableErrorEvent
        extends
        ErrorEvent {

        /**
         * Guarded by this event's own monitor; it tells waiters that an answer has been set,
         * including the default stored back by the event thread.
         */
        private boolean errorResponseSet = false;

        public WaitableErrorEvent(Object source, int errorCode,
                                  int errorCodeExtended, int errorLocus,
                                  int errorResponse) {
            super(source, errorCode, errorCodeExtended, errorLocus,
                  errorResponse);
        }

        //anything other than Retry or Clear is treated as Clear.
        public synchronized void setErrorResponse(int result) {
            // Only Retry and Clear are kept; any other value, such as Continue Input, becomes
            // Clear.
            if (((result == JposConst.JPOS_ER_CLEAR)) ||
                ((result == JposConst.JPOS_ER_RETRY))) {
            } else {
                result = JposConst.JPOS_ER_CLEAR;
            }
            // Writes the errorResponse field inherited from ErrorEvent, which the constructor set
            // to the default.
            this.errorResponse = result;
            this.errorResponseSet = true;
            this.notifyAll();
            return;
        }

        /**
         * Waits on this event's monitor until setErrorResponse runs; an interrupt counts as Clear
         * so a disabling thread can unblock the output thread.
         */
        public synchronized int getErrorResponse() {
            //the event thread reads the response during and after delivery without waiting
            while (false == this.errorResponseSet &&
                   Thread.currentThread() != POSPrinterStarBase.this.m_eventThread) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    //予期しない例外とみなし、
                    //デフォルト動作とするためClearを設定し
                    //待ち状態を解除。
                    this.errorResponse = JposConst.JPOS_ER_CLEAR;
                    this.errorResponseSet = true;
                }
            }

            return this.errorResponse;
        }
    }

}
