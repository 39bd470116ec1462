/*
 * Keeps at most one partial CPU wake lock in a static field. acquireCpuWakeLock creates it and
 * takes it with a 10-second timeout. releaseCpuLock lets it go and clears the field, so the next
 * acquire makes a new lock.
 */
package com.belrovel.shopcareap.opencard.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * A short CPU wake lock, so that a notification's work ends before the device sleeps again.
 */
public class WakeLock {

    private static final long TIMEOUT_MILLIS = 10000L;

    private static PowerManager.WakeLock sCpuWakeLock = null;

    public static void acquireCpuWakeLock(Context context) {
        // Until releaseCpuLock clears the field, later calls do nothing, even after the timeout
        // has let the lock go.
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "opencard:cpu");
        sCpuWakeLock.acquire(TIMEOUT_MILLIS);
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            // The timeout may already have released the lock, and releasing a lock that isn't held
            // throws.
            if (sCpuWakeLock.isHeld()) {
                sCpuWakeLock.release();
            }
            sCpuWakeLock = null;
        }
    }
}
