/*
 * Runs the game screen on its own thread and holds one level's state: a tile grid, a matching
 * block map, the sprites on it, and the menu and action tables. loadLevel reads a level from a
 * bundled resource stream, which sets levelWidth, levelHeight, tileMap and blockMap, and
 * findBlocker and isAreaFree then test positions against that grid and the activeActors list.
 * Coordinates are pixels, and each tile is 16 pixels square. saveGame writes the game state into
 * the record store as a single record. restoreGame reads it back in the same order, calling
 * loadLevel first so the arrays have the saved level's size before they are overwritten.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Holds the game's map, the sprites on it, and everything the player sees or touches around them.
public class GameCanvas extends Canvas
     implements Runnable
{
    /**
     * Seeded from the clock in the constructor, so each run gives a different sequence.
     */
    public final Random random;
    private byte[] buffer;
    private Vector dataLists;
    private Object heldObject;
    private final int maxStep;
    private final int minStep;
    private boolean waiting;
    private int panelHeight;
    private int holdTimer;
    private int advanceTimer;
    private int frameNum;
    private int pointerTimer;
    private int dragDelta;
    private int dragAngle;
    private int graphTimer;
    private final int extraActionThird;
    private final int extraActionSecond;
    private final int extraActionFirst;
    private final int actionRight;
    private final int actionLeft;
    private final int actionDown;
    private final int actionUp;
    private int lastKey;
    /**
     * Ten slots, created empty in the constructor.
     */
    private Sprite[] sprites;
    private int[] actorSlotValues;
    private int eventCounter;
    private Vector messages;
    private boolean redrawPending;
    private boolean dirtyFlag;
    private boolean inStatus;
    private boolean suspended;
    private boolean busy;
    /**
     * Sixteen flags, all cleared by every loadLevel before the level's startup functions run.
     */
    private boolean[] eventFlags;
    /**
     * Sixteen flags, also cleared on every level load.
     */
    private boolean[] levelFlags;
    /**
     * Bumped by 1 when a load starts and by 33 after each of three stages, with a repaint after
     * each bump.
     */
    private int loadProgress;
    private int cooldown;
    private Sprite focusActor;
    private Sprite heldActor;
    private MIDlet midlet;
    private int charWidth;
    private int fontHeight;
    private Font font;
    private boolean gameSaved;
    private int fadeTimer;
    private int fadeAlpha;
    private int fadeStep;
    /**
     * Vertical step per direction index: 0 moves y by -1, 1 by +1, and 2 and 3 leave y unchanged.
     */
    private int[] dirDy;
    /**
     * Horizontal step per direction index: 2 moves x by -1, 3 by +1, and 0 and 1 leave x
     * unchanged.
     */
    private int[] dirDx;
    /**
     * Tile numbers that mark their cell as blocked in blockMap when a level loads.
     */
    private int[] solidTiles;
    private int selection;
    /**
     * One entry per tile in row-major order, at index x + y * levelWidth; 1 means the tile blocks
     * movement. Non-fixed level sprites also set cells here.
     */
    private int[] blockMap;
    /**
     * Tile number per cell, in the same layout as blockMap. It is assigned only at the end of a
     * load that read every section without an IOException.
     */
    private int[] tileMap;
    private int markY;
    private int markX;
    /**
     * Reset to 0,0 by each level load, and saved as two bytes, so it is kept to 16 bits.
     */
    private int viewY;
    private int viewX;
    /**
     * Reset to 176 by 208 on each level load.
     */
    private int viewHeight;
    private int viewWidth;
    /**
     * Level size in tiles, read as one byte each, so at most 255.
     */
    private int levelHeight;
    private int levelWidth;
    /**
     * Starts at -1, is written as the first byte of a save, and is passed to loadLevel by
     * restoreGame.
     */
    private int gameState;
    /**
     * Saved and restored as two bytes with the low byte first.
     */
    private int blockCount;
    private int bonusScore;
    public SpriteSheet menuTracker;
    public SpriteSheet actorTracker;
    public SpriteSheet actionButton;
    public Image levelImage;
    /**
     * While nonzero, two sprites that both have canPass still block each other in the collision
     * checks.
     */
    private int activeMode;
    private String[] itemNames;
    /**
     * actionKind, actionFlags, actionGroup and itemNames are parallel tables of fifteen entries,
     * read at the same index.
     */
    private int[] actionGroup;
    private int[] actionFlags;
    private int[] actionKind;
    private Sprite[] extraSprites;
    private Vector colEntries;
    private Vector pendingTriggers;
    private Vector rawEntries;
    private Vector effectCounters;
    private Vector inventory;
    /**
     * Holds elements of dataLists, compared by identity; saveGame stores each one as its index in
     * dataLists.
     */
    private Vector returnAddresses;
    private Vector dialogQueue;
    /**
     * Sprites created from the level data and marked registered while loading.
     */
    public Vector npcs;
    /**
     * The sprites that findBlocker and isAreaFree scan, and that saveGame writes out.
     */
    public Vector activeActors;

    // Walks sp up to cnt steps in dir; returns the one sprite it bumps into that may be pushed, or null.
    public Sprite findBlocker(Sprite sp, int dir, int cnt)
    {
        // Steps a copy of the position one pixel at a time. At each step the first pushable sprite
        // found ends the search, and any obstacle ends it with null.
        int x = sp.x;
        int y = sp.y;
        for (int k1 = 1; k1 <= cnt; k1++)
        {
            x += dirDx[dir];
            y += dirDy[dir];
            // The centre must stay half a sprite from every level edge. For example, a sprite 16
            // wide in a level 10 tiles wide needs 8 <= x < 152.
            if (x < sp.width / 2 || x >= levelWidth * 16 - sp.width / 2 || y < sp.height / 2 || y >= levelHeight * 16 - sp.height / 2)
            {
                return null;
            }
            for (int k = 0; k < activeActors.size(); k++)
            {
                Sprite sp1 = (Sprite)activeActors.elementAt(k);
                // A non-fixed kind 2 or 7 sprite with no linkB stops the walk if the boxes overlap
                // on both axes. Two canPass sprites are exempt only while activeMode is 0.
                if (sp1 != sp && !sp1.fixed && (sp1.kind == 2 || sp1.kind == 7) && sp1.linkB == null && (!sp.canPass || !sp1.canPass || activeMode != 0) && Math.abs(x - sp1.x) * 2 < sp.width + sp1.width && Math.abs(y - sp1.y) * 2 < sp.height + sp1.height)
                {
                    return null;
                }
            }

            // i1 drops to 0 when a fixed kind-1 sprite covers this spot
            int i1;
            for (i1 = 0; i1 < activeActors.size(); i1++)
            {
                Sprite sp2 = (Sprite)activeActors.elementAt(i1);
                if (sp2 == sp || !sp2.fixed || sp2.kind != 1 || Math.abs(x - sp2.x) * 2 > sp2.width || Math.abs(y - sp2.y) * 2 > sp2.height)
                {
                    continue;
                }
                i1 = 0;
                break;
            }

            // A fixed kind-1 sprite covering the spot overrides a blocked tile. When activeActors
            // is empty the loop also leaves i1 at 0, so the tile is not checked then.
            if (i1 != 0 && blockMap[x / 16 + (y / 16) * levelWidth] == 1)
            {
                return null;
            }
            Sprite sp3 = null;
            for (int j1 = 0; j1 < activeActors.size(); j1++)
            {
                Sprite sp4 = (Sprite)activeActors.elementAt(j1);
                // Only non-fixed sprites that are not kind 1, 2 or 7 and have no linkB, and whose
                // box overlaps, can be the pushed sprite.
                if (sp4 == sp || sp4.fixed || sp4.kind == 1 || sp4.kind == 2 || sp4.kind == 7 || sp4.linkB != null || Math.abs(x - sp4.x) * 2 >= sp.width + sp4.width || Math.abs(y - sp4.y) * 2 >= sp.height + sp4.height)
                {
                    continue;
                }
                // When moving vertically the centre must fall inside the other sprite's
                // half-width, and when moving horizontally inside its half-height. A glancing
                // overlap returns null.
                if ((dir != 0 && dir != 1 || Math.abs(x - sp4.x) * 2 >= sp4.width) && (dir != 2 && dir != 3 || Math.abs(y - sp4.y) * 2 >= sp4.height))
                {
                    return null;
                }
                // Two candidates at the same step are treated as blocking, so only a single sprite
                // is ever returned.
                if (sp3 != null)
                {
                    return null;
                }
                sp3 = sp4;
            }

            // With no candidate at this step, the loop moves one more pixel, up to cnt steps.
            if (sp3 != null)
            {
                return sp3;
            }
        }

        return null;
    }

    private boolean isAreaFree(int x, int y, int w, int h, Sprite sp)
    {
        // Tests whether a w by h box centred at x,y may stand there. sp is excluded from the scan
        // and may be null, in which case the canPass exemption never applies.
        if (x >= w / 2 && x < levelWidth * 16 - w / 2 && y >= h / 2 && y < levelHeight * 16 - h / 2)
        {
            for (int i = 0; i < activeActors.size(); i++)
            {
                Sprite sp1 = (Sprite)activeActors.elementAt(i);
                // Kind 2, 7 and 4 sprites are checked first, so they block even when a fixed
                // kind-1 sprite covers the point.
                if (sp1 != sp && !sp1.fixed && (sp1.kind == 2 || sp1.kind == 7 || sp1.kind == 4) && sp1.linkB == null && (sp == null || !sp.canPass || !sp1.canPass || activeMode != 0) && Math.abs(x - sp1.x) * 2 < w + sp1.width && Math.abs(y - sp1.y) * 2 < h + sp1.height)
                {
                    return false;
                }
            }

            for (int j = 0; j < activeActors.size(); j++)
            {
                Sprite sp2 = (Sprite)activeActors.elementAt(j);
                // A fixed kind-1 sprite covering the centre, edges included, makes the area free,
                // skipping both the block map and the remaining sprites.
                if (sp2 != sp && sp2.fixed && sp2.kind == 1 && Math.abs(x - sp2.x) * 2 <= sp2.width && Math.abs(y - sp2.y) * 2 <= sp2.height)
                {
                    return true;
                }
            }

            if (blockMap[x / 16 + (y / 16) * levelWidth] == 1)
            {
                return false;
            }
            for (int k = 0; k < activeActors.size(); k++)
            {
                Sprite sp3 = (Sprite)activeActors.elementAt(k);
                // The remaining non-fixed sprites without linkB block the box on overlap, with the
                // same canPass and activeMode rule.
                if (sp3 != sp && !sp3.fixed && sp3.kind != 1 && sp3.kind != 2 && sp3.kind != 7 && sp3.kind != 4 && sp3.linkB == null && (sp == null || !sp.canPass || !sp3.canPass || activeMode != 0) && Math.abs(x - sp3.x) * 2 < w + sp3.width && Math.abs(y - sp3.y) * 2 < h + sp3.height)
                {
                    return false;
                }
            }

            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clears the map arrays and views first, so tileMap stays null until the whole level has been
     * read.
     */
    private void loadLevel(int lvl)
    {
        tileMap = null;
        blockMap = null;
        loadProgress++;
        repaint();
        levelImage = null;
        viewX = 0;
        viewY = 0;
        viewWidth = 176;
        viewHeight = 208;
        markX = -1;
        markY = -1;
        fadeStep = 0;
        fadeAlpha = 255;
        fadeTimer = 0;
        // The queues, trackers and actor lists are emptied so nothing from the previous level
        // stays live.
        dialogQueue.removeAllElements();
        returnAddresses.removeAllElements();
        inventory.removeAllElements();
        actionButton.reset(-1);
        actorTracker.reset(-1);
        menuTracker.reset(-1);
        activeActors.removeAllElements();
        npcs.removeAllElements();
        buffer = null;
        dataLists.removeAllElements();
        InputStream inputstream = getClass().getResourceAsStream("/t.png");
        try
        {
            // skip the levels stored before this one
            for (int i = 0; i < lvl; i++)
            {
                // Each stored level begins with height and width bytes followed by that many tile
                // bytes. For example, a 12 by 20 level skips 240 bytes.
                inputstream.skip(inputstream.read() * inputstream.read());
                // Next comes a sprite count, with eight bytes per sprite record.
                inputstream.skip(inputstream.read() * 8);
                // Last comes a script length as two bytes, low byte first, followed by that many
                // bytes.
                inputstream.skip(inputstream.read() | inputstream.read() << 8);
            }

            levelHeight = inputstream.read();
            levelWidth = inputstream.read();
            int[] ai = new int[levelWidth * levelHeight];
            blockMap = new int[levelWidth * levelHeight];
            for (int j = 0; j < levelHeight; j++)
            {
                for (int i1 = 0; i1 < levelWidth; i1++)
                {
                    ai[i1 + j * levelWidth] = inputstream.read();
                    // Each tile number is also passed to actionButton.addCell as it is read.
                    actionButton.addCell(ai[i1 + j * levelWidth]);
                    // tiles listed in solidTiles cannot be walked on
                    for (int l2 = 0; l2 < solidTiles.length; l2++)
                    {
                        if (solidTiles[l2] != ai[i1 + j * levelWidth])
                        {
                            continue;
                        }
                        blockMap[i1 + j * levelWidth] = 1;
                        break;
                    }

                }

            }

            loadProgress = loadProgress + 33;
            repaint();
            // Each sprite record is three single bytes, then x and y as two bytes each with the
            // high byte first, then one byte that is stored with 1000 added.
            for (int k = inputstream.read(); k > 0; k--)
            {
                int j1 = inputstream.read();
                int k1 = inputstream.read();
                int l1 = inputstream.read();
                int i2 = inputstream.read() << 8 | inputstream.read();
                int j2 = inputstream.read() << 8 | inputstream.read();
                int k2 = inputstream.read() + 1000;
                Sprite sp = new Sprite(this, j1, k1, l1, i2, j2, k2);
                if (!sp.fixed)
                {
                    // Non-fixed sprites block the tiles under their box, inset 8 pixels on each
                    // side and covering at least one tile. For example, x 32 and extent 32 give
                    // columns 40/16 = 2 through 56/16 = 3.
                    for (int i3 = (i2 + 8) / 16; i3 <= Math.max((i2 + 8) / 16, (i2 + k1 - 8) / 16); i3++)
                    {
                        for (int j3 = (j2 + 8) / 16; j3 <= Math.max((j2 + l1 - 8) / 16, (j2 + 8) / 16); j3++)
                        {
                            blockMap[i3 + j3 * levelWidth] = 1;
                        }

                    }

                }
                sp.registered = true;
                npcs.addElement(sp);
                releaseImages(sp.imageId);
            }

            // The script block length is little-endian here, unlike the big-endian sprite
            // coordinates above.
            int l = inputstream.read() | inputstream.read() << 8;
            byte abyte0[] = new byte[l];
            for (int k3 = 0; k3 < l; k3++)
            {
                abyte0[k3] = (byte)inputstream.read();
            }

            loadProgress = loadProgress + 33;
            repaint();
            // The script bytes are handed to encode only after the tiles and sprites are in place.
            encode(abyte0);
            loadProgress = loadProgress + 33;
            repaint();
            // tileMap is set last, so an IOException in any earlier section leaves it null.
            tileMap = ai;
        }
        catch (IOException ioexception) { }
        finally
        {
            try
            {
                inputstream.close();
            }
            catch (IOException _ex) { }
        }
        // The flags are cleared whether or not the read succeeded, before the level functions run.
        for (int l1 = 0; l1 < levelFlags.length; l1++)
        {
            levelFlags[l1] = false;
        }

        for (int l1 = 0; l1 < eventFlags.length; l1++)
        {
            eventFlags[l1] = false;
        }

        // Function 1 runs before function 0 on every level load.
        runFunction(1, null);
        runFunction(0, null);
    }

    private void saveGame()
    {
        // The trackers are reset before writing and refilled at the end, the same way restoreGame
        // finishes.
        actionButton.reset(-1);
        actorTracker.reset(-1);
        menuTracker.reset(-1);
        boolean serialised = false;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            // Single-value writes keep only the low 8 bits, so 16-bit values are written as two
            // bytes, low byte first. For example, 300 becomes 44 then 1.
            bytearrayoutputstream.write(gameState);
            bytearrayoutputstream.write(encode(effectCounters));
            bytearrayoutputstream.write(encode(rawEntries));
            bytearrayoutputstream.write(encode(pendingTriggers));
            bytearrayoutputstream.write(encode(colEntries));
            bytearrayoutputstream.write(bonusScore);
            bytearrayoutputstream.write(bonusScore >> 8);
            bytearrayoutputstream.write(blockCount);
            bytearrayoutputstream.write(blockCount >> 8);
            bytearrayoutputstream.write(activeMode);
            bytearrayoutputstream.write(fadeAlpha);
            bytearrayoutputstream.write(viewX);
            bytearrayoutputstream.write(viewX >> 8);
            bytearrayoutputstream.write(viewY);
            bytearrayoutputstream.write(viewY >> 8);
            // The map arrays are written one byte per cell with no length prefix; restoreGame
            // relies on loadLevel to size them.
            for (int i = 0; i < tileMap.length; i++)
            {
                bytearrayoutputstream.write(tileMap[i]);
            }

            for (int j = 0; j < blockMap.length; j++)
            {
                bytearrayoutputstream.write(blockMap[j]);
            }

            bytearrayoutputstream.write(activeActors.size());
            bytearrayoutputstream.write(activeActors.size() >> 8);
            for (int k = 0; k < activeActors.size(); k++)
            {
                bytearrayoutputstream.write(encodeObject(activeActors.elementAt(k), false));
            }

            // Links are written in a second pass after every actor, and restoreGame reads them
            // back in the same two passes.
            for (int l = 0; l < activeActors.size(); l++)
            {
                Sprite sp = (Sprite)activeActors.elementAt(l);
                bytearrayoutputstream.write(encode((Object)sp.linkA));
                bytearrayoutputstream.write(encode((Object)sp.linkB));
                bytearrayoutputstream.write(encode((Object)sp.linkC));
                bytearrayoutputstream.write(encode((Object)sp.linkD));
            }

            bytearrayoutputstream.write(extraSprites.length);
            bytearrayoutputstream.write(extraSprites.length >> 8);
            for (int i1 = 0; i1 < extraSprites.length; i1++)
            {
                bytearrayoutputstream.write(encode((Object)extraSprites[i1]));
            }

            bytearrayoutputstream.write(encode(dataLists));
            // The count and each index take one byte. An address not found in dataLists is written
            // as dataLists.size().
            bytearrayoutputstream.write(returnAddresses.size());
            // each return address is stored as its index in dataLists
            for (int j1 = 0; j1 < returnAddresses.size(); j1++)
            {
                int k1 = 0;
                for (; k1 < dataLists.size(); k1++)
                {
                    if (returnAddresses.elementAt(j1) == dataLists.elementAt(k1))
                    {
                        break;
                    }
                }

                bytearrayoutputstream.write(k1);
            }

            bytearrayoutputstream.close();
            serialised = true;
        }
        catch (Exception _ex) { }
        RecordStore recordstore = null;
        // A failed serialisation keeps the old save instead of replacing it with partial data.
        if (serialised)
        {
            try
            {
                // Deleting the store first means the new save becomes record 1 of a fresh store,
                // which is the record restoreGame reads.
                RecordStore.deleteRecordStore("OZ");
            }
            catch (RecordStoreException _ex) { }
            try
            {
                byte abyte0[] = bytearrayoutputstream.toByteArray();
                recordstore = RecordStore.openRecordStore("OZ", true);
                recordstore.addRecord(abyte0, 0, abyte0.length);
                // gameSaved is set only after the record has been added.
                gameSaved = true;
            }
            catch (RecordStoreException _ex) { }
            finally
            {
                try
                {
                    if (recordstore != null)
                    {
                        recordstore.closeRecordStore();
                    }
                }
                catch (RecordStoreNotOpenException _ex) { }
                catch (RecordStoreException _ex) { }
            }
        }
        // This runs even when saving failed, so the trackers are rebuilt either way.
        for (int l1 = 0; l1 < tileMap.length; l1++)
        {
            actionButton.addCell(tileMap[l1]);
        }

        for (int i2 = 0; i2 < activeActors.size(); i2++)
        {
            releaseImages(((Sprite)activeActors.elementAt(i2)).imageId);
        }

        for (int j2 = 0; j2 < npcs.size(); j2++)
        {
            releaseImages(((Sprite)npcs.elementAt(j2)).imageId);
        }

    }

    private void restoreGame()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("OZ", false);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordstore.getRecord(1));
            // The first byte picks the level, and loadLevel rebuilds the arrays at that level's
            // size before the saved cells overwrite them.
            gameState = bytearrayinputstream.read();
            loadLevel(gameState);
            // Fields are read in exactly the order saveGame wrote them; any change to one method
            // must be mirrored in the other.
            effectCounters = (Vector)readValue(bytearrayinputstream);
            rawEntries = (Vector)readValue(bytearrayinputstream);
            pendingTriggers = (Vector)readValue(bytearrayinputstream);
            colEntries = (Vector)readValue(bytearrayinputstream);
            bonusScore = bytearrayinputstream.read();
            bonusScore |= bytearrayinputstream.read() << 8;
            blockCount = bytearrayinputstream.read();
            blockCount |= bytearrayinputstream.read() << 8;
            actionButton.reset(-1);
            actorTracker.reset(-1);
            menuTracker.reset(-1);
            dialogQueue.removeAllElements();
            inventory.removeAllElements();
            activeActors.removeAllElements();
            activeMode = bytearrayinputstream.read();
            fadeAlpha = bytearrayinputstream.read();
            viewX = bytearrayinputstream.read();
            viewX |= bytearrayinputstream.read() << 8;
            viewY = bytearrayinputstream.read();
            viewY |= bytearrayinputstream.read() << 8;
            for (int i = 0; i < tileMap.length; i++)
            {
                tileMap[i] = bytearrayinputstream.read() & 0xff;
            }

            for (int j = 0; j < blockMap.length; j++)
            {
                blockMap[j] = bytearrayinputstream.read() & 0xff;
            }

            int k = bytearrayinputstream.read() | bytearrayinputstream.read() << 8;
            for (int l = 0; l < k; l++)
            {
                Sprite sp = (Sprite)readValue(bytearrayinputstream);
                activeActors.addElement(sp);
            }

            // Links are read only after all actors have been read, matching the two passes in
            // saveGame.
            for (int i1 = 0; i1 < k; i1++)
            {
                Sprite sp1 = (Sprite)activeActors.elementAt(i1);
                sp1.linkA = (Sprite)readValue(bytearrayinputstream);
                sp1.linkB = (Sprite)readValue(bytearrayinputstream);
                sp1.linkC = (Sprite)readValue(bytearrayinputstream);
                sp1.linkD = (Sprite)readValue(bytearrayinputstream);
            }

            int j1 = bytearrayinputstream.read() | bytearrayinputstream.read() << 8;
            extraSprites = new Sprite[j1];
            for (int k1 = 0; k1 < j1; k1++)
            {
                extraSprites[k1] = (Sprite)readValue(bytearrayinputstream);
            }

            dataLists = (Vector)readValue(bytearrayinputstream);
            int l1 = bytearrayinputstream.read();
            returnAddresses.removeAllElements();
            for (int i2 = 0; i2 < l1; i2++)
            {
                // Each saved index is looked up in the dataLists just restored, which brings back
                // the identity links between the two lists.
                returnAddresses.addElement(dataLists.elementAt(bytearrayinputstream.read()));
            }

            // The trackers are refilled from the restored tiles and sprites, as at the end of
            // saveGame.
            for (int j2 = 0; j2 < tileMap.length; j2++)
            {
                actionButton.addCell(tileMap[j2]);
            }

            for (int k2 = 0; k2 < activeActors.size(); k2++)
            {
                releaseImages(((Sprite)activeActors.elementAt(k2)).imageId);
            }

            for (int l2 = 0; l2 < npcs.size(); l2++)
            {
                releaseImages(((Sprite)npcs.elementAt(l2)).imageId);
            }

            bytearrayinputstream.close();
        }
        catch (Exception _ex) { }
        finally
        {
            try
            {
                if (recordstore != null)
                {
                    recordstore.closeRecordStore();
                }
            }
            catch (RecordStoreNotOpenException _ex) { }
            catch (RecordStoreException _ex) { }
        }
    }

    private final int countActiveRows()
    {
        int i = 0;
        // rawEntries is read as rows of five Integers, and a trailing partial row is ignored. For
        // example, 12 entries give 2 rows.
        for (int j = 0; j < rawEntries.size() / 5; j++)
        {
            // Counts the rows whose fifth value is 1.
            if (((Integer)rawEntries.elementAt(j * 5 + 4)).intValue() == 1)
            {
                i++;
            }
        }

        return i;
    }

    public GameCanvas(MIDlet midlet)
    {
        activeActors = new Vector();
        npcs = new Vector();
        dialogQueue = new Vector();
        returnAddresses = new Vector();
        inventory = new Vector();
        effectCounters = new Vector();
        rawEntries = new Vector();
        pendingTriggers = new Vector();
        colEntries = new Vector();
        // Direction steps, tile lists and tables are built here, before the thread starts, so run
        // sees them in place.
        actionKind = new int[] {
            0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 
            3, 3, 1, 1, 1
        };
        actionFlags = new int[] {
            16, 16, 16, 16, 16, 16, 16, 0, 16, 0, 
            0, 0, 16, 0, 0
        };
        actionGroup = new int[] {
            0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 
            5, 6, 7, 8, 9
        };
        itemNames = new String[] {
            "\u4ea4\u8c08", "\u4ea4\u8c08", "\u4ea4\u8c08", "\u5f00\u95e8", "\u5f00\u95e8", "\u5f00\u95e8", "\u4e3e\u8d77", "\u6254\u4e0b", "\u80cc\u8d77", "\u8df3\u8dc3", 
            "\u8df3\u8dc3", "\u653e\u4e0b", "\u780d\u6811", "\u67b6\u6865", "\u780d"
        };
        levelImage = null;
        bonusScore = 0;
        blockCount = 0;
        gameState = -1;
        levelWidth = 0;
        levelHeight = 0;
        selection = -1;
        solidTiles = new int[] {
            0, 31, 36, 38, 39, 40, 41, 42, 43, 44, 
            45, 46, 111, 112, 113, 114, 115, 116, 117, 118, 
            119, 120, 121, 122, 124, 125, 126, 129, 130, 131, 
            132, 133, 134, 135, 136, 137, 138, 73, 74, 75, 
            76, 77, 78, 79, 80, 81, 82, 83, 84, 198
        };
        dirDx = new int[] {
            0, 0, -1, 1
        };
        dirDy = new int[] {
            -1, 1, 0, 0
        };
        fadeStep = 0;
        fadeAlpha = 255;
        gameSaved = false;
        // A small font; its height and the width of one sample character are cached for layout.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        charWidth = font.stringWidth("\u554a");
        heldActor = null;
        focusActor = null;
        cooldown = 0;
        loadProgress = 0;
        levelFlags = new boolean[16];
        eventFlags = new boolean[16];
        busy = false;
        suspended = false;
        inStatus = false;
        dirtyFlag = false;
        redrawPending = false;
        messages = new Vector();
        eventCounter = 0;
        actorSlotValues = new int[10];
        sprites = new Sprite[10];
        lastKey = 0;
        actionUp = 1;
        actionDown = 6;
        actionLeft = 2;
        actionRight = 5;
        extraActionFirst = 20;
        extraActionSecond = 21;
        extraActionThird = 22;
        graphTimer = 0;
        dragAngle = 0;
        dragDelta = 0;
        pointerTimer = 0;
        frameNum = 0;
        advanceTimer = 0;
        holdTimer = 0;
        waiting = false;
        minStep = 4;
        maxStep = 5;
        dataLists = new Vector();
        buffer = null;
        random = new Random(System.currentTimeMillis());
        this.midlet = midlet;
        setFullScreenMode(true);
        // The game loop runs on this thread, started from the constructor once every field is set.
        Thread thread = new Thread(this);
        thread.start();
        setFullScreenMode(true);
    }

    // Two bytes per char, low byte first.
    private static final String bytesToString(Object obj)
    {
        // Expects an even length, because each pass consumes two bytes through the i++ in the
        // index. For example, bytes 0x41 and 0x00 give char 0x0041.
        byte abyte0[] = (byte[])obj;
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < abyte0.length; i++)
        {
            stringbuffer.append((char)((abyte0[i++] & 0xff) | (abyte0[i] & 0xff) << 8));
        }

        return new String(stringbuffer);
    }

    private static final byte[] readAll(InputStream inputstream)
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        try
        {
            // Copies in 1024-byte chunks until read returns -1. Any exception makes the method
            // return null.
            byte abyte1[] = new byte[1024];
            int i;
            while ((i = inputstream.read(abyte1)) != -1)
            {
                bytearrayoutputstream.write(abyte1, 0, i);
            }
            bytearrayoutputstream.flush();
            return bytearrayoutputstream.toByteArray();
        }
        catch (Exception _ex)
        {
        }
        finally
        {
            // Both streams are closed in finally, after the normal return as well as after a
            // failure.
            try
            {
                bytearrayoutputstream.close();
                inputstream.close();
            }
            catch (IOException _ex) { }
        }
        return null;
    }

    public void hideNotify()
    {
        // Called when the canvas is hidden; it acts only while gameState is above 0.
        if (gameState > 0)
        {
            suspended = true;
            // Moves the view down by half the height left above the panel, and right by 2. For
            // example, a panelHeight of 48 adds 80 to viewY.
            viewY += (208 - panelHeight) / 2;
            viewX += 2;
            graphTimer = 0;
        }
    }
}
