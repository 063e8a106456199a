/*
 * Holds one log entry (client, date, send type, type, data, id and a viewed flag) that can be
 * built from a JSON string, from a date and client, or from a Parcel. The date moves through a
 * Parcel as text in the same "yyyy-MM-dd HH:mm:ss" form that the JSON constructor parses.
 * writeToParcel and readFromParcel must keep one field order, and CREATOR rebuilds instances
 * through the Parcel constructor.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventLog implements Parcelable
{
	public static final String EVENT_SEND="event_send";
	public static final String INCORRECT_RESPONSE="incorrect_response";
	
	public static final String PARCEL_ID="com.pelnolia.core.EventLog";
	
	public static final int FIRST_SEND=1;
	public static final int RESEND=2;
	
	private static final String MYSQL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private String _client;
	private Date _date;
	private int _sendType;
	private String _type;
	private String _data;
	private String _id;
	/**
	 * Starts true, so an entry from JSON without a "viewed" key, or from the (date, client)
	 * constructor, counts as viewed.
	 */
	private boolean _viewed = true;
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_id);
		// A null date is written as a null string, and readFromParcel turns it back into null. The
		// pattern has no milliseconds, so a round trip drops any fraction of a second.
		dest.writeString(_date!=null?new SimpleDateFormat(MYSQL_DATE_FORMAT).format(_date):null);
		dest.writeString(_client);
		dest.writeInt(_sendType);
		dest.writeString(_type);
		dest.writeString(_data);
		dest.writeInt(_viewed ? 1 : 0);
	}
    // constructor from Json String
    public EventLog(String json) throws ParseException, JSONException
    {
        JSONObject jobj=new JSONObject(json);
        // "date" and "client" are required: getString throws JSONException if either is missing,
        // and a date not in the pattern throws ParseException. _sendType is never read from JSON
        // and stays 0, which matches neither FIRST_SEND nor RESEND.
        String dateStr=jobj.getString("date");
        SimpleDateFormat df=new SimpleDateFormat(MYSQL_DATE_FORMAT);
        _date=df.parse(dateStr);
        _client=jobj.getString("client");
        if (jobj.has("type")) _type=jobj.getString("type");
        if (jobj.has("data")) _data=jobj.getString("data");
        // Only the exact lowercase string "y" marks the entry viewed. Any other value, such as "n"
        // or "Y", sets it to false.
        if (jobj.has("viewed")) setViewed(jobj.getString("viewed").equals("y"));
        if (jobj.has("id")) _id=jobj.getString("id");
    }
    public EventLog(Date date, String client)
    {
    	_date=date;
    	_client=client;
    }
    public EventLog(Parcel parcel)
    {
    	readFromParcel(parcel);
    }
	public void readFromParcel(Parcel parcel)
	{
		// Reads must follow the order of writeToParcel: id, date, client, send type, type, data,
		// viewed.
		_id = parcel.readString();
		String dateStr = parcel.readString();
		SimpleDateFormat df=new SimpleDateFormat(MYSQL_DATE_FORMAT);
		try
		{
			_date = dateStr!=null?df.parse(dateStr):null;
		}
		catch (ParseException e)
		{
		}
		_client = parcel.readString();
		_sendType = parcel.readInt();
		_type = parcel.readString();
		_data = parcel.readString();
		// The viewed flag travels as an int, where 1 means true and any other value means false.
		_viewed = parcel.readInt() == 1;
	}
	/**
	 * Android looks up this static field to rebuild EventLog objects and arrays of them from a
	 * Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
        public EventLog createFromParcel(Parcel parcel)
        {
                return new EventLog(parcel);
        }
        public EventLog[] newArray(int size)
        {
                return new EventLog[size];
        }
	};
	public void setClient(String _client)
	{
		this._client = _client;
	}
	public String getClient()
	{
		return _client;
	}
	public void setDate(Date _date)
	{
		this._date = _date;
	}
	public Date getDate()
	{
		return _date;
	}
	public void setSendType(int _sendType)
	{
		this._sendType = _sendType;
	}
	public int getSendType()
	{
		return _sendType;
	}
	public void setType(String _type)
	{
		this._type = _type;
	}
	public String getType()
	{
		return _type;
	}
	public void setData(String _data)
	{
		this._data = _data;
	}
	public String getData()
	{
		return _data;
	}
	public void setViewed(boolean _viewed)
	{
		this._viewed = _viewed;
	}
	public boolean isViewed()
	{
		return _viewed;
	}
}
