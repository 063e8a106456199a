/*
 * Manages the account behind the stored API key: reading and updating profile details, sending the
 * user guide, recommending a user, registering and upgrading accounts, and reporting in-app
 * purchases. Each method builds a URL from the inherited base URL, arguments and key, then calls
 * the inherited getMethod, postMethod or putMethod. It decides the outcome by HTTP status rather
 * than by a code in the body. Status 200 is success; a few statuses map to fixed ApiException
 * codes, and most others become GENERIC_ERROR carrying the body's error text.
 */
package com.pelnolia.apiv2;

import com.pelnolia.billing.PurchaseData;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * java class for managing user accounts using the API
 *
 */
public class AccountApi extends ApiClient {
	
	public static final int EMPTY_KEY = -2;
	public static final int INVALID_KEY = -1;
	public static final int SUCCESS = 1;
	
	private String apiKey;
	
	/**Logger **/
	private MLog _mlog;
	
	/**
	 * The HTTP client is not passed in here, so setClient must be called before any request method
	 * runs.
	 */
	public AccountApi(String url, String urlArgs, String apiKey) {
		super(url, urlArgs);
		this.setApiKey(apiKey);
		this._mlog = MLog.getInstance();
	}
	
	/**
	 * Gets user account details
	 * @return User
	 */
	public User getDetails() throws ApiException {
		User userObj = new User();
		ApiResult result = this.getMethod(this.getUrl());
		String responseStr = result.getResponse();
		
		try {
			// The body is parsed before the status is checked, so a non-JSON body on any status,
			// including 401, ends as RESPONSE_PARSE_ERROR.
			JSONObject jObj = new JSONObject(responseStr);
			String error = null;
			// error stays null when absent, so a 401 without an error field throws UNAUTHORIZED
			// with a null message.
			if (jObj.has("error"))
				error = jObj.getString("error");
			if (result.getHttpStatus() == 200) {
				// All seven fields under user are required; any one missing makes the call fail
				// with RESPONSE_PARSE_ERROR instead of returning a partly filled User.
				JSONObject jDetails = jObj.getJSONObject("user");
				userObj.setEmail(jDetails.getString("email"));
				userObj.setFullName(jDetails.getString("fullname"));
				userObj.setOrgName(jDetails.getString("orgname"));
				userObj.setSendsLeft(jDetails.getInt("event_sends_left"));
				userObj.setReferralKey(jDetails.getString("referral_key"));
				userObj.setTargetGroupLimit(jDetails.getInt("target_group_limit"));
				userObj.setAccountType(jDetails.getString("account_type"));
				
				return userObj;
			} else if (result.getHttpStatus() == 401) { // unauthorized
				throw new ApiException(ApiException.UNAUTHORIZED, error);
			} else {
				throw new ApiException(ApiException.CLIENT_ERROR, "Client error!");
			}
		} catch (JSONException e) {
			throw new ApiException(ApiException.RESPONSE_PARSE_ERROR, e.getMessage());
		}
	}
	
	/**
	 * PUTs the user as JSON to the account URL. Unlike getDetails, 401 is not singled out: it
	 * falls to the last branch and becomes GENERIC_ERROR with the server's error text.
	 */
	public void updateDetails(User user) throws ApiException {
		ApiResult result = this.putMethod(this.getUrl(), user);
		
		if (result.getHttpStatus() == 200) {
			return;
		} else if (result.getHttpStatus() == 500) {
			throw new ApiException(ApiException.SERVER_ERROR, "Server error");
		} else {
			try {
				String responseStr = result.getResponse();
				JSONObject jObj = new JSONObject(responseStr);
				throw new ApiException(ApiException.GENERIC_ERROR, jObj.getString("error"));	
			} catch (JSONException e) {
				throw new ApiException(ApiException.RESPONSE_PARSE_ERROR, "");
			}
		}
	}
	
	public void sendUserGuide() throws ApiException {
		String url = this.apiUrl + "/account/send-guide?" + this.apiArgs + "&apikey="+this.getApiKey();
		ApiResult result = this.getMethod(url);
		
		if (result.getHttpStatus() == 200) {
			return;
		} else if (result.getHttpStatus() == 401) {
			throw new ApiException(ApiException.UNAUTHORIZED, "");
		} else {
			try {
				String responseStr = result.getResponse();
				JSONObject jObj = new JSONObject(responseStr);
				throw new ApiException(ApiException.GENERIC_ERROR, jObj.getString("error"));
			} catch (JSONException e) {
				throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
			}
		}
	}
	
	public void recommendUser(String email) throws ApiException {
		String url = this.apiUrl + "/account/recommend?" + this.apiArgs + "&apikey=" + this.getApiKey() + "&email=" + encodeParam(email);
		ApiResult result = this.getMethod(url);
		
		if (result.getHttpStatus() == 200) {
			return;
		} else if (result.getHttpStatus() == 401) {
			throw new ApiException(ApiException.UNAUTHORIZED, "");
		} else {
			try {
				String responseStr = result.getResponse();
				JSONObject jObj = new JSONObject(responseStr);
				throw new ApiException(ApiException.GENERIC_ERROR, jObj.getString("error"));
			} catch (JSONException e) {
				throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
			}
		}
	}
	
	/**
	 * Creates a user account on the system.
	 * @throws ApiException NO_ACCOUNT_CREATION_PERMISSION when the key may not create accounts
	 */
	public void createAccount(User user) throws ApiException {
		String url = this.apiUrl + "/account/register?" + this.apiArgs + "&apikey=" + this.getApiKey();
		ApiResult result = this.postMethod(url, user);
		
		if (result.getHttpStatus() == 200) { // OK
			return;
		} else if (result.getHttpStatus() == 401) {
			// For this endpoint 401 means the key may not create accounts, so it gets its own code
			// rather than UNAUTHORIZED.
			throw new ApiException(ApiException.NO_ACCOUNT_CREATION_PERMISSION, "");
		} else {
			try {
				String responseStr = result.getResponse();
				JSONObject jObj = new JSONObject(responseStr);
				throw new ApiException(ApiException.GENERIC_ERROR, jObj.getString("error"));
			} catch (JSONException e) {
				_mlog.log(MLog.ERROR, e.getMessage());
				throw new ApiException(ApiException.RESPONSE_PARSE_ERROR, "Response from server couldn't be processed");
			}
		}
	}
	
	/**
	 * Upgrades a user account on the system to the given upgrade type.
	 * @throws ApiException NO_ACCOUNT_CREATION_PERMISSION when the key may not upgrade accounts
	 */
	public void upgradeAccount(String email, String upgradeType) throws ApiException {
		String url = this.apiUrl + "/account/upgrade-account?" + this.apiArgs + "&apikey=" + this.getApiKey() + 
				"&user=" + encodeParam(email) + "&upgrade_type=" + upgradeType;
		ApiResult result = this.getMethod(url);
		
		
		if (result.getHttpStatus() == 200) { // OK
			return;
		} else if (result.getHttpStatus() == 401) {
			throw new ApiException(ApiException.NO_ACCOUNT_CREATION_PERMISSION, "");
		} else {
			try {
				String responseStr = result.getResponse();
				JSONObject jObj = new JSONObject(responseStr);
				throw new ApiException(ApiException.GENERIC_ERROR, jObj.getString("error"));
			} catch (JSONException e) {
				_mlog.log(MLog.ERROR, e.getMessage());
				throw new ApiException(ApiException.RESPONSE_PARSE_ERROR, "Response from server couldn't be processed");
			}
		}
	}
	
	/**
	 * Communicates a single in-app purchase made by a user to the server.
	 * @return ids of the notifications granted by the purchase; empty if the response carries none
	 */
	public List<String> processPurchase(PurchaseData data) throws ApiException {
		String url = this.apiUrl + "/account/process-purchase?" + this.apiArgs + "&apikey=" + this.getApiKey();
		ApiResult result = this.postMethod(url, data);
		
		// A 200 reply always returns a list. If the body is not JSON or has no notification_ids,
		// the error is logged and an empty list comes back. For example, {notification_ids: [n1,
		// n2]} gives [n1, n2] and {} gives [].
		if (result.getHttpStatus() == 200) { // OK
			String responseStr = result.getResponse();
			List<String> notificationList = new ArrayList<String>();
			try {
				JSONObject jObj = new JSONObject(responseStr);
				if (jObj.has("notification_ids")){
					JSONArray idList = jObj.getJSONArray("notification_ids");
					for (int i=0; i < idList.length(); i++){
						notificationList.add(idList.getString(i));
					}
					return notificationList;
				}
			} catch (JSONException e) {
				_mlog.log(MLog.ERROR, e.getMessage());
			}
			return notificationList;
		} else if (result.getHttpStatus() == 401) {
			throw new ApiException(ApiException.UNAUTHORIZED, "");
		} else {
			try {
				String responseStr = result.getResponse();
				JSONObject jObj = new JSONObject(responseStr);
				throw new ApiException(ApiException.GENERIC_ERROR, jObj.getString("error"));
			} catch (JSONException e) {
				_mlog.log(MLog.ERROR, e.getMessage());
				throw new ApiException(ApiException.RESPONSE_PARSE_ERROR, "Response from server couldn't be processed");
			}
		}
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApiKey() {
		return apiKey;
	}
	
	/**
	 * Account URL shared by getDetails and updateDetails; the key is appended without encoding.
	 */
	private String getUrl() {
		return this.apiUrl + "/account?" + this.apiArgs + "&apikey=" + this.apiKey;
	}
}
