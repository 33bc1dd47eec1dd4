/*
 * Boots the game once per test JVM inside a headless MicroEmulator and gives tests a small API
 * over the GameScreen it shows. boot() starts the emulator, polls until the current Displayable is
 * a GameScreen and screenState reaches 0, then caches the screen and MIDlet in static fields that
 * every other method reads, so boot (directly or through startGame) must run before anything else.
 * Input goes straight to keyPressed/keyReleased, followed by sleeps counted in ticks of 110 ms of
 * wall time. State is read and written by reflection on GameScreen's own declared fields and
 * methods, looked up by name, and waitFor polls a condition every 20 ms until a deadline.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet bad in MicroEmulator without a window (record store in memory), once per test
 * JVM, and drives the GameScreen it shows: keys, ticks, fields read by name.
 */
public class GameHarness {
    /**
     * Codes passed unchanged to keyPressed; STAR, POUND and SEVEN are the character codes of '*',
     * '#' and '7'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7,
            STAR = 42, POUND = 35, SEVEN = 55;

    /**
     * Set once by boot and shared by every test class in the JVM, so game state one class leaves
     * behind is what the next class starts from.
     */
    private static GameScreen screen;
    private static MIDlet midlet;

    /**
     * Synchronized so two callers cannot both see a null screen and start the emulator twice;
     * every later call just returns the cached screen.
     */
    public static synchronized GameScreen boot() throws Exception {
        if (screen == null) {
            // The in-memory record store means a save lives only as long as this JVM; "bad" is
            // passed as it stands.
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "bad" });
            // The condition also stores the current MIDlet as a side effect, so midlet is set by
            // the time it first returns true.
            waitFor("the MIDlet shows GameScreen", new Callable<Boolean>() {
                public Boolean call() {
                    midlet = MIDletBridge.getCurrentMIDlet();
                    return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen;
                }
            }, 10000);
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
            // Waits for screenState 0, the title screen as the tests use it, before handing the
            // screen out.
            waitInt("screenState", 0, 15000);
        }
        return screen;
    }

    public static MIDlet midlet() {
        return midlet;
    }

    /** Title menu entry 0 (start), then the level's intro until the player has control. */
    public static void startGame() throws Exception {
        // Calls boot itself, so a test class can start here without booting first; the first FIRE
        // picks title entry 0 and the second moves on into the intro.
        boot();
        press(FIRE);
        waitInt("screenState", 1, 5000);
        press(FIRE);
        waitFor("the intro to end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The player is taken to have control once no work is counted as busy and no
                // script is waiting in pausedScripts.
                return getInt("busyCount") == 0 && ((java.util.Vector) get("pausedScripts")).isEmpty();
            }
        }, 10000);
    }

    public static void press(int key) throws Exception {
        screen.keyPressed(key);
        // The short gap keeps press and release as two separate events, and the two ticks
        // afterwards give the game loop time to act before the caller reads state.
        Thread.sleep(20);
        screen.keyReleased(key);
        ticks(2);
    }

    public static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given number of ticks. */
    public static void hold(int key, int n) throws Exception {
        screen.keyPressed(key);
        // Duration is wall time, so hold(UP, 12) keeps the key down for 12 * 110 = 1320 ms; how
        // far the hero moves depends on how many frames the loop runs in that time.
        ticks(n);
        screen.keyReleased(key);
        ticks(1);
    }

    public static void ticks(int n) throws InterruptedException {
        // Ticks are not counted frames but sleeps, so ticks(3) is simply 330 ms.
        Thread.sleep(110L * n);
    }

    public static Object get(String name) throws Exception {
        // Throws NoSuchFieldException for a name GameScreen does not declare, so a renamed field
        // fails the test loudly.
        return field(name).get(screen);
    }

    public static int getInt(String name) throws Exception {
        // Unboxes through Number, so byte, short and int fields all read the same way.
        return ((Number) get(name)).intValue();
    }

    public static boolean getBool(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(screen, value);
    }

    public static Object call(String name, Object... args) throws Exception {
        // Picks the first declared method whose name and parameter count match; argument types are
        // not compared, so reflection does the unboxing of Integer and Boolean arguments.
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(screen, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the game's own exception instead of the reflective wrapper, so the
                    // test reports the real failure.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Opens the pause menu and chooses entry n. */
    public static void menu(int n) throws Exception {
        // Assumes the pause menu opens with its cursor on entry 0, so menu(2) presses DOWN twice
        // and chooses the third entry.
        press(MENU);
        press(DOWN, n);
        press(FIRE);
    }

    /** The first live sprite with this animIndex and role. */
    public static Actor sprite(int animIndex, int role) throws Exception {
        // Walks actors in list order and returns the first match; null when none matches.
        for (Object o : (java.util.Vector) get("actors")) {
            Actor a = (Actor) o;
            if (a.animIndex == animIndex && a.role == role) {
                return a;
            }
        }
        return null;
    }

    /** The party leader, the actor the player controls. */
    public static Actor hero() throws Exception {
        // Index 0 of party is the leader; switching members changes which actor sits there.
        return ((Actor[]) get("party"))[0];
    }

    /** Paints one frame into an off-screen image and returns its pixels. */
    public static int[] paint() {
        // A fresh image the size of the screen each call, so no earlier frame shows through.
        Image img = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(img.getGraphics());
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        // Pixels come back row by row as ARGB, so pixel (x, y) is at index y * width + x.
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    public static void waitInt(final String name, final int value, long ms) throws Exception {
        waitFor(name + " == " + value, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return getInt(name) == value;
            }
        }, ms);
    }

    public static void waitFor(String what, Callable<Boolean> cond, long ms) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once
        // even with ms of 0.
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) {
                // AssertionError makes JUnit report a timeout as a test failure rather than an
                // error.
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on GameScreen itself, not inherited ones.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
