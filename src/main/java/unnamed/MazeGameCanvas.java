/*
 * Runs a 176x220 mobile game: a title menu, side-scrolling levels where the player fights
 * creatures and collects items, a sliding-tile board that picks each level and opens or walls its
 * exits, stacked popups, timed dialog boxes and an ending cutscene. update and render dispatch on
 * GameEngine.gameState (1 menu, 2 level, 3 board, 4 text page, 5 popups, 6 cutscene), and the
 * animator calls back into drawActor, drawHealthBar and drawDialogText. Levels read the shared
 * board through nodes, nodeStates and playerNode. Actors are short arrays in one Vector, linked
 * into lists sorted by y and by x, and saveGame and restoreGame share one field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import websurf.game.gmm.midp20.MapData;
import websurf.mobile.Utils;
import websurf.mobile.sony.k700.GameEngine;

public final class MazeGameCanvas extends GameCanvasBase {
	/**
	 * initGame hands this list to loadSounds. Elsewhere in this class playMusic gets 0 for the
	 * menu, 1, 2, 5 or 6 on entering a level and 4 for the cutscene, and playSound gets 3 when the
	 * player dies.
	 */
	public static final String soundPaths[] = { "/snd/banquan", "/snd/bg", "/snd/xuanguan", "/snd/dead", "/snd/passall", "/snd/boss", "/snd/finalboss"};
	/**
	 * Per item type, as read in collectItem and spawnPickup: [0] the pickup animation in group 22,
	 * [1] the pickup lifetime in frames, [2] nonzero raises the player's power level, [3] hit
	 * points restored, [4] nonzero marks a treasure and is the itemInfo row whose [0] indexes
	 * itemNames.
	 */
	static short[][] itemData;
	static short[][] itemInfo;
	/**
	 * Drop tables for defeated creatures: a row holds (item type, weight) pairs at [0..1], [2..3]
	 * and [4..5], and spawnFromTable picks one by weight.
	 */
	static short[][] spawnTable;
	/**
	 * Projectile and emitter definitions, chosen by spawnChild through a creature type's column 11
	 * plus its power level.
	 */
	static short[][] effectTable;
	String itemNames[];
	/**
	 * Per-run flags and counts, zeroed by resetLevel and written first by saveGame: [0], [1] and
	 * [2] make the board, save and entrance zone hints show once, [3] counts treasures collected,
	 * and [5] makes the first-defeat hint show once.
	 */
	int counters[];
	/**
	 * Settings string kept through Utils; flag 0 is the sound switch and is read with on as the
	 * default.
	 */
	static String settings;
	SpriteAnimator animator;

	private short[] menuSprite;
	private Vector menuItems;
	private int menuIndex;
	/**
	 * 0 while the menu's opening animation plays, 1 while keys move the selection, 2 while the
	 * closing animation plays before the chosen item runs.
	 */
	private int menuState;

	int[] storyLayout;
	int[] helpLayout;
	int[] aboutLayout;
	/**
	 * The layout that the up and down keys scroll on the text page; drawDialogText draws menuTexts
	 * with it for event 46.
	 */
	int[] layoutSelected;
	String menuTexts[];
	short[] subMenuSprite;
	/**
	 * Game state to return to when the text page closes; 1 means the page was opened from the
	 * title menu, which is then rebuilt instead.
	 */
	int savedState;
	/**
	 * confirmMarker and cancelMarker are drawn by drawActor at animation event -1, chosen by the
	 * event's value.
	 */
	short[] confirmMarker;
	short[] cancelMarker;

	/**
	 * One row per board node, 22 in all, with -1 for no neighbour. Columns 1 to 4 are the direct
	 * neighbours used by movePlayer, startTileMove and markExits (exit kinds 3, 1, 4 and 2 read
	 * columns 1, 2, 3 and 4). Columns 5 to 8 drive the board cursor and wrap through the outer
	 * nodes 18 to 21, so moveCursor can step off an edge: node 1 column 6 leads to node 18.
	 */
	byte adjacency[][] = new byte[][] { { 0, -1, -1, -1, 1, -1, -1, -1, 1 }, { 1, -1, 0, 5, 2, 13, 18, 5, 2 },
			{ 1, -1, 1, 6, 3, 14, 1, 6, 3 }, { 1, -1, 2, 7, 4, 15, 2, 7, 4 }, { 1, -1, 3, 8, -1, 16, 3, 8, 18 },
			{ 1, 1, -1, 9, 6, 1, 19, 9, 6 }, { 1, 2, 5, 10, 7, 2, 5, 10, 7 }, { 1, 3, 6, 11, 8, 3, 6, 11, 8 },
			{ 1, 4, 7, 12, -1, 4, 7, 12, 19 }, { 1, 5, -1, 13, 10, 5, 20, 13, 10 }, { 1, 6, 9, 14, 11, 6, 9, 14, 11 },
			{ 1, 7, 10, 15, 12, 7, 10, 15, 12 }, { 1, 8, 11, 16, -1, 8, 11, 16, 20 }, { 1, 9, -1, -1, 14, 9, 21, 1, 14 },
			{ 1, 10, 13, -1, 15, 10, 13, 2, 15 }, { 1, 11, 14, -1, 16, 11, 14, 3, 16 }, { 1, 12, 15, -1, 17, 12, 15, 4, 21 }, { 0, 16, -1, -1, -1, -1, -1, -1, -1 },
			{ 0, -1, -1, -1, -1, 21, 4, 19, 1 }, { 0, -1, -1, -1, -1, 18, 8, 20, 5 }, { 0, -1, -1, -1, -1, 19, 12, 21, 9 }, { 0, -1, -1, -1, -1, 20, 16, 18, 13 } };
	/**
	 * One row per tile type, indexed by nodes[i][2]. [0] is the frame in animation group 13, [2]
	 * the map layer enterLevel loads, [3] the cursor animation, [4] to [7] connection flags where
	 * a tile's [4] must meet a neighbour's [6] and [5] a neighbour's [7], and [8] what key 16 does
	 * on the board: 1 slides the tile, 2 enters a level, 3 reloads the board layout, 4 returns to
	 * the level, 5 runs the demo script.
	 */
	byte tileInfo[][] = new byte[][] {
	{0,0,0,0,0,0,0,1,0},
	{1,1,0x10,0,0,1,0,0,0},
	{2,2,1,0,1,0,1,0,1},
	{3,2,2,0,0,1,0,1,1},
	{4,2,3,0,1,1,0,0,1},
	{5,2,4,0,1,0,0,1,1},
	{6,2,5,0,0,0,1,1,1},
	{7,2,6,0,0,1,1,0,1},
	{8,2,7,0,0,0,1,0,1},
	{9,2,8,0,0,1,0,0,1},
	{0xa,2,9,0,1,0,0,0,1},
	{0xb,2,0xa,0,0,0,0,1,1},
	{0xc,2,0xb,0,1,1,1,0,1},
	{0xd,2,0xc,0,1,1,0,1,1},
	{0xe,2,0xd,0,1,0,1,1,1},
	{0xf,2,0xe,0,0,1,1,1,1},
	{0x10,2,0xf,0,1,1,1,1,1},
	{0x11,2,0,1,0,0,0,0,2},
	{0x12,2,0,1,0,0,0,0,3},
	{0x13,2,0,1,0,0,0,0,4},
	{0x14,2,0,1,0,0,0,0,5},
	};
	/**
	 * Per board node: [0] and [1] the screen position from the board animation, [2] the tile type
	 * placed there, or -1 for the empty slot.
	 */
	short nodes[][];
	/**
	 * savedNodes and savedNodeStates hold the real board while the demo script shows its own
	 * layout.
	 */
	short savedNodes[][];
	/**
	 * Indexed by tile type, not by node: a nonzero entry marks that tile's treasure as taken,
	 * which changes its board frame, hides its entrance zone and switches its level decorations.
	 */
	byte nodeStates[];
	byte savedNodeStates[];
	short cursorSprite[];
	/**
	 * Board cursor node; moveCursor only ever settles on non-empty nodes.
	 */
	int focusNode;
	/**
	 * Index of the node holding the empty slot, kept current by loadNodes and startTileMove.
	 */
	int emptyNode;
	/**
	 * Each row starts with an op and its arguments; updateBoard lists the ops.
	 */
	byte script[][] = new byte[][] {
		{4},{2,0,0},
		{3,4},{2,0,1},
		{1,1,1},{3,4},{1,1,2},{3,2},{3,2},{2,0,2},{1,1,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,
			16},{2,0,3},{0,4},{0,4},{0,4},{3,4},{3,4},{3,4},{3,3},{3,3},{3,3},{3,4},{3,4},{2,0,4},{2,0,5},{5,}};
	/**
	 * Index of the next script row, or -1 when no demo script runs; tile action 5 sets it to 0.
	 */
	int scriptIndex = -1;
	/**
	 * Message texts for script op 2, chosen by the row's third byte.
	 */
	String dialogTexts[] = new String[] {
		"\u54ea\u5412\uff0c\u524d\u9762\u7684\u516b\u5366\u8ff7\u9b42\u9635\u91cc\u9762\u6709\u5341\u4e94\u4e2a\u7cbe\u82f1\u602a\u62ff\u7740\u5341\u4e94\u4e2a\u5b9d\u7269\uff0c\u53ea\u6709\u593a\u56de\u6240\u6709\u5b9d\u7269\u624d\u80fd\u6253\u8d25\u725b\u9b54\u738b\u3002",
		"\u6d88\u706d\u672c\u5173\u7cbe\u82f1\u602a\u62ff\u5230\u5b9d\u7269\u540e\uff0c\u8be5\u533a\u57df\u4f1a\u663e\u793a\u6210\u7070\u8272\u3002",
		"\u5f53\u628a\u6240\u6709\u533a\u57df\u7684\u7cbe\u82f1\u602a\u90fd\u6d88\u706d\u540e\uff0c",
		"\u4f60\u5c31\u53ef\u4ee5\u62fc\u51fa\u4e00\u4e2a\u901a\u5411\u725b\u9b54\u738b\u7684\u8def\u5f84\uff0c\u53bb\u628a\u4ed6\u505a\u6389\u4e86\u3002",
		"\u6d88\u706d\u6389\u6700\u540e\u7684\u725b\u9b54\u738b\u5c31\u80dc\u5229\u4e86\uff01",
		"\u5982\u679c\u8bbe\u8ba1\u7684\u9053\u8def\u4e0d\u5bf9\u662f\u4e0d\u80fd\u901a\u8fc7\u7684\uff0c\u5207\u8bb0\uff0c\u5207\u8bb0\uff01"
	};
	/**
	 * A tile slide in progress: movingType is the tile type carried, moveTarget the node it ends
	 * on, movingSprite the sprite drawn on the way (null when nothing slides) and moveSpeed its
	 * pixels per frame.
	 */
	int movingType;
	int moveTarget;
	short[] movingSprite;
	int moveSpeed;
	/**
	 * The player's marker on the board; slots 1 and 2 hold its leftover offset while it slides
	 * between nodes.
	 */
	short markerSprite[];
	short[] messageSprite;
	int[] messageLayout;
	String[] messageLines;
	/**
	 * Every live actor, with null in freed slots so stored indices stay valid. Main slots: [1] and
	 * [2] pixel position, [4] animation (low bit set means facing larger x), [24] to [27] tile and
	 * sub-tile position, [28] to [31] list links, [32] kind (0 creature, 1 pickup, 2 projectile, 3
	 * emitter), [33] type, [34] team, [39] requested action, [41] invulnerable frames, [42] and
	 * [43] hit points and maximum, [46] damage dealt.
	 */
	Vector actors;
	/**
	 * Survives level changes; only resetLevel sets it to null, so the next enterLevel builds a new
	 * one. Player-only slots: [48] power level, [64] frames key 16 has charged, [65] stun frames.
	 */
	short[] player;
	short[] stunSprite;
	short[] overlaySprite;
	short[] hudSprite;
	/**
	 * targetMarker is drawn while targetActor, the last creature the player hit or touched, is
	 * set; targetTimer clears it 10 frames later.
	 */
	short[] targetMarker;
	short[] targetActor;
	int targetTimer;
	/**
	 * Ends of the y-sorted list: [0] is the actor with the smallest key and [1] the largest, -2
	 * when empty. From any actor, slot offset+1 leads toward [0] and slot offset+0 toward [1].
	 * headsByX does the same for x.
	 */
	short[] headsByY;
	short[] headsByX;
	/**
	 * Zones are inclusive tile rectangles [0] left, [1] top, [2] right, [3] bottom, with [4] the
	 * kind: 1 to 4 exits, 5 to 8 exit spawn markers, 9 board, 10 save, 11 entrance (10 and 11 also
	 * serve as spawn markers). These three are null when the level lacks that zone.
	 */
	short[] boardZone;
	short[] entranceZone;
	short[] saveZone;
	/**
	 * Decoration sprites built from map layer 2, which enterLevel then clears.
	 */
	short[][] tileLayers;
	/**
	 * Frames left before the level reloads after a treasure pickup.
	 */
	int itemTimer;
	int playerNode;
	/**
	 * 0 for a level entered from the board, an exit or a save; 1 after entering through the
	 * entrance zone.
	 */
	int levelMode;
	/**
	 * Toggled by key 11; draws the board over the level.
	 */
	boolean showNodes = false;
	boolean restartFlag;
	/**
	 * confirmPending is true while the save prompt waits for a key and backPending while the
	 * return-to-start prompt does; handleInput reads nothing else meanwhile.
	 */
	boolean confirmPending;
	boolean backPending;
	/**
	 * Shown when the player dies; once it finishes, updateActors returns to the title menu.
	 */
	short[] endingSprite;
	short[] pauseSprite;
	short[] tipSprite;
	/**
	 * Image ids for the current level, handed to animator.setResource on entry and when a text
	 * page closes.
	 */
	byte[] levelImages;
	/**
	 * Set after the treasure-count warning so it shows once per level entry.
	 */
	boolean boxWarned;
	/**
	 * Counts 30 frames after the type 22 creature dies, then starts the cutscene.
	 */
	int bossTimer;
	/**
	 * The level to load once the overlay animation ends: node, level mode and spawn marker id.
	 */
	private int pendingNode;
	private int pendingMode;
	private int pendingSpawn;
	private boolean transitioning = false;
	/**
	 * The value getKeyHold(16) had when key 16 was last acted on; a new charge frame is taken only
	 * when it rises past this, and -1 after release.
	 */
	int holdTime = -1;
	/**
	 * While true, renderLoading keeps drawing the level and dialog instead of the loading text.
	 */
	boolean saving;
	Vector pickups = new Vector();
	Vector projectiles = new Vector();
	/**
	 * scriptedSprites holds open popups and scriptStates their list layouts, with null in freed
	 * slots; each popup stores its own slot numbers.
	 */
	Vector scriptedSprites = new Vector();
	Vector scriptStates = new Vector();
	/**
	 * The popup receiving input and its list layout; scriptArgs is also filled by the layout pass
	 * in drawDialogText.
	 */
	short currentScript[];
	int scriptArgs[];
	/**
	 * Font settings recorded at event 76 for redrawing the selected popup line at event 77.
	 */
	int selectedColor;
	int selectedOutline;
	int selectedFace;
	int selectedStyle;
	short[] backgroundSprite;
	int[] cutsceneLayout;
	int cutsceneTimer;
	/**
	 * Width of the widest piece from the latest wrapText call.
	 */
	int textWidth;
	short[] dialogBox;
	String[] dialogLines;
	int[] dialogLayout;
	/**
	 * 0 when no busy period runs, else the time from which renderLoading may draw the loading
	 * text. The start value 1 is long past, so the first busy period shows the text at once and
	 * setBusyMode(false) never waits for it.
	 */
	private long frameDeadline = 1L;

	/**
	 * Reads the game tables in a fixed order that must match the stream: a short that is skipped,
	 * four tables, then the item names.
	 */
	public final boolean loadData(DataInputStream dis) throws Exception {
		dis.readShort();
		itemData = MapData.readTable(dis);
		itemInfo = MapData.readTable(dis);
		spawnTable = MapData.readTable(dis);
		effectTable = MapData.readTable(dis);
		itemNames = MapData.readStrings(dis);
		return true;
	}

	private void resetCounters(){
		counters = new int[6];
	}

	/**
	 * Only hands the MIDlet to the base class; initGame does the setup.
	 */
	public MazeGameCanvas(MIDlet midlet) {
		super(midlet);
	}

	/**
	 * Shows the title menu. The item list is built once and kept; each call reloads the menu
	 * resource, restarts the opening animation and menu music, and switches to state 1.
	 */
	private void initMenu(boolean useResume) {
		setBusyMode(true, 1000);
		animator.setResource(GameCanvasBase.resources[GameCanvasBase.RES_MENU]);
		menuSprite = animator.createSprite(0, 0, 2, 0, 1, 0, -1, 0);
		if (menuItems == null) {
			menuItems = new Vector();
			menuItems.addElement(animator.strings[0][1]);
			menuItems.addElement(animator.strings[0][3]);
			menuItems.addElement(animator.strings[0][4]);
			menuItems.addElement(animator.strings[0][6]);
			menuItems.addElement(animator.strings[0][7]);
			menuItems.addElement(animator.strings[0][8]);
			menuItems.addElement(animator.strings[0][9]);
			menuIndex = 0;
		}
		// Drops a leading strings[0][2] entry if the list starts with one.
		if (animator.strings[0][2].equals(((String) (menuItems.elementAt(0))))) {
			menuItems.removeElementAt(0);
		}
		refreshSoundLabel();
		menuState = 0;
		setKeyMode(0);
		playMusic(0);
		GameEngine.gameState = 1;
		setBusyMode(false, 1000);
	}

	/**
	 * Once the current menu animation finishes, the opening one leads into the looping animation 1
	 * and input, and the closing one runs the chosen item. Keys are read in updateMenuCursor.
	 */
	private void updateMenu() {
		if (SpriteAnimator.isFinished(menuSprite)) {
			if (menuState == 0) {
				animator.setAnimation(menuSprite, 1, 2, 0, -1, 0);
				menuState = 1;
			} else {
				String sel = (String) menuItems.elementAt(menuIndex);
				if (sel.equals(animator.strings[0][4])) {
					setSoundEnabled(!isSoundEnabled());
					settings = Utils.setFlag(settings, 0, isSoundEnabled());
					refreshSoundLabel();

				}else if (sel.equals(animator.strings[0][9])) {
					GameEngine.quit();
				} else{
				if (sel.equals(animator.strings[0][1])) {
					// Resetting menuIndex and storing settings come before the item runs, so the
					// next menu opens on the first entry with the current settings saved.
					menuIndex = 0;
					Utils.saveSettings(settings);
					startNewGame();
					return;
				} else if (sel.equals(animator.strings[0][2])) {
					menuIndex = 0;
					Utils.saveSettings(settings);
					enterMap();
					return;
				} else if (sel.equals(animator.strings[0][3])) {
					menuIndex = 0;
					Utils.saveSettings(settings);
					// With no saved game, or one that can't be read, the menu is shown again.
					if (!restoreGame()) {
						initMenu(false);
					}
					return;
				} else if (sel.equals(animator.strings[0][6])) {
					openSubMenu(3, 0, animator.strings[6][1], animator.strings[1], this.helpLayout);
				}
				else if (sel.equals(animator.strings[0][7])) {
					openSubMenu(3, 0, animator.strings[6][2], animator.strings[2], this.aboutLayout);
				}
				else if (sel.equals(animator.strings[0][8])) {
					openSubMenu(3, 0, animator.strings[6][3], animator.strings[3], this.storyLayout);
				}
				}
			}

		}
		updateMenuCursor();
	}

	/**
	 * Keys 12 or 14 move back and 13 or 15 forward, wrapping at both ends: with 7 items, back from
	 * index 0 gives 6. Keys 16 or 17 toggle sound or quit at once, or start the closing animation,
	 * after which updateMenu runs the item.
	 */
	private void updateMenuCursor() {
		if (menuState != 1) {
			return;
		}
		if (GameEngine.isKeyPressed(12) || GameEngine.isKeyPressed(14)) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = menuItems.size() - 1;
			}
			refreshSoundLabel();
		} else if (GameEngine.isKeyPressed(13) || GameEngine.isKeyPressed(15)) {
			menuIndex++;
			if (menuIndex >= menuItems.size()) {
				menuIndex = 0;
			}
			refreshSoundLabel();
		} else if (GameEngine.isKeyPressed(16) || GameEngine.isKeyPressed(17)) {
			String sel=(String) menuItems.elementAt(menuIndex);
			if (sel.equals(animator.strings[0][4])) {
				setSoundEnabled(!isSoundEnabled());
				settings = Utils.setFlag(settings, 0, isSoundEnabled());
				refreshSoundLabel();

			}
			else if (sel.equals(animator.strings[0][9])) {
				GameEngine.quit();
			}
			else{
			animator.setAnimation(menuSprite, 0, -1, 0, -1, 0);
			menuState = 2;}
		}
	}

	private void drawMenu(Graphics g) {
		animator.drawSprite(g, menuSprite);
	}

	/**
	 * Puts the selected label into strings[0][0] with its [SND] tag replaced by the on or off
	 * text; called after every selection change and sound toggle.
	 */
	private void refreshSoundLabel() {
		String label = (String) menuItems.elementAt(menuIndex);
		label = replaceTag(label, "[SND]", isSoundEnabled() ? animator.strings[0][10] : animator.strings[0][11]);
		animator.strings[0][0] = label;
	}

	/**
	 * Opens a scrolling text page in state 4. A given layout is reused with its scroll reset; with
	 * none, drawFrame with no Graphics is a layout pass in which drawDialogText wraps the strings
	 * and builds layoutSelected. The current state is kept in savedState for the way back.
	 */
	private void openSubMenu(int group, int anim, String title, String[] strings, int[] layout) {
		setBusyMode(true, 1000);
		setKeyMode(0);
		animator.setResource(GameCanvasBase.resources[GameCanvasBase.RES_SUBMENU]);
		subMenuSprite = animator.createSprite(0, 0, group, anim, 2, 0, -1, 0);
		menuTexts = strings;
		animator.strings[6][0] = title;
		if (layout != null) {
			layoutSelected = layout;
		} else {
			animator.drawFrame(null, subMenuSprite, 0, 0, group, anim, 0);
		}
		resetLayout(layout);
		savedState = GameEngine.gameState;
		GameEngine.gameState = 4;
		setBusyMode(false, 1000);
	}

	private void updateSubMenu() {
		handleSubMenuInput();
	}

	/**
	 * Keys 16 or 17 close the page: back to a rebuilt menu when opened from it, else the level
	 * images are restored and the saved state resumes. Keys 12 and 13 shift the visible lines by
	 * one.
	 */
	private void handleSubMenuInput() {
		if (GameEngine.isKeyPressed(17) || GameEngine.isKeyPressed(16)) {
			if (savedState == 1) {
				initMenu(restartFlag);
				return;
			}
			animator.setResource(levelImages);
			GameEngine.gameState = savedState;
		} else if (GameEngine.isKeyPressed(12)) {
			scrollPageUp(layoutSelected);
		} else if (GameEngine.isKeyPressed(13)) {
			scrollPageDown(layoutSelected);
		}
	}

	private void drawSubMenu(Graphics g) {
		animator.drawSprite(g, subMenuSprite);
	}

	/**
	 * One frame of logic for the current state; any state outside 1 to 6 opens the title menu.
	 */
	public final void update() {
		if (GameEngine.gameState == 1) {
			updateMenu();
		} else if (GameEngine.gameState == 2) {
			updateActors();
		} else if (GameEngine.gameState == 3) {
			updateBoard();
		} else if (GameEngine.gameState == 4) {
			updateSubMenu();
		} else if (GameEngine.gameState == 5) {
			updatePopup();
		} else if (GameEngine.gameState == 6) {
			updateCutscene();
		} else {
			initMenu(false);
		}
	}

	/**
	 * Draws the current state; other state values draw nothing. drawPopups also calls this to draw
	 * the state beneath a popup.
	 */
	public final void render(Graphics g) {
		g.setFont(super.gameFont);
		if (GameEngine.gameState == 1) {
			drawMenu(g);
		} else if (GameEngine.gameState == 2) {
			drawScene(g);
		} else if (GameEngine.gameState == 3) {
			drawBoard(g);
		} else if (GameEngine.gameState == 4) {
			drawSubMenu(g);
		} else if (GameEngine.gameState == 5) {
			drawPopups(g);
		} else if (GameEngine.gameState == 6) {
			drawCutscene(g);
		}
	}

	/**
	 * Draws while the base class is loading. During a save the dialog keeps animating over the
	 * level, so the prompt and its progress line stay visible. Otherwise the loading text is
	 * centered at (88, 110) only after the busy deadline passes, and the screen is cleared first
	 * only in state -1.
	 */
	public final void renderLoading(Graphics g) {
		if (saving) {
			g.setFont(super.gameFont);
			updateDialogBox(dialogBox);
			drawScene(g);
			return;
		}
		if (isFrameReady()) {
			g.setClip(0, 0, 176, 220);
			if (GameEngine.gameState == -1) {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 220);
			}
			if (animator != null) {
				animator.drawText(g, "\u52a0\u8f7d\u4e2d", 88, 110, Font.FACE_MONOSPACE, Font.STYLE_BOLD, 0, 25700, Graphics.BASELINE | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Creates the animator before anything that draws, loads sounds and settings, and applies the
	 * stored sound flag with on as default.
	 */
	public final void initGame() {
		setDisplayMode(0);
		animator = new SpriteAnimator(this);
		animator.loadAnimation("/res/game.jAni");
		animator.setResource(GameCanvasBase.resources[GameCanvasBase.RES_GAME]);
		super.tileMap.init(this, 0, 0, 176, 220, 16, 16, new int[]{0, 6}, new int[]{0, 6}, 0, 4, 6, 8);
		loadSounds(soundPaths);
		settings = Utils.loadSettings();
		setSoundEnabled(Utils.getFlag(settings, 0, true));
		confirmMarker = animator.createSprite(0, 0, 5, 0, 2, 0, -1, 0);
		cancelMarker = animator.createSprite(0, 0, 5, 1, 2, 0, -1, 0);
		// Substitutes the [MENU] and [PAUSE] tags in every help line with strings[0][15] and
		// strings[0][16].
		for (int i = 0; i < animator.strings[1].length; i++) {
			animator.strings[1][i] = replaceTag(animator.strings[1][i], "[MENU]", animator.strings[0][15]);
			animator.strings[1][i] = replaceTag(animator.strings[1][i], "[PAUSE]", animator.strings[0][16]);
		}
		// A layout pass with no Graphics and no sprite; drawDialogText's branch for a null sprite
		// wraps the help, about and story texts and builds helpLayout, aboutLayout and
		// storyLayout.
		animator.drawFrame(null, null, 0, 0, 3, 0, 0);
		setFrameDelay(100);
	}

	/**
	 * Coming back to the app during a level opens the pause overlay.
	 */
	public final void onResume() {
		if (GameEngine.gameState == 2) {
			setPauseMenu(true);
		}
	}

	public final void saveSettings() {
		Utils.saveSettings(settings);
	}

	public final int getBackgroundColor() {
		return 0xffffff;
	}

	/**
	 * Switches to the board with the cursor on node 18; resetKeys keeps the key that opened the
	 * board from acting on it.
	 */
	private void openBoard() {
		setBusyMode(true, 1000);
		GameEngine.gameState = 3;
		focusNode = 18;
		cursorSprite = animator.createSprite(0, 0, 14, 1, 2, 0, -1, 0);
		// An empty message plus the layout pass below give updateBoard a message layout before the
		// first board frame.
		messageLines=new String[]{""};
		animator.drawFrame(null, null, 0, 0, 15, 0, 0);
		GameEngine.resetKeys();
		setBusyMode(false, 1000);
	}

	/**
	 * Builds nodes from part i of the board animation selected by type (0 for the real board, 1
	 * for the demo). The tile type is the high byte of part attribute 3 cast to byte, so 0x0500
	 * gives tile 5 and 0xff00 gives -1, whose node becomes emptyNode.
	 */
	private void loadNodes(int type){
		nodes = new short[adjacency.length][3];
		for (int i = 0; i < nodes.length; i++) {
			short part[] = animator.getPart(0, 0, type, i);
			nodes[i][0] = animator.getAttr(part, 1);
			nodes[i][1] = animator.getAttr(part, 2);
			nodes[i][2] = (byte) (animator.getAttr(part, 3) >> 8 & 0xff);
			if (nodes[i][2] == -1) {
				emptyNode = i;
			}
		}
	}

	/**
	 * Steps now toward to by speed without passing it: now -4, to 0, speed 6 gives 0, and now -24
	 * gives -18.
	 */
	private static int approach(int now,int to,int speed){
		if(now<to){
			now+=speed;
			if(now>to)now=to;
		}else if(now>to){
			now-=speed;
			if(now<to)now=to;
		}
		return now;
	}

	/**
	 * One board frame. A sliding tile takes the whole frame; otherwise a script step runs only
	 * once the message is fully typed and the marker has settled, and then input is read.
	 */
	private void updateBoard() {
		// advanceTypewriter reports false once all text is shown, so textDone is true then.
		boolean textDone=!advanceTypewriter(this.messageLines,messageLayout);
		boolean markerSettled=true;
		// markerSprite[1..2] hold the marker's remaining distance from its node after movePlayer,
		// shrinking 6 px per frame. Example: -24 goes to -18, -12, -6, 0.
		if(markerSprite[1]!=0||markerSprite[2]!=0){
			markerSprite[1]=(short)approach(markerSprite[1],0,6);
			markerSprite[2]=(short)approach(markerSprite[2],0,6);
			markerSettled=false;
		}
		// The slide moves along x first, then along y, clamping at the target; each moving frame
		// returns early so no script step or input runs mid-slide. Speed 5 from x 40 to 70 takes
		// six moving frames, and the next frame completes it.
		if (movingSprite != null) {
			int offx = nodes[moveTarget][0] - movingSprite[1];
			int offy = nodes[moveTarget][1] - movingSprite[2];
			if (offx < 0) {
				movingSprite[1] -= moveSpeed;
				if (movingSprite[1] < nodes[moveTarget][0]) {
					movingSprite[1] = nodes[moveTarget][0];
				}
				return;
			} else if (offx > 0) {
				movingSprite[1] += moveSpeed;
				if (movingSprite[1] > nodes[moveTarget][0]) {
					movingSprite[1] = nodes[moveTarget][0];
				}
				return;
			} else if (offy < 0) {
				movingSprite[2] -= moveSpeed;
				if (movingSprite[2] < nodes[moveTarget][1]) {
					movingSprite[2] = nodes[moveTarget][1];
				}
				return;
			} else if (offy > 0) {
				movingSprite[2] += moveSpeed;
				if (movingSprite[2] > nodes[moveTarget][1]) {
					movingSprite[2] = nodes[moveTarget][1];
				}
				return;
			}
			// Arrived: the tile is placed on the target node, and if the cursor sat on the
			// now-empty source it follows the tile.
			movingSprite = null;
			nodes[moveTarget][2] = (byte)movingType;
			if(nodes[focusNode][2]==-1)focusNode=moveTarget;
		} else if(scriptIndex!=-1&&textDone&&markerSettled){
			// Past the last row the script ends and the message box is hidden.
			if(scriptIndex>=script.length){
				scriptIndex=-1;
				messageSprite=null;return;
			}
			byte[] step = script[scriptIndex];
			// Op 0: slides the tile next to the empty node in column step[1], if there is one;
			// startTileMove then sends it to its first empty neighbour.
			if(step[0]==0){
				if(adjacency[emptyNode][step[1]]!=-1)startTileMove(adjacency[emptyNode][step[1]],10);
				scriptIndex++;
			}else if(step[0]==2){
				messageLines=new String[]{dialogTexts[step[2]]};
				if(messageSprite==null)messageSprite = animator.createSprite(0, 0, 15, 0, 2, 0, -1, 0);
				animator.layoutText(null, messageSprite, 0, 0, true, true);
				scriptIndex++;
			}else if(step[0]==3){
				movePlayer(step[1]);
				scriptIndex++;
			}else if(step[0]==1){
				for (int i = 2; i < step.length; i++) {
					if(nodes[step[i]][2]>=0){
						nodeStates[nodes[step[i]][2]] = step[1];
					}
				}
				scriptIndex++;
			}else if(step[0]==4){
				savedNodes=nodes;
				savedNodeStates = nodeStates;
				loadNodes(1);
				nodeStates = new byte[nodes.length];
				scriptIndex++;
			}else if(step[0]==5){
				nodes=savedNodes;
				nodeStates=savedNodeStates;
				playerNode=0;
				scriptIndex++;
			}
		}
		updateInteractions();
	}

	/**
	 * Draws the level behind the board, then each non-empty node's tile frame in its state, the
	 * sliding tile or the cursor, the marker and the message box.
	 */
	private void drawBoard(Graphics g) {
		drawScene(g);
		for (int i = 0; i < nodes.length; i++) {
			if(nodes[i][2]!=-1)
			animator.drawFrame(g, null, nodes[i][0], nodes[i][1], 13, tileInfo[nodes[i][2]][0], nodeStates[nodes[i][2]]);
		}
		if (movingSprite != null) {
			animator.drawSprite(g, movingSprite);
		} else
			animator.drawSpriteAt(g, cursorSprite, nodes[focusNode][0], nodes[focusNode][1]);
		animator.drawSpriteAt(g, markerSprite, nodes[playerNode][0], nodes[playerNode][1]);
		if (messageSprite != null) {
			animator.drawSprite(g, messageSprite);
		}
	}

	/**
	 * Follows adjacency column dir from the marker's node; does nothing at -1.
	 */
	private void movePlayer(int dir) {
		byte targetNode = adjacency[playerNode][dir];
		if(targetNode==-1)return;
		// The marker moves to the new node at once. dx and dy keep it drawn at the old spot, and
		// updateBoard slides it over.
		int dx=nodes[playerNode][0]-nodes[targetNode][0];
		int dy=nodes[playerNode][1]-nodes[targetNode][1];
		playerNode = targetNode;
		markerSprite[1]=(short)dx;markerSprite[2]=(short)dy;
	}

	/**
	 * Steps along cursor column dir, skipping empty nodes, and switches the cursor animation to
	 * the new tile's tileInfo[..][3] if it differs. From node 18, column 6 reaches node 4 unless
	 * that node is empty.
	 */
	private void moveCursor(int dir) {
		int targetNode = focusNode;
		if (adjacency[targetNode][dir] != -1) {
			do {
				targetNode = adjacency[targetNode][dir];
			} while (nodes[targetNode][2] == -1);
			focusNode = targetNode;
			if(cursorSprite[4]!=tileInfo[nodes[focusNode][2]][3])
			animator.setAnimation(cursorSprite, tileInfo[nodes[focusNode][2]][3], 2, 0, -1, 0);
		}
	}

	// slides the tile at "from" into a free neighbouring slot
	private void startTileMove(int from, int speed) {
		// Neighbour columns are tried in the order 1, 3, 2, 4 and the first empty neighbour is the
		// target; with none the call does nothing. Speed is 5 px per frame from the player and 10
		// from the script.
		byte targetNode;
		if(adjacency[from][1] != -1 && nodes[adjacency[from][1]][2] == -1) {
			targetNode=adjacency[from][1];
		}else if(adjacency[from][3] != -1 && nodes[adjacency[from][3]][2] == -1) {
			targetNode=adjacency[from][3];
		}else if(adjacency[from][2] != -1 && nodes[adjacency[from][2]][2] == -1) {
			targetNode=adjacency[from][2];
		}else if(adjacency[from][4] != -1 && nodes[adjacency[from][4]][2] == -1) {
			targetNode=adjacency[from][4];
		}else{
			return;
		}
		movingType = nodes[from][2];
		// The source is emptied at once so drawBoard shows only the sliding sprite.
		nodes[from][2] = -1;
		emptyNode=from;
		moveTarget = targetNode;
		moveSpeed = speed;
		movingSprite = animator.createSprite(nodes[from][0], nodes[from][1], 13, tileInfo[movingType][0], 0, nodeStates[movingType], nodeStates[movingType], 0);
	}

	/**
	 * While the demo script runs, any key stops it and puts back the real board, the marker on
	 * node 0, no slide and no message, and no other input is read that frame.
	 */
	private void updateInteractions() {
		if(scriptIndex!=-1){
			if(GameEngine.anyKeyPressed()){
				scriptIndex=-1;
				nodes=savedNodes;
				nodeStates=savedNodeStates;
				playerNode=0;
				movingSprite=null;
				messageSprite=null;
			}
			return;
		}
		// Keys 14, 15, 12 and 13 move the cursor by columns 6, 8, 5 and 7; key 16 acts on the
		// focused tile by its tileInfo[..][8].
		if (GameEngine.isKeyPressed(14)) {
			moveCursor(6);
		} else if (GameEngine.isKeyPressed(15)) {
			moveCursor(8);
		} else if (GameEngine.isKeyPressed(12)) {
			moveCursor(5);
		} else if (GameEngine.isKeyPressed(13)) {
			moveCursor(7);
		}
		else if (GameEngine.isKeyPressed(16)) {
			// Action 1 slides the focused tile at speed 5.
			if (tileInfo[nodes[this.focusNode][2]][8]==1) {
				startTileMove(focusNode, 5);
			}else if (tileInfo[nodes[this.focusNode][2]][8]==3) {
				// Action 3 reloads layout 0, undoing every slide while keeping nodeStates.
				loadNodes(0);
			}else if (tileInfo[nodes[this.focusNode][2]][8]==4) {
				// Action 4 recomputes the current level's exits for the new board and returns to
				// it without reloading.
				markExits();
				enterMap();
			}else if (tileInfo[nodes[this.focusNode][2]][8]==5) {
				scriptIndex = 0;
			}else if (tileInfo[nodes[this.focusNode][2]][8]==2) {
				if(!markExits()){
					setPendingTransition(adjacency[playerNode][4],0,5);
				}else{
					showDialog(15, 1, new String[]{animator.strings[4][7]}, 50, 20, false);
				}
				enterMap();
			}
		}
	}

	/**
	 * Returns the first zone whose kind equals id, or null; null zone entries are passed over.
	 */
	private short[] findSpawnEntry(int id) {
		for (int i = 0; i < MapData.zones.length; i++) {
			short zone[] = MapData.zones[i];
			if (zone != null && zone[4] == id) {
				return zone;
			}
		}
		return null;
	}

	/**
	 * Fresh run state: counters, HUD and marker sprites, the board from layout 0 with no tile
	 * cleared, and no player, so the next enterLevel builds one.
	 */
	private void resetLevel(){
		restartFlag = true;
		pauseSprite = null;
		resetCounters();
		endingSprite = null;
		tipSprite = null;
		player = null;
		hudSprite = animator.createSprite(0, 0, 21, 0, 2, 0, -1, 0);
		targetMarker = animator.createSprite(0, 0, 21, 2, 2, 0, -1, 0);
		stunSprite = animator.createSprite(0, 0, 26, 0, 2, 0, -1, 0);
		markerSprite=animator.createSprite(0, 0, 16, 0, 2, 0, -1, 0);
		GameEngine.gameState = 2;
		loadNodes(0);
		nodeStates = new byte[nodes.length];
	}

	/**
	 * A new game starts at node 0 in mode 0 at spawn marker 5.
	 */
	private void startNewGame() {
		setBusyMode(true, 1000);
		resetLevel();
		enterLevel(0, 0, 5);
		setBusyMode(false, 1000);
	}

	private static void enterMap() {
		GameEngine.gameState = 2;
	}

	/**
	 * Queues a level change and starts the overlay animation; updateActors does nothing else until
	 * it ends, then calls applyTransition.
	 */
	private void setPendingTransition(final int node,final int mode,final int spawn) {
		this.pendingNode = node;
		this.pendingMode = mode;
		this.pendingSpawn = spawn;
		transitioning = true;
		overlaySprite = animator.createSprite(0, 0, 20, 0, 1, 0, -1, 0);
	}

	/**
	 * Loads the queued level behind the overlay, then starts the second overlay sprite, which
	 * updateActors again waits out.
	 */
	private void applyTransition(){
		setBusyMode(true, 1000);
		enterLevel(pendingNode,pendingMode,pendingSpawn);
		transitioning = false;
		overlaySprite = animator.createSprite(0, 0, 20, 0, -1, 0, -1, 0);
		setBusyMode(false, 1000);
	}

	/**
	 * Loads the map for the tile at node in the given mode and puts the player on the spawn zone.
	 * levelImages must hold the player's, tileset's and every enemy's images before setResource,
	 * and both sorted lists are emptied before any actor is added.
	 */
	private void enterLevel(int node, int mode, int spawn) {
		// spawn is a spawn marker id: the player appears at the zone whose kind equals it. Exits
		// use 5..8, loading a save uses 10, and an item reload or the entrance zone uses 11.
		boxWarned = false;
		this.levelMode = mode;
		super.tileMap.reset();
		// Mode 0 outside node 17 uses one player image set; mode 1 and node 17 use the other.
		int resource = mode == 0 && node != 17 ? GameCanvasBase.RES_PLAYER_B : GameCanvasBase.RES_PLAYER_A;
		// tileInfo[..][2] of the node's tile picks the map layer.
		super.tileMap.loadLayers("/res/NaZha176x208.jMef", this.tileInfo[nodes[node][2]][2], mode);
		// Cell (0, 0) of layer 2 holds the tileset number plus one.
		int tileset = super.tileMap.cellValue(0, 0, 2) - 1;
		short tilesetImage = animator.getAttr(animator.getPart(19, tileset, 0, 0), 1);
		// levelImages gathers the image ids of the level list, the tileset and, in loadEnemies,
		// every enemy. It must be complete before setResource below.
		levelImages = animator.appendBytes(GameCanvasBase.resources[resource], tilesetImage, true);
		super.tileMap.setTileset(tilesetImage, 11, 13);
		actors = new Vector();
		// Both sorted lists start empty (-2) before any actor is added.
		headsByY=new short[]{-2,-2};headsByX=new short[]{-2,-2};
		this.playerNode = node;
		markExits();
		super.tileMap.setOrigin(0, 0);
		super.tileMap.setScroll(animator.mapSize);
		short[] playerPos = findSpawnEntry(spawn);
		// The player is built once per run; later levels only move it to the spawn zone, so it
		// keeps its hit points and power.
		if (player == null) {
			player = createActor(playerPos[0], playerPos[1], 0, 0, 28, 1, MapData.monsterTypes[0][6], 5);
		} else {
			player[24] = playerPos[0];
			player[25] = playerPos[1];
			computeScreenPos(player);
		}
		// Cancels any jump carried over from the previous level.
		player[35] = 0;
		addActor(player);
		loadEnemies();
		animator.setResource(levelImages);
		boardZone = findSpawnEntry(9);
		entranceZone = findSpawnEntry(11);
		saveZone = findSpawnEntry(10);
		// Each layer 2 cell gives tile x, tile y and frame plus one; the sprite sits on the bottom
		// edge of its tile.
		this.tileLayers = new short[super.tileMap.layerSize(2)][];
		for (int i = 0; i < this.tileLayers.length; i++) {
			int frame = super.tileMap.cellValue(2, i, 2) - 1;
			// Decorations with frame 1 show frame 2 once this node's tile is cleared. The same
			// state hides the entrance zone below.
			if (frame==1&&nodeStates[nodes[this.playerNode][2]] != 0)
				frame = 2;
			tileLayers[i] = animator.createSprite(super.tileMap.cellValue(2, i, 0) * MapData.tileSize[0], super.tileMap.cellValue(2, i, 1) * MapData.tileSize[1] + MapData.tileSize[1] - 1, super.tileMap.layerCount(2), frame, 2, 0, -1, 0);
		}
		super.tileMap.clearLayer(2);
		if (nodeStates[nodes[this.playerNode][2]] != 0){
			entranceZone = null;
		}
		super.tileMap.setScroll(animator.mapSize);
		centerCamera(player);
		// Music: node 0 plays 2, node 17 plays 6, mode 1 plays 5, and any other level plays 1.
		if (node==0){
			playMusic(2);
			return;
		}
		if (node==17){
			playMusic(6);
			return;
		}
		if (mode==1){
			playMusic(5);
			return;
		}
		playMusic(1);
	}

	/**
	 * Each spawn row gives monster type, tile x, tile y and behaviour; enemies join team 1 with
	 * their type's animation group and speed, and their images are added to levelImages.
	 */
	private void loadEnemies() {
		for (int i = 0; i < MapData.spawns.length; i++) {
			short part[] = MapData.spawns[i];
			short data[] = MapData.monsterTypes[part[0]];
			addActor(createActor(part[1], part[2], part[0], 1, data[0], 1, data[6], part[3]));
			levelImages = collectImages(levelImages, data[0]);
		}
	}

	// marks the exits that have no matching neighbour tile as blocked
	private boolean markExits() {
		// Exit kinds 1 to 4 check neighbour columns 2, 4, 1 and 3. Kind 1 stays open (tile 0) only
		// if the current tile has flag [5] set, the column 2 neighbour exists and isn't empty, and
		// its tile has flag [7] set; otherwise the zone becomes wall tile 6 and the result is
		// true.
		boolean changed=false;
		for (int i = 0; i < MapData.zones.length; i++) {
			if (MapData.zones[i][4] == 1) {
				if(tileInfo[nodes[playerNode][2]][5]==1&&adjacency[playerNode][2]!=-1&&nodes[adjacency[playerNode][2]][2]!=-1&&tileInfo[nodes[adjacency[playerNode][2]][2]][7]==1)markArea(MapData.zones[i], (byte) 0);else{changed=true;markArea(MapData.zones[i], (byte) 6);}
			} else if (MapData.zones[i][4] == 2){
				if(tileInfo[nodes[playerNode][2]][7]==1&&adjacency[playerNode][4]!=-1&&nodes[adjacency[playerNode][4]][2]!=-1&&tileInfo[nodes[adjacency[playerNode][4]][2]][5]==1)markArea(MapData.zones[i], (byte) 0);else{changed=true;markArea(MapData.zones[i], (byte) 6);}
			} else if (MapData.zones[i][4] == 3){
				if(tileInfo[nodes[playerNode][2]][4]==1&&adjacency[playerNode][1]!=-1&&nodes[adjacency[playerNode][1]][2]!=-1&&tileInfo[nodes[adjacency[playerNode][1]][2]][6]==1)markArea(MapData.zones[i], (byte) 0);else{changed=true;markArea(MapData.zones[i], (byte) 6);}
			} else if (MapData.zones[i][4] == 4){
				if(tileInfo[nodes[playerNode][2]][6]==1&&adjacency[playerNode][3]!=-1&&nodes[adjacency[playerNode][3]][2]!=-1&&tileInfo[nodes[adjacency[playerNode][3]][2]][4]==1)markArea(MapData.zones[i], (byte) 0);else{changed=true;markArea(MapData.zones[i], (byte) 6);}
			}
		}
		return changed;
	}

	/**
	 * Sets layer 1 and the tile data for every cell of the inclusive rectangle.
	 */
	private void markArea(short[] zone, byte type) {
		for (int i = zone[0]; i <= zone[2]; i++) {
			for (int j = zone[1]; j <= zone[3]; j++) {
				super.tileMap.setTile(1, i, j, type);
				super.tileMap.setTileData(i, j, new byte[] { 0, type, 0, 0 });
			}
		}
	}

	/**
	 * One level frame in a fixed order: a playing overlay blocks everything; then input, pause and
	 * an open dialog can end the frame; then timers, zone hints, exits, contacts, each actor's
	 * update and finally the camera.
	 */
	private void updateActors() {
		if (overlaySprite != null) {
			if (SpriteAnimator.isFinished(overlaySprite)) {
				overlaySprite=null;
				if (transitioning) {
					applyTransition();
				}
				GameEngine.resetKeys();
			}
			return;
		}
		handleInput();
		if(pauseSprite!=null)return;
		if(updateDialogBox(dialogBox))return;
		// A treasure pickup reloads the same node at spawn 11 after 50 frames.
		if(itemTimer>0&&--itemTimer==0){
			setPendingTransition(playerNode,0,11);
			return;
		}
		if(bossTimer>0&&--bossTimer==0){
			enterCutscene();
			return;
		}
		if (endingSprite != null && SpriteAnimator.isFinished(endingSprite)) {
			restartFlag = false;
			initMenu(restartFlag);
			return;
		}
		if (targetTimer > 0 && --targetTimer == 0) {
			targetActor = null;
		}
		if (player[65] > 0) {
			player[65]--;
		}
		// Each hint zone shows its dialog once per run, tracked in counters[0] to [2].
		if (boardZone != null && counters[0] == 0 && boardZone[0] <= player[24] && boardZone[2] >= player[24] && boardZone[1] <= player[25] && boardZone[3] >= player[25]) {
			counters[0] = 1;
			showDialog(15, 1, new String[]{animator.strings[4][2]}, 50, 20, false);
		}
		if (saveZone != null && counters[1] == 0 && saveZone[0] <= player[24] && saveZone[2] >= player[24] && saveZone[1] <= player[25] && saveZone[3] >= player[25]) {
			counters[1] = 1;
			showDialog(15, 1, new String[]{animator.strings[4][1]}, 50, 20, false);
		}
		if (entranceZone != null && counters[2] == 0 && entranceZone[0] <= player[24] && entranceZone[2] >= player[24] && entranceZone[1] <= player[25] && entranceZone[3] >= player[25]) {
			counters[2] = 1;
			showDialog(15, 1, new String[]{animator.strings[4][3]}, 50, 20, false);
		}
		// Exit zones fire only on an open tile. markExits paints a blocked exit with wall
		// tile 6, so a blocked exit never fires.
		if(isOpenTile(player[24],player[25])){
			for (int i = 0; i < MapData.zones.length; i++) {
				if(MapData.zones[i][4]>=1&&MapData.zones[i][4]<=4
						&& MapData.zones[i][0] <= player[24] && MapData.zones[i][2] >= player[24] && MapData.zones[i][1] <= player[25] && MapData.zones[i][3] >= player[25]) {
					byte id=-1;
					int mode=-1;
					// Exit kind to neighbour column and spawn marker: 1 uses column 2 and marker
					// 6, 2 column 4 and 5, 3 column 1 and 8, 4 column 3 and 7.
					if(MapData.zones[i][4]==1){id=adjacency[playerNode][2];mode=6;}
					else if(MapData.zones[i][4]==2){id=adjacency[playerNode][4];mode=5;}
					else if(MapData.zones[i][4]==3){id=adjacency[playerNode][1];mode=8;}
					else if(MapData.zones[i][4]==4){id=adjacency[playerNode][3];mode=7;}
					// The tile of type 1 can't be entered before 15 treasures are collected; the
					// warning shows once per level and the exit scan stops.
					if(nodes[id][2]==1&&counters[3]<15){
						if(!boxWarned){
							showDialog(15, 1, new String[]{"\u8fd8\u6ca1\u6709\u6536\u96c6\u523015\u5404\u5b9d\u7269"}, 50, 20, false);
							boxWarned=true;
						}
						break;
					}
					setPendingTransition(id, 0,mode);
					return;
				}
			}
		}
		checkPlayerContacts();
		// Walking from the end, with removed actors left as null slots, keeps every index valid
		// for the rest of the loop.
		for (int actorIndex = actors.size() - 1; actorIndex >= 0; actorIndex--) {
			short actor[] = (short[]) actors.elementAt(actorIndex);
			if (actor == null) {
				continue;
			}
			short oldY = actor[2];
			short oldX = actor[1];
			// An emitter runs only while its owner, whose index is in actor[40], is not in death
			// animation 2 or 3. Every actor[38] frames it fires a child, it moves actor[37] px
			// along x each frame, and it goes after actor[36] shots.
			if (actor[32] == 3) {
				short[] owner = (short[]) actors.elementAt(actor[40]);
				if (owner != null && (owner[4] & 0xfe) != 2) {
					if (--actor[39] <= 0) {
						spawnChild(projectiles, actor, actor[1], actor[2]);
						if (--actor[36] <= 0) {
							removeActor(actors, actor);
							continue;
						}
						actor[39] = actor[38];
					}
					actor[1] += actor[37];
				} else {
					removeActor(actors, actor);
				}
			} else if (actor[32] == 1) {
				if (actor[34] > 0 && --actor[34] == 0) {
					removeActor(actors, actor);
					pickups.removeElement(actor);
				}
			} else if (actor[32] == 2) {
				updateProjectile(actor);
				checkProjectileHits(actor);
			} else {
				short actorType = actor[4];
				// Standing means not jumping, no sub-tile y offset, and a solid tile below.
				boolean onGround = actor[35] == 0 && actor[27] == 0 && !isWalkable(actor[24], actor[25] + 1);
				if (actor[41] > 0) {
					actor[41]--;
				}
				if (actor[58] > 0) {
					actor[58]--;
				}
				// A hit was flagged by checkCollisions or hitByProjectile. With no hit points left
				// the death animation 2 or 3 starts and invulnerability ends; a hit player also
				// loses one power level.
				if (actor[40] != 0) {
					actor[40] = 0;
					if (actor[42] <= 0) {
						actor[41] = 0;
						animator.setAnimation(actor, 2 + (actorType & 1), 1, 0, -1, 0);
					}
					if (actor == player && player[48] > 0) {
						player[48]--;
					}
				}
				// Animations come in pairs whose low bit is the facing, so adding (actorType & 1)
				// keeps it. updateActor returns true on every path, so the current animation
				// decides: 2 and 3 go to the death branch, 8 and 9 freeze the actor this frame,
				// 18/19, 4/5 and 14/15 run to their end or timer, others follow actor[39]; gravity
				// and jumps then apply to all but 8 and 9.
				if (actorType != 2 && actorType != 3) {
					if (updateActor(actor) && actorType != 9 && actorType != 8) {
						if (actorType != 15 && actorType != 14) {
							if (actorType != 5 && actorType != 4) {
								if (actorType != 18 && actorType != 19) {
									// Action 14 (key 16 held): at 10 charged frames animation
									// 18/19 starts, at 5 animation 16/17.
									if (actor[39] == 14) {
										if (player[64] >= 10) {
											if (actorType != 18 && actorType != 19) {
												animator.setAnimation(actor, 18 + (actorType & 1), 1, 0, -1, 0);
											}
										} else if (player[64] >= 5 && actorType != 16 && actorType != 17) {
											animator.setAnimation(actor, 16 + (actorType & 1), 2, 0, -1, 0);
										}
									} else if (actor[61] != 0) {
										if (actorType != 12 && actorType != 13) {
											if (actorType != 10 && actorType != 11) {
												animator.setAnimation(actor, 10 + (actorType & 1), 1, 0, -1, 0);
											} else {
												if (!SpriteAnimator.isFinished(actor)) {
													continue;
												}
												animator.setAnimation(actor, 12 + (actorType & 1), 2, 0, -1, 0);
											}
										}
									} else if (actorType != 12 && actorType != 13) {
										if ((actorType == 10 || actorType == 11) && SpriteAnimator.isFinished(actor)) {
											animator.setAnimation(actor, 0 + (actorType & 1), 2, 0, -1, 0);
										}
									} else {
										animator.setAnimation(actor, 10 + (actorType & 1), -1, 0, -1, 0);
									}
									// Actions: 0 idle, 6 face the player, 4 animation 4/5 once the
									// cooldown actor[58] is out, 13 animation 14/15 for 20 frames,
									// 1 and 2 walk actor[36] toward smaller or larger x, 10 walk
									// toward tile (actor[49], actor[50]), 11 move toward the
									// player by up to actor[36] px on each axis.
									if (actor[39] == 0) {
										if (actorType != 0 && actorType != 1) {
											animator.setAnimation(actor, 0 + (actorType & 1), 2, 0, -1, 0);
										}
									} else if (actor[39] == 6) {
										if (actor[1] >= player[1]) {
											if (actorType != 0) {
												animator.setAnimation(actor, 0, 2, 0, -1, 0);
											}
										} else if (actorType != 1) {
											animator.setAnimation(actor, 1, 2, 0, -1, 0);
										}
									} else if (actor[39] == 4) {
										actor[64] = 0;
										if (actorType != 4 && actorType != 5 && actor[58] <= 0) {
											animator.setAnimation(actor, 4 + (actorType & 1), 1, 0, -1, 0);
										}
									} else if (actor[39] == 13) {
										if (actorType != 14 && actorType != 15 && actor[58] <= 0) {
											actor[63] = 20;
											animator.setAnimation(actor, 14 + (actorType & 1), 2, 0, -1, 0);
										}
									} else if (actor[39] == 1) {
										if (actor[61] == 0 && actorType != 0 && (actorType != 6 || onGround)) {
											animator.setAnimation(actor, onGround ? 0 : 6, 2, 0, -1, 0);
										}
										moveActor(actor, new int[]{-actor[36], 0}, true);
									} else if (actor[39] == 2) {
										if (actor[61] == 0 && actorType != 1 && (actorType != 7 || onGround)) {
											animator.setAnimation(actor, onGround ? 1 : 7, 2, 0, -1, 0);
										}
										moveActor(actor, new int[]{actor[36], 0}, true);
									} else if (actor[39] == 10) {
										int x = 0;
										int y = 0;
										if (actor[24] > actor[49]) {
											x = -actor[36];
										} else if (actor[24] < actor[49]) {
											x = actor[36];
										}
										if (actor[25] > actor[50]) {
											y = -actor[36];
										} else if (actor[25] < actor[50]) {
											y = actor[36];
										}
										// A sideways move cut short by a wall makes the current
										// tile the target, ending the walk.
										int offset[] = moveActor(actor, new int[]{x, y}, false);
										if (offset[0] != x) {
											actor[49] = actor[24];
										}
									} else if (actor[39] == 11) {
										int x = player[1] - actor[1];
										if (x > actor[36]) x = actor[36];
										if (x < -actor[36]) x = -actor[36];
										int y = player[2] - actor[2];
										if (y > actor[36]) y = actor[36];
										if (y < -actor[36]) y = -actor[36];
										moveActor(actor, new int[]{x, y}, false);
										if (x < 0 && actorType != 0) {
											animator.setAnimation(actor, 0, 2, 0, -1, 0);
										} else if (x > 0 && actorType != 1) {
											animator.setAnimation(actor, 1, 2, 0, -1, 0);
										}
									}
								} else if (SpriteAnimator.isFinished(actor)) {
									animator.setAnimation(actor, 0 + (actorType & 1), 2, 0, -1, 0);
									actor[58] = (short) (5 + MapData.monsterTypes[actor[33]][4]);
									actor[59] = 0;
									player[64] = 0;
								}
							} else if (SpriteAnimator.isFinished(actor)) {
								animator.setAnimation(actor, 0 + (actorType & 1), 2, 0, -1, 0);
								actor[58] = MapData.monsterTypes[actor[33]][4];
								player[64] = 0;
								actor[59] = 0;
							}
						} else if (--actor[63] <= 0) {
							animator.setAnimation(actor, 0 + (actorType & 1), 2, 0, -1, 0);
							actor[58] = MapData.monsterTypes[actor[33]][4];
							actor[59] = 0;
						} else {
							moveActor(actor, new int[] { (actorType & 1) == 0 ? -actor[36] * 2 : actor[36] * 2, 0 }, true);
						}
						// A jump lifts by jumpOffsets from the last entry back to the first, one
						// per frame; otherwise gravity pulls 8 sub-pixels per frame.
						if (actor[35] > 0) {
							actor[35]--;
							moveActor(actor, new int[]{0, -GameCanvasBase.jumpOffsets[actor[35]]}, true);
						} else {
							if (onGround) {
								// Action 3 on the ground starts a jump unless 4/5 is playing;
								// landing during 6/7 returns to idle.
								if (actor[39] == 3) {
									player[64] = 0;
									if (actorType != 5 && actorType != 4) {
										actor[35] = (short) GameCanvasBase.jumpOffsets.length;
										animator.setAnimation(actor, 6 + (actorType & 1), 2, 0, -1, 0);
									}
								} else if (actorType == 7 || actorType == 6) {
									animator.setAnimation(actor, 0 + (actorType & 1), 2, 0, -1, 0);
								}
							}
							int offset[] = moveActor(actor, new int[]{0, 8}, true);
							// Any fall clears the patrol bounds, and creatures recompute them
							// where they land.
							if (offset[1] != 0) {
								actor[55] = -1;
								actor[56] = -1;
							}
							if (actor != player && actor[55] == -1) {
								computeBounds(actor);
							}
						}
						// Re-sorting after each move lets drawScene draw in y order and the
						// contact scans stop early in x.
						if (oldY != actor[2]) {
							relinkActor(actors, actor, 2, headsByY, 28);
						}
						if (oldX != actor[1]) {
							relinkActor(actors, actor, 1, headsByX, 30);
						}
					}
				} else if (SpriteAnimator.isFinished(actor)) {
					if (actor == player) {
						if (endingSprite == null) {
							endingSprite = animator.createSprite(0, 0, 10, 0, 1, 0, -1, 0);
							stopMusic();
							playSound(3);
						}
						return;
					}
					if(actor[33]==22){
						bossTimer = 30;
					}
					removeActor(actors, actor);
					if(counters[5]==0) {
						showDialog(15, 1, new String[]{animator.strings[4][8]}, 50, 20, false);
						counters[5]=1;
					}
					spawnFromTable(actor);
				}
			}
		}
		centerCamera(player);
	}

	/**
	 * Scrolls x so the actor sits at column 88, mid-screen; the value passed is the wanted left
	 * edge minus the current scroll, so an actor at x 300 with scroll 200 passes 12. y is not
	 * moved.
	 */
	private void centerCamera(short[] actor) {
		if (actor != null) {
			int left = actor[1] - 88;
			super.tileMap.setScroll(new int[]{left - super.tileMap.scroll[0], 0});
		}
	}

	// enemy behaviour; actor[37] selects the behaviour kind, actor[38] its current phase
	private boolean updateActor(short[] actor) {
		// Action 12 is the start state from createActor: the creature waits until the player is
		// fewer than 7 tiles away in x.
		if (actor[39] == 12) {
			if (Math.abs(actor[24] - player[24]) < 7) {
				actor[39] = 0;
			}
			return true;
		}
		// In range: within one tile row of the player, closer in x than the type's column 7 in
		// tiles, and the player inside this creature's patrol bounds give or take one tile.
		boolean inRange = actor[25] <= player[25] + 1 && actor[25] >= player[25] - 1
				&& Math.abs(actor[24] - player[24]) < MapData.monsterTypes[actor[33]][7] && player[24] >= actor[55] - 1
				&& player[24] <= actor[56] + 1;
		int dx = player[1] - actor[1];
		int distance = Math.abs(dx);
		// A step is possible where the tile below the next column is solid and the next column is
		// not a wall.
		boolean canLeft = !isWalkable(actor[24] - 1, actor[25] + 1) && isOpenTile(actor[24] - 1, actor[25]);
		boolean canRight = !isWalkable(actor[24] + 1, actor[25] + 1) && isOpenTile(actor[24] + 1, actor[25]);
		// True when the creature faces the player's side.
		boolean facingPlayer = (dx > 0) == ((actor[4] & 1) != 0);
		short[] type = MapData.monsterTypes[actor[33]];
		// Behaviour 8: phase 0 patrols, turning at ledges and walls, until the player is in range.
		// Phase 2 returns to 0 out of range, fires action 4 when the cooldown actor[58] runs out,
		// idles while actor[60] waits, else walks toward the player and, when within actor[57] and
		// facing them, enters phase 1 with cooldown column 8. Phase 1 dashes (action 13) while the
		// player stays that close on the faced side, else waits column 9 frames in phase 2.
		if (actor[37] == 8) {
			if (actor[38] == 0) {
				if (inRange) {
					actor[38] = 2;
					return true;
				}
				if (actor[39] == 2) {
					if (!canRight) {
						actor[39] = 1;
					}
				} else if (actor[39] == 1) {
					if (!canLeft) {
						actor[39] = 2;
					}
				} else {
					actor[39] = 1;
				}
			} else if (actor[38] == 2) {
				if (!inRange) {
					actor[38] = 0;
					actor[60] = 0;
					return true;
				}
				if (actor[58] > 0 && --actor[58] == 0) {
					actor[39] = 4;
					return true;
				}
				if (actor[60] > 0) {
					actor[60]--;
					actor[39] = 0;
					return true;
				}
				int offset;
				// Player 30 px to the right, actor[57] 40 and facing right: the creature walks
				// right and enters phase 1.
				if ((offset = player[1] - actor[1]) > 0) {
					actor[39] = 2;
					if (distance < actor[57] && facingPlayer) {
						actor[38] = 1;
						actor[58] = MapData.monsterTypes[actor[33]][8];
					}
				} else if (offset < 0) {
					actor[39] = 1;
					if (offset > -actor[57] && (actor[4] & 1) == 0) {
						actor[38] = 1;
						actor[58] = MapData.monsterTypes[actor[33]][8];
					}
				}
			} else if (actor[38] == 1) {
				int offset;
				if ((offset = player[1] - actor[1]) > 0) {
					if (offset < actor[57] && (actor[4] & 1) != 0) {
						actor[39] = 13;
					} else {
						actor[38] = 2;
						actor[60] = MapData.monsterTypes[actor[33]][9];
					}
				} else if (offset < 0) {
					if (offset > -actor[57] && (actor[4] & 1) == 0) {
						actor[39] = 13;
					} else {
						actor[38] = 2;
						actor[60] = MapData.monsterTypes[actor[33]][9];
					}
				}
			} else {
				actor[38] = 0;
			}
		} else if (actor[37] == 7) {
			if (actor[61] == 0 && actor[62] > 0) {
				actor[62]--;
			}
			if (actor[38] == 0) {
				if (inRange) {
					actor[38] = 2;
					return true;
				}
				if (actor[39] == 2) {
					if (!canRight) {
						actor[39] = 1;
					}
				} else if (actor[39] == 1) {
					if (!canLeft) {
						actor[39] = 2;
					}
				} else {
					actor[39] = 1;
				}
			} else if (actor[38] == 2) {
				if (!inRange) {
					actor[38] = 0;
					actor[60] = 0;
					return true;
				}
				if (actor[60] > 0) {
					actor[60]--;
				}
				if (distance < actor[57] && facingPlayer) {
					actor[38] = 1;
				} else if (actor[60] <= 0) {
					actor[39] = dx > 0 ? (short) 2 : (short) 1;
				} else {
					actor[39] = 0;
				}
			} else if (actor[38] == 1) {
				if (distance < type[12] && actor[62] <= 0) {
					actor[38] = 3;
					actor[61] = 1;
					actor[62] = type[13];
					actor[58] = 0;
					return true;
				}
				if (distance < actor[57] && facingPlayer) {
					actor[39] = 4;
				} else {
					actor[38] = 2;
					actor[60] = type[9];
				}
			} else if (actor[38] == 3) {
				// Phase 3 walks to tile actor[49]; on arrival a player still within column 12 gets
				// a new target 5 tiles past them, clamped to the patrol bounds (player at tile 10
				// to the right gives 15, or 13 if the right bound is 13); otherwise the charge
				// ends.
				if (actor[24] == actor[49]) {
					if (distance < type[12]) {
						actor[49] = dx > 0 ? (short) (player[24] + 5) : (short) (player[24] - 5);
						if (actor[49] < actor[55]) {
							actor[49] = actor[55];
						}
						if (actor[49] > actor[56]) {
							actor[49] = actor[56];
						}
					} else {
						actor[61] = 0;
						actor[58] = type[8];
						actor[38] = 1;
					}
				} else {
					actor[39] = 10;
					actor[50] = actor[25];
				}
			} else {
				actor[38] = 0;
			}
		} else if (actor[37] == 1) {
			if (actor[38] == 0) {
				if (inRange) {
					actor[38] = 2;
					return true;
				}
				if (actor[39] == 2) {
					if (!canRight) {
						actor[39] = 1;
					}
				} else if (actor[39] == 1) {
					if (!canLeft) {
						actor[39] = 2;
					}
				} else {
					actor[39] = 1;
				}
			} else if (actor[38] == 2) {
				if (!inRange) {
					actor[38] = 0;
					actor[60] = 0;
					return true;
				}
				if (actor[58] > 0 && --actor[58] == 0) {
					actor[39] = 4;
					return true;
				}
				if (actor[60] > 0) {
					actor[60]--;
					actor[39] = 0;
					return true;
				}
				int offset;
				if ((offset = player[1] - actor[1]) > 0) {
					actor[39] = 2;
					if (distance < actor[57] && facingPlayer) {
						actor[38] = 1;
						actor[58] = MapData.monsterTypes[actor[33]][8];
					}
				} else if (offset < 0) {
					actor[39] = 1;
					if (offset > -actor[57] && (actor[4] & 1) == 0) {
						actor[38] = 1;
						actor[58] = MapData.monsterTypes[actor[33]][8];
					}
				}
			} else if (actor[38] == 1) {
				int offset;
				if ((offset = player[1] - actor[1]) > 0) {
					if (offset < actor[57] && (actor[4] & 1) != 0) {
						actor[39] = 4;
					} else {
						actor[38] = 2;
						actor[60] = MapData.monsterTypes[actor[33]][9];
					}
				} else if (offset < 0) {
					if (offset > -actor[57] && (actor[4] & 1) == 0) {
						actor[39] = 4;
					} else {
						actor[38] = 2;
						actor[60] = MapData.monsterTypes[actor[33]][9];
					}
				}
			} else {
				actor[38] = 0;
			}
		}
		return true;
	}

	/**
	 * Refreshes the player's body box (slot 16) and attack box (slot 20) before testing
	 * neighbours.
	 */
	private void checkPlayerContacts() {
		short[] touchedActor = null;
		updateHitBox(player, 16, 0);
		updateHitBox(player, 20, 1);
		int leftLimit = player[1] - 176;
		int rightLimit = player[1] + 176;
		short[] actor = player;
		// headsByX is keyed on x. From the player this walks toward smaller x and stops at the
		// first actor more than 176 px (one screen width) away, which relies on the list order;
		// the second loop does the same toward larger x. Only creatures (kind 0) and pickups (kind
		// 1) are tested.
		while ((actor = neighborActor(actors, actor, headsByX, 30, 1)) != null && actor[1] >= leftLimit) {
			if (actor[32] != 0 && actor[32] != 1) {
				continue;
			}
			updateHitBox(actor, 16, 0);
			updateHitBox(actor, 20, 1);
			short[] hit;
			if ((hit = checkCollisions(actor)) != null && hit != player) {
				touchedActor = hit;
			}
		}
		actor = player;
		while ((actor = neighborActor(actors, actor, headsByX, 30, 0)) != null && actor[1] <= rightLimit) {
			if (actor[32] != 0 && actor[32] != 1) {
				continue;
			}
			updateHitBox(actor, 16, 0);
			updateHitBox(actor, 20, 1);
			short[] hit;
			if ((hit = checkCollisions(actor)) != null && hit != player) {
				touchedActor = hit;
			}
		}
		// The last creature touched becomes the HUD target for 10 frames.
		if (touchedActor != null) {
			targetActor = touchedActor;
			targetTimer = 10;
		}
	}

	/**
	 * Creatures of type 1 and emitters never collide with the player. In order: the player's
	 * attack box against the actor's body, the two bodies, and the actor's attack box against the
	 * player's body. Pickups and both player-hurting tests need player[41] to be 0, and a hit sets
	 * it to 5, so the player takes at most one hit per frame.
	 */
	private short[] checkCollisions(short[] actorA) {
		if (actorA[32] == 0 && actorA[33] == 1) {
			return null;
		}
		short[] touchedActor = null;
		if (actorA[32] != 3) {
			if (overlaps(player, 20, actorA, 16) && actorA[32] == 0) {
				actorA[40] = 1;
				actorA[41] = 5;
				// Animations 18/19 add half the power again: power 10 deals 15.
				if ((player[4] & 0xfffe) == 18) {
					actorA[42] -= player[46] >> 1;
				}
				actorA[42] -= player[46];
				actorA[45] = 0;
				touchedActor = actorA;
			}
			if (player[41] == 0 && overlaps(this.player, 16, actorA, 16)) {
				if (actorA[32] == 1) {
					collectItem(actorA);
				} else if (actorA[32] == 0 && player[41] == 0 && actorA[46] > 0) {
					player[42] -= actorA[46];
					player[45] = 0;
					player[41] = 5;
					player[40] = 1;
				}
			}
			if (player[41] == 0 && overlaps(this.player, 16, actorA, 20)) {
				// Type 3 attackers also stun the player for 10 frames.
				if(actorA[33]==3)player[65] = 10;
				player[42] -= actorA[46];
				player[45] = 0;
				player[41] = 5;
				player[40] = 1;
			}
		}
		return touchedActor;
	}

	/**
	 * Scans neighbours within 176 px on both sides of the projectile through the x-sorted list;
	 * the last creature hit becomes the HUD target.
	 */
	private short[] checkProjectileHits(short[] actorA) {
		short touchedActor[] = null;
		updateHitBox(actorA, 16, 0);
		int leftLimit = actorA[1] - 176;
		int rightLimit = actorA[1] + 176;
		short[] actor = actorA;
		while ((actor = neighborActor(actors, actor, headsByX, 30, 1)) != null && actor[1] >= leftLimit) {
			updateHitBox(actor, 16, 0);
			updateHitBox(actor, 20, 1);
			short[] chosen = hitByProjectile(actorA, actor);
			if (chosen != null) {
				touchedActor = chosen;
			}
		}
		actor = actorA;
		while ((actor = neighborActor(actors, actor, headsByX, 30, 0)) != null && actor[1] <= rightLimit) {
			updateHitBox(actor, 16, 0);
			updateHitBox(actor, 20, 1);
			short[] chosen = hitByProjectile(actorA, actor);
			if (chosen != null) {
				touchedActor = chosen;
			}
		}
		if (touchedActor != null) {
			targetActor = touchedActor;
			targetTimer = 10;
		}
		return touchedActor;
	}

	/**
	 * Only creatures of another team, not of type 1 and not invulnerable are hit, for the
	 * projectile's actor[35] damage. The player can be hit but is never returned as the target.
	 */
	private short[] hitByProjectile(short[] actorA, short[] actorB) {
		if (actorB[33] == 1) {
			return null;
		}
		if (actorA[34] == actorB[34]) {
			return null;
		}
		if (actorB[32] != 0) {
			return null;
		}
		short[] chosen = null;
		if (actorB[41] == 0 && overlaps(actorA, 16, actorB, 16)) {
			actorB[40] = 1;
			actorB[41] = 5;
			actorB[42] -= actorA[35];
			actorB[45] = 0;
			if (actorB != player) {
				chosen = actorB;
			}
		}
		return chosen;
	}

	/**
	 * Both prompts wait until their text is fully shown (dialogBox[19]); key 17 confirms, 18
	 * cancels, and setting dialogBox[20] lets the box close.
	 */
	private void handleInput() {
		if(confirmPending){
			if(dialogBox[19] != 0){
				if (GameEngine.isKeyPressed(17)) {
					confirmPending = false;
					// The progress line is shown before saveGame blocks and renderLoading keeps
					// drawing it; on success the done line replaces it and closes itself, on
					// failure the progress line may close.
					showDialogLine(new String[]{animator.strings[4][5]}, 0, true);
					if (saveGame()) {
						showDialogLine(new String[]{animator.strings[4][0]}, 0, false);
					} else {
						dialogBox[20] = 1;
					}
					return;
				}
				if (GameEngine.isKeyPressed(18)) {
					confirmPending = false;
					dialogBox[20] = 1;
				}
			}
			return;
		}
		if(backPending){
			if(dialogBox[19] != 0){
				if (GameEngine.isKeyPressed(17)) {
					backPending = false;
					playerNode=0;
					setPendingTransition(playerNode,0,5);
					dialogBox[20] = 1;
					return;
				}
				if (GameEngine.isKeyPressed(18)) {
					backPending = false;
					dialogBox[20] = 1;
				}
			}
			return;
		}
		if (dialogBox!= null) {
			return;
		}
		// Key 17 opens the main popup (id 0) over the level.
		if (GameEngine.isKeyPressed(17)) {
			openPopup(8, 0, 0, -1);
			return;
		}
		if (GameEngine.isKeyPressed(18)) {
			if (pauseSprite == null) {
				setPauseMenu(true);
			} else {
				setPauseMenu(false);
			}
		}
		if(pauseSprite!=null)return;
		if(player!=null){
			// Priority: a stun forces idle, then keys 14 and 15 walk, 12 jumps, and 16 acts in a
			// zone or charges; releasing 16 after charging requests action 4.
			int hold = GameEngine.getKeyHold(16);
			if (player[65] != 0) {
				player[39] = 0;
			} else if (GameEngine.getKeyHold(14) != 0) {
				player[39] = 1;
			} else if (GameEngine.getKeyHold(15) != 0) {
				player[39] = 2;
			} else if (GameEngine.getKeyHold(12) != 0) {
				player[39] = 3;
			} else if (hold != 0 && holdTime < hold) {
				// Inside a zone, key 16 acts instead of attacking. The board zone opens the board. The
				// entrance zone (mode 0, tile not cleared) enters mode 1 at spawn 11. The save zone
				// asks to save.
				if(boardZone!=null&&player[24]>=boardZone[0]&&player[24]<=boardZone[2]&&player[25]>=boardZone[1]&&player[25]<=boardZone[3]){
					openBoard();
					return;
				}
				if (entranceZone != null&&levelMode==0&&nodeStates[nodes[playerNode][2]]==0&&player[24]>=entranceZone[0]&&player[24]<=entranceZone[2]&&player[25]>=entranceZone[1]&&player[25]<=entranceZone[3]) {
					setPendingTransition(playerNode,1,11);
					return;
				}
				if(saveZone!=null&&player[24]>=saveZone[0]&&player[24]<=saveZone[2]&&player[25]>=saveZone[1]&&player[25]<=saveZone[3]){
					showDialog(15, 2, new String[]{animator.strings[4][4]}, 50, 20, true);
					confirmPending = true;
				}else{
					// Each frame the hold value rises, action 14 is requested and player[64]
					// grows, which updateActors turns into 16/17 at 5 and 18/19 at 10; not while
					// 4/5 plays.
					short anim=player[4];
					if(anim!=5&&anim!=4){
						player[39] = 14;
						player[64]++;
					}
					holdTime = hold;
				}
			} else if (player[64] != 0) {
				player[39] = 4;
				holdTime=-1;
			} else {
				player[39] = 0;
				holdTime=-1;
			}
		}
		// Key 1 in a mode 0 level away from node 0 asks whether to go back to node 0.
		if(GameEngine.isKeyPressed(1)&&playerNode!=0&&levelMode==0){
			showDialog(15, 2, new String[]{animator.strings[4][6]}, 50, 0, true);
			backPending = true;
		}
		if (GameEngine.isKeyPressed(11)) {
			showNodes = !showNodes;
		}
	}

	/**
	 * Entering shows the pause overlay with the treasure count put into strings[5][0] and mutes
	 * sound; leaving restores sound from settings.
	 */
	private void setPauseMenu(boolean enter) {
		if (enter&&pauseSprite == null) {
			pauseSprite = animator.createSprite(0, 0, 10, 2, 1, 0, -1, 0);
			animator.strings[5][0]=replaceTag(animator.strings[5][6], "[BOXCOUNT]", String.valueOf(counters[3]));
			setSoundEnabled(false);
			return;
		}
		if (!enter) {
			pauseSprite = null;
			setSoundEnabled(Utils.getFlag(settings, 0, true));
		}
	}

	/**
	 * Writes, in order, the six counters, playerNode, nodes[i][2] and nodeStates[i] as bytes for
	 * each i, and the player's hit points and power; restoreGame reads exactly this order. The
	 * loading screen is held for a second first, and false means writing failed.
	 */
	private boolean saveGame() {
		boolean saved = false;
		saving=true;
		setLoading(true);
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		ByteArrayOutputStream saveOutput = new ByteArrayOutputStream();
		DataOutputStream saveStream = new DataOutputStream(saveOutput);
		try {
			for (int i = 0; i < counters.length; i++) {
				saveStream.writeInt(counters[i]);
			}
			saveStream.writeInt(playerNode);
			for (int i = 0; i < nodes.length; i++) {
				saveStream.writeByte(nodes[i][2]);
				saveStream.writeByte(nodeStates[i]);
			}
			saveStream.writeShort(player[42]);
			saveStream.writeShort(player[46]);
			Utils.writeRecord("NAZHA2SAVE", saveOutput.toByteArray());
			saved = true;
		} catch (Exception e) {

		} finally {
			try {
				saveStream.close();
				saveOutput.close();
			} catch (Exception ignored) {
			}
		}
		setLoading(false);
		saving=false;
		return saved;
	}

	/**
	 * Returns false when there is no record or reading fails, and the menu is then shown again.
	 * resetLevel runs first so counters, nodes and nodeStates exist with the sizes the record was
	 * written from.
	 */
	private boolean restoreGame() {
		boolean restored = false;
		byte[] record = Utils.readRecord("NAZHA2SAVE");
		if (record != null) {
			setLoading(true);
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			ByteArrayInputStream saveInput = new ByteArrayInputStream(record);
			DataInputStream saveStream = new DataInputStream(saveInput);
			try {
				resetLevel();
				for (int i = 0; i < counters.length; i++) {
					counters[i] = saveStream.readInt();
				}
				playerNode = saveStream.readInt();
				for (int i = 0; i < nodes.length; i++) {
					nodes[i][2] = saveStream.readByte();
					nodeStates[i] = saveStream.readByte();
				}
				short oldHp = saveStream.readShort();
				short oldPower = saveStream.readShort();
				// The level loads at spawn marker 10 before hit points and power are applied,
				// because resetLevel cleared the player and enterLevel builds it with its type's
				// values; player[45] -1 makes the health bar recompute.
				enterLevel(playerNode, 0, 10);
				player[42] = oldHp;
				player[45] = -1;
				player[46] = oldPower;
				restored = true;
			} catch (Exception e) {

			} finally {
				try {
					saveStream.close();
					saveInput.close();
				} catch (Exception ignored) {
				}
			}
		}
		setLoading(false);
		return restored;
	}

	/**
	 * Draws map, decorations and actors in y order, then stun, HUD, target health, the board when
	 * toggled, game over, tip, pause and dialog, with the transition overlay last so it covers
	 * everything.
	 */
	private void drawScene(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 220);
		super.tileMap.drawMap(g, 0, 0);
		for (int i = 0; i < tileLayers.length; i++) {
			animator.drawSpriteAt(g, tileLayers[i], -super.tileMap.scroll[0], -super.tileMap.scroll[1]);
		}
		short[] actor = null;
		// headsByY is keyed on y, so this walks from the smallest y to the largest, and actors
		// lower on screen are drawn over higher ones.
		while ((actor = neighborActor(actors, actor, headsByY, 28, 0)) != null) {
			// Emitters are never drawn, nor actors more than 30 px past either side, 20 px above
			// the screen or below y 196.
			if (actor[32] == 3 || actor[1] - super.tileMap.scroll[0] < -30 || actor[1] - super.tileMap.scroll[0] > 206 || actor[2] - super.tileMap.scroll[1] < -20 || actor[2] - super.tileMap.scroll[1] > 196) {
				continue;
			}
			if (actor[32] == 1) {
				// Passing null instead of g hides the sprite: pickups blink on odd frames of their
				// last 20, creatures on odd invulnerable frames.
				animator.drawSpriteAt(actor[34] < 20 && (actor[34] & 1) != 0 ? null : g, actor, -super.tileMap.scroll[0], -super.tileMap.scroll[1]);
				continue;
			}
			animator.drawSpriteAt((actor[41] & 1) == 0 ? g : null, actor, -super.tileMap.scroll[0], -super.tileMap.scroll[1]);
		}
		if(player[65]!= 0){
			animator.drawSpriteAt(g, stunSprite, player[1]-super.tileMap.scroll[0], player[2]-super.tileMap.scroll[1]);
		}
		animator.drawSprite(g, hudSprite);
		if (targetActor != null) {
			animator.drawSprite(g, this.targetMarker);
		}
		if(showNodes){
			for (int i = 0; i < nodes.length; i++) {
				if(nodes[i][2]!=-1&&nodes[i][2]<=16)
					animator.drawFrame(g, null, nodes[i][0], nodes[i][1], 13, tileInfo[nodes[i][2]][0], nodeStates[nodes[i][2]]);
			}
			if (markerSprite != null) {
				animator.drawSpriteAt(g, markerSprite, nodes[playerNode][0], nodes[playerNode][1]);
			}
		}
		if(endingSprite !=null){
			animator.drawSprite(g, endingSprite);
		}
		if(tipSprite !=null){
			animator.drawSprite(g, tipSprite);
		}
		if(pauseSprite!=null){
			animator.drawSprite(g, pauseSprite);
		}
		drawDialogBox(g);
		if(overlaySprite != null){
			animator.drawSprite(g, overlaySprite);
		}
	}

	/**
	 * Replaces only the first occurrence: "a[SND]b" with "on" gives "aonb".
	 */
	private static String replaceTag(String s, String tag, String replacement) {
		int i;
		if ((i = s.indexOf(tag)) != -1) {
			s=new StringBuffer().append(s.substring(0, i)).append(replacement)
			.append(s.substring(i + tag.length())).toString();
		}
		return s;
	}

	/**
	 * Called by the animator for frame events. Events 20 and 15 fire the sprite's child effect
	 * when sprite[11] is 0, 15 only while the player has a power level; 97 and 98 draw the
	 * player's and the target's portraits from group 27.
	 */
	public final void drawActor(Graphics g, short[] sprite, int x, int y, int dx, int dy, int event, int value) {
		if (event == 20 && sprite[11] == 0) {
			spawnChild(projectiles, sprite, sprite[1] + dx, sprite[2] + dy);
		}
		if (event == 15 && sprite[11] == 0&&player[48]>0) {
			spawnChild(projectiles, sprite, sprite[1] + dx, sprite[2] + dy);
		}
		if(event == 97){
			animator.drawFrame(g, sprite, x + dx, y + dy, 27, MapData.monsterTypes[player[33]][1], 0);
		}
		if(event == 98){
			animator.drawFrame(g, sprite, x + dx, y + dy, 27, MapData.monsterTypes[targetActor[33]][1], 0);
		}
		// Prompt markers wait until the dialog text is fully shown.
		if (dialogBox != null && dialogBox == sprite && dialogBox[19] == 0) {
			return;
		}
		if (event == -1) {
			// value -1 and -3 draw confirmMarker; -2 and 3 draw cancelMarker.
			drawPromptMarker(g, value, x + dx, y + dy, 1, 17, confirmMarker);
			drawPromptMarker(g, value, x + dx, y + dy, 2, 17, cancelMarker);
			drawPromptMarker(g, value, x + dx, y + dy, 3, 17, confirmMarker);
			drawPromptMarker(g, value, x + dx, y + dy, 3, 18, cancelMarker);
		}
	}

	/**
	 * Bar type 99 is the player, 100 the target; clearing slot 45, as damage and healing do,
	 * forces a recompute.
	 */
	public final void drawHealthBar(Graphics g, short[] sprite, int x, int width, int barType) {
		if (barType == 99) {
			// Bar width = hp * full width / max hp, cached until width changes. Example: hp 30 of 60
			// with a 40 px bar gives 20 px.
			if (player[45] != width) {
				player[45] = (short) width;
				player[44] = (short) (player[42] * player[45] / player[43]);
			}
			if (player[44] > 0) {
				animator.setClip(x, 0, player[44], 220);
				animator.drawFrame(g, sprite, 0, 0, 21, 1, 0);
				animator.setClip(0, 0, 176, 220);
				return;
			}
		} else if (barType == 100) {
			if (targetActor[45] != width) {
				targetActor[45] = (short) width;
				targetActor[44] = (short) (targetActor[42] * targetActor[45] / targetActor[43]);
			}
			if (targetActor[44] > 0) {
				animator.setClip(x, 0, targetActor[44], 220);
				animator.drawFrame(g, sprite, 0, 0, 21, 3, 0);
				animator.setClip(0, 0, 176, 220);
			}
		}
	}

	public final void drawDialogText(Graphics g, int strId, short[] sprite, int x, int y, int offsetX, int offsetY, int width, int height, int face, int style, int color, int outline, int anchor,
			int event) {
		// The open dialog box takes any event matching its dialogBox[16] first.
		if (drawDialogLines(g, sprite, x, y, offsetX, offsetY, width, height, face, style, color, outline, event))
			return;
		// 76 only records the font and colours that 77 uses for the selected line.
		if (event == 76) {
			selectedColor = color;
			selectedOutline = outline;
			selectedFace = face;
			selectedStyle = style;
			return;
		}
		// With no Graphics the popup list layout for strings[strId] is built into scriptArgs; when
		// drawing, the visible lines appear and then the selected one again in the font from event
		// 76, fonts[7] px per row below the top line.
		if (event == 77) {
			if (g == null) {
				scriptArgs = createListLayout(super.gameFont, getTypeFonts(), animator.strings[strId], width, height, true, 0);
				return;
			}
			int fonts[] = getTypeFonts();
			animator.drawTextLines(g, animator.strings[strId], x + offsetX, y + offsetY, width, height, scriptArgs[11], scriptArgs[10], face, style, color, outline, anchor);
			animator.drawText(g, animator.strings[strId][scriptArgs[0]], animator.layoutX,
					animator.layoutY + (scriptArgs[0] - scriptArgs[11]) * fonts[7], selectedFace, selectedStyle, selectedColor, selectedOutline, anchor);
			return;
		}
		// Event 46 in a layout pass: with no sprite it is the startup pass for the help, about and
		// story layouts; with one, the text page's menuTexts are wrapped and laid out.
		if (event == 46) {
			if (g == null) {
				if(sprite==null){
					animator.strings[1]=wrapText(super.gameFont, animator.strings[1], width, true);
					animator.strings[2]=wrapText(super.gameFont, animator.strings[2], width, true);
					animator.strings[3]=wrapText(super.gameFont, animator.strings[3], width, true);
					helpLayout = createListLayout(super.gameFont,getTypeFonts(), animator.strings[1], width, height, false,0);
					aboutLayout = createListLayout(super.gameFont,getTypeFonts(), animator.strings[2], width, height, false,0);
					storyLayout = createListLayout(super.gameFont,getTypeFonts(), animator.strings[3], width, height, false,0);
				}else{
					menuTexts=wrapText(super.gameFont, menuTexts, width, true);
					layoutSelected = createListLayout(super.gameFont,getTypeFonts(), menuTexts, width, height,true,0);
				}
			} else
				drawList(g, menuTexts, layoutSelected, offsetX, offsetY, face, style, color, outline, false);
		}
		// Event 10 is the board message, typed one character per call with a 5-call pause at line
		// ends.
		if (event == 10) {
			if (g == null) {
				messageLines=wrapText(super.gameFont, messageLines, width, true);
				messageLayout = createTypewriter(super.gameFont,getTypeFonts(),messageLines, width, height,1,5,0);
			} else
				drawTypewriter(g, messageLines, messageLayout, x + offsetX, y + offsetY, face, style, color, outline);
		}
		// Not an else: this test runs even after one of the event branches above.
		if (strId == 10) {
			// strId 10 is the cutscene text, typed one character every 3 calls.
			if (g == null) {
				animator.strings[10]=wrapText(super.gameFont, animator.strings[10], width, true);
				cutsceneLayout = createTypewriter(super.gameFont,getTypeFonts(),animator.strings[10], width, height,3,3,0);
				return;
			}
			drawTypewriter(g, animator.strings[10], cutsceneLayout, x + offsetX, y + offsetY, face, style, color, outline);
		}
	}

	// computes the box at actor[offset..offset+3] from the part of the given type in the current frame
	private boolean updateHitBox(short[] actor, int offset, int type) {
		// A part of kind 17 at position type in the frame gives left, right, top and bottom at
		// offset to offset+3: x 100, offset -8 and width 16 give 92 to 108. Without one the box is
		// inverted (left 32767, right -32768), so overlaps never matches it.
		short start;
		short[] part;
		if (actor[7] != -1 && (start = animator.firstPart[actor[7]]) + type <= animator.lastPart[actor[7]]
				&& (part = animator.parts[start + type]) != null && animator.getAttr(part, 0) == 17) {
			actor[offset + 0] = (short) (actor[1] + animator.getAttr(part, 1));
			actor[offset + 2] = (short) (actor[2] + animator.getAttr(part, 2));
			actor[offset + 1] = (short) (actor[offset + 0] + animator.getAttr(part, 3));
			actor[offset + 3] = (short) (actor[offset + 2] + animator.getAttr(part, 4));
			return true;
		}
		actor[offset + 0] = 32767;
		actor[offset + 1] = -32768;
		actor[offset + 2] = 32767;
		actor[offset + 3] = -32768;
		return false;
	}

	/**
	 * Inclusive test of two boxes stored as left, right, top, bottom; touching edges count.
	 */
	private static boolean overlaps(short[] actorA, int offsetA, short[] actorB, int offsetB) {
		if (actorA[offsetA + 0] <= actorB[offsetB + 1] && actorA[offsetA + 1] >= actorB[offsetB + 0] && actorA[offsetA + 2] <= actorB[offsetB + 3]
				&& actorA[offsetA + 3] >= actorB[offsetB + 2]) {
			return true;
		}
		return false;
	}

	/**
	 * Moves by sub-pixels, carrying whole 16 px tiles. Down moves stop on a solid tile below when
	 * collide is set, leaving sub y at 0, so at rest it lies in -15..0; up moves aren't checked.
	 * Sideways moves stop at a wall (tile 6) or the map edge with sub x at 15 or 0. The pixel
	 * change goes back into offset: sub x 12 plus 6 crosses a tile, leaves 2 and moves 6.
	 */
	private int[] moveActor(short[] actor, int[] offset, boolean collide) {
		int tileX = actor[24];
		int tileY = actor[25];
		int subX = actor[26] + offset[0];
		int subY = actor[27] + offset[1];
		int movedY = 0;
		while (subY > 0) {
			if (tileY >= 0 && collide && !isWalkable(tileX, tileY + 1)) {
				subY = 0;
				break;
			}
			subY -= 16;
			tileY++;
			movedY += 16;
		}
		while (subY <= -16) {
			subY += 16;
			tileY--;
			movedY -= 16;
		}
		int dy = movedY + (subY - actor[27]);
		actor[2] += (short) dy;
		int movedX = 0;
		while (subX >= 16) {
			if (collide && !isOpenTile(tileX + 1, tileY)) {
				subX = 15;
				break;
			}
			if (tileX + 1 >= super.tileMap.columns) {
				subX = 15;
				break;
			}
			subX -= 16;
			tileX++;
			movedX += 16;
		}
		while (subX < 0) {
			if (collide && !isOpenTile(tileX - 1, tileY)) {
				subX = 0;
				break;
			}
			if (tileX - 1 < 0) {
				subX = 0;
				break;
			}
			subX += 16;
			tileX--;
			movedX -= 16;
		}
		int dx = movedX + (subX - actor[26]);
		actor[1] += (short) dx;
		offset[0] = dx;
		offset[1] = dy;
		actor[24] = (short) tileX;
		actor[25] = (short) tileY;
		actor[26] = (short) subX;
		actor[27] = (short) subY;
		return offset;
	}

	/**
	 * Tiles 1, 3, 4 and 6 are solid and anything else can be passed; a tile below that isn't
	 * walkable counts as ground.
	 */
	private boolean isWalkable(int x, int y) {
		byte tile;
		if ((tile = super.tileMap.getTile(1, x, y)) != 1 && tile != 3 && tile != 4 && tile != 6) {
			return true;
		}
		return false;
	}

	/**
	 * Only wall tile 6 blocks sideways movement.
	 */
	private boolean isOpenTile(int x, int y) {
		byte tile;
		if ((tile = super.tileMap.getTile(1, x, y)) == 6) {
			return false;
		}
		return true;
	}

	/**
	 * Creatures start in action 12, dormant until the player is near, at sub x 8 in their tile,
	 * and outside both lists (links -1) until addActor.
	 */
	private short[] createActor(int tileX, int tileY, int type, int team, int animGroup, int anim, int speed, int behaviour) {
		short[] actor = animator.createSpriteWithData(0, 0, animGroup, anim, 2, 0, -1, 0, 50);
		actor[24] = (short) tileX;
		actor[25] = (short) tileY;
		actor[26] = 8;
		actor[27] = 0;
		actor[32] = 0;
		actor[33] = (short) type;
		actor[49] = actor[26];
		actor[52] = -1;
		actor[36] = (short) speed;
		actor[37] = (short) behaviour;
		actor[28] = -1;
		actor[29] = -1;
		actor[30] = -1;
		actor[31] = -1;
		actor[39] = 12;
		actor[34] = (short) team;
		actor[42] = MapData.monsterTypes[type][2];
		actor[43] = actor[42];
		actor[46] = MapData.monsterTypes[type][3];
		actor[57] = MapData.monsterTypes[type][5];
		computeScreenPos(actor);
		computeBounds(actor);
		return actor;
	}

	/**
	 * Reuses the first null slot so other indices stay put; links set to -1 make linkActor append
	 * the actor before sorting it.
	 */
	private int addActor(short[] actor) {
		int index;
		if ((index = actors.indexOf(null)) == -1) {
			actors.addElement(actor);
			index = actors.size() - 1;
		} else {
			actors.setElementAt(actor, index);
		}
		actor[28] = -1;
		actor[29] = -1;
		actor[30] = -1;
		actor[31] = -1;
		linkActor(actors, actor, 2, headsByY, 28);
		linkActor(actors, actor, 1, headsByX, 30);
		return index;
	}

	/**
	 * Unlinking must come before the slot is cleared, since both steps find the actor's index by
	 * indexOf.
	 */
	private void removeActor(Vector vector, short[] actor) {
		unlinkActor(vector, actor, headsByY, 28);
		unlinkActor(vector, actor, headsByX, 30);
		actors.setElementAt(null, vector.indexOf(actor));
	}

	/**
	 * Pixel x is tile times 16 plus sub x; pixel y is the tile's bottom edge plus sub y. Tile (3,
	 * 2) with sub (8, 0) gives (56, 48).
	 */
	private static short[] computeScreenPos(short[] actor) {
		actor[1] = (short) (actor[24] * 16 + actor[26]);
		actor[2] = (short) (actor[25] * 16 + actor[27] + 16);
		return actor;
	}

	/**
	 * Patrol bounds: the furthest tiles left and right reachable without leaving solid ground or
	 * hitting a wall.
	 */
	private void computeBounds(short[] actor) {
		int left;
		for (left = actor[24]; !isWalkable(left - 1, actor[25] + 1) && isOpenTile(left - 1, actor[25]); left--) {}
		actor[55] = (short) left;
		int right;
		for (right = actor[24]; !isWalkable(right + 1, actor[25] + 1) && isOpenTile(right + 1, actor[25]); right++) {}
		actor[56] = (short) right;
	}

	// actors are kept in linked lists sorted by actor[key]; links live at actor[offset] and actor[offset + 1]
	private void linkActor(Vector vector, short[] actor, int key, short[] head, int offset) {
		// A lone actor becomes both ends. Otherwise a new actor is hung after head[0], becomes the
		// smallest-key end, and is then moved into place.
		short index = (short) vector.indexOf(actor);
		int next = offset + 1;
		int prev = offset + 0;
		if (vector.size() == 1) {
			actor[next] = -2;
			actor[offset + 0] = -2;
			head[1] = index;
			head[0] = index;
			return;
		}
		if (actor[prev] == -1) {
			short[] first = (short[]) vector.elementAt(head[0]);
			first[next] = index;
			actor[next] = -2;
			actor[prev] = head[0];
			head[0] = index;
		}
		relinkActor(vector, actor, key, head, offset);
	}

	/**
	 * Swaps the actor with neighbours until the order holds: the neighbour through offset+0 has a
	 * key at least as large and the one through offset+1 no larger. The first loop swaps toward
	 * offset+0 while that neighbour is smaller, the second toward offset+1 while that neighbour is
	 * larger, moving the ends as they pass.
	 */
	private static void relinkActor(Vector vector, short[] actor, int key, short[] head, int offset) {
		short index = (short) vector.indexOf(actor);
		int next = offset + 1;
		int prev = offset + 0;
		short prevIndex;
		short[] prevActor;
		while ((prevIndex = actor[prev]) != -2 && (prevActor = (short[]) vector.elementAt(prevIndex))[key] < actor[key]) {
			if (actor[next] >= 0) {
				short[] other = (short[]) vector.elementAt(actor[next]);
				other[prev] = prevIndex;
			}
			if (prevActor[prev] >= 0) {
				short[] other = (short[]) vector.elementAt(prevActor[prev]);
				other[next] = index;
			}
			prevActor[next] = actor[next];
			actor[next] = prevIndex;
			actor[prev] = prevActor[prev];
			prevActor[prev] = index;
			if (head[0] == index) {
				head[0] = prevIndex;
			}
			if (head[1] == prevIndex) {
				head[1] = index;
			}
		}
		short nextIndex;
		while ((nextIndex = actor[next]) != -2) {
			short[] nextActor;
			if ((nextActor = (short[]) vector.elementAt(nextIndex))[key] <= actor[key]) {
				return;
			}
			if (actor[prev] >= 0) {
				short[] other = (short[]) vector.elementAt(actor[prev]);
				other[next] = nextIndex;
			}
			if (nextActor[next] >= 0) {
				short[] other = (short[]) vector.elementAt(nextActor[next]);
				other[prev] = index;
			}
			nextActor[prev] = actor[prev];
			actor[prev] = nextIndex;
			actor[next] = nextActor[next];
			nextActor[next] = index;
			if (head[1] == index) {
				head[1] = nextIndex;
			}
			if (head[0] == nextIndex) {
				head[0] = index;
			}
		}
	}

	/**
	 * Joins the two neighbours, moves any end that pointed at the actor to its neighbour, and
	 * marks the actor unlinked (-1).
	 */
	private static void unlinkActor(Vector vector, short[] actor, short[] head, int offset) {
		short nextIndex = actor[offset + 1];
		short prevIndex = actor[offset + 0];
		int index = vector.indexOf(actor);
		if (nextIndex != -2) {
			short[] other = (short[]) vector.elementAt(nextIndex);
			other[offset + 0] = prevIndex;
		}
		if (prevIndex != -2) {
			short[] other = (short[]) vector.elementAt(prevIndex);
			other[offset + 1] = nextIndex;
		}
		if (head[1] == index) {
			head[1] = nextIndex;
		}
		if (head[0] == index) {
			head[0] = prevIndex;
		}
		actor[offset + 1] = -1;
		actor[offset + 0] = -1;
	}

	/**
	 * Gives the neighbour through slot offset+direction, or the list end head[direction] when
	 * actor is null; a negative link ends the walk with null.
	 */
	private static short[] neighborActor(Vector vector, short[] actor, short[] head, int offset, int direction) {
		short index;
		if (actor == null) {
			index = head[direction];
		} else {
			index = actor[offset + direction];
		}
		if (index < 0) {
			return null;
		}
		return (short[]) vector.elementAt(index);
	}

	/**
	 * Drops an item at the source's tile with 53 data slots and adds it to pickups and actors; its
	 * team slot [34] holds the lifetime.
	 */
	private short[] spawnPickup(short[] source, int type) {
		short[] pickup = animator.createSpriteWithData(source[1], source[2], 22, itemData[type][0], 2, 0, -1, 0, 53);
		pickup[24] = source[24];
		pickup[25] = source[25];
		pickup[26] = source[26];
		pickup[27] = source[27];
		pickup[32] = 1;
		pickup[33] = (short) type;
		pickup[34] = itemData[type][1];
		computeScreenPos(pickup);
		pickups.addElement(pickup);
		addActor(pickup);
		return pickup;
	}

	/**
	 * Rolls against the sum of the three weights, and a zero sum drops nothing. Weights 2, 3 and 5
	 * give 10; a roll of 4 is not below 2, leaves 2, is below 3, and drops the second item.
	 */
	private short[] spawnFromTable(short[] actor) {
		short table = MapData.monsterTypes[actor[33]][10];
		int total;
		if ((total = spawnTable[table][1] + spawnTable[table][3] + spawnTable[table][5]) == 0) {
			return null;
		}
		int roll = Utils.random(total);
		for (int i = 1; i < spawnTable[table].length; i += 2) {
			if (roll < spawnTable[table][i] && spawnTable[table][i - 1] > 0) {
				return spawnPickup(actor, spawnTable[table][i - 1]);
			}
			roll -= spawnTable[table][i];
		}
		return null;
	}

	/**
	 * A treasure starts the 50-frame reload timer, names the item in a dialog, marks the current
	 * tile cleared and counts it. Power rises by one up to 2, and healing stops at the maximum.
	 */
	private void collectItem(short[] item) {
		if (itemData[item[33]][4] != 0) {
			itemTimer = 50;
			String text = replaceTag(animator.strings[5][5], "[ITEM]", itemNames[itemInfo[itemData[item[33]][4]][0]]);
			showDialog(15, 1, new String[]{text}, 50, 20, false);
			nodeStates[nodes[playerNode][2]] = 1;
			counters[3]++;
		}
		if (itemData[item[33]][2] != 0 && player[48] < 2) {
			player[48]++;
		}
		if (itemData[item[33]][3] != 0) {
			player[42] += itemData[item[33]][3];
			if (player[42] > player[43]) {
				player[42] = player[43];
			}
			player[45] = 0;
		}
		removeActor(actors, item);
		pickups.removeElement(item);
	}

	/**
	 * An invisible kind 3 actor with 25 data slots; updateActors fires a child every interval
	 * frames, count times, sliding step px along x while its owner lives. It copies the owner's
	 * animation so children face the same way.
	 */
	private short[] spawnEmitter(int x, int y, int type, int ownerIndex, int team, int effect, int count, int step, int interval) {
		short[] owner = (short[]) actors.elementAt(ownerIndex);
		short[] emitter = animator.createSpriteWithData(x, y, 0, 0, 0, 0, -1, 0, 25);
		emitter[32] = 3;
		emitter[33] = (short) type;
		emitter[34] = (short) team;
		emitter[35] = (short) effect;
		emitter[36] = (short) count;
		emitter[37] = (short) step;
		emitter[38] = (short) interval;
		emitter[39] = (short) interval;
		emitter[40] = (short) ownerIndex;
		emitter[4] = owner[4];
		emitter[1] = (short) x;
		emitter[2] = (short) y;
		addActor(emitter);
		return emitter;
	}

	/**
	 * Emitters fire effectTable[source[35]]. A creature fires its type's column 11 entry plus
	 * power level minus one (base 4 at level 2 gives 5), and nothing if that column is absent or
	 * -1. An entry with a nonzero count [7] starts an emitter instead: at the player's x when [10]
	 * is 1, at the player's y, the source's y or 0 by [11], stepping toward the player.
	 */
	private void spawnChild(Vector vector, short[] source, int x, int y) {
		if (source == null) {
			return;
		}
		short[] effect;
		if (source[32] == 3) {
			effect = effectTable[source[35]];
		} else {
			short type = source[33];
			if (MapData.monsterTypes[type].length <= 11 || MapData.monsterTypes[type][11] == -1) {
				return;
			}
			int index = source[48] > 0 ? MapData.monsterTypes[type][11] + source[48] - 1
					: MapData.monsterTypes[type][11];
			if ((effect = effectTable[index])[7] != 0) {
				spawnEmitter(effect[10] == 1 ? player[1] : x, effect[11] == 1 ? player[2] : effect[11] == 2 ? source[2] : 0, 0,
						actors.indexOf(source), source[34], index, effect[7], player[1] > source[1] ? effect[8] : -effect[8], effect[9]);
				return;
			}
		}
		// Otherwise the child is a projectile: flipped by facing when [1] is set, damage [2], x
		// speed [3] signed by facing, y speed [4], lifetime [6], and the source's team.
		int flip = effect[1] != 0 && (source[4] & 1) != 0 ? 1 : 0;
		short[] child = animator.createSpriteWithData(x, y, effect[0], flip, effect[5] != 0 ? 2 : 1, 0, -1, 0, 28);
		child[35] = effect[2];
		child[36] = (source[4] & 1) != 0 ? effect[3] : (short) -effect[3];
		child[37] = effect[4];
		child[39] = effect[6];
		child[32] = 2;
		child[34] = source[34];
		child[1] = (short) x;
		child[2] = (short) y;
		vector.addElement(child);
		addActor(child);
	}

	/**
	 * Motionless projectiles end with their animation, timed ones when actor[39] runs out, others
	 * once they leave the map along an axis they move on.
	 */
	private void updateProjectile(short[] projectile) {
		if (projectile[36] == 0 && projectile[37] == 0) {
			if (SpriteAnimator.isFinished(projectile)) {
				removeActor(actors, projectile);
				projectiles.removeElement(projectile);
				return;
			}
		} else if (projectile[39] != 0) {
			if (--projectile[39] <= 0) {
				removeActor(actors, projectile);
				projectiles.removeElement(projectile);
				return;
			}
		} else if (projectile[36] != 0 && (projectile[1] > super.tileMap.pixelSize[0] || projectile[1] < 0)
				|| projectile[37] != 0 && (projectile[2] > super.tileMap.pixelSize[1] || projectile[2] < 0)) {
			removeActor(actors, projectile);
			projectiles.removeElement(projectile);
			return;
		}
		projectile[1] += projectile[36];
		projectile[2] += projectile[37];
	}

	/**
	 * Pushes a popup over the current state. drawSprite with no Graphics is the layout pass that
	 * fills scriptArgs through event 77 before it is stored. Slots: [16] own index, [17] id, [18]
	 * parent id or -1, [19] layout index, [20] state to restore.
	 */
	private void openPopup(int group, int anim, int id, int parent) {
		short[] popup = animator.createSpriteWithData(0, 0, group, anim, 2, 0, -1, 0, 5);
		animator.drawSprite(null, popup);
		int index;
		if ((index = scriptedSprites.indexOf(null)) == -1) {
			scriptedSprites.addElement(popup);
			index = scriptedSprites.size() - 1;
		} else {
			scriptedSprites.setElementAt(popup, index);
		}
		popup[16] = (short) index;
		popup[17] = (short) id;
		popup[18] = (short) parent;
		popup[20] = (short) GameEngine.gameState;
		int stateIndex;
		if ((stateIndex = scriptStates.indexOf(null)) == -1) {
			scriptStates.addElement(scriptArgs);
			stateIndex = scriptStates.size() - 1;
		} else {
			scriptStates.setElementAt(scriptArgs, stateIndex);
		}
		popup[19] = (short) stateIndex;
		currentScript = popup;
		GameEngine.gameState = 5;
	}

	/**
	 * Keys 13 and 12 move the selection and 18 closes this popup; 16 or 17 act on the selected
	 * line by popup id: id 0 closes all, opens help, opens popup 2 or opens popup 1; id 1 quits to
	 * the menu or closes; id 2 turns sound on or off.
	 */
	private void updatePopup() {
		if (GameEngine.isKeyPressed(13)) {
			scrollDown(scriptArgs);
		} else if (GameEngine.isKeyPressed(12)) {
			scrollUp(scriptArgs);
		} else if (GameEngine.isKeyPressed(18)) {
			closePopup(false);
		}
		if (GameEngine.isKeyPressed(16) || GameEngine.isKeyPressed(17)) {
			if (currentScript[17] == 0) {
				if (scriptArgs[0] == 0) {
					closePopup(true);
					return;
				}
				if (scriptArgs[0] == 1) {
					openSubMenu(3, 0, animator.strings[6][1], animator.strings[1], helpLayout);
					return;
				}
				if (scriptArgs[0] == 2) {
					openPopup(8, 2, 2, currentScript[17]);
					return;
				}
				if (scriptArgs[0] == 3) {
					openPopup(8, 1, 1, currentScript[17]);
					return;
				}
			} else if (currentScript[17] == 1) {
				if (scriptArgs[0] == 0) {
					closePopup(true);
					setPauseMenu(false);
					initMenu(false);
					return;
				}
				if (scriptArgs[0] == 1) {
					closePopup(true);
					return;
				}
			} else if (currentScript[17] == 2) {
				if (scriptArgs[0] == 0) {
					// Sound turns on now only when not paused; setPauseMenu(false) applies the
					// stored flag later.
					setSoundEnabled(pauseSprite == null);
					settings = Utils.setFlag(settings, 0, true);
					closePopup(false);
					return;
				}
				if (scriptArgs[0] == 1) {
					setSoundEnabled(false);
					settings = Utils.setFlag(settings, 0, false);
					closePopup(false);
				}
			}
		}
	}

	/**
	 * The first open popup with this id, or null.
	 */
	private short[] findPopup(int id) {
		short[] popup = null;
		for (int i = 0; i < scriptedSprites.size(); i++) {
			short[] candidate;
			if ((candidate = (short[]) scriptedSprites.elementAt(i)) != null && candidate[17] == id) {
				popup = candidate;
				break;
			}
		}
		return popup;
	}

	/**
	 * Frees the popup's slots and restores its saved state; with all set it goes on with the
	 * parent while a popup with that id exists.
	 */
	private void closePopup(boolean all) {
		do {
			short parent = currentScript[18];
			scriptedSprites.setElementAt(null, currentScript[16]);
			scriptStates.setElementAt(null, currentScript[19]);
			GameEngine.gameState = currentScript[20];
			currentScript = null;
			scriptArgs = null;
			if (parent == -1 || findPopup(parent) == null) {
				return;
			}
			currentScript = (short[]) scriptedSprites.elementAt(parent);
			scriptArgs = (int[]) scriptStates.elementAt(currentScript[19]);
		} while (all);
	}

	/**
	 * A popup opened over another state first draws that state with backgroundPass set, switching
	 * gameState around render. currentScript and scriptArgs are swapped in per popup for the
	 * drawing callbacks and restored afterward.
	 */
	private void drawPopups(Graphics g) {
		short[] savedScript = this.currentScript;
		int[] savedArgs = this.scriptArgs;
		for (int i = 0; i < scriptedSprites.size(); i++) {
			this.currentScript = (short[]) scriptedSprites.elementAt(i);
			if (this.currentScript != null) {
				if (this.currentScript[20] != 5) {
					GameEngine.gameState = this.currentScript[20];
					SpriteAnimator.backgroundPass = true;
					render(g);
					SpriteAnimator.backgroundPass = false;
					GameEngine.gameState = 5;
				}
				this.scriptArgs = (int[]) scriptStates.elementAt(this.currentScript[19]);
				animator.drawSprite(g, this.currentScript);
			}
		}
		this.currentScript = savedScript;
		this.scriptArgs = savedArgs;
	}

	/**
	 * Loads the ending resources and runs a layout pass on the background before state 6, whose
	 * text uses cutsceneLayout.
	 */
	private void enterCutscene() {
		setBusyMode(true, 1000);
		animator.setResource(GameCanvasBase.resources[GameCanvasBase.RES_ENDING]);
		backgroundSprite = animator.createSprite(0, 0, 4, 0, 2, 0, -1, 0);
		animator.drawSprite(null, backgroundSprite);
		cutsceneTimer = 50;
		playMusic(4);
		GameEngine.gameState = 6;
		setBusyMode(false, 1000);
	}

	/**
	 * Returns to the menu 50 frames after the cutscene text is fully shown.
	 */
	private void updateCutscene() {
		if (!advanceTypewriter(animator.strings[10], cutsceneLayout) && --cutsceneTimer <= 0) {
			initMenu(false);
		}
	}

	private void drawCutscene(Graphics g) {
		animator.drawSprite(g, backgroundSprite);
	}

	/**
	 * Splits each line into pieces no wider than width. A {...} group counts as one token without
	 * its braces, empty lines stay empty, and textWidth records the widest piece.
	 */
	private String[] wrapText(Font font, String[] lines, int width, boolean keepPunctuation) {
		textWidth = 0;
		Vector result = new Vector();
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int pos = 0;
			int lastPos = 0;
			if (line.length() != 0) {
				while (pos < line.length()) {
					int lineWidth = 0;
					int lastLength = 0;
					String text = "";
					int nextPos;
					for (; pos < line.length(); pos = nextPos) {
						String token = line.substring(pos, pos + 1);
						nextPos = pos + 1;
						int close;
						if (token.equals("{") && (close = line.indexOf("}", pos)) != -1) {
							token = line.substring(pos + 1, close);
							nextPos = close + 1;
						}
						int tokenWidth;
						if ((tokenWidth = font.stringWidth(token)) + lineWidth > width) {
							break;
						}
						lineWidth += tokenWidth;
						text = new StringBuffer().append(text).append(token).toString();
						lastLength = token.length();
						lastPos = pos;
					}
					// a line must not start with punctuation
					if (keepPunctuation && pos > 0 && pos < line.length()) {
						// When the character that didn't fit is punctuation, the last token goes
						// to the next line with it: "ab" plus a full stop, with room for two
						// characters, gives "a" and then "b" with the stop.
						String punctuation = ".,!?:\u3002\uff0c\uff01\uff1f\uff1a";
						while (pos > 0 && punctuation.indexOf(line.charAt(pos)) != -1) {
							pos = lastPos;
							text = text.substring(0, text.length() - lastLength);
							lastPos--;
						}
					}
					if (lineWidth > textWidth) {
						textWidth = lineWidth;
					}
					result.addElement(text);
				}
			} else {
				result.addElement("");
			}
		}
		String[] wrapped = new String[result.size()];
		for (int i = 0; i < wrapped.length; i++) {
			wrapped[i] = (String) result.elementAt(i);
		}
		return wrapped;
	}

	/**
	 * Slots: [0] selected line, [1] and [2] lowest and highest top line, [3] widest line, [4]
	 * visible rows' height, [5] row step, [6] and [7] centering offsets, [8] line count, [9]
	 * pages, [10] rows shown, [11] top line; extra slots follow. Rows are (height + fonts[5]) /
	 * (fonts[3] + fonts[5]): height 100 with 12 and 4 gives 6 rows, 92 px tall, 4 px from the top.
	 */
	private static int[] createListLayout(Font font, int[] fonts, String[] lines, int width, int height, boolean clamp, int extra) {
		int maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			int lineWidth;
			if ((lineWidth = font.stringWidth(lines[i])) > maxWidth) {
				maxWidth = lineWidth;
			}
		}
		int count = lines.length;
		int rows;
		int rowsHeight = (rows = (height + fonts[5]) / (fonts[3] + fonts[5])) * (fonts[3] + fonts[5]) - fonts[5];
		int[] layout = new int[12 + extra];
		layout[0] = 0;
		layout[11] = 0;
		layout[1] = 0;
		layout[2] = count - rows;
		layout[8] = count;
		layout[3] = maxWidth;
		layout[4] = rowsHeight;
		layout[6] = (width - maxWidth) / 2;
		layout[7] = (height - rowsHeight) / 2;
		layout[9] = (count - 1) / rows + 1;
		layout[10] = clamp && rows > count ? count : rows;
		layout[5] = fonts[3] + fonts[5];
		return layout;
	}

	/**
	 * Draws the visible rows from the top line; with highlight set the selected row swaps text and
	 * outline colours.
	 */
	private void drawList(Graphics g, String[] lines, int[] layout, int x, int y, int face, int style, int color, int selectColor, boolean highlight) {
		int drawLeft = x + layout[6];
		int drawTop = y + layout[7];
		for (int i = 0; i < layout[10] && i + layout[11] < lines.length; i++) {
			if (highlight && layout[0] == i + layout[11]) {
				animator.drawText(g, lines[i + layout[11]], drawLeft, drawTop, face, style, selectColor, color, Graphics.TOP | Graphics.LEFT);
			} else {
				animator.drawText(g, lines[i + layout[11]], drawLeft, drawTop, face, style, color, selectColor, Graphics.TOP | Graphics.LEFT);
			}
			drawTop += layout[5];
		}
	}

	/**
	 * Puts selection and top line back on the first line; null is ignored.
	 */
	private static void resetLayout(int[] layout) {
		if (layout != null) {
			layout[0] = 0;
			layout[11] = 0;
		}
	}

	/**
	 * Moves the selection up; the top line follows when the selection reaches it.
	 */
	private static void scrollUp(int[] layout) {
		if (layout[0] > layout[1]) {
			layout[0]--;
			if (layout[0] <= layout[11] && layout[11] > layout[1]) {
				layout[11]--;
			}
		}
	}

	/**
	 * Moves the selection down; the top line follows once the selection reaches the last visible
	 * row, up to [2]. Returns false at the last line.
	 */
	private static boolean scrollDown(int[] layout) {
		if (layout[0] < layout[8] - 1) {
			layout[0]++;
			if (layout[0] >= layout[11] + layout[10] - 1 && layout[11] < layout[2]) {
				layout[11]++;
			}
			return true;
		}
		return false;
	}

	/**
	 * scrollPageUp and scrollPageDown move only the top line, one row at a time within [1]..[2].
	 */
	private static void scrollPageUp(int[] layout) {
		if (layout[11] > layout[1]) {
			layout[11]--;
		}
	}

	private static void scrollPageDown(int[] layout) {
		if (layout[11] < layout[2]) {
			layout[11]++;
		}
	}

	/**
	 * Adds typing slots: [12] line being typed, [13] characters shown on it, [14] and [15] waits
	 * after a character and after a line end, [16] current wait, [17] pause flag, [18] done flag.
	 */
	private int[] createTypewriter(Font font, int[] fonts, String[] lines, int width, int height, int charDelay, int lineDelay, int extra) {
		int[] layout = createListLayout(font, fonts, lines, width, height, true, 7 + extra);
		layout[12] = 0;
		layout[13] = 0;
		layout[14] = charDelay;
		layout[16] = charDelay;
		layout[15] = lineDelay;
		layout[17] = 0;
		layout[18] = 0;
		return layout;
	}

	/**
	 * Draws lines up to the one being typed, which is cut to its shown characters.
	 */
	private void drawTypewriter(Graphics g, String[] lines, int[] layout, int x, int y, int face, int style, int color, int outline) {
		int drawLeft = x + layout[6];
		int drawTop = y + layout[7];
		for (int i = 0; i <= layout[12] && i < layout[10] && i + layout[11] < lines.length; i++) {
			String s = lines[i + layout[11]];
			if (layout[11] + i == layout[12]) {
				s = s.substring(0, layout[13]);
			}
			animator.drawText(g, s, drawLeft, drawTop, face, style, color, outline, Graphics.TOP | Graphics.LEFT);
			drawTop += layout[5];
		}
	}

	// reveals the text one character at a time; returns false once everything is shown
	private boolean advanceTypewriter(String[] lines, int[] layout) {
		// A nonzero [17] holds typing without progress. Each call reveals at most one character
		// after its wait: with [14] at 3 a character appears every third call, and a line end
		// waits [15] calls. A new line scrolls the list until it is visible.
		if (layout[18] != 0) {
			return false;
		}
		if (layout[17] != 0) {
			return true;
		}
		while (true) {
			if (layout[16] > 0) {
				layout[16]--;
				return true;
			}
			String s = lines[layout[12]];
			if (layout[13] < s.length()) {
				if (++layout[13] == s.length()) {
					layout[16] = layout[15];
					continue;
				}
				layout[16] = layout[14];
				continue;
			}
			if (layout[12] >= layout[8] - 1) {
				layout[18] = 1;
				return false;
			}
			layout[12]++;
			layout[13] = 0;
			while (layout[12] - layout[11] >= layout[10]) {
				scrollDown(layout);
			}
		}
	}

	/**
	 * Slots: [16] the event that draws its text, [17] phase (0 opening, 1 typing, 2 closing), [18]
	 * frames to stay once typed, [19] text done, [20] allowed to close. With wait set it stays
	 * until a handler sets [20].
	 */
	private void showDialog(int group, int anim, String[] lines, int event, int duration, boolean wait) {
		dialogBox = animator.createSpriteWithData(0, 0, group, anim, 1, 0, -1, 0, 6);
		dialogBox[16] = (short) event;
		dialogBox[17] = 0;
		dialogBox[18] = (short) duration;
		dialogBox[19] = 0;
		dialogBox[20] = wait ? (short) 0 : (short) 1;
		this.dialogLines = lines;
		animator.layoutText(null, dialogBox, 0, 0, true, true);
	}

	/**
	 * Reuses the open box for new text and restarts typing; [20] is set after the layout pass.
	 */
	private void showDialogLine(String[] lines, int duration, boolean wait) {
		dialogBox[18] = (short) duration;
		dialogBox[19] = 0;
		this.dialogLines = lines;
		animator.layoutText(null, dialogBox, 0, 0, true, true);
		dialogBox[20] = wait ? (short) 0 : (short) 1;
	}

	private boolean drawDialogLines(Graphics g, short[] sprite, int x, int y, int offsetX, int offsetY, int width, int height, int face, int style,
			int color, int outline, int event) {
		if (dialogBox != null && dialogBox == sprite && event == sprite[16]) {
			if (g == null) {
				dialogLines = wrapText(super.gameFont, dialogLines, width, true);
				dialogLayout = createTypewriter(super.gameFont, getTypeFonts(), dialogLines, width, height, 1, 5, 0);
			} else {
				// Typing is held while the box is opening or closing.
				dialogLayout[17] = dialogBox[17] != 1 ? 1 : 0;
				drawTypewriter(g, dialogLines, dialogLayout, x + offsetX, y + offsetY, face, style, color, outline);
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true while a box exists, which stops the rest of updateActors; a nonzero
	 * dialogBox[21] freezes it. Once typed, [18] counts down; at 0 with [20] set the closing
	 * animation starts, and when it ends the box is dropped.
	 */
	private boolean updateDialogBox(short[] dialog) {
		if (dialog != null) {
			if (dialogBox[21] != 0) {
				return true;
			}
			if (dialog[17] == 0) {
				if (SpriteAnimator.isFinished(dialog)) {
					dialog[17] = 1;
				}
			} else if (dialog[17] == 2) {
				if (SpriteAnimator.isFinished(dialog)) {
					dialogBox = null;
					dialogLayout = null;
					dialogLines = null;
				}
			} else if (dialog[17] == 1 && !advanceTypewriter(dialogLines, dialogLayout)) {
				dialog[19] = 1;
				if (--dialog[18] <= 0 && dialog[20] != 0) {
					animator.setAnimation(dialog, dialog[4], -1, 0, -1, 0);
					dialog[17] = 2;
				}
			}
			return true;
		}
		return false;
	}

	private void drawDialogBox(Graphics g) {
		if (dialogBox != null) {
			animator.drawSprite(g, dialogBox);
		}
	}

	/**
	 * Draws sprite when event 17 has value -index or event 18 has value index.
	 */
	private void drawPromptMarker(Graphics g, int value, int x, int y, int index, int event, short[] sprite) {
		if (value == -index && event == 17 || value == index && event == 18) {
			animator.drawSpriteAt(g, sprite, x, y);
		}
	}

	// keeps the loading screen up for at least the given time
	private void setBusyMode(boolean busy, int duration) {
		// Busy from t to t+1200 with duration 1000 shows the loading text from t+1000 and then
		// sleeps until t+2000; busy ending before t+1000 never shows it. Keys are reset either
		// way.
		if (busy) {
			if (frameDeadline == 0L) {
				frameDeadline = System.currentTimeMillis() + duration;
			}
		} else {
			long now;
			if (duration > 0 && (now = System.currentTimeMillis()) >= frameDeadline && now < frameDeadline + duration) {
				try {
					Thread.sleep(frameDeadline + duration - now);
				} catch (Exception e) {}
			}
			frameDeadline = 0L;
		}
		super.setLoading(busy);
		GameEngine.resetKeys();
	}

	/**
	 * True once the busy deadline has passed.
	 */
	private boolean isFrameReady() {
		if (frameDeadline != 0L && System.currentTimeMillis() >= frameDeadline) {
			return true;
		}
		return false;
	}

	/**
	 * Visits every action and frame of the group (the loops run actionCount+1 and frameCount+1
	 * times) and appends the image id of each part of kind 1, 2 or 3 to images.
	 */
	private byte[] collectImages(byte[] images, int group) {
		int actions = animator.actionCount(group) + 1;
		for (int i = 0; i < actions; i++) {
			int frameCount = animator.frameCount(group, i) + 1;
			for (int j = 0; j < frameCount; j++) {
				int partCount = animator.partCount(group, i, j);
				for (int k = 0; k < partCount; k++) {
					short[] part;
					short kind;
					if ((part = animator.getPart(group, i, j, k)) != null && ((kind = animator.getAttr(part, 0)) == 1 || kind == 2 || kind == 3)) {
						images = animator.appendBytes(images, animator.getAttr(part, 1), true);
					}
				}
			}
		}
		return images;
	}
}
