package com.pelnolia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnolia.core.EventMessage;
import com.pelnolia.util.MLog;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Class to handle database activity for the event_messages table
 * 
 */
public class EventMessages {

	/**
	 * Column positions in event_messages. Queries select all columns, so these must match the
	 * column order in the create script.
	 */
	public static final int EVENT_MESSAGES_ID = 0;
	public static final int EVENT_MESSAGES_MOB_NO = 1;
	public static final int EVENT_MESSAGES_EVENTID = 2;
	public static final int EVENT_MESSAGES_DATE_SENT = 3;
	public static final int EVENT_MESSAGES_DATE_RECEIVED = 4;
	public static final int EVENT_MESSAGES_REPLY = 5;
	public static final int EVENT_MESSAGES_PHASE = 6;
	public static final int EVENT_MESSAGES_USER = 7;
	public static final int EVENT_MESSAGES_DEADLINE = 8;
	public static final int EVENT_MESSAGES_POSSIBLE_ANSWERS = 9;
	public static final int EVENT_MESSAGES_AUTOMATED_RESPONSES = 10;
	public static final int EVENT_MESSAGES_EVENT_TYPE = 11; 

	
	private DbAdapter db;
	/**
	 * Dates are stored as text in this format. Its fixed-width, largest-first layout makes string
	 * comparison of deadlines chronological.
	 */
	private SimpleDateFormat _df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Default number of days from now to the deadline, kept as a string.
	 */
	private String _dateRange;
	private MLog _mlog;
	private Context _context;
	
	/**
	 * 
	 * @param db
	 * @param mlog
	 * @param defaultDateRange  
	 */
	public EventMessages(DbAdapter db, MLog mlog, String defaultDateRange) {
		this.db = db;
		this._mlog = mlog;
		this._dateRange = defaultDateRange;
	}
	
	/**
	 * Add an event message to the db. Deadline is set to a default range
	 * from when it was sent.
	 * @param mobno
	 * @param eventId
	 * @param user
	 * @param possibleAnswers
	 * @param eventType
	 * @throws DbException
	 */
	public void addEventMessage(String mobno, String eventId, String user, String possibleAnswers, String eventType) throws DbException {
		Calendar cal = Calendar.getInstance();
		// _dateRange must parse as an integer, otherwise NumberFormatException escapes. For
		// example, "7" sets the deadline seven days from now.
		cal.add(Calendar.DATE, Integer.parseInt(_dateRange));
		addEventMessage(mobno, eventId, user, cal.getTime(), possibleAnswers,null, eventType);
	}
	
	/**
	 * Add an event message to the db. Deadline is set 
	 * from when it was sent.
	 * @param mobno
	 * @param eventId
	 * @param user
	 * @param timeLimit 
	 * @param possibleAnswers
	 * @param eventType
	 * @throws DbException
	 */
	public void addEventMessage(String mobno, String eventId, String user, int timeLimit, String possibleAnswers, String eventType) throws DbException {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, timeLimit);
		addEventMessage(mobno, eventId, user, cal.getTime(), possibleAnswers,null, eventType);
	}
	
	/**
	 * Add an event message to the db
	 * @param mobno
	 * @param eventId
	 * @param user
	 * @param deadLine
	 * @param possibleAnswers
	 * @param automatedResponses
	 * @param eventType
	 * @throws DbException
	 */
	public void addEventMessage(String mobno, String eventId, String user, Date deadLine, String possibleAnswers, Map<String,String> automatedResponses, String eventType) throws DbException {
		
		// New rows always start at phase 1 with date_sent set to now. date_received and reply stay
		// unset until updateEventMessage.
		Date now = new Date();
		ContentValues map = new ContentValues();
		map.put("mob_no", mobno);
		map.put("event_id", eventId);
		map.put("phase", EventMessage.PHASE_SENT);
		map.put("date_sent", _df.format(now));
		map.put("user", user);
		map.put("deadline", _df.format(deadLine));
		map.put("possible_answers", possibleAnswers);
		map.put("event_type", eventType);
		// Automated responses are stored as a JSON object string. The column stays unset when the
		// map is null.
		if (automatedResponses != null) {
			Gson gson = new Gson();
			map.put("automated_responses", gson.toJson(automatedResponses));
		}
		
		try {
			db.getWritableDatabase().insert("event_messages", null, map);
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR,e.getMessage());
		} finally {
			// Balances the open made by getWritableDatabase, whether or not the insert succeeds.
			this.db.close();
		}
		
	}
	
	/**
	 * Retrieve an event message based on the specified parameters and most recent message
	 * @param mob
	 * @param eventId
	 * @param user
	 * @return
	 * @throws DbException
	 */
	public EventMessage getEventMessage(String mob, String eventId, String user) throws DbException {
		// In the full overload, a phase of 0 and a null argument mean "no filter".
		return getEventMessage(mob, eventId, 0, null, user,null);
	}
	
	
	/**
	 * Retrieve an event message based on the specified parameters.
	 * This function will return the first message whose possible answers match;
	 * otherwise the first message found.
	 * 
	 * @param mob
	 * @param smsReceived
	 * @param smsBody
	 * @return
	 * @throws DbException
	 */
	public EventMessage getEventMessage(String mob, Date smsReceived, String smsBody) throws DbException {
		// Only messages whose deadline is after smsReceived are candidates. One whose possible
		// answers match the body wins, otherwise the earliest sent. getEventMessages throws
		// NOT_FOUND when nothing matches, so an empty list never reaches here.
		EventMessage msg=null;
		ArrayList<EventMessage> msgList = getEventMessages(mob, null, 0, smsReceived, null, null);
		for (EventMessage m : msgList) {
			if (m.isPossibleAnswer(smsBody)) {
				return m;
			}
		}
		
		if (msgList.size() > 0) {
			msg = msgList.get(0);
		}
		return msg;
	}
	
	
	/**
	 * Retrieve an event message based on the specified parameters and most recent message
	 * @param mob
	 * @param possibleAnswers
	 * @return
	 * @throws DbException
	 */
	public EventMessage getEventMessage(String mob, String possibleAnswers) throws DbException {
		// Only messages whose deadline has not yet passed.
		Date now = new Date();
		return getEventMessage(mob, null, 0, now, null, possibleAnswers);
	}
	
	/**
	 * Retrieve an event message based on the specified parameters
	 * @param mob
	 * @param eventId
	 * @param phase
	 * @param smsReceived
	 * @param user
	 * @param possibleAnswers
	 * @return
	 * @throws DbException
	 */
	public EventMessage getEventMessage(String mob, String eventId, int phase, Date smsReceived, String user, String possibleAnswers) throws DbException {

		// Each non-null argument, and a non-zero phase, adds one AND condition. With none, where
		// becomes null and every row matches. The deadline value is written into the clause
		// itself, so argList gets no entry for it.
		Cursor result = null;
		String where = "";
		ArrayList<String> argList = new ArrayList<String>();
		
		if (mob != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "mob_no = ?";
			argList.add(mob);
		}
		
		if (eventId != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "event_id = ?";
			argList.add(eventId);
		}
		
		if (phase != 0) 
		{
			where += where.equals("") ? "" : " and ";
			where += "phase = ?";
			argList.add(Integer.toString(phase));
		}
		
		if (smsReceived != null) {
			where += where.equals("") ? "" : " and ";
			where += "deadline > '" + _df.format(smsReceived) + "'";
		}
		
		if (user != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "user = ?";
			argList.add(user);
		}
		
		if (possibleAnswers != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "possible_answers = ?";
			argList.add(possibleAnswers);
		}
		
		if (where.equals(""))
			where = null;
		String[] whereArgs = argList.toArray(new String[argList.size()]);
		
		EventMessage msg = null;
		try
		{
			// query the DB and create the EventMessage object. The most recent send comes first,
			// and of two sent in the same second, the later row.
			result = this.db.getReadableDatabase().query(true, "event_messages", null, where, whereArgs, null, null, "date_sent desc, _id desc", null);
			// No match throws NOT_FOUND rather than returning null, so callers must handle that
			// exception.
			if ((result.getCount() == 0) || !result.moveToFirst()) 
			{
				throw new DbException(DbException.NOT_FOUND,"Event message not found");
			} 
			else 
			{			
				msg = getEventMsgFromCursor(result);
				
			}
		}
		catch(SQLException e)
		{
			throw new DbException(DbException.SQL_ERROR,e.getMessage());
		}
		catch (ParseException e) {
			throw new DbException(DbException.PARSE_ERROR,e.getMessage());
		}
		catch (ClassCastException e) {
			throw e;
		} finally {
			if (result != null) {
				result.close();
			}
			// Balances the open made by getReadableDatabase on every path, including the exception
			// paths.
			this.db.close();
		}
		return msg;
	}
	
	/**
	 * Retrieve all event messages
	 * @return
	 * @throws DbException
	 */
	public ArrayList<EventMessage> getAllEventMessages() throws DbException {
		return getEventMessages(null, null, 0, null, null, null);
	}
	
	/**
	 * Retrieve a list of event messages based on the specified parameters
	 * @param mob
	 * @param phase
	 * @param user
	 * @return
	 * @throws DbException
	 */
	public ArrayList<EventMessage> getEventMessages(String mob, int phase, String user) throws DbException {
		return getEventMessages(mob, null, phase, null, user, null);
	}
	
	/**
	 * Retrieve a list of event messages based on the specified parameters
	 * @param phase
	 * @param user
	 * @return
	 * @throws DbException
	 */
	public ArrayList<EventMessage> getEventMessages(int phase, String user) throws DbException {
		return getEventMessages(null, null, phase, null, user, null);
	}

	/**
	 * Retrieve a list of event messages based on the specified parameters
	 * @param mob
	 * @param eventId
	 * @param phase
	 * @param smsReceived
	 * @param user
	 * @param possibleAnswers
	 * @return
	 * @throws DbException
	 */
	public ArrayList<EventMessage> getEventMessages(String mob, String eventId, int phase, Date smsReceived, String user, String possibleAnswers) throws DbException {

		Cursor result = null;
		String where = "";
		ArrayList<String> argList = new ArrayList<String>();
		
		if (mob != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "mob_no = ?";
			argList.add(mob);
		}
		
		if (eventId != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "event_id = ?";
			argList.add(eventId);
		}
		
		if (phase != 0) 
		{
			where += where.equals("") ? "" : " and ";
			where += "phase = ?";
			argList.add(Integer.toString(phase));
		}
		
		if (smsReceived != null) {
			where += where.equals("") ? "" : " and ";
			where += "deadline > '" + _df.format(smsReceived) + "'";
		}
		
		if (user != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "user = ?";
			argList.add(user);
		}
		
		if (possibleAnswers != null) 
		{
			where += where.equals("") ? "" : " and ";
			where += "possible_answers = ?";
			argList.add(possibleAnswers);
		}
		
		if (where.equals(""))
			where = null;
		String[] whereArgs = argList.toArray(new String[argList.size()]);
		
		ArrayList<EventMessage> msgList = null;
		try
		{
			// query the DB and create the EventMessage objects.
			result = this.db.getReadableDatabase().query("event_messages", null, where, whereArgs, null, null, "date_sent", null);
			// An empty result throws NOT_FOUND, so this method never returns an empty list.
			if ((result.getCount() == 0) || !result.moveToFirst()) 
			{
				throw new DbException(DbException.NOT_FOUND,"Event message not found");
			} 
			else 
			{	
				msgList = new ArrayList<EventMessage>();
				do {
					EventMessage msg = getEventMsgFromCursor(result);
					msgList.add(msg);
					
				} while (result.moveToNext());
			}
		}
		catch(SQLException e)
		{
			throw new DbException(DbException.SQL_ERROR,e.getMessage());
		} 
		catch (ParseException e) {
			throw new DbException(DbException.PARSE_ERROR,e.getMessage());
		} finally {
			if (result != null) {
				result.close();
			}

			this.db.close();
		}
		
		return msgList;
	}

	/**
	 * Reads columns by position, so it depends on the EVENT_MESSAGES_* indexes matching the table.
	 */
	private EventMessage getEventMsgFromCursor(Cursor c) throws ParseException {
		Date dateSent = _df.parse(c.getString(EVENT_MESSAGES_DATE_SENT));
		EventMessage msg = new EventMessage(c.getInt(EVENT_MESSAGES_ID),c.getString(EVENT_MESSAGES_EVENTID), 
				c.getString(EVENT_MESSAGES_MOB_NO), dateSent, c.getString(EVENT_MESSAGES_POSSIBLE_ANSWERS), c.getString(EVENT_MESSAGES_EVENT_TYPE));
		
		// date_received holds epoch milliseconds, as written by updateEventMessage. A NULL column
		// reads as 0 and leaves the received date unset.
		Long dateReceivedL = c.getLong(EVENT_MESSAGES_DATE_RECEIVED);
		if (dateReceivedL!=0) {
			Date dateReceived = new java.util.Date();
			dateReceived.setTime(dateReceivedL);
			msg.setDateReceived(dateReceived);
		}
		
		String strReply = c.getString(EVENT_MESSAGES_REPLY);		
		if (strReply != null) 
			msg.setReply(strReply);

		msg.setPhase(c.getInt(EVENT_MESSAGES_PHASE));
		
		String strUser = c.getString(EVENT_MESSAGES_USER);
		if (strUser != null)
			msg.setUser(strUser);

		// A deadline not in _df format raises ParseException, which callers turn into PARSE_ERROR.
		Date deadline = _df.parse(c.getString(EVENT_MESSAGES_DEADLINE));
		if (deadline != null)
			msg.setDeadline(deadline);
		
		// A NULL or empty column leaves automated responses unset. Otherwise the JSON becomes a
		// HashMap<String,String>.
		String automatedResponsesJson = c.getString(EVENT_MESSAGES_AUTOMATED_RESPONSES);
		if ((automatedResponsesJson != null) && (automatedResponsesJson.length() != 0)) {
			Gson gson = new Gson();
			Type collectionType = new TypeToken<HashMap<String,String>>(){}.getType();
			Map<String,String> automatedResponses = gson.fromJson(automatedResponsesJson, collectionType);
			msg.setAutomatedResponses(automatedResponses);
		}
		return msg;
	}
	
	/**
	 * Update the event message in the db
	 * 
	 * @param msg
	 * @throws DbException
	 */
	public void updateEventMessage(EventMessage msg) throws DbException {
		ContentValues map = new ContentValues();
		
		map.put("mob_no", msg.getMobNo());
		map.put("event_id", msg.getEventId());
		map.put("phase", msg.getPhase());
		map.put("date_sent", _df.format(msg.getDateSent()));
		map.put("deadline", _df.format(msg.getDeadline()));
		map.put("possible_answers", msg.getPossibleAnswers());
		map.put("user", msg.getUser());
		map.put("event_type", msg.getEventType());
		

		// Unlike the other dates, date_received is stored as milliseconds since the epoch, not in
		// _df format.
		if (msg.getDateReceived() != null) 
			map.put("date_received", Long.toString(msg.getDateReceived().getTime()));
		
		if (msg.getReply() != null) 
			map.put("reply", msg.getReply());
		
		Map<String,String> automatedResponses = msg.getAutomatedResponses();
		// A null or empty map, like a null reply or received date, puts nothing in the update. The
		// stored value is then kept, so this method cannot clear those columns.
		if ((automatedResponses != null) && (!automatedResponses.isEmpty())) {
			Gson gson = new Gson();
			String automatedResponsesJson = gson.toJson(automatedResponses);
			map.put("automated_responses",automatedResponsesJson);
		}
		
		// The row is matched by _id, and every column put into map is overwritten from msg.
		String[] whereArgs = {Integer.toString(msg.getId())};
		
		try {
			db.getWritableDatabase().update("event_messages", map, "_id = ?", whereArgs);
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR,e.getMessage());
		} finally {
			this.db.close();
		}
		
	}
	
	/**
	 * Delete an event message from the db
	 * @param msg
	 * @throws DbException
	 */
	public void deleteEventMessage(EventMessage msg) throws DbException {
		deleteEventMessage(Integer.toString(msg.getId()));
	}
	
	/**
	 * Delete an event message from the db. Utilise the provided id to delete
	 * @param id
	 * @throws DbException
	 */
	public void deleteEventMessage(String id) throws DbException {
		try {
			db.getWritableDatabase().delete("event_messages", "_id=?", new String[]{id});
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR,e.getMessage());
		} finally {
			this.db.close();
		}
	}
	
	/**
	 * Delete all event messages using event id
	 * @param eventId
	 * @throws DbException
	 */
	public void deleteEventMessagesByEventId(String eventId) throws DbException {
		try {
			db.getWritableDatabase().delete("event_messages", "event_id=?", new String[]{eventId});
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR,e.getMessage());
		} finally {
			this.db.close();
		}
	}
	
	/**
	 * Delete all event messages whose deadline has passed and whose phase is not 2
	 */
	public void clean() throws DbException {
		Date now = new Date();
		
		try {
			// Rows in phase 2 are kept even after their deadline. The string comparison on
			// deadline relies on the sortable date format.
			db.getWritableDatabase().delete("event_messages", "deadline < ? and phase != ?", new String[]{_df.format(now),Integer.toString(EventMessage.PHASE_RECEIVED)});
		} catch (SQLException e) {
			throw new DbException(DbException.SQL_ERROR,e.getMessage());
		} finally {
			this.db.close();
		}
	}

	/**
	 * Checks if the two fields is already in the db in a record which is not for this eventId	
	 * @return
	 */
	public EventMessage getConflictingMessage(String mobNo, String possibleAnswers, String eventId) {
		// Checks the message with an unexpired deadline that getEventMessage returns for this
		// number. One from the same event, or no message at all (NOT_FOUND is caught), means no
		// conflict.
		try {
			EventMessage msg = getEventMessage(mobNo, null);
			if (msg.getEventId().equals(eventId)) 
				return null;
			
			// A conflict is any comma-separated answer equal to a stored one, ignoring case. For
			// example, "Yes,No" against "no,maybe" matches on "No". Parts are not trimmed, so
			// "Yes, No" yields " No", which matches nothing without a leading space.
			String[] dbPossibleAnswers = msg.getPossibleAnswers().split(",");
			String[] possibleAnswersArr = possibleAnswers.split(",");
			for (String dbPossibleAnswer : dbPossibleAnswers) {
				for (String possibleAnswer : possibleAnswersArr) {
					if (possibleAnswer.compareToIgnoreCase(dbPossibleAnswer)==0)
						return msg;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns false only when the lookup throws, including when no message has oldUserName. Failed
	 * updates of single messages are logged and skipped, and the result is still true.
	 */
	public boolean changeUsername(String oldUserName, String newUserName) {
		
		ArrayList<EventMessage> msgList;
		try {
			msgList = getEventMessages(null, null, 0, null,  oldUserName, null);
		} catch (DbException e) {
			return false;
		}
		for (EventMessage msg : msgList) {
			msg.setUser(newUserName);
			try {
				updateEventMessage(msg);
			} catch (DbException e) {
				e.printStackTrace();
				MLog.getInstance().log(MLog.ERROR, e.getMessage()); 				 
			}
		}
		return true;
	}
	
}
