/*
 * Reads one quest template from a stream in a fixed order: four UTF strings (title, description,
 * accept and finish texts), then ten shorts for kind, status, two bonus type and value pairs, a
 * skill id and count, and an item id and count. The data carries no field markers, so the read
 * order must match it exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class QuestTemplates {
    public static QuestTemplates[] all;
    public String title;
    public String description;
    public String acceptText;
    public String finishText;
    public short kind;
    public short status;
    public short bonusType1;
    public short bonusValue1;
    public short bonusType2;
    public short bonusValue2;
    public short skillId;
    public short skillCount;
    public short itemId;
    public short itemCount;

    public QuestTemplates(DataInputStream in) throws IOException {
        title = in.readUTF();
        description = in.readUTF();
        acceptText = in.readUTF();
        finishText = in.readUTF();
        kind = in.readShort();
        status = in.readShort();
        bonusType1 = in.readShort();
        bonusValue1 = in.readShort();
        bonusType2 = in.readShort();
        bonusValue2 = in.readShort();
        skillId = in.readShort();
        skillCount = in.readShort();
        itemId = in.readShort();
        itemCount = in.readShort();
    }
}
