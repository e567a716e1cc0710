package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 7: a story rhythm stage failed by its score or by its life asks to retry: -7 the stage
 * again, -6 the chapter.
 */
public class RetryTest {

	/** Presses keys that match no note until life runs out. */
	private static void fail(Phone phone, GameScreen game) {
		phone.until("the stage to play", 15000, () -> game.playing);
		while (num(game, "life") > 0 && game.playing) {
			phone.press(game.noteTypes[game.noteIndex] == 0 ? LEFT : RIGHT);
			pause(60);
		}
		phone.until("the retry prompt", 10000, () -> game.saveInProgress && game.mode == 0);
	}

	@Test
	public void retryStageThenRestartChapter() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		assertTrue(game.saveProgress(1, 0, 0));
		phone.story(0);
		phone.until("the story's rhythm stage", 5000, () -> game.stageId == 1 && phone.state() == 101);
		// half the notes: life holds but the score stays under the goal
		phone.playNotes(i -> i % 2 == 0);
		phone.until("the retry prompt", 30000, () -> game.saveInProgress && game.mode == 0);
		assertTrue(flag(game, "failAnim"));
		assertTrue(num(game, "life") > 0);
		phone.keyUntil(SOFT_RIGHT, "the stage again", () -> !game.saveInProgress);
		assertEquals(1, game.stageId);
		assertEquals(200, num(game, "life"));
		fail(phone, game);
		assertTrue(flag(game, "flashing"));
		phone.keyUntil(SOFT_LEFT, "the chapter", () -> !game.saveInProgress);
		// the chapter's title, its only /bg, shows while the script stands on its second command
		phone.until("the chapter's title", 5000,
				() -> game.stageId == 11 && game.mode == 1 && get(game, "banner") != null);
		assertEquals(1, num(game, "commandIndex"));
	}
}
