package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help pages from the main menu's Help, and About with the .jad's name, version and vendor. */
public class HelpAndAboutTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        Phone.wipeStores();
        // Version and vendor are replaced so that About's text is known; the wiped stores bring
        // the first-run prompts.
        phone = Phone.start("OPERATORCOMMUNITY", null, "MIDlet-Version", "2.7.1", "MIDlet-Vendor", "Test Vendor").toMainMenu();
    }

    @Test
    public void everyHelpItemOpensItsPageAndBackReturnsToTheList() throws Exception {
        phone.awaitScreen(5, 5).press(DOWN, DOWN, FIRE).awaitScreen(5, 11);
        int[] pages = {12, 13, 14, 18, 15, 16, 17, 19, 20, 21};   // in the order the list shows them
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < pages.length; i++) {
            // Item i takes i downs from the top, so Back must leave the cursor on the first item.
            for (int k = 0; k < i; k++) phone.press(DOWN);
            phone.press(FIRE).awaitScreen(5, pages[i]);
            String text = phone.text();
            // Every argument filled in (soft key names, card symbols), no missing text.
            assertFalse(text, text.trim().isEmpty() || text.contains("$") || text.contains("!MTF!"));
            texts.add(text);
            phone.press(SOFT_RIGHT).awaitScreen(5, 11);
        }
        // All texts differ, so no two items opened the same page.
        assertEquals(pages.length, texts.size());
        phone.press(SOFT_RIGHT).awaitScreen(5, 5);
    }

    @Test
    public void aboutShowsNameVersionAndVendorFromTheJad() throws Exception {
        phone.awaitScreen(5, 5).press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE).awaitScreen(5, 22);
        // The trailing space comes from text(), which ends every line with one.
        assertEquals("Card Jewel Puzzle Version 2.7.1 Test Vendor ", phone.text());
        phone.press(SOFT_RIGHT).awaitScreen(5, 5);
    }
}
