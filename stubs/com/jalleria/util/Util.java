// Stand-in of the database client library's Util: only the members that the servlets call.
package com.jalleria.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Util {
    /** One byte a char, so that the marks \u00fe and \u00fd stay single bytes. */
    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String toString(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** Encodes as %XX each character that a cookie value can't hold. */
    public static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : getBytes(s)) {
            int c = b & 0xFF;
            if (c > ' ' && c < 0x7F && "\",;\\%".indexOf(c) < 0) sb.append((char) c);
            else sb.append(String.format("%%%02X", c));
        }
        return sb.toString();
    }

    public static String unescape(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 2 < s.length()) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                b.write(s.charAt(i));
            }
        }
        return toString(b.toByteArray());
    }
}
