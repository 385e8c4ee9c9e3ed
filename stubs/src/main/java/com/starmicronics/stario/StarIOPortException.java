// Stand-in for the printer port library's exception (see README).
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
	public StarIOPortException(String message) {
		super(message);
	}
}
