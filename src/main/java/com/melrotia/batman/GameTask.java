/*
 * Runs the game's screens on one timer thread: a single scheduled GameTask enters runLoop, which
 * each frame turns the buffered key into menu or gameplay input, advances the current screen's
 * logic and repaints through the canvas, pacing itself to frameDelay milliseconds. All fields are
 * static and shared, and the integer screen selects the per-frame logic in runLoop, the key
 * handling in handleKey and the drawing in paint, while setScreen prepares each new screen before
 * storing its id. Strings come from a per-language table in /txt, settings live in a four-byte
 * record store entry, and sprite, level and animation data are read forward through sections of /m
 * with counting read helpers. Level loading is spread over many frames by loadStep, after which
 * gameplay draws the map from a wrapping tile cache, then the actors and the HUD.
 */
package com.melrotia.batman;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.melrotia.batman.defs.StateDefs;
import com.melrotia.batman.defs.TextDefs;

import unnamed.TransformGraphics;
import unnamed.FontRenderer;
import unnamed.GraphicsFactory;
import unnamed.SoundPlayer;

/**
 * A GameTask instance carries no state of its own: a TimerTask can be scheduled only once, so
 * scheduleTick builds a new one each time, and its run method just enters the static frame loop.
 */
public class GameTask extends TimerTask implements GameDefs, TextDefs, LayoutDefs, ColorDefs, StateDefs, SoundDefs {

	/**
	 * Display names for the language picker; the picked index goes to loadLanguage, which skips
	 * that many whole string tables in /txt, so this order must match the order of the tables in
	 * that resource.
	 */
	public static final String[] languageNames;

	/**
	 * Text ids index the per-language string table built by loadLanguage; each TEXT_n equals n,
	 * and the menu and drawing code passes such ids as plain numbers.
	 */
	public static final int TEXT_EMPTY = 0;
	public static final int TEXT_BLANK = 0;
	public static final int TEXT_1 = 1;
	public static final int TEXT_2 = 2;
	public static final int TEXT_3 = 3;
	public static final int TEXT_4 = 4;
	public static final int TEXT_5 = 5;
	public static final int TEXT_6 = 6;
	public static final int TEXT_7 = 7;
	public static final int TEXT_8 = 8;
	public static final int TEXT_9 = 9;
	public static final int TEXT_10 = 10;
	public static final int TEXT_11 = 11;
	public static final int TEXT_12 = 12;
	public static final int TEXT_13 = 13;
	public static final int TEXT_14 = 14;
	public static final int TEXT_15 = 15;
	public static final int TEXT_16 = 16;
	public static final int TEXT_17 = 17;
	public static final int TEXT_18 = 18;
	public static final int TEXT_19 = 19;
	public static final int TEXT_20 = 20;
	public static final int TEXT_21 = 21;
	public static final int TEXT_22 = 22;
	public static final int TEXT_23 = 23;
	public static final int TEXT_24 = 24;
	public static final int TEXT_25 = 25;
	public static final int TEXT_26 = 26;
	public static final int TEXT_27 = 27;
	public static final int TEXT_28 = 28;
	public static final int TEXT_29 = 29;
	public static final int TEXT_30 = 30;
	public static final int TEXT_31 = 31;
	public static final int TEXT_32 = 32;
	public static final int TEXT_33 = 33;
	public static final int TEXT_34 = 34;
	public static final int TEXT_35 = 35;
	public static final int TEXT_36 = 36;
	public static final int TEXT_37 = 37;
	public static final int TEXT_38 = 38;
	public static final int TEXT_39 = 39;
	public static final int TEXT_40 = 40;
	public static final int TEXT_41 = 41;
	public static final int TEXT_42 = 42;
	public static final int TEXT_43 = 43;
	public static final int TEXT_44 = 44;
	public static final int TEXT_45 = 45;
	public static final int TEXT_46 = 46;
	public static final int TEXT_47 = 47;
	public static final int TEXT_48 = 48;
	public static final int TEXT_49 = 49;
	public static final int TEXT_50 = 50;
	public static final int TEXT_51 = 51;
	public static final int TEXT_52 = 52;
	public static final int TEXT_53 = 53;
	public static final int TEXT_54 = 54;
	public static final int TEXT_55 = 55;
	public static final int TEXT_56 = 56;
	public static final int TEXT_57 = 57;
	public static final int TEXT_58 = 58;
	public static final int TEXT_59 = 59;
	public static final int TEXT_60 = 60;
	public static final int TEXT_61 = 61;
	public static final int TEXT_62 = 62;
	public static final int TEXT_63 = 63;
	public static final int TEXT_64 = 64;
	public static final int TEXT_65 = 65;
	public static final int TEXT_66 = 66;
	public static final int TEXT_67 = 67;
	public static final int TEXT_68 = 68;
	public static final int TEXT_69 = 69;
	public static final int TEXT_70 = 70;
	public static final int TEXT_71 = 71;
	public static final int TEXT_72 = 72;
	public static final int TEXT_73 = 73;
	public static final int TEXT_74 = 74;
	public static final int TEXT_75 = 75;
	public static final int TEXT_76 = 76;
	public static final int TEXT_77 = 77;
	public static final int TEXT_78 = 78;
	public static final int TEXT_79 = 79;
	public static final int TEXT_80 = 80;
	public static final int TEXT_81 = 81;
	public static final int TEXT_82 = 82;
	public static final int TEXT_83 = 83;
	public static final int TEXT_84 = 84;
	public static final int TEXT_85 = 85;
	public static final int TEXT_86 = 86;
	public static final int TEXT_87 = 87;
	public static final int TEXT_88 = 88;
	public static final int TEXT_89 = 89;
	public static final int TEXT_90 = 90;
	public static final int TEXT_91 = 91;
	public static final int TEXT_92 = 92;
	public static final int TEXT_93 = 93;
	public static final int TEXT_94 = 94;
	public static final int TEXT_95 = 95;
	public static final int TEXT_96 = 96;
	public static final int TEXT_97 = 97;
	public static final int TEXT_98 = 98;
	public static final int TEXT_99 = 99;
	public static final int TEXT_100 = 100;

	/**
	 * Strings per language: loadLanguage reads exactly this many length-prefixed entries, and
	 * textOffsets holds one extra slot for the end of the last string.
	 */
	public static int TEXT_COUNT;
	public static short screenWidth;
	public static short screenHeight;
	/**
	 * Frame length in milliseconds: waitFrame paces runLoop to it and start uses it as the delay
	 * before the loop's first run; 100 gives ten frames per second.
	 */
	public static short frameDelay;
	/**
	 * Record store holding the four settings bytes written by saveSettings and read by
	 * loadSettings.
	 */
	private static String recordStoreName;
	public static short centerX;
	public static short viewX;
	public static short viewWidth;
	public static short messageX;
	public static short cameraOffsetX;
	public static int softKeyMargin;
	public static int headerSpacing;
	public static short centerY;
	public static short viewY;
	public static short viewHeight;
	public static short cameraOffsetY;
	public static int lineHeight;
	public static int textY;
	public static int menuItemSpacing;
	public static int titleHeight;
	public static int titleGap;
	public static int pauseMenuY;
	/**
	 * menuY, confirmY, topMenuY and pauseMenuY are recomputed from centerY in layoutScreen, so the
	 * values set by initLayout only hold until then.
	 */
	public static int menuY;
	public static int confirmY;
	public static int topMenuY;
	public static int scrollBottomMargin;
	public static int textMarginX;
	public static int creditsSpeed;
	public static int scrollMaxSpeed;
	public static int hudLeft;
	public static int hudLimit;
	public static int hudTop;
	public static int hudBottom;
	public static int dialogOffset;
	public static int messageBoxTop;
	public static int messageLines;
	public static int messageTextY;
	public static int arrowWidth;
	public static int arrowHeight;
	/**
	 * Style codes for setTextStyle: NORMAL and TITLE both use colorText, DIM uses colorDim,
	 * SELECTED uses colorHighlight, and NONE only sets the font and keeps the current color.
	 */
	public static final int STYLE_TITLE = 5;
	public static final int STYLE_NORMAL = 1;
	public static final int STYLE_SELECTED = 6;
	public static final int STYLE_DIM = 4;
	public static final int STYLE_NONE = 0;
	/**
	 * Alignment codes for drawWrappedText: 0 anchors text TOP|LEFT, 1 TOP|RIGHT and 2 TOP|HCENTER;
	 * any other value falls back to TOP|LEFT.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int COLOR_WHITE = 16777215;
	public static int colorDim;
	public static int colorText;
	public static int colorHighlight;
	/**
	 * Key codes compared with the key handed to handleKey; they lie outside the range of the
	 * Canvas game actions and digit keys, so one int can carry either kind of key.
	 */
	public static final int KEY_SELECT = -897646382;
	public static final int KEY_BACK = -897646383;
	public static final int KEY_CANCEL = -897646381;
	public static final int KEY_SPECIAL = -897646380;
	/**
	 * Key lifecycle: holdKey sets PRESSED, the next updateInputState makes it DOWN, releaseKey
	 * turns PRESSED, DOWN or UP into RELEASED and the following frame makes that UP; clearKeyState
	 * moves DOWN to CONSUMED and UP to IDLE, and a release while CONSUMED goes straight to IDLE.
	 */
	public static final int INPUT_IDLE = 0;
	public static final int INPUT_PRESSED = 1;
	public static final int INPUT_RELEASED = 2;
	public static final int INPUT_DOWN = 3;
	public static final int INPUT_CONSUMED = 4;
	public static final int INPUT_UP = 5;
	public static int inputState;
	public static int pressedKey;
	public static int currentKey;
	public static long pressTime;
	public static long currentKeyTime;
	/**
	 * While true, updateInputState reports no key even though one is held, so a menu action fires
	 * once per press; holdKey clears it when the pressed key differs from pressedKey.
	 */
	public static boolean keyConsumed;
	/**
	 * Sentinels returned by nextIndex; menu selections are text ids of zero or more, so neither
	 * value can be mistaken for a real item.
	 */
	public static final int MENU_CONFIRM = -20;
	public static final int MENU_BACK = -1;
	public static boolean soundEnabled;
	public static boolean hintsEnabled;
	public static boolean optionsChanged;
	/**
	 * Time after which drawHud stops the blink chosen by blinkTarget (0 health, 1 and 2 the two
	 * weapon icons, -1 none) and pushes the end time far ahead.
	 */
	public static long blinkEndTime;
	public static byte blinkTarget;
	public static boolean healthBlink;
	public static boolean weapon1Blink;
	public static boolean weapon2Blink;
	/**
	 * alertNearlyFull is recomputed by drawHud every frame from the alert level; alertFlash is
	 * then set while it holds and alertBlinkCounter is above 3.
	 */
	public static boolean alertNearlyFull;
	public static boolean alertFlash;
	/**
	 * -1 means no language has been chosen yet, which makes runLoop open the language picker;
	 * saved as the second settings byte.
	 */
	public static byte language;
	/**
	 * Levels are numbered 11 to lastLevel because a level number doubles as the text id of its
	 * name in the level menu and loading title; its data section, music and level sound are all
	 * currentLevel - 10.
	 */
	public static byte currentLevel;
	/**
	 * Highest level offered in the level menu; saved as the third settings byte and capped at
	 * lastLevel when loaded.
	 */
	public static byte unlockedLevel;
	/**
	 * Deadline for the timed screens, set in setScreen and compared with frameTime in runLoop.
	 */
	public static long splashEndTime;
	/**
	 * Delay handed to the Timer for the next GameTask; zero makes scheduleTick schedule nothing.
	 */
	public static long tickDelay;
	/**
	 * Time sampled once per frame after key handling; screen timers and the HUD blink compare
	 * against it.
	 */
	public static long frameTime;
	/**
	 * Current screen id; runLoop, handleKey and paint each switch on it, and setScreen runs the
	 * new screen's setup before storing it.
	 */
	public static int screen;
	/**
	 * Remembers that the title screen already started sound 0, so entering the main menu from
	 * there does not restart it.
	 */
	public static int musicScreen;
	/**
	 * Set by setScreen and activate and cleared after a paint that completes; drawHud repaints the
	 * bottom bar only while it or hudDirty is set.
	 */
	public static boolean fullRedraw;
	/**
	 * For each text of the current scroll, the index into lineStarts where that text's wrapped
	 * lines begin, filled by prepareScroll.
	 */
	public static short[] scrollLineStarts;
	/**
	 * Cursor of the current menu, held as the text id of the highlighted item, or as a language
	 * index (0 to 4) on the language screens.
	 */
	public static int selection;
	/**
	 * Gameplay input: 2 up, 8 left, 16 right, 4 down, 1 fire, or the raw key for anything else;
	 * cleared when a key is released during gameplay.
	 */
	public static int gameKey;
	public static int scrollFirstText;
	public static int scrollLastText;
	/**
	 * Total pixel height of all wrapped scroll texts; drawScroll uses it to stop at the end.
	 */
	public static int scrollHeight;
	public static int scrollSpeed;
	/**
	 * True on the credits: runLoop moves textY by scrollSpeed each frame and drawScroll only
	 * clamps; false on the scroll text screens, where drawScroll applies the key-set speed for one
	 * frame.
	 */
	public static boolean autoScroll;
	/**
	 * Shared one-frame flag: the scroll screens draw only the header on the frame it is set, and
	 * during gameplay drawHud flips it each frame to blink the highlighted weapon.
	 */
	public static boolean frameToggle;
	/**
	 * Loading percentage; loadStep adds 2 each frame and runLoop enters gameplay when it equals
	 * 100.
	 */
	public static short loadProgress;
	/**
	 * Set when a level load starts, so the level music plays on the first entry into gameplay and
	 * not on each return from the pause menu.
	 */
	public static boolean startMusicPending;
	public static BMIDlet midlet;
	public static GameScreen canvas;
	/**
	 * Class whose getResourceAsStream opens every resource; taken from the canvas in start.
	 */
	public static Class resourceClass;
	/**
	 * Start offset of each string in textData; entry TEXT_COUNT is the end of the last string, so
	 * string i spans textOffsets[i] to textOffsets[i + 1]. The offsets are shorts, so one
	 * language's text must stay below 32768 bytes.
	 */
	public static short[] textOffsets;
	/**
	 * All strings of the current language, one byte per character, in the shifted code that
	 * getString decodes.
	 */
	public static byte[] textData;
	public static Timer timer;
	/**
	 * The one pending GameTask or null; the scheduling methods change it only while holding the
	 * timer's monitor.
	 */
	public static GameTask tickTask;
	/**
	 * Camera top-left in world pixels, kept by updateCamera between the limits that resetCamera
	 * derives from the map size.
	 */
	public static int cameraY;
	public static int cameraX;
	public static int cameraCenterX;
	public static int cameraCenterY;
	public static int cameraMinY;
	public static int cameraMaxY;
	public static int cameraMaxX;
	public static int cameraMinX;
	/**
	 * Screen shake in pixels, added to the tile cache position and to every toScreenX and
	 * toScreenY result.
	 */
	public static int shakeX;
	public static int shakeY;
	/** One unit in the 8-bit fixed-point world coordinates. */
	public static final short FIXED_ONE = 256;
	/**
	 * Tile edge in pixels, 10 after initLayout, and the same edge in 8-bit fixed point, 2560.
	 */
	public static short tileSize;
	public static short tileSizeFixed;
	/**
	 * Asks drawHud to repaint the bottom gadget bar on the next frame; set whenever a blink
	 * toggles.
	 */
	public static boolean hudDirty;
	public static boolean hudHidden;
	/**
	 * First wrapped line shown in the dialog box; each fire press moves it on by messageLines, and
	 * drawMessage resets it once nothing is left.
	 */
	public static byte messageScroll;
	public static int selectedItem;
	public static int bonusCount;
	public static byte alertBlinkCounter;
	/**
	 * Gadget slot drawn blinking in the HUD, or -1 for none.
	 */
	public static int highlightedWeapon;
	/**
	 * Off-screen ring buffer of map tiles, at least one tile larger than the view on each axis, so
	 * the view can move up to a tile with only one new row or column to draw; see scrollTileCache.
	 */
	public static Image tileCache;
	public static Graphics tileCacheGraphics;
	public static short topBarHeight;
	public static short bottomBarHeight;
	public static short viewMarginX;
	public static short hudSpacing;
	public static short slotSrcX;
	public static short slotSrcY;
	public static short slotWidth;
	public static short slotHeight;
	public static short slotHalfWidth;
	public static short slotOffsetY;
	public static short icon1SrcX;
	public static short icon1SrcY;
	public static short icon1Width;
	public static short icon1Height;
	public static short icon1OffsetX;
	public static short icon1OffsetY;
	public static short icon2SrcX;
	public static short icon2SrcY;
	public static short icon2Width;
	public static short icon2Height;
	public static short icon2OffsetX;
	public static short icon2OffsetY;
	public static short icon3SrcX;
	public static short icon3SrcY;
	public static short icon3Width;
	public static short icon3Height;
	public static short icon3OffsetX;
	public static short icon4OffsetY;
	public static short icon5SrcX;
	public static short icon5SrcY;
	public static short icon4Width;
	public static short icon4Height;
	public static short icon4OffsetX;
	public static short icon3OffsetY;
	public static short ammo1OffsetX;
	public static short ammo1OffsetY;
	public static short ammo2OffsetX;
	public static short ammo2OffsetY;
	public static short healthBarX;
	public static short healthBarY;
	public static short healthBarWidth;
	public static short healthBarHeight;
	public static short alertBarRight;
	public static short alertBarY;
	public static short alertBarWidth;
	public static short alertBarHeight;
	public static short digitWidth;
	public static short digitHeight;
	public static short digitSpacing;
	public static short digit1X;
	public static short digit1Y;
	public static short digit2X;
	public static short digit2Y;
	public static short digit3X;
	public static short digit3Y;
	public static short digit4X;
	public static short digit4Y;
	public static short digit5X;
	public static short digit5Y;
	public static short digit6X;
	public static short digit6Y;
	public static short digit7X;
	public static short digit7Y;
	public static short digit8X;
	public static short digit8Y;
	public static short digit9X;
	public static short digit9Y;
	public static short digit0X;
	public static short digit0Y;
	public static short badgeX;
	public static short badgeY;
	public static short badgeWidth;
	public static short badgeHeight;
	public static short healthScale;
	public static short alertScale;
	public static int colorHealth;
	public static int colorAlertLow;
	public static int colorAlertHigh;
	public static short alertIconSrcX;
	public static short alertIconSrcY;
	public static short alertIconWidth;
	public static short alertIconHeight;
	public static short alertIconSpacing;
	public static short alertIconY;
	public static byte splashLogoY;
	public static byte splashTitleY;
	public static byte splashMargin;
	/**
	 * Horizontal distance in pixels from cameraCenterX within which isInRange lets an enemy be
	 * drawn; initLayout sets it to 120.
	 */
	public static short visibleRange;
	/**
	 * World pixel position the tile cache currently holds the view for.
	 */
	public static int cachedX;
	public static int cachedY;
	/**
	 * Pixel position inside tileCache that maps to the view's top-left corner; it wraps modulo the
	 * cache size.
	 */
	public static int cacheOffsetX;
	public static int cacheOffsetY;
	public static int cacheWidth;
	public static int cacheHeight;
	/**
	 * Cache size in whole tiles, cacheHeight and cacheWidth divided by tileSize.
	 */
	public static int cacheRows;
	public static int cacheCols;
	/**
	 * Highest level number; level selection runs from 11 to here, and finishing it wraps back to
	 * 11.
	 */
	public static int lastLevel;
	/**
	 * Text id of the last pause menu item; the pause items run from 28 to it.
	 */
	public static int pauseMenuLast;
	private static boolean initialized;
	/**
	 * One player per sound id, loaded lazily from /s<id>.ott; unloadSound nulls a slot to free
	 * memory.
	 */
	public static SoundPlayer[] sounds;
	/**
	 * Id of the sound last started by playSound, or -1; stopSound stops only this one.
	 */
	public static byte currentSound;
	/**
	 * Per data file, the absolute start offset of each section, read by seekSection on first use
	 * and null until then.
	 */
	private static int[][] sectionOffsets;
	/**
	 * Bytes consumed from dataStream since it was opened; every read helper adds to it so
	 * seekSection can skip forward by the exact difference.
	 */
	private static int dataPosition;
	/**
	 * Offset where the section being parsed ends; loadLevel and loadAnimations stop once
	 * dataPosition reaches it.
	 */
	private static int sectionEnd;
	public static DataInputStream dataStream;
	/**
	 * Data file the stream is positioned in, or -1 after closeDataFile, which forces seekSection
	 * to reopen.
	 */
	public static byte openFile;
	private static boolean dataOpen;
	/**
	 * Fill counts of Actor.transitions, Actor.sensorMasks and Actor.stateInfo while loadAnimations
	 * appends to them; animFrameCount of 0 also tells it the arrays still need allocating.
	 */
	public static int animFrameCount;
	public static int animSequenceCount;
	public static int animFlagCount;
	/**
	 * Per sprite a packed int: bits 0-15 first frame entry, bits 16-23 animation length in ticks,
	 * bits 24-27 image id and bits 28-31 alternate image id.
	 */
	public static int[] spriteTable;
	/**
	 * Frame entry chosen by the last drawSprite call; drawActor copies it into the actor.
	 */
	public static int lastFrame;
	public static String messageText;
	/**
	 * Shared line-start buffer: each wrapText call appends its lines after lineCount and -1 marks
	 * unused slots, so several texts can be wrapped one after another until resetLines.
	 */
	public static short[] lineStarts;
	public static short lineCount;
	public static short messageWidth;
	/**
	 * Wrapped line count of messageText; drawMessage compares it with the scroll to decide on the
	 * more-text arrow.
	 */
	public static int messageLineCount;
	public static int wrapLimit;
	/**
	 * Capacity of lineStarts; wrapText stops adding lines one short of it.
	 */
	public static int maxLines;
	/**
	 * Capacity of scrollLineStarts, so one scroll can hold at most this many texts.
	 */
	public static int maxScrollTexts;
	public static Font font;
	public static byte progressBarX;
	public static byte progressBarBottom;
	public static byte progressBarHeight;
	public static byte progressBarStep;
	public static byte progressBarPadding;
	public static short icon4ActiveSrcX;
	public static short icon4ActiveSrcY;
	public static short icon4SrcX;
	public static short icon4SrcY;
	public static short slotInnerX;
	public static short slotInnerY;
	public static short slotInnerWidth;
	public static short slotInnerHeight;
	public static int colorBackground;
	public static int logoY;
	public static short barFrameSrcX;
	public static short barFrameTopSrcY;
	public static short barFrameBottomSrcX;
	public static short barFrameBottomSrcY;
	public static short barFrameWidth;
	public static short barFrameHeight;
	public static byte barInset;
	/**
	 * Loaded images by id, each from /i<id>.png; a null slot draws nothing in the drawing helpers.
	 */
	private static Image[] images;
	/**
	 * Forces a full redraw of the loading and dialog screens, which otherwise repaint only the
	 * parts that change; set by activate.
	 */
	public static boolean redrawAll = false;

	static {
		languageNames = new String[]{"English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"};
		TEXT_COUNT = 101;
		screenWidth = 0;
		screenHeight = 0;
		frameDelay = 100;
		recordStoreName = "BBDB";
		centerX = 0;
		viewX = 0;
		viewWidth = 0;
		messageX = 4;
		cameraOffsetX = 0;
		softKeyMargin = 4;
		headerSpacing = 35;
		centerY = 0;
		viewY = 0;
		viewHeight = 0;
		cameraOffsetY = 0;
		lineHeight = 12;
		textY = 0;
		titleHeight = 15;
		titleGap = 15;
		menuY = 0;
		confirmY = 0;
		topMenuY = 0;
		scrollBottomMargin = 20;
		textMarginX = 8;
		creditsSpeed = 1;
		scrollMaxSpeed = 2;
		hudLeft = 0;
		hudLimit = 0;
		hudTop = 0;
		hudBottom = 0;
		dialogOffset = -90;
		messageBoxTop = 40;
		messageLines = 4;
		messageTextY = 5;
		arrowWidth = 4;
		arrowHeight = 3;
		colorDim = 6710886;
		colorText = 13408563;
		colorHighlight = 16777011;
		inputState = 0;
		pressedKey = 0;
		currentKey = 0;
		pressTime = 0L;
		currentKeyTime = 0L;
		keyConsumed = false;
		soundEnabled = true;
		hintsEnabled = true;
		optionsChanged = false;
		blinkEndTime = -1L;
		blinkTarget = -1;
		healthBlink = false;
		weapon1Blink = false;
		weapon2Blink = false;
		alertNearlyFull = false;
		alertFlash = false;
		language = -1;
		currentLevel = 11;
		unlockedLevel = 11;
		splashEndTime = 0L;
		tickDelay = 0L;
		frameTime = 0L;
		screen = 0;
		fullRedraw = false;
		selection = 0;
		gameKey = 0;
		scrollFirstText = 0;
		scrollLastText = 0;
		scrollHeight = 0;
		scrollSpeed = 0;
		autoScroll = false;
		frameToggle = false;
		loadProgress = 0;
		startMusicPending = true;
		cameraY = 0;
		cameraX = 0;
		cameraCenterX = 0;
		cameraCenterY = 0;
		cameraMinY = 0;
		cameraMaxY = 0;
		cameraMaxX = 0;
		cameraMinX = 0;
		shakeX = 0;
		shakeY = 0;
		hudDirty = false;
		messageScroll = 0;
		selectedItem = -1;
		bonusCount = 0;
		alertBlinkCounter = 0;
		highlightedWeapon = -1;
		topBarHeight = 0;
		bottomBarHeight = 0;
		viewMarginX = 0;
		hudSpacing = 50;
		slotSrcX = 0;
		slotSrcY = 18;
		slotWidth = 176;
		slotHeight = 21;
		slotHalfWidth = (short) (slotWidth / 2);
		slotOffsetY = 0;
		icon1SrcX = 22;
		icon1SrcY = 40;
		icon1Width = 16;
		icon1Height = 14;
		icon1OffsetX = 49;
		icon1OffsetY = 4;
		icon2SrcX = 54;
		icon2SrcY = 40;
		icon2Width = 17;
		icon2Height = 14;
		icon2OffsetX = 15;
		icon2OffsetY = 4;
		icon3SrcX = 0;
		icon3SrcY = 40;
		icon3Width = 11;
		icon3Height = 14;
		icon3OffsetX = 20;
		icon4OffsetY = 4;
		icon5SrcX = 88;
		icon5SrcY = 40;
		icon4Width = 20;
		icon4Height = 14;
		icon4OffsetX = 43;
		icon3OffsetY = 4;
		ammo1OffsetX = 32;
		ammo1OffsetY = 4;
		ammo2OffsetX = 0;
		ammo2OffsetY = 4;
		healthBarX = 2;
		healthBarY = 2;
		healthBarWidth = 60;
		healthBarHeight = 9;
		alertBarRight = 85;
		alertBarY = 2;
		alertBarWidth = 57;
		alertBarHeight = 9;
		digitWidth = 3;
		digitHeight = 5;
		digitSpacing = 4;
		digit1X = 130;
		digit1Y = 40;
		digit2X = 135;
		digit2Y = 40;
		digit3X = 140;
		digit3Y = 40;
		digit4X = 145;
		digit4Y = 40;
		digit5X = 150;
		digit5Y = 40;
		digit6X = 130;
		digit6Y = 46;
		digit7X = 135;
		digit7Y = 46;
		digit8X = 140;
		digit8Y = 46;
		digit9X = 145;
		digit9Y = 46;
		digit0X = 150;
		digit0Y = 46;
		badgeX = 86;
		badgeY = 2;
		badgeWidth = 7;
		badgeHeight = 14;
		healthScale = 100;
		alertScale = 100;
		colorHealth = 16711680;
		colorAlertLow = 10066329;
		colorAlertHigh = 16573774;
		alertIconSrcX = 153;
		alertIconSrcY = 39;
		alertIconWidth = 11;
		alertIconHeight = 13;
		alertIconSpacing = 70;
		alertIconY = 3;
		splashLogoY = 108;
		splashTitleY = 11;
		splashMargin = 5;
		visibleRange = 200;
		cachedX = 0;
		cachedY = 0;
		cacheOffsetX = 0;
		cacheOffsetY = 0;
		cacheWidth = 0;
		cacheHeight = 0;
		cacheRows = 0;
		cacheCols = 0;
		// This second assignment leaves messageLines at 2, so the dialog box pages two lines at a
		// time.
		messageLines = 2;
		lastLevel = 14;
		menuItemSpacing = 12;
		// initLayout runs here and overwrites many values set above, among them tileSize,
		// visibleRange, the menu spacing and most HUD source rectangles, so its values are the
		// ones in effect.
		initLayout();
		sounds = new SoundPlayer[11];
		currentSound = -1;
		sectionOffsets = new int[2][];
		openFile = -1;
		// One slot per string plus the end offset of the last string.
		textOffsets = new short[TEXT_COUNT + 1];
		animFrameCount = 0;
		animSequenceCount = 0;
		animFlagCount = 0;
		wrapLimit = 10;
		maxLines = 70;
		maxScrollTexts = 25;
		// Sized from maxLines, which must therefore be set first.
		lineStarts = new short[maxLines];
		lineCount = 0;
		// Small plain system font (MIDP face 0, style 0, size 8); all text measuring and drawing
		// use it.
		font = Font.getFont(0, 0, 8);
		progressBarX = 14;
		progressBarBottom = 20;
		progressBarHeight = 8;
		progressBarStep = 20;
		progressBarPadding = 2;
		icon4ActiveSrcX = 111;
		icon4ActiveSrcY = 0;
		icon4SrcX = 4;
		icon4SrcY = 3;
		slotInnerX = 4;
		slotInnerY = 1;
		slotInnerWidth = 24;
		slotInnerHeight = 16;
		barInset = 8;
		// Fifteen image slots, ids 0 to 14.
		images = new Image[15];
	}

	/**
	 * Entered once on the timer thread; it stays in runLoop until the exit screen is reached.
	 */
	public void run() {
		runLoop();
	}

	/**
	 * Entry point: stores the MIDlet and canvas, lays out the screen and loads the menu images,
	 * then creates the timer. If layout or loading throws, it returns before a timer exists, so no
	 * frame ever runs.
	 */
	public static void start(BMIDlet midlet, GameScreen canvas, long startTime) {
		GameTask.midlet = midlet;
		GameTask.canvas = canvas;
		resourceClass = GameTask.canvas.getClass();
		splashEndTime = startTime;
		System.gc();
		try {
			layoutScreen();
			initResources();
		} catch (Exception e) {
			return;
		}
		// scheduleTick(frameDelay) only records the delay here because no task is pending;
		// activate then schedules the first GameTask.
		timer = new Timer();
		scheduleTick(frameDelay);
		activate();
		// With screen still at its initial 0, setScreen returns at once, so the splash keeps the
		// startTime passed in as its end time.
		setScreen(0);
	}

	/**
	 * Derives the screen-dependent sizes from the canvas and builds the tile cache. It relies on
	 * initLayout having set tile and bar sizes, reads data section 0 through loadSpriteTable, and
	 * adds centerY to dialogOffset and messageTextY in place, so each call shifts those two again.
	 */
	public static boolean layoutScreen() {
		screenWidth = canvas.screenWidth;
		screenHeight = canvas.screenHeight;
		centerX = (short) (screenWidth / 2);
		centerY = (short) (screenHeight / 2);
		menuY = centerY - 29;
		confirmY = centerY - 14;
		topMenuY = centerY - 49;
		viewX = viewMarginX;
		viewY = topBarHeight;
		viewWidth = (short) (screenWidth - viewMarginX * 2);
		viewHeight = (short) (screenHeight - topBarHeight - bottomBarHeight);
		// Player anchor one third into the view, snapped down to whole tiles: a 168-pixel view
		// with 10-pixel tiles gives 56 - 5 = 51, snapped to 50.
		cameraOffsetX = (short) ((viewWidth / 3 - tileSize / 2) / tileSize * tileSize);
		// Vertical anchor at two thirds of the view, snapped the same way and shifted by the top
		// bar: a 178-pixel view gives 118 - 5 = 113, snapped to 110, plus viewY 10 is 120.
		cameraOffsetY = (short) (viewY + (2 * viewHeight / 3 - tileSize / 2) / tileSize * tileSize);
		loadSpriteTable();
		Actor.allocateMap();
		Actor.init(43, 48, tileSizeFixed);
		// Whole tiles covering the view plus one, and one more if the view is not a tile multiple:
		// a 168-pixel view gives 160 + 10 = 170, then 180 for the 8-pixel remainder, so 18
		// columns.
		cacheWidth = viewWidth / tileSize * tileSize + tileSize;
		cacheHeight = viewHeight / tileSize * tileSize + tileSize;
		if (viewWidth % tileSize > 0) {
			cacheWidth += tileSize;
		}
		if (viewHeight % tileSize > 0) {
			cacheHeight += tileSize;
		}
		cacheRows = cacheHeight / tileSize;
		cacheCols = cacheWidth / tileSize;
		tileCache = Image.createImage(cacheWidth, cacheHeight);
		tileCacheGraphics = tileCache.getGraphics();
		hudTop = topBarHeight;
		hudBottom = screenHeight - bottomBarHeight;
		hudLimit = hudBottom;
		// Adjusted in place, so after the first call these two are relative to the screen centre.
		dialogOffset += centerY;
		messageBoxTop = 35 + centerY;
		pauseMenuY = centerY - 29;
		messageTextY += messageBoxTop;
		return true;
	}

	/**
	 * Resumes the game: forces full redraws and schedules the frame task if none is pending.
	 */
	public static void activate() {
		redrawAll = true;
		if (tickTask == null) {
			scheduleTick();
		}
		fullRedraw = true;
	}

	/**
	 * Stops the current sound; during gameplay it opens the pause menu and leaves the frame task
	 * alone, on any other screen it cancels the pending task.
	 */
	public static void pause() {
		stopSound();
		switch (screen) {
			case 230:
				setScreen(170);
				return;
			default:
				if (tickTask != null) {
					cancelTick();
				}
				return;
		}
	}

	/**
	 * Cancelling the timer drops any pending task; the level data stream is closed as well.
	 */
	public static void stopLoop(boolean force) {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		closeDataFile();
	}

	/**
	 * Changes the delay; a pending task is replaced by one using the new delay, otherwise the
	 * delay only takes effect at the next scheduleTick(). The timer must already exist because it
	 * is the lock.
	 */
	public static void scheduleTick(long delay) {
		synchronized (timer) {
			tickDelay = delay;
			if (tickTask != null) {
				cancelTick();
				scheduleTick();
			}
		}
	}

	/**
	 * Replaces any pending task with a new GameTask run once after tickDelay; a zero delay leaves
	 * nothing scheduled.
	 */
	public static void scheduleTick() {
		synchronized (timer) {
			cancelTick();
			if (tickDelay != 0L) {
				tickTask = new GameTask();
				timer.schedule(tickTask, tickDelay);
			}
		}
	}

	/**
	 * Cancels and forgets the pending task; does nothing when the timer is null.
	 */
	public static void cancelTick() {
		if (timer != null) {
			synchronized (timer) {
				if (tickTask != null) {
					tickTask.cancel();
				}
				tickTask = null;
			}
		}
	}

	/**
	 * Records a key going down and when; pressing a different key than the stored one clears
	 * keyConsumed so it can act even if the previous press was consumed.
	 */
	public static void holdKey(int key) {
		pressTime = System.currentTimeMillis();
		if (pressedKey != key) {
			keyConsumed = false;
		}
		pressedKey = key;
		if (inputState != INPUT_PRESSED) {
			inputState = INPUT_PRESSED;
		}
	}

	/**
	 * Clears the press time; a consumed press is forgotten at once, while any other press spends
	 * one frame as RELEASED before updateInputState makes it UP.
	 */
	public static void releaseKey(int key) {
		pressTime = 0L;
		switch (inputState) {
			case INPUT_PRESSED:
			case INPUT_DOWN:
			case INPUT_UP:
				inputState = INPUT_RELEASED;
				return;
			case INPUT_CONSUMED:
				inputState = INPUT_IDLE;
				pressedKey = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Marks the current press as handled: a held key becomes CONSUMED so it is not reported again,
	 * and a released one is dropped.
	 */
	public static void clearKeyState() {
		switch (inputState) {
			case INPUT_DOWN:
				inputState = INPUT_CONSUMED;
				return;
			case INPUT_UP:
				inputState = INPUT_IDLE;
				pressedKey = 0;
				break;
			default:
				break;
		}
	}

	/**
	 * Called first in each frame: latches pressedKey and its time into currentKey unless the press
	 * is consumed, then advances the press one step.
	 */
	public static void updateInputState() {
		if (keyConsumed) {
			currentKey = 0;
			currentKeyTime = 0L;
		} else {
			currentKey = pressedKey;
			currentKeyTime = pressTime;
		}
		switch (inputState) {
			case INPUT_PRESSED:
				inputState = INPUT_DOWN;
				return;
			case INPUT_RELEASED:
				inputState = INPUT_UP;
				break;
			default:
				break;
		}
	}

	/**
	 * Applies one frame's key to the current screen. Menus and confirmations move a cursor through
	 * nextIndex and act on confirm, the scroll screens set scrollSpeed, and gameplay turns keys
	 * into gameKey. Any throwable sends the player to the main menu.
	 */
	public static void handleKey(int key) {
		try {
			// Outside the scroll text and gameplay screens every key is consumed up front, so a
			// held key acts only once; those three screens keep receiving the key while it is
			// held.
			switch (screen) {
				case 130:
				case 131:
				case 230:
					break;
				default:
					clearKeyState();
					keyConsumed = true;
					break;
			}
			switch (screen) {
				case 0:
					if (GameScreen.isExitKey(key)) {
						setScreen(300);
						return;
					}
					break;
				case 10:
					if (GameScreen.isExitKey(key)) {
						setScreen(300);
						return;
					}
					break;
				case 40: {
					int next;
					// Sound prompt: confirm stores the choice between items 15 and 16, saves it
					// and moves to the title; back is ignored.
					if ((next = nextIndex(key, selection, 15, 16, null)) != MENU_CONFIRM) {
						if (next != MENU_BACK) {
							selection = next;
							repaint();
							return;
						}
						break;
					}
					switch (selection) {
						case 15:
							soundEnabled = true;
							break;
						case 16:
							soundEnabled = false;
							break;
						default:
							break;
					}
					saveSettings();
					setScreen(50);
					return;
				}
				// Title screen: an exit key requests exit, and back or fire skip straight to the
				// main menu.
				case 50:
					if (GameScreen.isExitKey(key)) {
						setScreen(300);
					}
					switch (key) {
						case KEY_BACK:
						case Canvas.FIRE:
							setScreen(60);
							break;
						default:
							break;
					}
					return;
				case 60: {
					int next;
					// Main menu over items 2 to 6; back opens the exit confirmation and each
					// confirmed item opens its screen.
					if ((next = nextIndex(key, selection, 2, 6, null)) != MENU_CONFIRM) {
						selection = next;
						if (next == MENU_BACK) {
							setScreen(160);
							return;
						}
						repaint();
						return;
					}
					switch (selection) {
						case 2:
							setScreen(80);
							break;
						case 3:
							setScreen(100);
							break;
						case 4:
							setScreen(130);
							break;
						case 5:
							setScreen(150);
							break;
						case 6:
							setScreen(160);
							break;
						default:
							break;
					}
					return;
				}
				case 70:
					return;
				case 80: {
					int next;
					// Level menu from 11 to unlockedLevel, so locked levels cannot be reached;
					// confirming stores the level, keeps the current lives and starts loading.
					if ((next = nextIndex(key, selection, 11, unlockedLevel, null)) != MENU_CONFIRM) {
						selection = next;
						if (next == MENU_BACK) {
							setScreen(60);
							return;
						}
						repaint();
						return;
					}
					currentLevel = (byte) selection;
					Actor.savedLives = Actor.lives;
					setScreen(200);
					return;
				}
				case 100: {
					int next;
					// Options reached from the main menu, items 22 to 25; back saves the settings
					// and returns.
					if ((next = nextIndex(key, selection, 22, 25, null)) != MENU_CONFIRM) {
						selection = next;
						if (next == MENU_BACK) {
							saveSettings();
							goBack();
							return;
						}
						repaint();
						return;
					}
					switch (selection) {
						case 22:
							// Turning sound off stops what is playing first, because stopSound
							// does nothing once soundEnabled is false; turning it on plays sound 0
							// as feedback.
							if (soundEnabled) {
								stopSound();
								soundEnabled = false;
								break;
							}
							soundEnabled = true;
							playSound((byte) 0);
							break;
						case 23:
							hintsEnabled = !hintsEnabled;
							break;
						case 24:
							// Inside this case screen is 100, so this opens language picker 181,
							// whose back and confirm return to these options through goBack.
							switch (screen) {
								case 100:
									setScreen(181);
									repaint();
									return;
								case 101:
									setScreen(182);
									repaint();
									return;
								default:
									repaint();
									return;
							}
						case 25:
							setScreen(103);
							break;
						default:
							break;
					}
					repaint();
					return;
				}
				case 101: {
					int next;
					// Options reached from the pause menu, with only the sound and hints items 22
					// and 23.
					if ((next = nextIndex(key, selection, 22, 23, null)) != MENU_CONFIRM) {
						selection = next;
						if (next == MENU_BACK) {
							saveSettings();
							goBack();
						} else {
							repaint();
						}
					} else {
						switch (selection) {
							case 22:
								if (soundEnabled) {
									stopSound();
									soundEnabled = false;
									break;
								}
								soundEnabled = true;
								playSound((byte) 0);
								break;
							case 23:
								hintsEnabled = !hintsEnabled;
								break;
							default:
								break;
						}
					}
					repaint();
					return;
				}
				case 103: {
					int next;
					// Progress reset prompt: yes (15) deletes the saved store, and both answers
					// return to the options; back is ignored.
					if ((next = nextIndex(key, selection, 15, 16, null)) != MENU_CONFIRM) {
						if (next != MENU_BACK) {
							selection = next;
							repaint();
							return;
						}
						break;
					}
					switch (selection) {
						case 15:
							resetProgress();
							setScreen(100);
							break;
						case 16:
							setScreen(100);
							break;
						default:
							break;
					}
					return;
				}
				case 130:
				case 131:
					// Scroll text screens: up and down set a speed of half a tile that drawScroll
					// applies for one frame, and since keys are not consumed here a held key
					// scrolls steadily.
					switch (key) {
						case KEY_BACK:
						case Canvas.FIRE:
							clearKeyState();
							keyConsumed = true;
							goBack();
							break;
						case Canvas.UP:
							clearKeyState();
							scrollSpeed = tileSize / 2;
							break;
						case Canvas.DOWN:
							clearKeyState();
							scrollSpeed = -(tileSize / 2);
							break;
						default:
							break;
					}
					return;
				case 150:
					// Credits: each press changes the speed by one, limited to plus or minus
					// scrollMaxSpeed; up and left make it more negative, which moves the text up
					// faster.
					switch (key) {
						case KEY_BACK:
						case Canvas.FIRE:
							clearKeyState();
							keyConsumed = true;
							setScreen(60);
							break;
						case Canvas.UP:
						case Canvas.LEFT:
							scrollSpeed--;
							if (scrollSpeed < -scrollMaxSpeed) {
								scrollSpeed = -scrollMaxSpeed;
							}
							keyConsumed = true;
							break;
						case Canvas.RIGHT:
						case Canvas.DOWN:
							scrollSpeed++;
							if (scrollSpeed > scrollMaxSpeed) {
								scrollSpeed = scrollMaxSpeed;
							}
							keyConsumed = true;
							break;
						default:
							break;
					}
					return;
				case 160:
				case 161: {
					int next;
					// Exit confirmation from either menu: yes exits through screen 300, no or back
					// return through goBack.
					if ((next = nextIndex(key, selection, 15, 16, null)) != MENU_CONFIRM) {
						selection = next;
						if (next == MENU_BACK) {
							goBack();
							return;
						}
						repaint();
						return;
					}
					switch (selection) {
						case 15:
							setScreen(300);
							break;
						case 16:
							goBack();
							break;
						default:
							break;
					}
					return;
				}
				case 170: {
					// Pause menu: the key is consumed and the frame's latched key cleared at once
					// so it does not reach gameplay after resuming; back does nothing here.
					int next = nextIndex(key, selection, 28, pauseMenuLast, null);
					keyConsumed = true;
					currentKey = 0;
					currentKeyTime = 0L;
					if (next != MENU_CONFIRM) {
						if (next != MENU_BACK) {
							selection = next;
						}
						if (next == MENU_BACK) {
							return;
						}
						repaint();
						return;
					}
					// 28 resumes, 29 opens the pause options, 30 reloads the level with the
					// current lives, 31 goes to the main menu and 32 asks before exiting.
					switch (selection) {
						case 28:
							setScreen(230);
							break;
						case 29:
							setScreen(101);
							break;
						case 30:
							Actor.savedLives = Actor.lives;
							setScreen(200);
							break;
						case 31:
							setScreen(60);
							break;
						case 32:
							setScreen(161);
							break;
						default:
							break;
					}
					return;
				}
				case 180:
				case 181:
				case 182: {
					int next;
					// Language picker over indexes 0 to 4; on the first-run picker (180) back
					// selects index 0 instead of leaving.
					if ((next = nextIndex(key, selection, 0, languageNames.length - 1, null)) != MENU_CONFIRM) {
						if (next == MENU_BACK && screen == 180) {
							next = 0;
						}
						selection = next;
						if (next == MENU_BACK) {
							goBack();
							return;
						}
						repaint();
						return;
					}
					loadLanguage((byte) selection);
					return;
				}
				case 200:
					return;
				case 220:
					switch (key) {
						case KEY_SELECT:
							stopSound();
							// Advances to the next level, wrapping after lastLevel to 11, raises
							// unlockedLevel by one when the new level passes it, and shows the
							// credits once the last level is done with all unlocked. With
							// currentLevel 14 and unlockedLevel 14, 15 wraps to 11, nothing
							// unlocks and the credits follow.
							currentLevel++;
							if (currentLevel > lastLevel) {
								currentLevel = 11;
							}
							if (unlockedLevel >= 11 && unlockedLevel < currentLevel) {
								unlockedLevel++;
								saveSettings();
							}
							if (unlockedLevel == lastLevel && currentLevel == 11) {
								setScreen(150);
								break;
							}
							setScreen(200);
							break;
						default:
							break;
					}
					return;
				case 230:
					switch (key) {
						case KEY_BACK:
							// Back cycles the gadget and then, like fire, consumes the press so it
							// acts once.
							Actor.nextGadget();
							// falls through
						case Canvas.FIRE:
							clearKeyState();
							keyConsumed = true;
							break;
						case KEY_SELECT:
							clearKeyState();
							keyConsumed = true;
							setScreen(170);
							return;
						default:
							break;
					}
					// gameKey is rebuilt from the key each frame; directions keep arriving while
					// held because they are not consumed.
					gameKey = 0;
					switch (key) {
						case Canvas.UP:
							gameKey = 2;
							break;
						case Canvas.LEFT:
							gameKey = 8;
							break;
						case Canvas.RIGHT:
							gameKey = 16;
							break;
						case Canvas.DOWN:
							gameKey = 4;
							break;
						case Canvas.FIRE:
						case Canvas.KEY_NUM1:
							// While a dialog is shown, fire also pages it on by messageLines and
							// is consumed; gameKey is still set to 1.
							if (Actor.dialogShown) {
								clearKeyState();
								keyConsumed = true;
								messageScroll += messageLines;
							}
							gameKey = 1;
							break;
						default:
							gameKey = key;
							break;
					}
					switch (key) {
						case KEY_SPECIAL:
							clearKeyState();
							keyConsumed = true;
							break;
						default:
							break;
					}
					return;
				case 250:
					// Dialog screen: advancing keys page the text while a dialog is shown; other
					// keys pass through as gameKey.
					switch (key) {
						case KEY_SELECT:
						case Canvas.RIGHT:
						case Canvas.DOWN:
						case Canvas.FIRE:
						case Canvas.KEY_NUM1:
							if (Actor.dialogShown) {
								clearKeyState();
								keyConsumed = true;
								messageScroll += messageLines;
							}
							gameKey = 1;
							return;
						default:
							gameKey = key;
							return;
					}
				case 300:
					return;
				case 320:
					return;
				case 340: {
					int next;
					// Restart confirmation: yes resets the game keeping the current lives and
					// reloads the level, no returns to the main menu.
					if ((next = nextIndex(key, selection, 15, 16, null)) != MENU_CONFIRM) {
						if (next != MENU_BACK) {
							selection = next;
							repaint();
							return;
						}
						break;
					}
					switch (selection) {
						case 15:
							Actor.savedLives = Actor.lives;
							Actor.resetGame(true);
							setScreen(200);
							break;
						case 16:
							setScreen(60);
							break;
						default:
							break;
					}
					return;
				}
				default:
					return;
			}
		} catch (Throwable t) {
			// Any failure in key handling lands on the main menu instead of escaping into the
			// frame loop.
			setScreen(60);
		}
	}

	/**
	 * Releasing a key during gameplay clears gameKey, so movement lasts only while a key is held.
	 */
	public static void handleKeyRelease(int key) {
		if (screen == 230) {
			gameKey = 0;
		}
	}

	/**
	 * Back and fire go to the given screen; select and cancel go to the main menu.
	 */
	private static void handleBackKey(int key, int target) {
		switch (key) {
			case KEY_BACK:
			case Canvas.FIRE:
				setScreen(target);
				break;
			case KEY_SELECT:
			case KEY_CANCEL:
				setScreen(60);
				return;
			default:
				break;
		}
	}

	/** Moves a menu cursor; returns MENU_CONFIRM or MENU_BACK for those keys. */
	private static int nextIndex(int key, int current, int first, int last, boolean[] enabled) {
		// LEFT and RIGHT return the cursor unchanged here, so only UP and DOWN move it. Movement
		// wraps: with first 15, last 16 and current 16, DOWN gives 15.
		if (key != Canvas.LEFT && key != Canvas.RIGHT) {
			int next = current;
			switch (key) {
				case KEY_BACK:
				case KEY_CANCEL:
					return MENU_BACK;
				case KEY_SELECT:
				case Canvas.FIRE:
					return MENU_CONFIRM;
				case Canvas.UP:
				case Canvas.LEFT:
					next = current;
					// With an enabled array, disabled items are skipped, and the loop stops on
					// coming back to current so a list with nothing else enabled cannot loop
					// forever.
					do {
						if (--next < first) {
							next = last;
						}
					} while (enabled != null && !enabled[next] && next != current);
					break;
				case Canvas.RIGHT:
				case Canvas.DOWN:
					next = current;
					do {
						if (++next > last) {
							next = first;
						}
					} while (enabled != null && !enabled[next] && next != current);
					break;
				default:
					break;
			}
			return next;
		}
		return current;
	}

	/**
	 * A repeat of the current id is ignored. Otherwise it drops the current key press, resets the
	 * cursor, runs the new screen's setup (timers, images, music, scroll layout) and only then
	 * stores the id and repaints.
	 */
	public static synchronized void setScreen(int next) {
		if (next == screen) {
			return;
		}
		clearKeyState();
		keyConsumed = true;
		midlet.loaded = true;
		canvas.shown = true;
		canvas.splashImage = null;
		System.gc();
		selection = 0;
		switch (next) {
			case 10:
				// The logo screen loads its image and then shares the splash timer with screen 0.
				loadImage(10);
				// falls through
			case 0:
				splashEndTime = System.currentTimeMillis() + GameScreen.splashDelayMs;
				break;
			case 40:
				// The logo image is needed only by screen 10.
				releaseImage(10);
				// The cursor starts on the current sound setting.
				selection = soundEnabled ? 15 : 16;
				break;
			case 50:
				splashEndTime = System.currentTimeMillis() + 3000L;
				playSound((byte) 0);
				musicScreen = 50;
				break;
			case 60:
				// Returning to the main menu frees level images, actors, level sounds and
				// animations, then reloads the menu images 14, 11 and 6.
				releaseResources();
				initResources();
				selection = 2;
				if (musicScreen != 50) {
					playSound((byte) 0);
				}
				musicScreen = -1;
				break;
			case 80:
				selection = currentLevel;
				break;
			case 100:
			case 101:
				optionsChanged = false;
				selection = 22;
				break;
			case 103:
			case 160:
			case 161:
			case 300:
			case 340:
				selection = 15;
				break;
			case 130:
			case 131:
				// The scroll text starts just below the header image; the first frame draws only
				// the header.
				textY = images[11].getHeight();
				frameToggle = true;
				autoScroll = false;
				scrollSpeed = 0;
				prepareScroll(45, 68);
				break;
			case 150:
				frameToggle = true;
				autoScroll = true;
				// Credits start at the bottom margin and drift up by creditsSpeed each frame.
				scrollSpeed = -creditsSpeed;
				textY = screenHeight - scrollBottomMargin;
				prepareScroll(87, 100);
				releaseResources();
				initResources();
				break;
			case 170:
				stopSound();
				selection = 28;
				break;
			case 180:
			case 181:
			case 182:
				// The cursor starts on the saved language, or on 0 when none is set.
				selection = language;
				if (selection < 0) {
					selection = 0;
				}
				break;
			case 200:
				startMusicPending = true;
				loadProgress = 0;
				break;
			case 230:
				// Level music starts only on the first entry after a load.
				startLevelMusic();
				break;
			case 320:
				// Twice the splash delay.
				splashEndTime = System.currentTimeMillis() + GameScreen.splashDelayMs + GameScreen.splashDelayMs;
				break;
			default:
				break;
		}
		screen = next;
		fullRedraw = true;
		repaint();
	}

	/**
	 * Plays the music of levels 11 to 14, sounds 1 to 4, once per load; startMusicPending is
	 * cleared even for other levels.
	 */
	private static void startLevelMusic() {
		if (startMusicPending) {
			switch (currentLevel) {
				case 11:
					playSound((byte) 1);
					break;
				case 12:
					playSound((byte) 2);
					break;
				case 13:
					playSound((byte) 3);
					break;
				case 14:
					playSound((byte) 4);
					break;
				default:
					break;
			}
			startMusicPending = false;
		}
	}

	/**
	 * Maps each screen that has a way back to its parent: the main-menu options and exit
	 * confirmation go to 60, their pause-menu counterparts 101, 161 and 131 go to 170, and the
	 * three language pickers return to the screen that opened them. Other screens stay where they
	 * are.
	 */
	public static void goBack() {
		switch (screen) {
			case 100:
			case 160:
				setScreen(60);
				return;
			case 101:
			case 161:
				setScreen(170);
				return;
			case 130:
				setScreen(60);
				return;
			case 131:
				setScreen(170);
				break;
			case 180:
				setScreen(40);
				return;
			case 181:
				setScreen(100);
				return;
			case 182:
				setScreen(101);
				return;
			default:
				break;
		}
	}

	public static void openConfirm() {
		setScreen(340);
	}

	/**
	 * Tests the current level's goal: level 11 needs Actor.lastSwitch to be 4, level 14 needs six
	 * switches activated, and levels 12 and 13 count as complete on any call. On completion it
	 * clears the message, keeps the lives and opens the level-end screen. The result is false in
	 * every case; callers see the change through screen.
	 */
	public static boolean checkLevelComplete() {
		boolean complete = false;
		switch (currentLevel) {
			case 11:
				if (Actor.lastSwitch == 4) {
					complete = true;
				}
				break;
			case 12:
				complete = true;
				break;
			case 13:
				complete = true;
				break;
			case 14:
				if (Actor.switchesActivated == 6) {
					complete = true;
				}
				break;
			default:
				break;
		}
		if (complete) {
			messageText = null;
			Actor.savedLives = Actor.lives;
			setScreen(220);
		}
		return false;
	}

	/**
	 * Places the camera straight on the player's anchor without easing, sets its limits from the
	 * map size and redraws the whole tile cache; it needs the map and player position, which is
	 * why loadStep calls it late.
	 */
	public static void resetCamera() {
		cameraMinY = 0;
		cameraMaxY = tileSize * Actor.rows - viewHeight;
		cameraMinX = 0;
		cameraMaxX = tileSize * Actor.columns - viewWidth;
		// Dividing by FIXED_ONE turns fixed-point positions into pixels: x 12800 is pixel 50.
		cameraY = Actor.player.y / FIXED_ONE - cameraOffsetY;
		cameraX = Actor.player.x / FIXED_ONE - cameraOffsetX;
		cameraCenterX = Actor.player.x / FIXED_ONE;
		cameraCenterY = Actor.player.y / FIXED_ONE;
		fillTileCache(cameraY, cameraX);
	}

	/**
	 * Marks the exit screen and hands control to the MIDlet.
	 */
	private static void shutdown() {
		screen = 300;
		midlet.exitGame();
	}

	/**
	 * Draws the current screen with a full-screen clip; any exception ends the paint early and
	 * leaves fullRedraw set for the next attempt.
	 */
	public static void paint(Graphics graphics) {
		try {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			switch (screen) {
				case 0:
					clearScreen(graphics, 0);
					break;
				case 10:
					clearScreen(graphics, 0);
					drawImage(10, graphics, centerX, centerY, 3);
					break;
				case 40:
					clearScreen(graphics, 0);
					drawHeader(graphics);
					// Sound prompt: title text 0 above the two choices 15 and 16, placed at
					// confirmY.
					drawMenuScreen(graphics, 0, 15, 16, 17, -1, centerX, confirmY);
					break;
				case 50:
					clearScreen(graphics, 0);
					// Anchor 20 is TOP|LEFT, so these images are centred by subtracting half their
					// width.
					drawImage(11, graphics, centerX - images[11].getWidth() / 2, splashTitleY, 20);
					drawImage(14, graphics, centerX - images[14].getWidth() / 2, screenHeight - images[14].getHeight(), 20);
					break;
				case 60:
					clearScreen(graphics, 0);
					drawMenuScreen(graphics, 1, 2, 6, 17, 18, centerX, menuY);
					break;
				case 70:
					clearScreen(graphics, 0);
					drawMenuScreen(graphics, 7, 8, 9, 17, 18, centerX, menuY);
					break;
				case 80:
					clearScreen(graphics, 0);
					drawMenuScreen(graphics, 10, 11, lastLevel, 17, 18, centerX, menuY);
					break;
				case 100:
				case 101: {
					// Option screens draw each setting as a pair of choices with the current value
					// highlighted, while the cursor highlights the setting's label.
					if (screen == 100) {
						clearScreen(graphics, 0);
						drawHeader(graphics);
						textY = menuY;
					} else {
						clearScreen(graphics, 0);
						drawHeader(graphics);
						drawPauseBackground(graphics);
						textY = pauseMenuY;
					}
					drawTitle(graphics, 21, textY);
					textY += titleHeight + titleGap;
					drawMenuItems(graphics, 22, 22, centerX, textY);
					textY += titleHeight;
					if (soundEnabled) {
						// The first word is anchored TOP|RIGHT (24) and the second TOP|LEFT (20),
						// leaving 3 pixels on each side of centerX.
						drawSelectedText(graphics, 15, centerX - 3, textY, 24);
						drawItemText(graphics, 16, centerX + 3, textY, 20);
					} else {
						drawItemText(graphics, 15, centerX - 3, textY, 24);
						drawSelectedText(graphics, 16, centerX + 3, textY, 20);
					}
					textY += menuItemSpacing;
					drawMenuItems(graphics, 23, 23, centerX, textY);
					textY += titleHeight;
					if (hintsEnabled) {
						drawSelectedText(graphics, 15, centerX - 3, textY, 24);
						drawItemText(graphics, 16, centerX + 3, textY, 20);
					} else {
						drawItemText(graphics, 15, centerX - 3, textY, 24);
						drawSelectedText(graphics, 16, centerX + 3, textY, 20);
					}
					// Only the main-menu options add the language and reset items 24 and 25.
					if (screen == 100) {
						textY += menuItemSpacing;
						drawMenuItems(graphics, 24, 25, centerX, textY);
					}
					drawSoftKeys(graphics, 17, 18);
					break;
				}
				case 103:
					clearScreen(graphics, 0);
					drawMenuScreen(graphics, 25, 15, 16, 17, -1, centerX, menuY);
					break;
				case 130:
				case 131:
					clearScreen(graphics, 0);
					drawScroll(graphics, ALIGN_LEFT);
					break;
				case 150:
					clearScreen(graphics, 0);
					drawScroll(graphics, 2);
					break;
				case 160:
					clearScreen(graphics, 0);
					drawMenuScreen(graphics, 33, 15, 16, 17, 18, centerX, menuY);
					break;
				case 161:
					clearScreen(graphics, 0);
					drawHeader(graphics);
					drawPauseBackground(graphics);
					drawTitledMenu(graphics, 33, 15, 16, 17, 18, centerX, pauseMenuY);
					break;
				case 170:
					clearScreen(graphics, 0);
					drawHeader(graphics);
					drawPauseBackground(graphics);
					drawTitledMenu(graphics, 27, 28, pauseMenuLast, 17, -1, centerX, pauseMenuY);
					break;
				case 180:
				case 181:
				case 182: {
					clearScreen(graphics, 0);
					textY = menuY + titleGap;
					drawHeader(graphics);
					drawSoftKeyLabels(graphics, "OK", "");
					for (int i = 0; i < languageNames.length; i++) {
						if (i == selection) {
							drawSelectedString(graphics, languageNames[i], centerX, textY, 17);
						} else {
							drawItemString(graphics, languageNames[i], centerX, textY, 17);
						}
						textY += menuItemSpacing;
					}
					break;
				}
				case 200: {
					short baseY = centerY;
					int textId = 0;
					// The first loading frame draws the title, level description and lives; later
					// frames redraw only the header and the progress bar unless redrawAll asks for
					// everything again.
					if (loadProgress == 0) {
						clearScreen(graphics, 0);
						drawHeader(graphics);
						drawTitleText(graphics, getString(20).concat(" ").concat(getString(currentLevel).substring(getString(currentLevel).indexOf(" "))), menuY);
						setTextStyle(graphics, STYLE_NORMAL);
						switch (currentLevel) {
							case 11:
								textId = 41;
								break;
							case 12:
								textId = 42;
								break;
							case 13:
								textId = 43;
								break;
							case 14:
								textId = 44;
								break;
							default:
								break;
						}
						resetLines();
						String text = getString(textId);
						int lines = wrapText(text, screenWidth - textMarginX * 2, 0, STYLE_NORMAL);
						// Centres the wrapped block vertically: four 12-pixel lines start 24
						// pixels above centerY.
						drawWrappedText(graphics, text, 0, 0, centerX, centerY - lines * lineHeight / 2, lines * lineHeight, lineHeight, 2, 0);
						// Text 38 with each # replaced by the lives plus one; anchor 33 is
						// BOTTOM|HCENTER.
						drawString(graphics, formatString(38, Actor.lives + 1), centerX, baseY + lineHeight + lineHeight, 33);
					}
					drawHeader(graphics);
					if (redrawAll) {
						clearScreen(graphics, 0);
						drawHeader(graphics);
						drawTitleText(graphics, getString(20).concat(" ").concat(getString(currentLevel).substring(getString(currentLevel).indexOf(" "))), menuY);
						setTextStyle(graphics, STYLE_NORMAL);
						if (currentLevel == 11) {
							textId = 41;
						}
						if (currentLevel == 12) {
							textId = 42;
						}
						if (currentLevel == 13) {
							textId = 43;
						}
						if (currentLevel == 14) {
							textId = 44;
						}
						resetLines();
						String text = getString(textId);
						int lines = wrapText(text, screenWidth - textMarginX * 2, 0, STYLE_NORMAL);
						drawWrappedText(graphics, text, 0, 0, centerX, centerY - lines * lineHeight / 2, lines * lineHeight, lineHeight, 2, 0);
						drawString(graphics, formatString(38, Actor.lives + 1), centerX, baseY + lineHeight + lineHeight, 33);
						int barWidth = screenWidth - progressBarX * 2;
						FontRenderer.setTextColorRgb(graphics, colorDim);
						graphics.fillRect(progressBarX, screenHeight - progressBarBottom, barWidth, progressBarHeight);
						FontRenderer.setTextColorRgb(graphics, colorHighlight);
						graphics.drawRect(progressBarX, screenHeight - progressBarBottom, barWidth, progressBarHeight);
						redrawAll = false;
					}
					drawProgressBar(graphics);
					break;
				}
				case 220:
				case 221: {
					int textId = 0;
					// Level-end screen: levels 11 to 14 map to stage numbers 1 to 4 for the # in
					// text 40 and to description texts 83 to 86.
					int stage = 0;
					clearScreen(graphics, 0);
					drawHeader(graphics);
					setTextStyle(graphics, STYLE_NORMAL);
					switch (currentLevel) {
						case 11:
							textId = 83;
							stage = 1;
							break;
						case 12:
							textId = 84;
							stage = 2;
							break;
						case 13:
							textId = 85;
							stage = 3;
							break;
						case 14:
							textId = 86;
							stage = 4;
							break;
						default:
							break;
					}
					drawTitleText(graphics, formatString(40, stage), menuY);
					String text = getString(textId);
					resetLines();
					int lines = wrapText(text, screenWidth - textMarginX * 2, 0, STYLE_NORMAL);
					drawWrappedText(graphics, text, 0, 0, centerX, centerY, lines * lineHeight, lineHeight, 2, 0);
					// Only the right label, text 9, is shown; select advances in handleKey.
					drawSoftKeys(graphics, 9, -1);
					break;
				}
				case 230:
					drawGame(graphics);
					break;
				case 250:
					// The dialog screen clears fully only when asked; otherwise drawMessage
					// repaints just the box below messageBoxTop over what is already on screen.
					if (redrawAll) {
						clearScreen(graphics, 0);
						redrawAll = false;
					}
					drawMessage(graphics);
					break;
				case 330:
					clearScreen(graphics, 0);
					drawMenuScreen(graphics, 0, 15, 16, 17, 18, centerX, menuY);
					break;
				case 340:
					clearScreen(graphics, 0);
					drawMenuScreen(graphics, 37, 15, 16, 17, -1, centerX, menuY);
					break;
				default:
					break;
			}
			fullRedraw = false;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Wraps texts first to last into lineStarts ahead of time and sums their height, so drawScroll
	 * only has to place lines. A leading '*' marks a title and '!' a highlighted line; both use
	 * titleHeight rows and skip the marker when wrapping. Text 87 gets the MIDlet version appended
	 * and text 88 becomes a blank line.
	 */
	private static void prepareScroll(int first, int last) {
		if (scrollLineStarts == null) {
			scrollLineStarts = new short[maxScrollTexts];
		}
		scrollLineStarts[0] = 0;
		resetLines();
		scrollHeight = 0;
		scrollFirstText = first;
		scrollLastText = last;
		for (int id = scrollFirstText; id <= scrollLastText; id++) {
			char marker = getFirstChar(id);
			int offset = 0;
			int style = STYLE_NORMAL;
			int rowHeight = lineHeight;
			if (marker == '*') {
				style = STYLE_TITLE;
				rowHeight = titleHeight;
				offset = 1;
			} else if (marker == '!') {
				style = STYLE_SELECTED;
				rowHeight = titleHeight;
				offset = 1;
			}
			String text = getString(id);
			if (id == 87) {
				text = text.concat(" ").concat(BMIDlet.version);
			} else if (id == 88) {
				text = " ";
			}
			// Records where this text's lines begin in the shared buffer before wrapText appends
			// them.
			scrollLineStarts[id - scrollFirstText] = lineCount;
			int lines = wrapText(text, screenWidth - textMarginX * 2, offset, style);
			scrollHeight += lines * rowHeight;
		}
	}

	/**
	 * Moves and clamps the scroll, then draws every text from textY down inside the area between
	 * the header and the bottom margin.
	 */
	private static void drawScroll(Graphics graphics, int align) {
		int top = images[11].getHeight();
		int areaHeight = screenHeight - scrollBottomMargin - top;
		drawSoftKeys(graphics, -1, 18);
		if (!frameToggle) {
			if (!autoScroll) {
				textY += scrollSpeed;
			}
			// The start may not pass below the header and the end may not rise above the bottom of
			// the area: with a 30-pixel header, a 158-pixel area and 400 pixels of text, textY
			// stays between 30 + 158 - 400 = -212 and 30.
			if (scrollSpeed > 0 && textY >= top) {
				scrollSpeed = 0;
				textY = top;
			}
			if (scrollSpeed < 0 && textY <= top + areaHeight - scrollHeight) {
				scrollSpeed = 0;
				textY = top + areaHeight - scrollHeight;
			}
			graphics.setClip(0, top, screenWidth, areaHeight);
			clearScreen(graphics, 0);
			int y = textY;
			// Lines are drawn down to one line past the bottom margin; the clip hides the
			// overflow.
			int bottom = screenHeight - scrollBottomMargin + lineHeight;
			for (int id = scrollFirstText; id <= scrollLastText; id++) {
				char marker = getFirstChar(id);
				int style = STYLE_NORMAL;
				int rowHeight = lineHeight;
				int lineAlign = align;
				if (marker == '*') {
					style = STYLE_TITLE;
					rowHeight = titleHeight;
					lineAlign = 2;
				} else if (marker == '!') {
					style = STYLE_SELECTED;
					rowHeight = titleHeight;
				}
				setTextStyle(graphics, style);
				String text = getString(id);
				if (id == 87) {
					text = text.concat(" ").concat(BMIDlet.version);
				} else if (id == 88) {
					text = " ";
				}
				// Titles are centred, taller rows push their text down by rowHeight - lineHeight,
				// and lines above the header are skipped through minY.
				y += drawWrappedText(graphics, text, scrollLineStarts[id - scrollFirstText], 0, lineAlign == 2 ? screenWidth / 2 : textMarginX, y + (rowHeight - lineHeight), bottom - y, rowHeight, lineAlign, top);
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			clearScreen(graphics, 0);
			drawHeader(graphics);
			frameToggle = false;
		}
		// A manual speed lasts one frame; a held key sets it again every frame.
		if (!autoScroll) {
			scrollSpeed = 0;
		}
	}

	/**
	 * Clears the play area, eases the camera toward the player, draws the map and actors from the
	 * tile cache, then the HUD.
	 */
	private static void drawGame(Graphics graphics) {
		graphics.setClip(0, viewY, screenWidth, viewHeight);
		clearScreen(graphics, 0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		updateCamera();
		drawMap(graphics, cameraY, cameraX);
		if (Actor.player.anim == 124) {
			// For this player animation the shake flips sign and doubles each frame: 1, -2, 4, -8.
			shakeX *= -2;
			shakeY *= -2;
		}
		drawHud(graphics);
	}

	/**
	 * The anchor sits one third in from the side the player faces, so more of the view lies ahead;
	 * facing left uses viewWidth - cameraOffsetX instead. The camera eases with cameraStep and is
	 * then clamped to the map.
	 */
	private static void updateCamera() {
		Actor player = Actor.player;
		short mirroredOffset = (short) (viewWidth - cameraOffsetX);
		int targetX = player.x / FIXED_ONE - (player.facingLeft ? mirroredOffset : cameraOffsetX);
		int targetY = player.y / FIXED_ONE - cameraOffsetY;
		cameraX += cameraStep(targetX - cameraX);
		cameraY += cameraStep(targetY - cameraY);
		if (cameraX < cameraMinX) {
			cameraX = cameraMinX;
		} else if (cameraX > cameraMaxX) {
			cameraX = cameraMaxX;
		}
		if (cameraY < cameraMinY) {
			cameraY = cameraMinY;
		} else if (cameraY > cameraMaxY) {
			cameraY = cameraMaxY;
		}
		// cameraCenterX is the reference point for isInRange.
		cameraCenterX = (short) (cameraX + screenWidth / 2);
		cameraCenterY = (short) (cameraY + screenHeight / 2);
	}

	/**
	 * Distance to move this frame: beyond 13 tiles the camera jumps so that 3 tiles remain,
	 * otherwise it moves half the gap rounded up, capped at half a tile. With 10-pixel tiles, 7
	 * gives 4, 20 gives 5 and 200 gives 170; negative distances mirror.
	 */
	private static int cameraStep(int distance) {
		short far = (short) (13 * tileSize);
		short lag = (short) (3 * tileSize);
		short maxStep = (short) (tileSize / 2);
		boolean negative;
		if (distance < 0) {
			negative = true;
			distance = -distance;
		} else {
			negative = false;
		}
		int step;
		if (distance > far) {
			step = distance - lag;
		} else if ((step = (distance + 1) / 2) > maxStep) {
			step = maxStep;
		}
		if (negative) {
			step = -step;
		}
		return step;
	}

	/**
	 * Fills the whole screen rectangle, limited by the current clip, with the color.
	 */
	public static void clearScreen(Graphics graphics, int color) {
		FontRenderer.setTextColorRgb(graphics, color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * A black band seven text lines tall starting 5 pixels above pauseMenuY, framed by two
	 * highlight lines, plus a black bottom bar.
	 */
	public static void drawPauseBackground(Graphics graphics) {
		int top = pauseMenuY - 5;
		short width = screenWidth;
		int height = 7 * lineHeight;
		FontRenderer.setTextColorRgb(graphics, 0);
		graphics.fillRect(0, top, width, height);
		graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
		FontRenderer.setTextColorRgb(graphics, colorHighlight);
		graphics.drawLine(0, top, 0 + width, top);
		graphics.drawLine(0, top + height, 0 + width, top + height);
	}

	private static void drawTextList(Graphics graphics, int titleId, int first, int last, int rightTextId, int leftTextId) {
		drawHeader(graphics);
		drawTitle(graphics, titleId, menuY);
		textY = menuY + titleGap + titleHeight;
		setTextStyle(graphics, STYLE_NORMAL);
		for (int id = first; id <= last; id++) {
			drawString(graphics, getString(id), centerX, textY, 17);
			textY += lineHeight;
		}
		drawSoftKeys(graphics, rightTextId, leftTextId);
	}

	/**
	 * Header, title at y, items starting titleHeight + titleGap below it, then the soft keys.
	 */
	private static void drawMenuScreen(Graphics graphics, int titleId, int first, int last, int rightTextId, int leftTextId, int x, int y) {
		drawHeader(graphics);
		drawTitledMenu(graphics, titleId, first, last, rightTextId, leftTextId, x, y);
	}

	private static void drawTitledMenu(Graphics graphics, int titleId, int first, int last, int rightTextId, int leftTextId, int x, int y) {
		drawTitle(graphics, titleId, y);
		drawMenuItems(graphics, first, last, x, y + (titleHeight + titleGap));
		drawSoftKeys(graphics, rightTextId, leftTextId);
	}

	/**
	 * Draws text ids first to last one below another and highlights the id equal to selection,
	 * which is why selection holds text ids.
	 */
	private static void drawMenuItems(Graphics graphics, int first, int last, int x, int y) {
		for (int id = first; id <= last; id++) {
			if (id == selection) {
				drawSelectedText(graphics, id, x, y, 17);
			} else {
				drawItemText(graphics, id, x, y, 17);
			}
			y += menuItemSpacing;
		}
	}

	private static void drawTitle(Graphics graphics, int textId, int y) {
		drawTitleText(graphics, getString(textId), y);
	}

	private static void drawTitleText(Graphics graphics, String text, int y) {
		setTextStyle(graphics, STYLE_TITLE);
		drawString(graphics, text, centerX, y, 17);
	}

	private static void drawSelectedText(Graphics graphics, int textId, int x, int y, int anchor) {
		drawSelectedString(graphics, getString(textId), x, y, anchor);
	}

	private static void drawSelectedString(Graphics graphics, String text, int x, int y, int anchor) {
		setTextStyle(graphics, STYLE_SELECTED);
		drawString(graphics, text, x, y, anchor);
	}

	private static void drawItemText(Graphics graphics, int textId, int x, int y, int anchor) {
		drawItemString(graphics, getString(textId), x, y, anchor);
	}

	private static void drawItemString(Graphics graphics, String text, int x, int y, int anchor) {
		setTextStyle(graphics, STYLE_DIM);
		drawString(graphics, text, x, y, anchor);
	}

	private static void drawStyledText(Graphics graphics, String text, int style, int x, int y, int anchor) {
		setTextStyle(graphics, style);
		drawSubstring(graphics, text, 0, 0, x, y, anchor);
	}

	/**
	 * A negative id gives an empty label.
	 */
	private static void drawSoftKeys(Graphics graphics, int rightTextId, int leftTextId) {
		drawSoftKeyLabels(graphics, rightTextId >= 0 ? getString(rightTextId) : "", leftTextId >= 0 ? getString(leftTextId) : "");
	}

	/**
	 * The right text is anchored BOTTOM|RIGHT (40) and the left text BOTTOM|LEFT (36) at the
	 * bottom edge.
	 */
	private static void drawSoftKeyLabels(Graphics graphics, String rightText, String leftText) {
		int leftX = softKeyMargin;
		int rightX = screenWidth - softKeyMargin;
		short bottom = screenHeight;
		setTextStyle(graphics, STYLE_NORMAL);
		drawString(graphics, rightText, rightX, bottom, 40);
		drawString(graphics, leftText, leftX, bottom, 36);
	}

	/**
	 * Draws one page of messageText, messageLines lines from messageScroll. Once the scroll has
	 * passed the last line nothing is drawn and the dialog is marked as no longer shown, which
	 * runLoop turns into a return to gameplay.
	 */
	private static void drawMessage(Graphics graphics) {
		short x = messageX;
		FontRenderer.setTextColorRgb(graphics, 0);
		graphics.fillRect(0, messageBoxTop, screenWidth, screenHeight);
		FontRenderer.setTextColorRgb(graphics, colorHighlight);
		graphics.drawLine(0, messageBoxTop, screenWidth, messageBoxTop);
		setTextStyle(graphics, STYLE_NORMAL);
		if (drawWrappedText(graphics, messageText, 0, messageScroll, x, messageTextY, messageLines * lineHeight, lineHeight, ALIGN_LEFT, messageTextY) == 0) {
			messageScroll = 0;
			Actor.dialogShown = false;
			return;
		}
		if (messageScroll + messageLines < messageLineCount) {
			// "more text" arrow
			int arrowX = x + messageWidth - arrowWidth;
			int arrowY = messageTextY + messageLines * lineHeight;
			FontRenderer.setTextColorRgb(graphics, colorText);
			graphics.drawLine(arrowX, arrowY, arrowX + arrowWidth, arrowY);
			graphics.drawLine(arrowX, arrowY, arrowX + arrowWidth / 2, arrowY + arrowHeight);
			graphics.drawLine(arrowX + arrowWidth, arrowY, arrowX + arrowWidth / 2, arrowY + arrowHeight);
		}
	}

	/**
	 * Each frame latches input, handles the key, runs the current screen's logic (timers, loading
	 * steps, gameplay update, scrolling), repaints and waits out the frame. The loop ends when the
	 * screen is 300 or an exception escapes the screen logic, and then the game exits.
	 */
	private static void runLoop() {
		boolean exit = false;
		long lag = 0L;
		while (!exit) {
			long start = System.currentTimeMillis();
			updateInputState();
			if (currentKey != 0) {
				handleKey(currentKey);
			}
			frameTime = System.currentTimeMillis();
			try {
				switch (screen) {
					case 0:
						// The splash ends by reading settings, then goes to the language picker
						// when askLanguage is "1" or to the logo screen.
						if (frameTime >= splashEndTime) {
							loadSettings();
							if (BMIDlet.askLanguage.compareTo("1") == 0) {
								setScreen(180);
							} else {
								setScreen(10);
							}
						}
						break;
					case 10:
						if (frameTime >= splashEndTime) {
							// Without a saved language the picker opens with index 0; otherwise
							// the saved strings load and the sound prompt follows, since
							// loadLanguage's own goBack does nothing on this screen.
							if (language == -1) {
								language = 0;
								setScreen(180);
							} else {
								loadLanguage(language);
								setScreen(40);
							}
						}
						break;
					case 50:
						if (frameTime >= splashEndTime) {
							setScreen(60);
						}
						repaint();
						break;
					case 60:
					case 120:
					case 121:
					case 130:
					case 131:
						repaint();
						break;
					case 150:
						textY += scrollSpeed;
						repaint();
						break;
					case 200:
						loadStep();
						// Loading ends when the percentage equals 100, after 50 frames.
						if (loadProgress == 100) {
							frameToggle = true;
							Actor.playing = true;
							setScreen(230);
							break;
						}
						repaint();
						break;
					case 230:
						// A dialog opened during gameplay switches to the dialog screen; this
						// frame's update still runs.
						if (Actor.dialogOpen) {
							setScreen(250);
						}
						Actor.update(currentKey, currentKeyTime);
						repaint();
						break;
					case 250:
						// drawMessage clears dialogShown after the last page; the dialog is then
						// closed and gameplay resumes.
						if (!Actor.dialogShown) {
							Actor.closeDialog();
							setScreen(230);
						}
						repaint();
						break;
					case 300:
						exit = true;
						break;
					default:
						break;
				}
			} catch (Exception e) {
				break;
			}
			// The latched key is used for one frame only.
			currentKey = 0;
			currentKeyTime = 0L;
			lag = waitFrame(start, lag);
		}
		shutdown();
	}

	/**
	 * Yields until the frame has lasted frameDelay minus the previous overrun and returns the new
	 * overrun. With frameDelay 100, a 130 ms frame waits nothing and returns 30, so the next frame
	 * aims at 70 ms.
	 */
	private static long waitFrame(long start, long lag) {
		long elapsed;
		while ((elapsed = System.currentTimeMillis() - start) < frameDelay - lag) {
			Thread.yield();
		}
		return elapsed - frameDelay;
	}

	/**
	 * serviceRepaints blocks until pending repaints are serviced, so drawing finishes before the
	 * loop changes state again.
	 */
	public static void repaint() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Reads one language block of /txt, where each string is a short length followed by its bytes
	 * and language n starts after n * TEXT_COUNT strings (202 for language 2). Offsets are set to
	 * -1 first; a read failure leaves the table partial, but the language is still stored and
	 * saved and goBack still runs.
	 */
	public static void loadLanguage(byte lang) {
		for (int i = 0; i <= TEXT_COUNT; i++) {
			textOffsets[i] = -1;
		}
		try {
			DataInputStream stream = openDataStream("/txt");
			for (int i = lang * TEXT_COUNT; i > 0; i--) {
				stream.skip(stream.readShort());
			}
			short offset = 0;
			byte[] buffer = new byte[1024];
			textData = new byte[0];
			for (int i = 0; i < TEXT_COUNT; i++) {
				short length = stream.readShort();
				stream.readFully(buffer, 0, length);
				// The text array grows by each string, copying what it already holds.
				byte[] grown = new byte[textData.length + length];
				System.arraycopy(textData, 0, grown, 0, textData.length);
				System.arraycopy(buffer, 0, grown, textData.length, length);
				textData = grown;
				textOffsets[i] = offset;
				offset += length;
			}
			textOffsets[TEXT_COUNT] = offset;
			stream.close();
		} catch (Exception e) {}
		language = lang;
		saveSettings();
		goBack();
	}

	/**
	 * Decodes one string from textData. Ids 29 and 32 reuse texts 3 and 6, so two pause menu items
	 * show the same words as two main menu items.
	 */
	public static String getString(int id) {
		switch (id) {
			case 29:
				id = 3;
				break;
			case 32:
				id = 6;
				break;
			default:
				break;
		}
		char[] chars = new char[textOffsets[id + 1] - textOffsets[id]];
		int pos = textOffsets[id];
		int i = 0;
		while (pos < textOffsets[id + 1]) {
			// characters are stored shifted down by 32, with the upper range moved past 126
			short c = (short) ((textData[pos] & 0xff) + 32);
			if (c > 126) {
				c += 33;
			}
			chars[i] = (char) c;
			pos++;
			i++;
		}
		return new String(chars);
	}

	/**
	 * Encoded bytes, equal to the number of characters.
	 */
	public static int getStringLength(int id) {
		return textOffsets[id + 1] - textOffsets[id];
	}

	/**
	 * Decodes only the first character, which prepareScroll and drawScroll check for the '*' and
	 * '!' markers.
	 */
	public static char getFirstChar(int id) {
		short c = (short) ((textData[textOffsets[id]] & 0xff) + 32);
		if (c > 126) {
			c += 33;
		}
		return (char) c;
	}

	/**
	 * Frees the player only while sound is on; with sound off loaded players are kept.
	 */
	public static void unloadSound(int id) {
		if (soundEnabled) {
			sounds[id] = null;
			System.gc();
		}
	}

	/**
	 * Loads /s<id>.ott once, so id 3 opens /s3.ott; if that fails, a SoundPlayer built from 440
	 * and 1000 takes the slot and 1 is returned. With sound off nothing happens and 0 is returned.
	 */
	public static int loadSound(byte id) {
		if (soundEnabled && sounds[id] == null) {
			String name = new StringBuffer("/s").append(id).append(".ott").toString();
			try {
				InputStream stream = resourceClass.getResourceAsStream(name);
				byte[] data = readAll(stream);
				stream.close();
				sounds[id] = new SoundPlayer(data, 1);
			} catch (Exception e) {
				sounds[id] = new SoundPlayer(440, 1000L);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Loads on demand and remembers the id so stopSound can stop it later.
	 */
	public static void playSound(byte id) {
		if (soundEnabled) {
			if (sounds[id] == null) {
				loadSound(id);
			}
			sounds[id].play(1);
			currentSound = id;
		}
	}

	public static void stopSound() {
		if (soundEnabled && currentSound != -1) {
			sounds[currentSound].stopAll();
			currentSound = -1;
		}
	}

	/**
	 * Deletes the settings store; the level reset to 11 happens only if the delete succeeds, and
	 * the sound, hints and language in memory stay as they are until the next save.
	 */
	public static void resetProgress() {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
			unlockedLevel = 11;
			currentLevel = unlockedLevel;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads record 1 as [sound, language, unlocked level, hints]; a missing store or record falls
	 * back to the defaults, with language -1 so the picker is shown.
	 */
	public static void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			soundEnabled = record[0] == 1;
			language = record[1];
			unlockedLevel = record[2];
			if (unlockedLevel > lastLevel) {
				unlockedLevel = (byte) lastLevel;
			}
			hintsEnabled = record[3] == 1;
		} catch (Exception e) {
			soundEnabled = true;
			hintsEnabled = true;
			language = -1;
			unlockedLevel = 11;
		}
	}

	/**
	 * Writes the same four-byte layout that loadSettings reads.
	 */
	public static void saveSettings() {
		byte[] data = new byte[4];
		data[0] = (byte) (soundEnabled ? 1 : 0);
		data[1] = language;
		data[2] = unlockedLevel;
		data[3] = (byte) (hintsEnabled ? 1 : 0);
		writeRecord(data, 4, recordStoreName);
	}

	/**
	 * addRecord gives id 1 only on an empty store; on a store that already has records the id is
	 * higher, which triggers the rebuild below.
	 */
	private static void writeRecord(byte[] data, int length, String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			int recordId = store.addRecord(data, 0, length);
			store.closeRecordStore();
			if (recordId != 1) {
				// the settings must live in record 1, so start the store over
				RecordStore.deleteRecordStore(name);
				RecordStore fresh = RecordStore.openRecordStore(name, true);
				fresh.addRecord(data, 0, length);
				fresh.closeRecordStore();
			}
		} catch (Exception e) {}
	}

	/**
	 * Draws a non-negative value digit by digit from image 6, digitSpacing pixels apart: 305 gives
	 * 3 digits and divisor 100, drawn as 3, 0, 5. A negative value, such as the -1 that loadLevel
	 * uses for a gadget that is not given, draws only the glyph at digit0X.
	 */
	public static void drawNumber(Graphics graphics, short value, short x, short y) {
		if (value < 0) {
			drawRegion(6, digit0X, digit1Y, digitWidth, digitHeight, 0, 0, graphics, x, y, false);
			return;
		}
		int digits = 1;
		short divisor = 1;
		for (short rest = value; rest >= 10; rest /= 10) {
			digits++;
			divisor *= 10;
		}
		short srcX = 0;
		short remaining = value;
		for (short i = 0; i < digits; i++) {
			byte digit = (byte) (remaining / divisor);
			remaining %= divisor;
			divisor /= 10;
			switch (digit) {
				case 0:
					srcX = digit0X;
					break;
				case 1:
					srcX = digit1X;
					break;
				case 2:
					srcX = digit2X;
					break;
				case 3:
					srcX = digit3X;
					break;
				case 4:
					srcX = digit4X;
					break;
				case 5:
					srcX = digit5X;
					break;
				case 6:
					srcX = digit6X;
					break;
				case 7:
					srcX = digit7X;
					break;
				case 8:
					srcX = digit8X;
					break;
				case 9:
					srcX = digit9X;
					break;
				default:
					break;
			}
			drawRegion(6, srcX, digit1Y, digitWidth, digitHeight, 0, 0, graphics, x + i * digitSpacing, y, false);
		}
	}

	private static void drawMap(Graphics graphics, int top, int left) {
		scrollTileCache(top + shakeY, left + shakeX);
		drawTileCache(graphics);
	}

	/**
	 * Redraws every cache cell for a view whose top-left world pixel is (left, top): cell (row,
	 * col) gets map tile (top / tileSize + row, left / tileSize + col), and the sub-tile
	 * remainders become the cache offsets, so left 47 starts at column 4 with offset 7.
	 */
	private static void fillTileCache(int top, int left) {
		int firstCol = left / tileSize;
		int firstRow = top / tileSize;
		for (int row = 0; row < cacheRows; row++) {
			for (int col = 0; col < cacheCols; col++) {
				byte tile = Actor.tileType(row + firstRow, col + firstCol);
				drawTile(Actor.mapTheme, tile, tileCacheGraphics, col * tileSize, row * tileSize);
			}
		}
		cacheOffsetX = left % tileSize;
		cacheOffsetY = top % tileSize;
		cachedX = left;
		cachedY = top;
	}

	/** Draws the wrapping tile cache in four parts. */
	private static void drawTileCache(Graphics graphics) {
		// The cache is drawn from the offset to its right and bottom edges, then the wrapped
		// strips from its start after them. Because the cache is at least a tile larger than the
		// view, a wrapped strip never needs more than offset - tileSize pixels; a negative width
		// draws nothing and the view clip trims the rest.
		int firstWidth = cacheWidth - cacheOffsetX;
		int firstHeight = cacheHeight - cacheOffsetY;
		int wrapWidth = cacheOffsetX - tileSize;
		int wrapHeight = cacheOffsetY - tileSize;
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		graphics.clipRect(viewX, viewY, firstWidth, firstHeight);
		graphics.drawImage(tileCache, viewX - cacheOffsetX, viewY - cacheOffsetY, 20);
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		graphics.clipRect(viewX + firstWidth, viewY, wrapWidth, firstHeight);
		graphics.drawImage(tileCache, viewX + firstWidth, viewY - cacheOffsetY, 20);
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		graphics.clipRect(viewX, viewY + firstHeight, firstWidth, wrapHeight);
		graphics.drawImage(tileCache, viewX - cacheOffsetX, viewY + firstHeight, 20);
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		graphics.clipRect(viewX + firstWidth, viewY + firstHeight, wrapWidth, wrapHeight);
		graphics.drawImage(tileCache, viewX + firstWidth, viewY + firstHeight, 20);
		graphics.setClip(viewX, viewY, viewWidth, viewHeight);
		// Actors are drawn after the map with the view clip still set.
		drawActors(graphics);
	}

	/** Moves the cache origin and redraws only the newly exposed row and column. */
	private static void scrollTileCache(int top, int left) {
		if (top == cachedY && left == cachedX) {
			return;
		}
		// A move of more than one tile on either axis rebuilds the whole cache.
		if (cachedX != left && Math.abs(left - cachedX) > tileSize) {
			fillTileCache(top, left);
			return;
		}
		if (cachedY != top && Math.abs(top - cachedY) > tileSize) {
			fillTileCache(top, left);
			return;
		}
		// Offsets advance by the move and wrap; adding the cache size first keeps the remainder
		// positive: offset 3, move -5, width 180 gives 178.
		cacheOffsetX += left - cachedX + cacheWidth;
		cacheOffsetX %= cacheWidth;
		cacheOffsetY += top - cachedY + cacheHeight;
		cacheOffsetY %= cacheHeight;
		// Tile boundaries crossed by this move, at most one per axis for moves of up to a tile.
		int colDelta = left / tileSize - cachedX / tileSize;
		int rowDelta = top / tileSize - cachedY / tileSize;
		cachedX = left;
		cachedY = top;
		int startCol = cacheOffsetX / tileSize;
		int startRow = cacheOffsetY / tileSize;
		// Ring slot just before the first visible one, which holds the view's last column or row.
		int prevCol = (startCol - 1 + cacheCols) % cacheCols;
		int prevRow = (startRow - 1 + cacheRows) % cacheRows;
		int newRow = -1;
		int newCol = -1;
		// The key (rowDelta + 1) * 4 + colDelta gives one case per combination: -1, 0, 1 when
		// moving up, 3, 4, 5 with no row change and 7, 8, 9 when moving down. Moving left or up
		// redraws the new first slot, moving right or down the slot before it; -2 or -1 means
		// nothing to draw on that axis.
		switch ((rowDelta + 1) * 4 + colDelta) {
			case -1:
				newCol = startCol;
				newRow = startRow;
				break;
			case 0:
				newCol = -2;
				newRow = startRow;
				break;
			case 1:
				newCol = prevCol;
				newRow = startRow;
				break;
			case 3:
				newCol = startCol;
				break;
			case 5:
				newCol = prevCol;
				break;
			case 7:
				newCol = startCol;
				newRow = prevRow;
				break;
			case 8:
				newCol = -2;
				newRow = prevRow;
				break;
			case 9:
				newCol = prevCol;
				newRow = prevRow;
				break;
			default:
				break;
		}
		if (newCol >= 0) {
			// The slot's map column is its ring distance from startCol: with 18 columns, startCol
			// 3 and newCol 2 it is 17 columns right of the view's first.
			int mapCol = cachedX / tileSize + (startCol <= newCol ? newCol - startCol : newCol + cacheCols - startCol);
			for (int i = 0; i < cacheRows; i++) {
				// Rows are written in ring order from startRow, so cell i holds map row cachedY /
				// tileSize + i.
				drawTile(Actor.mapTheme, Actor.tileType(cachedY / tileSize + i, mapCol), tileCacheGraphics, newCol * tileSize, (i + startRow) % cacheRows * tileSize);
			}
		}
		if (newRow >= 0) {
			int mapRow = cachedY / tileSize + (startRow <= newRow ? newRow - startRow : newRow + cacheRows - startRow);
			for (int i = 0; i < cacheCols; i++) {
				drawTile(Actor.mapTheme, Actor.tileType(mapRow, cachedX / tileSize + i), tileCacheGraphics, (i + startCol) % cacheCols * tileSize, newRow * tileSize);
			}
		}
	}

	/**
	 * Draws enemies in range from last to first, then projectiles, the grapple rope, a white flash
	 * over the view for certain player animations while a charge is active, and last the player so
	 * it is on top. Each enemy has its own guard, while the projectiles share one, so a failure
	 * there stops the remaining projectiles.
	 */
	private static void drawActors(Graphics graphics) {
		for (int i = Actor.enemies.length - 1; i >= 0; i--) {
			try {
				Actor actor = Actor.enemies[i];
				if (actor != null && isInRange(actor.x, actor.y)) {
					drawActor(graphics, actor);
				}
			} catch (Exception e) {}
		}
		graphics.setClip(0, 0, screenWidth, viewHeight);
		int index = 0;
		try {
			for (; index < Actor.projectiles.length; index++) {
				if (Actor.projectiles[index] != null) {
					drawActor(graphics, Actor.projectiles[index]);
				}
			}
		} catch (Exception e) {}
		// Both rope ends shift 1 pixel right, or 2 pixels left when facing left (256 and -512 in
		// fixed point); the player end starts Actor.standingRows tiles above the player.
		int ropeOffset = 256;
		if (Actor.player.facingLeft) {
			ropeOffset = -512;
		}
		if (Actor.isGrappling()) {
			FontRenderer.setTextColorRgb(graphics, 0);
			drawWorldLine(graphics, Actor.player.x + ropeOffset, Actor.player.y - Actor.standingRows * tileSizeFixed, Actor.grappleX + ropeOffset, Actor.grappleY);
		}
		if ((Actor.player.anim == 123 || Actor.player.anim == 125) && Actor.chargeActive) {
			FontRenderer.setTextColorRgb(graphics, COLOR_WHITE);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, viewY, screenWidth, viewHeight);
		}
		try {
			drawActor(graphics, Actor.player);
		} catch (Exception e) {}
		graphics.setClip(0, 0, screenWidth, viewHeight);
	}

	/**
	 * Converts both ends to screen pixels; the far end is kept from rising above the top of the
	 * view.
	 */
	public static void drawWorldLine(Graphics graphics, int fromX, int fromY, int toX, int toY) {
		int x1 = toScreenX(fromX);
		int y1 = toScreenY(fromY);
		int x2 = toScreenX(toX);
		int y2;
		if ((y2 = toScreenY(toY)) < viewY) {
			y2 = viewY;
		}
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fixed point to screen pixel: x 12800 with cameraX 30, viewX 4 and no shake gives 50 - 30 + 4
	 * = 24.
	 */
	public static int toScreenX(int x) {
		return x / FIXED_ONE - cameraX + viewX + shakeX;
	}

	public static int toScreenY(int y) {
		return y / FIXED_ONE - cameraY + viewY + shakeY;
	}

	/**
	 * Tests against the full screen size measured from the camera corner, widened by margin pixels
	 * on each side.
	 */
	public static boolean isOnScreen(int x, int y, int margin) {
		if (x / FIXED_ONE > cameraX - margin && y / FIXED_ONE > cameraY - margin && x / FIXED_ONE < cameraX + screenWidth + margin && y / FIXED_ONE < cameraY + screenHeight + margin) {
			return true;
		}
		return false;
	}

	/**
	 * Horizontally within visibleRange of cameraCenterX and vertically between cameraY and one
	 * screen height below it, all bounds exclusive.
	 */
	public static boolean isInRange(int x, int y) {
		return x / FIXED_ONE > cameraCenterX - visibleRange && y / FIXED_ONE > cameraY && x / FIXED_ONE < cameraCenterX + visibleRange && y / FIXED_ONE < cameraY + screenHeight;
	}

	/**
	 * Actors with anim -1 are not drawn. The overlay sprite is drawn at the actor position plus
	 * drawX and drawY after Actor.updateDrawOffset, with its own tick counter and facing.
	 */
	private static void drawActor(Graphics graphics, Actor actor) {
		if (actor.anim == -1) {
			return;
		}
		drawSprite(actor.anim, actor.ticks, graphics, (short) toScreenX(actor.x), (short) toScreenY(actor.y), actor.facingLeft);
		actor.frame = lastFrame;
		if (actor.overlay != 0) {
			Actor.updateDrawOffset(actor);
			drawSprite(actor.overlay, actor.overlayTicks, graphics, (short) toScreenX(actor.x + actor.drawX), (short) toScreenY(actor.y + actor.drawY), actor.wasFacingLeft);
		}
	}

	/**
	 * Closes any open stream and reopens /m from its start, so dataPosition returns to 0 and later
	 * seeks skip forward from there.
	 */
	public static void openDataFile(byte file) throws Exception {
		if (dataStream != null) {
			dataStream.close();
			dataStream = null;
		}
		if (dataStream == null) {
			dataStream = openDataStream("/m");
		} else {
			dataStream.reset();
		}
		dataPosition = 0;
		openFile = file;
	}

	/**
	 * Parses one level section until its end: tag 2 sets the player start, 3 places an actor, 4
	 * reads the map and 5 adds a marker, while any other tag byte is skipped on its own. A read
	 * error ends loading without a report.
	 */
	public static void loadLevel(byte section) {
		try {
			seekSection(section);
			while (true) {
				if (dataPosition >= sectionEnd) {
					return;
				}
				switch (readByte()) {
					case 2:
						// Tile coordinates become fixed point at the tile's horizontal centre and
						// bottom pixel row: tile (3, 5) gives x 3 * 2560 + 1280 = 8960 and y 5 *
						// 2560 + 2559 = 15359.
						Actor.player.x = readShort() * tileSizeFixed + tileSizeFixed / 2;
						Actor.player.y = readShort() * tileSizeFixed + (tileSizeFixed - 1);
						Actor.respawnX = Actor.player.x;
						Actor.respawnY = Actor.player.y;
						Actor.checkpointX = Actor.respawnX;
						Actor.checkpointY = Actor.respawnY;
						Actor.player.facingLeft = readBoolean();
						Actor.startBatarangs = readByte();
						Actor.startCharges = readByte();
						Actor.chargeCount = Actor.startCharges;
						Actor.batarangCount = Actor.startBatarangs;
						// A count of -1 means that gadget is not given; when both are given the
						// batarang (1) is selected because it is checked last.
						if (Actor.chargeCount != -1) {
							Actor.gadget = 2;
						}
						if (Actor.batarangCount != -1) {
							Actor.gadget = 1;
						}
						if (readByte() == 1) {
							Actor.grappleUnlocked = true;
						} else {
							Actor.grappleUnlocked = false;
						}
						if (readByte() == 1) {
							Actor.glideEnabled = true;
							continue;
						}
						Actor.glideEnabled = false;
						continue;
					case 3: {
						byte kind;
						Actor actor;
						// Kind 10 goes into the doors pool and every other kind into the enemies
						// pool.
						switch (kind = readByte()) {
							case 10:
								actor = Actor.allocate(Actor.doors);
								break;
							default:
								actor = Actor.allocate(Actor.enemies);
								break;
						}
						// Kind 8 sits on the tile's left edge, the others on its centre; type 2
						// moves a further half tile right.
						if (kind == 8) {
							actor.x = readShort() * tileSizeFixed;
						} else {
							actor.x = readShort() * tileSizeFixed + tileSizeFixed / 2;
						}
						actor.y = readShort() * tileSizeFixed + (tileSizeFixed - 1);
						actor.idleState = readByte();
						actor.spawnState = actor.idleState;
						actor.type = readByte();
						if (actor.type == 2) {
							actor.x += tileSizeFixed / 2;
						}
						// Patrol limits in tiles relative to the start; zero leaves that bound
						// unset, and for kind 10 rightBound keeps the raw tile count instead.
						int left = readByte() * tileSizeFixed;
						int right = readByte() * tileSizeFixed;
						if (left != 0) {
							actor.leftBound = actor.x - left;
						}
						if (kind == 10) {
							actor.rightBound = right / tileSizeFixed;
						} else if (right != 0) {
							actor.rightBound = actor.x + right;
						}
						actor.facingLeft = readBoolean();
						actor.vulnerable = readBoolean();
						actor.frozen = readBoolean();
						continue;
					}
					case 4: {
						Actor.mapTheme = readByte();
						Actor.columns = readShort();
						Actor.rows = readShort();
						short count = readShort();
						int pos = 0;
						// run-length coded: a value with the two top bits set repeats the previous tile
						for (int i = 0; i < count; i++) {
							int repeat = 0;
							byte value;
							if (((value = readByte()) & 0xc0) == 192) {
								// The count is the low six bits of the negated byte: 0xFD (-3)
								// repeats the previous tile 3 times, while 0xC0 gives 0 and is
								// stored as a tile value.
								repeat = value * -1 & 0x3f;
							}
							if (repeat > 0) {
								// Step back onto the last tile written, copy it repeat times
								// forward, then move past the copies; count counts input bytes,
								// not tiles.
								pos--;
								int source = pos;
								for (int k = 0; k < repeat; k++) {
									pos++;
									Actor.tiles[pos] = Actor.tiles[source];
								}
								pos++;
							} else {
								Actor.tiles[pos] = value;
								pos++;
							}
						}
						continue;
					}
					case 5: {
						short column = readShort();
						Actor.addMarker(readShort(), column, readByte());
						continue;
					}
					default:
						continue;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Fills both arrays from section 6, ints in order; their lengths decide how much is read.
	 */
	public static void loadTable(int[] first, int[] second) {
		try {
			seekSection((byte) 6);
			for (int i = 0; i < first.length; i++) {
				first[i] = readInt();
			}
			for (int i = 0; i < second.length; i++) {
				second[i] = readInt();
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Scales a value given in tenths of a tile to pixels: with 10-pixel tiles the result equals
	 * the input, with 16-pixel tiles 5 gives 8.
	 */
	public static short scaleToTile(short value) {
		return (short) (tileSize * value / 10);
	}

	/**
	 * Marks every type slot as not loaded (-1) and drops the transition and state tables, so the
	 * next loadAnimations starts over.
	 */
	public static void clearAnimations() {
		if (Actor.typeInfo != null) {
			for (int i = 0; i < Actor.typeInfo.length; i++) {
				Actor.typeInfo[i] = -1;
			}
		}
		animFrameCount = 0;
		animSequenceCount = 0;
		animFlagCount = 0;
		Actor.transitions = null;
		Actor.stateInfo = null;
	}

	/**
	 * Appends the animation sets of one section to the shared tables. The first call after
	 * clearAnimations reads the table sizes from section 22 and allocates the arrays. Meeting a
	 * set for a slot that is already loaded ends the whole section.
	 */
	public static void loadAnimations(byte section) {
		try {
			if (animFrameCount == 0) {
				Actor.typeInfo = new int[13];
				clearAnimations();
				seekSection((byte) 22);
				Actor.transitions = new int[readShort()];
				Actor.stateInfo = new int[readShort()];
				Actor.sensorMasks = new byte[readUnsignedByte() * 5 + readShort()];
			}
			seekSection(section);
			while (true) {
				if (dataPosition >= sectionEnd) {
					return;
				}
				switch (readByte()) {
					case 1: {
						byte slot = readByte();
						if (Actor.typeInfo[slot] != -1) {
							return;
						}
						switch (slot) {
							case 0:
							case 2:
							case 8:
								// Slots 0, 2 and 8 reuse slot 1's transitions and masks, and slot
								// 11 reuses slot 6's; only the low 22 bits are copied, so slot 1
								// or 6 must be loaded first.
								Actor.typeInfo[slot] = Actor.typeInfo[1] & 0x3fffff;
								break;
							case 11:
								Actor.typeInfo[slot] = Actor.typeInfo[6] & 0x3fffff;
								break;
							default: {
								// typeInfo packing: bits 0-11 first transition, bits 12-21 first
								// mask byte, bits 22-31 first sequence, added below.
								Actor.typeInfo[slot] = animFrameCount & 0xfff | (animFlagCount & 0x3ff) << 12;
								short groups = readShort();
								boolean playerSlot = slot == 1;
								// The player slot keeps five mask bytes per group, every other
								// slot one.
								int flagStride = playerSlot ? 5 : 1;
								if (playerSlot) {
									for (int i = 0; i < 5; i++) {
										Actor.sensorMasks[animFlagCount + i] = 0;
									}
								} else {
									Actor.sensorMasks[animFlagCount] = 0;
								}
								for (int i = 0; i < groups; i++) {
									byte frames = readByte();
									int side = i % 2;
									for (int k = 0; k < frames; k++) {
										byte part = readByte();
										short data = readShort();
										// Transition entry: bit 31 group parity, bits 23-30 frames
										// in the group, bits 16-22 part, bits 0-15 data.
										Actor.transitions[animFrameCount] = (side & 1) << 31 | (frames & 0xff) << 23
												| (part & 0x7f) << 16 | data & 0xffff;
										animFrameCount++;
										// Each part sets one mask bit of its group: part 3 sets
										// bit 3 of the first byte, part 9 sets bit 1 of the
										// second.
										if (part < 7) {
											Actor.sensorMasks[animFlagCount] |= 1 << part;
										} else {
											Actor.sensorMasks[animFlagCount + part / 8] |= 1 << part % 8;
										}
									}
									animFlagCount += flagStride;
								}
								break;
							}
						}
						short sequences = readShort();
						Actor.typeInfo[slot] |= (animSequenceCount & 0x3ff) << 22;
						for (int i = 0; i < sequences; i++) {
							short value = readShort();
							byte length = readByte();
							// Sequence entry: low 16 bits value, bits 16-23 length.
							Actor.stateInfo[animSequenceCount] = value & 0xffff | (length & 0xff) << 16;
							animSequenceCount++;
						}
						continue;
					}
					default:
						continue;
				}
			}
		} catch (Exception e) {
			return;
		}
	}

	/** Section ids hold the file number in the top two bits and the index in the rest. */
	private static void seekSection(byte id) throws Exception {
		byte file = (byte) (id >> 6);
		byte index = (byte) (id & 0x3f);
		// A file's offset table is read once: a count byte, then that many ints.
		if (sectionOffsets[file] == null) {
			openDataFile(file);
			byte count = readByte();
			sectionOffsets[file] = new int[count];
			for (int i = 0; i < count; i++) {
				sectionOffsets[file][i] = readInt();
			}
		}
		// The stream only reads forward, so a section behind the current position or in another
		// file reopens it first.
		if (openFile != file || sectionOffsets[file][index] < dataPosition) {
			openDataFile(file);
		}
		dataStream.skip(sectionOffsets[file][index] - dataPosition);
		dataPosition = sectionOffsets[file][index];
		// The next entry's offset ends the section, so the index must be below the table count
		// minus one.
		sectionEnd = sectionOffsets[file][index + 1];
	}

	/**
	 * Each read helper adds its size to dataPosition; any new read must do the same or later seeks
	 * land at the wrong offset.
	 */
	public static byte readByte() throws Exception {
		dataPosition++;
		return dataStream.readByte();
	}

	public static short readUnsignedByte() throws Exception {
		dataPosition++;
		return (short) dataStream.readUnsignedByte();
	}

	public static boolean readBoolean() throws Exception {
		dataPosition++;
		return dataStream.readBoolean();
	}

	public static short readShort() throws Exception {
		dataPosition += 2;
		return dataStream.readShort();
	}

	public static int readInt() throws Exception {
		dataPosition += 4;
		return dataStream.readInt();
	}

	/**
	 * Length-prefixed forms: a short count, then that many items.
	 */
	public static byte[] readBytes() throws Exception {
		byte[] data = new byte[readShort()];
		dataStream.read(data);
		dataPosition += data.length;
		return data;
	}

	public static short[] readShorts() throws Exception {
		short[] data = new short[readShort()];
		for (int i = 0; i < data.length; i++) {
			data[i] = dataStream.readShort();
		}
		dataPosition += data.length * 2;
		return data;
	}

	public static int[] readInts() throws Exception {
		int[] data = new int[readShort()];
		for (int i = 0; i < data.length; i++) {
			data[i] = dataStream.readInt();
		}
		dataPosition += data.length * 4;
		return data;
	}

	/**
	 * Reads a short length and up to that many bytes into target, counting only what read
	 * returned.
	 */
	public static void readByteArray(byte[] target) throws Exception {
		short length = readShort();
		int read = dataStream.read(target, 0, length);
		dataPosition += read;
	}

	public static void readShortArray(short[] target) throws Exception {
		short length = readShort();
		for (int i = 0; i < length; i++) {
			target[i] = dataStream.readShort();
		}
		dataPosition += length * 2;
	}

	/**
	 * Reads section 0: sprite count and frame-part count, then per part two packed ints (source x
	 * and y in bits 20-29, with bit 30 of the first choosing the alternate image), width, height
	 * and frame byte, then one packed int per sprite and the player's next-animation shorts. The
	 * part arrays get 15 spare entries, and Actor.nextBox starts at the loaded count.
	 */
	public static void loadSpriteTable() {
		try {
			seekSection((byte) 0);
			short spriteCount = readShort();
			short frames;
			Actor.nextBox = frames = readShort();
			int capacity = frames + 15;
			spriteTable = new int[spriteCount];
			Actor.boxOffsets = new int[capacity];
			Actor.boxSizes = new int[capacity];
			Actor.frameWidths = new byte[capacity];
			Actor.frameHeights = new byte[capacity];
			Actor.frameInfo = new byte[capacity];
			for (int i = 0; i < frames; i++) {
				Actor.boxOffsets[i] = readInt();
				Actor.boxSizes[i] = readInt();
				Actor.frameWidths[i] = readByte();
				Actor.frameHeights[i] = readByte();
				Actor.frameInfo[i] = readByte();
			}
			for (int i = 0; i < spriteCount; i++) {
				spriteTable[i] = readInt();
			}
			Actor.playerNextAnim = readShorts();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Chooses the frame of a sprite for a tick count and draws all its parts. A frame byte holds
	 * the duration in bits 0-4 and the extra part count in bits 5-7; a frame spans parts + 1
	 * entries and lasts duration + 1 ticks, so durations 2 and 3 show the first frame for ticks 0
	 * to 2 and the second for 3 to 6.
	 */
	public static final void drawSprite(int sprite, int frame, Graphics graphics, short x, short y, boolean flipped) {
		int entry = spriteTable[sprite];
		byte image = (byte) ((entry & 0xf000000) >>> 24);
		byte altImage = (byte) ((entry & 0xf0000000) >>> 28);
		int step = frame % ((entry & 0xff0000) >>> 16);
		int first = entry & 0xffff;
		int offset = 0;
		// For tick 4, time starts at 2, below 4, so offset moves past the first frame and time
		// becomes 2 + 1 + 3 = 6, ending the walk on the second frame.
		for (int time = Actor.frameInfo[first] & 0x1f; time < step; time++, time += Actor.frameInfo[first + offset] & 0x1f) {
			offset += (Actor.frameInfo[first + offset] >>> 5 & 7) + 1;
		}
		int start = first + offset;
		int parts = Actor.frameInfo[start] >>> 5 & 7;
		for (int i = 0; i <= parts; i++) {
			int index = start + i;
			int srcX = Actor.boxOffsets[index];
			int srcY = Actor.boxSizes[index];
			// Bit 30 of the source word picks the sprite's alternate image.
			boolean alternate = (Actor.boxOffsets[start + i] & 0x40000000) != 0;
			short offsetX = Actor.boxOffsetX(index);
			short offsetY = Actor.boxOffsetY(index);
			drawRegion(alternate ? altImage : image, srcX >>> 20 & 0x3ff, srcY >>> 20 & 0x3ff, Actor.frameWidths[index], Actor.frameHeights[index], offsetX, offsetY,
					graphics, x, y, flipped);
		}
		lastFrame = start;
	}

	/**
	 * Bits 16-23 of the sprite entry, the tick count drawSprite wraps on.
	 */
	public static int getAnimationLength(short sprite) {
		return (spriteTable[sprite] & 0xff0000) >>> 16;
	}

	/**
	 * Sets every slot back to -1, which drawWrappedText reads as the end of a text.
	 */
	public static void resetLines() {
		lineCount = 0;
		for (int i = 0; i < maxLines; i++) {
			lineStarts[i] = -1;
		}
	}

	/** Replaces every '#' in the text with the value. */
	public static String formatString(int id, int value) {
		String template = getString(id);
		String result = "";
		int start = 0;
		int hash = template.indexOf('#');
		// A template '# of #' with 3 gives '3 of 3'; a template without '#' comes back unchanged.
		for (; hash >= start; start = hash + 1, hash = template.indexOf('#', start)) {
			result = new StringBuffer(String.valueOf(result)).append(template.substring(start, hash)).append(String.valueOf(value)).toString();
		}
		return new StringBuffer(String.valueOf(result)).append(template.substring(start, template.length())).toString();
	}

	/**
	 * Value -1 means the text is used as is, otherwise each '#' is replaced. Wrapping restarts
	 * lineStarts from the beginning, replacing any earlier wrapping.
	 */
	public static void setMessage(int id, int width, int margin, boolean flag, int value) {
		String text;
		if (value == -1) {
			text = getString(id);
		} else {
			text = formatString(id, value);
		}
		setMessageText(text, width, margin, flag);
	}

	/**
	 * Wrap width is width minus margin on both sides; the line count is kept for drawMessage.
	 */
	public static void setMessageText(String text, int width, int margin, boolean flag) {
		messageWidth = (short) (width - margin * 2);
		messageText = text;
		resetLines();
		messageLineCount = wrapText(messageText, messageWidth, 0, STYLE_NORMAL);
	}

	/** Splits the text into lines at spaces, or at ';'; returns the number of lines. */
	public static int wrapText(String text, int maxWidth, int start, int style) {
		int lineStart = start;
		int lastSpace = -1;
		short firstLine = lineCount;
		int line = lineCount + 1;
		lineStarts[firstLine] = (short) start;
		for (; start < text.length(); start++) {
			char c;
			// Break candidates are spaces, ';' and the last character; once the text since
			// lineStart no longer fits, the new line begins after the previous space. For 'aa bb
			// cc' where only 'aa bb' fits, lines start at 0 and 6.
			if ((c = text.charAt(start)) == ' ' || c == ';' || start == text.length() - 1) {
				if (substringWidth(text, lineStart, start - lineStart) > maxWidth || c == ';') {
					// Stops one slot short of the end of lineStarts.
					if (line >= maxLines - 1) {
						break;
					}
					switch (c) {
						case ';':
							lineStart = start + 1;
							break;
						default:
							lineStart = lastSpace + 1;
							break;
					}
					lineStarts[line] = (short) lineStart;
					line++;
				}
				lastSpace = start;
			}
		}
		// lineCount skips one slot past the last line start; that slot stays -1 and ends this text
		// for drawWrappedText.
		lineCount = (short) (line + 1);
		// Number of lines added, 1 for a text that fits.
		return line - firstLine;
	}

	/**
	 * Draws up to height / rowHeight lines of one wrapped text, starting line lines into the block
	 * at firstLine, and returns the pixels used. A -1 start ends the text early, and a line's
	 * length stops before the separator that began the next one. Lines at or above minY -
	 * rowHeight are skipped but still counted, and 0 is returned when nothing is left.
	 */
	public static int drawWrappedText(Graphics graphics, String text, int firstLine, int line, int x, int y, int height, int rowHeight, int align, int minY) {
		if (firstLine + line >= maxLines) {
			return 0;
		}
		int anchor = 20;
		// Height 24 with 12-pixel rows allows lines line and line + 1.
		int lastLine = line + height / rowHeight - 1;
		int drawn = 0;
		switch (align) {
			case 1:
				anchor = 24;
				break;
			case 2:
				anchor = 17;
				break;
			default:
				break;
		}
		short begin;
		for (; line <= lastLine && (begin = lineStarts[firstLine + line]) != -1; line++) {
			short next;
			int length;
			if ((next = lineStarts[firstLine + line + 1]) != -1) {
				length = next - begin - 1;
			} else {
				length = text.length() - begin;
			}
			if (y > minY - rowHeight && length != 0) {
				drawSubstring(graphics, text, begin, length, x, y, anchor);
			}
			drawn += rowHeight;
			y += rowHeight;
		}
		return drawn;
	}

	/**
	 * Resets openFile so the next seekSection reopens the stream; a failing close is ignored.
	 */
	public static void closeDataFile() {
		openFile = -1;
		try {
			dataStream.close();
		} catch (Exception e) {}
		dataStream = null;
		System.gc();
	}

	public static int substringWidth(String text, int offset, int length) {
		return font.substringWidth(text, offset, length);
	}

	/**
	 * Always selects the shared font first, then the color for the style.
	 */
	public static void setTextStyle(Graphics graphics, int style) {
		graphics.setFont(font);
		switch (style) {
			case STYLE_NORMAL:
				FontRenderer.setTextColorRgb(graphics, colorText);
				return;
			case STYLE_DIM:
				FontRenderer.setTextColorRgb(graphics, colorDim);
				break;
			case STYLE_TITLE:
				FontRenderer.setTextColorRgb(graphics, colorText);
				return;
			case STYLE_SELECTED:
				FontRenderer.setTextColorRgb(graphics, colorHighlight);
				return;
			default:
				break;
		}
	}

	public static void drawString(Graphics graphics, String text, int x, int y, int anchor) {
		FontRenderer.drawText(graphics, text, x, y, anchor);
	}

	public static void drawSubstring(Graphics graphics, String text, int offset, int length, int x, int y, int anchor) {
		FontRenderer.drawSubstring(graphics, text, offset, length, x, y, anchor);
	}

	/**
	 * Draws the loading bar: its frame only when progress is 0, then a fill proportional to
	 * loadProgress and tick marks every progressBarStep pixels. On a 176-pixel screen the bar is
	 * 148 wide, and 50% fills (148 - 2) * 50 / 100 = 73 pixels.
	 */
	public static void drawProgressBar(Graphics graphics) {
		int width = screenWidth - progressBarX * 2;
		if (loadProgress == 0) {
			FontRenderer.setTextColorRgb(graphics, colorDim);
			graphics.fillRect(progressBarX, screenHeight - progressBarBottom, width, progressBarHeight);
			FontRenderer.setTextColorRgb(graphics, colorHighlight);
			graphics.drawRect(progressBarX, screenHeight - progressBarBottom, width, progressBarHeight);
		}
		FontRenderer.setTextColorRgb(graphics, colorText);
		graphics.fillRect(progressBarX + progressBarPadding, screenHeight - progressBarBottom + progressBarPadding, (width - progressBarPadding) * loadProgress / 100, progressBarHeight - progressBarPadding * 2 + 1);
		FontRenderer.setTextColorRgb(graphics, colorHighlight);
		int right = screenWidth - progressBarX;
		for (int x = progressBarX + progressBarStep; x <= right; x += progressBarStep) {
			graphics.drawLine(x, screenHeight - progressBarBottom, x, screenHeight - progressBarBottom + progressBarHeight);
		}
	}

	/**
	 * Draws the header image centred at logoY and restores the full-screen clip.
	 */
	public static void drawHeader(Graphics graphics) {
		drawImage(11, graphics, centerX, logoY, 17);
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Redraws the top strip every frame (health bar, alert bar and alert icon) and the bottom
	 * gadget bar only on a full redraw or when hudDirty, then advances the HUD blink states for
	 * the next frame.
	 */
	public static void drawHud(Graphics graphics) {
		short barTop = (short) (screenHeight - bottomBarHeight);
		short slotsX = (short) (centerX - 62);
		graphics.setClip(0, 0, screenWidth, viewY);
		clearScreen(graphics, 0);
		// The bar empties from the left: health 75 with width 48 leaves 12 pixels missing, so the
		// fill starts 13 pixels right of healthBarX and is 35 wide.
		int missing = (100 - Actor.player.health) * healthBarWidth / 100;
		FontRenderer.setTextColorRgb(graphics, colorHealth);
		if (!healthBlink) {
			graphics.fillRect(healthBarX + missing + 1, healthBarY + 1, healthBarWidth - missing - 1, healthBarHeight - 1);
		}
		drawRegion(6, barFrameSrcX, barFrameTopSrcY, barFrameWidth, barFrameHeight, 0, 0, graphics, healthBarX, healthBarY, false);
		drawRegion(6, barFrameBottomSrcX, barFrameBottomSrcY, barFrameWidth, barFrameHeight, 0, 0, graphics, healthBarX, healthBarY + healthBarHeight, false);
		FontRenderer.setTextColorRgb(graphics, colorAlertHigh);
		graphics.drawLine(healthBarX, healthBarY, healthBarX, healthBarY + healthBarHeight);
		graphics.drawLine(healthBarX + healthBarWidth, healthBarY, healthBarX + healthBarWidth, healthBarY + healthBarHeight);
		int alertWidth;
		// Each half of the alert range spans the whole bar, in the low color up to half and the
		// high color above. With maxAlert 100, level 75 fills (75 - 50) * 48 / 50 = 24 pixels in
		// the high color.
		if (Actor.alertLevel <= Actor.maxAlert / 2) {
			FontRenderer.setTextColorRgb(graphics, colorAlertLow);
			alertWidth = Actor.alertLevel * alertBarWidth / (Actor.maxAlert / 2);
			alertBlinkCounter = 0;
			drawRegion(6, alertIconSrcX, alertIconSrcY, alertIconWidth, alertIconHeight, 0, 0, graphics, centerX, alertIconY, false);
		} else {
			FontRenderer.setTextColorRgb(graphics, colorAlertHigh);
			alertWidth = (Actor.alertLevel - Actor.maxAlert / 2) * alertBarWidth / (Actor.maxAlert / 2);
			drawRegion(6, alertIconSrcX + alertIconWidth + 1, alertIconSrcY, alertIconWidth, alertIconHeight, 0, 0, graphics, centerX, alertIconY, false);
			alertBlinkCounter++;
		}
		// In the upper half alertBlinkCounter counts up to 7 and restarts at 0, giving the
		// repeating pattern that drives alertFlash.
		if ((Actor.alertLevel <= Actor.maxAlert / 2 || alertBlinkCounter > 3) && alertBlinkCounter > 6) {
			alertBlinkCounter = 0;
		}
		if (!alertFlash) {
			graphics.fillRect(screenWidth - alertBarRight, alertBarY, alertWidth, alertBarHeight);
		} else {
			drawRegion(6, alertIconSrcX, alertIconSrcY, alertIconWidth, alertIconHeight, 0, 0, graphics, centerX, alertIconY, false);
		}
		// Nearly full from 90 * (maxAlert / 100), with integer division.
		if (Actor.alertLevel >= 90 * (Actor.maxAlert / 100)) {
			alertNearlyFull = true;
		} else {
			alertNearlyFull = false;
		}
		drawRegion(6, barFrameSrcX, barFrameTopSrcY, barFrameWidth, barFrameHeight, 0, 0, graphics, screenWidth - alertBarRight, alertBarY, false);
		drawRegion(6, barFrameBottomSrcX, barFrameBottomSrcY, barFrameWidth, barFrameHeight, 0, 0, graphics, screenWidth - alertBarRight, alertBarY + alertBarHeight, false);
		FontRenderer.setTextColorRgb(graphics, colorAlertHigh);
		graphics.drawLine(screenWidth - alertBarRight, alertBarY, screenWidth - alertBarRight, alertBarY + alertBarHeight);
		graphics.drawLine(screenWidth - alertBarRight + alertBarWidth, alertBarY, screenWidth - alertBarRight + alertBarWidth, alertBarY + alertBarHeight);
		if (fullRedraw || hudDirty) {
			graphics.setClip(0, viewY + viewHeight, screenWidth, screenHeight);
			clearScreen(graphics, 0);
			FontRenderer.setTextColorRgb(graphics, 0);
			graphics.fillRect(0, barTop + 1, screenWidth, 15);
			drawRegion(6, slotSrcX, slotSrcY, slotWidth, slotHeight, 0, 0, graphics, slotsX, barTop, false);
			graphics.fillRect(slotsX + slotInnerX, barTop + slotInnerY, slotInnerWidth, slotInnerHeight);
			// A selected icon uses its first image region, and blinking swaps it to the
			// neighbouring region; an unselected icon does the reverse.
			if (Actor.gadget != 1 && weapon1Blink || Actor.gadget == 1 && !weapon1Blink) {
				drawRegion(6, icon1SrcX, icon1SrcY, icon1Width, icon1Height, 0, 0, graphics, centerX - icon1OffsetX, barTop + icon1OffsetY, false);
			} else {
				drawRegion(6, (short) (icon1SrcX + icon1Width), icon1SrcY, icon1Width, icon1Height, 0, 0, graphics, centerX - icon1OffsetX, barTop + icon1OffsetY, false);
			}
			drawRegion(6, slotSrcX, slotSrcY, slotWidth, slotHeight, 0, 0, graphics, slotsX + slotWidth, barTop, false);
			graphics.fillRect(slotsX + slotWidth + slotInnerX, barTop + slotInnerY, slotInnerWidth, slotInnerHeight);
			if (Actor.gadget != 2 && weapon2Blink || Actor.gadget == 2 && !weapon2Blink) {
				drawRegion(6, icon2SrcX, icon2SrcY, icon2Width, icon2Height, 0, 0, graphics, centerX - icon2OffsetX, barTop + icon2OffsetY, false);
			} else {
				drawRegion(6, (short) (icon2SrcX + icon2Width), icon2SrcY, icon2Width, icon2Height, 0, 0, graphics, centerX - icon2OffsetX, barTop + icon2OffsetY, false);
			}
			drawRegion(6, slotSrcX, slotSrcY, slotWidth, slotHeight, 0, 0, graphics, slotsX + 2 * slotWidth, barTop, false);
			graphics.fillRect(slotsX + 2 * slotWidth + slotInnerX, barTop + slotInnerY, slotInnerWidth, slotInnerHeight);
			// The third and fourth slots follow highlightedWeapon and frameToggle instead; the
			// fourth shows its active image only while gliding is enabled.
			if (Actor.gadget == 3 && (highlightedWeapon == -1 || highlightedWeapon == 4) || highlightedWeapon == 3 && frameToggle) {
				drawRegion(6, icon3SrcX, icon3SrcY, icon3Width, icon3Height, 0, 0, graphics, centerX + icon3OffsetX, barTop + icon3OffsetY, false);
			} else {
				drawRegion(6, (short) (icon3SrcX + icon3Width), icon3SrcY, icon3Width, icon3Height, 0, 0, graphics, centerX + icon3OffsetX, barTop + icon3OffsetY, false);
			}
			drawRegion(6, slotSrcX, slotSrcY, slotWidth, slotHeight, 0, 0, graphics, slotsX + 3 * slotWidth, barTop, false);
			graphics.fillRect(slotsX + 3 * slotWidth + slotInnerX, barTop + slotInnerY, slotInnerWidth, slotInnerHeight);
			if (Actor.gadget != 4 && (highlightedWeapon != 4 || !frameToggle) || !Actor.glideEnabled) {
				drawRegion(6, icon4SrcX, icon4SrcY, icon4Width, icon4Height, 0, 0, graphics, centerX + icon4OffsetX, barTop + icon4OffsetY, false);
			} else {
				drawRegion(6, icon4ActiveSrcX, icon4ActiveSrcY, icon4Width, icon4Height, 0, 0, graphics, centerX + icon4OffsetX, barTop + icon4OffsetY, false);
			}
			FontRenderer.setTextColorRgb(graphics, COLOR_WHITE);
			// Charge and batarang counts; -1 shows the single placeholder glyph.
			drawNumber(graphics, Actor.chargeCount, (short) (centerX - ammo2OffsetX), (short) (barTop + ammo2OffsetY));
			drawNumber(graphics, Actor.batarangCount, (short) (centerX - ammo1OffsetX), (short) (barTop + ammo1OffsetY));
			hudDirty = false;
		}
		// frameToggle flips every frame while a weapon is highlighted, which makes it blink.
		if (highlightedWeapon != -1) {
			frameToggle = !frameToggle;
		} else {
			frameToggle = false;
		}
		if (alertNearlyFull && alertBlinkCounter > 3) {
			alertFlash = true;
		} else {
			alertFlash = false;
		}
		// The chosen blink element toggles every frame and the bottom bar is marked for redrawing.
		switch (blinkTarget) {
			case 0:
				healthBlink = !healthBlink;
				hudDirty = true;
				break;
			case 1:
				weapon1Blink = !weapon1Blink;
				hudDirty = true;
				break;
			case 2:
				weapon2Blink = !weapon2Blink;
				hudDirty = true;
				break;
			default:
				break;
		}
		// Once the blink time is over, every blink is cleared and the end time is pushed 100
		// seconds ahead, so this reset runs once rather than every frame.
		if (blinkEndTime <= frameTime) {
			blinkTarget = -1;
			healthBlink = false;
			weapon1Blink = false;
			weapon2Blink = false;
			blinkEndTime = frameTime + 100000L;
		}
	}

	/**
	 * Sets the fixed layout: tile size, menu spacing, bar heights and the source rectangles of the
	 * HUD pieces in image 6. It runs from the static block, before layoutScreen derives the
	 * screen-relative values from these.
	 */
	public static boolean initLayout() {
		tileSize = 10;
		tileSizeFixed = (short) (tileSize * FIXED_ONE);
		visibleRange = 120;
		topMenuY = 25;
		logoY = 1;
		menuY = 35;
		titleGap = 2;
		confirmY = 50;
		titleHeight = 14;
		menuItemSpacing = 12;
		topBarHeight = 10;
		bottomBarHeight = 20;
		viewMarginX = 4;
		lastLevel = 14;
		pauseMenuLast = 32;
		hudSpacing = 50;
		slotSrcX = 0;
		slotSrcY = 0;
		slotWidth = 31;
		slotHeight = 18;
		icon1SrcX = 51;
		icon1SrcY = 0;
		icon1Width = 14;
		icon1Height = 13;
		icon1OffsetX = 54;
		icon1OffsetY = 3;
		icon2SrcX = 79;
		icon2SrcY = 0;
		icon2Width = 16;
		icon2Height = 13;
		icon2OffsetX = 25;
		icon2OffsetY = 3;
		icon3SrcX = 31;
		icon3SrcY = 0;
		icon3Width = 10;
		icon3Height = 13;
		icon3OffsetX = 11;
		icon4OffsetY = 3;
		icon4Width = 17;
		icon4Height = 12;
		icon4OffsetX = 38;
		icon3OffsetY = 3;
		ammo1OffsetX = 38;
		ammo1OffsetY = 3;
		ammo2OffsetX = 8;
		ammo2OffsetY = 3;
		digitWidth = 3;
		digitHeight = 5;
		digitSpacing = 4;
		digit1X = 31;
		digit2X = 34;
		digit3X = 38;
		digit4X = 42;
		digit5X = 46;
		digit6X = 50;
		digit7X = 54;
		digit8X = 58;
		digit9X = 62;
		digit0X = 65;
		digit1Y = 13;
		healthBarX = 2;
		healthBarY = 4;
		healthBarWidth = 48;
		healthBarHeight = 4;
		alertBarRight = 50;
		alertBarY = 4;
		alertBarWidth = 48;
		alertBarHeight = 4;
		alertIconSrcX = 21;
		alertIconSrcY = 4;
		alertIconWidth = 3;
		alertIconHeight = 10;
		alertIconSpacing = 50;
		alertIconY = 0;
		colorBackground = 10646296;
		barFrameSrcX = 68;
		barFrameTopSrcY = 13;
		barFrameBottomSrcX = 68;
		barFrameBottomSrcY = 17;
		barFrameWidth = 48;
		barFrameHeight = 1;
		splashLogoY = 10;
		splashTitleY = 1;
		return true;
	}

	/**
	 * Loads the menu images 14, 11 (the header) and 6 (the HUD pieces, also used by drawNumber).
	 */
	public static boolean initResources() {
		loadImage(14);
		loadImage(11);
		loadImage(6);
		System.gc();
		return true;
	}

	/**
	 * Frees the level images, all actor pools, sounds 1 to 4 and 7 to 10 and the animation tables,
	 * leaving the menu images and sound 0 loaded.
	 */
	public static void releaseResources() {
		releaseImage(2);
		releaseImage(1);
		releaseImage(0);
		releaseImage(4);
		releaseImage(3);
		releaseImage(5);
		releaseImage(12);
		Actor.clear(Actor.enemies);
		Actor.clear(Actor.doors);
		Actor.clear(Actor.projectiles);
		unloadSound(1);
		unloadSound(2);
		unloadSound(3);
		unloadSound(4);
		unloadSound(7);
		unloadSound(9);
		unloadSound(10);
		unloadSound(8);
		clearAnimations();
		System.gc();
	}

	/** Performs one step of level loading; loadProgress reaches 100 when done. */
	public static boolean loadStep() {
		// Each frame adds 2, and only the even percentages listed below do work, so loading takes
		// 50 frames. The order matters: resources are freed first, images load before the level
		// data at 18, the data stream closes at 88 after every section is read, and the camera is
		// placed at 96 once map and player exist.
		loadProgress += 2;
		System.gc();
		switch (loadProgress) {
			case 2:
				stopSound();
				// The header and title images are dropped too, to make room for the level.
				releaseResources();
				releaseImage(11);
				releaseImage(14);
				break;
			case 4:
				loadImage(3);
				break;
			case 6:
				// Level images: 3 for every level, then 4 or 12, 0 or 1, and for some levels 13 or
				// 9.
				switch (currentLevel) {
					case 11:
					case 14:
						loadImage(4);
						break;
					default:
						loadImage(12);
						break;
				}
				break;
			case 8:
				switch (currentLevel) {
					case 12:
					case 13:
						loadImage(1);
						break;
					default:
						loadImage(0);
						break;
				}
				break;
			case 10:
				switch (currentLevel) {
					case 12:
					case 14:
						loadImage(13);
						break;
					case 13:
						loadImage(9);
						break;
					default:
						break;
				}
				break;
			case 14:
				loadImage(7);
				// Markers and the player are reset before loadLevel adds this level's markers and
				// start position.
				Actor.clearMarkers();
				Actor.resetPlayer();
				break;
			case 18:
				// Level section is currentLevel - 10, so level 11 reads section 1.
				loadLevel((byte) (currentLevel - 11 + 1));
				break;
			case 70:
				loadImage(5);
				break;
			case 80:
				// Sections 7 and 13 for every level, then the level's own sections.
				loadAnimations((byte) 7);
				loadAnimations((byte) 13);
				switch (currentLevel) {
					case 11:
						loadAnimations((byte) 15);
						break;
					case 12:
						loadAnimations((byte) 16);
						break;
					case 13:
						loadAnimations((byte) 16);
						break;
					case 14:
						loadAnimations((byte) 14);
						loadAnimations((byte) 16);
						break;
					default:
						break;
				}
				break;
			case 88:
				closeDataFile();
				break;
			case 92:
				// Level music is sound currentLevel - 10, the same one startLevelMusic plays.
				loadSound((byte) (currentLevel - 11 + 1));
				Actor.playing = true;
				break;
			case 94:
				loadSound((byte) 7);
				loadSound((byte) 9);
				loadSound((byte) 10);
				loadSound((byte) 8);
				break;
			case 96:
				resetCamera();
				break;
			case 98:
				switch (currentLevel) {
					case 11:
						// Levels 11 and 14 reset the switch counters that checkLevelComplete
						// tests.
						Actor.hintPending = true;
						Actor.lastSwitch = 0;
						Actor.switchesActivated = 0;
						break;
					case 14:
						Actor.hintPending = true;
						Actor.switchesActivated = 0;
						break;
					default:
						break;
				}
				loadImage(2);
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Opens the named resource through resourceClass.
	 */
	public static InputStream openResourceStream(String name, int type) {
		return resourceClass.getResourceAsStream(name);
	}

	/**
	 * Wraps the resource in a DataInputStream, returning null if creating it throws.
	 */
	public static DataInputStream openDataStream(String name) {
		try {
			return new DataInputStream(resourceClass.getResourceAsStream(name));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads /i<id>.png once, so id 6 opens /i6.png; a failure leaves the slot null.
	 */
	public static void loadImage(int id) {
		try {
			if (images[id] == null) {
				String name = new StringBuffer("/i").append(id).append(".png").toString();
				System.gc();
				images[id] = Image.createImage(name);
			}
		} catch (Exception e) {}
	}

	public static void releaseImage(int id) {
		images[id] = null;
		System.gc();
	}

	/**
	 * Draws the width by height region at (srcX, srcY) of an image so that the point (offsetX,
	 * offsetY) inside it lands on (x, y), by clipping to the target rectangle and drawing the
	 * whole image shifted, then restoring the caller's clip. When flipped, the rectangle is
	 * mirrored around x and the image goes through the extended graphics with a nonzero transform.
	 * Errors, such as an unloaded image, are swallowed.
	 */
	public static void drawRegion(int imageId, int srcX, int srcY, int width, int height, int offsetX, int offsetY, Graphics graphics, int x, int y,
			boolean flipped) {
		try {
			int transform = 0;
			Image image = images[imageId];
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			short originX = (short) (srcX + offsetX);
			short originY = (short) (srcY + offsetY);
			short left = (short) (x - originX);
			short top = (short) (y - originY);
			short imageY = top;
			short imageX;
			if (flipped) {
				transform = 8192;
				left = (short) (x - (srcX + (width - offsetX)));
				imageX = (short) (x - (short) (image.getWidth() - originX));
			} else {
				imageX = left;
			}
			graphics.clipRect(left + srcX, top + srcY, width, height);
			TransformGraphics extended = GraphicsFactory.wrap(graphics);
			extended.drawTransformedRegion(image, imageX, imageY, 20, transform);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		} catch (Exception e) {
			return;
		}
	}

	/** Draws one tile from a tileset laid out 7 tiles wide. */
	public static void drawTile(int imageId, short tile, Graphics graphics, int x, int y) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		Image image = images[imageId];
		// Tile 9 is column 2, row 1 of the tileset, so its source is (20, 10) with 10-pixel tiles;
		// the whole image is drawn shifted under a one-tile clip.
		short srcX = (short) (tile % 7 * tileSize);
		short srcY = (short) (tile / 7 * tileSize);
		short drawX = (short) (x - srcX);
		short drawY = (short) (y - srcY);
		graphics.setClip(x, y, tileSize, tileSize);
		try {
			graphics.drawImage(image, drawX, drawY, 20);
		} catch (Exception e) {}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Skips unloaded images; anchor uses the MIDP Graphics anchor bits.
	 */
	public static void drawImage(int id, Graphics graphics, int x, int y, int anchor) {
		try {
			if (images[id] != null) {
				graphics.drawImage(images[id], x, y, anchor);
			}
		} catch (Exception e) {}
	}

	/**
	 * Reads the stream to its end into one array, growing it by each chunk of up to 1024 bytes.
	 */
	public static byte[] readAll(InputStream stream) throws IOException {
		byte[] buffer = new byte[1024];
		byte[] data = new byte[0];
		int read;
		while ((read = stream.read(buffer)) > 0) {
			byte[] grown = new byte[data.length + read];
			System.arraycopy(data, 0, grown, 0, data.length);
			System.arraycopy(buffer, 0, grown, data.length, read);
			data = grown;
		}
		return data;
	}
}
