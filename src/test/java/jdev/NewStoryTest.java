package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: a new story runs the opening, the tutorial's lanes and rhythm part, and reaches the script. */
public class NewStoryTest {

	@Test
	public void openingTutorialAndFirstChapter() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		phone.story(1);
		phone.until("the opening", 5000, () -> phone.state() == 101 && game.stageId == 24 && game.mode == 8);
		phone.until("the opening's second set", 10000, () -> num(game, "endingSet") == 1);
		phone.key(POUND);
		phone.until("the tutorial", 5000, () -> game.stageId == 23 && game.mode == 6);

		// lane 0: the right key inside the window
		phone.read("lane 0's note", 10000, () -> num(game, "dialogKind") == 0 && num(game, "slideX") < 100);
		phone.until("lane 0's window", 10000, () -> num(game, "slideX") <= 40);
		phone.press(RIGHT);
		// lane 1: fire on the slider
		phone.read("lane 1", 10000, () -> num(game, "lane") == 1 && num(game, "dialogKind") == 0
				&& num(game, "slideX") < 100);
		phone.until("lane 1's slider", 10000, () -> num(game, "slideX") <= 40);
		phone.press(FIRE);
		// lane 2: 2-5-8 typed before the note reaches the window
		phone.read("lane 2", 15000, () -> num(game, "lane") == 2 && num(game, "dialogKind") == 0
				&& num(game, "slideX") < 110);
		pause(600);
		phone.typeSpecial();
		phone.until("lane 2 to be cleared", 10000, () -> ((boolean[]) get(game, "laneDone"))[2]);
		phone.read("the rhythm part", 15000, () -> game.mode == 0);
		assertEquals(200, num(game, "life"));

		phone.playNotes();
		phone.until("the results", 30000, () -> game.mode == 5);
		phone.key(FIRE);
		phone.until("the first chapter", 10000, () -> game.stageId == 11 && game.mode == 1);
		assertEquals(101, phone.state());
	}
}
