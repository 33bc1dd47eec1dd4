/*
 * Renders every screen of a fixed 176x208 game view from shared state that other code fills in:
 * splash and loading bars, a scrolling message log, the title and in-game menus, a quest list, a
 * counter list, and the tile map with sprites, heads-up display and dialog boxes. paint picks a
 * single screen by testing gameState and the flags dirtyFlag, dirty2, loadProgress, dirty and
 * inStatus in a fixed order, and the first match wins. The menu branch shrinks screenWidth and
 * screenHeight and clips to a panel, so the map drawn after it appears inside that panel. Images
 * are loaded lazily into fields and kept for later frames. Any exception ends the current frame
 * silently.
 */
package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that does its drawing in paint; most fields are records and counters that paint reads
 * and, in a few cases, updates (frame counter, flash timers, cooldown, cached map image).
 */
public class GameCanvas extends Canvas implements Runnable {
    public final Random random;
    private int[] values;
    private Vector dataLists;
    private boolean bufferStale;
    /**
     * Y of the menu's map panel inside the title or in-game menu, set each time the menu is drawn.
     */
    private int panelTop;
    private int panelHeight;
    private int choiceIndex;
    /**
     * Screen size the cached map image was built for; the image is recreated only when the screen
     * grows past it.
     */
    private int cacheHeight;
    private int cacheWidth;
    /**
     * Map-pixel origin of the cached map image, placed 32 pixels up and left of the camera when
     * the cache is built.
     */
    private int cacheY;
    private int cacheX;
    private int pointerTimer;
    /**
     * Frame counter bumped on every non-loading paint; its low bits drive the blinking and bobbing
     * animations.
     */
    private int dragDelta;
    private int selectedRow;
    private int listIndex;
    private int menuCursor;
    private int candidateCount;
    private int candidateIndex;
    private Sprite[] sprites;
    private int[] actorSlotValues;
    /**
     * Index of the first message shown on the message screen.
     */
    private int eventCounter;
    /**
     * Message lines as Strings; a leading '-' marks a highlighted line.
     */
    private Vector messages;
    private boolean dirtyFlag;
    private boolean inStatus;
    private boolean dirty;
    private boolean dirty2;
    private boolean itemPickerOpen;
    private boolean[] flags;
    /**
     * Loading progress; non-zero values make paint show only a progress bar.
     */
    private int loadProgress;
    /**
     * Frames left to show the health hearts and the focus bar; paint counts it down by one per
     * frame.
     */
    private int cooldown;
    private Sprite focusActor;
    private Sprite heldActor;
    private int charWidth;
    private int fontHeight;
    private Font font;
    private boolean debugMode;
    private int listChanged;
    private int busyTimer;
    private int[] extraValues;
    private int[] spareValues;
    /**
     * Row-major tile ids, mapCols per row, where 0 means no tile.
     */
    private int[] tiles;
    private int cameraY;
    private int cameraX;
    private int screenHeight;
    private int screenWidth;
    private int mapRows;
    private int mapCols;
    private int gameState;
    private int bonusScore;
    public Image hoverImage;
    public Image backgroundImage2;
    public SpriteSheet sheet;
    public SpriteSheet actionButton;
    public Image backgroundImage;
    private int currentMode;
    private String[] itemNames;
    private int[] itemIcons;
    private Sprite[] selectedSprites;
    /**
     * Quest records of five elements each: title, description, hint, cost Integer and done flag
     * Integer (1 = done).
     */
    private Vector rawEntries;
    /**
     * Pairs of Integers (type, count); type indexes the name and frame lists in dataLists.
     */
    private Vector effectCounters;
    /**
     * Groups of five elements; the first element of each group is reset to 0 when listChanged is
     * set.
     */
    private Vector inventory;
    /**
     * Front dialog: an Integer portrait index followed by a String or String[], or a single String
     * shown as a centered box.
     */
    private Vector dialogQueue;
    public Vector npcs;
    public Vector activeActors;

    // Draws text with a black shadow and returns its width
    private final int drawOutlinedText(Graphics g, String s, int x, int y, int c) {
        // Shadow goes down first, one pixel up and left, so the colored text drawn next covers its
        // overlap.
        g.setColor(0);
        g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(c);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        // Width is measured with the font field, so it only matches the drawn text if the caller
        // has already set that font on g; callers add it to x to chain text pieces.
        return font.stringWidth(s);
    }

    public void paint(Graphics g) {
        Graphics g2 = g;
        try {
            // Undoes the panel size written near the end of the menu branch, so each frame starts
            // from the full 176x208 view.
            if (this.screenWidth != 176 || this.screenHeight != 208) {
                this.screenWidth = 176;
                this.screenHeight = 208;
            }
            // Negative states are pre-game screens that draw on a cleared background and return
            // before the frame counter advances.
            if (gameState < 0) {
                g2.setColor(16777215);
                g2.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (gameState == -1 || gameState == -2 || gameState == -4) {
                    // A single field holds the splash images and the title image, so an image
                    // loads only while the field is null.
                    if (backgroundImage2 == null) {
                        try {
                            if (gameState == -1) {
                                backgroundImage2 = Image.createImage("/s0.png");
                            } else if (gameState == -4) {
                                backgroundImage2 = Image.createImage("/s.png");
                            } else {
                                backgroundImage2 = Image.createImage("/v.png");
                            }
                        } catch (IOException e) {
                        }
                    }
                    // If loading failed, backgroundImage2 is still null, getWidth throws, and the
                    // outer catch ends the frame.
                    g2.drawImage(backgroundImage2, (this.screenWidth - backgroundImage2.getWidth()) / 2, (this.screenHeight - backgroundImage2.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                // Loading caption, centered and placed one font height above the bar area.
                String s = "\u6e38\u620f\u8f7d\u5165\u4e2d...";
                g2.setColor(0);
                g2.setFont(font);
                g2.drawString(s, (this.screenWidth - font.stringWidth(s)) / 2, (this.screenHeight - 28) - this.fontHeight, Graphics.TOP | Graphics.LEFT);
                if (hoverImage == null) {
                    try {
                        hoverImage = Image.createImage("/ll.png");
                    } catch (IOException e2) {
                    }
                }
                int x = (this.screenWidth - hoverImage.getWidth()) / 2;
                int y = (this.screenHeight - 5) - hoverImage.getHeight();
                g2.drawImage(hoverImage, x, y, Graphics.TOP | Graphics.LEFT);
                g2.setColor(16121618);
                // The bar has 24 slots and this screen divides by 200, so loadProgress 100 lights
                // 12 slots, each 3 pixels wide on a 5-pixel pitch.
                int w = (this.loadProgress * 24) / 200;
                for (int i = 0; i < w; i++) {
                    g2.fillRect(x + 21 + (i * 5), y + 6, 3, 5);
                }
                return;
            }
            // Only frames after the loading screens advance the animation counter.
            this.dragDelta++;
            // Message log screen: a framed panel with as many lines as fit, starting at
            // eventCounter.
            if (this.dirtyFlag) {
                int left = 7;
                int top = 7;
                int width = this.screenWidth - 16;
                int height = this.screenHeight - 16;
                g2.setColor(3342336);
                g2.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g2.setColor(0);
                g2.drawRect(0, 0, this.screenWidth, this.screenHeight);
                g2.setColor(16777113);
                g2.drawRect(1, 1, this.screenWidth - 2, this.screenHeight - 2);
                g2.setColor(13408563);
                g2.drawRect(2, 2, this.screenWidth - 4, this.screenHeight - 4);
                g2.setStrokeStyle(1);
                g2.setColor(16777113);
                g2.drawRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
                g2.setStrokeStyle(0);
                g2.drawRect(4, 4, this.screenWidth - 8, this.screenHeight - 8);
                g2.setColor(6697728);
                g2.drawRect(5, 5, this.screenWidth - 10, this.screenHeight - 10);
                g2.setFont(font);
                // With fontHeight 13 this is (208-20)/14 = 13 lines, one pixel of spacing per
                // line.
                int lines = (this.screenHeight - 20) / (this.fontHeight + 1);
                int i2 = this.eventCounter;
                // Stops at the end of messages, so a window that runs past the last message draws
                // fewer lines.
                int min = Math.min(this.eventCounter + lines, this.messages.size());
                for (int i3 = i2; i3 < min; i3++) {
                    String s2 = (String) this.messages.elementAt(i3);
                    // A leading '-' is stripped and the line drawn in the highlight color; empty
                    // strings take the normal color.
                    if (s2.length() <= 0 || s2.charAt(0) != '-') {
                        g2.setColor(16777215);
                    } else {
                        s2 = s2.substring(1);
                        g2.setColor(16711680);
                    }
                    g2.drawString(s2, left + 3, top + 2 + ((this.fontHeight + 1) * (i3 - i2)), Graphics.TOP | Graphics.LEFT);
                }
                g2.setColor(16777215);
                // Two crossing lines at the bottom left whose y shifts by dragDelta % 2, bobbing
                // one pixel every other frame.
                g2.drawLine(7, (this.screenHeight - 15) + (this.dragDelta % 2), 15, (this.screenHeight - 7) + (this.dragDelta % 2));
                g2.drawLine(7, (this.screenHeight - 7) + (this.dragDelta % 2), 15, (this.screenHeight - 15) + (this.dragDelta % 2));
                return;
            }
            // State 0 is the title menu and dirty2 is the in-game menu; both draw this frame and
            // then show the map inside a panel.
            if (this.gameState == 0 || this.dirty2) {
                this.panelTop = 66;
                // With fontHeight 13 the panel is 208-13-34-66 = 95 pixels tall, ending above the
                // menu bar.
                this.panelHeight = ((this.screenHeight - this.fontHeight) - 34) - this.panelTop;
                g2.setColor(1342112);
                g2.fillRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
                g2.setColor(0);
                g2.fillRect(0, this.panelTop - 9, this.screenWidth, 9);
                g2.fillRect(0, this.panelTop + this.panelHeight, this.screenWidth, 9);
                // mapCols<<4 is the map width in pixels with 16-pixel tiles, so the dash offset is
                // taken from the camera mod 5 and the dashes scroll with the map.
                int x2 = (((this.mapCols << 4) - this.cameraX) % 5) - 5;
                g2.setColor(16777215);
                while (x2 < this.screenWidth) {
                    g2.fillRect(x2, this.panelTop - 6, 3, 4);
                    g2.fillRect(x2, this.panelTop + 2 + this.panelHeight, 3, 4);
                    x2 += 5;
                }
                g2.setColor(12576831);
                g2.drawLine(0, (this.screenHeight - this.fontHeight) - 21, this.screenWidth, (this.screenHeight - this.fontHeight) - 21);
                g2.drawLine(0, this.screenHeight - 16, this.screenWidth, this.screenHeight - 16);
                g2.setColor(8760278);
                g2.fillRect(0, (this.screenHeight - this.fontHeight) - 20, this.screenWidth, this.fontHeight + 4);
                g2.setColor(1342112);
                // Arrows on both sides of the label move outward by dragDelta % 3, cycling through
                // 0, 1 and 2 pixels.
                int y2 = (this.screenHeight - (this.fontHeight / 2)) - 19;
                g2.fillTriangle(((this.screenWidth / 2) - 50) - (this.dragDelta % 3), y2, ((this.screenWidth / 2) - 46) - (this.dragDelta % 3), y2 - 4, ((this.screenWidth / 2) - 46) - (this.dragDelta % 3), y2 + 4);
                g2.fillTriangle(((this.screenWidth / 2) + 50) + (this.dragDelta % 3), y2, ((this.screenWidth / 2) + 46) + (this.dragDelta % 3), y2 - 4, ((this.screenWidth / 2) + 46) + (this.dragDelta % 3), y2 + 4);
                g2.setFont(font);
                String[] titleMenu = {"\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"};
                String[] gameMenu = {"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u73a9\u672c\u5173", "\u5bdf\u770b\u4efb\u52a1", "\u5bdf\u770b\u7269\u54c1", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u5e2e\u52a9\u8bf4\u660e", "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
                // menuCursor must be within the active array, 4 entries on the title menu and 9 in
                // game; any other value throws and ends the frame.
                String name = this.gameState == 0 ? titleMenu[this.menuCursor] : gameMenu[this.menuCursor];
                int nameColor = 16777215;
                if (this.gameState == 0) {
                    // Entries drawn in the dim color are the second title entry without debugMode,
                    // the fifth in-game entry while inventory or dialog entries exist or busyTimer
                    // is running, and the sixth in-game entry without debugMode.
                    if (this.menuCursor == 1 && !this.debugMode) {
                        nameColor = 3355443;
                    }
                } else if ((this.menuCursor == 4 && (this.inventory.size() > 0 || this.dialogQueue.size() > 0 || this.busyTimer != 0)) || (this.menuCursor == 5 && !this.debugMode)) {
                    nameColor = 3355443;
                }
                int textY = (this.screenHeight - this.fontHeight) - 18;
                // Four copies offset by one pixel in each direction, in the color left from the
                // triangles, form an outline under the final colored label.
                g2.drawString(name, ((this.screenWidth / 2) + 1) - (this.charWidth * 2), textY, Graphics.TOP | Graphics.LEFT);
                g2.drawString(name, ((this.screenWidth / 2) - 1) - (this.charWidth * 2), textY, Graphics.TOP | Graphics.LEFT);
                g2.drawString(name, (this.screenWidth / 2) - (this.charWidth * 2), textY + 1, Graphics.TOP | Graphics.LEFT);
                g2.drawString(name, (this.screenWidth / 2) - (this.charWidth * 2), textY - 1, Graphics.TOP | Graphics.LEFT);
                g2.setColor(nameColor);
                g2.drawString(name, (this.screenWidth / 2) - (this.charWidth * 2), textY, Graphics.TOP | Graphics.LEFT);
                g2.setColor(10053120);
                g2.drawRect(0, 0, this.screenWidth - 1, this.screenHeight - 1);
                g2.drawRect(2, 2, this.screenWidth - 5, this.screenHeight - 5);
                g2.setColor(16777215);
                g2.drawRect(1, 1, this.screenWidth - 3, this.screenHeight - 3);
                // backgroundImage2 stays loaded while this menu is shown and is cleared once the
                // frame shows neither menu.
                if (backgroundImage2 == null) {
                    try {
                        backgroundImage2 = Image.createImage("/ti.png");
                    } catch (IOException e3) {
                    }
                }
                g2.drawImage(backgroundImage2, 5, 7, Graphics.TOP | Graphics.LEFT);
                this.sheet.draw(g2, 12, (this.screenWidth / 2) - 41, this.screenHeight - 11, Graphics.TOP | Graphics.LEFT);
                // From here on drawing goes through the panel origin and clip, and the screen size
                // fields hold the panel size, so the map code below fills only the panel.
                g2.clipRect(3, this.panelTop, this.screenWidth - 6, this.panelHeight);
                g2.translate(3, this.panelTop);
                this.screenHeight = this.panelHeight;
                this.screenWidth -= 4;
            } else if (backgroundImage2 != null) {
                // Releasing the shared image makes the next menu or splash screen load its own
                // image again.
                backgroundImage2 = null;
            }
            // While loading, the panel translation is undone and a progress bar is drawn at a
            // fixed spot instead of the map.
            if (this.loadProgress != 0) {
                if (this.gameState == 0 || this.dirty2) {
                    g2.translate(-3, -this.panelTop);
                    g2.clipRect(0, 0, 176, 208);
                }
                if (this.hoverImage == null) {
                    try {
                        this.hoverImage = Image.createImage("/ll.png");
                    } catch (IOException e4) {
                    }
                }
                // Here progress is divided by 100, so loadProgress 50 lights 12 of the 24 slots.
                int w2 = (this.loadProgress * 24) / 100;
                g2.drawImage(this.hoverImage, 16, 128, Graphics.TOP | Graphics.LEFT);
                g2.setColor(16121618);
                for (int i4 = 0; i4 < w2; i4++) {
                    g2.fillRect(37 + (i4 * 5), 134, 3, 5);
                }
                return;
            } else if (this.dirty) {
                int left2 = 7;
                int top2 = 7;
                int width2 = this.screenWidth - 16;
                int height2 = this.screenHeight - 16;
                int break1 = 60;
                g2.setColor(3342336);
                g2.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g2.setColor(0);
                g2.drawRect(0, 0, this.screenWidth, this.screenHeight);
                g2.setColor(16777113);
                g2.drawRect(1, 1, this.screenWidth - 2, this.screenHeight - 2);
                g2.setColor(13408563);
                g2.drawRect(2, 2, this.screenWidth - 4, this.screenHeight - 4);
                g2.setStrokeStyle(1);
                g2.setColor(16777113);
                g2.drawRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
                g2.setStrokeStyle(0);
                g2.drawRect(4, 4, this.screenWidth - 8, this.screenHeight - 8);
                g2.setColor(6697728);
                g2.drawRect(5, 5, this.screenWidth - 10, this.screenHeight - 10);
                g2.setColor(13408563);
                g2.drawLine(6, 18 + break1, this.screenWidth - 6, 18 + break1);
                g2.drawLine((this.screenWidth / 2) - 1, 18 + break1, (this.screenWidth / 2) - 1, this.screenHeight - 6);
                g2.setColor(16777113);
                g2.drawLine(6, 17 + break1, this.screenWidth - 6, 17 + break1);
                g2.drawLine(this.screenWidth / 2, 18 + break1, this.screenWidth / 2, this.screenHeight - 6);
                // Clamps the selection to the last record; with no records it becomes -1, but the
                // empty branch below never reads it.
                if (this.listIndex >= this.rawEntries.size() / 5) {
                    this.listIndex = (this.rawEntries.size() / 5) - 1;
                }
                if (this.rawEntries.size() > 0) {
                    // Rows per page and characters per wrapped line; with fontHeight 13 and
                    // charWidth 12 that is 4 rows and (88-8)/12 = 6 characters.
                    int lines2 = break1 / this.fontHeight;
                    int chars = ((this.screenWidth / 2) - 8) / this.charWidth;
                    // Start of the page holding the selection; listIndex 6 with 4 rows gives t =
                    // 4, so rows 4 to 7 are drawn.
                    int t = (this.listIndex / lines2) * lines2;
                    g2.setFont(font);
                    for (int i5 = t; i5 < this.rawEntries.size() / 5 && i5 < t + lines2; i5++) {
                        if (i5 == this.listIndex) {
                            g2.setColor(16711680);
                        } else {
                            g2.setColor(16777215);
                        }
                        g2.drawString((String) this.rawEntries.elementAt(i5 * 5), left2 + 3, top2 + 1 + ((i5 - t) * this.fontHeight), Graphics.TOP | Graphics.LEFT);
                        // Record element 4 equal to 1 marks a finished quest and adds a label at
                        // the right edge of its row.
                        if (((Integer) this.rawEntries.elementAt((i5 * 5) + 4)).intValue() == 1) {
                            g2.setColor(16711935);
                            g2.drawString("\u5b8c\u6210", ((left2 + width2) - 4) - (this.charWidth * 2), top2 + 1 + ((i5 - t) * this.fontHeight), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    g2.setColor(16777215);
                    String str = (String) this.rawEntries.elementAt((this.listIndex * 5) + 1);
                    int ty = break1 + 19;
                    // Wraps by character count rather than pixel width, taking chars characters
                    // per line until the string is used up.
                    while (str.length() > 0) {
                        g2.drawString(str.substring(0, Math.min(chars, str.length())), left2 + 1, ty, Graphics.TOP | Graphics.LEFT);
                        str = str.substring(Math.min(chars, str.length()));
                        ty += this.fontHeight;
                    }
                    String str2 = (String) this.rawEntries.elementAt((this.listIndex * 5) + 2);
                    int cost = ((Integer) this.rawEntries.elementAt((this.listIndex * 5) + 3)).intValue();
                    // A quest with a positive cost that is not done shows icon 1107 and the
                    // counter for type 9, and its hint is replaced by a message chosen by whether
                    // that counter reaches the cost.
                    if (cost > 0 && ((Integer) this.rawEntries.elementAt((this.listIndex * 5) + 4)).intValue() == 0) {
                        drawFrame(g2, 1107, left2 + (width2 / 2) + 8, (top2 + height2) - 15 + 16);
                        String s3 = new StringBuffer().append("").append(getEffectCount(9)).toString();
                        g2.setColor(16711935);
                        g2.drawString(s3, left2 + (width2 / 2) + 16, (top2 + height2) - 15, Graphics.TOP | Graphics.LEFT);
                        if (getEffectCount(9) < cost) {
                            str2 = "\u7fe1\u7fe0\u4e0d\u591f\uff0c\u65e0\u6cd5\u770b\u63d0\u793a";
                        } else {
                            str2 = new StringBuffer().append("\u6309\uff0a\u952e\u82b1\u8d39").append(cost).append("\u7fe1\u7fe0\u5bdf\u770b\u63d0\u793a").toString();
                        }
                    }
                    g2.setColor(16777215);
                    int ty2 = break1 + 19;
                    while (str2.length() > 0) {
                        g2.drawString(str2.substring(0, Math.min(chars, str2.length())), left2 + (width2 / 2) + 4, ty2, Graphics.TOP | Graphics.LEFT);
                        str2 = str2.substring(Math.min(chars, str2.length()));
                        ty2 += this.fontHeight;
                    }
                } else {
                    g2.setColor(16777215);
                    g2.drawString("\u7a7a", left2 + 2, top2 + 1, Graphics.TOP | Graphics.LEFT);
                }
                g2.setColor(16777215);
                g2.drawLine(7, (this.screenHeight - 15) + (this.dragDelta % 2), 15, (this.screenHeight - 7) + (this.dragDelta % 2));
                g2.drawLine(7, (this.screenHeight - 7) + (this.dragDelta % 2), 15, (this.screenHeight - 15) + (this.dragDelta % 2));
                return;
            } else if (this.inStatus) {
                int left3 = 7;
                int top3 = 7;
                int width3 = this.screenWidth - 16;
                int height3 = this.screenHeight - 16;
                // dataLists element 1 holds the names and element 2 the frame ids, both indexed by
                // the type stored in each pair.
                Vector names = (Vector) this.dataLists.elementAt(1);
                Vector frames = (Vector) this.dataLists.elementAt(2);
                g2.setColor(3342336);
                g2.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g2.setColor(0);
                g2.drawRect(0, 0, this.screenWidth, this.screenHeight);
                g2.setColor(16777113);
                g2.drawRect(1, 1, this.screenWidth - 2, this.screenHeight - 2);
                g2.setColor(13408563);
                g2.drawRect(2, 2, this.screenWidth - 4, this.screenHeight - 4);
                g2.setStrokeStyle(1);
                g2.setColor(16777113);
                g2.drawRect(3, 3, this.screenWidth - 6, this.screenHeight - 6);
                g2.setStrokeStyle(0);
                g2.drawRect(4, 4, this.screenWidth - 8, this.screenHeight - 8);
                g2.setColor(6697728);
                g2.drawRect(5, 5, this.screenWidth - 10, this.screenHeight - 10);
                // Rows are at least 18 pixels tall, so the icons fit even with small fonts.
                int lineHeight = Math.max(this.fontHeight + 2, 18);
                int lines3 = (this.screenHeight - 18) / lineHeight;
                // Paging as on the quest screen: the page holding selectedRow, cut off at the
                // number of pairs.
                int t2 = (this.selectedRow / lines3) * lines3;
                int min2 = Math.min((this.selectedRow / lines3) * lines3 + lines3, this.effectCounters.size() / 2);
                for (int f = t2; f < min2; f++) {
                    int type = ((Integer) this.effectCounters.elementAt(f * 2)).intValue();
                    int num = ((Integer) this.effectCounters.elementAt((f * 2) + 1)).intValue();
                    String s5 = nameOf(names.elementAt(type));
                    drawFrame(g2, ((Integer) frames.elementAt(type)).intValue(), left3 + 11, top3 + 20 + (lineHeight * (f - t2)));
                    g2.setFont(font);
                    if (f == this.selectedRow) {
                        g2.setColor(16711680);
                    } else {
                        g2.setColor(16777215);
                    }
                    g2.drawString(s5, left3 + 50, top3 + 2 + (lineHeight * (f - t2)), Graphics.TOP | Graphics.LEFT);
                    String s6 = new StringBuffer().append("").append(num).toString();
                    g2.drawString(s6, (left3 + width3) - 2 - font.stringWidth(s6), top3 + 2 + (lineHeight * (f - t2)), Graphics.TOP | Graphics.LEFT);
                }
                g2.setColor(16777215);
                g2.drawLine(7, (this.screenHeight - 15) + (this.dragDelta % 2), 15, (this.screenHeight - 7) + (this.dragDelta % 2));
                g2.drawLine(7, (this.screenHeight - 7) + (this.dragDelta % 2), 15, (this.screenHeight - 15) + (this.dragDelta % 2));
                return;
            } else {
                // Map view; if any map data is missing, nothing more is drawn.
                if (this.mapCols != 0 && this.mapRows != 0 && this.tiles != null) {
                    int px = this.cameraX;
                    int py = this.cameraY;
                    // Rebuild the cached tile layer once the camera leaves its 32-pixel margin or the screen grew
                    if ((this.backgroundImage == null || this.bufferStale || px < this.cacheX || py < this.cacheY || px > this.cacheX + 64 || py > this.cacheY + 64 || this.cacheWidth < this.screenWidth || this.cacheHeight < this.screenHeight) && !this.dirty2) {
                        this.bufferStale = false;
                        int xplus = this.screenWidth + 64;
                        int yplus = this.screenHeight + 64;
                        // The cache spans the screen plus 32 pixels on every side, so the camera
                        // can move up to 32 pixels in any direction before the next rebuild.
                        this.cacheX = px - 32;
                        this.cacheY = py - 32;
                        // The image is recreated only when missing or too small; otherwise it is
                        // cleared and redrawn in place.
                        if (this.backgroundImage == null || this.cacheWidth < this.screenWidth || this.cacheHeight < this.screenHeight) {
                            this.backgroundImage = null;
                            this.backgroundImage = Image.createImage(xplus, yplus);
                            this.cacheWidth = this.screenWidth;
                            this.cacheHeight = this.screenHeight;
                        }
                        Graphics g3 = this.backgroundImage.getGraphics();
                        g3.setColor(0);
                        g3.fillRect(0, 0, xplus, yplus);
                        // Tile range covers the cache area plus one tile on each side, clamped to
                        // the map; tile (i, j) is read at j * mapCols + i.
                        for (int i6 = Math.max(0, this.cacheX / 16 - 1); i6 < Math.min(this.mapCols, (this.cacheX + xplus) / 16 + 1); i6++) {
                            for (int j2 = Math.max(0, this.cacheY / 16 - 1); j2 < Math.min(this.mapRows, (this.cacheY + yplus) / 16 + 1); j2++) {
                                if (this.tiles[(j2 * this.mapCols) + i6] != 0) {
                                    this.actionButton.draw(g3, this.tiles[(j2 * this.mapCols) + i6], (i6 * 16) - this.cacheX, (j2 * 16) - this.cacheY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        // Sprites in npcs are drawn into the cache with the tiles, so they move
                        // with the background and change only when the cache is rebuilt.
                        for (int i7 = 0; i7 < this.npcs.size(); i7++) {
                            Sprite sprite = (Sprite) this.npcs.elementAt(i7);
                            if (sprite.x - this.cacheX >= (-sprite.width) / 2 && sprite.x - this.cacheX <= xplus + (sprite.width / 2) && sprite.y - this.cacheY >= (-sprite.height) / 2 && sprite.y - this.cacheY <= ((yplus + sprite.height) + (sprite.height / 2))) {
                                drawFrame(g3, sprite.frame, sprite.x - this.cacheX, sprite.y - this.cacheY + (sprite.height / 2));
                            }
                        }
                    }
                    // The cache is blitted offset by its origin minus the camera; with the camera
                    // 10 pixels right of the cache center, it shifts 42 pixels left.
                    g2.drawImage(this.backgroundImage, this.cacheX - px, this.cacheY - py, Graphics.TOP | Graphics.LEFT);
                    for (int i8 = 0; i8 < this.activeActors.size(); i8++) {
                        Sprite s7 = (Sprite) this.activeActors.elementAt(i8);
                        // drawn is set true to skip an actor that is more than 10 pixels outside
                        // the view or has visible 0; the passes below only draw actors whose flag
                        // is still false.
                        s7.drawn = s7.x < px - 10 || s7.x > px + this.screenWidth + 10 || s7.y < py - 10 || s7.y > py + this.screenHeight + 10
                                || s7.visible == 0;
                        // A type 1089 actor is hidden whenever another actor stands at exactly the
                        // same x and y.
                        if (s7.type == 1089 && !s7.drawn) {
                            int m = 0;
                            while (true) {
                                if (m >= this.activeActors.size()) {
                                    break;
                                }
                                Sprite b = (Sprite) this.activeActors.elementAt(m);
                                if (b != s7 && b.x == s7.x && b.y == s7.y) {
                                    s7.drawn = true;
                                    break;
                                }
                                m++;
                            }
                        }
                        // First pass draws every remaining actor except those in states 2, 6 and 7
                        // in list order, so those states end up on top.
                        if (!s7.drawn && s7.state != 2 && s7.state != 6 && s7.state != 7) {
                            s7.drawn = true;
                            drawFrame(g2, s7.frame, s7.x - px, (s7.y - py) + (s7.height / 2) - jumpHeight(s7.jumpStep));
                        }
                    }
                    // Draw the remaining sprites by ascending layer, and within a layer by ascending y
                    int i9 = -1;
                    // Selection pass: each round scans all actors for the undrawn one with the
                    // lowest layer and, within that layer, the lowest y, draws it and marks it;
                    // the loop ends when a scan finds none.
                    do {
                        int k = -1;
                        Sprite s8 = null;
                        // i9 goes back to -1 at the start of each scan, so the first undrawn actor
                        // seen becomes the first candidate.
                        i9 = k;
                        for (int i10 = 0; i10 < this.activeActors.size(); i10++) {
                            Sprite actor = (Sprite) this.activeActors.elementAt(i10);
                            if (!actor.drawn && (i9 == -1 || i9 == actor.layer && k > actor.y || i9 > actor.layer)) {
                                i9 = actor.layer;
                                k = actor.y;
                                s8 = actor;
                            }
                        }
                        if (i9 != -1) {
                            // The selection marker shows only for selectedSprites[0] in mode 1
                            // while pointerTimer runs, switching between two frames every 4 frames
                            // through bit 2 of dragDelta.
                            if (this.pointerTimer > 0 && this.currentMode == 1 && this.selectedSprites != null && this.selectedSprites.length != 0 && this.selectedSprites[0] == s8) {
                                if ((this.dragDelta & 4) == 0) {
                                    this.sheet.draw(g2, 10, (s8.x - px) - 11, (s8.y - py) - 1, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    this.sheet.draw(g2, 11, (s8.x - px) - 10, s8.y - py, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // Odd flashTimer values skip drawing, so the actor blinks while the
                            // timer counts down by one per frame it is reached.
                            if ((s8.flashTimer & 1) == 0) {
                                drawFrame(g2, s8.frame, s8.x - px, (s8.y - py) + (s8.height / 2) - jumpHeight(s8.jumpStep));
                            }
                            if (s8.flashTimer > 0) {
                                s8.flashTimer--;
                            }
                            s8.drawn = true;
                        }
                    } while (i9 != -1);
                    // A set listChanged zeroes the Integer that starts each five-element inventory
                    // group, once, and then clears itself.
                    if (this.listChanged != 0) {
                        for (int i11 = 0; i11 < this.inventory.size(); i11 += 5) {
                            if (this.inventory.elementAt(i11) instanceof Integer) {
                                this.inventory.setElementAt(new Integer(0), i11);
                            }
                        }
                        this.listChanged = 0;
                    }
                    // The heads-up display is drawn only in positive game states, so it does not
                    // appear on the title menu.
                    if (this.gameState > 0) {
                        this.sheet.draw(g2, 30, 0, 0, Graphics.TOP | Graphics.LEFT);
                        String s9 = new StringBuffer().append("").append(getEffectCount(9)).toString();
                        int c = 14;
                        for (int i12 = 0; i12 < s9.length(); i12++) {
                            // Digits map to sheet frames 20 to 29 on a 5-pixel pitch; a counter of
                            // 37 draws frames 23 and 27 at x 14 and 19.
                            this.sheet.draw(g2, (s9.charAt(i12) - '0') + 20, c, 6, Graphics.TOP | Graphics.LEFT);
                            c += 5;
                        }
                        // Hearts and the focus bar appear only while cooldown is positive, and
                        // each such frame uses up one tick.
                        if (this.cooldown > 0) {
                            this.cooldown--;
                            int c2 = 40;
                            if (this.heldActor != null) {
                                int d2 = this.heldActor.hp;
                                // Five hearts worth 2 hp each; hp 5 draws two full hearts (frame
                                // 18), one half (14) and two empty (13), with full hearts
                                // advancing x by 11 and the others by 7.
                                for (int i13 = 0; i13 < 5; i13++) {
                                    if (d2 >= 2 + (i13 * 2)) {
                                        this.sheet.draw(g2, 18, c2, 3, Graphics.TOP | Graphics.LEFT);
                                        c2 += 11;
                                    } else if (d2 == (i13 * 2) + 1) {
                                        this.sheet.draw(g2, 14, c2, 5, Graphics.TOP | Graphics.LEFT);
                                        c2 += 7;
                                    } else {
                                        this.sheet.draw(g2, 13, c2, 5, Graphics.TOP | Graphics.LEFT);
                                        c2 += 7;
                                    }
                                }
                            }
                            // An actor with maxHp 0 gets no bar, which keeps the division below
                            // from dividing by zero.
                            if (!(this.focusActor == null || this.focusActor.maxHp == 0)) {
                                // A 20-pixel bar; hp 3 of maxHp 8 fills 60/8 = 7 pixels and the
                                // rest of the row is black.
                                int width4 = (this.focusActor.hp * 20) / this.focusActor.maxHp;
                                int x3 = (this.focusActor.x - this.cameraX) - 10;
                                int y3 = (this.focusActor.y - this.cameraY) - 15;
                                g2.setColor(16711680);
                                g2.drawLine(x3, y3, x3 + width4, y3);
                                g2.setColor(10027008);
                                g2.drawLine(x3, y3 + 1, x3 + width4, y3 + 1);
                                g2.setColor(0);
                                g2.drawLine(x3 + width4 + 1, y3, x3 + 20, y3);
                                g2.drawLine(x3 + width4 + 1, y3 + 1, x3 + 20, y3 + 1);
                            }
                        }
                    }
                    // The item picker takes priority over dialogs; when it is open, no dialog is
                    // drawn this frame.
                    if (this.itemPickerOpen) {
                        // Icons sit on an 18-pixel pitch and are centered; 3 candidates on a
                        // 176-wide view start at (176-54+2)/2 = 62.
                        int left4 = ((this.screenWidth - (this.candidateCount * 18)) + 2) / 2;
                        int top4 = (this.screenHeight / 2) - 16;
                        for (int i14 = 0; i14 < this.candidateCount; i14++) {
                            if (i14 == this.candidateIndex) {
                                // actorSlotValues[i] indexes both itemIcons and itemNames; the
                                // chosen icon is drawn 2 pixels higher than the others with a
                                // two-tone bevel.
                                this.sheet.draw(g2, this.itemIcons[this.actorSlotValues[i14]], left4, top4, Graphics.TOP | Graphics.LEFT);
                                g2.setColor(16750848);
                                g2.drawLine(left4 + 1, top4, left4 + 14, top4);
                                g2.drawLine(left4, top4 + 1, left4, top4 + 14);
                                g2.drawLine(left4 + 1, top4 + 1, left4 + 13, top4 + 1);
                                g2.drawLine(left4 + 1, top4 + 1, left4 + 1, top4 + 14);
                                g2.setColor(13369344);
                                g2.drawLine(left4 + 14, top4 + 15, left4 + 1, top4 + 15);
                                g2.drawLine(left4 + 15, top4 + 14, left4 + 15, top4 + 1);
                                g2.drawLine(left4 + 14, top4 + 14, left4 + 2, top4 + 14);
                                g2.drawLine(left4 + 14, top4 + 14, left4 + 14, top4 + 1);
                            } else {
                                this.sheet.draw(g2, this.itemIcons[this.actorSlotValues[i14]], left4, top4 + 2, Graphics.TOP | Graphics.LEFT);
                            }
                            left4 += 18;
                        }
                        g2.setFont(font);
                        // The chosen item's name goes in a boxed strip under the icons, centered
                        // by its pixel width.
                        int m2 = font.stringWidth(this.itemNames[this.actorSlotValues[this.candidateIndex]]);
                        int a2 = (this.screenWidth - m2) / 2;
                        g2.setColor(0);
                        g2.fillRect(a2 - 10, top4 + 22, m2 + 20, this.fontHeight);
                        g2.setColor(8939059);
                        g2.drawRect(a2 - 11, top4 + 21, m2 + 21, this.fontHeight + 1);
                        g2.setColor(16777164);
                        g2.drawRect(a2 - 12, top4 + 20, m2 + 23, this.fontHeight + 3);
                        g2.setColor(8939059);
                        g2.drawRect(a2 - 13, top4 + 19, m2 + 25, this.fontHeight + 5);
                        g2.setColor(16777215);
                        g2.drawString(this.itemNames[this.actorSlotValues[this.candidateIndex]], a2, top4 + 22, Graphics.TOP | Graphics.LEFT);
                    } else if (this.dialogQueue.size() > 0) {
                        // An Integer in front means a portrait dialog at the bottom: element 0
                        // picks portrait frame 31 plus its value, and a negative value shows no
                        // portrait.
                        if (this.dialogQueue.elementAt(0) instanceof Integer) {
                            int h = Math.max((this.fontHeight * 2) + 12, 36);
                            g2.setColor(10053120);
                            g2.drawRect(2, (this.screenHeight - h) - 9, (this.screenWidth - 4) - 1, h + 6);
                            g2.setColor(16777215);
                            g2.fillRect(3, (this.screenHeight - h) - 7, this.screenWidth - 6, h + 4);
                            g2.setColor(1447446);
                            g2.fillRect(5, (this.screenHeight - h) - 5, this.screenWidth - 10, h);
                            g2.setColor(12632256);
                            g2.drawRect(9, this.screenHeight - h, 25, 25);
                            int emotion = ((Integer) this.dialogQueue.elementAt(0)).intValue();
                            if (emotion >= 0) {
                                this.sheet.draw(g2, 31 + emotion, 10, (this.screenHeight - h) + 1, Graphics.TOP | Graphics.LEFT);
                            }
                            if (this.dialogQueue.elementAt(1) instanceof String) {
                                String s10 = (String) this.dialogQueue.elementAt(1);
                                g2.setColor(16777215);
                                g2.setFont(font);
                                // Characters per line right of the portrait; 176 wide with
                                // charWidth 12 gives 127/12 = 10, and text beyond two lines is not
                                // shown.
                                int num2 = ((this.screenWidth - 8) - 41) / this.charWidth;
                                g2.drawString(s10.substring(0, Math.min(s10.length(), num2)), 41, (this.screenHeight - h) - 0, Graphics.TOP | Graphics.LEFT);
                                if (s10.length() > num2) {
                                    g2.drawString(s10.substring(num2, Math.min(s10.length(), num2 * 2)), 41, ((this.screenHeight - h) + this.fontHeight) + 1, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                // A String[] is a prompt followed by choices laid out on one line,
                                // each 10 pixels past the previous, with the one at choiceIndex +
                                // 1 highlighted.
                                String[] itemList = (String[]) this.dialogQueue.elementAt(1);
                                g2.setColor(16777215);
                                g2.setFont(font);
                                int choiceX = 41;
                                g2.drawString(itemList[0], 41, (this.screenHeight - h) - 0, Graphics.TOP | Graphics.LEFT);
                                for (int i15 = 1; i15 < itemList.length; i15++) {
                                    if (i15 == this.choiceIndex + 1) {
                                        g2.setColor(65280);
                                        g2.fillRect(choiceX, ((this.screenHeight - h) + this.fontHeight) + 1, font.stringWidth(itemList[i15]), this.fontHeight);
                                        g2.setColor(0);
                                    } else {
                                        g2.setColor(16777215);
                                    }
                                    g2.drawString(itemList[i15], choiceX, ((this.screenHeight - h) + this.fontHeight) + 1, Graphics.TOP | Graphics.LEFT);
                                    choiceX += font.stringWidth(itemList[i15]) + 10;
                                }
                            }
                        } else {
                            // A plain String is a centered notice whose line count is the smallest
                            // that fits 120/charWidth characters per line.
                            String s11 = (String) this.dialogQueue.elementAt(0);
                            int num3 = 1;
                            while (s11.length() > (120 / this.charWidth) * num3) {
                                num3++;
                            }
                            // Lines share the text evenly: with 10 characters per line, a
                            // 23-character text needs 3 lines, the step is 25/3 = 8, and the lines
                            // get 8, 8 and 7 characters.
                            int step = ((s11.length() + num3) - 1) / num3;
                            int maxWidth = 0;
                            int h2 = (this.fontHeight + 1) * num3;
                            for (int i16 = 0; i16 < num3; i16++) {
                                maxWidth = Math.max(maxWidth, font.stringWidth(s11.substring(i16 * step, Math.min((i16 + 1) * step, s11.length()))));
                            }
                            int maxWidth2 = maxWidth + 10;
                            int h3 = h2 + 10;
                            int left5 = (this.screenWidth - maxWidth2) / 2;
                            int top5 = ((this.screenHeight - h3) / 2) - 10;
                            // The box is 10 pixels larger than the widest line and text block, and
                            // sits 10 pixels above the vertical center.
                            drawPanel(g2, left5, top5, maxWidth2, h3);
                            g2.setColor(16777215);
                            g2.setFont(font);
                            for (int i17 = 0; i17 < num3; i17++) {
                                String str3 = s11.substring(i17 * step, Math.min((i17 + 1) * step, s11.length()));
                                g2.drawString(str3, (this.screenWidth - font.stringWidth(str3)) / 2, top5 + (i17 * (this.fontHeight + 1)) + 5, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    // In-game menu only: two percentages over the map panel, each capped at 100.
                    if (this.dirty2) {
                        // getActiveRowsPct is scaled against 35 and bonusScore against 50;
                        // bonusScore 20 gives 2000/50 = 40.
                        int a3 = getActiveRowsPct() * 100 / 35;
                        int a4 = (this.bonusScore * 100) / 50;
                        if (a3 >= 100) {
                            a3 = 100;
                        }
                        if (a4 >= 100) {
                            a4 = 100;
                        }
                        drawOutlinedText(g2, "\u5b8c\u6210\u5ea6:", 2, 2, 16777215);
                        int sx = 2;
                        // Each drawOutlinedText call returns its width, which becomes the x of the
                        // next piece so label, number and suffix run together on one line.
                        int sx2 = sx + drawOutlinedText(g2, "\u4efb\u52a1:", sx, 3 + this.fontHeight, 16777215);
                        int sx3 = sx2 + drawOutlinedText(g2, new StringBuffer().append("").append(a3).toString(), sx2, 3 + this.fontHeight, 16711680);
                        int sx4 = sx3 + drawOutlinedText(g2, "% \u6536\u96c6:", sx3, 3 + this.fontHeight, 16777215);
                        drawOutlinedText(g2, "%", sx4 + drawOutlinedText(g2, new StringBuffer().append("").append(a4).toString(), sx4, 3 + this.fontHeight, 16711680), 3 + this.fontHeight, 16777215);
                        return;
                    }
                    return;
                }
                return;
            }
        } catch (Exception e5) {
        }
    }

}
