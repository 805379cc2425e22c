package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest {
    static void log(String s) { System.out.println("XX " + s + " screen=" + GameCanvas.currentScreen + " t=" + GameCanvas.transitioning); }
    @Test
    public void explore() throws Exception {
        GameDriver.toTitleMenu();
        log("title");
        GameDriver.chooseMenuItem(1);
        log("continue no save: dialog=" + GameDriver.field(GameCanvas.class, "showingDialog"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        log("after back: dialog=" + GameDriver.field(GameCanvas.class, "showingDialog"));
        GameDriver.chooseMenuItem(0);
        GameDriver.waitFor(new GameDriver.Condition() { public boolean holds() { return GameCanvas.stageId == 1 && GameCanvas.currentScreen == 4; } }, 20000);
        GameDriver.sleep(1000);
        Hero h = GameCanvas.player;
        log("hero x=" + (h.posX >> 8) + " y=" + (h.posY >> 8));
        GameDriver.hold(GameDriver.RIGHT, 600);
        log("hero x=" + (h.posX >> 8));
        for (int i = 0; i < 8 && GameCanvas.currentScreen != 18; i++) { GameDriver.press(GameDriver.FIRE); log("fire"); }
        GameDriver.press(GameDriver.DOWN); GameDriver.press(GameDriver.DOWN); GameDriver.press(GameDriver.FIRE);
        log("rest?");
        GameDriver.sleep(500);
        log("choice2");
        GameDriver.press(GameDriver.FIRE);
        GameDriver.sleep(500);
        log("saved? " + java.util.Arrays.toString(RecordStore.listRecordStores()) + " msg=" + GameDriver.field(GameCanvas.class, "messageText"));
    }
}
