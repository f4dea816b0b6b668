/*
 * Streams the call-log provider rows into an XML file under the backup folder. The cursor base
 * class supplies the rows. onStart opens the file and writes the header and root tag, each
 * implementComposeOneEntity writes one record from the current row and advances the cursor, and
 * onEnd closes the root, ends the document and closes the stream. mSerializer is the shared state:
 * it stays null when there are no rows or the file cannot be opened, and then every record reports
 * failure while the cursor still moves on.
 */
package com.lenovo.BackupRestore.modules;

import android.content.Context;
import android.provider.CallLog;
import android.util.Xml;

import com.lenovo.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the call log to Calllog/calllog.xml: one CallLogXmlInfo.RECORD element per call, with
 * the attributes CallLogXmlParser reads, taken from the columns of the same names.
 */
public class CallLogBackupComposer extends CursorBackupComposer {
    private static final String CLASS_TAG = "BackupRestore/CallLogBackupComposer";
    /**
     * Columns copied as attributes, written in this order within each record element.
     */
    private static final String[] ATTRIBUTES = {
            "name", "numberlabel", "numbertype", "date", "duration", "is_read", "new", "number", "type",
            "simid", "vtcall", "sub_id", "raw_contact_id", "data_id", "ip_prefix" };
    private OutputStream mOutStream;
    private XmlSerializer mSerializer;

    public CallLogBackupComposer(Context context) {
        super(context, CallLog.Calls.CONTENT_URI, CLASS_TAG);
    }

    public int getModuleType() {
        return 512;
    }

    /**
     * The number of calls a backup would hold now.
     */
    public static int peekTotal(Context context) {
        return ModuleFiles.peekCount(new CallLogBackupComposer(context));
    }

    protected boolean implementComposeOneEntity() {
        boolean result = false;
        if (mSerializer != null) {
            try {
                mSerializer.startTag("", CallLogXmlInfo.RECORD);
                for (String name : ATTRIBUTES) {
                    int index = mCursor.getColumnIndex(name);
                    // getColumnIndex gives -1 for a column this provider lacks, so such a name and
                    // any null value are left out of the record rather than written empty.
                    if (index >= 0 && !mCursor.isNull(index)) {
                        mSerializer.attribute("", name, mCursor.getString(index));
                    }
                }
                mSerializer.endTag("", CallLogXmlInfo.RECORD);
                result = true;
            } catch (IOException e) {
                if (mReporter != null) {
                    mReporter.onErr(e);
                }
            }
        }
        // Advanced whether or not the write worked, so isAfterLast is eventually reached and a bad
        // row is not retried.
        mCursor.moveToNext();
        return result;
    }

    public void onStart() {
        super.onStart();
        if (getCount() > 0) {
            // The Calllog folder is made only when there are rows, so an empty call log leaves no
            // folder or file behind.
            File path = new File(mParentFolderPath + File.separator + "Calllog");
            path.mkdirs();
            try {
                mOutStream = new FileOutputStream(new File(path, "calllog.xml"));
                mSerializer = Xml.newSerializer();
                mSerializer.setOutput(mOutStream, "UTF-8");
                // The true argument marks the document as standalone in the XML declaration.
                mSerializer.startDocument("UTF-8", true);
                mSerializer.startTag("", CallLogXmlInfo.ROOT);
            } catch (IOException e) {
                MyLogger.logE(CLASS_TAG, "onStart(): cannot create calllog.xml");
                // With no serializer, every later record returns false and onEnd writes no closing
                // tags.
                mSerializer = null;
            }
        }
    }

    public void onEnd() {
        super.onEnd();
        try {
            // Closing tags are written only if onStart set up the serializer. The stream is closed
            // on its own because it can exist when setup failed after the file was opened.
            if (mSerializer != null) {
                mSerializer.endTag("", CallLogXmlInfo.ROOT);
                mSerializer.endDocument();
            }
            if (mOutStream != null) {
                mOutStream.close();
            }
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
        }
        // Cleared so that a second onEnd neither writes nor closes again.
        mSerializer = null;
        mOutStream = null;
    }
}
