package com.pelnolia;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * This class is used to show a simple text message dialog with a OK button.
 * 
 * Activities using this class should invoke the setMessage(String message) method to set the message to be shown in the
 * dialog.
 */
public class CustomDialog extends Dialog {

    /**
     * Constructor to create a new instance of CustomDialog class.
     * 
     * @param context the context in which this dialog is to be displayed.
     */
    public CustomDialog(Context context) {
        super(context);

        // A window feature must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
    }

    /**
     * Constructor to create a new instance of CustomDialog class.
     * 
     * @param context the context in which this dialog is to be displayed.
     * @param id the style of the dialog.
     */
    public CustomDialog(Context context, int id) {
        super(context, id);

        // This has the same ordering rule as the other constructor, with the dialog using the
        // given style id.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
    }

    /**
     * This method is used to set the message to be displayed in this dialog.
     * 
     * @param message the message to be set.
     */
    public void setMessage(String message) {
        // Find the message view & set the message.
        TextView messageView = (TextView) findViewById(R.id.cust_dialog_text);
        // If the layout has no text view with this id, setMessage does nothing.
        if (messageView != null) {
            messageView.setText(message);
        }
    }
}
