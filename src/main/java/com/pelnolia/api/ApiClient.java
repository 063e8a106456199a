package com.pelnolia.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;

/**
 * Base class of the v1 API clients
 *
 */
public class ApiClient {
	
	/**API URL**/
	protected String apiUrl;
	/**Extra query arguments appended to every request**/
	protected String apiArgs;
	/**Shared HTTP client**/
	protected HttpClient client;
	
	public ApiClient(String url, String args, HttpClient client) {
		this.apiUrl = url;
		this.apiArgs = args;
		this.client = client;
	}
	
	protected String retrieveStringFromStream(InputStream inp) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inp));
		StringBuilder sb = new StringBuilder();
		String line = null;

		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}
}
