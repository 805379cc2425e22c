/*
 * Drives the running game through its menus to test saving and loading: continuing with no save,
 * saving at the elder's rest point, continuing after a return to the title, starting a new game
 * over a save, and a direct SaveStore round trip. All tests share one game session and one set of
 * record stores, so each begins where the previous ended: c reads what b saved, d deletes it and e
 * writes it again. The helpers wrap key presses in bounded loops and timed waits checked by
 * GameDriver.check.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Headless MicroEmulator keeps record stores in memory (--rms memory): "exit and start again" is played as
// save, back to the main menu (elder's "Tạm dừng" -> screen 7), Continue. The methods run in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static final int U = GameDriver.UP, D = GameDriver.DOWN, F = GameDriver.FIRE;

    /**
     * Waits up to 20 s for stage 1, then 500 ms more before any input.
     */
    static void waitPlay() {
        GameDriver.check(GameDriver.waitStage(1, 20000), "stage 1 plays");
        GameDriver.sleep(500);
    }

    static void menu(int item) {
        // The menu must be on screen 2 and its Actor must have reached mode 1 before input counts,
        // else presses could be lost.
        GameDriver.check(GameDriver.waitScreen(2, 20000) && GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                Actor m = (Actor) GameDriver.field(GameCanvas.class, "currentMenu");
                return m != null && m.mode == 1;
            }
        }, 10000), "title menu");
        // At most 6 DOWN presses: if the cursor never reaches item, FIRE still selects whatever is
        // current rather than looping forever.
        for (int i = 0; i < 6 && GameCanvas.menuCursor != item; i++) {
            GameDriver.press(D);
        }
        GameDriver.press(F);
    }

    static void choose(final int k) {
        // Screen 18 alone is not enough; DebugMenu.windowReady must also be set before the list
        // takes keys.
        GameDriver.check(GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.currentScreen == 18 && DebugMenu.windowReady;
            }
        }, 3000), "choice");
        // Unlike ScriptJobsTest.choose, this reads listCursor through reflection after each press,
        // so it works wherever the cursor starts; it gives up after 5 presses.
        for (int i = 0; i < 5 && ((Integer) GameDriver.field(GameCanvas.class, "listCursor")).intValue() != k; i++) {
            GameDriver.press(D);
        }
        GameDriver.press(F);
    }

    // Talks to the elder (stage 1 actor 6), "Nghỉ chân", then option k of the rest choice: 0 save, 1 pause.
    static void rest(int k) {
        // Up to 10 FIREs page through the elder's talk until his choice list (screen 18) opens.
        for (int i = 0; i < 10 && GameCanvas.currentScreen != 18; i++) {
            GameDriver.press(F);
        }
        // Option 2 opens the rest choice; the short sleep lets that second list replace the first
        // before choose waits on it.
        choose(2);
        GameDriver.sleep(300);
        choose(k);
    }

    /**
     * After the pause option reaches screen 7, DOWN and the first FIRE keep screen 7 open and the
     * second FIRE leaves it for the title menu that menu() waits for.
     */
    static void toMainMenu() {
        rest(1);
        GameDriver.check(GameDriver.waitScreen(7, 3000), "screen 7");
        GameDriver.press(D);
        GameDriver.press(F);
        GameDriver.press(F);
    }

    static boolean dialog() {
        return ((Boolean) GameDriver.field(GameCanvas.class, "showingDialog")).booleanValue();
    }

    static boolean store(String name) throws Exception {
        // listRecordStores returns null when no store exists, hence the null check in the loop.
        String[] n = RecordStore.listRecordStores();
        for (int i = 0; n != null && i < n.length; i++) {
            if (name.equals(n[i])) {
                return true;
            }
        }
        return false;
    }

    static Actor elder() {
        // actorSlots maps an actor index to its slot in actors; an inactive actor has slot -1 and
        // would make this index throw.
        return GameCanvas.actors[GameCanvas.actorSlots[6]];
    }

    @Test
    public void a_continueWithoutSaveShowsBox() throws Exception {
        // Runs first by name order, on a fresh title menu where neither record store exists yet.
        GameDriver.toTitleMenu();
        assertFalse(store("CL_GAME_TL"));
        menu(1);
        assertTrue("no-save box", dialog());
        assertEquals(2, GameCanvas.currentScreen);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse(dialog());
    }

    @Test
    public void b_savePointWritesBothRecords() throws Exception {
        menu(0);
        waitPlay();
        // Walking right first makes the saved position differ from the start, which c then checks.
        GameDriver.hold(GameDriver.RIGHT, 600);
        // set up by direct calls (earning these takes minutes of play)
        Hero h = GameCanvas.player;
        h.gold = 4321;
        // attributes[19] holds the level that c and d assert on.
        h.levelUp(3);
        h.addBackpackStack(Skill.create((short) 1, (short) 0), (short) 5);
        // The equipped weapon is the items entry keyed by attributes[20] as a string.
        Skill weapon = (Skill) h.items.get(String.valueOf(h.attributes[20]));
        weapon.stats[4] = 4;
        QuestTemplates.all[1].status = 1;
        QuestList.flags[5] = 7;
        // no shipped actor has record flags 4|0x10 ("saved"): the elder is marked and moved here
        Resources.actorData[Resources.actorOffsets[6] + 2] |= 0x14;
        // The live elder already exists, so he gets the same 0x14 bits as his stage data.
        elder().flags |= 0x14;
        // Positions carry 8 fractional bits (ScriptJobsTest.x() shifts them off), so this moves
        // the elder 30 units left.
        elder().posX -= 30 << 8;
        rest(0);
        assertTrue(store("CL_GAME_TL") && store("CL_GAME_RL"));
        assertEquals("\u0110\u00e3 l\u01b0u tr\u00f2 ch\u01a1i.", GameDriver.field(GameCanvas.class, "messageText"));
        assertEquals(4, GameCanvas.currentScreen);
        // elderState reads the savedStates entry under the String.valueOf of packStateKey(0, 1,
        // 6), and slot 2 must hold 120.
        assertEquals("changed actor", 120, elderState()[2]);
    }

    static short[] elderState() {
        return (short[]) GameCanvas.savedStates.get(String.valueOf(GameCanvas.packStateKey(0, 1, 6)));
    }

    @Test
    public void c_continueBringsBackTheSavedGame() throws Exception {
        // Depends on b: the position is noted, then gold and backpack are spoiled so that only a
        // real load can restore them.
        Hero h = GameCanvas.player;
        int x = h.posX;
        h.gold = 1;
        h.backpack.clear();
        toMainMenu();
        menu(1);
        waitPlay();
        h = GameCanvas.player;
        assertEquals(x, h.posX);
        assertEquals(4321, h.gold);
        assertEquals(3, h.attributes[19]);
        assertEquals(1, h.backpack.size());
        // The stack of 5 added in b comes back with its count in stats[2].
        assertEquals(5, ((Skill) h.backpack.elements().nextElement()).stats[2]);
        assertEquals(4, ((Skill) h.items.get(String.valueOf(h.attributes[20]))).stats[4]);
        assertEquals(1, QuestTemplates.all[1].status);
        assertEquals(7, QuestList.flags[5]);
        // read back from the record (the menu cleared it); placing him needs the flag in the stage data
        assertEquals("changed actor", 120, elderState()[2]);
    }

    @Test
    public void d_newGameOverSaveWarnsThenDeletes() throws Exception {
        toMainMenu();
        menu(0);
        // saveWarning is read through reflection; an existing save must raise it before a new game
        // starts.
        assertTrue("warning", ((Boolean) GameDriver.field(GameCanvas.class, "saveWarning")).booleanValue());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("Huỷ keeps it", store("CL_GAME_TL"));
        menu(0);
        // FIRE this time confirms the warning, so the new game runs and the record store is
        // deleted.
        GameDriver.press(F);
        waitPlay();
        assertFalse("OK deletes it", store("CL_GAME_TL"));
        assertEquals(1, GameCanvas.player.attributes[19]);
        assertEquals(0, QuestTemplates.all[1].status);
        // The hero moves but nothing is saved before leaving, so Continue must find no save.
        GameDriver.hold(GameDriver.RIGHT, 600);
        toMainMenu();
        menu(1);
        assertTrue("no save", dialog());
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    // What survives SaveStore's round trip beyond the played one: gems, reserves, item serial, elements, RL.
    @Test
    public void e_roundTripKeepsTheRest() throws Exception {
        // Follows d's unsaved new game and calls SaveStore directly, writing both stores with
        // argument 1 and reading them back.
        Hero h = GameCanvas.player;
        Skill weapon = (Skill) h.items.get(String.valueOf(h.attributes[20]));
        weapon.gemSlots[0] = 3;
        h.reserves[0] = 77;
        h.elementBonus[1][2] = 9;
        Hero.itemSerial = 55;
        GameAchievements.counters[1] = 12;
        GameAchievements.claimed[2] = true;
        GameCanvas.putSavedState(0, 2, 4, new short[]{1, 2, 3});
        assertTrue(SaveStore.save("CL_GAME_TL", 1) && SaveStore.save("CL_GAME_RL", 1));
        // Statics are zeroed and savedStates cleared before loading, so the asserts can only pass
        // on values read from the records.
        Hero.itemSerial = 0;
        GameAchievements.counters[1] = 0;
        GameAchievements.claimed[2] = false;
        GameCanvas.savedStates.clear();
        assertTrue(SaveStore.load("CL_GAME_TL", 1) && SaveStore.load("CL_GAME_RL", 1));
        // The loaded hero comes back in SaveStore.savedPlayer, while itemSerial, the achievement
        // arrays and savedStates are restored in place.
        Hero s = SaveStore.savedPlayer;
        assertEquals(3, ((Skill) s.items.get(String.valueOf(s.attributes[20]))).gemSlots[0]);
        assertEquals(77, s.reserves[0]);
        assertEquals(9, s.elementBonus[1][2]);
        assertEquals(55, Hero.itemSerial);
        assertEquals(12, GameAchievements.counters[1]);
        assertTrue(GameAchievements.claimed[2]);
        assertArrayEquals(new short[]{1, 2, 3}, (short[]) GameCanvas.savedStates.get(String.valueOf(GameCanvas.packStateKey(0, 2, 4))));
        // A store that does not exist makes load return false rather than throw.
        assertFalse(SaveStore.load("NO_SUCH", 1));
    }
}
