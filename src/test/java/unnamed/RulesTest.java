/*
 * Plays free play's first level on one phone and checks the card rules by rewriting faces and
 * suits through reflection before each FIRE. The setup picks free play from the menu, waits for
 * play state 8 and closes the tips. The tests run in name order on shared game state: b starts
 * where a's moves left the level, and c starts from b's new deal. The helper plays sets the faces,
 * plays the selected card and reports whether it reached pile 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.PlayLevelTest.settle;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The card rules on free play's first level: which card goes on which pile, undo, the empty deck
 * and the lost game. Faces are set by reflection, as the shuffle would take long to deal them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    private static Phone p;

    @BeforeClass
    public static void freePlayLevel1() throws Exception {
        Phone.wipeStores();
        p = Phone.start("OPERATORCOMMUNITY", null).toMainMenu();
        // DOWN and FIRE pick free play; two more FIRE presses start its first level, whose play
        // state here is 8.
        p.press(Phone.DOWN, Phone.FIRE).awaitScreen(9, 48).press(Phone.FIRE).awaitScreen(9, 49).press(Phone.FIRE).awaitState(8);
        settle(p);
    }

    private static int i(String field) {
        return (Integer) p.field(field);
    }

    /**
     * Top card index of pile 0, the only pile these tests use.
     */
    private static short pile() {
        return ((short[]) p.field("attachedCards"))[0];
    }

    private static byte[] flags() {
        return (byte[]) p.field("cardFlags");
    }

    /** Gives the pile's top and the selected card these faces (suit 10 for specials), then FIRE. */
    private static boolean plays(int pileFace, int cardFace) throws Exception {
        byte[] face = (byte[]) p.field("cardFace"), suit = (byte[]) p.field("cardSuit");
        int card = i("selectedCell");
        // A negative pileFace leaves the pile's top as it is, for playing on the current top.
        if (pileFace >= 0) face[pile()] = (byte) pileFace;
        face[card] = (byte) cardFace;
        // Faces 13 and up are special cards and get suit 10; the others get suit 0.
        suit[card] = (byte) (cardFace >= 13 ? 10 : 0);
        p.press(Phone.FIRE);
        settle(p);
        // The play took if the selected card is now on top. For example, plays(5, 4) sets top 5
        // and card 4, and a face one below matches.
        return pile() == card;
    }

    private static void toDeck() throws Exception {
        // Presses DOWN until level mode 1, the deck.
        PlayLevelTest.until("the deck", () -> (Integer) p.call("getLevelMode") == 1 || p.press(Phone.DOWN) == null);
    }

    @Test
    public void a_matchingAndUndo() throws Exception {
        p.digits("0");
        // The first playable card on this level is card 3.
        assertEquals(3, i("selectedCell"));
        assertTrue("a card one face below the pile's plays", plays(5, 4));
        assertFalse("two faces apart does not", plays(5, 7));
        assertFalse("nor the same face", plays(5, 5));
        // The play of card 3 moved the selection on to card 4, and the two refused plays left it
        // there.
        assertEquals(4, i("selectedCell"));
        int score = i("bonusScore");
        assertTrue("an ace goes on a king", plays(12, 0));
        assertEquals("the card under both played cards turns face up", 1, flags()[0]);

        p.press(Phone.SOFT_LEFT);
        settle(p);
        assertEquals("undo turns it face down again", 2, flags()[0]);
        assertEquals(1, flags()[4]);
        assertEquals(3, pile());
        assertEquals(score, i("bonusScore"));
        // -1 keeps the top, which is card 3, still at face 12.
        assertTrue("and the move can be made again", plays(-1, 0));

        assertTrue("a special card goes on any pile", plays(5, 13));
        assertTrue("any card goes on a special card", plays(-1, 9));
        assertTrue(plays(5, 21));
        assertFalse("after a 21 kings and aces do not wrap", plays(12, 0));
        p.press(Phone.SOFT_LEFT);
        settle(p);
        assertTrue("undoing the 21 lets them wrap again", plays(12, 0));
        assertTrue(plays(5, 19));
        assertTrue("after a 19 equal faces match", plays(6, 6));
        assertTrue(plays(5, 22));
        assertFalse("a 22 ends that", plays(6, 6));
    }

    @Test
    public void b_emptyDeckLostGameRetry() throws Exception {
        // The index of the deck's final card.
        int last = i("cellCount") - 1;
        p.set("dealIndex", last); // the deck down to its last card
        p.set("remainingDeal", 1);
        byte[] face = (byte[]) p.field("cardFace");
        face[last] = 6;
        for (int c = 0; c < i("boardCardCount"); c++) face[c] = 0; // no card matches a 6
        toDeck();
        p.press(Phone.FIRE);
        settle(p);
        assertEquals(last, pile());
        assertEquals(0, i("remainingDeal"));
        // A second FIRE, now on the empty deck.
        p.press(Phone.FIRE);
        assertEquals("FIRE on the empty deck deals nothing", last, pile());
        assertEquals("and goes to a card", 0, p.call("getLevelMode"));

        // With no move left the game is lost by itself (state 9); FIRE then asks to retry (state
        // 10), and SOFT_LEFT accepts.
        p.await("the lost game", () -> i("gameState") == 9);
        p.press(Phone.FIRE);
        assertEquals("the retry question", 10, i("gameState"));
        p.press(Phone.SOFT_LEFT);
        settle(p);
        assertEquals("a new deal", 30, i("remainingDeal"));
        assertEquals(9, pile());
        for (int c = 0; c < i("boardCardCount"); c++) assertEquals(c < 3 ? 2 : 1, flags()[c]);
    }

    @Test
    public void c_undoLimit() throws Exception {
        toDeck();
        // Eleven deals from the new deck of 30 leave 19; after the retry, pile 0 shows card 9 and
        // deals go from card 10 up.
        for (int n = 0; n < 11; n++) {
            p.press(Phone.FIRE);
            settle(p);
        }
        assertEquals(19, i("remainingDeal"));
        // Eleven undos, of which only ten apply, so one deal stays.
        for (int n = 0; n < 11; n++) {
            p.press(Phone.SOFT_LEFT);
            settle(p);
        }
        assertEquals("ten undos, the eleventh does nothing", 29, i("remainingDeal"));
        assertEquals("the pile holds the first dealt card", 10, pile());
        assertNull("the undo label is gone", p.field("leftSoftKey"));
    }
}
