/*
 * Pairs an SMS reply text with the EventResponse it is linked to, along with viewed and allocated
 * flags and an allocated value. It travels as a Parcel: the EventResponse is nested through
 * writeParcelable, and both flags share one boolean array. readFromParcel reads the fields in the
 * same order writeToParcel writes them.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

public class IncorrectResponse implements Parcelable
{
	public static final String PARCEL_ID="com.pelnolia.core.IncorrectResponse";
	
	private String _id;
	private EventResponse _eventResponse;
	private String _smsReply;
	/**
	 * Both flags start false for objects built by a constructor rather than from a Parcel.
	 */
	private boolean _viewed=false;
	private boolean _isAllocated=false;
	private String _allocatedValue;
    public IncorrectResponse()
    {
    }
	public IncorrectResponse(String id, String smsReply, EventResponse response)
	{
		_id = id;
		_smsReply = smsReply;
		_eventResponse = response;
	}
	public IncorrectResponse(Parcel parcel)
	{
		readFromParcel(parcel);
	}
    public void setId(String id)
    {
        _id=id;
    }
    public String getId()
    {
        return _id;
    }
	public void setResponse(EventResponse response)
	{
		_eventResponse = response;
	}
	public EventResponse getResponse()
	{
		return _eventResponse;
	}
	public void setSmsReply(String smsReply)
	{
		_smsReply = smsReply;
	}
	public String getSmsReply()
	{
		return _smsReply;
	}
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(_id);
		dest.writeParcelable(_eventResponse, flags);
		dest.writeString(_smsReply);
		// The array holds viewed first and then allocated. readFromParcel reads a two-element
		// array in that order, so any change to its length or order must be made in both places.
		dest.writeBooleanArray(new boolean[]{_viewed,_isAllocated});
		dest.writeString(_allocatedValue);
	}
	public void readFromParcel(Parcel in)
	{
		_id = in.readString();
		// EventResponse's class loader lets the nested response be rebuilt, and that response
		// reads its own Contact in turn.
		_eventResponse = in.readParcelable(EventResponse.class.getClassLoader());
		_smsReply = in.readString();
		boolean[] val = new boolean[2];
		in.readBooleanArray(val);
		_viewed = val[0];
		_isAllocated = val[1];
		// Read last because writeToParcel writes it after the flag array.
		_allocatedValue = in.readString();
	}
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
        public IncorrectResponse createFromParcel(Parcel parcel)
        {
                return new IncorrectResponse(parcel);
        }
        public IncorrectResponse[] newArray(int size)
        {
                return new IncorrectResponse[size];
        }
	};
	public void setViewed(boolean _viewed)
	{
		this._viewed = _viewed;
	}
	public boolean isViewed()
	{
		return _viewed;
	}
	public void setAllocated(boolean _isAllocated)
	{
		this._isAllocated = _isAllocated;
	}
	public boolean isAllocated()
	{
		return _isAllocated;
	}
	public void setAllocatedValue(String allocatedValue)
	{
		_allocatedValue = allocatedValue;
	}
	public String getAllocatedValue()
	{
		return _allocatedValue;
	}
}
