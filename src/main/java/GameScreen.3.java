import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that loads the game's resources, tracks key state and draws sprites, the light fog, the
 * striped wipe and framed boxes.
 */
public class GameScreen extends Canvas implements Runnable {
	public Vector actors = new Vector();
	public Vector enemies = new Vector();
	public Vector allies = new Vector();
	private Vector inventory = new Vector();
	private Vector counters = new Vector();
	private Vector buffers = new Vector();
	private Vector effects = new Vector();
	/**
	 * Indexed by action type, so the valid action types are 0 to 14; each entry is the actor type
	 * allowed to perform that action.
	 */
	private int[] cellKinds = new int[] { 0, 1, 2, 0, 1, 2, 0, 0, 3, 3, 3, 3, 1, 1, 1 };
	/**
	 * Indexed by action type; a nonzero entry is the reach along the facing axis, so 16 allows a
	 * target up to 24 away.
	 */
	private int[] directionFlags = new int[] { 16, 16, 16, 16, 16, 16, 16, 0, 16, 0, 0, 0, 16, 0, 0 };
	private int flagA;
	public Image background = null;
	public SpriteSheet commandA;
	public SpriteSheet actorCounter;
	public SpriteSheet commandC;
	public SpriteSheet commandD;
	public SpriteSheet bossSprite;
	public Image bannerImage;
	private int collectedCount = 0;
	private int screenState = -1;
	private int viewWidth;
	private int viewHeight;
	private int cameraX;
	private int cameraY;
	private int targetX;
	private int targetY;
	private int selectedIndex = -1;
	private int alpha = 255;
	private int flashLevel;
	private boolean canReset = false;
	private Font font = Font.getFont(0, 0, 8);
	private int fontHeight = font.getHeight();
	private int charWidth = font.stringWidth("\u554a");
	private MIDlet midlet;
	private int loadProgress = 0;
	private int dialogState;
	private int lightHeight;
	private byte[] lightLevels;
	private byte[] lightTypes;
	/**
	 * keyDown follows the physical key, while dirtyFlags stay set after release so that a tap
	 * between two frames is still seen.
	 */
	private boolean[] keyDown = new boolean[16];
	private boolean[] dirtyFlags = new boolean[16];
	private Vector helpLines = new Vector();
	private int depth = 0;
	public int[] backBuffer;
	private int frameCount;
	public final Random random;

	// counters holds flat (key, amount) pairs
	private void addCounter(int key, int n) {
		// Zero or negative amounts are ignored, so no pair is ever stored with a non-positive
		// amount.
		if (n <= 0) {
			return;
		}
		if (key == 9) {
			collectedCount += n;
		}
		for (int index = 0; index < counters.size() / 2; ++index) {
			if (((Integer) counters.elementAt(index * 2)).intValue() == key) {
				final int total = ((Integer) counters.elementAt(index * 2 + 1)).intValue() + n;
				counters.setElementAt(new Integer(total), index * 2 + 1);
				return;
			}
		}
		// A new key goes at the end as a key followed by its amount.
		counters.addElement(new Integer(key));
		counters.addElement(new Integer(n));
	}

	private void removeCounter(final int key, final int n) {
		for (int i = 0; i < this.counters.size() / 2; ++i) {
			if (((Integer) this.counters.elementAt(i * 2)).intValue() == key) {
				final int left = ((Integer) this.counters.elementAt(i * 2 + 1)).intValue() - n;
				// A pair whose amount reaches zero or below is removed entirely; an unknown key is
				// a no-op.
				if (left <= 0) {
					this.counters.removeElementAt(i * 2);
					// The same index again, because removing the key shifted its amount down into
					// that slot.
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

	private boolean isValidMove(final Actor actorA, final int actionType, final Actor actorB) {
		// An actionType outside 0..14 throws here, before any target check.
		if (this.cellKinds[actionType] != actorA.type) {
			return false;
		}
		// Ranged actions need a target within 8 across the facing axis and on the side the actor
		// faces.
		if (this.directionFlags[actionType] != 0) {
			if (actorB == null) {
				return false;
			}
			final int dx = Math.abs(actorA.posX - actorB.posX);
			final int dy = Math.abs(actorA.posY - actorB.posY);
			final int dir = actorA.direction;
			if ((dir == 0 || dir == 1) && (dx > 8 || dy > this.directionFlags[actionType] + 8)) {
				return false;
			}
			if ((dir == 0 && actorA.posY < actorB.posY) || (dir == 1 && actorA.posY > actorB.posY)) {
				return false;
			}
			if ((dir == 2 || dir == 3) && (dy > 8 || dx > this.directionFlags[actionType] + 8)) {
				return false;
			}
			if ((dir == 2 && actorA.posX < actorB.posX) || (dir == 3 && actorA.posX > actorB.posX)) {
				return false;
			}
		}
		Object[] args = new Object[] { new Integer(this.flagA), actorA, new Integer(actionType), actorB };
		// Entry 13, then entry 12, may each veto the move when present; a missing entry never
		// vetoes.
		if (this.hasEntry(13) && !isTruthy(this.invoke(13, args))) {
			return false;
		}
		if (this.hasEntry(12) && !isTruthy(this.invoke(12, args))) {
			return false;
		}
		return true;
	}

	private void notifyListeners(final Actor actorA, final int actionType, final Actor actorB) {
		final Object[] args = { new Integer(this.flagA), actorA, new Integer(actionType), actorB };
		// Receives the same argument layout as the checks in isValidMove, with entry 7 called
		// before 6.
		this.invoke(7, args);
		this.invoke(6, args);
	}

	private void initResources() {
		this.viewWidth = this.getWidth();
		this.viewHeight = this.getHeight();
		RecordStore s = null;
		// canReset ends up true only if the "OZ" store already exists, since opening is done
		// without creating it.
		this.canReset = true;
		try {
			try {
				s = RecordStore.openRecordStore("OZ", false);
			} catch (RecordStoreException e) {
				this.canReset = false;
			}
		} finally {
			try {
				// s is still null when the open failed; that exception is swallowed with any close
				// error.
				s.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		InputStream f = null;
		this.commandA = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/m.png")));
		// Ten steps of 10 bring loadProgress to 100 once loading ends.
		this.loadProgress += 10;
		this.repaint();
		this.actorCounter = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/p.png")));
		this.loadProgress += 10;
		this.repaint();
		this.commandC = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/o.png")));
		this.loadProgress += 10;
		this.repaint();
		this.bossSprite = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/o2.png")));
		this.loadProgress += 10;
		this.repaint();
		this.loadProgress += 10;
		this.repaint();
		this.commandD = new SpriteSheet(readAllBytes(this.getClass().getResourceAsStream("/u.png")));
		this.commandD.preloadImages(-1);
		this.commandD.data = null;
		this.loadProgress += 10;
		this.repaint();
		// image pack: entry count, then per entry a part count (255 = empty) and typed parts,
		// followed by two 167x48 byte maps
		f = this.getClass().getResourceAsStream("/imgpack.png");
		try {
			// The entry count is big-endian, first byte high.
			int n = f.read() << 8 | f.read();
			while (n-- > 0) {
				final int type = f.read();
				Vector v = null;
				// An entry of 255 still adds a null below, so entry indices stay aligned with the
				// file.
				if (type != 255) {
					v = new Vector();
					for (int m = type; m-- > 0;) {
						final int t = f.read();
						if (t == 0) {
							// A type 0 part is four lists, each a one-byte length followed by that
							// many big-endian 16-bit values.
							final int[][] imgr = new int[4][];
							for (int s2 = 0; s2 < 4; ++s2) {
								final int l = f.read();
								imgr[s2] = new int[l];
								for (int k = 0; k < l; ++k) {
									imgr[s2][k] = (f.read() << 8 | f.read());
								}
							}
							v.addElement(imgr);
						} else {
							if (t != 1) {
								continue;
							}
							final int s2 = f.read();
							final int[] imgo = new int[s2];
							for (int k = 0; k < s2; ++k) {
								imgo[k] = (f.read() << 8 | f.read());
							}
							v.addElement(imgo);
						}
					}
				}
				this.actors.addElement(v);
			}
			this.loadProgress += 10;
			this.repaint();
			// dialogState doubles as the map width here; each map is 167 * 48 = 8016 bytes.
			this.dialogState = 167;
			this.lightHeight = 48;
			this.lightLevels = new byte[this.dialogState * this.lightHeight];
			this.lightTypes = new byte[this.dialogState * this.lightHeight];
			for (int s2 = 0; s2 < this.dialogState * this.lightHeight; ++s2) {
				this.lightLevels[s2] = (byte) f.read();
			}
			this.loadProgress += 10;
			this.repaint();
			for (int s2 = 0; s2 < this.dialogState * this.lightHeight; ++s2) {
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
			while ((c = f.read()) != -1) {
				// The low byte comes first, so bytes 0x41 0x00 give 'A'.
				final int ch = f.read() << 8 | c;
				// A newline ends the line and is dropped; a character that would reach viewWidth -
				// 14 starts the next line instead.
				if (ch == 10 || this.font.stringWidth(line + (char) ch) >= this.viewWidth - 14) {
					this.helpLines.addElement(line);
					line = "";
				}
				if (ch != 10) {
					line += (char) ch;
				}
			}
			// Keeps the final line when the text has no trailing newline.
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
			Thread.sleep(500L);
		} catch (InterruptedException ex4) {
		}
		try {
			// If the banner cannot be loaded, bannerImage stays null.
			this.bannerImage = Image.createImage("/ti.png");
		} catch (IOException ex5) {
		}
	}

	public void keyPressed(int k) {
		// Negative key codes are treated like their positive value.
		switch (Math.abs(k)) {
		case 1:
		case 50: {
			this.dirtyFlags[0] = (this.keyDown[0] = true);
			break;
		}
		case 2:
		case 56: {
			this.dirtyFlags[1] = (this.keyDown[1] = true);
			break;
		}
		case 3:
		case 52: {
			this.dirtyFlags[2] = (this.keyDown[2] = true);
			break;
		}
		case 4:
		case 54: {
			this.dirtyFlags[3] = (this.keyDown[3] = true);
			break;
		}
		case 6: {
			this.dirtyFlags[4] = (this.keyDown[4] = true);
			break;
		}
		case 7: {
			this.dirtyFlags[5] = (this.keyDown[5] = true);
			break;
		}
		case 42: {
			this.dirtyFlags[6] = (this.keyDown[6] = true);
			break;
		}
		case 5:
		case 53: {
			this.dirtyFlags[7] = (this.keyDown[7] = true);
			break;
		}
		case 35: {
			this.dirtyFlags[8] = (this.keyDown[8] = true);
			break;
		}
		case 55: {
			// Counted toward the skip rather than stored as a key state.
			this.depth++;
			break;
		}
		}
		// ten presses of key 7 skip to the next state
		if (this.depth >= 10) {
			this.selectedIndex = this.screenState + 1;
			this.depth = 0;
		}
	}

	public void keyReleased(final int k) {
		switch (Math.abs(k)) {
		case 1:
		case 50: {
			this.keyDown[0] = false;
			break;
		}
		case 2:
		case 56: {
			this.keyDown[1] = false;
			break;
		}
		case 3:
		case 52: {
			this.keyDown[2] = false;
			break;
		}
		case 4:
		case 54: {
			this.keyDown[3] = false;
			break;
		}
		case 6: {
			this.keyDown[4] = false;
			break;
		}
		case 7: {
			this.keyDown[5] = false;
			break;
		}
		case 42: {
			this.keyDown[6] = false;
			break;
		}
		case 5:
		case 53: {
			this.keyDown[7] = false;
			break;
		}
		case 35: {
			this.keyDown[8] = false;
			break;
		}
		}
	}

	private void drawSprite(final Graphics g, final int spriteId, final int x, final int y) {
		// Sprite ids map 1050 and up to bossSprite, 1008 to the banner, 1000 to 1049 to commandC
		// and 0 to 999 to actorCounter; negatives draw nothing. Anchor 33 is horizontal centre
		// plus bottom.
		if (spriteId >= 1050) {
			this.bossSprite.drawFrame(g, spriteId - 1050, x, y, 33);
		} else if (spriteId == 1008) {
			g.drawImage(this.bannerImage, x, y, 33);
		} else if (spriteId >= 1000) {
			this.commandC.drawFrame(g, spriteId - 1000, x, y, 33);
		} else if (spriteId >= 0) {
			this.actorCounter.drawFrame(g, spriteId, x, y, 33);
		}
	}

	private int getSpriteWidth(final Actor actor) {
		if (actor == null) {
			return 0;
		}
		// Same ranges as drawSprite except that 1008 goes to commandC frame 8 and negatives reach
		// actorCounter.
		if (actor.frame >= 1050) {
			return this.bossSprite.getFrameX(actor.frame - 1050);
		}
		if (actor.frame >= 1000) {
			return this.commandC.getFrameX(actor.frame - 1000);
		}
		return this.actorCounter.getFrameX(actor.frame);
	}

	private void drawFog(final Graphics g) {
		int fade = 255 - this.alpha;
		// The buffer is shared with drawWipe and only grows.
		if (this.backBuffer == null || this.backBuffer.length < this.viewWidth * this.viewHeight) {
			this.backBuffer = new int[this.viewWidth * this.viewHeight];
		}
		// The fade becomes the alpha byte over black; alpha 255 gives a fully transparent fog.
		fade <<= 24;
		for (int p = 0; p < this.viewWidth * this.viewHeight; ++p) {
			this.backBuffer[p] = fade;
		}
		for (int enemyIndex = 0; enemyIndex < this.enemies.size(); ++enemyIndex) {
			final Actor enemy = (Actor) this.enemies.elementAt(enemyIndex);
			if (enemy.counter != 0) {
				if (enemy.priority == 1) {
					// flickering light radius around the actor
					final int r = enemy.counter + Math.abs(this.random.nextInt()) % 5 - 2;
					final int r2 = r * r;
					for (int dx = -r; dx < r; ++dx) {
						final int x = dx + enemy.posX - this.cameraX;
						if (x >= 0) {
							if (x < this.viewWidth) {
								for (int dy = -r; dy < r; ++dy) {
									final int y = dy + enemy.posY - this.cameraY;
									if (y >= 0) {
										if (y < this.viewHeight) {
											final int d = dx * dx + dy * dy;
											if (d <= r2) {
												final int[] backBuffer = this.backBuffer;
												final int n = x + y * this.viewWidth;
												// Darkness scales with squared distance, so the
												// centre is clear; with fade 200, a pixel at half of
												// r2 keeps alpha 100.
												backBuffer[n] = ((backBuffer[n] >> 24 & 0xFF) * d / r2 << 24);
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
		if (this.flashLevel > 0) {
			for (int y = 0; y < this.viewHeight; ++y) {
				for (int x = 0; x < this.viewWidth; ++x) {
					// Every 10-pixel column band fills from its left edge; frameCount 0 covers one
					// column in ten and 9 covers all.
					if (x % 10 <= this.frameCount) {
						// Opaque black, so here the black grows as frameCount rises.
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

	private void drawBox(final Graphics g, final int cx, final int cy, final int w, final int h) {
		g.setColor(0);
		// Black fill, then an outline with an outer ring one pixel out on each side and corners
		// left open, a white ring between them and single-pixel corner dots; the box reaches from
		// cx - 2 to cx + w + 2.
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
}
