package unnamed;

// Hero animation (Resources.animations[0]) actions, ACTIONS[state][k]:
// 0 idle, 1 walk, 2 walk stop, 3 crouch, 4 stand up, 5 crouch down, 6 slide*, 7 crouch hurt,
// 8-10 crouch attacks*, 11 jump, 12 fall, 13 side jump, 14 flip fall, 15 flip, 16 high jump,
// 17 air knockback, 18-26 ground combos*, 27-29 air strikes*, 30 hold attack*, 31 chain strike*,
// 32 finisher*, 33 hurt, 34 land, 35 hard land, 36 spell*, 37 skill spell 0*, 38 map walk,
// 39 map idle, 40 death, 41-43 skill spells 1-3*, 44 talk, 45 wait, 46 wait end, 47 jump start.
// (* = frames with an attack box)
public interface ActionTable {
    int[][] ACTIONS = {
            {0}, {0}, {1, 2}, {18, 19, 20, 27, 30, 0, 0, 31, 0, 0, 0, 32}, {40}, {33},
            {47, 11, 12, 13, 14, 15, 16, 12, 12, 17}, {0}, {0}, {3, 4, 5, 6, 7, 8},
            {34, 35}, {44}, {36}, {37, 41, 42, 43}, {45}, {46}};
}
