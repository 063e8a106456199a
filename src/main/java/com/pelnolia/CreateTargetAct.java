/*
 * Creates a named target group on the server from the name typed on one screen, then opens
 * TargetGroupContactsAct to add contacts and returns the resulting target to whoever started this
 * activity. The server calls run on a background thread, and for accounts of type "lite_account"
 * the user object is refreshed and the remaining group allowance is reported after creation. The
 * progress dialog shown before the thread starts is dismissed on the UI thread through
 * removeDialog once the thread finishes, on success or failure.
 */
package com.pelnolia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Targets;
import com.pelnolia.core.Target;
import com.pelnolia.core.User;
import com.pelnolia.util.MLog;

import java.util.List;

public class CreateTargetAct extends MyActivity {
    private Target _target;
    private ProgressDialog _progressDialog;
    /**
     * Assigned from the application context in onCreate, before any button can call setTargetName,
     * which reads the APIs and the user from it.
     */
    private MkLoopApp _context; 
    private static final int ADD_CONTACTS_REQUEST = 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = (MkLoopApp) getApplicationContext();
        setContentView(R.layout.ct_set_target_name);
        // Must run after setContentView so the name field exists to receive the filter.
        filter_symbol();
    }
    
    public void setTargetName(View btn) {
        EditText txt = (EditText) findViewById(R.id.target_group_name);
        _target = new Target();
        _target.setName(txt.getText().toString());
          _progressDialog = ProgressDialog.show(this, "", 
                getString(R.string.msg_creating_target), false);
        final Targets targetsApi = _context.getTargetsApi();
        Thread bg = new Thread( new Runnable() {
            public void run() {
                try {
                    String targetId = targetsApi.createTarget(_target);
                    _target.setId(targetId);
                    // With a limit of 5 and 3 groups listed, the new one included, targetsLeft is
                    // 2 and the plural warning is shown; with 5 listed it is 0 and the
                    // limit-reached message is shown; an error here is only logged, so the new
                    // group still goes on to the contacts screen.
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
                    // An empty id means there is no group to fill, so the contacts screen is
                    // skipped.
                    if (!targetId.equals("")) {
                        Intent intent = new Intent(_context, TargetGroupContactsAct.class);
                        intent.putExtra("target_object", _target);
                        startActivityForResult(intent, ADD_CONTACTS_REQUEST);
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
        // Only an OK from the contacts screen is relayed: the returned target becomes this
        // activity's result and it finishes, otherwise the user stays on the name screen.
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
     * Posted with runOnUiThread from the worker's finally block because the dialog belongs to the
     * UI thread; the null check covers the case where no dialog was ever shown.
     */
    private Runnable removeDialog = new Runnable() {  
        public void run() { 
            if (_progressDialog != null) {
                _progressDialog.dismiss();
            }               
        } 
    };
    
    public void filter_symbol() {
        EditText groupNameField = (EditText) findViewById(R.id.target_group_name);
        // Drops the whole inserted text if any character is not a letter, digit, space character
        // or apostrophe; "Bob's team" passes, while pasting "team#1" inserts nothing.
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, 
                    Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; ++i) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i))
                            && !(Character.valueOf(source.charAt(i)) == '\'')) {
                        return "";
                    }
                }
                return null;
            }
        };
        groupNameField.setFilters(new InputFilter[] { filter });
    }
}
