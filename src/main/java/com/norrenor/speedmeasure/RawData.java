/*
 * Per-day traffic record filled by getData, with separate mobile, Wi-Fi and tethering totals plus
 * per-uid bytes.
 */
package com.norrenor.speedmeasure;

import java.util.HashMap;
import java.util.Map;

public class RawData {
    public long date;
    public long mobile;
    public long wifi;
    public long tether;
    /**
     * Created eagerly so getData can add uids without a null check.
     */
    public Map<Integer, Long> apps = new HashMap<>();
}
