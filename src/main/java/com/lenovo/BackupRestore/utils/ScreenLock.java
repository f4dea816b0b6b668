/*
 * Keeps one partial wake lock for the whole process, so the CPU stays awake while the screen may
 * be off; instance() lazily creates the shared object, and both lock calls work on it.
 */
package com.lenovo.BackupRestore.utils;

import android.content.Context;
import android.os.PowerManager;

public class ScreenLock {
    private static ScreenLock sInstance;
    private PowerManager.WakeLock mWakeLock;

    public static synchronized ScreenLock instance() {
        if (sInstance == null) {
            sInstance = new ScreenLock();
        }
        return sInstance;
    }

    public synchronized void acquireWakeLock(Context context) {
        // Only the first call creates and acquires the lock, so repeated acquires are undone by a
        // single release.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackupRestore:ScreenLock");
            mWakeLock.acquire();
        }
    }

    public synchronized void releaseWakeLock() {
        if (mWakeLock != null) {
            // Releasing a lock that is not held throws, hence the check; clearing the field lets
            // the next acquire build a fresh lock.
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            mWakeLock = null;
        }
    }
}
