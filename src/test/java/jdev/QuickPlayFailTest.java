package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: in quick play every missed note costs life, and at none left the stage fades out to the menu. */
public class QuickPlayFailTest {

	@Test
	public void missedNotesFailWithoutPay() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		phone.choose(0);
		phone.until("the fade", 40000, () -> flag(game, "flashing"));
		assertTrue(num(game, "life") <= 0);
		assertEquals(0, num(game, "score"));
		assertFalse(flag(game, "failAnim"));
		phone.until("the menu", 10000, () -> phone.state() == 4);
		assertEquals(0, num(game, "money"));
	}
}
