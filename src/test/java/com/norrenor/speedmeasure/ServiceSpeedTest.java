package com.norrenor.speedmeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ServiceSpeedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceSpeed> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        ShadowTrafficStats.restoreDefaults();
    }

    private ServiceSpeed start(Intent intent) {
        controller = Robolectric.buildService(ServiceSpeed.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private void tick(ServiceSpeed service, int seconds) {
        Looper looper = ReflectionHelpers.getField(service, "statLooper");
        shadowOf(looper).idleFor(Duration.ofSeconds(seconds));
    }

    private Notification speedNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(6);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static void counters(int tx, int rx, int mobileTx, int mobileRx) {
        ShadowTrafficStats.setTotalTxBytes(tx);
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
    }

    @Test
    public void launcherTurnsStatsOnAndServiceShowsSpeed() {
        Robolectric.buildActivity(ActivityMain.class).setup();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("show_stats", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceSpeed.class.getName(), started.getComponent().getClassName());

        counters(1000, 2000, 0, 0);
        ServiceSpeed service = start(started);
        assertEquals(6, shadowOf(service).getLastForegroundNotificationId());
        for (int second = 1; second <= 3; second++) {
            counters(1000 + 50000 * second, 2000 + 200000 * second, 0, 0);
            tick(service, 1);
            Notification n = speedNotification();
            System.out.println(second + " s: " + title(n) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals("Speed:250 KB/s  Max:200 KB/s", title(speedNotification()));
    }

    @Test
    public void startAndStopCallsReachTheService() {
        ServiceSpeed.start("test", app);
        assertEquals(ServiceSpeed.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceSpeed.stop("test", app, true);
        assertEquals(ServiceSpeed.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
