/*
 * Exercises the title screen on the shared booted game in the fixed order test1..test4, each
 * starting with the menu cursor and screen where the previous test left them. Exit runs last
 * because it destroys the MIDlet, while boot would keep returning the screen it cached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The title screen's jobs, in the order a player would try them; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    @Test
    public void test1_bootShowsTheTitleMenu() throws Exception {
        assertEquals(0, getInt("screenState"));
        // At least six help lines are expected, enough for the scroll test to move twice.
        assertTrue(((java.util.Vector) get("helpLines")).size() >= 6);
        Set<Integer> colours = new HashSet<Integer>();
        // More than two distinct pixel colours in a painted frame is taken as the sign that the
        // menu frame was drawn.
        for (int p : paint()) {
            colours.add(p);
        }
        assertTrue("the menu frame is drawn", colours.size() > 2);
    }

    @Test
    public void test2_helpScrollsAndCloses() throws Exception {
        // Two DOWN presses reach title entry 2, the help; scrolling down twice gives 2 and up once
        // gives 1, and BACK closes the help while staying on the title.
        press(DOWN, 2);
        press(FIRE);
        assertTrue(getBool("helpVisible"));
        press(DOWN);
        press(DOWN);
        assertEquals(2, getInt("helpScroll"));
        press(UP);
        assertEquals(1, getInt("helpScroll"));
        press(BACK);
        assertFalse(getBool("helpVisible"));
        assertEquals(0, getInt("screenState"));
    }

    @Test
    public void test3_tenPressesOfSevenSkipALevel() throws Exception {
        // Nine presses of 7 leave the title in place; the tenth starts a level.
        press(SEVEN, 9);
        assertEquals(0, getInt("screenState"));
        press(SEVEN);
        waitInt("screenState", 1, 5000);
        // back to the title through the pause menu (entry 7)
        ticks(5);
        press(MENU);
        press(UP, 2);
        press(FIRE);
        waitInt("screenState", 0, 5000);
    }

    @Test
    public void test4_exitEndsTheMidlet() throws Exception {
        final Object game = midlet();
        // From where the previous test left the cursor, UP must land on entry 3, the exit entry.
        press(UP);
        assertEquals(3, getInt("menuCursor"));
        press(FIRE);
        waitFor("the MIDlet to be destroyed", new Callable<Boolean>() {
            public Boolean call() {
                // Done once the bridge reports a current MIDlet other than the game's, including
                // none at all.
                return MIDletBridge.getCurrentMIDlet() != game;
            }
        }, 5000);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
