/*
 * Quick Settings tile that mirrors the "show_stats" preference. While the tile is listening, a
 * preference listener keeps its active state current, and a click flips the preference and starts
 * or stops ServiceSpeed to match.
 */
package com.norrenor.speedmeasure;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.v4.content.ContextCompat;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.N)
public class ServiceTileSpeed extends TileService implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SpeedMeasure.TileSpeed";

    @Override
    public void onStartListening() {
        Log.i(TAG, "Start listening");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered only while listening; onStopListening removes it.
        prefs.registerOnSharedPreferenceChangeListener(this);

        update();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("show_stats".equals(key))
            update();
    }

    private void update() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceTileSpeed.this);
        boolean enabled = prefs.getBoolean("show_stats", false);

        Tile tile = getQsTile();
        // getQsTile can be null, in which case nothing is changed.
        if (tile != null) {
            tile.setState(enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public void onStopListening() {
        Log.i(TAG, "Stop listening");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onClick() {
        Log.i(TAG, "Click");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceTileSpeed.this);
        boolean enabled = prefs.getBoolean("show_stats", false);
        prefs.edit().putBoolean("show_stats", !enabled).apply();
        // enabled is the value before the flip, so false means the service is being switched on.
        if (!enabled) {
            ContextCompat.startForegroundService(this, new Intent(this, ServiceSpeed.class));
        } else
            stopService(new Intent(this, ServiceSpeed.class));
    }

}
