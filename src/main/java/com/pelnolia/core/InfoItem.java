/*
 * Describes one display item that holds either a resource id or a raw text string, with _type
 * telling callers which of the two fields to use.
 */
package com.pelnolia.core;

public class InfoItem
{
	private String _rawText;
	private int _resource;
	/**
	 * Both constructors overwrite this default. Neither one checks that the given type matches the
	 * field it fills, so the caller must pass a matching pair.
	 */
	private int _type=RESOURCE_TEXT_TYPE;
	
	public final static int RESOURCE_TEXT_TYPE=1;
	public final static int DRAWABLE_TYPE=2;
	public final static int RAW_TEXT_TYPE=3;
	
    public InfoItem(int type, int resource)
    {
    	_type=type;
    	_resource=resource;
    }
    public InfoItem(int type, String rawText)
    {
    	_type=type;
    	_rawText=rawText;
    }
	public void setType(int _type)
	{
		this._type = _type;
	}
	public int getType()
	{
		return _type;
	}
	public void setRawText(String text)
	{
		_rawText = text;
	}
	public String getRawText()
	{
		return _rawText;
	}
	public void setResource(int _resource)
	{
		this._resource = _resource;
	}
	public int getResource()
	{
		return _resource;
	}
}
