/*
 * Keeps one shared listener list on the instance that getInstance creates, and sends each mount or
 * unmount broadcast out to it. Registration and removal lock the list. Notification copies the
 * list under the lock and calls the listeners outside it, so a listener can unregister itself
 * during its callback without disturbing the loop.
 */
package com.lenovo.BackupRestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.BackupRestore.utils.MyLogger;

import java.util.ArrayList;

/**
 * Hears the card mount and unmount broadcasts (declared in the manifest) and tells the listeners
 * of the process-wide instance. The system creates a new receiver object for each broadcast, so
 * every object forwards to the one getInstance() returns.
 */
public class SDCardReceiver extends BroadcastReceiver {
    private static final String CLASS_TAG = "BackupRestore/SDCardReceiver";
    private static SDCardReceiver sInstance;
    private ArrayList<OnSDCardStatusChangedListener> mListenerList = new ArrayList<OnSDCardStatusChangedListener>();

    public interface OnSDCardStatusChangedListener {
        void onSDCardStatusChanged(boolean mount);

        void onSystemRoot();
    }

    public static synchronized SDCardReceiver getInstance() {
        if (sInstance == null) {
            sInstance = new SDCardReceiver();
        }
        return sInstance;
    }

    public void registerOnSDCardChangedListener(OnSDCardStatusChangedListener listener) {
        synchronized (mListenerList) {
            // A listener already present is not added again, so registering twice still gives one
            // callback per broadcast.
            if (!mListenerList.contains(listener)) {
                mListenerList.add(listener);
            }
        }
    }

    public void unRegisterOnSDCardChangedListener(OnSDCardStatusChangedListener listener) {
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        MyLogger.logD(CLASS_TAG, "onReceive: " + action);
        // Any action other than ACTION_MEDIA_MOUNTED, such as an unmount or eject, is passed on as
        // unmounted (false).
        boolean mount = Intent.ACTION_MEDIA_MOUNTED.equals(action);
        getInstance().notifySDCardStatusChanged(mount);
    }

    private void notifySDCardStatusChanged(boolean mount) {
        ArrayList<OnSDCardStatusChangedListener> listeners;
        synchronized (mListenerList) {
            // The copy is the snapshot the loop walks, so a registration made during a callback
            // takes effect from the next broadcast.
            listeners = new ArrayList<OnSDCardStatusChangedListener>(mListenerList);
        }
        for (OnSDCardStatusChangedListener listener : listeners) {
            listener.onSDCardStatusChanged(mount);
        }
    }
}
