/*
 * Checks the game's lower-level rules by calling GameCanvas and GameView methods directly instead
 * of playing through the menus. The equipment, tool and task tests start a new game first. The
 * collision test builds its own 4 x 4 map, while the overlap and reader tests need no game state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The rules the jobs rest on: equipment, tools, task triggers, collision and the readers. */
public class RulesTest extends GameHarness {
	@Test
	public void equipmentBonusesAddUpAndASwapReturnsTheOldItem() throws Exception {
		// Items 4 and 27 are added; listSelect 2 points at item 4's entry before equipItem moves
		// it into slot 2, and recalcStats then adds up the bonuses.
		newGame();
		game.addTool((byte) 4, 1);
		game.addTool((byte) 27, 1);
		game.listSelect = 2;
		game.equipItem((byte) 2, (byte) 4);
		game.recalcStats();
		// Item 4 gives +1 defense and +10 max hp; its entry leaves the list, so item 27 moves up
		// into entry 2.
		assertEquals(hero().baseDefense + 1, hero().defense);
		assertEquals(hero().baseMaxHp + 10, hero().maxHp);
		assertEquals("the charm left the list", 27, game.toolList[2][0]);
		// Equipping 27 over 4 puts 4 back in the list, and 27 gives +20 max hp.
		game.equipItem((byte) 2, (byte) 27);
		game.recalcStats();
		assertEquals(hero().baseMaxHp + 20, hero().maxHp);
		assertEquals("the old charm is back", 4, game.toolList[2][0]);
		assertEquals("Sun Charm", view.sprites[hero().equipSlot2].describe(2));
		// Slot 1 holds item 0, whose type is not 1, so describe returns an empty string.
		assertEquals("", view.sprites[hero().equipSlot1].describe(1));
		// mp above maximum shows that recalcStats clamps it down to maxMp.
		hero().mp = 500;
		game.recalcStats();
		assertEquals(hero().maxMp, hero().mp);
	}

	@Test
	public void toolsStackToNinetyNineAndEmptyEntriesCloseUp() throws Exception {
		newGame();
		// 7 + 95 = 102, which is capped at 99.
		game.addTool((byte) 0, 95);
		assertEquals(99, game.toolList[0][1]);
		game.addTool((byte) 5, 0);
		assertEquals("no new entry without an amount", 2, game.toolCount);
		game.addTool((byte) 5, 1);
		// reduceTool(1, 1) empties the second starting entry, so it is removed and item 5 moves up
		// from entry 2 to entry 1.
		game.reduceTool(1, 1);
		assertEquals(2, game.toolCount);
		assertEquals(5, game.toolList[1][0]);
		// 99 - 98 = 1, so the entry stays.
		game.reduceTool(0, 98);
		assertEquals(1, game.toolList[0][1]);
	}

	@Test
	public void tasksFireOnTheirCounterBoxAndKey() throws Exception {
		newGame();
		// (76, 116) lies on the far edge of task 14's box, and one more pixel in x is outside it.
		hero().x = 60 + 16;
		hero().y = 100 + 16;
		view.keyAction = 5;
		assertEquals("the box edge counts", 14, game.findTask());
		view.keyAction = 0;
		assertEquals("trigger mode 2 needs the key", -1, game.findTask());
		view.keyAction = 5;
		hero().x = 60 + 17;
		assertEquals(-1, game.findTask());
		hero().x = 60;
		// Counter 14 at 2 no longer fires, while counter 13 at 1 fires wherever the hero stands.
		view.taskCounters[14] = 2;
		assertEquals("only a counter of exactly 1 fires", -1, game.findTask());
		view.taskCounters[13] = 1;
		assertEquals("trigger mode 0 fires anywhere", 13, game.findTask());
	}

	@Test
	public void movesStopAtTheFirstSolidTile() throws Exception {
		// A 4 x 4 map of 16 px tiles (shift 4). collisionMap[0][2] makes column 0, row 2 solid, so
		// a box from y 10 to 30 moving down (direction 2) can only reach 32, the top of that tile.
		view.collisionMap = new byte[4][4];
		view.collisionMap[0][2] = 1;
		view.mapWidth = 4;
		view.mapHeight = 4;
		view.tileShiftX = 4;
		view.tileShiftY = 4;
		int[] box = { 0, 10, 16, 20 };
		assertEquals("bottom 30 stops at 32", 2, view.getMoveDistance(box, 2, 5));
		assertEquals("up is free", 5, view.getMoveDistance(box, 0, 5));
		// Direction 3 moves this box, at x 4, toward the left edge, so it stops after 4 px at the
		// border of the map.
		assertEquals("outside the map is solid", 4, view.getMoveDistance(new int[] { 4, 10, 4, 4 }, 3, 6));
		// A null box meets nothing, so the full distance of 7 comes back.
		assertEquals(7, view.getMoveDistance(null, 1, 7));
	}

	@Test
	public void boxesOverlapOnlyWhenTheyCross() throws Exception {
		int[] a = { 0, 0, 10, 10 };
		// Edges that only touch give 0, while crossing by one pixel gives 1.
		assertEquals(0, view.getOverlap(a, new int[] { 10, 0, 10, 10 }));
		assertEquals(1, view.getOverlap(a, new int[] { 9, 9, 10, 10 }));
		assertEquals(0, view.getOverlap(a, null));
		assertArrayEquals(new int[] { 15, 15 }, view.overlapCenter(new int[] { 0, 0, 20, 20 }, new int[] { 10, 10, 5, 5 }));
	}

	@Test
	public void readersAreLittleEndianAndSplitLinesAndLists() throws Exception {
		// Bytes are read low first: 34 12 is 0x1234, ff ff is -1 as a signed short, and 78 56 34
		// 12 is 0x12345678.
		ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 0x34, 0x12, (byte) 0xff, (byte) 0xff, 0x78, 0x56, 0x34, 0x12 });
		assertEquals(0x1234, view.readShort(in));
		assertEquals(-1, view.readShort(in));
		assertEquals(0x12345678, view.readInt(in));
		// Leading zeros are dropped, so 012 reads as 12.
		assertArrayEquals(new int[] { 12, 345 }, view.parseIntList("012,345,67"));
		assertEquals(53, view.loadTextLines("system", 1000, 60, -1));
		assertEquals("Status", view.textLines[0]);
		assertEquals(" HP ", view.textLines[23]);
		// At a width of 60 the help text wraps, and each line may pass 60 by less than the width
		// of one W.
		int lines = view.loadTextLines("help", 1000, 50, 60);
		assertTrue("long lines wrap", lines > 15);
		for (int i = 0; i < lines; i++) {
			assertTrue(view.font.stringWidth(view.textLines[i]) < 60 + view.font.stringWidth("W"));
		}
		// A missing file gives 0 lines and leaves textLines[0] null.
		assertEquals(0, view.loadTextLines("missing", 1000, 5, -1));
		assertNull(view.textLines[0]);
		// Counting from index 0, the letters of "Hello" make one unit of length 5, which ends at
		// the space.
		assertEquals("a run of letters is one unit", 5, view.charUnitLength("Hello world", 0));
	}
}
