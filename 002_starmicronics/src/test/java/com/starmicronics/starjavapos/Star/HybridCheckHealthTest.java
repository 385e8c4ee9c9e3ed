package com.starmicronics.starjavapos.Star;

import static com.starmicronics.starjavapos.JobTestSupport.device;
import static org.junit.Assert.assertEquals;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import jpos.POSPrinter;

import org.junit.Test;

/** The interactive check health of the hybrid printer's slip station, as its dialog runs it. */
public class HybridCheckHealthTest {

    /** The POSPrinter control, with the service the JavaPOS loader created for it. */
    private static class Printer extends POSPrinter {
        /**
         * service is the protected field of the JavaPOS control, reachable only from a subclass.
         */
        POSPrinterStarBase service() { return (POSPrinterStarBase) service; }
    }

    @Test(timeout = 30000)
    public void slipCheckWaitsForTheFormToBeTakenOut() throws Exception {
        StarIOPort port = device("HybridPrinter");
        Printer printer = new Printer();
        printer.open("HybridPrinter");
        try {
            printer.claim(1000);
            printer.setDeviceEnabled(true);
            StarPrinterStatus inserted = new StarPrinterStatus();
            inserted.slipBOF = true;
            port.setStatus(inserted);

            // the dialog with the slip station chosen; the form is taken out after the eject
            POSPrinterStarBase service = printer.service();
            // Only the fields the handler reads are filled in; the dialog itself is never built.
            service.radio2 = new JRadioButton("Receipt");
            service.button = new JButton("CheckHealth");
            service.textField = new JTextField("");
            // The form leaves 500 ms later, after the eject. Without this thread, the check health
            // would wait on the form until the test's timeout.
            new Thread(() -> {
                try { Thread.sleep(500); } catch (InterruptedException e) { }
                port.setStatus(new StarPrinterStatus());
            }).start();
            // Runs on the test thread and returns only after the form is out.
            service.actionPerformed(new ActionEvent(service.button, ActionEvent.ACTION_PERFORMED, "CheckHealth"));
            assertEquals("JPOS_SUCCESS", service.textField.getText());
        } finally {
            printer.close();
        }
    }
}
