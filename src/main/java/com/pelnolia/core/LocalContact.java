/*
 * Plain holder of a contact's id, display name, account type and account name, with one getter and
 * setter for each and no other logic. All fields start null.
 */
package com.pelnolia.core;

public class LocalContact
{
	private String _id;
	private String _displayName;
	private String _accountType;
	private String _accountName;
	public void setId(String id)
	{
		_id = id;
	}
	public String getId()
	{
		return _id;
	}
	public void setDisplayName(String displayName)
	{
		_displayName = displayName;
	}
	public String getDisplayName()
	{
		return _displayName;
	}
	public void setAccountType(String accountType)
	{
		_accountType = accountType;
	}
	public String getAccountType()
	{
		return _accountType;
	}
	public void setAccountName(String accountName)
	{
		_accountName = accountName;
	}
	public String getAccountName()
	{
		return _accountName;
	}
}
