/*
 * Tracks fourteen achievements, each with a claimed flag and a text entry laid out as title, a
 * single bar, the condition, a double bar and the reward. Progress values go to checkMilestones,
 * which compares them with thresholds in one of five categories. It then calls unlock, which
 * claims an entry once, grants its reward through rewardAchievement and shows the title above the
 * hero. addProgress keeps running totals in counters for two of the categories.
 * applyPassiveRewards grants again the attribute bonuses of entries already claimed, leaving out
 * the gold ones.
 */
package unnamed;

public final class GameAchievements {
    /**
     * Running totals; addProgress writes only slots 0 and 1.
     */
    public static int[] counters = new int[4];
    /**
     * Indexed like texts; no code in this class ever resets a true entry to false.
     */
    public static boolean[] claimed = new boolean[14];
    public static final String[] texts = {"Xét xử bởi | nhiều hơn 15 phút tổng cộng thời gian chơi || để tăng tiền 1000", "Tổng chơi | Trò chơi thời gian tích lũy nhiều hơn 1 giờ || tăng tiền 1000", "Senior chơi | trò chơi thời gian hơn 5 tổng số giờ || tăng tiền 5000", "Tro chơi | chơi thời gian hơn 10 tổng số giờ || tăng tiền 10000", "Rookie của | cấp đến 10 || 5 thiệt hại tăng", "Mới bắt đầu | thành thạo hơn 100 || tấn công sức mạnh cộng với 3", "Giới thiệu Apprenticeship | thành thạo hơn 150 || tấn công với 10", "Xây dựng chủ | thành thạo hơn 200 || Attack 20", "Game chủ | thành thạo hơn 250 || tăng tiền 3000", "Tao Wei | Kill 100 trở lên || ma thuật cộng với 10", "Slayer người | giết chết hơn 1000 || cuộc sống và 50", "Tu quỷ | giết chết hơn 3000 || bởi 50 điểm đạt 100 mana", "Một thặng dư nhỏ | tiền hơn 10.000 || Thêm 10 tấn", "Extreme cải | tiền từ 50.000 đồng trở lên || mana thêm 100 + 100 cuộc sống"};

    public static final boolean addProgress(byte index, int amount) {
        // Counter 0 feeds milestone category 0 and counter 1 feeds category 2. Other indexes
        // change nothing, and the method always returns false.
        switch (index) {
            case 0: {
                counters[index] += amount;
                checkMilestones(GameCanvas.player, (byte) 0, counters[index]);
                break;
            }
            case 1: {
                counters[index] += amount;
                checkMilestones(GameCanvas.player, (byte) 2, counters[index]);
                break;
            }
        }
        return false;
    }

    public static final boolean unlock(Hero hero, byte index) {
        // The early return means unlock grants each reward only once.
        if (claimed[index]) {
            return false;
        }
        claimed[index] = true;
        rewardAchievement(hero, index);
        hero.showFloatingText(0, "Hoàn thành công:" + getTitle(index), (byte) 1);
        return true;
    }

    public static final void rewardAchievement(Hero hero, byte index) {
        // A reward applies only to a claimed entry and a non-null hero. Index 4 matches a case
        // that changes nothing.
        if (!claimed[index] || hero == null) {
            return;
        }
        switch (index) {
            case 0: {
                hero.addGold(1000);
                break;
            }
            case 1: {
                hero.addGold(1000);
                break;
            }
            case 2: {
                hero.addGold(5000);
                break;
            }
            case 3: {
                hero.addGold(10000);
                break;
            }
            case 4: {
                break;
            }
            case 5: {
                // Entries 5 to 7 and 9 to 13 raise attributes slots 4, 3 and 1 by fixed amounts,
                // while entries 0 to 3 and 8 pay gold instead.
                hero.attributes[4] += 3;
                break;
            }
            case 6: {
                hero.attributes[4] += 10;
                break;
            }
            case 7: {
                hero.attributes[4] += 20;
                break;
            }
            case 8: {
                hero.addGold(3000);
                break;
            }
            case 9: {
                hero.attributes[3] += 10;
                break;
            }
            case 10: {
                hero.attributes[3] += 50;
                break;
            }
            case 11: {
                hero.attributes[3] += 50;
                hero.attributes[1] += 100;
                break;
            }
            case 12: {
                hero.attributes[4] += 10;
                break;
            }
            case 13: {
                hero.attributes[3] += 100;
                hero.attributes[1] += 100;
                break;
            }
        }
    }

    public static final String getTitle(byte index) {
        // The first bar ends the title, so the space before it stays in the returned title.
        int pos = texts[index].indexOf("|");
        return texts[index].substring(0, pos);
    }

    public static final String getCondition(byte index) {
        int titleEnd = texts[index].indexOf("|");
        // The single-bar search finds the first bar, which lies before the double bar. The slice
        // between them is therefore the condition, with its surrounding spaces.
        int descEnd = texts[index].indexOf("||");
        return texts[index].substring(titleEnd + 1, descEnd);
    }

    public static final String getReward(byte index) {
        int descEnd = texts[index].indexOf("||");
        // Skips both bar characters, so the reward keeps its leading space.
        return texts[index].substring(descEnd + 2);
    }

    /**
     * Each call adds the bonuses to hero again. A claimed entry 5, for example, raises
     * attributes[4] by 3 on every call, while unclaimed entries add nothing.
     */
    public static final void applyPassiveRewards(Hero hero) {
        GameAchievements.rewardAchievement(hero, (byte) 5);
        GameAchievements.rewardAchievement(hero, (byte) 6);
        GameAchievements.rewardAchievement(hero, (byte) 7);
        GameAchievements.rewardAchievement(hero, (byte) 9);
        GameAchievements.rewardAchievement(hero, (byte) 10);
        GameAchievements.rewardAchievement(hero, (byte) 11);
        GameAchievements.rewardAchievement(hero, (byte) 12);
        GameAchievements.rewardAchievement(hero, (byte) 13);
        GameAchievements.rewardAchievement(hero, (byte) 4);
    }

    public static final void checkMilestones(Hero hero, byte index, int value) {
        // Milestones are checked only on screens 4 and 24. On any other screen the value is
        // ignored, although addProgress still updates counters.
        if (GameCanvas.currentScreen != 4 && GameCanvas.currentScreen != 24) {
            return;
        }
        switch (index) {
            case 0: {
                // Category 0 always rewards GameCanvas.player rather than the hero argument.
                // Higher thresholds are tested first, and unlock skips claimed entries. A value of
                // 3600000 therefore claims entries 1 and 0 in one call, and repeating the call
                // does nothing.
                if (value >= 36000000) {
                    GameAchievements.unlock(GameCanvas.player, (byte) 3);
                }
                if (value >= 18000000) {
                    GameAchievements.unlock(GameCanvas.player, (byte) 2);
                }
                if (value >= 3600000) {
                    GameAchievements.unlock(GameCanvas.player, (byte) 1);
                }
                if (value >= 900000) {
                    GameAchievements.unlock(GameCanvas.player, (byte) 0);
                }
                break;
            }
            case 1: {
                // A value of 210 unlocks entries 7, 6 and 5, in that order.
                if (value >= 250) {
                    GameAchievements.unlock(hero, (byte) 8);
                }
                if (value >= 200) {
                    GameAchievements.unlock(hero, (byte) 7);
                }
                if (value >= 150) {
                    GameAchievements.unlock(hero, (byte) 6);
                }
                if (value >= 100) {
                    GameAchievements.unlock(hero, (byte) 5);
                }
                break;
            }
            case 2: {
                if (value >= 3000) {
                    GameAchievements.unlock(hero, (byte) 11);
                }
                if (value >= 1000) {
                    GameAchievements.unlock(hero, (byte) 10);
                }
                if (value >= 100) {
                    GameAchievements.unlock(hero, (byte) 9);
                }
                break;
            }
            case 3: {
                // Category 3 covers entries 13 and 12 and category 4 covers entry 4. addProgress
                // never passes categories 1, 3 or 4.
                if (value >= 50000) {
                    GameAchievements.unlock(hero, (byte) 13);
                }
                if (value >= 10000) {
                    GameAchievements.unlock(hero, (byte) 12);
                }
                break;
            }
            case 4: {
                if (value >= 10) {
                    GameAchievements.unlock(hero, (byte) 4);
                }
            }
        }
    }
}
