/*
 * Drives the in-game menus with key presses and paints the current menu screen after each key on
 * the game thread, so a drawing fault fails the run. Tests run in name order and share the hero h:
 * inStage reuses a playing stage 1 or starts a new game, and npcMenu opens an NPC's menu screen
 * directly on the game thread. Items are put straight into the hero's items or backpack, and
 * results are read from GameMenu statics, private ones by reflection through m and on.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Null until the first inStage, which then sets it again on each call so it follows the hero
     * after a new game.
     */
    static Hero h;

    static Object m(String name) {
        return field(GameMenu.class, name);
    }

    static boolean on(String name) {
        // Unboxes a private boolean of GameMenu; a name that is not a Boolean field fails with an
        // exception.
        return ((Boolean) m(name)).booleanValue();
    }

    static int menu() {
        return ((Integer) m("screenId")).intValue();
    }

    /** Draws the current menu screen once; a drawing fault fails the test. */
    static void paint() {
        // An array so the inner Runnable can hand the error back to the calling thread.
        final Throwable[] err = new Throwable[1];
        onGameThread(new Runnable() {
            public void run() {
                try {
                    // The off-screen image matches the 240x320 device that GameDriver starts.
                    GameMenu.paintCurrent(Image.createImage(240, 320).getGraphics());
                } catch (Throwable t) {
                    err[0] = t;
                }
            }
        });
        if (err[0] != null) {
            throw new AssertionError("paint menu " + menu() + ": " + err[0]);
        }
    }

    static void go(int code) {
        press(code);
        paint();
    }

    static void open(int tab) {
        // Waits for the menu bar on screen 20 and for its slide to end, so the cursor reads a
        // settled value.
        check(waitScreen(20, 3000) && waitFor(new Condition() {
            public boolean holds() {
                return !on("sliding");
            }
        }, 3000), "menu bar");
        while (GameMenu.cursor != tab) {
            press(DOWN);
        }
        go(FIRE);
        // Menu screen ids run one above the tab index: tab 2 opens screen 3.
        assertEquals(tab + 1, menu());
    }

    static void openMenu() {
        // Presses SOFT_RIGHT up to 20 times, each followed by waiting up to 300 ms for screen 20.
        for (int i = 0; i < 20 && !waitScreen(20, 300); i++) {
            press(SOFT_RIGHT);
        }
    }

    static Skill give(int cat, int index, int count) {
        // The id packs the category above 12 bits: category 1, index 8 gives 0x1008. Category 0
        // goes to items as one piece; others are stacked into the backpack by count.
        Skill s = Skill.create((short) cat, (short) (cat << 12 | index));
        if (cat == 0) {
            h.addItem(s);
        } else {
            h.addBackpackStack(s, (short) count);
        }
        return s;
    }

    static int count(int index) {
        // The backpack is keyed by the decimal string of the id: index 14 gives "4110". The
        // assertions read the stack size through getTier, and a missing stack counts as 0.
        Skill s = (Skill) h.backpack.get(String.valueOf(0x1000 | index));
        return s == null ? 0 : s.getTier();
    }

    static void inStage() {
        // An open menu from a previous test is closed first, but only once a hero exists.
        if (h != null && GameCanvas.currentScreen == 20) {
            back();
        }
        // Starts a new game when none runs yet, on another stage, or off screen 4, as after test a
        // ends at the main menu.
        if (h == null || GameCanvas.stageId != 1 || GameCanvas.currentScreen != 4) {
            newGame();
            sleep(1500);
        }
        h = GameCanvas.player;
    }

    /** Opens an NPC's menu screen as its script does (the NPC's script command MENU screen mode). */
    static void npcMenu(final int screen, final int mode) {
        inStage();
        onGameThread(new Runnable() {
            public void run() {
                // All three steps run between two frames, so no frame draws a half-set menu.
                GameCanvas.setScreen(20);
                GameMenu.setMenuMode((byte) mode);
                GameMenu.pushScreen(screen);
            }
        });
        check(waitScreen(20, 2000), "menu " + screen);
        sleep(200);
    }

    static void back() {
        for (int i = 0; i < 30 && !waitScreen(4, 300); i++) {
            // In a menu, SOFT_RIGHT goes back; elsewhere FIRE moves dialogs on, up to 30 tries.
            press(GameCanvas.currentScreen == 20 ? SOFT_RIGHT : FIRE);
        }
        check(waitScreen(4, 1000), "back in the stage");
    }

    @Test
    public void a_gameMenuTabs() {
        inStage();
        long money = h.gold;
        // items a player would find or buy over minutes of play
        final Skill sword = give(0, 1, 1), leather = give(0, 2, 1);
        give(1, 0, 5);
        give(1, 8, 1);
        openMenu();
        open(0);
        go(SOFT_RIGHT);
        assertEquals(0, menu());

        open(1);
        go(FIRE);
        go(DOWN);
        // Selecting the sword previews +15 on stat 2 and +3 on stat 4, and equipping it is refused
        // for the hero's level.
        assertSame(sword, GameMenu.menuState.getCurrent());
        assertEquals(15, GameMenu.statDiff[2]);
        assertEquals(3, GameMenu.statDiff[4]);
        go(FIRE);
        assertTrue("level too low", GameMenu.showMessage);
        go(SOFT_RIGHT);
        go(SOFT_RIGHT);
        go(DOWN);
        go(FIRE);
        int def = h.attributes[5];
        go(DOWN);
        assertEquals(8, GameMenu.statDiff[3]);
        go(FIRE);
        // The leather's id lands in attributes[21], and its +8 preview becomes the real gain of
        // attributes[5].
        assertEquals(leather.getId(), h.attributes[21]);
        assertEquals(def + 8, h.attributes[5]);
        go(SOFT_RIGHT);

        open(2);
        assertEquals(0x1000, GameMenu.menuState.getCurrent().getId());
        go(FIRE);
        go(FIRE);
        // The first FIRE pair uses one of the five 0x1000 potions; the next keys sell two for 50
        // gold, 25 each.
        assertEquals(4, count(0));
        go(FIRE);
        go(DOWN);
        go(FIRE);
        go(RIGHT);
        go(FIRE);
        assertEquals(2, count(0));
        assertEquals(money + 50, h.gold);
        go(DOWN);
        assertEquals(0x1008, GameMenu.menuState.getCurrent().getId());
        // With quest flag 10 set, using 0x1008 shows a message instead of the confirm prompt;
        // press without paint closes it.
        QuestList.flags[10] = 1;
        go(FIRE);
        go(FIRE);
        assertFalse(on("confirmUse"));
        assertEquals(Boolean.TRUE, field(GameCanvas.class, "messageVisible"));
        QuestList.flags[10] = 0;
        press(FIRE);
        go(FIRE);
        go(FIRE);
        assertTrue(on("confirmUse"));
        go(FIRE);
        assertEquals(0, count(8));
        go(LEFT);
        give(1, 11, 1);
        give(1, 14, 1);
        give(1, 19, 1);
        // The list is refreshed so the three new stacks appear; one of them is refused for sale.
        GameMenu.menuState.refresh();
        go(DOWN);
        go(FIRE);
        assertTrue("cannot sell", on("showNoSell"));
        go(SOFT_RIGHT);
        go(SOFT_RIGHT);

        // The equipped weapon is taken before crafting adds another weapon, so the inlay below
        // works on the starting sword.
        Skill oldSword = (Skill) h.items.get(String.valueOf(h.attributes[20]));
        give(1, 17, 1);
        give(1, 18, 1);
        open(3);
        go(DOWN);
        assertEquals(0x1012, GameMenu.menuState.getCurrent().getId());
        go(FIRE);
        go(DOWN);
        go(FIRE);
        // Recipe 0x1012 is first refused for proficiency; the next one reaches craftState 2 and
        // then fails for materials until 2 more of index 11 and 3 of index 12 are given.
        assertTrue("too little proficiency", on("craftFailed"));
        go(SOFT_RIGHT);
        go(DOWN);
        go(FIRE);
        go(UP);
        go(FIRE);
        go(FIRE);
        assertEquals(2, ((Byte) m("craftState")).byteValue());
        go(FIRE);
        assertTrue("too few materials", on("craftFailed"));
        go(SOFT_RIGHT);
        give(1, 11, 2);
        give(1, 12, 3);
        go(FIRE);
        go(FIRE);
        go(FIRE);
        assertTrue("crafted", on("craftDone"));
        assertEquals(0, count(11));
        assertNotNull(h.findItemByType(4));
        go(SOFT_RIGHT);
        go(SOFT_RIGHT);

        open(4);
        int atk = h.attributes[4];
        go(FIRE);
        go(FIRE);
        go(FIRE);
        // Inlaying a gem of index 14 into slot 0 uses the stack and adds 3 to attributes[4];
        // removing it restores -1 and the old value, and the next hole is locked.
        assertEquals(14, oldSword.gemSlots[0]);
        assertEquals(0, count(14));
        assertEquals(atk + 3, h.attributes[4]);
        go(FIRE);
        go(FIRE);
        assertEquals(-1, oldSword.gemSlots[0]);
        assertEquals(atk, h.attributes[4]);
        go(DOWN);
        go(FIRE);
        assertTrue("locked hole", on("holeLocked"));
        go(SOFT_RIGHT);
        go(SOFT_RIGHT);
        go(SOFT_RIGHT);

        open(6);
        go(FIRE);
        assertTrue(GameMenu.inSettingsSub);
        go(SOFT_RIGHT);
        go(DOWN);
        boolean layer = GameCanvas.showLayer;
        go(FIRE);
        // The second settings entry toggles the layer display.
        assertEquals(!layer, GameCanvas.showLayer);
        go(SOFT_RIGHT);

        open(5);
        go(DOWN);
        go(SOFT_RIGHT);

        open(6);
        go(DOWN);
        // The last settings entry with a confirm leaves for the main menu, stage 0; the next
        // test's inStage starts a new game.
        go(FIRE);
        press(FIRE);
        assertTrue("main menu", waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.stageId == 0;
            }
        }, 10000));
    }

    @Test
    public void b_upgrade() {
        inStage();
        give(1, 14, 5);
        Skill leather = give(0, 2, 1);
        h.equip(leather);
        Skill sword = (Skill) h.items.get(String.valueOf(h.attributes[20]));
        int atk = h.attributes[4];
        npcMenu(12, 0);
        assertEquals(12, menu());
        paint();
        int tries = 0;
        // Each try uses one gem whether it succeeds or not, so 5 - tries gems are left; a failure
        // message is dismissed before retrying.
        while (tries < 5 && !GameMenu.inlayDone) {
            tries++;
            go(FIRE);
            if (GameMenu.inlayFailed) {
                go(SOFT_RIGHT);
            }
        }
        assertTrue(GameMenu.inlayDone);
        assertEquals(2, sword.getGemCount());
        assertEquals(atk + 3, h.attributes[4]);
        assertEquals(5 - tries, count(14));
        // Removing the whole gem stack makes the next upgrade fail for gems; RIGHT moves to an
        // item whose slots are full.
        h.backpack.remove("4110");
        go(SOFT_RIGHT);
        go(FIRE);
        assertTrue("not enough gems", GameMenu.gemLowFlag);
        go(SOFT_RIGHT);
        go(RIGHT);
        go(FIRE);
        assertTrue("slots full", GameMenu.slotFullFlag);
        go(SOFT_RIGHT);
        back();
    }

    @Test
    public void c_skills() {
        inStage();
        // Seven points: the first skill's enhancement uses 3, leaving 4, and the second skill's
        // takes the rest, so a later try finds no points.
        h.attributes[36] = 7;
        npcMenu(13, 0);
        assertEquals(13, menu());
        for (int i = 0; i < 5 && !on("enhanceDone"); i++) {
            go(FIRE);
        }
        assertEquals(1, h.equipped[0].getId() & 0xFFF);
        assertEquals(4, h.attributes[36]);
        go(SOFT_RIGHT);
        go(DOWN);
        for (int i = 0; i < 5 && !on("enhanceDone"); i++) {
            go(FIRE);
        }
        go(SOFT_RIGHT);
        go(FIRE);
        assertTrue("max level", on("maxLevelFlag"));
        go(SOFT_RIGHT);
        go(UP);
        go(FIRE);
        assertTrue("no points", on("noSkillPointsFlag"));
        assertEquals(1, h.equipped[0].stats[4]);
        go(SOFT_RIGHT);
        back();
    }

    @Test
    public void d_activeQuests() {
        inStage();
        // One quest with status 1 and one with 99 give two rows in the quest list, screen 14.
        QuestTemplates.all[0].status = 1;
        QuestTemplates.all[1].status = 99;
        press(SOFT_LEFT);
        check(waitScreen(20, 2000), "quest list");
        assertEquals(14, menu());
        paint();
        assertEquals(2, GameMenu.listRows.length);
        press(SOFT_RIGHT);
        check(waitScreen(4, 2000), "closed");
    }

    @Test
    public void e_shop() {
        inStage();
        h.gold = 500;
        npcMenu(18, 1);
        assertEquals(18, menu());
        go(RIGHT);
        assertEquals(0x1000, GameMenu.menuState.getCurrent().getId());
        int potions = count(0);
        go(FIRE);
        go(RIGHT);
        go(FIRE);
        assertEquals(potions + 2, count(0));
        // Two potions at 50 each take 500 to 400; a second buy with the money left is refused.
        assertEquals(400, h.gold);
        go(SOFT_RIGHT);
        go(LEFT);
        go(FIRE);
        go(FIRE);
        assertTrue("not enough money", on("showNotEnoughMoney"));
        go(SOFT_RIGHT);
        go(SOFT_RIGHT);
        back();
    }

    @Test
    public void f_exchange() {
        inStage();
        give(1, 11, 10);
        long money = h.gold;
        npcMenu(20, 0);
        assertEquals(20, menu());
        go(FIRE);
        assertTrue(on("showExchangeDone"));
        assertEquals(0, count(11));
        // Ten of index 11 trade for 200 gold; with none left the next exchange fails.
        assertEquals(money + 200, h.gold);
        go(SOFT_RIGHT);
        go(FIRE);
        assertTrue("too few materials", on("showExchangeFail"));
        go(SOFT_RIGHT);
        back();
    }
}
