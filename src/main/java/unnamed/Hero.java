/*
 * Runs the player character: each update, updateFrame runs the base actor update, the timers and
 * handleRecovery, then handleInput. handleInput refills HP and MP from potion reserves, handles
 * the menu and potion keys, advances the attack combo queue and hands off to one handler per
 * movement state. The handlers read InputKeys, pick actions from ACTIONS and change state through
 * performAction or setMoveState, moving on once the sprite reports flag 4. Combat goes through
 * attackNearby, which walks the active actor list and damages overlapping targets, and
 * fireProjectile, which spawns a companion actor. Equipment lives in items and stackable goods in
 * backpack, both keyed by the string form of an id; equipping, leveling and crafting end in
 * recalculateStats, which rebuilds derived attributes from the level table plus worn gear.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor implements ActionTable {
    /**
     * -1 until a weapon note sets it in applyEquipEffect; tryCastSpell refuses the skill spell
     * while it is negative, and otherwise uses it to index ACTIONS[13] and to set the mana cost.
     */
    public int skillLevel;
    /**
     * Cycles through 0 to 5 in handleIdle to pace mana regeneration.
     */
    private byte idleTicks;
    /**
     * When true, attacks with a weapon in slot 20 spawn a companion through fireProjectile instead
     * of running the melee combo.
     */
    public boolean holdMode;
    /**
     * Static; set when an air action starts in handleGuardInput and cleared only by tryFinish on
     * landing, so one air action is allowed per jump.
     */
    public static boolean actionLocked;
    /**
     * Compared with posY in performAction state 10 to choose between the two landing actions.
     */
    public int lastHitTime;
    /**
     * With the shift in performAction this gives 7 * 16 << 8 = 28672 units of posY, which is 112
     * once posY is shifted right by 8.
     */
    public static byte rangeFactor = 7;
    /**
     * Countdown window for the next combo press: 12 after queueSkill or fireQueuedSkill,
     * decremented by advanceSkillQueue, and -1 once a press is matched, so nothing more matches
     * until the next fire.
     */
    public int comboTimer;
    /**
     * One row per skill and one column per combo step, holding the key that must be pressed at
     * that step; every entry is the attack key 16384, so all steps share one button.
     */
    public static final int[][] skillKeys = {{16384, 16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}};
    /**
     * Action played at each combo step, same shape as skillKeys; skill 0 plays 18, then 19, then
     * 20.
     */
    public static final int[][] skillActions = {{18, 19, 20}, {21, 22, 23}, {24, 25, 26}};
    public static final int skillCount = skillKeys.length;
    /**
     * Bit set of skills still able to continue the combo, bit n standing for skill n; -1 sets
     * every bit.
     */
    public static int pendingSkills;
    /**
     * Next combo column for the matched skill; queueSkill resets it to 0.
     */
    public static byte skillStep;
    /**
     * Skill matched by the last key press, or -1 when none is waiting for fireQueuedSkill.
     */
    public static int activeSkill;
    /**
     * Set once the death animation finishes; respawn clears it.
     */
    public boolean pendingExit;

    public long gold;
    /**
     * Equipment keyed by String.valueOf(id); the ids held in attribute slots 20 to 24 are looked
     * up here.
     */
    public Hashtable items;
    /**
     * Stackable goods keyed by String.valueOf(id), with the count in stats[2]; potions sit under
     * keys 4096 | index, the form countItem and handleInput build.
     */
    public Hashtable backpack;
    /**
     * Static counter for addItem ids, wrapped by % 32767 so an id fits the short attribute slots.
     */
    public static int itemSerial;
    /**
     * Two entries, filled by resetState from heroData columns 3 and 5.
     */
    public Skill[] equipped;
    /**
     * Per-part suit table passed to sprite.draw, built on first use by setSuitInfo.
     */
    public short[] suitInfo;

    /**
     * Two trailing copies of the hero pose, rotated by shiftGhosts; static, so every Hero shares
     * them.
     */
    public static Sprite[] ghostSprites = new Sprite[2];
    public Sprite gemInfoPanel;
    public Sprite spareGhost;
    public int bonusValue;
    private boolean showSpellEffect;
    private Sprite spellEffect;
    private boolean showCritEffect;
    private Sprite critEffect;
    // Remaining HP / MP that auto-refill potions can still restore
    public int[] reserves;

    /**
     * Starts with no weapon skill (skillLevel -1), empty inventories and zero reserves; resetState
     * sets the starting attributes and gear.
     */
    public Hero() {
        this.gold = 0L;
        this.skillLevel = -1;
        this.items = new Hashtable();
        this.backpack = new Hashtable();
        this.equipped = new Skill[2];
        this.idleTicks = 0;
        this.holdMode = false;
        this.showSpellEffect = false;
        this.showCritEffect = false;
        this.reserves = new int[2];

        this.highlightColor = 16754688;
    }

    /**
     * Runs one updateFrame before setting the flags and physics, then forces the idle state with
     * its default action. createGhosts reads spriteIndex and the position, so these must already
     * be set. levelUpSprite is dropped so renderTarget builds it again.
     */
    public final void enterScene() {
        super.enterScene();
        this.updateFrame();
        this.attributeFlags |= 16777217;
        this.initPhysics();
        this.performAction(0, -1, true);
        this.createGhosts();
        this.levelUpSprite = null;
    }

    /**
     * Rebuilds a fresh level-1 hero. Inventories are cleared, every attribute is zeroed, equipment
     * slots 20, 21, 22 and 24 are marked empty with -1, and levelUp(1) recomputes stats and fills
     * HP and MP. levelUp sets showLevelUp, so it is cleared straight after.
     */
    public final void resetState() {
        this.items.clear();
        this.backpack.clear();
        this.equipped = new Skill[2];

        for (int i = 0; i < this.attributes.length; ++i) {
            this.attributes[i] = 0;
        }

        this.attributes[21] = -1;
        this.attributes[22] = -1;
        this.attributes[20] = -1;
        this.attributes[24] = -1;
        this.attributes[27] = -1;
        this.attributes[31] = 1;
        this.attributes[33] = 1;
        this.attributes[34] = 0;
        this.levelUp(1);
        this.gold = 0L;
        this.showLevelUp = false;
        this.effectList.removeAllElements();
        this.attributes[37] = 0;
        this.spriteIndex = 0;
        // A starting weapon is given only when the table value is not negative; addItem must run
        // before equip because equip finds the item in items by its new id.
        if (Tables.startWeapons[0][0] >= 0) {
            Skill weapon = Skill.create((short) 0, Tables.startWeapons[0][0]);
            this.addItem(weapon);
            this.equip(weapon);
        }

        Skill first = Skill.create((short) 2, Tables.heroData[0][3]);
        this.equipped[0] = first;
        Skill second = Skill.create((short) 2, Tables.heroData[0][5]);
        this.equipped[1] = second;
    }

    /**
     * Shares rather than copies the other hero's tables and arrays: afterwards both objects point
     * at the same Hashtables, attribute array and reserves, so a change through one shows in the
     * other. levelText is rebuilt from level attribute 19, and the weapon in slot 20 reapplies its
     * suit and skill level.
     */
    public final void copyFrom(Hero other) {
        this.items = other.items;
        this.backpack = other.backpack;
        this.equipped = other.equipped;
        this.attributes = other.attributes;
        this.gold = other.gold;
        this.elementBonus = other.elementBonus;
        this.reserves = other.reserves;
        this.levelText = String.valueOf(this.attributes[19]);
        this.applyEquipEffect((Skill) this.items.get(String.valueOf(this.attributes[20])));
    }

    /**
     * Flag bit 1 is set only for states 0, 1 and 2 while no platform is attached, and cleared in
     * every other case. actionMask is reset to 1548 and the result is always true.
     */
    public final boolean setMoveState(int newState) {
        super.setMoveState(newState);
        if (newState == 1 || newState == 0 || newState == 2) {
            if (this.platform == null) {
                this.attributeFlags |= 1;
            } else {
                this.attributeFlags &= -2;
            }
        } else {
            this.attributeFlags &= -2;
        }

        this.actionMask = 1548;
        return true;
    }

    /**
     * Changes movement state and can set that state's default action. While the stage flag is
     * shown and action 38 or 39 is playing, the call is refused: action 39 is set and false is
     * returned with no state change. Otherwise inAir is cleared. With applyAction false only the
     * state changes and the caller sets its own action, as handleJumpInput does with
     * ACTIONS[6][3]. A frame of -1 keeps the current sprite frame.
     */
    public final boolean performAction(int newState, int frame, boolean applyAction) {
        if (GameCanvas.stageFlagShown && (this.currentAction == 38 || this.currentAction == 39)) {
            this.setAction(39);
            return false;
        } else {
            this.setMoveState(newState);
            this.inAir = false;
            if (applyAction) {
                if (frame != -1) {
                    sprite.setFrame(frame);
                }

                switch (newState) {
                case 0:
                    this.setAction(ACTIONS[0][0]);
                    break;
                case 2:
                    this.setAction(ACTIONS[2][0]);
                    break;
                case 5:
                    this.setAction(ACTIONS[5][0]);
                    break;
                case 6:
                    this.setAction(ACTIONS[6][1]);
                    break;
                case 9:
                    this.setAction(ACTIONS[9][2]);
                    break;
                case 10:
                    // The heavy landing plays when posY is more than 28672 past lastHitTime: 40000
                    // - 10000 = 30000 picks ACTIONS[10][1], while 20000 - 10000 = 10000 picks
                    // ACTIONS[10][0].
                    if (this.posY - this.lastHitTime > rangeFactor * 16 << 8) {
                        this.setAction(ACTIONS[10][1]);
                    } else {
                        this.setAction(ACTIONS[10][0]);
                    }
                    break;
                case 11:
                    this.setAction(ACTIONS[11][0]);
                    break;
                case 12:
                    this.setAction(ACTIONS[12][0]);
                    break;
                case 13:
                    this.setAction(ACTIONS[13][0]);
                    break;
                case 14:
                    this.setAction(ACTIONS[14][0]);
                    break;
                case 17:
                    this.setAction(38);
                }

                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Returns 8 or 4. The XOR lets the flag swap which code counts as forward: forward with the
     * flag clear gives 8, and with it set gives 4. In handleMapWalk, key 8 gives positive X
     * velocity and key 4 negative.
     */
    public final int getDirectionKey(boolean forward) {
        if (forward ^ this.hasFlag(-2147483647)) {
            return 8;
        } else {
            return 4;
        }
    }

    /**
     * Same swap as getDirectionKey, between 64 and 32; != on two booleans is the same test as the
     * XOR there.
     */
    public final int getDiagonalKey(boolean forward) {
        if (forward != this.hasFlag(-2147483647)) {
            return 64;
        } else {
            return 32;
        }
    }

    /**
     * On an accepted hit, sets hurtTimer to 12. render uses it for blinking, and attackNearby
     * skips actors whose hurtTimer is still above 0.
     */
    public final boolean triggerHit(int damage) {
        if (super.triggerHit(damage)) {
            this.hurtTimer = 12;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Per-update input step called from updateFrame after handleRecovery. Order matters here. The
     * reserve refills run even on screen 19. The menu and potion keys can return early and skip
     * the state handler for that update. advanceSkillQueue runs before the state handler, so a
     * combo press matched here is already seen by handleAttack in the same update.
     */
    private void handleInput() {
        // Refill HP and MP from the auto-potion reserves
        short hpMissing;
        // hpMissing is max HP (attributes[1]) minus current HP (attributes[0]). The reserve is
        // charged the full gap only when heal succeeds, so a reserve of 50 and a gap of 80 leave
        // -30, and the message shows.
        if ((hpMissing = (short) (this.attributes[1] - this.attributes[0])) > 0 && this.reserves[0] > 0
                && this.heal(hpMissing)) {
            this.reserves[0] -= hpMissing;
            if (this.reserves[0] < 0) {
                this.showFloatingText(0, "Dan đã được thực hiện bằng cách sử dụng máu trở lại", (byte) 1);
            }
        }

        short mpMissing;
        // Unlike HP, the MP refill is not gated on a return value: restoreMana is called and the
        // reserve charged whenever there is a gap and some reserve left.
        if ((mpMissing = (short) (this.attributes[3] - this.attributes[2])) > 0 && this.reserves[1] > 0) {
            this.restoreMana(mpMissing);
            this.reserves[1] -= mpMissing;
            if (this.reserves[1] < 0) {
                this.showFloatingText(0, "Trở về dược đã được sử dụng hết", (byte) 1);
            }
        }

        if (19 == GameCanvas.currentScreen) {
            return;
        }

        // Menu and potion keys act only in a stage with id above 0 while the stage flag is not
        // shown. Keys 4096 and 8192 open screen 20 with different menu pages and need the hero
        // alive, and InputKeys.clear keeps the same press from reaching the handlers below.
        if (!GameCanvas.stageFlagShown && GameCanvas.stageId > 0) {
            if (InputKeys.isPressed(4096) && this.attributes[0] > 0) {
                GameMenu.pushScreen(14);
                GameCanvas.setScreen(20);
                GameMenu.cursor = 0;
                InputKeys.clear();
            } else if (InputKeys.isPressed(8192) && this.attributes[0] > 0) {
                GameCanvas.setScreen(20);
                GameMenu.pushScreen(0);
                GameMenu.cursor = 0;
                InputKeys.clear();
            } else if (InputKeys.isPressed(16)) {
                // Screen 25 opens only when purchased[1] is set; otherwise a message is shown
                // instead.
                if (PayManager.purchased[1]) {
                    GameCanvas.setScreen(20);
                    GameMenu.pushScreen(25);
                    InputKeys.clear();
                } else {
                    GameCanvas.showMessage((byte) 1, "Demo trong cửa hàng không mở cửa", (short) 242);
                }
            } else if (InputKeys.isPressed(1024) && this.attributes[0] > 0) {
                // Full HP returns out of handleInput, so no state handler runs in that update.
                if (this.attributes[0] == this.attributes[1]) {
                    this.showFloatingText(0, "Toàn giá trị của cuộc sống", (byte) 1);
                    return;
                }

                // Tries backpack ids 4096, 4097 and 4098 in order and stops at the first one
                // useItemById consumes.
                for (int potion = 0; potion < 3; ++potion) {
                    if (this.useItemById(4096 | potion)) {
                        return;
                    }
                }

                this.showFloatingText(0, "Không có đại lý của", (byte) 1);
            }

            // A separate if, not part of the chain above, so the MP key is checked even in an
            // update that already handled another key; mana potions are ids 4099 to 4101.
            if (InputKeys.isPressed(2048) && this.attributes[0] > 0) {
                if (this.attributes[2] == this.attributes[3]) {
                    this.showFloatingText(0, "Toàn mana", (byte) 1);
                    return;
                }

                for (int potion = 3; potion < 6; ++potion) {
                    if (this.useItemById(4096 | potion)) {
                        return;
                    }
                }

                this.showFloatingText(0, "Không có đại lý của", (byte) 1);
            }
        }

        // The code from readDebugCode picks a device toggle in handleDebugKey before the combo
        // queue is advanced.
        this.handleDebugKey(this.readDebugCode());
        this.advanceSkillQueue();
        // Dispatch on movement state. States 1 and 11 do nothing here. States 12 and 13 hold
        // hurtTimer at 2 for the whole action, and handleCast clears it when a cast ends.
        switch (this.state) {
        case 0:
            this.handleIdle();
            return;
        case 1:
            return;
        case 2:
            this.handleWalk();
            return;
        case 3:
            this.handleAttack();
            return;
        case 4:
            this.handleDeath();
            return;
        case 5:
            this.handleHurt();
            return;
        case 6:
            this.handleAirborne();
            return;
        case 7:
        case 8:
        default:
            break;
        case 9:
            this.handleCrouch();
            return;
        case 10:
            this.handleLanding();
            return;
        case 11:
            return;
        case 12:
            this.hurtTimer = 2;
            this.handleWaitEnd();
            return;
        case 13:
            this.hurtTimer = 2;
            this.handleCast();
            return;
        case 14:
            this.handleWait();
            return;
        case 17:
            this.handleMapWalk();
        }

    }

    /**
     * Death is complete once the state-4 death action has finished; pendingExit is then set on
     * every update until respawn clears it.
     */
    private void handleDeath() {
        if (this.currentAction == ACTIONS[4][0] && sprite.hasFlag(4)) {
            this.pendingExit = true;
        }
    }

    /**
     * Free four-way movement for state 17. Velocity is zeroed on each update and then set from the
     * first held key in the order 1, 2, 4, 8, so only one axis moves at a time: 1280 vertically
     * and 2048 horizontally. Action 38 plays while moving; with no key held, action 39 is set once
     * the current animation ends. tryTurn runs first, so holding the backward key both turns and
     * moves.
     */
    private void handleMapWalk() {
        this.tryTurn();
        this.velocityX = 0;
        this.velocityY = 0;
        if (InputKeys.isHeld(1)) {
            this.velocityY = -1280;
            if (this.currentAction != 38) {
                this.setAction(38);
                return;
            }
        } else if (InputKeys.isHeld(2)) {
            this.velocityY = 1280;
            if (this.currentAction != 38) {
                this.setAction(38);
                return;
            }
        } else if (InputKeys.isHeld(4)) {
            this.velocityX = -2048;
            if (this.currentAction != 38) {
                this.setAction(38);
                return;
            }
        } else if (InputKeys.isHeld(8)) {
            this.velocityX = 2048;
            if (this.currentAction != 38) {
                this.setAction(38);
                return;
            }
        } else if (sprite.hasFlag(4)) {
            this.setAction(39);
        }
    }

    /**
     * Starts walking (state 2) when the forward key is held or newly pressed, and reports whether
     * it did.
     */
    private boolean tryWalk() {
        if (InputKeys.isHeld(this.getDirectionKey(true)) || InputKeys.isPressed(this.getDirectionKey(true))) {
            this.performAction(2, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns on the backward key without changing state.
     */
    private boolean tryTurn() {
        if (InputKeys.isHeld(this.getDirectionKey(false)) || InputKeys.isPressed(this.getDirectionKey(false))) {
            this.turnAround();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the first match is used. Key 1 starts a straight jump with state 6's default action
     * ACTIONS[6][1]. The forward diagonal starts state 6 with ACTIONS[6][3]. The backward diagonal
     * turns first, so the same side-jump action then runs the other way.
     */
    private void handleJumpInput() {
        if (InputKeys.isPressed(1) || InputKeys.isHeld(1)) {
            this.performAction(6, -1, true);
            return;
        }

        if (InputKeys.isPressed(this.getDiagonalKey(true)) || InputKeys.isHeld(this.getDiagonalKey(true))) {
            this.performAction(6, -1, false);
            this.setAction(ACTIONS[6][3]);
            return;
        }

        if (InputKeys.isPressed(this.getDiagonalKey(false)) || InputKeys.isHeld(this.getDiagonalKey(false))) {
            this.turnAround();
            this.performAction(6, -1, false);
            this.setAction(ACTIONS[6][3]);
        }
    }

    /**
     * Crouch is state 9, entered through its default action ACTIONS[9][2] in performAction.
     */
    private boolean tryCrouch() {
        if (InputKeys.isPressed(2) || InputKeys.isHeld(2)) {
            this.performAction(9, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any update off the ground moves to state 6 with the fall action ACTIONS[6][2]. Every ground
     * handler calls this first, so falling takes priority over all input.
     */
    private boolean tryFall() {
        if (!this.onGround) {
            this.inAir = true;
            this.setMoveState(6);
            this.setAction(ACTIONS[6][2]);
            return true;
        } else {
            // posX and posY are shifted right by 8 into the units sprite.setPosition takes, then
            // divided by 16 to get a tile; the +1 looks one unit below the feet. For posX 40960,
            // 40960 >> 8 = 160 and 160 / 16 = tile 10.
            int tileX = (this.posX >> 8) / 16;
            int tileY = ((this.posY >> 8) + 1) / 16;
            // Drop through a one-way platform tile
            if (this.state == 9 && GameCanvas.tileMap.tileAt(tileX, tileY) == 17 && InputKeys.isPressed(2)) {
                this.solidBelow = false;
                // 4096 is 16 << 8, so the hero moves one 16-unit tile down and no longer rests on
                // the tile it dropped through.
                this.posY += 4096;
                this.inAir = true;
                this.setMoveState(6);
                this.setAction(ACTIONS[6][2]);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Always false, so the chains in handleIdle and handleWalk never stop here.
     */
    private boolean checkExtraAction() {
        return false;
    }

    /**
     * Kind 0 is four times the player's level plus twice attributes[4]: level 10 and attribute 5
     * give 40 + 10 = 50. Kind 1 uses skillLevel times 8 in place of the level term, which is -8
     * while skillLevel is -1. Any other kind returns attributes[4] alone. Kind 0 reads the level
     * of GameCanvas.player, not of this object.
     */
    public final int getStatBonus(int kind) {
        switch (kind) {
        case 0:
            return (GameCanvas.player.attributes[19] << 2) + (this.attributes[4] << 1);
        case 1:
            return (this.skillLevel << 3) + (this.attributes[4] << 1);
        default:
            return this.attributes[4];
        }
    }

    /**
     * Two spells share cast state 13. Key 512 costs level * 2 + 45 mana, so level 10 costs 65, and
     * plays ACTIONS[12][0]. Key 256 needs skillLevel 0 or more and costs 35 + 15 * (skillLevel >>
     * 1), capped at max mana attributes[3], so skillLevel 5 costs 65; it plays
     * ACTIONS[13][skillLevel]. Mana is taken only when enough is left; otherwise a message shows
     * and false is returned. applyAction is false so performAction does not overwrite the chosen
     * action.
     */
    private boolean tryCastSpell() {
        if (InputKeys.isPressed(512)) {
            int cost = this.attributes[19] * 2 + 45;
            if (this.attributes[2] >= cost) {
                this.attributes[2] -= cost;
                this.performAction(13, -1, false);
                this.setAction(ACTIONS[12][0]);
                this.showSpellEffect = true;
                return true;
            }

            this.showFloatingText(0, "Chưa đầy ma thuật", (byte) 1);
        } else if (InputKeys.isPressed(256)) {
            if (this.skillLevel < 0) {
                this.showFloatingText(0, "Các không độc quyền hiện vũ khí, kỹ năng", (byte) 1);
                return false;
            }

            int cost = 35 + 15 * (this.skillLevel >> 1);
            if (cost > this.attributes[3]) {
                cost = this.attributes[3];
            }

            if (this.attributes[2] >= cost) {
                this.attributes[2] -= cost;
                this.performAction(13, -1, false);
                this.setAction(ACTIONS[13][this.skillLevel]);
                this.showSpellEffect = true;
                return true;
            }

            this.showFloatingText(0, "Chưa đầy ma thuật", (byte) 1);
        }

        return false;
    }

    /**
     * Priority order: fall, spell, attack. Turning, crouching, jumping and walking are read only
     * while the plain idle action is playing, so they wait until any other action in this state
     * has given way to it.
     */
    private void handleIdle() {
        int idleAction = ACTIONS[0][0];
        // idleTicks runs 1, 2, 3, 4, 5, 0, 1 and so on, so the regeneration below fires once in
        // every six idle updates.
        if (this.idleTicks < 5) {
            this.idleTicks++;
        } else {
            this.idleTicks = 0;
        }
        // Regenerate mana every fifth idle tick
        if (this.idleTicks == 5) {
            // Adds 2 while below max, so mana one below max ends one above it until the next
            // regeneration update clamps it back.
            if (this.attributes[2] < this.attributes[3]) {
                this.attributes[2] += 2;
            } else {
                this.attributes[2] = this.attributes[3];
            }
        }

        if (this.tryFall()) {
            return;
        }

        if (this.tryCastSpell()) {
            return;
        }

        if (this.tryAttack()) {
            return;
        }

        if (this.checkExtraAction()) {
            return;
        }

        if (this.currentAction == idleAction) {
            if (this.tryTurn()) {
                return;
            }

            if (this.tryCrouch()) {
                return;
            }

            this.handleJumpInput();
            this.tryWalk();
        }

    }

    /**
     * State 14 holds still while ACTIONS[14][0] plays. ACTIONS[9][0] steps to ACTIONS[9][1] and
     * then to idle as each ends, and ACTIONS[15][0] returns to idle when it ends. Camera follow is
     * turned off and the HUD shown here; updateFrame restores both at the start of the next
     * update.
     */
    private void handleWait() {
        Stage.cameraFollow = false;
        Hud.visible = true;
        boolean finished = sprite.hasFlag(4);
        if (this.currentAction == ACTIONS[14][0]) {
            return;
        }

        if (this.currentAction == ACTIONS[15][0]) {
            if (finished) {
                this.performAction(0, -1, true);
                return;
            }
        } else if (this.currentAction == ACTIONS[9][0]) {
            if (finished) {
                this.setAction(ACTIONS[9][1]);
                return;
            }
        } else if (this.currentAction == ACTIONS[9][1] && finished) {
            this.performAction(0, -1, true);
        }

    }

    /**
     * stateTicks counts walk updates. Releasing forward after more than 8 of them plays the stop
     * action ACTIONS[2][1]; a shorter walk goes straight to idle. During the stop action the
     * backward key turns and goes to idle at once; otherwise idle follows when the animation ends.
     */
    private void handleWalk() {
        ++this.stateTicks;
        int startAction = ACTIONS[2][0];
        int endAction = ACTIONS[2][1];
        if (this.tryFall()) {
            return;
        }

        if (this.tryCastSpell()) {
            return;
        }

        if (this.tryAttack()) {
            return;
        }

        if (this.tryCrouch()) {
            return;
        }

        if (this.checkExtraAction()) {
            return;
        }

        if (this.currentAction == startAction) {
            if (!InputKeys.isHeld(this.getDirectionKey(true))) {
                // stateTicks is zeroed only on this path.
                if (this.stateTicks > 8) {
                    this.stateTicks = 0;
                    this.setAction(endAction);
                    return;
                }

                this.performAction(0, -1, true);
                return;
            }

            this.handleJumpInput();
        } else if (this.currentAction == endAction) {
            if (!this.tryTurn()) {
                if (sprite.hasFlag(4)) {
                    this.performAction(0, -1, true);
                    return;
                }
            } else {
                this.performAction(0, -1, true);
            }
        }

    }

    /**
     * Consumes key 1 with InputKeys.clear so the same press does not also start a jump later in
     * the update.
     */
    private boolean tryStandUp() {
        if (InputKeys.isPressed(1)) {
            this.standUp();
            InputKeys.clear();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Crouch runs through six actions from ACTIONS[9]. The enter action leads to the base pose.
     * The base pose accepts stand-up, attack, turn and dash. Dash, recover and the attack actions
     * return to the base pose when their animation ends, and the exit action returns to idle.
     */
    private void handleCrouch() {
        int baseAction = ACTIONS[9][0];
        int exitAction = ACTIONS[9][1];
        int enterAction = ACTIONS[9][2];
        int dashAction = ACTIONS[9][3];
        int recoverAction = ACTIONS[9][4];
        int attackAction = ACTIONS[9][5];
        if (this.tryFall()) {
            return;
        }

        if (this.currentAction == enterAction) {
            if (sprite.hasFlag(4)) {
                this.setAction(baseAction);
                return;
            }
        } else if (this.currentAction == exitAction) {
            if (sprite.hasFlag(4)) {
                this.performAction(0, -1, true);
                return;
            }
        } else if (this.currentAction == baseAction) {
            if (this.tryStandUp()) {
                return;
            }

            Skill weapon;
            // With a weapon in slot 20 whose name contains either of two given characters, the
            // alternate crouch attack attackAction + 1 plays instead of attackAction.
            if (InputKeys.isPressed(16384)) {
                if ((weapon = (Skill) this.items.get(String.valueOf(this.attributes[20]))) != null
                        && (weapon.getName().indexOf(22825) >= 0 || weapon.getName().indexOf(30495) >= 0)) {
                    this.setAction(attackAction + 1);
                } else {
                    this.setAction(attackAction);
                }
                return;
            }

            if (InputKeys.isPressed(this.getDirectionKey(false))) {
                this.turnAround();
                return;
            }

            if (this.canDash() && (InputKeys.isPressed(this.getDirectionKey(true)) || InputKeys.isHeld(this.getDirectionKey(true)))) {
                this.setAction(dashAction);
                return;
            }
        } else {
            if (this.currentAction == dashAction) {
                if (sprite.hasFlag(4)) {
                    this.setAction(baseAction);
                }

                // The dash checks for hits on every update it plays, not only when it ends.
                this.attackNearby();
                return;
            }

            if (this.currentAction == recoverAction) {
                if (sprite.hasFlag(4)) {
                    this.setAction(baseAction);
                    return;
                }
            } else if (this.currentAction == attackAction || this.currentAction == attackAction + 1
                    || this.currentAction == attackAction + 2) {
                if (sprite.hasFlag(4)) {
                    this.setAction(baseAction);
                }

                // In holdMode the crouch attack spawns a companion instead of checking melee hits.
                if (this.holdMode) {
                    this.fireProjectile();
                    return;
                }

                this.attackNearby();
            }
        }

    }

    /**
     * Always true, so dashing from crouch is never blocked.
     */
    public final boolean canDash() {
        return true;
    }

    /**
     * The attack key, held or pressed, enters state 3. With a weapon in slot 20 and holdMode on,
     * the fixed action ACTIONS[3][4] plays and fireProjectile does the work. Otherwise the combo
     * restarts with skill 0 as the only candidate.
     */
    private boolean tryAttack() {
        if (!InputKeys.isPressed(16384) && !InputKeys.isHeld(16384)) {
            return false;
        } else {
            this.setMoveState(3);
            if (this.items.get(String.valueOf(this.attributes[20])) != null && this.holdMode) {
                this.setAction(ACTIONS[3][4]);
            } else {
                // Trace: queueSkill gives comboTimer 12, pendingSkills 1 and skillStep 0;
                // advanceSkillQueue sees the attack key and sets activeSkill 0; fireQueuedSkill
                // plays 18 and skillStep becomes 1. Another press during that animation matches
                // again, and handleAttack plays 19 when 18 ends, then 20. After that bit 0 is
                // cleared and no further step fires.
                this.queueSkill(1);
                this.advanceSkillQueue();
                this.fireQueuedSkill();
            }

            return true;
        }
    }

    /**
     * Each update of state 3 checks for falling, then either repeats fireProjectile during the
     * projectile attack or applies melee hits. When a melee animation ends, the next combo step
     * plays if one was matched; otherwise the hero goes idle. The flag cleared there is the one
     * attackNearby sets on a hit, so each step can score again.
     */
    private void handleAttack() {
        if (this.tryFall()) {
            return;
        }

        if (this.holdMode && this.currentAction == ACTIONS[3][4]) {
            this.fireProjectile();
            if (sprite.hasFlag(4)) {
                this.performAction(0, -1, true);
                return;
            }
        } else {
            if (sprite.hasFlag(4)) {
                if (!this.fireQueuedSkill()) {
                    this.performAction(0, -1, true);
                }

                this.clearFlag(1073807360);
            }

            this.attackNearby();
        }

    }

    /**
     * Acts only on an attack frame. It spawns actor type getParam(16399) at the corner of attack
     * box 2, 10 units lower, passing true for the last argument when getFacing is -1. The new
     * actor receives a copy of the hero's attributes, action 10 if the weapon name contains the
     * given word and 9 otherwise, and a 1 in its Hud.ownerSlot property.
     */
    public final void fireProjectile() {
        if (this.isAttackFrame()) {
            this.getBox(2, Actor.tmpRect);
            Actor companion;
            // Box values are shifted left by 8 into position units; the + 10 applies before the
            // shift because + binds tighter than <<.
            if ((companion = Actor.spawn(this.getParam(16399), Actor.tmpRect[0] << 8, Actor.tmpRect[1] + 10 << 8,
                    this.getFacing() == -1)) != null) {
                System.arraycopy(this.attributes, 0, companion.attributes, 0, this.attributes.length);
                Skill weapon = (Skill) this.items.get(String.valueOf(this.attributes[20]));
                int action = 9;
                if (weapon != null && weapon.getName().indexOf("Súng trường") > -1) {
                    action = 10;
                }

                companion.setAction(action);
                companion.properties[Hud.ownerSlot] = 1;
            }
        }
    }

    /**
     * In cast state 13, hits apply on attack frames of either spell action. When the animation
     * ends, the hero goes idle and hurtTimer, held at 2 by handleInput, is cleared.
     */
    private void handleCast() {
        Stage.cameraFollow = false;
        if (this.tryFall()) {
            return;
        }

        if (this.isAttackFrame()) {
            this.getBox(2, Actor.tmpRect);
            if (this.currentAction == ACTIONS[12][0]) {
                this.attackNearby();
            } else if (this.currentAction == ACTIONS[13][this.skillLevel]) {
                this.attackNearby();
            }
        }

        if (sprite.hasFlag(4)) {
            this.performAction(0, -1, true);
            this.hurtTimer = 0;
        }

    }

    /**
     * The hurt state keeps moving under the current velocity until the hurt animation ends.
     */
    private void handleHurt() {
        this.move();
        if (sprite.hasFlag(4)) {
            this.performAction(0, -1, true);
        }

    }

    /**
     * Runs only once a hit has set flag 1074790400, the same flag attackNearby sets on its
     * targets. If HP is 0 or less, checkDeath switches to death. Otherwise airborne and crouching
     * heroes play their own knock actions, and other heroes enter state 5, skipping the hurt
     * action when hurtSilently is set. The flag and hurtSilently are cleared on every path that
     * gets past the first check, so each hit is handled once.
     */
    public final void handleRecovery() {
        if (!this.hasFlag(1074790400)) {
            return;
        }

        if (!this.checkDeath()) {
            if (this.state == 6) {
                this.setAction(ACTIONS[6][9]);
            } else if (this.state == 9) {
                this.setAction(ACTIONS[9][4]);
            } else {
                this.setMoveState(5);
                if (!this.hurtSilently) {
                    this.setAction(ACTIONS[5][0]);
                }
            }
        }

        this.clearFlag(1074790400);
        this.hurtSilently = false;
    }

    /**
     * Shapes the jump. While velocityY is positive, jumpSpeed steps up by 256 per update until it
     * equals 768. While velocityY is 0 or less and fewer than 4 * Timing.fps() state ticks have
     * passed, holding the jump key subtracts 256 from velocityY, and letting go adds half of
     * jumpSpeed (384 at the cap), so a short press ends the rise sooner.
     */
    private void updateCharge() {
        if (this.velocityY > 0) {
            this.jumpSpeed = this.jumpSpeed == 768 ? 768 : this.jumpSpeed + 256;
        }

        if (this.velocityY <= 0 && this.stateTicks < 4 * Timing.fps()) {
            if (this.currentAction == ACTIONS[6][1]) {
                if (InputKeys.isHeld(1)) {
                    this.velocityY -= 256;
                } else {
                    this.velocityY += this.jumpSpeed >> 1;
                }
            } else if (this.currentAction == ACTIONS[6][3]) {
                // && binds tighter than ||, so either the diagonal key alone or forward and key 1
                // together keep the side jump rising.
                if (InputKeys.isHeld(this.getDiagonalKey(true)) || InputKeys.isHeld(this.getDirectionKey(true)) && InputKeys.isHeld(1)) {
                    this.velocityY -= 256;
                } else {
                    this.velocityY += this.jumpSpeed >> 1;
                }
            }

        }
    }

    /**
     * Starts one air action per jump. Key 1 gives ACTIONS[6][6] and a diagonal gives
     * ACTIONS[6][5]; the backward diagonal also turns after starting it. actionLocked then blocks
     * any further air action until tryFinish resets it on landing.
     */
    private void handleGuardInput() {
        if (InputKeys.isPressed(1) && this.canAirAttack() && !actionLocked) {
            actionLocked = true;
            this.performAction(6, -1, false);
            this.setAction(ACTIONS[6][6]);
        } else if (!actionLocked && this.inAir) {
            if (InputKeys.isPressed(this.getDiagonalKey(true)) && this.canAirAttack()) {
                actionLocked = true;
                this.performAction(6, -1, false);
                this.setAction(ACTIONS[6][5]);
            } else if (InputKeys.isPressed(this.getDiagonalKey(false)) && this.canAirAttack()) {
                actionLocked = true;
                this.performAction(6, -1, false);
                this.setAction(ACTIONS[6][5]);
                this.turnAround();
            }
        }

    }

    public final boolean canAirAttack() {
        return true;
    }

    /**
     * Air attack on a press of the attack key, unless one of the three strike actions is already
     * playing. The hit flags are cleared first. The chain action plays for a weapon whose name
     * contains the given character or the given word, and the plain strike plays otherwise.
     * Returning true skips the other air controls for that update.
     */
    private boolean tryFocusedStrike() {
        int strikeAction = ACTIONS[3][3];
        int chainAction = ACTIONS[3][7];
        int finishAction = ACTIONS[3][11];
        Skill weapon;
        if (this.currentAction != strikeAction && this.currentAction != chainAction && this.currentAction != finishAction
                && InputKeys.isPressed(16384)) {
            this.clearFlag(1077936128);
            if ((weapon = (Skill) this.items.get(String.valueOf(this.attributes[20]))) != null
                    && (weapon.getName().indexOf(26538) > -1 || weapon.getName().indexOf("Nunchaku") > -1)) {
                this.setAction(chainAction);
            } else {
                this.setAction(strikeAction);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Air steering. The backward key turns, except during the plain strike. The forward key sets
     * horizontal speed to 2048 in the facing direction, for example -2048 when getFacing is -1.
     */
    private void updateFacing() {
        int strikeAction = ACTIONS[3][3];
        if (InputKeys.isPressed(this.getDirectionKey(false)) && this.currentAction != strikeAction) {
            this.turnAround();
        }

        if (InputKeys.isPressed(this.getDirectionKey(true)) || InputKeys.isHeld(this.getDirectionKey(true))) {
            this.velocityX = this.getFacing() * 2048;
        }

    }

    /**
     * State 6 handler; tryUpdateCombat first handles landing, air attacks and steering. The rising
     * jump switches to the fall action once velocityY is no longer negative, and the side jump,
     * high jump and flip switch to landAction the same way. The knock action moves until it ends
     * and lands through tryFinish. The strike actions hit or fire, and go back to falling when
     * they end.
     */
    private void handleAirborne() {
        int jumpAction = ACTIONS[6][1];
        int fallAction = ACTIONS[6][2];
        int strikeAction = ACTIONS[3][3];
        int sideJumpAction = ACTIONS[6][3];
        int highJumpAction = ACTIONS[6][6];
        int landAction = ACTIONS[6][4];
        int flipAction = ACTIONS[6][5];
        int knockAction = ACTIONS[6][9];
        if (this.tryUpdateCombat()) {
            return;
        }

        if (this.currentAction == jumpAction) {
            if (this.currentAction != ACTIONS[6][0]) {
                this.inAir = true;
            }

            if (this.velocityY >= 0) {
                this.clearFlag(1077936128);
                this.setAction(fallAction);
                return;
            }
        } else if (this.currentAction != sideJumpAction && this.currentAction != highJumpAction
                && this.currentAction != flipAction) {
            if (this.currentAction == knockAction) {
                this.move();
                if (sprite.hasFlag(4)) {
                    this.tryFall();
                }

                this.tryFinish();
                return;
            }

            if (this.currentAction == strikeAction || this.currentAction == strikeAction + 1
                    || this.currentAction == strikeAction + 2) {
                if (this.holdMode && this.currentAction == strikeAction + 1) {
                    this.fireProjectile();
                } else {
                    this.attackNearby();
                }

                if (sprite.hasFlag(4)) {
                    this.clearFlag(1077936128);
                    this.setAction(fallAction);
                    this.tryFall();
                }
            }
        } else {
            if (this.currentAction != ACTIONS[6][0]) {
                this.inAir = true;
            }

            if (this.velocityY >= 0) {
                this.clearFlag(1077936128);
                sprite.clearFlag(8);
                this.setAction(landAction);
                return;
            }
        }
    }

    /**
     * Landing unlocks air actions and enters state 10, whose landing action performAction picks
     * from the fall distance.
     */
    private boolean tryFinish() {
        if (this.onGround) {
            actionLocked = false;
            this.inAir = false;
            this.performAction(10, -1, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the hero has just landed. Otherwise the air handlers run, and rising
     * into the ceiling zeroes velocityY. None of this runs unless inAir is set.
     */
    private boolean tryUpdateCombat() {
        if (this.inAir) {
            if (this.tryFinish()) {
                return true;
            }

            if (!this.tryFocusedStrike()) {
                this.handleGuardInput();
                this.updateFacing();
                this.updateCharge();
            }

            if (this.velocityY <= 0 && this.touchingCeiling) {
                this.velocityY = 0;
            }
        }

        return false;
    }

    /**
     * After the landing animation, the hero turns if the backward key is held, then walks if
     * forward is held, and otherwise idles.
     */
    private void handleLanding() {
        if (sprite.hasFlag(4)) {
            this.tryTurn();
            if (!this.tryWalk()) {
                this.performAction(0, -1, true);
            }
        }

    }

    private void handleWaitEnd() {
        if (sprite.hasFlag(4)) {
            this.performAction(0, -1, true);
        }

    }

    /**
     * Arms a new combo. The window opens for 12 updates, any earlier match is forgotten, and only
     * the skills in skillMask stay candidates; -1 makes every skill a candidate. skillStep
     * restarts at 0, so a call in the middle of a combo starts over from the first action.
     */
    public final void queueSkill(int skillMask) {
        this.comboTimer = 12;
        activeSkill = -1;
        pendingSkills = 0;
        if (skillMask == -1) {
            pendingSkills = -1;
        } else {
            pendingSkills |= skillMask;
        }

        skillStep = 0;
    }

    /**
     * While comboTimer is positive, counts it down and looks for the first candidate skill whose
     * key for the current step is pressed. That skill becomes activeSkill and comboTimer goes to
     * -1, so nothing else matches until fireQueuedSkill reopens the window. With comboTimer at 0
     * or below, it returns at once.
     */
    public final void advanceSkillQueue() {
        if (this.comboTimer <= 0) {
            return;
        }

        --this.comboTimer;

        for (int skill = 0; skill < skillCount; ++skill) {
            if ((pendingSkills & 1 << skill) != 0 && InputKeys.isPressed(skillKeys[skill][skillStep])) {
                activeSkill = skill;

                // Drop every other candidate whose key sequence no longer matches
                for (int other = 0; other < skillCount; ++other) {
                    // A candidate is dropped when its own key for this step is not pressed or when
                    // this is its last step; with every entry of skillKeys equal, only the
                    // last-step test removes anything.
                    if (skill != other && (pendingSkills & 1 << other) != 0
                            && (!InputKeys.isPressed(skillKeys[other][skillStep]) || skillStep >= skillKeys[other].length - 1)) {
                        pendingSkills &= ~(1 << other);
                    }
                }

                this.comboTimer = -1;
                return;
            }
        }

    }

    /**
     * Code 8 vibrates, 9 toggles sound, 12, 13 and 14 toggle the FPS, hit-box and memory displays,
     * and 15 calls Device.reset; other codes do nothing.
     */
    private void handleDebugKey(int code) {
        switch (code) {
        case 8:
            Device.vibrate(2, 100);
            return;
        case 9:
            Device.setSound(!Device.soundOn);
            break;
        case 10:
        case 11:
        default:
            break;
        case 12:
            Device.showFps = !Device.showFps;
            return;
        case 13:
            Device.showHitBoxes = !Device.showHitBoxes;
            return;
        case 14:
            Device.showMemory = !Device.showMemory;
            return;
        case 15:
            Device.reset();
        }

    }

    /**
     * Plays the matched step and reopens the combo window for 12 updates. Once skillStep passes
     * the last column, the skill's bit is cleared, so later presses cannot match it until
     * queueSkill. activeSkill is reset, so each match plays once. Returns false when nothing was
     * matched, and handleAttack then goes idle.
     */
    public final boolean fireQueuedSkill() {
        if (activeSkill < 0) {
            return false;
        } else {
            this.setAction(skillActions[activeSkill][skillStep]);
            this.comboTimer = 12;
            ++skillStep;
            if (skillStep >= skillActions[activeSkill].length) {
                pendingSkills &= ~(1 << activeSkill);
            }

            activeSkill = -1;
            return true;
        }
    }

    /**
     * Melee hit test against every active actor; it does nothing when the attack box has zero
     * width or height or the frame is not an attack frame. A target must have hurtTimer 0 or less,
     * bit 1 in its type flags, overlap the hero and carry flag -2147483640. Kind 9 only gets the
     * hit flag while in action 0. Kind 154 also gets action 1 and then falls into the damage path,
     * and every other kind takes damage while its HP is above 0.
     */
    private void attackNearby() {
        this.getBox(2, Actor.tmpRect);
        if (Actor.tmpRect[0] != Actor.tmpRect[2] && Actor.tmpRect[1] != Actor.tmpRect[3]) {
            if (!this.isAttackFrame()) {
                return;
            }

            // Active actors form a linked list: activeHead is the first index, nextActor[i] is the
            // next, and -1 ends it.
            int index = GameCanvas.activeHead;
            while (index != -1) {
                Actor target;
                if ((target = GameCanvas.actors[index]).hurtTimer <= 0 && (Resources.typeFlags[target.typeId] & 1) != 0
                        && this.overlaps(target) && target.hasFlag(-2147483640)) {
                    switch (Resources.typeKinds[target.typeId]) {
                    case 9:
                        if (target.currentAction == 0) {
                            target.setFlag(1074790400);
                        }
                        break;
                    case 154:
                        if (target.currentAction == 0) {
                            target.setFlag(1074790400);
                            target.setAction(1);
                        }
                        // falls through
                    default:
                        if (target.attributes[0] > 0) {
                            if (this.readDebugCode() == 2) {
                                Device.vibrate(2, 100);
                            }

                            this.setFlag(1073807360);
                            this.onAttackHit();
                            target.setFlag(1082130432);
                            boolean critical = target.receiveHit(this);
                            target.getBox(1, Actor.tmpRect);
                            Actor hitEffect = null;
                            if (this.getParam(16400) >= 0) {
                                // The effect spawns at the centre of the target's box: (x0 + x2)
                                // << 7 is the midpoint shifted by 8, so x0 100 and x2 120 give 220
                                // << 7 = 28160 = 110 << 8.
                                hitEffect = Actor.spawn(this.getParam(16400), Actor.tmpRect[0] + Actor.tmpRect[2] << 7,
                                        Actor.tmpRect[3] + Actor.tmpRect[1] << 7, false);
                            }

                            if (hitEffect != null) {
                                hitEffect.lifeTime = 100;
                                // A critical hit, as reported by receiveHit, picks an action from
                                // DialogUtil.randomInt(9, 10) and starts the crit overlay; a
                                // normal hit picks from randomInt(1, 7).
                                if (!critical) {
                                    hitEffect.setAction(DialogUtil.randomInt(1, 7));
                                } else {
                                    hitEffect.setAction(DialogUtil.randomInt(9, 10));
                                    if (!this.showCritEffect) {
                                        this.showCritEffect = true;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }

                index = GameCanvas.nextActor[index];
            }
        }
    }

    /**
     * For each active actor of kind 32, pushOffset is added to velocityX. When that actor is not
     * the hero and checkPlatformContact reports contact, resolveCollision runs and the offset is
     * taken back out.
     */
    public final void updateNearbyObjects() {
        for (int index = GameCanvas.activeHead; index != -1; index = GameCanvas.nextActor[index]) {
            Actor other;
            if ((other = GameCanvas.actors[index]).isKind(32)) {
                if (this.pushOffset != 0) {
                    this.velocityX += this.pushOffset;
                }

                if (other != this && this.checkPlatformContact(other)) {
                    this.resolveCollision();
                    if (this.pushOffset != 0) {
                        this.velocityX -= this.pushOffset;
                    }
                }
            }
        }

    }

    /**
     * Tracks the moving platform the hero stands on. For kinds 103, 151 and 152, an attached
     * platform stays attached while its box 1 still meets the hero's box 1, and is released with
     * false as soon as they separate. A new contact is taken when collideSides, called with mask
     * 15 or 2, reports bits in 12 or 2 respectively, and the sides go into contactSides. Every
     * other path returns true.
     */
    public final boolean checkPlatformContact(Actor other) {
        int sides;
        switch (Resources.typeKinds[other.typeId]) {
        case 103:
        {
            if (this.platform == other && this.platform != null) {
                this.platform.getBox(1, Actor.tmpRect);
                this.getBox(1, Actor.tmpRect2);
                if (this.platform == other && !DialogUtil.intersects(Actor.tmpRect, Actor.tmpRect2)) {
                    this.contactSides = 0;
                    this.platform = null;
                    return false;
                }

                return true;
            }

            if (((sides = this.collideSides(other, 15)) & 12) != 0) {
                this.contactSides = sides;
                this.platform = other;
                return true;
            }

            return true;
        }
        case 151:
        case 152:
        {
            if (this.platform == other && this.platform != null) {
                this.platform.getBox(1, Actor.tmpRect);
                this.getBox(1, Actor.tmpRect2);
                if (this.platform == other && !DialogUtil.intersects(Actor.tmpRect, Actor.tmpRect2)) {
                    this.contactSides = 0;
                    this.platform = null;
                    return false;
                }

                return true;
            }

            if (((sides = this.collideSides(other, 2)) & 2) != 0) {
                this.contactSides = sides;
                this.platform = other;
                return true;
            }

            return true;
        }
        default:
            return true;
        }
    }

    /**
     * Always false, so updateFrame never stops here.
     */
    private boolean checkSpecialLock() {
        return false;
    }

    /**
     * Per-update entry point. Camera follow on and HUD hidden are the defaults for each update,
     * and the state handlers reached through handleInput may override them. Nothing else runs
     * unless the base update succeeds. Returns false while frozen without ignoreFreeze, or when
     * the menu screen or screen 23 is current, which skips moving and camera clamping.
     */
    public final boolean updateFrame() {
        Stage.cameraFollow = true;
        Hud.visible = false;
        if (this.checkSpecialLock()) {
            return true;
        }

        if (super.updateFrame()) {
            this.updateEffects();
            this.updateTimers();
            if (this.isFrozen() && !this.ignoreFreeze) {
                return false;
            }

            if (this.isAttackFrame() && this.canAttack()) {
                this.performAttack();
            }

            // The death transition runs once because state 4 is tested first; action 40 then
            // replaces the default death action.
            if (this.dead && this.state != 4) {
                this.performAction(4, -1, true);
                this.setAction(40);
            }

            if (this.canLevelUp()) {
                this.levelUp(this.attributes[19] + 1);
            }

            this.handleRecovery();
            // handleRecovery runs before handleInput, so a hit taken this update changes state
            // before input is read.
            this.handleInput();
            if (GameCanvas.currentScreen == GameCanvas.SCREEN_MENU || GameCanvas.currentScreen == 23) {
                return false;
            }

            this.move();
            if (Camera.bounded) {
                this.clampTo(Camera.viewRect);
            }
        }

        return true;
    }

    /**
     * Draws the shadow, the overlay and the spell and crit effects, then the hero sprite with its
     * suit table and the level-up effect. The shadow is drawn in screen space, 48 above the feet.
     */
    public final void render(Graphics graphics) {
        if (sprite == null) {
            return;
        }

        this.drawShadow(graphics, (this.posX >> 8) - Camera.camX, (this.posY >> 8) - Camera.camY - 48);
        this.drawOverlay(graphics);
        this.renderEffects(graphics);
        // Blink while invulnerable after a hit
        if (this.hurtTimer <= 0 || this.hurtTimer % 2 == 0) {
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.draw(graphics, suitInfo);
            this.renderTarget(graphics);
        }

        // highlightColor alternates between 16754688 and -1 on each render call.
        this.highlightColor = this.highlightColor == 16754688 ? -1 : 16754688;
    }

    /**
     * While showLevelUp is set, plays the level-up animation at the hero's position, rebuilding
     * its sprite if needed, and clears the flag when the animation reports flag 4.
     */
    public final void renderTarget(Graphics graphics) {
        if (this.showLevelUp) {
            if (this.levelUpSprite == null || this.levelUpSprite.frames == null) {
                this.levelUpSprite = new Sprite(Resources.animations[46], 0, 0, 0);
            }

            this.getBox(1, Actor.tmpRect);
            this.levelUpSprite.setPosition(posX >> 8, posY >> 8);
            this.levelUpSprite.draw(graphics, null);
            this.levelUpSprite.update();
            if (this.levelUpSprite.hasFlag(4)) {
                this.levelUpSprite.clearFlag(4);
                this.showLevelUp = false;
            }
        }

    }

    /**
     * Switches to the standing action first, so box 1 is the standing box when it is passed to
     * dash. If that leaves the hero touching the ceiling, the hero goes back into crouch;
     * otherwise the crouch exit action plays.
     */
    private void standUp() {
        this.setAction(ACTIONS[0][0]);
        this.getBox(1, Actor.tmpRect);
        this.dash(Actor.tmpRect, this.getFacing(), 0);
        if (this.touchingCeiling) {
            this.performAction(9, -1, true);
        } else {
            this.setAction(ACTIONS[9][1]);
        }

    }

    /**
     * gold is a long, but attributes[14] mirrors it only up to 30000, so above that the attribute
     * keeps its last value. The milestone check gets gold cast to int.
     */
    public final boolean addGold(int amount) {
        this.gold += amount;
        if (this.gold <= 30000L) {
            this.attributes[14] = (short) this.gold;
        }

        GameAchievements.checkMilestones(GameCanvas.player, (byte) 3, (int) this.gold);
        return true;
    }

    /**
     * Each call adds one to stats[2] and assigns a new id from itemSerial modulo 32767, so ids
     * wrap to 0 after 32766; Hashtable.put replaces any entry already under that key.
     */
    public final boolean addItem(Skill item) {
        item.stats[2]++;
        item.assignId(itemSerial++ % 32767);
        this.items.put(String.valueOf(item.getId()), item);
        System.out.println("Tăng cường trang thiết bị:" + item.getName());
        return true;
    }

    /**
     * Takes amount from the count; at zero or below, the entry is removed and its count is left at
     * the negative remainder. A negative id fails with a log line, and an unknown id returns
     * false.
     */
    public final boolean removeItemById(int id, int amount) {
        Skill item;
        if (id < 0) {
            System.out.println("error: 丢弃物品不存在");
            return false;
        } else if ((item = (Skill) this.items.get(String.valueOf(id))) != null) {
            int remaining;
            if ((remaining = item.stats[2] - amount) > 0) {
                item.stats[2] = (short) remaining;
            } else {
                item.stats[2] = (short) remaining;
                this.items.remove(String.valueOf(id));
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean removeItemStack(Skill item, int amount) {
        if (item == null) {
            System.out.println("error: 丢弃物品不存在,id =  ");
            return false;
        } else {
            return this.removeItemById(item.getId(), amount);
        }
    }

    /**
     * Requires level attribute 19 to be at least the item's stat 2. getPower 0 to 4 maps to slots
     * 20 to 24; the item id goes into that slot, then recalculateStats rebuilds derived stats and
     * recalcStats runs. Only slot 20 applies the suit and weapon skill level.
     */
    public final boolean equipById(int id) {
        Skill item = (Skill) this.items.get(String.valueOf(id));
        if (this.attributes[19] < item.getStat(2)) {
            System.out.println("Cấp độ là không đủ! Không được trang bị");
            return false;
        } else {
            int slot = -1;
            switch (item.getPower()) {
            case 0:
                slot = 20;
                break;
            case 1:
                slot = 21;
                break;
            case 2:
                slot = 22;
                break;
            case 3:
                slot = 23;
                break;
            case 4:
                slot = 24;
            }

            this.attributes[slot] = (short) id;
            this.recalculateStats();
            this.recalcStats();
            if (slot == 20) {
                this.applyEquipEffect(item);
            }

            return true;
        }
    }

    /**
     * Only stat 4 values from 200 to 300 set a suit: 215 gives part 2 and suit 15. A note of three
     * or more characters sets skillLevel from characters 1 and 2, so a note whose second and third
     * characters are 07 gives 7.
     */
    public final void applyEquipEffect(Skill item) {
        if (item == null) {
            return;
        }

        short suit;
        if ((suit = item.getStat(4)) == 999 || suit < 200 || suit > 300) {
            return;
        }

        this.setSuitInfo(suit / 100, suit % 100, 0);
        String note;
        if ((note = item.getNote()) != null && note.length() >= 3) {
            this.skillLevel = Integer.parseInt(note.substring(1, 3));
        }

    }

    /**
     * Refuses levels above 255 with a message. Otherwise reports the milestone, clears attribute
     * 35, stores the new level, recomputes stats and refills HP and MP to their new maxima;
     * levelText ends up holding the new level.
     */
    public final void levelUp(int level) {
        if (level > 255) {
            GameCanvas.showMessage((byte) 1, "Mẹo: Bạn đã đạt đến mức cao nhất!", (short) 242);
            return;
        }

        GameAchievements.checkMilestones(GameCanvas.player, (byte) 4, level);
        this.showLevelUp = true;
        this.levelText = String.valueOf(this.attributes[19]);
        this.attributes[35] = 0;
        this.attributes[19] = (short) level;
        this.levelText = String.valueOf(this.attributes[19]);
        this.recalculateStats();
        this.attributes[0] = this.attributes[1];
        this.attributes[2] = this.attributes[3];
    }

    /**
     * Starts from the table row for the current level, copying entries 0, 2, 4, 5, 6 and 11 into
     * attributes 1, 3, 4, 5, 6 and 11. It then adds the effects of the items in slots 20, 21 and
     * 24; slots 22 and 23 are not counted. Element bonuses are summed from zero for each rebuild,
     * so 100 and then 50 give 127. Passive rewards apply last.
     */
    private void recalculateStats() {
        short[] base = this.baseStatsForLevel(this.attributes[19]);

        for (int i = 0; i < this.elementBonus.length; ++i) {
            this.elementBonus[i][0] = 0;
            this.elementBonus[i][1] = 0;
            this.elementBonus[i][2] = 0;
        }

        this.attributes[1] = base[0];
        this.attributes[3] = base[2];
        this.attributes[4] = base[4];
        this.attributes[5] = base[5];
        this.attributes[11] = base[11];
        this.attributes[6] = base[6];
        Skill[] worn = {(Skill) this.items.get(String.valueOf(this.attributes[20])),
                (Skill) this.items.get(String.valueOf(this.attributes[21])),
                (Skill) this.items.get(String.valueOf(this.attributes[24]))};

        for (int slot = 0; slot < worn.length; ++slot) {
            if (worn[slot] != null) {
                short[] effects = worn[slot].getEffects();

                for (int i = 0; i < effects.length; ++i) {
                    if (effects[i] != 0) {
                        // Effects index the attribute array directly, so effect i adds to
                        // attributes[i].
                        this.attributes[i] += effects[i];
                    }
                }

                // Element bonuses are capped at 127
                for (int i = 0; i < this.elementBonus.length; ++i) {
                    int first = this.elementBonus[i][0] + worn[slot].bonuses[i][0];
                    this.elementBonus[i][0] = first > 127 ? (byte) 127 : (byte) first;
                    int second = this.elementBonus[i][1] + worn[slot].bonuses[i][1];
                    this.elementBonus[i][1] = second > 127 ? (byte) 127 : (byte) second;
                    int third = this.elementBonus[i][2] + worn[slot].bonuses[i][2];
                    this.elementBonus[i][2] = third > 127 ? (byte) 127 : (byte) third;
                }
            }
        }

        GameAchievements.applyPassiveRewards(this);
    }

    public final boolean equip(Skill item) {
        if (item == null) {
            return false;
        } else {
            return this.equipById(item.getId());
        }
    }

    /**
     * Looks up the allowed weapon types for the class in heroData[0][0] and compares each with
     * stats[1].
     */
    public final boolean isUsableWeapon(Skill item) {
        short type = item.stats[1];
        short heroClass = Tables.heroData[0][0];

        for (int i = 0; i < Tables.weaponTypes[heroClass].length; ++i) {
            if (type == Tables.weaponTypes[heroClass][i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks only slots 20, 21 and 24, the same slots recalculateStats counts.
     */
    public final boolean isEquipped(Skill item) {
        return item.getId() == this.attributes[20] || item.getId() == this.attributes[21] || item.getId() == this.attributes[24];
    }

    /**
     * Clears the slot chosen by getPower, as in equipById, and rebuilds stats; the suit set by a
     * weapon is left as it was.
     */
    public final boolean unequipById(int id) {
        Skill item;
        if ((item = (Skill) this.items.get(String.valueOf(id))) == null) {
            return false;
        } else {
            int slot = -1;
            switch (item.getPower()) {
            case 0:
                slot = 20;
                break;
            case 1:
                slot = 21;
                break;
            case 2:
                slot = 22;
                break;
            case 3:
                slot = 23;
                break;
            case 4:
                slot = 24;
            }

            this.attributes[slot] = -1;
            this.recalculateStats();
            this.recalcStats();
            return true;
        }
    }

    public final boolean unequip(Skill item) {
        if (item == null) {
            return false;
        } else {
            return this.unequipById(item.getId());
        }
    }

    /**
     * The code is category << 12 | index, so category 1 index 5 is 4101. Category 0 counts
     * equipment whose name equals that of a template built from the code, or 0 when no template is
     * made. Other categories read the stack size stored in backpack under the code.
     */
    public final int countItem(int index, int category) {
        int count = 0;
        short code = (short) (category << 12 | index);
        if (category == 0) {
            Skill template;
            if ((template = Skill.create((short) category, code)) == null) {
                count = 0;
            } else {
                String name = template.getName();
                Enumeration keys = this.items.keys();

                while (keys.hasMoreElements()) {
                    if (((Skill) this.items.get(keys.nextElement())).getName().equals(name)) {
                        ++count;
                    }
                }
            }

            return count;
        }

        Skill stack;
        short amount;
        if ((stack = (Skill) this.backpack.get(String.valueOf(code))) == null) {
            amount = 0;
        } else {
            amount = stack.stats[2];
        }

        return amount;
    }

    /**
     * Returns the items in slots 20, 21 and 24 in that order, or null rather than an empty array
     * when none is worn.
     */
    public final Skill[] getEquippedItems() {
        Vector list = new Vector();
        Skill[] result = null;
        Skill weapon;
        if ((weapon = (Skill) this.items.get(String.valueOf(this.attributes[20]))) != null) {
            list.addElement(weapon);
        }

        Skill armor;
        if ((armor = (Skill) this.items.get(String.valueOf(this.attributes[21]))) != null) {
            list.addElement(armor);
        }

        Skill accessory;
        if ((accessory = (Skill) this.items.get(String.valueOf(this.attributes[24]))) != null) {
            list.addElement(accessory);
        }

        if (list.size() > 0) {
            result = new Skill[list.size()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = (Skill) list.elementAt(i);
            }
        }

        return result;
    }

    /**
     * Backpack count under key 0x1000 | category code, 0 when absent; tryCraft consumes parts
     * under the same key form.
     */
    public final int getPartCount(Skill item) {
        int key = 0x1000 | item.getCategoryCode();
        short amount;
        Skill stack;
        if ((stack = (Skill) this.backpack.get(String.valueOf(key))) == null) {
            amount = 0;
        } else {
            amount = stack.stats[2];
        }

        return amount;
    }

    /**
     * Merges by name: a stack with the same name gains one, capped at 999, and the passed item is
     * not stored. Otherwise the item itself is stored under its own id with its count raised by
     * one.
     */
    public final boolean addToBackpack(Skill item) {
        Enumeration keys = this.backpack.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Skill stack;
            if (Skill.sameName(stack = (Skill) this.backpack.get(key), item)) {
                stack.stats[2]++;
                if (stack.stats[2] > 999) {
                    stack.stats[2] = 999;
                }

                return true;
            }
        }

        item.stats[2]++;
        this.backpack.put(String.valueOf(item.getId()), item);
        System.out.println("Tăng mặt hàng:" + item.getName());
        return true;
    }

    /**
     * Works like addToBackpack but adds amount; the cap of 999 applies only to merged stacks.
     */
    public final void addBackpackStack(Skill item, short amount) {
        Enumeration keys = this.backpack.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Skill stack;
            if (Skill.sameName(stack = (Skill) this.backpack.get(key), item)) {
                stack.stats[2] += amount;
                if (stack.stats[2] > 999) {
                    stack.stats[2] = 999;
                }

                return;
            }
        }

        item.stats[2] += amount;
        this.backpack.put(String.valueOf(item.getId()), item);
        System.out.println("Tăng mặt hàng:" + item.getName());
    }

    /**
     * Uses one item from a backpack stack, with the note picking the effect. REHP and REMP add
     * effect 0 or effect 2 to the HP or MP reserve, SJS raises the level by one, and SCB10 adds 10
     * of every item from Skill.createAll. Any other note adds the effects straight to attributes,
     * with floating text for HP and mana. An emptied stack is removed. Returns false only when the
     * id is absent or the count is already 0.
     */
    public final boolean useItemById(int id) {
        Skill item;
        if ((item = (Skill) this.backpack.get(String.valueOf(id))) == null) {
            return false;
        } else if (item.stats[2] > 0) {
            item.stats[2]--;
            if ("REHP".equals(item.getNote())) {
                if (item.stats[2] <= 0) {
                    this.backpack.remove(String.valueOf(id));
                }

                this.reserves[0] += item.getEffects()[0];
                GameCanvas.showMessage((byte) 1, "Thành công sử dụng máu tự động trở về Dược!", (short) 242);
                return true;
            } else if ("REMP".equals(item.getNote())) {
                if (item.stats[2] <= 0) {
                    this.backpack.remove(String.valueOf(id));
                }

                this.reserves[1] += item.getEffects()[2];
                GameCanvas.showMessage((byte) 1, "Sử dụng phép thuật thành công ty dược tự động trở lại!", (short) 242);
                return true;
            } else if ("SJS".equals(item.getNote())) {
                this.levelUp(this.attributes[19] + 1);
                if (item.stats[2] <= 0) {
                    this.backpack.remove(String.valueOf(id));
                }

                return true;
            } else if ("SCB10".equals(item.getNote())) {
                if (item.stats[2] <= 0) {
                    this.backpack.remove(String.valueOf(id));
                }

                Skill[] all = Skill.createAll();

                for (int i = 0; i < all.length; ++i) {
                    this.addBackpackStack(all[i], (short) 10);
                }

                return true;
            } else {
                short[] effects = item.getEffects();

                for (int i = 0; i < effects.length; ++i) {
                    if (effects[i] != 0) {
                        this.attributes[i] += effects[i];
                        String label = null;
                        switch (i) {
                        case 0:
                            label = "Cuộc sống +";
                            break;
                        case 1:
                        default:
                            break;
                        case 2:
                            label = "Năng lượng +";
                        }

                        if (label != null) {
                            this.showFloatingText(0, label + effects[i], (byte) 1);
                        }
                    }
                }

                this.recalcStats();
                if (item.stats[2] <= 0) {
                    this.backpack.remove(String.valueOf(id));
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public final boolean useItem(Skill item) {
        return this.useItemById(item.getId());
    }

    /**
     * Same count rule as removeItemById, but for backpack. The log prints id & 4095, the index
     * part of the key. An exception during the update is ignored, and true is still returned.
     */
    public final boolean consumeBackpackItem(int id, int amount) {
        Skill stack;
        if ((stack = (Skill) this.backpack.get(String.valueOf(id))) == null) {
            System.out.println("Loại bỏ các mục không tồn tại, id =" + (id & 4095));
            return false;
        } else {
            try {
                int remaining;
                if ((remaining = stack.stats[2] - amount) > 0) {
                    stack.stats[2] = (short) remaining;
                } else {
                    stack.stats[2] = (short) remaining;
                    this.backpack.remove(String.valueOf(id));
                }
            } catch (Exception ignored) {
            }

            return true;
        }
    }

    public final boolean consumeBackpackStack(Skill item, int amount) {
        return this.consumeBackpackItem(item.getId(), amount);
    }

    /**
     * Builds the suit table from the sprite's frames on first use when spriteIndex is not -1. Each
     * entry packs suit in the high byte and variant in the low byte: suit 15 with variant 0 gives
     * 15 << 8 = 3840. Without a table the call only logs, and only in debug mode.
     */
    public final void setSuitInfo(int part, int suit, int variant) {
        if (this.suitInfo == null && this.spriteIndex != -1) {
            this.suitInfo = sprite.frames.newSuitTable();
        }

        if (this.suitInfo == null) {
            if (Config.debug) {
                System.out.println("setSuit() -> suitInfo = null!!");
            }

        } else {
            this.suitInfo[part] = (short) (suit << 8 | variant & 255);
        }
    }

    /**
     * Both ghost slots and the info panel use the hero's current sprite and position, so
     * spriteIndex must be set first.
     */
    public final void createGhosts() {
        ghostSprites[0] = new Sprite(Resources.animations[this.spriteIndex], posX >> 8, posY >> 8);
        ghostSprites[1] = new Sprite(Resources.animations[this.spriteIndex], posX >> 8, posY >> 8);
        this.gemInfoPanel = new Sprite(Resources.animations[this.spriteIndex]);
    }

    /**
     * Rotates the two ghost sprites without allocating: the older one is reused as the newest and
     * takes the hero's action, frame, position and transform.
     */
    public final void shiftGhosts() {
        this.spareGhost = ghostSprites[0];
        ghostSprites[0] = ghostSprites[1];
        this.spareGhost.setAction(currentAction);
        this.spareGhost.frameIndex = sprite.frameIndex;
        this.spareGhost.setPosition(posX >> 8, posY >> 8);
        this.spareGhost.transform = sprite.transform;
        ghostSprites[1] = this.spareGhost;
    }

    /**
     * HP at 0 or below switches to state 4 with the death action and returns true.
     */
    public final boolean checkDeath() {
        if (this.attributes[0] <= 0) {
            this.setMoveState(4);
            this.setAction(ACTIONS[4][0]);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restores full HP and MP, gives GameCanvas.player 120 of hurtTimer, then enters state 10
     * through setMoveState, which sets no action.
     */
    public final void respawn() {
        this.pendingExit = false;
        this.dead = false;
        this.attributes[0] = this.attributes[1];
        this.attributes[2] = this.attributes[3];
        GameCanvas.player.hurtTimer = 120;
        this.setMoveState(10);
    }

    /**
     * Draws at camera X + 120 and camera Y + 180, the same spot whatever the hero's position, and
     * drops the sprite when the animation ends so the next cast starts it fresh.
     */
    public final void renderSpellEffect(Graphics graphics) {
        if (this.showSpellEffect) {
            if (this.spellEffect == null || this.spellEffect.frames == null) {
                this.spellEffect = new Sprite(Resources.animations[85], 0, 0, 0);
            }

            this.getBox(1, Actor.tmpRect);
            this.spellEffect.setPosition(Camera.camX + 120, Camera.camY + 160 + 20);
            this.spellEffect.draw(graphics, null);
            this.spellEffect.update();
            if (this.spellEffect.hasFlag(4)) {
                this.spellEffect.clearFlag(4);
                this.showSpellEffect = false;
                this.spellEffect = null;
            }

        }
    }

    /**
     * Same as renderSpellEffect but with variant 2 of animation 85; attackNearby starts it on a
     * critical hit.
     */
    public final void renderCritEffect(Graphics graphics) {
        if (this.showCritEffect) {
            if (this.critEffect == null || this.critEffect.frames == null) {
                this.critEffect = new Sprite(Resources.animations[85], 0, 0, 2);
            }

            this.getBox(1, Actor.tmpRect);
            this.critEffect.setPosition(Camera.camX + 120, Camera.camY + 160 + 20);
            this.critEffect.draw(graphics, null);
            this.critEffect.update();
            if (this.critEffect.hasFlag(4)) {
                this.critEffect.clearFlag(4);
                this.showCritEffect = false;
                this.critEffect = null;
            }

        }
    }

    private void renderEffects(Graphics graphics) {
        this.renderSpellEffect(graphics);
        this.renderCritEffect(graphics);
    }

    /**
     * Stops both overlays; their sprites are built again on next use.
     */
    public final void clearEffects() {
        this.showSpellEffect = false;
        this.spellEffect = null;
        this.showCritEffect = false;
        this.critEffect = null;
    }

    /**
     * Returns 1 when attribute 36 is below recipe effect 11, 0 when a part is missing and 2 on
     * success. parts[0] chooses where the product goes, 1 meaning backpack; parts[1] is not read,
     * and pairs of kind and code follow from index 2. Kind 1 needs a backpack part at 0x1000 |
     * code whose getTier is 3 or more, and uses 3 of it; kind 0 needs equipment of that type and
     * removes one. On success attribute 36 grows by recipe effect 10.
     */
    public final byte tryCraft(Skill recipe, Skill product, short[] parts) {
        short[] effects = recipe.getEffects();
        if (this.attributes[36] < effects[11]) {
            return 1;
        } else {
            // Check that every required part is available before consuming anything
            for (int i = 1; i < parts.length / 2; ++i) {
                if (parts[i * 2] == 1) {
                    Skill part;
                    if ((part = (Skill) this.backpack.get(String.valueOf(0x1000 | parts[i * 2 + 1]))) == null
                            || part.getTier() < 3) {
                        return 0;
                    }
                } else if (parts[i * 2] == 0 && this.findItemByType(parts[i * 2 + 1]) == null) {
                    return 0;
                }
            }

            for (int i = 1; i < parts.length / 2; ++i) {
                if (parts[i * 2] == 1) {
                    this.consumeBackpackItem(0x1000 | parts[i * 2 + 1], 3);
                } else if (parts[i * 2] == 0) {
                    // recalculateStats runs after each removal because the removed item may sit in
                    // a slot that recalculateStats counts.
                    this.removeItemById(this.findItemByType(parts[i * 2 + 1]).getId(), 1);
                    this.recalculateStats();
                }
            }

            this.consumeBackpackItem(recipe.getId(), 1);
            if (parts[0] == 1) {
                this.addToBackpack(product);
            } else {
                this.addItem(product);
            }

            this.attributes[36] += effects[10];
            GameAchievements.checkMilestones(this, (byte) 1, this.attributes[36]);
            return 2;
        }
    }

    /**
     * Returns the first equipment whose stats[1] equals type, in Hashtable enumeration order,
     * which is not defined, or null when none matches.
     */
    public final Skill findItemByType(int type) {
        Enumeration keys = this.items.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Skill item;
            if ((item = (Skill) this.items.get(key)).stats[1] == type) {
                return item;
            }
        }

        return null;
    }
}
