package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import jdev.MainCanvas;

/** Without /channel, AppConfig fails as its comment says and the build stays unregistered. */
public class AppConfigTest {

	@Test
	public void noChannelLeavesTheBuildUnregistered() {
		assertFalse(AppConfig.load());
		assertFalse(MainCanvas.registered);
	}
}
