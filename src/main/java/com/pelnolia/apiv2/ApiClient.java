/*
 * Shared HTTP layer for the endpoint classes in this package. getMethod, postMethod, putMethod and
 * deleteMethod each send one request to a complete URL, read the whole body as text and return it
 * with the status code in an ApiResult, leaving subclasses to judge the status. A non-2xx status
 * does not throw; only URI, protocol and I/O failures do, all as CLIENT_ERROR. POST and PUT bodies
 * are the Gson JSON form of the given object, sent as UTF-8 with a JSON content type.
 */
package com.pelnolia.apiv2;

import com.google.gson.Gson;
import com.pelnolia.util.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

/**
 * Generic Java class for the API
 *
 */
public class ApiClient {
	
	public static final int EMPTY_KEY = -2;
	public static final int INVALID_KEY = -1;
	public static final int NO_ID = -3;
	public static final int SUCCESS = 1;
	
	/**
	 * Unset until setClient is called; every request method uses it through getClient.
	 */
	private HttpClient client;
	
	/**API URL**/
	protected String apiUrl;
	/**Extra query arguments appended to every request**/
	protected String apiArgs;
	
	public ApiClient(String url, String args) {
		this.apiUrl = url;
		this.apiArgs = args;
	}
	
	/**
	 * Reads with the platform default charset and appends a newline after each line, so lines a
	 * and b separated by CRLF come back as a, LF, b, LF, and an empty stream gives an empty
	 * string.
	 */
	protected String retrieveStringFromStream(InputStream inp) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inp));
		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * URL-encodes a query parameter value; null is passed through unchanged
	 */
	protected String encodeParam(String value) {
		// Callers concatenate the result, so a null value appears in the URL as the text null.
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	public ApiResult getMethod(String url) throws ApiException {
		HttpGet request = new HttpGet();
		String responseStr;
		try {
			request.setURI(new URI(url));
			HttpResponse response = getClient().execute(request);
			// The body is read before the status, and both are logged together at INFO.
			responseStr = retrieveStringFromStream(response.getEntity().getContent());
			int status = response.getStatusLine().getStatusCode();
			MLog.getInstance().log(MLog.INFO, status + " " + responseStr);
			return new ApiResult(status, responseStr);
		} catch (URISyntaxException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch(IOException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} 
	}
	
	public ApiResult postMethod(String url, Object data) throws ApiException {
		HttpPost request = new HttpPost();
		String responseStr;
		try {
			request.setURI(new URI(url));
			// The request body is logged at DEBUG before sending; getMethod and postMethod log,
			// while putMethod and deleteMethod do not.
			String requestBody = dataToString(data);
			MLog.getInstance().log(MLog.DEBUG, "request_body: " + requestBody);
			request.setEntity(new StringEntity(requestBody, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = getClient().execute(request);
			responseStr = retrieveStringFromStream(response.getEntity().getContent());
			MLog.getInstance().log(MLog.INFO, response.getStatusLine().getStatusCode() + " " + responseStr);
			int status = response.getStatusLine().getStatusCode();
			return new ApiResult(status, responseStr);
		} catch (URISyntaxException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch(IOException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		}
	}
	
	public ApiResult putMethod(String url, Object data) throws ApiException {
		HttpPut request = new HttpPut();
		String responseStr;
		try {
			request.setURI(new URI(url));
			String requestBody = dataToString(data);
			// Same UTF-8 JSON body and header as postMethod, but the body is not logged.
			request.setEntity(new StringEntity(requestBody, "UTF-8"));
			request.setHeader("Content-Type", "application/json");
			HttpResponse response = getClient().execute(request);
			responseStr = retrieveStringFromStream(response.getEntity().getContent());
			int status = response.getStatusLine().getStatusCode();
			return new ApiResult(status, responseStr);
		} catch (URISyntaxException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch(IOException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		}
	}
	
	/**
	 * Sends no body; like the other methods, it returns the status and body without examining
	 * them.
	 */
	public ApiResult deleteMethod(String url) throws ApiException {
		HttpDelete request = new HttpDelete();
		String responseStr;
		try {
			request.setURI(new URI(url));
			HttpResponse response = getClient().execute(request);
			responseStr = retrieveStringFromStream(response.getEntity().getContent());
			int status = response.getStatusLine().getStatusCode();
			return new ApiResult(status, responseStr);
		} catch (URISyntaxException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(ApiException.CLIENT_ERROR, e.getMessage());
		}
	}
	
	/**
	 * A fresh Gson is created on each call; under Gson's default settings, fields that are null
	 * are left out of the JSON.
	 */
	protected String dataToString(Object obj) {
		Gson gson = new Gson();
		return gson.toJson(obj);
	}

	public void setClient(HttpClient client) {
		this.client = client;
	}

	public HttpClient getClient() {
		return client;
	}
}
