/*
 * Checks saving from the in-game menu, continuing from the title, and the byte layout of record 1
 * in the save store. Each test starts from a new game, and saveFromMenu saves through panel 2,
 * cursor 2. The layout test reads the record with DataInputStream, so its ints are big-endian,
 * unlike the little-endian readers of the data files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Saving, continuing and the layout of the save record. */
public class SaveTest extends GameHarness {
	@Before
	public void start() throws Exception {
		newGame();
	}

	/** Saves through the menu, as a player does. */
	static void saveFromMenu() throws Exception {
		tap(MENU);
		game.panel = 2;
		game.cursor = 2;
		tap(FIRE);
	}

	@Test
	public void continueLoadsTheSaveAndDoesNothingWithout() throws Exception {
		// With the store deleted, Continue (title row 1) finds no save and the title stays at
		// 0x3000.
		RecordStore.deleteRecordStore("Game0029");
		toTitle();
		game.menuRow = 1;
		tap(FIRE);
		assertEquals(0x3000, GameCanvas.state);
		newGame();
		hero().x = 60;
		game.money = 55;
		saveFromMenu();
		// Continue brings back the saved area, x and money, and counter 10 staying at 0 keeps the
		// opening script from running again.
		toTitle();
		game.menuRow = 1;
		tap(FIRE);
		until(0x1000);
		assertEquals(10, view.areaIndex);
		assertEquals(60, hero().x);
		assertEquals(55, game.money);
		assertEquals("the opening does not run again", 0, view.taskCounters[10]);
	}

	@Test
	public void aSaveIsKeptAcrossANewStart() throws Exception {
		game.money = 77;
		saveFromMenu();
		// A new GameCanvas must leave record 1 unchanged byte for byte, and Continue still loads
		// money 77 from it.
		byte[] saved = GameCanvas.saveStore.read(1);
		new GameCanvas(game.midlet);
		GameCanvas.running = false;
		assertArrayEquals(saved, GameCanvas.saveStore.read(1));
		toTitle();
		game.menuRow = 1;
		tap(FIRE);
		until(0x1000);
		assertEquals(77, game.money);
	}

	@Test
	public void theSaveRecordHoldsItsFieldsInOrder() throws Exception {
		// Slots 6 and 3 are given distinct values so their positions in the record show the slot
		// order.
		hero().equipSlot6 = 8;
		hero().equipSlot3 = 5;
		game.musicChoice = 1;
		saveFromMenu();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveStore.read(1)));
		// The record starts with area 10, then x 100 and y 122, which is 152 - 30 after the
		// opening walk.
		assertEquals(10, in.readInt());
		assertEquals(100, in.readInt());
		assertEquals(122, in.readInt());
		in.skipBytes(4 * 3);
		assertEquals("base defense", 6, in.readInt());
		assertEquals("base attack", 20, in.readInt());
		in.skipBytes(4 * 6);
		assertEquals("base max hp", 60, in.readInt());
		assertEquals("base max mp", 20, in.readInt());
		byte[] slots = new byte[6];
		in.readFully(slots);
		// The six slot bytes are stored in the order 1, 2, 6, 4, 5, 3, so slot 6's 8 comes third
		// and slot 3's 5 comes last.
		assertArrayEquals("slots 1, 2, 6, 4, 5, 3", new byte[] { 0, 0, 8, 0, 0, 5 }, slots);
		// Next come money 100, the tool count 2, the first tool's id 0 and its count 7.
		assertEquals(100, in.readInt());
		assertEquals(2, in.readInt());
		assertEquals(0, in.readInt());
		assertEquals(7, in.readInt());
		in.skipBytes(8);
		// The task counters are one byte each, which is why single bytes are skipped from here on.
		assertEquals("counter 10", 0, in.readByte());
		in.skipBytes(3);
		assertEquals("counter 14", 1, in.readByte());
		in.skipBytes(85 + 4 * 2);
		// After 85 more counter bytes and two ints comes hasPartner; one more int follows, and
		// read() returning -1 shows that the record ends there.
		assertEquals("hasPartner", 1, in.readInt());
		assertEquals(1, in.readInt());
		assertEquals(-1, in.read());
	}

	@Test
	public void aStoreWithoutTheRecordReadsNull() throws Exception {
		// The store has no record 1, so read catches the failure and returns null.
		assertNull(new SaveStore("Empty").read(1));
	}
}
