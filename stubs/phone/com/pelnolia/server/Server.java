// Stands in for the app's backend server, which can't be had: in memory, for the app's v1 and v2 calls.
package com.pelnolia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Stands in for the app's backend server, which can't be had: an in-memory HTTP server on 127.0.0.1 that answers
 * the v2 account calls (/apiv2) and the v1 contacts, targets, events and event-logs calls (/api) that the app makes.
 */
public class Server {
	
	public static final String REGISTER_KEY = "REGISTER_API_KEY_PLACEHOLDER";
	/** Event sends and target groups a new (lite) account starts with **/
	public static final int SENDS_LEFT = 10;
	public static final int TARGET_GROUP_LIMIT = 3;
	
	/** v1 result codes **/
	public static final int SUCCESS = 1;
	public static final int BAD_REQUEST = 0;
	public static final int INVALID_KEY = -1;
	public static final int EMPTY_KEY = -2;
	public static final int NO_ID = -3;
	public static final int TITLE_IN_USE = -4;
	public static final int NO_SENDS_LEFT = -5;
	public static final int TARGET_LIMIT_REACHED = -6;
	
	static final Gson GSON = new GsonBuilder().serializeNulls().create();
	
	private HttpServer _http;
	private final ArrayList<Account> _accounts = new ArrayList<Account>();
	private final Map<String, Account> _sessions = new HashMap<String, Account>();
	private final SecureRandom _random = new SecureRandom();
	private int _lastId = 0;
	/** HTTP status of the v2 answer being built **/
	private int _status;
	
	public void start() throws IOException {
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_http.createContext("/", this::handle);
		_http.start();
	}
	
	public void stop() {
		_http.stop(0);
	}
	
	public String v1Url() {
		return "http://127.0.0.1:" + _http.getAddress().getPort() + "/api";
	}
	
	public String v2Url() {
		return "http://127.0.0.1:" + _http.getAddress().getPort() + "/apiv2";
	}
	
	String newId() {
		return String.valueOf(++_lastId);
	}
	
	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		byte[] body = exchange.getRequestBody().readAllBytes();
		_status = 200;
		JsonObject answer;
		try {
			if (path.startsWith("/apiv2/")) {
				answer = v2(method, path.substring(6), params, body);
			} else if (path.startsWith("/api/")) {
				String key = params.get("apikey");
				Account account = _sessions.get(key);
				if (key == null || key.length() == 0)
					answer = Account.result(EMPTY_KEY, "API key missing");
				else if (account == null)
					answer = Account.result(INVALID_KEY, "Invalid API key");
				else
					answer = account.call(method, path.substring(4), params, body);
			} else {
				answer = error(404, "Unknown call");
			}
		} catch (RuntimeException e) { // bad JSON or a missing key in the request
			answer = path.startsWith("/api/") ? Account.result(BAD_REQUEST, "Bad request: " + e) : error(400, "Bad request");
		}
		byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(_status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}
	
	private JsonObject v2(String method, String path, Map<String, String> params, byte[] body) {
		JsonObject json = new JsonObject();
		if (path.equals("/auth/login")) {
			Account account = findAccount(params.get("user"));
			if (account == null || !account._password.equals(params.get("password")))
				return error(400, "Wrong email or password");
			String key = newKey();
			_sessions.put(key, account);
			json.addProperty("apikey", key);
			return json;
		}
		if (path.equals("/account/register")) {
			if (!REGISTER_KEY.equals(params.get("apikey")))
				return error(401, "Not allowed to create accounts");
			JsonObject user = Account.json(body).getAsJsonObject();
			String email = Account.str(user, "_email", "");
			String password = Account.str(user, "_password", "");
			if (email.length() == 0 || password.length() == 0)
				return error(400, "Email and password are required");
			if (findAccount(email) != null)
				return error(409, "An account with this email already exists");
			Account account = new Account(this, email, password);
			account._fullName = Account.str(user, "_fullName", "");
			account._orgName = Account.str(user, "_orgName", "");
			account._referralKey = newKey().substring(0, 8);
			_accounts.add(account);
			return json;
		}
		Account account = _sessions.get(params.get("apikey"));
		if (account == null)
			return error(401, "Invalid API key");
		if (path.equals("/auth/logout")) {
			_sessions.remove(params.get("apikey"));
		} else if (path.equals("/account") && method.equals("GET")) {
			json.add("user", account.details());
		} else if (path.equals("/account") && method.equals("PUT")) {
			JsonObject user = Account.json(body).getAsJsonObject();
			String email = Account.str(user, "_email", account._email);
			Account other = findAccount(email);
			if (other != null && other != account)
				return error(409, "An account with this email already exists");
			account._email = email;
			account._fullName = Account.str(user, "_fullName", account._fullName);
			account._orgName = Account.str(user, "_orgName", account._orgName);
		} else if (path.equals("/account/recommend")) {
			String email = params.get("email");
			if (email == null || email.length() == 0)
				return error(400, "Email address is required");
		} else if (!path.equals("/account/send-guide")) {
			return error(404, "Unknown call");
		}
		return json;
	}
	
	private JsonObject error(int status, String message) {
		_status = status;
		JsonObject json = new JsonObject();
		json.addProperty("error", message);
		return json;
	}
	
	private Account findAccount(String email) {
		for (Account account : _accounts) {
			if (account._email.equalsIgnoreCase(email))
				return account;
		}
		return null;
	}
	
	private String newKey() {
		byte[] bytes = new byte[16];
		_random.nextBytes(bytes);
		StringBuilder key = new StringBuilder();
		for (byte b : bytes)
			key.append(String.format("%02x", b));
		return key.toString();
	}
	
	static Map<String, String> parseQuery(String query, Charset charset) {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], charset), 
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], charset) : "");
		}
		return params;
	}
}
