/*
 * Checked exception for connection failures; it carries only a message.
 */
package com.garvodor.exception;

public class HNonFatalConnectionException extends Exception {

	public HNonFatalConnectionException(String message) {
		super(message);
	}
}
