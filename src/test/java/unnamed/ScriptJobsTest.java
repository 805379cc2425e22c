package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class ScriptJobsTest {
    static void log(String s) {
        Hero h = GameCanvas.player;
        System.out.println("## " + s + " scr=" + GameCanvas.currentScreen + " x=" + (h == null ? 0 : h.posX >> 8) + " y=" + (h == null ? 0 : h.posY >> 8) + " hp=" + (h == null ? 0 : h.attributes[0]) + " act=" + (h == null ? 0 : h.currentAction) + " cam=" + Camera.camX + " ts=" + field(GameCanvas.class, "textStart") + "/" + field(GameCanvas.class, "textEnd"));
    }

    @Test
    public void explore() {
        toTitleMenu();
        chooseMenuItem(0);
        check(waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.stageId == 1 && GameCanvas.currentScreen == 4;
            }
        }, 20000), "stage 1");
        log("start");
        for (int i = 0; i < 10; i++) { sleep(300); log("idle"); }
        hold(RIGHT, 600);
        log("walked");
        press(FIRE);
        sleep(500);
        log("fire");
        for (int i = 0; i < 6; i++) { press(FIRE); sleep(400); log("fire" + i); }
        press(DOWN); press(FIRE); sleep(400); log("view");
        for (int i = 0; i < 30; i++) { sleep(300); log("t" + i); if (GameCanvas.currentScreen == 15) press(FIRE); }
    }
}
