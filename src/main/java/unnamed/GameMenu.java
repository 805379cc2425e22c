/*
 * Runs a set of numbered menu screens that let the player view stats, equip, use, sell, buy,
 * exchange and craft items, set gems, and spend skill points; each screen has an init, a per-frame
 * update and a paint routine chosen by a switch on its id. pushScreen keeps a 15-entry history,
 * either pushing a new id or cutting back to one already stored, and then runs that screen's init.
 * Each frame the host calls updateCurrent, which reads InputKeys and sets static flags, then
 * paintCurrent, which draws the screen and any prompt those flags ask for. Most list screens share
 * the single TabController in menuState, and all item icons go through the one itemHint sprite.
 */
package unnamed;

import game.CMIDlet;

import javax.microedition.lcdui.Graphics;

/**
 * Holds only static state and static methods; nothing creates instances, and every screen reads
 * and writes the same fields, so a flag left set by one screen is still set when another screen
 * runs.
 */
public final class GameMenu {
    /**
     * The one list controller reused by the equip, sell, skill, buy, exchange, craft and gem
     * screens; each init or sub-mode calls setTab with a different list number, which replaces
     * whatever the previous screen had loaded.
     */
    public static TabController menuState = TabController.instance;
    /**
     * Tab bar position in the range 0..6; updateTabBar wraps it at both ends and opens screen
     * cursor + 1, so positions 0..6 lead to screens 1..7.
     */
    public static int cursor = 0;
    /**
     * Current slide position; startSlide sets it and updateSlide moves it toward slideTargetX and
     * slideTargetY.
     */
    private static short slideX = 0;
    private static short slideY = 0;
    private static short slideTargetX = 0;
    private static short slideTargetY = 0;
    /**
     * Step per frame, which grows by slideAccel before each move, so a positive slideAccel makes
     * the slide speed up.
     */
    private static short slideSpeed = 0;
    private static short slideAccel = 0;
    /**
     * True while a slide runs; it becomes false once slideX equals slideTargetX, and the tab bar
     * ignores input until then.
     */
    private static boolean sliding = false;

    /**
     * Set from GameCanvas.player in onResume; some routines use this field and others read
     * GameCanvas.player directly, so both must refer to the same hero while a menu is open.
     */
    public static Hero player;
    private static boolean enhanceDone;
    /**
     * While true the equip screen only waits for key 8192 to close the levelLowMsg prompt.
     */
    public static boolean showMessage;
    public static String levelLowMsg;
    private static String enhanceSuccessMsg;
    private static boolean noSkillPointsFlag;
    private static boolean maxLevelFlag;
    private static String noSkillPointsMsg;
    private static String maxLevelMsg;
    public static boolean inlayFailed;
    private static boolean confirmUse = false;
    private static boolean selectingAction = false;
    private static boolean quantityMode = false;
    public static boolean inlayDone;
    public static boolean slotFullFlag;
    public static boolean gemLowFlag;
    /**
     * Refreshed from CMIDlet.canvas on each pushScreen.
     */
    public static GameCanvas gameHost;

    // screen history stack
    private static int screenId;
    /**
     * Ids of the screens opened so far, oldest first; historyTop is the index of the shown one and
     * is -1 when empty.
     */
    private static int[] screenHistory;
    private static int historyTop;
    private static String buySuccessMsg;
    /**
     * Chooses the first buy list: value 1 opens list 8, any other value opens list 9.
     */
    private static byte menuMode = 0;
    private static boolean showExchangeFail = false;
    private static boolean showExchangeDone = false;

    private static int subMenu = 0;
    private static boolean showBuyDone = false;
    private static boolean buyingMode = false;
    private static boolean showNotEnoughMoney = false;

    private static String notEnoughMoneyMsg;

    /**
     * Receives GameCanvas.previousScreen just before PayManager.checkPayStatus is called from the
     * buy or craft screen.
     */
    public static int savedScreen;
    private static short buyCount = 0;
    private static String exchangeSuccessMsg;

    private static String exchangeFailMsg;

    /**
     * Gold paid by the exchange screen for each list position; the paint reads index i + pageStart
     * and the update reads cursorBase + pageStart, so the exchange list must hold at most ten
     * entries.
     */
    private static final short[] exchangeCosts = {
        200, 200, 250, 300, 300, 350, 350, 400, 400, 450
    };
    /**
     * Backpack key of the material for the highlighted exchange entry; only paintExchangeTab sets
     * it, so updateExchangeTab works with the value from the most recent paint.
     */
    private static int exchangeItemId = 0;

    // item card sprite
    public static Sprite itemHint;
    public static Sprite panel;
    public static String gemLowMsg;
    public static String slotFullMsg;
    public static String failMsg;

    /**
     * Items offered on the inlay screen, taken from GameCanvas.player.getEquippedItems; inlayIndex
     * picks one and wraps at both ends.
     */
    public static Skill[] inlayItems;
    public static int inlayIndex;
    public static String inlayName;
    public static String inlayInfo;
    public static String inlayBonus;
    /**
     * Both set by refreshInlayInfo and checked before an inlay is tried; they only block the
     * attempt, while slotFullFlag and gemLowFlag show the prompts.
     */
    public static boolean slotsFull;
    public static boolean gemsShort;
    public static String inlaySuccessMsg;

    static {
        levelLowMsg = "\u7b49\u7ea7\u4e0d\u591f\uff0c\u65e0\u6cd5\u88c5\u5907";
        inlaySuccessMsg = "\u606d\u559c\uff0c\u9576\u5d4c\u6210\u529f\uff01";
        slotFullMsg = "\u88c5\u5907\u63d2\u69fd\u5df2\u6ee1";
        gemLowMsg = "\u5b9d\u77f3\u4e0d\u591f";
        failMsg = "\u5f88\u9057\u61be\uff0c\u6253\u9020\u5931\u8d25\uff01";
        enhanceSuccessMsg = "\u606d\u559c\uff0c\u6280\u80fd\u5df2\u5347\u7ea7\uff01";
        noSkillPointsMsg = "\u6ca1\u6709\u6280\u80fd\u70b9\u4e86";
        maxLevelMsg = "\u6280\u80fd\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7";
        buySuccessMsg = "\u8d2d\u4e70\u6210\u529f";
        notEnoughMoneyMsg = "\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u5e01\uff1f";
        exchangeSuccessMsg = "\u5151\u6362\u6210\u529f";
        exchangeFailMsg = "\u5151\u6362\u5931\u8d25\uff0c\u7d20\u6750\u4e0d\u591f";
        // Fixed capacity of 15; pushScreen adds an entry only for an id not already in the
        // history.
        screenHistory = new int[15];
        // Empty history; paintCurrent reads screenHistory[historyTop], so pushScreen must run
        // before the first paint and again after each onPause.
        historyTop = -1;
    }

    /**
     * Draws the scroll bar thumb for a list of maxVal entries showing total at a time, inside slot
     * slotIdx of layout menuIdx; when the whole list fits, nothing is drawn.
     */
    public static final void drawClippedBar(Graphics g, int menuIdx, int slotIdx, int maxVal, int total, int curVal, int barColor) {
        if (maxVal <= total) return;
        // Slot rectangle as x, y, width, height in layout coordinates; subtracting
        // ScreenOffset.originX and originY gives canvas coordinates.
        short[] rect = ScreenOffset.getRect(menuIdx, slotIdx);
        int left = rect[0] - ScreenOffset.originX;
        int top = rect[1] - ScreenOffset.originY;
        short w = rect[2];
        short h = rect[3];
        // Thumb height is the visible share of the slot height; for h = 90, maxVal = 10 and total
        // = 3 it is 27.
        int barH = (total * h) / maxVal;
        // Thumb top moves over the free height h - barH in maxVal - 1 steps; with the values above
        // and curVal = 9 it is 9 * 63 / 9 = 63, flush with the slot bottom, and maxVal > total
        // with total at least 1 keeps the divisor positive.
        int barTop = top + (curVal * (h - barH)) / (maxVal - 1);
        // The clip stays on the thumb rectangle after the method returns.
        g.setClip(left, barTop, w, barH);
        g.setColor(barColor);
        g.fillRect(left, barTop, w, barH);
    }

    public static short[] statDiff = new short[5];
    private static boolean equipMode = false;
    private static int equippedId;
    public static String[][] listRows;
    public static int listScroll;
    public static int listSelect;

    /**
     * Fills statDiff with what each of five stats would change by if newWeapon replaced the item
     * already worn in the same slot; null clears all five to zero, which the equip screen uses to
     * hide the comparison.
     */
    public static final void updateStatDiff(Skill newWeapon) {
        if (newWeapon == null) {
            for (int i = 0; i < statDiff.length; i++) {
                statDiff[i] = 0;
            }
            return;
        }
        short[] newStats = newWeapon.getEffects();
        short[] curStats = null;
        int curType = -1;
        // Power 0, 1 and 4 map to the player attributes 20, 21 and 24 that hold the id of the item
        // worn in that slot; any other power leaves curType at -1, which the next line would use
        // as an index, so newWeapon must have one of those three powers.
        switch (newWeapon.getPower()) {
            case 0:
                curType = 20;
                break;
            case 1:
                curType = 21;
                break;
            case 4:
                curType = 24;
                break;
            default:
                break;
        }
        // A negative attribute means no item is worn, and an id missing from player.items only
        // prints a console line; in both cases curStats stays null and each difference equals the
        // new item's own stat.
        if (player.attributes[curType] >= 0) {
            Skill curEquip = (Skill) player.items.get(String.valueOf(player.attributes[curType]));
            if (curEquip != null) {
                curStats = curEquip.getEffects();
            } else {
                System.out.println("------------------\u5f53\u524d\u6b66\u5668\u4e3a\u7a7a");
            }
        }
        // Effect entries 1, 3, 4, 5 and 6 fill statDiff 0 to 4 in that order, and paintEquipTab
        // maps them back the same way; a new value 12 against a worn 9 gives +3.
        statDiff[0] = (short) (newStats[1] - (curStats != null ? curStats[1] : 0));
        statDiff[1] = (short) (newStats[3] - (curStats != null ? curStats[3] : 0));
        statDiff[2] = (short) (newStats[4] - (curStats != null ? curStats[4] : 0));
        statDiff[3] = (short) (newStats[5] - (curStats != null ? curStats[5] : 0));
        statDiff[4] = (short) (newStats[6] - (curStats != null ? curStats[6] : 0));
    }

    /**
     * Places itemHint at the centre of a layout slot showing frame itemCode; the caller then draws
     * itemHint itself, and code -1 returns without touching the sprite, so it keeps its previous
     * frame and position.
     */
    public static final void showItemHint(int menuIdx, int slotIdx, int itemCode) {
        if (itemCode == -1) {
            return;
        }
        short[] rect = ScreenOffset.getRect(menuIdx, slotIdx);
        // Slot centre in canvas coordinates: for a slot at x 40 width 30 with originX 0, cx is 55.
        int cx = rect[0] + (rect[2] / 2) - ScreenOffset.originX;
        int cy = rect[1] + (rect[3] / 2) - ScreenOffset.originY;
        short index = Resources.cardIndex;
        // Only the first call after the sprite is cleared builds it and sets the card frame image;
        // later calls skip both.
        if (itemHint == null) {
            itemHint = new Sprite(Resources.cardAnimations[index], cx, cy, itemCode);
            ImageLoader.setImage(Resources.cardFrame);
        }
        itemHint.x = cx;
        itemHint.y = cy;
        itemHint.setFrame(itemCode);
    }

    /**
     * Reattaches the menus to the current hero and resumes sound when sound is enabled.
     */
    public static final void onResume() {
        if (SoundToggle.enabled) {
            SoundToggle.resume();
        }
        player = GameCanvas.player;
    }

    /**
     * Empties the screen history so the next pushScreen starts a new stack, and pauses sound when
     * enabled.
     */
    public static final void onPause() {
        historyTop = -1;
        if (SoundToggle.enabled) {
            SoundToggle.pause();
        }
    }

    /**
     * Dispatches on screenId, which pushScreen keeps equal to screenHistory[historyTop].
     */
    public static final void updateCurrent() {
        updateScreen(screenId);
    }

    public static final void paintCurrent(Graphics g) {
        // Resets the clip to the full 240 by 320 area, undoing any clip left by the previous frame
        // such as the one drawClippedBar leaves.
        g.setClip(0, 0, 240, 320);
        g.setFont(FontSet.primary);
        paintScreen(g, screenHistory[historyTop]);
    }

    /**
     * Opens targetScreen: if the id is already in the history the stack is cut back to it,
     * otherwise it is pushed; for history [0, 2], pushing 0 leaves [0], and pushing 3 then gives
     * [0, 3].
     */
    public static final void pushScreen(int targetScreen) {
        gameHost = CMIDlet.canvas;
        boolean found = false;
        int i = 0;
        // Scans from the bottom, so the earliest copy of the id wins and everything above it is
        // dropped.
        while (i <= historyTop) {
            if (screenHistory[i] == targetScreen) {
                found = true;
                historyTop = i;
                screenId = screenHistory[historyTop];
                break;
            }
            i++;
        }
        if (!found) {
            screenId = targetScreen;
            historyTop++;
            screenHistory[historyTop] = screenId;
        }
        // Runs in both cases, so returning to a screen through the history resets it the same way
        // as opening it fresh.
        initScreen(screenId);
    }

    /**
     * Runs the setup for a newly shown screen; screens 1 and 7 and any unknown id have none, and
     * screen 25 only resets selIndex.
     */
    private static void initScreen(int targetScreen) {
        switch (targetScreen) {
            case 0:
                initTabBar();
                return;
            case 1:
                return;
            case 2:
                initEquipTab();
                return;
            case 3:
                initSellTab();
                return;
            case 4:
                initCraftTab();
                return;
            case 5:
                initGemSlotTab();
                return;
            case 6:
                initAchievementTab();
                return;
            case 7:
                return;
            case 12:
                initInlayTab();
                return;
            case 13:
                initSkillTab();
                return;
            case 14:
                initQuestLogTab();
                return;
            case 18:
                initBuyTab();
                return;
            case 20:
                initExchangeTab();
                return;
            case 25:
                resetSelection();
                return;
            default:
                return;
        }
    }

    /**
     * Calls the per-frame input handler of the given screen; unknown ids do nothing.
     */
    private static void updateScreen(int targetScreen) {
        switch (targetScreen) {
            case 0:
                updateTabBar();
                break;
            case 1:
                updateStatsTab();
                break;
            case 2:
                updateEquipTab();
                break;
            case 3:
                updateSellTab();
                break;
            case 4:
                updateCraftTab();
                break;
            case 5:
                updateGemTab();
                break;
            case 6:
                updateAchievementTab();
                break;
            case 7:
                updateSettingsTab();
                break;
            case 12:
                updateInlayTab();
                break;
            case 13:
                updateSkillTab();
                break;
            case 14:
                updateQuestLogTab();
                break;
            case 18:
                updateBuyTab();
                break;
            case 20:
                updateExchangeTab();
                break;
            case 25:
                updateQuickMenu();
                break;
            default:
                break;
        }
        // Runs after the screen's own handler, so any key pressed on any screen sets
        // ScreenOffset.blinkTicks back to zero.
        if (InputKeys.anyPressed()) {
            ScreenOffset.blinkTicks = 0;
        }
    }

    /**
     * Draws one screen by id; unknown ids draw nothing.
     */
    private static void paintScreen(Graphics g, int targetScreen) {
        switch (targetScreen) {
            case 0:
                paintTabBar(g);
                return;
            case 1:
                paintStatsTab(g);
                return;
            case 2:
                paintEquipTab(g);
                return;
            case 3:
                paintSellTab(g);
                return;
            case 4:
                paintCraftTab(g);
                return;
            case 5:
                paintGemTab(g);
                return;
            case 6:
                paintAchievementTab(g);
                return;
            case 7:
                paintSettingsTab(g);
                return;
            case 12:
                paintInlayTab(g);
                return;
            case 13:
                paintSkillTab(g);
                return;
            case 14:
                paintQuestLogTab(g);
                return;
            case 18:
                paintBuyTab(g);
                return;
            case 20:
                paintExchangeTab(g);
                return;
            case 25:
                paintQuickMenu(g);
                return;
            default:
                break;
        }
    }

    /**
     * Draws every slot listed for layout menuIdx in ScreenOffset.slotRects at its stored place.
     */
    public static final void paintSlots(Graphics g, int menuIdx) {
        for (int i = 0; i < ScreenOffset.slotRects[menuIdx].length; i++) {
            ScreenOffset.drawSlot(g, menuIdx, i);
        }
    }

    /**
     * Starts a tab bar slide from (startX, startY) toward (targetX, targetY) with an initial step
     * and a per-frame step increase.
     */
    private static void startSlide(short startX, short startY, short targetX, short targetY, short speed, short accel) {
        slideX = startX;
        slideY = startY;
        slideTargetX = targetX;
        slideTargetY = targetY;
        slideSpeed = speed;
        slideAccel = accel;
        sliding = true;
    }

    /**
     * Advances the slide one step and draws layout 0 at the new offset; it runs from paintTabBar,
     * so the slide moves once per painted frame rather than per update.
     */
    private static void updateSlide(Graphics g) {
        // Speed rises before the move; the slide-in from initTabBar, with speed 9 and accel 3,
        // moves 12, 15 and 18 units, so x goes -45, -33, -18 and then 0.
        slideSpeed = (short) (slideSpeed + slideAccel);
        // Each axis steps toward its target and is clamped so it never passes it, whichever side
        // it starts on.
        slideX = slideX < slideTargetX ? (slideX + slideSpeed < slideTargetX ? (short) (slideX + slideSpeed) : slideTargetX) : (slideX - slideSpeed > slideTargetX ? (short) (slideX - slideSpeed) : slideTargetX);
        slideY = slideY < slideTargetY ? (slideY + slideSpeed < slideTargetY ? (short) (slideY + slideSpeed) : slideTargetY) : (slideY - slideSpeed > slideTargetY ? (short) (slideY - slideSpeed) : slideTargetY);

        paintSlotsAt(g, 0, slideX, slideY);

        // Only x decides when the slide ends; both tab bar slides keep y at 67, so y is already at
        // its target.
        sliding = slideX != slideTargetX;
    }

    /**
     * Like paintSlots but draws every slot of layout menuIdx shifted by the given offset.
     */
    public static final void paintSlotsAt(Graphics g, int menuIdx, int offsetX, int offsetY) {
        for (int i = 0; i < ScreenOffset.slotRects[menuIdx].length; i++) {
            ScreenOffset.drawSlotCell(g, menuIdx, i, offsetX, offsetY);
        }
    }

    /**
     * Slides the tab bar in from x -45 to 0 at y 67, speeding up each frame.
     */
    private static void initTabBar() {
        startSlide((short) -45, (short) 67, (short) 0, (short) 67, (short) 9, (short) 3);
    }

    /**
     * Slides the tab bar out from x 0 to -45 at a constant 9 per frame, five frames, and marks
     * that the menu should close when the slide ends.
     */
    private static void startSlideOut() {
        pendingBack = true;
        startSlide((short) 0, (short) 67, (short) -45, (short) 67, (short) 9, (short) 0);
    }

    /**
     * Set by startSlideOut; updateTabBar leaves the menu through GameCanvas.setScreen(4) on the
     * first frame after the slide ends.
     */
    private static boolean pendingBack = false;

    /**
     * Handles the tab bar, doing nothing while a slide runs; after the out-slide it hands control
     * back to the game, and otherwise up and down move the cursor with wrap, key 20480 opens the
     * chosen screen and key 8192 starts the out-slide.
     */
    private static void updateTabBar() {
        if (sliding) {
            return;
        }
        if (pendingBack) {
            pendingBack = false;
            GameCanvas.setScreen(4);
        }
        if (InputKeys.isPressed(1)) {
            // Wraps from the first entry to entry 6 and, below, from 6 back to 0, covering seven
            // tabs.
            if (cursor > 0) {
                cursor--;
            } else {
                cursor = 6;
            }
        }
        if (InputKeys.isPressed(2)) {
            if (cursor < 6) {
                cursor++;
            } else {
                cursor = 0;
            }
        }
        if (InputKeys.isPressed(20480)) {
            pushScreen(cursor + 1);
        }
        if (InputKeys.isPressed(8192)) {
            startSlideOut();
        }
    }

    /**
     * While sliding, only the moving bar is drawn; otherwise the bar is drawn at rest and slot 1 +
     * cursor is drawn again as the highlight.
     */
    private static void paintTabBar(Graphics g) {
        if (sliding) {
            updateSlide(g);
            return;
        }

        paintSlotsAt(g, 0, 0, 67);
        ScreenOffset.drawSlotAt(g, 0, 1 + cursor, 0, 67);
    }

    /**
     * Key 8192 goes back to the tab bar, which pushScreen reaches by cutting the history back to
     * screen 0.
     */
    private static void updateStatsTab() {
        if (InputKeys.isPressed(8192)) {
            pushScreen(0);
        }
    }

    /**
     * Shows player attributes and gold as text in the slots of layout 1, then the frame layout.
     */
    private static void paintStatsTab(Graphics g) {
        paintSlots(g, 1);
        ScreenOffset.drawText(g, GameCanvas.player.attributes[5] + "", 1, 14, 0, 14089984, -1, 14);
        ScreenOffset.drawText(g, GameCanvas.player.attributes[4] + "", 1, 15, 0, 14089984, -1, 15);
        ScreenOffset.drawText(g, GameCanvas.player.attributes[6] + "%", 1, 20, 0, 14089984, -1, 20);
        ScreenOffset.drawText(g, GameCanvas.player.attributes[2] + "/" + GameCanvas.player.attributes[3], 1, 16, 0, 14089984, -1, 16);
        ScreenOffset.drawText(g, GameCanvas.player.attributes[0] + "/" + GameCanvas.player.attributes[1], 1, 17, 0, 14089984, -1, 17);
        // Integer percentage of attribute 35 over attribute 11, truncated: 250 of 1000 gives 25;
        // attribute 11 must not be zero.
        ScreenOffset.drawText(g, (100 * GameCanvas.player.attributes[35]) / GameCanvas.player.attributes[11] + "%", 1, 18, 0, 14089984, -1, 18);
        ScreenOffset.drawText(g, GameCanvas.player.attributes[19] + "", 1, 19, 0, 14089984, -1, -1);
        ScreenOffset.drawText(g, GameCanvas.player.gold + "", 1, 13, 0, 14089984, -1, -1);

        paintTabFrame(g, 21, 1);
    }

    /**
     * Three labels for the equip screen's category rows and the first column of the gem screen.
     */
    private static final String[] equipTypeNames = {"\u6b66\u5668", "\u62a4\u7532", "\u9970\u54c1"};

    /**
     * Builds listRows from the active quest ids: column 0 is the title with one of two suffixes
     * chosen by status 99, column 1 the description and column 2 the text from
     * GameCanvas.getQuestText; the view then starts at the top.
     */
    private static void initQuestLogTab() {
        int[] questIds = QuestList.getActiveIds();
        listRows = new String[questIds.length][3];
        for (int i = 0; i < questIds.length; i++) {
            listRows[i][0] = QuestTemplates.all[questIds[i]].title;
            if (QuestTemplates.all[questIds[i]].status == 99) {
                listRows[i][0] = listRows[i][0] + "(\u672a\u63d0\u4ea4)";
            } else {
                listRows[i][0] = listRows[i][0] + "(\u672a\u5b8c\u6210)";
            }
            listRows[i][1] = QuestTemplates.all[questIds[i]].description;
            listRows[i][2] = GameCanvas.getQuestText(questIds[i]);
        }
        listScroll = 0;
        listSelect = 0;
        ScreenOffset.scrollKey = -1;
        ScreenOffset.setCursor(0);
    }

    /**
     * Moves through the quest list in a window of four rows, where listSelect is the row inside
     * the window and listScroll the first shown entry; key 8192 leaves the menus through
     * GameCanvas.setScreen(4) rather than the history.
     */
    private static void updateQuestLogTab() {
        if (InputKeys.isPressed(8192)) {
            GameCanvas.setScreen(4);
            return;
        }
        if (InputKeys.isPressed(1)) {
            // The highlight moves first and the window scrolls only once the highlight is on the
            // top row.
            if (listSelect > 0) {
                listSelect--;
            } else if (listScroll > 0) {
                listScroll--;
            }
            ScreenOffset.setCursor(listSelect + listScroll);
            return;
        }
        if (InputKeys.isPressed(2)) {
            // With six quests the highlight moves to row 3, then listScroll climbs to 2, where the
            // last row shows quest 5; with no quests neither branch applies.
            int visibleCount = Math.min(4, listRows.length);
            if (listSelect < visibleCount - 1) {
                listSelect++;
            } else if (listScroll < listRows.length - 4) {
                listScroll++;
            }
            ScreenOffset.setCursor(listSelect + listScroll);
        }
    }

    /**
     * Draws up to four titles from listScroll, the scroll thumb and the description and progress
     * text of the highlighted quest; the thumb only appears when more than four quests exist,
     * because drawClippedBar skips lists that fit.
     */
    private static void paintQuestLogTab(Graphics g) {
        paintSlots(g, 14);
        if (listRows.length > 0) {
            ScreenOffset.drawCursor(g, 14, 10 + listSelect);
        }
        int visibleCount = Math.min(4, listRows.length);
        if (listRows.length > 0) {
            drawClippedBar(g, 14, 9, listRows.length, 4, listScroll, 16711680);
        }
        for (int i = 0; i < visibleCount; i++) {
            short[] r = ScreenOffset.getRect(14, 14 + i);
            Rect rect = new Rect(r[0] - ScreenOffset.originX, r[1] - ScreenOffset.originY, r[2], r[3]);
            ScreenOffset.drawTextInRect(g, listRows[listScroll + i][0], rect, 14089984, -1, i + listScroll);
        }
        if (listSelect + listScroll < listRows.length) {
            ScreenOffset.drawText(g, listRows[listSelect + listScroll][1], 14, 8, ScreenOffset.getWidth(14, 8), 14089984, -1, listSelect + listScroll);
        }
        if (listSelect + listScroll < listRows.length) {
            short[] r = ScreenOffset.getRect(14, 18);
            Rect rect = new Rect(r[0] - ScreenOffset.originX, r[1] - ScreenOffset.originY, r[2], r[3]);
            ScreenOffset.drawTextInRect(g, listRows[listSelect + listScroll][2], rect, 14089984, -1, listSelect + listScroll);
        }
    }

    /**
     * Opens the equip screen in category mode, list 0, with the stat comparison cleared.
     */
    private static void initEquipTab() {
        equipMode = false;
        updateStatDiff(null);
        menuState.setTab(0, true);
    }

    /**
     * Runs the equip screen in two modes: category mode picks a slot among three, and equip mode
     * lists the items for that slot, with entry 0 leading back; the levelLowMsg prompt blocks all
     * input until key 8192.
     */
    private static void updateEquipTab() {
        if (showMessage) {
            if (InputKeys.isPressed(8192)) {
                showMessage = false;
            }
            return;
        }
        // moved uses equipMode from before this frame's keys, so the stat preview is only
        // recalculated while already in equip mode.
        boolean moved = menuState.moveSelection();
        Skill selected = menuState.getCurrent();
        if (moved && equipMode) {
            updateStatDiff(selected);
        }
        if (equipMode) {
            if (InputKeys.isPressed(8192)) {
                equipMode = false;
                updateStatDiff(null);
                menuState.setTab(0, false);
            }
            if (InputKeys.isPressed(20480)) {
                // Cursor 0 is the return entry and closes the list without equipping; otherwise
                // player.equip decides, and a false result shows the prompt and keeps equip mode
                // open.
                boolean ok = menuState.getCursor() == 0 || player.equip(selected);
                if (!ok) {
                    showMessage = true;
                    return;
                }
                equipMode = false;
                updateStatDiff(null);
                menuState.setTab(0, false);
            }
        } else {
            if (InputKeys.isPressed(8192)) {
                // When the menu was reached from GameCanvas screen 15, 16 or 18, back goes to
                // screen 16 instead of the tab bar; the inlay and skill screens use the same rule.
                if (GameCanvas.previousScreen == 15 || GameCanvas.previousScreen == 16 || GameCanvas.previousScreen == 18) {
                    GameCanvas.setScreen(16);
                } else {
                    pushScreen(0);
                }
            } else if (InputKeys.isPressed(20480)) {
                equipMode = true;
                // Category 0, 1 and 2 open lists 1, 2 and 3 and record the id held in attribute
                // 20, 21 or 24, the same slots updateStatDiff compares against.
                switch (menuState.getCursor()) {
                    case 0:
                        menuState.setTab(1, true);
                        equippedId = player.attributes[20];
                        return;
                    case 1:
                        menuState.setTab(2, true);
                        equippedId = player.attributes[21];
                        return;
                    case 2:
                        menuState.setTab(3, true);
                        equippedId = player.attributes[24];
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Paints five stat values with their previewed change, the category or item list, the scroll
     * thumb, the description of the highlighted entry and the prompt when showMessage is set.
     */
    private static void paintEquipTab(Graphics g) {
        Skill item;
        paintSlots(g, 2);
        for (int i = 0; i < statDiff.length; i++) {
            int statIdx = 0;
            // Maps statDiff positions back to the attribute indices used by updateStatDiff: 1, 3,
            // 4, 5 and 6.
            switch (i) {
                case 0:
                    statIdx = 1;
                    break;
                case 1:
                    statIdx = 3;
                    break;
                case 2:
                    statIdx = 4;
                    break;
                case 3:
                    statIdx = 5;
                    break;
                case 4:
                    statIdx = 6;
                    break;
                default:
                    break;
            }
            int c;
            String hint = " ";
            // Positive changes use colour 65280 and a hint string, negative ones colour 16711680
            // and another, and zero the normal text colour with a blank hint.
            if (statDiff[i] > 0) {
                c = 65280;
                hint = "\u5347";
            } else if (statDiff[i] < 0) {
                c = 16711680;
                hint = "\u964d";
            } else {
                c = 14089984;
            }
            // The fifth stat is shown with a percent sign in slots 34 and 35; the others use slots
            // 12 - i and 32 - i, so stat 0 sits in slot 12 and stat 3 in slot 9.
            if (i == 4) {
                // Numeric sum before the text: attribute 20 with a change of 3 shows 23, not 203.
                ScreenOffset.drawText(g, GameCanvas.player.attributes[statIdx] + statDiff[i] + "%", 2, 34, 0, c, -1, 12 - i);
                ScreenOffset.drawText(g, hint, 2, 35, 0, c, -1, 32 - i);
            } else {
                ScreenOffset.drawText(g, GameCanvas.player.attributes[statIdx] + statDiff[i] + "", 2, 12 - i, 0, c, -1, 12 - i);
                ScreenOffset.drawText(g, hint, 2, 32 - i, 0, c, -1, 32 - i);
            }
        }
        if (equipMode) {
            int visibleCount = Math.min(menuState.getVisibleCount(), menuState.getItemCount());
            ScreenOffset.drawCursor(g, 2, 15 + menuState.cursorBase);
            for (int i = 0; i < visibleCount; i++) {
                // The first list entry is the return row, drawn with the same label whichever
                // value equippedId holds; every other row prefixes the item name.
                if (i + menuState.pageStart == 0) {
                    String label = equippedId < 0 ? "\u8fd4\u56de" : "\u8fd4\u56de";
                    ScreenOffset.drawText(g, label, 2, 15, 0, 14089984, -1, 15);
                } else {
                    item = menuState.getItem(i + menuState.pageStart);
                    ScreenOffset.drawText(g, "\u88c5\u5907" + item.getName(),
                            2, 15 + i, 0, 14089984, -1, 15);
                }
            }

        } else {
            ScreenOffset.drawCursor(g, 2, 15 + menuState.cursorBase);
            // In category mode each row shows the slot label, the worn item's name and icon, or a
            // placeholder text when the slot is empty.
            for (int i = 0; i < menuState.getVisibleCount(); i++) {
                ScreenOffset.drawText(g, equipTypeNames[i + menuState.pageStart], 2, 18 + i * 3, 0, 14089984, -1, 18);
                item = menuState.getItem(i + menuState.pageStart);
                if (item != null) {
                    ScreenOffset.drawText(g, item.getName(), 2, 20 + i * 3, 0, 14089984, -1, 20);
                    showItemHint(2, 19 + i * 3, item.getBase());
                    GameCanvas.drawSpriteOnce(g, itemHint);
                } else {
                    ScreenOffset.drawText(g, "\u672a\u88c5\u5907", 2, 20 + i * 3, 0, 14089984, -1, 20);
                }
            }
        }
        if (menuState.getItemCount() > 0) {
            drawClippedBar(g, 2, 27, menuState.getItemCount(), menuState.getVisibleCount(), menuState.getCursor(), 16711680);
        }
        if (menuState.getCurrent() != null) {
            ScreenOffset.drawText(g, menuState.getCurrent().getDescription(), 2, 14, 17, 14089984, -1, 15 + menuState.getCursor());
        }
        if (showMessage) {
            DialogUtil.drawPrompt(g, levelLowMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
    }

    /**
     * Loads the equipped items for inlaying; when there are none the list stays null, the paint
     * draws nothing and the update only handles leaving.
     */
    private static void initInlayTab() {
        inlayItems = GameCanvas.player.getEquippedItems();
        if (inlayItems == null) {
            return;
        }
        inlayIndex = 0;
        gemsShort = false;
        slotsFull = false;
        refreshInlayInfo();
    }

    /**
     * Handles the inlay screen: an open result or warning prompt takes all input until key 8192,
     * and inlayDone and inlayFailed also reload the shown text because the gem count or the gem
     * stock has changed.
     */
    private static void updateInlayTab() {
        if (inlayDone) {
            if (InputKeys.isPressed(8192)) {
                refreshInlayInfo();
                inlayDone = false;
            }
            return;
        }
        if (gemLowFlag) {
            if (InputKeys.isPressed(8192)) {
                gemLowFlag = false;
            }
            return;
        }
        if (slotFullFlag) {
            if (InputKeys.isPressed(8192)) {
                slotFullFlag = false;
            }
            return;
        }
        if (inlayFailed) {
            if (InputKeys.isPressed(8192)) {
                refreshInlayInfo();
                inlayFailed = false;
            }
            return;
        }
        if (InputKeys.isPressed(8192)) {
            if (GameCanvas.previousScreen != 15 && GameCanvas.previousScreen != 16 && GameCanvas.previousScreen != 18) {
                pushScreen(0);
            } else {
                GameCanvas.setScreen(16);
            }
        }
        if (inlayItems == null) {
            return;
        }
        // Confirm first checks the limits found by refreshInlayInfo, then tries to add one gem to
        // the selected item.
        if (InputKeys.isPressed(20480)) {
            if (slotsFull) {
                slotFullFlag = true;
                return;
            }
            if (gemsShort) {
                gemLowFlag = true;
                return;
            }
            // Draws a number between 1 and 100 and compares it with the success rate for the next
            // gem level; a rate of 85 means rolls up to 85 succeed.
            int roll = DialogUtil.randomInt(1, 100);
            int nextLevel = inlayItems[inlayIndex].getGemCount() + 1;
            if (roll <= inlayItems[inlayIndex].getSuccessRate(nextLevel)) {
                // The item is taken off before the gem is added and worn again afterwards, so the
                // player's totals drop the old bonuses and gain the new ones.
                GameCanvas.player.unequip(inlayItems[inlayIndex]);
                inlayItems[inlayIndex].inlayGem();
                GameCanvas.player.equip(inlayItems[inlayIndex]);
                // Gems sit in the backpack under 0x1000 combined with the gem type; the cost is
                // charged on success here and on failure below.
                GameCanvas.player.consumeBackpackItem(0x1000 | inlayItems[inlayIndex].getGemType(), inlayItems[inlayIndex].getGemCost(nextLevel));
                inlayDone = true;
                return;
            }
            GameCanvas.player.consumeBackpackItem(0x1000 | inlayItems[inlayIndex].getGemType(), inlayItems[inlayIndex].getGemCost(nextLevel));
            inlayFailed = true;
            // Clears the pressed keys so the confirm that caused the failure is not read again
            // before the failure prompt.
            InputKeys.clear();
            return;
        }
        // Left and right, keys 4 and 8, cycle through the items with wrap only when there are at
        // least two.
        if (inlayItems.length < 2) {
            return;
        }
        if (InputKeys.isPressed(4)) {
            inlayIndex--;
            if (inlayIndex < 0) {
                inlayIndex = inlayItems.length - 1;
            }
            refreshInlayInfo();
            return;
        }
        if (InputKeys.isPressed(8)) {
            inlayIndex++;
            if (inlayIndex >= inlayItems.length) {
                inlayIndex = 0;
            }
            refreshInlayInfo();
        }
    }

    private static void paintInlayTab(Graphics g) {
        if (inlayItems == null) {
            return;
        }
        paintSlots(g, 12);
        ImageLoader.setImage(Resources.cardFrame);
        showItemHint(12, 10, inlayItems[inlayIndex].getBase());
        GameCanvas.drawSpriteOnce(g, itemHint);
        ScreenOffset.drawText(g, inlayName, 12, 9, 17, 14089984, -1, 9);
        short[] rect = ScreenOffset.getRect(12, 12);
        TextRenderer.drawWrappedText(g, inlayInfo, 0, rect[0] - ScreenOffset.originX, rect[1] - ScreenOffset.originY, rect[2], rect[3], 17, 14089984, -1);
        ScreenOffset.drawText(g, inlayBonus, 12, 11, 17, 14089984, -1, 11);
        if (inlayDone) {
            DialogUtil.drawPrompt(g, inlaySuccessMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
        if (gemLowFlag) {
            DialogUtil.drawPrompt(g, gemLowMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
        if (slotFullFlag) {
            DialogUtil.drawPrompt(g, slotFullMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
        if (inlayFailed) {
            DialogUtil.drawPrompt(g, failMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
    }

    /**
     * Rebuilds the name, info and bonus text of the selected inlay item and recomputes slotsFull
     * and gemsShort; it must run after any change to the item or the gem stock.
     */
    public static final void refreshInlayInfo() {
        if (inlayItems == null) {
            return;
        }
        ScreenOffset.scrollKey = -1;
        Skill item = inlayItems[inlayIndex];
        inlayName = item.getName();
        // A full item gets a fixed text and a blank bonus and returns before the cost check, so
        // gemsShort keeps its earlier value, which the update never reaches because slotsFull is
        // tested first.
        if (item.isSlotsFull()) {
            inlayInfo = "\u88c5\u5907\u63d2\u69fd\u5df2\u6ee1\uff01";
            inlayBonus = " ";
            slotsFull = true;
            return;
        }
        int nextLevel = item.getGemCount() + 1;
        short power = item.getPower();
        // Power 0 and 1 each name their own gem and every other power shares a third name; the
        // bonus text below uses the same three-way split.
        String gemName = power == 0 ? "\u7ea2\u7425\u73c0" : power == 1 ? "\u84dd\u739b\u7459" : "\u9ed1\u66dc\u77f3";
        int cost = item.getGemCost(nextLevel);
        int owned = GameCanvas.player.getPartCount(item);
        // The player lacks gems when the cost of the next level exceeds the count returned by
        // getPartCount; needing 3 with 2 owned sets it.
        gemsShort = cost > owned;
        // success rate in percent, indexed by the next gem level
        int[] rates = {100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30};
        inlayInfo = "\u6709" + gemName + owned + "&" + "\u5df2\u9576\u5d4c\u5b9d\u77f3" + (item.getGemCount() - 1) + "/"
                + (item.stats[5] - 1) + "&\u6210\u529f\u7387\uff1a" + rates[nextLevel] + "%";
        // Bonus values come from the item's stats for the next gem level: entry 4 for power 0, 5
        // for power 1 and 6 for any other power.
        short[] levelStats = item.getLevelStats((short) (item.getGemCount() + 1));
        short attack = levelStats[4];
        short defense = levelStats[5];
        short crit = levelStats[6];
        if (power == 0) {
            inlayBonus = "\u653b\u51fb + " + attack;
        } else if (power == 1) {
            inlayBonus = "\u9632\u5fa1 + " + defense;
        } else {
            inlayBonus = "\u66b4\u51fb + " + crit + "%";
        }
        slotsFull = false;
    }

    /**
     * actionIndex picks one of four item lists on the sell screen; actionChoice picks between
     * entry 0 and entry 1 of the popup on the first list.
     */
    private static int actionIndex = 0;
    private static int actionChoice;
    private static int quantity = 1;
    private static String sellLabel = "\u51fa\u552e";
    private static boolean showNoSell;
    private static String noSellMsg = "\u65e0\u6cd5\u51fa\u552e\uff01";
    private static String confirmUseMsg = "\u786e\u5b9a\u4f7f\u7528\u56de\u57ce\u5377?";

    /**
     * Opens the sell screen on its first list, list 4, with every popup closed.
     */
    private static void initSellTab() {
        quantityMode = false;
        selectingAction = false;
        actionIndex = 0;
        menuState.setTab(4, true);
    }

    /**
     * Handles the sell screen in order of priority: the no-sell prompt, the use confirmation, the
     * quantity popup, the two-entry popup and finally the list itself; each layer returns so only
     * one reads keys in a frame.
     */
    private static void updateSellTab() {
        if (showNoSell) {
            if (InputKeys.isPressed(8192)) {
                showNoSell = false;
            }
            return;
        }
        if (confirmUse) {
            if (InputKeys.isPressed(20480)) {
                GameCanvas.player.useItem(menuState.getCurrent());
                confirmUse = false;
                // Stacks are removed from the list once their count, read through getTier, falls
                // to zero.
                if (menuState.getCurrent().getTier() <= 0) {
                    menuState.removeAt(menuState.getCursor());
                }
                return;
            } else if (InputKeys.isPressed(8192)) {
                confirmUse = false;
            }
            return;
        }
        if (quantityMode) {
            // Quantity wraps between 1 and the stack count: with 5 in the stack, left at 1 jumps
            // to 5 and right at 5 jumps back to 1.
            if (InputKeys.isPressed(4)) {
                if (quantity > 1) {
                    quantity--;
                } else {
                    quantity = menuState.getCurrent().getTier();
                }

            } else if (InputKeys.isPressed(8)) {
                if (quantity < menuState.getCurrent().getTier()) {
                    quantity++;
                } else {
                    quantity = 1;
                }
            } else if (InputKeys.isPressed(20480)) {
                // The second list removes items with removeItemStack and the other lists with
                // consumeBackpackStack; in both cases the player is paid quantity times
                // getPrice(true), so 3 at 15 adds 45 gold.
                switch (actionIndex) {
                    case 1:
                        player.removeItemStack(menuState.getCurrent(), quantity);
                        break;
                    default:
                        player.consumeBackpackStack(menuState.getCurrent(), quantity);
                        break;
                }
                player.gold += quantity * menuState.getCurrent().getPrice(true);
                quantityMode = false;
                if (menuState.getCurrent().getTier() <= 0) {
                    menuState.removeAt(menuState.getCursor());
                }
            } else if (InputKeys.isPressed(8192)) {
                quantityMode = false;
            }
            return;
        }
        if (selectingAction) {
            if (InputKeys.isPressed(1) || InputKeys.isPressed(2)) {
                // Up or down flips between the two popup entries.
                actionChoice = actionChoice == 0 ? 1 : 0;
            }
            if (InputKeys.isPressed(20480)) {
                switch (actionChoice) {
                    case 0:
                        selectingAction = false;
                        Skill item = menuState.getCurrent();
                        // Items whose note is "5" need a second confirmation through confirmUse,
                        // and while QuestList.flags[10] is non-zero they only show a message
                        // instead.
                        if (item.getNote().equals("5")) {
                            if (QuestList.flags[10] != 0) {
                                GameCanvas.showMessage((byte) 2, "\u63d0\u793a:\u5f53\u524d\u4e0d\u80fd\u4f7f\u7528\u56de\u57ce\u5377\uff01", (short) 242);
                                break;
                            }
                            confirmUse = true;
                            break;
                        }
                        GameCanvas.player.useItem(item);
                        if (menuState.getCurrent().getTier() <= 0) {
                            menuState.removeAt(menuState.getCursor());
                        }
                        break;
                    case 1:
                        selectingAction = false;
                        quantityMode = true;
                        quantity = 1;
                        break;
                    default:
                        break;
                }
            }
            if (InputKeys.isPressed(8192)) {
                selectingAction = false;
            }
            return;
        }
        // The list cursor only moves when the list has entries.
        if (menuState.getItemCount() > 0) {
            menuState.moveSelection();
        }
        int prev = actionIndex;
        if (InputKeys.isPressed(4)) {
            if (actionIndex > 0) {
                actionIndex--;
            } else {
                actionIndex = 3;
            }
        }
        if (InputKeys.isPressed(8)) {
            if (actionIndex < 3) {
                actionIndex++;
            } else {
                actionIndex = 0;
            }
        }
        // Changing list with left or right reloads menuState with list 4 to 7 and resets
        // ScreenOffset.scrollKey.
        if (prev != actionIndex) {
            ScreenOffset.scrollKey = -1;
            switch (actionIndex) {
                case 0:
                    menuState.setTab(4, true);
                    break;
                case 1:
                    menuState.setTab(5, true);
                    break;
                case 2:
                    menuState.setTab(6, true);
                    break;
                case 3:
                    menuState.setTab(7, true);
                    break;
                default:
                    break;
            }
        }
        if (InputKeys.isPressed(20480)) {
            if (menuState.getItemCount() <= 0) {
                return;
            }
            Skill item = menuState.getCurrent();
            // The first list opens the two-entry popup; the other three go straight to the
            // quantity popup, or to the no-sell prompt when getPrice(false) is zero or less.
            switch (actionIndex) {
                case 0:
                    selectingAction = true;
                    actionChoice = 0;
                    break;
                case 1:
                case 2:
                case 3:
                    if (item.getPrice(false) > 0) {
                        quantityMode = true;
                        quantity = 1;
                        break;
                    }
                    showNoSell = true;
                    return;
                default:
                    break;
            }
        }
        if (InputKeys.isPressed(8192)) {
            pushScreen(0);
        }
    }

    /**
     * Paints the four list tabs, the item list with icons and counts, the scroll thumb and
     * description, then one popup and at most one prompt on top.
     */
    private static void paintSellTab(Graphics g) {
        paintSlots(g, 3);
        ScreenOffset.drawCursor(g, 3, 5 + actionIndex);
        int visibleCount = Math.min(menuState.getItemCount(), menuState.getVisibleCount());
        Skill item = null;
        ScreenOffset.drawCursor(g, 3, 19 + menuState.cursorBase);
        if (visibleCount == 0) {
            TextRenderer.drawCenteredText(g, "\u7a7a", 33, ScreenOffset.getRect(3, 27), 16777215);
        } else {
            for (int i = 0; i < visibleCount; i++) {
                item = menuState.getItem(i + menuState.pageStart);
                // A null entry ends the paint for this frame, so the popups and prompts below are
                // not drawn either.
                if (item == null) {
                    return;
                }
                ScreenOffset.drawText(g, item.getName(), 3, 24 + i * 3, 0, 14089984, -1, 24);
                ScreenOffset.drawText(g, item.getTier() + "", 3, 25 + i * 3, 0, 14089984, -1, 25);
                showItemHint(3, 23 + i * 3, item.getBase());
                GameCanvas.drawSpriteOnce(g, itemHint);
            }
            if (menuState.getCurrent() != null) {
                ScreenOffset.drawText(g, menuState.getCurrent().getDescription(), 3, 18, 17, 14089984, -1, menuState.getCursor());
            }
            if (menuState.getItemCount() > 0) {
                drawClippedBar(g, 3, 36, menuState.getItemCount(), menuState.getVisibleCount(), menuState.getCursor(), 16711680);
            }
        }
        // Draws popup layout 16 with slot 2 + actionChoice marked, then clears that slot's marks
        // to -1.
        if (selectingAction) {
            ScreenOffset.setMarkX(16, 2 + actionChoice,
                    ScreenOffset.getMarkX(16, 2 + actionChoice));
            ScreenOffset.setMarkY(16, 2 + actionChoice,
                    ScreenOffset.getMarkY(16, 2 + actionChoice));
            paintSlots(g, 16);
            ScreenOffset.setMarkX(16, 2 + actionChoice, (short) -1);
            ScreenOffset.setMarkY(16, 2 + actionChoice, (short) -1);
        } else if (quantityMode) {
            paintSlots(g, 19);
            ScreenOffset.drawText(g, sellLabel, 19, 5, 17, 240895, -1, 5);
            ScreenOffset.drawText(g, menuState.getCurrent().getName(), 19, 7, 17, 14089984, -1, 7);
            ScreenOffset.drawText(g, quantity + "", 19, 4, 17, 14089984, -1, 4);
            ScreenOffset.drawText(g, (quantity * menuState.getCurrent().getPrice(true)) + "", 19, 6, 17, 14089984, -1, 6);
        }
        if (showNoSell) {
            DialogUtil.drawPrompt(g, noSellMsg, null, "\u8fd4\u56de", 14089984, 0);
        } else if (confirmUse) {
            DialogUtil.drawPrompt(g, confirmUseMsg, "\u786e\u5b9a", "\u53d6\u6d88", 14089984, 0);
        }
    }

    /**
     * Opens skill list 10 and clears pending keys so the press that opened the screen does not
     * also spend a point.
     */
    private static void initSkillTab() {
        menuState.setTab(10, true);
        InputKeys.clear();
    }

    /**
     * Handles skill upgrades: one of the three prompts takes input until key 8192; otherwise
     * confirm, pressed or held, spends one skill point from attribute 36 per frame on the
     * highlighted skill.
     */
    private static void updateSkillTab() {
        Hero player = GameCanvas.player;
        if (noSkillPointsFlag || maxLevelFlag) {
            if (InputKeys.isPressed(8192)) {
                maxLevelFlag = false;
                noSkillPointsFlag = false;
                enhanceDone = false;
                InputKeys.clear();
            }
            return;
        }
        if (enhanceDone) {
            if (InputKeys.isPressed(8192)) {
                maxLevelFlag = false;
                noSkillPointsFlag = false;
                enhanceDone = false;
                InputKeys.clear();
                // Reloads the list after an upgrade because the upgraded skill replaced the old
                // one in player.equipped.
                menuState.refresh();
            }
            return;
        }
        menuState.moveSelection();
        if (InputKeys.isPressed(8192)) {
            if (GameCanvas.previousScreen == 15 || GameCanvas.previousScreen == 16 || GameCanvas.previousScreen == 18) {
                GameCanvas.setScreen(16);
            } else {
                pushScreen(0);
            }
        } else {
            if (InputKeys.isPressed(20480) || InputKeys.isHeld(20480)) {
                if (player.attributes[36] <= 0) {
                    noSkillPointsFlag = true;
                    return;
                }
                if (menuState.getCurrent().getNextLevelId() < 0) {
                    maxLevelFlag = true;
                    return;
                }
                // Column 6 of the skill's row in ItemTable.itemData is the number of points
                // needed, and column 2 the id of the skill it becomes.
                short prereq = ItemTable.itemData[menuState.getCurrent().getIndex()][6];
                player.attributes[36]--;
                menuState.getCurrent().stats[4]++;
                // With a need of 3, the third point raises stats[4] to 3 and swaps in the new
                // skill everywhere the old object sits in player.equipped.
                if (menuState.getCurrent().stats[4] >= prereq) {
                    Skill upgraded = Skill.create((short) 2, ItemTable.itemData[menuState.getCurrent().getIndex()][2]);
                    for (int s = 0; s < player.equipped.length; s++) {
                        if (player.equipped[s] == menuState.getCurrent()) {
                            player.equipped[s] = upgraded;
                        }
                    }
                    enhanceDone = true;
                    InputKeys.clear();
                }
            }
        }
    }

    /**
     * Paints the free skill points and, for each shown skill, a progress bar and the text name
     * learned/needed; the description line reads getCurrent without a null check, so the list must
     * not be empty here.
     */
    private static void paintSkillTab(Graphics g) {
        paintSlots(g, 13);
        ScreenOffset.drawText(g, player.attributes[36] + "", 13, 13, 17, 14089984, -1, 13);
        ScreenOffset.drawCursor(g, 13, 6 + menuState.cursorBase);
        for (int i = 0; i < Math.min(menuState.getVisibleCount(), menuState.getItemCount()); i++) {
            short[] cell = ScreenOffset.getRect(13, 9 + i);
            Rect cellRect = new Rect(cell[0] - ScreenOffset.originX, cell[1] - ScreenOffset.originY, cell[2], cell[3]);
            short prereq = ItemTable.itemData[menuState.getItem(i + menuState.pageStart).getIndex()][6];
            short learned = menuState.getItem(i + menuState.pageStart).stats[4];
            if (prereq > 0) {
                // Bar width is the learned share of the cell width: a 90-wide cell with 1 of 3
                // points gives 30; skills that need 0 points get no bar.
                int progressWidth = (cell[2] * learned) / prereq;
                g.setClip(0, 0, 240, 320);
                g.setColor(16763648);
                g.fillRoundRect(cell[0] - ScreenOffset.originX, cell[1] - ScreenOffset.originY + 1, progressWidth, cell[3] - 2, 3, 3);
            }
            ScreenOffset.drawTextInRect(g, menuState.getItem(i + menuState.pageStart).getName() + " " + learned + "/" + prereq, cellRect, 14089984, -1, i == menuState.cursorBase ? 0 : 1);
        }
        paintTabFrame(g, 21, 1);
        ScreenOffset.drawText(g, menuState.getCurrent().getDescription(), 13, 4, 17, 14089984, -1, menuState.getCursor());
        if (enhanceDone) {
            DialogUtil.drawPrompt(g, enhanceSuccessMsg, null, "\u8fd4\u56de", 14089984, 0);
        } else if (noSkillPointsFlag) {
            DialogUtil.drawPrompt(g, noSkillPointsMsg, null, "\u8fd4\u56de", 14089984, 0);
        } else if (maxLevelFlag) {
            DialogUtil.drawPrompt(g, maxLevelMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
    }

    /**
     * Index into settingsItems, wrapped between 0 and 2 by the update.
     */
    public static int settingsIndex;
    private static final String[] settingsItems = {"\u6e38\u620f\u5e2e\u52a9", "\u663e\u793a\u5730\u56fe",
            "\u56de\u4e3b\u83dc\u5355"};
    public static boolean inSettingsSub = false;
    private static boolean showBackConfirm = false;
    private static String backConfirmMsg = "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355?";

    /**
     * Handles settings: while the help text is open only back and scrolling apply; otherwise up
     * and down move the cursor, confirm acts on the entry or on the open confirmation, and back
     * closes the confirmation or returns to the tab bar.
     */
    private static void updateSettingsTab() {
        if (inSettingsSub) {
            if (InputKeys.isPressed(8192)) {
                inSettingsSub = false;
                GameCanvas.clearText();
            } else {
                GameCanvas.scrollText();
            }
        } else if (InputKeys.isPressed(1)) {
            settingsIndex--;
            if (settingsIndex < 0) {
                settingsIndex = settingsItems.length - 1;
            }
        } else if (InputKeys.isPressed(2)) {
            settingsIndex++;
            if (settingsIndex > settingsItems.length - 1) {
                settingsIndex = 0;
            }
        } else if (InputKeys.isPressed(20480)) {
            // A confirm while the confirmation is open calls GameCanvas.resetGame; entry 2 only
            // opens it, so leaving takes two confirms.
            if (showBackConfirm) {
                showBackConfirm = false;
                GameCanvas.resetGame();
            } else {
                switch (settingsIndex) {
                    case -1:
                        SoundToggle.enabled = !SoundToggle.enabled;
                        break;
                    case 0:
                        inSettingsSub = true;
                        // Entry 0 shows MenuText.labels[0] through GameCanvas's text view until
                        // key 8192 clears it.
                        GameCanvas.showText(MenuText.labels[0]);
                        break;
                    case 1:
                        // Entry 1 toggles GameCanvas.showLayer, whose state the paint shows in
                        // slot 13.
                        GameCanvas.showLayer = !GameCanvas.showLayer;
                        break;
                    case 2:
                        showBackConfirm = true;
                        break;
                    default:
                        break;
                }
            }
        } else if (InputKeys.isPressed(8192)) {
            if (showBackConfirm) {
                showBackConfirm = false;
            } else {
                pushScreen(0);
            }
        }
    }

    /**
     * Draws only the scrolling text while it is open and only the confirmation message while that
     * is open; otherwise the title, the three entries, the cursor and the showLayer state.
     */
    private static void paintSettingsTab(Graphics g) {
        if (inSettingsSub) {
            GameCanvas.drawText(g);
            return;
        }
        paintSlots(g, 7);
        if (showBackConfirm) {
            FontRenderer.drawFramedText(g, backConfirmMsg, 120, 160, 33, 14089984);
            return;
        }
        ScreenOffset.drawText(g, "- \u8bbe\u7f6e -", 7, 3, 17, 240895, 0, 0);
        ScreenOffset.drawCursor(g, 7, 4 + settingsIndex);
        for (int i = 0; i < settingsItems.length; i++) {
            ScreenOffset.drawText(g, settingsItems[i], 7, i + 8, 17, 14089984, -1, 0);
        }
        ScreenOffset.drawText(g, GameCanvas.showLayer ? "\u6253\u5f00" : "\u5173\u95ed", 7, 13, 17, 14089984, -1, 0);
    }

    /**
     * Stores the mode read by initBuyTab; it must be set before the buy screen is pushed to pick
     * the first list.
     */
    public static final void setMenuMode(byte b) {
        menuMode = b;
    }

    public static final byte getMenuMode() {
        return menuMode;
    }

    /**
     * Opens the buy screen with every popup closed and the list chosen by menuMode.
     */
    public static final void initBuyTab() {
        showNotEnoughMoney = false;
        showBuyDone = false;
        buyCount = 0;
        buyingMode = false;
        subMenu = menuMode == 1 ? 0 : 1;
        menuState.setTab(subMenu == 0 ? 8 : 9, true);
    }

    /**
     * Empties the shared list before leaving the buy screen.
     */
    public static final void resetMenu() {
        menuState.clear();
    }

    /**
     * Handles buying: the success prompt closes on key 8192; the money prompt either hands over to
     * PayManager with request 4 or closes; the quantity popup sets the count and pays; otherwise
     * left and right swap lists 8 and 9 and up and down move the cursor.
     */
    public static final void updateBuyTab() {
        int totalPrice;
        if (showBuyDone) {
            if (InputKeys.isPressed(8192)) {
                showBuyDone = false;
            }
            return;
        }
        if (showNotEnoughMoney) {
            if (InputKeys.isPressed(20480)) {
                InputKeys.clear();
                savedScreen = GameCanvas.previousScreen;
                PayManager.checkPayStatus((byte) 4);
                showNotEnoughMoney = false;
            } else if (InputKeys.isPressed(8192)) {
                showNotEnoughMoney = false;
            }
            return;
        }
        if (buyingMode) {
            // The count cannot drop below 1 but has no upper bound when raised.
            if (InputKeys.isPressed(4) && buyCount > 1) {
                buyCount--;
            }
            if (InputKeys.isPressed(8)) {
                buyCount++;
            }
            // Total is the unit price from getPrice(false) times the count: 4 at 30 costs 120.
            totalPrice = menuState.getCurrent().getPrice(false) * buyCount;
            if (InputKeys.isPressed(20480)) {
                if (totalPrice > player.gold) {
                    showNotEnoughMoney = true;
                    return;
                }
                buyingMode = false;
                showBuyDone = true;
                player.addGold(-totalPrice);
                // stats[0] of the item picks how it is given: 0 adds single items one call per
                // unit, 1 adds one stack of buyCount, and other values add nothing although the
                // gold is already taken.
                switch (menuState.getCurrent().stats[0]) {
                    case 0:
                        for (int i = 0; i < buyCount; i++) {
                            player.addItem(menuState.getCurrent());
                        }
                        break;
                    case 1:
                        player.addBackpackStack(menuState.getCurrent(), buyCount);
                        break;
                    default:
                        break;
                }
            }
            if (InputKeys.isPressed(8192)) {
                buyingMode = false;
                buyCount = 0;
            }
            return;
        }
        if (InputKeys.isPressed(4) || InputKeys.isPressed(8)) {
            subMenu = subMenu == 0 ? 1 : 0;
            menuState.setTab(subMenu == 0 ? 8 : 9, true);
        } else {
            menuState.moveSelection();
        }
        // Key 8192 or 16 clears the list and returns to GameCanvas screen 16 when that was the
        // previous screen, otherwise to screen 4.
        if (InputKeys.isPressed(8192) || InputKeys.isPressed(16)) {
            if (GameCanvas.previousScreen == 16) {
                resetMenu();
                GameCanvas.setScreen(GameCanvas.previousScreen);
            } else {
                resetMenu();
                GameCanvas.setScreen(4);
            }
        }
        if (InputKeys.isPressed(20480)) {
            buyCount = 1;
            buyingMode = true;
        }
    }

    /**
     * Paints the list tabs, gold, items with icons and unit prices, scroll thumb and description,
     * then the quantity popup and at most one prompt.
     */
    public static final void paintBuyTab(Graphics g) {
        paintSlots(g, 18);
        ScreenOffset.drawCursor(g, 18, 6 + subMenu);
        ScreenOffset.drawSlot(g, 18, 10);
        ScreenOffset.drawSlot(g, 18, 12);
        ScreenOffset.drawText(g, GameMenu.player.gold + "", 18, 20, 17, 14089984, -1, 20);
        int visibleCount = Math.min(menuState.getVisibleCount(), menuState.getItemCount());
        ScreenOffset.drawCursor(g, 18, 15 + menuState.cursorBase);
        Skill item = null;
        for (int i = 0; i < visibleCount; i++) {
            item = menuState.getItem(i + menuState.pageStart);
            ScreenOffset.drawText(g, item.getName(), 18, 23 + i * 2, 0, 14089984, -1, 29);
            showItemHint(18, 22 + i * 2, item.getBase());
            GameCanvas.drawSpriteOnce(g, itemHint);
            ScreenOffset.drawText(g, item.getPrice(false) + "", 18, 32 + i, 0, 14089984, -1, 32);
        }
        if (menuState.getItemCount() > 0) {
            drawClippedBar(g, 18, 21, menuState.getItemCount(), menuState.getVisibleCount(), menuState.getCursor(), 16711680);
        }
        if (menuState.getCurrent() != null) {
            ScreenOffset.drawText(g, menuState.getCurrent().getDescription(), 18, 14, 17, 14089984, -1, menuState.getCursor());
        }
        if (buyingMode) {
            paintSlots(g, 19);
            ScreenOffset.drawText(g, "\u8d2d\u4e70", 19, 5, 17, 240895, -1, 5);
            ScreenOffset.drawText(g, menuState.getCurrent().getName(), 19, 7, 17, 14089984, -1, 7);
            ScreenOffset.drawText(g, buyCount + "", 19, 4, 17, 14089984, -1, 4);
            ScreenOffset.drawText(g, (menuState.getCurrent().getPrice(false) * buyCount) + "", 19, 6, 17, 14089984, -1, 6);
        }
        if (showBuyDone) {
            DialogUtil.drawPrompt(g, buySuccessMsg, null, "\u8fd4\u56de", 14089984, 0);
        } else if (showNotEnoughMoney) {
            DialogUtil.drawPrompt(g, notEnoughMoneyMsg, "\u786e\u5b9a", "\u8fd4\u56de", 14089984, 0);
        }
    }

    /**
     * Loads exchange list 12 into the shared controller.
     */
    public static final void initExchangeTab() {
        menuState.setTab(12, true);
    }

    public static final void resetExchange() {
        menuState.clear();
    }

    /**
     * Turns ten of the highlighted material into the gold listed in exchangeCosts; back clears the
     * list and returns to GameCanvas.previousScreen, and open result prompts close on key 8192.
     */
    public static final void updateExchangeTab() {
        if (showExchangeDone || showExchangeFail) {
            if (InputKeys.isPressed(8192)) {
                showExchangeDone = false;
                showExchangeFail = false;
            }
            return;
        }
        if (InputKeys.isPressed(8192)) {
            resetExchange();
            GameCanvas.setScreen(GameCanvas.previousScreen);
        }
        if (InputKeys.isPressed(20480)) {
            // Looks up the material with the key stored by the last paint; no stack at all counts
            // as a failed exchange.
            Skill stored = (Skill) GameCanvas.player.backpack.get(exchangeItemId + "");
            if (stored == null) {
                showExchangeFail = true;
                return;
            }
            // Needs at least ten: stats[2] drops by 10 and the stack is taken out of the backpack
            // once getTier reports zero or less.
            if (stored.getTier() >= 10) {
                stored.stats[2] -= 10;
                GameCanvas.player.addGold(exchangeCosts[menuState.cursorBase + menuState.pageStart]);
                if (stored.getTier() <= 0) {
                    GameCanvas.player.backpack.remove(exchangeItemId + "");
                }
                showExchangeDone = true;
            } else {
                showExchangeFail = true;
            }
        }
        menuState.moveSelection();
    }

    /**
     * Paints the exchange entries with their gold values and icons, the owned count of the
     * highlighted material and the gold, and records that material's backpack key for the update.
     */
    public static final void paintExchangeTab(Graphics g) {
        paintSlots(g, 20);
        ScreenOffset.drawCursor(g, 20, 9 + menuState.cursorBase);
        ScreenOffset.drawSlot(g, 20, 40 + menuState.cursorBase);
        Skill item = null;
        int visibleCount = Math.min(menuState.getVisibleCount(), menuState.getItemCount());
        for (int i = 0; i < visibleCount; i++) {
            item = menuState.getItem(i + menuState.pageStart);
            ScreenOffset.drawText(g, item.getName() + "x10", 20, 24 + i, 0, 14089984, -1, -1);
            ScreenOffset.drawText(g, exchangeCosts[i + menuState.pageStart] + "", 20, 31 + i, 0, 14089984, -1, -1);
            showItemHint(20, 17 + i, item.getBase());
            GameCanvas.drawSpriteOnce(g, itemHint);
        }
        // Key is 0x1000 combined with stats[1] of the entry, the same scheme the inlay screen uses
        // for gems.
        exchangeItemId = (short) (0x1000 | menuState.getCurrent().stats[1]);
        item = (Skill) GameCanvas.player.backpack.get(exchangeItemId + "");
        short count = 0;
        if (item != null) {
            count = item.getTier();
        }
        ScreenOffset.drawText(g, count + "", 20, 39, 0, 14089984, -1, -1);
        ScreenOffset.drawText(g, GameCanvas.player.gold + "", 20, 38, 0, 14089984, -1, -1);

        if (menuState.getItemCount() > 0) {
            drawClippedBar(g, 20, 6, menuState.getItemCount(), menuState.getVisibleCount(), menuState.getCursor(), 16711680);
        }
        if (showExchangeDone) {
            DialogUtil.drawPrompt(g, exchangeSuccessMsg, null, "\u8fd4\u56de", 14089984, 0);
        } else if (showExchangeFail) {
            DialogUtil.drawPrompt(g, exchangeFailMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
    }

    /**
     * Craft screen state: 0 is the recipe list, 1 the three-entry action menu and 2 the ingredient
     * preview; -1 until initCraftTab runs.
     */
    private static byte craftState = -1;
    private static final int CRAFT_LIST = 0;
    private static final int CRAFT_ACTIONS = 1;
    private static byte craftIndex = 0;
    private static boolean craftDone = false;
    private static boolean craftFailed = false;
    private static String craftMsg = null;
    private static int selIndex = 0;
    /**
     * Array from Skill.parseSlots: entries 0 and 1 describe the result, and pairs 2-3, 4-5 and 6-7
     * the three ingredients.
     */
    private static short[] craftIngredients = null;
    private static Skill craftTarget = null;

    /**
     * Opens the first recipe list, 13, in list state with the result prompts closed.
     */
    private static void initCraftTab() {
        craftDone = false;
        craftFailed = false;
        craftIndex = 0;
        menuState.setTab(13, true);
        craftState = 0;
    }

    /**
     * Handles crafting: a result prompt takes input first, and only the prompt whose message
     * matches the purchase text reacts to confirm by handing over to PayManager with request 5.
     */
    private static void updateCraftTab() {
        if (craftDone || craftFailed) {
            if (InputKeys.isPressed(8192)) {
                craftDone = false;
                craftFailed = false;
            } else if (InputKeys.isPressed(20480)) {
                if ("\u719f\u7ec3\u5ea6\u4e0d\u591f,\u662f\u5426\u8d2d\u4e70\uff1f".equals(craftMsg)) {
                    savedScreen = GameCanvas.previousScreen;
                    PayManager.checkPayStatus((byte) 5);
                    craftFailed = false;
                }
            }
            return;
        }
        switch (craftState) {
            case CRAFT_LIST:
                if (InputKeys.isPressed(4) || InputKeys.isPressed(8)) {
                    // Left or right toggles craftIndex between 0 and 1 and so between recipe lists
                    // 13 and 14.
                    craftIndex++;
                    craftIndex %= 2;
                    menuState.setTab(13 + craftIndex, true);
                    return;
                }
                if (InputKeys.isPressed(8192)) {
                    pushScreen(0);
                    return;
                }
                if (InputKeys.isPressed(20480) && menuState.getCurrent() != null) {
                    craftState = 1;
                    selIndex = 0;
                    return;
                }
                menuState.moveSelection();
                break;
            case CRAFT_ACTIONS:
                if (InputKeys.isPressed(1)) {
                    // The action cursor stops at 0 and 2 rather than wrapping.
                    selIndex = selIndex > 0 ? selIndex - 1 : 0;
                } else if (InputKeys.isPressed(2)) {
                    selIndex = selIndex < 2 ? selIndex + 1 : 2;
                } else if (InputKeys.isPressed(20480)) {
                    // Entry 0 previews the ingredients, entry 1 crafts at once and entry 2 returns
                    // to the list.
                    switch (selIndex) {
                        case 0:
                            craftIngredients = Skill.parseSlots(menuState.getCurrent());
                            craftTarget = Skill.create(craftIngredients[0], craftIngredients[1]);
                            craftState = 2;
                            break;
                        case 1:
                            craftIngredients = Skill.parseSlots(menuState.getCurrent());
                            craftTarget = Skill.create(craftIngredients[0], craftIngredients[1]);
                            // tryCraft returns 2 on success, 0 when materials are missing, and any
                            // other value leads to the purchase message.
                            byte result = player.tryCraft(menuState.getCurrent(), craftTarget, craftIngredients);
                            if (result == 2) {
                                if (menuState.getCurrent().getTier() <= 0) {
                                    menuState.removeAt(menuState.getCursor());
                                }
                                craftDone = true;
                                craftMsg = "\u606d\u559c\u4f60\uff0c\u5408\u6210\u6210\u529f\uff01";
                                craftState = 0;
                            } else {
                                craftFailed = true;
                                if (result == 0) {
                                    craftMsg = "\u6750\u6599\u4e0d\u8db3";
                                } else {
                                    craftMsg = "\u719f\u7ec3\u5ea6\u4e0d\u591f,\u662f\u5426\u8d2d\u4e70\uff1f";
                                }
                            }
                            break;
                        case 2:
                            craftState = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                if (InputKeys.isPressed(8192)) {
                    craftState = 0;
                } else if (InputKeys.isPressed(20480)) {
                    // Clears keys before crafting so the same confirm is not read again while the
                    // result prompt opens.
                    InputKeys.clear();
                    byte result = player.tryCraft(menuState.getCurrent(),
                            craftTarget, craftIngredients);
                    if (result == 2) {
                        if (menuState.getCurrent().getTier() <= 0) {
                            menuState.removeAt(menuState.getCursor());
                        }
                        craftDone = true;
                        craftMsg = "\u606d\u559c\u4f60\uff0c\u5408\u6210\u6210\u529f\uff01";
                        craftState = 0;
                    } else {
                        craftFailed = true;
                        if (result == 0) {
                            craftMsg = "\u6750\u6599\u4e0d\u8db3";
                        } else {
                            craftMsg = "\u719f\u7ec3\u5ea6\u4e0d\u591f,\u662f\u5426\u8d2d\u4e70\uff1f";
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the current craft state and, over it, the result prompt with a second button only for
     * the purchase message.
     */
    private static void paintCraftTab(Graphics g) {
        switch (craftState) {
            case CRAFT_LIST:
                paintSlots(g, 4);
                ScreenOffset.drawCursor(g, 4, 12 + craftIndex);
                short[] rect = ScreenOffset.getRect(4, 17);
                TextRenderer.drawCenteredText(g, GameMenu.player.gold + "", 33, rect, 16777215);
                rect = ScreenOffset.getRect(4, 18);
                TextRenderer.drawCenteredText(g, GameMenu.player.attributes[36] + "", 33, rect, 16777215);

                int visibleCount = Math.min(menuState.getVisibleCount(), menuState.getItemCount());
                if (menuState.getItemCount() > 0) {
                    ScreenOffset.drawCursor(g, 4, 14 + menuState.cursorBase);
                }
                for (int i = 0; i < visibleCount; i++) {
                    Skill showItem = menuState.getItem(i + menuState.pageStart);
                    rect = ScreenOffset.getRect(4, 20 + (i * 2));
                    TextRenderer.drawCenteredText(g, showItem.getName(), 36, rect, 16777215);
                    TextRenderer.drawCenteredText(g, String.valueOf(showItem.getTier()), 40, rect, 16777215);
                    showItemHint(4, 19 + (i * 2), showItem.getBase());
                    GameCanvas.drawSpriteOnce(g, itemHint);
                    // Clearing itemHint after each icon makes showItemHint build a new sprite for
                    // every icon drawn in this loop.
                    itemHint = null;
                }

                Skill selItem;
                if ((selItem = menuState.getCurrent()) != null) {
                    ScreenOffset.drawText(g, selItem.getName() + "&" + selItem.getDescription(),
                            4, 25, 0, 14089984, -1, 17);
                }
                break;
            case CRAFT_ACTIONS:
                paintSlots(g, 8);
                ScreenOffset.drawCursor(g, 8, 5 + selIndex);
                break;
            case 2:
                Skill preview = menuState.getCurrent();
                paintSlots(g, 9);
                itemHint = null;
                rect = ScreenOffset.getRect(9, 9);
                TextRenderer.drawCenteredText(g, preview.getName(), 33, rect, 16777215);
                rect = ScreenOffset.getRect(9, 10);
                TextRenderer.drawCenteredText(g, GameMenu.player.attributes[36] + "", 33, rect, 16777215);

                for (int j = 0; j < 3; j++) {
                    rect = ScreenOffset.getRect(9, 12 + (j * 2));
                    // Ingredient j uses the type and id at positions (j + 1) * 2 and (j + 1) * 2 +
                    // 1, so j = 0 reads entries 2 and 3.
                    TextRenderer.drawCenteredText(g, Skill.getNameOf(craftIngredients[(j + 1) * 2],
                            craftIngredients[((j + 1) * 2) + 1]), 36, rect, 16777215);
                    // Ingredients of type 1 are listed as three units and all others as one.
                    if (craftIngredients[(j + 1) * 2] == 1) {
                        TextRenderer.drawCenteredText(g, "x3", 40, rect, 16777215);
                    } else {
                        TextRenderer.drawCenteredText(g, "x1", 40, rect, 16777215);
                    }
                    showItemHint(9, 11 + (j * 2), Skill.getBaseStat(craftIngredients[(j + 1) * 2],
                            craftIngredients[((j + 1) * 2) + 1]));
                    GameCanvas.drawSpriteOnce(g, itemHint);
                }
                ScreenOffset.drawText(g, craftTarget.getName() + "&" + craftTarget.getDescription(),
                        9, 17, 0, 14089984, -1, 17);
                break;
            default:
                break;
        }
        if (craftDone || craftFailed) {
            DialogUtil.drawPrompt(g, craftMsg, "\u719f\u7ec3\u5ea6\u4e0d\u591f,\u662f\u5426\u8d2d\u4e70\uff1f".equals(craftMsg) ? "\u786e\u5b9a" : null, "\u8fd4\u56de", 14089984, 0);
        }
    }

    /**
     * Gem screen state: 0 picks an equipment slot, 1 picks one of four holes in the chosen item
     * and 2 picks a gem to put in the hole.
     */
    private static byte gemState = 0;
    /**
     * Open prompts for a locked hole and for removing the gem in a filled hole; while either is
     * set only they read keys.
     */
    private static boolean holeLocked = false;
    private static boolean confirmDestroy = false;
    private static Skill selectedItem = null;

    /**
     * Opens list 0 in state 0; selIndex and gemCursor are reset only when an item is chosen.
     */
    private static void initGemSlotTab() {
        menuState.setTab(0, true);
        gemState = 0;
    }

    /**
     * Handles the gem screen by state; in gemSlots, -2 marks a locked hole, -1 an empty one and
     * any other value the gem set there.
     */
    private static void updateGemTab() {
        switch (gemState) {
            case 0:
                if (InputKeys.isPressed(8192)) {
                    pushScreen(0);
                    return;
                }
                if (InputKeys.isPressed(20480) && menuState.getCurrent() != null) {
                    selectedItem = menuState.getCurrent();
                    gemState = 1;
                    selIndex = 0;
                    gemCursor = 0;
                    return;
                }
                menuState.moveSelection();
                break;

            case 1:
                if (holeLocked || confirmDestroy) {
                    if (InputKeys.isPressed(8192)) {
                        holeLocked = false;
                        confirmDestroy = false;
                    } else if (InputKeys.isPressed(20480) && confirmDestroy) {
                        // Removing a gem takes the item off, empties the hole, recomputes the
                        // bonuses and wears it again so the player's totals follow.
                        player.unequip(selectedItem);
                        selectedItem.gemSlots[selIndex] = -1;
                        selectedItem.recalcBonuses();
                        player.equip(selectedItem);
                        confirmDestroy = false;
                    }
                    return;
                }

                if (InputKeys.isPressed(8192)) {
                    menuState.setTab(0, true);
                    gemState = 0;
                    return;
                }

                // the four gem holes form a 2x2 grid
                if (InputKeys.isPressed(4)) {
                    // Left and right step through holes 0 to 3 with wrap; up and down move by two,
                    // so from hole 1 up gives (1 - 2 + 4) % 4 = 3.
                    selIndex--;
                    selIndex += 4;
                    selIndex %= 4;
                } else if (InputKeys.isPressed(8)) {
                    selIndex++;
                    selIndex %= 4;
                } else if (InputKeys.isPressed(1)) {
                    selIndex -= 2;
                    selIndex += 4;
                    selIndex %= 4;
                } else if (InputKeys.isPressed(2)) {
                    selIndex += 2;
                    selIndex %= 4;
                } else if (InputKeys.isPressed(20480)) {
                    InputKeys.clear();
                    if (selectedItem.gemSlots[selIndex] == -2) {
                        holeLocked = true;
                    } else if (selectedItem.gemSlots[selIndex] == -1) {
                        gemState = 2;
                        menuState.setTab(15, true);
                    } else {
                        confirmDestroy = true;
                    }
                }
                break;
            case 2:
                if (InputKeys.isPressed(8192)) {
                    gemState = 1;
                    return;
                }
                if (InputKeys.isPressed(20480) && menuState.getCurrent() != null) {
                    // Sets the chosen gem in hole selIndex, recomputes bonuses, takes one gem from
                    // the backpack and drops the entry when none are left, then returns to hole
                    // selection.
                    selectedItem.equip(menuState.getCurrent(), (byte) selIndex);
                    selectedItem.recalcBonuses();
                    player.consumeBackpackStack(menuState.getCurrent(), 1);
                    if (menuState.getCurrent().getTier() <= 0) {
                        menuState.removeAt(menuState.getCursor());
                    }
                    player.equip(selectedItem);
                    gemState = 1;
                    return;
                }
                menuState.moveSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Paints the gem screen by state; state 0 also overwrites selectedItem while drawing and ends
     * with it set to the highlighted item.
     */
    private static void paintGemTab(Graphics g) {
        switch (gemState) {
            case 0:
                paintSlots(g, 5);
                int visibleCount = Math.min(menuState.getVisibleCount(), menuState.getItemCount());
                if (menuState.getItemCount() > 0) {
                    ScreenOffset.drawCursor(g, 5, 21 + menuState.cursorBase);
                }
                for (int i = 0; i < visibleCount; i++) {
                    selectedItem = menuState.getItem(i + menuState.pageStart);
                    short[] rect = ScreenOffset.getRect(5, 6 + (i * 2));
                    // Labels are indexed by i alone, not i + pageStart, so they match only while
                    // the list starts at its first entry.
                    TextRenderer.drawCenteredText(g, equipTypeNames[i], 36, rect, 16777215);
                    if (selectedItem == null) {
                        TextRenderer.drawCenteredText(g, "\u7a7a", 40, rect, 16777215);
                    } else {
                        TextRenderer.drawCenteredText(g, selectedItem.getName(), 40, rect, 16777215);
                        showItemHint(5, 5 + (i * 2), selectedItem.getBase());
                        GameCanvas.drawSpriteOnce(g, itemHint);
                        itemHint = null;
                    }
                }
                selectedItem = menuState.getCurrent();
                if (selectedItem != null) {
                    // Shows an icon and name for every hole of the highlighted item using the gem
                    // id stored there.
                    for (int i = 0; i < selectedItem.gemSlots.length; i++) {
                        showItemHint(5, 11 + i, Skill.getBaseStat((short) 1, selectedItem.gemSlots[i]));
                        GameCanvas.drawSpriteOnce(g, itemHint);
                        itemHint = null;
                        short[] rect = ScreenOffset.getRect(5, 15 + i);
                        TextRenderer.drawCenteredText(g, Skill.getNameOf((short) 1, selectedItem.gemSlots[i]), 36, rect, 16777215);
                    }
                }
                break;
            case 1:
                paintSlots(g, 5);

                paintSlots(g, 10);
                if (selectedItem != null) {
                    for (int i = 0; i < selectedItem.gemSlots.length; i++) {

                        // Locked holes get no cursor frame or icon, only their name text.
                        if (selectedItem.gemSlots[i] != -2) {
                            ScreenOffset.drawCursor(g, 10, 3 + i);
                            showItemHint(10, 3 + i, Skill.getBaseStat((short) 1, selectedItem.gemSlots[i]));
                            GameCanvas.drawSpriteOnce(g, itemHint);
                            itemHint = null;
                        }
                        short[] rect = ScreenOffset.getRect(10, 7 + i);
                        TextRenderer.drawCenteredText(g, Skill.getNameOf((short) 1, selectedItem.gemSlots[i]), 36, rect, 16777215);
                    }
                }
                ScreenOffset.drawCursor(g, 10, 13 + selIndex);

                ImageLoader.setImage(Resources.cardFrame);
                short[] r = ScreenOffset.getRect(10, 2);
                // drawScrollList returns the new scroll position, which is kept in gemCursor for
                // the next frame.
                gemCursor = player.gemInfoPanel.drawScrollList(g, 3, gemCursor,
                        r[0] + (r[2] >> 1) - ScreenOffset.originX,
                        r[1] + r[3] - ScreenOffset.originY, false, player.suitInfo);

                if (confirmDestroy) {
                    DialogUtil.drawPrompt(g, "\u786e\u5b9a\u8981\u6467\u6bc1\u5b9d\u77f3\u5417\uff1f", "\u786e\u5b9a", "\u8fd4\u56de", 14089984, 0);
                    return;
                } else if (holeLocked) {
                    DialogUtil.drawPrompt(g, "\u6b64\u5b54\u5c1a\u672a\u5f00\u542f\uff01", null, "\u8fd4\u56de", 14089984, 0);
                    return;
                }

                break;
            // Lists the gems that can be set, with counts, icons, scroll thumb and description, or
            // a placeholder text when none exist.
            case 2:
                paintSlots(g, 5);
                paintSlots(g, 11);
                int visibleCount2 = Math.min(menuState.getVisibleCount(), menuState.getItemCount());
                drawClippedBar(g, 11, 17, menuState.getItemCount(), menuState.getVisibleCount(), menuState.getCursor(), 16711680);
                if (menuState.getItemCount() > 0) {
                    ScreenOffset.drawCursor(g, 11, 7 + menuState.cursorBase);
                }
                if (visibleCount2 == 0) {
                    TextRenderer.drawCenteredText(g, "\u6ca1\u6709\u5b9d\u77f3", 33, ScreenOffset.getRect(11, 13), 16777215);
                } else {
                    for (int i = 0; i < visibleCount2; i++) {
                        Skill item2 = menuState.getItem(i + menuState.pageStart);
                        short[] rect = ScreenOffset.getRect(11, 11 + (i * 2));
                        TextRenderer.drawCenteredText(g, item2.getName(), 36, rect, 16777215);
                        TextRenderer.drawCenteredText(g, item2.getTier() + "", 40, rect, 16777215);
                        showItemHint(11, 10 + (i * 2), item2.getBase());
                        GameCanvas.drawSpriteOnce(g, itemHint);
                        itemHint = null;
                    }
                }
                if (menuState.getCurrent() != null) {
                    ScreenOffset.drawText(g, menuState.getCurrent().getDescription(), 11, 16, 0, 14089984, -1, 16);
                }
                break;
            default:
                break;
        }
    }

    public static int gemCursor = 0;

    /**
     * First achievement shown; with selIndex in 0 to 3 and this capped at 10, entries up to index
     * 13 are read.
     */
    private static int pageOffset = 0;

    private static void initAchievementTab() {
        pageOffset = 0;
        selIndex = 0;
    }

    /**
     * Up and down move the highlight inside four rows, scrolling only at the top or bottom row;
     * key 8192 returns to the tab bar.
     */
    private static void updateAchievementTab() {
        if (InputKeys.isPressed(8192)) {
            pushScreen(0);
        } else if (InputKeys.isPressed(1)) {
            if (selIndex > 0) {
                selIndex--;
            } else if (pageOffset > 0) {
                pageOffset--;
            }
        } else if (InputKeys.isPressed(2)) {
            if (selIndex < 3) {
                selIndex++;
            } else if (pageOffset < 10) {
                pageOffset++;
            }
        }
    }

    private static String detailText = null;

    /**
     * Paints four achievement rows starting at pageOffset, each with a title and a done or
     * not-done mark from GameAchievements.claimed, then the condition and reward of the
     * highlighted one.
     */
    private static void paintAchievementTab(Graphics g) {

        paintSlots(g, 6);
        drawClippedBar(g, 6, 16, 10, 4, pageOffset, 16711680);
        ScreenOffset.drawCursor(g, 6, 6 + selIndex);
        for (int i = 0; i < 4; i++) {
            byte idx = (byte) (i + pageOffset);
            detailText = GameAchievements.getTitle(idx);
            short[] rect = ScreenOffset.getRect(6, 11 + i);
            TextRenderer.drawCenteredText(g, detailText, 36, rect, 16777215);
            TextRenderer.drawCenteredText(g,
                    GameAchievements.claimed[idx] ? "(\u5df2\u5b8c\u6210)" : "(\u672a\u5b8c\u6210)",
                    40, rect, 16777215);
        }
        detailText = "\u5b8c\u6210\u6761\u4ef6:" + GameAchievements.getCondition((byte) (pageOffset + selIndex))
                + "&\u5b8c\u6210\u5956\u52b1:" + GameAchievements.getReward((byte) (pageOffset + selIndex));
        ScreenOffset.drawText(g, detailText, 6, 15, 20, 62203, -1, 0);
    }

    /**
     * Draws frame layout 17 for callers outside the menu screens.
     */
    public static final void drawTabFrame(Graphics g) {
        paintSlots(g, 17);
    }

    /**
     * Init for screen 25; selIndex is shared, so the quick menu must reset it on entry.
     */
    private static void resetSelection() {
        selIndex = 0;
    }

    private static final String[] quickMenuItems = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u719f\u7ec3\u5ea6", "\u5feb\u901f\u5347\u7ea7"};

    /**
     * Handles the quick menu: three entries with wrap, back returns to GameCanvas screen 4, and
     * confirm asks PayManager for request 4, 5 or 6 after clearing the matching paidFlags entry.
     */
    public static final void updateQuickMenu() {
        if (InputKeys.isPressed(8192)) {
            GameCanvas.setScreen(4);
            return;
        }
        if (InputKeys.isPressed(1)) {
            selIndex--;
            if (selIndex < 0) {
                selIndex = quickMenuItems.length - 1;
            }
        } else if (InputKeys.isPressed(2)) {
            selIndex++;
            if (selIndex > quickMenuItems.length - 1) {
                selIndex = 0;
            }
        } else if (InputKeys.isPressed(20480)) {
            InputKeys.clear();
            switch (selIndex) {
                case 0:
                    // Entry 0 only goes to PayManager while attribute 19 is below 255; otherwise a
                    // message is shown instead.
                    if (GameCanvas.player.attributes[19] < 255) {
                        PayManager.paidFlags[4] = false;
                        PayManager.checkPayStatus((byte) 4);
                        return;
                    }
                    GameCanvas.showMessage((byte) 1, "\u63d0\u793a:\u4f60\u7684\u7b49\u7ea7\u5df2\u7ecf\u5347\u81f3\u6700\u9ad8\uff01", (short) 242);
                    return;
                case 1:
                    PayManager.paidFlags[5] = false;
                    PayManager.checkPayStatus((byte) 5);
                    return;
                case 2:
                    PayManager.paidFlags[6] = false;
                    PayManager.checkPayStatus((byte) 6);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws layout 25 with the cursor on slot 4 + selIndex and the three entries in slots 8 to 10.
     */
    public static final void paintQuickMenu(Graphics g) {
        paintSlots(g, 25);
        ScreenOffset.drawCursor(g, 25, 4 + selIndex);
        for (int i = 0; i < quickMenuItems.length; i++) {
            ScreenOffset.drawText(g, quickMenuItems[i], 25, i + 8, 17, 14089984, -1, 0);
        }
    }

    /**
     * Ignores both arguments and always draws layout 21.
     */
    private static void paintTabFrame(Graphics g, int menuIdx, int slotIdx) {
        paintSlots(g, 21);
    }

}
