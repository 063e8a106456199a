/*
 * Creates a named target group on the server and carries along the event received in its intent.
 * The server calls run on a background thread, after which TargetGroupContactsAct2 is opened with
 * both the new target and that event. For "lite_account" users the user object is refreshed and
 * the remaining group allowance is reported. The progress dialog shown before the thread starts is
 * dismissed on the UI thread through removeDialog once the thread finishes.
 */
package com.pelnolia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Targets;
import com.pelnolia.core.Event;
import com.pelnolia.core.Target;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

import java.util.List;

public class CreateTargetAct2 extends MyActivity {
    private Target _target;
    private ProgressDialog _progressDialog;
    private static final int ADD_CONTACTS_REQUEST = 1;
    /**
     * Read from the "event_object" extra; it stays null when the intent has no extras and is
     * forwarded as it is.
     */
    private Event _eventObj;
        
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ce_target_name); 
        Bundle data = getIntent().getExtras();
        if (data != null) {
            _eventObj = data.getParcelable("event_object");
        }  
    }
        
    public void setTargetName(View btn) {
        EditText txt = (EditText) findViewById(R.id.target_group_name);
        _target = new Target();
        // No input filter is set on this name field, so the typed text is sent without character
        // checks.
        _target.setName(txt.getText().toString());
        _progressDialog = ProgressDialog.show(this, "", 
                getString(R.string.msg_creating_target), false);
        final Targets targetsApi = _context.getTargetsApi();
        Thread bg = new Thread( new Runnable() {
            public void run() {
                try {
                    String targetId = targetsApi.createTarget(_target);
                    _target.setId(targetId);
                    // With a limit of 5 and 4 groups listed, the new one included, targetsLeft is
                    // 1 and the plural warning is shown; at 5 or more the limit-reached message
                    // appears; errors here are only logged, so navigation still follows.
                    if (_context.getUserObj().getAccountType().equals("lite_account")) {
                        try {
                            updateUserObj();
                            User user = _context.getUserObj();
                            List<Target> targetList = targetsApi.getTargets();
                            if (targetList != null) {
                                int targetsLeft = user.getTargetGroupLimit() - targetList.size();
                                if (targetsLeft < 1) {
                                    showMessage(getString(R.string.msg_target_limit_reached));
                                } else {
                                    Resources res = getResources();
                                    String warningMessage = res.getQuantityString(
                                            R.plurals.msg_targets_left, targetsLeft, targetsLeft);
                                    showMessage(warningMessage);
                                }
                            }
                        } catch (ApiException ex) {
                            _mlog.log(MLog.ERROR, ex.getMessage());
                        }
                    }
                    // An empty id skips the contacts screen; otherwise the target and the event go
                    // on together so the contacts screen can work with both.
                    if (!targetId.equals("")) {
                        Intent intent = new Intent(_context, TargetGroupContactsAct2.class);
                        intent.putExtra("target_object", _target);
                        intent.putExtra("event_object", _eventObj);
                        startActivity(intent);
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    _mlog.log(MLog.ERROR, e.getMessage());
                    // Error code -6 maps to the limit-reached message and -100 to the client error
                    // message; any other code shows the exception text.
                    if (e.getErrorCode() == -6) {
                        showMessage(getString(R.string.msg_target_limit_reached));
                    } else if (e.getErrorCode() == -100) {                        
                        showMessage(getString(R.string.msg_client_error));
                    } else {
                        showMessage(e.getMessage());
                    }
                } finally {
                    runOnUiThread(removeDialog);  //Removes the progress dialog
                }
            }
        });
        bg.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On an OK result for ADD_CONTACTS_REQUEST the returned target becomes this activity's
        // result and the activity finishes; other results leave it open.
        if (requestCode == ADD_CONTACTS_REQUEST) {
             if (resultCode == RESULT_OK) {
                 _target = data.getParcelableExtra("target_object");
                 Intent result = new Intent();
                 result.putExtra("target_object", _target);
                 setResult(RESULT_OK, result);
                 finish();
             }
         }
    }
    
    /**
     * Posted with runOnUiThread from the worker's finally block, since the dialog belongs to the
     * UI thread.
     */
    private Runnable removeDialog = new Runnable() {  
        public void run() { 
            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }               
        } 
    };
}
