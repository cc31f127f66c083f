/*
 * Drives battles frame by frame through the harness and checks their results against fixed dice.
 * The dice are fixed by replacing GameView.random: rolls makes every nextInt return one value, and
 * group hands out a listed prefix before falling back to a seeded sequence. encounter puts the
 * hero in area 11 with the encounter countdown at 2, then walks until the battle state 0x2000 is
 * reached and the camera has stopped panning. attack and keep run frames until one attack or the
 * whole battle has played out, with caps so that a battle that never ends fails instead of
 * hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Random and fixed battles: hits, damage, magic, rewards, level-ups, defeat. */
public class BattleTest extends GameHarness {
	@Before
	public void start() throws Exception {
		// Clearing the list first means lastDialog and contains see only text from this test;
		// newGame then resets the hero, money and tools.
		dialogs.clear();
		newGame();
	}

	/** Every roll randomInt(bound) gives value % bound. */
	static void rolls(final int value) {
		// Only nextInt() is overridden, so every other Random method still draws from the normal
		// sequence.
		GameView.random = new Random() {
			public int nextInt() {
				return value;
			}
		};
	}

	/** Seeded dice that first give the group: its size less one, then each enemy's table entry. */
	static Random group(final int... first) {
		// Seed 5 makes the rolls after the listed ones the same on every run, and next counts how
		// many listed values have been handed out. For example, group(2, 1, 1, 1) gives 2, then 1
		// three times, then seeded values.
		return new Random(5) {
			int next;

			public int nextInt() {
				return next < first.length ? first[next++] : super.nextInt();
			}
		};
	}

	static void encounter(int roll) throws Exception {
		// Every roll is set to the same value, and that Random is handed to the walk below.
		rolls(roll);
		encounter(GameView.random);
	}

	/** Walks in the woods until a random encounter with these dice has opened. */
	static void encounter(Random dice) throws Exception {
		// goTo already runs one frame of the area change, so the dice are set only afterwards.
		goTo(11, 88, 104);
		GameView.random = dice;
		// A low countdown lets the two frames of walking RIGHT start the encounter, which the
		// 0x10C0 check confirms.
		game.encounterTimer = 2;
		hold(RIGHT, 2);
		assertEquals(0x10C0, GameCanvas.state);
		until(0x2000);
		// Frames continue while the camera pans, so the test only acts once the battle view has
		// settled.
		while (game.panning) {
			step();
		}
	}

	/** The hero attacks and the run ends back at home. */
	static void attack() throws Exception {
		tap(FIRE);
		// The loop waits for actor 1's aiState to drop back to 0, but stops after 100 frames so a
		// stuck attack falls through to the test's assertions.
		for (int i = 0; view.actors[1].aiState != 0 && i < 100; i++) {
			step();
		}
	}

	@Test
	public void walkingInTheWoodsMeetsRandomEnemies() throws Exception {
		encounter(99);
		assertTrue("random encounters can be fled", game.canFlee);
		assertFalse(game.reviveOnDefeat);
		assertEquals("randomInt(3) + 1 enemies", 1, game.enemyCount);
		// actors[2] is the first enemy, and its state field holds the enemy kind.
		assertEquals("table entry 99 % 4 = 3 is kind 12", 12, view.actors[2].state);
	}

	/** Keeps the key pressed, as a player does, until the battle is over. */
	static void keep(int key) throws Exception {
		// The loop runs only while the state stays 0x2000, and 3000 frames is the cap that turns
		// an endless battle into a failure.
		for (int i = 0; GameCanvas.state == 0x2000; i++) {
			assertTrue("the battle goes on", i < 3000);
			// The key is pressed again only after the previous press has been used up (keyAction
			// back at 0), which makes it act like a held key.
			if (view.keyAction == 0) {
				press(key);
			}
			step();
		}
	}

	@Test
	public void aNewHeroBeatsThreeOfEachRegularWoodsKindAndGetsAwayFromKindFourteen() throws Exception {
		// A size roll of 2 gives three enemies of one table entry; starting a new game between
		// entries lets each group meet a fresh hero.
		for (int entry = 1; entry <= 3; entry++) {
			encounter(group(2, entry, entry, entry));
			assertEquals(3, game.enemyCount);
			keep(FIRE);
			assertEquals("three of table entry " + entry + " beaten", 0, game.enemyCount);
			until(0x1000);
			newGame();
		}
		// A size roll of 0 and entry 0 give a single enemy of kind 14, and holding LEFT is used to
		// flee from it rather than fight.
		encounter(group(0, 0));
		assertEquals(14, view.actors[2].state);
		keep(LEFT);
		assertEquals("fled to the field", 0x1100, GameCanvas.state);
	}

	@Test
	public void heroHitsForAttackRollMinusArmorAndMissesBelowEvasion() throws Exception {
		encounter(99);
		// Setting hp to 100 makes the damage readable from the hp that is left.
		view.actors[2].hp = 100;
		attack();
		assertEquals("20 * (100 + 48 - 25) / 100 - 3", 79, view.actors[2].hp);
		// From here on the hit roll is 5.
		rolls(5);
		attack();
		assertEquals("a roll of 5 does not pass evasion 5", 79, view.actors[2].hp);
	}

	@Test
	public void aWonBattleGivesExpMoneyLevelsAndDrops() throws Exception {
		encounter(99);
		// 27 plus the reward of 17 makes 44, which lets the level checks below see two thresholds
		// crossed in one battle.
		hero().exp = 27;
		view.actors[2].hp = 1;
		attack();
		until(0x1000);
		assertTrue(dialogs.contains("Victory!"));
		assertTrue(dialogs.contains("EXP +17,Gold 21"));
		assertEquals("27 + 10 * 179 / 100", 44, hero().exp);
		assertEquals(121, game.money);
		assertEquals("thresholds 16 and 28 both passed", 3, hero().level);
		assertEquals(44, hero().expBase);
		assertEquals("3 + 3 twice", 72, hero().baseMaxHp);
		assertEquals(72, hero().currentHp);
		assertEquals(24, hero().baseAttack);
		assertEquals("Found: Herb 1", lastDialog());
		// The dropped herb raises the starting stack of 7 to 8.
		assertEquals(8, game.toolList[0][1]);
	}

	@Test
	public void magicDamageScalesWithMagicPowerAndResist() throws Exception {
		encounter(99);
		view.actors[2].hp = 100;
		// The mp check comes right after the tap, so the cost is already paid within that first
		// frame.
		tap(CAST);
		assertEquals(15, hero().mp);
		for (int i = 0; game.casting && i < 50; i++) {
			step();
		}
		assertEquals("30 * 110 / 100 * 100 / 100", 67, view.actors[2].hp);
	}

	@Test
	public void kindFourteenBecomesKindElevenAtThreeHundredOnItsOwnPage() throws Exception {
		// 96 % 4 = 0, the table entry that holds kind 14.
		encounter(96);
		assertEquals(14, view.actors[2].state);
		// sheets[2] is kept so it can be compared later, while page is the sheet page of this
		// enemy's own graphics, looked up through sheetIndex.
		Image other = view.sheets[2];
		int page = view.sheetIndex[view.actors[2].sheet];
		Image before = view.sheets[page];
		// At 310 hp the enemy sits just above the 300 mark named in the test, so a single hit
		// crosses it.
		view.actors[2].hp = 310;
		rolls(99);
		attack();
		assertEquals(11, view.actors[2].state);
		assertTrue(view.actors[2].hp > 900);
		assertEquals(150, view.animations[0].attack);
		assertNotSame(before, view.sheets[page]);
		assertSame("the area's NPC page keeps its image", other, view.sheets[2]);
	}

	@Test
	public void aLostRandomBattleEndsAtTheTitle() throws Exception {
		encounter(100);
		// With hero hp at 5, the enemies' hits end the battle well within the 200-frame cap.
		view.actors[1].x = 100;
		hero().currentHp = 5;
		for (int i = 0; GameCanvas.state == 0x2000 && i < 200; i++) {
			step();
		}
		// A lost random battle shows texts[52] and then goes to 0x3100, the same state toTitle
		// uses to get back to the title.
		assertEquals(view.texts[52], lastDialog());
		assertEquals(0x3100, GameCanvas.state);
	}

	@Test
	public void theGuardianIsHurtOnlyAfterTheShrineAndALossRevivesInAreaTwentyFive() throws Exception {
		// Area 20 at (100, 104) with every roll at 99: two frames of walking right open the
		// guardian's fixed battle instead of a random one.
		rolls(99);
		goTo(20, 100, 104);
		hold(RIGHT, 2);
		until(0x2000);
		assertTrue(lastDialog().startsWith("The guardian wakes"));
		assertTrue(game.reviveOnDefeat);
		while (game.panning) {
			step();
		}
		attack();
		// A new game starts with hasPartner at 1, the same value the save layout test reads.
		assertEquals("no damage while hasPartner is 1", 220, view.actors[2].hp);
		game.hasPartner = 2;
		attack();
		assertEquals("20 * 123 / 100 - 8", 204, view.actors[2].hp);
		// This repeats the losing setup, but because reviveOnDefeat is set, the loss leads to area
		// 25 with full hp instead of to the title.
		rolls(100);
		view.actors[1].x = 100;
		hero().currentHp = 5;
		until(0x1000);
		assertEquals(25, view.areaIndex);
		assertEquals(hero().maxHp, hero().currentHp);
		assertEquals(100, hero().y);
	}
}
