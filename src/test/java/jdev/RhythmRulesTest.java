/*
 * Plays story stage 0 by hand, waiting for each note to reach a chosen x before pressing, and
 * checks score, life and combo after each press. Fields are set by reflection so that the combo
 * cap and the life clamp come within reach of one note.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.function.IntPredicate;

import org.junit.Test;

/**
 * The rules of a rhythm stage: perfect and ok windows with their bonuses, misses, the combo and
 * its cap, slider segments, the 2-5-8 special note and the life clamp. Stage 0's chart: right,
 * left, up, down, a slider, right, the special note, left.
 */
public class RhythmRulesTest {

	private Phone phone;
	private GameScreen game;

	/**
	 * Waits up to twenty seconds until the given note is the current one and its x passes the
	 * test.
	 */
	private void at(int note, String what, IntPredicate x) {
		phone.until(what, 20000, () -> game.noteIndex == note && x.test(game.noteX[note]));
	}

	@Test
	public void hitsMissesComboSliderSpecialAndLife() throws Exception {
		phone = Phone.menu();
		game = phone.game();
		assertTrue(game.saveProgress(0, 0, 0));
		phone.story(0);
		phone.until("stage 0", 15000, () -> game.stageId == 0 && game.playing);
		int speed = game.speed;

		phone.press(DOWN); // no note near: a miss
		assertEquals(190, num(game, "life"));

		at(0, "the first note's perfect moment", x -> Math.abs(x) <= speed);
		phone.press(RIGHT);
		assertEquals(50, num(game, "score"));
		assertEquals(195, num(game, "life"));
		assertEquals(16, game.noteTypes[0]);

		// An ok hit, with x above speed but within twice speed, adds 35 score where a perfect one
		// added 50, and 1 life where it added 5.
		at(1, "the second note's ok moment", x -> x > speed && x <= 2 * speed);
		phone.press(LEFT);
		assertEquals(85, num(game, "score"));
		assertEquals(196, num(game, "life"));
		assertEquals(13, game.noteTypes[1]);
		assertEquals(2, num(game, "combo"));

		// Note 2 goes unpressed: by the time note 3 is current, life has dropped by 10, from 196
		// to 186, and the combo is back to 0.
		at(3, "the third note to pass", x -> x <= 2 * speed);
		assertEquals(186, num(game, "life"));
		assertEquals(0, num(game, "combo"));
		at(3, "the fourth note", x -> Math.abs(x) <= speed);
		phone.press(DOWN);
		assertEquals(135, num(game, "score"));

		// Key 5 is pressed only while x plus nine per slider position is 5 or less, the same rule
		// playNotes uses.
		at(4, "the slider", x -> x <= 5);
		while (game.noteIndex == 4) {
			if (game.noteX[4] + num(game, "sliderPos") * 9 <= 5) {
				phone.press(KEY_5);
			}
			pause(5);
		}
		// The test takes maxCombo as the count of segments taken, each worth 5 score.
		int segments = num(game, "maxCombo");
		assertTrue(segments >= 3);
		assertEquals(135 + 5 * segments, num(game, "score"));

		set(game, "combo", 98);
		// With the combo set to 98, this hit makes 99, and the special note after it leaves the
		// combo at 99.
		at(5, "the note after the slider", x -> Math.abs(x) <= speed);
		phone.press(RIGHT);
		assertEquals(99, num(game, "combo"));
		int score = num(game, "score");

		at(6, "the special note", x -> x <= 2 * speed);
		phone.typeSpecial();
		phone.until("the special note taken", 2000, () -> game.noteTypes[6] == 20);
		assertEquals(score + 100, num(game, "score"));
		assertEquals(99, num(game, "combo"));
		assertEquals(99, num(game, "bestCombo"));

		set(game, "life", 198);
		// Life set to 198 plus a perfect hit's 5 would be 203; the assert shows it held at 200.
		at(7, "the last left note", x -> Math.abs(x) <= speed);
		phone.press(LEFT);
		assertEquals(200, num(game, "life"));
	}
}
