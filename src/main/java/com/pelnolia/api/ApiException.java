/*
 * Checked exception that carries a numeric error code and a message; getMessage returns the stored
 * message rather than Exception's own.
 */
package com.pelnolia.api;

public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private int errorCode = 0;
	private String message;
	
	public ApiException(int code, String msg) {
		this.errorCode = code;
		this.message = msg;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	@Override
	public String getMessage() {
		return this.message;
	}
}
