/*
 * Stand-in for the game's high-score server (the server behind the .jad's UNITYENTRYPOINT).
 * That server is not rebuilt; this small in-memory server speaks the same binary protocol
 * (GameMidlet openPostStream/readResponse/addHighScore/getHighScore/lookupUserProp and
 * RequestThread M7RateGame/M7RecommendGame/M7Register) so the online screens can be used and
 * tested on 127.0.0.1. It forgets everything when it stops.
 *
 * Run:   java stubs/server/HighScoreServer.java [port]      (default 8765)
 * Tests: HighScoreServer s = HighScoreServer.start(0); s.port(); ... s.stop();
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HighScoreServer
{
    /** Refusals of M7Register; the game shows texts 94..97 for -1000..-1003 and lets the player retry. */
    public static final int NAME_TAKEN = -1000;   // first field registered by another user id
    public static final int BAD_NAME = -1001;     // first field empty, too long or not keypad characters
    public static final int BAD_NUMBER = -1002;   // second field present but not 1..10 digits
    /** LookupUserProp answer while the user id has no registered name (the game offers registration). */
    public static final int NOT_REGISTERED = -40;

    private final HttpServer http;
    private final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();      // user id -> best total
    private final Map<String, String> scoreNames = new LinkedHashMap<String, String>();    // user id -> nickName field
    private final Map<String, String> nicknames = new LinkedHashMap<String, String>();     // user id -> registered name
    private final List<String> registrations = new ArrayList<String>();                    // "uid|first[|second]"
    private final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();     // user id -> latest rating
    private final List<String> commands = new ArrayList<String>();                         // "uid command"

    public HighScoreServer(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static HighScoreServer start(int port) throws IOException
    {
        HighScoreServer s = new HighScoreServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException
    {
        HighScoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("High-score stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    public void stop() { http.stop(0); }

    public int port() { return http.getAddress().getPort(); }

    public synchronized Map<String, Integer> scores() { return Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(scores)); }
    public synchronized Map<String, String> nicknames() { return Collections.unmodifiableMap(new LinkedHashMap<String, String>(nicknames)); }
    public synchronized List<String> registrations() { return Collections.unmodifiableList(new ArrayList<String>(registrations)); }
    public synchronized Map<String, Integer> ratings() { return Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(ratings)); }
    public synchronized List<String> commands() { return Collections.unmodifiableList(new ArrayList<String>(commands)); }

    private void handle(HttpExchange ex) throws IOException
    {
        byte[] body;
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream res = new DataOutputStream(out);
            try
            {
                answer(readAll(ex.getRequestBody()), res);
            }
            catch (IOException e)   // short or malformed request: a failure code and nothing else
            {
                out.reset();
                header(res, "");
                res.writeInt(-1);
            }
            body = out.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        }
        else
        {
            body = "High-score stand-in. No game catalogue here.\n".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        }
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /** readResponse skips a long, an int, a UTF and an int before the return code. */
    private static void header(DataOutputStream res, String command) throws IOException
    {
        res.writeLong(System.currentTimeMillis());
        res.writeInt(1);
        res.writeUTF(command);
        res.writeInt(0);
    }

    private synchronized void answer(byte[] request, DataOutputStream res) throws IOException
    {
        ByteArrayInputStream bytes = new ByteArrayInputStream(request);
        DataInputStream in = new DataInputStream(bytes);
        if (in.readInt() != 80001) throw new IOException("not a game request");
        String uid = in.readUTF();
        in.readInt();       // device id
        in.readInt();       // game id
        in.readUTF();       // language
        in.readInt();       // 0
        in.readInt();       // toDo (1)
        String command = in.readUTF();
        commands.add(uid + " " + command);
        header(res, command);

        if ("addHighScore".equals(command))
        {
            int total = in.readInt();
            String user = in.readUTF();
            String nick = in.readUTF();
            if (user.length() == 0) user = uid;
            if (nick.length() > 0) scoreNames.put(user, nick);
            Integer best = scores.get(user);
            boolean better = best == null || total > best.intValue();
            if (better) scores.put(user, Integer.valueOf(total));
            List<String> table = ranking();
            res.writeInt(table.size());     // RequestThread calls it nRecords; >= 0 is success
            res.writeUTF((better ? "Score " + total + " stored" : "Best score " + best + " kept")
                    + ", rank " + (table.indexOf(user) + 1) + " of " + table.size());
        }
        else if ("getHighScore".equals(command))
        {
            int make = in.readInt();
            int count = in.readInt();
            in.readUTF();   // privileged
            List<String> table = ranking();
            int n = Math.max(0, Math.min(count, table.size()));
            res.writeInt(n);
            // Sprite.readFrom: UTF, int value, int flags (the footer shows it: the caller's rank,
            // 0 = unranked), int total, int count, then per entry int, UTF name, int score, UTF.
            res.writeUTF("High scores");
            res.writeInt(make);
            res.writeInt(table.indexOf(uid) + 1);
            res.writeInt(table.size());
            res.writeInt(n);
            for (int i = 0; i < n; i++)
            {
                String user = table.get(i);
                res.writeInt(i + 1);
                res.writeUTF(shownName(user));
                res.writeInt(scores.get(user).intValue());
                res.writeUTF(user);
            }
        }
        else if ("LookupUserProp".equals(command))
        {
            String value = "nickname".equals(in.readUTF()) ? nicknames.get(uid) : null;
            res.writeInt(value != null ? 1 : NOT_REGISTERED);
            res.writeUTF(value != null ? value : "");
        }
        else if ("M7Register".equals(command))
        {
            // RequestThread names the fields mail and nickname, but the game sends what the player
            // typed on screen 31 (keypad letters, digits, '_', at most 15) and, for CNG only, a
            // second field of digits typed on screen 32 (absent otherwise, not empty). On success
            // the game shows the first field as the player's name, so that is the name kept.
            String name = in.readUTF();
            String second = bytes.available() > 0 ? in.readUTF() : null;
            int code = 0;
            if (!name.matches("[A-Za-z0-9_]{1,15}")) code = BAD_NAME;
            else if (second != null && !second.matches("[0-9]{1,10}")) code = BAD_NUMBER;
            else
                for (Map.Entry<String, String> e : nicknames.entrySet())
                    if (e.getValue().equalsIgnoreCase(name) && !e.getKey().equals(uid)) code = NAME_TAKEN;
            if (code == 0)
            {
                nicknames.put(uid, name);
                registrations.add(uid + "|" + name + (second != null ? "|" + second : ""));
            }
            res.writeInt(code);
        }
        else if ("M7RateGame".equals(command))
        {
            ratings.put(uid, Integer.valueOf(in.readInt()));
            res.writeInt(1);
        }
        else if ("M7RecommendGame".equals(command))
        {
            // The game only checks that a list came (screen 42); it is the other registered names.
            List<String> names = new ArrayList<String>();
            for (Map.Entry<String, String> e : nicknames.entrySet())
                if (!e.getKey().equals(uid)) names.add(e.getValue());
            res.writeInt(1);
            res.writeInt(names.size());
            for (String s : names) res.writeUTF(s);
        }
        else
            res.writeInt(-1);
    }

    /** User ids, best total first; equal totals keep the order they were first stored in. */
    private List<String> ranking()
    {
        List<String> ids = new ArrayList<String>(scores.keySet());
        Collections.sort(ids, (a, b) -> scores.get(b).compareTo(scores.get(a)));
        return ids;
    }

    private String shownName(String user)
    {
        String n = nicknames.get(user);
        if (n == null) n = scoreNames.get(user);
        return n != null ? n : user;
    }
}
