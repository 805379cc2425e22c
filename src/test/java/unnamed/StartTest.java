/*
 * Starts the MIDlet fresh and checks that, after the logos, the first-run card offer (screen 26)
 * appears and SOFT_RIGHT moves on to the loading screen with a tip text.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogosAndCardOfferToLoadingScreen() {
        GameDriver.start();
        assertTrue("first run shows the card offer after the logos", GameDriver.waitScreen(26, 15000));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("loading screen", GameDriver.waitScreen(3, 5000));
        assertNotNull("tip text", GameCanvas.textLines);
    }
}
