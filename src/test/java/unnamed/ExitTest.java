package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Exit saves stores "a" and "b" and ends the MIDlet; More games hands the catalogue URL to the phone. */
public class ExitTest {
    private Phone phone;
    private byte[] a, b;

    @After
    public void close() throws Exception {
        if (phone != null) phone.close();
    }


    /** To the main menu; then the stores (written at the sound prompt) are deleted, to be written again. */
    private void toMainMenuWithoutStores(String... properties) throws Exception {
        // Wiping first makes the sound prompt write both stores afresh; deleting them at the main
        // menu lets the exit's save be told apart from that first write.
        Phone.wipeStores();
        phone = Phone.start(properties).toMainMenu();
        RecordStore.deleteRecordStore("a");
        RecordStore.deleteRecordStore("b");
        // Captured before any key is pressed, so the exit's save must match these bytes exactly.
        a = written("writeState");      // what the game holds now, in its own record format
        b = written("writeSettings");
    }

    private byte[] written(String writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        phone.call(writer, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Only the first record of each store is compared.
     */
    private void assertEndedAndSaved() throws Exception {
        phone.await("the MIDlet to end", () -> !Phone.running());
        assertArrayEquals(a, Phone.records("a")[0]);
        assertArrayEquals(b, Phone.records("b")[0]);
    }

    @Test
    public void exitAsksThenSavesBothStoresAndEnds() throws Exception {
        toMainMenuWithoutStores("OPERATORCOMMUNITY", null);
        // Seven downs from the first item reach Exit; screen 23 is its question.
        phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE).awaitScreen(5, 23);
        assertEquals("Do you really want to exit? ", phone.text());
        phone.press(SOFT_RIGHT).awaitScreen(5, 5);                       // Cancel: nothing saved, still running
        // Store "b" was deleted at the main menu, so its absence shows Cancel wrote nothing.
        assertNull(Phone.records("b"));
        phone.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE).awaitScreen(5, 23).press(SOFT_LEFT);
        assertEndedAndSaved();
    }

    @Test
    public void moreGamesHandsTheCatalogUrlToThePhoneAndCloses() throws Exception {
        // MicroEmulator's headless device reports a platformRequest as an info message.
        List<String> messages = new CopyOnWriteArrayList<>();
        // Registered before the phone starts, so no message from this run is missed.
        Message.addListener((level, title, text, error) -> messages.add(text));
        toMainMenuWithoutStores("OPERATORCOMMUNITY", null, "UNITYGAMECATALOGURL", "http://127.0.0.1:1/catalog?game=7");
        phone.press(DOWN, DOWN, DOWN, DOWN, FIRE).awaitScreen(5, 8).press(SOFT_LEFT);
        assertEndedAndSaved();
        // Polled rather than asserted at once, since the message may come after the MIDlet has
        // ended.
        phone.await("the URL request", () -> messages.contains(
                "MIDlet requests that the device handle the following URL: http://127.0.0.1:1/catalog?game=7"));
    }
}
