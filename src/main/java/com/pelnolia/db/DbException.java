/*
 * Checked database error carrying an int code (SQL_ERROR, NOT_FOUND or PARSE_ERROR) and its own
 * message; getMessage returns that stored message, since super() receives none.
 */
package com.pelnolia.db;

/**
 * Database exception class
 */
public class DbException extends Exception {

	private static final long serialVersionUID = 8253062972532498261L;
	
	public static final int SQL_ERROR = -1;
	public static final int NOT_FOUND = -2;
	public static final int PARSE_ERROR = -3;
	
	/**
	 * 0 matches none of the codes.
	 */
	private int _errorCode = 0;
	private String _message;
	
	public DbException(int code, String msg) {
		super();
		this._errorCode = code;
		this._message = msg; 
	}
	
	public void setErrorCode(int code) {
		this._errorCode = code;
	}
	
	public int getErrorCode() {
		return _errorCode;
	}
	
	public void setMessage(String msg) {
		this._message = msg;
	}
	
	public String getMessage() {
		return this._message;
	}
	
	public String getMsg() {
		return _message;
	}
	
	public void setMsg(String msg) {
		this._message = msg;
	}
}
