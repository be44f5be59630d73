/*
 * Checked exception that carries only a message string.
 */
package com.garvodor.exception;

public class HNonFatalException extends Exception {

	public HNonFatalException(String message) {
		super(message);
	}

}
