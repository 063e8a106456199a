package com.pelnolia.api;

import com.google.gson.Gson;
import com.pelnolia.core.Contact;
import com.pelnolia.util.MLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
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
 * The Contacts API client provides the operations for managing contacts.
 * 
 * API access key is required and must be supplied to constructor.
 * 
 *
 */
public class Contacts extends ApiClient {
	/**
	 * Only SUCCESS is compared in this class. Other codes reach callers inside the ApiException.
	 */
	public static final int SUCCESS = 1;
	public static final int INVALID_KEY = -1;
	public static final int EMPTY_KEY = -2;

	private MLog _mlog;
	private String apiKey;

	/**
	 * Initialise the client ready for communications with the server.
	 * 
	 * @param httpClient
	 *            pre-configured HTTP connection.
	 */
	public Contacts(String url, String args, HttpClient httpClient,
			String apiKey) {
		super(url, args, httpClient);
		this.apiKey = apiKey;
		_mlog = MLog.getInstance();
	}

	/**
	 * Retrieve a list of current contacts for the logged in user.
	 * 
	 * @return return the array list containing contact information.
	 * @throws ApiException
	 *             throws an ApiException if there was an underlying error.
	 */
	public ArrayList<Contact> getContacts() throws ApiException {
		ArrayList<Contact> list = new ArrayList<Contact>();
		getContacts(list);
		return list;

	}

	/**
	 * Retrieve the current contacts for the user and add them to the given
	 * contact array list.
	 * 
	 * @throws ApiException
	 *             throws an ApiException if there was an underlying error.
	 */
	public void getContacts(ArrayList<Contact> list) throws ApiException {
		// Contacts are appended to the given list without clearing it. If parsing fails partway,
		// contacts already added stay in the list.
		HttpGet request = new HttpGet();

		String url = apiUrl + "/contacts?" + apiArgs + "&apikey=" + apiKey;
		try {
			request.setURI(new URI(url));

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());

			JSONObject jObj = new JSONObject(responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}

			// get our data out the object
			JSONArray jlist = jObj.getJSONArray("data");

			Gson gson = new Gson();
			for (int i = 0; i < jlist.length(); i++) {
				// create the contact
				Contact contact = gson.fromJson(jlist.getJSONObject(i)
						.toString(), Contact.class);
				// add it to the list
				list.add(contact);
			}
		} catch (IOException e) {
			// This also catches ClientProtocolException and UnsupportedEncodingException, since
			// both extend IOException.
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}

	public void createContact(Contact contact) throws ApiException {
		HttpPost request = new HttpPost();

		String url = apiUrl + "/contacts?" + apiArgs + "&apikey=" + apiKey;

		try {
			request.setURI(new URI(url));

			Gson gson = new Gson();
			String jsonData = gson.toJson(contact);
			// The request body is logged before it is sent.
			_mlog.log(MLog.DEBUG, jsonData);
			request.setEntity(new StringEntity(jsonData, "UTF-8"));
			request.setHeader("Content-Type", "application/json");

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());
			// Only the result code is read, so the id the server assigns is not returned.
			JSONObject result = new JSONObject(responseStr)
					.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}

	public void updateContact(Contact contact) throws ApiException {
		HttpPut request = new HttpPut();

		// The URL is built outside the try, so a null contact throws NullPointerException rather
		// than ApiException.
		String url = apiUrl + "/contacts?" + apiArgs + "&apikey=" + apiKey
				+ "&id=" + contact.getId();
		try {
			request.setURI(new URI(url));

			Gson gson = new Gson();
			String jsonData = gson.toJson(contact);
			_mlog.log(MLog.DEBUG, jsonData);

			request.setEntity(new StringEntity(jsonData, "UTF-8"));
			request.setHeader("Content-Type", "application/json");

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());
			JSONObject jObj = new JSONObject(responseStr);
			_mlog.log(MLog.DEBUG, "update: " + responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		}

	}

	/**
	 * Delete the specified contact.
	 * 
	 * @param contact
	 *            contact to delete
	 * @throws ApiException
	 *             throws an ApiException if there was an underlying error.
	 */
	public void deleteContact(Contact contact) throws ApiException {
		HttpDelete request = new HttpDelete();

		// The contact is chosen by the id in the query string alone.
		String url = apiUrl + "/contacts?" + apiArgs + "&apikey=" + apiKey
				+ "&id=" + contact.getId();
		try {
			request.setURI(new URI(url));

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());
			JSONObject jObj = new JSONObject(responseStr);
			_mlog.log(MLog.DEBUG, "delete: " + responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}

}
