/*
 * Holds a loaded script image and converts script values to and from a tagged byte format with
 * numbers stored low byte first. load takes the image, reads a table of short entries into
 * cellFlags and runs the code that follows it. runFunction later runs one entry through that
 * table, saving and restoring the shared read position pc around the call. serialize and readValue
 * are inverses: a type tag byte, then lengths and payload, with Vectors recursing for each
 * element. A Sprite already in activeActors may be written as an index, so readValue needs
 * activeActors and frameSets to hold what they held at writing time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class GameCanvas extends Canvas implements Runnable {

    public final Random random;

    /**
     * Table filled by load: slot i holds an index into dataLists, and 0 means slot i is undefined,
     * since dataLists keeps null at index 0.
     */
    private int[] cellFlags;
    /**
     * Script image given to load; readShort and readInt consume it at pc.
     */
    private byte[] buffer;
    /**
     * Element 0 is always null after load, so no valid table entry points at it.
     */
    private Vector dataLists;
    private Object lock;
    /**
     * Read offset into buffer, shared by the readers and advanced by them.
     */
    private int pc;
    /**
     * Sprites here are written by serialize as tag 12 with their index, and readValue resolves
     * that index back through this Vector.
     */
    public Vector activeActors;
    /**
     * Indexed by a sprite's currentAnim when readValue rebuilds a tag 11 sprite.
     */
    public Vector frameSets = new Vector();
    private Sprite[] sprites;
    private int[] actorSlotValues;
    private boolean dirty2;
    private int charWidth;

    // Reads one value written by serialize; the first byte is its type tag.
    private final Object readValue(ByteArrayInputStream bb) throws Exception {
        Object b = null;
        int kind;
        // Tag 0 (null) and any unknown tag match no case, so b stays null.
        switch (kind = bb.read()) {
            // The byte cast restores the sign, so a stored 0xFF comes back as -1.
            case 1: b = new Integer((byte)bb.read()); break;
            // The short cast sign-extends, so bytes 0x00 0x80 give -32768.
            case 2: b = new Integer((short)(bb.read() | (bb.read() << 8))); break;
            case 3: b = new Integer(bb.read() | (bb.read() << 8) | (bb.read() << 16) | (bb.read() << 24)); break;
            case 4:
            case 5: {
                int count = bb.read();
                // Tag 4 has a one-byte count and tag 5 a two-byte count, low byte first.
                if (kind == 5) count |= (bb.read() << 8);
                Vector d = new Vector();
                for (int i = 0; i < count; i++) {
                    d.addElement(readValue(bb));
                }
                b = d;
                break;
            }
            case 6:
            case 7:
            case 8: {
                int length = bb.read();
                // Tag 6 keeps the one-byte length, tag 7 adds a second byte and tag 8 adds three,
                // matching the size limits chosen in serialize.
                if (kind == 7) length |= (bb.read() << 8);
                else if (kind == 8) length |= (bb.read() << 8) | (bb.read() << 16) | (bb.read() << 24);
                byte[] bc = new byte[length];
                bb.read(bc);
                b = bc;
                break;
            }
            case 9: {
                int length = bb.read() | (bb.read() << 8);
                int[] ic = new int[length];
                for (int i = 0; i < length; i++) {
                    // Each element is four bytes, low byte first, so bytes 01 02 00 00 give 513.
                    ic[i] = bb.read();
                    ic[i] |= (bb.read() << 8);
                    ic[i] |= (bb.read() << 16);
                    ic[i] |= (bb.read() << 24);
                }
                b = ic;
                break;
            }
            case 10: {
                int count = bb.read() | (bb.read() << 8);
                String sc = "";
                for (int i = 0; i < count; i++) {
                    // Each char is two bytes, low byte first, the same order serialize writes.
                    char ch = (char)(bb.read() | ((char)bb.read() << 8));
                    sc += ch;
                }
                b = sc;
                break;
            }
            case 11: {
                // Fields are read in exactly the order serialize writes them; adding or moving a
                // field means changing both methods.
                Sprite sprite = new Sprite(this);
                sprite.currentAnim = bb.read();
                sprite.currentAnim |= bb.read() << 8;
                sprite.animOffset = bb.read();
                sprite.x = bb.read();
                sprite.x |= bb.read() << 8;
                sprite.y = bb.read();
                sprite.y |= bb.read() << 8;
                sprite.floor = bb.read();
                // serialize writes floor -1 as its low eight bits, 255, so 255 is mapped back to
                // -1 here.
                if (sprite.floor == 255) sprite.floor = -1;
                sprite.attribute8 = bb.read();
                sprite.currentList = bb.read();
                sprite.touchingWalls = bb.read();
                sprite.ground = bb.read();
                sprite.animTimer = bb.read();
                sprite.animTimer |= bb.read() << 8;
                sprite.speed = bb.read();
                sprite.speed |= bb.read() << 8;
                sprite.attribute17 = bb.read();
                sprite.warpCooldown = bb.read();
                sprite.warpCooldown |= bb.read() << 8;
                sprite.warpTimer = bb.read();
                sprite.warpTimer |= bb.read() << 8;
                sprite.warpFlags = bb.read();
                sprite.jumpGravity = bb.read();
                sprite.gravityFrame = bb.read();
                sprite.attribute24 = bb.read();
                sprite.controlledByScript = bb.read();
                // The cells array is a nested tagged value, so a full int[] record with its tag 9
                // sits in the middle of the sprite.
                sprite.cells = (int[])readValue(bb);
                sprite.forceFreePeriod = bb.read();
                sprite.forceFreePeriod |= bb.read() << 8;
                sprite.collidedUp = bb.read();
                sprite.collidedDown = bb.read();
                sprite.facingLeft = bb.read() == 1;
                sprite.turnedRight = bb.read() == 1;
                sprite.warpJustStarted = bb.read() == 1;
                sprite.onFreeRenderList = bb.read() == 1;
                sprite.walkingRight = bb.read();
                sprite.freeRenderListNum = bb.read();
                sprite.animStep = bb.read();
                sprite.animStep |= bb.read() << 8;
                sprite.dontControlTimer = bb.read();
                sprite.dontControlTimer |= bb.read() << 8;
                sprite.floor2 = bb.read();
                sprite.attribute11 = bb.read();
                // Takes the animation set from frameSets, so currentAnim must be a valid index
                // there when reading.
                sprite.animations = (Vector)frameSets.elementAt(sprite.currentAnim);
                b = sprite;
                break;
            }
            case 12: {
                int index = bb.read() | (bb.read() << 8);
                // The index is two bytes, low byte first, resolved against activeActors as it
                // stands at reading time.
                b = activeActors.elementAt(index);
                break;
            }
        }
        return b;
    }

    /**
     * With reference true, a Sprite already in activeActors is written as a short index; with
     * false it is always written in full.
     */
    private final byte[] serialize(Object b, boolean reference) throws Exception {
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        if (b == null) {
            bb.write(0);
        }
        else if (b instanceof Integer) {
            int i = ((Integer)b).intValue();
            // Picks the smallest of three widths: for example 100 becomes tag 1 and one byte, and
            // 1000 becomes tag 2 with bytes 0xE8 0x03.
            if (i >= -128 && i <= 127) {
                bb.write(1);
                bb.write(i & 255);
            }
            else if (i >= -32768 && i <= 32767) {
                bb.write(2);
                bb.write(i & 255);
                bb.write((i >> 8) & 255);
            }
            else {
                bb.write(3);
                bb.write(i & 255);
                bb.write((i >> 8) & 255);
                bb.write((i >> 16) & 255);
                bb.write((i >> 24) & 255);
            }
        }
        else if (b instanceof Vector) {
            Vector dd = (Vector)b;
            // Vectors of 256 or more elements use tag 5 with a two-byte count; counts above 65535
            // are cut to their low 16 bits.
            if (dd.size() <= 255) {
                bb.write(4);
                bb.write(dd.size());
            }
            else {
                bb.write(5);
                bb.write(dd.size() & 255);
                bb.write((dd.size() >> 8) & 255);
            }
            for (int i = 0; i < dd.size(); i++) {
                // Elements go through the one-argument form, so nested sprites that are active
                // become references.
                bb.write(serialize(dd.elementAt(i)));
            }
        }
        else if (b instanceof byte[]) {
            byte[] cc = (byte[])b;
            if (cc.length <= 255) {
                bb.write(6);
                bb.write(cc.length);
            }
            else if (cc.length <= 65535) {
                bb.write(7);
                bb.write(cc.length & 255);
                bb.write((cc.length >> 8) & 255);
            }
            else {
                bb.write(8);
                bb.write(cc.length & 255);
                bb.write((cc.length >> 8) & 255);
                bb.write((cc.length >> 16) & 255);
                bb.write((cc.length >> 24) & 255);
            }
            bb.write(cc);
        }
        else if (b instanceof int[]) {
            int[] ic = (int[])b;
            bb.write(9);
            // The length of an int array is stored in two bytes only.
            bb.write(ic.length & 255);
            bb.write((ic.length >> 8) & 255);
            for (int i = 0; i < ic.length; i++) {
                bb.write(ic[i]);
                bb.write(ic[i] >> 8);
                bb.write(ic[i] >> 16);
                bb.write(ic[i] >> 24);
            }
        }
        else if (b instanceof String) {
            String sd = (String)b;
            bb.write(10);
            // The string length is also stored in two bytes, then each char takes two bytes.
            bb.write(sd.length() & 255);
            bb.write((sd.length() >> 8) & 255);
            for (int i = 0; i < sd.length(); i++) {
                bb.write(sd.charAt(i));
                bb.write(sd.charAt(i) >> 8);
            }
        }
        else if (b instanceof Sprite) {
            Sprite sprite = (Sprite) b;
            int index = activeActors.indexOf(sprite);
            // indexOf is -1 for a sprite not in activeActors, which forces the full tag 11 record.
            if (index != -1 && reference) {
                bb.write(12);
                bb.write(index);
                bb.write(index >> 8);
            } else {
                bb.write(11);
                // ByteArrayOutputStream.write keeps only the low eight bits, so each field here is
                // cut to one or two bytes.
                bb.write(sprite.currentAnim);
                bb.write(sprite.currentAnim >> 8);
                bb.write(sprite.animOffset);
                bb.write(sprite.x);
                bb.write(sprite.x >> 8);
                bb.write(sprite.y);
                bb.write(sprite.y >> 8);
                bb.write(sprite.floor);
                bb.write(sprite.attribute8);
                bb.write(sprite.currentList);
                bb.write(sprite.touchingWalls);
                bb.write(sprite.ground);
                bb.write(sprite.animTimer);
                bb.write(sprite.animTimer >> 8);
                bb.write(sprite.speed);
                bb.write(sprite.speed >> 8);
                bb.write(sprite.attribute17);
                bb.write(sprite.warpCooldown);
                bb.write(sprite.warpCooldown >> 8);
                bb.write(sprite.warpTimer);
                bb.write(sprite.warpTimer >> 8);
                bb.write(sprite.warpFlags);
                bb.write(sprite.jumpGravity);
                bb.write(sprite.gravityFrame);
                bb.write(sprite.attribute24);
                bb.write(sprite.controlledByScript);
                bb.write(serialize(sprite.cells));
                bb.write(sprite.forceFreePeriod);
                bb.write(sprite.forceFreePeriod >> 8);
                bb.write(sprite.collidedUp);
                bb.write(sprite.collidedDown);
                bb.write(sprite.facingLeft ? (byte)1 : (byte)0);
                bb.write(sprite.turnedRight ? (byte)1 : (byte)0);
                bb.write(sprite.warpJustStarted ? (byte)1 : (byte)0);
                bb.write(sprite.onFreeRenderList ? (byte)1 : (byte)0);
                bb.write(sprite.walkingRight);
                bb.write(sprite.freeRenderListNum);
                bb.write(sprite.animStep);
                bb.write(sprite.animStep >> 8);
                bb.write(sprite.dontControlTimer);
                bb.write(sprite.dontControlTimer >> 8);
                bb.write(sprite.floor2);
                bb.write(sprite.attribute11);
            }
        }
        bb.close();
        return bb.toByteArray();
    }

    /**
     * Default form: active sprites are written as references.
     */
    private final byte[] serialize(Object b) throws Exception {
        return serialize(b, true);
    }
    
    /**
     * Returns negative, zero or positive. Vectors compare element by element over the shared
     * length and then by size, so [1,2] against [1,2,3] gives -1. Byte arrays compare as signed
     * bytes. null sorts below any other value, and other pairs, including mixed types, fall back
     * to the difference of their hash codes.
     */
    private final int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a instanceof Integer && b instanceof Integer) {
            int x = ((Integer)a).intValue(), y = ((Integer)b).intValue();
            return x < y ? -1 : (x > y ? 1 : 0);
        }
        if (a instanceof Vector && b instanceof Vector) {
            Vector c = (Vector)a;
            Vector d = (Vector)b;
            for (int i = 0; i < c.size(); i++) {
                if (i < d.size()) {
                    int cr = compare(c.elementAt(i), d.elementAt(i));
                    if (cr != 0) return cr;
                }
            }
            return c.size() - d.size();
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            byte[] c = (byte[])a;
            byte[] d = (byte[])b;
            for (int i = 0; i < c.length; i++) {
                if (i < d.length) {
                    if (c[i] > d[i]) return 1;
                    if (c[i] < d[i]) return -1;
                }
            }
            return c.length - d.length;
        }
        if (a == null || b == null) return (a == null ? -1 : 1);
        return a.hashCode() - b.hashCode();
    }
    
    /**
     * Zero, null and empty byte arrays, int arrays and Vectors are false; any other value,
     * including any String or Sprite, is true.
     */
    private final boolean isTruthy(Object a) {
        if (a == null) return false;
        if (a instanceof Integer) return ((Integer)a).intValue() != 0;
        if (a instanceof byte[]) return ((byte[])a).length != 0;
        if (a instanceof int[]) return ((int[])a).length != 0;
        if (a instanceof Vector) return ((Vector)a).size() != 0;
        return true;
    }

    /**
     * Returns null without running anything when slot a is undefined. Otherwise the code starts at
     * the offset held in the first element of the int array that the slot names, and pc is
     * restored afterward so the caller's read position is kept.
     */
    public Object runFunction(int a, Object[] b) {
        int opc = pc;
        if (cellFlags[a] == 0) return null;
        Vector args = new Vector();
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                args.addElement(b[i]);
            }
        }
        runScript(new Object[20], args, 0, ((int[])dataLists.elementAt(cellFlags[a]))[0]);
        pc = opc;
        // The result is whatever lock holds once runScript returns.
        return lock;
    }
    
    private boolean isDefined(int a) {
        return cellFlags[a] != 0;
    }

    private void load(byte[] data) {
        buffer = data;
        // Clearing and reinserting null keeps index 0 reserved, matching the meaning of 0 in
        // cellFlags.
        dataLists.removeAllElements();
        dataLists.addElement(null);
        pc = 0;
        // The table starts at offset 0: a short count, then one short per slot. Bytes 02 00 05 00
        // 00 00 give cellFlags {5, 0}, and the code then starts at pc 6.
        int b = readShort();
        cellFlags = new int[b];
        for (int i = 0; i < b; i++) {
            cellFlags[i] = readShort();
        }
        // pc now points just past the table, so the code that follows it runs with an empty
        // argument list.
        runScript(new Object[20], new Vector(), 0, pc);
    }

    private final int readInt() {
        // Reads four bytes, low first, and advances pc by 4.
        return buffer[pc++] & 255 | (buffer[pc++] & 255) << 8 |
                (buffer[pc++] & 255) << 16 | (buffer[pc++] & 255) << 24;
    }

    private final int readShort() {
        // The short cast sign-extends, so 0xFFFF reads as -1; a negative table count in load would
        // make the array allocation throw.
        return (short)(buffer[pc++] & 255 | (buffer[pc++] & 255) << 8);
    }
}
