/*
 * Plays stage 1 scripts through real key input: the elder's paged dialog, picture scene, camera
 * pan and pause menu; the challenge post's key prompt with its countdown ending in game over by
 * time or by death; and the quest board, rewards, a skippable run and a door to stage 2 and back.
 * Helpers press keys and poll screens with timeouts, and walkTo moves the hero by holding a
 * direction key. Tests run in name order, each starting a new game from the title menu left by the
 * one before.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import game.CMIDlet;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Stage 1 scripts played from the title; each test but the last ends back at the title menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest {
    /**
     * Read inside walkTo; set only around the walk that must stop at the challenge offer, and
     * reset at once so later walks decline it.
     */
    static boolean acceptChallenge;

    static void newGame() {
        GameDriver.newGame();
        sleep(1500);
    }

    static int x() {
        // posX carries 8 fractional bits; shifting drops them to whole units.
        return GameCanvas.player.posX >> 8;
    }

    // Holds LEFT/RIGHT until the hero passes x; the challenge post's offer is declined unless wanted.
    static void walkTo(int to) {
        int code = x() < to ? RIGHT : LEFT;
        long end = System.currentTimeMillis() + 20000;
        CMIDlet.canvas.keyPressed(code);
        // The walk ends on reaching the target, after 20 s, or when screen 3 (the loading screen,
        // per StartTest) appears, as at a door.
        while (System.currentTimeMillis() < end && (code == RIGHT ? x() < to : x() > to) && GameCanvas.currentScreen != 3) {
            // A choice whose listIndex is 5 is taken as the challenge post's offer; the key is
            // released so the hero stops while it is open.
            if (GameCanvas.currentScreen == 18 && GameCanvas.listIndex == 5) {
                CMIDlet.canvas.keyReleased(code);
                if (acceptChallenge) {
                    // Returns with the offer still open so the caller can accept it with
                    // choose(0).
                    return;
                }
                // Option 1 declines; the key is pressed again to resume walking.
                choose(1);
                CMIDlet.canvas.keyPressed(code);
            }
            sleep(20);
        }
        CMIDlet.canvas.keyReleased(code);
        sleep(300);
    }

    static void choose(int i) {
        check(waitScreen(18, 3000), "choice");
        ready();
        // Presses DOWN i times from the top, so this assumes the list opens with the cursor on
        // option 0.
        for (int k = 0; k < i; k++) {
            press(DOWN);
        }
        press(FIRE);
        sleep(400);
    }

    static void ready() {
        // The result is ignored: after 2 s the caller goes on whether the window is ready or not.
        waitFor(new Condition() {
            public boolean holds() {
                return DebugMenu.windowReady;
            }
        }, 2000);
        sleep(100);
    }

    static void fireUntil(int screen) {
        // Up to 20 FIREs, each followed by a 400 ms wait, so about 20 × 400 = 8000 ms pass before
        // the final check fails.
        for (int i = 0; i < 20 && !waitScreen(screen, 400); i++) {
            press(FIRE);
        }
        check(waitScreen(screen, 100), "screen " + screen);
    }

    static int textStart() {
        // Read through reflection; a value above 0 means the text has moved past its first page.
        return ((Integer) field(GameCanvas.class, "textStart")).intValue();
    }

    static void talk() {
        press(FIRE);
        fireUntil(18);
    }

    @Test
    public void a_elderDialogChoicePictureCameraPanAndPauseMenu() {
        newGame();
        // x = 140 puts the hero at the elder, whom FIRE then addresses.
        walkTo(140);
        press(FIRE);
        check(waitScreen(15, 3000), "dialog");
        assertNotNull("portrait", GameCanvas.actorCard);
        ready();
        press(FIRE);
        assertTrue("second page", textStart() > 0);
        fireUntil(18);
        choose(0);
        check(waitScreen(1, 3000), "picture scene");
        press(FIRE);
        assertTrue("picture text paged", textStart() > 0);
        fireUntil(15);
        fireUntil(4);
        talk();
        choose(1);
        // Screen 17 is held while the camera travels; camX must pass 900 and later return below
        // 100 with the dialog back on screen 15.
        fireUntil(17);
        assertTrue("pans east", waitFor(new Condition() {
            public boolean holds() {
                return Camera.camX > 900;
            }
        }, 15000));
        fireUntil(17);
        assertTrue("pans back", waitFor(new Condition() {
            public boolean holds() {
                return Camera.camX < 100 && GameCanvas.currentScreen == 15;
            }
        }, 15000));
        fireUntil(4);
        talk();
        choose(2);
        choose(1);
        // On the first visit to screen 7 a plain FIRE returns to play (screen 4); the second visit
        // uses DOWN and two FIREs to reach the main menu.
        check(waitScreen(7, 3000), "screen 7");
        press(FIRE);
        check(waitScreen(4, 3000), "continue");
        talk();
        choose(2);
        choose(1);
        check(waitScreen(7, 3000), "screen 7 again");
        press(DOWN);
        press(FIRE);
        // After DOWN and one FIRE the game is still on screen 7; only the next FIRE leaves it.
        assertEquals(7, GameCanvas.currentScreen);
        press(FIRE);
        check(waitScreen(2, 20000), "main menu");
    }

    // New game, the challenge post's offer accepted: the key prompt is up.
    static void toChallengePrompt() {
        newGame();
        acceptChallenge = true;
        walkTo(470);
        acceptChallenge = false;
        choose(0);
    }

    static boolean countdownRuns() {
        return waitFor(new Condition() {
            public boolean holds() {
                // The countdown counts as running once the quest overlay is gone, the play time is
                // shown and play (screen 4) is back.
                return !GameCanvas.questOverlay && GameCanvas.showPlayTime && GameCanvas.currentScreen == 4;
            }
        }, 5000);
    }

    @Test
    public void b_keyPromptThenCountdownToGameOver() {
        toChallengePrompt();
        assertTrue(GameCanvas.questOverlay);
        Actor prompt = GameCanvas.dialogActor;
        press(RIGHT);
        // The prompt's attributes[0] counts correct keys: RIGHT first leaves it at 0 and LEFT
        // raises it to 1, so the sequence is LEFT then RIGHT.
        assertEquals("wrong key ignored", 0, prompt.attributes[0]);
        press(LEFT);
        assertEquals(1, prompt.attributes[0]);
        press(RIGHT);
        assertTrue("prompt done, countdown runs", countdownRuns());
        // Just after it starts, more than 35000 ms of the 40 s remain.
        assertTrue(GameCanvas.playTime > 35000);
        GameCanvas.playTime = 1500; // the last 1.5 s of the 40 s
        check(waitScreen(23, 5000), "game over");
        press(SOFT_RIGHT);
        check(waitScreen(2, 20000), "main menu");
    }

    @Test
    public void ba_countdownEndsWhenTheHeroDies() {
        toChallengePrompt();
        press(LEFT);
        press(RIGHT);
        check(countdownRuns(), "countdown runs");
        // With the hero's attributes[0] at 0, game over (screen 23) must come long before the 40 s
        // run out.
        GameCanvas.player.attributes[0] = 0;
        check(waitScreen(23, 5000), "game over");
        press(SOFT_RIGHT);
        check(waitScreen(2, 20000), "main menu");
        assertFalse(GameCanvas.showPlayTime);
        // The 3 s wait shows that nothing left from the countdown pulls the game away from the
        // menu.
        sleep(3000);
        assertEquals("the menu stays", 2, GameCanvas.currentScreen);
    }

    @Test
    public void c_questBoardActorRunAndDoorThereAndBack() {
        newGame();
        Hero h = GameCanvas.player;
        walkTo(620);
        talk();
        choose(0);
        check(waitScreen(14, 3000), "quest board");
        // Two FIREs on the board accept quest 0, setting its status to 1.
        press(FIRE);
        press(FIRE);
        assertEquals("accepted", 1, QuestTemplates.all[0].status);
        press(FIRE);
        press(SOFT_RIGHT);
        walkTo(150);
        talk();
        // Greeting the elder moves quest 0 to 99, as in QuestListTest.
        assertEquals("elder greeted", 99, QuestTemplates.all[0].status);
        choose(3);
        fireUntil(4);
        walkTo(620);
        talk();
        choose(0);
        // Money (attributes[14]) and bag size are noted right before the claim so the reward
        // asserts compare against them.
        int money = h.attributes[14], bag = h.backpack.size();
        press(FIRE);
        assertEquals(100, QuestTemplates.all[0].status);
        press(FIRE);
        press(FIRE);
        assertEquals("money reward", money + 300, h.attributes[14]);
        assertTrue("skill book reward", h.backpack.size() > bag);
        press(SOFT_RIGHT);
        bag = h.backpack.size();
        walkTo(440);
        // The EXP reward is checked only after the walk, when the level (attributes[19]) has
        // reached 2.
        assertEquals("level up from the EXP reward", 2, h.attributes[19]);
        press(FIRE);
        fireUntil(19);
        sleep(300);
        // SOFT_LEFT on screen 19 skips the run, which goes straight to dialog screen 15.
        press(SOFT_LEFT);
        check(waitScreen(15, 2000), "run skipped");
        fireUntil(4);
        // Skipping removes actor 12 (slot -1) and gives no level or item.
        assertEquals(-1, GameCanvas.actorSlots[12]);
        assertEquals(2, h.attributes[19]);
        assertEquals(bag, h.backpack.size());
        h.posX = 1130 << 8; // past the soldiers and walls: the fights take long
        sleep(2500);
        walkTo(1260);
        check(waitStage(2, 15000), "map stage");
        sleep(1000);
        walkTo(200); // arrives touching the way back: steps off first
        walkTo(30);
        check(waitStage(1, 15000), "back on stage 1");
        // Coming back through the door places the hero beyond x = 1100, not at the stage's start.
        assertTrue("at the door", x() > 1100);
        h = GameCanvas.player;
        h.posX = 460 << 8;
        sleep(2500);
        // After moving the hero to x = 460 the camera follows him back below 420, and actor 12
        // stays gone after the stage is entered again.
        assertTrue(Camera.camX < 420);
        assertEquals("performer still gone", -1, GameCanvas.actorSlots[12]);
        assertEquals(100, QuestTemplates.all[0].status);
    }
}
