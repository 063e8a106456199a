package com.pelnolia;

import android.os.Bundle;
import android.view.View;

/**
 * A debug screen whose buttons dump or clear the log away from the UI thread.
 */
public class DebugAct extends MyActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the parent's onCreate() method.
        super.onCreate(savedInstanceState);

        // Set the content view.
        setContentView(R.layout.debug_act);
    }

    /**
     * The button stays disabled until the dump ends, so repeated taps cannot start overlapping
     * dumps. It is re-enabled on the UI thread whether or not the dump succeeded.
     */
    public void onClickDumpLog(final View btn) {

        // Disable the button.
        btn.setEnabled(false);

        // Start the background task to dump log on SDCARD.
        Thread bg = new Thread(new Runnable() {
            public void run() {

                // Dump log on SDCARD.
                if (_mlog.dumpToSdcard()) {

                    // Show message.
                    showMessage("Log dump successful!!");
                }
                else {
                    // Show message.
                    showMessage("Log dump failed");
                }

                // Run the enable button action on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Enable the button.
                        btn.setEnabled(true);
                    }
                });
            }
        });

        // Start the thread.
        bg.start();
    }

    public void onClickViewLog(final View btn) {

    }

    /**
     * This follows the same pattern as onClickDumpLog: the button is disabled while the log is
     * cleared and re-enabled afterwards on the UI thread.
     */
    public void onClickClearLog(final View btn) {

        // Disable the button.
        btn.setEnabled(false);

        // Start the background task to clear log.
        Thread bg = new Thread(new Runnable() {
            public void run() {

                // Clear log.
                _mlog.clear();

                // Run the enable button action on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        // Enable the button.
                        btn.setEnabled(true);
                    }
                });
            }
        });

        // Start the thread.
        bg.start();
    }

}
