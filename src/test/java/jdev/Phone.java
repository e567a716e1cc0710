package jdev;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts jdev.CatMID in MicroEmulator's headless host, in this JVM, and drives it by key codes as
 * a player does. The RMS stores of a JVM live in their own folder under target/.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
			POUND = 35, KEY_2 = 50, KEY_5 = 53, KEY_8 = 56;

	final CatMID midlet;
	final MainCanvas canvas;

	private Phone(CatMID midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = (MainCanvas) field(midlet, "canvas");
	}

	/** Starts the MIDlet, keeping the stores of an earlier start in this JVM, and waits for the sound prompt. */
	static Phone start() throws Exception {
		if (System.getProperty("phone.home") == null) {
			File home = new File("target/phone-home/" + System.nanoTime()).getAbsoluteFile();
			home.mkdirs();
			System.setProperty("phone.home", home.getPath());
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.awt.headless", "true");
		}
		CatMID.instance = null;
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "--rms",
				"file", "jdev.CatMID" });
		Phone phone = new Phone(CatMID.instance);
		phone.until("the sound prompt", 10000, () -> phone.state() == 13 && phone.game() != null && phone.canvas.frame > 0);
		return phone;
	}

	/** Starts and answers the sound prompt with sound on: the main menu. */
	static Phone menu() throws Exception {
		Phone phone = start();
		phone.keyUntil(SOFT_LEFT, "the main menu", () -> phone.state() == 4);
		phone.until("the menu's loop", 2000, () -> get(phone.canvas, "currentMenu") != null);
		pause(100);
		return phone;
	}

	int state() {
		return canvas.state;
	}

	GameScreen game() {
		return (GameScreen) get(canvas, "game");
	}

	/** A press and release, then time for the game loop to take it. */
	void key(int code) {
		press(code);
		pause(200);
	}

	/**
	 * A press and release, as the host delivers them, then a wait of up to a second for the game
	 * to take it: the canvas keeps one pending key, so a second press would replace the first.
	 */
	void press(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
		// the host queues keys on its event thread: wait until it has handed them on
		CountDownLatch delivered = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(delivered::countDown);
		try {
			delivered.await(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		long end = System.currentTimeMillis() + 1000;
		while (num(canvas, "pendingKey") != 0 && System.currentTimeMillis() < end) {
			pause(2);
		}
		// and for the loop that took it to finish its turn
		int frame = canvas.frame;
		end = System.currentTimeMillis() + 300;
		while (canvas.frame == frame && System.currentTimeMillis() < end) {
			pause(2);
		}
	}

	/**
	 * Presses the key again until the condition holds: a loop that clears its input after a slow
	 * repaint can drop a press, and a player then presses once more.
	 */
	void keyUntil(int code, String what, BooleanSupplier condition) {
		for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
			press(code);
			long end = System.currentTimeMillis() + 500;
			while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
				pause(5);
			}
		}
		until(what, 1, condition);
	}

	void keys(int... codes) {
		for (int code : codes) {
			key(code);
		}
	}

	/** The keys for note types 0..3: right, left, up, down. */
	static final int[] NOTE_KEYS = { RIGHT, LEFT, UP, DOWN };

	/**
	 * Plays the running rhythm stage as a good player does until its notes are over: each arrow
	 * note at its perfect moment, 2-5-8 on the special note, fire on every slider segment.
	 */
	void playNotes() {
		playNotes(i -> true);
	}

	/** Plays the notes whose index passes the test, and lets the others pass. */
	void playNotes(java.util.function.IntPredicate hit) {
		GameScreen g = game();
		until("the stage to start", 15000, () -> g.playing);
		int done = -1;
		long lastPress = 0;
		while (state() == 101 && g.mode == 0 && g.playing && !g.rhythmEnded) {
			int i = g.noteIndex;
			int type = g.noteTypes[i];
			int x = g.noteX[i];
			if (!hit.test(i)) {
				pause(5);
				continue;
			}
			if (type < 4 && i != done && Math.abs(x) <= g.speed) {
				press(NOTE_KEYS[type]);
				done = i;
				lastPress = System.currentTimeMillis();
			} else if (type == 4 && i != done && x <= 2 * g.speed && System.currentTimeMillis() - lastPress > 600) {
				typeSpecial();
				done = i;
				lastPress = System.currentTimeMillis();
			} else if (type == 5 && x + num(g, "sliderPos") * 9 <= 5) {
				press(KEY_5);
				lastPress = System.currentTimeMillis();
				pause(60);
			}
			pause(5);
		}
	}

	/** 2-5-8 typed in a row, as a special note asks. */
	void typeSpecial() {
		press(KEY_2);
		pause(30);
		press(KEY_5);
		pause(30);
		press(KEY_8);
	}

	/** Plays the running quick-play stage to a pass and takes its results: the main menu again. */
	void passStage() {
		GameScreen g = game();
		playNotes();
		until("the results", 30000, () -> g.mode == 5);
		key(FIRE);
		until("the menu after the stage", 5000, () -> state() == 4);
	}

	/** Presses 5, as a reader turning pages and taking the first choice does, until the condition holds. */
	void read(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out reading to " + what + " " + debug());
			}
			press(KEY_5);
			pause(150);
		}
	}

	/** What a timed-out wait reports: the game's state, and the game threads' stacks on stderr. */
	String debug() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() != Thread.currentThread() && java.util.Arrays.toString(e.getValue()).contains("jdev.")) {
				System.err.println(e.getKey().getName() + ": " + java.util.Arrays.toString(e.getValue()));
			}
		}
		GameScreen g = game();
		return g == null ? "" : "state " + state() + " stage " + g.stageId + " mode " + g.mode + " command "
				+ get(g, "commandIndex") + " lane " + get(g, "lane") + " slideX " + get(g, "slideX") + " life "
				+ get(g, "life") + " saving " + g.saveInProgress + " popup " + (get(canvas, "popupLines") != null);
	}

	/** Story mode from the main menu: entry 0 continues from the save, entry 1 starts a new game. */
	void story(int entry) {
		choose(1);
		until("the story menu", 2000, () -> state() == 6);
		choose(entry);
	}

	/** Another screen comes over the game, as a call would, then the game comes back. */
	void hide() {
		Display.getDisplay(midlet).setCurrent(new Form("call"));
	}

	void show() {
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	/** True once the MIDlet has ended. */
	boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Chooses entry n of the menu the cursor is on, from its first entry. */
	void choose(int n) {
		for (int i = 1; i <= n; i++) {
			int entry = i;
			keyUntil(DOWN, "the cursor on entry " + entry,
					() -> num(canvas, "cursor") == entry && num(canvas, "blinkPhase") == 3);
			pause(100);
		}
		key(FIRE);
	}

	void until(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " " + debug());
			}
			pause(5);
		}
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The value of a field of the game's own objects. */
	static Object get(Object target, String name) {
		try {
			return field(target, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static boolean flag(Object target, String name) {
		return (Boolean) get(target, name);
	}

	static void set(Object target, String name, Object value) {
		try {
			Field f = declared(target.getClass(), name);
			f.set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Object field(Object target, String name) throws Exception {
		return declared(target.getClass(), name).get(target);
	}

	private static Field declared(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}
}
