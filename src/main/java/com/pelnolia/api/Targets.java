/*
 * Wraps the remote /targets endpoint so callers can list, fetch, create, update and delete
 * targets. Every method builds its URL from the inherited base URL and arguments plus the stored
 * API key, and sends one request through the inherited client. It then parses the reply as a JSON
 * envelope whose result.code must equal SUCCESS. Any other code becomes an ApiException carrying
 * the server's code and message, while URI, transport, I/O and JSON failures are rethrown with the
 * fixed code -100. Target bodies are converted with Gson, and member entries are turned into
 * Contact objects the same way.
 */
package com.pelnolia.api;

import com.google.gson.Gson;
import com.pelnolia.core.Contact;
import com.pelnolia.core.Target;
import com.pelnolia.util.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * java class for managing targets using the API
 *
 */
public class Targets extends ApiClient {
	
	public static final int EMPTY_KEY = -2;
	public static final int INVALID_KEY = -1;
	/**
	 * The only result code accepted as success; every method compares result.code against it
	 * before reading any data, so an error envelope need not carry data.
	 */
	public static final int SUCCESS = 1;
	
	/**
	 * Non-success codes are passed through unchanged, so a reply with this code reaches the caller
	 * as an ApiException whose code is -6.
	 */
	public static final int TARGET_LIMIT_REACHED = -6;
	
	/**Unique key for a client that uses the API **/
	private String _apiKey;
	
	/**Logger **/
	private MLog _mlog;
	
	public Targets(String url, String urlArgs, HttpClient httpClient, String apiKey) {
		super(url, urlArgs, httpClient);
		this._apiKey = apiKey;
		this._mlog = MLog.getInstance();
	}
	
	/**
	 * Gets all targets for a user
	 * @return array of target
	 */
	public ArrayList<Target> getTargets() throws ApiException {
		HttpGet request = new HttpGet();
		String url = this.apiUrl + "/targets?" + this.apiArgs + "&apikey=" + this._apiKey;
		String responseStr;
		try {
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			// The body is read in full before parsing, and no HTTP status is checked, so an error
			// page that is not JSON surfaces as a JSONException and therefore as -100.
			responseStr = super.retrieveStringFromStream(response.getEntity().getContent());

			JSONObject jObj = new JSONObject(responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) { //error occurred
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
			// Each element must carry string id and name fields; one missing field fails the whole
			// call with -100 rather than skipping that item, and an empty array yields an empty
			// list.
			JSONArray jlist = jObj.getJSONArray("data");
			ArrayList<Target> list = new ArrayList<Target>();
			for (int i = 0; i < jlist.length(); i++) {
				JSONObject item = jlist.getJSONObject(i);
				Target target = new Target();
				target.setId(item.getString("id"));
				target.setName(item.getString("name"));
				list.add(target);
			}
			return list;
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch(IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Gets a target for a user
	 * @return target including members
	 */
	public Target getTarget(String id) throws ApiException {
		HttpGet request = new HttpGet();
		// The id is appended as given, so it must already be valid in a query string; characters
		// such as spaces make new URI fail, which is rethrown as -100.
		String url = this.apiUrl + "/targets?" + this.apiArgs + "&apikey=" + this._apiKey + "&id=" + id;
		String responseStr;
		try {
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			responseStr = super.retrieveStringFromStream(response.getEntity().getContent());
			
			JSONObject jObj = new JSONObject(responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) { //error occurred
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
			JSONObject jdata = jObj.getJSONObject("data");
			Target tgt = new Target();
			// The id comes from the argument rather than the response, since only name is read
			// from data.
			tgt.setId(id);
			tgt.setName(jdata.getString("name"));
			
			Gson gson = new Gson();
			// Members are optional: a missing members array, or an entry that is not an object, is
			// logged at DEBUG, and the target is returned with whatever contacts were added before
			// that point.
			try {
				JSONArray jMembers = jdata.getJSONArray("members");
				for (int j = 0; j < jMembers.length(); j++) {
					// Each member object is turned back into text and mapped by Gson onto a
					// Contact.
					Contact contact = gson.fromJson(jMembers.getJSONObject(j).toString(), Contact.class);
					tgt.addContact(contact);
				}
			} catch (JSONException e) { //json array may not exists
				_mlog.log(MLog.DEBUG, e.getMessage());
			}
			return tgt;
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch(IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Posts the whole target, serialized by Gson, as a UTF-8 JSON body and returns the new id from
	 * the top-level target_id field, not from data; a success reply without target_id fails with
	 * -100.
	 */
	public String createTarget(Target targetObj) throws ApiException {
		HttpPost request = new HttpPost();
		String url = this.apiUrl + "/targets?" + this.apiArgs + "&apikey=" + this._apiKey;
		String responseStr;
		try {
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(targetObj);
			MLog.getInstance().log(MLog.DEBUG, jsonData);
			request.setEntity(new StringEntity(jsonData, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			responseStr = super.retrieveStringFromStream(response.getEntity().getContent());
			
			JSONObject jObj = new JSONObject(responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) { //error occurred
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
			return jObj.getString("target_id");
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch(IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Sends the serialized target with PUT, selecting the record by the target's id in the query;
	 * it returns true on success and otherwise throws, so false is never returned.
	 */
	public boolean updateTarget(Target targetObj) throws ApiException {
		HttpPut request = new HttpPut();
		String url = this.apiUrl + "/targets?" + this.apiArgs + "&apikey=" + this._apiKey + "&id=" + targetObj.getId();
		String responseStr;
		try {
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(targetObj);
			_mlog.log(MLog.DEBUG, jsonData);
			request.setEntity(new StringEntity(jsonData, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			responseStr = super.retrieveStringFromStream(response.getEntity().getContent());
			
			JSONObject jObj = new JSONObject(responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) { //error occurred
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
			return true;
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch(IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
	
	/**
	 * Deletes by the target's id alone, sending no body; it returns normally when the envelope
	 * code is SUCCESS and throws otherwise.
	 */
	public void deleteTarget(Target targetObj) throws ApiException {
		HttpDelete request = new HttpDelete();
		String responseStr;
		try {
			String url = this.apiUrl + "/targets?" + this.apiArgs + "&apikey=" + this._apiKey + "&id="+targetObj.getId();
			request.setURI(new URI(url));
			HttpResponse response = client.execute(request);
			responseStr = super.retrieveStringFromStream(response.getEntity().getContent());
			JSONObject jObj = new JSONObject(responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) { //error occurred
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
}
