/*
 * Checked exception holding a numeric error code and message, created only within this package.
 */
package com.pelnolia.api;

public class AuthException extends Exception {
	private static final long serialVersionUID = 1L;

	private int errorCode = 0;
	private String message;

	AuthException(int code, String msg) {
		// The message skips the superclass, so getMessage returns null; use getMsg.
		super();
		errorCode = code;
		message = msg;
	}

	public String getMsg() {
		return message;
	}

	public int getErrorCode() {
		return errorCode;
	}

}
