/*
 * Holds a barcode width in printer dots together with the byte code that selects that width in a
 * printer command.
 */
package com.starmicronics.utility.POSPrinter.Star;

public class BarcodeWidth {
    private int dotWidth;
    private byte widthCode;

    public BarcodeWidth(int dotWidth, byte widthCode) {
        this.dotWidth = dotWidth;
        this.widthCode = widthCode;
    }

    public int getDotWidth() {
        return dotWidth;
    }

    public byte getWidthCode() {
        return widthCode;
    }
}
