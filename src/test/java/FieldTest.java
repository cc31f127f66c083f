/*
 * Plays the field part of the game through the harness, with each test starting from a new game in
 * area 10. The hero is moved by setting x and y directly or by holding keys, and the tests then
 * check GameCanvas.state, the area, money, the tool list and the recorded dialogs. State 0x1000 is
 * free walking, and menu panels and cursors are often set directly rather than walked to. The
 * puzzle and gun-stage tests feed key sequences timed to frames, and one test runs the game's own
 * thread against the emulator display to check hiding and showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** New game, walking, the tasks of the areas, the in-game menu, the shop and the mini-games. */
public class FieldTest extends GameHarness {
	@Before
	public void start() throws Exception {
		// Runs before each test so that dialogs and the game both start fresh.
		dialogs.clear();
		newGame();
	}

	@Test
	public void newGameOpensAreaTenWithItsOpeningScript() throws Exception {
		assertEquals(0x1000, GameCanvas.state);
		assertEquals(10, view.areaIndex);
		assertEquals(view.labels[0], dialogs.get(0));
		assertEquals("the camera pans right, then up", 40, view.cameraX);
		assertEquals(0, view.cameraY);
		assertEquals("the hero steps up 5 x 6 px", 152 - 30, hero().y);
		// A new game has two tool entries, and the first of them, the herb, holds 7.
		assertEquals(2, game.toolCount);
		assertEquals(7, game.toolList[0][1]);
	}

	@Test
	public void walkingScrollsTheCameraAndStopsAtWalls() throws Exception {
		// Twenty frames are more than enough to reach the wall, so the final x shows where the
		// body box stops.
		hold(LEFT, 20);
		assertEquals("the body box stops at the wall of column 0", 16 + 6, hero().x);
		assertEquals(0, view.cameraX);
		hero().x = 100;
		hold(UP, 20);
		assertEquals("the wall row 4 ends at y 80, the box top is 8 px above the feet", 88, hero().y);
		hero().x = 200;
		// Three frames of 6 px each take x from 200 to 218; near the right edge the camera moves
		// by the same 18.
		hold(RIGHT, 3);
		assertEquals(218, hero().x);
		assertEquals("the camera follows near the right edge", 18, view.cameraX);
	}

	@Test
	public void talkingToTheElderOpensTheEastRoadOnce() throws Exception {
		// This spot is in front of the elder, so FIRE starts the talk.
		hero().x = 280;
		hero().y = 165;
		tap(FIRE);
		assertEquals(view.labels[5], dialogs.get(dialogs.size() - 1));
		// The talk clears counter 50, sets counter 51 and counts one task as done.
		assertEquals(0, view.taskCounters[50]);
		assertEquals(1, view.taskCounters[51]);
		assertEquals(1, game.taskCount);
		// Eight frames give the elder time to move 30 px down and clear the way.
		steps(8);
		assertEquals("the elder steps aside", 160 + 30, view.actors[8].y);
		assertEquals(0, view.taskCounters[13]);
		// walkOut holds RIGHT until the area index changes, and fails after 100 frames.
		walkOut(RIGHT);
		assertEquals("the east exit leads to area 11", 11, view.areaIndex);
		// The arrival y comes from column 2 of the first transition entry.
		assertEquals(view.transitions[0][2], hero().y);
		assertEquals(29, game.messageTimer);
	}

	@Test
	public void villagerTalksEveryTimeAndTheInnRestoresForFiveGold() throws Exception {
		hero().x = 60;
		hero().y = 104;
		// Two taps mean talking to the villager twice: the last dialog is still labels[1] and
		// counter 14 stays 1, unlike the elder's single talk.
		tap(FIRE);
		tap(FIRE);
		assertEquals(view.labels[1], lastDialog());
		assertEquals(1, view.taskCounters[14]);
		hero().x = 260;
		hero().y = 220;
		// Starting from 1 hp shows the inn's full restore, and money drops from 100 to 95.
		hero().currentHp = 1;
		tap(FIRE);
		assertEquals(view.labels[3], lastDialog());
		assertEquals(hero().maxHp, hero().currentHp);
		assertEquals(95, game.money);
		// After the stay the game waits in the 0x8000 question state, and FIRE there saves into
		// record 1.
		until(0x8000);
		tap(FIRE);
		assertEquals("the inn saves", 0x1000, GameCanvas.state);
		assertNotNull(GameCanvas.saveStore.read(1));
	}

	@Test
	public void shopBuysAtThePriceAndSellsForHalf() throws Exception {
		hero().x = 200;
		hero().y = 122;
		tap(FIRE);
		// 0x1060 is the shop's first menu, and FIRE on its top row opens the buy list.
		assertEquals(0x1060, GameCanvas.state);
		tap(FIRE);
		assertEquals("buy list", 0x1090, GameCanvas.state);
		// Two DOWNs select the third item; the first FIRE picks it and the second confirms, taking
		// 60 from 100 and adding item 3 as the third entry.
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		tap(FIRE);
		assertEquals("the staff costs 60", 40, game.money);
		assertEquals(3, game.toolList[2][0]);
		// BACK returns to the shop menu, and its second row opens the sell list.
		tap(BACK);
		tap(DOWN);
		tap(FIRE);
		assertEquals("sell list", 0x1070, GameCanvas.state);
		// Selling the first entry, the herb, pays 10 >> 1 = 5 and leaves 6 of the 7.
		tap(FIRE);
		tap(FIRE);
		assertEquals("a herb sells for 10 >> 1", 45, game.money);
		assertEquals(6, game.toolList[0][1]);
		tap(BACK);
		// The third row of the shop menu leaves the shop.
		tap(DOWN);
		tap(FIRE);
		assertEquals(0x1000, GameCanvas.state);
	}

	@Test
	public void menuShowsStatusMagicAndLogAndUsesAndEquipsItems() throws Exception {
		// MENU and then FIRE on the first entry open status screen 0x1300, and RIGHT turns to page
		// 1.
		tap(MENU);
		tap(FIRE);
		assertEquals(0x1300, GameCanvas.state);
		tap(RIGHT);
		assertEquals(1, game.statusPage);
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		assertEquals("magic list", 0x10B0, GameCanvas.state);
		// The hero is still level 1 here, so choosing the second spell keeps the list open.
		tap(DOWN);
		tap(FIRE);
		assertEquals("Hail needs level 2", 0x10B0, GameCanvas.state);
		tap(UP);
		tap(FIRE);
		assertEquals(0x1010, GameCanvas.state);
		// The next menu row leads to the log state 0xB000, whose first line is read from
		// textLines.
		tap(DOWN);
		tap(FIRE);
		until(0xB000);
		assertEquals("Explore Oakvale.", view.textLines[0]);
		tap(FIRE);
		assertEquals(0x1010, GameCanvas.state);
		// Cursor 3 is set directly; DOWN and FIRE then open the use list 0x1030.
		game.cursor = 3;
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		assertEquals("use list", 0x1030, GameCanvas.state);
		// Starting from 10 hp makes the herb's healing visible, and the stack goes from 7 to 6.
		hero().currentHp = 10;
		tap(FIRE);
		assertEquals("a herb heals 9", 19, hero().currentHp);
		assertEquals(6, game.toolList[0][1]);
		tap(BACK);
		// Item 3 is added so there is something to equip; this key sequence reaches its preview
		// 0x1050, and FIRE puts it into slot 1 for +8 attack.
		game.addTool((byte) 3, 1);
		tap(UP);
		tap(FIRE);
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		assertEquals("equip preview", 0x1050, GameCanvas.state);
		tap(FIRE);
		assertEquals(3, hero().equipSlot1);
		assertEquals(hero().baseAttack + 8, hero().attack);
	}

	@Test
	public void savingAndLoadingFromTheMenu() throws Exception {
		tap(MENU);
		// Panel 2 with cursor 2 is the save entry, the same one SaveTest's saveFromMenu uses.
		game.panel = 2;
		game.cursor = 2;
		tap(FIRE);
		assertEquals(0x1000, GameCanvas.state);
		// x and money are changed after the save so that a load can be told apart from no load.
		hero().x = 50;
		game.money = 1;
		tap(MENU);
		game.panel = 2;
		// Cursor 1 is load; with choice 1, the second answer, nothing is loaded and money stays 1.
		game.cursor = 1;
		tap(FIRE);
		game.choice = 1;
		tap(FIRE);
		assertEquals("No keeps the game", 0x1000, GameCanvas.state);
		assertEquals(1, game.money);
		tap(MENU);
		game.panel = 2;
		game.cursor = 1;
		tap(FIRE);
		// LEFT moves the answer to the first choice, and the load brings back money 100 and x 100
		// from the save.
		tap(LEFT);
		tap(FIRE);
		until(0x1000);
		assertEquals(100, game.money);
		assertEquals(100, hero().x);
	}

	@Test
	public void slidingPuzzleSolvedReturnsToTheField() throws Exception {
		// FIRE at (40, 264) starts the sliding puzzle in state 0xA000.
		hero().x = 40;
		hero().y = 264;
		tap(FIRE);
		until(0xA000);
		// A fixed sequence of moves; the loop checks before every key that the puzzle is not
		// solved yet, so only the final tap solves it.
		int[] keys = { RIGHT, DOWN, LEFT, DOWN, RIGHT, RIGHT, UP, UP, LEFT, DOWN, LEFT, UP };
		for (int k : keys) {
			assertTrue(!game.puzzleSolved);
			tap(k);
		}
		// One more frame lets the game mark the puzzle as solved.
		step();
		assertTrue(game.puzzleSolved);
		tap(FIRE);
		assertEquals(0x1000, GameCanvas.state);
	}

	/**
	 * These are frame numbers at which a shot from the left or right begins. Pressing key 42 ('*')
	 * or 35 ('#') on the frame before dodges that shot.
	 */
	static final int[] LEFT_HITS = { 9, 58, 77, 124, 150, 197, 225, 259 };
	static final int[] RIGHT_HITS = { 21, 47, 83, 117, 159, 189, 228, 256 };

	/**
	 * A linear search that returns true when step is one of the listed frames.
	 */
	static boolean startsAt(int[] windows, int step) {
		for (int w : windows) {
			if (w == step) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void gunStageDodgedToTheEndPlaysTheEnding() throws Exception {
		hero().x = 170;
		hero().y = 280;
		tap(FIRE);
		until(0xA000);
		// While in an 0xA000 state, the key for a shot due on the next frame is pressed; by the
		// end each side's dodge count reads 3.
		while ((GameCanvas.state & 0xf000) == 0xA000) {
			if (startsAt(LEFT_HITS, game.stepCounter + 1)) {
				press(42);
			} else if (startsAt(RIGHT_HITS, game.stepCounter + 1)) {
				press(35);
			}
			step();
		}
		assertEquals(3, game.leftCount);
		assertEquals(3, game.rightCount);
		assertEquals(view.labels[4], lastDialog());
		assertEquals(0x6100, GameCanvas.state);
		assertEquals(2, game.screenMode);
	}

	@Test
	public void gunStageWithoutDodgingIsLost() throws Exception {
		hero().x = 170;
		hero().y = 280;
		tap(FIRE);
		// A reference to the area's actor 3 is kept, and after the stage index 3 must again hold
		// an actor with the same x and action.
		Actor host = view.actors[3];
		until(0xA000);
		until(0x1000);
		assertEquals(0, game.leftCount);
		assertEquals(1, game.gunIndex);
		assertEquals("the area's own actors are back", host.x, view.actors[3].x);
		assertEquals(host.action, view.actors[3].action);
	}

	@Test
	public void endingScrollsBackToTheTitle() throws Exception {
		// Area 20 at (150, 70) with counter 86 set to 1: UP starts the ending, whose scrolling
		// text later returns to the title at 0x3100.
		goTo(20, 150, 70);
		view.taskCounters[86] = 1;
		tap(UP);
		until(0x6000);
		assertEquals("The guardian falls.", view.textLines[0]);
		until(0x3100);
	}

	/** Runs the game's own loop as Main starts it, while another screen takes the display and leaves. */
	@Test
	public void hidingStopsMusicAndShowingOpensThePauseMenuThatBackCloses() throws Exception {
		// This test runs GameCanvas's own run loop on a daemon thread, so hiding and showing the
		// canvas come from the emulator display rather than from step.
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		Thread loop = new Thread(game);
		loop.setDaemon(true);
		GameCanvas.running = true;
		loop.start();
		try {
			// A blank Form takes over the display and hides the canvas; the loop must then set
			// paused and turn the music off within 100 waits of 20 ms.
			display.setCurrent(new Form(""));
			for (int i = 0; !game.paused; i++) {
				assertTrue("not hidden", i < 100);
				Thread.sleep(20);
			}
			assertEquals(1, game.musicOff);
			// long enough for the JIT to compile the paused loop, where a plain read of paused froze it
			Thread.sleep(1000);
			// Showing the canvas again must end the pause, open the pause menu 0x1010 and turn the
			// music back on.
			display.setCurrent(game);
			for (int i = 0; GameCanvas.state != 0x1010; i++) {
				assertTrue("no pause menu", i < 100);
				Thread.sleep(20);
			}
			assertEquals(0, game.musicOff);
			assertNotNull(view.music);
			// The running loop handles BACK here, which is why the test polls the state instead of
			// calling step.
			press(BACK);
			for (int i = 0; GameCanvas.state != 0x1000; i++) {
				assertTrue("the key is not handled", i < 100);
				Thread.sleep(20);
			}
		} finally {
			// The loop is stopped no matter how the test ends, so later tests run their frames
			// alone; join waits up to 1 s.
			GameCanvas.running = false;
			loop.join(1000);
		}
	}

	@Test
	public void theWellLeadsToTheShrineAndBack() throws Exception {
		// (150, 40) in area 11 is beside the well, and FIRE there leads to area 25 at y 70.
		goTo(11, 150, 40);
		tap(FIRE);
		assertEquals(25, view.areaIndex);
		assertEquals(70, hero().y);
		// Walking down out of area 25 from x 88 returns to area 11 at the x given in transition 2.
		hero().x = 88;
		walkOut(DOWN);
		assertEquals(11, view.areaIndex);
		assertEquals(view.transitions[2][1], hero().x);
	}
}
