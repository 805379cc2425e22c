/*
 * Holds one quest set read from a stream: a count, then that many quest ids read through
 * QuestList.readShorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class QuestSet {
    public static QuestSet[] sets;
    public int count;
    public short[] questIds;

    public QuestSet(DataInputStream in) throws IOException {
        count = in.readShort();
        questIds = QuestList.readShorts(in, count);
    }
}
