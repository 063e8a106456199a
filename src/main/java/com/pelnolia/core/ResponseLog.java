/*
 * Records a contact's change from an old response to a new one, with an id and a viewed flag, and
 * can be passed as a Parcel. The Contact is nested and read back with its own class loader.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseLog implements Parcelable
{
	public static final String PARCEL_ID="com.pelnolia.core.ResponseLog";
	
    private String _id;
    private Contact _contact;
    private String _oldResponse;
    private String _newResponse;
    /**
     * Not part of the Parcel form, so a copy rebuilt from a Parcel starts false.
     */
    private boolean _viewed;
    
    public ResponseLog()
    {
    }
    public ResponseLog(Parcel parcel)
    {
    	readFromParcel(parcel);
    }
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		_id = id;
	}
	public String getOldResponse()
	{
		return _oldResponse;
	}
	public void setOldResponse(String oldResponse)
	{
		_oldResponse = oldResponse;
	}
	public String getNewResponse()
	{
		return _newResponse;
	}
	public void setNewResponse(String newResponse)
	{
		this._newResponse = newResponse;
	}
	public void setContact(Contact contact)
	{
		_contact = contact;
	}
	public Contact getContact()
	{
		return _contact;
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
		dest.writeString(_oldResponse);
		dest.writeString(_newResponse);
		// The contact is written last, so readFromParcel must also read it last.
		dest.writeParcelable(_contact, flags);
	}
	private void readFromParcel(Parcel in)
	{
		_id = in.readString();
		_oldResponse = in.readString();
		_newResponse = in.readString();
		// Contact's class loader lets the nested Parcelable be rebuilt.
		setContact(in.readParcelable(Contact.class.getClassLoader()));
	}
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
        public ResponseLog createFromParcel(Parcel parcel)
        {
                return new ResponseLog(parcel);
        }
        public ResponseLog[] newArray(int size)
        {
                return new ResponseLog[size];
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
}
