/*
 * Exercises what interrupts a level: the in-game menu on the left soft key and its popups, the
 * pause on the right soft key, the pause that follows when the MIDlet is paused and resumed, and
 * the boss cutscene that leads back to the menu. keys passes a run of key codes on to
 * BoardTest.keys. popup reads which popup script is open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import websurf.mobile.Utils;
import websurf.mobile.sony.k700.GameEngine;

/** The in-game menu, pause, the ending and interruptions. */
public class PauseTest {
	static void keys(int... codes) throws Exception {
		BoardTest.keys(codes);
	}

	static short popup(MazeGameCanvas game) {
		// Outside gameState 5 no popup is open, and -1 is returned.
		return GameEngine.gameState == 5 ? game.currentScript[17] : -1;
	}

	@Test
	public void leftSoftKeyOpensTheInGameMenuAndItsPopups() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals(0, popup(game));
		assertEquals(1, game.scriptArgs[0]);
		keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.SOFT_LEFT);
		assertEquals(0, popup(game));
		// Turning sound off from the in-game menu also clears settings flag 0.
		assertFalse(game.isSoundEnabled());
		assertFalse(Utils.getFlag(MazeGameCanvas.settings, 0, true));
		keys(Phone.UP, Phone.FIRE);
		assertEquals(4, GameEngine.gameState);
		keys(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals(2, GameEngine.gameState);
		keys(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		assertEquals(2, GameEngine.gameState);
		keys(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		// The flag is back on, yet sound stays off, because the pause this run of keys began with
		// is still in force.
		assertTrue(Utils.getFlag(MazeGameCanvas.settings, 0, false));
		assertFalse(game.isSoundEnabled());
		keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
		// Ending the pause with the last SOFT_RIGHT turns sound back on.
		assertTrue(game.isSoundEnabled());
		keys(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// The fourth item opens popup 1, and confirming it returns to the main menu.
		assertEquals(1, popup(game));
		Phone.tap(Phone.FIRE);
		Phone.menu();
	}

	@Test
	public void rightSoftKeyPausesWithTheTreasureCountAndResumes() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		Phone.tap(Phone.SOFT_RIGHT);
		// The pause text shows the treasure count in place of [BOXCOUNT], 0 in a new game.
		assertEquals(game.animator.strings[5][6].replace("[BOXCOUNT]", "0"), game.animator.strings[5][0]);
		assertFalse(game.isSoundEnabled());
		Phone.press(Phone.RIGHT);
		Thread.sleep(300);
		Phone.release(Phone.RIGHT);
		// Holding RIGHT for 300 ms during the pause leaves the player at column 1.
		assertEquals(1, game.player[24]);
		Phone.tap(Phone.SOFT_RIGHT);
		assertNull(game.pauseSprite);
		assertTrue(game.isSoundEnabled());
	}

	@Test
	public void theLevelIsPausedWhenTheGameComesBack() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the pause", () -> game.pauseSprite != null);
		// Resuming the MIDlet leaves the level paused with sound off.
		assertFalse(game.isSoundEnabled());
	}

	@Test
	public void beatingTheBossStartsTheCutsceneThenTheMenu() throws Exception {
		final MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		Phone.duringPause(game, () -> {
			game.counters[3] = 15;
			// With 15 treasures counted, this goes straight to the boss node, 17.
			return Phone.call(game, "setPendingTransition", 17, 0, 5);
		});
		final short[] boss = LevelTest.findMonster(game, 22);
		// Lowering the boss's index 42 to 10 keeps the fight short.
		Phone.duringPause(game, () -> boss[42] = 10);
		Phone.walkTo(game, 4);
		Phone.beat(game, boss);
		// bossTimer is already running when the boss is gone, before the cutscene starts.
		assertTrue(game.bossTimer > 0);
		Phone.waitFor("the cutscene", () -> GameEngine.gameState == 6);
		assertEquals(4, Phone.get(game, "music"));
		// Index 18 of the cutscene layout reaches 1 when the ending text shows.
		Phone.waitFor("the ending text", () -> game.cutsceneLayout[18] == 1);
		assertEquals(6, GameEngine.gameState);
		Phone.menu();
	}
}
