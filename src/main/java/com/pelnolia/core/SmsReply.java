/*
 * Holds one received SMS as an id, mobile number, date received and message text, with one getter
 * and setter for each. The no-arg constructor leaves the id at 0 and the other fields null.
 */
package com.pelnolia.core;

import java.util.Date;

public class SmsReply
{
	private int _id;
	private String _mobNo;
	private Date _dateReceived;
	private String _sms;
	
	public SmsReply()
	{
		
	}
	public SmsReply(int id,String mobNo,Date dateReceived,String sms)
	{
		_id=id;
		_mobNo=mobNo;
		_dateReceived=dateReceived;
		_sms=sms;
	}
	public int getId()
	{
		return _id;
	}
	public void setId(int id)
	{
		_id = id;
	}
	public String getMobNo()
	{
		return _mobNo;
	}
	public void setMobNo(String mobNo)
	{
		_mobNo = mobNo;
	}
	public Date getDateReceived()
	{
		return _dateReceived;
	}
	public void setDateReceived(Date dateReceived)
	{
		_dateReceived = dateReceived;
	}
	public String getSms()
	{
		return _sms;
	}
	public void setSms(String sms)
	{
		_sms = sms;
	}
}
