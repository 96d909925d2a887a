import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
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
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == before || staticField(MIDletBridge.getCurrentMIDlet().getClass(), "screen") == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("GameMidlet did not start");
            }
            Thread.sleep(5);
        }
        Class<?> game = MIDletBridge.getCurrentMIDlet().getClass();
        Phone phone = new Phone(game.getClassLoader(), (Canvas) staticField(game, "screen"));
        phone.on(phone.canvas, "stopGameThread");
        phone.set("GameMidlet", "random", new java.util.Random(7));
        return phone;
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

    /** Ticks until the condition holds; timer tasks run on their own thread meanwhile. */
    void tickUntil(BooleanSupplier condition, int most) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == most) {
                throw new AssertionError("not reached in " + most + " ticks");
            }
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
