package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations, sprites and text. The animation file holds the number of frames and of parts, then
 * the groups: each a list of actions, each a list of frames, each a duration in ticks and its
 * parts, each part a list of shorts whose first is its kind; then the string tables. Frames and
 * parts are numbered across the whole file: frame f shows parts firstPart[f] to lastPart[f].
 * <p>
 * Part kinds: 0 a point {x, y, value}, read by the game; 1, 2 and 3 an image {id, x, y}; 4 a text
 * {table, index, x, y, face, style, color, outline, anchor}; 5 an event {dx, dy, event, value}; 6 a
 * bar {x, width, type}; 7 a text box {strId, offsetX, offsetY, width, height, face, style, color,
 * outline, anchor, event}; 17 a box {x, y, width, height}, read by the game.
 * <p>
 * A sprite is a short[]: [0] group, [1] x, [2] y, [3] mode, [4] action, [5] first and [6] last
 * frame, [7] the frame shown (-1 none), [8] its index in the action, [9] finished, [10] the value p,
 * [11] ticks the frame has been shown. The game's own slots follow from 16.
 */
public class SpriteAnimator {
	/** While set, sprites are painted without being moved on. */
	public static boolean backgroundPass;
	public String[][] strings;
	public short[][] parts;
	public short[] firstPart;
	public short[] lastPart;
	public int[] mapSize = new int[2];
	public int layoutX;
	public int layoutY;
	private short[][][] actions;
	private short[] durations;
	private Image[] images = new Image[128];
	private final GameCanvasBase canvas;
	private int clipX;
	private int clipY;
	private int clipWidth = 176;
	private int clipHeight = 220;

	public SpriteAnimator(GameCanvasBase canvas) {
		this.canvas = canvas;
	}

	public void loadAnimation(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			durations = new short[in.readShort()];
			firstPart = new short[durations.length];
			lastPart = new short[durations.length];
			parts = new short[in.readShort()][];
			int frame = 0;
			int part = 0;
			actions = new short[in.readShort()][][];
			for (int g = 0; g < actions.length; g++) {
				actions[g] = new short[in.readShort()][];
				for (int a = 0; a < actions[g].length; a++) {
					actions[g][a] = new short[in.readShort()];
					for (int f = 0; f < actions[g][a].length; f++) {
						actions[g][a][f] = (short) frame;
						durations[frame] = in.readShort();
						firstPart[frame] = (short) part;
						int count = in.readShort();
						for (int p = 0; p < count; p++) {
							parts[part] = new short[in.readShort()];
							for (int i = 0; i < parts[part].length; i++) {
								parts[part][i] = in.readShort();
							}
							part++;
						}
						lastPart[frame++] = (short) (part - 1);
					}
				}
			}
			strings = new String[in.readShort()][];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = new String[in.readShort()];
				for (int j = 0; j < strings[i].length; j++) {
					strings[i][j] = in.readUTF();
				}
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(path + ": " + e);
		}
	}

	/** Loads the images with these ids; the others are let go. */
	public void setResource(byte[] ids) {
		Image[] loaded = new Image[images.length];
		for (int i = 0; i < ids.length; i++) {
			loaded[ids[i]] = images[ids[i]];
			if (loaded[ids[i]] == null) {
				try {
					loaded[ids[i]] = Image.createImage("/res/" + ids[i] + ".png");
				} catch (Exception e) {
				}
			}
		}
		images = loaded;
	}

	/** A new list with value added at the end; when unique, a list that holds it already is kept. */
	public byte[] appendBytes(byte[] list, int value, boolean unique) {
		for (int i = 0; unique && i < list.length; i++) {
			if (list[i] == value) {
				return list;
			}
		}
		byte[] longer = new byte[list.length + 1];
		System.arraycopy(list, 0, longer, 0, list.length);
		longer[list.length] = (byte) value;
		return longer;
	}

	public short[] createSprite(int x, int y, int group, int anim, int mode, int firstFrame, int lastFrame, int p) {
		return createSpriteWithData(x, y, group, anim, mode, firstFrame, lastFrame, p, 0);
	}

	public short[] createSpriteWithData(int x, int y, int group, int anim, int mode, int firstFrame, int lastFrame, int p, int extra) {
		short[] sprite = new short[16 + extra];
		sprite[0] = (short) group;
		sprite[1] = (short) x;
		sprite[2] = (short) y;
		setAnimation(sprite, anim, mode, firstFrame, lastFrame, p);
		return sprite;
	}

	/**
	 * Mode 0 holds the first frame, 1 plays once, 2 loops and -1 plays once backwards; lastFrame -1
	 * is the action's last frame. An action with no frames shows nothing and counts as finished.
	 */
	public void setAnimation(short[] sprite, int anim, int mode, int firstFrame, int lastFrame, int p) {
		short[] frames = frames(sprite[0], anim);
		sprite[3] = (short) mode;
		sprite[4] = (short) anim;
		sprite[5] = (short) firstFrame;
		sprite[6] = (short) (lastFrame < 0 ? frames.length - 1 : lastFrame);
		sprite[9] = 0;
		sprite[10] = (short) p;
		if (frames.length == 0) {
			sprite[7] = -1;
			sprite[9] = 1;
			return;
		}
		showFrame(sprite, mode == -1 ? sprite[6] : sprite[5]);
	}

	private void showFrame(short[] sprite, int index) {
		sprite[8] = (short) index;
		sprite[7] = actions[sprite[0]][sprite[4]][index];
		sprite[11] = 0;
	}

	/** True once a sprite playing once or backwards has shown its end. */
	public static boolean isFinished(short[] sprite) {
		return sprite[9] != 0;
	}

	public void drawSprite(Graphics g, short[] sprite) {
		drawSpriteAt(g, sprite, 0, 0);
	}

	/** Paints the sprite's frame shifted by dx, dy and moves it on one tick. */
	public void drawSpriteAt(Graphics g, short[] sprite, int dx, int dy) {
		if (sprite[7] < 0) {
			return;
		}
		drawParts(g, sprite, sprite[7], sprite[1] + dx, sprite[2] + dy, false);
		if (sprite[11] < durations[sprite[7]]) {
			sprite[11]++;
		}
		if (backgroundPass || sprite[11] < durations[sprite[7]] || sprite[3] == 0 || sprite[9] != 0) {
			return;
		}
		int next = sprite[8] + (sprite[3] == -1 ? -1 : 1);
		if (next < sprite[5] || next > sprite[6]) {
			if (sprite[3] != 2) {
				sprite[9] = 1;
				return;
			}
			next = sprite[5];
		}
		showFrame(sprite, next);
	}

	/** One frame of an action, with callbacks for sprite. */
	public void drawFrame(Graphics g, short[] sprite, int x, int y, int group, int anim, int frame) {
		int id = frameId(group, anim, frame);
		if (id >= 0) {
			drawParts(g, sprite, id, x, y, false);
		}
	}

	/** Makes the text-box callbacks of the sprite's frame. */
	public void layoutText(Graphics g, short[] sprite, int x, int y, boolean b1, boolean b2) {
		if (sprite[7] >= 0) {
			drawParts(g, sprite, sprite[7], sprite[1] + x, sprite[2] + y, true);
		}
	}

	/** A null g paints nothing but still makes the callbacks: that is the layout pass. */
	private void drawParts(Graphics g, short[] sprite, int frame, int x, int y, boolean textOnly) {
		for (int i = firstPart[frame]; i <= lastPart[frame]; i++) {
			short[] p = parts[i];
			if (p[0] == 7) {
				canvas.drawDialogText(g, p[1], sprite, x, y, p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9], p[10], p[11]);
			} else if (textOnly) {
				continue;
			} else if (p[0] == 5) {
				canvas.drawActor(g, sprite, x, y, p[1], p[2], p[3], p[4]);
			} else if (p[0] == 6) {
				canvas.drawHealthBar(g, sprite, x + p[1], p[2], p[3]);
			} else if (g == null) {
				continue;
			} else if (p[0] >= 1 && p[0] <= 3 && images[p[1]] != null) {
				g.setClip(clipX, clipY, clipWidth, clipHeight);
				g.drawImage(images[p[1]], x + p[2], y + p[3], Graphics.TOP | Graphics.LEFT);
			} else if (p[0] == 4) {
				drawText(g, strings[p[1]][p[2]], x + p[3], y + p[4], p[5], p[6], p[7], p[8], p[9]);
			}
		}
	}

	/** Clip for what is painted next. */
	public void setClip(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	/** Text in the font of this face and style, in colour color outlined in colour outline. */
	public void drawText(Graphics g, String s, int x, int y, int face, int style, int color, int outline, int anchor) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setFont(Font.getFont(face, style, canvas.gameFont.getSize()));
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Draws rows lines from line top down at the row pitch; layoutX, layoutY are where they start. */
	public void drawTextLines(Graphics g, String[] lines, int x, int y, int width, int height, int top, int rows, int face, int style,
			int color, int outline, int anchor) {
		layoutX = (anchor & Graphics.HCENTER) != 0 ? x + width / 2 : x;
		layoutY = y;
		for (int i = 0; i < rows && top + i < lines.length; i++) {
			drawText(g, lines[top + i], layoutX, layoutY + i * canvas.getTypeFonts()[7], face, style, color, outline, anchor);
		}
	}

	private short[] frames(int group, int anim) {
		if (group < 0 || group >= actions.length || anim < 0 || anim >= actions[group].length) {
			return new short[0];
		}
		return actions[group][anim];
	}

	private int frameId(int group, int anim, int frame) {
		short[] frames = frames(group, anim);
		return frame >= 0 && frame < frames.length ? frames[frame] : -1;
	}

	/** The part, or null when the frame has no part i. */
	public short[] getPart(int group, int action, int frame, int i) {
		int id = frameId(group, action, frame);
		return i < partCount(group, action, frame) ? parts[firstPart[id] + i] : null;
	}

	public short getAttr(short[] part, int i) {
		return part[i];
	}

	public int actionCount(int group) {
		return group < actions.length ? actions[group].length : 0;
	}

	public int frameCount(int group, int action) {
		return frames(group, action).length;
	}

	public int partCount(int group, int action, int frame) {
		int id = frameId(group, action, frame);
		return id < 0 ? 0 : lastPart[id] - firstPart[id] + 1;
	}
}
