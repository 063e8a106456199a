/*
 * Tracks one outgoing SMS: phone number, text, a limit, an attempt count, a dispatch state string,
 * and counts of total, successful and failed parts. It has no logic beyond getters and setters.
 * Both constructors start the state at NOT_DISPATCHED.
 */
package com.pelnolia.core;

public class SmsMessage
{
	/**
	 * Values meant for _state. setState accepts any string and does not check it against these.
	 */
	public static final String NOT_DISPATCHED="not_dispatched";
	public static final String DISPATCHED="dispatched";
	public static final String SUCCESSFULLY_SENT="successfully_sent";

	private int _id;
	private String _phoneNumber;
	private String _message;
	private int _limit;
	/**
	 * Starts at 0 and changes only through setAttempts.
	 */
	private int _attempts;
	private String _state;
	/**
	 * The successful and failed counts start at 0 and change only through their setters. Nothing
	 * here checks that they add up to _totalParts.
	 */
	private int _successfulParts;
	private int _failedParts;
	private int _totalParts;
	
    public SmsMessage(int id,String phoneNumber,String message,int limit, int totalParts)
    {
    	_id=id;
    	_phoneNumber=phoneNumber;
    	_message=message;
    	_limit=limit;
    	_totalParts=totalParts;
    	_state=NOT_DISPATCHED;
    }
    /**
     * Leaves _id at 0 until setId is called.
     */
    public SmsMessage(String phoneNumber,String message,int limit, int totalParts)
    {
    	_phoneNumber=phoneNumber;
    	_message=message;
    	_limit=limit;
    	_totalParts=totalParts;
    	_state=NOT_DISPATCHED;
    }
	public int getId()
	{
		return _id;
	}
	public void setId(int id)
	{
		_id = id;
	}
	public String getPhoneNumber()
	{
		return _phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber)
	{
		_phoneNumber = phoneNumber;
	}
	public String getMessage()
	{
		return _message;
	}
	public void setMessage(String message)
	{
		_message = message;
	}
	public int getLimit()
	{
		return _limit;
	}
	public void setLimit(int limit)
	{
		_limit = limit;
	}
	public void setAttempts(int _attempts)
	{
		this._attempts = _attempts;
	}
	public int getAttempts()
	{
		return _attempts;
	}
	public void setState(String _state)
	{
		this._state = _state;
	}
	public String getState()
	{
		return _state;
	}
	public void setSuccessfulParts(int successfulParts)
	{
		_successfulParts = successfulParts;
	}
	public int getSuccessfulParts()
	{
		return _successfulParts;
	}
	public void setFailedParts(int failedParts)
	{
		_failedParts = failedParts;
	}
	public int getFailedParts()
	{
		return _failedParts;
	}
	public void setTotalParts(int totalParts)
	{
		_totalParts = totalParts;
	}
	public int getTotalParts()
	{
		return _totalParts;
	}
}
