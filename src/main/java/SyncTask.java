/*
 * Runs one catalog sync on a worker thread. Depending on Core.mode and the cache flags it requests
 * up to four list replies, decodes each as UTF-8, and stores the text in a numbered Catalog slot
 * when Core.http.accepts it, or an empty string otherwise. After each accepted reply,
 * processEntries downloads the images described by the static config and entryLists arrays and
 * passes them to Catalog.storeImages. Every request uses the same switch: fetchMode 1 calls
 * Core.http.download against baseUrl, and any other value calls Catalog.fetch against altBaseUrl.
 * However run ends, it marks Core loaded, clears Catalog.syncing and calls Core.setState(1).
 */
import java.util.Vector;

public final class SyncTask implements Runnable {
    public static int requestCount;
    public static int retryTotal;
    private byte[] firstImage = null;
    private byte[] secondImage = null;
    private String firstReply;
    private String secondReply;
    private String thirdReply;
    private String initialReply;
    private String followReply;
    private String followUpReply;
    /**
     * Shared settings; this class reads index 0 as the ca value for image and follow-up requests
     * and index 6 as the entry count in processEntries.
     */
    public static String[] config = new String[8];
    public static String[] itemIds;
    /**
     * One Vector per entry. Element 0 of each is itself a Vector holding the type string at 0, an
     * ii id at 2 and an ai id at 3, where -1 means none.
     */
    public static Vector[] entryLists;
    public static String[] cachedNames;
    private Vector pendingParts;
    private byte[] thumbnailImage = null;

    public final void run() {
        try {
            // Mode 1 with a forced reload or no cache refetches only the two lists for
            // Catalog.selection[0]: the oi -1 list into slot 8 as list 2, and the oi 0 list into
            // slot 7 as list 1.
            if (Core.mode == 1 && (Core.forceReload || !Core.cached)) {
                String[] params = buildParams(Catalog.selection[0], "-1");
                byte[] bytes = Core.fetchMode == 1
                        ? Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.listPath, params, false), "")
                        : Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.listPath, params, false), "");
                // Starts empty, so a null download still leaves a String to pass to accepts.
                this.firstReply = "";
                if (bytes != null) {
                    this.firstReply = new String(bytes, "UTF-8");
                }
                if (Core.http.accepts(this.firstReply, false, true)) {
                    // In this branch forceReload || !cached is already true, so every store flag
                    // below is true whatever Core.background is.
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, this.firstReply, 8);
                    processEntries(2, !Core.background || Core.forceReload || !Core.cached);
                } else {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, "", 8);
                }
                String[] params1 = buildParams(Catalog.selection[0], "0");
                byte[] bytes1 = Core.fetchMode == 1
                        ? Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.listPath, params1, false), "")
                        : Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.listPath, params1, false), "");
                this.secondReply = "";
                if (bytes1 != null) {
                    this.secondReply = new String(bytes1, "UTF-8");
                }
                if (Core.http.accepts(this.secondReply, false, true)) {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, this.secondReply, 7);
                    processEntries(1, !Core.background || Core.forceReload || !Core.cached);
                } else {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, "", 7);
                }
            } else if (Core.mode == 1) {
                String[] params = buildParams("0", "0");
                byte[] bytes = Core.fetchMode == 1
                        ? Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.listPath, params, false), "")
                        : Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.listPath, params, false), "");
                this.initialReply = "";
                if (bytes != null) {
                    this.initialReply = new String(bytes, "UTF-8");
                }
                // Only this request passes true as the second accepts argument; its reply goes to
                // slot 6 and entry list 0.
                if (Core.http.accepts(this.initialReply, true, true)) {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, this.initialReply, 6);
                    processEntries(0, !Core.background || Core.forceReload || !Core.cached);
                } else {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, "", 6);
                }
                Vector vector = new Vector<>();
                // insertElementAt(…, index) keeps the Vector aligned with itemIds, and a null
                // download is inserted as a null element. For example, three ids where the second
                // fails give [img0, null, img2].
                for (int index = 0; index < itemIds.length; index++) {
                    String[] params1 = {"cn", Core.channel, "ca", config[0], "in", itemIds[index], "w", Core.width, "h", Core.height};
                    vector.insertElementAt(Core.fetchMode == 1 ? Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.imagePath, params1, false), "") : Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.imagePath, params1, false), ""), index);
                }
                // No Vector is handed to storeItems when there are no item ids; its flag likewise
                // reduces to !Core.background here.
                if (itemIds.length != 0) {
                    Catalog.storeItems(vector, !Core.background || Core.forceReload);
                }
                // Unlike the first branch, these two requests use config[0] rather than
                // Catalog.selection[0] as the ca value, filling slots 8 and 7 as before.
                String[] params1 = buildParams(config[0], "-1");
                byte[] bytes1 = Core.fetchMode == 1
                        ? Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.listPath, params1, false), "")
                        : Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.listPath, params1, false), "");
                this.followUpReply = "";
                if (bytes1 != null) {
                    this.followUpReply = new String(bytes1, "UTF-8");
                }
                if (Core.http.accepts(this.followUpReply, false, true)) {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, this.followUpReply, 8);
                    processEntries(2, !Core.background || Core.forceReload || !Core.cached);
                } else {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, "", 8);
                }
                String[] params2 = buildParams(config[0], "0");
                byte[] bytes2 = Core.fetchMode == 1
                        ? Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.listPath, params2, false), "")
                        : Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.listPath, params2, false), "");
                this.followReply = "";
                if (bytes2 != null) {
                    this.followReply = new String(bytes2, "UTF-8");
                }
                if (Core.http.accepts(this.followReply, false, true)) {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, this.followReply, 7);
                    processEntries(1, !Core.background || Core.forceReload || !Core.cached);
                } else {
                    Catalog.storeReply(!Core.background || Core.forceReload || !Core.cached, "", 7);
                }
            } else if (Core.mode == 3) {
                // Mode 3 fetches one list for both selection values and stores it in slot 9 as
                // list 3. It passes Core.background itself as the store flag, the opposite sense
                // of mode 1's reduced !Core.background.
                String[] params = buildParams(Catalog.selection[0], Catalog.selection[1]);
                byte[] bytes = Core.fetchMode == 1
                        ? Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.listPath, params, false), "")
                        : Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.listPath, params, false), "");
                this.thirdReply = "";
                if (bytes != null) {
                    this.thirdReply = new String(bytes, "UTF-8");
                }
                if (Core.http.accepts(this.thirdReply, false, true)) {
                    Catalog.storeReply(Core.background, this.thirdReply, 9);
                    processEntries(3, Core.background);
                } else {
                    Catalog.storeReply(Core.background, "", 9);
                }
            }
            // Also reached for modes other than 1 and 3, which fetch nothing.
            Core.loaded = true;
            // syncCount is incremented before each restart, so starting from 0 the sync restarts
            // at most twice before this test fails.
            if (Core.mode == 1 && Core.syncCount < 2) {
                Core.syncCount++;
                Catalog.restartSync();
            }
            Catalog.syncing = false;
            Core.setState(1);
        } catch (Exception ex) {
            // Any exception above, including parse errors from processEntries, ends in the same
            // state, but this path never calls restartSync.
            Core.loaded = true;
            Catalog.syncing = false;
            Core.setState(1);
        }
    }

    /**
     * Nulls the shared arrays. Any later run that reaches them before they are filled again throws
     * and ends through the catch in run.
     */
    public static void reset() {
        itemIds = null;
        cachedNames = null;
        config = null;
        entryLists = null;
    }

    // Downloads the images of each entry and hands them to the catalog.
    private void processEntries(int list, boolean store) {
        // Dereferences Core.http so that a null client throws NullPointerException before any
        // entry is read.
        Core.http.getClass();
        // A non-numeric config[6] throws NumberFormatException, which propagates to run's catch.
        int entryCount = Integer.parseInt(config[6]);
        for (int j = 0; j < entryCount; j++) {
            Vector vector;
            // Integer.valueOf parses the entry's type string and the switch unboxes it; types
            // other than 1 and 2 fall to default and are ignored.
            switch (Integer.valueOf((String) (vector = (Vector) entryLists[j].elementAt(0)).elementAt(0))) {
                case 1:
                    // Type 1 entries are skipped entirely when their ii id is -1.
                    if (!vector.elementAt(2).equals("-1")) {
                        String[] params = {"cn", Core.channel, "ca", SyncTask.config[0], "ii", (String) vector.elementAt(2), "w", Core.width, "h", Core.height};
                        byte[] bytes;
                        if (Core.fetchMode == 1) {
                            bytes = Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.imagePath, params, false), "");
                        } else {
                            bytes = Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.imagePath, params, false), "");
                        }
                        this.firstImage = bytes;
                        // Cleared for each entry so an ai image from an earlier entry is never
                        // reused.
                        this.thumbnailImage = null;
                        if (!vector.elementAt(3).equals("-1")) {
                            String[] params1 = {"cn", Core.channel, "ca", SyncTask.config[0], "ai", (String) vector.elementAt(3), "w", Core.width, "h", Core.height};
                            byte[] bytes1;
                            if (Core.fetchMode == 1) {
                                bytes1 = Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.imagePath, params1, false), "");
                            } else {
                                bytes1 = Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.imagePath, params1, false), "");
                            }
                            this.thumbnailImage = bytes1;
                        }
                        // When neither image arrived, nothing is stored for this entry.
                        if (this.firstImage == null && this.thumbnailImage == null) {
                            break;
                        }
                        // A new Vector for each entry gives every storeImages call its own list,
                        // which later iterations do not modify. The ii image comes first, then the
                        // ai image.
                        this.pendingParts = new Vector<>();
                        if (this.firstImage != null) {
                            this.pendingParts.addElement(this.firstImage);
                        }
                        if (this.thumbnailImage != null) {
                            this.pendingParts.addElement(this.thumbnailImage);
                        }
                        // Only the first entry (j == 0) passes true as the third storeImages
                        // argument.
                        if (j == 0) {
                            Catalog.storeImages(store, list, true, this.pendingParts);
                            break;
                        }
                        Catalog.storeImages(store, list, false, this.pendingParts);
                    }
                    break;
                case 2:
                    // Type 2 differs from type 1 only in always requesting its ii image, even when
                    // that id is -1.
                    String[] params = {"cn", Core.channel, "ca", SyncTask.config[0], "ii", (String) vector.elementAt(2), "w", Core.width, "h", Core.height};
                    byte[] bytes;
                    if (Core.fetchMode == 1) {
                        bytes = Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.imagePath, params, false), "");
                    } else {
                        bytes = Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.imagePath, params, false), "");
                    }
                    this.secondImage = bytes;
                    this.thumbnailImage = null;
                    if (!vector.elementAt(3).equals("-1")) {
                        String[] params1 = {"cn", Core.channel, "ca", SyncTask.config[0], "ai", (String) vector.elementAt(3), "w", Core.width, "h", Core.height};
                        byte[] bytes1;
                        if (Core.fetchMode == 1) {
                            bytes1 = Core.http.download(Core.buildUrl(Catalog.baseUrl + Core.imagePath, params1, false), "");
                        } else {
                            bytes1 = Catalog.fetch(Core.buildUrl(Catalog.altBaseUrl + Core.imagePath, params1, false), "");
                        }
                        this.thumbnailImage = bytes1;
                    }
                    if (this.secondImage == null && this.thumbnailImage == null) {
                        break;
                    }
                    this.pendingParts = new Vector<>();
                    if (this.secondImage != null) {
                        this.pendingParts.addElement(this.secondImage);
                    }
                    if (this.thumbnailImage != null) {
                        this.pendingParts.addElement(this.thumbnailImage);
                    }
                    if (j == 0) {
                        Catalog.storeImages(store, list, true, this.pendingParts);
                        break;
                    }
                    Catalog.storeImages(store, list, false, this.pendingParts);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a flat array of alternating keys and values for Core.buildUrl. ca and oi vary per
     * call; the rest come from Core, Catalog.sessionIds[0] and a fixed v value.
     */
    private static String[] buildParams(String ca, String oi) {
        return new String[]{"cn", Core.channel, "s", Catalog.sessionIds[0], "ca", ca, "oi", oi, "v", "1896", "w", Core.width, "h", Core.height, "ci", Core.clientId};
    }
}
