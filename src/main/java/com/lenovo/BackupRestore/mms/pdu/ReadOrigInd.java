/*
 * A read report PDU, offering typed accessors for date, sender, message ID, read status and
 * recipients on the inherited header store. The public constructor stamps the read-report message
 * type. The package-visible constructor keeps the type carried by the headers it receives. Sender
 * access overrides the base class so that it reads and writes the FROM header of this store
 * directly.
 */
package com.lenovo.BackupRestore.mms.pdu;

import static com.google.android.mms.pdu.PduHeaders.DATE;
import static com.google.android.mms.pdu.PduHeaders.FROM;
import static com.google.android.mms.pdu.PduHeaders.MESSAGE_ID;
import static com.google.android.mms.pdu.PduHeaders.MESSAGE_TYPE_READ_ORIG_IND;
import static com.google.android.mms.pdu.PduHeaders.READ_STATUS;
import static com.google.android.mms.pdu.PduHeaders.TO;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

public class ReadOrigInd extends GenericPdu {

    public ReadOrigInd() throws InvalidHeaderValueException {
        super();

        // m-read-orig-ind
        setMessageType(MESSAGE_TYPE_READ_ORIG_IND);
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
        return mPduHeaders.getLongInteger(DATE);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, DATE);
    }

    /**
     * Returns the single FROM value as stored, or whatever the store gives when it is absent.
     */
    @Override
    public EncodedStringValue getFrom() {
        return mPduHeaders.getEncodedStringValue(FROM);
    }

    @Override
    public void setFrom(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, FROM);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, MESSAGE_ID);
    }

    // get Read-Status value
    public int getReadStatus() {
        return mPduHeaders.getOctet(READ_STATUS);
    }

    // Set Read-Status value
    public void setReadStatus(int value) throws InvalidHeaderValueException {
        // The header store may reject the octet, which surfaces as InvalidHeaderValueException.
        mPduHeaders.setOctet(value, READ_STATUS);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(TO);
    }

    /**
     * Replaces the whole recipient list rather than appending one entry.
     */
    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, TO);
    }
}
