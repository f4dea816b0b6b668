/*
 * A delivery report PDU, offering typed accessors for its date, message ID, status and recipients
 * on the inherited header store. The public constructor stamps the delivery-report message type,
 * while the package-visible one wraps headers that already exist and leaves their type as it is.
 */
package com.lenovo.BackupRestore.mms.pdu;

import static com.google.android.mms.pdu.PduHeaders.DATE;
import static com.google.android.mms.pdu.PduHeaders.MESSAGE_ID;
import static com.google.android.mms.pdu.PduHeaders.MESSAGE_TYPE_DELIVERY_IND;
import static com.google.android.mms.pdu.PduHeaders.STATUS;
import static com.google.android.mms.pdu.PduHeaders.TO;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

public class DeliveryInd extends GenericPdu {

    public DeliveryInd() throws InvalidHeaderValueException {
        super();

        // m-delivery-ind
        setMessageType(MESSAGE_TYPE_DELIVERY_IND);
    }

    DeliveryInd(PduHeaders headers) {
        super(headers);
    }
    
    public long getDate() {
        return mPduHeaders.getLongInteger(DATE);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, DATE);
    }
    
    public byte[] getMessageId() {
        return mPduHeaders.getTextString(MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, MESSAGE_ID);
    }
    
    /**
     * Reads the one-byte status header; setStatus may throw InvalidHeaderValueException for a
     * value the header store rejects.
     */
    public int getStatus() {
        return mPduHeaders.getOctet(STATUS);
    }

    /**
     * @throws InvalidHeaderValueException
     *             the value is invalid.
     */
    public void setStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, STATUS);
    }

    /**
     * Returns the whole recipient list, and setTo replaces it as a whole.
     */
    public EncodedStringValue[] getTo() {		
        return  mPduHeaders.getEncodedStringValues(TO);
    }


    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, TO);
    }
}
