/*
 * Checks ConditionEvaluator on a fresh field game: the order in which its operators bind,
 * unbalanced brackets giving false, and tokens such as event, x, item, money and the config flags
 * reading the live game.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ConditionEvaluatorTest {
    private GameCore core;
    private ConditionEvaluator conditions;

    @Before
    public void setUp() throws Exception {
        core = Play.field();
        conditions = new ConditionEvaluator(core);
    }

    @Test
    public void followsThePrecedenceTable() {
        // '|' binds before '&' here, so this reads (1|0)&0 and is false, while the brackets on the
        // next line make it true.
        assertFalse(conditions.evaluate("1|0&0"));
        assertTrue(conditions.evaluate("1|(0&0)"));
        assertTrue(conditions.evaluate("!0&1"));
        assertTrue(conditions.evaluate("2>1=1"));
        assertTrue(conditions.evaluate("0=1<1"));
        // '=' takes '&' first: 7=(1&1)
        assertFalse(conditions.evaluate("7=1&1"));
        // An unmatched bracket on either side makes the whole condition false instead of throwing.
        assertFalse(conditions.evaluate("(1|0"));
        assertFalse(conditions.evaluate("1)"));
    }

    @Test
    public void tokensReadTheRunningGame() {
        SceneObject player = core.sceneObjects.getObject(0);
        assertTrue(conditions.evaluate("event[1]&!event[2]"));
        assertTrue(conditions.evaluate("(x[0]=" + player.x + ")&(y[0]=" + player.y + ")"));
        assertFalse(conditions.evaluate("item[1,1]"));
        DataCache.adjustMark(1, 2);
        assertTrue(conditions.evaluate("item[1,2]"));
        core.gold = 50;
        core.result = 1;
        core.choice = 1;
        core.randomValue = 30;
        assertTrue(conditions.evaluate("money>49&(result=1)&(choice=1)&random<31"));
        assertTrue(conditions.evaluate("!verify&!last&!pay"));
        assertTrue(conditions.evaluate("(part=1)&trade&!sms1&!sms2"));
    }

    @Test
    public void aFalseIfEndsItsEvent() throws Exception {
        SceneObject cave = core.sceneObjects.getObject(3);
        // Moves the player onto the cave's object so its event runs; with gold still 0 the event's
        // check fails and play stays on the field, and with 50 gold the same taps reach a battle.
        Play.run("object", "0", String.valueOf(cave.x), String.valueOf(cave.y), "0", "object_0");
        Play.key(-5);
        Play.key(-5);
        assertTrue(core.current instanceof FieldScreen);
        assertTrue(core.ready.isSet());
        core.gold = 50;
        Play.key(-5);
        Play.key(-5);
        Play.key(-5);
        assertTrue(core.current instanceof BattleScreen);
    }
}
