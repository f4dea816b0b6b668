/*
 * Exception for PDU header values that a setter or constructor rejects; it only forwards an
 * optional message to MmsException.
 */
package com.lenovo.BackupRestore.mms;

public class InvalidHeaderValueException extends MmsException {

    private static final long serialVersionUID = -2053384496042052262L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
