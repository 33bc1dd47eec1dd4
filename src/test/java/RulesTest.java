/*
 * Tests GameScreen rules that need no level, on the title screen of the shared booted game. The
 * script tests hand loadCode hand-written bytecode as hex and read results from the globals
 * vector; the hex comments name what each piece computes. Several tests change shared state
 * (quests, messages, counters, map size) and undo it afterwards, so the title screen is left as
 * other tests expect it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the jobs that need no level: the script VM, tasks, counters, region marking,
 * SpriteSheet, and a load with no save. Runs on the title screen of a booted game.
 */
public class RulesTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /** Bytes from hex pairs; spaces are ignored. */
    static byte[] hex(String s) {
        // Two hex digits make one byte after the spaces are removed; an odd trailing digit is
        // dropped because the length is halved with integer division.
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            // parseInt gives 0..255 and the cast wraps, so "FF" becomes -1.
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static Object global(int slot) throws Exception {
        Vector g = (Vector) get("globals");
        // A slot past the end of the vector reads as null instead of throwing, so a global the
        // code never wrote can be asserted as null.
        return slot < g.size() ? g.elementAt(slot) : null;
    }

    static int globalInt(int slot) throws Exception {
        return ((Integer) global(slot)).intValue();
    }

    @Test
    public void vmArithmeticAndComparison() throws Exception {
        // The globals are read as soon as loadCode returns, so the top-level code has run by then.
        call("loadCode", hex("0100 0000"
                + "3007 3003 0B 3703" // 7+3
                + "3007 3003 0C 3704" // 7-3
                + "3007 3003 08 3705" // 7*3
                + "3007 3003 09 3706" // 7/3
                + "3007 3003 0A 3707" // 7%3
                + "3007 3003 28 3708" // 7<3
                + "3007 3003 29 3709" // 7>3
                + "3003 3003 2C 370A" // 3==3
                + "3005 06 370B" // -5
                + "3001 3002 210200 3003 210100 0B 370C" // [1,2]+[3]
                + "00"));
        // Globals 3 to 11 in order; 7/3 = 2 and 7%3 = 1 use integer division, and the comparisons
        // give 1 for true and 0 for false.
        int[] expected = { 10, 4, 21, 2, 1, 0, 1, 1, -5 };
        for (int i = 0; i < expected.length; i++) {
            assertEquals("global " + (i + 3), expected[i], globalInt(i + 3));
        }
        // Global 12 holds a Vector, which equals the List [1, 2, 3] element by element.
        assertEquals(java.util.Arrays.asList(1, 2, 3), global(12));
    }

    @Test
    public void vmJumpsCallsAndReturns() throws Exception {
        call("loadCode", hex("0100 0C00"
                + "3000 3204 3063 3703" // 04: false: jump over the store to global 3
                + "3001 3104 3063 3704" // 0C: true: jump over the store to global 4
                + "350B 3004 2F01 3705" // 14: global 5 = f(4)
                + "3509 370C 00" // 1C: global 12 = address of g (entry 0)
                + "36FF 3002 08 18" // 21: f(x): return x*2
                + "302A 18")); // 27: g: top-level return 42
        // Both jumps skip their stores, so globals 3 and 4 stay unset; f(4) gives 4 * 2 = 8.
        assertNull(global(3));
        assertNull(global(4));
        assertEquals(8, globalInt(5));
        // assertEquals on two objects compares with equals, so the Integer returned by invoke must
        // box 42.
        assertEquals(new Integer(42), call("invoke", 0, null));
    }

    @Test
    public void vmPauseAndResume() throws Exception {
        call("loadCode", hex("0100 0300 3503 3703 00"
                + "3002 2E4F01 01 3001 3705 3000 18")); // pause(2); global 5 = 1
        // The paused script leaves global 5 unset for now, and pausedScripts holds 5 entries while
        // it waits.
        call("invoke", 0, null);
        assertNull(global(5));
        assertEquals(5, ((Vector) get("pausedScripts")).size());
        waitFor("the paused script to resume", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return global(5) != null;
            }
        }, 3000);
        assertEquals(1, globalInt(5));
        assertEquals(0, ((Vector) get("pausedScripts")).size());
    }

    @Test
    public void taskBuiltinsIgnoreDuplicateAndUnknownKeys() throws Exception {
        String a = "22020041 00", b = "22020042 00";
        // In the test's terms, addA adds task "A" and is run twice, so the five quest entries show
        // that the repeated adds change nothing.
        String addA = a + a + a + "3003 2E6304 01";
        call("loadCode", hex("0100 0000" + addA + addA
                + b + "2E6401 01" // completeTask("B")
                + b + "2E6501 3703" // global 3 = taskStatus("B")
                + a + "2E6501 3704" // global 4 = taskStatus("A")
                + a + "2E6401 01" // completeTask("A")
                + a + "2E6501 3705 00")); // global 5 = taskStatus("A")
        assertEquals(5, ((Vector) get("quests")).size());
        // "B" was never added, so its status stays null and completing it has no effect, while "A"
        // goes from 0 to 1.
        assertNull(global(3));
        assertEquals(0, globalInt(4));
        assertEquals(1, globalInt(5));
        ((Vector) get("quests")).removeAllElements();
        ((Vector) get("messages")).removeAllElements();
    }

    @Test
    public void buyingAHintWithNoTasksKeepsTheGameRunning() throws Exception {
        ((Vector) get("quests")).removeAllElements();
        set("questVisible", true);
        // With no tasks and the panel open, buying the hint with STAR must not stop the game, and
        // BACK must still close the panel.
        press(STAR);
        press(BACK);
        assertFalse(getBool("questVisible"));
    }

    @Test
    public void countersAddRemoveAndMissingKey() throws Exception {
        int collected = getInt("collectedCount");
        // Adding 5 and 3 gives key 9 a value of 8 and raises collectedCount by the same 8; adding
        // 0 leaves key 4 at 2.
        call("addCounter", 9, 5);
        call("addCounter", 9, 3);
        call("addCounter", 4, 2);
        call("addCounter", 4, 0);
        assertEquals(8, call("getCounter", 9));
        assertEquals(collected + 8, getInt("collectedCount"));
        // Taking key 9 down to 0 removes its pair, and removing key 7, which was never added, does
        // nothing; a size of 2 is the one pair left for key 4.
        call("removeCounter", 9, 8);
        call("removeCounter", 7, 1);
        assertEquals(0, call("getCounter", 9));
        assertEquals(2, call("getCounter", 4));
        assertEquals(2, ((Vector) get("counters")).size());
        // Clears key 4 so the counters are empty again for the tests that follow.
        call("removeCounter", 4, 2);
    }

    @Test
    public void markRegionsJoinsCellsTwoApartAndFillsGaps() throws Exception {
        // The map is shrunk to a 7x1 row for the call and its size restored before anything is
        // asserted.
        int w = getInt("mapWidth"), h = getInt("mapHeight");
        set("mapWidth", 7);
        set("mapHeight", 1);
        call("markRegions", new int[] { 1, 0, 1, 0, 0, 0, 1 });
        int[] regions = (int[]) get("regionIds");
        set("mapWidth", w);
        set("mapHeight", h);
        // Cells 0 and 2 are two apart and are joined as region 1 together with the cells around
        // them, and cell 6 starts region 2, which fills cells 4 and 5.
        assertArrayEquals(new int[] { 1, 1, 1, 1, 2, 2, 2 }, regions);
    }

    @Test
    public void spriteSheetBuildsAPngThatDecodes() throws Exception {
        // One 16x16 depth-1 frame, palette {white, black}, every pixel index 1 (black).
        SpriteSheet sheet = new SpriteSheet(hex("0000 0101 0010 0010 0025 001A 253D6D22 0012 01"
                + "00000006 504C5445 FFFFFF 000000 55C2D37E"
                + "0000000E 49444154 78DA63F8FF9F81140400FD4E1FE1 DEC87597"));
        // Red background, frame drawn at (2,2): (2,2) and (17,17) = 2 + 16 - 1 lie inside the
        // 16x16 frame and turn black, while (18,18) lies just outside and stays red.
        Image img = Image.createImage(20, 20);
        Graphics g = img.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 20, 20);
        sheet.drawFrame(g, 0, 2, 2, 20);
        int[] px = new int[400];
        img.getRGB(px, 0, 20, 0, 0, 20, 20);
        assertEquals(0, px[2 * 20 + 2] & 0xFFFFFF);
        assertEquals(0, px[17 * 20 + 17] & 0xFFFFFF);
        assertEquals(0xFF0000, px[18 * 20 + 18] & 0xFFFFFF);
        assertEquals(16, sheet.getFrameHeight(0));

        // 129 frames: 0..127 have no data (size 0), frame 128 is the black one above.
        byte[] rest = hex("0012 01 00000006 504C5445 FFFFFF 000000 55C2D37E"
                + "0000000E 49444154 78DA63F8FF9F81140400FD4E1FE1 DEC87597");
        // Laid out as 4 header bytes, 129 twelve-byte frame entries and the shared data; only
        // entry 128 is filled, and the others stay all zero.
        byte[] big = new byte[4 + 12 * 129 + rest.length];
        // 129 does not fit a signed byte, so it is stored as -127 and gives the right frame count
        // only when read unsigned.
        big[2] = (byte) 129;
        big[3] = 1;
        System.arraycopy(hex("0010 0010 0625 001A 253D6D22"), 0, big, 4 + 12 * 128, 12);
        System.arraycopy(rest, 0, big, 4 + 12 * 129, rest.length);
        sheet = new SpriteSheet(big);
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 20, 20);
        sheet.drawFrame(g, 0, 2, 2, 20);
        img.getRGB(px, 0, 20, 0, 0, 20, 20);
        // Frame 0 has size 0, so drawing it leaves the red background untouched.
        assertEquals("an empty frame draws nothing", 0xFF0000, px[2 * 20 + 2] & 0xFFFFFF);
        sheet.drawFrame(g, 128, 2, 2, 20);
        img.getRGB(px, 0, 20, 0, 0, 20, 20);
        assertEquals(0, px[2 * 20 + 2] & 0xFFFFFF);
    }

    @Test
    public void loadFromTheTitleWithoutASaveDoesNothing() throws Exception {
        // The record store is in memory, so this holds only if no save was made earlier in this
        // JVM.
        assertFalse(getBool("saveExists"));
        press(DOWN);
        // DOWN moves the title cursor to entry 1, the load entry; with no save, FIRE leaves the
        // title up and schedules no screen change.
        assertEquals(1, getInt("menuCursor"));
        press(FIRE);
        ticks(3);
        assertEquals(0, getInt("screenState"));
        assertTrue(getInt("pendingScreen") == -1);
        // Calling loadState directly must also leave the title screen in place.
        call("loadState");
        assertEquals(0, getInt("screenState"));
    }
}
