/*
 * Drives one emulated phone through the codes typed as '#' and four digits, first on the main
 * menu, then in a game of level 2, then in a game that is lost. Each code is checked through game
 * fields read by name, screenshots and the bytes of record store "a". The tests share the phone
 * and its state, so each one starts where the one before it stopped, and the name order fixed on
 * the class is needed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayLevelTest.settle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** '#' and four digits, on the main menu and in a game; in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TypedCodesTest {
    private static Phone p;

    @BeforeClass
    public static void start() throws Exception {
        // Stores are wiped before the phone starts, so the record read by saved() holds only what
        // these tests write.
        Phone.wipeStores();
        p = Phone.start("OPERATORCOMMUNITY", null).toMainMenu();
    }

    private static int i(String field) {
        return (Integer) p.field(field);
    }

    private static void type(String code) throws Exception {
        // The 200 ms pause gives the game time to act on the code before a test reads its fields.
        p.press(Phone.POUND).digits(code);
        Thread.sleep(200);
    }

    /** Record store "a": firstLocked and level 2's best score (the names are empty here). */
    private static int[] saved() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.records("a")[0]));
        in.readUTF();
        int firstLocked = in.readInt();
        // The reads must follow the record's layout byte for byte, or the int returned is not the
        // best score.
        in.skipBytes(9);
        in.readUTF();
        in.readInt();
        in.readUTF();
        return new int[] {firstLocked, in.readInt()};
    }

    private static boolean savedBob() throws Exception {
        return new String(Phone.records("a")[0], "UTF-8").contains("Bob");
    }

    private static int menu(String method) throws Exception {
        Object page = p.field("currentSprite");
        // The page object is asked by reflection, such as getCurrentValue or getIndex, with no
        // arguments.
        return (Integer) page.getClass().getMethod(method).invoke(page);
    }

    // The digits 2, 4, 5, 6, 8 also act as UP, LEFT, FIRE, RIGHT, DOWN, so typing moves about.
    @Test
    public void a_menuCodes() throws Exception {
        // The corner pixel is kept so that the frame-rate text drawn over it shows as a change.
        int corner = p.screenshot().getRGB(1, 1);
        type("2005"); // UP, FIRE: the exit question
        p.await("the frames-per-second line", () -> {
            char[] line = ((char[][]) p.field("overlayLines"))[0];
            return line != null && new String(line).matches("[1-9][0-9]*");
        });
        assertNotEquals("drawn in the corner", corner, p.screenshot().getRGB(1, 1));
        p.press(Phone.SOFT_RIGHT).awaitScreen(5, 5);
        type("2005");
        assertNull(((char[][]) p.field("overlayLines"))[0]);
        p.press(Phone.SOFT_RIGHT).awaitScreen(5, 5);

        p.set("displayText", "Bob".toCharArray()); // a nickname, as the server gives one
        type("7867");
        // firstLocked equal to fieldCount means no level is locked.
        assertEquals("all levels open", i("fieldCount"), i("firstLocked"));
        assertEquals("and that is saved", i("fieldCount"), saved()[0]);
        assertTrue(savedBob());
        type("3000");
        assertFalse("the nickname is forgotten", savedBob());
    }

    @Test
    public void b_gameCodes() throws Exception {
        // press is chained elsewhere, so it returns non-null: each failed check presses DOWN once
        // and the loop goes on.
        PlayLevelTest.until("free play", () -> menu("getCurrentValue") == 1 || p.press(Phone.DOWN) == null);
        p.press(Phone.FIRE).awaitScreen(9, 48).press(Phone.FIRE).awaitScreen(9, 49);
        p.press(Phone.RIGHT, Phone.FIRE).awaitState(8);
        assertEquals("level 2 is open", 1, i("layoutId"));
        settle(p);

        p.digits("0");
        int card = i("selectedCell");
        byte[] face = (byte[]) p.field("cardFace"), suit = (byte[]) p.field("cardSuit");
        short[] piles = (short[]) p.field("attachedCards");
        face[piles[0]] = face[piles[1]] = 3; // nothing a 9 goes on
        suit[piles[0]] = 0;
        // With both pile tops at face 3, the 9 has no place and firing leaves its flag at 1.
        face[card] = 9;
        p.press(Phone.FIRE);
        settle(p);
        assertEquals(1, ((byte[]) p.field("cardFlags"))[card]);
        // The first typing sets cheatMode, under which a 9 is played anyway (flag 3); the second
        // typing clears it.
        type("4283");
        PlayLevelTest.until("a card", () -> (Integer) p.call("getLevelMode") == 0 || p.press(Phone.UP) == null);
        int other = i("selectedCell");
        face[other] = 9;
        PlayLevelTest.until("the card played", () -> ((byte[]) p.field("cardFlags"))[other] == 3 || p.press(Phone.FIRE) == null);
        type("4283");
        assertFalse((Boolean) p.field("cheatMode"));
        settle(p);

        BufferedImage before = p.screenshot();
        type("4343");
        assertEquals(1, i("frameIndex"));
        assertNotEquals("the HUD shows other figures", hud(before), hud(p.screenshot()));
        // Three typings in all bring frameIndex back to 0.
        type("4343");
        type("4343");
        assertEquals(0, i("frameIndex"));

        settle(p);
        Thread.sleep(2000);
        p.press(Phone.SOFT_RIGHT).awaitScreen(7, 44);
        // After the 2 s wait the hint counter is above 1000, so its reset to 0 can be seen.
        assertTrue(((int[]) p.field("colCounts"))[7] > 1000);
        type("7879");
        assertEquals("the hint's wait starts over", 0, ((int[]) p.field("colCounts"))[7]);
        PlayLevelTest.until("Resume", () -> menu("getIndex") == 0 || p.press(Phone.UP) == null);
        p.press(Phone.FIRE).awaitState(8);

        type("2687");
        p.await("the deck dealt as a bonus", () -> i("gameState") == 12);
        p.press(Phone.FIRE); // all at once
        // The win is both allPilesDone and gameState 9; the loss in c_lossCode is state 9 without
        // it.
        PlayLevelTest.until("the won game", () -> (Boolean) p.field("allPilesDone") && i("gameState") == 9);
        assertTrue(((int[]) p.field("bestScores"))[1] > 0);
        assertTrue("the best score is saved", saved()[1] > 0);
        p.press(Phone.FIRE).awaitScreen(9, 48);
    }

    @Test
    public void c_lossCode() throws Exception {
        p.press(Phone.FIRE).awaitScreen(9, 49).press(Phone.FIRE).awaitState(8);
        settle(p);
        type("3673");
        p.await("the lost game", () -> i("gameState") == 9);
        assertFalse((Boolean) p.field("allPilesDone"));
        p.press(Phone.FIRE);
        assertEquals("the retry question", 10, i("gameState"));
    }

    private static int hud(BufferedImage image) {
        // Hashes the 176 by 30 pixel strip from row 190, so two HUDs compare as one int each.
        return java.util.Arrays.hashCode(image.getRGB(0, 190, 176, 30, null, 0, 176));
    }
}
