package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: quick play missed to the end of the song fails and returns to the menu unpaid. */
public class QuickPlayFailTest {

	@Test
	public void missedNotesFailWithoutPay() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		phone.choose(0);
		phone.until("the stage to end", 40000, () -> flag(game, "failAnim"));
		assertTrue(num(game, "life") < 200);
		assertEquals(0, num(game, "score"));
		phone.until("the menu", 10000, () -> phone.state() == 4);
		assertEquals(0, num(game, "money"));
	}
}
