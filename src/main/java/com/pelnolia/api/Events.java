/*
 * Client for the events part of a remote API, plus local records of the SMS sent for events. Each
 * public method builds a URL from the inherited apiUrl and apiArgs and the api key, sends one HTTP
 * request through the shared client, and reads a JSON reply whose result.code must equal SUCCESS.
 * In all methods but isTitleInUse, any other server code becomes an ApiException carrying that
 * code and the server's message, while URI, transport and JSON failures become ApiException(-100).
 * Read methods map replies into Event, Target, Contact, poll counts and ResponseLog objects. The
 * SMS paths send text through SmsUtil and record each send in the EventMessages store, keyed by
 * mobile number, event id and user; updateEventRecipients later pushes stored messages in the
 * received phase to the server and marks them updated.
 */
package com.pelnolia.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnolia.MkLoopApp;
import com.pelnolia.R;
import com.pelnolia.core.Contact;
import com.pelnolia.core.Event;
import com.pelnolia.core.EventMessage;
import com.pelnolia.core.EventResponse;
import com.pelnolia.core.IncorrectResponse;
import com.pelnolia.core.Poll;
import com.pelnolia.core.ResponseLog;
import com.pelnolia.core.SmsMessage;
import com.pelnolia.core.Target;
import com.pelnolia.db.DbException;
import com.pelnolia.db.EventMessages;
import com.pelnolia.util.Base64;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on ApiClient, which supplies apiUrl, apiArgs, client and retrieveStringFromStream, used
 * by every request here.
 */
public class Events extends ApiClient {
	
	/**
	 * Values the server puts in result.code. Only SUCCESS counts as success, and any other value
	 * is passed back to the caller inside an ApiException. Failures on this side use -100 instead,
	 * and NO_CONTACTS and EMPTY_KEY are also raised locally by sendSmsDirect and getPollResults.
	 */
	public static final int SUCCESS = 1;
	public static final int INVALID_KEY = -1;
	public static final int EMPTY_KEY = -2;
	public static final int NO_CONTACTS = -3;
	public static final String SMS_OR_EMAIL = "smsOrEmail";
	public static final String EMAIL_OR_SMS = "emailOrSms";
	public static final String EMAIL_AND_SMS = "emailAndSms";
	/**
	 * Placeholder that sendEvent replaces, at every occurrence, with each contact's first name, or
	 * with an empty string when the contact has none.
	 */
	public static final String FIRSTNAME_TAG = "{#first_name}";
	/**
	 * Placeholder that sendEvent replaces, first occurrence only, with the yes/no or poll
	 * instructions string chosen by the event type.
	 */
	public static final String INSTRUCTIONS_TAG = "{#instructions}";
		
	/**
	 * User name passed with every EventMessages lookup, insert and query, so local message rows
	 * are kept per user.
	 */
	private String _user;
	/**
	 * Sent as the apikey query parameter on every request; the debug log in getList leaves it out
	 * of the logged URL.
	 */
	private String apiKey;
	private EventMessages eventMessagesDb;
	private MLog _mlog;
	/**
	 * Parses date_created values in the DATE_FORMAT pattern; one instance serves every call on
	 * this object.
	 */
	private SimpleDateFormat dateFormatter;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private MkLoopApp appContext;	
	private boolean smsQueueEnabled = false;
	
	/**
	 * Only stores its arguments and builds the date formatter; no request is made until a method
	 * is called.
	 */
	public Events(String url, String urlArgs, HttpClient httpClient, String apiKey, String user,
					EventMessages eventMessagesDb, MkLoopApp appContext) {
		super(url, urlArgs, httpClient);
		_user = user;
		this.apiKey = apiKey;
		_mlog = MLog.getInstance();
		this.eventMessagesDb = eventMessagesDb;
		this.appContext = appContext;
		dateFormatter = new SimpleDateFormat(DATE_FORMAT);
	}
	
	/**
	 * Fetches the user's events as a summary list holding only id, title and creation date;
	 * getEvent gives the full record. An empty list array yields an empty ArrayList.
	 */
	public ArrayList<Event> getList() throws ApiException {
		HttpGet request = new HttpGet();
		try {
			// apiArgs already starts the query string, so each further parameter here and in the
			// other methods is appended with an ampersand.
			String url = apiUrl + "/events?" + this.apiArgs + "&apikey=" + apiKey;
			request.setURI(new URI(url));
			_mlog.log(MLog.DEBUG, "url: " + apiUrl + "/events?" + this.apiArgs);
			HttpResponse response = client.execute(request);
			
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			_mlog.log(MLog.DEBUG, "resp: " + responseStr);
			// Every reply is wrapped the same way: result.code decides success, result.message
			// explains a failure, and the payload sits beside result.
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} else {
				JSONArray jlist = jObj.getJSONArray("list");
				ArrayList<Event> list = new ArrayList<Event>();
				for(int i=0; i<jlist.length(); i++) {
					JSONObject item = jlist.getJSONObject(i);
					Event evnt = new Event();
					evnt.setId(item.getString("id"));
					evnt.setTitle(item.getString("title"));
					
					// A bad date only leaves the date unset; the event is still added, so one
					// malformed value does not drop it from the list.
					try {
						evnt.setDateCreated(dateFormatter.parse(item.getString("date_created")));
					} catch (ParseException e) {
						e.printStackTrace();
						_mlog.log(MLog.ERROR, e.getMessage());
					}
					list.add(evnt);
				}
				return list;				
			}
			
		} catch (JSONException e) {
			// Local failures are reported with code -100 and the exception's message, which keeps
			// them apart from the codes the server returns.
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		}catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Loads one event with all its details. The title, message, msg_sent, type and event fields
	 * are required and a missing one fails the call with -100. Each later section is optional and
	 * parsed on its own, so a missing or malformed section leaves only that part unset instead of
	 * failing the whole event.
	 */
	public Event getEvent(String id) throws ApiException {
		Event evntObj = new Event();

		HttpGet request = new HttpGet();
		try {
			String url = apiUrl + "/events?" + this.apiArgs + "&apikey=" + apiKey + "&id=" + id;
			request.setURI(new URI(url));
									
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);

			_mlog.log(MLog.DEBUG, responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}

			// Fields read with getString or getInt without a has check are required.
			JSONObject jEvent = jObj.getJSONObject("event");
			evntObj.setId(id);
			evntObj.setTitle(jEvent.getString("title"));
			evntObj.setMessage(jEvent.getString("message"));
			// Only the exact string y counts as true; Y, yes or any other value gives false. Every
			// y/n flag in this class follows the same rule.
			evntObj.setMsgsent((jEvent.getString("msg_sent")).equals("y"));
			evntObj.setType(jEvent.getString("type"));
			
			try {
				evntObj.setDateCreated(dateFormatter.parse(jEvent.getString("date_created")));
			} catch (ParseException e) {
				e.printStackTrace();
				_mlog.log(MLog.ERROR, e.getMessage());
			}

			//Poll
			try {
				// The Poll is set on the event only after all its parts parsed; if options is
				// missing, the partly built Poll is dropped and the event has no poll.
				JSONObject jPoll = jEvent.getJSONObject("poll");
				Poll poll = new Poll();
				poll.setId(jPoll.getString("id"));
				poll.setQuestion(jPoll.getString("question"));

				JSONArray jOptions = jPoll.getJSONArray("options");
				for(int i=0; i<jOptions.length(); i++) {
					poll.addOption(jOptions.getString(i));
				}
				evntObj.setPoll(poll);

			} catch (JSONException e) { //Thrown when poll doesn't exist
				_mlog.log(MLog.ERROR, e.getMessage());
			}

			//Question
			if(jEvent.has("question")) {
				evntObj.setQuestion(jEvent.getString("question"));
			}			

			//SMS Message
			if(jEvent.has("sms_message")) {
				evntObj.setSms_message(jEvent.getString("sms_message"));
			}

			//Time limit in days
			if(jEvent.has("time_limit")) {
				// time_limit is a count of days; sendEvent adds it to the send time to set each
				// message's deadline.
				evntObj.setTimeLimit(jEvent.getInt("time_limit"));
			}

			//Send Email
			if(jEvent.has("send_email")) {
				evntObj.setSendEmail(jEvent.getString("send_email").equals("y"));
			}

			//Send SMS
			if(jEvent.has("send_sms")) {
				evntObj.setSendSms(jEvent.getString("send_sms").equals("y"));
			}
			
			//Automated Responses
			if(jEvent.has("automated_responses")) {
				// automated_responses arrives as a JSON string, not an object, so it is decoded a
				// second time with Gson into a String-to-String map. An empty string leaves the
				// event's map untouched.
				String automatedResponsesJson = jEvent.getString("automated_responses");
				if(automatedResponsesJson != null && automatedResponsesJson.length() != 0) {
					Gson gson = new Gson();
					Type collectionType = new TypeToken<HashMap<String,String>>(){}.getType();
					Map<String, String> automatedResponses = 
							gson.fromJson(automatedResponsesJson, collectionType);
					evntObj.setAutomatedResponses(automatedResponses);
				}
			}
			
			//Signature
			if(jEvent.has("signature") &&
					jEvent.isNull("signature") == false) {
				evntObj.setSignature(jEvent.getString("signature"));
			}

			//Recipients
			try {
				// A JSONException inside any recipient, for example a missing response or viewed
				// field, abandons the whole list: setResponses is never called and the event keeps
				// no recipients.
				if(jEvent.has("event_details"))
				{
					JSONArray eventDetails = jEvent.getJSONArray("event_details");
					ArrayList<EventResponse> responses = new ArrayList<EventResponse>();

					for(int i = 0; i<eventDetails.length(); i++) {
						JSONObject detail = eventDetails.getJSONObject(i);
						EventResponse eResponse = new EventResponse();
						eResponse.setId(detail.getString("id"));

						// contact is optional; without it the EventResponse has no Contact, and
						// each contact field is copied only when present.
						if(detail.has("contact")) {
							JSONObject jContact = detail.getJSONObject("contact");
							Contact contact = new Contact();
							if(jContact.has("id")) {
								contact.setId(jContact.getString("id"));
							}

							if(jContact.has("email")) {
								contact.setEmail(jContact.getString("email"));
							}

							if(jContact.has("first_name")) {
								contact.setFirstName(jContact.getString("first_name"));
							}

							if(jContact.has("last_name")) {
								contact.setLastName(jContact.getString("last_name"));
							}

							if(jContact.has("mob_no")) {
								contact.setMob_no(jContact.getString("mob_no"));
							}

							eResponse.setContact(contact);
						}

						eResponse.setResponse(detail.getString("response"));
						eResponse.setPollResponse(detail.getString("poll_response"));
						eResponse.setChangedMind((detail.getString("changed_mind").equals("y")));
						eResponse.setViewed((detail.getString("viewed").equals("y")));
						responses.add(eResponse);
					}

					evntObj.setResponses(responses);
				}
			} catch (JSONException e) {
				_mlog.log(MLog.ERROR, e.getMessage());
			}
			
			//Incorrect responses
			try {
				// This block must stay after the recipients block, because each incorrect response
				// is linked through its recipientId to the EventResponse already set on the event.
				if(jEvent.has("incorrect_responses") && 
					jEvent.isNull("incorrect_responses") == false) {
					ArrayList<IncorrectResponse> incorrectResponses = new ArrayList<IncorrectResponse>();
					
					JSONArray jIncorrectResponses = jEvent.getJSONArray("incorrect_responses");
					for(int i=0; i<jIncorrectResponses.length(); i++) {
						JSONObject jIncorrectResponse = jIncorrectResponses.getJSONObject(i);
						
						IncorrectResponse incorrectResponse = new IncorrectResponse();
						incorrectResponse.setId(jIncorrectResponse.getString("id"));
						incorrectResponse.setSmsReply(jIncorrectResponse.getString("smsReply"));
						
						//EventResponse objects of the incorrect responses are actually the referenced ones (instead
						//of duplicates)
						incorrectResponse.setResponse(evntObj.getEventResponseById(jIncorrectResponse.getString("recipientId")));
						incorrectResponse.setViewed((jIncorrectResponse.getString("viewed").equals("y")));
						// is_allocated and allocated_value are optional; absent ones leave the
						// IncorrectResponse defaults.
						if(jIncorrectResponse.has("is_allocated")) {
							incorrectResponse.setAllocated((jIncorrectResponse.getString("is_allocated").equals("y")));
						}
						if(jIncorrectResponse.has("allocated_value")) {
							incorrectResponse.setAllocatedValue(jIncorrectResponse.getString("allocated_value"));
						}
						
						incorrectResponses.add(incorrectResponse);
					}
					evntObj.setIncorrectResponses(incorrectResponses);
				}				
			} catch (JSONException e) {
				_mlog.log(MLog.ERROR, e.getMessage());
			}			

			return evntObj;
			
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		}catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IllegalStateException e) {
			// IllegalStateException, caught only in getEvent, is reported as -100 with a fixed
			// restart message instead of the exception text.
			throw new ApiException(-100, "Please restart your app");
		}
	}
	
	/**
	 * Creates an event from the Gson form of evnt and returns the server's new eventId. Unlike
	 * updateEvent, the body is the Base64 encoding of that JSON, sent under an application/json
	 * header.
	 */
	public String createEvent(Event evnt) throws ApiException {

		HttpPost request = new HttpPost();
		String url = apiUrl + "/events?" + this.apiArgs + "&apikey=" + apiKey;
		try {
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(evnt);
			// getBytes with no argument uses the platform default charset before the bytes are
			// encoded.
			String encodedData = Base64.encodeToString(jsonData.getBytes(), 0);
			StringEntity stringEntity = new StringEntity(encodedData);
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			// The logged body is the encoded form, so it must be decoded to read the event JSON.
			_mlog.log(MLog.DEBUG, encodedData);
			HttpResponse response = client.execute(request);

			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} else {
				// The new id comes from the top-level eventId field, not from inside result.
				return jObj.getString("eventId");
			}
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Replaces the server copy of the event with id evnt.getId(), sending the full Gson JSON of
	 * evnt as plain UTF-8. Nothing is returned; success is only the absence of an exception.
	 */
	public void updateEvent(Event evnt) throws ApiException {

		HttpPut request = new HttpPut();
		String url = apiUrl + "/events?" + this.apiArgs + "&apikey=" + apiKey + "&id=" + evnt.getId();
		try {
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(evnt);
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			_mlog.log(MLog.DEBUG, jsonData);
			HttpResponse response = client.execute(request);

			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} 
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Asks the server for the event's SMS text and mobile contacts, then sends that text unchanged
	 * to each contact and records the send in the local message store. Unlike sendEvent, no
	 * placeholders are filled in, no deadline or automated responses are stored and nothing is
	 * queued.
	 */
	public void sendSmsDirect(String id) throws ApiException {
		Event evntObj = new Event();
		HttpGet request = new HttpGet();
		String url = apiUrl + "/events/sendsms?" + this.apiArgs + "&apikey=" + apiKey + "&id=" + id;
		try {
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
			
			// SMS text and contacts sit under data, not under event as in getEvent.
			JSONObject jData = jObj.getJSONObject("data");
			evntObj.setId(id);
			evntObj.setSms_message(jData.getString("sms_message"));

			//Recipients
			JSONArray jContacts;
			// A reply without a contacts array is reported as NO_CONTACTS rather than as a JSON
			// failure.
			try {				
				jContacts = jData.getJSONArray("contacts");
			} catch (JSONException e) { //Thrown when there are no recipients
				_mlog.log(MLog.ERROR, e.getMessage());
				throw new ApiException(NO_CONTACTS, "No contacts");
			}

			
			for(int i=0; i<jContacts.length(); i++) {
				JSONObject jcontact = jContacts.getJSONObject(i);
				String mob = jcontact.getString("mob_no");
				
				try {
					// The SMS goes out before the local lookup, so a store failure below cannot
					// stop a message that was already sent.
					sendSMS(mob, evntObj.getSms_message());
					// A DbException from this lookup is treated as no existing row for this
					// number, event and user, and a new row is added instead of updating the sent
					// date.
					EventMessage msg = eventMessagesDb.getEventMessage(mob, evntObj.getId(), _user);
					msg.setDateSent(new Date());
					eventMessagesDb.updateEventMessage(msg);
				} catch (DbException e) {
					_mlog.log(MLog.ERROR, e.getMsg());
					// evntObj was filled only with id and sms_message, so getPossibleAnswers and
					// getType return whatever a new Event holds. If this insert throws, the outer
					// catch turns it into ApiException(-100) and the remaining contacts get no
					// SMS.
					eventMessagesDb.addEventMessage(
							mob, evntObj.getId(), _user, evntObj.getPossibleAnswers(), evntObj.getType());
				}				
			}			
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (DbException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Pushes every locally stored message in PHASE_RECEIVED for this user to the server in one
	 * PUT, and only after a SUCCESS reply moves each of them to PHASE_UPDATED. If the request or
	 * the server fails, the phases stay as they were, so the same batch is sent again on the next
	 * call.
	 */
	public void updateEventRecipients() throws ApiException {
		HttpPut request = new HttpPut();
		try {
			String url = apiUrl + "/events/process-sms?" + this.apiArgs + "&apikey=" + apiKey;
			request.setURI(new URI(url));
			
			//Send all EventMessages in phase 2 in one request and, if the
			//update is successful, set their phase to 3
			
			ArrayList<EventMessage> msgList;
			try {
				// A DbException here is read as nothing to send and ends the call quietly, with no
				// request and no exception.
				msgList = eventMessagesDb.getEventMessages(EventMessage.PHASE_RECEIVED, _user);
			} catch (DbException e1) {
				return; //Nothing to do
			}
			
			// An empty batch also skips the request entirely.
			if(msgList.size() == 0) return;
			
			Gson gson = new Gson();
			// The list is serialized whole by Gson, so the server receives every serialized field
			// of each EventMessage.
			String jsonData = gson.toJson(msgList);
			MLog.getInstance().log(MLog.DEBUG, jsonData);
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} else {
				// Rows are updated one by one; a DbException partway leaves the earlier messages
				// at PHASE_UPDATED and the rest at PHASE_RECEIVED, so only those are sent again
				// next time.
				for(int i=0; i<msgList.size(); i++){
					EventMessage msg = msgList.get(i);
					msg.setPhase(EventMessage.PHASE_UPDATED);
					eventMessagesDb.updateEventMessage(msg);	
				}
			}
		} catch (DbException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Sends one recipient's EventResponse, serialized by Gson, to the server; the reply is checked
	 * only for its result code.
	 */
	public void updateEventRecipient(EventResponse eResponse) throws ApiException {
		HttpPost request = new HttpPost();
		try {
			String url = apiUrl + "/events/update-recipient?" + this.apiArgs + "&apikey=" + apiKey;
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(eResponse);
			MLog.getInstance().log(MLog.DEBUG, jsonData);
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} 
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Posts the event's whole target list as Gson JSON, with the event id in the query string
	 * rather than in the body.
	 */
	public void addTargets(Event eventObj) throws ApiException {
		HttpPost request = new HttpPost();
		String url = apiUrl + "/events/add-targets?" + this.apiArgs + "&apikey=" + apiKey + "&event_id=" 
													 + eventObj.getId();
		try {
			request.setURI(new URI(url));
			Gson gson = new Gson();
			// Only the target list is serialized; of the rest of eventObj, only its id reaches the
			// server, through the URL.
			String jsonData = gson.toJson(eventObj.getTargetList());
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} 
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Deletes one target from one event; both ids travel only in the query string and no body is
	 * sent.
	 */
	public void removeTarget(String eventId, String targetId) throws ApiException {
		HttpDelete request = new HttpDelete();
		String url = apiUrl + "/events/remove-target?" + this.apiArgs 
						+ "&apikey=" + apiKey + "&event_id=" + eventId + "&target_id=" + targetId;
		try {
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Tells the server to send the event, then delivers the returned SMS text to each contact with
	 * a mobile number and records each send locally. The event type picks the instructions
	 * inserted, the first name is filled in per contact, and the event's timeLimit sets each
	 * message's deadline. Depending on the app's SMS queue setting, messages go out one at a time
	 * or are handed over together after the loop.
	 */
	public void sendEvent(Event evntObj) throws ApiException {
		HttpGet request = new HttpGet();
		String url = apiUrl + "/events/send-event?" + this.apiArgs + 
				"&apikey=" + apiKey + "&id=" + evntObj.getId();
		try {
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			_mlog.log(MLog.DEBUG, responseStr);
			JSONObject jObj = new JSONObject(responseStr);

			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			// Only SUCCESS sends; any other code throws an ApiException, as in the other calls
			// in this class.
			if(code == SUCCESS) {
				JSONObject jData = jObj.getJSONObject("data");
				String smsMessage = jData.getString("sms_message");
				// Only question_type and poll_type get instructions; for any other type an
				// INSTRUCTIONS_TAG in the text stays as it is. Pattern.quote makes the tag's
				// braces match literally instead of being read as regex syntax.
				if(evntObj.getType().equals("question_type") == true) {
					String questionInstructions = appContext.getString(R.string.yes_no_sms_instructions);
					smsMessage = smsMessage.replaceFirst(Pattern.quote(INSTRUCTIONS_TAG), questionInstructions);
				} else if(evntObj.getType().equals("poll_type") == true) {
					String pollInstructions = appContext.getString(R.string.poll_sms_instructions);
					smsMessage = smsMessage.replaceFirst(Pattern.quote(INSTRUCTIONS_TAG), pollInstructions);
				}
				
				// The server request has already been made, so this early return only skips local
				// SMS sending and message records: it happens when the event does not send SMS, or
				// when the reply has no contacts or a null contacts value.
				if(evntObj.isSendSms() == false || 
						jData.has("contacts") == false || jData.isNull("contacts")) {
					return;
				}

				//Recipients
				JSONArray jContacts;

				jContacts = jData.getJSONArray("contacts");
				// Read once per call, so every contact in this send takes the same path.
				boolean smsQueueEnabled = appContext.isSmsQueueEnabled();
				List<SmsMessage> smsTempList = new ArrayList<SmsMessage>();
				for(int i=0; i<jContacts.length(); i++) {
					JSONObject jcontact = jContacts.getJSONObject(i);
					// Contacts without a mobile number are skipped silently; a missing first name
					// becomes an empty string, so the tag is removed rather than left in the text.
					if(jcontact.has("mob_no") == false) {
						continue;
					}
					String mob = jcontact.getString("mob_no");
					String firstName = "";
					if(jcontact.has("first_name")) {
						firstName = jcontact.getString("first_name");						
					}						
					
					// The deadline is the current time plus timeLimit days, taken per contact:
					// with timeLimit 3 and a send at 10:00, each row gets a deadline three days
					// later at about 10:00.
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.DATE, evntObj.getTimeLimit());
					
					try {
						// Every FIRSTNAME_TAG is replaced, and Matcher.quoteReplacement keeps a
						// dollar sign or backslash in a name literal instead of being read as a
						// group reference. For example, the text {#first_name}, see you with the
						// name Ann becomes newline, space, newline followed by Ann, see you.
						String message = "\n \n" + smsMessage.replaceAll(
								Pattern.quote(FIRSTNAME_TAG), Matcher.quoteReplacement(firstName));
						
						if(smsQueueEnabled) {
							// In queue mode only an SmsMessage is built, with the part count
							// SmsUtil computes for this text; nothing is sent until queueSms runs
							// after the loop.
							SmsMessage smsMsg = new SmsMessage(mob, message, 
									MkLoopApp.DEFAULT_SMS_LIMIT, SmsUtil.getInstance().partCount(message));
							smsTempList.add(smsMsg);
						} else {
							sendSMS(mob, message);
						}
						
						// The local row gets the sent date, deadline and lower-cased automated
						// responses even in queue mode, before the queued messages are handed to
						// SmsUtil.
						EventMessage msg = eventMessagesDb.getEventMessage(mob, evntObj.getId(), _user);
						msg.setDateSent(new Date());
						msg.setDeadline(calendar.getTime());
						msg.setAutomatedResponses(evntObj.getAutomatedResponsesLowerCaseKey());
						eventMessagesDb.updateEventMessage(msg);
					} catch (DbException e) {
						// With no row found, a new one is added with the same deadline, answers,
						// automated responses and type; a failure here is only logged, so the loop
						// goes on with the next contact.
						try {
							eventMessagesDb.addEventMessage(
									mob, evntObj.getId(), _user, calendar.getTime(),
									evntObj.getPossibleAnswers(), evntObj.getAutomatedResponsesLowerCaseKey(), 
									evntObj.getType());
						} catch (DbException e1) {
							e1.printStackTrace();
							_mlog.log(MLog.ERROR, e1.getMessage());
						}
					}				
				}
				
				// All queued messages are handed over in one call, and only when at least one was
				// built.
				if(smsQueueEnabled && smsTempList.isEmpty() == false) {
					SmsUtil.getInstance().queueSms(smsTempList);
				}
			} else {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Returns the event's recipients as a single Target holding one Contact per entry that has
	 * mob_no; entries without it are skipped. A reply without data or contacts fails with -100.
	 */
	public Target getMobRecipients(String eventId) throws ApiException {
		HttpGet request = new HttpGet();
		String url = apiUrl + "/events/get-recipients?" + this.apiArgs + 
				"&apikey=" + apiKey + "&id=" + eventId;
		try {
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} else {
				JSONObject jData = jObj.getJSONObject("data");
				JSONArray jContacts = jData.getJSONArray("contacts");
				Target target = new Target();
				for(int i=0; i<jContacts.length(); i++) {
					JSONObject jcontact = jContacts.getJSONObject(i);
					Contact contact = new Contact();
					if(jcontact.has("mob_no")) {
						contact.setMob_no(jcontact.getString("mob_no"));
					} else {
						continue;
					}
					
					if(jcontact.has("first_name")) {
						contact.setFirstName(jcontact.getString("first_name"));						
					}
					
					if(jcontact.has("last_name")) {
						contact.setLastName(jcontact.getString("last_name"));
					}
					
					if(jcontact.has("pin")) {
						contact.setPin(jcontact.getString("pin"));
					}
					
					if(jcontact.has("email")) {
						contact.setEmail(jcontact.getString("email"));
					}
					
					target.addContact(contact);
				}
				
				return target;
			}
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Counts recipients' poll answers for an event. Every poll option starts at 0, each non-empty
	 * poll_response adds 1 to its key, and an answer that matches no option gets its own key.
	 * Example: options A and B with responses A, empty, A and C give A=2, B=0, C=1.
	 */
	public HashMap<String, Integer> getPollResults(String id) throws ApiException {
		Event evntObj = new Event();
		HttpGet request = new HttpGet();
		String url = apiUrl + "/events?" + this.apiArgs + "&apikey=" + apiKey + "&id=" + id;
		try {
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}

			JSONObject jEvent = jObj.getJSONObject("event");

			//Poll
			Poll poll = null;
			HashMap<String, Integer> pollResults = new HashMap<String, Integer>();
			
			try {
				JSONObject jPoll = jEvent.getJSONObject("poll");
				poll = new Poll();
				poll.setId(jPoll.getString("id"));
				poll.setQuestion(jPoll.getString("question"));

				JSONArray jOptions = jPoll.getJSONArray("options");
				for(int i=0; i<jOptions.length(); i++) {
					poll.addOption(jOptions.getString(i));
					// Seeding with 0 keeps options nobody picked in the result; a repeated option
					// text just resets the same key to 0.
					pollResults.put(jOptions.getString(i), 0);
				}
				evntObj.setPoll(poll);
			} catch (JSONException e) {
				_mlog.log(MLog.DEBUG, e.getMessage());
			}

			// Only a missing poll object leaves poll null. If the poll exists but its id, question
			// or options fail to parse, poll is already set, so counting goes on with whatever
			// options were seeded.
			if(poll == null) {
				throw new ApiException(Events.EMPTY_KEY, "Poll not found!");
			}

			// If event_details is missing or an entry lacks poll_response, the counts gathered so
			// far are returned as they stand instead of failing.
			try {
				JSONArray eventDetails = jEvent.getJSONArray("event_details");
				for(int i = 0; i<eventDetails.length(); i++) {
					JSONObject detail = eventDetails.getJSONObject(i);
					String pollResponse = detail.getString("poll_response");

					// Recipients who have not answered carry an empty string and are left out of
					// the counts.
					if(pollResponse.equals(""))
						continue;

					Integer count = pollResults.get(pollResponse);
					if(count != null) {
						pollResults.put(pollResponse, count + 1);
					} else {
						pollResults.put(pollResponse, 1);
					}
				}

				return pollResults;
			} catch (JSONException e) {
				_mlog.log(MLog.DEBUG, e.getMessage());
			}

			return pollResults;
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Sends at once through the SmsUtil singleton with DEFAULT_SMS_LIMIT and null as the third
	 * argument; used by sendSmsDirect, and by sendEvent when queueing is off.
	 */
	private void sendSMS(String phoneNumber, String message) {
		SmsUtil.getInstance().sendSms(phoneNumber, message, null, MkLoopApp.DEFAULT_SMS_LIMIT);
	}
	
	/**
	 * Deletes by the event's id through the String overload.
	 */
	public void deleteEvent(Event event) throws ApiException {
		deleteEvent(event.getId());
	}
	
	/**
	 * Deletes the event on the server first and, only after SUCCESS, removes its local message
	 * rows. If the local delete fails, the server copy is already gone and the ApiException
	 * carries the DbException's own error code instead of -100.
	 */
	public void deleteEvent(String id) throws ApiException {
		HttpDelete request = new HttpDelete();
		try {
			String url = apiUrl + "/events?" + this.apiArgs + "&apikey=" + apiKey + "&id=" + id;
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);

			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} else {
				try {
					eventMessagesDb.deleteEventMessagesByEventId(id);
				} catch (DbException e) {
					e.printStackTrace();
					throw new ApiException(e.getErrorCode(), e.getMessage());
				}
			}
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Lists the targets attached to an event, with name and id only. A reply without data yields
	 * an empty list, while a target missing target_name or target_id fails the whole call with
	 * -100.
	 */
	public ArrayList<Target> getEventTargets(String id) throws ApiException {
		ArrayList<Target> targetList = new ArrayList<Target>();
		HttpGet request = new HttpGet();
		try {
			String url = apiUrl + "/events/get-targets?" + this.apiArgs + "&apikey=" + apiKey + "&id=" + id;
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
			if(jObj.has("data")) {
				JSONArray jData = jObj.getJSONArray("data");
				for(int i=0; i<jData.length(); i++) {
					JSONObject jTarget = jData.getJSONObject(i);
					Target target = new Target(jTarget.getString("target_name"));
					target.setId(jTarget.getString("target_id"));
					targetList.add(target);
				}
			}			
			return targetList;
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Lists responses that recipients changed, each with old and new value, viewed flag and
	 * contact. An absent data field yields an empty list.
	 */
	public ArrayList<ResponseLog> getChangedResponses(String id) throws ApiException {
		ArrayList<ResponseLog> responseList = new ArrayList<ResponseLog>();
		HttpGet request = new HttpGet();
		Gson gson = new Gson();
		try {
			String url = apiUrl + "/events/get-changed-responses?" + this.apiArgs + "&apikey=" + apiKey + "&id=" + id;
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			_mlog.log(MLog.DEBUG, responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
			if(jObj.has("data")) {
				JSONArray jData = jObj.getJSONArray("data");
				for(int i=0; i<jData.length(); i++) {
					JSONObject jResponse = jData.getJSONObject(i);
					ResponseLog rlog = new ResponseLog();
					rlog.setId(jResponse.getString("id"));
					rlog.setOldResponse(jResponse.getString("previous_response"));
					rlog.setNewResponse(jResponse.getString("new_response"));
					// get returns an Object, so this is true only when viewed is the JSON string
					// y; any other value or type gives false.
					rlog.setViewed(jResponse.get("viewed").equals("y"));
					// Gson maps the contact object onto Contact, so its JSON keys must match
					// Contact's field names to be filled, and keys with no matching field are
					// ignored.
					Contact contact = gson.fromJson(
							jResponse.getJSONObject("contact").toString(), Contact.class);
					rlog.setContact(contact);
					responseList.add(rlog);
				}
			}			
			return responseList;
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Posts the given change logs as one JSON array; the reply is checked only for its code and
	 * the local objects are left unchanged.
	 */
	public void markResponsesViewed(ArrayList<ResponseLog> responseLogs) throws ApiException {
		HttpPost request = new HttpPost();
		
		try {
			String url = apiUrl + "/events/mark-viewed?" + this.apiArgs + "&apikey=" + apiKey;
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(responseLogs);
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} 
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Works like markResponsesViewed, but for incorrect responses and on the mark-ir-viewed path.
	 */
	public void markIncorrectResponsesViewed(ArrayList<IncorrectResponse> incorrectResponses) throws ApiException {
		HttpPost request = new HttpPost();
		
		try {
			String url = apiUrl + "/events/mark-ir-viewed?" + this.apiArgs + "&apikey=" + apiKey;
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(incorrectResponses);
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} 
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Sends one IncorrectResponse as a PUT with its Gson JSON; the reply is checked only for its
	 * code.
	 */
	public void updateIncorrectResponse(IncorrectResponse incorrectResponse) throws ApiException {
		HttpPut request = new HttpPut();
		
		try {
			String url = apiUrl + "/events/update-incorrect-response?" + this.apiArgs + "&apikey=" + apiKey;
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(incorrectResponse);
			StringEntity stringEntity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(stringEntity);
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if(code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			} 
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Asks the server whether a title is taken, sending it as a form field named title. SUCCESS
	 * means free and gives false; every other code, including error codes unrelated to the title,
	 * gives true, and only local failures throw.
	 */
	public boolean isTitleInUse(String eventTitle) throws ApiException {
	
		HttpPost request = new HttpPost();
		String url = apiUrl + "/events/check-title?" + this.apiArgs + "&apikey=" + apiKey;

		try {
			request.setURI(new URI(url)); 
	
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("title", eventTitle));
			// UrlEncodedFormEntity encodes the title with the library's default charset and sets
			// its own form content type, unlike the JSON bodies sent by the other methods.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity().getContent());
			_mlog.log(MLog.DEBUG, responseStr);
			JSONObject jObj = new JSONObject(responseStr);
			
			int code = jObj.getJSONObject("result").getInt("code");
			switch(code) {
				case SUCCESS:
					return false;
				default:
					return true;
			}
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
}
