/*
 * Plays whole battles through Play on a field game made fresh for each test, driving them only by
 * key codes and then asserting on the GameCore and the first hero. Each battle starts from a
 * scripted battle command, and the tests tap fire until the BattleScreen gives way. tearDown sets
 * Codec's paid answer back to false, so a paid revive set by one test does not carry into the
 * next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    private GameCore core;
    private Fighter li;

    @Before
    public void setUp() throws Exception {
        core = Play.field();
        // The first fighter in the party; its stats, skills and fallen flag are what the asserts
        // read.
        li = (Fighter) core.fighters.elementAt(0);
    }

    @After
    public void tearDown() {
        Codec.answerPaid(false);
    }

    // Presses fire now and then (messages, the battle log) until the battle is over
    private void fight(int autoKey) {
        // Key -5 fills slot 4, and 55 and 57 fill slots 6 and 8, as KeyStateTest shows; the 400
        // taps stop the loop if the battle never ends.
        Play.key(-5);
        Play.key(autoKey);
        for (int i = 0; i < 400 && core.current instanceof BattleScreen; i++) {
            Play.key(-5);
        }
    }

    @Test
    public void aWonBattleGivesExpGoldALevelASkillAndDrops() {
        Play.run("battle", "1", "0", "1", "101", "山贼：留下买路钱！", "山贼：好汉饶命！");
        assertEquals(1, core.battleCount);
        fight(55);
        assertTrue(core.current instanceof FieldScreen);
        assertEquals(0, core.battleCount);
        assertEquals(1, core.result);
        assertEquals(30, core.gold);
        // One win takes the hero to level 2 and teaches skill 23, and the three drops are marked
        // as owned items 1, 11 and 12.
        assertEquals(2, li.getStat(0, 0));
        assertEquals(10, li.getStat(1, 4));
        assertEquals(120, li.getStat(1, 0));
        assertEquals(75, li.getStat(2, 3));
        assertEquals(23, li.skillsArr[0]);
        assertTrue(DataCache.hasMark(1, 1) && DataCache.hasMark(11, 1) && DataCache.hasMark(12, 1));
    }

    @Test
    public void aLostBattleOffersTheReviveWhichIsUnpaidThenTheTitle() {
        Play.run("battle", "1", "0", "1", "104");
        fight(55);
        assertEquals(0, core.result);
        assertTrue(core.current instanceof TitleScreen);
    }

    @Test
    public void aPaidReviveRaisesTheParty() {
        Codec.answerPaid(true);
        Play.run("battle", "1", "0", "1", "104");
        Play.key(-5);
        Play.key(55);
        // The first loop waits for the hero to fall and the second for the paid revive to clear
        // the flag, each capped at 100 taps.
        for (int i = 0; i < 100 && !li.retreating; i++) {
            Play.key(-5);
        }
        for (int i = 0; i < 100 && li.retreating; i++) {
            Play.key(-5);
        }
        assertFalse(li.retreating);
        assertTrue(core.current instanceof BattleScreen);
    }

    @Test
    public void aBattleThatAllowsItCanBeFled() {
        li.setStat(13, 3, 100, true);
        ((Fighter) core.fighters.elementAt(1)).setStat(13, 3, 100, true);
        Play.run("battle", "2", "1", "1", "102");
        fight(57);
        assertEquals(0, core.result);
        assertTrue(core.current instanceof FieldScreen);
        assertEquals(0, core.gold);
    }

    @Test
    public void aHeroCastsASpellFromTheCommandBar() {
        li.skillsArr[0] = 23;
        li.setStat(10, 3, 99, true);
        Play.run("battle", "1", "0", "1", "103,103");
        Play.key(-5);
        Play.key(-4);
        Play.key(-5);
        Play.key(-5);
        Play.key(-5);
        Play.frames(40);
        assertEquals(6, li.getStat(5, 0));
    }
}
