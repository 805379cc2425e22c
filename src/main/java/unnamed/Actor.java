/*
 * Keeps one game object's state (position and velocity in 1/256 px, flags, sprite and stats) and
 * runs its movement, tile collision, combat, floating text and scripted runs. bind fills the
 * fields either from a level record in Resources.actorData or, when given a negative record index,
 * from the static values that spawn stores just before it asks GameCanvas for a free actor. The
 * static rectangles boxA, boxB, tmpRect and tmpRect2 are scratch space shared by every actor, so a
 * box must be used before the next box query. globalCounter only advances in the hero's
 * updatePhysics, and resolveCollision uses it to apply platform contact at most once per counter
 * value.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Flag masks: bits 30-31 pick the word, the rest are the bits.
// 0x80000000 -> flags (record flags: 1 facing left, 2 disabled, 4 always active, 8 shown,
//               0x10 saved, 0x40 respawns, 0x80 removed for good);
// 0x40000000 -> stateFlags (0x10000 attack landed, 0x100000 hurt, 0x400000 air action, 0x800000 hit).
public class Actor {
    /**
     * Speeds are in 1/256 px per frame: GRAVITY adds 1.5 px/frame each move, MAX_FALL and JUMP are
     * 12 px/frame, WALK is 8 px/frame; HALF_W is half the body width in whole pixels, used by
     * every tile probe.
     */
    public static final int GRAVITY = 384, MAX_FALL = 3072, JUMP = 3072, WALK = 2048, HALF_W = 5;
    /**
     * Rectangles are {left, top, right, bottom} in world pixels, overwritten by getBox callers
     * such as overlaps, touches, collideSides, resolveCollision and performAttack.
     */
    public static short[] boxA = new short[4];
    public static short[] boxB = new short[4];
    public static short[] tmpRect = new short[4];
    public static short[] tmpRect2 = new short[4];
    public static int globalCounter;
    /**
     * Held only between spawn and the bind call that reads them for an actor without a level
     * record.
     */
    private static int spawnType, spawnX, spawnY;
    private static boolean spawnLeft;

    public short slot = -1;
    public int actorId = -1, typeId, classId;
    public int flags, stateFlags, attributeFlags, actionMask;
    public int mode, animId, layer, currentAction, spriteIndex;
    public Sprite sprite;
    public int posX, posY, velocityX, velocityY, originX, originY;
    /**
     * Copied from the level record; getParam reads it for indices below 0x4000.
     */
    public short[] params = new short[0];
    /**
     * Indices the code uses: 0 hp and 1 its cap, 2 mana and 3 its cap, 4 attack, 5 defence, 6 crit
     * chance in percent, 11 points needed and 35 points gained for a level, 19 the level shown by
     * levelText.
     */
    public short[] attributes = new short[40];
    public int[] properties = new int[1];
    public int color, ownerSlot = -1, lifeTime;
    public int hurtTimer, stunTimer;
    public boolean dead, hurtSilently, ignoreFreeze;
    public boolean onGround, inAir, solidBelow, touchingCeiling, blockedX;
    public Actor platform;
    /**
     * Value of globalCounter when resolveCollision last ran, so a second call in the same tick
     * does nothing.
     */
    public int contactSides, pushOffset, resolvedTick = -1;
    public int state, stateTicks, jumpSpeed;
    /**
     * runIndex picks this actor's entry in the run data, runWait counts frames to its next
     * command, and runDone is the last run frame already executed so commands do not fire twice.
     */
    public int runIndex = -1, runWait, runDone = -1;
    public boolean inCutscene, inDialogScene;
    public int targetX;
    public Vector effectList = new Vector();
    private int effectWait;
    /**
     * elementBonus[i] holds {extra damage %, resistance %, extra crit %} for element i, summed
     * over all three by receiveHit.
     */
    public byte[][] elementBonus = new byte[3][3];
    public Sprite levelUpSprite;
    public boolean showLevelUp;
    public String levelText = "1";
    public int highlightColor = -1;

    /**
     * field is an offset inside the record; a negative index (actor not from a record) is ignored.
     */
    public static final void setActorData(int actorIndex, short field, int value) {
        if (actorIndex >= 0) {
            Resources.actorData[Resources.actorOffsets[actorIndex] + field] = (short) value;
        }
    }

    /**
     * The first row lists the record offsets bind reads for flags (2), mode (7), x (8), y (9) and
     * animation (3).
     */
    public static final byte[][] getSaveLayout() {
        return new byte[][]{{2, 7, 8, 9, 3}, null};
    }

    /**
     * Returns null for a negative type or when GameCanvas.freeHead is negative; x256 and y256 are
     * already in 1/256 px.
     */
    public static final Actor spawn(int type, int x256, int y256, boolean facingLeft) {
        if (type < 0 || GameCanvas.freeHead < 0) {
            return null;
        }
        spawnType = type;
        spawnX = x256;
        spawnY = y256;
        spawnLeft = facingLeft;
        GameCanvas.pendingClassId = Resources.classIds[type];
        Actor a = GameCanvas.activateActor(-1, true);
        if (a != null) {
            a.enterScene();
        }
        return a;
    }

    /**
     * Record layout: +0 type, +1 layer, +2 flags, +3 animation, +4 first action, +5 bit 0 facing,
     * +7 mode, +8/+9 position in px, +14 parameter count, +15 onward the parameters. A record with
     * flag 2 (disabled) is refused unless isNpc, which is how remove keeps it from coming back.
     */
    public boolean bind(short slot, int actorIndex, boolean isNpc) {
        int action = 0;
        if (actorIndex >= 0) {
            short[] d = Resources.actorData;
            int o = Resources.actorOffsets[actorIndex];
            if ((d[o + 2] & 2) != 0 && !isNpc) {
                return false;
            }
            typeId = d[o];
            layer = d[o + 1];
            // Bit 0 of the stored flags is dropped and replaced by the facing bit from offset 5.
            flags = d[o + 2] & 0xfffe | d[o + 5] & 1;
            animId = d[o + 3];
            action = d[o + 4];
            mode = d[o + 7];
            // Record positions are whole pixels, so x 40 becomes 40 << 8 = 10240.
            posX = d[o + 8] << 8;
            posY = d[o + 9] << 8;
            params = new short[d[o + 14]];
            System.arraycopy(d, o + 15, params, 0, params.length);
        } else {
            typeId = spawnType;
            layer = GameCanvas.player.layer + 1;
            flags = spawnLeft ? 1 : 0;
            animId = Resources.typeAnimations[typeId];
            mode = 0;
            posX = spawnX;
            posY = spawnY;
            params = new short[0];
        }
        this.slot = slot;
        actorId = actorIndex;
        classId = Resources.classIds[typeId];
        // Flag 8 (shown) is always set, whatever the record says.
        flags |= 8;
        originX = posX;
        originY = posY;
        spriteIndex = animId;
        sprite = animId >= 0 && Resources.animations[animId] != null ? new Sprite(Resources.animations[animId]) : null;
        if (sprite != null) {
            sprite.world = true;
        }
        stateFlags = 0;
        velocityX = velocityY = 0;
        hurtTimer = stunTimer = lifeTime = 0;
        dead = false;
        platform = null;
        contactSides = pushOffset = 0;
        state = stateTicks = 0;
        runIndex = -1;
        runWait = 0;
        runDone = -1;
        inCutscene = inDialogScene = false;
        properties[0] = 0;
        effectList.removeAllElements();
        // The player keeps its stats across rebinds; every other actor starts with all attributes
        // zero.
        if (this != GameCanvas.player) {
            for (int i = 0; i < attributes.length; ++i) {
                attributes[i] = 0;
            }
        }
        // Called last because setAction can set velocities, which the resets above would otherwise
        // wipe.
        setAction(action);
        return true;
    }

    public void enterScene() {
        if (sprite != null) {
            sprite.setPosition(posX >> 8, posY >> 8);
        }
    }

    /**
     * Only clears slot; with slot negative, updateFrame and remove do nothing for this actor.
     */
    public boolean deactivate() {
        slot = -1;
        return true;
    }

    /**
     * If the player is standing on this actor, the link is cut so the player no longer follows a
     * deactivated platform.
     */
    public void onDeactivate() {
        if (GameCanvas.player != null && GameCanvas.player.platform == this) {
            GameCanvas.player.platform = null;
            GameCanvas.player.contactSides = 0;
        }
    }

    /**
     * Marks the level record disabled (2) so bind refuses it later, and with forGood also sets
     * 0x80; spawned actors have no record and only lose their slot.
     */
    public void remove(boolean forGood) {
        if (slot < 0) {
            return;
        }
        if (actorId >= 0) {
            int f = Resources.actorData[Resources.actorOffsets[actorId] + 2] | 2;
            setActorData(actorId, (short) 2, forGood ? f | 0x80 : f);
        }
        if (forGood) {
            flags |= 0x80;
        }
        Actor a = GameCanvas.deactivateActor(slot);
        if (a != null) {
            a.onDeactivate();
        }
    }

    // ---- flags
    private int bits(int m) {
        // Drops the two selector bits, leaving the bits to test.
        return m & 0x3fffffff;
    }

    private boolean stateWord(int m) {
        // Bit 31 makes the mask negative, so only masks with bit 30 and not bit 31 go to
        // stateFlags; 0x40010000 tests stateFlags 0x10000 and 0x80000008 tests flags 8.
        return m > 0 && (m & 0x40000000) != 0;
    }

    public final boolean hasFlag(int m) {
        return ((stateWord(m) ? stateFlags : flags) & bits(m)) != 0;
    }

    public final boolean hasFlags(int m) {
        // True only when every bit of the mask is set, unlike hasFlag, which needs one.
        return ((stateWord(m) ? stateFlags : flags) & bits(m)) == bits(m);
    }

    public final void setFlag(int m) {
        if (stateWord(m)) {
            stateFlags |= bits(m);
        } else {
            flags |= bits(m);
        }
    }

    public final void addFlags(int m) {
        setFlag(m);
    }

    public final void clearFlag(int m) {
        if (stateWord(m)) {
            stateFlags &= ~bits(m);
        } else {
            flags &= ~bits(m);
        }
    }

    public final int getFacing() {
        // Bit 0 set means facing left and gives -1, so it can multiply a speed directly.
        return (flags & 1) != 0 ? -1 : 1;
    }

    public final void turnAround() {
        // Flips facing and mirrors horizontal speed together.
        flags ^= 1;
        velocityX = -velocityX;
    }

    public final boolean isKind(int m) {
        return (Resources.typeFlags[typeId] & m) != 0;
    }

    // ---- animation, boxes
    public void setAction(int action) {
        currentAction = action;
        stateFlags &= ~0x10000;
        if (sprite != null) {
            sprite.setAction(action);
        }
        if (this instanceof ActionTable) {
            int[][] t = ActionTable.ACTIONS;
            if (action == t[6][1] || action == t[6][3] || action == t[6][5] || action == t[6][6]) {
                velocityY = action == t[6][1] || action == t[6][3] ? -JUMP : -JUMP * 3 / 4;
                jumpSpeed = 0;
                onGround = false;
                platform = null;
                contactSides = 0;
                if (action == t[6][3]) {
                    velocityX = getFacing() * WALK;
                }
            } else if (action == t[2][1]) {
                velocityX = 0;
            } else if (action == t[9][3]) {
                velocityX = getFacing() * WALK * 3 / 2;
            }
        }
    }

    public void setMode(int m) {
        mode = m;
    }

    /**
     * Replaces the sprite but keeps the current action; if the animation is not loaded, the old
     * sprite stays while animId changes.
     */
    public final void playAnim(int anim) {
        animId = anim;
        spriteIndex = anim;
        if (Resources.animations[anim] != null) {
            sprite = new Sprite(Resources.animations[anim]);
            sprite.world = true;
            sprite.setAction(currentAction);
        }
    }

    public final void setPosition(int x, int y) {
        posX = x << 8;
        posY = y << 8;
    }

    public final int getParam(int k) {
        // Indices at or above 0x4000 read the per-type table with the low 14 bits, so
        // getParam(0x4002) gives typeParams[typeId][2]; any index past the end or a null table
        // gives -1.
        short[] p = k < 0x4000 ? params : Resources.typeParams[typeId];
        k &= 0x3fff;
        return p != null && k < p.length ? p[k] : -1;
    }

    /**
     * kind 1 is the body box and kind 2 the attack box; the sprite is moved and mirrored first so
     * the box is in world pixels for the current facing. Without a sprite the box is all zeros,
     * which meet treats as empty.
     */
    public final boolean getBox(int kind, short[] out) {
        if (sprite == null) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return false;
        }
        sprite.setPosition(posX >> 8, posY >> 8);
        sprite.mirror = getFacing();
        return sprite.getBox(kind, out);
    }

    public final boolean isAttackFrame() {
        if (sprite == null) {
            return false;
        }
        sprite.mirror = getFacing();
        return sprite.isAttackFrame();
    }

    /**
     * Edges are inclusive, so {0,0,10,10} and {10,5,20,15} meet; a box whose left equals its right
     * never meets anything.
     */
    private static boolean meet(short[] a, short[] b) {
        return a[0] != a[2] && b[0] != b[2] && a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * This actor's attack box against the other's body box.
     */
    public final boolean overlaps(Actor other) {
        getBox(2, boxA);
        other.getBox(1, boxB);
        return meet(boxA, boxB);
    }

    public final boolean touches(Actor other) {
        getBox(1, boxA);
        other.getBox(1, boxB);
        return meet(boxA, boxB);
    }

    // ---- frame hooks
    public void updateAnimation() {
        if (sprite != null) {
            sprite.mirror = getFacing();
            sprite.update();
        }
    }

    public void updatePhysics() {
        // Only the hero advances globalCounter, so it counts hero frames.
        if (this instanceof Hero) {
            ++globalCounter;
            ((Hero) this).updateNearbyObjects();
        }
    }

    public boolean updateFrame() {
        if (slot < 0) {
            return false;
        }
        // Removal happens when the disabled flag is set, when a positive lifeTime counts down to 0
        // (a lifeTime of 0 never expires), or when a spawned non-projectile's sprite reports flag
        // 4.
        if ((flags & 2) != 0 || lifeTime > 0 && --lifeTime == 0 || actorId < 0 && !isProjectile() && sprite != null && sprite.hasFlag(4)) {
            remove(false);
            return false;
        }
        return true;
    }

    public final boolean isProjectile() {
        return classId == 111 || classId == 300;
    }

    // classId 111/300: flies forward until it hits, meets a wall or its lifeTime (set on spawn) ends
    public final void updateProjectile() {
        if (lifeTime <= 0) {
            lifeTime = 30;
        }
        // 4096 is 16 px per frame in the facing direction.
        velocityX = getFacing() * 4096;
        posX += velocityX;
        performAttack();
        // posX >> 12 is the tile column of the centre (256 × 16 = 4096) and the row is taken one
        // pixel above the feet; empty and one-way tiles let it pass.
        int t = tile(posX >> 12, (posY >> 8) - 1 >> 4);
        if (hasFlag(0x40010000) || t != 0 && t != 17) {
            remove(false);
        }
    }

    public void render(Graphics g) {
        // While hurt, the sprite is drawn only on even hurtTimer values, which makes it blink.
        if (sprite != null && (hurtTimer <= 0 || hurtTimer % 2 == 0)) {
            sprite.setPosition(posX >> 8, posY >> 8);
            sprite.mirror = getFacing();
            sprite.draw(g, null);
        }
    }

    public final void drawShadow(Graphics g, int x, int y) {
        g.setColor(0x202020);
        g.fillArc(x - 10, y + 45, 20, 6, 0, 360);
    }

    public final void drawOverlay(Graphics g) {
        if (!Device.showHitBoxes) {
            return;
        }
        // Body boxes are drawn green and attack boxes red, shifted by the camera.
        for (int kind = 1; kind <= 2; ++kind) {
            if (getBox(kind, tmpRect2)) {
                g.setColor(kind == 1 ? 0x00ff00 : 0xff0000);
                g.drawRect(tmpRect2[0] - Camera.camX, tmpRect2[1] - Camera.camY, tmpRect2[2] - tmpRect2[0], tmpRect2[3] - tmpRect2[1]);
            }
        }
    }

    public final void updateCamera() {
        // The camera centres 32 px above the feet; the player drives it only while
        // Stage.cameraFollow is set.
        if (this != GameCanvas.player || Stage.cameraFollow) {
            Camera.setCenter(posX >> 8, (posY >> 8) - 32);
        }
    }

    public final int findEntrance(int fromStage) {
        // Finds the first record of class 7 or 8 whose first parameter names fromStage; returns
        // its record index or -1.
        for (int i = 0; i < Resources.actorCount; ++i) {
            int o = Resources.actorOffsets[i];
            int c = Resources.classIds[Resources.actorData[o]];
            if ((c == 7 || c == 8) && Resources.actorData[o + 14] > 0 && Resources.actorData[o + 15] == fromStage) {
                return i;
            }
        }
        return -1;
    }

    // the hero arrives at the spawn point beside that door, facing away from it
    public final void placeAtEntrance(int actorIndex) {
        // Flips facing when it points at the door's x (offset 8): a door right of the hero while
        // facing right turns the hero left.
        if (actorIndex >= 0 && Resources.actorData[Resources.actorOffsets[actorIndex] + 8] > posX >> 8 != getFacing() < 0) {
            flags ^= 1;
        }
    }

    public void releaseResources() {
        sprite = null;
        levelUpSprite = null;
        platform = null;
    }

    // ---- physics (1/256 px; posY is the ground line under the feet, so standing on row r means
    // posY >> 8 == r * 16; 16 px tiles: 0 empty, 17 one-way, other solid)
    static int tile(int tx, int ty) {
        return GameCanvas.tileMap.tileAt(tx, ty);
    }

    private static boolean rowBlocks(int row, int x, boolean oneWay) {
        // Checks each tile column covered by x ± HALF_W; with x 20 that is columns 0 and 1. Solid
        // tiles always block, tile 17 only when oneWay is true.
        for (int tx = x - HALF_W >> 4; tx <= x + HALF_W >> 4; ++tx) {
            int t = tile(tx, row);
            if (t != 0 && (t != 17 || oneWay)) {
                return true;
            }
        }
        return false;
    }

    private static boolean wallAt(int x, int top, int bottom) {
        // One pixel column over pixel rows top to bottom; one-way tiles never count as walls.
        for (int ty = top >> 4; ty <= bottom >> 4; ++ty) {
            int t = tile(x >> 4, ty);
            if (t != 0 && t != 17) {
                return true;
            }
        }
        return false;
    }

    /**
     * Height from the body box top down to the feet, 24 px without a box, kept within 8 to 48.
     */
    private int bodyHeight() {
        int h = getBox(1, tmpRect2) ? (posY >> 8) - tmpRect2[1] : 24;
        return h < 8 ? 8 : h > 48 ? 48 : h;
    }

    public final void initPhysics() {
        velocityX = velocityY = jumpSpeed = 0;
        platform = null;
        contactSides = pushOffset = 0;
        int feet = posY >> 8;
        // Standing needs the feet exactly on a tile boundary (feet 160 gives row 10) and a
        // blocking row there.
        solidBelow = (feet & 15) == 0 && rowBlocks(feet >> 4, posX >> 8, true);
        onGround = solidBelow;
        inAir = !onGround;
    }

    /**
     * State 2 walks at WALK, 5 backs away at 3 px/frame, 6 keeps the current speed, any other
     * state stops, and 17 also stops vertical motion; move treats 17 as free with no gravity.
     */
    public boolean setMoveState(int s) {
        state = s;
        stateTicks = 0;
        if (s == 2) {
            velocityX = getFacing() * WALK;
        } else if (s == 5) {
            velocityX = -getFacing() * 768;
        } else if (s != 6) {
            velocityX = 0;
            if (s == 17) {
                velocityY = 0;
            }
        }
        return true;
    }

    public final void move() {
        // Order matters: platform release, gravity, friction, horizontal move, vertical move, then
        // ground flags and map clamp.
        boolean free = state == 17;
        boolean riding = platform != null && (contactSides & 2) != 0;
        // Moving upward while riding means a jump, so the platform link is dropped.
        if (riding && velocityY < 0) {
            platform = null;
            contactSides = 0;
            riding = false;
        }
        if (riding) {
            velocityY = 0;
        } else if (!free) {
            velocityY += GRAVITY;
            if (velocityY > MAX_FALL) {
                velocityY = MAX_FALL;
            }
        }
        // On the ground, outside walking (2) and sliding (6), speed drops by 1.5 px/frame each
        // frame: 2048 reaches 0 in 6 frames.
        if (!free && onGround && state != 2 && state != 6 && velocityX != 0) {
            velocityX = velocityX > 0 ? Math.max(0, velocityX - 384) : Math.min(0, velocityX + 384);
        }
        if (state != 2) {
            ++stateTicks;
        }
        int h = bodyHeight();
        int feet = posY >> 8;
        blockedX = false;
        // Probes the leading edge across the body height; on a wall the actor stops flush. Moving
        // right with edge 37 gives nx = 32 - 5 - 1 = 26, so its right edge 31 stays in the free
        // tile.
        if (velocityX != 0) {
            int nx = posX + velocityX >> 8;
            int edge = nx + (velocityX > 0 ? HALF_W : -HALF_W);
            if (wallAt(edge, feet - h, feet - 1)) {
                blockedX = true;
                nx = velocityX > 0 ? (edge & ~15) - HALF_W - 1 : (edge & ~15) + 16 + HALF_W;
                posX = nx << 8;
            } else {
                posX += velocityX;
            }
        }
        int x = posX >> 8;
        touchingCeiling = false;
        // Scans rows from the one at or below the feet down to the target row; the first blocking
        // row sets the feet on its top (row << 12 is row × 16 px in 1/256). Feet 150 falling 12 px
        // checks row 10 and lands at 160. In free state one-way tiles are passed.
        if (velocityY > 0) {
            int ny = posY + velocityY >> 8;
            int row;
            for (row = feet + 15 >> 4; row <= ny >> 4; ++row) {
                if (rowBlocks(row, x, !free)) {
                    break;
                }
            }
            if (row <= ny >> 4) {
                posY = row << 12;
                velocityY = 0;
            } else {
                posY += velocityY;
            }
        } else if (velocityY < 0) {
            int head = feet - h;
            int nh = (posY + velocityY >> 8) - h;
            int row;
            for (row = head - 1 >> 4; row >= nh >> 4; --row) {
                if (rowBlocks(row, x, false)) {
                    break;
                }
            }
            if (row >= nh >> 4 && row >= 0) {
                posY = Math.min((row + 1 << 4) + h, feet) << 8;
                velocityY = 0;
                touchingCeiling = true;
            } else {
                posY += velocityY;
            }
        }
        feet = posY >> 8;
        solidBelow = (feet & 15) == 0 && rowBlocks(feet >> 4, x, !free);
        // Rising never counts as on the ground unless riding a platform.
        onGround = riding || velocityY >= 0 && solidBelow;
        // The centre is kept HALF_W px inside the map width on both sides.
        if (x < HALF_W) {
            posX = HALF_W << 8;
        } else if (x >= Game.mapData.width - HALF_W) {
            posX = Game.mapData.width - HALF_W - 1 << 8;
        }
    }

    /**
     * Keeps the centre HALF_W px inside r's left and right edges; y is untouched.
     */
    public final void clampTo(short[] r) {
        int x = posX >> 8;
        if (x < r[0] + HALF_W) {
            posX = r[0] + HALF_W << 8;
        } else if (x > r[2] - HALF_W) {
            posX = r[2] - HALF_W << 8;
        }
    }

    // Probe the box moved by dir*dist px against solid tiles; move there when free.
    public final boolean dash(short[] rect, int dir, int dist) {
        int dx = dir * dist;
        touchingCeiling = false;
        for (int y = rect[1]; y <= rect[3] && !touchingCeiling; y += 8) {
            touchingCeiling = wallAt(rect[0] + dx, y, y) || wallAt(rect[2] + dx, y, y);
        }
        if (!touchingCeiling) {
            posX += dx << 8;
        }
        return !touchingCeiling;
    }

    // Sides of this body touching other's body: 1 top, 2 bottom (landing), 4 left, 8 right.
    public final int collideSides(Actor other, int mask) {
        getBox(1, boxA);
        other.getBox(1, boxB);
        if (!meet(boxA, boxB)) {
            return 0;
        }
        int s = 0;
        // Bottom contact holds when this box's bottom before this frame's drop was at most 3 px
        // below the other's top; top contact is the mirror for upward motion, otherwise the side
        // is picked by comparing edges.
        if (velocityY >= 0 && boxA[3] - (velocityY >> 8) - 2 <= boxB[1] + 1) {
            s |= 2;
        } else if (velocityY < 0 && boxA[1] - (velocityY >> 8) + 2 >= boxB[3]) {
            s |= 1;
        } else if (boxA[2] > boxB[2]) {
            s |= 4;
        } else if (boxA[0] < boxB[0]) {
            s |= 8;
        }
        return s & mask;
    }

    /**
     * Bottom contact puts this box's bottom one pixel below the platform top and adds the
     * platform's horizontal speed; side contact pushes this box one pixel past the platform's
     * edge.
     */
    public final void resolveCollision() {
        if (platform == null || resolvedTick == globalCounter) {
            return;
        }
        resolvedTick = globalCounter;
        platform.getBox(1, boxB);
        getBox(1, boxA);
        if ((contactSides & 2) != 0) {
            posY += boxB[1] + 1 - boxA[3] << 8;
            if (velocityY > 0) {
                velocityY = 0;
            }
            pushOffset = platform.velocityX;
            posX += pushOffset;
            onGround = true;
        } else {
            pushOffset = 0;
            if ((contactSides & 4) != 0) {
                posX += boxB[2] + 1 - boxA[0] << 8;
            } else if ((contactSides & 8) != 0) {
                posX -= boxA[2] + 1 - boxB[0] << 8;
            }
        }
    }

    // ---- combat
    public final boolean canAttack() {
        // False once the current action has landed a hit, until setAction clears it.
        return !hasFlag(0x40010000);
    }

    // a landed hit stops a slide
    public final void onAttackHit() {
        if (onGround) {
            velocityX = 0;
        }
    }

    // Attack box against the other side: hero-side actors hit enemies, the rest hit the hero.
    public final void performAttack() {
        Hero hero = GameCanvas.player;
        if (this == hero) {
            return;
        }
        getBox(2, boxA);
        if (properties[Hud.ownerSlot] == 1) {
            for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.nextActor[i]) {
                Actor t = GameCanvas.actors[i];
                if (t != this && t != hero && t.hurtTimer <= 0 && t.attributes[0] > 0 && (Resources.typeFlags[t.typeId] & 1) != 0
                        && t.hasFlag(0x80000008)) {
                    t.getBox(1, boxB);
                    if (meet(boxA, boxB)) {
                        t.receiveHit(hero);
                        setFlag(0x40010000);
                    }
                }
            }
        } else if (hero.attributes[0] > 0) {
            hero.getBox(1, boxB);
            if (meet(boxA, boxB)) {
                setFlag(0x40010000);
                int d = attributes[4] - hero.attributes[5] / 2;
                hero.triggerHit(d < 1 ? 1 : d);
            }
        }
    }

    // Damage from the attacker's attack (4) against this defence (5); crit chance (6) doubles.
    // elementBonus[i]: 0 extra damage %, 1 resistance %, 2 extra crit %.
    public final boolean receiveHit(Hero attacker) {
        int dmg = attacker.attributes[4] - attributes[5] / 2;
        if (dmg < 1) {
            dmg = 1;
        }
        int pct = 100;
        int crit = attacker.attributes[6];
        for (int i = 0; i < elementBonus.length; ++i) {
            pct += attacker.elementBonus[i][0] - elementBonus[i][1];
            crit += attacker.elementBonus[i][2];
        }
        dmg = Math.max(1, dmg * Math.max(pct, 10) / 100 + DialogUtil.randomInt(0, dmg / 8));
        boolean critical = DialogUtil.randomInt(0, 99) < crit;
        if (critical) {
            dmg <<= 1;
        }
        damage(dmg, critical ? 0xffff00 : 0xffffff);
        // Six frames of hurtTimer keep this actor out of further hero-side hits and make it blink.
        hurtTimer = 6;
        return critical;
    }

    private void damage(int dmg, int textColor) {
        // Hp is floored at 0, reaching 0 marks the actor dead, and stateFlags 0x100000 records the
        // hit.
        int hp = attributes[0] - dmg;
        attributes[0] = (short) (hp < 0 ? 0 : hp);
        if (hp <= 0) {
            dead = true;
        }
        setFlag(0x40100000);
        Effects.add("-" + dmg, posX >> 8, (posY >> 8) - bodyHeight(), textColor);
    }

    public boolean triggerHit(int dmg) {
        // Returns false and deals nothing while hurt, dead or at 0 hp.
        if (hurtTimer > 0 || dead || attributes[0] <= 0) {
            return false;
        }
        damage(dmg, 0xff3030);
        return true;
    }

    public final boolean heal(short amount) {
        // Returns false at full hp, otherwise raises hp, capped by attributes[1].
        if (attributes[0] >= attributes[1]) {
            return false;
        }
        attributes[0] = (short) Math.min(attributes[1], attributes[0] + amount);
        return true;
    }

    public final void restoreMana(short amount) {
        attributes[2] = (short) Math.min(attributes[3], attributes[2] + amount);
    }

    // kind 0: message (style 1 yellow, else white); other kinds: red
    public final void showFloatingText(int kind, String text, byte style) {
        // Texts are queued, not shown at once; updateEffects releases them.
        effectList.addElement(new Object[]{text, new Integer(kind != 0 ? 0xff3030 : style == 1 ? 0xffff00 : 0xffffff)});
    }

    public final void updateEffects() {
        // After a text, effectWait runs down from 8, so queued texts appear one every 9 calls.
        if (effectWait > 0) {
            --effectWait;
        } else if (effectList.size() > 0) {
            Object[] e = (Object[]) effectList.elementAt(0);
            effectList.removeElementAt(0);
            Effects.add((String) e[0], posX >> 8, (posY >> 8) - bodyHeight() - 8, ((Integer) e[1]).intValue());
            effectWait = 8;
        }
    }

    public final void updateTimers() {
        // Only hurtTimer is counted down here.
        if (hurtTimer > 0) {
            --hurtTimer;
        }
    }

    public boolean isFrozen() {
        return stunTimer > 0;
    }

    public final void updateStun() {
        velocityX = 0;
    }

    public final int readDebugCode() {
        // Key codes 48 to 55 (characters 0 to 7) give 8 to 15 and are consumed; other keys, or
        // Config.debug off, give -1.
        int k = GameCanvas.lastKey;
        if (!Config.debug || k < 48 || k > 55) {
            return -1;
        }
        GameCanvas.lastKey = 0;
        return k - 40;
    }

    // ---- levels
    public final boolean canLevelUp() {
        // A need of 0 never allows a level-up.
        return attributes[11] > 0 && attributes[35] >= attributes[11];
    }

    /**
     * Level 5 (l = 4) gives hp 160, mana 72, attack 22, defence 13, crit 5 and a need of 20 + 10 ×
     * 25 = 270; indices 1 and 3 stay 0.
     */
    public final short[] baseStatsForLevel(int level) {
        short[] s = new short[12];
        int l = level - 1;
        s[0] = (short) (80 + 20 * l);
        s[2] = (short) (40 + 8 * l);
        s[4] = (short) (10 + 3 * l);
        s[5] = (short) (5 + 2 * l);
        s[6] = (short) Math.min(30, 5 + l / 5);
        s[11] = (short) Math.min(30000, 20 + 10 * level * level);
        return s;
    }

    public final void recalcStats() {
        // Hp and mana are kept within 0 to their caps, and crit chance is capped at 100.
        attributes[0] = (short) Math.max(0, Math.min(attributes[0], attributes[1]));
        attributes[2] = (short) Math.max(0, Math.min(attributes[2], attributes[3]));
        attributes[6] = (short) Math.min(attributes[6], 100);
        levelText = String.valueOf(attributes[19]);
    }

    // ---- scripts
    public final void updateCutscene() {
        // Walks at half WALK toward targetX, turning as needed, and ends the cutscene once within
        // 2 px.
        int dx = targetX - (posX >> 8);
        if (dx >= -2 && dx <= 2) {
            velocityX = 0;
            inCutscene = false;
            return;
        }
        if (dx < 0 != getFacing() < 0) {
            flags ^= 1;
        }
        velocityX = getFacing() * WALK / 2;
        move();
    }

    public final void updateDialogScene() {
        // Non-player actors turn to face the player.
        if (this != GameCanvas.player && GameCanvas.player.posX < posX != getFacing() < 0) {
            flags ^= 1;
        }
    }

    public final void setExpression(int e) {
        // Indices outside the sprite's action count, or without a sprite, are ignored.
        if (e >= 0 && sprite != null && e < sprite.frames.actionCount()) {
            setAction(e);
        }
    }

    // runData[run] = per entry: count n, then n x (frame, command, a, b).
    // Commands: 0 action a facing b, 1 move (a,b) px a frame, 2 place at (a,b) px.
    public final void runStep() {
        // Entries must be in frame order, since the scan stops at the first later frame and stores
        // its distance in runWait (0 when none remain). Entry offsets are found by skipping
        // runIndex entries of 1 + 4n shorts: with the first entry's n = 2, entry 1 starts at 9.
        short[] d = Resources.runData[GameCanvas.activeRunIndex];
        int p = 0;
        for (int e = 0; e < runIndex; ++e) {
            p += 1 + d[p] * 4;
        }
        int n = d[p++];
        int f = GameCanvas.runFrame;
        runWait = 0;
        for (int i = 0; i < n; ++i, p += 4) {
            if (d[p] > f) {
                runWait = d[p] - f;
                break;
            }
            // runDone keeps a second call in the same run frame from firing its commands again.
            if (d[p] == f && runDone != f) {
                switch (d[p + 1]) {
                    case 0:
                        flags = flags & ~1 | d[p + 3] & 1;
                        setAction(d[p + 2]);
                        break;
                    case 1:
                        // Speeds are given in px per frame and shifted to 1/256; posX and posY
                        // then move by them on every call.
                        velocityX = d[p + 2] << 8;
                        velocityY = d[p + 3] << 8;
                        break;
                    default:
                        setPosition(d[p + 2], d[p + 3]);
                        break;
                }
            }
        }
        runDone = f;
        posX += velocityX;
        posY += velocityY;
    }
}
