import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// The game canvas: it loads the levels and moves the sprites on the tile map.
public class GameScreen extends Canvas implements Runnable {

    // Animation definitions, the sprites sorted for drawing, and the fixed objects of the level.
    public Vector actors    = new Vector();
    /**
     * addSprite keeps this list ordered by type and then by posY.
     */
    public Vector enemies   = new Vector();
    /**
     * Holds the objects read from the level records and is cleared on each load.
     */
    public Vector allies    = new Vector();

    private Vector messages  = new Vector();
    private Vector inventory = new Vector();
    private Vector frames    = new Vector();

    private Vector buffers = new Vector();
    private Vector effects = new Vector();

    private int[] groupTable = {0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3, 3, 1, 1, 1};
    private int flagA;

    public Image background = null;
    public SpriteSheet commandA;
    public SpriteSheet actorCounter;
    public SpriteSheet commandC;
    public SpriteSheet commandD;
    public SpriteSheet bossSprite;

    private int mapWidth = 0;
    private int mapHeight = 0;
    private int viewWidth;
    private int viewHeight;
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private int[] mapTiles;
    /**
     * One entry per tile in row-major order at index x + y*mapWidth; 1 marks a tile whose id is in
     * blockedTileIds.
     */
    private int[] mapMask;

    // Unit steps for the directions up, down, left and right.
    private int[] dirX = {0, 0, -1, 1};
    private int[] dirY = {-1, 1, 0, 0};

    private int busyCount = 0;
    private int alpha = 255;
    private int flashLevel;
    private int lineHeight = font.getHeight();
    private int charWidth = font.stringWidth("\u554a");
    private Actor targetActor = null;
    private int cooldown = 0;
    private int loadProgress = 0;
    private int extraState;
    private boolean[] keyDown  = new boolean[16];
    private boolean[] dirtyFlags  = new boolean[16];
    private Vector catalogData;
    private byte[] scriptData;

    /**
     * Resets the level state and reads the level with the given index from
     * the resource file: the tile map, the fixed objects and the level script.
     */
    private void loadLevel(int index) {
        mapTiles = null;
        mapMask = null;

        loadProgress++;
        this.repaint();

        background = null;
        cameraX = 0;
        cameraY = 0;

        viewWidth = getWidth();
        viewHeight = getHeight();

        targetX = -1;
        targetY = -1;

        busyCount = 0;
        alpha  = 255;
        flashLevel = 0;

        messages.removeAllElements();
        inventory.removeAllElements();
        frames.removeAllElements();

        commandA.clearCache(-1);
        actorCounter.clearCache(-1);
        commandC.clearCache(-1);
        bossSprite.clearCache(-1);
        enemies.removeAllElements();
        allies.removeAllElements();

        scriptData = null;

        catalogData.removeAllElements();

        InputStream is = getClass().getResourceAsStream("/t.png");

        try {
            // Skip the records of the levels before this one.
            for (int i = 0; i < index; i++) {
                // Each level record starts with a height byte and a width byte, then height*width
                // tile bytes. Java evaluates the two reads left to right, so the product is the
                // tile count; 12 and 20 skip 240 bytes.
                is.skip(is.read() * is.read());
                // Next comes an object count and 8 bytes per object, matching the fields read
                // below: three single bytes, two 2-byte addresses and one size byte.
                is.skip(is.read() * 8);
                // Last is a 2-byte script length, low byte first; the bytes 0x10 0x02 skip 0x0210
                // = 528 bytes.
                is.skip(is.read() | is.read() << 8);
            }

            mapHeight = is.read();
            mapWidth = is.read();

            int[] mapData = new int[mapWidth * mapHeight];
            mapMask = new int[mapWidth * mapHeight];

            for (int i1 = 0; i1 < mapHeight; i1++) {
                for (int j1 = 0; j1 < mapWidth; j1++) {
                    mapData[j1 + i1 * mapWidth] = is.read();
                    commandA.preloadImages(mapData[j1 + i1 * mapWidth]);

                    for (int k1 = 0; k1 < blockedTileIds.length; k1++) {
                        if (blockedTileIds[k1] != mapData[j1 + i1 * mapWidth]) {
                            continue;
                        }
                        mapMask[j1 + i1 * mapWidth] = 1;
                        break;
                    }
                }
            }

            markRegions(mapData);

            // Starting from 0, the steps 1 + 33 + 33 + 33 bring the progress to 100 once the level
            // is in.
            loadProgress += 33;
            this.repaint();

            int k = is.read();
            while (k-- > 0) {
                int startRecord = is.read();
                int endRecord = is.read();
                int runLength = is.read();
                // These addresses are stored high byte first, unlike the script length.
                int startAddress = is.read() << 8 | is.read();
                int endAddress = is.read() << 8 | is.read();
                // The stored byte is an offset, so the size lies between 1000 and 1255.
                int memSize = is.read() + 1000;

                Actor actor = new Actor(this, startRecord, endRecord, runLength, startAddress, endAddress, memSize);
                actor.active = true;
                allies.addElement(actor);
                applyEvents(actor.animIndex);
            }

            int l2 = is.read() | is.read() << 8;
            byte[] script = new byte[l2];

            for (int j3 = 0; j3 < l2; j3++) {
                script[j3] = (byte) is.read();
            }

            loadProgress += 33;
            this.repaint();

            loadCode(script);

            loadProgress += 33;
            this.repaint();

            // The map is set only after every part was read, so a failed read leaves mapTiles null
            // as it was set at the start.
            mapTiles = mapData;
        } catch (IOException ioexception) {
            // A read error leaves the level as far as it was loaded.
        } finally {
            try {
                is.close();
            } catch (IOException ioexception2) {}
        }

        // These resets and the two invoke calls come after the try, so they also run when the
        // level was read only in part.
        for (int j = 0; j < keyDown.length; j++) {
            keyDown[j] = false;
        }

        for (int k = 0; k < dirtyFlags.length; k++) {
            dirtyFlags[k] = false;
        }

        invoke(1, null);
        invoke(0, null);
    }

    /**
     * Tells whether a sprite of the given size fits at the given position
     * without overlapping a wall tile or another sprite.
     */
    private boolean canPlace(int targetX, int targetY, int segment, int maxLength, Actor self) {
        // Positions are sprite centres in pixels on 16-pixel tiles, and the whole box must stay on
        // the map. A 160-pixel-wide map and a 16-pixel sprite allow x from 8 to 151. This bound
        // also keeps the mapMask index below in range.
        if (targetX < segment / 2 || targetX >= mapWidth * 16 - segment / 2 || targetY < maxLength / 2 || targetY >= mapHeight * 16 - maxLength / 2) {
            return false;
        }

        for (int j = 0; j < enemies.size(); j++) {
            Actor actor = (Actor) enemies.elementAt(j);
            // Stationary and chained sprites never block.
            if (actor == self || actor.stationary) {
                continue;
            }
            if (actor.role != 2 && actor.role != 7 && actor.role != 4) {
                continue;
            }

            if (actor.chainNext != null) {
                continue;
            }

            // While flagA is 0, two ready sprites pass through each other.
            if (self != null && self.ready && actor.ready && flagA == 0) {
                continue;
            }
            // Doubled distances compare against full sizes without halving. Two 16-pixel boxes 16
            // apart only touch and do not count as overlapping.
            if (Math.abs(targetX - actor.posX) * 2 < segment + actor.width && Math.abs(targetY - actor.posY) * 2 < maxLength + actor.height) {
                return false;
            }
        }

        for (int l = 0; l < enemies.size(); l++) {
            Actor doorway = (Actor) enemies.elementAt(l);
            // A stationary role-1 sprite that contains the point accepts the spot at once and
            // skips the wall tile and the later sprite checks. Only the bounds and the role 2, 7
            // and 4 sprites tested above can still refuse it.
            if (doorway != self && doorway.stationary && doorway.role == 1 && Math.abs(targetX - doorway.posX) * 2 <= doorway.width && Math.abs(targetY - doorway.posY) * 2 <= doorway.height) {
                return true;
            }
        }

        if (mapMask[targetX / 16 + targetY / 16 * mapWidth] == 1) {
            return false;
        }

        for (int i1 = 0; i1 < enemies.size(); i1++) {
            Actor runner = (Actor) enemies.elementAt(i1);

            if (runner == self || runner.stationary) {
                continue;
            }

            if (runner.role == 1 || runner.role == 2 || runner.role == 7) {
                continue;
            }

            if (runner.role == 4) {
                continue;
            }

            if (runner.chainNext != null) {
                continue;
            }

            if (self != null && self.ready && runner.ready && flagA == 0) {
                continue;
            }

            if (Math.abs(targetX - runner.posX) * 2 < segment + runner.width && Math.abs(targetY - runner.posY) * 2 < maxLength + runner.height) {
                return false;
            }
        }

        for (int j1 = 0; j1 < allies.size(); j1++) {
            Actor shrine = (Actor) allies.elementAt(j1);
            if (shrine.stationary) {
                continue;
            }

            if (Math.abs(targetX - shrine.posX) * 2 < segment + shrine.width && Math.abs(targetY - shrine.posY) * 2 < maxLength + shrine.height) {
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

        for (int step = 1; step <= distance; step++) {
            targetX += dirX[direction];
            targetY += dirY[direction];

            // Leaving the map ends the search with null, as any obstacle does.
            if (targetX < self.width / 2 || targetX >= mapWidth * 16 - self.width / 2 || targetY < self.height / 2 || targetY >= mapHeight * 16 - self.height / 2) {
                return null;
            }

            // With no sprites at all the wall tiles are not checked.
            boolean passable = enemies.size() != 0;

            for (int j = 0; j < enemies.size(); j++) {
                Actor actor = (Actor) enemies.elementAt(j);
                if (actor == self || actor.stationary) {
                    continue;
                }
                if (actor.role != 2 && actor.role != 7) {
                    continue;
                }
                if (actor.chainNext != null) {
                    continue;
                }
                if (self.ready && actor.ready && flagA == 0) {
                    continue;
                }
                if (Math.abs(targetX - actor.posX) * 2 < self.width + actor.width && Math.abs(targetY - actor.posY) * 2 < self.height + actor.height) {
                    return null;
                }
            }

            for (int k = 0; k < enemies.size(); k++) {
                Actor exit = (Actor) enemies.elementAt(k);
                if (exit != self && exit.stationary && exit.role == 1 && Math.abs(targetX - exit.posX) * 2 <= exit.width && Math.abs(targetY - exit.posY) * 2 <= exit.height) {
                    passable = false;
                    break;
                }
            }

            // Inside a passage wall tiles do not block.
            if (passable && mapMask[targetX / 16 + targetY / 16 * mapWidth] == 1) {
                return null;
            }

            Actor crate = null;

            for (int l = 0; l < enemies.size(); l++) {
                Actor crate1 = (Actor) enemies.elementAt(l);
                if (crate1 == self || crate1.stationary) {
                    continue;
                }
                if (crate1.role == 1 || crate1.role == 2 || crate1.role == 7) {
                    continue;
                }
                if (crate1.chainNext != null) {
                    continue;
                }
                if (Math.abs(targetX - crate1.posX) * 2 < self.width + crate1.width && Math.abs(targetY - crate1.posY) * 2 < self.height + crate1.height) {
                    // A sprite hit from the side stops the move. For a vertical move the mover's
                    // centre must lie within the other sprite's width, and for a horizontal move
                    // within its height; otherwise null is returned.
                    if ((direction != 0 && direction != 1 || Math.abs(targetX - crate1.posX) * 2 >= crate1.width) && (direction != 2 && direction != 3 || Math.abs(targetY - crate1.posY) * 2 >= crate1.height)) {
                        return null;
                    }
                    // Two pushable sprites at the same step block the move, so at most one sprite
                    // is ever returned.
                    if (crate != null) {
                        return null;
                    }
                    crate = crate1;
                }
            }

            for (int i1 = 0; i1 < allies.size(); i1++) {
                Actor wall = (Actor) allies.elementAt(i1);
                if (wall.stationary) {
                    continue;
                }
                if (Math.abs(targetX - wall.posX) * 2 < self.width + wall.width && Math.abs(targetY - wall.posY) * 2 < self.height + wall.height) {
                    if ((direction != 0 && direction != 1 || Math.abs(targetX - wall.posX) * 2 >= wall.width) && (direction != 2 && direction != 3 || Math.abs(targetY - wall.posY) * 2 >= wall.height)) {
                        return null;
                    }
                    if (crate != null) {
                        return null;
                    }
                    crate = wall;
                }
            }

            // The search ends at the first step that reaches a pushable sprite.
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
            maxDistance = Math.min(maxDistance, y - self.height / 2);
        } else if (direction == 1) {
            // The last allowed centre is mapHeight*16 - height/2 - 1, as in canPlace. With 160
            // pixels, height 16 and y = 100, at most 51 steps remain.
            maxDistance = Math.min(maxDistance, mapHeight * 16 - self.height / 2 - y - 1);
        } else if (direction == 2) {
            maxDistance = Math.min(maxDistance, x - self.width / 2);
        } else if (direction == 3) {
            maxDistance = Math.min(maxDistance, mapWidth * 16 - self.width / 2 - x - 1);
        }

        // This also covers a sprite that already stands at the map edge.
        if (maxDistance <= 0) {
            return 0;
        }

        // A stationary sprite is not stopped by anything.
        if (self.stationary) {
            return maxDistance;
        }

        // Per step: 0 free, 1 inside a passage, 2 blocked by a sprite.
        byte[] rflags = new byte[maxDistance + 1];

        for (int i = 0; i < enemies.size(); i++) {
            Actor actor = (Actor) enemies.elementAt(i);
            if (actor == self || actor.stationary) {
                continue;
            }
            if (actor.role != 2 && actor.role != 7 && actor.role != 4) {
                continue;
            }
            if (actor.chainNext != null) {
                continue;
            }
            if (self.ready && actor.ready && flagA == 0) {
                continue;
            }
            boolean overlap = false;
            for (int step = 1; step <= maxDistance; step++) {
                if (Math.abs(x + step * moveX - actor.posX) * 2 < self.width + actor.width && Math.abs(y + step * moveY - actor.posY) * 2 < self.height + actor.height) {
                    overlap = true;
                    // Shrinking maxDistance here also shortens every later scan, so a role 2, 7 or
                    // 4 sprite is a hard stop that no passage can lift.
                    maxDistance = step - 1;
                    break;
                }
            }

            if (overlap && maxDistance == 0) {
                return 0;
            }
        }

        for (int j = 0; j < enemies.size(); j++) {
            Actor step = (Actor) enemies.elementAt(j);
            if (step == self || !step.stationary || step.role != 1) {
                continue;
            }
            for (int aj = 1; aj <= maxDistance; aj++) {
                if (Math.abs(x + aj * moveX - step.posX) * 2 <= step.width && Math.abs(y + aj * moveY - step.posY) * 2 <= step.height) {
                    // Passage steps are marked before the later loops, and those loops only mark
                    // steps still at 0. Inside a passage neither sprites nor wall tiles block.
                    rflags[aj] = 1;
                }
            }

        }
        for (int k = 0; k < enemies.size(); k++) {
            Actor actor1 = (Actor) enemies.elementAt(k);
            if (actor1 == self || actor1.stationary) {
                continue;
            }
            if (actor1.role == 1 || actor1.role == 2 || actor1.role == 7) {
                continue;
            }
            if (actor1.role == 4) {
                continue;
            }
            if (actor1.chainNext != null) {
                continue;
            }
            for (int dj = 1; dj <= maxDistance; dj++) {
                if (rflags[dj] == 0 && Math.abs(x + dj * moveX - actor1.posX) * 2 < self.width + actor1.width && Math.abs(y + dj * moveY - actor1.posY) * 2 < self.height + actor1.height) {
                    rflags[dj] = 2;
                }
            }
        }

        for (int l = 0; l < allies.size(); l++) {
            Actor actor2 = (Actor) allies.elementAt(l);
            if (actor2.stationary) {
                continue;
            }
            for (int ej = 1; ej <= maxDistance; ej++) {
                if (rflags[ej] == 0 && Math.abs(x + ej * moveX - actor2.posX) * 2 < self.width + actor2.width && Math.abs(y + ej * moveY - actor2.posY) * 2 < self.height + actor2.height) {
                    rflags[ej] = 2;
                }
            }
        }

        for (int step = 1; step <= maxDistance; step++) {
            x += moveX;
            y += moveY;

            if (rflags[step] == 2) {
                return step - 1;
            }

            // Steps inside a passage skip the wall check.
            if (rflags[step] == 0 && mapMask[x / 16 + y / 16 * mapWidth] == 1) {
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

            for (int k = 0; k < enemies.size(); k++) {
                Actor actor = (Actor) enemies.elementAt(k);
                if (actor.role != 6) {
                    continue;
                }
                // The containment test includes the box edges. A sprite whose box covers several
                // steps of the path fires once for each of those steps.
                if (Math.abs(targetX - actor.posX) * 2 <= actor.width && Math.abs(targetY - actor.posY) * 2 <= actor.height && actor.fixed == 0 && actor.state != 3 && actor.state != 4 && actor.chainNext == null) {
                    targetActor = actor;

                    cooldown = 30;

                    // Script 21 runs before script 20 for every hit, and targetActor ends up as
                    // the last sprite hit.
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

        for (int j = 0; j < enemies.size(); j++) {
            Actor actor = (Actor) enemies.elementAt(j);
            if (actor.role != 7 || actor.priority != 1)
                continue;
            if (Math.abs(cx - actor.posX) * 2 <= actor.width && Math.abs(cy - actor.posY) * 2 <= actor.height && actor.fixed == 0) {

                cooldown = 30;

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
        for (int j = 0; j < enemies.size(); j++) {
            Actor actor = (Actor) enemies.elementAt(j);
            if (actor == self || actor.role != 6 || actor.fixed != 0)
                continue;

            // Counting down from distance makes the farthest fitting step win. The first role-6
            // sprite in list order that has any fitting step decides, even when a plain spot lies
            // farther.
            for (int k = distance; k >= 1; k--) {

                int nx = self.posX + dirX[direction] * k;
                int ny = self.posY + dirY[direction] * k;
                if (Math.abs(nx - actor.posX) * 2 <= actor.width && Math.abs(ny - actor.posY) * 2 <= actor.height && canPlace(nx, ny, self.width, self.height, self)) {
                    return k;
                }
            }
        }

        // Otherwise the result is the farthest spot canPlace accepts, or 0 when none fits or
        // distance is below 1.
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
    private void applyEvents(int index) {
        Vector vector = (Vector) actors.elementAt(index);

        // A null definition has nothing to preload.
        if (vector == null) {
            return;
        }

        for (int i = 0; i < vector.size(); i++) {
            Object obj = vector.elementAt(i);

            if (obj instanceof int[]) {
                int[] positions = (int[]) obj;

                for (int j = 0; j < positions.length; j++) {
                    // Values from 1050 go to bossSprite, values from 1000 to 1049 go to commandC
                    // and lower ones go to actorCounter, each minus its base. 1053 preloads entry
                    // 3 of bossSprite.
                    if (positions[j] >= 1050) {
                        bossSprite.preloadImages(positions[j] - 1050);
                    } else if (positions[j] >= 1000) {
                        // In this flat form 1008 is not preloaded.
                        if (positions[j] != 1008) {
                            commandC.preloadImages(positions[j] - 1000);
                        }
                    } else {
                        actorCounter.preloadImages(positions[j]);
                    }
                }

                continue;
            }

            if (obj instanceof int[][]) {
                int[][] positions2 = (int[][]) obj;

                for (int k = 0; k < positions2.length; k++) {
                    for (int l = 0; l < positions2[k].length; l++) {
                        if (positions2[k][l] >= 1050) {
                            bossSprite.preloadImages(positions2[k][l] - 1050);
                        } else if (positions2[k][l] >= 1000) {
                            commandC.preloadImages(positions2[k][l] - 1000);
                        } else {
                            actorCounter.preloadImages(positions2[k][l]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a sprite to the list, kept sorted by type and then by vertical
     * position, and preloads its images.
     */
    private void addSprite(Actor actor) {
        actor.active = true;

        boolean inserted = false;

        for (int i = 0; i < enemies.size(); i++) {
            Actor actor1 = (Actor) enemies.elementAt(i);

            // The sprite goes before the first one of higher type, or of equal type lower on the
            // map. Sprites with equal type and posY keep their insertion order.
            if (actor1.type > actor.type || actor1.type == actor.type && actor1.posY > actor.posY) {
                enemies.insertElementAt(actor, i);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            enemies.addElement(actor);
        }

        applyEvents(actor.animIndex);
    }

    /**
     * Removes a sprite from the list; if it was the current target, the
     * target is cleared.
     */
    private void removeSprite(Actor actor) {

        // Only the first occurrence is removed, and an actor that is not in the list leaves it
        // unchanged.
        enemies.removeElement(actor);
        actor.active = false;

        // Clearing the target keeps a removed sprite from staying referenced as targetActor.
        if (actor == targetActor) {
            targetActor = null;
        }

    }

}
