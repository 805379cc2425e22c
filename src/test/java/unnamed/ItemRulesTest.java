/*
 * Checks item upgrade rules (success rates, gem costs, effects per inlaid gem) and the five-row
 * paging of the shop list, driving TabController through InputKeys ticks without a running game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ItemRulesTest {
    static {
        // Loads the item table before any test builds a Skill.
        ItemTable.load();
    }

    /**
     * One tick pressed and one released, so each call counts as a fresh key press.
     */
    static void key(int mask) {
        InputKeys.setState(mask);
        InputKeys.tick();
        TabController.instance.moveSelection();
        InputKeys.setState(0);
        InputKeys.tick();
    }

    @Test
    public void upgradeRatesCostsLevelsAndGems() {
        Skill sword = Skill.create((short) 0, (short) 0);
        assertEquals(90, sword.getSuccessRate(2));
        assertEquals(85, sword.getSuccessRate(3));
        assertEquals(30, sword.getSuccessRate(10));
        assertEquals(1, sword.getGemCost(2));
        assertEquals(9, sword.getGemCost(10));
        assertEquals(14, sword.getGemType());
        assertEquals(25, Skill.create((short) 1, (short) 0x1000).getPrice(true));
        assertEquals(10, sword.getEffects()[4]);
        for (int level = 2; level <= 10; level++) {
            assertFalse(sword.isSlotsFull());
            sword.inlayGem();
            // Each inlay adds 3 to effect 4: level 10 gives 10 + 27 = 37, and the gem 0x100E set
            // in slot 1 brings it to 40.
            assertEquals(10 + 3 * (level - 1), sword.getEffects()[4]);
        }
        assertTrue(sword.isSlotsFull());
        assertEquals(-1, sword.gemSlots[1]);
        assertEquals(-2, sword.gemSlots[2]);
        sword.equip(Skill.create((short) 1, (short) 0x100E), (byte) 1);
        sword.recalcBonuses();
        assertEquals(40, sword.getEffects()[4]);
        assertEquals(5, sword.bonuses[0][0]);
        assertEquals("Hồng hổ phách", Skill.getNameOf((short) 1, sword.gemSlots[1]));
    }

    @Test
    public void shopListPagesFiveRowsAndWraps() {
        TabController t = TabController.instance;
        t.setTab(9, true);
        int n = Tables.shops[1].length;
        assertEquals(n, t.getItemCount());
        for (int i = 0; i < 6; i++) {
            key(2);
        }
        // Six downs on a five-row page leave cursor row 4 with the page shifted to start 2.
        assertEquals(4, t.cursorBase);
        assertEquals(2, t.pageStart);
        for (int i = 0; i < 5; i++) {
            key(1);
        }
        assertEquals(0, t.cursorBase);
        assertEquals(1, t.pageStart);
        // Moving up from the top wraps to the last item and shows the last five rows.
        key(1);
        key(1);
        assertEquals(n - 1, t.getCursor());
        assertEquals(n - 5, t.pageStart);
        t.removeAt(n - 1);
        assertEquals(n - 2, t.getCursor());
        assertSame(t.getItem(n - 2), t.getCurrent());
        key(2);
        assertEquals(0, t.getCursor());
        assertEquals(0, t.pageStart);
    }
}
