/*
 * Holds one contact's response to an event: id, Contact, response text, poll response, SMS reply,
 * a changed-mind flag and a viewed flag. It can be passed as a Parcel, with the Contact nested
 * through writeParcelable and read back using Contact's class loader. The three text fields start
 * as empty strings, not null.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

public class EventResponse implements Parcelable
{
	public static final String PARCEL_ID="com.pelnolia.core.EventResponse";

	private String _id;
	private Contact _contact;
	private String _response;
	private String _pollResponse;
	private String _smsReply;
	private boolean _changedMind;
	/**
	 * Not part of the Parcel form, so a copy rebuilt from a Parcel always starts false.
	 */
	private boolean _viewed;
	
	public EventResponse()
	{
		init();
	}
	private void init()
	{
		// Gives the getters non-null values until a setter or a parcel read replaces them.
		_response="";
		_pollResponse="";
		_smsReply="";
	}
	public void setContact(Contact contact)
	{
		_contact = contact;
	}
	public Contact getContact()
	{
		return _contact;
	}
	public void setResponse(String response)
	{
		_response = response;
	}
	public String getResponse()
	{
		return _response;
	}
	public void setPollResponse(String pollResponse)
	{
		_pollResponse = pollResponse;
	}
	public String getPollResponse()
	{
		return _pollResponse;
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
		dest.writeParcelable(_contact, flags);
		dest.writeString(_response);
		dest.writeString(_pollResponse);
		dest.writeString(_smsReply);
		// The single flag is written as a one-element array, so readFromParcel must read an array
		// of the same length.
		dest.writeBooleanArray(new boolean[]{_changedMind});
	}
	private void readFromParcel(Parcel in)
	{
		_id = in.readString();
		// Contact's class loader is passed so the nested object's class can be found when it is
		// rebuilt.
		_contact = in.readParcelable(Contact.class.getClassLoader());
		_response = in.readString();
		_pollResponse = in.readString();
		_smsReply = in.readString();
		boolean[] val = new boolean[1];
		in.readBooleanArray(val);
		_changedMind = val[0];
	}
	public EventResponse(Parcel parcel)
	{
		// readFromParcel then overwrites these three strings with the parcelled values, which may
		// be null.
		init();
		readFromParcel(parcel);
	}
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
        public EventResponse createFromParcel(Parcel parcel)
        {
                return new EventResponse(parcel);
        }
        public EventResponse[] newArray(int size)
        {
                return new EventResponse[size];
        }
	};
	public void setSmsReply(String smsReply)
	{
		_smsReply = smsReply;
	}
	public String getSmsReply()
	{
		return _smsReply;
	}
	public void setChangedMind(boolean changedMind)
	{
		_changedMind = changedMind;
	}
	public boolean isChangedMind()
	{
		return _changedMind;
	}
	public void setId(String id)
	{
		_id = id;
	}
	public String getId()
	{
		return _id;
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
