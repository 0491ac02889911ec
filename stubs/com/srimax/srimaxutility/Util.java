// Stand-in for the maker's utility library (not on any registry): time arithmetic and delayed work on the main thread.
package com.srimax.srimaxutility;

import android.os.Handler;
import android.os.Looper;

public class Util {

    public static long numberOfSeconds(long from, long to) {
        return (to - from) / 1000;
    }

    public static void postRunnable(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
