// Stands in for the backend server's store: one account's data and the v1 calls on it, for Server.
package com.pelnolia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * Stands in for one user's data on the app's backend server, which can't be had: contacts, target groups and
 * events, answering the v1 contacts, targets, events and event-logs calls made with that user's key.
 */
class Account {
	
	static final String POLL_TYPE = "poll_type";
	static final String INSTRUCTIONS_TAG = "{#instructions}";
	static final String[] CONTACT_FIELDS = {"_firstName", "_lastName", "_email", "_pin", "_mob_no"};
	
	String _email;
	String _password;
	String _fullName;
	String _orgName;
	String _referralKey;
	String _accountType = "lite_account";
	int _sendsLeft = Server.SENDS_LEFT;
	int _targetGroupLimit = Server.TARGET_GROUP_LIMIT;
	
	private final Server _server;
	/** Contacts are kept in their Gson shape; targets, recipients and changes hold the same objects **/
	private final Map<String, JsonObject> _contacts = new LinkedHashMap<String, JsonObject>();
	private final Map<String, Target> _targets = new LinkedHashMap<String, Target>();
	private final Map<String, Event> _events = new LinkedHashMap<String, Event>();
	
	Account(Server server, String email, String password) {
		_server = server;
		_email = email;
		_password = password;
	}
	
	JsonObject details() {
		JsonObject user = new JsonObject();
		user.addProperty("email", _email);
		user.addProperty("fullname", _fullName);
		user.addProperty("orgname", _orgName);
		user.addProperty("event_sends_left", _sendsLeft);
		user.addProperty("referral_key", _referralKey);
		user.addProperty("target_group_limit", _targetGroupLimit);
		user.addProperty("account_type", _accountType);
		return user;
	}
	
	JsonObject call(String method, String path, Map<String, String> params, byte[] body) {
		String id = params.get("id");
		Event event = _events.get(id == null ? params.get("event_id") : id);
		switch (method + " " + path) {
		case "GET /contacts":
			return ok("data", array(_contacts.values()));
		case "POST /contacts":
			return ok("contact_id", newContact(json(body).getAsJsonObject()).get("_id"));
		case "PUT /contacts":
			if (!_contacts.containsKey(id))
				return noId("Contact");
			copyContact(json(body).getAsJsonObject(), _contacts.get(id));
			return ok(null, null);
		case "DELETE /contacts": {
			JsonObject contact = _contacts.remove(id);
			if (contact == null)
				return noId("Contact");
			for (Target target : _targets.values())
				target._members.remove(contact);
			return ok(null, null);
		}
		case "GET /targets":
			return id == null ? targetList() : targetJson(_targets.get(id));
		case "POST /targets": {
			if (_targets.size() >= _targetGroupLimit)
				return result(Server.TARGET_LIMIT_REACHED, "You have reached your target group limit.");
			Target target = new Target(_server.newId());
			setTarget(target, json(body).getAsJsonObject());
			_targets.put(target._id, target);
			return ok("target_id", new JsonPrimitive(target._id));
		}
		case "PUT /targets":
			if (!_targets.containsKey(id))
				return noId("Target");
			setTarget(_targets.get(id), json(body).getAsJsonObject());
			return ok(null, null);
		case "DELETE /targets": {
			Target target = _targets.remove(id);
			if (target == null)
				return noId("Target");
			for (Event each : _events.values())
				each._targets.remove(target);
			return ok(null, null);
		}
		case "GET /events":
			return id == null ? eventList() : event == null ? noId("Event") : ok("event", eventJson(event));
		case "POST /events": {
			String base64 = new String(body, StandardCharsets.ISO_8859_1).trim();
			JsonObject data = JsonParser.parseString(
					new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8)).getAsJsonObject();
			if (findByTitle(str(data, "_title", "")) != null)
				return result(Server.TITLE_IN_USE, "An event with this title already exists");
			event = new Event(_server.newId());
			setEvent(event, data);
			_events.put(event._id, event);
			return ok("eventId", new JsonPrimitive(event._id));
		}
		case "POST /events/check-title": {
			String title = Server.parseQuery(new String(body, StandardCharsets.ISO_8859_1), 
					StandardCharsets.ISO_8859_1).get("title");
			return findByTitle(title) == null ? ok(null, null) : result(Server.TITLE_IN_USE, "Title already in use");
		}
		case "GET /event-logs":
		case "GET /events/get-changed-responses":
		case "GET /events/get-targets":
		case "GET /events/get-recipients":
		case "GET /events/send-event":
		case "PUT /events":
		case "DELETE /events":
		case "POST /events/add-targets":
		case "DELETE /events/remove-target":
			if (event == null)
				return noId("Event");
			return eventCall(method + " " + path, event, params, body);
		case "PUT /events/process-sms":
			for (JsonElement message : json(body).getAsJsonArray())
				processSms(message.getAsJsonObject());
			return ok(null, null);
		case "POST /events/update-recipient": {
			JsonObject response = json(body).getAsJsonObject();
			for (Event each : _events.values()) {
				for (Recipient recipient : each._recipients) {
					if (recipient._id.equals(str(response, "_id", ""))) {
						String value = str(response, each.isPoll() ? "_pollResponse" : "_response", "");
						if (value.length() > 0 && !value.equals("null"))
							answer(each, recipient, value);
						return ok(null, null);
					}
				}
			}
			return noId("Recipient");
		}
		case "PUT /events/update-incorrect-response": {
			JsonObject data = json(body).getAsJsonObject();
			for (Event each : _events.values()) {
				for (IncorrectResponse ir : each._irs) {
					if (ir._id.equals(str(data, "_id", ""))) {
						ir._allocated = data.has("_isAllocated") && data.get("_isAllocated").getAsBoolean();
						ir._value = str(data, "_allocatedValue", null);
						return ok(null, null);
					}
				}
			}
			return noId("Incorrect response");
		}
		case "POST /events/mark-viewed":
		case "POST /events/mark-ir-viewed":
		case "POST /event-logs/mark-viewed": {
			HashSet<String> ids = new HashSet<String>();
			for (JsonElement item : json(body).getAsJsonArray())
				ids.add(str(item.getAsJsonObject(), "_id", ""));
			for (Event each : _events.values()) {
				for (Change change : each._changes)
					change._viewed |= path.equals("/events/mark-viewed") && ids.contains(change._id);
				for (IncorrectResponse ir : each._irs)
					ir._viewed |= path.equals("/events/mark-ir-viewed") && ids.contains(ir._id);
				for (Log log : each._logs)
					log._viewed |= path.equals("/event-logs/mark-viewed") && ids.contains(log._id);
			}
			return ok(null, null);
		}
		default:
			return result(Server.BAD_REQUEST, "Unknown call " + method + " " + path);
		}
	}
	
	/** Calls on one event that the user has **/
	private JsonObject eventCall(String call, Event event, Map<String, String> params, byte[] body) {
		JsonArray data = new JsonArray();
		switch (call) {
		case "GET /event-logs":
			for (Log log : event._logs) {
				JsonObject item = new JsonObject();
				item.addProperty("id", log._id);
				item.addProperty("date", log._date);
				item.addProperty("client", "android");
				item.addProperty("type", log._type);
				item.addProperty("data", log._data);
				item.addProperty("viewed", yn(log._viewed));
				data.add(item);
			}
			return ok("data", data);
		case "GET /events/get-changed-responses":
			for (Change change : event._changes) {
				JsonObject item = new JsonObject();
				item.addProperty("id", change._id);
				item.addProperty("previous_response", change._previous);
				item.addProperty("new_response", change._new);
				item.addProperty("viewed", yn(change._viewed));
				item.add("contact", change._contact);
				data.add(item);
			}
			return ok("data", data);
		case "GET /events/get-targets":
			for (Target target : event._targets) {
				JsonObject item = new JsonObject();
				item.addProperty("target_id", target._id);
				item.addProperty("target_name", target._name);
				data.add(item);
			}
			return ok("data", data);
		case "GET /events/get-recipients": {
			JsonObject contacts = new JsonObject();
			contacts.add("contacts", mobContacts(event, true));
			return ok("data", contacts);
		}
		case "GET /events/send-event": {
			if (_sendsLeft <= 0)
				return result(Server.NO_SENDS_LEFT, "No event sends left");
			_sendsLeft--;
			event._msgSent = true;
			event._logs.add(new Log(_server.newId(), "event_send", null, true));
			JsonObject sms = new JsonObject();
			sms.addProperty("sms_message", event.sms());
			sms.add("contacts", mobContacts(event, false));
			return ok("data", sms);
		}
		case "PUT /events":
			setEvent(event, json(body).getAsJsonObject());
			return ok(null, null);
		case "DELETE /events":
			_events.remove(event._id);
			return ok(null, null);
		case "POST /events/add-targets": {
			ArrayList<Target> targets = new ArrayList<Target>();
			for (JsonElement item : json(body).getAsJsonArray()) {
				Target target = _targets.get(str(item.getAsJsonObject(), "_id", ""));
				if (target == null)
					return noId("Target");
				targets.add(target);
			}
			for (Target target : targets) {
				if (!event._targets.contains(target))
					event._targets.add(target);
				for (JsonObject contact : target._members) {
					Recipient recipient = null;
					for (Recipient each : event._recipients) {
						if (each._contact == contact)
							recipient = each;
					}
					if (recipient == null) {
						recipient = new Recipient(_server.newId(), contact);
						event._recipients.add(recipient);
					}
					recipient._via.add(target);
				}
			}
			return ok(null, null);
		}
		default: { // DELETE /events/remove-target
			Target target = _targets.get(params.get("target_id"));
			if (!event._targets.remove(target))
				return noId("Target");
			for (Recipient recipient : new ArrayList<Recipient>(event._recipients)) {
				if (recipient._via.remove(target) && recipient._via.isEmpty()) {
					event._recipients.remove(recipient);
					event._irs.removeIf(ir -> ir._recipient == recipient);
				}
			}
			return ok(null, null);
		}
		}
	}
	
	/** One uploaded SMS reply (an EventMessage): an answer to the event, or an incorrect response **/
	private void processSms(JsonObject message) {
		Event event = _events.get(str(message, "_eventId", ""));
		if (event == null)
			return;
		String reply = str(message, "_reply", "").trim();
		for (Recipient recipient : event._recipients) {
			if (!str(message, "_mobNo", "").equals(str(recipient._contact, "_mob_no", null)))
				continue;
			for (String possible : event.possibleAnswers()) {
				if (possible.equalsIgnoreCase(reply)) {
					answer(event, recipient, possible);
					return;
				}
			}
			event._irs.add(new IncorrectResponse(_server.newId(), reply, recipient));
			event._logs.add(new Log(_server.newId(), "incorrect_response", reply, false));
			return;
		}
	}
	
	private void answer(Event event, Recipient recipient, String value) {
		String previous = event.isPoll() ? recipient._pollResponse : recipient._response;
		if (value.equals(previous))
			return;
		if (previous != null && previous.length() > 0) {
			recipient._changedMind = true;
			event._changes.add(new Change(_server.newId(), previous, value, recipient._contact));
		}
		if (event.isPoll())
			recipient._pollResponse = value;
		else
			recipient._response = value;
	}
	
	private JsonArray mobContacts(Event event, boolean full) {
		JsonArray contacts = new JsonArray();
		for (Recipient recipient : event._recipients) {
			JsonObject contact = recipient._contact;
			if (str(contact, "_mob_no", "").length() == 0)
				continue;
			JsonObject item = new JsonObject();
			put(item, "mob_no", contact, "_mob_no");
			put(item, "first_name", contact, "_firstName");
			if (full) {
				put(item, "last_name", contact, "_lastName");
				put(item, "pin", contact, "_pin");
				put(item, "email", contact, "_email");
			}
			contacts.add(item);
		}
		return contacts;
	}
	
	private JsonObject eventList() {
		JsonArray list = new JsonArray();
		for (Event event : _events.values()) {
			JsonObject item = new JsonObject();
			item.addProperty("id", event._id);
			item.addProperty("title", event._title);
			item.addProperty("date_created", event._dateCreated);
			list.add(item);
		}
		return ok("list", list);
	}
	
	private JsonObject eventJson(Event event) {
		JsonObject json = new JsonObject();
		json.addProperty("id", event._id);
		json.addProperty("title", event._title);
		json.addProperty("message", event._message == null ? "" : event._message);
		json.addProperty("msg_sent", yn(event._msgSent));
		json.addProperty("type", event._type);
		json.addProperty("date_created", event._dateCreated);
		if (event._question != null)
			json.addProperty("question", event._question);
		if (event._pollId != null) {
			JsonObject poll = new JsonObject();
			poll.addProperty("id", event._pollId);
			poll.addProperty("question", event._pollQuestion);
			poll.add("options", array(event._options));
			json.add("poll", poll);
		}
		json.addProperty("sms_message", event.sms());
		json.addProperty("time_limit", event._timeLimit);
		json.addProperty("send_email", yn(event._sendEmail));
		json.addProperty("send_sms", yn(event._sendSms));
		json.addProperty("email_subject", event._subject);
		json.add("automated_responses", event._automated);
		json.addProperty("signature", event._signature);
		JsonArray details = new JsonArray();
		for (Recipient recipient : event._recipients) {
			JsonObject item = new JsonObject();
			JsonObject contact = new JsonObject();
			put(contact, "id", recipient._contact, "_id");
			put(contact, "email", recipient._contact, "_email");
			put(contact, "first_name", recipient._contact, "_firstName");
			put(contact, "last_name", recipient._contact, "_lastName");
			put(contact, "mob_no", recipient._contact, "_mob_no");
			item.addProperty("id", recipient._id);
			item.add("contact", contact);
			item.addProperty("response", recipient._response);
			item.addProperty("poll_response", recipient._pollResponse);
			item.addProperty("changed_mind", yn(recipient._changedMind));
			item.addProperty("viewed", yn(recipient._viewed));
			details.add(item);
		}
		json.add("event_details", details);
		JsonArray irs = new JsonArray();
		for (IncorrectResponse ir : event._irs) {
			JsonObject item = new JsonObject();
			item.addProperty("id", ir._id);
			item.addProperty("smsReply", ir._reply);
			item.addProperty("recipientId", ir._recipient._id);
			item.addProperty("viewed", yn(ir._viewed));
			item.addProperty("is_allocated", yn(ir._allocated));
			item.addProperty("allocated_value", ir._value);
			irs.add(item);
		}
		json.add("incorrect_responses", irs);
		return json;
	}
	
	/** Sets the fields that a created or edited event carries; answers, targets and msg_sent stay **/
	private void setEvent(Event event, JsonObject data) {
		event._title = str(data, "_title", event._title);
		event._message = str(data, "_message", event._message);
		event._question = str(data, "_question", event._question);
		event._subject = str(data, "_email_subject", event._subject);
		event._signature = str(data, "_signature", event._signature);
		event._type = str(data, "_type", event._type);
		event._sendEmail = data.has("_sendEmail") ? data.get("_sendEmail").getAsBoolean() : event._sendEmail;
		event._sendSms = data.has("_sendSms") ? data.get("_sendSms").getAsBoolean() : event._sendSms;
		event._timeLimit = data.has("_timeLimit") ? data.get("_timeLimit").getAsInt() : event._timeLimit;
		if (data.has("_poll") && data.get("_poll").isJsonObject()) {
			JsonObject poll = data.getAsJsonObject("_poll");
			if (event._pollId == null)
				event._pollId = _server.newId();
			event._pollQuestion = str(poll, "_question", event._pollQuestion);
			if (poll.has("_options")) {
				event._options.clear();
				for (JsonElement option : poll.getAsJsonArray("_options"))
					event._options.add(option.getAsString());
			}
		}
		if (data.has("_automatedResponses") && data.get("_automatedResponses").isJsonObject())
			event._automated = data.getAsJsonObject("_automatedResponses").deepCopy();
	}
	
	private Event findByTitle(String title) {
		for (Event event : _events.values()) {
			if (event._title != null && event._title.equalsIgnoreCase(title))
				return event;
		}
		return null;
	}
	
	private JsonObject targetList() {
		JsonArray data = new JsonArray();
		for (Target target : _targets.values()) {
			JsonObject item = new JsonObject();
			item.addProperty("id", target._id);
			item.addProperty("name", target._name);
			data.add(item);
		}
		return ok("data", data);
	}
	
	private JsonObject targetJson(Target target) {
		if (target == null)
			return noId("Target");
		JsonObject data = new JsonObject();
		data.addProperty("name", target._name);
		data.add("members", array(target._members));
		return ok("data", data);
	}
	
	/** Name and whole member set from a Gson Target: known _id links, no or unknown _id makes a contact **/
	private void setTarget(Target target, JsonObject data) {
		target._name = str(data, "_name", target._name);
		target._members.clear();
		if (!data.has("_contacts") || !data.get("_contacts").isJsonArray())
			return;
		for (JsonElement item : data.getAsJsonArray("_contacts")) {
			if (item.isJsonNull())
				continue;
			JsonObject contact = _contacts.get(str(item.getAsJsonObject(), "_id", ""));
			if (contact == null)
				contact = newContact(item.getAsJsonObject());
			if (!target._members.contains(contact))
				target._members.add(contact);
		}
	}
	
	private JsonObject newContact(JsonObject data) {
		JsonObject contact = new JsonObject();
		contact.addProperty("_id", _server.newId());
		copyContact(data, contact);
		_contacts.put(contact.get("_id").getAsString(), contact);
		return contact;
	}
	
	private static void copyContact(JsonObject from, JsonObject to) {
		for (String field : CONTACT_FIELDS) {
			to.remove(field);
			put(to, field, from, field);
		}
	}
	
	/** Copies a string field when it is set **/
	private static void put(JsonObject to, String toKey, JsonObject from, String fromKey) {
		String value = str(from, fromKey, null);
		if (value != null)
			to.addProperty(toKey, value);
	}
	
	static String str(JsonObject json, String key, String fallback) {
		return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
	}
	
	static JsonElement json(byte[] body) {
		return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
	}
	
	private static JsonArray array(Iterable<?> items) {
		JsonArray array = new JsonArray();
		for (Object item : items)
			array.add(item instanceof JsonElement ? (JsonElement) item : new JsonPrimitive(item.toString()));
		return array;
	}
	
	private static String yn(boolean flag) {
		return flag ? "y" : "n";
	}
	
	static JsonObject result(int code, String message) {
		JsonObject result = new JsonObject();
		result.addProperty("code", code);
		result.addProperty("message", message);
		JsonObject json = new JsonObject();
		json.add("result", result);
		return json;
	}
	
	private static JsonObject ok(String key, JsonElement value) {
		JsonObject json = result(Server.SUCCESS, "OK");
		if (key != null)
			json.add(key, value);
		return json;
	}
	
	private static JsonObject noId(String kind) {
		return result(Server.NO_ID, kind + " not found");
	}
	
	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	private static class Target {
		final String _id;
		String _name;
		final ArrayList<JsonObject> _members = new ArrayList<JsonObject>();
		
		Target(String id) {
			_id = id;
		}
	}
	
	private static class Event {
		final String _id;
		final String _dateCreated = now();
		String _title, _message, _question, _subject, _signature, _type, _pollId, _pollQuestion;
		boolean _sendEmail, _sendSms, _msgSent;
		int _timeLimit = 2;
		final ArrayList<String> _options = new ArrayList<String>();
		JsonObject _automated = new JsonObject();
		final ArrayList<Target> _targets = new ArrayList<Target>();
		final ArrayList<Recipient> _recipients = new ArrayList<Recipient>();
		final ArrayList<IncorrectResponse> _irs = new ArrayList<IncorrectResponse>();
		final ArrayList<Change> _changes = new ArrayList<Change>();
		final ArrayList<Log> _logs = new ArrayList<Log>();
		
		Event(String id) {
			_id = id;
		}
		
		boolean isPoll() {
			return POLL_TYPE.equals(_type);
		}
		
		List<String> possibleAnswers() {
			return isPoll() ? _options : Arrays.asList("yes", "no");
		}
		
		/** The SMS text: question (a poll's with its options), the instructions tag, the signature **/
		String sms() {
			StringBuilder sms = new StringBuilder(isPoll() ? _pollQuestion + "\n" : _question);
			if (isPoll()) {
				for (String option : _options)
					sms.append("\n").append(option);
			}
			sms.append("\n\n").append(INSTRUCTIONS_TAG);
			if (_signature != null && _signature.length() > 0)
				sms.append("\n\n").append(_signature);
			return sms.toString();
		}
	}
	
	private static class Recipient {
		final String _id;
		final JsonObject _contact;
		String _response;
		String _pollResponse = "";
		boolean _changedMind, _viewed;
		final HashSet<Target> _via = new HashSet<Target>();
		
		Recipient(String id, JsonObject contact) {
			_id = id;
			_contact = contact;
		}
	}
	
	private static class IncorrectResponse {
		final String _id, _reply;
		final Recipient _recipient;
		boolean _viewed, _allocated;
		String _value;
		
		IncorrectResponse(String id, String reply, Recipient recipient) {
			_id = id;
			_reply = reply;
			_recipient = recipient;
		}
	}
	
	private static class Change {
		final String _id, _previous, _new;
		final JsonObject _contact;
		boolean _viewed;
		
		Change(String id, String previous, String now, JsonObject contact) {
			_id = id;
			_previous = previous;
			_new = now;
			_contact = contact;
		}
	}
	
	private static class Log {
		final String _id, _type, _data;
		final String _date = now();
		boolean _viewed;
		
		Log(String id, String type, String data, boolean viewed) {
			_id = id;
			_type = type;
			_data = data;
			_viewed = viewed;
		}
	}
}
