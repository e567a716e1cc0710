package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 13: hiding the canvas shows "press 5", and 5 resumes where it was, music included, in a
 * stage entered after another ended with its jingle.
 */
public class InterruptTest {

	@Test
	public void pressFiveResumesMenuAndStage() throws Exception {
		Phone phone = Phone.menu();
		phone.hide();
		phone.until("press 5", 2000, () -> phone.state() == 12);
		phone.show();
		phone.key(FIRE);
		assertEquals(12, phone.state());
		phone.key(KEY_5);
		phone.until("the menu", 2000, () -> phone.state() == 4);

		// a stage that ends with its jingle, then the stage whose music 5 resumes
		phone.choose(0);
		GameScreen game = phone.game();
		phone.passStage();
		phone.choose(0);
		phone.until("the music", 15000, () -> game.playing && game.music.player.getMediaTime() > 2000000);
		phone.hide();
		phone.until("press 5 over the stage", 2000, () -> phone.state() == 12);
		long stopped = game.music.player.getMediaTime();
		pause(500);
		assertEquals(stopped, game.music.player.getMediaTime());
		phone.show();
		phone.key(KEY_5);
		phone.until("the stage", 2000, () -> phone.state() == 101);
		phone.until("the music to go on", 2000, () -> game.music.player.getMediaTime() > stopped + 200000);
		assertTrue(game.music.player.getMediaTime() < stopped + 2000000);
	}
}
