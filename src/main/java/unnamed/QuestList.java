/*
 * Interprets per-stage quest scripts. loadStage reads the stage's command stream, texts and choice
 * lists, and start or a pending script creates a QuestList cursor that update steps while the
 * screen stays 16. A command that opens another screen pauses the loop, and the script resumes on
 * a later update once screen 16 is back. Quest flags and templates come from quest.bin via init.
 * Only one script runs at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Script engine: each stage's scripts are one short[] command stream (scriptData); script i starts at
// scriptStarts[i]. A command is an opcode followed by ARGS[opcode] shorts (see tools/make_scripts.py).
public final class QuestList {
    public static short[] scriptData;
    public static short[] scriptStarts;
    public static String[] texts;
    public static short[][] textSigns;
    public static boolean active;
    public static QuestList currentScript;
    public static short[] flags;
    public static byte[] flagTypes;
    public static int cutsceneCount;
    public static int dialogSceneCount;
    private static int pendingScript = -1;
    /**
     * Argument count for opcodes 0..18. step reads the opcode plus that many shorts, so every
     * opcode must have an entry here.
     */
    private static final byte[] ARGS = {0, 5, 1, 3, 2, 3, 1, 3, 3, 2, 1, 1, 2, 1, 1, 1, 2, 3, 1};

    public boolean finished;
    /**
     * Index into scriptData of the next command.
     */
    private int pc;

    private QuestList(int index) {
        pc = scriptStarts[index];
    }

    static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * quest.bin holds flag type bytes (one flag each, all starting at 0), then quest templates,
     * then quest sets, each list prefixed by a short count.
     */
    public static final void init() {
        try {
            DataInputStream in = ImageLoader.open("/bin/quest.bin");
            flagTypes = new byte[in.readShort()];
            in.readFully(flagTypes);
            flags = new short[flagTypes.length];
            QuestTemplates.all = new QuestTemplates[in.readShort()];
            for (int i = 0; i < QuestTemplates.all.length; i++) {
                QuestTemplates.all[i] = new QuestTemplates(in);
            }
            QuestSet.sets = new QuestSet[in.readShort()];
            for (int i = 0; i < QuestSet.sets.length; i++) {
                QuestSet.sets[i] = new QuestSet(in);
            }
            in.close();
        } catch (IOException e) {
            System.out.println("quest.bin: " + e);
        }
    }

    public static final void loadStage(int stage) {
        currentScript = null;
        active = false;
        try {
            DataInputStream in = ImageLoader.open("/bin/script" + stage + ".bin");
            // A non-negative first short names a script that update starts by itself once no
            // script is running.
            pendingScript = in.readShort();
            scriptStarts = readShorts(in, in.readShort());
            scriptData = readShorts(in, in.readShort());
            int n = in.readShort();
            texts = new String[n];
            textSigns = new short[n][];
            for (int i = 0; i < n; i++) {
                texts[i] = in.readUTF();
                textSigns[i] = readShorts(in, in.readShort());
            }
            n = in.readShort();
            Resources.choiceTexts = new String[n];
            Resources.choiceSigns = new short[n][];
            Resources.choiceItems = new String[n][];
            // One result slot per choice list. Opcode 2 resets its slot to -1 before the list
            // opens.
            Resources.choiceResults = new int[n];
            for (int i = 0; i < n; i++) {
                Resources.choiceTexts[i] = in.readUTF();
                Resources.choiceSigns[i] = readShorts(in, in.readShort());
                String[] items = new String[in.readShort()];
                for (int j = 0; j < items.length; j++) {
                    items[j] = in.readUTF();
                }
                Resources.choiceItems[i] = items;
            }
            in.close();
        } catch (IOException e) {
            System.out.println("script" + stage + ".bin: " + e);
        }
    }

    // Starts script n of the stage, unless another one waits for a screen it opened.
    public static final void start(int index) {
        // A call made while a script is unfinished is ignored, not queued.
        if (currentScript != null && !currentScript.finished) {
            return;
        }
        pendingScript = -1;
        currentScript = new QuestList(index);
        GameCanvas.setScreen(16);
    }

    public static final void update() {
        active = true;
        if (pendingScript >= 0 && (currentScript == null || currentScript.finished)) {
            currentScript = new QuestList(pendingScript);
            pendingScript = -1;
        }
        // Runs commands back to back until the script ends or a command switches away from screen
        // 16.
        while (currentScript != null && !currentScript.finished && GameCanvas.currentScreen == 16) {
            currentScript.step();
        }
        // A script that finished without leaving screen 16 returns play to screen 4.
        if (GameCanvas.currentScreen == 16) {
            GameCanvas.setScreen(4);
        }
    }

    private void step() {
        short[] d = scriptData;
        int p = pc;
        int op = d[p];
        // pc moves past the command before it runs, so jump opcodes simply overwrite pc with an
        // absolute index.
        pc += 1 + ARGS[op];
        // Argument slots the opcode lacks read as 0, never past the command. Opcode 1 reads its
        // 4th and 5th arguments directly.
        short a = op > 0 ? d[p + 1] : 0;
        short b = ARGS[op] > 1 ? d[p + 2] : 0;
        short c = ARGS[op] > 2 ? d[p + 3] : 0;
        switch (op) {
            case 0:
                finished = true;
                break;
            case 1:
                GameCanvas.dialogIndex = a;
                GameCanvas.dialogMode = b;
                GameCanvas.dialogAlign = c;
                GameCanvas.dialogImageIndex = d[p + 4];
                GameCanvas.textIndex = d[p + 5];
                GameCanvas.setScreen(15);
                break;
            case 2:
                GameCanvas.listIndex = (byte) a;
                Resources.choiceResults[a] = -1;
                GameCanvas.setScreen(18);
                break;
            case 3:
                // Jumps to c when choice list a returned b.
                if (Resources.choiceResults[a] == b) {
                    pc = c;
                }
                break;
            case 4:
                flags[a] = b;
                break;
            case 5:
                // Opcodes 5 and 17 make the same test, on quest flag a and on template a's status.
                if (flags[a] == b) {
                    pc = c;
                }
                break;
            case 6:
                GameCanvas.questIndex = a;
                GameCanvas.setScreen(14);
                break;
            case 7:
                // A negative x pans to the hero. Otherwise a and b are pixels turned into 1/256 px
                // units, and c is the camera scale in the same units.
                if (a < 0) {
                    GameCanvas.panTargetX = GameCanvas.player.posX;
                    GameCanvas.panTargetY = GameCanvas.player.posY;
                } else {
                    GameCanvas.panTargetX = a << 8;
                    GameCanvas.panTargetY = b << 8;
                }
                GameCanvas.cameraScale = c << 8;
                GameCanvas.setScreen(17);
                break;
            case 8:
                GameCanvas.resIndex = a;
                GameCanvas.resFrame = b;
                GameCanvas.textIndex = c;
                GameCanvas.setScreen(1);
                break;
            case 9:
                GameCanvas.activeRunIndex = a;
                GameCanvas.runActorIndex = b;
                GameCanvas.runActor = getActor(b);
                GameCanvas.runFrame = -1;
                GameCanvas.setScreen(19);
                break;
            case 10:
                GameCanvas.showPlayTime = a > 0;
                GameCanvas.playTimePaused = false;
                // a is in seconds and becomes milliseconds; an a of 0 also hides the timer.
                GameCanvas.playTime = a * 1000;
                break;
            case 11: {
                Actor prompt = getActor(a);
                prompt.attributes[0] = 0;
                prompt.attributes[2] = 0;
                GameCanvas.setDialogActor(prompt);
                GameCanvas.questOverlay = true;
                break;
            }
            case 12:
                GameCanvas.setScreen(20);
                GameMenu.setMenuMode((byte) b);
                GameMenu.pushScreen(a);
                break;
            case 13:
                SaveStore.save("CL_GAME_TL", 1);
                SaveStore.save("CL_GAME_RL", 1);
                GameCanvas.showMessage((byte) 1, texts[a], (short) 200);
                break;
            case 14:
                GameCanvas.loadMode = GameCanvas.GAME_MODE_NEW;
                GameCanvas.setStageIdAndStart(a);
                break;
            case 15:
                pc = a;
                break;
            case 16:
                QuestTemplates.all[a].status = b;
                break;
            case 17:
                if (QuestTemplates.all[a].status == b) {
                    pc = c;
                }
                break;
            default:
                // The remaining opcode, 18, ends the script and opens screen a.
                finished = true;
                GameCanvas.setScreen(a);
                break;
        }
    }

    public static final Actor getActor(short index) {
        // A negative index means no actor and gives null.
        return index < 0 ? null : GameCanvas.getOrActivateActor(index);
    }

    // An actor is busy while its inCutscene / inDialogScene flag is set; returns whether any still is.
    public static final boolean updateCutscenes() {
        cutsceneCount = countBusy(true);
        return cutsceneCount > 0;
    }

    public static final boolean updateDialogScenes() {
        dialogSceneCount = countBusy(false);
        return dialogSceneCount > 0;
    }

    private static int countBusy(boolean cutscene) {
        int n = 0;
        // Walks the active actor list from activeHead through nextActor until it reaches -1.
        for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i]) {
            Actor actor = GameCanvas.actors[i];
            if (cutscene ? actor.inCutscene : actor.inDialogScene) {
                n++;
            }
        }
        return n;
    }

    public static final void completeQuest(int id) {
        QuestTemplates t = QuestTemplates.all[id];
        Hero hero = GameCanvas.player;
        reward(hero, t.bonusType1, t.bonusValue1);
        reward(hero, t.bonusType2, t.bonusValue2);
        // -32768 marks no skill or item reward. A skill is added as one stack of skillCount, an
        // item as itemCount single adds.
        if (t.skillId != -32768) {
            hero.addBackpackStack(Skill.create((short) 1, t.skillId), t.skillCount);
        }
        if (t.itemId != -32768) {
            for (int i = 0; i < t.itemCount; i++) {
                hero.addItem(Skill.create((short) 0, t.itemId));
            }
        }
    }

    private static void reward(Hero hero, int type, int value) {
        switch (type) {
            case -32768:
                break;
            case 19:
                // Type 19 calls levelUp with attribute 19 plus value, e.g. 4 plus 2 calls
                // levelUp(6). Type 14 goes through addGold, and any other type is added straight
                // to that attribute.
                hero.levelUp(hero.attributes[19] + value);
                break;
            case 14:
                hero.addGold(value);
                break;
            default:
                hero.attributes[type] += value;
                break;
        }
    }

    public static final int[] getActiveIds() {
        int n = 0;
        int[] ids = new int[QuestTemplates.all.length];
        for (int i = 0; i < ids.length; i++) {
            int s = QuestTemplates.all[i].status;
            // Statuses 1 and 99 both count as active. Ids are collected into a full-size array,
            // then copied into an exact-size result.
            if (s == 1 || s == 99) {
                ids[n++] = i;
            }
        }
        int[] out = new int[n];
        System.arraycopy(ids, 0, out, 0, n);
        return out;
    }
}
