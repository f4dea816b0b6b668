package com.lenovo.BackupRestore.mms.pdu;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

/**
 * Type 136 is set only by the no-arg constructor; the headers constructor keeps whatever type the
 * headers hold.
 */
public class ReadOrigInd extends GenericPdu {

    public ReadOrigInd() throws InvalidHeaderValueException {
        super();

        // m-read-orig-ind
        setMessageType(136);
    }

    /**
     * 
     * Common constructor. The param must be well-formed.
     * 
     * @param headers
     *            well-form Headers instance
     */
    ReadOrigInd(PduHeaders headers) {
        super(headers);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }

    @Override
    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(137);
    }

    @Override
    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, 137);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }

    // get Read-Status value
    public int getReadStatus() {
        return mPduHeaders.getOctet(155);
    }

    // Set Read-Status value
    public void setReadStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 155);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(151);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, 151);
    }
}
