// Stand-in for the printer port library's status record (see README): the fields the services read.
package com.starmicronics.stario;

public class StarPrinterStatus {
	public boolean offline;
	public boolean coverOpen;
	public boolean compulsionSwitch;
	public boolean receiptPaperEmpty;
	public boolean receiptPaperNearEmptyInner;
	public boolean receiveBufferOverflow;
	public boolean slipBOF;
	public boolean slipCOF;
	public int etbCounter;
	public int rawLength;
	public byte[] raw = new byte[0];

	StarPrinterStatus copy() {
		StarPrinterStatus status = new StarPrinterStatus();
		status.offline = offline;
		status.coverOpen = coverOpen;
		status.compulsionSwitch = compulsionSwitch;
		status.receiptPaperEmpty = receiptPaperEmpty;
		status.receiptPaperNearEmptyInner = receiptPaperNearEmptyInner;
		status.receiveBufferOverflow = receiveBufferOverflow;
		status.slipBOF = slipBOF;
		status.slipCOF = slipCOF;
		status.etbCounter = etbCounter;
		status.rawLength = rawLength;
		status.raw = raw.clone();
		return status;
	}
}
