/*
 * Checks NetworkStatsHandler's totals, per-app figures, bucket lists, usage map and day grouping
 * against six fixed rows served by FakeNetworkStats. A last test checks what each method returns
 * once the session fails. Every expected number is a sum of receive and send bytes from those
 * rows.
 */
package com.norrenor.speedmeasure;

import static com.norrenor.speedmeasure.FakeNetworkStats.HOUR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.usage.NetworkStats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatsHandlerTest {
    private static final int APP = 10001;
    private static final int OTHER = 10002;
    private static final int TETHERING = -5;

    private final long today = NetworkStatsHandler.getDay(System.currentTimeMillis());
    /**
     * Five hours before the local day's start, so these rows and their one-hour span fall on the
     * previous day.
     */
    private final long yesterday = today - 5 * HOUR;
    private FakeNetworkStats stats;
    private NetworkStatsHandler handler;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        stats = FakeNetworkStats.install(app.getBaseContext())
                .add(false, APP, today, 100, 20)
                .add(false, OTHER, today, 5, 1)
                .add(false, APP, yesterday, 1000, 2000)
                .add(true, APP, today, 300, 40)
                .add(true, TETHERING, today, 7, 3)
                .add(true, APP, yesterday, 60, 4);
        handler = new NetworkStatsHandler(app);
    }

    @Test
    public void deviceTotalsAddReceiveAndSendSinceTheStart() {
        // Wi-Fi today: APP's 100+20 plus OTHER's 5+1 gives 126. Mobile today: 300+40+7+3 gives
        // 350.
        assertEquals(126, handler.getAllWifi());
        assertEquals(350, handler.getAllMobile());
        // Receive bytes only, counted from yesterday: 100+5+1000 gives 1105. The next three count
        // from 0 and take both days.
        assertEquals(1105, handler.getAllRxBytesWifi(yesterday));
        assertEquals(2021, handler.getAllTxBytesWifi(0));
        assertEquals(367, handler.getAllRxBytesMobile(0));
        assertEquals(47, handler.getAllTxBytesMobile(0));
    }

    @Test
    public void oneAppTodayAndOverItsHistory() {
        // First the device's mobile total for today, then APP's own 300+40.
        assertArrayEquals(new long[]{350, 340}, handler.getTodayMobile(APP));
        assertArrayEquals(new long[]{126, 6}, handler.getTodayWifi(OTHER));
        // 340 and 120 are APP's rows for today only; yesterday's rows are not added.
        assertEquals(340, handler.getPackageMobile(APP));
        assertEquals(120, handler.getPackageWifi(APP));

        // These take both days: 40+4 sent on mobile, 100+1000 received on Wi-Fi and 20+2000 sent
        // on Wi-Fi.
        assertEquals(44, handler.getPackageTxBytesMobile(APP));
        assertEquals(1100, handler.getPackageRxBytesWifi(APP));
        assertEquals(2020, handler.getPackageTxBytesWifi(APP));
    }

    @Test
    public void getAppsGivesOneBucketPerRowWithItsOwnValues() {
        // Yesterday's APP row ends four hours before today and is left out, leaving the two rows
        // for today in insertion order.
        List<NetworkStats.Bucket> buckets = handler.getApps(false, today);
        assertEquals(2, buckets.size());
        assertEquals(APP, buckets.get(0).getUid());
        assertEquals(100, buckets.get(0).getRxBytes());
        assertEquals(OTHER, buckets.get(1).getUid());
        assertEquals(5, buckets.get(1).getRxBytes());
    }

    @Test
    public void usageInARangeFillsTheSharedMap() {
        Map<Integer, Long> usage = handler.getUsage(0, System.currentTimeMillis());
        // APP's mobile traffic over both days: 300+40+60+4 gives 404.
        assertEquals(Long.valueOf(404), usage.get(APP));
        assertEquals(3, usage.size());
        assertEquals(404, handler.getAppUsageDaily(APP));
        // The tethering uid's mobile row, 7+3.
        assertEquals(10, handler.getTetheredMobile());
        assertEquals(-1, handler.getAppUsageDaily(OTHER));

        assertEquals(350, handler.getUsageWithin(today, System.currentTimeMillis()));
        // Ending the range at today's start drops today's row, so only yesterday's 60+4 remains.
        assertEquals(64, handler.getUsageWithin(APP, 0, today));
        // 414 is all mobile traffic, 404 for APP plus 10 tethered; the second value is the
        // tethering uid's 10.
        assertArrayEquals(new long[]{414, 10}, handler.getSavedMobile(List.of(TETHERING)));
    }

    @Test
    public void dailyHistoryGroupsByLocalDayOfEachBucketsEnd() {
        Map<Long, RawData> days = handler.getData();
        assertEquals(2, days.size());
        RawData day = days.get(today);
        assertEquals(126, day.wifi);
        assertEquals(350, day.mobile);
        assertEquals(10, day.tether);
        // 460 adds APP's two networks for today, 120+340.
        assertEquals(Long.valueOf(460), day.apps.get(APP));
        RawData before = days.get(NetworkStatsHandler.getDay(yesterday));
        // Yesterday's Wi-Fi row, 1000+2000, and its mobile row, 60+4.
        assertEquals(3000, before.wifi);
        assertEquals(64, before.mobile);
    }

    @Test
    public void failingQueriesGiveEachMethodsSentinel() {
        // From here every service call throws SecurityException.
        stats.failing = true;
        assertEquals(-1, handler.getAllRxBytesWifi(0));
        assertEquals(0, handler.getTodayMobile(APP).length);
        assertEquals(-1, handler.getPackageWifi(APP));
        assertNull(handler.getUsage(0, System.currentTimeMillis()));
        assertEquals(0, handler.getUsageWithin(0, System.currentTimeMillis()));
        assertArrayEquals(new long[]{-1, -1}, handler.getSavedMobile(List.of(APP)));
    }
}
