package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import websurf.game.gmm.midp20.MapData;
import websurf.mobile.sony.k700.GameEngine;

/**
 * The game's side of the engine: its image lists, font, map and jump, and the callbacks that
 * SpriteAnimator makes while it walks a frame's parts.
 */
public abstract class GameCanvasBase extends GameEngine {
	public static final int RES_MENU = 0;
	public static final int RES_SUBMENU = 1;
	public static final int RES_GAME = 2;
	public static final int RES_PLAYER_A = 3;
	public static final int RES_PLAYER_B = 4;
	public static final int RES_ENDING = 5;
	/**
	 * Image ids for SpriteAnimator.setResource. The level lists (A for inner parts and the boss, B
	 * for the levels with the board) hold every image a level, the board, a popup or a dialog draws,
	 * but the monsters' and the tileset, which enterLevel adds.
	 */
	public static byte[][] resources = new byte[][] {
		{ 1, 2, 3 },
		{ 4 },
		{ 5, 6, 14, 15 },
		{ 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 27, 29, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43, 44, 45, 46 },
		{ 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25, 26, 27, 29, 30, 31, 32, 33, 34, 39, 40, 41, 42, 43, 44, 45,
				46 },
		{ 18 } };
	/** The rise of each frame of a jump, read from the end. */
	public static int[] jumpOffsets = new int[] { 4, 8, 12, 16, 20 };
	public Font gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public MapData tileMap = new MapData();
	private final int[] typeFonts = new int[8];

	public GameCanvasBase(MIDlet midlet) {
		super(midlet);
		// [3] line height, [5] gap between lines, [7] row pitch.
		typeFonts[3] = gameFont.getHeight();
		typeFonts[5] = 2;
		typeFonts[7] = typeFonts[3] + typeFonts[5];
	}

	public int[] getTypeFonts() {
		return typeFonts;
	}

	/** An event part: 20 and 15 fire a projectile, 97 and 98 draw portraits, -1 prompt markers. */
	public abstract void drawActor(Graphics g, short[] sprite, int x, int y, int dx, int dy, int event, int value);

	/** A bar part at x, width pixels wide at full value; 99 the player's, 100 the target's. */
	public abstract void drawHealthBar(Graphics g, short[] sprite, int x, int width, int barType);

	/** A text-box part: its string table and box, the font, colours and anchor of its text, its event. */
	public abstract void drawDialogText(Graphics g, int strId, short[] sprite, int x, int y, int offsetX, int offsetY, int width, int height, int face,
			int style, int color, int outline, int anchor, int event);
}
