/*
 * Tests Fighter on its own, with hero 1 and enemy 101 built fresh after Play.fresh. It covers
 * attack damage, healing and harmful skills, revive items, equipping, timed buffs and a save and
 * load round trip.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class FighterTest {
    private Fighter hero;
    private Fighter bandit;

    @Before
    public void setUp() throws Exception {
        Play.fresh();
        hero = new Fighter(1, false);
        bandit = new Fighter(101, true);
    }

    @Test
    public void attacksHurtByAttackLessDefenceAtLeastOneAndNotBelowZero() {
        assertEquals(50, hero.getStat(1, 0));
        hero.attackFighter(bandit, 1);
        // The damage dealt is left in the attacker's deltaHP.
        assertEquals(-8, hero.deltaHP);
        assertEquals(52, hero.getStat(3, 0));
        Fighter boss = new Fighter(104, true);
        boss.attackFighter(hero, 1);
        // The boss's blow is asserted only to fall between 1 and 3 points.
        assertTrue(boss.deltaHP <= -1 && boss.deltaHP >= -3);
        hero.attackFighter(boss, 1);
        assertEquals(0, hero.getStat(3, 0));
    }

    @Test
    public void skillsHealFriendsAndHurtFoes() {
        hero.setStat(3, 0, 10, true);
        Fighter healer = new Fighter(2, false);
        // Calling applySkill with skill 21 and the second hero brings hero 1 from 10 back up to
        // 50.
        hero.applySkill(healer, DataCache.getItem(21));
        assertEquals(50, hero.getStat(3, 0));
        bandit.applySkill(hero, DataCache.getItem(23));
        // (120 * 100 * magic 8 / 100 - 144 * magic defence 3) / 100
        assertEquals(-5, bandit.deltaHP);
    }

    @Test
    public void reviveItemsRaiseTheFallen() {
        hero.retreating = true;
        hero.setStat(3, 0, 0, true);
        hero.applyEffect(DataCache.getItem(3));
        assertFalse(hero.retreating);
        assertEquals(30, hero.getStat(3, 0));
    }

    @Test
    public void equipmentCountsAsEquippedAndComesOff() {
        Item sword = DataCache.getItem(11);
        Item cloth = DataCache.getItem(12);
        DataCache.adjustMark(11, 1);
        hero.useItem(sword, true);
        // The sword raises stat 6 from 16 to 21, fills equipment slot 0, and counts as both owned
        // and equipped.
        assertEquals(21, hero.getStat(6, 3));
        assertEquals(11, hero.itemUsage[0]);
        assertEquals(1, sword.count);
        assertEquals(1, sword.state);
        hero.useItem(cloth, true);
        hero.setStat(3, 0, 70, true);
        // Taking the cloth off brings stat 3 down from 70 to 60.
        hero.useItem(cloth, false);
        assertEquals(60, hero.getStat(3, 0));
        hero.useItem(sword, false);
        assertEquals(16, hero.getStat(6, 3));
        assertEquals(0, hero.itemUsage[0]);
        assertEquals(0, sword.state);
    }

    @Test
    public void buffsAddFlatOrPercentForTheirTurns() {
        // Stat 6 gets +10 and stat 8 gets +50 percent, so base 16 becomes 26 and base 6 becomes 9.
        hero.applyEffect(new Item(90, (byte) 0, "", "", (short) 0, new short[] { 6, 1, 10, 2, 8, 2, 50, 1 },
                new short[] { 0, 0, 1, 0, 1, 0 }));
        assertEquals(26, hero.getBuffedStat(6));
        assertEquals(9, hero.getBuffedStat(8));
        // tickBuffs(false) ends the stat 8 buff but keeps the stat 6 one; tickBuffs(true) then
        // ends that one too.
        hero.tickBuffs(false);
        assertEquals(26, hero.getBuffedStat(6));
        assertEquals(6, hero.getBuffedStat(8));
        hero.tickBuffs(true);
        assertEquals(16, hero.getBuffedStat(6));
    }

    @Test
    public void saveAndLoadKeepTheFighter() throws Exception {
        hero.useItem(DataCache.getItem(11), true);
        hero.skillsArr[3] = 23;
        hero.setStat(3, 0, 7, true);
        hero.retreating = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hero.save(new DataOutputStream(bytes));
        Fighter copy = new Fighter(1, false);
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // All 19 stat rows, the skill and equipment arrays, and the fallen flag must survive the
        // round trip.
        for (int i = 0; i < 19; i++) {
            assertArrayEquals(hero.combatStats[i], copy.combatStats[i]);
        }
        assertArrayEquals(hero.skillsArr, copy.skillsArr);
        assertArrayEquals(hero.itemUsage, copy.itemUsage);
        assertTrue(copy.retreating);
    }
}
