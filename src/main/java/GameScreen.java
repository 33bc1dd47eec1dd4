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

public class GameScreen extends Canvas implements Runnable {

   
   
    public Vector enemies = new Vector();
    public Vector actors = new Vector();
    public Vector allies = new Vector();
    private Vector messages = new Vector();
    private Vector inventory = new Vector();
    private Vector frames = new Vector();
    private Vector counters = new Vector();
    private Vector flagList = new Vector();
    private Vector buffers = new Vector();
    private Vector effects = new Vector();
    private Actor[] mapCells;
    /**
     * These four tables are parallel, with one entry per action index 0–14, and must stay the same
     * length.
     */
    private int[] actionKinds = { 0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3, 3, 1, 1, 1 };
    private int[] actionOffsets = { 16, 16, 16, 16, 16, 16, 16, 0, 16, 0, 0, 0, 16, 0, 0 };
    private int[] actionIcons = { 0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 5, 6, 7, 8, 9 };
    private String[] actionLabels = { "\u4ea4\u8c08", "\u4ea4\u8c08", "\u4ea4\u8c08", "\u5f00\u95e8", "\u5f00\u95e8",
            "\u5f00\u95e8", "\u4e3e\u8d77", "\u6254\u4e0b", "\u80cc\u8d77", "\u8df3\u8dc3", "\u8df3\u8dc3",
            "\u653e\u4e0b", "\u780d\u6811", "\u67b6\u6865", "\u780d" };
    private int flagA;
    public Image background = null;
    public SpriteSheet commandA;
    public SpriteSheet actorCounter;
    public SpriteSheet commandC;
    public SpriteSheet commandD;
    public SpriteSheet bossSprite;
    public Image bannerImage;
    public Image imageTwo;
    private int collectedCount = 0;
    private int currentLevel = 0;
    private int screenState = -1;
    private int mapWidth = 0;
    private int mapHeight = 0;
    private int viewWidth;
    private int viewHeight;
    private int cameraX, cameraY, targetX, targetY;
    private int tickCount;
    private int[] mapTiles;
    private int[] blockedCells;
    private int[] regionIds;
    private int selectedIndex = -1;
    /**
     * Tile ids that mark a cell as blocked when loadState rebuilds blockedCells. Order does not
     * matter.
     */
    private int[] blockedTileIds = { 0, 31, 36, 38, 39, 40, 41, 42, 43,
                                44, 45, 46, 111, 112, 113, 114, 115,
                                116, 117, 118, 119, 120, 121, 122, 124,
                                125, 126, 129, 130, 131, 132, 133, 134,
                                135, 136, 137, 138, 73, 74, 75, 76, 77,
                                78, 79, 80, 81, 82, 83, 84, 198 };
    /**
     * dirX and dirY are read together by direction index 0..3.
     */
    private int[] dirX = { 0, 0,  -1, 1 };
    private int[] dirY = { -1, 1, 0,  0 };
    private int busyCount      = 0;
    private int alpha          = 255;
    private int flashLevel;
    private boolean canReset   = false;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontHeight    = font.getHeight();
    private int charWidth   = font.stringWidth("\u554a");
    private MIDlet midlet;
    private Actor currentProto = null;
    private Actor targetActor = null;
    private int cooldown = 0;
    private int loadProgress = 0;
    private int mode;
    private int lightHeight;
    private byte[] lightLevels;
    private byte[] lightTypes;
    private boolean[] keyDown = new boolean[16];
    private boolean[] dirtyFlags = new boolean[16];
    private boolean waiting = false;
    private boolean inMenu = false;
    private boolean dialogShown = false;
    private boolean finished = false;
    private boolean redrawPending = false;
    private Vector pendingEvents = new Vector();
    private int depth   = 0;
    private int[] choiceIndices = new int[10];
    private Actor[] moveTargetPieces = new Actor[10];
    private int choiceSelected;
    private int choiceCount;
    private int cameraTargetX;
    private int catalogIndex;
    private int cameraTargetY;
    private int menuIndex = 0;
    private final int STATE_ONE;
    private final int STATE_TWO;
    private final int STATE_THREE;
    private final int STATE_FOUR;
    private final int STATE_FIVE;
    private final int STATE_SIX;
    private final int STATE_SEVEN;
    public int[] backBuffer     = null;
    private int frameCount;
    private int offsetY; 
    private int panelTop;
    private int panelLeft;
    private int panelWidth;
    private int scrollY;
    private int[] lineBreaks;
    private int textOffset;
    private int panelHeight;
    private int textLines;
    private boolean bufferDirty = false;
    private final int GRID_COLUMNS;
    private final int GRID_ROWS;
    private int gridIndex;
    private Object lock;
    private Vector catalogData;
    private byte[] resourceData;
    private int[] palette;
    public final Random random;

    public void hideNotify() {
        // Only applies once a screen state above 0 has been set.
        if (screenState > 0) {
            inMenu = true;
            cameraY += (getHeight() - panelHeight) / 2;
            cameraX += 2;
            frameCount = 0;
        }
    }

    
    
   
    
    /**
     * Returns null if reading fails. The stream is closed in every case.
     */
    private static final byte[] readAllBytes(InputStream stream) {
        byte[] buffer = null;
        byte[] result = null;
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            buffer = new byte[1024];
            int numread;
            while((numread = stream.read(buffer)) != -1)
                bytesOut.write(buffer, 0, numread);
            bytesOut.flush();
            result = bytesOut.toByteArray();
        }
        catch (Exception e) {}
        finally {
            try {
                bytesOut.close();
                stream.close();
            }
            catch (IOException e) {}
        }
        return result;
    }
    
    // Decodes little-endian UTF-16 code units into a string.
    private static final String bytesToString(Object data) {
        byte[] bytes = (byte[])(byte[])data;
        StringBuffer strBuff = new StringBuffer();
        int strLen = 0;
        // Consumes two bytes per character, so an odd-length array throws on the final byte.
        while (strLen < bytes.length) {
            int b1 = bytes[strLen++] & 0xFF;
            int b2 = bytes[strLen++] & 0xFF;
            strBuff.append((char)(b1 | b2 << 8));
        }
        return new String(strBuff);
    }

    public GameScreen(MIDlet midlet) {
        STATE_ONE = 1;
        STATE_TWO = 2;
        STATE_THREE = 3;
        STATE_FOUR = 4;
        STATE_FIVE = 5;
        STATE_SIX = 6;
        STATE_SEVEN = 7;
        frameCount = 0;
        offsetY = 0;
        panelTop = 0;
        panelLeft = 0;
        panelWidth = 0;
        scrollY = 0;
        textOffset = 0;
        GRID_COLUMNS = 5;
        GRID_ROWS = 4;
        catalogData = new Vector();
        resourceData = null;
        random = new Random(System.currentTimeMillis());
        this.midlet = midlet;
        setFullScreenMode(true);
        // Started last, so the new thread sees every field assigned above.
        new Thread(this).start();
    }

    /**
     * flagList is a flat list of five-value records. A record counts when its fifth value is 1. A
     * trailing incomplete record is ignored.
     */
    private final int countFlagged() {
        int count = 0;
        for (int i = 0; i < flagList.size() / 5; i++) {
            int v = ((Integer)flagList.elementAt(i * 5 + 4)).intValue();
            if (v == 1)
                count++;
        }
        return count;
    }

    /**
     * Reads fields in exactly the order saveState writes them, so any change to one method must be
     * matched in the other. Any exception stops the load part way and leaves the fields read so
     * far in place.
     */
    private void loadState() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("OZ", false);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream bais =
                new ByteArrayInputStream(data);

            screenState = bais.read();
            loadLevel(screenState);
            counters = (Vector)deserialize(bais);
            flagList = (Vector)deserialize(bais);
            buffers = (Vector)deserialize(bais);
            effects = (Vector)deserialize(bais);

            collectedCount = bais.read();
            // Two-byte little-endian value: low byte first, then the high byte shifted by 8. For
            // example, 300 is stored as 44, 1. Values outside 0..65535 lose their upper bits.
            collectedCount |= bais.read() << 8;
            currentLevel = bais.read();
            currentLevel |= bais.read() << 8;

            commandA.clearCache(-1);
            actorCounter.clearCache(-1);
            commandC.clearCache(-1);
            bossSprite.clearCache(-1);
            messages.removeAllElements();
            frames.removeAllElements();
            actors.removeAllElements();

            flagA = bais.read();
            alpha = bais.read();
            cameraX = bais.read();
            cameraX |= bais.read() << 8;
            cameraY = bais.read();
            cameraY |= bais.read() << 8;

            int i;
            // ByteArrayInputStream.read() returns -1 at end of data, and the mask turns that into
            // 255, so a short record fills the rest of the map with tile 255. Reads
            // mapTiles.length bytes, so the array must have the length it had when saved.
            for (i = 0; i < mapTiles.length; i++)
                mapTiles[i] = bais.read() & 0xFF;
            // Blocked cells are not stored. They are rebuilt from the tile ids, so editing
            // blockedTileIds changes the collision of saved games too.
            for (i = 0; i < mapTiles.length; i++) {
                blockedCells[i] = 0;
                for (int j = 0; j < blockedTileIds.length; j++)
                    if (blockedTileIds[j] == mapTiles[i]) {
                        blockedCells[i] = 1;
                        break;
                    }

            }

            markRegions(mapTiles);
            
            int size = bais.read();
            size |= bais.read() << 8;
            for (i = 0; i < size; i++) {
                Actor actor = (Actor)deserialize(bais);
                actors.addElement(actor);
            }

            // Links are read in a second pass after every actor has been read, in the same order
            // the save writes them.
            for (i = 0; i < size; i++) {
                Actor actor = (Actor)actors.elementAt(i);
                actor.parent = (Actor)deserialize(bais);
                actor.chainNext = (Actor)deserialize(bais);
                actor.chainPrev = (Actor)deserialize(bais);
                actor.chainTail = (Actor)deserialize(bais);
            }

            size = bais.read();
            size |= bais.read() << 8;
            mapCells = new Actor[size];
            for (i = 0; i < size; i++)
                mapCells[i] = (Actor)deserialize(bais);
            catalogData = (Vector)deserialize(bais);
            int invSize = bais.read();
            this.inventory.removeAllElements();

            for (i = 0; i < invSize; i++) {
                int dataIdx = bais.read();
                this.inventory.addElement(catalogData.elementAt(dataIdx));
            }
            // Done after the caches were cleared, so the tile images and actor events are in place
            // again before play resumes.
            for (i = 0; i < mapTiles.length; i++)
                commandA.preloadImages(mapTiles[i]);

            for (i = 0; i < actors.size(); i++) {
                Actor actor = (Actor)actors.elementAt(i);
                applyEvents(actor.animIndex);
            }
            for (i = 0; i < allies.size(); i++) {
                Actor ally = (Actor)allies.elementAt(i);
                applyEvents(ally.animIndex);
            }

            bais.close();
        }
        catch (Exception e) {
            
        }
        finally {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e) {
                
            }
            catch (RecordStoreException e) {}
        }
    }

    private void saveState() {
        // The caches are cleared before writing, and the images and events are reloaded at the end
        // of this method, the same as loadState does.
        commandA.clearCache(-1);
        actorCounter.clearCache(-1);
        commandC.clearCache(-1);
        bossSprite.clearCache(-1);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(screenState);
            baos.write(serialize(counters));
            baos.write(serialize(flagList));
            baos.write(serialize(buffers));
            baos.write(serialize(effects));

            baos.write(collectedCount);
            baos.write(collectedCount >> 8);
            baos.write(currentLevel);
            baos.write(currentLevel >> 8);

            baos.write(flagA);
            baos.write(alpha);
            baos.write(cameraX);
            baos.write(cameraX >> 8);
            baos.write(cameraY);
            baos.write(cameraY >> 8);

            for (int i = 0; i < mapTiles.length; i++)
                baos.write(mapTiles[i]);

            // The actor count is stored in two bytes, so at most 65535 actors are saved. mapCells
            // uses the same limit.
            baos.write(actors.size());
            baos.write(actors.size() >> 8);
            int i;
            for (i = 0; i < actors.size(); i++)
                baos.write(
                    serializeValue(actors.elementAt(i), false));
            for (i = 0; i < actors.size(); i++) {
                Actor actor = (Actor)actors.elementAt(i);
                baos.write(serialize(actor.parent));
                baos.write(serialize(actor.chainNext));
                baos.write(serialize(actor.chainPrev));
                baos.write(serialize(actor.chainTail));
            }

            baos.write(mapCells.length);
            baos.write(mapCells.length >> 8);
            for (i = 0; i < mapCells.length; i++)
                baos.write(serialize(mapCells[i]));
            baos.write(serialize(catalogData));
            // The count and each index take one byte, so only inventories and catalog positions up
            // to 255 round-trip.
            baos.write(inventory.size());

            // Inventory entries are stored as indices into the catalog.
            for (i = 0; i < inventory.size(); i++) {
                int dataIdx;
                // Matches by reference, not equals(). If an item is not in the catalog, dataIdx
                // ends at catalogData.size(), and loading that index throws.
                for (dataIdx = 0; dataIdx < catalogData.size() &&
                     (inventory.elementAt(i) !=
                      catalogData.elementAt(dataIdx)); dataIdx++);
                baos.write(dataIdx);
            }
        
            baos.close();
        }
        catch (Exception e) {
            
        }

        RecordStore rs = null;
        try {
            // Deleting and recreating the store leaves exactly one record, which gets record ID 1,
            // the ID loadState reads. The exception for a missing store on the first save is
            // ignored.
            RecordStore.deleteRecordStore("OZ");
        }
        catch (RecordStoreException e) {
            
        }
        try {
            byte[] bytes = baos.toByteArray();
            rs = RecordStore.openRecordStore("OZ", true);
            rs.addRecord(bytes, 0, bytes.length);
            // Set only once the record has been added. A failed write leaves it unchanged.
            canReset = true;
        }
        catch (RecordStoreException e) {
            
        }
        finally {
            try {
                rs.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e) {
                
            }
            catch (RecordStoreException e) {
                
            }
        }

        for (int i = 0; i < mapTiles.length; i++)
            commandA.preloadImages(mapTiles[i]);

        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor)actors.elementAt(i);
            applyEvents(actor.animIndex);
        }

        for (int i = 0; i < allies.size(); i++) {
            Actor ally = (Actor)allies.elementAt(i);
            applyEvents(ally.animIndex);
        }
    }

    

    // Labels connected groups of non-empty tiles (reaching up to two cells
    // away), then spreads the labels into neighbouring empty cells.
    private void markRegions(int[] tiles) {
        int i = 0;
        // Indexed the same way as tiles, so tiles.length must equal mapWidth * mapHeight.
        regionIds = new int[mapWidth * mapHeight];
        for (int k = 0; k < regionIds.length; k++)
            regionIds[k] = 0;
        for (int j = 0; j < tiles.length; j++) {
            if (tiles[j] == 0 || regionIds[j] != 0)
                continue;
            i++;
            regionIds[j] = i;
            int k = 1;
            while (k != 0) {
                k = 0;
                for (int m = 0; m < regionIds.length; m++) {
                    if (regionIds[m] != i)
                        continue;
                    // The column tests keep neighbours in the same row. With mapWidth 10, cell 19
                    // is column 9, so cell 20 (the next row) is not treated as its right
                    // neighbour.
                    if (m % mapWidth > 0 && tiles[m - 1] != 0 &&
                        regionIds[m - 1] == 0) {
                        regionIds[m - 1] = i;
                        k = 1;
                    }
                    if (m % mapWidth > 1 && tiles[m - 2] != 0 &&
                        regionIds[m - 2] == 0) {
                        regionIds[m - 2] = i;
                        k = 1;
                    }
                    if (m % mapWidth < mapWidth - 1 &&
                        tiles[m + 1] != 0 &&
                        regionIds[m + 1] == 0) {
                        regionIds[m + 1] = i;
                        k = 1;
                    }
                    if (m % mapWidth < mapWidth - 2 &&
                        tiles[m + 2] != 0 &&
                        regionIds[m + 2] == 0) {
                        regionIds[m + 2] = i;
                        k = 1;
                    }
                    if (m >= mapWidth && tiles[m - mapWidth] != 0 &&
                        regionIds[m - mapWidth] == 0) {
                        regionIds[m - mapWidth] = i;
                        k = 1;
                    }
                    if (m >= mapWidth * 2 &&
                        tiles[m - mapWidth * 2] != 0 &&
                        regionIds[m - mapWidth * 2] == 0) {
                        regionIds[m - mapWidth * 2] = i;
                        k = 1;
                    }
                    if (m + mapWidth < mapWidth * mapHeight &&
                        tiles[m + mapWidth] != 0 &&
                        regionIds[m + mapWidth] == 0) {
                        regionIds[m + mapWidth] = i;
                        k = 1;
                    }
                    if (m + mapWidth * 2 < mapWidth * mapHeight &&
                        tiles[m + mapWidth * 2] != 0 &&
                        regionIds[m + mapWidth * 2] == 0) {
                        regionIds[m + mapWidth * 2] = i;
                        k = 1;
                    }
                }
            }
        }
        // Phase two grows labels into empty cells one ring per pass. It reads from a snapshot so
        // that a cell labelled in this pass does not spread further in the same pass. When several
        // neighbours are labelled, the last one checked (below) wins. If no tile is non-empty,
        // every id stays 0.
        int[] previous = new int[mapWidth * mapHeight];
        int n = 1;
        while (n != 0) {
            n = 0;
            System.arraycopy(regionIds, 0, previous, 0,
                             mapWidth * mapHeight);
            for (int m = 0; m < regionIds.length; m++) {
                if (regionIds[m] != 0)
                    continue;
                if (m % mapWidth > 0 && previous[m - 1] != 0) {
                    regionIds[m] = previous[m - 1];
                    n = 1;
                }
                if (m % mapWidth < mapWidth - 1 && previous[m + 1] != 0) {
                    regionIds[m] = previous[m + 1];
                    n = 1;
                }
                if (m >= mapWidth && previous[m - mapWidth] != 0) {
                    regionIds[m] = previous[m - mapWidth];
                    n = 1;
                }
                if (m + mapWidth < mapWidth * mapHeight &&
                    previous[m + mapWidth] != 0) {
                    regionIds[m] = previous[m + mapWidth];
                    n = 1;
                }
            }
        }
    }

    
}
