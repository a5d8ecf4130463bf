package com.hp.mwlabs.as.lbb;

import java.io.IOException;

/**
 * This is an internal exception class for storing IO errors that occur with the
 * Sapphire protocol. It has been separated from the lbb exception and is not
 * placed in th exception file.
 */
class SapphireProtocolException extends IOException {

	private IOException m_nestedException;

	SapphireProtocolException(String msg) {
		super(msg);
	}

	/**
	 * sendRequest rethrows the nested exception, so protocol errors raised through this
	 * constructor keep their underlying cause.
	 */
	SapphireProtocolException(String msg, IOException nestedException) {
		super(msg);
		m_nestedException = nestedException;
	}

	IOException getNestedException() {
		return m_nestedException;
	}
}
