/*
 * Keeps the game's loaded data in static tables: sprites, palettes and sounds keyed by filename,
 * and fighter data, toggles and items keyed by IntKey, along with effect names, flags and frame
 * tables. Each loader reads a DataInputStream in a fixed field order and turns any failure into a
 * bare RuntimeException. The shared static key is overwritten on every lookup, so every stored
 * entry gets its own new IntKey. Items come from two tables: the base catalogue and extras kept in
 * the "item" record. The marked table tracks which items have a positive count, and each save
 * method writes the exact layout its matching load or restore method reads back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All state and methods are static, so every caller shares one set of tables until clearAll
 * empties them.
 */
public final class DataCache {
   // Содержит местные данные




    private static IntKey key = new IntKey();

    private static Hashtable sprites = new Hashtable();
    private static Hashtable palettes = new Hashtable();
    private static Hashtable sounds = new Hashtable();
    private static Hashtable units = new Hashtable();

    // toggles
    private static Hashtable toggles = new Hashtable(179);
    /**
     * Base item catalogue, filled by loadItems from the resource stream.
     */
    private static Hashtable items = new Hashtable();
    /**
     * Extra items, reloaded from the "item" record and written back by saveItems.
     */
    private static Hashtable extraItems = new Hashtable(); // Добавочные предметы
    /**
     * Maps item keys to an empty string and is used as a set of items whose count is at least one.
     */
    private static Hashtable marked = new Hashtable(); // Отмеченные предметы
    public static String[] effectNames;
    public static byte[] effectFlags;
    /**
     * Row 0 of each state holds the frame id, the flag and one value per frame; rows 1 and up hold
     * frame data. Index 0 of the outer array is never filled because loadEffects starts at 1.
     */
    public static byte[][][] frames; // [код_состояния] [фаза] [данные]





// Sprites (спрайты)
    public static Sprite getSprite(String filename) {
        // Returns null until a loadSprite call has stored this filename.
        return (Sprite) sprites.get(filename);
    }
    public static void loadSprite(String path, String filename) {
        // The filename alone is the cache key, so a second call with another path or size keeps
        // the first sprite.
        if (!sprites.containsKey(filename)) {
            // loadResource fills Helpers.resourceData and resourceMeta, the Sprite constructor
            // reads them, and only then are they released, so these three steps must stay in this
            // order.
            Helpers.loadResource(path, Helpers.resourceIndex(filename));
            sprites.put(filename, new Sprite(Helpers.resourceData, Helpers.resourceMeta));
            Helpers.releaseResource();
        }
    }
    public static void loadSprite(String path, String filename,
            int width, int height) {
        if (!sprites.containsKey(filename)) {
            Helpers.loadResource(path, Helpers.resourceIndex(filename));
            sprites.put(filename, new Sprite(Helpers.resourceData,
                    Helpers.resourceMeta, width, height));
            Helpers.releaseResource();
        }
    }
    public static void loadSprite(String path, String filename, int palette) {
        if (!sprites.containsKey(filename)) {
            Helpers.loadResource(path, Helpers.resourceIndex(filename));
            sprites.put(filename, new Sprite(Helpers.resourceData,
                    Helpers.resourceMeta, palette));
            Helpers.releaseResource();
        }
    }
    /**
     * Removing the entry lets the next loadSprite call for this filename load it again.
     */
    public static void removeSprite(String sp) {
        sprites.remove(sp);
    }


// Palettes (палитры)
    public static Palette getPalette(String filename) {
        return (Palette) palettes.get(filename);
    }
    public static void putPalette(String filename, Palette p) {
        // An existing palette is kept, and the new one is dropped.
        if (!palettes.containsKey(filename)) {
            palettes.put(filename, p);
        }
    }


// Sounds (звуки)
    public static Sound getSound(String filename) {
        return (Sound) sounds.get(filename);
    }
    public static void putSound(String filename, Sound s) {
        if (!sounds.containsKey(filename)) {
            sounds.put(filename, s);
        }
    }


// FighterData (данные бойцов)
    public static FighterData getUnit(int id) {
        // Reuses the shared key, so its value is valid only until the next lookup.
        key.value = id;
        return (FighterData) units.get(key);
    }
    /**
     * Stream layout: a unit count, then for each unit an id, a name, an int parameter array and
     * three short arrays. The table is cleared first, so a read failure leaves only the units read
     * so far.
     */
    public static void loadUnits(DataInputStream is) {
        units.clear();
        try {
            int n = is.readInt();
            for (int fi = 0; fi < n; fi++) {
                int id = is.readInt();
                String name = Helpers.readString(is);
                int[] params = Helpers.readIntArray(is);
                short[] skills = Helpers.readShortArray(is);
                short[] items = Helpers.readShortArray(is);
                short[] eqItems = Helpers.readShortArray(is);
                // Stored with a fresh IntKey, because the shared key changes on every lookup.
                units.put(new IntKey(id), new FighterData(name, params,
                        skills, items, eqItems));
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }


// Toggles (Переключения)
    public static void loadToggles(DataInputStream is) {
        toggles.clear();
        try {
            int n = is.readInt();
            for (int i = 0; i < n; i++) {
                int id = is.readInt();
                IntKey key = new IntKey(id);
                // Each record is read as an id, two booleans and an object array, in that order.
                boolean reusable = is.readBoolean();
                boolean isOn = is.readBoolean();
                Object[] data = Helpers.readObjects(is);

                toggles.put(key, new ToggleRecord(id,
                        reusable, isOn, data));
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }
    /**
     * With full set, only a zero count is written. Otherwise the count is followed by id and
     * active pairs in Hashtable enumeration order.
     */
    public static void saveToggles(DataOutputStream os, boolean full)
            throws Exception {
        if (full) {
            os.writeInt(0);
            return;
        }
        os.writeInt(toggles.size());
        for (Enumeration e = toggles.elements(); e.hasMoreElements(); ) {
            ToggleRecord tr = (ToggleRecord) e.nextElement();
            os.writeInt(tr.id);
            os.writeBoolean(tr.active);
        }
    }
    public static void restoreToggles(DataInputStream is, boolean full)
            throws Exception {
        System.gc();

        int n = is.readInt();
        // A partial restore must see exactly as many entries as are loaded now, or it throws. A
        // full restore reads whatever count it finds.
        if (!full && n != toggles.size()) {
            throw new RuntimeException();
        }
        for (int i = 0; i < n; i++) {
            key.value = is.readInt();
            // An id that was not loaded gives null here, and the next line then throws a
            // NullPointerException.
            ToggleRecord tr = (ToggleRecord) toggles.get(key);
            tr.active = is.readBoolean();
        }

        System.gc();
    }
    /**
     * A repeatable record always returns its data and flips active, false to true and then back to
     * false. A non-repeatable record returns its data once and sets active to true, and after that
     * returns null.
     */
    public static Object[] toggleAndGetData(int id) {
        key.value = id;
        ToggleRecord tr = (ToggleRecord) toggles.get(key);
        if (tr != null) {
            if (tr.repeatable || !tr.active) {
                tr.active = !tr.repeatable || !tr.active;
                return tr.data;
            }
        }
        else {
            // Unknown ids are treated as errors, not as inactive toggles.
            throw new RuntimeException();
        }
        return null;
    }
    public static boolean isToggled(int id) {
        key.value = id;
        ToggleRecord tr = (ToggleRecord) toggles.get(key);
        if (tr != null) {
            return tr.active;
        }
        else {
            throw new RuntimeException();
        }
    }


// Предмет
    private static Item readItem(DataInputStream is) throws Exception {
            // Resource item layout: id int, type byte, name and description via
            // Helpers.readString, params short, then skill and effect short arrays. This is not
            // the layout used by the saved "item" record.
            int id = is.readInt();
            byte type = is.readByte();
            String name = Helpers.readString(is);
            String description = Helpers.readString(is);
            short params = is.readShort();
            short[] skills = Helpers.readShortArray(is);
            short[] effects = Helpers.readShortArray(is);

            return new Item(id, type, name, description, params, skills, effects);
    }
// загрузки предметов
    public static void loadItems(DataInputStream is) {
        try {
            items.clear();
            int n = is.readInt();
            for (int i = 0; i < n; i++) {
                Item item = readItem(is);
                if (item != null) {
                    items.put(new IntKey(item.id), item);
                }
            }
            // Once the base catalogue is read, the extras are reloaded from the stored record.
            readSavedItems(null);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }
// Чтение сохраненных предметов
    private static void readSavedItems(DataInputStream is) throws Exception {
        // Extras are cleared first, so a missing record leaves no extra items.
        extraItems.clear();
        if (is == null) {
            // A null record means nothing has been saved yet.
            byte[] b = Helpers.loadRecord("item");
            if (b == null) {
                return;
            }
            is = new DataInputStream(new ByteArrayInputStream(b));
        }
        int n = is.readInt();
        for (int i = 0; i < n; i++) {
            int id = is.readInt();
            byte type = is.readByte();
            String name = is.readUTF();
            String description = is.readUTF();
            short params = is.readShort();
            short[] skills = Helpers.readStoredShortArray(is);
            short[] effects = Helpers.readStoredShortArray(is);

            // getItem checks the base catalogue first, so an extra that shares an id with a base
            // item is never returned.
            extraItems.put(new IntKey(id), new Item(id, type,
                    name, description, params, skills, effects));
        }
    }
// Сохранение предметов
    public static void saveItems() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        DataOutputStream os = new DataOutputStream(baos);
        Enumeration enumeration = extraItems.elements();
        // The extras are copied to a Vector so the count can be written before the items.
        Vector list = new Vector();
        while (enumeration.hasMoreElements()) {
            list.addElement(enumeration.nextElement());
        }
        os.writeInt(list.size());
        for (int j = 0; j < list.size(); j++) {
            Item item = (Item) list.elementAt(j);
            // Writes the fields in the same order readSavedItems reads them: id, kind, UTF name
            // and description, params, then the buff and effect arrays.
            os.writeInt(item.id);
            os.writeByte(item.kind);
            os.writeUTF(item.name);
            os.writeUTF(item.description);
            os.writeShort(item.params);
            Helpers.writeStoredShortArray(os, item.buffs);
            Helpers.writeStoredShortArray(os, item.effects);
        }
        byte[] data = baos.toByteArray();
        Helpers.saveRecord("item", data, data.length);
    }

// Получение предметов
    public static Item getItem(int id) {
        // Base items take precedence over extras. Null means the id is in neither table.
        key.value = id;
        Item item = (Item) items.get(key);
        if (item != null) {
            return item;
        }

        item = (Item) extraItems.get(key);
        if (item != null) {
            return item;
        }

        return null;
    }
    public static void collectItems(short[] list, Vector selected,
            int nextList) {
        // selected is emptied first. Ids of zero or below are skipped, and every other id must
        // exist, or getItem returns null and setting the flag throws.
        selected.removeAllElements();
        for (int i = 0; i < list.length; i++) {
            if (list[i] > 0) {
                Item item = getItem(list[i]);
                item.flag = (byte) nextList;
                selected.addElement(new IntKey(list[i]));
            }
        }
    }
// Изменяет количество объектов
    public static void adjustMark(int id, int amount) {
        // On the first positive change to an unmarked item, count and state reset to 0 before the
        // amount is added. For example, count 5 plus amount 2 gives 2, not 7. Going from count 3
        // with amount -5 gives -2, which is clamped to 0 and the mark is removed.
        key.value = id;
        Item item = getItem(id);
        if (!marked.containsKey(key)) {
            if (amount > 0) {
                item.count = 0;
                item.state = 0;
                marked.put(new IntKey(id), "");
            }
        }
        item.count += amount;
        if (item.count < 1) {
            item.count = 0;
            marked.remove(key);
        }
    }
// Отмечен ли предмет с количеством не меньше заданного

    public static boolean hasMark(int id, int used) {
        key.value = id;
        // An item counts only when it is marked and has at least the requested count.
        return marked.containsKey(key) && getItem(id).count >= used;
    }
// Собирать отмеченные элементы
    public static void collectMarked(short[] itemParamList,
            Vector selected, int nextList) {
        selected.removeAllElements();
        // Only marked items whose kind matches an entry of itemParamList are added. The break
        // stops one item from being added twice.
        Enumeration e = marked.keys();
        while (e.hasMoreElements()) {
            // This local key shadows the static one, so the shared lookup key is left untouched.
            IntKey key = (IntKey) e.nextElement();
            Item item = DataCache.getItem(key.value);

            for (int i = 0; i < itemParamList.length; i++) {
                if (item.kind == itemParamList[i]) {
                    item.flag = (byte) nextList;
                    selected.addElement(key);
                    break;
                }
            }
        }
    }
// Сохранение предметных отметок
    public static void saveMarks(DataOutputStream os) throws Exception {
        // The catalogue size is written as a check value, which loadMarks compares on a partial
        // load.
        os.writeInt(items.size());
        os.writeInt(marked.size());
        for (Enumeration e = marked.keys(); e.hasMoreElements(); ) {
            IntKey key = (IntKey) e.nextElement();
            Item item = DataCache.getItem(key.value);

            os.writeInt(item.id);
            // Count and state are stored as single bytes.
            os.writeByte(item.count);
            os.writeByte(item.state);
        }
    }
// Загрузка элементных отметок
    public static void loadMarks(DataInputStream is, boolean full) {
        System.gc();
        try {
            int n = is.readInt();
            // On a mismatch, this throws before marked is cleared, so the current marks stay as
            // they were.
            if (!full && n != items.size()) {
                throw new RuntimeException();
            }
            marked.clear();
            n = is.readInt();
            for (int j = 0; j < n; j++) {
                // An id that is in neither table makes getItem return null. The resulting
                // exception becomes a RuntimeException.
                Item item = DataCache.getItem(is.readInt());
                item.count = is.readByte(); // сохраненное значение счетчика
                item.state = is.readByte();
                marked.put(new IntKey(item.id), "");
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }
        System.gc();
    }


// Effects (Эффекты, Состояния)
    public static void loadEffects(DataInputStream is) {
        clearEffects();

        try {
            // The first short is the highest effect id, so a value of 4 gives arrays of length 5
            // indexed by ids 0 to 4. Names are built from the id, not read from the stream.
            effectNames = new String[is.readShort() + 1];
            effectFlags = new byte[effectNames.length];

            // The second short is the number of entries, counted down to zero.
            for (int i = is.readShort(); --i >= 0; ) {
                byte effectId = is.readByte();
                byte effectFlag = is.readByte();
                String name = "effect_" + effectId;

                effectFlags[effectId] = effectFlag;
                effectNames[effectId] = name;
            }

            // Effects frames (Кадры эффектов)
            frames = new byte[is.readShort() + 1][][];
            for (int i = 1; i < frames.length; i++) {
                // Each state gives a row count, then each row gives a length and its bytes. A row
                // of length 0 stays null.
                byte[][] state = new byte[is.readShort()][];
                for (int j = 0; j < state.length; j++) {
                    short len = is.readShort();
                    if (len > 0) {
                        state[j] = new byte[len];
                        for (int k = 0; k < state[j].length; k++) {
                            state[j][k] = is.readByte();
                        }
                    }
                }
                frames[i] = state;
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }
    public static void clearEffects() {
        effectNames = null;
        frames = null;
        System.gc();
    }

    public static int getFrameId(int state) {
        return frames[state][0][0];
    }
    public static int getFrameFlag(int state) {
        return frames[state][0][1];
    }
    public static int getFrameCount(int state) {
        // Row 0 holds the id and the flag before the frame values, so a row 0 of length 5 means 3
        // frames.
        return frames[state][0].length - 2;
    }
    public static int getFrameValue(int state, int frame) {
        return frames[state][0][2 + frame];
    }
    public static byte[] getFrameData(int state, int frame) {
        byte[][] sArr = frames[state];
        // Frame n is stored in row n+1, because row 0 is the header.
        frame += 1;
        byte[] frameData = sArr[frame];
        if (frameData == null) {
            return null;
        }
        // Кадр может ссылаться на другой
        if (frameData.length == 1) {
            // A one-byte row refers to another frame: a value r returns row r+1, the data of frame
            // r. Only one level of reference is followed.
            return sArr[frameData[0] + 1];
        }
        return frameData;
    }

    /**
     * Empties every table and the effect data, so everything must be loaded again before any
     * lookup.
     */
    public static void clearAll() {
        sprites.clear();
        palettes.clear();
        sounds.clear();
        items.clear();
        extraItems.clear();
        units.clear();
        toggles.clear();
        marked.clear();

        clearEffects();
    }
}
