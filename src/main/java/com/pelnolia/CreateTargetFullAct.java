package com.pelnolia;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelnolia.api.ApiException;
import com.pelnolia.api.Targets;
import com.pelnolia.core.Target;
import com.pelnolia.util.MLog;

/**
 * Lets the user name the target passed in by the caller, then creates it through the targets API
 * on a background thread.
 */
public class CreateTargetFullAct extends MyActivity {

    // Progress indicator.
    private ProgressDialog _progressDialog;

    // The target object.
    private Target _target;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve data from intents.
        Bundle data = getIntent().getExtras();
        // The launching intent must carry a Target parcel under "target_object". The extras are
        // read without a check.
        this._target = data.getParcelable("target_object");

        setContentView(R.layout.ct_set_target_name);
    }

    public void setTargetName(View btn) {

        // Set target name.
        final EditText targetNameTxt = (EditText) findViewById(R.id.target_group_name);
        // The name is stored exactly as typed. It is not trimmed, and an empty name is not
        // rejected here.
        this._target.setName(targetNameTxt.getText().toString());

        // Display progress indicator.
        this._progressDialog = ProgressDialog.show(this, "", "Creating target. Please wait...",
                false);

        // Get a reference to the targets service.
        final Targets targetsApi = this._context.getTargetsApi();

        // Start a background process to create the target.
        Thread bg = new Thread(new Runnable() {
            public void run() {
                try {
                    // Create the target.
                    String targetId = targetsApi.createTarget(_target);

                    // Set the target id.
                    _target.setId(targetId);

                    // Log message.
                    _mlog.log(MLog.DEBUG, "Target created");

                    // The activity closes with RESULT_OK only when the API returns a non-empty id.
                    // With an empty id it stays open and the result is not set.
                    if (!targetId.equals("")) {

                        // Set result OK to indicate target created.
                        setResult(RESULT_OK);

                        // Quit activity.
                        finish();
                    }

                }
                catch (ApiException e) {
                    e.printStackTrace();
                    _mlog.log(MLog.ERROR, e.getMessage());

                    // Error code -6 shows the target-limit message and -100 the client-error
                    // message. Any other code shows the exception's own message.
                    if (e.getErrorCode() == -6) {
                        showMessage(getString(R.string.msg_target_limit_reached));
                    }
                    else if (e.getErrorCode() == -100) {
                        // Show error message.
                        showMessage(getString(R.string.msg_client_error));
                    }
                    else {
                        // Show error message.
                        showMessage(e.getMessage());
                    }
                }
                finally {
                    // Dismiss the progress dialog.
                    runOnUiThread(removeDialog);
                }
            }
        });
        // Start the thread.
        bg.start();
    }

    /**
     * Runnable to remove progress dialog.
     */
    private Runnable removeDialog = new Runnable() {
        public void run() {

            // Posted from the finally block, so it runs after success and failure alike. The null
            // check covers a dialog that was never created.
            if (CreateTargetFullAct.this._progressDialog != null) {
                CreateTargetFullAct.this._progressDialog.dismiss();
            }
        }
    };
}
