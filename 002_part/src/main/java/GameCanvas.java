import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All game state is held in static fields, so there is one shared set however many instances
 * exist. instance refers to the canvas object itself.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] palette;
    /**
     * Vector methods are synchronized, so a single add or remove is atomic between the painting
     * thread and this Runnable's thread. A check followed by a removal is not atomic. The initial
     * capacity of 10 only sets the first allocation, and the queue grows past it.
     */
    public static Vector eventQueue = new Vector(10);
    public static Screen currentScreen = null;
    public static boolean firstFrame = true;
    public static boolean dragging = false;
    public static long lastFrameTime = 0L;
    public static Screen nextScreen = null;
    /**
     * Twenty entries, matching the size of menuStack.
     */
    public static int[] menuIndex = new int[20];
    public static int gridLeft = 146;
    public static int frameDelay = 148;
    public static String statusText;
    public static boolean paused = false;
    public static int screenMode = -1;
    public static int fortuneY = 72;
    public static boolean fortuneInit = true;
    public static boolean audioEnabled = true;
    public static boolean menuOpen = false;
    public static long startTime;
    public static boolean inTransition = false;
    public static boolean gameOver = false;
    public static int fillLevel = 31;
    public static int frameDelay2 = 30;
    /**
     * Computed once, when the class initializes, from fillLevel: 120 - 31 / 2 = 120 - 15 = 105
     * with integer division. fillLevel must stay declared above this line, because Java rejects a
     * forward reference in a static field initializer. Later changes to fillLevel do not update
     * this value.
     */
    public static int boardOriginX2 = 120 - fillLevel / 2;
    public static int boardOriginY2 = -8;
    public static Image backgroundImage;
    public static boolean isTutorial = false;
    public static boolean buttonPressed = false;
    public static boolean touched = false;
    public static boolean blinkPending = false;
    public static boolean blinkMode = false;
    public static boolean blockInput = true;
    public static int itemSelected;
    public static boolean exitPending;
    public static int transitionDirX;
    public static int transitionDirY;
    public static boolean soundEnabled = true;
    public static boolean visible = false;
    public static boolean compressionEnabled = true;
    public static boolean cursorSet = false;
    public static boolean cursorPressed = false;
    public static boolean touchDown = false;
    public static int itemLeft = 0;
    public static int itemTop = 0;
    public static int itemBottom = 0;
    public static boolean hashPressed = false;
    public static boolean backPressed = false;
    public static boolean curtainVisible = false;
    public static boolean loaded = false;
    public static boolean completing = false;
    public static boolean reset = false;
    public static boolean clear = false;
    public static boolean promoShown = false;
    public static boolean touch = false;
    public static boolean actionPressed = false;
    public static boolean fire = false;
    public static boolean tutorialActive = false;
    public static boolean isSuspended = false;
    public static boolean isFullScreen = false;
    /**
     * anchorX and anchorY are parallel, with eight points each.
     */
    public static final int[] rowOffsets = {15, 31, 48, 64, 80};
    public static final int[] anchorX = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] anchorY = {233, 144, 118, 235, 152, 120, 177, 110};
    public static final int[] highlightColors;
    public static final int[] tileColors;
    public static final byte[] slotOrder;
    public static final boolean[] slotEnabled;
    public static final boolean[] slotVisible;
    public static final int[] levelSteps;
    public static final int[] alternation;
    public static int columns;
    public static int centerX;
    public static GameCanvas instance;
    public static int startupPhase;
    public static boolean isCanvasReady;
    public static int leftItem;
    public static boolean needRepaint;
    public static boolean keyLocked;
    public static boolean menuWillShow;
    public static long pauseStart;
    public static int extraMenuItem;
    public static Image offscreen;
    public static Graphics offscreenGraphics;
    public static boolean repaintPending;
    public static boolean screenDirty;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyCode;
    public static boolean keyHeld;
    public static boolean keyReleased;
    public static int[] mainMenuItems;
    public static int[] mainMenuItemsShort;
    public static int[] optionsMenuItems;
    public static int[] soundMenuItems;
    public static int[] helpMenuItems;
    public static int[] pauseMenuItems;
    public static int[] confirmMenuItems;
    public static int[] gameMenuItems;
    public static int[] bonusMenuItems;
    public static int[] startMenuItems;
    public static int[] settingsMenuItems;
    public static int[] extraMenuItems;
    public static int[] exitMenuItems;
    public static int[] shopMenuItems;
    public static int[] rankMenuItems;
    public static int[] currentMenuItems;
    public static int menuSize;
    public static byte[] menuStack;
    public static byte menuDepth;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuLineHeight;
    public static int menuVisibleRows;
    public static int menuTitleId;
    public static int[] reelPositions;
    public static int[][] reelStrips;
    public static int[] reelSpeeds;
    public static int selectedReel;
    public static boolean reelsSpinning;
    public static int leftSoftkey;
    public static int rightSoftkey;
    public static boolean softkeysChanged;
    public static int softkeyY;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static boolean messageVisible;
    public static int scrollX;
    public static int scrollY;
    public static int scrollMax;
    public static int scrollStep;
    public static int pendingState;
    public static int stateTimer;
    public static int gameState;
    public static int previousState;
    public static int subState;
    public static boolean[] stateHasSoftkeys;
    public static short betAmount;
    public static short winAmount;
    public static Entity activeEntity;
    public static Entity[] entities;
    public static Entity selectedEntity;
    public static int entityCount;
    public static int entityIndex;
    private static boolean loadingStarted;
    private static boolean loadingDone;
    public static int loadProgress;
    public static int loadStep;
    public static int loadTotal;
    public static short[] textOffsets;
    public static int textId;
    public static int textLines;
    public static Sprite fontSprite;
    public static Sprite smallFontSprite;
    public static Sprite iconSprite;
    public static Sprite cardSprite;
    public static Sprite chipSprite;
    public static int animFrame;
    public static boolean animRunning;
    public static boolean animLoop;
    public static int animTimer;
    public static int animDelay;
    public static Entity cursorEntity;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int cursorSpeed;
    public static boolean cursorVisible;
    public static final int[] bonusIds;
    public static final int[] bonusMasks;
    public static int bonusMask;
    public static int bonusCount;
    public static int bonusTimer;
    public static int bonusX;
    public static int bonusY;
    public static int bonusIndex;
    public static byte gameMode;
    public static final int[] charCodes;
    public static int charIndex;
    public static int charCount;
    public static byte[] nameBuffer;
    public static byte[] codeBuffer;
    public static int nameLength;
    public static int codeLength;
    public static byte[] inputBuffer;
    public static byte[] outputBuffer;
    public static int inputLength;
    public static int outputLength;
    public static boolean inputActive;
    public static int inputCursor;
    public static int inputX;
    public static int inputY;
    public static int inputWidth;
    public static boolean cardsDealt;
    public static int dealerScore;
    public static int playerScore;
    public static int dealerCards;
    public static int playerCards;
    public static int dealerTotal;
    public static int playerTotal;
    public static int currentBet;
    public static int lastBet;
    public static int payout;
    public static int winnings;
    public static int losses;
    public static boolean roundOver;
    public static boolean playerWon;
    public static boolean canBet;
    public static byte roundResult;
    public static int gridX;
    public static int gridY;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridSize;
    public static boolean gridReady;
    public static int selX;
    public static int selY;
    public static int dragX;
    public static int dragY;
    public static int dropX;
    public static int dropY;
    public static boolean dropAllowed;
    public static boolean dropPending;
    public static int[] lineX;
    public static int[] lineY;
    public static int boardColumns;
    public static int boardRows;
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int[] cellX;
    public static int[] cellY;
    public static int[] cellTargetX;
    public static int[] cellTargetY;
    public static int[] cellSpeedX;
    public static int[] cellSpeedY;
    public static byte[] cellType;
    public static byte[] cellState;
    public static byte[] cellFlags;
    public static byte[] cellMarks;
    public static int[] cellTimer;
    public static int cellCount;
    public static int[] cellScore;
    public static int[] cellAlpha;
    public static int[] cellFrame;
    public static int[] cellDelay;
    public static int[] cellOffset;
    public static int[] cellColor;
    public static int matchCount;
    public static int matchScore;
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupValue;
    public static int popupCount;
    public static int popupIndex;
    public static byte[] levelData;
    public static int[] levelGoals;
    public static int[] levelTimes;
    public static int[] itemCounts;
    public static int level;
    public static int levelTarget;
    public static int colorCount;
    public static int timeLeft;
    public static int timeTotal;
    public static int movesLeft;
    public static int movesTotal;
    public static int multiplier;
    public static int score;
    public static int displayedScore;
    public static int highScore;
    public static int comboCount;
    public static int chainCount;
    public static int bestChain;
    public static int[] particleX;
    public static int[] particleY;
    public static byte[] particleLife;
    public static int particleIndex;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int flashTimer;
    public static int flashColor;
    public static boolean flashActive;
    public static String hintText;
    public static int hintX;
    public static int hintY;
    public static int hintTimer;
    public static int hintCell;
    public static int hintDelay;
    public static int idleTimer;
    public static int tickCount;
    public static int frameCount;
    public static int fps;
    public static int sleepTime;
    public static int frameTime;
    public static String titleText;
    public static String subtitleText;
    public static boolean titleVisible;
    public static boolean subtitleVisible;
    public static boolean boardLocked;
    public static int[] cellOrder;
    public static boolean shuffling;
    public static int shuffleStep;
    public static int shuffleCount;
    public static boolean falling;
    public static int fallSpeed;
    public static int fallStep;
    public static int fallCount;
    public static int swapFrom;
    public static int swapTo;
    public static int swapStep;
    public static boolean swapping;
    public static int swapTimer;
    public static Entity[] tileEntities;
    public static Entity[] effectEntities;
    public static int effectCount;
    public static int effectTimer;
    public static int effectX;
    public static int effectY;
    public static int effectType;
    public static int effectFrame;
    public static int bonusScore;
    public static int timeBonus;
    public static int levelBonus;
    public static int totalBonus;
    public static int starCount;
    public static int starTimer;
    public static int resultTimer;
    public static int resultStep;
    public static int resultChoice;
    public static boolean resultShown;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialPage;
    public static int tutorialX;
    public static int tutorialY;
    public static boolean tutorialDone;
    public static int rankIndex;
    public static byte[] rankData;
    public static boolean rankChanged;
    public static final int[] rankScores;
    public static final int[] rankRewards;
    public static int rankCount;
    public static int[] rankTable;
    public static int statGames;
    public static int statWins;
    public static int statLosses;
    public static int statBest;
    public static int statTotal;
    public static int statStreak;
    public static byte statVersion;
    public static int recordCount;
    public static byte[] settingsRecord;
    public static int settingsRecordId;
    public static byte[] scoreRecord;
    public static int scoreRecordId;
    public static byte[] progressRecord;
    public static int progressRecordId;
    public static byte[] statsRecord;
    public static int statsRecordId;
    public static byte[] bonusRecord;
    public static int bonusRecordId;
    public static byte[] unlockRecord;
    public static int unlockRecordId;
    public static boolean recordsLoaded;
    public static boolean recordsDirty;
    public static int statIndex;
    public static int[] statValues;
    public static int[] statTargets;
    public static int[] statRewards;
    public static int[] statProgress;
    public static int achievementIndex;
    public static int achievementTimer;
    public static int achievementX;
    public static int achievementY;
    public static int achievementCount;
    public static int[] achievementFlags;
    public static int totalSpins;
    public static int totalWins;
    public static int totalLosses;
    public static int totalBets;
    public static int totalPayout;
    public static int biggestWin;
    public static int jackpots;
    public static int doubles;
    public static int triples;
    public static int bonusRounds;
    public static int freeSpins;
    public static int perfectRounds;
    public static int comboMax;
    public static int timePlayed;
    public static int levelsCleared;
    public static int hintsUsed;
    public static int shufflesUsed;
    public static boolean statsChanged;
    public static int statsPage;
    public static int[] statsOrder;
    public static int statsScroll;
    public static int statsCount;
    public static final int[] patternSizes;
    public static int[][] levelLayouts;
    public static int[][] levelParams;
    public static int layoutIndex;
    public static int layoutCount;
    public static boolean layoutLoaded;
    public static int spinStep;
    public static int spinTimer;
    public static int spinSpeed;
    public static int spinTarget;
    public static int spinResult;
    public static int spinCount;
    public static Sprite reelSprite;
    public static byte[] reelSymbols;
    public static int firstSymbol;
    public static int secondSymbol;
    public static int thirdSymbol;
    public static int symbolCount;
    public static int symbolIndex;
    public static boolean reelStopped;
    public static int winLine;
    public static int winSymbol;
    public static int winCount;
    public static String winText;
    public static String loseText;
    public static String infoText;
    public static String[] messageLines;
    public static int messageLineCount;
    public static int messageScroll;
    public static int messageTimer;
    public static boolean messageWaiting;
    public static boolean messageClosed;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogChoice;
    public static int dialogResult;
    public static short[] dialogTextIds;
    public static int dialogTextCount;
    public static int dialogTextIndex;
    public static Entity[] entityPool;
    public static int entityPoolSize;
    public static int entityPoolIndex;
    public static boolean poolFull;
    public static int bottomBarY;
    public static boolean bottomBarVisible;
    public static boolean topBarVisible;
    public static int barAnimX;
    public static int barAnimY;
    public static int[] barItemX;
    public static int[] barItemY;
    public static int barItemCount;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static Random random;
    public static Sprite[] sprites;
    private static String resourceName;
    private static int currentSound;
    private static int soundVolume;
    private static int soundLoops;
    private static int soundDelay;
    public static int[] resourceLengths;
    public static String[] soundMimeTypes;
    public static int[] soundFormats;
    public static int playingSound;
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    public static boolean soundAvailable;
    public static int queuedSound;
    public static int soundPriority;
    public static int soundTimer;
    public static int soundLength;
    private static int loadedSounds;
    private static int soundsToLoad;
    public static int[] keyHistory;
    public static int keyHistoryHead;
    public static int keyHistoryTail;
    public static byte[][] packData;
    public static short[][] packOffsets;
    public static String packName;
    public static int packIndex;
    public static int[] imageOffsets;
    public static byte[][] imageData;
    public static final int[] imageHeaders;
    public static int[] imageSizes;
    public static int imageCount;
    public static short[] charWidths;
    public static byte[] textBuffer;
    public static final byte[] hexDigits;
    public static final byte[] separatorChars;
    public static boolean textReady;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int textColor;
    public static int textAnchor;
    public static String pendingText;
    public static int fadeAlpha;
    public static int fadeStep;
    public static int fadeTarget;
    public static int[] fadeColors;
    public static int fadeTimer;
    public static int fadeMode;
    private static int pointerX;
    private static int pointerY;
    private static boolean pointerDown;
    public static final int[] labelColors;
    public static final int[] labelWidths;
    public static int[] labelOffsets;
    public static int labelCount;
    public static int labelIndex;
    public static Sprite backgroundSprite;
    public static Sprite logoSprite;
    public static Sprite buttonSprite;
    public static Sprite arrowSprite;
    public static Sprite digitSprite;
    public static Sprite[] symbolSprites;
    public static Sprite frameSprite;
    public static Sprite lightSprite;
    public static Sprite[] effectSprites;
    public static Sprite popupSprite;
    public static Sprite starSprite;
    public static Sprite coinSprite;
    public static Sprite hintSprite;
    public static boolean spritesLoaded;
    public static int loadIndex;
    public static int loadCount;
    public static String appVersion;
    private static String MIDlet_Version;
    private static String RECORD_STORE;

    static {
        // Initializers written at the field declarations run first, in textual order. This block
        // then runs once, when the class initializes. It is the only place the blank final arrays
        // receive their values, and Java requires each to be assigned exactly once before
        // initialization finishes.
        int[] glowColors = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        int[] frameColors = {5080069, 5080069, 12125952, 11691964, 1401774, 12194048, 14123264, 2331560};
        int[] glowColorsCopy = {16318421, 16449439, 16174859, 14662668, 16767515, 16769872};
        highlightColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] blankColors = {0, 0, 0, 0, 0, 0};
        int[] highlightColorsCopy = {16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
        int[] markerColors = {-65536, -8421505, -1470459, -16746752, -16776961, -65281};
        (new int[1])[0] = 0;
        int[] columnX = {182, 70, 14, 126};
        int[] slotX = {66, 120, 174, 66, 120, 174};
        int[] slotY = {88, 98, 88, 144, 154, 144};
        tileColors = new int[]{3889207, 7184671, 5057123, 9398204, 9580079, 14835527, 5974627, 10837167, 3102827, 1817562,
                7995392, 10485760, 9453568, 13663232, 1661541, 2067874};
        int[] tileGroups = {0, 2, 1, 2, 2, 1, 3, 2};
        int[] tileRanks = {0, 2, 1, 1, 3, 3, 4, 4};
        int[] tileIdentity = {0, 1, 2, 3, 4, 5, 6, 7};
        int[] tileAliases = {0, 1, 2, 1, 3, 4, 5, 6};
        // slotOrder, slotEnabled and slotVisible share a length of 10, so one index is valid in
        // all three. The two boolean tables currently hold identical values.
        slotOrder = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        slotEnabled = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        slotVisible = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        boolean[] tileMovable = {true, true, true, false, true, false, true, true};
        // Five ascending entries: 0, 40, 60, 80, 120.
        levelSteps = new int[]{0, 40, 60, 80, 120};
        // Eight entries that alternate 1 and 0, starting with 1.
        alternation = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        columns = 4;
        centerX = 120;
        startupPhase = 0;
        isCanvasReady = false;
        leftItem = -1;
        needRepaint = false;
        menuWillShow = false;
        // -1 is a value System.currentTimeMillis never returns for a current time.
        pauseStart = -1L;
        extraMenuItem = 64;
        repaintPending = false;
        screenDirty = false;
        keyHeld = false;
        // keyReleased starts true and keyHeld false, so the state begins with no key down.
        keyReleased = true;
        // The array copies extraMenuItem's value (64) at this moment. extraMenuItem must therefore
        // be set before this line, and later assignments to it leave the array unchanged.
        // mainMenuItemsShort below is the same list without that entry, with 10 items instead of
        // 11.
        mainMenuItems = new int[]{0, 1, 2, 4, extraMenuItem, 5, 28, 6, 7, 63, 57};
        mainMenuItemsShort = new int[]{0, 1, 2, 4, 5, 28, 6, 7, 63, 57};
        optionsMenuItems = new int[]{2, 15, 14, 8, 9, 10, 11, 12, 13, 56, 57};
        soundMenuItems = new int[]{4, 16, 17, 18, 20, 22, 56, 57};
        helpMenuItems = new int[]{5, 23, 25, 56, 57};
        pauseMenuItems = new int[]{63, 30, 5, 29, 31, 32, 0, 7, 63, 57};
        confirmMenuItems = new int[]{29, 56, 28};
        gameMenuItems = new int[]{22, 37, 38, 63, 57};
        bonusMenuItems = new int[]{51, 52, 53, 63, 57};
        startMenuItems = new int[]{0, 40, 41, 63, 57};
        settingsMenuItems = new int[]{2, 43, 44, 63, 57};
        extraMenuItems = new int[]{444, 40, 63, 63};
        exitMenuItems = new int[]{7, 34, 35, 63, 57};
        shopMenuItems = new int[]{45, 46, 47, 63, 57};
        rankMenuItems = new int[]{68, 49, 50, 63, 57};
        // This array holds at most 20 entries, the same as menuIndex, so a depth index of 20 or
        // more throws. A byte is wide enough for menuDepth in that range.
        menuStack = new byte[20];
        menuDepth = 0;
        menuCursor = 0;
        menuHeight = 0;
        // There are eight reel slots. reelStrips has eight null rows until each strip is assigned.
        // selectedReel is set to -1 below, outside the valid range 0..7.
        reelPositions = new int[8];
        reelStrips = new int[8][];
        reelSpeeds = new int[8];
        selectedReel = -1;
        leftSoftkey = 63;
        rightSoftkey = 63;
        pendingState = -1;
        stateTimer = 0;
        // This table has 46 entries, so any index into it must lie in 0..45. A larger index needs
        // a matching entry added here, or the lookup throws ArrayIndexOutOfBoundsException.
        stateHasSoftkeys = new boolean[]{false, false, false, true, true, true, true, false, false, false, false, true, true, false,
                false, true, true, false, false, false, false, true, false, false, false, false, false, false, false,
                false, true, true, true, true, true, false, true, false, true, true, true, true, true, true, true, true};
        betAmount = 0;
        winAmount = 0;
        entityCount = 0;
        loadingStarted = false;
        loadingDone = false;
        loadProgress = 0;
        loadStep = 0;
        loadTotal = 0;
        textId = -1;
        animTimer = 0;
        animDelay = 0;
        cursorX = 0;
        cursorVisible = false;
        // bonusIds and bonusMasks are parallel, with six entries each. Each mask is a distinct
        // power of two. Any combination OR'd together stays within 0..63, and each bit can be
        // tested on its own.
        bonusIds = new int[]{22, 23, 24, 25, 26, 27};
        bonusMasks = new int[]{1, 2, 4, 8, 16, 32};
        bonusIndex = 0;
        gameMode = 0;
        charCodes = new int[]{190, 0, 191, 216, 191, 217, 192, 178, 192, 181, 192, 184, 192, 187, 192, 176, 192, 174, 193, 8,
                193, 9, 193, 10, 193, 11, 193, 12, 193, 13, 193, 14};
        charIndex = 0;
        charCount = 0;
        // The capacities are fixed: 8 bytes for the name and 16 for the code. Both lengths start
        // at 0.
        nameBuffer = new byte[8];
        codeBuffer = new byte[16];
        int[] emptyCounters = {0, 0, 0, 0, 0};
        nameLength = 0;
        codeLength = 0;
        // These are fixed 64-byte buffers. inputLength and outputLength start at 0 and must stay
        // within 64.
        inputBuffer = new byte[64];
        outputBuffer = new byte[64];
        inputLength = 0;
        cardsDealt = false;
        dealerScore = 0;
        playerScore = 0;
        dealerCards = 0;
        playerCards = 0;
        dealerTotal = 0;
        playerTotal = 0;
        currentBet = 0;
        lastBet = 0;
        payout = 0;
        winnings = 0;
        losses = 0;
        roundOver = false;
        playerWon = false;
        canBet = true;
        dropPending = false;
        lineX = new int[9];
        lineY = new int[9];
        // The board is 7 by 7. Every per-cell array below is sized to 49 (7 * 7) directly rather
        // than computed from boardColumns and boardRows. Changing either dimension means resizing
        // all of them, along with cellOrder and the second dimension of levelLayouts.
        boardColumns = 7;
        boardRows = 7;
        cellX = new int[49];
        cellY = new int[49];
        cellTargetX = new int[49];
        cellTargetY = new int[49];
        cellSpeedX = new int[49];
        cellSpeedY = new int[49];
        cellType = new byte[49];
        cellState = new byte[49];
        cellFlags = new byte[49];
        cellMarks = new byte[49];
        cellTimer = new int[49];
        cellScore = new int[49];
        cellAlpha = new int[49];
        cellFrame = new int[49];
        cellDelay = new int[49];
        cellOffset = new int[49];
        cellColor = new int[49];
        // There are five popup slots in parallel arrays. popupIndex starts at the first one.
        popupX = new int[5];
        popupY = new int[5];
        popupValue = new int[5];
        popupIndex = 0;
        itemCounts = new int[4];
        colorCount = 6;
        // Starts at 1, the neutral value for multiplication.
        multiplier = 1;
        // There are 32 particle slots in parallel arrays. particleIndex starts at -1, one below
        // the first valid slot.
        particleX = new int[32];
        particleY = new int[32];
        particleLife = new byte[32];
        particleIndex = -1;
        boardLocked = false;
        cellOrder = new int[49];
        shuffling = false;
        shuffleStep = 0;
        shuffleCount = 0;
        falling = false;
        fallSpeed = 1;
        swapStep = 1;
        effectCount = 0;
        resultChoice = -1;
        resultShown = false;
        tutorialPage = 0;
        tutorialDone = false;
        rankChanged = false;
        // rankScores and rankRewards are parallel, with 15 entries each, and both are strictly
        // ascending. The score steps are not uniform: they rise by 250 up to 1500, by 500 to 2000,
        // by 250 to 2500, then by 500 up to 6000. A threshold therefore can't be derived from its
        // index. Rewards rise by 5 per step.
        rankScores = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        rankRewards = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        rankTable = new int[6];
        // MIDP RecordStore record IDs start at 1, so -1 never equals a real record ID.
        settingsRecordId = -1;
        scoreRecordId = -1;
        progressRecordId = -1;
        statsRecordId = -1;
        bonusRecordId = -1;
        unlockRecordId = -1;
        statIndex = 0;
        statValues = new int[6];
        statTargets = new int[6];
        statRewards = new int[6];
        statProgress = new int[6];
        achievementFlags = new int[6];
        totalSpins = 0;
        totalWins = 0;
        totalLosses = 0;
        totalBets = 0;
        totalPayout = 0;
        biggestWin = 0;
        jackpots = 0;
        doubles = 0;
        triples = 0;
        bonusRounds = 0;
        freeSpins = 0;
        perfectRounds = 0;
        comboMax = 0;
        timePlayed = 0;
        levelsCleared = 0;
        hintsUsed = 0;
        shufflesUsed = 0;
        statsChanged = false;
        statsPage = 0;
        statsOrder = new int[6];
        patternSizes = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        // There are 16 layouts with one value per board cell (49 each). levelParams holds 26
        // values for each of the same 16 slots.
        levelLayouts = new int[16][49];
        levelParams = new int[16][26];
        spinStep = 0;
        spinResult = -1;
        firstSymbol = -1;
        secondSymbol = -1;
        reelStopped = false;
        winLine = -1;
        winSymbol = -1;
        // The pool has 256 entity slots, all null at start, and entityPoolSize begins at 0.
        entityPool = new Entity[256];
        entityPoolSize = 0;
        bottomBarY = 309;
        bottomBarVisible = false;
        topBarVisible = true;
        barAnimX = 0;
        barAnimY = 0;
        barItemX = new int[3];
        barItemY = new int[3];
        vibrationEnabled = true;
        musicEnabled = true;
        // The no-argument constructor seeds from the clock, so sequences differ between runs. Pass
        // a fixed seed to reproduce one.
        random = new Random();
        currentSound = -1;
        soundLoops = 0;
        soundDelay = 0;
        // resourceLengths, soundFormats and soundStreams are parallel, with 29 slots each.
        // currentSound and playingSound start at -1, outside 0..28.
        resourceLengths = new int[29];
        // These are content-type strings in the form MMAPI's Manager.createPlayer accepts for a
        // stream: tone sequence, WAV and MIDI.
        soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        soundFormats = new int[29];
        playingSound = -1;
        soundStreams = new ByteArrayInputStream[29];
        soundAvailable = true;
        keyHistory = new int[32];
        keyHistoryHead = 0;
        keyHistoryTail = 0;
        // There are two pack slots. Rows of packData and packOffsets stay null until assigned.
        packData = new byte[2][];
        packOffsets = new short[2][];
        imageHeaders = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        charWidths = null;
        textBuffer = new byte[99];
        // ASCII "0123456789abcdef"
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        separatorChars = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
        textReady = false;
        pendingText = null;
        pointerDown = false;
        // labelColors and labelWidths are parallel, with eight entries each.
        labelColors = new int[]{4325631, 16771072, 16711875, 16711680, 65280, 255, 16711680, 17663};
        labelWidths = new int[]{39, 42, 34, 30, 30, 30, 25, 40};
        popupSprite = null;
        starSprite = null;
        appVersion = "x.x.x";
        // This is the standard application descriptor attribute name for the suite version, the
        // form MIDlet.getAppProperty looks up.
        MIDlet_Version = "MIDlet-Version";
        // RecordStore names are case-sensitive and limited to 32 characters. Changing this name
        // leaves records saved under the old name unreachable.
        RECORD_STORE = "CasinoDQ";
    }
}
