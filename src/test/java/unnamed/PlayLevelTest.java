/*
 * Drives one emulated phone into a new quest's level 1, then plays level 1 and level 2 by key
 * presses while reading and writing the game's fields by reflection. The class setup starts the
 * game and waits for play state 12. The tests then run in name order and build on each other's
 * state: a undoes its own moves, ab restores the jewel board it rigs, b wins level 1 to open level
 * 2, and c plays level 2. The helpers until and settle poll the game every 50 ms, and settle also
 * closes tips so that the next key counts as a move.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing the quest's first two levels; the tests run in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {
    /**
     * The one phone all tests share; it is set once in questLevel1 and never replaced, so each
     * test starts where the previous one left off.
     */
    private static Phone p;

    @BeforeClass
    public static void questLevel1() throws Exception {
        // Empty stores make the start a new quest, so the flow below passes through the name entry
        // on screen 26.
        Phone.wipeStores();
        p = Phone.start("OPERATORCOMMUNITY", null).toMainMenu();
        // FIRE picks the menu's first item, and key 2 types a one-letter name, which must be ready
        // before SOFT_LEFT confirms it.
        p.press(Phone.FIRE).awaitScreen(5, 26).digits("2");
        p.await("the name", () -> (Boolean) p.call("isInputReady"));
        p.press(Phone.SOFT_LEFT).awaitScreen(13, 53).press(Phone.FIRE).awaitScreen(13, 50).press(Phone.FIRE);
        // Three FIRE presses take the quest screens 53, 50 and 51 in turn; state 12 is level 1 in
        // play.
        p.awaitScreen(13, 51).press(Phone.FIRE).awaitState(12);
    }

    /**
     * Reads an int field of the game; a field of another type fails the cast.
     */
    private static int i(String field) {
        return (Integer) p.field(field);
    }

    /**
     * Top card of pile n, given as a card index into per-card arrays such as cardFlags and
     * cardFace.
     */
    private static short pile(int n) {
        return ((short[]) p.field("attachedCards"))[n];
    }

    /**
     * Per-card state byte: in these tests 1 marks a playable card, 3 a played one and 2 a
     * face-down one.
     */
    private static byte flag(int card) {
        return ((byte[]) p.field("cardFlags"))[card];
    }

    /**
     * A poll that may throw checked exceptions, so reflective calls can be made inside the
     * lambdas.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 50 ms and fails after 60 s. Many checks press a key while their condition is
     * still false, so each poll is also one step of input.
     */
    static void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Closes the tips as a player does and waits until the game takes moves again (for a few frames). */
    static void settle(Phone p) throws Exception {
        // A one-element array, so the lambda can count consecutive calm polls.
        int[] calm = {0};
        until("the game to take moves", () -> {
            // An open tip gets FIRE once its animation is at the end, and SOFT_LEFT before that.
            if ((Integer) p.field("dialogMode") == 1) p.press((Boolean) p.call("isAnimationAtEnd") ? Phone.FIRE : Phone.SOFT_LEFT);
            // Calm means no tip is open and the game is either in state 1 or has every pile done.
            boolean ok = (Integer) p.field("dialogMode") == 0 && ((Integer) p.field("gameState") == 1 || (Boolean) p.field("allPilesDone"));
            calm[0] = ok ? calm[0] + 1 : 0;
            // Five calm polls in a row, about 250 ms, are needed; a single poll that is not calm
            // resets the count to 0.
            return calm[0] > 4;
        });
    }

    @Test
    public void a_tipsCardsDeckUndoHintAndJewelBoard() throws Exception {
        p.await("the first tip", () -> i("dialogMode") == 1);
        assertEquals("the welcome tip (text 200) opens the level", 1, i("tutorialTopic"));
        settle(p);
        assertEquals("the deck is selected", 1, p.call("getLevelMode"));
        // freeCells lists the playable cards in the order key 0 steps through them, so the first
        // press selects free[0] and the second free[1].
        int[] free = (int[]) p.field("freeCells");
        p.digits("0");
        assertEquals(free[0], i("selectedCell"));
        p.digits("0");
        int card = i("selectedCell");
        assertEquals("0 goes to the next playable card", free[1], card);
        // cardValues is read here as horizontal position: RIGHT must select a card with a larger
        // value.
        byte[] x = (byte[]) p.field("cardValues");
        p.press(Phone.RIGHT);
        assertTrue("RIGHT moves to a card further right", x[i("selectedCell")] > x[card]);
        p.press(Phone.LEFT);
        assertEquals(card, i("selectedCell"));
        // The pile's starting top, kept to check that undoing the play restores it.
        short wild = pile(0);

        p.press(Phone.FIRE);
        settle(p);
        assertEquals("FIRE plays the card onto the pile", card, pile(0));
        assertEquals(3, flag(card));
        assertTrue(i("bonusScore") > 0);
        p.press(Phone.DOWN);
        assertEquals("DOWN reaches the deck", 1, p.call("getLevelMode"));
        // dealIndex is the card index the deck deals next.
        int top = i("dealIndex");
        p.press(Phone.FIRE);
        settle(p);
        assertEquals("FIRE on the deck deals its top card onto the pile", top, pile(0));
        // The deck starts at 30, so one deal leaves 29.
        assertEquals(29, i("remainingDeal"));

        // SOFT_LEFT undoes the last move first, so the deal goes back before the play.
        p.press(Phone.SOFT_LEFT);
        settle(p);
        assertEquals("undo takes the deal back", card, pile(0));
        assertEquals(30, i("remainingDeal"));
        p.press(Phone.SOFT_LEFT);
        settle(p);
        assertEquals("undo takes the play back", wild, pile(0));
        assertEquals(1, flag(card));
        assertEquals(0, i("bonusScore"));
        assertEquals("two of the ten undos are spent", 8, i("bestScore"));

        // Left idle, the game sets hintActive and points hintIndex at the first playable card.
        p.await("the hint", () -> (Boolean) p.field("hintActive"));
        assertEquals("the idle hint shows a playable card", ((int[]) p.field("freeCells"))[0], i("hintIndex"));

        // STAR switches to the jewel board (state 5), and a second STAR switches back to the cards
        // (state 1).
        p.press(Phone.STAR);
        p.await("'*' to show the jewel board", () -> i("gameState") == 5);
        p.press(Phone.STAR);
        p.await("the cards again", () -> i("gameState") == 1);
    }

    /**
     * With every cell of the jewel board filled, a played card's jewel marks a cell holding it;
     * when no unmarked cell holds it, undo must leave the gold alone, and on an all-gold board
     * take back the move's score exactly once.
     */
    @Test
    public void ab_undoOfAJewelThatMarkedNothing() throws Exception {
        settle(p);
        byte[] face = (byte[]) p.field("cardFace"), suit = (byte[]) p.field("cardSuit");
        byte[] gems = (byte[]) p.field("cellGems"), flags = (byte[]) p.field("cellFlags");
        byte[] gems0 = gems.clone(), flags0 = flags.clone();
        int placed0 = i("placedCount"), cursor0 = i("cursorIndex");
        // Presses 0 until a card rather than the deck is selected (level mode 0).
        until("a card", () -> (Integer) p.call("getLevelMode") == 0 || p.press('0') == null);
        int first = i("selectedCell");
        // Faces 5 and 4 with suits 0 and 1 make the two plays a chain on pile 0.
        face[first] = 5;
        suit[first] = 0;
        p.press(Phone.FIRE);
        settle(p);
        assertEquals(first, pile(0));
        until("a card", () -> (Integer) p.call("getLevelMode") == 0 || p.press('0') == null);
        int second = i("selectedCell");
        face[second] = 4;
        suit[second] = 1; // a chain on pile 0 drops jewel 1

        // placedCount at placementLimit makes the board count as full.
        p.set("placedCount", i("placementLimit"));
        int cursor = -1, other = -1;
        // Of the 64 cells, those not -1 belong to the board; each gets gem 1 marked gold (flag 2).
        // The first becomes the cursor, and the second is then turned into an unmarked gem 2, so
        // no unmarked cell holds jewel 1.
        for (int c = 0; c < 64; c++) {
            if (gems[c] == -1) continue;
            if (cursor < 0) cursor = c;
            else if (other < 0) other = c;
            gems[c] = 1;
            flags[c] = 2;
        }
        gems[other] = 2;
        flags[other] = 0;
        p.set("cursorIndex", cursor);
        // The marks before the play, to compare after the undo.
        byte[] marked = flags.clone();
        p.press(Phone.FIRE);
        settle(p);
        assertEquals(second, pile(0));
        p.press(Phone.SOFT_LEFT);
        settle(p);
        assertEquals(first, pile(0));
        assertArrayEquals("the gold under the cursor stays", marked, flags);

        flags[other] = 2; // the whole board gold: the jewel scores 100
        int score = i("bonusScore");
        // Key 0 steps round to the second card, which the undo returned to play.
        until("the second card", () -> i("selectedCell") == second || p.press('0') == null);
        p.press(Phone.FIRE);
        settle(p);
        // The play's gain must exceed the jewel's 100.
        assertTrue(i("bonusScore") > score + 100);
        p.press(Phone.SOFT_LEFT);
        settle(p);
        assertEquals("undo takes back the 100 once", score, i("bonusScore"));

        // A third undo takes back the first play; then the board, placedCount and cursorIndex get
        // their old values, so later tests see level 1 as before.
        p.press(Phone.SOFT_LEFT);
        settle(p);
        System.arraycopy(gems0, 0, gems, 0, 64);
        System.arraycopy(flags0, 0, flags, 0, 64);
        p.set("placedCount", placed0);
        p.set("cursorIndex", cursor0);
    }

    @Test
    public void b_winBonusRoundResults() throws Exception {
        // One card left in the deck and an instant win (#2687): the jewel board fills with random
        // gems, few of them gold, where cards played in a run would have turned most of it gold.
        p.set("dealIndex", i("cellCount") - 1);
        // With dealIndex at the last cell and one card left, the deck is down to its final card.
        p.set("remainingDeal", 1);
        p.press(Phone.POUND).digits("2687");
        // Tips that open on the way are closed until the jewel board (state 5) shows.
        until("the bonus round", () -> {
            if (i("dialogMode") == 1) settle(p);
            return i("gameState") == 5;
        });
        settle(p);
        // A row of level 1's board (rows 2-5, columns 2-5) is set to 0 0 1 0: swapping the last
        // two makes three in a row.
        byte[] gems = (byte[]) p.field("cellGems"), flags = (byte[]) p.field("cellFlags");
        // row is the first cell of a board row, eight cells a row, starting with row 2 at cell 16.
        // Rows whose cells 2 to 4 are all gold (flags summing to 6) are skipped, so the match made
        // below can add gold.
        int row = 16;
        while (flags[row + 2] + flags[row + 3] + flags[row + 4] == 6) row += 8;
        // Cells 2, 3 and 5 get gem 0 and cell 4 gets gem 1; swapping cells 4 and 5 lines up gem 0
        // on cells 2, 3 and 4.
        gems[row + 2] = gems[row + 3] = gems[row + 5] = 0;
        gems[row + 4] = 1;
        int moves = i("bonusMoves");
        int gold = gold();
        swap(row + 4, row + 5);
        assertTrue("the three in a row turn gold", gold() > gold);
        assertTrue(i("bonusMoves") < moves);
        while (i("boardMode") != 7) swap(18, 19);
        // Once swaps on cells 18 and 19 have brought boardMode to 7, FIRE goes on to the results,
        // state 8.
        p.press(Phone.FIRE);
        p.await("the results", () -> i("gameState") == 8);
        // The shown total is bonusScore plus bonusPoints; it must lead columnLimits and end the
        // first detail row.
        int total = i("bonusScore") + i("bonusPoints");
        assertEquals(total, ((int[]) p.field("columnLimits"))[0]);
        assertTrue(new String(((char[][]) p.field("detailRows"))[0]).endsWith(" " + total));
        // FIRE until state 13, where questLevel must read 2.
        until("the quest map", () -> p.state() == 13 || p.press(Phone.FIRE) == null);
        assertEquals("level 2 opens", 2, i("questLevel"));
    }

    @Test
    public void c_pileChooser() throws Exception {
        // FIRE until state 12, the play of level 2.
        until("level 2", () -> p.state() == 12 || p.press(Phone.FIRE) == null);
        settle(p);
        byte[] face = (byte[]) p.field("cardFace");
        int[] free = (int[]) p.field("freeCells");
        // A card one face from pile 1's top matches both piles (pile 0 is wild).
        face[free[1]] = (byte) ((face[pile(1)] + 1) % 13);
        p.digits("00");
        assertEquals(free[1], i("selectedCell"));
        p.press(Phone.FIRE);
        settle(p);
        // Mode 2 is the pile chooser; its slot starts at 0, and RIGHT moves it to pile 1.
        assertEquals("the pile chooser opens", 2, p.call("getLevelMode"));
        assertEquals(0, i("currentSlot"));
        p.press(Phone.RIGHT);
        assertEquals(1, i("currentSlot"));
        short pile0 = pile(0);
        p.press(Phone.FIRE);
        settle(p);
        assertEquals("the card goes on the chosen pile", free[1], pile(1));
        assertEquals(pile0, pile(0));
    }

    private static int gold() {
        byte[] gems = (byte[]) p.field("cellGems"), flags = (byte[]) p.field("cellFlags");
        int n = 0;
        // Counts board cells (gem not negative) that are marked gold (flag 2).
        for (int c = 0; c < 64; c++) if (gems[c] >= 0 && flags[c] == 2) n++;
        return n;
    }

    /** Moves the jewel cursor to c, picks it with FIRE and slides it onto d (right or above). */
    private static void swap(int c, int d) throws Exception {
        // A row is cursorCell / 8, so cell 18 is row 2, column 2. UP moves the cursor until it is
        // on c's row, then RIGHT moves it until it is on c.
        until("the jewel's row", () -> i("cursorCell") / 8 == c / 8 || p.press(Phone.UP) == null);
        until("the jewel", () -> i("cursorCell") == c || p.press(Phone.RIGHT) == null);
        // FIRE picks the jewel; RIGHT then slides it when d is c + 1, and UP does otherwise.
        p.press(Phone.FIRE, d == c + 1 ? Phone.RIGHT : Phone.UP);
        // Done when no tip is open and boardMode is 7, or boardMode is 0 with swaps left and the
        // board not cleared; tips on the way are closed.
        until("the swap", () -> {
            if (i("dialogMode") == 1) settle(p);
            int mode = i("boardMode");
            return i("dialogMode") == 0 && (mode == 7 || mode == 0 && i("bonusMoves") > 0 && !(Boolean) p.call("isBoardCleared"));
        });
    }
}
