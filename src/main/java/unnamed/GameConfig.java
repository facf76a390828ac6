package unnamed;

import engine.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;

/** The JAD's settings and the level and learn tables. */
public final class GameConfig {
    public static String part;
    public static boolean tradeEnabled;
    public static String sms1;
    public static String sms2;
    public static boolean recoveryEnabled;
    public static String urlA;
    public static String keyA;
    public static String urlB;
    public static String keyB;
    public static boolean hasSuffix;
    public static String suffixValue;
    public static boolean hasIndex;
    public static String indexValue;
    public static boolean hasExtra;
    /** The item used on the party when the paid revive goes through. */
    public static int startStage;
    /** [hero id - 1]: first level, then per level: exp to next, +max HP, +max MP, +stats 6 to 10. */
    public static int[][] levelTable;
    /** [hero id]: level, skill id pairs. */
    public static short[][] learnTable;

    public static void init() throws IOException {
        part = property("part", "0");
        tradeEnabled = property("trade", "0").equals("1");
        sms1 = property("sms1", "");
        sms2 = property("sms2", "");
        recoveryEnabled = property("recovery", "0").equals("1");
        urlA = property("urlA", "");
        keyA = property("keyA", "");
        urlB = property("urlB", "");
        keyB = property("keyB", "");
        suffixValue = property("suffix", "");
        hasSuffix = suffixValue.length() > 0;
        indexValue = property("index", "");
        hasIndex = indexValue.length() > 0;
        hasExtra = property("extra", "0").equals("1");
        startStage = Integer.parseInt(property("revive", "0"));

        DataInputStream is = new DataInputStream(GameConfig.class.getResourceAsStream("/level.bin"));
        levelTable = new int[is.readInt()][];
        for (int i = 0; i < levelTable.length; i++) {
            levelTable[i] = Helpers.readIntArray(is);
        }
        learnTable = new short[is.readInt()][];
        for (int i = 0; i < learnTable.length; i++) {
            learnTable[i] = Helpers.readShortArray(is);
        }
        is.close();
    }

    private static String property(String key, String absent) {
        String value = GameMIDlet.getProperty(key);
        return value == null ? absent : value.trim();
    }
}
