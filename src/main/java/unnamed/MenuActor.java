/*
 * Drives the passive actors listed in the class comment. updatePhysics moves platforms back and
 * forth, and updateFrame reacts to the hero. The armed flag makes each door or trigger fire once
 * per touch: it is cleared on bind and when firing, and set again only while the hero is not
 * touching.
 */
package unnamed;

// Passive stage actors by classId: 3 title menu, 7/8 doors (params: stage, x, y; 8 runs the
// stage script on arrival), 9 key-sequence prompt (when params[2] > 0 steps), 300 projectile, 151/152 moving platforms (params: range px,
// speed 1/256 px a tick; 151 horizontal, 152 vertical), 1000 script trigger (params[0] script).
public class MenuActor extends Actor {
    private boolean armed;

    /**
     * Starting unarmed means a door or trigger the hero already stands on when bound fires only
     * after the hero steps off and back on.
     */
    public boolean bind(short slot, int actorIndex, boolean isNpc) {
        armed = false;
        return super.bind(slot, actorIndex, isNpc);
    }

    public void setMode(int m) {
        mode = m;
        if (classId == 3) {
            setAction(m);
        }
    }

    public void updatePhysics() {
        if ((classId == 151 || classId == 152) && params.length > 1 && params[1] != 0) {
            int off = classId == 151 ? posX - originX : posY - originY;
            int v = classId == 151 ? velocityX : velocityY;
            // Reverses at either end of the range, where params[0] px is converted to 1/256 px,
            // and a zero velocity starts in the positive direction. E.g. range 32 and speed 128
            // moves half a pixel a tick and turns about 32 px either side of the origin.
            if (v == 0 || v > 0 && off >= params[0] << 8 || v < 0 && off <= -(params[0] << 8)) {
                v = v == 0 || v < 0 ? params[1] : -params[1];
            }
            if (classId == 151) {
                velocityX = v;
                posX += v;
            } else {
                velocityY = v;
                posY += v;
            }
        }
    }

    public boolean updateFrame() {
        if (!super.updateFrame()) {
            return false;
        }
        Hero hero = GameCanvas.player;
        switch (classId) {
            case 3:
                // The menu opens only on the first frame after bind.
                if (!armed) {
                    armed = true;
                    setMode(0);
                    GameCanvas.openMenu(this);
                }
                break;
            case 300:
                updateProjectile();
                return false;
            case 9:
                if (params.length < 3 || params[2] <= 0) {
                    // the stage-3 barrier holds the hero back on the side it faces until the full version (flag 73)
                    if (QuestList.flags[73] == 0 && touches(hero)) {
                        // Moves the hero by a box-edge difference plus one pixel, shifted into
                        // posX's 1/256 px units; getFacing's sign chooses which side.
                        hero.posX += (getFacing() < 0 ? boxA[0] - boxB[2] - 1 : boxA[2] - boxB[0] + 1) << 8;
                    }
                    break;
                }
                // falls through
            case 7:
            case 8:
            case 1000:
                // A hero whose attributes[0] is 0 or less never counts as touching, which also
                // re-arms the trigger.
                boolean touching = hero.attributes[0] > 0 && touches(hero);
                if (touching && armed) {
                    armed = false;
                    if (classId == 9) {
                        if (!GameCanvas.questOverlay) {
                            // Opens only when no quest overlay is showing; otherwise the touch is
                            // still used up, and the hero must step off and on again.
                            attributes[0] = attributes[2] = 0;
                            GameCanvas.questOverlay = true;
                            GameCanvas.setDialogActor(this);
                        }
                    } else if (classId == 1000) {
                        remove(false);
                        QuestList.start(params[0]);
                        return false;
                    } else {
                        // Doors pass the target stage, x and y plus the current stage, and only
                        // class 8 asks for the stage script.
                        GameCanvas.startStageWithSpawn(params[0], params[1], params[2], GameCanvas.stageId, classId == 8);
                        return false;
                    }
                } else if (!touching) {
                    armed = true;
                }
                break;
            default:
                break;
        }
        return true;
    }
}
