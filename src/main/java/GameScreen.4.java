import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. paint picks, from screenState and the overlay flags, a splash or loading screen,
 * the help, shop or catalog panel, or the tile map with its actors, dialogs and HUD.
 */
public class GameScreen extends Canvas implements Runnable {
    public Vector actors = new Vector();
    public Vector enemies = new Vector();
    public Vector allies = new Vector();
    private Vector messages = new Vector();
    private Vector frames = new Vector();
    private Vector counters = new Vector();
    private Vector flagList = new Vector();
    private Vector buffers = new Vector();
    private Vector effects = new Vector();
    private Actor[] mapCells;
    private int[] cellKinds = {0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3, 3, 1, 1, 1};
    /**
     * choiceIndices values index this table (and actionLabels), so each must stay within 0..14.
     */
    private int[] directionLevels = {0, 0, 0, 1, 1, 1, 2, 3, 4, 5, 5, 6, 7, 8, 9};
    private int flagA;
    public Image background = null;
    public SpriteSheet commandA;
    public SpriteSheet commandD;
    public SpriteSheet bossSprite;
    public Image bannerImage;
    public Image imageTwo;
    private int collectedCount = 0;
    /**
     * Negative values are the pre-game screens drawn in white, 0 is the main menu, and positive
     * values also draw the money and hit-point HUD over the map.
     */
    private int screenState = -1;
    private int mapWidth = 0;
    private int mapHeight = 0;
    private int viewWidth;
    private int viewHeight;
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int[] mapTiles;
    private int[] regionIds;
    private int busyCount = 0;
    /**
     * 255 means no fog; any other value makes paint call drawFog.
     */
    private int alpha = 255;
    private int flashLevel;
    private boolean canReset = false;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int fontHeight = font.getHeight();
    /**
     * Every wrap width below divides a pixel width by this value, so text is cut by character
     * count, assuming each character is this wide.
     */
    private int charWidth = font.stringWidth("\u554a");
    private Actor currentProto = null;
    private Actor targetActor = null;
    private int cooldown = 0;
    private int loadProgress = 0;
    private int dialogW;
    private int dialogH;
    private byte[] lightLevels;
    private byte[] lightTypes;
    private boolean choiceVisible = false;
    private boolean inMenu = false;
    private boolean inShop = false;
    private boolean catalogVisible = false;
    private boolean helpVisible = false;
    private Vector helpLines = new Vector();
    private int helpScroll = 0;
    /**
     * Holds at most ten choices, so choiceCount must not exceed 10.
     */
    private int[] choiceIndices = new int[10];
    private int choiceSelected;
    private int choiceCount;
    private int anchor;
    private int hitY;
    private int catalogIndex;
    public int[] backBuffer;
    private int frameCount;
    private int pendingY;
    private int bufferOriginX;
    private int bufferOriginY;
    private int bufferWidth;
    private int bufferHeight;
    private int[] lightPixels;
    private int highlightIndex;
    private int panelHeight;
    private int panelTop;
    private boolean bufferDirty;
    private Vector catalogData;

    /**
     * Any exception below ends this paint early through the outer catch, leaving whatever was
     * already drawn. The next repaint starts over.
     */
    public void paint(Graphics g) {
        try {
            // The menu branch shrinks viewWidth and viewHeight to the panel size. Because those
            // then differ from the canvas size, this check restores them at the start of every
            // paint.
            if (viewWidth != getWidth() || viewHeight != getHeight()) {
                viewWidth = getWidth();
                viewHeight = getHeight();
            }
            if (screenState < 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, viewWidth, viewHeight);
                if (screenState == -1 || screenState == -2 || screenState == -4) {
                    // The banner is loaded only while bannerImage is null, so moving between
                    // states -1, -2 and -4 keeps the image already loaded until the field is set
                    // back to null.
                    if (bannerImage == null) {
                        try {
                            if (screenState == -1) {
                                bannerImage = Image.createImage("/s0.png");
                            } else if (screenState == -4) {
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
                    if (imageTwo == null) {
                        try {
                            imageTwo = Image.createImage("/ll.png");
                        } catch (IOException ex2) {
                        }
                    }
                    int baseX = (viewWidth - imageTwo.getWidth()) / 2;
                    int baseY = viewHeight - 5 - imageTwo.getHeight();
                    g.drawImage(imageTwo, baseX, baseY, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xF5FF12);
                    // 24 bar pieces span 200 progress units here. For example, loadProgress 100
                    // gives 12 pieces. The in-game bar below spans 100 units instead.
                    int loadedPieces = loadProgress * 24 / 200;
                    for (int i = 0; i < loadedPieces; i++) {
                        // Pieces are 3 pixels wide on a 5-pixel pitch, starting 21 pixels into the
                        // bar image.
                        g.fillRect(baseX + 21 + 5 * i, baseY + 6, 3, 5);
                    }
                }
            } else {
                frameCount++;
                if (helpVisible) {
                    int bx = 7;
                    int by = 7;
                    int bw = viewWidth - 16;
                    int bh = viewHeight - 16;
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
                    // Lines that fit inside the frame. For example, viewHeight 208 and fontHeight
                    // 14 give lineH 15 and 188 / 15 = 12 lines.
                    int maxLines = (viewHeight - 20) / lineH;
                    int lo = helpScroll;
                    // Clamped to the list size so a page near the end does not read past the last
                    // line.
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
                    // Two crossed lines form a close mark that shifts down one pixel on alternate
                    // frames.
                    g.drawLine(viewWidth - 15, viewHeight - 15 + frameCount % 2, viewWidth - 7, viewHeight - 7 + frameCount % 2);
                    g.drawLine(viewWidth - 15, viewHeight - 7 + frameCount % 2, viewWidth - 7, viewHeight - 15 + frameCount % 2);
                    // Help covers everything, so nothing else is drawn and frameCount is not
                    // wrapped here.
                    return;
                }
                if (screenState == 0 || inMenu) {
                    panelTop = 66;
                    // Panel height left between the top strip and the option bar. For example,
                    // viewHeight 208 and fontHeight 14 give 208 - 14 - 34 - 66 = 94.
                    panelHeight = viewHeight - fontHeight - 34 - panelTop;
                    g.setColor(0x147AA0);
                    g.fillRect(3, 3, viewWidth - 6, viewHeight - 6);
                    g.setColor(0);
                    g.fillRect(0, panelTop - 9, viewWidth, 9);
                    g.fillRect(0, panelTop + panelHeight, viewWidth, 9);
                    // Ties the stripe phase to the camera so the dashes scroll with the map. The
                    // start lies at or left of x 0. For example, mapWidth 20 and cameraX 7 give
                    // 313 % 5 - 5 = -2.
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
                    // The arrows beside the option label wobble by 0 to 2 pixels with frameCount %
                    // 3.
                    g.fillTriangle(viewWidth / 2 - 50 - frameCount % 3, itemMidY, viewWidth / 2 - 46 - frameCount % 3, itemMidY - 4, viewWidth / 2 - 46 - frameCount % 3, itemMidY + 4);
                    g.fillTriangle(viewWidth / 2 + 50 + frameCount % 3, itemMidY, viewWidth / 2 + 46 + frameCount % 3, itemMidY - 4, viewWidth / 2 + 46 + frameCount % 3, itemMidY + 4);
                    g.setFont(font);
                    String menuText;
                    int btnColor = 0xFFFFFF;
                    if (screenState == 0) {
                        String[] gameOptions = {"开始游戏", "读取进度", "帮助说明", "退出游戏"};
                        // anchor must be 0..3 on the main menu and 0..8 when paused. Otherwise the
                        // array read throws, and the rest of the frame is skipped.
                        menuText = gameOptions[anchor];
                        if (anchor == 1 && !canReset) {
                            btnColor = 0x333333;
                        }
                    } else {
                        String[] pauseOptions = {"继续游戏", "重玩本关", "察看任务", "察看物品", "保存进度", "读取进度", "帮助说明", "回主菜单", "退出游戏"};
                        menuText = pauseOptions[anchor];
                        // && binds tighter than ||. Entry 4 is greyed while frames or messages are
                        // pending or busyCount is nonzero, and entry 5 is greyed when canReset is
                        // false.
                        if (anchor == 4 && (frames.size() > 0 || messages.size() > 0 || busyCount != 0) || anchor == 5 && !canReset) {
                            btnColor = 0x333333;
                        }
                    }
                    int textY = viewHeight - fontHeight - 18;
                    // Four copies offset by one pixel, drawn in the panel blue still set, outline
                    // the label. charWidth * 2 centres a four-character label, and every entry in
                    // both arrays has four characters.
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
                    // Every nonzero entry lies in -16777216..-1, so its alpha byte is 0xFF. Entry
                    // 0 is fully transparent because drawRGB is called with processAlpha true.
                    int[] vfxColors = {0, -16480601, -655598, -3670272, -16667948};
                    // Allocated once at dialogW * dialogH. lightLevels and lightTypes must have at
                    // least that many entries, and every lightTypes value must be 0..4.
                    if (lightPixels == null) {
                        lightPixels = new int[dialogW * dialogH];
                    }
                    // each light pixel is visible only during its own window of the frame cycle
                    for (int i = 0; i < dialogW * dialogH; i++) {
                        // The pixel shows when level * 2 < frameCount < level + 200. For example,
                        // level 40 is lit for frames 81..239 of each 250-frame cycle.
                        if (lightLevels[i] * 2 < frameCount && lightLevels[i] > frameCount - 200) {
                            lightPixels[i] = vfxColors[lightTypes[i]];
                        } else {
                            lightPixels[i] = 0;
                        }
                    }
                    g.drawRGB(lightPixels, 0, dialogW, (viewWidth - dialogW + 1) / 2, 7, dialogW, dialogH, true);
                    // The wrap happens only while this panel is drawn. Elsewhere frameCount keeps
                    // rising and is read only through %2, %3 and &4.
                    if (frameCount >= 250) {
                        frameCount = 0;
                    }
                    commandD.drawFrame(g, 12, viewWidth / 2 - 41, viewHeight - 11, Graphics.TOP | Graphics.LEFT);
                    // From here on, the map code draws into the panel: the origin moves to the
                    // panel, and viewWidth and viewHeight describe the panel until the next paint
                    // resets them.
                    g.clipRect(3, panelTop, viewWidth - 6, panelHeight);
                    g.translate(3, panelTop);
                    viewHeight = panelHeight;
                    viewWidth -= 4;
                    // Sized from the panel dimensions on the first main-menu frame only.
                    if (screenState == 0 && backBuffer == null) {
                        backBuffer = new int[viewWidth * viewHeight];
                    }
                }
                if (loadProgress != 0) {
                    if (screenState == 0 || inMenu) {
                        // Undoes the panel translate and clip so the loading bar is placed from
                        // the canvas origin.
                        g.translate(-3, -panelTop);
                        g.clipRect(0, 0, getWidth(), getHeight());
                    }
                    if (imageTwo == null) {
                        try {
                            imageTwo = Image.createImage("/ll.png");
                        } catch (IOException ex3) {
                        }
                    }
                    // 24 pieces over 100 units. For example, 50 gives 12 pieces.
                    int loadedPieces = loadProgress * 24 / 100;
                    // Centres a strip 144 pixels wide.
                    g.drawImage(imageTwo, (viewWidth - 144) / 2, viewHeight / 2 + 24, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xF5FF12);
                    for (int i = 0; i < loadedPieces; i++) {
                        g.fillRect((viewWidth - 144) / 2 + 21 + 5 * i, viewHeight / 2 + 24 + 6, 3, 5);
                    }
                } else if (inShop) {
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
                    if (hitY >= flagList.size() / 5) {
                        hitY = flagList.size() / 5 - 1;
                    }
                    if (flagList.size() > 0) {
                        // Despite the name, this is the number of title rows that fit in the
                        // 60-pixel box, for example 60 / 14 = 4. startLine is the first row of the
                        // page holding hitY, for example hitY 5 gives 4.
                        int lineH = boxY / fontHeight;
                        // Characters per half-width column. Descriptions and hints are cut every
                        // maxLineW characters, not at word breaks.
                        int maxLineW = (viewWidth / 2 - 8) / charWidth;
                        int startLine = hitY / lineH * lineH;
                        g.setFont(font);
                        for (int i = startLine; i < flagList.size() / 5 && i < startLine + lineH; i++) {
                            if (i == hitY) {
                                g.setColor(0xFF0000);
                            } else {
                                g.setColor(0xFFFFFF);
                            }
                            g.drawString((String) flagList.elementAt(i * 5), bx + 3, by + 1 + (i - startLine) * fontHeight, Graphics.TOP | Graphics.LEFT);
                            if (((Integer) flagList.elementAt(i * 5 + 4)).intValue() == 1) {
                                g.setColor(0xFF00FF);
                                g.drawString("完成", bx + bw - 4 - charWidth * 2, by + 1 + (i - startLine) * fontHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        g.setColor(0xFFFFFF);
                        String rawDesc = (String) flagList.elementAt(hitY * 5 + 1);
                        int descStartY = boxY + 19;
                        while (rawDesc.length() > 0) {
                            g.drawString(rawDesc.substring(0, Math.min(maxLineW, rawDesc.length())), bx + 1, descStartY, Graphics.TOP | Graphics.LEFT);
                            rawDesc = rawDesc.substring(Math.min(maxLineW, rawDesc.length()));
                            descStartY += fontHeight;
                        }
                        String hintText = (String) flagList.elementAt(hitY * 5 + 2);
                        int cost = ((Integer) flagList.elementAt(hitY * 5 + 3)).intValue();
                        // Only for an unfinished entry with a price: the stored hint is replaced
                        // by a message that depends on whether counter 9 covers the cost. Finished
                        // or free entries show slot 2 as it is.
                        if (cost > 0 && ((Integer) flagList.elementAt(hitY * 5 + 4)).intValue() == 0) {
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
                    int bh = viewHeight - 16;
                    Vector catNames = (Vector) catalogData.elementAt(1);
                    Vector catSprites = (Vector) catalogData.elementAt(2);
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
                    // Rows are at least 18 pixels high so item sprites do not overlap. For
                    // example, viewHeight 198 gives (198 - 18) / 18 = 10 rows, and catalogIndex 13
                    // shows rows 10..19.
                    int rowH = Math.max(fontHeight + 2, 18);
                    int maxRows = (viewHeight - 18) / rowH;
                    int lo = catalogIndex / maxRows * maxRows;
                    // Whole pairs only, so an odd trailing element is ignored.
                    int hi = Math.min(catalogIndex / maxRows * maxRows + maxRows, counters.size() / 2);
                    // counters holds pairs of item id and count
                    for (int i = lo; i < hi; i++) {
                        int flagId = ((Integer) counters.elementAt(i * 2)).intValue();
                        int code = ((Integer) counters.elementAt(i * 2 + 1)).intValue();
                        // The item id indexes both the name list and the sprite list of
                        // catalogData, so both must cover every id in counters.
                        String itemName = bytesToString(catNames.elementAt(flagId));
                        drawSprite(g, ((Integer) catSprites.elementAt(flagId)).intValue(), bx + 11, by + 20 + rowH * (i - lo));
                        g.setFont(font);
                        if (i == catalogIndex) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFFFFFF);
                        }
                        g.drawString(itemName, bx + 50, by + 2 + rowH * (i - lo), Graphics.TOP | Graphics.LEFT);
                        String numStr = "" + code;
                        g.drawString(numStr, bx + bw - 2 - font.stringWidth(numStr), by + 2 + rowH * (i - lo), Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawLine(viewWidth - 15, viewHeight - 15 + frameCount % 2, viewWidth - 7, viewHeight - 7 + frameCount % 2);
                    g.drawLine(viewWidth - 15, viewHeight - 7 + frameCount % 2, viewWidth - 7, viewHeight - 15 + frameCount % 2);
                } else if (mapWidth != 0 && mapHeight != 0 && mapTiles != null) {
                    int px = cameraX;
                    int py = cameraY;
                    int activeRegion = 0;
                    if (mapCells != null && mapCells.length > 0) {
                        // mapCells[0] is treated as the hero. The cell is column + row * mapWidth
                        // for 16-pixel tiles, for example (40, 70) on a 20-wide map gives 2 + 4 *
                        // 20 = 82. Out of range gives region 0, which disables region filtering.
                        int heroCell = mapCells[0].posX / 16 + mapCells[0].posY / 16 * mapWidth;
                        if (heroCell >= 0 && heroCell < regionIds.length) {
                            activeRegion = regionIds[heroCell];
                        } else {
                            activeRegion = 0;
                        }
                    }
                    // rebuild the off-screen background when the camera leaves its margin or the view grew
                    if ((background == null || bufferDirty || px < bufferOriginX || py < bufferOriginY || px > bufferOriginX + 64 || py > bufferOriginY + 64 || bufferWidth < viewWidth || bufferHeight < viewHeight) && !inMenu) {
                        bufferDirty = false;
                        int offW = viewWidth + 64;
                        int offH = viewHeight + 64;
                        bufferOriginX = px - 32;
                        bufferOriginY = py - 32;
                        // The image is replaced only when the view grew. A smaller view keeps the
                        // larger image, and bufferWidth and bufferHeight record the view size, not
                        // the image size.
                        if (background == null || bufferWidth < viewWidth || bufferHeight < viewHeight) {
                            // Drops the old reference before allocating so the old image can be
                            // collected first.
                            background = null;
                            background = Image.createImage(offW, offH);
                            bufferWidth = viewWidth;
                            bufferHeight = viewHeight;
                        }
                        Graphics bgG = background.getGraphics();
                        bgG.setColor(0);
                        bgG.fillRect(0, 0, offW, offH);
                        // Scans one tile beyond each buffer edge, clamped to the map.
                        for (int lx = Math.max(0, bufferOriginX / 16 - 1); lx < Math.min(mapWidth, (bufferOriginX + offW) / 16 + 1); lx++) {
                            for (int ly = Math.max(0, bufferOriginY / 16 - 1); ly < Math.min(mapHeight, (bufferOriginY + offH) / 16 + 1); ly++) {
                                // Tile 0 is left empty. With an active region, only tiles tagged
                                // with that region are drawn.
                                if (mapTiles[ly * mapWidth + lx] != 0 && (activeRegion == 0 || regionIds[ly * mapWidth + lx] == activeRegion)) {
                                    commandA.drawFrame(bgG, mapTiles[ly * mapWidth + lx], lx * 16 - bufferOriginX, ly * 16 - bufferOriginY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        // Allies are baked into the background image, so on screen they move only
                        // when the buffer is rebuilt.
                        for (int i = 0; i < allies.size(); i++) {
                            Actor ally = (Actor) allies.elementAt(i);
                            int allyCell = ally.posX / 16 + ally.posY / 16 * mapWidth;
                            int allyRegion;
                            if (allyCell >= 0 && allyCell < regionIds.length) {
                                allyRegion = regionIds[allyCell];
                            } else {
                                allyRegion = 0;
                            }
                            if ((activeRegion == 0 || allyRegion == 0 || allyRegion == activeRegion) && ally.posX - bufferOriginX >= -ally.width / 2 && ally.posX - bufferOriginX <= offW + ally.width / 2
                                    && ally.posY - bufferOriginY >= -ally.height / 2 && ally.posY - bufferOriginY <= offH + ally.height + ally.height / 2) {
                                drawSprite(bgG, ally.frame, ally.posX - bufferOriginX, ally.posY - bufferOriginY + ally.height / 2);
                            }
                        }
                    }
                    g.drawImage(background, bufferOriginX - px, bufferOriginY - py, Graphics.TOP | Graphics.LEFT);
                    for (int i = 0; i < enemies.size(); i++) {
                        Actor en = (Actor) enemies.elementAt(i);
                        // dead here means "not drawn this frame": more than 10 pixels off screen,
                        // or priority 0. It is recomputed on every paint, and the drawing loop
                        // below sets it for every drawn actor, so after paint every enemy reads
                        // dead.
                        en.dead = en.posX < px - 10 || en.posX > px + viewWidth + 10 || en.posY < py - 10 || en.posY > py + viewHeight + 10
                                || en.priority == 0;
                        int enemyCell = en.posX / 16 + en.posY / 16 * mapWidth;
                        int curRegion;
                        if (enemyCell >= 0 && enemyCell < regionIds.length) {
                            curRegion = regionIds[enemyCell];
                        } else {
                            curRegion = 0;
                        }
                        if (!en.dead && activeRegion != 0 && curRegion != 0 && curRegion != activeRegion) {
                            en.dead = true;
                        }
                        // An actor with this animIndex is hidden while another enemy stands at
                        // exactly the same position.
                        if (en.animIndex == 1089 && !en.dead) {
                            for (int l = 0; l < enemies.size(); l++) {
                                Actor other = (Actor) enemies.elementAt(l);
                                if (other != en && other.posX == en.posX && other.posY == en.posY) {
                                    en.dead = true;
                                    break;
                                }
                            }
                        }
                    }
                    // draw the remaining actors by layer, and within a layer from top to bottom
                    int highest;
                    // Selection sort: each pass draws the live actor with the lowest type, and
                    // within a type the smallest posY. That actor is then marked dead, which is
                    // what ends the loop. The cost is quadratic in enemies.size() per frame.
                    do {
                        int lowestY = -1;
                        Actor chosen = null;
                        highest = -1;
                        for (int i = 0; i < enemies.size(); i++) {
                            Actor en2 = (Actor) enemies.elementAt(i);
                            if (!en2.dead && (highest == -1 || highest == en2.type && lowestY > en2.posY || highest > en2.type)) {
                                highest = en2.type;
                                lowestY = en2.posY;
                                chosen = en2;
                            }
                        }
                        if (highest != -1) {
                            if (pendingY > 0 && flagA == 1 && mapCells != null && mapCells.length != 0 && mapCells[0] == chosen) {
                                // (frameCount & 4) flips every 4 frames, alternating the two
                                // marker frames under the hero.
                                if ((frameCount & 4) == 0) {
                                    commandD.drawFrame(g, 10, chosen.posX - px - 11, chosen.posY - py - 1, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    commandD.drawFrame(g, 11, chosen.posX - px - 10, chosen.posY - py, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            // Bit 0 of fixed hides the actor. Since fixed counts down once per
                            // drawn frame, a positive value makes the actor blink until it reaches
                            // 0.
                            if ((chosen.fixed & 1) == 0) {
                                drawSprite(g, chosen.frame, chosen.posX - px, chosen.posY - py + chosen.height / 2 - getSpriteWidth(chosen.chainNext));
                            }
                            if (chosen.fixed > 0) {
                                chosen.fixed--;
                            }
                            chosen.dead = true;
                        }
                    } while (highest != -1);
                    if (alpha != 255) {
                        drawFog(g);
                    }
                    if (flashLevel != 0) {
                        drawWipe(g);
                    }
                    if (screenState > 0) {
                        commandD.drawFrame(g, 30, 0, 0, Graphics.TOP | Graphics.LEFT);
                        String numStr = "" + getCounter(9);
                        int writeX = 14;
                        for (int numIndex = 0; numIndex < numStr.length(); numIndex++) {
                            // Each decimal digit d uses frame 20 + d, 5 pixels apart. For example,
                            // 305 draws frames 23, 20 and 25 at x 14, 19 and 24.
                            commandD.drawFrame(g, numStr.charAt(numIndex) - '0' + 20, writeX, 6, Graphics.TOP | Graphics.LEFT);
                            writeX += 5;
                        }
                        // Counted down once per painted frame, so how long the HUD stays up
                        // depends on the repaint rate.
                        if (cooldown > 0) {
                            cooldown--;
                            int hpBarX = 40;
                            if (currentProto != null) {
                                // Five icons worth two points each: full, half, or empty. For
                                // example, 7 draws three full icons, one half and one empty. x
                                // advances 11 pixels after a full icon and 7 otherwise.
                                int maxHps = currentProto.initialX;
                                for (int hpIcon = 0; hpIcon < 5; hpIcon++) {
                                    if (maxHps >= hpIcon * 2 + 2) {
                                        commandD.drawFrame(g, 18, hpBarX, 3, Graphics.TOP | Graphics.LEFT);
                                        hpBarX += 11;
                                    } else if (maxHps == hpIcon * 2 + 1) {
                                        commandD.drawFrame(g, 14, hpBarX, 5, Graphics.TOP | Graphics.LEFT);
                                        hpBarX += 7;
                                    } else {
                                        commandD.drawFrame(g, 13, hpBarX, 5, Graphics.TOP | Graphics.LEFT);
                                        hpBarX += 7;
                                    }
                                }
                            }
                            // spawnX is the divisor, so 0 skips the bar. The bar is 20 pixels at
                            // full value, for example 3 of 12 gives 5 pixels.
                            if (targetActor != null && targetActor.spawnX != 0) {
                                int barLen = targetActor.initialX * 20 / targetActor.spawnX;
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
                        // Icons are 16 pixels wide on an 18-pixel pitch, so the row is count * 18
                        // - 2 wide. For example, 3 icons on width 176 start at (176 - 54 + 2) / 2
                        // = 62.
                        int choiceLeft = (viewWidth - choiceCount * 18 + 2) / 2;
                        int choiceTop = viewHeight / 2 - 16;
                        for (int i = 0; i < choiceCount; i++) {
                            if (i == choiceSelected) {
                                // The selected icon sits 2 pixels higher than the others and gets
                                // a bevelled frame.
                                commandD.drawFrame(g, directionLevels[choiceIndices[i]], choiceLeft, choiceTop, Graphics.TOP | Graphics.LEFT);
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
                                commandD.drawFrame(g, directionLevels[choiceIndices[i]], choiceLeft, choiceTop + 2, Graphics.TOP | Graphics.LEFT);
                            }
                            choiceLeft += 18;
                        }
                        g.setFont(font);
                        int textW = font.stringWidth(actionLabels[choiceIndices[choiceSelected]]);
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
                        g.drawString(actionLabels[choiceIndices[choiceSelected]], textX, choiceTop + 22, Graphics.TOP | Graphics.LEFT);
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
                            // A negative portrait id leaves the portrait box empty.
                            if (portraitId >= 0) {
                                commandD.drawFrame(g, 31 + portraitId, 10, viewHeight - mh + 1, Graphics.TOP | Graphics.LEFT);
                            }
                            if (messages.elementAt(1) instanceof String) {
                                String text = (String) messages.elementAt(1);
                                g.setColor(0xFFFFFF);
                                g.setFont(font);
                                // At most two lines of maxChars characters are shown. Longer text
                                // is cut off.
                                int maxChars = (viewWidth - 8 - 41) / charWidth;
                                g.drawString(text.substring(0, Math.min(text.length(), maxChars)), 41, viewHeight - mh, Graphics.TOP | Graphics.LEFT);
                                if (text.length() > maxChars) {
                                    g.drawString(text.substring(maxChars, Math.min(text.length(), maxChars * 2)), 41, viewHeight - mh + fontHeight + 1, Graphics.TOP | Graphics.LEFT);
                                }
                            } else {
                                // texts[0] is the prompt, and the rest are options on the second
                                // line. highlightIndex counts options from 0, hence the i - 1
                                // match.
                                String[] texts = (String[]) messages.elementAt(1);
                                g.setColor(0xFFFFFF);
                                g.setFont(font);
                                int x = 41;
                                g.drawString(texts[0], x, viewHeight - mh, Graphics.TOP | Graphics.LEFT);
                                for (int i = 1; i < texts.length; i++) {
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
                            // Smallest line count keeping every line within 120 / charWidth
                            // characters. The text is then split evenly, for example 23 characters
                            // at 10 per line gives 3 lines of 8, 8 and 7. An empty string gives
                            // one empty line.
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
                        // Percentages of 40 flagged entries and 60 collected items, capped at 100.
                        // For example, 10 flagged gives 25.
                        int completion = countFlagged() * 100 / 40;
                        int collected = collectedCount * 100 / 60;
                        if (completion >= 100) {
                            completion = 100;
                        }
                        if (collected >= 100) {
                            collected = 100;
                        }
                        drawOutlinedText(g, "完成度:", 2, 2, 0xFFFFFF);
                        // Each call returns the width it drew, so the next piece starts where the
                        // previous one ended.
                        int pos = 2;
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
     * Draws s with a black copy one pixel up and left. It returns the width measured with this
     * class's font, not with whatever font g currently has.
     */
    private final int drawOutlinedText(Graphics g, String s, int x, int y, int foreground) {
        g.setColor(0);
        g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(foreground);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        return font.stringWidth(s);
    }
}
