/*
 * Any sku never stored as true in the private "IAB" preferences file reads as not purchased.
 */
package com.norrenor.speedmeasure;

import android.content.Context;

/**
 * Stand-in for in-app billing, a service these machines lack. It answers unpaid: a purchase counts
 * only when recorded in the "IAB" preferences file under its sku, which nothing in the app writes;
 * only a test's own call records one.
 */
public class IAB {

    public static boolean isPurchased(String sku, Context context) {
        return context.getSharedPreferences("IAB", Context.MODE_PRIVATE).getBoolean(sku, false);
    }
}
