/*
 * Runs one screen of the game as a state machine keyed on mode. enterStage asks
 * MainCanvas.loadLevel to fill resourceIds and dataTable, parses those tables for the given stage
 * number and picks a mode; update then advances that mode by one tick using the latest key, and
 * draw paints the same fields. Script stages step through text commands that show portrait panels,
 * banners, page wipes, branches and save prompts. Rhythm stages place chart notes against the
 * music player's media time and score key presses. Shop modes spend money on items that change
 * later scoring. leaveStage releases what enterStage loaded and sets inactive, so update returns
 * at once until the next enterStage; purchases, money and script flags reach a record store
 * through saveProgress and return through loadProgress.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

    /**
     * Selects the branch that draw and update run. enterStage sets it from the stage number;
     * update also moves it directly, for example from play to the result screen (5) or from the
     * three-lane sequence (6) to play (0).
     */
    byte mode;

    /**
     * Read only after a rhythm stage fails or its result screen closes. A value of 1 makes update
     * start the next stage itself and return false; any other value makes update return true so
     * the caller takes over.
     */
    int returnMode;

    private int screenWidth;
    private int screenHeight;

    /**
     * Checked when music is about to start: false mutes SoundPlayer before play, true unmutes it
     * and sets the volume from canvas.volumeLevel.
     */
    boolean soundOn = true;

    /**
     * The stage last passed to enterStage, or the one read by loadProgress. leaveStage decides
     * which sprite sets to unload from this value, so it must still name the stage being left when
     * leaveStage runs.
     */
    int stageId;
    /**
     * Set from the label of each /go command and from beginIndex when a script stage starts.
     */
    int chapterId;

    /**
     * Script position recorded when a script starts and at each /bk page change.
     */
    int savedCommand;

    /**
     * Sprite sets loaded through canvas.loadSprites. Each is null while unloaded, and leaveStage
     * or the result screen hands it back to canvas.unloadSprites before dropping the reference.
     */
    private Vector sceneObjects;
    private Vector dialogSprites;
    private Vector endSprites;
    private Vector shopSprites;

    /**
     * Index of the leftmost of the four item slots visible in the carousel of mode 4; update keeps
     * shopCursor between shopScroll and shopScroll + 3.
     */
    private int shopScroll;

    /**
     * Holds a chapter number 1 to 10 for /bg banners, 11 and up for /cl close effects, and the
     * clear percentage 0 to 100 on the result screen.
     */
    private int bannerIndex = 0;
    /**
     * Frames left in a banner or close animation. The script loops count it down to 0, and draw
     * shows the banner only while it is positive.
     */
    private int bannerTimer = 0;

    /**
     * In rhythm stages the first value of table 8, used as the score that equals 100 percent; it
     * must be non-zero because update divides by it. Script commands and mode 7 reuse it as an
     * item cost and as a count of lines shown.
     */
    private int price1;
    /**
     * In rhythm stages the money earned per percent of clear; script commands and mode 7 reuse it
     * as an item cost and as the index of the line being scrolled.
     */
    private int price2;

    /**
     * While true, draw replaces the scene in modes 0 and 1 with a two-key prompt; saveGame and
     * showRetryPrompt set it while they wait for a key.
     */
    boolean saveInProgress;

    /**
     * State of the three-lane sequence of mode 6: which lanes are done, the current lane, the
     * note's x position, and the table and line that loadDialog is showing.
     */
    private boolean[] laneDone;
    private int lane;
    private int slideX;
    private int dialogLine;
    private int dialogKind;

    /**
     * Wrapped text of the open dialog, shown two lines per page; dialogPage counts pages from 0.
     */
    private String[] dialogLines;
    private int dialogPage;

    /**
     * Spent in the shop modes, raised on the result screen, and stored by saveProgress.
     */
    private int money = 0;

    /**
     * shopTab picks the shop tab, shopCursor the selected item, and cursorAnimLastFrame the last
     * frame index of the cursor's animation, which draw compares before showing price and
     * description.
     */
    private int shopTab;
    private int shopCursor;
    private int cursorAnimLastFrame;

    /**
     * Inset of the toast frame from its full size; showToast shrinks both to 0, and draw writes
     * the toast text only once popupW is 0.
     */
    private int popupW;
    private int popupH;

    private boolean flag = false;
    /**
     * Which toast is shown, 0 for none; 1 to 4 pick the four fixed messages drawn by draw.
     */
    private int popupKind = 0;

    /**
     * Parallel per-item arrays for the open shop tab, filled from a data table when a tab is
     * opened.
     */
    private String[] shopItems;
    private String[] shopNames;
    private String[] shopDescriptions;
    private int[] shopPrices;
    /**
     * Purchases left per tab and item. The constructor starts tab 0 at 2, one per device level,
     * and tabs 1 and 2 at 1; 0 means nothing is left to buy, and draw then labels the item sold or
     * equipped.
     */
    private int[][] shopOwned;

    /**
     * tabRequirements holds, per tab, the successStage needed to reach it, where 0 means no
     * requirement. shopUnlock holds the same per item, and items above successStage are skipped by
     * cursor moves and list drawing.
     */
    private int[] tabRequirements;
    private int[] shopUnlock;

    /**
     * One-based index of the item chosen in tab 1, or 0 for none; enterStage reads it to pick
     * score and life bonuses.
     */
    private int ornamentChoice = 0;
    /**
     * Nine per-item flags, set to 1 when an item of tab 2 is bought or chosen again.
     */
    int[] disks;

    /**
     * Level 0, 1 or 2 for each of the six tab-0 devices; enterStage scales scoring by these
     * levels.
     */
    private int[] deviceLevels;

    boolean hideText = false;

    /**
     * Offscreen image of a two-line chapter banner, built by /bg and dropped once the banner is
     * done.
     */
    private Image banner;

    /**
     * Script lines of the current stage. labelIndex maps a two-digit /ln label to its line, and
     * commandIndex is the line that update will run next.
     */
    private String[] commands;
    private int[] labelIndex;
    private int commandIndex;

    /**
     * Where the next script stage starts: beginIndex is a label and beginCommand an exact line.
     * enterStage consumes both and resets them to 0.
     */
    private int beginIndex = 0;
    private int beginCommand = 0;

    /**
     * Ten script flags: /tr sets one, /fs clears one, /ck branches on one; they are saved with
     * progress.
     */
    private boolean[] choices;

    /**
     * Color applied to new dialog text; /st sets it and textMode, which picks between
     * canvas.layoutText (1) and canvas.showTextWithIcons (2).
     */
    int textColor = 16777215;
    private int textMode;

    /**
     * Portrait image and name for the top and bottom dialog panels, set by /ic and cleared by /cc.
     */
    private int[] topImage;
    private int[] bottomImage;
    private String topName;
    private String bottomName;

    /**
     * Reused counter: in mode 7 it times the closing page, and in script mode /dl sets it to the
     * panel that last received text.
     */
    int animTimer;

    /**
     * Background page of the script scene: pageType picks the image (0 for none), pageEffect the
     * wipe shape, wipeProgress the wipe step, and fadeColor the color of the band under the image.
     */
    private int pageType;
    private int pageEffect;
    private int wipeProgress;
    private int fadeColor = 8356831;

    /**
     * Panel flags: showTopBox and showBottomBox draw panels at rest, while transitioning with
     * topBoxIn and bottomBoxIn draws the panels that slideBoxes is moving.
     */
    private boolean transitioning = false;
    private boolean showTopBox = false;
    private boolean showBottomBox = false;
    private boolean topBoxIn = false;
    private boolean bottomBoxIn = false;

    /**
     * Wrapped dialog lines for each panel; in mode 7 they hold the two text tables instead. boxX
     * is the slide offset, or the x of the scrolling line in mode 7.
     */
    private String[] topLines;
    private String[] bottomLines;
    private int boxX;

    boolean slideLeft;
    int topColor;
    int bottomColor;
    /**
     * Counts update calls in modes 0, 6, 7 and 8 and drives blink and move timing.
     */
    int tick;
    /**
     * True from the start of the music in a rhythm stage; before that, update runs the countdown.
     */
    boolean playing;

    /**
     * Overlays for the end of a rhythm stage: flashing is set by fadeOut when life runs out,
     * successAnim and failAnim when the music ends.
     */
    private boolean flashing;
    private boolean successAnim;
    private boolean failAnim;

    /**
     * animStep steps the overlays and the wait before music; fadeCounter runs the countdown from
     * 150 down to -10; rhythmType selects one of four background motion styles.
     */
    private int animStep;
    private int fadeCounter;
    private int rhythmType;

    /**
     * Media time of the music player this tick and last tick. stallCount counts ticks in which it
     * did not advance, and update uses that count to keep notes moving while the player's clock
     * stalls.
     */
    private long mediaTime;
    private long lastMediaTime;
    private int stallCount;

    SoundPlayer music;

    /**
     * Score for a good (perfect) and an ok hit on each of the four arrow keys; handleKey pairs 1
     * with key 4, 2 with key 6, 3 with key 2 and 4 with key 8.
     */
    private int perfectBonus1;
    private int okBonus1;
    private int perfectBonus2;
    private int okBonus2;
    private int perfectBonus3;
    private int okBonus3;
    private int perfectBonus4;
    private int okBonus4;
    /**
     * Score per slider segment and per cleared special note, then life gained per perfect and per
     * ok hit.
     */
    private int segmentScore;
    private int specialNoteScore;
    private int perfectLife;
    private int okLife;

    /**
     * maxCombo is the longest run of slider presses and bestCombo the peak combo; both appear on
     * the result screen.
     */
    private int maxCombo = 0;
    private int bestCombo = 0;
    /**
     * Frame timers that draw reads: hit flash, combo digits, miss spark, background pulse and
     * pause; update counts each one down to 0.
     */
    private int hitFlashTimer = 0;
    private int lastHitKind;
    private int comboFlashTimer = 0;
    /**
     * Current combo, capped at 99 by addCombo so it fits two digits.
     */
    private int combo = 0;
    private int missTimer = 0;
    /**
     * Number of slider segments already pressed for the current slider; 0 means none, so the head
     * is still drawn.
     */
    private int sliderPos = 0;
    private int consecutiveHits = 0;
    private int pulseTimer = 0;
    private int ornamentCharges = 0;
    private int pauseTimer = 0;

    /**
     * life is capped at 200 after each tick and ends the stage at 0 or below.
     */
    private int score;
    private int life;

    /**
     * Pixels per chart time unit, read from table 3; it also scales the hit window, which is plus
     * or minus 3 * speed.
     */
    int speed = 1;

    /**
     * Set each tick when a note is inside the hit window; draw then shows the lit hit marker.
     */
    private boolean inHitZone = false;
    private int[] randomOffsets;

    /**
     * resultDelay is the number of ticks before the result animation runs, scoreGoal the score to
     * beat, and successStage the next stage (in shop modes the stage to return to).
     */
    private int resultDelay;
    private int scoreGoal;
    private int successStage;

    /**
     * The last script stage entered; the retry prompt can restart from it.
     */
    private int homeStage = 11;

    /**
     * Chart of background images: at each time the beat image id and an action code passed to
     * positionSprites.
     */
    private int[] beatIds;
    private int[] beatTimes;
    private int[] beatActions;

    /**
     * Note chart: type and time per note, and noteX, the note's current distance in pixels from
     * the hit point.
     */
    int[] noteTypes;
    int[] noteTimes;
    int[] noteX;

    /**
     * Optional events: at each time, if the score is below the threshold the high id is shown,
     * otherwise the low id.
     */
    private int[] eventTimes;
    private int[] eventThresholds;
    private int[] eventIdsLow;
    private int[] eventIdsHigh;

    /**
     * Current positions in the note, beat and event charts; each only moves forward.
     */
    int noteIndex;
    private int beatIndex;
    private int eventIndex;

    boolean rhythmEnded = false;

    /**
     * inCutscene hides the notes and life bar; rhythmStarted and bounceStarted mark that phase 1
     * and phase 2 times have passed; missShown darkens the lower half after a miss; hitAnimTimer
     * ends a cutscene when it reaches 0; trackOffset counts down an intro offset.
     */
    private boolean inCutscene = false;
    private boolean rhythmStarted = false;
    private boolean bounceStarted = false;
    private boolean missShown = false;
    private int hitAnimTimer = 0;
    private int trackOffset = 0;

    /**
     * Last three keys, compared against the 2, 5, 8 sequence; both handlers reset them and
     * keyIndex after a match.
     */
    int[] keyHistory;
    int keyIndex = 0;

    /**
     * Positions of ten background points moved by the moveNotes methods; noteSpeed is their step,
     * 5 after a hit and 1 after a miss.
     */
    private int[] noteXs;
    private int[] noteYs;
    private int noteSpeed;

    /**
     * Background points stored as x, y pairs at even and odd indexes, moved by moveTrackLeft and
     * moveTrackRight.
     */
    private int[] trackNotes;

    /**
     * Chart times, in the same tenth-of-a-second units, at which startRhythmTrack and startBounce
     * run.
     */
    private int phase1Time;
    private int phase2Time;
    /**
     * Two sprite tables whose offsets positionSprites moves; an offset 1000 or 2000 away from the
     * screen center places a sprite off screen.
     */
    protected DataTable leftSprite;

    private DataTable rightSprite;

    private MainCanvas canvas;

    /**
     * Names of the three record stores for progress, volume and the shared byte flags.
     */
    private String saveStore = "drift";
    private String settingsStore = "sound";
    private String soundStore = "sms";
    protected short[] boundsRect;
    /**
     * Per-level resource ids filled by canvas.loadLevel, used as indexes into canvas.frameTable;
     * row 0 and row 1 are separate banks.
     */
    protected byte[][] resourceIds;
    /**
     * Text tables of the loaded level, read by enterStage and the script; row 0 holds the tables,
     * one string per table.
     */
    protected String[][] dataTable;
    /**
     * Non-zero asks draw to repaint modes that it does not repaint on every call; draw clears it
     * at the end.
     */
    protected byte redrawNeeded;
    /**
     * Full-screen clip box passed to drawSprite.
     */
    protected short[] clipRect;
    /**
     * True until enterStage loads a level and again after leaveStage; update returns true at once
     * while set.
     */
    private boolean inactive = true;
    private Random random = new Random();
    /**
     * Set while enterStage loads so draw skips frames that would read half-built tables.
     */
    private boolean loading = false;

    /**
     * Ending sequence position: which animation of the ending bank plays and its current frame.
     */
    private int endingSet;
    private int endingFrame;

    /**
     * Starts with no purchases, no flags and no money. This matches resetProgress, except that
     * money is also cleared here and stageId is left unset.
     */
    public GameScreen(MainCanvas canvas) {
        this.canvas = canvas;
        screenWidth = MainCanvas.screenWidth;
        screenHeight = MainCanvas.screenHeight;
        resourceIds = new byte[2][];
        clipRect = new short[4];
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = MainCanvas.screenWidth;
        clipRect[3] = MainCanvas.screenHeight;
        // Seeded from the clock, so the background motion differs from run to run.
        this.random.setSeed(System.currentTimeMillis());
        this.ornamentChoice = 0;
        disks = new int[9];
        deviceLevels = new int[6];
        for (int i = 0; i < 9; i++) {
            disks[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            deviceLevels[i] = 0;
        }
        shopOwned = new int[3][10];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                if (i == 0) {
                    shopOwned[i][j] = 2;
                } else {
                    shopOwned[i][j] = 1;
                }
            }
        }
        choices = new boolean[10];
        for (int i = 0; i < 10; i++) {
            choices[i] = false;
        }
        money = 0;
    }

    final void draw(Graphics g) {
        // Draws nothing while enterStage is loading resources.
        if (loading) {
            return;
        }
        // Modes 1, 3, 4, 5 and 8 repaint on every call; modes 0, 2, 6 and 7 repaint only when
        // update or a blocking loop has set redrawNeeded.
        if (redrawNeeded != 0 || mode == 3 || mode == 4 || mode == 1 || mode == 5 || mode == 8) {
            if (mode == 8) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The clip box has two corners, so the current ending frame shows only in a band
                // 110 pixels tall around the screen's middle.
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][endingSet], screenWidth >> 1, screenHeight >> 1, endingFrame, -1, new short[]{0, (short) ((screenHeight >> 1) - 55), (short) screenWidth, (short) ((screenHeight >> 1) + 55)});
                g.setColor(0xFFFFFF);
                g.drawString("按#键跳过", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            if (mode == 7) {
                // A 176-pixel column centered on the screen, used as the clip for this mode's
                // sprites.
                short[] outlineBox = {(short) (screenWidth / 2 - 88), 0, (short) (screenWidth / 2 + 88), (short) screenHeight};
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // pageType 0 shows lines of text: the newest top line wrapped at the top-left, and
                // one bottom line scrolling across near the bottom.
                if (pageType == 0) {
                    g.setColor(0);
                    g.fillRect(screenWidth / 2 - 43, screenHeight / 2 - 33 - 37 + 50, 86, 6);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][2], screenWidth / 2, screenHeight / 2 - 37 + 50, tick % 2, -1, outlineBox);
                    if (!hideText) {
                        // update raises price1 after it shows a line, so price1 - 1 indexes the
                        // line shown last.
                        String[] wrapped = canvas.wrapText(topLines[price1 - 1], screenWidth - 10 - 64);
                        for (int i = 0; i < wrapped.length; i++) {
                            MainCanvas.drawShadowText(wrapped[i], 37, 25 + canvas.lineHeight * i, g, 0xFFFFFF, -1);
                        }
                    }
                    // price2 reaches bottomLines.length once every bottom line has scrolled past,
                    // and the row is then skipped.
                    if (price2 < bottomLines.length) {
                        // Each bottom line is a "label,text" pair: the label is drawn in one color
                        // and the text on the next row, indented by the width of a two-character
                        // label and its colon.
                        String[] split = MainCanvas.splitCsv(bottomLines[price2], ',');
                        MainCanvas.drawShadowText(split[0], boxX, screenHeight - 2 * canvas.lineHeight - 25, g, 0xFF0000, -1);
                        MainCanvas.drawShadowText(split[1], boxX + canvas.font.stringWidth("两字:"), screenHeight - canvas.lineHeight - 25, g, 0xFFFFFF, -1);
                    }
                } else if (pageType == 1) {
                    // pageType 1 is the closing page: panels and an animated image for the first
                    // 50 frames, then text alone.
                    if (animTimer < 50) {
                        g.setColor(3093645);
                        g.fillRect(screenWidth / 2 - 88, screenHeight / 2 - 90 - 37, 176, 35);
                        g.setColor(3160120);
                        g.fillRect(screenWidth / 2 - 88, screenHeight / 2 - 56 - 37, 176, 45);
                        canvas.drawSprite(g, canvas.frameTable[resourceIds[0][1]][0], screenWidth / 2, screenHeight / 2 - 37, tick, -1, outlineBox);
                    }
                    // A zoom for the first nine frames: frames 0 to 3 draw at scale 1, frame 4 at
                    // 2, frames 5 to 7 at 3 and frame 8 at 4.
                    if (animTimer < 9) {
                        int scale;
                        if (animTimer <= 3) {
                            scale = 1;
                        } else if (animTimer < 5) {
                            scale = 2;
                        } else if (animTimer < 8) {
                            scale = 3;
                        } else {
                            scale = 4;
                        }
                        if (scale != 1) {
                            canvas.drawSpriteScaled(g, canvas.frameTable[resourceIds[1][0]][10], screenWidth / 2, screenHeight / 2 - 37, animTimer, -1, outlineBox, scale);
                        } else {
                            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][10], screenWidth / 2, screenHeight / 2 - 37, animTimer, -1, outlineBox);
                        }
                    }
                    // Both lines are centered by measured width; at frame 50 they move up from
                    // under the image to the middle of the screen.
                    MainCanvas.drawShadowText(topLines[0], screenWidth / 2 - canvas.font.stringWidth(topLines[0]) / 2, animTimer < 50 ? screenHeight / 2 + 30 : screenHeight / 2 - 25, g, 0xFFFFFF, -1);
                    MainCanvas.drawShadowText(topLines[1], screenWidth / 2 - canvas.font.stringWidth(topLines[1]) / 2, animTimer < 50 ? screenHeight / 2 + 40 + canvas.lineHeight : screenHeight / 2, g, 0xFFFFFF, -1);
                }
            } else if (mode == 0) {
                // Rhythm stage. When saveInProgress is set, the else branch shows a two-key prompt
                // instead.
                if (!saveInProgress) {
                    drawIntro(g);
                    // fadeCounter starts at 150 and update lowers it by 2 per tick, so sprite 8
                    // shows frame 2, then 1, then 0 as it passes 120, 90 and 60; after that sprite
                    // 10 loops until the music plays.
                    if (fadeCounter >= 120) {
                        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][8], screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), 2, -1, null);
                    } else if (fadeCounter >= 90) {
                        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][8], screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), 1, -1, null);
                    } else if (fadeCounter > 60) {
                        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][8], screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2), 0, -1, null);
                    } else if (!playing) {
                        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][10], screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2) - 43, canvas.frame / 2, -1, null);
                    }
                    // Life-out overlay: fadeOut steps animStep from 0 to 14 while it repaints.
                    if (flashing) {
                        canvas.drawSpriteFrame(g, dialogSprites, screenWidth / 2, screenHeight / 2, animStep, -1);
                        g.setColor(3355443);
                        g.fillRect(screenWidth / 2 - 45, screenHeight / 2 - 2, 92, 51);
                        canvas.drawSpriteFrame(g, dialogSprites, screenWidth / 2, screenHeight / 2, 28, -1);
                    }
                    // Result animations wait until update has counted resultDelay down to 0.
                    if (successAnim && resultDelay <= 0) {
                        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][12], screenWidth / 2, screenHeight / 2 - 43 + screenHeight / 4, animStep, -1, clipRect);
                    }
                    if (failAnim && resultDelay <= 0) {
                        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][13], screenWidth / 2, screenHeight / 2 - 43 + screenHeight / 4, animStep, -1, clipRect);
                    }
                    // The playfield is drawn only while the music plays and no end overlay is
                    // shown.
                    if (!flashing && !successAnim && !failAnim && playing) {
                        short[] clip = {0, 0, (short) screenWidth, (short) (screenHeight - 43)};
                        if (rhythmStarted && !inCutscene) {
                            // After a miss, before any intro offset is used, the lower half is
                            // blanked behind the animations.
                            if (missShown && trackOffset == 0) {
                                g.setColor(0);
                                g.fillRect(0, screenHeight / 2 + 15 - 43, screenWidth, screenHeight / 2 - 15);
                            }
                            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][9], screenWidth / 2, screenHeight / 2, canvas.frame / 2, -1, null);
                            // The beat image comes from bank 1,1 at the id of the current beat,
                            // which beat and event updates can replace.
                            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][1]][beatIds[beatIndex]], screenWidth / 2, screenHeight / 2, canvas.frame / 4, -1, null);
                            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][11], screenWidth / 2, screenHeight / 2, canvas.frame / 2, -1, null);
                        }
                        if (!inCutscene) {
                            drawHpBar(g);
                        }
                        if (!rhythmEnded && !inCutscene) {
                            drawNotes(g);
                        }
                    }
                    // The score and soft-key icons are drawn over every state of the stage, the
                    // soft keys only while the music is still running.
                    drawScore(g);
                    if (!music.ended && playing) {
                        MainCanvas.drawSoftKeys(g, 7);
                    }
                } else {
                    // Prompt screen: a question, with the two soft-key icons at the bottom
                    // corners.
                    g.setColor(3015249);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    MainCanvas.drawOutlinedText(g, "是否从本章剧情开始?", screenWidth / 2 - canvas.font.stringWidth("是否从本章剧情开始?") / 2, screenHeight / 2, 20, 16711811);
                    canvas.drawSpriteFrame(g, canvas.sprites, 10, screenHeight - 10, 4, 0);
                    canvas.drawSpriteFrame(g, canvas.sprites, screenWidth - 10, screenHeight - 10, 4, 1);
                }
            } else if (mode == 6) {
                // Three-lane sequence: the dialog, score, life bar and lane note; soft keys are
                // hidden while a dialog page is open (dialogKind above 0).
                drawDialog(g);
                drawScore(g);
                drawHpBar(g);
                drawLanes(g);
                if (dialogKind == 0) {
                    MainCanvas.drawSoftKeys(g, 7);
                }
            } else if (mode != 3 && mode != 2) {
                if (mode == 4) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][0], screenWidth / 2, screenHeight / 2, shopTab, -1, clipRect);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][1], screenWidth / 2, screenHeight / 2, canvas.frame / 3, -1, clipRect);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][4], screenWidth / 2, screenHeight / 2, canvas.frame / 3, -1, clipRect);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][5], screenWidth / 2, screenHeight / 2, canvas.frame / 3, -1, clipRect);
                    // Each tab draws four slots from shopScroll with frames from its own set. Slot
                    // i is centered at screenWidth / 4 * i + screenWidth / 8; at a width of 240
                    // that gives 30, 90, 150 and 210.
                    switch (shopTab) {
                        case 0:
                            for (int i = 0; i < 4; i++) {
                                canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10, 5, shopScroll + i + 1);
                                // Items with no purchases left show a sold frame, or the equipped
                                // frame when they are the chosen item of tab 1; the selected slot
                                // uses the lit versions of the same frames.
                                if (shopOwned[shopTab][i + shopScroll] == 0) {
                                    if (shopTab == 1 && ornamentChoice == i + shopScroll + 1) {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 23);
                                    } else {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 22);
                                    }
                                } else {
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 5, 6 + shopScroll + i + 1);
                                }
                                // The selected slot is drawn again on top, with the cursor
                                // animation shifted one pixel left and two up.
                                if (i + shopScroll == shopCursor) {
                                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][2], MainCanvas.screenWidth / 4 * i - 1 + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 - 2, canvas.frame / 2, -1, clipRect);
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i - 1 + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 - 2, 5, 0);
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10, 5, shopScroll + i + 1);
                                    if (shopOwned[shopTab][i + shopScroll] == 0) {
                                        if (shopTab == 1 && ornamentChoice == i + shopScroll + 1) {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 25);
                                        } else {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 24);
                                        }
                                    } else {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 5, 12 + shopScroll + i + 1);
                                    }
                                }
                            }
                            break;
                        case 1:
                            for (int i = 0; i < 4; i++) {
                                if (i + shopScroll == shopCursor) {
                                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][2], MainCanvas.screenWidth / 4 * i - 1 + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 - 2, canvas.frame / 2, -1, clipRect);
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i - 1 + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 - 2, 4, 0);
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10, 4, shopScroll + i + 1);
                                    if (shopOwned[shopTab][i + shopScroll] == 0) {
                                        if (shopTab == 1 && ornamentChoice == i + shopScroll + 1) {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 25);
                                        } else {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 24);
                                        }
                                    } else {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1) - 13, (MainCanvas.screenHeight >> 1) + 10 + 33, 4, shopScroll + i + 25 + 1);
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1) + 13, (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 32);
                                    }
                                } else {
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10, 4, shopScroll + i + 1);
                                    if (shopOwned[shopTab][i + shopScroll] == 0) {
                                        if (shopTab == 1 && ornamentChoice == i + shopScroll + 1) {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 23);
                                        } else {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 22);
                                        }
                                    } else {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1) - 13, (MainCanvas.screenHeight >> 1) + 10 + 33, 4, shopScroll + i + 32 + 1);
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1) + 13, (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 39);
                                    }
                                }
                            }
                            break;
                        case 2:
                            for (int i = 0; i < 4; i++) {
                                if (shopOwned[shopTab][i + shopScroll] == 0) {
                                    if (shopTab == 1 && ornamentChoice == i + shopScroll + 1) {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 32, 4, 23);
                                    } else {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 32, 4, 22);
                                    }
                                } else {
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 32, 4, 8);
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1) + 15, (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 8 + shopScroll + i + 1);
                                }
                                if (i + shopScroll == shopCursor) {
                                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][2], MainCanvas.screenWidth / 4 * i - 1 + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 - 2, canvas.frame / 2, -1, clipRect);
                                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i - 1 + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 - 2, 4, 0);
                                    if (shopOwned[shopTab][i + shopScroll] == 0) {
                                        if (shopTab == 1 && ornamentChoice == i + shopScroll + 1) {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 32, 4, 25);
                                        } else {
                                            canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 32, 4, 24);
                                        }
                                    } else {
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 10 + 32, 4, 15);
                                        canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1) + 15, (MainCanvas.screenHeight >> 1) + 10 + 33, 4, 15 + shopScroll + i + 1);
                                    }
                                }
                                canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth / 4 * i + (MainCanvas.screenWidth / 4 >> 1), (MainCanvas.screenHeight >> 1) + 8, 4, 7);
                            }
                            break;
                        default:
                            break;
                    }
                    // The bottom strip, then three hotspot boxes of frame 3 in the shop set that
                    // place the price, the money and the description text.
                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 20, 3, -1);
                    short[] hotspot = canvas.getHotspot(null, shopSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3, 0);
                    short[] iconRect = canvas.getHotspotBox(null, shopSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3, 0);
                    short[] rectBox = canvas.getHotspotBox(null, shopSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 3, 1);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(0, MainCanvas.screenHeight - 20, MainCanvas.screenWidth, 20);
                    canvas.drawSpriteFrame(g, shopSprites, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, 0, -1);
                    // The price and description are drawn only while cursorAnimLastFrame matches the
                    // cursor's animation. update keeps it in step on every cursor move.
                    if (cursorAnimLastFrame == canvas.frameTable[resourceIds[0][0]][shopCursor + 4].length - 1) {
                        // The test works out to shopOwned != 1: only an item with exactly one
                        // level left shows the second-level price, base * 5 / 2, so a base of 40
                        // shows 100.
                        if (shopOwned[0][shopCursor] == 2 || shopOwned[0][shopCursor] != 1) {
                            canvas.drawNumber(g, shopSprites, String.valueOf(shopPrices[shopCursor]), 15, MainCanvas.screenHeight - 20 - rectBox[1] - iconRect[1] - 20, 0, 0);
                        } else {
                            canvas.drawNumber(g, shopSprites, String.valueOf(shopPrices[shopCursor] * 5 / 2), 15, MainCanvas.screenHeight - 20 - rectBox[1] - iconRect[1] - 20, 0, 0);
                        }
                        g.setClip(0, 0, 240, 320);
                        // Money is drawn right-aligned at a fixed point near the upper right.
                        canvas.drawNumber(g, shopSprites, String.valueOf(money), MainCanvas.screenWidth - 5, 126, 0, 1);
                        String[] wrapped = canvas.wrapText(shopDescriptions[shopCursor], iconRect[0] - 6);
                        for (int i = 0; i < wrapped.length; i++) {
                            MainCanvas.drawShadowText(wrapped[i], hotspot[0] - (iconRect[0] >> 1) + 7, MainCanvas.screenHeight - 20 - rectBox[1] - iconRect[1] + 3 + i * canvas.lineHeight, g, 0xFFFFFF, -1);
                        }
                    }
                    // The toast frame is sized to the chosen message plus 5 pixels on each side
                    // and centered on the screen.
                    if (popupKind != 0) {
                        int msgWidth = 0;
                        int boxH = g.getFont().getHeight();
                        if (popupKind == 1) {
                            msgWidth = g.getFont().stringWidth("购买完毕");
                        } else if (popupKind == 2) {
                            msgWidth = g.getFont().stringWidth("点数不够");
                        } else if (popupKind == 3) {
                            msgWidth = g.getFont().stringWidth("其它配件级别不到");
                        } else if (popupKind == 4) {
                            msgWidth = g.getFont().stringWidth("最高级别");
                        }
                        canvas.drawFrame(g, screenWidth - msgWidth - 10 >> 1, screenHeight / 2 - canvas.lineHeight / 2 - 5, msgWidth + 10, boxH + 10, 13421772, 2);
                        if (popupW == 0) {
                            if (popupKind == 1) {
                                // Each message starts left of center by the width of its first
                                // half, which centers it because each half has the same number of
                                // characters.
                                MainCanvas.drawShadowText("购买完毕", screenWidth / 2 - canvas.font.stringWidth("购买"), screenHeight / 2 - canvas.lineHeight / 2, g, 0xFFFFFF, -1);
                            } else if (popupKind == 2) {
                                MainCanvas.drawShadowText("点数不够", screenWidth / 2 - canvas.font.stringWidth("点数"), screenHeight / 2 - canvas.lineHeight / 2, g, 0xFFFFFF, -1);
                            } else if (popupKind == 3) {
                                MainCanvas.drawShadowText("其它配件级别不到", screenWidth / 2 - canvas.font.stringWidth("其它配件"), screenHeight / 2 - canvas.lineHeight / 2, g, 0xFFFFFF, -1);
                            } else if (popupKind == 4) {
                                MainCanvas.drawShadowText("最高级别", screenWidth / 2 - canvas.font.stringWidth("点数"), screenHeight / 2 - canvas.lineHeight / 2, g, 0xFFFFFF, -1);
                            }
                        }
                    }
                } else if (mode == 1) {
                    // Script scene, or the save prompt in the else branch while saveGame waits.
                    if (!saveInProgress) {
                        g.setColor(3015249);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        // pageType 0 means no background page; otherwise image bank 0 at index
                        // pageType - 1 supplies it.
                        if (pageType != 0) {
                            // The band behind the image is filled with fadeColor only when no wipe
                            // is running, so /sk fades are visible only between wipes.
                            if (wipeProgress == 0) {
                                g.setColor(fadeColor);
                                g.fillRect(32, screenHeight / 2 - 89 - 45, screenWidth - 64, 40);
                            }
                            // Effect 5 draws the page centered on the whole screen; the others
                            // draw it a quarter of the way down.
                            if (pageEffect == 5) {
                                canvas.drawSprite(g, canvas.frameTable[resourceIds[0][pageType - 1]][0], screenWidth / 2, screenHeight / 2, 0, -1, new short[]{0, 0, (short) screenWidth, (short) screenHeight});
                            } else {
                                canvas.drawSprite(g, canvas.frameTable[resourceIds[0][pageType - 1]][0], screenWidth / 2, screenHeight / 4, 0, 0, clipRect);
                            }
                            // Black wipes cover the page step by step. update raises wipeProgress
                            // to a top value for the effect and lowers it back, so the shapes
                            // grow, then shrink.
                            if (wipeProgress != 0) {
                                g.setColor(0);
                                switch (pageEffect) {
                                    case 1:
                                        // Effect 1: the top and bottom strips slide in from the
                                        // right and reach x 0 at step 20, while the middle strip
                                        // grows from the left and covers the width at step 10.
                                        g.fillRect(screenWidth * (20 - wipeProgress) / 10, screenHeight / 4 - 55, screenWidth, 37);
                                        g.fillRect(screenWidth * (20 - wipeProgress) / 10, screenHeight / 4 - 55 + 74, screenWidth, 37);
                                        g.fillRect(0, screenHeight / 4 - 55 + 37, screenWidth * wipeProgress / 10, 37);
                                        break;
                                    case 2:
                                        // Effect 2: two boxes grow from the sides, 11 pixels
                                        // taller per step, giving 110 pixels at step 10.
                                        g.fillRect(0, screenHeight / 4 - 5 * wipeProgress, screenWidth * wipeProgress / 10, 11 * wipeProgress);
                                        g.fillRect(screenWidth - screenWidth * wipeProgress / 10, screenHeight / 4 - 55, screenWidth * wipeProgress / 10, 11 * wipeProgress);
                                        break;
                                    case 3:
                                        // Effect 3: five 13-pixel bands grow from the left and
                                        // four bands between them slide in from the right.
                                        for (int i = 0; i < 5; i++) {
                                            g.fillRect(0, screenHeight / 4 - 55 + i * 26, screenWidth * wipeProgress / 10, 13);
                                        }
                                        for (int i = 0; i < 4; i++) {
                                            g.fillRect(screenWidth * (20 - wipeProgress) / 10, screenHeight / 4 - 55 + 13 + i * 26, screenWidth, 13);
                                        }
                                        break;
                                    case 4:
                                        // Effect 4: a block with a sloped front edge moves right
                                        // 15 pixels per step from x -100, so at step 20 its right
                                        // edge is at 200.
                                        g.fillRect(-100, screenHeight / 4 - 55, wipeProgress * 15, 108);
                                        g.fillTriangle(wipeProgress * 15 - 100, screenHeight / 4 - 55, wipeProgress * 15 - 100, screenHeight / 4 + 54, wipeProgress * 15, screenHeight / 4 - 55);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Panels at rest with their text.
                        if (showTopBox) {
                            canvas.drawTopPanel(g, 55, screenHeight - 6 * canvas.lineHeight - 20, screenWidth - 55 - 10, canvas.lineHeight * 3, topLines, 0, topImage, null, topName, null);
                        }
                        if (showBottomBox) {
                            canvas.drawBottomPanel(g, 5, screenHeight - canvas.lineHeight * 3 - 10, screenWidth - 55 - 10, canvas.lineHeight * 3, bottomLines, 0, null, bottomImage, null, bottomName);
                        }
                        // Panels in motion during slideBoxes, without text: the top panel moves by
                        // -boxX and the bottom panel by +boxX.
                        if (transitioning) {
                            if (topBoxIn) {
                                canvas.drawTopPanel(g, 55 - boxX, screenHeight - 6 * canvas.lineHeight - 20, screenWidth - 55 - 10, canvas.lineHeight * 3, null, 0, topImage, null, topName, null);
                            }
                            if (bottomBoxIn) {
                                canvas.drawBottomPanel(g, 5 + boxX, screenHeight - canvas.lineHeight * 3 - 10, screenWidth - 55 - 10, canvas.lineHeight * 3, null, 0, null, bottomImage, null, bottomName);
                            }
                        }
                        if (bannerTimer > 0) {
                            // Chapter banners split the image with two clips: the top line rises
                            // from below and the second line drops from above, and both meet as
                            // bannerTimer reaches 0.
                            if (bannerIndex <= 10) {
                                g.setClip(0, screenHeight / 2 + 35, screenWidth, canvas.lineHeight);
                                g.drawImage(banner, 0, screenHeight / 2 + 35 + bannerTimer, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, screenHeight / 2 + 35 + canvas.lineHeight, screenWidth, canvas.lineHeight);
                                g.drawImage(banner, 0, screenHeight / 2 + 35 - bannerTimer, Graphics.TOP | Graphics.LEFT);
                            } else {
                                canvas.drawSpriteFrame(g, dialogSprites, screenWidth / 2, screenHeight / 2, 15 - bannerTimer, -1);
                                canvas.drawSpriteFrame(g, dialogSprites, screenWidth / 2, screenHeight / 2, 15, -1);
                                g.setColor(3355443);
                                g.fillRect(screenWidth / 2 - 45, screenHeight / 2 - 2, 92, 51);
                                if (bannerIndex == 11) {
                                    canvas.drawSpriteFrame(g, dialogSprites, screenWidth / 2, screenHeight / 2, 18, -1);
                                } else {
                                    canvas.drawSpriteFrame(g, dialogSprites, screenWidth / 2, screenHeight / 2, 19, -1);
                                    canvas.drawSpriteFrame(g, dialogSprites, screenWidth / 2, screenHeight / 2, bannerIndex + 8, -1);
                                }
                            }
                        }
                    } else {
                        g.setColor(3015249);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        canvas.drawSpriteFrame(g, canvas.sprites, (screenWidth >> 1) - 15, screenHeight >> 1, 4, 4);
                        canvas.drawSpriteFrame(g, canvas.sprites, (screenWidth >> 1) + 15, screenHeight >> 1, 4, 5);
                        canvas.drawSpriteFrame(g, canvas.sprites, (screenWidth >> 1) + 35, screenHeight >> 1, 4, 3);
                        canvas.drawSpriteFrame(g, canvas.sprites, 10, screenHeight - 10, 4, 0);
                        canvas.drawSpriteFrame(g, canvas.sprites, screenWidth - 10, screenHeight - 10, 4, 1);
                    }
                } else if (mode == 5) {
                    // Result screen: four right-aligned counters show the peak combo, the longest
                    // slider run, the score and the money earned.
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][21], screenWidth / 2, screenHeight / 2, 0, -1, null);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][1]][4], screenWidth / 6 + 5, screenHeight / 2 + screenHeight / 8, canvas.frame / 3, -1, null);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][22], screenWidth / 2, screenHeight / 2, canvas.frame / 2, -1, new short[]{0, 0, 240, 300});
                    drawCounter(g, bestCombo, 5 * screenWidth / 6, 102);
                    drawCounter(g, maxCombo, 5 * screenWidth / 6, 124);
                    drawCounter(g, score, 5 * screenWidth / 6, 146);
                    // Shows the same product of percent and price2 that update added to money.
                    drawCounter(g, priceFor(bannerIndex), 5 * screenWidth / 6, 168);
                }
            } else {
                // Modes 2 and 3 share this background and tab header; the header and panel frames
                // follow shopTab.
                canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][0], screenWidth / 2, screenHeight / 2, canvas.frame / 2, -1, clipRect);
                if (shopTab == 0) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][3], screenWidth / 2, 16, 2, 2, clipRect);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][1], screenWidth / 2, screenHeight / 2, 0, -1, clipRect);
                } else if (shopTab == 1) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][3], screenWidth / 2, 16, 2, 0, clipRect);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][1], screenWidth / 2, screenHeight / 2, 1, -1, clipRect);
                } else if (shopTab == 2) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][3], screenWidth / 2, 16, 2, 1, clipRect);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][1], screenWidth / 2, screenHeight / 2, 2, -1, clipRect);
                } else if (shopTab == 3) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][3], screenWidth / 2, 16, 2, 3, clipRect);
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][1], screenWidth / 2, screenHeight / 2, 3, -1, clipRect);
                }
                canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][2], screenWidth / 2, screenHeight / 2, canvas.frame / 3, -1, clipRect);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, screenHeight - 20, screenWidth, 20);
                canvas.drawSpriteFrame(g, shopSprites, screenWidth >> 1, screenHeight >> 1, 0, -1);
                if (mode == 2) {
                    int textWidth = canvas.font.stringWidth("歪歪猫靠枕");
                    // A list of three rows, each a third of the space below the middle.
                    int rowHeight = (screenHeight / 2 - 30) / 3;
                    int nameX = screenWidth / 2 - textWidth / 2 - 30;
                    int rowY = screenHeight / 2 + 10;
                    canvas.drawFrame(g, screenWidth - 20, rowY, 10, rowHeight * 3 - 6, 11682334, 7);
                    // first visible row: keep the cursor within the last three unlocked items
                    int first = 0;
                    // Example: if items 0 to 5 are unlocked and the cursor is on 4, the count is 5
                    // and the first visible rank is 2, so rows show items 2, 3 and 4 and the
                    // cursor sits on the last row; with the cursor on 1 the rank goes negative and
                    // is clamped to 0.
                    for (int i = 0; i <= shopCursor; i++) {
                        if (shopUnlock[i] <= successStage) {
                            first++;
                        }
                    }
                    first -= 3;
                    if (first < 0) {
                        first = 0;
                    }
                    int visible = -1;
                    // Turns the rank counted among unlocked items into an index of the item array.
                    for (int i = 0; i < shopNames.length; i++) {
                        if (shopUnlock[i] <= successStage && ++visible == first) {
                            first = i;
                            break;
                        }
                    }
                    int shown = 0;
                    for (int i = first; i < shopNames.length && shown < 3; i++) {
                        if (shopUnlock[i] <= successStage) {
                            drawBox(g, 28, rowY, screenWidth - 56, rowHeight - 6);
                            MainCanvas.drawShadowText(shopNames[i], nameX, rowY, g, 4849664, -1);
                            // Sold-out items read equipped or sold; the others show their price.
                            if (shopOwned[shopTab][i] == 0) {
                                if (shopTab == 1 && ornamentChoice == i + 1) {
                                    MainCanvas.drawShadowText("(装备)", screenWidth / 2 + 5 + (rowHeight - 6) / 2, rowY + 3, g, 0xFFFFFF, -1);
                                } else {
                                    MainCanvas.drawShadowText("(已售)", screenWidth / 2 + 5 + (rowHeight - 6) / 2, rowY + 3, g, 0xFFFFFF, -1);
                                }
                            } else {
                                MainCanvas.drawShadowText(String.valueOf(shopPrices[i]), screenWidth / 2 + 5 + (rowHeight - 6) / 2, rowY + 3, g, 0xFFFFFF, -1);
                            }
                            if (i == shopCursor) {
                                canvas.drawSprite(g, canvas.frameTable[resourceIds[0][0]][3], nameX - 8, rowY + 5, 7, -1, clipRect);
                            }
                            rowY += rowHeight;
                            shown++;
                        }
                    }
                    canvas.drawFrame(g, 10, 32, screenWidth - 20, screenHeight / 2 - 40, 13421772, 2);
                    // The selected item's description fills the box at the top.
                    String[] desc = canvas.wrapText(shopDescriptions[shopCursor], screenWidth - 20);
                    for (int i = 0; i < desc.length; i++) {
                        MainCanvas.drawShadowText(desc[i], 10, 30 + i * canvas.lineHeight, g, 0, -1);
                    }
                    if (popupKind != 0) {
                        // The toast frame grows from a small box to 60 by 30 as showToast lowers
                        // popupW and popupH to 0.
                        canvas.drawFrame(g, screenWidth / 2 - 30 + popupW, screenHeight / 2 - 15 + popupH, 60 - 2 * popupW, 30 - 2 * popupH, 13421772, 2);
                        if (popupW == 0) {
                            if (popupKind == 1) {
                                MainCanvas.drawShadowText("购买完毕", screenWidth / 2 - canvas.font.stringWidth("购买"), screenHeight / 2 - canvas.lineHeight / 2, g, 0, -1);
                            } else {
                                MainCanvas.drawShadowText("点数不够", screenWidth / 2 - canvas.font.stringWidth("点数"), screenHeight / 2 - canvas.lineHeight / 2, g, 0, -1);
                            }
                        }
                    }
                }
            }
        }
        // Clears the request so the next repaint of a non-forced mode waits for a new change.
        redrawNeeded = 0;
    }

    private void drawIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Background animation and, once playing, the beat image; images 7 and 8 of bank 1,1
        // replace it during the success and fail overlays.
        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][0], screenWidth / 2, screenHeight / 2, canvas.frame / 2, -1, clipRect);
        if (playing) {
            if (successAnim) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][1]][7], screenWidth / 2, screenHeight / 2 - 30, canvas.frame / 4, -1, null);
            } else if (failAnim) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][1]][8], screenWidth / 2, screenHeight / 2 - 30, canvas.frame / 4, -1, null);
            } else {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][1]][beatIds[beatIndex]], screenWidth / 2, screenHeight / 2 - 30, canvas.frame / 4, -1, null);
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    private void drawDialog(Graphics g) {
        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][0], screenWidth / 2, screenHeight / 2, canvas.frame / 3, -1, clipRect);
        if (dialogKind > 0) {
            int end = dialogLines.length <= dialogPage + 1 << 1 ? dialogLines.length : dialogPage + 1 << 1;
            for (int i = dialogPage << 1; i < end; i++) {
                MainCanvas.drawOutlinedText(g, dialogLines[i], 40, 30 + i % 2 * canvas.lineHeight, 20, 0);
            }
            // The continue marker blinks, four ticks on and four off.
            if (tick / 4 % 2 == 0) {
                canvas.drawSpriteFrame(g, canvas.sprites, screenWidth / 2, screenHeight / 2 - 43 - 10, 3, -1);
            }
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /**
     * Runs one tick of the current mode with the latest key; returns true when this screen is
     * finished and the caller should take over, false otherwise.
     */
    final boolean update(int key) {
        if (inactive) {
            return true;
        }
        switch (mode) {
            case 0:
                tick++;
                if (playing) {
                    // Player.getMediaTime reports microseconds, and chart times are multiplied by
                    // 100000, so chart units are tenths of a second: a time of 25 is reached at
                    // 2.5 seconds.
                    mediaTime = music.player.getMediaTime();
                    // The count grows each tick in which the clock does not move; note positions
                    // subtract stallCount * speed / 2, so with speed 4 and 3 stalled ticks notes
                    // move 6 pixels closer.
                    stallCount++;
                    if (mediaTime != lastMediaTime) {
                        stallCount = 0;
                        lastMediaTime = mediaTime;
                    }
                    // Phase 1 starts the background points once its time passes; after that they
                    // move every tick in the style of rhythmType.
                    if (!rhythmStarted) {
                        if (mediaTime >= phase1Time * 100000) {
                            startRhythmTrack();
                        }
                    } else {
                        switch (rhythmType) {
                            case 1 -> moveTrackLeft();
                            case 3 -> moveTrackRight();
                            default -> {
                            }
                        }
                    }
                    // Phase 2 places the ten moving points once; after that one move method runs
                    // per tick, chosen by rhythmType.
                    if (!bounceStarted) {
                        if (mediaTime >= phase2Time * 100000) {
                            startBounce();
                        }
                    } else {
                        switch (rhythmType) {
                            case 0 -> moveNotesFall();
                            case 1 -> moveNotesUp();
                            case 2 -> moveNotesRise();
                            case 3 -> moveNotesDown();
                            default -> {
                            }
                        }
                    }
                    // The intro offset shrinks by one every 5th, 3rd, 1st or 2nd tick depending on
                    // rhythmType.
                    if (trackOffset > 0) {
                        switch (rhythmType) {
                            case 0 -> {
                                if (tick % 5 == 0) {
                                    trackOffset--;
                                }
                            }
                            case 1 -> {
                                if (tick % 3 == 0) {
                                    trackOffset--;
                                }
                            }
                            case 2 -> trackOffset--;
                            case 3 -> {
                                if (tick % 2 == 0) {
                                    trackOffset--;
                                }
                            }
                            default -> {
                            }
                        }
                    }
                    // Success: after resultDelay ticks animStep advances each tick. Step 1 starts
                    // track 7, and step 33 sets the clear percentage, loads the result sprites,
                    // pays out the money and switches to mode 5.
                    if (successAnim) {
                        resultDelay--;
                        if (resultDelay <= 0) {
                            animStep++;
                        }
                        if (animStep == 1) {
                            SoundPlayer.setMute(true);
                            canvas.playTrack(7, 1);
                        } else if (animStep == 33) {
                            SoundPlayer.setMute(true);
                            // Example: score 1500 against price1 2000 gives 75 percent; anything
                            // above 100 is capped at 100.
                            bannerIndex = score * 100 / price1;
                            if (bannerIndex > 100) {
                                bannerIndex = 100;
                            }
                            mode = 5;
                            // canvas.showLoading is cleared only for this load of sprite set 4.
                            canvas.showLoading = false;
                            endSprites = new Vector();
                            canvas.loadSprites(4, endSprites, true);
                            canvas.showLoading = true;
                            money += bannerIndex * price2;
                            return false;
                        }
                    } else if (failAnim) {
                        // Failure: after the delay, step 1 starts track 6 and step 28 leaves the
                        // stage.
                        resultDelay--;
                        if (resultDelay <= 0) {
                            animStep++;
                        }
                        if (animStep == 1) {
                            SoundPlayer.setMute(true);
                            canvas.playTrack(6, 1);
                        } else if (animStep == 28) {
                            leaveStage();
                            // With returnMode 1, stage 23 restarts itself, stage 2 moves on to
                            // successStage, and any other stage shows the retry prompt; other
                            // values return true to the caller.
                            if (returnMode == 1) {
                                if (stageId == 23) {
                                    enterStage(23);
                                    return false;
                                }
                                if (stageId == 2) {
                                    enterStage(successStage);
                                    return false;
                                }
                                showRetryPrompt();
                                return false;
                            }
                            return true;
                        }
                    } else if (music.ended) {
                        // Only a score strictly above scoreGoal succeeds; an equal score fails.
                        if (score > scoreGoal) {
                            successAnim = true;
                            inCutscene = true;
                            rhythmEnded = true;
                            positionSprites(1, 0);
                            animStep = 0;
                            resultDelay = 100;
                        } else {
                            failAnim = true;
                            inCutscene = true;
                            rhythmEnded = true;
                            positionSprites(1, 100000);
                            animStep = 0;
                            resultDelay = 100;
                        }
                    }
                    // Moves at most one beat per tick, once the media time passes the next beat's
                    // time; a non-zero action repositions the side sprites.
                    if (beatIndex < beatTimes.length - 1 && mediaTime > beatTimes[beatIndex + 1] * 100000) {
                        beatIndex++;
                        if (beatActions[beatIndex] != 0) {
                            positionSprites(beatIds[beatIndex], beatActions[beatIndex]);
                        }
                    }
                    // At most one event is handled per tick. The id replaces the current beat's
                    // image. positionSprites compares score >= threshold, so 0 always takes its
                    // first branch and 100000 takes the second unless the score reaches 100000.
                    if (eventTimes != null && eventIndex < eventTimes.length && mediaTime > eventTimes[eventIndex] * 100000) {
                        if (score < eventThresholds[eventIndex]) {
                            beatIds[beatIndex] = eventIdsHigh[eventIndex];
                            positionSprites(beatIds[beatIndex], 0);
                        } else {
                            beatIds[beatIndex] = eventIdsLow[eventIndex];
                            positionSprites(beatIds[beatIndex], 100000);
                        }
                        eventIndex++;
                    }
                    // Cleared each tick and set again below if a note is inside the window.
                    inHitZone = false;
                    if (!rhythmEnded) {
                        // The current note has passed the window on the left, below -3 * speed.
                        if (noteX[noteIndex] < -3 * speed) {
                            // An unhit note of type 0 to 4 counts as a miss, costing 10 life and
                            // the combo. Notes already hit carry types 12 and up, so they advance
                            // without penalty, and type 8 starts a 20-tick cutscene.
                            if (noteTypes[noteIndex] != 5 && noteIndex + 1 < noteTimes.length && noteTimes[noteIndex + 1] > 0) {
                                if (noteTypes[noteIndex] < 5) {
                                    breakCombo();
                                    life -= 10;
                                    missShown = true;
                                    noteSpeed = 1;
                                } else if (noteTypes[noteIndex] != 7 && noteTypes[noteIndex] == 8) {
                                    hitAnimTimer = 20;
                                }
                                noteIndex++;
                            } else if (noteTypes[noteIndex] == 5) {
                                if (noteIndex + 1 < noteTimes.length && noteX[noteIndex + 1] <= 0) {
                                    noteIndex++;
                                    sliderPos = 0;
                                    consecutiveHits = 0;
                                }
                            } else {
                                rhythmEnded = true;
                            }
                        }
                        // Every remaining note's x is rebuilt from its chart time. Example: time
                        // 120, media time 11.5 seconds (115 units), speed 4 gives (120 - 115) * 4
                        // = 20 pixels before the stall term.
                        for (int i = noteIndex; i < noteX.length; i++) {
                            noteX[i] = (int) ((noteTimes[i] - mediaTime / 100000L) * speed - stallCount * speed * 5 / 10);
                            // With speed 4 the window spans x -12 to 12.
                            if (noteX[i] <= 3 * speed && noteX[i] >= -3 * speed) {
                                inHitZone = true;
                            }
                        }
                        // A slider keeps the window open from x 5 on, so its segments can be
                        // pressed while it passes.
                        if (noteTypes[noteIndex] == 5 && noteX[noteIndex] <= 5) {
                            inHitZone = true;
                        }
                    }
                    if (hitFlashTimer > 0) {
                        hitFlashTimer--;
                    }
                    if (comboFlashTimer > 0) {
                        comboFlashTimer--;
                    }
                    if (missTimer > 0) {
                        missTimer--;
                    }
                    if (pulseTimer > 0) {
                        pulseTimer--;
                    }
                    if (pauseTimer > 0) {
                        pauseTimer--;
                    }
                    if (hitAnimTimer > 0) {
                        hitAnimTimer--;
                        if (hitAnimTimer == 0) {
                            inCutscene = false;
                        }
                    }
                    // Every other tick the 23 offsets get new values from 0 to 9.
                    if (tick % 2 == 0) {
                        for (int i = 0; i < 23; i++) {
                            randomOffsets[i] = randomInt(10);
                        }
                    }
                    // Keys are judged after note positions are updated, so a press is compared
                    // with this tick's positions.
                    handleKey(key);
                    if (life > 200) {
                        life = 200;
                    } else if (life <= 0) {
                        fadeOut();
                        leaveStage();
                        if (returnMode == 1) {
                            if (stageId == 23) {
                                enterStage(23);
                                return false;
                            }
                            if (stageId == 2) {
                                enterStage(successStage);
                                return false;
                            }
                            showRetryPrompt();
                            return false;
                        }
                        return true;
                    }
                    redrawNeeded = 1;
                    break;
                }
                // Before play, fadeCounter falls 2 per tick from 150 to -10, which takes 80 ticks;
                // animStep then counts 40 more ticks before the music starts.
                if (fadeCounter <= -10) {
                    animStep++;
                    if (animStep == 40) {
                        animStep = 0;
                        playing = true;
                        if (!soundOn) {
                            SoundPlayer.setMute(true);
                        } else {
                            SoundPlayer.setMute(false);
                            SoundPlayer.setVolume(2 * canvas.volumeLevel);
                        }
                        // The music starts without looping, so music.ended later marks the end of
                        // the chart.
                        music.play(false);
                        break;
                    }
                    redrawNeeded = 1;
                    break;
                }
                fadeCounter -= 2;
                redrawNeeded = 1;
                break;
            case 1: {
                // A flagged interruption steps back one line, so the command that was running is
                // run again.
                if (MainCanvas.wasInterrupted) {
                    MainCanvas.wasInterrupted = false;
                    commandIndex--;
                }
                String tag;
                // The first three characters name the command; a line shorter than that keeps its
                // whole text as the tag, matches no command and is skipped.
                try {
                    tag = commands[commandIndex].substring(0, 3);
                } catch (Exception ex) {
                    tag = commands[commandIndex];
                    System.out.println("indexCommand:" + commandIndex + "/s:" + tag);
                }
                if (tag.equals("/st")) {
                    // Character 4 is a color code: 1 to 3 map to fixed colors, and any other digit
                    // is stored as the color value itself. Character 5 sets textMode.
                    textColor = Integer.parseInt(commands[commandIndex].substring(3, 4));
                    if (textColor == 1) {
                        textColor = 16777215;
                    } else if (textColor == 2) {
                        textColor = 13421772;
                    } else if (textColor == 3) {
                        textColor = 16711680;
                    }
                    textMode = Integer.parseInt(commands[commandIndex].substring(4, 5));
                } else if (tag.equals("/sh")) {
                    // Opens the shop. The current stage becomes the place to return to, and the
                    // next line becomes beginCommand, so the script resumes after the shop.
                    successStage = stageId;
                    beginCommand = commandIndex + 1;
                    leaveStage();
                    enterStage(9);
                    canvas.clearInput();
                } else if (tag.equals("/bg")) {
                    // Banner for the chapter in character 4, with 0 meaning chapter 10; the rest
                    // of the line is the subtitle.
                    bannerIndex = Integer.parseInt(commands[commandIndex].substring(3, 4));
                    if (bannerIndex == 0) {
                        bannerIndex = 10;
                    }
                    banner = Image.createImage(screenWidth, 2 * canvas.lineHeight);
                    Graphics g = banner.getGraphics();
                    g.setFont(canvas.font);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, 2 * canvas.lineHeight);
                    g.setColor(16711680);
                    g.drawString(chapterTitle(bannerIndex, 1), screenWidth / 2 - canvas.font.stringWidth(chapterTitle(bannerIndex, 1)) / 2, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(commands[commandIndex].substring(4, commands[commandIndex].length()), screenWidth / 2 - canvas.font.stringWidth(commands[commandIndex].substring(4, commands[commandIndex].length())) / 2, canvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                    // Blocks for 30 frames of 50 ms while the banner slides together, then holds
                    // it for 2 seconds.
                    bannerTimer = 30;
                    while (bannerTimer > 0) {
                        redrawNeeded = 1;
                        canvas.refresh();
                        MainCanvas.sleep(50);
                        bannerTimer--;
                    }
                    MainCanvas.sleep(2000);
                    banner = null;
                } else if (tag.equals("/cl")) {
                    // Close effect: digit 0 ends the stage at once and returns true; other digits
                    // play 14 frames, wait a second and offer a save.
                    bannerIndex = Integer.parseInt(commands[commandIndex].substring(3, 4)) + 10;
                    if (bannerIndex == 10) {
                        leaveStage();
                        return true;
                    }
                    bannerTimer = 14;
                    while (bannerTimer > 0) {
                        redrawNeeded = 1;
                        canvas.refresh();
                        MainCanvas.sleep(50);
                        bannerTimer--;
                    }
                    MainCanvas.sleep(1000);
                    int goStage;
                    // The save point is read from the next line in /ed layout: a stage in
                    // characters 4 and 5 and, for stages above 10 other than 23, a label in
                    // characters 6 and 7.
                    if ((goStage = Integer.parseInt(commands[commandIndex + 1].substring(3, 5))) > 10 && goStage != 23) {
                        saveGame(goStage, Integer.parseInt(commands[commandIndex + 1].substring(5, 7)));
                    } else {
                        saveGame(goStage, 0);
                    }
                } else if (tag.equals("/br")) {
                    // Pauses for the number of seconds given after the tag.
                    MainCanvas.sleep(Integer.parseInt(commands[commandIndex].substring(3, commands[commandIndex].length())) * 1000);
                } else if (tag.equals("/bk")) {
                    // Page change: the current effect wipes the page out, 1.5 seconds pass, the
                    // new page and effect are read, and the new effect wipes back in.
                    savedCommand = commandIndex;
                    int max = 0;
                    // Steps per effect: 1, 3 and 4 take 20, 2 takes 10, 5 takes 60, and unknown
                    // effects take 0, a single frame. At 100 ms per step, effect 5 takes about 6
                    // seconds each way.
                    switch (pageEffect) {
                        case 1:
                        case 3:
                            max = 20;
                            break;
                        case 2:
                            max = 10;
                            break;
                        case 4:
                            max = 20;
                            break;
                        case 5:
                            max = 60;
                            break;
                        default:
                            break;
                    }
                    wipeProgress = 0;
                    while (wipeProgress <= max) {
                        redrawNeeded = 1;
                        canvas.refresh();
                        MainCanvas.sleep(100);
                        wipeProgress++;
                    }
                    MainCanvas.sleep(1500);
                    pageType = Integer.parseInt(commands[commandIndex].substring(3, 4));
                    pageEffect = Integer.parseInt(commands[commandIndex].substring(4, 5));
                    // Page 1 resets the band color and pages above 2 change it; page 2 keeps the
                    // current color.
                    if (pageType == 1) {
                        fadeColor = 8356831;
                    } else if (pageType > 2) {
                        fadeColor = 3093645;
                    }
                    max = 0;
                    switch (pageEffect) {
                        case 1:
                        case 3:
                            max = 20;
                            break;
                        case 2:
                            max = 10;
                            break;
                        case 4:
                            max = 20;
                            break;
                        case 5:
                            max = 60;
                            break;
                        default:
                            break;
                    }
                    wipeProgress = max;
                    while (wipeProgress >= 0) {
                        redrawNeeded = 1;
                        canvas.refresh();
                        MainCanvas.sleep(100);
                        wipeProgress--;
                    }
                    wipeProgress = 0;
                } else if (tag.equals("/sk")) {
                    // Fades the band only from its default color, lowering each channel by one per
                    // 10 ms pass until black, so the fade lasts as many passes as its largest
                    // channel; from black it snaps back to the default.
                    if (fadeColor == 8356831) {
                        while (fadeColor > 0) {
                            int r = fadeColor >> 16 & 255;
                            int g = fadeColor >> 8 & 255;
                            int b = fadeColor & 255;
                            if (r > 0) {
                                r--;
                            }
                            if (g > 0) {
                                g--;
                            }
                            if (b > 0) {
                                b--;
                            }
                            fadeColor = (r << 16) + (g << 8) + b;
                            MainCanvas.sleep(10);
                            redrawNeeded = 1;
                            canvas.refresh();
                        }
                        fadeColor = 0;
                        canvas.refresh();
                    } else if (fadeColor == 0) {
                        fadeColor = 8356831;
                        canvas.refresh();
                    }
                } else if (tag.equals("/ic")) {
                    int dlgId;
                    // Character 4 picks the top panel (1), bottom panel (2) or both (0). The next
                    // digit or digits are one-based ids into name table 1 and resource bank 1,
                    // with 0 clearing the panel, and the panel then slides in.
                    if ((dlgId = Integer.parseInt(commands[commandIndex].substring(3, 4))) == 1) {
                        int iconId;
                        if ((iconId = Integer.parseInt(commands[commandIndex].substring(4, 5))) == 0) {
                            topName = null;
                            topImage = null;
                        } else {
                            // The panel's item cost from itemCost is kept in price1 or price2.
                            price1 = itemCost(iconId);
                            topName = MainCanvas.splitLines(dataTable[0][1])[iconId - 1];
                            topImage = canvas.frameTable[resourceIds[1][iconId - 1]][0];
                        }
                        slideBoxes(0, 1);
                    } else if (dlgId == 2) {
                        int iconId;
                        if ((iconId = Integer.parseInt(commands[commandIndex].substring(4, 5))) == 0) {
                            bottomName = null;
                            bottomImage = null;
                        } else {
                            price2 = itemCost(iconId);
                            bottomName = MainCanvas.splitLines(dataTable[0][1])[iconId - 1];
                            bottomImage = canvas.frameTable[resourceIds[1][iconId - 1]][0];
                        }
                        slideBoxes(0, 2);
                    } else if (dlgId == 0) {
                        int topId = Integer.parseInt(commands[commandIndex].substring(4, 5));
                        int bottomId = Integer.parseInt(commands[commandIndex].substring(5, 6));
                        if (topId == 0) {
                            topName = null;
                            topImage = null;
                        } else {
                            price1 = itemCost(topId);
                            topName = MainCanvas.splitLines(dataTable[0][1])[topId - 1];
                            topImage = canvas.frameTable[resourceIds[1][topId - 1]][0];
                        }
                        if (bottomId == 0) {
                            bottomName = null;
                            bottomImage = null;
                        } else {
                            price2 = itemCost(bottomId);
                            bottomName = MainCanvas.splitLines(dataTable[0][1])[bottomId - 1];
                            bottomImage = canvas.frameTable[resourceIds[1][bottomId - 1]][0];
                        }
                        // Setting both panels also clears their text, so they show empty until /dl
                        // fills them.
                        slideBoxes(0, 0);
                        showTopBox = true;
                        showBottomBox = true;
                        topLines = null;
                        bottomLines = null;
                    }
                } else if (tag.equals("/cc")) {
                    int dlgId;
                    // Character 4 picks the panels to hide (0 both, 1 top, 2 bottom); they slide
                    // out and lose their portraits.
                    if ((dlgId = Integer.parseInt(commands[commandIndex].substring(3, 4))) == 0) {
                        showTopBox = false;
                        showBottomBox = false;
                        slideBoxes(1, 0);
                        topName = null;
                        bottomName = null;
                        topImage = null;
                        bottomImage = null;
                    } else if (dlgId == 1) {
                        showTopBox = false;
                        slideBoxes(1, 1);
                        topName = null;
                        topImage = null;
                    } else if (dlgId == 2) {
                        showBottomBox = false;
                        slideBoxes(1, 2);
                        bottomName = null;
                        bottomImage = null;
                    }
                } else if (tag.equals("/dl")) {
                    // Lays the text after character 4 into the top (1) or bottom (2) panel with
                    // the current color; 0 lays it out with no panel and discards the result.
                    int dlgId = Integer.parseInt(commands[commandIndex].substring(3, 4));
                    if (textMode == 1) {
                        if (dlgId == 1) {
                            animTimer = 1;
                            topLines = canvas.layoutText(commands[commandIndex].substring(4, commands[commandIndex].length()), topImage, null, topName, null);
                            topColor = textColor;
                            showTopBox = true;
                        } else if (dlgId == 2) {
                            animTimer = 2;
                            bottomLines = canvas.layoutText(commands[commandIndex].substring(4, commands[commandIndex].length()), null, bottomImage, null, bottomName);
                            bottomColor = textColor;
                            showBottomBox = true;
                        } else if (dlgId == 0) {
                            animTimer = 0;
                            canvas.layoutText(commands[commandIndex].substring(4, commands[commandIndex].length()), null, null, null, null);
                        }
                    } else if (textMode == 2) {
                        if (dlgId == 1) {
                            animTimer = 1;
                            topLines = canvas.showTextWithIcons(commands[commandIndex].substring(4, commands[commandIndex].length()), topImage, null, topName, null);
                            topColor = textColor;
                            showTopBox = true;
                        } else if (dlgId == 2) {
                            animTimer = 2;
                            bottomLines = canvas.showTextWithIcons(commands[commandIndex].substring(4, commands[commandIndex].length()), null, bottomImage, null, bottomName);
                            bottomColor = textColor;
                            showBottomBox = true;
                        } else if (dlgId == 0) {
                            animTimer = 0;
                            canvas.showTextWithIcons(commands[commandIndex].substring(4, commands[commandIndex].length()), null, null, null, null);
                        }
                    }
                } else if (tag.equals("/if")) {
                    // Character 4 gives the option count and the rest is the question. The next 2
                    // * n lines alternate a command to run and the text of its option, and
                    // commandIndex moves past them.
                    int numOpts = Integer.parseInt(commands[commandIndex].substring(3, 4));
                    String text = commands[commandIndex].substring(4, commands[commandIndex].length());
                    String[] labels = new String[numOpts];
                    String[] opts = new String[numOpts];
                    for (int i = 0; i < numOpts; i++) {
                        commandIndex++;
                        labels[i] = commands[commandIndex];
                        commandIndex++;
                        opts[i] = commands[commandIndex];
                    }
                    animTimer = 0;
                    int choice;
                    // chooseOption returns the chosen index, or -1 for none; when the chosen
                    // command changes or ends the stage, update stops here.
                    if ((choice = canvas.chooseOption(text, opts)) != -1 && runCommand(labels[choice])) {
                        return false;
                    }
                } else if (tag.equals("/go")) {
                    int lbl = Integer.parseInt(commands[commandIndex].substring(3, 5));
                    chapterId = lbl;
                    // The jump lands on the /ln line itself, and the increment at the end of this
                    // case moves past it.
                    commandIndex = labelIndex[lbl];
                } else if (tag.equals("/pl")) {
                    int trkNum;
                    // Plays the two-digit track in a loop; track 0 plays nothing.
                    if ((trkNum = Integer.parseInt(commands[commandIndex].substring(3, 5))) > 0) {
                        canvas.playTrack(trkNum, -1);
                    }
                } else if (tag.equals("/sp")) {
                    canvas.stopAllSounds();
                } else {
                    if (tag.equals("/ed")) {
                        // Ends the script. Characters 4 and 5 give the next stage; for stages
                        // above 10 other than 23, characters 6 and 7 give the label to start at.
                        canvas.stopAllSounds();
                        int nextStage;
                        if ((nextStage = Integer.parseInt(commands[commandIndex].substring(3, 5))) > 10 && nextStage != 23) {
                            beginIndex = Integer.parseInt(commands[commandIndex].substring(5, 7));
                            leaveStage();
                            enterStage(nextStage);
                        } else {
                            leaveStage();
                            System.out.println("stageId:" + nextStage);
                            enterStage(nextStage);
                        }
                        return false;
                    }
                    if (tag.equals("/tr")) {
                        // Character 4 indexes the ten flags, so it must be a single digit.
                        int flagIdx = Integer.parseInt(commands[commandIndex].substring(3, 4));
                        choices[flagIdx] = true;
                    } else if (tag.equals("/fs")) {
                        int flagIdx = Integer.parseInt(commands[commandIndex].substring(3, 4));
                        choices[flagIdx] = false;
                    } else if (tag.equals("/ck")) {
                        int flagIdx = Integer.parseInt(commands[commandIndex].substring(3, 4));
                        // The next two lines are the commands for a set flag and a clear flag;
                        // only one of them runs.
                        String[] cmds = new String[2];
                        for (int i = 0; i < 2; i++) {
                            commandIndex++;
                            cmds[i] = commands[commandIndex];
                        }
                        if (choices[flagIdx]) {
                            if (runCommand(cmds[0])) {
                                return false;
                            }
                        } else if (runCommand(cmds[1])) {
                            return false;
                        }
                    }
                }
                // One command runs per update call; blocking commands such as banners and wipes
                // hold the call until they finish.
                commandIndex++;
                break;
            }
            case 2:
                switch (key) {
                    // Back to the tab menu.
                    case -7:
                        mode = 3;
                        redrawNeeded = 1;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Buys when purchases are left and money covers the price, equipping a
                        // tab-1 item or marking a tab-2 item; an item already bought is equipped
                        // or marked again at no cost.
                        if (shopOwned[shopTab][shopCursor] > 0) {
                            if (money >= shopPrices[shopCursor]) {
                                money -= shopPrices[shopCursor];
                                if (shopTab == 1) {
                                    ornamentChoice = shopCursor + 1;
                                } else if (shopTab == 2) {
                                    disks[shopCursor] = 1;
                                }
                                shopOwned[shopTab][shopCursor]--;
                                showToast(1);
                            } else {
                                showToast(2);
                            }
                        } else if (shopTab == 1) {
                            ornamentChoice = shopCursor + 1;
                        } else if (shopTab == 2) {
                            disks[shopCursor] = 1;
                        }
                        redrawNeeded = 1;
                        canvas.clearInput();
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        // Moves to the next unlocked item below; the cursor stays put when there
                        // is none.
                        if (shopCursor < shopNames.length - 1) {
                            for (int i = shopCursor + 1; i <= shopNames.length - 1; i++) {
                                if (shopUnlock[i] <= successStage) {
                                    shopCursor = i;
                                    break;
                                }
                            }
                        }
                        redrawNeeded = 1;
                        canvas.clearInput();
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        // Moves to the nearest unlocked item above, or stays.
                        if (shopCursor > 0) {
                            for (int i = shopCursor - 1; i >= 0; i--) {
                                if (shopUnlock[i] <= successStage) {
                                    shopCursor = i;
                                    break;
                                }
                            }
                        }
                        redrawNeeded = 1;
                        canvas.clearInput();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case -7:
                        // Leaving the shop restarts the stage that opened it, where beginCommand
                        // resumes the script.
                        leaveStage();
                        enterStage(successStage);
                        return false;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        canvas.clearInput();
                        shopScroll = 0;
                        if (shopTab < 3) {
                            // Reads the tab's table as "name,price,description" lines, skipping
                            // lines that start with "//". Arrays are sized by line count, so
                            // entries after the last item stay empty. Every item gets unlock 0 and
                            // is shown.
                            String[] shopStr = MainCanvas.splitLines(dataTable[0][shopTab]);
                            int length = shopStr.length;
                            shopNames = new String[length];
                            shopPrices = new int[length];
                            shopDescriptions = new String[length];
                            shopUnlock = new int[length];
                            int k = 0;
                            for (int i = 0; i < shopStr.length; i++) {
                                if (!shopStr[i].substring(0, 2).equals("//")) {
                                    String[] parts = MainCanvas.splitCsv(shopStr[i], ',');
                                    shopNames[k] = parts[0];
                                    shopPrices[k] = Integer.parseInt(parts[1]);
                                    shopDescriptions[k] = parts[2];
                                    shopUnlock[k] = 0;
                                    k++;
                                }
                            }
                            // Leaving stage 9 unloads no sprite set, so shopSprites carries into
                            // stage 10, which unloads it on exit.
                            leaveStage();
                            enterStage(10);
                            return false;
                        }
                        // Tab 3 is the exit.
                        if (shopTab == 3) {
                            leaveStage();
                            enterStage(successStage);
                            return false;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Moves to the next tab on the right whose requirement is met or is 0; the
                        // tab stays put if none is.
                        if (shopTab < 3) {
                            for (int i = shopTab + 1; i <= 3; i++) {
                                if (tabRequirements[i] <= successStage || tabRequirements[i] == 0) {
                                    shopTab = i;
                                    break;
                                }
                            }
                        }
                        redrawNeeded = 1;
                        canvas.clearInput();
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (shopTab > 0) {
                            for (int i = shopTab - 1; i >= 0; i--) {
                                if (tabRequirements[i] <= successStage || tabRequirements[i] == 0) {
                                    shopTab = i;
                                    break;
                                }
                            }
                        }
                        redrawNeeded = 1;
                        canvas.clearInput();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (key) {
                    case -7:
                        // enterStage(9) reloads the shop sprites and resets the tab, and shopTab
                        // is cleared again after it.
                        leaveStage();
                        enterStage(9);
                        shopTab = 0;
                        return false;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (shopTab == 0) {
                            // Devices have two levels: the first costs the base price, the second
                            // costs base * 5 / 2 and needs all six devices bought once. With no
                            // purchases left, toast 4 is shown.
                            if (shopOwned[0][shopCursor] == 2 && shopUnlock[shopCursor] <= successStage) {
                                if (money >= shopPrices[shopCursor]) {
                                    money -= shopPrices[shopCursor];
                                    deviceLevels[shopCursor] = 1;
                                    shopOwned[0][shopCursor]--;
                                    showToast(1);
                                } else {
                                    showToast(2);
                                }
                                redrawNeeded = 1;
                            } else if (shopOwned[0][shopCursor] == 1 && shopUnlock[shopCursor] <= successStage) {
                                // the second level needs every device bought once
                                boolean allBought = true;
                                for (int i = 0; i < 6; i++) {
                                    if (shopOwned[0][i] == 2) {
                                        allBought = false;
                                        break;
                                    }
                                }
                                if (allBought) {
                                    if (money >= shopPrices[shopCursor] * 5 / 2) {
                                        money -= shopPrices[shopCursor] * 5 / 2;
                                        deviceLevels[shopCursor] = 2;
                                        shopOwned[0][shopCursor]--;
                                        showToast(1);
                                    } else {
                                        showToast(2);
                                    }
                                } else {
                                    showToast(3);
                                }
                                redrawNeeded = 1;
                            } else {
                                showToast(4);
                                redrawNeeded = 1;
                            }
                        } else {
                            // Tabs 1 and 2 buy and equip as in mode 2.
                            if (shopOwned[shopTab][shopCursor] > 0) {
                                if (money >= shopPrices[shopCursor]) {
                                    money -= shopPrices[shopCursor];
                                    if (shopTab == 1) {
                                        ornamentChoice = shopCursor + 1;
                                    } else if (shopTab == 2) {
                                        disks[shopCursor] = 1;
                                    }
                                    shopOwned[shopTab][shopCursor]--;
                                    showToast(1);
                                } else {
                                    showToast(2);
                                }
                            } else if (shopTab == 1) {
                                ornamentChoice = shopCursor + 1;
                            } else if (shopTab == 2) {
                                disks[shopCursor] = 1;
                            }
                            redrawNeeded = 1;
                        }
                        canvas.clearInput();
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Six slots, 0 to 5, move four at a time. Moving right from the fourth
                        // visible slot scrolls by one: scroll 0 and cursor 3 become scroll 1 and
                        // cursor 4.
                        if (shopCursor < 5) {
                            if (shopCursor - shopScroll == 3) {
                                shopScroll++;
                            }
                            shopCursor++;
                            // Refreshed for the new cursor so the price and description check in
                            // draw passes.
                            cursorAnimLastFrame = canvas.frameTable[resourceIds[0][0]][shopCursor + 4].length - 1;
                        }
                        redrawNeeded = 1;
                        canvas.clearInput();
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (shopCursor > 0) {
                            // Moving left from the first visible slot scrolls back by one.
                            if (shopCursor == shopScroll) {
                                shopScroll--;
                            }
                            shopCursor--;
                            cursorAnimLastFrame = canvas.frameTable[resourceIds[0][0]][shopCursor + 4].length - 1;
                        }
                        redrawNeeded = 1;
                        canvas.clearInput();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                        // Any of the three keys closes the result screen, returning its sprites
                        // and the stage's resources.
                        canvas.unloadSprites(endSprites);
                        endSprites = null;
                        leaveStage();
                        mode = 1;
                        if (returnMode == 1) {
                            enterStage(successStage);
                            // Starting the next stage directly also clears canvas.firstKeyPass.
                            canvas.firstKeyPass = false;
                            break;
                        }
                        return true;
                    default:
                        break;
                }
                break;
            case 6:
                tick++;
                inHitZone = false;
                if (!laneDone[lane]) {
                    if (slideX > 120) {
                        slideX -= speed / 2;
                        if (slideX <= 120) {
                            loadDialog(lane, 0);
                        }
                    } else {
                        slideX -= speed / 2;
                        // Lanes 0 and 2 reset once past -10. Lane 1, the slider, runs to -20, and
                        // is done then if any segment was pressed.
                        if (slideX >= -10 || lane == 1) {
                            if (slideX < -20 && lane == 1) {
                                if (sliderPos > 0) {
                                    laneDone[lane] = true;
                                } else {
                                    slideX = screenWidth + 10;
                                    loadDialog(lane, 2);
                                }
                            }
                        } else {
                            slideX = screenWidth + 10;
                            loadDialog(lane, 2);
                        }
                    }
                    if (slideX >= 20 && slideX <= 50) {
                        inHitZone = true;
                    }
                    // Lane 2 is cleared by the 2, 5, 8 sequence while the note is between 20 and
                    // 50.
                    if (keyHistory[0] == Canvas.KEY_NUM2 && keyHistory[1] == Canvas.KEY_NUM5 && keyHistory[2] == Canvas.KEY_NUM8 && lane == 2 && slideX >= 20 && slideX <= 50) {
                        laneDone[lane] = true;
                        keyIndex = 0;
                        for (int k = 0; k < 3; k++) {
                            keyHistory[k] = 0;
                        }
                        score += specialNoteScore;
                        life += perfectLife;
                        hitFlash(11, 20);
                    } else {
                        switch (key) {
                            case -5:
                            case Canvas.KEY_NUM5:
                                // Each press counts the segments the hit point has reached.
                                // Example: slideX 30 gives (5 + 5) / 9 + 1 = 2.
                                if (lane == 1 && slideX - 35 + sliderPos * 9 <= 5) {
                                    score += segmentScore;
                                    sliderPos = (5 - (slideX - 35)) / 9 + 1;
                                    missTimer = 3;
                                }
                                canvas.clearInput();
                                break;
                            case -4:
                            case Canvas.KEY_NUM6:
                                if (lane == 0) {
                                    // Lane 0 takes key 6: x 30 to 40 is a good hit, 20 to 50 an ok
                                    // hit, and anything else costs 10 life.
                                    if (slideX >= 30 && slideX <= 40) {
                                        laneDone[lane] = true;
                                        hitFlash(11, 16);
                                        score += perfectBonus1;
                                        life += perfectLife;
                                    } else if (slideX >= 20 && slideX <= 50) {
                                        laneDone[lane] = true;
                                        hitFlash(10, 12);
                                        score += okBonus1;
                                        life += okLife;
                                    } else {
                                        life -= 10;
                                    }
                                }
                                canvas.clearInput();
                                break;
                            default:
                                break;
                        }
                    }
                    if (life > 200) {
                        life = 200;
                    }
                } else if (hitFlashTimer == 0 && missTimer == 0) {
                    loadDialog(lane, 1);
                    // After the last lane, score, life and timers reset and play of the chart
                    // loaded by enterStage begins in mode 0.
                    if (lane >= laneDone.length - 1) {
                        score = 0;
                        life = 200;
                        tick = 0;
                        hitFlashTimer = 0;
                        inHitZone = false;
                        missTimer = 0;
                        sliderPos = 0;
                        mode = 0;
                        return false;
                    }
                    if (lane == 0) {
                        loadDialog(lane, 3);
                    }
                    lane++;
                    slideX = screenWidth + 10;
                }
                if (hitFlashTimer > 0) {
                    hitFlashTimer--;
                }
                if (missTimer > 0) {
                    missTimer--;
                }
                if (tick % 2 == 0) {
                    for (int k = 0; k < 23; k++) {
                        randomOffsets[k] = randomInt(10);
                    }
                }
                redrawNeeded = 1;
                break;
            case 7:
                tick++;
                if (pageType == 0) {
                    // One more line is shown every 100 ticks, starting at tick 1, until all have
                    // been shown; bottom lines scroll between them.
                    if (tick % 100 == 1 && price1 < topLines.length) {
                        canvas.showMessage(topLines[price1]);
                        price1++;
                    }
                    scrollLines();
                } else if (pageType == 1) {
                    animTimer++;
                    // The closing page accepts a key only after 10 frames, so a held key does not
                    // skip it.
                    if (animTimer > 10) {
                        switch (key) {
                            case -7:
                            case -6:
                            case -5:
                            case Canvas.KEY_NUM5:
                                canvas.clearInput();
                                leaveStage();
                                return true;
                            default:
                                break;
                        }
                    }
                }
                redrawNeeded = 1;
                break;
            case 8:
                // At the last frame of an animation the next one starts; after the last animation
                // the music stops and stage 23 begins.
                if (endingFrame == canvas.frameTable[resourceIds[1][0]][endingSet].length - 1) {
                    if (endingSet == canvas.frameTable[resourceIds[1][0]].length - 1) {
                        if (music != null) {
                            music.close();
                            music = null;
                        }
                        leaveStage();
                        enterStage(23);
                    } else {
                        endingSet++;
                        endingFrame = 0;
                    }
                }
                tick++;
                // Frames advance every third tick.
                if (tick % 3 == 0) {
                    endingFrame++;
                }
                switch (key) {
                    // '#' skips the sequence and jumps straight to stage 23.
                    case Canvas.KEY_POUND:
                        if (music != null) {
                            music.close();
                            music = null;
                        }
                        canvas.clearInput();
                        leaveStage();
                        enterStage(23);
                        break;
                    default:
                        break;
                }
                redrawNeeded = 1;
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Loads the given stage and sets up the mode it uses; returns true, even when loading failed
     * and inactive stayed set.
     */
    final boolean enterStage(int stage) {
        // Any player held by the canvas is closed before loading.
        if (canvas.soundPlayer != null) {
            canvas.soundPlayer.close();
            canvas.soundPlayer = null;
        }
        inactive = false;
        loading = true;
        canvas.stopAllSounds();
        stageId = stage;
        // Fills resourceIds and dataTable; on failure inactive stays true, so update returns at
        // once.
        if (!canvas.loadLevel(stageId, this, true)) {
            inactive = true;
        }
        // Stage 24 is the ending sequence, with its own player that plays only if sound is on.
        if (stageId == 24) {
            endingSet = 0;
            endingFrame = 0;
            music = new SoundPlayer("open");
            if (soundOn) {
                music.play(true);
            }
            loading = false;
            mode = 8;
            return true;
        }
        // Stages 9 and 10 load no sprites here. Stages above 10 other than 22 load the dialog set
        // and start track 8; stages below 9 and stage 23 load the dialog and scene sets.
        if (stageId >= 9 && stageId != 23) {
            if (stageId > 10 && stageId != 22) {
                canvas.showLoading = false;
                dialogSprites = new Vector();
                canvas.loadSprites(3, dialogSprites, true);
                canvas.showLoading = true;
                if (soundOn) {
                    canvas.playTrack(8, -1);
                }
            }
        } else {
            canvas.showLoading = false;
            dialogSprites = new Vector();
            canvas.loadSprites(3, dialogSprites, true);
            sceneObjects = new Vector();
            canvas.loadSprites(5, sceneObjects, true);
            canvas.showLoading = true;
        }
        loading = false;
        // Stage 22 shows two text tables in mode 7, table 0 line by line and table 1 scrolling.
        if (stageId == 22) {
            tick = 0;
            pageType = 0;
            boxX = screenWidth;
            wipeProgress = 80;
            price1 = 0;
            price2 = 0;
            topLines = MainCanvas.splitLines(dataTable[0][0]);
            bottomLines = MainCanvas.splitLines(dataTable[0][1]);
            animTimer = 0;
            mode = 7;
        } else {
            // Rhythm stage: every counter and flag of play is reset, then the charts are parsed
            // from the tables.
            if (stageId < 9 || stageId == 23) {
                lastMediaTime = 0L;
                stallCount = 0;
                saveInProgress = false;
                playing = false;
                flashing = false;
                successAnim = false;
                failAnim = false;
                pulseTimer = 0;
                rhythmType = 0;
                // The frame count of background animation 9 selects the motion style: 1 frame
                // gives 3, 2 give 1, 4 give 2, and other counts give 0.
                switch (canvas.frameTable[resourceIds[1][0]][9].length) {
                    case 1 -> rhythmType = 3;
                    case 2 -> rhythmType = 1;
                    case 4 -> rhythmType = 2;
                    default -> {
                    }
                }
                keyHistory = new int[3];
                keyIndex = 0;
                score = 0;
                life = 200;
                hitFlashTimer = 0;
                comboFlashTimer = 0;
                missTimer = 0;
                pauseTimer = 0;
                hitAnimTimer = 0;
                trackOffset = 0;
                lastHitKind = 0;
                combo = 0;
                sliderPos = 0;
                consecutiveHits = 0;
                tick = 0;
                noteIndex = 0;
                beatIndex = 0;
                eventIndex = 0;
                rhythmEnded = false;
                inCutscene = false;
                bounceStarted = false;
                rhythmStarted = false;
                missShown = false;
                randomOffsets = new int[23];
                // The side sprites read tables from banks 1,1 and 1,2 and start centered.
                if (resourceIds[1].length > 0) {
                    leftSprite = new DataTable(this);
                    byte leftId = resourceIds[1][1];
                    leftSprite.setTable(canvas.frameTable[leftId], canvas.bankSizes[leftId]);
                    rightSprite = new DataTable(this);
                    byte rightId = resourceIds[1][2];
                    rightSprite.setTable(canvas.frameTable[rightId], canvas.bankSizes[rightId]);
                }
                leftSprite.offset = (short) (screenWidth / 2);
                rightSprite.offset = (short) (screenWidth / 2);
                eventTimes = null;
                eventThresholds = null;
                eventIdsLow = null;
                eventIdsHigh = null;
                String[] args;
                String[] lines;
                // Table 0 lists optional events as "time,threshold,lowId,highId"; an empty first
                // line means none, and lines starting with "//" are skipped.
                if ((lines = MainCanvas.splitLines(dataTable[0][0]))[0].length() > 0) {
                    int count = lines.length;
                    eventTimes = new int[count];
                    eventThresholds = new int[count];
                    eventIdsLow = new int[count];
                    eventIdsHigh = new int[count];
                    int k = 0;
                    for (int i = 0; i < lines.length; i++) {
                        if (!lines[i].substring(0, 2).equals("//")) {
                            args = MainCanvas.splitCsv(lines[i], ',');
                            eventTimes[k] = Integer.parseInt(args[0]);
                            eventThresholds[k] = Integer.parseInt(args[1]);
                            eventIdsLow[k] = Integer.parseInt(args[2]);
                            eventIdsHigh[k] = Integer.parseInt(args[3]);
                            k++;
                        }
                    }
                }
                // Table 1 is the note chart, "time,type" per line; noteX starts as the raw time
                // and update rebuilds it each tick.
                lines = MainCanvas.splitLines(dataTable[0][1]);
                int count = lines.length;
                noteTypes = new int[count];
                noteTimes = new int[count];
                noteX = new int[count];
                int k = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (!lines[i].substring(0, 2).equals("//")) {
                        args = MainCanvas.splitCsv(lines[i], ',');
                        noteTimes[k] = Integer.parseInt(args[0]);
                        noteTypes[k] = Integer.parseInt(args[1]);
                        noteX[k] = noteTimes[k];
                        k++;
                    }
                }
                // Table 2 is the beat chart, "time,id,action" per line.
                lines = MainCanvas.splitLines(dataTable[0][2]);
                count = lines.length;
                beatIds = new int[count];
                beatTimes = new int[count];
                beatActions = new int[count];
                k = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (!lines[i].substring(0, 2).equals("//")) {
                        args = MainCanvas.splitCsv(lines[i], ',');
                        beatTimes[k] = Integer.parseInt(args[0]);
                        beatIds[k] = Integer.parseInt(args[1]);
                        beatActions[k] = Integer.parseInt(args[2]);
                        k++;
                    }
                }
                animStep = 0;
                fadeCounter = 150;
                if (stage == 8 || stage == 0) {
                    canvas.showLoading = false;
                    canvas.showLoading = true;
                }
                // Stage 23 first runs the three-lane sequence of mode 6 with life 100; the other
                // stages start play directly.
                if (stageId == 23) {
                    mode = 6;
                    laneDone = new boolean[3];
                    for (int i = 0; i < laneDone.length; i++) {
                        laneDone[i] = false;
                    }
                    lane = 0;
                    slideX = screenWidth + 10;
                    dialogKind = 0;
                    dialogLine = 0;
                    life = 100;
                } else {
                    mode = 0;
                }
                // Tables 3 to 5 hold the pixel speed and the two phase times.
                speed = Integer.parseInt(dataTable[0][3]);
                phase1Time = Integer.parseInt(dataTable[0][4]);
                phase2Time = Integer.parseInt(dataTable[0][5]);
                // The first line of table 6 holds resultDelay, scoreGoal, successStage and a start
                // label.
                args = MainCanvas.splitCsv(MainCanvas.splitLines(dataTable[0][6])[0], ',');
                resultDelay = Integer.parseInt(args[0]);
                scoreGoal = Integer.parseInt(args[1]);
                successStage = Integer.parseInt(args[2]);
                beginIndex = Integer.parseInt(args[3]);
                // Kept if already open; leaveStage closes it, so a fresh stage opens the track
                // named in table 7.
                if (music == null) {
                    music = new SoundPlayer(dataTable[0][7]);
                }
                // Table 8 gives the score worth 100 percent and the money paid per percent.
                args = MainCanvas.splitCsv(MainCanvas.splitLines(dataTable[0][8])[0], ',');
                price1 = Integer.parseInt(args[0]);
                price2 = Integer.parseInt(args[1]);
                // Base rewards, before the equipped item and devices adjust them.
                perfectBonus1 = 50;
                okBonus1 = 35;
                perfectBonus2 = 50;
                okBonus2 = 35;
                perfectBonus3 = 50;
                okBonus3 = 35;
                perfectBonus4 = 50;
                okBonus4 = 35;
                segmentScore = 5;
                specialNoteScore = 100;
                perfectLife = 5;
                okLife = 1;
                ornamentCharges = 0;
                maxCombo = 0;
                bestCombo = 0;
                // Item 1 or 5 raises all four key rewards, and 5 also raises the slider and
                // special scores. Item 2 starts at 200 points, item 3 gives one miss that keeps
                // the combo, and items 4 and 6 trade key 2 rewards against key 8 rewards.
                switch (ornamentChoice) {
                    case 1 -> {
                        perfectBonus3 = 52;
                        okBonus3 = 36;
                        perfectBonus4 = 52;
                        okBonus4 = 36;
                        perfectBonus1 = 52;
                        okBonus1 = 36;
                        perfectBonus2 = 52;
                        okBonus2 = 36;
                        segmentScore = 5;
                        specialNoteScore = 100;
                    }
                    case 2 -> score += 200;
                    case 3 -> ornamentCharges = 1;
                    case 4 -> {
                        perfectBonus3 = 42;
                        okBonus3 = 30;
                        perfectBonus4 = 58;
                        okBonus4 = 40;
                    }
                    case 5 -> {
                        perfectBonus3 = 55;
                        okBonus3 = 38;
                        perfectBonus4 = 55;
                        okBonus4 = 38;
                        perfectBonus1 = 55;
                        okBonus1 = 38;
                        perfectBonus2 = 55;
                        okBonus2 = 38;
                        segmentScore = 6;
                        specialNoteScore = 110;
                    }
                    case 6 -> {
                        perfectBonus3 = 58;
                        okBonus3 = 40;
                        perfectBonus4 = 42;
                        okBonus4 = 30;
                    }
                    default -> {
                    }
                }
                // Device 0 adds 5 per level to each slider segment; devices 1, 2 and 3 raise the
                // key 2, key 8, and key 4 and 6 rewards by 10 percent per level. Example: level 2
                // turns 50 into 50 * 120 / 100 = 60 and 35 into 42.
                if (deviceLevels[0] > 0) {
                    segmentScore += 5 * deviceLevels[0];
                }
                if (deviceLevels[1] > 0) {
                    perfectBonus3 = perfectBonus3 * (100 + deviceLevels[1] * 10) / 100;
                    okBonus3 = okBonus3 * (100 + deviceLevels[1] * 10) / 100;
                }
                if (deviceLevels[2] > 0) {
                    perfectBonus4 = perfectBonus4 * (100 + deviceLevels[2] * 10) / 100;
                    okBonus4 = okBonus4 * (100 + deviceLevels[2] * 10) / 100;
                }
                if (deviceLevels[3] > 0) {
                    perfectBonus1 = perfectBonus1 * (100 + deviceLevels[3] * 10) / 100;
                    okBonus1 = okBonus1 * (100 + deviceLevels[3] * 10) / 100;
                    perfectBonus2 = perfectBonus2 * (100 + deviceLevels[3] * 10) / 100;
                    okBonus2 = okBonus2 * (100 + deviceLevels[3] * 10) / 100;
                }
                // Device 4 raises life per hit: 6 and 2 at level 1, 7 and 3 at level 2.
                if (deviceLevels[4] > 0) {
                    if (deviceLevels[4] == 1) {
                        perfectLife = 6;
                        okLife = 2;
                    } else if (deviceLevels[4] == 2) {
                        perfectLife = 7;
                        okLife = 3;
                    }
                }
                if (deviceLevels[5] > 0) {
                    // This replaces specialNoteScore rather than adding to it. It is derived from
                    // perfectBonus3 after device 1 has scaled it, so this block must stay after
                    // that one. At level 1 with perfectBonus3 at 50 it gives 50*125/100 = 62.
                    specialNoteScore = perfectBonus3 * (100 + deviceLevels[5] * 25) / 100;
                }
                return true;
            }
            if (stageId == 9) {
                // Stage 9 is the tab menu; table 3 gives "name,requirement" for exactly four tabs.
                shopTab = 0;
                shopCursor = 0;
                String[] shopStr = MainCanvas.splitLines(dataTable[0][3]);
                shopItems = new String[4];
                tabRequirements = new int[4];
                for (int i = 0; i < 4; i++) {
                    String[] args = MainCanvas.splitCsv(shopStr[i], ',');
                    shopItems[i] = args[0];
                    tabRequirements[i] = Integer.parseInt(args[1]);
                }
                mode = 3;
                redrawNeeded = 1;
                shopSprites = new Vector();
                canvas.loadSprites(8, shopSprites, true);
                return true;
            }
            // Any stage reaching this point other than 10 runs a script from table 0.
            if (stageId != 10) {
                // Remembered so the retry prompt can restart this script.
                homeStage = stageId;
                saveInProgress = false;
                bannerTimer = 0;
                bannerIndex = 0;
                transitioning = false;
                showTopBox = false;
                showBottomBox = false;
                topBoxIn = false;
                bottomBoxIn = false;
                topLines = null;
                bottomLines = null;
                pageType = 0;
                pageEffect = 0;
                wipeProgress = 0;
                fadeColor = 8356831;
                leftSprite = null;
                rightSprite = null;
                commands = MainCanvas.splitLines(dataTable[0][0]);
                System.out.println("commandStrArray.length:" + commands.length);
                labelIndex = new int[commands.length];
                // Indexes each /ln line by its two-digit label; label numbers must stay below the
                // line count of the script.
                for (int i = 0; i < commands.length; i++) {
                    if (commands[i].length() >= 3 && commands[i].substring(0, 3).equals("/ln")) {
                        int label = Integer.parseInt(commands[i].substring(3, 5));
                        labelIndex[label] = i;
                    }
                }
                chapterId = beginIndex;
                savedCommand = beginCommand;
                if (beginCommand == 0) {
                    commandIndex = 0;
                    if (beginIndex == 0) {
                        commandIndex = 0;
                    } else {
                        commandIndex = labelIndex[beginIndex] + 1;
                    }
                } else {
                    commandIndex = beginCommand;
                }
                // Cleared so a later entry starts fresh unless something sets them again.
                beginIndex = 0;
                beginCommand = 0;
                mode = 1;
                return true;
            }
            // Stage 10 is the device carousel, starting at the first slot.
            mode = 4;
            shopCursor = 0;
            cursorAnimLastFrame = canvas.frameTable[resourceIds[0][0]][shopCursor + 4].length - 1;
            redrawNeeded = 1;
            canvas.refresh();
        }
        return true;
    }

    /**
     * Undoes the loading of enterStage for stageId, releases the level and sets inactive; returns
     * true.
     */
    final boolean leaveStage() {
        canvas.stopAllSounds();
        if (stageId >= 9 && stageId != 23) {
            // Script stages drop their dialog sprites; stage 10 drops the shop sprites, which
            // stage 9 left loaded.
            if (stageId > 10 && stageId != 22 && stageId != 24) {
                canvas.unloadSprites(dialogSprites);
                dialogSprites = null;
            } else if (stageId == 10) {
                canvas.unloadSprites(shopSprites);
                shopSprites = null;
            }
        } else {
            // Rhythm stages and stage 23 also close the music and drop the side sprites.
            canvas.unloadSprites(sceneObjects);
            canvas.unloadSprites(dialogSprites);
            sceneObjects = null;
            dialogSprites = null;
            if (music != null) {
                music.close();
                music = null;
            }
            leftSprite = null;
            rightSprite = null;
        }
        canvas.releaseLevel(this);
        inactive = true;
        return true;
    }

    /**
     * Writes one record with the resume stage, label and extra value, then all purchases, money
     * and flags; returns true only if the record was added.
     */
    final boolean saveProgress(int stage, int option, int extra) {
        boolean saved = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                // DataOutputStream writes big-endian 4-byte ints and 1-byte booleans: 50 ints and
                // 10 booleans make a 210-byte record.
                dos.writeInt(stage);
                dos.writeInt(option);
                dos.writeInt(extra);
                dos.writeInt(ornamentChoice);
                for (int i = 0; i < 9; i++) {
                    dos.writeInt(disks[i]);
                }
                for (int i = 0; i < 6; i++) {
                    dos.writeInt(deviceLevels[i]);
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 10; j++) {
                        dos.writeInt(shopOwned[i][j]);
                    }
                }
                dos.writeInt(money);
                for (int i = 0; i < 10; i++) {
                    dos.writeBoolean(choices[i]);
                }
                // Deleting the old store first leaves the new store holding one record; a missing
                // store makes the delete throw, which is ignored.
                RecordStore.deleteRecordStore(saveStore);
            } catch (Exception ex) {
            }
            dos.close();
            byte[] data = baos.toByteArray();
            // The write happens outside the inner try, so it is attempted even if a step above
            // failed.
            RecordStore rs = RecordStore.openRecordStore(saveStore, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            saved = true;
        } catch (Exception ex) {
        }
        return saved;
    }

    /**
     * Reads the first non-empty record in the field order that saveProgress writes; returns true
     * only if every field was read.
     */
    final boolean loadProgress() {
        boolean loaded = false;
        try {
            // Opening with create set makes an empty store if none exists, and the method then
            // returns false.
            RecordStore rs = RecordStore.openRecordStore(saveStore, true);
            // Record ids start at 1 and end below getNextRecordID.
            for (int i = 1; i < rs.getNextRecordID(); i++) {
                byte[] data;
                if (rs.getRecordSize(i) <= 0 || (data = rs.getRecord(i)) == null) {
                    continue;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    // A short record stops with an exception part way through; fields read before
                    // it keep their new values.
                    stageId = dis.readInt();
                    System.out.println("gameStage:" + stageId);
                    beginIndex = dis.readInt();
                    System.out.println("beginIndex:" + beginIndex);
                    beginCommand = dis.readInt();
                    System.out.println("beginCommand:" + beginCommand);
                    ornamentChoice = dis.readInt();
                    System.out.println("ornaments:" + ornamentChoice);
                    for (int j = 0; j < 9; j++) {
                        disks[j] = dis.readInt();
                        System.out.println("disk" + j + ":" + disks[j]);
                    }
                    for (int j = 0; j < 6; j++) {
                        deviceLevels[j] = dis.readInt();
                        System.out.println("device" + j + ":" + deviceLevels[j]);
                    }
                    for (int j = 0; j < 3; j++) {
                        for (int k = 0; k < 10; k++) {
                            shopOwned[j][k] = dis.readInt();
                            System.out.println("atShop" + j + "_k" + shopOwned[j][k]);
                        }
                    }
                    money = dis.readInt();
                    System.out.println("gold:" + money);
                    for (int j = 0; j < 10; j++) {
                        choices[j] = dis.readBoolean();
                        System.out.println("choice" + j + ":" + choices[j]);
                    }
                    loaded = true;
                } catch (Exception ex) {
                }
                dis.close();
                break;
            }
            rs.closeRecordStore();
            return loaded;
        } catch (Exception ex) {
        }
        return loaded;
    }

    /**
     * Stores canvas.volumeLevel as the only int of a one-record store, replacing the old store.
     */
    final boolean saveSettings() {
        boolean saved = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                dos.writeInt(canvas.volumeLevel);
                RecordStore.deleteRecordStore(settingsStore);
            } catch (Exception ex) {
            }
            dos.close();
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(settingsStore, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            saved = true;
        } catch (Exception ex) {
        }
        return saved;
    }

    /**
     * Reads the volume back from the first non-empty record; returns false when there is none.
     */
    final boolean loadSettings() {
        boolean loaded = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(settingsStore, true);
            for (int i = 1; i < rs.getNextRecordID(); i++) {
                byte[] data;
                if (rs.getRecordSize(i) <= 0 || (data = rs.getRecord(i)) == null) {
                    continue;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    canvas.volumeLevel = dis.readInt();
                    loaded = true;
                } catch (Exception ex) {
                }
                dis.close();
                break;
            }
            rs.closeRecordStore();
            return loaded;
        } catch (Exception ex) {
        }
        return loaded;
    }

    /**
     * Non-negative random value below bound; a bound of 0 or less returns the absolute value of
     * the raw number.
     */
    protected final int randomInt(int bound) {
        int n = Math.abs(random.nextInt());
        if (bound > 0) {
            n %= bound;
        }
        return n;
    }

    private void drawNotes(Graphics g) {
        // The hit marker is lit while a note is in the window.
        if (inHitZone) {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][5], screenWidth / 2, screenHeight / 2, 1, -1, clipRect);
        } else {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][5], screenWidth / 2, screenHeight / 2, 0, -1, clipRect);
        }
        // Notes are drawn from the current one, at x = 35 + noteX so that 35 is the hit point,
        // until one lies past the right edge; notes already hit (type 12 and up) have no branch
        // and are not drawn.
        for (int i = noteIndex; i < noteX.length && noteX[i] <= screenWidth; i++) {
            if (noteTypes[i] < 4) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35 + noteX[i], screenHeight / 2 + 2 + 80, noteTypes[i] % 4, -1, clipRect);
            } else if (noteTypes[i] == 4) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][7], 35 + noteX[i], screenHeight / 2 + 2 + 80, tick % 4, -1, clipRect);
            } else if (noteTypes[i] == 5) {
                // A slider shows its head until a segment is pressed, then a body segment every 9
                // pixels up to the next note, then a tail. Example: a next note 40 pixels later
                // gives 40 / 9 + 1 = 5, so segments 1 to 4 and the tail at +42.
                if (sliderPos == 0) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35 + noteX[i], screenHeight / 2 + 2 + 80, 4, -1, clipRect);
                }
                int j;
                for (j = sliderPos > 1 ? sliderPos : 1; j < (noteX[i + 1] - noteX[i]) / 9 + 1; j++) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35 + noteX[i] + j * 9, screenHeight / 2 + 2 + 80, 5, -1, clipRect);
                }
                if (sliderPos < j) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35 + noteX[i] + j * 9 - 3, screenHeight / 2 + 2 + 80, 6, -1, clipRect);
                }
            }
        }
        // The effect set follows the direction of the last hit: types 12 and 16 use set 1, 13 and
        // 17 set 13, 14 and 18 set 15, 15 and 19 set 17; sprites fxBase + 1 and + 2 are used.
        int fxBase = 1;
        if (lastHitKind == 12 || lastHitKind == 16) {
            fxBase = 1;
        } else if (lastHitKind == 13 || lastHitKind == 17) {
            fxBase = 13;
        } else if (lastHitKind == 14 || lastHitKind == 18) {
            fxBase = 15;
        } else if (lastHitKind == 15 || lastHitKind == 19) {
            fxBase = 17;
        }
        // The slider spark plays frames 0 to 2 as missTimer counts down from 3.
        if (missTimer > 0) {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][fxBase + 1], 35, screenHeight / 2 + 2 + 80, 3 - missTimer, -1, clipRect);
        }
        if (hitFlashTimer > 0) {
            // An ok hit shows the note sinking 2 pixels per frame while the timer is 6 to 4, then
            // three burst frames; a good hit also plays a large effect at the center.
            if (lastHitKind >= 12 && lastHitKind <= 15) {
                if (hitFlashTimer >= 4) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35, screenHeight / 2 + 2 + 80 + (7 - hitFlashTimer << 1), lastHitKind % 4, -1, clipRect);
                } else {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][fxBase + 1], 35, screenHeight / 2 + 2 + 86, 3 - hitFlashTimer, -1, clipRect);
                }
            } else if (lastHitKind >= 16 && lastHitKind <= 19) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][fxBase + 2], screenWidth / 2, screenHeight / 2 + 2, (6 - hitFlashTimer) / 2, -1, clipRect);
                if (hitFlashTimer >= 4) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35, screenHeight / 2 + 2 + 80 + (7 - hitFlashTimer << 1), lastHitKind % 4, -1, clipRect);
                } else {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][fxBase + 1], 35, screenHeight / 2 + 2 + 86, 3 - hitFlashTimer, -1, clipRect);
                }
            } else if (lastHitKind == 20) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][2], 35, screenHeight / 2 + 2 + 86, canvas.frame / 2, -1, clipRect);
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][fxBase + 2], screenWidth / 2, screenHeight / 2 + 2, (6 - hitFlashTimer) / 2, -1, clipRect);
                if (hitFlashTimer >= 4) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35, screenHeight / 2 + 2 + 80 + (7 - hitFlashTimer << 1), 7, -1, clipRect);
                }
            }
        }
        if (comboFlashTimer > 0) {
            // The combo rises 5 pixels per frame; from 10 on, tens and units are drawn 14 pixels
            // apart.
            if (combo >= 10) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][6], 28, screenHeight / 2 + 2 + 70 - (6 - comboFlashTimer) * 5, 0, combo / 10, clipRect);
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][6], 42, screenHeight / 2 + 2 + 70 - (6 - comboFlashTimer) * 5, 0, combo % 10, clipRect);
                return;
            }
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][6], 35, screenHeight / 2 + 2 + 70 - (6 - comboFlashTimer) * 5, 0, combo, clipRect);
        }
    }

    /**
     * Draws the single note of the current lane; lanes 0 and 2 use the plain and special note
     * sprites, lane 1 a five-part slider.
     */
    private void drawLanes(Graphics g) {
        if (inHitZone) {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][5], screenWidth / 2, screenHeight / 2, 1, -1, clipRect);
        } else {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][5], screenWidth / 2, screenHeight / 2, 0, -1, clipRect);
        }
        if (!laneDone[lane]) {
            if (lane == 0) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], slideX, screenHeight / 2 + 2 + 80, 0, -1, clipRect);
            } else if (lane == 2) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][7], slideX, screenHeight / 2 + 2 + 80, tick % 4, -1, clipRect);
            } else if (lane == 1) {
                if (sliderPos == 0) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], slideX, screenHeight / 2 + 2 + 80, 4, -1, clipRect);
                }
                int i;
                // The lane slider always spans segments up to 4, with the tail at 5 * 9 - 3 pixels
                // from its head.
                for (i = sliderPos > 1 ? sliderPos : 1; i < 5; i++) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], slideX + i * 9, screenHeight / 2 + 2 + 80, 5, -1, clipRect);
                }
                if (sliderPos < i) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], slideX + i * 9 - 3, screenHeight / 2 + 2 + 80, 6, -1, clipRect);
                }
                if (missTimer > 0) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][2], slideX + (sliderPos - 1) * 9, screenHeight / 2 + 2 + 80, 3 - missTimer, -1, clipRect);
                }
            }
        }
        // Same flash sequence as drawNotes, but with fixed effect sprites 2 and 3 in place of a
        // per-direction set.
        if (hitFlashTimer > 0) {
            if (lastHitKind >= 12 && lastHitKind <= 15) {
                if (hitFlashTimer >= 4) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35, screenHeight / 2 + 2 + 80 + (7 - hitFlashTimer << 1), lastHitKind % 4, -1, clipRect);
                    return;
                }
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][2], 35, screenHeight / 2 + 2 + 86, 3 - hitFlashTimer, -1, clipRect);
                return;
            }
            if (lastHitKind >= 16 && lastHitKind <= 19) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][3], screenWidth / 2, screenHeight / 2 + 2, (6 - hitFlashTimer) / 2, -1, clipRect);
                if (hitFlashTimer >= 4) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35, screenHeight / 2 + 2 + 80 + (7 - hitFlashTimer << 1), lastHitKind % 4, -1, clipRect);
                    return;
                }
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][2], 35, screenHeight / 2 + 2 + 86, 3 - hitFlashTimer, -1, clipRect);
                return;
            }
            if (lastHitKind == 20) {
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][2], 35, screenHeight / 2 + 2 + 86, canvas.frame / 2, -1, clipRect);
                canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][3], screenWidth / 2, screenHeight / 2 + 2, (6 - hitFlashTimer) / 2, -1, clipRect);
                if (hitFlashTimer >= 4) {
                    canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], 35, screenHeight / 2 + 2 + 80 + (7 - hitFlashTimer << 1), 7, -1, clipRect);
                }
            }
        }
    }

    /**
     * Runs one command from an /if or /ck branch. Returns true only when the command switched
     * or ended the stage, which tells the caller to stop.
     */
    private boolean runCommand(String s) {
        String tag;
        if ((tag = s.substring(0, 3)).equals("/st")) {
            textColor = Integer.parseInt(s.substring(3, 4));
            if (textColor == 1) {
                textColor = 16777215;
            } else if (textColor == 2) {
                textColor = 13421772;
            } else if (textColor == 3) {
                textColor = 16711680;
            }
            textMode = Integer.parseInt(s.substring(4, 5));
        } else if (tag.equals("/br")) {
            MainCanvas.sleep(Integer.parseInt(s.substring(3, s.length())) * 1000);
        } else {
            if (tag.equals("/bk")) {
                // Unlike the /bk in update, which records its own line, this records the line
                // after the current one.
                savedCommand = commandIndex + 1;
                int max = 0;
                switch (pageEffect) {
                    case 1:
                    case 3:
                        max = 20;
                        break;
                    case 2:
                        max = 10;
                        break;
                    case 4:
                        max = 20;
                        break;
                    case 5:
                        max = 60;
                        break;
                    default:
                        break;
                }
                wipeProgress = 0;
                while (wipeProgress <= max) {
                    redrawNeeded = 1;
                    canvas.refresh();
                    MainCanvas.sleep(100);
                    wipeProgress++;
                }
                MainCanvas.sleep(1500);
                pageType = Integer.parseInt(s.substring(3, 4));
                pageEffect = Integer.parseInt(s.substring(4, 5));
                if (pageType == 1) {
                    fadeColor = 8356831;
                } else if (pageType > 2) {
                    fadeColor = 3093645;
                }
                max = 0;
                switch (pageEffect) {
                    case 1:
                    case 3:
                        max = 20;
                        break;
                    case 2:
                        max = 10;
                        break;
                    case 4:
                        max = 20;
                        break;
                    case 5:
                        max = 60;
                        break;
                    default:
                        break;
                }
                wipeProgress = max;
                while (wipeProgress >= 0) {
                    redrawNeeded = 1;
                    canvas.refresh();
                    MainCanvas.sleep(100);
                    wipeProgress--;
                }
                wipeProgress = 0;
                // The blocking commands here return false, so the caller goes on with the next
                // line.
                return false;
            }
            if (tag.equals("/sk")) {
                if (fadeColor == 8356831) {
                    while (fadeColor > 0) {
                        int r = fadeColor >> 16 & 255;
                        int g = fadeColor >> 8 & 255;
                        int b = fadeColor & 255;
                        if (r > 0) {
                            r--;
                        }
                        if (g > 0) {
                            g--;
                        }
                        if (b > 0) {
                            b--;
                        }
                        fadeColor = (r << 16) + (g << 8) + b;
                        MainCanvas.sleep(10);
                        redrawNeeded = 1;
                        canvas.refresh();
                    }
                    fadeColor = 0;
                    canvas.refresh();
                    return false;
                }
                if (fadeColor == 0) {
                    fadeColor = 8356831;
                    canvas.refresh();
                }
            } else if (tag.equals("/ic")) {
                int dlgId;
                if ((dlgId = Integer.parseInt(s.substring(3, 4))) == 1) {
                    int iconId;
                    if ((iconId = Integer.parseInt(s.substring(4, 5))) == 0) {
                        topName = null;
                        topImage = null;
                    } else {
                        price1 = itemCost(iconId);
                        topName = MainCanvas.splitLines(dataTable[0][1])[iconId - 1];
                        topImage = canvas.frameTable[resourceIds[1][iconId - 1]][0];
                    }
                    slideBoxes(0, 1);
                } else if (dlgId == 2) {
                    int iconId;
                    if ((iconId = Integer.parseInt(s.substring(4, 5))) == 0) {
                        bottomName = null;
                        bottomImage = null;
                    } else {
                        price2 = itemCost(iconId);
                        bottomName = MainCanvas.splitLines(dataTable[0][1])[iconId - 1];
                        bottomImage = canvas.frameTable[resourceIds[1][iconId - 1]][0];
                    }
                    slideBoxes(0, 2);
                } else if (dlgId == 0) {
                    int topId = Integer.parseInt(s.substring(4, 5));
                    int bottomId = Integer.parseInt(s.substring(5, 6));
                    if (topId == 0) {
                        topName = null;
                        topImage = null;
                    } else {
                        price1 = itemCost(topId);
                        topName = MainCanvas.splitLines(dataTable[0][1])[topId - 1];
                        topImage = canvas.frameTable[resourceIds[1][topId - 1]][0];
                    }
                    if (bottomId == 0) {
                        bottomName = null;
                        bottomImage = null;
                    } else {
                        price2 = itemCost(bottomId);
                        bottomName = MainCanvas.splitLines(dataTable[0][1])[bottomId - 1];
                        bottomImage = canvas.frameTable[resourceIds[1][bottomId - 1]][0];
                    }
                    slideBoxes(0, 0);
                    showTopBox = true;
                    showBottomBox = true;
                    topLines = null;
                    bottomLines = null;
                }
            } else if (tag.equals("/cc")) {
                int dlgId;
                if ((dlgId = Integer.parseInt(s.substring(3, 4))) == 0) {
                    showTopBox = false;
                    showBottomBox = false;
                    slideBoxes(1, 0);
                    topName = null;
                    bottomName = null;
                    topImage = null;
                    bottomImage = null;
                } else if (dlgId == 1) {
                    showTopBox = false;
                    slideBoxes(1, 1);
                    topName = null;
                    topImage = null;
                } else if (dlgId == 2) {
                    showBottomBox = false;
                    slideBoxes(1, 2);
                    bottomName = null;
                    bottomImage = null;
                }
            } else if (tag.equals("/dl")) {
                int dlgId = Integer.parseInt(s.substring(3, 4));
                if (textMode == 1) {
                    if (dlgId == 1) {
                        animTimer = 1;
                        topLines = canvas.layoutText(s.substring(4, s.length()), topImage, null, topName, null);
                        topColor = textColor;
                        showTopBox = true;
                    } else if (dlgId == 2) {
                        animTimer = 2;
                        bottomLines = canvas.layoutText(s.substring(4, s.length()), null, bottomImage, null, bottomName);
                        bottomColor = textColor;
                        showBottomBox = true;
                    } else if (dlgId == 0) {
                        animTimer = 0;
                        canvas.layoutText(s.substring(4, s.length()), null, null, null, null);
                    }
                } else if (textMode == 2) {
                    if (dlgId == 1) {
                        animTimer = 1;
                        topLines = canvas.showTextWithIcons(s.substring(4, s.length()), topImage, null, topName, null);
                        topColor = textColor;
                        showTopBox = true;
                    } else if (dlgId == 2) {
                        animTimer = 2;
                        bottomLines = canvas.showTextWithIcons(s.substring(4, s.length()), null, bottomImage, null, bottomName);
                        bottomColor = textColor;
                        showBottomBox = true;
                    } else if (dlgId == 0) {
                        animTimer = 0;
                        canvas.showTextWithIcons(s.substring(4, s.length()), null, null, null, null);
                    }
                }
            } else if (tag.equals("/go")) {
                int lbl = Integer.parseInt(s.substring(3, 5));
                chapterId = lbl;
                commandIndex = labelIndex[lbl];
            } else if (tag.equals("/pl")) {
                int trkNum;
                if ((trkNum = Integer.parseInt(s.substring(3, 5))) > 0) {
                    canvas.playTrack(trkNum, -1);
                }
            } else if (tag.equals("/sp")) {
                canvas.stopAllSounds();
            } else {
                if (tag.equals("/sh")) {
                    // Returns true after switching to the shop so the caller stops using the
                    // script just unloaded.
                    successStage = stageId;
                    beginCommand = commandIndex + 1;
                    leaveStage();
                    enterStage(9);
                    canvas.clearInput();
                    return true;
                }
                if (tag.equals("/bg")) {
                    bannerIndex = Integer.parseInt(s.substring(3, 4));
                    if (bannerIndex == 0) {
                        bannerIndex = 10;
                    }
                    banner = Image.createImage(screenWidth, 2 * canvas.lineHeight);
                    Graphics g = banner.getGraphics();
                    g.setFont(canvas.font);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, 2 * canvas.lineHeight);
                    g.setColor(16711680);
                    g.drawString(chapterTitle(bannerIndex, 1), screenWidth / 2 - canvas.font.stringWidth(chapterTitle(bannerIndex, 1)) / 2, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(16777215);
                    g.drawString(s.substring(4, s.length()), screenWidth / 2 - canvas.font.stringWidth(s.substring(4, s.length())) / 2, canvas.lineHeight, Graphics.TOP | Graphics.LEFT);
                    bannerTimer = 30;
                    while (bannerTimer > 0) {
                        redrawNeeded = 1;
                        canvas.refresh();
                        MainCanvas.sleep(50);
                        bannerTimer--;
                    }
                    MainCanvas.sleep(2000);
                    banner = null;
                    return false;
                }
                if (tag.equals("/cl")) {
                    bannerIndex = Integer.parseInt(s.substring(3, 4)) + 10;
                    // Digit 0 ends the stage and reports it with true; other digits save and
                    // return false.
                    if (bannerIndex == 10) {
                        leaveStage();
                        return true;
                    }
                    bannerTimer = 14;
                    while (bannerTimer > 0) {
                        redrawNeeded = 1;
                        canvas.refresh();
                        MainCanvas.sleep(50);
                        bannerTimer--;
                    }
                    MainCanvas.sleep(1000);
                    int goStage;
                    if ((goStage = Integer.parseInt(commands[commandIndex + 1].substring(3, 5))) > 10 && goStage != 23) {
                        saveGame(goStage, Integer.parseInt(commands[commandIndex + 1].substring(5, 7)));
                        return false;
                    }
                    saveGame(goStage, 0);
                    return false;
                }
                // Starts the next stage and returns true, like /ed in update, without the stage
                // log line.
                if (tag.equals("/ed")) {
                    canvas.stopAllSounds();
                    int nextStage;
                    if ((nextStage = Integer.parseInt(s.substring(3, 5))) > 10 && nextStage != 23) {
                        beginIndex = Integer.parseInt(s.substring(5, 7));
                        leaveStage();
                        enterStage(nextStage);
                    } else {
                        leaveStage();
                        enterStage(nextStage);
                    }
                    return true;
                }
                if (tag.equals("/tr")) {
                    int flagIdx = Integer.parseInt(s.substring(3, 4));
                    choices[flagIdx] = true;
                } else if (tag.equals("/fs")) {
                    int flagIdx = Integer.parseInt(s.substring(3, 4));
                    choices[flagIdx] = false;
                }
            }
        }
        return false;
    }

    /**
     * An item-3 charge absorbs one break; the combo and its display stay untouched.
     */
    private void breakCombo() {
        if (ornamentCharges > 0) {
            ornamentCharges--;
            return;
        }
        combo = 0;
        comboFlashTimer = 0;
    }

    /**
     * The combo stops at 99, but the flash is refreshed on every hit from 3 on.
     */
    private void addCombo() {
        if (combo < 99) {
            combo++;
            if (combo > bestCombo) {
                bestCombo = combo;
            }
        }
        if (combo >= 3) {
            comboFlashTimer = 6;
        }
    }

    /**
     * Grades 10 and 11 both start a six-frame flash; any grade records the kind that draw uses to
     * pick the effect.
     */
    private void hitFlash(int grade, int lastHitKind) {
        this.lastHitKind = lastHitKind;
        if (grade == 10) {
            hitFlashTimer = 6;
            return;
        }
        if (grade == 11) {
            hitFlashTimer = 6;
        }
    }

    /**
     * Seeds the background points once phase 1 starts. Types 0, 1 and 3 fill x, y pairs (100, 25
     * and 25 points) within bands of the lower screen; type 2 only sets the offset.
     */
    private void startRhythmTrack() {
        rhythmStarted = true;
        switch (rhythmType) {
            case 0:
                trackOffset = 37;
                trackNotes = new int[200];
                for (int n = 0; n < trackNotes.length; n++) {
                    if (n % 2 == 0) {
                        trackNotes[n] = randomRange(0, screenWidth);
                    } else {
                        trackNotes[n] = randomRange(screenHeight / 2 + 20 - 43, screenHeight - 10 - 43);
                    }
                }
                return;
            case 1:
                trackOffset = screenHeight / 2 - 43;
                trackNotes = new int[50];
                for (int n = 0; n < trackNotes.length; n++) {
                    if (n % 2 == 0) {
                        trackNotes[n] = randomRange(0, screenWidth);
                    } else {
                        trackNotes[n] = randomRange(screenHeight / 2 + 20 - 43, screenHeight - 10 - 43);
                    }
                }
                return;
            case 2:
                trackOffset = 30;
                return;
            case 3:
                trackOffset = 50;
                trackNotes = new int[50];
                for (int n = 0; n < trackNotes.length; n++) {
                    if (n % 2 == 0) {
                        trackNotes[n] = randomRange(0, screenWidth);
                    } else {
                        trackNotes[n] = randomRange(screenHeight / 2 - 30 - 43, screenHeight / 2 + 20 - 43);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Blocks for 15 frames of 50 ms, lowering the volume by 2 every third frame (8 at frame 0,
     * then 6, 4, 2, and 0 from frame 12), then waits a second.
     */
    private void fadeOut() {
        int volume = 10;
        flashing = true;
        animStep = 0;
        while (animStep < 15) {
            if (volume > 0 && animStep % 3 == 0) {
                volume -= 2;
                if (volume < 0) {
                    volume = 0;
                }
            }
            SoundPlayer.setVolume(volume);
            redrawNeeded = 1;
            canvas.refresh();
            MainCanvas.sleep(50);
            animStep++;
        }
        MainCanvas.sleep(1000);
    }

    /**
     * Spreads ten points across the width, at screenWidth / 10 spacing with a per-type x shift,
     * and sets their heights from laneY.
     */
    private void startBounce() {
        bounceStarted = true;
        switch (rhythmType) {
            case 0:
                noteXs = new int[10];
                noteYs = new int[10];
                for (int n = 0; n < noteXs.length; n++) {
                    noteXs[n] = screenWidth / noteXs.length * n - 20;
                    noteYs[n] = laneY(n);
                }
                noteSpeed = 5;
                return;
            case 1:
                noteXs = new int[10];
                noteYs = new int[10];
                for (int n = 0; n < noteXs.length; n++) {
                    noteXs[n] = screenWidth / noteXs.length * n + 5;
                    noteYs[n] = laneY(n);
                }
                noteSpeed = 5;
                return;
            case 2:
                noteXs = new int[10];
                noteYs = new int[10];
                for (int n = 0; n < noteXs.length; n++) {
                    noteXs[n] = screenWidth / noteXs.length * n + 80;
                    noteYs[n] = laneY(n);
                }
                noteSpeed = 5;
                return;
            case 3:
                noteXs = new int[10];
                noteYs = new int[10];
                for (int n = 0; n < noteXs.length; n++) {
                    noteXs[n] = screenWidth / noteXs.length * n + 5;
                    noteYs[n] = laneY(n);
                }
                noteSpeed = 5;
                break;
            default:
                break;
        }
    }

    private void moveNotesDown() {
        // After a hit (noteSpeed 5) the points move every tick; after a miss (noteSpeed 1) only
        // every fifth tick, and then by 1 pixel.
        if (tick % 5 != 0 && noteSpeed != 5) {
            return;
        }
        for (int n = 0; n < noteXs.length; n++) {
            noteYs[n] += noteSpeed;
            if (noteYs[n] > screenHeight - 10 - 43) {
                noteXs[n] = screenWidth / noteXs.length * n + 5;
                noteYs[n] = screenHeight / 2;
            }
        }
    }

    private void moveNotesFall() {
        if (tick % 5 != 0 && noteSpeed != 5) {
            return;
        }
        // Points fall, drift right below a line near the middle, and restart at mid-height once
        // near the bottom.
        for (int n = 0; n < noteXs.length; n++) {
            noteYs[n] += noteSpeed;
            if (noteYs[n] > screenHeight / 2 + 40 - 43) {
                noteXs[n] += noteSpeed;
            }
            if (noteYs[n] > screenHeight - 10 - 43) {
                noteXs[n] = screenWidth / noteXs.length * n - 20;
                noteYs[n] = screenHeight / 2;
            }
        }
    }

    /**
     * Points fall 2 pixels per step, drift left by noteSpeed plus 0 to 9 below the line, and
     * restart at mid-height.
     */
    private void moveNotesRise() {
        if (tick % 3 != 0 && noteSpeed != 5) {
            return;
        }
        for (int n = 0; n < noteXs.length; n++) {
            noteYs[n] += 2;
            if (noteYs[n] > screenHeight / 2 + 40 - 43) {
                noteXs[n] -= noteSpeed + randomInt(10);
            }
            if (noteYs[n] > screenHeight - 10 - 43) {
                noteXs[n] = screenWidth / noteXs.length * n + 80;
                noteYs[n] = screenHeight / 2;
            }
        }
    }

    /**
     * Points wander sideways by up to 2 pixels and rise by noteSpeed; past the line they restart
     * below the screen.
     */
    private void moveNotesUp() {
        if (tick % 3 != 0 && noteSpeed != 5) {
            return;
        }
        for (int n = 0; n < noteXs.length; n++) {
            if (randomInt(2) == 0) {
                noteXs[n] += randomInt(3);
            } else {
                noteXs[n] -= randomInt(3);
            }
            noteYs[n] -= noteSpeed;
            if (noteYs[n] < screenHeight / 2 + 40 - 43) {
                noteXs[n] = screenWidth / noteXs.length * n + 5;
                noteYs[n] = screenHeight + 10;
            }
        }
    }

    /**
     * Even slots are x values that wander by up to 2 pixels each tick; odd slots are y values that
     * rise by 1 every fifth tick and wrap back to near the bottom.
     */
    private void moveTrackLeft() {
        for (int n = 0; n < trackNotes.length; n++) {
            if (n % 2 == 0) {
                if (randomInt(2) == 1) {
                    trackNotes[n] -= randomInt(3);
                } else {
                    trackNotes[n] += randomInt(3);
                }
            } else {
                if (tick % 5 == 1) {
                    trackNotes[n]--;
                }
                if (trackNotes[n] < screenHeight / 2 + 40 - 43) {
                    trackNotes[n] = screenHeight - 43;
                }
            }
        }
    }

    /**
     * Odd slots are y values that fall 1 pixel per tick and wrap back to the middle.
     */
    private void moveTrackRight() {
        for (int n = 0; n < trackNotes.length; n++) {
            if (n % 2 == 0) {
                if (randomInt(2) == 1) {
                    trackNotes[n] -= randomInt(1);
                } else {
                    trackNotes[n] += randomInt(1);
                }
            } else {
                trackNotes[n]++;
                if (trackNotes[n] > screenHeight - 10 - 43) {
                    trackNotes[n] = screenHeight / 2 - 43;
                }
            }
        }
    }

    /**
     * Judges the key against the current note. canvas.inRange and canvas.perfectHit say whether
     * the press is inside the window and close enough for a good hit.
     */
    private void handleKey(int key) {
        if (rhythmEnded) {
            return;
        }
        // keys 2, 5, 8 in sequence clear a special note
        if (keyHistory[0] == Canvas.KEY_NUM2 && keyHistory[1] == Canvas.KEY_NUM5 && keyHistory[2] == Canvas.KEY_NUM8 && noteTypes[noteIndex] == 4 && canvas.inRange) {
            keyIndex = 0;
            for (int i = 0; i < 3; i++) {
                keyHistory[i] = 0;
            }
            // Type 20 marks the special note as cleared, so update passes it without a miss and
            // draw uses the special flash.
            noteTypes[noteIndex] = 20;
            hitFlash(11, 20);
            addCombo();
            score += specialNoteScore;
            life += perfectLife;
            missShown = false;
            noteSpeed = 5;
            return;
        }
        switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                // Key 5 scores a slider segment once the hit point reaches it, and counts the run
                // for the result screen; a press with nothing to hit costs nothing.
                if (noteTypes[noteIndex] == 5 && noteX[noteIndex] + sliderPos * 9 <= 5) {
                    missShown = false;
                    noteSpeed = 5;
                    score += segmentScore;
                    consecutiveHits++;
                    if (consecutiveHits > maxCombo) {
                        maxCombo = consecutiveHits;
                    }
                    // Example: a slider head at x -13 gives (5 + 13) / 9 + 1 = 3 segments pressed.
                    sliderPos = (5 - noteX[noteIndex]) / 9 + 1;
                    missTimer = 3;
                }
                canvas.clearInput();
                return;
            case -4:
            case Canvas.KEY_NUM6:
                // Each arrow matches one note type: key 6 type 0, key 4 type 1, key 8 type 3, key
                // 2 type 2. A good hit adds 16 to the type and an ok hit adds 12, which marks the
                // note as hit.
                if (canvas.inRange && noteTypes[noteIndex] == 0) {
                    if (canvas.perfectHit) {
                        noteTypes[noteIndex] = 16;
                        hitFlash(11, 16);
                        score += perfectBonus2;
                        life += perfectLife;
                    } else {
                        noteTypes[noteIndex] = 12;
                        hitFlash(10, 12);
                        score += okBonus2;
                        life += okLife;
                    }
                    missShown = false;
                    noteSpeed = 5;
                    addCombo();
                } else {
                    life -= 10;
                    missShown = true;
                    noteSpeed = 1;
                    breakCombo();
                }
                canvas.clearInput();
                return;
            case -3:
            case Canvas.KEY_NUM4:
                if (canvas.inRange && noteTypes[noteIndex] == 1) {
                    if (canvas.perfectHit) {
                        noteTypes[noteIndex] = 17;
                        hitFlash(11, 17);
                        score += perfectBonus1;
                        life += perfectLife;
                    } else {
                        noteTypes[noteIndex] = 13;
                        hitFlash(10, 13);
                        score += okBonus1;
                        life += okLife;
                    }
                    missShown = false;
                    noteSpeed = 5;
                    addCombo();
                } else {
                    life -= 10;
                    missShown = true;
                    noteSpeed = 1;
                    breakCombo();
                }
                canvas.clearInput();
                return;
            case -2:
            case Canvas.KEY_NUM8:
                if (canvas.inRange && noteTypes[noteIndex] == 3) {
                    if (canvas.perfectHit) {
                        noteTypes[noteIndex] = 19;
                        hitFlash(11, 19);
                        score += perfectBonus4;
                        life += perfectLife;
                    } else {
                        noteTypes[noteIndex] = 15;
                        hitFlash(10, 15);
                        score += okBonus4;
                        life += okLife;
                    }
                    missShown = false;
                    noteSpeed = 5;
                    addCombo();
                } else if (noteTypes[noteIndex] != 4) {
                    life -= 10;
                    missShown = true;
                    noteSpeed = 1;
                    breakCombo();
                }
                canvas.clearInput();
                return;
            case -1:
            case Canvas.KEY_NUM2:
                if (canvas.inRange && noteTypes[noteIndex] == 2) {
                    if (canvas.perfectHit) {
                        noteTypes[noteIndex] = 18;
                        hitFlash(11, 18);
                        score += perfectBonus3;
                        life += perfectLife;
                    } else {
                        noteTypes[noteIndex] = 14;
                        hitFlash(10, 14);
                        score += okBonus3;
                        life += okLife;
                    }
                    missShown = false;
                    noteSpeed = 5;
                    addCombo();
                } else if (noteTypes[noteIndex] != 4) {
                    life -= 10;
                    missShown = true;
                    noteSpeed = 1;
                    breakCombo();
                }
                canvas.clearInput();
                break;
            default:
                break;
        }
    }

    private void drawScore(Graphics g) {
        // Centers the digits 14 pixels apart: three digits on a 240-pixel screen give a span of 28
        // and x positions 106, 120 and 134.
        char[] digits = String.valueOf(score).toCharArray();
        int span = (digits.length - 1) * 14;
        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][1], screenWidth >> 1, 17, 8, 0, null);
        for (int i = 0; i < digits.length; i++) {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][6], (screenWidth - span >> 1) + i * 14, 17, 0, Integer.parseInt("" + digits[i]), null);
        }
    }

    /**
     * The digits end at rightX, right-aligned. For example, 90 drawn at x 200 puts its digits at 172
     * and 186.
     */
    private void drawCounter(Graphics g, int value, int rightX, int y) {
        char[] digits = String.valueOf(value).toCharArray();
        int width = digits.length * 14;
        for (int i = 0; i < digits.length; i++) {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][21], rightX - width + i * 14, y, 1, Integer.parseInt("" + digits[i]), null);
        }
    }

    private void drawHpBar(Graphics g) {
        // One bar step per 10 life: 200 life shows frame 19 and below 10 shows no bar.
        int barSteps = life / 10;
        canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][4], screenWidth >> 1, screenHeight >> 1, canvas.frame >> 1, -1, null);
        if (barSteps > 0) {
            canvas.drawSprite(g, canvas.frameTable[resourceIds[1][0]][20], screenWidth >> 1, screenHeight >> 1, barSteps - 1, -1, null);
        }
    }

    /**
     * Blocks while panels slide. direction 0 moves them in and 1 moves them out; boxes picks top
     * (1), bottom (2) or both (0).
     */
    private void slideBoxes(int direction, int boxes) {
        transitioning = true;
        if (direction == 0) {
            slideLeft = false;
            if (boxes == 1) {
                topBoxIn = true;
                bottomBoxIn = false;
            } else if (boxes == 2) {
                topBoxIn = false;
                bottomBoxIn = true;
            } else if (boxes == 0) {
                topBoxIn = true;
                bottomBoxIn = true;
            }
            // Sliding in, boxX drops by 30 while above 20, then by 2, with 100 ms per frame. On a
            // 240-pixel screen that gives 250, 220, ... 10, then 8, 6, 4, 2.
            for (int i = screenWidth + 10; i > 0; i = i > 20 ? i - 30 : i - 2) {
                boxX = i;
                redrawNeeded = 1;
                canvas.refresh();
                MainCanvas.sleep(100);
            }
        } else if (direction == 1) {
            slideLeft = true;
            if (boxes == 1) {
                topBoxIn = true;
                bottomBoxIn = false;
            } else if (boxes == 2) {
                topBoxIn = false;
                bottomBoxIn = true;
            } else if (boxes == 0) {
                topBoxIn = true;
                bottomBoxIn = true;
            }
            // Sliding out, boxX rises by 20 per frame from 0 until past the screen width.
            for (int i = 0; i < screenWidth + 10; i += 20) {
                boxX = i;
                redrawNeeded = 1;
                canvas.refresh();
                MainCanvas.sleep(100);
            }
        }
        transitioning = false;
        canvas.refresh();
    }

    /**
     * A framed row with a shaded corner tab built from horizontal lines that shorten by half a
     * pixel per row.
     */
    private void drawBox(Graphics g, int x, int y, int width, int height) {
        canvas.drawFrame(g, 28, y, width, height, 11682334, 7);
        g.setColor(13421772);
        for (int i = 0; i < canvas.lineHeight - 1; i++) {
            g.drawLine(27, y - 1 + i, screenWidth / 2 + 5 + (height - i) / 2, y - 1 + i);
        }
        for (int i = 0; i < height - (canvas.lineHeight - 1); i++) {
            g.drawLine(27, y + canvas.lineHeight - 2 + i, 27 + (height - (canvas.lineHeight - 1) - i) / 2, y + canvas.lineHeight - 2 + i);
        }
    }

    /**
     * Blocks while a toast appears: ten repaints shrink the inset by 3 and 1 pixels, then it shows
     * the message for a second and clears popupKind.
     */
    private void showToast(int kind) {
        popupKind = kind;
        popupW = 30;
        popupH = 15;
        int stepW = popupW / 10;
        int stepH = popupH / 10;
        for (int i = 0; i < 10; i++) {
            popupW -= stepW;
            popupH -= stepH;
            redrawNeeded = 1;
            canvas.refresh();
        }
        popupW = 0;
        popupH = 0;
        canvas.refresh();
        MainCanvas.sleep(1000);
        popupKind = 0;
    }

    /**
     * Offsets of ±1000 and ±2000 push a sprite off screen. score >= threshold chooses the left
     * sprite, so a threshold of 0 always picks it.
     */
    private void positionSprites(int beatId, int threshold) {
        // Each repositioning cancels a running background pulse; ids 3 and 5 restart it at 23
        // ticks.
        pulseTimer = 0;
        if (beatId == 0) {
            leftSprite.offset = (short) (screenWidth / 2);
            rightSprite.offset = (short) (screenWidth / 2);
            return;
        }
        if (beatId == 1) {
            leftSprite.offset = (short) (screenWidth / 2 + 2000);
            rightSprite.offset = (short) (screenWidth / 2 + 2000);
            if (score >= threshold) {
                leftSprite.offset -= 1000;
                return;
            }
            rightSprite.offset -= 1000;
            return;
        }
        if (beatId == 2) {
            leftSprite.offset = (short) (screenWidth / 2 - 2000);
            rightSprite.offset = (short) (screenWidth / 2 - 2000);
            if (score >= threshold) {
                leftSprite.offset += 1000;
                return;
            }
            rightSprite.offset += 1000;
            return;
        }
        // Ids 3 to 12 center both sprites; ids 13 to 18 move only the sprite chosen by the score
        // test.
        if (beatId == 3 || beatId == 5) {
            leftSprite.offset = (short) (screenWidth / 2);
            rightSprite.offset = (short) (screenWidth / 2);
            pulseTimer = 23;
            return;
        }
        if (beatId == 4 || (beatId >= 6 && beatId <= 12)) {
            leftSprite.offset = (short) (screenWidth / 2);
            rightSprite.offset = (short) (screenWidth / 2);
            return;
        }
        if (beatId == 13 || beatId == 17 || beatId == 18) {
            if (score >= threshold) {
                leftSprite.offset = (short) (screenWidth / 2);
                return;
            }
            rightSprite.offset = (short) (screenWidth / 2);
            return;
        }
        if (beatId == 14) {
            leftSprite.offset = (short) (screenWidth / 2);
            rightSprite.offset = (short) (screenWidth / 2 - 55);
            return;
        }
        if (beatId == 15) {
            if (score >= threshold) {
                leftSprite.offset = (short) (screenWidth / 2 + 1000);
                return;
            }
            rightSprite.offset = (short) (screenWidth / 2 + 1000);
            return;
        }
        if (beatId == 16) {
            if (score >= threshold) {
                leftSprite.offset = (short) (screenWidth / 2 - 1000);
                return;
            }
            rightSprite.offset = (short) (screenWidth / 2 - 1000);
            return;
        }
        // Id 19 only starts a 25-tick pause and leaves the sprites where they are.
        if (beatId == 19) {
            pauseTimer = 25;
        }
    }

    /**
     * Picks a value from lo to hi by reducing 5 plus a value below 1000; hi must not be below lo.
     * Example: lo 0 and hi 240 reduce modulo 241.
     */
    private int randomRange(int lo, int hi) {
        return (5 + randomInt(1000)) % (hi - lo + 1) + lo;
    }

    /**
     * Start heights of the ten points: types 0 and 3 share one table, type 1 starts below the
     * screen, type 2 above the middle, and other types return 0.
     */
    private int laneY(int index) {
        if (rhythmType != 0 && rhythmType != 3) {
            if (rhythmType == 1) {
                switch (index) {
                    case 0:
                        return screenHeight + 150;
                    case 1:
                        return screenHeight + 80;
                    case 2:
                        return screenHeight + 2;
                    case 3:
                        return screenHeight + 40;
                    case 4:
                        return screenHeight + 20;
                    case 5:
                        return screenHeight + 100;
                    case 6:
                        return screenHeight + 120;
                    case 7:
                        return screenHeight + 160;
                    case 8:
                        return screenHeight + 100;
                    case 9:
                        return screenHeight + 60;
                    default:
                        return screenHeight;
                }
            }
            if (rhythmType == 2) {
                switch (index) {
                    case 0:
                        return screenHeight / 2 - 160;
                    case 1:
                        return screenHeight / 2 - 150;
                    case 2:
                        return screenHeight / 2 - 60;
                    case 3:
                        return screenHeight / 2 - 80;
                    case 4:
                        return screenHeight / 2 - 20;
                    case 5:
                        return screenHeight / 2 - 100;
                    case 6:
                        return screenHeight / 2;
                    case 7:
                        return screenHeight / 2 + 40;
                    case 8:
                        return screenHeight / 2 - 120;
                    case 9:
                        return screenHeight / 2 - 100;
                    default:
                        return screenHeight / 2;
                }
            }
            return 0;
        }
        switch (index) {
            case 0:
                return screenHeight / 2 - 150;
            case 1:
                return screenHeight / 2 - 80;
            case 2:
                return screenHeight / 2;
            case 3:
                return screenHeight / 2 + 40;
            case 4:
                return screenHeight / 2 - 20;
            case 5:
                return screenHeight / 2 - 100;
            case 6:
                return screenHeight / 2 - 120;
            case 7:
                return screenHeight / 2 - 160;
            case 8:
                return screenHeight / 2 - 100;
            case 9:
                return screenHeight / 2 - 60;
            default:
                return screenHeight / 2;
        }
    }

    /**
     * Money earned for a clear percentage, the same product that update adds to money.
     */
    private int priceFor(int percent) {
        return percent * price2;
    }

    /**
     * Heading for chapters 1 to 10; other numbers give an empty string.
     */
    private static String chapterTitle(int chapter, int n2) {
        String s = "";
        switch (chapter) {
            case 1:
                s = "序幕";
                break;
            case 2:
                s = "第二幕";
                break;
            case 3:
                s = "第三幕";
                break;
            case 4:
                s = "第四幕";
                break;
            case 5:
                s = "第五幕";
                break;
            case 6:
                s = "第六幕";
                break;
            case 7:
                s = "第七幕";
                break;
            case 8:
                s = "第八幕";
                break;
            case 9:
                s = "第九幕";
                break;
            case 10:
                s = "终幕";
                break;
            default:
                break;
        }
        return s;
    }

    /**
     * Opens line lineIndex of dialog table 9 + laneIndex, wrapped, and blocks at 50 ms per poll
     * until key 5 pages past the last page or canvas.state becomes 12.
     */
    private void loadDialog(int laneIndex, int lineIndex) {
        dialogKind = laneIndex + 9;
        dialogLine = lineIndex;
        dialogLines = MainCanvas.splitLines(dataTable[0][dialogKind]);
        dialogLines = canvas.wrapText(dialogLines[dialogLine], screenWidth - 10 - 64);
        dialogPage = 0;
        while (canvas.state != 12) {
            int i = canvas.pollKey();
            tick++;
            MainCanvas.sleep(50);
            if (i == -5 || i == Canvas.KEY_NUM5) {
                // Example: 5 wrapped lines take three presses, pages 0, 1 and 2, and the third
                // press closes because 5 is at most 6.
                if (dialogLines.length <= 2 * (dialogPage + 1)) {
                    canvas.clearInput();
                    dialogKind = 0;
                    dialogLine = 0;
                    return;
                }
                dialogPage++;
            }
            redrawNeeded = 1;
            canvas.refresh();
        }
    }

    /**
     * Cost of the item ids 1 to 8 shown in panels; other ids cost 0.
     */
    private static int itemCost(int id) {
        int cost = 0;
        switch (id) {
            case 1:
                cost = 4;
                break;
            case 2:
                cost = 3;
                break;
            case 3:
                cost = 2;
                break;
            case 4:
                cost = 3;
                break;
            case 5:
                cost = 3;
                break;
            case 6:
                cost = 2;
                break;
            case 7:
                cost = 4;
                break;
            case 8:
                cost = 4;
                break;
            default:
                break;
        }
        return cost;
    }

    /**
     * Blocks on the save prompt: key -6 saves the stage and label and shows a hint, key -7 skips.
     * When canvas.state becomes 12 it returns at once with the prompt still flagged.
     */
    private void saveGame(int stage, int label) {
        saveInProgress = true;
        redrawNeeded = 1;
        canvas.refresh();
        int key;
        do {
            if (canvas.state == 12) {
                return;
            }
            if ((key = canvas.pollKey()) == -6) {
                if (saveProgress(stage, label, 0)) {
                    canvas.showHint("保存游戏成功!");
                }
                break;
            }
        } while (key != -7);
        canvas.clearInput();
        saveInProgress = false;
    }

    /**
     * Blocks on the retry prompt: key -6 restarts at homeStage from its top, key -7 replays the
     * current stage. Callers have already left the stage.
     */
    private void showRetryPrompt() {
        saveInProgress = true;
        redrawNeeded = 1;
        canvas.refresh();
        while (true) {
            int key;
            if ((key = canvas.pollKey()) == -6) {
                saveInProgress = false;
                beginIndex = 0;
                enterStage(homeStage);
                break;
            }
            if (key == -7) {
                saveInProgress = false;
                enterStage(stageId);
                break;
            }
        }
        canvas.clearInput();
    }

    /**
     * Moves the current bottom line left 10 pixels per tick. When it passes a point just left of
     * center, wipeProgress holds it there for 80 ticks.
     */
    protected final void scrollLines() {
        boxX -= 10;
        // Once fully off the left side, the next line starts from the right. After the last one,
        // with every top line shown, the page switches to the closing text of table 2.
        if (boxX < -screenWidth) {
            boxX = screenWidth;
            wipeProgress = 80;
            if (price2 <= bottomLines.length - 1) {
                price2++;
                return;
            }
            if (price1 == topLines.length) {
                animTimer = 0;
                pageType = 1;
                topLines = MainCanvas.splitLines(dataTable[0][2]);
                return;
            }
        } else if (boxX < screenWidth / 2 - 10 - canvas.font.stringWidth("两字") && wipeProgress > 0) {
            wipeProgress--;
            boxX += 10;
        }
    }

    /**
     * Starts a new game at stage 23 with no purchases or flags; money and the stored record are
     * left as they are.
     */
    final void resetProgress() {
        stageId = 23;
        beginIndex = 0;
        beginCommand = 0;
        ornamentChoice = 0;
        disks = new int[9];
        deviceLevels = new int[6];
        for (int i = 0; i < 9; i++) {
            disks[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            deviceLevels[i] = 0;
        }
        shopOwned = new int[3][10];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 10; j++) {
                if (i == 0) {
                    shopOwned[i][j] = 2;
                } else {
                    shopOwned[i][j] = 1;
                }
            }
        }
        choices = new boolean[10];
        for (int i = 0; i < 10; i++) {
            choices[i] = false;
        }
    }

    /**
     * Reads a length byte and then that many bytes into MainCanvas.sharedFlags from the first
     * non-empty record; returns false if there is none or it cannot be read.
     */
    final boolean loadSoundSettingsFromStore() {
        boolean loaded = false;
        try {
            RecordStore rs = RecordStore.openRecordStore(soundStore, true);
            for (int i = 1; i < rs.getNextRecordID(); i++) {
                byte[] data;
                if (rs.getRecordSize(i) <= 0 || (data = rs.getRecord(i)) == null) {
                    continue;
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream dis = new DataInputStream(bais);
                try {
                    MainCanvas.sharedFlags = new byte[dis.readByte()];
                    dis.read(MainCanvas.sharedFlags);
                    loaded = true;
                } catch (Exception ex) {
                }
                dis.close();
                break;
            }
            rs.closeRecordStore();
            return loaded;
        } catch (Exception ex) {
        }
        return loaded;
    }
}
