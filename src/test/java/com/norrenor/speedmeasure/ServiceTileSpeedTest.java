/*
 * Calls ServiceTileSpeed's click and listening callbacks directly and checks that each tap flips
 * show_stats, starts or stops ServiceSpeed and repaints the tile state.
 */
package com.norrenor.speedmeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTileSpeedTest {

    @Test
    public void tapsFlipShowStatsAndStartOrStopTheMeter() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ServiceTileSpeed tile = Robolectric.buildService(ServiceTileSpeed.class).create().get();
        // The tile is updated only between onStartListening and onStopListening; show_stats is
        // unset here, so the tile reads inactive.
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // Each click reads the flag and writes its opposite, so two clicks bring it back to off.
        tile.onClick();
        assertTrue(prefs.getBoolean("show_stats", false));
        assertEquals(ServiceSpeed.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        tile.onClick();
        assertFalse(prefs.getBoolean("show_stats", true));
        assertEquals(ServiceSpeed.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());

        // Not listening: the tile is left as it was.
        tile.onStopListening();
        // Writing the preference after onStopListening must leave the tile alone, so it stays
        // inactive even though the flag is now true.
        prefs.edit().putBoolean("show_stats", true).apply();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }
}
