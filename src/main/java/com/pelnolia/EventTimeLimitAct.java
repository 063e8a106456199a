/*
 * Reads the number typed into timeLimitField and, when it parses to a nonzero integer, returns it
 * to the caller as the time_limit extra with RESULT_OK and closes.
 */
package com.pelnolia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelnolia.util.MLog;

public class EventTimeLimitAct extends MyActivity {
	
	/**
	 * Overwritten by setTimeLimit before any result is sent.
	 */
	private int _timeLimit = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ce_set_timelimit);
	}//onCreate()
	
	public void setTimeLimit(View btn) {
		EditText timeLimit = (EditText)findViewById(R.id.timeLimitField);
		if(timeLimit!=null) {
			if(timeLimit.getText().length()!=0) {
				String tl = timeLimit.getText().toString();
				try {
					_timeLimit = Integer.parseInt(tl);
				} catch (NumberFormatException e) {
					// Text that does not parse, such as "abc" or a value beyond int range, becomes
					// 0 and gets the same invalid-limit message as a typed 0.
					_timeLimit = 0;
				}
				
				if(_timeLimit==0)
					showMessage(getString(R.string.msg_invalid_timelimit));
				else {
					Intent data = new Intent();
					data.putExtra("time_limit", _timeLimit);
					setResult(RESULT_OK, data);
					_mlog.log(MLog.DEBUG, "Finishing timie limit");
					finish();
				}
			}
			else {
				showMessage(getString(R.string.msg_timelimit_required));
			}
		}
	}
}
