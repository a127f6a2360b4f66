/*
 * Host fix for MicroEmulator 2.0.4, not part of the game. MIDP lets a stream opened from an
 * HttpConnection be read after the connection is closed (the game's GameMidlet.getHighScore
 * relies on it), but MicroEmulator's http Connection.close() calls HttpURLConnection.disconnect(),
 * which closes the response stream too. This registers, for "http:", MicroEmulator's own http
 * connection whose close() leaves an opened response stream alone: closing that stream ends it.
 *
 * Start:  java -cp <microemulator jar>:<game jar> stubs/host/KeepOpenHttp.java <arguments of org.microemu.app.Main>
 * or, with this class compiled on the class path, add  --impl KeepOpenHttp  to MicroEmulator's arguments.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public final class KeepOpenHttp extends ConnectorAdapter
{
    public static void main(String[] args)
    {
        new KeepOpenHttp();
        org.microemu.app.Main.main(args);
    }

    public KeepOpenHttp()
    {
        ImplFactory.registerGCF("http", this);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException
    {
        return new org.microemu.cldc.http.Connection()
        {
            private boolean reading;

            public InputStream openInputStream() throws IOException
            {
                InputStream in = super.openInputStream();
                reading = true;
                return in;
            }

            public void close() throws IOException
            {
                if (reading) cn = null;     // the stream keeps the HTTP exchange until it is closed
                else super.close();
            }
        }.openConnection(name, mode, timeouts);
    }
}
