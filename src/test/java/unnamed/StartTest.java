package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Loading, title, splash and a main menu that offers what the .jad's properties call for. */
public class StartTest {
    private Phone phone;
    private Object server;

    @After
    public void close() throws Exception {
        // The server is stopped before the phone closes, and both only if the test got that far.
        if (server != null) server.getClass().getMethod("stop").invoke(server);
        if (phone != null) phone.close();
    }


    /** The server stand-in (default package, so reached by reflection) on a free port; returns its URL. */
    private String startServer() throws Exception {
        // Port 0 lets the server take a free port; the URL uses the port it reports.
        server = Class.forName("HighScoreServer").getMethod("start", int.class).invoke(null, 0);
        return "http://127.0.0.1:" + server.getClass().getMethod("port").invoke(server) + "/";
    }

    @Test
    public void offlineBuildShowsTitleSplashAndTheFullOfflineMenuWithoutKeys() throws Exception {
        Phone.wipeStores();
        phone = Phone.start("OPERATORCOMMUNITY", null);
        // Screens 0 and 1 move on only with a key.
        phone.awaitScreen(5, 0).press(FIRE).awaitScreen(5, 1).press(SOFT_RIGHT);
        // No key from here: the title and the splash each move on by themselves.
        phone.awaitScreen(5, 4).awaitScreen(5, 3).awaitScreen(5, 5);
        assertEquals("Main menu New quest Free play Help Options More games High scores About Exit ", phone.text());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onlineBuildOffersCommunityInsteadOfHighScores() throws Exception {
        Phone.wipeStores();
        String url = startServer();
        Field names = server.getClass().getDeclaredField("nicknames");
        names.setAccessible(true);
        ((Map<String, String>) names.get(server)).put("player1", "ANNA");   // registered in an earlier session
        phone = Phone.start("UNITYENTRYPOINT", url);
        // The online build shows screen 29 before the title, greeting the stored nickname.
        phone.awaitScreen(5, 0).press(FIRE).awaitScreen(5, 1).press(SOFT_RIGHT).awaitScreen(5, 29);
        assertTrue(phone.text(), phone.text().contains("Play online as ANNA"));
        phone.press(FIRE).awaitScreen(5, 4).press(FIRE).awaitScreen(5, 3).press(FIRE).awaitScreen(5, 5);
        assertEquals("Main menu New quest Free play Help Options More games Community About Exit ", phone.text());
    }

    @Test
    public void demoModeKeepsOnlineFeaturesOffAndNoCatalogUrlHidesMoreGames() throws Exception {
        Phone.wipeStores();
        String url = startServer();
        // Demo mode puts High scores back in place of Community, and a null catalog URL drops More
        // games.
        phone = Phone.start("UNITYENTRYPOINT", url, "UNITYDEMOMODE", "1", "UNITYGAMECATALOGURL", null).toMainMenu();
        assertEquals("Main menu New quest Free play Help Options High scores About Exit ", phone.text());
        // Still in force later: a new quest asks for a name instead of taking an online nickname.
        phone.press(FIRE).awaitScreen(5, 26);
        List<?> sent = (List<?>) server.getClass().getMethod("commands").invoke(server);
        // Even with a server URL set, nothing has been sent to it by the time the name entry
        // shows.
        assertTrue(sent + " sent", sent.isEmpty());
    }
}
