/*
 * Shows the splash layout and has a new AdController fetch its configuration; this activity does
 * nothing else itself.
 */
package com.brivetor.smart;

import android.app.Activity;
import android.os.Bundle;

public class Splash extends Activity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        AdController adsController = new AdController();
        adsController.fetchConfig(this);
    }
}
