import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once per JVM in MicroEmulator, headless, and drives it as a phone's user does:
 * keys go through the emulator's display access, and the game's fields are read and set through
 * the MIDlet's own class loader.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final byte INTRO = -1, MAIN_MENU = 2, OPTIONS_MENU = 3, MUSIC_MENU = 4, HELP = 5, ABOUT = 6, GAME = 7,
            PAUSED = 9, CAR_DETAIL = 10, MUSIC_PROMPT = 11, START_MENU = 12, STAGE_SELECT = 13, SHOP = 14,
            TUNING = 15;

    static final int STARTED = 400;

    static MIDlet midlet;

    interface Condition {
        boolean holds() throws Exception;
    }

    static synchronized void start() {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes",
                "GameMIDlet" });
        await("the MIDlet starts", () -> running());
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static boolean running() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        return current != null && current.getClass().getName().equals("GameMIDlet");
    }

    /**
     * Waits, up to 30 seconds, until the condition holds.
     */
    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    Assert.fail("timed out waiting until " + what);
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    static void awaitState(final int state) {
        await("the state is " + state, () -> state() == state);
    }

    static void press(int key) {
        keys().keyPressed(key);
        keys().keyReleased(key);
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static int state() {
        return num("GameCanvas.state");
    }

    static int num(String path) {
        return ((Number) get(path)).intValue();
    }

    static boolean bool(String path) {
        return ((Boolean) get(path)).booleanValue();
    }

    /**
     * Reads a path such as "GameCanvas.instance.gameEngine.enemyCars[3].segment": a class of the
     * game, then fields and array elements.
     */
    static Object get(String path) {
        try {
            String[] names = path.split("\\.");
            Object value = game(names[0]);
            for (int i = 1; i < names.length; i++) {
                value = read(value, names[i]);
            }
            return value;
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /**
     * Sets the field or array element a path ends in; numbers are narrowed to its type.
     */
    static void set(String path, Object value) {
        try {
            int dot = path.lastIndexOf('.');
            Object owner = dot > path.indexOf('.') ? get(path.substring(0, dot)) : game(path.substring(0, dot));
            String name = path.substring(dot + 1);
            int bracket = name.lastIndexOf('[');
            if (bracket >= 0) {
                Object array = read(owner, name.substring(0, bracket));
                int index = Integer.parseInt(name.substring(bracket + 1, name.length() - 1));
                Array.set(array, index, narrow(array.getClass().getComponentType(), value));
                return;
            }
            Field field = field(owner, name);
            field.set(owner instanceof Class ? null : owner, narrow(field.getType(), value));
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /**
     * Calls a static method of the game, such as call("RaceGame", "saveGame") or
     * call("Track", "atan2Deg", 1, 1); it is found by its name and number of arguments.
     */
    static Object call(String className, String method, Object... args) {
        try {
            for (Method m : game(className).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new AssertionError(className + "." + method, e);
        }
    }

    /**
     * Runs the action on the emulator's event thread, between two paints, and waits for it.
     */
    static void serially(Condition action) {
        final Throwable[] failure = { null };
        final boolean[] done = { false };
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.holds();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done[0] = true;
        });
        await("the event thread runs the action", () -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError("on the event thread", failure[0]);
        }
    }

    static Class<?> game(String className) throws ClassNotFoundException {
        start();
        return Class.forName(className, true, midlet.getClass().getClassLoader());
    }

    private static Object read(Object owner, String name) throws Exception {
        String[] parts = name.split("\\[");
        Object value = field(owner, parts[0]).get(owner instanceof Class ? null : owner);
        for (int i = 1; i < parts.length; i++) {
            value = Array.get(value, Integer.parseInt(parts[i].substring(0, parts[i].length() - 1)));
        }
        return value;
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object narrow(Class<?> type, Object value) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        if (type == byte.class) {
            return Byte.valueOf(n.byteValue());
        }
        if (type == short.class) {
            return Short.valueOf(n.shortValue());
        }
        return Integer.valueOf(n.intValue());
    }

    /**
     * The player state of one music layer, through the MIDP Player it holds.
     */
    static int layerState(int layer) {
        return ((Player) get("Track.layers[" + layer + "].player")).getState();
    }

    /**
     * Brings the game to the main menu with its entry animation done, passing the intro when it
     * is still running.
     */
    static void mainMenu() {
        start();
        if (state() == INTRO || state() == MUSIC_PROMPT) {
            await("the music prompt", () -> state() == MUSIC_PROMPT || state() == INTRO && num("GameCanvas.animFrame") >= 85);
            if (state() == MUSIC_PROMPT) {
                press(SOFT_RIGHT);
            }
            await("the intro waits for a key", () -> num("GameCanvas.animFrame") >= 85);
            press(FIRE);
        }
        if (state() != MAIN_MENU) {
            set("GameCanvas.selectPressed", false);
            set("GameCanvas.state", MAIN_MENU);
            set("GameCanvas.animFrame", 0);
        }
        awaitMenu();
    }

    /**
     * Waits until a sliding menu (main, start or in-race) has finished its entry animation.
     */
    static void awaitMenu() {
        await("the menu is ready", () -> num("GameCanvas.animFrame") >= 12 && !bool("GameCanvas.selectPressed"));
    }

    /**
     * Moves the cursor of a sliding menu to the item and selects it.
     */
    static void choose(int item) {
        awaitMenu();
        while (num("GameCanvas.selectedIndex") != item) {
            step("GameCanvas.selectedIndex", DOWN);
        }
        press(FIRE);
    }

    /**
     * Presses a key and waits until the value at the path changes.
     */
    static void step(final String path, int key) {
        final Object before = get(path);
        press(key);
        await(path + " changes", () -> !get(path).equals(before));
    }

    /**
     * Waits until the canvas has painted n more times.
     */
    static void paints(int n) {
        final int end = num("GameCanvas.tick") + n;
        await(n + " paints", () -> num("GameCanvas.tick") >= end);
    }
}
