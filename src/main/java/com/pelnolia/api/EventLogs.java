package com.pelnolia.api;

import com.google.gson.Gson;
import com.pelnolia.core.EventLog;
import com.pelnolia.util.MLog;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Event-Logs API client provides operations for retrieving the list of
 * activity that has occured in relation to the event.
 * 
 *
 */
public class EventLogs extends ApiClient {

	private MLog _mlog;
	private String apiKey;

	public EventLogs(String url, String urlArgs, HttpClient httpClient,
			String apiKey, MLog mlog) {
		super(url, urlArgs, httpClient);
		this.apiKey = apiKey;
		_mlog = mlog;
	}

	/**
	 * Retrieve a list of event logs for the specified event.
	 * 
	 * @param eventId
	 *            event id to retrieve.
	 * @return return an array list of EventLog objects.
	 * @throws ApiException
	 *             throws an ApiException if there was an underlying error.
	 */
	public ArrayList<EventLog> getEventLogs(String eventId)
			throws ApiException {
		HttpGet request = new HttpGet();
		try {
			String url = apiUrl + "/event-logs?" + apiArgs + "&apikey="
					+ apiKey + "&id=" + eventId;
			request.setURI(new URI(url));

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());
			JSONObject jObj = new JSONObject(responseStr);
			JSONObject result = jObj.getJSONObject("result");
			int code = result.getInt("code");
			// The literal 1 is the success code.
			if (code != 1) {
				String message = result.getString("message");
				throw new ApiException(code, message);
			}

			ArrayList<EventLog> list = new ArrayList<EventLog>();
			// A reply without "data" gives an empty list, not an error.
			if (jObj.has("data")) {
				JSONArray jdata = jObj.getJSONArray("data");
				int sendCount = 0;
				for (int i = 0; i < jdata.length(); i++) {
					// each array element is a JSON object, so cast it
					JSONObject item = (JSONObject) jdata.get(i);
					// A ParseException from this constructor is caught below and ends as -100.
					EventLog log = new EventLog(item.toString());

					// here we identify the first and second send event logs.
					if (item.getString("type").equals("event_send")) {
						// The first event_send in the array gets FIRST_SEND and every later one
						// gets RESEND. This depends on the order in which the server lists the logs.
						if (sendCount == 0)
							log.setSendType(EventLog.FIRST_SEND);
						else
							log.setSendType(EventLog.RESEND);
						sendCount++;
					}
					list.add(log);
				}
			}

			// dump the json to the log so it can be debugged later.
			Gson gson = new Gson();
			String logsJson = gson.toJson(list);
			// This logs through the MLog singleton, not the instance passed to the constructor.
			MLog.getInstance().log(MLog.DEBUG, logsJson);

			return list;
		} catch (JSONException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (URISyntaxException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ClientProtocolException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (IOException e) {
			throw new ApiException(-100, e.getMessage());
		} catch (ParseException e) {
			throw new ApiException(-100, e.getMessage());

		}
	}

	/**
	 * Mark the event logs as viewed.
	 * 
	 * @param logList
	 *            arraylist containing logs to be marked as viewed.
	 * @throws ApiException
	 *             throws an ApiException if there was an underlying error.
	 */
	public void markLogsViewed(ArrayList<EventLog> logList)
			throws ApiException {

		HttpPost request = new HttpPost();
		try {

			String url = apiUrl + "/event-logs/mark-viewed?" + apiArgs
					+ "&apikey=" + apiKey;

			request.setURI(new URI(url));

			Gson gson = new Gson();
			// Gson writes the whole list, with every non-transient field of each log.
			String jsonData = gson.toJson(logList);
			request.setEntity(new StringEntity(jsonData, "UTF-8"));
			request.setHeader("Content-Type", "application/json");

			HttpResponse response = client.execute(request);
			String responseStr = retrieveStringFromStream(response.getEntity()
					.getContent());
			JSONObject result = new JSONObject(responseStr)
					.getJSONObject("result");
			int code = result.getInt("code");
			if (code != 1) {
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
	 * Returns true if any "incorrect_response" log has not been viewed yet.
	 */
	public static boolean anyLogsToView(ArrayList<EventLog> logList) {
		// An empty list gives false. A log whose type is null throws NullPointerException.
		boolean status = false;
		Iterator<EventLog> it = logList.iterator();
		while (it.hasNext()) {
			EventLog elog = it.next();
			if (elog.getType().equals("incorrect_response")
					&& elog.isViewed() == false) {
				status = true;
				break;
			}

		}
		return status;
	}
}
