/*
 * Checks GameScreen's tagged serializer and collision helpers by calling them directly through
 * reflection, after startGame has put level 1 under player control. The coordinates in the
 * comments come from the level 1 layout this game loads. All tests share the one booted game, so
 * the push test puts the crate back in a finally block for the tests that run after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs that need level 1: the tagged serializer and the collision checks. */
public class LevelRulesTest extends GameHarness {

    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    /**
     * Feeds serialized bytes back through deserialize as a stream, the way the game reads them.
     */
    static Object read(byte[] b) throws Exception {
        return call("deserialize", new ByteArrayInputStream(b));
    }

    @Test
    public void serializerRoundTrip() throws Exception {
        // The integers span a small negative, a value above 255 and one beyond 16 bits, next to a
        // byte array with zero bytes, an int array and null.
        Vector v = new Vector();
        v.addElement(new Integer(-5));
        v.addElement(new Integer(300));
        v.addElement(new Integer(-70000));
        v.addElement(new byte[] { 65, 0, 66, 0 });
        v.addElement(new int[] { 7, -8 });
        v.addElement(null);
        Vector back = (Vector) read((byte[]) call("serialize", v));
        assertEquals(6, back.size());
        assertEquals(-5, back.elementAt(0));
        assertEquals(300, back.elementAt(1));
        assertEquals(-70000, back.elementAt(2));
        assertArrayEquals(new byte[] { 65, 0, 66, 0 }, (byte[]) back.elementAt(3));
        assertArrayEquals(new int[] { 7, -8 }, (int[]) back.elementAt(4));
        assertNull(back.elementAt(5));

        Actor hero = hero();
        // A live actor is expected to come back as the very same instance, while serializeValue
        // with false is expected to build a separate Actor with equal fields.
        assertSame(hero, read((byte[]) call("serialize", hero)));
        Actor copy = (Actor) read((byte[]) call("serializeValue", hero, false));
        assertNotSame(hero, copy);
        assertEquals(hero.animIndex, copy.animIndex);
        assertEquals(hero.role, copy.role);
        assertEquals(hero.posX, copy.posX);
        assertEquals(hero.posY, copy.posY);
        assertEquals(hero.hp, copy.hp);
        assertEquals(hero.direction, copy.direction);
        // frames are expected to be reattached to the shared frameSets entry for the animIndex
        // rather than to a copy.
        assertSame(((Vector) get("frameSets")).elementAt(hero.animIndex), copy.frames);
    }

    @Test
    public void collisionChecks() throws Exception {
        // Direction 0 is up and 1 down here: 40 - 24 = 16 and 40 + 32 = 72 are the stops
        // PlayTest's walk test reaches; 100 is only a cap above both.
        Actor hero = hero(); // (56,40): the top wall row above, the solid villager at (56,88) below
        assertEquals(24, call("freeDistance", hero, 0, 100));
        assertEquals(32, call("freeDistance", hero, 1, 100));
        assertNull("a solid actor is not pushable", call("findBlockingSprite", hero, 1, 100));

        Actor crate = sprite(1005, 4); // (168,56)
        // The probe sits at (168,24), 16 pixels tall, so its bottom edge at 40 leaves a 16-pixel
        // gap above the crate at y 56.
        Actor probe = new Actor(GameHarness.boot(), 1, 1, 16, 16, 7, 0, 4, 6, 168, 24, 1, 1);
        // A reach of 40 crosses the 16-pixel gap and finds the crate; a reach of 16 only closes
        // the gap, and freeDistance reports exactly that 16.
        assertSame(crate, call("findBlockingSprite", probe, 1, 40));
        assertNull("the crate is out of reach", call("findBlockingSprite", probe, 1, 16));
        assertEquals(16, call("freeDistance", probe, 1, 100));
        // At y 40 the probe's bottom edge meets the crate's top at 56 without overlap; at y 41 it
        // overlaps by one pixel.
        assertTrue((Boolean) call("canPlace", 168, 40, 16, 16, probe));
        assertFalse("overlaps the crate", (Boolean) call("canPlace", 168, 41, 16, 16, probe));
        assertFalse("a wall cell", (Boolean) call("canPlace", 184, 40, 16, 16, probe));
        assertFalse("off the map", (Boolean) call("canPlace", 4, 40, 16, 16, probe));
    }

    @Test
    public void aPusherStopsWhereThePushLeavesIt() throws Exception {
        Actor crate = sprite(1005, 4); // (168,56)
        // The pusher starts at (168,40), its bottom edge touching the crate's top at 56.
        Actor pusher = new Actor(GameHarness.boot(), 1, 1, 16, 16, 7, 0, 4, 6, 168, 40, 1, 1);
        try {
            // A 4-pixel step down moves the crate from 56 to 60 along with the pusher; the second
            // update must leave the pusher at 44 with state back to 0.
            pusher.moveTo(168, 44);
            pusher.update();
            assertEquals(60, crate.posY);
            assertEquals(44, pusher.posY);
            pusher.update();
            assertEquals(44, pusher.posY);
            assertEquals(0, pusher.state);
        } finally {
            // Restored because later tests look the crate up and expect it at y 56.
            crate.posY = 56;
        }
    }
}
