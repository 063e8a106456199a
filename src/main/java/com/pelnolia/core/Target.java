package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A target group: a named list of contacts. Gson writes it as {"_id","_name","_contacts"}.
 */
public class Target implements Parcelable {

    private String _id;

    private String _name;

    private ArrayList<Contact> _contacts = new ArrayList<Contact>();

    public Target() {
    }

    public Target(String name) {
        this._name = name;
    }

    public Target(Parcel source) {
        readFromParcel(source);
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getId() {
        return _id;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * Returns the live list, so changes made through it change the target.
     */
    public ArrayList<Contact> getContacts() {
        return _contacts;
    }

    public void addContact(Contact contact) {
        _contacts.add(contact);
    }

    /**
     * Empties the list in place; holders of getContacts() see the change.
     */
    public void clearContacts() {
        _contacts.clear();
    }

    /**
     * The contact list is copied into a new list but shares its elements.
     */
    public Target clone() {
        Target newTarget = new Target(_name);
        newTarget.setId(_id);
        newTarget._contacts = new ArrayList<Contact>(_contacts);
        return newTarget;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel: id, name, contact count, contacts.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_id);
        out.writeString(_name);
        out.writeInt(_contacts.size());
        for (int i = 0; i < _contacts.size(); i++) {
            out.writeParcelable(_contacts.get(i), flags);
        }
    }

    public void readFromParcel(Parcel in) {
        this._id = in.readString();
        this._name = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            this._contacts.add((Contact) in.readParcelable(Contact.class.getClassLoader()));
        }
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Target createFromParcel(Parcel in) {
            return new Target(in);
        }

        public Target[] newArray(int size) {
            return new Target[size];
        }
    };
}
