/*
 * Builds the list of Skill entries shown in one of 16 menu tabs and keeps a scrolling cursor over
 * it. Entries come from the hero's items, backpack or equipment, from shop stock, or from every
 * skill. The cursor is pageStart plus cursorBase, the row within the visible page, and setCursorAt
 * clamps both. setTab or refresh must rerun build after the inventory changes; saved keeps each
 * tab's last cursor for when it is shown again.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class TabController {
    public static TabController instance = new TabController();
    // rows shown at once per tab
    private static final byte[] VISIBLE = {3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 3, 3, 5, 3, 3, 3};
    private static final short[] SLOT_ATTR = {20, 21, 24};
    private static final byte[] SLOT_POWER = {0, 1, 4};
    public int cursorBase;
    public int pageStart;
    private int tab;
    private final Vector list = new Vector();
    private final int[] saved = new int[16];

    public final void setTab(int t, boolean reset) {
        // The old tab's cursor is stored before tab changes, since getCursor reads the current
        // page.
        saved[tab] = getCursor();
        tab = t;
        build();
        setCursorAt(reset ? 0 : saved[t]);
    }

    public final void refresh() {
        int c = getCursor();
        build();
        setCursorAt(c);
    }

    public final void clear() {
        list.removeAllElements();
        cursorBase = 0;
        pageStart = 0;
    }

    public final int getVisibleCount() {
        return VISIBLE[tab];
    }

    public final int getItemCount() {
        return list.size();
    }

    public final int getCursor() {
        return pageStart + cursorBase;
    }

    public final Skill getItem(int i) {
        return i >= 0 && i < list.size() ? (Skill) list.elementAt(i) : null;
    }

    public final Skill getCurrent() {
        return getItem(getCursor());
    }

    public final void removeAt(int i) {
        if (i >= 0 && i < list.size()) {
            list.removeElementAt(i);
        }
        // Re-clamps so the cursor stays on an existing row, for example after the last one is
        // removed.
        setCursorAt(getCursor());
    }

    // up/down with paging, wraps at both ends; true when the cursor moved
    public final boolean moveSelection() {
        int n = list.size();
        int c = getCursor();
        if (n > 0 && InputKeys.isPressed(1)) {
            // At the first row, moving back wraps to the last. Otherwise the cursor moves within
            // the page, or the page scrolls once the cursor is on its top row; moving forward
            // mirrors this.
            if (c == 0) {
                setCursorAt(n - 1);
            } else if (cursorBase > 0) {
                cursorBase--;
            } else {
                pageStart--;
            }
        } else if (n > 0 && InputKeys.isPressed(2)) {
            if (c >= n - 1) {
                setCursorAt(0);
            } else if (cursorBase < VISIBLE[tab] - 1) {
                cursorBase++;
            } else {
                pageStart++;
            }
        }
        return getCursor() != c;
    }

    private void setCursorAt(int c) {
        int n = list.size();
        int v = VISIBLE[tab];
        if (c >= n) {
            c = n - 1;
        }
        if (c < 0) {
            c = 0;
        }
        // Puts c on the last visible row once it is past the first page, then keeps the page from
        // running past the end. With 10 entries and 3 rows, c 5 gives pageStart 3 and cursorBase
        // 2; an empty list gives 0 and 0.
        pageStart = c < v ? 0 : c - v + 1;
        if (pageStart > n - v) {
            pageStart = Math.max(0, n - v);
        }
        cursorBase = c - pageStart;
    }

    private void build() {
        list.removeAllElements();
        Hero h = GameMenu.player;
        switch (tab) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    // Three entries are looked up by the keys held in attributes 20, 21 and 24; a
                    // missing one stays a null row.
                    list.addElement(h.items.get(String.valueOf(h.attributes[SLOT_ATTR[i]])));
                }
                return;
            case 1:
            case 2:
            case 3:
                addAll(h.items, 0, SLOT_POWER[tab - 1], -1);
                // A null row goes at the top, ahead of the matching items.
                list.insertElementAt(null, 0);
                return;
            case 5:
                addAll(h.items, 0, -1, -1);
                return;
            case 4:
            case 6:
                addAll(h.backpack, 1, tab == 4 ? 0 : 1, -1);
                return;
            case 7:
                addAll(h.backpack, 1, 2, -1);
                addAll(h.backpack, 1, 3, -1);
                return;
            case 8:
            case 9:
                short[] stock = Tables.shops[tab - 8];
                for (int i = 0; i < stock.length; i++) {
                    // The top 4 bits of each stock value give the category, and the whole value is
                    // passed as the index.
                    list.addElement(Skill.create((short) (stock[i] >> 12), stock[i]));
                }
                return;
            case 10:
                for (int i = 0; i < h.equipped.length; i++) {
                    if (h.equipped[i] != null) {
                        list.addElement(h.equipped[i]);
                    }
                }
                return;
            case 12:
                Skill[] all = Skill.createAll();
                for (int i = 0; i < all.length; i++) {
                    list.addElement(all[i]);
                }
                return;
            case 13:
            case 14:
                // Backpack entries of power 3 whose product category is 0 for tab 13 or 1 for tab
                // 14.
                addAll(h.backpack, 1, 3, tab - 13);
                return;
            case 15:
                addAll(h.backpack, 1, 2, -1);
                return;
            // Tab 11 and any other tab stay empty.
            default:
                return;
        }
    }

    // items of a kind (power, -1 any) sorted by id; equipment that fits a free slot; recipes by product category
    private void addAll(Hashtable from, int category, int power, int product) {
        Hero h = GameMenu.player;
        for (Enumeration e = from.elements(); e.hasMoreElements(); ) {
            Skill s = (Skill) e.nextElement();
            // Category 0 drops equipped items, and with power 0 also items the hero cannot use as
            // a weapon; product -1 skips the recipe check.
            if (power >= 0 && s.getPower() != power
                    || category == 0 && (h.isEquipped(s) || power == 0 && !h.isUsableWeapon(s))
                    || product >= 0 && Skill.parseSlots(s)[0] != product) {
                continue;
            }
            int i = 0;
            // Insertion keeps the list sorted by id, with a new entry going before any of the same
            // id; tab 7's two calls therefore merge into one sorted list.
            while (i < list.size() && ((Skill) list.elementAt(i)).getId() < s.getId()) {
                i++;
            }
            list.insertElementAt(s, i);
        }
    }
}
