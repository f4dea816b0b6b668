package com.lenovo.BackupRestore.utils;

public class Constants {
    // m_type values hidden from the message pickers: m-notification-ind and m-delivery-ind
    public static final String[] MMS_EXCLUDE_TYPE_ARGU = new String[] { "130", "134" };

    /**
     * The outcome a restore reports, where Cancel is kept apart from Fail.
     */
    public enum RestoreResultType {
        Success, Fail, Cancel
    }
}
