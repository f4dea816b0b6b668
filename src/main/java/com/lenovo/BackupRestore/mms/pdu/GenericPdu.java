package com.lenovo.BackupRestore.mms.pdu;

import static com.google.android.mms.pdu.PduHeaders.FROM;
import static com.google.android.mms.pdu.PduHeaders.MESSAGE_TYPE;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

/**
 * Base of the PDUs: holds the header fields; the message type is header 140 and the sender
 * header 137.
 */
public class GenericPdu {
    /**
     * Package-private so subclasses in this package read and write the same header map.
     */
    PduHeaders mPduHeaders = null;

    public GenericPdu() {
        mPduHeaders = new PduHeaders();
    }

    /**
     * The given headers object is used as-is, so changes through either reference show in both.
     */
    GenericPdu(PduHeaders headers) {
        mPduHeaders = headers;
    }

    public void setMessageType(int value) throws InvalidHeaderValueException {
        // Values outside 128..255 are rejected with InvalidHeaderValueException.
        mPduHeaders.setOctet(value, MESSAGE_TYPE);
    }

    public EncodedStringValue getFrom() {
        // Null when no sender has been set.
        return mPduHeaders.getEncodedStringValue(FROM);
    }

    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, FROM);
    }
}
