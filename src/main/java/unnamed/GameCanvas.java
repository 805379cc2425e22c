/*
 * Drives every screen of the game from one full-screen canvas that keeps all of its state in
 * static fields, so other classes read and change it directly. The run loop asks for a repaint
 * about every 50 ms, and paint hands off to renderScreen, which runs the current screen's update
 * step and then its draw step. setScreen is the one place the screen id changes: it calls the old
 * screen's exit hook, then the new screen's enter hook. A stage loads in small steps, one per
 * frame, while the loading screen shows. Actors live in a fixed pool of 80 slots joined into an
 * active list and a free list. Camera visibility decides which actors are active, and a Hashtable
 * keeps their saved state across stage changes.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import game.CMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game logic runs inside paint, so the canvas thread and the repaint calls decide the game's
 * pace; there is no separate update thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Only screen 2 has a named constant; the others appear as literals in setScreen and
     * renderScreen: 0 logo, 1 stage scene, 3 loading, 4 play, 7 pause, 14 quests, 15 dialog, 16
     * script, 17 camera pan, 18 choice list, 19 world view, 20 save menu, 22 sound prompt, 23 game
     * over, 24 title, 26 payment card.
     */
    public static final int SCREEN_MENU = 2;

    /**
     * loadMode takes one of these three values, and startStage switches on it once loading reaches
     * 100.
     */
    public static final int GAME_MODE_NEW = 0;
    public static final int GAME_MODE_CONTINUE = 1;
    public static final int GAME_MODE_ADVANCE = 2;

    /**
     * initActorPool creates this object once and keeps it across stages; it drops only its sprite
     * and puts it back into actors[0].
     */
    public static Hero player;
    /**
     * Written only by setScreen; renderScreen checks it again after each update, so a screen that
     * switched away during its update is not drawn.
     */
    public static int currentScreen;
    /**
     * setScreen sets this before it runs any hook, so exit hooks and updateConfirmExit can tell
     * which screen came before.
     */
    public static int previousScreen;
    public static Graphics currentGraphics;
    public static DirectGraphics directGraphics;
    public static boolean ready = false;
    /**
     * setScreen resets this to 0 on every screen change; updateLogo counts its frames with it.
     */
    public static int frameCounter;
    public static Registry registry = Registry.getInstance();
    public static Resources resources = Resources.getInstance();
    /**
     * Built during the loading step at progress 15, and set to null by unloadStage; drawing
     * methods dereference it without checks.
     */
    public static Game tileMap;
    /**
     * Shared line buffer: help text, loading tips and popup messages each overwrite it, so only
     * one of them can own it at a time.
     */
    public static String[] textLines;
    /**
     * Counts down in milliseconds, by 50 each time drawWorld runs while showPlayTime is set; once
     * it goes below zero the game-over screen opens.
     */
    public static int playTime = 0;
    public static boolean showPlayTime = false;
    public static boolean playTimePaused = false;
    private static Image currentLogo;
    public static Image logoImage1;
    public static Image logoImage2;
    public static Image logoImage3;
    /**
     * Index into whatever list is open: menuItems, the sound options or pauseItems; each screen
     * that reuses it sets it again when it opens.
     */
    public static short menuCursor = 0;
    /**
     * A null entry stays in the array but gets no row; index 2 is drawn as text and every other
     * entry as a row cut from the menuSprites sheet.
     */
    public static String[] menuItems = {"B\u1eaft \u0111\u1ea7u tr\u00f2 ch\u01a1i",
            "\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", null, "Tr\u1ee3 gi\u00fap", "Gi\u1edbi thi\u1ec7u",
            "Tho\u00e1t"};
    /**
     * Sub-state of screen 2: 0 item list, 1 or 2 text pages, 3 exit confirmation, -3 sound
     * settings.
     */
    public static byte menuState = 0;
    /**
     * Cursor position kept while a sub-page is open; clearText, restoreMenu and closeExitConfirm
     * put it back.
     */
    public static short savedCursor = 0;
    private static boolean hasSaveData = false;
    private static boolean showingDialog;
    private static String noSaveText = "\u6ca1 \u6709 \u5b58 \u6863.";
    private static MenuActor currentMenu = null;
    public static Image menuSprites = null;
    public static Image menuSelector = null;
    /**
     * Sprite sheet layout: each item is one row of this height, the highlighted copy sits in
     * column 0 and the plain copy at x = menuRowWidth.
     */
    private static byte menuRowHeight = 21;
    private static int menuRowWidth = 71;
    /**
     * Written by drawTextLines and read by scrollText on the next frame, so the page limit always
     * comes from the last draw.
     */
    private static int textPageCount;
    public static int textScroll = 0;
    /**
     * Loading step counter from 0 to 100; runLoadStep does the work tied to each value and then
     * adds one.
     */
    private static int loadProgress;
    /**
     * 8.8 fixed point: 5 << 8 = 1280, a pan speed of 5 pixels per frame.
     */
    public static int cameraScale = 5 << 8;
    /**
     * Per-frame pan movement in 8.8 fixed point, built from cameraScale and the angle to the
     * target.
     */
    public static int panStepX;
    public static int panStepY;
    /**
     * Pan goal in 8.8 fixed point; callers set it before switching to screen 17, because
     * initCamera compares it with panX and panY.
     */
    public static int panTargetX;
    public static int panTargetY;
    /**
     * Current pan position in 8.8 fixed point; the camera centre is this value shifted right by 8.
     */
    public static int panX;
    public static int panY;
    /**
     * Frames left in the pan; screen 17 hands back to the script screen when it reaches 0.
     */
    public static int panSteps;
    public static byte loadMode;
    /**
     * Set by startStage when stage flag 1 is set; while true, drawHud draws nothing.
     */
    public static boolean stageFlagShown = false;
    /**
     * enterLoading picks one entry at random and wraps it to 180 pixels for the loading screen.
     */
    private static final String[] tipTexts = {
            "Trong n\u00fat nh\u1ea3y trong nh\u1ea3y v\u00e0 sau \u0111\u00f3 chuy\u1ec3n \u0111\u1ebfn Sec",
            "V\u0169 kh\u00ed, \u00e1o gi\u00e1p, \u0111\u1ed3 trang s\u1ee9c c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c mua t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng b\u1eb1ng c\u00e1ch t\u1ea1o ra c\u00e1c giao di\u1ec7n th\u00edch h\u1ee3p \u0111\u1ec3 t\u1ea1o ra c\u00e1c b\u00e0i-roll",
            "Mosaic c\u00f3 th\u1ec3 c\u1ea3i thi\u1ec7n v\u0169 kh\u00ed \u00e1o gi\u00e1p, c\u1ee7a b\u1ea1n, \u0111\u1ed3 trang s\u1ee9c c\u1ee7a t\u00e0i s\u1ea3n. H\u00e3y nh\u1edb r\u1eb1ng ch\u1ec9 m\u1eb7c nh\u1eefng trang thi\u1ebft b\u1ecb, ch\u1ec9 \u0111\u01b0\u1ee3c thi\u1ebft l\u1eadp",
            "v\u0169 kh\u00ed kh\u00e1c nhau c\u00f3 c\u00e1c k\u1ef9 n\u0103ng kh\u00e1c nhau",
            "C\u1ea3i thi\u1ec7n m\u1ee9c \u0111\u1ed9 \u0111\u1ed3ng th\u1eddi c\u1eadp nh\u1eadt c\u00e1c trang thi\u1ebft b\u1ecb \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c m\u1ed9t g\u00e2y ch\u1ebft cao h\u01a1n",
            "X\u00e2y d\u1ef1ng v\u0169 kh\u00ed ti\u00ean ti\u1ebfn h\u01a1n, \u0111\u00f2i h\u1ecfi m\u1ed9t tr\u00ecnh \u0111\u1ed9 nh\u1ea5t \u0111\u1ecbnh, tr\u00ecnh \u0111\u1ed9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c c\u1ea3i thi\u1ec7n th\u00f4ng qua li\u00ean t\u1ee5c x\u00e2y d\u1ef1ng",
            "Th\u00e0nh t\u00edch h\u1ec7 th\u1ed1ng cho ph\u00e9p b\u1ea1n th\u00eam m\u1ed9t \u0111\u1ed9ng l\u1ef1c \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c c\u00e1c nhi\u1ec7m v\u1ee5",
            "T\u1ea5t c\u1ea3 c\u00e1c thi\u1ebft b\u1ecb ch\u1ec9 c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c b\u1ecf c\u1ee7a qu\u00e1i v\u1eadt \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c nh\u1eefng v\u1eadt li\u1ec7u x\u00e2y d\u1ef1ng",
            "T\u1ea5t c\u1ea3 mua \u0111\u01b0\u1ee3c trong menu x\u00e2y d\u1ef1ng, di chuy\u1ec3n"
    };
    private static Image loadingImage;
    public static Image dieImage = null;
    public static Image soundPromptImage;
    public static Image yesImage;
    public static Image noImage;
    private static Image hintImage = null;
    /**
     * Chosen by the caller before screen 15 opens; it picks the window layout in enterDialog and
     * the drawing path in drawDialog, and mode 2 also advances on its own.
     */
    public static short dialogMode;
    public static short dialogIndex;
    /**
     * 0 puts the portrait on the left at x 32; 1 puts it at x 208, mirrors it and shows the arrow
     * image.
     */
    public static short dialogAlign;
    public static short dialogImageIndex;
    /**
     * Index into QuestList.texts and QuestList.textSigns, read by both the dialog and the stage
     * scene.
     */
    public static short textIndex;
    /**
     * Which entry of /bin/res.bin the stage scene loads; resFrame is the action set on its sprite.
     */
    public static short resIndex;
    public static short resFrame;
    /**
     * Actor whose expression changes at sign kind 1 in drawDialogText; it may be null, and the
     * text is still drawn.
     */
    public static Actor dialogTarget;
    private static String dialogText;
    /**
     * Flat triples of (character position, sign kind, argument); the text drawers scan them once
     * per character.
     */
    private static short[] dialogSigns;
    /**
     * Colour a text page starts with; when a dialog pages on, updateDialog copies lastColor into
     * it so a style carries across the page break.
     */
    private static int textColor;
    /**
     * Last colour used by the character loop, kept so the next page can go on in it.
     */
    private static int lastColor;
    /**
     * Window of characters shown on the current page; the draw methods cut textEnd back to where
     * space ran out, and the next page starts there.
     */
    private static int textStart;
    private static int textEnd;
    /**
     * Rectangles in this class use int[5] with slot 0 unused: x, y, width and height are at
     * indices 1 to 4.
     */
    private static int[] textRect;
    private static int[] optionRect;
    /**
     * Frames since the last confirm press in dialog mode 2; past 18 it fakes one.
     */
    private static int autoPressTimer;
    public static int pendingIndex;
    /**
     * Selected row of the choice list; pageStart is the first row drawn and pageSize the number of
     * rows drawn.
     */
    private static int listCursor;
    private static String[] listItems;
    private static String listText;
    /**
     * Index into the Resources.choice* tables, set before screen 18 opens; the picked row is
     * written back to choiceResults under the same index.
     */
    public static byte listIndex;
    private static short[] listSigns;
    private static byte pageSize;
    private static byte pageEnd;
    private static byte pageStart;
    /**
     * Portrait sprite of the dialog; loadPortrait builds one only while this is null, so
     * exitDialog has to release it.
     */
    public static Sprite actorCard;
    /**
     * While true, renderScreen shows only the payment entry and runs no screen.
     */
    public static boolean paymentPending = false;
    /**
     * While true, setScreen does nothing at all, including the exit and enter hooks.
     */
    public static boolean transitioning = false;
    /**
     * Makes keyPressed and keyReleased ignore every key.
     */
    public static boolean inputLocked;
    /**
     * Raw key code of the last press, cleared on release; the title screen passes it to
     * PayManager.
     */
    public static int lastKey;
    /**
     * Clearing this ends the run loop, which then calls exitGame; paint also stops drawing.
     */
    public static boolean running = true;
    public static long lastFrameTime = 0L;
    /**
     * Animation id lists worked out at loading step 5 and used at steps 10 and 59.
     */
    private static int[] newAnimSet;
    private static int[] oldAnimSet;
    /**
     * Stage whose animations are loaded; -1 means none, and resetGame sets it so the next load
     * frees nothing by stage id.
     */
    public static int loadedStageId = -1;
    public static int stageId = 0;
    /**
     * Strings looked up by the id values stored in dialogActor.params.
     */
    public static String[] textTable;
    /**
     * Links for the two lists over the 80 actor slots; -1 ends a list, and each slot is on exactly
     * one list.
     */
    public static int[] nextActor;
    public static int[] prevActor;
    /**
     * First slot of the active list; new actors are pushed here, so the list runs from newest to
     * oldest.
     */
    public static int activeHead;
    /**
     * First unused slot; activateActor takes it and deactivateActor pushes freed slots back here.
     */
    public static int freeHead;
    /**
     * Second link array, rebuilt each draw by drawActors to hold the active actors in layer order.
     */
    public static int[] drawNext;
    /**
     * The next slot is saved here before an actor updates, so an actor can leave the active list
     * during its own update without breaking the walk.
     */
    public static int nextCursor;
    /**
     * Maps a stage actor index to its pool slot, or -1 while that actor is inactive.
     */
    public static short[] actorSlots;
    /**
     * One grid mask per stage actor, built once in loadStage from its box, so visibility can be
     * tested against the camera mask with one AND.
     */
    public static long[] actorMasks;
    /**
     * Fixed pool; initActorPool refills every slot, and linkActorShell may swap in a subclass for
     * a slot.
     */
    public static Actor[] actors = new Actor[80];
    /**
     * Class id used for actor indexes below 0; linkActorShell resets it to -1 once used.
     */
    public static int pendingClassId;
    public static boolean showLayer;
    public static String[] stageNames;
    public static boolean firstFrame;
    public static int lastMoveX;
    /**
     * Group being played from the Resources.run* tables; -1 means no group.
     */
    public static int activeRunIndex;
    /**
     * Frame of the group playback; -1 means not started yet, and advanceRun starts it on its next
     * call.
     */
    public static int runFrame;
    /**
     * Counts ticks; in slow motion the frame moves only when it reaches a multiple of 3.
     */
    public static int runTimer;
    /**
     * Stage index of the actor that leads the run; endActorRun removes it when it is active.
     */
    public static int runActorIndex;
    public static Actor runActor;
    /**
     * Entry point passed to startStageWithSpawn and used once loading ends in advance mode.
     */
    private static int spawnX;
    private static int spawnY;
    private static int spawnStage;
    /**
     * After an advance load, true opens the script screen 16 and false opens the play screen 4.
     */
    private static boolean spawnFlag;
    /**
     * Saved actor snapshots for every stage, keyed by the decimal string of packStateKey;
     * clearSavedStates empties it.
     */
    public static Hashtable savedStates;
    /**
     * Slots 0 to 2 are bar images cropped by clip width, slot 3 is the HUD frame; drawHud draws
     * the bars only once slot 3 is loaded.
     */
    public static Image[] statusIcons;
    private static Image smallNumImage;
    private static Image goldNumImage;
    private static Image goldImage;
    private static Image arrowImage;
    private static Image minimapImage;
    /**
     * Set by hideNotify; while true, paint only shows the pause image and waits for the back key.
     */
    public static boolean paused;
    public static Image pauseImage;
    /**
     * 1-based: enterQuestScreen reads QuestSet.sets[questIndex - 1].
     */
    public static int questIndex;
    public static QuestSet questSet;
    /**
     * First quest of the three visible rows; questPageOffset is the highlighted row within them,
     * so the selection is their sum.
     */
    public static int questPageStart;
    public static int questPageOffset;
    public static boolean questChoiceOpen;
    /**
     * 0 or 1, the highlighted answer while the accept question is shown.
     */
    public static int questChoice;
    public static boolean questAcceptedShown;
    public static boolean questDoneShown;
    public static boolean questRewardOpen;
    public static boolean questRewardPending;
    public static boolean questRewardShown;
    /**
     * Popup rectangle for quest accept, finish and reward texts, in the int[5] layout.
     */
    public static int[] rewardRect;
    public static int[] questDetailRect;
    public static int[] questListRect;
    /**
     * Vertical offset of the scrolling quest detail text; it starts at the box height and drops 2
     * pixels per frame.
     */
    public static int questScrollY;
    public static String questPrompt;
    private static Font textBoxFont;
    /**
     * True while a popup message is up; paint then runs updateMessage before the screen.
     */
    private static boolean messageVisible;
    private static String messageText;
    /**
     * 1 is a timed message drawn over the play screen, 2 waits for any key and blocks the screen,
     * -1 is none.
     */
    private static byte messageType;
    private static byte messageTimer;
    /**
     * Popup box as x, y, width, height, set by showMessage.
     */
    private static short[] messageRect;
    /**
     * When set, updateMenu handles only the delete-save confirmation and drawMenu draws its
     * prompt.
     */
    private static boolean saveWarning;
    private static String saveWarningText;
    public static Sprite resSprite;
    private static Sprite[] effectSprites;
    /**
     * While true, paint draws the dialog card on top and keyPressed filters keys through
     * consumeDialogKey.
     */
    public static boolean questOverlay;
    /**
     * Actor whose params hold the step list of the key prompt card.
     */
    public static Actor dialogActor;
    /**
     * Toggled between 3143407 and -1 every few frames to make the card text blink.
     */
    public static int blinkColor;
    public static int blinkTimer;
    /**
     * Where the title screen draws the payment panel.
     */
    private static short payX;
    private static short payY;
    /**
     * Top-left corner of the pause window, worked out in enterPauseMenu.
     */
    private static int pauseX;
    private static int pauseY;
    public static final String[] pauseItems;
    /**
     * True while the pause screen asks for confirmation before going back to the main menu.
     */
    public static boolean exitConfirm;

    /**
     * Startup order matters: resources and tables load before the first screen, and the canvas
     * thread starts before GameData.load and SoundToggle.init, so the first frames can run while
     * those two calls are still working. setScreen(0) loads the logo images straight away.
     */
    public GameCanvas() {
        lastFrameTime = System.currentTimeMillis();
        resources.initialize();
        setScreen(0);
        QuestList.init();
        resources.loadTables();
        resources.loadStrings();
        new ScreenOffset();
        ItemTable.load();
        SoundToggle.enabled = false;
        new PayManager();
        MenuText.load();
        new Thread(this).start();
        GameData.load();
        SoundToggle.init();
    }

    /**
     * Central screen switch: it runs the cleanup hook of the screen being left and then the setup
     * hook of the new one, resets frameCounter and marks the map dirty. Screens with no hook just
     * change id. For example, going from loading (3) to play (4) calls exitLoading, which restarts
     * the music, then enterPlayScreen. The call does nothing while transitioning is true.
     */
    public static final void setScreen(int id) {
        if (transitioning) {
            return;
        }
        previousScreen = currentScreen;
        frameCounter = 0;
        switch (previousScreen) {
            case 0:
                unloadLogo();
                break;
            case 1:
                exitStageScene();
                break;
            case SCREEN_MENU:
                // The title screen 24 keeps using the menu actor, so the menu images and actor are
                // released only when going anywhere else.
                if (id != 24) {
                    releaseMenu();
                }
                break;
            case 3:
                exitLoading();
                break;
            case 7:
                exitPauseMenu();
                break;
            case 14:
                exitQuestScreen();
                break;
            case 15:
                exitDialog();
                break;
            case 16:
                exitScriptScreen();
                break;
            case 18:
                exitChoiceScreen();
                break;
            case 20:
                exitSaveScreen();
                break;
            case 24:
                exitTitleScene();
                break;
            default:
                break;
        }
        // The new id is stored before the enter hook runs, so hooks that call drawing or update
        // code already see the new screen.
        currentScreen = id;
        switch (id) {
            case 0:
                loadLogo();
                break;
            case 1:
                enterStageScene();
                break;
            case SCREEN_MENU:
                loadMenuImages();
                break;
            case 3:
                enterLoading();
                break;
            case 4:
                enterPlayScreen();
                break;
            case 7:
                enterPauseMenu();
                break;
            case 14:
                enterQuestScreen();
                break;
            case 15:
                enterDialog();
                break;
            case 17:
                initCamera();
                break;
            case 18:
                enterChoiceScreen();
                break;
            case 20:
                enterSaveScreen();
                break;
            default:
                break;
        }
        // Asks the map to redraw in full after any screen change.
        Game.dirty = true;
    }

    private static void loadLogo() {
        logoImage1 = DialogUtil.loadImage("logo_1");
        logoImage2 = DialogUtil.loadImage("logo_2");
        logoImage3 = DialogUtil.loadImage("logo_3");
        currentLogo = logoImage1;
    }

    private static void unloadLogo() {
        logoImage1 = null;
        logoImage2 = null;
        logoImage3 = null;
        currentLogo = null;
    }

    /**
     * frameCounter is incremented first, so each logo shows for frames 1 to 19, 20 to 39 and 40 to
     * 59; a logo that failed to load skips its slot. After that the game goes to the payment card
     * (26) when PayManager.status is 2, otherwise to screen 22.
     */
    private static void updateLogo() {
        frameCounter++;
        if (frameCounter < 20 && logoImage1 != null) {
            currentLogo = logoImage1;
            return;
        }
        if (frameCounter < 40 && logoImage2 != null) {
            currentLogo = logoImage2;
            return;
        }
        if (frameCounter < 60 && logoImage3 != null) {
            currentLogo = logoImage3;
            return;
        }
        if (PayManager.status == 2) {
            setScreen(26);
            return;
        }
        // With no save on record, the menu cursor starts on the first item.
        if (!SaveStore.exists()) {
            savedCursor = 0;
        }
        setScreen(22);
    }

    /**
     * The screen is 240x320, so (120, 160) with anchor HCENTER|VCENTER centres the logo.
     */
    private static void drawLogo(Graphics g) {
        fillScreen(g, 0xFFFFFF);
        if (currentLogo != null) {
            g.drawImage(currentLogo, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The cursor starts on the second item when a save exists and on the first item otherwise.
     */
    private static void loadMenuImages() {
        menuSprites = DialogUtil.loadImage("mm");
        menuSelector = DialogUtil.loadImage("ms");
        menuState = 0;
        hasSaveData = SaveStore.exists();
        savedCursor = (short) (hasSaveData ? 1 : 0);
    }

    /**
     * Callers pass the actor that plays the menu animation; releaseMenu later removes it, so it
     * must not be null once screen 2 is left.
     */
    public static final void openMenu(MenuActor menuActor) {
        currentMenu = menuActor;
        setScreen(SCREEN_MENU);
    }

    /**
     * Starts a fresh game: clears quest flags, quest statuses and saved actor states, forgets the
     * loaded stage and shows the loading screen for stage 0 in new-game mode.
     */
    public static final void resetGame() {
        loadedStageId = -1;
        clearSavedStates();
        loadMode = GAME_MODE_NEW;
        setStageIdAndStart(0);
    }

    /**
     * Frees the menu sheets and removes the menu actor without the removal option, so currentMenu
     * must be set by openMenu first.
     */
    private static void releaseMenu() {
        menuSprites = null;
        menuSelector = null;
        currentMenu.remove(false);
    }

    /**
     * Handles one layer per frame in this order: the no-save notice, the delete-save warning, the
     * menu actor's intro (mode 0, until its sprite has flag 4, then mode 1), its outro (mode 2,
     * which ends in the script screen 16), and last the menuState sub-screens.
     */
    private static void updateMenu() {
        if (showingDialog) {
            if (InputKeys.isPressed(8192)) {
                showingDialog = false;
            }
            return;
        }
        if (saveWarning) {
            updateDeleteSave();
            return;
        }
        if (currentMenu.mode == 0) {
            if (currentMenu.sprite.hasFlag(4)) {
                currentMenu.setMode(1);
            }
            return;
        }
        if (currentMenu.mode == 2) {
            if (currentMenu.sprite.hasFlag(4)) {
                currentMenu.remove(false);
                setScreen(16);
            }
            return;
        }
        switch (menuState) {
            case 0:
                // The menu actor animates here and in drawMenu, which calls updateActorAnimations
                // for all active actors.
                currentMenu.updateAnimation();
                menuCursor = moveMenuCursor(menuItems, menuCursor);
                handleMenuAction(menuCursor);
                break;
            case 1:
            case 2:
                scrollText();
                break;
            case 3:
                updateConfirmExit();
                break;
            case -3:
                updateSettings();
                break;
            default:
                break;
        }
    }

    /**
     * In state 0 the menu actor is moved to the screen centre in world coordinates (camera plus
     * half the screen) and the world is drawn behind the items; items appear only in menu mode 1,
     * after the intro.
     */
    private static void drawMenu(Graphics g) {
        switch (menuState) {
            case 0:
                currentMenu.setPosition(Camera.camX + 120, Camera.camY + 160);
                drawPlayScreen(g);
                if (currentMenu.mode == 1) {
                    drawMenuItems(g);
                }
                updateActorAnimations();
                break;
            case 1:
            case 2:
                drawText(g);
                break;
            case 3:
                drawConfirmExit(g);
                break;
            case -3:
                drawSettings(g);
                break;
            default:
                break;
        }
        if (showingDialog) {
            DialogUtil.drawPrompt(g, noSaveText, null, "Tr\u1edf l\u1ea1i", 13686171, 0);
        } else if (saveWarning) {
            DialogUtil.drawPrompt(g, saveWarningText, "OK", "Hu\u1ef7", 13686171, 0);
        }
    }

    /**
     * idx counts only non-null entries, so the rows pack with no gap while each row still picks
     * its sprite strip by its own array index.
     */
    private static void drawMenuItems(Graphics g) {
        byte idx = 0;
        for (byte i = 0; i < menuItems.length; ++i) {
            if (menuItems[i] != null) {
                drawMenuItem(g, i, idx);
                ++idx;
            }
        }
    }

    /**
     * type is the menuItems index and index the on-screen row. For example, type 3 not selected on
     * row 2 copies the sheet region x 71, y 63, 71x21 and centres it at (120, 94 + 2 * 22 = 138);
     * when selected, the selector goes at (125, 141) and the region comes from x 0.
     */
    private static void drawMenuItem(Graphics g, byte type, byte index) {
        switch (type) {
            case -3:
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                if (type == menuCursor) {
                    g.drawImage(menuSelector, 125, 97 + index * (menuRowHeight + 1), 3);
                }
                g.drawRegion(menuSprites, type == menuCursor ? 0 : menuRowWidth, type * menuRowHeight, menuRowWidth, menuRowHeight, 0, 120, 94 + index * (menuRowHeight + 1), 3);
                break;
            case 2:
                if (type == menuCursor) {
                    g.drawImage(menuSelector, 125, 97 + index * (menuRowHeight + 1), 3);
                }
                // Entry 2 has no strip in the sheet, so its string is drawn in red instead,
                // HCENTER|TOP at the row position.
                FontRenderer.drawString(g, menuItems[2], 120, 88 + index * (menuRowHeight + 1), 17, 16711680);
                break;
            default:
                break;
        }
    }

    /**
     * Key mask 10 moves forward and 5 moves back, both wrapping around the array and jumping over
     * null entries. For example, with six items and cursor 1, moving forward lands on 2, which is
     * null, so it goes on to 3. The list needs at least one non-null entry, or the skip loop never
     * ends.
     */
    public static final short moveMenuCursor(String[] items, short cursor) {
        if (InputKeys.isPressed(10)) {
            cursor = (short) ((cursor + 1) % items.length);
            while (items[cursor] == null) cursor = (short) ((cursor + 1) % items.length);
        } else if (InputKeys.isPressed(5)) {
            cursor = (short) ((cursor - 1 + items.length) % items.length);
            while (items[cursor] == null) cursor = (short) ((cursor - 1) % items.length);
        }
        return cursor;
    }

    /**
     * Acts only on key mask 20480 (bits 16384 and 4096 together) and saves the cursor so
     * sub-screens can come back to it. New game with a save present first raises the delete
     * warning; continue needs both record stores to load and then starts whatever stageId the load
     * left behind.
     */
    public static final void handleMenuAction(int cursor) {
        if (InputKeys.isPressed(20480)) {
            savedCursor = menuCursor;
            switch (cursor) {
                case -3:
                    openSettings();
                    break;
                case 0:
                    // Both game entries do nothing until MenuText.isReady reports true.
                    if (!MenuText.isReady()) return;
                    if (hasSaveData) {
                        saveWarning = true;
                        break;
                    }
                    currentMenu.setMode(2);
                    break;
                case 1:
                    if (!MenuText.isReady()) {
                        return;
                    }
                    if (SaveStore.load("CL_GAME_TL", 1)) {
                        SaveStore.load("CL_GAME_RL", 1);
                        loadMode = GAME_MODE_CONTINUE;
                        setStageIdAndStart(stageId);
                    } else {
                        showingDialog = true;
                    }
                    break;
                case 2:
                    PayManager.show(PayManager.mainEntry, false);
                    break;
                case 3:
                    showText(MenuText.helpTexts[0]);
                    break;
                case 4:
                    showText(MenuText.aboutTexts[0]);
                    break;
                case 5:
                    openExitConfirm();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cursor 0 means sound on and 1 means off, the same mapping updateSettings uses when
     * confirming.
     */
    private static void openSettings() {
        menuState = -3;
        menuCursor = (short) (SoundToggle.enabled ? 0 : 1);
    }

    private static void restoreMenu() {
        menuState = 0;
        menuCursor = savedCursor;
    }

    /**
     * Confirm applies the highlighted option and starts or stops playback at once; back leaves the
     * setting as it was. Both return to the menu list.
     */
    private static void updateSettings() {
        menuCursor = moveMenuCursor(FontSet.soundOptions, menuCursor);
        if (InputKeys.isPressed(20480)) {
            if (menuCursor == 0) {
                SoundToggle.enabled = true;
                SoundToggle.play();
            } else {
                SoundToggle.enabled = false;
                SoundToggle.stop();
            }
            restoreMenu();
        } else if (InputKeys.isPressed(8192)) {
            restoreMenu();
        }
    }

    /**
     * Every option is drawn in the base colour first, then the selected one is drawn again over it
     * in white.
     */
    private static void drawSettings(Graphics g) {
        fillScreen(g, 0);
        for (int i = 0; i < FontSet.soundOptions.length; ++i) {
            DialogUtil.drawText(g, FontSet.soundOptions[i], 120, 106 + i * (FontSet.lineHeight + 5), 17, 16764672, -1);
        }
        DialogUtil.drawText(g, FontSet.soundOptions[menuCursor], 120, 106 + menuCursor * (FontSet.lineHeight + 5), 17, 16777215, -1);
        drawSoftKeys(g, "OK", "Hu\u1ef7", 16764672, -1);
    }

    /**
     * Wraps the text to 220 pixels and opens text state 2; the page count is worked out only when
     * drawTextLines runs.
     */
    public static final void showText(String text) {
        textLines = null;
        textLines = DialogUtil.wrapText(text, FontSet.primary, 220);
        menuState = 2;
        textScroll = 0;
    }

    public static final void clearText() {
        textLines = null;
        menuState = 0;
        menuCursor = savedCursor;
        textScroll = 0;
    }

    /**
     * Key 8 moves to the next page and key 4 to the previous one, staying inside 0 to
     * textPageCount - 1; back leaves the text and frees its lines.
     */
    public static final void scrollText() {
        if (InputKeys.isPressed(8192)) {
            clearText();
        } else if (InputKeys.isPressed(8)) {
            if (textScroll < textPageCount - 1) {
                ++textScroll;
            }
        } else if (InputKeys.isPressed(4) && textScroll > 0) {
            --textScroll;
        }
    }

    public static final void drawText(Graphics g) {
        fillScreen(g, 0);
        drawTextLines(g);
        drawSoftKeys(g, null, FontSet.softKeys[1], 16764672, 0);
    }

    private static void drawTextLines(Graphics g) {
        textPageCount = (textLines.length - 1) / 10 + 1;
        if (textScroll >= textPageCount || textScroll < 0) {
            textScroll = (textScroll + textPageCount) % textPageCount;
        }
        int start = textScroll * 10;
        for (int i = 0; i < 10 && start + i < textLines.length; ++i) {
            DialogUtil.drawText(g, textLines[start + i], 120, 60 + i * (FontSet.lineHeight + 3), 33, 16764672, -1);
        }
        if (textScroll != 0) {
            DialogUtil.drawText(g, "<<", 105, 295, 17, 16764672, -1);
        }
        if (textScroll != textPageCount - 1) {
            DialogUtil.drawText(g, ">>", 135, 295, 17, 16764672, -1);
        }
    }

    private static void openExitConfirm() {
        menuState = 3;
    }

    private static void closeExitConfirm() {
        menuState = 0;
        menuCursor = savedCursor;
    }

    /**
     * Confirm ends the run loop, which calls exitGame; when the previous screen was the pause
     * screen 7, the stage is unloaded first. Back returns to the menu list.
     */
    private static void updateConfirmExit() {
        if (InputKeys.isPressed(20480)) {
            if (previousScreen == 7) {
                unloadStage(true);
            }
            running = false;
            return;
        }
        if (InputKeys.isPressed(8192)) {
            closeExitConfirm();
        }
    }

    private static void drawConfirmExit(Graphics g) {
        fillScreen(g, 0);
        DialogUtil.drawText(g, "Tho\u00e1t game?", 120, 160, 33, 14089984, -1);
        drawSoftKeys(g, "OK", "Tr\u1edf l\u1ea1i", 14089984, 0);
    }

    /**
     * Music stops for the loading time, a random tip is wrapped to 180 pixels, and the HUD images
     * are loaded here so they are ready before play starts; the loading picture is loaded only
     * once.
     */
    private static void enterLoading() {
        if (SoundToggle.enabled) {
            SoundToggle.stop();
        }
        int tipIdx = DialogUtil.randomInt(0, tipTexts.length - 1);
        textLines = null;
        textLines = DialogUtil.wrapText(tipTexts[tipIdx], FontSet.primary, 180);
        loadIconImages();
        loadProgress = 0;
        if (loadingImage == null) {
            loadingImage = DialogUtil.loadImage("loading_1");
        }
    }

    /**
     * Restarts music only if sound is on, and frees the tip lines and loading picture before the
     * next screen uses textLines.
     */
    private static void exitLoading() {
        if (SoundToggle.enabled) {
            SoundToggle.play();
        }
        textLines = null;
        loadingImage = null;
        DebugMenu.release();
    }

    /**
     * One runLoadStep per frame until progress reaches 100, so a load takes at least 101 frames;
     * startStage then switches screen, which ends the loading screen.
     */
    private static void updateLoading() {
        if (loadProgress >= 100) {
            startStage();
        } else {
            runLoadStep();
        }
    }

    /**
     * The percent value is drawn with bitmap digits at the bottom-right corner (anchor
     * RIGHT|BOTTOM); the tip lines start one line height plus 10 below the header.
     */
    private static void drawLoading(Graphics g) {
        if (loadProgress < 100) {
            fillScreen(g, 0);
            g.drawImage(loadingImage, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
            DialogUtil.drawImageText(g, smallNumImage, loadProgress + "", 240, 320, 40, 16);
            g.setColor(10180602);
            g.drawString("M\u1eb9o trong game", 120, 60, Graphics.HCENTER | Graphics.BOTTOM);
            DialogUtil.drawLines(textLines, 120, 60 + FontSet.lineHeight + 10, 4252415, -1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private static void drawLoadingScene(Graphics g) {
        drawLoading(g);
    }

    /**
     * Back clears input and the game-over image and starts a new game from stage 0.
     */
    private static void updateGameOver() {
        if (InputKeys.isPressed(8192)) {
            InputKeys.clear();
            dieImage = null;
            resetGame();
        }
    }

    /**
     * The game-over image loads on its first draw and is freed by updateGameOver when the player
     * leaves.
     */
    private static void drawGameOver(Graphics g) {
        fillScreen(g, 0);
        if (dieImage == null) {
            dieImage = DialogUtil.loadImage("die");
        }
        g.drawImage(dieImage, 120, 160, 3);
        DialogUtil.drawText(g, "Quay l\u1ea1i menu ch\u00ednh", 240, 319, 40, 16764672, 9262607);
    }

    private static void restartGame() {
        resetGame();
    }

    /**
     * The three images load together on the first draw; yes sits at the bottom-left corner and no
     * at the bottom-right.
     */
    private static void drawSoundPrompt(Graphics g) {
        fillScreen(g, 0);
        if (soundPromptImage == null) {
            soundPromptImage = DialogUtil.loadImage("needSound");
            yesImage = DialogUtil.loadImage("yes");
            noImage = DialogUtil.loadImage("no");
        }
        g.drawImage(soundPromptImage, 120, 130, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(yesImage, 0, 320, Graphics.LEFT |
                Graphics.BOTTOM);
        g.drawImage(noImage, 240, 320, Graphics.RIGHT |
                Graphics.BOTTOM);
    }

    /**
     * Unlocks the hero's actions and makes the stage animation images the active set; the hint
     * image loads only once.
     */
    private static void enterPlayScreen() {
        Hero.actionLocked = false;
        ImageLoader.activate(Resources.animationImages);
        if (hintImage == null) {
            hintImage = DialogUtil.loadImage("tishi");
        }
    }

    /**
     * inRun is read before updateFrame, because updateFrame can end the run and reset
     * activeRunIndex. While the hero is alive (attribute 0 above 0) and not leaving, only the skip
     * key is checked. Otherwise, with pay option 3 available and item 1 bought, the hero is put
     * back in action 0 and the offer is shown; failing that, the stage is unloaded and the
     * game-over screen opens.
     */
    private static void updatePlay() {
        boolean inRun = activeRunIndex >= 0;
        updateFrame();
        if (!player.pendingExit && player.attributes[0] > 0) {
            checkSkipAnimation(inRun);
            return;
        }
        if (PayManager.available[3] && PayManager.purchased[1]) {
            player.performAction(0, -1, true);
            PayManager.showOffer((byte) 3);
            return;
        }
        unloadStage(true);
        setScreen(23);
        InputKeys.clear();
    }

    private static void updatePlayScreen() {
        updatePlay();
    }

    private static void drawPlayScreen(Graphics g) {
        drawWorld(g);
    }

    /**
     * Hours and minutes appear only when not zero; seconds are always added. For example, 3725000
     * ms gives 3725 s, that is 1 hour, 2 minutes and 5 seconds, each number followed by its unit
     * text.
     */
    private static String formatTime(long millis) {
        String text = "";
        long seconds = millis / 1000L;
        if (seconds / 3600L > 0L) {
            text = text + seconds / 3600L + "Gi\u1edd";
            seconds %= 3600L;
        }
        if (seconds / 60L > 0L) {
            text = text + seconds / 60L + "\u0110i\u1ec3m";
            seconds %= 60L;
        }
        return text + seconds + "Gi\u00e2y";
    }

    /**
     * Layers go background fill, map and actors, windows drawn above, effects, then windows. The
     * optional clock is drawn at the top-right (anchor RIGHT|TOP) and loses 50 ms per call, one
     * frame of the 50 ms run loop; 3000 ms lasts 60 frames.
     */
    public static final void drawWorld(Graphics g) {
        fillScreen(g, 0);
        DebugMenu.update();
        drawWorldLayers(g);
        DebugMenu.drawAbove(g);
        Effects.draw(g);
        DebugMenu.drawWindows(g);
        if (showPlayTime) {
            g.setClip(0, 0, 240, 320);
            FontRenderer.drawString(g, formatTime(playTime), 235, 10, 24, 16777215);
            if (!playTimePaused) {
                playTime -= 50;
            }
            if (playTime < 0) {
                showPlayTime = false;
                setScreen(23);
            }
        }
    }

    /**
     * Screen 19 only plays an actor run; the skip check can end the run and switch back to the
     * previous screen, so the rest stops when that happens.
     */
    private void updateWorldView() {
        checkSkipAnimation(true);
        if (currentScreen != 19) {
            return;
        }
        updateActorLinks();
        advanceRun();
        tileMap.scrollTo(Camera.camX, Camera.camY, firstFrame);
        firstFrame = false;
    }

    private void drawWorldView(Graphics g) {
        drawWorld(g);
    }

    /**
     * Loads the prompt, its sign table and its options for listIndex, then opens a prompt window
     * at the bottom and an option window centred on y 160. The option box is four lines plus 8
     * high, but at least 64; with a 16-pixel font that is 72 high with its top at 124. It reads
     * currentGraphics, so paint must have run at least once.
     */
    private static void enterChoiceScreen() {
        listText = Resources.choiceTexts[listIndex];
        listSigns = Resources.choiceSigns[listIndex];
        listItems = Resources.choiceItems[listIndex];
        textStart = 0;
        textEnd = listText.length();
        setListPage((byte) listItems.length, (byte) listItems.length);
        DebugMenu.mainWindow = DebugMenu.openWindow(4, 236, 232, 80, 6, DebugMenu.borderColor, 3);
        textRect = new int[]{0, 4, 236, 232, 80};
        int height = Math.max(currentGraphics.getFont().getHeight() * 4 + 8, 64);
        int top = 160 - height / 2;
        DebugMenu.subWindow = DebugMenu.openWindow(20, top, 200, height, 6, DebugMenu.borderColor, 3);
        optionRect = new int[]{0, 20, top, 200, height};
        InputKeys.clear();
    }

    /**
     * Closes both windows that enterChoiceScreen opened and drops pending keys so the confirm
     * press does not carry into the next screen.
     */
    private static void exitChoiceScreen() {
        InputKeys.clear();
        DebugMenu.closeWindow(DebugMenu.mainWindow);
        DebugMenu.closeWindow(DebugMenu.subWindow);
    }

    /**
     * enterChoiceScreen passes the option count for both values, so every row fits on one page.
     */
    private static void setListPage(byte visibleRows, byte itemCount) {
        pageSize = visibleRows;
        pageEnd = itemCount;
        listCursor = 0;
        pageStart = 0;
    }

    /**
     * Key 1 moves up and key 2 moves down, both wrapping. Since pageSize equals pageEnd, pageStart
     * ends up back at 0 after every move, so the whole list stays on screen. Nothing responds
     * until the windows have finished opening.
     */
    private static void updateChoiceScreen() {
        updateActorAnimations();
        if (!DebugMenu.windowReady) {
            return;
        }
        if (InputKeys.isPressed(1)) {
            listCursor--;
            if (listCursor < pageEnd - pageSize && pageStart >= pageEnd - pageSize) {
                pageStart--;
            }
            if (listCursor == -1) {
                listCursor = listItems.length - 1;
                pageStart = (byte) (pageEnd - pageSize);
            }
            InputKeys.clear();
        } else if (InputKeys.isPressed(2)) {
            listCursor++;
            if (listCursor >= pageSize && listCursor <= pageEnd && pageStart + pageSize < pageEnd) {
                pageStart++;
            }
            if (listCursor == listItems.length) {
                listCursor = 0;
                pageStart = 0;
            }
            InputKeys.clear();
        }
        // Key 8 pages the prompt: if the last page has been reached it starts over from the first
        // character, otherwise it goes on from where drawing stopped.
        if (InputKeys.isPressed(8)) {
            if (textEnd == listText.length()) {
                textStart = 0;
                textEnd = listText.length();
            } else {
                textStart = textEnd;
                textEnd = listText.length();
            }
            InputKeys.clear();
        }
        // Confirm stores the selected row for the script to read and hands control back to the
        // script screen 16.
        if (InputKeys.isPressed(16384) && listCursor != -1) {
            Resources.choiceResults[listIndex] = listCursor;
            setScreen(16);
            InputKeys.clear();
        }
    }

    /**
     * The world stays behind the windows; text is drawn only once the window animation reports
     * ready.
     */
    private static void drawChoiceScreen(Graphics g) {
        drawWorld(g);
        if (DebugMenu.windowReady) {
            drawListText(g, listText, listSigns, 4, textRect, 65535);
            drawListItems(g, optionRect, 16777215, 0);
        }
    }

    /**
     * Draws rows pageStart to pageStart + pageSize - 1; the selected row uses colour 65535 and the
     * others the given colour, each clipped to the box width and one line height.
     */
    private static void drawListItems(Graphics g, int[] rect, int color, int outlineColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        short lineHeight = FontSet.lineHeight;
        for (int i = pageStart; i < pageSize + pageStart; i++) {
            if (listCursor == i) {
                DialogUtil.drawClippedText(g, listItems[i], x, y + lineHeight * (i - pageStart), width, FontSet.lineHeight, 65535, outlineColor);
            } else {
                DialogUtil.drawClippedText(g, listItems[i], x, y + lineHeight * (i - pageStart), width, FontSet.lineHeight, color, outlineColor);
            }
        }
    }

    /**
     * Draws text one character at a time. For each position it applies the first matching sign
     * triple: kind 0 forces a line break, kind 2 switches to a text style, kind 3 goes back to
     * style 0. When the line count reaches maxLines, textEnd is set to that character and the loop
     * stops, so the next page starts there. Drawing the last character sets textEnd to the full
     * length, which callers test to know the text is done.
     */
    private static void drawListText(Graphics g, String text, short[] signs, int maxLines, int[] rect, int outlineColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int lines = 0;
        g.setColor(textColor);
        g.setFont(FontSet.primary);
        for (int pos = textStart; pos < textEnd; pos++) {
            boolean newLine = false;
            int offset = 0;
            int sign = 0;
            // apply the first text sign registered at this position
            while (sign < signs.length / 3) {
                if (pos != signs[offset + 0]) {
                    offset += 3;
                    sign++;
                    continue;
                }
                switch (signs[offset + 1]) {
                    case 0:
                        newLine = true;
                        break;
                    case 1:
                        break;
                    case 2: {
                        short style = signs[offset + 2];
                        g.setColor(getSignColor(style));
                        g.setFont(getSignFont(style));
                        break;
                    }
                    case 3:
                        g.setColor(getSignColor(0));
                        g.setFont(getSignFont(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + signs[sign + 1]);
                        break;
                }
                break;
            }
            char ch = text.charAt(pos);
            // A line also breaks when the next character would pass the right edge of the box.
            if (newLine || x + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
                lines++;
                x = rect[1];
                y += FontSet.lineHeight;
                if (lines >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }
            lastColor = g.getColor();
            // A negative outlineColor turns the outline off; otherwise four copies shifted one
            // pixel are drawn first, and the character in its own colour goes on top.
            if (outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }
            g.setColor(lastColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            if (pos == text.length() - 1) {
                textEnd = text.length();
            }
        }
    }

    /**
     * Index -1 means no portrait. The sprite is created only when none is held and the portrait
     * animation is loaded, at y 247 and at x 32 or 208 depending on dialogAlign.
     */
    public static final void loadPortrait(int index) {
        if (index != -1 && Resources.portraitAnim >= 0) {
            short anim = Resources.portraitAnim;
            int x = 32;
            if (dialogAlign == 1) {
                x = 208;
            }
            if (actorCard == null && Resources.animations[anim] != null) {
                actorCard = new Sprite(Resources.animations[anim], x, 247, index);
            }
        }
    }

    /**
     * Binds the text, signs, target actor and portrait, starts at the first character in white,
     * and opens the window. Modes 0, 2 and 3 use a 232x64 box at the bottom; mode 1 uses a 224x80
     * box at y 120. Any other mode opens no window and keeps the old textRect.
     */
    private static void enterDialog() {
        dialogTarget = QuestList.getActor(dialogIndex);
        dialogText = QuestList.texts[textIndex];
        dialogSigns = QuestList.textSigns[textIndex];
        loadPortrait(dialogImageIndex);
        textStart = 0;
        textEnd = dialogText.length();
        textColor = 16777215;
        switch (dialogMode) {
            case 0:
            case 2:
            case 3:
                DebugMenu.mainWindow = DebugMenu.openWindow(4, 248, 232, 64, 6, DebugMenu.borderColor, 3);
                textRect = new int[]{0, 4, 248, 232, 64};
                return;
            case 1:
                DebugMenu.mainWindow = DebugMenu.openWindow(8, 120, 224, 80, 6, DebugMenu.borderColor, 3);
                textRect = new int[]{0, 8, 120, 224, 80};
                break;
            default:
                break;
        }
    }

    /**
     * Releases the portrait sprite so the next loadPortrait can build a new one.
     */
    private static void exitDialog() {
        dialogTarget = null;
        dialogText = null;
        dialogSigns = null;
        textRect = null;
        if (actorCard != null) {
            actorCard.release();
            actorCard = null;
        }
    }

    /**
     * Advances animation only, with no physics; the next slot is saved before each update so an
     * actor that leaves the list does not break the walk.
     */
    public static final void updateActorAnimations() {
        for (int i = activeHead; i >= 0; i = nextCursor) {
            nextCursor = nextActor[i];
            actors[i].updateAnimation();
        }
    }

    /**
     * In mode 2, if 18 frames pass without a confirm, bit 0x4000 (which is 16384) is set in the
     * key state, and the check below then acts as if confirm was pressed. Confirm either closes
     * the dialog and returns to the script screen, or shows the next page in the colour the last
     * page ended with.
     */
    private static void updateDialog() {
        updateActorAnimations();
        if (!DebugMenu.windowReady) {
            return;
        }
        switch (dialogMode) {
            case 2:
                if (InputKeys.isPressed(16384)) {
                    autoPressTimer = 0;
                    break;
                }
                autoPressTimer++;
                if (autoPressTimer > 18) {
                    autoPressTimer = 0;
                    InputKeys.keyState |= 0x4000;
                }
                break;
            default:
                break;
        }
        if (InputKeys.isPressed(16384)) {
            if (textEnd == dialogText.length()) {
                DebugMenu.dismissWindow(DebugMenu.mainWindow);
                setScreen(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = lastColor;
            }
            InputKeys.clear();
        }
    }

    /**
     * Align 0 draws the portrait as it is; any other align mirrors it and adds an arrow image that
     * jitters by a small random amount. Mode 1 shows text only, and mode 2 draws no dialog at all,
     * only the world.
     */
    private static void drawDialog(Graphics g) {
        drawWorld(g);
        switch (dialogMode) {
            case 0:
            case 3:
                if (dialogAlign == 0) {
                    if (DebugMenu.windowReady) {
                        if (actorCard != null) {
                            drawPortrait(g, actorCard);
                        }
                        drawDialogText(g, 2, -1, textRect, -1);
                        return;
                    }
                    break;
                }
                if (DebugMenu.windowReady) {
                    if (actorCard != null) {
                        actorCard.mirror = -1;
                        drawPortrait(g, actorCard);
                    }
                    drawDialogText(g, 2, -1, textRect, -1);
                    g.drawImage(arrowImage, 236, 312 - DialogUtil.randomInt(1, 3), 40);
                    return;
                }
                break;
            case 1:
                if (DebugMenu.windowReady) {
                    drawDialogText(g, 2, -1, textRect, -1);
                }
                break;
            case 2:
                return;
            default:
                break;
        }
    }

    /**
     * Same character loop as drawListText, inset 4 pixels inside the box. Sign kind 1 also
     * switches to style 3 and sets dialogTarget's expression to the argument minus 1.
     * highlightLine greater than 0 fills a red bar behind that line. The final colour is kept in
     * lastColor so the next page can continue in it.
     */
    public static final void drawDialogText(Graphics g, int maxLines, int highlightLine, int[] rect, int outlineColor) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lines = 0;
        if (highlightLine > 0) {
            g.setColor(16711680);
            g.fillRect(x, y + highlightLine * FontSet.lineHeight, rect[3], FontSet.lineHeight);
        }
        g.setColor(textColor);
        g.setFont(FontSet.primary);
        for (int pos = textStart; pos < textEnd; pos++) {
            boolean newLine = false;
            int offset = 0;
            int sign = 0;
            // apply the first text sign registered at this position
            while (sign < dialogSigns.length / 3) {
                if (pos != dialogSigns[offset + 0]) {
                    offset += 3;
                    sign++;
                    continue;
                }
                switch (dialogSigns[offset + 1]) {
                    case 0:
                        newLine = true;
                        break;
                    case 1:
                        g.setColor(getSignColor(3));
                        if (dialogTarget != null) {
                            dialogTarget.setExpression(dialogSigns[offset + 2] - 1);
                        }
                        break;
                    case 2: {
                        short style = dialogSigns[offset + 2];
                        g.setColor(getSignColor(style));
                        g.setFont(getSignFont(style));
                        break;
                    }
                    case 3:
                        g.setColor(getSignColor(0));
                        g.setFont(getSignFont(0));
                        break;
                    default:
                        System.out.println("matchDialogSign():no match the dialog text sign = " + dialogSigns[sign + 1]);
                        break;
                }
                break;
            }
            char ch = dialogText.charAt(pos);
            if (newLine || x + g.getFont().charWidth(ch) > rect[1] + rect[3]) {
                lines++;
                x = rect[1] + 4;
                y += FontSet.lineHeight;
                if (lines >= maxLines) {
                    textEnd = pos;
                    continue;
                }
            }
            lastColor = g.getColor();
            if (outlineColor >= 0) {
                g.setColor(outlineColor);
                g.drawChar(ch, x + 1, y, 20);
                g.drawChar(ch, x - 1, y, 20);
                g.drawChar(ch, x, y + 1, 20);
                g.drawChar(ch, x, y - 1, 20);
            }
            g.setColor(lastColor);
            g.drawChar(ch, x, y, 20);
            x += g.getFont().charWidth(ch);
            if (pos == dialogText.length() - 1) {
                textEnd = dialogText.length();
            }
        }
        lastColor = g.getColor();
    }

    /**
     * Column 1 of the style row picks one of three fonts; any other value falls back to the
     * primary font.
     */
    public static final Font getSignFont(int style) {
        switch (Resources.textStyles[style][1]) {
            case 0:
                return FontSet.primary;
            case 1:
                return FontSet.secondary;
            case 2:
                return FontSet.tertiary;
            default:
                return FontSet.primary;
        }
    }

    /**
     * Column 0 of the style row indexes FontSet.colors; index 0 is fixed to white instead.
     */
    public static final int getSignColor(int style) {
        short colorIndex = Resources.textStyles[style][0];
        switch (colorIndex) {
            case 0:
                return 16777215;
            default:
                return FontSet.colors[colorIndex];
        }
    }

    /**
     * Index 0 gives 20, which is TOP|LEFT; other values come from FontSet.anchors.
     */
    public static final int getSignAnchor(int index) {
        switch (index) {
            case 0:
                return 20;
            default:
                return FontSet.anchors[index];
        }
    }

    /**
     * Steps and draws the sprite, then reports flag 4, the flag updateMenu and drawEffects also
     * wait on; a null sprite reports false.
     */
    public static final boolean drawSpriteOnce(Graphics g, Sprite sprite) {
        if (sprite == null) {
            return false;
        }
        sprite.update();
        sprite.draw(g, null);
        return sprite.hasFlag(4);
    }

    /**
     * The animation image set is activated even when the sprite is null; unlike drawSpriteOnce,
     * this draws first and then advances.
     */
    public static final void drawPortrait(Graphics g, Sprite sprite) {
        ImageLoader.activate(Resources.animationImages);
        if (sprite == null) {
            return;
        }
        sprite.draw(g, null);
        sprite.update();
    }

    /**
     * Marks the script as not running and drops keys when another screen takes over.
     */
    private static void exitScriptScreen() {
        QuestList.active = false;
        InputKeys.clear();
    }

    private static void updateScriptScreen() {
        QuestList.update();
    }

    private static void drawScriptScreen(Graphics g) {
        drawWorld(g);
    }

    /**
     * Opens the detail window and the list window for the chosen quest set, selects the first
     * quest and starts the detail text just below the top of its box, so it scrolls up into view.
     */
    private static void enterQuestScreen() {
        InputKeys.clear();
        questSet = QuestSet.sets[questIndex - 1];
        questPageStart = 0;
        questPageOffset = 0;
        DebugMenu.mainWindow = DebugMenu.openWindow(questDetailRect[1], questDetailRect[2], questDetailRect[3], questDetailRect[4], 6, DebugMenu.borderColor, 3);
        questScrollY = questDetailRect[4];
        DebugMenu.subWindow = DebugMenu.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, DebugMenu.borderColor, 3);
    }

    private static void exitQuestScreen() {
        InputKeys.clear();
        DebugMenu.closeWindow(DebugMenu.mainWindow);
        DebugMenu.closeWindow(DebugMenu.subWindow);
    }

    /**
     * Only one state is handled per frame, in this order: accept popup, pending reward, shown
     * reward, accepted notice, done notice, yes/no question, and the list itself. Closing a popup
     * reopens both windows, since they were closed when the popup opened. Completing a quest is
     * done only after the reward text has been dismissed.
     */
    private static void updateQuestScreen() {
        if (questRewardOpen) {
            if (InputKeys.isPressed(16384)) {
                questRewardOpen = false;
                DebugMenu.closeWindow(DebugMenu.popupWindow);
                DebugMenu.mainWindow = DebugMenu.openWindow(questDetailRect[1], questDetailRect[2], questDetailRect[3], questDetailRect[4], 6, DebugMenu.borderColor, 3);
                DebugMenu.subWindow = DebugMenu.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, DebugMenu.borderColor, 3);
            }
        } else if (questRewardPending) {
            if (InputKeys.isPressed(16384)) {
                questRewardPending = false;
                questRewardShown = true;
            }
        } else if (questRewardShown) {
            if (InputKeys.isPressed(16384)) {
                questRewardShown = false;
                DebugMenu.closeWindow(DebugMenu.popupWindow);
                DebugMenu.mainWindow = DebugMenu.openWindow(questDetailRect[1], questDetailRect[2], questDetailRect[3], questDetailRect[4], 6, DebugMenu.borderColor, 3);
                DebugMenu.subWindow = DebugMenu.openWindow(questListRect[1], questListRect[2], questListRect[3], questListRect[4], 6, DebugMenu.borderColor, 3);
                QuestList.completeQuest(questSet.questIds[questPageStart + questPageOffset]);
            }
        } else if (questAcceptedShown) {
            if (InputKeys.isPressed(16384)) {
                questAcceptedShown = false;
            }
        } else if (questDoneShown) {
            if (InputKeys.isPressed(16384)) {
                questDoneShown = false;
            }
        } else if (questChoiceOpen) {
            // Key 1 picks the first answer and key 2 the second; on confirm, the first answer sets
            // the quest's status to 1 and shows its accept text, while the second just closes the
            // question.
            if (InputKeys.isPressed(1)) {
                questChoice = 0;
            }
            if (InputKeys.isPressed(2)) {
                questChoice = 1;
            }
            if (InputKeys.isPressed(16384)) {
                switch (questChoice) {
                    case 0:
                        QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]].status = 1;
                        questChoiceOpen = false;
                        questChoice = 0;
                        questRewardOpen = true;
                        DebugMenu.closeWindow(DebugMenu.mainWindow);
                        DebugMenu.closeWindow(DebugMenu.subWindow);
                        DebugMenu.popupWindow = DebugMenu.openWindow(rewardRect[1], rewardRect[2], rewardRect[3], rewardRect[4], 6, DebugMenu.borderColor, 3);
                        break;
                    case 1:
                        questChoiceOpen = false;
                        questChoice = 0;
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Three rows are visible: the highlight moves inside them first and then the window
            // scrolls. For example, with 5 quests, start 0 and offset 2, pressing down gives start
            // 1 and offset 2, which selects quest 3. Moving also hides any status notice.
            if (InputKeys.isPressed(1)) {
                questDoneShown = false;
                questAcceptedShown = false;
                if (questPageOffset == 0) {
                    if (questPageStart != 0) {
                        --questPageStart;
                    }
                } else {
                    --questPageOffset;
                }
            } else if (InputKeys.isPressed(2)) {
                questDoneShown = false;
                questAcceptedShown = false;
                if (questPageStart + questPageOffset + 1 < questSet.count) {
                    if (questPageOffset < 2) {
                        ++questPageOffset;
                    } else {
                        ++questPageStart;
                    }
                }
            }
            // Confirm acts on the selected quest's status: 0 asks whether to accept, 99 becomes
            // 100 and begins the reward popups, 100 shows the done notice, and anything else shows
            // the accepted notice.
            if (InputKeys.isPressed(16384)) {
                if (QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]].status == 0) {
                    questChoiceOpen = true;
                } else if (QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]].status == 99) {
                    QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]].status = 100;
                    questRewardPending = true;
                    DebugMenu.closeWindow(DebugMenu.mainWindow);
                    DebugMenu.closeWindow(DebugMenu.subWindow);
                    DebugMenu.popupWindow = DebugMenu.openWindow(rewardRect[1], rewardRect[2], rewardRect[3], rewardRect[4], 6, DebugMenu.borderColor, 3);
                } else if (QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]].status == 100) {
                    questDoneShown = true;
                } else {
                    questAcceptedShown = true;
                }
            }
            if (InputKeys.isPressed(8192)) {
                setScreen(16);
            }
        }
    }

    /**
     * Each reward popup draws its text in a yellow box; when no popup is open, the list and the
     * scrolling detail are drawn instead.
     */
    private static void drawQuestScreen(Graphics g) {
        drawWorld(g);
        if (DebugMenu.windowReady) {
            if (questRewardOpen) {
                g.setColor(0xFF0000);
                drawTextBox(g, QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]].acceptText, rewardRect, 0xFFFF00, 0xFFFF00, false);
            } else if (questRewardPending) {
                g.setColor(0xFF0000);
                drawTextBox(g, QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]].finishText, rewardRect, 0xFFFF00, 0xFFFF00, false);
            } else if (questRewardShown) {
                g.setColor(0xFF0000);
                drawTextBox(g, "Khen th\u01b0\u1edfng:" + getQuestText(questSet.questIds[questPageStart + questPageOffset]), rewardRect, 0xFFFF00, 0xFFFF00, false);
            } else {
                drawQuestList(g, questListRect, 0xFFFFFF, 0x00FFFF);
                drawQuestDetail(g, questDetailRect, 0xFFFFFF, 0x00FFFF);
            }
        }
    }

    /**
     * -32768 (Short.MIN_VALUE) marks an absent field. Up to two stat bonuses, then a skill count
     * and an item count are joined with commas; a bonus type not in the switch adds no text.
     * Skill.create with kind 1 names the skill and with kind 0 names the item.
     */
    public static final String getQuestText(int templateIndex) {
        QuestTemplates tpl = QuestTemplates.all[templateIndex];
        String line = "";
        if (tpl.bonusType1 != -32768) {
            switch (tpl.bonusType1) {
                case 4:
                    line = line + "T\u1ea5n c\u00f4ng \u0111i\u1ec7n +" + tpl.bonusValue1;
                    break;
                case 5:
                    line = line + "Ph\u00f2ng th\u1ee7 +" + tpl.bonusValue1;
                    break;
                case 3:
                    line = line + "Ph\u00e9p thu\u1eadt + t\u1ed1i \u0111a" + tpl.bonusValue1;
                    break;
                case 1:
                    line = line + "T\u1ed1i \u0111a cu\u1ed9c s\u1ed1ng +" + tpl.bonusValue1;
                    break;
                case 19:
                    line = line + "C\u1ea5p +" + tpl.bonusValue1;
                    break;
                case 35:
                    line = line + "EXP +" + tpl.bonusValue1;
                    break;
                case 14:
                    line = line + "Ti\u1ec1n +" + tpl.bonusValue1;
                    break;
                default:
                    break;
            }
        }
        if (tpl.bonusType2 != -32768) {
            if (line != "") {
                line = line + ",";
            }
            switch (tpl.bonusType2) {
                case 4:
                    line = line + "T\u1ea5n c\u00f4ng \u0111i\u1ec7n +" + tpl.bonusValue2;
                    break;
                case 5:
                    line = line + "Ph\u00f2ng th\u1ee7 +" + tpl.bonusValue2;
                    break;
                case 3:
                    line = line + "Ph\u00e9p thu\u1eadt + t\u1ed1i \u0111a" + tpl.bonusValue2;
                    break;
                case 1:
                    line = line + "T\u1ed1i \u0111a cu\u1ed9c s\u1ed1ng +" + tpl.bonusValue2;
                    break;
                case 19:
                    line = line + "C\u1ea5p +" + tpl.bonusValue2;
                    break;
                case 35:
                    line = line + "EXP +" + tpl.bonusValue2;
                    break;
                case 14:
                    line = line + "Ti\u1ec1n +" + tpl.bonusValue2;
                    break;
                default:
                    break;
            }
        }
        if (tpl.skillId != -32768) {
            if (line != "") {
                line = line + ",";
            }
            Skill skill = Skill.create((short) 1, tpl.skillId);
            line = line + skill.getName() + "x" + tpl.skillCount;
        }
        if (tpl.itemId != -32768) {
            if (line != "") {
                line = line + ",";
            }
            Skill item = Skill.create((short) 0, tpl.itemId);
            line = line + item.getName() + "x" + tpl.itemCount;
        }
        return line;
    }

    /**
     * Shows up to three quests 20 pixels apart and stops early when the set runs out. Numbers are
     * 1-based across the whole set. The selected row uses selectedColor, quests with status 100
     * are grey, and the rest use normalColor.
     */
    public static final void drawQuestList(Graphics g, int[] rect, int selectedColor, int normalColor) {
        for (int i = 0; i < 3; ++i) {
            String line;
            if (questPageStart + i >= questSet.count) {
                return;
            }
            QuestTemplates tpl = QuestTemplates.all[questSet.questIds[questPageStart + i]];
            if (tpl.kind == 0) {
                line = questPageStart + i + 1 + "." + "D\u00f2ng ch\u00ednh:" + tpl.title;
            } else {
                line = questPageStart + i + 1 + "." + "Gia h\u1ea1n:" + tpl.title;
            }
            if (questPageOffset == i) {
                g.setColor(selectedColor);
                g.drawString(line, rect[1], rect[2] + i * 20, 0);
            } else if (tpl.status == 100) {
                g.setColor(125, 125, 125);
                g.drawString(line, rect[1], rect[2] + i * 20, 0);
            } else {
                g.setColor(normalColor);
                g.drawString(line, rect[1], rect[2] + i * 20, 0);
            }
        }
    }

    /**
     * Notices and the yes/no question replace the detail. Otherwise the description, status and
     * rewards are joined with '|' so drawWrappedText breaks lines there. The text moves up 2
     * pixels per frame and jumps back to the box height once it has scrolled past its full height:
     * 110 pixels of text reset when questScrollY drops below -110, about 96 frames after starting
     * at 80.
     */
    public static final void drawQuestDetail(Graphics g, int[] rect, int selectedColor, int normalColor) {
        if (questAcceptedShown) {
            g.setColor(normalColor);
            g.drawString("B\u1ea1n \u0111\u00e3 ch\u1ea5p nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0y!", rect[1], rect[2], 0);
        } else if (questDoneShown) {
            g.setColor(normalColor);
            g.drawString("B\u1ea1n \u0111\u00e3 ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 n\u00e0y!", rect[1], rect[2], 0);
        } else if (questChoiceOpen) {
            g.setColor(normalColor);
            g.drawString(questPrompt, rect[1], rect[2], 0);
            switch (questChoice) {
                case 0:
                    g.setColor(selectedColor);
                    g.drawString("C\u00f3", rect[1], rect[2] + 20, 0);
                    g.setColor(normalColor);
                    g.drawString("Kh\u00f4ng c\u00f3", rect[1], rect[2] + 40, 0);
                    break;
                case 1:
                    g.setColor(normalColor);
                    g.drawString("C\u00f3", rect[1], rect[2] + 20, 0);
                    g.setColor(selectedColor);
                    g.drawString("Kh\u00f4ng c\u00f3", rect[1], rect[2] + 40, 0);
                    break;
                default:
                    break;
            }
        } else {
            QuestTemplates tpl = QuestTemplates.all[questSet.questIds[questPageStart + questPageOffset]];
            String status = "";
            switch (tpl.status) {
                case 0:
                    status = "Kh\u00f4ng ch\u1ea5p nh\u1eadn";
                    break;
                case 1:
                    status = "Ch\u01b0a xong";
                    break;
                case 99:
                    status = "\u0110\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n th\u00e0nh, \u0111\u00e3 kh\u00f4ng g\u1eedi";
                    break;
                case 100:
                    status = "Ho\u00e0n th\u00e0nh";
                    break;
                default:
                    break;
            }
            String header = tpl.description + "|" + "Nhi\u1ec7m v\u1ee5 T\u00ecnh tr\u1ea1ng:" + status;
            String text = header + "| C\u00f4ng t\u00e1c khen th\u01b0\u1edfng: |" + getQuestText(questSet.questIds[questPageStart + questPageOffset]);
            g.setColor(normalColor);
            questScrollY -= 2;
            int endY = drawWrappedText(g, text, questScrollY, rect, 20);
            if (-questScrollY > endY - rect[2]) {
                questScrollY = rect[4];
            }
        }
    }

    // Splits the text at '|' or when the line gets too wide; returns the y below the last line.
    public static final int drawWrappedText(Graphics g, String text, int startY, int[] rect, int align) {
        // Width is summed character by character. When it passes maxWidth, i is stepped back so
        // the character that overflowed begins the next line. Each line is clipped to the box,
        // then the clip is reset to the full 240x320 screen. Align 17 centres a line and 20 puts
        // it at the left; any other value draws nothing but still moves y down. Lines are one font
        // height plus 2 apart. Empty text returns 0.
        int currentWidth = 0;
        String chunk = null;
        int start = 0;
        int x = rect[1];
        int y = rect[2];
        int maxWidth = rect[3];
        int endY = 0;
        for (int i = 0; i < text.length(); ++i) {
            currentWidth += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '|') {
                chunk = text.substring(start, i);
                start = i + 1;
                currentWidth = 0;
            } else if (currentWidth > maxWidth) {
                i--;
                chunk = text.substring(start, i + 1);
                currentWidth = 0;
                start = i + 1;
            } else if (i == text.length() - 1) {
                chunk = text.substring(start, i + 1);
                currentWidth = 0;
            }
            if (chunk != null) {
                g.setClip(rect[1], rect[2], rect[3], rect[4]);
                switch (align) {
                    case 17:
                        x = rect[1] + rect[3] / 2;
                        g.drawString(chunk, x, y + startY, align);
                        break;
                    case 20:
                        g.drawString(chunk, x, y + startY, align);
                        break;
                    default:
                        break;
                }
                endY = y += g.getFont().getHeight() + 2;
                chunk = null;
                g.setClip(0, 0, 240, 320);
            }
        }
        return endY;
    }

    // Lines break when they get too wide or at a '#'.
    public static final void drawTextBox(Graphics g, String text, int[] rect, int color, int outlineColor, boolean outlined) {
        // The font is fixed here: face 0, style 0, size 8, which is system, plain and small in
        // MIDP.
        textBoxFont = Font.getFont(0, 0, 8);
        int lineStart = 0;
        int lineEnd = 0;
        int lineHeight = textBoxFont.getHeight();
        int left = rect[1];
        int maxWidth = rect[3];
        int top = rect[2];
        int textX = left + 2;
        g.setClip(rect[1], rect[2], rect[3], rect[4]);
        g.setFont(textBoxFont);
        g.setColor(color);
        boolean done = false;
        boolean hashBreak = false;
        int lineIndex = 0;
        while (!done) {
            // Each line grows one character at a time until it reaches the box width minus 4, runs
            // past the end of the text (which ends the outer loop), or meets a '#'.
            while (textBoxFont.stringWidth(text.substring(lineStart, lineEnd)) < maxWidth - 4) {
                lineEnd++;
                if (lineEnd > text.length()) {
                    done = true;
                    break;
                }
                if (lineEnd < text.length() && text.charAt(lineEnd) == '#') {
                    hashBreak = true;
                    break;
                }
            }
            // On a width overflow the last character is handed back to the next line; on a '#' the
            // line already stops in front of it, and the later increment skips the '#' so it is
            // never drawn.
            if (!hashBreak) {
                lineEnd--;
            }
            if (outlined) {
                drawOutlinedText(g, text.substring(lineStart, lineEnd), textX, top + lineIndex * lineHeight + 2, color, outlineColor, 0);
            } else {
                g.drawString(text.substring(lineStart, lineEnd), textX, top + lineIndex * lineHeight + 2, 20);
            }
            if (hashBreak) {
                lineEnd++;
            }
            lineStart = lineEnd;
            lineIndex++;
            hashBreak = false;
        }
    }

    /**
     * The four shifted copies use the first colour and the centred copy on top uses the second.
     */
    static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int bgColor, int anchor) {
        g.setColor(color);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(bgColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Widths over 250 are cut to 242. The box is centred on (120, 160), and lines are wrapped to
     * its width minus 12. For example, width 200 gives x 20; three lines with a 16-pixel line
     * height give height 68 and y 126.
     */
    public static final void showMessage(byte type, String message, short width) {
        if (width > 250) {
            width = 242;
        }
        messageVisible = true;
        messageText = message;
        messageType = type;
        messageTimer = 0;
        textLines = null;
        messageRect[0] = (short) (120 - width / 2);
        messageRect[2] = width;
        textLines = DialogUtil.wrapText(message, FontSet.primary, messageRect[2] - 12);
        messageRect[3] = (short) (textLines.length * FontSet.lineHeight + 20);
        messageRect[1] = (short) (160 - messageRect[3] / 2);
    }

    /**
     * Also frees textLines, which showMessage overwrote.
     */
    public static final void hideMessage() {
        textLines = null;
        messageVisible = false;
        messageText = null;
        messageType = -1;
    }

    /**
     * Type 1 uses a box with translucent ARGB fill 0x90000000 and text in 0x00FFFF00. Type 2 uses
     * ARGB 0x40000000, and its box is drawn while messageTimer is at or below 5. The lines are
     * centred with HCENTER|TOP starting 10 pixels below the box top.
     */
    private static final void drawMessage(Graphics g) {
        if (messageText != null && messageType != -1) {
            int textColor = 0;
            switch (messageType) {
                case 1:
                    TextRenderer.drawBox(g, messageRect, -1879048192, 0x00FFFF00);
                    textColor = 0x00FFFF00;
                    break;
                case 2:
                    if (messageTimer <= 5) {
                        TextRenderer.drawBox(g, messageRect, 1073741824, 11265340);
                    }
                    textColor = 11265340;
                    break;
                default:
                    break;
            }
            DialogUtil.drawLines(textLines, 120, messageRect[1] + 10, textColor, -1, 17);
        }
    }

    /**
     * Type 1 counts frames only on the play screen and hides after 31; it returns false, so paint
     * keeps running the screen and draws the message on top. Type 2 returns true, which makes
     * paint draw only the message until any key clears it.
     */
    private static final boolean updateMessage() {
        switch (messageType) {
            case 1:
                if (currentScreen == 4) {
                    if (messageTimer <= 30) {
                        messageTimer++;
                    }
                }
                if (messageTimer > 30) {
                    hideMessage();
                }
                return false;
            case 2:
                if (InputKeys.anyPressed()) {
                    InputKeys.clear();
                    hideMessage();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Confirm deletes both record stores and ignores store errors, such as a store that does not
     * exist yet, writes a fresh RL store, and starts the menu outro that leads into a new game.
     * Back only closes the warning.
     */
    private static void updateDeleteSave() {
        if (InputKeys.isPressed(20480)) {
            try {
                RecordStore.deleteRecordStore("CL_GAME_TL");
                RecordStore.deleteRecordStore("CL_GAME_RL");
            } catch (RecordStoreException ignored) {
            }
            SaveStore.save("CL_GAME_RL", 1);
            saveWarning = false;
            currentMenu.setMode(2);
        } else if (InputKeys.isPressed(8192)) {
            saveWarning = false;
        }
    }

    /**
     * Loads the single resource animation resIndex from /bin/res.bin into its own tables and sets
     * up paging for the chosen text, inside a 240x55 box at y 260 with white as the starting
     * colour.
     */
    public static final void enterStageScene() {
        dialogText = QuestList.texts[textIndex];
        dialogSigns = QuestList.textSigns[textIndex];
        textStart = 0;
        textEnd = dialogText.length();
        lastColor = 0xFFFFFF;
        textRect = new int[]{0, 0, 260, 240, 55};
        ImageLoader.load("/bin/res.bin", new int[]{resIndex}, Resources.resAnimations, Resources.resImages);
        resSprite = new Sprite(Resources.resAnimations[resIndex]);
        resSprite.setAction(resFrame);
    }

    /**
     * Must unload the same index that enterStageScene loaded, so resIndex must not change while
     * the scene is open.
     */
    public static final void exitStageScene() {
        resSprite = null;
        ImageLoader.unload(new int[]{resIndex}, Resources.resAnimations, Resources.resImages);
    }

    /**
     * The resource image set is made active for the picture and the animation set is made active
     * again at the end, because later world drawing expects it.
     */
    public static final void drawStageScene(Graphics g) {
        fillScreen(g, 0);
        ImageLoader.activate(Resources.resImages);
        resSprite.x = 120;
        resSprite.y = 160;
        resSprite.draw(g, null);
        resSprite.update();
        drawStageScreen(g);
        ImageLoader.activate(Resources.animationImages);
    }

    /**
     * Three lines per page, no highlight, no outline.
     */
    private static void drawStageScreen(Graphics g) {
        drawDialogText(g, 3, -1, textRect, -1);
    }

    /**
     * Same paging as updateDialog: confirm on the last page goes to the script screen 16,
     * otherwise it shows the next page.
     */
    public static final void updateStageScene() {
        if (InputKeys.isPressed(16384)) {
            if (textEnd == dialogText.length()) {
                DebugMenu.dismissWindow(DebugMenu.mainWindow);
                setScreen(16);
            } else {
                textStart = textEnd;
                textEnd = dialogText.length();
                textColor = lastColor;
            }
            InputKeys.clear();
        }
    }

    /**
     * Finds the actor's type in the stage data, then the animation for that type, and places a
     * sprite in the first empty effect slot. There is only one slot, so a call while it is busy
     * does nothing.
     */
    public static final void loadActorIcon(int actorIndex) {
        short type = Resources.actorData[0 + Resources.actorOffsets[actorIndex]];
        short animId = Resources.typeAnimations[type];
        for (int i = 0; i < 1; ++i) {
            if (effectSprites[i] != null) {
                continue;
            }
            effectSprites[i] = new Sprite(Resources.animations[animId]);
            break;
        }
    }

    /**
     * The effect is drawn at the screen centre in world coordinates and cleared once its sprite
     * sets flag 4, which frees the slot for loadActorIcon.
     */
    private static void drawEffects(Graphics g) {
        for (int i = 0; i < 1; ++i) {
            if (effectSprites[i] == null) {
                continue;
            }
            effectSprites[i].setPosition(Camera.camX + 120, Camera.camY + 160);
            effectSprites[i].draw(g, null);
            effectSprites[i].update();
            if (!effectSprites[i].hasFlag(4)) {
                continue;
            }
            effectSprites[i].clearFlag(4);
            effectSprites[i] = null;
        }
    }

    /**
     * Only selects the actor and returns to the play screen; questOverlay is what makes the card
     * show.
     */
    public static final void setDialogActor(Actor actor) {
        dialogActor = actor;
        setScreen(4);
    }

    /**
     * params layout: [2] is the step count, step i keeps its text id at i*3+4 and its key mask at
     * i*3+5, and [3] is the closing text id; attributes[0] is the current step. The prompt blinks
     * every six frames. After the last step, the closing text stays while blinkTimer is 15 or less
     * and params[3] is above 0, and then the card closes.
     */
    public final void drawDialogCard(Graphics g) {
        DialogUtil.fillRect(g, 0, 270, 240, FontSet.lineHeight + 10, -1409286144);
        if (dialogActor.attributes[0] < dialogActor.params[2]) {
            if (blinkTimer++ > 5) {
                blinkTimer = 0;
                blinkColor = blinkColor == 3143407 ? -1 : 3143407;
            }
            int paramIndex = dialogActor.attributes[0] * 3 + 4 + 0;
            FontRenderer.drawString(g, textTable[dialogActor.params[paramIndex]], 120, 275, 17, blinkColor);
        } else {
            if (blinkTimer++ <= 15 && dialogActor.params[3] > 0) {
                FontRenderer.drawString(g, textTable[dialogActor.params[3]], 120, 275, 17, blinkColor);
            } else {
                endDialog();
            }
        }
    }

    /**
     * Returns true when the key counts, and false for a key the current step does not want. Each
     * matching press clears its bits from that step's mask; once the mask is empty the step
     * advances. For example, mask 0x30: pressing 0x10 leaves 0x20, and pressing 0x20 then moves to
     * the next step. Reaching params[2] sets attributes[2] to 1, after which every key passes.
     */
    public final boolean consumeDialogKey(int key) {
        if (dialogActor.attributes[2] == 1) {
            return true;
        }
        int index = dialogActor.attributes[0] * 3 + 4 + 1;
        if ((key & dialogActor.params[index]) == 0) {
            return false;
        }
        dialogActor.params[index] &= ~key;
        if (dialogActor.params[index] == 0) {
            dialogActor.attributes[0]++;
            if (dialogActor.attributes[0] == dialogActor.params[2]) {
                dialogActor.attributes[2] = 1;
            }
        }
        return true;
    }

    /**
     * Removes the card actor, hides the card and hands control back to the script screen.
     */
    public static final void endDialog() {
        dialogActor.remove(false);
        questOverlay = false;
        setScreen(16);
    }

    /**
     * Puts the animation image set back as the active one when leaving the title screen.
     */
    private static void exitTitleScene() {
        ImageLoader.activate(Resources.animationImages);
    }

    private void updateTitleKeys() {
        PayManager.handleKey(lastKey);
    }

    private void drawTitleScene(Graphics g) {
        tileMap.draw(g, Camera.camX, Camera.camY);
        PayManager.draw(g, payX, payY);
    }

    /**
     * Window height is the item count times (line height + 5) plus 10, centred vertically. With
     * two items and a line height of 16, pauseY = (320 - 42 - 20) / 2 = 129.
     */
    public static final void enterPauseMenu() {
        exitConfirm = false;
        menuCursor = 0;
        pauseX = 60;
        pauseY = (320 - pauseItems.length * (FontSet.lineHeight + 5) - 20) / 2;
        DebugMenu.mainWindow = DebugMenu.openWindow(pauseX, pauseY, 120, pauseItems.length * (FontSet.lineHeight + 5) + 10, 1, -1879048192, 3);
    }

    public static final void exitPauseMenu() {
        exitConfirm = false;
        DebugMenu.dismissWindow(DebugMenu.mainWindow);
    }

    /**
     * Confirm on item 0 resumes play and on item 1 asks for confirmation; back resumes play.
     * Confirming the question starts a new game from stage 0.
     */
    public static final void updatePauseMenu() {
        if (exitConfirm) {
            if (InputKeys.isPressed(20480)) {
                resetGame();
            } else if (InputKeys.isPressed(8192)) {
                exitConfirm = false;
            }
        } else {
            menuCursor = moveMenuCursor(pauseItems, menuCursor);
            if (InputKeys.isPressed(20480)) {
                switch (menuCursor) {
                    case 0:
                        setScreen(4);
                        break;
                    case 1:
                        exitConfirm = true;
                        break;
                    default:
                        break;
                }
            } else if (InputKeys.isPressed(8192)) {
                setScreen(4);
            }
        }
    }

    /**
     * The confirmation replaces the whole screen; otherwise items are drawn over the world once
     * the window is ready, with the selected item in a different colour.
     */
    public static final void drawPauseMenu(Graphics g) {
        if (exitConfirm) {
            fillScreen(g, 0);
            DialogUtil.drawText(g, "Quay tr\u1edf l\u1ea1i menu ch\u00ednh?", 120, 160, 33, 14089984, -1);
            drawSoftKeys(g, "OK", "Tr\u1edf l\u1ea1i", 14089984, 0);
        } else {
            drawWorld(g);
            g.setClip(0, 0, 240, 320);
            if (DebugMenu.windowReady) {
                int color = 0;
                for (int i = 0; i < pauseItems.length; ++i) {
                    color = menuCursor == i ? 65292 : 16764672;
                    DialogUtil.drawText(g, pauseItems[i], 120, pauseY + 6 + i * (FontSet.lineHeight + 5), 17, color, 0);
                }
            }
        }
    }

    /**
     * Left label at the bottom-left (TOP|LEFT) and right label at the bottom-right (TOP|RIGHT),
     * one line height above the bottom; a null label is skipped.
     */
    public static final void drawSoftKeys(Graphics g, String leftText, String rightText, int textColor, int shadowColor) {
        g.setClip(0, 0, 240, 320);
        if (leftText != null) {
            DialogUtil.drawText(g, leftText, 0, 320 - FontSet.lineHeight, 20, textColor, shadowColor);
        }
        if (rightText != null) {
            DialogUtil.drawText(g, rightText, 240, 320 - FontSet.lineHeight, 24, textColor, shadowColor);
        }
    }

    /**
     * Starts at the current view centre, camera plus half the 240x320 screen, in 8.8 fixed point.
     * The step vector is cameraScale long, pointing at the target. The step count is the
     * DialogUtil.distance of the pixel deltas divided by the pixel speed; a distance of 500 at 5
     * pixels per step gives 100 frames. A non-positive scale is reset before the division.
     */
    private static void initCamera() {
        panX = Camera.camX + 120 << 8;
        panY = Camera.camY + 160 << 8;
        int angle = DialogUtil.angleTo(panTargetX - panX, panTargetY - panY);
        panStepX = DialogUtil.cosScaled(cameraScale, angle);
        panStepY = DialogUtil.sinScaled(cameraScale, angle);
        if (cameraScale <= 0) {
            cameraScale = 5 << 8;
        }
        panSteps = DialogUtil.distance(Math.abs(panX - panTargetX) >> 8, Math.abs(panY - panTargetY) >> 8) / (cameraScale >> 8);
    }

    /**
     * Each frame moves one step and runs updateFrame, which on screen 17 updates the camera
     * without following the player; once the steps are used up, control returns to the script
     * screen.
     */
    private void updateCameraPan() {
        if (panSteps == 0) {
            setScreen(16);
        } else {
            --panSteps;
            panX += panStepX;
            panY += panStepY;
            Camera.setCenter(panX >> 8, panY >> 8);
            updateFrame();
        }
    }

    private void drawCameraPan(Graphics g) {
        drawWorld(g);
    }

    /**
     * Order matters: the pool is rebuilt first, then every stage actor starts inactive with a grid
     * mask built from its box, then actor 0 is activated and enters the scene before the camera is
     * placed. updateActorLinks at the end activates whatever the camera can see.
     */
    public static final void loadStage() {
        initActorPool();
        resetActorPool();
        for (int itemIdx = 0; itemIdx < Resources.actorCount; ++itemIdx) {
            actorSlots[itemIdx] = -1;
            readActorBox(itemIdx, Actor.boxA);
            actorMasks[itemIdx] = computeTileMask(Actor.boxA);
        }
        Actor.globalCounter = 0;
        Camera.bounded = false;
        DebugMenu.reset();
        activateActor(0, true);
        player.enterScene();
        QuestList.active = false;
        player.updateCamera();
        Camera.updateCamera(false);
        QuestList.dialogSceneCount = 0;
        QuestList.cutsceneCount = 0;
        firstFrame = true;
        DebugMenu.effectTimer = 0;
        DebugMenu.effectLevel = 0;
        InputKeys.clear();
        Game.reset();
        runGc();
        GameMenu.player = player;
        updateActorLinks();
    }

    /**
     * New game switches to the play screen before loading, continue copies the saved player and
     * position, and advance puts the player at the spawn entrance. Continue and advance both
     * reapply saved states for this stage after loading. The shared tail then places the camera,
     * clears type-2 quest flags, runs stage flag 1's intro action and sets quest flag 73 when item
     * 1 has been bought.
     */
    public static final void startStage() {
        switch (loadMode) {
            case GAME_MODE_NEW:
                setScreen(4);
                loadStage();
                player.resetState();
                break;
            case GAME_MODE_CONTINUE:
                loadStage();
                player.copyFrom(SaveStore.savedPlayer);
                player.posX = SaveStore.savedPlayer.posX;
                player.posY = SaveStore.savedPlayer.posY;
                player.updateCamera();
                Camera.updateCamera(false);
                restoreActorStates(stageId);
                setScreen(4);
                break;
            case GAME_MODE_ADVANCE:
                loadStage();
                player.setPosition(spawnX, spawnY);
                player.placeAtEntrance(player.findEntrance(spawnStage));
                player.performAction(0, -1, true);
                updateActorLinks();
                restoreActorStates(stageId);
                player.updateCamera();
                Camera.updateCamera(false);
                if (spawnFlag) {
                    setScreen(16);
                } else {
                    setScreen(4);
                }
                break;
            default:
                break;
        }
        player.updateCamera();
        Camera.updateCamera(false);
        tileMap.scrollTo(Camera.camX, Camera.camY, firstFrame);
        player.pendingExit = false;
        // Quest flags whose type is 2 are cleared on every stage start, so they last only for one
        // visit.
        for (int i = 0; i < QuestList.flags.length; ++i) {
            if (QuestList.flagTypes[i] != 2) {
                continue;
            }
            QuestList.flags[i] = 0;
        }
        InputKeys.clear();
        Camera.updateCamera(false);
        if (hasFlag((byte) 1)) {
            player.performAction(17, -1, true);
            stageFlagShown = true;
        } else {
            stageFlagShown = false;
        }
        tileMap.prepare();
        if (PayManager.purchased[1]) {
            QuestList.flags[73] = 1;
        }
    }

    /**
     * Spreads the load across frames: 5 unloads the old stage and lists the animations to drop and
     * load, 10 drops them, 15 builds the map, 25 loads the quest script, 59 loads the new
     * animations, 60 makes them active, 80 loads stage resources and scenes. Most other values
     * only run the garbage collector. Step 100 never runs here, because updateLoading calls
     * startStage once progress reaches 100.
     */
    private static int runLoadStep() {
        if (loadProgress == 5) {
            unloadStage(true);
            oldAnimSet = ImageLoader.getUnloadList(loadedStageId);
            newAnimSet = ImageLoader.getLoadList(stageId);
            loadedStageId = stageId;
            runGc();
        } else if (loadProgress == 10) {
            if (oldAnimSet != null) {
                ImageLoader.unload(oldAnimSet, Resources.animations, Resources.animationImages);
                oldAnimSet = null;
            }
            runGc();
        } else if (loadProgress == 15) {
            long memBefore = Runtime.getRuntime().freeMemory();
            MapLoader loader = MapLoader.getInstance();
            loader.load(stageId, "/bin/map.bin");
            tileMap = new Game(loader);
            System.out.println("Map Mem  :" + ((memBefore - Runtime.getRuntime().freeMemory()) / 1023L) + "k");
        } else if (loadProgress == 25) {
            QuestList.loadStage(stageId);
            runGc();
        } else if (loadProgress == 50) {
            Runtime.getRuntime().freeMemory();
        } else if (loadProgress == 59) {
            ImageLoader.load("/bin/animation.bin", newAnimSet, Resources.animations, Resources.animationImages);
        } else if (loadProgress == 60) {
            ImageLoader.activate(Resources.animationImages);
            System.out.println("Animation Mem  :" + ((0L - Runtime.getRuntime().freeMemory()) / 1023L) + "k");
            runGc();
            newAnimSet = null;
        } else if (loadProgress == 80) {
            long memBefore = Runtime.getRuntime().freeMemory();
            resources.loadStage(stageId);
            Game.loadScenes(stageId);
            System.out.println("Scenes+Script Mem  :" + ((memBefore - Runtime.getRuntime().freeMemory()) / 1023L) + "k");
        } else if (loadProgress == 90) {
            runGc();
        } else if (loadProgress != 100) {
            runGc();
        }
        ++loadProgress;
        return loadProgress;
    }

    /**
     * Tests a bit of the current stage's flag mask.
     */
    public static final boolean hasFlag(byte flag) {
        return (Resources.stageFlags & flag) != 0;
    }

    /**
     * Frees per-stage data and resets the run markers to -1 so no group playback survives the
     * stage. keepAnimations is passed to the map release and to releaseAnimations, which frees the
     * animations only when it is true.
     */
    public static final void unloadStage(boolean keepAnimations) {
        questOverlay = false;
        showPlayTime = false;
        Effects.clear();
        Resources.actorData = null;
        Resources.actorOffsets = null;
        actorSlots = null;
        actorMasks = null;
        if (tileMap != null) {
            Game.mapData.release(keepAnimations);
        }
        tileMap = null;
        releaseAnimations(keepAnimations);
        runGc();
        if (player != null) {
            player.releaseResources();
        }
        Resources.runLengths = null;
        Resources.runSizes = null;
        Resources.runActors = null;
        Resources.runData = null;
        activeRunIndex = -1;
        runFrame = -1;
        runActorIndex = -1;
        QuestList.scriptData = null;
        QuestList.scriptStarts = null;
        QuestList.texts = null;
        if (GameMenu.panel != null) {
            GameMenu.panel.release();
            GameMenu.panel = null;
        }
        runGc();
    }

    /**
     * When allowed, frees every loaded animation and its images and drops the map loader cache, so
     * the next stage has to load them all again.
     */
    public static final void releaseAnimations(boolean keepAnimations) {
        if (!keepAnimations) {
            return;
        }
        for (int i = 0; i < Resources.animationCount; ++i) {
            if (Resources.animations[i] == null) {
                continue;
            }
            Resources.animations[i].release();
            Resources.animations[i] = null;
            System.out.println("DEBUG >>\u3000realse animation[" + i + "].");
        }
        for (int i = 0; i < Resources.animationImages.length; ++i) {
            if (Resources.animationImages[i] == null) {
                continue;
            }
            Resources.animationImages[i].release();
            Resources.animationImages[i] = null;
        }
        MapLoader.cache = null;
    }

    /**
     * actorData is a flat short array and each actor's record starts at actorOffsets[index]: field
     * 0 is the type, field 2 the flags, and fields 10 to 13 the box. A negative index gives -1.
     */
    public static final short getActorType(int actorIndex) {
        if (actorIndex < 0) {
            return -1;
        }
        return Resources.actorData[0 + Resources.actorOffsets[actorIndex]];
    }

    /**
     * Stores a class id that linkActorShell will use for the next activation with a negative actor
     * index.
     */
    public static final void setPlayerClass(int actorIndex) {
        pendingClassId = Resources.classIds[getActorType(actorIndex)];
    }

    /**
     * Takes the free-list head, lets linkActorShell swap in the right subclass for it, binds it,
     * records the slot and pushes it onto the active list. When bind fails, null is returned and
     * the slot stays at the head of the free list. Debug.check reports an empty pool or an actor
     * that is already active.
     */
    public static final Actor activateActor(int actorIndex, boolean isNpc) {
        Debug.check(freeHead >= 0, "No available actor shells!");
        Debug.check(actorIndex < 0 || actorSlots[actorIndex] < 0, "actor #" + actorIndex + " has been already activated.");

        short targetSlot = (short) freeHead;
        linkActorShell(actorIndex, targetSlot, isNpc);
        if (targetSlot < 0) {
            return null;
        }
        if (!actors[targetSlot].bind(targetSlot, actorIndex, isNpc)) {
            return null;
        }
        if (actorIndex >= 0) {
            actorSlots[actorIndex] = targetSlot;
        }
        // Pops the slot off the free list before linking it in front of activeHead, so the two
        // lists never share a slot.
        freeHead = nextActor[targetSlot];
        if (freeHead >= 0) {
            prevActor[freeHead] = -1;
        }
        nextActor[targetSlot] = activeHead;
        if (activeHead >= 0) {
            prevActor[activeHead] = targetSlot;
        }
        activeHead = targetSlot;
        Debug.onActivate();
        return actors[targetSlot];
    }

    public static final void runGc() {
        System.gc();
    }

    /**
     * Chooses the class from the actor's type, or from pendingClassId for negative indexes, and
     * puts a MenuActor or NpcActor, with a set colour, into the slot. A class id not listed keeps
     * the plain Actor made by initActorPool. It returns early when flag bit 2 is set and isNpc is
     * false, or when no class id exists.
     */
    public static final void linkActorShell(int actorIndex, int slot, boolean isNpc) {
        if (actorIndex < 0 && !isNpc) {
            return;
        }
        int classId;
        if (actorIndex >= 0) {
            if ((Resources.actorData[2 + Resources.actorOffsets[actorIndex]] & 2) != 0 && !isNpc) {
                return;
            }
            short actorType = Resources.actorData[0 + Resources.actorOffsets[actorIndex]];
            classId = Resources.classIds[actorType];
        } else {
            classId = pendingClassId;
        }
        if (classId < 0) {
            Debug.log("ClassID \u4e0d\u5b58\u5728 ");
            return;
        }
        switch (classId) {
            case 3:
            case 7:
            case 8:
            case 103:
            case 150:
            case 151:
            case 152:
            case 154:
            case 300:
            case 301:
            case 500:
            case 666:
            case 1000:
                actors[slot] = new MenuActor();
                break;
            case 4:
                actors[slot] = new NpcActor();
                actors[slot].color = 16729344;
                break;
            case 9:
                actors[slot] = new MenuActor();
                actors[slot].color = 16776960;
                break;
            case 100:
            case 101:
                actors[slot] = new NpcActor();
                actors[slot].color = 16725815;
                break;
            case 111:
                actors[slot] = new NpcActor();
                actors[slot].color = 16711935;
                break;
            default:
                break;
        }
        actors[slot].ownerSlot = -1;
        if (pendingClassId >= 0) {
            pendingClassId = -1;
        }
    }

    /**
     * Only when the actor agrees to deactivate: its slot is unlinked from the active list, fixing
     * activeHead when it was first, and pushed onto the free list. Otherwise null is returned and
     * the lists stay as they were.
     */
    public static final Actor deactivateActor(int slot) {
        int actorIndex = actors[slot].actorId;
        Debug.check(actorIndex < 0 || actorSlots[actorIndex] >= 0, "actor " + actorIndex + " has not been activated yet.");

        if (actors[slot].deactivate()) {
            if (actorIndex >= 0) {
                actorSlots[actorIndex] = -1;
            }

            if (prevActor[slot] >= 0) {
                nextActor[prevActor[slot]] = nextActor[slot];
            } else {
                activeHead = nextActor[slot];
            }

            if (nextActor[slot] >= 0) {
                prevActor[nextActor[slot]] = prevActor[slot];
            }

            prevActor[slot] = -1;
            nextActor[slot] = freeHead;

            if (freeHead >= 0) {
                prevActor[freeHead] = slot;
            }

            freeHead = slot;

            Debug.activeCount--;
            if (Debug.enabled) {
                Debug.log(" -- _active_actors_count " + Debug.activeCount);
            }
            return actors[slot];
        }
        return null;
    }

    /**
     * Activates an actor whatever the camera sees; enterScene runs only when it was just
     * activated.
     */
    public static final Actor getOrActivateActor(int actorIndex) {
        if (actorSlots[actorIndex] < 0) {
            Actor actor = activateActor(actorIndex, true);
            actor.enterScene();
        }
        return actors[actorSlots[actorIndex]];
    }

    /**
     * Order sets the stacking: map, windows behind actors, actors, HUD, then effects on top.
     */
    public static final void drawWorldLayers(Graphics g) {
        tileMap.draw(g, Camera.camX, Camera.camY);
        DebugMenu.drawBehind(g);
        drawActors(g);
        drawHud(g);
        drawEffects(g);
    }

    /**
     * Insertion sort into drawNext by ascending layer. Only actors with layer 0 or more that have
     * flag mask 0x80000008, plus slot 0, are drawn. An actor placed later goes in front of earlier
     * ones on the same layer, because the scan stops at the first layer that is not smaller.
     * tileMap.drawOver runs after each actor so map tiles can cover it.
     */
    public static final void drawActors(Graphics g) {
        // Sort active actors by layer (ascending) using a single-linked list in drawNext array
        int listHead = -1;
        for (int i = activeHead; i >= 0; i = nextActor[i]) {
            int layer = actors[i].layer;
            if (layer >= 0 && (actors[i].hasFlags(-2147483640) || i == 0)) {
                int prev = listHead;
                int prevPred = -1;
                while (prev >= 0 && actors[prev].layer < layer) {
                    prevPred = prev;
                    prev = drawNext[prev];
                }
                if (prevPred < 0) {
                    listHead = i;
                } else {
                    drawNext[prevPred] = i;
                }
                drawNext[i] = prev;
            }
        }
        nextCursor = listHead;
        tileMap.lastDrawn = -1;
        while (nextCursor >= 0) {
            actors[nextCursor].render(g);
            tileMap.drawOver(actors[nextCursor]);
            nextCursor = drawNext[nextCursor];
        }
    }

    /**
     * Updates actors, then either steps the run or moves the camera; on screen 17 the camera is
     * updated with false, and otherwise the argument is true only while no cutscene runs. The map
     * scroll then follows the camera.
     */
    public static final void updateFrame() {
        updateActorLinks();
        if (activeRunIndex >= 0) {
            advanceRun();
        } else if (currentScreen == 17) {
            Camera.updateCamera(false);
        } else {
            Camera.updateCamera(QuestList.cutsceneCount <= 0);
        }
        tileMap.scrollTo(Camera.camX, Camera.camY, firstFrame);
        firstFrame = false;
    }

    /**
     * Every slot gets a new plain Actor. The player object is kept across stages, but its sprite
     * is dropped and it is put back into slot 0.
     */
    private static void initActorPool() {
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = new Actor();
            if (actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
        }
        if (player == null) {
            player = new Hero();
        }
        player.sprite = null;
        actors[0] = player;
    }

    /**
     * Chains all 80 slots 0 to 79 as the free list and leaves the active list empty, so the first
     * activation takes slot 0.
     */
    private static void resetActorPool() {
        if (Debug.enabled) {
            Debug.activeCount = 0;
        }

        for (int i = 0; i < 80; i++) {
            nextActor[i] = i + 1;
            prevActor[i] = i - 1;
            actors[i].ownerSlot = -1;
        }

        prevActor[0] = -1;
        nextActor[79] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    /**
     * Phase one decides which stage actors are active. Flag 4 keeps an actor loaded; otherwise it
     * must share a grid cell with the camera mask, a cheap first test, and its box must really
     * meet the view. Deactivated actors with both bits 0x40 and 0x02 lose bit 0x02 in their data.
     * Phase two updates each active actor along one of four paths: run, cutscene, dialog scene or
     * normal. Several paths end the whole pass early when the screen changes.
     */
    private static void updateActorLinks() {
        long cameraMask = computeTileMask(Camera.viewRect);
        for (int actorIndex = Resources.actorCount - 1; actorIndex >= 0; --actorIndex) {
            short flags = Resources.actorData[2 + Resources.actorOffsets[actorIndex]];
            boolean forceLoaded = (flags & 4) == 4;
            boolean tileVisible = (actorMasks[actorIndex] & cameraMask) != 0L;
            boolean inRange = DialogUtil.intersects(Camera.viewRect, readActorBox(actorIndex, Actor.boxA));
            boolean keepActive = forceLoaded || tileVisible && inRange;
            short mapped = actorSlots[actorIndex];
            if (keepActive) {
                Actor actor;
                if (mapped < 0 && (actor = activateActor(actorIndex, false)) != null) {
                    actor.enterScene();
                }
            } else {
                Actor actor;
                if (mapped >= 0 && (actor = deactivateActor(mapped)) != null) {
                    actor.onDeactivate();
                }
                if ((flags & 0x42) == 66) {
                    Actor.setActorData(actorIndex, (short) 2, flags & ~2);
                }
            }
        }
        boolean inRun = runFrame >= 0 && activeRunIndex >= 0;
        for (int i = activeHead; i >= 0; i = nextCursor) {
            nextCursor = nextActor[i];
            Actor actor = actors[i];
            if (inRun && actor.runIndex >= 0) {
                actor.updateAnimation();
                actor.runStep();
            } else if (QuestList.cutsceneCount > 0 && actor.inCutscene && currentScreen != 19) {
                actor.updateAnimation();
                actor.updateCutscene();
                if (!QuestList.updateCutscenes() && QuestList.currentScript != null && QuestList.currentScript.finished) {
                    setScreen(16);
                    return;
                }
            } else if (QuestList.dialogSceneCount > 0 && actor.inDialogScene && currentScreen != 19) {
                actor.updateDialogScene();
                if (!QuestList.updateDialogScenes() && QuestList.currentScript != null && QuestList.currentScript.finished) {
                    setScreen(16);
                    return;
                }
            } else {
                if (!NpcActor.frozen || !(actor instanceof NpcActor)) {
                    // Post-decrement: a timer of 3 runs updateStun on three frames, then goes
                    // negative and stops.
                    if (actor == player && player.stunTimer-- > 0) {
                        player.updateStun();
                    }
                    actor.updateAnimation();
                }
                if (currentScreen == 17) {
                    if (actor != player) {
                        actor.updateFrame();
                    }
                } else {
                    // While a dialog scene or cutscene runs, reaching the player ends the pass, so
                    // actors later in the active list skip physics that frame.
                    if ((QuestList.dialogSceneCount > 0 || QuestList.cutsceneCount > 0) && actor == player) {
                        return;
                    }
                    // A specific stage 3 actor in action 59 that touches the player shows pay
                    // offer 1 once, if that item has a count left; the horizontal gap is kept in
                    // lastMoveX.
                    if (actor.actorId == 14 && actor.currentAction == 59 && stageId == 3 && actor.touches(player) && !PayManager.prompted[1] && PayManager.getCounts()[1] > 0) {
                        lastMoveX = Actor.boxA[0] - Actor.boxB[0];
                        PayManager.showOffer((byte) 1);
                    }
                    actor.updatePhysics();
                    actor.updateFrame();
                    // An actor's update can open the script screen; the rest of the actors then
                    // wait until the next frame.
                    if (currentScreen == 16) {
                        return;
                    }
                    if (Camera.target != null) {
                        Camera.target.updateCamera();
                    } else if (player == actor) {
                        player.updateCamera();
                    }
                }
            }
        }
    }

    // One bit per 512x512 map cell covered by the box.
    public static final long computeTileMask(short[] rect) {
        // The grid has one column per 512 pixels of map width, and bit ty * columns + tx marks a
        // cell. For example, a 1024x1536 map gives 2 columns and 3 rows; box (600, 100, 700, 600)
        // covers cells (1, 0) and (1, 1), so the mask is bits 1 and 3 = 10. Columns times rows
        // must stay within 64 bits.
        long mask = 0L;
        int maxX = Game.mapData.width - 1 >> 9;
        int maxY = Game.mapData.height - 1 >> 9;
        // Box order is x0, y0, x1, y1 in pixels; the far edges are clamped to the last cell and
        // the near edges to 0.
        int x1 = rect[2] >> 9;
        if (x1 > maxX) {
            x1 = maxX;
        }
        int y1 = rect[3] >> 9;
        if (y1 > maxY) {
            y1 = maxY;
        }
        int y0 = rect[1] >> 9;
        if (y0 < 0) {
            y0 = 0;
        }
        int x0 = rect[0] >> 9;
        if (x0 < 0) {
            x0 = 0;
        }
        int shift = maxX + 1;
        long row = 1L << y0 * shift;
        for (int ty = y0; ty <= y1; ++ty) {
            for (int tx = x0; tx <= x1; ++tx) {
                mask |= row << tx;
            }
            row <<= shift;
        }
        return mask;
    }

    /**
     * Copies the four box shorts starting at field 10 into out and returns it; callers share
     * Actor.boxA, so each call overwrites the last box.
     */
    public static final short[] readActorBox(int actorIndex, short[] out) {
        System.arraycopy(Resources.actorData, Resources.actorOffsets[actorIndex] + 10, out, 0, 4);
        return out;
    }

    /**
     * Returns the first group listing the actor, or -1 when none does.
     */
    public static final int findRunIndex(int actorId) {
        for (int group = 0; group < Resources.runCount; ++group) {
            for (int entry = 0; entry < Resources.runSizes[group]; ++entry) {
                if (Resources.runActors[group][entry] == actorId) {
                    return group;
                }
            }
        }
        return -1;
    }

    /**
     * Clears runIndex on every active actor, then activates each member of the group even when
     * off-camera, gives it its position in the group and runs its first step.
     */
    public static final void startActorRun() {
        for (int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
            actors[slot].runIndex = -1;
        }

        runFrame = 0;
        runTimer = 0;

        for (int i = 0; i < Resources.runSizes[activeRunIndex]; i++) {
            short actorId = Resources.runActors[activeRunIndex][i];
            Actor actor = getOrActivateActor(actorId);

            actor.runIndex = i;
            actor.runWait = 0;
            actor.runStep();
        }
    }

    /**
     * Marks no run, removes the leading actor if it is still active, and, when the player took
     * part, resets the player to action 0, keeps only the flag bits in 0x300000ff and then sets
     * the bits of 0x40400000.
     */
    public static final void endActorRun() {
        activeRunIndex = -1;
        runFrame = -1;
        runTimer = -1;

        short slot = actorSlots[runActorIndex];
        if (slot >= 0) {
            actors[slot].remove(false);
        }

        runActorIndex = -1;
        runActor = null;

        if (player.runIndex >= 0) {
            player.resetState();
            player.performAction(0, -1, true);
            player.flags &= 0x300000ff;
            player.addFlags(1077936128);
        }
    }

    /**
     * Plays the rest of the run at once, one updateFrame per frame and with no drawing, until
     * advanceRun ends it.
     */
    public static final void finishCurrentRun() {
        while (activeRunIndex >= 0 && runFrame >= 0) {
            updateFrame();
        }
    }

    /**
     * Skipping needs key 4096, a running group and a leading actor whose param 16399 is 0.
     */
    public static final void checkSkipAnimation(boolean inRun) {
        if (runActor != null && runActor.getParam(16399) == 0 && inRun && InputKeys.isPressed(4096)) {
            finishCurrentRun();
        }
    }

    /**
     * The first call only starts the run. After that, normal speed moves one frame per call, and
     * slow motion moves one frame every third call. When the length is reached the run ends and
     * screen 19 returns to the screen before it. While the run goes on, the camera centres on the
     * leading actor unless its param 16399 is 1 or 2; with 1, the player drives the camera.
     */
    public static final void advanceRun() {
        // The camera stops following the leading actor, because this method places the camera
        // itself.
        if (Camera.target == runActor) {
            Camera.target = null;
        }
        if (runFrame < 0) {
            startActorRun();
            return;
        }
        if (DebugMenu.slowMotion) {
            ++runTimer;
            if (runTimer % 3 == 0) {
                ++runFrame;
            }
        } else {
            runTimer += 3;
            ++runFrame;
        }
        if (runFrame >= Resources.runLengths[activeRunIndex]) {
            endActorRun();

            if (currentScreen == 19) {
                setScreen(previousScreen);
            }

            return;
        }
        if (runActor.getParam(16399) != 2 && runActor.getParam(16399) != 1) {
            Camera.centerX = runActor.posX >> 8;
            Camera.centerY = runActor.posY >> 8;
            if (runActor.runWait == 0) {
                Camera.updateCamera(true);
            } else {
                Camera.updateCamera(false);
            }
        } else {
            Camera.updateCamera(true);

            if (runActor.getParam(16399) == 1) {
                player.updateCamera();
            }
        }
    }

    /**
     * Writes back the active actors and snapshots this stage's persistent actors before stageId
     * changes, then loads the new stage in advance mode.
     */
    public static final void startStageWithSpawn(int spawnStageId, int targetX, int targetY, int targetStage, boolean cameraPan) {
        spawnX = targetX;
        spawnY = targetY;
        spawnStage = targetStage;
        spawnFlag = cameraPan;
        saveActorStates();
        saveActorSlots(stageId);
        loadMode = GAME_MODE_ADVANCE;
        setStageIdAndStart(spawnStageId);
    }

    /**
     * Only sets the id and shows the loading screen; the loading steps read stageId from there.
     */
    public static final void setStageIdAndStart(int newStageId) {
        stageId = newStageId;
        setScreen(3);
    }

    /**
     * Writes live flags, pixel position (8.8 shifted down by 8), mode and animation back into
     * actorData fields 2, 8, 9, 7 and 3 for active actors with flag mask 0x80000014, the same
     * fields restoreActorStates reads back.
     */
    public static final void saveActorStates() {
        for (int slot = activeHead; slot >= 0; slot = nextActor[slot]) {
            Actor actor = actors[slot];
            if (actor == null || !actor.hasFlags(-2147483628)) continue;
            Actor.setActorData(actor.actorId, (short) 2, actor.flags);
            Actor.setActorData(actor.actorId, (short) 8, actor.posX >> 8);
            Actor.setActorData(actor.actorId, (short) 9, actor.posY >> 8);
            Actor.setActorData(actor.actorId, (short) 7, actor.mode);
            Actor.setActorData(actor.actorId, (short) 3, actor.animId);
        }
    }

    /**
     * Snapshots actors whose data flags have both bit 4 and bit 0x10. The layout gives data fields
     * in row 0, read as unsigned bytes, then attribute indexes in row 1. Attributes are copied
     * only when the actor is active, so an inactive one keeps zeros at the end. The snapshot
     * replaces any earlier one for the same stage and actor.
     */
    public static final void saveActorSlots(int stage) {
        for (int actorIndex = Resources.actorCount - 1; actorIndex >= 0; --actorIndex) {
            short flags = Resources.actorData[2 + Resources.actorOffsets[actorIndex]];
            boolean shouldSave = (flags & 4) == 4 && (flags & 0x10) == 16;
            byte[][] layout;
            if (!shouldSave || (layout = Actor.getSaveLayout()) == null) continue;
            if (layout.length != 2) {
                System.out.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                continue;
            }
            int len1 = layout[0] == null ? 0 : layout[0].length;
            short[] saveData = new short[len1 + (layout[1] == null ? 0 : layout[1].length)];
            int idx = 0;
            if (layout[0] != null) {
                for (int i = 0; i < len1; ++i) {
                    saveData[idx++] = Resources.actorData[(layout[0][i] & 255) + Resources.actorOffsets[actorIndex]];
                }
            }
            if (layout[1] != null && actorSlots[actorIndex] >= 0) {
                for (int i = 0; i < layout[1].length; ++i) {
                    saveData[idx++] = actors[actorSlots[actorIndex]].attributes[layout[1][i]];
                }
            }
            putSavedState(0, stage, actorIndex, saveData);
        }
    }

    // Key layout: kind in bits 30-31, stage in bits 24-29, actor id in bits 0-23.
    public static final int packStateKey(int kind, int stage, int actorId) {
        // Example: kind 0, stage 3, actor 12 gives (3 << 24) | 12 = 50331660. Stage is kept to 6
        // bits, so stages 0 and 64 share keys; kinds 2 and 3 make the int negative, and the masks
        // used on reading still recover every field.
        return
                (kind & 3) << 30 |
                        (stage & 63) << 24 |
                        (actorId & 16777215);
    }

    /**
     * The key is stored as a decimal string, and putting a new snapshot under an existing key
     * replaces it.
     */
    public static final void putSavedState(int kind, int stage, int actorId, short[] saveData) {
        savedStates.put(String.valueOf(packStateKey(kind, stage, actorId)), saveData);
    }

    /**
     * Goes through every saved key, skips other stages and applies kind-0 snapshots to actors that
     * are active now. Data fields are written to both actorData and the live actor. An actor whose
     * restored flags match 0x80000080 is removed instead of getting its attributes. The read index
     * is shared between the two rows, so their order must match saveActorSlots.
     */
    private static final void restoreActorStates(int stage) {
        Enumeration keys = savedStates.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int keyInt = Integer.parseInt(key);
            if (stage != (keyInt >> 24 & 63)) continue;
            int kind = keyInt >> 30 & 3;
            int actorId = keyInt & 16777215;
            short[] saveData = (short[]) savedStates.get(key);
            switch (kind) {
                case 0: {
                    if (actorSlots[actorId] < 0) {
                        System.out.println("\u0111\u1ed1i t\u01b0\u1ee3ng th\u01b0\u1eddng tr\u1ef1c tr\u00ean to\u00e0n c\u1ea7u kh\u00f4ng ph\u1ea3i l\u00e0 k\u00edch ho\u1ea1t, actorId =" + actorId);
                        continue;
                    }
                    Actor actor = actors[actorSlots[actorId]];
                    byte[][] layout;
                    if (actor != null && actor.hasFlags(-2147483628) && (layout = Actor.getSaveLayout()) != null) {
                        int dataIdx = 0;
                        if (layout[0] != null) {
                            int count = layout[0].length;
                            for (int i = 0; i < count; ++i) {
                                short value = saveData[dataIdx++];
                                Actor.setActorData(actor.actorId, layout[0][i], value);
                                if (layout[0][i] == 2) {
                                    actor.flags = value;
                                } else if (layout[0][i] == 8) {
                                    actor.posX = value << 8;
                                } else if (layout[0][i] == 9) {
                                    actor.posY = value << 8;
                                } else if (layout[0][i] == 7) {
                                    actor.mode = value;
                                    actor.setMode(actor.mode);
                                } else if (layout[0][i] == 3) {
                                    actor.animId = value;
                                    actor.playAnim(actor.animId);
                                }
                            }
                        }
                        if (actor.hasFlags(-2147483520)) {
                            actor.remove(false);
                            continue;
                        }
                        if (layout[1] != null) {
                            int count = layout[1].length;
                            for (int i = 0; i < count; ++i) {
                                actor.attributes[layout[1][i]] = saveData[dataIdx++];
                            }
                        }
                        System.out.println("Thay \u0111\u1ed5i c\u00e1c \u0111\u1ed1i t\u01b0\u1ee3ng, actorID =" + actor.actorId);
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Each image loads once and stays loaded across stages; enterLoading calls this so the HUD is
     * ready before play.
     */
    public static final void loadIconImages() {
        if (statusIcons == null) {
            statusIcons = new Image[4];
        }
        if (arrowImage == null) {
            arrowImage = DialogUtil.loadImage("xiaojiantou");
        }
        if (smallNumImage == null) {
            smallNumImage = DialogUtil.loadImage("smallnum");
        }
        if (goldImage == null) {
            goldImage = DialogUtil.loadImage("gold");
        }
        if (goldNumImage == null) {
            goldNumImage = DialogUtil.loadImage("goldnum");
        }
        if (statusIcons[0] == null) {
            statusIcons[0] = DialogUtil.loadImage("hp");
        }
        if (statusIcons[1] == null) {
            statusIcons[1] = DialogUtil.loadImage("mp");
        }
        if (statusIcons[2] == null) {
            statusIcons[2] = DialogUtil.loadImage("exp");
        }
        if (statusIcons[3] == null) {
            statusIcons[3] = DialogUtil.loadImage("ui");
        }
        if (minimapImage == null) {
            minimapImage = DialogUtil.loadImage("smap");
        }
    }

    /**
     * Nothing is drawn on stage 0 or while stageFlagShown is set. Bars are cropped by clip width:
     * 76 * current / max for the first, so 30 of 120 shows 19 pixels; the second uses 62 and the
     * third 55. The minimap frame sits at the top-right, the stage name under it, and the hint
     * image at the bottom centre.
     */
    public static final void drawHud(Graphics g) {
        if (stageId <= 0 || stageFlagShown) {
            return;
        }
        Hero hero = player;
        if (statusIcons[3] != null) {
            g.setClip(55, 14, 76 * hero.attributes[0] / hero.attributes[1], 10);
            g.drawImage(statusIcons[0], 55, 14, 0);
            g.setClip(55, 26, 62 * hero.attributes[2] / hero.attributes[3], 9);
            g.drawImage(statusIcons[1], 55, 26, 0);
            g.setClip(55, 36, 55 * hero.attributes[35] / hero.attributes[11], 9);
            g.drawImage(statusIcons[2], 55, 36, 0);
            g.setClip(0, 0, 240, 320);
            g.drawImage(statusIcons[3], 0, 0, 20);
            DialogUtil.drawImageText(g, smallNumImage, hero.levelText, 80, 42, 17, 16);
            g.drawImage(goldImage, 5, 65, 20);
            DialogUtil.drawImageText(g, goldNumImage, hero.gold + "", 27, 68, 20, 10);
        }
        if (showLayer && currentScreen == 4) {
            tileMap.drawLayer(g);
        }
        tileMap.drawMinimap(Camera.centerX, Camera.centerY, g);
        tileMap.drawForeground(g);
        g.drawImage(minimapImage, 240, 0, 24);
        DialogUtil.drawText(g, stageNames[stageId], 240, 59, 24, 0xFFFFFF, 0);
        g.drawImage(hintImage, 120, 320, 33);
    }

    /**
     * Quest flags whose type is 0 survive; all other flags, every quest status and every saved
     * actor snapshot are reset.
     */
    public static final void clearSavedStates() {
        for (int i = 0; i < QuestList.flags.length; ++i) {
            if (QuestList.flagTypes[i] == 0) {
                continue;
            }
            QuestList.flags[i] = 0;
        }
        for (int i = 0; i < QuestTemplates.all.length; ++i) {
            if (QuestTemplates.all[i] == null) {
                continue;
            }
            QuestTemplates.all[i].status = 0;
        }
        savedStates.clear();
    }

    /**
     * GameMenu's pause hook runs when this screen is left, followed by a garbage collection.
     */
    private static void exitSaveScreen() {
        GameMenu.onPause();
        runGc();
    }

    private static void updateSaveScreen() {
        GameMenu.updateCurrent();
    }

    /**
     * Draws the map, actors and HUD without updating them, then the menu on top, so the world
     * stays frozen under it.
     */
    private static void drawSaveScreen(Graphics g) {
        fillScreen(g, 0);
        ImageLoader.activate(Resources.animationImages);
        tileMap.draw(g, Camera.camX, Camera.camY);
        drawActors(g);
        drawHud(g);
        GameMenu.paintCurrent(g);
    }

    private static void enterSaveScreen() {
        GameMenu.onResume();
    }

    /**
     * Runs on every repaint. While paused, the pause image loads on the first frame and shows from
     * the next, and the back key resumes, putting the player in action 0 on the script screen and
     * restarting the music. A blocking message stops the screen from running; otherwise the screen
     * runs and the key card goes on top.
     */
    public final void paint(Graphics g) {
        if (!running) {
            return;
        }
        currentGraphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (paused) {
            fillScreen(g, 0);
            if (pauseImage == null) {
                pauseImage = DialogUtil.loadImage("pause");
            } else {
                g.drawImage(pauseImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                FontRenderer.drawString(g, "Tr\u1edf l\u1ea1i", 240, 318, 40, 39679);
            }
            if (InputKeys.isPressed(8192)) {
                InputKeys.clear();
                if (player != null && 16 == currentScreen) {
                    player.performAction(0, -1, true);
                }
                if (SoundToggle.enabled) {
                    SoundToggle.play();
                }
                paused = false;
            }
            return;
        }
        DebugMenu.lastTick = DebugMenu.currentTick();
        g.setFont(FontSet.primary);
        if (messageVisible) {
            if (updateMessage()) {
                drawMessage(g);
                return;
            }
            renderScreen(g);
            if (currentScreen == 4) {
                drawMessage(g);
            }
        } else {
            renderScreen(g);
        }
        if (questOverlay) {
            drawDialogCard(g);
        }
    }

    /**
     * Confirm accepts the payment and back skips it; both go on to screen 22, and input is cleared
     * every frame.
     */
    private void updateCardScreen() {
        if (InputKeys.isPressed(20480)) {
            PayManager.confirm();
            setScreen(22);
        } else if (InputKeys.isPressed(8192)) {
            setScreen(22);
        }
        InputKeys.clear();
    }

    private void drawCardScreen(Graphics g) {
        fillScreen(g, 0);
        short[] payRect = new short[]{0, 0, 240, (short) (320 - FontSet.lineHeight)};
        TextRenderer.drawText(g, PayManager.texts[0], 0, payRect, 17, 16777215, -1);
        drawSoftKeys(g, FontSet.softKeys[0], FontSet.softKeys[1], 16777215, -1);
    }

    /**
     * Each screen runs its update and then draws only if the update did not switch screens,
     * because the exit hook may already have freed what the draw needs.
     */
    public final void renderScreen(Graphics g) {
        if (paymentPending) {
            PayManager.show(PayManager.mainEntry, false);
            return;
        }
        switch (currentScreen) {
            case 0:
                updateLogo();
                if (currentScreen == 0) {
                    drawLogo(g);
                }
                break;
            case 1:
                updateStageScene();
                if (currentScreen == 1) {
                    drawStageScene(g);
                }
                break;
            case SCREEN_MENU:
                updateMenu();
                if (currentScreen == SCREEN_MENU) {
                    drawMenu(g);
                }
                break;
            case 3:
                updateLoading();
                if (currentScreen == 3) {
                    drawLoadingScene(g);
                }
                break;
            case 4:
                updatePlayScreen();
                if (currentScreen == 4) {
                    drawPlayScreen(g);
                }
                break;
            case 7:
                updatePauseMenu();
                if (currentScreen == 7) {
                    drawPauseMenu(g);
                }
                break;
            case 14:
                updateQuestScreen();
                if (14 == currentScreen) {
                    drawQuestScreen(g);
                }
                break;
            case 15:
                updateDialog();
                if (currentScreen == 15) {
                    drawDialog(g);
                }
                break;
            case 16:
                updateScriptScreen();
                if (currentScreen == 16) {
                    drawScriptScreen(g);
                }
                break;
            case 17:
                updateCameraPan();
                if (currentScreen == 17) {
                    drawCameraPan(g);
                }
                break;
            case 18:
                updateChoiceScreen();
                if (currentScreen == 18) {
                    drawChoiceScreen(g);
                }
                break;
            case 19:
                updateWorldView();
                if (currentScreen == 19) {
                    drawWorldView(g);
                }
                break;
            case 20:
                updateSaveScreen();
                if (currentScreen == 20) {
                    drawSaveScreen(g);
                }
                break;
            case 22:
                restartGame();
                if (currentScreen == 22) {
                    drawSoundPrompt(g);
                }
                break;
            case 23:
                updateGameOver();
                if (currentScreen == 23) {
                    drawGameOver(g);
                }
                break;
            case 24:
                updateTitleKeys();
                if (currentScreen == 24) {
                    drawTitleScene(g);
                }
                break;
            case 26:
                updateCardScreen();
                if (currentScreen == 26) {
                    drawCardScreen(g);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys are ignored while input is locked. While the card is shown, a key the card does not
     * accept is dropped when params[0] is 1. The raw code is kept for the title screen and the
     * mapped mask is pressed.
     */
    public final void keyPressed(int code) {
        if (inputLocked) return;
        int k = InputKeys.mapKey(code);
        if (questOverlay && !this.consumeDialogKey(k) && (dialogActor.params[0] == 1)) {
            return;
        }
        lastKey = code;
        pressKey(k);
    }

    /**
     * ORs the mask into the shared key state and pushes the result to InputKeys.
     */
    public static final void pressKey(int keyMask) {
        InputKeys.keyState |= keyMask;
        if (Debug.traceKeys) {
            System.out.print("press -----> ");
        }
        InputKeys.setState(InputKeys.keyState);
    }

    public final void keyReleased(int code) {
        if (inputLocked) return;
        lastKey = 0;
        int k = InputKeys.mapKey(code);
        releaseKey(k);
    }

    /**
     * Clears the mask's bits and pushes the result, so other keys held down stay pressed.
     */
    public static final void releaseKey(int keyMask) {
        InputKeys.keyState &= ~keyMask;
        if (Debug.traceKeys) {
            System.out.print("release <----- ");
        }
        InputKeys.setState(InputKeys.keyState);
    }

    /**
     * Aims at one frame per 50 ms: it measures the real elapsed time, adds it to the play-time
     * achievement while on the play screen, ticks input, then repaints and waits for paint to
     * finish. It yields until the deadline passes. After running is cleared, the app is destroyed.
     */
    public final void run() {
        while (running) {
            long current = System.currentTimeMillis();
            long delta = current - lastFrameTime;
            if (currentScreen == 4) {
                GameAchievements.addProgress((byte) 0, (int) delta);
            }
            lastFrameTime = current;
            long nextFrame = lastFrameTime + 50L;
            InputKeys.tick();
            this.repaint();
            this.serviceRepaints();
            while (nextFrame > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!running) {
            exitGame();
        }
    }

    public static final void exitGame() {
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Also resets the clip to the full 240x320 screen, so it undoes any smaller clip left by
     * earlier drawing.
     */
    public static final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    public final void showNotify() {
    }

    /**
     * Music stops unless the loading screen is up, and every screen except the title pauses until
     * the back key is pressed.
     */
    public final void hideNotify() {
        if (SoundToggle.enabled && currentScreen != 3) {
            SoundToggle.stop();
        }
        if (currentScreen != 24) {
            paused = true;
        }
    }

    static {
        // The link arrays are sized 80 to match the actors pool, which resetActorPool and
        // activateActor expect.
        nextActor = new int[80];
        prevActor = new int[80];
        drawNext = new int[80];
        Game.init();
        pendingClassId = -1;
        showLayer = false;
        stageNames = new String[]{"R\u1eebng L\u00ea", "\u0110\u1ed3i S\u1ebfu", "Busy Heshan",
                "S\u1ebfu Crane leisure concept", "H\u1ed1 b\u0103ng", "R\u1eebng C\u1ea5m", "R\u1eebng C\u1ea5m",
                "R\u1eebng C\u1ea5m", "R\u1eebng C\u1ea5m", "N\u00fai T\u00e2y Phong", "N\u00fai T\u00e2y Phong",
                "N\u00fai T\u00e2y Phong", "L\u1eddi nguy\u1ec1n c\u1ee7a hang \u0111\u1ed9ng",
                "L\u1eddi nguy\u1ec1n c\u1ee7a hang \u0111\u1ed9ng",
                "L\u1eddi nguy\u1ec1n c\u1ee7a hang \u0111\u1ed9ng", "Cao nguy\u00ean tuy\u1ebft ph\u1ee7",
                "Cao nguy\u00ean tuy\u1ebft ph\u1ee7", "Cao nguy\u00ean tuy\u1ebft ph\u1ee7",
                "\u0110\u00e0o Hoa Vi\u00ean", "\u0110\u01b0\u1eddng R\u1eebng L\u00ea",
                "B\u1ea3n \u0111\u1ed3 l\u1edbn"};
        firstFrame = true;
        savedStates = new Hashtable();
        smallNumImage = null;
        goldNumImage = null;
        goldImage = null;
        arrowImage = null;
        minimapImage = null;
        paused = false;
        pauseImage = null;
        // Rectangles use the int[5] layout with slot 0 unused. The quest list box is 12 characters
        // wide, centred on the screen, and at least 64 pixels high: with a character width of 12
        // it is 144 wide at x 48.
        rewardRect = new int[]{0, 45, 125, 150, 70};
        questDetailRect = new int[]{0, 4, 236, 232, 80};
        questListRect = new int[]{0, (240 - 12 * FontSet.charWidth) / 2, 160 - Math.max(FontSet.lineHeight * 3 + 8, 64) / 2,
                240 - (240 - 12 * FontSet.charWidth), Math.max(FontSet.lineHeight * 3 + 8, 64)};
        questPrompt = "Ch\u1ea5p nh\u1eadn nhi\u1ec7m v\u1ee5 n\u00e0y?";
        messageVisible = false;
        messageText = null;
        messageType = -1;
        messageTimer = 0;
        messageRect = new short[4];
        saveWarningText = "File tr\u00f2 ch\u01a1i s\u1ebd b\u1ecb x\u00f3a!";
        effectSprites = new Sprite[1];
        questOverlay = false;
        dialogActor = null;
        blinkColor = 3143407;
        blinkTimer = 0;
        payX = 160;
        payY = 190;
        // pauseItems has two entries, which updatePauseMenu reads as resume (0) and back to menu
        // (1).
        pauseItems = new String[]{"\u0110\u1ec3 ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "Quay l\u1ea1i menu ch\u00ednh"};
        exitConfirm = false;
    }
}
