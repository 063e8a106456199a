package com.pelnolia.apiv2;

import com.pelnolia.util.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs users in and out of the API
 *
 */
public class Auth extends ApiClient {
	
	private static final String LOGIN_URL = "/auth/login?";
	private static final String LOGOUT_URL = "/auth/logout?";
	
	private MLog _mlog;
	
	public Auth(String url, String urlArgs) {
		super(url, urlArgs);
		this._mlog = MLog.getInstance();
	}
	
	/** Get an API key on behalf of a user.
	 * 
	 * @param user - Username(email) of a user to log in as
	 * @param password - The user's password
	 * @return api_key - Temporary API key
	 */
	public String login(String user, String password) throws ApiException {
		String url = this.apiUrl + LOGIN_URL + this.apiArgs + "&user=" + encodeParam(user) + "&password="+encodeParam(password);
		ApiResult result = this.getMethod(url);
		String responseStr = result.getResponse();
		String apiKey;
		
		try {
			JSONObject jObj = new JSONObject(responseStr);
			String error = "";
			if (jObj.has("error"))
				error = jObj.getString("error");
			
			if (result.getHttpStatus() == 200) {
				if (jObj.has("apikey"))
					apiKey = jObj.getString("apikey");
				else {
					throw new ApiException(ApiException.INVALID_SERVER_RESPONSE, "Data missing from server response.");
				}
			} else if (result.getHttpStatus() == 403) { // web-only account
				throw new ApiException(ApiException.WEB_ONLY_ACCOUNT, error);
			} else {
				throw new ApiException(ApiException.LOGIN_FAILURE, error);
			}
			return apiKey;
			
		} catch (JSONException e) {
			_mlog.log(MLog.ERROR, e.getMessage());
			e.printStackTrace();
			throw new ApiException(ApiException.RESPONSE_PARSE_ERROR, "Response from server couldn't be parsed properly");
		}
	}
	
	/**
	 * Terminates a temporary API key created with login()
	 * @param key - Temporary API key returned by login()
	 * @return true if successful, otherwise false
	 */
	public boolean logout(String key) throws ApiException {
		boolean success = false;
		String url = this.apiUrl + LOGOUT_URL + this.apiArgs + "&apikey=" + key;
		ApiResult result = this.getMethod(url);
		String responseStr = result.getResponse();
		
		try {
			JSONObject jObj = new JSONObject(responseStr);
			String error = "";
			if (jObj.has("error"))
				error = jObj.getString("error");
			if(result.getHttpStatus() == 200) {
				success = true;
			} else {
				_mlog.log(MLog.ERROR, error);
			}
			return success;
		} catch (JSONException e) {
			_mlog.log(MLog.ERROR, e.getMessage());
			e.printStackTrace();
			throw new ApiException(ApiException.RESPONSE_PARSE_ERROR, "Response from server couldn't be parsed properly");
		}
	}
}
