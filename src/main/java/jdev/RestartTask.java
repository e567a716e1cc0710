package jdev;

import unnamed.AppConfig;

/**
 * Main-menu entry 6 of a registered build: hands the WAP address that AppConfig read to the device,
 * and ends the MIDlet, music first, when the device has to close it to open the address.
 */
final class RestartTask implements Runnable {

	private final MainCanvas canvas;

	RestartTask(MainCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		try {
			if (CatMID.instance.platformRequest(AppConfig.getWapUrl())) {
				canvas.stopAllSounds();
				CatMID.quit();
			}
		} catch (Exception e) {
		}
	}
}
