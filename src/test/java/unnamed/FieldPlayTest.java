/*
 * Plays stage 1 of one new game through tests that JUnit runs in name order, each starting from
 * the hero and screen the previous test left. Test a starts the game, e ends it at the main menu,
 * and f re-enters stage 1 and goes on into stage 2. Helpers read the hero's fixed-point position,
 * walk by holding direction keys, poll the private Effects texts for a message, measure a jump's
 * highest point and fight the nearest enemy.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import game.CMIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Field play on stage 1 from one new game, in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldPlayTest {
    static Hero h() {
        return GameCanvas.player;
    }

    static int x() {
        // posX keeps 8 fractional bits, so the shift gives whole units: posX 1180 << 8 reads back
        // as 1180.
        return h().posX >> 8;
    }

    static int y() {
        return h().posY >> 8;
    }

    // Holds LEFT/RIGHT until the hero passes x, declining the challenge post's offer and closing dialogs.
    static void walkTo(int to) {
        // The 20-second deadline ends the loop when the hero is blocked, so a later assertion
        // fails instead of the run hanging.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && Math.abs(x() - to) > 4) {
            if (GameCanvas.currentScreen == 18 && GameCanvas.listIndex == 5) {
                press(DOWN);
                press(FIRE);
            } else if (GameCanvas.currentScreen != 4) {
                press(FIRE);
            } else {
                // Hold time is 5 ms per unit still to go, capped at 300 ms: 20 units away gives a
                // 100 ms hold, so the hero slows near the target and stops within the 4-unit
                // tolerance.
                hold(x() < to ? RIGHT : LEFT, Math.min(300, Math.abs(x() - to) * 5));
            }
        }
        // Lets the hero come to rest before the caller reads the position.
        sleep(600);
    }

    static boolean shown(final String text) {
        return waitFor(new Condition() {
            public boolean holds() {
                // Read by reflection; an entry only has to start with text, so a message with
                // trailing detail still matches, and a timeout returns false for the caller to
                // assert.
                String[] t = (String[]) field(Effects.class, "texts");
                for (int i = 0; i < t.length; i++) {
                    if (t[i] != null && t[i].startsWith(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, 3000);
    }

    static int peak() {
        CMIDlet.canvas.keyPressed(UP);
        // Any real y replaces 999; smaller y is higher, as the ground is y 288 and a jump must go
        // under 250.
        int top = 999;
        for (int i = 0; i < 60; i++, sleep(20)) {
            top = Math.min(top, y());
            // UP is released after seven 20 ms samples; sampling goes on for about 1.2 s to catch
            // the top of the arc.
            if (i == 6) {
                CMIDlet.canvas.keyReleased(UP);
            }
        }
        return top;
    }

    /**
     * Lowest attributes[0] seen during the last fightUntil, read by the hurt check in test b.
     */
    static int minHp;

    // Faces the nearest living enemy, steps to it within [180, 380] and strikes until c holds.
    static void fightUntil(Condition c) {
        minHp = 9999;
        for (int i = 0; i < 150 && !c.holds(); i++) {
            minHp = Math.min(minHp, h().attributes[0]);
            if (GameCanvas.currentScreen != 4) {
                // With the target equal to the current x, walkTo's loop does not run, so this only
                // waits 600 ms for the screen to return to play.
                walkTo(x());
                continue;
            }
            Actor e = null;
            // Follows the active-actor chain from activeHead through nextActor until a negative
            // index.
            for (int k = GameCanvas.activeHead; k >= 0; k = GameCanvas.nextActor[k]) {
                Actor a = GameCanvas.actors[k];
                // Candidates are class 100 or 101, with attributes[0] above 0 and within 16 units
                // vertically (16 << 8 in fixed point); the horizontally nearest wins.
                if ((a.classId == 100 || a.classId == 101) && a.attributes[0] > 0 && Math.abs(a.posY - h().posY) < 16 << 8
                        && (e == null || Math.abs(a.posX - h().posX) < Math.abs(e.posX - h().posX))) {
                    e = a;
                }
            }
            int dx = e == null ? 0 : (e.posX >> 8) - x();
            // The hero turns when the enemy is on the side it does not face, or steps when more
            // than 30 units away and the target stays between 180 and 380. Hero at 220 and enemy
            // at 300 gives dx 80 and a 150 ms hold; with no enemy, dx is 0 and only FIRE is
            // pressed.
            if (dx != 0 && dx > 0 != h().getFacing() > 0 || Math.abs(dx) > 30 && x() + dx > 180 && x() + dx < 380) {
                hold(dx > 0 ? RIGHT : LEFT, Math.abs(dx) > 30 ? 150 : 50);
                sleep(250);
            }
            press(FIRE);
        }
    }

    @Test
    public void a_walkJumpDropSpells() {
        newGame();
        sleep(1500);
        int mp = h().attributes[2];
        // MP starts under 47, so key 9 is refused with a message and MP stays unchanged, while key
        // 7 costs about 35.
        assertTrue(mp < 47);
        press('9');
        assertTrue(shown("Chưa đầy ma thuật"));
        assertEquals(mp, h().attributes[2]);
        press('7');
        assertEquals("spell costs MP", mp - 35, h().attributes[2], 3);
        sleep(1500);
        assertTrue("jumps", peak() < 250);
        assertEquals("lands", 288, y());
        walkTo(90);
        // At x 90 the top of the one-way tile is y 256.
        assertTrue("jumps onto the one-way tile 17", peak() < 256);
        sleep(800);
        assertEquals(256, y());
        press(DOWN);
        press(DOWN);
        assertTrue("drops through", waitFor(new Condition() {
            public boolean holds() {
                return y() == 288;
            }
        }, 3000));
        assertTrue(GameCanvas.stageId == 1 && !GameCanvas.stageFlagShown);
    }

    @Test
    public void b_killLevelUpAchievementHurt() {
        walkTo(220);
        // 99 kills and the first 18 EXP would take many fights
        GameAchievements.counters[1] = 99;
        // EXP is set 12 short of attributes[11], so one kill is expected to raise attributes[19]
        // to 2.
        h().attributes[35] = (short) (h().attributes[11] - 12);
        // MP maximum before the kill; the level-up reward must add at least 10.
        final short mp = h().attributes[3];
        fightUntil(new Condition() {
            public boolean holds() {
                return GameAchievements.counters[1] > 99;
            }
        });
        assertTrue("hero hurt", minHp < h().attributes[1]);
        assertEquals("kill counted", 100, GameAchievements.counters[1]);
        assertTrue("message", shown("Hoàn thành công:"));
        assertTrue(GameAchievements.claimed[9]);
        assertTrue("level up", waitFor(new Condition() {
            public boolean holds() {
                return h().attributes[19] == 2;
            }
        }, 2000));
        assertTrue(h().showLevelUp);
        assertTrue("reward", h().attributes[3] >= mp + 10);
    }

    @Test
    public void c_potionsAndReserves() {
        Hero h = h();
        // With full life, key * only shows a message.
        h.attributes[0] = h.attributes[1];
        press('*');
        assertTrue(shown("Toàn giá trị của cuộc sống"));
        // With MP 0 and an empty backpack, key # has nothing to use.
        h.attributes[2] = 0;
        h.backpack.clear();
        press('#');
        assertTrue(shown("Không có đại lý của"));
        // potions given, not bought: a shop trip takes long
        h.addBackpackStack(Skill.create((short) 1, (short) 3), (short) 1);
        h.addBackpackStack(Skill.create((short) 1, (short) 0), (short) 1);
        h.attributes[0] = 10;
        press('#');
        press('*');
        assertTrue(shown("Cuộc sống +50"));
        assertTrue(h.attributes[0] > 40 && h.attributes[2] >= 30);
        assertTrue("used up", h.backpack.isEmpty());
        h.addBackpackStack(Skill.create((short) 1, (short) 6), (short) 1);
        // 4096 | 6 is the id 0x1006 of the stack just given; using it fills reserves[0].
        assertTrue(h.useItemById(4096 | 6));
        h.attributes[0] = 10;
        sleep(300);
        assertEquals("reserve refills", h.attributes[1], h.attributes[0]);
        // The refill took attributes[1] - 10 from 500: with a maximum of 100 it leaves 410.
        assertEquals(500 - h.attributes[1] + 10, h.reserves[0]);
    }

    @Test
    public void d_pauseAndResume() {
        // hideNotify pauses the game, so held keys move nothing until SOFT_RIGHT resumes play on
        // screen 4.
        CMIDlet.canvas.hideNotify();
        int at = x();
        hold(RIGHT, 500);
        assertTrue(GameCanvas.paused);
        assertEquals(at, x());
        press(SOFT_RIGHT);
        assertFalse(GameCanvas.paused);
        assertEquals(4, GameCanvas.currentScreen);
    }

    @Test
    public void e_deathGameOverMainMenu() {
        // With an empty reserve nothing refills the single HP, so walking into the enemies at 520
        // ends in game over on screen 23.
        h().reserves[0] = 0;
        h().attributes[0] = 1; // losing all HP takes long
        walkTo(520);
        check(waitScreen(23, 20000), "game over");
        press(SOFT_RIGHT);
        check(waitScreen(2, 10000), "main menu");
        assertEquals(0, GameCanvas.stageId);
    }

    @Test
    public void f_mapStage() {
        sleep(1000);
        chooseMenuItem(0);
        check(waitStage(1, 20000), "stage 1");
        sleep(1000);
        h().posX = 1180 << 8; // past the soldiers, which take long fights
        // Gives the moved hero time to land before walking to the exit at 1260.
        sleep(5000);
        walkTo(1260);
        check(waitStage(2, 15000), "map stage");
        sleep(1000);
        assertTrue(GameCanvas.stageFlagShown);
        int y0 = y();
        // On the map stage, held DOWN is expected to switch to action 38 and move the hero down;
        // after UP it settles on 39.
        CMIDlet.canvas.keyPressed(DOWN);
        check(waitFor(new Condition() {
            public boolean holds() {
                return h().currentAction == 38;
            }
        }, 3000), "map walk action");
        CMIDlet.canvas.keyReleased(DOWN);
        assertTrue("walks down", y() > y0);
        hold(UP, 400);
        assertTrue("walks up", y() <= y0);
        check(waitFor(new Condition() {
            public boolean holds() {
                return h().currentAction == 39;
            }
        }, 3000), "map idle action");
        // Soft keys on the map stage must leave play on screen 4.
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        assertEquals("no menu keys", 4, GameCanvas.currentScreen);
    }
}
