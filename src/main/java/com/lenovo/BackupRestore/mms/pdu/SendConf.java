package com.lenovo.BackupRestore.mms.pdu;

import static com.google.android.mms.pdu.PduHeaders.MESSAGE_ID;
import static com.google.android.mms.pdu.PduHeaders.MESSAGE_TYPE_SEND_CONF;
import static com.google.android.mms.pdu.PduHeaders.RESPONSE_STATUS;
import static com.google.android.mms.pdu.PduHeaders.TRANSACTION_ID;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

/**
 * SendConf.
 */
public class SendConf extends GenericPdu {
    /**
     * Empty constructor.
     * 
     * @throws InvalidHeaderValueException
     *             if error occurs.
     */
    public SendConf() throws InvalidHeaderValueException {
        // The message type is set only here; the package-visible constructor relies on the headers
        // it is given.
        super();
        // m-send-conf
        setMessageType(MESSAGE_TYPE_SEND_CONF);
    }

    /**
     * Constructor with the headers. Constructor is package visible.
     * 
     * @param headers
     *            Headers to set.
     */
    SendConf(PduHeaders headers) {
        super(headers);
    }

    /**
     * Get Message-ID value.
     * 
     * @return the value
     */
    public byte[] getMessageId() {
        // The Message-ID is in field 139 and the Transaction-ID in field 152. Both are byte
        // arrays, so swapping them compiles without error.
        return mPduHeaders.getTextString(MESSAGE_ID);
    }

    /**
     * Set Message-ID value.
     * 
     * @param value
     *            the value
     */
    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, MESSAGE_ID);
    }

    /**
     * Get Response-Status value.
     * 
     * @return the response status
     */
    public int getResponseStatus() {
        // The response status is stored as an octet in field 146, and the setter may reject a
        // value with InvalidHeaderValueException.
        return mPduHeaders.getOctet(RESPONSE_STATUS);
    }

    /**
     * Set Response-Status value.
     * 
     * @param value
     *            the value
     * @throws InvalidHeaderValueException
     *             if the value is invalid.
     */
    public void setResponseStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, RESPONSE_STATUS);
    }

    /**
     * Get Transaction-ID value.
     * 
     * @return the value
     */
    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(TRANSACTION_ID);
    }

    /**
     * Set Transaction-ID value.
     * 
     * @param value
     *            the value
     */
    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, TRANSACTION_ID);
    }
}
