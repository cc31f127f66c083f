/*
 * Checks the title screen and what each of its entries opens, on the MIDlet that the harness
 * booted once. Tests return to the title with toTitle and set menuRow directly before pressing
 * FIRE. Name order puts the a_ test first, while bootMillis still describes the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the title menu and the screens it opens; exiting ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameHarness {
	@Test
	public void a_startShowsThreeLogosThenTheTitle() throws Exception {
		// bootMillis runs until the first 0x3000 title state, and 3 x 1100 ms = 3300.
		assertTrue("three logos of 1.1 s", bootMillis >= 3300);
		for (int i = 1; i <= 3; i++) {
			assertNotNull(view.imageStore.load("Logo" + i));
		}
		toTitle();
		assertEquals("Status", view.texts[0]);
		assertNotNull(view.sheets[0]);
		// actor 0's frameData must change within a single step.
		int frame = view.actors[0].frameData;
		step();
		assertTrue("the title animation runs", view.actors[0].frameData != frame);
	}

	@Test
	public void b_leftAndRightWrapThroughTheSixEntries() throws Exception {
		toTitle();
		// LEFT wraps from row 0 to row 5, and two RIGHTs from 5 give 0 and then 1.
		tap(LEFT);
		assertEquals(5, game.menuRow);
		tap(RIGHT);
		tap(RIGHT);
		assertEquals(1, game.menuRow);
		// The states opened by rows 0 to 4; row 5, exit, is left to the z_ test.
		int[] opens = { 0x9100, 0x3000, 0x5100, 0x6100, 0x7100 };
		for (int row = 0; row < 5; row++) {
			toTitle();
			game.menuRow = (byte) row;
			tap(FIRE);
			assertEquals("entry " + row, opens[row], GameCanvas.state);
		}
	}

	@Test
	public void c_helpPagesUpAndDown() throws Exception {
		toTitle();
		game.menuRow = 2;
		tap(FIRE);
		until(0x5000);
		assertTrue(game.helpPageCount >= 1);
		tap(DOWN);
		assertEquals(1, game.helpPage);
		// Five more DOWNs stop at helpPageCount, so the last page can be reached but not passed.
		for (int i = 0; i < 5; i++) {
			tap(DOWN);
		}
		assertEquals(game.helpPageCount, game.helpPage);
		tap(UP);
		assertEquals(game.helpPageCount - 1, game.helpPage);
		tap(BACK);
		assertEquals(0x3100, GameCanvas.state);
	}

	@Test
	public void d_aboutScrollsAndReturns() throws Exception {
		toTitle();
		game.menuRow = 3;
		tap(FIRE);
		until(0x6000);
		assertEquals("A small role-playing game", view.textLines[0]);
		// The credits move up one pixel per frame.
		int y = game.creditsY[0];
		steps(3);
		assertEquals(y - 3, game.creditsY[0]);
		tap(FIRE);
		assertEquals(0x3100, GameCanvas.state);
	}

	@Test
	public void e_musicSettingTurnsMusicOffAndOn() throws Exception {
		toTitle();
		game.menuRow = 4;
		tap(FIRE);
		until(0x7000);
		// The second row of the music setting turns music off, and the first turns it back on.
		tap(DOWN);
		tap(FIRE);
		assertEquals(1, game.musicOff);
		until(0x3000);
		game.menuRow = 4;
		tap(FIRE);
		until(0x7000);
		tap(UP);
		tap(FIRE);
		assertEquals(0, game.musicOff);
		// a track whose start fails (here a released one) must not keep the next from playing
		MusicPlayer failed = new MusicPlayer(2, -1);
		failed.release();
		failed.play(true);
		assertFalse(MusicPlayer.playing);
	}

	@Test
	public void f_inGameQuitAsksThenGoesToTheTitle() throws Exception {
		newGame();
		tap(MENU);
		game.panel = 2;
		// Cursor 4 is quit; in the 0x8000 question, RIGHT selects No and LEFT selects Yes.
		game.cursor = 4;
		tap(FIRE);
		until(0x8000);
		tap(RIGHT);
		tap(FIRE);
		assertEquals("No resumes", 0x1010, GameCanvas.state);
		game.panel = 2;
		game.cursor = 4;
		tap(FIRE);
		until(0x8000);
		tap(LEFT);
		tap(FIRE);
		assertEquals(0x3100, GameCanvas.state);
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		toTitle();
		// running is set to true only so the test can see the exit entry clear it.
		GameCanvas.running = true;
		game.menuRow = 5;
		tap(FIRE);
		assertTrue(game.exitRequested);
		assertFalse(GameCanvas.running);
	}
}
