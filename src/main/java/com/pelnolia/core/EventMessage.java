/*
 * Carries the state of one sent message: ids, mobile number, sent, received and deadline dates,
 * reply, phase, user, a comma-separated list of possible answers, a map of automated responses and
 * an event type. It moves between components as a Parcel. Dates are written as epoch milliseconds,
 * with 0 standing for null, and the response map is carried as a Gson JSON string that is parsed
 * back on read. isPossibleAnswer checks a reply against the comma list, and toString gives a
 * one-line summary.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EventMessage implements Parcelable
{
	public static final String PARCEL_ID="com.pelnolia.core.EventMessage";
	
	/**
	 * Values meant for _phase. An object from the no-arg constructor keeps phase 0, which matches
	 * none of them.
	 */
	public static final int PHASE_SENT=1;
	public static final int PHASE_RECEIVED=2;
	public static final int PHASE_UPDATED=3;
	
	private int _id;
	private String _eventId;
	private String _mobNo;
	private Date _dateSent;
	private Date _dateReceived;
	private String _reply;
	private int _phase;
	private String _user;
	private Date _deadline;
	private String _possibleAnswers;
	/**
	 * Starts as an empty map, so getAutomatedResponses returns non-null until
	 * setAutomatedResponses replaces it.
	 */
	private Map<String,String> _automatedResponses = new HashMap<String,String>();
	
	private String _eventType;
	
	public EventMessage()
	{
		
	}
	public EventMessage(int id, String eventId, String mobNo, Date dateSent, String possibleAnswers, String type)
	{
		_id=id;
		_eventId=eventId;
		_mobNo=mobNo;
		_dateSent=dateSent;
		_possibleAnswers=possibleAnswers;
		// Replaces the initial map with another new empty map.
		setAutomatedResponses(new HashMap<String,String>());
		setEventType(type);
	}
	public EventMessage(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	public void setId(int id)
	{
		_id=id;
	}
	public int getId()
	{
		return _id;
	}
	public void setEventId(String eventId)
	{
		_eventId=eventId;
	}
	public String getEventId()
	{
		return _eventId;
	}
	public void setDateSent(Date dateSent)
	{
		_dateSent=dateSent;
	}
	public Date getDateSent()
	{
		return _dateSent;
	}
	public void setMobNo(String mobNo)
	{
		_mobNo=mobNo;
	}
	public String getMobNo()
	{
		return _mobNo;
	}
	public void setDateReceived(Date dateReceived)
	{
		_dateReceived=dateReceived;
	}
	public Date getDateReceived()
	{
		return _dateReceived;
	}
	public void setReply(String reply)
	{
		_reply=reply;
	}
	public String getReply()
	{
		return _reply;
	}
	public void setPhase(int phase)
	{
		_phase=phase;
	}
	public int getPhase()
	{
		return _phase;
	}
	@Override
	public String toString()
	{
		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String str;
		try
		{
			str="Id: " + Integer.toString(_id) +
					" event id:  " + _eventId +
					" mobno: " + _mobNo;
					if (_dateSent != null) str+=" date sent: " + df.format(_dateSent);
					if (_dateReceived != null) str+=" date received: " + df.format(_dateReceived);
					// Each summary ends in a newline, so several can be joined one per line.
					str+="\n";
		}
		catch (Exception e)
		{
			str="Exception caught in EventMessage: " + e.getMessage();
		}
		return str;
	}
	public void setUser(String user)
	{
		_user=user;
	}
	public String getUser()
	{
		return _user;
	}
	public void setDeadline(Date _deadline)
	{
		this._deadline = _deadline;
	}
	public Date getDeadline()
	{
		return _deadline;
	}
	public void setPossibleAnswers(String _possibleAnswers)
	{
		this._possibleAnswers = _possibleAnswers;
	}
	public String getPossibleAnswers()
	{
		return _possibleAnswers;
	}
	public boolean isPossibleAnswer(String answer)
	{
		// Both _possibleAnswers and answer must be non-null. With "Yes, No" and answer " no ", the
		// split gives "Yes" and " No", and the trimmed, case-insensitive compare matches "No", so
		// the result is true. An empty _possibleAnswers splits to one empty entry, so only a blank
		// answer matches it.
		String[] answers = _possibleAnswers.split(",");
		for (String s : answers)
		{
			if (answer.trim().equalsIgnoreCase(s.trim())) return true;
		}
		return false;
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(_id);
		dest.writeString(_eventId);
		dest.writeString(_mobNo);
		// A null date becomes 0. A Date whose time is exactly 0 also writes 0 and so reads back as
		// null.
		dest.writeLong(_dateSent==null?0:_dateSent.getTime());
		dest.writeLong(_dateReceived==null?0:_dateReceived.getTime());
		dest.writeString(_reply);
		dest.writeInt(_phase);
		dest.writeString(_user);
		dest.writeLong(_deadline==null?0:_deadline.getTime());
		dest.writeString(_possibleAnswers);
		Gson gson=new Gson();
		// The map is written as one JSON string. readFromParcel must parse it at the same
		// position, between the possible answers and the event type.
		String automatedResponsesJson = gson.toJson(_automatedResponses);
		dest.writeString(automatedResponsesJson);
		dest.writeString(_eventType);
	}
	public void readFromParcel(Parcel parcel)
	{
		_id = parcel.readInt();
		_eventId = parcel.readString();
		_mobNo = parcel.readString();
		// a stored time of 0 stands for a missing date
		Long date = parcel.readLong();
		_dateSent = date==0?null:new Date(date);
		date = parcel.readLong();
		_dateReceived = date==0?null:new Date(date);
		_reply = parcel.readString();
		_phase = parcel.readInt();
		_user = parcel.readString();
		date = parcel.readLong();
		_deadline = date==0?null:new Date(date);
		_possibleAnswers = parcel.readString();
		String automatedResponsesJson = parcel.readString();
		// A null or empty string leaves _automatedResponses as the empty HashMap from its
		// initializer.
		if (automatedResponsesJson!=null && automatedResponsesJson.length()!=0)
		{
			Gson gson=new Gson();
			// The anonymous TypeToken subclass keeps the generic arguments, so Gson builds a
			// HashMap of String to String rather than a raw map.
			Type collectionType = new TypeToken<HashMap<String,String>>() {}.getType();
			_automatedResponses = gson.fromJson(automatedResponsesJson, collectionType);
		}
		_eventType = parcel.readString();
	}
	/**
	 * Android looks up this static field to rebuild EventMessage objects from a Parcel through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
        public EventMessage createFromParcel(Parcel parcel)
        {
                return new EventMessage(parcel);
        }
        public EventMessage[] newArray(int size)
        {
                return new EventMessage[size];
        }
	};
	public void setAutomatedResponses(Map<String,String> automatedResponses)
	{
		_automatedResponses = automatedResponses;
	}
	public Map<String,String> getAutomatedResponses()
	{
		return _automatedResponses;
	}
	public String getEventType()
	{
		return _eventType;
	}
	public void setEventType(String eventType)
	{
		_eventType = eventType;
	}
}
