/*
 * Runs the per-frame behaviour of non-hero actors by classId. Talking NPCs start a script and
 * projectiles use Actor's projectile update. Enemies run a patrol, chase, attack, hurt and death
 * state machine, with stats taken from type params on scene entry. A static switch freezes every
 * NpcActor at once.
 */
package unnamed;

// classId 4: talking NPC (fire while touching starts script params[0]).
// classId 100/101: enemies (101 also hops). Type params (getParam(0x4000|k)): 0 HP, 1 attack,
// 2 defence, 3 EXP, 4 money, 5 speed (1/256 px a tick), 6 notice range px, 7 attack reach px,
// 16 death effect type.
// Enemy actions: 0 idle, 1 walk, 2 attack, 3 hurt, 4 death.
// classId 111: projectile (Actor.updateProjectile).
public class NpcActor extends Actor {
    public static boolean frozen;
    private int cooldown;

    public void enterScene() {
        super.enterScene();
        cooldown = 0;
        if (classId == 100 || classId == 101) {
            // Attributes 0 and 1 both get the HP param, and attributes 4 and 5 get attack and
            // defence.
            attributes[0] = attributes[1] = (short) getParam(0x4000);
            attributes[4] = (short) getParam(0x4001);
            attributes[5] = (short) getParam(0x4002);
            initPhysics();
        }
    }

    public boolean isFrozen() {
        return frozen || super.isFrozen();
    }

    public boolean updateFrame() {
        if (!super.updateFrame() || isFrozen()) {
            return false;
        }
        updateEffects();
        updateTimers();
        Hero hero = GameCanvas.player;
        if (classId == 4) {
            updateDialogScene();
            if (InputKeys.isPressed(16384) && touches(hero)) {
                InputKeys.clear();
                QuestList.start(params[0]);
            }
        } else if (classId == 111) {
            updateProjectile();
        } else if (classId == 100 || classId == 101) {
            updateEnemy(hero);
        }
        return true;
    }

    private void updateEnemy(Hero hero) {
        if (dead) {
            if (currentAction != 4) {
                velocityX = 0;
                setAction(4);
                GameAchievements.addProgress((byte) 1, 1);
                hero.attributes[35] += getParam(0x4003);
                if (getParam(0x4004) > 0) {
                    hero.addGold(getParam(0x4004));
                }
                getBox(1, tmpRect);
                // tmpRect[0] + tmpRect[2] << 7 parses as (sum) << 7, which is half the sum scaled
                // by 256, giving 1/256 px units.
                Actor fx = Actor.spawn(getParam(0x4010), tmpRect[0] + tmpRect[2] << 7, tmpRect[1] + tmpRect[3] << 7, false);
                if (fx != null) {
                    fx.lifeTime = 100;
                }
            } else if (sprite == null || sprite.hasFlag(4)) {
                remove(false);
                return;
            }
            move();
            return;
        }
        if (hasFlag(0x40100000)) {
            clearFlag(0x40900000);
            setAction(3);
            // A knockback of 512, i.e. 2 px a tick, pushes the enemy away from the hero.
            velocityX = hero.posX < posX ? 512 : -512;
        }
        if (cooldown > 0) {
            --cooldown;
        }
        // Offsets to the hero in whole pixels. The hero is noticed within the range param
        // horizontally and within 48 px vertically.
        int dx = (hero.posX - posX) >> 8;
        int dy = (hero.posY - posY) >> 8;
        int range = getParam(0x4006);
        boolean alive = hero.attributes[0] > 0;
        if (currentAction == 3 || currentAction == 2) {
            if (currentAction == 2 && isAttackFrame() && canAttack()) {
                performAttack();
            }
            if (sprite == null || sprite.hasFlag(4)) {
                setAction(0);
                // After an attack or hurt animation ends, the enemy waits 20 ticks before it may
                // attack again.
                cooldown = 20;
            }
        } else if (alive && Math.abs(dx) < range && Math.abs(dy) < 48) {
            // Reads as (dx < 0) != (facing < 0), so the enemy turns to face the hero.
            if (dx < 0 != getFacing() < 0) {
                flags ^= 1;
            }
            if (Math.abs(dx) < getParam(0x4007)) {
                velocityX = 0;
                if (cooldown == 0) {
                    setAction(2);
                } else if (currentAction != 0) {
                    setAction(0);
                }
            } else {
                walk();
                if (classId == 101 && onGround && (globalCounter & 15) == 0) {
                    velocityY = -Actor.JUMP;
                }
            }
        } else {
            int ahead = (posX >> 8) + getFacing() * 12;
            // A patrolling enemy turns at a wall, at tile 0 12 px ahead in its row, or when it is
            // more than 64 px from its origin and still heading away.
            if (blockedX || onGround && tile(ahead >> 4, posY >> 12) == 0
                    || Math.abs(posX - originX) > 64 << 8 && (posX - originX > 0) == getFacing() > 0) {
                flags ^= 1;
            }
            walk();
        }
        state = currentAction == 1 ? 2 : 0;
        move();
    }

    private void walk() {
        velocityX = getFacing() * getParam(0x4005);
        if (currentAction != 1) {
            setAction(1);
        }
    }
}
