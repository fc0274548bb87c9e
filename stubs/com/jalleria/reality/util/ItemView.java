// Stand-in of the database client library's ItemView: a dynamic array, attributes split by \u00fe, values by \u00fd.
package com.jalleria.reality.util;

import com.jalleria.util.Util;

public class ItemView {
    private final String[] attributes;

    public ItemView(byte[] item) {
        String s = Util.toString(item);
        attributes = s.isEmpty() ? new String[0] : s.split("\u00fe", -1);
    }

    public int numAttributes() {
        return attributes.length;
    }

    /** The value, 1-based; an empty array for a value that isn't there. */
    public byte[] get(int attribute, int value) {
        String[] values = attributes[attribute - 1].split("\u00fd", -1);
        return value <= values.length ? Util.getBytes(values[value - 1]) : new byte[0];
    }
}
