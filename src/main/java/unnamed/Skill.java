/*
 * Wraps one row of ItemTable as an item: category 0 is equipment with an upgrade level and four
 * slots, and category 1 entries are what those slots and `createAll` hold. Per-instance state
 * lives in `stats`, `gemSlots` and `bonuses`, while names, prices and effects are read live from
 * the row. `getEffects` and `recalcBonuses` resolve each filled slot back to its category-1 row
 * through `ItemTable.rowOf`.
 */
package unnamed;

public final class Skill {
    /**
     * Indexed by upgrade level, so `getSuccessRate(3)` gives 85; level 11 and above gives 0.
     */
    private static final int[] RATES = {100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30};
    // category, index, count, id, level (equipment) or learned points (skill), max level
    public short[] stats;
    public byte[][] bonuses = new byte[3][3];
    public short[] gemSlots = new short[4];
    private final int row;

    private Skill(int category, int index, int row) {
        this.row = row;
        short[] d = ItemTable.itemData[row];
        // Equipment gets id -1 until `assignId` and starts at level 1; category 1 gets `category
        // << 12 | index` (index 5 gives 0x1005) and starts at 0 learned points.
        stats = new short[]{(short) category, (short) index, 0,
                (short) (category == 0 ? -1 : category << 12 | index), (short) (category == 0 ? 1 : 0), d[5]};
        for (int i = 0; i < 4; i++) {
            // For equipment, the first `d[8]` slots start open (-1) and the rest locked (-2);
            // other categories get only locked slots.
            gemSlots[i] = (short) (category == 0 && i < d[8] ? -1 : -2);
        }
    }

    public static final Skill create(short category, short id) {
        int row = ItemTable.rowOf(category, id);
        // `& 0xFFF` drops the category bits of a packed id; an unknown row yields null.
        return row < 0 ? null : new Skill(category, id & 0xFFF, row);
    }

    public static final Skill[] createAll() {
        int n = 0;
        // Sized for the whole category-1 row range, but only rows whose column 0 is 1 are kept,
        // then trimmed to `n`.
        Skill[] all = new Skill[ItemTable.first[2] - ItemTable.first[1]];
        for (int r = ItemTable.first[1]; r < ItemTable.first[2]; r++) {
            if (ItemTable.itemData[r][0] == 1) {
                all[n++] = new Skill(1, r - ItemTable.first[1], r);
            }
        }
        Skill[] out = new Skill[n];
        System.arraycopy(all, 0, out, 0, n);
        return out;
    }

    public static final String getNameOf(short category, short id) {
        // -1 and -2 are the open and locked slot markers, so a slot value can be named directly.
        if (id == -1) {
            return "Trống";
        }
        if (id == -2) {
            return "Khóa";
        }
        int row = ItemTable.rowOf(category, id);
        return row < 0 ? "" : ItemTable.names[row];
    }

    public static final int getBaseStat(short category, short id) {
        int row = ItemTable.rowOf(category, id);
        return row < 0 ? -1 : ItemTable.itemData[row][1];
    }

    // product category, product index, then three (category, index) parts
    public static final short[] parseSlots(Skill recipe) {
        return ItemTable.slots[recipe.row];
    }

    public static final boolean sameName(Skill a, Skill b) {
        return a.stats[0] == b.stats[0] && a.stats[1] == b.stats[1];
    }

    public final short getId() {
        return stats[3];
    }

    public final void assignId(int id) {
        stats[3] = (short) id;
    }

    public final String getName() {
        return ItemTable.names[row];
    }

    public final String getDescription() {
        return ItemTable.descriptions[row];
    }

    public final String getNote() {
        return ItemTable.notes[row];
    }

    public final short[] getEffects() {
        if (stats[0] != 0) {
            return ItemTable.effects[row];
        }
        short[] e = getLevelStats(stats[4]);
        // `h == -1` adds the item's own row, and `h` 0..3 adds each slot's category-1 row; lookups
        // returning a negative row are skipped.
        for (int h = -1; h < 4; h++) {
            int r = h < 0 ? row : ItemTable.rowOf(1, gemSlots[h]);
            for (int i = 0; r >= 0 && i < 12; i++) {
                e[i] += ItemTable.effects[r][i];
            }
        }
        return e;
    }

    public final short getPower() {
        return ItemTable.itemData[row][0];
    }

    public final short getStat(int k) {
        return ItemTable.itemData[row][k];
    }

    public final short getTier() {
        return stats[2];
    }

    public final int getBase() {
        return ItemTable.itemData[row][1];
    }

    public final int getCategoryCode() {
        return ItemTable.itemData[row][6];
    }

    public final int getIndex() {
        return row;
    }

    public final short getNextLevelId() {
        return ItemTable.itemData[row][2];
    }

    public final int getPrice(boolean sell) {
        int price = ItemTable.itemData[row][3];
        // Selling halves with integer division, so a price of 75 sells for 37.
        return sell ? price / 2 : price;
    }

    public final int getGemCount() {
        return stats[4];
    }

    public final int getGemCost(int level) {
        return level - 1;
    }

    public final int getGemType() {
        return ItemTable.itemData[row][6];
    }

    public final int getSuccessRate(int level) {
        return level < RATES.length ? RATES[level] : 0;
    }

    // bonus of an equipment at an upgrade level: attack (weapon), defence (armour) or crit (accessory)
    public final short[] getLevelStats(short level) {
        short[] e = new short[12];
        short power = getPower();
        // The bonus lands at index 4, 5 or 6 for power 0, 1 or other and grows by column 7 per
        // level above 1: with column 7 = 3, level 4 gives 9 and level 1 gives 0.
        e[power == 0 ? 4 : power == 1 ? 5 : 6] = (short) (ItemTable.itemData[row][7] * (level - 1));
        return e;
    }

    public final void inlayGem() {
        stats[4]++;
    }

    public final boolean isSlotsFull() {
        // `stats[4]` is raised by `inlayGem` and capped by the maximum in `stats[5]`.
        return stats[4] >= stats[5];
    }

    public final void equip(Skill gem, byte hole) {
        // Stores the inlaid item's category-1 index, not its packed id, which is the form
        // `rowOf(1, ...)` is called with.
        gemSlots[hole] = gem.stats[1];
    }

    public final void recalcBonuses() {
        // A new array keeps repeated calls from accumulating; each slot's column 6 picks the row,
        // so it must be 0..2, and columns 7..9 are added in.
        bonuses = new byte[3][3];
        for (int h = 0; h < 4; h++) {
            int gem = ItemTable.rowOf(1, gemSlots[h]);
            if (gem >= 0) {
                short[] d = ItemTable.itemData[gem];
                for (int k = 0; k < 3; k++) {
                    bonuses[d[6]][k] += d[7 + k];
                }
            }
        }
    }
}
