/*
 * An activity that only inflates the user guide layout; it has no state and no logic.
 */
package com.dranevo.transfer;

import android.app.Activity;
import android.os.Bundle;

/** Shows a plain scrolling text on how to send and how to receive. */
public class UserGuideActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
    }
}
