/*
 * One step in building an event, where the user picks its targets: reuse existing groups, edit the
 * event's first target, or start a new group. Results come back through onActivityResult, which
 * stores the chosen target list on _eventObj and calls goToLaunch. goToLaunch sends the targets
 * through the events API on a background thread, reloads the event and opens LaunchSiteAct with
 * it; an API error is logged and shown instead. The progress dialog is dismissed on the UI thread
 * in both cases.
 */
package com.pelnolia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.Target;
import com.pelnolia.util.MLog;

import java.util.ArrayList;

public class SelectTargetsAct extends MyActivity {

	/**
	 * Request codes let onActivityResult tell which screen returned a result.
	 */
	public static final int SELECT_TARGET_REQUEST = 1;
	public static final int CREATE_TARGET_REQUEST = 2;
	public static final int EDIT_TARGET_REQUEST = 3;

	private Event _eventObj;
	private ProgressDialog _progressDialog = null;

	/**
	 * Posted through runOnUiThread from goToLaunch's worker thread, so the dialog is dismissed on
	 * the UI thread.
	 */
	private Runnable removeDialog = new Runnable() {
		public void run() {
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle rawData = getIntent().getExtras();
		setContentView(R.layout.st_step1);
		_eventObj = rawData.getParcelable("event_object");

	}

	public void useExistingTargetGroups(View btn) {

		Intent intent = new Intent(_context, TargetListAct.class);
		intent.putExtra("event", _eventObj);
		intent.putExtra("TargetListAct_MODE", TargetListAct.SELECT_MULTIMODE);
		startActivityForResult(intent, SELECT_TARGET_REQUEST);
	}

	public void goToLaunch(View btn) {
		Gson gson = new Gson();
		String data = gson.toJson(_eventObj.getTargetList());
		_mlog.log(MLog.DEBUG, "SelecTargetsAct: " + data);
		_progressDialog = ProgressDialog.show(this, "",
				getString(R.string.msg_adding_target), false);
		final Events eventsApi = _context.getEventsApi();
		Thread bg = new Thread(new Runnable() {
			public void run() {

				try {
					eventsApi.addTargets(_eventObj);
					// The event is fetched again after adding targets, so LaunchSiteAct receives
					// the copy the API returns rather than the local one.
					_eventObj = eventsApi.getEvent(_eventObj.getId());
					Intent intent = new Intent(_context, LaunchSiteAct.class);
					// If LaunchSiteAct is already in the task, the activities above it are closed
					// instead of a new one being stacked on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("event_object", _eventObj);
					startActivity(intent);

				} catch (ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
					showMessage(e.getMessage());
				} finally {
					runOnUiThread(removeDialog);
				}
			}
		});
		bg.start();

	}

	public void editTarget(View btn) {
		// Only the first target is edited, so the event's target list must not be empty here.
		Target tgt = _eventObj.getTargetList().get(0);
		Intent intent = new Intent(_context, TargetGroupContactsAct.class);
		intent.putExtra("target_object", tgt);
		intent.putExtra("TargetGroupContactsAct_MODE", TargetGroupContactsAct.SELECT_MODE);
		startActivityForResult(intent, EDIT_TARGET_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == SELECT_TARGET_REQUEST) {
			if (resultCode == RESULT_OK) {
				ArrayList<Target> targetList = intent
						.getParcelableArrayListExtra("selected_targets");
				_eventObj.setTargetList(targetList);
				goToLaunch(null);
			}
		} else if (requestCode == CREATE_TARGET_REQUEST) {
			if (resultCode == RESULT_OK) {
				Target tgt = intent.getParcelableExtra("target_object");
				ArrayList<Target> targetList = new ArrayList<Target>();
				targetList.add(tgt);
				_eventObj.setTargetList(targetList);
				_mlog.log(MLog.DEBUG, "Create target name:" + tgt.getName());
				goToLaunch(null);
			}
		} else if (requestCode == EDIT_TARGET_REQUEST) {
			// No data is read from the edit result; goToLaunch sends the target list the event
			// already holds.
			if (resultCode == RESULT_OK) {
				goToLaunch(null);
			}
		}
	}

	public void newTargetGroup(View btn) {
		Intent intent = new Intent(_context, CreateTargetAct2.class);
		intent.putExtra("event_object", _eventObj);
		startActivity(intent);
	}

}
