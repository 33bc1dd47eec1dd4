/*
 * Runs a tile-map adventure on a MIDP canvas. It loads sprite sheets, animation tables, light maps
 * and help text from resources. For each level it reads a tile map, fixed objects and a bytecode
 * script, whose entry table supplies the event handlers that invoke calls by number. The run
 * thread shows splash screens, loads everything, then loops at about 10 ticks per second: it
 * resumes paused scripts, counts down timers, reads keys, updates actors and moves the camera
 * before each repaint. paint draws from the same fields the loop changes. saveState and loadState
 * write and read one record in a fixed order through the tagged serializeValue and deserialize
 * format, so the two must change together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// 游戏画面
/**
 * The game canvas: it loads the levels and moves the sprites on the tile map. It loads the game's
 * resources, tracks key state and draws sprites, the light fog, the striped wipe and framed boxes.
 * paint picks, from screenState and the overlay flags, a splash or loading screen, the help, quest
 * or catalog panel, or the tile map with its actors, dialogs and HUD. run() is the whole game loop
 * on its own thread: splash, title, menus, scripts, input, actor updates and camera, at about 10
 * ticks per second.
 */
public class GameScreen extends Canvas implements Runnable {

    /**
     * Must match the size of choiceActions and choiceTargets.
     */
    private static final int CHOICE_MAX = 10;

    /**
     * Slots of keyDown and keyPresses. Slot 0 (up), slot 1 (down) and slot 6 (star) are written as
     * bare numbers throughout, so a new slot must avoid 0..8.
     */
    private static final int KEY_LEFT   = 2;
    private static final int KEY_RIGHT  = 3;
    private static final int KEY_SOFT_LEFT  = 4;
    private static final int KEY_CANCEL = 5;
    private static final int KEY_FIRE   = 7;
    private static final int KEY_ACTION = 8;

    /**
     * Negative screenState values show splash or loading screens in paint: -1, -2 and STATE_INIT
     * each show a picture, and STATE_LOADING shows the loading bar. run steps through -1, -4, -2
     * and -3 in that order before setting 0, the title.
     */
    private static final int STATE_INIT = -4;
    private static final int STATE_LOADING = -3;
    /**
     * pendingScreen value meaning no switch is queued. -2 queues a restart of the current level,
     * and any other value is loaded as the new screenState on the next loop pass.
     */
    private static final int NONE_PENDING = -1;

    /**
     * Values of Actor.role. Roles 2, 7 and 4 block movement in a first pass. ROLE_PASSAGE with
     * noCollision lets a spot ignore wall tiles. ROLE_WARP fires events 17 and 16 while the
     * controlled actor stands inside it. Role 6, written as a bare number, marks targets for
     * triggerTargets and countPushSteps.
     */
    private static final int ROLE_PASSAGE = 1;
    private static final int ROLE_SOLID = 2;
    private static final int ROLE_WARP = 3;
    private static final int ROLE_ALLY = 7;
    private static final int ROLE_PUSHABLE = 4;

   
   
    // Animation definitions, the sprites sorted for drawing, and the fixed objects of the level.
    // --- 精灵 / 实体 ---
    //动画数据队列
    public Vector frameSets = new Vector();
    /**
     * addSprite keeps this list ordered by layer and then by posY.
     */
    //精灵数据队列
    public Vector actors = new Vector();
    /**
     * Fixed objects read from the level record, each with animIndex 1000 or more. The loop never
     * updates them. They are drawn into the background image, block movement unless noCollision,
     * and can be the one pushable hit in findBlockingSprite.
     */
    public Vector levelObjects = new Vector();
    //消息队列
    private Vector messages = new Vector();
    /**
     * One-element int[] countdowns made by builtin 73. Each tick decrements element 0. At 0 or
     * below the array is removed and passed to entries 15 then 14. saveState stores timers as
     * indices into globals, so a timer must also sit in a global slot.
     */
    private Vector timers = new Vector();
    /**
     * A flat list in which each paused script adds five entries: returnObj, stack, locals, sp and
     * pc.
     */
    // 暂停的脚本现场, 每项5个元素
    private Vector pausedScripts = new Vector();
    /**
     * Flat pairs of item key and amount, kept by addCounter and removeCounter. Key 9 is the
     * currency shown on the HUD and spent on quest hints. The catalog lists each pair and uses the
     * key as an index into globals 1 and 2.
     */
    private Vector counters = new Vector();
    /**
     * Each task takes five entries: the key, two strings, a value, then a status of 0 or 1.
     */
    //任务记录, 每项5个元素
    private Vector quests = new Vector();
    /**
     * Copies of counters and quests, taken when a non-title level starts and put back by a restart
     * (pendingScreen -2). The copy shares element objects with the live list. It stays intact
     * because values are replaced with new Integer objects, never changed in place.
     */
    private Vector savedCounters = new Vector();
    private Vector savedQuests = new Vector();
    /**
     * Controllable actors, set by builtin 61. party[0] is the actor the player steers, and the
     * star key rotates the array. Most readers check party for null or empty before using it.
     */
    private Actor[] party;
    /**
     * These four tables are parallel, with one entry per action index 0–14, and must stay the same
     * length. actionKinds holds the hero kind (animIndex) allowed to perform each action;
     * an actionReach value of 0 means the action takes no target.
     */
    private int[] actionKinds = { 0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3, 3, 1, 1, 1 };
    private int[] actionReach = { 16, 16, 16, 16, 16, 16, 16, 0, 16, 0, 0, 0, 16, 0, 0 };
    /**
     * choiceActions values index this table (and actionLabels), so each must stay within 0..14.
     */
    private int[] actionIcons = { 0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 5, 6, 7, 8, 9 };
    /**
     * Captions of the 15 actions, shown in a frame under the selected choice icon. The choice
     * loops run over this array's length and index actionKinds and actionReach with the same
     * index.
     */
    private String[] actionLabels = { "\u4ea4\u8c08", "\u4ea4\u8c08", "\u4ea4\u8c08", "\u5f00\u95e8", "\u5f00\u95e8",
            "\u5f00\u95e8", "\u4e3e\u8d77", "\u6254\u4e0b", "\u80cc\u8d77", "\u8df3\u8dc3", "\u8df3\u8dc3",
            "\u653e\u4e0b", "\u780d\u6811", "\u67b6\u6865", "\u780d" };
    /**
     * Party mode, set by builtin 61 and passed as the first argument of action, tile and party
     * events. In mode 0, party members pass through each other, and a switch moves the new head
     * onto the old one. In mode 1, every member has priority 1 and a marker follows the head.
     */
    private int partyMode;
    /**
     * Off-screen picture of the tiles and levelObjects around the camera, with a 32-pixel margin
     * on every side. paint rebuilds it when the camera leaves that margin or bufferDirty is set.
     */
    public Image background = null;
    /**
     * Tile images by tile id. The sprite sheets share one id space: actorSheet below 1000,
     * objectSheet for 1000..1049 and objectSheet2 from 1050, each indexed minus its base. uiSheet
     * holds HUD icons, digits, choice icons and portraits.
     */
    public SpriteSheet tileSheet;
    public SpriteSheet actorSheet;
    public SpriteSheet objectSheet;
    public SpriteSheet uiSheet;
    public SpriteSheet objectSheet2;
    /**
     * Reused for each splash picture, then for the title picture loaded at the end of
     * initResources. drawSprite also draws it for sprite id 1008. run sets it to null between
     * splashes so paint loads the next file.
     */
    public Image bannerImage;
    public Image loadingBarImage;
    /**
     * Raised along with counter 9 by addCounter but never lowered by spending, so it counts
     * everything gathered. The pause view shows it as a percentage of 60. saveState writes it in
     * two bytes.
     */
    private int collectedCount = 0;
    private int savedCollectedCount = 0;
    /**
     * Below 0 means a splash or loading screen, 0 the title menu, and above 0 the loaded level
     * index. loadLevel receives this value, and keyPressed and builtin 94 compute the next level
     * as this value plus 1.
     */
    private int screenState = -1;
    private int mapWidth = 0;
    private int mapHeight = 0;
    /**
     * Canvas size, except while paint draws the menu panel. Then it shrinks to the panel for the
     * rest of that paint and is reset at the start of the next one. The camera code and builtin 65
     * clamp against these values.
     */
    private int viewWidth;
    private int viewHeight;
    // panning destination if panSpeed != 0
    private int cameraX, cameraY, targetX, targetY;
    // pan speed in px per tick, 0 = move the camera at once
    private int panSpeed;
    /**
     * Tile ids in row-major order at index x + y*mapWidth. loadLevel sets it last, so paint skips
     * the map while it is null. Returning to the title also sets it to null.
     */
    private int[] mapTiles;
    /**
     * One entry per tile in row-major order at index x + y*mapWidth; 1 marks a tile whose id is in
     * blockedTileIds.
     */
    //地图块, 阻挡区域
    private int[] blockedCells;
    /**
     * Per-cell labels from markRegions. When the hero's cell has a nonzero label, paint draws only
     * the tiles that share it, and only the objects and actors whose cell shares it or has label
     * 0.
     */
    private int[] regionIds;
    /**
     * Screen switch requested by keys, menus or scripts. It is consumed at the top of the next
     * loop pass.
     */
    private int pendingScreen = NONE_PENDING;
    /**
     * Tile ids that count as walls. loadLevel, loadState and builtin 96 compare each tile against
     * every entry to fill blockedCells.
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
    // Unit steps for the directions up, down, left and right.
    //向上,向下,向左,向右
    private int[] dirX = { 0, 0,  -1, 1 };
    private int[] dirY = { -1, 1, 0,  0 };
    /**
     * Nesting counter raised by builtin 84 and lowered by 85. While it is nonzero, the player
     * cannot move, switch or act, and saving is refused. When it reaches 0, every pending key
     * press is dropped.
     */
    private int busyCount      = 0;
    /**
     * 255 means no fog. Lower values make paint call drawFog with alpha 255 minus this value.
     * Builtin 87 sets it.
     */
    private int brightness     = 255;
    /**
     * Nonzero makes paint draw the striped wipe. The sign picks whether the stripes cover the
     * screen (positive, builtin 102) or uncover it (negative, builtin 103). Saving is refused
     * while it is nonzero.
     */
    private int wipeLevel;
    /**
     * Whether the "OZ" record store exists. When false, paint greys out the load entries of both
     * menus and run ignores them.
     */
    private boolean saveExists = false;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // 字高与汉字字宽
    private int fontHeight    = font.getHeight();
    /**
     * The width of one CJK character, used to page message text.
     * Every wrap width below divides a pixel width by this value, so text is cut by character
     * count, assuming each character is this wide.
     */
    // "啊" 全角宽度
    private int charWidth   = font.stringWidth("\u554a");
    private MIDlet midlet;
    /**
     * Actor steered this tick. run clears it at the start of each gameplay tick and sets it from
     * party[0]. paint reads its hp for the HUD icons.
     */
    private Actor controlled = null;
    /**
     * Last role-6 actor hit by triggerTargets. paint shows its hp bar while hudTicks is positive,
     * and removeSprite clears it.
     */
    private Actor targetActor = null;
    /**
     * Frames left for the hp icons and the target bar. paint counts it down, and several menu and
     * trigger paths reset it to 30.
     */
    private int hudTicks = 0;
    /**
     * Nonzero while loading. initResources and loadLevel raise it and repaint, paint then draws
     * the progress bar instead of the game, and run sets it back to 0 after every pass.
     */
    private int loadProgress = 0;
    /**
     * Size of the title light maps, fixed at 167 by 48 in initResources. lightLevels holds the
     * frame window of each pixel and lightTypes its colour index 0..4. Both are read by the menu
     * drawing in paint.
     */
    private int lightWidth;
    private int lightHeight;
    private byte[] lightLevels;
    private byte[] lightTypes;
    /**
     * Keys held right now. keyPresses below records presses not yet handled.
     * keyDown follows the physical key, while keyPresses stay set after release so that a tap
     * between two frames is still seen.
     */
    private boolean[] keyDown = new boolean[16];
    private boolean[] keyPresses = new boolean[16];
    /**
     * Overlay flags. paint tests helpVisible first, then the menu, the loading bar, quests, the
     * catalog and the map. run handles input for help, menu, quests and catalog in that order and
     * runs the game tick only when none applies.
     */
    private boolean choiceVisible = false;
    private boolean inMenu = false;
    private boolean questVisible = false;
    private boolean catalogVisible = false;
    private boolean helpVisible = false;
    private Vector helpLines = new Vector();
    private int helpScroll   = 0;
    /**
     * Up to CHOICE_MAX entries, filled when the action key is pressed. Each entry is an action
     * index 0..14 with its chosen target, or null for actions with actionReach 0.
     */
    private int[] choiceActions = new int[CHOICE_MAX];
    private Actor[] choiceTargets = new Actor[CHOICE_MAX];
    /**
     * choiceSelected is the highlighted entry, 0..choiceCount-1, and left and right wrap it
     * around.
     */
    private int choiceSelected;
    private int choiceCount;
    /**
     * Up and down wrap it within the 4 title entries or the 9 pause entries. Most menu actions set
     * it back to 0.
     */
    private int menuCursor;
    private int questIndex;
    private int catalogIndex;
    /**
     * Presses of key 7. The tenth press queues the next screen and resets the count.
     */
    private int cheatKeyCount = 0;
    private final int STATE_ONE;
    private final int STATE_TWO;
    private final int STATE_THREE;
    private final int STATE_FOUR;
    private final int STATE_FIVE;
    private final int STATE_SIX;
    private final int STATE_SEVEN;
    /**
     * ARGB pixels shared by drawFog and drawWipe. The array is reallocated when it is smaller than
     * the view and otherwise reused.
     */
    public int[] backBuffer     = null;
    /**
     * Frames painted outside the splash screens. It drives blinking, the head marker, the menu
     * arrows and the light animation. The menu restarts it at 0 once it reaches 250, and builtins
     * 102 and 103 reset it so the wipe stripes grow from zero.
     */
    private int frameCount;
    /**
     * Tile changes left during which the head marker is drawn in partyMode 1. It is set to 3 on a
     * party change and decremented in run each time the controlled actor enters a new tile.
     */
    private int markerTicks; 
    /**
     * Map pixel of the background image's top-left corner. bufferWidth and bufferHeight are the
     * view size the image was built for.
     */
    private int bufferOriginX;
    private int bufferOriginY;
    private int bufferWidth;
    private int bufferHeight;
    private int[] lightPixels;
    /**
     * Selected option in a choice message, counting from 0 for texts[1]. Confirming writes it into
     * the saved array of the paused script that asked the question.
     */
    private int highlightIndex;
    /**
     * Height and top of the map panel inside the menu screen, computed in paint. Opening and
     * closing the pause menu shifts cameraY by half the difference between the canvas and panel
     * heights, so the map stays centred in the panel.
     */
    private int panelHeight;
    private int panelTop;
    /**
     * Set by builtins that move actors, change tiles or change the party. It forces paint to
     * rebuild the background on the next frame.
     */
    private boolean bufferDirty = false;
    private final int GRID_COLUMNS;
    private final int GRID_ROWS;
    // ---- 脚本字节码解释器 ----
    // 程序计数器
    private int pc;
    /**
     * Value of the last top-level return, or null after a pause. invoke hands it to callers such
     * as isActionAllowed, so an entry that ends through opcode 0 hands back whatever an earlier
     * script left here.
     */
    private Object result;
    /**
     * Script variables. Slot 0 stays null, entryPoints name the slots that hold function
     * addresses, the catalog reads slots 1 and 2, and saveState stores timers as indices into this
     * list.
     */
    private Vector globals;
    /**
     * Bytecode of the current level. pc indexes it and is shared by every run of runScript.
     */
    private byte[] code;
    // 入口表：entry -> globals 索引
    private int[] entryPoints;
    /**
     * Seeded with the clock. It drives the light flicker in drawFog and builtin 1.
     */
    public final Random random;

    /**
     * Called by the platform when the canvas is hidden. During a level it opens the pause menu and
     * shifts the camera the same way as the soft key in run; the menu's close paths subtract that
     * shift again.
     */
    public void hideNotify() {
        if (screenState > 0) {
            inMenu = true;
            cameraY += (getHeight() - panelHeight) / 2;
            cameraX += 2;
            frameCount = 0;
        }
    }

    
    
   
    
    /**
     * Reads the stream to its end in 1 KB chunks and closes it. Any exception while reading leaves
     * the result null, which the SpriteSheet constructor then receives.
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
        byte[] bytes = (byte[])data;
        StringBuffer strBuff = new StringBuffer();
        int strLen = 0;
        // Two bytes per character, low byte first, so {0x41, 0x00} gives "A". An odd byte count
        // makes the second read throw ArrayIndexOutOfBoundsException.
        while (strLen < bytes.length) {
            int b1 = bytes[strLen++] & 0xFF;
            int b2 = bytes[strLen++] & 0xFF;
            strBuff.append((char)(b1 | b2 << 8));
        }
        return new String(strBuff);
    }

    /**
     * Starts run on its own thread before returning. After that, every state change comes from
     * that thread or from the key callbacks.
     */
    public GameScreen(MIDlet midlet) {
        STATE_ONE = 1;
        STATE_TWO = 2;
        STATE_THREE = 3;
        STATE_FOUR = 4;
        STATE_FIVE = 5;
        STATE_SIX = 6;
        STATE_SEVEN = 7;
        frameCount = 0;
        markerTicks = 0;
        bufferOriginX = 0;
        bufferOriginY = 0;
        bufferWidth = 0;
        bufferHeight = 0;
        highlightIndex = 0;
        GRID_COLUMNS = 5;
        GRID_ROWS = 4;
        globals = new Vector();
        code = null;
        random = new Random(System.currentTimeMillis());
        this.midlet = midlet;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * quests is a flat list of five-value records. A record counts when its fifth value is 1. A
     * trailing incomplete record is ignored.
     */
    private final int countDoneQuests() {
        int count = 0;
        for (int i = 0; i < quests.size() / 5; i++) {
            int v = ((Integer)quests.elementAt(i * 5 + 4)).intValue();
            if (v == 1)
                count++;
        }
        return count;
    }

    /**
     * Restores the single record written by saveState, reading fields in exactly the order they
     * were written. Any exception stops it silently and keeps whatever had been restored so far.
     */
    private void loadState() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("OZ", false);
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream bais =
                new ByteArrayInputStream(data);

            // The level is reloaded first so the map size, levelObjects, code and entry table
            // match the save. Its start entries may add actors, messages or paused scripts; the
            // clearing below drops them so only the saved ones remain.
            screenState = bais.read();
            loadLevel(screenState);
            counters = (Vector)deserialize(bais);
            quests = (Vector)deserialize(bais);
            savedCounters = (Vector)deserialize(bais);
            savedQuests = (Vector)deserialize(bais);

            // Two bytes each, low byte first, as saveState writes them.
            collectedCount = bais.read();
            collectedCount |= bais.read() << 8;
            savedCollectedCount = bais.read();
            savedCollectedCount |= bais.read() << 8;

            // The caches are emptied here and refilled by the preload loops at the end, for the
            // tiles and actors actually restored.
            tileSheet.clearCache(-1);
            actorSheet.clearCache(-1);
            objectSheet.clearCache(-1);
            objectSheet2.clearCache(-1);
            messages.removeAllElements();
            pausedScripts.removeAllElements();
            actors.removeAllElements();

            // partyMode and brightness take one byte each; the camera coordinates take two bytes
            // each, low byte first.
            partyMode = bais.read();
            brightness = bais.read();
            cameraX = bais.read();
            cameraX |= bais.read() << 8;
            cameraY = bais.read();
            cameraY |= bais.read() << 8;

            int i;
            // One byte per tile, because saveState writes only the low byte of each id.
            // blockedCells and regionIds are not saved, so they are rebuilt from the restored
            // tiles.
            for (i = 0; i < mapTiles.length; i++)
                mapTiles[i] = bais.read() & 0xFF;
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
            // Every actor comes back as a full copy first. Only then are the carry links read,
            // because they were written as index references that need the actors list filled in
            // the same order.
            for (i = 0; i < size; i++) {
                Actor actor = (Actor)deserialize(bais);
                actors.addElement(actor);
            }

            for (i = 0; i < size; i++) {
                Actor actor = (Actor)actors.elementAt(i);
                actor.carried = (Actor)deserialize(bais);
                actor.carrier = (Actor)deserialize(bais);
                actor.lastCarried = (Actor)deserialize(bais);
                actor.lastCarrier = (Actor)deserialize(bais);
            }

            size = bais.read();
            size |= bais.read() << 8;
            // Party entries were written with references allowed, so members that are also in
            // actors resolve to those same objects.
            party = new Actor[size];
            for (i = 0; i < size; i++)
                party[i] = (Actor)deserialize(bais);
            // Globals are read after the actors for the same reason. The entry table from
            // loadLevel is kept and now points into the restored globals.
            globals = (Vector)deserialize(bais);
            int timerCount = bais.read();
            this.timers.removeAllElements();

            // Timers are rebuilt as the same objects stored in globals, so a script holding a
            // timer array still sees the one that counts down.
            for (i = 0; i < timerCount; i++) {
                int globalIndex = bais.read();
                this.timers.addElement(globals.elementAt(globalIndex));
            }
            for (i = 0; i < mapTiles.length; i++)
                tileSheet.preloadImages(mapTiles[i]);

            for (i = 0; i < actors.size(); i++) {
                Actor actor = (Actor)actors.elementAt(i);
                preloadFrameSet(actor.animIndex);
            }
            for (i = 0; i < levelObjects.size(); i++) {
                Actor ally = (Actor)levelObjects.elementAt(i);
                preloadFrameSet(ally.animIndex);
            }

            bais.close();
        }
        catch (Exception e) {
            
        }
        finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreNotOpenException e) {
                
            }
            catch (RecordStoreException e) {}
        }
    }

    /**
     * Writes the whole game state as one record. The image caches are emptied first and refilled
     * at the end, whether or not writing succeeded.
     */
    private void saveState() {
        tileSheet.clearCache(-1);
        actorSheet.clearCache(-1);
        objectSheet.clearCache(-1);
        objectSheet2.clearCache(-1);
        boolean serialised = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Level index in one byte. loadState reloads that level before reading anything else.
            baos.write(screenState);
            baos.write(serialize(counters));
            baos.write(serialize(quests));
            baos.write(serialize(savedCounters));
            baos.write(serialize(savedQuests));

            // Low byte then high byte, matching the reads in loadState.
            baos.write(collectedCount);
            baos.write(collectedCount >> 8);
            baos.write(savedCollectedCount);
            baos.write(savedCollectedCount >> 8);

            baos.write(partyMode);
            baos.write(brightness);
            baos.write(cameraX);
            baos.write(cameraX >> 8);
            baos.write(cameraY);
            baos.write(cameraY >> 8);

            // Only the low byte of each tile id is written.
            for (int i = 0; i < mapTiles.length; i++)
                baos.write(mapTiles[i]);

            // The actor count is stored in two bytes, so at most 65535 actors are saved. party
            // uses the same limit.
            baos.write(actors.size());
            baos.write(actors.size() >> 8);
            int i;
            // Actors are written in full (allowRef false), so none of them becomes a reference to
            // itself. The carry links after them use serialize, which writes listed actors as
            // indices.
            for (i = 0; i < actors.size(); i++)
                baos.write(
                    serializeValue(actors.elementAt(i), false));
            for (i = 0; i < actors.size(); i++) {
                Actor actor = (Actor)actors.elementAt(i);
                baos.write(serialize(actor.carried));
                baos.write(serialize(actor.carrier));
                baos.write(serialize(actor.lastCarried));
                baos.write(serialize(actor.lastCarrier));
            }

            // Party length in two bytes. The members are written with references allowed.
            baos.write(party.length);
            baos.write(party.length >> 8);
            for (i = 0; i < party.length; i++)
                baos.write(serialize(party[i]));
            // Actors held in globals are stored as indices, so loadState must rebuild actors
            // before it reads this part.
            baos.write(serialize(globals));
            // The count and each index take one byte, so only timer lists and global slots up
            // to 255 round-trip.
            baos.write(timers.size());

            // Timers are stored as indices into the globals.
            for (i = 0; i < timers.size(); i++) {
                int globalIndex;
                // Matches by reference, not equals(). If a timer is not in the globals, globalIndex
                // ends at globals.size(), and loading that index throws.
                for (globalIndex = 0; globalIndex < globals.size() &&
                     (timers.elementAt(i) !=
                      globals.elementAt(globalIndex)); globalIndex++);
                baos.write(globalIndex);
            }
        
            baos.close();
            // Reached only when every write above succeeded.
            serialised = true;
        }
        catch (Exception e) {
            
        }

        RecordStore rs = null;
        // A record that could not be serialised whole is not stored, so the old save stays.
        if (serialised) {
            try {
                // The store is deleted and recreated so the new record is the first one, record id
                // 1, which loadState reads. If the store is missing, the delete throws and the
                // exception is ignored.
                RecordStore.deleteRecordStore("OZ");
            }
            catch (RecordStoreException e) {
            
            }
            try {
                byte[] bytes = baos.toByteArray();
                rs = RecordStore.openRecordStore("OZ", true);
                rs.addRecord(bytes, 0, bytes.length);
                // Enables the load entries in both menus.
                saveExists = true;
            }
            catch (RecordStoreException e) {
            
            }
            finally {
                try {
                    if (rs != null)
                        rs.closeRecordStore();
                }
                catch (RecordStoreNotOpenException e) {
                
                }
                catch (RecordStoreException e) {
                
                }
            }
        }

        // Refills the caches emptied at the start.
        for (int i = 0; i < mapTiles.length; i++)
            tileSheet.preloadImages(mapTiles[i]);

        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor)actors.elementAt(i);
            preloadFrameSet(actor.animIndex);
        }

        for (int i = 0; i < levelObjects.size(); i++) {
            Actor ally = (Actor)levelObjects.elementAt(i);
            preloadFrameSet(ally.animIndex);
        }
    }

    

    // Labels connected groups of non-empty tiles (reaching up to two cells
    // away), then spreads the labels into neighbouring empty cells.
    private void markRegions(int[] tiles) {
        int i = 0;
        // 0 means unlabelled; labels start at 1.
        regionIds = new int[mapWidth * mapHeight];
        for (int k = 0; k < regionIds.length; k++)
            regionIds[k] = 0;
        // Each non-empty tile not yet labelled starts a new label, so labels count up in the
        // row-major order of each region's first tile.
        for (int j = 0; j < tiles.length; j++) {
            if (tiles[j] == 0 || regionIds[j] != 0)
                continue;
            i++;
            regionIds[j] = i;
            int k = 1;
            // Repeats full scans until one scan adds no cell. A labelled cell spreads to non-empty
            // cells one or two steps away in a straight line, so a single empty tile does not
            // split a region. In a row 5, 0, 7 both tiles share a label, while 5, 0, 0, 7 gives
            // two labels.
            while (k != 0) {
                k = 0;
                for (int m = 0; m < regionIds.length; m++) {
                    if (regionIds[m] != i)
                        continue;
                    // The column tests keep horizontal steps inside one row, and the row tests
                    // keep vertical steps inside the map.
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
        // Second phase: empty cells take a label from a labelled neighbour. Reading from the
        // snapshot in previous makes each pass spread exactly one cell. When several neighbours
        // are labelled, the last test wins, so the cell below beats above, right and left. On a
        // map with no non-empty tile, every cell stays 0.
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

    /**
     * Resets the level state and reads the level with the given index from
     * the resource file: the tile map, the fixed objects and the level script.
     */
    private void loadLevel(int index) {
        // Both arrays are null while loading, so paint shows no map and the loading bar is drawn
        // instead.
        mapTiles = null;
        blockedCells = null;

        // Each step raises the progress and repaints. The steps are 1, then 33 three times, which
        // the map-mode bar in paint counts as pieces.
        loadProgress++;
        this.repaint();

        background = null;
        cameraX = 0;
        cameraY = 0;

        viewWidth = getWidth();
        viewHeight = getHeight();

        // -1 means no scripted pan is running, so the camera follows the controlled actor.
        targetX = -1;
        targetY = -1;

        busyCount = 0;
        brightness = 255;
        wipeLevel = 0;

        messages.removeAllElements();
        timers.removeAllElements();
        pausedScripts.removeAllElements();

        tileSheet.clearCache(-1);
        actorSheet.clearCache(-1);
        objectSheet.clearCache(-1);
        objectSheet2.clearCache(-1);
        actors.removeAllElements();
        levelObjects.removeAllElements();

        code = null;

        globals.removeAllElements();

        // Level records are read as raw bytes from this resource, one after another.
        InputStream is = getClass().getResourceAsStream("/t.png");

        try {
            // Skip the records of the levels before this one.
            for (int i = 0; i < index; i++) {
                // The tile block holds height times width bytes; the two factors are its first two
                // bytes.
                is.skip(is.read() * is.read());
                // Next comes an object count and 8 bytes per object, matching the fields read
                // below: three single bytes, two 2-byte positions and one animIndex byte.
                is.skip(is.read() * 8);
                // Script length, low byte first.
                is.skip(is.read() | is.read() << 8);
            }

            // Height comes before width, one byte each, so a map is at most 255 tiles on each
            // side.
            mapHeight = is.read();
            mapWidth = is.read();

            int[] mapData = new int[mapWidth * mapHeight];
            blockedCells = new int[mapWidth * mapHeight];

            for (int i1 = 0; i1 < mapHeight; i1++) {
                for (int j1 = 0; j1 < mapWidth; j1++) {
                    mapData[j1 + i1 * mapWidth] = is.read();
                    tileSheet.preloadImages(mapData[j1 + i1 * mapWidth]);

                    for (int k1 = 0; k1 < blockedTileIds.length; k1++) {
                        if (blockedTileIds[k1] != mapData[j1 + i1 * mapWidth]) {
                            continue;
                        }
                        blockedCells[j1 + i1 * mapWidth] = 1;
                        break;
                    }
                }
            }

            markRegions(mapData);

            loadProgress += 33;
            this.repaint();

            // Object count in one byte.
            int k = is.read();
            while (k-- > 0) {
                int layer = is.read();
                int width = is.read();
                int height = is.read();
                // These positions are stored high byte first, unlike the script length.
                int x = is.read() << 8 | is.read();
                int y = is.read() << 8 | is.read();
                // The stored byte is an offset, so the animIndex lies between 1000 and 1255.
                int animIndex = is.read() + 1000;

                // The object starts active and goes into levelObjects, not actors, so the loop
                // never updates it.
                Actor actor = new Actor(this, layer, width, height, x, y, animIndex);
                actor.active = true;
                levelObjects.addElement(actor);
                preloadFrameSet(actor.animIndex);
            }

            // Script length, low byte first; the script bytes follow.
            int scriptLength = is.read() | is.read() << 8;
            byte[] script = new byte[scriptLength];

            for (int i = 0; i < scriptLength; i++) {
                script[i] = (byte) is.read();
            }

            loadProgress += 33;
            this.repaint();

            // loadCode clears globals and runs the top-level code, which fills the globals and
            // function slots before mapTiles is set.
            loadCode(script);

            loadProgress += 33;
            this.repaint();

            // Set last so paint shows the map only after the whole level has been read.
            mapTiles = mapData;
        } catch (IOException ioexception) {
            // A read error leaves the level as far as it was loaded.
        } finally {
            try {
                is.close();
            } catch (IOException ioexception2) {}
        }

        // Keys held or pressed during the load are dropped.
        for (int j = 0; j < keyDown.length; j++) {
            keyDown[j] = false;
        }

        for (int k = 0; k < keyPresses.length; k++) {
            keyPresses[k] = false;
        }

        // Entry 1, then entry 0, runs once the level is in place. A level without them skips the
        // call, because invoke returns null for an empty entry.
        invoke(1, null);
        invoke(0, null);
    }

    /**
     * Tells whether a sprite of the given size fits at the given position
     * without overlapping a wall tile or another sprite.
     */
    private boolean canPlace(int targetX, int targetY, int width, int height, Actor self) {
        // Positions are sprite centres in pixels on 16-pixel tiles, and the whole box must stay on
        // the map. A 160-pixel-wide map and a 16-pixel sprite allow x from 8 to 151. This bound
        // also keeps the blockedCells index below in range.
        if (targetX < width / 2 || targetX >= mapWidth * 16 - width / 2 || targetY < height / 2 || targetY >= mapHeight * 16 - height / 2) {
            return false;
        }

        for (int j = 0; j < actors.size(); j++) {
            Actor actor = (Actor) actors.elementAt(j);
            // noCollision and carried sprites never block.
            if (actor == self || actor.noCollision) {
                continue;
            }
            if (actor.role != ROLE_SOLID && actor.role != ROLE_ALLY && actor.role != ROLE_PUSHABLE) {
                continue;
            }

            if (actor.carrier != null) {
                continue;
            }

            // While partyMode is 0, two party members pass through each other.
            if (self != null && self.inParty && actor.inParty && partyMode == 0) {
                continue;
            }
            // The boxes overlap when twice the centre distance is below the summed sizes on both
            // axes. 16-wide sprites at x 40 and 55 overlap because 30 < 32; at 56 they only touch.
            if (Math.abs(targetX - actor.posX) * 2 < width + actor.width && Math.abs(targetY - actor.posY) * 2 < height + actor.height) {
                return false;
            }
        }

        for (int l = 0; l < actors.size(); l++) {
            Actor passage = (Actor) actors.elementAt(l);
            // A noCollision role-1 sprite that contains the point accepts the spot at once and
            // skips the wall tile and the later sprite checks. Only the bounds and the role 2, 7
            // and 4 sprites tested above can still refuse it.
            if (passage != self && passage.noCollision && passage.role == ROLE_PASSAGE && Math.abs(targetX - passage.posX) * 2 <= passage.width && Math.abs(targetY - passage.posY) * 2 <= passage.height) {
                return true;
            }
        }

        // Integer division by 16 turns the pixel centre into a tile. Only the tile under the
        // centre is tested, not every tile the box covers.
        if (blockedCells[targetX / 16 + targetY / 16 * mapWidth] == 1) {
            return false;
        }

        // Third pass: actors whose role is none of 1, 2, 7 or 4 block here. This pass runs after
        // the wall check and only when no passage was found.
        for (int i1 = 0; i1 < actors.size(); i1++) {
            Actor other = (Actor) actors.elementAt(i1);

            if (other == self || other.noCollision) {
                continue;
            }

            if (other.role == ROLE_PASSAGE || other.role == ROLE_SOLID || other.role == ROLE_ALLY) {
                continue;
            }

            if (other.role == ROLE_PUSHABLE) {
                continue;
            }

            if (other.carrier != null) {
                continue;
            }

            if (self != null && self.inParty && other.inParty && partyMode == 0) {
                continue;
            }

            if (Math.abs(targetX - other.posX) * 2 < width + other.width && Math.abs(targetY - other.posY) * 2 < height + other.height) {
                return false;
            }
        }

        // Fixed objects block unless noCollision. A passage found above skips this test as well.
        for (int j1 = 0; j1 < levelObjects.size(); j1++) {
            Actor object = (Actor) levelObjects.elementAt(j1);
            if (object.noCollision) {
                continue;
            }

            if (Math.abs(targetX - object.posX) * 2 < width + object.width && Math.abs(targetY - object.posY) * 2 < height + object.height) {
                return false;
            }
        }

        return true;
    }

    /**
     * Steps from the sprite along the given direction and returns the one
     * sprite it runs into there, or null when the way is blocked or clear.
     */
    public Actor findBlockingSprite(Actor self, int direction, int distance) {
        int targetX = self.posX;
        int targetY = self.posY;

        // dirX and dirY are unit steps, so distance counts pixels and every pixel along the way is
        // tested.
        for (int step = 1; step <= distance; step++) {
            targetX += dirX[direction];
            targetY += dirY[direction];

            if (targetX < self.width / 2 || targetX >= mapWidth * 16 - self.width / 2 || targetY < self.height / 2 || targetY >= mapHeight * 16 - self.height / 2) {
                return null;
            }

            // With no sprites at all the wall tiles are not checked.
            boolean checkWalls = actors.size() != 0;

            // A solid or ally actor at this step means the way is blocked, which returns null
            // rather than that actor.
            for (int j = 0; j < actors.size(); j++) {
                Actor actor = (Actor) actors.elementAt(j);
                if (actor == self || actor.noCollision) {
                    continue;
                }
                if (actor.role != ROLE_SOLID && actor.role != ROLE_ALLY) {
                    continue;
                }
                if (actor.carrier != null) {
                    continue;
                }
                if (self.inParty && actor.inParty && partyMode == 0) {
                    continue;
                }
                if (Math.abs(targetX - actor.posX) * 2 < self.width + actor.width && Math.abs(targetY - actor.posY) * 2 < self.height + actor.height) {
                    return null;
                }
            }

            for (int k = 0; k < actors.size(); k++) {
                Actor passage = (Actor) actors.elementAt(k);
                if (passage != self && passage.noCollision && passage.role == ROLE_PASSAGE && Math.abs(targetX - passage.posX) * 2 <= passage.width && Math.abs(targetY - passage.posY) * 2 <= passage.height) {
                    checkWalls = false;
                    break;
                }
            }

            if (checkWalls && blockedCells[targetX / 16 + targetY / 16 * mapWidth] == 1) {
                return null;
            }

            Actor crate = null;

            // Any role other than 1, 2 and 7 can be the found sprite, including pushables.
            for (int l = 0; l < actors.size(); l++) {
                Actor other = (Actor) actors.elementAt(l);
                if (other == self || other.noCollision) {
                    continue;
                }
                if (other.role == ROLE_PASSAGE || other.role == ROLE_SOLID || other.role == ROLE_ALLY) {
                    continue;
                }
                if (other.carrier != null) {
                    continue;
                }
                if (Math.abs(targetX - other.posX) * 2 < self.width + other.width && Math.abs(targetY - other.posY) * 2 < self.height + other.height) {
                    // An overlap counts only if the step runs through the sprite's middle band.
                    // Moving up past a 16-wide sprite, a horizontal offset of 6 pixels gives 12 <
                    // 16 and the sprite is found. An offset of 9 gives 18 >= 16 and null is
                    // returned.
                    if ((direction != 0 && direction != 1 || Math.abs(targetX - other.posX) * 2 >= other.width) && (direction != 2 && direction != 3 || Math.abs(targetY - other.posY) * 2 >= other.height)) {
                        return null;
                    }
                    // Two overlapping candidates on the same step give null.
                    if (crate != null) {
                        return null;
                    }
                    crate = other;
                }
            }

            for (int i1 = 0; i1 < levelObjects.size(); i1++) {
                Actor object = (Actor) levelObjects.elementAt(i1);
                if (object.noCollision) {
                    continue;
                }
                if (Math.abs(targetX - object.posX) * 2 < self.width + object.width && Math.abs(targetY - object.posY) * 2 < self.height + object.height) {
                    if ((direction != 0 && direction != 1 || Math.abs(targetX - object.posX) * 2 >= object.width) && (direction != 2 && direction != 3 || Math.abs(targetY - object.posY) * 2 >= object.height)) {
                        return null;
                    }
                    if (crate != null) {
                        return null;
                    }
                    crate = object;
                }
            }

            // The first step that finds exactly one sprite returns it; steps with none continue.
            if (crate != null) {
                return crate;
            }
        }

        return null;
    }

    /**
     * Counts how many steps the sprite can move along the given direction
     * before the first obstacle.
     */
    public int freeDistance(Actor self, int direction, int maxDistance) {
        int x = self.posX;
        int y = self.posY;

        int moveX = dirX[direction];
        int moveY = dirY[direction];

        // Keep the sprite inside the map.
        if (direction == 0) {
            // Clamps to the room left inside the map. Facing up at y 40 with height 16 leaves 40 -
            // 8 = 32 steps. Facing down subtracts one more, so the centre stays below mapHeight*16
            // - height/2.
            maxDistance = Math.min(maxDistance, y - self.height / 2);
        } else if (direction == 1) {
            maxDistance = Math.min(maxDistance, mapHeight * 16 - self.height / 2 - y - 1);
        } else if (direction == 2) {
            maxDistance = Math.min(maxDistance, x - self.width / 2);
        } else if (direction == 3) {
            maxDistance = Math.min(maxDistance, mapWidth * 16 - self.width / 2 - x - 1);
        }

        if (maxDistance <= 0) {
            return 0;
        }

        // A noCollision sprite is not stopped by anything.
        if (self.noCollision) {
            return maxDistance;
        }

        // Per step: 0 free, 1 inside a passage, 2 blocked by a sprite.
        byte[] stepFlags = new byte[maxDistance + 1];

        // Each blocking sprite shortens maxDistance to the step before its first overlap, so later
        // sprites and loops only look that far.
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor == self || actor.noCollision) {
                continue;
            }
            if (actor.role != ROLE_SOLID && actor.role != ROLE_ALLY && actor.role != ROLE_PUSHABLE) {
                continue;
            }
            if (actor.carrier != null) {
                continue;
            }
            if (self.inParty && actor.inParty && partyMode == 0) {
                continue;
            }
            boolean overlap = false;
            for (int step = 1; step <= maxDistance; step++) {
                if (Math.abs(x + step * moveX - actor.posX) * 2 < self.width + actor.width && Math.abs(y + step * moveY - actor.posY) * 2 < self.height + actor.height) {
                    overlap = true;
                    maxDistance = step - 1;
                    break;
                }
            }

            if (overlap && maxDistance == 0) {
                return 0;
            }
        }

        // Steps inside a passage are marked 1, which exempts them from the sprite marks below and
        // from the wall test.
        for (int j = 0; j < actors.size(); j++) {
            Actor passage = (Actor) actors.elementAt(j);
            if (passage == self || !passage.noCollision || passage.role != ROLE_PASSAGE) {
                continue;
            }
            for (int aj = 1; aj <= maxDistance; aj++) {
                if (Math.abs(x + aj * moveX - passage.posX) * 2 <= passage.width && Math.abs(y + aj * moveY - passage.posY) * 2 <= passage.height) {
                    stepFlags[aj] = 1;
                }
            }

        }
        // Only actors with roles outside 1, 2, 7 and 4 mark steps here.
        for (int k = 0; k < actors.size(); k++) {
            Actor actor1 = (Actor) actors.elementAt(k);
            if (actor1 == self || actor1.noCollision) {
                continue;
            }
            if (actor1.role == ROLE_PASSAGE || actor1.role == ROLE_SOLID || actor1.role == ROLE_ALLY) {
                continue;
            }
            if (actor1.role == ROLE_PUSHABLE) {
                continue;
            }
            if (actor1.carrier != null) {
                continue;
            }
            for (int dj = 1; dj <= maxDistance; dj++) {
                if (stepFlags[dj] == 0 && Math.abs(x + dj * moveX - actor1.posX) * 2 < self.width + actor1.width && Math.abs(y + dj * moveY - actor1.posY) * 2 < self.height + actor1.height) {
                    stepFlags[dj] = 2;
                }
            }
        }

        for (int l = 0; l < levelObjects.size(); l++) {
            Actor actor2 = (Actor) levelObjects.elementAt(l);
            if (actor2.noCollision) {
                continue;
            }
            for (int ej = 1; ej <= maxDistance; ej++) {
                if (stepFlags[ej] == 0 && Math.abs(x + ej * moveX - actor2.posX) * 2 < self.width + actor2.width && Math.abs(y + ej * moveY - actor2.posY) * 2 < self.height + actor2.height) {
                    stepFlags[ej] = 2;
                }
            }
        }

        // Walks the steps in order and stops before the first blocked one. With step marks 0, 0, 2
        // for steps 1 to 3 and no walls, the result is 2.
        for (int step = 1; step <= maxDistance; step++) {
            x += moveX;
            y += moveY;

            if (stepFlags[step] == 2) {
                return step - 1;
            }

            if (stepFlags[step] == 0 && blockedCells[x / 16 + y / 16 * mapWidth] == 1) {
                return step - 1;
            }
        }

        return maxDistance;
    }

    /**
     * Walks the given path and fires the scripts of every free role-6 sprite
     * that lies on it.
     */
    private void triggerTargets(int targetX, int targetY, int direction, int distance, Actor self) {
        for (int j = 1; j <= distance; j++) {
            targetX += dirX[direction];
            targetY += dirY[direction];

            for (int k = 0; k < actors.size(); k++) {
                Actor actor = (Actor) actors.elementAt(k);
                if (actor.role != 6) {
                    continue;
                }
                // Edges count as inside. Actors that blink, are carried, or have state 3 or 4 are
                // skipped.
                if (Math.abs(targetX - actor.posX) * 2 <= actor.width && Math.abs(targetY - actor.posY) * 2 <= actor.height && actor.blinkTicks == 0 && actor.state != 3 && actor.state != 4 && actor.carrier == null) {
                    targetActor = actor;

                    hudTicks = 30;

                    // The higher entry runs first, 21 then 20, with the mover, the target and the
                    // direction. Every step is tested, so one target covering several steps fires
                    // once per step.
                    invoke(21, new Object[] { self, actor, new Integer(direction) });
                    invoke(20, new Object[] { self, actor, new Integer(direction) });
                }
            }
        }
    }

    /**
     * Fires the scripts of every role-7 sprite of priority 1 that the given
     * sprite stands on.
     */
    public void triggerContacts(Actor self) {
        int cx = self.posX;
        int cy = self.posY;

        for (int j = 0; j < actors.size(); j++) {
            Actor actor = (Actor) actors.elementAt(j);
            if (actor.role != ROLE_ALLY || actor.priority != 1)
                continue;
            // Same inclusive test as triggerTargets, using this actor's own centre. Every matching
            // actor fires, each with 21 then 20.
            if (Math.abs(cx - actor.posX) * 2 <= actor.width && Math.abs(cy - actor.posY) * 2 <= actor.height && actor.blinkTicks == 0) {

                hudTicks = 30;

                invoke(21, new Object[] { self, actor, new Integer(self.direction) });
                invoke(20, new Object[] { self, actor, new Integer(self.direction) });
            }
        }
    }

    /**
     * Returns the farthest step count up to the given distance at which the
     * sprite fits, preferring a spot on a free role-6 sprite.
     */
    public int countPushSteps(Actor self, int direction, int distance) {
        // First search: for each non-blinking role-6 actor, the first step, counting down from the
        // farthest, that lies on it and fits wins. Actors are tried in list order, so an earlier
        // actor beats a nearer one later in the list.
        for (int j = 0; j < actors.size(); j++) {
            Actor actor = (Actor) actors.elementAt(j);
            if (actor == self || actor.role != 6 || actor.blinkTicks != 0)
                continue;

            for (int k = distance; k >= 1; k--) {

                int nx = self.posX + dirX[direction] * k;
                int ny = self.posY + dirY[direction] * k;
                if (Math.abs(nx - actor.posX) * 2 <= actor.width && Math.abs(ny - actor.posY) * 2 <= actor.height && canPlace(nx, ny, self.width, self.height, self)) {
                    return k;
                }
            }
        }

        // Otherwise the farthest step that fits wins, or 0 when none does.
        for (int l = distance; l >= 1; l--) {
            if (canPlace(self.posX + dirX[direction] * l, self.posY + dirY[direction] * l, self.width, self.height, self)) {
                return l;
            }
        }

        return 0;
    }

    /**
     * Preloads the sprite sheet entries used by the animation definition with
     * the given index.
     */
    private void preloadFrameSet(int index) {
        // The index must lie within frameSets or elementAt throws. Entries read as empty (part
        // count 255) are null and preload nothing.
        Vector vector = (Vector) frameSets.elementAt(index);

        if (vector == null) {
            return;
        }

        for (int i = 0; i < vector.size(); i++) {
            Object obj = vector.elementAt(i);

            // An int[] part holds one frame list. An int[][] part holds four lists, one per
            // direction, as read by initResources.
            if (obj instanceof int[]) {
                int[] positions = (int[]) obj;

                for (int j = 0; j < positions.length; j++) {
                    // Values from 1050 go to objectSheet2, values from 1000 to 1049 go to objectSheet
                    // and lower ones go to actorSheet, each minus its base. 1053 preloads entry
                    // 3 of objectSheet2.
                    if (positions[j] >= 1050) {
                        objectSheet2.preloadImages(positions[j] - 1050);
                    } else if (positions[j] >= 1000) {
                        // Frame 8 of objectSheet is skipped here because drawSprite draws 1008
                        // from bannerImage. The per-direction branch below has no such exception.
                        if (positions[j] != 1008) {
                            objectSheet.preloadImages(positions[j] - 1000);
                        }
                    } else {
                        actorSheet.preloadImages(positions[j]);
                    }
                }

                continue;
            }

            if (obj instanceof int[][]) {
                int[][] positions2 = (int[][]) obj;

                for (int k = 0; k < positions2.length; k++) {
                    for (int l = 0; l < positions2[k].length; l++) {
                        if (positions2[k][l] >= 1050) {
                            objectSheet2.preloadImages(positions2[k][l] - 1050);
                        } else if (positions2[k][l] >= 1000) {
                            objectSheet.preloadImages(positions2[k][l] - 1000);
                        } else {
                            actorSheet.preloadImages(positions2[k][l]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a sprite to the list, kept sorted by layer and then by vertical
     * position, and preloads its images.
     */
    private void addSprite(Actor actor) {
        actor.active = true;

        boolean inserted = false;

        for (int i = 0; i < actors.size(); i++) {
            Actor actor1 = (Actor) actors.elementAt(i);

            // The sprite goes before the first one of higher layer, or of equal layer lower on the
            // map. Sprites with equal layer and posY keep their insertion order.
            if (actor1.layer > actor.layer || actor1.layer == actor.layer && actor1.posY > actor.posY) {
                actors.insertElementAt(actor, i);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            actors.addElement(actor);
        }

        // Images are preloaded after the insertion, for the animation this actor now uses.
        preloadFrameSet(actor.animIndex);
    }

    /**
     * Removes a sprite from the list; if it was the current target, the
     * target is cleared.
     */
    private void removeSprite(Actor actor) {

        actors.removeElement(actor);
        // Other holders, such as the party or globals, still reference the actor. With active
        // false, scripts can tell it was removed through builtin 86.
        actor.active = false;

        if (actor == targetActor) {
            targetActor = null;
        }

    }

	// counters holds flat (key, amount) pairs
	private void addCounter(int key, int n) {
		// Zero or negative amounts are ignored; lowering a count goes through removeCounter.
		if (n <= 0) {
			return;
		}
		if (key == 9) {
			collectedCount += n;
		}
		// Pairs are searched in order. An existing key grows, and a new one is appended. With [9,
		// 5], adding 3 to key 9 gives [9, 8], and collectedCount also grows by 3.
		for (int index = 0; index < counters.size() / 2; ++index) {
			if (((Integer) counters.elementAt(index * 2)).intValue() == key) {
				final int total = ((Integer) counters.elementAt(index * 2 + 1)).intValue() + n;
				counters.setElementAt(new Integer(total), index * 2 + 1);
				return;
			}
		}
		counters.addElement(new Integer(key));
		counters.addElement(new Integer(n));
	}

	private void removeCounter(final int key, final int n) {
		for (int i = 0; i < this.counters.size() / 2; ++i) {
			if (((Integer) this.counters.elementAt(i * 2)).intValue() == key) {
				final int left = ((Integer) this.counters.elementAt(i * 2 + 1)).intValue() - n;
				// Reaching 0 or less drops the pair. A missing key does nothing.
				if (left <= 0) {
					this.counters.removeElementAt(i * 2);
					// The second removal at the same index takes the amount, which moved down into
					// the key's place.
					this.counters.removeElementAt(i * 2);
				} else {
					this.counters.setElementAt(new Integer(left), i * 2 + 1);
				}
				return;
			}
		}
	}

	private int getCounter(final int key) {
		for (int i = 0; i < this.counters.size() / 2; ++i) {
			if (((Integer) this.counters.elementAt(i * 2)).intValue() == key) {
				return ((Integer) this.counters.elementAt(i * 2 + 1)).intValue();
			}
		}
		// A missing key reads as 0.
		return 0;
	}

	/**
	 * Checks that this actor kind may do the action and, for targeted actions, that the target
	 * lies in a strip in front of it; then the script is asked. actionType must be 0..14.
	 */
	private boolean isActionAllowed(final Actor actorA, final int actionType, final Actor actorB) {
		if (this.actionKinds[actionType] != actorA.animIndex) {
			return false;
		}
		if (this.actionReach[actionType] != 0) {
			if (actorB == null) {
				return false;
			}
			final int dx = Math.abs(actorA.posX - actorB.posX);
			final int dy = Math.abs(actorA.posY - actorB.posY);
			final int dir = actorA.direction;
			// Facing up or down, the target must be within 8 pixels sideways and within reach + 8
			// ahead. With reach 16, dx 5 and dy 20 passes, and dy 25 fails.
			if ((dir == 0 || dir == 1) && (dx > 8 || dy > this.actionReach[actionType] + 8)) {
				return false;
			}
			// The target must not be behind the actor. Equal coordinates pass.
			if ((dir == 0 && actorA.posY < actorB.posY) || (dir == 1 && actorA.posY > actorB.posY)) {
				return false;
			}
			if ((dir == 2 || dir == 3) && (dy > 8 || dx > this.actionReach[actionType] + 8)) {
				return false;
			}
			if ((dir == 2 && actorA.posX < actorB.posX) || (dir == 3 && actorA.posX > actorB.posX)) {
				return false;
			}
		}
		Object[] args = new Object[] { new Integer(this.partyMode), actorA, new Integer(actionType), actorB };
		// Entries 13 then 12 may veto the action with a false result. A level without them allows
		// it.
		if (this.hasEntry(13) && !isTruthy(this.invoke(13, args))) {
			return false;
		}
		if (this.hasEntry(12) && !isTruthy(this.invoke(12, args))) {
			return false;
		}
		return true;
	}

	private void performAction(final Actor actorA, final int actionType, final Actor actorB) {
		final Object[] args = { new Integer(this.partyMode), actorA, new Integer(actionType), actorB };
		// Receives the same argument layout as the checks in isActionAllowed, with entry 7 called
		// before 6.
		this.invoke(7, args);
		this.invoke(6, args);
	}

	/**
	 * Loads every shared resource once, raising loadProgress by 10 per step to 100 and repainting
	 * so the loading bar grows.
	 */
	private void initResources() {
		this.viewWidth = this.getWidth();
		this.viewHeight = this.getHeight();
		RecordStore s = null;
		// saveExists ends up true only if the "OZ" store already exists, since opening is done
		// without creating it.
		this.saveExists = true;
		try {
			try {
				s = RecordStore.openRecordStore("OZ", false);
			} catch (RecordStoreException e) {
				this.saveExists = false;
			}
		} finally {
			try {
				// s stays null when opening failed, and the NullPointerException from close is
				// swallowed by catch Exception.
				s.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		InputStream f = null;
		this.tileSheet = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/m.png")));
		this.loadProgress += 10;
		this.repaint();
		this.actorSheet = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/p.png")));
		this.loadProgress += 10;
		this.repaint();
		this.objectSheet = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/o.png")));
		this.loadProgress += 10;
		this.repaint();
		this.objectSheet2 = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/o2.png")));
		this.loadProgress += 10;
		this.repaint();
		this.loadProgress += 10;
		this.repaint();
		this.uiSheet = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/u.png")));
		// All UI frames are built here, and the raw sheet bytes are then released.
		this.uiSheet.preloadImages(-1);
		this.uiSheet.data = null;
		this.loadProgress += 10;
		this.repaint();
		// image pack: entry count, then per entry a part count (255 = empty) and typed parts,
		// followed by two 167x48 byte maps
		f = this.getClass().getResourceAsStream("/imgpack.png");
		try {
			// Entry count in two bytes, high byte first. Entries land in frameSets in file order,
			// so an entry's position is its animIndex.
			int n = f.read() << 8 | f.read();
			while (n-- > 0) {
				final int partCount = f.read();
				Vector v = null;
				if (partCount != 255) {
					v = new Vector();
					// Part type 0 holds four lists, one per direction, and type 1 holds one list.
					// Frame ids are two bytes, high byte first. Other part types add nothing and
					// read no further bytes.
					for (int m = partCount; m-- > 0;) {
						final int t = f.read();
						if (t == 0) {
							final int[][] perDirection = new int[4][];
							for (int s2 = 0; s2 < 4; ++s2) {
								final int l = f.read();
								perDirection[s2] = new int[l];
								for (int k = 0; k < l; ++k) {
									perDirection[s2][k] = (f.read() << 8 | f.read());
								}
							}
							v.addElement(perDirection);
						} else {
							if (t != 1) {
								continue;
							}
							final int s2 = f.read();
							final int[] allDirections = new int[s2];
							for (int k = 0; k < s2; ++k) {
								allDirections[k] = (f.read() << 8 | f.read());
							}
							v.addElement(allDirections);
						}
					}
				}
				// Empty entries add null so later indices keep their place.
				this.frameSets.addElement(v);
			}
			this.loadProgress += 10;
			this.repaint();
			// lightWidth doubles as the map width here; each map is 167 * 48 = 8016 bytes.
			this.lightWidth = 167;
			this.lightHeight = 48;
			this.lightLevels = new byte[this.lightWidth * this.lightHeight];
			this.lightTypes = new byte[this.lightWidth * this.lightHeight];
			for (int s2 = 0; s2 < this.lightWidth * this.lightHeight; ++s2) {
				this.lightLevels[s2] = (byte) f.read();
			}
			this.loadProgress += 10;
			this.repaint();
			for (int s2 = 0; s2 < this.lightWidth * this.lightHeight; ++s2) {
				this.lightTypes[s2] = (byte) f.read();
			}
		} catch (IOException e2) {
		} finally {
			try {
				f.close();
			} catch (IOException ex2) {
			}
		}
		this.loadProgress += 10;
		this.repaint();
		// help text: little-endian UTF-16 characters, wrapped to the screen width
		f = this.getClass().getResourceAsStream("/h.png");
		try {
			int c;
			String line = "";
			// Characters come as two bytes, low byte first.
			while ((c = f.read()) != -1) {
				final int ch = f.read() << 8 | c;
				// A line ends at a newline, which is dropped, or when the next character would
				// make it reach viewWidth - 14 pixels; that character then starts the next line.
				if (ch == 10 || this.font.stringWidth(line + (char) ch) >= this.viewWidth - 14) {
					this.helpLines.addElement(line);
					line = "";
				}
				if (ch != 10) {
					line += (char) ch;
				}
			}
			if (line.length() > 0) {
				this.helpLines.addElement(line);
			}
		} catch (IOException e3) {
		} finally {
			try {
				f.close();
			} catch (IOException ex3) {
			}
		}
		this.loadProgress += 10;
		this.repaint();
		try {
			// Pauses half a second on the full loading bar before the title picture is loaded.
			Thread.sleep(500L);
		} catch (InterruptedException ex4) {
		}
		try {
			this.bannerImage = Image.createImage("/ti.png");
		} catch (IOException ex5) {
		}
	}

	public void keyPressed(int k) {
		// abs folds a code and its negation into the same case, so 3, -3 and KEY_NUM4 all mean
		// left. Slots: 0 up, 1 down, 2 left, 3 right, 4 soft key, 5 cancel, 6 star, 7 fire, 8
		// action.
		switch (Math.abs(k)) {
		case 1:
		case KEY_NUM2: {
			// Both flags are set. keyPresses stays set until the loop consumes it, even after
			// release.
			this.keyPresses[0] = (this.keyDown[0] = true);
			break;
		}
		case 2:
		case KEY_NUM8: {
			this.keyPresses[1] = (this.keyDown[1] = true);
			break;
		}
		case 3:
		case KEY_NUM4: {
			this.keyPresses[KEY_LEFT] = (this.keyDown[KEY_LEFT] = true);
			break;
		}
		case 4:
		case KEY_NUM6: {
			this.keyPresses[KEY_RIGHT] = (this.keyDown[KEY_RIGHT] = true);
			break;
		}
		case 6: {
			this.keyPresses[KEY_SOFT_LEFT] = (this.keyDown[KEY_SOFT_LEFT] = true);
			break;
		}
		case 7: {
			this.keyPresses[KEY_CANCEL] = (this.keyDown[KEY_CANCEL] = true);
			break;
		}
		case KEY_STAR: {
			this.keyPresses[6] = (this.keyDown[6] = true);
			break;
		}
		case 5:
		case KEY_NUM5: {
			this.keyPresses[KEY_FIRE] = (this.keyDown[KEY_FIRE] = true);
			break;
		}
		case KEY_POUND: {
			this.keyPresses[KEY_ACTION] = (this.keyDown[KEY_ACTION] = true);
			break;
		}
		// Key 7 sets no slot; it only counts toward the skip below.
		case KEY_NUM7: {
			this.cheatKeyCount++;
			break;
		}
		}
		// ten presses of key 7 skip to the next state
		if (this.cheatKeyCount >= 10) {
			// The skip works in any state. From the title (0) it loads level 1.
			this.pendingScreen = this.screenState + 1;
			this.cheatKeyCount = 0;
		}
	}

	public void keyReleased(final int k) {
		// Only keyDown is cleared, so a press released before the next tick is still handled once.
		switch (Math.abs(k)) {
		case 1:
		case KEY_NUM2: {
			this.keyDown[0] = false;
			break;
		}
		case 2:
		case KEY_NUM8: {
			this.keyDown[1] = false;
			break;
		}
		case 3:
		case KEY_NUM4: {
			this.keyDown[KEY_LEFT] = false;
			break;
		}
		case 4:
		case KEY_NUM6: {
			this.keyDown[KEY_RIGHT] = false;
			break;
		}
		case 6: {
			this.keyDown[KEY_SOFT_LEFT] = false;
			break;
		}
		case 7: {
			this.keyDown[KEY_CANCEL] = false;
			break;
		}
		case KEY_STAR: {
			this.keyDown[6] = false;
			break;
		}
		case 5:
		case KEY_NUM5: {
			this.keyDown[KEY_FIRE] = false;
			break;
		}
		case KEY_POUND: {
			this.keyDown[KEY_ACTION] = false;
			break;
		}
		}
	}

	private void drawSprite(final Graphics g, final int spriteId, final int x, final int y) {
		// Sprite ids map 1050 and up to objectSheet2, 1008 to the banner, 1000 to 1049 to objectSheet
		// and 0 to 999 to actorSheet; negatives draw nothing.
		if (spriteId >= 1050) {
			this.objectSheet2.drawFrame(g, spriteId - 1050, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (spriteId == 1008) {
			g.drawImage(this.bannerImage, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (spriteId >= 1000) {
			this.objectSheet.drawFrame(g, spriteId - 1000, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (spriteId >= 0) {
			this.actorSheet.drawFrame(g, spriteId, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	private int getSpriteHeight(final Actor actor) {
		// null gives 0, so paint lifts an actor without a carrier by nothing.
		if (actor == null) {
			return 0;
		}
		// Same ranges as drawSprite except that 1008 goes to objectSheet frame 8 and negatives reach
		// actorSheet.
		if (actor.frame >= 1050) {
			return this.objectSheet2.getFrameHeight(actor.frame - 1050);
		}
		if (actor.frame >= 1000) {
			return this.objectSheet.getFrameHeight(actor.frame - 1000);
		}
		return this.actorSheet.getFrameHeight(actor.frame);
	}

	private void drawFog(final Graphics g) {
		int fade = 255 - this.brightness;
		if (this.backBuffer == null || this.backBuffer.length < this.viewWidth * this.viewHeight) {
			this.backBuffer = new int[this.viewWidth * this.viewHeight];
		}
		// The fade becomes the alpha byte over black; brightness 255 gives a fully transparent fog.
		fade <<= 24;
		for (int p = 0; p < this.viewWidth * this.viewHeight; ++p) {
			this.backBuffer[p] = fade;
		}
		// Only priority-1 actors with a light radius cut holes. The radius jitters by -2..+2 each
		// frame.
		for (int i = 0; i < this.actors.size(); ++i) {
			final Actor actor = (Actor) this.actors.elementAt(i);
			if (actor.lightRadius != 0) {
				if (actor.priority == 1) {
					// flickering light radius around the actor
					final int r = actor.lightRadius + Math.abs(this.random.nextInt()) % 5 - 2;
					final int r2 = r * r;
					for (int dx = -r; dx < r; ++dx) {
						final int x = dx + actor.posX - this.cameraX;
						if (x >= 0) {
							if (x < this.viewWidth) {
								for (int dy = -r; dy < r; ++dy) {
									final int y = dy + actor.posY - this.cameraY;
									if (y >= 0) {
										if (y < this.viewHeight) {
											final int d = dx * dx + dy * dy;
											if (d <= r2) {
												final int n = x + y * this.viewWidth;
												// Alpha falls with the squared distance: 0 at the
												// centre and unchanged at the edge. With fade 155
												// and r 10, a pixel 5 away keeps 155 * 25 / 100 =
												// 38. Overlapping lights multiply, because each one
												// reads the current alpha.
												this.backBuffer[n] = ((this.backBuffer[n] >> 24 & 0xFF) * d / r2 << 24);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Both branches put the pixels at the current origin. The first cancels the panel
		// translation and passes it as coordinates instead.
		if (this.viewHeight != this.getHeight()) {
			final int tx = g.getTranslateX();
			final int ty = g.getTranslateY();
			g.translate(-tx, -ty);
			g.drawRGB(this.backBuffer, 0, this.viewWidth, tx, ty, this.viewWidth, this.viewHeight, true);
			g.translate(tx, ty);
		} else {
			g.drawRGB(this.backBuffer, 0, this.viewWidth, 0, 0, this.viewWidth, this.viewHeight, true);
		}
	}

	private void drawWipe(final Graphics g) {
		if (this.backBuffer == null || this.backBuffer.length < this.viewWidth * this.viewHeight) {
			this.backBuffer = new int[this.viewWidth * this.viewHeight];
		}
		int p = 0;
		// Stripes repeat every 10 pixels, and a column is covered when x % 10 <= frameCount. At
		// frameCount 3, columns 0..3 of every ten are opaque black; from frameCount 9 on, the
		// whole screen is covered. A negative wipeLevel inverts this and uncovers the screen as
		// frames pass.
		if (this.wipeLevel > 0) {
			for (int y = 0; y < this.viewHeight; ++y) {
				for (int x = 0; x < this.viewWidth; ++x) {
					if (x % 10 <= this.frameCount) {
						this.backBuffer[p] = -16777216;
					} else {
						this.backBuffer[p] = 0;
					}
					++p;
				}
			}
		} else {
			for (int y = 0; y < this.viewHeight; ++y) {
				for (int x = 0; x < this.viewWidth; ++x) {
					if (x % 10 <= this.frameCount) {
						this.backBuffer[p] = 0;
					} else {
						this.backBuffer[p] = -16777216;
					}
					++p;
				}
			}
		}
		if (this.viewHeight != this.getHeight()) {
			final int tx = g.getTranslateX();
			final int ty = g.getTranslateY();
			g.translate(-tx, -ty);
			g.drawRGB(this.backBuffer, 0, this.viewWidth, tx, ty, this.viewWidth, this.viewHeight, true);
			g.translate(tx, ty);
		} else {
			g.drawRGB(this.backBuffer, 0, this.viewWidth, 0, 0, this.viewWidth, this.viewHeight, true);
		}
	}

	/**
	 * Fills the box black and frames it with coloured lines reaching up to 2 pixels outside, plus
	 * corner dots. The caller sizes w and h to the text, so the frame lies outside the measured
	 * area.
	 */
	private void drawBox(final Graphics g, final int cx, final int cy, final int w, final int h) {
		g.setColor(0);
		g.fillRect(cx, cy, w, h);
		g.setColor(10053120);
		g.drawRect(cx, cy, w, h);
		g.drawLine(cx - 1, cy - 2, cx + w + 1, cy - 2);
		g.drawLine(cx - 2, cy - 1, cx - 2, cy + h + 1);
		g.drawLine(cx + w + 2, cy + h + 1, cx + w + 2, cy - 1);
		g.drawLine(cx + w + 1, cy + h + 2, cx - 1, cy + h + 2);
		g.setColor(16777215);
		g.drawRect(cx - 1, cy - 1, w + 2, h + 2);
		g.setColor(14131462);
		g.drawLine(cx, cy, cx, cy);
		g.drawLine(cx - 1, cy - 1, cx - 1, cy - 1);
		g.drawLine(cx, cy + h, cx, cy + h);
		g.drawLine(cx - 1, cy + h + 1, cx - 1, cy + h + 1);
		g.drawLine(cx + w, cy, cx + w, cy);
		g.drawLine(cx + w + 1, cy - 1, cx + w + 1, cy - 1);
		g.drawLine(cx + w, cy + h, cx + w, cy + h);
		g.drawLine(cx + w + 1, cy + h + 1, cx + w + 1, cy + h + 1);
	}

    public void paint(Graphics g) {
        // Any exception ends this frame silently, and the next repaint starts over.
        try {
            // The menu branch shrinks the view to its panel during a paint; this restores the
            // canvas size before anything else reads it.
            if (viewWidth != getWidth() || viewHeight != getHeight()) {
                viewWidth = getWidth();
                viewHeight = getHeight();
            }
            if (screenState < 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                // Splash pictures: -1 loads /s0.png, STATE_INIT loads /s.png and -2 loads /v.png.
                // run sets bannerImage to null between them, so each file is loaded once.
                if (screenState == -1 || screenState == -2 || screenState == STATE_INIT) {
                    if (bannerImage == null) {
                        try {
                            if (screenState == -1) {
                                bannerImage = Image.createImage("/s0.png");
                            } else if (screenState == STATE_INIT) {
                                bannerImage = Image.createImage("/s.png");
                            } else {
                                bannerImage = Image.createImage("/v.png");
                            }
                        } catch (IOException ex) {
                        }
                    }
                    g.drawImage(bannerImage, (viewWidth - bannerImage.getWidth()) / 2, (viewHeight - bannerImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    String loadText = "\u6e38\u620f\u8f7d\u5165\u4e2d...";
                    g.setColor(0);
                    g.setFont(font);
                    g.drawString(loadText, (viewWidth - font.stringWidth(loadText)) / 2, viewHeight - 28 - fontHeight, Graphics.TOP | Graphics.LEFT);
                    if (loadingBarImage == null) {
                        try {
                            loadingBarImage = Image.createImage("/ll.png");
                        } catch (IOException ex2) {
                        }
                    }
                    int baseX = (viewWidth - loadingBarImage.getWidth()) / 2;
                    int baseY = viewHeight - 5 - loadingBarImage.getHeight();
                    g.drawImage(loadingBarImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xF5FF12);
                    // initResources brings loadProgress to 100, giving 100 * 24 / 200 = 12 pieces.
                    // loadLevel(0) then adds 1 and three times 33 while this screen is still up,
                    // so the bar ends at 200 * 24 / 200 = 24 pieces.
                    int loadedPieces = loadProgress * 24 / 200;
                    for (int i = 0; i < loadedPieces; i++) {
                        g.fillRect(baseX + 21 + 5 * i, baseY + 6, 3, 5);
                    }
                }
            } else {
                // Counts only frames painted past the splash screens.
                frameCount++;
                if (helpVisible) {
                    int bx = 7;
                    int by = 7;
                    g.setColor(0x330000);
                    g.fillRect(0, 0, viewWidth, viewHeight);
                    g.setColor(0);
                    g.drawRect(0, 0, viewWidth, viewHeight);
                    g.setColor(0xFFFF99);
                    g.drawRect(1, 1, viewWidth - 2, viewHeight - 2);
                    g.setColor(0xCC9933);
                    g.drawRect(2, 2, viewWidth - 4, viewHeight - 4);
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.setColor(0xFFFF99);
                    g.drawRect(3, 3, viewWidth - 6, viewHeight - 6);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.drawRect(4, 4, viewWidth - 8, viewHeight - 8);
                    g.setColor(0x663300);
                    g.drawRect(5, 5, viewWidth - 10, viewHeight - 10);
                    g.setFont(font);
                    int lineH = fontHeight + 1;
                    // Lines that fit inside the 20 pixels of frame margin. Scrolling in run keeps
                    // helpScroll below helpLines.size() - 5.
                    int maxLines = (viewHeight - 20) / lineH;
                    int lo = helpScroll;
                    int hi = Math.min(helpScroll + maxLines, helpLines.size());
                    for (int i = lo; i < hi; i++) {
                        String line = (String) helpLines.elementAt(i);
                        // a leading '-' marks a highlighted line
                        if (line.length() > 0 && line.charAt(0) == '-') {
                            line = line.substring(1);
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }
                        g.drawString(line, bx + 3, by + 2 + lineH * (i - lo), Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0xFFFFFF);
                    // Blinking cross in the corner, shifting one pixel on alternate frames.
                    g.drawLine(viewWidth - 15, viewHeight - 15 + frameCount % 2, viewWidth - 7, viewHeight - 7 + frameCount % 2);
                    g.drawLine(viewWidth - 15, viewHeight - 7 + frameCount % 2, viewWidth - 7, viewHeight - 15 + frameCount % 2);
                    return;
                }
                // The title menu and the pause menu share this frame. After drawing it, the rest
                // of paint draws the map shrunk into the panel between panelTop and panelTop +
                // panelHeight.
                if (screenState == 0 || inMenu) {
                    panelTop = 66;
                    panelHeight = viewHeight - fontHeight - 34 - panelTop;
                    g.setColor(0x147AA0);
                    g.fillRect(3, 3, viewWidth - 6, viewHeight - 6);
                    g.setColor(0);
                    g.fillRect(0, panelTop - 9, viewWidth, 9);
                    g.fillRect(0, panelTop + panelHeight, viewWidth, 9);
                    // The stripe offset follows cameraX, so the stripes scroll with the map.
                    int ox = (mapWidth * 16 - cameraX) % 5 - 5;
                    g.setColor(0xFFFFFF);
                    for (; ox < viewWidth; ox += 5) {
                        g.fillRect(ox, panelTop - 6, 3, 4);
                        g.fillRect(ox, panelTop + 2 + panelHeight, 3, 4);
                    }
                    g.setColor(0xBFE83F);
                    g.drawLine(0, viewHeight - fontHeight - 21, viewWidth, viewHeight - fontHeight - 21);
                    g.drawLine(0, viewHeight - 16, viewWidth, viewHeight - 16);
                    g.setColor(0x85ABD6);
                    g.fillRect(0, viewHeight - fontHeight - 20, viewWidth, fontHeight + 4);
                    g.setColor(0x147AA0);
                    int itemMidY = viewHeight - fontHeight / 2 - 19;
                    g.fillTriangle(viewWidth / 2 - 50 - frameCount % 3, itemMidY, viewWidth / 2 - 46 - frameCount % 3, itemMidY - 4, viewWidth / 2 - 46 - frameCount % 3, itemMidY + 4);
                    g.fillTriangle(viewWidth / 2 + 50 + frameCount % 3, itemMidY, viewWidth / 2 + 46 + frameCount % 3, itemMidY - 4, viewWidth / 2 + 46 + frameCount % 3, itemMidY + 4);
                    g.setFont(font);
                    String menuText;
                    int btnColor = 0xFFFFFF;
                    if (screenState == 0) {
                        String[] gameOptions = {"开始游戏", "读取进度", "帮助说明", "退出游戏"};
                        // menuCursor must be 0..3 on the main menu and 0..8 when paused. Otherwise the
                        // array read throws, and the rest of the frame is skipped.
                        menuText = gameOptions[menuCursor];
                        if (menuCursor == 1 && !saveExists) {
                            btnColor = 0x333333;
                        }
                    } else {
                        String[] pauseOptions = {"继续游戏", "重玩本关", "察看任务", "察看物品", "保存进度", "读取进度", "帮助说明", "回主菜单", "退出游戏"};
                        menuText = pauseOptions[menuCursor];
                        // && binds tighter than ||. Entry 4 is greyed while pausedScripts or messages are
                        // pending or busyCount is nonzero, and entry 5 is greyed when saveExists is
                        // false.
                        if (menuCursor == 4 && (pausedScripts.size() > 0 || messages.size() > 0 || busyCount != 0) || menuCursor == 5 && !saveExists) {
                            btnColor = 0x333333;
                        }
                    }
                    int textY = viewHeight - fontHeight - 18;
                    // Four copies offset by one pixel, still in the triangle colour, outline the
                    // label. The label starts two character widths left of centre, which centres
                    // four-character labels.
                    g.drawString(menuText, viewWidth / 2 + 1 - charWidth * 2, textY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(menuText, viewWidth / 2 - 1 - charWidth * 2, textY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(menuText, viewWidth / 2 - charWidth * 2, textY + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawString(menuText, viewWidth / 2 - charWidth * 2, textY - 1, Graphics.TOP | Graphics.LEFT);
                    g.setColor(btnColor);
                    g.drawString(menuText, viewWidth / 2 - charWidth * 2, textY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0x996600);
                    g.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
                    g.drawRect(2, 2, viewWidth - 5, viewHeight - 5);
                    g.setColor(0xFFFFFF);
                    g.drawRect(1, 1, viewWidth - 3, viewHeight - 3);
                    int[] vfxColors = {0, -16480601, -655598, -3670272, -16667948};
                    // Allocated once at lightWidth * lightHeight. lightLevels and lightTypes must have at
                    // least that many entries, and every lightTypes value must be 0..4.
                    if (lightPixels == null) {
                        lightPixels = new int[lightWidth * lightHeight];
                    }
                    // each light pixel is visible only during its own window of the frame cycle
                    for (int i = 0; i < lightWidth * lightHeight; i++) {
                        // A pixel shows while frameCount is above twice its level and below its
                        // level plus 200; level 30 shows from frame 61 to 229. Levels are signed
                        // bytes, so stored values above 127 read as negative.
                        if (lightLevels[i] * 2 < frameCount && lightLevels[i] > frameCount - 200) {
                            lightPixels[i] = vfxColors[lightTypes[i]];
                        } else {
                            lightPixels[i] = 0;
                        }
                    }
                    // Centred horizontally, 7 pixels from the top.
                    g.drawRGB(lightPixels, 0, lightWidth, (viewWidth - lightWidth + 1) / 2, 7, lightWidth, lightHeight, true);
                    if (frameCount >= 250) {
                        frameCount = 0;
                    }
                    uiSheet.drawFrame(g, 12, viewWidth / 2 - 41, viewHeight - 11, Graphics.TOP | Graphics.LEFT);
                    // Everything after this draws into the panel. The clip and translation move
                    // the origin there, and the view fields hold the panel size until the next
                    // paint.
                    g.clipRect(3, panelTop, viewWidth - 6, panelHeight);
                    g.translate(3, panelTop);
                    viewHeight = panelHeight;
                    viewWidth -= 4;
                    // On the title the pixel buffer is allocated at panel size.
                    if (screenState == 0 && backBuffer == null) {
                        backBuffer = new int[viewWidth * viewHeight];
                    }
                }
                // While loading, the panel transform is undone and only the bar is drawn.
                if (loadProgress != 0) {
                    if (screenState == 0 || inMenu) {
                        g.translate(-3, -panelTop);
                        g.setClip(0, 0, getWidth(), getHeight());
                    }
                    if (loadingBarImage == null) {
                        try {
                            loadingBarImage = Image.createImage("/ll.png");
                        } catch (IOException ex3) {
                        }
                    }
                    // Here a full bar is 100. loadLevel passes through 1, 34, 67 and 100, giving
                    // 0, 8, 16 and 24 pieces.
                    int loadedPieces = loadProgress * 24 / 100;
                    g.drawImage(loadingBarImage, (viewWidth - 144) / 2, viewHeight / 2 + 24, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xF5FF12);
                    for (int i = 0; i < loadedPieces; i++) {
                        g.fillRect((viewWidth - 144) / 2 + 21 + 5 * i, viewHeight / 2 + 24 + 6, 3, 5);
                    }
                } else if (questVisible) {
                    int bx = 7;
                    int by = 7;
                    int bw = viewWidth - 16;
                    int bh = viewHeight - 16;
                    int boxY = 60;
                    g.setColor(0x330000);
                    g.fillRect(0, 0, viewWidth, viewHeight);
                    g.setColor(0);
                    g.drawRect(0, 0, viewWidth, viewHeight);
                    g.setColor(0xFFFF99);
                    g.drawRect(1, 1, viewWidth - 2, viewHeight - 2);
                    g.setColor(0xCC9933);
                    g.drawRect(2, 2, viewWidth - 4, viewHeight - 4);
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.setColor(0xFFFF99);
                    g.drawRect(3, 3, viewWidth - 6, viewHeight - 6);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.drawRect(4, 4, viewWidth - 8, viewHeight - 8);
                    g.setColor(0x663300);
                    g.drawRect(5, 5, viewWidth - 10, viewHeight - 10);
                    g.setColor(0xCC9933);
                    g.drawLine(6, 18 + boxY, viewWidth - 6, 18 + boxY);
                    g.drawLine(viewWidth / 2 - 1, 18 + boxY, viewWidth / 2 - 1, viewHeight - 6);
                    g.setColor(0xFFFF99);
                    g.drawLine(6, 17 + boxY, viewWidth - 6, 17 + boxY);
                    g.drawLine(viewWidth / 2, 18 + boxY, viewWidth / 2, viewHeight - 6);
                    // each entry takes five slots: title, description, hint, hint cost, done flag
                    if (questIndex >= quests.size() / 5) {
                        questIndex = quests.size() / 5 - 1;
                    }
                    if (quests.size() > 0) {
                        // pageRows is the number of title rows that fit in the
                        // 60-pixel box, for example 60 / 14 = 4. startLine is the first row of the
                        // page holding questIndex, for example questIndex 5 gives 4.
                        int pageRows = boxY / fontHeight;
                        // Characters per line in each half of the panel.
                        int maxLineW = (viewWidth / 2 - 8) / charWidth;
                        int startLine = questIndex / pageRows * pageRows;
                        g.setFont(font);
                        for (int i = startLine; i < quests.size() / 5 && i < startLine + pageRows; i++) {
                            if (i == questIndex) {
                                g.setColor(0xFF0000);
                            } else {
                                g.setColor(0xFFFFFF);
                            }
                            g.drawString((String) quests.elementAt(i * 5), bx + 3, by + 1 + (i - startLine) * fontHeight, Graphics.TOP | Graphics.LEFT);
                            if (((Integer) quests.elementAt(i * 5 + 4)).intValue() == 1) {
                                g.setColor(0xFF00FF);
                                g.drawString("完成", bx + bw - 4 - charWidth * 2, by + 1 + (i - startLine) * fontHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        g.setColor(0xFFFFFF);
                        String rawDesc = (String) quests.elementAt(questIndex * 5 + 1);
                        int descStartY = boxY + 19;
                        while (rawDesc.length() > 0) {
                            g.drawString(rawDesc.substring(0, Math.min(maxLineW, rawDesc.length())), bx + 1, descStartY, Graphics.TOP | Graphics.LEFT);
                            rawDesc = rawDesc.substring(Math.min(maxLineW, rawDesc.length()));
                            descStartY += fontHeight;
                        }
                        String hintText = (String) quests.elementAt(questIndex * 5 + 2);
                        int cost = ((Integer) quests.elementAt(questIndex * 5 + 3)).intValue();
                        // An unpaid hint (price above 0 on an unfinished task) is replaced by a
                        // price prompt next to the currency count. Buying in run sets the price to
                        // 0, after which the hint text itself shows.
                        if (cost > 0 && ((Integer) quests.elementAt(questIndex * 5 + 4)).intValue() == 0) {
                            drawSprite(g, 1107, bx + bw / 2 + 8, by + bh - 15 + 16);
                            String moneyText = "" + getCounter(9);
                            g.setColor(0xFF00FF);
                            g.drawString(moneyText, bx + bw / 2 + 16, by + bh - 15, Graphics.TOP | Graphics.LEFT);
                            if (getCounter(9) < cost) {
                                hintText = "翡翠不够，无法看提示";
                            } else {
                                hintText = "按＊键花费" + cost + "翡翠察看提示";
                            }
                        }
                        g.setColor(0xFFFFFF);
                        int hintStartY = boxY + 19;
                        while (hintText.length() > 0) {
                            g.drawString(hintText.substring(0, Math.min(maxLineW, hintText.length())), bx + bw / 2 + 4, hintStartY, Graphics.TOP | Graphics.LEFT);
                            hintText = hintText.substring(Math.min(maxLineW, hintText.length()));
                            hintStartY += fontHeight;
                        }
                    } else {
                        g.setColor(0xFFFFFF);
                        g.drawString("空", bx + 2, by + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawLine(viewWidth - 15, viewHeight - 15 + frameCount % 2, viewWidth - 7, viewHeight - 7 + frameCount % 2);
                    g.drawLine(viewWidth - 15, viewHeight - 7 + frameCount % 2, viewWidth - 7, viewHeight - 15 + frameCount % 2);
                } else if (catalogVisible) {
                    int bx = 7;
                    int by = 7;
                    int bw = viewWidth - 16;
                    // The level script must put the item names in global 1, as UTF-16LE byte
                    // strings, and their sprite ids in global 2.
                    Vector catNames = (Vector) globals.elementAt(1);
                    Vector catSprites = (Vector) globals.elementAt(2);
                    g.setColor(0x330000);
                    g.fillRect(0, 0, viewWidth, viewHeight);
                    g.setColor(0);
                    g.drawRect(0, 0, viewWidth, viewHeight);
                    g.setColor(0xFFFF99);
                    g.drawRect(1, 1, viewWidth - 2, viewHeight - 2);
                    g.setColor(0xCC9933);
                    g.drawRect(2, 2, viewWidth - 4, viewHeight - 4);
                    g.setStrokeStyle(Graphics.DOTTED);
                    g.setColor(0xFFFF99);
                    g.drawRect(3, 3, viewWidth - 6, viewHeight - 6);
                    g.setStrokeStyle(Graphics.SOLID);
                    g.drawRect(4, 4, viewWidth - 8, viewHeight - 8);
                    g.setColor(0x663300);
                    g.drawRect(5, 5, viewWidth - 10, viewHeight - 10);
                    int rowH = Math.max(fontHeight + 2, 18);
                    int maxRows = (viewHeight - 18) / rowH;
                    // Entries are shown in pages of maxRows, and the page holding catalogIndex is
                    // drawn.
                    int lo = catalogIndex / maxRows * maxRows;
                    int hi = Math.min(catalogIndex / maxRows * maxRows + maxRows, counters.size() / 2);
                    // counters holds pairs of item id and count
                    for (int i = lo; i < hi; i++) {
                        int itemId = ((Integer) counters.elementAt(i * 2)).intValue();
                        int count = ((Integer) counters.elementAt(i * 2 + 1)).intValue();
                        // The item id indexes both the name list and the sprite list of
                        // globals, so both must cover every id in counters.
                        String itemName = bytesToString(catNames.elementAt(itemId));
                        drawSprite(g, ((Integer) catSprites.elementAt(itemId)).intValue(), bx + 11, by + 20 + rowH * (i - lo));
                        g.setFont(font);
                        if (i == catalogIndex) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }
                        g.drawString(itemName, bx + 50, by + 2 + rowH * (i - lo), Graphics.TOP | Graphics.LEFT);
                        String numStr = "" + count;
                        g.drawString(numStr, bx + bw - 2 - font.stringWidth(numStr), by + 2 + rowH * (i - lo), Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawLine(viewWidth - 15, viewHeight - 15 + frameCount % 2, viewWidth - 7, viewHeight - 7 + frameCount % 2);
                    g.drawLine(viewWidth - 15, viewHeight - 7 + frameCount % 2, viewWidth - 7, viewHeight - 15 + frameCount % 2);
                } else if (mapWidth != 0 && mapHeight != 0 && mapTiles != null) {
                    int px = cameraX;
                    int py = cameraY;
                    int activeRegion = 0;
                    if (party != null && party.length > 0) {
                        // party[0] is treated as the hero. The cell is column + row * mapWidth
                        // for 16-pixel tiles, for example (40, 70) on a 20-wide map gives 2 + 4 *
                        // 20 = 82. Out of range gives region 0, which disables region filtering.
                        int heroCell = party[0].posX / 16 + party[0].posY / 16 * mapWidth;
                        if (heroCell >= 0 && heroCell < regionIds.length) {
                            activeRegion = regionIds[heroCell];
                        } else {
                            activeRegion = 0;
                        }
                    }
                    // rebuild the off-screen background when the camera leaves its margin or the view grew
                    if ((background == null || bufferDirty || px < bufferOriginX || py < bufferOriginY || px > bufferOriginX + 64 || py > bufferOriginY + 64 || bufferWidth < viewWidth || bufferHeight < viewHeight) && !inMenu) {
                        bufferDirty = false;
                        // The image is 64 pixels larger than the view on each axis and starts 32
                        // pixels above and left of the camera. With cameraX 100 the origin is 68,
                        // and the image is rebuilt once cameraX leaves 68..132.
                        int offW = viewWidth + 64;
                        int offH = viewHeight + 64;
                        bufferOriginX = px - 32;
                        bufferOriginY = py - 32;
                        if (background == null || bufferWidth < viewWidth || bufferHeight < viewHeight) {
                            background = null;
                            background = Image.createImage(offW, offH);
                            bufferWidth = viewWidth;
                            bufferHeight = viewHeight;
                        }
                        Graphics bgG = background.getGraphics();
                        bgG.setColor(0);
                        bgG.fillRect(0, 0, offW, offH);
                        // Draws one extra tile beyond each edge, clamped to the map. Tile 0 is
                        // left black.
                        for (int lx = Math.max(0, bufferOriginX / 16 - 1); lx < Math.min(mapWidth, (bufferOriginX + offW) / 16 + 1); lx++) {
                            for (int ly = Math.max(0, bufferOriginY / 16 - 1); ly < Math.min(mapHeight, (bufferOriginY + offH) / 16 + 1); ly++) {
                                if (mapTiles[ly * mapWidth + lx] != 0 && (activeRegion == 0 || regionIds[ly * mapWidth + lx] == activeRegion)) {
                                    tileSheet.drawFrame(bgG, mapTiles[ly * mapWidth + lx], lx * 16 - bufferOriginX, ly * 16 - bufferOriginY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        for (int i = 0; i < levelObjects.size(); i++) {
                            Actor ally = (Actor) levelObjects.elementAt(i);
                            int allyCell = ally.posX / 16 + ally.posY / 16 * mapWidth;
                            int allyRegion;
                            if (allyCell >= 0 && allyCell < regionIds.length) {
                                allyRegion = regionIds[allyCell];
                            } else {
                                allyRegion = 0;
                            }
                            // Fixed objects are drawn into the image with their bottom at posY +
                            // height/2, so a change to them shows only after a rebuild.
                            if ((activeRegion == 0 || allyRegion == 0 || allyRegion == activeRegion) && ally.posX - bufferOriginX >= -ally.width / 2 && ally.posX - bufferOriginX <= offW + ally.width / 2
                                    && ally.posY - bufferOriginY >= -ally.height / 2 && ally.posY - bufferOriginY <= offH + ally.height + ally.height / 2) {
                                drawSprite(bgG, ally.frame, ally.posX - bufferOriginX, ally.posY - bufferOriginY + ally.height / 2);
                            }
                        }
                    }
                    g.drawImage(background, bufferOriginX - px, bufferOriginY - py, Graphics.TOP | Graphics.LEFT);
                    for (int i = 0; i < actors.size(); i++) {
                        Actor actor = (Actor) actors.elementAt(i);
                        // hidden here means "not drawn this frame": more than 10 pixels off screen,
                        // or priority 0. It is recomputed on every paint, and the drawing loop
                        // below sets it for every drawn actor, so after paint every actor reads
                        // hidden.
                        actor.hidden = actor.posX < px - 10 || actor.posX > px + viewWidth + 10 || actor.posY < py - 10 || actor.posY > py + viewHeight + 10
                                || actor.priority == 0;
                        int actorCell = actor.posX / 16 + actor.posY / 16 * mapWidth;
                        int curRegion;
                        if (actorCell >= 0 && actorCell < regionIds.length) {
                            curRegion = regionIds[actorCell];
                        } else {
                            curRegion = 0;
                        }
                        if (!actor.hidden && activeRegion != 0 && curRegion != 0 && curRegion != activeRegion) {
                            actor.hidden = true;
                        }
                        // An actor with this animIndex is hidden while another actor stands at
                        // exactly the same position.
                        if (actor.animIndex == 1089 && !actor.hidden) {
                            for (int l = 0; l < actors.size(); l++) {
                                Actor other = (Actor) actors.elementAt(l);
                                if (other != actor && other.posX == actor.posX && other.posY == actor.posY) {
                                    actor.hidden = true;
                                    break;
                                }
                            }
                        }
                    }
                    // draw the remaining actors by layer, and within a layer from top to bottom
                    int lowestLayer;
                    // Selection sort: each pass draws the live actor with the lowest layer, and
                    // within a layer the smallest posY. That actor is then marked hidden, which is
                    // what ends the loop. The cost is quadratic in actors.size() per frame.
                    do {
                        int lowestY = -1;
                        Actor chosen = null;
                        lowestLayer = -1;
                        for (int i = 0; i < actors.size(); i++) {
                            Actor actor = (Actor) actors.elementAt(i);
                            if (!actor.hidden && (lowestLayer == -1 || lowestLayer == actor.layer && lowestY > actor.posY || lowestLayer > actor.layer)) {
                                lowestLayer = actor.layer;
                                lowestY = actor.posY;
                                chosen = actor;
                            }
                        }
                        if (lowestLayer != -1) {
                            // While markerTicks lasts, the marker under the head alternates
                            // between two frames every four painted frames.
                            if (markerTicks > 0 && partyMode == 1 && party != null && party.length != 0 && party[0] == chosen) {
                                if ((frameCount & 4) == 0) {
                                    uiSheet.drawFrame(g, 10, chosen.posX - px - 11, chosen.posY - py - 1, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    uiSheet.drawFrame(g, 11, chosen.posX - px - 10, chosen.posY - py, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // Bit 0 of blinkTicks hides the actor. Since blinkTicks counts down once per
                            // drawn frame, a positive value makes the actor blink until it reaches
                            // 0.
                            if ((chosen.blinkTicks & 1) == 0) {
                                // Subtracting the carrier's frame height offsets the posY shift
                                // that builtin 66 adds when attaching. The larger posY sorts the
                                // carried actor after its carrier in the same layer, while the
                                // drawn position stays put.
                                drawSprite(g, chosen.frame, chosen.posX - px, chosen.posY - py + chosen.height / 2 - getSpriteHeight(chosen.carrier));
                            }
                            if (chosen.blinkTicks > 0) {
                                chosen.blinkTicks--;
                            }
                            chosen.hidden = true;
                        }
                    } while (lowestLayer != -1);
                    // Fog goes over the sprites, and the wipe goes over the fog.
                    if (brightness != 255) {
                        drawFog(g);
                    }
                    if (wipeLevel != 0) {
                        drawWipe(g);
                    }
                    if (screenState > 0) {
                        // Frame 30 in the corner, then counter 9 as digits drawn from frames
                        // 20..29, 5 pixels apart.
                        uiSheet.drawFrame(g, 30, 0, 0, Graphics.TOP | Graphics.LEFT);
                        String numStr = "" + getCounter(9);
                        int writeX = 14;
                        for (int numIndex = 0; numIndex < numStr.length(); numIndex++) {
                            uiSheet.drawFrame(g, numStr.charAt(numIndex) - '0' + 20, writeX, 6, Graphics.TOP | Graphics.LEFT);
                            writeX += 5;
                        }
                        if (hudTicks > 0) {
                            hudTicks--;
                            int hpBarX = 40;
                            if (controlled != null) {
                                int hp = controlled.hp;
                                // Five icons worth two hp each: full (frame 18, 11 pixels wide),
                                // half (14) or empty (13). hp 5 gives full, full, half, empty,
                                // empty.
                                for (int hpIcon = 0; hpIcon < 5; hpIcon++) {
                                    if (hp >= hpIcon * 2 + 2) {
                                        uiSheet.drawFrame(g, 18, hpBarX, 3, Graphics.TOP | Graphics.LEFT);
                                        hpBarX += 11;
                                    } else if (hp == hpIcon * 2 + 1) {
                                        uiSheet.drawFrame(g, 14, hpBarX, 5, Graphics.TOP | Graphics.LEFT);
                                        hpBarX += 7;
                                    } else {
                                        uiSheet.drawFrame(g, 13, hpBarX, 5, Graphics.TOP | Graphics.LEFT);
                                        hpBarX += 7;
                                    }
                                }
                            }
                            // maxHp is the divisor, so 0 skips the bar. The bar is 20 pixels at
                            // full value, for example 3 of 12 gives 5 pixels.
                            if (targetActor != null && targetActor.maxHp != 0) {
                                int barLen = targetActor.hp * 20 / targetActor.maxHp;
                                int barX = targetActor.posX - cameraX - 10;
                                int barY = targetActor.posY - cameraY - 15;
                                g.setColor(0xFF0000);
                                g.drawLine(barX, barY, barX + barLen, barY);
                                g.setColor(0x990000);
                                g.drawLine(barX, barY + 1, barX + barLen, barY + 1);
                                g.setColor(0);
                                g.drawLine(barX + barLen + 1, barY, barX + 20, barY);
                                g.drawLine(barX + barLen + 1, barY + 1, barX + 20, barY + 1);
                            }
                        }
                    }
                    if (choiceVisible) {
                        // Icons are 18 pixels apart and centred. The selected one is drawn 2
                        // pixels higher with a frame.
                        int choiceLeft = (viewWidth - choiceCount * 18 + 2) / 2;
                        int choiceTop = viewHeight / 2 - 16;
                        for (int i = 0; i < choiceCount; i++) {
                            if (i == choiceSelected) {
                                uiSheet.drawFrame(g, actionIcons[choiceActions[i]], choiceLeft, choiceTop, Graphics.TOP | Graphics.LEFT);
                                g.setColor(0xFF9900);
                                g.drawLine(choiceLeft + 1, choiceTop, choiceLeft + 14, choiceTop);
                                g.drawLine(choiceLeft, choiceTop + 1, choiceLeft, choiceTop + 14);
                                g.drawLine(choiceLeft + 1, choiceTop + 1, choiceLeft + 13, choiceTop + 1);
                                g.drawLine(choiceLeft + 1, choiceTop + 1, choiceLeft + 1, choiceTop + 14);
                                g.setColor(0xCC0000);
                                g.drawLine(choiceLeft + 14, choiceTop + 15, choiceLeft + 1, choiceTop + 15);
                                g.drawLine(choiceLeft + 15, choiceTop + 14, choiceLeft + 15, choiceTop + 1);
                                g.drawLine(choiceLeft + 14, choiceTop + 14, choiceLeft + 2, choiceTop + 14);
                                g.drawLine(choiceLeft + 14, choiceTop + 14, choiceLeft + 14, choiceTop + 1);
                            } else {
                                uiSheet.drawFrame(g, actionIcons[choiceActions[i]], choiceLeft, choiceTop + 2, Graphics.TOP | Graphics.LEFT);
                            }
                            choiceLeft += 18;
                        }
                        g.setFont(font);
                        int textW = font.stringWidth(actionLabels[choiceActions[choiceSelected]]);
                        int textX = (viewWidth - textW) / 2;
                        g.setColor(0);
                        g.fillRect(textX - 10, choiceTop + 22, 20 + textW, fontHeight);
                        g.setColor(0x886633);
                        g.drawRect(textX - 11, choiceTop + 21, 21 + textW, fontHeight + 1);
                        g.setColor(0xFFFFCC);
                        g.drawRect(textX - 12, choiceTop + 20, 23 + textW, fontHeight + 3);
                        g.setColor(0x886633);
                        g.drawRect(textX - 13, choiceTop + 19, 25 + textW, fontHeight + 5);
                        g.setColor(0xFFFFFF);
                        g.drawString(actionLabels[choiceActions[choiceSelected]], textX, choiceTop + 22, Graphics.TOP | Graphics.LEFT);
                    } else if (messages.size() > 0) {
                        if (messages.elementAt(0) instanceof Integer) {
                            // dialog with a portrait: first element is the portrait, second the text or choices
                            int mh = Math.max(12 + fontHeight * 2, 36);
                            g.setColor(0x996600);
                            g.drawRect(2, viewHeight - mh - 9, viewWidth - 4 - 1, mh + 6);
                            g.setColor(0xFFFFFF);
                            g.fillRect(3, viewHeight - mh - 7, viewWidth - 6, mh + 4);
                            g.setColor(0x161616);
                            g.fillRect(5, viewHeight - mh - 5, viewWidth - 10, mh);
                            g.setColor(0xC0C0C0);
                            g.drawRect(9, viewHeight - mh, 25, 25);
                            int portraitId = ((Integer) messages.elementAt(0)).intValue();
                            if (portraitId >= 0) {
                                // Portrait frames start at uiSheet frame 31. A negative id draws
                                // no portrait.
                                uiSheet.drawFrame(g, 31 + portraitId, 10, viewHeight - mh + 1, Graphics.TOP | Graphics.LEFT);
                            }
                            if (messages.elementAt(1) instanceof String) {
                                String text = (String) messages.elementAt(1);
                                g.setColor(0xFFFFFF);
                                g.setFont(font);
                                // Only two lines of maxChars show. Confirming in run drops those 2
                                // * maxChars characters and shows the rest.
                                int maxChars = (viewWidth - 8 - 41) / charWidth;
                                g.drawString(text.substring(0, Math.min(text.length(), maxChars)), 41, viewHeight - mh, Graphics.TOP | Graphics.LEFT);
                                if (text.length() > maxChars) {
                                    g.drawString(text.substring(maxChars, Math.min(text.length(), maxChars * 2)), 41, viewHeight - mh + fontHeight + 1, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                String[] texts = (String[]) messages.elementAt(1);
                                g.setColor(0xFFFFFF);
                                g.setFont(font);
                                int x = 41;
                                g.drawString(texts[0], x, viewHeight - mh, Graphics.TOP | Graphics.LEFT);
                                for (int i = 1; i < texts.length; i++) {
                                    // texts[0] is the prompt on the first line. The options share
                                    // the second line, 10 pixels apart, and option highlightIndex
                                    // + 1 is highlighted.
                                    if (i == highlightIndex + 1) {
                                        g.setColor(0x00FF00);
                                        g.fillRect(x, viewHeight - mh + fontHeight + 1, font.stringWidth(texts[i]), fontHeight);
                                        g.setColor(0);
                                    } else {
                                        g.setColor(0xFFFFFF);
                                    }
                                    g.drawString(texts[i], x, viewHeight - mh + fontHeight + 1, Graphics.TOP | Graphics.LEFT);
                                    x += font.stringWidth(texts[i]) + 10;
                                }
                            }
                        } else {
                            String text = (String) messages.elementAt(0);
                            int lineCount;
                            // Picks the fewest lines that hold at most 120 / charWidth characters
                            // each, then splits the text evenly. With charWidth 12 and 25
                            // characters, that gives 3 lines of 9, 9 and 7.
                            for (lineCount = 1; text.length() > lineCount * (120 / charWidth); lineCount++) {
                            }
                            int charsPerLine = (text.length() + lineCount - 1) / lineCount;
                            int maxWidth = 0;
                            int totalHeight = lineCount * (fontHeight + 1);
                            for (int i = 0; i < lineCount; i++) {
                                maxWidth = Math.max(maxWidth, font.stringWidth(text.substring(i * charsPerLine, Math.min((i + 1) * charsPerLine, text.length()))));
                            }
                            maxWidth += 10;
                            totalHeight += 10;
                            int boxX = (viewWidth - maxWidth) / 2;
                            int boxTop = (viewHeight - totalHeight) / 2 - 10;
                            // The box is sized to the widest line plus 10 and centred 10 pixels
                            // above the middle.
                            drawBox(g, boxX, boxTop, maxWidth, totalHeight);
                            g.setColor(0xFFFFFF);
                            g.setFont(font);
                            for (int i = 0; i < lineCount; i++) {
                                String line = text.substring(i * charsPerLine, Math.min((i + 1) * charsPerLine, text.length()));
                                g.drawString(line, (viewWidth - font.stringWidth(line)) / 2, boxTop + i * (fontHeight + 1) + 5, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    if (inMenu) {
                        // Percentages of 40 finished tasks and 60 collected items, capped at 100;
                        // 10 finished tasks give 25.
                        int completion = countDoneQuests() * 100 / 40;
                        int collected = collectedCount * 100 / 60;
                        if (completion >= 100) {
                            completion = 100;
                        }
                        if (collected >= 100) {
                            collected = 100;
                        }
                        drawOutlinedText(g, "完成度:", 2, 2, 0xFFFFFF);
                        int pos = 2;
                        // Each call returns its text width, so the pieces are laid out left to
                        // right.
                        int pos2 = pos + drawOutlinedText(g, "任务:", pos, 3 + fontHeight, 0xFFFFFF);
                        int pos3 = pos2 + drawOutlinedText(g, "" + completion, pos2, 3 + fontHeight, 0xFF0000);
                        int pos4 = pos3 + drawOutlinedText(g, "% 收集:", pos3, 3 + fontHeight, 0xFFFFFF);
                        drawOutlinedText(g, "%", pos4 + drawOutlinedText(g, "" + collected, pos4, 3 + fontHeight, 0xFF0000), 3 + fontHeight, 0xFFFFFF);
                    }
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Draws a black copy one pixel up and left, then the text, and returns its width for chaining.
     */
    private final int drawOutlinedText(Graphics g, String s, int x, int y, int foreground) {
        g.setColor(0);
        g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(foreground);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        return font.stringWidth(s);
    }


    
    
    

    @Override
    public void run()
    {
        // 0 means there is no previous frame, so the first wait is the full 100 ms.
        long lastFrame = 0L;

        // screenState starts at -1, so this shows the first splash picture. serviceRepaints waits
        // for the paint to finish.
        repaint();
        serviceRepaints();

        // 等待1秒
        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        // bannerImage is dropped so paint loads the next splash file.
        bannerImage = null;
        screenState = STATE_INIT;
        repaint();
        serviceRepaints();

        // 等待1秒
        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        bannerImage = null;
        screenState = -2;
        repaint();
        serviceRepaints();

        // 等待1秒
        try { Thread.sleep(1000); } catch (InterruptedException e) { }

        screenState = STATE_LOADING;
        repaint();
        serviceRepaints();

        // The shared resources and level 0 both load behind the loading screen. Level 0 supplies
        // the map shown behind the title menu.
        initResources();

        loadLevel(0);

        //显示标题
        screenState = 0;


        // 开始游戏循环
        while (true)
        {
            // 重新开始本关
            if (pendingScreen == -2)
            {
                // The current level is reloaded and the snapshot restored. pendingScreen is
                // cleared first, so the block below does not take a new snapshot.
                pendingScreen = NONE_PENDING;

                // 重新载入地图
                loadLevel(screenState);

                // 恢复进入本关时暂存的数据
                collectedCount = savedCollectedCount;

                counters.removeAllElements();
                for (int i = 0; i < savedCounters.size(); i++)
                {
                    counters.addElement(savedCounters.elementAt(i));
                }

                quests.removeAllElements();
                for (int i = 0; i < savedQuests.size(); i++)
                {
                    quests.addElement(savedQuests.elementAt(i));
                }
            }

            // Any pendingScreen other than -1 means switch to that screen or level. The values
            // stay stored so a later restart can return to them.
            if (pendingScreen != NONE_PENDING)
            {
                // Skips the pacing subtraction after a load, which can take long.
                lastFrame = 0;

                screenState = pendingScreen;
                pendingScreen = NONE_PENDING;

                // 重新载入地图
                loadLevel(screenState);

                // 标题画面时不暂存
                if (screenState != 0)
                {
                    // 暂存进入本关时的数据
                    savedCollectedCount = collectedCount;

                    // The snapshot taken here is what a restart restores.
                    savedCounters.removeAllElements();
                    for (int i = 0; i < counters.size(); i++)
                    {
                        savedCounters.addElement(counters.elementAt(i));
                    }

                    savedQuests.removeAllElements();
                    for (int i = 0; i < quests.size(); i++)
                    {
                        savedQuests.addElement(quests.elementAt(i));
                    }
                }
            }

            // Clears the loading bar after any load on this pass.
            loadProgress = 0;

            loadingBarImage = null;


            if (screenState == 0 && !helpVisible)
            {
                // 标题处理.上键
                if (keyPresses[0] || keyPresses[KEY_LEFT])
                {
                    keyPresses[0] = keyPresses[KEY_LEFT] = false;

                    // Adding 3 modulo 4 moves up with wraparound, so entry 0 goes to 3.
                    menuCursor = (menuCursor + 3) % 4;
                }

                // 标题处理.下键
                if (keyPresses[1] || keyPresses[KEY_RIGHT])
                {
                    keyPresses[1] = keyPresses[KEY_RIGHT] = false;

                    menuCursor = (menuCursor + 1) % 4;
                }
                // 标题处理.空格键
                if (keyPresses[KEY_SOFT_LEFT] || keyPresses[KEY_FIRE])
                {
                    keyPresses[KEY_SOFT_LEFT] = keyPresses[KEY_FIRE] = false;

                    hudTicks = 30;

                    switch (menuCursor)
                    {
                        case 0: //游戏开始

                            pendingScreen = 1; //设置初始地图

                            break;

                        case 1: // 读档
                            
                            if(saveExists){
                                // Loading switches screenState to the saved level, so the next
                                // pass runs the game branch.
                                loadState();
                            }
                            break;

                        case 2: //帮助

                            helpVisible = true;

                            helpScroll = 0;
                            break;

                        case 3: //游戏结束
                            midlet.notifyDestroyed();
                            return;
                    }

                    menuCursor = 0;
                }
            }

            if (helpVisible)
            {
                // 上键
                if (keyPresses[0] || keyPresses[KEY_LEFT])
                {
                    keyPresses[0] = keyPresses[KEY_LEFT] = false;

                    if (helpScroll > 0) helpScroll--;
                }

                // 下键
                if (keyPresses[1] || keyPresses[KEY_RIGHT])
                {
                    keyPresses[1] = keyPresses[KEY_RIGHT] = false;

                  
                    // Scrolling stops when five lines remain from the top line on.
                    if(helpScroll <helpLines.size()-5)  helpScroll++;
                        
                }


                // CANCEL键
                if (keyPresses[KEY_CANCEL])
                {
                    keyPresses[KEY_CANCEL] = false;

                    // Confirm presses made while help was open are dropped, so they do not select
                    // a title entry after it closes.
                    keyPresses[KEY_SOFT_LEFT] = keyPresses[KEY_FIRE] = false; //防错

                    helpVisible = false;
                }

            }
            else if (inMenu)
            {
                // 上键
                if (keyPresses[0] || keyPresses[KEY_LEFT])
                {
                    keyPresses[0] = keyPresses[KEY_LEFT] = false;

                    // Adding 8 modulo 9 moves up with wraparound.
                    menuCursor = (menuCursor + 8) % 9;
                }

                // 下键
                if (keyPresses[1] || keyPresses[KEY_RIGHT])
                {
                    keyPresses[1] = keyPresses[KEY_RIGHT] = false;

                    menuCursor = (menuCursor + 1) % 9;
                }

                // 取消键
                if (keyPresses[KEY_CANCEL])
                {
                    keyPresses[KEY_CANCEL] = false;

                    {
                        hudTicks = 30;

                        inMenu = false;
                        // Undoes the camera shift made when the menu opened and restores the full
                        // view.
                        cameraY -= (getHeight() - panelHeight) / 2;
                        cameraX -= 2;

                        viewWidth = getWidth();
                        viewHeight = getHeight();

                        menuCursor = 0;
                    }
                }

                // 空格键
                else if (keyPresses[KEY_SOFT_LEFT] || keyPresses[KEY_FIRE])
                {
                    keyPresses[KEY_SOFT_LEFT] = keyPresses[KEY_FIRE] = false;

                    hudTicks = 30;

                    // Every confirm closes the menu first, so entries 2, 3 and 6 open their panels
                    // over the game.
                    inMenu = false;
                    cameraY -= (getHeight() - panelHeight) / 2;
                    cameraX -= 2;

                    viewWidth = getWidth();
                    viewHeight = getHeight();

                    switch (menuCursor)
                    {
                        // continue skips the menuCursor reset below and the frame sleep, so the
                        // restart runs on the next pass.
                        case 1: pendingScreen = -2; menuCursor = 0; continue;
                       
                        
                        case 2: // 购买物品
                            
                            questVisible = true;

                            helpScroll = 0;
                            break;
                        case 3: // 信息
                            catalogVisible = true;
                            break;
                        
                        case 4: // 存档
                            // Saving is only allowed with no pending script, no message, busyCount
                            // 0 and wipeLevel 0.
                            if (pausedScripts.size() == 0 && 
                            		messages.size() == 0 && 
                            		busyCount == 0 && 
                            		wipeLevel == 0)
                            {
                                saveState();
                            }
                            break;
                        
                        case 5: // 读档
                        	if(saveExists){
                        		loadState();
                        	}
                            
                            menuCursor = 0;
                            continue;
                        case 6: //帮助
                            helpVisible = true;
                            helpScroll = 0;
                        break;
                        
                        case 7: // 返回标题
                        	
                            // Back to the title: progress and counters are cleared and mapTiles is
                            // set to null, which hides the map until level 0 is reloaded on the
                            // next pass.
                            pendingScreen = 0;
                            quests.removeAllElements();
                            counters.removeAllElements();
                            collectedCount = 0;
                            mapTiles = null;
                            menuCursor = 0;
                            continue;
                        case 8: // 游戏结束
                            midlet.notifyDestroyed();
                            return;
                    }

                    menuCursor = 0;
                }
            }
            else if (questVisible)
            {
                // 上键
                if (keyPresses[0] || keyPresses[KEY_LEFT])
                {
                    keyPresses[0] = keyPresses[KEY_LEFT] = false;

                    if (questIndex > 0) questIndex--;
                }

                // 下键
                if (keyPresses[1] || keyPresses[KEY_RIGHT])
                {
                    keyPresses[1] = keyPresses[KEY_RIGHT] = false;

                    // There are quests.size() / 5 rows, so questIndex stays below that count.
                    if (questIndex + 1 < quests.size() / 5) questIndex++;
                }


                // 取消键
                if (keyPresses[KEY_CANCEL])
                {
                    keyPresses[KEY_CANCEL] = false;

                    keyPresses[KEY_SOFT_LEFT] = keyPresses[KEY_FIRE] = false; //防错

                    questVisible = false;
                }
                if (keyPresses[6])
                {
                    // quests holds 5-entry quest rows. Slot 3 is the price and slot 4 must be 0
                    // to buy. For example, row questIndex 2 reads elements 13 and 14. A purchase pays
                    // from counter 9 and sets the price to 0.
                    if (questIndex >= 0 && questIndex < quests.size() / 5 &&
                        getCounter(9) >= ((Integer)quests.elementAt(questIndex * 5 + 3)).intValue())
                    {
                        if (((Integer)quests.elementAt(questIndex * 5 + 4)).intValue() == 0)
                        {
                            keyPresses[6] = false;

                            // 购买物品
                            removeCounter(9, ((Integer)quests.elementAt(questIndex * 5 + 3)).intValue());
                            // A price of 0 makes paint show the hint instead of the prompt.
                            quests.setElementAt(new Integer(0), questIndex * 5 + 3);
                        }
                    }
                }
            }
            else if (catalogVisible)
            {
                // 上键
                if (keyPresses[0] || keyPresses[KEY_LEFT])
                {
                    keyPresses[0] = keyPresses[KEY_LEFT] = false;

                    if (catalogIndex > 0) catalogIndex--;
                }

                // 下键
                if (keyPresses[1] || keyPresses[KEY_RIGHT])
                {
                    keyPresses[1] = keyPresses[KEY_RIGHT] = false;

                    // catalogIndex stays below the number of pairs.
                    if (catalogIndex + 1 < counters.size() / 2) catalogIndex++;
                }


                // 取消键
                if (keyPresses[KEY_CANCEL])
                {
                    keyPresses[KEY_CANCEL] = false;

                    keyPresses[KEY_SOFT_LEFT] = keyPresses[KEY_FIRE] = false; //防错

                    catalogVisible = false;
                }

            }
            else
            {
                // 角色为空
                controlled = null;
                // -1 marks that no tile was recorded this tick, which suppresses the tile events
                // below.
                int index = -1;
                int newDirection = 0;

                //默认显示菜单
                if (keyPresses[KEY_SOFT_LEFT]){

                	//取消合键
                    for (int i = 0; i < keyPresses.length; i++)
                    {
                        keyPresses[i] = false;
                    }

                    //显示菜单
                    inMenu = true;
                    // Same shift as hideNotify; the menu's close paths subtract it again.
                    cameraY += (getHeight() - panelHeight) / 2;
                    cameraX += 2;

                    // Restarting frameCount replays the menu light animation from its start. The
                    // continue below skips the rest of the tick and the frame wait.
                    frameCount = 0;

                    continue;
                } 
                

                // 如果存在剧情剧本
                if (pausedScripts.size() > 0)
                {
                    // pausedScripts is a flat list of 5-slot records: wait target, argument array,
                    // Vector, and two ints passed to runScript. An Integer target above 0 counts
                    // down one per tick. At 0 the record runs. Below 0 it runs only once no
                    // message is showing. An Actor target runs the record once that actor has
                    // state 0 or 2 and blinkTicks is 0. A null target runs it on the next pass.
                    for (int j = 0, pending = pausedScripts.size(); j < pending; j += 5)
                    {
                        Object scriptTarget = pausedScripts.elementAt(j);

                        // 按时间决定等待
                        if (scriptTarget instanceof Integer)
                        {
                            int waitTime = ((Integer)scriptTarget).intValue();
                            if (waitTime > 0)
                            {
                                // 递减剩余时间
                                pausedScripts.setElementAt(new Integer(waitTime - 1), j);
                            }
                            else
                            {
                                if (waitTime == 0 || messages.size() == 0)
                                {
                                    runScript(
                                        (Object[])pausedScripts.elementAt(j + 1),
                                        (Vector)pausedScripts.elementAt(j + 2),
                                        ((Integer)pausedScripts.elementAt(j + 3)).intValue(),
                                        ((Integer)pausedScripts.elementAt(j + 4)).intValue());

                                    // 移除脚本
                                    for (int i = 0; i < 5; i++)
                                    {
                                        pausedScripts.removeElementAt(j);
                                    }
                                    // Stepping back keeps j on the record that moved into this
                                    // slot. A record added while its script ran lies past pending
                                    // and waits for the next tick.
                                    j -= 5;
                                    pending -= 5;
                                }
                            }
                        }
                        else if (scriptTarget instanceof Actor)
                        {
                            Actor actorToWait = (Actor)scriptTarget;
                            if ((actorToWait.state == 0 || actorToWait.state == 2) && actorToWait.blinkTicks == 0)
                            {
                                runScript(
                                    (Object[])pausedScripts.elementAt(j + 1),
                                    (Vector)pausedScripts.elementAt(j + 2),
                                    ((Integer)pausedScripts.elementAt(j + 3)).intValue(),
                                    ((Integer)pausedScripts.elementAt(j + 4)).intValue());

                                // 移除脚本
                                for (int i = 0; i < 5; i++)
                                {
                                    pausedScripts.removeElementAt(j);
                                }
                                j -= 5;
                                pending -= 5;
                            }
                        }
                        else if (scriptTarget == null)
                        {
                            runScript(
                                (Object[])pausedScripts.elementAt(j + 1),
                                (Vector)pausedScripts.elementAt(j + 2),
                                ((Integer)pausedScripts.elementAt(j + 3)).intValue(),
                                ((Integer)pausedScripts.elementAt(j + 4)).intValue());

                            // 移除脚本
                            for (int i = 0; i < 5; i++)
                            {
                                pausedScripts.removeElementAt(j);
                            }
                            j -= 5;
                            pending -= 5;
                        }
                    }
                }

                // 如果存在生效中的物品
                if (timers.size() > 0)
                {
                    for (int k = 0; k < timers.size(); k++)
                    {
                        // 获取状态
                        int[] timer = (int[])timers.elementAt(k);

                        // 状态递减
                        timer[0]--;

                        // 如果效果结束
                        if (timer[0] <= 0)
                        {
                            // 抹除状态
                            timers.removeElement(timer);
                            // Stepping back after the removal keeps the next timer from being
                            // skipped.
                            k--;

                            Object[] args = { timer };

                            // Entries 15 then 14 receive the finished timer array itself.
                            invoke(15, args);

                            invoke(14, args);
                        }
                    }
                }

                // 如果选择已显示
                if (choiceVisible)
                {
                    // 左选
                    if (keyPresses[0] || keyPresses[KEY_LEFT])
                    {
                        keyPresses[0] = keyPresses[KEY_LEFT] = false;

                        // Adding choiceCount - 1 moves one step left with wraparound.
                        choiceSelected = (choiceSelected + choiceCount - 1) % choiceCount;
                    }

                    // 右选
                    if (keyPresses[1] || keyPresses[KEY_RIGHT])
                    {
                        keyPresses[1] = keyPresses[KEY_RIGHT] = false;

                        choiceSelected = (choiceSelected + 1) % choiceCount;
                    }

                    // 取消选择
                    if (keyPresses[KEY_ACTION])
                    {
                        keyPresses[KEY_ACTION] = false;

                        choiceVisible = false;
                    }
                    // 确认选择
                    else if (keyPresses[KEY_FIRE] && party != null && party.length > 0)
                    {
                        keyPresses[KEY_FIRE] = false;

                        // If the script now refuses the chosen action, the choice list stays open.
                        controlled = party[0];

                        // 检查移动是否可行
                        if (isActionAllowed(controlled, choiceActions[choiceSelected], choiceTargets[choiceSelected]))
                        {
                            choiceVisible = false;

                            // 待机
                            controlled.idle();

                            //执行移动响应
                            performAction(controlled, choiceActions[choiceSelected], choiceTargets[choiceSelected]);
                        }
                    }
                }
                // 如果存在消息
                else if (messages.size() > 0)
                {
                    // 确认键
                    if (keyPresses[KEY_FIRE])
                    {
                        keyPresses[KEY_FIRE] = false;

                        if (messages.elementAt(0) instanceof Integer)
                        {
                            if (messages.elementAt(1) instanceof String)
                            {
                                String temp = (String)messages.elementAt(1);

                                // Shows two lines per page. With viewWidth 176 and charWidth 12,
                                // (176 - 49) / 12 = 10 characters fit a line, so each confirm
                                // drops 20 characters until the rest fits.
                                if (temp.length() >
                                    (viewWidth - 8 - 41) / charWidth * 2)
                                {
                                    messages.setElementAt(temp.substring(
                                        (viewWidth - 8 - 41) / charWidth * 2), 1);
                                }
                                else
                                {
                                    messages.removeElementAt(0);
                                    messages.removeElementAt(0);
                                }
                            }
                            else if (messages.elementAt(1) instanceof String[])
                            {
                                for (int j = 0; j < pausedScripts.size(); j += 5)
                                {
                                    // Targets are matched by identity. The record whose target
                                    // slot holds this same String[] is the script that asked the
                                    // question. The chosen highlightIndex goes into its argument array
                                    // at index (fourth int) - 1. Clearing the target to null makes
                                    // that record run on the next tick.
                                    if (pausedScripts.elementAt(j) == messages.elementAt(1))
                                    {
                                        ((Object[])pausedScripts.elementAt(j + 1))[((Integer)pausedScripts.elementAt(j + 3)).intValue() - 1]
                                            = new Integer(highlightIndex);
                                        pausedScripts.setElementAt(null, j);
                                        break;
                                    }
                                }

                                messages.removeElementAt(0);
                                messages.removeElementAt(0);
                                highlightIndex = 0;
                            }
                        }
                        else
                        {
                            messages.removeElementAt(0);
                        }
                    }

                    // 如果存在选择
                    if (messages.size() > 0 && messages.elementAt(0) instanceof Integer && messages.elementAt(1) instanceof String[])
                    {
                        String[] options = (String[])messages.elementAt(1);

                        // 上键
                        if (keyPresses[0] || keyPresses[KEY_LEFT])
                        {
                            keyPresses[0] = keyPresses[KEY_LEFT] = false;

                            // The first string is the prompt, so there are options.length - 1
                            // options. With three options, moving up from 0 gives (0 + 4 - 2) % 3
                            // = 2.
                            highlightIndex = (highlightIndex + options.length - 2) % (options.length - 1);
                        }

                        // 下键
                        if (keyPresses[1] || keyPresses[KEY_RIGHT])
                        {
                            keyPresses[1] = keyPresses[KEY_RIGHT] = false;

                            highlightIndex = (highlightIndex + 1) % (options.length - 1);
                        }
                    }

                    // Keeps the hp icons pointing at the head while a dialog runs.
                    if (party != null && party.length > 0)
                        controlled = party[0];
                }
                // 玩家控制
                else if (party != null && party.length > 0)
                {
                    // 切换角色
                    if (busyCount == 0 && !choiceVisible && keyPresses[6])
                    {
                        // A character switch needs a second controllable actor, and the current
                        // head must carry nothing. The do-while rotates the queue left, sending
                        // each skipped actor to the tail, until the head has no carrier. If that
                        // lands back on the same actor, nothing more happens.
                        if (party.length > 1 &&
                            party[0].carried == null)
                        {
                            keyPresses[6] = false;

                            Actor tempActor = party[0];

                            // 放弃移动
                            tempActor.idle();

                            // 将角色移动到队列尾部
                            do
                            {
                                controlled = party[0];

                                for (int j = 0; j < party.length - 1; j++)
                                {
                                    party[j] = party[j + 1];
                                }

                                party[party.length - 1] = controlled;
                            }
                            while (party[0].carrier != null);

                            if (party[0] != tempActor)
                            {
                                // With partyMode 0 the new head takes over the old head's position,
                                // facing and priority. Otherwise markerTicks counts down 3 tile
                                // changes instead.
                                if (partyMode == 0)
                                {
                                    // The old head gets priority 0, which paint skips, so only the
                                    // new head shows.
                                    tempActor.priority = 0;
                                    party[0].priority = 1;
                                    party[0].posX = tempActor.posX;
                                    party[0].posY = tempActor.posY;
                                    party[0].direction = tempActor.direction;
                                }
                                else
                                {
                                    markerTicks = 3;
                                }

                                // Same argument layout as a party change through builtin 61. The
                                // mode is passed twice because it did not change.
                                Object[] args = {new Integer(partyMode),
                                    party[0], new Integer(partyMode), tempActor};

                                invoke(5, args);

                                invoke(4, args);
                            }
                        }
                    }

                    controlled = party[0];

                    // Goals start at the current position and move one speed step per accepted
                    // direction, so two keys give a diagonal goal.
                    int goalX = controlled.posX;
                    int goalY = controlled.posY;
                    // For an animIndex-2 actor, a key counts only in its facing direction or while
                    // the actor is stalled. While its state is 1 and it is not stalled, it keeps
                    // moving that way with no key. Other actors move wherever a key points.
                    int speed = controlled.speed;

                    // Tile under the head before it moves. It is compared after the actor updates
                    // to fire the tile events.
                    index = controlled.posX / 16 +
                        controlled.posY / 16 * mapWidth;

                    // 用户控制
                    if (busyCount == 0 && !choiceVisible)
                    {
                        // 向上
                        if ((keyDown[0] || keyPresses[0]) && (controlled.animIndex != 2 || controlled.direction == 0 || controlled.stalled) ||
                            controlled.animIndex == 2 && controlled.direction == 0 && controlled.state == 1 && !controlled.stalled)
                        {
                            goalY -= speed;
                        }

                        // 向下
                        if ((keyDown[1] || keyPresses[1]) && (controlled.animIndex != 2 || controlled.direction == 1 || controlled.stalled) ||
                            controlled.animIndex == 2 && controlled.direction == 1 && controlled.state == 1 && !controlled.stalled)
                        {
                            goalY += speed;
                        }

                        // 向左
                        if ((keyDown[KEY_LEFT] || keyPresses[KEY_LEFT]) && (controlled.animIndex != 2 || controlled.direction == 2 || controlled.stalled) ||
                            controlled.animIndex == 2 && controlled.direction == 2 && controlled.state == 1 && !controlled.stalled)
                        {
                            goalX -= speed;
                        }

                        // 向右
                        if ((keyDown[KEY_RIGHT] || keyPresses[KEY_RIGHT]) && (controlled.animIndex != 2 || controlled.direction == 3 || controlled.stalled) ||
                            controlled.animIndex == 2 && controlled.direction == 3 && controlled.state == 1 && !controlled.stalled)
                        {
                            goalX += speed;
                        }

                        // 方向键不在抬起后重复响应
                        keyPresses[0] = keyPresses[1] = keyPresses[KEY_LEFT] =
                            keyPresses[KEY_RIGHT] = false;

                        // 行动列表键
                        if (keyPresses[KEY_ACTION])
                        {
                            keyPresses[KEY_ACTION] = false;

                            // 待机
                            controlled.idle();

                            choiceCount = 0;

                            // actionKinds and actionReach are read in parallel by action index.
                            // They have 15 entries, so actionLabels must not be longer. An action
                            // is offered when its actionKinds entry equals the actor's animIndex. A
                            // actionReach value of 0 means it needs no target.
                            for (int i = 0; i < actionLabels.length; i++)
                            {
                                // 确定类型。若为约定类型
                                if (actionKinds[i] == controlled.animIndex)
                                {
                                    boolean hit = false;
                                    Actor target = null;

                                    // 无需目标
                                    if (actionReach[i] == 0)
                                    {
                                        if (isActionAllowed(controlled, i, null))
                                        {
                                            // 命中
                                            hit = true;
                                        }
                                    }
                                    else
                                    {
                                        for (int j = 0; j < actors.size(); j++)
                                        {
                                            Actor tempActor = (Actor)actors.elementAt(j);
                                            // Candidates skip role -1 and the actor itself.
                                            // Ally-on-ally is also skipped while partyMode is 0. The
                                            // highest layer wins, and ties keep the earliest actor.
                                            if (tempActor.role != -1 && tempActor != controlled && !(controlled.role == ROLE_ALLY && tempActor.role == ROLE_ALLY && partyMode == 0))
                                            {
                                                if (isActionAllowed(controlled, i, tempActor))
                                                {
                                                    if (target == null || tempActor.layer > target.layer)
                                                    {
                                                        hit = true;
                                                        target = tempActor;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The list stops at CHOICE_MAX, which matches the 10-slot
                                    // choiceActions and choiceTargets arrays.
                                    if (hit && choiceCount < CHOICE_MAX)
                                    {
                                        choiceActions[choiceCount] = i;
                                        choiceTargets[choiceCount] = target;
                                        choiceCount++;
                                    }
                                }
                            }

                            if (choiceCount > 0)
                                choiceVisible = true;

                            choiceSelected = 0;
                        }

                        // 敲击键
                        else if (keyPresses[KEY_FIRE])
                        {
                            keyPresses[KEY_FIRE] = false;

                            int result = -1;
                            Actor target = null;

                            // 待机
                            controlled.idle();

                            // Fire picks the lowest-index action that has any valid use. For a
                            // targeted action, it aims at the highest-layer target of that action
                            // only.
                            for (int i = 0; i < actionLabels.length; i++)
                            {
                                // 确定类型。若为约定类型
                                if (actionKinds[i] == controlled.animIndex)
                                {
                                    // 无需目标
                                    if (actionReach[i] == 0)
                                    {
                                        if (isActionAllowed(controlled, i, null))
                                        {
                                            // 命中
                                            result = i;
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        for (int j = 0; j < actors.size(); j++)
                                        {
                                            Actor tempActor = (Actor)actors.elementAt(j);
                                            if (tempActor.role != -1 && tempActor != controlled && !(controlled.role == ROLE_ALLY && tempActor.role == ROLE_ALLY && partyMode == 0))
                                            {
                                                if (isActionAllowed(controlled, i, tempActor))
                                                {
                                                    result = i;
                                                    if (target == null || tempActor.layer > target.layer)
                                                    {
                                                        target = tempActor;
                                                    }
                                                }
                                            }
                                        }
                                        if (result != -1)
                                        {
                                            break;
                                        }
                                    }
                                }
                            }

                            if (result != -1)
                            {
                                performAction(controlled, result, target);
                            }
                        }

                        // 如果不存在移动操作
                        else if (goalX == controlled.posX && goalY == controlled.posY)
                        {
                            // 待机
                            controlled.idle();
                        }
                        else
                        {
                            // 移动
                            controlled.moveTo(goalX, goalY);

                        }
                    }
                }
                else
                {
                    controlled = null;
                }

                // 刚体重置
                for (int j = 0; j < actors.size(); j++)
                {
                    Actor actor = (Actor)actors.elementAt(j);
                    if (actor.role == ROLE_ALLY || actor.role == ROLE_SOLID || actor.role == ROLE_PUSHABLE)
                    {
                        // Pushes are cleared so that only pushes made by this tick's updates are
                        // applied below.
                        actor.pushX = actor.pushY = 0;
                    }
                }

                // 非道具行动
                for (int j = 0; j < actors.size(); j++)
                {
                    Actor actor = (Actor)actors.elementAt(j);
                    // Role-1 actors are skipped here and update in the next loop, after all the
                    // others have moved this tick.
                    if (actor.role != ROLE_PASSAGE)
                    {
                        actor.update();
                    }
                }

                // 获得道具行动
                for (int j = 0; j < actors.size(); j++)
                {
                    Actor actor = (Actor)actors.elementAt(j);
                    if (actor.role == ROLE_PASSAGE)
                    {
                        actor.update();
                    }
                }

                // 移动中的刚体激活
                for (int j = 0; j < actors.size(); j++)
                {
                    Actor actor = (Actor)actors.elementAt(j);
                    if (actor.role == ROLE_ALLY || actor.role == ROLE_SOLID || actor.role == ROLE_PUSHABLE)
                    {
                        // Each accumulated push moves the actor, its destination and any actor it
                        // carries.
                        actor.posX += actor.pushX;
                        actor.posY += actor.pushY;
                        actor.targetX += actor.pushX;
                        actor.targetY += actor.pushY;

                        // 连部件也要跟着移动
                        if (actor.carried != null)
                        {
                            actor.carried.posX += actor.pushX;
                            actor.carried.posY += actor.pushY;
                            actor.carried.targetX += actor.pushX;
                            actor.carried.targetY += actor.pushY;
                        }
                    }
                }

                // 引发用户控制的进入图块事件
                if (controlled != null)
                {
                    int newIndex = controlled.posX / 16 +
                        controlled.posY / 16 * mapWidth;

                    // Leaving fires 11 then 10 with the old cell, and entering fires 9 then 8 with
                    // the new one. Cells are x + y * mapWidth.
                    if (index != -1 && index != newIndex)
                    {
                        Object[] leaveArgs = { new Integer(partyMode), controlled,
                            new Integer(index) };
                        Object[] enterArgs = { new Integer(partyMode), controlled,
                            new Integer(newIndex) };

                        invoke(11, leaveArgs);

                        invoke(10, leaveArgs);

                        invoke(9, enterArgs);

                        invoke(8, enterArgs);

                        // 玩家移动后
                        if (markerTicks > 0)
                        {
                            markerTicks--;
                        }
                    }

                    // The camera follows only when no scripted pan is running. The three zones add
                    // up: with view 176 and cameraX 0, a head at x 170 moves the camera 10, then
                    // 3, then 1, 14 pixels in all. A map edge stops each step.
                    if (targetX == -1)
                    {
                        if (controlled.posX < cameraX + 20 &&
                            cameraX >= 10)
                        {
                            cameraX -= 10;
                        }
                        if (controlled.posX < cameraX + 55 &&
                            cameraX >= 3)
                        {
                            cameraX -= 3;
                        }
                        if (controlled.posX < cameraX + 70 &&
                            cameraX > 0)
                        {
                            cameraX -= 1;
                        }

                        if (controlled.posX >
                                cameraX + viewWidth - 20 &&
                            cameraX + viewWidth + 10 < mapWidth * 16)
                        {
                            cameraX += 10;
                        }
                        if (controlled.posX >
                                cameraX + viewWidth - 55 &&
                            cameraX + viewWidth + 3 < mapWidth * 16)
                        {
                            cameraX += 3;
                        }
                        if (controlled.posX >
                                cameraX + viewWidth - 70 &&
                            cameraX + viewWidth + 1 < mapWidth * 16)
                        {
                            cameraX += 1;
                        }

                        if (controlled.posY < cameraY + 20 &&
                            cameraY >= 10)
                        {
                            cameraY -= 10;
                        }
                        if (controlled.posY < cameraY + 75 &&
                            cameraY >= 3)
                        {
                            cameraY -= 3;
                        }
                        if (controlled.posY < cameraY + 90 &&
                            cameraY > 0)
                        {
                            cameraY -= 1;
                        }

                        if (controlled.posY >
                                cameraY + viewHeight - 20 &&
                            cameraY + viewHeight + 10 < mapHeight * 16)
                        {
                            cameraY += 10;
                        }
                        if (controlled.posY >
                                cameraY + viewHeight - 75 &&
                            cameraY + viewHeight + 3 < mapHeight * 16)
                        {
                            cameraY += 3;
                        }
                        if (controlled.posY >
                                cameraY + viewHeight - 90 &&
                            cameraY + viewHeight + 1 < mapHeight * 16)
                        {
                            cameraY += 1;
                        }
                    }

                    // 引发用户控制的事件响应事件
                    for (int j = 0; j < actors.size(); j++)
                    {
                        Actor tempActor = (Actor)actors.elementAt(j);

                        // 若为事件图块(地点)
                        if (tempActor.role == ROLE_WARP &&
                            tempActor.eventId != -1)
                        {
                            // 若进入事件响应区域
                            if (controlled.posX >=
                                    tempActor.posX -
                                    tempActor.width / 2 &&
                                controlled.posX <
                                    tempActor.posX +
                                    tempActor.width / 2 &&
                                controlled.posY >=
                                    tempActor.posY -
                                    tempActor.height / 2 &&
                                controlled.posY <
                                    tempActor.posY +
                                    tempActor.height / 2)
                            {
                                // The area test is centred on the warp actor and includes its low
                                // edges but not its high edges. Events 17 then 16 fire on every
                                // tick the actor stays inside, as long as the warp has no
                                // carrier and its state is not 4.
                                if (tempActor.carrier == null &&
                                    tempActor.state != 4)
                                {
                                    Object[] args = { controlled, tempActor };

                                    invoke(17, args);

                                    invoke(16, args);
                                }
                            }
                        }
                    }
                }

                // A scripted pan moves each axis at most panSpeed px per tick. For example, with panSpeed
                // 4, going from 0 to 10 takes 4, 8, 10. Reaching the target sets targetX back to
                // -1, and following resumes.
                if (targetX != -1)
                {
                    if (cameraX < targetX)
                        cameraX += Math.min(panSpeed, targetX - cameraX);
                    if (cameraX > targetX)
                        cameraX -= Math.min(panSpeed, cameraX - targetX);
                    if (cameraY < targetY)
                        cameraY += Math.min(panSpeed, targetY - cameraY);
                    if (cameraY > targetY)
                        cameraY -= Math.min(panSpeed, cameraY - targetY);
                    if (targetX == cameraX && targetY == cameraY)
                    {
                        targetX = -1;
                    }
                }
                	
            }
            
            // serviceRepaints waits for paint, so the frame shows the state after this tick.
            repaint();
            serviceRepaints();

            // Waits out the rest of 100 ms since the last wake, but at least 5 ms. A pass taking
            // 30 ms waits 70 ms.
            long waitTime = lastFrame == 0 ? 100 : (100 - (System.currentTimeMillis() - lastFrame));

            if (waitTime < 5)
                waitTime = 5;

            try
            {
                Thread.sleep(waitTime);
            }
            catch (InterruptedException ie) {}

            lastFrame = System.currentTimeMillis();
        }
    }

    /** 读小端 2 字节有符号值。 */
    private final int readShort() {

        // Sign-extended: bytes 0xFE 0xFF give -2. The two reads run left to right, low byte first.
        return (short)((code[pc++] & 0xFF) | ((code[pc++] & 0xFF) << 8));
    }

    /** 读小端 4 字节有符号值。 */
    private final int readInt() {

        // Four bytes, low byte first; pc advances by 4.
        return (code[pc++] & 0xFF) | ((code[pc++] & 0xFF) << 8)
                | ((code[pc++] & 0xFF) << 16) | ((code[pc++] & 0xFF) << 24);
    }

    /**
     * 加载字节码：
     *   - 清空 globals（槽0=null 占位）
     *   - 解析入口表（2 字节条数 N + N 个 2 字节 globals 索引）
     *   - 从入口表之后开始执行顶层代码
     */
    private void loadCode(byte[] bc) {

        code = bc;
        globals.removeAllElements();
        // Slot 0 holds null so that global 0 can mean "no entry" in the entry table.
        globals.addElement( null );   // 槽 0 占位
        pc = 0;
        // Entry table: a two-byte count, then one two-byte global index per entry. The code starts
        // right after it.
        int n = readShort();
        entryPoints = new int[n];
        for ( int i = 0; i < n; i++ ) {

            entryPoints[i] = readShort();
        }
        // Top-level code runs with a fresh 20-slot stack and empty locals.
        runScript( new Object[20], new Vector(), 0, pc );
    }

    private boolean hasEntry(int k) {

        // A zero entry means the slot is unused, because global slot 0 is only a placeholder.
        return entryPoints[k] != 0;
    }

    /**
     * 按入口表第 k 项调用脚本；入口为 0 时返回 null，否则返回执行后的 result。
     * 调用前后 pc 保持不变。
     */
    public Object invoke(int k, Object[] args) {

        // runScript moves the shared pc, so it is saved and put back. This lets builtins such as
        // 61 and 55 fire events from inside a running script and then continue it.
        int savedPc = pc;
        if ( entryPoints[k] == 0 )
        {
            return null;
        }
        Vector v = new Vector();
        if ( args != null )
        {
            for ( int i = 0; i < args.length; i++ )
            {
                v.addElement( args[i] );
            }
        }
        // The global slot named by the entry must hold an int[] whose first element is the code
        // offset to start from. Each call gets 20 fresh locals and the arguments as a Vector,
        // which is empty when args is null.
        runScript( new Object[20], v, 0, ( (int[])
                globals.elementAt( entryPoints[k] ) )[0] );

        pc = savedPc;
        return result;
    }

    /**
     * null, integer 0, and empty strings, arrays and vectors are false. Any other object, such as
     * an Actor, is true.
     */
    private final boolean isTruthy(Object v) {

        if ( v == null ) {

            return false;
        }
        if ( v instanceof Integer ) {

            return ((Integer)v).intValue() != 0;
        }
        if ( v instanceof byte[] ) {

            return ((byte[])v).length != 0;
        }
        if ( v instanceof int[] ) {

            return ((int[])v).length != 0;
        }
        if ( v instanceof Vector ) {

            return ((Vector)v).size() != 0;
        }
        return true;
    }

    /** 类型驱动的比较（0=相等，负/正表示大小）。 */
    private final int compareValues(Object a, Object b) {

        if ( a == b ) {

            return 0;
        }
        if ( a instanceof Integer && b instanceof Integer ) {

            int x = ((Integer)a).intValue(), y = ((Integer)b).intValue();
            return x < y ? -1 : (x > y ? 1 : 0);
        }
        if ( a instanceof Vector && b instanceof Vector ) {
            Vector va = (Vector)a, vb = (Vector)b;
            // Vectors compare element by element over their shared length, then by length: [1, 2]
            // is less than [1, 3], and [1] is less than [1, 0].
            for ( int i = 0; i < va.size(); i++ ) {

                if ( i < vb.size() ) {
                    int d = compareValues( va.elementAt( i ), vb.elementAt( i ) );
                    if ( d != 0 ) {

                        return d;
                    }
                }
            }
            return va.size() - vb.size();
        }
        if ( a instanceof byte[] && b instanceof byte[] ) {
            byte[] ba = (byte[])a, bb = (byte[])b;
            // Bytes compare as signed values, so 0x80 sorts below 0x7F.
            for ( int i = 0; i < ba.length; i++ ) {

                if ( i < bb.length ) {

                    if ( ba[i] > bb[i] ) {

                        return 1;
                    }
                    if ( ba[i] < bb[i] ) {

                        return -1;
                    }
                }
            }
            return ba.length - bb.length;
        }
        // null sorts below any non-null value.
        if ( a == null || b == null ) {

            return a == null ? -1 : 1;
        }
        // Other pairs of types are ordered by the difference of their hash codes.
        return a.hashCode() - b.hashCode();
    }

    /** 对象序列化，已在 actors 中的 Actor 写为索引引用。 */
    private final byte[] serialize(Object o) throws Exception
    {
        return serializeValue( o, true );
    }

    /** allowRef=false 时 Actor 总是完整写出（类型 11），
     *  否则已在 actors 中的 Actor 写为索引引用（类型 12）。 */
    private final byte[] serializeValue(Object o, boolean allowRef)
            throws Exception
    {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        // Tag 0 is null.
        if ( o == null ) {

            a.write( 0 );
        }
        else if ( o instanceof Integer ) {
            int n = ((Integer)o).intValue();
            // Integers use the shortest of 1, 2 or 4 bytes, low byte first, under tags 1, 2 and 3.
            // 300 becomes tag 2, 0x2C, 0x01.
            if ( n >= -128 && n <= 127 ) {

                a.write( 1 );
                a.write( n & 0xFF );
            }
            else if ( n >= -32768 && n <= 32767 ) {

                a.write( 2 );
                a.write( n & 0xFF );
                a.write((n >> 8) & 0xFF);
            }
            else {

                a.write( 3 );
                a.write( n & 0xFF );
                a.write((n >> 8) & 0xFF);
                a.write((n >> 16) & 0xFF);
                a.write((n >> 24) & 0xFF);
            }
        }
        else if ( o instanceof Vector ) {
            Vector x = (Vector)o;
            // Tag 4 has a one-byte count and tag 5 a two-byte count. Elements use serialize, so
            // actors inside become references whenever they are listed in actors.
            if ( x.size() <= 255 ) {
                a.write( 4 );
                a.write( x.size() );
            }
            else {
                a.write( 5 );
                a.write( x.size() & 0xFF );
                a.write( (x.size() >> 8) & 0xFF );
            }
            for ( int i = 0; i < x.size(); i++ ) {
                a.write( serialize( x.elementAt( i ) ) );
            }
        }
        else if ( o instanceof byte[] ) {
            byte[] x = (byte[])o;
            // Tags 6, 7 and 8 carry 1, 2 or 4 length bytes, then the raw bytes.
            if ( x.length <= 255 ) {
                a.write( 6 );
                a.write( x.length );
            }
            else if ( x.length <= 65535 ) {
                a.write( 7 );
                a.write( x.length &       0xFF );
                a.write( (x.length >> 8) & 0xFF );
            }
            else {
                a.write( 8 );
                a.write( x.length &        0xFF );
                a.write( (x.length >> 8)  & 0xFF );
                a.write( (x.length >> 16) & 0xFF );
                a.write( (x.length >> 24) & 0xFF );
            }
            a.write( x );
        }
        else if ( o instanceof int[] ) {
            int[] x = (int[])o;
            // Tag 9: a two-byte length, then four bytes per element, low byte first.
            a.write( 9 );
            a.write( x.length & 0xFF);
            a.write( (x.length >> 8) & 0xFF );
            for ( int i = 0; i < x.length; i++ ) {
                a.write( x[i] );
                a.write( x[i] >> 8 );
                a.write( x[i] >> 16 );
                a.write( x[i] >> 24 );
            }
        }
        else if ( o instanceof String ) {
            String x = (String)o;
            // Tag 10: a two-byte length, then each character as two bytes, low byte first.
            a.write( 10 );
            a.write( x.length() & 0xFF);
            a.write( (x.length() >> 8) & 0xFF );
            for ( int i = 0; i < x.length(); i++ ) {
                a.write( x.charAt(i) );
                a.write( x.charAt(i) >> 8 );
            }
        }
        else if ( o instanceof Actor ) {

            Actor actor = (Actor)o;

            // An Actor already in actors is written as tag 12 plus its two-byte index, so reading
            // it back yields that same object only if actors holds the same actors in the same
            // order.
            int index = actors.indexOf( actor );
            if ( index != -1 && allowRef ) {

                a.write( 0x0C );
                a.write( index );
                a.write( index >> 8 );
            }
            else {
                // Tag 11 writes every field in a fixed order that deserialize mirrors. Single-byte
                // fields keep only their low 8 bits, and two-byte fields keep 16.
                a.write( 11 );
                a.write( actor.animIndex );
                a.write( actor.animIndex >> 8 );
                a.write( actor.layer );
                a.write( actor.width );
                a.write( actor.width >> 8 );
                a.write( actor.height );
                a.write( actor.height >> 8 );
                a.write( actor.role );
                a.write( actor.moveMode );
                a.write( actor.speed );
                a.write( actor.hp );
                a.write( actor.maxHp );
                a.write( actor.posX );
                a.write( actor.posX >> 8 );
                a.write( actor.posY );
                a.write( actor.posY >> 8 );
                a.write( actor.direction );
                a.write( actor.targetX );
                a.write( actor.targetX >> 8 );
                a.write( actor.targetY );
                a.write( actor.targetY >> 8 );
                a.write( actor.pathIndex );
                a.write( actor.pose );
                a.write( actor.frameSet );
                a.write( actor.priority );
                a.write( actor.blinkTicks );
                // Nested as tag 9, or as tag 0 when null.
                a.write( serialize( actor.pathPoints ) );
                a.write( actor.frame );
                a.write( actor.frame >> 8 );
                a.write( actor.eventId );
                a.write( actor.lightRadius );
                a.write( actor.noCollision ? 1: 0 );
                a.write( actor.active? 1: 0 );
                a.write( actor.stalled? 1: 0 );
                a.write( actor.inParty? 1: 0 );
                a.write( actor.state );
                a.write( actor.frameStep );
                a.write( actor.originX );
                a.write( actor.originX >> 8 );
                a.write( actor.originY );
                a.write( actor.originY >> 8 );
                a.write( actor.actionFrameSet );
                a.write( actor.maxStep );
            }
        }
        a.close();
        return a.toByteArray();
    }

    private final Object deserialize(ByteArrayInputStream a) throws Exception {

        Object retv = null;
        int type, i, count;
        // Tag 0 and the end of the stream (read returns -1) match no case and yield null.
        switch ( type = a.read() ) {
            case 1:
                // The casts restore the sign that the tag choice in serializeValue preserved.
                retv = new Integer( (byte)a.read() );
                break;
            case 2:
                retv = new Integer( (short)(a.read() | (a.read() << 8) ) );
                break;
            case 3:
                retv = new Integer( a.read() | ( a.read() << 8 ) | ( a.read() << 16 ) | ( a.read() << 24 ) );
                break;
            case 4:
            case 5:
                count = a.read();
                if ( type == 5 ) {
                    count |= ( a.read() << 8 );
                }
                Vector v = new Vector();
                for ( i = 0; i < count; i++ ) {

                    v.addElement( deserialize( a ) );
                }
                retv = v;
                break;
            case 6:
            case 7:
            case 8:
                count = a.read();
                if ( type == 7 ) {
                    count |= ( a.read() << 8 );
                }
                else if ( type == 8 ) {
                    count |=         ( a.read() << 8 );
                    count |=         ( a.read() << 16 );
                    count |=         ( a.read() << 24 );
                }
                byte[] x = new byte[count];
                a.read( x );
                retv = x;
                break;
            case 9:
                count = a.read();
                count |= ( a.read() << 8 );
                int[] y = new int[count];
                for ( i = 0; i < count; i++ ) {

                    y[i] = a.read();
                    y[i] |=         ( a.read() << 8 );
                    y[i] |=         ( a.read() << 16 );
                    y[i] |=         ( a.read() << 24 );
                }
                retv = y;
                break;
            case 10:
                count = a.read();
                count |=         ( a.read() << 8 );
                String z = "";
                char c;
                for ( i = 0; i < count; i++ ) {

                    c = (char)( a.read() | ( a.read() << 8 ) );
                    z = z + c;
                }
                retv = z;
                break;
            case 11:

                Actor actor = new Actor( this );
                actor.animIndex = a.read();
                actor.animIndex |=         ( a.read() << 8 );
                actor.layer = a.read();
                actor.width = a.read();
                actor.width |=         ( a.read() << 8 );
                actor.height = a.read();
                actor.height |=         ( a.read() << 8 );
                actor.role = a.read();
                // Role is one byte, and 255 maps back to -1; this is the only field read back as
                // negative.
                if ( actor.role == 255 ) {

                    actor.role = -1;
                }
                actor.moveMode = a.read();
                actor.speed = a.read();
                actor.hp = a.read();
                actor.maxHp = a.read();
                actor.posX = a.read();
                actor.posX |=         ( a.read() << 8 );
                actor.posY = a.read();
                actor.posY |=         ( a.read() << 8 );
                actor.direction = a.read();
                actor.targetX = a.read();
                actor.targetX |=         ( a.read() << 8 );
                actor.targetY = a.read();
                actor.targetY |=         ( a.read() << 8 );
                actor.pathIndex = a.read();
                actor.pose = a.read();
                actor.frameSet = a.read();
                actor.priority = a.read();
                actor.blinkTicks = a.read();
                actor.pathPoints = (int[])deserialize( a );
                actor.frame = a.read();
                actor.frame |=         ( a.read() << 8 );
                actor.eventId = a.read();
                actor.lightRadius = a.read();
                actor.noCollision = a.read() == 1;
                actor.active = a.read() == 1;
                actor.stalled = a.read() == 1;
                actor.inParty = a.read() == 1;
                actor.state = a.read();
                actor.frameStep = a.read();
                actor.originX = a.read();
                actor.originX |=         ( a.read() << 8 );
                actor.originY = a.read();
                actor.originY |=         ( a.read() << 8 );
                actor.actionFrameSet = a.read();
                actor.maxStep = a.read();
                // Animation frames are not stored in the record. They are looked up again in
                // frameSets by animIndex, so frameSets must already be loaded with the same indexing.
                actor.frames = (Vector)frameSets.elementAt( actor.animIndex );
                retv = actor;
                break;
            case 12:
                count = a.read();
                count |=         ( a.read() << 8 );
                // This index must be valid in the current actors Vector, otherwise elementAt
                // throws.
                retv = actors.elementAt( count );
                break;
        }
        return retv;
    } 
	

	// 脚本解释器: stack 为操作数栈, locals 为局部变量, sp 为下一个压栈位置, start 为起始地址
	private final void runScript(Object[] stack, Vector locals, int sp, int start) {
		// Runs bytecode from start until an end opcode, a top-level return, a pause or an
		// exception. When the stack fills, it is replaced by a larger copy. A caller's reference
		// can then go stale, so a resumed run must use the stack saved in pausedScripts.
		boolean running = true;
		
		Object returnObj = null; // 脚本暂停时的返回对象

		// pc is a field, so nested invoke calls save and restore it. A negative start means there
		// is no code to run.
		pc = start;
		if (pc < 0) {
			return;
		}

		while (running) {
			// Any throwable, such as a bad cast or a stack underflow, ends the script at once, and
			// nothing is saved for resumption.
			try {
				switch (code[pc++]) {
				case 0: // 结束
					running = false;
					break;
				case 1: // 弹栈
					sp--;
					break;
				// Opcodes 2, 3, 25 and 26 test the top value without popping it. Offsets count
				// from the byte after the operand.
				case 2: { // 栈顶为真则跳转 (1字节偏移)
					byte offset = code[pc++];
					if (isTruthy(stack[sp - 1])) {
						pc += offset;
					}
					break;
				}
				case 3: { // 栈顶为假则跳转 (1字节偏移)
					byte offset = code[pc++];
					if (!isTruthy(stack[sp - 1])) {
						pc += offset;
					}
					break;
				}
				// Tests whether b is in c. Vectors use compareValues, and byte strings are decoded
				// and searched as substrings. Any other container counts as not containing b.
				case 4: { // 不包含
					Object c = stack[--sp];
					Object b = stack[--sp];
					int absent = 1;
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						for (int i = 0; i < tempList.size(); i++) {
							if (compareValues(tempList.elementAt(i), b) == 0) {
								absent = 0;
								break;
							}
						}
					} else if (c instanceof byte[]
							&& bytesToString(c).indexOf(bytesToString(b)) != -1) {
						absent = 0;
					}
					stack[sp++] = new Integer(absent);
					break;
				}
				case 5: { // 包含
					Object c = stack[--sp];
					Object b = stack[--sp];
					int present = 0;
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						for (int i = 0; i < tempList.size(); i++) {
							if (compareValues(tempList.elementAt(i), b) == 0) {
								present = 1;
								break;
							}
						}
					} else if (c instanceof byte[]
							&& bytesToString(c).indexOf(bytesToString(b)) != -1) {
						present = 1;
					}
					stack[sp++] = new Integer(present);
					break;
				}
				case 6: { // 取负
					int j = -((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(j);
					break;
				}
				case 7: { // 逻辑非
					int j = isTruthy(stack[--sp]) ? 0 : 1;
					stack[sp++] = new Integer(j);
					break;
				}
				// A non-Integer on top swaps the operands, so list * n and n * list both repeat:
				// [1, 2] * 2 gives [1, 2, 1, 2].
				case 8: { // 乘法, 也用于重复数组和字符串
					Object c = stack[--sp];
					Object b = stack[--sp];
					if (!(c instanceof Integer)) {
						Object swap = c;
						c = b;
						b = swap;
					}
					int k = ((Integer) c).intValue();
					Object a;
					if (b instanceof Integer) {
						a = new Integer(((Integer) b).intValue() * k);
					} else if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						Vector tempList2 = new Vector();
						for (int j = 0; j < k; j++) {
							for (int i = 0; i < tempList.size(); i++) {
								tempList2.addElement(tempList.elementAt(i));
							}
						}
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						byte[] texts = new byte[str1.length * k];
						for (int j = 0; j < k; j++) {
							System.arraycopy(str1, 0, texts, j * str1.length, str1.length);
						}
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				// Truncating division. A zero divisor throws and ends the script.
				case 9: { // 除法
					int divisor = ((Integer) stack[--sp]).intValue();
					int dividend = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(dividend / divisor);
					break;
				}
				// With a byte-string left operand this formats: %d writes a decimal integer, %s
				// copies a byte string, %% writes %, and any other letter after % writes nothing.
				// A Vector right operand supplies the values in order, so "%d/%d" with [3, 5]
				// gives "3/5".
				case 10: { // 取模, 或按 %d %s %% 格式化字符串
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object a;
					if (c instanceof Integer) {
						a = new Integer(((Integer) c).intValue() % ((Integer) b).intValue());
					} else if (c instanceof byte[]) {
						byte[] format = (byte[]) c;
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						Object[] at; // arguments array
						if (!(b instanceof Vector)) {
							at = new Object[] { b };
						} else {
							Vector tempList = (Vector) b;
							at = new Object[tempList.size()];
							for (int i = 0; i < tempList.size(); i++) {
								at[i] = tempList.elementAt(i);
							}
						}
						int index = 0; // arguments array index
						for (int i = 0; i < format.length; i++) {
							if (format[i] == '%') {
								i++;
								if (format[i] == '%') {
									baos.write('%');
								} else if (format[i] == 'd' || format[i] == 'D') {
									byte[] digits = String.valueOf(
											((Integer) at[index++]).intValue()).getBytes();
									try {
										baos.write(digits);
									} catch (IOException e) {
									}
								} else if (format[i] == 's' || format[i] == 'S') {
									try {
										baos.write((byte[]) at[index++]);
									} catch (IOException e) {
									}
								}
							} else {
								baos.write(format[i]);
							}
						}
						baos.close();
						a = baos.toByteArray();
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				// The top operand picks the kind of addition, and the lower operand comes first,
				// so "ab" + "c" gives "abc".
				case 11: { // 加法, 也用于连接数组和字符串
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object a;
					if (b instanceof Integer) {
						a = new Integer(((Integer) b).intValue() + ((Integer) c).intValue());
					} else if (b instanceof Vector) {
						Vector left = (Vector) c;
						Vector right = (Vector) b;
						Vector joined = new Vector();
						for (int i = 0; i < left.size(); i++)
							joined.addElement(left.elementAt(i));
						for (int i = 0; i < right.size(); i++)
							joined.addElement(right.elementAt(i));
						a = joined;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						byte[] str2 = (byte[]) c;
						byte[] texts = new byte[str1.length + str2.length];
						System.arraycopy(str2, 0, texts, 0, str2.length);
						System.arraycopy(str1, 0, texts, str2.length, str1.length);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				case 12: { // 减法
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c - b);
					break;
				}
				// A negative index counts from the end once, so -1 is the last element. A byte
				// string yields a one-byte string.
				case 13: { // 下标取值
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object a;
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += tempList.size();
						}
						a = tempList.elementAt(index);
					} else if (c instanceof byte[]) {
						byte[] str1 = (byte[]) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += str1.length;
						}
						a = new byte[] { str1[index] };
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				case 14: { // 左移
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c << b);
					break;
				}
				case 15: { // 右移
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c >> b);
					break;
				}
				case 16: { // 按位与
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c & b);
					break;
				}
				case 17: { // 按位或
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c | b);
					break;
				}
				case 18: { // 按位异或
					int b = ((Integer) stack[--sp]).intValue();
					int c = ((Integer) stack[--sp]).intValue();
					stack[sp++] = new Integer(c ^ b);
					break;
				}
				// Shallow copy. Any other kind pushes nothing, so the stack shrinks by one.
				case 19: { // 复制数组或字符串
					Object b = stack[--sp];
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						Vector tempList2 = new Vector();
						for (int i = 0; i < tempList.size(); i++) {
							tempList2.addElement(tempList.elementAt(i));
						}
						stack[sp++] = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						byte[] texts = new byte[str1.length];
						System.arraycopy(str1, 0, texts, 0, str1.length);
						stack[sp++] = texts;
					}
					break;
				}
				// Opcodes 20 to 22 slice, and each negative bound counts from the end once. [1, 2,
				// 3][1:] gives [2, 3].
				case 20: { // 切片 [mid:]
					int mid = ((Integer) stack[--sp]).intValue();
					Object b = stack[--sp];
					Object a;
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						if (mid < 0) {
							mid += tempList.size();
						}
						Vector tempList2 = new Vector();
						for (int i = mid; i < tempList.size(); i++)
							tempList2.addElement(tempList.elementAt(i));
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						if (mid < 0) {
							mid += str1.length;
						}
						byte[] texts = new byte[str1.length - mid];
						System.arraycopy(str1, mid, texts, 0, texts.length);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				case 21: { // 切片 [:upper]
					int upper = ((Integer) stack[--sp]).intValue();
					Object b = stack[--sp];
					Object a;
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						if (upper < 0) {
							upper += tempList.size();
						}
						Vector tempList2 = new Vector();
						for (int i = 0; i < upper; i++)
							tempList2.addElement(tempList.elementAt(i));
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						if (upper < 0) {
							upper += str1.length;
						}
						byte[] texts = new byte[upper];
						System.arraycopy(str1, 0, texts, 0, upper);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				case 22: { // 切片 [x:y]
					int y = ((Integer) stack[--sp]).intValue();
					int x = ((Integer) stack[--sp]).intValue();
					Object b = stack[--sp];
					Object a;
					if (b instanceof Vector) {
						Vector tempList = (Vector) b;
						if (x < 0) {
							x += tempList.size();
						}
						if (y < 0) {
							y += tempList.size();
						}
						Vector tempList2 = new Vector();
						for (int i = x; i < y; i++)
							tempList2.addElement(tempList.elementAt(i));
						a = tempList2;
					} else if (b instanceof byte[]) {
						byte[] str1 = (byte[]) b;
						if (x < 0) {
							x += str1.length;
						}
						if (y < 0) {
							y += str1.length;
						}
						byte[] texts = new byte[y - x];
						System.arraycopy(str1, x, texts, 0, y - x);
						a = texts;
					} else {
						a = null;
					}
					stack[sp++] = a;
					break;
				}
				// sp of 1 or less means the outermost frame: its top value becomes result and the
				// run ends. Otherwise the return value sits above the return address and caller
				// locals pushed by opcode 47.
				case 24: { // 函数返回
					if (sp <= 1) {
						result = stack[sp - 1];
						running = false;
						break;
					}
					Object b = stack[--sp];
					int[] n = (int[]) stack[--sp];
					Vector callerLocals = (Vector) stack[--sp];
					stack[sp++] = b;
					pc = n[0];
					locals = callerLocals;
					break;
				}
				case 25: { // 栈顶为真则跳转 (2字节偏移)
					int offset = readShort();
					if (isTruthy(stack[sp - 1])) {
						pc += offset;
					}
					break;
				}
				case 26: { // 栈顶为假则跳转 (2字节偏移)
					int offset = readShort();
					if (!isTruthy(stack[sp - 1])) {
						pc += offset;
					}
					break;
				}
				// Negative indices address locals as -index - 1, so -1 is local 0 and -2 is local
				// 1. Non-negative indices address globals. Storing past the end grows the
				// vector, padding it with nulls.
				case 27: { // 保存变量 (2字节索引), 负数为局部变量
					int index = readShort();
					if (index < 0) {
						index = -index - 1;
						if (index > locals.size() - 1) {
							locals.setSize(index + 1);
						}
						locals.setElementAt(stack[--sp], index);
					} else {
						if (index > globals.size() - 1) {
							globals.setSize(index + 1);
						}
						globals.setElementAt(stack[--sp], index);
					}
					break;
				}
				// Clears without growing the list. Out-of-range indices are ignored.
				case 28: { // 清空变量 (2字节索引)
					int index = readShort();
					if (index < 0) {
						index = -index - 1;
						if (index < locals.size()) {
							locals.setElementAt(null, index);
						}
					} else {
						if (index < globals.size()) {
							globals.setElementAt(null, index);
						}
					}
					break;
				}
				// Pushes the first argc elements of a Vector. Any other value is simply dropped.
				case 29: { // 展开数组到栈上
					Object b = stack[--sp];
					int argc = readShort();
					if (b instanceof Vector) {
						Vector array = (Vector) b;
						if (sp - 1 + argc >= stack.length) { // increase stack size
							Object[] grown = new Object[sp + argc + 20];
							System.arraycopy(stack, 0, grown, 0, sp);
							stack = grown;
						}
						for (int i = 0; i < argc; i++) {
							stack[sp++] = array.elementAt(i);
						}
					}
					break;
				}
				// The stack grows 20 slots at a time, copying only up to sp.
				case 31: // 压入4字节整数
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = new Integer(readInt());
					break;
				// Out-of-range indices read as null.
				case 32: { // 读取变量 (2字节索引), 负数为局部变量
					int index = readShort();
					Object b;
					if (index < 0) {
						index = -index - 1;
						if (index < locals.size()) {
							b = locals.elementAt(index);
						} else {
							b = null;
						}
					} else if (index < globals.size()) {
						b = globals.elementAt(index);
					} else {
						b = null;
					}
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = b;
					break;
				}
				// The top count values become a Vector in push order.
				case 33: { // 由栈顶元素组成数组
					int count = readShort();
					Vector tempList2 = new Vector();
					for (int i = sp - count; i < sp; i++)
						tempList2.addElement(stack[i]);
					sp -= count;
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = tempList2;
					break;
				}
				// The string bytes sit inline after the length, and pc skips over them.
				case 34: { // 压入字符串
					int length = readShort();
					byte[] a = new byte[length];
					System.arraycopy(code, pc, a, 0, length);
					pc += length;
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = a;
					break;
				}
				case 35: { // 无条件跳转 (2字节偏移)
					int offset = readShort();
					pc += offset;
					break;
				}
				// Opcodes 36, 37, 49 and 50 pop the value first, then branch on it.
				case 36: { // 弹栈, 为真则跳转 (2字节偏移)
					int offset = readShort();
					sp--;
					if (isTruthy(stack[sp])) {
						pc += offset;
					}
					break;
				}
				case 37: { // 弹栈, 为假则跳转 (2字节偏移)
					int offset = readShort();
					sp--;
					if (!isTruthy(stack[sp])) {
						pc += offset;
					}
					break;
				}
				case 38: { // 无条件跳转 (1字节偏移)
					byte offset = code[pc++];
					pc += offset;
					break;
				}
				case 39: // 压入2字节整数
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = new Integer(readShort());
					break;
				// The left operand is the deeper one. Each comparison pushes 1 or 0.
				case 40: { // <
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j < 0 ? 1 : 0);
					break;
				}
				case 41: { // >
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j > 0 ? 1 : 0);
					break;
				}
				case 42: { // <=
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j <= 0 ? 1 : 0);
					break;
				}
				case 43: { // >=
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j >= 0 ? 1 : 0);
					break;
				}
				case 44: { // ==
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j == 0 ? 1 : 0);
					break;
				}
				case 45: { // !=
					int j = compareValues(stack[sp - 2], stack[sp - 1]);
					sp -= 2;
					stack[sp++] = new Integer(j != 0 ? 1 : 0);
					break;
				}
				// The builtin number and a signed argument count follow the opcode. A negative
				// count -k-1 means k fixed arguments plus the elements of a Vector on top, so -3
				// with a 4-element Vector gives 2 + 4 = 6 arguments.
				case 46: { // 调用内建函数
					byte opCode = code[pc++];
					int argc = code[pc++];
					if (argc < 0) {
						// 最后一个参数为数组时展开
						sp--;
						Object packed = stack[sp];
						if (packed instanceof Vector) {
							Vector array = (Vector) packed;
							if (sp - 1 + array.size() >= stack.length) { // increase stack size
								Object[] grown = new Object[sp + array.size() + 20];
								System.arraycopy(stack, 0, grown, 0, sp);
								stack = grown;
							}
							for (int i = 0; i < array.size(); i++) {
								stack[sp++] = array.elementAt(i);
							}
							argc = -argc - 1 + array.size();
						}
					}

					// Arguments are copied off the stack in push order.
					Object[] args = new Object[argc];
					System.arraycopy(stack, sp - argc, args, 0, argc);
					sp -= argc;

					Object a = null; // return object

					switch (opCode) {
					// With an argument n, the result lies in 0..n-1.
					case 1: // 随机数
						a = new Integer(argc == 0 ? random.nextInt()
								: Math.abs(random.nextInt()) % ((Integer) args[0]).intValue());
						break;
					case 2: // 绝对值
						a = new Integer(Math.abs(((Integer) args[0]).intValue()));
						break;
					// One argument n gives 0..n-1. Otherwise the arguments are from, to and an
					// optional step, giving a half-open range. A step of 0 gives an empty list.
					case 5: { // range
						if (argc == 1) {
							int count = ((Integer) args[0]).intValue();
							Vector tempList2 = new Vector();
							for (int i5 = 0; i5 < count; i5++)
								tempList2.addElement(new Integer(i5));
							a = tempList2;
							break;
						}
						int step = 1;
						if (argc >= 3)
							step = ((Integer) args[2]).intValue();
						int from = ((Integer) args[0]).intValue();
						int to = ((Integer) args[1]).intValue();
						Vector tempList2 = new Vector();
						for (int k = from; (step > 0 && k < to) || (step < 0 && k > to); k += step) {
							tempList2.addElement(new Integer(k));
						}
						a = tempList2;
						break;
					}
					// Any other kind pushes null.
					case 10: // size
						if (args[0] instanceof Vector) {
							a = new Integer(((Vector) args[0]).size());
						} else if (args[0] instanceof byte[]) {
							a = new Integer(((byte[]) args[0]).length);
						} else if (args[0] instanceof int[]) {
							a = new Integer(((int[]) args[0]).length);
						}
						break;
					// Sums several arguments, or the elements of a single Vector. Anything else
					// sums to 0.
					case 15: { // sum
						int j;
						if (argc > 1) {
							j = 0;
							for (int i5 = 0; i5 < argc; i5++)
								j += ((Integer) args[i5]).intValue();
						} else if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							j = 0;
							for (int i5 = 0; i5 < array.size(); i5++)
								j += ((Integer) array.elementAt(i5)).intValue();
						} else {
							j = 0;
						}
						a = new Integer(j);
						break;
					}
					// Adds in place, and the pushed result is null.
					case 16: // append
						if (args[0] instanceof Vector)
							((Vector) args[0]).addElement(args[1]);
						break;
					// Removes and returns the element at the given index, the last one by default.
					case 17: // pop
						if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							int i = (argc == 2 ? ((Integer) args[1]).intValue() : -1);
							if (i < 0)
								i += array.size();
							a = array.elementAt(i);
							array.removeElementAt(i);
						}
						break;
					// First position of args[1] between an optional start and end, or -1 when
					// absent.
					case 20: // index
						if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							int x = (argc > 2 ? ((Integer) args[2]).intValue() : 0);
							if (x < 0)
								x += array.size();
							int y = (argc > 3 ? ((Integer) args[3]).intValue() : array.size());
							if (y < 0)
								y += array.size();
							int i = -1;
							for (; x < y; x++) {
								if (compareValues(args[1], array.elementAt(x)) == 0) {
									i = x;
									break;
								}
							}
							a = new Integer(i);
						}
						break;
					// For byte strings this counts the bytes equal to the first byte of args[1].
					case 22: // count
						if (args[0] instanceof Vector) {
							Vector array = (Vector) args[0];
							int i = 0;
							for (int i5 = 0; i5 < array.size(); i5++) {
								if (compareValues(args[1], array.elementAt(i5)) == 0) {
									i++;
								}
							}
							a = new Integer(i);
						} else if (args[0] instanceof byte[]) {
							byte[] str1 = (byte[]) args[0];
							byte[] str2 = (byte[]) args[1];
							int i = 0;
							for (int i5 = 0; i5 < str1.length; i5++) {
								if (str1[i5] == str2[0]) {
									i++;
								}
							}
							a = new Integer(i);
						}
						break;
					// Takes twelve integer arguments. The new actor joins actors in drawing order
					// right away.
					case 38: // 新建精灵
						a = new Actor(this, ((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue(),
								((Integer) args[3]).intValue(),
								((Integer) args[4]).intValue(),
								((Integer) args[5]).intValue(),
								((Integer) args[6]).intValue(),
								((Integer) args[7]).intValue(),
								((Integer) args[8]).intValue(),
								((Integer) args[9]).intValue(),
								((Integer) args[10]).intValue(),
								((Integer) args[11]).intValue());
						addSprite((Actor) a);
						break;
					// Fourteen values in a fixed order; indices 8 and 9 hold posX and posY.
					case 39: { // 精灵属性列表
						Actor item = (Actor) args[0];
						Vector array = new Vector();
						array.addElement(new Integer(item.animIndex));
						array.addElement(new Integer(item.layer));
						array.addElement(new Integer(item.width));
						array.addElement(new Integer(item.height));
						array.addElement(new Integer(item.role));
						array.addElement(new Integer(item.moveMode));
						array.addElement(new Integer(item.speed));
						array.addElement(new Integer(item.hp));
						array.addElement(new Integer(item.posX));
						array.addElement(new Integer(item.posY));
						array.addElement(new Integer(item.direction));
						array.addElement(new Integer(item.pose));
						array.addElement(new Integer(item.frameSet));
						array.addElement(new Integer(item.priority));
						a = array;
						break;
					}
					case 40:
						a = new Integer(((Actor) args[0]).hp);
						break;
					case 41:
						((Actor) args[0]).hp = ((Integer) args[1]).intValue();
						break;
					case 42:
						((Actor) args[0]).eventId = ((Integer) args[1]).intValue();
						break;
					case 45:
						((Actor) args[0]).noCollision = (((Integer) args[1]).intValue() == 1);
						break;
					case 46: { // 设置路径点
						Actor item = (Actor) args[0];
						item.pathPoints = new int[argc - 1];
						for (int i5 = 0; i5 < (argc - 1); i5++) {
							item.pathPoints[i5] = ((Integer) args[i5 + 1]).intValue();
						}
						break;
					}
					// Builtin 47 hands out the live counters vector, so script changes to it
					// change the game's counters. Builtin 48 replaces the vector.
					case 47:
						a = counters;
						break;
					case 48:
						counters = (Vector) args[0];
						break;
					// If x and y are both -1, the position is kept and only the direction may
					// change. A carried actor moves by the same delta, so the pair keeps its
					// offset.
					case 49: { // 设置精灵位置和方向
						Actor item = (Actor) args[0];
						int x = ((Integer) args[1]).intValue();
						int y = ((Integer) args[2]).intValue();
						if (x != -1 || y != -1) {
							if (item.carried != null) {
								item.carried.posX += x - item.posX;
								item.carried.posY += y - item.posY;
							}
							item.posX = x;
							item.posY = y;
							item.idle();
						}
						if (argc > 3) {
							item.direction = ((Integer) args[3]).intValue();
						}
						bufferDirty = true;
						break;
					}
					case 50:
						((Actor) args[0]).moveTo(((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue());
						break;
					case 51:
						((Actor) args[0]).idle();
						break;
					case 52:
						((Actor) args[0]).followPath();
						break;
					case 53: {
						Actor item = (Actor) args[0];
						item.moveMode = ((Integer) args[1]).intValue();
						item.speed = ((Integer) args[2]).intValue();
						item.followPath();
						break;
					}
					case 54: {
						Actor item = (Actor) args[0];
						item.pose = ((Integer) args[1]).intValue();
						item.frameSet = ((Integer) args[2]).intValue();
						break;
					}
					// Runs entries 7 and 6 from inside the current script. With two arguments the
					// target is null.
					case 55:
						performAction((Actor) args[0], ((Integer) args[1]).intValue(),
								argc == 2 ? null : (Actor) args[2]);
						break;
					case 56:
						((Actor) args[0]).priority = ((Integer) args[1]).intValue();
						break;
					case 60:
						removeSprite((Actor) args[0]);
						break;
					// Old members lose inParty before the new list is set, so members kept in the
					// new party end up inParty again. With partyMode 1 every member gets priority 1;
					// otherwise only the first does. Events 5 then 4 fire only when the mode or
					// the first member changes, with the new mode, new first member, old mode and
					// old first member as arguments.
					case 61: { // 设置队伍
						int i0 = partyMode;
						if (party != null && party.length > 0) {
							for (int i5 = 0; i5 < party.length; i5++)
								party[i5].inParty = false;
						}
						Actor item;
						if (party != null && party.length > 0) {
							item = party[0];
						} else {
							item = null;
						}
						partyMode = ((Integer) args[0]).intValue();
						party = new Actor[argc - 1];
						for (int i5 = 0; i5 < argc - 1; i5++)
							party[i5] = (Actor) args[i5 + 1];
						for (int i5 = 0; i5 < argc - 1; i5++) {
							party[i5].priority = (i5 != 0 && partyMode != 1 ? 0 : 1);
							party[i5].inParty = true;
						}
						Actor item2 = (party.length > 0 ? party[0] : null);
						if (partyMode != i0 || item != item2) {
							Object[] eventArgs = new Object[4];
							eventArgs[0] = new Integer(partyMode);
							eventArgs[1] = (party.length > 0 ? party[0] : null);
							eventArgs[2] = new Integer(i0);
							eventArgs[3] = item;
							invoke(5, eventArgs);
							invoke(4, eventArgs);
						}
						// The head marker shows for the next three tile changes.
						if (partyMode == 1)
							markerTicks = 3;
						bufferDirty = true;
						break;
					}
					// Pushes an Object[] of the mode followed by the members; isTruthy treats it
					// as true.
					case 62: { // 获取队伍
						Object[] members = new Object[party.length + 1];
						members[0] = new Integer(partyMode);
						for (int i5 = 0; i5 < party.length; i5++)
							members[i5 + 1] = party[i5];
						a = members;
						break;
					}
					// Builtin 63 queues a portrait id and a text; builtin 64 queues plain text.
					case 63:
						messages.addElement(args[0]);
						messages.addElement(bytesToString(args[1]));
						break;
					case 64:
						messages.addElement(bytesToString(args[0]));
						break;
					// Centres on the given point and clamps to 0..mapWidth * 16 - viewWidth. The
					// lower clamp runs last, so 0 wins when the map is narrower than the view. For
					// example, with viewWidth 176, mapWidth 20 and x 300, 300 - 88 = 212 is
					// clamped to 320 - 176 = 144. A nonzero panSpeed stores a target instead of moving
					// the camera.
					case 65: { // 移动镜头
						int x = ((Integer) args[0]).intValue() - viewWidth / 2;
						int y = ((Integer) args[1]).intValue() - viewHeight / 2;
						if (x > mapWidth * 16 - viewWidth)
							x = mapWidth * 16 - viewWidth;
						if (x < 0)
							x = 0;
						if (y > mapHeight * 16 - viewHeight)
							y = mapHeight * 16 - viewHeight;
						if (y < 0)
							y = 0;
						int i = ((Integer) args[2]).intValue();
						if (i == 0) {
							cameraX = x;
							cameraY = y;
							// The camera is clamped again against the same bounds.
							if (cameraX > mapWidth * 16 - viewWidth)
								cameraX = mapWidth * 16 - viewWidth;
							if (cameraX < 0)
								cameraX = 0;
							if (cameraY > mapHeight * 16 - viewHeight)
								cameraY = mapHeight * 16 - viewHeight;
							if (cameraY < 0)
								cameraY = 0;
						} else {
							targetX = x;
							targetY = y;
							panSpeed = i;
						}
						break;
					}
					// Attaching adds getSpriteHeight(item) to the carried actor's posY and links the item
					// as its carrier. Detaching undoes that shift, moves carrier to lastCarrier and keeps
					// the old carried actor in lastCarried. A null second argument detaches.
					case 66: { // 挂接或解除挂接
						Actor item = (Actor) args[0];
						Actor item2 = (Actor) args[1];
						if (item2 == null) {
							if (item.carried != null) {
								item.carried.posY -= getSpriteHeight(item);
								item.carried.lastCarrier = item.carried.carrier;
								item.carried.carrier = null;
								item.lastCarried = item.carried;
								item.carried = null;
							}
						} else {
							item.carried = item2;
							item2.posY += getSpriteHeight(item);
							item2.carrier = item;
						}
						break;
					}
					// Requires a carried actor; with none the access throws and the script ends.
					case 67: { // 解除挂接
						Actor item = (Actor) args[0];
						item.carried.posY -= getSpriteHeight(item);
						item.carried.lastCarrier = item.carried.carrier;
						item.carried.carrier = null;
						item.lastCarried = item.carried;
						item.carried = null;
						break;
					}
					// The actor approaches with an offset of args[2] pixels along its facing. The
					// speed argument is optional and defaults to the actor's own speed.
					case 68: {
						Actor item = (Actor) args[0];
						int i0 = ((Integer) args[2]).intValue();
						item.approach(((Integer) args[1]).intValue(),
								dirX[item.direction] * i0, dirY[item.direction] * i0,
								(argc == 3 ? item.speed : ((Integer) args[3]).intValue()));
						break;
					}
					// For an actor, the point args[1] pixels ahead along its facing. Otherwise the
					// point from x and y along direction args[2], one step by default.
					case 69: { // 沿方向前进若干格后的位置
						if (args[0] instanceof Actor) {
							Actor item = (Actor) args[0];
							int i0 = ((Integer) args[1]).intValue();
							Vector tempList2 = new Vector();
							tempList2.addElement(new Integer(item.posX + dirX[item.direction] * i0));
							tempList2.addElement(new Integer(item.posY + dirY[item.direction] * i0));
							a = tempList2;
							break;
						}
						int x = ((Integer) args[0]).intValue();
						int y = ((Integer) args[1]).intValue();
						int i = ((Integer) args[2]).intValue();
						int i0 = (argc > 3 ? ((Integer) args[3]).intValue() : 1);
						Vector tempList2 = new Vector();
						tempList2.addElement(new Integer(x + dirX[i] * i0));
						tempList2.addElement(new Integer(y + dirY[i] * i0));
						a = tempList2;
						break;
					}
					// Pushes 1 or 0: for an actor, whether it fits at x, y; otherwise, whether a
					// bare box fits, with no self to skip.
					case 70: // 能否放置
						if (args[0] instanceof Actor) {
							Actor item = (Actor) args[0];
							a = new Integer(canPlace(((Integer) args[1]).intValue(),
									((Integer) args[2]).intValue(),
									item.width, item.height, item) ? 1 : 0);
							break;
						}
						a = new Integer(canPlace(((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue(),
								((Integer) args[3]).intValue(), null) ? 1 : 0);
						break;
					// Pushes the end point of the free run along the given direction as [x, y].
					case 71: {
						Actor item = (Actor) args[0];
						int i = ((Integer) args[1]).intValue();
						int i0 = freeDistance(item, i, ((Integer) args[2]).intValue());
						Vector tempList2 = new Vector();
						tempList2.addElement(new Integer(item.posX + dirX[i] * i0));
						tempList2.addElement(new Integer(item.posY + dirY[i] * i0));
						a = tempList2;
						break;
					}
					// Uses the actor's current facing.
					case 72: {
						Actor item = (Actor) args[0];
						a = new Integer(countPushSteps(item, item.direction,
								((Integer) args[1]).intValue()));
						break;
					}
					case 73: {
						// The same array is both returned and kept in timers.
						int[] slot = new int[] { ((Integer) args[0]).intValue() };
						a = slot;
						timers.addElement(slot);
						break;
					}
					case 74:
						a = new Integer(((Actor) args[0]).animIndex);
						break;
					case 75:
						a = new Integer(((Actor) args[0]).role);
						break;
					case 76:
						a = ((Actor) args[0]).carrier;
						break;
					case 77:
						a = ((Actor) args[0]).carried;
						break;
					case 78: {
						Actor item = (Actor) args[0];
						item.fleeFrom(((Integer) args[1]).intValue(),
								((Integer) args[2]).intValue(),
								(argc == 3 ? item.speed : ((Integer) args[3]).intValue()));
						break;
					}
					// An Integer token waits that many ticks, -1 (no argument) waits until no
					// message shows, and an Actor token waits for that actor. A null token stores
					// no record, so the script simply ends.
					case 79: // 暂停脚本
						result = null;
						running = false;
						if (argc == 0) {
							returnObj = new Integer(-1);
							break;
						}
						returnObj = args[0];
						break;
					case 80:
						addCounter(((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue());
						break;
					case 81:
						removeCounter(((Integer) args[0]).intValue(),
								((Integer) args[1]).intValue());
						break;
					case 82:
						a = new Integer(getCounter(((Integer) args[0]).intValue()));
						break;
					case 83:
						a = new Integer(((Actor) args[0]).eventId);
						break;
					// Builtins 84 and 85 are used in pairs around scripted sequences.
					case 84:
						busyCount++;
						break;
					case 85:
						busyCount--;
						if (busyCount == 0)
							for (int i5 = 0; i5 < keyPresses.length; i5++)
								keyPresses[i5] = false;
						break;
					// For an actor, pushes its active flag. For a byte string, pushes 1 when a
					// task with that key exists.
					case 86:
						if (args[0] instanceof Actor) {
							a = new Integer(((Actor) args[0]).active ? 1 : 0);
							break;
						}
						// For a byte string this looks up a task key in quests. The result stays
						// null when the key is absent, not 0.
						if (args[0] instanceof byte[]) {
							for (int ii = 0; ii < quests.size(); ii += 5) {
								if (bytesToString(args[0]).equals(quests.elementAt(ii))) {
									a = new Integer(1);
									break;
								}
							}
						}
						break;
					// An actor's light radius is given in tens of pixels. A bare number sets the
					// global brightness.
					case 87:
						if (args[0] instanceof Actor) {
							((Actor) args[0]).lightRadius = ((Integer) args[1]).intValue() * 10;
							break;
						}
						brightness = ((Integer) args[0]).intValue();
						break;
					case 88: {
						Actor item = (Actor) args[0];
						item.setFrameSet(((Integer) args[1]).intValue());
						if (item.active)
							preloadFrameSet(item.animIndex);
						break;
					}
					case 89:
						a = ((Actor) args[0]).lastCarried;
						break;
					case 90:
						a = ((Actor) args[0]).lastCarrier;
						break;
					case 91:
						((Actor) args[0]).blinkTicks = ((Integer) args[1]).intValue();
						break;
					// With no distance the walk covers no steps and fires nothing.
					case 92: {
						Actor item = (Actor) args[0];
						int i = 0;
						if (argc >= 2)
							i = ((Integer) args[1]).intValue();
						triggerTargets(item.posX, item.posY, item.direction, i, item);
						break;
					}
					// Queues a restart of the current level.
					case 93:
						pendingScreen = -2;
						break;
					// No argument queues the next level. -10 goes back to the title with progress
					// cleared.
					case 94:
						if (argc == 0)
							pendingScreen = screenState + 1;
						else
							pendingScreen = ((Integer) args[0]).intValue();
						if (pendingScreen == -10) { // 重新开始: 清空任务和计数
							pendingScreen = 0;
							quests.removeAllElements();
							counters.removeAllElements();
							collectedCount = 0;
						}
						break;
					// Off-map cells read as -1.
					case 95: { // 读取地图块
						int x = ((Integer) args[0]).intValue();
						int y = ((Integer) args[1]).intValue();
						if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
							a = new Integer(mapTiles[x + y * mapWidth]);
							break;
						}
						a = new Integer(-1);
						break;
					}
					// The wall flag follows the new tile and the background is rebuilt. regionIds
					// keeps its old labels.
					case 96: { // 设置地图块
						int x = ((Integer) args[0]).intValue();
						int y = ((Integer) args[1]).intValue();
						int x1 = ((Integer) args[2]).intValue();
						if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
							tileSheet.preloadImages(x1);
							int i = x + y * mapWidth;
							mapTiles[i] = x1;
							blockedCells[i] = 0;
							for (int i5 = 0; i5 < blockedTileIds.length; i5++) {
								if (blockedTileIds[i5] == mapTiles[i]) {
									blockedCells[i] = 1;
									break;
								}
							}
							bufferDirty = true;
						}
						break;
					}
					case 97:
						preloadFrameSet(((Integer) args[0]).intValue());
						break;
					// Queues the text, then the choices as a String[], and pauses with the choices
					// as the pause token. highlightIndex starts again at 0.
					case 98: { // 消息框, 暂停脚本等待选择
						messages.addElement(args[0]);
						String[] str1 = new String[argc - 1];
						for (int i5 = 0; i5 < argc - 1; i5++) {
							str1[i5] = bytesToString(args[i5 + 1]);
						}
						messages.addElement(str1);
						result = null;
						running = false;
						returnObj = str1;
						highlightIndex = 0;
						break;
					}
					// Duplicate keys are ignored. A new task stores its title, description, hint,
					// price and status 0, and queues an announcement.
					case 99: { // 新任务
						String key = bytesToString(args[0]);
						for (int j = 0; j < quests.size(); j += 5) {
							if (key.equals(quests.elementAt(j))) {
								key = null;
								break;
							}
						}
						if (key != null) {
							quests.addElement(key);
							quests.addElement(bytesToString(args[1]));
							quests.addElement(bytesToString(args[2]));
							quests.addElement(args[3]);
							quests.addElement(new Integer(0));
							messages.addElement("获得新任务<"
									+ bytesToString(args[0]) + ">!");
						}
						break;
					}
					// Sets the status to 1 and announces it. An unknown key does nothing.
					case 100: { // 任务完成
						String key = bytesToString(args[0]);
						for (int i5 = 0; i5 < quests.size(); i5 += 5) {
							if (key.equals(quests.elementAt(i5))) {
								messages.addElement("任务<"
										+ bytesToString(args[0]) + ">完成!");
								quests.setElementAt(new Integer(1), i5 + 4);
								break;
							}
						}
						break;
					}
					// Pushes the status Integer, or null for an unknown key.
					case 101: { // 任务状态
						String key = bytesToString(args[0]);
						for (int i5 = 0; i5 < quests.size(); i5 += 5) {
							if (key.equals(quests.elementAt(i5))) {
								a = quests.elementAt(i5 + 4);
								break;
							}
						}
						break;
					}
					// frameCount restarts so the stripes grow from zero.
					case 102:
						wipeLevel = ((Integer) args[0]).intValue();
						frameCount = 0;
						break;
					case 103:
						wipeLevel = -((Integer) args[0]).intValue();
						frameCount = 0;
						break;
					// Unknown builtins push null.
					default:
						break;
					}
					// Every builtin pushes one value, null included, so a call used only for its
					// effect leaves a value that the code must pop.
					if (sp + 1 >= stack.length) {
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = a;
					break;
				}
				// The function value sits below its arguments. The arguments become the new
				// locals, and the caller's locals and return address are pushed for opcode 24.
				case 47: { // 调用脚本函数: 保存调用者局部变量和返回地址
					int argc = code[pc++];
					if (argc < 0) {
						// 最后一个参数为数组时展开
						sp--;
						Object packed = stack[sp];
						if (packed instanceof Vector) {
							Vector array = (Vector) packed;
							if (sp - 1 + array.size() >= stack.length) { // increase stack size
								Object[] grown = new Object[sp + array.size() + 20];
								System.arraycopy(stack, 0, grown, 0, sp);
								stack = grown;
							}
							for (int i = 0; i < array.size(); i++) {
								stack[sp++] = array.elementAt(i);
							}
							argc = -argc - 1 + array.size();
						}
					}

					int[] n = (int[]) stack[sp - argc - 1]; // 函数入口地址

					Vector o = locals;
					locals = new Vector();
					for (int i = sp - argc; i < sp; i++)
						locals.addElement(stack[i]);

					sp -= (argc + 1);

					stack[sp++] = o; // store current local variables array
					if (sp + 1 >= stack.length) {
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = new int[] { pc }; // store current pc
					pc = n[0];
					break;
				}
				// Signed byte, -128..127.
				case 48: // 压入1字节整数
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = new Integer(code[pc++]);
					break;
				case 49: { // 弹栈, 为真则跳转 (1字节偏移)
					byte offset = code[pc++];
					sp--;
					if (isTruthy(stack[sp])) {
						pc += offset;
					}
					break;
				}
				case 50: { // 弹栈, 为假则跳转 (1字节偏移)
					byte offset = code[pc++];
					sp--;
					if (!isTruthy(stack[sp])) {
						pc += offset;
					}
					break;
				}
				// The stack holds the value, then the container, then the index on top.
				case 51: { // 下标赋值
					Object b = stack[--sp];
					Object c = stack[--sp];
					Object value = stack[--sp];
					if (c instanceof Vector) {
						Vector tempList = (Vector) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += tempList.size();
						}
						tempList.setElementAt(value, index);
					} else if (c instanceof byte[]) {
						byte[] str1 = (byte[]) c;
						int index = ((Integer) b).intValue();
						if (index < 0) {
							index += str1.length;
						}
						if (value instanceof Integer) {
							str1[index] = (byte) ((Integer) value).intValue();
						} else {
							str1[index] = ((byte[]) value)[0];
						}
					}
					break;
				}
				// Addresses count from the end of the operand, so opcode 52 at 100 with offset 20
				// pushes 123.
				case 52: // 压入地址 (2字节偏移)
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = new int[] { readShort() + pc };
					break;
				case 53: // 压入地址 (1字节偏移)
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = new int[] { code[pc++] + pc };
					break;
				case 54: { // 读取变量 (1字节索引), 负数为局部变量
					// A signed byte reaches locals 0 to 127 and globals 0 to 127. Larger
					// indices need the 2-byte opcodes.
					byte index = code[pc++];
					Object b;
					if (index < 0) {
						int local = -index - 1;
						if (local < locals.size()) {
							b = locals.elementAt(local);
						} else {
							b = null;
						}
					} else if (index < globals.size()) {
						b = globals.elementAt(index);
					} else {
						b = null;
					}
					if (sp + 1 >= stack.length) { // increase stack size
						Object[] grown = new Object[stack.length + 20];
						System.arraycopy(stack, 0, grown, 0, sp);
						stack = grown;
					}
					stack[sp++] = b;
					break;
				}
				case 55: { // 保存变量 (1字节索引)
					byte index = code[pc++];
					if (index < 0) {
						int local = -index - 1;
						if (local > locals.size() - 1) {
							locals.setSize(local + 1);
						}
						locals.setElementAt(stack[--sp], local);
					} else {
						if (index > globals.size() - 1) {
							globals.setSize(index + 1);
						}
						globals.setElementAt(stack[--sp], index);
					}
					break;
				}
				case 56: { // 清空变量 (1字节索引)
					byte index = code[pc++];
					if (index < 0) {
						int local = -index - 1;
						if (local < locals.size()) {
							locals.setElementAt(null, local);
						}
					} else {
						if (index < globals.size()) {
							globals.setElementAt(null, index);
						}
					}
					break;
				}
				// Skips a zero-terminated run of bytes.
				case 57: // 跳过以0结尾的串
					while (code[pc++] != 0) {
					}
					break;
				// Unknown opcodes take one byte and do nothing.
				default:
					break;
				}
			} catch (Throwable e) {
				return;
			}
		}
		// A paused run stores five entries. The tick loop in run matches them by token and hands
		// them back to runScript.
		if (returnObj != null) {
			// 保存现场以便之后继续执行
			pausedScripts.addElement(returnObj);
			pausedScripts.addElement(stack);
			pausedScripts.addElement(locals);
			pausedScripts.addElement(new Integer(sp));
			pausedScripts.addElement(new Integer(pc));
		}
	}
}
