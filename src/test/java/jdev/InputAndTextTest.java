/*
 * The key tests drive keyPressed, pollKey and keyReleased directly, counting polls; the text tests
 * compare wrapText output against widths built from one wide glyph, and check that layoutText
 * returns the last page's lines. All tests share the phone and canvas kept in the static fields,
 * which hidden sets once.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key repeat in pollKey, and text wrapping and paging. They run on the real canvas while it is
 * hidden, when its loop only sleeps.
 */
public class InputAndTextTest {

	private static Phone phone;
	private static MainCanvas canvas;

	@BeforeClass
	public static void hidden() throws Exception {
		phone = Phone.menu();
		canvas = phone.canvas;
		phone.hide();
		phone.until("the canvas hidden", 2000, () -> flag(canvas, "hidden"));
		pause(200);
	}

	@Test
	public void heldKeyRepeatsAfterFourPollsAndReleaseCools() {
		canvas.keyPressed(UP);
		assertEquals(UP, canvas.pollKey());
		for (int i = 0; i < 4; i++) {
			assertEquals(-1000, canvas.pollKey());
		}
		assertEquals(UP, canvas.pollKey());
		assertEquals(UP, canvas.pollKey());
		canvas.keyReleased(UP);
		assertEquals(UP, canvas.pollKey());
		assertEquals(0, canvas.pollKey());
		// a press during the cooldown repeats at once
		canvas.keyPressed(DOWN);
		assertEquals(DOWN, canvas.pollKey());
		assertEquals(DOWN, canvas.pollKey());
		canvas.keyReleased(DOWN);
		canvas.pollKey();
		assertEquals(0, canvas.pollKey());
	}

	@Test
	public void wrapBreaksAtWidthAndLineBreaks() {
		int w = canvas.font.stringWidth("音");
		// A width of three glyphs fits exactly three per line, so five wrap into three and two.
		assertArrayEquals(new String[] { "音音音", "音音" }, canvas.wrapText("音音音音音", 3 * w));
		// Empty middle lines are kept; the trailing line break adds no line.
		assertArrayEquals(new String[] { "ab", "", "cd" }, canvas.wrapText("ab\n\ncd\n", 1000));
		assertEquals(0, canvas.wrapText("", 100).length);
		// Narrower than one glyph: the first line is empty, and the glyph goes on the next.
		assertArrayEquals(new String[] { "", "音" }, canvas.wrapText("音", w - 1));
		assertArrayEquals(new String[] { "a", "b" }, MainCanvas.splitLines("a\nb"));
		assertArrayEquals(new String[] { "1", "", "x y" }, MainCanvas.splitCsv("1,,x y", ','));
	}

	@Test
	public void layoutPagesThreeLinesAndReturnsTheLast() {
		int w = canvas.font.stringWidth("音");
		int perLine = (MainCanvas.screenWidth - 10) / w;
		StringBuilder text = new StringBuilder();
		// Six full lines, then a seventh of another glyph, so with three lines a page the last
		// page holds only that line.
		for (int line = 0; line < 7; line++) {
			for (int i = 0; i < perLine; i++) {
				text.append(line < 6 ? "音" : "乐");
			}
		}
		phone.game().animTimer = 0;
		String[] last = canvas.layoutText(text.toString(), null, null, null, null);
		assertEquals(1, last.length);
		assertTrue(last[0].startsWith("乐"));
	}
}
