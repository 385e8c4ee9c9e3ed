package com.starmicronics.starjavapos.ESCPOS;

import com.starmicronics.starjavapos.Star.CashDrawerStarService;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Cash drawer in ESC/POS emulation: the StarLine cash drawer service sending the ESC/POS drawer
 * pulse.
 */
public class CashDrawerESCPOSService extends CashDrawerStarService
{
  /**
   * The claim lock array is passed through unchanged to the StarLine service.
   */
  public CashDrawerESCPOSService(JposEntry entry, boolean[] claimLock) throws JposException
  {
    super(entry, claimLock);
  }

  /**
   * ESC p m t1 t2: m 0 is the primary drawer (pin 2), 1 the secondary (pin 5); the on and off
   * times are in 2 ms units, at most 255.
   */
  protected byte[] drawerOpenCommand()
  {
    // Integer division rounds down, and the cap keeps each time within one byte. A width of 200
    // gives 100 units; any width above 511 gives 255.
    return new byte[] {
      0x1b, 0x70,
      (byte)((true == m_controlPrimaryDrawer) ? 0 : 1),
      (byte)Math.min(255, m_firePulseWidth / 2),
      (byte)Math.min(255, m_sleepPulseWidth / 2),
    };
  }
}
