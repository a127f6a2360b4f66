/*
 * Connects the MIDlet lifecycle to a GameCallback and supplies static helpers for the game: a
 * binary POST protocol to a server, resource and image loading, orientation transforms, and
 * fixed-point math with 12 fractional bits. The platform's lifecycle calls go to the static game
 * that the constructor sets. Every network command opens a connection from an app property and
 * writes the shared header through openPostStream. It then appends its command name and arguments
 * and reads the reply through readResponse, which skips the server's header before the caller
 * reads its own fields. initialize must run before any network call or use of language, because
 * those read the static midlet it sets.
 */
package com.ixtatec.jewelquestsolitaire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCallback;
import unnamed.Sprite;

public class GameMidlet extends MIDlet
{
    private static GameMidlet instance;
    private static GameCallback game;

    public static MIDlet midlet;
    public static String language;


    /**
     * Stores itself and the callback in statics so that getInstance and getGame can reach them,
     * then makes the callback the current screen, so GameCallback must be a Displayable.
     */
    public GameMidlet(GameCallback aGame)
    {
        instance = this;
        game = aGame;


        Display.getDisplay(this).setCurrent(aGame);
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    public static GameCallback getGame()
    {
        return game;
    }

    /**
     * The MIDlet startup code.
     */
    public void startApp()
    {
        game.startGame();
    }

    public void pauseApp()
    {
        game.pause();
    }

    /**
     * If your game needs to do anything after you push the off key, do it here.
     */
    public void destroyApp(boolean unconditional)
    {
        game.destroyGame();
    }

    /**
     * The platform calls this no-argument form to create the MIDlet; it builds a GameCallback with
     * every argument null.
     */
    public GameMidlet()
    {
        this(new GameCallback(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
    }

    /**
     * Must be called before any method that reads app properties. The midlet stored here is
     * separate from instance, and neither constructor sets it.
     */
    public static void initialize(MIDlet aMIDlet)
    {
        midlet = aMIDlet;
        // A missing property becomes the empty string, so language is never null and writeUTF in
        // openPostStream does not throw on it.
        language = midlet.getAppProperty("UNITYLANGUAGE");
        if (language != null)
            language = language.trim();
        else
            language = "";
    }

    public static HttpConnection openConnection() throws IOException
    {
        // The target URL is the trimmed UNITYENTRYPOINT property. If that property is absent, trim
        // throws a NullPointerException, and every caller here catches it as a failure.
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public static DataOutputStream openPostStream(HttpConnection aConnection, int toDo) throws IOException
    {
        aConnection.setRequestMethod(HttpConnection.POST);

        String contentType;
        if ((contentType = midlet.getAppProperty("UNITYCONTENTTYPE")) == null)
            contentType = "*/*";
        else
        {
            contentType = contentType.trim();
            if ("NONE".equals(contentType))
                contentType = null;
        }
        if (contentType != null) aConnection.setRequestProperty("content-type", contentType);
        aConnection.setRequestProperty("accept", "*/*");

        DataOutputStream aPostStream;
        aPostStream = new DataOutputStream(((OutputConnection) aConnection).openOutputStream());

        String uTag;
        // UNITYUSERTAG names which app property holds the user id; without it, UNITYUSERID is read
        // directly.
        if (midlet.getAppProperty("UNITYUSERTAG") != null)
            uTag = midlet.getAppProperty("UNITYUSERTAG").trim();
        else
            uTag = "UNITYUSERID";


        aPostStream.writeInt(80001);
        aPostStream.writeUTF(midlet.getAppProperty(uTag).trim());
        aPostStream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        aPostStream.writeInt(getGameId());
        aPostStream.writeUTF(language);
        aPostStream.writeInt(0);
        aPostStream.writeInt(toDo);

        return aPostStream;
    }

    /**
     * Returns null unless the status is HTTP 200. An IOException from getResponseCode leaves the
     * code at 0 and so also yields null. Callers that read from the result without a null check
     * then throw, and their catch blocks turn that into their failure value.
     */
    public static DataInputStream readResponse(HttpConnection aConnection) throws IOException
    {
        DataInputStream aResponseStream = null;

        int responseCode = 0;

        try
        {
            responseCode = aConnection.getResponseCode();
        }
        catch (IOException e)
        {

        }
        if (responseCode == HttpConnection.HTTP_OK)
        {
            aResponseStream = ((InputConnection) aConnection).openDataInputStream();

            // Skip the response header
            aResponseStream.readLong();
            aResponseStream.readInt();
            aResponseStream.readUTF();
            // After these four header fields, the stream sits at the command's own reply, which
            // every caller here starts reading with an int return code.
            aResponseStream.readInt();
        }

        return aResponseStream;
    }

    /**
     * Returns -1 when UNITYGAMEID is absent or not an integer, so the request header still gets a
     * value.
     */
    public static int getGameId()
    {
        try
        {
            String gameIdStr;
            if ((gameIdStr = midlet.getAppProperty("UNITYGAMEID")) != null)
                return Integer.parseInt(gameIdStr.trim());
        }
        catch (Exception e)
        {

        }
        return -1;
    }

    /**
     * Closes the post stream, then the response stream, then the connection. Nulls are skipped,
     * and each close drops its own IOException, so one failure does not stop the later closes.
     */
    public static void closeStreams(DataInputStream aResponseStream, DataOutputStream aPostStream,
                                    HttpConnection aConnection)
    {
        if (aPostStream != null)
        {
            try
            {
                aPostStream.close();
            }
            catch (IOException e)
            {
            }
        }
        if (aResponseStream != null)
        {
            try
            {
                aResponseStream.close();
            }
            catch (IOException e)
            {
            }
        }
        if (aConnection != null)
        {
            try
            {
                aConnection.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Returns the server's int code, or -1 if any step fails. A non-200 reply counts as a failure
     * because the null stream makes readInt throw. When morefields is given, the string that
     * follows the code is appended to it.
     */
    public static int addHighScore(int total, String userId, String nickName, StringBuffer morefields)
    {
        HttpConnection aConnection = null;
        DataInputStream aResponseStream = null;
        DataOutputStream aPostStream = null;

        int retCode = -1;

        try
        {
            aConnection = openConnection();

            aPostStream = openPostStream(aConnection, 1);

            aPostStream.writeUTF("addHighScore");
            aPostStream.writeInt(total);
            aPostStream.writeUTF((userId != null) ? userId : "");
            aPostStream.writeUTF((nickName != null) ? nickName : ""); // nickName

            aResponseStream = readResponse(aConnection);

            retCode = aResponseStream.readInt();    // Ret code
            if (morefields != null)
                morefields.append(aResponseStream.readUTF());
        }
        catch (Exception e)
        {

        }
        finally
        {
            closeStreams(aResponseStream, aPostStream, aConnection);
        }

        return retCode;
    }

    /**
     * On success, returns the response stream positioned just after a non-negative return code;
     * the caller must parse and close it. Returns null on a negative code or on any exception.
     */
    public static DataInputStream getHighScore(int levelId, int count, String privileged)
    {
        HttpConnection aConnection = null;
        DataInputStream aResponseStream = null;
        DataOutputStream aPostStream = null;

        try
        {
            aConnection = openConnection();

            aPostStream = openPostStream(aConnection, 1);

            aPostStream.writeUTF("getHighScore");
            aPostStream.writeInt(levelId);
            aPostStream.writeInt(count);
            aPostStream.writeUTF((privileged != null) ? privileged : "");    // privileged field

            aResponseStream = readResponse(aConnection);

            int retCode = aResponseStream.readInt();

            if (retCode < 0)
            {
                aResponseStream.close();
                aResponseStream = null;
            }

        }
        catch (Exception e)
        {
            // On failure everything is closed and the locals are set to null, so the finally block
            // closes nothing twice and the method returns null.
            closeStreams(aResponseStream, aPostStream, aConnection);
            aConnection = null;
            aResponseStream = null;
            aPostStream = null;
        }
        finally
        {
            // The post stream and the connection are closed on every path, while the response
            // stream stays open for the caller.
            closeStreams(null, aPostStream, aConnection);
        }

        return aResponseStream;
    }

    /**
     * Returns 0 when any step fails, not -1 as addHighScore does, so a caller testing for a
     * positive result treats a failure and a zero code alike.
     */
    public static int lookupUserProp(String prop, StringBuffer value)
    {
        HttpConnection aConnection = null;
        DataInputStream aResponseStream = null;
        DataOutputStream aPostStream = null;
        int retCode = 0;

        try
        {
            aConnection = openConnection();

            aPostStream = openPostStream(aConnection, 1);

            aPostStream.writeUTF("LookupUserProp");
            aPostStream.writeUTF(prop);

            aResponseStream = readResponse(aConnection);

            retCode = aResponseStream.readInt();

            if (value != null)
            {
                value.append(aResponseStream.readUTF());
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            closeStreams(aResponseStream, aPostStream, aConnection);
        }

        return retCode;
    }

    /**
     * encoding: 0 unsigned byte, 1 unsigned short, 2 signed byte, 3 signed short; any other value
     * reads nothing and gives 0.
     */
    public static short readNumber(DataInputStream stream, int encoding) throws Exception
    {
        short ret;
        switch (encoding)
        {
            case 0:    // Ubyte
            {
                // An unsigned short above 32767 wraps negative when cast to short; for example,
                // 40000 becomes -25536.
                ret = (short) stream.readUnsignedByte();
                break;
            }
            case 1:
            {
                ret = (short) stream.readUnsignedShort();
                break;
            }
            case 2:
            {
                ret = stream.readByte();
                break;
            }
            case 3:
            {
                ret = stream.readShort();
                break;
            }
            default:
            {
                ret = 0;
            }
        }

        return ret;
    }

    public static void loadFonts()
    {
        Sprite.register(new int[]{72}, "/PROPORTIONAL_PLAIN_MEDIUM");
        Sprite.register(new int[]{75}, "/PROPORTIONAL_PRESS5_MEDIUM");
        Sprite.register(new int[]{73}, "/PROPORTIONAL_BOLD_SMALL");
        Sprite.register(new int[]{74}, "/PROPORTIONAL_ITALIC_SMALL");
    }  // Load all the available fonts


    /**
     * Maps an offset through the given transform and packs x into the high 32 bits and y
     * into the low 32 bits; masking y keeps a negative y from filling the high half with ones. For
     * example, 90 with (3, 5) gives x 5 and y -3. Unknown ids leave the offset unchanged.
     */
    public static long packOrientation(int transform, int orX, int orY)
    {
        int newX = orX;
        int newY = orY;

        switch (transform)
        {
            case 90:
            {
                newX = orY;
                newY = -orX;
                break;
            }

            case 8192:
            {
                newX = -newX;
                break;
            }

            case 8282:
            {
                newX = -orY;
                newY = -orX;
                break;
            }
            case 16384:
            {
                newY = -newY;
                break;
            }
            case 16474:
            {
                newX = orY;
                newY = orX;
                break;
            }

            // 24576 negates both axes, a half turn, so (3, 5) becomes (-3, -5).
            case 24576:
            {
                newX = -newX;
                newY = -newY;
                break;
            }
            case 24666:
            {
                newX = -orY;
                newY = orX;
                break;
            }
        }

        return (((long) newX << 32) | ((long) newY & 0xFFFFFFFFL));
    }

    /**
     * Maps single-bit codes to the transform ids that packOrientation switches on. Any other code
     * returns 0, which packOrientation treats as unknown, leaving the offset unchanged.
     */
    public static int orientationCode(int code)
    {
        switch (code)
        {
            case 8:
            {
                return 90;
            }

            case 16:
            {
                return 8192;
            }

            case 4:
            {
                return 24576;
            }

            case 64:
            {
                return 16384;
            }

            case 32:
            {
                return 8282;
            }

            case 128:
            {
                return 16474;
            }

            case 2:
            {
                return 24666;
            }

            default:
                return 0;
        }
    }


    /**
     * Reads the stream to its end in 1024-byte chunks, then copies them into one array of the
     * exact total length.
     */
    public static byte[] readAllBytes(InputStream is) throws Exception
    {
        Vector chunks = new Vector();
        byte[] chunk;
        int data = 0;
        int dataLen = 0;

        // Read data into chunks of 1K size each
        chunk = new byte[1024];
        // Each pass adds the previous read's count before the next read, so the first pass adds 0.
        // A full chunk is stored and a fresh one started, so read is never asked for zero bytes.
        do
        {
            dataLen += data;
            if (dataLen == 1024)
            {
                chunks.addElement(chunk);
                chunk = new byte[1024];
                dataLen = 0;
            }
        }
        while ((data = is.read(chunk, dataLen, 1024 - dataLen)) != -1);

        // Copy data into result data array
        int chunksCount = chunks.size();
        // For example, 2500 bytes leave two full chunks and dataLen 452, so the result holds 2048
        // + 452 bytes.
        byte[] result = new byte[1024 * chunksCount + dataLen];
        for (int i = 0; i < chunksCount; ++i)
            System.arraycopy(chunks.elementAt(i), 0, result, 1024 * i, 1024);
        if (dataLen > 0)
            System.arraycopy(chunk, 0, result, 1024 * chunksCount, dataLen);

        return result;
    }

    /**
     * Returns null if the resource is missing or reading fails; once opened, the stream is closed
     * on both paths.
     */
    public static byte[] readResource(String aResource)
    {
        byte[] res = null;
        try
        {
            InputStream is = openResource(aResource);
            try
            {
                res = readAllBytes(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (Exception e)
        {
        }

        return res;
    }

    /**
     * Returns null instead of throwing when the image is missing or cannot be decoded.
     */
    public static Image loadImage(String aResource)
    {
        try
        {
            return Image.createImage(aResource);
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Resolves the name through String's class, so only an absolute path starting with '/' reaches
     * a JAR resource. A missing resource still yields a wrapper around null, which throws on its
     * first read.
     */
    public static DataInputStream openResource(String aResource)
    {
        Class aClass = aResource.getClass();
        InputStream is = aClass.getResourceAsStream(aResource);

        DataInputStream dis = new DataInputStream(is);
        return dis;
    }

    /**
     * Fixed-point values carry 12 fractional bits, so 1.0 is 4096.
     */
    private static final int FP_BITS = 12;

    public static int fixedToInt(int aVal)
    {
        return aVal >> FP_BITS;
    }

    public static int intToFixed(int aVal)
    {
        return aVal << FP_BITS;
    }

    /**
     * For example, 8192 (2.0) times 12288 (3.0) gives 100663296 >> 12 = 24576, which is 6.0.
     */
    public static int fixedMul(int aL, int aR)
    {
        long l = aL;
        long r = aR;
        return (int) (l * r >> FP_BITS);    // Use long to avoid overflow
    }

    /**
     * Shifts the dividend up 24 bits, divides, then shifts down 12, leaving a 12-bit fraction. For
     * example, 8192 divided by 4096 gives 2^37 / 4096 >> 12 = 8192, which is 2.0. A zero divisor
     * throws ArithmeticException.
     */
    public static int fixedDiv(int aL, int aR)
    {
        long l = aL;
        return (int) ((l << (FP_BITS << 1)) / aR >> FP_BITS);    // Use long to avoid overflow before division
    }

    /**
     * Uses Newton's method: eight rounds average the guess with aVal divided by the guess,
     * starting from (aVal + 1.0) / 2. For 4.0 (16384) the start is 10240, and the first round
     * gives (10240 + 6553) >> 1 = 8396, moving toward 8192 (2.0).
     */
    public static int fixedSqrt(int aVal)
    {
        int nextRoot;
        nextRoot = (aVal + (1 << FP_BITS)) >> 1;    //starting guess

        int NUM_ROOT_ITER = 8;
        for (int i = 0; i < NUM_ROOT_ITER; i++)
        {
            nextRoot = (nextRoot + fixedDiv(aVal, nextRoot)) >> 1;
        }

        return nextRoot;
    }

}
