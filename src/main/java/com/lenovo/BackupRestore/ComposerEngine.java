package com.lenovo.BackupRestore;

import android.content.Context;

import com.lenovo.BackupRestore.modules.Composer;
import com.lenovo.BackupRestore.utils.Constants.RestoreResultType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What BackupEngine and RestoreEngine share: the module list with its params, and a worker
 * thread that runs the composers one module after another, waiting while paused and stopping
 * on cancel.
 */
abstract class ComposerEngine {
    protected Context mContext;
    protected ProgressReporter mReporter;
    protected List<Composer> mComposerList = new ArrayList<Composer>();
    protected ArrayList<Integer> mModuleList;
    protected HashMap<Integer, ArrayList<String>> mParasMap = new HashMap<Integer, ArrayList<String>>();
    /** The folder the run writes to or reads from. */
    protected String mFolder;
    protected boolean mIsCancel = false;
    private boolean mIsRunning = false;
    private boolean mIsPause = false;
    /**
     * Guards the pause wait in runComposer; resume() notifies on it.
     */
    private Object mLock = new Object();
    /** Whether a composer cancelled before its turn still reports its end. */
    private final boolean mReportSkipped;

    ComposerEngine(Context context, ProgressReporter reporter, boolean reportSkipped) {
        mContext = context;
        mReporter = reporter;
        mReportSkipped = reportSkipped;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    public void pause() {
        mIsPause = true;
    }

    /**
     * Notifies only when paused, and under mLock, so a worker blocked in runComposer wakes and
     * reads the cleared flag.
     */
    protected void resume() {
        if (mIsPause) {
            synchronized (mLock) {
                mIsPause = false;
                mLock.notify();
            }
        }
    }

    /**
     * Flags every composer, then resumes so a paused worker wakes to see the cancel and does not
     * wait forever.
     */
    public void cancel() {
        mIsCancel = true;
        for (Composer composer : mComposerList) {
            composer.setCancel(true);
        }
        resume();
    }

    protected void addComposer(Composer composer, int model) {
        composer.setReporter(mReporter);
        composer.setParentFolderPath(mFolder);
        composer.setParams(mParasMap.get(model));
        mComposerList.add(composer);
    }

    /** Fills mComposerList from mModuleList. */
    protected abstract void setupComposer();

    /** Called on the worker thread once every composer has run. */
    protected abstract void onFinish(RestoreResultType result);

    /**
     * Each run starts clean: flags reset and the composer list is rebuilt by setupComposer before
     * the worker starts.
     */
    protected void start() {
        mIsCancel = false;
        mIsPause = false;
        mComposerList.clear();
        setupComposer();
        mIsRunning = true;
        new Thread() {
            @Override
            public void run() {
                // A composer cancelled before its turn is not run; with mReportSkipped it still
                // gets onEnd so its end is reported.
                for (Composer composer : mComposerList) {
                    if (!composer.isCancel()) {
                        runComposer(composer);
                    } else if (mReportSkipped) {
                        composer.onEnd();
                    }
                }
                RestoreResultType result = mIsCancel ? RestoreResultType.Cancel : RestoreResultType.Success;
                if (mIsCancel) {
                    onCancelled();
                }
                // Cleared before onFinish, so isRunning() already reads false inside it.
                mIsRunning = false;
                onFinish(result);
            }
        }.start();
    }

    /** Called on the worker thread after a cancelled run, before it ends. */
    protected void onCancelled() {
    }

    private void runComposer(Composer composer) {
        composer.init();
        composer.onStart();
        // One entity per pass, so a pause or cancel takes effect only after the current entity.
        while (!composer.isAfterLast() && !composer.isCancel()) {
            if (mIsPause) {
                synchronized (mLock) {
                    try {
                        // Loops so a wake-up while still paused waits again; an interrupt leaves
                        // the wait.
                        while (mIsPause) {
                            mLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Rechecked after a wait, so a cancel that ended the pause composes nothing more.
            if (composer.isCancel()) {
                break;
            }
            composer.composeOneEntity();
        }
        // Runs whether the composer finished or was cancelled.
        composer.onEnd();
    }
}
