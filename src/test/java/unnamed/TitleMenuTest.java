/*
 * Walks the title menu with key presses: cursor movement, paging the help text, the about page,
 * and the exit confirmation first refused, then accepted until the MIDlet ends. Each step asserts
 * menuState, which reads 0 on the menu, 2 while text is shown and 3 while exit is asked.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {
    @Test
    public void helpPagesAboutAndExitWithConfirm() {
        GameDriver.toTitleMenu();
        // stageId 0 means no stage is loaded while the title menu shows.
        assertEquals(0, GameCanvas.stageId);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("selector moves", 1, GameCanvas.menuCursor);

        GameDriver.chooseMenuItem(3);
        assertEquals("help shown", 2, GameCanvas.menuState);
        assertEquals(MenuText.helpTexts[0].length() > 0, true);
        GameDriver.press(GameDriver.RIGHT);
        // Help pages move with RIGHT and LEFT by one step of textScroll.
        assertEquals("next page", 1, GameCanvas.textScroll);
        GameDriver.press(GameDriver.LEFT);
        assertEquals("previous page", 0, GameCanvas.textScroll);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("back to the menu", 0, GameCanvas.menuState);

        GameDriver.chooseMenuItem(4);
        assertEquals("about shown", 2, GameCanvas.menuState);
        assertTrue(GameCanvas.textLines.length > 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(0, GameCanvas.menuState);

        GameDriver.chooseMenuItem(5);
        assertEquals("exit asks", 3, GameCanvas.menuState);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals("kept on no", 0, GameCanvas.menuState);
        // Captured before exiting, so the wait below can tell the ended MIDlet from any later
        // current one.
        final MIDlet game = MIDletBridge.getCurrentMIDlet();
        GameDriver.chooseMenuItem(5);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the MIDlet ends", GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                // Passes only when the game loop has stopped and MIDletBridge no longer reports
                // this MIDlet as current.
                return !GameCanvas.running && MIDletBridge.getCurrentMIDlet() != game;
            }
        }, 5000));
    }
}
