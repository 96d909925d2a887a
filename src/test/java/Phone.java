import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet as the phone does: MicroEmulator's headless emulator at 240x320 starts it, its
 * classes loaded by the emulator's MIDletClassLoader, its record stores in memory. The game
 * thread is stopped once the canvas stands, and the test ticks the game as its loop does: an
 * update, then a paint into an offscreen image.
 */
final class Phone {
    private static final java.io.ByteArrayOutputStream OUTPUT = new java.io.ByteArrayOutputStream();

    static {
        final java.io.PrintStream console = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
            public synchronized void write(int b) {
                console.write(b);
                OUTPUT.write(b);
            }
        }, true));
    }

    final ClassLoader loader;
    final Canvas canvas;
    final Image screen = Image.createImage(240, 320);

    private Phone(ClassLoader loader, Canvas canvas) {
        this.loader = loader;
        this.canvas = canvas;
    }

    static Phone start() throws Exception {
        return start(null);
    }

    /** With the record stores of an earlier run, a restart of the game on the same phone. */
    static Phone start(RecordStoreManager stores) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "GameMidlet"});
        if (stores != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        }
        long begun = System.currentTimeMillis();
        // The canvas stands before its game thread starts; stopping the thread before that start
        // would leave the game's own loop running beside the test's ticks.
        while (MIDletBridge.getCurrentMIDlet() == before || staticField(MIDletBridge.getCurrentMIDlet().getClass(), "screen") == null
                || of(staticField(MIDletBridge.getCurrentMIDlet().getClass(), "screen"), "gameThread") == null) {
            long waited = System.currentTimeMillis() - begun;
            if (waited > 20000) {
                throw new AssertionError("GameMidlet did not start");
            }
            if (waited > 1000) {
                wake(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
            }
            Thread.sleep(5);
        }
        Class<?> game = MIDletBridge.getCurrentMIDlet().getClass();
        Phone phone = new Phone(game.getClassLoader(), (Canvas) staticField(game, "screen"));
        phone.on(phone.canvas, "stopGameThread");
        phone.set("GameMidlet", "random", new java.util.Random(7));
        return phone;
    }

    /** What the game printed since the last call. */
    static String output() {
        synchronized (OUTPUT) {
            String text = OUTPUT.toString();
            OUTPUT.reset();
            return text;
        }
    }

    /** Owner role of the base page shown: 0 title, 1 main menu, 7 level list ..., -1 the game. */
    int page() {
        int slot = ((int[]) get("GameMidlet", "pageSlots"))[0];
        return slot == -1 ? -2 : ((int[]) get("GameMidlet", "slotOwners"))[slot];
    }

    /** Ticks until nothing is loading and no transition runs. */
    void settle() throws Exception {
        tickUntil(() -> game("mode") == 2 && game("transitionTimer") == 0, 600);
    }

    void toMenu() throws Exception {
        tickUntil(() -> page() == 0 && game("mode") == 2 && game("transitionTimer") == 0, 600);
        pressAction(Canvas.FIRE);
        settle();
    }

    /** Starts level n from the level list, as it stands once n levels are beaten. */
    void play(int level) throws Exception {
        set("GameMidlet", "bestLevel", level);
        toMenu();
        pressAction(Canvas.FIRE);
        settle();
        pressAction(Canvas.FIRE);
        toGame();
    }

    /** Ticks until the level is loaded and shown, ready for play. */
    void toGame() throws Exception {
        tickUntil(() -> page() == -1 && game("gameState") == 1 && game("mode") == 2 && game("transitionTimer") == 0, 600);
    }

    Object player() {
        return get("GameMidlet", "player");
    }

    /** Walks the player until his centre is within a quarter tile of tile column x's centre, or play stops. */
    void walkTo(int x) throws Exception {
        int target = (x << 16) + 32768;
        for (int i = 0; Math.abs(num(player(), "x") - target) > 16384 && game("gameState") == 1; i++) {
            int key = code(num(player(), "x") < target ? Canvas.RIGHT : Canvas.LEFT);
            hold(key);
            tick();
            release(key);
            if (i == 400) {
                throw new AssertionError("cannot reach " + x);
            }
        }
        tick();
    }

    /** Steps the choice list to the entry of that value and picks it. */
    void choose(int value) throws Exception {
        while (choice() != value) {
            pressAction(Canvas.RIGHT);
            tickUntil(() -> game("choiceMode") == 0, 20);
        }
        pressAction(Canvas.FIRE);
        settle();
    }

    int choice() {
        int[] values = (int[]) get("GameMidlet", "choiceValues");
        return values[Math.floorMod(game("choiceIndex"), values.length)];
    }

    static RecordStoreManager stores() {
        return MIDletBridge.getRecordStoreManager();
    }

    /** One turn of the game loop: an update, then a paint. */
    void tick() {
        synchronized (canvas) {
            call("GameMidlet", "updateMode");
            call("GameMidlet", "paintMode", screen.getGraphics());
        }
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /**
     * MicroEmulator's MIDlet timer can miss a task scheduled while it goes to sleep, and then
     * sleeps until the next one comes; this wakes it as another schedule would.
     */
    private static void wake(ClassLoader loader) throws Exception {
        Object tasks = of(staticField(loader.loadClass("TaskScheduler"), "timer"), "tasks");
        synchronized (tasks) {
            tasks.notifyAll();
        }
    }

    /** Ticks until the condition holds; timer tasks run on their own thread meanwhile. */
    void tickUntil(BooleanSupplier condition, int most) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == most) {
                throw new AssertionError("not reached in " + most + " ticks");
            }
            wake(loader);
            tick();
            Thread.sleep(2);
        }
    }

    int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    void hold(int code) {
        on(canvas, "keyPressed", code);
    }

    void release(int code) {
        on(canvas, "keyReleased", code);
    }

    /** A short press of a key, then one tick. */
    void press(int code) {
        hold(code);
        release(code);
        tick();
    }

    void pressAction(int gameAction) {
        press(code(gameAction));
    }

    /** Digits typed on the keypad, one tick each. */
    void type(String digits) {
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    Object get(String cls, String name) {
        try {
            return staticField(loader.loadClass(cls), name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    int i(String cls, String name) {
        return (Integer) get(cls, name);
    }

    int game(String name) {
        return i("GameMidlet", name);
    }

    void set(String cls, String name, Object value) {
        try {
            field(loader.loadClass(cls), name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String cls, String name, Object... args) {
        try {
            return invoke(loader.loadClass(cls), null, name, args);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    Object on(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    static Object of(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Object target, String name) {
        return (Integer) of(target, name);
    }

    static void put(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object staticField(Class<?> cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invoke(Class<?> cls, Object target, String name, Object[] args) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new AssertionError(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
