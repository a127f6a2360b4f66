/*
 * Runs the game's online features against a HighScoreServer started on a free port for each test,
 * with UNITYENTRYPOINT pointed at it, and checks both the screens reached and what the server
 * recorded, read through its no-argument methods. post plays another phone's requests to set the
 * server up beforehand; stopping the server mid-test makes the next request fail, so each
 * feature's error screen can be reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.SOFT_LEFT;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The online features (OPERATORCOMMUNITY CNG, and IPC where it differs) against the high-score
 * stand-in stubs/server/HighScoreServer, which is in the default package and so is reached by
 * reflection. Rankings need the host fix stubs/host/KeepOpenHttp (Phone starts MicroEmulator with
 * it). Each test starts a fresh phone (no record stores) and a fresh stand-in.
 */
public class OnlineTest {
    private Object server;
    private Phone p;

    @Before
    public void startServer() throws Exception {
        Phone.wipeStores();
        // Port 0 lets the server take any free port; url reads it back through port.
        server = Class.forName("HighScoreServer").getMethod("start", int.class).invoke(null, 0);
    }

    @After
    public void stopServerAndPhone() throws Exception {
        server("stop");
        if (p != null) p.close();
    }

    /**
     * Calls a public no-argument method of the server by name, so tests read its records without
     * its class at compile time.
     */
    private Object server(String method) throws Exception {
        return server.getClass().getMethod(method).invoke(server);
    }

    private String url() throws Exception {
        return "http://127.0.0.1:" + server("port") + "/";
    }

    /** A request as another phone sends it (GameMidlet.openPostStream's layout): other players' data. */
    private void post(String uid, String command, Object... fields) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url()).openConnection();
        c.setDoOutput(true);
        // Fields go out in order: an Integer as writeInt, anything else as writeUTF, so a field of
        // another type fails the cast.
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            out.writeInt(80001);
            out.writeUTF(uid);
            out.writeInt(1);
            out.writeInt(1);
            out.writeUTF("EN");
            out.writeInt(0);
            out.writeInt(1);
            out.writeUTF(command);
            for (Object f : fields) {
                if (f instanceof Integer) out.writeInt((Integer) f);
                else out.writeUTF((String) f);
            }
        }
        // Reading the response sends the request and waits for the server to answer before the
        // test goes on.
        c.getInputStream().close();
    }

    /** Starts the phone against the stand-in and answers the language and sound prompts. */
    private Phone start(String... properties) throws Exception {
        // UNITYENTRYPOINT goes first so that a test's own pair for it, applied later by
        // Phone.start, replaces it, as waitScreenResendsAfterItsTime does.
        String[] props = new String[properties.length + 2];
        props[0] = "UNITYENTRYPOINT";
        props[1] = url();
        System.arraycopy(properties, 0, props, 2, properties.length);
        p = Phone.start(props);
        p.awaitScreen(5, 0).press(FIRE);
        p.awaitScreen(5, 1).press(Phone.SOFT_RIGHT);
        return p;
    }

    /** From the screen that ends the online start (29, 34, 35 ...) past the title to the main menu. */
    private void toMainMenu() throws Exception {
        p.press(FIRE).await("the title", () -> p.screen() == 4);
        p.press(FIRE).await("the splash", () -> p.screen() == 3);
        p.press(FIRE).awaitScreen(5, 5);
    }

    private void expectScreen(int state, int screen, String text) throws Exception {
        p.awaitScreen(state, screen);
        assertTrue(p.text(), p.text().contains(text));
    }

    @Test
    public void unknownNicknameIsRegisteredAfterARefusal() throws Exception {
        post("player2", "M7Register", "AGMT");
        start();
        expectScreen(5, 30, "Register now");
        // The command log shows player2's registration, then this phone, as player1, looking
        // itself up before offering to register.
        assertEquals(Arrays.asList("player2 M7Register", "player1 LookupUserProp"), server("commands"));
        p.press(FIRE).awaitScreen(5, 31);
        p.digits("2468").press(SOFT_LEFT).awaitScreen(5, 32);
        // 2468 as the nickname keys, 1234 as the PIN; player2 already holds that nickname, so the
        // server refuses it.
        p.digits("1234").press(SOFT_LEFT);
        expectScreen(5, 33, "already taken");
        p.press(FIRE).awaitScreen(5, 31);
        // One more key lengthens the nickname; the PIN is kept, so SOFT_LEFT alone sends it again
        // with 1234.
        p.digits("9").press(SOFT_LEFT).awaitScreen(5, 32);
        p.press(SOFT_LEFT);
        expectScreen(5, 35, "registered");
        assertEquals(Arrays.asList("player2|AGMT", "player1|AGMTW|1234"), server("registrations"));
    }

    @Test
    public void knownNicknameOpensTheCommunityMenu() throws Exception {
        post("player1", "M7Register", "AGMT", "1234");
        // A score of 500 by another player gives the ranking one line to show.
        post("player2", "addHighScore", 500, "", "BOB");
        start();
        expectScreen(5, 29, "Play online as AGMT");
        p.press(FIRE);
        toMainMenu();
        p.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expectScreen(5, 41, "Recommend game");
        p.press(FIRE);
        expectScreen(5, 40, "1.\u00a0BOB\u00a0- 500");
        p.press(FIRE).awaitScreen(5, 41);
        p.press(DOWN, FIRE);
        expectScreen(5, 36, "Rate this game");
        // The second rating choice reaches the server as 4.
        p.press(DOWN, FIRE);
        expectScreen(5, 37, "Thank you for your rating");
        assertEquals(Collections.singletonMap("player1", 4), server("ratings"));
        p.press(FIRE).awaitScreen(5, 41);
        p.press(DOWN, DOWN, FIRE);
        expectScreen(5, 42, "recommendation has been sent");

        // With the server gone, the ranking, rating and recommendation each end on their own error
        // screen.
        server("stop");
        p.press(FIRE).awaitScreen(5, 41);
        p.press(FIRE);
        expectScreen(5, 39, "could not be loaded");
        p.press(FIRE).awaitScreen(5, 41);
        p.press(DOWN, FIRE).awaitScreen(5, 36);
        p.press(FIRE);
        expectScreen(5, 38, "could not be sent");
        p.press(FIRE).awaitScreen(5, 41);
        p.press(DOWN, DOWN, FIRE);
        expectScreen(5, 43, "could not be sent");
    }

    /**
     * Plays the level just opened to its end, back to the quest map's upload offer (screen 56).
     * Winning takes play no test can press in reasonable time: every card is marked played, as
     * the last play leaves them, and the bonus round's moves are used up; keys do the rest.
     */
    private void winLevel() throws Exception {
        p.await("the deal", () -> (Integer) p.field("gameState") == 1);
        Arrays.fill((byte[]) p.field("cardFlags"), 0, (Integer) p.field("boardCardCount"), (byte) 3);
        // Alternates SOFT_LEFT and FIRE until the upload offer shows; each press takes 300 ms, so
        // the cap of 60 presses is about 18 seconds.
        for (int n = 0; !(p.state() == 13 && p.screen() == 56); n++) {
            // Zeroing bonusMoves each time state 5 shows lets the bonus round end at the next
            // presses.
            if ((Integer) p.field("gameState") == 5) p.set("bonusMoves", 0);
            assertTrue("stuck in state " + p.state(), n < 60);
            p.press(n % 2 == 0 ? SOFT_LEFT : FIRE);
        }
    }

    @Test
    public void scoreIsUploadedAfterALevel() throws Exception {
        post("player1", "M7Register", "AGMT", "1234");
        start().awaitScreen(5, 29).press(FIRE);
        toMainMenu();
        p.press(FIRE).awaitScreen(13, 53).press(FIRE).awaitScreen(13, 50).press(FIRE).awaitScreen(13, 51).press(FIRE);
        winLevel();
        // Read before the upload, to compare with the score the server stores.
        int score = (Integer) p.field("finalScore");
        expectScreen(13, 56, "Send your score");
        p.press(SOFT_LEFT);
        expectScreen(13, 58, "Score " + score + " stored");
        assertEquals(Collections.singletonMap("player1", score), server("scores"));

        // FIRE leaves the stored notice for the quest map, and the next level starts the same way.
        p.press(FIRE).awaitScreen(13, 55).press(FIRE).awaitScreen(13, 50).press(FIRE).awaitScreen(13, 51).press(FIRE);
        winLevel();
        server("stop");
        p.press(SOFT_LEFT);
        expectScreen(13, 57, "could not be sent");
    }

    @Test
    public void waitScreenResendsAfterItsTime() throws Exception {
        // A loopback socket that accepts but never answers, so the game stays on its wait screen;
        // the 30-second timeout keeps accept from blocking forever.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            silent.setSoTimeout(30000);
            start("UNITYENTRYPOINT", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            try (Socket first = silent.accept()) {
                expectScreen(5, 28, "Connecting");
                Object page = p.field("currentSprite");
                // Slot 0 of the wait page holds its header; index 5 is the page's time of 60000,
                // cut to 500 so it ends within the test.
                int[] header = (int[]) page.getClass().getMethod("getSlot", int.class).invoke(page, 0);
                assertEquals(60000, header[5]);
                header[5] = 500;    // the page's time (Sprite.setLimit), shortened for the test
                // The second connection is the resend; closing it at once fails the request and
                // leads to the no-connection screen.
                silent.accept().close();
            }
        }
        expectScreen(5, 34, "No connection to the server");
        p.press(FIRE);
        toMainMenu();
        assertTrue(p.text(), !p.text().contains("Community"));
    }

    @Test
    public void failedRegistrationTurnsOnlineOff() throws Exception {
        // No registration posted, so the phone is offered one; stopping the server makes the
        // attempt fail.
        start().awaitScreen(5, 30);
        server("stop");
        p.press(FIRE).awaitScreen(5, 31);
        p.digits("2468").press(SOFT_LEFT).awaitScreen(5, 32);
        p.digits("1234").press(SOFT_LEFT);
        expectScreen(5, 33, "Registration failed");
        p.press(FIRE);
        toMainMenu();
        assertTrue(p.text(), !p.text().contains("Community"));
    }

    @Test
    public void ipcRegistersWithoutPinAndRatesOnItsOwnScale() throws Exception {
        start("OPERATORCOMMUNITY", "IPC");
        expectScreen(5, 30, "Choose a nickname");
        p.press(FIRE).awaitScreen(5, 31);
        // Under IPC no PIN is asked: the nickname is sent straight after it is typed, and stored
        // without a PIN.
        p.digits("2468").press(SOFT_LEFT);
        expectScreen(5, 35, "nickname has been saved");
        assertEquals(Collections.singletonList("player1|AGMT"), server("registrations"));
        toMainMenu();
        p.press(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        expectScreen(5, 41, "Rate the game");
        p.press(DOWN, FIRE);
        expectScreen(5, 36, "5 - Excellent");
        p.press(DOWN, FIRE);
        // IPC shows its own labels, yet the server gets the same 4 as under CNG.
        expectScreen(5, 37, "You rated this game: 4 - Good");
        assertEquals(Collections.singletonMap("player1", 4), server("ratings"));
    }
}
