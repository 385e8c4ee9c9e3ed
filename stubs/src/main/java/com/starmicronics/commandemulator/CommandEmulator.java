// Stand-in for the maker's command converter (see README): it checks the XML configuration it is
// given and passes the print data through unchanged; it converts nothing.
package com.starmicronics.commandemulator;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

public class CommandEmulator {
	public CommandEmulator(String configType, byte[] config) throws Exception {
		if (!"XMLConfigurationSet".equals(configType)) {
			throw new IllegalArgumentException("Unknown configuration type: " + configType);
		}
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(config));
	}

	public byte[] emulate(byte[] data, int length) throws Exception {
		return Arrays.copyOf(data, length);
	}
}
