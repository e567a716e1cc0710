/*
 * Checks the disk player against saved disk ownership: progress is saved with disk 0 owned and the
 * field is then cleared, so finding it owned again shows the player reloads the save. FIRE plays
 * owned disk 0 on player slot 16 while the text scroll falls, FIRE again stops it, and a locked
 * cell does not play.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 9: the disk player plays owned disks' tracks and stages. */
public class DiskPlayerTest {

	@Test
	public void ownedDiskPlaysTrackAndStage() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		game.disks[0] = 1;
		assertTrue(game.saveProgress(11, 0, 0));
		game.disks[0] = 0;

		phone.choose(2);
		phone.until("the disk player", 3000, () -> phone.state() == 7);
		assertEquals(1, game.disks[0]);
		assertEquals(0, game.disks[3]);
		Player[] players = (Player[]) get(phone.canvas, "players");
		phone.key(FIRE);
		phone.until("the first disk's track", 3000, () -> players[16] != null && players[16].getState() == Player.STARTED);
		int scroll = num(phone.canvas, "textScroll");
		pause(300);
		assertTrue(num(phone.canvas, "textScroll") < scroll);
		phone.key(FIRE);
		phone.until("the track to stop", 3000, () -> players[16] == null && num(phone.canvas, "animFrame") == 0);

		phone.keyUntil(DOWN, "the locked cell below", () -> num(phone.canvas, "selectedCell") == 3);
		phone.key(FIRE);
		assertFalse(flag(phone.canvas, "diskPlaying"));
		phone.key(SOFT_RIGHT);
		phone.until("the menu", 3000, () -> phone.state() == 4);

		phone.choose(2);
		phone.until("the disk player again", 3000, () -> phone.state() == 7);
		phone.key(SOFT_LEFT);
		// SOFT_LEFT in the player starts the disk's stage, stage 0, in mode 0.
		phone.until("the disk's stage", 5000, () -> phone.state() == 101 && game.mode == 0);
		assertEquals(0, game.stageId);
	}
}
