package com.lenovo.lps.sus.control;

import com.lenovo.lps.sus.utils.HttpUtil;

/**
 * url Ping线程
 */
public class UrlPingThread extends Thread {
	/**
	 * This thread's own address; an empty address is stored as null.
	 */
	private final String url;

	/**
	 * url Ping线程
	 * 
	 * @param pingUrl
	 *            url地址
	 */
	public UrlPingThread(String pingUrl) {
		if ((pingUrl != null) && (pingUrl.length() > 0)) {
			url = pingUrl;
		} else {
			url = null;
		}
	}

	/**
	 * 执行线程
	 */
	@Override
	public void run() {
		// The response is ignored; this only touches the address with a 5 second limit.
		if ((url != null) && (url.length() > 0)) {
			HttpUtil.request(url, false, 5000);
		}
	}
}
