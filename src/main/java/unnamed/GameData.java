package unnamed;

// Start-up data: what lasts across games (record CL_GAME_RL). Without it this is the first run: the
// billing stand-in shows its card (screen 26) once the logos end, and the record is written.
public final class GameData {
    public static final void load() {
        if (!SaveStore.load("CL_GAME_RL", 1)) {
            PayManager.status = 2;
            SaveStore.save("CL_GAME_RL", 1);
        }
    }
}
