package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 14 and 6: the last chapter, continued at its saved label, ends in the credits and the menu. */
public class CreditsTest {

	@Test
	public void lastChapterFromLabelThroughCredits() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		assertTrue(game.saveProgress(13, 1, 0));
		phone.story(0);
		phone.until("the last chapter", 5000, () -> game.stageId == 13 && game.mode == 1);
		// label 1's /ln line is line 2, so the script starts on line 3
		phone.until("its first command", 5000, () -> num(game, "commandIndex") >= 3);
		assertEquals(1, game.chapterId);
		phone.read("the credits", 60000, () -> game.stageId == 22);
		phone.until("the credits' typed lines", 30000, () -> num(game, "price1") == 2);
		phone.until("the names scrolled", 40000, () -> num(game, "price2") == 2);
		phone.until("the last page", 30000, () -> num(game, "pageType") == 1);
		phone.read("the menu", 5000, () -> phone.state() == 4);
	}
}
