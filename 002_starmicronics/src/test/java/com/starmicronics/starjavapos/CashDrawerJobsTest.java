/*
 * These tests drive a JavaPOS CashDrawer control through the device bound to a logical name in
 * jpos.xml. Each test opens, claims and enables the control. It then flips the port's compulsion
 * switch status so the control reports the drawer open and then closed. The pulse bytes that
 * openDrawer writes are checked for the StarLine entry and for the ESC/POS entry. A last test
 * checks that a JPOS_FOREVER claim waits for another control's release.
 */
package com.starmicronics.starjavapos;

import static com.starmicronics.starjavapos.JobTestSupport.assertContains;
import static com.starmicronics.starjavapos.JobTestSupport.assertForeverClaimWaits;
import static com.starmicronics.starjavapos.JobTestSupport.device;
import static com.starmicronics.starjavapos.JobTestSupport.hex;
import static com.starmicronics.starjavapos.JobTestSupport.waitFor;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarPrinterStatus;

import jpos.CashDrawer;

import org.junit.Test;

/** The cash drawers of the shipped jpos.xml, through the JavaPOS CashDrawer control. */
public class CashDrawerJobsTest {

    /** Opens the drawer, and follows it open and closed again; returns the pulse sent. */
    private String openAndClose(String logicalName) throws Exception {
        StarIOPort port = device(logicalName);
        CashDrawer drawer = new CashDrawer();
        drawer.open(logicalName);
        try {
            drawer.claim(1000);
            drawer.setDeviceEnabled(true);
            // This discards whatever enabling wrote, so the takeWritten after openDrawer holds
            // only the drawer pulse.
            port.takeWritten();
            StarPrinterStatus open = new StarPrinterStatus();
            // A set compulsion switch is what this control reads as "drawer open". A fresh,
            // cleared status later reads as closed.
            open.compulsionSwitch = true;
            port.setStatus(open);
            drawer.openDrawer();
            String pulse = hex(port.takeWritten());
            // The open state is picked up on another thread, so the test polls rather than
            // checking once.
            waitFor(() -> drawer.getDrawerOpened());
            port.setStatus(new StarPrinterStatus());
            waitFor(() -> !drawer.getDrawerOpened());
            // This runs only after the closed state has been seen, so the wait has no open drawer
            // left to block on.
            drawer.waitForDrawerClose(0, 0, 0, 0);
            return pulse;
        } finally {
            // Closing in finally releases the claim even when an assertion fails, so later tests
            // can claim the same device.
            drawer.close();
        }
    }

    @Test
    public void starLineDrawerOpensAndIsFollowed() throws Exception {
        // The StarLine entry's drawer pulse must appear somewhere in the written bytes.
        assertContains(openAndClose("CashDrawer"), "1B 07 14 14 07 ");
    }

    @Test
    public void escPosDrawerOpensAndIsFollowed() throws Exception {
        // ESC p on pin 0, with 0x64 (100) for both pulse times.
        assertContains(openAndClose("ESCPOSCashDrawer"), "1B 70 00 64 64 ");
    }

    /**
     * The timeout stops the run if the forever claim never returns.
     */
    @Test(timeout = 30000)
    public void claimWithoutTimeoutWaitsForTheRelease() throws Exception {
        assertForeverClaimWaits(new CashDrawer(), new CashDrawer(), "CashDrawer");
    }
}
