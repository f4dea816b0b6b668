/*
 * A multimedia message PDU that pairs the inherited header store with a separate message body.
 * Subject, recipients, priority and dates are read and written as typed headers, but the body
 * lives only in mMessageBody, so a PDU built without a body returns null from getBody until
 * setBody is called. Unlike the report PDUs, no constructor here sets a message type.
 */
package com.lenovo.BackupRestore.mms.pdu;

import static com.google.android.mms.pdu.PduHeaders.DATE;
import static com.google.android.mms.pdu.PduHeaders.PRIORITY;
import static com.google.android.mms.pdu.PduHeaders.SUBJECT;
import static com.google.android.mms.pdu.PduHeaders.TO;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

public class MultimediaMessagePdu extends GenericPdu {
    /**
     * Kept apart from the headers, so changing headers never touches the body and the reverse.
     */
    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
        super();
    }

    MultimediaMessagePdu(PduHeaders headers) {
        super(headers);
    }

    public MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }
    
    public PduBody getBody() {
        return mMessageBody;
    }

    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    /**
     * Get subject.
     * 
     * @return the value 
     */
    public EncodedStringValue getSubject() {
        return mPduHeaders.getEncodedStringValue(SUBJECT);
    }

    /**
     * Set subject.
     * 
     * @param value the value
     */
    public void setSubject(EncodedStringValue value) {
        mPduHeaders.setEncodedStringValue(value, SUBJECT);
    }

    public EncodedStringValue[] getTo() {		           
        return mPduHeaders.getEncodedStringValues(TO);
    }

    /**
     * Appends one recipient to any already present instead of replacing the list as a setter
     * would.
     */
    public void addTo(EncodedStringValue value) {
        mPduHeaders.appendEncodedStringValue(value, TO);
    }

    /**
     * Get priority.
     * 
     * @return the value 
     */
    public int getPriority() {
        return mPduHeaders.getOctet(PRIORITY);
    }

    /**
     * Set priority.
     * 
     * @param value the value
     * @throws InvalidHeaderValueException if the value is invalid.
     */
    public void setPriority(int value) throws InvalidHeaderValueException {
        // May throw InvalidHeaderValueException when the header store rejects the priority octet.
        mPduHeaders.setOctet(value, PRIORITY);
    }
    
    /**
     * Get date
     * 
     * @return the value 
     */
    public long getDate() {
        return mPduHeaders.getLongInteger(DATE);
    }

    /**
     * Set date.
     * 
     * @param value the value
     */
    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, DATE);
    }

    /**
     * Reads a long-integer header under its own key, separate from the DATE header that getDate
     * returns.
     */
    public long getDateSent() {
        return mPduHeaders.getLongInteger(201);
    }
}
