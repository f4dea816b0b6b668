package com.lenovo.BackupRestore.mms.pdu;

import java.io.UnsupportedEncodingException;

/**
 * The provider stores MMS text headers as ISO-8859-1 strings of the raw bytes.
 */
public class PduPersister {

    /**
     * Makes one byte per char, so only chars up to 255 round-trip. Null data throws
     * NullPointerException.
     */
    public static byte[] getBytes(String data) {
        try {
            return data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }
}
