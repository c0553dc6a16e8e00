/*
 * Runs a foreground service whose notification shows live upload and download rates, data used
 * since the session started, and an optional 90-second chart. onCreate starts two background
 * handler threads: StatsHandler samples TrafficStats once a second and rebuilds the notification,
 * and LogHandler once a second finds the most recent foreground app and stores its network total
 * in appsData. Screen on/off, connectivity broadcasts and network callbacks only post START or
 * STOP messages to StatsHandler, so its session fields change on its own thread; type is the one
 * field the network callback writes directly. Notification buttons send intents back to
 * onStartCommand, which flips preferences read on the next tick or restarts the session.
 */
package com.norrenor.speedmeasure;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceSpeed extends Service {
    private static final String TAG = "ServiceSpeed";

    private enum State {none, waiting, enforcing, stats} //4 states

    /**
     * A single id serves the foreground, waiting and stats notifications, so each notify replaces
     * the one already shown.
     */
    private static final int NOTIFY_SPEED = 6;

    /**
     * START resets the session, STOP halts it, and UPDATE is the one-second tick that updateStats
     * re-queues for itself.
     */
    private static final int MSG_STATS_START = 1;
    private static final int MSG_STATS_STOP = 2;
    private static final int MSG_STATS_UPDATE = 3;
    /**
     * Set only by listenConnectivityChanges, so onDestroy unregisters the broadcast receiver only
     * when it was actually registered.
     */
    private boolean registeredConnectivityChanged = false;

    private Looper statLooper;
    private State state; //variable with said state
    private StatsHandler statsHandler;
    private LogHandler logHandler;
    private Looper logLooper;

    /**
     * Holds the ConnectivityManager.NetworkCallback from listenNetworkChanges; stays null when the
     * broadcast fallback is used, and unlistenNetworkChanges relies on that.
     */
    private Object networkCallback;
    /**
     * Newest foreground event from another package seen so far; it persists across calls and its
     * timestamp is the lower bound for later events.
     */
    UsageEvents.Event lastEvent = new UsageEvents.Event();
    private RawApp lastApp = new RawApp();

    /**
     * Start at -1 and are overwritten on the log thread by each successful LogHandler update.
     */
    long today_wifi = -1;
    long today_mobile = -1;
    /**
     * Keyed by the uid that updateForegroundApp returns.
     */
    Map<Integer, Long> appsData = new HashMap<>();

    @Override
    public void onCreate() {

        super.onCreate();

        // Both notification builders use the channel "notify" on Android 8 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("notify", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }

        // Listen for stats

        HandlerThread stat = new HandlerThread(getString(R.string.app_name) + " stats", Process.THREAD_PRIORITY_BACKGROUND);
        // getLooper waits until the started thread has its looper ready, so the handler can be
        // built right after start.
        stat.start();

        statLooper = stat.getLooper();
        statsHandler = new StatsHandler(statLooper);

        // Listen for logs

        final HandlerThread log = new HandlerThread(getString(R.string.app_name) + " log", Process.THREAD_PRIORITY_BACKGROUND);
        log.start();

        logLooper = log.getLooper();
        logHandler = new LogHandler(logLooper);
        // Starts the log loop; LogHandler.update re-posts message 1 every second while its body
        // succeeds.
        logHandler.sendEmptyMessage(1);
        // Listen for network changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            try {
                // If callback registration throws, the field networkCallback was never assigned,
                // so the broadcast fallback and later cleanup agree on which listener is active.
                listenNetworkChanges();
            } catch (Throwable e) {
                Log.w(TAG, e.toString() + "\n" + Log.getStackTraceString(e));
                listenConnectivityChanges();
            }
        else
            listenConnectivityChanges();

        // Listen for interactive state changes
        IntentFilter ifInteractive = new IntentFilter();
        ifInteractive.addAction(Intent.ACTION_SCREEN_ON);
        ifInteractive.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen changes start or stop sampling based on Utils.isInteractive rather than on which
        // action arrived.
        registerReceiver(interactiveStateReceiver, ifInteractive);

        // Listen for device idle state changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            registerReceiver(idleStateReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));

        // The first session is queued here and runs on the stats thread; startStats does nothing
        // unless Utils.isConnected reports a connection.
        statsHandler.sendEmptyMessage( MSG_STATS_START);


        // A service started through startForegroundService must call startForeground promptly, so
        // the waiting notification is shown until the first stats tick replaces it.
        startForeground(NOTIFY_SPEED, getWaitingNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "received intent: " + intent);
        if (intent != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Notification buttons set the extra "chart", "reset" or "split"; only its presence is
            // tested. Toggled preferences take effect on the next tick, because updateStats reads
            // them every time.
            if (intent.hasExtra("chart")) {
                // Toggle preference
                boolean chart = prefs.getBoolean("chart", true);
                prefs.edit().putBoolean("chart", !chart).apply();

            }
            else if(intent.hasExtra("reset")){
                // Dropping the pending tick before START keeps a single update chain; if
                // startStats then finds no connection, no tick remains and the last notification
                // stays as it is.
                statsHandler.removeMessages(MSG_STATS_UPDATE);
                statsHandler.sendEmptyMessage(MSG_STATS_START);

            }
            // Split
            else if (intent.hasExtra("split")) {
                // Toggle preference
                boolean split = prefs.getBoolean("split", false);
                prefs.edit().putBoolean("split", !split).apply();

            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above allows for.
        return START_STICKY;
    }

    public void onDestroy() {
        // Quitting the loopers ends both threads and discards their queued messages, which ends
        // both one-second loops.
        if (statLooper != null) {
            statLooper.quit();
            statLooper = null;
        }

        if (logLooper != null) {
            logLooper.quit();
            logLooper = null;
        }

        // Does nothing when the broadcast fallback was used instead of a network callback.
        unlistenNetworkChanges();

        unregisterReceiver(interactiveStateReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            unregisterReceiver(idleStateReceiver);

        if (registeredConnectivityChanged)
            unregisterReceiver(connectivityChangedReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    //************************************************STATS**********************************

    private final class StatsHandler extends Handler {
        /**
         * True while a session is active; updateStats returns at once when it is false, which ends
         * the tick chain.
         */
        private boolean stats = false;
        /**
         * Wall-clock start of the session, set by startStats.
         */
        private long when;
        /**
         * t is the previous sample time in elapsedRealtime ms, and tx and rx are the byte totals
         * at that time; -1 means no previous sample, so the next update only records a baseline.
         */
        private long t = -1;
        private long tx = -1;
        private long rx = -1;
        /**
         * Byte counters captured at session start, which the usage line subtracts.
         */
        private long mobile = 0;
        private long wifi = 0;
        /**
         * Largest window peak seen since startStats; it only grows within a session.
         */
        private float session_max = 0;
        /**
         * Parallel lists holding sample time and tx and rx rates in bytes per second; entries at
         * the same index belong together and are always removed together.
         */
        private List<Long> gt = new ArrayList<>();
        private List<Float> gtx = new ArrayList<>();
        private List<Float> grx = new ArrayList<>();
        /**
         * Set by the network callback to TYPE_WIFI or TYPE_MOBILE on the callback's own thread.
         */
        int type = 0;
        public StatsHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message message) {
            // An exception thrown after updateStats has queued the next tick leaves the loop
            // running; one thrown before that point ends it until the next START.
            try {
                switch (message.what) {
                    case MSG_STATS_START:
                        startStats();
                        break;
                    case MSG_STATS_STOP:
                        stopStats();
                        break;
                    case MSG_STATS_UPDATE:
                        updateStats();
                        break;
                    default:
                        Log.e(TAG, "Unknown stats message=" + message.what);
                }
            } catch (Throwable ex) {
                Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex));
            }
        }

        private void startStats() {
            boolean enabled = Utils.isConnected(ServiceSpeed.this);

            Log.i(TAG, "Stats start enabled=" + enabled);

            // With no connection nothing is reset and stats keeps its previous value.
            if (enabled) {
                session_max = 0f;
                when = new Date().getTime();
                // The -1 markers make the first tick of the new session store a baseline instead
                // of a rate measured against the old session.
                t = -1;
                tx = -1;
                rx = -1;
                gt.clear();
                gtx.clear();
                grx.clear();
                stats = true;

                // The wifi baseline is total traffic minus mobile traffic; the mobile baseline is
                // mobile send plus receive.
                wifi = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes() - TrafficStats.getMobileTxBytes() - TrafficStats.getMobileRxBytes();
                mobile = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
                // Draws at once and starts the one-second tick chain.
                updateStats();
            }
        }

        private void stopStats() {
            Log.i(TAG, "Stats stop");
            stats = false;
            removeMessages(MSG_STATS_UPDATE);
            // Runs on the stats thread, so no tick can interleave with this; the notification
            // falls back to the waiting version.
            NotificationManagerCompat.from(ServiceSpeed.this).notify(NOTIFY_SPEED, getWaitingNotification());
        }

        private void updateStats() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceSpeed.this);
            // With filter on, this app's own uid traffic is subtracted from the totals, and the
            // result is clamped to 0.
            boolean filter = prefs.getBoolean("filter", true);
            boolean showChart = prefs.getBoolean("chart", true) && IAB.isPurchased("pro", ServiceSpeed.this);
            int loglevel = Integer.parseInt(prefs.getString("loglevel", Integer.toString(Log.WARN)));

            if (!stats)
                return;

            // Removing before re-queueing keeps exactly one pending tick, even when START calls
            // this while a tick is already queued.
            removeMessages(MSG_STATS_UPDATE);
            sendEmptyMessageDelayed(MSG_STATS_UPDATE, 1000);

            long now = SystemClock.elapsedRealtime();

            // Drops samples older than 90 s; with now = 100000, a sample at 9000 is 91000 ms old
            // and is removed.
            while (gt.size() > 0 && now - gt.get(0) > 1000 * 90) {
                gt.remove(0);
                gtx.remove(0);
                grx.remove(0);
            }

            long t_tx = TrafficStats.getTotalTxBytes();
            long t_rx = TrafficStats.getTotalRxBytes();

            if (filter) {
                t_tx -= TrafficStats.getUidTxBytes(Process.myUid());
                t_rx -= TrafficStats.getUidRxBytes(Process.myUid());
                if (t_tx < 0)
                    t_tx = 0;
                if (t_rx < 0)
                    t_rx = 0;
            }

            float rxBpsNow = 0;
            float txBpsNow = 0;
            // A rate needs a previous sample with positive totals; a total clamped to 0 therefore
            // skips the next rate.
            if (t > 0 && tx > 0 && rx > 0) {
                float elapsed = (now - t) / 1000f;

                // For example, 1000 ms elapsed with 50000 more bytes sent gives 50000 B/s.
                txBpsNow = (t_tx - tx) / elapsed;
                rxBpsNow = (t_rx - rx) / elapsed;

                gt.add(now);
                gtx.add(txBpsNow);
                grx.add(rxBpsNow);
            }

            t = now;
            tx = t_tx;
            rx = t_rx;

            // The chart is 480 by 96 dp, converted to pixels for the bitmap size.
            int height = dips2pixels(96, ServiceSpeed.this);
            int width = dips2pixels(480, ServiceSpeed.this);

            // The loop leaves tmin holding the newest sample time. max and scale both end as the
            // largest tx or rx rate in the window; scale is then 1 when that is 0, so an idle
            // window draws its lines at the bottom instead of dividing by zero.
            long tmin = 0;
            float max = 0f;
            float scale = 0f;
            for (int i = 0; i < gt.size(); i++) {
                long ct = gt.get(i);
                float ctx = gtx.get(i);
                float crx = grx.get(i);

                if (ct > tmin)
                    tmin = ct;
                if (ctx > max)
                    max = ctx;
                if (crx > max)
                    max = crx;

                if (ctx > scale)
                    scale = ctx;
                scale = crx > scale ? crx : scale;
            }
            if (scale == 0f)
                scale = 1f;
            if (max > session_max)
                session_max = max;

            Bitmap bm = null;

            if (showChart) {
                Path ptx = new Path();
                Path prx = new Path();

                for (int i = 0; i < gtx.size(); i++) {
                    // The newest sample sits at the right edge and a sample 90 s older sits at 0;
                    // with width 1440 and a sample 45000 ms older than tmin, x = 1440 - 1440 *
                    // 45000 / 1000 / 90 = 720.
                    float x = width - width * (tmin - gt.get(i)) / 1000f / 90;
                    // A rate equal to scale reaches the top (y 0), and a zero rate stays on the
                    // bottom edge.
                    float ytx = height - height * gtx.get(i) / scale;
                    float yrx = height - height * grx.get(i) / scale;
                    if (i == 0) {
                        ptx.moveTo(x, ytx);
                        prx.moveTo(x, yrx);
                    } else {
                        ptx.lineTo(x, ytx);
                        prx.lineTo(x, yrx);
                    }
                }

                // A new bitmap is drawn on every tick with chart enabled.
                bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                canvas.drawColor(Color.TRANSPARENT);

                Paint ppt = new Paint(Paint.ANTI_ALIAS_FLAG);


                ppt.setStyle(Paint.Style.STROKE);

                // Zero line
                ppt.setStrokeWidth(dips2pixels(1, ServiceSpeed.this));
                ppt.setColor(ContextCompat.getColor(ServiceSpeed.this, R.color.colorGrayed));
                // A gray line at half height, with the window's peak rate printed 30 px above it
                // in 30 px text.
                canvas.drawLine(0, height / 2, width, height / 2, ppt);
                Paint textPaint = new Paint();
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(30);
                ppt.setTextSize(30);
                String maxSpeedString = getStat(max, 0);
                canvas.drawText(maxSpeedString, 0, height/2 -30, textPaint);
                // Draw speed

                ppt.setStrokeWidth(dips2pixels(2, ServiceSpeed.this));

                ppt.setColor(ContextCompat.getColor(ServiceSpeed.this, R.color.colorSend));
                canvas.drawPath(ptx, ppt);

                ppt.setColor(ContextCompat.getColor(ServiceSpeed.this, R.color.colorReceive));
                canvas.drawPath(prx, ppt);
            }
            // The whole notification is rebuilt each tick, with the same request code 0 as the
            // waiting notification's content intent.
            Intent main = new Intent(ServiceSpeed.this, ActivityMain.class);
            PendingIntent pi = PendingIntent.getActivity(ServiceSpeed.this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);

            Notification.Builder notificationBuilder;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new Notification.Builder(ServiceSpeed.this, "notify");
            } else {
                notificationBuilder = new Notification.Builder(ServiceSpeed.this);
            }
            notificationBuilder.setShowWhen(false)
                    .setSmallIcon(R.drawable.is_stat_speed)
                    .setContentIntent(pi)
                    .setColor(tv.data)
                    .setOngoing(true)
                    .setAutoCancel(false);

            // showChart already requires the "pro" purchase, so without it no picture is attached.
            if (bm != null)
                notificationBuilder.setStyle(new Notification.BigPictureStyle().bigPicture(bm));


            // The title shows receive and send rates combined, or apart with "split" on, plus the
            // session peak.
            String speed = prefs.getBoolean("split", false) ? "\u2193" + getStat(rxBpsNow, 0) + " \u2191" + getStat(txBpsNow, 0) : getStat(rxBpsNow, txBpsNow);
            String msgSpeeds = String.format("Speed:%s  Max:%s", speed, getStat(session_max, 0));

            // The first value is mobile bytes since session start. The second is total now minus
            // wifi baseline and current mobile, which is non-mobile bytes since start; for
            // example, 25 MB total, 10 MB baseline and 8 MB mobile give 7 MB.
            String usage = getString(R.string.msg_usage, Utils.getData(TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes() - mobile), Utils.getData(TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes() - (wifi + TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes())));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notificationBuilder.setContentTitle(msgSpeeds)
                    .setContentText(usage);
            } else {
                notificationBuilder.setContentTitle(msgSpeeds)
                    .setContentText(usage);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setCategory(Notification.CATEGORY_STATUS)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            // Distinct request codes 1, 2 and 3 keep the three service PendingIntents separate,
            // since extras alone do not make PendingIntents differ. The chart label follows
            // showChart.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                Intent chart = new Intent(ServiceSpeed.this, ServiceSpeed.class);
                chart.putExtra("chart", "l");
                PendingIntent pichart = PendingIntent.getService(ServiceSpeed.this, 3, chart, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Action.Builder actionBuilder = new Notification.Action.Builder(R.drawable.is_stat_speed, showChart ? "hide chart".toUpperCase() : "show chart".toUpperCase(), pichart);
                notificationBuilder.addAction(actionBuilder.build());


                Intent split = new Intent(ServiceSpeed.this, ServiceSpeed.class);
                split.putExtra("split", "l");
                PendingIntent pisplit = PendingIntent.getService(ServiceSpeed.this, 2, split, PendingIntent.FLAG_UPDATE_CURRENT);
                Intent refresh = new Intent(ServiceSpeed.this, ServiceSpeed.class);
                refresh.putExtra("reset", "l");
                PendingIntent pirefresh = PendingIntent.getService(ServiceSpeed.this, 1, refresh, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(new Notification.Action.Builder(R.drawable.is_stat_speed, "split".toUpperCase(), pisplit).build());
                notificationBuilder.addAction(new Notification.Action.Builder(R.drawable.is_stat_speed, "reset".toUpperCase(), pirefresh).build());
            }
            

            // Same id, so this replaces the foreground notification in place.
            NotificationManagerCompat.from(ServiceSpeed.this).notify(NOTIFY_SPEED, notificationBuilder.build());
        }

        /**
         * The unit is chosen from value alone, and cmax is divided as value is. Example: value
         * 250,000 with cmax 50,000 gives 300 through msg_kbsec.
         */
        private String getStat(float value, float cmax) {
            return value < 1000 * 1000 ?
                    getString(R.string.msg_kbsec, value / 1000 + cmax / 1000) :
                    getString(R.string.msg_mbsec, value / (1000 * 1000) + cmax / (1000 * 1000));
        }

        /**
         * Same unit rule as getStat, but formatted here with a width of 7, no decimals and a line
         * break before the unit.
         */
        private String getStat1(float value, float cmax) {
            return value < 1000 * 1000 ?
                    String.format("%7.0f \nKB/s", value / 1000 + cmax / 1000) :
                    String.format("%7.0f \nMB/s", value / (1000 * 1000) + cmax / (1000 * 1000));
        }


    }

    //******************************************STATS end here**********************

    //****************************************** functions to check another app used mobile network start here********************

    private final class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Message 1 runs a lookup; any other code clears the pending lookup.
            if(1 == message.what){
                update();
            }else {
                stop();
            }
        }


        private void stop() {
            removeMessages(1);

        }
        /**
         * The re-post is the last step inside the try, so any exception silently ends the
         * one-second lookup loop.
         */
        private void update(){
            try {
                NetworkStatsHandler networkStatsHandler = new NetworkStatsHandler(ServiceSpeed.this);
                int uid = updateForegroundApp();

                today_wifi = networkStatsHandler.getAllWifi();
                today_mobile = networkStatsHandler.getAllMobile();
                // updateForegroundApp returns -1 when no app qualifies; otherwise the entry for
                // that uid is overwritten with its wifi plus mobile total.
                if(uid > 0) {
                    
                    appsData.put(uid, networkStatsHandler.getPackageWifi(uid) + networkStatsHandler.getPackageMobile(uid));
                }
                sendEmptyMessageDelayed(1, 1000);
            } catch (Exception e) {
            }
        }
    }
    
    

    /**
     * Scans the last five minutes of usage events for the newest MOVE_TO_FOREGROUND from another
     * package that is newer than lastEvent. Because lastEvent persists, the same app is returned
     * after its event leaves that window. It returns the app's uid, or -1 when no app qualifies,
     * Utils.hasInternet is false or the package lookup fails.
     */
    private int updateForegroundApp()
    {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);

        // Events of the past 5 minutes
        UsageEvents uEvents = usageStatsManager.queryEvents(System.currentTimeMillis() - 1000 * 60 * 5, System.currentTimeMillis());
        UsageEvents.Event currentEvent = new UsageEvents.Event();

        while (uEvents.hasNextEvent()) {
            if (uEvents.getNextEvent(currentEvent)) {
                if ((currentEvent.getTimeStamp() > lastEvent.getTimeStamp() && !currentEvent.getPackageName().equals(getPackageName()))) {
                    if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        lastEvent = currentEvent;
                        // getNextEvent fills the object it is given, so a fresh one is needed or
                        // later events would overwrite the saved lastEvent.
                        currentEvent = new UsageEvents.Event();
                    }
                }

            }
        }
        if (lastEvent.getPackageName() != null && Utils.hasInternet(lastEvent.getPackageName(), ServiceSpeed.this)) {
            // lastApp is rebuilt on every successful call, even for the same package.
            lastApp = new RawApp();
            lastApp.pkg = lastEvent.getPackageName();
            
            
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(lastEvent.getPackageName(), 0);
                                
                lastApp.icon = pInfo.applicationInfo.icon;

                lastApp.name = TextUtils.join(",", Utils.getApplicationNames(pInfo.applicationInfo.uid, ServiceSpeed.this));
                return pInfo.applicationInfo.uid;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        return -1;
    }
    //****************************************** functions to check another app used mobile network end here************************

    //******************************************functions to check wifi, mobile state start here*******************************

    private void listenConnectivityChanges() {

        Log.i(TAG, "Starting listening to connectivity changes");
        IntentFilter ifConnectivity = new IntentFilter();
        ifConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Fallback path, also used below API 23; its receiver posts the same start or stop
        // messages.
        registerReceiver(connectivityChangedReceiver, ifConnectivity);
        registeredConnectivityChanged = true;
    }
    private BroadcastReceiver interactiveStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received " + intent);
            // Queues start or stop by the current interactive state, so SCREEN_ON and SCREEN_OFF
            // share one path.
            if (Utils.isInteractive(ServiceSpeed.this)) {
                statsHandler.sendEmptyMessage( MSG_STATS_START);

            } else {
                statsHandler.sendEmptyMessage( MSG_STATS_STOP);

            }
        }
    };


    private BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignore VPN connectivity changes
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ||
                    intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY)
                            != ConnectivityManager.TYPE_VPN) {
                Log.i(TAG, "Received " + intent);
                // Outside VPN changes, a connectivity change restarts or stops the session just
                // like a screen change does.
                if (Utils.isInteractive(ServiceSpeed.this)) {
                    statsHandler.sendEmptyMessage( MSG_STATS_START);

                } else {
                    statsHandler.sendEmptyMessage( MSG_STATS_STOP);

                }
            }
        }
    };

    private BroadcastReceiver idleStateReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Received " + intent);
            // Only logs the idle state; sampling is left as it is.
            PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
            Log.i(TAG, "device idle=" + pm.isDeviceIdleMode());
        }
    };



    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void listenNetworkChanges() {
        Log.i(TAG, "Starting listening to network changes");
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    statsHandler.type = ConnectivityManager.TYPE_WIFI;
                else
                    statsHandler.type = ConnectivityManager.TYPE_MOBILE;
                if (Utils.isInteractive(ServiceSpeed.this)) {
                    statsHandler.sendEmptyMessage( MSG_STATS_START);

                } else {
                    statsHandler.sendEmptyMessage( MSG_STATS_STOP);

                }

            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ServiceSpeed.this);
               
                if(prefs.getBoolean("reload_onconnectivity", false))
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        statsHandler.removeMessages(MSG_STATS_UPDATE);
                        statsHandler.sendEmptyMessage(MSG_STATS_START);
                    }
            }
            
                       
            @Override
            public void onLost(Network network) {
                statsHandler.sendEmptyMessage( MSG_STATS_STOP);
            }
        };
        cm.registerNetworkCallback(builder.build(), networkCallback);
        // Assigned only after registration succeeds, so a failed registration leaves the field
        // null.
        this.networkCallback = networkCallback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unlistenNetworkChanges() {
        // Nothing was registered when the broadcast receiver was used instead
        if (networkCallback == null)
            return;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
    }

    //******************************************functions to check wifi, mobile state end here*******************************

    public static int dips2pixels(int dips, Context context) {
        // Rounds dips times density plus 0.5; for example, 96 dp at density 3 gives round(288.5) =
        // 289 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.round(dips * scale + 0.5f);
    }

    public static void stop(String reason, Context context, boolean clear) {
        Intent intent = new Intent(context, ServiceSpeed.class);
        // Stopping runs onDestroy, which quits both threads and removes every listener.
        context.stopService(intent);
    }


    public static void start(String reason, Context context) {

        Intent intent = new Intent(context, ServiceSpeed.class);

        // On Android 8 and later this uses startForegroundService, which onCreate satisfies by
        // calling startForeground.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Builds the idle notification shown before the first tick and after STOP; from Lollipop on it
     * uses secret visibility and minimum priority, and from Android 7 on only a title is set.
     */
    private Notification getWaitingNotification() {
        Intent main = new Intent(this, ActivityMain.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);

        Notification.Builder notificationBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(ServiceSpeed.this, "notify");
        } else {
            notificationBuilder = new Notification.Builder(ServiceSpeed.this);
        }
        notificationBuilder.setSmallIcon(R.drawable.is_stat_speed)
                .setContentIntent(pi)
                .setColor(tv.data)
                .setOngoing(true)
                .setAutoCancel(false)
        ;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setContentTitle(getString(R.string.access_role_offline));
        } else {
            notificationBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.access_role_offline));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory(Notification.CATEGORY_STATUS)

                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setPriority(Notification.PRIORITY_MIN);
        }
        return notificationBuilder.build();
    }
}
