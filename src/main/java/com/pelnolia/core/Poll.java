/*
 * A poll with an id, a question and an ordered list of option strings, passable as a Parcel. In
 * the Parcel form the options are written as a count followed by each string, and getOptionsStr
 * joins them with commas.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Poll implements Parcelable
{
	public static final String PARCEL_ID="com.pelnolia.core.Poll";
	
	private String _id;
	private String _question;
	/**
	 * setOptions stores the list it is given, so later changes the caller makes to that list show
	 * up here.
	 */
	private ArrayList<String> _options=new ArrayList<String>();
	
    public Poll()
    {
    }
    public Poll(Parcel parcel)
    {
    	// Starts from a fresh list because readFromParcel appends to _options.
    	_options=new ArrayList<String>();
    	readFromParcel(parcel);
    }
    public Poll(String question)
    {
    	_question=question;
    	_options=new ArrayList<String>();
    }
	public void setId(String _id)
	{
		this._id = _id;
	}
	public String getId()
	{
		return _id;
	}
	public void setQuestion(String _question)
	{
		this._question=_question;
	}
	public String getQuestion()
	{
		return _question;
	}
	public void setOptions(ArrayList<String> _options)
	{
		this._options=_options;
	}
	public ArrayList<String> getOptions()
	{
		return _options;
	}
	public String getOptionsStr()
	{
		String optionsStr="";
		int i=0;
		// Commas go only between options. ["Yes", "No", "Maybe "] gives "Yes,No,Maybe" after the
		// final trim, which removes spaces only at the two ends. An empty list gives "".
		for(String option : _options) 
		{
			if (i==0)
				optionsStr=option;
			else
				optionsStr+=("," + option);
			i++;
		}
		return optionsStr.trim();
	}
	public void addOption(String option)
	{
		_options.add(option);
	}
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flag)
	{
		out.writeString(_id);
		out.writeString(_question);
		out.writeInt(_options.size());
		for (int index = 0; index < _options.size(); index++)
		{
			out.writeString(_options.get(index));
		}
	}
	public void readFromParcel(Parcel in)
	{
		_id = in.readString();
		_question = in.readString();
		// The count tells how many strings follow. Options are appended, so reading into a Poll
		// that already has options keeps the old ones ahead of the new.
		int count = in.readInt();
		for (int i = 0; i<count; i++)
		{
			_options.add(in.readString());
		}
	}
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
        public Poll createFromParcel(Parcel parcel)
        {
                return new Poll(parcel);
        }
        public Poll[] newArray(int size)
        {
                return new Poll[size];
        }
	};
}
