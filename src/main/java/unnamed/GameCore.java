/*
 * Owns the party, gold, quest log and screens, and drives each frame. The open message takes the
 * keys first, then the current screen updates, then queued script commands run one by one until a
 * message opens, a battle runs or the queue empties. Event commands are appended at the end of the
 * queue, while deferred commands go ahead of them in their own order. Commands reach the field
 * objects, the party and the battle screen, and save or restore everything in record save1.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game state every screen reads, the screens (0 title, 1 battle, 2 menu, 4 field), the message dialog and
 * the script commands of events: stage, reset, if, say, join, object, log, battle, save.
 */
public final class GameCore {
    /** Set while no message shows. */
    public static final class Flag {
        /**
         * Starts true; sendCommand clears it and fire in update sets it again, and the script loop
         * only runs while it is set.
         */
        boolean set = true;

        public boolean isSet() {
            return set;
        }
    }

    public Vector fighters = new Vector();
    /** The quest log (GameState entries). */
    public Vector log = new Vector();
    public Flag ready = new Flag();
    public int gold;
    /** The last battle: 1 won, 0 lost or fled. */
    public int result;
    /** The option taken in the last message. */
    public int choice;
    /** Rolled 0-99 when an event starts. */
    public int randomValue;
    public int verifyCode;
    public int lastValue;
    public boolean paid;
    public int battleCount;
    public int battleType;
    public int battleMode;
    public FieldScreen mapInfo;
    public FieldScreen sceneObjects;
    public GameScreen dialog;

    private BaseScreen[] screens;
    BaseScreen current;
    private BattleScreen battle;
    private ConditionEvaluator conditions = new ConditionEvaluator(this);
    // commands waiting for the message to close and the battle to end; deferred ones first
    private Vector script = new Vector();
    /**
     * How many entries at the front of script are deferred. runScript inserts after them, and
     * update counts them down as they run.
     */
    private int deferred;
    private String message;
    private String[] options;
    private int speaker;

    public GameCore(GameScreen screen) {
        dialog = screen;
        // The field is built first because startGame reads its sprite name; mapInfo and
        // sceneObjects are one object.
        mapInfo = sceneObjects = new FieldScreen(this);
        battle = new BattleScreen(this);
        screens = new BaseScreen[] { new TitleScreen(this), battle, new GameMenuScreen(this), null, mapInfo };
        startGame();
        changeScreen(0, 0);
    }

    // The game's data as new, no party, no save loaded
    public void startGame() {
        DataCache.clearAll();
        DataCache.loadUnits(open("/unit.bin"));
        DataCache.loadItems(open("/item.bin"));
        DataCache.loadToggles(open("/event.bin"));
        DataCache.loadEffects(open("/effect.dat"));
        String[] names = { "fightnums", "barback", "flag", "cursor", "cursor1", "goodsnum", "menufont", "addhp",
                "subhp", "addmp", "submp" };
        // Frame counts are matched to names by index, so fightnums gets 11 frames and barback 1.
        int[] frames = { 11, 1, 1, 2, 2, 9, 8, 10, 10, 10, 10 };
        for (int i = 0; i < names.length; i++) {
            DataCache.loadSprite("/other/" + names[i] + ".png", names[i], frames[i]);
        }
        DataCache.loadSprite("/other/itemicon.png", "itemicon", 16, 16);
        DataCache.loadSprite("/tile.bin", mapInfo.spriteName, 16, 16);
        // Clearing the party, log, objects and queue lets a new game start from any state;
        // deferred must reset along with the queue it counts.
        fighters.removeAllElements();
        log.removeAllElements();
        mapInfo.objects.removeAllElements();
        script.removeAllElements();
        deferred = 0;
        gold = 0;
    }

    private static DataInputStream open(String path) {
        return new DataInputStream(GameCore.class.getResourceAsStream(path));
    }

    public void changeScreen(int id, int param) {
        if (current != null) {
            current.setActive(false);
        }
        // Keys are cleared on each switch so the press that caused it does not also act on the new
        // screen.
        KeyState.clearKeys();
        current = screens[id];
        current.setActive(true);
    }

    public void update() {
        if (message != null) {
            if (options != null && (KeyState.isKeyDown(0) || KeyState.isKeyDown(2))) {
                // Up steps back and down steps forward, with wrap-around: with 3 options, up from
                // 0 gives (0+2)%3 = 2 and down from 2 gives 0.
                choice = (choice + (KeyState.isKeyDown(0) ? options.length - 1 : 1)) % options.length;
                KeyState.clearKeys();
            } else if (KeyState.isKeyDown(4)) {
                KeyState.clearKeys();
                message = null;
                ready.set = true;
            }
        }
        current.update();
        // Each command is removed before it runs, so one that queues or drops commands sees only
        // the rest of the queue. A say stops the loop by clearing ready, and the loop also waits
        // while battleCount is above 0.
        while (ready.set && battleCount == 0 && script.size() > 0) {
            String[] command = (String[]) script.elementAt(0);
            script.removeElementAt(0);
            // Deferred commands always sit at the front, so taking the front one uses up one of
            // the deferred count.
            if (deferred > 0) {
                deferred--;
            }
            execute(command);
        }
    }

    public void paint(Graphics g) {
        current.paint(g);
        if (message != null) {
            g.setClip(0, 0, 240, 320);
            // The message box covers the lower part of the 240x320 display, with the speaker's
            // portrait at y 172, above the box's top at 230.
            MenuController.drawBox(g, 4, 230, 232, 86, 0);
            MenuController.drawBoxEdge(g, 4, 230, 232, 86, 0);
            if (speaker >= 0) {
                PortraitLoader.get(speaker).draw(g, 6, 172);
            }
            Helpers.drawText(message, 220, 0, 3, g, 10, 234);
            for (int i = 0; options != null && i < options.length; i++) {
                g.setColor(i == choice ? 0xFFE040 : 0xA0A0A0);
                // Options are laid out in a row 70 pixels apart, the third at x 160, with the
                // chosen one in yellow.
                Helpers.drawText(options[i], 0, 0, 1, g, 20 + i * 70, 292);
            }
        }
    }

    // Shows a message (speaker -1: no face; options "a|b" set choice), or after the battle when deferred
    public void sendCommand(int speaker, int position, String text, String options, boolean defer) {
        // A deferred message becomes a queued say command holding the raw options string, which
        // execute later hands back here.
        if (defer) {
            runScript(new String[] { "say", String.valueOf(speaker), text, options }, true);
            return;
        }
        this.speaker = speaker;
        message = text;
        this.options = options == null ? null : split(options, '|');
        choice = 0;
        ready.set = false;
    }

    // Runs a command now, or deferred until no battle runs
    public void runScript(String[] command, boolean defer) {
        if (defer) {
            // Each deferred command goes after those already deferred: with none deferred, two in
            // a row land at 0 and 1, ahead of any event commands.
            script.insertElementAt(command, deferred++);
        } else {
            execute(command);
        }
    }

    // Queues the commands of an event, unless it ran and does not repeat
    public void runEvent(int id) {
        // With no data the loop adds nothing. The roll is taken either way and is set before any
        // of the queued commands runs.
        Object[] data = DataCache.toggleAndGetData(id);
        for (int i = 0; data != null && i < data.length; i++) {
            script.addElement(data[i]);
        }
        randomValue = Helpers.random(100);
    }

    private void execute(String[] c) {
        String name = c[0];
        if (name.equals("stage")) {
            changeScreen(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
        } else if (name.equals("reset")) {
            restore();
        } else if (name.equals("if")) {
            // A failed condition drops every waiting command, deferred ones included, which ends
            // the event.
            if (!conditions.evaluate(c[1])) {
                script.removeAllElements();
                deferred = 0;
            }
        } else if (name.equals("say")) {
            sendCommand(Integer.parseInt(c[1]), 0, c[2], c.length > 3 ? c[3] : null, false);
        } else if (name.equals("join")) {
            fighters.addElement(new Fighter(Integer.parseInt(c[1]), false));
        } else if (name.equals("object")) {
            // An object command moves or changes the object with that id, and adds it when none
            // exists.
            SceneObject o = mapInfo.getObject(Integer.parseInt(c[1]));
            if (o == null) {
                o = new SceneObject();
                mapInfo.objects.addElement(o);
            }
            setObject(o, Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]),
                    Integer.parseInt(c[4]), c[5]);
        } else if (name.equals("log")) {
            log.addElement(new GameState(Integer.parseInt(c[1]), c[2]));
        } else if (name.equals("battle")) {
            startBattle(c);
        } else if (name.equals("save")) {
            save();
        }
    }

    private static void setObject(SceneObject o, int id, int x, int y, int event, String sprite) {
        o.id = id;
        o.x = x;
        o.y = y;
        o.event = event;
        o.sprite = sprite;
        // Each object's sprite is loaded from /object.bin under its own name.
        DataCache.loadSprite("/object.bin", sprite);
    }

    // battle map type mode enemy,ids [before/messages] [after/messages]
    private void startBattle(String[] c) {
        battle.mapId = c[1];
        battleType = Integer.parseInt(c[2]);
        battleMode = Integer.parseInt(c[3]);
        // Enemies are added before the party, from the comma list: "3,3,5" gives two of unit 3 and
        // one of unit 5.
        String[] enemies = split(c[4], ',');
        for (int i = 0; i < enemies.length; i++) {
            battle.addUnit(new Fighter(Integer.parseInt(enemies[i]), true));
        }
        for (int i = 0; i < fighters.size(); i++) {
            battle.addUnit((Fighter) fighters.elementAt(i));
        }
        // Argument 5 fills the battle's dialogue queue and any later arguments fill the end
        // messages, each split at '/', so "hi/go" becomes two lines.
        for (int i = 5; i < c.length; i++) {
            String[] lines = split(c[i], '/');
            for (int j = 0; j < lines.length; j++) {
                (i == 5 ? battle.dialogQueue : battle.endMessages).offer(lines[j]);
            }
        }
        changeScreen(1, 0);
    }

    public void learnSkill(int charId, boolean learn, int skillId) {
        for (int i = 0; i < fighters.size(); i++) {
            Fighter f = (Fighter) fighters.elementAt(i);
            // Every party member with that id is changed. Learning fills the first empty slot (0),
            // forgetting clears the first slot holding the skill, and nothing changes when no slot
            // matches.
            for (int j = 0; f.fighterId == charId && j < f.skillsArr.length; j++) {
                if (f.skillsArr[j] == (learn ? 0 : skillId)) {
                    f.skillsArr[j] = (short) (learn ? skillId : 0);
                    break;
                }
            }
        }
    }

    // The saved game's description, or text when there is none
    public String promptText(int slot, String text) {
        byte[] data = Helpers.loadRecord("save" + slot);
        try {
            // Only the leading description is read; a missing or unreadable record gives text
            // back.
            return data == null ? text : new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            return text;
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bytes);
            // Needs a party: with none, elementAt throws and the catch turns it into a
            // RuntimeException.
            Fighter lead = (Fighter) fighters.elementAt(0);
            // Record layout: description, gold, party size and each member's id and own data,
            // toggles, marks, log entries, then objects. restore reads the fields in this same
            // order.
            os.writeUTF(lead.name + " 等级" + lead.getStat(0, 0) + " 金币" + gold);
            os.writeInt(gold);
            os.writeInt(fighters.size());
            for (int i = 0; i < fighters.size(); i++) {
                Fighter f = (Fighter) fighters.elementAt(i);
                os.writeInt(f.fighterId);
                f.save(os);
            }
            DataCache.saveToggles(os, false);
            DataCache.saveMarks(os);
            os.writeInt(log.size());
            for (int i = 0; i < log.size(); i++) {
                GameState entry = (GameState) log.elementAt(i);
                os.writeInt(entry.kind);
                os.writeUTF(entry.text);
            }
            os.writeInt(mapInfo.objects.size());
            for (int i = 0; i < mapInfo.objects.size(); i++) {
                SceneObject o = (SceneObject) mapInfo.objects.elementAt(i);
                os.writeInt(o.id);
                os.writeInt(o.x);
                os.writeInt(o.y);
                os.writeInt(o.event);
                os.writeUTF(o.sprite);
            }
            byte[] data = bytes.toByteArray();
            Helpers.saveRecord("save1", data, data.length);
            // Items are stored by DataCache outside this record.
            DataCache.saveItems();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    private void restore() {
        byte[] data = Helpers.loadRecord("save1");
        // Without a save nothing changes and the current screen stays.
        if (data == null) {
            return;
        }
        try {
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
            // The description only serves promptText and is skipped here.
            is.readUTF();
            gold = is.readInt();
            fighters.removeAllElements();
            // Each member is rebuilt from its id and then overwritten by its saved data.
            for (int i = is.readInt(); i > 0; i--) {
                Fighter f = new Fighter(is.readInt(), false);
                f.load(is);
                fighters.addElement(f);
            }
            DataCache.restoreToggles(is, false);
            DataCache.loadMarks(is, false);
            log.removeAllElements();
            for (int i = is.readInt(); i > 0; i--) {
                log.addElement(new GameState(is.readInt(), is.readUTF()));
            }
            mapInfo.objects.removeAllElements();
            for (int i = is.readInt(); i > 0; i--) {
                SceneObject o = new SceneObject();
                setObject(o, is.readInt(), is.readInt(), is.readInt(), is.readInt(), is.readUTF());
                mapInfo.objects.addElement(o);
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }
        // A loaded game always resumes on the field screen.
        changeScreen(4, 0);
    }

    private static String[] split(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        // start moves past each separator inside the loop's update step. The trailing text, even
        // if empty, is always added, so "a|b|" gives a, b and an empty string, and a string
        // without the separator gives itself.
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start = i + 1)) {
            parts.addElement(s.substring(start, i));
        }
        parts.addElement(s.substring(start));
        String[] a = new String[parts.size()];
        parts.copyInto(a);
        return a;
    }
}
