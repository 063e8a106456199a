/*
 * Holds one contact's id, first and last name, email, PIN and mobile number, and passes them
 * between Android components as a Parcelable. writeToParcel and readFromParcel use the same fixed
 * field order, which the Parcel constructor and CREATOR rely on. setName and getName split and
 * join the name at the first space. The has checks and isValid treat null and empty strings alike.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

public class Contact implements Parcelable {

    public static final String PARCEL_ID = "com.pelnolia.core.Contact";

    private String _id;

    private String _firstName;

    private String _lastName;

    private String _email;

    private String _pin;

    private String _mob_no;

    public Contact() {
    }

    public Contact(Parcel source) {
        readFromParcel(source);
    }

    public String getName() {
        // If both parts are null or empty the result is an empty string. Otherwise each non-null
        // part is joined: "Ann" and "Lee" give "Ann Lee", while "Ann" with a null last name gives
        // "Ann " with a trailing space.
        if ((_firstName == null || _firstName.length() == 0) && (_lastName == null || _lastName.length() == 0)) {
            return "";
        } else {
            return ((getFirstName() == null) ? "" : (getFirstName() + " ")) + ((getLastName() == null) ? "" : getLastName());
        }
    }

    public void setName(String name) {
        // Splits at the first space only, so "Ann Marie Lee" sets the first name to "Ann" and the
        // last name to "Marie Lee". A null name throws NullPointerException here.
        int spaceIdx = name.indexOf(' ');

        if (spaceIdx != -1) {
            this._firstName = name.substring(0, spaceIdx);
            this._lastName = name.substring(spaceIdx + 1);
        } else {
            // With no space, the whole string becomes the first name and the last name keeps
            // whatever value it had.
            this._firstName = name;
        }
    }

    public void setId(String aId) {
        this._id = aId;
    }

    public String getId() {
        return _id;
    }

    public void setEmail(String email) {
        this._email = email;
    }

    public String getEmail() {
        return _email;
    }

    public void setPin(String pin) {
        this._pin = pin;
    }

    public String getPin() {
        return _pin;
    }

    public void setMob_no(String mob_no) {
        this._mob_no = mob_no;
    }

    public String getMob_no() {
        return _mob_no;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match readFromParcel exactly: id, email, first name, last
        // name, PIN, mobile number.
        out.writeString(_id);
        out.writeString(_email);
        out.writeString(_firstName);
        out.writeString(_lastName);
        out.writeString(_pin);
        out.writeString(_mob_no);
    }

    public void readFromParcel(Parcel in) {
        this._id = in.readString();
        this._email = in.readString();
        this._firstName = in.readString();
        this._lastName = in.readString();
        this._pin = in.readString();
        this._mob_no = in.readString();
    }

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    public String getLastName() {
        return _lastName;
    }

    public boolean hasEmail() {
        return _email != null && _email.length() != 0;
    }

    public boolean hasMob_No() {
        return _mob_no != null && _mob_no.length() != 0;
    }

    public boolean hasFirstName() {
        return _firstName != null && _firstName.length() != 0;
    }

    public boolean isValid() {
        // Requires a non-empty first name plus a non-empty email or mobile number; for example, a
        // first name with only an email is valid.
        return (hasEmail() || hasMob_No()) && hasFirstName();
    }

    public boolean hasCountryCode() {
        // Checks only for a leading plus sign, not the digits after it.
        return _mob_no != null && _mob_no.startsWith("+");
    }

    /**
     * Android uses this to rebuild Contacts from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
