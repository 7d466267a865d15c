/*
 * Drives a started game with key taps and checks what the board changes: focusNode, emptyNode,
 * each node's slot 2, playerNode, scriptIndex and GameEngine.gameState, which is 3 on the board
 * and 2 back in the level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import websurf.mobile.sony.k700.GameEngine;

/** The board, opened in the board zone. */
public class BoardTest {
	/**
	 * Sets both counters, walks to 8 and taps fire, then waits for state 3 instead of expecting
	 * the change within one update.
	 */
	static void openBoard(MazeGameCanvas game) throws Exception {
		game.counters[0] = 1;
		game.counters[1] = 1;
		Phone.walkTo(game, 8);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the board", () -> GameEngine.gameState == 3);
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			Phone.tap(code);
		}
	}

	@Test
	public void cursorSlidesTilesAndTheButtonsResetDemoGoBackAndEnter() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		openBoard(game);
		assertEquals(18, game.focusNode);
		keys(Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(4, game.focusNode);
		keys(Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Node 15 is left empty by the slide, and the tile value 6 is found in node 16 only after
		// movingSprite clears.
		assertEquals(15, game.emptyNode);
		Phone.waitFor("the slide", () -> game.movingSprite == null);
		assertEquals(6, game.nodes[16][2]);
		assertEquals(16, game.focusNode);
		keys(Phone.RIGHT, Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(-1, game.nodes[16][2]);
		assertEquals(6, game.nodes[15][2]);
		keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the demo's board", () -> game.scriptIndex > 1 && game.nodes[9][2] == -1);
		Thread.sleep(500);
		Phone.tap(Phone.UP);
		assertEquals(-1, game.scriptIndex);
		assertEquals(-1, game.nodes[16][2]);
		// Back, with fire held across several frames: the level stays after the release.
		Phone.tap(Phone.UP);
		// GameEngine marks keys still down when the state changes as stale, so this held fire
		// counts no hold in state 2 and takes no action there.
		Phone.press(Phone.FIRE);
		Thread.sleep(400);
		Phone.release(Phone.FIRE);
		Thread.sleep(150);
		assertEquals(2, GameEngine.gameState);
		assertEquals(0, game.playerNode);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the board", () -> GameEngine.gameState == 3);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("node 1", () -> game.playerNode == 1);
		Phone.playing(game);
		assertEquals(1, game.player[24]);
	}

	@Test
	public void enterShowsTheBlockedMessageWhereTheExitIsShut() throws Exception {
		MazeGameCanvas game = SaveTest.load();
		game.counters[0] = 1;
		openBoard(game);
		Phone.tap(Phone.FIRE);
		assertEquals(2, GameEngine.gameState);
		// The message is entry 7 of string table 4, compared with the dialog's lines joined
		// together.
		assertEquals(game.animator.strings[4][7], String.join("", game.dialogLines));
		assertTrue(game.overlaySprite == null);
		assertEquals(0, game.playerNode);
	}
}
