/*
 * Fetches new-version information on a background thread and reports the outcome to a handler. A
 * non-empty response that starts with "SUS-" is sent as the response event, with the text as the
 * message object. Any other response is logged as a failure and reported as a query-exception
 * event with a null object.
 */
package com.lenovo.lps.sus.control;

import android.os.Handler;
import android.os.Message;
import com.lenovo.lps.sus.common.MessageCodes;
import com.lenovo.lps.sus.utils.HttpUtil;
import com.lenovo.lps.sus.utils.Logger;
import com.lenovo.lps.sus.utils.StatLogger;

/**
 * 请求新版本线程
 */
public class ReqNewAppVersionThread extends Thread {
	private Handler handler = null;
	private String url = null;

	/**
	 * 请求新版本线程
	 * 
	 * @param handler 消息处理
	 * @param url 请求URL
	 */
	public ReqNewAppVersionThread(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	/**
	 * 执行线程
	 */
	@Override
	public void run() {
		if (url == null)
			Logger.log("SUS", "myReqAppNewVersionURL == null!!");
		else {
			String strResponse = HttpUtil.request(url, true, 5000);

			if ((strResponse != null && strResponse.length() > 0)
					&& (strResponse.startsWith("SUS-"))) {
				if (handler != null) {
					Message message = new Message();
					message.what = MessageCodes
							.getValue(MessageCodes.SUS_REQNEWAPPVERSION_RESPONE_EVENT);
					message.obj = strResponse;
					handler.sendMessage(message);
				}
			} else {
				// A non-empty response without the prefix counts as a network logout if it
				// contains an html or head tag, and as some other reason if not. A null or empty
				// response is logged as no response.
				if (strResponse != null
						&& (strResponse == null || strResponse.length() > 0)) {
					if ((strResponse.contains("<html>"))
							|| (strResponse.contains("<head>")))
						StatLogger.logFailure("FAIL_NET_LOGOUT");
					else
						StatLogger.logFailure("FAIL_OTHERREASONS");
				} else {
					StatLogger.logFailure("FAIL_NoResponse");
				}
				if (handler != null) {
					Message message = new Message();
					message.what = MessageCodes
							.getValue(MessageCodes.SUS_QUERY_EXCEPTION_EVENT);
					message.obj = null;
					handler.sendMessage(message);
				}
			}
		}
	}
}
