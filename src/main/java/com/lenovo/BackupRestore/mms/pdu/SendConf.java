package com.lenovo.BackupRestore.mms.pdu;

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
        setMessageType(129);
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
        return mPduHeaders.getTextString(139);
    }

    /**
     * Set Message-ID value.
     * 
     * @param value
     *            the value
     */
    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    /**
     * Get Response-Status value.
     * 
     * @return the response status
     */
    public int getResponseStatus() {
        // The response status is stored as an octet in field 146, and the setter may reject a
        // value with InvalidHeaderValueException.
        return mPduHeaders.getOctet(146);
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
        mPduHeaders.setOctet(value, 146);
    }

    /**
     * Get Transaction-ID value.
     * 
     * @return the value
     */
    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(152);
    }

    /**
     * Set Transaction-ID value.
     * 
     * @param value
     *            the value
     */
    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, 152);
    }
}
