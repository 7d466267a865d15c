/*
 * Drives the game through its levels on the emulated phone by pressing keys through Phone and
 * reading the canvas's fields to check the player's node and column, the open dialog and the
 * living actors. toInnerPart builds on toNodeOne, so most tests start in node 1 or its inner part
 * instead of walking there themselves. Any change to game state made between frames goes through
 * Phone.duringPause, which runs it on the display thread while the level is paused. findMonster
 * looks up a live monster by type, and several tests use it to aim Phone.beat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import websurf.game.gmm.midp20.MapData;
import websurf.mobile.sony.k700.GameEngine;

/** Playing the levels. */
public class LevelTest {
	/** Leaves level 0 through its right exit for node 1, with the hints of the save point and the board zone seen. */
	static MazeGameCanvas toNodeOne() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		// The first test leaves these two counters as a new game sets them and sees both hints
		// open on the same walk right.
		game.counters[0] = 1;
		game.counters[1] = 1;
		Phone.hold(Phone.RIGHT, "node 1", () -> game.playerNode == 1);
		// playerNode changes before the next level has finished loading, so later checks wait
		// until it plays.
		Phone.playing(game);
		return game;
	}

	@Test
	public void hintsOfTheSavePointAndTheBoardZoneShowOnceAGame() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		Phone.hold(Phone.RIGHT, "the save point's hint", () -> game.dialogBox != null);
		// dialogLines holds the hint broken into lines, so the joined lines must equal the whole
		// string.
		assertEquals(game.animator.strings[4][1], String.join("", game.dialogLines));
		Phone.waitFor("the hint to close", () -> game.dialogBox == null);
		Phone.walkTo(game, 3);
		Phone.hold(Phone.RIGHT, "the board zone's hint", () -> game.dialogBox != null);
		// Column 8 is where the board zone's hint opens.
		assertEquals(8, game.player[24]);
		assertEquals(game.animator.strings[4][2], String.join("", game.dialogLines));
		Phone.waitFor("the hint to close", () -> game.dialogBox == null);
		// Walking back to column 4 and on to 9 crosses the board zone again, and no dialog opens
		// the second time.
		Phone.walkTo(game, 4);
		Phone.walkTo(game, 9);
		assertNull(game.dialogBox);
	}

	@Test
	public void exitsWhoseTilesMeetLeadToTheNeighbourAndTheOthersAreWalls() throws Exception {
		MazeGameCanvas game = toNodeOne();
		// Leaving node 0 on the right puts the player at column 1 of node 1.
		assertEquals(1, game.player[24]);
		assertEquals(11, game.player[25]);
		// The two cells at row 10 on either side are 0, where node 1 meets a neighbour; the two
		// other exit cells hold tile 6.
		assertEquals(0, game.tileMap.getTile(1, 0, 10));
		assertEquals(0, game.tileMap.getTile(1, 21, 10));
		assertEquals(6, game.tileMap.getTile(1, 2, 1));
		assertEquals(6, game.tileMap.getTile(1, 16, 12));
		Phone.hold(Phone.LEFT, "node 0", () -> game.playerNode == 0);
		Phone.playing(game);
		// Going back left arrives at column 14 of node 0.
		assertEquals(14, game.player[24]);
	}

	@Test
	public void theBossTileStaysShutUntilFifteenTreasures() throws Exception {
		MazeGameCanvas game = toNodeOne();
		game.counters[2] = 1;
		Phone.duringPause(game, () -> {
			// The board as a player can slide it: the tile of node 15, open to the right, into node 16.
			game.nodes[16][2] = game.nodes[15][2];
			game.nodes[15][2] = -1;
			// Once the pause ends this moves the player into node 16, as the next assertion
			// checks.
			return Phone.call(game, "setPendingTransition", 16, 0, 5);
		});
		assertEquals(16, game.playerNode);
		Phone.hold(Phone.RIGHT, "the warning", () -> game.dialogBox != null);
		// The warning is compared with a literal rather than with the string table.
		assertEquals("\u8fd8\u6ca1\u6709\u6536\u96c6\u523015\u5404\u5b9d\u7269", String.join("", game.dialogLines));
		// The player stops at column 21 and stays in node 16 while the boss tile is shut.
		assertEquals(21, game.player[24]);
		assertEquals(16, game.playerNode);
		Phone.waitFor("the warning to close", () -> game.dialogBox == null);
		assertEquals(16, game.playerNode);
		game.counters[3] = 15;
		// No key is held here: with counter 3 at 15, standing at the exit is enough to move on to
		// node 17.
		Phone.waitFor("the boss", () -> game.playerNode == 17);
		Phone.playing(game);
		// 22 is also the type PauseTest passes to findMonster to find the boss.
		assertEquals(22, MapData.spawns[0][0]);
	}

	@Test
	public void playerWalksJumpsAndFightsTheMonstersThatWakeWhenNear() throws Exception {
		MazeGameCanvas game = toNodeOne();
		game.counters[2] = 1;
		final short[] stunner = findMonster(game, 3);
		assertEquals(12, stunner[39]);
		Phone.press(Phone.UP);
		Phone.waitFor("a jump", () -> game.player[35] > 0);
		Phone.release(Phone.UP);
		Phone.waitFor("the landing", () -> game.player[35] == 0 && game.player[27] == 0);
		Phone.press(Phone.FIRE);
		// Masking with 0xfe drops the low bit, so states 16 and 17 both count as the charge, and
		// 18 and 19 both count as the charged attack.
		Phone.waitFor("the charge", () -> (game.player[4] & 0xfe) == 16);
		Phone.waitFor("the charged attack", () -> (game.player[4] & 0xfe) == 18);
		Phone.release(Phone.FIRE);
		Phone.walkTo(game, 8);
		// Walking to column 8 brings the player near the stunner, which sets its index 38 once it
		// wakes.
		Phone.waitFor("the stunner to come", () -> stunner[38] != 0);
		Phone.waitFor("a hit that stuns", () -> game.player[65] > 0);
		// After the hit, index 42 is below index 43; the pickup test's healing brings 42 back up
		// to 43.
		assertTrue(game.player[42] < game.player[43]);
		Phone.beat(game, stunner);
		assertTrue(stunner[42] <= 0);
		Phone.waitFor("the hint of the first kill", () -> game.dialogBox != null);
		// Counter 5 reaches 1 with the first kill.
		assertEquals(1, game.counters[5]);
	}

	/** Goes through the entrance zone of node 1 into its inner part. */
	static MazeGameCanvas toInnerPart() throws Exception {
		MazeGameCanvas game = toNodeOne();
		Phone.hold(Phone.RIGHT, "the entrance zone's hint", () -> game.dialogBox != null);
		assertEquals(game.animator.strings[4][3], String.join("", game.dialogLines));
		Phone.waitFor("the hint to close", () -> game.dialogBox == null);
		// FIRE inside the entrance zone switches levelMode to 1.
		Phone.tap(Phone.FIRE);
		Phone.waitFor("the inner part", () -> game.levelMode == 1);
		Phone.playing(game);
		return game;
	}

	@Test
	public void fireInTheEntranceZoneEntersTheInnerPartWhereTheEliteIs() throws Exception {
		MazeGameCanvas game = toInnerPart();
		assertEquals(1, game.playerNode);
		assertEquals(1, game.player[24]);
		assertEquals(11, game.player[25]);
		assertEquals(5, Phone.get(game, "music"));
		// The elite's type is 6 plus column 2 of tileInfo for the tile held by node 1; a value of
		// 1 there gives type 7.
		assertTrue(findMonster(game, 6 + game.tileInfo[game.nodes[1][2]][2]) != null);
	}

	@Test
	public void pickupsHealEmpowerAndTheTreasureClearsTheTile() throws Exception {
		final MazeGameCanvas game = toInnerPart();
		final short[] elite = findMonster(game, 6 + game.tileInfo[game.nodes[1][2]][2]);
		Phone.walkTo(game, 4);
		Phone.beat(game, elite);
		Phone.waitFor("the treasure", () -> !game.pickups.isEmpty());
		final short[] treasure = (short[]) game.pickups.elementAt(0);
		Phone.hold(Phone.RIGHT, "the treasure", () -> !game.pickups.contains(treasure));
		// The name comes through a chain of lookups: treasure index 33 selects a row of itemData,
		// whose column 4 selects a row of itemInfo, whose column 0 indexes itemNames.
		String name = game.itemNames[MazeGameCanvas.itemInfo[MazeGameCanvas.itemData[treasure[33]][4]][0]];
		assertEquals(game.animator.strings[5][5].replace("[ITEM]", name), String.join("", game.dialogLines));
		// Counter 3 counts treasures; it is the counter the boss tile checks against 15.
		assertEquals(1, game.counters[3]);
		// nodeStates is indexed by tile type, not by node.
		assertEquals(1, game.nodeStates[game.nodes[1][2]]);
		Phone.waitFor("the level again", () -> game.levelMode == 0);
		Phone.playing(game);
		assertEquals(3, game.player[24]);
		// After its treasure is taken, node 1 has no entrance zone any more.
		assertNull(game.entranceZone);
		Phone.duringPause(game, () -> {
			game.player[42] = 50;
			// Both pickups spawn on the player, so they are taken without walking.
			Phone.call(game, "spawnPickup", game.player, 1);
			return Phone.call(game, "spawnPickup", game.player, 1);
		});
		Phone.waitFor("healing", () -> game.pickups.isEmpty());
		assertEquals(game.player[43], game.player[42]);
		for (int i = 0; i < 3; i++) {
			Phone.duringPause(game, () -> Phone.call(game, "spawnPickup", game.player, 2));
			Phone.waitFor("power", () -> game.pickups.isEmpty());
		}
		assertEquals(2, game.player[48]);
		Phone.press(Phone.FIRE);
		// A shot with index 34 at 0 belongs to the player.
		Phone.waitFor("the player's shot", () -> !game.projectiles.isEmpty() && ((short[]) game.projectiles.lastElement())[34] == 0);
		Phone.release(Phone.FIRE);
	}

	@Test
	public void keyOneAsksAndGoesBackToTheStart() throws Exception {
		MazeGameCanvas game = toNodeOne();
		Phone.tap('1');
		// backPending is set as soon as the key is taken, before the question shows.
		assertTrue(game.backPending);
		// Index 19 of the dialog box turns nonzero once the question can be answered.
		Phone.waitFor("the question", () -> game.dialogBox[19] != 0);
		// The right soft key declines, so the player stays in node 1.
		Phone.tap(Phone.SOFT_RIGHT);
		Phone.waitFor("the question to close", () -> game.dialogBox == null);
		assertEquals(1, game.playerNode);
		Phone.tap('1');
		Phone.waitFor("the question", () -> game.dialogBox[19] != 0);
		Phone.tap(Phone.SOFT_LEFT);
		Phone.waitFor("node 0", () -> game.playerNode == 0);
		Phone.playing(game);
		// Accepting returns to node 0 at column 1.
		assertEquals(1, game.player[24]);
	}

	@Test
	public void hashShowsAndHidesTheBoardOverTheLevel() throws Exception {
		MazeGameCanvas game = Phone.start();
		Phone.newGame(game);
		Phone.tap('#');
		assertTrue(game.showNodes);
		// The pause gives the game time to draw a frame before the pixel is read.
		Thread.sleep(200);
		assertEquals(0xb08850, Phone.pixel(31, 33));
		Phone.tap('#');
		assertTrue(!game.showNodes);
		Thread.sleep(200);
		assertEquals(0, Phone.pixel(31, 33));
	}

	@Test
	public void thePlayersDeathEndsTheGameAndOpensTheMenu() throws Exception {
		MazeGameCanvas game = toNodeOne();
		game.counters[2] = 1;
		Phone.duringPause(game, () -> game.player[42] = 1);
		Phone.walkTo(game, 8);
		Phone.waitFor("the ending", () -> game.endingSprite != null);
		assertEquals(-1, Phone.get(game, "music"));
		assertEquals(Player.STARTED, ((Player[]) Phone.get(game, "sounds"))[3].getState());
		Phone.menu();
	}

	static short[] findMonster(MazeGameCanvas game, int type) {
		for (int i = 0; i < game.actors.size(); i++) {
			short[] actor = (short[]) game.actors.elementAt(i);
			// Null entries in actors are skipped, index 32 at 0 marks a monster, and the first
			// monster of the type is returned; null means none lives.
			if (actor != null && actor[32] == 0 && actor[33] == type) {
				return actor;
			}
		}
		return null;
	}
}
