/*
 * Reads Android network usage history through NetworkStatsManager and turns it into byte totals
 * for mobile and Wi-Fi traffic, for the whole device, per uid and per local calendar day. The
 * constructor captures the stats service and the SIM subscriber id once; every mobile query passes
 * that id, while every Wi-Fi query passes an empty string. Most methods open a NetworkStats
 * cursor, walk its buckets adding received plus sent bytes, then close it. getUsage also stores
 * its per-uid totals in a static map shared by all instances, which getAppUsageDaily and
 * getTetheredMobile read afterwards, so those two return -1 for any uid the last successful
 * getUsage did not see.
 */
package com.norrenor.speedmeasure;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NetworkStatsManager exists from API 23; the annotation only silences lint, so callers must check
 * the platform version before constructing this class.
 */
@TargetApi(Build.VERSION_CODES.M)
public class NetworkStatsHandler {
    private static final String TAG = "NetworkStatsHandler";
    private NetworkStatsManager networkStatsManager;
    /**
     * Subscriber id of the active SIM, read once in the constructor and passed to every mobile
     * query so results are scoped to that subscriber.
     */
    private String subscriberId;
    /**
     * Per-uid mobile byte totals from the most recent successful getUsage call; being static, it
     * is shared by every instance and replaced whole rather than merged.
     */
    private static Map<Integer, Long> map = new HashMap<>();

    public NetworkStatsHandler(Context context) throws SecurityException {

        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

        try {
            // getSubscriberId needs a phone-state permission; the SecurityException is rethrown
            // unchanged, so construction fails instead of leaving subscriberId unset.
            subscriberId = telephonyManager.getSubscriberId();
        } catch (SecurityException e) {
            throw e;
        }
    }

    /**
     * Device-wide mobile bytes received from startDate until now, taken from a single summary
     * bucket; -1 marks a failed query, so it is not confused with zero traffic.
     */
    public long getAllRxBytesMobile(long startDate) {
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, startDate, System.currentTimeMillis());
        } catch (Exception e) {
            return -1L;
        }
        return bucket.getRxBytes();
    }

    /**
     * Same device summary as getAllRxBytesMobile, but returns sent bytes; -1 on failure.
     */
    public long getAllTxBytesMobile(long startDate) {
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberId, startDate, System.currentTimeMillis());
        } catch (Exception e) {
            return -1L;
        }
        return bucket.getTxBytes();
    }

    public long getAllRxBytesWifi(long startDate) {

        NetworkStats.Bucket bucket;
        try {
            // Wi-Fi has no subscriber, so an empty id is passed, as in every Wi-Fi query here.
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", startDate, System.currentTimeMillis());
        } catch (Exception e) {
            return -1L;
        }

        return bucket.getRxBytes();
    }

    public long getAllTxBytesWifi(long startDate) {
        NetworkStats.Bucket bucket;
        try {
            bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_WIFI, "", startDate, System.currentTimeMillis());
        } catch (Exception e) {
            return -1L;
        }
        return bucket.getTxBytes();
    }

    /**
     * Today's Wi-Fi bytes in both directions since local midnight; each half returns -1 on
     * failure, so a call where both queries fail yields -2.
     */
    public long getAllWifi() {
        return getAllRxBytesWifi(getDay(System.currentTimeMillis())) + getAllTxBytesWifi(getDay(System.currentTimeMillis()));
    }

    public long getAllMobile() {
        return getAllTxBytesMobile(getDay(System.currentTimeMillis())) + getAllRxBytesMobile(getDay(System.currentTimeMillis()));
    }

    /**
     * Adds up today's mobile bytes for all uids and for the given uid in one pass and returns
     * {all, uid}; on failure it returns an empty array, so callers must check the length before
     * indexing.
     */
    public long[] getTodayMobile(int uid) {
        NetworkStats networkStats;
        long allData = 0;
        long uidData = 0;
        try {
            // queryDetails yields buckets split by uid and time interval, starting from local
            // midnight today.
            networkStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_MOBILE, subscriberId, getDay(System.currentTimeMillis()), System.currentTimeMillis());

            // One Bucket is refilled in place by getNextBucket on each step, which works here
            // because only its byte counts are read before the next fill.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // The loop also stops if getNextBucket reports that it could not fill the bucket.
            while (networkStats.hasNextBucket() && networkStats.getNextBucket(bucket)) {
                allData += (bucket.getRxBytes() + bucket.getTxBytes());
                if (bucket.getUid() == uid) {
                    uidData += (bucket.getRxBytes() + bucket.getTxBytes());
                }
            }
        } catch (Exception e) {
            return new long[0];
        }
        networkStats.close();
        return new long[]{allData, uidData};
    }

    /**
     * Wi-Fi counterpart of getTodayMobile, with the same {all, uid} result and an empty array on
     * failure.
     */
    public long[] getTodayWifi(int uid) {
        NetworkStats networkStats;
        long allData = 0;
        long uidData = 0;
        try {
            networkStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_WIFI, "", getDay(System.currentTimeMillis()), System.currentTimeMillis());

            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket() && networkStats.getNextBucket(bucket)) {
                allData += (bucket.getRxBytes() + bucket.getTxBytes());
                if (bucket.getUid() == uid) {
                    uidData += (bucket.getRxBytes() + bucket.getTxBytes());
                }
            }
        } catch (Exception e) {
            return new long[0];
        }
        networkStats.close();
        return new long[]{allData, uidData};
    }

    /**
     * Today's mobile bytes in both directions for one uid, using the per-uid query so no filtering
     * is needed; -1 on failure and 0 when the uid had no traffic.
     */
    public long getPackageMobile(int uid) {
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId,
                    getDay(System.currentTimeMillis()), System.currentTimeMillis(), uid);
        } catch (Exception e) {
            return -1L;
        }
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long data = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            data += (bucket.getRxBytes() + bucket.getTxBytes());
        }
        networkStats.close();
        return data;

    }

    /**
     * Wi-Fi counterpart of getPackageMobile, with -1 on failure.
     */
    public long getPackageWifi(int uid) {
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "",
                    getDay(System.currentTimeMillis()), System.currentTimeMillis(), uid);
        } catch (Exception e) {
            return -1L;
        }
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long data = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            data += (bucket.getRxBytes() + bucket.getTxBytes());
        }
        networkStats.close();
        return data;
    }

    /**
     * Collects the summary buckets for the chosen network from startTime to now; a RemoteException
     * from the query leaves the list empty, and the elapsed time is written to the debug log.
     */
    public List<NetworkStats.Bucket> getApps(boolean isMobile, long startTime) {
        NetworkStats networkStats;
        List<NetworkStats.Bucket> buckets = new ArrayList<>();
        int count = 0;
        long before = System.currentTimeMillis();
        try {
            networkStats = networkStatsManager.querySummary(isMobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, isMobile ? subscriberId : "", startTime, System.currentTimeMillis());
            while (networkStats.hasNextBucket()) {
                // A fresh Bucket is needed on each step because the list keeps references; reusing
                // one would leave every entry holding the last bucket's values.
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                networkStats.getNextBucket(bucket);
                buckets.add(bucket);
                count++;
            }
            networkStats.close();
        } catch (RemoteException e) {
        }
        long after = System.currentTimeMillis();
        // Elapsed milliseconds divided by 1E3 gives seconds, e.g. 1234 ms is logged as 1.234.
        Log.d(TAG, String.format("getApps return %d buckets for %7.3f", count, (after - before) / 1E3f));
        return buckets;
    }

    /**
     * Looks up the uid in the map saved by the last successful getUsage; -1 when the uid is absent
     * or getUsage has not yet succeeded.
     */
    public long getAppUsageDaily(int uid) {
        if (map.containsKey(uid)) {
            return map.get(uid);
        }
        return -1;
    }

    /**
     * Adds up mobile bytes per uid over the interval, saves the result as the shared map and
     * returns it; a failed query returns null and keeps the previous map.
     */
    public Map<Integer, Long> getUsage(long startTime, long endTime) {
        Map<Integer, Long> uidData = new HashMap<>();
        // Key Integer.MAX_VALUE holds the time of this call rather than a byte count, so code
        // iterating the map must skip it.
        uidData.put(Integer.MAX_VALUE, System.currentTimeMillis());
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId,
                    startTime, endTime);
        } catch (Exception e) {
            return null;
        }

        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            // A uid can appear in several summary buckets, so totals accumulate; e.g. buckets of
            // 100 and 50 bytes for the same uid give 150.
            if (!uidData.containsKey(bucket.getUid())) {
                uidData.put(bucket.getUid(), 0L);
            }
            long data = uidData.get(bucket.getUid());
            data += (bucket.getRxBytes() + bucket.getTxBytes());
            uidData.put(bucket.getUid(), data);
        }
        networkStats.close();
        // Kept for getAppUsageDaily and getTetheredMobile.
        map = uidData;
        return uidData;
    }

    /**
     * Total mobile bytes over the interval across all uids; a failed query returns 0, which cannot
     * be told apart from no traffic.
     */
    public long getUsageWithin(long startTime, long endTime) {
        long allData = 0;
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId,
                    startTime, endTime);
        } catch (Exception e) {
            return 0;
        }

        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            allData += (bucket.getRxBytes() + bucket.getTxBytes());
        }
        networkStats.close();
        return allData;
    }

    /**
     * Same summary as the other overload, but counts only buckets of the given uid; also returns 0
     * on failure.
     */
    public long getUsageWithin(int uid, long startTime, long endTime) {
        long uidData = 0;
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId,
                    startTime, endTime);
        } catch (Exception e) {
            return 0;
        }

        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            if (bucket.getUid() == uid) {
                uidData += (bucket.getRxBytes() + bucket.getTxBytes());
            }
        }
        networkStats.close();
        return uidData;
    }

    /**
     * Lifetime mobile bytes since the epoch: element 0 is all traffic and element 1 the share from
     * uids in the list; {-1, -1} on failure.
     */
    public long[] getSavedMobile(List<Integer> uids) {
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, 0, System.currentTimeMillis());
        } catch (Exception e) {
            return new long[]{-1L, -1L};
        }

        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long uidData = 0;
        long allData = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            // List.contains boxes the uid and compares with equals, so duplicate uids in the list
            // do not double-count a bucket.
            if (uids.contains(bucket.getUid())) {
                uidData += (bucket.getTxBytes() + bucket.getRxBytes());
            }
            allData += (bucket.getTxBytes() + bucket.getRxBytes());
        }
        networkStats.close();
        return new long[]{allData, uidData};
    }

    /**
     * Reads the tethering uid's entry, as getData counts it; -1 means no entry in the shared map.
     */
    public long getTetheredMobile() {
        // The map is filled only by getUsage, so this value covers just the mobile interval of
        // that last call.
        if (map.containsKey(NetworkStats.Bucket.UID_TETHERING)) {
            return map.get(NetworkStats.Bucket.UID_TETHERING);
        }
        return -1;
    }

    /**
     * Lifetime mobile bytes sent by one uid, queried from the epoch to now; -1 on failure.
     */
    public long getPackageTxBytesMobile(int uid) {
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, subscriberId,
                    0, System.currentTimeMillis(), uid);
        } catch (Exception e) {
            return -1L;
        }
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long data = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            data += bucket.getTxBytes();
        }
        networkStats.close();
        return data;

    }

    /**
     * Lifetime Wi-Fi bytes received by one uid, queried from the epoch to now; -1 on failure.
     */
    public long getPackageRxBytesWifi(int uid) {
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "",
                    0, System.currentTimeMillis(), uid);
        } catch (Exception e) {
            return -1L;
        }
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long data = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            data += bucket.getRxBytes();
        }
        networkStats.close();
        return data;

    }

    /**
     * Lifetime Wi-Fi bytes sent by one uid, queried from the epoch to now; -1 on failure.
     */
    public long getPackageTxBytesWifi(int uid) {
        NetworkStats networkStats;
        try {
            networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "",
                    0, System.currentTimeMillis(), uid);
        } catch (Exception e) {
            return -1L;
        }
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long data = 0;

        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            data += bucket.getTxBytes();
        }
        networkStats.close();
        return data;

    }

    /**
     * Builds a per-day history from the epoch to now, keyed by local midnight: a Wi-Fi pass and
     * then a mobile pass add into the same RawData for each day, so apps holds each uid's combined
     * Wi-Fi and mobile bytes while wifi and mobile stay separate totals.
     */
    public Map<Long, RawData> getData() {
        Map<Long, RawData> days = new HashMap<>();

        try {

            NetworkStats networkStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_WIFI,
                    "",
                    0,
                    System.currentTimeMillis());

            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                // The day comes from the bucket's end time, so a bucket spanning midnight is
                // counted wholly toward the later day.
                long day = getDay(bucket.getEndTimeStamp());
                // The new RawData is stored only when the day is not yet present; otherwise the
                // existing object is updated in place, so the put at the end of the loop
                // re-inserts the same object.
                RawData data = new RawData();
                if (!days.containsKey(day)) {
                    days.put(day, data);
                } else {
                    data = days.get(day);
                }
                data.date = day;
                if (!data.apps.containsKey(bucket.getUid())) {
                    data.apps.put(bucket.getUid(), 0L);
                }
                data.apps.put(bucket.getUid(), data.apps.get(bucket.getUid()) + bucket.getRxBytes() + bucket.getTxBytes());
                data.wifi += (bucket.getRxBytes() + bucket.getTxBytes());
                // Tethered traffic is also counted under its own uid in apps and in wifi or
                // mobile, so tether is a part of those totals, not an addition to them.
                if (bucket.getUid() == NetworkStats.Bucket.UID_TETHERING) {
                    data.tether += (bucket.getRxBytes() + bucket.getTxBytes());
                }
                days.put(day, data);
            }

            networkStats.close();

            // Reuses the days map, so mobile buckets land in the same RawData objects the Wi-Fi
            // pass created.
            networkStats = networkStatsManager.queryDetails(ConnectivityManager.TYPE_MOBILE,
                    subscriberId,
                    0,
                    System.currentTimeMillis());

            bucket = new NetworkStats.Bucket();
            while (networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                long day = getDay(bucket.getEndTimeStamp());
                RawData data = new RawData();
                if (!days.containsKey(day)) {
                    days.put(day, data);
                } else {
                    data = days.get(day);
                }
                data.date = day;
                data.mobile += (bucket.getRxBytes() + bucket.getTxBytes());
                if (!data.apps.containsKey(bucket.getUid())) {
                    data.apps.put(bucket.getUid(), 0L);
                }
                data.apps.put(bucket.getUid(), data.apps.get(bucket.getUid()) + bucket.getRxBytes() + bucket.getTxBytes());
                if (bucket.getUid() == NetworkStats.Bucket.UID_TETHERING) {
                    data.tether += (bucket.getRxBytes() + bucket.getTxBytes());
                }
                days.put(day, data);
            }
            networkStats.close();
        } catch (RemoteException e) {
            // A RemoteException in either pass returns whatever days were gathered so far, e.g.
            // Wi-Fi data only if the mobile query fails.
            e.printStackTrace();
        }

        return days;
    }

    /**
     * Truncates a timestamp to midnight in the device's default time zone; e.g. 14:30:12.345 local
     * time becomes 00:00:00.000 on the same date.
     */
    static long getDay(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);

        // All four fields are cleared so any two times on the same local day produce equal values
        // and therefore the same map key.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        return calendar.getTimeInMillis();
    }
}
