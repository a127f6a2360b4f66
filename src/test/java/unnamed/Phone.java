package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's Headless launcher, in this JVM, with the
 * shipped .jad (some properties may be changed), presses keys as the phone's keypad sends them and
 * reads the canvas's state. The game's classes live in MicroEmulator's class loader, so they are
 * reached by reflection. Each test class runs in its own JVM (see the pom), so one start a class.
 */
public final class Phone {
    /**
     * Special keys use negative codes; STAR and POUND are the character codes of '*' and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, CLEAR = -8, STAR = 42, POUND = 35;

    public final Object game;
    private final MIDlet midlet;

    private Phone(MIDlet midlet, Object game) {
        this.midlet = midlet;
        this.game = game;
    }

    /** The record stores persist under user.home; a new phone starts with none. */
    public static void wipeStores() throws IOException {
        Path home = Paths.get(System.getProperty("user.home"), ".microemulator");
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                // Deepest paths come first, so each directory is already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Starts the game with the shipped .jad, with each given property replaced (null drops it). */
    public static Phone start(String... properties) throws Exception {
        Map<String, String> jad = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Paths.get("game.jad"))) {
            int colon = line.indexOf(':');
            // Splits at the first colon only, so values such as URLs keep their own colons.
            if (colon > 0) jad.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        for (int i = 0; i < properties.length; i += 2) {
            // Properties come in key and value pairs; an odd count fails on the last key.
            if (properties[i + 1] == null) jad.remove(properties[i]);
            else jad.put(properties[i], properties[i + 1]);
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            for (Map.Entry<String, String> e : jad.entrySet()) out.write(e.getKey() + ": " + e.getValue() + "\n");
        }
        // --rms file keeps the stores on disk under user.home, where wipeStores clears them.
        String[] args = {"--impl", "KeepOpenHttp", "--rms", "file", "--propertiesjad", file.getPath(), "com.ixtatec.jewelquestsolitaire.GameMidlet"};
        // The host runs on its own daemon thread, so the test thread goes on and the host cannot
        // keep the JVM alive.
        Thread host = new Thread(() -> Headless.main(args), "host");
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Another MIDlet may be current first, and getGame stays null until the canvas exists;
            // both mean the loop waits.
            boolean ours = midlet != null && midlet.getClass().getName().endsWith(".GameMidlet");
            Object game = ours ? midlet.getClass().getMethod("getGame").invoke(null) : null;
            if (game != null) return new Phone(midlet, game);
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    public Object field(String name) {
        try {
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public void set(String name, Object value) {
        try {
            Field f = game.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public Object call(String name, Object... args) {
        try {
            for (Method m : game.getClass().getDeclaredMethods()) {
                // Matched by name and argument count only: the first such declared method wins, so
                // overloads with the same count cannot be told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                }
            }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app state on top of the state stack (5 menus, 8/12 playing, 9/13 level select ...). */
    public int state() {
        return (Integer) call("peekValue");
    }

    /** The id of the menu screen showing. */
    public int screen() {
        return (Integer) field("currentLevel");
    }

    /** The text of the screen showing, its lines joined by spaces, with its items. */
    public String text() {
        Object page = field("currentSprite");
        StringBuilder b = new StringBuilder();
        try {
            char[][] title = (char[][]) page.getClass().getMethod("getChars").invoke(page);
            char[][][] items = (char[][][]) page.getClass().getMethod("getFrames").invoke(page);
            if (title != null) for (char[] line : title) b.append(line).append(' ');
            if (items != null) for (char[][] item : items) for (char[] line : item) b.append(line).append(' ');
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return b.toString();
    }

    /** A key press as the keypad sends it: pressed, then released after the game has seen it. */
    public Phone press(int... keys) throws InterruptedException {
        for (int key : keys) {
            call("keyPressed", key);
            // The pauses let the game thread see the press and the release as separate events.
            Thread.sleep(150);
            call("keyReleased", key);
            Thread.sleep(150);
        }
        return this;
    }

    /** Types a digit key: '0'..'9' are key codes 48..57. */
    public Phone digits(String digits) throws InterruptedException {
        // Each char widens to its code for press, so '7' sends 55.
        for (char c : digits.toCharArray()) press(c);
        return this;
    }

    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", screen " + screen() + ")");
            Thread.sleep(50);
        }
    }

    public Phone awaitScreen(int state, int screen) throws InterruptedException {
        await("state " + state + " screen " + screen, () -> state() == state && screen() == screen);
        return this;
    }

    public Phone awaitState(int state) throws InterruptedException {
        await("state " + state, () -> state() == state);
        return this;
    }

    /** First run to the main menu: English, sound off, then past the title and the splash. */
    public Phone toMainMenu() throws InterruptedException {
        awaitScreen(5, 0).press(FIRE);
        awaitScreen(5, 1).press(SOFT_RIGHT);
        await("the title", () -> screen() == 4);
        press(FIRE);
        await("the splash", () -> screen() == 3);
        press(FIRE);
        return awaitScreen(5, 5);
    }

    /** What the canvas shows now, as the phone's screen. */
    public BufferedImage screenshot() {
        // The phone's canvas size, 176 by 220.
        J2SEMutableImage image = new J2SEMutableImage(176, 220);
        call("paint", image.getGraphics());
        java.awt.Image awt = image.getImage();
        BufferedImage out = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(awt, 0, 0, null);
        return out;
    }

    /** The records of one of the game's record stores, or null when it does not exist. */
    public static byte[][] records(String store) throws Exception {
        RecordStore rs;
        try {
            // false: a missing store is reported as missing, never created.
            rs = RecordStore.openRecordStore(store, false);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
        byte[][] out = new byte[rs.getNumRecords()][];
        // Record ids start at 1.
        for (int i = 0; i < out.length; i++) out[i] = rs.getRecord(i + 1);
        rs.closeRecordStore();
        return out;
    }

    /** Whether the game's MIDlet is the one the host runs now. */
    public static boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().endsWith(".GameMidlet");
    }

    /** Ends the MIDlet as the phone does (destroyApp forwards to destroyGame), so another can start. */
    public void close() throws InterruptedException {
        if (running()) {
            // destroyGame ends the MIDlet; the await makes sure it has gone before another start.
            call("destroyGame");
            await("the MIDlet to end", () -> !running());
        }
    }

    /** Pauses and resumes the MIDlet as the phone does on an incoming call. */
    public void interrupt() throws Exception {
        Method pause = midlet.getClass().getMethod("pauseApp");
        pause.invoke(midlet);
    }
}
