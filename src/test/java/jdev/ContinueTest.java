package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 6: without a save, continue says so and starts a new game; the story pause menu saves, and
 * after a restart continue resumes at the saved command.
 */
public class ContinueTest {

	@Test
	public void noSaveThenPauseMenuSaveAndResume() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		phone.story(0);
		phone.until("the no-save hint", 5000, () -> get(phone.canvas, "popupLines") != null);
		phone.read("a new game", 5000, () -> game.stageId == 24 && game.mode == 8);
		phone.key(POUND);
		phone.until("the tutorial", 5000, () -> game.stageId == 23 && game.mode == 6);

		phone.keyUntil(SOFT_LEFT, "the pause menu", () -> phone.state() == 111 && get(phone.canvas, "currentMenu") != null);
		phone.choose(3);
		phone.until("the main menu", 5000, () -> phone.state() == 4 && get(phone.canvas, "currentMenu") != null);
		pause(100);
		assertTrue(game.saveProgress(11, 0, 0));
		phone.story(0);
		// the first dialog after the chapter banner and the page turn
		phone.until("the first dialog", 30000, () -> get(phone.canvas, "popupLines") != null);
		phone.keyUntil(SOFT_LEFT, "the story pause menu", () -> phone.state() == 111
				&& get(phone.canvas, "currentMenu") != null);
		assertEquals(5, ((String[]) get(phone.canvas, "currentMenu")).length);
		phone.choose(1);
		phone.read("the pause menu after saving", 10000, () -> phone.state() == 111
				&& get(phone.canvas, "currentMenu") != null);
		phone.key(FIRE);
		phone.until("the story again", 5000, () -> phone.state() == 101);
		GameScreen saved = new GameScreen(phone.canvas);
		assertTrue(saved.loadProgress());
		assertEquals(11, saved.stageId);
		// the command of the last page turn: /bk11 on line 2
		assertEquals(2, num(saved, "beginCommand"));
		assertEquals(0, num(saved, "beginIndex"));

		Phone again = Phone.menu();
		GameScreen resumed = again.game();
		again.story(0);
		again.until("the saved chapter", 5000, () -> resumed.stageId == 11 && resumed.mode == 1);
		again.until("the page turn", 5000, () -> num(resumed, "wipeProgress") > 0);
		assertEquals(0, num(resumed, "bannerTimer"));
		assertEquals(2, num(resumed, "commandIndex"));
	}
}
