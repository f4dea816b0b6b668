package com.lenovo.BackupRestore.mms.pdu;

import java.io.UnsupportedEncodingException;

/**
 * A text header value with its charset, given as the IANA MIBenum number of the MMS encoding.
 */
public class EncodedStringValue {
    private int mCharacterSet;
    private byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        mData = new byte[data.length];
        System.arraycopy(data, 0, mData, 0, data.length);
    }

    /**
     * Decodes the bytes with the charset; 0 (any charset) uses the default one, and an unknown or
     * unsupported charset falls back to ISO-8859-1.
     */
    public String getString() {
        if (0 == mCharacterSet) {
            return new String(mData);
        }
        String name = getMimeName(mCharacterSet);
        if (null != name) {
            try {
                return new String(mData, name);
            } catch (UnsupportedEncodingException e) {
                // falls through to ISO-8859-1
            }
        }
        try {
            return new String(mData, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(mData);
        }
    }

    private static String getMimeName(int mibEnum) {
        switch (mibEnum) {
            case 3:
                return "us-ascii";
            case 4:
                return "iso-8859-1";
            case 5:
                return "iso-8859-2";
            case 6:
                return "iso-8859-3";
            case 7:
                return "iso-8859-4";
            case 8:
                return "iso-8859-5";
            case 9:
                return "iso-8859-6";
            case 10:
                return "iso-8859-7";
            case 11:
                return "iso-8859-8";
            case 12:
                return "iso-8859-9";
            case 17:
                return "shift_JIS";
            case 106:
                return "utf-8";
            case 113:
                return "gbk";
            case 114:
                return "gb18030";
            case 1000:
                return "iso-10646-ucs-2";
            case 1015:
                return "utf-16";
            case 2025:
                return "gb2312";
            case 2026:
                return "big5";
            default:
                return null;
        }
    }
}
