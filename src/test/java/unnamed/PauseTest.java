/*
 * Drives interruptions and the pause menu on one phone shared by both tests, which run in name
 * order: a_ hides and shows the game on the sound prompt, the main menu and in play, leaving a
 * game running for b_, which then checks resume, restart, the sound toggle and quitting through
 * the pause menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static unnamed.PlayLevelTest.settle;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Interruptions on a menu and in a game, then the pause menu; in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        Phone.wipeStores();
        p = Phone.start("OPERATORCOMMUNITY", null);
    }

    private static int i(String field) {
        return (Integer) p.field(field);
    }

    /** Hides the game (pauseApp or hideNotify), sees its thread stop, then shows it again. */
    private static void hideAndShow(String hide, String show) throws Exception {
        // pauseApp and startApp belong to the MIDlet, hideNotify and showNotify to the game's
        // canvas object.
        Object target = hide.equals("pauseApp") ? MIDletBridge.getCurrentMIDlet() : p.game;
        Method m = target.getClass().getMethod(hide);
        m.invoke(target);
        p.await("the game thread to stop", () -> i("pauseState") == 2);
        // The frame count must stay put for 300 ms while hidden, then rise once shown.
        int frame = i("frameCount");
        Thread.sleep(300);
        assertEquals("no frame runs while hidden", frame, i("frameCount"));
        target.getClass().getMethod(show).invoke(target);
        p.await("frames again", () -> i("frameCount") > frame);
    }

    @Test
    public void a_interruptions() throws Exception {
        p.awaitScreen(5, 0).press(Phone.FIRE).awaitScreen(5, 1);
        hideAndShow("hideNotify", "showNotify");
        // Hidden on the sound prompt, the game comes back on screen 2 of state 18, which FIRE
        // leaves for the prompt again.
        p.awaitScreen(18, 2);
        p.press(Phone.FIRE).awaitScreen(5, 1);
        p.press(Phone.SOFT_RIGHT);
        p.await("the title", () -> p.screen() == 4);
        p.press(Phone.FIRE);
        p.await("the splash", () -> p.screen() == 3);
        p.press(Phone.FIRE).awaitScreen(5, 5);
        hideAndShow("hideNotify", "showNotify");
        Thread.sleep(300);
        assertEquals("the main menu takes no interrupt screen", 5, p.screen());

        p.press(Phone.DOWN, Phone.FIRE).awaitScreen(9, 48).press(Phone.FIRE).awaitScreen(9, 49).press(Phone.FIRE).awaitState(8);
        settle(p);
        hideAndShow("hideNotify", "showNotify");
        // In play, either kind of interruption comes back on the pause menu, and FIRE resumes.
        p.awaitScreen(7, 44).press(Phone.FIRE).awaitState(8);
        hideAndShow("pauseApp", "startApp");
        p.awaitScreen(7, 44).press(Phone.FIRE).awaitState(8);
    }

    @Test
    public void b_pauseMenu() throws Exception {
        settle(p);
        // Each failed check presses the 0 key, as digits returns the phone and never null, until
        // freeCellIndex turns non-negative.
        PlayLevelTest.until("a card", () -> i("freeCellIndex") >= 0 || p.digits("0") == null);
        int card = i("selectedCell");
        p.press(Phone.FIRE); // a move, for the restart to take back
        settle(p);
        assertEquals(3, ((byte[]) p.field("cardFlags"))[card]);
        p.press(Phone.SOFT_RIGHT).awaitScreen(7, 44);
        p.press(Phone.FIRE).awaitState(8);
        assertEquals("resume keeps the game", 3, ((byte[]) p.field("cardFlags"))[card]);

        // The second pause item asks first: SOFT_RIGHT goes back to the menu, SOFT_LEFT restarts.
        p.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE).awaitScreen(7, 45);
        p.press(Phone.SOFT_RIGHT).awaitScreen(7, 44);
        p.press(Phone.DOWN, Phone.FIRE).awaitScreen(7, 45);
        p.press(Phone.SOFT_LEFT).awaitState(8);
        settle(p);
        assertEquals("restart deals a new game", 1, ((byte[]) p.field("cardFlags"))[card]);
        assertEquals(30, i("remainingDeal"));

        boolean sound = (Boolean) p.field("soundEnabled");
        // The third pause item toggles sound; byte 0 of store "b" must hold the new value.
        p.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN);
        String before = p.text();
        p.press(Phone.FIRE);
        assertNotEquals(sound, p.field("soundEnabled"));
        assertNotEquals("the label follows", before, p.text());
        assertEquals("and is saved", sound ? 0 : 1, Phone.records("b")[0][0]);

        p.press(Phone.DOWN, Phone.FIRE).awaitScreen(7, 47);
        p.press(Phone.SOFT_RIGHT).awaitScreen(7, 44);
        // The fifth item asks before leaving: cancel returns to the pause menu, confirm to the
        // main menu.
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).awaitScreen(7, 46);
        p.press(Phone.SOFT_RIGHT).awaitScreen(7, 44);
        p.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE).awaitScreen(7, 46);
        p.press(Phone.SOFT_LEFT).awaitScreen(5, 5);
    }
}
