package websurf.game.gmm.midp20;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import websurf.mobile.sony.k700.GameEngine;

/**
 * The level map. The map file holds, in order: the game tables (an int byte count, then what the
 * canvas's loadData reads), the monster types, then one entry per level and mode
 * ({level, mode, int byte count}, then the entry). An entry holds the columns and rows, three layers
 * (each a value and a table: 0 the level's header {level, mode, tileset + 1}, 1 collision by row
 * and column, 2 the decorations {tile x, tile y, frame + 1} with their animation group), the
 * graphic tiles (4 bytes a cell, [1] the tile painted from the tileset, 0 none), the zones and the
 * spawns.
 */
public class MapData {
	public static short[][] zones;
	public static short[][] spawns;
	public static short[][] monsterTypes;
	public static short[] tileSize;
	public int columns;
	public int[] pixelSize;
	public int[] scroll = new int[2];
	private GameEngine canvas;
	private boolean tablesLoaded;
	private int viewX;
	private int viewY;
	private short[][][] layers;
	private short[] layerValues;
	private byte[][] tileData;
	private Image tileset;
	private int viewColumns;
	private int viewRows;

	/**
	 * The view starts at x, y on the canvas, with tiles of tileWidth x tileHeight. The remaining
	 * values are the original engine's tuning, which this map does not need.
	 */
	public void init(GameEngine canvas, int x, int y, int width, int height, int tileWidth, int tileHeight, int[] a, int[] b, int c, int d, int e,
			int f) {
		this.canvas = canvas;
		viewX = x;
		viewY = y;
		tileSize = new short[] { (short) tileWidth, (short) tileHeight };
	}

	public void reset() {
		layers = null;
		tileData = null;
		zones = null;
		spawns = null;
		scroll = new int[2];
	}

	public void loadLayers(String path, int level, int mode) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			int length = in.readInt();
			// The game tables go to the canvas once, on the first load.
			if (tablesLoaded) {
				in.readFully(new byte[length]);
			} else {
				tablesLoaded = canvas.loadData(in);
			}
			monsterTypes = readTable(in);
			while (true) {
				int entryLevel = in.readShort();
				int entryMode = in.readShort();
				int entryLength = in.readInt();
				if (entryLevel == level && entryMode == mode) {
					break;
				}
				in.readFully(new byte[entryLength]);
			}
			columns = in.readShort();
			int rows = in.readShort();
			layers = new short[3][][];
			layerValues = new short[3];
			for (int i = 0; i < layers.length; i++) {
				layerValues[i] = in.readShort();
				layers[i] = readTable(in);
			}
			tileData = new byte[columns * rows][4];
			for (int i = 0; i < tileData.length; i++) {
				in.readFully(tileData[i]);
			}
			zones = readTable(in);
			spawns = readTable(in);
			pixelSize = new int[] { columns * tileSize[0], rows * tileSize[1] };
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("map " + level + "/" + mode + ": " + e);
		}
	}

	public static short[][] readTable(DataInputStream in) throws Exception {
		short[][] table = new short[in.readShort()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new short[in.readShort()];
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = in.readShort();
			}
		}
		return table;
	}

	public static String[] readStrings(DataInputStream in) throws Exception {
		String[] strings = new String[in.readShort()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = in.readUTF();
		}
		return strings;
	}

	public int cellValue(int layer, int row, int column) {
		return layers[layer][row][column];
	}

	public int layerSize(int layer) {
		return layers[layer].length;
	}

	public int layerCount(int layer) {
		return layerValues[layer];
	}

	public void clearLayer(int layer) {
		layers[layer] = new short[0][];
	}

	/** Outside the map every layer reads 0. */
	public byte getTile(int layer, int x, int y) {
		if (y < 0 || y >= layers[layer].length || x < 0 || x >= layers[layer][y].length) {
			return 0;
		}
		return (byte) layers[layer][y][x];
	}

	public void setTile(int layer, int x, int y, byte value) {
		layers[layer][y][x] = value;
	}

	public void setTileData(int x, int y, byte[] data) {
		tileData[y * columns + x] = data;
	}

	/** The tileset image, and the size of the view in tiles. */
	public void setTileset(int imageId, int viewColumns, int viewRows) {
		try {
			tileset = Image.createImage("/res/" + imageId + ".png");
		} catch (Exception e) {
			tileset = null;
		}
		this.viewColumns = viewColumns;
		this.viewRows = viewRows;
	}

	public void setOrigin(int x, int y) {
		scroll = new int[] { x, y };
		setScroll(new int[2]);
	}

	/** Moves the view by delta, kept inside the map. */
	public void setScroll(int[] delta) {
		scroll[0] = Math.max(0, Math.min(scroll[0] + delta[0], pixelSize[0] - viewColumns * tileSize[0]));
		scroll[1] = Math.max(0, Math.min(scroll[1] + delta[1], pixelSize[1] - viewRows * tileSize[1]));
	}

	public void drawMap(Graphics g, int x, int y) {
		if (tileset == null) {
			return;
		}
		int perRow = tileset.getWidth() / tileSize[0];
		int left = scroll[0] / tileSize[0];
		int top = scroll[1] / tileSize[1];
		int rows = tileData.length / columns;
		g.setClip(x + viewX, y + viewY, viewColumns * tileSize[0], viewRows * tileSize[1]);
		for (int row = top; row <= top + viewRows && row < rows; row++) {
			for (int column = left; column <= left + viewColumns && column < columns; column++) {
				int tile = tileData[row * columns + column][1] - 1;
				if (tile >= 0) {
					g.drawRegion(tileset, tile % perRow * tileSize[0], tile / perRow * tileSize[1], tileSize[0], tileSize[1], 0,
							x + viewX + column * tileSize[0] - scroll[0], y + viewY + row * tileSize[1] - scroll[1], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}
}
