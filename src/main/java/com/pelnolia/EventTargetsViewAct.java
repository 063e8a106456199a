/*
 * Shows the targets attached to the event passed in the launching intent, and lets the user add a
 * target picked in TargetListAct or remove one after a pick-action dialog and a confirmation.
 * Every server call runs on a new background thread. After a successful add or remove, that thread
 * calls loadData, which fetches the event's targets again and refills _targetList on the UI
 * thread. _targetList is the same list that _targetAdapter renders. A progress dialog is shown
 * before each call and hidden by the background thread when its work ends. loadData returns early
 * when _eventObj is null, while the add and remove paths read _eventObj directly.
 */
package com.pelnolia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Events;
import com.pelnolia.core.Event;
import com.pelnolia.core.Target;
import com.pelnolia.util.MLog;

import java.util.ArrayList;

public class EventTargetsViewAct extends MyListActivity {

	/**
	 * Backing list shared with _targetAdapter; it is cleared and refilled in place rather than
	 * reassigned, so the adapter always renders this same object.
	 */
	private ArrayList<Target> _targetList;
	private TargetAdapter _targetAdapter;
	/**
	 * Index of the remove entry in the pick-action dialog's items array, which has one element, so
	 * the remove entry is item 0.
	 */
	private static final int REMOVE_ACTION = 0;
    /**
     * Request code checked in onActivityResult to recognise the result of the target picker.
     */
    private static final int SELECT_TARGET_REQUEST = 1;
	private Events eventsApi;
	private Event _eventObj = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_target_list);
        eventsApi= _context.getEventsApi();
        
        Bundle data = getIntent().getExtras();
        // Without extras nothing is set up: no adapter, no list and no load.
        if(data != null) {
			_eventObj = (Event) data.getParcelable("event_object");

        	_targetList = new ArrayList<Target>();
			_targetAdapter = new TargetAdapter(this, R.layout.event_target_item,
		    		_targetList);
			setListAdapter(_targetAdapter);
			// This dialog is hidden in loadData's finally block once the fetch ends.
			displayProgressDialog(getString(R.string.msg_loading_eventtargets), false);
			loadData();
        }
    }
    
    public void onClickAddTarget(View btn) {
		// Start activity so user can select from target list.
		Intent intent = new Intent(_context, TargetListAct.class);
		intent.putExtra("TargetListAct_MODE", TargetListAct.SELECT_MODE);
		startActivityForResult(intent, SELECT_TARGET_REQUEST);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SELECT_TARGET_REQUEST) {
			if (resultCode == RESULT_OK) {
				Target tgt = (Target)data.getParcelableExtra("selected_target");
				
				// The event's target list is replaced by a one-element list holding only the
				// picked target, so addTargets sends just that target. For example, picking one
				// target sends [that target] whatever targets are already shown.
				ArrayList<Target> targetList = new ArrayList<Target>();
				targetList.add(tgt);
				_eventObj.setTargetList(targetList);
				displayProgressDialog(getString(R.string.msg_adding_target), false);
				Thread bg = new Thread(new Runnable() {
					public void run() {
						try {
							eventsApi.addTargets(_eventObj);
							// loadData starts its own thread, and that thread hides the progress
							// dialog again when its fetch finishes.
							loadData();
						} catch (ApiException e) {
							e.printStackTrace();
							_mlog.log(MLog.ERROR, e.getMessage());
						} finally {
							// Runs whether or not addTargets failed; a failure is only logged,
							// with no message to the user.
							hideProgDialog();
						}
					}

				});
				bg.start();
			}
		}
	}

	/**
	 * position is final so the dialog listener can capture it; it indexes _targetList when the
	 * user chooses an action.
	 */
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		final CharSequence[] items = { getString(R.string.btn_remove) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.lbl_pick_action));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch(item) {
		        case REMOVE_ACTION:		    			
	    			removeAction(_targetList.get(position));
	    			break;
		        }
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
        
	}

	private void removeAction(final Target target) {
		// Confirm that user wants to remove
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_remove_et_confirm))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog,
					final int id) {
				// Shown on the UI thread before the background removal starts, and hidden by that
				// thread.
				displayProgressDialog(getString(R.string.msg_removing_event_target), false);
				removeEventTarget(target);
			}
		})
		.setNegativeButton(getString(R.string.btn_no), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}
	

	private void removeEventTarget(final Target target) {
		Thread bg = new Thread(new Runnable() {
			public void run() {
				try {
					eventsApi.removeTarget(_eventObj.getId(), target.getId());
					// Swaps the removing message for the loading message before the reload, which
					// hides it when the targets are in.
					hideProgDialog();
					displayProgressDialog(getString(R.string.msg_loading_eventtargets), false);
					loadData();
				} catch (ApiException e) {
					// On failure only the dialog is hidden: nothing is reloaded and the list stays
					// unchanged.
					_mlog.log(MLog.ERROR, e.getMessage());
					e.printStackTrace();
					hideProgDialog();
				}
			}
		});
		bg.start();
	}

	/**
	 * Renders each Target's name into the target_name view of an event_target_item row; items is
	 * the same list as _targetList.
	 */
	private class TargetAdapter extends ArrayAdapter<Target> {

        private ArrayList<Target> items;

        public TargetAdapter(Context context, int textViewResourceId, ArrayList<Target> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // Reuses a recycled row view and inflates a new one only when none is given.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.event_target_item, null);
                }
                Target item = items.get(position);
                // A null entry leaves the row as it was inflated or recycled.
                if (item != null) {
                        TextView tt = (TextView) v.findViewById(R.id.target_name);
                        if (tt != null) {
                              tt.setText(item.getName());
                        }
                }
                return v;
        }
	}
	
	private void loadData() {
		Thread bg = new Thread(new Runnable() {
			public void run() {
				// Returns without fetching when no event was passed in.
				if(_eventObj==null)
					return;
				
				try {
					final ArrayList<Target> targets = eventsApi.getEventTargets(_eventObj.getId());
						// The list and the notify must change on the UI thread, because the
						// ListView reads the adapter's list there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_targetList.clear();
								_targetList.addAll(targets);
								_targetAdapter.notifyDataSetChanged();
							}
						});
				} catch(ApiException e) {
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
					// On failure the list keeps its previous contents and a client error message
					// is shown.
					showMessage(getString(R.string.msg_client_error));
				} finally {
					hideProgDialog();
				}
			}

		});
		bg.start();
	}

}
