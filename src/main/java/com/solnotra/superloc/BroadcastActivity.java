/*
 * Shows the broadcast_activity layout as its content and does nothing more.
 */
package com.solnotra.superloc;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class BroadcastActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_activity);
    }
}
