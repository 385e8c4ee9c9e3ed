package com.starmicronics.starjavapos.ESCPOS;

import com.starmicronics.starjavapos.Star.MICRStarService;

import jpos.JposException;
import jpos.config.JposEntry;

/**
 * MICR reader in ESC/POS emulation: the StarLine MICR service with the ESC/POS read, eject and
 * end-of-removal commands and the ESC/POS read result.
 */
public class MICRESCPOSService extends MICRStarService {

    /**
     * The claim lock array is passed through unchanged to the StarLine service.
     */
    public MICRESCPOSService(JposEntry entry, boolean[] claimLock)
            throws JposException {
        super(entry, claimLock);
    }

    /**
     * FS a 0 n reads the MICR line (n 0: E13B, 1: CMC7), then FS b 1 asks for the read result.
     */
    protected byte[] micrReadCommand() {
        // Any format other than "CMC7", including E13B, selects 0.
        return new byte[] { 0x1C, 0x61, 0x30,
                (byte) ((true == m_format.equals("CMC7")) ? 1 : 0),
                0x1C, 0x62, 0x01 };
    }

    /**
     * FS a 2 ejects the check.
     */
    protected byte[] micrEjectCommand() {
        return new byte[] { 0x1C, 0x61, 0x32 };
    }

    /**
     * ESC c 0 2 selects the receipt again once the check is out.
     */
    protected byte[] micrEndRemovalCommand() {
        return new byte[] { 0x1B, 0x63, 0x30, 0x02 };
    }

    /**
     * The read result is the header 0x5F, a status byte (0 when the line was read), the MICR
     * characters and NUL. E13B symbols come as A (transit), B (amount), C (on-us) and D (dash)
     * and become t, a, o and -; CMC7 symbols are kept as they come.
     */
    protected String parseMicrReply(byte[] reply, int length) {
        // Fewer than three bytes can't hold the header, the status and one character, so the reply
        // counts as a failed read.
        if ((3 > length) || (0x5F != reply[0]) || (0x00 != reply[1])) {
            return null;
        }
        boolean cmc7 = m_format.equals("CMC7");
        StringBuffer rawData = new StringBuffer();
        // Scanning starts after the header and status byte.
        for (int i = 2; i < length; i++) {
            byte data = reply[i];
            if (0x00 == data) {
                // The NUL ends the line. A line with no characters before it counts as a failed
                // read.
                return (0 == rawData.length()) ? null : rawData.toString();
            } else if ((0x20 == data) || ((0x30 <= data) && (0x39 >= data))) {
                rawData.append((char) data);
            } else if ((0x41 <= data) && (0x44 >= data) && (false == cmc7)) {
                // The offset from 'A' indexes "tao-", so 0x42 (B) becomes 'a'.
                rawData.append("tao-".charAt(data - 0x41));
            } else if ((0x41 <= data) && (0x45 >= data) && (true == cmc7)) {
                // CMC7 also accepts E (0x45), and its letters stay upper case.
                rawData.append((char) data);
            } else {
                // One unexpected byte rejects the whole reply.
                return null;
            }
        }
        // A reply that runs out before its NUL is incomplete and gives no line.
        return null;
    }
}
