/*
 * Runs one turn-based battle on a 240×320 screen. setActive(true) places the fighters added
 * through addUnit, loads their sprites and the backdrop map, and starts music; setActive(false)
 * releases them again. Each update tick first drains the overlay message, the queued dialogue and
 * the battle log, and only then hands a turn to the fighter with the highest action gauge or moves
 * the running action on by one animation frame. Heroes choose through commandMenu and
 * updateCommand, enemies through enemyAct, and both end in selectAction. Fields such as phase,
 * effectData and actionTargets are shared between update and the paint methods.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends BaseScreen {
    /**
     * phase picks a screen effect for paint to play: 2 shakes the map, 3 to 6 fill the screen with
     * a colour for one frame, 7 to 10 toggle a flash, and 11 and 12 hide fighters. 0 means no
     * effect. frameCount counts paint calls since setState last changed phase.
     */
    private int phase, frameCount;

    /**
     * The item kinds offered by the Items command, passed to cache.collectMarked when the item
     * list is built.
     */
    private static final short[] battleItemKinds = new short[] { 0, 1, 2, 3, 4, 5 };

    public String mapId;
    private byte[] mapData;
    private int mapWidth, mapHeight;
    /**
     * While this queue is not empty, update shows its lines through state.sendCommand before any
     * turn runs. A non-empty queue at entry also selects 4.mid as the music.
     */
    public RingBuffer dialogQueue = new RingBuffer(20);
    /**
     * Once a side is wiped out, these lines are shown one per tick before finishBattle runs.
     */
    public RingBuffer endMessages = new RingBuffer(20);
    private RingBuffer units;
    /**
     * The live fighters on each side. update lowers a count as a fighter retreats or hides and
     * raises it when one comes back, and the battle ends when either count reaches zero.
     */
    private int enemyCount, heroCount;
    private Vector rootOptions,skillList,itemList,targetList;
    private MenuController commandMenu;
    /**
     * The height of the bottom HUD strip. It also keeps the phase 3 to 6 fill above the HUD and
     * places the command bar at 320 - 57 - 24 = 239.
     */
    private int barHeight;
    /**
     * Six x,y pairs grouped by team size. A side of n fighters uses the pairs starting at index
     * n*n - n: one fighter uses index 0, two use 2 and 4, and three use 6, 8 and 10.
     */
    private short[] heroSlots;
    private short[] enemySlots;
    /**
     * currentUnit is the hero whose command menu is open, or the actor while selectAction runs.
     * setActionMode clears it, so null while actionMode is 0 means no one is choosing yet.
     */
    private Fighter currentUnit;
    /**
     * The fighter whose action is being animated. It is set when a turn is handed out and cleared
     * when the battle ends.
     */
    private Fighter activeUnit;
    private boolean fled;
    private boolean battleEnded;
    /**
     * actionMode values: 0 idle or choosing, 1 attack, 2 skill, 3 item, 4 waiting for target
     * animations to finish. actionTarget holds the skill or item id, not a fighter.
     */
    private int actionMode;
    private int actionTarget;
    /**
     * messages holds one-line overlays, each shown for 10 ticks. battleLog feeds a box that shows
     * four lines at a time and blocks turns until it is empty.
     */
    private RingBuffer messages;
    private RingBuffer battleLog;
    private String overlayText;

    private Vector actionTargets;
    /**
     * The per-target outcome of the current action, kept in step with actionTargets: 0 miss, 1
     * normal hit, 2 enemy critical, 3 hero critical. It has four entries.
     */
    private int[] actionSlots;

    private String savedMusic;

    /**
     * The last menu choice for each party member (the row comes from indexOf) in each menu type,
     * used to restore the cursor. It is allocated as 4×4 at each battle start.
     */
    private int[][] actionMemory;

    /**
     * x,y pairs added to the map position on successive frames of phase 2. There are five pairs,
     * and the last one returns the map to rest.
     */
    private static byte[] shakeOffsets = new byte[] { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };

    /**
     * The current animation frame of the effect, five bytes per sprite entry, read by
     * paintEffects. effectKind and effectSide decide how those entries are positioned and layered.
     */
    private byte[] effectData;
    private int effectKind;
    private int effectSide;
    /**
     * The number of ticks left for the overlay line now showing.
     */
    private int messageTimer;
    /**
     * Counts up on every update and is zeroed by setActionMode. It drives the blinking cursor, the
     * low-HP bar and the log flag.
     */
    private int tick;
    /**
     * The frame index within the effect being played. It is reset once actionMode no longer has an
     * effect.
     */
    private int actionStep;
    private boolean musicPlaying;
    /**
     * While flashing is set, the map is not drawn. flashColor remembers which of phases 7 to 10
     * chose the background colour.
     */
    private boolean flashing;
    private int flashColor;

    /**
     * 0 shows all fighters, 1 hides activeUnit, and 2 hides every fighter on activeUnit's side.
     * Phases 11 and 12 toggle it.
     */
    private int selectMode;

    /**
     * 0 uses the command menu, 1 makes each hero turn attack the first live enemy, and 2 makes
     * each hero turn try to flee. Keys 6 and 8 toggle it.
     */
    private int menuState;
    /**
     * The step of the revive dialogue after a party wipe: 0 shows the notice, 1 asks the question,
     * 2 reads the answer.
     */
    private int recoverState;
    /**
     * The team sizes at battle start. Placement maths keeps using them while the live counts
     * change.
     */
    private int heroTotal, enemyTotal;
    /**
     * Indexed by fighterId, this gives the effect id of a hero's normal attack; the critical
     * attack uses the next id.
     */
    private int[] frameTable;
    /**
     * The names of the effect sprites loaded by loadEffects. clearEffects removes exactly these,
     * and loadImage returns only these.
     */
    private RingBuffer loadedEffects;
    /**
     * effectStarted is set once the current action's sprites are in place. effectPrepared is set
     * when selectAction already loaded an attack animation, so update does not load it again.
     */
    private boolean effectStarted;
    private boolean effectPrepared;

    /**
     * A delay counter for attacks, used in update and reset to 0 when the action finishes.
     */
    public int actionCount;

    public BattleScreen(GameCore core) {
        super(core);
        units = new RingBuffer(10);
        barHeight = 57;
        enemySlots = new short[] { 48, 166, 70, 133, 70, 195, 70, 131, 48, 166, 70, 197 };
        heroSlots = new short[] { 189, 166, 175, 133, 175, 195, 175, 131, 189, 166, 175, 197 };
        messages = new RingBuffer(30);
        battleLog = new RingBuffer(20);
        actionTargets = new Vector(4);
        actionSlots = new int[4];
        frameTable = new int[] { 0, 8, 6, 8, 4, 6, 4 };
        loadedEffects = new RingBuffer(12);
        rootOptions = new Vector();
        skillList = new Vector();
        itemList = new Vector();
        targetList = new Vector();
        // The four lists are root, skills, items and targets, in the order of the type numbers 0
        // to 3 that updateCommand reads from typeAt. Each short row belongs to the list at the
        // same position.
        commandMenu = new MenuController(new Vector[] { rootOptions, skillList, itemList, targetList },
                new short[][] { { 34, 4, 0, 1, 1, 4, 239 }, { 228, 4, 0, 1, 0, 6, 239 }, { 228, 4, 0, 1, 0, 6, 239 },
                        { 127, 3, 0, 1, 0, 45, 239 } });
        // The int given to each label matches the list numbers used elsewhere: attack 3 (targets),
        // magic 1 (skills), items 2 (items), and flee -1.
        Helpers.initList(rootOptions, new String[] { "攻击", "魔法", "物品", "逃跑" }, null,
                new int[] { 3, 1, 2, -1 });
        commandMenu.columns = 2;
    }

    /**
     * Called with true when the battle starts and false when it ends. Entering saves the playing
     * track, loads HUD and fighter sprites and the map, places the fighters and picks music.
     * Leaving frees the sprites and map, clears the queues and units, and restores the saved track
     * or stops the sound.
     */
    public final void setActive(boolean enter) {
        if (enter) {
            savedMusic = SoundManager.get().name;
            SoundManager.get().stop();
        }
        if (enter) {
            MenuController.state = 2;
            cache.loadSprite("/other/32.png", "statebars", 61, 6);
        } else {
            MenuController.state = 0;
            cache.removeSprite("statebars");
        }
        for (int i = 0; i < units.size; i++) {
            Fighter f = (Fighter) units.get(i);
            if (enter) {
                if (f.enemy) {
                    cache.loadSprite("/fighter.bin", f.spriteName, 2);
                } else {
                    cache.loadSprite("/fighter.bin", f.spriteName, 6);
                }
            } else {
                cache.removeSprite(f.spriteName);
            }
            System.gc();
        }
        if (enter) {
            // mapId must be a decimal string, or Integer.parseInt throws NumberFormatException.
            // The map is read into mapData before Helpers.clearMap releases the shared data.
            Helpers.loadMap("/mapdata.bin", Integer.parseInt(mapId));
            readMap(Helpers.mapTiles);
            Helpers.clearMap();
        } else {
            mapData = null;
            System.gc();
        }
        System.gc();

        if (enter) {
            state.battleCount++;
            // A fresh memory makes each battle's menus open at the first entry. Its four rows fit
            // a party of at most four.
            actionMemory = new int[4][4];
            setActionMode(0, 0);
            messages.clear();
            battleLog.clear();
            int e = 0;
            int h = 0;
            for (int i = 0; i < units.size; i++) {
                Fighter f = (Fighter) units.get(i);
                int pos;
                if (f.enemy) {
                    // Worked example for three enemies: pos = 9 - 3 + 2e gives 6, 8 and 10, with
                    // drawRow 0, 1 and 2 in the y order 131, 166, 197. With two enemies the second
                    // one skips to drawRow 2, and a lone fighter gets drawRow 1. paint draws rows
                    // -1 to 2 in order, so lower fighters overlap higher ones.
                    pos = enemyCount * enemyCount - enemyCount + 2 * e;
                    f.slot = e;
                    if (enemyCount == 2 && e == 1) {
                        e++;
                    }
                    f.drawRow = e++;
                    if (enemyCount == 1) {
                        f.drawRow = 1;
                    }
                    f.setPosition(enemySlots[pos], enemySlots[pos + 1]);
                    battleLog.offer(new StringBuffer().append(f.name).append("出现").toString());
                } else {
                    pos = heroCount * heroCount - heroCount + 2 * h;
                    f.slot = h;
                    if (heroCount == 2 && h == 1) {
                        h++;
                    }
                    f.drawRow = h++;
                    if (heroCount == 1) {
                        f.drawRow = 1;
                    }
                    f.setPosition(heroSlots[pos], heroSlots[pos + 1]);
                }
                // Each fighter starts with a full action gauge: column 4 of stat 10 is set to its
                // buffed stat 10.
                f.tickBuffs(true);
                f.setStat(10, 4, f.getBuffedStat(10), true);
            }
            battleLog.offer("进入战斗");
            flashing = false;
            enemyTotal = enemyCount;
            heroTotal = heroCount;
            menuState = 0;
        } else {
            dialogQueue.clear();
            endMessages.clear();
            units.clear();
            heroCount = 0;
            enemyCount = 0;
            fled = false;
            battleEnded = false;
        }
        System.gc();
        if (enter) {
            // battleType 1 plays 2.mid and leaves musicPlaying false. Otherwise 4.mid plays while
            // dialogue is queued, or 1.mid plays; musicPlaying is set so update switches to 1.mid
            // once dialogueQueue is empty.
            if (state.battleType == 1) {
                SoundManager.get().play("2.mid", -1);
                musicPlaying = false;
            } else if (dialogQueue.size > 0) {
                SoundManager.get().play("4.mid", -1);
                musicPlaying = true;
            } else {
                SoundManager.get().play("1.mid", -1);
                musicPlaying = true;
            }
        } else if (savedMusic != null) {
            SoundManager.get().play(savedMusic, -1);
        } else {
            SoundManager.get().stop();
        }
    }

    /**
     * Besides storing the mode, this clears currentUnit and tick, so a new mode also closes the
     * hero menu and restarts tick-based blinking.
     */
    private void setActionMode(int mode, int target) {
        actionMode = mode;
        actionTarget = target;
        currentUnit = null;
        tick = 0;
    }

    /**
     * Starting a phase restarts its frame counter, which the shake in paint reads.
     */
    private void setState(int s) {
        phase = s;
        frameCount = 0;
    }

    /**
     * Must be called before setActive(true), which places only the units already listed. index is
     * the unit's position in units, and selectAction uses it as a target id.
     */
    public final void addUnit(Fighter f) {
        f.index = units.size;
        if (f.enemy) {
            enemyCount++;
        } else {
            heroCount++;
        }
        f.ready = true;
        f.hidden = false;
        units.offer(f);
    }

    /**
     * Fills list with the non-hidden fighters of one side whose retreating flag equals retreating,
     * so fallen fighters can be listed for revive effects. Each listed fighter's mode is reset to
     * 0, which updateCommand later uses as a cursor value.
     */
    private void collectUnits(Vector list, boolean enemy, boolean retreating) {
        list.removeAllElements();
        for (int i = 0; i < units.size; i++) {
            Fighter f;
            if ((f = (Fighter) units.get(i)).enemy == enemy && f.retreating == retreating && !f.hidden) {
                f.mode = 0;
                list.addElement(f);
            }
        }
    }

    /**
     * Picks a random live fighter of one side. The number from Helpers.random(n) counts down over
     * the matching fighters in units order; with two live heroes, 1 returns the second. If fewer
     * fighters match than the count suggests, it throws RuntimeException.
     */
    private int findSlot(boolean enemy) {
        int n = enemy ? enemyCount : heroCount;
        int idx = Helpers.random(n);
        for (int i = 0; i < units.size; i++) {
            Fighter f;
            if ((f = (Fighter) units.get(i)).enemy == enemy && !f.hidden && !f.retreating) {
                if (idx == 0) {
                    return f.index;
                }
                idx--;
            }
        }
        throw new RuntimeException();
    }

    /**
     * The same filter as findSlot, but it returns the first match. Used when menuState 1 attacks
     * automatically.
     */
    private int findFirstSlot(boolean enemy) {
        for (int i = 0; i < units.size; i++) {
            Fighter f;
            if ((f = (Fighter) units.get(i)).enemy == enemy && !f.hidden && !f.retreating) {
                return f.index;
            }
        }
        throw new RuntimeException();
    }

    /**
     * Called once when a side is gone. It queues stage scripts and sets state.result, which is 1
     * only on victory. On victory it also writes rewards, level-ups and drops into battleLog.
     */
    private void finishBattle() {
        // The stage 4 script runs on flight, on victory, or on any outcome when battleMode is 0. A
        // defeat adds the stage 0 script, so a defeat in battleMode 0 runs both scripts.
        if (fled || heroCount > 0 || state.battleMode == 0) {
            state.runScript(new String[] { "stage", String.valueOf(4), "0" }, true);
        }
        if (!fled && heroCount == 0) {
            state.runScript(new String[] { "stage", String.valueOf(0), String.valueOf(2) }, true);
        }
        if (fled) {
            state.result = 0;
            battleLog.offer("逃离战斗");
        } else if (heroCount > 0) {
            state.result = 1;
            battleLog.offer("敌人全灭，战斗胜利");
            SoundManager.get().play("3.mid", 1);
            int exp = 0;
            int gold = 0;
            Stack drops = new Stack(20);
            // Rewards come from every enemy that is not hidden. Defeated enemies stay in units
            // flagged retreating and still count, while enemies that fled are hidden and give
            // nothing. rewards holds pairs of item id and percent: the pair {12, 30} drops item 12
            // when the roll is below 30.
            for (int i = 0; i < units.size; i++) {
                Fighter f;
                if ((f = (Fighter) units.get(i)).enemy && !f.hidden) {
                    exp += f.getStat(1, 0);
                    gold += f.getStat(18, 0);
                    for (int j = 0; f.rewards != null && j < f.rewards.length; j += 2) {
                        if (Helpers.random(100) < f.rewards[j + 1]) {
                            drops.push(f.rewards[j]);
                        }
                    }
                }
            }
            battleLog.offer(new StringBuffer().append("获得经验").append(exp).append("点").toString());
            // Each hero, fallen or not, receives the full experience total, not a share.
            for (int i = 0; i < units.size; i++) {
                Fighter f;
                if (!(f = (Fighter) units.get(i)).enemy) {
                    int level = f.getStat(0, 0) + 1;
                    int[] lvlData = GameConfig.levelTable[f.fighterId - 1];
                    // Each level row in lvlData holds 8 values after the leading first level. For
                    // example, lvlData[0] = 2 with 25 entries gives 3 rows and maxLevel = 2 - 1 +
                    // 3 = 4.
                    int maxLevel = lvlData[0] - 1 + (lvlData.length - 1) / 8;
                    if (f.getStat(0, 0) < maxLevel) {
                        f.setStat(1, 4, exp, false);
                    }
                    // At most one level is gained per battle. The leftover is the remainder
                    // against the old requirement, so 130 of 100 keeps 30. idx points at the new
                    // level's eight values: the next requirement, then stats 2 and 4, then stats 6
                    // to 10.
                    if (f.getStat(1, 4) >= f.getStat(1, 0)) {
                        int idx = (level - lvlData[0]) * 8 + 1;
                        f.setStat(0, 0, level, true);
                        f.setStat(1, 4, f.getStat(1, 4) % f.getStat(1, 0), true);
                        f.setStat(1, 0, lvlData[idx], true);
                        f.setStat(2, 0, lvlData[idx + 1], false);
                        f.setStat(4, 0, lvlData[idx + 2], false);
                        f.setStat(6, 0, lvlData[idx + 3], false);
                        f.setStat(7, 0, lvlData[idx + 4], false);
                        f.setStat(8, 0, lvlData[idx + 5], false);
                        f.setStat(9, 0, lvlData[idx + 6], false);
                        f.setStat(10, 0, lvlData[idx + 7], false);
                        // Column 3 of each stat is recomputed as (c0 + c1) * c2 / 100, so (100 +
                        // 20) * 110 / 100 = 132. Stats 3 and 5 are then filled to the new column 3
                        // of stats 2 and 4, and a fallen hero becomes active again.
                        for (int j = 2; j < f.combatStats.length; j++) {
                            f.combatStats[j][3] = (f.combatStats[j][0] + f.combatStats[j][1]) * f.combatStats[j][2] / 100;
                        }
                        f.setStat(3, 0, f.getStat(2, 3), true);
                        f.setStat(5, 0, f.getStat(4, 3), true);
                        f.retreating = false;
                        battleLog.offer(new StringBuffer().append(f.name).append("(等级提升").toString());
                        // learnTable is indexed by fighterId, while levelTable is indexed by
                        // fighterId - 1. Entries are pairs of level and skill id, and every pair
                        // that matches the new level is learned.
                        short[] learnData = GameConfig.learnTable[f.fighterId];
                        int newLevel = f.getStat(0, 0);
                        for (int j = 0; j < learnData.length; j += 2) {
                            if (learnData[j] == newLevel) {
                                Item skill = cache.getItem(learnData[j + 1]);
                                state.learnSkill(f.fighterId, true, skill.id);
                                battleLog.offer(new StringBuffer().append("习得(").append(skill.name).toString());
                            }
                        }
                    }
                }
            }
            state.gold += gold;
            battleLog.offer(new StringBuffer().append("获得金币").append(gold).append("枚").toString());
            // An item whose count is already above 8 is logged as capped instead of being added.
            for (int i = 0; i < drops.size; i++) {
                Item item = cache.getItem(drops.get(i));
                battleLog.offer(new StringBuffer().append("获得(").append(item.name).toString());
                if (item.count > 8) {
                    battleLog.offer("已达该物品上限");
                } else {
                    cache.adjustMark(item.id, 1);
                }
            }
        } else {
            state.result = 0;
            battleLog.offer("我方全灭，战斗失败");
        }
    }

    /**
     * Finds the fighter's position in the party list state.fighters, comparing by identity. The
     * result indexes actionMemory. The HUD places its columns by the same order.
     */
    private int indexOf(Fighter f) {
        for (int i = 0; i < state.fighters.size(); i++) {
            if (state.fighters.elementAt(i) == f) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Processes one tick of hero command input once state.ready is set. With menuState 0 it reacts
     * to the menu's current list and row. menuState 1 attacks the first live enemy, and menuState
     * 2 tries to flee when fleeing is allowed.
     */
    private void updateCommand() {
        if (state.ready.isSet()) {
            if (menuState == 0) {
                if (commandMenu.cursor == 0) {
                    commandMenu.lock = true;
                } else {
                    commandMenu.lock = false;
                }
                // row is the menu's current type from currentType, and the branches below act only
                // when it is 2 or 3. type is the list that the highlighted row belongs to (0 root,
                // 1 skills, 2 items, 3 targets), and idx is that row's value.
                int row = commandMenu.currentType();
                int menuRow = commandMenu.cursor;
                int type = commandMenu.typeAt(menuRow);
                int idx = commandMenu.valueAt(menuRow);
                Object data = commandMenu.itemAt(menuRow);
                Fighter unit = currentUnit;
                switch (type) {
                case 0:
                    if (row == 2) {
                        // idx follows the root labels: 0 attack, 1 magic, 2 items, 3 flee.
                        switch (idx) {
                        case 0:
                            collectUnits(targetList, true, false);
                            break;
                        case 1:
                            if (currentUnit.skillsArr.length < 1) {
                                commandMenu.nextState = 1;
                            } else {
                                cache.collectItems(currentUnit.skillsArr, skillList, 3);
                                for (int i = 0; i < skillList.size(); i++) {
                                    Item skill = cache.getItem(((IntKey) skillList.elementAt(i)).value);
                                    // A skill whose cost in effects[2] is higher than the hero's
                                    // current stat 5 gets flag -1. The cursor logic below also
                                    // treats -1 as 0.
                                    if (skill.effects[2] > currentUnit.getStat(5, 0)) {
                                        skill.flag = -1;
                                    }
                                }
                            }
                            break;
                        case 2:
                            cache.collectMarked(battleItemKinds, itemList, 3);
                            break;
                        case 3:
                            // Fleeing is possible only in battleType 1. A roll below buffed stat
                            // 13 sets fled and zeroes heroCount, so the next turn check ends the
                            // battle. Success or not, clearing currentUnit spends the turn.
                            if (state.battleType == 1) {
                                if (Helpers.random(100) < currentUnit.getBuffedStat(13)) {
                                    fled = true;
                                    heroCount = 0;
                                } else {
                                    messages.offer("逃跑失败");
                                }
                                currentUnit = null;
                            }
                            break;
                        }
                    }
                    break;
                case 1:
                case 2:
                    if (row == 2) {
                        Item item = (Item) data;
                        // Skill kinds are offset by 20 so they share item target codes. A code
                        // above 3 targets enemies, 2 or 3 targets fallen allies, and an odd code
                        // targets the whole group; skill kind 25, for example, gives 5, meaning
                        // all enemies.
                        int targetType = type == 1 ? item.kind - 20 : item.kind;
                        collectUnits(targetList, targetType > 3, targetType == 2 || targetType == 3);
                        commandMenu.setEnabled(commandMenu.cursor + 1, (item.kind % 2) > 0);
                        if (targetList.size() < 1) {
                            commandMenu.nextState = 1;
                        }
                    }
                    break;
                case 3:
                    if (row == 2) {
                        int targetKind;
                        // valueAt(0) is the chosen root command. 0 attacks the picked fighter,
                        // while 1 (skill) and 2 (item) become modes 2 and 3.
                        if ((targetKind = commandMenu.valueAt(0)) == 0) {
                            selectAction(1, ((Fighter) data).index, false, 0);
                        }
                        if (targetKind > 0) {
                            Item item = (Item) commandMenu.itemAt(menuRow - 1);
                            int targetType = targetKind == 1 ? item.kind - 20 : item.kind;
                            int targetIdx = ((Fighter) data).index;
                            // For odd codes the picked fighter is replaced by -1 (the caster's
                            // side) or -2 (the other side), the group ids that selectAction reads.
                            if (targetType % 2 == 1) {
                                targetIdx = targetType > 3 ? -2 : -1;
                            }
                            selectAction(targetKind + 1, targetIdx, targetType == 2 || targetType == 3, item.id);
                        }
                    }
                    break;
                }
                if (row != 0) {
                    // the unit captured before the switch; selecting an action clears currentUnit
                    int mIdx = indexOf(unit);
                    if (row == 2) {
                        // When the highlighted value differs from the one remembered for this hero
                        // and list, the memory is updated and the next list opens at cursorVal.
                        // Coming back to the same choice reopens the list at its remembered entry.
                        int cursorVal;
                        if ((cursorVal = data instanceof Item ? ((Item) data).flag : ((Fighter) data).mode) < 0) {
                            cursorVal = 0;
                        }
                        if (actionMemory[mIdx][type] != idx) {
                            actionMemory[mIdx][type] = idx;
                            commandMenu.setCursor(cursorVal, 0);
                        } else {
                            commandMenu.setCursor(cursorVal, actionMemory[mIdx][cursorVal]);
                        }
                    }
                    if (row == 3) {
                        actionMemory[mIdx][type] = idx;
                        return;
                    }
                }
            } else if (menuState == 1) {
                selectAction(1, findFirstSlot(true), false, 0);
            } else if (state.battleType == 1) {
                if (Helpers.random(100) < currentUnit.getBuffedStat(13)) {
                    fled = true;
                    heroCount = 0;
                } else {
                    messages.offer("逃跑失败");
                }
                currentUnit = null;
            }
        }
    }

    /**
     * Chooses an enemy's action from its skillsArr script, stepping actionIndex through it in a
     * cycle. In battleType 1 the enemy may first flee with the chance given by its buffed stat 13.
     * An entry of -1 also makes it flee.
     */
    private void enemyAct(Fighter unit) {
        if (state.battleType == 1 && Helpers.random(100) < unit.getBuffedStat(13)) {
            unit.hidden = true;
            messages.offer(new StringBuffer().append(unit.name).append("逃走了").toString());
        } else {
            short skillId;
            int mode;
            int targetIdx;
            if ((skillId = unit.skillsArr[unit.actionIndex]) < 0) {
                if (skillId == -1) {
                    unit.hidden = true;
                    messages.offer(new StringBuffer().append(unit.name).append("逃走了").toString());
                    return;
                }
                // a negative entry picks one of the following -skillId entries at random
                int offset;
                // Worked example: skillsArr {0, -2, 5, 7} at actionIndex 1 picks index 2 or 3 and
                // moves actionIndex to 3. The step below then wraps it round to 0.
                int randIdx = unit.actionIndex + Helpers.random(offset = -skillId) + 1;
                unit.actionIndex += offset;
                skillId = unit.skillsArr[randIdx];
            }
            // Id 0 is a plain attack. If the enemy cannot pay a skill's effects[2] cost from stat
            // 5, it attacks a random hero instead.
            mode = skillId == 0 ? 1 : 2;
            targetIdx = findSlot(false);
            if (mode == 2) {
                Item skill;
                if ((skill = cache.getItem(skillId)).effects[2] <= unit.getStat(5, 0)) {
                    // Kinds 20 and 21 target the enemy's own side: even picks one random ally, odd
                    // picks all (-1). Kind 22 and above target heroes: even picks one random hero,
                    // odd picks all (-2).
                    if (skill.kind < 22) {
                        targetIdx = skill.kind % 2 == 0 ? findSlot(true) : -1;
                    } else {
                        targetIdx = skill.kind % 2 == 0 ? findSlot(false) : -2;
                    }
                } else {
                    mode = 1;
                }
            }
            unit.actionIndex = ++unit.actionIndex % unit.skillsArr.length;
            currentUnit = unit;
            selectAction(mode, targetIdx, false, skillId);
        }
    }

    /**
     * Commits currentUnit's action. It collects actionTargets, rolls each attack target's outcome
     * into actionSlots, and sets the actor's posX2/posY2. It then calls setActionMode(mode,
     * skillId), which clears currentUnit. currentUnit must be set, and mode 1 needs at least one
     * target.
     */
    private void selectAction(int mode, int targetIdx, boolean includeRetreated, int skillId) {
        selectMode = 0;
        actionTargets.removeAllElements();
        Item skill = cache.getItem(skillId);
        switch (mode) {
        case 1:
            break;
        case 2:
            messages.offer(skill.name);
            break;
        case 3:
            messages.offer(skill.name);
            break;
        }

        for (int i = 0; i < units.size; i++) {
            Fighter f = (Fighter) units.get(i);
            // -1 keeps fighters on currentUnit's side, -2 keeps the other side, and any other
            // value keeps only the fighter with that index. retreating must equal
            // includeRetreated, so revive effects reach only fallen fighters. Hidden fighters are
            // always skipped.
            if (!(targetIdx == -1 && currentUnit.enemy == f.enemy || targetIdx == -2 && currentUnit.enemy != f.enemy
                    || targetIdx == f.index) || f.retreating != includeRetreated || f.hidden) {
                continue;
            }
            actionTargets.addElement(f);
            int last = actionTargets.size() - 1;
            if (mode == 1) {
                // The attack hits when the roll exceeds the target's buffed stat 12; with 10,
                // rolls above 10 hit. A roll below the attacker's buffed stat 11 then makes it
                // critical. A miss starts the target's action 3.
                if (Helpers.random(100) > f.getBuffedStat(12)) {
                    if (Helpers.random(100) < currentUnit.getBuffedStat(11)) {
                        actionSlots[last] = currentUnit.enemy ? 2 : 3;
                    } else {
                        actionSlots[last] = 1;
                    }
                    // The hit animation is loaded here, so update can start it without a load.
                    // Criticals use the next effect id: 3 instead of 2 for enemies, and base + 1
                    // for heroes.
                    int hidx = actionSlots[0] < 2 ? 1 : 0;
                    int fId;
                    if (currentUnit.enemy) {
                        fId = hidx != 0 ? 2 : 3;
                    } else {
                        int base = frameTable[currentUnit.fighterId];
                        fId = hidx != 0 ? base : base + 1;
                    }
                    if (!effectPrepared) {
                        loadEffects(fId);
                        effectPrepared = true;
                    }
                } else {
                    actionSlots[last] = 0;
                    f.startAction(3);
                }
            } else {
                // Skills and items never miss, so every target gets 1.
                actionSlots[last] = 1;
            }
        }

        currentUnit.drawMode = mode;
        // For an attack, a hero gets posX2 36 px right of the first target's enemy slot, and an
        // enemy gets 18 px right of its own slot. For skills and items, the caster keeps its own
        // slot. The slot maths uses enemyTotal and heroTotal, as in setActive.
        if (mode == 1) {
            Fighter first = (Fighter) actionTargets.elementAt(0);
            if (currentUnit.enemy) {
                int pos = enemyTotal * enemyTotal - enemyTotal + 2 * currentUnit.slot;
                currentUnit.posX2 = enemySlots[pos] + 18;
                currentUnit.posY2 = enemySlots[pos + 1] + 0;
            } else {
                int pos = enemyTotal * enemyTotal - enemyTotal + 2 * first.slot;
                currentUnit.posX2 = enemySlots[pos] + 36;
                currentUnit.posY2 = enemySlots[pos + 1] + 0;
            }
        } else if (currentUnit.enemy) {
            int pos = enemyTotal * enemyTotal - enemyTotal + 2 * currentUnit.slot;
            currentUnit.posX2 = enemySlots[pos] + 18;
            currentUnit.posY2 = enemySlots[pos + 1] + 0;
        } else {
            int pos = heroTotal * heroTotal - heroTotal + 2 * currentUnit.slot;
            currentUnit.posX2 = heroSlots[pos];
            currentUnit.posY2 = heroSlots[pos + 1];
        }
        setActionMode(mode, skillId);
    }

    /**
     * Advances the battle by one tick. Keys 6 and 8 switch the automatic modes only while the log
     * and the dialogue are empty. Everything else waits while an overlay shows or state.ready is
     * unset. After that come dialogue, then log paging, then either a new turn or the next step of
     * the running action.
     */
    public final void update() {
        tick++;
        if (battleLog.size == 0 && dialogQueue.size == 0) {
            if (KeyState.isKeyDown(6)) {
                KeyState.clearKeys();
                menuState = menuState == 0 ? 1 : 0;
            }
            if (KeyState.isKeyDown(8)) {
                KeyState.clearKeys();
                menuState = menuState == 0 ? 2 : 0;
            }
        }

        // Only one overlay line shows at a time, for 10 ticks, and nothing else advances during
        // those ticks.
        if (messages.size > 0 && messageTimer == 0) {
            messageTimer = 10;
            overlayText = (String) messages.poll();
        }
        if (messageTimer > 0) {
            if (--messageTimer == 0) {
                overlayText = null;
            }
        } else if (state.ready.isSet()) {
            if (battleLog.size == 0 && dialogQueue.size > 0) {
                state.sendCommand(-1, 0, (String) dialogQueue.poll(), null, false);
            } else {
                // Switches to 1.mid once the opening dialogue is finished.
                if (musicPlaying && dialogQueue.size == 0) {
                    musicPlaying = false;
                    SoundManager.get().play("1.mid", -1);
                }

                if (battleLog.size > 0) {
                    if (KeyState.isKeyDown(4)) {
                        KeyState.clearKeys();
                        // Key 4 drops up to four lines, one page of the box.
                        for (int i = 0; i < 4 && battleLog.size > 0; i++) {
                            battleLog.poll();
                        }
                    }
                } else if (battleEnded && battleLog.size == 0) {
                    state.battleCount--;
                } else if (currentUnit == null && actionMode == 0) {
                    // Brings the counts in line with the flags. A counted (ready) fighter that has
                    // retreated or hidden leaves its side's count, and a fallen fighter brought
                    // back by a level-up or an effect rejoins it.
                    for (int z = 0; z < units.size; z++) {
                        Fighter unit;
                        if ((unit = (Fighter) units.get(z)).ready
                                && (unit.retreating || unit.hidden)) {
                            unit.ready = false;
                            if (unit.enemy) {
                                unit.active = false;
                                enemyCount--;
                            } else {
                                heroCount--;
                            }
                        }
                        if (!unit.retreating && !unit.ready && !unit.hidden) {
                            unit.ready = true;
                            if (unit.enemy) {
                                unit.active = true;
                                enemyCount++;
                            } else {
                                heroCount++;
                            }
                        }
                    }

                    if (enemyCount <= 0 || heroCount <= 0) {
                        // A revive is offered only when GameConfig.recoveryEnabled is set, the
                        // party was wiped without fleeing, and battleMode is 1. Each step returns
                        // so its message box shows before the next tick.
                        if (GameConfig.recoveryEnabled && heroCount == 0 && !fled && state.battleMode == 1) {
                            if (recoverState == 0) {
                                recoverState = 1;
                                if (!GameConfig.urlA.equals("")) {
                                    state.sendCommand(-1, 0, "队伍全灭。可就地复活，体力法力全满。", null, false);
                                } else {
                                    state.sendCommand(-1, 0, "队伍全灭。可就地复活，体力法力全满。", null, false);
                                }
                                return;
                            }
                            if (recoverState == 1) {
                                recoverState = 2;
                                state.sendCommand(-1, 0, "是否复活？", "复活|取消", false);
                                return;
                            }
                            if (recoverState == 2) {
                                recoverState = 0;
                                if (state.choice == 0) {
                                    String url;
                                    String key;
                                    if (!GameConfig.urlA.equals("")) {
                                        url = GameConfig.urlA;
                                        key = GameConfig.keyA;
                                    } else {
                                        url = GameConfig.urlB;
                                        key = GameConfig.keyB;
                                    }
                                    // The key is the configured key plus the optional parts, then
                                    // "I" and the first character of the MIDlet-Version property.
                                    // When Codec.check accepts the url and key, the first party
                                    // member uses GameConfig.startStage as an item on all fallen
                                    // allies.
                                    if (GameConfig.hasSuffix) {
                                        key = new StringBuffer().append(key).append(GameConfig.suffixValue).toString();
                                    }
                                    if (GameConfig.hasIndex) {
                                        key = new StringBuffer().append(key).append("I").append(GameConfig.indexValue).toString();
                                    }
                                    if (GameConfig.hasExtra) {
                                        key = new StringBuffer().append(key).append("I1").toString();
                                    }
                                    String ver = GameMIDlet.getProperty("MIDlet-Version");
                                    if (Codec.check(url, new StringBuffer().append(key).append("I").append(ver.substring(0, 1)).toString())) {
                                        currentUnit = (Fighter) state.fighters.elementAt(0);
                                        menuState = 0;
                                        selectAction(3, -1, true, GameConfig.startStage);
                                        return;
                                    }
                                }
                            }
                        }
                        // endMessages are shown one per tick first. finishBattle then runs once,
                        // guarded by battleEnded.
                        if (!battleEnded) {
                            if (endMessages.size > 0) {
                                state.sendCommand(-1, 0, (String) endMessages.poll(), null, false);
                            } else {
                                battleEnded = true;
                                finishBattle();
                                activeUnit = null;
                            }
                            return;
                        }
                    } else {
                        Fighter next;
                        // pick the fighter with the highest action gauge; refill all gauges when none has any left
                        while (true) {
                            next = (Fighter) units.get(0);
                            for (int z = 1; z < units.size; z++) {
                                Fighter candidate;
                                if (!(candidate = (Fighter) units.get(z)).retreating && !candidate.hidden) {
                                    // Ties keep the earlier fighter. With gauges 12, 8 and 8, the
                                    // first fighter acts, then the second, then the third, and
                                    // then all gauges refill.
                                    if (candidate.getStat(10, 4) > next.getStat(10, 4)
                                            || next.retreating || next.hidden) {
                                        next = candidate;
                                    }
                                }
                            }
                            if (next.getStat(10, 4) != 0) {
                                break;
                            }
                            for (int z = 0; z < units.size; z++) {
                                Fighter u;
                                (u = (Fighter) units.get(z)).setStat(10, 4, u.getBuffedStat(10), true);
                                u.tickBuffs(false);
                            }
                        }
                        // The actor's gauge is emptied so it waits for the next refill. An enemy
                        // acts at once, and a hero gets the menu at its remembered root entry.
                        next.setStat(10, 4, 0, true);
                        if (next.enemy) {
                            enemyAct(next);
                        } else {
                            currentUnit = next;
                            commandMenu.reset();
                            commandMenu.setCursor(0, actionMemory[indexOf(currentUnit)][0]);
                        }
                        activeUnit = next;
                    }
                } else {
                    // Runs while a mode is active or a hero is choosing. effectId is the animation
                    // for the mode: 1 for a miss, the hit or critical animation for an attack, or
                    // effects[1] of the skill or item. Mode 4 has no animation.
                    int effectId = 0;
                    boolean drawingDone = true;
                    switch (actionMode) {
                    case 0:
                        if (currentUnit != null) {
                            updateCommand();
                        }
                        break;
                    case 1:
                        if (actionCount == 0) {
                            actionCount = 1;
                            activeUnit.spinTicks = 0;
                        }
                        if (actionSlots[0] == 0) {
                            effectId = 1;
                        } else {
                            int hidx = actionSlots[0] < 2 ? 1 : 0;
                            if (activeUnit.enemy) {
                                effectId = hidx != 0 ? 2 : 3;
                            } else {
                                int base = frameTable[activeUnit.fighterId];
                                effectId = hidx != 0 ? base : base + 1;
                            }
                        }
                        break;
                    case 2:
                        Item skill = cache.getItem(actionTarget);
                        effectId = skill.effects[1];
                        break;
                    case 3:
                        Item skill2 = cache.getItem(actionTarget);
                        effectId = skill2.effects[1];
                        break;
                    }
                    if (effectId != 0) {
                        // Attack frames start only once actionCount reaches 5, on the fourth tick
                        // (1 is set, then 2, 3, 4, 5). One frame plays per tick. After the last
                        // frame the result is applied once, the actor gets knockback 5, and mode 4
                        // begins.
                        if (actionMode != 1 || ++actionCount >= 5) {
                            if (actionStep >= cache.getFrameCount(effectId)) {
                                switch (actionMode) {
                                case 1:
                                    if (actionSlots[0] > 0) {
                                        applyAttack();
                                    }
                                    break;
                                case 2:
                                    applyAreaSpell();
                                    break;
                                case 3:
                                    useItem();
                                    break;
                                }
                                activeUnit.knockback = 5;
                                activeUnit.drawMode = 0;
                                setActionMode(4, 0);
                            } else {
                                effectKind = cache.getFrameId(effectId);
                                effectSide = cache.getFrameFlag(effectId);
                                effectData = cache.getFrameData(effectId, actionStep);
                                // positive values start a screen phase, negative ones an action on every target
                                int eidx;
                                if ((eidx = cache.getFrameValue(effectId, actionStep)) > 0) {
                                    setState(eidx);
                                }
                                if (eidx < 0) {
                                    for (int ii = 0; ii < actionTargets.size(); ii++) {
                                        Fighter u;
                                        (u = (Fighter) actionTargets.elementAt(ii)).startAction(-eidx);
                                    }
                                }
                            }
                            drawingDone = false;
                            actionStep++;
                        }

                        // Loads the effect's sprites once per action, unless selectAction already
                        // did.
                        if (!effectStarted) {
                            if (!effectPrepared) {
                                loadEffects(effectId);
                            }
                            effectPrepared = false;
                            effectStarted = true;
                        }
                    } else {
                        // With no effect running (mode 4, or idle), the frame state resets for the
                        // next action.
                        effectStarted = false;
                        actionStep = 0;
                    }

                    // Any target whose action animation is still running keeps the action open.
                    for (int ii = 0; ii < actionTargets.size(); ii++) {
                        if (!((Fighter) actionTargets.elementAt(ii)).stepAction()) {
                            drawingDone = false;
                        }
                    }
                    // Only after every animation has finished, a target with stat 3 at 0 is
                    // flagged retreating and announced. The next idle tick then removes it from
                    // the counts.
                    if (actionMode == 4 && drawingDone) {
                        for (int h = 0; h < actionTargets.size(); h++) {
                            Fighter target = (Fighter) actionTargets.elementAt(h);
                            target.spinTicks = 0;
                            target.deltaHP = 0;
                            if (target.getStat(3, 0) == 0) {
                                target.retreating = true;
                                target.active = false;
                                if (target.enemy) {
                                    messages.offer(new StringBuffer().append(target.name).append("被消灭了").toString());
                                } else {
                                    messages.offer(new StringBuffer().append(target.name).append("无法战斗").toString());
                                }
                            }
                        }
                        setState(0);
                        setActionMode(0, 0);
                        actionCount = 0;
                    }
                }
            }
        }
    }

    /**
     * Affects only the first target and passes actionSlots[0] (1 normal, 2 or 3 critical) to
     * attackFighter. It is not called for a miss.
     */
    private void applyAttack() {
        Fighter target;
        (target = (Fighter) actionTargets.elementAt(0)).attackFighter(activeUnit, actionSlots[0]);
        target.startAction(4);
    }

    /**
     * Applies the skill to every target, then charges its effects[2] cost once by passing the
     * negative value for the caster's stat 5.
     */
    private void applyAreaSpell() {
        Item skill = cache.getItem(actionTarget);
        for (int i = 0; i < actionTargets.size(); i++) {
            Fighter target;
            (target = (Fighter) actionTargets.elementAt(i)).applySkill(activeUnit, skill);
            target.startAction(4);
        }
        activeUnit.setStat(5, 0, -skill.effects[2], false);
    }

    /**
     * Applies the item to every target but consumes only one, through adjustMark(-1).
     */
    private void useItem() {
        Item item = cache.getItem(actionTarget);
        for (int i = 0; i < actionTargets.size(); i++) {
            Fighter target;
            (target = (Fighter) actionTargets.elementAt(i)).applyEffect(item);
            target.startAction(4);
        }
        cache.adjustMark(item.id, -1);
    }

    /**
     * Draws one 78 px column per party member from x = 10: portrait, HP bar and number, then a
     * second bar and number. HP below 30% swaps between drawHpBar and drawBar every four ticks; 29
     * of 100 gives 29 < 30, so it blinks.
     */
    private void paintHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        MenuController.drawBox(g, 4, 320 - barHeight + 2, 232, barHeight - 5, 0);
        Sprite fightFont = cache.getSprite("fightnums");
        Sprite barUnit = cache.getSprite("statebars");
        for (int i = 0; i < state.fighters.size(); i++) {
            int x = 10 + i * 78;
            Fighter fighter = (Fighter) state.fighters.elementAt(i);
            Sprite portrait = PortraitLoader.get(fighter.fighterId + 20);
            portrait.draw(g, x - 1, 266);
            cache.getSprite("barback").draw(g, x - 1, 303);
            barUnit.draw(g, 0, x, 304);
            int curHp = fighter.getStat(3, 0);
            int maxHp = fighter.getStat(2, 3);
            if (curHp > 0) {
                if (curHp * 100 / maxHp < 30 && tick / 4 % 2 == 1) {
                    Helpers.drawHpBar(fighter, g, x + 12, 305, 47, 1);
                } else {
                    Helpers.drawBar(fighter, true, g, x + 12, 305, 47, 1);
                }
            }
            Helpers.drawStatNumber(fighter, true, true, g, fightFont, x + 45, 301);
            barUnit.draw(g, 1, x + 5, 310);
            Helpers.drawBar(fighter, false, g, x + 17, 311, 47, 1);
            Helpers.drawStatNumber(fighter, false, true, g, fightFont, x + 45 + 5, 307);
        }
        MenuController.drawBoxEdge(g, 4, 265, 232, 52, 0, 2);
    }

    /**
     * Draws the entries of the current frame whose layer byte equals idx, last entry first. With
     * effectSide 0, kind 0 anchors at the first target plus its posX2/posY2, raised by half its
     * sprite height, and other kinds use screen coordinates. Otherwise kind 0 uses posX2/posY2, or
     * posX/posY while both are 0, and other kinds use (87,155) or (150,155) by the first target's
     * side.
     */
    private void paintEffects(Graphics g, int idx) {
        if (effectData == null) {
            return;
        }
        // five bytes per entry: effect sprite, frame, x, y, layer
        for (int i = effectData.length / 5 - 1; i >= 0; i--) {
            if (effectData[i * 5 + 4] == idx) {
                Fighter ref = (Fighter) actionTargets.elementAt(0);
                int base = i * 5;
                int ex = effectData[base + 2];
                int ey = effectData[base + 3] + 6;
                if (effectSide == 0) {
                    Sprite ss = cache.getSprite(ref.spriteName);
                    if (effectKind == 0) {
                        ex += ref.posX + ref.posX2;
                        ey += ref.posY + ref.posY2 - ss.getHeight() / 2;
                    } else {
                        ex += 0;
                        ey += 0;
                    }
                } else if (effectKind == 0) {
                    if (ref.posX2 == 0 && ref.posY2 == 0) {
                        ex += ref.posX;
                        ey += ref.posY;
                    } else {
                        ex += ref.posX2;
                        ey += ref.posY2;
                    }
                } else if (ref.enemy) {
                    ex += 87;
                    ey += 155;
                } else {
                    ex += 150;
                    ey += 155;
                }
                Sprite effectSprite;
                // A sprite not listed in loadedEffects comes back null and is skipped.
                if ((effectSprite = loadImage(effectData[base])) != null) {
                    effectSprite.draw(g, effectData[base + 1], ex, ey);
                }
            }
        }
    }

    /**
     * Draws one row of one side, last unit first. selectMode 2 hides activeUnit's side and
     * selectMode 1 hides activeUnit. The hero choosing a command gets a blinking cursor centred
     * above it.
     */
    private void paintUnits(Graphics g, int idx, boolean enemies) {
        for (int i = units.size - 1; i >= 0; i--) {
            Fighter fi;
            if ((fi = (Fighter) units.get(i)).drawRow == idx && (selectMode < 2 || activeUnit.enemy != fi.enemy)
                    && (selectMode != 1 || fi != activeUnit)) {
                if (fi.enemy) {
                    if (!enemies) {
                        continue;
                    }
                } else {
                    if (enemies) {
                        continue;
                    }
                    if (fi == currentUnit) {
                        Sprite si = cache.getSprite("cursor1");
                        int offset = si.getWidth() / 2;
                        si.draw(g, tick / 4 % 2, fi.posX + fi.offsetX - offset, fi.posY - si.getHeight() / 2 + 4);
                    }
                }
                fi.draw(g);
            }
        }
    }

    /**
     * Handles one-shot phases first, then fills the background and draws the map, shaken during
     * phase 2. Next it draws rows -1 to 2 of enemies, heroes and effects, then the HUD, command
     * bar, overlay, log and menu. Last comes the phase 3 to 6 fill.
     */
    public final void paint(Graphics g) {
        // Phases 7 to 10 toggle flashing and set the background: 7 black, 8 white, 9 red, 10 blue.
        if (phase == 7 || phase == 10 || phase == 8 || phase == 9) {
            flashing = !flashing;
            flashColor = phase;
            setState(0);
        }
        if (phase == 11 || phase == 12) {
            selectMode = selectMode > 0 ? 0 : (phase == 11 ? 1 : 2);
            setState(0);
        }
        g.setClip(0, 0, 240, 320);
        switch (flashColor) {
        case 7:
            g.setColor(0);
            break;
        case 8:
            g.setColor(16777215);
            break;
        case 9:
            g.setColor(16711680);
            break;
        case 10:
            g.setColor(255);
            break;
        default:
            break;
        }
        g.fillRect(0, 0, 240, 320);

        if (!flashing) {
            if (phase == 2) {
                // Phase 2 lasts five frames, one offset pair each. On the frame it ends, the
                // normal map draw below runs instead.
                if (frameCount * 2 >= shakeOffsets.length) {
                    setState(0);
                } else {
                    paintMap(g, shakeOffsets[frameCount * 2], shakeOffsets[frameCount * 2 + 1]);
                }
            }
            if (phase != 2) {
                paintMap(g, 0, 0);
            }
        }

        for (int i = 0; i < 4; i++) {
            paintUnits(g, i - 1, true);
            paintUnits(g, i - 1, false);
            if (actionMode != 0) {
                Fighter fi = (Fighter) actionTargets.elementAt(0);
                // With effectKind 0, effect layer L draws at i = L + drawRow, after the units of
                // row L + drawRow - 1. Layer 0 therefore sits under the first target's row and
                // layer 1 over it.
                if (effectKind == 0) {
                    paintEffects(g, i - fi.drawRow);
                } else {
                    paintEffects(g, i);
                }
            }
        }

        paintHud(g);
        g.setClip(0, 0, 240, 320);
        if (currentUnit != null) {
            paintMenu(g, true);
        } else {
            paintMenu(g, false);
        }

        g.setClip(0, 0, 240, 320);
        if (overlayText != null) {
            MenuController.drawBox(g, 4, 2, 224 + 8, 21, 0);
            Helpers.drawText(overlayText, 232, 0, 1, g, (240 - Helpers.textWidth(overlayText)) / 2, 4);
            MenuController.drawBoxEdge(g, 4, 2, 224 + 8, 21, 0, 0);
        }

        if (battleLog.size > 0) {
            MenuController.drawBox(g, 4, 236, 232, 80 + 1, 0);
            g.setColor(16777215);
            for (int i = 0; i < 4 && i < battleLog.size; i++) {
                Helpers.drawText((String) battleLog.get(i), 232, 0, 1, g, 10, 240 + i * 19);
            }
            MenuController.drawBoxEdge(g, 4, 236, 232, 80 + 1, 0, 0);
            cache.getSprite("flag").draw(g, 115, 308 + tick % 4);
        }
        if (currentUnit != null) {
            commandMenu.paint(this, g);
        }
        int mode1 = 0;
        int mode2 = 0;
        // Phases 3 to 6 fill black, white, red or blue, clipped above the HUD, for one frame.
        switch (phase) {
        case 3:
            mode1 = 1;
            mode2 = 0;
            break;
        case 4:
            mode1 = 1;
            mode2 = 16777215;
            break;
        case 5:
            mode1 = 1;
            mode2 = 16711680;
            break;
        case 6:
            mode1 = 1;
            mode2 = 255;
            break;
        }
        if (mode1 != 0) {
            g.setColor(mode2);
            g.setClip(0, 0, 240, 320 - barHeight);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            setState(0);
        }
        frameCount++;
    }

    /**
     * flag 0 redraws the command bar. For skill and item lists, it shows the description of row
     * flag and returns false. For the target list, it draws pointers beside the selected target,
     * or beside all of them for a group row, and for enemies a name box with HP bars.
     */
    public final boolean paintState(Graphics g, int flag) {
        int menuRow = commandMenu.cursor;
        int type = commandMenu.typeAt(menuRow);
        if (flag == 0) {
            paintMenu(g, true);
            return true;
        }
        if (type == 1 || type == 2) {
            Item item;
            if ((item = (Item) commandMenu.itemAt(flag)) != null) {
                MenuController.drawBox(g, 4, 2, 224 + 8, 21, 0);
                Helpers.drawText(item.description, 224, 0, 1, g, 8, 4);
                MenuController.drawBoxEdge(g, 4, 2, 224 + 8, 21, 0, 0);
            }
            return false;
        }
        if (type == 3) {
            Fighter unit;
            if ((unit = (Fighter) commandMenu.itemAt(menuRow)) != null) {
                Sprite cursor = cache.getSprite("cursor");
                int targetIdx = commandMenu.valueAt(menuRow);
                for (int i = 0; i < targetList.size(); i++) {
                    Fighter target = (Fighter) targetList.elementAt(i);
                    if (commandMenu.isGroup(menuRow) || i == targetIdx) {
                        Sprite portrait = cache.getSprite(target.spriteName);
                        // The pointer bobs by tick/2 % 4 px. For enemy targets it sits to their
                        // right; for heroes it sits to their left.
                        int x = unit.enemy ? target.posX + portrait.getWidth() / 2 + tick / 2 % 4
                                : target.posX - 24 - cursor.getWidth() - tick / 2 % 4;
                        int y = target.posY - portrait.getHeight() / 2;
                        cursor.draw(g, unit.enemy ? 1 : 0, x, y);
                    }
                }
                g.setClip(0, 0, 240, 320);
                if (unit.enemy) {
                    boolean isAll = commandMenu.isGroup(flag);
                    String nameStr = isAll ? "全体法术" : unit.name;
                    Vector group = commandMenu.getGroup(flag);
                    int barWidth;
                    // The box width is the width of five characters plus 6. Each bar fills hpVal *
                    // (barWidth - 1) / maxHp; 30 of 60 with barWidth 61 fills 30 px. Group rows
                    // show one bar per member, 5 px apart.
                    MenuController.drawBox(g, 4, 2, (barWidth = Helpers.textWidth("一二三四五") + 6) - 7, 21, 0);
                    Helpers.drawText(nameStr, 0, 0, 0, g, 4, 4);
                    MenuController.drawBoxEdge(g, 4, 2, barWidth - 7, 21, 0, 0);
                    if (isAll) {
                        for (int i = 0; i < group.size(); i++) {
                            Fighter member = (Fighter) group.elementAt(i);
                            int maxHp = member.getStat(2, 3);
                            int hpVal = member.getStat(3, 0);
                            paintBar(g, hpVal * (barWidth - 1) / maxHp, barWidth - 1, 1, 28 + i * 5);
                        }
                    } else {
                        int maxHp = unit.getStat(2, 3);
                        int hpVal = unit.getStat(3, 0);
                        paintBar(g, hpVal * (barWidth - 1) / maxHp, barWidth - 1, 1, 28);
                    }
                    g.setClip(0, 0, 240, 320);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Draws a dark outline, then a dim track w px wide, then a bright part fill px wide, all 2 px
     * tall.
     */
    private static void paintBar(Graphics g, int fill, int w, int x, int y) {
        g.setColor(3606022);
        g.drawRect(x - 1, y - 1, w + 1, 3);
        g.setColor(10032652);
        g.fillRect(x, y, w, 2);
        g.setColor(15255650);
        g.fillRect(x, y, fill, 2);
    }

    /**
     * Skills show their cost effects[2] at the right edge. Items with a count above 1 draw frame
     * count - 1 of goodsnum, so a count of 2 uses frame 1.
     */
    public final void paint(Graphics g, int row, Object data, int x, int y) {
        int type = commandMenu.typeAt(row);
        int offset = commandMenu.menuWidth - commandMenu.indent - 6;
        if (type == 1) {
            Item item = (Item) data;
            Helpers.drawValue(item.effects[2], false, 2, g, x + offset, y);
            return;
        }
        if (type == 2) {
            Item item = (Item) data;
            int count;
            if ((count = item.count) > 1) {
                cache.getSprite("goodsnum").draw(g, count - 1, x + 8, y + 6);
                g.setClip(0, 0, 240, 320);
            }
            return;
        }
    }

    /**
     * Only the row under the cursor is selectable.
     */
    public final boolean isSelectable(int row) {
        if (commandMenu.cursor != row) {
            return false;
        }
        return true;
    }

    /**
     * Draws four command glyphs 54 px apart from x = 22 on a bar at y = 239. When active, the
     * glyph of the root value uses frames 0 to 3 and the others the dimmed frames 4 to 7; when
     * inactive, all are dimmed.
     */
    private void paintMenu(Graphics g, boolean active) {
        int panelY = 320 - barHeight - 24;
        MenuController.drawBox(g, 4, panelY, 224 + 8, 21, 0);
        MenuController.drawBoxEdge(g, 4, panelY, 224 + 8, 21, 0, 0);
        Sprite menu = cache.getSprite("menufont");
        if (active) {
            int selected = commandMenu.valueAt(0);
            for (int i = 0; i < 4; i++) {
                int ix = 22 + 54 * i;
                if (i == selected) {
                    menu.draw(g, i, ix, panelY + 2);
                } else {
                    menu.draw(g, i + 4, ix, panelY + 2);
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                int ix = 22 + 54 * i;
                menu.draw(g, i + 4, ix, panelY + 2);
            }
        }
    }

    /**
     * The format is int width, int height, one skipped byte, then width*height tile bytes row by
     * row. A read error returns, keeping whatever was read.
     */
    private void readMap(DataInputStream ds) {
        try {
            mapWidth = ds.readInt();
            mapHeight = ds.readInt();
            ds.readByte();
            mapData = new byte[mapWidth * mapHeight];
            ds.readFully(mapData, 0, mapWidth * mapHeight);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Tiles are 16 px from (bx, by). Tile ids of 0 or below, which include bytes above 127, are
     * left empty.
     */
    private void paintMap(Graphics g, int bx, int by) {
        Sprite tile = cache.getSprite(state.mapInfo.spriteName);
        int oy = by;
        int w = mapWidth;
        int h = mapHeight;
        for (int gy = 0; gy < h; gy++) {
            int ox = bx;
            int ridx = gy * mapWidth;
            for (int gx = 0; gx < w; gx++) {
                byte tileId;
                if ((tileId = mapData[ridx + gx]) > 0) {
                    tile.draw(g, tileId, ox, oy);
                }
                ox += 16;
            }
            oy += 16;
        }
    }

    /**
     * Returns the sprite only when its name from cache.effectNames is in loadedEffects, otherwise
     * null.
     */
    private Sprite loadImage(int type) {
        String name = cache.effectNames[type];
        for (int i = 0; i < loadedEffects.size; i++) {
            if (((String) loadedEffects.get(i)).equals(name)) {
                return cache.getSprite(name);
            }
        }
        return null;
    }

    /**
     * Removes every sprite that loadEffects recorded and empties the record.
     */
    private void clearEffects() {
        while (loadedEffects.size > 0) {
            cache.removeSprite((String) loadedEffects.poll());
        }
        System.gc();
    }

    /**
     * Replaces the effect sprites with those used by every frame of fId. Each 5-byte entry's first
     * byte names a sprite in cache.effectNames. Sprites not yet cached are loaded from /effect.bin
     * with the matching effectFlags value and recorded for clearEffects.
     */
    private void loadEffects(int fId) {
        clearEffects();
        int count = cache.getFrameCount(fId);
        for (int i = 0; i < count; i++) {
            byte[] fData;
            if ((fData = cache.getFrameData(fId, i)) != null) {
                for (int j = 0; j < fData.length; j += 5) {
                    String effectName;
                    if (cache.getSprite(effectName = cache.effectNames[fData[j]]) == null) {
                        cache.loadSprite("/effect.bin", effectName, cache.effectFlags[fData[j]]);
                        System.gc();
                        loadedEffects.offer(effectName);
                    }
                }
            }
        }
    }
}
