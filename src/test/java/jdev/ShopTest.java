/*
 * Gives the game 200 money, starts story mode at stage 12 and reads up to the shop. It then buys
 * through three tabs, checking the money and the toast kind after each press. It leaves the shop
 * back into the script and accepts the save prompt. A fresh GameScreen loads that save to check
 * it, and the bonuses the purchases set for the next rhythm stage are checked last.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 8 and 6: the shop's purchase rules, its return to the script, the /cl save prompt, and the
 * bonuses that devices and ornaments give the next rhythm stage.
 */
public class ShopTest {

	private Phone phone;
	private GameScreen game;

	/**
	 * Presses fire on the item under the cursor, waits for that toast kind to show and then close,
	 * and checks the money left; toast 1 comes with a purchase here.
	 */
	private void buy(int money, int toast) {
		phone.press(FIRE);
		phone.until("toast " + toast, 3000, () -> num(game, "popupKind") == toast);
		phone.until("the toast to close", 3000, () -> num(game, "popupKind") == 0);
		assertEquals(money, num(game, "money"));
	}

	/**
	 * Repeats the key until the field reads the value, as a press can be dropped.
	 */
	private void move(int key, String field, int value) {
		phone.keyUntil(key, field + " " + value, () -> num(game, field) == value);
	}

	private void openTab(int tab) {
		phone.until("the tab menu", 5000, () -> game.stageId == 9 && game.mode == 3);
		move(RIGHT, "shopTab", tab);
		phone.keyUntil(FIRE, "tab " + tab, () -> game.stageId == 10 && game.mode == 4);
	}

	@Test
	public void purchasesReturnToScriptSaveAndBonuses() throws Exception {
		phone = Phone.menu();
		game = phone.game();
		set(game, "money", 200);
		assertTrue(game.saveProgress(12, 0, 0));
		phone.story(0);
		phone.read("the shop", 60000, () -> game.stageId == 9 && game.mode == 3);

		openTab(0);
		buy(190, 1);
		assertEquals(1, ((int[]) get(game, "deviceLevels"))[0]);
		buy(190, 3); // the second level waits until every device was bought once
		for (int i = 1; i < 6; i++) {
			move(RIGHT, "shopCursor", i);
			// Devices 1 to 5 cost 10 each at level one, taking money from 190 down to 140.
			buy(190 - 10 * i, 1);
		}
		move(RIGHT, "shopCursor", 5);
		for (int i = 4; i >= 0; i--) {
			move(LEFT, "shopCursor", i);
		}
		// From 140, a price of 25 for the second level of device 0 leaves 115.
		buy(115, 1); // second level: 2.5 times the price
		assertEquals(2, ((int[]) get(game, "deviceLevels"))[0]);
		buy(115, 4); // top level
		phone.keyUntil(SOFT_RIGHT, "the tab menu", () -> game.stageId == 9);

		openTab(1);
		buy(95, 1);
		assertEquals(1, num(game, "ornamentChoice"));
		for (int i = 1; i < 6; i++) {
			move(RIGHT, "shopCursor", i);
		}
		buy(95, 2); // not enough money
		phone.keyUntil(SOFT_RIGHT, "the tab menu", () -> game.stageId == 9);

		openTab(2);
		buy(75, 1);
		assertEquals(1, game.disks[0]);
		phone.keyUntil(SOFT_RIGHT, "the tab menu", () -> game.stageId == 9);
		move(RIGHT, "shopTab", 3);
		phone.keyUntil(FIRE, "the script again", () -> game.stageId == 12 && game.mode == 1);
		assertEquals("/dl1谢谢惠顾!", ((String[]) get(game, "commands"))[num(game, "commandIndex")]);

		phone.read("the save prompt", 60000, () -> game.saveInProgress);
		phone.keyUntil(SOFT_LEFT, "the save", () -> !game.saveInProgress || get(phone.canvas, "popupLines") != null);
		phone.read("the next rhythm stage", 30000, () -> game.stageId == 6 && game.mode == 0);
		// A second GameScreen on the same canvas reads the store back, so these values come from
		// the saved record.
		GameScreen saved = new GameScreen(phone.canvas);
		assertTrue(saved.loadProgress());
		assertEquals(6, saved.stageId);
		assertEquals(75, num(saved, "money"));
		assertEquals(1, saved.disks[0]);
		assertEquals(1, num(saved, "ornamentChoice"));

		// ornament 1 makes every bonus 52/36; devices 1..3 at level one add 10 percent
		assertEquals(15, num(game, "segmentScore"));
		// Each bonus is 52 or 36 raised by 10 percent and rounded down: 52 gives 57, and 36 gives
		// 39.
		for (int i = 1; i <= 4; i++) {
			assertEquals(57, num(game, "perfectBonus" + i));
			assertEquals(39, num(game, "okBonus" + i));
		}
		assertEquals(6, num(game, "perfectLife"));
		assertEquals(2, num(game, "okLife"));
		assertEquals(71, num(game, "specialNoteScore"));
	}
}
