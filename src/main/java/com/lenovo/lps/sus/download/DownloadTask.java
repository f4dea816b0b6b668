/*
 * Downloads one URL on a background thread into dir/fileName, resuming a partial file with an HTTP
 * Range request and reporting through a DownloadListener. Before any network access, run() reads
 * the last URL and a retry counter from the "SUS_IDENTIFICATIONFILE" preferences to decide whether
 * to keep, resume or delete the existing file, then writes the current URL and counter back. The
 * caller constructs the task and starts the thread. cancel() and abort() only set a flag that
 * run() checks before the request and before each read. Each run ends in one listener callback,
 * except when the computed path is empty.
 */
package com.lenovo.lps.sus.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.lenovo.lps.sus.util.SusLog;
import com.lenovo.lps.sus.util.SusUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadTask extends Thread {
    private Context context = null;
    private DownloadListener listener = null;
    /**
     * Volatile so that a cancel() from another thread is seen by the read loop in run() without
     * extra locking.
     */
    private volatile boolean cancelled = false;
    private String tag = null;
    private String url = null;
    private long expectedSize = 0L;
    private File dir = null;
    private String fileName = null;
    private String filePath = null;
    /**
     * Adds 2000 ms per level to a 6000 ms connection timeout: level 0 gives 6000 ms, 1 gives 8000
     * ms, 2 gives 10000 ms.
     */
    private int timeoutLevel = 0; /* extends the connection timeout */

    /**
     * The constructor of DownloadTask
     * 
     * @param context
     *            The context used to read and save the download state.
     * @param timeoutLevel
     *            The connection timeout level, 0 to 2.
     * @param tag
     *            The log flag
     * @param url
     *            The address the file is downloaded from.
     * @param expectedSize
     *            The expected size of the file.
     * @param dir
     *            The directory the file is saved in.
     * @param fileName
     *            The name of the saved file.
     * @param listener
     *            The listener object.
     */
    public DownloadTask(Context context, int timeoutLevel, final String tag,
            final String url, final long expectedSize, File dir,
            String fileName, DownloadListener listener) {
        // dir must be non-null, because the path is built from dir.toString() below and would
        // otherwise throw NullPointerException.
        this.context = context;
        this.listener = listener;
        // store timeoutLevel
        if (timeoutLevel < 0) {
            timeoutLevel = 0;
        }

        // An out-of-range level falls back to 0 on either side, so 5 gives the shortest timeout
        // rather than the longest.
        if (timeoutLevel > 2) {
            timeoutLevel = 0;
        }

        this.timeoutLevel = timeoutLevel;
        this.tag = tag;
        if (this.tag == null) {
            this.tag = "SUSDownloadManager";
        }

        this.url = url;
        this.expectedSize = expectedSize;
        this.dir = dir;
        this.fileName = fileName;
        this.filePath = dir.toString() + "/" + this.fileName;
    }

    /**
     * Both notify helpers read the listener field at call time, so a listener passed to
     * setListener() while the thread runs receives later callbacks, and a null listener silences
     * them.
     */
    private void notifyComplete(String filePath) {
        if (listener != null) {
            listener.onDownloadComplete(filePath);
        }
    }

    /**
     * The flag tells the listener whether the failure followed a cancel() or abort() rather than a
     * network or file error.
     */
    private void notifyFailed(boolean cancelled) {
        if (this.listener != null) {
            this.listener.onDownloadFailed(cancelled);
        }
    }

    /**
     * Cancels the download.
     */
    public void cancel() {
        // Same effect as abort(): the download stops at the next check in run(), is reported as
        // failed after the three-second wait, and leaves the partial file on disk for a later
        // resume.
        cancelled = true;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Aborts the downloading process.
     */
    public void abort() {
        cancelled = true;
    }

    private static final int HTTP_READ_TIME_OUT = 10000;
    private static final int HTTP_STATUS_SERVICE_UNAVAILABLE = 503;
    private static final int HTTP_STATUS_UNKNOWN_ERROR = 491;

    /**
     * Downloads the file, resuming a partial one when possible.
     */
    @Override
    public void run() {
        // Background priority keeps the download from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        HttpGet downloadRequest = null;
        InputStream response = null;
        FileOutputStream localWorkingFos = null;

        int statusCode = HttpStatus.SC_BAD_REQUEST;
        String tmpFilePath = null;

        // With no usable path the thread returns before touching preferences or the network, and
        // no listener callback is made.
        if (filePath == null || filePath.length() == 0) {
            return;
        }

        tmpFilePath = filePath;

        SharedPreferences sharePreferencesSave = context
                .getSharedPreferences("SUS_IDENTIFICATIONFILE", Context.MODE_PRIVATE);
        String oldDownloadUrl = sharePreferencesSave.getString(
                "SUS_IDENTIFICATIONFILE_DOWNLOADURL", null);
        int oldDownloadFailNum = sharePreferencesSave.getInt(
                "SUS_DOWNLOAD_FAIL_NUM", 0);
        // A missing or different stored URL means any file at the path belongs to another
        // download, so it is deleted and the retry counter restarts at 0.
        if (oldDownloadUrl == null || !oldDownloadUrl.equals(url)) {
            // the file is not finished, the url is changed, delete the file,
            // download from the beginning
            if (tmpFilePath != null) {
                File localFl = new File(tmpFilePath);
                if (localFl != null && localFl.exists()) {
                    localFl.delete();
                }
            }
            oldDownloadFailNum = 0;
        } else if (tmpFilePath != null) {
            // the url is not changed
            File localFl = new File(tmpFilePath);
            if (localFl != null && localFl.exists()) {
                // the file is already there: report it when complete, delete
                // it when too big or after too many failures, else resume.
                long currentFileSize = localFl.length();
                // A file already at the expected size is reported complete with no request at all.
                if (currentFileSize == expectedSize) {
                    notifyComplete(tmpFilePath);
                    return;
                } else if (currentFileSize > expectedSize
                        || oldDownloadFailNum > 6) {
                    localFl.delete();
                    oldDownloadFailNum = 0;
                } else {
                    // The counter grows on every run that resumes a partial file, whether or not
                    // the earlier run failed. If the URL matches but no file exists, it keeps its
                    // stored value.
                    oldDownloadFailNum++;
                }
            }
        }
        SharedPreferences.Editor sharePreferencesSaveEdit = sharePreferencesSave
                .edit();
        sharePreferencesSaveEdit.putString("SUS_IDENTIFICATIONFILE_DOWNLOADURL",
                url);
        sharePreferencesSaveEdit.putInt("SUS_DOWNLOAD_FAIL_NUM",
                oldDownloadFailNum);
        // The URL and counter are committed before downloading, so they survive even if the
        // process dies mid-transfer.
        sharePreferencesSaveEdit.commit();

        long bytesNumHasWrite = 0L;

        download: try {
            byte data[] = new byte[2048];
            // open an existing partial file.
            if (tmpFilePath != null) {
                File localWorkFile = new File(tmpFilePath);
                if (localWorkFile != null && localWorkFile.exists()) {
                    // if the file exist, then write append.
                    bytesNumHasWrite = localWorkFile.length();
                    // An empty existing file counts as no progress, so the request asks for the
                    // whole file without a Range header.
                    if (0 < bytesNumHasWrite) {
                        localWorkingFos = new FileOutputStream(tmpFilePath,
                                true);
                    }
                }
            }

            // When the file exists, the download resumes after its last byte
            // with a Range header.
            if (bytesNumHasWrite != 0) {
                // close the file, then continue write append.
                try {
                    if (localWorkingFos != null) {
                        // Only the byte count is kept from this open. The append stream is opened
                        // again when the first chunk arrives in the read loop. If the open fails,
                        // FileNotFoundException is caught at the end and gives status 492.
                        localWorkingFos.close();
                        localWorkingFos = null;
                    }
                } catch (IOException e) {
                    SusLog.info("SUS",
                            "exception when closing the file before download : "
                                    + e);
                }
            }

            HttpClient client = null;
            HttpParams httpParams = new BasicHttpParams();

            HttpConnectionParams.setConnectionTimeout(httpParams,
                    timeoutLevel * 2000 + 6000);
            // The socket read timeout is fixed at 10 s, whatever the timeout level.
            HttpConnectionParams.setSoTimeout(httpParams,
                    HTTP_READ_TIME_OUT);
            client = new DefaultHttpClient(httpParams);

            // A cancel that arrived while preferences and the file were handled stops here, before
            // any connection is made.
            if (cancelled) {
                statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                break download;
            }
            downloadRequest = new HttpGet(url);

            if (bytesNumHasWrite != 0) {
                // Set Http Header for continue download
                if (downloadRequest != null) {
                    // For example, 4096 bytes already on disk give "bytes=4096-", asking the
                    // server for everything from byte 4096 on.
                    downloadRequest.addHeader("Range", "bytes="
                            + bytesNumHasWrite + "-");
                }
            }

            int contentLength = 0;
            String tmpContentLength = null;

            HttpResponse httpResponse;
            try {
                httpResponse = client.execute(downloadRequest);
            } catch (final IllegalArgumentException e) {
                SusLog.error("SUS",
                        "Arg exception trying to execute request for "
                                + url + " : " + e);
                statusCode = HttpStatus.SC_BAD_REQUEST;
                downloadRequest.abort();
                downloadRequest = null;
                break download;
            } catch (final SocketException e) {
                SusLog.error("SUS",
                        "timeout exception trying to execute request for "
                                + url + " : " + e);
                statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                downloadRequest.abort();
                downloadRequest = null;
                break download;
            } catch (final IOException e) {
                // Network availability only changes the log text; the outcome is the same failure
                // status.
                if (SusUtils.isNetworkAvailable(context)) {
                    SusLog.info("SUS", "Execute Failed " + url + ", Net Up");
                } else {
                    SusLog.info("SUS", "Execute Failed " + url + ", Net Down");
                }
                statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                downloadRequest.abort();
                downloadRequest = null;
                response = null;
                break download;
            }

            statusCode = httpResponse.getStatusLine().getStatusCode();

            // A 503 is replaced by a status other than 200, so the run ends in the failure path
            // like any other error.
            if (statusCode == HTTP_STATUS_SERVICE_UNAVAILABLE) {
                SusLog.info("SUS",
                        "got HTTP response code "
                                + HTTP_STATUS_SERVICE_UNAVAILABLE);
                statusCode = 0xC1;
                downloadRequest.abort();
                downloadRequest = null;
                response = null;
                break download;
            }

            // A fresh download accepts only 200, and a resume accepts only 206. A 200 to a ranged
            // request carries the whole file, and appending it to the partial file would duplicate
            // bytes, so it is treated as failure.
            if (!(bytesNumHasWrite == 0 && statusCode == HttpStatus.SC_OK)
                    && !(bytesNumHasWrite != 0 && statusCode == HttpStatus.SC_PARTIAL_CONTENT)) {
                SusLog.error("SUS", "http error " + statusCode
                        + " for download " + url);
                Header contentLengthHeader = httpResponse
                        .getFirstHeader("Content-Length");
                if (contentLengthHeader != null) {
                    tmpContentLength = contentLengthHeader.getValue();
                }
                downloadRequest.abort();
                downloadRequest = null;
                response = null;
                statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                break download;
            }

            SusLog.info("SUS", "received response for " + url);

            Header contentLengthHeader = httpResponse
                    .getFirstHeader("Content-Length");
            if (contentLengthHeader != null) {
                tmpContentLength = contentLengthHeader.getValue();
                if (tmpContentLength != null) {
                    // A Content-Length that is not a number throws NumberFormatException, which is
                    // caught as a RuntimeException below and gives status 491.
                    contentLength = Integer.parseInt(tmpContentLength);
                    // A size mismatch is only logged. Success is judged later from the byte count,
                    // not from this header.
                    if (contentLength + bytesNumHasWrite != expectedSize) {
                        SusLog.warn("SUS",
                                "fileSize error!!! fileSize=%d" + expectedSize
                                        + "; contentLength=%d"
                                        + contentLength);
                    }
                }
            }

            try {
                response = httpResponse.getEntity().getContent();
            } catch (IOException e) {
                if (SusUtils.isNetworkAvailable(context)) {
                    SusLog.info("SUS", "Get Failed " + url + ", Net Up");
                } else {
                    SusLog.info("SUS", "Get Failed " + url + ", Net Down");
                }
                statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                downloadRequest.abort();
                downloadRequest = null;
                response = null;
                break download;
            }

            long notifiedSize = 0;
            int mediaReadSize = 0;
            // save recv data into the file stream
            while (true) {
                // Cancellation is checked before every read, so a cancel stops the transfer within
                // one 2048-byte read or one socket timeout.
                if (cancelled) {
                    downloadRequest.abort();
                    downloadRequest = null;
                    statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                    break download;
                }

                try {
                    mediaReadSize = response.read(data);
                } catch (IOException e) {
                    if (SusUtils.isNetworkAvailable(context)) {
                        SusLog.info("SUS", "Read Failed " + url + " Net Up");
                    } else {
                        SusLog.info("SUS", "Read Failed " + url + ", Net Down");
                    }
                    statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                    downloadRequest.abort();
                    downloadRequest = null;
                    break download;
                }

                if (mediaReadSize == -1) {
                    // end of stream, checking Content-Length
                    if (tmpContentLength != null
                            && bytesNumHasWrite != Integer.parseInt(tmpContentLength)) {
                        SusLog.error("SUS", "mismatched content length "
                                + url);
                    } else {
                        SusLog.error("SUS",
                                "mismatched content length for " + url);
                    }
                    // bytesNumHasWrite includes bytes that were on disk before this run, so a
                    // resumed file succeeds when the old and new bytes together reach
                    // expectedSize. The Content-Length checks above only log.
                    if (bytesNumHasWrite >= expectedSize) {
                        SusLog.info("SUS", "download completed for " + url);
                        statusCode = HttpStatus.SC_OK;
                    } else {
                        statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                    }
                    break download;
                }

                // Opened lazily in append mode, for both fresh and resumed downloads, so new data
                // always goes after the bytes already on disk.
                if (localWorkingFos == null) {
                    try {
                        localWorkingFos = new FileOutputStream(tmpFilePath,
                                true);
                    } catch (IOException e) {
                        statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                        break download;
                    }
                }

                try {
                    localWorkingFos.write(data, 0, mediaReadSize);
                    // The count advances only after a write succeeds, so it matches what reached
                    // the file.
                    bytesNumHasWrite += mediaReadSize;
                } catch (IOException e) {
                    statusCode = HTTP_STATUS_UNKNOWN_ERROR;
                    break download;
                }

                if (listener != null) {
                    if ((bytesNumHasWrite - notifiedSize) >= 0
                            && ((bytesNumHasWrite - notifiedSize) << 7) > expectedSize) {
                        listener.onProgress(bytesNumHasWrite, expectedSize);
                        notifiedSize = bytesNumHasWrite;
                    }
                }
            }
        } catch (FileNotFoundException e) {
            SusLog.error("SUS", "FileNotFoundException for "
                    + tmpFilePath + " : " + e);
            // Raised when the append stream cannot be opened for the partial file, for example
            // because the directory is missing.
            statusCode = 492;
        } catch (RuntimeException e) {
            // Catches unchecked errors such as a malformed Content-Length or an unexpected client
            // failure, so the listener is still told of the failure.
            SusLog.error("SUS", "Exception for " + url + e);
            statusCode = HTTP_STATUS_UNKNOWN_ERROR;
        } finally {
            // Runs after every break and exception, so the connection, the response stream and the
            // file handle are released on every outcome.
            if (downloadRequest != null) {
                downloadRequest.abort();
            }

            if (response != null) {
                try {
                    response.close();
                    response = null;
                } catch (IOException e) {
                    // Ignore
                }
            }

            if (localWorkingFos != null) {
                try {
                    localWorkingFos.close();
                    localWorkingFos = null;
                } catch (IOException e) {
                    SusLog.info("SUS",
                            "exception when closing the file after download : "
                                    + e);
                }
            }
        }

        // Both conditions are needed: status 200 is set only at a normal end of stream with enough
        // bytes, and every error path leaves another status.
        if (bytesNumHasWrite >= expectedSize
                && HttpStatus.SC_OK == statusCode) {
            notifyComplete(tmpFilePath);
        } else {
            // wait before reporting the failed download
            try {
                // The three-second pause happens on this download thread before the failure
                // callback, whatever the cause, including cancellation.
                sleep(3000);
            } catch (InterruptedException e) {
                SusLog.info("SUS",
                        "exception when sleeping the thread : " + e);
            }
            notifyFailed(cancelled);
        }
    }
}
