// Stand-in for dcm4che (org.dcm4che3.data.Attributes): the data elements read by DicomInputStream.
// Values are kept as read: byte[] (little endian), Fragments for encapsulated Pixel Data, and a
// List of item Attributes for a sequence.
package org.dcm4che3.data;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Attributes {

    private final Map<Integer, Object> values = new HashMap<>();
    private final Map<Integer, String> vrs = new HashMap<>();

    public void setValue(int tag, String vr, Object value) {
        values.put(tag, value);
        vrs.put(tag, vr);
    }

    public boolean contains(int tag) {
        return values.containsKey(tag);
    }

    public Object getValue(int tag) {
        return values.get(tag);
    }

    public byte[] getBytes(int tag) {
        Object v = values.get(tag);
        return v instanceof byte[] b ? b : null;
    }

    public String getString(int tag) {
        return getString(tag, null);
    }

    /** The first value of a text element, without its padding. */
    public String getString(int tag, String defVal) {
        byte[] b = getBytes(tag);
        if (b == null) return defVal;
        String s = new String(b, StandardCharsets.ISO_8859_1);
        int end = s.indexOf('\\');
        s = (end < 0 ? s : s.substring(0, end)).replace("\0", "").trim();
        return s.isEmpty() ? defVal : s;
    }

    public int getInt(int tag, int defVal) {
        byte[] b = getBytes(tag);
        if (b == null || b.length == 0) return defVal;
        String vr = vrs.get(tag);
        switch (vr) {
            case "US":
                return b.length < 2 ? defVal : (b[0] & 0xFF) | (b[1] & 0xFF) << 8;
            case "SS":
                return b.length < 2 ? defVal : (short) ((b[0] & 0xFF) | (b[1] & 0xFF) << 8);
            case "UL":
            case "SL":
                return b.length < 4 ? defVal
                    : (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
            default:
                String s = getString(tag, null);
                try {
                    return s == null ? defVal : (int) Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    return defVal;
                }
        }
    }
}
