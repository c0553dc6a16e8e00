/*
 * Drives ServiceSpeed under Robolectric. Traffic counters are set through ShadowTrafficStats, the
 * service's stats looper is advanced one simulated second at a time, and the foreground
 * notification with id 6 is read back for its title, text, picture and actions. Broadcasts go
 * through the main looper, network changes through the callback the service registered, and
 * notification buttons through startCommand with each action's saved intent. tearDown destroys the
 * service and resets the counters, so no test inherits another test's numbers.
 */
package com.norrenor.speedmeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceSpeedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceSpeed> controller;

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
        // The shadow's counters are static and would otherwise carry into the next test.
        ShadowTrafficStats.restoreDefaults();
    }

    private ServiceSpeed start(Intent intent) {
        // Uses startId 1; later taps pass 2, 3 and 4, so each one arrives as a new start command.
        controller = Robolectric.buildService(ServiceSpeed.class, intent).create().startCommand(0, 1);
        // The stats thread runs on its own: the first sample is taken before the counters change.
        tick(controller.get(), 0);
        return controller.get();
    }

    private void tick(ServiceSpeed service, int seconds) {
        // statLooper is a private field of the service reached by reflection, so renaming it
        // breaks every test here.
        Looper looper = ReflectionHelpers.getField(service, "statLooper");
        // idleFor moves that looper's clock forward and runs whatever falls due, so the tests step
        // sampling in simulated seconds.
        shadowOf(looper).idleFor(Duration.ofSeconds(seconds));
    }

    private Notification speedNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 6 is the id the service posts under; the launcher test checks it against the foreground
        // id.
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
        // setup ran onCreate, so both the flag and the start intent are already in place.
        assertTrue(prefs.getBoolean("show_stats", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceSpeed.class.getName(), started.getComponent().getClassName());

        counters(1000, 2000, 0, 0);
        ServiceSpeed service = start(started);
        assertEquals(6, shadowOf(service).getLastForegroundNotificationId());
        for (int second = 1; second <= 3; second++) {
            // Each second adds 50,000 bytes sent and 200,000 received, a total of 250,000 B/s.
            counters(1000 + 50000 * second, 2000 + 200000 * second, 10000 * second, 40000 * second);
            tick(service, 1);
            Notification n = speedNotification();
            System.out.println(second + " s: " + title(n) + " | " + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Max shows 200 KB/s, the receive step, and not the 250 KB/s total.
        assertEquals("Speed:250 KB/s  Max:200 KB/s", title(speedNotification()));
        // Tapping the notification reopens ActivityMain.
        Intent tap = shadowOf(speedNotification().contentIntent).getSavedIntent();
        assertEquals(ActivityMain.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void startAndStopCallsReachTheService() {
        ServiceSpeed.start("test", app);
        assertEquals(ServiceSpeed.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceSpeed.stop("test", app, true);
        assertEquals(ServiceSpeed.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private ServiceSpeed startSampling() {
        // Baseline for the first sample; the differences from it set each later title.
        counters(1000000, 2000000, 100000, 200000);
        return start(new Intent(app, ServiceSpeed.class));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Receivers registered on the main thread run only once its looper is idled.
        ShadowLooper.idleMainLooper();
    }

    private ConnectivityManager.NetworkCallback networkCallback() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first registered callback, and throws if the service registered none.
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    /** Sends the action's intent to the service and lets it handle what that queues. */
    private void tap(Notification.Action action, int startId) {
        controller.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, startId);
        // Zero seconds runs what the command queued on the stats looper without moving its clock.
        tick(controller.get(), 0);
    }

    @Test
    public void speedTitleAndUsageTextFollowTheCounters() {
        ServiceSpeed service = startSampling();
        // One second later, 300,000 sent and 2,500,000 received give 2.8 MB/s, with Max at the 2.5
        // MB receive step.
        counters(1300000, 4500000, 200000, 600000);
        tick(service, 1);

        Notification n = speedNotification();
        assertEquals("Speed:2.8 MB/s  Max:2.5 MB/s", title(n));
        // Mobile moved 100,000+400,000, shown as 500.0 KB. Wi-Fi is the 2,800,000 total minus
        // that, shown as 2.3 MB.
        assertEquals("Mobile: 500.0 KB  Wi-Fi: 2.3 MB", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void samplingPausesWhileScreenOffOrOfflineAndResumes() {
        String waiting = app.getString(R.string.access_role_offline);
        ServiceSpeed service = startSampling();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsInteractive(false);
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        tick(service, 2);
        assertEquals(waiting, title(speedNotification()));

        shadowOf(pm).setIsInteractive(true);
        send(new Intent(Intent.ACTION_SCREEN_ON));
        tick(service, 1);
        assertTrue(title(speedNotification()).startsWith("Speed:"));

        // Losing and then regaining the network follows the same offline-and-back path as the
        // screen.
        networkCallback().onLost(ShadowNetwork.newInstance(1));
        tick(service, 2);
        assertEquals(waiting, title(speedNotification()));

        networkCallback().onAvailable(ShadowNetwork.newInstance(1));
        tick(service, 1);
        assertTrue(title(speedNotification()).startsWith("Speed:"));
    }

    @Test
    public void noConnectionAtStartSamplesNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceSpeed service = startSampling();
        tick(service, 2);
        assertEquals(app.getString(R.string.access_role_offline), title(speedNotification()));
    }

    @Test
    public void notificationActionsResetSplitAndToggleChart() {
        ServiceSpeed service = startSampling();
        // In the first second 1,000,000 are sent and 2,000,000 received, so Max stands at 2.0 MB/s
        // before the reset.
        counters(2000000, 4000000, 100000, 200000);
        tick(service, 1);
        List<Notification.Action> actions = List.of(speedNotification().actions);
        assertEquals(3, actions.size());

        // RESET: Max starts again from the new session's samples.
        tap(actions.get(2), 2);
        // After RESET the 2.0 MB/s Max is gone: 100,000 sent plus 200,000 received give Speed 300
        // KB/s and Max 200 KB/s.
        counters(2100000, 4200000, 100000, 200000);
        tick(service, 1);
        assertEquals("Speed:300 KB/s  Max:200 KB/s", title(speedNotification()));

        // SPLIT: receive and send apart.
        tap(actions.get(1), 3);
        // The same step again, now shown apart: 200,000 down and 100,000 up.
        counters(2200000, 4400000, 100000, 200000);
        tick(service, 1);
        assertEquals("Speed:\u2193200 KB/s \u2191100 KB/s  Max:200 KB/s", title(speedNotification()));

        // CHART: the first tap turns the chart off.
        tap(actions.get(0), 4);
        // The read's default is true, so the check fails if the tap left the chart preference
        // unset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("chart", true));
    }

    @Test
    public void chartIsShownOnlyWhenProIsPurchased() {
        ServiceSpeed service = startSampling();
        counters(2000000, 4000000, 100000, 200000);
        tick(service, 1);
        // Without the pro purchase no picture is attached.
        assertNull(speedNotification().extras.get(Notification.EXTRA_PICTURE));

        // IAB.isPurchased reads the "pro" key of this file, so the next sample treats pro as
        // bought; commit writes it before that sample.
        app.getSharedPreferences("IAB", Context.MODE_PRIVATE).edit().putBoolean("pro", true).commit();
        counters(2100000, 4200000, 100000, 200000);
        tick(service, 1);
        Notification n = speedNotification();
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // Action 0 toggles the chart and reads HIDE CHART while the chart is shown.
        assertEquals("HIDE CHART", n.actions[0].title.toString());

        tap(n.actions[0], 2);
        tick(service, 1);
        assertNull(speedNotification().extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void linkChangeReloadsTheSessionOnlyWhenAsked() {
        ServiceSpeed service = startSampling();
        counters(2000000, 4000000, 100000, 200000);
        // This first second sets Max to 2.0 MB/s.
        tick(service, 1);
        Network network = ShadowNetwork.newInstance(1);
        networkCallback().onLinkPropertiesChanged(network, new LinkProperties());
        tick(service, 0);
        counters(2100000, 4200000, 100000, 200000);
        tick(service, 1);
        // Without reload_onconnectivity the link change keeps the session, so the old 2.0 MB/s Max
        // remains.
        assertEquals("Speed:300 KB/s  Max:2.0 MB/s", title(speedNotification()));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("reload_onconnectivity", true).commit();
        networkCallback().onLinkPropertiesChanged(network, new LinkProperties());
        tick(service, 0);
        counters(2200000, 4400000, 100000, 200000);
        tick(service, 1);
        // With the preference on, the change starts a new session and Max drops to this second's
        // 200 KB receive step.
        assertEquals("Speed:300 KB/s  Max:200 KB/s", title(speedNotification()));
    }

    @Test
    public void deviceIdleBroadcastIsLogged() {
        startSampling();
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(pm).setIsDeviceIdleMode(true);
        send(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        // Only the log line is checked here, not any other reaction to idle mode.
        assertTrue(ShadowLog.getLogsForTag("ServiceSpeed").stream().anyMatch(l -> l.msg.equals("device idle=true")));
    }

    private void installApp(String pkg, int uid, long foreground, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(info);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The foreground times order the installed apps; the test later installs a newer app to
        // take the foreground.
        shadowOf(usm).addEvent(pkg, foreground, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void foregroundAppWithInternetIsLoggedEachSecond() {
        long today = NetworkStatsHandler.getDay(System.currentTimeMillis());
        FakeNetworkStats stats = FakeNetworkStats.install(app.getBaseContext())
                .add(false, 10050, today, 100, 20)
                .add(false, 10051, today, 5, 1)
                .add(true, 10050, today, 300, 40);
        installApp("com.example.browser", 10050, System.currentTimeMillis() - 2000, android.Manifest.permission.INTERNET);
        ServiceSpeed service = startSampling();
        Looper log = ReflectionHelpers.getField(service, "logLooper");
        // Idling the log looper runs one pass, which reads today's totals from the fake rows and
        // the app's share of them.
        shadowOf(log).idle();

        // today_wifi is 100+20+5+1 and today_mobile is 300+40; uid 10050 gets 460 across both
        // networks.
        assertEquals(126, service.today_wifi);
        assertEquals(340, service.today_mobile);
        assertEquals(Long.valueOf(460), service.appsData.get(10050));

        // Newer, without INTERNET: today's totals still follow, the app is not recorded.
        installApp("com.example.notes", 10052, System.currentTimeMillis() - 1000);
        // A row added now appears in the next query, because the fake rebuilds each answer from
        // its list.
        stats.add(false, 10052, today, 1000, 0);
        shadowOf(log).idleFor(Duration.ofSeconds(1));
        // The extra 1000 received lifts Wi-Fi to 1126, while appsData still holds only the
        // browser.
        assertEquals(1126, service.today_wifi);
        assertEquals(1, service.appsData.size());
    }
}
