/*
 * Settings screen for the SMS queue. It loads the enabled flag, batch size and send interval from
 * the shared preferences file into the form, shows how many messages are queued, and writes the
 * form back whenever the activity finishes. An options menu item asks the dispatcher service to
 * flush the queue now.
 */
package com.pelnolia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelnolia.db.DbException;
import com.pelnolia.db.SmsQueueDb;
import com.pelnolia.util.MLog;
import com.pelnolia.util.SmsUtil;

public class SmsQueueSettingsAct extends MyActivity {

	private CheckBox smsQueueEnabled;
	private EditText smsBatchSize;
	private EditText smsSendInterval;

	@Override
	public void onCreate(Bundle savedInstance) {
		setContentView(R.layout.sms_queue_settings);
		super.onCreate(savedInstance);
		smsQueueEnabled = (CheckBox) findViewById(R.id.sms_queue_enabled);
		smsBatchSize = (EditText) findViewById(R.id.sms_batch_size_field);
		smsSendInterval = (EditText) findViewById(R.id.sms_send_interval_field);
		restoreSettings();

		// The queue size is shown once when the screen opens; a database error only prints its
		// stack trace, and no count is shown.
		SmsQueueDb queue = _context.getSmsQueueDb();
		try {
			showMessage("Queue: "
					+ queue.getAllSms().size());
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void finish() {
		saveSettings();
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mInflater = getMenuInflater();
		mInflater.inflate(R.menu.sms_queue_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {
		case R.id.flush_queue_menu:
			// Asks the dispatcher service to process the queue, and reports the item as handled.
			SmsUtil.getInstance().notifyDispatcherService();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	private void restoreSettings() {
		SharedPreferences settings = getSharedPreferences(
				"MkLoopPrefsFile", Context.MODE_PRIVATE);
		// The queue counts as disabled when the flag has never been saved.
		boolean queueEnabled = settings.getBoolean(
				"pelnolia.sms_queue_enabled_key", false);
		// These defaults match the fallbacks in saveSettings().
		int batchSize = settings.getInt("pelnolia.sms_batch_size_key", MkLoopApp.DEFAULT_SMS_BATCH_SIZE);
		int sendInterval = settings.getInt("pelnolia.sms_send_interval_key",
				MkLoopApp.DEFAULT_SMS_SEND_INTERVAL);
		if (smsQueueEnabled != null) {
			smsQueueEnabled.setChecked(queueEnabled);
		}

		if (smsBatchSize != null) {
			smsBatchSize.setText(Integer.toString(batchSize));
		}
		if (smsSendInterval != null) {
			smsSendInterval.setText(Integer.toString(sendInterval));
		}
	}

	private void saveSettings() {
		SharedPreferences settings = getSharedPreferences(
				"MkLoopPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// These values are kept when a view is missing or its text does not parse.
		boolean queueEnabled = false;
		int batchSize = MkLoopApp.DEFAULT_SMS_BATCH_SIZE;
		int sendInterval = MkLoopApp.DEFAULT_SMS_SEND_INTERVAL;
		if (smsQueueEnabled != null) {
			queueEnabled = smsQueueEnabled.isChecked();
		}
		// Each field is parsed on its own, so a field that fails to parse keeps its default and
		// the other is still read.
		try {
			if (smsBatchSize != null) {
				batchSize = Integer.parseInt(smsBatchSize.getText().toString());
			}
		} catch (NumberFormatException e) {
			_mlog.log(MLog.ERROR, e.getMessage());
		}
		try {
			if (smsSendInterval != null) {
				sendInterval = Integer.parseInt(smsSendInterval.getText()
						.toString());
			}
		} catch (NumberFormatException e) {
			_mlog.log(MLog.ERROR, e.getMessage());
		}

		editor.putBoolean("pelnolia.sms_queue_enabled_key", queueEnabled);
		// When the queue is disabled only the flag is written, and earlier stored batch size and
		// interval stay as they were. Example: with the queue enabled and "abc" in the batch
		// field, the default batch size is stored.
		if (queueEnabled) {
			editor.putInt("pelnolia.sms_batch_size_key", batchSize);
			editor.putInt("pelnolia.sms_send_interval_key", sendInterval);
		}
		// commit writes the preferences synchronously, so they are stored before super.finish
		// runs.
		editor.commit();
	}

}
