/*
 * Keeps a private copy of a header's raw bytes with the number of their charset. getString turns
 * the bytes into text, using getMimeName to map the CharacterSets constants to Java charset names
 * and falling back when a charset is unknown or unsupported.
 */
package com.lenovo.BackupRestore.mms.pdu;

import com.google.android.mms.pdu.CharacterSets;

import java.io.UnsupportedEncodingException;

/**
 * A text header value with its charset, given as the IANA MIBenum number of the MMS encoding.
 */
public class EncodedStringValue {
    /**
     * A CharacterSets constant, which getMimeName maps to a Java charset name.
     */
    private int mCharacterSet;
    private byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        mCharacterSet = charset;
        // Copying means later changes to the caller's array do not alter this value; a null array
        // throws NullPointerException.
        mData = new byte[data.length];
        System.arraycopy(data, 0, mData, 0, data.length);
    }

    /**
     * Decodes the bytes with the charset; 0 (any charset) uses the default one, and an unknown or
     * unsupported charset falls back to ISO-8859-1.
     */
    public String getString() {
        if (CharacterSets.ANY_CHARSET == mCharacterSet) {
            // Decodes with the platform default charset.
            return new String(mData);
        }
        // Null for any number outside the table in getMimeName, which sends decoding to the
        // ISO-8859-1 path.
        String name = getMimeName(mCharacterSet);
        if (null != name) {
            try {
                return new String(mData, name);
            } catch (UnsupportedEncodingException e) {
                // falls through to ISO-8859-1
            }
        }
        try {
            // ISO-8859-1 maps each byte to one char, so no byte is lost; Java requires this
            // charset, so the catch below should not run in practice.
            return new String(mData, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(mData);
        }
    }

    /**
     * Returns lower-case names; Java charset lookup ignores case, so "shift_JIS" and "gbk" still
     * resolve.
     */
    private static String getMimeName(int mibEnum) {
        switch (mibEnum) {
            case CharacterSets.US_ASCII:
                return "us-ascii";
            case CharacterSets.ISO_8859_1:
                return "iso-8859-1";
            case CharacterSets.ISO_8859_2:
                return "iso-8859-2";
            case CharacterSets.ISO_8859_3:
                return "iso-8859-3";
            case CharacterSets.ISO_8859_4:
                return "iso-8859-4";
            case CharacterSets.ISO_8859_5:
                return "iso-8859-5";
            case CharacterSets.ISO_8859_6:
                return "iso-8859-6";
            case CharacterSets.ISO_8859_7:
                return "iso-8859-7";
            case CharacterSets.ISO_8859_8:
                return "iso-8859-8";
            case CharacterSets.ISO_8859_9:
                return "iso-8859-9";
            case CharacterSets.SHIFT_JIS:
                return "shift_JIS";
            case CharacterSets.UTF_8:
                return "utf-8";
            case CharacterSets.GBK:
                return "gbk";
            case CharacterSets.GB18030:
                return "gb18030";
            case CharacterSets.UCS2:
                return "iso-10646-ucs-2";
            case CharacterSets.UTF_16:
                return "utf-16";
            case CharacterSets.GB_2312:
                return "gb2312";
            case CharacterSets.BIG5:
                return "big5";
            default:
                return null;
        }
    }
}
