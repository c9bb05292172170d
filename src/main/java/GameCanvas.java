/*
 * Runs the whole game screen as a state machine driven by the static byte state. paint advances
 * tick, asks the draw routine for the current state (intro, menus, help, about, music, car detail,
 * stage select, shop, tuning or race) to queue draw commands with Renderer, then sorts the queue
 * by priority and draws it. keyPressed switches on the same state to move cursors, buy cars and
 * upgrades, and call setState, which resets the shared cursors and starts or stops music around
 * the paused state. Static fields hold money, owned cars, upgrade levels and unlocked stages,
 * which the shop and tuning screens read and write. animFrame is shared by all screens as an
 * animation counter, page number or cursor, so each screen relies on setState zeroing it on entry.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The constructor registers the one live canvas in instance, and most of the game state is static,
 * so screens and key handling all read and write the same fields.
 */
public final class GameCanvas extends Canvas {
    /**
     * Written only when an unlocked stage is confirmed on the stage screen. It is copied from
     * selectedIndex before setState zeroes that cursor.
     */
    public static byte selectedStage = 0;

    /**
     * drawAbout draws one entry per line, 20 px apart from y 25, so the seven entries end at y
     * 145.
     */
    private static final String[] aboutText = {
            "\u042D\u0442\u043E \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435 \u0432\u044B\u0434\u0430\u043D\u043D\u044B\u0445 \u0440\u0443\u043A\u0430\u0445 \u0441\u0435\u0442\u0438",
            "\u042D\u043B\u0435\u043A\u0442\u0440\u043E\u043D\u043D\u0430\u044F \u043F\u043E\u0447\u0442\u0430:", "service@", "games.example ",
            "\u0421\u0435\u0440\u0432\u0438\u0441\u043D\u0430\u044F \u0441\u043B\u0443\u0436\u0431\u0430 :", "12345678900", "\u5f00\u53d1\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4" };

    /**
     * drawHelp pages this six entries at a time. With 20 entries there are (20 - 1) / 6 + 1 = 4
     * pages, and the last page, starting at entry 18, holds two lines. Empty strings give blank
     * lines that still use a slot.
     */
    public static final String[] helpText = { "\u041e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u0438\u0433\u0440\u044b",
            "\u0414\u0438\u043a\u0438\u0435 \u0433\u043e\u043d\u043a\u0438",
            "- \u0441\u0442\u0440\u0438\u0442 \u0443\u0440\u0430\u0433\u0430\u043d\u0430", "",
            "\u6309\u952e\u8bf4\u660e", "\u041c\u0435\u043d\u044e",
            "\u0421\u0442\u0440\u0435\u043b\u043a\u0438 \u0434\u043b\u044f \u0432\u044b\u0431\u043e\u0440\u0430",
            "5-\u043d\u0438\u0442\u0440\u043e",
            "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435",
            "\u041f\u0440\u0430\u0432\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0430 \u0434\u043b\u044f \u043e\u0442\u043c\u0435\u043d\u044b",
            "",
            "\u0413\u043e\u043d\u043e\u0447\u043d\u044b\u0445 \u0430\u0432\u0442\u043e\u043c\u043e\u043c\u043e\u0431\u0438\u043b\u0435\u0439",
            "\u0412\u043b\u0435\u0432\u043e 4 \u0432\u043f\u0440\u0430\u0432\u043e 6",
            "\u041b\u0435\u0432\u0430\u044f \u0438 \u043f\u0440\u0430\u0432\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u0441\u043e \u0441\u0442\u0440\u0435\u043b\u043a\u0430\u043c\u0438",
            "\u5de6\u8f6c\u53f3\u8f6c", "\u0432\u043f\u0435\u0440\u0451\u0434 2 \u0442\u043e\u0440\u043c\u043e\u0437 8",
            "\u0412\u0432\u0435\u0440\u0445 \u0438 \u0432\u043d\u0438\u0437 \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u0441\u043e \u0441\u0442\u0440\u0435\u043b\u043a\u0430\u043c\u0438",
            "\u0423\u0441\u043a\u043e\u0440\u0435\u043d\u0438\u0435 \u0438 \u0437\u0430\u043c\u0435\u0434\u043b\u0435\u043d\u0438\u0435",
            "5-\u043d\u0438\u0442\u0440\u043e", "\u0410\u0437\u043e\u0442" };

    /**
     * Raw negative key codes, compared directly with keyPressed's keyCode. The number keys are
     * matched with the KEY_NUM constants that Canvas already defines.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;

    /**
     * KEY_CLEAR closes the help and about screens, as do both soft keys and fire.
     */
    public static final int KEY_CLEAR = -11;
    public static final int KEY_BACK = -8;

    // ///////////////////////////////////////////
    // Constants
    // ///////////////////////////////////////////

    public static final int screenWidth = 240, screenHeight = 320;

    /**
     * drawHelp adds these to every text position it queues, so changing them moves the whole help
     * page.
     */
    public static int scrollX = 0, scrollY = 0;

    byte[] levelData;

    byte[][][] tileMap;

    String[][][] textPages;

    boolean stateFlag;

    boolean screenFlag;

    /**
     * paint sets defaultFont on the Graphics at the start of every frame, before any state draws.
     */
    protected static final Font
            smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * The intro's blinking prompt passes entries 6 and 5 to enqueueOutlinedText. No other entry is
     * read in this file.
     */
    protected static final int[] palette = { 0x3A2206, 0xB2A98D, 0x481000, 0xE6D980, 0x481000, 0xFFF6B7, 0x191919, 0x7F7F7F };
    /**
     * paint and keyPressed both switch on these values, so every new screen needs a case in each.
     * The values must stay distinct because they are used as switch labels. STATE_INTRO is the
     * starting state.
     */
    protected static final byte STATE_INTRO = -1,
            STATE_EMPTY = 0,
            STATE_LOADING = 1,
            STATE_MAIN_MENU = 2,
            STATE_OPTIONS_MENU = 3,
            STATE_MUSIC_MENU = 4,
            STATE_HELP = 5,
            STATE_ABOUT = 6,
            STATE_GAME = 7,
            STATE_PAUSE = 8,
            STATE_PAUSED = 9,
            STATE_CAR_DETAIL = 10,
            STATE_MUSIC_PROMPT = 11,
            STATE_START_MENU = 12,
            STATE_STAGE_SELECT = 13,
            STATE_SHOP = 14,

            STATE_TUNING = 15,
            STATE_ERROR = 16;
    /**
     * setState copies state into previousState on every change. This is how help, about and the
     * music menu return to the screen that opened them. Returning with setState(previousState)
     * then stores the screen being left.
     */
    static byte state = STATE_INTRO, previousState = STATE_INTRO;
    byte fadeLevel;
    /**
     * animFrame means something different on each screen: the entry and exit counter on the three
     * scrolling menus, the intro timeline, loading progress, the help page, and the cursor on
     * STATE_PAUSE. selectedIndex is the row on menus and the stage on stage select. selectedCar is
     * the car-detail cursor, shopCar is the car in the shop and tuning screens, and tuneOption and
     * tuneValue are the tuning option and the level being chosen.
     */
    static int animFrame = 0, selectedIndex = 0, selectedCar = 0, shopCar = 0, tuneOption = 0, tuneValue = 0;
    /**
     * True while browsing the four tuning options, false while choosing a level for one of them.
     * Both the draw code and the key handling of the tuning screen branch on it.
     */
    static boolean viewMode = true;
    /**
     * Set by the start menu to 0, 1 or 2. On car detail, mode 2 goes straight to loading after a
     * car is confirmed, and the other modes go to stage select.
     */
    static byte gameMode = 0;
    /**
     * paint increments this once per frame. Blinking uses tick % 6 < 2 (two of every six frames)
     * or tick % 2, and typeMessage and drawScrollText step their text on it.
     */
    public static int tick = 0;

    public static int elapsedTicks = 0;
    byte comboCount;
    boolean messageShown = false;
    /**
     * While true, keyPressed in STATE_GAME returns at once. Neither the engine nor the pause and
     * options soft keys then see the key.
     */
    public static boolean inputLocked = false;
    /**
     * Created in the constructor. In STATE_GAME it is updated and rendered once per paint. It gets
     * key presses during the race, every key release, and loading progress through setState.
     */
    RaceGame gameEngine;
    /**
     * Set in the constructor, so it refers to the most recently built canvas.
     */
    static GameCanvas instance;

    /**
     * One entry per car, indexed like carPrice and carSprites. Cars 0 and 1 start owned. A shop
     * purchase sets the entry to true, and car detail lets only owned cars be confirmed.
     */
    static boolean carOwned[] = { true, true, false, false, false, false };

    /**
     * Paid in the shop when money is at least the price. drawNumber shows prices with six digits,
     * so 999999 fills the field exactly.
     */
    static int[] carPrice = { 0, 200000, 300000, 500000, 700000, 999999 };
    /**
     * Five stages, and only stage 0 is open at start. On stage select a locked stage shows its
     * locked image and the lock glyph, and fire does nothing.
     */
    static boolean[] stageUnlocked = { true, false, false, false, false };
    static int[] scoreThresholds = { 0, 80000, 120000, 160000, 200000, 250000, 300000, 500000 };
    static int lastSong = -1;
    /**
     * Prices for tuning option 0, the colour level, indexed by tuneValue. tuneMaxLevels[0] is 6,
     * so tuneValue runs 0 to 5, which matches the six entries.
     */
    static int[] engineCosts = { 10000, 10000, 10000, 10000, 10000, 10000 };
    /**
     * The leading zeros make 00000 an octal literal, but its value is still zero. In every table
     * that starts this way, level 0 costs nothing.
     */
    static int[] suspensionCosts = { 00000, 40000 };
    static int[] gearboxCosts = { 00000, 40000 };
    static int[] armorCosts = { 00000, 1000, 2000, 4000, 8000, 20000 };
    /**
     * Prices for tuning option 1, which writes upgrade column 4. Three entries match
     * tuneMaxLevels[1] of 3.
     */
    static int[] tireCosts = { 00000, 50000, 100000 };
    /**
     * Prices for tuning option 2, which writes upgrade column 5.
     */
    static int[] bodyCosts = { 00000, 10000, 20000 };
    static int[] exhaustCosts = { 00000, 10000, 20000 };
    /**
     * Prices for tuning option 3, which writes upgrade column 7.
     */
    static int[] nitroCosts = { 00000, 10000, 20000 };
    /**
     * Base values of the four stats drawn on the detail, shop and tuning screens. Each bar is 9 +
     * ((stat - car 0's stat) / divisor) * 9 px, with divisors 50, 50, 220 and -7. For car 2,
     * column 0 gives (200 - 140) / 50 = 1, so 18 px. Column 3 gives (48 - 58) / -7, which Java
     * division truncates to 1, also 18 px.
     */
    static int[][] carStats = { { 140, 280, 1120, 58 }, { 170, 300, 1230, 53 }, { 200, 320, 1400, 48 }, { 230, 340, 1600, 43 }, { 260, 380, 1977, 38 }, { 300, 450, 2007, 33 }, { 300, 450, 2007, 33 },

    };

    /**
     * For each car, column 0 is the colour level written by option 0 and used in the tint
     * index, car × 10 + level, for example 23 for car 2 at level 3. Columns 4, 5 and 7 are written
     * by options 1 to 3. Column 1 equal to 1 enables drawCarIcon, and column 6 is read only as a
     * stat bonus.
     */
    static int[][] upgradeLevels = {
            { 0, 0, 0, 0, 0, 0, 0, 0 },
            { 1, 0, 0, 0, 0, 0, 0, 0 },
            { 2, 0, 0, 0, 0, 0, 0, 0 },
            { 3, 0, 0, 0, 0, 0, 0, 0 },
            { 4, 0, 0, 0, 0, 0, 0, 0 },
            { 5, 0, 0, 0, 0, 0, 0, 0 } };
    /**
     * The player starts with 100000. The shop and tuning screens spend it only after checking it
     * covers the price, and the screens draw it with six digits.
     */
    static int money = 100000, wreckBonus = 0, crashPenalty = 0, distance = 0, timeLeft = 0;
    static int[] lapLimits = { 4, 4, 4, 4, 4, 4, 2, 2 };

    // ///////////////////////////////////////////
    // Variables
    // ///////////////////////////////////////////
    static byte chosenCar = 0, wantedLevel = 0;
    /**
     * Set by fire or the left soft key on the three scrolling menus, which switches their draw
     * routine into its exit animation. setState clears it.
     */
    static boolean selectPressed = false;
    byte menuDirection = 0;

    /**
     * textIndex is the next character for typeMessage. textX and textY are the top-left of its
     * grid, which showMessage sets to 52, 112.
     */
    public static short textIndex = 0, textX, textY;

    public static String message;
    /**
     * While true, paint calls typeMessage after the state's own drawing. typeMessage clears it
     * once the whole message has appeared.
     */
    public static boolean messageActive = false;

    /**
     * Each row is x, y, width and height of one glyph in its image, passed as the frame to
     * drawSprite. The values are bytes, so a coordinate above 127 cannot be stored.
     */
    public static byte[][] numberFrames = { { 0, 0, 8, 11 }, { 9, 0, 7, 11 }, { 16, 0, 8, 11 }, { 24, 0, 8, 11 }, { 32, 0, 8, 11 },
            { 40, 0, 8, 11 }, { 48, 0, 8, 11 }, { 56, 0, 8, 11 }, { 64, 0, 8, 11 }, { 72, 0, 8, 11 }, { 80, 0, 8, 11 } };

    public static byte[][] letterFrames = { { 0, 0, 8, 11 }, { 9, 0, 7, 11 }, { 16, 0, 8, 11 }, { 24, 0, 8, 11 }, { 32, 0, 8, 11 },
            { 40, 0, 8, 11 }, { 48, 0, 8, 11 }, { 56, 0, 8, 11 }, { 64, 0, 8, 11 }, { 72, 0, 8, 11 }, { 80, 0, 11, 11 }, { 92, 2, 4, 9 }, { 97, 6, 4, 5 } };

    public static byte[][] smallLetterFrames = { { 0, 0, 10, 8 }, { 12, 0, 10, 8 }, { 24, 0, 10, 8 }, { 36, 0, 10, 8 }, { 48, 0, 10, 8 },
            { 60, 0, 10, 8 }, { 72, 0, 10, 8 }, { 84, 0, 10, 8 }, { 96, 0, 10, 8 }, { 108, 0, 10, 8 } };

    public static byte[][] iconFrames = { { 0, 0, 16, 11 }, { 16, 0, 16, 11 }, { 32, 0, 16, 11 }, { 48, 0, 16, 11 }, { 64, 0, 16, 11 },
            { 0, 11, 16, 11 }, { 16, 11, 16, 11 }, { 32, 11, 16, 11 }, { 48, 11, 16, 11 }, { 64, 11, 16, 11 } };

    public static byte[][] wideFrames = { { 0, 0, 10, 17 }, { 12, 0, 10, 17 }, { 24, 0, 10, 17 }, { 36, 0, 10, 17 }, { 47, 0, 12, 17 },
            { 60, 0, 10, 17 }, { 72, 0, 10, 17 }, { 84, 0, 10, 17 }, { 96, 0, 10, 17 }, { 108, 0, 10, 17 } };

    public static byte[][] symbolFrames = { { 0, 0, 8, 11 }, { 8, 0, 8, 11 }, { 16, 0, 8, 11 }, { 24, 0, 8, 11 }, { 32, 0, 8, 11 },
            { 40, 0, 8, 11 }, { 48, 0, 8, 11 }, { 56, 0, 8, 11 }, { 64, 0, 8, 11 }, { 72, 0, 8, 11 }, { 80, 0, 12, 11 } };

    static byte[][] bigDigitFrames = { { 120, 0, 15, 21 }, { 0, 0, 15, 21 }, { 15, 0, 15, 21 }, { 30, 0, 15, 21 }, { 45, 0, 15, 21 },
            { 60, 0, 15, 21 }, { 75, 0, 15, 21 }, { 90, 0, 15, 21 }, { 105, 0, 15, 21 }, { 120, 0, 15, 21 } };

    /**
     * Every drawNumber call in this file uses these 5 px wide digits. With spacing 1, each digit
     * sits 6 px left of the one after it.
     */
    static byte[][] digitFrames = { { 0, 0, 5, 8 }, { 5, 0, 5, 8 }, { 10, 0, 5, 8 }, { 15, 0, 5, 8 }, { 20, 0, 5, 8 }, { 25, 0, 5, 8 },
            { 30, 0, 5, 8 }, { 35, 0, 5, 8 }, { 40, 0, 5, 8 }, { 45, 0, 5, 8 } };
    // ///////////////////////////////////////////
    // Variables
    // ///////////////////////////////////////////

    private int panelTimer = 0;
    /**
     * Scroll position used by the five-argument drawScrollText. Moving the stage-select cursor
     * resets it to 0.
     */
    static int scrollIndex = 0;

    /**
     * Per car: x, y, width and height in the car images 20 and 21. drawCarIcon centres a model on
     * the car with 50 - width / 2. For car 1 that is 50 - 75 / 2 = 13.
     */
    private byte[][] carSprites = { { 0, 62, 74, 43 }, { 0, 127, 75, 43 }, { 92, 44, 80, 62 }, { 0, 0, 81, 47 }, { 81, 0, 91, 44 },
            { 83, 106, 89, 66 } };
    /**
     * Car name strips stacked 11 px apart in image 19, one row per car.
     */
    private byte[][] carNameFrames = { { 0, 0, 47, 11 }, { 0, 11, 47, 11 }, { 0, 22, 47, 11 }, { 0, 33, 47, 11 }, { 0, 44, 47, 11 },
            { 0, 55, 47, 11 } };

    /**
     * Number of levels per tuning option. tuneValue wraps within 0 to max - 1, and the level bar
     * image is max * 9 px wide, so 27 px for options 1 to 3. tuneOption never leaves 0 to 3, so
     * only the first four entries are read.
     */
    byte[] tuneMaxLevels = { 6, 3, 3, 3, 3, 3, 3, 3 };

    /**
     * Set on every paint of the tuning screen and read by keyPressed when buying. A purchase
     * therefore uses the price from the last frame drawn. The price is 0 when the chosen level is
     * already installed.
     */
    int selectedPrice = 0;

    // Each part: sprite index, x, y, flipped x, mirror flag
    public static short[][] carSpriteParts = { { 7, 52, -40, 0, 0, 29, 0, 0, 51, 0, 26, 41, -10, 13, 0, 25, 47, -17, 5, 0, 28, 74,
            -24, 1, 0 }, { 0, 31, -54, 24, 0, 1, 55, -52, 0, 0, 2, 61, -28, 13, 0, 6, 0, -2, 46, 0 },
            { 17, 6, -8, 61, 0, 12, 59, -43, 0, 0 }, { 12, 65, -41, 0, 0 }, { 8, 1, -17, 1, 0, 31, 0, 0, 0, 0 },
            { 32, 0, 0, 6, 0, 24, 34, -13, 3, 0, 9, 0, -17, 10, 0 },
            { 10, 0, -17, 29, 0, 30, 44, -8, 3, 0, 22, 31, -15, 7, 0 },
            { 11, 0, -16, 24, 0, 27, 46, -6, 1, 0, 23, 34, -16, 6, 0 }, { 3, 6, -35, 6, 0 }, { 3, 1, -35, 12, 0 },
            { 4, 1, -33, 20, 0 }, { 5, 0, -31, 23, 0 }, { 19, 22, -18, 22, 0, 13, 1, -18, 1, 0 },
            { 21, 18, -18, 22, 0, 14, 0, -17, 7, 0 }, { 18, 17, -18, 22, 0, 15, 0, -17, 18, 0 },
            { 20, 17, -17, 23, 0, 16, 0, -17, 16, 0 }, { 13, 3, -19, 3, 0 }, { 14, 0, -19, 13, 0 }, { 15, 0, -20, 26, 0 },
            { 16, 0, -20, 25, 0 } };

    /**
     * Regions in image 37 (x, y, width, height), indexed by the first short of each part. With 36
     * rows, every part's sprite index must be below 36.
     */
    public static short[][] partSprites = { { 0, 0, 28, 9 }, { 0, 9, 28, 13 }, { 29, 10, 9, 12 }, { 0, 22, 37, 8 }, { 0, 30, 36, 9 },
            { 0, 39, 35, 11 }, { 0, 51, 37, 25 }, { 0, 76, 27, 8 }, { 0, 84, 39, 5 }, { 0, 90, 34, 7 }, { 0, 98, 30, 7 },
            { 0, 106, 32, 6 }, { 39, 0, 29, 9 }, { 39, 9, 47, 10 }, { 39, 19, 43, 12 }, { 39, 32, 37, 13 }, { 39, 46, 38, 11 },
            { 39, 58, 21, 23 }, { 39, 82, 16, 12 }, { 57, 81, 5, 12 }, { 39, 95, 14, 12 }, { 53, 95, 10, 12 }, { 64, 58, 21, 11 },
            { 64, 70, 16, 10 }, { 82, 70, 7, 10 }, { 64, 86, 27, 22 }, { 90, 0, 25, 19 }, { 116, 1, 9, 18 }, { 126, 8, 4, 11 },
            { 90, 20, 28, 18 }, { 119, 23, 12, 15 }, { 90, 38, 41, 11 }, { 90, 49, 38, 12 }, { 90, 61, 36, 13 }, { 90, 74, 39, 11 },
            { 92, 86, 40, 15 } };

    /**
     * Switches to full-screen mode and registers this canvas in instance before the engine is
     * created.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;

        gameEngine = new RaceGame();
    }

    /**
     * With music on, entering STATE_PAUSED calls Track.stopLayer and leaving it calls
     * Track.renderLayers. Both run before state changes, so the old state is still readable here.
     * All menu cursors and selectPressed are zeroed, so a caller that needs selectedIndex must
     * read it first. A caller that needs another animFrame must assign it afterwards.
     */
    public static void setState(byte newState) {
        if (newState == STATE_PAUSED) {
            if (GameCanvas.musicOn) {
                Track.stopLayer(musicTrack);
            }
        }
        // If STATE_PAUSED is requested while already paused, both branches run, and the track is
        // stopped and then started again.
        if (state == STATE_PAUSED) {
            if (GameCanvas.musicOn) {
                Track.renderLayers(musicTrack);
            }
        }
        animFrame = 0;
        selectedIndex = 0;
        selectedCar = 0;
        selectPressed = false;
        // previousState must be copied before state is overwritten, or screens that return with
        // setState(previousState) would come back to themselves.
        previousState = state;
        state = newState;
    }

    /**
     * Entry animation first: rows appear one per two frames. On the even frame the new row shows
     * only half its 84 px width, 21 px off centre, and on the odd frame it shows in full. At
     * animFrame 4, rows 0 and 1 are full, and row 2 shows its right half (source x 42) at x 141.
     * At animFrame 5, row 2 is full at 120. animFrame then stays at 12 until a row is chosen.
     */
    private void drawTitleMenu() {
        Renderer.enqueueImage(62, 0, 0, 20, (byte) 0, 1);
        if (animFrame < 12) {
            for (int i = 0; i < animFrame / 2; i++) {
                Renderer.enqueueImageRegion(72, 120, 169 + i * 20, 0, i * 15, 84, 15, 17, (byte) 0, 2);
            }

            if (animFrame < 10)
                Renderer.enqueueImageRegion(72, 120 + ((animFrame + 1) % 2 == 1 ? ((animFrame / 2) % 2 == 0 ? 21 : -21) : 0), 169 + (animFrame / 2) * 20, (((animFrame + 1) % 2 == 1 ? ((animFrame / 2) % 2 == 0 ? 42 : 0) : 0)), (animFrame / 2) * 15, 84 - ((animFrame + 1) % 2) * 42, 15, 17, (byte) 0, 2);

            animFrame++;
            return;
        }

        // Exit animation: animFrame climbs from 12 and each frame moves rows 20 px outward. At 12,
        // even rows sit at x 40 and odd rows at 200. At 20 they reach -120 and 360. At 21 the
        // action runs. Keys can still move selectedIndex during the exit, so the value at the end
        // decides.
        if (selectPressed) {
            for (int i = 0; i < 5; i++) {
                Renderer.enqueueImageRegion(72, (i % 2 == 0) ? Math.min(-120 + (20 - animFrame) * 20, 120) : Math.max(120, 360 - (20 - animFrame) * 20), 169 + i * 20, 0, i * 15, 84, 15, 17, (byte) 0, 2);
            }
            animFrame++;
            if (animFrame > 20) {
                // The switch must read selectedIndex before setState, because setState zeroes it.
                switch (selectedIndex) {
                    case 0:
                        setState(STATE_START_MENU);
                        RaceGame.loadGame();

                        break;
                    case 1:
                        setState(STATE_MUSIC_MENU);
                        break;
                    case 2:
                        setState(STATE_HELP);
                        break;
                    case 3:
                        setState(STATE_ABOUT);
                        break;
                    case 4:
                        // On exit, each of the four music layers that exists is stopped and
                        // cleared before the MIDlet exits.
                        for (int i = 0; i < 4; i++) {
                            if (Track.layers[i] != null) {
                                Track.layers[i].stop();
                                Track.layers[i] = null;
                            }
                        }
                        GameMIDlet.exit();
                        break;
                }

                animFrame = 0;
            }
            return;
        }

        // The highlight bar behind the selected row takes its source from y 23 on two of every six
        // frames and from y 0 otherwise. The side arrows appear only on the same two frames.
        Renderer.enqueueImageRegion(74, 120, 165 + selectedIndex * 20, 0, (tick % 6 < 2) ? 23 : 0, 128, 23, 17, (byte) 0, 2);

        if (tick % 6 < 2) {
            Renderer.enqueueImage(75, 49, 165 + selectedIndex * 20 - 6, 20, (byte) 0, 3);
            Renderer.enqueueImage(75, 156, 165 + selectedIndex * 20 - 6, 20, (byte) 0, 3);
        }

        for (int i = 0; i < 5; i++) {
            // The selected row is drawn from image 71 and the others from image 72, both with the
            // same source region.
            Renderer.enqueueImageRegion(selectedIndex == i ? 71 : 72, 120, 169 + i * 20, 0, i * 15, 84, 15, 17, (byte) 0, 3);
        }
    }

    public int getImageWidth(byte id) {
        return Renderer.getImage(id).getWidth();
    }

    public int getImageHeight(byte id) {
        return Renderer.getImage(id).getHeight();
    }

    /**
     * Reached from the race's left soft key. It uses the same animation as drawTitleMenu, but each
     * row's source corner comes from array, so row 0 is read at (0, 75) and row 4 at (84, 60).
     */
    private void drawOptionsMenu() {
        byte[][] array = { { 0, 75 }, { 0, 15 }, { 0, 30 }, { 0, 45 }, { 84, 60 } };
        Renderer.enqueueImage(62, 0, 0, 20, (byte) 0, 0);
        if (animFrame < 12) {
            for (int i = 0; i < animFrame / 2; i++) {
                Renderer.enqueueImageRegion(72, 120, 169 + i * 20, array[i][0], array[i][1], 84, 15, 17, (byte) 0, 2);
            }

            if (animFrame < 10)
                Renderer.enqueueImageRegion(72, 120 + ((animFrame + 1) % 2 == 1 ? ((animFrame / 2) % 2 == 0 ? 21 : -21) : 0), 169 + (animFrame / 2) * 20, array[animFrame / 2][0] + (((animFrame + 1) % 2 == 1 ? ((animFrame / 2) % 2 == 0 ? 42 : 0) : 0)), array[animFrame / 2][1], 84 - ((animFrame + 1) % 2) * 42, 15, 17, (byte) 0, 2);

            animFrame++;
            return;
        }

        if (selectPressed) {
            for (int i = 0; i < 5; i++) {
                Renderer.enqueueImageRegion(72, (i % 2 == 0) ? Math.min(-120 + (20 - animFrame) * 20, 120) : Math.max(120, 360 - (20 - animFrame) * 20), 169 + i * 20, array[i][0], array[i][1], 84, 15, 17, (byte) 0, 2);
            }

            animFrame++;
            if (animFrame > 20) {
                // Row 0 goes back to STATE_GAME. Row 4 releases every image except image 0 before
                // returning to the main menu.
                switch (selectedIndex) {
                    case 0:
                        setState(STATE_GAME);

                        break;
                    case 1:
                        setState(STATE_MUSIC_MENU);
                        break;
                    case 2:
                        setState(STATE_HELP);
                        break;
                    case 3:
                        setState(STATE_ABOUT);
                        break;
                    case 4:
                        Renderer.releaseImagesExcept(new int[] { 0 });
                        setState(STATE_MAIN_MENU);
                        break;
                }

                animFrame = 0;
            }
            return;
        }

        Renderer.enqueueImageRegion(74, 120, 165 + selectedIndex * 20, 0, (tick % 6 < 2) ? 23 : 0, 128, 23, 17, (byte) 0, 2);

        if (tick % 6 < 2) {
            Renderer.enqueueImage(75, 49, 165 + selectedIndex * 20 - 6, 20, (byte) 0, 3);
            Renderer.enqueueImage(75, 156, 165 + selectedIndex * 20 - 6, 20, (byte) 0, 3);
        }

        for (int i = 0; i < 5; i++) {
            Renderer.enqueueImageRegion(selectedIndex == i ? 71 : 72, 120, 169 + i * 20, array[i][0], array[i][1], 84, 15, 17, (byte) 0, 3);
        }
    }

    private void updateIntro() {
    }

    private void drawIdle() {
    }

    /**
     * Starts the typewriter text that paint draws through typeMessage. The origin is fixed, and
     * textIndex is not reset here; it returns to 0 when the previous message finishes.
     */
    public static void showMessage(String msg) {
        messageActive = true;
        message = msg;

        textX = 52;

        textY = 112;
    }

    /**
     * Characters appear in pages of 20 on a 5 x 4 grid of 20 px cells. Each frame draws the
     * current page from its first character up to textIndex, and textIndex advances on even ticks.
     * At textIndex 23 the page starts at 20, and characters 20 to 23 fill row 0, columns 0 to 3.
     * message must be non-empty, because allChars[textIndex] is read before the length check.
     */
    public void typeMessage() {
        char[] outputSoFar = new char[message.length()];
        char[] allChars = message.toCharArray();
        for (int i = (textIndex / 20) * 20; i <= textIndex; i++) {
            char[] oneChar = new char[1];
            oneChar[0] = allChars[i];
            Renderer.enqueueText((byte) 4, new String(oneChar), textX + 15 + (20) * (i % 5), textY + 2 + 20 * ((i % 20) / 5), 20, 0xFFFFFF, 2);
        }

        if (tick % 2 == 0) {
            textIndex++;
        }
        // The check runs after drawing, so the last character is drawn before the message ends and
        // textIndex returns to 0.
        if (textIndex >= allChars.length) {
            messageActive = false;
            textIndex = 0;
        }
    }

    private void startGame() {
        setState(STATE_GAME);
    }

    // ///////////////////////////////////////////
    // Draw Initial Animations
    // ///////////////////////////////////////////

    private void drawIntro(Graphics g, int xOffset, int yOffset) {
        // The intro timeline advances only on even ticks up to 85, so each step lasts two paints.
        // Steps 0 to 23 show images 76 and then 111 on white, and 24 to 33 show image 38 on black.
        // Step 34 opens the music prompt, which comes back at 40, so steps 35 to 39 never draw.
        // xOffset and yOffset come from paint as 32 and 36.
        if (animFrame < 24) {
            Renderer.fillBackground(g, 0xFFFFFF);

            if (animFrame < 12) {
                Renderer.enqueueImage(76, 120, 160, 3, (byte) 0, 1);
            } else if (animFrame < 24) {
                Renderer.enqueueImage(111, 120, 160, 3, (byte) 0, 1);
            }
        }

        else if (animFrame < 34) {
            Renderer.fillBackground(g, 0x000000);

            Renderer.enqueueImage(38, 120, 184, 33, (byte) 0, 0);
        } else if (animFrame < 35) {
            // Only layers 0 and 1 are created here. Both answers to the music prompt create layers
            // 2 and 3.
            Track.layers[0] = new MidiPlayer("/mid/time.mid", -1);
            Track.layers[1] = new MidiPlayer("/mid/bg1.mid", -1);

            // setState zeroes animFrame, and the increment at the end of this method can still run
            // in this same paint. The prompt overwrites the value with 40 when it returns.
            setState(STATE_MUSIC_PROMPT);

        }

        else if (animFrame < 42) {
            // The first intro images are released on every paint from step 40 to 41. From 42 to 53
            // one more panel joins the background every two steps.
            Renderer.releaseImage(111);
            Renderer.releaseImage(38);
            Renderer.releaseImage(76);
            Renderer.enqueueImage(48, 0, 0, 20, (byte) 0, 0);
        } else if (animFrame < 44) {
            Renderer.enqueueImage(48, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImage(51, 10 + xOffset, 20 + yOffset, 20, (byte) 0, 1);
        } else if (animFrame < 46) {
            Renderer.enqueueImage(48, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImage(51, 10 + xOffset, 20 + yOffset, 20, (byte) 0, 1);
            Renderer.enqueueImage(53, 54 + xOffset, 20 + yOffset, 20, (byte) 0, 2);
        } else if (animFrame < 48) {
            Renderer.enqueueImage(48, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImage(51, 10 + xOffset, 20 + yOffset, 20, (byte) 0, 1);
            Renderer.enqueueImage(53, 54 + xOffset, 20 + yOffset, 20, (byte) 0, 2);
            Renderer.enqueueImage(57, 10 + xOffset, 80 + yOffset, 20, (byte) 0, 3);
        } else if (animFrame < 54) {
            Renderer.enqueueImage(48, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImage(51, 10 + xOffset, 20 + yOffset, 20, (byte) 0, 1);
            Renderer.enqueueImage(53, 54 + xOffset, 20 + yOffset, 20, (byte) 0, 2);
            Renderer.enqueueImage(57, 10 + xOffset, 80 + yOffset, 20, (byte) 0, 3);
            Renderer.enqueueImage(55, 54 + xOffset, 80 + yOffset, 20, (byte) 0, 4);
        } else if (animFrame < 57) {
            // From 54 to 56 every image switches between two sets on alternate ticks. The set
            // shown on odd ticks is then released at 57.
            Renderer.enqueueImage((tick % 2 == 0) ? 49 : 48, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImage((tick % 2 == 0) ? 51 : 50, 10 + xOffset, 20 + yOffset, 20, (byte) 0, 1);
            Renderer.enqueueImage((tick % 2 == 0) ? 53 : 52, 54 + xOffset, 20 + yOffset, 20, (byte) 0, 2);
            Renderer.enqueueImage((tick % 2 == 0) ? 57 : 56, 10 + xOffset, 80 + yOffset, 20, (byte) 0, 3);
            Renderer.enqueueImage((tick % 2 == 0) ? 55 : 54, 54 + xOffset, 80 + yOffset, 20, (byte) 0, 4);
        } else if (animFrame < 64) {
            Renderer.releaseImage(48);
            Renderer.releaseImage(51);
            Renderer.releaseImage(53);
            Renderer.releaseImage(55);
            Renderer.releaseImage(57);

            Renderer.enqueueImage(49, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImage(50, 10 + xOffset, 20 + yOffset, 20, (byte) 0, 1);
            Renderer.enqueueImage(52, 54 + xOffset, 20 + yOffset, 20, (byte) 0, 2);
            Renderer.enqueueImage(56, 10 + xOffset, 80 + yOffset, 20, (byte) 0, 3);
            Renderer.enqueueImage(54, 54 + xOffset, 80 + yOffset, 20, (byte) 0, 4);
        } else if (animFrame < 70) {
            Renderer.enqueueImage(49, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImage(50, 10 + xOffset, 20 + yOffset, 20, (byte) 0, 1);
            Renderer.enqueueImage(52, 54 + xOffset, 20 + yOffset, 20, (byte) 0, 2);
            Renderer.enqueueImage(56, 10 + xOffset, 80 + yOffset, 20, (byte) 0, 3);
            Renderer.enqueueImage(54, 54 + xOffset, 80 + yOffset, 20, (byte) 0, 4);

            // Image 60 is revealed from the top, 60 px taller per step and capped at 220. Steps 64
            // to 68 give 0, 60, 120, 180 and then 220.
            Renderer.enqueueImageRegion(60, 0, 0, 0, 0, screenWidth, Math.min(220, (animFrame - 64) * 60), 20, (byte) 0, 5);
        } else if (animFrame < 74) {
            Renderer.enqueueImage(60, 0, 0, 20, (byte) 0, 1);
        } else if (animFrame < 75) {
            // In steps 74 to 76 a strip of image 61 widens to 16, 50 and then 90 px, taking its
            // source from y 0, 3 and 6.
            Renderer.enqueueImage(60, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImageRegion(61, 120, 40 + yOffset, 0, 0, 16, 3, 17, (byte) 0, 1);
        } else if (animFrame < 76) {
            Renderer.enqueueImage(60, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImageRegion(61, 120, 40 + yOffset, 0, 3, 50, 3, 17, (byte) 0, 1);
        } else if (animFrame < 77) {
            Renderer.enqueueImage(60, 0, 0, 20, (byte) 0, 0);
            Renderer.enqueueImageRegion(61, 120, 40 + yOffset, 0, 6, 90, 3, 17, (byte) 0, 1);
        }

        else if (animFrame < 78) {
            Renderer.enqueueImage(60, 0, 0, 20, (byte) 0, 0);

            Renderer.enqueueImageRegion(61, 120 - 62, 40 + yOffset, 0, 6, 28, 3, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(61, 120 - 34, 40 + yOffset, 28, 6, 34, 3, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(61, 120, 40 + yOffset, 28, 6, 62, 3, 20, (byte) 0, 1);

            Renderer.enqueueImage(58, 120, 20 + yOffset, 33, (byte) 0, 1);
        } else if (animFrame < 85) {
            // In steps 78 to 84 the strip is drawn as four pieces and image 58 sits 15 px lower
            // than at step 77. At step 80 only a 35 x 15 region of image 59 is drawn; after 80 the
            // whole image is.
            Renderer.enqueueImage(60, 0, 0, 20, (byte) 0, 0);

            Renderer.enqueueImageRegion(61, 120 - 79, 40 + yOffset, 0, 6, 28, 3, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(61, 120 - 51, 40 + yOffset, 28, 6, 34, 3, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(61, 120 - 17, 40 + yOffset, 28, 6, 34, 3, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(61, 120 + 17, 40 + yOffset, 28, 6, 62, 3, 20, (byte) 0, 1);

            Renderer.enqueueImage(58, 120, 35 + yOffset, 33, (byte) 0, 1);

            if (animFrame == 80)
                Renderer.enqueueImageRegion(59, 90 - 75, 40 + 6 + yOffset, 0, 0, 35, 15, 20, (byte) 0, 1);

            else if (animFrame > 80) {
                Renderer.enqueueImage(59, 90 - 75, 40 + 6 + yOffset, 20, (byte) 0, 1);
            }
        } else {

            // From step 85 these releases repeat on every paint while the prompt waits for a key.
            Renderer.releaseImage(59);
            Renderer.releaseImage(60);
            Renderer.releaseImage(61);

            Renderer.enqueueImage(62, 0, 0, 20, (byte) 0, 1);

            // The prompt is drawn on four of every eight frames.
            if (tick % 8 > 3) {
                Renderer.enqueueOutlinedText((byte) 4, "\u041D\u0430\u0436\u043C\u0438\u0442\u0435 \u043B\u044E\u0431\u0443\u044E \u043A\u043B\u0430\u0432\u0438\u0448\u0443, \u0447\u0442\u043E\u0431\u044B \u043D\u0430\u0447\u0430\u0442\u044C", 120, 290, 17, palette[6], palette[5], 4);
            }

        }

        // Nothing increments animFrame past 85. The jump to 86 comes only from keyPressed, so
        // without a key the prompt stays on screen.
        if (animFrame < 85 ? tick % 2 == 0 : false) {
            animFrame++;
        } else if (animFrame == 86) {
            animFrame = 0;
            setState(STATE_MAIN_MENU);
        }
    }

    /**
     * Forwards the frame with the fixed argument 36 and the byte 0. drawNumber uses this for every
     * digit.
     */
    public static void drawSprite(int imageIndex, int x, int y, byte[] frame, int priority) {
        Renderer.enqueueByteRegion(imageIndex, x, y, frame, 36, (byte) 0, priority);
    }

    // Draws the digits right to left, padding with zeros up to the given count
    public static void drawNumber(int imageIndex, int number, int x, int y, byte[][] frames, int spacing, int digits, int priority) {
        // Each digit is drawn with frames[digit], and for the next, more significant digit x
        // steps left by that frame's width plus spacing. digits counts the digits still owed. For
        // example, 1234 with digits 6, 5 px frames and spacing 1 draws 4, 3, 2, 1, 0, 0 at x,
        // x-6, x-12, x-18, x-24 and x-30. With digits 0 only the significant digits appear, and 0
        // still draws one digit. number must not be negative, or number % 10 indexes the frame
        // table below zero.
        drawSprite(imageIndex, x, y, frames[number % 10], priority);
        digits--;
        if (number / 10 > 0) {
            drawNumber(imageIndex, number / 10, x - frames[number % 10][2] - spacing, y, frames, spacing, digits, priority);
        } else if (digits > 0) {
            drawNumber(imageIndex, 0, x - frames[number % 10][2] - spacing, y, frames, spacing, digits, priority);
        }
    }

    /**
     * Car chooser before a race. Owned cars are drawn from image 21, unowned ones from image 20,
     * both tinted with the index car * 10 + colour level. The right soft key returns to the start
     * menu, and confirming is allowed only for owned cars.
     */
    private void drawCarDetail(Graphics g, int xOffset, int yOffset) {
        Renderer.fillBackground(g, 0x192F20);
        Renderer.enqueueImage(68, 0, 0, 20, (byte) 0, 0);

        int colorLevel = upgradeLevels[selectedCar][0];

        // The cache slot for image 21 is keyed only by colour level, while the tint index below
        // also includes the car. It is cleared on every paint just before the tinted draw is
        // queued.
        Renderer.frameCache[21][colorLevel] = null;

        Renderer.enqueueByteRegionTinted(carOwned[selectedCar] ? 21 : 20, 50 + xOffset, 176 + yOffset, carSprites[selectedCar], 33, (byte) 0, selectedCar * 10 + colorLevel, 1);

        Renderer.enqueueCheckedFilledShape((byte) 1, 103 + xOffset, 82 + yOffset, 105, 99, true, 20, 0x192F20, 1);

        Renderer.enqueueByteRegion(19, 141 + xOffset, 110 + yOffset, carNameFrames[selectedCar], 33, (byte) 0, 2);
        Renderer.enqueueImageRegion(88, 110 + xOffset, 135 + yOffset, 0, 11, 23, 11, 20, (byte) 0, 3);

        Renderer.enqueueImageRegion(88, 110 + xOffset, 150 + yOffset, 0, 0, 23, 11, 20, (byte) 0, 3);

        // money is drawn padded to six digits with its rightmost digit at x 166 + xOffset, so
        // 100000 fills the field.
        drawNumber(83, money, 166 + xOffset, 148 + 12 + yOffset, digitFrames, 1, 6, 3);

        if (carOwned[selectedCar])
            Renderer.enqueueImageRegion(88, 135 + xOffset, 135 + yOffset, 0, 22, 23, 11, 20, (byte) 0, 3);

        else {

            // The price uses image 84 when money cannot cover it and image 85 otherwise.
            drawNumber((carPrice[selectedCar] > money) ? 84 : 85, carPrice[selectedCar], 166 + xOffset, 148 + 2 + yOffset, digitFrames, 1, 6, 3);

        }

        // Bonuses from the installed upgrades: upgrade column 4 times 10 goes to stats 0 and 1,
        // column 6 times 100 to stat 2, and columns 5 and 7 are subtracted from stat 3. With
        // column 4 at 2, stats 0 and 1 each rise by 20.
        int[] values = { upgradeLevels[selectedCar][4] * 10,
                (upgradeLevels[selectedCar][4] * 10),
                (upgradeLevels[selectedCar][6] * 100),
                -upgradeLevels[selectedCar][5] - upgradeLevels[selectedCar][7]
        };

        for (int i = 0; i < 4; i++) {

            // A stat with a bonus is drawn from image 85, an unchanged one from image 83. Stat 3
            // uses digit spacing 3.
            drawNumber(values[i] == 0 ? 83 : 85, carStats[selectedCar][i] + values[i], 100 + xOffset, 21 + i * 14 + yOffset, digitFrames, i == 3 ? 3 : 1, 0, 3);

            int[] maxValues = { 50, 50, 220, -7 };
            // The bar width measures the stat against car 0. For car 0 with no upgrades, every bar
            // is the minimum 9 px.
            Renderer.enqueueImageRegion(64, 116 + xOffset, 16 + i * 14 + yOffset, 0, 0, 9 + ((carStats[selectedCar][i] + values[i] - carStats[0][i]) / maxValues[i]) * 9, 3, 20, (byte) 0, 3);

        }
        drawCarIcon(selectedCar, xOffset, yOffset);

        // A one-pixel region from image 83 or 85 beside stat 3, following whether stat 3 has a
        // bonus.
        Renderer.enqueueImageRegion((values[3] == 0) ? 83 : 85, 93 + xOffset, 18 + yOffset, 0, 1, 1, 1, 20, (byte) 0, 3);

        // The left soft key shows label frame 3 only for owned cars. The right soft key always
        // shows frame 1.
        drawSoftKeys((carOwned[selectedCar]) ? 3 : -1, 1);

    }

    /**
     * Stage chooser. The panel animation timed by panelTimer must finish before any key is
     * accepted, and the preview image appears only once panelTimer is 0.
     */
    private void drawStageSelect(int xOffset, int yOffset) {
        Renderer.enqueueCheckedFilledShape((byte) 1, 0, 0, 240, 320, true, 20, 0x192F20, 0);

        Renderer.enqueueImage(23, 0, 32 + 62 + yOffset, 20, (byte) 0, 1);

        if (panelTimer > 0) {
            panelTimer--;
        }
        // panelTimer counts down once per paint. After a selection change it starts at 10, so
        // popupAge runs 4, 3, 2, 1, 0, 1, 2, 3, 4, 5: the panel closes and then reopens. Entering
        // from car detail it starts at 5, which gives only the opening half, 1 to 5.
        int popupAge = Math.abs(5 - panelTimer);

        if (popupAge > 1) {

            // While open, the top and bottom edges move 11 px apart per step of popupAge and the
            // middle grows by 22 px. At popupAge 5 the top is at y 4 + yOffset, the bottom at 82 +
            // yOffset, and the middle is 67 px tall.
            Renderer.enqueueImageRegion(22, 24 + xOffset, 37 - (popupAge - 2) * 11 + yOffset, 0, 0, 130, 10, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(22, 24 + xOffset, 49 + (popupAge - 2) * 11 + yOffset, 0, 13, 130, 9, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(22, 33 + xOffset, 46 - (popupAge - 2) * 11 + yOffset, 9, 28, 112, 1 + (popupAge - 2) * 22, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(22, 33 + xOffset, 47 + (popupAge - 2) * 11 + yOffset, 9, 97, 112, 1, 20, (byte) 0, 2);
        }

        else {

            Renderer.enqueueImageRegion(22, 24 + xOffset, 37 + yOffset, 0, 0, 130, 10, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(22, 24 + xOffset, 49 + yOffset, 0, 13, 130, 9, 20, (byte) 0, 1);
            Renderer.enqueueImageRegion(22, 33 + xOffset, 46 + yOffset, 9, 10 + (popupAge - 2) * 15, 112, 2, 20, (byte) 0, 3);
        }

        if (panelTimer == 0) {

            // Stage previews are images 98 to 102, one per stage, drawn only after the animation.
            Renderer.enqueueImage(98 + selectedIndex, 120, 47 + yOffset, 3, (byte) 0, 2);
        }

        // The highlight for the selected stage's name takes its source from y index * 11 and sits
        // on the 15 px spaced list.
        Renderer.enqueueImageRegion(24, 37 + xOffset, 88 + 17 + selectedIndex * 15 + yOffset, 0, selectedIndex * 11, 47, 11, 20, (byte) 0, 5);

        Renderer.enqueueImage(25, 33 + xOffset, 88 + 15 + selectedIndex * 15 + yOffset, 20, (byte) 0, 4);

        // Each stage has two images: 27 + 2i when unlocked and 28 + 2i when locked. For a locked
        // stage 3 that is image 34.
        Renderer.enqueueImage(27 + selectedIndex * 2 + (stageUnlocked[selectedIndex] ? 0 : 1), 101 + xOffset, 93 + 15 + yOffset, 20, (byte) 0, 4);
        for (int i = 0; i < 5; i++)

        {
            if (!stageUnlocked[i]) {
                // Locked stages get a 7 x 9 lock glyph, taken from source x 0 on the selected row
                // and source x 7 on the others.
                Renderer.enqueueImageRegion(26, 87 + xOffset, 91 + 15 + i * 15 + yOffset, i == selectedIndex ? 0 : 7, 0, 7, 9, 20, (byte) 0, 5);

            }

        }

        // The confirm label appears only for an unlocked stage, matching keyPressed, which refuses
        // locked ones.
        drawSoftKeys(stageUnlocked[selectedIndex] ? 3 : -1, 1);

    }

    /**
     * Keeps its position in scrollIndex between calls, so every caller of this overload shares one
     * scroll position.
     */
    static void drawScrollText(int xOffset, int yOffset, int xLength, int speed, String string) {
        scrollIndex = drawScrollText(xOffset, yOffset, xLength, speed, string, scrollIndex);
    }

    /**
     * Draws the xLength characters just before index, one per 20 px cell, so the text enters at
     * the right cell and moves left. With xLength 5 and index 1, only character 0 shows, in cell
     * 4. index wraps to 0 at length + xLength, once the last character has left. speed must be
     * non-zero, because tick % speed is taken.
     */
    static int drawScrollText(int xOffset, int yOffset, int xLength, int speed, String string, int index) {

        int printed = 0;
        int length = string.length();

        if (index >= length + xLength) {
            index = 0;
        }

        char[] outputSoFar = new char[length];
        char[] allChars = string.toCharArray();
        for (int i = index - xLength; i < index; i++) {
            if (i >= 0 && i < length) {
                Renderer.enqueueText((byte) 4, new String(new char[] { allChars[i] }), xOffset + 14 + (i - index + xLength) * 20, yOffset - 2, 36, 0xFF00, 99);

            }

        }

        if (tick % speed == 0) {
            index++;
            if (index >= length + xLength) {
                index = 0;
            }
        }

        return index;
    }

    /**
     * left and right index the four label frames below, and a negative value hides that key with
     * its backing. Values above 3 would index past frames. The right key is drawn at x 181 with
     * its label at 213.
     */
    public void drawSoftKeys(int left, int right) {

        byte[][] frames = {

                { 0, 17 },
                { 0, 28 },
                { 23, 17 },
                { 23, 28 } };

        if (left >= 0) {
            Renderer.enqueueImageRegion(47, 0, 320 - 1, 0, 0, 59, 12 + 5, 36, (byte) 0, 5);
            Renderer.enqueueImageRegion(47, 4, 320 - 4, frames[left][0], frames[left][1], 23, 11, 36, (byte) 0, 6);
        }

        if (right >= 0) {
            Renderer.enqueueImageRegion(47, 240 - 59, 320 - 1, 0, 0, 59, 12 + 5, 36, (byte) 1, 5);
            Renderer.enqueueImageRegion(47, 240 - 59 + 32, 320 - 4, frames[right][0], frames[right][1], 23, 11, 36, (byte) 0, 6);
        }

    }

    /**
     * Same animation and timing as drawTitleMenu, but the rows come from x 84 in image 72. Before
     * any action, every image except image 0 is released.
     */
    private void drawStartMenu() {

        Renderer.enqueueImage(62, 0, 0, 20, (byte) 0, 0);
        if (animFrame < 12) {
            for (int i = 0; i < animFrame / 2; i++) {
                Renderer.enqueueImageRegion(72, 120, 169 + i * 20, 84, i * 15, 84, 15, 17, (byte) 0, 2);
            }

            if (animFrame < 10)

                Renderer.enqueueImageRegion(72, 120 + ((animFrame + 1) % 2 == 1 ? ((animFrame / 2) % 2 == 0 ? 21 : -21) : 0), 169 + (animFrame / 2) * 20, 84 + (((animFrame + 1) % 2 == 1 ? ((animFrame / 2) % 2 == 0 ? 42 : 0) : 0)), (animFrame / 2) * 15, 84 - ((animFrame + 1) % 2) * 42, 15, 17, (byte) 0, 2);

            animFrame++;
            return;
        }

        if (selectPressed) {
            for (int i = 0; i < 5; i++) {
                Renderer.enqueueImageRegion(72, (i % 2 == 0) ? Math.min(-120 + (20 - animFrame) * 20, 120) : Math.max(120, 360 - (20 - animFrame) * 20), 169 + i * 20, 84, i * 15, 84, 15, 17, (byte) 0, 2);
            }

            animFrame++;
            if (animFrame > 20) {
                Renderer.releaseImagesExcept(new int[] { 0 });

                switch (selectedIndex) {
                    // Row 0 goes straight to loading with gameMode 0. Rows 1 and 2 open car detail
                    // with modes 1 and 2. Row 3 opens the shop at car 0.
                    case 0:
                        gameMode = 0;
                        setState(STATE_LOADING);
                        break;
                    case 1:
                        gameMode = 1;
                        setState(STATE_CAR_DETAIL);
                        break;
                    case 2:
                        gameMode = 2;

                        setState(STATE_CAR_DETAIL);
                        break;

                    case 3:
                        shopCar = 0;
                        setState(STATE_SHOP);
                        break;
                    case 4:

                        selectedIndex = 0;
                        animFrame = 0;
                        setState(STATE_MAIN_MENU);
                        break;

                }
                animFrame = 0;

            }
            return;
        }

        Renderer.enqueueImageRegion(74, 120, 165 + selectedIndex * 20, 0, (tick % 6 < 2) ? 23 : 0, 128, 23, 17, (byte) 0, 2);

        if (tick % 6 < 2) {
            Renderer.enqueueImage(75, 49, 165 + selectedIndex * 20 - 6, 20, (byte) 0, 3);
            Renderer.enqueueImage(75, 156, 165 + selectedIndex * 20 - 6, 20, (byte) 0, 3);
        }

        for (int i = 0; i < 5; i++) {
            Renderer.enqueueImageRegion(selectedIndex == i ? 71 : 72, 120, 169 + i * 20, 84, i * 15, 84, 15, 17, (byte) 0, 3);
        }

    }

    /**
     * Shop view of shopCar. The right soft key returns to the start menu. Fire buys an unowned car
     * if money covers the price, or opens tuning for an owned one. The stats and bar layout are
     * the same as on car detail.
     */
    private void drawShopDetail(int xOffset, int yOffset) {
        int colorLevel = upgradeLevels[shopCar][0];

        Renderer.frameCache[21][colorLevel] = null;

        Renderer.enqueueCheckedFilledShape((byte) 1, 0, 0, 240, 320, true, 20, 0x192F20, 0);

        Renderer.enqueueByteRegionTinted(carOwned[shopCar] ? 21 : 20, 50 + xOffset, 176 + yOffset, carSprites[shopCar], 33, (byte) 0, shopCar * 10 + colorLevel, 1);

        // The car's model is queued before the info panel.
        drawCarIcon(shopCar, xOffset, yOffset);

        Renderer.enqueueCheckedFilledShape((byte) 1, 103 + xOffset, 82 + yOffset, 105, 99, true, 20, 0x192F20, 1);

        Renderer.enqueueByteRegion(19, 141 + xOffset, 110 + yOffset, carNameFrames[shopCar], 33, (byte) 0, 2);
        Renderer.enqueueImageRegion(88, 105 + xOffset, 135 + yOffset, 0, 11, 23, 11, 20, (byte) 0, 3);

        Renderer.enqueueImageRegion(88, 105 + xOffset, 150 + yOffset, 0, 0, 23, 11, 20, (byte) 0, 3);

        drawNumber(83, money, 166 + xOffset, 160 + yOffset, digitFrames, 1, 6, 3);

        if (carOwned[shopCar])
            Renderer.enqueueImageRegion(88, 135 + xOffset, 135 + yOffset, 0, 22, 23, 11, 20, (byte) 0, 3);

        else {

            drawNumber((carPrice[shopCar] > money) ? 84 : 85, carPrice[shopCar], 166 + xOffset, 150 + yOffset, digitFrames, 1, 6, 3);

        }

        drawSoftKeys((carOwned[shopCar]) ? 3 : -1, 1);

        int[] values = { upgradeLevels[shopCar][4] * 10,
                (upgradeLevels[shopCar][4] * 10),
                (upgradeLevels[shopCar][6] * 100),
                -upgradeLevels[shopCar][5] - upgradeLevels[shopCar][7]
        };

        for (int i = 0; i < 4; i++) {

            drawNumber(values[i] == 0 ? 83 : 85, carStats[shopCar][i] + values[i], 100 + xOffset, 21 + i * 14 + yOffset, digitFrames, i == 3 ? 3 : 1, 0, 3);

            int[] maxValues = { 50, 50, 220, -7 };
            Renderer.enqueueImageRegion(64, 116 + xOffset, 16 + i * 14 + yOffset, 0, 0, 9 + ((carStats[shopCar][i] + values[i] - carStats[0][i]) / maxValues[i]) * 9, 3, 20, (byte) 0, 3);

        }

        Renderer.enqueueImageRegion((values[3] == 0) ? 83 : 85, 93 + xOffset, 18 + yOffset, 0, 1, 1, 1, 20, (byte) 0, 3);
    }

    /**
     * The four options sit in a 2 x 2 grid: column tuneOption / 2, row tuneOption % 2, cells 29 px
     * apart. Option 3 is drawn at (146, 121) before offsets. In view mode the option frame blinks;
     * while choosing, the arrows blink instead.
     */
    private void drawTuningScreen(int xOffset, int yOffset) {
        if (!viewMode || tick % 2 == 0) {
            Renderer.enqueueImageRegion(69, 117 + (tuneOption / 2) * 29 + xOffset, 92 + (tuneOption % 2) * 29 + yOffset, (tuneOption / 2) * 24, (tuneOption % 2) * 24, 24, 24, 20, (byte) 0, 4);
        }

        Renderer.enqueueImageRegion(70, 90 + xOffset, 85 + yOffset, tuneOption * 11, 0, 11, 26, 20, (byte) 0, 3);

        if (tick % 2 == 0 || viewMode) {
            Renderer.enqueueImageRegion(67, 111 + xOffset, 161 + yOffset, 0, 0, 5, 5, 20, (byte) 0, 3);
            Renderer.enqueueImageRegion(67, 170 + xOffset, 161 + yOffset, 0, 5, 5, 5, 20, (byte) 0, 3);
        }

        // While a colour level is being chosen the car previews tuneValue; otherwise it shows
        // the installed level.
        int colorLevel = (tuneOption == 0) && !viewMode ? tuneValue : upgradeLevels[shopCar][0];

        Renderer.frameCache[21][colorLevel] = null;

        Renderer.enqueueByteRegionTinted(21, 50 + xOffset, 176 + yOffset, carSprites[shopCar], 33, (byte) 0, shopCar * 10 + colorLevel, 1);

        if (tuneOption != 0) {
            // Options 1 to 3 show a bar tuneMaxLevels * 9 px wide from image 66. The colour option
            // uses image 65.
            Renderer.enqueueImageRegion(66, 117 + xOffset, 160 + yOffset, 0, 0, tuneMaxLevels[tuneOption] * 9, 8, 20, (byte) 0, 5);
        } else {
            Renderer.enqueueImage(65, 117 + xOffset, 160 + yOffset, 20, (byte) 0, 3);
        }

        if (!viewMode) {
            // The level cursor moves 9 px per level, matching the bar's 9 px cells.
            Renderer.enqueueImage(103, 116 + tuneValue * 9 + xOffset, 159 + yOffset, 20, (byte) 0, 6);
        }

        // Each table must have at least tuneMaxLevels[tuneOption] entries, because tuneValue
        // reaches max - 1 here.
        switch (tuneOption) {
            case 0:
                selectedPrice = engineCosts[tuneValue];
                break;
            case 1:
                selectedPrice = tireCosts[tuneValue];
                break;

            case 2:
                selectedPrice = bodyCosts[tuneValue];
                break;

            case 3:
                selectedPrice = nitroCosts[tuneValue];
                break;
        }

        Renderer.enqueueImageRegion(88, 12 + xOffset, 110 - 10 + yOffset, 0, 0, 23, 11, 20, (byte) 0, 3);

        drawNumber(83, money, 73 + xOffset, 110 + yOffset, digitFrames, 1, 6, 3);

        int[] values = { 0, 0, 0, 0 };

        int[] current = { upgradeLevels[shopCar][4] * 10,
                (upgradeLevels[shopCar][4] * 10),
                (upgradeLevels[shopCar][6] * 100),
                -upgradeLevels[shopCar][5] - upgradeLevels[shopCar][7]
        };

        int[] future = { current[0], current[1], current[2], current[3] };

        boolean[] beingUpgradedDown = { false, false, false, false };
        boolean[] beingUpgraded = { false, false, false, false };

        // Preview while choosing. Option 1 sets stats 0 and 1 to tuneValue * 10. Options 2 and 3
        // replace their own part of stat 3's reduction and keep the other part. With column 4 at 1
        // and tuneValue 2, current 10 < future 20, so beingUpgradedDown is set and the stat is
        // drawn from image 85. The colour option leaves every stat unchanged.
        if (!viewMode)
            switch (tuneOption) {

                case 1:

                    beingUpgradedDown[0] = current[0] < (tuneValue * 10);
                    beingUpgraded[0] = current[0] > (tuneValue * 10);
                    future[0] = tuneValue * 10;

                    beingUpgradedDown[1] = current[1] < (tuneValue * 10);
                    beingUpgraded[1] = current[1] > (tuneValue * 10);
                    future[1] = tuneValue * 10;
                    break;
                case 2:
                    // Stat 3 bonuses are negative, so the comparison uses the size of the
                    // reduction. With column 5 at 1, column 7 at 0 and tuneValue 2, 1 < 2 gives
                    // image 85 and future -2.
                    beingUpgradedDown[3] = -current[3] < (tuneValue + upgradeLevels[shopCar][7]);
                    beingUpgraded[3] = -current[3] > (tuneValue + upgradeLevels[shopCar][7]);
                    future[3] = -(tuneValue + upgradeLevels[shopCar][7]);
                    break;
                case 3:
                    beingUpgradedDown[3] = -current[3] < (tuneValue + upgradeLevels[shopCar][5]);
                    beingUpgraded[3] = -current[3] > (tuneValue + upgradeLevels[shopCar][5]);
                    future[3] = -(tuneValue + upgradeLevels[shopCar][5]);
                    break;
            }

        for (int i = 0; i < 4; i++) {
            int increment = 1;
            values[i] = future[i] + carStats[shopCar][i];

            if (i == 3) {
                increment = 3;
            }

            // Image 85 marks a larger new bonus, 84 a smaller one, and 83 no change.
            drawNumber(beingUpgradedDown[i] ? 85 : (beingUpgraded[i] ? 84 : 83), values[i], 100 + xOffset, 21 + i * 14 + yOffset, digitFrames, increment, 0, 3);

            int[] maxValues = { 50, 50, 220, -7 };
            Renderer.enqueueImageRegion(64, 116 + xOffset, 16 + i * 14 + yOffset, 0, 0, 9 + ((values[i] - carStats[0][i]) / maxValues[i]) * 9, 3, 20, (byte) 0, 3);

        }

        Renderer.enqueueImageRegion(beingUpgradedDown[3] ? 85 : (beingUpgraded[3] ? 84 : 83), 93 + xOffset, 18 + yOffset, 0, 1, 1, 1, 20, (byte) 0, 3);

        if (!viewMode) {

            Renderer.enqueueImageRegion(88, 12 + xOffset, 85 + yOffset, 0, 11, 23, 11, 20, (byte) 0, 3);

            int index = 0;

            // Maps the option to its upgradeLevels column: 0 to 0, 1 to 4, 2 to 5, 3 to 7.
            // keyPressed repeats this mapping when buying, so the two must stay in step.
            switch (tuneOption) {
                case 0:
                    index = 0;
                    break;
                case 1:
                    index = 4;
                    break;
                case 2:
                    index = 5;
                    break;
                case 3:
                    index = 7;
                    break;

            }
            // When the chosen level is already installed, the owned mark is shown in place of the
            // price, and choosing it costs nothing.
            if (upgradeLevels[shopCar][index] == tuneValue) {
                selectedPrice = 0;
                Renderer.enqueueImageRegion(88, 42 + xOffset, 85 + yOffset, 0, 22, 23, 11, 20, (byte) 0, 3);
            } else {
                drawNumber((((selectedPrice > money) ? 84 : 85)), (selectedPrice), 73 + xOffset, 95 + yOffset, digitFrames, 1, 6, 3);

            }

        }

        // While choosing, the left label shows only when money covers selectedPrice.
        if (viewMode)

            drawSoftKeys(3, 1);

        else

            drawSoftKeys(selectedPrice > money ? -1 : 0, 1);
    }

    /**
     * Draws an extra model only for cars 1 to 3 whose upgrade column 1 is 1. It uses row car - 1
     * of carSpriteParts, centred on the car sprite and tinted by the car's colour level.
     */
    public void drawCarIcon(int car, int xOffset, int yOffset) {
        if (upgradeLevels[car][1] == 1 && (car > 0 && car < 4)) {
            drawCarModel(50 - (carSprites[car][2] / 2) + xOffset, 176 + yOffset, car - 1, false, upgradeLevels[car][0], 2);
        }

    }

    /**
     * Each five-short group queues one part from image 37. Only parts 7 and 26 to 34 get a tint
     * index; every other part passes -1.
     */
    public static void drawCarModel(int xOffset, int yOffset, int vehicleIndex, boolean flip, int color, int priority) {
        for (int i = 0; i < carSpriteParts[vehicleIndex].length; i += 5) {
            short[] parts = carSpriteParts[vehicleIndex];

            boolean themePart = false;

            // color is reduced mod 10 for every part, so the +10 for tinted parts never
            // accumulates. Level 3 gives 13 for parts 7 and 26 to 34, and -1 for all others.
            color %= 10;
            if (parts[i] > 25 && parts[i] < 35
                    || parts[i] == 7) {
                color += 10;
                themePart = true;
            }

            // When flip is set, x comes from the flipped x field and the mirror byte is inverted:
            // a part flag of 0 gives 1, and anything else gives 0.
            Renderer.enqueueShortRegionTinted(37, xOffset + parts[i + (flip ? 3 : 1)], yOffset + parts[i + 2], partSprites[parts[i]], 36, flip ? (parts[i + 4] == 0 ? (byte) 1 : (byte) 0) : (parts[i + 4] == 0 ? (byte) 0 : (byte) 1), themePart ? color : -1, priority);
        }
    }

    /**
     * Paints the screen for the current state, then flushes all queued
     * drawing commands.
     */
    protected void paint(Graphics g) {
        // showNotify and hideNotify set this, so the music restarts on the next paint instead of
        // inside the notify call.
        if (pendingMusicStart) {
            pendingMusicStart = false;
            if (musicOn)
                Track.renderLayers(musicTrack);
        }

        // tick is incremented before any drawing, so every blink test in this frame sees the same
        // new value.
        tick++;
        g.setFont(defaultFont);

        switch (state) {
            case STATE_INTRO:
                drawIntro(g, 32, 36);
                break;

            case STATE_EMPTY:
                drawIdle();
                break;
            case STATE_LOADING:
                Renderer.fillBackground(g, 0x000000);
                drawLoading();
                break;
            case STATE_MAIN_MENU:
                drawTitleMenu();
                break;
            case STATE_OPTIONS_MENU:
                drawOptionsMenu();
                break;
            case STATE_MUSIC_MENU:
                drawMusicMenu(g);
                break;
            case STATE_HELP:
                drawHelp();
                break;
            case STATE_ABOUT:
                drawAbout();
                break;
            case STATE_GAME:
                // The engine updates before it renders, so each race frame draws the state it has
                // just computed.
                gameEngine.update();
                gameEngine.render(g);
                // showNotify sets messageShown, so after one game frame the screen drops back to
                // STATE_PAUSED. That state clears the flag and waits for the right soft key.
                if (messageShown) {
                    setState(STATE_PAUSED);
                }
                break;
            case STATE_PAUSE:
                drawEmpty();
                break;
            case STATE_PAUSED:
                // The pause box is drawn directly on g, and the queue is flushed only at the end
                // of paint, so queued sprites appear on top of it.
                g.setColor(0x000000);
                g.fillRect(80, 160, 80, 30);
                g.setColor(0xFFFFFF);
                g.drawRect(80, 160, 80, 30);
                g.drawString("Взвешенный", 120, 160, Graphics.TOP | Graphics.HCENTER);
                messageShown = false;

                break;
            case STATE_CAR_DETAIL:
                drawCarDetail(g, 32, 50);
                break;
            case STATE_MUSIC_PROMPT:
                Renderer.fillBackground(g, 0x000000);
                // The left soft key or fire turns music on; the right soft key leaves it off.
                // keyPressed handles both.
                Renderer.enqueueText((byte) 4, "Включить музыку?", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
                Renderer.enqueueText((byte) 4, "Да", 4, 280, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1);
                Renderer.enqueueText((byte) 4, "Нет", 210, 280, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1);
                break;

            case STATE_START_MENU:
                drawStartMenu();
                break;
            case STATE_STAGE_SELECT:
                drawStageSelect(32, 50);
                break;
            case STATE_SHOP:
                Renderer.enqueueImage(68, 0, 0, 20, (byte) 0, 0);

                drawShopDetail(32, 50);
                break;
            case STATE_TUNING:
                Renderer.enqueueImage(68, 0, 0, 20, (byte) 0, 0);

                drawTuningScreen(32, 50);
                break;
            case STATE_ERROR:
                Renderer.fillBackground(g, 0x000000);

                Renderer.enqueueText((byte) 4, "Извините! Вы не", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
                Renderer.enqueueText((byte) 4, "Там могут быть преобразованы автомобили", 120, 170, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
                break;
        }

        // Runs after the state's drawing so its characters join the same frame's queue.
        if (messageActive)
            typeMessage();

        // The engine's own queued sprites are drawn before this canvas's queue is flushed.
        RaceGame.drawQueuedSprites(g);
        flushDrawQueue(g);

    }

    private void drawEmpty() {
    }

    /**
     * Adds 2 per paint and grows both red bars to animFrame * 2 px. They reach 240 px at 120,
     * after 60 paints, when the race starts. The engine receives 2, 4, up to 118, and then 0 on
     * the final paint, because animFrame is reset first.
     */
    private void drawLoading() {
        animFrame += 2;

        Renderer.enqueueImage(63, 0, 179, 36, (byte) 0, 4);
        Renderer.enqueueCheckedFilledShape((byte) 1, 0, 140, animFrame * 2, 3, true, 36, 0xFF0000, 0);
        Renderer.enqueueCheckedFilledShape((byte) 1, 0, 179, animFrame * 2, 3, true, 20, 0xFF0000, 0);

        if (animFrame >= 120) {
            animFrame = 0;
            setState(STATE_GAME);

        }

        gameEngine.setState(animFrame);

    }

    /**
     * Black full-screen fill, a heading at y 4, then the aboutText lines. Only the right soft key
     * label is shown, but both soft keys, fire and clear all return.
     */
    private void drawAbout() {
        Renderer.enqueueCheckedFilledShape((byte) 1, 0, 0, 240, 320, true, 20, 0, 0);
        Renderer.enqueueText((byte) 4, "\u5173      \u4e8e", 120, 4, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        for (int i = 0; i < aboutText.length; i++) {
            Renderer.enqueueText((byte) 4, aboutText[i], 120, 25 + i * 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        }
        drawSoftKeys(-1, 1);
    }

    /**
     * Set by drawHelp and read by keyPressed to stop at the last page. It is 0 until help has been
     * painted once.
     */
    private int helpPageCount;

    /**
     * animFrame is the page number. Values outside the range wrap: with 4 pages, 5 becomes (5 + 4)
     * % 4 = 1 and -1 becomes 3. This covers values down to -helpPageCount.
     */
    private void drawHelp() {
        int linesPerPage = 6;

        helpPageCount = (helpText.length - 1) / linesPerPage + 1;

        if (animFrame >= helpPageCount || animFrame < 0) {
            animFrame = (animFrame + helpPageCount) % helpPageCount;
        }

        int startIndex = animFrame * linesPerPage;

        Renderer.enqueueCheckedFilledShape((byte) 1, 0, 0, 240, 320, true, 20, 0, 0);
        // The heading is at y 90 and page lines at 115 + 20i, all shifted by scrollX and scrollY.
        Renderer.enqueueText((byte) 4, "Помощь", scrollX + 120 + 1, scrollY + 30 + 60, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);

        for (int i = 0; i < linesPerPage; i++) {
            if (startIndex + i >= helpText.length)
                break;
            Renderer.enqueueText((byte) 4, helpText[startIndex + i], scrollX + 120, scrollY + 55 + i * 20 + 60, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        }

        // The arrows follow the page limits in keyPressed: no left arrow on page 0 and no right
        // arrow on the last page.
        if (animFrame != 0) {
            Renderer.enqueueText((byte) 4, "<<", scrollX + 120 - 1, scrollY + 174 + 60, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 1);
        }

        if (animFrame != helpPageCount - 1) {
            Renderer.enqueueText((byte) 4, ">>", scrollX + 120 + 1, scrollY + 174 + 60, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 1);
        }

        drawSoftKeys(-1, 1);

    }

    /**
     * Shows the name of the track numbered musicTrack. On confirm, keyPressed turns music off for
     * track 0 and plays tracks 1 to 3.
     */
    private void drawMusicMenu(Graphics g) {
        Renderer.fillBackground(g, 0x000000);
        Renderer.enqueueText((byte) 4, "Музыка", 120, 140, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);

        String[] items = { "Бесплатная музыка", "Музыка 1", "Музыка 2", "Музыка 3" };

        Renderer.enqueueText((byte) 4, items[musicTrack], 120, 180, Graphics.TOP | Graphics.HCENTER, 0xFFFF00, 1);

        drawSoftKeys(3, 1);
    }

    boolean pendingMusicStart = false;

    /**
     * musicTrack stays within 0 to 3 through the music menu's wrapping.
     */
    static boolean musicOn = false;
    static byte musicTrack = 0;

    /**
     * Called by the system when the canvas becomes visible again.
     */
    public void showNotify() {
        // With music on, the layer is stopped now and renderLayers waits for the next paint. If
        // the race is paused, it returns to STATE_GAME with messageShown set.
        if (musicOn) {
            pendingMusicStart = true;
            Track.stopLayer(musicTrack);
        }
        if (state == STATE_PAUSED) {
            setState(STATE_GAME);
            messageShown = true;
            // Requests a paint so that the single race frame, which then returns to STATE_PAUSED,
            // runs without waiting.
            repaint();

        }
    }

    /**
     * Called by the system when the canvas is about to be hidden.
     */
    public void hideNotify() {
        // Hiding during play pauses the race, and setState's own music call for that
        // state also runs.
        if (musicOn) {
            pendingMusicStart = true;
            Track.stopLayer(musicTrack);
        }
        if (state == STATE_GAME) {
            setState(STATE_PAUSED);
        }
    }

    byte lastKey;

    /**
     * ////////////////////////////////////////////////////////
     * Handle keys:
     * ////////////////////////////////////////////////////////
     */
    public void keyPressed(int keyCode) {
        // Each state handles its own keys. Number keys use the KEY_NUM constants that Canvas
        // defines, and arrows and soft keys use the negative constants above.
        switch (state) {
            case STATE_INTRO:
                // Keys skip nothing until the prompt at step 85. Setting 86 makes the next paint
                // go to the main menu.
                if (animFrame >= 85) {
                    animFrame = 86;
                }
                break;
            case STATE_ABOUT:
                switch (keyCode) {
                    case KEY_CLEAR:
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        setState(previousState);
                        break;
                }
                break;
            case STATE_CAR_DETAIL:

                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_START_MENU);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        if (carOwned[selectedCar]) {
                            // chosenCar is kept before selectedCar is zeroed. gameMode 2 goes
                            // straight to loading; other modes open the stage screen with
                            // panelTimer 5 so that only the opening half plays.
                            chosenCar = (byte) selectedCar;

                            selectedCar = 0;

                            if (gameMode == 2) {

                                Renderer.releaseImagesExcept(new int[] { 0 });
                                setState(STATE_LOADING);
                            } else {
                                panelTimer = 5;
                                setState(STATE_STAGE_SELECT);
                            }

                        }

                        break;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        // The car cursor wraps across the six cars, from 5 to 0 and from 0 to 5.
                        selectedCar = (selectedCar) > 4 ? 0 : selectedCar + 1;
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        selectedCar = (selectedCar) < 1 ? 5 : selectedCar - 1;

                        break;

                }

                break;
            case STATE_PAUSED:
                // Only the right soft key resumes, and it clears messageShown.
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_GAME);
                        messageShown = false;
                        break;

                }
                break;

            case STATE_GAME:
                if (inputLocked)
                    return;
                // The engine sees every key first, soft keys included, before this switch pauses
                // the race or opens the options menu.
                gameEngine.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_PAUSED);
                        break;

                    case KEY_SOFT_LEFT:
                        setState(STATE_OPTIONS_MENU);
                        break;
                }
                break;

            case STATE_HELP:
                switch (keyCode) {
                    case KEY_CLEAR:
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        animFrame = 0;
                        setState(previousState);
                        break;
                    case KEY_RIGHT:
                        // Help pages stop at both ends instead of wrapping.
                        if (animFrame < helpPageCount - 1) {
                            animFrame++;
                        }
                        break;
                    case KEY_LEFT:
                        if (animFrame > 0) {
                            animFrame--;
                        }
                        break;
                }
                break;
            case STATE_MUSIC_MENU:

                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        // Tracks 1 to 3 start playing, and track 0 stops all four layers and turns
                        // music off.
                        if (musicTrack > 0) {
                            musicOn = true;
                            gameEngine.world.renderLayers(musicTrack);
                            break;
                        }
                        musicOn = false;
                        for (int i = 0; i < 4; i++)
                            gameEngine.world.stopLayer(i);
                        break;
                    case KEY_DOWN:
                    case KEY_NUM8:
                        // musicTrack cycles 0, 1, 2, 3 and back to 0.
                        musicTrack = (byte) (musicTrack > 2 ? 0 : musicTrack + 1);
                        break;

                    case KEY_UP:
                    case KEY_NUM2:
                        musicTrack = (byte) (musicTrack < 1 ? 3 : musicTrack - 1);
                        break;

                }
                break;
            case STATE_ERROR:
                // Any key leaves the error screen for the main menu.
                setState(STATE_MAIN_MENU);
                break;
            case STATE_START_MENU:
                // Keys are ignored until animFrame reaches 10, when the entry animation has drawn
                // all rows. The start menu also accepts 8 and 2, while the main and options menus
                // use only the arrows.
                if (animFrame >= 10) {
                    switch (keyCode) {

                        case KEY_SOFT_LEFT:
                        case KEY_FIRE:
                        case KEY_NUM5:
                            selectPressed = true;
                            break;

                        case KEY_DOWN:
                        case KEY_NUM8:
                            // The row cursor wraps between 0 and 4 in both directions.
                            selectedIndex = selectedIndex > 3 ? 0 : selectedIndex + 1;
                            break;
                        case KEY_UP:
                        case KEY_NUM2:
                            selectedIndex = selectedIndex < 1 ? 4 : selectedIndex - 1;
                            break;

                    }
                }
                break;
            case STATE_MAIN_MENU:
                if (animFrame >= 10) {
                    switch (keyCode) {

                        case KEY_SOFT_LEFT:
                        case KEY_FIRE:

                        case KEY_NUM5:
                            selectPressed = true;
                            break;

                        case KEY_DOWN:
                            selectedIndex = selectedIndex > 3 ? 0 : selectedIndex + 1;
                            break;
                        case KEY_UP:
                            selectedIndex = selectedIndex < 1 ? 4 : selectedIndex - 1;
                            break;

                    }
                }
                break;
            case STATE_OPTIONS_MENU:
                if (animFrame >= 10) {
                    switch (keyCode) {

                        case KEY_SOFT_LEFT:
                        case KEY_FIRE:

                        case KEY_NUM5:
                            selectPressed = true;
                            break;

                        case KEY_DOWN:
                            selectedIndex = selectedIndex > 3 ? 0 : selectedIndex + 1;
                            break;
                        case KEY_UP:
                            selectedIndex = selectedIndex < 1 ? 4 : selectedIndex - 1;
                            break;

                    }
                }
                break;
            case STATE_MUSIC_PROMPT:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        // Both answers create layers 2 and 3. The yes branch also starts layer 1
                        // and sets musicTrack to 1. Both resume the intro at step 40.
                        musicOn = false;
                        Track.layers[2] = new MidiPlayer("/mid/bg2.mid", -1);
                        Track.layers[3] = new MidiPlayer("/mid/bg3.mid", -1);

                        setState(STATE_INTRO);
                        // Resume the intro right after the music prompt
                        animFrame = 40;
                        break;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_NUM5:
                        musicOn = true;

                        Track.layers[2] = new MidiPlayer("/mid/bg2.mid", -1);
                        Track.layers[3] = new MidiPlayer("/mid/bg3.mid", -1);
                        gameEngine.world.renderLayers(1);

                        musicTrack = 1;

                        setState(STATE_INTRO);
                        animFrame = 40;
                        break;
                }
                break;
            case STATE_PAUSE:
                // animFrame is the cursor here and wraps over 0 to 2. Fire on 0 loads, on 1 goes
                // to the main menu, and on 2 does nothing.
                switch (keyCode) {

                    case KEY_SOFT_LEFT:

                    case KEY_FIRE:
                        switch (animFrame) {
                            case 0:

                                setState(STATE_LOADING);

                                break;
                            case 1:
                                setState(STATE_MAIN_MENU);
                                break;
                        }
                        break;
                    case KEY_DOWN:
                        animFrame = animFrame + 1 >= 3 ? 0 : animFrame + 1;
                        break;
                    case KEY_UP:
                        animFrame = animFrame - 1 <= -1 ? 2 : animFrame - 1;
                        break;
                }
                break;
            case STATE_STAGE_SELECT:
                // Keys are ignored while the panel animation runs.
                if (panelTimer == 0) {
                    switch (keyCode) {
                        case KEY_SOFT_RIGHT:

                            setState(STATE_CAR_DETAIL);
                            break;

                        case KEY_SOFT_LEFT:
                        case KEY_FIRE:
                        case KEY_NUM5:
                            if (stageUnlocked[selectedIndex]) {

                                selectedStage = (byte) selectedIndex;

                                setState(STATE_LOADING);

                            }

                            break;

                        case KEY_DOWN:
                        case KEY_NUM8:
                            scrollIndex = 0;
                            // A selection change sets panelTimer to 10, which plays the panel
                            // closing and reopening around the new stage.
                            panelTimer = 10;
                            selectedIndex = selectedIndex > 3 ? 0 : selectedIndex + 1;
                            break;
                        case KEY_UP:
                        case KEY_NUM2:
                            panelTimer = 10;
                            scrollIndex = 0;
                            selectedIndex = selectedIndex < 1 ? 4 : selectedIndex - 1;
                            break;

                    }
                }
                break;

            case STATE_SHOP:

                switch (keyCode) {
                    case KEY_SOFT_LEFT:
                    case KEY_NUM5:

                    case KEY_FIRE:
                        // An owned car opens tuning in view mode on option 0. An unowned car is
                        // bought and opened only if money covers the price. With 100000 money, car
                        // 1 at 200000 does nothing.
                        if (carOwned[shopCar]) {
                            tuneOption = 0;
                            tuneValue = 0;
                            viewMode = true;

                            setState(STATE_TUNING);

                        } else {
                            if (money >= carPrice[shopCar]) {
                                money -= carPrice[shopCar];
                                carOwned[shopCar] = true;

                                tuneOption = 0;
                                tuneValue = 0;
                                viewMode = true;

                                setState(STATE_TUNING);

                            }

                        }

                        break;

                    case KEY_SOFT_RIGHT:
                        setState(STATE_START_MENU);
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        shopCar = (shopCar) < 1 ? 5 : shopCar - 1;
                        break;
                    case KEY_RIGHT:
                    case KEY_NUM6:
                        shopCar = (shopCar) > 4 ? 0 : shopCar + 1;
                        break;

                }
                break;

            case STATE_TUNING:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:

                        // The right soft key first leaves level choice; a second press leaves the
                        // screen.
                        if (!viewMode) {
                            viewMode = true;
                            break;
                        }
                        setState(STATE_START_MENU);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_NUM5:

                    case KEY_FIRE:
                        // The first confirm starts level choice and the second buys. An installed
                        // level has price 0, so choosing it again costs nothing but still saves.
                        if (viewMode) {
                            viewMode = false;
                            break;
                        }

                        if (money >= selectedPrice) {
                            money -= selectedPrice;

                            int index = 0;

                            switch (tuneOption) {
                                case 0:
                                    index = 0;
                                    break;
                                case 1:
                                    index = 4;
                                    break;
                                case 2:
                                    index = 5;
                                    break;
                                case 3:
                                    index = 7;
                                    break;

                            }

                            // Uses the column mapped from tuneOption above, which must match the
                            // mapping in drawTuningScreen.
                            upgradeLevels[shopCar][index] = tuneValue;
                            viewMode = true;

                            tuneValue = 0;

                            // Any exception from saveGame is swallowed, and the purchase stays in
                            // memory.
                            try {
                                RaceGame.saveGame();
                            } catch (Exception e) {
                            }

                        }
                        break;

                    case KEY_RIGHT:
                    case KEY_NUM6:
                        if (viewMode) {
                            // Left and right move between grid columns in view mode. Adding 2 mod
                            // 4 swaps 0 with 2 and 1 with 3.
                            tuneOption += 2;
                            tuneOption %= 4;

                            break;
                        }
                        // tuneValue wraps within 0 to max - 1. For option 1, with max 3, it goes
                        // from 2 to 0.
                        tuneValue = tuneValue > tuneMaxLevels[tuneOption] - 2 ? 0 : tuneValue + 1;
                        break;
                    case KEY_LEFT:
                    case KEY_NUM4:
                        if (viewMode) {
                            tuneOption += 2;
                            tuneOption %= 4;

                            break;
                        }

                        tuneValue = tuneValue < 1 ? tuneMaxLevels[tuneOption] - 1 : tuneValue - 1;
                        break;
                    case KEY_DOWN:
                    case KEY_NUM8:
                        if (viewMode) {
                            // Down cycles the options 0 to 3 in view mode and does nothing while
                            // choosing.
                            tuneOption = tuneOption > 2 ? 0 : tuneOption + 1;
                        }
                        break;
                    case KEY_UP:
                    case KEY_NUM2:

                        if (viewMode) {
                            tuneOption = tuneOption < 1 ? 3 : tuneOption - 1;
                            break;
                        }
                        // Up while choosing cancels the choice and resets tuneValue to 0.
                        viewMode = true;
                        tuneValue = 0;
                        break;

                }
                break;

        }
    }

    public void keyReleased(int keyCode) {
        // Every key release, in any state, releases the engine's steering.
        gameEngine.releaseSteering();
    }

    private void flushDrawQueue(Graphics g) {

        // The queue is sorted before drawing, so the order of priorities decides what appears on
        // top.
        Renderer.sortQueueByPriority();

        // Draw the queue from the last entry to the first, then clear it.
        for (int i = Renderer.queueSize - 1; i >= 0; i--) {
            Renderer.drawQueued(g, Renderer.queue[i]);
        }
        // Resetting the count keeps this frame's entries from being drawn again; the array itself
        // is reused.
        Renderer.queueSize = 0;
    }

}
