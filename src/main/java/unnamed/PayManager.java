package unnamed;

import javax.microedition.lcdui.Graphics;

// Stand-in for the game's SMS billing service, which this project does not rebuild. It shows each offer
// (screen 24, or the card screen 26 on the first run) with its text and price, and answers every purchase
// unpaid: nothing is bought, no flag is set, and the game goes back to where the offer was opened.
// Only a test may set purchased[] (purchased[1] is the full version).
public final class PayManager {
    public static int status;
    public static byte mainEntry;
    public static final String[] texts = {
            "M\u1edf kh\u00f3a b\u1ea3n \u0111\u1ea7y \u0111\u1ee7: m\u1ecdi m\u00e0n ch\u01a1i, c\u1eeda h\u00e0ng nhanh v\u00e0 h\u1ed3i sinh.",
            "B\u1ea3n d\u00f9ng th\u1eed d\u1eebng \u1edf \u0111\u00e2y. M\u1edf kh\u00f3a b\u1ea3n \u0111\u1ea7y \u0111\u1ee7 \u0111\u1ec3 \u0111i ti\u1ebfp?",
            "K\u00edch ho\u1ea1t tr\u00f2 ch\u01a1i b\u1eb1ng tin nh\u1eafn?",
            "H\u1ed3i sinh t\u1ea1i ch\u1ed7 v\u1edbi \u0111\u1ea7y m\u00e1u v\u00e0 ma thu\u1eadt?",
            "Mua 10000 ti\u1ec1n?",
            "Mua 100 \u0111i\u1ec3m th\u00e0nh th\u1ea1o?",
            "L\u00ean c\u1ea5p nhanh: +1 c\u1ea5p?"};
    private static final String[] prices = {"15.000\u0111", "15.000\u0111", "15.000\u0111", "2.000\u0111", "5.000\u0111", "5.000\u0111", "5.000\u0111"};
    public static boolean[] available = new boolean[7];
    public static boolean[] purchased = new boolean[7];
    public static boolean[] prompted = new boolean[7];
    public static boolean[] paidFlags = new boolean[7];
    private static final int[] counts = {1, 1, 1, 1, 1, 1, 1};
    private static final short[] box = {10, 40, 220, 240};
    private static final String unpaid = "Giao d\u1ecbch kh\u00f4ng th\u00e0nh c\u00f4ng: ch\u01b0a mua g\u00ec.";
    private static int entry;
    private static int backScreen;
    private static int backTab;

    public PayManager() {
        for (int i = 0; i < available.length; i++) {
            available[i] = true;
        }
        GameCanvas.menuItems[2] = "M\u1edf kh\u00f3a b\u1ea3n \u0111\u1ea7y \u0111\u1ee7";
        GameMenu.savedScreen = -1;
    }

    // later = true: open it at the start of the next frame (GameCanvas.paymentPending).
    public static final void show(int offer, boolean later) {
        mainEntry = (byte) offer;
        GameCanvas.paymentPending = later;
        if (later) {
            return;
        }
        entry = offer;
        backScreen = GameCanvas.currentScreen;
        // the shop (4) and crafting (5) set GameMenu.savedScreen before their offer; the quick menu (25) does not
        backTab = GameMenu.savedScreen < 0 ? 25 : offer == 4 ? 18 : 4;
        prompted[offer] = true;
        InputKeys.clear();
        GameCanvas.setScreen(24);
    }

    public static final void showOffer(byte offer) {
        show(offer, true);
    }

    public static final boolean checkPayStatus(byte offer) {
        if (!paidFlags[offer]) {
            show(offer, true);
        }
        return paidFlags[offer];
    }

    // The card screen's OK: the request is answered unpaid.
    public static final void confirm() {
        status = 0;
        GameCanvas.showMessage((byte) 2, unpaid, (short) 200);
    }

    public static final void handleKey(int key) {
        boolean buy = InputKeys.isPressed(20480);
        if (!buy && !InputKeys.isPressed(8192)) {
            return;
        }
        InputKeys.clear();
        mainEntry = 0;
        if (buy) {
            GameCanvas.showMessage((byte) 2, unpaid, (short) 200);
        }
        if (entry == 3) {
            GameCanvas.unloadStage(true);
            GameCanvas.setScreen(23);
        } else if (backScreen == 20) {
            GameCanvas.setScreen(20);
            GameMenu.pushScreen(backTab);
            GameCanvas.previousScreen = GameMenu.savedScreen == 16 ? 16 : 4;
            GameMenu.savedScreen = -1;
        } else {
            GameCanvas.setScreen(backScreen);
        }
    }

    public static final void draw(Graphics g, short x, short y) {
        g.setClip(0, 0, 240, 320);
        TextRenderer.drawBox(g, box, 0xD0000000, 0xFFCC00);
        DialogUtil.drawLines(DialogUtil.wrapText(texts[entry], FontSet.primary, 200), 120, 52, 0xFFFFFF, -1, 17);
        DialogUtil.drawText(g, "Gi\u00e1: " + prices[entry], x, y, 17, 0xFFFF00, 0);
        GameCanvas.drawSoftKeys(g, "Mua", "Hu\u1ef7", 0xFFCC00, 0);
    }

    public static final int[] getCounts() {
        return counts;
    }
}
