package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free play replays the levels the quest has opened; the others are refused. */
public class FreePlayTest {

    @Test
    public void freePlayOfOpenLevelsOnly() throws Exception {
        Phone.wipeStores();
        Phone p = Phone.start("OPERATORCOMMUNITY", null).toMainMenu();
        QuestTest.select(p, "Free play");
        p.awaitScreen(9, 48);
        assertEquals("Choose a chapter Chapter 1 ", p.text());
        p.press(Phone.FIRE).awaitScreen(9, 49).press(Phone.RIGHT, Phone.FIRE);
        // A refused level shows no new screen to await, so a short wait then checks the screen is
        // still 49.
        Thread.sleep(500);
        assertEquals(9, p.state());
        assertEquals(49, p.screen());

        // Back to level 1, the only open level.
        p.press(Phone.LEFT, Phone.FIRE);
        QuestTest.win(p, false);
        assertEquals(48, p.screen());
        QuestTest.Saved saved = new QuestTest.Saved();
        assertTrue(saved.best[0] > 0);
        // A won free play opens nothing: level 2 stays locked.
        assertEquals(1, saved.firstLocked);
        p.press(Phone.FIRE).awaitScreen(9, 49).press(Phone.RIGHT, Phone.FIRE);
        Thread.sleep(500);
        assertEquals(49, p.screen());
    }
}
