package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.stream.IntStream;

import org.junit.Test;

/**
 * The local top 10 starts with its defaults; the quest total goes in
 * at its place when the last level is won, and stays after an exit. From level 25 on, a level
 * opens the next only with an all-gold jewel board.
 */
public class HighScoreTest {
    private static final String[] DEFAULTS = {"JADE - 100000", "OPAL - 90000", "RUBY - 80000", "ONYX - 70000",
            "AMBR - 60000", "GEM - 40000", "ZIRC - 20000", "BERY - 10000", "MICA - 5000", "TALC - 1000"};

    private static String table(String... entries) {
        StringBuilder b = new StringBuilder("High scores ");
        for (int i = 0; i < entries.length; i++) b.append(i + 1).append(". ").append(entries[i]).append(' ');
        return b.toString();
    }

    private static String text(Phone p) {
        // The table separates rank, name and score with no-break spaces; they are replaced so the
        // expected texts can use plain ones.
        return p.text().replace('\u00a0', ' ');
    }

    @Test
    public void questTotalEntersTheTableAndStaysAfterExit() throws Exception {
        Phone.wipeStores();
        Phone p = Phone.start("OPERATORCOMMUNITY", null).toMainMenu();
        QuestTest.select(p, "High scores");
        p.awaitScreen(5, 9);
        assertEquals(table(DEFAULTS), text(p));

        p.press(Phone.SOFT_RIGHT).awaitScreen(5, 5);
        QuestTest.select(p, "New quest");
        QuestTest.name(p.awaitScreen(5, 26));
        p.press(Phone.SOFT_LEFT).awaitScreen(13, 53);
        // Level 25 as the newest level: 24 wins by keys would take too long.
        p.set("questLevel", 25);
        p.press(Phone.FIRE).awaitScreen(13, 50).press(Phone.FIRE).awaitScreen(13, 51).press(Phone.FIRE);
        QuestTest.win(p, false);
        // Won with a tile not gold, level 25 opens nothing: no story, no level 26.
        assertEquals(50, p.screen());
        assertEquals(25, new QuestTest.Saved().level);

        p.press(Phone.SOFT_RIGHT).awaitScreen(5, 5);
        p.press(Phone.POUND).digits("7867"); // the game's code that opens every level
        QuestTest.select(p, "Continue quest");
        p.awaitScreen(13, 50).press(Phone.FIRE).awaitScreen(13, 51);
        // The quest total (the sum of the levels' scores) ties the second default score.
        int[] scores = (int[]) p.field("columnLimits");
        // Tops up the last level so the scores sum to exactly 90000; for example, a sum of 85000
        // adds 5000 to index 31.
        scores[31] += 90000 - IntStream.of(scores).sum();
        p.press(Phone.FIRE);
        QuestTest.win(p, true);
        p.awaitScreen(13, 55).press(Phone.FIRE).awaitScreen(13, 54).press(Phone.FIRE).awaitScreen(6, 10);
        // The tie goes in below the existing 90000, and the last default, TALC, drops out of the
        // ten.
        String entered = table("JADE - 100000", "OPAL - 90000", "BD - 90000", "RUBY - 80000", "ONYX - 70000",
                "AMBR - 60000", "GEM - 40000", "ZIRC - 20000", "BERY - 10000", "MICA - 5000");
        assertEquals(entered, text(p));
        p.press(Phone.FIRE).awaitScreen(5, 5);
        // The quest is over, so Continue quest is no longer offered.
        assertFalse(p.text().contains("Continue quest"));

        QuestTest.exit(p);
        // After the restart the table can only come from the stores.
        p = QuestTest.restart();
        QuestTest.select(p, "High scores");
        p.awaitScreen(5, 9);
        assertEquals(entered, text(p));
    }
}
