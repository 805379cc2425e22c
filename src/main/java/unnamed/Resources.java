/*
 * Holds the game's shared data tables as static arrays read from /bin files. initialize sizes the
 * animation and resource arrays from their file headers and must run before loadTables. loadTables
 * reads actor type tables, text styles and stage animation lists, then loads the card animation.
 * loadStrings fills GameCanvas.textTable, and loadStage replaces the per-stage actor, run and
 * scene tables on each stage change. Read errors are only logged.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Resources {
    private static Resources instance;
    public static short[] actorData;
    public static short[] actorOffsets;
    public static int actorCount;
    public static short[] classIds;
    public static short[] typeAnimations;
    public static short[] typeFlags;
    public static short[] typeKinds;
    public static short[][] typeParams;
    public static int stageFlags;
    public static short[][] textStyles;
    public static short portraitAnim = -1;
    public static int runCount;
    public static short[] runLengths;
    public static short[] runSizes;
    public static short[][] runActors;
    public static short[][] runData;
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceItems;
    public static int[] choiceResults;
    public static Animation[] animations;
    public static ImageSet[] animationImages;
    public static int animationCount;
    public static Animation[] resAnimations;
    public static ImageSet[] resImages;
    public static short cardIndex;
    public static Animation[] cardAnimations;
    public static ImageSet cardFrame;
    public static short[][] stageAnims;
    public static int[] scenes;

    public static final Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; ++i) {
            a[i] = in.readShort();
        }
        return a;
    }

    /**
     * Reads just the leading unsigned-short count of a file.
     */
    private static int count(String path) throws IOException {
        DataInputStream in = ImageLoader.open(path);
        int n = in.readUnsignedShort();
        in.close();
        return n;
    }

    public final void initialize() {
        try {
            animationCount = count("/bin/animation.bin");
            animations = new Animation[animationCount];
            animationImages = new ImageSet[animationCount];
            int n = count("/bin/res.bin");
            resAnimations = new Animation[n];
            resImages = new ImageSet[n];
            // cardAnimations is sized like the res.bin arrays because loadTables loads the card
            // from res.bin into it by index.
            cardAnimations = new Animation[n];
        } catch (IOException e) {
            System.out.println("Resources.initialize: " + e);
        }
    }

    public final void loadTables() {
        try {
            DataInputStream in = ImageLoader.open("/bin/tables.bin");
            int n = in.readUnsignedShort();
            classIds = new short[n];
            typeAnimations = new short[n];
            typeFlags = new short[n];
            typeKinds = new short[n];
            typeParams = new short[n][];
            for (int t = 0; t < n; ++t) {
                classIds[t] = in.readShort();
                typeAnimations[t] = in.readShort();
                typeFlags[t] = in.readShort();
                typeKinds[t] = in.readShort();
                // Each type's param list has its own length, given by one unsigned byte before it,
                // so it holds 0..255 params.
                typeParams[t] = readShorts(in, in.readUnsignedByte());
            }
            textStyles = new short[in.readUnsignedShort()][];
            for (int i = 0; i < textStyles.length; ++i) {
                textStyles[i] = readShorts(in, 2);
            }
            stageAnims = new short[in.readUnsignedShort()][];
            for (int i = 0; i < stageAnims.length; ++i) {
                stageAnims[i] = readShorts(in, in.readUnsignedByte());
            }
            cardIndex = in.readShort();
            in.close();
            ImageSet[] sets = new ImageSet[cardAnimations.length];
            // Only the card entry is requested, and its image set is taken from the temporary
            // array at cardIndex.
            ImageLoader.load("/bin/res.bin", new int[]{cardIndex}, cardAnimations, sets);
            cardFrame = sets[cardIndex];
        } catch (IOException e) {
            System.out.println("Resources.loadTables: " + e);
        }
    }

    public final void loadStrings() {
        try {
            DataInputStream in = ImageLoader.open("/bin/strings.bin");
            String[] texts = new String[in.readUnsignedShort()];
            for (int i = 0; i < texts.length; ++i) {
                texts[i] = in.readUTF();
            }
            in.close();
            GameCanvas.textTable = texts;
        } catch (IOException e) {
            System.out.println("Resources.loadStrings: " + e);
        }
    }

    public final void loadStage(int stage) {
        try {
            DataInputStream in = ImageLoader.open("/bin/stage" + stage + ".bin");
            stageFlags = in.readUnsignedShort();
            portraitAnim = in.readShort();
            actorCount = in.readUnsignedShort();
            actorData = readShorts(in, in.readUnsignedShort());
            actorOffsets = new short[actorCount];
            // The slot and mask tables are reallocated on every stage load, one entry per stage
            // actor.
            GameCanvas.actorSlots = new short[actorCount];
            GameCanvas.actorMasks = new long[actorCount];
            for (int i = 0, off = 0; i < actorCount; ++i) {
                actorOffsets[i] = (short) off;
                // Each record is 15 shorts plus the count held in its 15th short. For example, a
                // first record with actorData[14] = 3 puts the next record at offset 18.
                off += 15 + actorData[off + 14];
            }
            runCount = in.readUnsignedShort();
            runLengths = new short[runCount];
            runSizes = new short[runCount];
            runActors = new short[runCount][];
            runData = new short[runCount][];
            for (int r = 0; r < runCount; ++r) {
                runLengths[r] = in.readShort();
                runSizes[r] = in.readShort();
                // runSizes gives the number of actor indexes in each run, and the run's data block
                // carries its own unsigned-short length.
                runActors[r] = readShorts(in, runSizes[r]);
                runData[r] = readShorts(in, in.readUnsignedShort());
            }
            // Four ints per scene, so the stored count is multiplied by 4.
            scenes = new int[in.readUnsignedShort() * 4];
            for (int i = 0; i < scenes.length; ++i) {
                scenes[i] = in.readInt();
            }
            in.close();
        } catch (IOException e) {
            System.out.println("Resources.loadStage " + stage + ": " + e);
        }
    }
}
