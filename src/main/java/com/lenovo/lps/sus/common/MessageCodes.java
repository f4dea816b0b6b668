package com.lenovo.lps.sus.common;

/**
 * The events the SUS threads and screens send to the session handler.
 */
public enum MessageCodes {
	SUS_TESTSUSSERVER_EVENT(1),
	SUS_REQNEWAPPVERSION_RESPONE_EVENT(2),
	SUS_QUERY_EXCEPTION_EVENT(3),
	SUS_USER_CHANGESETTINGS_EVENT(4);

	private final int value;

	private MessageCodes(int value) {
		this.value = value;
	}

	/**
	 * Returns the Message.what value of the event.
	 */
	public static int getValue(MessageCodes code) {
		// Returns the given number, not ordinal(), so reordering the constants keeps each
		// Message.what.
		return code.value;
	}
}
