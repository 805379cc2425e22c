/*
 * Holds the shared fonts and text tables: three system fonts, the primary font's line height and
 * 'M' width taken once, colour and anchor tables for text signs, and the soft-key and sound-option
 * labels.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class FontSet {
    public static final Font primary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font secondary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font tertiary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Both metrics are read once when the class loads, so boxes and layouts built from them follow
     * whatever size the device gives SIZE_MEDIUM.
     */
    public static final short lineHeight = (short) primary.getHeight();
    public static final int charWidth = primary.charWidth('M');
    // text sign colours by index (index 0 is white in GameCanvas.getSignColor)
    public static final int[] colors = {0xFFFFFF, 0xFFCC00, 0xFF3030, 0x30FF30, 0x40C0FF, 0xFF8000, 0xA0A0A0, 0x000000};
    // text sign anchors by index: left, centre, right
    public static final int[] anchors = {20, 17, 24};
    public static final String[] softKeys = {"OK", "Tr\u1edf l\u1ea1i"};
    public static final String[] soundOptions = {"B\u1eadt \u00e2m thanh", "T\u1eaft \u00e2m thanh"};
}
