package com.lenovo.BackupRestore.mms.pdu;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

public class DeliveryInd extends GenericPdu {

    /**
     * The type is set here only. The headers constructor takes whatever type the given headers
     * hold.
     */
    public DeliveryInd() throws InvalidHeaderValueException {
        super();

        // m-delivery-ind
        setMessageType(134);
    }

    DeliveryInd(PduHeaders headers) {
        super(headers);
    }
    
    /**
     * Field 133 is the same one the other PDU classes use for their date; getter and setter must
     * use the same number.
     */
    public long getDate() {
        return mPduHeaders.getLongInteger(133);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, 133);
    }
    
    public byte[] getMessageId() {
        return mPduHeaders.getTextString(139);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, 139);
    }
    
    /**
     * The status is stored as an octet in field 149.
     */
    public int getStatus() {
        return mPduHeaders.getOctet(149);
    }

    /**
     * @throws InvalidHeaderValueException
     *             the value is invalid.
     */
    public void setStatus(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(value, 149);
    }

    public EncodedStringValue[] getTo() {		
        return  mPduHeaders.getEncodedStringValues(151);
    }


    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, 151);
    }
}
