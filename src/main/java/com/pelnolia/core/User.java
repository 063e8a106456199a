/*
 * A plain Android Parcelable value object for one account holder: getters and setters for email,
 * password, names, send allowance, referral key, device id, group limit and account type. It
 * crosses process or component boundaries through writeToParcel and is rebuilt by CREATOR, which
 * calls the Parcel constructor and so readFromParcel; the two methods must keep the same field
 * order.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

public class User implements Parcelable {
	public static final String PARCEL_ID = "com.pelnolia.core.User";
	
	/**
	 * Account type values; getAccountTypeStr turns one such as "gold_account" into "gold account"
	 * for display.
	 */
	public static final String LITE_ACCOUNT = "lite_account";
	public static final String SILVER_ACCOUNT = "silver_account";
	public static final String GOLD_ACCOUNT = "gold_account";
	public static final String WEB_ACCOUNT = "web_account";
	
	private String _email;
	private String _password;
	private String _fullName;
	private String _orgName;
	private int _sendsLeft;
	private String _referralKey;
	private String _deviceId;
	private int _targetGroupLimit;
	private String _accountType;
	
	
	public User() {
		
	}
	
	/**
	 * Fills every field from the parcel, so the parcel must have been written by writeToParcel.
	 */
	public User(Parcel in) {
		readFromParcel(in);
	}
	
	public void setEmail(String email) {
		_email = email;
	}
	
	public String getEmail() {
		return _email;
	}
	
	public void setPassword(String password) {
		_password = password;
	}
	
	public String getPassword() {
		return _password;
	}
	
	public void setFullName(String fullName) {
		_fullName = fullName;
	}
	
	public String getFullName() {
		return _fullName;
	}
	
	public void setOrgName(String orgName) {
		_orgName = orgName;
	}
	
	public String getOrgName() {
		return _orgName;
	}

	@Override
	public int describeContents() {
		// Zero tells Android the parcel holds no special objects such as file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcels are read back by position, not name: the two ints come after the org name and
		// before the referral key, and readFromParcel must mirror this exact order or fields get
		// swapped.
		dest.writeString(_email);
		dest.writeString(_password);
		dest.writeString(_fullName);
		dest.writeString(_orgName);
		dest.writeInt(_sendsLeft);
		dest.writeInt(_targetGroupLimit);
		dest.writeString(_referralKey);
		dest.writeString(_deviceId);
		dest.writeString(_accountType);
	}
	
	public void readFromParcel(Parcel in) {
		_email = in.readString();
		_password = in.readString();
		_fullName = in.readString();
		_orgName = in.readString();
		_sendsLeft = in.readInt();
		_targetGroupLimit = in.readInt();
		_referralKey = in.readString();
		_deviceId = in.readString();
		_accountType = in.readString();
	}
	
	/**
	 * Android looks up a public static field named CREATOR to unparcel the class; renaming it
	 * breaks unparceling.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
		
	};

	public void setSendsLeft(int sendsLeft) {
		this._sendsLeft = sendsLeft;
	}

	public int getSendsLeft() {
		return _sendsLeft;
	}

	public void setReferralKey(String referralKey) {
		this._referralKey = referralKey;
	}

	public String getReferralKey() {
		return _referralKey;
	}

	public void setDeviceId(String deviceId) {
		this._deviceId = deviceId;
	}

	public String getDeviceId() {
		return _deviceId;
	}

	public void setTargetGroupLimit(int targetGroupLimit) {
		this._targetGroupLimit = targetGroupLimit;
	}

	public int getTargetGroupLimit() {
		return _targetGroupLimit;
	}

	public void setAccountType(String accountType) {
		this._accountType = accountType;
	}

	public String getAccountType() {
		return _accountType;
	}
	
	/**
	 * Returns "" for a null type, otherwise every underscore becomes a space, e.g. "web_account"
	 * gives "web account".
	 */
	public String getAccountTypeStr() {
		 if (_accountType == null)
			return "";
		else
			return _accountType.replace("_", " ");
	}
}
