/*
 * Plays level 1 with key input, one job per test, in a fixed order given by NAME_ASCENDING and the
 * a01..a16 prefixes. Each test starts from the hero's position, the counters, tasks, timers and
 * save left by the one before, so reordering tests or changing walk speed or hold lengths shifts
 * every later expectation. Counters are a flat Vector of key/value pairs, and task entries 3 and 4
 * are read as Integer statuses. The tests share the game booted once per JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 1 played through with keys, one job a test, in the order of the README's walkthrough:
 * each test starts where the one before it stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    static Vector counters() throws Exception {
        // Returns the live Vector, and Vector.equals compares element by element, so it can be
        // checked against Arrays.asList directly.
        return (Vector) get("counters");
    }

    static Vector tasks() throws Exception {
        return (Vector) get("quests");
    }

    @Test
    public void a01_startAGame() throws Exception {
        assertEquals(1, getInt("screenState"));
        assertEquals(1, hero().animIndex);
        assertEquals(56, hero().posX);
        assertEquals(40, hero().posY);
        assertEquals("\u63a8\u7bb1\u5b50", tasks().elementAt(0));
    }

    @Test
    public void a02_walkIsStoppedByAWallAndASolidActor() throws Exception {
        // Twelve ticks up stop at y 16 against the wall; twenty ticks down stop at 72, whose
        // bottom edge 72 + 16 meets the villager at 88.
        hold(UP, 12);
        assertEquals(16, hero().posY);
        hold(DOWN, 20);
        assertEquals(72, hero().posY);
        assertEquals(56, hero().posX);
        assertEquals(1, hero().direction);
    }

    @Test
    public void a03_theActionListOffersWhatTheVetoLeaves() throws Exception {
        press(POUND);
        assertTrue(getBool("choiceVisible"));
        assertEquals(2, getInt("choiceCount"));
        // Only the first choiceCount entries of choiceActions are meaningful, so just those two
        // are compared.
        int[] offered = Arrays.copyOf((int[]) get("choiceActions"), 2);
        assertArrayEquals(new int[] { 1, 14 }, offered);
        // RIGHT moves the selection from 0 to 1, and the second POUND closes the list again.
        press(RIGHT);
        assertEquals(1, getInt("choiceSelected"));
        press(POUND);
        assertFalse(getBool("choiceVisible"));
    }

    @Test
    public void a04_talkPagesTheDialogAndTheAnswerCounts() throws Exception {
        // Facing the villager, FIRE starts the talk; two more presses page it down to two entries,
        // the second an array, and the next FIRE applies the answer.
        press(FIRE);
        assertEquals(4, ((Vector) get("messages")).size());
        press(FIRE, 2);
        Vector messages = (Vector) get("messages");
        assertEquals(2, messages.size());
        assertTrue(messages.elementAt(1) instanceof String[]);
        press(FIRE);
        // Read as key/value pairs: key 9 holds 10 and key 1 holds 1, and the answer also starts
        // one timer that a10 waits out.
        assertEquals(Arrays.asList(9, 10, 1, 1), counters());
        assertEquals(60, hero().lightRadius);
        assertTrue(getInt("brightness") < 255);
        assertEquals(1, ((Vector) get("timers")).size());
        press(FIRE);
        assertTrue(((Vector) get("messages")).isEmpty());
    }

    @Test
    public void a05_strikeHurtsTheTargetAndShowsItsBar() throws Exception {
        // The stump starts with 3 hp; LEFT turns the hero toward it, and one strike takes it to 2.
        Actor stump = sprite(5, 6);
        assertEquals(3, stump.hp);
        press(LEFT);
        press(FIRE);
        assertEquals(2, stump.hp);
        assertSame(stump, get("targetActor"));
        assertTrue(getInt("hudTicks") > 0);
    }

    @Test
    public void a06_starSwitchesThePartyMember() throws Exception {
        Actor first = hero();
        // The switch makes the animIndex 0 member the leader, drops the old leader's priority to
        // 0, and the new leader also has light radius 60.
        press(STAR);
        assertEquals(0, hero().animIndex);
        assertEquals(0, first.priority);
        assertEquals(60, hero().lightRadius);
    }

    @Test
    public void a07_carryAndPutDown() throws Exception {
        // UP faces the pot, FIRE lifts it and links carrier and carried both ways; RIGHT then FIRE
        // sets it down at x 72.
        Actor pot = sprite(8, 0);
        press(UP);
        press(FIRE);
        assertSame(pot, hero().carried);
        assertSame(hero(), pot.carrier);
        press(RIGHT);
        press(FIRE);
        assertNull(hero().carried);
        assertEquals(72, pot.posX);
        // Switching back leaves the animIndex 1 member in control for the later walks.
        press(STAR);
        assertEquals(1, hero().animIndex);
    }

    @Test
    public void a08_taskPanelBuysTheHintWithGems() throws Exception {
        // Pause menu entry 2 opens the task panel, where STAR buys the hint: the value of key 9
        // drops from 10 to 5 and task entry 3 becomes 0.
        menu(2);
        assertTrue(getBool("questVisible"));
        press(STAR);
        assertEquals(5, ((Integer) counters().elementAt(1)).intValue());
        assertEquals(0, ((Integer) tasks().elementAt(3)).intValue());
        press(BACK);
        assertFalse(getBool("questVisible"));
    }

    @Test
    public void a09_itemsPanelOpensAndCloses() throws Exception {
        menu(3);
        assertTrue(getBool("catalogVisible"));
        // Paints once while the panel is open so its drawing runs; only the absence of an
        // exception is checked.
        paint();
        press(BACK);
        assertFalse(getBool("catalogVisible"));
    }

    @Test
    public void a10_theTimedEffectEnds() throws Exception {
        // Waits up to 8 s for the timer started in a04 to run out; the brightness returns to 255
        // and the key 1 pair is gone, leaving [9, 5].
        waitInt("brightness", 255, 8000);
        assertEquals(Arrays.asList(9, 5), counters());
        assertTrue(((Vector) get("timers")).isEmpty());
    }

    @Test
    public void a11_pushTheCrateOntoThePlate() throws Exception {
        Actor crate = sprite(1005, 4);
        // The route ends with the hero at x 175; thirteen ticks down push the crate from 56 to 64,
        // which sets task entry 4 to 1 and turns mapTiles index 35 to 1.
        hold(UP, 20);
        hold(RIGHT, 42);
        assertEquals(175, hero().posX);
        hold(DOWN, 13);
        assertEquals(168, crate.posX);
        assertEquals(64, crate.posY);
        assertEquals(1, ((Integer) tasks().elementAt(4)).intValue());
        assertEquals(1, ((int[]) get("mapTiles"))[11 + 24]);
    }

    @Test
    public void a12_saveThenLoadFromThePauseMenu() throws Exception {
        press(FIRE);
        // Entry 4 saves; the hero then walks away, and entry 5 loads the save back.
        menu(4);
        assertTrue(getBool("saveExists"));
        int x = hero().posX, y = hero().posY;
        hold(UP, 6);
        assertTrue(hero().posY != y);
        menu(5);
        // Gives the load time to apply before its position, counters, task status and crate are
        // compared with the saved values.
        ticks(3);
        assertEquals(x, hero().posX);
        assertEquals(y, hero().posY);
        assertEquals(Arrays.asList(9, 5), counters());
        assertEquals(1, ((Integer) tasks().elementAt(4)).intValue());
        assertEquals(64, sprite(1005, 4).posY);
    }

    @Test
    public void a13_warpToLevel2AndBackToTheTitle() throws Exception {
        int hp = hero().hp;
        hold(UP, 14);
        // The walk right takes the hero far enough that the camera scrolls past 150, and the walk
        // down passes the bee and ends on the warp to screenState 2.
        hold(RIGHT, 62);
        assertTrue("the camera follows", getInt("cameraX") > 150);
        hold(DOWN, 110);
        assertEquals("the bee stung once", hp - 1, hero().hp);
        waitInt("screenState", 2, 5000);
        ticks(3);
        press(FIRE);
        waitInt("screenState", 0, 5000);
        // Going back to the title clears tasks and counters, while the save from a12 stays in the
        // in-memory record store.
        assertTrue(tasks().isEmpty());
        assertTrue(counters().isEmpty());
    }

    @Test
    public void a14_loadFromTheTitle() throws Exception {
        // DOWN selects title entry 1 to load; non-empty counters show the save has been applied,
        // which matches the state saved in a12.
        press(DOWN);
        press(FIRE);
        waitInt("screenState", 1, 5000);
        waitFor("the save to load", () -> !counters().isEmpty(), 5000);
        ticks(3);
        assertEquals(Arrays.asList(9, 5), counters());
        assertEquals(64, sprite(1005, 4).posY);
        assertEquals(175, hero().posX);
    }

    @Test
    public void a15_restartTheLevel() throws Exception {
        // A short walk moves the hero off the saved spot, so the restart through pause menu entry
        // 1 visibly returns it to (56,40).
        hold(LEFT, 4);
        menu(1);
        // The crate is looked up again each poll because the restart may replace the actor
        // objects.
        waitFor("the level to restart", () -> sprite(1005, 4) != null && sprite(1005, 4).posY == 56, 5000);
        assertEquals(56, hero().posX);
        assertEquals(40, hero().posY);
    }

    @Test
    public void a16_hidingTheScreenOpensThePauseMenu() throws Exception {
        assertFalse(getBool("inMenu"));
        // Calls hideNotify directly, as the platform would when the screen is hidden, and expects
        // the pause menu to open.
        GameHarness.boot().hideNotify();
        assertTrue(getBool("inMenu"));
        press(BACK);
        assertFalse(getBool("inMenu"));
    }
}
