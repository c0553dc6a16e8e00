/*
 * Marks the stats flag as on before the service starts, so the tile and the service both read it
 * as on, then closes within the same onCreate.
 */
package com.norrenor.speedmeasure;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * The launcher's start and the notification's tap target. It has no screen of its own: it turns
 * "show_stats" on, so the tile agrees, starts ServiceSpeed and finishes.
 */
public class ActivityMain extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // apply writes to disk later, but readers in this process see true at once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_stats", true).apply();
        ServiceSpeed.start("launcher", this);
        finish();
    }
}
