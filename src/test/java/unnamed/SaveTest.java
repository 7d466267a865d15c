/*
 * Covers the save record named NAZHA2SAVE: saving at the save point after a question, and loading
 * from the menu's second item. The record holds six int counters, one more int, a tile byte and a
 * state byte for each of the 22 nodes, then two shorts. The first test reads a saved record back
 * field by field, and writeSave builds one by hand for the load tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import websurf.mobile.Utils;
import websurf.mobile.sony.k700.GameEngine;

/** Saving at the save point and loading from the menu. */
public class SaveTest {
	@Test
	public void fireAtTheSavePointAsksAndTheLeftSoftKeySaves() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		// Counter 1 at 1 keeps the save point's hint from opening before the question.
		game.counters[1] = 1;
		Phone.walkTo(game, 4);
		Phone.tap(Phone.FIRE);
		assertEquals(game.animator.strings[4][4], String.join("", game.dialogLines));
		Phone.waitFor("the question", () -> game.dialogBox[19] != 0);
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("the question to close", () -> game.dialogBox == null);
		// Declining leaves nothing saved.
		assertNull(Utils.readRecord("NAZHA2SAVE"));
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the question", () -> game.dialogBox[19] != 0);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("the saving text", () -> game.saving && game.animator.strings[4][5].equals(String.join("", game.dialogLines)));
		Phone.waitFor("the saved text", () -> game.animator.strings[4][0].equals(String.join("", game.dialogLines)));
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(Utils.readRecord("NAZHA2SAVE")));
		// 76 bytes is 6 × 4 + 4 + 22 × 2 + 2 × 2; the second short is not checked here.
		assertEquals(76, record.available());
		for (int i = 0; i < 6; i++) {
			assertEquals(game.counters[i], record.readInt());
		}
		assertEquals(0, record.readInt());
		for (int i = 0; i < 22; i++) {
			assertEquals(game.nodes[i][2], record.readByte());
			assertEquals(game.nodeStates[i], record.readByte());
		}
		assertEquals(game.player[42], record.readShort());
	}

	/** A record as saveGame writes it: node 1 holds tile type 2, which is closed toward node 0. */
	static void writeSave(MazeGameCanvas game) throws Exception {
		// This fills game.nodes, so nodes that are not overridden below keep level 0's own tiles.
		Phone.call(game, "loadNodes", 0);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream record = new DataOutputStream(bytes);
		int[] counters = { 1, 1, 0, 4, 0, 1 };
		for (int counter : counters) {
			record.writeInt(counter);
		}
		record.writeInt(0);
		for (int i = 0; i < 22; i++) {
			// Node 1 gets tile type 2 and node 5 tile type 3; only node 3 gets state 1.
			record.writeByte(i == 1 ? 2 : i == 5 ? 3 : game.nodes[i][2]);
			record.writeByte(i == 3 ? 1 : 0);
		}
		record.writeShort(42);
		// The two shorts come back as the player's indexes 42 and 46.
		record.writeShort(12);
		Utils.writeRecord("NAZHA2SAVE", bytes.toByteArray());
	}

	/** Loads the record that writeSave wrote, at the next start. */
	static MazeGameCanvas load() throws Exception {
		writeSave(Phone.start());
		// restart keeps the record that was just written, and the second menu item loads it.
		MazeGameCanvas game = Phone.restart();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		Phone.playing(game);
		return game;
	}

	@Test
	public void loadRestoresTheRecordAndEntersItsLevelAtSpawnTen() throws Exception {
		MazeGameCanvas game = load();
		assertEquals(4, game.counters[3]);
		assertEquals(0, game.playerNode);
		assertEquals(2, game.nodes[1][2]);
		assertEquals(1, game.nodeStates[3]);
		assertEquals(42, game.player[42]);
		assertEquals(12, game.player[46]);
		assertEquals(4, game.player[24]);
		// The exit cell at column 15 of row 10 holds tile 6 because node 1's tile is closed on
		// that side.
		assertEquals(6, game.tileMap.getTile(1, 15, 10));
	}

	@Test
	public void loadWithNothingSavedGoesBackToTheMenu() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE);
		// This waits until the chosen load either leaves the menu or lets menuState leave 2.
		Phone.waitFor("the choice", () -> GameEngine.gameState != 1 || (Integer) Phone.get(game, "menuState") != 2);
		assertEquals(1, GameEngine.gameState);
		Phone.menu();
		// The menu comes back with its first item selected.
		assertEquals(game.animator.strings[0][1], game.animator.strings[0][0]);
	}
}
