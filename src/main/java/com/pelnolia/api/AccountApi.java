package com.pelnolia.api;

import com.google.gson.Gson;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Account API client provides the main operations for the user: account
 * details, registration and the user guide.
 * 
 *
 */
@Deprecated
abstract class AccountApi extends ApiClient {

	/**
	 * Result codes for API key checks.
	 */
	public static final int SUCCESS = 1;
	/**
	 * Only SUCCESS is compared in this class. Other codes reach callers inside the ApiException.
	 */
	public static final int INVALID_KEY = -1;
	public static final int EMPTY_KEY = -2;

	private String _url;
	private MLog _mLog;
	private String apiKey;

	/**
	 * Initialize the server side connection and local state variables.
	 * 
	 * @param httpClient
	 *            preconfigured HTTP connection
	 */
	public AccountApi(String url, String args, HttpClient httpClient, String apiKey) {
		super(url, args, httpClient);
		this.apiKey = apiKey;
		// The URL is built once here, so getDetails and updateDetails use the key given at
		// construction. sendUserGuide and createAccount rebuild their URL on each call from the
		// same fields.
		_url = apiUrl + "/account?" + apiArgs + "&apikey=" + apiKey;
		_mLog = MLog.getInstance();
	}

	/**
	 * Gets the details for the currently logged in user.
	 * 
	 * @return return a new initialized User object.
	 * @throws ApiException
	 *             throws an ApiException if there was an underlying error.
	 */
	public User getDetails() throws ApiException {
		User userObj = new User();
		HttpGet request = new HttpGet();
		try {
			request.setURI(new URI(_url));

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());

			JSONObject jObj = new JSONObject(responseStr);
			// The body is logged only after it parses, so a reply that is not JSON never reaches
			// the log.
			_mLog.log(MLog.DEBUG, responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			// Failure is reported in the body's "result" object, not by HTTP status. If "message"
			// is missing, the JSONException raised here also ends as -100.
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}

			// Details are read only after the code check. A missing field or a non-integer
			// sends_left ends as -100, and the partly filled User is dropped.
			JSONObject jDetails = jObj.getJSONObject("details");
			userObj.setEmail(jDetails.getString("email"));
			userObj.setFullName(jDetails.getString("fullname"));
			userObj.setOrgName(jDetails.getString("orgname"));
			userObj.setSendsLeft(jDetails.getInt("sends_left"));
			userObj.setReferralKey(jDetails.getString("referral_key"));
		} catch (JSONException e) {
			// Every local failure (bad JSON, bad URI or transport error) becomes code -100, and
			// only the exception's message is kept. Callers tell these apart from server codes by
			// that value alone.
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		}

		return userObj;
	}

	/**
	 * Update the users settable details
	 * 
	 * @param user
	 *            User object containing user details.
	 * @throws ApiException
	 *             thrown if there was an underlying problem.
	 */
	public void updateDetails(User user) throws ApiException {
		HttpPut request = new HttpPut();
		try {
			request.setURI(new URI(_url));

			Gson gson = new Gson();
			// Gson writes every non-transient field of the User, not only the settable ones.
			String jsonData = gson.toJson(user);
			request.setEntity(new StringEntity(jsonData, "UTF-8"));
			// The header marks the body as JSON.
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());
			JSONObject jObj = new JSONObject(responseStr);
			_mLog.log(MLog.DEBUG, "update: " + responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}

	/**
	 * Request that the user guide be sent to the current users email.
	 * 
	 * @throws ApiException
	 *             throws an exception if there was an underlying problem.
	 */
	public void sendUserGuide() throws ApiException {
		HttpGet request = new HttpGet();
		try {
			String url = apiUrl + "/account/send-guide?" + apiArgs
					+ "&apikey=" + apiKey;

			request.setURI(new URI(url));

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());
			JSONObject jObj = new JSONObject(responseStr);
			_mLog.log(MLog.DEBUG, responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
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
	 * Create an account by registering a new user
	 * 
	 * @param user
	 *            object containing user details.
	 * @throws ApiException
	 *             thrown if there was an underlying error.
	 */
	public void createAccount(User user) throws ApiException {
		HttpPost request = new HttpPost();
		try {
			String url = apiUrl + "/account/register?" + apiArgs + "&apikey="
					+ apiKey;
			request.setURI(new URI(url));
			Gson gson = new Gson();
			String jsonData = gson.toJson(user);
			request.setEntity(new StringEntity(jsonData, "UTF-8"));
			request.setHeader("Content-Type", "application/json");

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());

			_mLog.log(MLog.DEBUG, "create: " + responseStr);
			// Only the result code is read from the reply, so nothing is returned on success.
			JSONObject result = new JSONObject(responseStr)
					.getJSONObject("result");
			int code = result.getInt("code");
			if (code != SUCCESS) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		}
	}
}
