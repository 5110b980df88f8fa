import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All game state is held in static fields, so there is one shared set however many instances
 * exist. instance refers to the canvas object itself.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] registeredMenu;
    /**
     * Vector methods are synchronized, so a single add or remove is atomic between the painting
     * thread and this Runnable's thread. A check followed by a removal is not atomic. The initial
     * capacity of 10 only sets the first allocation, and the queue grows past it.
     */
    public static Vector touchRects = new Vector(10);
    public static Screen touchedRect = null;
    public static boolean dragTrackingEnabled = true;
    public static boolean isDragging = false;
    public static long dragStartTime = 0L;
    public static Screen lastDraggedRect = null;
    /**
     * Twenty entries, matching the size of lineOffsets.
     */
    public static int[] inGameMenuRowEntries = new int[20];
    public static int modeConfirmRowY = 146;
    public static int confirmRowY = 148;
    public static String continueString;
    public static boolean isLoading = false;
    public static int lastScreen = -1;
    public static int dialogIconY = 72;
    public static boolean collectibleGridPending = true;
    public static boolean imageNotLoaded = true;
    public static boolean gameplayRectsPending = false;
    public static long boardRectsTime;
    public static boolean waitingForFire = false;
    public static boolean mapDirectionPressed = false;
    public static int showTilesButtonWidth = 31;
    public static int showTilesButtonHeight = 30;
    /**
     * Computed once, when the class initializes, from showTilesButtonWidth: 120 - 31 / 2 = 120 - 15 = 105
     * with integer division. showTilesButtonWidth must stay declared above this line, because Java rejects a
     * forward reference in a static field initializer. Later changes to showTilesButtonWidth do not update
     * this value.
     */
    public static int showTilesButtonX = 120 - showTilesButtonWidth / 2;
    public static int showTilesButtonY = -8;
    public static Image showTilesImage;
    public static boolean hashPending = false;
    public static boolean leftArrowHeld = false;
    public static boolean rightArrowHeld = false;
    public static boolean inTick = false;
    public static boolean pointerBusy = false;
    public static boolean ignoreMenuDrag = true;
    public static int showTilesButtonOffsetX;
    public static boolean dragInProgress;
    public static int touchedRow;
    public static int touchedCol;
    public static boolean continueStringPending = true;
    public static boolean visible = false;
    public static boolean titleTunePending = true;
    public static boolean cursorSet = false;
    public static boolean exitRequested2 = false;
    public static boolean busyIndicatorOn = false;
    public static int busyIndicatorFrame = 0;
    public static int softPressed = 0;
    public static int pressedGameButton = 0;
    public static boolean selectionBlinking = false;
    public static boolean leftSoftTouched = false;
    public static boolean rightSoftTouched = false;
    public static boolean upTouched = false;
    public static boolean downTouched = false;
    public static boolean leftTouched = false;
    public static boolean rightTouched = false;
    public static boolean fireReleased = false;
    public static boolean leftSoftReleased = false;
    public static boolean rightSoftReleased = false;
    public static boolean upReleased = false;
    public static boolean downReleased = false;
    public static boolean leftReleased = false;
    public static boolean rightReleased = false;
    /**
     * mapCityX and mapCityY are parallel, with eight points each.
     */
    public static final int[] goalIconX = {15, 31, 48, 64, 80};
    public static final int[] mapCityX = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] mapCityY = {233, 144, 118, 235, 152, 120, 177, 110};
    public static final int[] progressBarColors;
    public static final int[] tileColors;
    public static final byte[] modeStartValues;
    public static final boolean[] timedModes;
    public static final boolean[] restartAllowedModes;
    public static final int[] levelSteps;
    public static final int[] mapCityRegion;
    public static int menuDelay;
    public static int linesPerPage;
    public static GameCanvas instance;
    public static int startupPhase;
    public static boolean updatesSuspended;
    public static int pauseMenuCountdown;
    public static boolean quitRequested;
    public static boolean updateFinished;
    public static boolean overlayInitDone;
    public static long lastLoopTime;
    public static int overlayMenuTextId;
    public static Image offscreenImage;
    public static Graphics screenGraphics;
    public static boolean landscapeNotified;
    public static boolean skipNextUpdate;
    public static Graphics paintGraphics;
    public static int globalTickCount;
    public static int stateTickCount;
    public static int gameState;
    public static boolean overlayVisited;
    public static boolean menuSoundLocked;
    public static int[] mainMenuItems;
    public static int[] mainMenuItemsShort;
    public static int[] freeModeMenu;
    public static int[] extrasMenu;
    public static int[] optionsMenu;
    public static int[] inGameMenu;
    public static int[] goalInfoMenu;
    public static int[] resetConfirmMenu;
    public static int[] soundPromptMenu;
    public static int[] quitGameConfirmMenu;
    public static int[] newGameConfirmMenu;
    public static int[] infoMenu;
    public static int[] exitConfirmMenu;
    public static int[] restartMenu;
    public static int[] gameOverMenu;
    public static int[] currentMenuItems;
    public static int menuCursor;
    public static byte[] lineOffsets;
    public static byte totalLineOffset;
    public static int maxLineWidth;
    public static int menuScrollOffset;
    public static int menuMaxVisibleItems;
    public static int visibleItemCount;
    public static int selectableItemCount;
    public static int selectDelay;
    public static int labelCenterX;
    public static int baseY;
    public static int menuHeight;
    public static int[] stateStackIds;
    public static int[][] menuStackItems;
    public static int[] menuStackCursors;
    public static int menuDepth;
    public static boolean stackHasGame;
    public static int drawnLeftSoftKey;
    public static int drawnRightSoftKey;
    public static boolean softKeyEffectActive;
    public static int softKeyEffectAnim;
    public static int upperButtonFrame;
    public static int upperButtonPeriod;
    public static int lowerButtonFrame;
    public static int lowerButtonPeriod;
    public static boolean lineIconsVisible;
    public static int topIconId;
    public static int topIconPeriod;
    public static int bottomIconId;
    public static int bottomIconPeriod;
    public static int scrollArrowAnim;
    public static int scrollArrowFrame;
    public static int selectedLineY;
    public static int menuLeftSoftKey;
    public static int menuRightSoftKey;
    public static boolean[] spriteCachedOnLoad;
    public static short sceneFrameWidth;
    public static short sceneFrameHeight;
    public static Animation introBombAnimation;
    public static Animation[] introAnimations;
    public static Animation bannerAnimation;
    public static int languageIndex;
    public static int newIconWidth;
    private static boolean splashADone;
    private static boolean splashBDone;
    private static long splashStart;
    public static int sceneTickA;
    public static int sceneTickB;
    public static int splashHoldCounter;
    public static short[] splashTextWrap;
    public static int loadingProgress;
    public static int imageIndex;
    public static Sprite mapRegionSprite;
    public static Sprite sfxPlayer;
    public static Sprite achievementEntry;
    public static Sprite mapArrowsSprite;
    public static Sprite cityIcons;
    public static int loadSubStep;
    public static boolean popStateAfterLoad;
    public static boolean isReadyToStart;
    public static int unlockedMask;
    public static int queuedAchievementBits;
    public static Animation activeDialog;
    public static int achievementPopupPage;
    public static int messageBoxHeight;
    public static int messageBoxTop;
    public static int cursorTargetY;
    public static int cursorSpeed;
    public static boolean popupVisible;
    public static final int[] achievementSpriteIndex;
    public static final int[] achievementBitMask;
    public static int achievementToShow;
    public static int pageIndex;
    public static int selectorPageCount;
    public static int selectorMode;
    public static int selectorTitleId;
    public static int pageLabelY;
    public static byte galleryUnlockedMask;
    public static final int[] helpPageIds;
    public static int helpBoxHeight;
    public static int helpTextHeight;
    public static byte[] nameBuffer;
    public static byte[] levelBlockUnlocked;
    public static int campaignTotalScore;
    public static int freePlayTotalScore;
    public static byte[] campaignLevelDone;
    public static byte[] campaignLevelGrade;
    public static int unlockedLevelCount;
    public static int levelIndex;
    public static boolean campaignMode;
    public static int currentCity;
    public static int cursorCity;
    public static int cityFirstLevel;
    public static int cityLevelEnd;
    public static boolean mapTransitioning;
    public static int transitionFromRegion;
    public static int transitionToRegion;
    public static int currentRegion;
    public static int transitionFrame;
    public static int mapMoveKey;
    public static int cursorX;
    public static int cursorY;
    public static int cursorStepX;
    public static int cursorStepY;
    public static int mapScroll;
    public static int mapScrollStep;
    public static boolean showArrivalEffect;
    public static boolean arrivalPending;
    public static boolean overlaySpriteEnabled;
    public static byte levelGrade;
    public static int gridX;
    public static int completedCity;
    public static int unlockedLevelGroup;
    public static int unlockedModeItem;
    public static int milestoneBonus;
    public static boolean cityFinished;
    public static int moveX;
    public static int moveY;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int moveStepX;
    public static int moveStepY;
    public static boolean continueGame;
    public static boolean showingResults;
    public static boolean campaignFinished;
    public static int[] aColumnX;
    public static int[] rowY;
    public static int boardColumns;
    public static int boardRows;
    public static int layoutColumns;
    public static int layoutRows;
    public static int boardWidth;
    public static int boardHeight;
    public static int[] tileTypes;
    public static int[] tileTypesBackup;
    public static int[] cellMatchMarks;
    public static int[] comboMarks;
    public static int[] fallDelays;
    public static int[] cellItems;
    public static byte[] cellHitsLeft;
    public static byte[] clearDelay;
    public static byte[] cellCountdown;
    public static byte[] cellBonus;
    public static int[] cellClearCounts;
    public static int maxCellClearCount;
    public static int[] drawnTiles;
    public static int[] aTileState;
    public static int[] tileOffsetX;
    public static int[] tileOffsetY;
    public static int[] tileTargetX;
    public static int[] tileTargetY;
    public static int cursorCol;
    public static int cursorRow;
    public static int iCursorX;
    public static int iCursorY;
    public static int[] goalItemStates;
    public static int[] popupY;
    public static int[] goalIconFrames;
    public static int popupCount;
    public static int wildcardColor;
    public static byte[] packedBytes;
    public static int[] campaignTargetScores;
    public static int[] campaignLevelEnergy;
    public static int[] frameData;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int gemColorCount;
    public static int playState;
    public static int savedPlayState;
    public static int playStateTickCount;
    public static int moveDirection;
    public static int unlockedModeMask;
    public static int levelType;
    public static int selectedValue;
    public static int firstSelected;
    public static int secondSelected;
    public static int matchedCellCount;
    public static int runsFound;
    public static int[] comboLengths;
    public static int[] comboStarts;
    public static byte[] comboTypes;
    public static int comboIndex;
    public static int levelNumber;
    public static int actionCount;
    public static int bonusLevel;
    public static int lastDrawnScore;
    public static int iCounterAnim;
    public static boolean isSolved;
    public static String scoreText;
    public static int cascadeStep;
    public static int comboTotal;
    public static int matchedCellsTotal;
    public static int targetScore;
    public static int clearedCellCount;
    public static int shownClearedCellCount;
    public static int boardCellCount;
    public static int targetColor;
    public static int targetColorCount;
    public static int shownColorCount;
    public static int hintStep;
    public static String levelLabel;
    public static String matchProgressText;
    public static boolean goalReached;
    public static boolean subtitleVisible;
    public static boolean levelCleared;
    public static int[] hintFlags;
    public static boolean movesCounted;
    public static int possibleMoves;
    public static int activeCount;
    public static boolean falling;
    public static int fallSpeed;
    public static int helpLevel;
    public static int energyLeft;
    public static int swapFrom;
    public static int swapTo;
    public static int energyMax;
    public static boolean isVertical;
    public static int swapTimer;
    public static Animation[] mainMenuEffects;
    public static Animation[] aBarEffects;
    public static int barEffectX;
    public static int iSparkleDelay;
    public static int iSparkleTimer;
    public static int iSparkleCol;
    public static int iSparkleRow;
    public static int recolorSourceColor;
    public static int scoreMultiplier;
    public static int recolorTargetColor;
    public static int levelBonus;
    public static int totalBonus;
    public static int starCount;
    public static int starTimer;
    public static int resultTimer;
    public static int resultStep;
    public static int idleIndex;
    public static boolean boardHidden;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tickCounter;
    public static int timeLeft;
    public static int barTarget;
    public static boolean tutorialDone;
    public static int panelIndex;
    public static byte[] helpDemoScript;
    public static boolean bonusActive;
    public static final int[] scoreModeGoals;
    public static final int[] colorModeGoals;
    public static int levelStartPlaySeconds;
    public static int[] colorPalette;
    public static int scoreUnit;
    public static int turnScore;
    public static int dirtyLeft;
    public static int dirtyRight;
    public static int dirtyTop;
    public static int dirtyBottom;
    public static byte clearStep;
    public static int fastTickInterval;
    public static byte[] collectModeLevelsDone;
    public static int collectModeLevel;
    public static byte[] scoreModeLevelsDone;
    public static int scoreModeLevel;
    public static byte[] cellClearModeLevelsDone;
    public static int cellClearModeLevel;
    public static byte[] colorModeLevelsDone;
    public static int colorModeLevel;
    public static byte[] puzzleModeLevelsDone;
    public static int puzzleModeLevel;
    public static byte[] hiddenItemLevelsDone;
    public static int hiddenItemLevel;
    public static boolean isBoardReady;
    public static boolean isFreeMode;
    public static int blinkTicks;
    public static int[] colorUsage;
    public static int[] statTargets;
    public static int[] levelGemsByColor;
    public static int[] levelMatchesByColor;
    public static int iBarShown;
    public static int levelGemsCleared;
    public static int comboCount;
    public static int iBarValue;
    public static int levelBestGroup;
    public static int levelBestChainStep;
    public static int[] totalGemsByColor;
    public static int totalPlaySeconds;
    public static int totalGemsCleared;
    public static int lineBlastCount;
    public static int areaBlastCount;
    public static int refusedSwapCount;
    public static int wildcardUseCount;
    public static int keyRepeatDelay;
    public static int repeatKey;
    public static int cursorBlink;
    public static int bestGroup;
    public static int bestChainStep;
    public static int triples;
    public static int bestChain;
    public static int chainCount;
    public static int threeMatchCount;
    public static int fourMatchCount;
    public static int fiveMatchCount;
    public static int levelsCleared;
    public static int lastScore;
    public static int bestScore;
    public static boolean isWon;
    public static int rowIndex;
    public static int[] colorOrder;
    public static int rowTop;
    public static int colorRankCount;
    public static final int[] puzzleParMoves;
    public static int[][] snapshotBoards;
    public static int[][] snapshotData;
    public static int snapIndex;
    public static int snapMax;
    public static boolean undoEmpty;
    public static int bestPercent;
    public static int elapsedSeconds;
    public static int tilesLeft;
    public static int matchedCount;
    public static int drawnMatchedCount;
    public static int attemptCount;
    public static Sprite pictureSprite;
    public static byte[] memoryLevelsDone;
    public static int memoryLevel;
    public static int screenMode;
    public static int phase;
    public static int enterTransition;
    public static int exitTransition;
    public static boolean bRepaint;
    public static int messageIconTile;
    public static int messagePromptId;
    public static int phaseTicks;
    public static String messageText;
    public static String subtitleText;
    public static String footerText;
    public static String[] pageLines;
    public static int messagePageIndex;
    public static int autoPageCounter;
    public static int autoPageDelay;
    public static boolean saveOnClose;
    public static boolean needsRedrawFrame;
    public static int contentHeight;
    public static int boxHeight;
    public static int offsetX;
    public static int homeY;
    public static int posY;
    public static int alignment;
    public static short[] messageLineBreaks;
    public static int leftPad;
    public static int promptReserveHeight;
    public static Animation[] entities;
    public static int entityTotal;
    public static int aliveCount;
    public static boolean showBoardCursor;
    public static int recordSize;
    public static boolean campaignExists;
    public static boolean recordStateValid;
    public static int shownTipsMaskA;
    public static int shownTipsMaskB;
    public static int[] pendingAchievementBits;
    public static int[] pendingAchievementTiles;
    public static int pendingAchievementCount;
    public static boolean mapIntroPending;
    public static boolean musicEnabled;
    public static Random random;
    public static Sprite[] levelSprites;
    private static String levelPath;
    private static int loadedCityIndex;
    private static int loadTarget;
    private static int cityPanelWidth;
    private static int cityPanelHeight;
    public static int[] soundFormat;
    public static String[] soundMimeTypes;
    public static int[] soundPriorities;
    public static int currentSound;
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    public static boolean soundOn;
    public static int inputLockFrames;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevious;
    private static int pendingPresses;
    private static int pendingReleases;
    public static int[] keyHistory;
    public static int keyHistoryPos;
    public static int keyQueueCount;
    public static byte[][] textData;
    public static short[][] textOffsets;
    public static String packPath;
    public static int packEntryCount;
    public static int[] packOffsets;
    public static byte[][] packData;
    public static final int[] screenFillColors;
    public static int[] fillPixels;
    public static int fillColor;
    public static short[] charWidths;
    public static byte[] numberBuffer;
    public static final byte[] hexDigits;
    public static final byte[] separatorChars;
    public static boolean isSceneDone;
    public static int textScrollPos;
    public static int textIndent;
    public static int panelSlideX;
    public static int textOffsetY;
    public static int slideStep;
    public static int textScrollStep;
    public static String currentText;
    public static int scenePageIndex;
    public static int pageCount;
    public static int sceneId;
    public static int[] lineWidths;
    public static int introFrame;
    public static int introTitleHeight;
    private static int imageHeight;
    private static int bannerX;
    private static boolean isBannerReady;
    public static final int[] tintColors;
    public static final int[] tintShades;
    public static int[] pixelBuffer;
    public static int dirtyFlag;
    public static int dirtyCount;
    public static Sprite smallFont;
    public static Sprite textFont;
    public static Sprite menuFont;
    public static Sprite buttonSprite;
    public static Sprite titleFont;
    public static Sprite[] sprites;
    public static Sprite gemSprite;
    public static Sprite bombSprite;
    public static Sprite[] introSprites;
    public static Sprite hudSprites;
    public static Sprite splashB;
    public static Sprite ratingStarsSprite;
    public static Sprite borderSprite;
    public static boolean cheatSequenceComplete;
    public static int cheatSequenceStep;
    public static int cheatCode;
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
        progressBarColors = new int[]{16750614, 16777215, 16767890, 13785863, 16756047, 16745227};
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
        // modeStartValues, timedModes and restartAllowedModes share a length of 10, so one index is valid in
        // all three. The two boolean tables currently hold identical values.
        modeStartValues = new byte[]{2, 3, 4, 0, 6, 7, 1, 0, 5, 0};
        timedModes = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        restartAllowedModes = new boolean[]{true, true, true, true, false, true, true, false, true, false};
        boolean[] tileMovable = {true, true, true, false, true, false, true, true};
        // Five ascending entries: 0, 40, 60, 80, 120.
        levelSteps = new int[]{0, 40, 60, 80, 120};
        // Eight entries that alternate 1 and 0, starting with 1.
        mapCityRegion = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        menuDelay = 4;
        linesPerPage = 120;
        startupPhase = 0;
        updatesSuspended = false;
        pauseMenuCountdown = -1;
        quitRequested = false;
        overlayInitDone = false;
        // -1 is a value System.currentTimeMillis never returns for a current time.
        lastLoopTime = -1L;
        overlayMenuTextId = 64;
        landscapeNotified = false;
        skipNextUpdate = false;
        overlayVisited = false;
        // menuSoundLocked starts true and overlayVisited false, so the state begins with no key down.
        menuSoundLocked = true;
        // The array copies overlayMenuTextId's value (64) at this moment. overlayMenuTextId must therefore
        // be set before this line, and later assignments to it leave the array unchanged.
        // mainMenuItemsShort below is the same list without that entry, with 10 items instead of
        // 11.
        mainMenuItems = new int[]{0, 1, 2, 4, overlayMenuTextId, 5, 28, 6, 7, 63, 57};
        mainMenuItemsShort = new int[]{0, 1, 2, 4, 5, 28, 6, 7, 63, 57};
        freeModeMenu = new int[]{2, 15, 14, 8, 9, 10, 11, 12, 13, 56, 57};
        extrasMenu = new int[]{4, 16, 17, 18, 20, 22, 56, 57};
        optionsMenu = new int[]{5, 23, 25, 56, 57};
        inGameMenu = new int[]{63, 30, 5, 29, 31, 32, 0, 7, 63, 57};
        goalInfoMenu = new int[]{29, 56, 28};
        resetConfirmMenu = new int[]{22, 37, 38, 63, 57};
        soundPromptMenu = new int[]{51, 52, 53, 63, 57};
        quitGameConfirmMenu = new int[]{0, 40, 41, 63, 57};
        newGameConfirmMenu = new int[]{2, 43, 44, 63, 57};
        infoMenu = new int[]{444, 40, 63, 63};
        exitConfirmMenu = new int[]{7, 34, 35, 63, 57};
        restartMenu = new int[]{45, 46, 47, 63, 57};
        gameOverMenu = new int[]{68, 49, 50, 63, 57};
        // This array holds at most 20 entries, the same as inGameMenuRowEntries, so a depth index of 20 or
        // more throws. A byte is wide enough for totalLineOffset in that range.
        lineOffsets = new byte[20];
        totalLineOffset = 0;
        maxLineWidth = 0;
        selectDelay = 0;
        // There are eight reel slots. menuStackItems has eight null rows until each strip is assigned.
        // menuDepth is set to -1 below, outside the valid range 0..7.
        stateStackIds = new int[8];
        menuStackItems = new int[8][];
        menuStackCursors = new int[8];
        menuDepth = -1;
        drawnLeftSoftKey = 63;
        drawnRightSoftKey = 63;
        scrollArrowAnim = -1;
        scrollArrowFrame = 0;
        // This table has 46 entries, so any index into it must lie in 0..45. A larger index needs
        // a matching entry added here, or the lookup throws ArrayIndexOutOfBoundsException.
        spriteCachedOnLoad = new boolean[]{false, false, false, true, true, true, true, false, false, false, false, true, true, false,
                false, true, true, false, false, false, false, true, false, false, false, false, false, false, false,
                false, true, true, true, true, true, false, true, false, true, true, true, true, true, true, true, true};
        sceneFrameWidth = 0;
        sceneFrameHeight = 0;
        languageIndex = 0;
        splashADone = false;
        splashBDone = false;
        sceneTickA = 0;
        sceneTickB = 0;
        splashHoldCounter = 0;
        loadingProgress = -1;
        unlockedMask = 0;
        queuedAchievementBits = 0;
        achievementPopupPage = 0;
        popupVisible = false;
        // achievementSpriteIndex and achievementBitMask are parallel, with six entries each. Each mask is a distinct
        // power of two. Any combination OR'd together stays within 0..63, and each bit can be
        // tested on its own.
        achievementSpriteIndex = new int[]{22, 23, 24, 25, 26, 27};
        achievementBitMask = new int[]{1, 2, 4, 8, 16, 32};
        pageLabelY = 0;
        galleryUnlockedMask = 0;
        helpPageIds = new int[]{190, 0, 191, 216, 191, 217, 192, 178, 192, 181, 192, 184, 192, 187, 192, 176, 192, 174, 193, 8,
                193, 9, 193, 10, 193, 11, 193, 12, 193, 13, 193, 14};
        helpBoxHeight = 0;
        helpTextHeight = 0;
        // The capacities are fixed: 8 bytes for the name and 16 for the code. Both lengths start
        // at 0.
        nameBuffer = new byte[8];
        levelBlockUnlocked = new byte[16];
        int[] emptyCounters = {0, 0, 0, 0, 0};
        campaignTotalScore = 0;
        freePlayTotalScore = 0;
        // These are fixed 64-byte buffers. unlockedLevelCount and levelIndex start at 0 and must stay
        // within 64.
        campaignLevelDone = new byte[64];
        campaignLevelGrade = new byte[64];
        unlockedLevelCount = 0;
        mapTransitioning = false;
        transitionFromRegion = 0;
        transitionToRegion = 0;
        currentRegion = 0;
        transitionFrame = 0;
        mapMoveKey = 0;
        cursorX = 0;
        cursorY = 0;
        cursorStepX = 0;
        cursorStepY = 0;
        mapScroll = 0;
        mapScrollStep = 0;
        showArrivalEffect = false;
        arrivalPending = false;
        overlaySpriteEnabled = true;
        campaignFinished = false;
        aColumnX = new int[9];
        rowY = new int[9];
        // The board is 7 by 7. Every per-cell array below is sized to 49 (7 * 7) directly rather
        // than computed from boardColumns and boardRows. Changing either dimension means resizing
        // all of them, along with hintFlags and the second dimension of snapshotBoards.
        boardColumns = 7;
        boardRows = 7;
        tileTypes = new int[49];
        tileTypesBackup = new int[49];
        cellMatchMarks = new int[49];
        comboMarks = new int[49];
        fallDelays = new int[49];
        cellItems = new int[49];
        cellHitsLeft = new byte[49];
        clearDelay = new byte[49];
        cellCountdown = new byte[49];
        cellBonus = new byte[49];
        cellClearCounts = new int[49];
        drawnTiles = new int[49];
        aTileState = new int[49];
        tileOffsetX = new int[49];
        tileOffsetY = new int[49];
        tileTargetX = new int[49];
        tileTargetY = new int[49];
        // There are five popup slots in parallel arrays. wildcardColor starts at the first one.
        goalItemStates = new int[5];
        popupY = new int[5];
        goalIconFrames = new int[5];
        wildcardColor = 0;
        frameData = new int[4];
        gemColorCount = 6;
        // Starts at 1, the neutral value for multiplication.
        unlockedModeMask = 1;
        // There are 32 particle slots in parallel arrays. comboIndex starts at -1, one below
        // the first valid slot.
        comboLengths = new int[32];
        comboStarts = new int[32];
        comboTypes = new byte[32];
        comboIndex = -1;
        levelCleared = false;
        hintFlags = new int[49];
        movesCounted = false;
        possibleMoves = 0;
        activeCount = 0;
        falling = false;
        fallSpeed = 1;
        energyMax = 1;
        barEffectX = 0;
        idleIndex = -1;
        boardHidden = false;
        tickCounter = 0;
        tutorialDone = false;
        bonusActive = false;
        // scoreModeGoals and colorModeGoals are parallel, with 15 entries each, and both are strictly
        // ascending. The score steps are not uniform: they rise by 250 up to 1500, by 500 to 2000,
        // by 250 to 2500, then by 500 up to 6000. A threshold therefore can't be derived from its
        // index. Rewards rise by 5 per step.
        scoreModeGoals = new int[]{500, 750, 1000, 1250, 1500, 2000, 2250, 2500, 3000, 3500, 4000, 4500, 5000, 5500, 6000};
        colorModeGoals = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80};
        colorPalette = new int[6];
        // MIDP RecordStore record IDs start at 1, so -1 never equals a real record ID.
        collectModeLevel = -1;
        scoreModeLevel = -1;
        cellClearModeLevel = -1;
        colorModeLevel = -1;
        puzzleModeLevel = -1;
        hiddenItemLevel = -1;
        blinkTicks = 0;
        colorUsage = new int[6];
        statTargets = new int[6];
        levelGemsByColor = new int[6];
        levelMatchesByColor = new int[6];
        totalGemsByColor = new int[6];
        totalPlaySeconds = 0;
        totalGemsCleared = 0;
        lineBlastCount = 0;
        areaBlastCount = 0;
        refusedSwapCount = 0;
        wildcardUseCount = 0;
        bestGroup = 0;
        bestChainStep = 0;
        triples = 0;
        bestChain = 0;
        chainCount = 0;
        threeMatchCount = 0;
        fourMatchCount = 0;
        fiveMatchCount = 0;
        levelsCleared = 0;
        lastScore = 0;
        bestScore = 0;
        isWon = false;
        rowIndex = 0;
        colorOrder = new int[6];
        puzzleParMoves = new int[]{2, 3, 4, 5, 2, 3, 5, 6, 6, 4, 3, 6};
        // There are 16 layouts with one value per board cell (49 each). snapshotData holds 26
        // values for each of the same 16 slots.
        snapshotBoards = new int[16][49];
        snapshotData = new int[16][26];
        bestPercent = 0;
        drawnMatchedCount = -1;
        memoryLevel = -1;
        screenMode = -1;
        bRepaint = false;
        messageIconTile = -1;
        messagePromptId = -1;
        // drawButtonAnimations draws no button until drawInGameBackground picks one.
        upperButtonFrame = -1;
        lowerButtonFrame = -1;
        // The pool has 256 entity slots, all null at start, and entityTotal begins at 0.
        entities = new Animation[256];
        entityTotal = 0;
        recordSize = 309;
        campaignExists = false;
        recordStateValid = true;
        shownTipsMaskA = 0;
        shownTipsMaskB = 0;
        pendingAchievementBits = new int[3];
        pendingAchievementTiles = new int[3];
        mapIntroPending = true;
        musicEnabled = true;
        // The no-argument constructor seeds from the clock, so sequences differ between runs. Pass
        // a fixed seed to reproduce one.
        random = new Random();
        loadedCityIndex = -1;
        cityPanelWidth = 0;
        cityPanelHeight = 0;
        // soundFormat, soundPriorities and soundStreams are parallel, with 29 slots each.
        // loadedCityIndex and currentSound start at -1, outside 0..28.
        soundFormat = new int[29];
        // These are content-type strings in the form MMAPI's Manager.createPlayer accepts for a
        // stream: tone sequence, WAV and MIDI.
        soundMimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        soundPriorities = new int[29];
        currentSound = -1;
        soundStreams = new ByteArrayInputStream[29];
        soundOn = true;
        keyHistory = new int[32];
        keyHistoryPos = 0;
        keyQueueCount = 0;
        // There are two pack slots. Rows of textData and textOffsets stay null until assigned.
        textData = new byte[2][];
        textOffsets = new short[2][];
        screenFillColors = new int[]{-668729308, -668721920, -669712370, -668791296, -671080704, -670498786, -669318144, -671088626};
        charWidths = null;
        numberBuffer = new byte[99];
        // ASCII "0123456789abcdef"
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        separatorChars = new byte[]{44, 46, 125, 46, 125, 46, 125, 46, 125};
        isSceneDone = false;
        currentText = null;
        isBannerReady = false;
        // tintColors and tintShades are parallel, with eight entries each.
        tintColors = new int[]{4325631, 16771072, 16711875, 16711680, 65280, 255, 16711680, 17663};
        tintShades = new int[]{39, 42, 34, 30, 30, 30, 25, 40};
        hudSprites = null;
        splashB = null;
        appVersion = "x.x.x";
        // This is the standard application descriptor attribute name for the suite version, the
        // form MIDlet.getAppProperty looks up.
        MIDlet_Version = "MIDlet-Version";
        // RecordStore names are case-sensitive and limited to 32 characters. Changing this name
        // leaves records saved under the old name unreachable.
        RECORD_STORE = "CasinoDQ";
    }

	/**
	 * Registers each state's rectangles only once, guarded by registeredMenu or lastScreen. Later
	 * ticks consume the rectangle chosen by the pointer handler. Nothing runs while a pointer or
	 * drag handler is busy, so touchRects is never rebuilt during a hit test.
	 */
	private static void handleTouchScreenEvents() {
		if (registeredMenu == quitGameConfirmMenu && (gameState == 4 || gameState == 7) && currentMenuItems == mainMenuItems) {
			playSound(0, 1);
		}
		if ((gameState == 4 || gameState == 7) && currentMenuItems == exitConfirmMenu) {
			stopCurrentSound();
		}
		if (gameState == 1) {
			System.out.println("LOADING ...........");
			playSound(0, 1);
		}
		try {
			if (continueStringPending && textData[0] != null) {
				continueString = getString(71);
				continueStringPending = false;
				System.out.println("CONTINUE_STRING " + continueString);
			}
		} catch (Exception e1) {
			System.out.println(e1);
		}
		inTick = true;
		if (!pointerBusy && !dragInProgress) {
			if (softPressed != 0 && gameState != 6 && gameState != 0) {
				drawSoftKeys(screenGraphics, drawnRightSoftKey, drawnLeftSoftKey);
			}
			if (currentMenuItems == restartMenu) {
				System.out.println("in restart menu");
			} else if (currentMenuItems == infoMenu) {
				System.out.println("in game completed  menu");
			}
			if (imageNotLoaded) {
				try {
					showTilesImage = Image.createImage("/show_tiles");
					imageNotLoaded = false;
				} catch (Exception e1) {
					System.out.println("exception in sound " + e1);
				}
			}
			switch (gameState) {
				case 4:
				case 7:
					if (pointerBusy) {
						return;
					}
					if (lastScreen != 4 && lastScreen != 7) {
						registeredMenu = null;
						lastScreen = 4;
					}
					if (currentMenuItems == newGameConfirmMenu) {
						System.out.println("_return_to_challenge_menu");
						if (registeredMenu != newGameConfirmMenu) {
							registeredMenu = newGameConfirmMenu;
							clearRects();
							for (int i = 0; i < 2; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, modeConfirmRowY + i * 22, 160, 12, i + 1);
							}
						} else if (touchedRect != null) {
							System.out.println("selectedRect not null setting menu pos in options menu" + touchedRect.id);
							// Row ids start at 1, so id 2 with a scroll offset of 3 gives cursor
							// 4.
							menuCursor = touchedRect.id + menuScrollOffset - 1;
							touchedRect = null;
						}
					} else if (currentMenuItems != quitGameConfirmMenu && currentMenuItems != exitConfirmMenu && currentMenuItems != gameOverMenu) {
						if (currentMenuItems == resetConfirmMenu) {
							if (registeredMenu != resetConfirmMenu) {
								registeredMenu = resetConfirmMenu;
								clearRects();
								for (int i = 0; i < 2; i++) {
									System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
									addRect(40, 160 + i * 22, 160, 12, i + 1);
								}
							} else if (touchedRect != null) {
								System.out.println("selectedRect not null setting menu pos in options menu" + touchedRect.id);
								menuCursor = touchedRect.id + menuScrollOffset - 1;
								touchedRect = null;
							}
						} else if (currentMenuItems == restartMenu) {
							if (registeredMenu != restartMenu) {
								registeredMenu = restartMenu;
								clearRects();
								for (int i = 0; i < 2; i++) {
									System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
									addRect(40, 128 + i * 22, 160, 12, i + 1);
								}
							} else if (touchedRect != null) {
								System.out.println("selectedRect not null setting menu pos in options menu" + touchedRect.id);
								menuCursor = touchedRect.id + menuScrollOffset - 1;
								touchedRect = null;
							}
						}
					} else if (registeredMenu != quitGameConfirmMenu) {
						registeredMenu = quitGameConfirmMenu;
						clearRects();
						confirmRowY = 139;
						for (int i = 0; i < 2; i++) {
							System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
							addRect(40, confirmRowY + i * 22, 160, 12, i + 1);
						}
					} else if (touchedRect != null) {
						System.out.println("selectedRect not null setting menu pos in options menu" + touchedRect.id);
						menuCursor = touchedRect.id + menuScrollOffset - 1;
						touchedRect = null;
					}
					if (currentMenuItems == mainMenuItems) {
						// Setting exitRequested2 forces the main menu rectangles to be added again on
						// the next tick.
						if (registeredMenu == mainMenuItems && !exitRequested2) {
							if (touchedRect != null) {
								System.out.println("selectedRect not null setting menu pos in main menu" + touchedRect.id);
								menuCursor = touchedRect.id + menuScrollOffset - 1;
								selectMenuItem();
								touchedRect = null;
							}
							break;
						}
						registeredMenu = mainMenuItems;
						for (int i = 0; i < 5; i++) {
							System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
							addRect(40, 119 + i * 22, 160, 12, i + 1);
						}
						// Ids 100 to 104 are dropped in pointerDragged, so these regions never
						// move the menu cursor there.
						addRect(95, 97, 47, 20, 100);
						addRect(95, 222, 47, 20, 101);
						break;
					}
					if (currentMenuItems == freeModeMenu) {
						if (registeredMenu != freeModeMenu) {
							clearRects();
							registeredMenu = freeModeMenu;
							for (int i = 0; i < 5; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, 95 + i * 22, 160, 12, i + 1);
							}
							addRect(95, 72, 47, 20, 100);
							addRect(95, 198, 47, 20, 101);
							break;
						}
						if (touchedRect != null) {
							System.out.println("selectedRect not null setting menu pos in more fun menu" + touchedRect.id);
							menuCursor = touchedRect.id + menuScrollOffset - 1;
							selectMenuItem();
							touchedRect = null;
						}
						break;
					}
					if (currentMenuItems == extrasMenu) {
						if (registeredMenu != extrasMenu) {
							clearRects();
							registeredMenu = extrasMenu;
							for (int i = 0; i < 5; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, 93 + i * 22, 160, 12, i + 1);
							}
							break;
						}
						if (touchedRect != null) {
							System.out.println("selectedRect not null setting menu pos in profile menu" + touchedRect.id);
							menuCursor = touchedRect.id + menuScrollOffset - 1;
							touchedRect = null;
						}
						break;
					}
					if (currentMenuItems == optionsMenu) {
						System.out.println("in options menu");
						if (registeredMenu != optionsMenu) {
							registeredMenu = optionsMenu;
							clearRects();
							for (int i = 0; i < 2; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, 126 + i * 22, 160, 12, i + 1);
							}
							break;
						}
						if (touchedRect != null) {
							System.out.println("selectedRect not null setting menu pos in options menu" + touchedRect.id);
							menuCursor = touchedRect.id + menuScrollOffset - 1;
							touchedRect = null;
						}
						break;
					}
					if (currentMenuItems == soundPromptMenu) {
						System.out.println("dev in enable sound menu....handletouchscreenevents");
						if (registeredMenu != soundPromptMenu) {
							registeredMenu = soundPromptMenu;
							clearRects();
							for (int i = 0; i < 2; i++) {
								System.out.println("registering rectangles x =40 y = " + (146 + i * 22));
								addRect(50, 146 + i * 22, 150, 12, i + 1);
							}
							break;
						}
						System.out.println("dev in enable sound menu....in else condition");
						if (touchedRect != null) {
							System.out.println("selectedRect not null");
							System.out.println("selectedRect not null setting menu pos in enable sound menu" + touchedRect.id);
							menuCursor = touchedRect.id + menuScrollOffset - 1;
							touchedRect = null;
						}
						break;
					}
					if (currentMenuItems == inGameMenu) {
						System.out.println("in ingame menu");
						if (registeredMenu != inGameMenu) {
							int rowIndex = 0;
							int unused = 0;
							// map each touch row to its entry index in the in-game menu, skipping flagged entries
							for (int entry = 0; entry < currentMenuItems.length - 1; entry++) {
								// Skips entries with any bit of 0xa0000 set, so touch row n maps
								// to the n-th unflagged entry. If entry 1 is flagged and entry 2
								// is not, row 0 maps to 2. inGameMenuRowEntries has 20 slots, which caps the
								// visible rows.
								for (; (currentMenuItems[entry + 1] & 0xa0000) != 0; entry++) {}
								inGameMenuRowEntries[rowIndex++] = entry + 1;
							}
							for (int i = 0; i < inGameMenuRowEntries.length; i++) {
								System.out.println("_menu_array[" + i + "] = " + inGameMenuRowEntries[i]);
							}
							clearRects();
							for (int i = 0; i < 5; i++) {
								addRect(50, 94 + i * 22, 150, 12, i);
							}
							registeredMenu = inGameMenu;
							addRect(95, 72, 47, 20, 100);
							addRect(95, 196, 47, 20, 101);
							break;
						}
						if (touchedRect != null) {
							System.out.println("selectedRect not null setting menu pos" + touchedRect.id);
							// Goes through inGameMenuRowEntries because in-game rows do not match menu
							// indices one to one.
							menuCursor = inGameMenuRowEntries[touchedRect.id + menuScrollOffset - 1];
							selectMenuItem();
							touchedRect = null;
						}
						break;
					}
					if (currentMenuItems == goalInfoMenu && registeredMenu != goalInfoMenu) {
						registeredMenu = goalInfoMenu;
						clearRects();
					}
					break;
				// Menu rectangles are removed by exact geometry and id. A rectangle whose size
				// differs from the one registered stays in the queue.
				case 6:
					System.out.println("_game_play_state =" + playState);
					for (int i = 0; i < 5; i++) {
						System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
						removeRect(40, 95 + i * 22, 160, 12, i + 1);
					}
					removeRect(95, 72, 47, 20, 100);
					removeRect(95, 198, 47, 20, 101);
					for (int i = 0; i < 5; i++) {
						removeRect(50, 94 + i * 22, 150, 12, i);
					}
					removeRect(95, 72, 47, 20, 100);
					removeRect(95, 196, 47, 20, 101);
					if (lastScreen != 6) {
						gameplayRectsPending = true;
						lastScreen = 6;
					}
					// Board rectangles are added once for each entry into state 6, and never
					// within a second of the last registration.
					if (System.currentTimeMillis() - boardRectsTime > 1000L && gameplayRectsPending) {
						boardRectsTime = System.currentTimeMillis();
						gameplayRectsPending = false;
						int row = 0;
						int tileY = boardOriginY;
						while (row < boardRows) {
							int col = 0;
							int tileX = boardOriginX;
							while (col < boardColumns) {
								// The stride is fixed at 7, independent of boardColumns. Column 3 of
								// row 2 gives index 17, which pointerDragged splits back with % 7
								// and / 7.
								int tileIndex = col + row * 7;
								// Type 26 tiles never get a rectangle. While playState is 35,
								// tiles with bit 0x8000 are left out too.
								if (tileTypes[tileIndex] == 26) {
									if (cellItems[tileIndex] >= 0 && cellItems[tileIndex] >= 5) {}
								} else if (playState != 35 || (tileTypes[tileIndex] & 0x8000) == 0) {
									System.out.println("registering rectangles in gameplay index = " + tileIndex
											+ " xx =" + tileX + " yy =" + tileY);
									addRect(tileX, tileY, 32, 32, tileIndex);
								}
								col++;
								tileX += 32;
							}
							row++;
							tileY += 32;
						}
					}
					break;
				case 14:
				case 19:
					// Both 14 and 19 record lastScreen as 14, so switching between them keeps the
					// current rectangles.
					if (lastScreen != 14 && lastScreen != 19) {
						clearRects();
						lastScreen = 14;
						addRect(148, 245, 32, 25, 102);
						addRect(70, 245, 32, 25, 103);
						if (gameState == 14) {
							collectibleGridPending = true;
						}
					}
					if (gameState == 14 && selectorMode == 6 && collectibleGridPending) {
						collectibleGridPending = false;
						for (int row = 0; row < 3; row++) {
							for (int col = 0; col < 5; col++) {
								System.out.println("registering rectangles in fortune page");
								// 3 by 5 grid with ids 0 to 14 on a 41 by 36 pitch. Row 1, column
								// 2 gives id 7 at x 105 and y dialogIconY + 36.
								addRect(23 + col * 41, dialogIconY + row * 36, 30, 31, row * 5 + col);
							}
						}
						break;
					}
					if (touchedRect != null) {
						pageIndex = touchedRect.id;
						touchedRect = null;
						dirtyFlag = -1;
						dirtyCount = -1;
					}
					break;
				case 15:
					if (lastScreen != 15) {
						clearRects();
						lastScreen = 15;
						addRect(173, 54, 27, 20, 102);
						addRect(42, 54, 27, 20, 103);
						// The box is placed once on entry, so later changes to cursorX or cursorY
						// do not move it.
						addRect(cursorX - 20, cursorY - 20, 40, 40, 104);
					}
					break;
				case 22:
					if (lastScreen != 22) {
						clearRects();
						lastScreen = 22;
						addRect(11, 118, 27, 20, 101);
					}
					break;
				default:
					break;
			}
			inTick = false;
		}
	}
	/**
	 * Clears any pending selection, so a touch on the old layout is not applied to the new one.
	 */
	private static void addRect(int x, int y, int width, int height, int id) {
		Screen rect = new Screen(x, y, width, height, id);
		touchRects.addElement(rect);
		touchedRect = null;
	}
	private static void clearRects() {
		touchRects.removeAllElements();
		System.gc();
	}
	/**
	 * Removes only the last matching rectangle. Does nothing if none matches.
	 */
	private static void removeRect(int x, int y, int width, int height, int id) {
		for (int i = touchRects.size() - 1; i >= 0; i--) {
			Screen rect;
			if ((rect = (Screen) touchRects.elementAt(i)).x == x && rect.y == y && rect.width == width
					&& rect.height == height && rect.id == id) {
				touchRects.removeElementAt(i);
				return;
			}
		}
	}
	/**
	 * Ignored in landscape, during loading and while the tick is rebuilding rectangles. State 12
	 * hands the event on to OverlayScreen.
	 */
	public final void pointerDragged(int x, int y) {
		if (getWidth() > getHeight()) {
			return;
		}
		if (gameState == 12) {
			OverlayScreen.pointerDragged(x, y);
			return;
		}
		if (gameState == 1 && !isLoading) {
			return;
		}
		if (inTick) {
			return;
		}
		pointerBusy = true;
		isDragging = false;
		if (isDragging && dragTrackingEnabled && System.currentTimeMillis() - dragStartTime > 500L) {
			lastDraggedRect = null;
			isDragging = false;
			touchedRect = null;
			return;
		}
		for (int i = touchRects.size() - 1; i >= 0; i--) {
			Screen rect;
			if ((rect = (Screen) touchRects.elementAt(i)).contains(x, y)) {
				touchedRect = rect;
				lastDraggedRect = rect;
				break;
			}
		}
		// Ids 100 to 104 never become a selection here.
		if (touchedRect != null && (touchedRect.id == 100 || touchedRect.id == 101 || touchedRect.id == 103 || touchedRect.id == 102 || touchedRect.id == 104)) {
			touchedRect = null;
		}
		switch (gameState) {
			case 4:
			case 7:
				System.out.println("Gamestate menus and paused in pointer pressed");
				if (currentMenuItems != null && touchedRect != null) {
					if (currentMenuItems == inGameMenu) {
						// The selection is kept, so the next tick selects this in-game entry.
						if (inGameMenuRowEntries[touchedRect.id + menuScrollOffset - 1] != menuCursor) {
							menuCursor = inGameMenuRowEntries[touchedRect.id + menuScrollOffset - 1];
						}
						break;
					}
					// The first touch on a row only moves the cursor and clears the selection. A
					// touch on the row already under the cursor keeps the selection, so the tick
					// can act on it.
					if (touchedRect != null && touchedRect.id + menuScrollOffset - 1 != menuCursor) {
						menuCursor = touchedRect.id + menuScrollOffset - 1;
						touchedRect = null;
					}
				}
				break;
			default:
				break;
		}
		if (gameState != 6) {
			// Soft key bands lie at y 281 to 297: left at x 1 to 81, right at x 158 to 238. A
			// touch outside both redraws the soft keys and clears the pressed state.
			if (x > 0 && x < 82 && y > 280 && y < 298) {
				softPressed = 1;
			} else if (x > 157 && x < 239 && y > 280 && y < 298) {
				softPressed = 2;
			} else if (gameState != 0) {
				drawSoftKeys(screenGraphics, drawnRightSoftKey, drawnLeftSoftKey);
				softPressed = 0;
			}
		} else {
			// In gameplay the bottom band splits into a left corner and two game buttons. A touch
			// elsewhere goes to the board, but only in play states 0 or 1 with input mode 4.
			if (x > 0 && x < 30 && y > 280 && y < 298) {
				busyIndicatorOn = true;
			} else {
				busyIndicatorOn = false;
			}
			if (x > 44 && x < 114 && y > 280 && y < 298) {
				pressedGameButton = 1;
			} else if (x > 129 && x < 199 && y > 280 && y < 298) {
				pressedGameButton = 2;
			} else {
				pressedGameButton = 0;
				if ((playState == 0 || playState == 1) && levelType == 4) {
					paintButtons(screenGraphics);
				}
			}
		}
		pointerBusy = false;
		// While ignoreMenuDrag is set, drag tracking runs only in gameplay.
		if (ignoreMenuDrag && gameState != 6) {
			return;
		}
		if (!inTick) {
			System.out.println("in pointer dragged outside game loop");
			dragInProgress = true;
			if (!isDragging) {
				dragStartTime = System.currentTimeMillis();
			}
			if (dragTrackingEnabled) {
				isDragging = true;
				for (int i = touchRects.size() - 1; i >= 0; i--) {
					Screen rect;
					// Skips the rectangle hit last, so sliding within one tile does not fire
					// again.
					if ((rect = (Screen) touchRects.elementAt(i)).contains(x, y) && rect != lastDraggedRect) {
						touchedRect = rect;
						lastDraggedRect = rect;
						break;
					}
				}
			}
			if (touchedRect != null) {
				System.out.println("selectedRect not null");
				// Turns a board id back into column and row using the same stride of 7 used when
				// the rectangles were added.
				touchedCol = touchedRect.id % 7;
				touchedRow = touchedRect.id / 7;
				System.out.println("_cursor_x =" + cursorCol + " _cursorXStatic =" + touchedCol
						+ " _cursorYStatic " + touchedRow + " _cursor_y " + cursorRow);
				System.out.println("_cursor_x =" + cursorCol + " _cursorXStatic =" + touchedCol
						+ " _cursorYStatic " + touchedRow + " _cursor_y " + cursorRow);
				if (playState == 1 && (touchedCol != cursorCol || touchedRow != cursorRow)) {
					moveCursorToTouch();
					touchedRect = null;
					System.out.println("in pointer Dragged making movement **************************&&&&&&&&&&&&&");
					System.out.println("in pointer Dragged making movement **************************&&&&&&&&&&&&&");
					System.out.println("in pointer Dragged making movement **************************&&&&&&&&&&&&&");
				}
				// A touch on the cursor's own tile outside state 1 acts as pressing and releasing
				// key 53, the MIDP code for the 5 key.
				if (touchedCol == cursorCol && touchedRow == cursorRow && playState != 1) {
					keyPressed(53);
					keyReleased(53);
					System.out.println("setting gamePlaystate");
					System.out.println("setting (((((((((((((((((((((((((((((((((((((((((())))))))))))))))))))))gamePlaystate");
				}
			}
			dragInProgress = false;
		}
	}
	public final void pointerReleased(int x, int y) {
		// Touch input works only in portrait; landscape taps are ignored.
		if (getWidth() > getHeight()) {
			return;
		} else {

			// Bottom pad, 60 px columns: row 299–322 is left soft, up, right soft; row 323–348 is
			// left, down, right; the fire column at x 180–240 spans both rows.
			if (x >= 0 && x <= 59 && y >= 299 && y <= 322) {
				leftSoftTouched = false;
				leftSoftReleased = true;
				if (gameState != 0 && gameState != 1)
					keyReleased(-6);
			} else if (x >= 120 && x <= 179 && y >= 299 && y <= 322) {
				rightSoftTouched = false;
				rightSoftReleased = true;
				keyReleased(-7);
			} else if (x >= 180 && x <= 240 && y >= 299 && y <= 348) {
				selectionBlinking = false;
				fireReleased = true;

				if (gameState == 12) {
					keyReleased(-6);
				} else if (gameState == 2) {
					splashADone = true;
					keyReleased(53);
				} else if (gameState == 3) {
					splashBDone = true;
					keyReleased(53);
				} else if (gameState != 1) {
					keyReleased(53);
				}

			} else if (x >= 60 && x <= 119 && y >= 299 && y <= 322) {
				upTouched = false;
				upReleased = true;
				keyReleased(-1);
			} else if (x >= 60 && x <= 119 && y >= 323 && y <= 348) {
				downTouched = false;
				downReleased = true;
				keyReleased(-2);
			} else if (x >= 0 && x <= 59 && y >= 323 && y <= 348) {
				leftTouched = false;
				leftReleased = true;
				keyReleased(-3);
			} else if (x >= 120 && x <= 179 && y >= 323 && y <= 348) {
				rightTouched = false;
				rightReleased = true;
				keyReleased(-4);
			}

			// The overlay gets taps only after the pad keys above have been sent.
			if (gameState == 12) {
				OverlayScreen.pointerReleased(x, y);
				return;
			}

			if (gameState == 1 && !isLoading) {
				return;
			}

			// Taps arriving while a tick runs are dropped, apart from the pad keys already sent.
			if (inTick) {
				return;
			}
			pointerBusy = true;
			isDragging = false;
			Object button = null;
			busyIndicatorOn = false;
			softPressed = 0;
			pressedGameButton = 0;

			if (isDragging) {
				if (dragTrackingEnabled) {
					if (System.currentTimeMillis() - dragStartTime > 500L) {
						lastDraggedRect = null;
						isDragging = false;
						touchedRect = null;
						return;
					}
				}
			}
			// Scans from the end so the last-added button wins when buttons overlap.
			int i = touchRects.size() - 1;
			do {
				if (i < 0) {
					break;
				}
				Screen gButton;
				if ((gButton = (Screen) touchRects.elementAt(i)).contains(x, y)) {
					touchedRect = gButton;
					lastDraggedRect = gButton;
					break;
				}
				i--;
			} while (true);
			if (touchedRect != null && touchedRect.id == 100) {
				keyReleased(-1);
				touchedRect = null;
			} else if (touchedRect != null && touchedRect.id == 101) {
				keyReleased(-2);
				touchedRect = null;
			} else if (touchedRect != null && touchedRect.id == 103) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					leftArrowHeld = false;
				}

				// In state 15 the press sends no key, so the release sends both press and release.
				if (gameState != 15) {
					keyReleased(-3);
				} else {
					keyPressed(-3);
					keyReleased(-3);
				}
				touchedRect = null;
			} else if (touchedRect != null && (touchedRect.id == 102)) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					rightArrowHeld = false;
				}
				if (gameState != 15) {
					keyReleased(-4);
				} else {
					keyPressed(-4);
					keyReleased(-4);
				}
				touchedRect = null;
			} else if (touchedRect != null && touchedRect.id == 104) {
				keyReleased(53);
				touchedRect = null;
			}

			switch (gameState) {
			case 4:
			case 7:
				if (currentMenuItems != null && currentMenuItems == inGameMenu) {
					System.out
							.println(" **** _menu_start_item  ***** " + menuScrollOffset + " **** _menu_pos *** " + menuCursor);
					if (touchedRect != null) {
						System.out.println("selectedRect.ID *** " + touchedRect.id);
					}

					// ID is 1-based within the visible items; with ID 2 and menuScrollOffset 3 the
					// slot is 4. The in-game menu maps that slot through inGameMenuRowEntries, while other
					// menus use it as the cursor index directly.
					if (touchedRect != null
							&& inGameMenuRowEntries[touchedRect.id + menuScrollOffset - 1] == menuCursor) {
						keyPressed(53);
						keyReleased(53);
						touchedRect = null;
					}

				} else {

					if (currentMenuItems != null && touchedRect != null) {
						if (touchedRect.id + menuScrollOffset - 1 == menuCursor) {
							keyPressed(53);
							keyReleased(53);

							if (currentMenuItems == mainMenuItems && menuCursor == 4) {
								visible = true;
							}

							touchedRect = null;
						}
					}

				}
				break;
			default:
				break;
			}

			// Soft-key strip just above the pad; in state 6 it holds three zones sending -6, 1 and
			// 3.
			if (gameState == 6) {
				if (x > 0 && x < 30 && y > 278 && y < 298) {
					keyPressed(-6);
					keyReleased(-6);
				}

				else if (x > 44 && x < 114 && y > 278 && y < 298) {
					keyPressed(49);
					keyReleased(49);
				}

				else if (x > 129 && x < 199 && y > 278 && y < 298) {
					keyPressed(51);
					keyReleased(51);
				}

			} else {

				if (x > 0 && x < 82 && y > 280 && y < 298) {
					keyPressed(-6);
					keyReleased(-6);
				} else if (x > 157 && x < 239 && y > 280 && y < 298) {
					keyPressed(-7);
					keyReleased(-7);
				}
			}

			// During loading any tap acts as fire to continue.
			if (isLoading) {
				keyPressed(53);
				keyReleased(53);
				System.out.println("pressing fire continue string printed");
			}

			pointerBusy = false;

			// Releases '#' wherever the finger lifts, pairing the press sent in pointerPressed.
			if (hashPending) {
				keyReleased(35);
				hashPending = false;
			}
		}

	}
	public final void pointerPressed(int x, int y) {

		if (touchedRect != null) {
			System.out.println("********************************************* selectedRect. ID ==== " + touchedRect.id);
		}

		if (getWidth() > getHeight()) {
			return;
		} else {

			if (x >= 0 && x <= 59 && y >= 299 && y <= 322) {
				leftSoftTouched = true;
				leftSoftReleased = false;
				if (gameState != 0 && gameState != 1)
					keyPressed(-6);
			} else if (x >= 120 && x <= 179 && y >= 299 && y <= 322) {
				rightSoftTouched = true;
				rightSoftReleased = false;
				keyPressed(-7);
			} else if (x >= 180 && x <= 240 && y >= 299 && y <= 348) {
				selectionBlinking = true;
				fireReleased = false;

				// In states 1, 2 and 3 fire sends no press; states 2 and 3 send only the release,
				// after setting their flag.
				if (gameState == 12) {
					keyPressed(-6);
				} else if (gameState != 2 && gameState != 3 && gameState != 1) {
					keyPressed(53);
				}

			} else if (x >= 60 && x <= 119 && y >= 299 && y <= 322) {
				upTouched = true;
				upReleased = false;
				keyPressed(-1);
			} else if (x >= 60 && x <= 119 && y >= 323 && y <= 348) {
				downTouched = true;
				downReleased = false;
				keyPressed(-2);
			} else if (x >= 0 && x <= 59 && y >= 323 && y <= 348) {
				leftTouched = true;
				leftReleased = false;
				keyPressed(-3);
			} else if (x >= 120 && x <= 179 && y >= 323 && y <= 348) {
				rightTouched = true;
				rightReleased = false;
				keyPressed(-4);
			}

			if (gameState == 12) {
				OverlayScreen.pointerPressed(x, y);
				return;
			}

			// In these screens any tap above the pad sets the flag that the fire release also
			// sets.
			if (gameState == 2) {
				if ((x >= 180 && x <= 240 && y >= 0 && y <= 50)
						|| (x >= 0 && x <= 240 && y >= 0 && y <= 298)) {
					splashADone = true;
				}
			} else if (gameState == 3) {
				if ((x >= 180 && x <= 240 && y >= 0 && y <= 50)
						|| (x >= 0 && x <= 240 && y >= 0 && y <= 298)) {
					splashBDone = true;
				}
			}

			if (gameState == 1 && !isLoading) {
				return;
			}

			if (inTick) {
				return;
			}
			pointerBusy = true;
			isDragging = false;
			Object button = null;

			if (isDragging) {
				if (dragTrackingEnabled) {
					if (System.currentTimeMillis() - dragStartTime > 500L) {
						lastDraggedRect = null;
						isDragging = false;
						touchedRect = null;
						return;
					}
				}
			}
			int i = touchRects.size() - 1;
			do {
				if (i < 0) {
					break;
				}
				Screen gButton;
				if ((gButton = (Screen) touchRects.elementAt(i)).contains(x, y)) {
					touchedRect = gButton;
					lastDraggedRect = gButton;
					break;
				}
				i--;
			} while (true);
			if (touchedRect != null && touchedRect.id == 100) {
				keyPressed(-1);
				touchedRect = null;
			} else if (touchedRect != null && touchedRect.id == 101) {
				keyPressed(-2);
				touchedRect = null;
			} else if (touchedRect != null && touchedRect.id == 103) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					leftArrowHeld = true;
				}

				if (gameState != 15) {
					keyPressed(-3);
				}

				touchedRect = null;
			} else if (touchedRect != null && (touchedRect.id == 102)) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					rightArrowHeld = true;
				}
				if (gameState != 15) {
					keyPressed(-4);
				}
				touchedRect = null;
			} else if (touchedRect != null && touchedRect.id == 104) {
				keyPressed(53);
				touchedRect = null;
			}

			switch (gameState) {
			case 4:
			case 7:

				System.out
						.println("Gamestate menus and paused in pointer pressed");

				if (currentMenuItems != null && touchedRect != null) {
					// means inside menu
					if (currentMenuItems == inGameMenu) {
						// Press moves the cursor to the tapped item; the release then sees the
						// cursor on it and confirms with key 5.
						if (inGameMenuRowEntries[touchedRect.id + menuScrollOffset - 1] != menuCursor) {
							menuCursor = inGameMenuRowEntries[touchedRect.id
									+ menuScrollOffset - 1];
						}
					} else {
						if (touchedRect != null
								&& touchedRect.id + menuScrollOffset - 1 != menuCursor) {
							menuCursor = touchedRect.id + menuScrollOffset - 1;
						}
					}
				}
				break;
			default:
				break;
			}

			if (gameState == 6) {
				if (touchedRect != null) {
					// Cell IDs are row * 7 + col; for example ID 16 is col 2, row 2.
					int col = touchedRect.id % 7;
					int row = touchedRect.id / 7;
					// Tapping the cursor cell confirms it, and tapping an orthogonal neighbour
					// moves one step with an arrow key.
					if (playState == 1 && col == cursorCol && row == cursorRow) {
						touchedRect = null;
						waitingForFire = true;
						keyPressed(53);
						keyReleased(53);
					} else if (playState == 1) {
						if (col == cursorCol && row == cursorRow + 1) {
							keyPressed(-2);
							keyReleased(-2);
						} else if (col == cursorCol && row == cursorRow - 1) {
							keyPressed(-1);
							keyReleased(-1);
						} else if (row == cursorRow && col == cursorCol + 1) {
							keyPressed(-4);
							keyReleased(-4);
						} else if (row == cursorRow && col == cursorCol - 1) {
							keyPressed(-3);
							keyReleased(-3);
						} else {
							// Not next to the cursor: clear playState and replay the tap, so it
							// reaches the setBoardCursor branch. The replay ends there, since
							// playState is now 0.
							playState = 0;

							pointerPressed(x, y);
							pointerReleased(x, y);
						}
						touchedRect = null;

					} else {
						setBoardCursor(col, row);
						keyPressed(53);
						keyReleased(53);
						touchedRect = null;
					}
				}

				// touch on the '#' button area
				if (x > showTilesButtonX + showTilesButtonOffsetX
						&& x < (showTilesButtonX + showTilesButtonOffsetX + showTilesButtonWidth)
						&& y > showTilesButtonY
						&& y < (showTilesButtonY + showTilesButtonHeight)) {
					keyPressed(35);
					hashPending = true;
					System.out.println("show tiles pressubg hash");
				}
			}
			if (gameState != 6) {

				if (x > 0 && x < 82 && y > 280 && y < 298) {

					softPressed = 1;

				} else if (x > 157 && x < 239 && y > 280 && y < 298) {

					softPressed = 2;

				} else if (gameState != 0) {
					drawSoftKeys(screenGraphics, drawnRightSoftKey, drawnLeftSoftKey);
					softPressed = 0;
				}

			} else {
				if (x > 0 && x < 30 && y > 278 && y < 298) {

					busyIndicatorOn = true;

				} else {
					busyIndicatorOn = false;
				}

				if (x > 44 && x < 114 && y > 278 && y < 298) {

					pressedGameButton = 1;

				} else if (x > 129 && x < 199 && y > 278 && y < 298) {
					pressedGameButton = 2;
				} else {
					pressedGameButton = 0;
					if ((playState == 0 || playState == 1) && levelType == 4) {
						paintButtons(screenGraphics);
					}
				}
			}
			pointerBusy = false;

		}
	}
	private void moveCursorToTouch() {
		// send left, top, right, bottom movements, not diagonal moves
		int col = touchedRect.id % 7;
		int row = touchedRect.id / 7;

		if (col == cursorCol || row == cursorRow) {
			if (col == cursorCol && row == cursorRow + 1) {
				keyPressed(-2);
				keyReleased(-2);
			} else if (col == cursorCol && row == cursorRow - 1) {
				keyPressed(-1);
				keyReleased(-1);
			} else if (row == cursorRow && col == cursorCol + 1) {
				keyPressed(-4);
				keyReleased(-4);
			} else if (row == cursorRow && col == cursorCol - 1) {
				keyPressed(-3);
				keyReleased(-3);
			}
		}
	}
	public GameCanvas() {
		// instance is set before the thread starts, so run can rely on it.
		instance = this;
		Display.getDisplay(GameApp.midlet).setCurrent(this);
		setFullScreenMode(true);
		new Thread(this).start();
	}
	public final void showNotify() {
		// called also by running thread
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}

		// Clears the pause flag so run resumes updates, and resets key state.
		updatesSuspended = false;
		resetKeys(5);

		if (currentMenuItems == mainMenuItems) {
			System.out
					.println("aaaaaaaaaaaaaaaaaaaaaaa_menu == _main_menu");
		}

		System.out
				.println("aaaaaaaaaaaaaaaaaaaaaaa_nCurrentProgress=" + loadingProgress);

		// Restarts the looped sound only on the main menu with no pending action delay, or while
		// loading at loadingProgress -2.
		if (getState() == 4 && currentMenuItems == mainMenuItems && selectDelay == 0) {

			if (currentMenuItems == mainMenuItems) {

				playSound(0, 1);

			}

			exitRequested2 = false;
		} else if (getState() == 1 && loadingProgress == -2) {
			playSound(0, 1);
			exitRequested2 = false;
		}

		// Each menu reopens with a fixed cursor, 1 for the game-over menu and 2 for the others.
		if (getState() == 4 && currentMenuItems == exitConfirmMenu) {
			menuCursor = 2;
		}

		if (getState() == 4 && currentMenuItems == resetConfirmMenu) {
			menuCursor = 2;
		}

		if (getState() == 4 && currentMenuItems == soundPromptMenu) {
			menuCursor = 2;
		}

		if ((getState() == 4 || getState() == 7)
				&& currentMenuItems == quitGameConfirmMenu) {
			menuCursor = 2;
		}

		if (getState() == 4 && currentMenuItems == restartMenu) {
			menuCursor = 2;
		}

		if (getState() == 4 && currentMenuItems == gameOverMenu) {
			menuCursor = 1;
		}

		if (currentMenuItems != null) {
			if (currentMenuItems[0] == 51) {
				menuCursor = 2;
			}
		}
	}
	public final void hideNotify() {
		// called also by running thread
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}
		pauseGame();
	}
	public final void restoreDisplay() {
		Display.getDisplay(GameApp.midlet).setCurrent(this);
	}
	public static void pauseGame() {
		// Setting updatesSuspended stops updates in run until showNotify clears it.
		updatesSuspended = true;
		dirtyFlag = -1;
		if (getState() == 24) {
			dirtyCount = -1;
		}
		stopCurrentSound();
		resetKeys(0);
		selectDelay = 0;
		exitRequested2 = false;

		switch (getState()) {
		case 6:
			// A suspended game is routed to state 2 only when saving is allowed.
			if (canOpenInGameMenu()) {
				pauseMenuCountdown = 2;
			}
			break;

		case 4:
		case 7:
			if (currentMenuItems == exitConfirmMenu || currentMenuItems == resetConfirmMenu
					|| currentMenuItems == restartMenu || currentMenuItems == soundPromptMenu
					|| currentMenuItems == infoMenu) {
				setMenuItems(currentMenuItems, 2);
			}
			if (currentMenuItems == inGameMenu) {
				setMenuItems(currentMenuItems, 1);
			} else if (currentMenuItems == mainMenuItems) {
				dirtyCount = -1;
			}
			break;

		default:
			break;
		}
	}
	public static void saveRecordsIfEnabled() {
		// Saving runs only while recordStateValid and soundOn are both set.
		if (recordStateValid && soundOn) {
			saveRecords(true);
		}
	}
	public final void sizeChanged(int w, int h) {
		// Any exception, for example a back buffer not yet set, is ignored so resizing never stops
		// the app.
		try {
			super.sizeChanged(w, h);

			screenGraphics.setClip(0, 0, w, h);
			// Landscape pauses, but updatesSuspended is cleared again so the loop keeps running; portrait
			// resumes.
			if (w > h) {
				hideNotify();
				updatesSuspended = false;
			} else {
				showNotify();
			}
		} catch (Exception e) {
		}
	}
	public final void run() {
		setState(0);
		while (!quitRequested) {
			long curTime = System.currentTimeMillis();
			if (!overlayInitDone) {

				// Runs once, guarded by overlayInitDone. The overlay mode picks the text id put at
				// index 4 of the main menu.
				OverlayScreen.init(GameApp.midlet, Display.getDisplay(GameApp.midlet), 240, 298);
				if (!OverlayScreen.isEnabled()) {
					mainMenuItems = mainMenuItemsShort;
				} else {
				    int overlayMode = OverlayScreen.getMode();

					if (overlayMode == 2) {
						overlayMenuTextId = 66;
					}
					if (overlayMode == 1) {
						overlayMenuTextId = 65;
					}

					mainMenuItems[4] = overlayMenuTextId;
				}

				overlayInitDone = true;
			}

			try {
				Thread.sleep(30);
			} catch (Exception e) {
			}

			switch (playState) {
			case 8:
				lastLoopTime = -1;
				break;
			}

			// A gap over 1500 ms between frames is treated as a suspend: pause, then resume
			// through the notify handlers. Setting -1 skips this check for one frame.
			if (curTime - lastLoopTime > 1500 && lastLoopTime != -1) {
				hideNotify();
				showNotify();
			}

			lastLoopTime = curTime;

			// While updatesSuspended is set by pauseGame, the loop only sleeps and does no updates.
			if (!updatesSuspended) {
				updateKeys();
				updateFinished = false;
				updateState();
				updateFinished = true;
				repaint();
				serviceRepaints();
				boolean sleep = true;

				// These states run without frame padding, as does state 1 until loadingProgress
				// reaches -2.
				if (gameState == 11 || gameState == 13) {
					sleep = false;
				}

				if (gameState == 0 && stateTickCount >= 6) {
					sleep = false;
				}

				if (gameState == 1 && loadingProgress != -2) {
					sleep = false;
				}

				if (sleep) {
					try {
						long curTimee = System.currentTimeMillis();
						while (true) {
							// Pads the frame to 71 ms from curTime, which also counts the 30 ms
							// sleep above, so frames come no faster than about 14 per second.
							if ((curTimee - curTime) >= 71L) {
								break;
							}

							// Stops waiting if the clock goes backwards, which would otherwise
							// hold the loop for a long time.
							if (curTimee < curTime) {
								break;
							}

							Thread.sleep(0);

							curTimee = System.currentTimeMillis();
						}
					} catch (Exception localException6) {
					}
				}

				// key sequence detection, one packed key per byte
				if (cheatSequenceStep >= 5) {
					cheatSequenceComplete = true;
				} else {
					cheatSequenceComplete = false;
					if (keysPressed != 0) {
						// Five-step key sequence: step n reads byte (4 - n) of the constant, so n
						// = 0 shifts by 32 and n = 4 by 0; that byte is a bit index into
						// keysPressed. A wrong key restarts at 0, no key leaves the step as it is,
						// and the first matching constant sets cheatCode.
						if ((keysPressed & 1 << (int) ((77326780163L >> (5 - cheatSequenceStep - 1 << 3)) & 255L)) != 0) {
							cheatSequenceStep++;
							cheatCode = 0;
						} else if ((keysPressed & 1 << (int) ((77326780161L >> (5 - cheatSequenceStep - 1 << 3)) & 255L)) != 0) {
							cheatSequenceStep++;
							cheatCode = 1;
						} else if ((keysPressed & 1 << (int) ((77326780167L >> (5 - cheatSequenceStep - 1 << 3)) & 255L)) != 0) {
							cheatSequenceStep++;
							cheatCode = 2;
						} else if ((keysPressed & 1 << (int) ((77326780169L >> (5 - cheatSequenceStep - 1 << 3)) & 255L)) != 0) {
							cheatSequenceStep++;
							cheatCode = 3;
						} else {
							cheatSequenceStep = 0;
						}
					}
				}

				// If either bit 15 or bit 16 (0x18000) is set, both soft keys are released.
				if ((keysPressed & 98304) != 0) {
					keyReleased(-6);
					keyReleased(-7);
				}
			}
		}

		// Reached only after quitRequested ends the loop.
		GameApp.midlet.destroyApp(true);
	}
    private static synchronized void updateState() {
        // Set by paint while the screen is wider than tall. It consumes exactly one tick without
        // advancing globalTickCount or stateTickCount.
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        globalTickCount++;
        // While a transition is active, only its entities advance, and stateTickCount stays
        // still. States 4 and 7 never show the transition.
        if (isScreenOpen() && getState() != 4 && getState() != 7) {
            updateTransition();
            if (needsRedrawFrame) {
                updateEffects();
                return;
            }
        }
        // setState leaves stateTickCount at -1, so the first tick of a new state sees 0 here.
        stateTickCount++;
        handleTouchScreenEvents();
        switch (getState()) {
            case 0:
                loadStage();
                return;
            case 1:
                loadMainResourcesStep();
                return;
            case 2:
                updateSplashA();
                return;
            case 3:
                updateSplashB();
                return;
            case 4:
                updateMenuScreen();
                return;
            case 6:
                updatePlay();
                return;
            case 7:
                updateInGameMenuScreen();
                return;
            case 9:
                updateIntro();
                return;
            case 12:
                {
                    int overlayPageId = 0;
                    // Only the listed scene ids are checked, and any other id checks page 0.
                    // startupPhase is cleared whether or not the page is unlocked, so each
                    // request is handled once.
                    switch (startupPhase) {
                        case 21:
                            overlayPageId = 21;
                            break;
                        case 23:
                            overlayPageId = 23;
                            break;
                        case 24:
                            overlayPageId = 24;
                            break;
                        case 25:
                            overlayPageId = 25;
                            break;
                        case 26:
                            overlayPageId = 26;
                            break;
                        case 32:
                            overlayPageId = 32;
                            break;
                        default:
                            break;
                    }
                    if (OverlayScreen.update(overlayPageId)) {
                        setState(24);
                        loadSubStep = 0;
                        loadingProgress = 0;
                        popStateAfterLoad = true;
                        isReadyToStart = false;
                        dirtyCount = -1;
                        stopCurrentSound();
                    }
                    startupPhase = 0;
                    break;
                }
            case 14:
                System.out.println("anur in update PAGE_BY_PAGE");
                updatePages();
                return;
            case 15:
                System.out.println("anur in update STORY_MAP");
                updateStoryMap();
                return;
            case 16:
                System.out.println("anur in update STORY_MAP_FLY");
                updateStoryMapFly();
                return;
            case 18:
                updateUnlockNotice();
                return;
            case 19:
                System.out.println("anur in update INGAME_HELP");
                updatePages();
                return;
            case 21:
                System.out.println("anur in update LOAD_CITY_RESOURCES");
                updateLoading();
                return;
            case 22:
                System.out.println("in show babe");
                updateSceneScreen();
                return;
            case 23:
                System.out.println("anur in update LOAD_STORY_MAP");
                updateLoadStoryMap();
                return;
            case 24:
                System.out.println("in show pieces");
                loadLevelImagesStep();
                return;
            default:
                break;
        }
    }
    /**
     * Draws only when updateFinished is set, and clears it, so a repaint without that flag draws
     * nothing new. paintGraphics points at the current Graphics while drawing.
     */
    public final synchronized void paint(Graphics graphics) {
        System.out.println("paint _gameState ----------    " + getState());
        if (!updateFinished) {
            return;
        }
        updateFinished = false;
        paintGraphics = graphics;
        switch (getState()) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawMainLoadingScreen(graphics);
                break;
            case 2:
                drawSplashA(graphics);
                break;
            case 3:
                drawSplashB(graphics);
                break;
            case 4:
            case 7:
                drawMainScreen(graphics);
                break;
            case 6:
                if (!isScreenOpen()) {
                    drawPlayScreen(graphics);
                }
                graphics.setColor(16777215);
                if (showTilesImage != null && playState != 8) {
                    Image image = showTilesImage;
                    int originX = showTilesButtonX;
                    int offsetX;
                    // showTilesButtonOffsetX keeps the offset that was used, 0 for levelType 8 and 98
                    // otherwise. Anchor 20 is TOP|LEFT.
                    if (levelType == 8) {
                        offsetX = 0;
                        showTilesButtonOffsetX = offsetX;
                    } else {
                        offsetX = 98;
                        showTilesButtonOffsetX = offsetX;
                    }
                    graphics.drawImage(image, originX + offsetX, showTilesButtonY, 20);
                }
                canOpenInGameMenu();
                break;
            case 9:
                paintIntro(graphics);
                break;
            case 12:
                OverlayScreen.draw(graphics);
                break;
            case 14:
                drawSelectorScreen(graphics);
                break;
            case 15:
                paintWorldMap(graphics);
                break;
            case 18:
                drawUnlockNotice(graphics);
                break;
            case 19:
                paintInGameHelp(graphics);
                break;
            case 22:
                paintScene(graphics);
                break;
            case 23:
                drawLoadingBanner(graphics, 5);
                break;
            case 24:
                drawLoadingBanner(graphics, 20);
                break;
            default:
                break;
        }
        if (isScreenOpen() && getState() != 4 && getState() != 7) {
            drawTransition(graphics);
            drawEntities(graphics);
        }
        drawSoftKeyEffect(graphics);
        drawCenterFrameAnimation(graphics);
        drawButtonAnimations(graphics);
        // The key bar changes the clip to y 298..348, so the caller's clip is saved here and
        // restored after the bar.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // bottom key bar
        graphics.setClip(0, 298, 240, 50);
        if (hudSprites != null) {
            hudSprites.paintFrame(graphics, 0, 0, 298, 0, 0, 0);
            // Each key uses a frame pair: highlighted n and pressed n+1 (for example 14/15).
            // Pressed wins over highlighted, and frame 0 is the bare bar.
            if (selectionBlinking) {
                hudSprites.paintFrame(graphics, 15, 0, 298, 0, 0, 0);
            } else if (fireReleased) {
                hudSprites.paintFrame(graphics, 14, 0, 298, 0, 0, 0);
            }
            if (leftSoftTouched) {
                hudSprites.paintFrame(graphics, 11, 0, 298, 0, 0, 0);
            } else if (leftSoftReleased) {
                hudSprites.paintFrame(graphics, 10, 0, 298, 0, 0, 0);
            }
            if (rightSoftTouched) {
                hudSprites.paintFrame(graphics, 13, 0, 298, 0, 0, 0);
            } else if (rightSoftReleased) {
                hudSprites.paintFrame(graphics, 12, 0, 298, 0, 0, 0);
            }
            if (upTouched) {
                hudSprites.paintFrame(graphics, 3, 0, 298, 0, 0, 0);
            } else if (upReleased) {
                hudSprites.paintFrame(graphics, 2, 0, 298, 0, 0, 0);
            }
            if (downTouched) {
                hudSprites.paintFrame(graphics, 5, 0, 298, 0, 0, 0);
            } else if (downReleased) {
                hudSprites.paintFrame(graphics, 4, 0, 298, 0, 0, 0);
            }
            if (leftTouched) {
                hudSprites.paintFrame(graphics, 7, 0, 298, 0, 0, 0);
            } else if (leftReleased) {
                hudSprites.paintFrame(graphics, 6, 0, 298, 0, 0, 0);
            }
            if (rightTouched) {
                hudSprites.paintFrame(graphics, 9, 0, 298, 0, 0, 0);
            } else if (rightReleased) {
                hudSprites.paintFrame(graphics, 8, 0, 298, 0, 0, 0);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        ErrorLog.draw(graphics);
        // Landscape mode blocks play. skipNextUpdate freezes one logic tick per paint.
        // hideNotify/showNotify run only once per entry into landscape, and landscapeNotified is
        // reset on the first portrait paint. The warning covers the whole screen.
        if (getWidth() > getHeight()) {
            skipNextUpdate = true;
            stopCurrentSound();
            if (!landscapeNotified) {
                hideNotify();
                showNotify();
                landscapeNotified = true;
            }
            drawLandscapeWarning(graphics);
            return;
        }
        landscapeNotified = false;
        if ((getState() == 14 || getState() == 19) && (selectorMode == 0 || selectorMode == 5) && pageIndex == 2 && showTilesImage != null) {
            graphics.drawImage(showTilesImage, 120, 207, 17);
        }
        paintGraphics = null;
    }
    private void drawLandscapeWarning(Graphics graphics) {
        graphics.setColor(0);
        int width = getWidth();
        int height = getHeight();
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        int centerX = width >> 1;
        int centerY = height >> 1;
        graphics.drawString("This game is not supported", centerX, centerY - 30, 16 | 1);
        graphics.drawString("in landscape mode.", centerX, centerY - 10, 16 | 1);
        graphics.drawString("Please switch your device", centerX, centerY + 10, 16 | 1);
        graphics.drawString("back to portrait mode.", centerX, centerY + 30, 16 | 1);
    }
    /**
     * stateTickCount becomes -1 so the next update tick starts the state at 0. The softKeyEffectActive and
     * lineIconsVisible flags and the rect list are reset with every change.
     */
    private static void setState(int state) {
        gameState = state;
        stateTickCount = -1;
        softKeyEffectActive = false;
        lineIconsVisible = false;
        clearRects();
    }
    private static int getState() {
        return gameState;
    }
    /**
     * menuDepth is the index of the top entry, and -1 means the stack is empty. It is
     * pre-incremented, so the first push writes slot 0. Cursor 1 selects the first item, because
     * slot 0 of a menu array is its title.
     */
    private static void pushState() {
        menuDepth++;
        stateStackIds[menuDepth] = gameState;
        menuStackItems[menuDepth] = currentMenuItems;
        menuStackCursors[menuDepth] = menuCursor;
        menuCursor = 1;
        stateTickCount = 0;
    }
    /**
     * Pops one menu level. menuDepth must be at least 0. The saved menu and cursor are read before
     * menuDepth is decremented, so setMenuItems still scans the level being popped. gameState is
     * assigned directly instead of through setState, so stateTickCount restarts at 0 rather than -1.
     */
    private static void popMenu() {
        clearRects();
        gameState = stateStackIds[menuDepth];
        setMenuItems(menuStackItems[menuDepth], menuStackCursors[menuDepth]);
        menuDepth--;
        stateTickCount = 0;
        softKeyEffectActive = false;
        lineIconsVisible = false;
    }
    private static void pushMenuLevel() {
        pushState();
    }
    private static void openMenu(int[] menuItems) {
        pushState();
        setMenuItems(menuItems, 1);
        System.out.println("ChangeMenu.");
    }
    /**
     * A menu array holds the title id at [0], items at [1..length-3], and soft key ids at
     * [length-2] and [length-1]. The low 16 bits of an entry are a label id. Bit 0x20000 hides an
     * item. Bit 0x80000 counts the item as visible but gives it no text layout, and the cursor
     * skips either bit.
     */
    private static void setMenuItems(int[] items, int cursor) {
        stateTickCount = 0;
        stackHasGame = false;
        for (int i = 0; i <= menuDepth; i++) {
            if (stateStackIds[i] == 6) {
                stackHasGame = true;
                break;
            }
        }
        if (items == freeModeMenu) {
            // Bit i of unlockedModeMask controls item i+1. When the bit is clear, 0x10000 is set on
            // that item; otherwise -65537 (~0x10000) clears it. The array is shared, so these
            // flags persist between calls.
            for (int i = 0; i < freeModeMenu.length - 3; i++) {
                if ((unlockedModeMask & 1 << i) == 0) {
                    freeModeMenu[i + 1] |= 65536;
                } else {
                    freeModeMenu[i + 1] &= -65537;
                }
            }
        }
        lineOffsets[0] = 0;
        totalLineOffset = 0;
        int[] iArr = new int[20];
        maxLineWidth = 0;
        currentMenuItems = items;
        menuCursor = cursor;
        if ((!stackHasGame && getState() == 4 && currentMenuItems == mainMenuItems && selectDelay == 0) || getState() == 1) {
            exitRequested2 = false;
        }
        visibleItemCount = 0;
        selectableItemCount = 0;
        // the last two entries of a menu hold its soft key ids
        for (int i = 1; i <= currentMenuItems.length - 3; i++) {
            // A hidden or uncounted entry adds no lines, so it carries the count before it.
            lineOffsets[i] = lineOffsets[i - 1];
            if ((currentMenuItems[i] & 131072) == 0) {
                visibleItemCount++;
                if ((currentMenuItems[i] & 524288) == 0) {
                    selectableItemCount++;
                    String label = getMenuLabel(currentMenuItems[i] & 65535);
                    // lineOffsets[i] is the running count of extra lines up to item i. For labels
                    // of 1, 2 and 1 lines it reads 0, 1, 1, and totalLineOffset ends at 1. The
                    // counts are stored as bytes.
                    lineOffsets[i] = (byte) (lineOffsets[i - 1] + (Sprite.splitLines(label, 0, label.length(), '\n', iArr) - 1));
                    totalLineOffset = lineOffsets[i];
                    textFont.measure(label);
                    if (Sprite.measuredWidth > maxLineWidth) {
                        maxLineWidth = Sprite.measuredWidth;
                    }
                }
            }
        }
        // The loop ends only because selectableItemCount > 0 means at least one entry has neither the
        // 0x20000 nor the 0x80000 bit, so the cursor moves past flagged entries and wraps to 1
        // after the last item. Without this guard, a menu whose entries are all flagged would loop
        // forever.
        if (selectableItemCount > 0) {
            while ((currentMenuItems[menuCursor] & 0xa0000) != 0) {
                menuCursor++;
                if (menuCursor > currentMenuItems.length - 3) {
                    menuCursor = 1;
                }
            }
        }
        menuMaxVisibleItems = 5;
        updateMenuScroll();
        menuLeftSoftKey = currentMenuItems[currentMenuItems.length - 2];
        menuRightSoftKey = currentMenuItems[currentMenuItems.length - 1];
    }
    /**
     * Redraws only the 30 px strip above the key bar, then leaves the clip at 0..298 so the bar is
     * never overdrawn.
     */
    private static void drawFooter() {
        screenGraphics.setClip(0, 268, 240, 30);
        drawMenuBackground();
        screenGraphics.setClip(0, 0, 240, 298);
    }
    /**
     * A frame of -1 means no button. upperFrame is the upper button at y 153 and lowerFrame the lower at y 141.
     * Level types 2 and 3 report frame 18 for the upper button instead of its drawn frame.
     */
    private static void drawInGameBackground() {
        System.out.println("DrawInGameBackground");
        int upperFrame = -1;
        int lowerFrame = -1;
        upperButtonFrame = -1;
        lowerButtonFrame = -1;
        if (campaignMode) {
            levelSprites[2].paintFrame(screenGraphics, 0, 120, 0, 0, 0, 0);
        } else {
            levelSprites[2].paintFrame(screenGraphics, 1, 120, 0, 0, 0, 0);
        }
        drawBoardFrame();
        if (!(playState == 6 || goalReached || levelCleared)) {
            sprites[11].paintFrame(screenGraphics, 8, 120, 141, 0, 0, 0);
        }
        switch (levelType) {
            case 0:
                lowerFrame = 8;
                break;
            case 1:
            case 2:
            case 3:
                upperFrame = 7;
                lowerFrame = 8;
                break;
            case 5:
                upperFrame = 7;
                break;
            case 6:
            case 9:
                lowerFrame = 8;
                break;
            case 7:
                if (bestScore > 0) {
                    upperFrame = 7;
                }
                lowerFrame = 8;
                break;
            case 8:
                upperFrame = 5;
                lowerFrame = 6;
                break;
            default:
                break;
        }
        if (upperFrame != -1) {
            sprites[6].paintFrame(screenGraphics, upperFrame, 120, 153, 0, 0, 0);
            // Frame 5 is the wide button (56 px); all others are 45 px.
            if (upperFrame == 5) {
                sprites[7].paintFrame(screenGraphics, 5, 120, 153, 0, 0, 0);
                upperButtonPeriod = 56;
            } else {
                sprites[7].paintFrame(screenGraphics, 7, 120, 153, 0, 0, 0);
                upperButtonPeriod = 45;
            }
            if (levelType == 2 || levelType == 3) {
                upperButtonFrame = 18;
            } else {
                upperButtonFrame = upperFrame;
            }
        }
        if (lowerFrame != -1) {
            sprites[6].paintFrame(screenGraphics, lowerFrame, 120, 141, 0, 0, 0);
            if (lowerFrame == 6) {
                sprites[7].paintFrame(screenGraphics, 6, 120, 141, 0, 0, 0);
                lowerButtonPeriod = 45;
            } else {
                sprites[7].paintFrame(screenGraphics, 8, 120, 141, 0, 0, 0);
                lowerButtonPeriod = 45;
            }
            lowerButtonFrame = lowerFrame;
        }
    }
    /**
     * The right key id comes first. Id 63 shows no key, and 57 also hides the left key. Key 28 is
     * drawn in text mode 1, and the previous mode is restored.
     */
    private static void drawSoftKeys(Graphics graphics, int rightId, int leftId) {
        int firstKey = rightId;
        int leftKey = leftId;
        int rightKey = firstKey;
        softKeyEffectActive = false;
        if (drawnLeftSoftKey != leftKey || drawnRightSoftKey != rightKey) {
            drawnLeftSoftKey = leftKey;
            drawnRightSoftKey = rightKey;
        }
        if (rightKey != 63) {
            // softPressed 2 animates the right key and 1 the left, cycling six frames on
            // globalTickCount.
            if (softPressed == 2) {
                sprites[12].paintAnimFrame(graphics, 1, globalTickCount % 6, 120, 146, 0, 0, 0);
            } else {
                sprites[12].paintFrame(graphics, 1, 120, 146, 0, 0, 0);
            }
        }
        if (leftKey != 63 && leftKey != 57) {
            if (softPressed == 1) {
                sprites[12].paintAnimFrame(graphics, 0, globalTickCount % 6, 120, 146, 0, 0, 0);
            } else {
                sprites[12].paintFrame(graphics, 0, 120, 146, 0, 0, 0);
            }
        }
        int savedTextMode = textFont.currentPalette;
        if (leftKey != 63 && leftKey != 57) {
            if (leftKey == 28) {
                textFont.setPalette(1);
            }
            // Anchor 33 is BOTTOM|HCENTER, and labels sit at x 43 and 200 on baseline 294.
            textFont.drawString(graphics, getString(leftKey), 43, 294, 33);
            if (leftKey == 28) {
                textFont.setPalette(savedTextMode);
            }
        }
        if (rightKey != 63) {
            if (rightKey == 28) {
                textFont.setPalette(1);
            }
            textFont.drawString(graphics, getString(rightKey), 200, 294, 33);
            if (rightKey == 28) {
                textFont.setPalette(savedTextMode);
            }
        }
    }
    private static void drawMenuText(Graphics graphics, boolean rightAlign, Sprite textSprite) {
        int savedTextMode = textSprite.currentPalette;
        textSprite.setPalette(2);
        int overflowOffset = 0;
        labelCenterX = 120;
        // Each row is 22 px, plus one text-line step (lineSpacing + low byte of charWidths[0]) per
        // extra line. For example, 4 items, 1 extra line, spacing 3 and width 14 give 88 + 17 =
        // 105. With more than 5 items the height is fixed at 110 and extra lines are ignored.
        menuHeight = (visibleItemCount * 22) + (totalLineOffset * (textSprite.lineSpacing + (textSprite.fontMetrics[0] & 255)));
        if (visibleItemCount > menuMaxVisibleItems) {
            menuHeight = menuMaxVisibleItems * 22;
            overflowOffset = 26;
        }
        // The block is centered on y 149, so in the example above baseY = 149 - 52 = 97. Some
        // menus then nudge it down, and the game-over menu centers on 152 instead.
        baseY = 149 - (menuHeight / 2);
        if (currentMenuItems == mainMenuItems) {
            baseY += 25;
        } else if (currentMenuItems == freeModeMenu) {
            baseY += 2;
        } else if (currentMenuItems == soundPromptMenu) {
            baseY += 20;
        } else if (currentMenuItems == gameOverMenu) {
            baseY = 152 - (menuHeight / 2);
        }
        String mainText = "";
        String subText = "";
        if (currentMenuItems != gameOverMenu) {
            drawMenuBackground();
        }
        if (currentMenuItems == goalInfoMenu) {
            // '*' in these strings is replaced by a value
            switch (levelType) {
                case 0:
                    mainText = getString(101);
                    subText = getString(8);
                    break;
                case 1:
                    {
                        String label;
                        int indexOf = (label = getString(102)).indexOf(42);
                        mainText = label.substring(0, indexOf) + targetScore + label.substring(indexOf + 1);
                        subText = getString(9);
                        break;
                    }
                case 2:
                    mainText = getString(111);
                    subText = getString(10);
                    break;
                case 3:
                    {
                        String label1;
                        int indexOf1 = (label1 = getString(109)).indexOf(42);
                        mainText = label1.substring(0, indexOf1) + targetColorCount + label1.substring(indexOf1 + 1);
                        subText = getString(11);
                        break;
                    }
                case 4:
                    mainText = getString(105);
                    subText = getString(12);
                    break;
                case 5:
                    mainText = getString(112);
                    subText = getString(13);
                    break;
                case 6:
                    {
                        subText = getString(14);
                        String label2 = getString(106);
                        // Bit hiddenItemLevel of the mask chosen by languageIndex selects
                        // string 107 over 106.
                        if (languageIndex == 4 && (0x5ca & 1 << hiddenItemLevel) != 0) {
                            label2 = getString(107);
                        } else if ((languageIndex == 6 || languageIndex == 5) && (0xfce & 1 << hiddenItemLevel) != 0) {
                            label2 = getString(107);
                        }
                        int indexOf2 = label2.indexOf(42);
                        String rawName;
                        // The inserted name is the text before ':' (58) in string 201 +
                        // hiddenItemLevel, so that string must contain ':'.
                        String fillName = (rawName = getString(201 + hiddenItemLevel)).substring(0, rawName.indexOf(58));
                        mainText = label2.substring(0, indexOf2) + fillName + label2.substring(indexOf2 + 1);
                        break;
                    }
                case 7:
                    mainText = getString(104);
                    subText = getString(15);
                    break;
                case 8:
                    {
                        String label4;
                        int indexOf4 = (label4 = getString(103)).indexOf(42);
                        mainText = label4.substring(0, indexOf4) + campaignTargetScores[levelIndex + 1] + label4.substring(indexOf4 + 1);
                        subText = getString(3);
                        break;
                    }
                default:
                    break;
            }
            // The scramble type is passed only when levelType is 3; every other type passes -1.
            drawLabeledText(graphics, 149, 216, 0, textFont, subText, mainText, levelType == 3 ? targetColor : -1, 3);
        } else {
            // Same as stackHasGame || currentMenuItems != mainMenuItems. The level list shows no title
            // from the front menus. An empty title takes the plain message-box path.
            if (stackHasGame || (!stackHasGame && currentMenuItems != mainMenuItems)) {
                subText = getMenuLabel(currentMenuItems[0] & 65535);
            }
            if (!subText.equals("")) {
                String label2 = null;
                int score = 0;
                int savedSpacing = textSprite.lineSpacing;
                if (currentMenuItems == quitGameConfirmMenu || currentMenuItems == newGameConfirmMenu || currentMenuItems == resetConfirmMenu || currentMenuItems == exitConfirmMenu || currentMenuItems == infoMenu || currentMenuItems == gameOverMenu) {
                    if (currentMenuItems == quitGameConfirmMenu) {
                        label2 = getString(39);
                    } else if (currentMenuItems == newGameConfirmMenu) {
                        label2 = getString(42);
                    } else if (currentMenuItems == resetConfirmMenu) {
                        label2 = getString(36);
                    } else if (currentMenuItems == exitConfirmMenu) {
                        label2 = getString(33);
                    } else if (currentMenuItems == infoMenu) {
                        label2 = getString(445);
                    } else if (currentMenuItems == gameOverMenu) {
                        label2 = getString(48);
                    }
                    // Spacing is forced to 3 for the description and restored at the end of this
                    // block. The extra height is lines * lineHeight + (lines - 1) * 3 + 12; for
                    // example, 2 lines of 14 px give 43. baseY moves up by half of that to keep
                    // the block centered.
                    textSprite.lineSpacing = 3;
                    textSprite.wrapText(label2, 214);
                    textSprite.measure(mainText);
                    score = (Sprite.lineBreaks[0] * Sprite.lineHeight) + ((Sprite.lineBreaks[0] - 1) * textSprite.lineSpacing) + 12;
                    menuHeight += score;
                    baseY -= score >> 1;
                }
                if (currentMenuItems == resetConfirmMenu) {
                    menuHeight += 3;
                }
                // The box starts 9 px above the first row, and overflowing lists grow by 26 px
                // split above and below.
                drawTitledMessageBox(graphics, baseY - 4 - 5 - (overflowOffset >> 1), menuHeight + 12 + overflowOffset, textFont, subText);
                if (label2 != null) {
                    textSprite.lineSpacing = 3;
                    textSprite.drawWrapped(graphics, label2, textSprite.wrapText(label2, 214), 120, baseY, 0, -1, 17);
                    baseY += score;
                    if (currentMenuItems == resetConfirmMenu) {
                        baseY += 6;
                    }
                }
                textSprite.lineSpacing = savedSpacing;
            } else {
                drawUntitledMessageBox(graphics, baseY - 4 - 5 - (overflowOffset >> 1), menuHeight + 8 + overflowOffset);
            }
        }
        // The info menu shows only its description, with no selectable rows.
        if (currentMenuItems == infoMenu) {
            textSprite.setPalette(savedTextMode);
            return;
        }
        int firstItem = 1;
        int lastItem = currentMenuItems.length - 3;
        // Scrolled menus show rows menuScrollOffset to menuScrollOffset + 4. Each hidden entry met in
        // the loop extends lastItem, so five visible rows are still drawn.
        if (visibleItemCount > menuMaxVisibleItems) {
            int scrollOffset = 0;
            selectedLineY = -1;
            lastItem = (firstItem = menuScrollOffset) + menuMaxVisibleItems - 1;
        }
        int scrollOffset = 0;
        int rowIndex = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            int entry;
            if (((entry = currentMenuItems[i]) & 131072) != 0) {
                if (visibleItemCount > menuMaxVisibleItems) {
                    lastItem++;
                }
            } else if ((entry & 131072) == 0) {
                int diff;
                int charOffset;
                // A single-line item sits below all earlier extra lines. A multi-line item is
                // raised by half its own extra lines. For example, with a previous offset of 1,
                // diff 2 and a step of 17, the offset is 17 + 17 = 34.
                if ((diff = lineOffsets[i] - lineOffsets[i - 1]) == 0) {
                    charOffset = lineOffsets[i] * ((textSprite.lineSpacing + textSprite.fontMetrics[0]) & 255);
                } else {
                    charOffset = (lineOffsets[i - 1] * ((textSprite.lineSpacing + textSprite.fontMetrics[0]) & 255)) + (diff * ((textSprite.lineSpacing + textSprite.fontMetrics[0]) & 255)) / 2;
                }
                String label = getMenuLabel(entry & 65535);
                // Without campaignExists, item text equal to string 1 is shown as string 62.
                if (!campaignExists && label.equals(getString(1))) {
                    label = getString(62);
                }
                // The highlighted row is drawn in text mode 3, and its y is kept in selectedLineY.
                // Outside compact layout it is shifted left by half of newIconWidth.
                if (label.equals(getString(overlayMenuTextId))) {
                    textSprite.setPalette(3);
                    selectedLineY = baseY + (rowIndex * 22) + charOffset;
                    if (!overlayVisited) {
                        textSprite.drawString(graphics, label, labelCenterX - (newIconWidth >> 1), baseY + (rowIndex * 22) + charOffset, rightAlign ? 17 : 17);
                    } else {
                        textSprite.drawString(graphics, label, labelCenterX, baseY + (rowIndex * 22) + charOffset, rightAlign ? 17 : 17);
                    }
                    textSprite.setPalette(2);
                } else {
                    int rowY = baseY + (rowIndex * 22) + charOffset;
                    textSprite.drawString(graphics, label, labelCenterX, rowY, rightAlign ? 17 : 17);
                }
                rowIndex++;
            }
        }
        // Restores the caller's text mode, which was switched to 2 for the whole menu.
        textSprite.setPalette(savedTextMode);
    }
    private static void drawMenuItem(Graphics graphics, boolean centered, int y, int item, Sprite font) {
        // The mask strips the flag bits so only the string id reaches the label lookup.
        String label = getMenuLabel(item & 0xffff);
        int savedCursorPalette = sprites[9].currentPalette;
        int savedFontPalette = font.currentPalette;
        font.setPalette(0);
        // The entry whose label matches overlayMenuTextId gets palette 1 for the cursor and
        // palette 3 for its text.
        if (label.equals(getString(overlayMenuTextId))) {
            sprites[9].setPalette(1);
            font.setPalette(3);
        }
        // While a selection blinks, the cursor shows only when selectDelay % 6 is 3, 4 or 5, so it
        // is on for three frames and off for three.
        if (!selectionBlinking || selectDelay % 6 >= 3) {
            sprites[9].paintFrame(graphics, 0, 120, y + 8, 0, 0, 0);
        }
        // Before a game has started, string 1 is shown as string 62.
        if (!campaignExists && label.equals(getString(1))) {
            label = getString(62);
        }
        // On the main menu the highlighted label is shifted left by half the icon width, so the
        // label and icon stay centered together.
        if (!overlayVisited && OverlayScreen.isEnabled() && currentMenuItems == mainMenuItems
                && label.equals(getString(overlayMenuTextId))) {
            font.drawString(graphics, label, labelCenterX - (newIconWidth >> 1), y, centered ? 17 : 17);
        } else {
            font.drawString(graphics, label, labelCenterX, y, centered ? 17 : 17);
        }
        // The icon blinks, showing when globalTickCount % 10 is 6 to 9. It sits right of the label,
        // using the width that measure sets.
        if (!overlayVisited && OverlayScreen.isEnabled() && selectedLineY != -1 && currentMenuItems == mainMenuItems
                && globalTickCount % 10 > 5) {
            label = getString(overlayMenuTextId);
            font.measure(label);
            sprites[13].paintFrame(graphics, 19,
                    labelCenterX + (Sprite.measuredWidth >> 1) - (newIconWidth >> 1), selectedLineY, 0, 0, 0);
        }
        if (label.equals(getString(overlayMenuTextId))) {
            sprites[9].setPalette(savedCursorPalette);
        }
        font.setPalette(savedFontPalette);
    }
    private static void drawMenu(Graphics graphics, boolean centered, Sprite font) {
        if (selectableItemCount <= 0) {
            return;
        }
        // position among the visible entries; entries flagged 0x20000 are hidden
        int visiblePos = menuCursor;
        for (int item = menuScrollOffset; item < menuCursor; item++) {
            if ((currentMenuItems[item] & 0x20000) != 0) {
                visiblePos--;
            }
        }
        // Line of the selection inside the visible window, counted from 1. With menuScrollOffset 3
        // and visiblePos 4 the line is 2.
        int line = visiblePos - (menuScrollOffset - 1);
        int entry = currentMenuItems[menuCursor];
        int lineDiff;
        int itemY;
        // lineOffsets holds cumulative wrapped-line counts. A rise from the previous line means
        // the item itself wraps, so it is placed halfway through its extra lines. The & 0xff
        // applies to the whole sum, because + binds tighter than &. With spacing 3, metric 12,
        // line 2 and counts {0,0,2}, itemY is baseY + 44 + 15.
        if ((lineDiff = lineOffsets[line] - lineOffsets[line - 1]) > 0) {
            itemY = baseY + line * 22 + lineOffsets[line - 1] * (font.lineSpacing + font.fontMetrics[0] & 0xff)
                    + lineDiff * (font.lineSpacing + font.fontMetrics[0] & 0xff) / 2;
        } else {
            itemY = baseY + line * 22 + lineOffsets[line] * (font.lineSpacing + font.fontMetrics[0] & 0xff);
        }
        // Items are drawn 22 pixels above the computed slot.
        int textY = itemY - 22;
        // Arrows show only when the items outnumber the window.
        if (visibleItemCount > menuMaxVisibleItems) {
            // After an up move (2) or a down move (3), only that arrow plays, four frames once.
            // The anim then returns to -1, and both arrows loop on globalTickCount.
            if (scrollArrowAnim != -1) {
                if (scrollArrowAnim == 2) {
                    sprites[11].paintAnimFrame(graphics, scrollArrowAnim, scrollArrowFrame % 4, 120, messageBoxTop + 9, 0, 0,
                            0);
                    scrollArrowFrame++;
                    if (scrollArrowFrame >= 4) {
                        scrollArrowAnim = -1;
                    }
                } else if (scrollArrowAnim == 3) {
                    sprites[11].paintAnimFrame(graphics, scrollArrowAnim, scrollArrowFrame % 4, 120,
                            messageBoxTop + messageBoxHeight - 15, 0, 0, 0);
                    scrollArrowFrame++;
                    if (scrollArrowFrame >= 4) {
                        scrollArrowAnim = -1;
                    }
                }
            } else {
                sprites[11].paintAnimFrame(graphics, 0, globalTickCount % 4, 120, messageBoxTop + 9, 0, 0, 0);
                sprites[11].paintAnimFrame(graphics, 1, globalTickCount % 4, 120, messageBoxTop + messageBoxHeight - 15, 0, 0, 0);
            }
        }
        drawMenuItem(graphics, centered, textY, entry, font);
        if (currentMenuItems == mainMenuItems) {
            paintMainMenuEffects(graphics, Animation.fixedToPixels(80), Animation.fixedToPixels(100), Animation.fixedToPixels(45) + 185, Animation.fixedToPixels(200));
        }
        // entries flagged 0x10000 are disabled and get a hint below the menu
        if (currentMenuItems == freeModeMenu && (entry & 0x10000) != 0) {
            String hint = getString(171);
            int savedSpacing = textFont.lineSpacing;
            textFont.lineSpacing = 3;
            textFont.wrapText(hint, 206);
            int savedPalette = textFont.currentPalette;
            textFont.setPalette(1);
            textFont.drawWrapped(graphics, hint, Sprite.lineBreaks, 120, 274, 0, -1, 33);
            textFont.setPalette(savedPalette);
            textFont.lineSpacing = savedSpacing;
        }
    }
    private static String getMenuLabel(int id) {
        // Id 23 shows string 23 with sound on and string 24 with sound off.
        if (id == 23) {
            return getString(soundOn ? id : id + 1);
        }
        // Id 25 shows string 25, 26 or 27 for difficulty 0 to 2.
        if (id == 25) {
            return getString(id + helpLevel);
        }
        return getString(id);
    }
    private static void updateSoftKeys() {
        menuLeftSoftKey = currentMenuItems[currentMenuItems.length - 2];
        menuRightSoftKey = currentMenuItems[currentMenuItems.length - 1];
        // 63 means no soft key
        if ((currentMenuItems[menuCursor] & 0x10000) != 0) {
            if (menuLeftSoftKey == 57) {
                menuLeftSoftKey = 63;
            }
            if (menuRightSoftKey == 57) {
                menuRightSoftKey = 63;
            }
        }
        drawFooter();
        drawSoftKeys(screenGraphics, menuLeftSoftKey, menuRightSoftKey);
    }
    private static void updateMenuScroll() {
        // scrollMargins is only printed.
        int scrollMargins = menuMaxVisibleItems / 2;
        System.out.println("??? _menu_visible_items = " + visibleItemCount);
        System.out.println("??? menu_scroll_margins = " + scrollMargins);
        System.out.println("??? _menu_pos = " + menuCursor + "_menu_start_item = " + menuScrollOffset);
        System.out.println("??? _menu_max_visible_items = " + menuMaxVisibleItems);
        System.out.println("??? _menu.length = " + currentMenuItems.length);
        // Scrolling is reconsidered only when everything fits, or when the selection has left the
        // window from start to start+max-1.
        if (currentMenuItems.length <= menuMaxVisibleItems || menuCursor - menuScrollOffset > menuMaxVisibleItems - 1
                || menuCursor - menuScrollOffset < 0) {
            if (visibleItemCount > menuMaxVisibleItems) {
                // This puts the selection on the last visible line. With menuCursor 7 and five
                // visible lines the start is 3. Each hidden entry from there up to the last item
                // moves the start back by one.
                int newStart = menuCursor - menuMaxVisibleItems + 1;
                if (menuCursor > menuMaxVisibleItems) {
                    for (int item = newStart; item < currentMenuItems.length - 3; item++) {
                        if ((currentMenuItems[item] & 0x20000) != 0) {
                            newStart--;
                        }
                    }
                    // dirtyCount is set only when the start actually changes.
                    if (newStart != menuScrollOffset) {
                        menuScrollOffset = newStart;
                        dirtyCount = 1;
                        return;
                    }
                } else if (menuCursor < menuScrollOffset) {
                    while ((currentMenuItems[menuCursor] & 0x20000) != 0) {
                        menuCursor--;
                    }
                    menuScrollOffset = menuCursor;
                    dirtyCount = 1;
                    return;
                }
            } else {
                // When all items fit, the window starts at the first item.
                menuScrollOffset = 1;
            }
        }
    }
    private static void handleMenuInput() {
        // While a selection blinks, input is ignored. The chosen entry's action fires on the frame
        // the 18-frame countdown reaches 0.
        if (selectDelay > 0) {
            selectDelay--;
            if (selectDelay == 0) {
                selectionBlinking = false;
                onMenuAction(currentMenuItems[menuCursor]);
            }
            return;
        }
        // cheatSequenceComplete reopens the level menu at item 1 without waiting for input.
        if (cheatSequenceComplete && currentMenuItems == freeModeMenu) {
            playStateTickCount = 255;
            dirtyCount = -1;
            dirtyFlag = -1;
            openMenu(freeModeMenu);
            cheatSequenceStep = 0;
            return;
        }
        if (selectableItemCount > 0) {
            int previousPos = menuCursor;
            // Up wraps from the first item to the last (length-3), and down wraps from the last to
            // 1. Both skip entries with 0x20000 or 0x80000 set. At least one entry must have
            // neither bit, or these loops never end.
            if ((keysPressed & 0x404) != 0) {
                do {
                    menuCursor--;
                    if (menuCursor <= 0) {
                        menuCursor = currentMenuItems.length - 3;
                    }
                } while ((currentMenuItems[menuCursor] & 0xa0000) != 0);
                scrollArrowAnim = 2;
                scrollArrowFrame = 0;
                updateMenuScroll();
            } else if ((keysPressed & 0x900) != 0) {
                do {
                    menuCursor++;
                    if (menuCursor > currentMenuItems.length - 3) {
                        menuCursor = 1;
                    }
                } while ((currentMenuItems[menuCursor] & 0xa0000) != 0);
                scrollArrowAnim = 3;
                scrollArrowFrame = 0;
                updateMenuScroll();
            }
            if (previousPos != menuCursor) {
                updateSoftKeys();
            }
        }
        // The left soft key is checked first, then the right one, then select. A disabled item
        // cannot be selected.
        if (currentMenuItems != infoMenu) {
            if ((keysPressed & 0x8000) != 0) {
                if (menuLeftSoftKey != 63) {
                    onMenuAction(menuLeftSoftKey);
                    return;
                }
            } else if ((keysPressed & 0x10000) != 0) {
                if (menuRightSoftKey != 63) {
                    onMenuAction(menuRightSoftKey);
                    return;
                }
            } else if ((keysPressed & 0x4020) != 0 && (currentMenuItems[menuCursor] & 0x10000) == 0 && selectableItemCount > 0) {
                playMenuSound(currentMenuItems[menuCursor] & 0xffff);
                selectDelay = 18;
                selectionBlinking = true;
                return;
            }
        } else if (keysPressed != 0) {
            onMenuAction(currentMenuItems[menuCursor]);
        }
    }
    /**
     * Selects the item under menuCursor the way the fire key does in handleMenuInput.
     */
    private static void selectMenuItem() {
        if ((currentMenuItems[menuCursor] & 0x10000) == 0) {
            playMenuSound(currentMenuItems[menuCursor] & 0xffff);
            selectDelay = 18;
            selectionBlinking = true;
        }
    }
    private static void playMenuSound(int action) {
        // While menuSoundLocked is set, one sound still plays each time exitRequested2 is set. The
        // first call clears that flag.
        if (menuSoundLocked && !exitRequested2) {
            return;
        }
        if (exitRequested2) {
            exitRequested2 = false;
        }
        // Actions 57, 23, 52 and 53 play no click here. When 23 turns sound on, onMenuAction plays
        // a sound itself.
        if (action != 57 && action != 23 && action != 52 && action != 53) {
            if (!stackHasGame) {
                playSound(1);
            }
            return;
        }
    }
    private static void onMenuAction(int code) {
        // Disabled entries never trigger an action.
        if ((code & 0x10000) != 0) {
            return;
        }
        int action;
        switch (action = code & 0xffff) {
            case 0:
            case 60:
                openMenu(quitGameConfirmMenu);
                menuCursor = 2;
                return;
            case 1:
                continueGame = true;
                pushMenuLevel();
                stopCurrentSound();
                dirtyCount = -1;
                dirtyFlag = -1;
                if (!tutorialDone && helpLevel != 0) {
                    showIntro();
                    return;
                }
                setState(23);
                loadingProgress = 0;
                return;
            case 2:
                showArrivalEffect = false;
                setState(4);
                openMenu(freeModeMenu);
                return;
            case 4:
                openMenu(extrasMenu);
                return;
            case 5:
                openMenu(optionsMenu);
                return;
            case 6:
                openSelector(3, 0, 6);
                return;
            case 7:
                openMenu(exitConfirmMenu);
                menuCursor = 2;
                return;
            // Actions 8 to 15 start modes 0 to 7, each with its starting value from
            // modeStartValues. Action 13 also clears showArrivalEffect, and action 14 leaves continueGame
            // as it is.
            case 8:
                continueGame = false;
                pushMenuLevel();
                levelType = 0;
                milestoneBonus = modeStartValues[levelType];
                startGame();
                return;
            case 9:
                continueGame = false;
                pushMenuLevel();
                levelType = 1;
                milestoneBonus = modeStartValues[levelType];
                startGame();
                return;
            case 10:
                continueGame = false;
                pushMenuLevel();
                levelType = 2;
                milestoneBonus = modeStartValues[levelType];
                startGame();
                return;
            case 11:
                continueGame = false;
                pushMenuLevel();
                levelType = 3;
                milestoneBonus = modeStartValues[levelType];
                startGame();
                return;
            case 12:
                continueGame = false;
                pushMenuLevel();
                levelType = 4;
                milestoneBonus = modeStartValues[levelType];
                startGame();
                return;
            case 13:
                continueGame = false;
                pushMenuLevel();
                levelType = 5;
                milestoneBonus = modeStartValues[levelType];
                showArrivalEffect = false;
                startGame();
                return;
            case 14:
                pushMenuLevel();
                levelType = 6;
                milestoneBonus = modeStartValues[levelType];
                startGame();
                return;
            case 15:
                continueGame = false;
                pushMenuLevel();
                levelType = 7;
                milestoneBonus = modeStartValues[levelType];
                startGame();
                return;
            case 16:
                openSelector(1, 3, 16);
                return;
            case 17:
                openSelector(6, 15, 122);
                return;
            case 18:
                openSelector(2, 8, 18);
                return;
            case 20:
                openSelector(4, 6, 20);
                return;
            case 22:
                openMenu(resetConfirmMenu);
                menuCursor = 2;
                return;
            case 23:
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(1);
                } else {
                    stopCurrentSound();
                }
                stateTickCount = 0;
                return;
            case 25:
                // Difficulty cycles 0, 1, 2, then back to 0.
                helpLevel = (helpLevel + 1) % 3;
                stateTickCount = 0;
                return;
            case 28:
                // In stackHasGame the loader starts directly, with a target of half of helpPageIds's
                // length, instead of opening a selector.
                if (stackHasGame) {
                    pushMenuLevel();
                    pageIndex = 0;
                    dirtyFlag = -1;
                    dirtyCount = -1;
                    selectorMode = 5;
                    setState(19);
                    selectorPageCount = helpPageIds.length / 2;
                    return;
                }
                openSelector(0, helpPageIds.length / 2, 28);
                return;
            case 29:
                openMenu(goalInfoMenu);
                return;
            case 30:
                resetKeys(0);
                popMenu();
                dirtyFlag = -1;
                dirtyCount = -1;
                // All 49 cells return to state 2.
                for (int cell = 0; cell < 49; cell++) {
                    aTileState[cell] = 2;
                }
                break;
            case 31:
                openMenu(restartMenu);
                menuCursor = 2;
                return;
            case 32:
                openMenu(newGameConfirmMenu);
                menuCursor = 2;
                return;
            case 34:
                // In mode 7, leaving from the game (state 7), the level score is added to the free-play
                // total and may raise the best score before saving. Actions 40 and 43 do the same.
                if (levelType == 7 && gameState == 7) {
                    freePlayTotalScore += actionCount;
                    if (actionCount > bestScore) {
                        bestScore = actionCount;
                    }
                    saveRecords(true);
                }
                quitRequested = true;
                return;
            case 35:
            case 56:
                if (currentMenuItems == optionsMenu) {
                    saveRecords(true);
                }
                // gameState is tested again after popMenu, which runs between the two checks.
                if (gameState == 15 || gameState == 21) {
                    stopCurrentSound();
                }
                resetKeys(2);
                popMenu();
                if (gameState == 15 || gameState == 21) {
                    stopCurrentSound();
                }
                dirtyFlag = -1;
                dirtyCount = -1;
                for (int cell = 0; cell < 49; cell++) {
                    aTileState[cell] = 2;
                }
                if (currentMenuItems == mainMenuItems) {
                    stateTickCount = -1;
                    return;
                }
                break;
            case 37:
                {
                    loadLevelState();
                    saveRecords(true);
                    // The stored position is read before popMenu and written back after it, so the
                    // parent menu reopens on that entry.
                    int savedPos = menuStackCursors[menuDepth];
                    popMenu();
                    menuCursor = savedPos;
                    dirtyFlag = -1;
                    resetKeys(0);
                    return;
                }
            case 38:
                popMenu();
                dirtyFlag = -1;
                resetKeys(0);
                return;
            case 40:
            case 50:
                stopGameplay();
                // When confirmed from the confirm menu with Platform available, the game closes
                // down to menu level 0, the title returns and string 453 is shown. Without
                // Platform, the break leaves all of this undone.
                if (currentMenuItems == infoMenu) {
                    textFont.setPalette(0);
                    campaignFinished = false;
                    if (OverlayScreen.isEnabled()) {
                        isFreeMode = true;
                        unloadLevelImages();
                        clearEntities();
                        while (menuDepth >= 1) {
                            popMenu();
                        }
                        if (levelSprites != null) {
                            levelSprites[2] = null;
                        }
                        busyIndicatorOn = true;
                        setState(12);
                        isFreeMode = false;
                        stopCurrentSound();
                        overlayVisited = true;
                        saveRecords(true);
                        String text;
                        OverlayScreen.show(text = getString(453), 0);
                        return;
                    }
                    break;
                }
                if (levelType == 7) {
                    freePlayTotalScore += actionCount;
                    if (actionCount > bestScore) {
                        bestScore = actionCount;
                    }
                }
                if (currentMenuItems == quitGameConfirmMenu) {
                    // Mode animators are run to their end before the game closes.
                    for (int index = 0; index < 2; index++) {
                        while (!mainMenuEffects[index].isFinished()) {
                            mainMenuEffects[index].update();
                        }
                    }
                }
                saveRecords(true);
                clearEntities();
                // This pops while menuDepth is 0 or more, so unlike action 43 and the confirm path
                // it also removes level 0.
                while (menuDepth >= 0) {
                    popMenu();
                }
                break;
            // With no break, action 41 continues into 47 and pops one more menu level after the
            // confirm cleanup.
            case 41:
                if (currentMenuItems == infoMenu) {
                    campaignFinished = false;
                    saveRecords(true);
                    clearEntities();
                    while (menuDepth >= 1) {
                        popMenu();
                    }
                }
            case 47:
                popMenu();
                dirtyFlag = -1;
                resetKeys(0);
                return;
            case 43:
                stopGameplay();
                if (levelType == 7) {
                    freePlayTotalScore += actionCount;
                    if (actionCount > bestScore) {
                        bestScore = actionCount;
                    }
                }
                saveRecords(true);
                clearEntities();
                while (menuDepth >= 1) {
                    popMenu();
                }
                break;
            case 44:
                clearEntities();
                popMenu();
                return;
            case 46:
                resetGame();
                markAllTilesForRedraw();
                popMenu();
                // Two menu levels are popped.
                popMenu();
                return;
            case 49:
                saveRecords(true);
                // isFreeMode is set only around popMenu.
                isFreeMode = true;
                popMenu();
                isFreeMode = false;
                matchedCellsTotal = 0;
                resetGame();
                setState(6);
                dirtyFlag = -1;
                dirtyCount = -1;
                markAllTilesForRedraw();
                if (levelType == 0) {
                    addUnlockFlag(21);
                    return;
                }
                break;
            case 52:
                soundOn = true;
                // Actions 52 and 53 redraw the menu with the new setting before entering state 1.
                // Action 53 breaks instead of returning, which has the same effect because nothing
                // follows the switch.
                drawMenu(screenGraphics, false, titleFont);
                setState(1);
                return;
            case 53:
                soundOn = false;
                drawMenu(screenGraphics, false, titleFont);
                setState(1);
                break;
            case 64:
            case 65:
            case 66:
                {
                    stopCurrentSound();
                    unloadLevelImages();
                    pushMenuLevel();
                    if (levelSprites != null) {
                        levelSprites[2] = null;
                    }
                    busyIndicatorOn = true;
                    setState(12);
                    stopCurrentSound();
                    overlayVisited = true;
                    saveRecords(true);
                    String text;
                    OverlayScreen.show(text = getString(453), 0);
                    return;
                }
            default:
                break;
        }
    }
    private static void drawMenuFooter(Graphics graphics, Sprite font, String footer, int palette) {
        // The footer blinks, drawn only when globalTickCount % 4 is 0 or 1.
        if (globalTickCount % 4 < 2) {
            int titleOffset = 0;
            // Dialog type 6 with message 45 or 46 raises the footer 24 pixels, and type 4 on the
            // confirm menu raises it 28. Message 8 always uses 0.
            if (getState() == 6 && (playState == 45 || playState == 46)) {
                titleOffset = 24;
            } else if (getState() == 4 && currentMenuItems == infoMenu) {
                titleOffset = 28;
            }
            if (playState == 8) {
                titleOffset = 0;
            }
            short[] spaces = font.wrapText(footer, 230);
            int savedPalette = 0;
            // A palette of -1 keeps the font's current palette.
            if (palette > -1) {
                savedPalette = font.currentPalette;
                font.setPalette(palette);
            }
            // For example, messageBoxTop 40, messageBoxHeight 200 and offset 0 give 40 + 200 + 34 - 17 =
            // 257.
            int textY = messageBoxTop + messageBoxHeight + 34 - 17 - titleOffset;
            System.out.println("/////////////////////////temp=" + textY);
            System.out.println("/////////////////////////framePosY=" + messageBoxTop);
            System.out.println("/////////////////////////frameHeight=" + messageBoxHeight);
            System.out.println("/////////////////////////k_MESSAGE_BOX_CURVED_REGION_BOTTOM_HEIGHT=34");
            System.out.println("/////////////////////////k_MESSAGE_BOX_TITLE_OFFSET_Y=17");
            System.out.println("/////////////////////////titleOffset=" + titleOffset);
            System.out.println("/////////////////////////spaces.length=" + spaces.length);
            System.out.println("/////////////////////////foot==" + footer);
            System.out.println("/////////////////////////GetString(SP.STR_PRESS_ANY_KEY)=" + getString(71));
            System.out.println("/////////////////////////foot.compareTo(GetString(SP.STR_PRESS_ANY_KEY))=" + footer.compareTo(getString(71)));
            // String 71, when it contains a line break (char 10), moves down 10 more pixels.
            if (-1 != footer.indexOf(10) && footer.compareTo(getString(71)) == 0) {
                textY += 10;
            }
            System.out.println("/////////////////////////temp=" + textY);
            font.drawWrapped(graphics, footer, spaces, 120, textY, 0, -1, 33);
            if (palette > -1) {
                font.setPalette(savedPalette);
            }
        }
    }
    private static int drawDialogWithoutExtraHeight(Graphics graphics, int centerY, int maxHeight, Sprite headerFont, String title,
            Sprite bodyFont, String body, int wrapWidth, int lineSpacing, Sprite iconSprite, int iconFrame,
            boolean fitIcons, int padding, int page, int pageCount) {
        // Forwards with extraHeight 0.
        return drawDialog(graphics, centerY, maxHeight, headerFont, title, bodyFont, body, wrapWidth, lineSpacing,
                iconSprite, iconFrame, fitIcons, 0, padding, page, pageCount);
    }
    private static int drawDialog(Graphics graphics, int centerY, int maxHeight, Sprite headerFont, String title,
            Sprite bodyFont, String body, int wrapWidth, int lineSpacing, Sprite iconSprite, int iconFrame,
            boolean fitIcons, int extraHeight, int padding, int page, int pageCount) {
        // A page of -1 means unpaged, and both paging flags follow that.
        return drawDialogCore(centerY, maxHeight, headerFont, title, bodyFont, body, wrapWidth, lineSpacing, iconSprite,
                iconFrame, fitIcons, extraHeight, padding, page != -1, page, pageCount, page != -1);
    }
    private static int drawDialogCore(int centerY, int maxHeight, Sprite headerFont, String title, Sprite bodyFont,
            String body, int wrapWidth, int lineSpacing, Sprite iconSprite, int iconFrame, boolean fitIcons,
            int extraHeight, int padding, boolean pagedTop, int page, int pageCount, boolean pagedBottom) {
        int iconHeight = 0;
        if (iconFrame != -1) {
            int[] rect = new int[4];
            iconSprite.getFrameRect(rect, iconFrame, 0, 0, 0, 0, 0);
            // Frame rects are in 1/256 pixel units. Subtraction binds before >>, so a rect from 0
            // to 7680 gives 30 pixels.
            iconHeight = rect[3] - rect[1] >> 8;
        } else if (fitIcons) {
            iconHeight = 0;
            // With no frame given, fitIcons reserves room for the tallest frame, so the box height
            // does not change between frames.
            int[] rect = new int[4];
            for (int frame = 0; frame < iconSprite.frames.length; frame++) {
                iconSprite.getFrameRect(rect, frame, 0, 0, 0, 0, 0);
                if (rect[3] - rect[1] >> 8 > iconHeight) {
                    iconHeight = rect[3] - rect[1] >> 8;
                }
            }
        }
        if (lineSpacing != -1) {
            bodyFont.lineSpacing = lineSpacing;
        }
        bodyFont.wrapText(body, wrapWidth);
        // lineBreaks[0] holds the wrapped line count. Three lines of height 12 with spacing 3 give
        // 36 + 6 = 42.
        int textHeight = Sprite.lineBreaks[0] * Sprite.lineHeight
                + (Sprite.lineBreaks[0] - 1) * bodyFont.lineSpacing;
        // Padding goes above and below the text, plus once more between icon and text.
        int paddingCount = 2;
        if (iconFrame != -1 || fitIcons) {
            paddingCount++;
        }
        int height;
        // The height is capped at maxHeight and then raised to at least 170, so 170 wins when
        // maxHeight is smaller.
        if ((height = padding * paddingCount + iconHeight + extraHeight + textHeight) > maxHeight) {
            height = maxHeight;
        }
        if (height < 170) {
            height = 170;
        }
        int savedPalette = headerFont.currentPalette;
        // textFont used as the header is drawn with palette 1, and its palette is restored
        // afterwards.
        if (headerFont.equals(textFont)) {
            headerFont.setPalette(1);
        }
        drawDialogBox(screenGraphics, centerY - (height >> 1), height, title != null, headerFont, title, pagedTop,
                pagedBottom);
        headerFont.setPalette(savedPalette);
        if (iconFrame != -1) {
            // The icon is centered in the space above the text. With centerY 160, height 200,
            // padding 10, textHeight 42 and iconHeight 30: (200 - 52) >> 1 = 74, plus 160 - 100,
            // minus 15, gives 119.
            int iconY = (height - padding - textHeight >> 1) + centerY - (height >> 1) - (iconHeight >> 1);
            // Touch zones are rebuilt only in state 14, phase 6, and only when the icon y has
            // changed. They are two 32x25 zones with ids 102 and 103, and a 5x3 grid of 30x31
            // cells spaced 41 across and 36 down from the icon y, with ids 0 to 14 row by row.
            if (dialogIconY != iconY && gameState == 14 && selectorMode == 6) {
                dialogIconY = iconY;
                clearRects();
                addRect(148, 245, 32, 25, 102);
                addRect(70, 245, 32, 25, 103);
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 5; column++) {
                        addRect(23 + column * 41, dialogIconY + row * 36, 30, 31, row * 5 + column);
                    }
                }
            }
            iconSprite.paintFrame(screenGraphics, iconFrame, 120, iconY, 0, 0, 0);
        }
        // SpriteFont.lineBreaks is static and shared by all fonts, so the body is wrapped again
        // right before it is drawn.
        bodyFont.wrapText(body, wrapWidth);
        // The body's bottom edge sits padding pixels above the box bottom.
        bodyFont.drawWrapped(screenGraphics, body, Sprite.lineBreaks, 120, centerY + (height >> 1) - padding,
                0, -1, 33);
        // The page label appears only when there is more than one page, 19 pixels below the box,
        // and pageLabelY keeps that y.
        if (page != -1 && pageCount > 1) {
            int savedPagePalette = headerFont.currentPalette;
            if (headerFont.equals(textFont)) {
                headerFont.setPalette(1);
            }
            headerFont.drawString(screenGraphics,
                    page + " / " + pageCount, 120,
                    centerY + (height >> 1) + 34 - 15, 3);
            headerFont.setPalette(savedPagePalette);
            pageLabelY = centerY + (height >> 1) + 34 - 15;
        }
        return height;
    }
    private static void drawTitledMessageBox(Graphics graphics, int y, int height, Sprite font, String title) {
        // Draws a titled box without page markers.
        drawPanel(graphics, y, height, true, font, title, false);
    }
    /**
     * Draws a message box sized to fit the wrapped text and centred on centerY. With a boldMask
     * the text column is 60 px narrower and moves 30 px right to leave room for the tile.
     */
    private static void drawLabeledText(Graphics g, int centerY, int textWidth, int y, Sprite s, String text, String largeText, int boldMask, int spacing) {
		if (spacing != -1) {
			s.lineSpacing = spacing;
		}

		if (boldMask != -1) {
			textWidth -= 60;
		}

		s.measure(largeText);
		short[] lines;
		// wrapText's element 0 is the line count. For example, 3 lines with lineHeight 12 and
		// spacing 2 give 36 + 4 + 20 = 60, so the box top is centerY - 30.
		int boxSize = (lines = s.wrapText(largeText, textWidth))[0] * Sprite.lineHeight + (lines[0] - 1) * s.lineSpacing + 20;
		drawTitledMessageBox(g, centerY - (boxSize >> 1), boxSize, s, text);
		int textX = 120;
		if (boldMask != -1) {
			textX = 150;
		}

		lines = s.wrapText(largeText, textWidth);
		s.setPalette(0);
		// Text and tile are placed from messageBoxTop and messageBoxHeight, so they follow whichever box was
		// laid out last.
		s.drawWrapped(g, largeText, lines, textX, messageBoxTop + 10, 0, -1, 17);
		if (boldMask != -1) {
			// Centres the tile between x = 5 and the text's left edge. With textWidth 140 and
			// textX 150 the edge is 80, giving x = (75 >> 1) + 5 = 42.
			drawTile(g, boldMask, (textX - (textWidth >> 1) - 5 >> 1) + 5, messageBoxTop + (messageBoxHeight >> 1), false);
		}
	}
    private static void drawUntitledMessageBox(Graphics g, int topY, int height){
		System.out.println("////////////////////////////////DrawMessageBox Y="+topY);
		System.out.println("////////////////////////////////DrawMessageBox height="+height);
		drawPanel(g, topY, height, false, null, null, false);
	}
    private static void drawPanel(Graphics g, int topY, int height, boolean withText, Sprite font, String text, boolean largeFooter) {
		drawDialogBox(g, topY, height, withText, font, text, largeFooter, false);
	}
    private static void drawDialogBox(Graphics g, int topY, int height, boolean withText, Sprite font, String text, boolean largeFooter, boolean plain) {

	    drawMessageBoxCore(g, topY, height, withText, font, text, largeFooter, plain);
	}
    /**
     * Fills the box with the tinted background, then grows it by the icon bands. The top band adds
     * 34, 4 or 16 px above and the bottom band adds 34, 6, 4 or 16 px below. plain skips the side
     * frames and uses icons only in state 6, substates 45 and 46.
     */
    private static void drawMessageBoxCore(Graphics g, int topY, int height, boolean withText, Sprite font, String text, boolean largeFooter, boolean plain) {
		messageBoxHeight = height;
        messageBoxTop = topY;
        int topIcon = -1;
        int bottomIcon = -1;
        int sidePadL = -1;
        int sidePadR = -1;
        int topExtra = 0;
        int bottomExtra = 0;
        int leftWidth = 0;
        int rightWidth = 240;
		if(!plain) {
			leftWidth = 5;
			rightWidth = 230;
			// These screens use the wider side frames 18 and 19; the same test picks the bottom
			// icon below.
			if ((getState() == 4 && currentMenuItems == mainMenuItems) || (getState() == 7 && currentMenuItems == inGameMenu)
					|| getState() == 22) {
				sidePadL = 18;
				sidePadR = 19;
			} else {
				sidePadL = 16;
				sidePadR = 17;
			}

			if (!withText) {
				topIcon = 12;
				topExtra = 4;
			} else {
				topIcon = 9;
				topExtra = 34;
			}

			if (!largeFooter) {
				if ((getState() == 4 && currentMenuItems == mainMenuItems) || (getState() == 7 && currentMenuItems == inGameMenu)
						|| getState() == 22) {
					if (getState() == 22 && sceneId != 5) {
						bottomIcon = 40;
					} else {
						bottomIcon = 13;
					}

					bottomExtra = 4;
				} else {
					bottomIcon = 11;
					bottomExtra = 6;
				}
			} else {
				bottomIcon = 10;
				bottomExtra = 34;
			}
		} else if(getState() == 6 && (playState == 45 || playState == 46)){
			topIcon = 14;
			topExtra = 16;
			bottomIcon = 15;
			bottomExtra = 16;
		}
        // vertical offset of the title text in plain mode
        int titleOffset = 9;
        // The extras match topExtra and bottomExtra. For topY 100 and height 60 with text and a
        // small footer, topY becomes 66 and height 100. The fill then starts at 66 + 34 = 100 with
        // height 100 - 34 - 6 = 60, which is the original box.
        if(topIcon == 9) {
            height+=34;
            topY-=34;
            topIconPeriod = 50;
        }else if(topIcon == 12){
            height+=4;
            topY-=4;
            topIconPeriod = 49;
        }else if(topIcon==14){
            height+=16;
            topY-=16;
            titleOffset = -8;
            topIconPeriod = 45;
        }
        if(bottomIcon==10){
            height+=34;
            bottomIconPeriod = 50;
        }else if(bottomIcon==11){
            height+=6;
            bottomIconPeriod = 48;
        }else if(bottomIcon==13||bottomIcon==39||bottomIcon==40){
            height+=4;
            bottomIconPeriod = 49;
        }else if(bottomIcon==15){
            height+=16;
            bottomIconPeriod = 45;
        }
        // Only the original box interior is tinted; the icon bands are left to the icon frames.
        paintTintedRegion(screenGraphics, offscreenImage, leftWidth, topY + topExtra,
                rightWidth, height - topExtra - bottomExtra);
        if (!plain) {
            g.setClip(leftWidth, topY + topExtra, rightWidth,
                    height - topExtra - bottomExtra);

            // Side frames are tiled every 10 px. The clip stops the last tile from spilling into
            // the bottom band.
            for (int rowY = topY + topExtra; rowY < topY + height
                    - bottomExtra; rowY += 10) {
                sprites[6].paintFrame(g, sidePadL, 120, rowY, 0,
                        0, 0);
                sprites[6].paintFrame(g, sidePadR, 120, rowY, 0,
                        0, 0);
            }

            // Restores the full-screen clip that the other drawing code assumes.
            g.setClip(0, 0, 240, 298);
        }else if(getState() != 6 || (playState!=45&&playState!=46)) {
            sprites[6].paintFrame(g, 3,
                    120, 149, 0, 0, 0);
            sprites[7].paintFrame(g, 3,
                    120, 149, 0, 0, 0);
            borderSprite.paintFrame(g, 0, 120, messageBoxTop, 0, 0, 0);
            borderSprite.paintFrame(g, 0, 120, messageBoxTop+messageBoxHeight-1, 0, 0, 0);
        }



        if (topIcon != -1) {
            pageLabelY = topY;
            sprites[6].paintFrame(g, topIcon, 120, pageLabelY,
                    0, 0, 0);
            topIconId = topIcon;
            lineIconsVisible = true;
        }
        if (bottomIcon != -1) {
            cursorY = topY + height - bottomExtra - 1;
            sprites[6].paintFrame(g, bottomIcon, 120, cursorY,
                    0, 0, 0);
            // Icon 40 is drawn once here but kept out of drawBoxIconAnimations' per-frame animation.
            if(bottomIcon==39||bottomIcon==40){
                bottomIconId = -1;
            }else{
                bottomIconId = bottomIcon;
            }

            lineIconsVisible = true;
        }

        if (withText) {
            Object placeholder = null;
            short[] lines = font.wrapText(text, rightWidth);
            int savedPalette = font.currentPalette;
            // textFont (also menuFont) draws titles in palette 1. The previous palette is
            // put back afterwards so later text is unaffected.
            if (font.equals(textFont)) {
                font.setPalette(1);
            }

            // Anchor 17 is HCENTER|TOP, placing the title below topY. Anchor 33 is HCENTER|BOTTOM,
            // so the plain title ends 9 px above messageBoxTop, or 8 px below it when icon 14 is present.
            if(!plain) {
            font.drawWrapped(g, text, lines, 120,
                    topY + 17, 0, -1, 17);
            }else{
                font.drawWrapped(g, text, lines, 120,
                        messageBoxTop - titleOffset, 0, -1, 33);
            }
            font.setPalette(savedPalette);
        }
    }
    /**
     * Tints the rectangle and outlines it one pixel inside its edges; the clip trims the w- and
     * h-long lines to the rectangle.
     */
    private static void drawFramedRect(final Graphics g, final int x, final int y, final int w, final int h) {
		paintTintedRegion(g, offscreenImage, x, y, w, h);
		g.setClip(x, y, w, h);
		// -1 is 0xFFFFFFFF, which MIDP reads as white because only the low 24 bits are used.
		g.setColor(-1);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y + h - 1, x + w, y + h - 1);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x + w - 1, y, x + w - 1, y + h);
		g.setClip(0, 0, 240, 298);
	}
    // ── Frame drawing ─────────────────────────────────────────────────────────────
    private static void drawMenuBackground() {
		if (getState() == 18) {
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		} else if (getState() == 6 || getState() == 7) {
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
			if (getState() == 6 && playState != 8 && playState != 36
					&& playState != 21) {
				drawInGameBackground();
			}
		} else if (getState() == 4 && (currentMenuItems == mainMenuItems || currentMenuItems == soundPromptMenu)) {
			sprites[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		} else {
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		}
	}
    private static void updateMenuScreen() {
        // The exit sound plays once, because the flag is cleared here.
        if (exitRequested2) {
			playSound(0);
			exitRequested2 = false;
		}

		handleMenuInput();
	}
    private static void updateInGameMenuScreen(){
        handleMenuInput();
    }
    private static void drawMainScreen(Graphics g) {
		// -1 is treated as the first frame, so the menu is rendered at least once.
		if (stateTickCount == -1) {
			stateTickCount = 0;
		}

		// The offscreen menu is rebuilt only when something marked it dirty; otherwise the cached
		// image is reused.
		if (dirtyCount != 0 || stateTickCount == 0) {
			drawMenuText(screenGraphics, currentMenuItems == mainMenuItems ? false : false, menuFont);
			updateSoftKeys();

			dirtyCount = 0;
		}

		// Anchor 20 is TOP|LEFT. Items are drawn over the blit each frame so the cursor can
		// animate without rebuilding the image.
		g.drawImage(offscreenImage, 0, 0, 20);
		if (currentMenuItems != infoMenu) {
			drawMenu(g, currentMenuItems == mainMenuItems ? false : false, menuFont);
		} else {
			drawMenuFooter(g, textFont, getString(446),
					1);
		}
	}
    private static void drawSoftKeyEffect(final Graphics g) {
        if (softKeyEffectActive) {
            // globalTickCount % 45 loops the 45-frame animation.
            sprites[8].paintAnimFrame(g, softKeyEffectAnim, globalTickCount % 45, 120,
                    146, 0, 0, 0);
        }
    }
    private static void drawCenterFrameAnimation(final Graphics g) {
        if (getState() == 14 || getState() == 15 || getState() == 9 || getState() == 19) {
            sprites[8].paintAnimFrame(g, 3, globalTickCount % 45, 120, 149,
                    0, 0, 0);
        } else if (getState() == 22 && sceneId == 5) {
            sprites[8].paintAnimFrame(g, 4, globalTickCount % 45, 120, 157,
                    0, 0, 0);
        }
    }
    private static void drawButtonAnimations(final Graphics g) {
        if (upperButtonFrame != -1) {
            sprites[8].paintAnimFrame(g, upperButtonFrame, globalTickCount % upperButtonPeriod, 120,
                    153, 0, 0, 0);
        }
        if (lowerButtonFrame != -1) {
            sprites[8].paintAnimFrame(g, lowerButtonFrame, globalTickCount % lowerButtonPeriod, 120,
                    141, 0, 0, 0);
        }
    }
    private static void drawBoxIconAnimations(final Graphics g) {
        if (lineIconsVisible) {
            if (topIconId != -1) {
                sprites[8].paintAnimFrame(g, topIconId, globalTickCount % topIconPeriod, 120,
                        pageLabelY, 0, 0, 0);
            }
            if (bottomIconId != -1) {
                sprites[8].paintAnimFrame(g, bottomIconId, globalTickCount % bottomIconPeriod, 120, cursorY,
                        0, 0, 0);
            }
        }
    }
    private static void setDefaultBackdropPalette() {
        setBackdropPalette(5);
    }
    /**
     * Switches the backdrop sprites to palette screen. Each sprite's old palette cache is freed
     * before the new one is built, so only one palette stays cached. sprites[1], sprites[6] and
     * sprites[7] must already be loaded.
     */
    private static void setBackdropPalette(int screen) {
        // sprites[35] is not created during loading, so it may be null here.
        if (sprites[35] != null
                && sprites[35].currentPalette != screen) {
            sprites[35].freeCache(sprites[35].currentPalette);
            sprites[35].buildCache(screen, 0, -1, -1);
            sprites[35].setPalette(screen);
        }
        sprites[1].setPalette(screen);
        if (sprites[7].currentPalette != screen) {
            sprites[7].freeCache(sprites[7].currentPalette);
            sprites[7].buildCache(screen, 0, -1, -1);
            sprites[7].setPalette(screen);
        }
        if (sprites[6].currentPalette != screen) {
            sprites[6].freeCache(sprites[6].currentPalette);
            sprites[6].buildCache(screen, 0, -1, -1);
            sprites[6].setPalette(screen);
        }

        // screen must be a valid index into screenFillColors.
        setFillColor(screenFillColors[screen]);
    }
    private static void updateSplashA() {
        if(splashADone){
            // Starts splash B at frame 16, the first frame of its 16..47 loop.
            sceneTickB = 16;
            splashStart = 0;
            setState( 3);
        }
    }
    private static void updateSplashB() {
        if(splashBDone){
            splashB = null;
            setState( 4);
        }
    }
    /**
     * Staged loader that runs one step per call, selected by stateTickCount. Every step after 5
     * advances loadingProgress, which drives the progress bar drawn in drawIntro.
     */
    private static void loadStage() {
        if(stateTickCount>5) {
            loadingProgress++;
        }
        switch (stateTickCount) {
            case 0:
                initFillBuffer();
                introSprites = new Sprite[4];
                introAnimations = new Animation[4];
                // getLibData indices refer to whichever library is currently open; /d14 stays open
                // until step 2 closes it.
                openLibrary("/d14", true);
                return;

            case 1:
                if (hudSprites == null) {
                    hudSprites = new Sprite();
                    hudSprites.load(getLibData(0, false), 0);
                    hudSprites.buildCache(0, 0, -1, -1);
                    hudSprites.releasePngData();
                }
                if (splashB == null) {
                    splashB = new Sprite();
                    splashB.load(getLibData(1, false), 0);
                    splashB.buildCache(0, 0, -1, -1);
                    splashB.releasePngData();
                }

                introSprites[2] = new Sprite();
                introSprites[2].load(getLibData(2, false), 0);
                introSprites[2].buildCache(0, 0, -1, -1);
                introSprites[2].releasePngData();

                introSprites[3] = new Sprite();
                introSprites[3].load(getLibData(3, false), 0);
                introSprites[3].buildCache(0, 0, -1, -1);
                introSprites[3].releasePngData();
                return;

            case 2:
                introAnimations[2] = new Animation(introSprites[2],
                        120, 149, null);
                introAnimations[3] = new Animation(introSprites[3],
                        120, 149, null);
                introAnimations[2].setAnimation(0);
                introAnimations[3].setAnimation(0);
                closeLibrary();

                // Index 3 here names a different entry than index 3 of /d14.
                openLibrary("/d12", true);

                bombSprite = new Sprite();
                bombSprite.load(getLibData(3, false), 0);

                // The bomb sprite caches every palette.
                for (int palette = 0; palette < bombSprite.paletteCount; ++palette) {
                    bombSprite.buildCache(palette, 0, -1, -1);
                }

                bombSprite.releasePngData();

                introBombAnimation = new Animation(bombSprite,
                        120, 149, null);
                introBombAnimation.setAnimation(1);
                closeLibrary();
                return;

            case 3:
                // Once this step has run, drawIntro stops showing a plain black screen.
                offscreenImage = Image.createImage(240, 298);
                screenGraphics = offscreenImage.getGraphics();
                screenGraphics.setClip(0, 0, 240, 298);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 298);
                return;
            case 4:
                // Stepping stateTickCount back repeats this step until the first intro animation
                // ends.
                if (!introAnimations[2].isFinished()){
                    --stateTickCount;
                    return;
                }
                break;
            case 5:
                loadingProgress = 0;
                saveRecords(false);
                // /d1 stays open through step 15.
                openLibrary("/d1", true);
                return;
            case 6:
                return;
            case 7:
                smallFont = new Sprite();
                smallFont.load(getLibData(0, false), 0);
                smallFont.setPalette(0);
                return;
            case 8:
                textFont = new Sprite();
                textFont.load(getLibData(1, false), 0);

                // Palettes 1 and 3 are left uncached.
                for (int palette = 0; palette < textFont.paletteCount; ++palette) {
                    if(palette!=3&&palette!=1) {
                        textFont.buildCache(palette, 0, 58, -1);
                    }
                }

                textFont.setPalette(0);
                return;
            case 9:
                // Same object as textFont, so palette changes on one affect the other.
                menuFont = textFont;
                return;
            case 10:
                buttonSprite = new Sprite();
                buttonSprite.load(getLibData(3, false), 0);
                buttonSprite.setPalette(0);
                titleFont = new Sprite();
                titleFont.load(getLibData(4, false), 0);
                titleFont.setPalette(0);
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                // All fonts share one character map, so this step must follow steps 7, 8 and 10.
                smallFont.charMap = getLibData(5, false);
                textFont.charMap = smallFont.charMap;
                menuFont.charMap = smallFont.charMap;
                buttonSprite.charMap = smallFont.charMap;
                titleFont.charMap = smallFont.charMap;
                return;
            case 15:
                helpDemoScript = getLibData(6, false);
                packedBytes = getLibData(7, false);
                // The table holds 4-byte ints. Its length must be a multiple of 4, or the loop
                // indexes past campaignTargetScores.
                wildcardColor = packedBytes.length / 4;
                campaignTargetScores = new int[wildcardColor];

                int outIndex = 0;
                for(int offset = 0; offset < packedBytes.length; offset += 4) {
                    campaignTargetScores[outIndex++] = readInt(packedBytes, offset);
                }

                packedBytes = getLibData(8, false);
                // Sized from the first table, so entry 8 must not hold more ints than entry 7.
                campaignLevelEnergy = new int[wildcardColor];
                outIndex = 0;

                for(int offset = 0; offset < packedBytes.length; offset += 4) {
                    campaignLevelEnergy[outIndex++] = readInt(packedBytes, offset);
                }
                packedBytes = null;
                loadShortTable();
                closeLibrary();
                return;
            case 16:
                return;

            case 17:
                // /d2 stays open until step 21.
                sprites = new Sprite[47];
                openLibrary("/d2", true);
                sprites[13] = new Sprite();
                sprites[13].load(getLibData(13, false),
                        0);
                sprites[13].buildCache(0, 0, -1, -1);
                sprites[13].releasePngData();
                return;
            case 18:
                sprites[14] = new Sprite();
                sprites[14].load(getLibData(14, false),
                        0);
                sprites[14].buildCache(0, 0, -1, -1);
                // Palettes 0 and 1 are both cached.
                sprites[14].buildCache(1, 0, -1, -1);
                sprites[14].releasePngData();
                return;
            case 19:
                return;
            case 20:
                sprites[0] = new Sprite();
                sprites[0]
                        .load(getLibData(0, false), 0);
                sprites[1] = new Sprite();
                sprites[1]
                        .load(getLibData(1, false), 0);
                return;
            case 21:
                sprites[6] = new Sprite();
                sprites[6]
                        .load(getLibData(6, false), 0);
                sprites[7] = new Sprite();
                sprites[7]
                        .load(getLibData(7, false), 0);
                // Must follow loading of sprites[1], [6] and [7]; it applies palette 5 and fills
                // the layer buffer.
                setDefaultBackdropPalette();
                sprites[8] = new Sprite();
                sprites[8]
                        .load(getLibData(8, false), 0);
                sprites[8].buildCache(0, 0, -1, -1);
                sprites[8].releasePngData();
                sprites[9] = new Sprite();
                // Loaded from a data entry plus a mask entry, with caches for palettes 0 to 2.
                sprites[9].load(
                        getLibData(9, false), 0,
                        getLibData(10, false), 0, 2);
                sprites[9].buildCache(getLibData(9, false), 0,
                        getLibData(10, false), 0, 0,
                        0, 0, 2);
                sprites[9].buildCache(getLibData(9, false), 0,
                        getLibData(10, false), 0, 1,
                        0, 1, 2);
                sprites[9].buildCache(getLibData(9, false), 0,
                        getLibData(10, false), 0, 2,
                        0, 2, 2);
                sprites[9].setPalette(0);

                sprites[2] = new Sprite();
                sprites[2]
                        .load(getLibData(2, false), 0);
                // When spriteCachedOnLoad[2] is false, the module data is kept and no cache is built.
                if (spriteCachedOnLoad[2]) {
                    sprites[2].buildCache(0, 0,
                            -1, -1);
                    sprites[2].releasePngData();
                }

                sprites[2]
                        .getFrameRect(frameData, 0, 0, 0,
                                0, 0, 0);
                // The minus binds before the shift. For example, 12800 - 0 gives 12800 >> 8 = 50.
                // frameData needs at least 4 elements.
                sceneFrameWidth = (short)(frameData[2]
                        - frameData[0] >> 8);
                sceneFrameHeight = (short)(frameData[3]
                        - frameData[1] >> 8);
                sprites[2]
                        .getFrameRect(frameData, 1, 0, 0,
                                0, 0, 0);
                closeLibrary();
                return;

            case 22:
                // Waits for the intro animation before finishing the load and leaving for state 2.
                if(introAnimations[2].isFinished()) {
                    loadingProgress = -1;
                    openLibrary("/s", true);
                    // The string table must be loaded before any getString call; string 447 is
                    // read just below.
                    setTable(0, getLibData(0, false),
                            getLibData(1, false));
                    closeLibrary();
                    int index = 0;
                    setMenuItems(soundPromptMenu, 2);
                    soundOn = false;
                    setState(2);

                    String numberText;
                    // parseInt throws NumberFormatException if string 447 is not a plain integer.
                    languageIndex = Integer.parseInt(numberText = getString(447));

                    // Only slots 2 and 3 were ever created.
                    for (int i = 2; i < 4; i++) {
                        introSprites[i].release();
                        introSprites[i] = null;
                    }
                    introSprites = null;
                    introAnimations = null;
                    introBombAnimation = null;
                }
                break;
            default:
                break;
        }


	}
	private static void drawSplashA(Graphics g) {

        if (splashStart == 0) splashStart = System.currentTimeMillis();

        g.setClip(0, 0, 240, 298);
        g.setColor(0);
        g.fillRect(0, 0, 240, 298);
        try {
            int frame = 0;
            // Frame 15 is held for 10 extra ticks: each decrement cancels the following increment
            // until splashHoldCounter reaches 10. The counter then restarts at frame 0.
            switch (frame = sceneTickA % 16) {
                case 15:
                    if(splashHoldCounter < 10){
                        sceneTickA--;
                        splashHoldCounter++;
                    }else{
                        splashHoldCounter = 0;
                    }
                    break;
            }

            sceneTickA++;
            splashB.paintFrame(g, frame, 0, 0, 0, 0, 0);
            g.setColor(0xffffff);
            splashTextWrap = smallFont.wrapText(getString(223), 135);
            smallFont
                    .drawWrapped(g, getString(223), splashTextWrap, 90, 60, 0, -1, 20);
            g.drawString(getString(58), 180, 30, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if(System.currentTimeMillis()-splashStart > 4000) {
            splashADone = true;
        }
	}
    private static void drawSplashB(Graphics g) {
        if (splashStart == 0) splashStart = System.currentTimeMillis();
        g.setClip(0, 0, 240, 298);
        g.setColor(0);
        g.fillRect(0, 0, 240, 298);
        try {
            int frame = 0;
            // Loops frames 16..47 and holds frame 47 for 10 extra ticks in the same way.
            // splashHoldCounter is shared with splash A.
            switch (frame = sceneTickB % 48) {
                case 47:
                    if(splashHoldCounter < 10){
                        sceneTickB--;
                        splashHoldCounter++;
                    }else{
                        splashHoldCounter = 0;
                    }
                    break;
            }
            if(sceneTickB<47) {
                sceneTickB++;
            }else {
                sceneTickB = 16;
            }


            splashB.paintFrame(g, frame, 0, 0, 0, 0, 0);
            g.setColor(0xffffff);
            splashTextWrap = smallFont.wrapText(getString(224), 135);
            smallFont
                    .drawWrapped(g, getString(224), splashTextWrap, 90, 60, 0, -1, 20);
            splashTextWrap = smallFont.wrapText(getString(225), 135);
            smallFont
                    .drawWrapped(g, getString(225), splashTextWrap, 90, 160, 0, -1, 20);
            g.drawString(getString(59), 190, 30, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if(System.currentTimeMillis()-splashStart > 4000) {
            splashBDone = true;
        }
    }
	private static void drawIntro(Graphics g) {
		// A non-null image means step 3 has run, so steps 2's animators exist as well.
		if (offscreenImage == null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 298);
			return;
		}

		if (!introAnimations[2].isFinished()) {
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 0, 240,
					298);
			introAnimations[2].draw(screenGraphics);
			introAnimations[2].update();
			if (!introAnimations[3].isFinished()) {
				introAnimations[3].draw(screenGraphics);
				introAnimations[3].update();
			}
		} else {
			// After the intro animation, the offscreen image shows loading progress instead.
			drawProgressBar(screenGraphics, 258, loadingProgress, 17);
		}

		g.drawImage(offscreenImage, 0, 0, 20);
		// The bomb is drawn straight onto the screen after the blit, so it stays on top.
		if (!introBombAnimation.isFinished()) {
			introBombAnimation.draw(g);
			introBombAnimation.update();
		}

	}
    // One loading step per call; steps that load one sprite per call step back to repeat themselves.
    private static void loadMainResourcesStep() {
        loadingProgress++;

        switch (stateTickCount) {
            case 0: {
                // sprites[0] must already be loaded here. Case 2 later skips it because it is
                // non-null.
                sprites[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
                paintTintedRegion(screenGraphics, offscreenImage, 0, 282, 240, 16);
                textFont.drawString(screenGraphics, getString(233), 120, 284, 17);
                break;
            }
            case 1:
                // loadSounds opens and closes its own library, so /d2 must be opened after it or
                // it would be closed before case 2 reads it.
                saveRecords(true);
                appVersion = GameApp.midlet.getAppProperty(MIDlet_Version);
                loadSounds();
                openLibrary("/d2", true);
                break;
            case 2: {
                if (imageIndex >= 22) {
                    closeLibrary();
                    bannerAnimation = new Animation(sprites[3], 0, 0, null);
                    openLibrary("/d3", true);
                    break;
                }
                if (sprites[imageIndex] == null) {
                    sprites[imageIndex] = new Sprite();
                    sprites[imageIndex].load(getLibData(imageIndex, false), 0);
                    if (spriteCachedOnLoad[imageIndex]) {
                        int b;
                        for (b = 0; b < sprites[imageIndex].paletteCount; b++) {
                            sprites[imageIndex].buildCache(b, 0, -1, -1);
                        }
                        sprites[imageIndex].releasePngData();
                    } else if (imageIndex == 18) {
                        ratingStarsSprite = new Sprite();
                        ratingStarsSprite.load(getLibData(17, false), 0, getLibData(18, false), 0, 2);
                    } else if (imageIndex == 20) {
                        borderSprite = new Sprite();
                        borderSprite.load(getLibData(19, false), 0, getLibData(20, false), 0, 2);
                    }
                }
                imageIndex++;
                // Decrementing stateTickCount keeps the loader on this step, so one sprite from /d2
                // is loaded per call until imageIndex reaches 22. In /d2 the library entry number
                // equals the sprite index.
                stateTickCount--;
                break;
            }
            case 3: {
                if (imageIndex >= 29) {
                    closeLibrary();
                    openLibrary("/d4", true);
                    break;
                }
                if (sprites[imageIndex] == null) {
                    sprites[imageIndex] = new Sprite();
                    // Sprites 22..28 come from /d3 entries 0..6. For example, sprite 25 reads
                    // entry 3.
                    sprites[imageIndex].load(getLibData(imageIndex - 22, false), 0);
                    if (spriteCachedOnLoad[imageIndex]) {
                        int b;
                        for (b = 0; b < sprites[imageIndex].paletteCount; b++) {
                            sprites[imageIndex].buildCache(b, 0, -1, -1);
                        }
                        sprites[imageIndex].releasePngData();
                    }
                }
                imageIndex++;
                stateTickCount--;
                break;
            }
            case 4: {
                if (imageIndex >= 30) {
                    closeLibrary();
                    // This resets loadLevelImagesStep's sub-state so case 5 starts it from step 0 with no
                    // pending game-over or level start.
                    loadSubStep = 0;
                    popStateAfterLoad = false;
                    isReadyToStart = false;
                    break;
                }
                if (sprites[imageIndex] == null) {
                    sprites[imageIndex] = new Sprite();
                    // Only sprite 29 (entry 0 of /d4) is in range before this step stops at 30.
                    sprites[imageIndex].load(getLibData(imageIndex - 29, false), 0);
                    if (spriteCachedOnLoad[imageIndex]) {
                        int b;
                        for (b = 0; b < sprites[imageIndex].paletteCount; b++) {
                            // For sprite 29 only palette 0 is cached. Every other sprite caches
                            // all its palettes.
                            if (imageIndex == 29) {
								if (b == 0) {
									sprites[imageIndex].buildCache(b, 0, -1, -1);
								}
                            } else {
                                sprites[imageIndex].buildCache(b, 0, -1, -1);
                            }
                        }
                        sprites[imageIndex].releasePngData();
                    }
                }
                imageIndex++;
                stateTickCount--;
                break;
            }
            case 5: {
                // This repeats loadLevelImagesStep until its loadSubStep passes 3, that is, after the /d5
                // sprites are loaded and the library is closed. The decrement and the later
                // increment cancel, so the loader moves on only at that point.
                loadLevelImagesStep();
                stateTickCount--;
                if (loadSubStep > 3) {
                    openLibrary("/d12", true);
                    imageIndex = 0;
                    // This undoes the decrement above, so the next call goes to the /d12 step
                    // instead of repeating loadLevelImagesStep.
                    stateTickCount++;
                    break;
                }
                break;
            }
            case 6: {
                if (gemSprite == null) {
                    gemSprite = new Sprite();
                    gemSprite.load(getLibData(0, false), 0);
                    int b;
                    for (b = 0; b < gemSprite.paletteCount; b++) {
                        gemSprite.buildCache(b, 0, -1, -1);
                    }
                    gemSprite.releasePngData();
                }
                // Cases 7 and 8 do nothing, so this value carries through to case 9.
                imageIndex = 6;
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                if (bombSprite == null) {
                    bombSprite = new Sprite();
                    bombSprite.load(getLibData(3, false), 0);
                    int b;
                    for (b = 0; b < bombSprite.paletteCount; b++) {
                        bombSprite.buildCache(b, 0, -1, -1);
                    }
                    bombSprite.releasePngData();
                }
                // Both /d12 sprites are built by now, so the library can be closed.
                closeLibrary();
                imageIndex = 0;
                break;
            }
            case 10: {
                mainMenuEffects = new Animation[2];
                for (int b = 0; b < 2; b++) {
                    if (b % 2 == 0) {
                        // The first effect always starts at x 237 and the second at a random x
                        // below 240. Both start 20 px above the screen.
                        mainMenuEffects[b] = new Animation(sprites[15], 237, -20, null);
                    } else {
                        mainMenuEffects[b] = new Animation(sprites[15], randomBelow(240), -20, null);
                    }
                    mainMenuEffects[b].setAnimation(0);
                }
                aBarEffects = new Animation[1];
                for (int b = 0; b < 1; b++) {
                    aBarEffects[b] = new Animation(sprites[16], 0, 0, null);
                }
                for (int column = 0; column < 9; column++) {
                    // Grid cells are 32 px apart, so aColumnX and rowY run 0..256 and each needs 9
                    // entries.
                    aColumnX[column] = column * 32;
                }
                for (int n = 0; n < 9; n++) {
                    rowY[n] = n * 32;
                }
                break;
            }
            case 11: {
                Animation levelClearPopup = new Animation(sprites[13], 0, 0, null);
                int[] frameRect = levelClearPopup.getBounds();
                // newIconWidth is the scaled width of sprites[13]'s frame bounds, from right minus
                // left.
                newIconWidth = Animation.fixedToPixels(frameRect[2] - frameRect[0]);
                // -2 marks loading as finished
                loadingProgress = -2;
                // With no key pressed the step repeats, so loading holds here until a key arrives.
                if (keysPressed == 0) {
                    stateTickCount--;
                    break;
                }
                break;
            }
            case 12: {
                setMenuItems(mainMenuItems, 1);
                setState(4);
                break;
            }
        }
    }
    
    
    
    private static void drawProgressBar(Graphics g, int y, int value, int max) {
        // A negative value, such as the -2 finished marker, draws nothing, not even the frame.
        if (value < 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(23, y - 1, 195, 8);
        g.setColor(16750615);
        g.drawRect(22, y - 2, 196, 9);
        // For example, value 21 of max 63 gives 192*21/63 = 64 px. Values above max are clamped to
        // the 192 px inner width.
        int barWidth = 192 * value / max;
        if (barWidth > 192) {
            barWidth = 192;
        }
        // Six one-pixel rows, each in the matching progressBarColors entry, so progressBarColors needs
        // at least 6 colours.
        for (int i = 0; i < 6; ++i) {
            g.setColor(progressBarColors[i]);
            g.drawLine(24, y + i, 24 + barWidth, y + i);
        }
    }
    
    private static void drawMainLoadingScreen(final Graphics g) {
        g.drawImage(offscreenImage, 0, 0, 20);
        if (stateTickCount >= 0) {
            drawProgressBar(g, 258, loadingProgress, 63);
        }
        if (loadingProgress == -2) {
            // titleTunePending makes the looped sound start only once. It waits for a globalTickCount
            // multiple of 20 with nothing already playing.
            if (!isPlaying() && globalTickCount % 20 == 0 && titleTunePending) {
                titleTunePending = false;
                playSound(0, 1);
            }
            // The prompt is shown for 5 of every 10 frames, which makes it blink.
            if (globalTickCount % 10 < 5) {
                sprites[9].setPalette(2);
                sprites[9].paintFrame(g, 0, 120, 258, 0, 0, 0);
                sprites[9].setPalette(0);
                final short[] lines;
                menuFont.drawWrapped(g, getString(71), lines = menuFont.wrapText(getString(71), 240), 120, 258, 0, -1, 3);
            }
        }
    }
    
	private static void loadLevelImagesStep() {
		switch (loadSubStep) {
			case 0: {
				releaseWorldMapSprites();
				break;
			}
			case 1: {
				openLibrary("/d5", true);
				imageIndex = 30;
				break;
			}
			case 2: {
				if (imageIndex < 46) {
					if (sprites[imageIndex] == null) {
						sprites[imageIndex] = new Sprite();
						sprites[imageIndex].load(getLibData(imageIndex - 30, false), 0);
						if (spriteCachedOnLoad[imageIndex]) {
							for (int b = 0; b < sprites[imageIndex].paletteCount; b++) {
								sprites[imageIndex].buildCache(b, 0, -1, -1);
							}
							sprites[imageIndex].releasePngData();
						}
					}
					imageIndex++;
					// This holds loadLevelImagesStep at step 2 while sprites 30..45 are loaded from /d5
					// entries 0..15, one per call. For example, sprite 37 reads entry 7.
					loadSubStep--;
				}
				break;
			}
			case 3: {
				final int palette = sprites[1].currentPalette;
				// The old palette cache is released before sprite 35 is rebuilt in sprite 1's
				// current palette, so it ends up matching sprite 1.
				sprites[35].freeCache(sprites[35].currentPalette);
				sprites[35].buildCache(palette, 0, -1, -1);
				sprites[35].setPalette(palette);
				closeLibrary();
				break;
			}
			case 4: {
				if (popStateAfterLoad) {
					dirtyCount = -1;
					dirtyFlag = -1;
					// The game-over handling runs before startLevel, so a start requested in the
					// same step begins from the popped state.
					popMenu();
					clearEntities();
					sprites[14].setPalette(0);
					popStateAfterLoad = false;
				}
				if (isReadyToStart) {
					startLevel();
					isReadyToStart = false;
				}
				dirtyCount = -1;
				dirtyFlag = -1;
				break;
			}
		}
		++loadSubStep;
		// loadingProgress is also advanced here. Together with loadMainResourcesStep's increment it feeds the
		// loading bar, which is scaled to 63.
		++loadingProgress;
	}
    
    private static void unloadLevelImages() {
		// This frees exactly the 30..45 range filled by loadLevelImagesStep. Nulling each slot lets that
		// loader reload them, since it only loads null slots.
		imageIndex = 30;
		for(int i = imageIndex; i < 46; i++) {
			if(sprites[i] != null) {
				sprites[i].release();
				sprites[i] = null;
			}
		}

		System.gc();
	}
    
    private static void loadSounds() {
        openLibrary("/snd", true);
        for (int i = 0; i < 29; i++) {
            loadSound(i);
        }
        setSoundPriority(12, 3);
        setSoundPriority(7, 3);
        setSoundPriority(14, 3);
        setSoundPriority(7, 3);
        setSoundPriority(16, 3);
        setSoundPriority(8, 3);
        setSoundPriority(9, 3);
        setSoundPriority(7, 3);
        setSoundPriority(6, 2);
        setSoundPriority(11, 2);
        setSoundPriority(4, 2);
        setSoundPriority(10, 2);
        setSoundPriority(-2, 2);
        setSoundPriority(-2, 2);
        closeLibrary();
    }
    
    private static String formatTime(int totalSeconds, boolean withHours) {
        // -1 means no time recorded and always gives "0:00", even when withHours is set.
        if (totalSeconds == -1) {
            return "0:00";
        }
        // For example, 3725 s gives "1:02:05" with hours. Without hours it gives "62:05", since
        // minutes are not capped at 59.
        int hours = totalSeconds / 3600;
        int remaining = withHours ? totalSeconds - hours * 3600 : totalSeconds;
        int minutes = remaining / 60;
        int seconds = remaining % 60;
        String result = "";
        if (withHours) {
            result += hours;
            result += ":";
            if (minutes < 10) {
                result += "0";
            }
        }
        result += minutes;
        result += ":";
        if (seconds < 10) {
            result += "0";
        }
        result += seconds;
        return result;
    }
    // Draws a label/value row, moving the value to a second line when both do not fit; returns the rows used.
    private static int drawWrappedRow(int y, int label, String valueStr) {
        int rows = 1;
        String labelText = getString(label);
        String valueText = valueStr;
        textFont.measure(labelText);
        int labelWidth = Sprite.measuredWidth;
        textFont.measure(valueText);
        int valueWidth = Sprite.measuredWidth;
        int savedLeading = textFont.lineSpacing;
        textFont.lineSpacing = 5;
        // The row spans x 22..218, so 196 px. When label and value together reach that width, the
        // row takes two lines and 2 is returned.
        if (labelWidth + valueWidth >= 196) {
            // A label of 147 px or more is wrapped into 147 px starting 17 px higher, and the
            // value stays at y. A shorter label keeps y and the value drops 17 px to the next row.
            if (labelWidth >= 147) {
                short[] wrappedWidths = textFont.wrapText(labelText, 147);
                textFont.lineSpacing = 4;
                textFont.drawWrapped(screenGraphics, labelText, wrappedWidths, 22, y - 17, 0, -1, 20);
                textFont.drawString(screenGraphics, valueText, 218, y, 24);
            } else {
                textFont.drawString(screenGraphics, labelText, 22, y, 20);
                textFont.drawString(screenGraphics, valueText, 218, y + 17, 24);
            }
            ++rows;
        } else {
            textFont.drawString(screenGraphics, labelText, 22, y, 20);
            textFont.drawString(screenGraphics, valueText, 218, y, 24);
        }
        // The caller's line spacing is restored on both paths.
        textFont.lineSpacing = savedLeading;
        return rows;
    }
    /**
     * The label is drawn from x 22 and the value ends at x 218. Rows sit 17 px apart.
     */
    private static void drawLabelRow(int y, int label, String value) {
        textFont.drawString(screenGraphics, getString(label), 22, y, 20);
        textFont.drawString(screenGraphics, value, 218, y, 24);
    }
    private static void drawIndexedRow(int xOffset, int y, int label, String value) {
        textFont.drawString(screenGraphics, getString(label), 22 + xOffset, y, 20);
        textFont.drawString(screenGraphics, value, 218, y, 24);
    }
    private static void drawTitleRow(int y, int label) {
        textFont.drawString(screenGraphics, getString(label), 17, y, 20);
    }
    private static void drawStatisticsPage() {
        switch (pageIndex) {
            case 0: {
                drawLabelRow(71, 80, formatTime(totalPlaySeconds, true));
                try {
                    // formatNumber writes the digits into numberBuffer and returns their count. All
                    // rows share one try, so a failure here skips every remaining row on the page.
                    drawLabelRow(88, 81, new String(numberBuffer, 0, formatNumber(bestGroup, 10, -1), "iso8859-1"));
                    drawLabelRow(105, 82, new String(numberBuffer, 0, formatNumber(bestChainStep, 10, -1), "iso8859-1"));
                    drawLabelRow(122, 83, new String(numberBuffer, 0, formatNumber(lineBlastCount, 10, -1), "iso8859-1"));
                    drawLabelRow(139, 84, new String(numberBuffer, 0, formatNumber(areaBlastCount, 10, -1), "iso8859-1"));
                    drawLabelRow(156, 85, new String(numberBuffer, 0, formatNumber(refusedSwapCount, 10, -1), "iso8859-1"));
                    drawLabelRow(173, 86, new String(numberBuffer, 0, formatNumber(wildcardUseCount, 10, -1), "iso8859-1"));
                    drawLabelRow(190, 87, new String(numberBuffer, 0, formatNumber(threeMatchCount, 10, -1), "iso8859-1"));
                    drawLabelRow(207, 88, new String(numberBuffer, 0, formatNumber(fourMatchCount, 10, -1), "iso8859-1"));
                    drawLabelRow(224, 89, new String(numberBuffer, 0, formatNumber(fiveMatchCount, 10, -1), "iso8859-1"));
                } catch (Exception ignored) {}
                break;
            }
            case 1: {
                drawTitleRow(69, 90);
                try {
                    drawIndexedRow(-5, 86, 91, new String(numberBuffer, 0, formatNumber(totalGemsCleared, 10, -1), "iso8859-1"));
                } catch (Exception ignored) {}
                for (int i = 0; i < 6; i++) {
                    // This is a 2-column, 3-row grid of sprites 40..45. Icons sit at x 30 or 150,
                    // with their numbers ending at x 98 or 218, and rows fall at y 120, 157 and
                    // 194.
                    int iconX = i % 2 * 240 / 2 + 30;
                    int textX = (i % 2 + 1) * 240 / 2 - 22;
                    int iconY = 120 + (i >> 1) * 37;
                    sprites[40 + i].paintFrame(screenGraphics, 0, iconX, iconY, 0, 0, 0);
                    try {
                        int score = totalGemsByColor[i];
                        textFont.drawString(screenGraphics, new String(numberBuffer, 0, formatNumber(score, 10, -1), "iso8859-1"), textX, iconY, 10);
                    } catch (Exception ignored) {}
                }
                try {
                    drawWrappedRow(225, 92, new String(numberBuffer, 0, formatNumber(bestChain, 10, -1), "iso8859-1"));
                } catch (Exception ignored) {}
                break;
            }
            case 2: {
                drawTitleRow(71, 3);
                drawLabelRow(88, 99, formatCurrency(campaignTotalScore));
                drawTitleRow(122, 2);
                drawLabelRow(139, 99, formatCurrency(freePlayTotalScore));
                break;
            }
        }
    }
    
    private static void drawAchievementItem() {
        activeDialog = null;
        // Locked achievements use sprites[28] as the icon.
        Sprite icon = (unlockedMask & achievementBitMask[pageIndex]) != 0
                ? sprites[achievementSpriteIndex[pageIndex]]
                : sprites[28];
        String description = null;
        switch (pageIndex) {
            // An unlocked entry shows string 136+pageIndex. A locked one shows its own hint
            // string. A pageIndex above 5 leaves description null.
            case 0: description = (unlockedMask & 1) != 0 ? getString(136 + pageIndex) : getString(123); break;
            case 1: description = (unlockedMask & 2) != 0 ? getString(136 + pageIndex) : getString(125); break;
            case 2: description = (unlockedMask & 4) != 0 ? getString(136 + pageIndex) : getString(127); break;
            case 3: description = (unlockedMask & 8) != 0 ? getString(136 + pageIndex) : getString(129); break;
            case 4: description = (unlockedMask & 16) != 0 ? getString(136 + pageIndex) : getString(131); break;
            case 5: description = (unlockedMask & 32) != 0 ? getString(136 + pageIndex) : getString(133); break;
        }
        String title = getString(selectorTitleId);
        // The page counter passed in is pageIndex+1 of selectorPageCount.
        drawDialogWithoutExtraHeight(screenGraphics, 149, 210, textFont, title, textFont, description, 216, 3, icon, 0, false, 10, pageIndex + 1, selectorPageCount);
    }
    
    private static void determineAchievementToShow() {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        // If nothing is queued, achievementToShow stays 0, which callers treat as "resume play".
        achievementToShow = 0;
        achievementPopupPage = 0;
        // Progress 14 on the current level type queues that type's bit, unless it is already
        // unlocked. The type's data is cleared whether or not the bit was queued.
        if (collectModeLevel == 14 && levelType == 0) {
            if ((unlockedMask & 1) == 0) queuedAchievementBits |= 1;
            for (int i = 0; i < collectModeLevelsDone.length; i++) collectModeLevelsDone[i] = 0;
        }
        if (scoreModeLevel == 14 && levelType == 1) {
            if ((unlockedMask & 2) == 0) queuedAchievementBits |= 2;
            for (int i = 0; i < scoreModeLevelsDone.length; i++) scoreModeLevelsDone[i] = 0;
        }
        if (cellClearModeLevel == 14 && levelType == 2) {
            if ((unlockedMask & 4) == 0) queuedAchievementBits |= 4;
            for (int i = 0; i < cellClearModeLevelsDone.length; i++) cellClearModeLevelsDone[i] = 0;
        }
        if (colorModeLevel == 14 && levelType == 3) {
            if ((unlockedMask & 8) == 0) queuedAchievementBits |= 8;
            for (int i = 0; i < colorModeLevelsDone.length; i++) colorModeLevelsDone[i] = 0;
        }
        if (puzzleModeLevel == 14 && levelType == 4) {
            if ((unlockedMask & 16) == 0) queuedAchievementBits |= 16;
            for (int i = 0; i < puzzleModeLevelsDone.length; i++) puzzleModeLevelsDone[i] = 0;
        }
        if (memoryLevel == 14 && levelType == 5) {
            if ((unlockedMask & 32) == 0) queuedAchievementBits |= 32;
            for (int i = 0; i < memoryLevelsDone.length; i++) memoryLevelsDone[i] = 0;
        }
        if (hiddenItemLevel == 14 && levelType == 6) {
            if ((unlockedMask & 64) == 0) queuedAchievementBits |= 64;
            for (int i = 0; i < hiddenItemLevelsDone.length; i++) hiddenItemLevelsDone[i] = 0;
        }
        if (queuedAchievementBits != 0) {
            // Only the lowest queued bit is shown per call. It is removed from queuedAchievementBits and
            // marked unlocked, and the rest wait for later calls.
            for (int i = 0; i < 7; i++) {
                if ((queuedAchievementBits & (1 << i)) != 0) {
                    achievementToShow = 1 << i;
                    queuedAchievementBits &= ~(1 << i);
                    unlockedMask |= (1 << i);
                    return;
                }
            }
        }
        // A milestone is shown only when no achievement bit is queued. Its value 65 and up keeps
        // it apart from the bit values 1..64. It is consumed by being set back to -1.
        if (milestoneBonus != -1) {
            achievementToShow = 65 + milestoneBonus;
            milestoneBonus = -1;
            return;
        }
    }
    
    private static void updateAchievementPopup() {
        playStateTickCount++;
        if (activeDialog != null) activeDialog.update();
        // The sound and the save happen only on the first tick of each shown page.
        if (playStateTickCount == 1) {
            playSound(-2);
            saveRecords(true);
        }
        // Input is ignored for the first 10 ticks, so a held key cannot skip the popup at once.
        if (playStateTickCount >= 10 && keysPressed != 0) {
            stopCurrentSound();
            if (achievementPopupPage == 0) {
                // After the first page, every achievement except 64 goes on to a second page
                // (achievementPopupPage 1). Achievement 64 goes straight to the next queued one.
                if (achievementToShow != 64) {
                    achievementPopupPage++;
                } else {
                    determineAchievementToShow();
                    if (achievementToShow == 0) handleResume();
                }
                playStateTickCount = 0;
                // Setting dirtyFlag and dirtyCount to -1 forces drawAchievementPopup to rebuild
                // the layout and redraw the background.
                dirtyFlag = -1;
                dirtyCount = -1;
            } else {
                determineAchievementToShow();
                if (achievementToShow == 0) {
                    handleResume();
                } else {
                    playStateTickCount = 0;
                    dirtyFlag = -1;
                    dirtyCount = -1;
                }
            }
        }
        dirtyFlag = -1;
        if (popupVisible && languageIndex == 0) popupVisible = false;
    }
    
    private static void drawAchievementPopup(Graphics g) {
        if (dirtyCount != 0) {
            popupVisible = false;
            activeDialog = null;
            dirtyCount = 0;
            drawMenuBackground();
            String msg = "";
            Sprite icon = null;
            int idx = -1;
            // For milestone values (65 and up), idx stays -1. achievementPopupPage is forced to 1 below so
            // the idx-indexed icon lookup is never reached for them.
            for (int i = 0; i < achievementBitMask.length; i++) {
                if (achievementToShow == achievementBitMask[i]) {
                    idx = i;
                    icon = sprites[achievementSpriteIndex[idx]];
                }
            }
            if (achievementToShow >= 65) msg = getString(169);
            if (achievementToShow == 1) {
                msg = (achievementPopupPage == 0) ? getString(124) : getString(136 + idx);
            } else if (achievementToShow == 2) {
                msg = (achievementPopupPage == 0) ? getString(126) : getString(136 + idx);
            } else if (achievementToShow == 4) {
                msg = (achievementPopupPage == 0) ? getString(128) : getString(136 + idx);
            } else if (achievementToShow == 8) {
                msg = (achievementPopupPage == 0) ? getString(130) : getString(136 + idx);
            } else if (achievementToShow == 16) {
                msg = (achievementPopupPage == 0) ? getString(132) : getString(136 + idx);
            } else if (achievementToShow == 32) {
                msg = (achievementPopupPage == 0) ? getString(134) : getString(136 + idx);
            } else if (achievementToShow == 64) {
                if (achievementPopupPage == 0) msg = getString(135);
            }
            if (achievementToShow >= 65) achievementPopupPage = 1;
            if (achievementPopupPage == 0) {
                int boxWidth = drawDialogCore(149, 210, textFont, getString(20), textFont, msg, 214, 3, sprites[achievementSpriteIndex[idx]], 0, false, 0, 10, true, -1, -1, false);
                showBoardCursor = false;
                int[] iconBounds = new int[4];
                sprites[achievementSpriteIndex[idx]].getFrameRect(iconBounds, 0, 0, 0, 0, 0, 0);
                // The height is the wrapped row count times fontHeight plus the gaps between rows.
                // For example, 3 rows of 12 px with spacing 5 gives 46.
                int iconWidth = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * textFont.lineSpacing;
                // This centres the particle within the box centred on x 149. For example, boxWidth
                // 200 and iconWidth 40 give 75 + 149 - 100 = 124.
                int offsetX = ((boxWidth - 10 - iconWidth) >> 1) + 149 - (boxWidth >> 1);
                Animation particle = new Animation(0, 25, sprites[14], 2, 120, offsetX, 8960);
                addEntity(particle);
                markActive(particle);
            } else {
                popupVisible = true;
                if (achievementToShow >= 65) {
                    // Milestone pages map back to pageIndex 0 and up before the save-slot view is
                    // shown.
                    pageIndex = achievementToShow - 65;
                    drawGalleryPage(msg);
                } else {
                    drawDialogCore(149, 210, textFont, getString(19), textFont, msg, 214, 3, icon, 0, true, 0, 10, true, -1, -1, false);
                }
            }
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(offscreenImage, 0, 0, 20);
        }
        drawEntities(g);
        if (activeDialog != null) {
            g.drawImage(offscreenImage, 0, 0, 20);
            if (achievementPopupPage == 1) activeDialog.draw(g);
        }
        // The first page and the second page use different footer strings.
        if (achievementPopupPage == 0) {
            drawMenuFooter(g, textFont, getString(446), 1);
        } else {
            drawMenuFooter(g, textFont, getString(71), 1);
        }
    }
    private static void openSelector(int mode, int count, int titleIndex) {
        for (int index = 0; index < 6; ++index) {
            colorPalette[index] = index;
        }

        clearEntities();
        pushState();
        dirtyFlag = -1;
        dirtyCount = -1;
        setState(14);
        pageIndex = 0;
        selectorPageCount = count;
        selectorMode = mode;
        selectorTitleId = titleIndex;
        if (mode == 3) {
            // one page per "*" separator line in the text block
            selectorPageCount = 1;

            for (int line = 0; line < 127; ++line) {
                if (getString(226 + line).compareTo("*") == 0) {
                    ++selectorPageCount;
                }
            }
        }

    }
    private static void updatePages() {
        dirtyFlag = -1;
        if ((keysPressed & 4112) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            --pageIndex;
            if (pageIndex < 0) {
                pageIndex = selectorPageCount - 1;
            }
        }

        if ((keysPressed & 8256) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            ++pageIndex;
            if (pageIndex >= selectorPageCount) {
                pageIndex = 0;
            }
        }

        if (selectorMode == 6 && (keysPressed & 2304) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            pageIndex += 5;
            if (pageIndex >= selectorPageCount) {
                pageIndex %= selectorPageCount;
            }
        }

        if (selectorMode == 6 && (keysPressed & 1028) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            pageIndex -= 5;
            if (pageIndex < 0) {
                pageIndex = selectorPageCount + pageIndex;
            }
        }

        if (selectorMode == 2 && cheatSequenceComplete) {
            cheatSequenceStep = 0;
            galleryUnlockedMask |= 1 << pageIndex;
            dirtyFlag = -1;
            dirtyCount = -1;
        }

        if (selectorMode == 4 && cheatSequenceComplete) {
            unlockedMask |= 1 << pageIndex;
            cheatSequenceStep = 0;
            dirtyFlag = -1;
            dirtyCount = -1;
        }

        if ((keysPressed & 0x8000) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            popMenu();
        }

        if (selectorMode == 0) {
            dirtyFlag = -1;
        }

        if (selectorMode == 4 && activeDialog != null) {
            activeDialog.update();
        }

        if (selectorMode == 2) {
            updateEffects();
        }

    }
    private static void drawSelectorScreen(Graphics graphics) {
        int end;
        if (dirtyCount != 0) {
            showBoardCursor = false;
            if (selectorMode == 2) {
                clearEntities();
            }

            dirtyCount = 0;
            activeDialog = null;
            drawMenuBackground();
            if (selectorMode == 0) {
                selectorTitleId = helpPageIds[pageIndex * 2];
            }

            if (selectorMode == 1 || selectorMode == 3) {
                int savedStyle = textFont.currentPalette;
                textFont.setPalette(1);
                drawDialogBox(screenGraphics, 59, 180, true, textFont, getString(selectorTitleId), true, true);
                if (selectorPageCount > 1) {
                    textFont.drawString(screenGraphics, pageIndex + 1 + " / " + selectorPageCount, 120, 258, 3);
                    pageLabelY = 258;
                }

                textFont.setPalette(savedStyle);
            }

            drawFooter();
            drawSoftKeys(screenGraphics, 56, 63);
            switch (selectorMode) {
                case 0: {
                    drawHelpPage(graphics);
                    break;
                }
                case 1: {
                    drawStatisticsPage();
                    break;
                }
                case 2: {
                    drawGalleryPage((String) null);
                    break;
                }
                case 3: {
                    int start = 0;
                    end = 0;
                    int separators = 0;
                    if (pageIndex != 0) {
                        for (int line = 0; line < 127; ++line) {
                            if (getString(226 + line).compareTo("*") == 0) {
                                ++separators;
                                if (separators == pageIndex) {
                                    start = line + 1;
                                    break;
                                }
                            }
                        }
                    }

                    end = 127;

                    for (int line = start + 1; line < 127; ++line) {
                        if (getString(226 + line).compareTo("*") == 0) {
                            end = line;
                            break;
                        }
                    }

                    String pageText = "";

                    for (int line = start; line < end; ++line) {
                        pageText = pageText + getString(226 + line);
                        if (line == 1) {
                            pageText = pageText + " " + appVersion + " ";
                        }

                        if (line != end - 1) {
                            pageText = pageText + "\n";
                        }
                    }

                    textFont.lineSpacing = 5;
                    textFont.drawLines(screenGraphics, pageText, 120, 149, 3);
                    break;
                }
                case 4: {
                    drawAchievementItem();
                    break;
                }
                case 6: {
                    paintLevelSelect();
                    break;
                }
                default:
                    break;
            }
        }

        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            graphics.drawImage(offscreenImage, 0, 0, 20);
            if (pageLabelY > 0) {
                if (leftArrowHeld) {
                    sprites[11].paintAnimFrame(graphics, 8, globalTickCount % 4, 120, pageLabelY, 0, 0, 0);
                } else if (rightArrowHeld) {
                    sprites[11].paintAnimFrame(graphics, 7, globalTickCount % 4, 120, pageLabelY, 0, 0, 0);
                } else {
                    sprites[11].paintAnimFrame(graphics, 6, globalTickCount % 4, 120, pageLabelY, 0, 0, 0);
                }
            }

            if (selectorMode == 0) {
                if (selectorTitleId == 190) {
                    drawHelpDemoPanel(graphics, false);
                } else if (selectorTitleId == 192) {
                    paintItemText(graphics, false);
                }
            }

            if (activeDialog != null && selectorMode == 4) {
                activeDialog.draw(graphics);
            }
        }

        if (selectorMode == 2) {
            drawEntities(graphics);
        }

    }
    private static void drawGalleryPage(String text) {
        if ((galleryUnlockedMask & 1 << pageIndex) == 0) {
            String lockedText = getString(171);
            int unusedOffset = 0;
            drawDialogWithoutExtraHeight(screenGraphics, 149, 210, textFont, getString(selectorTitleId), textFont, lockedText, 230, 3, sprites[28], 0, false, 10, pageIndex + 1, selectorPageCount);
        } else {
            clearEntities();
            dirtyFlag = -1;
            openLibrary("/i" + pageIndex, false);
            Sprite picture;
            (picture = new Sprite()).load(getLibData(0, false), 0);
            closeLibrary();
            int unusedOffset = 0;
            int wrapWidth;
            if (getState() == 14) {
                text = getString(142 + pageIndex);
                wrapWidth = 230;
            } else {
                wrapWidth = 214;
                pageIndex = -2;
                selectorPageCount = -1;
            }

            int layoutY = drawDialogCore(149, 210, textFont, getState() == 14 ? getString(selectorTitleId) : getString(18), textFont, text, wrapWidth, 3, picture, 0, false, 0, 10, true, pageIndex + 1, selectorPageCount, pageIndex + 1 != -1);
            int[] bounds = new int[4];
            int unusedIndex = 0;
            picture.getFrameRect(bounds, 0, 0, 0, 0, 0, 0);
            int pictureHeight = bounds[3] - bounds[1] >> 8;
            Animation marker;
            addEntity(marker = new Animation(0, 25, sprites[14], 2, 120, layoutY - (pictureHeight >> 1), 8960));
            markActive(marker);
            resetKeys(2);
        }
    }
    private static void paintInGameHelp(Graphics graphics) {
        if (dirtyCount != 0) {
            dirtyCount = 0;
            drawMenuBackground();
            selectorTitleId = helpPageIds[pageIndex * 2];
            drawHelpPage(graphics);
            drawFooter();
            drawSoftKeys(screenGraphics, 56, 63);
        }

        graphics.drawImage(offscreenImage, 0, 0, 20);
        if (pageLabelY > 0) {
            if (leftArrowHeld) {
                sprites[11].paintAnimFrame(graphics, 8, globalTickCount % 4, 120, pageLabelY, 0, 0, 0);
            } else if (rightArrowHeld) {
                sprites[11].paintAnimFrame(graphics, 7, globalTickCount % 4, 120, pageLabelY, 0, 0, 0);
            } else {
                sprites[11].paintAnimFrame(graphics, 6, globalTickCount % 4, 120, pageLabelY, 0, 0, 0);
            }
        }

        if (selectorTitleId == 190) {
            drawHelpDemoPanel(graphics, false);
        } else if (selectorTitleId == 192) {
            paintItemText(graphics, false);
        }

    }
    private static void drawHelpPage(Graphics graphics) {
        switch (selectorTitleId) {
            case 190:
                drawHelpDemoPanel(screenGraphics, true);
                return;
            case 191: {
                String description = getString(helpPageIds[2 * pageIndex + 1]);
                textFont.wrapText(description, 212);
                drawDialogWithoutExtraHeight(screenGraphics, 149, 210, textFont, getString(selectorTitleId), textFont, "", 212, 3, null, -1, false, 96, pageIndex + 1, selectorPageCount);
                textFont.wrapText(description, 212);
                textFont.drawWrapped(screenGraphics, description, Sprite.lineBreaks, 120, 149, 0, -1, 3);
                return;
            }
            case 192:
                paintItemText(graphics, true);
                return;
            case 193:
                paintSkillInfo();
                break;
            default:
                break;
        }
    }
    private static void paintItemText(Graphics graphics, boolean layoutOnly) {
        int itemIndex = helpPageIds[pageIndex * 2 + 1];
        int tileType = 0;
        String itemText = "";
        switch (itemIndex) {
            case 174:
                tileType = -1;
                itemText = "\u0001\u0002" + getString(itemIndex) + getSeparator() + '\u0001' + '\u00ff' + "\n" + getString(175);
                break;
            case 176:
                tileType = -2;
                itemText = "\u0001\u0002" + getString(itemIndex) + getSeparator() + '\u0001' + '\u00ff' + "\n" + getString(177);
                break;
            case 178:
                tileType = 4096;
                itemText = "\u0001\u0002" + getString(itemIndex) + getSeparator() + '\u0001' + '\u00ff' + "\n" + getString(179) + "\n" + getString(180);
                break;
            case 181:
                tileType = 3840;
                itemText = "\u0001\u0002" + getString(itemIndex) + getSeparator() + '\u0001' + '\u00ff' + "\n" + getString(182) + "\n" + getString(183);
                break;
            case 184:
                tileType = 128;
                itemText = "\u0001\u0002" + getString(itemIndex) + getSeparator() + '\u0001' + '\u00ff' + "\n" + getString(185) + "\n" + getString(186);
                break;
            case 187:
                tileType = 21;
                itemText = "\u0001\u0002" + getString(itemIndex) + getSeparator() + '\u0001' + '\u00ff' + "\n" + getString(188) + "\n" + getString(189);
                break;
            default:
                break;
        }

        if (layoutOnly) {
            Object unusedRef = null;
            Sprite icon;
            if (tileType == -1) {
                icon = sprites[36];
            } else if (tileType == -2) {
                icon = sprites[38];
            } else {
                icon = sprites[40];
            }

            helpBoxHeight = drawDialogWithoutExtraHeight(screenGraphics, 149, 210, textFont, getString(selectorTitleId), textFont, itemText, 212, 3, icon, -1, true, 10, pageIndex + 1, selectorPageCount);
            helpTextHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * textFont.lineSpacing;
        } else {
            int iconY;
            if (tileType == -1) {
                iconY = (helpBoxHeight - 10 - helpTextHeight >> 1) + 149 - (helpBoxHeight >> 1);
                sprites[36].paintAnimFrame(graphics, 0, globalTickCount % 8, 120, iconY, 0, 0, 0);
            } else if (tileType == -2) {
                iconY = (helpBoxHeight - 10 - helpTextHeight >> 1) + 149 - (helpBoxHeight >> 1);
                sprites[38].paintAnimFrame(graphics, 3, stateTickCount % 16, 120, iconY, 0, 0, 0);
                sprites[39].paintAnimFrame(graphics, 2, stateTickCount % 16, 104, iconY - 16, 0, 0, 0);
            } else {
                iconY = (helpBoxHeight - 10 - helpTextHeight >> 1) + 149 - (helpBoxHeight >> 1);
                drawTile(graphics, tileType, 120, iconY, false);
                drawTileEffect(graphics, tileType, 120, iconY);
            }
        }

    }
    private static void paintSkillInfo() {
        int skillIndex = helpPageIds[2 * pageIndex + 1];
        int descriptionIndex = 0;
        Object unusedRef = null;
        int unusedValue = 0;
        switch (skillIndex) {
            case 8:
                descriptionIndex = 194;
                break;
            case 9:
                descriptionIndex = 195;
                break;
            case 10:
                descriptionIndex = 196;
                break;
            case 11:
                descriptionIndex = 197;
                break;
            case 12:
                descriptionIndex = 198;
                break;
            case 13:
                descriptionIndex = 199;
                break;
            case 14:
                descriptionIndex = 108;
                break;
            default:
                break;
        }

        Sprite icon = sprites[29];
        int iconFrame = skillIndex - 8;
        String skillText = "\u0001\u0002" + getString(skillIndex) + getSeparator() + '\u0001' + '\u00ff' + "\n" + getString(descriptionIndex);
        helpBoxHeight = drawDialogWithoutExtraHeight(screenGraphics, 149, 210, textFont, getString(selectorTitleId), textFont, skillText, 212, 3, icon, iconFrame, iconFrame == -1, 10, pageIndex + 1, selectorPageCount);
        helpTextHeight = Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * textFont.lineSpacing;
    }
    private static void startLevel() {
        cityFirstLevel = cursorCity * 8;
        cityLevelEnd = cityFirstLevel + 8;
        if (campaignLevelDone[cityLevelEnd - 1] == 0) {
            levelIndex = cityLevelEnd - 1;

            for (int cell = cityFirstLevel; cell < cityLevelEnd; ++cell) {
                if (campaignLevelDone[cell] == 0) {
                    levelIndex = cell;
                    break;
                }
            }
        } else {
            ++levelIndex;
        }

        dirtyFlag = -1;
        dirtyCount = -1;
        levelType = 8;
        levelNumber = levelIndex % 8;
        bonusLevel = 0;
        resetCounts();
        setState(6);
        campaignMode = true;
        resetGame();
    }
    /**
     * Free play of levelType, set by the caller. The level sprites of the current map city are
     * loaded as state 21 loads them, with steps 1 to 6 run at once.
     */
    private static void startGame() {
        loadedCityIndex = cursorCity;
        setBackdropPalette(loadedCityIndex);
        levelSprites = new Sprite[3];
        for (stateTickCount = 1; stateTickCount < 7; stateTickCount++) {
            updateLoading();
        }
        dirtyFlag = -1;
        dirtyCount = -1;
        bonusLevel = 0;
        resetCounts();
        setState(6);
        campaignMode = false;
        resetGame();
    }
    private static void computeScoreGrade() {
        int tier = levelNumber / 2 + 1;
        int[] scoreSteps = {0, 500 * tier, 1500 * tier, 2500 * tier};
        levelGrade = 0;
        gridX = 0;
        switch (levelType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
                if (energyLeft < 15) {
                    levelGrade = 0;
                    return;
                }

                if (energyLeft < 35) {
                    levelGrade = 1;
                    return;
                }

                if (energyLeft < 50) {
                    levelGrade = 2;
                    return;
                }

                levelGrade = 3;
                return;
            case 4:
                if (actionCount <= puzzleParMoves[levelNumber] + 2) {
                    levelGrade = 3;
                    return;
                }

                if (actionCount <= puzzleParMoves[levelNumber] + 4) {
                    levelGrade = 2;
                    return;
                }

                if (actionCount <= puzzleParMoves[levelNumber] + 6) {
                    levelGrade = 1;
                }
                break;
            default:
                break;
        }
    }
    private static boolean completeLevel() {
        boolean finished = false;
        completedCity = -1;
        unlockedLevelGroup = -1;
        unlockedModeItem = -1;
        milestoneBonus = -1;
        milestoneBonus = -1;
        {
            if (levelGrade > campaignLevelGrade[levelIndex]) {
                campaignLevelGrade[levelIndex] = levelGrade;
            }

            if (goalReached && campaignLevelDone[levelIndex] == 0) {
                campaignLevelDone[levelIndex] = 1;
                int clearedCount = 0;

                for (int cell = cityFirstLevel; cell < cityLevelEnd; ++cell) {
                    if (cell <= unlockedLevelCount && campaignLevelDone[cell] == 1) {
                        ++clearedCount;
                    }
                }

                if (clearedCount % 4 == 0 && levelIndex != 63) {
                    unlockedLevelCount += 4;
                    unlockedLevelGroup = unlockedLevelCount / 4 - 1;
                    if (levelBlockUnlocked[unlockedLevelGroup] == 0) {
                        levelBlockUnlocked[unlockedLevelGroup] = 1;
                    }

                    switch (unlockedLevelGroup) {
                        case 1:
                            unlockedModeItem = 14;
                            unlockedModeMask |= 2;
                            break;
                        case 3:
                            unlockedModeItem = 8;
                            unlockedModeMask |= 4;
                            break;
                        case 5:
                            unlockedModeItem = 9;
                            unlockedModeMask |= 8;
                            break;
                        case 7:
                            unlockedModeItem = 10;
                            unlockedModeMask |= 16;
                            break;
                        case 9:
                            unlockedModeItem = 11;
                            unlockedModeMask |= 32;
                            break;
                        case 11:
                            unlockedModeItem = 12;
                            unlockedModeMask |= 64;
                            break;
                        case 13:
                            unlockedModeItem = 13;
                            unlockedModeMask |= 128;
                            break;
                        default:
                            break;
                    }
                }

                if (clearedCount == 8) {
                    finished = true;
                    if (cursorCity < 7) {
                        completedCity = (unlockedLevelCount - 1) / 8;
                        showArrivalEffect = true;
                    } else {
                        milestoneBonus = 7;
                        campaignFinished = true;
                    }

                    switch (unlockedLevelGroup) {
                        case 2:
                            milestoneBonus = 0;
                            break;
                        case 4:
                            milestoneBonus = 1;
                            break;
                        case 6:
                            milestoneBonus = 2;
                            break;
                        case 8:
                            milestoneBonus = 3;
                            break;
                        case 10:
                            milestoneBonus = 4;
                            break;
                        case 12:
                            milestoneBonus = 5;
                            break;
                        case 14:
                            milestoneBonus = 6;
                            break;
                        default:
                            break;
                    }
                }
            } else if (goalReached && campaignLevelDone[levelIndex] == 1 && levelIndex == cityLevelEnd - 1) {
                finished = true;
                if (levelIndex != 63) {
                    cursorCity = currentCity + 1;
                    if (cursorCity >= 8) {
                        cursorCity = 7;
                    }
                }
            }
        }

        if (unlockedLevelCount > 64) {
            unlockedLevelCount = 64;
        }

        if (milestoneBonus != -1) {
            galleryUnlockedMask |= 1 << milestoneBonus;
        }

        return finished;
    }
    private static void showUnlockNoticeOrEndLevel() {
        if (unlockedLevelGroup == -1 && unlockedModeItem == -1 && milestoneBonus == -1 && completedCity == -1 && !campaignFinished) {
            endLevel(cityFinished);
        } else {
            dirtyFlag = -1;
            dirtyCount = -1;
            if (!campaignFinished) {
                if (currentCity < 7) {
                    setState(18);
                } else {
                    endLevel(false);
                }
            } else {
                enterScene(4);
            }
        }

    }
    private static void drawWorldMapFrame() {
        drawMenuBackground();
        sprites[6].paintFrame(screenGraphics, 3, 120, 149, 0, 0, 0);
        sprites[7].paintFrame(screenGraphics, 3, 120, 149, 0, 0, 0);
        drawFooter();
        if (isLevelUnlocked(cursorCity)) {
            drawSoftKeys(screenGraphics, 56, 57);
        } else {
            drawSoftKeys(screenGraphics, 56, 63);
        }

        buttonSprite.setPalette(1);
        buttonSprite.drawString(screenGraphics, getString(3), 120, 33, 17);
        buttonSprite.setPalette(0);
    }
    private static void drawCityName(Graphics graphics) {
        String title = getString(150 + 2 * cursorCity);
        textFont.measure(title);
        textFont.drawString(graphics, title, 120, 57, 17);
        String subtitle = getString(150 + 2 * cursorCity + 1);
        int savedStyle = textFont.currentPalette;
        textFont.setPalette(1);
        if (!isLevelUnlocked(cursorCity)) {
            subtitle = getString(218);
            textFont.setPalette(3);
        }

        textFont.drawString(graphics, subtitle, 120, 261, 17);
        textFont.setPalette(savedStyle);
    }
    private static void paintWorldMap(Graphics graphics) {
        if (dirtyCount == -1) {
            drawWorldMapFrame();
            dirtyCount = 32;
        }

        if (dirtyCount == 32) {
            dirtyCount = 0;
            mapRegionSprite.paintFrame(screenGraphics, currentRegion, 119, 153, 0, 0, 0);
            drawFooter();
            if (isLevelUnlocked(cursorCity)) {
                drawSoftKeys(screenGraphics, 56, 57);
            } else {
                drawSoftKeys(screenGraphics, 56, 63);
            }
        }

        graphics.drawImage(offscreenImage, 0, 0, 20);
        cityIcons.paintFrame(graphics, 0, cursorX, 149, 0, 0, 0);
        cityIcons.paintFrame(graphics, 1, 120, cursorY, 0, 0, 0);
        cityIcons.paintFrame(graphics, 2, cursorX, cursorY, 0, 0, 0);
        if (cursorX == mapCityX[cursorCity] && cursorY == mapCityY[cursorCity]) {
            System.out.println("anur in paint story map  _mapCrossedLinesX =" + cursorX + "  _mapCrossedLinesY" + cursorY);
            cityIcons.paintAnimFrame(graphics, 0, globalTickCount % 4, cursorX, cursorY, 0, 0, 0);
            if (isLevelUnlocked(currentCity)) {
                cityIcons.paintFrame(graphics, 5 + currentCity, cursorX, cursorY, 0, 0, 0);
            } else {
                cityIcons.paintFrame(graphics, 13, cursorX, cursorY, 0, 0, 0);
            }
        }

        mapArrowsSprite.paintFrame(graphics, 0, 120 + mapScroll, 190, 0, 0, 0);
        if (rightArrowHeld) {
            mapArrowsSprite.paintAnimFrame(graphics, 3, globalTickCount % 5, 120 + mapScroll, 190, 0, 0, 0);
            mapArrowsSprite.paintAnimFrame(graphics, 4, globalTickCount % 5, 120 + mapScroll, 190, 0, 0, 0);
        } else if (leftArrowHeld) {
            mapArrowsSprite.paintAnimFrame(graphics, 2, globalTickCount % 5, 120 + mapScroll, 190, 0, 0, 0);
            mapArrowsSprite.paintAnimFrame(graphics, 5, globalTickCount % 5, 120 + mapScroll, 190, 0, 0, 0);
        } else {
            mapArrowsSprite.paintAnimFrame(graphics, 1, globalTickCount % 8, 120 + mapScroll, 190, 0, 0, 0);
        }

        if (cursorX == mapCityX[cursorCity] && cursorY == mapCityY[cursorCity] && mapScroll == 0) {
            drawCityName(graphics);
        }

        drawEntities(graphics);
    }
    private static void updateLoadStoryMap() {
        switch (stateTickCount) {
            case 0:
                unloadLevelImages();
                openLibrary("/world", false);
                break;
            case 1:
                saveRecords(true);
                if (mapRegionSprite == null) {
                    mapRegionSprite = new Sprite();
                    mapRegionSprite.load(getLibData(0, false), 0);
                }
                break;
            case 3:
                if (mapArrowsSprite == null) {
                    mapArrowsSprite = new Sprite();
                    mapArrowsSprite.load(getLibData(4, false), 0);
                    mapArrowsSprite.buildCache(0, 0, -1, -1);
                    mapArrowsSprite.releasePngData();
                }
                break;
            case 4:
                if (cityIcons == null) {
                    cityIcons = new Sprite();
                    cityIcons.load(getLibData(6, false), 0);
                    cityIcons.buildCache(0, 0, -1, -1);
                    cityIcons.releasePngData();
                }

                closeLibrary();
                mapRegionSprite.buildCache(0, 0, -1, -1);
                mapRegionSprite.releasePngData();
                break;
            case 5:
                if (showingResults) {
                    popMenu();
                    setDefaultBackdropPalette();
                    overlaySpriteEnabled = true;
                    showingResults = false;
                } else {
                    enterWorldMap();
                }

                dirtyCount = -1;
                dirtyFlag = -1;
                break;
            default:
                break;
        }

        ++loadingProgress;
    }
    private static void releaseWorldMapSprites() {
        if (mapRegionSprite != null) {
            mapRegionSprite.release();
            mapRegionSprite.releaseFrames();
            mapRegionSprite = null;
        }
        if (sfxPlayer != null) {
            sfxPlayer.release();
            sfxPlayer = null;
        }
        if (achievementEntry != null) {
            achievementEntry.release();
            achievementEntry = null;
        }
        if (mapArrowsSprite != null) {
            mapArrowsSprite.release();
            mapArrowsSprite = null;
        }
        if (cityIcons != null) {
            cityIcons.release();
            cityIcons = null;
        }
        System.gc();
    }
    private static void leaveLevel() {
        releasePanel();
    }
    private static void releasePanel() {
        if (levelSprites != null && levelSprites[1] != null) {
            levelSprites[1].release();
            levelSprites[1] = null;
        }
        releaseWorldMapSprites();
    }
    private static void drawLoadingBanner(Graphics graphics, int mode) {
        if (dirtyCount == -1) {
            System.out.println("ASDFASDFASDFASDFASDFADSASDF");
            drawMenuBackground();
            dirtyCount = 0;
            // framed banner strip across the middle of the screen
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 119, 240, 60);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 120, 240, 58);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 121, 240, 56);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 122, 240, 54);
            graphics.drawImage(offscreenImage, 0, 0, 20);
        }
        if (stateTickCount >= 0) {
            drawProgressBar(graphics, 149, loadingProgress, mode);
        }
    }
    private static void enterWorldMap() {
        if (mapIntroPending) {
            enterScene(2);
            return;
        }
        if (unlockedLevelCount <= 0) {
            unlockedLevelCount = 4;
            levelBlockUnlocked[0] = 1;
        }
        // eight levels per city
        cursorCity = (unlockedLevelCount - 1) / 8;
        currentCity = cursorCity;
        currentRegion = mapCityRegion[currentCity];
        loadRegionImages();
        mapTransitioning = false;
        transitionFrame = 0;
        mapMoveKey = 0;
        cursorX = mapCityX[currentCity];
        cursorY = mapCityY[currentCity];
        cursorStepX = 0;
        cursorStepY = 0;
        mapScroll = 0;
        mapScrollStep = 0;
        showArrivalEffect = false;
        arrivalPending = false;
        clearEntities();
        sprites[14].setPalette(1);
        bRepaint = false;
        setState(15);
    }
    private static void updateStoryMap() {
        int oldX = cursorX;
        int oldY = cursorY;
        // the cursor first travels horizontally, then vertically towards the selected city
        if (cursorX != mapCityX[cursorCity] && !mapTransitioning) {
            if (cursorStepX > 0) {
                if (cursorX < mapCityX[cursorCity]) {
                    if (cursorX + cursorStepX < mapCityX[cursorCity]) {
                        cursorX += cursorStepX;
                    } else {
                        cursorX = mapCityX[cursorCity];
                    }
                }
            } else if (cursorX > mapCityX[cursorCity]) {
                if (cursorX + cursorStepX > mapCityX[cursorCity]) {
                    cursorX += cursorStepX;
                } else {
                    cursorX = mapCityX[cursorCity];
                }
            }
        } else if (cursorX == mapCityX[cursorCity] && cursorY != mapCityY[cursorCity] && !mapTransitioning) {
            if (cursorStepY > 0) {
                if (cursorY < mapCityY[cursorCity]) {
                    if (cursorY + cursorStepY < mapCityY[cursorCity]) {
                        cursorY += cursorStepY;
                    } else {
                        cursorY = mapCityY[cursorCity];
                    }
                }
            } else if (cursorY > mapCityY[cursorCity]) {
                if (cursorY + cursorStepY > mapCityY[cursorCity]) {
                    cursorY += cursorStepY;
                } else {
                    cursorY = mapCityY[cursorCity];
                }
            }
            if (cursorY == mapCityY[cursorCity]) {
                mapScroll = -mapScroll;
                if (arrivalPending && showArrivalEffect) {
                    showArrivalEffect = false;
                    Animation effect;
                    addEntity(effect = new Animation(0, 25, sprites[14], 2, 120, 116, 8960));
                    markActive(effect);
                }
                arrivalPending = false;
            }
        }
        if (oldX != cursorX || oldY != cursorY) {
            removeRect(oldX - 20, oldY - 20, 40, 40, 104);
            addRect(cursorX - 20, cursorY - 20, 40, 40, 104);
        }
        if (mapTransitioning) {
            if (mapScrollStep < 0 && mapScroll > -240) {
                mapScroll += mapScrollStep;
            }
            if (mapScrollStep > 0 && mapScroll < 240) {
                mapScroll += mapScrollStep;
            }
        } else if (mapScroll != 0 && cursorX == mapCityX[cursorCity] && cursorY == mapCityY[cursorCity]) {
            mapScroll += mapScrollStep;
        }
        if ((keysPressed & 0x8000) != 0) {
            resetKeys(0);
            setState(24);
            loadSubStep = 0;
            loadingProgress = 0;
            popStateAfterLoad = true;
            isReadyToStart = false;
            dirtyCount = -1;
        }
        if (!mapTransitioning) {
            mapMoveKey = 0;
            if ((keysPressed & 0x1010) != 0 && cursorX == mapCityX[cursorCity] && cursorY == mapCityY[cursorCity]) {
                mapMoveKey = 4112;
            }
            if ((keysPressed & 0x2040) != 0 && cursorX == mapCityX[cursorCity] && cursorY == mapCityY[cursorCity]) {
                mapMoveKey = 8256;
            }
            if ((keysPressed & 0x404) != 0 && cursorX == mapCityX[cursorCity] && cursorY == mapCityY[cursorCity]) {
                mapMoveKey = 8256;
            }
            if ((keysPressed & 0x900) != 0 && cursorX == mapCityX[cursorCity] && cursorY == mapCityY[cursorCity]) {
                mapMoveKey = 4112;
            }
            if (mapMoveKey == 4112) {
                dirtyFlag = -1;
                cursorCity--;
                if (cursorCity < 0) {
                    cursorCity = 7;
                }
                playSound(29);
            }
            if (mapMoveKey == 8256) {
                dirtyFlag = -1;
                cursorCity++;
                if (cursorCity >= 8) {
                    cursorCity = 0;
                }
                playSound(29);
            }
            if ((keysPressed & 0x4020) != 0 && isLevelUnlocked(cursorCity) && cursorX == mapCityX[cursorCity]
                    && cursorY == mapCityY[cursorCity]) {
                stopCurrentSound();
                currentCity = cursorCity;
                setLoadTarget(0);
                pushState();
                setState(21);
                clearEntities();
                sprites[14].setPalette(0);
            }
            if (currentCity != cursorCity && mapCityRegion[currentCity] != mapCityRegion[cursorCity]) {
                mapTransitioning = true;
                transitionFromRegion = mapCityRegion[currentCity];
                transitionToRegion = mapCityRegion[cursorCity];
                advanceRegionTransition();
                cursorStepX = mapCityX[cursorCity] - cursorX >> 1;
                cursorStepY = mapCityY[cursorCity] - cursorY >> 1;
                if (cursorStepX < 0) {
                    cursorStepX = -20;
                } else {
                    cursorStepX = 20;
                }
                if (cursorStepY < 0) {
                    cursorStepY = -20;
                } else {
                    cursorStepY = 20;
                }
                if (mapMoveKey == 8256) {
                    mapScrollStep = 60;
                } else {
                    mapScrollStep = -60;
                }
            }
        } else {
            advanceRegionTransition();
        }
        if (cheatSequenceComplete) {
            for (int i1 = 0; i1 < 6; i1++) {
                colorOrder[i1] = 4990;
            }
            cheatSequenceStep = 0;
            dirtyFlag = -1;
            dirtyCount = -1;
            int lastCity = 0;
            for (int city = 0; city < 8; city++) {
                if (isLevelUnlocked(city)) {
                    lastCity = city;
                }
            }
            if (++lastCity < 8) {
                for (int level = 0; level < lastCity * 8; level++) {
                    cityPanelWidth = 0;
                    levelIndex = level;
                    levelCleared = true;
                    cityFirstLevel = level - level % 8;
                    cityLevelEnd = cityFirstLevel + 8;
                    levelGrade = 0;
                    completeLevel();
                }
            }
            campaignFinished = false;
            saveRecords(true);
        }
        updateEffects();
    }
    private static void advanceRegionTransition() {
        dirtyFlag = -1;
        dirtyCount = 32;
        if (popStateAfterLoad) {
            dirtyCount = -1;
        }
        int switchRegion = 0;
        if (currentRegion == transitionFromRegion) {
            if (transitionFrame == levelSteps.length - 1) {
                switchRegion = 1;
            } else {
                transitionFrame++;
            }
        } else if (currentRegion != transitionToRegion) {
            switchRegion = 1;
        } else {
            transitionFrame--;
            if (transitionFrame == 0) {
                mapTransitioning = false;
                currentCity = cursorCity;
            }
        }
        if (switchRegion != 0) {
            if (transitionFromRegion < transitionToRegion) {
                currentRegion = (currentRegion + 1) % 2;
                return;
            }
            currentRegion--;
            if (currentRegion < 0) {
                currentRegion = 1;
            }
        }
    }
    private static void updateStoryMapFly() {
        dirtyFlag = -1;
        if (moveX == moveTargetX && moveY == moveTargetY) {
            currentCity = cursorCity;
            setLoadTarget(0);
            setState(21);
        }
        if (Math.abs(moveX - moveTargetX) > Math.abs(moveStepX)) {
            moveX += moveStepX;
        } else {
            moveX = moveTargetX;
        }
        if (Math.abs(moveY - moveTargetY) > Math.abs(moveStepY)) {
            moveY += moveStepY;
            return;
        }
        moveY = moveTargetY;
    }
    private static boolean isLevelUnlocked(int city) {
        if (city * 8 < unlockedLevelCount) {
            return true;
        }
        return false;
    }
    private static void endLevel(boolean showResults) {
        if (completedCity != -1) {
            cursorCity = completedCity;
        }
        if (showResults) {
            setState(23);
            loadingProgress = 0;
            dirtyCount = -1;
            showingResults = true;
        } else {
            continueAfterReward();
        }
        resetKeys(0);
    }
    private static void updateUnlockNotice() {
        dirtyFlag = -1;
        if (stateTickCount == 0) {
            playSound(-2);
        }
        if (keysPressed != 0) {
            resetKeys(0);
            clearEntities();
            endLevel(completedCity != -1);
        }
        updateEffects();
    }
    private static void drawUnlockNotice(Graphics graphics) {
        if (dirtyCount != 0) {
            clearEntities();
            dirtyCount = 0;
            textFont.lineSpacing = 5;
            drawMenuBackground();
            String body = null;
            String title = getString(20);
            int frame = 0;
            if (completedCity != -1) {
                unloadLevelImages();
                body = "\u0001\u0002" + getString(170) + '\u0001' + '\u00ff' + getString(150 + 2 * completedCity);
                loadCityIcons();
                cityIcons.getFrameRect(frameData, 5 + completedCity, 0, 0, 0, 0, 0);
            } else if (unlockedModeItem != -1) {
                body = "\u0001\u0002" + getString(168) + '\u0001' + '\u00ff' + getString(unlockedModeItem);
                switch (unlockedModeItem) {
                    case 8:
                        frame = 0;
                        break;
                    case 9:
                        frame = 1;
                        break;
                    case 10:
                        frame = 2;
                        break;
                    case 11:
                        frame = 3;
                        break;
                    case 12:
                        frame = 4;
                        break;
                    case 13:
                        frame = 5;
                        break;
                    case 14:
                        frame = 6;
                        break;
                    default:
                        break;
                }
                sprites[29].getFrameRect(frameData, frame, 0, 0, 0, 0, 0);
            }
            int textBottom = drawDialogCore(149, 210, textFont, title, textFont, body, 216, 3,
                    completedCity != -1 ? cityIcons : sprites[29], completedCity != -1 ? 14 + completedCity : frame,
                    false, 0, 10, true, -1, -1, false);
            int[] bounds = new int[4];
            if (completedCity == -1) {
                sprites[29].getFrameRect(bounds, frame, 0, 0, 0, 0, 0);
            }
            int offset = 0;
            int frameHeight = bounds[3] - bounds[1] >> 8;
            Animation effect;
            addEntity(effect = new Animation(0, 25, sprites[14], 2, 120, textBottom - (frameHeight >> 1), 8960));
            markActive(effect);
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            graphics.drawImage(offscreenImage, 0, 0, 20);
            int oldStyle = textFont.currentPalette;
            textFont.setPalette(1);
            drawMenuFooter(graphics, textFont, getString(71), 1);
            textFont.setPalette(oldStyle);
        }
        drawEntities(graphics);
    }
    private static void loadCityIcons() {
        System.out.println("Load City ICO #$(*#&$(N");
        openLibrary("/world", false);
        if (cityIcons == null) {
            cityIcons = new Sprite();
            cityIcons.load(getLibData(6, false), 0);
            cityIcons.buildCache(0, 0, -1, -1);
            cityIcons.releasePngData();
        }
        closeLibrary();
    }
    /**
     * mapRegionSprite holds one frame per region, drawn by paintWorldMap for currentRegion.
     */
    private static void loadRegionImages() {
        if (mapRegionSprite == null) {
            openLibrary("/world", false);
            mapRegionSprite = new Sprite();
            mapRegionSprite.load(getLibData(0, false), 0);
            mapRegionSprite.buildCache(0, 0, -1, -1);
            mapRegionSprite.releasePngData();
            closeLibrary();
        }
    }
    private static void setPlayState(int state) {
        playState = state;
    }
    private static void updateGoalTimers() {
        if (levelType == 0) {
            levelCleared = true;
            for (int i1 = 0; i1 < 5; i1++) {
                if (goalItemStates[i1] > 1) {
                    goalItemStates[i1]--;
                }
                if (goalItemStates[i1] == 0) {
                    levelCleared = false;
                }
            }
        }
    }
    private static boolean canOpenInGameMenu() {
        if (gameState != 6) {
            return false;
        }
        if (boardHidden) {
            return false;
        }
        if (playState != 8 && playState != 36 && (playState != 35 || !levelCleared) && playState != 17
                && playState != 21) {
            if (playState != 6 && !levelCleared && !falling) {
                return true;
            }
            return false;
        }
        return false;
    }
    private static boolean openInGameMenu() {
        if (!canOpenInGameMenu()) {
            if (boardHidden) {
                for (int i1 = 0; i1 < 49; i1++) {
                    drawnTiles[i1] = -1;
                }
            }
            return false;
        }
        resetKeys(0);
        // 0x20000 marks a menu entry as disabled
        for (int i1 = 1; i1 <= inGameMenu.length - 3; i1++) {
            int itemId;
            if ((itemId = inGameMenu[i1] & ~0x30000) == 31) {
                if (!restartAllowedModes[levelType]) {
                    inGameMenu[i1] |= 0x20000;
                } else {
                    inGameMenu[i1] &= ~0x20000;
                }
            }
            if (itemId == 32) {
                if (campaignMode) {
                    inGameMenu[i1] |= 0x20000;
                } else {
                    inGameMenu[i1] &= ~0x20000;
                }
            }
        }
        System.out.println("StopSound");
        resetKeys(0);
        stopCurrentSound();
        openMenu(inGameMenu);
        setState(7);
        drawPlayScreen(screenGraphics);
        drawEntities(screenGraphics);
        flushRegion(screenGraphics, 0, 0, 240, 298);
        return true;
    }
    private static void updatePlay() {
        if (activeCount > 0) {
            activeCount--;
        }
        updateEffects();
        updateGoalTimers();
        if (pauseMenuCountdown >= 0) {
            pauseMenuCountdown--;
        }
        if ((keysHeld & 0x10000) == 0 && pauseMenuCountdown != 0 || !openInGameMenu()) {
            if (playState != 6 && !levelCleared && !falling) {
                if (busyIndicatorOn) {
                    busyIndicatorFrame++;
                    if (busyIndicatorFrame >= 2) {
                        busyIndicatorFrame = 0;
                    }
                    sprites[11].paintFrame(screenGraphics, 8 + busyIndicatorFrame, 120, 141, 0, 0, 0);
                } else if (busyIndicatorFrame != 0) {
                    sprites[11].paintFrame(screenGraphics, 8, 120, 141, 0, 0, 0);
                    busyIndicatorFrame = 0;
                }
            }
            if (playState != 2 && playState != 4 || offsetX <= 0) {
                switch (playState) {
                    case 0:
                        updateIdle();
                        if (pressedGameButton != 0 && levelType == 4) {
                            paintButtons(screenGraphics);
                        }
                        break;
                    case 1:
                        updateSelecting();
                        if (pressedGameButton != 0 && levelType == 4) {
                            paintButtons(screenGraphics);
                        }
                        break;
                    case 2:
                        updateGame();
                        break;
                    case 3:
                        updateMatching();
                        break;
                    case 4:
                        updateFalling();
                        break;
                    case 5:
                        updateRefilling();
                        break;
                    case 6:
                        updateLevelCompleteSweep();
                        return;
                    case 7:
                        updateTimeUp();
                        return;
                    case 8:
                        updateLevelEnd();
                        break;
                    case 10:
                        updateFailedSwap();
                        break;
                    case 12:
                        updateIdleShuffle();
                        break;
                    case 13:
                        updateWildcardMatch();
                        break;
                    case 14:
                        updatePowerUp();
                        break;
                    case 15:
                        updateLevelExit();
                        return;
                    case 16:
                        updateResume();
                        return;
                    case 17:
                        updateShuffle();
                        break;
                    case 19:
                        updateBoardEntryAnimation();
                        return;
                    case 21:
                        updateAchievementPopup();
                        return;
                    case 35:
                        updateMemoryGame();
                        break;
                    case 36:
                        updateLevelEnd();
                        break;
                    case 45:
                        updateLevelGoalDialog();
                        break;
                    case 46:
                        updateLevelResults();
                        break;
                    default:
                        break;
                }
                switch (playState) {
                    case 0:
                    case 1:
                    case 35:
                        if (energyLeft == 0 && !levelCleared
                                && (levelType == 0 || levelType == 2 || levelType == 1 || levelType == 3 || levelType == 5
                                        || levelType == 6 || levelType == 8)) {
                            setPlayState(7);
                            if (levelType == 4) {
                                paintButtons(screenGraphics);
                            }
                            playStateTickCount = 0;
                            activeCount = 0;
                            playSound(9);
                            return;
                        }
                    case 2:
                    case 3:
                    case 4:
                        if (!levelCleared) {
                            tickCounter++;
                            if (tickCounter >= 12) {
                                tickCounter = 0;
                                elapsedSeconds++;
                                totalPlaySeconds++;
                                if (!isFreeMode) {
                                    energyLeft--;
                                    if (energyLeft < 0) {
                                        energyLeft = 0;
                                    }
                                }
                            }
                            if (isFreeMode) {
                                panelIndex++;
                                if (panelIndex >= fastTickInterval) {
                                    panelIndex = 0;
                                    fastTickInterval = 12 - (elapsedSeconds - lastScore) / 60;
                                    if (fastTickInterval < 1) {
                                        fastTickInterval = 1;
                                    }
                                    energyLeft--;
                                    if (energyLeft < 0) {
                                        energyLeft = 0;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            return;
        }
    }
    private static void moveCursor(int keys) {
        // wraps around the 7-column board and skips cells of kind 26
        if ((keys & 0x1010) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                cursorCol--;
                if (cursorCol < 0) {
                    setBoardCursor(boardColumns - 1, cursorRow);
                }
                cell = cursorCol + cursorRow * 7;
            } while (cellItems[cell] == 26);
            return;
        }
        if ((keys & 0x2040) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                cursorCol++;
                if (cursorCol >= boardColumns) {
                    setBoardCursor(0, cursorRow);
                }
                cell = cursorCol + cursorRow * 7;
            } while (cellItems[cell] == 26);
            return;
        }
        if ((keys & 0x404) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                cursorRow--;
                if (cursorRow < 0) {
                    setBoardCursor(cursorCol, boardRows - 1);
                }
                cell = cursorCol + cursorRow * 7;
            } while (cellItems[cell] == 26);
            return;
        }
        if ((keys & 0x900) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                cursorRow++;
                if (cursorRow >= boardRows) {
                    setBoardCursor(cursorCol, 0);
                }
                cell = cursorCol + cursorRow * 7;
            } while (cellItems[cell] == 26);
        }
    }
    private static boolean processKeyHistory() {
        // keyHistory is a ring buffer of 32 entries
        for (int i1 = 0; i1 < keyQueueCount; i1++) {
            keyRepeatDelay = 12;
            repeatKey = keyHistory[keyHistoryPos - keyQueueCount + i1 + 32 & 0x1f];
            moveCursor(repeatKey);
        }
        if (repeatKey != 0) {
            if ((keysHeld & repeatKey) == 0) {
                repeatKey = 0;
            } else {
                keyRepeatDelay--;
                if (keyRepeatDelay == 0) {
                    keyRepeatDelay = 2;
                    moveCursor(repeatKey);
                }
            }
        }
        keyHistoryPos = 0;
        keyQueueCount = 0;
        return false;
    }
    private static void updateLevelExit() {
        playStateTickCount++;
        if (playStateTickCount == 10) {
            leaveLevel();
            setState(4);
            openMenu(mainMenuItems);
        }
    }
    /**
     * Ends the running game: play state 15 leaves it for the main menu after 10 ticks.
     */
    private static void stopGameplay() {
        playStateTickCount = 0;
        setPlayState(15);
    }
    /**
     * Play states 8 and 36 wait for a key, then leave the game like stopGameplay.
     */
    private static void updateLevelEnd() {
        if (keysPressed != 0) {
            stopGameplay();
        }
    }
    private static void updateResume() {
        playStateTickCount++;
        if (playStateTickCount == 10) {
            playState = savedPlayState;
            markAllTilesForRedraw();
        }
    }
    private static void markAllTilesForRedraw() {
        dirtyFlag = -1;
        dirtyCount = -1;
        for (int cell = 0; cell < 49; cell++) {
            aTileState[cell] = 2;
        }
    }
    private static void updateShuffle() {
        playStateTickCount++;
        if (playStateTickCount == 1) {
            // tiles fly in from a random screen edge
            for (int i1 = 0; i1 < 49; i1++) {
                switch (randomBelow(4)) {
                    case 0:
                        tileOffsetY[i1] = -boardOriginX - 32;
                        tileTargetY[i1] += 32 - randomBelow(64);
                        break;
                    case 1:
                        tileOffsetY[i1] = 272;
                        tileTargetY[i1] += 32 - randomBelow(64);
                        break;
                    case 2:
                        tileTargetY[i1] = -boardOriginY - 32;
                        tileOffsetY[i1] += 32 - randomBelow(64);
                        break;
                    case 3:
                        tileTargetY[i1] = 330;
                        tileOffsetY[i1] += 32 - randomBelow(64);
                        break;
                    default:
                        break;
                }
            }
        }
        if (playStateTickCount == 10) {
            int[] savedX = new int[49];
            int[] savedY = new int[49];
            for (int i1 = 0; i1 < 49; i1++) {
                savedX[i1] = aTileState[i1];
                savedY[i1] = tileOffsetX[i1];
            }
            int[] savedTiles = new int[49];
            System.arraycopy(tileTypes, 0, savedTiles, 0, 49);
            int valid;
            // reshuffle until no special tile forms a match
            do {
                valid = 1;
                generateBoard();
                playState = 17;
                playStateTickCount = 10;
                int row = 0;
                int rowStart = 0;
                while (row < boardRows) {
                    int column = 0;
                    int cell = rowStart;
                    while (column < boardColumns) {
                        if (savedTiles[cell] >= 6) {
                            tileTypes[cell] = savedTiles[cell];
                            if (hasThreeInLine(column, row)) {
                                valid = 0;
                            }
                        }
                        column++;
                        cell++;
                    }
                    row++;
                    rowStart += 7;
                }
            } while (valid == 0);
            drawBoardTiles();
            for (int i2 = 0; i2 < 49; i2++) {
                aTileState[i2] = savedX[i2];
                tileOffsetX[i2] = savedY[i2];
            }
        }
        if (playStateTickCount == 20) {
            secondSelected = 0;
            playStateTickCount = 0;
            playState = 0;
        }
        settleTowardsTargets(2);
    }
    private static void updateFailedSwap() {
        // Tick 0 draws the two tiles at each other's grid places, and tick 5 sends each back to
        // its own. tileTypes is never changed here, so the board stays as it was. After tick 10
        // the state returns to 0.
        if (playStateTickCount == 0) {
            tileTargetX[firstSelected] = aColumnX[secondSelected % 7 ];
            tileTargetY[firstSelected] = rowY[secondSelected / 7 ];
            tileTargetX[secondSelected] = aColumnX[firstSelected % 7 ];
            tileTargetY[secondSelected] = rowY[firstSelected / 7 ];
            playSound(5);
        }

        if (playStateTickCount == 5)
        {
            tileTargetX[secondSelected] = aColumnX[secondSelected % 7 ];
            tileTargetY[secondSelected] = rowY[secondSelected / 7 ];
            tileTargetX[firstSelected] = aColumnX[firstSelected % 7 ];
            tileTargetY[firstSelected] = rowY[firstSelected / 7 ];
        }

        if (playStateTickCount > 10)
        {
            dirtyFlag = 0;
            dirtyCount = 0;
            playState = 0;
            playStateTickCount = 0;
        }

        settleTowardsTargets(2);
        playStateTickCount++;
    }
    private static void updatePowerUp() {
        // Tick 0 shows the two tiles exchanged, tick 5 recolours the pair, and tick 15 snaps both
        // into place, recolours the board and hands over to state 4.
        if (playStateTickCount == 0) {
            tileTargetX[firstSelected] = aColumnX[secondSelected % 7 ];
            tileTargetY[firstSelected] = rowY[secondSelected / 7 ];
            tileTargetX[secondSelected] = aColumnX[firstSelected % 7 ];
            tileTargetY[secondSelected] = rowY[firstSelected / 7 ];
            playSound(7);
        }

        if (playStateTickCount == 5) {
            // Whichever of the two tiles carries the 0x80 flag supplies recolorTargetColor (its colour
            // without the flag), and the other supplies recolorSourceColor. The flagged cell is
            // rewritten as plain recolorTargetColor. Example: 0x83 picked onto colour 1 gives
            // recolorSourceColor 1 and recolorTargetColor 3.
            if ((selectedValue & 0x80) != 0)
            {
                recolorSourceColor = tileTypes[secondSelected] & 0xff;
                recolorTargetColor = (selectedValue & 0xff) - 0x80;
                tileTypes[firstSelected] = recolorTargetColor;
            }
            else
            {
                recolorSourceColor = selectedValue & 0xff;
                recolorTargetColor = (tileTypes[secondSelected] & 0xff) - 0x80;
                tileTypes[secondSelected] = recolorTargetColor;
            }
        }

        if (playStateTickCount == 15) {
            tileTargetX[firstSelected] = aColumnX[firstSelected % 7 ];
            tileOffsetX[firstSelected] = tileTargetX[firstSelected];
            tileTargetY[firstSelected] = rowY[firstSelected / 7 ];
            tileOffsetY[firstSelected] = tileTargetY[firstSelected];
            tileTargetX[secondSelected] = aColumnX[secondSelected % 7 ];
            tileOffsetX[secondSelected] = tileTargetX[secondSelected];
            tileTargetY[secondSelected] = rowY[secondSelected / 7 ];
            tileOffsetY[secondSelected] = tileTargetY[secondSelected];

            // Every tile of colour recolorSourceColor becomes recolorTargetColor and keeps the bits above its
            // low byte. colorUsage moves one count per tile, so the per-colour totals stay in step
            // with the board.
            int i = 0;
            while (i < 49) {
                if ((tileTypes[i] & 0xff) == recolorSourceColor) {
                    tileTypes[i] = recolorTargetColor + (tileTypes[i] & 0xffffff00);
                    colorUsage[recolorSourceColor]--;
                    colorUsage[recolorTargetColor]++;
                }
                i++;
            }

            // Same entry into state 4 as a matched swap, with the chain step reset to 0.
            cascadeStep = 0;
            playStateTickCount = 1;
            playState = 4;
        }

        settleTowardsTargets(2);
        playStateTickCount++;
    }
    private static void beginTileSelection(int cell) {
        addEntity(new Animation( 1, new int[]{1}, sprites[14], boardOriginX + tileTargetX[cell] + 10, boardOriginY + tileTargetY[cell] + 10));
        playStateTickCount = 0;
        playState = 1;
    }
    private static void updateIdle() {
        // firstSelected is cleared every frame and set only when a tile is picked below.
        firstSelected = -1;
        if (isWon) {
            isWon = false;
            saveSnapshot();
            paintButtons(screenGraphics);
            int i = 0;
            boolean allCleared = true;
            // The level counts as cleared once every cell is 25 or 26; the first other value ends
            // the scan.
            while (i < 49) {
                int tile = tileTypes[i];
                if (tile == 25 || tile == 26) {
                    i++;
                    continue;
                }

                allCleared = false;
                break;
            }

            if (allCleared) {
                goalReached = true;
                clipRedraw( 3, 281, 14, 13);
                puzzleModeLevelsDone[puzzleModeLevel] = 1;
                tickCounter = 1000;
                barTarget = 1000;
            }
        }

        if (goalReached) {
            playStateTickCount = 0;
            activeCount = 0;
            setPlayState( 6);
            clipRedraw( 3, 281, 14, 13);
            if (levelType == 4) {
                paintButtons(screenGraphics);
            }
            return;
        }
        else {
            boolean holdPressed = (keysHeld & 0x80000) != 0;
            // Pressing or releasing the 0x80000 key resets drawnTiles. While it is held, input
            // is ignored and drag and effects are cleared every frame.
            if (boardHidden != holdPressed) {
                boardHidden = holdPressed;

                for (int i = 0; i < 49; i++) {
                    drawnTiles[i] = -1;
                }
            }

            if (boardHidden) {
                dirtyFlag = 0;
                dirtyCount = 0;
                clearEntities();
                return;
            }
            else {
                // Tips queued by addUnlockFlag show one at a time once play is back at rest.
                if (pendingAchievementCount > 0 && !isScreenOpen()) {
                    showNextAchievement();
                }
                if (processKeyHistory() ) {
                    return;
                }

                if ((keysPressed & 0x4020) != 0 && tutorialStep ==0)
                {
                    int cell = cursorCol + cursorRow * 7;

                    chainCount = 0;
                    selectedValue = tileTypes[cell];
                    firstSelected = cell;

                    drawnTiles[cell] = -1;

                    if (selectedValue == 21)
                    {
                        // Tile 21 takes the palette colour showing now, which steps every 4
                        // frames. Example: globalTickCount = 9 picks index 2 modulo gemColorCount.
                        wildcardColor = colorPalette[(globalTickCount - 1) / 4 % gemColorCount ];

                        tileTypes[cell] = wildcardColor;
                        for (int i = 0; i < 49; i++) {
                            cellBonus[i] = 0;
                        }
                        cellBonus[cell] = 127;
                        actionCount++;
                        setPlayState( 13);
                        wildcardUseCount++;
                        playStateTickCount = 0;
                        clearEntities();
                        playSound( 16);
                        return;
                    }

                    // Cells 25 and 26 are picked silently, and 25 is never movable whatever
                    // isMovable returns.
                    if (selectedValue != 26  && selectedValue != 25) {
                        playSound( -2);
                    }

                    boolean movable = isMovable(selectedValue);
                    movable &= selectedValue != 25;

                    if (movable) {
                        beginTileSelection(cell);
                        return;
                    }
                }
                // movesCounted is cleared when a chain ends, so possible moves are counted again
                // before possibleMoves is read.
                if (!movesCounted) {
                    findPossibleMoves();
                }
                // With no moves left, every level type except 4 ends on the mode-17 screen.
                if (levelType != 4 && movesCounted && possibleMoves == 0 && !goalReached) {
                    setPlayState( 17);

                    playStateTickCount = 0;

                    openScreenFixed(3);
                    setMessageText(getString( 67));
                    setSubtitle(getString( 78));
                    measureContent();
                    setAutoPage(28);
                    startTransition( 5, 5);

                    return;
                }
                else
                {
                    playStateTickCount++;
                    // A hint is offered after more than 150 ticks, only while moves remain and
                    // the hints option (helpLevel) is on; the counter restarts either way.
                    if (playStateTickCount > 150)
                    {
                        playStateTickCount = 0;
                        if (levelType != 4 && movesCounted && possibleMoves > 0 && helpLevel != 0)
                        {
                            int firstCell = randomBelow(49);

                            int j;
                            // Starting at a random cell and a random direction, each of the 49
                            // cells and 4 directions is tried once, and the first set bit of
                            // hintFlags becomes the hint.
                            for (int i = 0; i < 49; i++) {
                                j = firstCell + i;
                                int startPoint = j % 49;
                                j = randomBelow(4);
                                for (int k = 0; k < 4; k++) {

                                    int dir = j + k;
                                    dir %= 4;
                                    // Bit 0 pairs the cell with its left neighbour, bit 1 with its
                                    // right, bit 2 with the cell above and bit 3 with the one
                                    // below; swapFrom is always the lower index. Example: cell 10
                                    // with bit 3 gives 10 and 17. isVertical stays true for bits 0
                                    // and 1 and is set false for bits 2 and 3.
                                    if ((hintFlags[startPoint] & 1 << dir) != 0) {
                                        activeCount = 16;
                                        isVertical = true;

                                        switch(dir + 1)
                                        {
                                            case 4:
                                                swapFrom = startPoint;
                                                swapTo = startPoint + 7;
                                                isVertical = false;
                                                break;

                                            case 3:
                                                swapFrom = startPoint - 7;
                                                swapTo = startPoint;
                                                isVertical = false;
                                                break;
                                            case 1:
                                                swapFrom = startPoint - 1;
                                                swapTo = startPoint;
                                                break;
                                            case 2:
                                                swapFrom = startPoint;
                                                swapTo = startPoint + 1;
                                                break;
                                        }

                                        // Setting both loop counters to their limits ends the
                                        // search after this pair.
                                        i = 49;
                                        k = 4;

                                        int cursorCell = cursorCol + cursorRow * 7;
                                        // A hint that touches the cursor cell is dropped and makes
                                        // no sound.
                                        if (swapFrom == cursorCell || swapTo == cursorCell) {
                                            activeCount = 0;
                                        } else {
                                            playSound(2);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    settleTowardsTargets(2);

                    if (cheatSequenceComplete && cheatCode == 0)
                    {
                        cheatSequenceStep = 0;

                        if (levelType == 4)
                        {
                            goalReached = true;

                            puzzleModeLevelsDone[puzzleModeLevel] = 1;

                            tickCounter = 1000;
                            barTarget = 1000;

                            for (int i = 0; i < 5; i++) {
                                goalItemStates[i] = 1;
                            }
                        }
                        else if (levelType == 6)
                        {
                            setPlayState( 2);

                            playStateTickCount = 0;
                            goalReached = true;
                        }
                        else if (levelType == 8)
                        {
                            // levelType 8 advances through campaignTargetScores; on its last entry
                            // nothing happens.
                            if (levelIndex < campaignTargetScores.length - 1)
                            {
                                goalReached = true;
                                bonusLevel = campaignTargetScores[levelIndex + 1];
                                playStateTickCount = 0;
                                activeCount = 0;
                                setPlayState( 6);
                                clipRedraw( 3, 281, 14, 13);
                            }
                        }
                        else {
                            // Of the remaining types, only 7 finishes without setting goalReached.
                            if (levelType != 7) {
                                goalReached = true;
                            }
                            switch (levelType) {
                                case 0:
                                    collectModeLevelsDone[collectModeLevel] = 1;
                                    levelCleared = true;
                                    for (int i = 0; i < 5; i++) {
                                        goalItemStates[i] = 1;
                                    }
                                    break;
                                case 1:
                                    scoreModeLevelsDone[scoreModeLevel] = 1;
                                    break;
                                case 2:
                                    cellClearModeLevelsDone[cellClearModeLevel] = 1;
                                    break;
                                case 3:
                                    colorModeLevelsDone[colorModeLevel] = 1;
                                default:
                                    break;
                            }
                        }
                    }
                    else
                    {
                        if (cheatSequenceComplete && cheatCode == 1) {
                            cheatSequenceStep = 0;
                        } else if (cheatSequenceComplete && cheatCode == 2) {
                            cheatSequenceStep = 0;
                        } else if (cheatSequenceComplete && cheatCode == 3) {
                            cheatSequenceStep = 0;
                        }
                    }
                }
            }
        }

        // Only paths that fall through reach undoMove; the early returns skip it.
        undoMove();
    }
    // Move input handling
    private static void updateSelecting() {
        dirtyFlag = 0;
        dirtyCount = 0;
        if (!movesCounted) {
            findPossibleMoves();
        }
        settleTowardsTargets(2);

        // Pressing select again drops the pick: the tile goes back to its grid place and input
        // returns to state 0.
        if ((keysPressed & 0x4020) != 0) {
            int index = cursorCol + cursorRow * 7;
            tileTargetX[index] = aColumnX[cursorCol];
            tileTargetY[index] = rowY[cursorRow];
            playStateTickCount = 0;
            playState = 0;
            return;
        }

        playStateTickCount++;
        // The pick marker is spawned again every 20 ticks.
        if (playStateTickCount == 20) {
            playStateTickCount = 0;
            int index = cursorCol + cursorRow * 7;
            addEntity(new Animation( 1, new int[]{1}, sprites[14], boardOriginX + tileTargetX[index] + 10, boardOriginY + tileTargetY[index] + 10));
        }

        moveDirection = 0;

        // Each direction needs its key and room inside boardColumns by boardRows, so a move never
        // leaves the grid.
        if ((keysPressed & 0x1010) != 0 && cursorCol > 0) {
            moveDirection = 1;
        } else if ((keysPressed & 0x2040) != 0 && cursorCol < boardColumns - 1) {
            moveDirection = 2;
        } else if ((keysPressed & 0x404) != 0 && cursorRow > 0) {
            moveDirection = 3;
        } else if ((keysPressed & 0x900) != 0 && cursorRow < boardRows - 1) {
            moveDirection = 4;
        }

        if (moveDirection == 0) {
            undoMove();
            return;
        }

        isSolved = true;
        int cell = cursorCol + cursorRow * 7;
        tileTargetX[cell] = aColumnX[cursorCol];
        tileTargetY[cell] = rowY[cursorRow];
        secondSelected = firstSelected;

        switch (moveDirection) {
            case 1:
                if (cursorCol > 0) {
                    secondSelected--;
                }
                break;
            case 2:
                if (cursorCol < boardColumns - 1) {
                    secondSelected++;
                }
                break;
            case 3:
                if (cursorRow > 0) {
                    secondSelected -= 7;
                }
                break;
            case 4:
                if (cursorRow < boardRows - 1) {
                    secondSelected += 7;
                }
                break;
            default:
                break;
        }

        // A target of 26 ignores the move without changing state.
        if (tileTypes[secondSelected] == 26) {
            return;
        }

        boolean blocked = false;
        // A tile with the 0x80 flag may only trade places with a plain tile (value below 6) of its
        // own colour, and the check runs both ways. Example: 0x82 beside 2 is allowed, while 0x82
        // beside 4 is blocked.
        if ((selectedValue & 0x80) != 0 && tileTypes[secondSelected] < 6 && tileTypes[secondSelected] != selectedValue - 0x80) {
            blocked = true;
        }
        if ((tileTypes[secondSelected] & 0x80) != 0 && selectedValue < 6 && selectedValue != tileTypes[secondSelected] - 0x80) {
            blocked = true;
        }

        // A refused pair goes to state 14 and counts as an action; in levelType 4 it also sets
        // isWon.
        if (blocked) {
            playStateTickCount = 0;
            playState = 14;
            recolorSourceColor = -1;
            recolorTargetColor = -1;
            refusedSwapCount++;
            actionCount++;

            if (levelType == 4) {
                isWon = true;
            }

            clearEntities();
            isFreeMode = true;
        } else {
            // The trial move with apply=false runs against this copy. The board is copied back
            // afterwards whether or not a match was found, so only the real move with apply=true
            // changes tiles.
            for (int i = 0; i < 49; i++) {
                tileTypesBackup[i] = tileTypes[i];
            }

            boolean matched = false;

            if (tryMoveTile(moveDirection, cursorCol, cursorRow, false)) {
                matched = isMatchStart(cursorCol, cursorRow);
                if (!matched) {
                    int col = cursorCol;
                    int row = cursorRow;

                    switch (moveDirection) {
                        case 1:
                            col = cursorCol - 1;
                            break;
                        case 2:
                            col = cursorCol + 1;
                            break;
                        case 3:
                            row = cursorRow - 1;
                            break;
                        case 4:
                            row = cursorRow + 1;
                        default:
                            break;
                    }

                    // A swap counts if either end forms a match: first the origin cell, then the
                    // cell the tile moved into.
                    matched = isMatchStart(col, row);
                }
            }

            for (int i = 0; i < 49; i++) {
                tileTypes[i] = tileTypesBackup[i];
            }

            if (matched) {
                if (levelType == 4) {
                    isWon = true;
                }

                tileOffsetX[cell] = tileTargetX[cell];
                tileOffsetY[cell] = tileTargetY[cell];
                tryMoveTile(moveDirection, cursorCol, cursorRow, true);

                cascadeStep = 0;
                playStateTickCount = 1;
                playState = 4;
                actionCount++;

                clearEntities();
                isFreeMode = false;
            } else {
                playStateTickCount = 0;
                // Without a match the state moves to 10 with its ticks reset.
                playState = 10;
            }
        }

        undoMove();
    }
    // Marks every tile of the picked colour and starts the match sequence
    private static void updateWildcardMatch() {
        processKeyHistory();
        clearStep = 7;
        int row = 0;
        int rowStart = 0;

        while (row < boardRows) {
            int col = 0;
            int cell = rowStart;

            while (col < boardColumns) {
                // Cells whose colour equals wildcardColor are charged and given full bonus. Only
                // cells inside boardColumns by boardRows are touched; the rest keep their old values.
                int colour = tileTypes[cell] & 0xff;
                if (colour != wildcardColor) {
                    cellMatchMarks[cell] = 0;
                } else {
                    cellMatchMarks[cell] = 1;
                    cellBonus[cell] = 127;
                }
                col++;
                cell++;
            }

            row++;
            rowStart += 7;
        }

        addEntity(new Animation( 1, 10, sprites[14], 2, boardOriginX + tileOffsetX[firstSelected] + 16, boardOriginY + tileOffsetY[firstSelected] + 16, -1));

        // The chain starts at step 1, and each further match in updateMatching raises it.
        cascadeStep = 1;
        comboTotal = 0;
        matchedCellsTotal = 0;
        comboIndex = 0;
        isFreeMode = false;

        setPlayState( 2);
        blinkTicks = 0;
        playStateTickCount = 0;
    }
    // Counts matches and either continues the chain or returns to input
    private static void updateMatching() {
        settleTowardsTargets(2);
        processKeyHistory();

        countMatches();
        // A chain continues only when at least 3 cells match. The new marks replace cellMatchMarks,
        // and the deepest step so far is kept in both levelBestChainStep and bestChainStep.
        if (matchedCellsTotal >= 3) {
            for (int i = 0; i < 49; i++) {
                cellMatchMarks[i] = comboMarks[i];
            }

            if (levelBestChainStep < cascadeStep) {
                levelBestChainStep = cascadeStep;
            }
            if (bestChainStep < cascadeStep) {
                bestChainStep = cascadeStep;
            }

            cascadeStep++;
            playStateTickCount = 0;
            blinkTicks = 0;
            playState = 2;
            updateGame();
        } else {
            // Clearing movesCounted makes the next input frame recount possible moves.
            movesCounted = false;
            playStateTickCount = 0;
            playState = 0;
        }
    }
    // Animate falling tiles
    private static void updateFalling() {
        processKeyHistory();

        playStateTickCount++;
        // The columns drop once, at tick 1.
        if (playStateTickCount == 1) {
            dropAllColumns();
            playSound(-2);
        }

        // The step limit grows with chain depth: cascadeStep 3 allows 22. Once stepTowardsTargets
        // returns false, the state moves to 3.
        int limit = 16 + cascadeStep * 2;
        if (stepTowardsTargets(limit)) {
            return;
        }
        playState = 3;
    }
    // Push all tiles away from a point, weaker with distance
    private static void pushTilesAwayFrom(int x, int y, int power) {
        for (int i = 0; i < 49; i++) {
            int dx = tileOffsetX[i] - x;
            int dy = tileOffsetY[i] - y;
            // The shift is power over distance, truncated. Example: power 3200 on a tile 32 pixels
            // to the right moves it by 3200*32/1024 = 100. A tile exactly on the point is skipped,
            // which avoids dividing by zero. Shifts add to tileTargetX and tileTargetY rather than replacing
            // them.
            int dsquared = dx * dx + dy * dy;
            if (dsquared != 0) {
                tileTargetX[i] += power * dx / dsquared;
                tileTargetY[i] += power * dy / dsquared;
            }
        }
    }
    // Wait until tiles have settled into place
    private static void updateRefilling() {
        if (!settleTowardsTargets(2)) {
            layoutTiles(-1);
            // After settling, the grid is restored and play resumes in the state saved in
            // savedPlayState.
            playStateTickCount = 0;
            playState = savedPlayState;
        }
    }
    // Idle shuffle layouts
    private static void updateIdleShuffle() {
        // Any key other than the 0x40000 bit ends the idle shuffle and puts the tiles back on the
        // grid.
        if ((keysHeld & ~0x40000) != 0) {
            layoutTiles(-1);
            playStateTickCount = 0;
            playState = 0;
            return;
        }

        if (!settleTowardsTargets(2)) {
            idleIndex++;
            // Only even patterns and 23 have a layout of their own, so other odd indices fall back
            // to the plain grid. The cycle therefore alternates between a pattern and the grid,
            // wrapping after 25.
            if (idleIndex >= 26) {
                idleIndex = 0;
            }
            layoutTiles(idleIndex);
        }
    }
    // Sets tile positions for a layout pattern; unlisted patterns give the plain grid
    private static void layoutTiles(int pattern) {
        // Positions are relative to the board origin with 32-pixel cells; 96 is the centre cell (3
        // * 32) of the 7 by 7 grid.
        switch (pattern) {
            case 0:
                for (int i = 0; i < 49; i++) {
                    // Scatter over 864 pixels, starting 320 before the board origin.
                    tileTargetX[i] = randomBelow(864) - 320;
                    tileTargetY[i] = randomBelow(864) - 320;
                }
                break;
            case 2:
                for (int i = 0; i < 49; i++) {
                    // A single diagonal through the centre: i = 24 lands on (96, 96), and each
                    // step moves 32 both ways.
                    tileTargetX[i] = (i - 24) * 32 + 96;
                    tileTargetY[i] = (i - 24) * 32 + 96;
                }
                break;
            case 4:
                for (int i = 0; i < 49; i++) {
                    tileTargetX[i] = 96;
                    tileTargetY[i] = 96;
                }
                break;
            case 6:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        // The grid turned 45 degrees into a diamond: (0,0) maps to (96, 96) and
                        // (6,0) to (192, 0).
                        tileTargetX[i] = (32 * (x - y + 7 - 1)) / 2;
                        tileTargetY[i] = (32 * (y - x + 7 - 1)) / 2;
                    }
                }
                break;
            case 8:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = (32 * (x + y)) / 2;
                        tileTargetY[i] = (32 * (x + y)) / 2;
                    }
                }
                break;
            case 10:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        // The grid at double spacing around the centre cell: column 0 lands at
                        // -96, column 3 at 96 and column 6 at 288.
                        tileTargetX[i] = (32 * x) * 2 - 96;
                        tileTargetY[i] = (32 * y) * 2 - 96;
                    }
                }
                break;
            case 12:
                for (int i = 0; i < 49; i++) {
                    tileTargetX[i] = randomBelow(192);
                    tileTargetY[i] = randomBelow(192);
                }
                break;
            case 14:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 32 * (x);
                        tileTargetY[i] = 96;
                    }
                }
                break;
            case 16:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 96;
                        tileTargetY[i] = 32 * (y);
                    }
                }
                break;
            case 18:
                // The grid shifted 240 pixels right; the next case shifts it left.
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 32 * (x) + 240;
                        tileTargetY[i] = 32 * (y);
                    }
                }
                break;
            case 20:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 32 * (x) - 240;
                        tileTargetY[i] = 32 * (y);
                    }
                }
                break;
            // Cases 22, 23 and 24 turn the grid by a quarter, a half and three quarters.
            case 22:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 32 * (6 - y);
                        tileTargetY[i] = 32 * x;
                    }
                }
                break;
            case 23:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 32 * (6 - x);
                        tileTargetY[i] = 32 * (6 - y);
                    }
                }
                break;
            case 24:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 32 * y;
                        tileTargetY[i] = 32 * (6 - x);
                    }
                }
                break;
            default:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        tileTargetX[i] = 32 * x;
                        tileTargetY[i] = 32 * y;
                    }
                }
                break;
        }
    }
    // Draw tiles on the board
    private static void drawBoardTiles() {
        int y = boardOriginY;
        for (int row = 0; row < boardRows; row++) {
            int x = boardOriginX;
            for (int col = 0; col < boardColumns; col++) {
                int id = col + row * 7;

                // A tile of 26 shows a cellItems overlay frame from 0 to 4 on its base, or the
                // plain background for any other value. In playState 35, tiles flagged 0x8000 are
                // left undrawn.
                if (tileTypes[id] == 26) {
                    if (cellItems[id] >= 0 && cellItems[id] < 5) {
                        drawTileBase(screenGraphics, id, x, y);
                        sprites[34].paintFrame(screenGraphics, cellItems[id], x + 16, y + 16, 0, 0, 0);
                    }
                    if (cellItems[id] < 0 || cellItems[id] >= 5) {
                        levelSprites[0].paintFrame(screenGraphics, 1, x, y, 0, 0, 0);
                    }
                } else if (playState != 35 || (tileTypes[id] & 0x8000) == 0) {
                    drawTileBase(screenGraphics, id, x, y);
                }
                x += 32;
            }
            y += 32;
        }
    }
    // Draw board with background
    private static void drawBoard() {
        // Centres the board on (120, 152). A 7-wide board spans 224 pixels, so boardOriginX is 8.
        boardOriginX = 120 - boardColumns * 32 / 2;
        boardOriginY = 152 - boardRows * 32 / 2;
        drawMenuBackground();

        if (levelType == 5) {
            if (pictureSprite != null) {
                int boardWidth = boardColumns * 32;
                int boardHeight = boardRows * 32;
                pictureSprite.paintFrame(screenGraphics, 0, 120 - (boardWidth / 2), 152 - (boardHeight / 2), 0, 0, 0);
                screenGraphics.setColor(0x9e4170);
                screenGraphics.drawRect(boardOriginX - 1, boardOriginY - 1, boardWidth + 1, boardHeight + 1);
                screenGraphics.drawRect(boardOriginX - 2, boardOriginY - 2, boardWidth + 3, boardHeight + 3);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(boardOriginX - 3, boardOriginY - 3, boardWidth + 5, boardHeight + 5);
            }

            int y = boardOriginY;
            int frame = 0;

            for (int row = 0; row < boardRows; row++) {
                int x = boardOriginX;
                for (int col = 0; col < boardColumns; col++) {
                    // In levelType 5, cells flagged 0x8000 leave the picture showing, while other
                    // cells cover it with frame 0. Frame 9 is drawn only when no picture is
                    // loaded.
                    if ((tileTypes[col + row * 7] & 0x8000) != 0) {
                        frame = 9;
                    } else {
                        frame = 0;
                    }
                    if (pictureSprite == null || frame != 9) {
                        sprites[35].paintFrame(screenGraphics, frame, x, y, 0, 0, 0);
                    }
                    x += 32;
                }
                y += 32;
            }
        } else {
            drawBoardTiles();
        }
    }
  // Redraws the tiles whose state changed since the last frame
  private static void DrawLevel(Graphics paramGraphics)
  {
    // Tile state 1 means the piece is painted; state 2 means only the base is painted and the
    // piece still has to go on top.
    int row = 0;
    int rowStart = 0;
    while (row < boardRows)
    {
      int col = 0;
      int idx = rowStart;
      while (col < boardColumns)
      {
        // A cell counts as settled when its sliding position equals its grid slot and drawnTiles
        // matches its type. A settled cell in state 2 gets its piece; an unsettled cell in state 1
        // gets its base back and drops to state 2.
        if (tileOffsetX[idx] == aColumnX[col] && tileOffsetY[idx] == rowY[row] && drawnTiles[idx] == tileTypes[idx])
        {
          if (aTileState[idx] == 2)
          {
            int x = boardOriginX + aColumnX[col] + 16;
            int y = boardOriginY + rowY[row] + 16;
            if (tileTypes[idx] == 26 && cellItems[idx] >= 0 && cellItems[idx] < 5)
            {
              // Bonus frames always go to screenGraphics, even when another Graphics is passed in.
              sprites[34].paintFrame(screenGraphics, cellItems[idx], x, y, 0, 0, 0);
            }
            // The moving tile and tiles flagged 0x1000 stay in state 2, so PutAllObjectsToBuff
            // repaints them every frame.
            if (idx != selectedValue && (tileTypes[idx] & 0x1000) == 0)
            {
              drawTile(paramGraphics, tileTypes[idx], x, y, false);
              aTileState[idx] = 1;
            }
          }
        }
        else if (aTileState[idx] == 1 && tileTypes[idx] != 26)
        {
          // Type 26 cells never get their base redrawn here.
          drawTileBase(paramGraphics, idx, boardOriginX + aColumnX[col], boardOriginY + rowY[row]);
          aTileState[idx] = 2;
        }
        col++;
        idx++;
      }
      row++;
      rowStart += 7;
    }
  }
  private static void PaintFullScreen(Graphics paramGraphics)
  {
    // The order matters: the board goes into the buffer, the buffer onto the screen, then pieces
    // and objects on top, or the blit would cover them.
    DrawLevel(screenGraphics);
    paramGraphics.drawImage(offscreenImage, 0, 0, 0);
    PutAllObjectsToBuff(paramGraphics);
    showBoardCursor = true;
    drawEntities(paramGraphics);
    dirtyCount = 0;
  }
  private static void drawPlayScreen(Graphics paramGraphics)
  {
    // A forced repaint rebuilds the level, clears the selection and sets every cached goal icon
    // frame to -1, so PaintGoalIcons draws all five again.
    if (dirtyCount != 0)
    {
      drawBoard();
      currentSound = -1;
      for (int i = 0; i < 5; i++)
      {
        popupY[i] = 0;
        goalIconFrames[i] = -1;
      }
    }
    if (dirtyCount != 0)
    {
      // lastDrawnScore -1 makes PaintUI redraw its score and level texts over the repainted level.
      lastDrawnScore = -1;
      drawnMatchedCount = -1;
    }
    switch (playState)
    {
      case 8:
        drawStatus(paramGraphics);
        return;
      case 17:
        PaintFullScreen(paramGraphics);
        return;
      case 21:
        drawAchievementPopup(paramGraphics);
        return;
      case 35:
        paintMemoryGame(paramGraphics);
        return;
      case 36:
        PaintGameOver(paramGraphics);
        return;
      case 45:
        paintLevelGoalDialog(paramGraphics);
        return;
      case 46:
        paintLevelResults(paramGraphics);
        return;
      default:
        DrawLevel(screenGraphics);
        PaintUI();
        dirtyCount = 0;
        paramGraphics.drawImage(offscreenImage, 0, 0, 0);
        // State 7 shows the buffer without the pieces on top.
        if (playState != 7)
        {
          PutAllObjectsToBuff(paramGraphics);
        }
        switch (playState)
        {
          // Only these states set showBoardCursor before drawEntities.
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 14:
            showBoardCursor = true;
            break;
          default:
            showBoardCursor = false;
            break;
        }
        UpdateSparkles(paramGraphics);
        spawnMarkerHint(paramGraphics);
        drawEntities(paramGraphics);
        drawButtonAnimations(paramGraphics);
        PaintBarEffect(paramGraphics);
        return;
    }
  }
  private static void PaintUI()
  {
    textFont.setPalette(1);
    switch (levelType)
    {
      case 0:
        PaintGoalIcons(screenGraphics);
        drawScoreText();
        break;
      case 1:
        // Clamped before iBarValue is derived below, so the bar never starts above 1000.
        if (energyLeft > energyMax)
        {
          energyLeft = energyMax;
        }
        if (dirtyCount != 0 || firstSelected == -1)
        {
          String text = getString(448) + " " + formatNumber(targetScore);
          textFont.drawString(screenGraphics, text, 4, 1, 20);
        }
        drawScoreText();
        break;
      case 2:
        {
          if (dirtyCount != 0 && iCounterAnim < 0)
          {
            iCounterAnim = 0;
          }
          boolean bDrawn = false;
          // iCounterAnim counts down through the counter animation, and -1 means idle. The frame
          // shown is last - iCounterAnim, so the animation plays forward as the count falls.
          if (iCounterAnim >= 0)
          {
            bDrawn = true;
            sprites[7].paintFrame(screenGraphics, 7, 120, 153, 0, 0, 0);
            sprites[6].paintFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
            sprites[35].paintAnimFrame(screenGraphics, 0, sprites[35].getAnimFrameCount(0) - 1 - iCounterAnim, 16, 5, 0, 0, 0);
            iCounterAnim--;
          }
          else if (shownClearedCellCount != clearedCellCount)
          {
            sprites[6].paintFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
            sprites[35].paintAnimFrame(screenGraphics, 0, sprites[35].getAnimFrameCount(0) - 1, 16, 5, 0, 0, 0);
          }
          if (shownClearedCellCount != clearedCellCount || bDrawn)
          {
            // The shown count moves one step only when the animation is idle, and each step
            // restarts the animation. For example, going from shown 3 to target 5 takes two full
            // animations.
            if (shownClearedCellCount < clearedCellCount && iCounterAnim == -1)
            {
              shownClearedCellCount++;
              iCounterAnim = sprites[35].getAnimFrameCount(0) - 1;
            }
            textFont.drawString(screenGraphics, Integer.toString(boardCellCount - shownClearedCellCount), 32, 20, 3);
            textFont.drawString(screenGraphics, getString(77), 54, 1, 20);
          }
          drawScoreText();
          break;
        }
      case 3:
        {
          if (dirtyCount != 0 && iCounterAnim < 0)
          {
            iCounterAnim = 0;
          }
          boolean bDrawn = false;
          if (iCounterAnim >= 0 || shownColorCount != levelGemsByColor[targetColor])
          {
            sprites[7].paintFrame(screenGraphics, 7, 120, 153, 0, 0, 0);
            sprites[6].paintFrame(screenGraphics, 34, 16, 5, 0, 0, 0);
            sprites[35].paintFrame(screenGraphics, 0, 16, 5, 0, 0, 0);
            int frame = iCounterAnim < 0 ? 0 : iCounterAnim;
            sprites[40 + targetColor].paintAnimFrame(screenGraphics, 1, frame, 32, 21, 0, 0, 0);
            if (iCounterAnim >= 0)
            {
              iCounterAnim--;
            }
            bDrawn = true;
          }
          if (dirtyCount != 0 || bDrawn)
          {
            // Gems tick up at most every other frame and never past targetColorCount, even if more were
            // collected.
            if (shownColorCount < levelGemsByColor[targetColor] && shownColorCount < targetColorCount && globalTickCount % 2 == 0)
            {
              shownColorCount++;
              if (iCounterAnim == -1)
              {
                iCounterAnim = sprites[40 + targetColor].getAnimFrameCount(1) - 1;
              }
            }
            textFont.measure("  " + shownColorCount + "/" + targetColorCount);
            textFont.drawString(screenGraphics, shownColorCount + "/" + targetColorCount, 54, 1, 20);
          }
          drawScoreText();
          break;
        }
      case 4:
        // The select UI is painted only on a forced repaint.
        if (dirtyCount != 0)
        {
          paintButtons(screenGraphics);
        }
        break;
      case 5:
        PaintStatus();
        break;
      case 6:
        drawScoreText();
        break;
      case 7:
        // The moves text is painted only when forced and while moves are left.
        if ((dirtyCount != 0 || firstSelected == -1) && possibleMoves > 0)
        {
          sprites[7].paintFrame(screenGraphics, 7, 120, 153, 0, 0, 0);
          textFont.drawString(screenGraphics, getString(74) + " " + formatNumber(possibleMoves), 4, 1, 20);
        }
        drawScoreText();
        break;
      case 8:
        PaintInfo(textFont);
        break;
      default:
        break;
    }
    if (timedModes[levelType])
    {
      // Time left as per mille of the total, so energyMax must be nonzero for timed types. For
      // example, 20 of 150 gives 133, below 142, which starts the alarm sound unless goals blink,
      // the state is 7 or an alarm is already on.
      iBarValue = energyLeft * 1000 / energyMax;
      if (iBarValue < 142 && !isSolved && playState != 7 && !isPlaying())
      {
        playSound(-1);
      }
      if (levelType == 5)
      {
        PaintProgressBar(screenGraphics, (byte) 2);
      }
      else if (levelType == 8)
      {
        PaintProgressBar(screenGraphics, (byte) 1);
      }
      else
      {
        PaintProgressBar(screenGraphics, (byte) 0);
      }
    }
    textFont.setPalette(0);
  }
  private static void drawTile(Graphics paramGraphics, int tile, int x, int y, boolean selected)
  {
    if (tile != 26 && (tile & 0x8000) == 0)
    {
      int type = tile & 0xff;
      // globalTickCount % 4 < 2 swaps the hinted type for recolorTargetColor two frames out of every four,
      // which makes it blink.
      if (playState == 14 && type == recolorSourceColor && globalTickCount % 4 < 2)
      {
        type = recolorTargetColor;
      }
      // type 21 cycles through the available types
      if (type == 21)
      {
        // Changes every four frames. gemColorCount must be at least 1 and no larger than
        // colorPalette.
        type = colorPalette[globalTickCount / 4 % gemColorCount];
      }
      if (type >= 0 && type < 6)
      {
        // Selected tiles and 0x1000 tiles run the 12-frame animation 1; all others show still
        // frame 0.
        if (!selected && (tile & 0x1000) == 0)
        {
          sprites[40 + type].paintFrame(paramGraphics, 0, x, y, 0, 0, 0);
          return;
        }
        sprites[40 + type].paintAnimFrame(paramGraphics, 1, globalTickCount % 12, x, y, 0, 0, 0);
        return;
      }
      if (type >= 128 && type < 134)
      {
        // Types 128 to 133 reuse frame 1 of the sprites for types 0 to 5.
        type -= 128;
        sprites[40 + type].paintFrame(paramGraphics, 1, x, y, 0, 0, 0);
        return;
      }
      // Type 25 draws nothing.
      if (type != 25)
      {
        // unknown type: red square with the type number
        paramGraphics.setColor(16711680);
        paramGraphics.fillRect(x - 11, y - 11, 22, 22);
        smallFont.drawString(paramGraphics, "" + type, x, y, 3);
      }
      return;
    }
  }
  private static void drawTileEffect(Graphics paramGraphics, int tile, int x, int y)
  {
    if (tile != 26 && (tile & 0x8000) == 0)
    {
      int type = tile & 0xff;
      if (type >= 0 && type < 6)
      {
        // The 0xf00 bits win over 0x1000 when both are set.
        if ((tile & 0xf00) != 0)
        {
          sprites[33].paintAnimFrame(paramGraphics, 0, globalTickCount % 13, x, y, 0, 0, 0);
          return;
        }
        if ((tile & 0x1000) != 0)
        {
          sprites[32].paintAnimFrame(paramGraphics, 0, globalTickCount % 8, x, y, 0, 0, 0);
          return;
        }
      }
      else if (type >= 128 && type < 134)
      {
        sprites[14].paintAnimFrame(paramGraphics, 1, globalTickCount % 6, x - 4, y - 4, 0, 0, 0);
      }
      return;
    }
  }
  private static void drawTileBase(Graphics paramGraphics, int idx, int x, int y)
  {
    int frame = 9;
    // Frame 9 stays for type 26 with bonus 0 to 4, and for negative layer counts. Otherwise layers
    // above zero give frame 0 and zero layers give frame 3.
    if (tileTypes[idx] != 26 || cellItems[idx] < 0 || cellItems[idx] >= 5)
    {
      if (clearDelay[idx] > 0)
      {
        frame = 0;
      }
      else if (clearDelay[idx] == 0)
      {
        frame = 3;
      }
    }
    // Bonus 256, 512 or 768 replaces the base with sprite 39, except in states 6 and 7.
    if (playState != 7 && playState != 6 && (cellItems[idx] == 256 || cellItems[idx] == 512 || cellItems[idx] == 768))
    {
      sprites[39].paintFrame(paramGraphics, 0, x, y, 0, 0, 0);
      return;
    }
    sprites[35].paintFrame(paramGraphics, frame, x, y, 0, 0, 0);
  }
  // Picks the board frame that fits the world and the board size
  private static void drawBoardFrame()
  {
    // Frame 0 is used whenever the world and size have no frame of their own.
    int frame = 0;
    switch (unlockedLevelGroup)
    {
      case 1:
        if (boardColumns == 6 && boardRows == 6)
        {
          frame = 2;
          break;
        }
        if (boardColumns == 5 && boardRows == 6)
        {
          frame = 3;
          break;
        }
        if (boardColumns == 6 && boardRows == 5)
        {
          frame = 4;
        }
        break;
      case 2:
        if (boardColumns == 6 && boardRows == 7)
        {
          frame = 2;
          break;
        }
        if (boardColumns == 6 && boardRows == 6)
        {
          frame = 3;
          break;
        }
        if (boardColumns == 7 && boardRows == 6)
        {
          frame = 4;
        }
        break;
      case 3:
        if (boardColumns == 6 && boardRows == 6)
        {
          frame = 2;
          break;
        }
        if (boardColumns == 7 && boardRows == 6)
        {
          frame = 3;
        }
        break;
      case 4:
        if (boardColumns == 6 && boardRows == 6)
        {
          frame = 2;
          break;
        }
        if (boardColumns == 6 && boardRows == 5)
        {
          frame = 3;
          break;
        }
        if (boardColumns == 5 && boardRows == 6)
        {
          frame = 4;
          break;
        }
        if (boardColumns == 7 && boardRows == 6)
        {
          frame = 5;
          break;
        }
        if (boardColumns == 6 && boardRows == 7)
        {
          frame = 6;
          break;
        }
        if (boardColumns == 4 && boardRows == 4)
        {
          frame = 7;
          break;
        }
        if (boardColumns == 5 && boardRows == 4)
        {
          frame = 8;
          break;
        }
        if (boardColumns == 5 && boardRows == 5)
        {
          frame = 9;
        }
        break;
      case 5:
        if (boardColumns == 6 && boardRows == 6)
        {
          frame = 2;
        }
        break;
      case 6:
        if (boardColumns == 6 && boardRows == 7)
        {
          frame = 2;
        }
        break;
      case 7:
        if (boardColumns == 4 && boardRows == 4)
        {
          frame = 2;
          break;
        }
        if (boardColumns == 5 && boardRows == 4)
        {
          frame = 3;
          break;
        }
        if (boardColumns == 4 && boardRows == 5)
        {
          frame = 4;
          break;
        }
        if (boardColumns == 6 && boardRows == 4)
        {
          frame = 5;
          break;
        }
        if (boardColumns == 4 && boardRows == 6)
        {
          frame = 6;
          break;
        }
        if (boardColumns == 6 && boardRows == 6)
        {
          frame = 7;
          break;
        }
        if (boardColumns == 7 && boardRows == 6)
        {
          frame = 8;
          break;
        }
        if (boardColumns == 6 && boardRows == 7)
        {
          frame = 9;
        }
        break;
      default:
        break;
    }
    levelSprites[0].paintFrame(screenGraphics, frame, 120, 152, 0, 0, 0);
  }
  private static void PutAllObjectsToBuff(Graphics paramGraphics)
  {
    if (boardHidden)
    {
      return;
    }
    // Clipped to the board so sliding pieces never paint over the UI; the clip is set back to 240
    // by 298 at the end.
    paramGraphics.setClip(boardOriginX, boardOriginY, boardColumns * 32, boardRows * 32);
    int cursor = cursorCol + cursorRow * 7;
    int row = 0;
    int rowStart = 0;
    while (row < boardRows)
    {
      int col = 0;
      int idx = rowStart;
      while (col < boardColumns)
      {
        int x = boardOriginX + tileOffsetX[idx] + 16;
        int y = boardOriginY + tileOffsetY[idx] + 16;
        boolean bRedraw = false;
        if (tileTypes[idx] == 21)
        {
          // Resetting drawnTiles makes DrawLevel see the cell as changed and redraw its base next
          // frame, so the cycling shows.
          drawnTiles[idx] = -1;
        }
        if (playState == 14 && (tileTypes[idx] & 0xff) == recolorSourceColor && globalTickCount % 4 < 2)
        {
          // Same for the blinking hint: this forces a base redraw next frame.
          drawnTiles[idx] = -1;
          bRedraw = true;
        }
        boolean bSelected = idx == cursor && playState == 1;
        if (aTileState[idx] == 2 || bSelected)
        {
          bRedraw = true;
        }
        if (bRedraw)
        {
          drawTile(paramGraphics, tileTypes[idx], x, y, bSelected);
          drawnTiles[idx] = tileTypes[idx];
        }
        drawTileEffect(paramGraphics, tileTypes[idx], x, y);
        col++;
        idx++;
      }
      row++;
      rowStart += 7;
    }
    // two tiles being swapped slide towards each other
    if (activeCount > 0)
    {
      // The offset rises and falls: activeCount & 7 of 0..7 gives 0, 2, 4, 6, 8, 6, 4, 2 pixels,
      // peaking at 8 when the value is 4.
      int offset = (activeCount & 7) << 1;
      if (offset > 8)
      {
        offset = 16 - offset;
      }
      int fromX = boardOriginX + tileOffsetX[swapFrom];
      int fromY = boardOriginY + tileOffsetY[swapFrom];
      int toX = boardOriginX + tileOffsetX[swapTo];
      int toY = boardOriginY + tileOffsetY[swapTo];
      // Both bases are cleared first so the sliding pieces leave no trails.
      drawTileBase(paramGraphics, swapFrom, fromX, fromY);
      drawTileBase(paramGraphics, swapTo, toX, toY);
      if (isVertical)
      {
        fromX += offset;
        toX -= offset;
      }
      else
      {
        fromY += offset;
        toY -= offset;
      }
      fromX += 16;
      toX += 16;
      fromY += 16;
      toY += 16;
      drawTile(paramGraphics, tileTypes[swapFrom], fromX, fromY, false);
      drawTileEffect(paramGraphics, tileTypes[swapFrom], fromX, fromY);
      drawTile(paramGraphics, tileTypes[swapTo], toX, toY, false);
      drawTileEffect(paramGraphics, tileTypes[swapTo], toX, toY);
    }
    paramGraphics.setClip(0, 0, 240, 298);
  }
  private static void PaintGoalIcons(Graphics paramGraphics)
  {
    for (int i = 0; i < 5; i++)
    {
      int frame;
      if (isSolved)
      {
        // Icon i blinks with a phase shift of i, showing its undone frame (i + 5) two frames out
        // of five.
        if ((globalTickCount - i) % 5 != 0 && (globalTickCount - i) % 5 != 1)
        {
          frame = i;
        }
        else
        {
          frame = i + 5;
        }
      }
      else if (goalItemStates[i] == 1)
      {
        frame = i;
      }
      else
      {
        frame = i + 5;
      }
      // only repaint icons whose frame changed
      if (frame != goalIconFrames[i])
      {
        // goalIconFrames caches the frame last painted for each icon.
        goalIconFrames[i] = frame;
        int x = goalIconX[i];
        sprites[34].paintFrame(paramGraphics, frame, x, 13, 0, 0, 0);
      }
    }
  }
  private static void setBoardCursor(int col, int row)
  {
    cursorCol = col;
    cursorRow = row;
    iCursorX = aColumnX[cursorCol] + 16;
    iCursorY = rowY[cursorRow] + 16;
    blinkTicks = 0;
  }
  private static void drawBoardCursor(Graphics paramGraphics)
  {
    // The cursor glides to its slot, covering distance / steps left each frame. For example, 64
    // pixels over 4 steps moves 16 per frame; at 1 or 0 steps the rest is covered at once.
    int targetX = aColumnX[cursorCol] + 16;
    int targetY = rowY[cursorRow] + 16;
    int dx = targetX - iCursorX;
    int dy = targetY - iCursorY;
    if (blinkTicks > 1)
    {
      dx /= blinkTicks;
      dy /= blinkTicks;
    }
    iCursorX += dx;
    iCursorY += dy;
    if (blinkTicks > 0)
    {
      blinkTicks--;
    }
    int x = boardOriginX + iCursorX;
    int y = boardOriginY + iCursorY;
    int idx = cursorCol + cursorRow * 7;
    if (levelType == 5)
    {
      sprites[13].paintAnimFrame(paramGraphics, 0, globalTickCount / 2 % 4, x, y, 0, 0, 0);
    }
    else if (playState == 0)
    {
      int type = tileTypes[idx] & 0xff;
      // The highlight is drawn only once the cursor rests in its slot, and never on a tile in a
      // running swap or flagged 0x1000.
      if (type >= 0 && type < 6 && !boardHidden && iCursorX == cursorCol * 32 + 16 && iCursorY == cursorRow * 32 + 16
          && (activeCount <= 0 || swapFrom != idx && swapTo != idx) && (tileTypes[idx] & 0x1000) == 0)
      {
        sprites[40 + type].paintAnimFrame(paramGraphics, 2, globalTickCount / 2 % 4, x, y, 0, 0, 0);
      }
      sprites[13].paintAnimFrame(paramGraphics, 0, globalTickCount / 2 % 4, x, y, 0, 0, 0);
    }
    else if (playState == 1)
    {
      // In state 1 the cursor is drawn from the cell's top-left corner.
      sprites[13].paintAnimFrame(paramGraphics, 1, globalTickCount % 4, x - 16, y - 16, 0, 0, 0);
    }
    else
    {
      sprites[13].paintFrame(paramGraphics, 10, x, y, 0, 0, 0);
    }
    drawTileEffect(paramGraphics, tileTypes[idx], boardOriginX + targetX, boardOriginY + targetY);
  }
  private static void PaintProgressBar(Graphics paramGraphics, byte style)
  {
    int width = 111;
    if (style == 1)
    {
      width = 119;
    }
    else if (style == 2)
    {
      width = 191;
    }
    if (iBarValue > 1000)
    {
      iBarValue = 1000;
    }
    // move the shown value towards the real one in steps of 10
    if (iBarShown < iBarValue)
    {
      // Steps of 10 per mille, so a full swing of the bar takes 100 frames.
      iBarShown += 10;
      if (iBarShown > iBarValue)
      {
        iBarShown = iBarValue;
      }
    }
    if (iBarShown > iBarValue)
    {
      iBarShown -= 10;
      if (iBarShown < iBarValue)
      {
        iBarShown = iBarValue;
      }
    }
    // For example, shown 500 with width 111 gives a length of 55.
    int length = iBarShown * width / 1000;
    // PaintBarEffect places its effect at barEffectX.
    barEffectX = 22 + length - 1 + 3;
    if (style == 0)
    {
      // The bar frame goes into screenGraphics, while the fill goes into the given Graphics.
      sprites[6].paintFrame(screenGraphics, 35, 120, 142, 0, 0, 0);
    }
    else if (style == 1)
    {
      sprites[6].paintFrame(screenGraphics, 20, 120, 142, 0, 0, 0);
    }
    else if (style == 2)
    {
      sprites[6].paintFrame(screenGraphics, 37, 120, 142, 0, 0, 0);
    }
    if (length > 0)
    {
      // Bars of up to 10 pixels each have a ready-made frame (24 to 33).
      if (length <= 10)
      {
        sprites[6].paintFrame(paramGraphics, 24 + (length - 1), 22, 285, 0, 0, 0);
        return;
      }
      sprites[6].paintFrame(paramGraphics, 22, 22, 285, 0, 0, 0);
      // Longer bars get a left cap at 22, a body clipped from 32 at length - 10 wide, and an end
      // cap at 22 + length - 1.
      paramGraphics.setClip(32, 285, length - 10, 11);
      if (style == 0)
      {
        sprites[6].paintFrame(paramGraphics, 36, 22, 285, 0, 0, 0);
      }
      else if (style == 1)
      {
        sprites[6].paintFrame(paramGraphics, 21, 22, 285, 0, 0, 0);
      }
      else if (style == 2)
      {
        sprites[6].paintFrame(paramGraphics, 38, 22, 285, 0, 0, 0);
      }
      paramGraphics.setClip(0, 0, 240, 298);
      sprites[6].paintFrame(paramGraphics, 23, 22 + length - 1, 285, 0, 0, 0);
    }
  }
  private static void PaintBarEffect(Graphics paramGraphics)
  {
    // Runs while time remains in timed types, and always in type 8, but never in states 7 and 8.
    if ((timedModes[levelType] && energyLeft > 0 || levelType == 8) && playState != 8 && playState != 7)
    {
      if (aBarEffects[0].isFinished())
      {
        aBarEffects[0].setAnimation(0);
      }
      else
      {
        aBarEffects[0].update();
      }
      // positions are in 8-bit fixed point
      aBarEffects[0].y = 74240;
      // The y set above, 74240, is 290 << 8.
      aBarEffects[0].x = barEffectX << 8;
      aBarEffects[0].draw(paramGraphics);
    }
  }
  private static void paintMainMenuEffects(Graphics paramGraphics, int x1, int y1, int x2, int y2)
  {
    for (int i = 0; i < 2; i++)
    {
      // An effect takes its point only when it restarts, so a running one keeps its old spot.
      // Effect 0 uses the first point and effect 1 the second.
      if (mainMenuEffects[i].isFinished())
      {
        if (i % 2 == 0)
        {
          mainMenuEffects[i].x = x1 << 8;
          mainMenuEffects[i].y = y1 << 8;
        }
        else
        {
          mainMenuEffects[i].x = x2 << 8;
          mainMenuEffects[i].y = y2 << 8;
        }
        mainMenuEffects[i].setAnimation(0);
      }
      else
      {
        mainMenuEffects[i].update();
      }
      mainMenuEffects[i].draw(paramGraphics);
    }
  }
  // Sweeps a sparkle over the board diagonal by diagonal after an idle delay
  private static void UpdateSparkles(Graphics paramGraphics)
  {
    // iSparkleCol -1 means no sweep is running; a new sweep starts at the bottom-right cell.
    if (iSparkleTimer > iSparkleDelay)
    {
      if (iSparkleCol == -1)
      {
        iSparkleCol = boardColumns - 1;
        iSparkleRow = boardRows - 1;
        SpawnSparkle(iSparkleCol, iSparkleRow);
      }
      else if (iSparkleCol > 0)
      {
        // First pass: while the start column is above 0, each call lights one diagonal going up
        // and to the right from the bottom row, then moves the start one column left.
        for (int col = iSparkleCol; col < boardColumns; col++)
        {
          SpawnSparkle(col, iSparkleRow);
          iSparkleRow--;
        }
        iSparkleCol--;
        iSparkleRow = boardRows - 1;
      }
      else
      {
        // Second pass: from column 0, each call starts its diagonal one row higher. Once row 0 is
        // done, the timer and delay reset.
        for (int row = iSparkleRow; row >= 0; row--)
        {
          SpawnSparkle(iSparkleCol, row);
          iSparkleCol++;
        }
        iSparkleCol = 0;
        if (iSparkleRow > 0)
        {
          iSparkleRow--;
        }
        else
        {
          iSparkleTimer = 0;
          // The new idle delay is 196 plus 14 times randomBelow(3).
          iSparkleDelay = 196 + randomBelow(3) * 14;
          iSparkleCol = -1;
        }
      }
    }
    // The idle count only grows in state 0.
    if (playState == 0)
    {
      iSparkleTimer++;
    }
  }
  private static void SpawnSparkle(int col, int row)
  {
    int type = tileTypes[col + row * 7] & 0xff;
    // Only basic types 0 to 5 sparkle, and none while frozen.
    if (type >= 0 && type < 6 && !boardHidden)
    {
      int x = boardOriginX + aColumnX[col] + 16;
      int y = boardOriginY + rowY[row] + 16;
      Animation sparkle = new Animation(1, new int[]{4}, sprites[40 + type], x, y);
      addEntity(sparkle);
    }
  }
    // Once the hint timer passes 42, an effect is spawned on a random special tile.
    private static void spawnMarkerHint(Graphics graphics) {
        if (idleIndex > 42) {
            int i2 = 0;
            // The stride is always 7, whatever boardColumns is, so the board is a fixed 7x7 array of
            // 49 cells.
            for(int c = 0, pos = 0; c < boardRows; c++, pos+=7)
            {
                for(int l = 0, pos1 = pos; l < boardColumns; l++, pos1++)
                {
                    if (cellItems[pos1] == 256 || cellItems[pos1] == 512 || cellItems[pos1] == 768) i2++;
                }
            }
            if (i2 > 0) {
                i2 = randomBelow(i2);
                int currentIndex = -1;
                for(int c = 0, pos = 0; c < boardRows; c++, pos+=7)
                {
                    for(int l = 0, pos1 = pos; l < boardColumns; l++, pos1++)
                    {
                        // Short-circuit && means currentIndex advances only on special tiles, so
                        // the random pick is a zero-based index among them alone.
                        if ((cellItems[pos1] == 256 || cellItems[pos1] == 512 || cellItems[pos1] == 768) && i2 == ++currentIndex) {
                            addEffectAt(pos1);
                            idleIndex = 0;
                            // Setting both loop variables to their bounds ends both loops after
                            // the first hit.
                            c = boardRows;
                            l = boardColumns;
                        }
                    }
                }

            }
        }
        // The timer only counts while playState is 0, so no hint spawns during other board
        // states.
        if (playState == 0) {
            idleIndex++;
        }
    }
    private static void addEffectAt(int index) {
        // Example: index 17 is column 3, row 2.
        int x = (boardOriginX + aColumnX[index % 7]);
        int y = (boardOriginY + rowY[index / 7]);
        addEntity(new Animation(1, new int[]{0}, sprites[39], x, y));
    }
    private static void PaintInfo(Sprite sprite) {
        // lastDrawnScore caches the last score drawn. A value of -1 means nothing has been drawn yet,
        // so there is no old text to erase.
        if (lastDrawnScore != actionCount) {
            if (lastDrawnScore != -1) {
                sprite.measure(scoreText);
                // The old label is erased by repainting the background under its measured width
                // before the new one is drawn. Anchor 24 is RIGHT|TOP.
                clipRedraw(237 - Sprite.measuredWidth, 1, Sprite.measuredWidth, Sprite.lineHeight);
            }
            int lastColor = sprite.currentPalette;
            scoreText = formatCurrency(actionCount);
            sprite.drawString(screenGraphics, scoreText, 237, 1, 24);
            String levelStr = getString(72) + " " + Integer.toString(levelNumber + 1);
            if (!levelStr.equals(levelLabel)) {
                if (lastDrawnScore != -1) {
                    sprite.measure(levelLabel);
                    clipRedraw(3, 1, Sprite.measuredWidth, Sprite.lineHeight);
                }
                levelLabel = levelStr;
                sprite.drawString(screenGraphics, levelLabel, 3, 1, 20);
                sprite.setPalette(0);
                sprite.drawString(screenGraphics, formatCurrency(campaignTargetScores[levelIndex + 1]), 237, 297, 40);
            } else if (lastDrawnScore == -1) {
                sprite.drawString(screenGraphics, levelLabel, 3, 1, 20);
                sprite.setPalette(0);
                sprite.drawString(screenGraphics, formatCurrency(campaignTargetScores[levelIndex + 1]), 237, 297, 40);
            }
            lastDrawnScore = actionCount;
            // The colour is restored because the item count above was drawn with colour 0.
            sprite.setPalette(lastColor);
        }
    }
    private static void PaintStatus() {
        if (drawnMatchedCount != matchedCount) {
            // Example: 5 matched with 10 moves left shows "5/15". drawnMatchedCount caches the drawn
            // value, and -1 means it was never drawn.
            String str = matchedCount + "/" + (tilesLeft + matchedCount);
            if (drawnMatchedCount != -1) {
                buttonSprite.measure(matchProgressText);
                sprites[7].paintFrame(screenGraphics, 7, 120, 153, 0, 0, 0);
            }
            matchProgressText = str;
            buttonSprite.drawString(screenGraphics, matchProgressText, 4, 1, 20);
            drawnMatchedCount = matchedCount;
        }
    }
    private static void clipRedraw(int clipX, int clipY, int clipW, int clipH) {
        int currX = screenGraphics.getClipX();
        int currY = screenGraphics.getClipY();
        int currW = screenGraphics.getClipWidth();
        int currH = screenGraphics.getClipHeight();
        // The caller's clip is saved and restored, so the repaint stays inside this rectangle.
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
        sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawInGameBackground();
        screenGraphics.setClip(currX, currY, currW, currH);
    }
    private static void drawScoreText() {
        if (actionCount != lastDrawnScore) {
            if (lastDrawnScore != -1) {
                buttonSprite.measure(scoreText);
                if (levelType == 8) {
                    clipRedraw(3, 11, Sprite.measuredWidth, Sprite.lineHeight);
                } else {
                    clipRedraw(236 - Sprite.measuredWidth, 297 - Sprite.lineHeight, Sprite.measuredWidth, Sprite.lineHeight + 1);
                }
            }
            scoreText = formatCurrency(actionCount);
            // Mode 8 puts the label top-left and other modes put it bottom-right. Anchor 40 is
            // RIGHT|BOTTOM.
            if (levelType == 8) {
                buttonSprite.drawString(screenGraphics, scoreText, 3, 1, 20);
            } else {
                buttonSprite.drawString(screenGraphics, scoreText, 236, 297, 40);
            }
            lastDrawnScore = actionCount;
        }
    }
    public static void resetScroll() {
        dirtyLeft = 0;
        // A value of -1 never equals a string length, so the next drawScrollingText call starts
        // from the beginning.
        collectModeLevel = -1;
        scoreModeLevel = -1;
        hiddenItemLevel = 0;
    }
    public static void drawScrollingText(Graphics g, Sprite sprite, String str, int x, int y, int windowLength, boolean push) {
        // Each call shows the next window of up to `windowLength` characters. After the last window,
        // an empty window resets dirtyLeft, and the following call starts again.
        if (dirtyLeft < windowLength && scoreModeLevel != str.length()) {
            collectModeLevel = 0;
            scoreModeLevel = findScrollEnd(str, collectModeLevel, windowLength);
            dirtyLeft = windowLength;
        } else if (scoreModeLevel < str.length()) {
            collectModeLevel = scoreModeLevel;
            scoreModeLevel = findScrollEnd(str, collectModeLevel, windowLength);
        } else {
            collectModeLevel = scoreModeLevel;
            dirtyLeft = 0;
        }
        sprite.measure(str);
        x -= Sprite.measuredWidth >> 1;
        // With push set, the full string is drawn only for the first 30 ticks, and after that only
        // the window is drawn.
        if (!push || hiddenItemLevel < 30) {
            sprite.drawString(g, str, x, y, 20);
        }
        if (scoreModeLevel - collectModeLevel != 0) {
            String subStr = str.substring(collectModeLevel, scoreModeLevel);
            String preStr = str.substring(0, collectModeLevel);
            if (!preStr.equals("")) {
                sprite.measure(preStr);
                // The window is drawn over its own place in the full string. The offset is the
                // prefix width minus one.
                x += Sprite.measuredWidth - 1;
            }
            sprite.drawString(g, subStr, x, y, 20);
        } else if (!push) {
            dirtyLeft = 0;
            collectModeLevel = -1;
            scoreModeLevel = -1;
        }
        hiddenItemLevel++;
    }
    private static int findScrollEnd(String str, int scrollStart, int scrollEnd) {
        int x = scrollStart;
        // This returns min(start + count, length). Example: length 10, start 8 and count 5 give
        // 10.
        while (x < str.length() && scrollEnd > 0) {
            scrollEnd--;
            x++;
        }
        return x;
    }
    private static void countMatches() {
        for (int i = 0; i < 49; i++) {
            comboMarks[i] = 0;
        }
        comboTotal = 0;
        matchedCellsTotal = 0;
        comboIndex = 0;
        // Cells already counted in an earlier run are skipped as starting points, so a run is not
        // counted once per member cell.
        for (int r = 0, pos = 0; r < boardRows; r++, pos+=7) {
            for (int c = 0, pos2 = pos; c < boardColumns; c++, pos2++) {
                if (comboMarks[pos2] == 0 && isMatchStart(c, r)) {
                    comboTotal += runsFound;
                    matchedCellsTotal += matchedCellCount;
                    for (int k = 0; k < 49; k++) {
                        comboMarks[k] += cellMatchMarks[k];
                    }
                }
            }
        }
        // Each combo recorded in markMatches should match one counted run; a mismatch only gets
        // logged.
        if (comboIndex != comboTotal) {
            System.out.println("ERROR: _combo=" + comboTotal + " _combo_index=" + comboIndex);
        }
        // Later isMatchStart calls record no combos until the next countMatches.
        comboIndex = -1;
    }
    private static boolean stepTowardsTargets(int speed) {
        boolean moving = false;
        for (int r = 0, pos = 0; r < boardRows; r++, pos+=7) {
            for (int c = 0, pos2 = pos; c < boardColumns; c++, pos2++) {
                // A cell waits out its fall delay before it moves.
                if (fallDelays[pos2] > 0) {
                    fallDelays[pos2]--;
                    moving = true;
                    continue;
                }
                int cur_x = tileOffsetX[pos2];
                int target_x = tileTargetX[pos2];
                if (cur_x != target_x) {
                    // Once within one step of the target, the tile snaps to it, so it never
                    // overshoots.
                    if (Math.abs(cur_x - target_x) < speed) {
                        tileOffsetX[pos2] = target_x;
                    } else {
                        moving = true;
                        if (cur_x < target_x) {
                            tileOffsetX[pos2] += speed;
                        } else {
                            tileOffsetX[pos2] -= speed;
                        }
                    }
                }
                int cur_y = tileOffsetY[pos2];
                int target_y = tileTargetY[pos2];
                if (cur_y != target_y) {
                    if (Math.abs(cur_y - target_y) < speed) {
                        tileOffsetY[pos2] = target_y;
                    } else {
                        moving = true;
                        if (cur_y < target_y) {
                            tileOffsetY[pos2] += speed;
                        } else {
                            tileOffsetY[pos2] -= speed;
                        }
                    }
                }

            }
        }
        return moving;
    }
    private static boolean settleTowardsTargets(int speed) {
        boolean moving = false;
        for (int r = 0, pos = 0; r < boardRows; r++, pos+=7) {
            for (int c = 0, pos2 = pos; c < boardColumns; c++, pos2++) {
                if (fallDelays[pos2] > 0) {
                    fallDelays[pos2]--;
                    moving = true;
                    continue;
                }
                int cur_x = tileOffsetX[pos2];
                int target_x = tileTargetX[pos2];
                if (cur_x != target_x) {
                    if (Math.abs(cur_x - target_x) < speed) {
                        cur_x = target_x;
                    } else {
                        moving = true;
                    }
                    // Each call halves the remaining distance. Example with speed 4 and 0 moving
                    // toward 32: 16, 24, 28, 30, then a snap to 32.
                    tileOffsetX[pos2] = (cur_x + target_x) / 2;
                }
                int cur_y = tileOffsetY[pos2];
                int target_y = tileTargetY[pos2];
                if (cur_y != target_y) {
                    if (Math.abs(cur_y - target_y) < speed) {
                        cur_y = target_y;
                    } else {
                        moving = true;
                    }
                    tileOffsetY[pos2] = (cur_y + target_y) / 2;
                }

            }
        }
        return moving;
    }
    private static void dropAllColumns() {
        moveDirection = 4;
        // Direction 4 collapses downward, starting from the bottom row, 6.
        for (int column = 0; column < 7; column++)
            collapseColumn(moveDirection, column, 6, true);

    }
    private static boolean tryMoveTile(int direction, int x, int y, boolean change) {
        // The move fails at the board edge or when the neighbour is unmovable. The tile at pos
        // itself is not checked.
        boolean move = true;
        int pos = x + y * 7;
        int tmp = tileTypes[pos];
        switch (direction) {
            case 1:
                if (x == 0) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos - 1])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos - 1];
                tileTypes[pos - 1] = tmp;
                if (change) {
                    // The tile now at pos is shifted back by one 32-pixel cell, so it is drawn
                    // from where it came from and then animates into place.
                    tileOffsetX[pos] -= 32;
                    tileOffsetX[pos - 1] += 32;
                }
                break;

            case 2:
                if (x == boardColumns - 1) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos + 1])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos + 1];
                tileTypes[pos + 1] = tmp;
                if (change) {
                    tileOffsetX[pos] += 32;
                    tileOffsetX[pos + 1] -= 32;
                }
                break;

            case 3:
                if (y == 0) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos - 7])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos - 7];
                tileTypes[pos - 7] = tmp;
                if (change) {
                    tileOffsetY[pos] -= 32;
                    tileOffsetY[pos - 7] += 32;
                }
                break;

            case 4:
                if (y == boardRows - 1) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos + 7])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos + 7];
                tileTypes[pos + 7] = tmp;
                if (change) {
                    tileOffsetY[pos] += 32;
                    tileOffsetY[pos + 7] -= 32;
                }
                break;

            default:
                break;
        }
        return move;
    }
    // Tile 26 is a fixed cell that never moves.
    private static boolean isBlocker(int tile) {
        return tile == 26;
    }
    private static boolean isMovable(int tile) {
        // This masks to the low byte, but isBlocker compares the whole value. A 26 with high bits
        // set is unmovable yet not a blocker.
        if ((tile & 0xff) != 26) return true;
        else return false;
    }
    private static void setTileType(int position, int tileType) {
        // colorUsage counts kinds 0..5 and stays correct only if tile kinds are changed through
        // this method.
        int i = tileTypes[position] & 0xff;
        if (i < 6) {
            colorUsage[i]--;
        }
        tileTypes[position] = tileType;
        i = tileTypes[position] & 0xff;
        if (i < 6) {
            colorUsage[i]++;
        }
    }
    // Lets tiles fall into empty cells (25) of a column, refilling from the top when allowed.
    private static void collapseColumn(int direction, int column, int width, boolean change) {
        boolean spawnNew = true;
        // Modes 4 and 9 never refill a column from the top.
        if (levelType == 4 || levelType == 9) {
            spawnNew = false;
        }
        // l is the lowest empty row still waiting for a tile, or -1 while none has been seen.
        // Blockers are skipped, so tiles fall past them.
        int l = -1;
        switch (direction) {
            case 4:
                for (int row = width; row >= 0; row--) {
                    int pos = column + row * 7;
                    int tile = tileTypes[pos];
                    if (isBlocker(tile)) {
                        continue;
                    }
                    if (tile == 25) {
                        l = row;
                        while (row >= 0) {
                            tile = tileTypes[column + row * 7];
                            if (tile != 25 && !isBlocker(tile)) {
                                break;
                            }
                            row--;
                        }
                        row++;
                        continue;
                    }
                    if (l == -1) {
                        continue;
                    }
                    tileTypes[column + l * 7] = tileTypes[pos];
                    tileTypes[pos] = 25;
                    if (change) {
                        tileOffsetY[column + l * 7] += 32 * (row - l);
                        tileOffsetY[pos] = row * 32;
                    }
                    // After a fill, l moves up to the next non-blocker row, which becomes the next
                    // row to fill.
                    for (l--; l >= 0; l--)
                        if (!isBlocker(tileTypes[column + l * 7])) {
                            break;
                        }

                    for (; row >= 0; row--) {
                        tile = tileTypes[column + row * 7];
                        if (tile != 25 && !isBlocker(tile)) {
                            break;
                        }
                    }

                    // The loop's row-- brings row back to the tile just found, so that tile is
                    // handled next.
                    row++;
                }

                if (l != -1) {
                    // Without change, the column is only compacted and no new tiles spawn.
                    if (!change) {
                        break;
                    }
                    if (spawnNew) {
                        for (int row = l; row >= 0; row--) {
                            int pos = column + row * 7;
                            if (!isBlocker(tileTypes[pos])) {
                                setTileType(pos, pickSlot(column, row));
                                tileOffsetX[pos] = column * 32;
                                // New tiles are stacked above the top edge in order. Example with
                                // l = 2: row 2 starts at -32, row 1 at -64 and row 0 at -96.
                                tileOffsetY[pos] = (-1 - l + row) * 32;
                            }
                        }

                        int delay = 0;
                        // Walking bottom-up, each moving cell gets an extra delay of 0, 1, 2 and
                        // so on, so lower tiles start falling first.
                        for (int row = boardRows - 1; row >= 0; row--) {
                            int pos = column + row * 7;
                            if (tileOffsetY[pos] != tileTargetY[pos]) {
                                fallDelays[pos] += delay;
                                delay++;
                            }
                        }

                    } else {
                        tileTypes[column + l * 7] = 25;
                    }
                    break;
                }

                break;

            default:
                break;
        }
    }
    private static boolean hasThreeInLine(int x, int y) {
        int pos = x + y * 7;
        int tile = tileTypes[pos] & 0xff;
        if (tile == 25 || (tile & 0x80) != 0 || tile == 21 || isBlocker(tile)) {
            return false;
        }
        int matchCount = 1;
        for (int k = x - 1, p = pos - 1; k >= 0 && (tileTypes[p] & 0xff) == tile; p--, k--) {
            matchCount++;
        }

        for (int k = x + 1, p = pos + 1; k < 7 && (tileTypes[p] & 0xff) == tile; p++, k++) {
            matchCount++;
        }

        if (matchCount >= 3) {
            return true;
        }
        matchCount = 1;
        for (int k = y - 1, p = pos - 7; k >= 0 && (tileTypes[p] & 0xff) == tile; p -= 7, k--) {
            matchCount++;
        }

        for (int k = y + 1, p = pos + 7; k < 7 && (tileTypes[p] & 0xff) == tile; p += 7, k++) {
            matchCount++;
        }

        if (matchCount >= 3) {
            return true;
        } else {
            return false;
        }
    }
    private static boolean isMatchStart(int sx, int y) {
        int tile = tileTypes[sx + y * 7] & 0xff;
        if (tile == 25 || (tile & 0x80) != 0 || tile == 21 || isBlocker(tile)) {
            return false;
        }
        for (int i = 0; i < 49; i++) {
            cellMatchMarks[i] = 0;
        }
        matchedCellCount = 0;
        runsFound = 0;
        markMatches(sx, y);
        if (runsFound > 0) {
            return true;
        } else {
            return false;
        }
    }
    // Marks horizontal and vertical runs of three or more through (x, y) and records them as combos.
    private static void markMatches(int x, int y) {
        if (x < 0 || x >= 7 || y < 0 || y >= 7) {
            return;
        }
        int pos = x + y * 7;
        int tile = tileTypes[pos] & 0xff;
        // Bit 1 of cellMatchMarks marks cells already in a run; a marked cell is not scanned
        // horizontally again.
        if ((cellMatchMarks[pos] & 1) == 0) {
            int left;
            for (left = x; left >= 0 && tile == (tileTypes[left + y * 7] & 0xff); left--) ;
            int right;
            for (right = x; right < 7 && tile == (tileTypes[right + y * 7] & 0xff); right++) ;
            // left and right stop one cell past the run, so its length is right - left - 1 and
            // this test means three or more. Example: a run over columns 1..3 gives left 0 and
            // right 4.
            if (right - left > 3) {
                for (int i = left + 1; i < right; i++) {
                    cellMatchMarks[i + y * 7] |= 1;
                }

                matchedCellCount += right - left - 1;
                runsFound++;
                // Combos are recorded only while comboIndex is non-negative; countMatches opens
                // this window and closes it with -1.
                if (comboIndex >= 0) {
                    comboStarts[comboIndex] = (left + y * 7) + 1;
                    comboTypes[comboIndex] = 2;
                    comboLengths[comboIndex++] = (right - left) - 1;
                }
            }
        }
        // This only runs when no bit is set, so a cell just marked by the horizontal run above is
        // not scanned vertically.
        if ((cellMatchMarks[pos] & 3) == 0) {
            int top;
            for (top = y; top >= 0 && tile == (tileTypes[x + top * 7] & 0xff); top--) ;
            int bottom;
            for (bottom = y; bottom < 7 && tile == (tileTypes[x + bottom * 7] & 0xff); bottom++) ;
            if (bottom - top > 3) {
                for (int i = top + 1; i < bottom; i++) {
                    cellMatchMarks[x + i * 7] |= 1;
                }

                matchedCellCount += bottom - top - 1;
                runsFound++;
                if (comboIndex >= 0) {
                    comboStarts[comboIndex] = x + (top + 1) * 7;
                    comboTypes[comboIndex] = 4;
                    comboLengths[comboIndex++] = (bottom - top) - 1;
                }
            }
        }
    }
    private static boolean isCompatibleTile(int tile, int pos) {
        // The neighbour must be a plain kind 0..5 other than this tile's kind with 0x80 removed.
        // Example: tile 130 excludes a neighbour of kind 2.
        return tileTypes[pos] >= 0 && tileTypes[pos] < 6 && tileTypes[pos] != tile - 128;
    }
    private static void findPossibleMoves() {
        possibleMoves = 0;
        for (int i = 0; i < 49; i++) {
            hintFlags[i] = 0;
        }

        int k = -1;
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                k++;
                // Tiles with bit 0x80 set count one pending move per compatible neighbour. Tile 21
                // counts one move on its own.
                if ((tileTypes[k] & 0x80) != 0) {
                    if (c > 0 && isCompatibleTile(tileTypes[k], k - 1)) {
                        possibleMoves++;
                    }
                    if (c < boardColumns - 1 && isCompatibleTile(tileTypes[k], k + 1)) {
                        possibleMoves++;
                    }
                    if (r > 0 && isCompatibleTile(tileTypes[k], k - 7)) {
                        possibleMoves++;
                    }
                    if (r < boardRows - 1 && isCompatibleTile(tileTypes[k], k + 7)) {
                        possibleMoves++;
                    }
                }
                if (tileTypes[k] == 21) {
                    possibleMoves++;
                }
                // c == 6 stops k + 1 from wrapping into the next row.
                if (c == 6 || !isMovable(tileTypes[k]) || !isMovable(tileTypes[k + 1])) {
                    continue;
                }
                // The swap is tried in place and undone below; skipping the undo would leave the
                // board changed. tileTypes is written directly, so colorUsage stays unchanged.
                int tmp = tileTypes[k];
                tileTypes[k] = tileTypes[k + 1];
                tileTypes[k + 1] = tmp;
                if (hasThreeInLine(c, r) || hasThreeInLine(c + 1, r)) {
                    // Flag 2 means swapping with the right neighbour makes a line, and 1 means
                    // swapping with the left one. Each such swap adds 2 to possibleMoves.
                    hintFlags[k] |= 2;
                    hintFlags[k + 1] |= 1;
                    possibleMoves += 2;
                }
                tmp = tileTypes[k + 1];
                tileTypes[k + 1] = tileTypes[k];
                tileTypes[k] = tmp;
            }

        }

        k = -1;
        // Row 6 has no cell below, so vertical swaps stop at row 5.
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 7; c++) {
                k++;
                if (!isMovable(tileTypes[k]) || !isMovable(tileTypes[k + 7])) {
                    continue;
                }
                int tmp = tileTypes[k];
                tileTypes[k] = tileTypes[k + 7];
                tileTypes[k + 7] = tmp;
                if (hasThreeInLine(c, r) || hasThreeInLine(c, r + 1)) {
                    // Flag 8 means swapping with the cell below makes a line, and 4 means swapping
                    // with the cell above.
                    hintFlags[k] |= 8;
                    hintFlags[k + 7] |= 4;
                    possibleMoves += 2;
                }
                tmp = tileTypes[k + 7];
                tileTypes[k + 7] = tileTypes[k];
                tileTypes[k] = tmp;
            }

        }

        movesCounted = true;
    }
    private static void showIntro() {
        isBoardReady = true;
        pushState();
        setState(9);
        playStateTickCount = 0;
        // Any non-zero value makes paintIntro redraw. -1 forces a full redraw on the next frame.
        dirtyFlag = -1;
        dirtyCount = -1;
    }
    private static void updateIntro() {
        if ((keysPressed & 0x14020) != 0) {
            isFreeMode = true;
            popMenu();
            dirtyFlag = -1;
            dirtyCount = -1;
            resetKeys(0);
            stateTickCount = -2;
            stopCurrentSound();
            setState(23);
            loadingProgress = 0;
            // This is set again after the state change, so the next paintIntro redraws the menu
            // whatever those calls left.
            dirtyCount = -1;
            isFreeMode = false;
        } else {
            dirtyFlag = -1;
        }
    }
    private static void paintIntro(Graphics g) {
        // Flags are cleared before drawing, so a redraw happens once per request.
        if (dirtyCount != 0) {
            dirtyCount = 0;
            drawMenuBackground();
            drawHelpDemoPanel(screenGraphics, true);
            drawFooter();
            drawSoftKeys(screenGraphics, 63, 58);
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(offscreenImage, 0, 0, 0);
            drawHelpDemoPanel(g, false);
        }
    }
    private static void drawHelpDemoPanel(Graphics g, boolean hasBackground) {
        if (hasBackground) {
            panelIndex = 0;
            String okLabel = getString(121);
            // In state 9, the page number and page count are passed as -1 and the paging flag as
            // false.
            String cancelLabel = gameState == 9
                    ? getString(54)
                    : getString(selectorTitleId);

            drawDialogCore(
                    149,
                    210,
                    textFont,
                    cancelLabel,
                    textFont,
                    okLabel,
                    212,
                    5,
                    null,
                    -1,
                    false,
                    112,
                    10,
                    gameState != 9,
                    (gameState == 9) ? -1 : (1 + (pageIndex)),
                    (gameState == 9)
                            ? -1
                            : selectorPageCount,
                    true
            );
        } else {

            /*====================================================
             * Animated sprite sequence read from helpDemoScript
             *=================================================*/
            int offset = 0;

            // Each record in helpDemoScript is one count byte followed by four bytes per sprite, so
            // skipping a record advances 1 + 4 × count bytes. For example, a record with count 2
            // takes 9 bytes, so panelIndex 1 starts reading at offset 9.
            for (int i = 0; i < panelIndex; i++) offset += 1 + 4 * helpDemoScript[offset];

            byte count = helpDemoScript[offset++];

            for (int i = 0; i < count; i++) {

                byte idx = helpDemoScript[offset++];
                byte frame = helpDemoScript[offset++];

                // Offsets are stored in hundredths of a 32-pixel cell. For example, a byte of 50
                // gives 16 pixels, and -50 gives -16, because int division truncates toward zero.
                int dx = helpDemoScript[offset++] * 32 / 100;
                int dy = helpDemoScript[offset++] * 32 / 100;

                sprites[40 + idx].paintFrame(g, frame, 120 + dx, messageBoxTop + 10 + 48 + 8 + dy, 0, 0, 0);
            }

            // The sequence advances one record every second frame and returns to record 0 once the
            // record just drawn ended at the last byte of helpDemoScript.
            if ((globalTickCount % 2) == 0) {
                if (offset >= helpDemoScript.length) {
                    panelIndex = 0;
                } else {
                    panelIndex++;
                }
            }
        }
    
    }
    private static void continueAfterReward() {
        setLoadTarget(4);

        setState(21);
    }
    private static void loadNextCollectModeLevel() {
        collectModeLevel = -1;

        // The scan below stops at 14, so the result is the first slot from 0 to 13 whose flag is
        // not 1, or 14 when all of them are set.
        if (collectModeLevelsDone[14] == 1) {
            collectModeLevelsDone[14] = 0;
        }

        do {
            collectModeLevel++;
        } while (collectModeLevel < 14 && collectModeLevelsDone[collectModeLevel] == 1);

        levelNumber = collectModeLevel;


        energyLeft = 120;

        openLibrary("/d8", true);

        byte[] levelBytes = getLibData(collectModeLevel, false);
        closeLibrary();

        // initialise level map
        boardColumns = levelBytes[0];
        boardRows = levelBytes[1];
        // Integer halving centres the player, for example width 7 gives column 3.
        setBoardCursor(boardColumns / 2, boardRows / 2);
        gemColorCount = levelBytes[2];

        // Tile bytes start after the three header bytes (width, height, colour count) and run row
        // by row, boardColumns × boardRows of them.
        int mapData = 3;

        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardColumns; x++) {
                // Cells always use a row stride of 7, whatever boardColumns is, so level data must
                // never be wider or taller than 7.
                int loc = x + y * 7;

                // The mask reads the byte as unsigned, so a stored 255 arrives as 255 rather than
                // -1 and the following check can turn it into the empty value -1.
                cellItems[loc] = levelBytes[mapData++] & 0xFF;

                // Codes 5, 6 and 7 become the same 256, 512 and 768 marker values that
                // placeMarkers uses. A value already rewritten here cannot match a later check.
                if (cellItems[loc] == 5) {
                    cellItems[loc] = 256;
                }

                if (cellItems[loc] == 6) {
                    cellItems[loc] = 512;
                }

                if (cellItems[loc] == 7) {
                    cellItems[loc] = 768;
                }

                if (cellItems[loc] == 255) {
                    cellItems[loc] = -1;
                }
            }
        }


        // reset bonuses
        for (int i = 0; i < 5; i++) {
            goalItemStates[i] = 0;
            goalIconFrames[i] = -1;
        }


        // generate the level
        generateBoard();
    }

    // load the level selected by levelIndex
    private static void loadSelectedLevel() {
        int selected = levelIndex;

        openLibrary("/d9", true);
        byte[] levelBytes = getLibData(selected, false);
        closeLibrary();

        // initialise level map
        boardColumns = levelBytes[0];
        boardRows = levelBytes[1];
        setBoardCursor(boardColumns / 2, boardRows / 2);
        gemColorCount = levelBytes[2];

        int mapData = 3;

        for (int y = 0; y < boardRows; y++) {
            for (int x = 0; x < boardColumns; x++) {
                int loc = x + y * 7;

                cellItems[loc] = levelBytes[mapData++] & 0xFF;

                if (cellItems[loc] == 5) {
                    cellItems[loc] = 256;
                }

                if (cellItems[loc] == 6) {
                    cellItems[loc] = 512;
                }

                if (cellItems[loc] == 7) {
                    cellItems[loc] = 768;
                }

                if (cellItems[loc] == 255) {
                    cellItems[loc] = -1;
                }
            }
        }


        // generate the level
        generateBoard();
    }

    // place the special markers 256, 512 and 768 on random empty cells
    private static void placeMarkers() {
        // Each marker goes down only if the picked cell is empty. An occupied pick is skipped
        // rather than retried, so zero to three markers may appear.
        int loc = randomBelow(boardColumns) + (randomBelow(boardRows) * 7);

        if (cellItems[loc] == -1) {
            cellItems[loc] = 256;
        }

        loc = randomBelow(boardColumns) + (randomBelow(boardRows) * 7);

        if (cellItems[loc] == -1) {
            cellItems[loc] = 512;
        }

        loc = randomBelow(boardColumns) + (randomBelow(boardRows) * 7);

        if (cellItems[loc] == -1) {
            cellItems[loc] = 768;
        }
    }

    private static void resetGame() {
        // shuffle the colour order
        for (int i = 0; i < 6; i++) {
            colorPalette[i] = i;
        }

        // Only swaps are made, so colorPalette always stays an ordering of 0 to 5.
        for (int i = 0; i < 100; i++) {
            int swapA = randomBelow(6);
            int swapB = randomBelow(6);

            int iTmp = colorPalette[swapA];
            colorPalette[swapA] = colorPalette[swapB];
            colorPalette[swapB] = iTmp;
        }

        stopCurrentSound();
        System.gc();

        if (levelType != 5 && pictureSprite != null) {
            pictureSprite = null;
        }

        entityTotal = 0;
        aliveCount = 0;
        firstSelected = -1;
        secondSelected = -1;


        saveRecords(true);


        // All 32 bits are set, so every bit-flag in both words reads as set.
        dirtyFlag = 0xFFFFFFFF;
        dirtyCount = 0xFFFFFFFF;
        lastDrawnScore = -1;
        drawnMatchedCount = -1;
        bonusLevel = 0;

        iSparkleCol = -1;
        iSparkleRow = -1;

        iSparkleTimer = 0;
        iSparkleDelay = (randomBelow(3) * 14) + 196;
        idleIndex = 0;
        iCounterAnim = 0;


        isSolved = false;
        resetCounts();
        goalReached = false;
        levelCleared = false;
        boardColumns = 7;
        boardRows = 7;
        setBoardCursor(boardColumns / 2, boardRows / 2);
        isBoardReady = true;
        barEffectX = 0;
        activeCount = 0;
        fallSpeed = 0;
        isVertical = true;
        fastTickInterval = 12;
        actionCount = 0;
        levelStartPlaySeconds = totalPlaySeconds;
        queuedAchievementBits = 0;
        milestoneBonus = -1;
        completedCity = -1;
        unlockedLevelGroup = -1;
        unlockedModeItem = -1;
        boardHidden = false;
        isWon = false;
        tickCounter = 1000;
        barTarget = 1000;
        barEffectX = 0;
        gemColorCount = 6;
        playStateTickCount = 0;


        setPlayState(0);
        clearEntities();


        // All 49 cells are cleared because the loaders below write only the boardColumns × boardRows
        // corner.
        for (int i = 0; i < ((7 * 7)); i++) {
            cellItems[i] = -1;
        }


        switch (levelType) {
            case 0:


                loadNextCollectModeLevel();
                break;

            case 1:

                energyLeft = 120;

                scoreModeLevel = -1;

                if (scoreModeLevelsDone[14] == 1) {
                    scoreModeLevelsDone[14] = 0;
                }

                do {
                    scoreModeLevel++;
                } while (scoreModeLevel < 14 && scoreModeLevelsDone[scoreModeLevel] == 1);

                levelNumber = scoreModeLevel;
                // scoreModeLevel can reach 14, so scoreModeGoals and colorModeGoals need at
                // least 15 entries.
                targetScore = scoreModeGoals[scoreModeLevel];

                tickCounter = 1000;
                barTarget = 1000;
                generateBoard();
                placeMarkers();

                break;

            case 2:


                cellClearModeLevel = -1;

                if (cellClearModeLevelsDone[14] == 1) {
                    cellClearModeLevelsDone[14] = 0;
                }


                do {
                    cellClearModeLevel++;
                } while (cellClearModeLevel < 14 && cellClearModeLevelsDone[cellClearModeLevel] == 1);

                levelNumber = cellClearModeLevel;

                energyLeft = 120;
                gemColorCount = 4;


                // the levels become bigger as the levels go up
                boardColumns = 7;
                boardRows = 7;

                // gemColorCount is the number of palette colours generateBoard draws from, so levels
                // from 6 up use five colours instead of four.
                switch (cellClearModeLevel) {
                    case 0:
                        boardColumns = 4;
                        boardRows = 4;
                        break;

                    case 1:
                        boardColumns = 5;
                        boardRows = 4;
                        break;

                    case 2:
                        boardColumns = 5;
                        boardRows = 5;
                        break;

                    case 3:
                        boardColumns = 6;
                        boardRows = 5;
                        break;

                    case 4:
                        boardColumns = 5;
                        boardRows = 6;
                        break;

                    case 5:
                        boardColumns = 6;
                        boardRows = 6;
                        break;

                    case 6:
                        boardColumns = 6;
                        boardRows = 5;
                        gemColorCount = 5;
                        break;

                    case 7:
                        boardColumns = 5;
                        boardRows = 6;
                        gemColorCount = 5;
                        break;

                    case 8:
                        boardColumns = 6;
                        boardRows = 6;
                        gemColorCount = 5;
                        break;

                    case 9:
                        boardColumns = 7;
                        boardRows = 6;
                        gemColorCount = 5;
                        break;

                    case 10:
                        boardColumns = 6;
                        boardRows = 7;
                        gemColorCount = 5;
                        break;

                    case 11:
                        boardColumns = 7;
                        boardRows = 6;
                        gemColorCount = 5;
                        break;

                    case 12:
                        boardColumns = 6;
                        boardRows = 7;
                        gemColorCount = 5;
                        break;

                    case 13:
                        boardColumns = 7;
                        boardRows = 7;
                        gemColorCount = 5;
                        break;

                    case 14:
                        boardColumns = 7;
                        boardRows = 7;
                        gemColorCount = 5;
                        break;
                }

                setBoardCursor(boardColumns / 2, boardRows / 2);
                boardCellCount = boardColumns * boardRows;

                clearedCellCount = 0;
                shownClearedCellCount = 0;
                generateBoard();
                placeMarkers();
                isBoardReady = true;
                hintStep = 0;

                break;

            case 3:
                colorModeLevel = -1;

                if (colorModeLevelsDone[14] == 1) {
                    colorModeLevelsDone[14] = 0;
                }


                do {
                    colorModeLevel++;
                } while (colorModeLevel < 14 && colorModeLevelsDone[colorModeLevel] == 1);

                levelNumber = colorModeLevel;

                energyLeft = 120;

                generateBoard();
                placeMarkers();
                isBoardReady = true;

                // The colour is taken from the palette entries generateBoard uses, so it is one
                // that can appear on the board.
                targetColor = colorPalette[randomBelow(gemColorCount)];
                targetColorCount = colorModeGoals[colorModeLevel];
                shownColorCount = 0;
                hintStep = 0;
                break;

            case 4:
                loadLevel();
                setBoardCursor(boardColumns / 2, boardRows / 2);
                isBoardReady = false;
                break;

            case 5:
                setPlayState(35);

                resetMemoryBoard();
                isVertical = false;
                break;

            case 6:
                energyLeft = 120;

                generateBoard();

                // place a single tile 30 away from the board edges
                int x = 1 + randomBelow(boardColumns - 2);
                int y = 1 + randomBelow(boardRows - 2);

                cellItems[x + y * 7] = 30;
                hiddenItemLevel = -1;

                if (hiddenItemLevelsDone[14] == 1) {
                    hiddenItemLevelsDone[14] = 0;
                }

                do {
                    hiddenItemLevel++;
                } while (hiddenItemLevel < 14 && hiddenItemLevelsDone[hiddenItemLevel] == 1);

                levelNumber = hiddenItemLevel;
                break;

            case 7:
                generateBoard();
                placeMarkers();
                break;

            case 8:
                bonusLevel = 0;
                energyLeft = campaignLevelEnergy[levelIndex + 1];

                loadSelectedLevel();
                isBoardReady = true;
                break;
        }


        levelGemsCleared = 0;
        comboCount = 0;
        levelBestChainStep = 0;
        levelBestGroup = 0;

        resetKeys(0);


        // For early levels, tiles fall in from above. Each starts 32 pixels up plus a random extra
        // per column. Delays are 2 × (boardRows − y), so with height 7 the bottom row waits 2 and
        // the top row waits 14.
        if (playState != 35) {
            if (levelNumber <= 4) {
                int loc = 0;
                for (int y = 0; y < boardRows; y++) {
                    int ttr = (boardRows - y) << 1;
                    for (int x = 0; x < 7; x++) {
                        tileOffsetY[loc] = -32;
                        fallDelays[loc] = ttr;
                        loc++;
                    }
                }

                for (int cx = 0; cx < 7; cx++) {
                    int height = randomBelow(32);
                    for (int y = 0; y < boardRows; y++) {
                        tileOffsetY[cx + y * 7] -= height;
                    }
                }
            } else {

                // Swapping each tile's current position with its stored target makes the tiles
                // animate from the layout positions back to their grid positions.
                int swq = 2 * randomBelow(12);
                layoutTiles(swq);
                for (int i = 0; i < ((7 * 7)); i++) {
                    int tTmp = tileOffsetX[i];
                    tileOffsetX[i] = tileTargetX[i];
                    tileTargetX[i] = tTmp;

                    tTmp = tileOffsetY[i];
                    tileOffsetY[i] = tileTargetY[i];
                    tileTargetY[i] = tTmp;
                }
            }
        }


        energyMax = energyLeft;
        // updateLevelGoalDialog later returns to this saved mode.
        savedPlayState = playState;

        layoutColumns = boardColumns;
        layoutRows = boardRows;

        // A cell is 32 pixels, so a full 7-wide board scrolls over 224 pixels.
        boardWidth = layoutColumns << 5;
        boardHeight = layoutRows << 5;

        if (campaignMode) {
            // For example, levelNumber 7 gives 10 × (7 / 3 + 1) = 30.
            scoreUnit = 10 * (currentCity / 2 + 1);
        } else if (levelType == 7) {
            scoreUnit = 10 * 5;
        } else {
            scoreUnit = 10 * (levelNumber / 3 + 1);
        }


        setPlayState(19);
    }

    // reset all the counts for tile types
    private static void resetCounts() {
        for (int i = 0; i < 6; i++) {
            colorUsage[i] = 0;
            statTargets[i] = 0;
            levelGemsByColor[i] = 0;
            levelMatchesByColor[i] = 0;
        }

        for (int i = 0; i < ((7 * 7)); i++) {
            // The check leaves fixed (26) and removed (25) values out of the colour counts.
            if ((tileTypes[i] & 0xff) < 6) {
                colorUsage[tileTypes[i] & 0xff]++;
            }
        }

        iBarShown = 0;
    }

    // create the board
    private static void generateBoard() {
        // The outer loop rebuilds the board until at least one move exists. The inner loop keeps
        // removing matches and dropping tiles until none are left, so play never starts with a
        // ready-made match.
        do {
            for (int i = 0; i < 6; i++) {
                colorUsage[i] = 0;
            }

            maxCellClearCount = 0;


            // main board
            for (int y = 0, loc = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    // Cells outside the map are filled with the fixed value 26, which is never
                    // counted in colorUsage.
                    if (x < boardColumns && y < boardRows) {
                        if (cellItems[loc] == 26) {
                            // keep the fixed tile
                            tileTypes[loc] = 26;
                        } else {
                            // generate a tile at random
                            tileTypes[loc] = colorPalette[randomBelow(gemColorCount)];
                            colorUsage[tileTypes[loc]]++;
                        }
                    } else {
                        tileTypes[loc] = 26;
                    }

                    loc++;
                }
            }


            // check the board for matches
            do {
                // clear the comboMarks list
                for (int i = 0; i < ((7 * 7)); i++) {
                    comboMarks[i] = 0;
                }

                matchedCellsTotal = 0;

                for (int y = 0; y < boardRows; y++) {
                    for (int x = 0; x < boardColumns; x++) {
                        // Cells already marked by an earlier match are skipped. cellMatchMarks holds
                        // the cells of the match just found and is added into comboMarks.
                        if (comboMarks[x + y * 7] == 0 && isMatchStart(x, y)) {
                            matchedCellsTotal += matchedCellCount;

                            for (int i = 0; i < ((7 * 7)); i++) {
                                comboMarks[i] += cellMatchMarks[i];
                            }
                        }
                    }
                }


                // remove any matches
                for (int i = 0; i < ((7 * 7)); i++) {
                    if (comboMarks[i] != 0) {
                        // Removed cells become 25 so dropAllColumns can refill them. Their colour
                        // count is taken back first so colorUsage stays in step with tileTypes.
                        colorUsage[tileTypes[i]]--;
                        tileTypes[i] = 25;
                    }
                }

                dropAllColumns();
            } while (matchedCellsTotal != 0);

            findPossibleMoves();
        } while (possibleMoves == 0);

        for (int y = 0, loc = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++, loc++) {
                tileOffsetX[loc] = aColumnX[x];
                tileOffsetY[loc] = rowY[y];

                tileTargetX[loc] = aColumnX[x];
                tileTargetY[loc] = rowY[y];
            }
        }

        for (int i = 0; i < ((7 * 7)); i++) {
            drawnTiles[i] = tileTypes[i];
            aTileState[i] = 2;
            fallDelays[i] = 0;
            // With playState 17, hits and flips carry over from before.
            if (playState != 17)
            {
                cellHitsLeft[i] = (byte) (2 - 1);
                cellClearCounts[i] = 0;
            }
        }

        // The step count survives a rebuild only when levelType is 2 and playState is 17.
        if (levelType != 2 || playState != 17) {
            clearedCellCount = 0;
        }


        movesCounted = false;
        // possibleMoves is cleared here because the loop above has already used it to accept the
        // board.
        possibleMoves = 0;
    }
    private static void updateBoardEntryAnimation() {
        if (playStateTickCount == 0) {
            playStateTickCount = 29;
            playSound(27);
        }

        // For levelType 8, this also runs on the same call that first set the counter to 29.
        if (levelType == 8 && playStateTickCount == 29) {
            stopCurrentSound();
            playSound(27);
        }

        // wait for animations to finish
        if (playStateTickCount == 30) {
            if (levelNumber <= 4) {
                if (!stepTowardsTargets(1 << 5)) {
                    playStateTickCount++;
                }
            } else {
                if (!settleTowardsTargets(2)) {
                    playStateTickCount++;
                }
            }
        } else {
            playStateTickCount++;

            if (playStateTickCount >= 30 + (3 * 2 + 1)) {
                setPlayState(45);
                playStateTickCount = 0;
                dirtyFlag = 0xFFFFFFFF;
                dirtyCount = 0xFFFFFFFF;
            }
        }
    }

    private static void updateLevelGoalDialog() {
        // Frames count only while keysPressed is nonzero. On the second such frame, play returns to
        // the mode saved when the level was set up.
        if (keysPressed != 0) {
            playStateTickCount++;

            dirtyFlag = 0xFFFFFFFF;
            dirtyCount = 0xFFFFFFFF;

            // Setting every tile to state 2 makes the whole board redraw while the countdown runs.
            for (int i = 0; i < ((7 * 7)); i++) {
                aTileState[i] = 2;
            }

            if (playStateTickCount == 2) {
                setPlayState(savedPlayState);
                playStateTickCount = 0;
                dirtyCount = 0xFFFFFFFF;

                for (int i = 0; i < ((7 * 7)); i++) {
                    aTileState[i] = 2;
                }
            }

            lineIconsVisible = false;
        }
    }
    private static void paintLevelGoalDialog(Graphics graphics) {
        // The back buffer is rebuilt only when dirtyFlag is nonzero. Otherwise the finished
        // buffer is just copied to the screen.
        if (dirtyFlag != 0) {
            String header = null;
            String body = null;
            String title = null;
            drawMenuBackground();
            drawBoardTiles();
            for (int cell = 0; cell < 49; cell++) {
                // The value 2 forces every one of the 49 cells to be repainted beneath the dialog.
                aTileState[cell] = 2;
            }
            DrawLevel(screenGraphics);
            PaintUI();
            dirtyFlag = 0;
            dirtyCount = 0;
            if (playStateTickCount == 0) {
                switch (levelType) {
                    case 0:
                        title = getString(8);
                        // Each goal type has one bit in unlockedMask (1 << levelType). Once it is set,
                        // a short reminder replaces the first-time text, which is shown only for
                        // index 0 of that goal.
                        if ((unlockedMask & 1) != 0) {
                            body = getString(115);
                            break;
                        }
                        if (collectModeLevel == 0) {
                            body = getString(194);
                        }
                        break;
                    case 1:
                        title = getString(9);
                        if ((unlockedMask & 2) != 0) {
                            body = getString(116);
                            break;
                        }
                        if (scoreModeLevel == 0) {
                            body = getString(195);
                        }
                        break;
                    case 2:
                        title = getString(10);
                        if ((unlockedMask & 4) != 0) {
                            body = getString(117);
                            break;
                        }
                        if (cellClearModeLevel == 0) {
                            body = getString(196);
                        }
                        break;
                    case 3:
                        title = getString(11);
                        if ((unlockedMask & 8) != 0) {
                            body = getString(118);
                            break;
                        }
                        if (colorModeLevel == 0) {
                            body = getString(197);
                        }
                        break;
                    case 4:
                        title = getString(12);
                        if ((unlockedMask & 0x10) != 0) {
                            body = getString(119);
                            break;
                        }
                        if (puzzleModeLevel == 0) {
                            body = getString(198);
                        }
                        break;
                    case 5:
                        title = getString(13);
                        if ((unlockedMask & 0x20) != 0) {
                            body = getString(120);
                            break;
                        }
                        if (attemptCount == 0) {
                            body = getString(199);
                        }
                        break;
                    case 6:
                        title = getString(14);
                        if ((unlockedMask & 0x40) != 0) {
                            body = getString(114);
                            break;
                        }
                        if (hiddenItemLevel == 0) {
                            body = getString(108);
                        }
                        break;
                    case 8:
                        // The final-goal notice on page 0 appears only on the last level while its
                        // state is 1.
                        if (levelIndex == cityLevelEnd && campaignLevelDone[levelIndex] == 1) {
                            title = getString(3);
                            body = getString(113);
                        }
                        break;
                    default:
                        break;
                }
                // nothing to explain on the first page: go straight to the goal page
                if (body == null) {
                    title = null;
                    playStateTickCount++;
                }
            }
            if (playStateTickCount == 1) {
                // Goal type 7 has no "level N" header and supplies its own title on page 1.
                if (levelType != 7) {
                    header = getString(73) + " " + Integer.toString(levelNumber + 1);
                }
                switch (levelType) {
                    case 0:
                        body = getString(101);
                        break;
                    case 1:
                        {
                            // '*' in the template marks where the value is inserted
                            String template;
                            // The template must contain '*'. Otherwise indexOf returns -1 and
                            // substring(0, -1) throws StringIndexOutOfBoundsException.
                            int marker = (template = getString(102)).indexOf(42);
                            body = template.substring(0, marker) + targetScore + template.substring(marker + 1);
                            break;
                        }
                    case 2:
                        body = getString(111);
                        break;
                    case 3:
                        {
                            String template;
                            int marker = (template = getString(110)).indexOf(42);
                            body = template.substring(0, marker) + targetColorCount + template.substring(marker + 1);
                            break;
                        }
                    case 4:
                        body = getString(105);
                        break;
                    case 5:
                        body = getString(112);
                        break;
                    case 6:
                        {
                            String template = getString(106);
                            // Bit hiddenItemLevel of the stage's mask selects the alternative
                            // template 107 instead of 106.
                            if (languageIndex == 4 && (0x5ca & 1 << hiddenItemLevel) != 0) {
                                template = getString(107);
                            } else if ((languageIndex == 6 || languageIndex == 5) && (0xfce & 1 << hiddenItemLevel) != 0) {
                                template = getString(107);
                            }
                            int marker = template.indexOf(42);
                            String itemText;
                            // the item name is the part before ':'
                            String itemName = (itemText = getString(201 + hiddenItemLevel)).substring(0, itemText.indexOf(58));
                            body = template.substring(0, marker) + itemName + template.substring(marker + 1);
                            break;
                        }
                    case 7:
                        title = getString(15);
                        body = getString(104);
                        break;
                    case 8:
                        body = getString(449) + " " + formatCurrency(campaignTargetScores[levelIndex + 1]);
                        break;
                    default:
                        break;
                }
            }
            int savedSpacing = textFont.lineSpacing;
            // Spacing is forced to 3 for both measuring and drawing, so the measured box fits the
            // drawn text. It is restored at the end.
            textFont.lineSpacing = 3;
            int count = 0;
            int bodyTop = 0;
            int height = 0;
            Object cached = null;
            height += 34;
            if (header != null) {
                // Sprite.wrapInfo is shared by all fonts. wrapInfo[0] (line count) must be read
                // right after each wrapText call, before the next call overwrites it.
                titleFont.wrapText(header, 216);
                // Height is 34 of padding plus n lines and n-1 gaps. Three lines with spacing 3
                // give 34 + 3*lineHeight + 6.
                height = 34 + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * titleFont.lineSpacing);
            }
            if (body != null) {
                if (header != null) {
                    height += 20;
                }
                bodyTop = height;
                // The body must be measured and drawn with the same font. Arcade mode with a
                // header uses buttonSprite for both.
                if (campaignMode && header != null) {
                    buttonSprite.wrapText(body, 216);
                    height += Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing;
                } else {
                    textFont.wrapText(body, 216);
                    height += Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * textFont.lineSpacing;
                }
            }
            height += 34;
            int halfHeight = height >> 1;
            if (title == null) {
                // Without a title the box is raised 7 and made 15 taller. In both cases it is
                // centred vertically around row 152.
                drawDialogBox(screenGraphics, 152 - (halfHeight + 7), height + 15, false, null, null, false, true);
            } else {
                drawDialogBox(screenGraphics, 152 - halfHeight, height, true, textFont, title, false, true);
            }
            if (header != null) {
                short[] lines = titleFont.wrapText(header, 216);
                // Anchor 17 is HCENTER|TOP, so x 120 is the centre of the 240-wide screen. The 216
                // wrap width leaves a 12-pixel margin on each side.
                titleFont.drawWrapped(screenGraphics, header, lines, 120, messageBoxTop + 34, 0, -1, 17);
            }
            if (body != null) {
                if (campaignMode && header != null) {
                    short[] lines = buttonSprite.wrapText(body, 216);
                    buttonSprite.drawWrapped(screenGraphics, body, lines, 120, messageBoxTop + bodyTop, 0, -1, 17);
                } else {
                    short[] lines = textFont.wrapText(body, 216);
                    textFont.drawWrapped(screenGraphics, body, lines, 120, messageBoxTop + bodyTop, 0, -1, 17);
                }
            }
            textFont.lineSpacing = savedSpacing;
        }
        graphics.drawImage(offscreenImage, 0, 0, 0);
        drawMenuFooter(graphics, textFont, getString(71), 1);
        drawBoxIconAnimations(graphics);
    }
    private static void updateGoalScreen() {
        if (keysPressed != 0) {
            playStateTickCount++;
            dirtyFlag = -1;
            dirtyCount = -1;
            if (campaignMode) {
                dirtyFlag = -1;
                dirtyCount = -1;
                playStateTickCount = 0;
                startLevel();
            } else {
                dirtyFlag = -1;
                dirtyCount = -1;
                playStateTickCount = 0;
                // Goal types 0 to 4 and 6 start the level at once, type 5 goes to state 36, and
                // other types only close the dialog. Each branch resets to page 0 so the next goal
                // screen opens on its first page.
                if (levelType >= 0 && levelType <= 4 || levelType == 6) {
                    startLevel();
                } else if (levelType == 5) {
                    setPlayState(36);
                }
            }
            lineIconsVisible = false;
        }
    }
    private static void PaintGameOver(Graphics graphics) {
        if (dirtyFlag != 0) {
            // Clips drawing into the back buffer to the top 298 rows.
            screenGraphics.setClip(0, 0, 240, 298);
            String message = null;
            dirtyFlag = 0;
            if (playStateTickCount == 0) {
                message = getString(455);
            }
            int count = 0;
            Object cached = null;
            titleFont.wrapText(message, 216);
            int height = 34 + (Sprite.lineBreaks[0] * Sprite.lineHeight + (Sprite.lineBreaks[0] - 1) * titleFont.lineSpacing);
            height += 34;
            drawDialogBox(screenGraphics, 152 - (height >> 1), height, false, null, null, false, true);
            short[] lines = titleFont.wrapText(message, 216);
            // Anchor 3 is HCENTER|VCENTER, centring the message on (120, 147).
            titleFont.drawWrapped(screenGraphics, message, lines, 120, 147, 0, -1, 3);
        }
        graphics.drawImage(offscreenImage, 0, 0, 0);
        drawMenuFooter(graphics, textFont, getString(71), 1);
        drawBoxIconAnimations(graphics);
    }
    private static void leaveCurrentState() {
        switch (playState) {
            case 35:
                // Progress is saved and the state remembered before switching to 19, so that
                // screen can return here.
                saveRecordsIfEnabled();
                savedPlayState = playState;
                setPlayState(19);
                return;
            default:
                openInGameMenu();
                return;
        }
    }
    private static void nextClearStep() {
        if (!isFreeMode) {
            return;
        }
        // clearStep is a byte, so it wraps from 127 to -128. While isFreeMode is off, every cell
        // in a cascade gets the same order.
        clearStep++;
    }
    private static void collectTile(int index) {
        // the low byte of a tile holds its color
        int color = tileTypes[index] & 0xff;
        if (levelType == 3 && color == targetColor) {
            // The +16 offset places the effect relative to the tile's position on the board.
            int x = boardOriginX + tileOffsetX[index] + 16;
            int y = boardOriginY + tileOffsetY[index] + 16;
            addEntity(new Animation(1, bombSprite, new int[]{0, color}, x, y, 32, 21));
        }
        // Colors 6 and up are not counted. The per-color arrays need at least 6 entries.
        if (color >= 6) {
            return;
        }
        totalGemsCleared++;
        levelGemsCleared++;
        chainCount++;
        levelGemsByColor[color]++;
        totalGemsByColor[color]++;
        // The color goal completes the moment the level's count of the target color reaches
        // targetColorCount, and its index is marked done in colorModeLevelsDone.
        if (levelType == 3 && color == targetColor && levelGemsByColor[targetColor] >= targetColorCount) {
            goalReached = true;
            colorModeLevelsDone[colorModeLevel] = 1;
        }
    }
    private static void clearLine(int column, int row, boolean horizontal, int delay) {
        lineBlastCount++;
        scoreUnit += 5 * scoreMultiplier;
        if (horizontal) {
            dirtyLeft = 0;
            dirtyRight = boardColumns - 1;
            for (int x = 0; x < boardColumns; x++) {
                // The row stride is always 7 whatever boardColumns is, matching the 49-cell arrays.
                // Column 3, row 2 gives index 17.
                int index = x + row * 7;
                if (tileTypes[index] != 25 && !isBlocker(tileTypes[index])) {
                    // A tile is collected only while cellCountdown is still 0. A cell reached by
                    // several blasts in one cascade therefore adds to the counters once.
                    if (cellCountdown[index] == 0) {
                        collectTile(index);
                    }
                    // Keeps the smallest nonzero delay, so a cell hit by a near blast and a later
                    // chained one clears at the earlier time.
                    if (clearDelay[index] == 0 || clearDelay[index] > delay) {
                        clearDelay[index] = (byte) delay;
                    }
                    // The order is written before the chained blast starts, because the chained
                    // call reads cellCountdown of every cell it reaches. A cell only takes a new
                    // order if it has none yet or the current step is earlier.
                    if (cellCountdown[index] == 0 || cellCountdown[index] > clearStep) {
                        cellCountdown[index] = clearStep;
                        nextClearStep();
                        cellMatchMarks[index] = 2;
                        // 0xf00 marks an area bomb, 0x1000 a line blast
                        if ((tileTypes[index] & 0xf00) != 0) {
                            explodeArea(x, row, delay + 5);
                        } else if ((tileTypes[index] & 0x1000) != 0) {
                            // A chained line runs across the direction of the line that hit it,
                            // here vertical from a horizontal line.
                            clearLine(x, row, false, delay + 5);
                        }
                    }
                }
            }
        } else {
            dirtyTop = 0;
            dirtyBottom = boardRows - 1;
            for (int y = 0; y < boardRows; y++) {
                int index = column + y * 7;
                if (tileTypes[index] != 25 && !isBlocker(tileTypes[index])) {
                    if (cellCountdown[index] == 0) {
                        collectTile(index);
                    }
                    if (clearDelay[index] == 0 || clearDelay[index] > delay) {
                        clearDelay[index] = (byte) delay;
                    }
                    if (cellCountdown[index] == 0 || cellCountdown[index] > clearStep) {
                        cellCountdown[index] = clearStep;
                        nextClearStep();
                        cellMatchMarks[index] = 1;
                        if ((tileTypes[index] & 0xf00) != 0) {
                            explodeArea(column, y, delay + 5);
                        } else if ((tileTypes[index] & 0x1000) != 0) {
                            clearLine(column, y, true, delay + 5);
                        }
                    }
                }
            }
        }
    }
    private static void explodeArea(int column, int row, int delay) {
        areaBlastCount++;
        // Every line or area blast scores 5 times the multiplier, e.g. 15 at multiplier 3, on top
        // of what its tiles bring.
        scoreUnit += 5 * scoreMultiplier;
        // The 3x3 square is clipped at the board edges. Column 0 gives left 0 and right 1, and
        // column boardColumns-1 stays at boardColumns-1.
        int left = column > 0 ? column - 1 : 0;
        int right = column == boardColumns - 1 ? column : column + 1;
        int top = row > 0 ? row - 1 : 0;
        int bottom = row == boardRows - 1 ? row : row + 1;
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                int index = x + y * 7;
                if (tileTypes[index] != 25 && !isBlocker(tileTypes[index])) {
                    if (cellCountdown[index] == 0) {
                        collectTile(index);
                    }
                    if (clearDelay[index] == 0 || clearDelay[index] > delay) {
                        clearDelay[index] = (byte) delay;
                    }
                    if (cellCountdown[index] == 0 || cellCountdown[index] > clearStep) {
                        cellCountdown[index] = clearStep;
                        nextClearStep();
                        cellMatchMarks[index] = 2;
                        if ((tileTypes[index] & 0xf00) != 0) {
                            explodeArea(x, y, delay + 5);
                        } else if ((tileTypes[index] & 0x1000) != 0) {
                            // A line set off by an area blast picks its direction at random.
                            clearLine(x, y, randomBelow(2) != 0, delay + 5);
                        }
                    }
                }
            }
        }
    }
    private static void tryFlood(int index) {
        // The tile starts its own blast here. Its cellCountdown is set before the blast, so the blast
        // passes over it without collecting it. The collectTile call after the blast counts it
        // exactly once.
        if (cellMatchMarks[index] != 0 && cellCountdown[index] == 0 && !isBlocker(tileTypes[index])) {
            int column = index % 7;
            int row = index / 7;
            // Forces a nonzero delay, since 0 in clearDelay means "not scheduled".
            if (clearDelay[index] == 0) {
                clearDelay[index] = 1;
            }
            cellCountdown[index] = clearStep;
            nextClearStep();
            if ((tileTypes[index] & 0xf00) != 0) {
                explodeArea(column, row, 5);
                cellBonus[index] = 127;
            } else if ((tileTypes[index] & 0x1000) != 0) {
                clearLine(column, row, true, 5);
                cellBonus[index] = 127;
            }
            collectTile(index);
            // The dirty rectangle grows to one past the tile on the right and bottom, e.g. column
            // 4 extends dirtyRight to 5.
            if (column < dirtyLeft) {
                dirtyLeft = column;
            }
            if (column + 1 > dirtyRight) {
                dirtyRight = column + 1;
            }
            if (row < dirtyTop) {
                dirtyTop = row;
            }
            if (row + 1 > dirtyBottom) {
                dirtyBottom = row + 1;
            }
            return;
        }
    }
    private static void showBonus(int multiplier, int x, int y) {
        playSound(4);
        fastTickInterval *= multiplier;
        Animation effect;
        // Frame multiplier-2 is used, so a x2 combo shows frame 0. The bonus score is multiplied
        // before the effect appears.
        addEntity(effect = new Animation(1, new int[]{multiplier - 2}, sprites[38], x, y));
        x -= 16;
        // The sparkle is placed 16 up and left of the combo effect.
        y -= 16;
        Animation sparkle;
        addEntity(sparkle = new Animation(1, new int[]{1}, sprites[39], x, y));
    }
    private static void addScore(int points, int x, int y) {
        // Zero or negative points show nothing and change no totals.
        if (points <= 0) {
            return;
        }
        buttonSprite.setPalette(1);
        // In score-goal levels the popup uses effect type 4, and actionCount and bonusLevel are not
        // updated here.
        if (levelType == 1) {
            Animation effect;
            insertEntity(effect = new Animation(4, new int[]{points, 0, 10, 220, 288}, buttonSprite, x, y), 100);
        } else {
            Animation effect;
            insertEntity(effect = new Animation(2, new int[]{points, 0, 0}, buttonSprite, x, y), 100);
            actionCount += points;
            // isSolved starts a new running gain. Otherwise points accumulate into bonusLevel.
            if (isSolved) {
                bonusLevel = points;
            } else {
                bonusLevel += points;
            }
        }
        // The palette goes back to 0 so later text drawn with buttonSprite uses the default colors.
        buttonSprite.setPalette(0);
    }
    private static void updateGame() {
        // These locals are reset on every call and only get values while the first phase runs. The
        // countdown pass in the same call is the only one that sees them. On later passes the
        // popup checks below see -1 for both.
        int linkCell = -1;
        int bonusCell = -1;
        processKeyHistory();
        // While blinkTicks is positive, the whole update is frozen apart from key handling. Item
        // pickups below set it to 5, 20 or 50 ticks.
        if (blinkTicks > 0) {
            blinkTicks--;
        } else {
            // This counter drives a phase machine. The increment to 1 runs setup and moves
            // straight to 2. Phase 2 counts cells down and phase 3 runs per-cell delays. The final
            // step at 3 or more runs once no cell is still pending. A phase repeats by setting the
            // counter one below itself, so this increment returns it to the same value.
            playStateTickCount++;
            if (playStateTickCount == 1) {
                playStateTickCount = 2;

                for (int cell = 0; cell < 49; cell++) {
                    clearDelay[cell] = 0;
                    cellCountdown[cell] = 0;
                    // Bonus markers from the previous turn are cleared only when this turn has
                    // combos.
                    if (comboTotal != 0)
                        cellBonus[cell] = 0;
                }
                dirtyLeft = boardColumns;
                dirtyRight = 0;
                dirtyTop = boardRows;
                dirtyBottom = 0;
                clearStep = 7;
                turnScore = 0;
                fastTickInterval = 1;

                for (int combo = 0; combo < comboTotal; combo++) {
                    switch (comboLengths[combo]) {
                        case 3:
                            threeMatchCount++;
                            break;
                        case 4:
                            fourMatchCount++;
                            break;
                        case 5:
                            fiveMatchCount++;
                    }
                }
                if (comboTotal > 1) {
                    comboCount++;
                    if (levelBestGroup < comboTotal) {
                        levelBestGroup = comboTotal;
                    }
                    if (bestGroup < comboTotal) {
                        bestGroup = comboTotal;
                    }
                }

                if (levelType == 0 || levelType == 1 || levelType == 2 || levelType == 3 || levelType == 7 ||
                    levelType == 6 || levelType == 8) {
                    int totalPower;
                    if (comboTotal == 0) {
                        // With no combo, the cost is a base of 4 units plus one unit per charged
                        // cell. For example, 3 charged cells give 7 * scoreUnit.
                        turnScore = 4 * scoreUnit;

                        for (int cell = 0; cell < 49; cell++) {
                            if (cellMatchMarks[cell] != 0) {
                                turnScore += scoreUnit;
                            }
                        }
                    } else if (isFreeMode) {
                        int count = 0;
                        for (int k = 0; k < 49; k++) {
                            if (cellMatchMarks[k] != 0) {
                                count++;
                            }
                        }
                        turnScore = count * scoreUnit;
                    } else {
                        totalPower = 0;

                        for (int combo = 0; combo < comboTotal; combo++) {
                            int weight = 1;

                            // Weight is 4 to the power (length minus 3): length 3 gives 1, 4 gives
                            // 4, 5 gives 16. For two combos of lengths 3 and 4 with cascadeStep 1,
                            // cost is (2*5 + 0) * scoreUnit = 10 * scoreUnit.
                            for (int step = comboLengths[combo] - 3; step > 0; step--) {
                                weight *= 4;
                            }

                            totalPower += weight;
                        }
                        turnScore = (comboTotal * totalPower + cascadeStep - 1) * scoreUnit;
                    }
                }
                linkCell = -1;

                for (int combo = 0; combo < comboTotal; combo++) {
                    int len = comboLengths[combo];
                    int bonusPlaced = 0;
                    bonusCell = -1;
                    if (comboTypes[combo] == 2) {
                        for (int offset = 0; offset < len; offset++) {
                            tryFlood(comboStarts[combo] + offset);
                            // A combo longer than 3 that covers a cell the player picked
                            // (secondSelected or firstSelected) gets its bonus value on that cell. Only the
                            // first such cell per combo gets it.
                            if (len > 3 && cascadeStep == 1 && bonusPlaced == 0 && (comboStarts[combo] + offset == secondSelected || comboStarts[combo] + offset == firstSelected)) {
                                cellBonus[comboStarts[combo] + offset] = (byte) len;
                                bonusPlaced = 1;
                            }
                            // linkCell keeps the first picked cell found in any combo, and only
                            // when this turn has more than one combo.
                            if (cascadeStep == 1 && !isFreeMode && levelType != 4 && comboTotal > 1 && (comboStarts[combo] + offset == secondSelected || comboStarts[combo] + offset == firstSelected) && linkCell == -1) {
                                linkCell = comboStarts[combo] + offset;
                            }
                        }

                        // When no picked cell got the bonus, a fixed position is used. Length 4
                        // puts value 4 on the second cell. Lengths 5 and 6 put 7 on the third
                        // cell. Longer combos put 7 on the fourth cell.
                        if (len > 3 && bonusPlaced == 0) {
                            switch (len) {
                                case 4:
                                    cellBonus[comboStarts[combo] + 1] = 4;
                                    break;
                                case 5:
                                    cellBonus[comboStarts[combo] + 2] = 7;
                                    break;
                                case 6:
                                    cellBonus[comboStarts[combo] + 2] = 7;
                                    break;
                                default:
                                    cellBonus[comboStarts[combo] + 3] = 7;
                            }
                        }

                        // bonusCell is overwritten by each combo, so after the loop it holds only
                        // the last combo's cell.
                        if (cascadeStep == 3) {
                            switch (len) {
                                case 3:
                                    bonusCell = comboStarts[combo] + 1;
                                    break;
                                case 4:
                                    bonusCell = comboStarts[combo] + 1;
                                    break;
                                case 5:
                                    bonusCell = comboStarts[combo] + 2;
                                    break;
                                case 6:
                                    bonusCell = comboStarts[combo] + 2;
                                    break;
                                default:
                                    bonusCell = comboStarts[combo] + 3;
                            }
                        }
                    } else {
                        // Vertical combos step by 7, one board row. The fallback and bonusCell
                        // positions match the horizontal ones, scaled by 7.
                        for (int offset = 0; offset < len; offset++) {
                            tryFlood(comboStarts[combo] + offset * 7);
                            if (len > 3 && cascadeStep == 1 && bonusPlaced == 0 && (comboStarts[combo] + offset * 7 == secondSelected || comboStarts[combo] + offset * 7 == firstSelected)) {
                                cellBonus[comboStarts[combo] + offset * 7] = (byte) len;
                                bonusPlaced = 1;
                            }
                            if (cascadeStep == 1 && !isFreeMode && levelType != 4 && comboTotal > 1 && (comboStarts[combo] + offset * 7 == secondSelected || comboStarts[combo] + offset * 7 == firstSelected) && linkCell == -1) {
                                linkCell = comboStarts[combo] + offset * 7;
                            }
                        }

                        if (len > 3 && bonusPlaced == 0) {
                            switch (len) {
                                case 4:
                                    cellBonus[comboStarts[combo] + 7] = 4;
                                    break;
                                case 5:
                                    cellBonus[comboStarts[combo] + 14] = 7;
                                    break;
                                case 6:
                                    cellBonus[comboStarts[combo] + 14] = 7;
                                    break;
                                default:
                                    cellBonus[comboStarts[combo] + 21] = 7;
                            }
                        }
                        if (cascadeStep == 3) {
                            switch (len) {
                                case 3:
                                    bonusCell = comboStarts[combo] + 7;
                                    break;
                                case 4:
                                    bonusCell = comboStarts[combo] + 7;
                                    break;
                                case 5:
                                    bonusCell = comboStarts[combo] + 14;
                                    break;
                                case 6:
                                    bonusCell = comboStarts[combo] + 14;
                                    break;
                                default:
                                    bonusCell = comboStarts[combo] + 21;
                            }
                        }
                    }
                    if (bonusCell != -1) {
                        // The board is 7 by 7 with index row * 7 + column. Each cell is 32 pixels,
                        // so +16 is the cell centre. For example, cell 10 is column 3, row 1,
                        // centre (originX + 112, originY + 48).
                        int x = bonusCell % 7;
                        int y = bonusCell / 7;
                        int textX = boardOriginX + x * 32 + 16;
                        int textY = boardOriginY + y * 32 + 16;
                        Animation anim;
                        insertEntity(anim = new Animation(2, new int[]{452, 7, 1}, textFont, textX, textY), 51);
                    }
                }

                // Every cell is passed through tryFlood after the per-combo calls, not only the
                // combo cells.
                for (int cell = 0; cell < 49; cell++) {
                    tryFlood(cell);
                }

                if (chainCount > bestChain) {
                    bestChain = chainCount;
                }

                iBarShown += comboTotal;

                for (int combo = 0; combo < comboTotal; combo++) {
                    int type;
                    // Type indices 6 and up are special tiles and are not counted. levelMatchesByColor has
                    // room for types 0 to 5 only.
                    if ((type = tileTypes[comboStarts[combo]]) < 6) {
                        levelMatchesByColor[type]++;
                    }
                }

                if (comboTotal >= 1) {
                    // Sound 7 plays instead of 6 when any combo is longer than 3.
                    int kind = 6;
                    int longest = 0;
                    for (int j = 0; j < comboTotal; j++) {
                        if (comboLengths[j] > longest) {
                            longest = comboLengths[j];
                        }
                    }
                    if (longest > 3) {
                        kind = 7;
                    }
                    playSound(kind);
                }
            }

            Animation anim;
            // In level type 6, once goalReached is set, each tick returns here. It also skips
            // settleTowardsTargets until the counter reaches 3 and the level is closed.
            if (levelType == 6 && goalReached) {
                if (playStateTickCount == 3) {
                    turnScore *= fastTickInterval;
                    addScore(turnScore, boardOriginX + (dirtyLeft + dirtyRight) * 32 / 2, boardOriginY + (dirtyTop + dirtyBottom) * 32 / 2);
                    movesCounted = false;
                    if (hiddenItemLevel >= 0) {
                        hiddenItemLevelsDone[hiddenItemLevel] = 1;
                    }
                    saveRecords(true);
                    playStateTickCount = 0;
                    activeCount = 0;
                    clearEntities();
                    setPlayState(6);
                    clipRedraw(3, 281, 14, 13);
                }
                return;
            }

            if (levelType == 6 && movesCounted) {
                if (playStateTickCount == 1) {
                    int titleId;
                    setMessageText(getString(titleId = 354 + hiddenItemLevel));
                    openScreenFixed(1);
                    setMessageText(getString(titleId));
                    setSubtitle(getString(68));
                    setFooter(getString(446));
                    measureContent();
                    startTransition(5, 5);
                } else {
                    movesCounted = false;
                    endTransition();
                }
            }

            if (playStateTickCount == 2) {
                for (int cell = 0; cell < 49; cell++) {
                    if (clearDelay[cell] != 0 && cellCountdown[cell] > 0) {
                        cellCountdown[cell]--;
                        // While any cell is still counting down, this goes back to 1 so the
                        // increment on the next tick lands on 2 again and this phase repeats. When
                        // no cell counts, the value stays 2 and the next tick moves on to 3.
                        playStateTickCount = 1;
                        if (cellCountdown[cell] == 0) {
                            int col = cell % 7;
                            int row = cell / 7;
                            int centerX = boardOriginX + col * 32 + 16;
                            int centerY = boardOriginY + row * 32 + 16;
                            int type = tileTypes[cell] & 0xFF;
                            if (type < 6) {
                                insertEntity(anim = new Animation(1, new int[]{0}, sprites[40 + type], centerX, centerY), 1);
                                // Bonus value 4 shows the bomb. Values 5 to 7 show the gem in
                                // frame set 1. Anything else shows the plain gem.
                                if (cellBonus[cell] > 3 && cellBonus[cell] <= 7) {
                                    if (cellBonus[cell] == 4) {
                                        insertEntity(anim = new Animation(1, new int[]{0}, bombSprite, centerX, centerY), 1);
                                        if (linkCell == -1 && bonusCell == -1) {
                                            insertEntity(anim = new Animation(2, new int[]{454, 9, 1}, textFont, centerX, centerY), 51);
                                        }
                                    } else {
                                        insertEntity(anim = new Animation(1, new int[]{1, type}, gemSprite, centerX, centerY), 1);
                                        if (linkCell == -1 && bonusCell == -1) {
                                            insertEntity(anim = new Animation(2, new int[]{450, 9, 1}, textFont, centerX, centerY), 51);
                                        }
                                    }
                                } else {
                                    insertEntity(anim = new Animation(1, new int[]{0, type}, gemSprite, centerX, centerY), 1);
                                }
                                if (linkCell == cell && bonusCell == -1) {
                                    insertEntity(anim = new Animation(2, new int[]{451, 7, 1}, textFont, centerX, centerY), 51);
                                }
                            } else {
                                int frame = 1;
                                // Special cells show frame 0 when bit 4096 is set, otherwise frame
                                // 1.
                                if ((tileTypes[cell] & 4096) != 0) {
                                    frame = 0;
                                }
                                addEntity(anim = new Animation(1, new int[]{frame}, sprites[14], centerX, centerY));
                            }

                            if (cellMatchMarks[cell] != 0) {
                                // Bits 3840 are the flags set in cascadeStep 3. Bit 4096 is the flag
                                // for length-4 combos. That bit adds a two-frame burst chosen by
                                // whether the charge is 1.
                                if ((tileTypes[cell] & 3840) != 0) {
                                    playSound(7);
                                } else if ((tileTypes[cell] & 4096) != 0) {
                                    int frame = cellMatchMarks[cell] == 1 ? 0 : 2;
                                    addEntity(new Animation(1, new int[]{frame}, sprites[31], centerX, centerY));
                                    addEntity(new Animation(1, new int[]{frame + 1}, sprites[31], centerX, centerY));
                                    playSound(7);
                                }

                                if (type < 6) {
                                    colorUsage[type]--;
                                }
                                // Bit 0x8000 marks a cell cleared during this turn. The final step
                                // removes it from every cell with the mask -32769.
                                tileTypes[cell] |= 0x8000;
                            }
                        }
                    }
                }
                for (int combo = 0; combo < comboTotal; combo++) {
                    int start = comboStarts[combo];
                    if (cellCountdown[start] == 0) {
                        int end;
                        if (comboTypes[combo] == 2) {
                            end = start + comboLengths[combo] - 1;
                        } else {
                            // For a vertical combo, the end cell is (length - 1) rows below the
                            // start. For example, start 3 with length 4 ends at 24.
                            end = start + 7 * (comboLengths[combo] - 1);
                        }
                        int midX = boardOriginX + 16 + (tileOffsetX[start] + tileOffsetX[end]) / 2;
                        int midY = boardOriginY + 16 + (tileOffsetY[start] + tileOffsetY[end]) / 2;
                        insertEntity(new Animation(1, 5, sprites[14], 2, midX, midY, -1), 1);
                    }
                }
            }

            if (playStateTickCount == 3) {
                // While a key in mask 16416 is held, every pending delay is set to 1 so all of
                // them expire in the loop below on this same tick.
                if ((keysHeld & 16416) != 0) {
                    for (int cell = 0; cell < 49; cell++) {
                        if (clearDelay[cell] > 0) {
                            clearDelay[cell] = 1;
                        }
                    }
                }
                for (int cell = 0; cell < 49; cell++) {
                    if (clearDelay[cell] > 0) {
                        // While any delay remains, this drops to 2 so the next increment returns
                        // to 3 and this loop runs again. It also keeps the final step at the
                        // bottom from running until every delay has reached zero.
                        playStateTickCount = 2;
                        clearDelay[cell]--;
                        if (isBoardReady && clearDelay[cell] == 0) {
                            int col = cell % 7;
                            int row = cell / 7;
                            int tileX = boardOriginX + col * 32;
                            int tileY = boardOriginY + row * 32;
                            cellClearCounts[cell]++;
                            if (cellClearCounts[cell] > maxCellClearCount) {
                                maxCellClearCount = cellClearCounts[cell];
                            }
                            if (cellHitsLeft[cell] > 0) {
                                addEntity(anim = new Animation(1, new int[]{0}, sprites[35], tileX, tileY));
                                markActive(anim);
                                cellHitsLeft[cell]--;
                                if (cellHitsLeft[cell] == 0) {
                                    // When a cell's last hit is used up and holds no item, a draw
                                    // under 5 from randomBelow(100) places item 20. This needs the
                                    // level unlocked and energy below half.
                                    if (cellItems[cell] == -1 && timedModes[levelType] && energyLeft < energyMax / 2 && randomBelow(100) < 5) {
                                        cellItems[cell] = 20;
                                    }

                                    if (levelType == 2) {
                                        clearedCellCount++;
                                        if (clearedCellCount == boardCellCount) {
                                            goalReached = true;

                                            // Level type 2 is won once every board cell has taken
                                            // its last hit.
                                            cellClearModeLevelsDone[cellClearModeLevel] = 1;
                                        }
                                    }

                                    sprites[35].paintFrame(screenGraphics, 3, tileX, tileY, 0, 0, 0);
                                }
                            } else {
                                addEntity(anim = new Animation(1, new int[]{1}, sprites[35], tileX, tileY));
                                markActive(anim);
                            }
                            playSound(-2);
                            if (cellItems[cell] >= 0) {
                                int item = cellItems[cell];
                                tileX += 16;
                                tileY += 16;
                                if (item == 20) {
                                    // Item 20 restores a quarter of the maximum energy, capped at
                                    // the maximum. With energyMax 100 and 90 current, the result
                                    // is 100, not 115.
                                    energyLeft += energyMax / 4;
                                    if (energyLeft > energyMax) {
                                        energyLeft = energyMax;
                                    }

                                    playSound(10);
                                    (anim = new Animation(1, new int[]{0}, sprites[36], tileX, tileY)).frameDelay = 3;
                                    addEntity(anim);
                                    markActive(anim);
                                    blinkTicks = 5;
                                    cellItems[cell] = -1;
                                } else if (item == 768) {
                                    showBonus(4, tileX, tileY);
                                    blinkTicks = 5;
                                    cellItems[cell] = -1;
                                } else if (item == 512) {
                                    showBonus(3, tileX, tileY);
                                    blinkTicks = 5;
                                    cellItems[cell] = -1;
                                } else if (item == 256) {
                                    showBonus(2, tileX, tileY);
                                    blinkTicks = 5;
                                    cellItems[cell] = -1;
                                } else if (item == 30) {
                                    playSound(11);
                                    (anim = new Animation(1, new int[]{hiddenItemLevel}, sprites[37], tileX, tileY)).tint = 65536;
                                    anim.frameDelay = 3;
                                    addEntity(anim);
                                    addEntity(new Animation(0, 20, sprites[30], 0, tileX, tileY, -1));
                                    addEntity(new Animation(0, 20, sprites[14], 2, tileX, tileY, -1));
                                    blinkTicks = 20;
                                    cellItems[cell] = -1;
                                    goalReached = true;
                                    clipRedraw(3, 281, 14, 13);
                                } else {
                                    playSound(11);
                                    // In this branch the item value indexes goalIconX and
                                    // goalItemStates. Only values 0 to 4 fit there.
                                    int threshold = goalIconX[item];
                                    int bonusFlag = -1;
                                    // The first pickup of each item marks it with 30 and passes
                                    // flag 10 to the animation. Repeat pickups pass -1.
                                    if (goalItemStates[item] == 0) {
                                        goalItemStates[item] = 30;
                                        bonusFlag = 10;
                                    }
                                    (anim = new Animation(5, new int[]{threshold, 13, item, 9, bonusFlag}, sprites[34], tileX, tileY)).frameDelay = 3;
                                    insertEntity(anim, 90);
                                    markActive(anim);
                                    addEntity(new Animation(0, 10, sprites[30], 0, tileX, tileY, -1));
                                    addEntity(new Animation(0, 10, sprites[14], 2, tileX, tileY, -1));

                                    boolean allCollected = true;

                                    for (int i = 0; i < 5; i++) {
                                        if (goalItemStates[i] == 0) {
                                            allCollected = false;
                                        }
                                    }

                                    // The collected cell becomes type 26 with no charge.
                                    // revealCell, markCell and hintCell handle that type
                                    // specially.
                                    tileTypes[cell] = 26;
                                    cellMatchMarks[cell] = 0;
                                    aTileState[cell] = 2;
                                    drawTileBase(screenGraphics, cell, boardOriginX + tileOffsetX[cell], boardOriginY + tileOffsetY[cell]);
                                    // Collecting all five items starts the bonus round with a
                                    // 50-tick pause. It also spawns six sparks at x 20 to 219 and
                                    // y 40 to 257 when randomBelow stays below its argument.
                                    if (allCollected) {
                                        blinkTicks = 50;
                                        levelCleared = true;
                                        goalReached = true;
                                        clipRedraw(3, 281, 14, 13);

                                        collectModeLevelsDone[collectModeLevel] = 1;

                                        for (int i = 0; i < 6; i++) {
                                            int sparkX = 20 + randomBelow(200);
                                            int sparkY = 40 + randomBelow(218);
                                            (anim = new Animation(0, 5, sprites[40 + i], 0, sparkX, sparkY, -1)).frameDelay = 10 + i * 5;
                                            addEntity(anim);
                                        }
                                        playSound(11);
                                    } else {
                                        blinkTicks = 5;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The final step runs once no delay is pending and aliveCount is zero.
            if (playStateTickCount >= 3 && aliveCount == 0) {
                turnScore *= fastTickInterval;
                addScore(turnScore, boardOriginX + (dirtyLeft + dirtyRight) * 32 / 2, boardOriginY + (dirtyTop + dirtyBottom) * 32 / 2);
                // Level type 1 is won when actionCount plus this turn's cost reaches targetScore.
                if (levelType == 1 && actionCount + turnScore >= targetScore) {
                    goalReached = true;

                    scoreModeLevelsDone[scoreModeLevel] = 1;
                }

                // Level type 8 ends as soon as actionCount reaches the next entry in campaignTargetScores. It
                // returns before the flag cleanup and tile placement below.
                if (levelType == 8) {
                    lastScore = actionCount;
                    if (actionCount >= campaignTargetScores[levelIndex + 1]) {
                        goalReached = true;
                        playStateTickCount = 0;
                        activeCount = 0;
                        setPlayState(6);
                        clipRedraw(3, 281, 14, 13);
                        return;
                    }
                }

                for (int cell = 0; cell < 49; cell++) {
                    tileTypes[cell] &= -32769;
                }

                int cell;
                int combo;
                if (cascadeStep == 1 && !isFreeMode) {
                    for (combo = 0; combo < comboTotal; combo++) {
                        int len;
                        if ((len = comboLengths[combo]) >= 4) {
                            // The search visits the middle first and then alternates outward. The
                            // step goes -1, +2, -3, +4, so length 5 visits 2, 1, 3, 0, 4. It stops
                            // at the first plain tile (types 0 to 5) or when a position leaves the
                            // combo, and that leaves -1.
                            int pos = len / 2;
                            int stepDir = -1;

                            // search outward from the middle of the combo for a plain tile
                            do {
                                if (comboTypes[combo] == 2) {
                                    cell = comboStarts[combo] + pos;
                                } else {
                                    cell = comboStarts[combo] + pos * 7;
                                }

                                if (tileTypes[cell] >= 0 && tileTypes[cell] < 6) {
                                    break;
                                }

                                cell = -1;
                                pos += stepDir;
                                if (stepDir < 0) {
                                    stepDir = 1 - stepDir;
                                } else {
                                    stepDir = -1 - stepDir;
                                }
                            } while (pos >= 0 && pos < len);

                            if (cell != -1) {
                                // Length 4 gets flag 4096 and sound 12. Length 5 or more gets flag
                                // 128 and sound 14.
                                int flag = 4096;
                                if (len >= 5) {
                                    flag = 128;
                                }

                                if (flag == 4096) {
                                    playSound(12);
                                } else {
                                    playSound(14);
                                }

                                // Only the low byte, the colour, is kept, so earlier flags are
                                // replaced by the new one.
                                int baseType = tileTypes[cell] & 255;
                                tileTypes[cell] = baseType | flag;
                                cellMatchMarks[cell] = 0;
                                addUnlockFlag(tileTypes[cell]);
                            }
                        }
                    }

                    if (levelType != 4 && comboTotal > 1) {
                        // This picks a random starting cell across all combos. It then walks
                        // forward, wrapping through the combos, until it finds a plain tile or
                        // comes back to the start. The loop always ends, and nothing is placed
                        // when no plain tile is left.
                        int pickCombo = randomBelow(comboTotal);
                        int pickPos = randomBelow(comboLengths[pickCombo]);
                        int startCombo = pickCombo;
                        int startPos = pickPos;
                        int target;

                        boolean valid;
                        do {
                            if (comboTypes[pickCombo] == 2) {
                                target = comboStarts[pickCombo] + pickPos;
                            } else {
                                target = comboStarts[pickCombo] + pickPos * 7;
                            }

                            valid = tileTypes[target] >= 0 && tileTypes[target] < 6;
                            if (!valid) {
                                ++pickPos;

                                if (pickPos >= comboLengths[pickCombo]) {
                                    pickPos = 0;
                                    ++pickCombo;
                                    if (pickCombo >= comboTotal) {
                                        pickCombo = 0;
                                    }
                                }
                            }
                        } while ((pickPos != startPos || pickCombo != startCombo) && !valid);

                        if (valid) {
                            tileTypes[target] = 21;

                            playSound(12);

                            cellMatchMarks[target] = 0;

                            addUnlockFlag(tileTypes[target]);
                        }
                    }
                } else if (levelType != 4 && cascadeStep == 3 && !isFreeMode) {
                    // Bonus mode 3 uses the same middle-out search for every combo of any length
                    // and sets flags 0xf00 on the cell found.
                    for (combo = 0; combo < comboTotal; combo++) {
                        int len = comboLengths[combo];
                        int pos = len / 2;
                        int stepDir = -1;

                        do {
                            if (comboTypes[combo] == 2) {
                                cell = comboStarts[combo] + pos;
                            } else {
                                cell = comboStarts[combo] + pos * 7;
                            }

                            if (tileTypes[cell] >= 0 && tileTypes[cell] < 6) {
                                break;
                            }

                            cell = -1;
                            pos += stepDir;
                            if (stepDir < 0) {
                                stepDir = 1 - stepDir;
                            } else {
                                stepDir = -1 - stepDir;
                            }
                        } while (pos >= 0 && pos < len);

                        if (cell != -1) {
                            playSound(12);
                            int baseType = tileTypes[cell] & 255;
                            tileTypes[cell] = baseType | 0xf00;
                            cellMatchMarks[cell] = 0;
                            addUnlockFlag(tileTypes[cell]);
                        }
                    }
                }

                // Cells still holding a charge after placement become type 25.
                for (cell = 0; cell < 49; cell++) {
                    if (cellMatchMarks[cell] != 0) {
                        tileTypes[cell] = 25;
                    }
                }

                isFreeMode = false;
                playStateTickCount = 0;
                playState = 4;
            }
            settleTowardsTargets(2);
        }
    }
    private static void revealCell(int cell) {
        int type;
        // A type-26 cell is reset only when it still holds an item from 0 to 4. Otherwise it stays
        // as it is.
        if (tileTypes[cell] == 26) {
            if (cellItems[cell] < 0 || cellItems[cell] >= 5) {
                return;
            }
            tileTypes[cell] = 0;
        }

        // Only plain colours 0 to 5 get the pop animations. Every cell that reaches this point
        // ends as type 25.
        if ((type = tileTypes[cell] & 255) < 6) {
            int x = boardOriginX + tileOffsetX[cell] + 16;
            int y = boardOriginY + tileOffsetY[cell] + 16;
            Animation anim;
            addEntity(anim = new Animation(1, new int[]{0}, sprites[40 + type], x, y));
            addEntity(anim = new Animation(1, new int[]{0, type}, gemSprite, x, y));
        }

        tileTypes[cell] = 25;
    }
    private static void markCell(int cell) {
        // Type-26 cells are skipped. Other cells show frame 2 and become type 25.
        if (tileTypes[cell] == 26) {
            return;
        }
        int x = boardOriginX + tileOffsetX[cell];
        int y = boardOriginY + tileOffsetY[cell];
        Animation anim;
        addEntity(anim = new Animation(1, new int[]{2}, sprites[35], x, y));
        tileTypes[cell] = 25;
    }
    private static void hintCell(int cell) {
        // Type-26 cells are skipped. The cell type is left unchanged, and only the slower frame-2
        // animation is shown.
        if (tileTypes[cell] == 26) {
            return;
        }
        int x = boardOriginX + tileOffsetX[cell];
        int y = boardOriginY + tileOffsetY[cell];
        Animation anim;
        (anim = new Animation(1, new int[]{2}, sprites[35], x, y)).frameDelay = 10;
        addEntity(anim);
    }
    /**
     * Timeline driven by playStateTickCount, advanced once per call. Step 1 settles the scores and steps
     * 2 to 99 sweep the board. The counter then jumps ahead, so 215 clears entities and 216
     * switches to mode 46 and resets the counter. Needs boardColumns > 0 for the divisions.
     */
    private static void updateLevelCompleteSweep()
    {
        playStateTickCount++;
        if(playStateTickCount == 1)
        {
            firstSelected = -1;
        }
        if(playStateTickCount == 1)
        {
            playSound(8);
        }
        // The campaign total is updated before computeScoreGrade, completeLevel and saveRecords
        // are called, so they run with the new total in place.
        if(playStateTickCount == 1 && goalReached && campaignMode)
        {
            campaignTotalScore += actionCount;
            computeScoreGrade();
            cityFinished = completeLevel();
            saveRecords(true);
        } else
        if(playStateTickCount == 216 && goalReached && !campaignMode)
        {
            freePlayTotalScore += actionCount;
        }
        if(playStateTickCount < 2)
        {
            return;
        }
        if(playStateTickCount < 100)
        {
            // clear cells pairwise from both ends of the board towards the middle
            int i = playStateTickCount - 2;
            // Sweep position i maps to a front cell frontCell and its mirror mirrorCell counted from the far
            // corner of the active board. On a 7 by 7 board, i = 0 gives cells 0 and 48, and i =
            // 24 gives 24 twice, the centre. At i = 25 the front has passed the back.
            int l = i % boardColumns;
            int sweepRow = i / boardColumns;
            int frontCell = l + sweepRow * 7;
            int mirrorCell = (boardColumns - l) - 1 + ((boardRows - sweepRow) - 1) * 7;
            if(frontCell <= mirrorCell)
            {
                revealCell(frontCell);
                revealCell(mirrorCell);
                hintCell(frontCell);
                hintCell(mirrorCell);
            }
            // The hiding pass trails the reveal by 18 steps, so each pair stays revealed for 18
            // ticks before it is hidden. It ends the sweep once its own front passes the back. On
            // a 7 by 7 board that happens at playStateTickCount 45, well inside the 100-step window.
            i = (playStateTickCount - 2) - 18;
            if(i >= 0)
            {
                l = i % boardColumns;
                sweepRow = i / boardColumns;
                frontCell = l + sweepRow * 7;
                mirrorCell = (boardColumns - l) - 1 + ((boardRows - sweepRow) - 1) * 7;
                if(mirrorCell < frontCell)
                {
                    if(levelType != 8)
                    {
                        // Jumping to 203 leaves 11 idle ticks (204 to 214) before step 215.
                        // levelType 8 jumps to 214 and so reaches 215 on the very next tick.
                        playStateTickCount = 203;
                        return;
                    } else
                    {
                        playStateTickCount = 214;
                        return;
                    }
                }
                clearDelay[frontCell] = 0;
                clearDelay[mirrorCell] = 0;
                drawnTiles[frontCell] = -1;
                drawnTiles[mirrorCell] = -1;
            }
        } else
        if(playStateTickCount == 215)
        {
            if(goalReached)
            {
                clearEntities();
            }
        } else
        if(playStateTickCount == 216)
        {
            setPlayState(46);
            // dirtyCount has paintLevelResults build the results panel once.
            dirtyCount = -1;
            playStateTickCount = 0;
        }
    }
    /**
     * Play state 7, time up. levelType 0 marks bonus cells on step 1 and starts their animations on
     * step 4. Other types sweep the board in mirrored pairs over steps 2 to 29. Step 30 opens the
     * game-over menu for every type.
     */
    private static void updateTimeUp()
    {
        playStateTickCount++;
        if(playStateTickCount == 1)
        {
            cityFinished = false;
            if(levelType == 0)
            {
                for(int i = 0; i < 49; i++)
                {
                    // Only bonus values 0 to 4 take part. Cells with -1 or 5 and above are skipped
                    // here and again on step 4, so both passes touch the same cells.
                    if(cellItems[i] == -1 || cellItems[i] >= 5)
                    {
                        continue;
                    }
                    tileTypes[i] = 26;
                    // Pixel origin of the cell at 32 per cell: cell 9 (column 2, row 1) gives 64,
                    // 32. pushTilesAwayFrom gets these board-relative values; the effect gets them
                    // after the board offset is added.
                    int j = 32 * (i % 7);
                    int k = 32 * (i / 7);
                    pushTilesAwayFrom(j, k, 200);
                    j += boardOriginX;
                    k += boardOriginY;
                    addEntity(new Animation(1, new int[] {
                        0
                    }, sprites[35], j, k));
                }

                drawBoardTiles();
            }
        }
        if(levelType == 0)
        {
            if(playStateTickCount == 4)
            {
                for(int k = 0; k < 49; k++)
                {
                    if(cellItems[k] == -1 || cellItems[k] >= 5)
                    {
                        continue;
                    }
                    int l = cellItems[k];
                    int effectX = 32 * (k % 7);
                    int effectY = 32 * (k / 7);
                    // Adding 16 centres the effect in its 32-pixel cell.
                    effectX += boardOriginX + 16;
                    effectY += boardOriginY + 16;
                    insertEntity(new Animation(5, new int[] {
                        effectX, effectY, l, 100, 0
                    }, sprites[34], effectX, effectY), 90);
                }

            }
        } else
        if(playStateTickCount >= 2 && playStateTickCount < 30)
        {
            int l = playStateTickCount - 2;
            int sweepCol = l % boardColumns;
            int sweepRow = l / boardColumns;
            int frontCell = sweepCol + sweepRow * 7;
            int mirrorCell = (boardColumns - sweepCol) - 1 + ((boardRows - sweepRow) - 1) * 7;
            if(frontCell <= mirrorCell)
            {
                markCell(frontCell);
                markCell(mirrorCell);
            }
            // Unlike the clear phase there is no trailing delay, so each pair is marked and hidden
            // in the same tick. The 28-step window covers a 7 by 7 board, whose centre is reached
            // at playStateTickCount 26.
            if((l = playStateTickCount - 2) >= 0)
            {
                sweepCol = l % boardColumns;
                sweepRow = l / boardColumns;
                frontCell = sweepCol + sweepRow * 7;
                if((mirrorCell = (boardColumns - sweepCol) - 1 + ((boardRows - sweepRow) - 1) * 7) < frontCell)
                {
                    return;
                }
                clearDelay[frontCell] = 0;
                clearDelay[mirrorCell] = 0;
                drawnTiles[frontCell] = -1;
                drawnTiles[mirrorCell] = -1;
            }
        }
        if(playStateTickCount == 30)
        {
            menuCursor = 1;
            setState(4);
            openMenu(gameOverMenu);
        }
    }
    private static void handleResume()
    {
        if(campaignMode)
        {
            stopCurrentSound();
            showUnlockNoticeOrEndLevel();
            return;
        } else
        {
            continueAfterReward();
            return;
        }
    }
    private static void restartLevel()
    {
        playSound(28);
        setPlayState(8);
        saveRecords(true);
    }
    /**
     * A key press only counts from the 10th tick on; input during the first 9 ticks is ignored.
     */
    private static void updateLevelResults()
    {
        playStateTickCount++;
        dirtyFlag = -1;
        if(campaignMode && playStateTickCount == 1 && mapScrollStep > 0)
        {
            playSound(17);
        }
        if(playStateTickCount >= 10 && keysPressed != 0)
        {
            stopCurrentSound();
            resetCounts();
            if(campaignMode)
            {
                if(milestoneBonus == -1)
                {
                    handleResume();
                    return;
                }
                dirtyFlag = -1;
                dirtyCount = -1;
                // If no scene is entered below, the counter is back at 0. The screen stays and the
                // 10-tick wait starts again.
                playStateTickCount = 0;
                determineAchievementToShow();
                if(achievementToShow >= 65 && achievementPopupPage == 0)
                {
                    enterScene(1);
                    return;
                }
            } else
            {
                dirtyFlag = -1;
                dirtyCount = -1;
                playStateTickCount = 0;
                determineAchievementToShow();
                // Defers setPlayState(21) by one tick. The counter is back at 0, so the next call fails
                // the 10-tick test and takes the isWon branch.
                if(achievementToShow != 0 && achievementToShow != 64)
                {
                    isWon = true;
                    return;
                }
                handleResume();
                return;
            }
        } else
        if(isWon)
        {
            isWon = false;
            dirtyFlag = -1;
            dirtyCount = -1;
            playStateTickCount = 0;
            setPlayState(21);
        }
    }
    /**
     * Two passes. When dirtyCount is non-zero, the ranking and all text are laid out again
     * through screenGraphics. When dirtyFlag is non-zero, the background, footer and colour
     * icons are drawn to the given graphics. Each flag is cleared when handled.
     */
    private static void paintLevelResults(Graphics scoreboard)
    {
        if(dirtyCount != 0)
        {
            dirtyCount = 0;
            for(int i = 0; i < 6; i++)
            {
                colorOrder[i] = i;
            }

            // sort colours by score, highest first
            boolean flag;
            // Sorts the six colour indices by score, highest first. Swapping only on a strictly
            // lower score keeps ties in index order.
            do
            {
                flag = true;
                for(int j = 0; j < 5; j++)
                {
                    if(levelGemsByColor[colorOrder[j]] >= levelGemsByColor[colorOrder[j + 1]])
                    {
                        continue;
                    }
                    flag = false;
                    int k = colorOrder[j];
                    colorOrder[j] = colorOrder[j + 1];
                    colorOrder[j + 1] = k;
                }

            } while(!flag);
            // Zero scores at the end of the order are dropped from the ranking. With all six at
            // zero, nothing is listed.
            colorRankCount = 6;
            while(colorRankCount > 0 && levelGemsByColor[colorOrder[colorRankCount - 1]] == 0)
            {
                colorRankCount--;
            }
            drawMenuBackground();
            drawPanel(screenGraphics, 63, 173, true, textFont, getString(79), true);
            // Rows are 17 pixels apart, starting 10 pixels below the panel top.
            rowTop = messageBoxTop + 10;
            rowIndex = 0;
            int j = mapScrollStep <= 0 ? 0 : 32;
            if(campaignMode)
            {
                drawIndexedRow(j, rowTop + rowIndex * 17, 98, formatCurrency(actionCount));
                rowIndex++;
            } else
            if(levelType != 4)
            {
                drawIndexedRow(j, rowTop + rowIndex * 17, 98, formatCurrency(actionCount));
                rowIndex++;
            }
            if(campaignMode)
            {
                textFont.drawString(screenGraphics, getString(99), 22, rowTop + rowIndex * 17, 20);
                textFont.drawString(screenGraphics, formatCurrency(campaignTotalScore), 218, rowTop + rowIndex * 17, 24);
            } else
            {
                textFont.drawString(screenGraphics, getString(99), 22, rowTop + rowIndex * 17, 20);
                textFont.drawString(screenGraphics, formatCurrency(freePlayTotalScore), 218, rowTop + rowIndex * 17, 24);
            }
            rowIndex++;
            // An encoding failure from the String constructor skips the remaining label rows, and
            // rowIndex stays where it stopped.
            try
            {
                drawLabelRow(rowTop + rowIndex * 17, 97, new String(numberBuffer, 0, formatNumber(levelGemsCleared, 10, -1), "iso8859-1"));
                rowIndex++;
                drawLabelRow(rowTop + rowIndex * 17, 100, new String(numberBuffer, 0, formatNumber(comboCount, 10, -1), "iso8859-1"));
                rowIndex++;
                drawLabelRow(rowTop + rowIndex * 17, 81, new String(numberBuffer, 0, formatNumber(levelBestGroup, 10, -1), "iso8859-1"));
                rowIndex++;
                drawLabelRow(rowTop + rowIndex * 17, 82, new String(numberBuffer, 0, formatNumber(levelBestChainStep, 10, -1), "iso8859-1"));
                rowIndex++;
            }
            catch(Exception ignored) { }
            for(j = 0; j < colorRankCount; j++)
            {
                // Icons and numbers share evenly spaced columns across 240 pixels: with 3 colours,
                // x is 60, 120 and 180. Numbers sit 17 pixels below the icons (rowTop + 146
                // against rowTop + 129).
                int k = ((j + 1) * 240) / (colorRankCount + 1);
                int l = levelGemsByColor[colorOrder[j]];
                textFont.drawString(screenGraphics, Integer.toString(l), k, rowTop + 10 + 136, 17);
            }

        }
        if(dirtyFlag != 0)
        {
            dirtyFlag = 0;
            scoreboard.drawImage(offscreenImage, 0, 0, 0);
            drawMenuFooter(scoreboard, textFont, getString(71), 1);
            for(int l = 0; l < colorRankCount; l++)
            {
                int rankIconX = ((l + 1) * 240) / (colorRankCount + 1);
                drawTile(scoreboard, colorOrder[l], rankIconX, rowTop + 10 + 119, true);
            }

        }
    }
    /**
     * Bit 0x40 of unlockedMask shows every entry as unlocked. Otherwise an entry is unlocked when
     * its scoreModeLevelsDone value is 1.
     */
    private static void paintLevelSelect()
    {
        String description = getString(200);
        if(scoreModeLevelsDone[pageIndex] == 1 || (unlockedMask & 0x40) != 0)
        {
            description = getString(201 + pageIndex);
        }
        drawDialogWithoutExtraHeight(screenGraphics, 149, 210, textFont, getString(selectorTitleId), textFont, description, 216, 3, sprites[37], 15, false, 10, pageIndex + 1, selectorPageCount);
        int j = messageBoxTop + 10;
        // All frames share one origin. The frame for the current page (31 + pageIndex) is drawn
        // last, so it lies over the others.
        for(int k = 0; k < 15; k++)
        {
            if(scoreModeLevelsDone[k] == 1 || (unlockedMask & 0x40) != 0)
            {
                sprites[37].paintFrame(screenGraphics, 16 + k, 120, j, 0, 0, 0);
            }
        }

        sprites[37].paintFrame(screenGraphics, 31 + pageIndex, 120, j, 0, 0, 0);
    }
    /**
     * Picks the first puzzle level among 0 to 13 not yet done. When all of those are done, level
     * 14 is played, and its done flag is cleared first.
     */
    private static void loadLevel()
    {
        puzzleModeLevel = -1;
        if(puzzleModeLevelsDone[14] == 1)
        {
            puzzleModeLevelsDone[14] = 0;
        }
        do
        {
            puzzleModeLevel++;
        } while(puzzleModeLevel < 14 && puzzleModeLevelsDone[puzzleModeLevel] == 1);
        openLibrary("/d7", true);
        byte levelBytes[] = getLibData(puzzleModeLevel, false);
        closeLibrary();
        // Level data layout: byte 0 is columns and byte 1 is rows, each capped at 7. Then comes
        // one byte per active cell, row by row, from offset 2.
        boardColumns = levelBytes[0];
        boardRows = levelBytes[1];
        if(boardColumns > 7)
        {
            boardColumns = 7;
        }
        if(boardRows > 7)
        {
            boardRows = 7;
        }
        gemColorCount = 6;
        int offset = 2;
        maxCellClearCount = 0;
        int i = 0;
        for(int j = 0; j < 7; j++)
        {
            for(int k = 0; k < 7; k++)
            {
                comboMarks[i] = 0;
                clearDelay[i] = 1;
                cellClearCounts[i] = 0;
                if(k < boardColumns && j < boardRows)
                {
                    // Masking with 0xff reads the byte as 0 to 255. Bit 0x40 becomes 0x1000 and
                    // bit 0x80 stays 0x80, and both keep the low 6 bits. The 0x40 test runs first
                    // and drops bit 0x80, so a byte with both bits set ends up with only 0x1000.
                    tileTypes[i] = levelBytes[offset++] & 0xff;
                    // map the level file's flag bits onto the tile flag bits
                    if((tileTypes[i] & 0x40) != 0)
                    {
                        tileTypes[i] = tileTypes[i] & 0x3f | 0x1000;
                    }
                    if((tileTypes[i] & 0x80) != 0)
                    {
                        tileTypes[i] = tileTypes[i] & 0x3f | 0x80;
                    }
                } else
                {
                    // Cells outside the level's area get 26.
                    tileTypes[i] = 26;
                }
                tileOffsetX[i] = k * 32;
                tileOffsetY[i] = j * 32;
                tileTargetX[i] = k * 32;
                tileTargetY[i] = j * 32;
                drawnTiles[i] = tileTypes[i];
                aTileState[i] = 2;
                i++;
            }

        }

        // snapIndex -1 means the next saveSnapshot writes row 0.
        snapIndex = -1;
        snapMax = -1;
        undoEmpty = true;
        movesCounted = false;
        possibleMoves = 0;
        matchedCellsTotal = 0;
        levelNumber = puzzleModeLevel;
        layoutColumns = boardColumns;
        layoutRows = boardRows;
        // Last pixel inside the board: 7 columns give 223.
        boardWidth = 32 * layoutColumns - 1;
        boardHeight = 32 * layoutRows - 1;
    }
    /**
     * Undo and redo, for levelType 4 only. Key bit 2 steps back and stops at row 0; bit 8 steps
     * forward and stops at snapMax. actionCount follows each step.
     */
    private static void undoMove() {
        if(levelType != 4)
            return;
        if((keysPressed & 2) != 0)
        {
            if(snapIndex <= 0)
                return;
            actionCount--;
            snapIndex--;
        } else
        if((keysPressed & 8) != 0)
        {
            if(snapIndex == snapMax)
                return;
            actionCount++;
            snapIndex++;
        } else
        {
            return;
        }
        for(int i = 0; i < 49; i++)
            tileTypes[i] = snapshotBoards[snapIndex][i];

        // Field order must match saveSnapshot: 0 to 13 are scalar counters, 14 to 19 are totalGemsByColor
        // and 20 to 25 are colorUsage.
        totalGemsCleared = snapshotData[snapIndex][0];
        bestGroup = snapshotData[snapIndex][1];
        bestChainStep = snapshotData[snapIndex][2];
        lineBlastCount = snapshotData[snapIndex][3];
        refusedSwapCount = snapshotData[snapIndex][4];
        bestChain = snapshotData[snapIndex][5];
        threeMatchCount = snapshotData[snapIndex][6];
        fourMatchCount = snapshotData[snapIndex][7];
        fiveMatchCount = snapshotData[snapIndex][8];
        levelGemsCleared = snapshotData[snapIndex][9];
        chainCount = snapshotData[snapIndex][10];
        comboCount = snapshotData[snapIndex][11];
        levelBestGroup = snapshotData[snapIndex][12];
        levelBestChainStep = snapshotData[snapIndex][13];
        for(int j = 0; j < 6; j++)
        {
            totalGemsByColor[j] = snapshotData[snapIndex][14 + j];
            colorUsage[j] = snapshotData[snapIndex][20 + j];
        }

        // playStateTickCount and playState are reset and moves recomputed, so play resumes from the
        // restored board.
        playStateTickCount = 0;
        playState = 0;
        findPossibleMoves();
        paintButtons(screenGraphics);
    }
    /**
     * Records the current board as the next undo row. snapMax is set to the new row, so any redo
     * rows beyond it are dropped. snapshotBoards and snapshotData need a row at snapIndex + 1; no
     * bound is checked here.
     */
    private static void saveSnapshot()
    {
        snapIndex++;
        for(int i = 0; i < 49; i++)
        {
            snapshotBoards[snapIndex][i] = tileTypes[i];
        }

        snapshotData[snapIndex][0] = totalGemsCleared;
        snapshotData[snapIndex][1] = bestGroup;
        snapshotData[snapIndex][2] = bestChainStep;
        snapshotData[snapIndex][3] = lineBlastCount;
        snapshotData[snapIndex][4] = refusedSwapCount;
        snapshotData[snapIndex][5] = bestChain;
        snapshotData[snapIndex][6] = threeMatchCount;
        snapshotData[snapIndex][7] = fourMatchCount;
        snapshotData[snapIndex][8] = fiveMatchCount;
        snapshotData[snapIndex][9] = levelGemsCleared;
        snapshotData[snapIndex][10] = chainCount;
        snapshotData[snapIndex][11] = comboCount;
        snapshotData[snapIndex][12] = levelBestGroup;
        snapshotData[snapIndex][13] = levelBestChainStep;
        for(int j = 0; j < 6; j++)
        {
            snapshotData[snapIndex][14 + j] = totalGemsByColor[j];
            snapshotData[snapIndex][20 + j] = colorUsage[j];
        }

        snapMax = snapIndex;
        undoEmpty = false;
    }
    /**
     * Soft-key labels are not drawn in subStates 6 and 7. A pressed key blinks by alternating
     * frames 1 and 0 with globalTickCount. Frame 0 is set again at the end.
     */
    private static void paintButtons(Graphics graphics)
    {
        if(playState != 7 && playState != 6)
        {
            buttonSprite.setPalette(1);
            if(pressedGameButton == 1)
            {
                buttonSprite.setPalette(1 - globalTickCount % 2);
            }
            buttonSprite.drawString(graphics, getString(75), 44, 292, 36);
            buttonSprite.setPalette(1);
            if(pressedGameButton == 2)
            {
                buttonSprite.setPalette(1 - globalTickCount % 2);
            }
            buttonSprite.drawString(graphics, getString(76), 189, 292, 40);
            buttonSprite.setPalette(0);
            return;
        }
    }
    private static void paintMemoryGame(Graphics game)
    {
        PaintUI();
        game.drawImage(offscreenImage, 0, 0, 0);
        if(firstSelected != -1)
        {
            // Adding 16 puts the selected card's centre in its 32-pixel cell.
            drawTile(game, tileTypes[firstSelected], boardOriginX + tileOffsetX[firstSelected] + 16, boardOriginY + tileOffsetY[firstSelected] + 16, false);
        }
        if(secondSelected != -1)
        {
            drawTile(game, tileTypes[secondSelected], boardOriginX + tileOffsetX[secondSelected] + 16, boardOriginY + tileOffsetY[secondSelected] + 16, false);
        }
        if(tilesLeft == 0)
        {
            showBoardCursor = false;
        } else
        {
            showBoardCursor = true;
        }
        drawEntities(game);
        drawButtonAnimations(game);
        PaintBarEffect(game);
        dirtyCount = 0;
    }
    /**
     * Memory game tick. A selection restarts playStateTickCount. Step 2 turns the cards face up and step
     * 6 compares them. Step 10 turns a mismatch back or completes the level. Step 12, reached only
     * with no tiles left, saves and switches to mode 6. After completion the counter keeps
     * running, so step 12 is reached.
     */
    private static void updateMemoryGame()
    {
        if(!goalReached)
        {
            // 12 ticks count as one second. energyLeft only counts down while the level is
            // unfinished.
            tickCounter++;
            if(tickCounter >= 12)
            {
                tickCounter = 0;
                totalPlaySeconds++;
                energyLeft--;
            }
            playStateTickCount++;
            processKeyHistory();
            if((keysPressed & 0x4020) != 0)
            {
                if(firstSelected == -1 || secondSelected == -1)
                {
                    int pickedCell = cursorCol + cursorRow * 7;
                    // Only face-down cards (25) not already chosen can be picked. Matched cards
                    // carry 0x8000 and fail the test.
                    if(tileTypes[pickedCell] != 25 || pickedCell == firstSelected || pickedCell == secondSelected)
                    {
                        pickedCell = -1;
                    }
                    if(pickedCell != -1)
                    {
                        playSound(-2);
                        playStateTickCount = 0;
                        addEntity(new Animation(1, new int[] {
                            3
                        }, sprites[35], boardOriginX + tileOffsetX[pickedCell], boardOriginY + tileOffsetY[pickedCell]));
                        if(firstSelected == -1)
                        {
                            firstSelected = pickedCell;
                        } else
                        {
                            secondSelected = pickedCell;
                        }
                        if(firstSelected == secondSelected)
                        {
                            firstSelected = -1;
                            secondSelected = -1;
                        }
                    }
                }
                if(firstSelected != -1 && secondSelected != -1)
                {
                    // Counts every select press made while two cards are chosen, including the
                    // press that picks the second card, until the pair is resolved.
                    attemptCount++;
                }
            }
            // Forces completion. With playStateTickCount at 10 and no tiles left, the completion branch
            // below runs in this same tick. attemptCount equal to the pair count gives 100
            // percent.
            if(cheatSequenceComplete)
            {
                cheatSequenceStep = 0;
                playStateTickCount = 10;
                tilesLeft = 0;
                matchedCount = boardColumns * boardRows;
                attemptCount = (boardColumns * boardRows) / 2;
                memoryLevelsDone[memoryLevel] = 1;
            }
        } else
        {
            playStateTickCount++;
        }
        if(playStateTickCount == 2)
        {
            // turn the selected cards face up
            if(firstSelected != -1)
            {
                tileTypes[firstSelected] = cellMatchMarks[firstSelected];
            }
            if(secondSelected != -1)
            {
                tileTypes[secondSelected] = cellMatchMarks[secondSelected];
            }
        }
        if(playStateTickCount == 6 && firstSelected != -1 && secondSelected != -1)
        {
            if(cellMatchMarks[firstSelected] == cellMatchMarks[secondSelected])
            {
                playSound(6);
                addEntity(new Animation(1, new int[] {
                    0
                }, sprites[40 + cellMatchMarks[firstSelected]], boardOriginX + tileOffsetX[firstSelected] + 16, boardOriginY + tileOffsetY[firstSelected] + 16));
                insertEntity(new Animation(1, new int[] {
                    0, cellMatchMarks[firstSelected]
                }, bombSprite, boardOriginX + tileOffsetX[firstSelected] + 16, boardOriginY + tileOffsetY[firstSelected] + 16), 1);
                addEntity(new Animation(1, new int[] {
                    0
                }, sprites[40 + cellMatchMarks[secondSelected]], boardOriginX + tileOffsetX[secondSelected] + 16, boardOriginY + tileOffsetY[secondSelected] + 16));
                addEntity(new Animation(1, new int[] {
                    0, cellMatchMarks[secondSelected]
                }, bombSprite, boardOriginX + tileOffsetX[secondSelected] + 16, boardOriginY + tileOffsetY[secondSelected] + 16));
                tileTypes[firstSelected] |= 0x8000;
                tileTypes[secondSelected] |= 0x8000;
                sprites[35].paintFrame(screenGraphics, 9, boardOriginX + tileOffsetX[firstSelected], boardOriginY + tileOffsetY[firstSelected], 0, 0, 0);
                sprites[35].paintFrame(screenGraphics, 9, boardOriginX + tileOffsetX[secondSelected], boardOriginY + tileOffsetY[secondSelected], 0, 0, 0);
                if(pictureSprite != null)
                {
                    // The picture uses the compact index column + row * boardColumns, not the
                    // 7-wide stride: cell 9 (column 2, row 1) on a 4-column board is picture cell
                    // 6.
                    int k = firstSelected % 7 + (firstSelected / 7) * boardColumns;
                    pictureSprite.paintModule(screenGraphics, k, boardOriginX + tileOffsetX[firstSelected], boardOriginY + tileOffsetY[firstSelected], 0);
                    k = secondSelected % 7 + (secondSelected / 7) * boardColumns;
                    pictureSprite.paintModule(screenGraphics, k, boardOriginX + tileOffsetX[secondSelected], boardOriginY + tileOffsetY[secondSelected], 0);
                }
                tilesLeft -= 2;
                matchedCount += 2;
                firstSelected = -1;
                secondSelected = -1;
            } else
            {
                playSound(5);
            }
        }
        if(playStateTickCount == 10)
        {
            if(tilesLeft == 0)
            {
                playSound(8);
                goalReached = true;
                memoryLevelsDone[memoryLevel] = 1;
                int i = 0;
                if(attemptCount == 0)
                {
                    i = 0;
                } else
                {
                    // Percentage of the ideal attempt count: a 4 by 4 board has 8 pairs, so 10
                    // attempts give 80. A zero count is kept out of the division. The best value
                    // is kept only in free play.
                    i = (((boardColumns * boardRows) / 2) * 100) / attemptCount;
                }
                if(!campaignMode && i > bestPercent)
                {
                    bestPercent = i;
                }
                i = 0;
                return;
            }
            // A mismatched pair stays face up from step 6 until here, then turns face down again.
            if(firstSelected != -1 && secondSelected != -1 && cellMatchMarks[firstSelected] != cellMatchMarks[secondSelected])
            {
                tileTypes[firstSelected] = 25;
                tileTypes[secondSelected] = 25;
                drawnTiles[firstSelected] = -1;
                drawnTiles[secondSelected] = -1;
                firstSelected = -1;
                secondSelected = -1;
            }
        }
        if(tilesLeft == 0 && playStateTickCount == 12)
        {
            if(pictureSprite != null)
            {
                pictureSprite = null;
            }
            saveRecords(true);
            playStateTickCount = 0;
            activeCount = 0;
            clearEntities();
            setPlayState(6);
            clipRedraw(3, 281, 14, 13);
        }
    }
    /**
     * Builds a memory board. The level is chosen as in loadLevel: the first of 0 to 13 not yet
     * done, or else 14 with its flag cleared.
     */
    private static void initMemoryBoard() {
        lastLoopTime = -1L;
        dirtyCount = -1;
        levelStartPlaySeconds = totalPlaySeconds;
        resetKeys(0);
        playStateTickCount = 0;
        setPlayState(35);
		firstSelected = -1;
		secondSelected = -1;
		mapScrollStep = 0;
		// Decremented once every 12 ticks, so 240 lasts 2880 ticks.
		energyLeft = 240;
		clearEntities();
		memoryLevel = -1;
		if(memoryLevelsDone[14] == 1)
			memoryLevelsDone[14] = 0;
		do
			memoryLevel++;
		while(memoryLevel < 14 && memoryLevelsDone[memoryLevel] == 1);
		levelNumber = memoryLevel;
		// memoryLevel is always 0 to 14 here, so one case applies. Every size has an even cell
		// count (16 to 42), so the pairs fill the board exactly. A new size must keep columns *
		// rows even.
		switch(memoryLevel)
		{
		case 0:
		case 1:
			boardColumns = 4;
			boardRows = 4;
			gemColorCount = 3;
			break;

		case 2:
		case 3:
			boardColumns = 5;
			boardRows = 4;
			gemColorCount = 3;
			break;

		case 4:
		case 5:
			boardColumns = 4;
			boardRows = 5;
			gemColorCount = 3;
			break;

		case 6:
		case 7:
			boardColumns = 4;
			boardRows = 6;
			gemColorCount = 3;
			break;

		case 8:
		case 9:
			boardColumns = 6;
			boardRows = 4;
			gemColorCount = 4;
			break;

		case 10:
		case 11:
			boardColumns = 6;
			boardRows = 6;
			gemColorCount = 4;
			break;

		case 12:
		case 13:
			boardColumns = 7;
			boardRows = 6;
			gemColorCount = 4;
			break;

		case 14:
			boardColumns = 6;
			boardRows = 7;
			gemColorCount = 5;
			break;
		}
		pictureSprite = null;
		setBoardCursor(0, 0);
		tickCounter = 0;
		goalReached = false;
		attemptCount = 0;
		int total;
		tilesLeft = total = boardColumns * boardRows;
		matchedCount = 0;
		// All 49 cells start face down with hidden value 0, including cells outside the active
		// area.
		for(int i = 0; i < 49; i++)
		{
			tileTypes[i] = 25;
			cellMatchMarks[i] = 0;
			tileOffsetX[i] = 32 * (i % 7);
			tileOffsetY[i] = 32 * (i / 7);
			tileTargetX[i] = tileOffsetX[i];
			tileTargetY[i] = tileOffsetY[i];
		}

		// lay out the pairs in order, then shuffle them
		for(int i = 0; i < total; i += 2)
		{
			// Pair i / 2 takes palette entry (i / 2) % gemColorCount and goes to compact positions i
			// and i + 1, mapped onto the 7-wide grid. With 8 pairs and 3 colours, the entries used
			// are 0, 1, 2, 0, 1, 2, 0, 1.
			int k = colorPalette[(i / 2) % gemColorCount];
			int j = i % boardColumns;
			int pairRow = i / boardColumns;
			cellMatchMarks[j + pairRow * 7] = k;
			j = (i + 1) % boardColumns;
			pairRow = (i + 1) / boardColumns;
			cellMatchMarks[j + pairRow * 7] = k;
		}

		// Makes 2 * total swaps between cells picked with randomBelow over the board's columns and
		// rows. Swapping keeps every value's count, so each colour still appears in whole pairs.
		for(int i = 2 * total; i > 0; i--)
		{
			int l = randomBelow(boardColumns) + randomBelow(boardRows) * 7;
			int otherCell = randomBelow(boardColumns) + randomBelow(boardRows) * 7;
			int swap = cellMatchMarks[l];
			cellMatchMarks[l] = cellMatchMarks[otherCell];
			cellMatchMarks[otherCell] = swap;
		}

		for(int i = 0; i < 49; i++)
		{
			clearDelay[i] = 1;
			aTileState[i] = 2;
		}

    }
    private static void resetMemoryBoard() {
        initMemoryBoard();
        matchedCellsTotal = 0;
        drawBoard();
    }
    private static void drawStatus(Graphics graphics) {
        if (dirtyCount != 0) {
            dirtyCount = 0;
            int percent;
            if (attemptCount == 0) {
                percent = 0;
            } else {
                // Halving happens before the *100, so an odd area loses a half cell. Example: an
                // 8x8 map with attemptCount 64 gives 64/2*100/64 = 50%. A zero budget shows 0%
                // instead of dividing by zero.
                percent = boardColumns * boardRows / 2 * 100 / attemptCount;
            }

            // bestPercent is only raised, and never while campaignMode is set.
            if (!campaignMode && percent > bestPercent) {
                bestPercent = percent;
            }
            drawMenuBackground();
            rowIndex = 0;
            drawPanel(
                screenGraphics,
                122, 54, true,
                textFont, getString(79), true);

            // Rows are 17 px apart, starting 10 px below the panel top.
            rowTop = messageBoxTop + 10;

            drawLabelRow(
                    rowTop + rowIndex++ * 17,
                    172, percent + "%");

            drawLabelRow(
                    rowTop + rowIndex++ * 17,
                    173, formatTime(240 - energyLeft, false));
        }

        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            graphics.drawImage(offscreenImage, 0, 0, 0);
            drawMenuFooter(
                graphics, textFont,
                getString(71), 1);
        }

    }
    /**
     * Resets every message field for a new screen. contentHeight is 0 at this point, so the
     * instant transition set here gives boxHeight 0. Callers measure the text and then call
     * startTransition again to get a real box.
     */
    private static void openMessage(int mode) {
        needsRedrawFrame = true;
        saveOnClose = false;
        phase = 1;
        screenMode = mode;
        phaseTicks = 0;
        bRepaint = false;
        contentHeight = 0;
        posY = 152;
        homeY = posY;
        startTransition(5, 5);
        messageText = "";
        subtitleText = "";
        footerText = getString(71);
        messageIconTile = -1;
        messagePromptId = -1;
        alignment = 3;
        autoPageCounter = 0;
        messageLineBreaks = null;
        resetKeys(0);
    }
    private static void openScreenFixed(int mode) {
        openMessage(mode);
        // Must follow openMessage, which clears bRepaint.
        bRepaint = true;
    }
    /**
     * Modes 3 and 4 need this call. With the counter left at 0, the first update takes it to -1
     * and closes the screen at once.
     */
    private static void setAutoPage(int delay) {
        autoPageCounter = delay;
        autoPageDelay = delay;
        resetKeys(0);
    }
    private static void setMessageText(String text) {
        messageText = text;
    }
    private static void setPopupLines(String[] lines) {
        pageLines = lines;
        messagePageIndex = 0;
    }
    private static void wrapMessage() {
        int width = 216;
        if (messageIconTile != -1) {
            width -= 60;
        }
        // modes 2 and 4 show one page of pageLines at a time
        if (screenMode != 2 && screenMode != 4) {
            // Only the first 100 entries of the wrap result are copied, so wrapText must return at
            // least 100. Entry 0 is read as the line count.
            messageLineBreaks = new short[100];
            System.arraycopy(textFont.wrapText(messageText, width), 0, messageLineBreaks, 0, 100);
            return;
        }
        messageLineBreaks = new short[100];
        System.arraycopy(textFont.wrapText(pageLines[messagePageIndex], width), 0, messageLineBreaks, 0, 100);
    }
    private static void updatePadding() {
        leftPad = 0;
        promptReserveHeight = 0;
        if (messageIconTile != -1) {
            leftPad = 60;
        }
        if (messagePromptId != -1) {
            promptReserveHeight = 70;
        }
    }
    private static void measureContent() {
        updatePadding();
        contentHeight = 0;
        // height = lines * line height + 5 between lines + 8 margin
        if (screenMode != 2 && screenMode != 4) {
            wrapMessage();
            int height;
            // Example: 3 lines in a 12 px font give 2*5 + 3*12 + 8 = 54 px. The font byte is
            // masked so it is read as unsigned.
            if ((height = (messageLineBreaks[0] - 1) * 5 + messageLineBreaks[0] * (textFont.fontMetrics[0] & 0xff) + 8) > contentHeight) {
                contentHeight = height;
            }
        } else {
            int width = 216 - leftPad;
            // Paged modes size the box to the tallest page, so it does not resize as pages turn.
            // Each page's line count is read from Sprite.wrapBuffer right after its wrapText call.
            for (int i = 0; i < pageLines.length; i++) {
                textFont.wrapText(pageLines[i], width);
                int height;
                if ((height = (Sprite.lineBreaks[0] - 1) * 5 + Sprite.lineBreaks[0] * (textFont.fontMetrics[0] & 0xff) + 8) > contentHeight) {
                    contentHeight = height;
                }
            }
            messagePageIndex = 0;
        }
        // promptReserveHeight reserves 70 px below the text for the prompt, which is drawn at posY -
        // promptReserveHeight/2.
        if (messagePromptId != -1) {
            contentHeight += promptReserveHeight;
        }
    }
    private static void drawMessageFrame() {
        int halfHeight = boxHeight / 2;
        int savedStyle = textFont.currentPalette;
        // The subtitle is drawn in style 1, and the caller's style is restored afterwards.
        textFont.setPalette(1);
        drawDialogBox(screenGraphics, posY - halfHeight, boxHeight, true, textFont, subtitleText, true, false);
        textFont.setPalette(savedStyle);
    }
    private static void setSubtitle(String text) {
        subtitleText = text;
    }
    private static void setFooter(String text) {
        footerText = text;
    }
    /**
     * Enter/exit kinds: 0 grows or shrinks the height; 1 and 2 slide horizontally by 240; 3 and 4
     * come from or go to off-screen rows -149 and 447; 5 is instant. Kinds 2, 3 and 4 leave posY
     * or offsetX as they were.
     */
    private static void startTransition(int enter, int exit) {
        enterTransition = enter;
        exitTransition = exit;
        offsetX = 0;
        switch (enterTransition) {
            case 0:
                boxHeight = 4;
                offsetX = 0;
                posY = homeY;
                return;
            case 1:
                boxHeight = contentHeight;
                offsetX = -240;
                posY = homeY;
                return;
            case 2:
                boxHeight = contentHeight;
                offsetX = 240;
                return;
            case 3:
                boxHeight = contentHeight;
                posY = -149;
                return;
            case 4:
                boxHeight = contentHeight;
                posY = 447;
                return;
            case 5:
                boxHeight = contentHeight;
                posY = homeY;
                break;
            default:
                break;
        }
    }
    /**
     * phase 1 runs the enter animation, phase 2 waits according to screenMode, and phase 3 runs
     * the exit animation. Every transition step is 32 per tick.
     */
    private static void updateTransition() {
        phaseTicks++;
        switch (phase) {
            case 1:
                if (phaseTicks == 1) {
                    updatePadding();
                    wrapMessage();
                }
                switch (enterTransition) {
                    case 0:
                        // Example: from 4, a 54 px box grows 8, 16, 32, 64 and is then clamped, so
                        // it opens in 4 ticks.
                        boxHeight *= 2;
                        if (boxHeight >= contentHeight) {
                            boxHeight = contentHeight;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 1:
                        // Sliding in from -240 takes 8 ticks, since 7 steps of 32 still leave it
                        // short.
                        offsetX += 32;
                        if (offsetX >= 0) {
                            offsetX = 0;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 2:
                        offsetX -= 32;
                        if (offsetX <= 0) {
                            offsetX = 0;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 3:
                        posY += 32;
                        if (posY >= homeY) {
                            posY = homeY;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 4:
                        posY -= 32;
                        if (posY <= homeY) {
                            posY = homeY;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 5:
                        phaseTicks = 0;
                        phase = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (screenMode) {
                    case 1:
                        if (keysPressed != 0) {
                            phaseTicks = 0;
                            phase = 3;
                        }
                        break;
                    case 2:
                        if (keysPressed != 0) {
                            messagePageIndex++;
                            messageLineBreaks = null;
                            // After the last page, the index steps back so drawing during the exit
                            // still finds a valid page.
                            if (messagePageIndex == pageLines.length) {
                                messagePageIndex--;
                                phaseTicks = 0;
                                phase = 3;
                            }
                        }
                        break;
                    case 3:
                        // The screen closes when the countdown runs out or any key is pressed. A
                        // save happens only if saveOnClose was set.
                        autoPageCounter--;
                        if (autoPageCounter > 0 && keysPressed == 0) {
                            break;
                        }
                        phaseTicks = 0;
                        phase = 3;
                        if (saveOnClose) {
                            saveRecords(true);
                        }
                        break;
                    case 4:
                        autoPageCounter--;
                        if (autoPageCounter > 0 && keysPressed == 0) {
                            break;
                        }
                        // Each page gets the full delay again.
                        autoPageCounter = autoPageDelay;
                        messagePageIndex++;
                        messageLineBreaks = null;
                        if (messagePageIndex == pageLines.length) {
                            messagePageIndex--;
                            phaseTicks = 0;
                            phase = 3;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (exitTransition) {
                    case 0:
                        // The exit halves the height, finishing once it drops below 4.
                        boxHeight /= 2;
                        if (boxHeight < 4) {
                            endTransition();
                            return;
                        }
                        break;
                    case 1:
                        offsetX += 32;
                        if (offsetX >= 240) {
                            endTransition();
                            return;
                        }
                        break;
                    case 2:
                        offsetX -= 32;
                        if (offsetX <= -240) {
                            endTransition();
                            return;
                        }
                        break;
                    case 3:
                        posY += 32;
                        if (posY >= 447) {
                            endTransition();
                            return;
                        }
                        break;
                    case 4:
                        posY -= 32;
                        if (posY <= -149) {
                            endTransition();
                            return;
                        }
                        break;
                    case 5:
                        endTransition();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
    private static void drawTransition(Graphics graphics) {
        int centerX = 0;
        int textWidth = 216;
        if (messageIconTile != -1) {
            textWidth -= 60;
        }
        if (alignment == 3 || alignment == 6) {
            // Centred text sits on x = 120 plus the slide offset, shifted right by half the left
            // icon column.
            centerX = 120 + offsetX;
            if (leftPad != 0) {
                centerX += leftPad >> 1;
            }
        }
        int textX = centerX;
        if (alignment == 6) {
            int width = 216;
            if (messageIconTile != -1) {
                width -= 60;
            }
            // Alignment 6 draws from the left edge of the text column, half the column width left
            // of centre.
            textX -= width >> 1;
        }
        int textY = posY;
        String text = messageText;
        if (screenMode == 2 || screenMode == 4) {
            text = pageLines[messagePageIndex];
            wrapMessage();
        }
        // The frame and any single-page text are drawn only once per redraw request. Paged text is
        // drawn on every frame below, because the page can change.
        if (needsRedrawFrame) {
            drawMessageFrame();
            if (screenMode != 2 && screenMode != 4) {
                textFont.lineSpacing = 5;
                textFont.drawWrapped(screenGraphics, text, messageLineBreaks, textX, textY, 0, -1, alignment);
            }
            needsRedrawFrame = false;
        }
        graphics.drawImage(offscreenImage, 0, 0, 0);
        if (screenMode == 2 || screenMode == 4) {
            textFont.lineSpacing = 5;
            textFont.drawWrapped(graphics, text, messageLineBreaks, textX, textY, 0, -1, alignment);
        }
        if (messageIconTile != -1) {
            // The icon is centred between x = 5 and the left edge of the text. Example: centerX
            // 150 and width 156 put the edge at 72, giving (72 - 5 >> 1) + 5 = 38.
            int iconX = (centerX - (textWidth >> 1) - 5 >> 1) + 5;
            drawTile(graphics, messageIconTile, iconX, posY, false);
            drawTileEffect(graphics, messageIconTile, iconX, posY);
        }
        if (footerText != null) {
            drawMenuFooter(graphics, textFont, footerText, 1);
        }
        graphics.setClip(0, 0, 240, 298);
        if (messagePromptId != -1 && phase == 2 && messagePromptId == 1000) {
            // Animation positions are shifted left 8 bits, as the positions it is given carry 8
            // fractional bits.
            activeDialog.x = centerX << 8;
            activeDialog.y = posY - promptReserveHeight / 2 << 8;
            activeDialog.update();
            activeDialog.draw(graphics);
        }
    }
    private static void endTransition() {
        screenMode = -1;
        resetKeys(0);
        // -1 makes both status sections of drawStatus repaint on the next call.
        dirtyFlag = -1;
        dirtyCount = -1;
        for (int i = 0; i < 49; i++)
            aTileState[i] = 2;
        lineIconsVisible = false;
    }
    /**
     * screenMode -1 means no message screen is open; endTransition sets it.
     */
    private static boolean isScreenOpen() {
        if (screenMode != -1) {
            return true;
        }
        return false;
    }
    private static void addEntity(Animation entity) {
        insertEntity(entity, 0);
    }
    // keeps entities sorted by depth
    private static void insertEntity(Animation entity, int depth) {
        // The list holds at most 256 entities. Inserting into a full list drops the entity
        // silently.
        if (entityTotal != 256) {
            entity.depth = depth;
            int slot = entityTotal;
    
            while (true) {
                if (slot > 0) {
                    // The strict comparison places a new entity after any existing ones with the
                    // same depth. Equal depths therefore keep insertion order, and the list stays
                    // sorted ascending by depth.
                    if (entities[slot-1].depth > depth) {
                        --slot;
                        continue;
                    }
                }
    
                for (int i = entityTotal; i > slot; --i) {
                    entities[i] = entities[i-1];
                }
    
                entities[slot] = entity;
                ++entityTotal;
                return;
            }
        }
    }
    /**
     * markActive and markInactive only change aliveCount when the flag actually flips. This keeps
     * the count equal to the number of alive entities no matter how often they are called.
     */
    private static void markActive(Animation obj) {
        if (!obj.alive) {
            obj.alive = true;
            ++aliveCount;
        }
    
    }
    public static void markInactive(Animation obj) {
        if (obj.alive) {
            obj.alive = false;
            --aliveCount;
        }
    
    }
    /**
     * Updates every entity and removes those whose state is 0, fixing aliveCount for any removed
     * entity still marked alive.
     */
    private static void updateEffects() {
        int count = 0;

        int i;
        for(i = 0; i < entityTotal; ++i) {
           if (entities[i].state == 0) {
              if (entities[i].alive) {
                 --aliveCount;
              }

              entities[i] = null;
              ++count;
           } else if (playState >= 37 && playState <= 41) {
              if (entities[i].state == 3) {
                 entities[i].update();
              }
           } else {
              entities[i].update();
           }
        }

        // Compaction slides survivors down in their original order, so the depth sort still holds.
        // Example: [A, null, B, null, C] becomes [A, B, C] and entityTotal drops from 5 to 3.
        if (count > 0) {
           int ii = 0;

           for(i = 0; i < entityTotal; ++i) {
              if (entities[i] == null) {
                 if (ii <= i) {
                    ii = i + 1;
                 }

                 while(ii < entityTotal && entities[ii] == null) {
                    ++ii;
                 }

                 if (ii == entityTotal) {
                    break;
                 }

                 entities[i] = entities[ii];
                 entities[ii] = null;
              }
           }

           entityTotal -= count;
        }

     }
    private static void drawEntities(Graphics graphics) {
        int i;
        if (showBoardCursor && !boardHidden && !isScreenOpen()) {
           // This relies on the depth sort: entities at depth 50 or less are drawn under the
           // player, and the rest are drawn over it. The player is drawn only while no message
           // screen is open.
           for(i = 0; i < entityTotal && entities[i].depth <= 50; ++i) {
              entities[i].draw(graphics);
           }

           drawBoardCursor(graphics);

           for(; i < entityTotal; ++i) {
              entities[i].draw(graphics);
           }
        } else {
           for(i = 0; i < entityTotal; ++i) {
              if (playState >= 37 && playState <= 41) {
                 if (entities[i].state == 3) {
                    entities[i].draw(graphics);
                 }
              } else {
                 entities[i].draw(graphics);
              }
           }
        }

     }
    private static void clearEntities() {
        for (int i=0;i<entityTotal;i++)
            entities[i]=null;
        aliveCount=0;
        activeCount=0;
        entityTotal=0;
    }
    /* Save/load functions */
    private static int writeInt(byte[] buffer, int offset, int value)
    {
       // Writes value as 4 bytes, little-endian (low byte first), and returns the offset just past
       // them. readInt reads the same order back.
       int next = offset + 1;
       buffer[offset] = (byte)(value & 0xff);
       offset = next + 1;
       buffer[next] = (byte)(value >>> 8 & 0xff);
       next = offset + 1;
       buffer[offset] = (byte)(value >>> 16 & 0xff);
       buffer[next++] = (byte)(value >>> 24 & 0xff);
       return next;
    }
    private static int readInt(byte[] buffer, int offset)
    {
       // Reads a little-endian int at offset without moving the caller's offset, so every caller
       // adds 4 itself.
       offset++;
       int value = buffer[offset - 1] & 0xff;
       value |= (buffer[offset++] & 0xff) << 8;
       value |= (buffer[offset++] & 0xff) << 16;
       value |= (buffer[offset] & 0xff) << 24;
       return value;
    }
    /**
     * Saves (save true) or loads (save false) the whole progress record. The load sequence must
     * read fields in exactly the order, width and packing the save sequence writes them. Any field
     * added, removed or reordered on one side shifts every later field on the other.
     */
    private static void saveRecords(boolean save)
    {
       RecordStore store = null;
 
       try
       {
          store = RecordStore.openRecordStore(RECORD_STORE, true);
          RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
          if (save)
          {
             // The writes below take 309 bytes: 16 four-byte ints, 24 bytes of totalGemsByColor, 64 cell
             // bytes, 8 key bytes, 16 levelBlockUnlocked bytes, 90 bytes for the six 15-byte achievement
             // arrays plus 15 more for hiddenItemLevelsDone, and 6 single bytes. If recordSize is
             // smaller, a write throws, the catch below swallows it, and nothing is stored.
             byte[] data = new byte[recordSize];
             int offset = 0;
             offset = writeInt(data, offset, totalPlaySeconds);
             offset = writeInt(data, offset, totalGemsCleared);
             offset = writeInt(data, offset, bestGroup);
             offset = writeInt(data, offset, bestChainStep);
             offset = writeInt(data, offset, triples);
             offset = writeInt(data, offset, bestScore);
             offset = writeInt(data, offset, lastScore);
             // Only the low 8 bits of levelsCleared are kept.
             data[offset] = (byte) (levelsCleared & 255);
             offset++;
             offset = writeInt(data, offset, elapsedSeconds);
             offset = writeInt(data, offset, bestPercent);
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = hiddenItemLevelsDone[i];
                offset++;
             }

             // Flag byte layout: bit 0 is soundOn, bits 2-3 are helpLevel (so only 0..3
             // survive), bit 4 is overlayVisited, bit 5 is bonusActive. Bit 1 is not used.
             int flags = 0;

             if(soundOn)
             {
                flags = flags | 1;
             }

             flags = flags | (helpLevel & 3) << 2;

             if(overlayVisited)
             {
                flags = flags | 1 << 4;
             }
    
             if(bonusActive)
             {
                flags = flags | 1 << 5;
             }
    
             data[offset] = (byte) (flags & 255);
             offset++;

             // Second flag byte: bit 0 is mapIntroPending, bit 1 is musicEnabled.
             int extraFlags = 0;
    
             if(mapIntroPending)
             {
                extraFlags = extraFlags | 1;
             }
             if(musicEnabled)
             {
                extraFlags = extraFlags | 1 << 1;
             }
             
             data[offset] = (byte) extraFlags;
             offset++;

             offset = writeInt(data, offset, shownTipsMaskA);
             offset = writeInt(data, offset, shownTipsMaskB);

             data[offset] = galleryUnlockedMask;
             offset++;
    
             for (int i = 0; i < 6; i++)
             {
                offset = writeInt(data, offset, totalGemsByColor[i]);
             }
    
             offset = writeInt(data, offset, lineBlastCount);
             offset = writeInt(data, offset, areaBlastCount);
             offset = writeInt(data, offset, refusedSwapCount);
             offset = writeInt(data, offset, wildcardUseCount);
             offset = writeInt(data, offset, bestChain);
             offset = writeInt(data, offset, threeMatchCount);
             offset = writeInt(data, offset, fourMatchCount);
             offset = writeInt(data, offset, fiveMatchCount);
             offset = writeInt(data, offset, campaignTotalScore);

             data[offset] = (byte)unlockedLevelCount;
             offset++;
    
             data[offset] = (byte)currentCity;
             offset++;
    
             // each cell packs its type in the low nibble and its metadata in the high nibble
             for (int i = 0; i < 8 * 8; i++)
             {   
                // The type must stay within 0..15, or it spills into the metadata nibble.
                data[offset] = (byte) (campaignLevelDone[i] + (campaignLevelGrade[i] << 4));
                offset++;
             }
    
             for (int i = 0; i < 8; i++)
             {
                data[offset] = nameBuffer[i];
                offset++;
             }
    
             for (int i = 0; i < 4 * 4; i++)
             {
                data[offset] = levelBlockUnlocked[i];
                offset++;
             }
    
             data[offset] = (byte) (unlockedModeMask & 255);
             offset++;
    
             data[offset] = (byte) (unlockedMask & 255);
             offset++;

             for (int i = 0; i < 15; i++)
             {
                data[offset] = collectModeLevelsDone[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = scoreModeLevelsDone[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = cellClearModeLevelsDone[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = colorModeLevelsDone[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = puzzleModeLevelsDone[i];
                offset++;
             }

             for (int i = 0; i < 15; i++)
             {
                data[offset] = memoryLevelsDone[i];
                offset++;
             }

             // This is the last field, so the returned offset is not needed.
             writeInt(data, offset, freePlayTotalScore);
    
             // The store only ever holds one record: the first one found is overwritten, and a new
             // one is added only when the store is empty.
             if (enumeration.hasNextElement())
             {
                store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
             }
             else
             {
                store.addRecord(data, 0, data.length);
             }
           }
           else
           {
              loadLevelState();
              // With no saved record, recordStateValid stays true after the reset. Once a record exists,
              // it becomes true again only after the bytes up to unlockedMask have been read.
              recordStateValid = true;

              if (enumeration.hasNextElement())
              {
                 recordStateValid = false;
                 byte[] record = store.getRecord(enumeration.nextRecordId());
                 int offset = 0;

                 totalPlaySeconds = readInt(record, offset);
                 offset += 4;

                 totalGemsCleared = readInt(record, offset);
                 offset += 4;
    
                 bestGroup = readInt(record, offset);
                 offset += 4;
    
                 bestChainStep = readInt(record, offset);
                 offset += 4;
    
                 triples = readInt(record, offset);
                 offset += 4;

                 bestScore = readInt(record, offset);
                 offset += 4;

                 lastScore = readInt(record, offset);
                 offset += 4;
    
                 // The stored byte is read back signed, so a saved value of 128..255 comes back
                 // negative.
                 offset++;
                 levelsCleared = record[offset - 1];

                 elapsedSeconds = readInt(record, offset);
                 offset += 4;

                 bestPercent = readInt(record, offset);
                 offset += 4;

                 for (int i = 0; i < 15; i++)
                 {
                    hiddenItemLevelsDone[i] = record[offset];
                    offset++;
                 }
                 
                 byte flags = record[offset];
                 offset++;
                 soundOn = false;
    
                 if((flags & 1) != 0)
                 {
                    soundOn = true;
                 }
    
                 // helpLevel is limited to 0..3 by its 2-bit field.
                 helpLevel = flags >> 2 & 3;
    
                 overlayVisited = (flags & 1 << 4) != 0;
    
                 bonusActive = (flags & 1 << 5) != 0;

                 byte extraFlags = record[offset];
                 offset++;
    
                 mapIntroPending = (extraFlags & 1) != 0;
    
                 musicEnabled = (extraFlags & 1 << 1) != 0;
    
                 shownTipsMaskA = readInt(record, offset);
                 offset += 4;
    
                 shownTipsMaskB = readInt(record, offset);
                 offset += 4;
    
                 galleryUnlockedMask = record[offset];
                 offset++;
    
                 for (int i = 0; i < 6; i++)
                 {
                    totalGemsByColor[i] = readInt(record, offset);
                    offset += 4;
                 }

                 lineBlastCount = readInt(record, offset);
                 offset += 4;
    
                 areaBlastCount = readInt(record, offset);
                 offset += 4;
    
                 refusedSwapCount = readInt(record, offset);
                 offset += 4;
    
                 wildcardUseCount = readInt(record, offset);
                 offset += 4;
    
                 bestChain = readInt(record, offset);
                 offset += 4;
    
                 threeMatchCount = readInt(record, offset);
                 offset += 4;
    
                 fourMatchCount = readInt(record, offset);
                 offset += 4;

                 fiveMatchCount = readInt(record, offset);
                 offset += 4;
    
                 campaignTotalScore = readInt(record, offset);
                 offset += 4;

                 unlockedLevelCount = record[offset];
                 offset++;

                 currentCity = record[offset];
                 offset++;

                 for (int i = 0; i < 8 * 8; i++)
                 {
                    campaignLevelDone[i] = (byte) (record[offset] & 15);
                    campaignLevelGrade[i] = (byte) (record[offset] >> 4);
                    offset++;
                 }

                 for (int i = 0; i < 8; i++)
                 {
                    nameBuffer[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 4 * 4; i++)
                 {
                    levelBlockUnlocked[i] = record[offset];
                    offset++;
                 }

                 unlockedModeMask = record[offset];
                 offset++;

                 unlockedMask = record[offset];
                 offset++;

                 recordStateValid = true;

                 for (int i = 0; i < 15; i++)
                 {
                    collectModeLevelsDone[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    scoreModeLevelsDone[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    cellClearModeLevelsDone[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    colorModeLevelsDone[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    puzzleModeLevelsDone[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    memoryLevelsDone[i] = record[offset];
                    offset++;
                 }

                 freePlayTotalScore = readInt(record, offset);
              }
           }
    
          enumeration.destroy();
       }
       catch (Exception e)
       {
          e.printStackTrace();
       }
       // The store is closed whether or not the code above threw. A load that fails partway keeps
       // every field already assigned.
       try
          {
             if (store != null)
             {
                store.closeRecordStore();
             }
          }
          catch (Exception e)
          {
             e.printStackTrace();
          }
    }
    /**
     * Queues one unlock bit for flag in pendingAchievementBits/pendingAchievementTiles, but only when helpLevel is nonzero.
     * helpLevel 1 checks against shownTipsMaskA, while 2 or 3 checks against shownTipsMaskB. The mask itself is
     * never changed here.
     */
    private static void addUnlockFlag(int flag)
    {
       if(helpLevel != 0)
       {
          int unlockBit = 0;
          int mask = 0;
    
          if(helpLevel == 1)
          {
             mask = shownTipsMaskA;
          }
          else
          {
             mask = shownTipsMaskB;
          }
    
          // Checks run in this order, so only the first match counts. Exactly 21 beats bit 128,
          // which beats any of bits 8-11 (3840), which beats bit 12 (4096).
          if(flag == 21)
          {
             if((mask & 1 << 2) == 0)
             {
                unlockBit = 1 << 2;
             }
          }
          else if((flag & 128) != 0)
          {
             if((mask & 1 << 3) == 0)
             {
                unlockBit = 1 << 3;
             }
          }
          else if((flag & 3840) != 0)
          {
             if((mask & 1 << 5) == 0)
             {
                unlockBit = 1 << 5;
             }
          }
          else if((flag & 4096) != 0)
          {
             if((mask & 1 << 4) == 0)
             {
                unlockBit = 1 << 4;
             }
          }
    
          // A bit already set in the mask gives 0 and queues nothing. A bit already queued is not
          // added twice.
          if(unlockBit != 0)
          {
             for(int i = 0; i < pendingAchievementCount; i++)
             {
                if(pendingAchievementBits[i] == unlockBit)
                {
                   return;
                }
             }
    
             pendingAchievementBits[pendingAchievementCount] = unlockBit;
             pendingAchievementTiles[pendingAchievementCount] = flag;
    
             pendingAchievementCount++;
          }
       }
    }
    /**
     * Takes the most recently queued achievement, so pendingAchievementCount must be above zero.
     * Bits 4, 8, 32 and 16 each have their own texts; any other bit gets "???" texts from the
     * invalid id -1.
     */
    private static void showNextAchievement() {
        int titleId = -1;
        pendingAchievementCount--;
        String[] lines = new String[2];
        if (pendingAchievementBits[pendingAchievementCount] == 4) {
            lines[0] = getString(188);
            lines[1] = getString(189);
            titleId = 187;
        } else if (pendingAchievementBits[pendingAchievementCount] == 8) {
            lines[0] = getString(185);
            lines[1] = getString(186);
            titleId = 184;
        } else if (pendingAchievementBits[pendingAchievementCount] == 32) {
            lines[0] = getString(182);
            lines[1] = getString(183);
            titleId = 181;
        } else if (pendingAchievementBits[pendingAchievementCount] == 16) {
            lines[0] = getString(179);
            lines[1] = getString(180);
            titleId = 178;
        }
        openMessage(2);
        alignment = 6;
        messageIconTile = pendingAchievementTiles[pendingAchievementCount];
        setPopupLines(lines);
        setSubtitle(getString(titleId));
        measureContent();
        // The bit goes into both masks that addUnlockFlag checks, so the tip is shown once.
        shownTipsMaskA |= pendingAchievementBits[pendingAchievementCount];
        shownTipsMaskB |= pendingAchievementBits[pendingAchievementCount];
        startTransition(5, 5);
    }
    /**
     * bound must be positive; zero throws ArithmeticException.
     */
    public static final int randomBelow(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }
    // Picks a random color for the cell that forms no match and keeps the color within its share of the board.
    private static int pickSlot(int col, int row) {
        if (levelType == 4) {
            return 25;
        }
        int cell = col + row * 7;
        // Each color's share of the board: a 7x8 board with 5 colors allows 56/5 = 11 cells.
        int limit = boardColumns * cursorY / gemColorCount;
        int tries = 0;
        // Works on a copy, so halving the boosted color leaves levelMatchesByColor unchanged.
        int[] counts = new int[6];
        System.arraycopy(levelMatchesByColor, 0, counts, 0, 6);
        if (levelType == 3) {
            // In mode 3 the boosted color may fill up to twice its share.
            counts[targetColor] /= 2;
        }
        int color;
        boolean accepted;
        do {
            color = colorPalette[randomBelow(gemColorCount)];
            int previous = tileTypes[cell];
            // The candidate is written in only for the match test and the old value is put back.
            tileTypes[cell] = color;
            accepted = !hasThreeInLine(col, row) & counts[color] < limit;
            tileTypes[cell] = previous;
            tries++;
        } while (!accepted && tries < 7);
        return color;
    }
    /**
     * Each history holds 15 entries; index -1 means empty. campaignLevelDone and campaignLevelGrade need at least
     * 64 entries, nameBuffer 8 and levelBlockUnlocked 16.
     */
    private static void loadLevelState() {
        for (int i = 0; i < 6; i++) {
            totalGemsByColor[i] = 0;
        }
        totalPlaySeconds = 0;
        totalGemsCleared = 0;
        lineBlastCount = 0;
        areaBlastCount = 0;
        refusedSwapCount = 0;
        wildcardUseCount = 0;
        bestGroup = 0;
        bestChainStep = 0;
        triples = 0;
        bestScore = 0;
        bestChain = 0;
        chainCount = 0;
        threeMatchCount = 0;
        fourMatchCount = 0;
        fiveMatchCount = 0;
        levelsCleared = 0;
        lastScore = 0;
        campaignTotalScore = 0;
        freePlayTotalScore = 0;
        shownTipsMaskA = 0;
        shownTipsMaskB = 0;
        unlockedModeMask = 1;
        rowIndex = 0;
        drawnMatchedCount = -1;
        galleryUnlockedMask = 0;
        collectModeLevel = -1;
        collectModeLevelsDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            collectModeLevelsDone[i] = 0;
        }
        scoreModeLevel = -1;
        scoreModeLevelsDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            scoreModeLevelsDone[i] = 0;
        }
        cellClearModeLevel = -1;
        cellClearModeLevelsDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            cellClearModeLevelsDone[i] = 0;
        }
        colorModeLevel = -1;
        colorModeLevelsDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            colorModeLevelsDone[i] = 0;
        }
        puzzleModeLevel = -1;
        puzzleModeLevelsDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            puzzleModeLevelsDone[i] = 0;
        }
        memoryLevel = -1;
        memoryLevelsDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            memoryLevelsDone[i] = 0;
        }
        hiddenItemLevel = -1;
        hiddenItemLevelsDone = new byte[15];
        for (int i = 0; i < 15; i++) {
            hiddenItemLevelsDone[i] = 0;
        }
        unlockedLevelCount = 4;
        levelBlockUnlocked[0] = 1;
        bonusActive = false;
        mapIntroPending = true;
        musicEnabled = true;
        loadSubStep = 0;
        unlockedLevelCount = 0;
        for (int i = 0; i < 64; i++) {
            campaignLevelDone[i] = 0;
            campaignLevelGrade[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            nameBuffer[i] = 2;
        }
        for (int i = 0; i < 16; i++) {
            levelBlockUnlocked[i] = 0;
        }
    }
    private static void setLoadTarget(int target) {
        loadTarget = target;
    }
    /**
     * Does one loading step per call, picked by stateTickCount. Step 4 does nothing, and steps 2 to 5
     * read from the pack opened in step 1, which step 6 closes.
     */
    private static void updateLoading() {
        switch (stateTickCount) {
            case 0:
                loadedCityIndex = currentCity;
                setBackdropPalette(loadedCityIndex);
                levelSprites = null;
                levelSprites = new Sprite[3];
                return;
            case 1:
                {
                    // Levels 0 to 7 map to packs /c1 to /c8; any other index keeps the previous
                    // levelPath.
                    switch (loadedCityIndex) {
                        case 0:
                            levelPath = "/c1";
                            break;
                        case 1:
                            levelPath = "/c2";
                            break;
                        case 2:
                            levelPath = "/c3";
                            break;
                        case 3:
                            levelPath = "/c4";
                            break;
                        case 4:
                            levelPath = "/c5";
                            break;
                        case 5:
                            levelPath = "/c6";
                            break;
                        case 6:
                            levelPath = "/c7";
                            break;
                        case 7:
                            levelPath = "/c8";
                            break;
                        default:
                            break;
                    }
                    openLibrary(levelPath, false);
                    return;
                }
            case 2:
                levelSprites[0] = new Sprite();
                levelSprites[0].load(getLibData(0, false), 0);
                if (levelSprites != null) {
                    levelSprites[2] = null;
                }
                levelSprites[2] = new Sprite();
                levelSprites[2].load(getLibData(2, false), 0);
                return;
            case 3:
                if (overlaySpriteEnabled) {
                    levelSprites[1] = new Sprite();
                    levelSprites[1].load(getLibData(1, false), 0);
                    int[] frameBounds = new int[4];
                    levelSprites[1].getFrameRect(frameBounds, 1, 0, 0, 0, 0, 0);
                    int[] bounds = new int[4];
                    levelSprites[1].getFrameRect(bounds, 0, 0, 0, 0, 0, 0);
                    // bounds are in 24.8 fixed point
                    cityPanelWidth = bounds[2] - bounds[0] >> 8;
                    cityPanelHeight = bounds[3] - bounds[1] >> 8;
                    if (loadedCityIndex == 7) {
                        return;
                    }
                }
                break;
            case 5:
                {
                    // Sprite 1 exists only with an overlay, so without one only sprite 2 is
                    // prepared.
                    int s = 1;
                    if (!overlaySpriteEnabled) {
                        s++;
                    }
                    for (; s < 3; s++) {
                        for (int frame = 0; frame < levelSprites[s].paletteCount; frame++) {
                            levelSprites[s].buildCache(frame, 0, -1, -1);
                        }
                        levelSprites[s].releasePngData();
                    }
                    break;
                }
            case 6:
                closeLibrary();
                return;
            case 7:
                switch (loadTarget) {
                    case 0:
                        // Levels 0 to 7 use sounds 19 to 26, inside the 29 sound slots.
                        playSound(19 + loadedCityIndex);
                        enterScene(5);
                        return;
                    case 4:
                        if (pictureSprite != null) {
                            pictureSprite = null;
                        }
                        releaseWorldMapSprites();
                        if (campaignMode) startLevel(); else startGame();
                        setState(6);
                        // The board's touch rectangles, cleared on the way, are registered again.
                        lastScreen = -1;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
    /**
     * Reads the sound from entry soundId of the open pack, and only while no stream is cached for
     * that id. A missing entry leaves it null, and playSound then skips it.
     */
    private static void loadSound(int soundId) {
        if (soundStreams[soundId] == null) {
            try {
                byte[] data;
                if ((data = getLibData(soundId, false)) == null) {
                    soundStreams[soundId] = null;
                } else {
                    // data starting with 'M' uses the second mime type
                    if (data[0] == 77) {
                        soundFormat[soundId] = 2;
                    } else {
                        soundFormat[soundId] = 1;
                    }
                    soundStreams[soundId] = new ByteArrayInputStream(data);
                }
            } catch (Exception e) {
                System.out.println("EROARE =" + e);
            }
            System.gc();
        }
    }
    private static void setSoundPriority(int soundId, int priority) {
        if (soundId >= 0) {
            soundPriorities[soundId] = priority;
        }
    }
    private static boolean isPlaying() {
        if (player != null) {
            try {
                // 400 is Player.STARTED.
                if (player.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    private static void playSound(int soundId) {
        playSound(soundId, 1);
    }
    /**
     * Rules in order: while sound 0 plays, other sounds are ignored except in state 6. -1 means no
     * sound. Only ids 0 to 28 play. A playing sound of higher priority is not interrupted, and a
     * sound already playing is not restarted.
     */
    private static void playSound(int soundId, int loopCount) {
        if (isPlaying() && currentSound == 0 && gameState != 6) {
            return;
        }
        System.out.println("call playsound soundID= " + soundId);
        if (soundId == -1) {
            return;
        }
        if (soundOn && soundId >= 0 && soundId < 29) {
            if (isPlaying() && currentSound >= 0 && soundPriorities[currentSound] > soundPriorities[soundId]) {
                return;
            }
            if (isPlaying() && currentSound == soundId) {
                return;
            }
            if (soundStreams[soundId] != null && soundId >= 0) {
                stopCurrentSound();
                try {
                    if (currentSound == soundId && player != null) {
                        player.start();
                        return;
                    }
                    if (player != null) {
                        player.close();
                    }
                    player = null;
                    // Rewinds the cached stream so a reused sound plays from its start.
                    soundStreams[soundId].reset();
                    player = Manager.createPlayer(soundStreams[soundId], soundMimeTypes[soundFormat[soundId]]);
                    player.realize();
                    player.prefetch();
                    player.setLoopCount(loopCount);
                    player.start();
                    // Set only after start succeeds; after a failure currentSound stays -1 from
                    // stopCurrentSound.
                    currentSound = soundId;
                    return;
                } catch (Exception e) {
                    System.out.println("ERR3 SND: " + e);
                    return;
                }
            }
            return;
        }
    }
    /**
     * Stops without closing, so the player stays until the next sound replaces it.
     */
    private static void stopCurrentSound() {
        if (player != null) {
            try {
                player.stop();
                System.currentTimeMillis();
            } catch (Exception e) {}
        }
        currentSound = -1;
    }
    /**
     * Drops all held, pending and recorded keys, so nothing pressed before the lock takes effect
     * after it.
     */
    private static void resetKeys(int frames) {
        inputLockFrames = frames;
        keysHeld = 0;
        keysPressed = 0;
        keysPrevious = 0;
        pendingPresses = 0;
        pendingReleases = 0;
        keyHistoryPos = 0;
        keyQueueCount = 0;
    }
    public final void keyPressed(int keyCode) {
        System.out.println("in key Pressed keycode =" + keyCode);
        // keys are ignored while the screen is in landscape
        if (getWidth() > getHeight()) {
            keyCode = 0;
        }
        // Fire and direction flags are set before the lock check, so they still work while input
        // is locked.
        if (keyCode == 53 && waitingForFire) {
            waitingForFire = false;
        }
        if (gameState == 15 && (keyCode >= -4 && keyCode <= -1 || keyCode == 52 || keyCode == 54)) {
            mapDirectionPressed = true;
        }
        if (inputLockFrames > 0) {
            return;
        }
        // In state 12 keys go to text input and never reach the key bits or history.
        if (gameState == 12) {
            handleTextKey(keyCode);
            return;
        }
        int bit = keyToBit(keyCode);
        pendingPresses |= bit;
        // History is a ring of 32; the mask wraps the position and the count stops at 32.
        keyHistory[keyHistoryPos] = bit;
        keyHistoryPos = keyHistoryPos + 1 & 0x1f;
        if (keyQueueCount < 32) {
            keyQueueCount++;
        }
        if (isLoading) {
            isLoading = false;
        }
    }
    /**
     * Repeats add no history entry, and a key still held adds no new edge to keysPressed.
     */
    public final void keyRepeated(int keyCode) {
        if (inputLockFrames > 0) {
            return;
        }
        pendingPresses |= keyToBit(keyCode);
    }
    /**
     * Releases are not blocked by the lock, so a key held through a lock is not left stuck down.
     */
    public final void keyReleased(int keyCode) {
        System.out.println("keyReleased( " + keyCode + " )");
        pendingReleases |= keyToBit(keyCode);
    }
    /**
     * Digits 0 to 9 take bits 0 to 9, codes -1 to -4 bits 10 to 13, -5 bit 14, -7 bit 15, -6 bit
     * 16, '*' bit 18, '#' bit 19. Unknown keys give 0 and have no effect.
     */
    private static int keyToBit(int keyCode) {
        switch (keyCode) {
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }
    private static void handleTextKey(int keyCode) {
        overlayMenuTextId = keyToTextCode(keyCode);
    }
    /**
     * Digit '0' gives 1 through '9' giving 10; '*' and '#' both give 11. Unknown keys give 0.
     */
    private static int keyToTextCode(int keyCode) {
        switch (keyCode) {
            case -7:
                return 26;
            case -6:
                return 25;
            case -5:
                return 25;
            case -4:
                return 24;
            case -3:
                return 23;
            case -2:
                return 32;
            case -1:
                return 21;
            case 35:
            case 42:
                return 11;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            default:
                return 0;
        }
    }
    /**
     * Call once per frame; it also counts down the input lock.
     */
    private static void updateKeys() {
        if (inputLockFrames > 0) {
            inputLockFrames--;
        }
        // Releases are cleared before presses are applied, so a key pressed and released between
        // two frames still counts as held for this frame.
        keysHeld &= ~pendingReleases;
        keysHeld |= pendingPresses;
        // A release that arrives in the same frame as its press stays pending until the next
        // frame, so a quick tap is held for exactly one frame instead of being lost.
        pendingReleases &= pendingPresses;
        pendingPresses = 0;
        // keysPressed holds only keys that went down since the last frame; a key that stays held
        // appears here once.
        keysPressed = keysHeld & ~keysPrevious;
        keysPrevious = keysHeld;
    }
    private static void setTable(int table, byte[] data, byte[] offsets) {
        textData[table] = data;
        if (offsets != null) {
            // little-endian count followed by little-endian 16-bit offsets
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets[table] = new short[count];
            for (int i = 0; i < count; i++) {
                textOffsets[table][i] = (short) ((offsets[i * 2 + 2] & 0xff) + ((offsets[i * 2 + 3] & 0xff) << 8));
            }
        } else {
            buildTextOffsets(table);
        }
    }
    // Strings are zero-terminated; bytes 1 and 2 escape the following byte.
    private static void buildTextOffsets(int table) {
        int length = textData[table].length;
        int count = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = textData[table][i]) != 1 && b != 2) {
                if (b == 0) {
                    count++;
                }
            } else {
                // Skipping the escaped byte keeps an escaped 0 from ending a string.
                i++;
            }
        }
        textOffsets[table] = new short[count];
        int index = 0;
        for (int i = 0; i < length; i++) {
            byte b;
            if ((b = textData[table][i]) != 1 && b != 2) {
                if (b == 0) {
                    textOffsets[table][index++] = (short) (i + 1);
                }
            } else {
                i++;
            }
        }
    }
    public static String getString(int id) {
        return getString(0, id);
    }
    private static String getString(int table, int id) {
        // Only tables 0 and 1 are valid, and id must be below that table's string count; anything
        // else is logged and gives "???".
        if (table >= 0 && table < 2 && textData[table] != null && id >= 0 && id < textOffsets[table].length) {
            // String id runs from the end of string id-1 (or byte 0) up to its own terminator.
            // With offsets 3 and 5, id 1 starts at 3 with length 5-3-1 = 1.
            int start = id == 0 ? 0 : textOffsets[table][id - 1] & 0xffff;
            int length;
            // The mask reads offsets as unsigned, so text tables up to 65535 bytes work.
            if ((length = (textOffsets[table][id] & 0xffff) - start - 1) == 0) {
                return "";
            }
            try {
                // Escape bytes 1 and 2 are not removed; they stay in the returned string with the
                // byte they escape.
                return new String(textData[table], start, length, "iso8859-1");
            } catch (UnsupportedEncodingException e) {
                return "";
            }
        }
        System.out.println("ERROR: GetString(" + table + ", " + id + ")");
        return "???";
    }
    private static boolean openLibrary(String path, boolean preload) {
        closeLibrary();
        packPath = path;
        try {
            InputStream resourceAsStream;
            // Pack layout: a 2-byte little-endian entry count, then one 4-byte little-endian
            // offset per entry, counted from the end of that table.
            packEntryCount = (resourceAsStream = "a".getClass().getResourceAsStream(path)).read() & 0xff;
            packEntryCount += (resourceAsStream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for (int i = 0; i < packEntryCount; i++) {
                packOffsets[i] = resourceAsStream.read() & 0xff;
                packOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
                packOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
                packOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
            }
            if (preload) {
                packData = new byte[packEntryCount][];
                // Entry i runs from offset i to offset i+1, so the last offset only marks the end
                // and a pack of n offsets holds n-1 entries. Empty entries stay null.
                for (int i = 0; i < packEntryCount - 1; i++) {
                    int size;
                    if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                        packData[i] = new byte[size];
                        resourceAsStream.read(packData[i]);
                    }
                }
            }
            resourceAsStream.close();
            return true;
        } catch (Exception e) {
            ErrorLog.log(e, "Lib_Open(" + path + ")");
            return false;
        }
    }
    private static void closeLibrary() {
        packPath = null;
        packOffsets = null;
        packData = (byte[][]) null;
        packEntryCount = 0;
    }
    private static byte[] getLibData(int entry, boolean copy) {
        // Valid entries are 0 to packEntryCount-2, and a pack must be open. An empty entry gives
        // null.
        if (entry >= 0 && entry < packEntryCount - 1) {
            int size;
            if ((size = packOffsets[entry + 1] - packOffsets[entry]) == 0) {
                return null;
            }
            // copy matters only for a preloaded pack; without preload every call reads a new array
            // from the resource.
            if (packData != null) {
                if (copy) {
                    byte[] data = new byte[size];
                    System.arraycopy(packData[entry], 0, data, 0, size);
                    return data;
                }
                return packData[entry];
            }
            byte[] data = null;
            try {
                InputStream resourceAsStream;
                // skip the count and offset table, then the preceding entries
                (resourceAsStream = "a".getClass().getResourceAsStream(packPath)).skip(2 + 4 * packEntryCount + packOffsets[entry]);
                data = new byte[size];
                resourceAsStream.read(data);
                resourceAsStream.close();
            } catch (Exception e) {
                ErrorLog.log(e, "Lib[" + packPath + "]->GetData(" + entry + ", " + copy + ")");
            }
            return data;
        }
        return null;
    }
    private static void initFillBuffer() {
        // 2400 pixels is one strip 240 wide and 10 high.
        fillPixels = new int[2400];
        setFillColor(screenFillColors[5]);
    }
    private static void setFillColor(int color) {
        // The strip is refilled only when the color changes.
        if (fillColor != color) {
            for (int i = 0; i < fillPixels.length; i++) {
                fillPixels[i] = color;
            }
            fillColor = color;
        }
    }
    // Fills the area with the 240x10 pixel strip, honoring its alpha.
    private static void flushRegion(Graphics graphics, int x, int y, int w, int h) {
        // The last strip is cut to the area's height: the host's drawRGB does not clip.
        graphics.setClip(x, y, w, h);
        for (int row = y; row < y + h; row += 10) {
            for (int col = x; col < x + w; col += 240) {
                graphics.drawRGB(fillPixels, 0, 240, col, row, 240, Math.min(10, y + h - row), true);
            }
        }
        // Resets the clip to the full 240x298 screen, not to the clip in place before the call.
        graphics.setClip(0, 0, 240, 298);
    }
    /**
     * Signed little-endian: bytes 34 12 give 0x1234, and FF FF give -1.
     */
    private static short readShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }
    private static void loadShortTable() {
        // Entry 9 must hold at least 181 two-byte values, 362 bytes.
        byte[] data = getLibData(9, false);
        charWidths = new short[181];
        for (int i = 0; i < 181; i++) {
            charWidths[i] = readShort(data, i << 1);
        }
    }
    private static String formatCurrency(int value) {
        String result = "";
        String digits = "";
        try {
            // The count returned by formatNumber is used as the digit length in numberBuffer. If
            // that fails, digits stay empty.
            digits = new String(numberBuffer, 0, formatNumber(value, 10, -1), "iso8859-1");
        } catch (Exception e) {}
        // Languages 0, 4 and 5 put "$" before the number, the rest after; any other language gives
        // an empty string.
        switch (languageIndex) {
            case 0:
                result = "$" + digits;
                break;
            case 1:
                result = digits + " $";
                break;
            case 2:
                result = digits + " $";
                break;
            case 3:
                result = digits + " $";
                break;
            case 4:
                result = "$" + digits;
                break;
            case 5:
                result = "$" + digits;
                break;
            case 6:
                result = digits + " $";
                break;
            case 7:
                result = digits + " $";
                break;
            default:
                break;
        }
        return result;
    }
    private static String formatNumber(int value) {
        String digits = "";
        try {
            digits = new String(numberBuffer, 0, formatNumber(value, 10, -1), "iso8859-1");
        } catch (Exception e) {}
        return digits;
    }
    private static String getSeparator() {
        // Language 2 puts a space before the colon.
        if (languageIndex == 2) {
            return " :";
        }
        return ":";
    }
	private static void enterScene(int scene) {
		System.gc();
		if (scene == 0) {
			isBannerReady = false;
			bannerX = -120;
		}
		if (scene == 1) {
			isBannerReady = false;
			bannerX = -120;
		}
		bannerAnimation.setAnimation(0);
		clearEntities();
		showBoardCursor = false;
		sprites[14].setPalette(1);
		introFrame = 0;
		sceneId = scene;
		isSceneDone = false;
		if (scene == 0) {
			// Each level has two strings from 394: scene 0 uses the even one, scene 1 the odd one.
			currentText = getString(394 + (cursorCity << 1));
		} else if (scene == 1)
			currentText = getString(394 + ((cursorCity << 1) + 1));
		else if (scene == 2)
			currentText = getString(166);
		else if (scene == 4) {
			currentText = getString(167);
			currentCity = 0;
			setDefaultBackdropPalette();
			playSound(-2);
		} else if (scene == 5)
			currentText = "";
		textScrollPos = 0;
		int indent = 0;
		int startX = 0;
		int startY = 0;
		slideStep = 0;
		int margin;
		int top;
		// Scenes 0, 1, 2 and 4 lay out from sceneFrameWidth and sceneFrameHeight; the rest use the stored margins.
		if (sceneId != 2 && sceneId != 4 && sceneId != 0 && sceneId != 1) {
			margin = cityPanelWidth;
			top = cityPanelHeight + 5;
		} else {
			margin = sceneFrameWidth;
			top = sceneFrameHeight + 5;
		}
		if (sceneId == 5 || sceneId == 1 || sceneId == 4 || sceneId == 2)
			indent = margin;
		if (currentCity == 2)
			top = 174;
		int narrowMargin = margin - 5;
		if (sceneId != 0 && sceneId != 1 && sceneId != 2 && sceneId != 4)
			textIndent = sceneFrameWidth;
		else
			textIndent = 0;
		// Shift binds looser than subtraction, so this is (110 - indent) << 8 in 8.8 fixed point;
		// with indent 0 it is already 28160 (110 px), the value the slide is clamped to.
		panelSlideX = 110 - indent << 8;
		// One eleventh of the indent per step, so eleven steps bring panelSlideX back to about 110 px;
		// integer division can leave it a fraction short of 28160.
		slideStep = (indent << 8) / 11;
		// Text starts 76 px above its place; eleven steps of 1815 take it from -19456 to 509,
		// about 2 px.
		textOffsetY = -19456;
		textScrollStep = 1815;
		byte[] is = null;
		try {
			is = currentText.getBytes("iso8859-1");
		} catch (Exception exception) {
		}
		textFont.lineSpacing = 3;
		int glyphHeight = textFont.fontMetrics[0] & 0xff;
		int lineStep = textFont.lineSpacing + glyphHeight;
		startupPhase = 7 * lineStep;
		// Free height is capped at 76 when more than 78 px remain. With top 174 and a 11 px line
		// step this gives (76 - 8) / 11 + 2 = 8.
		linesPerPage = ((298 - top > 78 ? 76 : 298 - top) - 8) / lineStep;
		linesPerPage += 2;
		// lines below the picture on each page of six get the narrower width
		lineWidths = new int[Sprite.lineBreaks.length];
		for (int line = 0; line < Sprite.lineBreaks.length; line++) {
			if (line % 6 < linesPerPage)
				lineWidths[line] = 209;
			else
				lineWidths[line] = 209 - narrowMargin;
		}
		Sprite.lineBreaks = textFont.wrapText(is, lineWidths);
		scenePageIndex = 0;
		// lineBreaks[0] holds the line count, six lines per page: 12 lines give 2 pages, 13 give
		// 3, an empty text gives 0.
		pageCount = Sprite.lineBreaks[0] / 6 + 1;
		if (Sprite.lineBreaks[0] % 6 == 0)
			pageCount--;
		dirtyCount = -1;
		dirtyFlag = -1;
		setState(22);
	}
	private static void updateSceneScreen() {
		System.gc();
		// textScrollPos is 8.8 fixed point, so this reveals one and a half characters per frame.
		textScrollPos += 384;
		if (stateTickCount > 11) {
			if ((keysPressed & 0x8000) != 0 && !isSceneDone) {
				if (sceneId != 5) {
					textScrollPos = 0;
					scenePageIndex = pageCount - 1;
					isSceneDone = true;
				} else {
					setDefaultBackdropPalette();
					onMenuAction(56);
					clearEntities();
					sprites[14].setPalette(0);
				}
			} else if ((((keysPressed & 0x14020) != 0 && !isSceneDone) || ((keysPressed & 0x900) != 0 && !isSceneDone && sceneId != 5 && scenePageIndex != pageCount - 1))) {
				int i = 0;
				if (sceneId != 5) {
					int length;
					if (pageCount == 1)
						length = currentText.length();
					else if (Sprite.lineBreaks[0] < (scenePageIndex + 1) * 6)
						length = (currentText.length() - Sprite.lineBreaks[scenePageIndex * 6
								* 2 - 1]);
					else
						length = Sprite.lineBreaks[(scenePageIndex + 1) * 6 * 2 - 1];
					// The first press finishes revealing the page; only a press after that turns
					// it. Keys 0x900 never turn past the last page.
					if (textScrollPos >> 8 < length)
						textScrollPos = currentText.length() << 8;
					else {
						textScrollPos = 0;
						scenePageIndex++;
						if (scenePageIndex == pageCount
								&& (keysPressed & 0x900) == 0)
							isSceneDone = true;
					}
				} else
					isSceneDone = true;
				dirtyFlag = -1;
			}
		} else {
			panelSlideX += slideStep;
			if (panelSlideX > 28160) {
				panelSlideX = 28160;
				paintSlider(screenGraphics);
			} else
				dirtyFlag = -1;
			textOffsetY += textScrollStep;
		}
		if (isSceneDone) {
			sprites[14].setPalette(0);
			dirtyCount = -1;
			dirtyFlag = -1;
			if (sceneId == 0) {
				// Eight entries per level, starting just before the level's first.
				levelIndex = cursorCity * 8 - 1;
				stopCurrentSound();
				setState(24);
				loadSubStep = 0;
				loadingProgress = 0;
				popStateAfterLoad = false;
				isReadyToStart = true;
				dirtyCount = -1;
			} else if (sceneId == 1) {
				achievementPopupPage = 1;
				keysPressed = 0;
				setPlayState(21);
				setState(6);
			} else if (sceneId == 2) {
				mapIntroPending = false;
				saveRecords(true);
				enterWorldMap();
			} else if (sceneId == 4) {
				stopCurrentSound();
				campaignFinished = false;
				if (OverlayScreen.isEnabled()) {
					setState(4);
					openMenu(infoMenu);
				} else {
					campaignFinished = false;
					saveRecords(true);
					clearEntities();
					// Pops states until menuDepth falls below zero.
					while (menuDepth >= 0)
						popMenu();
				}
			} else if (sceneId == 5)
				enterScene(0);
		}
		updateEffects();
	}
	private static int formatNumber(int value, int base, int digits) {
		int separators = 0;
		// A negative digit count means count the digits and add a separator every three; 1234567
		// fills numberBuffer[0..8] as 1, sep, 234, sep, 567 and returns 9. A negative value then
		// writes nothing and returns 0.
		if (digits < 0) {
			int rest = value;
			digits = 0;
			while (rest >= 1) {
				rest /= base;
				digits++;
				if (digits % 3 == 0 && rest >= 1)
					separators++;
			}
			if (value == 0)
				digits = 1;
		}
		// For digit sets 2 and 4 whose separator byte is 125, four-digit numbers get no separator.
		if (separatorChars[languageIndex] == 125 && digits == 4
				&& (languageIndex == 4 || languageIndex == 2))
			separators = 0;
		int pending = separators;
		int position = digits;
		while (position != 0) {
			// With a fixed digit count, positions left after value reaches 0 are filled with
			// hexDigits[0].
			numberBuffer[position - 1 + pending] = hexDigits[value % base];
			if ((digits - position + 1) % 3 == 0 && position > 1 && pending > 0) {
				pending--;
				numberBuffer[position - 1 + pending] = separatorChars[languageIndex];
			}
			position--;
			value /= base;
		}
		return digits + separators;
	}
	private static void paintScene(Graphics graphics) {
		// Redraws the off-screen buffer only once per reset of dirtyCount to non-zero.
		if (dirtyCount != 0) {
			dirtyCount = 0;
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
			if (sceneId >= 0 && sceneId <= 4)
				drawUntitledMessageBox(screenGraphics, 6, startupPhase);
			else if (sceneId == 5) {
				sprites[6].paintFrame(screenGraphics, 4, 120, 157, 0, 0, 0);
				sprites[7].paintFrame(screenGraphics, 4, 120, 157, 0, 0, 0);
				String string = getString(142 + cursorCity);
				// The level string must contain a comma, or substring throws.
				String levelName = string.substring(0, string.indexOf(','));
				String header = (getString(449) + getSeparator());
				smallFont.drawString(screenGraphics, header, 3, 1, 20);
				smallFont.measure(header);
				buttonSprite.drawString(screenGraphics, levelName, 3,
						1 + Sprite.lineHeight + 2, 20);
				frameData = new int[4];
				levelSprites[2].getFrameRect(frameData, 2, 0, 0, 0, 0, 0);
				int titleHeight = (frameData[3] - frameData[1] >> 8) + 8;
				String firstTitle = getString(410 + cursorCity * 3);
				buttonSprite.wrapText(firstTitle, 134);
				int firstBodyY = 10 + Sprite.lineBreaks[0] * Sprite.lineHeight
						+ (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing;
				String firstBody = getString(410 + cursorCity * 3 + 1);
				smallFont.wrapText(firstBody, 134);
				int secondTitleY = firstBodyY + (Sprite.lineBreaks[0] * Sprite.lineHeight
						+ (Sprite.lineBreaks[0] - 1) * smallFont.lineSpacing + 10);
				String secondTitle = getString(434);
				buttonSprite.wrapText(secondTitle, 134);
				int secondBodyY = secondTitleY + (Sprite.lineBreaks[0] * Sprite.lineHeight
						+ (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing);
				String secondBody = getString(410 + cursorCity * 3 + 2);
				smallFont.wrapText(secondBody, 134);
				int ratingTitleY = secondBodyY + (Sprite.lineBreaks[0] * Sprite.lineHeight
						+ (Sprite.lineBreaks[0] - 1) * smallFont.lineSpacing + 10);
				String ratingTitle = getString(435);
				buttonSprite.wrapText(ratingTitle, 134);
				int starsY = ratingTitleY + (Sprite.lineBreaks[0] * Sprite.lineHeight
						+ (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing + 3);
				int[] starBounds = new int[4];
				ratingStarsSprite.getFrameRect(starBounds, 0, 0, 0, 0, 0, 0);
				int starHeight = starBounds[3] - starBounds[1] >> 8;
				int boxHeight = starsY + (starHeight + 10);
				// Centres the box on 155 plus half the title frame height.
				int boxY = 155 + (titleHeight >> 1) - (boxHeight >> 1);
				drawFramedRect(screenGraphics, 94, boxY, 146, boxHeight);
				// Sprite.lineBreaks starBounds shared and overwritten by every wrap, so each text starBounds
				// wrapped again right before drawing, after the layout pass above measured them
				// all.
				short[] firstTitleLines = buttonSprite.wrapText(firstTitle, 134);
				buttonSprite.drawWrapped(screenGraphics, firstTitle,
						firstTitleLines, 102, boxY + 10, 0, -1, 20);
				short[] firstBodyLines = smallFont.wrapText(firstBody, 134);
				smallFont.drawWrapped(screenGraphics, firstBody,
						firstBodyLines, 102, boxY + firstBodyY, 0, -1, 20);
				short[] secondTitleLines = buttonSprite.wrapText(secondTitle, 134);
				buttonSprite.drawWrapped(screenGraphics, secondTitle,
						secondTitleLines, 102, boxY + secondTitleY, 0, -1, 20);
				short[] secondBodyLines = smallFont.wrapText(secondBody, 134);
				smallFont.drawWrapped(screenGraphics, secondBody,
						secondBodyLines, 102, boxY + secondBodyY, 0, -1, 20);
				short[] ratingTitleLines = buttonSprite.wrapText(ratingTitle, 134);
				buttonSprite.drawWrapped(screenGraphics, ratingTitle,
						ratingTitleLines, 102, boxY + ratingTitleY, 0, -1, 20);
				int rating = Integer
						.parseInt(getString(436 + cursorCity));
				ratingStarsSprite.paintFrame(screenGraphics, 0, 102,
						boxY + starsY, 0, 0, 0);
				for (int star = 0; star <= rating; star++)
					ratingStarsSprite.paintFrame(screenGraphics, star, 102,
							boxY + starsY, 0, 0, 0);
			}
			if (sceneId == 0)
				paintSlider(screenGraphics);
		}
		// Same test as dirtyFlag != 0; setting it to -1 forces a repaint of the frame.
		if ((dirtyFlag & ~0) != 0) {
			graphics.drawImage(offscreenImage, 0, 0, 20);
			paintIntroText(graphics);
			if (panelSlideX < 28160 && sceneId != 0)
				paintSlider(graphics);
			if (sceneId == 0)
				paintBanner(graphics);
			if (sceneId == 1)
				paintTransition(graphics);
			if (sceneId == 5)
				drawSoftKeys(graphics, 56, 58);
			else
				drawSoftKeys(graphics, 59, 58);
		}
		if (sceneId != 5 && panelSlideX == 28160)
			paintBody(graphics);
	}
	private static void paintTransition(Graphics graphics) {
		// bannerX starts at -120 and moves 12 px a frame until it reaches -imageHeight.
		if (bannerX < 120 - imageHeight - 120)
			bannerX += 12;
		sprites[5].paintFrame(graphics, 0, bannerX + 155, 209, 0, 0, 0);
		sprites[5].paintFrame(graphics, loadedCityIndex + 2, bannerX + 155,
				209, 0, 0, 0);
	}
	private static void paintBanner(Graphics graphics) {
		System.out.println("m_imageHeight = " + imageHeight);
		if (bannerX < 120 - imageHeight - 120)
			bannerX += 12;
		if (!isBannerReady) {
			bannerAnimation.draw(graphics);
			sprites[4].paintFrame(graphics, 0, bannerX, 148, 0, 0, 0);
			levelSprites[1].paintFrame(graphics, 1, bannerX,
					148, 0, 0, 0);
			sprites[4].paintFrame(graphics, 1, bannerX - 14,
					148, 0, 0, 0);
			if (!bannerAnimation.isFinished())
				bannerAnimation.update();
			else {
				// Once the animation ends, the banner is stamped into the off-screen buffer too,
				// so it stays without redrawing every frame.
				bannerAnimation.draw(screenGraphics);
				sprites[4].paintFrame(screenGraphics, 0, bannerX,
						148, 0, 0, 0);
				levelSprites[1].paintFrame(screenGraphics, 1, bannerX,
						148, 0, 0, 0);
				sprites[4].paintFrame(screenGraphics, 1, bannerX - 14,
						148, 0, 0, 0);
				isBannerReady = true;
			}
		}
	}
	private static void paintIntroText(Graphics graphics) {
		if (sceneId == 5) {
			// Frame 0 measures the title height; frames 2 to 10 restore the background inside each
			// frame's box; frame 10 stamps the title and starts its animation.
			if (introFrame == 0) {
				int[] frameBounds = new int[4];
				levelSprites[2].getFrameRect(frameBounds, 2, 0, 0, 0, 0, 0);
				introTitleHeight = (short) ((frameBounds[3] - frameBounds[1]) >> 8) + 1;
			}
			if (introFrame == 10) {
				levelSprites[2].paintFrame(screenGraphics, 2, 120, 39,
						0, 0, 0);
				Animation animation;
				addEntity(animation = new Animation(0, 25, sprites[14],
						2, 120, 39 + (introTitleHeight >> 1), 8960));
				markActive(animation);
			}
			if (introFrame > 1 && introFrame <= 10) {
				int[] frameBounds = new int[4];
				sprites[21].getFrameRect(frameBounds, introFrame, 0, 0, 0, 0, 0);
				short width = (short) ((frameBounds[2] - frameBounds[0]) >> 8);
				int height = (short) ((frameBounds[3] - frameBounds[1]) >> 8) + 1;
				graphics.setClip(120 - (width >> 1), 39 + (introTitleHeight >> 1)
						- (height >> 1) + 2, width, height - 2);
				levelSprites[2].paintFrame(graphics, 2, 120, 39,
						0, 0, 0);
			}
		}
		// Resets the clip narrowed above before the full-screen draw.
		graphics.setClip(0, 0, 240, 298);
		if (introFrame <= 10 && sceneId == 5) {
			// introFrame stops advancing at 11.
			sprites[21].paintFrame(graphics, introFrame++, 120, 39,
					0, 0, 0);
		}
		drawEntities(graphics);
	}
	private static void paintSlider(Graphics graphics) {
		if (sceneId == 5)
			levelSprites[1].paintFrame(graphics, 0, panelSlideX >> 8,
					303, 0, 0, 0);
		else if (sceneId == 0 || sceneId == 1 || sceneId == 2 || sceneId == 4)
			sprites[2].paintFrame(graphics, 2, 240 - (panelSlideX >> 8),
					303, 0, 0, 0);
	}
	private static void paintBody(Graphics graphics) {
		short pageStart = 0;
		if (scenePageIndex != 0)
			pageStart = Sprite.lineBreaks[scenePageIndex * 6 * 2 - 1];
		textFont.drawWrapped(graphics, currentText, Sprite.lineBreaks, 18,
				(textOffsetY >> 8) + 6, scenePageIndex * 6, linesPerPage, 20,
				pageStart + (textScrollPos >> 8));
		int glyphHeight = textFont.fontMetrics[0] & 0xff;
		int lineStep = textFont.lineSpacing + glyphHeight;
		// Lines after the first linesPerPage of a page are drawn indented by textIndent.
		textFont.drawWrapped(graphics, currentText, Sprite.lineBreaks,
				18 + textIndent,
				(textOffsetY >> 8) + 6 + lineStep * linesPerPage,
				scenePageIndex * 6 + linesPerPage,
				6 - linesPerPage, 20,
				pageStart + (textScrollPos >> 8));
	}
	// Draws the region in grey levels tinted with the current palette colour
	private static void paintTintedRegion(Graphics graphics, Image image,
			int x, int y, int width, int height) {
		// The buffer only ever grows and is reused between calls.
		if (pixelBuffer == null || pixelBuffer.length < width * height)
			pixelBuffer = new int[width * height];
		// The region must lie wholly inside the image; otherwise nothing is drawn.
		if (x >= 0 && x + width <= image.getWidth() && y >= 0
				&& y + height <= image.getHeight()) {
			image.getRGB(pixelBuffer, 0, width, x, y, width, height);
			int tint = tintColors[5];
			int shade = tintShades[5];
			// State 1, and state 4 showing the order or help menu, use shade 60 with tint 5; the
			// listed states use the current palette colour.
			if (getState() != 1
					&& (getState() != 4 || currentMenuItems != mainMenuItems && currentMenuItems != soundPromptMenu)) {
				if (gameState == 22 && sceneId != 2 && sceneId != 4
						|| gameState == 7
						|| gameState == 6
						|| gameState == 18
						|| gameState == 6 && (playState == 8 || playState == 36)
						|| gameState == 6 && playState == 21
						|| gameState == 19) {
					tint = tintColors[currentCity];
					shade = tintShades[currentCity];
				}
			} else
				shade = 60;
			// Roughly shade / 10: 60 gives 1536 >> 8 = 6, so a white pixel's channel sum of 765
			// maps to level 127. Shades below 10 give a zero divisor and an ArithmeticException.
			int divisor = (shade << 8) / 10 >> 8;
			int redMask = tint & 0xff0000;
			int greenMask = tint & 0xff00;
			int blueMask = tint & 0xff;
			for (int index = 0; index < pixelBuffer.length; index++) {
				int rgb = pixelBuffer[index] & 0xffffff;
				int red = rgb & 0xff0000;
				int green = rgb & 0xff00;
				int blue = rgb & 0xff;
				pixelBuffer[index] = 0;
				// The grey level goes into each channel that is non-zero in the tint, masked by
				// the tint's own bits.
				int level = ((red >> 16) + (green >> 8) + blue) / divisor;
				boolean written = false;
				if (redMask != 0) {
					pixelBuffer[index] = ((level << 16) & redMask);
					written = true;
				}
				if (greenMask != 0) {
					if (!written)
						pixelBuffer[index] = ((level << 8) & greenMask);
					else
						pixelBuffer[index] |= ((level << 8) & greenMask);
					written = true;
				}
				if (blueMask != 0) {
					if (!written)
						pixelBuffer[index] = (level & blueMask);
					else
						pixelBuffer[index] |= level & blueMask;
				}
			}
			graphics.drawRGB(pixelBuffer, 0, width, x, y, width,
					height, false);
		} else
			System.out
					.println("WARNING FX_PaintSubExposeRegion specified region out of image size");
	}
}
