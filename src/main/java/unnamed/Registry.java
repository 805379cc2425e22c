package unnamed;

// the game's single registry object, created once by GameCanvas
public class Registry {
    private static Registry instance;

    public static final Registry getInstance() {
        if (instance == null) {
            instance = new Registry();
        }
        return instance;
    }
}
