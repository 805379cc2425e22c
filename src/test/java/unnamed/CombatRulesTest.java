/*
 * JUnit checks of combat and levelling rules on Hero and Actor objects built directly. The first
 * test drives receiveHit through plain, elemental, critical and overwhelmed-defence hits,
 * resetting hit points before each. The second levels a hero and checks the level-up threshold. It
 * then runs achievement milestones on the game thread and checks which ones were claimed.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Rules called directly, without the MIDlet.
public class CombatRulesTest {
    @Test
    public void damageDefenceElementsAndCrit() {
        Hero a = new Hero();
        Actor t = new Actor();
        a.attributes[4] = 20;
        t.attributes[5] = 10;
        t.attributes[0] = 100;
        assertFalse(t.receiveHit(a));
        // Attack 20 against defence 10 gives 15 plus up to an eighth, so hit points end at 84 or
        // 85.
        assertTrue("atk - def/2 plus up to 1/8", t.attributes[0] >= 100 - 16 && t.attributes[0] <= 85);
        a.elementBonus[0][0] = 100;
        t.attributes[0] = 100;
        t.receiveHit(a);
        // The range 68 to 70 means 30 to 32 damage, about double the plain hit.
        assertTrue("element +100%", t.attributes[0] <= 70 && t.attributes[0] >= 68);
        a.elementBonus[0][0] = 0;
        a.attributes[6] = 100;
        t.attributes[0] = 100;
        // With attribute 6 at 100 the hit is expected to return true, where the plain hit returned
        // false, and again take 30 to 32.
        assertTrue(t.receiveHit(a));
        assertTrue("crit doubles", t.attributes[0] <= 70 && t.attributes[0] >= 68);
        a.attributes[6] = 0;
        t.attributes[5] = 500;
        // Defence 500 outweighs the attack, yet the hit still removes one point, leaving 0 and the
        // target dead.
        t.attributes[0] = 1;
        t.receiveHit(a);
        assertEquals("at least 1", 0, t.attributes[0]);
        assertTrue(t.dead);
    }

    @Test
    public void levelUpAndMilestones() {
        GameDriver.start();
        final Hero h = new Hero();
        h.attributes[19] = 1;
        h.levelUp(1);
        assertEquals(h.baseStatsForLevel(1)[11], h.attributes[11]);
        assertFalse(h.canLevelUp());
        // canLevelUp turns true exactly when attribute 35 reaches attribute 11.
        h.attributes[35] = (short) (h.attributes[11] - 1);
        assertFalse(h.canLevelUp());
        h.attributes[35]++;
        assertTrue(h.canLevelUp());
        h.attributes[0] = 1;
        h.levelUp(2);
        assertEquals(0, h.attributes[35]);
        assertEquals("stats grow", h.baseStatsForLevel(2)[0], h.attributes[1]);
        assertTrue(h.attributes[1] > h.baseStatsForLevel(1)[0] && h.attributes[11] > h.baseStatsForLevel(1)[11]);
        assertEquals("refilled", h.attributes[1], h.attributes[0]);

        GameDriver.onGameThread(new Runnable() {
            public void run() {
                int screen = GameCanvas.currentScreen;
                // The milestones run with currentScreen at 4, and the previous screen is restored
                // afterwards.
                GameCanvas.currentScreen = 4;
                milestones(h);
                GameCanvas.currentScreen = screen;
            }
        });
        assertTrue(GameAchievements.claimed[9] && GameAchievements.claimed[10] && !GameAchievements.claimed[11]);
        assertTrue(GameAchievements.claimed[5] && !GameAchievements.claimed[6] && GameAchievements.claimed[4]);
        assertFalse(GameAchievements.claimed[12]);
    }

    static void milestones(Hero h) {
        GameAchievements.checkMilestones(h, (byte) 2, 99);
        GameAchievements.checkMilestones(h, (byte) 2, 2999);
        GameAchievements.checkMilestones(h, (byte) 1, 149);
        GameAchievements.checkMilestones(h, (byte) 3, 9999);
        GameAchievements.checkMilestones(h, (byte) 4, 10);
    }
}
