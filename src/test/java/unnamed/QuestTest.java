package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A new quest from the name entry to level 2, and the quest going on after an exit
 * and a new start. The other test classes share the helpers at the end.
 */
public class QuestTest {

    @Test
    public void newQuestFromNameEntryToLevelTwo() throws Exception {
        Phone.wipeStores();
        Phone p = Phone.start("OPERATORCOMMUNITY", null).toMainMenu();
        select(p, "New quest");
        name(p.awaitScreen(5, 26));
        // Typing shows the name so far with a cursor; two SOFT_RIGHTs delete both letters.
        assertEquals("Enter your name: BD_ ", p.text());
        p.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals("Enter your name: _ ", p.text());
        // With an empty name, SOFT_LEFT and FIRE leave the entry on screen 26.
        p.press(Phone.SOFT_LEFT, Phone.FIRE);
        assertEquals(26, p.screen());
        name(p);

        p.press(Phone.SOFT_LEFT).awaitScreen(13, 53).press(Phone.FIRE).awaitScreen(13, 50);
        assertEquals("Choose a chapter Chapter 1 ", p.text());
        // Level 2 is locked: its preview does not start it.
        p.press(Phone.FIRE).awaitScreen(13, 51).press(Phone.RIGHT, Phone.FIRE);
        // Gives the locked preview time to start something before checking that it has not.
        Thread.sleep(500);
        assertEquals(13, p.state());
        assertEquals(51, p.screen());
        p.press(Phone.LEFT, Phone.FIRE);
        win(p, false);
        assertEquals(55, p.screen());
        // Kept to compare with screen 52's text after the second win.
        String story = p.text();
        p.press(Phone.FIRE).awaitScreen(13, 50);
        // The store is read here, so it must already have been written before screen 50.
        Saved saved = new Saved();
        assertEquals("BD", saved.name);
        assertEquals(2, saved.level);

        // Winning level 1 again opens nothing: no story, level 2 stays the newest.
        p.press(Phone.FIRE).awaitScreen(13, 51).press(Phone.LEFT, Phone.FIRE).awaitScreen(13, 52);
        assertEquals(story, p.text());
        p.press(Phone.FIRE);
        win(p, false);
        // No story this time: the second win goes straight back to screen 50.
        assertEquals(50, p.screen());
        assertEquals(2, new Saved().level);
        p.press(Phone.SOFT_RIGHT).awaitScreen(5, 5);
        exit(p);
    }

    @Test
    public void questGoesOnAfterExitAndNewStart() throws Exception {
        Phone.wipeStores();
        Phone p = Phone.start("OPERATORCOMMUNITY", null).toMainMenu();
        select(p, "New quest");
        p.awaitScreen(5, 26);
        name(p);
        p.press(Phone.SOFT_LEFT).awaitScreen(13, 53).press(Phone.SOFT_RIGHT).awaitScreen(5, 5);
        p.press(Phone.POUND).digits("7867"); // the game's code that opens every level
        byte[] written = exit(p);

        p = restart();
        select(p, "Continue quest");
        p.awaitScreen(13, 53).press(Phone.FIRE).awaitScreen(13, 50);
        assertEquals("Choose a chapter Chapter 1 Chapter 2 Chapter 3 Chapter 4 ", p.text());
        assertEquals("Chapter 4", focused(p));
        p.press(Phone.SOFT_RIGHT).awaitScreen(5, 5);
        // Read at the start and written again at the exit, store "a" comes out unchanged.
        assertArrayEquals(written, exit(p));
    }

    /** A failed test leaves no game running for the next one. */
    @After
    public void end() throws Exception {
        if (Phone.running()) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // getMethod finds only public methods, and MIDlet declares destroyApp protected, so
            // this works only if the game's MIDlet makes it public.
            m.getClass().getMethod("destroyApp", boolean.class).invoke(m, true);
            m.notifyDestroyed();
        }
    }

    /** Types the name BD on screen 26: key 2 twice within a second gives B, a pause commits it. */
    static void name(Phone p) throws InterruptedException {
        p.digits("22");
        // 1300 ms is past the one-second window, so the letter is committed before the next key.
        Thread.sleep(1300);
        p.digits("3");
        Thread.sleep(1300);
    }

    static String focused(Phone p) throws Exception {
        Object page = p.field("currentSprite");
        int index = (Integer) page.getClass().getMethod("getIndex").invoke(page);
        // The focused item's text is the first row of the current frame of the page sprite.
        return new String(((char[][][]) page.getClass().getMethod("getFrames").invoke(page))[index][0]);
    }

    /** Moves down the menu to the item and selects it. */
    static void select(Phone p, String item) throws Exception {
        // At most 12 DOWN presses; the assert fails if the item never got focus.
        for (int i = 0; i < 12 && !focused(p).equals(item); i++) p.press(Phone.DOWN);
        assertEquals(item, focused(p));
        p.press(Phone.FIRE);
    }

    private static int value(Phone p, String field) {
        Object v = p.field(field);
        // Flags read as Boolean count as 1 or 0.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
    }

    /**
     * Wins the level being started with the game's code #2687 (it acts while no tip is open). The
     * quest's jewel round then ends with the board all gold (#2687 again), or with a tile not gold
     * and no swaps left (set directly: keys would take too long). Returns once the menus show.
     */
    static void win(Phone p, boolean gold) throws Exception {
        // State 12 is a quest level and 8 free play; they end in states 13 and 9.
        p.await("a game", () -> p.state() == 12 || p.state() == 8);
        int play = p.state();
        long end = System.currentTimeMillis() + 90000;
        boolean round = true;
        // After 90 s the loop simply stops, and the awaitState below reports the failure.
        while (p.state() == play && System.currentTimeMillis() < end) {
            int dialog = value(p, "dialogMode"), game = value(p, "gameState");
            // The code is entered only while piles remain, play is on (1) and no tip is open.
            if (value(p, "allPilesDone") == 0 && game == 1 && dialog == 0) {
                p.press(Phone.POUND).digits("2687");
            } else if (game == 9 && !gold && round) {
                // The hand is won and its jewels are placed: one tile not gold, no swaps left.
                byte[] gems = (byte[]) p.field("cellGems"), flags = (byte[]) p.field("cellFlags");
                // Only the first board cell loses its gold; round makes this happen once.
                for (int i = 0; i < gems.length; i++) if (gems[i] >= 0) { flags[i] = 0; break; }
                p.set("bonusMoves", 0);
                round = false;
            } else if (game == 5 && dialog == 0 && value(p, "boardMode") == 0 && gold && round) {
                p.press(Phone.POUND).digits("2687");
                round = false;
            } else if (dialog != 0 || value(p, "allPilesDone") == 1) {
                // FIRE closes tips and moves on once every pile is done.
                p.press(Phone.FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        p.awaitState(play == 12 ? 13 : 9);
    }

    /** Exits through the main menu; returns store "a" as written at the exit. */
    static byte[] exit(Phone p) throws Exception {
        select(p, "Exit");
        // SOFT_LEFT on screen 23 confirms the exit.
        p.awaitScreen(5, 23).press(Phone.SOFT_LEFT);
        p.await("the end", () -> !Phone.running());
        return Phone.records("a")[0];
    }


    /** Starts the game again (the language is kept) and goes to the main menu. */
    static Phone restart() throws Exception {
        // Stores are not wiped, so the saved language and quest are kept.
        Phone p = Phone.start("OPERATORCOMMUNITY", null);
        p.awaitScreen(5, 1).press(Phone.SOFT_RIGHT);
        p.await("the title", () -> p.screen() == 4);
        p.press(Phone.FIRE);
        p.await("the splash", () -> p.screen() == 3);
        p.press(Phone.FIRE);
        return p.awaitScreen(5, 5);
    }

    /** Store "a" as writeState lays it out, up to the best scores of free play. */
    static final class Saved {
        final String name;
        final int firstLocked, level;
        final int[] best;

        Saved() throws Exception {
            // Layout: UTF name, int firstLocked, a boolean not kept, int level, then a count and
            // that many UTF-and-int pairs. Any later bytes are not read.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.records("a")[0]));
            name = in.readUTF();
            firstLocked = in.readInt();
            in.readBoolean();
            level = in.readInt();
            best = new int[in.readInt()];
            for (int i = 0; i < best.length; i++) {
                in.readUTF();
                best[i] = in.readInt();
            }
        }
    }
}
