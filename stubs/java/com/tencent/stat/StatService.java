/*
 * Stand-in for the MTA analytics SDK (com.tencent.stat.StatService), which is not served:
 * it only logs each custom event instead of sending it.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class StatService {

    public static void trackCustomEvent(Context context, String eventId, String... args) {
        Log.i("StatService", "trackCustomEvent " + eventId + " " + Arrays.toString(args));
    }
}
