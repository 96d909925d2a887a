import java.util.Vector;

/**
 * Stand-in for the catalog part of the game portal SDK the game shipped with (an ad and promotion
 * service, not rebuilt). It keeps in memory what a sync stores and prints one line for each store.
 *
 * A list reply is plain text of this stand-in's own, one record a line:
 *   category|f1|f2|f3|f4|f5|count|f7   eight fields: 0 the category, 6 the number of entries
 *   id|id|...                           the item ids, an empty line for none
 *   type|name|ii|ai                     one line per entry: type 1 or 2, its name, its image id
 *                                       and its second image id, -1 for none
 */
public final class Catalog {
    public static String[] selection = {"0", "0"};
    public static String[] sessionIds = {"0"};
    public static String baseUrl = System.getProperty("catalog.url");
    public static String altBaseUrl = baseUrl;
    public static boolean syncing;
    public static final String[] replies = new String[10];
    public static Vector items;
    public static final Vector[] images = new Vector[4];

    public static byte[] fetch(String url, String body) {
        return Core.http.download(url, body);
    }

    /**
     * A non-empty reply is read into SyncTask.config, itemIds and entryLists.
     */
    public static void storeReply(boolean store, String reply, int slot) {
        replies[slot] = reply;
        int entries = 0;
        if (reply.length() > 0) {
            Vector lines = split(reply.trim(), '\n');
            SyncTask.config = strings(split((String) lines.elementAt(0), '|'));
            String ids = (String) lines.elementAt(1);
            SyncTask.itemIds = ids.length() == 0 ? new String[0] : strings(split(ids, '|'));
            entries = lines.size() - 2;
            SyncTask.entryLists = new Vector[entries];
            for (int j = 0; j < entries; j++) {
                SyncTask.entryLists[j] = new Vector();
                SyncTask.entryLists[j].addElement(split((String) lines.elementAt(j + 2), '|'));
            }
            if (store) {
                Core.cached = true;
            }
        }
        System.out.println("Catalog: slot " + slot + ", " + entries + " entries, " + reply.length() + " bytes");
    }

    public static void storeItems(Vector itemImages, boolean store) {
        items = itemImages;
        System.out.println("Catalog: items, " + itemImages.size() + " images, " + bytes(itemImages) + " bytes");
    }

    public static void storeImages(boolean store, int list, boolean first, Vector parts) {
        if (first || images[list] == null) {
            images[list] = new Vector();
        }
        for (int i = 0; i < parts.size(); i++) {
            images[list].addElement(parts.elementAt(i));
        }
        System.out.println("Catalog: list " + list + ", " + parts.size() + " images, " + bytes(parts) + " bytes");
    }

    public static void restartSync() {
        syncing = true;
        new Thread(new SyncTask()).start();
    }

    private static int bytes(Vector blobs) {
        int total = 0;
        for (int i = 0; i < blobs.size(); i++) {
            if (blobs.elementAt(i) != null) {
                total += ((byte[]) blobs.elementAt(i)).length;
            }
        }
        return total;
    }

    private static Vector split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    private static String[] strings(Vector parts) {
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
