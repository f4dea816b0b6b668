package com.lenovo.BackupRestore.mms;

/**
 * Base of the checked exceptions of the MMS PDU classes.
 */
public class MmsException extends Exception {

    /**
     * A fixed serial number keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = -7323249827281485390L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }
}
