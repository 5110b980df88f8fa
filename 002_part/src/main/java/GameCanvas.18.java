import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static String statusText;
    public static boolean awaitingKey = false;
    public static boolean musicEnabled = false;
    public static boolean waitingForFire = false;
    public static boolean directionPressed = false;
    public static int frameDelay = 30;
    public static Image offscreenImage;
    public static boolean firstRun = true;
    public static boolean introShown = false;
    public static boolean resourcesLoaded = false;
    public static boolean levelLoaded = false;
    public static boolean pauseRequested = false;
    public static boolean repaintRequested = false;
    public static boolean exitRequested = false;
    public static boolean menuVisible = false;
    public static boolean gameOverShown = false;
    public static final byte[] tableBytes;
    public static final boolean[] featureFlags;
    public static final boolean[] optionFlags;
    public static GameCanvas instance;
    public static int textInputKey;
    public static Graphics screenGraphics;
    public static int loadStep;
    public static int gameState;
    public static byte displayMode;
    public static int[][] cellGrid;
    public static boolean[] cellFlags;
    public static short tickCounter;
    public static int language;
    public static Sprite mainSprite;
    public static int chainLength;
    public static byte bonusState;
    public static byte[] slotStates;
    public static byte[] progressFlags;
    public static int totalScore;
    public static int totalMoves;
    public static byte[] cellColors;
    public static byte[] cellMarks;
    public static int animStage;
    public static int selectedLevel;
    public static int worldCount;
    public static boolean hasOverlay;
    public static int scoreShown;
    public static int boardHeight;
    public static int boardWidth;
    public static int pieceX;
    public static int pieceY;
    public static int pieceType;
    public static int[] board;
    public static int cursorX;
    public static int cursorY;
    public static int cursorCol;
    public static int cursorRow;
    public static int cursorTimer;
    public static int colorCount;
    public static int multiplier;
    public static int gameMode;
    public static int boostedColor;
    public static boolean bonusActive;
    public static int[] availableColors;
    public static byte[] comboHistory;
    public static int comboHistoryIndex;
    public static byte[] chainHistory;
    public static int chainHistoryIndex;
    public static byte[] clearHistory;
    public static int clearHistoryIndex;
    public static byte[] bonusHistory;
    public static int bonusHistoryIndex;
    public static byte[] dropHistory;
    public static int dropHistoryIndex;
    public static byte[] specialHistory;
    public static int specialHistoryIndex;
    public static int[] colorCounts;
    public static int[] colorCleared;
    public static int clearedCount;
    public static int comboCount;
    public static int maxCombo;
    public static int chainCount;
    public static int maxChain;
    public static int bombCount;
    public static int lineCount;
    public static int bonusCount;
    public static int starCount;
    public static int moveCount;
    public static int dropCount;
    public static int swapCount;
    public static int hintCount;
    public static int undoCount;
    public static int levelScore;
    public static int levelTime;
    public static int timeBonus;
    public static int streak;
    public static int lastMatchColor;
    public static Sprite effectSprite;
    public static byte[] moveHistory;
    public static int moveHistoryIndex;
    public static int rewardValue;
    public static int popupState;
    public static int achievementsEarned;
    public static int achievementsNew;
    public static int[] pendingAchievementBits;
    public static int[] pendingAchievementValues;
    public static int pendingAchievementCount;
    public static boolean hintAvailable;
    public static boolean undoAvailable;
    public static Random random;
    public static Sprite[] levelSprites;
    private static String levelPath;
    private static int levelIndex;
    private static int loadTarget;
    private static int overlayWidth;
    private static int overlayHeight;
    public static int[] soundFormat;
    public static String[] soundMimeTypes;
    public static int[] soundPriority;
    public static int currentSound;
    public static ByteArrayInputStream[] soundStreams;
    public static Player player;
    public static boolean soundEnabled;
    public static int inputLockFrames;
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevious;
    private static int pendingPresses;
    private static int pendingReleases;
    public static int[] keyHistory;
    public static int keyHistoryPos;
    public static int keyHistoryCount;
    public static byte[][] textData;
    public static short[][] textOffsets;
    public static String packPath;
    public static int packEntryCount;
    public static int[] packOffsets;
    public static byte[][] packData;
    public static final int[] backgroundColors;
    public static int[] fillPixels;
    public static int fillColor;
    public static short[] lookupTable;
    public static byte[] numberBuffer;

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
            lines[0] = getText(188);
            lines[1] = getText(189);
            titleId = 187;
        } else if (pendingAchievementBits[pendingAchievementCount] == 8) {
            lines[0] = getText(185);
            lines[1] = getText(186);
            titleId = 184;
        } else if (pendingAchievementBits[pendingAchievementCount] == 32) {
            lines[0] = getText(182);
            lines[1] = getText(183);
            titleId = 181;
        } else if (pendingAchievementBits[pendingAchievementCount] == 16) {
            lines[0] = getText(179);
            lines[1] = getText(180);
            titleId = 178;
        }
        setPopupMode(2);
        popupState = 6;
        rewardValue = pendingAchievementValues[pendingAchievementCount];
        setPopupLines(lines);
        setPopupTitle(getText(titleId));
        openPopup();
        // The bit goes into both the earned and the new sets.
        achievementsEarned |= pendingAchievementBits[pendingAchievementCount];
        achievementsNew |= pendingAchievementBits[pendingAchievementCount];
        setTransition(5, 5);
    }

    /**
     * bound must be positive; zero throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    // Picks a random color for the cell that forms no match and keeps the color within its share of the board.
    private static int pickColor(int col, int row) {
        if (gameMode == 4) {
            return 25;
        }
        int cell = col + row * 7;
        // Each color's share of the board: a 7x8 board with 5 colors allows 56/5 = 11 cells.
        int limit = boardWidth * boardHeight / colorCount;
        int tries = 0;
        // Works on a copy, so halving the boosted color leaves colorCounts unchanged.
        int[] counts = new int[6];
        System.arraycopy(colorCounts, 0, counts, 0, 6);
        if (gameMode == 3) {
            // In mode 3 the boosted color may fill up to twice its share.
            counts[boostedColor] /= 2;
        }
        int color;
        boolean accepted;
        do {
            color = availableColors[randomInt(colorCount)];
            int previous = board[cell];
            // The candidate is written in only for the match test and the old value is put back.
            board[cell] = color;
            accepted = !hasMatchAt(col, row) & counts[color] < limit;
            board[cell] = previous;
            tries++;
        } while (!accepted && tries < 7);
        return color;
    }

    /**
     * Each history holds 15 entries; index -1 means empty. cellColors and cellMarks need at least
     * 64 entries, slotStates 8 and progressFlags 16.
     */
    private static void resetStats() {
        for (int i = 0; i < 6; i++) {
            colorCleared[i] = 0;
        }
        clearedCount = 0;
        comboCount = 0;
        maxCombo = 0;
        chainCount = 0;
        maxChain = 0;
        bombCount = 0;
        lineCount = 0;
        bonusCount = 0;
        starCount = 0;
        timeBonus = 0;
        moveCount = 0;
        dropCount = 0;
        swapCount = 0;
        hintCount = 0;
        undoCount = 0;
        levelScore = 0;
        levelTime = 0;
        totalScore = 0;
        totalMoves = 0;
        achievementsEarned = 0;
        achievementsNew = 0;
        multiplier = 1;
        streak = 0;
        lastMatchColor = -1;
        bonusState = 0;
        comboHistoryIndex = -1;
        comboHistory = new byte[15];
        for (int i = 0; i < 15; i++) {
            comboHistory[i] = 0;
        }
        chainHistoryIndex = -1;
        chainHistory = new byte[15];
        for (int i = 0; i < 15; i++) {
            chainHistory[i] = 0;
        }
        clearHistoryIndex = -1;
        clearHistory = new byte[15];
        for (int i = 0; i < 15; i++) {
            clearHistory[i] = 0;
        }
        bonusHistoryIndex = -1;
        bonusHistory = new byte[15];
        for (int i = 0; i < 15; i++) {
            bonusHistory[i] = 0;
        }
        dropHistoryIndex = -1;
        dropHistory = new byte[15];
        for (int i = 0; i < 15; i++) {
            dropHistory[i] = 0;
        }
        moveHistoryIndex = -1;
        moveHistory = new byte[15];
        for (int i = 0; i < 15; i++) {
            moveHistory[i] = 0;
        }
        specialHistoryIndex = -1;
        specialHistory = new byte[15];
        for (int i = 0; i < 15; i++) {
            specialHistory[i] = 0;
        }
        animStage = 4;
        progressFlags[0] = 1;
        bonusActive = false;
        hintAvailable = true;
        undoAvailable = true;
        chainLength = 0;
        animStage = 0;
        for (int i = 0; i < 64; i++) {
            cellColors[i] = 0;
            cellMarks[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            slotStates[i] = 2;
        }
        for (int i = 0; i < 16; i++) {
            progressFlags[i] = 0;
        }
    }

    private static void setLoadTarget(int target) {
        loadTarget = target;
    }

    /**
     * Does one loading step per call, picked by loadStep. Step 4 does nothing, and steps 2 to 5
     * read from the pack opened in step 1, which step 6 closes.
     */
    private static void loadLevelStep() {
        switch (loadStep) {
            case 0:
                levelIndex = selectedLevel;
                prepareLevel(levelIndex);
                levelSprites = null;
                levelSprites = new Sprite[3];
                return;
            case 1:
                {
                    // Levels 0 to 7 map to packs /c1 to /c8; any other index keeps the previous
                    // levelPath.
                    switch (levelIndex) {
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
                    openPack(levelPath, false);
                    return;
                }
            case 2:
                levelSprites[0] = new Sprite();
                levelSprites[0].load(getPackData(0, false), 0);
                if (levelSprites != null) {
                    levelSprites[2] = null;
                }
                levelSprites[2] = new Sprite();
                levelSprites[2].load(getPackData(2, false), 0);
                return;
            case 3:
                if (hasOverlay) {
                    levelSprites[1] = new Sprite();
                    levelSprites[1].load(getPackData(1, false), 0);
                    int[] frameBounds = new int[4];
                    levelSprites[1].getBounds(frameBounds, 1, 0, 0, 0, 0, 0);
                    int[] bounds = new int[4];
                    levelSprites[1].getBounds(bounds, 0, 0, 0, 0, 0, 0);
                    // bounds are in 24.8 fixed point
                    overlayWidth = bounds[2] - bounds[0] >> 8;
                    overlayHeight = bounds[3] - bounds[1] >> 8;
                    if (levelIndex == 7) {
                        return;
                    }
                }
                break;
            case 5:
                {
                    // Sprite 1 exists only with an overlay, so without one only sprite 2 is
                    // prepared.
                    int s = 1;
                    if (!hasOverlay) {
                        s++;
                    }
                    for (; s < 3; s++) {
                        for (int frame = 0; frame < levelSprites[s].frameCount; frame++) {
                            levelSprites[s].prepareFrame(frame, 0, -1, -1);
                        }
                        levelSprites[s].finish();
                    }
                    break;
                }
            case 6:
                closePack();
                return;
            case 7:
                switch (loadTarget) {
                    case 0:
                        // Levels 0 to 7 use sounds 19 to 26, inside the 29 sound slots.
                        playSound(19 + levelIndex);
                        startFade(5);
                        return;
                    case 4:
                        if (effectSprite != null) {
                            effectSprite = null;
                        }
                        clearLevel();
                        startLevel();
                        setGameState(6);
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
                if ((data = getPackData(soundId, false)) == null) {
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
                System.out.println(new StringBuffer().append("EROARE =").append(e).toString());
            }
            System.gc();
        }
    }

    private static void setSoundPriority(int soundId, int priority) {
        if (soundId >= 0) {
            soundPriority[soundId] = priority;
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
        System.out.println(new StringBuffer().append("call playsound soundID= ").append(soundId).toString());
        if (soundId == -1) {
            return;
        }
        if (soundEnabled && soundId >= 0 && soundId < 29) {
            if (isPlaying() && currentSound >= 0 && soundPriority[currentSound] > soundPriority[soundId]) {
                return;
            }
            if (isPlaying() && currentSound == soundId) {
                return;
            }
            if (soundStreams[soundId] != null && soundId >= 0) {
                stopSound();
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
                    // stopSound.
                    currentSound = soundId;
                    return;
                } catch (Exception e) {
                    System.out.println(new StringBuffer().append("ERR3 SND: ").append(e).toString());
                    return;
                }
            }
            return;
        }
    }

    /**
     * Stops without closing, so the player stays until the next sound replaces it.
     */
    private static void stopSound() {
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
    private static void lockInput(int frames) {
        inputLockFrames = frames;
        keysHeld = 0;
        keysPressed = 0;
        keysPrevious = 0;
        pendingPresses = 0;
        pendingReleases = 0;
        keyHistoryPos = 0;
        keyHistoryCount = 0;
    }

    public final void keyPressed(int keyCode) {
        System.out.println(new StringBuffer().append("in key Pressed keycode =").append(keyCode).toString());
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
            directionPressed = true;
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
        if (keyHistoryCount < 32) {
            keyHistoryCount++;
        }
        if (awaitingKey) {
            awaitingKey = false;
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
        System.out.println(new StringBuffer().append("keyReleased( ").append(keyCode).append(" )").toString());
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
        textInputKey = keyToTextCode(keyCode);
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

    private static void setTextData(int table, byte[] data, byte[] offsets) {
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

    public static String getText(int id) {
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
        System.out.println(new StringBuffer().append("ERROR: GetString(").append(table).append(", ").append(id).append(")")
                .toString());
        return "???";
    }

    private static boolean openPack(String path, boolean preload) {
        closePack();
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
            ErrorLog.log(e, new StringBuffer().append("Lib_Open(").append(path).append(")").toString());
            return false;
        }
    }

    private static void closePack() {
        packPath = null;
        packOffsets = null;
        packData = (byte[][]) null;
        packEntryCount = 0;
    }

    private static byte[] getPackData(int entry, boolean copy) {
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
                ErrorLog.log(e, new StringBuffer().append("Lib[").append(packPath).append("]->GetData(").append(entry).append(", ")
                        .append(copy).append(")").toString());
            }
            return data;
        }
        return null;
    }

    private static void initFill() {
        // 2400 pixels is one strip 240 wide and 10 high.
        fillPixels = new int[2400];
        setFillColor(backgroundColors[5]);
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
    private static void drawFill(Graphics graphics, int x, int y, int w, int h) {
        // The clip cuts the whole strips down to the requested area.
        graphics.setClip(x, y, w, h);
        for (int row = y; row < y + h; row += 10) {
            for (int col = x; col < x + w; col += 240) {
                graphics.drawRGB(fillPixels, 0, 240, col, row, 240, 10, true);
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

    private static void loadLookupTable() {
        // Entry 9 must hold at least 181 two-byte values, 362 bytes.
        byte[] data = getPackData(9, false);
        lookupTable = new short[181];
        for (int i = 0; i < 181; i++) {
            lookupTable[i] = readShort(data, i << 1);
        }
    }

    private static String formatMoney(int value) {
        String result = "";
        String digits = "";
        try {
            // The count returned by writeNumber is used as the digit length in numberBuffer. If
            // that fails, digits stay empty.
            digits = new String(numberBuffer, 0, writeNumber(value, 10, -1), "iso8859-1");
        } catch (Exception e) {}
        // Languages 0, 4 and 5 put "$" before the number, the rest after; any other language gives
        // an empty string.
        switch (language) {
            case 0:
                result = new StringBuffer().append("$").append(digits).toString();
                break;
            case 1:
                result = new StringBuffer().append(digits).append(" $").toString();
                break;
            case 2:
                result = new StringBuffer().append(digits).append(" $").toString();
                break;
            case 3:
                result = new StringBuffer().append(digits).append(" $").toString();
                break;
            case 4:
                result = new StringBuffer().append("$").append(digits).toString();
                break;
            case 5:
                result = new StringBuffer().append("$").append(digits).toString();
                break;
            case 6:
                result = new StringBuffer().append(digits).append(" $").toString();
                break;
            case 7:
                result = new StringBuffer().append(digits).append(" $").toString();
                break;
            default:
                break;
        }
        return result;
    }

    private static String getColonSeparator() {
        // Language 2 puts a space before the colon.
        if (language == 2) {
            return " :";
        }
        return ":";
    }
}
