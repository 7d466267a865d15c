/*
 * Checks the title screen and the main menu from launch: the loading screen, moving through the
 * items, the sound toggle kept in the record store, the text pages, a new game and quitting. Each
 * test begins with a fresh launch, and only restart keeps the records of the run before it. The
 * label on show is animator.strings[0][0], so the tests compare it with the other entries of that
 * row to tell which item is selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import websurf.game.gmm.midp20.MapData;
import websurf.mobile.Utils;
import websurf.mobile.sony.k700.GameEngine;

/** The start, the menu and what it offers. */
public class MenuTest {
	@Test
	public void startShowsTheLoadingTextOnBlackThenTheMenuWithItsMusic() throws Exception {
		Phone.launch(false);
		Phone.waitFor("the loading text on black", () -> {
			// While loading, gameState is -1 and the screen corner is black.
			if (GameEngine.gameState != -1 || Phone.pixel(2, 2) != 0) {
				return false;
			}
			for (int x = 60; x < 116; x++) {
				for (int y = 96; y < 114; y++) {
					// The outline colour, 0x006464, anti-aliased.
					int pixel = Phone.pixel(x, y);
					// A pixel with red at 0 and green equal to blue matches the outline colour at
					// any brightness, so 0x003232 passes and 0x003200 does not.
					if (pixel != 0 && pixel >> 16 == 0 && (pixel >> 8 & 0xff) == (pixel & 0xff)) {
						return true;
					}
				}
			}
			return false;
		});
		MazeGameCanvas game = Phone.menu();
		assertEquals(0, Phone.get(game, "music"));
		assertTrue(game.isSoundEnabled());
		// The menu paints its background 0x102040 where the loading screen was black.
		assertEquals(0x102040, Phone.pixel(2, 2));
	}

	@Test
	public void menuStepsThroughItsItemsAndWrapsThenPlaysItsClosingBeforeTheChoice() throws Exception {
		MazeGameCanvas game = Phone.start();
		String[] menu = game.animator.strings[0];
		assertEquals(menu[1], menu[0]);
		Phone.tap(Phone.UP);
		// UP on the first item wraps round to the last one, menu[9].
		assertEquals(menu[9], menu[0]);
		Phone.tap(Phone.LEFT);
		assertEquals(menu[8], menu[0]);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.RIGHT);
		// From menu[8], DOWN and then RIGHT wrap back to menu[1], so LEFT and RIGHT step the same
		// way as UP and DOWN.
		assertEquals(menu[1], menu[0]);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		assertEquals(menu[6], menu[0]);
		Phone.tap(Phone.SOFT_LEFT);
		// The choice waits in menuState 2 while gameState stays 1, and the help opens only
		// afterwards.
		assertEquals(2, Phone.get(game, "menuState"));
		assertEquals(1, GameEngine.gameState);
		Phone.waitFor("the help", () -> GameEngine.gameState == 4);
	}

	@Test
	public void soundItemTogglesAtOnceAndIsReadBackAtTheNextStart() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		String[] menu = game.animator.strings[0];
		// The sound label is a fixed prefix followed by menu[10] when on and menu[11] when off.
		assertEquals("\u58f0\u97f3\uff1a" + menu[10], menu[0]);
		Phone.tap(Phone.FIRE);
		assertFalse(game.isSoundEnabled());
		assertEquals("\u58f0\u97f3\uff1a" + menu[11], menu[0]);
		// Toggling leaves the menu open.
		assertEquals(1, GameEngine.gameState);
		game = Phone.restart();
		assertFalse(game.isSoundEnabled());
		// Flag 0 of the settings holds the sound; the true default is not used because the stored
		// flag is false.
		assertFalse(Utils.getFlag(MazeGameCanvas.settings, 0, true));
	}

	@Test
	public void textItemsOpenTheScrollingSubMenuAndGoBack() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.tap(Phone.UP);
		for (int item = 3; item >= 1; item--) {
			Phone.tap(Phone.UP);
			Phone.tap(Phone.FIRE);
			Phone.waitFor("a text", () -> GameEngine.gameState == 4);
			// Each text page copies its own entry of row 6 into entry 0.
			assertEquals(game.animator.strings[6][item], game.animator.strings[6][0]);
			if (item == 1) {
				// Only the first text item uses the scrolling help layout.
				assertTrue(game.layoutSelected == game.helpLayout);
				Phone.tap(Phone.DOWN);
				Phone.tap(Phone.DOWN);
				assertEquals(2, game.helpLayout[11]);
				Phone.tap(Phone.UP);
				assertEquals(1, game.helpLayout[11]);
			}
			// The help page is left with the left soft key and the other pages with FIRE.
			Phone.tap(item == 1 ? Phone.SOFT_LEFT : Phone.FIRE);
			game = Phone.menu();
		}
	}

	@Test
	public void newGameStartsLevelZeroAtSpawnFiveWithTheHudAndItsMusic() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.tap(Phone.FIRE);
		Phone.playing(game);
		assertEquals(0, game.playerNode);
		assertEquals(0, game.levelMode);
		short[] spawn = game.player;
		assertEquals(1, spawn[24]);
		assertEquals(11, spawn[25]);
		// The player starts with the value in row 0, column 2 of the monster types.
		assertEquals(MapData.monsterTypes[0][2], game.player[42]);
		assertNotNull(game.hudSprite);
		assertEquals(2, Phone.get(game, "music"));
	}

	@Test
	public void quitSavesTheSettingsAndClosesTheMidlet() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		// This turns sound off first, so the restart below can see that the setting was kept.
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		assertEquals(game.animator.strings[0][9], game.animator.strings[0][0]);
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the MIDlet to close", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MazeGameMIDlet));
		assertFalse(Phone.restart().isSoundEnabled());
	}
}
