package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

/** Job 5: a script stage runs its commands one a line, up to the rhythm stage that its /ed names. */
public class ScriptTest {

	@Test
	public void firstChapterRunsToItsRhythmStage() throws Exception {
		Phone phone = Phone.menu();
		GameScreen game = phone.game();
		assertTrue(game.saveProgress(11, 0, 0));
		phone.story(0);
		Set<String> seen = ConcurrentHashMap.newKeySet();
		Thread watcher = new Thread(() -> {
			while (game.stageId != 1) {
				if (num(game, "bannerTimer") > 0) {
					seen.add("/bg " + num(game, "bannerIndex"));
				}
				if (num(game, "wipeProgress") > 0) {
					seen.add("/bk effect " + num(game, "pageEffect"));
				}
				if (num(game, "fadeColor") == 0) {
					seen.add("/sk");
				}
				seen.add("/ic " + get(game, "topName") + " " + get(game, "bottomName"));
				if (!flag(phone.canvas, "notTyping")) {
					seen.add("typed");
				}
				if (get(phone.canvas, "extraItems") != null) {
					seen.add("/if");
				}
				pause(2);
			}
		});
		watcher.start();
		phone.read("the chapter's rhythm stage", 120000, () -> game.stageId == 1);
		watcher.join();
		assertTrue(seen.toString(), seen.containsAll(Set.of("/bg 1", "/bk effect 1", "/bk effect 2", "/sk",
				"/ic 小猫 老鼠", "/ic 小猫 小狗", "typed", "/if")));
		// the first option ran /tr1, so /ck1 took /go01, whose branch went on with /go03
		assertTrue(((boolean[]) get(game, "choices"))[1]);
		assertEquals(3, game.chapterId);
		assertEquals(2, num(game, "pageType"));
		assertEquals(8356831, num(game, "fadeColor"));
		assertEquals(16711680, game.textColor);
		phone.until("the rhythm stage", 10000, () -> game.mode == 0 && phone.state() == 101);
		assertEquals(12, num(game, "successStage"));
	}
}
