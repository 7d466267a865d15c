/*
 * Checks the engine, animator, map and settings rules directly, with a Recorder canvas standing in
 * for the game. One animator, loaded once from game.jAni, draws sprites with a null Graphics, so
 * nothing is painted and the Recorder's log and the sprite slots show what happened. play turns
 * each draw into the frame index then shown, prefixed F once finished. The game started in
 * takeOverThePhone reads the tables that Recorder.loadData passes on, and backgroundPass is set
 * back after each use.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import websurf.game.gmm.midp20.MapData;
import websurf.mobile.Utils;
import websurf.mobile.sony.k700.GameEngine;

/** The rules of the engine, the animator, the map and the settings that the jobs rest on. */
public class EngineTest {
	/** A canvas that writes down the callbacks and, each update, the fire key. */
	static class Recorder extends GameCanvasBase {
		final List<String> calls = new ArrayList<String>();
		int tablesLoaded;

		Recorder() {
			super(MIDletBridge.getCurrentMIDlet());
		}

		public void drawActor(Graphics g, short[] sprite, int x, int y, int dx, int dy, int event, int value) {
			calls.add("event " + event + " " + sprite[11] + (g == null ? " layout" : ""));
		}

		public void drawHealthBar(Graphics g, short[] sprite, int x, int width, int barType) {
			calls.add("bar " + barType + (g == null ? " layout" : ""));
		}

		public void drawDialogText(Graphics g, int strId, short[] sprite, int x, int y, int offsetX, int offsetY, int width, int height, int a,
				int b, int c, int d, int anchor, int id) {
			calls.add("text " + id + (g == null ? " layout" : ""));
		}

		public boolean loadData(DataInputStream in) throws Exception {
			tablesLoaded++;
			// The game reads the tables, and its result tells MapData whether later loads may skip
			// them.
			return game.loadData(in);
		}

		public void update() {
			// Key 16 is fire: each update logs whether it went down since the last update and how
			// many updates it has been held.
			calls.add(GameEngine.isKeyPressed(16) + " " + GameEngine.getKeyHold(16));
		}

		public void initGame() {
		}

		public void render(Graphics g) {
		}

		public void renderLoading(Graphics g) {
		}

		public void onResume() {
		}

		public void saveSettings() {
		}

		public int getBackgroundColor() {
			return 0;
		}
	}

	static MazeGameCanvas game;
	static Recorder canvas;
	static SpriteAnimator animator;

	@BeforeClass
	public static void takeOverThePhone() throws Exception {
		game = Phone.start();
		// The constructor makes it GameEngine's static engine, so any run loop of the earlier game
		// ends at its next check of engine == this.
		canvas = new Recorder();
		animator = new SpriteAnimator(canvas);
		animator.loadAnimation("/res/game.jAni");
	}

	/** Draws the sprite n times and gives the frame index it shows after each. */
	static String play(short[] sprite, int n) {
		StringBuffer frames = new StringBuffer();
		for (int i = 0; i < n; i++) {
			animator.drawSprite(null, sprite);
			frames.append(SpriteAnimator.isFinished(sprite) ? "F" : "").append(sprite[8]);
		}
		return frames.toString();
	}

	@Test
	public void spritesHoldPlayOnceLoopAndPlayBackwards() {
		// Group 2, action 0: three frames of two ticks each.
		assertEquals("000000", play(animator.createSprite(0, 0, 2, 0, 0, 0, -1, 0), 6));
		// Each frame lasts two draws, giving 0, 1, 1, 2, 2; the sixth draw would step to 3, past
		// sprite[6] = 2, so it sets finished and keeps 2, and the seventh returns before any step.
		assertEquals("01122F2F2", play(animator.createSprite(0, 0, 2, 0, 1, 0, -1, 0), 7));
		assertEquals("01122001", play(animator.createSprite(0, 0, 2, 0, 2, 0, -1, 0), 8));
		// Mode -1 starts at sprite[6] = 2 and steps down; going below sprite[5] = 0 finishes it on
		// 0.
		assertEquals("21100F0", play(animator.createSprite(0, 0, 2, 0, -1, 0, -1, 0), 6));
		short[] held = animator.createSprite(0, 0, 2, 0, 2, 0, -1, 0);
		SpriteAnimator.backgroundPass = true;
		// The ticks reach 2 but no step is taken, so the first normal draw finds the frame due and
		// moves to index 1.
		assertEquals("000", play(held, 3));
		SpriteAnimator.backgroundPass = false;
		assertEquals("1", play(held, 1));
		short[] none = animator.createSprite(0, 0, 10, 1, 2, 0, -1, 0);
		assertEquals(-1, none[7]);
		assertTrue(SpriteAnimator.isFinished(none));
		// The action has no frames, so frameId is -1, partCount 0 and getPart returns null.
		assertNull(animator.getPart(10, 1, 0, 0));
	}

	@Test
	public void aFrameEventIsMadeOnceEvenWhenTheFrameIsRepainted() {
		// The player's charged attack to the right: its second frame shoots (event 15).
		short[] sprite = animator.createSprite(0, 0, 28, 19, 1, 0, -1, 0);
		canvas.calls.clear();
		play(sprite, 1);
		SpriteAnimator.backgroundPass = true;
		play(sprite, 3);
		SpriteAnimator.backgroundPass = false;
		play(sprite, 3);
		// Each entry carries sprite[11] at the callback: 0 on the shooting frame's first showing,
		// 1 on its repaints while backgroundPass holds it.
		assertEquals("[event 15 0 layout, event 15 1 layout, event 15 1 layout, event 15 1 layout]", canvas.calls.toString());
	}

	@Test
	public void theLayoutPassMakesTheCallbacksWithNoGraphics() {
		canvas.calls.clear();
		animator.drawSprite(null, animator.createSprite(0, 0, 21, 0, 2, 0, -1, 0));
		short[] prompt = animator.createSprite(0, 0, 15, 2, 1, 1, 1, 0);
		animator.layoutText(null, prompt, 0, 0, true, true);
		// layoutText skips every part kind but 7, so the prompt adds just the text callback.
		assertEquals("[event 97 0 layout, bar 99 layout, text 50 layout]", canvas.calls.toString());
	}

	@Test
	public void appendBytesAddsAValueOnceWhenUnique() {
		byte[] list = { 1, 2 };
		assertTrue(animator.appendBytes(list, 2, true) == list);
		assertArrayEquals(new byte[] { 1, 2, 2 }, animator.appendBytes(list, 2, false));
		assertArrayEquals(new byte[] { 1, 2, 3 }, animator.appendBytes(list, 3, true));
	}

	@Test
	public void theMapFindsEachLevelKeepsItsViewInsideAndReadsZeroOutside() {
		MapData map = new MapData();
		map.init(canvas, 0, 0, 176, 220, 16, 16, new int[] { 0, 6 }, new int[] { 0, 6 }, 0, 4, 6, 8);
		map.loadLayers("/res/NaZha176x208.jMef", 16, 0);
		assertEquals(22, MapData.spawns[0][0]);
		map.loadLayers("/res/NaZha176x208.jMef", 2, 0);
		// The second load skips the table bytes with readFully.
		assertEquals(1, canvas.tablesLoaded);
		assertEquals(2, map.cellValue(0, 0, 0));
		assertEquals(1, map.getTile(1, 0, 12));
		assertEquals(0, map.getTile(1, -1, 12));
		assertEquals(0, map.getTile(1, 22, 12));
		assertEquals(0, map.getTile(1, 5, 13));
		map.setTile(1, 5, 11, (byte) 6);
		assertEquals(6, map.getTile(1, 5, 11));
		map.setTileset(48, 11, 13);
		map.setOrigin(0, 0);
		map.setScroll(new int[] { 1000, 40 });
		// 22 columns of 16 pixels make 352 and the view 11 x 16 = 176, so x clamps at 176; y
		// clamps to 0, so the map is no taller than 13 x 16 = 208.
		assertArrayEquals(new int[] { 22 * 16 - 176, 0 }, map.scroll);
		map.setScroll(new int[] { -1000, -40 });
		assertArrayEquals(new int[] { 0, 0 }, map.scroll);
	}

	@Test
	public void aPressIsTakenOnceAndAHoldCountsUpdatesUntilReset() throws Exception {
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(canvas);
		new Thread(canvas).start();
		Phone.tap(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Thread.sleep(350);
		GameEngine.resetKeys();
		Thread.sleep(250);
		Phone.release(Phone.FIRE);
		Thread.sleep(200);
		List<String> updates = canvas.calls;
		// The tap is released before the following update, so its press is followed by a hold of
		// 0.
		assertEquals("false 0", updates.get(updates.indexOf("true 1") + 1));
		int held = updates.lastIndexOf("true 1");
		assertEquals("false 2", updates.get(held + 1));
		int reset = updates.indexOf("false 1");
		// resetKeys zeroes keyHolds while fire is still down, so the count restarts at 1 after
		// reaching 2 or more.
		assertTrue(reset > held + 2 && updates.get(reset - 1).matches("false [2-9]"));
		int presses = 0;
		for (String update : updates) {
			presses += update.startsWith("true") ? 1 : 0;
		}
		// Key mode 0 ignores device repeats, so only the tap and the start of the hold count as
		// presses.
		assertEquals(2, presses);
	}

	@Test
	public void soundOffStopsThePlayersAndOnPlaysTheMusicAgain() throws Exception {
		canvas.loadSounds(MazeGameCanvas.soundPaths);
		canvas.playMusic(1);
		Player[] sounds = (Player[]) Phone.get(canvas, "sounds");
		assertEquals(Player.STARTED, sounds[1].getState());
		canvas.setSoundEnabled(false);
		// Sound off stops every player but keeps music at track 1, so sound on restarts it.
		assertFalse(sounds[1].getState() == Player.STARTED);
		canvas.setSoundEnabled(true);
		assertEquals(Player.STARTED, sounds[1].getState());
		canvas.setSoundEnabled(false);
	}

	@Test
	public void settingsAreFlagsAndAMissingRecordIsNull() throws Exception {
		assertTrue(Utils.getFlag("", 0, true));
		assertFalse(Utils.getFlag("0", 0, true));
		assertEquals("001", Utils.setFlag("", 2, true));
		assertEquals("101", Utils.setFlag("001", 0, true));
		// openRecordStore without create throws for a missing store, which readRecord turns into
		// null.
		assertNull(Utils.readRecord("none"));
		Utils.writeRecord("some", new byte[] { 7 });
		// The second write finds a record and replaces record 1 instead of adding one.
		Utils.writeRecord("some", new byte[] { 8 });
		assertArrayEquals(new byte[] { 8 }, Utils.readRecord("some"));
	}
}
