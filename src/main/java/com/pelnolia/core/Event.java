/*
 * Models one event sent to a list of targets as either a yes/no question or a poll, together with
 * the responses, incorrect responses and automated reply texts gathered for it. The response
 * queries count or filter _responses by answer text, ignoring case, or by the changed-mind and
 * viewed flags. writeToParcel and readFromParcel walk the fields in one fixed order. Each list is
 * written as a count followed by its items, the creation date as milliseconds with 0 for none, and
 * the automated responses as a JSON string through Gson. isExpired needs the creation date set
 * first, and getPossibleAnswers needs the type.
 */
package com.pelnolia.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class Event implements Parcelable {

    public static final String PARCEL_ID = "com.pelnolia.core.Event";

    /**
     * Returned by getPossibleAnswers for QUESTION_TYPE events.
     */
    public static final String POSSIBLE_ANSWERS_YESNO = "yes,no";

    public static final String POSSIBLE_ANSWERS_SEPERATOR = ",";

    public static final String QUESTION_TYPE = "question_type";

    public static final String POLL_TYPE = "poll_type";

    private String _id;

    private String _title;

    private String _message;

    private String _question;

    private String _sms_message;

    private boolean _sendEmail = false;

    private boolean _sendSms = false;

    /**
     * Number of days after _dateCreated that isExpired allows; 2 by default.
     */
    private int _timeLimit = 2;

    private boolean _msgsent;

    private String _email_subject;

    private Poll _poll;

    /**
     * Compared with QUESTION_TYPE and POLL_TYPE by getPossibleAnswers.
     */
    private String _type;

    /**
     * Maps answer text to reply text. It is parceled as JSON, and
     * getAutomatedResponsesLowerCaseKey returns a copy with lower-cased keys.
     */
    private Map<String, String> _automatedResponses = new HashMap<String, String>();

    private ArrayList<Target> _targetList = new ArrayList<Target>();

    private ArrayList<EventResponse> _responses = new ArrayList<EventResponse>();

    private ArrayList<IncorrectResponse> _incorrectResponses = new ArrayList<IncorrectResponse>();

    /**
     * Null when unset; parceled as milliseconds, with 0 meaning none.
     */
    private Date _dateCreated;

    private String _signature;

    public Event(Parcel in) {
        readFromParcel(in);
    }

    public Event() {
        _msgsent = false;
    }

    private void init() {
        _automatedResponses.put("yes", "Thank you for saying yes");
        _automatedResponses.put("no", "fk you for saying no");
        _automatedResponses.put("maybe", "Make up your fucking mind!!");
    }

    public void setQuestion(String question) {
        this._question = question;
    }

    public String getQuestion() {
        return _question;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getTitle() {
        return _title;
    }

    public void setMessage(String message) {
        this._message = message;
    }

    public String getMessage() {
        return _message;
    }

    public void setSms_message(String message) {
        this._sms_message = message;
    }

    public String getSms_message() {
        return _sms_message;
    }

    public void setMsgsent(boolean msgsent) {
        this._msgsent = msgsent;
    }

    public boolean isMsgsent() {
        return _msgsent;
    }

    public void setId(String aId) {
        this._id = aId;
    }

    public void setType(String _type) {
        this._type = _type;
    }

    public String getType() {
        return _type;
    }

    public String getId() {
        return _id;
    }

    public void setTargetList(ArrayList<Target> list) {
        this._targetList = list;
    }

    public ArrayList<Target> getTargetList() {
        return _targetList;
    }

    public void setResponses(ArrayList<EventResponse> responses) {
        this._responses = responses;
    }

    public ArrayList<EventResponse> getResponses() {
        return _responses;
    }

    public void setPoll(Poll poll) {
        this._poll = poll;
    }

    public Poll getPoll() {
        return _poll;
    }

    public void setEmailSubject(String subject) {
        this._email_subject = subject;
    }

    public String getEmailSubject() {
        return _email_subject;
    }

    public void setSendEmail(boolean send) {
        this._sendEmail = send;
    }

    public boolean isSendEmail() {
        return _sendEmail;
    }

    public int countResponses(String response) {
        int count = 0;
        Iterator<EventResponse> it = _responses.iterator();
        while (it.hasNext()) {
            EventResponse resp = it.next();
            // Matches ignoring case, so "Yes" and "YES" both count for "yes". Each response must
            // have a non-null answer, or this throws NullPointerException.
            if (resp.getResponse().equalsIgnoreCase(response)) {
                count++;
            }
        }
        return count;
    }

    public int countPollResponses(String response) {
        int count = 0;
        Iterator<EventResponse> it = _responses.iterator();
        while (it.hasNext()) {
            EventResponse resp = it.next();
            // Counts the same way as countResponses, but on the poll answer of each response.
            if (resp.getPollResponse().equalsIgnoreCase(response))
                count++;
        }
        return count;
    }

    public ArrayList<EventResponse> getFilteredResponses(String response) {
        ArrayList<EventResponse> list = new ArrayList<EventResponse>();
        Iterator<EventResponse> it = _responses.iterator();
        while (it.hasNext()) {
            EventResponse resp = it.next();
            // Returns a new list of the matching responses in stored order, or an empty list when
            // none match.
            if (resp.getResponse().equalsIgnoreCase(response))
                list.add(resp);
        }
        return list;
    }

    public ArrayList<EventResponse> getFilteredPollResponses(String response) {
        ArrayList<EventResponse> list = new ArrayList<EventResponse>();
        Iterator<EventResponse> it = _responses.iterator();
        while (it.hasNext()) {
            EventResponse resp = it.next();
            if (resp.getPollResponse().equalsIgnoreCase(response))
                list.add(resp);

        }
        return list;
    }

    public ArrayList<EventResponse> getChangedResponses() {
        ArrayList<EventResponse> list = new ArrayList<EventResponse>();
        Iterator<EventResponse> it = _responses.iterator();
        while (it.hasNext()) {
            EventResponse resp = it.next();
            // Keeps the responses flagged as changed-mind, in stored order.
            if (resp.isChangedMind()) {
                list.add(resp);
            }
        }
        return list;
    }

    public ArrayList<EventResponse> getNewChangedResponses() {
    	
    	ArrayList<EventResponse> list = getChangedResponses();
    	ArrayList<EventResponse> retlist = new ArrayList<EventResponse>();
    	
    	for (EventResponse eventResponse : list) {
			// Narrows the changed-mind responses to those not yet viewed.
			if (eventResponse.isViewed() == false){
				retlist.add(eventResponse);
			}
		}
    	return retlist;
    }
    
    public String getPossibleAnswers() {
        String str = "";
        // _type must be set, or equals throws NullPointerException. A question gives "yes,no", a
        // poll gives its options string, and any other type gives an empty string.
        if (_type.equals(QUESTION_TYPE)) {
            str = POSSIBLE_ANSWERS_YESNO;
        } else if (_type.equals(POLL_TYPE)) {
            // A poll type with a null _poll throws NullPointerException here.
            str = _poll.getOptionsStr();
        }
        return str;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(_id);
        out.writeString(_type);
        out.writeString(_title);
        out.writeString(_message);
        out.writeString(_question);
        out.writeString(_sms_message);
        out.writeString(_email_subject);

        // All three flags are packed into one array; the reader allocates the same length.
        boolean[] bools = new boolean[]{_sendEmail, _sendSms, _msgsent};
        out.writeBooleanArray(bools);

        // A null poll is written as a null Parcelable and read back as null.
        out.writeParcelable(_poll, flags);

        // Writing the size before the items tells the reader how many to read back; for example,
        // two targets write 2 and then two Parcelables.
        out.writeInt(_targetList.size());
        for (int i = 0; i < _targetList.size(); i++) {
            out.writeParcelable(_targetList.get(i), flags);
        }

        out.writeInt(_responses.size());
        for (int i = 0; i < _responses.size(); i++) {
            out.writeParcelable(_responses.get(i), flags);
        }

        // The time limit sits between the responses and the incorrect responses; moving it
        // requires the same move in readFromParcel.
        out.writeInt(_timeLimit);

        out.writeInt(_incorrectResponses.size());
        for (IncorrectResponse inResponse : _incorrectResponses) {
            out.writeParcelable(inResponse, flags);
        }
        
        if (_dateCreated != null) {
            out.writeLong(_dateCreated.getTime());
        } else {
            // 0 stands for no date, and readFromParcel turns 0 back into a null date.
            out.writeLong(0l);
        }
        if (_automatedResponses != null) {
            Gson gson = new Gson();
            String automatedResponsesStr = gson.toJson(_automatedResponses);
            out.writeString(automatedResponsesStr);
        } else {
            // A null map is written as an empty string. readFromParcel skips it, which leaves the
            // default empty HashMap.
            out.writeString("");
        }
        out.writeString(_signature);
    }

    public void readFromParcel(Parcel in) {
        // Reads in exactly the writeToParcel order; any mismatch shifts every later field.
        this._id = in.readString();
        this._type = in.readString();
        this._title = in.readString();
        this._message = in.readString();
        this._question = in.readString();
        this._sms_message = in.readString();
        this._email_subject = in.readString();

        boolean[] bools = new boolean[3];
        in.readBooleanArray(bools);
        this._sendEmail = bools[0];
        this._sendSms = bools[1];
        this._msgsent = bools[2];

        // The class loader is passed so Poll can be found when unparceling.
        this._poll = in.readParcelable(Poll.class.getClassLoader());

        int i;
        int count = in.readInt();
        for (i = 0; i < count; i++) {
            // Items are appended to the list created at field initialization.
            this._targetList.add(in.readParcelable(Target.class.getClassLoader()));
        }

        count = in.readInt();
        for (i = 0; i < count; i++) {
            this._responses.add(in.readParcelable(EventResponse.class.getClassLoader()));
        }

        this._timeLimit = in.readInt();
        count = in.readInt();
        for (i = 0; i < count; i++) {
            this._incorrectResponses.add(in.readParcelable(IncorrectResponse.class.getClassLoader()));
        }
        // The value is compared with 0 to detect the no-date marker written by writeToParcel.
        Long dateCreated = in.readLong();
        if (dateCreated != 0l) {
            this._dateCreated = new Date(dateCreated);
        }
        String automatedResponsesStr = in.readString();
        if (automatedResponsesStr != null && automatedResponsesStr.length() != 0) {
            Gson gson = new Gson();
            // The TypeToken captures HashMap<String, String> so Gson builds a typed map from the
            // JSON.
            Type mapType = new TypeToken<HashMap<String, String>>() {
            }.getType();
            this._automatedResponses = gson.fromJson(automatedResponsesStr, mapType);
        }
        
        this._signature = in.readString();
    }

    /**
     * Android uses this to rebuild Events from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public void setSendSms(boolean _sendSms) {
        this._sendSms = _sendSms;
    }

    public boolean isSendSms() {
        return _sendSms;
    }

    public void setTimeLimit(int timeLimit) {
        this._timeLimit = timeLimit;
    }

    public int getTimeLimit() {
        return _timeLimit;
    }

    public Event clone() {
        // Copies the scalar fields and makes new ArrayLists for targets and responses. The Target
        // and EventResponse objects, the poll, the date and the automated-response map are shared
        // with this event.
        Event newEvent = new Event();
        newEvent.setId(_id);
        newEvent.setType(_type);
        newEvent.setTitle(_title);
        newEvent.setMessage(_message);
        newEvent.setQuestion(_question);
        newEvent.setSms_message(_sms_message);
        newEvent.setMsgsent(_msgsent);
        newEvent.setEmailSubject(_email_subject);
        newEvent.setPoll(_poll);
        newEvent.setSendEmail(_sendEmail);
        newEvent.setSendSms(_sendSms);
        newEvent.setTargetList(_targetList == null ? null : new ArrayList<Target>(_targetList));
        newEvent.setResponses(_responses == null ? null : new ArrayList<EventResponse>(_responses));
        newEvent.setTimeLimit(_timeLimit);
        newEvent.setDateCreated(_dateCreated);
        newEvent.setAutomatedResponses(_automatedResponses);
        newEvent.setSignature(_signature);
        return newEvent;
    }

    public void setIncorrectResponses(ArrayList<IncorrectResponse> irs) {
        this._incorrectResponses = irs;
    }

    public ArrayList<IncorrectResponse> getIncorrectResponses() {
        return _incorrectResponses;
    }

    public EventResponse getEventResponseById(String responseId) {
        Iterator<EventResponse> it = _responses.iterator();
        while (it.hasNext()) {
            EventResponse eventResponse = it.next();
            // Returns the first response whose id equals responseId, or null if none does. Every
            // stored response checked before the match needs a non-null id.
            if (eventResponse.getId().equals(responseId)) {
                return eventResponse;
            }
        }
        return null;
    }

    public boolean anyIRtoView() {
        // True as soon as one incorrect response is unviewed; false for an empty list.
        for (IncorrectResponse ir : _incorrectResponses) {
            if (ir.isViewed() == false) {
                return true;
            }
        }
        return false;
    }

    public void setDateCreated(Date dateCreated) {
        this._dateCreated = dateCreated;
    }

    public Date getDateCreated() {
        return _dateCreated;
    }

    public void setAutomatedResponses(Map<String, String> automatedResponses) {
        this._automatedResponses = automatedResponses;
    }

    public Map<String, String> getAutomatedResponses() {
        return _automatedResponses;
    }

    public Map<String, String> getAutomatedResponsesLowerCaseKey() {
        // Builds a new map on each call, so changes to the result do not reach the event; a null
        // map gives an empty result.
        Map<String, String> automatedResponsesClone = new HashMap<String, String>();
        if (_automatedResponses != null) {
            Set<Entry<String, String>> automatedResponseSet = _automatedResponses.entrySet();
            for (Entry<String, String> entry : automatedResponseSet) {
                // Keys are lower-cased with the default locale, so "Yes" becomes "yes". If two
                // keys differ only in case, the one iterated last wins.
                automatedResponsesClone.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }

        return automatedResponsesClone;
    }

    public boolean isSendable() {
        // True once at least one response has been stored.
        return !_responses.isEmpty();
    }

    public boolean isExpired() {
        boolean isExpired = true;
        Calendar end = Calendar.getInstance();
        // _dateCreated must be set; a null date makes setTime throw NullPointerException.
        end.setTime(_dateCreated);
        // Adds _timeLimit calendar days. With the default 2, an event created at noon on day 1
        // ends at noon on day 3 and counts as expired after that.
        end.add(Calendar.DATE, _timeLimit);
        isExpired = end.before(Calendar.getInstance());
        return isExpired;
    }
    
    public void setSignature(String signature) {
        this._signature = signature;
    }

    public String getSignature() {
        return _signature;
    }
}
