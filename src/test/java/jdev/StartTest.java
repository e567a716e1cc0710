/*
 * Covers two start paths. A second start in the same JVM reads the volume and the sms store
 * written after the first. A missing image still lets the loading screen clear.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the sound prompt, the stored volume and the "sms" store read at start. */
public class StartTest {

	@Test
	public void soundPromptAnswersAndStoresComeBack() throws Exception {
		Phone first = Phone.start();
		first.canvas.volumeLevel = 2;
		assertTrue(first.game().saveSettings());
		RecordStore sms = RecordStore.openRecordStore("sms", true);
		// The asserts below show the record's first byte dropped and the other three read as the
		// shared flags.
		sms.addRecord(new byte[] { 3, 7, 8, 9 }, 0, 4);
		sms.closeRecordStore();

		Phone phone = Phone.start();
		phone.until("the sms store read", 2000, () -> MainCanvas.sharedFlags.length == 3);
		assertArrayEquals(new byte[] { 7, 8, 9 }, MainCanvas.sharedFlags);
		// Soft right answers the sound prompt with sound off.
		phone.keyUntil(SOFT_RIGHT, "the main menu", () -> phone.state() == 4);
		assertFalse(phone.game().soundOn);
		assertEquals(2, phone.canvas.volumeLevel);
	}

	@Test
	public void anImageThatFailsToLoadLeavesNoLoadingScreen() throws Exception {
		File dir = new File(CatMID.class.getResource("/0.png").toURI()).getParentFile();
		// The image with the highest number is renamed away, and renamed back in finally so that
		// later tests find it.
		int last = dir.list((d, name) -> name.matches("\\d+\\.png")).length - 1;
		File image = new File(dir, last + ".png"), hidden = new File(dir, last + ".hidden");
		assertTrue(image.renameTo(hidden));
		try {
			Phone phone = Phone.menu();
			phone.until("the loading screen to go", 2000, () -> num(phone.canvas, "loadProgress") <= 0);
		} finally {
			assertTrue(hidden.renameTo(image));
		}
	}
}
