/*
 * Walks the settings menu: it toggles sound twice, visits help, then sets the volume and leaves
 * once by saving and once by cancelling. Finally it reloads the stored settings to show which
 * level was kept.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: sound toggle, help and volume, saved and restored. */
public class SettingsTest {

	@Test
	public void soundHelpAndVolume() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		phone.choose(3);
		phone.until("settings", 2000, () -> phone.state() == 5);
		phone.key(FIRE);
		assertFalse(game.soundOn);
		phone.key(FIRE);
		assertTrue(game.soundOn);

		phone.choose(1);
		phone.until("help", 2000, () -> phone.state() == 3);
		phone.keys(DOWN, DOWN);
		assertEquals(2, num(phone.canvas, "cursor"));
		phone.key(SOFT_RIGHT);
		phone.until("settings again", 2000, () -> phone.state() == 5);

		phone.choose(2);
		phone.until("volume", 2000, () -> phone.state() == 11);
		phone.keys(RIGHT, LEFT, LEFT, LEFT);
		assertEquals(2, phone.canvas.volumeLevel);
		phone.keys(LEFT, LEFT, LEFT, LEFT);
		assertEquals(0, phone.canvas.volumeLevel);
		// Soft left leaves the volume screen keeping 0, which the cancelled visit below falls back
		// to.
		phone.key(SOFT_LEFT);
		phone.until("settings after saving", 2000, () -> phone.state() == 5);

		phone.choose(2);
		phone.until("volume again", 2000, () -> phone.state() == 11);
		phone.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals(5, phone.canvas.volumeLevel);
		phone.key(SOFT_RIGHT);
		phone.until("settings after cancelling", 2000, () -> phone.state() == 5);
		// Cancelling drops the 5 just set and keeps the 0 saved before.
		assertEquals(0, phone.canvas.volumeLevel);

		// Setting 4 in memory and then reloading gives 0 again, so the level comes back from the
		// store.
		phone.canvas.volumeLevel = 4;
		assertTrue(game.loadSettings());
		assertEquals(0, phone.canvas.volumeLevel);
	}
}
