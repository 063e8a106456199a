/*
 * Shows the user's contact groups, fetched from the server each time the screen starts. The mode
 * passed in the intent controls what a tap does. In the default view mode it opens the group's
 * detail screen, and in select mode it returns that one group. In multi-select mode rows get
 * checkboxes and an Add button returns every checked group as "selected_targets". loadData fetches
 * on a background thread, and updateListView copies the result into the adapter on the UI thread.
 */
package com.pelnolia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Targets;
import com.pelnolia.core.Target;
import com.pelnolia.util.MLog;

import java.util.ArrayList;

public class TargetListAct extends MyListActivity
{
	/**
	 * Starts as the adapter's backing list. After a successful fetch it points to the returned
	 * list, and updateListView copies that list's entries into the adapter.
	 */
	private ArrayList<Target> _targetList;
	private TargetAdapter _targetAdapter;
	private int mode = VIEW_MODE;
	
	private static final int EDIT_TARGET_REQUEST = 1;
	
	public static final int VIEW_MODE = 1;
	public static final int SELECT_MODE = 2;
	public static final int SELECT_MULTIMODE = 3;
	
	public static final String ACTIVITY_MODE = "TargetListAct_MODE";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.target_list);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(ACTIVITY_MODE))
		{
			mode = extras.getInt(ACTIVITY_MODE);
		}
		else
		{
			mode = VIEW_MODE;
		}
		
		_targetList = new ArrayList<Target>();
		
		// Multi-select uses the platform's checkbox row and text id. The other modes use the app's
		// own row layout and title id.
		if (mode == SELECT_MULTIMODE)
		{
			_targetAdapter =
					new TargetAdapter(this,
							android.R.layout.simple_list_item_multiple_choice,
							_targetList, android.R.id.text1);
			
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			
			Button addTargetsBtn = (Button)findViewById(R.id.addTargets);
			if (addTargetsBtn != null)
			{
				addTargetsBtn.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			_targetAdapter = new TargetAdapter(this, R.layout.target_item,
					_targetList, R.id.target_name);
		}
		
		// onStart fills the list, so it is empty until the first fetch ends.
		setListAdapter(_targetAdapter);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Runs on every start, so returning from another screen shows the current groups.
		displayProgressDialog(getString(R.string.msg_loading_targets), false);
		loadData();
	}
	
	public void onClickAddTargets(View btn)
	{
		// Checked positions index the adapter. The adapter holds the fetched entries in the same
		// order as _targetList, so position i picks the same group in both.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		ArrayList<Target> targetList = new ArrayList<Target>();
		
		for (int i=0; i < _targetList.size(); i++)
		{
			if (checked.get(i))
			{
				targetList.add(_targetList.get(i));
			}
		}
		
		Intent result = new Intent();
		result.putParcelableArrayListExtra("selected_targets", targetList);
		
		setResult(RESULT_OK, result);
		finish();
	}
	
	private void loadData()
	{
		// This also empties the adapter, which still wraps this list at this point.
		_targetList.clear();
		
		final Targets targetsApi = _context.getTargetsApi();
		
		Thread bg = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The reference is replaced rather than filled. If the call throws, it stays
					// the emptied list.
					_targetList = targetsApi.getTargets();
				}
				catch (ApiException e)
				{
					e.printStackTrace();
					_mlog.log(MLog.ERROR, e.getMessage());
				}
				finally
				{
					// The list is posted to the UI even after a failure, so the screen leaves its
					// loading state either way.
					runOnUiThread(updateListView);
					hideProgDialog();
				}
			}
		});
		bg.start();
	}
	
	@Override
	protected void onListItemClick(ListView parent, View v, int pos, long id)
	{
		Target tgt = _targetList.get(pos);
		
		// In select mode the tapped group goes back to the caller and the screen closes.
		if (mode == SELECT_MODE)
		{
			Intent data = new Intent();
			data.putExtra("selected_target", tgt);
			
			setResult(RESULT_OK, data);
			finish();
		}
		else if (mode == SELECT_MULTIMODE)
		{
			// In multi-select mode the tap only toggles the row's check.
			super.onListItemClick(parent, v, pos, id);
		}
		else
		{
			Intent intent = new Intent(_context, TargetGroupContactsAct.class);
			intent.putExtra("target_object", tgt);
			startActivity(intent);
		}
	}
	
	private Runnable updateListView = new Runnable()
	{
		@Override
		public void run()
		{
			// If the fetch gave null, the adapter's entries are kept and only refreshed.
			if (_targetList != null)
			{
				// The adapter is emptied and then refilled in fetch order. Adding entries one at a
				// time keeps the row positions the same as the _targetList indices.
				_targetAdapter.clear();
				_targetAdapter.notifyDataSetChanged();
				
				for (int i=0; i < _targetList.size(); i++)
				{
					_targetAdapter.add(_targetList.get(i));
				}
			}
			_targetAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Shows only each group's name, in the layout and text view chosen in onCreate.
	 */
	private class TargetAdapter extends ArrayAdapter<Target>
    {
        private ArrayList<Target> items;
        private int itemLayout;
        private int _itemTitleId;
        
        public TargetAdapter(Context context, int textViewResourceId,
        		ArrayList<Target> items, int itemTitleId)
        {
        	super(context, textViewResourceId, items);
        	
        	// Kept so that getView inflates the same layout the adapter was given.
        	itemLayout = textViewResourceId;
        	_itemTitleId = itemTitleId;
        	this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View v = convertView;
            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(itemLayout, null);
            }
            Target item = items.get(position);

            if (item != null)
            {
            	TextView targetTitle = (TextView)
            			v.findViewById(_itemTitleId);
            	if (targetTitle != null)
            	{
            		targetTitle.setText(item.getName());
            	}
            }
            return v;
        }
    }
}
