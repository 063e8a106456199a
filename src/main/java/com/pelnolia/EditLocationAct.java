package com.pelnolia;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the default country name and country code kept in the "MkLoopPrefsFile" preferences.
 */
public class EditLocationAct extends MyActivity {

    // Default country name field.
    private EditText countryNameField = null;

    // Default country code field.
    private EditText countryCodeField = null;

    // Stores the application preferences.
    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the parent's onCreate() method.
        super.onCreate(savedInstanceState);

        // Set the content view.
        setContentView(R.layout.edit_location);

        // The file name and keys must match wherever else these defaults are read.
        this.settings = getSharedPreferences("MkLoopPrefsFile", MODE_PRIVATE);

        // A missing key gives null. In that case the field keeps its layout text.
        String defaultCountryName = this.settings
                .getString("pelnolia.default_country_name_key", null);

        String defaultCountryCode = this.settings
                .getString("pelnolia.default_country_code_key", null);

        this.countryNameField = (EditText) findViewById(R.id.countryNameBox);
        this.countryCodeField = (EditText) findViewById(R.id.countryCodeBox);

        // Set the default country name.
        if (this.countryNameField != null && defaultCountryName != null) {
            this.countryNameField.setText(defaultCountryName);
        }

        // Set the default country code.
        if (this.countryCodeField != null && defaultCountryCode != null) {
            this.countryCodeField.setText(defaultCountryCode);
        }
    }

    public void onClickSave(View btn) {

        // Save the default settings.
        saveSettings();

        // Quit activity
        finish();
    }

    /**
     * Saves the default country name & country code to the preferences.
     */
    private void saveSettings() {
        String defaultCountryName = null;
        String defaultCountryCode = null;

        // All changes go through one editor and are written by a single commit() at the end.
        // commit() is synchronous, so they are stored before onClickSave finishes the activity.
        SharedPreferences.Editor editor = this.settings.edit();

        // Get the default country name.
        if (this.countryNameField != null) {
            defaultCountryName = this.countryNameField.getText().toString();

            // Empty fields are not written. Clearing a field therefore keeps the previously stored
            // value instead of erasing it.
            if (defaultCountryName.length() != 0) {
                editor.putString("pelnolia.default_country_name_key", defaultCountryName);
            }
        }

        // Get the default country code.
        if (this.countryCodeField != null) {
            defaultCountryCode = this.countryCodeField.getText().toString();

            // This follows the same rule as the name: an empty code leaves the stored code
            // unchanged.
            if (defaultCountryCode.length() != 0) {
                editor.putString("pelnolia.default_country_code_key", defaultCountryCode);
            }
        }

        // Save the settings.
        editor.commit();
    }
}
