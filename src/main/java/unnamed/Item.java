package unnamed;

/**
 * An item, a skill or a menu entry.
 * kind: 0-3 usable (odd: all targets, 2-3: revives), 10-14 equipment, 20-27 skills (kind - 20 as items,
 * 24-27 against enemies), 30 key items.
 * effects: [0] icon, [1] level (equipment) or effect frames, [2] MP cost (skills), then the values
 * Fighter.applyEffect, applySkill and useItem read.
 */
public final class Item {
    public int id;
    public byte kind;
    public String name;
    public String description;
    public short params;
    public short[] buffs;
    public short[] effects;
    /** The list a menu opens when this entry is chosen, -1 none. */
    public byte flag = -1;
    /** How many are owned. */
    public int count;
    /** How many of them are equipped. */
    public int state;

    public Item(int id, byte kind, String name, String description, short params, short[] buffs,
            short[] effects) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.description = description;
        this.params = params;
        this.buffs = buffs;
        this.effects = effects;
    }
}
