/*
 * Callbacks through which a backup or restore run reports progress, in matching sets for an
 * Iterpreter and a Composer: start, each item's outcome, end with a result, plus I/O errors.
 */
package com.lenovo.BackupRestore;

import com.lenovo.BackupRestore.json.Iterpreter;
import com.lenovo.BackupRestore.modules.Composer;

import java.io.IOException;

public interface ProgressReporter{
    void onStart(Iterpreter iter);
    void onErr(IOException e);
    void onEnd(Iterpreter iter, BackupEngine.BackupResultType result);
    void onOneFinished(Iterpreter iter, boolean success);
    void onStart(Composer composer);
    void onEnd(Composer composer, BackupEngine.BackupResultType result);
    void onOneFinished(Composer composer, boolean success);
}
