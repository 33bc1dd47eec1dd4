/*
 * Runs a tile-based game screen on the MIDP Canvas. It loads sprite sheets, a frame pack and
 * wrapped help text, repainting as progress rises, and records key input in two boolean arrays. It
 * keeps on-screen actors in a Vector ordered for drawing, and stores effect counters as flat
 * id/amount pairs. Movement queries combine the direction step tables, actor bounding boxes and
 * the wall tile map to find how far an actor can move. Gameplay reactions go through numbered
 * runFunction calls, with argument arrays built here.
 */
package unnamed;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
* Main canvas class responsible for rendering, resource loading, key input
* and gameplay control.
*/
public class GameCanvas extends Canvas implements Runnable {

	public final Random random;
	private int[] cellFlags;
	private byte[] buffer;
	private Vector dataLists;
	private Object lock;
	// Counts presses of key 7; ten of them skip to the next level
	private int secretKeyCount;
	private Sprite[] sprites;
	private int[] actorSlots;
	// Help text, already wrapped into lines
	private Vector messages;
	private boolean dirty;
	private boolean dirty2;
	private boolean properQuit;
	private boolean quitPage;
	// Set on key press, kept until consumed
	private boolean[] dirtyFlags;
	// Set while the key is held down
	private boolean[] autoKeys;
	/**
	 * Raised in steps of 10 by loadResources, each step followed by a repaint. It reaches 100 when
	 * the frame pack reads without an IOException, and 80 when it does not, because two of the
	 * steps sit inside that try block.
	 */
	private int loadProgress;
	/**
	 * Set to 30 whenever a pickup or a hit fires its hooks.
	 */
	private int cooldown;
	/**
	 * Last actor hit by checkHitAlong; removeSprite clears it when that actor leaves the screen.
	 */
	private Sprite focusActor;
	private Sprite heldActor;
	private int shakeTimer;
	private Font font;
	// False when the "OZ" record store does not exist yet
	private boolean phoneBooting;
	private int busyTimer;
	// Per-direction step (0 up, 1 down, 2 left, 3 right)
	private int[] deltaY;
	private int[] deltaX;
	/**
	 * Set to level + 1 by the key-7 counter in keyPressed.
	 */
	private int nextLevel;
	// Tile map, 1 marks a wall
	private int[] layers;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Map height in 16-pixel tiles; with mapCols it bounds movement in clearDistance and indexes
	 * layers as column + row * mapCols.
	 */
	private int mapRows;
	private int mapCols;
	private int level;
	private int itemCount;
	/**
	 * Increased by every positive amount added to effect 9.
	 */
	private int bonusScore;
	public Image backgroundImage;
	public SpriteSheet sheet;
	public SpriteSheet menuTracker;
	public SpriteSheet actorTracker;
	public SpriteSheet actionButton;
	/**
	 * Passed as the first hook argument; in clearDistance, mode 0 lets two ally actors pass
	 * through each other.
	 */
	private int currentMode;
	// Required range of each action, 0 when no target is needed
	private int[] actionFlags2;
	// Actor kind each action applies to
	private int[] actionKind;
	// Pairs of (effect id, amount)
	private Vector effectCounters;
	// Actors on screen, sorted by layer and y
	public Vector activeActors;
	// Frame sets per actor kind, loaded from /imgpack.png
	public Vector frameSets = new Vector();

	/**
	 * Draws a black box with a brown outline, a white ring one pixel outside it, and a second
	 * brown frame two pixels out whose sides stop short, leaving the corners open. Single gold
	 * pixels mark the corners of the inner outlines. The drawing spans from x-2 to x+width+2, so
	 * callers need a two-pixel margin.
	 */
	private void drawPanel(Graphics g, int x, int y,
		int width, int height) {
		g.setColor(0x000000);
		g.fillRect(x, y, width, height);
		g.setColor(0x996600);
		g.drawRect(x, y, width, height);
		g.drawLine(x - 1, y - 2, x + width + 1, y - 2);
		g.drawLine(x - 2, y - 1, x - 2, y + height + 1);
		g.drawLine(x + width + 2, y + height + 1, x + width + 2, y - 1);
		g.drawLine(x + width + 1, y + height + 2, x - 1, y + height + 2);
		g.setColor(0xFFFFFF);
		g.drawRect(x - 1, y - 1, width + 2, height + 2);
		g.setColor(0xD7A106);
		g.drawLine(x, y, x, y);
		g.drawLine(x - 1, y - 1, x - 1, y - 1);
		g.drawLine(x, y + height, x, y + height);
		g.drawLine(x - 1, y + height + 1, x - 1, y + height + 1);
		g.drawLine(x + width, y, x + width, y);
		g.drawLine(x + width + 1, y - 1, x + width + 1, y - 1);
		g.drawLine(x + width, y + height, x
			+ width, y + height);
		g.drawLine(x + width + 1, y + height + 1, x
			+ width + 1, y + height + 1);
	}

	/**
	 * Returns a frame height rather than a frame index: ids from 1000 up use menuTracker at
	 * id-1000, lower ids use actorTracker, and a null sprite gives 0. For example, 1003 reads
	 * menuTracker frame 3.
	 */
	private int getSpriteFrame(Sprite s) {
		if (s == null)
			return 0;
		if (s.imageId >= 1000) {
			return menuTracker.frameHeight(s.imageId - 1000);
		} else {
			return actorTracker.frameHeight(s.imageId);
		}
	}

	/**
	 * Uses the same id split as getSpriteFrame, anchoring the frame at its bottom centre on (x,
	 * y). Id 1008 and any negative id draw nothing.
	 */
	private void drawSprite(Graphics g, int sprite, int x, int y) {
		if (sprite == 1008) return;
		if (sprite >= 1000) {
			menuTracker.draw(g, sprite - 1000, x, y,
				Graphics.HCENTER | Graphics.BOTTOM);
		} else if (sprite >= 0) {
			actorTracker.draw(g, sprite, x, y,
				Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	/**
	 * Clears only the held flag and leaves dirtyFlags set, so a press released before it is
	 * handled still registers. Math.abs matches negative key codes against the same cases.
	 */
	public void keyReleased(int keyCode) {
		keyCode = KeyMapper.minisoyoKeyConvert(keyCode);
		switch (Math.abs(keyCode)) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				autoKeys[0] = false;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				autoKeys[1] = false;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				autoKeys[2] = false;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				autoKeys[3] = false;
				break;
			case 21:
				autoKeys[4] = false;
				break;
			case 22:
				autoKeys[5] = false;
				break;
			case Canvas.KEY_STAR:
				autoKeys[6] = false;
				break;
			case 20:
			case Canvas.KEY_NUM5:
				autoKeys[7] = false;
				break;
			case Canvas.KEY_POUND:
				autoKeys[8] = false;
				break;
		}
	}

	/**
	 * Each recognised key sets both its held flag and its pending flag in the same slot. Slots 0
	 * to 3 follow the direction order used by deltaX and deltaY.
	 */
	public void keyPressed(int keyCode) {
		keyCode = KeyMapper.minisoyoKeyConvert(keyCode);
		switch (Math.abs(keyCode)) {
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				autoKeys[0] = dirtyFlags[0] = true;
				break;
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				autoKeys[1] = dirtyFlags[1] = true;
				break;
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				autoKeys[2] = dirtyFlags[2] = true;
				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				autoKeys[3] = dirtyFlags[3] = true;
				break;
			case 21:
				autoKeys[4] = dirtyFlags[4] = true;
				break;
			case 22:
				autoKeys[5] = dirtyFlags[5] = true;
				break;
			case Canvas.KEY_STAR:
				autoKeys[6] = dirtyFlags[6] = true;
				break;
			case 20:
			case Canvas.KEY_NUM5:
				autoKeys[7] = dirtyFlags[7] = true;
				break;
			case Canvas.KEY_POUND:
				autoKeys[8] = dirtyFlags[8] = true;
				break;
			case Canvas.KEY_NUM7:
				secretKeyCount++;
				break;
		}
		// Checked after every key, but the count only changes on key 7. Resetting it to zero means
		// the next skip needs ten fresh presses; at level 3, for example, the tenth press sets
		// nextLevel to 4.
		if (secretKeyCount >= 10) {
			nextLevel = level + 1;
			secretKeyCount = 0;
		}
	}

	/**
	 * Fixes the screen at 176x208, then loads the images, frame pack and help text in order,
	 * adding to loadProgress and repainting after each stage.
	 */
	private void loadResources() {
		screenWidth = 176;
		screenHeight = 208;

		RecordStore r = null;
		// Starts true and is cleared only when opening the store without creating it throws.
		phoneBooting = true;
		try {
			try {
				r = RecordStore.openRecordStore("OZ", false);
			} catch (RecordStoreException e) {
				phoneBooting = false;
			}
		} finally { try { r.closeRecordStore(); } catch (Exception ee) {} }

		actionButton = new SpriteSheet(readResource(getClass().getResourceAsStream("/m.png")));
		loadProgress += 10;
		repaint();
		actorTracker = new SpriteSheet(readResource(getClass().getResourceAsStream("/p.png")));
		loadProgress += 10;
		repaint();
		menuTracker = new SpriteSheet(readResource(getClass().getResourceAsStream("/o.png")));
		loadProgress += 10;
		repaint();
		loadProgress += 10;
		repaint();
		loadProgress += 10;
		repaint();
		sheet = new SpriteSheet(readResource(getClass().getResourceAsStream("/u.png")));
		// After loading, the sheet drops its source reference.
		sheet.load(-1);
		sheet.source = null;
		loadProgress += 10;
		repaint();

		// Frame pack: a 16-bit set count, then per set an entry count (255 = no set)
		// and entries of type 0 (four frame lists) or type 1 (one frame list)
		InputStream packStream = getClass().getResourceAsStream("/imgpack.png");
		try {
			// Reads a big-endian 16-bit set count; for example, bytes 0x00 0x05 give 5 sets. Frame
			// ids are read the same way, so ids of 1000 and above fit.
			int setCount = packStream.read() << 8 | packStream.read();
			while (setCount-- > 0) {
				int entryCount = packStream.read();
				Vector frames;
				if (entryCount != 255) {
					frames = new Vector();
					while (entryCount-- > 0) {
						int entryType = packStream.read();
						if (entryType == 0) {
							int[][] sides = new int[4][];
							for (int side = 0; side < 4; side++) {
								int length = packStream.read();
								sides[side] = new int[length];
								for (int fi = 0; fi < length; fi++) {
									sides[side][fi] = packStream.read() << 8 | packStream.read();
								}
							}
							frames.addElement(sides);
						} else if (entryType == 1) {
							int length = packStream.read();
							int[] list = new int[length];
							for (int fi = 0; fi < length; fi++) {
								list[fi] = packStream.read() << 8 | packStream.read();
							}
							frames.addElement(list);
						}
					}
				} else {
					// A null entry still takes a slot, so each frameSets index stays equal to the
					// actor kind that preloadFrames looks up.
					frames = null;
				}
				frameSets.addElement(frames);
			}
			loadProgress += 10;
			repaint();
			loadProgress += 10;
			repaint();
		} catch (IOException ex) {
		} finally {
			try {
				packStream.close();
			} catch (IOException ex) {}
		}
		loadProgress += 10;
		repaint();

		// Help text: 16-bit little-endian characters, wrapped to the screen width
		InputStream helpStream = getClass().getResourceAsStream("/h.png");
		try {
			String line = "";
			int low;
			while ((low = helpStream.read()) != -1) {
				// Characters are stored low byte first; for example, bytes 0x41 0x00 give 'A'.
				int ch = helpStream.read() << 8 | low;
				// The current line is flushed on a newline, or when adding the character would
				// reach 162 pixels (176 - 14). An overflowing character then starts the next line,
				// while a newline is dropped. Two newlines in a row add an empty line.
				if (ch == 10 || font.stringWidth(line + (char) ch) >= screenWidth - 14) {
					messages.addElement(line);
					line = "";
				}
				if (ch != 10) {
					line = line + (char) ch;
				}
			}
			// Flushes text that follows the last break.
			if (line.length() > 0) {
				messages.addElement(line);
			}
		} catch (IOException ex) {
		} finally {
			try {
				helpStream.close();
			} catch (IOException ex) {}
		}

		loadProgress += 10;
		repaint();

		try {
			// Holds the finished progress screen for 500 ms before the background image is
			// released.
			Thread.sleep(500);
		} catch (InterruptedException ex) {}

		backgroundImage = null;
	}

	/**
	 * Builds the argument array {mode, actor, action, target} and passes the same array to hook 7
	 * and then hook 6.
	 */
	private void notifyEvent(Sprite s, int otherAction, Sprite actor2) {
		Object args[] = { new Integer(currentMode), s, new Integer(otherAction), actor2 };
		runFunction(7, args);
		runFunction(6, args);
	}

	/**
	 * An action applies only to actors of its kind. When the action has a range, a target must
	 * exist, lie within 8 pixels sideways, lie within range + 8 ahead, and be on the side the
	 * actor faces. Hook 13 and then hook 12 can veto; an undefined hook does not block, and a veto
	 * from 13 skips 12.
	 */
	private boolean canPlace(Sprite s, int otherAction, Sprite actor2) {
		if (actionKind[otherAction] != s.kind) return false;
		if (actionFlags2[otherAction] != 0) {
			if (actor2 == null) return false;
			int distX = Math.abs(s.x - actor2.x);
			int distY = Math.abs(s.y - actor2.y);
			// For example, with range 16 while facing up, a target 5 pixels sideways and 20 pixels
			// away passes, since 20 <= 24.
			if ((s.direction == 0 || s.direction == 1) && (distX > 8 || distY > actionFlags2[otherAction]+8)) return false;
			// Smaller y is up, so facing up (0) fails when the target is below, and facing down
			// (1) fails when it is above.
			if (s.direction == 0 && s.y<actor2.y || s.direction == 1 && s.y>actor2.y) return false;
			if ((s.direction == 2 || s.direction == 3) && (distY > 8 || distX > actionFlags2[otherAction]+8)) return false;
			if (s.direction == 2 && s.x<actor2.x || s.direction == 3 && s.x>actor2.x) return false;
		}
		Object args[] = { new Integer(currentMode), s, new Integer(otherAction), actor2 };
		if (isDefined(13) && !isTruthy(runFunction(13, args))) return false;
		if (isDefined(12) && !isTruthy(runFunction(12, args))) return false;
		return true;
	}

	/**
	 * Scans the id/amount pairs and returns 0 for an id that is not present.
	 */
	private int getEffectCount(int ef) {
		for (int ti=0; ti<effectCounters.size()/2; ti++)
			if (((Integer)effectCounters.elementAt(ti*2)).intValue()==ef)
				return  ((Integer)effectCounters.elementAt(ti*2+1)).intValue();
		return 0;
	}

	/**
	 * When the result drops to 0 or below, the pair is removed; for example, 5 minus 7 removes it.
	 * Removing at ti*2 twice deletes the id and then the amount, which shifts into its place. An
	 * unknown id is ignored.
	 */
	private void reduceEffect(int ef, int amount) {
		for (int ti=0; ti<effectCounters.size()/2; ti++)
			if (((Integer)effectCounters.elementAt(ti*2)).intValue()==ef) {
				int value = ((Integer)effectCounters.elementAt(ti*2+1)).intValue() - amount;
				if (value<=0) {
					effectCounters.removeElementAt(ti*2);
					effectCounters.removeElementAt(ti*2);
				} else effectCounters.setElementAt(new Integer(value), ti*2+1);
				return;
			}
	}

	/**
	 * Non-positive amounts are ignored. An existing id has its amount increased in place;
	 * otherwise a new pair is appended.
	 */
	private void addEffect(int ef, int amount) {
		if (amount<=0) return;
		if (ef == 9) bonusScore += amount;
		for (int ti=0; ti<effectCounters.size()/2; ti++)
			if (((Integer)effectCounters.elementAt(ti*2)).intValue()==ef) {
				int value = ((Integer)effectCounters.elementAt(ti*2+1)).intValue() + amount;
				effectCounters.setElementAt(new Integer(value), ti*2+1);
				return;
			}
		effectCounters.addElement(new Integer(ef));
		effectCounters.addElement(new Integer(amount));
	}

	private void removeSprite(Sprite s) {
		activeActors.removeElement(s);
		s.active = false;
		if (s==focusActor) focusActor = null;
	}

	/**
	 * Inserts the actor before the first one with a higher layer, or the same layer and greater y.
	 * Actors with equal layer and y therefore keep arrival order. Its frames are then preloaded,
	 * so its kind must be a valid frameSets index.
	 */
	private void addSprite(Sprite s) {
		boolean added = false;
		s.active = true;
		for (int ti=0; ti<activeActors.size(); ti++) {
			Sprite sS = ((Sprite)(activeActors.elementAt(ti)));
			if (sS.layer>s.layer||(sS.layer==s.layer&&sS.y>s.y)) {
				activeActors.insertElementAt(s,ti);
				added = true;
				break;
			}
		}
		if (!added) activeActors.addElement(s);

		preloadFrames(s.kind);
	}

	/**
	 * Loads every frame id listed for the kind, in both the single lists and the four-side lists,
	 * from the sheet chosen by the 1000 split. Kinds whose set is null load nothing.
	 */
	private void preloadFrames(int kind) {
		Vector frames = (Vector)frameSets.elementAt(kind);
		if (frames!=null) {
			for (int ti=0; ti<frames.size(); ti++) {
				Object entry = frames.elementAt(ti);
				if (entry instanceof int[]) {
					int[] list = (int[])entry;
					for (int tii=0; tii<list.length; tii++) {
						if (list[tii]>=1000) {
							if (list[tii] != 1008) {
								menuTracker.load(list[tii] - 1000);
							}
						} else {
							actorTracker.load(list[tii]);
						}
					}
				} else if (entry instanceof int[][]) {
					int[][] sides = (int[][])entry;
					for (int tii=0; tii<sides.length; tii++) {
						for (int tiii=0; tiii<sides[tii].length; tiii++) {
							if (sides[tii][tiii]>=1000) {
								menuTracker.load(sides[tii][tiii] - 1000);
							} else {
								actorTracker.load(sides[tii][tiii]);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * First looks for another category-6 actor in state 0. It tries steps from maxStep down to 1
	 * and returns the first step whose point falls inside that actor's box and passes the area
	 * check, so such actors act as landing targets. Otherwise it returns the longest free step
	 * from maxStep down to 1, or 0 when no step is free.
	 */
	public int findMaxStep(Sprite s, int dir, int maxStep) {

		int ti;

		for (ti=0; ti<this.activeActors.size(); ti++) {
			Sprite sS = ((Sprite)(activeActors.elementAt(ti)));
			if (sS != s && sS.category == 6 && sS.state == 0) {
				for (int st=maxStep; st>=1; st--) {
					int x2 = s.x + deltaX[dir] * st;
					int y2 = s.y + deltaY[dir] * st;
					if (Math.abs(x2 - sS.x)*2 <= sS.width && Math.abs(y2 - sS.y)*2 <= sS.height)
						if (isAreaFree(x2, y2, s.width, s.height, s))
							return st;
				}
			}
		}

		for (ti=maxStep; ti>=1; ti--) {
			int x2 = s.x + deltaX[dir] * ti;
			int y2 = s.y + deltaY[dir] * ti;
			if (isAreaFree(x2, y2, s.width, s.height, s))
				return ti;
		}

		return 0;
	}

	/**
	 * Every matching category-7 actor whose box contains the actor's position fires, not just the
	 * first one found. Each sets the cooldown and calls hooks 21 and then 20 with the actor, the
	 * pickup and the direction.
	 */
	public void checkPickups(Sprite s) {
		int x2 = s.x;
		int y2 = s.y;
		for (int ti=0; ti<this.activeActors.size(); ti++) {
			Sprite sS = ((Sprite)(activeActors.elementAt(ti)));
			if (sS.category == 7 && sS.touchMode == 1) {
				if (Math.abs(x2-sS.x)*2 <= sS.width && Math.abs(y2-sS.y)*2 <= sS.height && sS.state == 0) {
					cooldown = 30;
					runFunction(21, new Object[] { s, sS, new Integer(s.direction) });
					runFunction(20, new Object[] { s, sS, new Integer(s.direction) });
				}
			}
		}
	}

	/**
	 * Walks one step at a time from the given point. At each step, every qualifying category-6
	 * actor fires hooks 21 and then 20. An actor that covers several steps fires once per step,
	 * and focusActor ends as the last actor hit.
	 */
	private void checkHitAlong(int x2, int y2, int dir, int maxStep, Sprite s) {
		for (int st=1; st<=maxStep; st++) {
			x2 += deltaX[dir];
			y2 += deltaY[dir];
			for (int ti=0; ti<this.activeActors.size(); ti++) {
				Sprite sS = ((Sprite)(activeActors.elementAt(ti)));
				if (sS.category == 6 && Math.abs(x2-sS.x)*2 <= sS.width && Math.abs(y2-sS.y)*2 <= sS.height && sS.state == 0 && sS.status != 3 && sS.status != 4 && sS.attachedTo==null) {
					focusActor = sS;
					cooldown = 30;
					runFunction(21, new Object[] { s, sS, new Integer(dir) });
					runFunction(20, new Object[] { s, sS, new Integer(dir) });
				}
			}
		}
	}

	/**
	 * Clamps the step count to the map edge first. For example, facing up (0) with y 20 and height
	 * 16 allows at most 12. Passable actors skip every further check.
	 */
	public int clearDistance(Sprite s, int dir, int maxStep) {
		int x2 = s.x, y2 = s.y;
		int ti = 0;
		int stepX = deltaX[dir];
		int stepY = deltaY[dir];
		if (dir == 0) {
			maxStep = Math.min(maxStep, y2 - s.height/2);
		} else if (dir == 1) {
			maxStep = Math.min(maxStep, mapRows*16 - s.height/2 - y2 - 1);
		} else if (dir == 2) {
			maxStep = Math.min(maxStep, x2 - s.width/2);
		} else if (dir == 3) {
			maxStep = Math.min(maxStep, mapCols*16 - s.width/2 - x2 - 1);
		}
		if (maxStep <= 0) return 0;
		if (s.passable) return maxStep;
		// Per step: 0 free, 1 covered by a passable floor actor, 2 blocked by an actor
		byte safety[] = new byte[maxStep+1];
		int actualMax = maxStep;
		for (ti=0; ti<activeActors.size(); ti++) {
			Sprite sS = ((Sprite)(activeActors.elementAt(ti)));
			// This test uses box-to-box overlap with strict <, while the floor test below only
			// checks whether the actor's centre lies inside the floor box.
			if (sS!=s && !sS.passable && (sS.category == 2 || sS.category == 7 || sS.category == 4) && sS.attachedTo==null && !(s.ally && sS.ally && currentMode == 0)) {
				for (int st=1; st<=actualMax; st++)
					if (Math.abs(x2+st*stepX - sS.x)*2 < s.width+sS.width && Math.abs(y2+st*stepY - sS.y)*2 < s.height+sS.height) {
						actualMax = st-1;
						if (actualMax == 0) return 0;
						break;
					}
			}
			if (sS!=s && sS.passable && sS.category == 1) {
				for (int st=1; st<=actualMax; st++)
					if (Math.abs(x2+st*stepX - sS.x)*2 <= sS.width && Math.abs(y2+st*stepY - sS.y)*2 <= sS.height)
						safety[st] = 1;
			}
			if (sS!=s && !sS.passable && sS.category != 1 && sS.category != 2 && sS.category != 7 && sS.category != 4 && sS.attachedTo==null) {
				for (int st=1; st<=actualMax; st++)
					if (safety[st] == 0 && Math.abs(x2+st*stepX - sS.x)*2 < s.width+sS.width && Math.abs(y2+st*stepY - sS.y)*2 < s.height+sS.height)
						safety[st] = 2;
			}
		}
		// Walks the remaining steps and stops before any step marked 2, or before an uncovered
		// step whose centre tile is a wall. For example, with actualMax 5 and a wall at step 3,
		// the result is 2. Steps covered by a floor actor ignore the tile map.
		for (int st=1; st<=actualMax; st++) {
			x2 += stepX;
			y2 += stepY;
			if (safety[st]==2) return st-1;
			else if (safety[st]==0 && layers[x2/16 + y2/16*mapCols]==1) {
				return st-1;
			}
		}
		return actualMax;
	}
}
