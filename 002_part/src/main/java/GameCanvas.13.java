import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameDelay = 148;
    public static long lastTickTime;
    public static boolean gameOver2 = false;
    public static boolean gameOver1 = false;
    public static Image backgroundImage;
    public static boolean isExiting = false;
    public static boolean animating = false;
    public static boolean buttonPressed = false;
    public static final int[] levelThresholds = {15, 31, 48, 64, 80};
    public static final boolean[] unlockedLevels;
    public static Graphics screenGraphics;
    public static int frameCounter2;
    public static int gameState;
    public static boolean iconsVisible;
    public static int bonusScore;
    public static int boxY;
    public static int pageIndex;
    public static int achievementCount;
    public static int achievementTitleIndex;
    public static int animationTimer;
    public static int animationValue;
    public static int matchAnimCounter;
    public static int cellsRevealed;
    public static int levelIndex;
    public static boolean flipBackground;
    public static int colorIndex;
    public static int currentLevel;
    public static int cellCount;
    public static int displayHeight;
    public static int boardOffsetX;
    public static int mapDataIndex;
    public static int animStep;
    public static int dragTileY;
    public static int bonusStep;
    public static int milestoneBonus;
    public static int targetX;
    public static int[] columnX;
    public static int[] rowY;
    public static int mapWidth;
    public static int mapHeight;
    public static int scrollMax;
    public static int viewY;
    public static int scrollMaxX;
    public static int scrollMaxY;
    public static int[] tileTypes;
    public static int[] cellCharge;
    public static int[] comboMarks;
    public static int[] fallDelays;
    public static int[] boardTiles;
    public static byte[] cellHits;
    public static int[] cellFlips;
    public static int bonusCount;
    public static int[] blockedCells;
    public static int[] tileStates;
    public static int[] tileOffsetX;
    public static int[] tileOffsetY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int cursorRow;
    public static int[] bonusUsed;
    public static int[] lastSlotImage;
    public static int[] levelWidths;
    public static int animFrames;
    public static int cityType;
    public static int lastMode2;
    public static int achievementTicks;
    public static int levelType;
    public static int firstPick;
    public static int hintCellB;
    public static int matchedCellCount;
    public static int levelNumber;
    public static int actionCount;
    public static int bonusLevel;
    public static int hoverIndex;
    public static int flashTimer;
    public static boolean isSolved;
    public static int comboScore;
    public static int coinsLeft;
    public static int stepCount;
    public static int stepLimit;
    public static int boardCellCount;
    public static int scrambleTypeA;
    public static int maxMoves;
    public static int displayedMoves;
    public static int hintStep;
    public static boolean isAnimating;
    public static boolean isBonusRound;
    public static boolean initialized;
    public static int pendingMoves;
    public static int frameTick;
    public static int moveBaseY;
    public static int animSpeed;
    public static int backgroundId;
    public static int energyMax;
    public static boolean isFirstLoad;
    public static int elapsedFrames;
    public static int effectDelay;
    public static int effectTimer2;
    public static int effectCol;
    public static int effectRow;
    public static int hintTimer;
    public static boolean isComplete;
    public static int barValue;
    public static int barTarget;
    public static int panelIndex;
    public static byte[] levelData2;
    public static final int[] levelRowSizes;
    public static final int[] levelColSizes;
    public static int panelOffset;
    public static int[] colorPalette;
    public static int scrollHeight;
    public static byte[] achievementData0;
    public static int achievementProgress0;
    public static byte[] achievementData1;
    public static int achievementProgress1;
    public static byte[] achievementData2;
    public static int achievementProgress2;
    public static byte[] achievementData3;
    public static int achievementProgress3;
    public static byte[] achievementData6;
    public static int achievementProgress6;
    public static boolean isBoardReady;
    public static int[] colorUsage;
    public static int[] typeMarks;
    public static int[] killCounts;
    public static int[] typeCounts;
    public static int pendingCount;
    public static int levelTitleId;
    public static int comboCount;
    public static int effectTimer;
    public static int bestStepA;
    public static int defaultOrder;
    public static boolean isWon;
    public static int dragOriginTile;
    public static Sprite boardImage;
    public static int effectTimer1;
    public static int currentStepA;
    public static int keyState2;
    public static int dirtyFlag;
    public static int dirtyCount;
    public static Sprite activeTextBox;
    public static Sprite[] sprites;

    private static void drawButtons(Graphics g, boolean hasBackground) {
        if (hasBackground) {
            panelIndex = 0;
            String okLabel = getString(121);
            // In state 9, the page number and page count are passed as -1 and the paging flag as
            // false.
            String cancelLabel = gameState == 9
                    ? getString(54)
                    : getString(achievementTitleIndex);

            layoutMenuBoxCore(
                    149,
                    210,
                    activeTextBox,
                    cancelLabel,
                    activeTextBox,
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
                            : achievementCount,
                    true
            );
        } else {

            /*====================================================
             * Animated sprite sequence read from levelData2
             *=================================================*/
            int offset = 0;

            // Each record in levelData2 is one count byte followed by four bytes per sprite, so
            // skipping a record advances 1 + 4 × count bytes. For example, a record with count 2
            // takes 9 bytes, so panelIndex 1 starts reading at offset 9.
            for (int i = 0; i < panelIndex; i++) offset += 1 + 4 * levelData2[offset];

            byte count = levelData2[offset++];

            for (int i = 0; i < count; i++) {

                byte idx = levelData2[offset++];
                byte frame = levelData2[offset++];

                // Offsets are stored in hundredths of a 32-pixel cell. For example, a byte of 50
                // gives 16 pixels, and -50 gives -16, because int division truncates toward zero.
                int dx = levelData2[offset++] * 32 / 100;
                int dy = levelData2[offset++] * 32 / 100;

                sprites[40 + idx].draw(g, frame, 120 + dx, boxY + 10 + 48 + 8 + dy, 0, 0, 0);
            }

            // The sequence advances one record every second frame and returns to record 0 once the
            // record just drawn ended at the last byte of levelData2.
            if ((frameCounter2 % 2) == 0) {
                if (offset >= levelData2.length) {
                    panelIndex = 0;
                } else {
                    panelIndex++;
                }
            }
        }
    
    }

    private static void startTransition() {
        setPhase(4);

        setState(21);
    }

    private static void loadFirstLevel() {
        achievementProgress0 = -1;

        // The scan below stops at 14, so the result is the first slot from 0 to 13 whose flag is
        // not 1, or 14 when all of them are set.
        if (achievementData0[14] == 1) {
            achievementData0[14] = 0;
        }

        do {
            achievementProgress0++;
        } while (achievementProgress0 < 14 && achievementData0[achievementProgress0] == 1);

        levelNumber = achievementProgress0;


        backgroundId = 120;

        openFile("/d8", true);

        byte[] levelBytes = getLibData(achievementProgress0, false);
        closeLibrary();

        // initialise level map
        mapWidth = levelBytes[0];
        mapHeight = levelBytes[1];
        // Integer halving centres the player, for example width 7 gives column 3.
        setPlayerPosition(mapWidth / 2, mapHeight / 2);
        animFrames = levelBytes[2];

        // Tile bytes start after the three header bytes (width, height, colour count) and run row
        // by row, mapWidth × mapHeight of them.
        int mapData = 3;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                // Cells always use a row stride of 7, whatever mapWidth is, so level data must
                // never be wider or taller than 7.
                int loc = x + y * 7;

                // The mask reads the byte as unsigned, so a stored 255 arrives as 255 rather than
                // -1 and the following check can turn it into the empty value -1.
                boardTiles[loc] = levelBytes[mapData++] & 0xFF;

                // Codes 5, 6 and 7 become the same 256, 512 and 768 marker values that
                // placeMarkers uses. A value already rewritten here cannot match a later check.
                if (boardTiles[loc] == 5) {
                    boardTiles[loc] = 256;
                }

                if (boardTiles[loc] == 6) {
                    boardTiles[loc] = 512;
                }

                if (boardTiles[loc] == 7) {
                    boardTiles[loc] = 768;
                }

                if (boardTiles[loc] == 255) {
                    boardTiles[loc] = -1;
                }
            }
        }


        // reset bonuses
        for (int i = 0; i < 5; i++) {
            bonusUsed[i] = 0;
            lastSlotImage[i] = -1;
        }


        // generate the level
        generateBoard();
    }


    // load the level selected by levelIndex
    private static void loadSelectedLevel() {
        int selected = levelIndex;

        openFile("/d9", true);
        byte[] levelBytes = getLibData(selected, false);
        closeLibrary();

        // initialise level map
        mapWidth = levelBytes[0];
        mapHeight = levelBytes[1];
        setPlayerPosition(mapWidth / 2, mapHeight / 2);
        animFrames = levelBytes[2];

        int mapData = 3;

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int loc = x + y * 7;

                boardTiles[loc] = levelBytes[mapData++] & 0xFF;

                if (boardTiles[loc] == 5) {
                    boardTiles[loc] = 256;
                }

                if (boardTiles[loc] == 6) {
                    boardTiles[loc] = 512;
                }

                if (boardTiles[loc] == 7) {
                    boardTiles[loc] = 768;
                }

                if (boardTiles[loc] == 255) {
                    boardTiles[loc] = -1;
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
        int loc = randomBelow(mapWidth) + (randomBelow(mapHeight) * 7);

        if (boardTiles[loc] == -1) {
            boardTiles[loc] = 256;
        }

        loc = randomBelow(mapWidth) + (randomBelow(mapHeight) * 7);

        if (boardTiles[loc] == -1) {
            boardTiles[loc] = 512;
        }

        loc = randomBelow(mapWidth) + (randomBelow(mapHeight) * 7);

        if (boardTiles[loc] == -1) {
            boardTiles[loc] = 768;
        }
    }


    private static void resetGame() {
        // shuffle the colour order
        for (int i = 0; i < 6; i++) {
            colorPalette[i] = i;
        }

        // Only swaps are made, so colorPalette always stays an ordering of 0 to 5.
        for (int i = 0; i < 100; i++) {
            int i1 = randomBelow(6);
            int i2 = randomBelow(6);

            int iTmp = colorPalette[i1];
            colorPalette[i1] = colorPalette[i2];
            colorPalette[i2] = iTmp;
        }

        enterSubMenu();
        System.gc();

        if (levelType != 5 && boardImage != null) {
            boardImage = null;
        }

        effectTimer1 = 0;
        currentStepA = 0;
        firstPick = -1;
        hintCellB = -1;


        saveRecords(true);


        // All 32 bits are set, so every bit-flag in both words reads as set.
        dirtyFlag = 0xFFFFFFFF;
        dirtyCount = 0xFFFFFFFF;
        hoverIndex = -1;
        dragOriginTile = -1;
        bonusLevel = 0;

        effectCol = -1;
        effectRow = -1;

        effectTimer2 = 0;
        effectDelay = (randomBelow(3) * 14) + 196;
        hintTimer = 0;
        flashTimer = 0;


        isSolved = false;
        resetCounts();
        isAnimating = false;
        isBonusRound = false;
        mapWidth = 7;
        mapHeight = 7;
        setPlayerPosition(mapWidth / 2, mapHeight / 2);
        isBoardReady = true;
        elapsedFrames = 0;
        frameTick = 0;
        moveBaseY = 0;
        isFirstLoad = true;
        animSpeed = 12;
        actionCount = 0;
        panelOffset = defaultOrder;
        bonusScore = 0;
        milestoneBonus = -1;
        animStep = -1;
        dragTileY = -1;
        bonusStep = -1;
        isComplete = false;
        isWon = false;
        barValue = 1000;
        barTarget = 1000;
        elapsedFrames = 0;
        animFrames = 6;
        achievementTicks = 0;


        setMode(0);
        clearEntities();


        // All 49 cells are cleared because the loaders below write only the mapWidth × mapHeight
        // corner.
        for (int i = 0; i < ((7 * 7)); i++) {
            boardTiles[i] = -1;
        }


        switch (levelType) {
            case 0:


                loadFirstLevel();
                break;

            case 1:

                backgroundId = 120;

                achievementProgress1 = -1;

                if (achievementData1[14] == 1) {
                    achievementData1[14] = 0;
                }

                do {
                    achievementProgress1++;
                } while (achievementProgress1 < 14 && achievementData1[achievementProgress1] == 1);

                levelNumber = achievementProgress1;
                // achievementProgress1 can reach 14, so levelRowSizes and levelColSizes need at
                // least 15 entries.
                coinsLeft = levelRowSizes[achievementProgress1];

                barValue = 1000;
                barTarget = 1000;
                generateBoard();
                placeMarkers();

                break;

            case 2:


                achievementProgress2 = -1;

                if (achievementData2[14] == 1) {
                    achievementData2[14] = 0;
                }


                do {
                    achievementProgress2++;
                } while (achievementProgress2 < 14 && achievementData2[achievementProgress2] == 1);

                levelNumber = achievementProgress2;

                backgroundId = 120;
                animFrames = 4;


                // the levels become bigger as the levels go up
                mapWidth = 7;
                mapHeight = 7;

                // animFrames is the number of palette colours generateBoard draws from, so levels
                // from 6 up use five colours instead of four.
                switch (achievementProgress2) {
                    case 0:
                        mapWidth = 4;
                        mapHeight = 4;
                        break;

                    case 1:
                        mapWidth = 5;
                        mapHeight = 4;
                        break;

                    case 2:
                        mapWidth = 5;
                        mapHeight = 5;
                        break;

                    case 3:
                        mapWidth = 6;
                        mapHeight = 5;
                        break;

                    case 4:
                        mapWidth = 5;
                        mapHeight = 6;
                        break;

                    case 5:
                        mapWidth = 6;
                        mapHeight = 6;
                        break;

                    case 6:
                        mapWidth = 6;
                        mapHeight = 5;
                        animFrames = 5;
                        break;

                    case 7:
                        mapWidth = 5;
                        mapHeight = 6;
                        animFrames = 5;
                        break;

                    case 8:
                        mapWidth = 6;
                        mapHeight = 6;
                        animFrames = 5;
                        break;

                    case 9:
                        mapWidth = 7;
                        mapHeight = 6;
                        animFrames = 5;
                        break;

                    case 10:
                        mapWidth = 6;
                        mapHeight = 7;
                        animFrames = 5;
                        break;

                    case 11:
                        mapWidth = 7;
                        mapHeight = 6;
                        animFrames = 5;
                        break;

                    case 12:
                        mapWidth = 6;
                        mapHeight = 7;
                        animFrames = 5;
                        break;

                    case 13:
                        mapWidth = 7;
                        mapHeight = 7;
                        animFrames = 5;
                        break;

                    case 14:
                        mapWidth = 7;
                        mapHeight = 7;
                        animFrames = 5;
                        break;
                }

                setPlayerPosition(mapWidth / 2, mapHeight / 2);
                boardCellCount = mapWidth * mapHeight;

                stepCount = 0;
                stepLimit = 0;
                generateBoard();
                placeMarkers();
                isBoardReady = true;
                hintStep = 0;

                break;

            case 3:
                achievementProgress3 = -1;

                if (achievementData3[14] == 1) {
                    achievementData3[14] = 0;
                }


                do {
                    achievementProgress3++;
                } while (achievementProgress3 < 14 && achievementData3[achievementProgress3] == 1);

                levelNumber = achievementProgress3;

                backgroundId = 120;

                generateBoard();
                placeMarkers();
                isBoardReady = true;

                // The colour is taken from the palette entries generateBoard uses, so it is one
                // that can appear on the board.
                scrambleTypeA = colorPalette[randomBelow(animFrames)];
                maxMoves = levelColSizes[achievementProgress3];
                displayedMoves = 0;
                hintStep = 0;
                break;

            case 4:
                loadLevel();
                setPlayerPosition(mapWidth / 2, mapHeight / 2);
                isBoardReady = false;
                break;

            case 5:
                setMode(35);

                resetBoard();
                isFirstLoad = false;
                break;

            case 6:
                backgroundId = 120;

                generateBoard();

                // place a single tile 30 away from the board edges
                int x = 1 + randomBelow(mapWidth - 2);
                int y = 1 + randomBelow(mapHeight - 2);

                boardTiles[x + y * 7] = 30;
                achievementProgress6 = -1;

                if (achievementData6[14] == 1) {
                    achievementData6[14] = 0;
                }

                do {
                    achievementProgress6++;
                } while (achievementProgress6 < 14 && achievementData6[achievementProgress6] == 1);

                levelNumber = achievementProgress6;
                break;

            case 7:
                generateBoard();
                placeMarkers();
                break;

            case 8:
                bonusLevel = 0;
                backgroundId = levelWidths[levelIndex + 1];

                loadSelectedLevel();
                isBoardReady = true;
                break;
        }


        levelTitleId = 0;
        comboCount = 0;
        bestStepA = 0;
        effectTimer = 0;

        resetKeys(0);


        // For early levels, tiles fall in from above. Each starts 32 pixels up plus a random extra
        // per column. Delays are 2 × (mapHeight − y), so with height 7 the bottom row waits 2 and
        // the top row waits 14.
        if (cityType != 35) {
            if (levelNumber <= 4) {
                int loc = 0;
                for (int y = 0; y < mapHeight; y++) {
                    int ttr = (mapHeight - y) << 1;
                    for (int x = 0; x < 7; x++) {
                        tileOffsetY[loc] = -32;
                        fallDelays[loc] = ttr;
                        loc++;
                    }
                }

                for (int cx = 0; cx < 7; cx++) {
                    int height = randomBelow(32);
                    for (int y = 0; y < mapHeight; y++) {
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
                    tileOffsetX[i] = enemyX[i];
                    enemyX[i] = tTmp;

                    tTmp = tileOffsetY[i];
                    tileOffsetY[i] = enemyY[i];
                    enemyY[i] = tTmp;
                }
            }
        }


        energyMax = backgroundId;
        // updateCountdown later returns to this saved mode.
        lastMode2 = cityType;

        scrollMax = mapWidth;
        viewY = mapHeight;

        // A cell is 32 pixels, so a full 7-wide board scrolls over 224 pixels.
        scrollMaxX = scrollMax << 5;
        scrollMaxY = viewY << 5;

        if (flipBackground) {
            // For example, levelNumber 7 gives 10 × (7 / 3 + 1) = 30.
            scrollHeight = 10 * (colorIndex / 2 + 1);
        } else if (levelType == 7) {
            scrollHeight = 10 * 5;
        } else {
            scrollHeight = 10 * (levelNumber / 3 + 1);
        }


        setMode(19);
    }


    // reset all the counts for tile types
    private static void resetCounts() {
        for (int i = 0; i < 6; i++) {
            colorUsage[i] = 0;
            typeMarks[i] = 0;
            killCounts[i] = 0;
            typeCounts[i] = 0;
        }

        for (int i = 0; i < ((7 * 7)); i++) {
            // The check leaves fixed (26) and removed (25) values out of the colour counts.
            if ((tileTypes[i] & 0xff) < 6) {
                colorUsage[tileTypes[i] & 0xff]++;
            }
        }

        pendingCount = 0;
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

            bonusCount = 0;


            // main board
            for (int y = 0, loc = 0; y < 7; y++) {
                for (int x = 0; x < 7; x++) {
                    // Cells outside the map are filled with the fixed value 26, which is never
                    // counted in colorUsage.
                    if (x < mapWidth && y < mapHeight) {
                        if (boardTiles[loc] == 26) {
                            // keep the fixed tile
                            tileTypes[loc] = 26;
                        } else {
                            // generate a tile at random
                            tileTypes[loc] = colorPalette[randomBelow(animFrames)];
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

                comboScore = 0;

                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        // Cells already marked by an earlier match are skipped. cellCharge holds
                        // the cells of the match just found and is added into comboMarks.
                        if (comboMarks[x + y * 7] == 0 && isMatchStart(x, y)) {
                            comboScore += matchedCellCount;

                            for (int i = 0; i < ((7 * 7)); i++) {
                                comboMarks[i] += cellCharge[i];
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
            } while (comboScore != 0);

            findPossibleMoves();
        } while (pendingMoves == 0);

        for (int y = 0, loc = 0; y < 7; y++) {
            for (int x = 0; x < 7; x++, loc++) {
                tileOffsetX[loc] = columnX[x];
                tileOffsetY[loc] = rowY[y];

                enemyX[loc] = columnX[x];
                enemyY[loc] = rowY[y];
            }
        }

        for (int i = 0; i < ((7 * 7)); i++) {
            blockedCells[i] = tileTypes[i];
            tileStates[i] = 2;
            fallDelays[i] = 0;
            // With cityType 17, hits and flips carry over from before.
            if (cityType != 17)
            {
                cellHits[i] = (byte) (2 - 1);
                cellFlips[i] = 0;
            }
        }

        // The step count survives a rebuild only when levelType is 2 and cityType is 17.
        if (levelType != 2 || cityType != 17) {
            stepCount = 0;
        }


        initialized = false;
        // pendingMoves is cleared here because the loop above has already used it to accept the
        // board.
        pendingMoves = 0;
    }

    private static void updateEndSequence() {
        if (achievementTicks == 0) {
            achievementTicks = 29;
            playSound(27);
        }

        // For levelType 8, this also runs on the same call that first set the counter to 29.
        if (levelType == 8 && achievementTicks == 29) {
            enterSubMenu();
            playSound(27);
        }

        // wait for animations to finish
        if (achievementTicks == 30) {
            if (levelNumber <= 4) {
                if (!stepTowardsTargets(1 << 5)) {
                    achievementTicks++;
                }
            } else {
                if (!settleTowardsTargets(2)) {
                    achievementTicks++;
                }
            }
        } else {
            achievementTicks++;

            if (achievementTicks >= 30 + (3 * 2 + 1)) {
                setMode(45);
                achievementTicks = 0;
                dirtyFlag = 0xFFFFFFFF;
                dirtyCount = 0xFFFFFFFF;
            }
        }
    }


    private static void updateCountdown() {
        // Frames count only while keyState2 is nonzero. On the second such frame, play returns to
        // the mode saved when the level was set up.
        if (keyState2 != 0) {
            achievementTicks++;

            dirtyFlag = 0xFFFFFFFF;
            dirtyCount = 0xFFFFFFFF;

            // Setting every tile to state 2 makes the whole board redraw while the countdown runs.
            for (int i = 0; i < ((7 * 7)); i++) {
                tileStates[i] = 2;
            }

            if (achievementTicks == 2) {
                setMode(lastMode2);
                achievementTicks = 0;
                dirtyCount = 0xFFFFFFFF;

                for (int i = 0; i < ((7 * 7)); i++) {
                    tileStates[i] = 2;
                }
            }

            iconsVisible = false;
        }
    }
}
