package com.pelnolia.api;

import com.pelnolia.util.MLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Authorization Api client provides the login and logout functions to the
 * user. It is used to provide the user with an initial userkey, that is used
 * for all further requests to the pelnolia Api.
 */
@Deprecated
public class Auth extends ApiClient {
	/**
	 * Login operation group. Will return one of the following codes on success
	 * or failure.
	 */
	public static final int SUCCESS = 1;
	/**
	 * These values are compared with result.code from the server reply.
	 */
	public static final int BAD_LOGIN = -1;
	public static final int UNKNOWN_USER = -2;
	public static final int BAD_REQUEST = -3;

	private static final String LOGIN_URL = "/auth/login?";
	private static final String LOGOUT_URL = "/auth/logout?";

	private MLog _mlog;

	public Auth(String url, String urlArgs, HttpClient httpClient) {
		super(url, urlArgs, httpClient);
		_mlog = MLog.getInstance();
	}

	/**
	 * Login to the api using the supplied login details.
	 * 
	 * @param user
	 *            user login.
	 * @param password
	 *            user password.
	 * @return user key used for future requests.
	 * @throws ApiException
	 *             thrown if there was an underlying problem with the request.
	 */
	public String login(String user, String password) throws ApiException {
		HttpGet request = new HttpGet();
		try {
			// Both values are URL-encoded as UTF-8. String.valueOf turns a null argument into the
			// text "null", so a null is sent as that word instead of failing here.
			String url = apiUrl + LOGIN_URL + apiArgs + "&user="
					+ URLEncoder.encode(String.valueOf(user), "UTF-8")
					+ "&password="
					+ URLEncoder.encode(String.valueOf(password), "UTF-8");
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
			// The key is read only after a success code. A reply without "apikey" ends as -100.
			return jObj.getString("apikey");
		} catch (JSONException e) {
			// -100 marks a local failure: bad JSON, bad URI or transport error.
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
	 * Logout of the API using supplied user key.
	 * 
	 * @param key
	 *            user key to logout.
	 * @return true if the logout was successful.
	 * @throws ApiException
	 *             thrown if there was an underlying problem with the request.
	 */
	public boolean logout(String key) throws ApiException {
		HttpGet request = new HttpGet();
		try {
			// The key comes from the argument, not from stored state, and is appended as given.
			String url = apiUrl + LOGOUT_URL + apiArgs + "&apikey=" + key;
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
			// False is never returned, because every failure throws instead.
			return true;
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
}
