package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 3: the rhythm stage's pause menu: continue where the music was, sound, help, main menu. A
 * stage continued with the sound off still ends at its music's end, and the next stage's music
 * goes on after the jingle of the one before.
 */
public class PauseMenuTest {

	private static void open(Phone phone) {
		phone.keyUntil(SOFT_LEFT, "the pause menu", () -> phone.state() == 111
				&& get(phone.canvas, "currentMenu") != null);
	}

	private static void toggleSound(Phone phone) {
		open(phone);
		phone.choose(1);
		phone.until("the pause menu again", 2000, () -> get(phone.canvas, "currentMenu") != null);
	}

	@Test
	public void continueSoundHelpAndLeave() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		phone.choose(0);
		phone.until("the music", 15000, () -> game.playing && game.music.player.getMediaTime() > 1500000);
		toggleSound(phone);
		assertFalse(game.soundOn);
		phone.key(FIRE);
		phone.passStage();

		phone.choose(0);
		phone.until("the next stage's music", 15000, () -> game.playing && game.music.player.getMediaTime() > 1500000);
		toggleSound(phone);
		assertTrue(game.soundOn);
		assertEquals(4, ((String[]) get(phone.canvas, "currentMenu")).length);
		long paused = game.music.player.getMediaTime();
		pause(400);
		assertEquals(paused, game.music.player.getMediaTime());
		phone.key(FIRE);
		phone.until("the stage", 2000, () -> phone.state() == 101);
		phone.until("the music to go on", 2000, () -> game.music.player.getMediaTime() > paused + 100000);
		assertTrue(game.music.player.getMediaTime() < paused + 1500000);

		open(phone);
		phone.choose(2);
		phone.until("help", 2000, () -> phone.state() == 3);
		phone.key(DOWN);
		assertEquals(1, num(phone.canvas, "cursor"));
		phone.key(SOFT_RIGHT);
		phone.until("the pause menu after help", 2000, () -> phone.state() == 111
				&& get(phone.canvas, "currentMenu") != null);
		phone.choose(3);
		phone.until("the main menu", 5000, () -> phone.state() == 4);
		assertNull(game.music);
	}
}
