package com.lenovo.BackupRestore.json.calendar;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decodes vCalendar property values: backslash escapes of text values and quoted-printable
 * encoded values.
 */
public class Charset {

    /**
     * Undoes the text escapes \n, \N, \\, \, and \; ; null stays null.
     */
    public static String decoding(String s) {
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone trailing backslash is kept as it is.
            if (c == '\\' && i + 1 < s.length()) {
                char next = s.charAt(++i);
                // Other escaped chars lose the backslash: "a\;b" gives "a;b".
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Decodes "=XX" bytes, drops soft line breaks ("=" before a line end) and reads the bytes in
     * the given charset (UTF-8 when it is unknown).
     */
    public static String decodeQuotedPrintable(String text, String charset) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes come from the platform default charset.
        byte[] bytes = text.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            // Soft breaks "=\r\n", "=\n" and "=\r" are dropped.
            if (b == '=' && i + 1 < bytes.length && (bytes[i + 1] == '\r' || bytes[i + 1] == '\n')) {
                i++;
                if (bytes[i] == '\r' && i + 1 < bytes.length && bytes[i + 1] == '\n') {
                    i++;
                }
            } else if (b == '=' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                // "=3D" gives (3 << 4) + 13 = 61, the byte of '='.
                out.write((Character.digit(bytes[i + 1], 16) << 4) + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(b);
            }
        }
        try {
            // An unknown charset name falls back to UTF-8.
            return new String(out.toByteArray(), charset);
        } catch (UnsupportedEncodingException e) {
            return new String(out.toByteArray(), java.nio.charset.Charset.forName("UTF-8"));
        }
    }
}
