package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2, 11 and 12: the main menu, about and exit. */
public class MenuTest {

	@Test
	public void cursorWrapsAboutReturnsAndExitEnds() throws Exception {
		Phone phone = Phone.menu();
		assertTrue(phone.game().soundOn);
		// unregistered, so the registered build's last entry is left out
		assertEquals(6, ((String[]) get(phone.canvas, "currentMenu")).length);
		phone.keys(DOWN, DOWN);
		assertEquals(2, num(phone.canvas, "cursor"));
		phone.keys(UP, UP, UP);
		assertEquals(5, num(phone.canvas, "cursor"));
		phone.key(KEY_8);
		assertEquals(0, num(phone.canvas, "cursor"));

		phone.choose(4);
		phone.until("about", 2000, () -> phone.state() == 2);
		phone.key(SOFT_RIGHT);
		phone.until("the menu again", 2000, () -> phone.state() == 4);

		phone.choose(5);
		phone.until("the MIDlet to end", 3000, phone::ended);
	}
}
