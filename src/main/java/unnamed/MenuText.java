/*
 * Reads /txt/menu.txt once and sorts its entries into help, about and label lists. Each '#' header
 * closes the previous entry and starts a new one, whose lines are joined with newlines, and lines
 * before the first header are dropped. isReady reports whether all three lists received at least
 * one entry.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// menu texts from /txt/menu.txt (UTF-8): a line "#help", "#about" or "#label" starts a new entry of that list
public class MenuText {
    public static String[] helpTexts;
    public static String[] aboutTexts;
    public static String[] labels;

    public static final void load() {
        Vector help = new Vector(), about = new Vector(), label = new Vector();
        try {
            InputStream in = MenuText.class.getResourceAsStream("/txt/menu.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            Vector list = null;
            StringBuffer entry = null;
            int pos = 0;
            // Using <= also reads the empty last line after a final '\n' before pos passes the
            // length; an empty text gives one empty line.
            while (pos <= text.length()) {
                int end = text.indexOf('\n', pos);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(pos, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                pos = end + 1;
                if (line.startsWith("#")) {
                    add(list, entry);
                    // Any header other than #help or #about, unknown ones included, starts a label
                    // entry.
                    list = line.equals("#help") ? help : line.equals("#about") ? about : label;
                    entry = new StringBuffer();
                } else if (entry != null) {
                    // Blank lines inside an entry are kept, and trailing ones are cut off by add.
                    entry.append(entry.length() > 0 ? "\n" : "").append(line);
                }
            }
            add(list, entry);
        } catch (Exception e) {
            Debug.log("menu text: " + e);
        }
        helpTexts = toArray(help);
        aboutTexts = toArray(about);
        labels = toArray(label);
    }

    private static void add(Vector list, StringBuffer entry) {
        if (list != null) {
            String s = entry.toString();
            while (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }
            list.addElement(s);
        }
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public static final boolean isReady() {
        // helpTexts being null means load has not run; the other two arrays are set in the same
        // step.
        return helpTexts != null && helpTexts.length > 0 && aboutTexts.length > 0 && labels.length > 0;
    }
}
