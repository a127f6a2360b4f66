/*
 * Checks that the language and sound choices, made at first run, in the options menu and in the
 * pause menu, land in record 0 of store "b" (byte 0 sound, byte 4 language) and are honoured after
 * a restart, and that a sound plays at its loaded volume. restart ends the MIDlet but keeps the
 * stores, so the next start reads them back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Test;

/** Language and sound, chosen, changed, and read back from store "b" after a restart. */
public class LanguageAndSoundTest {
    private Phone phone;

    @After
    public void close() throws Exception {
        if (phone != null) phone.close();
    }


    private Phone restart() throws Exception {
        // Phone.start returns the first running GameMidlet it finds, so the old one must end first
        // or it would be returned again.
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
        assertEquals("Abbruch", new String((char[]) phone.field("rightSoftKey")));     // the soft keys too
        // No to sound, then past the title (screen 4) and the splash (screen 3) to the main menu.
        phone.press(SOFT_RIGHT).awaitScreen(5, 4).press(FIRE).awaitScreen(5, 3).press(FIRE).awaitScreen(5, 5);
        assertTrue(phone.text(), phone.text().startsWith("Hauptmenü Neue Reise Freies Spiel"));
        phone.press(DOWN, DOWN, DOWN, FIRE).awaitScreen(5, 6).press(FIRE).awaitScreen(5, 24);
        phone.press(DOWN, DOWN, FIRE).awaitScreen(5, 6);                            // Italiano
        assertEquals("Opzioni Lingua Audio: no Indietro ", phone.text());
        // Two DOWNs from the top of the language list pick index 2, stored at byte 4; byte 0 still
        // holds the earlier "no" to sound.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 2}, settings());                  // sound off, language 2

        // With a language stored, screen 0 is skipped and the sound prompt comes first.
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
        // The second options item toggles sound; the label is polled before the store is read.
        phone.await("the sound item to change", () -> phone.text().equals("Options Language Sound: off Back "));
        assertEquals(0, settings()[0]);

        phone.press(SOFT_RIGHT).awaitScreen(5, 5).press(DOWN, FIRE).awaitScreen(9, 48);   // free play
        // The level list's first level starts play (state 8); SOFT_RIGHT then opens the pause
        // menu, whose third item toggles sound.
        phone.press(FIRE).awaitScreen(9, 49).press(FIRE).awaitState(8).press(SOFT_RIGHT).awaitScreen(7, 44);
        phone.press(DOWN, DOWN, FIRE);
        phone.await("the sound item to change", () -> phone.text().contains("Sound: on"));
        assertEquals(1, settings()[0]);

        restart().awaitScreen(5, 1);
        assertTrue(phone.text(), phone.text().contains("Sound stays on in"));
        // Without a key press the prompt counts down to 1 second and then moves on to the title,
        // keeping the stored "on".
        phone.await("the last second", () -> phone.text().contains("stays on in 1 second."));
        phone.awaitScreen(5, 4);                                                     // no key pressed
        assertEquals(true, phone.field("soundEnabled"));
        assertEquals(0, phone.field("currentTrack"));                                // the menu music plays
        assertEquals(1, settings()[0]);
    }

    /**
     * A sound plays at the volume loadSounds gave it (65). The host's players keep no level, so a
     * player that records it takes the place of one.
     */
    @Test
    public void soundsPlayAtTheirOwnVolume() throws Exception {
        Phone.wipeStores();
        phone = Phone.start("OPERATORCOMMUNITY", null);
        phone.awaitScreen(5, 0).press(FIRE).awaitScreen(5, 1).press(SOFT_LEFT).awaitScreen(5, 4);
        List<Integer> levels = new ArrayList<>();
        // A holder, so the handler can return the VolumeControl proxy that is built only after the
        // handler itself.
        Object[] control = new Object[1];
        // One handler serves both proxies: it records each setLevel, hands out the control,
        // compares by identity and returns zero, false or null for the rest, since a proxy
        // returning null for a primitive return type throws.
        InvocationHandler recorder = (proxy, m, args) -> {
            if (m.getName().equals("setLevel")) levels.add((Integer) args[0]);
            if (m.getName().equals("getControl")) return control[0];
            if (m.getName().equals("equals")) return proxy == args[0];
            Class<?> type = m.getReturnType();
            return type == int.class ? Integer.valueOf(0) : type == long.class ? Long.valueOf(0) : type == boolean.class ? Boolean.FALSE : null;
        };
        control[0] = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {VolumeControl.class}, recorder);
        Object player = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, recorder);
        ((Object[]) phone.field("players"))[5] = player;    // moveback.amr
        // Playing slot 5 through the recording player must make it the current track and set level
        // 65 on it twice.
        phone.call("playSound", 5, 100);
        assertEquals(5, phone.field("currentTrack"));
        assertEquals(Arrays.asList(65, 65), levels);
    }
}
