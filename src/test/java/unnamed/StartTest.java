/*
 * Unlike the other tests, this one lets the game's own thread run. It presses fire on the title,
 * waits until the party has joined, dismisses two messages, and then waits for the field. Finally
 * it checks that one press of -4 moves the player one step right.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    private GameCore core;

    private void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 100 times at 50 ms, then checks once more so a timeout fails with the given
        // message.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, done.call());
    }

    @Test
    public void fireOnTheTitleRunsTheOpeningAndLandsOnTheField() throws Exception {
        GameScreen screen = Play.boot();
        // Play.fresh stops the screen's thread, so a new core and thread are started if it is not
        // running.
        if (!screen.running) {
            screen.core = new GameCore(screen);
            screen.running = true;
            new Thread(screen).start();
        }
        core = screen.core;
        assertTrue(core.current instanceof TitleScreen);
        KeyState.setKeyState(true, -5);
        waitFor("the party joined and speaks", () -> core.fighters.size() == 2 && !core.ready.isSet());
        for (int i = 0; i < 2; i++) {
            waitFor("a message shows", () -> !core.ready.isSet());
            KeyState.setKeyState(true, -5);
            // The pause gives the game thread time to take the key before the next wait.
            Thread.sleep(200);
        }
        waitFor("on the field", () -> core.ready.isSet() && core.current instanceof FieldScreen);
        SceneObject player = core.sceneObjects.getObject(0);
        int x = player.x;
        KeyState.setKeyState(true, -4);
        waitFor("moved right", () -> player.x == x + 1);
        assertEquals(1, core.log.size());
    }
}
