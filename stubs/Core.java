import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the game portal SDK the game shipped with (an ad and promotion service, not
 * rebuilt), holding only the members the game calls. Its settings are system properties:
 * catalog.url (where the catalog server stands; without it no sync succeeds), catalog.fetchMode
 * (1 through http, anything else through Catalog.fetch) and catalog.mode (1 or 3).
 */
public final class Core {
    public static final Core http = new Core();

    public static MIDlet midlet;
    public static int mode = setting("catalog.mode", 1);
    public static int fetchMode = setting("catalog.fetchMode", 1);
    public static int syncCount;
    public static int state;
    public static boolean forceReload;
    public static boolean cached;
    public static boolean background;
    public static boolean loaded;
    public static String listPath = "list";
    public static String imagePath = "image";
    public static String channel = "1";
    public static String clientId = "1";
    public static String width = "240";
    public static String height = "320";

    private static int setting(String name, int otherwise) {
        String value = System.getProperty(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    /**
     * Starts the first catalog sync and lets the game start.
     */
    public static int checkExit(MIDlet m) {
        midlet = m;
        syncCount++;
        Catalog.restartSync();
        return 0;
    }

    public static Image loadImage(String name, int flags) throws java.io.IOException {
        return Image.createImage("/" + name);
    }

    public static String buildUrl(String base, String[] keysAndValues, boolean flag) {
        StringBuffer url = new StringBuffer(base);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1]));
        }
        return url.toString();
    }

    public static void setState(int s) {
        state = s;
    }

    /**
     * An HTTP GET of url; null when it fails.
     */
    public byte[] download(String url, String body) {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            try {
                if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    return null;
                }
                InputStream input = connection.openInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                }
                input.close();
                return output.toByteArray();
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean accepts(String reply, boolean first, boolean second) {
        return reply.length() > 0;
    }
}
