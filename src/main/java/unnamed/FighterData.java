package unnamed;

/** A unit's data: values [0] sprite, [1] equipment class, then 19 stats; rewards: item id, chance % pairs. */
public final class FighterData {
    public String name;
    public int[] values;
    public short[] skills;
    public short[] rewards;

    public FighterData(String name, int[] values, short[] skills, short[] rewards, short[] equipment) {
        this.name = name;
        this.values = values;
        this.skills = skills;
        this.rewards = rewards;
    }
}
