package com.lenovo.BackupRestore.json.sms;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Process-wide pool of pending sms inserts, flushed to the provider in chunks. The same pool is
 * shared by every caller of instance().
 */
public class SmsBatch {

    public static final int MAX_OPS_IN_ONE_BATCH = 40;
    private static final int MAX_YIELD_CNT = 20;
    private ArrayList<ContentProviderOperation> ops = null;
    private static SmsBatch mInstance = null;

    private SmsBatch() {
    }

    /**
     * Creates the pool only when it is missing, so calling it again keeps any pending operations.
     */
    public void init() {
        if (ops == null) {
            ops = new ArrayList<ContentProviderOperation>();
        }
    }

    public int getPoolCnt() {
        return ops.size();
    }

    public void clearPool() {
        ops.clear();
    }

    /**
     * Lazily creates the single instance and its pool.
     */
    public static SmsBatch instance() {
        if (mInstance == null) {
            mInstance = new SmsBatch();
            mInstance.init();

        }
        return mInstance;
    }

    /**
     * Use this method to add a insert sms operation to pool, then, you can call
     * applyBatch method to apply all the inserted sms
     * 
     * @param sms
     *            the speical sms you want to insert to db
     * @param context
     *            the app context
     */
    public void addInsertSms(Sms sms, Context context) {
        // Null arguments are ignored without any error.
        if (ops == null || sms == null || context == null) {
            return;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Uri.parse(Sms.SmsProviderConsts.URI_ALL));
        builder.withValue(Sms.SmsProviderConsts.PERSON, sms.getPerson())
                .withValue(Sms.SmsProviderConsts.ADDRESS, sms.getAddress())
                .withValue(Sms.SmsProviderConsts.BODY, sms.getBody())
                .withValue(Sms.SmsProviderConsts.DATE, sms.getDate())
                .withValue(Sms.SmsProviderConsts.TYPE, sms.getType())
                .withValue(Sms.SmsProviderConsts.READ, sms.getRead());
        // The yield flag must be decided before the operation is added, because it depends on the
        // current pool size.
        addYieldPointIfNeed(builder, ops);
        ops.add(builder.build());
        // limit the number of operations in one transaction to avoid too many
        // operation exceptions
        if (ops.size() >= MAX_OPS_IN_ONE_BATCH) {
            applyBatch(context);
        }
    }

    // 拷贝短信时，每20条做一次yield。
    private void addYieldPointIfNeed(ContentProviderOperation.Builder builder, ArrayList<ContentProviderOperation> ops) {
        // Marks the operation that brings the pool to a multiple of 20. Example: size 19 gives
        // 19/20 = 0 and 20/20 = 1, so the 20th op yields. With 40 per batch, ops 20 and 40 are
        // yield points.
        int previousSize = ops.size() / MAX_YIELD_CNT;
        int currentSize = (ops.size() + 1) / MAX_YIELD_CNT;

        if (previousSize != currentSize) {
            builder.withYieldAllowed(true);
        }
    }

    /**
     * apply the sms operation, and clear the pool
     */
    public void applyBatch(Context context) {
        if (ops == null) {
            return;
        }
        try {
            context.getContentResolver().applyBatch(Uri.parse(Sms.SmsProviderConsts.URI_ALL)
                    .getAuthority(), ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            // The pool is cleared even when the batch fails, so those messages are dropped and the
            // error is only printed.
            ops.clear();
        }
    }
}
