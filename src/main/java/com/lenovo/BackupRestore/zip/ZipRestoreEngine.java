/*
 * Restores the modules a user picked from a backup folder, on a background thread. The caller
 * picks modules through setRestoreModelList or the two-argument startRestore. setupComposer turns
 * each module value into one composer, which receives the shared reporter and folder path.
 * RestoreThread then runs the composers one after another, restoring one entity at a time. pause,
 * continueRestore and cancel steer that thread through flags and mLock, which it shares with them,
 * and the listener gets the outcome once the last composer has ended.
 */
package com.lenovo.BackupRestore.zip;

import android.content.Context;

import com.lenovo.BackupRestore.ProgressReporter;
import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.modules.AppRestoreComposer;
import com.lenovo.BackupRestore.modules.CalendarRestoreComposer;
import com.lenovo.BackupRestore.modules.ContactRestoreComposer;
import com.lenovo.BackupRestore.modules.MessageRestoreComposer;
import com.lenovo.BackupRestore.modules.MmsRestoreComposer;
import com.lenovo.BackupRestore.modules.MusicRestoreComposer;
import com.lenovo.BackupRestore.modules.NoteBookRestoreComposer;
import com.lenovo.BackupRestore.modules.OldSmsRestoreComposer;
import com.lenovo.BackupRestore.modules.PictureRestoreComposer;
import com.lenovo.BackupRestore.modules.SmsRestoreComposer;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;
import com.lenovo.BackupRestore.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Restore data from the zip file
 */
public class ZipRestoreEngine {
    private static final String CLASS_TAG = "BackupRestore/ZipRestoreEngine";

    /**
     * The single instance handed out by getInstance; it is created on the first call, and later
     * calls only swap its context and reporter.
     */
    private static ZipRestoreEngine sSelfInstance;

    /**
     * Passed to every composer constructor in setupComposer, so composers see the context that was
     * current when the restore started.
     */
    private Context mContext;

    /**
     * Composers built by setupComposer for the current run, in the order of the module list;
     * RestoreThread walks this list and cancel flags every entry.
     */
    private List<Composer> mComposerList;

    private ProgressReporter mReporter;

    /**
     * True from startRestore until RestoreThread has called onEnd on every composer; it goes false
     * just before the listener is called.
     */
    private boolean mIsRunning = false;
    /**
     * Read by RestoreThread before each entity; while it is true the thread waits on mLock.
     */
    private boolean mIsPause = false;
    /**
     * Monitor for the pause handshake: RestoreThread waits on it and continueRestore notifies it.
     */
    private Object mLock = new Object();

    private OnZipRestoreDoneListner mRestoreDoneListner;
    /**
     * Set only by cancel and cleared by reset; it makes RestoreThread report Cancel instead of
     * Success.
     */
    private boolean mIsCancel = false;

    private String mRestoreFolder;

    /**
     * Module values stored by setRestoreModelList for the one-argument startRestore.
     */
    ArrayList<Integer> mModuleList;

    public interface OnZipRestoreDoneListner {
        void onZipFinishRestore(RestoreResultType result);
    }

    /**
     * Takes effect between entities: the composer's current composeOneEntity finishes before the
     * thread blocks.
     */
    public void pause() {
        mIsPause = true;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public boolean isPaused() {
        return mIsPause;
    }

    /**
     * The flag is cleared and the notify sent while mLock is held, so the waiting thread wakes to
     * see mIsPause false and leaves its wait loop.
     */
    public void continueRestore() {
        if (mIsPause) {
            synchronized (mLock) {
                mIsPause = false;
                mLock.notify();
            }
        }
    }

    /**
     * Does nothing when no composers are set up. Otherwise every composer is flagged so the entity
     * loop and later composers stop, and continueRestore wakes a paused thread so it can see the
     * cancel instead of waiting.
     */
    public void cancel() {
        if (mComposerList != null && mComposerList.size() > 0) {
            Iterator<Composer> iter = mComposerList.iterator();
            while (iter.hasNext()) {
                iter.next().setCancel(true);
            }
            mIsCancel = true;
            continueRestore();
        }
    }

    public void setOnRestoreEndListner(OnZipRestoreDoneListner l) {
        mRestoreDoneListner = l;
    }

    /**
     * Save the module list user selected firstly
     * @param modelList
     */
    public void setRestoreModelList(ArrayList<Integer> modelList) {
        // Clears composers and the pause and cancel flags left by a previous run; the one-argument
        // startRestore does not reset, so this call has to come before it.
        reset();
        mModuleList = modelList;
    }
    /**
     * Name lists keyed by module type; a second call for the same type replaces the earlier list.
     */
    HashMap<Integer, ArrayList<String>> mParasMap = new  HashMap<Integer, ArrayList<String>>();
    public void setRestoreItemParam(int modelType,ArrayList<String> nameList) {
        mParasMap.put(modelType, nameList);
    }

    /**
     * Start restore directly use mModuleList
     * @param restoreFolderPath
     */
    public void startRestore(String restoreFolderPath) {
        // Needs a list stored by setRestoreModelList; a null path or an empty list starts nothing.
        if (restoreFolderPath != null && mModuleList.size() > 0) {
            // The folder is stored before setupComposer because the SMS choice and addComposer
            // both read mRestoreFolder.
            mRestoreFolder = restoreFolderPath;
            setupComposer(mModuleList);
            mIsRunning = true;
            new RestoreThread().start();
        }
    }

    /**
     * Start to restore the data from the file specified
     *
     * @param restoreFolderPath The file/folder path to store the data to restore
     * @param models The modules the user selected
     */
    public void startRestore(String restoreFolderPath, List<Integer> models) {
        // Resets first, so composers and flags from an earlier run don't carry into this one.
        reset();
        if (restoreFolderPath != null && models.size() > 0) {
            // Set the restore folder
            mRestoreFolder = restoreFolderPath;

            // Add the composer by models
            setupComposer(models);

            mIsRunning = true;
            new RestoreThread().start();
        }
    }

    /**
     * Add the composer into the restore composer list
     *
     * @param composer
     */
    private void addComposer(Composer composer) {
        if (composer != null) {
            composer.getModuleType();
            // Each composer gets the reporter and folder that are current at setup time.
            composer.setReporter(mReporter);
            composer.setParentFolderPath(mRestoreFolder);
            mComposerList.add(composer);
        }
    }

    public static synchronized ZipRestoreEngine getInstance(Context context, ProgressReporter reporter) {
        if (null == sSelfInstance) {
            sSelfInstance = new ZipRestoreEngine(context, reporter);
        } else {
            sSelfInstance.updateInfo(context, reporter);
        }

        return sSelfInstance;
    }

    private final void updateInfo(Context context, ProgressReporter reporter) {
        mContext = context;
        mReporter = reporter;
    }

    public ZipRestoreEngine(Context context, ProgressReporter reporter) {
        mContext = context;
        mReporter = reporter;
        mComposerList = new ArrayList<Composer>();
    }

    private void reset() {
        if (mComposerList != null) {
            mComposerList.clear();
        }
        mIsCancel = false;
        mIsPause = false;
    }

    /**
     * Each module value adds one composer, in list order. A value with no case adds nothing and
     * makes the result false, while the other values are still set up; for example [1, 3] adds
     * only the contact composer and returns false.
     */
    private boolean setupComposer(List<Integer> models) {
        boolean bSuccess = true;
        Iterator<Integer> iter = models.iterator();
        while (iter.hasNext()) {
            int model = iter.next();

            // Module type flags
            switch (model) {
                case 1:
                    ContactRestoreComposer contactComposer = new ContactRestoreComposer(
                            mContext);
                    addComposer(contactComposer);
                    break;

                case 2:
                    // Value 2 picks its composer from a FileUtils check on the restore folder:
                    // true selects SmsRestoreComposer and false selects OldSmsRestoreComposer.
                    if (true == FileUtils.isMtkOldSmsData(mRestoreFolder)) {
                        SmsRestoreComposer smsComposer = new SmsRestoreComposer(mContext);
                        addComposer(smsComposer);
                    } else {
                        OldSmsRestoreComposer oldSmsComposer = new OldSmsRestoreComposer(mContext);
                        addComposer(oldSmsComposer);
                    }
                    break;

                case 4:
                    MmsRestoreComposer mmsComposer = new MmsRestoreComposer(mContext);
                    addComposer(mmsComposer);
                    break;

                case 8:
                    CalendarRestoreComposer calendarComposer = new CalendarRestoreComposer(mContext);
                    addComposer(calendarComposer);
                    break;

                case 16:
                    AppRestoreComposer packageComposer = new AppRestoreComposer(mContext);
                    addComposer(packageComposer);
                    break;
                case 32:
                    PictureRestoreComposer pictureComposer = new PictureRestoreComposer(mContext);
                    addComposer(pictureComposer);
                    break;
                case 64:
                    // This composer also receives the folder path in its constructor, besides the
                    // one addComposer sets.
                    MessageRestoreComposer messageComposer = new MessageRestoreComposer(
                            mContext, mRestoreFolder);
                    addComposer(messageComposer);
                    break;
                case 128:
                    MusicRestoreComposer musicComposer = new MusicRestoreComposer(mContext);
                    addComposer(musicComposer);
                    break;
                case 256:
                    NoteBookRestoreComposer noteBookRestoreComposer = new NoteBookRestoreComposer(mContext);
                    addComposer(noteBookRestoreComposer);
                    break;

                default:
                    bSuccess = false;
                    break;
            }
        }
        return bSuccess;
    }

    /**
     * Runs on its own thread, so the listener callback also runs there rather than on the caller's
     * thread.
     */
    public class RestoreThread extends Thread {
        @Override
        public void run() {
            try {
                // Waits one second before the first composer starts.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Iterator<Composer> iter = mComposerList.iterator();
            while (iter.hasNext()) {
                Composer composer = iter.next();
                // A composer that is already cancelled skips init and onStart, but it still gets
                // the short sleep and onEnd below.
                if (!composer.isCancel()) {
                    composer.init();
                    composer.onStart();

                    // Each pass restores one entity; the loop ends when the composer runs out of
                    // entities or is cancelled.
                    while (!composer.isAfterLast() && !composer.isCancel()) {
                        if (mIsPause) {
                            synchronized (mLock) {
                                try {
                                    // Re-checked under the lock so a resume just before the wait is not lost.
                                    while (mIsPause) {
                                        mLock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // A cancel made during the pause restores nothing more.
                            if (composer.isCancel()) {
                                break;
                            }
                        }
                        composer.composeOneEntity();
                    }
                }

                // Short pause before finishing the composer
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // onEnd runs for every composer in the list, cancelled ones included.
                composer.onEnd();
            }

            mIsRunning = false;

            // The reported result is Cancel when cancel was called during the run, otherwise
            // Success.
            RestoreResultType result = RestoreResultType.Fail;
            if (mIsCancel) {
                result = RestoreResultType.Cancel;
            } else {
                result = RestoreResultType.Success;
            }

            if (mRestoreDoneListner != null) {
                mRestoreDoneListner.onZipFinishRestore(result);
            }
        }
    }
}
