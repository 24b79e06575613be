/*
 * Checked exception that validateAndSetDefaults raises when resolving configuration defaults
 * fails.
 */
package com.dorvitra.index.common;

public class IndexCommunicationConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexCommunicationConfigurationException() {
		super();
	}

	public IndexCommunicationConfigurationException(String message) {
		super(message);
	}

	public IndexCommunicationConfigurationException(Throwable cause) {
		super(cause);
	}

	/**
	 * toString gives only the message and drops the class name.
	 */
	@Override
	public String toString() {
		return super.getMessage();
	}
}
