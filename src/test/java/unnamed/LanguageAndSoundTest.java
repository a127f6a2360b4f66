package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 2 and 3: language and sound, chosen, changed, and read back from store "b" after a restart. */
public class LanguageAndSoundTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null) phone.close();
    }


    private Phone restart() throws Exception {
        close();
        return phone = Phone.start("OPERATORCOMMUNITY", null);
    }

    private static byte[] settings() throws Exception {
        return Phone.records("b")[0];
    }

    @Test
    public void languageChosenOnFirstRunThenInOptionsIsShownAndKept() throws Exception {
        Phone.wipeStores();
        phone = Phone.start("OPERATORCOMMUNITY", null);
        phone.awaitScreen(5, 0).press(DOWN, DOWN, DOWN, FIRE);                      // Deutsch
        phone.awaitScreen(5, 1);
        assertTrue(phone.text(), phone.text().startsWith("Mit Ton spielen?"));
        assertEquals("Abbruch", new String((char[]) phone.field("secondRef")));     // the soft keys too
        phone.press(SOFT_RIGHT).awaitScreen(5, 4).press(FIRE).awaitScreen(5, 3).press(FIRE).awaitScreen(5, 5);
        assertTrue(phone.text(), phone.text().startsWith("Hauptmenü Neue Reise Freies Spiel"));
        phone.press(DOWN, DOWN, DOWN, FIRE).awaitScreen(5, 6).press(FIRE).awaitScreen(5, 24);
        phone.press(DOWN, DOWN, FIRE).awaitScreen(5, 6);                            // Italiano
        assertEquals("Opzioni Lingua Audio: no Indietro ", phone.text());
        assertArrayEquals(new byte[] {0, 0, 0, 0, 2}, settings());                  // sound off, language 2

        restart().awaitScreen(5, 1);                                                // no language question
        assertTrue(phone.text(), phone.text().startsWith("Giocare con l'audio?"));
        assertTrue(phone.text(), phone.text().contains("spento"));                  // the "no" is kept too
    }

    @Test
    public void soundFromThePromptOptionsAndPauseMenuIsKeptAndTheCountdownKeepsIt() throws Exception {
        Phone.wipeStores();
        phone = Phone.start("OPERATORCOMMUNITY", null);
        phone.awaitScreen(5, 0).press(FIRE).awaitScreen(5, 1).press(SOFT_LEFT).awaitScreen(5, 4);
        assertEquals(1, settings()[0]);
        phone.press(FIRE).awaitScreen(5, 3).press(FIRE).awaitScreen(5, 5);
        phone.press(DOWN, DOWN, DOWN, FIRE).awaitScreen(5, 6).press(DOWN, FIRE);
        phone.await("the sound item to change", () -> phone.text().equals("Options Language Sound: off Back "));
        assertEquals(0, settings()[0]);

        phone.press(SOFT_RIGHT).awaitScreen(5, 5).press(DOWN, FIRE).awaitScreen(9, 48);   // free play
        phone.press(FIRE).awaitScreen(9, 49).press(FIRE).awaitState(8).press(SOFT_RIGHT).awaitScreen(7, 44);
        phone.press(DOWN, DOWN, FIRE);
        phone.await("the sound item to change", () -> phone.text().contains("Sound: on"));
        assertEquals(1, settings()[0]);

        restart().awaitScreen(5, 1);
        assertTrue(phone.text(), phone.text().contains("Sound stays on in"));
        phone.await("the last second", () -> phone.text().contains("stays on in 1 second."));
        phone.awaitScreen(5, 4);                                                     // no key pressed
        assertEquals(true, phone.field("soundEnabled"));
        assertEquals(0, phone.field("currentTrack"));                                // the menu music plays
        assertEquals(1, settings()[0]);
    }
}
