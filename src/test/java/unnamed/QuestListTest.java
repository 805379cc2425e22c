/*
 * Runs quest-script branches directly and checks how they change quest status, the challenge
 * flags, the active-id list and what clearing saved states keeps. Each run call leaves the script
 * finished, so one test can chain many branches. The asserts rely on stage 1 being loaded and on
 * the order of QuestTemplates.all.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

// Script branches run without the MIDlet: with transitioning set, the screens a command opens stay shut
// and the script runs on to its end.
public class QuestListTest {
    /**
     * Static and synchronized on the class, because every call rewrites shared static script and
     * screen state that another caller must not interleave with.
     */
    static synchronized void run(int script) {
        GameCanvas.transitioning = true;
        GameCanvas.currentScreen = 16;
        // Cleared first so the assertion below can only pass on the script that start just made,
        // never on a finished one left from an earlier run.
        QuestList.currentScript = null;
        QuestList.start(script);
        // A single update is expected to carry the whole script to its end.
        QuestList.update();
        assertTrue(QuestList.currentScript.finished);
    }

    @Test
    public void questStatesFlagsAndActiveIds() {
        GameDriver.toTitleMenu();
        QuestList.init();
        QuestList.loadStage(1);
        QuestTemplates q0 = QuestTemplates.all[0], q1 = QuestTemplates.all[1];
        run(1);
        assertEquals("not accepted: no greeting", 0, q0.status);
        q0.status = 1;
        run(1);
        assertEquals("accepted: elder greets", 99, q0.status);
        run(4);
        assertEquals("no challenge running: goal does nothing", 0, q1.status);
        q1.status = 1;
        QuestList.flags[11] = QuestList.flags[10] = 1;
        run(4);
        assertEquals(99, q1.status);
        assertEquals(0, QuestList.flags[11] + QuestList.flags[10]);
        q1.status = 100;
        // q0 is at 99 and q1 at 100 here, so the list holding only id 0 shows that 100 no longer
        // counts as active.
        int[] ids = QuestList.getActiveIds();
        assertEquals(1, ids.length);
        assertEquals(0, ids[0]);
        QuestList.flags[11] = QuestList.flags[73] = 1;
        GameCanvas.clearSavedStates();
        assertEquals("type 2 cleared", 0, QuestList.flags[11]);
        assertEquals("type 0 kept on a new game", 1, QuestList.flags[73]);
        assertEquals(0, q0.status);
    }
}
