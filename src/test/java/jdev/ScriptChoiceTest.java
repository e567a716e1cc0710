package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The script's second choice: /fs clears the flag, so /ck takes its other line, /go02. */
public class ScriptChoiceTest {

	@Test
	public void secondOptionTakesTheOtherBranch() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		assertTrue(game.saveProgress(11, 0, 0));
		phone.story(0);
		phone.read("the choice", 90000, () -> get(phone.canvas, "extraItems") != null);
		phone.keyUntil(DOWN, "the second option", () -> num(phone.canvas, "extraSelected") == 1);
		// a row for each option below the three text rows and the buttons' row
		int row = phone.canvas.lineHeight;
		assertEquals(3 * row + row + 8 + 2 * row, num(phone.canvas, "panelHeight"));
		phone.key(FIRE);
		phone.read("the chapter's rhythm stage", 90000, () -> game.stageId == 1);
		assertFalse(((boolean[]) get(game, "choices"))[1]);
		assertEquals(2, game.chapterId);
		assertEquals(3, num(game, "pageType"));
		assertEquals(3093645, num(game, "fadeColor"));
	}
}
