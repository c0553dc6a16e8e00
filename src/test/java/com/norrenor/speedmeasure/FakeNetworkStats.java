/*
 * Robolectric test double for network statistics. install wires a NetworkStatsManager to a proxy
 * service, and each openSession call on that service returns a session proxy. The session answers
 * summary, uid and history queries from the rows added so far, building each answer anew, so rows
 * added after install appear in later queries. The failing flag is read on every service call, so
 * a test can set it at any point.
 */
package com.norrenor.speedmeasure;

import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Test helper standing in for the device's network statistics service, which Robolectric lacks.
 * It serves only the rows a test adds, each one hour long, as summaries and as per-uid history.
 */
final class FakeNetworkStats {
    static final long HOUR = 60 * 60 * 1000L;
    /**
     * Compared with the template's match rule; any other rule selects the rows stored as not
     * mobile.
     */
    private static final int MATCH_MOBILE = 1;

    /** Each row: {mobile ? 1 : 0, uid, start, rx, tx}. */
    private final List<long[]> rows = new ArrayList<>();
    /** When set, opening a session fails as it does without usage access. */
    boolean failing;

    static FakeNetworkStats install(Context context) {
        FakeNetworkStats fake = new FakeNetworkStats();
        INetworkStatsService service = proxy(INetworkStatsService.class, (method, args) -> {
            if (fake.failing)
                throw new SecurityException("no usage access");
            // Every other service method returns null, so only session-based queries have data.
            return method.getName().startsWith("openSession") ? proxy(INetworkStatsSession.class, fake::session) : null;
        });
        ShadowContextImpl shadow = Shadow.extract(context);
        // Replaces the service on this context's shadow, so getSystemService on this context
        // returns a manager backed by the fake.
        shadow.setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(context, service));
        return fake;
    }

    FakeNetworkStats add(boolean mobile, int uid, long start, long rx, long tx) {
        rows.add(new long[]{mobile ? 1 : 0, uid, start, rx, tx});
        return this;
    }

    private Object session(Method method, Object[] args) {
        switch (method.getName()) {
            case "getDeviceSummaryForNetwork":
            case "getSummaryForAllUid": {
                NetworkStats stats = new NetworkStats(0, 1);
                for (long[] row : matching((NetworkTemplate) args[0], null, (long) args[1], (long) args[2]))
                    stats = stats.insertEntry("test", (int) row[1], 0, 0, row[3], 1, row[4], 1, 0);
                return stats;
            }
            case "getRelevantUids":
                // Every uid that has a row, whatever its network or time.
                return rows.stream().mapToInt(row -> (int) row[1]).distinct().toArray();
            case "getHistoryIntervalForUid": {
                NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(HOUR, 10);
                // The uid and the range are read from positions 1, 5 and 6 of this call's
                // arguments.
                for (long[] row : matching((NetworkTemplate) args[0], (Integer) args[1], (long) args[5], (long) args[6]))
                    history.addEntry(new NetworkStatsHistory.Entry(row[2], HOUR, row[3], 1, row[4], 1, 0));
                return history.build();
            }
            default:
                return null;
        }
    }

    private List<long[]> matching(NetworkTemplate template, Integer uid, long start, long end) {
        long mobile = template.getMatchRule() == MATCH_MOBILE ? 1 : 0;
        List<long[]> found = new ArrayList<>();
        for (long[] row : rows)
            if (row[0] == mobile && (uid == null || row[1] == uid) && row[2] < end && row[2] + HOUR > start)
                found.add(row);
        // Sorted by start time; rows with equal starts keep their insertion order because
        // List.sort is stable.
        found.sort(Comparator.comparingLong(row -> row[2]));
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> method.getName().equals("asBinder") ? null : handler.answer(method, args));
    }

    private interface Handler {
        Object answer(Method method, Object[] args) throws Exception;
    }
}
