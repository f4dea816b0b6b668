/*
 * Probes the server's test-connect endpoint on a background thread. It sends a test-server event
 * to the handler whose object is "SUCCESS" or "FAIL".
 */
package com.lenovo.lps.sus.control;

import android.os.Handler;
import android.os.Message;
import com.lenovo.lps.sus.common.MessageCodes;
import com.lenovo.lps.sus.utils.HttpUtil;

/**
 * Server test client thread. 此类包含服务器测试线程，包括测试请求服务器，及接收服务器返回值，并把返回结果传送给主线程。
 */
public class ServerTestThread extends Thread {
	private Handler handler = null;

	/**
	 * 服务器测试线程
	 * 
	 * @param handler 主线程消息处理
	 */
	public ServerTestThread(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 客户端请求服务器，及客户端发送服务器返回值
	 */
	@Override
	public void run() {
		String response = HttpUtil.request("http://update-server.example/adpserver/ctrl?CtrlType=testConnect",
				true, 3000);
		String strRes = "FAIL";
		// Only an exact "OK" body gives "SUCCESS". A null or empty body, or any other text such as
		// "ok" or "OK\n", stays "FAIL".
		if ((response != null) && (response.length() > 0)) {
			if ("OK".equals(response)) {
				strRes = "SUCCESS";
			}
		}
		Message message = new Message();
		message.what = MessageCodes
				.getValue(MessageCodes.SUS_TESTSUSSERVER_EVENT);
		message.obj = strRes;
		if (this.handler != null) {
			handler.sendMessage(message);
		}
	}
}
