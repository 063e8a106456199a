/*
 * Bare activity that runs only the base onCreate and sets no layout.
 */
package com.pelnolia;

import android.app.Activity;
import android.os.Bundle;

public class ViewLogAct extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
