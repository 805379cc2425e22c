package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each offer of the billing stand-in opens, is refused (answered unpaid) and the game goes on.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayOfferTest {
    /**
     * Compared literally with the game's message text.
     */
    static final String UNPAID = "Giao d\u1ecbch kh\u00f4ng th\u00e0nh c\u00f4ng: ch\u01b0a mua g\u00ec.";

    static Object message() {
        return GameDriver.field(GameCanvas.class, "messageText");
    }

    static int entry() {
        return ((Integer) GameDriver.field(PayManager.class, "entry")).intValue();
    }

    /**
     * Checks that offer screen 24 shows the expected entry, answers with key, and waits for screen
     * back.
     */
    static void offer(int entry, int key, int back) {
        GameDriver.check(GameDriver.waitScreen(24, 3000) && entry() == entry, "offer " + entry);
        // A copy, because the array itself may be changed by the press.
        boolean[] had = (boolean[]) PayManager.purchased.clone();
        GameDriver.press(key);
        GameDriver.check(GameDriver.waitScreen(back, 3000), "back from offer " + entry);
        assertArrayEquals("nothing bought", had, PayManager.purchased);
        assertFalse(PayManager.paidFlags[entry]);
    }

    static void die() {
        // Zero in attribute 0 makes the game run the death sequence on its next frame.
        GameCanvas.player.attributes[0] = 0;
    }

    @Test
    public void a_firstRunCardAndTitleOffer() {
        GameDriver.start();
        // Status 2 holds until the card screen is answered, and 0 after that.
        assertEquals(2, PayManager.status);
        GameDriver.check(GameDriver.waitScreen(26, 15000), "card screen");
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, PayManager.status);
        assertEquals(UNPAID, message());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // Title item 2 opens offer 0. Both fire and soft-right return to the title without a
        // purchase.
        SaveTest.menu(2);
        offer(0, GameDriver.FIRE, 2);
        assertEquals(UNPAID, message());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        SaveTest.menu(2);
        offer(0, GameDriver.SOFT_RIGHT, 2);
    }

    @Test
    public void b_storeKeyInTheDemo() {
        SaveTest.menu(0);
        SaveTest.waitPlay();
        // '0' is key code 48, the store key. In the demo it only shows a message and play goes on.
        GameDriver.press('0');
        assertEquals("Demo trong c\u1eeda h\u00e0ng kh\u00f4ng m\u1edf c\u1eeda", message());
        assertEquals(4, GameCanvas.currentScreen);
    }

    // death: game over in the demo; with the full version (set by this test) the revive offer, refused
    @Test
    public void c_deathAndReviveOffer() {
        die();
        GameDriver.check(GameDriver.waitScreen(23, 3000), "game over");
        GameDriver.press(GameDriver.SOFT_RIGHT);
        SaveTest.menu(0);
        SaveTest.waitPlay();
        // With purchased[1] set, death opens offer 3 instead of going straight to game over.
        PayManager.purchased[1] = true;
        die();
        offer(3, GameDriver.FIRE, 23);
        assertEquals(UNPAID, message());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        // The first press closes the message and the second leaves game over.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        SaveTest.menu(0);
        SaveTest.waitPlay();
    }

    // with the full version set by this test: store key opens screen 25; each entry's offer returns to it
    @Test
    public void d_quickMenuEntries() {
        PayManager.purchased[1] = true;
        GameDriver.press('0');
        // Entry i is reached with i presses down and opens offer 4 + i.
        for (int i = 0; i < 3; i++) {
            GameDriver.check(GameDriver.waitScreen(20, 3000), "quick menu");
            for (int k = 0; k < i; k++) {
                GameDriver.press(GameDriver.DOWN);
            }
            GameDriver.press(GameDriver.FIRE);
            offer(4 + i, GameDriver.SOFT_RIGHT, 20);
            assertEquals(25, ((Integer) GameDriver.field(GameMenu.class, "screenId")).intValue());
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.check(GameDriver.waitScreen(4, 3000), "play");
        // Cleared for the next test, but quest flag 73 stays set; test e resets it.
        PayManager.purchased[1] = false;
    }

    // stage 3 from stage 2's door; the hero is carried next to each door (the walk takes long)
    @Test
    public void e_stage3FullVersionOffer() {
        QuestList.flags[73] = 0; // test d's own purchase set the kept full-version flag: back to the demo
        // stage 1's door (actor 8) is never activated: its own call is made here (reported)
        GameCanvas.startStageWithSpawn(2, 64, 96, 1, false);
        GameDriver.check(GameDriver.waitStage(2, 15000), "map stage");
        GameDriver.sleep(500);
        Hero h = GameCanvas.player;
        // Positions carry 8 fraction bits: 440 << 8 = 112640.
        h.posX = 440 << 8;
        h.posY = 400 << 8;
        GameDriver.hold(GameDriver.DOWN, 1000);
        GameDriver.check(GameDriver.waitStage(3, 15000), "stage 3");
        GameDriver.sleep(500);
        h = GameCanvas.player;
        h.posX = 850 << 8;
        GameDriver.hold(GameDriver.RIGHT, 400);
        offer(1, GameDriver.SOFT_RIGHT, 4);
        assertTrue(PayManager.prompted[1]);
        GameDriver.hold(GameDriver.RIGHT, 1500);
        // The hero is stopped before pixel 900.
        assertTrue("the gate blocks", GameCanvas.player.posX >> 8 < 900);
        assertEquals(4, GameCanvas.currentScreen);
    }

    // the stage-3 inn keeper's shop (actor 13, script 5): not enough money -> offer 4, refused -> the shop again
    @Test
    public void f_shopMoneyOffer() {
        Hero h = GameCanvas.player;
        h.gold = 0;
        h.posX = 860 << 8;
        GameDriver.sleep(300);
        // Fire is pressed up to 8 times, until the talk reaches choice screen 18.
        for (int i = 0; i < 8 && GameCanvas.currentScreen != 18; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        SaveTest.choose(0);
        GameDriver.check(GameDriver.waitScreen(20, 3000), "shop");
        for (int i = 0; i < 3 && GameCanvas.currentScreen == 20; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        offer(4, GameDriver.SOFT_RIGHT, 20);
        // After the refusal, shop screen 18 is back.
        assertEquals(18, ((Integer) GameDriver.field(GameMenu.class, "screenId")).intValue());
    }
}
