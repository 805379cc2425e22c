/*
 * Serialises game state to and from two RMS record stores with DataOutputStream. The "CL_GAME_TL"
 * store gets the stage, hero, quests and saved actor states; any other name gets achievement
 * counters and claimed flags. save builds the whole byte image in memory before opening the store.
 * load reads the record and closes the store before parsing, so a store stays open only around one
 * record call. readGame consumes fields in exactly the order writeGame produces them, each array
 * prefixed by a short length, so a change to one must be mirrored in the other.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

// "CL_GAME_TL" holds the game in progress, "CL_GAME_RL" what lasts across games (achievements, play time).
public final class SaveStore {
    /**
     * Set by readGame to the freshly built hero; loading leaves GameCanvas.player untouched.
     */
    public static Hero savedPlayer;

    /**
     * Only the in-progress game store is looked for; the achievements store is not checked.
     */
    public static final boolean exists() {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no stores yet, hence the guard.
        for (int i = 0; names != null && i < names.length; i++) {
            if ("CL_GAME_TL".equals(names[i])) {
                return true;
            }
        }
        return false;
    }

    public static final boolean save(String name, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if ("CL_GAME_TL".equals(name)) {
                writeGame(out);
            } else {
                writeInts(out, GameAchievements.counters);
                out.writeShort(GameAchievements.claimed.length);
                for (int i = 0; i < GameAchievements.claimed.length; i++) {
                    out.writeBoolean(GameAchievements.claimed[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                // Record ids start at 1, so a store with fewer records than the requested id gets
                // one appended. An empty store saved as record 1 gets addRecord, which yields id
                // 1; later saves of record 1 overwrite it with setRecord.
                if (rs.getNumRecords() < record) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(record, data, 0, data.length);
                }
            } finally {
                // Closed in finally so a failed write does not leave the store open.
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            System.out.println("save " + name + ": " + e);
            return false;
        }
    }

    public static final boolean load(String name, int record) {
        try {
            // Opening with false makes a missing store throw, which the catch below turns into
            // false like any read or format failure.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data;
            try {
                data = rs.getRecord(record);
            } finally {
                rs.closeRecordStore();
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if ("CL_GAME_TL".equals(name)) {
                readGame(in);
            } else {
                int[] counters = readInts(in);
                System.arraycopy(counters, 0, GameAchievements.counters, 0, counters.length);
                // Only as many flags as were saved are restored; the remaining entries keep their
                // current values.
                int n = in.readShort();
                for (int i = 0; i < n; i++) {
                    GameAchievements.claimed[i] = in.readBoolean();
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeGame(DataOutputStream out) throws IOException {
        Hero h = GameCanvas.player;
        // These run before any field is written, ahead of the savedStates table serialised at the
        // end.
        GameCanvas.saveActorStates();
        GameCanvas.saveActorSlots(GameCanvas.stageId);
        out.writeShort(GameCanvas.stageId);
        out.writeInt(h.posX);
        out.writeInt(h.posY);
        writeShorts(out, h.attributes);
        out.writeLong(h.gold);
        writeInts(out, h.reserves);
        out.writeInt(Hero.itemSerial);
        writeSkills(out, h.items);
        writeSkills(out, h.backpack);
        // Exactly two equipment slots are written; an empty one is flagged as null by writeSkill.
        for (int i = 0; i < 2; i++) {
            writeSkill(out, h.equipped[i]);
        }
        out.writeShort(h.elementBonus.length);
        for (int i = 0; i < h.elementBonus.length; i++) {
            // Each row goes out raw with no length. readGame reads 3 bytes per row, so rows must
            // stay 3 bytes long for the stream to line up.
            out.write(h.elementBonus[i]);
        }
        writeShorts(out, QuestList.flags);
        out.writeShort(QuestTemplates.all.length);
        for (int i = 0; i < QuestTemplates.all.length; i++) {
            out.writeShort(QuestTemplates.all[i].status);
        }
        // Hashtable enumeration order is arbitrary, but each key travels with its values, so
        // reading does not depend on it.
        out.writeShort(GameCanvas.savedStates.size());
        Enumeration keys = GameCanvas.savedStates.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            writeShorts(out, (short[]) GameCanvas.savedStates.get(key));
        }
    }

    private static void readGame(DataInputStream in) throws IOException {
        // A new Hero is filled rather than the current one. A load failing midway leaves the
        // running player as it was, though statics read before the failure are already changed.
        Hero h = new Hero();
        GameCanvas.stageId = in.readShort();
        h.posX = in.readInt();
        h.posY = in.readInt();
        h.attributes = readShorts(in);
        h.gold = in.readLong();
        h.reserves = readInts(in);
        Hero.itemSerial = in.readInt();
        readSkills(in, h.items);
        readSkills(in, h.backpack);
        for (int i = 0; i < 2; i++) {
            h.equipped[i] = readSkill(in);
        }
        h.elementBonus = new byte[in.readShort()][3];
        for (int i = 0; i < h.elementBonus.length; i++) {
            in.readFully(h.elementBonus[i]);
        }
        QuestList.flags = readShorts(in);
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            QuestTemplates.all[i].status = in.readShort();
        }
        // Cleared first so states from the current session do not mix with the loaded ones.
        GameCanvas.savedStates.clear();
        for (n = in.readShort(); n > 0; n--) {
            GameCanvas.savedStates.put(in.readUTF(), readShorts(in));
        }
        savedPlayer = h;
    }

    private static void writeSkills(DataOutputStream out, Hashtable table) throws IOException {
        out.writeShort(table.size());
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            writeSkill(out, (Skill) table.get(key));
        }
    }

    private static void readSkills(DataInputStream in, Hashtable table) throws IOException {
        for (int n = in.readShort(); n > 0; n--) {
            String key = in.readUTF();
            Skill s = readSkill(in);
            // A null skill is dropped, but its bytes were already consumed, so the following
            // entries stay aligned.
            if (s != null) {
                table.put(key, s);
            }
        }
    }

    // A Skill is its stats (category, index, count, id, level, max level) and its gem holes.
    private static void writeSkill(DataOutputStream out, Skill s) throws IOException {
        // A presence flag precedes each skill so empty equipment slots round-trip as null.
        out.writeBoolean(s != null);
        if (s != null) {
            writeShorts(out, s.stats);
            writeShorts(out, s.gemSlots);
        }
    }

    private static Skill readSkill(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        short[] stats = readShorts(in);
        short[] gems = readShorts(in);
        // The skill is rebuilt from its category and index, then its saved stats and gem slots
        // replace the defaults and recalcBonuses derives the rest. If create gives null, the saved
        // arrays are discarded.
        Skill s = Skill.create(stats[0], stats[1]);
        if (s != null) {
            s.stats = stats;
            s.gemSlots = gems;
            s.recalcBonuses();
        }
        return s;
    }

    private static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        // Reads the short length prefix, then hands that count to QuestList.readShorts for the
        // elements.
        return QuestList.readShorts(in, in.readShort());
    }

    private static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        // Counterpart of writeInts: a short count, then that many ints.
        int[] a = new int[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
        return a;
    }
}
