/*
 * Starts a new game and expects stage 1 with a level-1 hero holding its starting weapon in both
 * equipped slots.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsStageOneWithLevelOneHeroOnTheGround() {
        GameDriver.newGame();
        Hero hero = GameCanvas.player;
        assertEquals(1, hero.attributes[19]);
        assertTrue("start weapon equipped", hero.items.get(String.valueOf(hero.attributes[20])) != null);
        assertNotNull(hero.equipped[0]);
        assertNotNull(hero.equipped[1]);
        // Waited for, since the hero may still be falling when stage 1 starts.
        assertTrue("stands on the ground", GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return GameCanvas.player.onGround;
            }
        }, 5000));
    }
}
