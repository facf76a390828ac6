/*
 * Generates the game's binary resources. Each table is written with DataOutputStream into a memory
 * buffer, then to a file under the directory given as the first argument. main runs the tables,
 * the image packs and four MIDI files in turn. Every writer depends on the static out being set
 * first. Most writers share shorts() for length-prefixed short arrays. All numbers are big-endian
 * DataOutput values, so the field order in each writer is the file format itself.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data and placeholder art into src/main/resources:
 * java tools/DataBuilder.java src/main/resources
 */
public class DataBuilder {
    /**
     * Output directory; it must be set in main before any writer runs, because write() resolves
     * every file name against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        new File(out, "other").mkdirs();
        units();
        items();
        events();
        effects();
        levels();
        maps();
        art();
        // Files 1.mid to 4.mid all get identical bytes.
        for (int i = 1; i <= 4; i++) {
            // a silent MIDI file: header and one empty track
            write(i + ".mid", new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });
        }
    }

    // Stats: level, exp to next (enemies: exp given), max HP, HP, max MP, MP, attack, magic, defence,
    // magic defence, speed, critical %, evasion %, flight %, four elements, gold given
    static void units() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        // The record count; it has to equal the six unit calls that follow.
        os.writeInt(6);
        // Each params array has 21 ints, and the listed stats start at the third. For example,
        // here: level 1, exp 0, 60 of 60 HP, 12 of 12 MP, and gold given last (0 for heroes).
        unit(os, 1, "李逍遥", new int[] { 1, 1, 1, 0, 60, 60, 12, 12, 16, 8, 6, 4, 8, 10, 5, 50, 0, 0, 0, 0, 0 },
                new int[] {}, new int[] {});
        // Skill lists hold item ids: 21 is the first skill written in items().
        unit(os, 2, "赵灵儿", new int[] { 2, 2, 1, 0, 45, 45, 30, 30, 9, 16, 4, 8, 7, 5, 8, 50, 0, 0, 0, 0, 0 },
                new int[] { 21 }, new int[] {});
        // The reward values 1, 11 and 12 are item ids from items(), each followed by 100. Unit 103
        // uses 3 and 4, each followed by 50.
        unit(os, 101, "山贼", new int[] { 11, 0, 1, 60, 40, 40, 0, 0, 13, 5, 4, 3, 6, 5, 5, 5, 0, 0, 0, 0, 30 },
                new int[] { 0 }, new int[] { 1, 100, 11, 100, 12, 100 });
        // Skill lists may carry 0 entries; 25 is the last skill in items().
        unit(os, 102, "蛇妖", new int[] { 12, 0, 3, 80, 70, 70, 20, 20, 15, 12, 5, 5, 9, 5, 5, 0, 0, 0, 0, 0, 60 },
                new int[] { 0, 0, 25 }, new int[] { 2, 100, 31, 100, 13, 100 });
        unit(os, 103, "野狼", new int[] { 13, 0, 1, 20, 30, 30, 0, 0, 10, 5, 3, 3, 10, 5, 5, 10, 0, 0, 0, 0, 10 },
                new int[] { 0 }, new int[] { 3, 50, 4, 50 });
        // Level 9 with 999 HP; event 6 is the only battle that names unit 104.
        unit(os, 104, "魔王", new int[] { 14, 0, 9, 0, 999, 999, 0, 0, 90, 5, 60, 60, 30, 5, 0, 0, 0, 0, 0, 0, 0 },
                new int[] { 0 }, new int[] {});
        write("unit.bin", b.toByteArray());
    }

    /**
     * Record layout: id int, UTF name, a short count followed by the params as ints, then three
     * short arrays (skills, rewards and a third list that is written empty for every unit).
     */
    static void unit(DataOutputStream os, int id, String name, int[] params, int[] skills, int[] rewards)
            throws IOException {
        os.writeInt(id);
        os.writeUTF(name);
        os.writeShort(params.length);
        for (int p : params) {
            os.writeInt(p);
        }
        shorts(os, skills);
        shorts(os, rewards);
        shorts(os, new int[] {});
    }

    // effects: icon, then usable: animation, HP flat (1) or %, HP, MP flat or %, MP, (stat, +base) pairs;
    // equipment: hero class (0 any), 0, (stat, field, value) triples;
    // skills: animation, MP cost, element stat, HP flat (1) or %, HP, MP flat or %, MP
    static void items() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        // Must match the 14 item calls below. Ids are not written in ascending order (31 comes
        // before 21).
        os.writeInt(14);
        // Usable effects, e.g. item 1: icon 0, animation 10, flat (1) 40 HP, flat 0 MP. Item 2 has
        // 0 in the HP flag, so its 30 means 30%.
        item(os, 1, 0, "止血草", "恢复一人40点体力", new int[] { 0, 10, 1, 40, 1, 0 });
        item(os, 2, 1, "金创药", "恢复全体30%体力", new int[] { 1, 10, 0, 30, 1, 0 });
        item(os, 3, 2, "还魂香", "复活一人", new int[] { 2, 10, 0, 50, 1, 0 });
        item(os, 4, 3, "九节菖蒲", "复活全体", new int[] { 3, 10, 0, 30, 1, 0 });
        item(os, 5, 3, "复活", "就地复活，体力法力全满", new int[] { 3, 10, 0, 100, 0, 100 });
        // Equipment: icon 4, hero class 1, the fixed 0, then one triple (stat 6, field 1, value
        // 5). Item 12 carries two triples.
        item(os, 11, 10, "木剑", "李逍遥用，攻击+5", new int[] { 4, 1, 0, 6, 1, 5 });
        item(os, 12, 11, "布衣", "防御+3，体力上限+10", new int[] { 5, 0, 0, 8, 1, 3, 2, 1, 10 });
        item(os, 13, 12, "护身符", "灵防+4", new int[] { 6, 0, 0, 9, 1, 4 });
        // A key item carries only its icon.
        item(os, 31, 30, "玉佩", "蛇妖守着的玉佩", new int[] { 7 });
        // Skill: icon 0, animation 11, MP cost 5, element 0, flat 40 HP, flat 0 MP. Item 23 has HP
        // flag 0, so its 100 is a percentage.
        item(os, 21, 20, "回春术", "恢复一人40点体力", new int[] { 0, 11, 5, 0, 1, 40, 1, 0 });
        item(os, 22, 21, "群体回春", "恢复全体30%体力", new int[] { 0, 11, 10, 0, 0, 30, 1, 0 });
        item(os, 23, 24, "剑气", "攻击一个敌人", new int[] { 0, 12, 6, 0, 0, 100, 1, 0 });
        item(os, 24, 25, "万剑诀", "攻击全体敌人", new int[] { 0, 12, 12, 0, 0, 80, 1, 0 });
        item(os, 25, 25, "毒雾", "攻击全体", new int[] { 0, 13, 0, 0, 0, 60, 1, 0 });
        write("item.bin", b.toByteArray());
    }

    static void item(DataOutputStream os, int id, int kind, String name, String text, int[] effects)
            throws IOException {
        os.writeInt(id);
        // kind is written as a single byte, so it has to fit in -128 to 127.
        os.writeByte(kind);
        os.writeUTF(name);
        os.writeUTF(text);
        // Every item gets a zero short and an empty short array before its effects.
        os.writeShort(0);
        shorts(os, new int[] {});
        shorts(os, effects);
    }

    // id, repeatable, commands (GameCore's script commands)
    static void events() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        // Must match the eight event calls below.
        os.writeInt(8);
        // The only event written non-repeatable; TitleScreen runs event 1 for a new game. The
        // object commands place eight objects on the field map away from its walls. Their fifth
        // fields are 0 and 2 to 8, the same numbers as events 2 to 8.
        event(os, 1, false, new String[][] {
                { "stage", "4", "0" }, { "join", "1" }, { "join", "2" },
                { "object", "0", "7", "12", "0", "object_0" },
                { "object", "1", "7", "6", "2", "object_1" },
                { "object", "2", "3", "3", "3", "object_2" },
                { "object", "3", "11", "3", "4", "object_3" },
                { "object", "4", "12", "13", "5", "object_4" },
                { "object", "5", "2", "13", "6", "object_5" },
                { "object", "6", "7", "14", "7", "object_1" },
                { "object", "7", "11", "9", "8", "object_2" },
                { "log", "1", "去见村长" },
                { "say", "1", "灵儿，村长找我们有事。" },
                { "say", "2", "嗯，我们走吧。" } });
        // Speaker -1 with a fourth field adds options, separated by |.
        event(os, 2, true, new String[][] {
                { "say", "-1", "村长：要听听村里的事吗？", "听|不听" },
                { "if", "choice=0" },
                { "log", "1", "击退北边的山贼" },
                { "say", "-1", "村长：北边来了山贼，东边洞里住着蛇妖。|洞口的符印要五十金币才能揭开。" } });
        // The fourth battle field lists unit ids from units(); event 4 gives two of them,
        // comma-separated.
        event(os, 3, true, new String[][] {
                { "battle", "1", "0", "1", "101", "山贼：留下买路钱！", "山贼：好汉饶命！" },
                { "if", "result=1" },
                { "log", "2", "击退了山贼" },
                { "say", "-1", "山贼逃走了。" } });
        // money>49 holds from 50 upward, the fifty coins the text asks for.
        event(os, 4, true, new String[][] {
                { "say", "-1", "洞口贴着符印，要五十金币才能揭开。" },
                { "if", "money>49" },
                { "say", "-1", "符印揭开了。" },
                { "battle", "2", "1", "1", "102,103", "蛇妖：擅闯者死！" },
                { "if", "result=1" },
                { "log", "2", "除掉了蛇妖" } });
        event(os, 5, true, new String[][] {
                { "say", "-1", "要记录进度吗？", "记录|取消" },
                { "if", "choice=0" },
                { "save" },
                { "say", "-1", "进度已记录。" } });
        event(os, 6, true, new String[][] {
                { "say", "-1", "魔王：来送死吗？", "挑战|离开" },
                { "if", "choice=0" },
                { "battle", "1", "0", "1", "104" } });
        event(os, 7, true, new String[][] {
                { "say", "-1", "神坛上有个凹槽。" },
                { "if", "item[31,1]" },
                { "say", "-1", "玉佩放进凹槽，神坛亮了起来。" },
                { "log", "2", "玉佩归位" } });
        // Fights two of unit 103.
        event(os, 8, true, new String[][] {
                { "say", "-1", "草丛里有动静……" },
                { "if", "random<60" },
                { "battle", "2", "1", "1", "103,103" } });
        write("event.bin", b.toByteArray());
    }

    /**
     * Writes id, repeatable and a false flag, in the same order as ToggleRecord's id, repeatable
     * and active fields. Then comes the command count, and for each command a short string count
     * followed by UTF strings.
     */
    static void event(DataOutputStream os, int id, boolean repeatable, String[][] commands) throws IOException {
        os.writeInt(id);
        os.writeBoolean(repeatable);
        os.writeBoolean(false);
        os.writeInt(commands.length);
        for (String[] c : commands) {
            os.writeShort(c.length);
            for (String s : c) {
                // writeUTF throws if a string encodes to more than 65535 bytes.
                os.writeUTF(s);
            }
        }
    }

    // Effect sprites 1-3 (2 frames each); animations 1-13, each: a header
    // (0: at the target, 1: side offsets; a value a step: >0 a screen phase, <0 the targets' action)
    // and per step (sprite, frame, x, y, layer) entries
    static void effects() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        // Writes 3 twice, then for sprites 1 to 3 a byte id and a byte frame count of 2.
        os.writeShort(3);
        os.writeShort(3);
        for (int i = 1; i <= 3; i++) {
            os.writeByte(i);
            os.writeByte(2);
        }
        // Must equal states.length, which is 13.
        os.writeShort(13);
        // A single 2-byte header and no steps.
        byte[][] none = { { 0, 1 } };
        // The header comes first. Each following step is (sprite, frame, x, y, layer): here sprite
        // 1, frames 0 and 1, at offset -16, -40 on layer 0. A one-byte row ends the list.
        byte[][] hit = { { 0, 1, -1, 0, 0 }, { 1, 0, -16, -40, 0 }, { 1, 1, -16, -40, 0 }, { 0 } };
        byte[][] crit = { { 0, 1, -1, 2, 0 }, { 1, 0, -16, -40, 0 }, { 1, 1, -16, -40, 0 }, { 0 } };
        byte[][] heal = { { 0, 1, 0, 0, 0 }, { 2, 0, -16, -40, 0 }, { 2, 1, -16, -40, 0 }, { 0 } };
        byte[][] blast = { { 0, 1, -1, 4, 0 }, { 3, 0, -16, -40, 0 }, { 3, 1, -16, -40, 0 }, { 1 } };
        byte[][] venom = { { 0, 1, -1, 5, 0 }, { 3, 0, -16, -40, 0 }, { 3, 1, -16, -40, 0 }, { 1 } };
        // Position i is animation i + 1. So animations 1, 4 and 5 are empty, and 10 to 13 are
        // heal, heal, blast and venom, matching the animation field that items() uses for healing,
        // sword and mist effects.
        byte[][][] states = { none, hit, crit, none, none, hit, crit, hit, crit, heal, heal, blast, venom };
        for (byte[][] state : states) {
            // Each animation is a short row count. Each row is written as a short length plus its
            // raw bytes, so rows may differ in size.
            os.writeShort(state.length);
            for (byte[] frame : state) {
                os.writeShort(frame.length);
                os.write(frame);
            }
        }
        write("effect.dat", b.toByteArray());
    }

    // levelTable per hero: first level, then per level: exp to next, +max HP, +max MP, +stats 6-10;
    // learnTable per hero id: level, skill pairs
    static void levels() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        // Four rows of eight values. Level 1 needs 50 exp and adds nothing. Level 2 needs 120 and
        // adds 15 max HP, 5 max MP and 3, 2, 2, 1, 1 to stats 6 to 10.
        int[] gains = { 50, 0, 0, 0, 0, 0, 0, 0, 120, 15, 5, 3, 2, 2, 1, 1, 250, 15, 5, 3, 2, 2, 1, 1,
                500, 20, 5, 3, 2, 2, 1, 1 };
        // Both heroes are given the same table.
        os.writeInt(2);
        for (int i = 0; i < 2; i++) {
            // Counts the first-level int plus the 32 gains, so 33.
            os.writeShort(gains.length + 1);
            os.writeInt(1);
            for (int g : gains) {
                os.writeInt(g);
            }
        }
        // Three learn lists, for ids 0 to 2. The first is empty. Heroes 1 and 2 each get one pair:
        // at level 2, skill 23 or skill 22.
        os.writeInt(3);
        shorts(os, new int[] {});
        shorts(os, new int[] { 2, 23 });
        shorts(os, new int[] { 2, 22 });
        write("level.bin", b.toByteArray());
    }

    // Map 0 the field (15x17, tile 0 a wall), maps 1 and 2 battles (15x14); width, height, tile sprite, tiles
    static void maps() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        os.writeInt(3);
        for (int m = 0; m < 3; m++) {
            int w = 15;
            int h = m == 0 ? 17 : 14;
            // Byte size of the rest of the map: two ints, one byte, and one byte per tile. That
            // gives 9 + 15 × 17 = 264 for the field and 219 for each battle map.
            os.writeInt(9 + w * h);
            os.writeInt(w);
            os.writeInt(h);
            os.writeByte(0);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // On the field, walls are the border plus row 8 except x = 7, which leaves one
                    // gap between the halves. Battle maps are all tile 1.
                    boolean wall = m == 0 && (x == 0 || y == 0 || x == w - 1 || y == h - 1 || y == 8 && x != 7);
                    os.writeByte(wall ? 0 : 1);
                }
            }
        }
        write("mapdata.bin", b.toByteArray());
    }

    // Blank placeholders, one flat colour each, sized for their frames
    static void art() throws IOException {
        // Triples of file name, width and height.
        Object[] singles = { "51", 128, 32, "28", 66, 60, "29", 32, 10, "31", 64, 16, "41", 66, 8, "21", 112, 16,
                "39", 30, 112, "22", 38, 98, "33", 16, 12, "34", 60, 8, "35", 56, 56, "47", 32, 14, "30", 16, 8,
                "6", 8, 8, "32", 61, 12, "itemicon", 128, 16, "fightnums", 66, 8, "barback", 62, 14, "flag", 10, 8,
                "cursor", 24, 12, "cursor1", 32, 8, "goodsnum", 54, 8, "menufont", 256, 16, "addhp", 70, 9,
                "subhp", 70, 9, "addmp", 70, 9, "submp", 70, 9 };
        for (int i = 0; i < singles.length; i += 3) {
            // The seed is the triple's index (0, 3, 6, ...), so neighbouring images get different
            // hues.
            write("other/" + singles[i] + ".png", png((Integer) singles[i + 1], (Integer) singles[i + 2], i));
        }
        // Slots 1 and 2 are 48 × 48. Slots 21 and 22 are 36 × 34, the id + 20 faces that
        // PortraitLoader loads. Count 23 covers indexes 0 to 22.
        pack("face.bin", 23, new int[] { 1, 48, 48, 2, 48, 48, 21, 36, 34, 22, 36, 34 });
        // Slots 11 to 14 equal the first params value of units 101 to 104.
        pack("fighter.bin", 15, new int[] { 1, 192, 40, 2, 192, 40, 11, 96, 48, 12, 96, 48, 13, 96, 48,
                14, 128, 64 });
        // 64 px wide for the two frames that effects() declares for sprites 1 to 3, so 32 px each
        // when cut side by side.
        pack("effect.bin", 4, new int[] { 1, 64, 32, 2, 64, 32, 3, 64, 32 });
        pack("tile.bin", 1, new int[] { 0, 32, 16 });
        // Slots 0 to 5 match the object_0 to object_5 names used in event 1.
        pack("object.bin", 6, new int[] { 0, 16, 16, 1, 16, 16, 2, 16, 16, 3, 16, 16, 4, 16, 16, 5, 16, 16 });
    }

    // a resource pack: count, then per entry its length and bytes (empty where absent)
    static void pack(String name, int count, int[] entries) throws IOException {
        // Every slot starts as an empty array, so absent slots are written with length 0 rather
        // than being null.
        byte[][] data = new byte[count][0];
        for (int i = 0; i < entries.length; i += 3) {
            // Throws ArrayIndexOutOfBoundsException if an entry id is not below count. The seed
            // for face.bin is 8 × 7 + i, which is 56 + i.
            data[entries[i]] = png(entries[i + 1], entries[i + 2], name.length() * 7 + i);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(b);
        os.writeInt(count);
        for (byte[] d : data) {
            os.writeInt(d.length);
            os.write(d);
        }
        write(name, b.toByteArray());
    }

    static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // The hue is seed × 0.137 modulo 1, for example 0.411 for seed 3, with fixed saturation
        // and brightness.
        int rgb = Color.HSBtoRGB(seed * 0.137f % 1f, 0.45f, 0.8f);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /**
     * A short count, then each value as a short. Only the low 16 bits are kept, so values outside
     * -32768 to 32767 change.
     */
    static void shorts(DataOutputStream os, int[] a) throws IOException {
        os.writeShort(a.length);
        for (int v : a) {
            os.writeShort(v);
        }
    }

    /**
     * Replaces any existing file; try-with-resources closes the stream even if the write throws.
     */
    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(data);
        }
    }
}
