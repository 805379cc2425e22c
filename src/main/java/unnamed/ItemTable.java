/*
 * Parses /bin/items.txt into parallel tables indexed by row. Each non-empty line not starting with
 * '#' is a row of '|' fields: category, name, description, note, numbers, effect pairs and slot
 * numbers. first[] records where each category's rows begin, so rowOf can turn a category and an
 * id into a row; this needs the rows grouped by category in ascending order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class ItemTable {
    // per row: power, base, level|next id, price, suit, max level, gem type|points needed|element, gain|v0, holes|v1, v2
    public static short[][] itemData;
    public static String[] names;
    public static String[] descriptions;
    public static String[] notes;
    public static short[][] effects;
    public static short[][] slots;
    public static short[] first = new short[4];

    public static final void load() {
        Vector rows = new Vector();
        String[] lines = readLines("/bin/items.txt");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() > 0 && lines[i].charAt(0) != '#') {
                rows.addElement(split(lines[i], '|'));
            }
        }
        int n = rows.size();
        itemData = new short[n][];
        names = new String[n];
        descriptions = new String[n];
        notes = new String[n];
        effects = new short[n][12];
        slots = new short[n][];
        for (int i = 0; i < n; i++) {
            String[] f = (String[]) rows.elementAt(i);
            int cat = Integer.parseInt(f[0]);
            // After row i of category c, every later category starts at i + 1 or beyond; e.g. rows
            // of categories 0, 0, 1, 2 give first = {0, 2, 3, 4}.
            for (int c = cat + 1; c < 4; c++) {
                first[c] = (short) (i + 1);
            }
            names[i] = f[1];
            descriptions[i] = f[2];
            notes[i] = f[3];
            itemData[i] = numbers(f[4]);
            short[] e = numbers(f[5]);
            // The effect field is id/value pairs written into a 12-slot array at the given id; an
            // odd trailing number is ignored, and a later pair with the same id wins.
            for (int k = 0; k + 1 < e.length; k += 2) {
                effects[i][e[k]] = e[k + 1];
            }
            slots[i] = numbers(f[6]);
        }
    }

    public static final int rowOf(int category, int id) {
        if (category < 0 || category > 2 || id < 0) {
            return -1;
        }
        // Only the low 12 bits of id pick the row; e.g. with first {0, 2, 3, 4}, category 1 and id
        // 0 give row 2, while id 1 gives -1 because row 3 belongs to category 2.
        int row = first[category] + (id & 0xFFF);
        return row < first[category + 1] ? row : -1;
    }

    public static final String[] readLines(String name) {
        try {
            InputStream in = ItemTable.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // A missing resource throws inside the try and is caught below, so load sees an empty
            // array and builds empty tables.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            return split(new String(out.toByteArray(), "UTF-8"), '\n');
        } catch (Exception e) {
            return new String[0];
        }
    }

    public static final String[] split(String s, char sep) {
        Vector v = new Vector();
        int start = 0;
        // Running on to i == length emits the final field, so n separators give n + 1 trimmed
        // fields, empty ones included; trim also drops a '\r' left by CRLF line ends.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                v.addElement(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * Empty fields from repeated spaces are dropped; a field that is not a number throws
     * NumberFormatException out to the caller.
     */
    public static final short[] numbers(String s) {
        String[] f = split(s, ' ');
        int n = 0;
        short[] out = new short[f.length];
        for (int i = 0; i < f.length; i++) {
            if (f[i].length() > 0) {
                out[n++] = Short.parseShort(f[i]);
            }
        }
        short[] r = new short[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }
}
