/*
 * Collects blank image specs, tiles, pieces, multi-piece frames and animation banks in shared
 * lists, builds the sprite sets and per-stage banks from them, and serialises everything with the
 * texts and stage labels into one packed file. The write method runs buildSets and buildBanks
 * first, because the size check, the header and the per-stage resource ids all read the lists
 * those two fill. Images, tiles, piece lists and banks are referred to by their list index, so
 * entries are only ever appended. After the packed file it draws each image spec as its own PNG
 * and writes short MIDI tunes, some lengthened from the stage note data.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources: /res.png, the packed data file laid out as MainCanvas's
 * constructor, loadSprites and loadLevel read it; the blank placeholder images /N.png it refers
 * to; and the MIDI sounds. Texts and levels come from the data folder (texts.txt, stageN.txt),
 * whose "== n" lines open label n. Run by the build: java gen/ResGen.java gen/data outDir
 */
public class ResGen {

	// image shapes
	static final int BOX = 0, FILL = 1, RIGHT = 2, LEFT = 3, UP = 4, DOWN = 5, DIGIT = 6, DOTS = 7;
	static final int GREY = 0x808080, WHITE = 0xffffff, YELLOW = 0xffff00, GREEN = 0x00c000,
			RED = 0xe00000, BLUE = 0x4060ff, CYAN = 0x00c0c0, PINK = 0xff60c0;

	/**
	 * Each entry is {width, height, colour, shape, param}; its index is the image id used by tiles
	 * and by the N.png file name.
	 */
	final List<int[]> images = new ArrayList<>();
	/**
	 * Maps the joined spec to its id so identical specs share one image.
	 */
	final Map<String, Integer> imageIds = new HashMap<>();
	/**
	 * Each entry is the two packed ints built by tile; the index is the tile id that pieces carry.
	 */
	final List<int[]> tiles = new ArrayList<>();
	/**
	 * Piece arrays of frames with more than one piece; the index goes into the frame value with
	 * bit 31 set.
	 */
	final List<int[]> pieceLists = new ArrayList<>();
	/**
	 * Each bank is an array of animations, each an array of frame values.
	 */
	final List<int[][]> banks = new ArrayList<>();

	/** A placeholder image of the given size, colour and shape; shared when asked again. */
	int image(int w, int h, int color, int shape, int param) {
		// Two identical requests share one image, though each still gets its own tile, since tile
		// never looks up earlier tiles.
		String key = w + "," + h + "," + color + "," + shape + "," + param;
		Integer id = imageIds.get(key);
		if (id == null) {
			id = images.size();
			images.add(new int[] { w, h, color, shape, param });
			imageIds.put(key, id);
		}
		return id;
	}

	/** A tile over a w x h region of an image, drawn untransformed. */
	int tile(int image, int ox, int oy, int w, int h) {
		// Packs the image id into the top 8 bits and ox, oy biased by 2048 into 12 bits each, so
		// offsets range -2048..2047; the second int holds w above bit 12 and h below. For example
		// tile(3, 0, 0, 40, 26) gives 0x03800800 and 0x0002801A.
		tiles.add(new int[] { image << 24 | (ox + 2048) << 12 | (oy + 2048), w << 12 | h });
		// write refuses more than 2048 tiles: a tile id of 2048 shifted by 20 in piece would set
		// bit 31, which frame uses to mark a piece list.
		return tiles.size() - 1;
	}

	int piece(int tile, int dx, int dy) {
		// dx and dy are biased by 512 into 10 bits each, so they must stay in -512..511. For
		// example piece(5, 0, -60) is 5 << 20 | 512 << 10 | 452 = 0x005801C4.
		return tile << 20 | (dx + 512) << 10 | (dy + 512);
	}

	/** A piece showing a whole placeholder image, centred dx, dy from the draw point. */
	int shape(int w, int h, int color, int shape, int param, int dx, int dy) {
		// Each call appends a new tile covering the whole image from 0, 0, even when the image
		// itself is shared.
		return piece(tile(image(w, h, color, shape, param), 0, 0, w, h), dx, dy);
	}

	int box(int w, int h, int color) {
		return shape(w, h, color, BOX, 0, 0, 0);
	}

	int digit(int d, int color) {
		return shape(10, 14, color, DIGIT, d, 0, 0);
	}

	/** One frame: a single piece as it is, several through the piece table. */
	int frame(int... pieces) {
		// A bare piece keeps bit 31 clear while its tile id is below 2048, which tells it apart
		// from a list reference.
		if (pieces.length == 1) {
			return pieces[0];
		}
		pieceLists.add(pieces);
		// Bit 31 marks a piece list; the low bits are its index in pieceLists.
		return 0x80000000 | (pieceLists.size() - 1);
	}

	int digits(int color, int... extra) {
		// Piece d shows digit d for 0..9, so a digit value indexes the frame directly; extra
		// pieces follow from index 10.
		int[] p = new int[10 + extra.length];
		for (int d = 0; d < 10; d++) {
			p[d] = digit(d, color);
		}
		System.arraycopy(extra, 0, p, 10, extra.length);
		return frame(p);
	}

	/** An animation of n frames of one box growing by step px. */
	int[] grow(int n, int w, int h, int step, int color) {
		// Frame i is the box enlarged by i * step in both directions; grow(29, 40, 20, 2, CYAN)
		// ends at 96 x 76.
		int[] frames = new int[n];
		for (int i = 0; i < n; i++) {
			frames[i] = box(w + i * step, h + i * step, color);
		}
		return frames;
	}

	int bank(int[]... anims) {
		// The array is kept by reference; bank ids are written as single bytes in the stage
		// records, which is why write caps banks at 127.
		banks.add(anims);
		return banks.size() - 1;
	}

	// ---- the sprite sets and banks that the code draws ----

	int[][] spriteSets = new int[9][];

	/**
	 * Fills the nine sprite sets that write stores, each an array of frame values.
	 */
	void buildSets() {
		int[] menuIcons = new int[14];
		// Entry 2i is the yellow icon and 2i + 1 the grey one, both with i + 1 dots.
		for (int i = 0; i < 7; i++) {
			menuIcons[2 * i] = shape(70, 30, YELLOW, DOTS, i + 1, 0, 0);
			menuIcons[2 * i + 1] = shape(70, 30, GREY, DOTS, i + 1, 0, 0);
		}
		// the settings' three entries look like the main menu's first three
		int[] settingsIcons = new int[10];
		// Copies the first three icon pairs, six entries.
		System.arraycopy(menuIcons, 0, settingsIcons, 0, 6);
		settingsIcons[6] = shape(14, 14, RED, BOX, 0, 0, 0);
		settingsIcons[7] = shape(12, 12, RED, BOX, 0, 0, 0);
		settingsIcons[8] = shape(14, 14, GREEN, FILL, 0, 0, 0);
		settingsIcons[9] = shape(12, 12, GREEN, FILL, 0, 0, 0);
		int[] softKeys = { shape(16, 12, GREEN, FILL, 0, 0, 0), shape(16, 12, RED, FILL, 0, 0, 0),
				shape(8, 10, WHITE, LEFT, 0, 0, 0), shape(8, 10, WHITE, RIGHT, 0, 0, 0),
				shape(16, 16, GREEN, BOX, 0, 0, 0), shape(16, 16, RED, BOX, 0, 0, 0) };
		// set 1: menus, sound prompt and volume screen
		spriteSets[1] = new int[] { box(236, 316, BLUE), box(60, 8, WHITE),
				frame(shape(16, 10, WHITE, UP, 0, 0, 0), shape(16, 10, WHITE, DOWN, 0, 0, 0)),
				frame(shape(120, 60, YELLOW, BOX, 0, 0, 0), shape(40, 20, GREEN, FILL, 0, -30, 0),
						shape(40, 20, RED, BOX, 0, 30, 0)),
				frame(softKeys[0], softKeys[1], softKeys[2], softKeys[3]),
				shape(12, 12, YELLOW, RIGHT, 0, 0, 0), frame(menuIcons), frame(settingsIcons),
				frame(menuIcons[0], menuIcons[1], menuIcons[2], menuIcons[3]) };
		// set 2: panel corners, soft keys, markers and the loading bar
		int[] general = new int[17];
		// One piece reused four times in a single frame.
		int corner = box(6, 6, WHITE);
		general[0] = frame(corner, corner, corner, corner);
		general[1] = box(60, 40, YELLOW);
		general[2] = shape(8, 8, WHITE, DOWN, 0, 0, 0);
		general[3] = shape(10, 10, YELLOW, DOWN, 0, 0, 0);
		general[4] = frame(softKeys);
		general[5] = box(16, 16, GREY);
		// One shared image; each of the eleven tiles below shows a wider slice of it.
		int bar = image(200, 10, GREEN, FILL, 0);
		for (int i = 6; i < 17; i++) {
			// Widths grow by 18, from 18 at i = 6 to 198 at i = 16, staying inside the 200-pixel
			// image.
			general[i] = piece(tile(bar, 0, 0, (i - 5) * 18, 10), 0, 0);
		}
		spriteSets[2] = general;
		// set 3: the fade flash and the chapter and save banners
		spriteSets[3] = grow(29, 40, 20, 2, CYAN);
		spriteSets[4] = new int[] { box(100, 60, GREY) };
		spriteSets[5] = new int[] { box(20, 20, GREY) };
		// set 7: the disk player's cells and buttons
		int[] disk = new int[22];
		disk[0] = box(50, 50, GREY);
		disk[1] = box(50, 50, WHITE);
		disk[2] = box(56, 56, GREY);
		disk[3] = box(56, 56, YELLOW);
		disk[4] = shape(14, 12, WHITE, RIGHT, 0, 0, 0);
		disk[5] = shape(12, 12, WHITE, FILL, 0, 0, 0);
		for (int i = 6; i < 22; i++) {
			// i % 4 cycles the side through 40, 46, 52 and 58; for example i = 6 gives 52.
			disk[i] = box(40 + i % 4 * 6, 40 + i % 4 * 6, YELLOW);
		}
		spriteSets[7] = disk;
		// set 8: the shop's frame, money digits, description box and item marks
		int[] items = new int[40];
		for (int i = 0; i < 40; i++) {
			// Entries 22 to 25 are filled green; the rest are white outlines.
			items[i] = shape(40, 26, i >= 22 && i <= 25 ? GREEN : WHITE, i >= 22 && i <= 25 ? FILL : BOX, 0, 0, 0);
		}
		int[] devices = new int[19];
		for (int i = 0; i < 19; i++) {
			// Entry 0 is yellow, 1 to 6 white and 7 to 18 green.
			devices[i] = shape(40, 26, i == 0 ? YELLOW : i > 6 ? GREEN : WHITE, BOX, 0, 0, 0);
		}
		// The three extra pieces land at indexes 10, 11 and 12 after the digits.
		int money = digits(YELLOW, shape(10, 14, YELLOW, BOX, 0, 0, 0), shape(10, 14, YELLOW, BOX, 0, 0, 0),
				shape(30, 14, YELLOW, BOX, 0, 0, 0));
		spriteSets[8] = new int[] { box(236, 316, PINK), money, money,
				frame(shape(200, 60, WHITE, BOX, 0, 0, -60), shape(200, 20, WHITE, BOX, 0, 0, -100)),
				frame(items), frame(devices) };
		// Sets 0 and 6 point at set 5's array, so the same frames are written three times.
		spriteSets[0] = spriteSets[5];
		spriteSets[6] = spriteSets[5];
	}

	int[] rhythmBanks = new int[4];
	int beatBank, shopBank, creditsBank, openingBank;
	int[] pageBanks = new int[3], portraitBanks = new int[8], creditPages = new int[2];

	/**
	 * Builds every bank that resourceIds hands out and records their ids in the fields above.
	 * Image, tile and bank ids depend on the order of these calls, since every helper appends to
	 * the shared lists.
	 */
	void buildBanks() {
		// Every index 0..22 is set below, index 9 once per track style.
		int[][] rhythm = new int[23][];
		// backgrounds that the tutorial and the shop draw without clearing the screen first
		int backdrop = shape(240, 320, 0x202020, FILL, 0, 0, 0);
		rhythm[0] = new int[] { backdrop, backdrop };
		rhythm[1] = new int[] { shape(16, 16, YELLOW, RIGHT, 0, 0, 0), shape(16, 16, CYAN, LEFT, 0, 0, 0),
				shape(16, 16, GREEN, UP, 0, 0, 0), shape(16, 16, PINK, DOWN, 0, 0, 0),
				shape(10, 10, WHITE, FILL, 0, 0, 0), shape(6, 6, WHITE, FILL, 0, 0, 0),
				shape(4, 10, WHITE, FILL, 0, 0, 0), box(18, 18, RED), box(40, 14, WHITE) };
		rhythm[4] = new int[] { shape(204, 12, WHITE, BOX, 0, 0, -140) };
		rhythm[5] = new int[] { shape(24, 24, WHITE, BOX, 0, -85, 82), shape(24, 24, YELLOW, BOX, 0, -85, 82) };
		rhythm[6] = new int[] { digits(WHITE) };
		rhythm[7] = new int[] { shape(16, 16, RED, FILL, 0, 0, 0), shape(14, 14, RED, FILL, 0, 0, 0),
				shape(16, 16, RED, BOX, 0, 0, 0), shape(14, 14, RED, BOX, 0, 0, 0) };
		rhythm[8] = new int[] { digit(1, YELLOW), digit(2, YELLOW), digit(3, YELLOW) };
		rhythm[10] = new int[] { box(80, 20, WHITE), box(76, 18, WHITE) };
		rhythm[11] = new int[] { box(2, 2, GREY) };
		rhythm[12] = grow(4, 80, 30, 4, GREEN);
		rhythm[13] = grow(4, 80, 30, 4, RED);
		int life = image(200, 8, RED, FILL, 0);
		rhythm[20] = new int[20];
		for (int i = 0; i < 20; i++) {
			// Bar piece i is (i + 1) * 10 wide with dx = -100 + (i + 1) * 5, so dx minus half the
			// width is -100 for every piece; for example i = 19 is 200 wide at dx 0.
			rhythm[20][i] = piece(tile(life, 0, 0, (i + 1) * 10, 8), -100 + (i + 1) * 5, -140);
		}
		rhythm[21] = new int[] { box(200, 120, WHITE), digits(YELLOW) };
		rhythm[22] = new int[] { box(210, 130, YELLOW), box(212, 132, YELLOW) };
		for (int a : new int[] { 2, 3, 14, 15, 16, 17, 18, 19 }) {
			// Indexes 2 and 3 are yellow, 14 to 19 cyan.
			rhythm[a] = grow(3, 16, 16, 4, a < 14 ? YELLOW : CYAN);
		}
		// Anim 9's frame count picks the track style: 3 frames style 0, 2 style 1, 4 style 2, 1
		// style 3.
		int[] counts = { 3, 2, 4, 1 };
		for (int style = 0; style < 4; style++) {
			rhythm[9] = grow(counts[style], 20, 4, 1, GREY);
			// clone copies only the outer array, so each style's bank gets its own anim 9 while
			// sharing every other animation array.
			rhythmBanks[style] = bank(rhythm.clone());
		}
		int[][] beats = new int[9][];
		for (int i = 0; i < 9; i++) {
			// Each beat's colour steps by 0x101010, so the nine animations' boxes differ.
			beats[i] = new int[] { box(60, 80, 0x406080 + i * 0x101010), box(62, 78, 0x406080 + i * 0x101010) };
		}
		beatBank = bank(beats);
		int[][] shop = new int[10][];
		int shopBackdrop = shape(240, 320, 0x301020, FILL, 0, 0, 0);
		shop[0] = new int[] { shopBackdrop, shopBackdrop, shopBackdrop, shopBackdrop };
		shop[1] = grow(4, 200, 120, 2, WHITE);
		shop[2] = new int[] { box(44, 30, YELLOW), box(46, 32, YELLOW) };
		// the tab menu draws frame 2's piece 2, 0, 1 or 3 for tab 0..3: one to four dots
		int tab = box(50, 20, WHITE);
		shop[3] = new int[] { tab, tab, frame(shape(50, 20, WHITE, DOTS, 2, 0, 0), shape(50, 20, WHITE, DOTS, 3, 0, 0),
				shape(50, 20, WHITE, DOTS, 1, 0, 0), shape(50, 20, WHITE, DOTS, 4, 0, 0)) };
		for (int i = 4; i < 10; i++) {
			shop[i] = new int[] { box(30, 30, GREEN), box(32, 32, GREEN) };
		}
		shopBank = bank(shop);
		for (int i = 0; i < 3; i++) {
			// One bank per page, each with a single one-frame animation.
			pageBanks[i] = bank(new int[][] { { box(200, 110, 0x60a0ff - i * 0x302000) } });
		}
		for (int i = 0; i < 8; i++) {
			portraitBanks[i] = bank(new int[][] { { box(48, 48, 0xff8040 - i * 0x1f0008),
					box(46, 48, 0xff8040 - i * 0x1f0008) } });
		}
		for (int i = 0; i < 2; i++) {
			creditPages[i] = bank(new int[][] { { box(176, 80, YELLOW - i * 0x404000) } });
		}
		int[][] credits = new int[11][];
		for (int i = 0; i < 11; i++) {
			credits[i] = new int[] { box(80, 30, WHITE) };
		}
		credits[2] = new int[] { box(86, 60, WHITE), box(84, 58, WHITE) };
		// Nine frames from 40 to 104 pixels square.
		credits[10] = grow(9, 40, 40, 8, YELLOW);
		creditsBank = bank(credits);
		int[][] opening = new int[5][];
		for (int i = 0; i < 5; i++) {
			// Animation i starts at 40 + i * 20 wide, 20 pixels wider than the one before.
			opening[i] = grow(6, 40 + i * 20, 30, 6, 0x8080ff - i * 0x202000);
		}
		openingBank = bank(opening);
	}

	// ---- the levels ----

	byte[][] resourceIds(int stage) {
		// Returns two lists of bank ids for a stage's record. Stages 0, 1 and 23 use style 0, 2
		// and 3 style 1, 4 and 5 style 2, and 6 to 8 style 3; for example stage 5 gets
		// rhythmBanks[2] and then beatBank twice in the second list.
		if (stage < 9 || stage == 23) {
			int style = stage == 23 ? 0 : stage < 2 ? 0 : stage < 4 ? 1 : stage < 6 ? 2 : 3;
			return new byte[][] { {}, { (byte) rhythmBanks[style], (byte) beatBank, (byte) beatBank } };
		}
		// Stages 9 and 10 take the shop bank in the first list.
		if (stage == 9 || stage == 10) {
			return new byte[][] { { (byte) shopBank }, {} };
		}
		if (stage == 22) {
			return new byte[][] { { (byte) creditPages[0], (byte) creditPages[1] }, { (byte) creditsBank } };
		}
		if (stage == 24) {
			return new byte[][] { {}, { (byte) openingBank } };
		}
		// Every stage not matched above, 11 to 21, gets the three page banks first and the eight
		// portrait banks second.
		byte[] portraits = new byte[8];
		for (int i = 0; i < 8; i++) {
			portraits[i] = (byte) portraitBanks[i];
		}
		return new byte[][] { { (byte) pageBanks[0], (byte) pageBanks[1], (byte) pageBanks[2] }, portraits };
	}

	/** The labels of a data file: the lines after "== n" form label n, joined by line breaks. */
	static String[] labels(File file) throws IOException {
		List<String> out = new ArrayList<>();
		StringBuilder label = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// Lines before the first "== " header are dropped, because label is still null.
			if (line.startsWith("== ")) {
				if (label != null) {
					out.add(label.toString());
				}
				// Headers must count up from 0 with no gaps; "== 0" followed by "== 2" throws. A
				// header not ending in an integer throws NumberFormatException.
				if (Integer.parseInt(line.substring(3).trim()) != out.size()) {
					throw new IOException(file + ": labels out of order at " + line);
				}
				label = new StringBuilder();
			} else if (label != null && !line.isEmpty()) {
				// Empty lines are skipped, and a line break goes only between kept lines: "a", "",
				// "b" becomes "a\nb".
				label.append(label.length() > 0 ? "\n" : "").append(line);
			}
		}
		if (label != null) {
			out.add(label.toString());
		}
		return out.toArray(new String[0]);
	}

	// ---- writing ----

	static void ints(DataOutputStream out, int[] values) throws IOException {
		// Writes a 16-bit count, then each int; null is written as an empty list.
		out.writeShort(values == null ? 0 : values.length);
		if (values != null) {
			for (int v : values) {
				out.writeInt(v);
			}
		}
	}

	static void strings(DataOutputStream out, String[] values) throws IOException {
		// Each string uses DataOutputStream's modified UTF-8 with its own length prefix.
		out.writeShort(values.length);
		for (String v : values) {
			out.writeUTF(v);
		}
	}

	/**
	 * Ids 0..n-1, so every set and stage record lists all images.
	 */
	short[] allImages() {
		short[] refs = new short[images.size()];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = (short) i;
		}
		return refs;
	}

	static void shorts(DataOutputStream out, short[] values) throws IOException {
		out.writeShort(values.length);
		for (short v : values) {
			out.writeShort(v);
		}
	}

	/**
	 * Writes the header in a fixed order; given the same lists, texts and array lengths, its
	 * length does not depend on the offset values, since every int is fixed width.
	 */
	byte[] header(String[] texts, int[] setOffsets, int[] levelOffsets) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(6 << 24);
		ints(out, null);
		ints(out, null);
		ints(out, null);
		int[] imageTable = new int[images.size()];
		for (int i = 0; i < imageTable.length; i++) {
			imageTable[i] = i;
		}
		// Entry i is i, the id whose image write stores as i.png.
		ints(out, imageTable);
		ints(out, setOffsets);
		ints(out, levelOffsets);
		out.writeUTF("res");
		strings(out, texts);
		ints(out, null);
		out.writeShort(tiles.size());
		for (int[] t : tiles) {
			out.writeInt(t[0]);
			out.writeInt(t[1]);
		}
		out.writeShort(pieceLists.size());
		for (int[] p : pieceLists) {
			ints(out, p);
		}
		// The bank count is a single byte.
		out.writeByte(banks.size());
		for (int[][] b : banks) {
			// Each bank record starts with the int 1, then its animation count as one byte.
			out.writeInt(1);
			out.writeByte(b.length);
			for (int[] anim : b) {
				ints(out, anim);
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Needs data to hold texts.txt and the stage files; writes res.png, one PNG per image and the
	 * MIDI files into outDir.
	 */
	void write(File data, File outDir) throws Exception {
		buildSets();
		buildBanks();
		// Limits from the packing: image ids use 8 bits in a tile, tile ids below 2048 keep bit 31
		// free in a piece, and bank ids are written as bytes.
		if (images.size() > 256 || tiles.size() > 2048 || banks.size() > 127) {
			throw new IllegalStateException("more images, tiles or banks than res.png can index");
		}
		String[] texts = labels(new File(data, "texts.txt"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		short[] refs = allImages();
		// Offsets are taken relative to the body here and shifted by the header length later.
		int[] setOffsets = new int[spriteSets.length];
		for (int i = 0; i < spriteSets.length; i++) {
			setOffsets[i] = out.size();
			shorts(out, refs);
			ints(out, spriteSets[i]);
		}
		int[] levelOffsets = new int[25];
		Map<String, Integer> music = new HashMap<>();
		for (int stage = 0; stage < 25; stage++) {
			File file = new File(data, "stage" + stage + ".txt");
			// A stage without its own file takes its labels from stage-unused.txt.
			String[] labels = labels(file.exists() ? file : new File(data, "stage-unused.txt"));
			// Rhythm stages must have labels 1 and 7: label 1's lines are notes whose first comma
			// field is a time, and label 7 names the stage's music.
			if (stage < 9 || stage == 23) {
				String[] notes = labels[1].split("\n");
				int last = Integer.parseInt(notes[notes.length - 1].split(",")[0]);
				// The last note's time plus 30 is kept per music name, the largest over all stages
				// sharing it, and later read as tenths of a second; a last note at 120 gives a
				// 15-second tune.
				music.merge(labels[7], last + 30, Math::max);
			}
			// Stage records vary in length, so each start is recorded before writing.
			levelOffsets[stage] = out.size();
			out.writeUTF("stage" + stage);
			shorts(out, refs);
			strings(out, labels);
			ints(out, null);
			out.write(new byte[12]);
			for (int i = 0; i < 5; i++) {
				out.writeInt(0);
			}
			out.writeShort(0);
			// Each of the two id lists goes out as a 16-bit count followed by raw bytes.
			for (byte[] ids : resourceIds(stage)) {
				out.writeShort(ids.length);
				out.write(ids);
			}
			out.writeShort(0);
			out.writeByte(0);
			out.writeByte(0);
		}
		// The header is built once only to measure it; because its length does not change with the
		// offset values, adding that length turns body offsets into file positions, so set 0 at
		// body offset 0 moves to headerSize.
		int headerSize = header(texts, setOffsets, levelOffsets).length;
		for (int i = 0; i < setOffsets.length; i++) {
			setOffsets[i] += headerSize;
		}
		for (int i = 0; i < levelOffsets.length; i++) {
			levelOffsets[i] += headerSize;
		}
		outDir.mkdirs();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The header is rebuilt with the shifted offsets, and the body follows it directly.
		file.write(header(texts, setOffsets, levelOffsets));
		body.writeTo(file);
		Files.write(new File(outDir, "res.png").toPath(), file.toByteArray());
		for (int i = 0; i < images.size(); i++) {
			// Image i becomes i.png, matching the image table entries.
			ImageIO.write(draw(images.get(i)), "png", new File(outDir, i + ".png"));
		}
		writeSounds(outDir, music);
	}

	/**
	 * Entry d is a seven-bit mask for digit d; bit i lights rects[i] in draw.
	 */
	static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

	/** A blank placeholder: a transparent image with a coloured outline, arrow, digit or dots. */
	static BufferedImage draw(int[] spec) {
		int w = spec[0], h = spec[1];
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new java.awt.Color(spec[2]));
		switch (spec[3]) {
		case FILL -> g.fillRect(0, 0, w, h);
		// Each arrow is a triangle whose tip touches the middle of the side it points to.
		case RIGHT -> g.fillPolygon(new int[] { 0, w, 0 }, new int[] { 0, h / 2, h }, 3);
		case LEFT -> g.fillPolygon(new int[] { w, 0, w }, new int[] { 0, h / 2, h }, 3);
		case UP -> g.fillPolygon(new int[] { 0, w / 2, w }, new int[] { h, 0, h }, 3);
		case DOWN -> g.fillPolygon(new int[] { 0, w / 2, w }, new int[] { 0, h, 0 }, 3);
		case DIGIT -> {
			// seven segments: a top, b top right, c bottom right, d bottom, e bottom left, f top
			// left, g middle
			int s = SEGMENTS[spec[4]];
			// Segments are 2 pixels thick; their order matches the bits of SEGMENTS.
			int[][] rects = { { 1, 0, w - 2, 2 }, { w - 2, 1, 2, h / 2 - 1 }, { w - 2, h / 2, 2, h / 2 - 1 },
					{ 1, h - 2, w - 2, 2 }, { 0, h / 2, 2, h / 2 - 1 }, { 0, 1, 2, h / 2 - 1 },
					{ 1, h / 2 - 1, w - 2, 2 } };
			for (int i = 0; i < 7; i++) {
				if ((s >> i & 1) != 0) {
					g.fillRect(rects[i][0], rects[i][1], rects[i][2], rects[i][3]);
				}
			}
		}
		// BOX and DOTS both get a 1-pixel outline; DOTS adds param squares of 5 pixels every 8
		// from x = 6, so 7 dots reach x = 58 inside a 70-pixel icon.
		default -> {
			g.drawRect(0, 0, w - 1, h - 1);
			for (int i = 0; spec[3] == DOTS && i < spec[4]; i++) {
				g.fillRect(6 + i * 8, h / 2 - 2, 5, 5);
			}
		}
		}
		g.dispose();
		return img;
	}

	/** Small real MIDI files: a short tune, lasting tenths / 10 seconds. */
	static void writeSounds(File outDir, Map<String, Integer> stageMusic) throws Exception {
		// Default lengths in tenths of a second: 40 for the named tunes, 60 for st1 to st9.
		Map<String, Integer> sounds = new HashMap<>();
		for (String name : new String[] { "cute.mid", "menu.mid", "man.mid", "noman.mid", "woman.mid", "msg.mid",
				"lose.mid", "win.mid", "stage1.mid", "stage2.mid", "stage3.mid", "stage4_1.mid", "stage4_2.mid",
				"stage5_1.mid", "stage5_2.mid", "end.mid", "open.mid", "menu.bin" }) {
			sounds.put(name, 40);
		}
		for (int i = 1; i <= 9; i++) {
			sounds.put("st" + i + ".bin", 60);
		}
		for (Map.Entry<String, Integer> e : stageMusic.entrySet()) {
			// A stage's music takes the longer of its default and its note-derived length; a name
			// with no default is added.
			sounds.merge(e.getKey() + ".bin", e.getValue(), Math::max);
		}
		// seed counts files in HashMap iteration order, so which interval pattern a file gets
		// follows that order, not its name.
		int seed = 0;
		for (Map.Entry<String, Integer> e : sounds.entrySet()) {
			// 480 ticks a quarter note at the default 120 bpm: 96 ticks are a tenth of a second.
			Sequence sequence = new Sequence(Sequence.PPQ, 480);
			Track track = sequence.createTrack();
			// For example 40 tenths give 3840 ticks, 4 seconds.
			int end = e.getValue() * 96;
			int[] scale = { 60, 62, 64, 65, 67, 69, 71, 72 };
			seed++;
			// One note every 480 ticks, half a second, each held 400 ticks but cut off at end.
			for (int t = 0, i = 0; t < end; t += 480, i++) {
				// Steps through the C major scale, MIDI notes 60 to 72, by seed % 5 + 1 places per
				// note.
				int key = scale[(i * (seed % 5 + 1)) % scale.length];
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 80), t));
				track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), Math.min(t + 400, end)));
			}
			// The end-of-track meta event at end fixes the tune's length.
			track.add(new MidiEvent(new MetaMessage(0x2f, new byte[0], 0), end));
			// Written as a type 0 MIDI file.
			MidiSystem.write(sequence, 0, new File(outDir, e.getKey()));
		}
	}

	/**
	 * args[0] is the data folder and args[1] the output folder.
	 */
	public static void main(String[] args) throws Exception {
		new ResGen().write(new File(args[0]), new File(args[1]));
	}
}
