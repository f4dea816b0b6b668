/*
 * Keeps every header in one map from field number to a value. The value's Java type depends on the
 * accessor pair: Integer for octets, byte[] for text strings, EncodedStringValue for single
 * encoded strings, ArrayList of them for multi-valued fields, and Long for long integers. Getters
 * cast to the type they expect, so reading a field through a different accessor than the one that
 * stored it throws ClassCastException. A missing field reads as 0, -1 or null, depending on the
 * getter.
 */
package com.lenovo.BackupRestore.mms.pdu;

import com.lenovo.BackupRestore.mms.InvalidHeaderValueException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The header fields of a PDU, keyed by the field number of the MMS encapsulation.
 */
public class PduHeaders {
    /**
     * Field numbers are boxed to Integer keys; each field holds one value, so a later set replaces
     * the earlier one.
     */
    private HashMap<Integer, Object> mHeaderMap = new HashMap<Integer, Object>();

    protected int getOctet(int field) {
        Integer octet = (Integer) mHeaderMap.get(field);
        if (null == octet) {
            // 0 lies outside the valid 128..255 range, so callers can tell an unset octet from a
            // real one.
            return 0;
        }
        return octet.intValue();
    }

    /**
     * Octet values of the well-known header values are encoded with the top bit set, so only
     * 128..255 are valid.
     */
    protected void setOctet(int value, int field) throws InvalidHeaderValueException {
        // For example, 0x80 (128) and 0xFF (255) are stored, while 0x7F or 256 throw and leave the
        // map unchanged.
        if (value < 0x80 || value > 0xFF) {
            throw new InvalidHeaderValueException("Invalid octet value " + value + " for field " + field);
        }
        mHeaderMap.put(field, value);
    }

    protected byte[] getTextString(int field) {
        return (byte[]) mHeaderMap.get(field);
    }

    protected void setTextString(byte[] value, int field) {
        mHeaderMap.put(field, value);
    }

    protected EncodedStringValue getEncodedStringValue(int field) {
        return (EncodedStringValue) mHeaderMap.get(field);
    }

    protected void setEncodedStringValue(EncodedStringValue value, int field) {
        mHeaderMap.put(field, value);
    }

    @SuppressWarnings("unchecked")
    protected EncodedStringValue[] getEncodedStringValues(int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        if (null == list) {
            return null;
        }
        // Returns a new array, so changing it does not touch the stored list.
        return list.toArray(new EncodedStringValue[list.size()]);
    }

    /**
     * Replaces any list stored before; a null array throws NullPointerException.
     */
    protected void setEncodedStringValues(EncodedStringValue[] value, int field) {
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (EncodedStringValue v : value) {
            list.add(v);
        }
        mHeaderMap.put(field, list);
    }

    @SuppressWarnings("unchecked")
    protected void appendEncodedStringValue(EncodedStringValue value, int field) {
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) mHeaderMap.get(field);
        if (null == list) {
            // A new list is started only for the first value; later values join the list already
            // stored, so order of appends is kept.
            list = new ArrayList<EncodedStringValue>();
        }
        list.add(value);
        mHeaderMap.put(field, list);
    }

    protected long getLongInteger(int field) {
        Long longInteger = (Long) mHeaderMap.get(field);
        if (null == longInteger) {
            // -1 marks an unset long integer.
            return -1;
        }
        return longInteger.longValue();
    }

    protected void setLongInteger(long value, int field) {
        mHeaderMap.put(field, value);
    }
}
