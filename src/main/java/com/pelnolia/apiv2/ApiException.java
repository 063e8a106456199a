/*
 * Checked exception that pairs one of the negative codes below with a message; the classes in this
 * package throw it for transport, parse and HTTP status failures.
 */
package com.pelnolia.apiv2;

public class ApiException extends Exception {

	private static final long serialVersionUID = 3135482449874724273L;
	
	public static final int CLIENT_ERROR = -100;
	public static final int RESPONSE_PARSE_ERROR = -101;
	public static final int LOGIN_FAILURE = -102;
	public static final int INVALID_SERVER_RESPONSE = -103;
	public static final int WEB_ONLY_ACCOUNT = -104;
	public static final int UNAUTHORIZED = -105;
	public static final int NO_ACCOUNT_CREATION_PERMISSION = -106;
	public static final int GENERIC_ERROR = -107;
	public static final int SERVER_ERROR = -108;
	public static final int ACCOUNT_EXISTS_OR_LINKED = -109;
	
	private int errorCode = 0;
	private String message;
	
	public ApiException(int code, String msg) {
		this.errorCode = code;
		this.message = msg;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	/**
	 * Returns the stored message, which may be null or empty; the override is needed because the
	 * constructor never passes msg to Exception.
	 */
	@Override
	public String getMessage() {
		return this.message;
	}
}
