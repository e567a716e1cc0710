/*
 * Drives quick play from the main menu through one stage played note by note. It then checks that
 * the score beats the goal, that the pay is credited, the best combo and the way back to the menu.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 3: quick play to a pass, with the results screen, the pay and the way back. */
public class QuickPlayTest {

	@Test
	public void passPaysAndReturnsToMenu() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		phone.choose(0);
		phone.until("a stage", 5000, () -> phone.state() == 101);
		assertTrue(Arrays.asList(0, 2, 3, 4, 5).contains(game.stageId));
		phone.playNotes();
		phone.until("the results", 30000, () -> game.mode == 5);
		int score = num(game, "score");
		assertTrue(score > num(game, "scoreGoal"));
		// Pay is the score's percent of price1, capped at 100, times price2: a score of 450
		// against a price1 of 500 gives 90 percent.
		int percent = Math.min(100, score * 100 / num(game, "price1"));
		int pay = percent * num(game, "price2");
		phone.until("the pay", 2000, () -> num(game, "money") == pay);
		assertTrue(num(game, "bestCombo") >= 3);
		phone.key(FIRE);
		phone.until("the menu", 5000, () -> phone.state() == 4);
	}
}
