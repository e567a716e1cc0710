/*
 * Runs a full-screen game front end: it reads a packed resource file into lookup tables, keeps a
 * reference-counted image cache, draws sprites, framed panels and menus, turns host key events
 * into polled input, and drives every screen from a state machine. The constructor parses the
 * resource header and starts a thread whose run loop switches on state. Menu, dialog and
 * typewriter helpers block that thread, poll keys and call refresh, which forces paint to draw
 * from shared fields such as currentMenu, popupLines, panelY and visibleLines. Key callbacks write
 * the pending-key fields that pollKey consumes, and hideNotify forces state 12 so the blocking
 * loops exit. Sprite sets and levels add image references when loaded and drop them when released.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.AppConfig;

/**
 * run() is the game thread, which the constructor starts last; paint runs on the host's UI thread,
 * and the two share the fields below, with refresh blocking the game thread until each paint has
 * finished.
 */
public final class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Step of the highlight slide in the main menus: runMenu counts it from 0 to 4 after the
	 * cursor moves, and paint draws the highlight at menuX + 40 - shiftX*4, so it moves from menuX
	 * + 40 to menuX + 20; only at 5 are the selected icon, sound marker and shine drawn.
	 */
	private int shiftX = 5;
	/**
	 * Follows the slide: runMenu counts it from 0 to 2, and paint draws the scrolling shine over
	 * the selected row only when it equals 3, which is where that loop leaves it.
	 */
	private int blinkPhase = 3;
	/**
	 * Selected cell of the six-slot disk grid in state 7; paint lays cells out as three columns
	 * (index % 3) by two rows (index / 3), and the arrow handlers in run keep it within 0..5.
	 */
	private int selectedCell = 0;
	/**
	 * Frame that replaces the selected owned disk's picture in state 7 while an animation runs:
	 * 6..9 for the selection flash, 10..13 when play starts, 14..21 when it stops; 0 means the
	 * plain frame is drawn.
	 */
	private int animFrame = 0;
	/**
	 * X position of the scrolling track title in state 7; run decrements it once per pass while a
	 * disk plays and puts it back at screenWidth once it passes -screenWidth, and starting
	 * playback resets it to 8.
	 */
	private int textScroll = 8;
	private boolean diskPlaying = false;
	private boolean loaded = false;
	/**
	 * Volume step 0..5; every SoundPlayer.setVolume call passes twice this value, so the range
	 * sent is 0..10.
	 */
	int volumeLevel = 5;
	/**
	 * Copy of volumeLevel taken when the volume screen opens, written back when that screen is
	 * left with -7.
	 */
	private int savedVolume = 5;
	SoundPlayer soundPlayer;
	private boolean toggleBlink = false;
	/**
	 * Set by keyPressed during the rhythm stage: true when the press fell inside the hit window of
	 * the current note, with perfectHit telling whether it was also inside the narrow window.
	 */
	boolean inRange = false;
	boolean perfectHit = false;
	private int textWidth;
	/**
	 * In state 101, while this is false a -6 or -9 press only sets it back to true instead of
	 * opening the pause menu.
	 */
	boolean firstKeyPass = true;
	/**
	 * Times of the latest and the previous key press in the rhythm modes; a gap of more than 500
	 * ms between them clears the three-slot key history in game.
	 */
	private long lastKeyTime;
	private long prevKeyTime;

	// Draws a scaled-down image by copying it in a grid of clipped strips.
	private static Image tileImage(
			Graphics g, Image tile, int w, int h, int x,
			int y, int transform) {

		// The clip grid has w/5 columns and h/4 rows, so each output strip is about 5 by 4 pixels;
		// a width under 5 or a height under 4 gives no cells and draws nothing. For w 20 and h 12
		// there are 4 by 3 = 12 strips. The clip of the last strip is left set, so callers reset
		// it afterwards.
		int tileW = tile.getWidth();
		int tileH = tile.getHeight();

		int cell;
		int cols = w / 5;
		int rows = h / 4;

		// The DirectGraphics wrapper is fetched on every call, though transform 0 draws through
		// the plain Graphics.
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		// Each clip cell is one pixel larger than its share so rounding leaves no gaps. The image
		// is shifted so cell column c shows source pixel c*tileW/cols. With tileW 40, w 30
		// and 6 columns, cell 2 starts at x+10 and shows source x 13, which shrinks the image by
		// dropping the pixels between strips.
		for (cell = 0; cell < cols * rows; cell++) {
			g.setClip(x + cell % cols * w / cols, y
					+ cell / cols * h / rows, w / cols + 1, h
					/ rows + 1);

			// Transform codes: 0 plain, 1 to 3 rotations by 90, 180 and 270 degrees, 4 and 5
			// horizontal and vertical flips. Any other value still sets each clip but draws
			// nothing.
			switch (transform) {
			case 0:
				g.drawImage(tile, x - cell % cols * (tileW - w)
						/ cols, y - cell / cols * (tileH - h)
						/ rows, Graphics.TOP | Graphics.LEFT);

				break;
			case 1:
				dg.drawImage(tile,
							 x - cell % cols * (tileW - w) / cols,
							 y - cell / cols * (tileH - h) / rows,
							 Graphics.TOP | Graphics.LEFT,
							 DirectGraphics.ROTATE_90);

				break;
			case 2:
				dg.drawImage(
						tile,
						x - cell % cols * (tileW - w) / cols,
						y - cell / cols * (tileH - h) / rows,
						Graphics.TOP | Graphics.LEFT,
						DirectGraphics.ROTATE_180);

				break;
			case 3:
				dg.drawImage(
						tile,
						x - cell % cols * (tileW - w) / cols,
						y - cell / cols * (tileH - h) / rows,
						Graphics.TOP | Graphics.LEFT,
						DirectGraphics.ROTATE_270);

				break;
			case 4:
				dg.drawImage(
					  tile,
					  x - cell % cols * (tileW - w) / cols,
					  y - cell / cols * (tileH - h) / rows,
					  Graphics.TOP | Graphics.LEFT,
					  DirectGraphics.FLIP_HORIZONTAL);

				break;
			case 5:
				dg.drawImage(
					  tile,
					  x - cell % cols * (tileW - w) / cols,
					  y - cell / cols * (tileH - h) / rows,
					  Graphics.TOP | Graphics.LEFT,
					  DirectGraphics.FLIP_VERTICAL);

				break;
			}
		}

		// Always returns null; the callers in this class ignore the result.
		return null;
	}

	/**
	 * Single packed data file: the constructor reads its header in order, and loadLevel and
	 * loadSprites each reopen it and skip forward to an offset taken from headerTables.
	 */
	private String resourcePath = "/res.png";
	/**
	 * Image cache indexed by image id; an entry is loaded from "/<id>.png" when its count in
	 * imageRefCounts is above 0 and set to null when the count is 0 or below, both only during an
	 * updateImageRefs call with bit 2.
	 */
	private Image[] images;
	protected boolean showLoading = true;
	/**
	 * Reference counts per image id, held in bytes, so the range is -128..127.
	 */
	private byte[] imageRefCounts;
	/**
	 * Length-prefixed int tables from the header; table 3's length fixes the number of image ids,
	 * table 4 holds stream offsets of sprite sets and table 5 stream offsets of levels. A table
	 * stored with length 0 is null.
	 */
	private int[][] headerTables;
	/**
	 * Two packed ints per tile. The first holds the image id in its top 8 bits and the tile's x
	 * and y inside that image in two 12-bit fields biased by 2048; the second holds the transform
	 * code in its top 8 bits and the width and height in two 12-bit fields.
	 */
	private int[] spriteTable;
	/**
	 * Piece lists for frames made of several pieces; drawSprite and the hotspot methods pick one
	 * when a frame entry has its top bit set, using the remaining bits as the index.
	 */
	private int[][] pieceTable;
	protected int[][][] frameTable;
	protected int[] bankSizes;
	private String[] texts;
	/**
	 * Static screen size used by all drawing and clipping; it starts at 128 by 128, may be read
	 * from the header, and the constructor then sets 240 by 320 regardless.
	 */
	static short screenWidth = 128;
	static short screenHeight = 128;
	/**
	 * Pairs of raw key code and replacement code, scanned by keyPressed; null when the header has
	 * no key map.
	 */
	private byte[] keyMap = null;
	private Thread loaderThread;
	// Written by the host's key events and read by the game thread, whose prompts poll it in busy loops.
	private volatile int pendingKey = 0;
	/**
	 * Key repeat counter: -1 marks a fresh press, a positive value counts polls that return the
	 * filler code -1000, and 0 lets a held key come back on every poll. pollKey holds the full
	 * trace.
	 */
	private byte repeatCount = 0;
	/**
	 * Poll countdown after a release; while it is above 0 a new press skips the repeat delay.
	 * releasePending is set by keyReleased and acted on at the next poll.
	 */
	private byte keyCooldown = 0;
	private int releasePending = 0;
	/**
	 * Tick counter advanced by the run loop and the blocking helpers; paint uses it for blinking
	 * and bobbing, navigate resets it on a move, and the logo phase of run uses it as a countdown.
	 */
	public int frame = 10;
	/**
	 * Row index shared by several screens: the highlighted item in runMenu, the scroll row in
	 * runChoice and runSubScreen; paint reads it for whichever screen is current.
	 */
	private int cursor;
	/**
	 * In runChoice, the number of rows the panel can scroll; in runSubScreen, the number of cursor
	 * positions; paint's help screen shows the down arrow while cursor + 1 is below it.
	 */
	private int visibleRows;
	private int menuX;
	private int menuY;
	/**
	 * Loading progress in percent: 0 shows nothing, updateImageRefs raises it from 10 to 100 while
	 * images load, and paint replaces the whole screen with the loading view while it is above 0.
	 */
	private byte loadProgress;
	/**
	 * Row count used by paint for the pause box; 0 means every item is shown.
	 */
	private byte itemCount;
	protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Row height in pixels for all text layout: the small system font's height plus two, held in a
	 * byte.
	 */
	protected byte lineHeight = (byte) (font.getHeight() + 2);
	/**
	 * Current screen, switched on by run and paint: 0 logos, 13 sound prompt, 4, 5 and 6 the main
	 * menus, 2 and 3 scrolling text, 7 disk player, 8 stage number entry, 11 volume, 12 resume
	 * prompt after hiding, 101 in stage, 110 leave confirmation, 111 pause menu.
	 */
	public byte state;
	/**
	 * Shared sprite set 2, used for panel corners, the loading icon and several icons. Every
	 * sprite-set vector holds the short[] of image ids at element 0 and the int[] frame list at
	 * element 1.
	 */
	protected Vector sprites = new Vector();
	/**
	 * Sprite set 1 for the menus, loaded while a menu is shown and released when a stage starts.
	 */
	private Vector uiSprites = new Vector();
	/**
	 * Sprite set 7, held only while the disk player (state 7) is open.
	 */
	private Vector menuSprites = new Vector();
	private GameScreen game;
	/**
	 * texts[3] wrapped once to the screen width in run; texts[3] is then dropped.
	 */
	private String[] helpLines;
	private boolean quit = false;
	/**
	 * Set by hideNotify and cleared by showNotify; while true the run loop only sleeps.
	 */
	private boolean hidden = false;
	/**
	 * State to return to when the resume prompt (state 12) takes key 5; hideNotify and
	 * runSubScreen both set it.
	 */
	private byte savedState;
	/**
	 * Position of the rhythm music saved when it is stopped by hiding or pausing, so it can resume
	 * from the same point.
	 */
	private long savedMediaTime;
	/**
	 * Last track index passed to playTrack, kept even when sound is off so resuming can replay it.
	 */
	private int currentTrack;
	public static byte[] sharedFlags;
	/**
	 * When false, the main menu drops its last entry and command 6 quits instead of starting
	 * RestartTask.
	 */
	public static boolean registered;

	public MainCanvas() {
		inRange = false;

		try {
			InputStream in = this.getClass()
					.getResourceAsStream(resourcePath);
			DataInputStream dis = new DataInputStream(in);
			// Header int: the top byte is the number of tables, bit 23 says whether a screen size
			// and key map section follows. The count uses an arithmetic shift, so a top byte of
			// 128 or more gives a negative size and the constructor gives up.
			int header = dis.readInt();
			boolean hasKeyMap = (header >> 23 & 1) != 0;

			headerTables = new int[header >> 24][];

			for (int i = 0; i < headerTables.length; i++) {
				// Each table is read with its own short length prefix; a length of 0 leaves the
				// entry null, which loadLevel checks for table 5.
				headerTables[i] = (int[]) readArray(dis, 0, 1);
			}

			// Only the length of table 3 is used here: one image slot and one reference count per
			// entry.
			images = new Image[headerTables[3].length];
			imageRefCounts = new byte[images.length];

			for (int i = 0; i < imageRefCounts.length; i++) {
				imageRefCounts[i] = 0;
			}

			// A string and then an int array are read and discarded to reach the sprite table.
			dis.readUTF();
			texts = (String[]) readArray(dis, 0, 0);
			readArray(dis, 0, 1);
			// The short gives the tile count, doubled because each tile takes two ints; passing
			// that length to readArray reads exactly that many ints with no length prefix, and the
			// first array only supplies the size.
			spriteTable = new int[dis.readShort() << 1];
			spriteTable = (int[]) readArray(dis, spriteTable.length, 1);

			// The piece lists follow, each with its own length prefix.
			short pieceCount = dis.readShort();

			pieceTable = new int[pieceCount][];

			for (int i = 0; i < pieceCount; i++) {
				pieceTable[i] = (int[]) readArray(dis, 0, 1);
			}

			// Frame banks: each has an int size and a byte count of length-prefixed int arrays.
			byte bankCount = dis.readByte();

			bankSizes = new int[bankCount];
			frameTable = new int[bankCount][][];

			for (int i = 0; i < bankCount; i++) {
				bankSizes[i] = dis.readInt();

				byte count = dis.readByte();

				frameTable[i] = new int[count][];

				for (int j = 0; j < count; j++) {
					frameTable[i][j] = (int[]) readArray(dis, 0, 1);
				}
			}

			// Optional section: one byte is skipped, then screen width and height, then a byte
			// count of key pairs read as 2*count raw bytes.
			if (hasKeyMap) {
				dis.readByte();
				screenWidth = dis.readShort();
				screenHeight = dis.readShort();

				byte keyCount;

				if ((keyCount = dis.readByte()) > 0) {
					keyMap = (byte[]) readArray(dis, keyCount << 1, 3);
				}
			}

			dis.close();
			// The stream's screen size is overwritten; every layout below assumes 240 by 320.
			screenWidth = 240;
			screenHeight = 320;
			AppConfig.load();

			// Logos are loaded as /logo0.png, /logo1.png and so on until the first index that
			// fails; a gap ends the list. logoImages is already set here because instance field
			// initializers run before the constructor body, wherever they appear in the class.
			for (int i = 0;; i++) {
				Image logo = null;

				try {
					logo = Image.createImage("/logo" + i + ".png");
				} catch (Exception e) {
					break;
				}

				logoImages.addElement(logo);
			}

			// The thread starts only after every table is in place; an exception anywhere above
			// returns silently, no thread is started and state stays 0.
			loaderThread = new Thread(this);
			loaderThread.start();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Drops one reference for each image id of the level with mode 0, so nothing is freed yet; the
	 * images go at the next updateImageRefs call that has bit 2, such as the one at the end of
	 * loadLevel.
	 */
	final void releaseLevel(GameScreen screen) {
		updateImageRefs(screen.boundsRect, 0);
		screen.boundsRect = null;
		screen.dataTable = null;
	}

	/**
	 * Releases the screen's previous level first, then reads level levelIndex from the offset in
	 * table 5. Returns false only for a missing table or an index out of range; any read error is
	 * swallowed and true is still returned, with the screen fields holding whatever was read.
	 */
	final boolean loadLevel(int levelIndex, GameScreen screen, boolean flag) {
		releaseLevel(screen);

		if (headerTables[5] == null
				|| levelIndex < 0
				|| levelIndex >= headerTables[5].length) {
			return false;
		}

		InputStream in = getClass().getResourceAsStream(resourcePath);
		DataInputStream dis = new DataInputStream(in);

		try {
			try {
				// Skips to the level's offset from the start of the file; each call opens a fresh
				// stream, so offsets are absolute.
				dis.skip(headerTables[5][levelIndex]);
				dis.readUTF();
				// The level's image ids; they become image references at the end.
				screen.boundsRect = (short[]) readArray(dis, 0, 2);

				final String[] labels = (String[]) readArray(dis, 0, 0);
				final int[] bank0 = (int[]) readArray(dis, 0, 1);
				byte[] buf = new byte[12];

				// Twelve bytes and then five ints are read past here.
				dis.read(buf);
				readArray(dis, 5, 1);

				short eventCount;

				// Optional list of eventCount pairs of shorts, read only to advance the stream.
				if ((eventCount = dis.readShort()) > 0) {
					readArray(dis, eventCount << 1, 2);
				}

				// Two length-prefixed byte arrays are stored in screen.resourceIds, which must
				// already have two slots.
				for (int i = 0; i < 2; i++) {
					short len = dis.readShort();

					screen.resourceIds[i] = new byte[len];
					dis.read(screen.resourceIds[i]);
				}

				short frameCount = dis.readShort();

				// Row 0 of dataTable is the string array read first and rows 1..frameCount follow,
				// each read together with an int array, so dataTable has frameCount + 1 rows.
				screen.dataTable = new String[frameCount + 1][];

				final int[][] values = new int[frameCount + 1][];

				screen.dataTable[0] = labels;
				values[0] = bank0;

				int j;

				for (j = 0; j < frameCount; j++) {
					screen.dataTable[j + 1] = (String[]) readArray(dis, 0, 0);
					values[j + 1] = (int[]) readArray(dis, 0, 1);
				}

				// A byte piece count and a byte row count follow; each row is read as exactly
				// pieceCount ints with no prefix.
				byte pieceCount = dis.readByte();
				byte rowCount = dis.readByte();

				final int[][] bank1 = new int[rowCount][];

				for (j = 0; j < rowCount; j++) {
					bank1[j] = (int[]) readArray(dis, pieceCount, 1);
				}
			} catch (Exception e) {
			}

			// Runs even after a read error; mode 3 then adds one reference for each id in
			// boundsRect, loads the missing images and frees those left unreferenced. For ids {2,
			// 5} both counts rise by 1 and /2.png and /5.png are loaded if absent.
			dis.close();
			updateImageRefs(screen.boundsRect, 3);
		} catch (Exception e) {
		}

		return true;
	}

	// type: 0 = strings, 1 = ints, 2 = shorts, 3 = bytes; a count of 0 is read from the stream
	private static Object readArray(
			DataInputStream dis, int count, int type) throws IOException {
		// A count of 0 or less means the length comes from a short in the stream; fixed counts
		// read no prefix.
		if (count <= 0) {
			count = dis.readShort();
		}

		// An empty array is returned as null, so callers must allow for null wherever a stored
		// length can be 0.
		if (count <= 0) {
			return null;
		}

		// A type other than 0..3 consumes the length and returns null.
		switch (type) {
		case 0:
			String[] out0 = new String[count];

			for (int i = 0; i < count; i++) {
				out0[i] = dis.readUTF();
			}

			return out0;
		case 1:
			int[] out1 = new int[count];

			for (int i = 0; i < count; i++) {
				out1[i] = dis.readInt();
			}

			return out1;
		case 2:
			short[] out2 = new short[count];

			for (int i = 0; i < count; i++) {
				out2[i] = dis.readShort();
			}

			return out2;
		case 3:
			byte[] out3 = new byte[count];

			// For bytes a single read fills the array.
			dis.read(out3);

			return out3;
		}

		return null;
	}

	// mode bit 1 adds references (otherwise removes), bit 2 loads or frees images accordingly
	private void updateImageRefs(short[] ids, int mode) {
		// Ids outside 0..images.length-1 are skipped, and a null list skips counting but still
		// allows the sweep below.
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				short id;

				if ((id = ids[i]) >= 0 && id < images.length) {
					if ((mode & 1) != 0) {
						imageRefCounts[id]++;
					} else {
						imageRefCounts[id]--;
					}
				}
			}
		}

		// Sweep: every image whose count is 0 or less is dropped, and the slots that still need an
		// image are counted. Dropping the reference lets the platform reclaim the image.
		if ((mode & 2) != 0) {
			int needed = 0;

			for (int i = 0; i < imageRefCounts.length; i++) {
				if (imageRefCounts[i] <= 0) {
					images[i] = null;
				} else if (images[i] == null) {
					needed++;
				}
			}

			if (needed > 0) {
				// The progress overlay is shown only once the state is at least 1, so not during
				// the logo phase.
				if (state >= 1) {
					loadProgress = 10;
					refresh();
				}

				// This local shadows the loaded field.
				int loaded = 0;

				try {
					for (int i = 0; i < imageRefCounts.length; i++) {
						if (imageRefCounts[i] > 0 && images[i] == null) {
							// The first image that fails to load stops the loop; it and the later
							// ones stay null, and drawSprite skips pieces whose image is null.
							images[i] = Image.createImage("/" + i + ".png");
							loaded++;

							if (state >= 1) {
								// Progress climbs from 10 to 100 as images arrive; with 4 needed
								// it goes 32, 55, 77, 100.
								loadProgress = (byte) (10 + loaded * 90 / needed);
								refresh();
							}
						}
					}
				} catch (Exception e) {
				}

				// -1 hides the loading overlay, which paint draws only while loadProgress is
				// above 0, also when an image failed to load.
				if (loadProgress >= 0) {
					loadProgress = -1;
					refresh();
				}
			}
		}
	}

	/**
	 * Element 0 is the short[] of image ids that loadSprites stored; its references are dropped
	 * without freeing, and the vector is emptied. An empty vector is only cleared.
	 */
	final void unloadSprites(Vector vector) {
		if (vector.size() > 0) {
			updateImageRefs((short[]) vector.elementAt(0), 0);
		}

		vector.removeAllElements();
	}

	/**
	 * Replaces the content of out with sprite set spriteIndex: first the old set is released, then
	 * the image id list and the frame list are read from the offset in table 4 and stored as
	 * elements 0 and 1. If reading fails, out may stay empty, and drawSpriteFrame then draws
	 * nothing. Always returns true.
	 */
	final boolean loadSprites(int spriteIndex, Vector out, boolean flag) {
		unloadSprites(out);

		InputStream in = this.getClass().getResourceAsStream(resourcePath);
		DataInputStream dis = new DataInputStream(in);
		short[] refs = null;

		try {
			try {
				dis.skip(headerTables[4][spriteIndex]);

				refs = (short[]) readArray(dis, 0, 2);

				int[] data = (int[]) readArray(dis, 0, 1);

				out.addElement(refs);
				out.addElement(data);
			} catch (Exception e) {
			}

			dis.close();
			// Mode 3 adds the set's references and loads missing images; with refs null it only
			// sweeps.
			updateImageRefs(refs, 3);
		} catch (Exception e) {
		}

		return true;
	}

	final void drawSprite(
			Graphics graphics, int[] pieceList, int x, int y, int frameIndex,
			int only, short[] clip) {
		// frameIndex wraps modulo the frame count: with 4 frames, frame 9 draws slot 1. A negative
		// frameIndex gives a negative slot and throws.
		int slot = frameIndex % pieceList.length;
		int[] cells;

		// a negative entry refers to a multi-piece list in pieceTable
		if ((cells = new int[] { pieceList[slot] })[0] >> 31 != 0) {
			cells = pieceTable[cells[0] & Integer.MAX_VALUE];
		}

		// An entry with its top bit clear is itself the single packed piece of the frame.
		int cell = 0;

		while (cell < cells.length) {
			// With only below 0 every piece is drawn; otherwise just the piece at position only,
			// which is how drawFrame picks single corners.
			if (only < 0 || cell == only) {
				// packed piece: tile index (11 bits), x offset and y offset (10 bits each, biased by 512)
				int tileIndex = cells[cell] >> 20 & 0x7ff;
				// Offsets are stored biased by 512, so a field value of 500 means 12 pixels left
				// or up of the anchor and the range is -512..511.
				int dx = (cells[cell] >> 10 & 0x3ff) - 512;
				int dy = (cells[cell] & 0x3ff) - 512;
				int cy = y + dy;
				int cx = x + dx;
				// spriteTable holds two ints per tile, so tile t starts at index 2t.
				int tileSlot = tileIndex << 1;
				// The unsigned shift keeps ids 128..255 positive.
				Image image = images[spriteTable[tileSlot] >>> 24];
				// Example: a field of 2058 gives 10, the tile's left edge inside its source image.
				int ox = (spriteTable[tileSlot] >> 12 & 0xfff) - 2048;
				int oy = (spriteTable[tileSlot] & 0xfff) - 2048;
				// Transform code with the same meanings as in tileImage.
				int rot = spriteTable[tileSlot + 1] >>> 24;
				int tw = spriteTable[tileSlot + 1] >> 12 & 0xfff;
				int th = spriteTable[tileSlot + 1] & 0xfff;

				if (image != null) {
					// A quarter turn swaps the on-screen width and height.
					if (rot == 1 || rot == 3) {
						int tmp = tw;

						tw = th;
						th = tmp;
					}

					// Pieces are anchored at their centre. left and top stay unclipped to place
					// the image, while x0..y1 are clipped to the target.
					final int left = cx - (tw >> 1);
					final int top = cy - (th >> 1);
					int x0 = left;
					int y0 = top;
					int x1 = tw + x0;
					int y1 = th + y0;

					// clip holds left, top, right and bottom, with right and bottom exclusive.
					if (clip != null) {
						if (x0 < clip[0]) {
							x0 = clip[0];
						}

						if (y0 < clip[1]) {
							y0 = clip[1];
						}

						if (x1 > clip[2]) {
							x1 = clip[2];
						}

						if (y1 > clip[3]) {
							y1 = clip[3];
						}
					}

					// Nothing is drawn when clipping leaves an empty box or the box lies wholly
					// off the screen.
					if (x1 > x0 && y1 > y0 && x0 < screenWidth && y0 < screenHeight
							&& x1 > 0 && y1 > 0) {
						// The clip exposes just the tile's box, so the whole source image can be
						// drawn shifted and only the tile shows.
						graphics
								.setClip(x0, y0, x1 - x0, y1 - y0);

						DirectGraphics directGraphics = rot == 0 ? null
								: DirectUtils.getDirectGraphics(graphics);

						switch (rot) {
						case 0:
							// The image is offset by the tile's source position: with left 100 and
							// ox 10 it is drawn at 90, placing source column 10 at 100.
							graphics.drawImage(image,
									left - ox, top - oy,
									Graphics.TOP | Graphics.LEFT);

							break;
						// After rotation the tile's source corner moves, so the offsets are
						// recomputed from the image's width and height and the tile's size to land
						// the rotated tile at left, top.
						case 1:
							directGraphics
									.drawImage(
											image,
											left - oy,
											top - (image.getWidth()
													- ox - th),
											Graphics.TOP | Graphics.LEFT,
											DirectGraphics.ROTATE_90);

							break;
						case 2:
							directGraphics
									.drawImage(
											image,
											left - (image
													.getWidth() - ox - tw),
											top - (image
													.getHeight() - oy - th),
											Graphics.TOP | Graphics.LEFT,
											DirectGraphics.ROTATE_180);
							break;
						case 3:
							directGraphics
									.drawImage(
											image,
											left - (image
													.getHeight() - oy - tw),
											top - ox,
											Graphics.TOP | Graphics.LEFT,
											DirectGraphics.ROTATE_270);
							break;
						case 4:
							directGraphics
									.drawImage(
											image,
											left - (image
													.getWidth() - ox - tw),
											top - oy,
											Graphics.TOP | Graphics.LEFT,
											DirectGraphics.FLIP_HORIZONTAL);
							break;
						case 5:
							directGraphics
									.drawImage(
											image,
											left - ox,
											top - (image
													.getHeight() - oy - th),
											Graphics.TOP | Graphics.LEFT,
											DirectGraphics.FLIP_VERTICAL);

							break;
						}

						// The clip is reset after each piece so later drawing is not confined.
						graphics.setClip(0, 0, screenWidth, screenHeight);
					}
				}
			}

			cell++;
		}
	}

	/**
	 * Same decoding and clipping as drawSprite, but every piece of the frame is drawn shrunk
	 * through tileImage: scale 2 gives 3/4, 3 gives 2/3, 4 half, 5 a third, 6 a quarter; any other
	 * value draws full size through the strip copy.
	 */
	final void drawSpriteScaled(
			Graphics graphics, int[] pieceList, int x, int y, int frameIndex,
			int only, short[] clip, int scale) {
		int slot = frameIndex % pieceList.length;
		int[] cells;

		if ((cells = new int[] { pieceList[slot] })[0] >> 31 != 0) {
			cells = pieceTable[cells[0] & Integer.MAX_VALUE];
		}

		int cell = 0;

		while (cell < cells.length) {
			int tileIndex = cells[cell] >> 20 & 0x7ff;
			int dx = (cells[cell] >> 10 & 0x3ff) - 512;
			int dy = (cells[cell] & 0x3ff) - 512;
			int cy = y + dy;
			int cx = x + dx;
			int tileSlot = tileIndex << 1;
			Image image = images[spriteTable[tileSlot] >>> 24];
			int ox = (spriteTable[tileSlot] >> 12 & 0xfff) - 2048;
			int oy = (spriteTable[tileSlot] & 0xfff) - 2048;
			int rot = spriteTable[tileSlot + 1] >>> 24;
			int tw = spriteTable[tileSlot + 1] >> 12 & 0xfff;
			int th = spriteTable[tileSlot + 1] & 0xfff;

			if (image != null) {
				if (rot == 1 || rot == 3) {
					int tmp = tw;

					tw = th;
					th = tmp;
				}

				int left = cx - (tw >> 1);
				int top = cy - (th >> 1);
				int x0 = left;
				int y0 = top;
				int x1 = tw + x0;
				int y1 = th + y0;

				if (clip != null) {
					if (x0 < clip[0]) {
						x0 = clip[0];
					}

					if (y0 < clip[1]) {
						y0 = clip[1];
					}

					if (x1 > clip[2]) {
						x1 = clip[2];
					}

					if (y1 > clip[3]) {
						y1 = clip[3];
					}
				}

				if (x1 > x0 && y1 > y0 && x0 < screenWidth && y0 < screenHeight
						&& x1 > 0 && y1 > 0) {
					graphics.setClip(x0, y0,
							x1 - x0, y1 - y0);

					// Example: a 40 by 24 tile with scale 4 becomes 20 by 12.
					int sw = tw;
					int sh = th;

					if (scale == 2) {
						sw = tw * 3 / 4;
						sh = th * 3 / 4;
					} else if (scale == 3) {
						sw = (tw << 1) / 3;
						sh = (th << 1) / 3;
					} else if (scale == 4) {
						sw = tw / 2;
						sh = th / 2;
					} else if (scale == 5) {
						sw = tw / 3;
						sh = th / 3;
					} else if (scale == 6) {
						sw = tw / 4;
						sh = th / 4;
					}

					// The offsets add (tw - sw)/2 across and th - sh down, so the smaller picture
					// is centred across the tile box and sits on its bottom edge. tileImage sets
					// its own clip for each strip, replacing the one set above.
					switch (rot) {
					case 0:
						tileImage(graphics, image, sw, sh, left - (ox - (tw
								- sw) / 2), top - (oy - (th - sh)), 0);

						break;
					case 1:
						tileImage(graphics, image, sw, sh, left - (oy - (tw
								- sw) / 2), top - (image.getWidth()
								- ox - th - (th - sh)), 1);

						break;
					case 2:
						tileImage(
								graphics,
								image,
								sw,
								sh,
								left - (image
										.getWidth() - ox - tw - (tw - sw) / 2),
								top - (image
										.getHeight() - oy - th - (th - sh)),
								2);

						break;
					case 3:
						tileImage(
								graphics,
								image,
								sw,
								sh,
								left - (image
										.getHeight() - oy - tw - (tw - sw) / 2),
								top - (ox - (th - sh)), 3);

						break;
					case 4:
						tileImage(
								graphics,
								image,
								sw,
								sh,
								left - (image
										.getWidth() - ox - tw - (tw - sw) / 2),
								top - (oy - (th - sh)), 4);

						break;
					case 5:
						tileImage(
								graphics,
								image,
								sw,
								sh,
								left - (ox - (tw - sw) / 2),
								top - (image
										.getHeight() - oy - th - (th - sh)),
								5);

						break;
					default:
						break;
					}

					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
			}

			cell++;
		}
	}

	final void drawSpriteFrame(
			Graphics graphics, Vector vector, int x, int y, int frameIndex,
			int only) {
		// Vectors from loadSprites hold two elements; an empty or failed set draws nothing, so
		// screens can be painted before their sprites are loaded.
		if (vector.size() < 2) {
			return;
		}

		drawSprite(graphics, (int[]) vector.elementAt(1), x, y, frameIndex,
				only, null);
	}

	final void refresh() {
		// repaint only queues a paint; serviceRepaints then blocks until it has run, so each step
		// of a blocking animation loop is shown before the thread sleeps.
		this.repaint();
		this.serviceRepaints();
	}

	static void sleep(int ms) {
		try {
			// An interruption only ends the sleep early.
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	static String[] splitLines(String src) {
		Vector items = new Vector();
		String rest = src;

		int sep;

		// Splitting stops at a newline at position 0, so an empty line ends it: "a\n\nb" gives "a"
		// and "\nb". Text without a newline gives one element.
		while ((sep = rest.indexOf('\n')) > 0) {
			items.addElement(rest.substring(0, sep));
			rest = rest.substring(sep + 1);
		}

		items.addElement(rest);

		String[] out = new String[items.size()];

		for (int i = 0; i < items.size(); i++) {
			out[i] = (String) items.elementAt(i);
		}

		items.removeAllElements();

		return out;
	}

	final String[] wrapText(String src, int maxWidth) {
		Vector lines = new Vector();
		String accum = "";

		int len = src.length();

		// Greedy wrap by measured width, one character at a time: a newline always ends a line,
		// and a character that would push the line past maxWidth starts the next one. If even the
		// first character is too wide, an empty line is emitted before it.
		for (int i = 0; i < len; i++) {
			char c;

			if ((c = src.charAt(i)) == '\n') {
				lines.addElement(accum);
				accum = "";
			} else {
				String next = accum + c;

				if (font.stringWidth(next) > maxWidth) {
					lines.addElement(accum);
					accum = "" + c;
				} else {
					accum = next;
				}
			}
		}

		// A trailing empty line is dropped, so empty text gives an empty array and text ending in
		// a newline gives no blank last line.
		if (accum.length() > 0) {
			lines.addElement(accum);
		}

		String[] out = new String[lines.size()];

		for (int i = 0; i < lines.size(); i++) {
			out[i] = (String) lines.elementAt(i);
		}

		lines.removeAllElements();

		return out;
	}

	static void drawShadowText(
			String text, int x, int y, Graphics graphics, int main, int shadow) {
		// A negative shadow colour skips the shadow; otherwise it is drawn one pixel left and one
		// down, under the main text.
		if (shadow >= 0) {
			graphics.setColor(shadow);
			graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}

		graphics.setColor(main);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawDialog(
			Graphics graphics, int x, int y, int w, int h,
			String[] lines, int first, int[] leftIcons, int[] rightIcons,
			String leftLabel, String rightLabel) {
		int lineY;

		// Frame style by game.animTimer: 0 and 3 plain; 4 alternates between white and the panel
		// colour with toggleBlink; 1 starts the box 50 pixels further left and 2 widens it 55
		// pixels to the right, making room for a side picture.
		if (game.animTimer != 0 && game.animTimer != 3) {
			if (game.animTimer == 4) {
				if (toggleBlink) {
					drawFrame(graphics, x, y, w, h, 16777215, 1);
				} else {
					drawFrame(graphics, x, y, w, h, 4849664, 1);
				}
			} else if (game.animTimer == 1) {
				drawFrame(graphics, x - 55 + 5, y, w + 55, h,
						4849664, 1);
			} else if (game.animTimer == 2) {
				drawFrame(graphics, x, y, w + 55, h, 4849664, 1);
			}
		} else {
			drawFrame(graphics, x, y, w, h, 4849664, 1);
		}

		lineY = y + 1;

		// Rows that fit, minus one when the open panel has a button row (any of the low three
		// panelFlags bits).
		int visibleCount = h / lineHeight;

		if (popupLines != null && (panelFlags & 7) != 0) {
			--visibleCount;
		}

		if (lines != null) {
			for (int row = 0; row < visibleCount; row++) {
				int idx;

				if ((idx = row + first) >= lines.length) {
					break;
				}

				// lines starting with '#' are headings
				if (lines[idx].length() > 0 && lines[idx].charAt(0) == '#') {
					// A heading gets one extra pixel above and below, so each heading pushes the
					// rows after it down two pixels.
					lineY++;
					drawShadowText(lines[idx].substring(1), x + 1, lineY,
							graphics, 127, 13619151);
					lineY++;
				} else {
					drawShadowText(lines[idx], x + 0 + 1, lineY,
							graphics, game.textColor, -1);
				}

				lineY += lineHeight;
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Side pictures follow game.slideLeft: the left one sits at x - 30 or 80 - x and the right
		// one at screenWidth + x - 30 or screenWidth - 20 - x; the labels are centred on the same
		// x, 30 pixels below y.
		if (leftIcons != null) {
			drawSprite(graphics, leftIcons,
					game.slideLeft ? x - 55 + 25
							: 55 - x + 25,
					y, frame, -1, null);
		}

		if (rightIcons != null) {
			drawSprite(graphics, rightIcons,
					game.slideLeft ? screenWidth + x - 30
							: screenWidth - 20 - x,
					y, frame, -1, null);
		}

		if (leftLabel != null) {
			drawShadowText(
					leftLabel,
					(game.slideLeft ? x - 55 + 25
							: 55 - x + 25)
							- font.stringWidth(leftLabel)
							/ 2, y + 30,
					graphics, 16777215, -1);
		}

		if (rightLabel != null) {
			drawShadowText(
					rightLabel,
					(game.slideLeft ? screenWidth + x - 30
							: screenWidth - 20 - x)
							- font.stringWidth(rightLabel)
							/ 2, y + 30,
					graphics, 16777215, -1);
		}
	}

	/**
	 * Left-panel variant of drawDialog: always framed widened to the left, always starts from text
	 * row 0, uses game.topColor, and draws only the left picture and label.
	 */
	final void drawTopPanel(
			Graphics graphics, int x, int y, int w, int h,
			String[] lines, int first, int[] leftIcons, int[] rightIcons,
			String leftLabel, String rightLabel) {
		drawFrame(graphics, x - 55 + 5,
				y, w + 55, h, 4849664, 1);

		int lineY;

		lineY = y + 1;

		int visibleCount = h / lineHeight;

		if (popupLines != null && (panelFlags & 7) != 0) {
			--visibleCount;
		}

		if (lines != null) {
			for (int row = 0; row < visibleCount; row++) {
				int idx = row;

				if (row >= lines.length) {
					break;
				}

				if (lines[idx].length() > 0 && lines[idx].charAt(0) == '#') {
					lineY++;
					drawShadowText(lines[idx].substring(1), x + 1, lineY,
							graphics, 127, 13619151);
					lineY++;
				} else {
					drawShadowText(lines[idx], x + 0 + 1, lineY,
							graphics, game.topColor, -1);
				}

				lineY += lineHeight;
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (leftIcons != null) {
			drawSprite(graphics, leftIcons,
					game.slideLeft ? x - 55 + 25
							: 55 - x + 25,
					y, frame, -1, null);
		}

		if (leftLabel != null) {
			drawShadowText(
					leftLabel,
					(game.slideLeft ? x - 55 + 25
							: 55 - x + 25)
							- font.stringWidth(leftLabel)
							/ 2, y + 30,
					graphics, 16777215, -1);
		}
	}

	/**
	 * Right-panel variant: framed widened 55 pixels to the right, rows from 0 in game.bottomColor,
	 * with only the right picture and label.
	 */
	final void drawBottomPanel(
			Graphics graphics, int x, int y, int w, int h,
			String[] lines, int first, int[] leftIcons, int[] rightIcons,
			String leftLabel, String rightLabel) {
		drawFrame(graphics, x, y, w + 55, h, 4849664, 1);

		int lineY;

		lineY = y + 1;

		int visibleCount = h / lineHeight;

		if (popupLines != null && (panelFlags & 7) != 0) {
			--visibleCount;
		}

		if (lines != null) {
			for (int row = 0; row < visibleCount; row++) {
				int idx = row;

				if (row >= lines.length) {
					break;
				}

				if (lines[idx].length() > 0 && lines[idx].charAt(0) == '#') {
					lineY++;
					drawShadowText(lines[idx].substring(1), x + 1, lineY,
							graphics, 127, 13619151);
					lineY++;
				} else {
					drawShadowText(lines[idx], x + 0 + 1, lineY,
							graphics, game.bottomColor, -1);
				}

				lineY += lineHeight;
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (rightIcons != null) {
			drawSprite(graphics, rightIcons,
					game.slideLeft ? screenWidth + x - 30
							: screenWidth - 20 - x,
					y, frame, -1, null);
		}

		if (rightLabel != null) {
			drawShadowText(
					rightLabel,
					(game.slideLeft ? screenWidth + x - 30
							: screenWidth - 20 - x)
							- font.stringWidth(rightLabel)
							/ 2, y + 30,
					graphics, 16777215, -1);
		}
	}

	protected final void drawFrame(
			Graphics g, int x, int y, int w, int h, int c1, int c2) {
		int col1 = c1;
		int col2 = 16777215;

		// The body is filled, corner pieces 0..3 of frame 0 of the shared set are placed at the
		// four corners, and each edge gets a four-pixel band in the fill colour with one white
		// line: the second line of the top and left bands and the third of the bottom and right
		// bands.
		g.setColor(col1);
		g.fillRect(x, y, w, h);
		drawSpriteFrame(g, sprites, x + 1, y + 1, 0, 0);
		drawSpriteFrame(g, sprites, x + w, y + 1, 0, 1);
		drawSpriteFrame(g, sprites, x + w, y + 1 + h, 0, 2);
		drawSpriteFrame(g, sprites, x + 1, y + 1 + h, 0, 3);

		for (int side = 0; side < 4; side++) {
			if (side == 1) {
				g.setColor(col2);
			} else {
				g.setColor(col1);
			}

			// The top band lies at y - 4 .. y - 1 and runs from x + 4 to x + w - 4, leaving the
			// corners to the sprites.
			g.drawLine(x + 4, side + y - 4, x + w - 4, side + y - 4);
		}

		for (int side = 0; side < 4; side++) {
			if (side == 1) {
				g.setColor(col2);
			} else {
				g.setColor(col1);
			}

			g.drawLine(x - 4 + side, y + 4, x - 4 + side, y + h - 4);
		}

		for (int side = 0; side < 4; side++) {
			if (side == 2) {
				g.setColor(col2);
			} else {
				g.setColor(col1);
			}

			g.drawLine(x + 4, side + y + h, x + w - 4, side + y + h);
		}

		for (int side = 0; side < 4; side++) {
			if (side == 2) {
				g.setColor(col2);
			} else {
				g.setColor(col1);
			}

			g.drawLine(x + w + side, y + 4, x + w + side, y + h - 4);
		}
	}

	// mask bit 1: left/right keys, bit 2: up/down keys, bit 4: wrap around
	private int navigate(int cur, int total, int key, int mask) {
		// Down (-2 or 8) and right (-4 or 6) advance, up (-1 or 2) and left (-3 or 4) go back.
		// With total 3 and cur 2, advancing gives 0 when wrapping and stays 2 otherwise. frame is
		// reset on any movement key the mask allows, even at a stop, and other keys return cur
		// unchanged.
		if ((key == -2 || key == KEY_NUM8) && (mask & 2) != 0 || (key == -4 || key == KEY_NUM6)
				&& (mask & 1) != 0) {
			if (cur + 1 < total) {
				cur++;
			} else if ((mask & 4) != 0) {
				cur = 0;
			}

			frame = 0;
		}

		if ((key == -1 || key == KEY_NUM2) && (mask & 2) != 0 || (key == -3 || key == KEY_NUM4)
				&& (mask & 1) != 0) {
			if (cur > 0) {
				cur--;
			} else if ((mask & 4) != 0) {
				cur = total - 1;
			}

			frame = 0;
		}

		return cur;
	}

	private int runMenu(
			String[] src, int itemCount, int x, int baseY,
			boolean centeredText) {
		// Blocks the game thread until an item is chosen, the back keys give -1, or hideNotify
		// switches to state 12, and returns the cursor. The item count is capped at the number of
		// items.
		int visible = itemCount;

		if (visible > src.length) {
			visible = src.length;
		}

		// currentMenu is what paint draws; it stays set only while this loop runs.
		currentMenu = src;
		cursor = 0;
		frame = 0;
		this.itemCount = (byte) visible;
		// menuX and menuY are the box position read by paint in state 111; a negative value
		// centres it.
		menuX = -1;
		menuY = baseY;

		boolean running = true;

		// redrawNeeded 127 asks the game screen for a full redraw.
		game.redrawNeeded = 127;
		clearInput();

		// When hiding ends the loop the current cursor is still returned, but handleCommand
		// matches no branch for state 12, so nothing is chosen.
		while (running && state != 12) {
			++frame;

			int key;

			if ((key = pollKey()) != 0) {
				int prevCursor = cursor;

				// Mask 7: all four arrow directions, with wrap.
				cursor = navigate(cursor, currentMenu.length,
						key, 7);

				// A moved cursor plays the slide (five frames) and the shine reset (three frames)
				// at 10 ms each, except in the pause menu, which paint draws without them.
				if (prevCursor != cursor && state != 111) {
					for (shiftX = 0; shiftX < 5; shiftX++) {
						refresh();
						sleep(10);
					}

					for (blinkPhase = 0; blinkPhase < 3; blinkPhase++) {
						refresh();
						sleep(10);
					}
				}

				clearInput();

				// -7 and -8 cancel with -1; -6, -5 and 5 accept the cursor.
				switch (key) {
				case -8:
				case -7:
					running = false;
					cursor = -1;

					break;
				case -6:
				case -5:
				case KEY_NUM5:
					running = false;

					break;
				}
			}

			// 50 ms idle between polls while the menu stays open.
			if (running) {
				refresh();
				sleep(50);
			}
		}

		clearInput();
		currentMenu = null;
		game.redrawNeeded = 127;

		if (state != 4 && state != 5 && state != 6
				&& state != 111) {
			refresh();
		}

		return cursor;
	}

	final String[] layoutText(
			String text, int[] leftIcons, int[] rightIcons, String leftLabel,
			String rightLabel) {
		// Text width leaves room for a side picture when animTimer is anything other than 0, 3 or
		// 4.
		if (game.animTimer != 0 && game.animTimer != 3
				&& game.animTimer != 4) {
			textWidth = screenWidth - 55 - 5;
		} else {
			textWidth = screenWidth - 10;
		}

		String[] lines = wrapText(text, textWidth);
		// Wrapped lines are grouped in threes and each group is joined without separators so
		// runChoice can re-wrap it: 7 lines give (7 - 1)/3 + 1 = 3 pages, and no lines still give
		// one empty page because -1/3 is 0 in Java.
		String[] pages = new String[(lines.length - 1) / 3 + 1];

		for (int i = 0; i < pages.length; i++) {
			String line0 = i * 3 < lines.length ? lines[i * 3] : "";
			String line1 = i * 3 + 1 < lines.length ? lines[i * 3 + 1] : "";
			String line2 = i * 3 + 2 < lines.length ? lines[i * 3 + 2] : "";

			pages[i] = line0 + line1 + line2;
		}

		// Each page waits for a key in its own panel.
		for (int i = 0; i < pages.length; i++) {
			showDialogPage(pages[i], leftIcons, rightIcons,
					leftLabel, rightLabel);
		}

		// Returns the last page re-wrapped, for callers that keep showing it.
		return wrapText(pages[pages.length - 1], textWidth);
	}

	private void showDialogPage(
			String text, int[] leftIcons, int[] rightIcons, String leftLabel,
			String rightLabel) {
		// Mode 8 sets no button bits, so -8, -5 and 5 close the page with 4; result 9 comes from
		// -6 whenever animTimer is not 3 and opens the pause menu, unless a save is in progress.
		if (runChoice(text, 8, 0, null, leftIcons, rightIcons,
				leftLabel, rightLabel) == 9) {
			if (game.saveInProgress) {
				return;
			}

			stopAllSounds();
			state = 111;
			refresh();
		}
	}

	final int chooseOption(String text, String[] options) {
		int savedKind = game.animTimer;
		int savedColor = game.textColor;

		// Shows the question as a slide-in panel (animTimer 3) with white text, then restores both
		// values.
		game.animTimer = 3;
		game.textColor = 16777215;

		// Mode 11 sets bits 1 and 2 plus 8: -6, -5 and 5 give 1, -8 gives 2.
		int result = runChoice(text, 11, 0, options, null,
				null, null, null);

		game.animTimer = savedKind;
		game.textColor = savedColor;

		// Anything but a confirm returns -1; a confirm returns the option index from bits 8 and
		// up.
		if ((result & 255) != 1) {
			return -1;
		}

		return result >> 8;
	}

	// returns the pressed action, with the selected option index in the upper bits when options are shown
	private int runChoice(
			String text, int panelMode, int selected, String[] options,
			int[] leftIcons, int[] rightIcons, String leftLabel,
			String rightLabel) {
		// Sets the panel fields that paint reads while popupLines is non-null; textWidth is
		// whatever layoutText, showMessage or showTextWithIcons last set.
		panelWidth = (short) (screenWidth - 8);

		int minH = lineHeight * 3;

		this.leftIcons = leftIcons;
		this.rightIcons = rightIcons;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		panelFlags = (byte) panelMode;
		popupLines = wrapText(text, textWidth);
		panelHeight = (short) Math.max(popupLines.length * lineHeight, minH);
		// The second assignment leaves the text area at three rows whatever the wrapped length;
		// the steps below then add room for buttons and options.
		panelHeight = (short) minH;

		if ((panelFlags & 7) != 0) {
			// Any of the low three mode bits adds a button row plus 8 pixels.
			panelHeight += lineHeight + 8;
		}

		if (options != null) {
			extraItems = options;
			panelHeight += extraItems.length * lineHeight;
		}

		// A panel taller than the screen minus 24 pixels is capped and the overflow turned into
		// scroll rows, two more with buttons. With lineHeight 16, mode 11 and 20 options, 48 + 24
		// + 320 = 392 pixels gives (392 - 320 + 24)/16 = 6, plus 2 = 8 rows, and a height of 296.
		if (panelHeight > screenHeight - 24) {
			visibleRows = (panelHeight - screenHeight + 24)
					/ lineHeight;
			panelHeight = (short) (screenHeight - 24);

			if ((panelFlags & 7) != 0) {
				visibleRows += 2;
			}
		} else {
			visibleRows = 0;
		}

		int result = 0;

		cursor = 0;
		extraSelected = 0;

		int speed = 4;

		// slide the panel in from the bottom edge
		if (game.animTimer == 3 || game.animTimer == 4) {
			// The step grows by 4 each time: with limit 200 the top goes 316, 308, 296, 280, 260,
			// 236, 208 and is then clamped to 200.
			panelY = screenHeight;

			int limit = screenHeight - panelHeight - 4;

			while (panelY > limit) {
				panelY -= speed;

				if (panelY < limit) {
					panelY = (short) limit;
				}

				speed += 4;
				game.redrawNeeded = 1;
				refresh();
				sleep(10);
			}
		}

		// Puts the panel at its final position also when there is no slide.
		panelY = (short) (screenHeight - panelHeight - 4);

		if (game.animTimer == 4) {
			toggleBlink = false;

			// Three toggles 50 ms apart make the blinking frame flash before input is read; it
			// ends unlit.
			for (int blink = 0; blink < 3; blink++) {
				toggleBlink = !toggleBlink;
				refresh();
				sleep(50);
			}

			toggleBlink = false;
		}

		clearInput();

		// Waits until a key gives a result; hiding ends the wait with 0.
		while (result == 0 && state != 12) {
			int key;

			if ((key = pollKey()) != 0) {
				if (options != null) {
					// Options move with up and down and wrap (mask 6); cursor, the scroll row, is
					// bumped when more options remain from the selection than there are rows left
					// below cursor.
					extraSelected = (byte) navigate(extraSelected,
							options.length, key, 6);

					if (visibleRows > 0
							&& options.length - extraSelected > visibleRows
									- cursor) {
						cursor++;
					}
				} else if (visibleRows > 0) {
					// Without options the arrows scroll the text, stopping at both ends.
					cursor = navigate(cursor, visibleRows, key, 2);
				}

				clearInput();

				switch (key) {
				// -8 gives 4 without buttons, 2 when bit 2 is set, otherwise 4 when bit 4 is set.
				// A mode whose bits match none of the keys' rules leaves result at 0 and the loop
				// keeps waiting.
				case -8:
					if ((panelFlags & 7) == 0) {
						result = 4;
					}

					if ((panelFlags & 2) == 2) {
						result = 2;
					} else if ((panelFlags & 4) == 4) {
						result = 4;
					}

					break;
				case -6:
					// -6 acts like the select key only in a slide-in panel; otherwise it returns
					// 9, which showDialogPage turns into the pause menu.
					if (game.animTimer == 3) {
						if ((panelFlags & 7) == 0) {
							result = 4;
						}

						if ((panelFlags & 1) == 1) {
							result = 1;
						}

						if ((panelFlags & 4) == 4) {
							result = 4;
						}
					} else {
						result = 9;
					}

					break;
				case -5:
				case KEY_NUM5:
					// Select gives 4 without buttons, 1 with bit 1, and bit 4 overrides with 4.
					if ((panelFlags & 7) == 0) {
						result = 4;
					}

					if ((panelFlags & 1) == 1) {
						result = 1;
					}

					if ((panelFlags & 4) == 4) {
						result = 4;
					}

					break;
				}
			}

			// The panel is repainted every 50 ms and frame advances, which drives the blinking
			// continue marker.
			game.redrawNeeded = 1;
			refresh();
			sleep(50);
			frame++;
		}

		clearInput();
		this.leftIcons = null;
		this.rightIcons = null;
		this.leftLabel = null;
		this.rightLabel = null;

		if (extraItems != null) {
			// The option index goes into bits 8 and up; extraSelected is a byte, so at most 127.
			result |= extraSelected << 8;
		}

		// Clearing popupLines is what removes the panel from paint.
		popupLines = null;
		extraItems = null;

		return result;
	}

	static void drawSoftKeys(Graphics graphics, int mode) {
		// Modes 1..8 choose which of two soft-key labels is drawn in which bottom corner; mode 7
		// sits 20 pixels above the bottom, and any other mode draws nothing.
		graphics.setColor(0, 255, 0);

		switch (mode) {
		case 1:
			graphics.drawString("\u786e\u5b9a", 1, screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("\u8fd4\u56de", screenWidth - 1, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);

			break;
		case 2:
			graphics.drawString("\u8fd4\u56de", 1, screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);
			graphics.drawString("\u786e\u5b9a", screenWidth - 1, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);

			break;
		case 3:
			graphics.drawString("\u8fd4\u56de", screenWidth - 1, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);

			break;
		case 4:
			graphics.drawString("\u8fd4\u56de", 1, screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);

			break;
		case 5:
			graphics.drawString("\u786e\u5b9a", 1, screenHeight,
					Graphics.LEFT | Graphics.BOTTOM);

			break;
		case 6:
			graphics.drawString("\u786e\u5b9a", screenWidth - 1, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);

			break;
		case 7:
			graphics.drawString("\u83dc\u5355", 1, screenHeight - 20,
					Graphics.LEFT | Graphics.BOTTOM);

			break;
		case 8:
			graphics.drawString("\u83dc\u5355", screenWidth - 1, screenHeight,
					Graphics.RIGHT | Graphics.BOTTOM);

			break;
		}
	}

	/**
	 * Logos read by the constructor; run empties the vector and sets it to null after the logo
	 * phase, which paint checks.
	 */
	private Vector logoImages = new Vector();
	private boolean initDone = false;
	private String[] tips = { "\u8bf7\u5728\u5267\u60c5\u6a21\u5f0f\u6559",
			"\u5b66\u5173\u7ed3\u675f\u540e\u8fdb\u884c",
			"\u6b63\u7248\u6fc0\u6d3b\uff01" };
	/**
	 * Non-null only while runMenu runs; paint draws menus only then.
	 */
	private String[] currentMenu = null;
	/**
	 * Wrapped text of the open choice panel; non-null only while runChoice runs.
	 */
	private String[] popupLines = null;
	/**
	 * Option labels of the open choice panel, or null.
	 */
	private String[] extraItems = null;
	private short panelWidth;
	private short panelHeight;
	private short panelY;
	/**
	 * The panelMode of the open panel: bits 1, 2 and 4 select button handling.
	 */
	private byte panelFlags;
	private byte extraSelected;
	private int[] leftIcons = null;
	private int[] rightIcons = null;
	private String leftLabel = null;
	private String rightLabel = null;
	static boolean wasInterrupted;
	/**
	 * Set by showNotify when returning to states 2 or 3; runSubScreen then ignores -7 until key 5
	 * clears it.
	 */
	private boolean resumePending;
	private int keyCode;
	private boolean wasHidden;
	/**
	 * Typewriter state shared with paint: lineCount is the line being typed, charIndex the next
	 * prefix length, charCount the characters shown so far across all lines, and visibleLines the
	 * prefix shown for each line.
	 */
	private int lineCount = 0;
	private short charCount = 0;
	private String[] typewriterLines;
	private short charIndex;
	private String[] visibleLines = null;
	/**
	 * false while a typewriter helper runs; paint draws the typed text only then.
	 */
	private boolean notTyping = true;
	/**
	 * Pairs of resource path and MIME type: track t uses entries 2t and 2t + 1, giving 26 tracks,
	 * so track 16 is "/st1.bin" with "audio/midi".
	 */
	private String[] soundFiles = new String[] { "/cute.mid", "audio/midi",
			"/menu.mid", "audio/midi", "/man.mid", "audio/midi",
			"/noman.mid", "audio/midi", "/woman.mid", "audio/midi",
			"/msg.mid", "audio/midi", "/lose.mid", "audio/midi", "/win.mid",
			"audio/midi", "/stage1.mid", "audio/midi", "/stage2.mid",
			"audio/midi", "/stage3.mid", "audio/midi", "/stage4_1.mid",
			"audio/midi", "/stage4_2.mid", "audio/midi", "/stage5_1.mid",
			"audio/midi", "/stage5_2.mid", "audio/midi", "/end.mid",
			"audio/midi", "/st1.bin", "audio/midi", "/st2.bin",
			"audio/midi", "/st3.bin", "audio/midi", "/st4.bin",
			"audio/midi", "/st5.bin", "audio/midi", "/st6.bin",
			"audio/midi", "/st7.bin", "audio/midi", "/st8.bin",
			"audio/midi", "/st9.bin", "audio/midi", "/open.mid",
			"audio/midi" };
	/**
	 * One slot per entry of soundFiles, twice the number of tracks, so only slots 0..25 are ever
	 * filled.
	 */
	private Player[] players = new Player[soundFiles.length];

	static {
		byte[][] defaults = new byte[1][];
		byte[] entry = new byte[3];

		entry[0] = 4;
		entry[1] = 1;
		defaults[0] = entry;
		sharedFlags = new byte[1];
		wasInterrupted = false;
	}

	public static String[] splitCsv(String src, char separator) {
		Vector parts = new Vector();
		int sep;

		// Always splits at commas: "a,,b" gives "a", "" and "b", and text without a comma gives
		// one element.
		while ((sep = src.indexOf(',')) >= 0) {
			parts.addElement(src.substring(0, sep));
			src = src.substring(sep + 1);
		}

		parts.addElement(src.substring(0));

		int size = parts.size();
		String[] out = new String[size];

		for (int i = 0; i < size; i++) {
			out[i] = (String) parts.elementAt(i);
		}

		return out;
	}

	final void showMessage(String text) {
		// hideText makes paint draw only the typed text, in white and without a panel. The width
		// is 64 pixels narrower than a normal panel, pages are made of three wrapped lines as in
		// layoutText, and each page is typed without waiting for a key.
		game.hideText = true;
		textWidth = screenWidth - 10 - 64;

		String[] lines = wrapText(text, textWidth);
		String[] pages = new String[(lines.length - 1) / 3 + 1];

		for (int i = 0; i < pages.length; i++) {
			String line0 = i * 3 < lines.length ? lines[i * 3] : "";
			String line1 = i * 3 + 1 < lines.length ? lines[i * 3 + 1] : "";
			String line2 = i * 3 + 2 < lines.length ? lines[i * 3 + 2] : "";
			pages[i] = line0 + line1 + line2;
		}

		for (int i = 0; i < pages.length; i++) {
			typeLines(wrapText(pages[i], textWidth), 3 * lineHeight);
		}

		game.hideText = false;
	}

	/**
	 * Reveals one character per 50 ms and keys do not skip it. Each step also advances game.tick
	 * and game.scrollLines.
	 */
	private void typeLines(String[] lines, int dialogHeight) {
		notTyping = false;
		// Two 50 ms ticks with an empty first line come before the reveal.
		resetTextState();
		panelHeight = (short) dialogHeight;
		panelY = 25;
		panelWidth = (short) (screenWidth - 10 - 64);
		typewriterLines = new String[lines.length];

		for (int i = 0; i < lines.length; i++) {
			typewriterLines[i] = lines[i];
		}

		visibleLines = new String[typewriterLines.length];

		int i = 2;

		visibleLines[0] = "";

		while (i > 0) {
			i--;
			++frame;
			++game.tick;
			game.scrollLines();
			game.redrawNeeded = 1;
			refresh();
			sleep(50);
		}

		// A line of n characters takes n steps showing prefixes of length 1..n: "abc" shows "a",
		// "ab", then "abc". A page of 30 characters takes about (2 + 30) * 50 ms.
		for (int line = 0; line < typewriterLines.length; line++) {
			charIndex = 1;
			lineCount = line;

			while (charIndex <= typewriterLines[line].length()) {
				visibleLines[line] = typewriterLines[line].substring(
						0, charIndex);
				++frame;
				charIndex++;
				++charCount;
				++game.tick;
				game.scrollLines();
				game.redrawNeeded = 1;
				refresh();
				sleep(50);
			}
		}

		clearInput();
		notTyping = true;
	}

	/**
	 * For each three-line page the text is typed by showScrollText and then held by showDialogPage
	 * until a key; once a page has opened the pause menu (state 111), later pages are typed but
	 * not held.
	 */
	final String[] showTextWithIcons(
			String text, int[] leftIcons, int[] rightIcons, String leftLabel,
			String rightLabel) {
		// Full width only for animTimer 0; any other value leaves room for a side picture.
		if (game.animTimer == 0) {
			textWidth = screenWidth - 10;
		} else {
			textWidth = screenWidth - 55 - 5;
		}

		String[] lines = wrapText(text, textWidth);
		String[] pages = new String[(lines.length - 1) / 3 + 1];

		for (int i = 0; i < pages.length; i++) {
			String line0 = i * 3 < lines.length ? lines[i * 3] : "";
			String line1 = i * 3 + 1 < lines.length ? lines[i * 3 + 1] : "";
			String line2 = i * 3 + 2 < lines.length ? lines[i * 3 + 2] : "";

			pages[i] = line0 + line1 + line2;
		}

		for (int i = 0; i < pages.length; i++) {
			showScrollText(wrapText(pages[i], textWidth), 3 * lineHeight, leftIcons,
					rightIcons, leftLabel, rightLabel);

			if (state != 111) {
				showDialogPage(pages[i], leftIcons, rightIcons, leftLabel,
						rightLabel);
			}
		}

		return wrapText(pages[pages.length - 1], textWidth);
	}

	private void showScrollText(
			String[] lines, int dialogHeight, int[] leftIcons, int[] rightIcons,
			String leftLabel, String rightLabel) {
		// Bottom-anchored panel of the given height; the pictures and labels are kept in fields
		// for paint and cleared at the end.
		notTyping = false;
		this.leftIcons = leftIcons;
		this.rightIcons = rightIcons;
		this.leftLabel = leftLabel;
		this.rightLabel = rightLabel;
		resetTextState();
		panelHeight = (short) dialogHeight;
		panelY = (short) (screenHeight - panelHeight - 4);
		panelWidth = (short) (screenWidth - 8);
		typewriterLines = new String[lines.length];

		for (int i = 0; i < lines.length; i++) {
			typewriterLines[i] = lines[i];
		}

		visibleLines = new String[typewriterLines.length];

		int i = 2;

		visibleLines[0] = "";

		while (i > 0) {
			i--;
			++frame;
			game.redrawNeeded = 1;
			refresh();
			sleep(50);
		}

		for (int line = 0; line < typewriterLines.length; line++) {
			charIndex = 1;
			lineCount = line;

			while (charIndex <= typewriterLines[line].length()) {
				visibleLines[line] = typewriterLines[line].substring(
						0, charIndex);
				++frame;
				charIndex++;
				++charCount;

				// a pressed key skips the delay, revealing the text faster
				if (pollKey() == 0) {
					game.redrawNeeded = 1;
					refresh();
					sleep(40);
				}
			}
		}

		// Input is cleared only after the whole text is shown, so a key held while typing keeps
		// skipping delays and is not seen by the next prompt.
		clearInput();
		this.leftIcons = null;
		this.rightIcons = null;
		this.leftLabel = null;
		this.rightLabel = null;
		notTyping = true;
	}

	private void resetTextState() {
		lineCount = 0;
		charIndex = 0;
		charCount = 0;
		visibleLines = null;
	}

	private void drawTextPanel(
			Graphics graphics, int x, int y, int w, int h,
			int[] leftIcons, int[] rightIcons, String leftLabel,
			String rightLabel) {
		int lineY;

		// animTimer 0 frames the given box, 1 widens it to the left, 2 to the right; any other
		// value draws no frame.
		if (game.animTimer == 0) {
			drawFrame(graphics, x, y, w, h, 4849664, 1);
		} else if (game.animTimer == 1) {
			drawFrame(graphics, x - 55 + 5, y,
					w + 55, h, 4849664, 1);
		} else if (game.animTimer == 2) {
			drawFrame(graphics, x, y, w + 55, h, 4849664, 1);
		}

		graphics.setColor(game.textColor);
		lineY = y + 1;
		// Text is clipped to the panel height from panelHeight rather than h.
		graphics.setClip(x, y, screenWidth, panelHeight);

		// scroll up so the line being typed stays visible
		lineY -= Math.max(
				0,
				lineCount + 1 - panelHeight / lineHeight) * lineHeight;

		// Example: with panelHeight 48 and lineHeight 16 three rows fit, so while the fourth line
		// (lineCount 3) is typed all rows shift up by 16.
		int lastLine = lineCount;

		// Earlier lines are drawn when charCount exceeds their length, which holds once they are
		// complete; the line being typed is drawn last.
		for (int i = 0; i < lineCount; i++) {
			if (charCount > visibleLines[i].length()) {
				graphics
						.drawString(visibleLines[i],
								x + 0 + 1, lineY,
								Graphics.TOP | Graphics.LEFT);
				lineY += lineHeight;
			}
		}

		if (visibleLines != null && visibleLines[lastLine] != null) {
			graphics
					.drawString(visibleLines[lastLine],
							x + 0 + 1, lineY, Graphics.TOP
									| Graphics.LEFT);
		}

		// Pictures and labels use the fixed positions 80 - x and screenWidth - 20 - x, without the
		// slideLeft choice of drawDialog.
		if (leftIcons != null) {
			drawSprite(graphics, leftIcons, 55 - x + 25, y,
					frame, -1, null);
		}

		if (rightIcons != null) {
			drawSprite(graphics, rightIcons, screenWidth - 20 - x, y,
					frame, -1, null);
		}

		if (leftLabel != null) {
			drawShadowText(
					leftLabel,
					55 - x + 25
							- font.stringWidth(leftLabel)
							/ 2, y + 30,
					graphics, 16777215, -1);
		}

		if (rightLabel != null) {
			drawShadowText(
					rightLabel,
					screenWidth - 20 - x
							- font.stringWidth(rightLabel)
							/ 2, y + 30,
					graphics, 16777215, -1);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	final void playTrack(int trackIndex, int loopCount) {
		// The index is recorded before the sound check so resuming can play it later.
		currentTrack = trackIndex;

		if (game != null && !game.soundOn) {
			return;
		}

		try {
			// Every other player is stopped and closed, so at most one player is held; an
			// exception here abandons the remaining closes.
			for (int i = 0; i < players.length - 1; i++) {
				if (trackIndex != i && players[i] != null) {
					players[i].stop();
					players[i].close();
					players[i] = null;
				}
			}
		} catch (Exception e) {
		}

		try {
			// A player is created only when the slot is empty and reused on later calls for the
			// same track.
			if (players[trackIndex] == null) {
				InputStream in = this.getClass()
						.getResourceAsStream(soundFiles[trackIndex << 1]);

				players[trackIndex] = Manager.createPlayer(in, soundFiles[
						(trackIndex << 1) + 1]);
			}

			// already started
			if (players[trackIndex].getState() == Player.STARTED) {
				// A running track is not restarted.
				return;
			}

			// A loop count of -1 repeats without end. Exceptions here are ignored, so a missing or
			// unplayable file plays nothing.
			players[trackIndex].setLoopCount(loopCount);
			players[trackIndex].start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops, closes and drops every held player; one failure ends the loop and leaves the rest as
	 * they are.
	 */
	final void stopAllSounds() {
		try {
			for (int i = 0; i < players.length - 1; i++) {
				if (players[i] != null) {
					players[i].stop();
					players[i].close();
					players[i] = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void showHint(String text) {
		// Shows the text as a blinking panel (animTimer 4) in white, one key press per page, then
		// restores both values.
		int savedKind = game.animTimer;
		int savedColor = game.textColor;

		game.animTimer = 4;
		game.textColor = 16777215;
		layoutText(text, null, null, null, null);
		game.animTimer = savedKind;
		game.textColor = savedColor;
	}

	private void refreshMenu() {
		// Restarts the menu music, then reloads the item list for the menu state; other states
		// keep currentMenu as it is.
		resetMusicMenu();
		cursor = 0;

		if (state == 4) {
			currentMenu = splitLines(texts[0]);
		} else if (state == 5) {
			currentMenu = splitLines(texts[8]);
		} else if (state == 6) {
			currentMenu = splitLines(texts[5]);
		}
	}

	private void flashSelection() {
		// Plays frames 6..9 of the selected disk, 50 ms each, then returns to the normal frame.
		animFrame = 6;

		while (animFrame <= 9) {
			refresh();
			sleep(50);
			animFrame++;
		}

		animFrame = 0;
	}

	private void resetMusicMenu() {
		// Menu music plays looped only when sound is on; the SoundPlayer is created on first use
		// and reused.
		stopAllSounds();

		if (soundPlayer == null) {
			soundPlayer = new SoundPlayer("menu");
		}

		if (game.soundOn) {
			soundPlayer.play(true);
		}
	}

	final short[] getHotspot(
			int[] frameParts, Vector frameSet, int originX, int originY,
			int anchorIndex, int frameIndex) {
		// Returns the origin plus the offset of the first piece of the set's frame 3 (slot 3
		// modulo the frame count); null for an unloaded set or an empty piece list.
		if (frameSet.size() < 2) {
			return null;
		}

		int[] parts = (int[]) frameSet.elementAt(1);
		int slot = 3 % parts.length;
		int[] cells;

		if ((cells = new int[] { parts[slot] })[0] >> 31 != 0) {
			cells = pieceTable[cells[0] & Integer.MAX_VALUE];
		}

		if (cells.length <= 0) {
			return null;
		}

		if (0 > cells.length - 1) {
			return null;
		}

		int dx = (cells[0] >> 10 & 0x3ff) - 512;
		int dy = (cells[0] & 0x3ff) - 512;

		return new short[] { (short) (dx + originX),
				(short) (dy + originY) };
	}

	final short[] getHotspotBox(
			int[] frameParts, Vector frameSet, int originX, int originY,
			int anchorIndex, int pieceIndex) {
		// Same frame selection as getHotspot; returns the width and height of the box of piece
		// pieceIndex, or of the last non-negative piece when pieceIndex is below 0. A pieceIndex
		// past the end gives null, and no matching piece gives {0, 0}.
		short[] bounds = new short[4];

		if (frameSet.size() < 2) {
			return null;
		}

		int[] parts = (int[]) frameSet.elementAt(1);
		int slot = 3 % parts.length;
		int[] cells;

		if ((cells = new int[] { parts[slot] })[0] >> 31 != 0) {
			cells = pieceTable[cells[0] & Integer.MAX_VALUE];
		}

		if (cells.length <= 0) {
			return null;
		}

		if (pieceIndex > cells.length - 1) {
			return null;
		}

		for (int cell = 0; cell < cells.length; cell++) {
			if ((pieceIndex < 0 || cell == pieceIndex) && cells[cell] >= 0) {
				int tile = cells[cell] >> 20 & 0x7ff;
				int dx = (cells[cell] >> 10 & 0x3ff) - 512;
				int dy = (cells[cell] & 0x3ff) - 512;
				int cy = originY + dy;
				int cx = originX + dx;
				int tileSlot = tile << 1;
				int tw = spriteTable[tileSlot + 1] >> 12 & 0xfff;
				int th = spriteTable[tileSlot + 1] & 0xfff;

				bounds[0] = (short) (cx - (tw >> 1));
				bounds[1] = (short) (cy - (th >> 1));
				bounds[2] = (short) (bounds[0] + tw);
				bounds[3] = (short) (bounds[1] + th);
			}
		}

		return new short[] { (short) (bounds[2] - bounds[0]),
				(short) (bounds[3] - bounds[1]) };
	}

	final void drawNumber(
			Graphics graphics, Vector numberSprites, String digits, int x, int y,
			int color, int style) {
		// Each character must be a digit, whose value is the piece drawn; pieces 10, 11 and 12 are
		// the other glyphs. A non-digit throws NumberFormatException.
		char[] chars = digits.toCharArray();

		// Style 0 is left-aligned, 14 pixels per glyph: pieces 10 and 11 at x and x + 14, digits
		// from x + 28, all switching between frames 1 and 2 every five ticks.
		if (style == 0) {
			if (frame % 10 < 5) {
				drawSpriteFrame(graphics, numberSprites, x, y, 1, 10);
				drawSpriteFrame(graphics, numberSprites, x + 14, y, 1, 11);

				for (int i = 0; i < chars.length; i++) {
					drawSpriteFrame(
							graphics,
							numberSprites,
							x + (i + 2) * 14,
							y,
							1,
							Integer.parseInt(new StringBuffer(String
									.valueOf(chars[i])).toString()));
				}
			} else {
				drawSpriteFrame(graphics, numberSprites, x, y, 2, 10);
				drawSpriteFrame(graphics, numberSprites, x + 14, y, 2, 11);

				for (int i = 0; i < chars.length; i++) {
					drawSpriteFrame(
							graphics,
							numberSprites,
							x + (i + 2) * 14,
							y,
							2,
							Integer.parseInt(new StringBuffer(String
									.valueOf(chars[i])).toString()));
				}
			}
		} else if (style == 1) {
			// Style 1 is right-aligned in frame 2: for "42" at x 100 the 2 lands at 93, the 4 at
			// 79, piece 11 at 65 and piece 12 at 30.
			for (int i = chars.length - 1; i >= 0; i--) {
				drawSpriteFrame(
						graphics,
						numberSprites,
						x - 7 - (chars.length - 1 - i) * 14,
						y,
						2,
						Integer.parseInt(new StringBuffer(
								String.valueOf(chars[i]))
								.toString()));
			}

			drawSpriteFrame(graphics, numberSprites,
					x - 7 - chars.length * 14, y, 2, 11);
			drawSpriteFrame(graphics, numberSprites,
					x - 7 - chars.length * 14 - 35, y, 2, 12);
		}
	}

	public static void drawOutlinedText(
			Graphics gfx, String text, int x, int y, int flags, int color) {
		// Four copies offset one pixel each way form the outline; the white copy goes on top.
		gfx.setColor(color);
		gfx.drawString(text, x - 1, y, flags);
		gfx.drawString(text, x + 1, y, flags);
		gfx.drawString(text, x, y - 1, flags);
		gfx.drawString(text, x, y + 1, flags);
		gfx.setColor(16777215);
		gfx.drawString(text, x, y, flags);
	}

	protected final void clearInput() {
		// Called after each handled key so one press acts once; it also drops a pending release
		// and the cooldown.
		releasePending = 0;
		pendingKey = 0;
		repeatCount = 0;
		keyCooldown = 0;
	}

	protected final int pollKey() {
		// Returns the key to act on, 0 for none, or the filler -1000. Trace of a held key: the
		// first poll returns it and sets repeatCount 4, the next four return -1000, after which
		// the key comes back on every poll. A release takes effect after the current result is
		// fixed, so a press and release between polls is still reported once, followed by a
		// cooldown of 16 polls.
		keyCode = 0;

		if (keyCooldown > 0) {
			keyCooldown--;
		}

		if (repeatCount > 0) {
			repeatCount--;
			keyCode = -1000;
		} else if (pendingKey != 0) {
			keyCode = pendingKey;

			if (repeatCount < 0) {
				repeatCount = 4;
			}
		}

		if (releasePending != 0) {
			releasePending = 0;
			pendingKey = 0;
			repeatCount = 0;
			keyCooldown = 16;
		}

		return keyCode;
	}

	protected final void keyReleased(int key) {
		// Only a pending key is released; the cooldown gets 8 polls unless one is already running.
		if (pendingKey != 0) {
			releasePending = -1;

			if (keyCooldown <= 0) {
				keyCooldown = 8;
			}
		}
	}

	protected final void keyPressed(int key) {
		// Runs on the host's event thread. The first matching pair in keyMap replaces the code.
		if (keyMap != null) {
			for (int i = 0; i < keyMap.length; i += 2) {
				if (key == keyMap[i]) {
					key = keyMap[i + 1];

					break;
				}
			}
		}

		// Rhythm mode 6 keeps only the three-slot history; mode 0 also judges the hit.
		if (state == 101 && game.mode == 6) {
			lastKeyTime = System.currentTimeMillis();

			if (lastKeyTime - prevKeyTime > 500L) {
				game.keyIndex = 0;

				for (int i = 0; i < 3; i++) {
					game.keyHistory[i] = 0;
				}
			}

			prevKeyTime = lastKeyTime;
			game.keyHistory[game.keyIndex] = key;
			// The history index cycles 0, 1, 2.
			game.keyIndex = game.keyIndex == 2 ? 0 : game.keyIndex + 1;
		}

		if (state == 101 && game.mode == 0 && game.leftSprite != null) {
			lastKeyTime = System.currentTimeMillis();

			if (lastKeyTime - prevKeyTime > 500L) {
				game.keyIndex = 0;

				for (int i = 0; i < 3; i++) {
					game.keyHistory[i] = 0;
				}
			}

			prevKeyTime = lastKeyTime;
			game.keyHistory[game.keyIndex] = key;
			game.keyIndex = game.keyIndex == 2 ? 0 : game.keyIndex + 1;

			// Trace output to the console.
			System.out.print("Time:" + game.music.player.getMediaTime());
			System.out.print("   TimeIndex:" + game.noteIndex);
			System.out.println("   TimeKey:" + game.noteTimes[game.noteIndex]);
			System.out.println();

			// a hit counts within three speed units of the note, perfect within one
			if (!game.rhythmEnded) {
				// Only notes whose type is below 5 are judged, and only while the rhythm part is
				// running. With speed 4 a noteX within ±12 is in range and within ±4 is perfect; a
				// note outside the range clears inRange but leaves perfectHit as it was.
				if (game.noteTypes[game.noteIndex] < 5) {
					if (game.noteX[game.noteIndex] <= 3 * game.speed
							&& game.noteX[game.noteIndex] >= -3
									* game.speed) {
						inRange = true;

						if (game.noteX[game.noteIndex] <= 1 * game.speed
								&& game.noteX[game.noteIndex] >= -1
										* game.speed) {
							perfectHit = true;
						} else {
							perfectHit = false;
						}
					} else {
						inRange = false;
					}
				}
			} else {
				inRange = false;
			}
		}

		// A fresh press with nothing pending and no cooldown gets -1, so pollKey starts the repeat
		// delay; a press during cooldown or over a pending key gets 0 and is returned on every
		// poll without it.
		if (pendingKey != 0 || keyCooldown > 0) {
			repeatCount = 0;
		} else {
			repeatCount = -1;
		}

		pendingKey = key;
		releasePending = 0;
	}

	protected final void hideNotify() {
		// Hiding during the logo phase is ignored, and a second hide only sets the flags.
		if (state == 0) {
			return;
		}

		wasHidden = true;
		hidden = true;

		if (state == 12) {
			return;
		}

		// The state is saved for the resume prompt; the menu music stops, every player stops on
		// the disk screen or in mode 1, and in a stage the rhythm music stops with its position
		// kept. Errors here are swallowed.
		savedState = state;

		try {
			if (soundPlayer != null) {
				soundPlayer.stop();
			}

			if (state == 7 || game.mode == 1) {
				stopAllSounds();
			}

			if (state == 101 && game.music.player != null) {
				savedMediaTime = game.music.player.getMediaTime();
				game.music.stop();
			}
		} catch (Exception e) {
		}

		if (game != null && game.mode == 1) {
			wasInterrupted = true;
		}

		// State 12 makes the blocking loops in runMenu and runChoice return and shows the resume
		// prompt.
		state = 12;
	}

	protected final void showNotify() {
		// Ignored during the logo phase; otherwise the run loop wakes and the game screen is asked
		// for a full redraw.
		if (state == 0) {
			return;
		}

		hidden = false;

		if (game != null) {
			game.redrawNeeded = 127;

			if (state == 101 && game.mode == 5) {
				refresh();
			}
		}

		if (wasHidden) {
			if (state == 2 || state == 3) {
				resumePending = true;
			}

			wasHidden = false;
		}
	}

	public final void run() {
		// Logo phase: frame starts at 5 per logo plus 1 and falls by one each 500 ms. With two
		// logos paint shows logo 0 while frame is 6..10 and logo 1 while it is 1..5; at 0 the menu
		// sprites load and the sound prompt (state 13) begins. With no logos this happens at once.
		frame = logoImages.size() * 5 + 1;

		// show each logo for five ticks
		while (frame > 0) {
			frame--;

			if (frame <= 0) {
				loadSprites(1, uiSprites, true);
				state = 13;

				break;
			}

			sleep(500);
			refresh();
		}

		// Logos are released, the shared sprite set and the help text are prepared, and the
		// GameScreen is created before the main loop.
		logoImages.removeAllElements();
		logoImages = null;
		loadSprites(2, sprites, true);
		helpLines = wrapText(texts[3], screenWidth - 8);
		texts[3] = null;
		game = new GameScreen(this);
		game.loadSoundSettingsFromStore();
		clearInput();
		frame = 0;
		frame = 0;

		try {
			long startTime;
			long endTime;

			System.currentTimeMillis();
			startTime = System.currentTimeMillis();

			// Main loop: one state step per pass, at least 50 ms apart. Screens that block (menus,
			// dialogs, typed text) hold the loop until they return.
			while (!quit) {
				if (hidden) {
					sleep(50);
				} else {
					int key;

					switch (state) {
					case 4: {
						String[] menu;

						// Without registration the last menu item is dropped: 7 items give 6, and
						// paint shows item 5 with the icon of item 6.
						if (!registered) {
							menu = new String[(splitLines(texts[0])).length - 1];

							for (int i = 0; i < menu.length; i++) {
								menu[i] = (splitLines(texts[0]))[i];
							}
						} else {
							menu = splitLines(texts[0]);
						}

						handleCommand(runMenu(menu, 3, -1,
								screenHeight - lineHeight * 3 - 10, false));

						clearInput();

						break;
					}
					case 5:
						handleCommand(runMenu(
						  splitLines(texts[8]),
						  3, -1, screenHeight - lineHeight * 3 - 10, false));

						clearInput();

						break;
					case 6:
						handleCommand(runMenu(
						  splitLines(texts[5]),
						  3, -1, screenHeight - lineHeight * 3 - 10, false));

						clearInput();

						break;
					case 7:
						// Disk screen: -7 returns to the main menu, -6 starts the stage of an
						// owned disk, -5 or 5 toggles its music, and the arrows move only while
						// nothing plays.
						switch (key = pollKey()) {
						case -7:
							SoundPlayer.setMute(false);
							stopAllSounds();
							unloadSprites(menuSprites);
							state = 4;
							loadSprites(1, uiSprites,
									true);
							refreshMenu();
							clearInput();

							break;
						case -6: {
							// Cell 1 is read as disk entry 2; other cells use their own index.
							// Play uses track 16 plus that index, so cell 0 plays "/st1.bin".
							int diskOffset = selectedCell == 1 ? 1
									: 0;

							if (game.disks[selectedCell +
							  diskOffset] ==
						  1) {
								stopAllSounds();
								unloadSprites(
										menuSprites);
								state = 101;
								game.returnMode = 2;
								game.resetProgress();
								game.enterStage(selectedCell +
								  diskOffset);
								state = 101;
							}

							clearInput();

							break;
						}
						case KEY_NUM5:
						case -5: {
							int diskOffset = selectedCell == 1 ? 1
									: 0;

							if (game.disks[selectedCell +
							  diskOffset] ==
						  1) {
								if (diskPlaying) {
									diskPlaying = false;
									stopAllSounds();

									for (animFrame = 14; animFrame <= 21; animFrame++) {
										refresh();
										sleep(50);
									}

									animFrame = 0;
								} else {
									textScroll = 8;
									diskPlaying = true;

									for (animFrame = 10; animFrame <= 13; animFrame++) {
										refresh();
										sleep(50);
									}

									animFrame = 0;
									playTrack(
									  selectedCell +
									  diskOffset + 16,
									  -1);
								}
							}

							clearInput();

							break;
						}
						case -4:
						case KEY_NUM6:
							if (!diskPlaying) {
								// Horizontal moves wrap within the row: right from column 2 goes
								// to column 0. Moving onto an owned disk flashes it.
								if ((selectedCell % 3) ==
							  2) {
									selectedCell -= 2;
								} else {
									++selectedCell;
								}

								if (game.disks[selectedCell] ==
							  1) {
									flashSelection();
								}

								refresh();
							}

							clearInput();

							break;
						case -3:
						case KEY_NUM4:
							if (!diskPlaying) {
								if ((selectedCell % 3) ==
							  0) {
									selectedCell += 2;
								} else {
									--selectedCell;
								}

								if (game.disks[selectedCell] ==
							  1) {
									flashSelection();
								}

								refresh();
							}

							clearInput();

							break;
						case -2:
						case KEY_NUM8:
							if (!diskPlaying) {
								// Vertical moves toggle between the two rows.
								if ((selectedCell / 3) ==
							  1) {
									selectedCell -= 3;
								} else {
									selectedCell += 3;
								}

								if (game.disks[selectedCell] ==
							  1) {
									flashSelection();
								}

								refresh();
							}

							clearInput();

							break;
						case -1:
						case KEY_NUM2:
							if (!diskPlaying) {
								if ((selectedCell / 3) ==
							  0) {
									selectedCell += 3;
								} else {
									selectedCell -= 3;
								}

								if (game.disks[selectedCell] ==
							  1) {
									flashSelection();
								}

								refresh();
							}

							clearInput();

							break;
						}

						// scroll the title of the playing track
						if (diskPlaying) {
							// The menu player is muted on every pass while a disk plays.
							SoundPlayer.setMute(true);
							textScroll--;

							if (textScroll < -screenWidth) {
								textScroll = screenWidth;
							}

							refresh();
						}

						break;
					case 8:
						// Reads pendingKey directly: a digit key 1..9 enters stage 11..19.
						switch (pendingKey) {
						case KEY_NUM1:
							game.returnMode = 1;
							game.enterStage(11);
							state = 101;

							break;
						case KEY_NUM2:
							game.returnMode = 1;
							game.enterStage(12);
							state = 101;

							break;
						case KEY_NUM3:
							game.returnMode = 1;
							game.enterStage(13);
							state = 101;

							break;
						case KEY_NUM4:
							game.returnMode = 1;
							game.enterStage(14);
							state = 101;

							break;
						case KEY_NUM5:
							game.returnMode = 1;
							game.enterStage(15);
							state = 101;

							break;
						case KEY_NUM6:
							game.returnMode = 1;
							game.enterStage(16);
							state = 101;

							break;
						case KEY_NUM7:
							game.returnMode = 1;
							game.enterStage(17);
							state = 101;

							break;
						case KEY_NUM8:
							game.returnMode = 1;
							game.enterStage(18);
							state = 101;

							break;
						case KEY_NUM9:
							game.returnMode = 1;
							game.enterStage(19);
							state = 101;

							break;
						}

						break;
					case 11:
						// Volume screen, reading pendingKey directly: -7 restores the saved level,
						// -6 stores the settings, left and right change the level within 0..5 and
						// apply it at once. Both exits return to the settings menu.
						switch (pendingKey) {
						case -7:
							volumeLevel = savedVolume;
							SoundPlayer.setVolume(
									2 * volumeLevel);
							clearInput();
							state = 5;
							refreshMenu();
							break;
						case -6:
							clearInput();
							game.saveSettings();
							SoundPlayer.setVolume(2 *
							  volumeLevel);
							state = 5;
							refreshMenu();
							break;
						case -4:
						case KEY_NUM6:
							if (volumeLevel <
							  5) {
								++volumeLevel;
							}

							SoundPlayer.setVolume(2 *
							  volumeLevel);
							refresh();
							clearInput();

							break;
						case -3:
						case KEY_NUM4:
							if (volumeLevel >
							  0) {
								--volumeLevel;
							}

							SoundPlayer.setVolume(2 *
							  volumeLevel);
							refresh();
							clearInput();

							break;
						}

						break;
					case 12:
						// Only key 5 leaves the resume prompt, returning to the saved state. In
						// the pause menu nothing else happens, and in mode 5 only the repaint
						// follows; otherwise music restarts: the current track in mode 1 or on the
						// disk screen, the menu music on the menus, and the rhythm music from its
						// saved position when prefetched and not finished.
						switch (pendingKey) {
						case KEY_NUM5:
							state = savedState;

							if (state != 111) {
								try {
									if (game.mode == 1) {
										if (game.soundOn) {
											SoundPlayer.setMute(
													false);
											playTrack(
											  currentTrack,
											  -1);
										} else {
											SoundPlayer.setMute(
													true);
											stopAllSounds();
										}
									} else if (game.mode != 5) {
										if (state == 7) {
											playTrack(
											  currentTrack,
											  -1);
										} else if (state == 4 ||
									  state == 5 ||
									  state == 6) {
											if (game.soundOn) {
												soundPlayer.play(
														true);
											}
										} else if (state == 101 &&
									  game.music.player != null &&
									  game.music.player.getState() == Player.PREFETCHED &&
									  !game.music.ended) {
											game.music.player.setMediaTime(savedMediaTime);
											game.music.player.start();
										}
									}
								} catch (Exception e) {
								}

								refresh();
								clearInput();
							}

							break;
						}

						break;
					case 13:
						// Sound prompt: -6 turns sound on, -7 off; volume falls back to 5 when no
						// settings load, then the main menu opens with its music.
						if ((key = pollKey()) == -6) {
							game.soundOn = true;

							if (!game.loadSettings()) {
								volumeLevel = 5;
							}

							resetMusicMenu();
							state = 4;
						} else if (key == -7) {
							System.out.println(key);
							game.soundOn = false;

							if (!game.loadSettings()) {
								volumeLevel = 5;
							}

							resetMusicMenu();
							state = 4;
						}

						refresh();
						clearInput();

						break;
					case 101:
						// In a stage the key goes to game.update, and a true result returns to the
						// main menu.
						key = pollKey();
						clearInput();

						if (game.update(key)) {
							loadSprites(1,
									uiSprites,
									true);
							state = 4;
							refreshMenu();
						} else if (key != 0) {
							switch (key) {
							case -9:
							case -6:
								// -6 or -9 opens the pause menu: in mode 0 only while its music
								// runs, saving the music position, and in mode 6 always.
								if (firstKeyPass) {
									if (game.mode == 0) {
										if (!game.music.ended &&
								  game.playing) {
											if (game.music.player != null) {
												savedMediaTime = game.music.player.getMediaTime();
												game.music.stop();
											}

											state = 111;
										}
									} else if (game.mode == 6) {
										if (game.music.player != null) {
											savedMediaTime = game.music.player.getMediaTime();
											game.music.stop();
										}

										state = 111;
									}
								} else {
									firstKeyPass = true;
								}

								clearInput();

								break;
							}
						}

						refresh();

						break;
					case 110:
						// Leave confirmation: -6 leaves the stage for the main menu, -7 goes back
						// to it.
						if ((key = pollKey()) == -6) {
							game.leaveStage();
							state = 4;
							loadSprites(1,
									uiSprites,
									true);
							refreshMenu();
							clearInput();

						} else if (key == -7) {
							state = 101;
							clearInput();
						}

						break;
					case 111:
						// Pause menu: a fixed four-item list outside mode 1, the list from
						// texts[1] in mode 1; handleCommand aligns the two.
						if (game.mode != 1) {
							handleCommand(runMenu(
							  splitLines(
							  "\u7ee7\u7eed\u6e38\u620f\n\u97f3\u6548\u5f00\u5173\n\u6e38\u620f\u5e2e\u52a9\n\u56de\u4e3b\u83dc\u5355"),
							  0, -1, -1, true));
						} else {
							handleCommand(runMenu(
							  splitLines(
							  texts[1]),
							  0, -1, -1, true));
						}

						clearInput();

						break;
					}
				}

				// keep a frame period of 50 ms
				if ((endTime = System.currentTimeMillis()) - startTime < 50L) {
					// Sleeps the rest of the 50 ms: a pass of 20 ms sleeps 30 more. Any exception
					// that escapes a pass, including an interrupted sleep, ends the loop and the
					// thread.
					Thread
							.sleep(50L
									- (endTime - startTime));
				}

				startTime = System.currentTimeMillis();
				++frame;
			}
		} catch (Exception e) {
		}
	}

	private void runSubScreen(int rows, byte nextState) {
		// Blocks like runMenu, with cursor scrolling rows 0..rows-1 without wrap. It does not
		// watch for state 12, so the resume prompt is answered here by key 5, which restores
		// savedState.
		visibleRows = (short) rows;
		cursor = 0;

		boolean active = true;

		frame = 0;
		refresh();
		savedState = state;

		while (active) {
			int key;

			if ((key = pollKey()) != 0) {
				cursor = navigate(cursor, rows,
						key, 2);

				switch (key) {
				case -7:
					// -7 leaves to nextState, except right after a return from hiding, when
					// resumePending holds it back.
					if (!resumePending) {
						active = false;
						state = nextState;
						clearInput();
						game.redrawNeeded = 127;
					}

					break;
				case KEY_NUM5:
					state = savedState;
					resumePending = false;
					refresh();
					break;
				}

				clearInput();
				refresh();
			}

			++frame;
			sleep(50);
		}
	}

	private void handleCommand(int cmd) {
		int choice;
		short[] box;
		int scroll;

		if (state == 4) {
			// Main menu commands: 0 starts a random stage, 1 the start menu, 2 the disk player, 3
			// settings, 4 the about screen, 5 and 6 quit or restart. Back (-1) matches no case, so
			// the menu just opens again.
			switch (cmd) {
			case 0:
				unloadSprites(uiSprites);
				// The first random value is discarded and a second picks the stage, with 1
				// replaced by 2.
				game.randomInt(9);
				game.returnMode = 0;

				if ((choice = game.randomInt(6)) == 1) {
					choice = 2;
				}

				game.resetProgress();
				game.enterStage(choice);
				state = 101;

				break;
			case 1:
				state = 6;
				refreshMenu();

				break;
			case 2:
				unloadSprites(uiSprites);
				// Disk player: swaps the menu sprites for set 7, mutes the menu music and loads
				// saved progress before the screen is drawn.
				loadSprites(7, menuSprites, true);
				selectedCell = 0;
				diskPlaying = false;
				SoundPlayer.setMute(true);
				state = 7;
				stopAllSounds();
				game.loadProgress();
				refresh();

				break;
			case 3:
				state = 5;
				refreshMenu();

				break;
			case 4:
				state = 2;
				// box is all zeros, so the scroll range reduces to 4/lineHeight plus the text's
				// line count minus the rows that fit, plus 1: with lineHeight 16, 25 lines and 320
				// pixels that is 0 + 25 - 20 + 1 = 6, then 7; a negative result becomes 0.
				box = new short[4];

				if ((scroll = (box[3] - box[1] +
						4) /
						lineHeight
						+
						(splitLines(texts[2])).length -
						screenHeight /
								lineHeight
						+ 1) < 0) {
					scroll = 0;
				} else {
					scroll++;
				}

				runSubScreen(scroll, (byte) 4);
				refreshMenu();

				break;
			case 5:
				stopAllSounds();

				if (game.music != null) {
					game.music.close();
				}

				// Commands 5 and 6 (unregistered) release the music and end through CatMID.quit();
				// the flag also stops the run loop.
				quit = true;
				CatMID.quit();

				break;
			case 6:
				if (!registered) {
					stopAllSounds();

					if (game.music != null) {
						game.music.close();
					}

					quit = true;
					CatMID.quit();
				} else {
					byte prevState = state;

					// Registered: RestartTask runs on its own thread; after 100 ms the state is
					// set back to what it was.
					new Thread(new RestartTask(this)).start();

					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}

					state = prevState;
					clearInput();
				}

				break;
			}
		} else if (state == 5) {
			// Back (-1) from a submenu returns to the main menu.
			if (cmd == -1) {
				state = 4;
				refreshMenu();

				return;
			}

			switch (cmd) {
			case 0:
				// Toggles sound and starts or stops the menu music with it.
				game.soundOn = !game.soundOn;

				if (game.soundOn) {
					soundPlayer.play(true);
				} else {
					soundPlayer.stop();
				}

				break;
			case 1:
				state = 3;

				// Help: the scroll range is the help line count plus 5 minus the rows that fit, at
				// least 0; runSubScreen then returns to the settings menu.
				if ((scroll = helpLines.length + 5 - screenHeight / lineHeight) < 0) {
					scroll = 0;
				}

				runSubScreen(scroll, (byte) 5);
				refreshMenu();

				break;
			case 2:
				savedVolume = volumeLevel;
				state = 11;
				refresh();

				break;
			}
		} else if (state == 6) {
			if (cmd == -1) {
				state = 4;
				refreshMenu();

				return;
			}

			// returnMode is set before the command is checked.
			game.returnMode = 1;

			switch (cmd) {
			case 0:
				unloadSprites(uiSprites);

				// Continue: without saved progress a hint is shown and a new game starts at stage
				// 24; otherwise the saved stage is entered.
				if (!game.loadProgress()) {
					showHint("\u6ca1\u6709\u5b58\u6863\uff0c\u521b\u5efa\u65b0\u6e38\u620f!");
					game.resetProgress();
					game.enterStage(24);
					state = 101;
				} else {
					System.out
							.println("load game success!");
					game.enterStage(game.stageId);
					state = 101;
				}

				break;
			case 1:
				unloadSprites(uiSprites);
				game.resetProgress();
				game.enterStage(24);
				state = 101;

				break;
			}
		} else if (state == 111) {
			// the save entry only exists in mode 1
			if (game.mode != 1 && cmd >= 1) {
				cmd++;
			}

			// Outside mode 1 the items resume, sound, help and leave thus map to 0, 2, 3 and 4;
			// back (-1) matches no case and the pause menu opens again.
			switch (cmd) {
			case 0:
				state = 101;

				try {
					// Resuming restarts the rhythm music from its saved position in mode 0, and in
					// mode 1 replays the current track or keeps sound muted.
					if (game.mode == 0 && game.music.player != null) {
						if (!game.music.ended) {
							game.music.player.setMediaTime(savedMediaTime);
							game.music.player.start();
						}
					} else if (game.mode == 1) {
						wasInterrupted = true;

						if (game.soundOn) {
							SoundPlayer.setMute(false);
							playTrack(currentTrack, -1);
						} else {
							SoundPlayer.setMute(true);
							stopAllSounds();
						}
					}
				} catch (Exception e) {
				}

				refresh();

				break;
			case 1:
				if (game.saveProgress(game.stageId,
						game.chapterId, game.savedCommand)) {
					System.out.println("save game success!");
					showHint("\u4fdd\u5b58\u6e38\u620f\u6210\u529f!");
				}

				state = 111;

				break;
			case 2:
				// A sound change mutes or unmutes the player at once only in mode 0.
				game.soundOn = !game.soundOn;

				if (game.mode == 0) {
					if (game.soundOn) {
						SoundPlayer.setMute(false);
					} else {
						SoundPlayer.setMute(true);
						stopAllSounds();
					}
				}

				state = 111;

				break;
			case 3:
				state = 3;

				if ((scroll = helpLines.length +
						5 - screenHeight /
						lineHeight) < 0) {
					scroll = 0;
				}

				runSubScreen(scroll, (byte) 111);

				break;
			case 4:
				game.leaveStage();
				loadSprites(1, uiSprites, true);
				state = 4;
				refreshMenu();

				break;
			}
		}
	}

	protected final void paint(Graphics graphics) {
		// Runs on the host's UI thread, mostly through refresh from the game thread; the state
		// picks the base screen, then the loading overlay or the choice panel, then any typed text
		// are drawn on top.
		graphics.setFont(font);

		switch (state) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 6:
			// The background is drawn only once the menu sprites exist or during the logo phase.
			if (uiSprites.size() > 0 || logoImages != null) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				if (state == 0) {
					for (int i = 0; i < logoImages.size(); i++) {
						// With n logos, logo i shows on a white screen while frame is above n*5 -
						// (i+1)*5 and at most n*5 - i*5.
						if (frame > logoImages.size() * 5 - (i + 1)
								* 5
								&& frame <= logoImages.size() * 5
										- i
										* 5) {
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							graphics.drawImage((Image) logoImages.elementAt(i),
									screenWidth >> 1, screenHeight >> 1,
									Graphics.VCENTER | Graphics.HCENTER);
						}
					}
				} else {
					drawSpriteFrame(graphics, uiSprites, screenWidth / 2,
							screenHeight / 2, 0, -1);
				}
			}

			if (state != 4 && state != 5 && state != 6) {
				// State 1 shows a waiting message until the game screen exists.
				if (state == 1 && game == null) {
					drawShadowText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85",
							screenWidth / 2 - font.stringWidth("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85") / 2,
							screenHeight - lineHeight, graphics, 16777215, 0);
				}

				break;
			}

			if (currentMenu != null) {
				String[] items = currentMenu;
				int iconSet = 6;
				int visibleCount = 0;
				int menuX = screenWidth - 10 - 71;
				int menuTop = screenHeight - 20 - 144;

				// The main menu shows five rows 36 pixels apart with arrows above and below
				// bobbing one pixel every four ticks; the settings and start menus show two rows.
				if (state == 4) {
					visibleCount = 5;
					iconSet = 6;
					menuTop = screenHeight - 50 - 180
							+ 35;

					drawSpriteFrame(
							graphics,
							uiSprites,
							menuX
									+ (screenWidth - (menuX + 20))
									/ 2,
							menuTop + 144 + lineHeight + 20 + frame / 4 % 2,
							2, 1);

					drawSpriteFrame(
							graphics,
							uiSprites,
							menuX
									+ (screenWidth - (menuX + 20))
									/ 2,
							menuTop - 10 - frame / 4 % 2, 2, 0);
				} else if (state == 5) {
					visibleCount = 2;
					iconSet = 7;
				} else if (state == 6) {
					visibleCount = 2;
					iconSet = 8;
				}

				int firstRow;

				// The first row keeps the cursor on the last visible row and rows wrap: with 6
				// items, 5 rows and cursor 5 the rows show items 1..5.
				if ((firstRow = cursor - visibleCount + 1) < 0) {
					firstRow = 0;
				}

				int rowY = menuTop;

				for (int row = 0; row < visibleCount; row++) {
					int rowIndex;

					int itemIndex = rowIndex = (row + firstRow)
							% items.length;

					// without registration the menu lacks one entry, so the later icons shift
					if (state == 4 && !registered && itemIndex == 5) {
						itemIndex = 6;
					}

					// Icon frames: piece 2i for the selected item and 2i + 1 otherwise; the sound
					// entry, found by its text, adds an on or off marker.
					if (rowIndex == cursor) {
						drawSpriteFrame(graphics, uiSprites, menuX
								+ 40 - (shiftX << 2), rowY + 13, 5,
								0);

						if (shiftX == 5) {
							drawSpriteFrame(
									graphics,
									uiSprites,
									menuX
											+ 40,
									rowY + 13, iconSet,
									itemIndex * 2);

							if (items[rowIndex].equals("\u97f3\u6548\u5f00\u5173")) {
								if (game.soundOn) {
									drawSpriteFrame(
											graphics,
											uiSprites,
											menuX
													+ 40
													- 51,
											rowY + 13, 7,
											8);
								} else {
									drawSpriteFrame(
											graphics,
											uiSprites,
											menuX
													+ 40
													- 51,
											rowY + 13, 7,
											6);
								}
							}

							// Shine: a sprite moving 10 pixels per tick over a 300-pixel cycle,
							// clipped to the selected row's height.
							if (blinkPhase == 3) {
								short[] clip = new short[4];

								clip[1] = (short) (rowY + 2);
								clip[2] = screenWidth;
								clip[3] = (short) (rowY
										+ lineHeight + 10 - 2);

								int scrollX = menuX
										- 40 + frame * 10 % 300;
								int scrollY = rowY - 3
										+ (lineHeight + 10) / 2;

								if (uiSprites.size() >= 2) {
									drawSprite(
											graphics,
											(int[]) uiSprites.elementAt(1),
											scrollX, scrollY, 1, -1, clip);
								}
							}
						} else {
							drawSpriteFrame(
									graphics,
									uiSprites,
									menuX
											+ 40,
									rowY + 13, iconSet,
									itemIndex * 2);

							if (items[rowIndex].equals("\u97f3\u6548\u5f00\u5173")) {
								if (game.soundOn) {
									drawSpriteFrame(
											graphics,
											uiSprites,
											menuX
													+ 40
													- 51,
											rowY + 13, 7,
											9);
								} else {
									drawSpriteFrame(
											graphics,
											uiSprites,
											menuX
													+ 40
													- 51,
											rowY + 13, 7,
											7);
								}
							}
						}
					} else {
						drawSpriteFrame(graphics, uiSprites, menuX
								+ 40, rowY + 13, 5, 0);

						drawSpriteFrame(graphics, uiSprites, menuX
								+ 40, rowY + 13, iconSet,
								itemIndex * 2 + 1);
					}

					rowY += 36;
				}

				switch (state) {
				case 4:
					drawSoftKeys(graphics, 5);

					break;
				case 5:
				case 6:
					drawSoftKeys(graphics, 1);

					break;
				}

				graphics.getFont().getHeight();
				graphics.getFont().stringWidth(tips[0]);
			}

			break;
		case 2: {
			// About screen: centred vertically when it fits, otherwise scrolled by cursor rows;
			// with 10 items and lineHeight 16 the block is 164 pixels and starts at 78, text from
			// 80.
			String[] items = splitLines(texts[2]);
			short[] box = new short[4];

			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			int scroll = box[3] - box[1] + 4 + items.length * lineHeight;

			scroll = scroll > screenHeight ? -cursor * lineHeight + 2
					: (screenHeight - scroll) / 2;

			int lineY = scroll + box[3] - box[1] + 2;

			graphics.setColor(16777184);

			for (int i = 0; i < items.length; i++) {
				graphics.drawString(items[i], screenWidth / 2,
						lineY, Graphics.TOP
								| Graphics.HCENTER);

				lineY += lineHeight;
			}

			drawSoftKeys(graphics, 3);

			break;
		}
		case 3:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			// Help text uses drawDialog with cursor as the first row shown.
			drawDialog(graphics, 4, 4, screenWidth - 8, screenHeight - 28,
					helpLines, cursor, null, null, null, null);
			graphics.setColor(255, 0, 0);

			// arrow down when more text follows
			if (cursor >= 0 && cursor + 1 < visibleRows) {
				graphics.drawLine(screenWidth / 2 - 5, screenHeight - 6, screenWidth / 2 + 5, screenHeight - 6);
				graphics.drawLine(screenWidth / 2 - 4, screenHeight - 5, screenWidth / 2 + 4, screenHeight - 5);
				graphics.drawLine(screenWidth / 2 - 3, screenHeight - 4, screenWidth / 2 + 3, screenHeight - 4);
				graphics.drawLine(screenWidth / 2 - 2, screenHeight - 3, screenWidth / 2 + 2, screenHeight - 3);
				graphics.drawLine(screenWidth / 2 - 1, screenHeight - 2, screenWidth / 2 + 1, screenHeight - 2);
			}

			// arrow up when scrolled
			if (cursor > 0) {
				graphics.drawLine(screenWidth / 2 - 5, 6, screenWidth / 2 + 5, 6);
				graphics.drawLine(screenWidth / 2 - 4, 5, screenWidth / 2 + 4, 5);
				graphics.drawLine(screenWidth / 2 - 3, 4, screenWidth / 2 + 3, 4);
				graphics.drawLine(screenWidth / 2 - 2, 3, screenWidth / 2 + 2, 3);
				graphics.drawLine(screenWidth / 2 - 1, 2, screenWidth / 2 + 1, 2);
			}

			drawSoftKeys(graphics, 3);

			break;
		case 7: {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(3015249);
			// Disk screen: six disks at 50 + column*70, 60 + row*60; unowned disks use frames 0
			// and 2, owned ones 1, 3, 13 while playing, or animFrame during an animation.
			graphics.fillRect(5, 5, screenWidth - 10, 180 + 1);
			graphics.setColor(16777215);
			graphics.drawRect(6, 6, screenWidth - 10 - 3,
					180 - 2);

			byte diskOffset = 0;

			for (int diskIndex = 0; diskIndex < 6; ++diskIndex) {
				if (game.disks[diskIndex] == 0) {
					if (selectedCell == diskIndex) {
						drawSpriteFrame(graphics, menuSprites, 50 + diskIndex % 3 *
								70, 60 + diskIndex / 3 * 60, 2, -1);
					} else {
						drawSpriteFrame(graphics, menuSprites, 50 + diskIndex % 3 *
								70, 60 + diskIndex / 3 * 60, 0, -1);
					}
				} else if (selectedCell == diskIndex) {
					if (animFrame > 0) {
						drawSpriteFrame(graphics, menuSprites, 50 + diskIndex %
								3 * 70, 60 + diskIndex / 3 * 60,
								animFrame, -1);
					} else if (!diskPlaying) {
						drawSpriteFrame(graphics, menuSprites, 50 + diskIndex %
								3 * 70, 60 + diskIndex / 3 * 60, 3, -1);
					} else {
						drawSpriteFrame(graphics, menuSprites, 50 + diskIndex %
								3 * 70, 60 + diskIndex / 3 * 60, 13, -1);
					}
				} else {
					drawSpriteFrame(graphics, menuSprites, 50 + diskIndex % 3 * 70,
							60 + diskIndex / 3 * 60, 1, -1);
				}
			}

			graphics.setColor(16777215);
			// Below the grid a strip holds the title box: one row for an owned disk, two for a
			// locked one with a note.
			graphics.drawLine(0, 180 + 11, screenWidth, 180 + 11);
			graphics.setColor(4849664);
			graphics.fillRect(0, 180 + 12, screenWidth,
					screenHeight - (180 + 12));

			if (game.disks[selectedCell] == 1) {
				drawFrame(graphics, 5, 180 + 18,
						screenWidth - 10, lineHeight + 3, 4849664,
						1);
			} else {
				drawFrame(graphics, 5, 180 + 18,
						screenWidth - 10, 2 * (lineHeight + 3),
						4849664, 1);
			}

			String[] items = splitLines(texts[9]);

			if (diskPlaying) {
				drawShadowText(items[selectedCell], textScroll,
						180 + 19, graphics, 16777215, -1);

				// While playing, the scrolling title is masked at both ends of the box by a filled
				// bar with a white line.
				graphics.setColor(4849664);
				graphics.fillRect(0, 180 + 19, 8, lineHeight);
				graphics.setColor(16777215);
				graphics.drawLine(2, 180 + 19, 2,
						180
								+ 19 + lineHeight);

				graphics.setColor(4849664);
				graphics.fillRect(screenWidth - 10, 180 + 19, 10,
						lineHeight);

				graphics.setColor(16777215);
				graphics.drawLine(screenWidth - 3, 180 + 19,
						screenWidth - 3,
						180 + 19 + lineHeight);

			} else if (game.disks[selectedCell] == 1) {
				drawShadowText(items[selectedCell], 8, 180 + 19,
						graphics, 16777215, -1);
			} else {
				drawShadowText(items[selectedCell], 8, 180 + 19,
						graphics, 16777215, -1);

				drawShadowText("(\u9700\u5728\u5531\u7247\u5e97\u8d2d\u4e70)", 8, 180 + 19 + lineHeight + 3,
						graphics, 16777215, -1);

			}

			// Owned disks show a play or stop button under the box.
			if (game.disks[selectedCell] == 1) {
				drawFrame(graphics, screenWidth / 2 - 16,
						screenHeight / 2 + 132, 16 * 2,
						13 + 2, 4849664, 1);
				if (diskPlaying) {
					drawSpriteFrame(graphics, menuSprites,
							screenWidth / 2 + 1,
							screenHeight / 2 + 8 + 132,
							5, -1);
				} else {
					drawSpriteFrame(graphics, menuSprites,
							screenWidth / 2 + 2,
							screenHeight / 2 + 8 + 132,
							4, -1);
				}
			}

			diskOffset = 0;

			if (selectedCell == 1) {
				diskOffset = 1;
			}

			// The left soft-key icon uses the same cell-to-disk mapping as the run loop.
			if (game.disks[selectedCell + diskOffset] == 1) {
				drawSpriteFrame(
						graphics, sprites,
						10, screenHeight - 10,
						4, 0);
			}

			drawSpriteFrame(
					graphics, sprites,
					screenWidth - 10,
					screenHeight - 10,
					4, 1);
			break;
		}
		case 8:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			drawShadowText("\u8bf7\u8f93\u5165\u9700\u8981\u7684\u5173\u5361\u53f7", screenWidth / 2
					- font.stringWidth("\u8bf7\u8f93\u5165\u9700\u8981\u7684\u5173\u5361\u53f7") / 2,
					screenHeight / 2 - 20, graphics,
					16777215, -1);

			drawShadowText("(\u4e0d\u9700\u8981\u6309\u4e95\u53f7\u7ed3\u675f)", screenWidth / 2
					- font.stringWidth("(\u4e0d\u9700\u8981\u6309\u4e95\u53f7\u7ed3\u675f)") / 2,
					screenHeight / 2, graphics, 16777215, -1);

			break;
		case 11:
			graphics.setColor(3015249);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawSpriteFrame(
					graphics,
					sprites,
					screenWidth / 2,
					screenHeight / 2 - 30,
					1, 0);

			// volume bars
			if (volumeLevel > 0) {
				graphics.setColor(16711680);

				for (int i = 0; i < volumeLevel; i++) {
					// Bar i is 10 pixels wide, (i+1)*10 tall and ends on the same bottom line: bar
					// 0 sits at centre - 35, bar 4 at centre + 25. All five outlines are drawn,
					// filled ones only up to volumeLevel.
					graphics.fillRect(
							screenWidth / 2 - 5 - 15 * (2 - i),
							screenHeight / 2 + 40 - i * 10,
							10, (i + 1) * 10);
				}
			}

			graphics.setColor(16773632);

			for (int i = 0; i < 5; i++) {
				graphics.drawRect(
						screenWidth / 2 - 5 - 15 * (2 - i),
						screenHeight / 2 + 40 - i * 10,
						10, (i + 1) * 10);
			}

			// minus and plus signs
			graphics.setColor(16773632);
			graphics.fillRect(
					screenWidth / 2 - 50 - 5,
					screenHeight / 2 + 40, 10, 2);

			graphics.fillRect(
					screenWidth / 2 + 50,
					screenHeight / 2 + 40, 10, 2);
			graphics.fillRect(
					screenWidth / 2 + 50 + 4,
					screenHeight / 2 + 40 - 4, 2, 10);

			drawSpriteFrame(graphics, uiSprites, 10, screenHeight - 8, 4, 2);
			drawSpriteFrame(graphics, uiSprites, 18, screenHeight - 8, 4, 2);
			drawSpriteFrame(graphics, uiSprites, 30, screenHeight - 8, 4, 0);
			drawSpriteFrame(
					graphics, uiSprites, screenWidth - 30, screenHeight - 8,
					4, 1);

			drawSpriteFrame(
					graphics, uiSprites, screenWidth - 18, screenHeight - 8,
					4, 3);

			drawSpriteFrame(
					graphics, uiSprites, screenWidth - 10, screenHeight - 8,
					4, 3);

			break;
		case 12:
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			drawOutlinedText(graphics, "\u63095\u952e\u7ee7\u7eed",
					screenWidth >> 1,
					screenHeight >> 1, Graphics.BASELINE
							| Graphics.HCENTER,
					16711811);

			break;
		case 13:
			graphics.setColor(3015249);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			drawSpriteFrame(
					graphics,
					uiSprites,
					screenWidth / 2,
					screenHeight / 2,
					3, -1);

			drawSpriteFrame(graphics, uiSprites, 10, screenHeight - 8, 4, 2);
			drawSpriteFrame(graphics, uiSprites, 18, screenHeight - 8, 4, 2);
			drawSpriteFrame(graphics, uiSprites, 30, screenHeight - 8, 4, 0);
			drawSpriteFrame(
					graphics, uiSprites, screenWidth - 30, screenHeight - 8,
					4, 1);

			drawSpriteFrame(
					graphics, uiSprites, screenWidth - 18, screenHeight - 8,
					4, 3);

			drawSpriteFrame(
					graphics, uiSprites, screenWidth - 10, screenHeight - 8,
					4, 3);

			break;
		case 101:
			game.draw(graphics);
			break;
		case 110:
			graphics.setColor(3015249);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			drawSpriteFrame(
					graphics, sprites, screenWidth >> 1,
					screenHeight >> 1, 4, 2);
			drawSpriteFrame(
					graphics, sprites, (screenWidth >> 1) + 35,
					screenHeight >> 1, 4, 3);
			drawSpriteFrame(
					graphics, sprites, 10, screenHeight - 10, 4,
					0);
			drawSpriteFrame(
					graphics, sprites, screenWidth - 10, screenHeight - 10, 4, 1);

			break;
		case 111:
			if (currentMenu != null) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				String[] items = currentMenu;
				// Pause box: as wide as the widest item plus 16, one row per item (or itemCount),
				// centred when menuX or menuY is negative; the cursor's item is white, the others
				// another colour.
				int menuX = this.menuX;
				int top = menuY;
				int count = itemCount;
				int[] widths = new int[items.length];
				int maxWidth = font.stringWidth(items[0]);

				widths[0] = maxWidth;

				for (int i = 1; i < items.length; i++) {
					int width = font.stringWidth(items[i]);

					widths[i] = width;

					if (maxWidth < width) {
						maxWidth = width;
					}
				}

				int boxW = maxWidth + 16;

				if (count <= 0) {
					count = items.length;
				}

				byte rowH = lineHeight;
				int boxH = rowH * count;

				// negative coordinates mean centred on screen
				if (menuX < 0) {
					menuX = screenWidth - boxW >> 1;
				}

				if (top < 0) {
					top = screenHeight - boxH >> 1;
				}

				drawFrame(graphics, menuX, top, boxW, boxH, 4849664, 1);

				int firstRow;

				if ((firstRow = cursor - count + 1) < 0) {
					firstRow = 0;
				}

				int rowY = top + 1;
				int centerX = menuX + boxW / 2;

				for (int row = 0; row < count; row++) {
					int idx = (row + firstRow) % items.length;

					drawShadowText(
							items[idx],
							centerX - widths[idx] / 2,
							rowY,
							graphics,
							idx == cursor ? 16777215
									: 10066329,
							-1);

					// sound entry: show the state it switches to
					if (idx == (game.mode != 1 ? 1 : 2)) {
						if (game.soundOn) {
							drawShadowText(
							  "\u5173",
							  centerX - widths[idx] / 2
							  + font.stringWidth("\u97f3\u4e50\u5f00"),
							  rowY,
							  graphics,
							  10066329,
							  -1);

						} else {
							drawShadowText(
							  "\u5f00",
							  centerX - widths[idx] / 2
							  + font.stringWidth("\u97f3\u4e50"),
							  rowY,
							  graphics,
							  10066329,
							  -1);
						}
					}

					rowY += rowH;
				}

				drawSoftKeys(graphics, 5);
			}

			break;
		default:
			break;
		}

		// The loading view replaces everything, showing frame 6 + progress/10 of the shared set: 7
		// at 10 percent, 16 at 100.
		if (loadProgress > 0 && showLoading) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			drawShadowText(
				  "\u8f7d\u5165\u4e2d...",
				  screenWidth / 2 -
				  font.stringWidth("\u8f7d\u5165\u4e2d...") / 2,
				  screenHeight / 2 - 20,
				  graphics, 16777215, -1);

			drawSpriteFrame(graphics, sprites, screenWidth >> 1,
					screenHeight >> 2, 6 + loadProgress /
							10,
					-1);

		} else if (popupLines != null) {
			// Choice panel: animTimer 1 and 2 place a three-row dialog at fixed positions beside a
			// side picture; other values use the position runChoice computed.
			int baseX = (screenWidth - panelWidth) / 2;
			short top;
			int bottom = (top = panelY) + panelHeight;

			if (game.animTimer != 0 && game.animTimer != 3
					&& game.animTimer != 4) {
				if (game.animTimer == 1) {
					drawDialog(graphics, 55, screenHeight
									- 6 * lineHeight
									- 20,
							screenWidth - 55
									- 10,
							lineHeight * 3, popupLines,
							cursor, leftIcons,
							rightIcons, leftLabel,
							rightLabel);
				} else if (game.animTimer == 2) {
					drawDialog(graphics, 5, screenHeight
									- 3 * lineHeight
									- 10,
							screenWidth - 55
									- 10,
							lineHeight * 3, popupLines,
							cursor, leftIcons,
							rightIcons, leftLabel,
							rightLabel);
				}
			} else {
				drawDialog(graphics, baseX, top, panelWidth,
						panelHeight, popupLines,
						cursor, leftIcons, rightIcons,
						leftLabel, rightLabel);
			}

			graphics.setClip(baseX, top, panelWidth, panelHeight);

			if (extraItems != null) {
				// Options start just below the text rows and are clipped to the panel; the
				// selected one gets a filled bar and black text.
				int extraY = top + (popupLines.length
						* lineHeight + 2);
				int extraX = baseX + panelWidth / 2;

				for (int i = 0; i < extraItems.length &&
						extraY < bottom; extraY += lineHeight, ++i) {
					int halfW = font.stringWidth(extraItems[i]) / 2;

					if (i == extraSelected) {
						graphics.setColor(16777114);
						graphics.fillRect(extraX - halfW - 3,
								extraY - 1, halfW * 2 + 6, lineHeight);
					}

					drawShadowText(
							extraItems[i],
							extraX - halfW, extraY, graphics, i ==
							  extraSelected ? 0 : 16777215, -1);

				}
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			// Without buttons a continue marker blinks: frame/3 % 3 is nonzero in two periods out
			// of three.
			if ((panelFlags & 7) == 0 && (frame / 3) % 3 != 0) {
				drawSpriteFrame(graphics, sprites, 5, screenHeight - 2, 2, -1);
			}
		}

		if (!notTyping) {
			int baseX = (screenWidth - panelWidth) / 2;
			short top = panelY;

			// With hideText the typed text is drawn bare in white, scrolled like drawTextPanel,
			// and paint ends here.
			if (game.hideText) {
				graphics.setColor(16777215);

				int startX = baseX;
				int startY = top;

				graphics.setClip(startX, startY, screenWidth, panelHeight);

				startY -= Math.max(
						0,
						lineCount + 1 - panelHeight / lineHeight) * lineHeight;

				int lastLine = lineCount;

				for (int i = 0; i < lineCount; i++) {
					if (charCount > visibleLines[i].length()) {
						graphics
								.drawString(visibleLines[i],
										startX + 0, startY,
										Graphics.TOP | Graphics.LEFT);

						startY += lineHeight;
					}
				}

				if (visibleLines != null && visibleLines[lastLine] != null) {
					graphics.drawString(visibleLines[lastLine],
							startX + 0, startY, Graphics.TOP
									| Graphics.LEFT);
				}

				graphics.setClip(0, 0, screenWidth, screenHeight);

				return;
			}

			// Otherwise the panel follows animTimer 0, 1 or 2; other values draw no typed text.
			if (game.animTimer == 0) {
				drawTextPanel(graphics, baseX, top, panelWidth,
						panelHeight, leftIcons, rightIcons,
						leftLabel, rightLabel);
			} else if (game.animTimer == 1) {
				drawTextPanel(graphics, 55, screenHeight
								- 6 * lineHeight
								- 20,
						screenWidth - 55
								- 10,
						lineHeight * 3, leftIcons,
						rightIcons, leftLabel, rightLabel);

			} else if (game.animTimer == 2) {
				drawTextPanel(graphics, 5, screenHeight
								- 3 * lineHeight
								- 10,
						screenWidth - 55
								- 10,
						lineHeight * 3, leftIcons,
						rightIcons, leftLabel, rightLabel);

			}
		}
	}
}
