package com.lenovo.lps.sus.download;

/**
 * Receives the progress and the end of a DownloadTask.
 */
public interface DownloadListener {
	/**
	 * SusSession shows downloaded against its own Size and does not use total.
	 */
	void onProgress(long downloaded, long total);

	void onDownloadComplete(String filePath);

	/**
	 * Called when the download ends without a file.
	 */
	void onDownloadFailed(boolean cancelled);
}
