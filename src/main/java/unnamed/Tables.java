package unnamed;

public final class Tables {
    // hero class, -, -, first skill id, -, second skill id
    public static short[][] heroData = {{0, 0, 0, 0, 0, 3}};
    public static short[][] startWeapons = {{0}};
    public static short[][] weaponTypes = {{0, 1}};
    // shop tabs: equipment, goods (category << 12 | index)
    public static short[][] shops = {
        {0x0001, 0x0002, 0x0003, 0x0004},
        {0x1000, 0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1006, 0x1007, 0x1008, 0x100B, 0x100C, 0x100D,
            0x100E, 0x100F, 0x1010, 0x1011, 0x1012}
    };
}
