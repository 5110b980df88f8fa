import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static and shared. Board cells are indexed col + row * 7 over 49 entries, even
 * when mapWidth or mapHeight is smaller.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int frameDelay = 148;
    public static boolean animating = false;
    public static boolean exitRequested = false;
    public static long lastTickTime;
    public static boolean exiting = false;
    public static boolean isLoading = false;
    public static int fillLevel = 31;
    public static Image backgroundImage;
    public static boolean isFirstRun = true;
    public static boolean buttonPressed = false;
    public static boolean blinkPending = false;
    public static boolean backgroundImageRequested = false;
    public static final int[] levelThresholds = {15, 31, 48, 64, 80};
    public static final boolean[] unlockedLevels;
    public static Graphics screenGraphics;
    public static int frameCounter2;
    public static int gameSpeed;
    public static int cursorY;
    public static int frameCounter;
    public static int targetBlock;
    public static int blinkCounter;
    public static int cityType;
    public static int fortuneStep;
    public static int boxY;
    public static int boxHeight;
    public static int achievementTitleIndex;
    public static int bonusIndex;
    public static int lastMode;
    public static int hintCount;
    public static int hintCount2;
    public static int levelIndex;
    public static int colorCountF;
    public static int colorCountC;
    public static int colorCount;
    public static int unlockedMask;
    public static int[] columnX;
    public static int[] rowY;
    public static int mapWidth;
    public static int mapHeight;
    public static int menuIndex;
    public static int[] tileTypes;
    public static int[] tileSnapshot;
    public static int[] cellCharge;
    public static int[] comboMarks;
    public static int[] boardTiles;
    public static byte[] cellBonus;
    public static int[] blockedCells;
    public static int[] tileOffsetX;
    public static int[] tileOffsetY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int cursorCol;
    public static int cursorRow;
    public static int[] itemCounts;
    public static int animOffset;
    public static int[] levelSequence;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int animFrames;
    public static int boardState;
    public static int lastMode2;
    public static int achievementTicks;
    public static int moveDirection;
    public static int levelType;
    public static int selectedValue;
    public static int firstPick;
    public static int hintCellB;
    public static int comboIndex;
    public static int actionCount;
    public static int bonusLevel;
    public static boolean isSolved;
    public static int bonusMode;
    public static int comboTotal;
    public static int comboScore;
    public static boolean isAnimating;
    public static boolean isBonusRound;
    public static int[] hintFlags;
    public static boolean initialized;
    public static int pendingMoves;
    public static int activeCount;
    public static int linkFrom;
    public static int linkTo;
    public static boolean isVertical;
    public static int hintsLeft;
    public static int highlightTile;
    public static int highlightAlt;
    public static int idleIndex;
    public static boolean isComplete;
    public static int cursorX;
    public static int barValue;
    public static int barTarget;
    public static int[] colorPalette;
    public static byte animStep;
    public static byte[] achievementData0;
    public static int achievementProgress0;
    public static byte[] achievementData1;
    public static int achievementProgress1;
    public static byte[] achievementData2;
    public static int achievementProgress2;
    public static byte[] achievementData3;
    public static int achievementProgress3;
    public static byte[] achievementData4;
    public static int achievementProgress4;
    public static boolean isFreeMode;
    public static int blinkTicks;
    public static int[] colorUsage;
    public static int bestStepA;
    public static int snapA;
    public static int hintTotal;
    public static int bestStepB;
    public static int chainCount;
    public static boolean isWon;
    public static Sprite boardImage;
    public static Sprite[] backgroundLayers;
    public static int keyState;
    public static int keyState2;
    public static int dragX;
    public static int dragY;
    public static Sprite[] sprites;
    public static boolean actionReady;
    public static int comboIndex2;
    public static int actionCode;

    private static void resetBoardSpread() {
        // Tick 0 draws the two tiles at each other's grid places, and tick 5 sends each back to
        // its own. tileTypes is never changed here, so the board stays as it was. After tick 10
        // the state returns to 0.
        if (achievementTicks == 0) {
            enemyX[firstPick] = columnX[hintCellB % 7 ];
            enemyY[firstPick] = rowY[hintCellB / 7 ];
            enemyX[hintCellB] = columnX[firstPick % 7 ];
            enemyY[hintCellB] = rowY[firstPick / 7 ];
            playSound(5);
        }

        if (achievementTicks == 5)
        {
            enemyX[hintCellB] = columnX[hintCellB % 7 ];
            enemyY[hintCellB] = rowY[hintCellB / 7 ];
            enemyX[firstPick] = columnX[firstPick % 7 ];
            enemyY[firstPick] = rowY[firstPick / 7 ];
        }

        if (achievementTicks > 10)
        {
            dragX = 0;
            dragY = 0;
            boardState = 0;
            achievementTicks = 0;
        }

        settleTowardsTargets(2);
        achievementTicks++;
    }

    private static void finishShuffle() {
        // Tick 0 shows the two tiles exchanged, tick 5 recolours the pair, and tick 15 snaps both
        // into place, recolours the board and hands over to state 4.
        if (achievementTicks == 0) {
            enemyX[firstPick] = columnX[hintCellB % 7 ];
            enemyY[firstPick] = rowY[hintCellB / 7 ];
            enemyX[hintCellB] = columnX[firstPick % 7 ];
            enemyY[hintCellB] = rowY[firstPick / 7 ];
            playSound(7);
        }

        if (achievementTicks == 5) {
            // Whichever of the two tiles carries the 0x80 flag supplies highlightAlt (its colour
            // without the flag), and the other supplies highlightTile. The flagged cell is
            // rewritten as plain highlightAlt. Example: 0x83 picked onto colour 1 gives
            // highlightTile 1 and highlightAlt 3.
            if ((selectedValue & 0x80) != 0)
            {
                highlightTile = tileTypes[hintCellB] & 0xff;
                highlightAlt = (selectedValue & 0xff) - 0x80;
                tileTypes[firstPick] = highlightAlt;
            }
            else
            {
                highlightTile = selectedValue & 0xff;
                highlightAlt = (tileTypes[hintCellB] & 0xff) - 0x80;
                tileTypes[hintCellB] = highlightAlt;
            }
        }

        if (achievementTicks == 15) {
            enemyX[firstPick] = columnX[firstPick % 7 ];
            tileOffsetX[firstPick] = enemyX[firstPick];
            enemyY[firstPick] = columnX[firstPick / 7 ];
            tileOffsetY[firstPick] = enemyY[firstPick];
            enemyX[hintCellB] = columnX[hintCellB % 7 ];
            tileOffsetX[hintCellB] = enemyX[hintCellB];
            enemyY[hintCellB] = columnX[hintCellB / 7 ];
            tileOffsetY[hintCellB] = enemyY[hintCellB];

            // Every tile of colour highlightTile becomes highlightAlt and keeps the bits above its
            // low byte. colorUsage moves one count per tile, so the per-colour totals stay in step
            // with the board.
            int i = 0;
            while (i < 49) {
                if ((tileTypes[i] & 0xff) == highlightTile) {
                    tileTypes[i] = highlightAlt + (tileTypes[i] & 0xffffff00);
                    colorUsage[highlightTile]--;
                    colorUsage[highlightAlt]++;
                }
                i++;
            }

            // Same entry into state 4 as a matched swap, with the chain step reset to 0.
            bonusMode = 0;
            achievementTicks = 1;
            boardState = 4;
        }

        settleTowardsTargets(2);
        achievementTicks++;
    }

    private static void startLevelEffect(int cell) {
        addEntity(new Animation( 1, new int[]{1}, sprites[14], boardOriginX + enemyX[cell] + 10, boardOriginY + enemyY[cell] + 10));
        achievementTicks = 0;
        boardState = 1;
    }

    private static void updateGameplay() {
        // firstPick is cleared every frame and set only when a tile is picked below.
        firstPick = -1;
        if (isWon) {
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
                isAnimating = true;
                clipRedraw( 3, 281, 14, 13);
                achievementData4[achievementProgress4] = 1;
                barValue = 1000;
                barTarget = 1000;
            }
        }

        if (isAnimating) {
            achievementTicks = 0;
            activeCount = 0;
            setMode( 6);
            clipRedraw( 3, 281, 14, 13);
            if (levelType == 4) {
                paintButtons(screenGraphics);
            }
            return;
        }
        else {
            boolean holdPressed = (keyState & 0x80000) != 0;
            // Pressing or releasing the 0x80000 key resets blockedCells. While it is held, input
            // is ignored and drag and effects are cleared every frame.
            if (isComplete != holdPressed) {
                isComplete = holdPressed;

                for (int i = 0; i < 49; i++) {
                    blockedCells[i] = -1;
                }
            }

            if (isComplete) {
                dragX = 0;
                dragY = 0;
                clearEntities();
                return;
            }
            else {
                if (processKeyHistory() ) {
                    return;
                }

                if ((keyState2 & 0x4020) != 0 && cursorX ==0)
                {
                    int cell = cursorCol + cursorRow * 7;

                    chainCount = 0;
                    selectedValue = tileTypes[cell];
                    firstPick = cell;

                    blockedCells[cell] = -1;

                    if (selectedValue == 21)
                    {
                        // Tile 21 takes the palette colour showing now, which steps every 4
                        // frames. Example: frameCounter2 = 9 picks index 2 modulo animFrames.
                        animOffset = colorPalette[(frameCounter2 - 1) / 4 % animFrames ];

                        tileTypes[cell] = animOffset;
                        for (int i = 0; i < 49; i++) {
                            cellBonus[i] = 0;
                        }
                        cellBonus[cell] = 127;
                        actionCount++;
                        setMode( 13);
                        hintTotal++;
                        achievementTicks = 0;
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
                        startLevelEffect(cell);
                        return;
                    }
                }
                // initialized is cleared when a chain ends, so possible moves are counted again
                // before pendingMoves is read.
                if (!initialized) {
                    findPossibleMoves();
                }
                // With no moves left, every level type except 4 ends on the mode-17 screen.
                if (levelType != 4 && initialized && pendingMoves == 0 && !isAnimating) {
                    setMode( 17);

                    achievementTicks = 0;

                    openScreenFixed(3);
                    setTitle(getString( 67));
                    setSubtitle(getString( 78));
                    measureContent();
                    resetScreen(28);
                    startTransition( 5, 5);

                    return;
                }
                else
                {
                    achievementTicks++;
                    // A hint is offered after more than 150 ticks, only while moves remain and
                    // hintsLeft is non-zero; the counter restarts either way.
                    if (achievementTicks > 150)
                    {
                        achievementTicks = 0;
                        if (levelType != 4 && initialized && pendingMoves > 0 && hintsLeft != 0)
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
                                    // below; linkFrom is always the lower index. Example: cell 10
                                    // with bit 3 gives 10 and 17. isVertical stays true for bits 0
                                    // and 1 and is set false for bits 2 and 3.
                                    if ((hintFlags[startPoint] & 1 << dir) != 0) {
                                        activeCount = 16;
                                        isVertical = true;

                                        switch(dir + 1)
                                        {
                                            case 4:
                                                linkFrom = startPoint;
                                                linkTo = startPoint + 7;
                                                isVertical = false;
                                                break;

                                            case 3:
                                                linkFrom = startPoint - 7;
                                                linkTo = startPoint;
                                                isVertical = false;
                                                break;
                                            case 1:
                                                linkFrom = startPoint - 1;
                                                linkTo = startPoint;
                                                break;
                                            case 2:
                                                linkFrom = startPoint;
                                                linkTo = startPoint + 1;
                                                break;
                                        }

                                        // Setting both loop counters to their limits ends the
                                        // search after this pair.
                                        i = 49;
                                        k = 4;

                                        int cursorCell = cursorCol + cursorRow * 7;
                                        // A hint that touches the cursor cell is dropped and makes
                                        // no sound.
                                        if (linkFrom == cursorCell || linkTo == cursorCell) {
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

                    if (actionReady && actionCode == 0)
                    {
                        comboIndex2 = 0;

                        if (levelType == 4)
                        {
                            isAnimating = true;

                            achievementData4[achievementProgress4] = 1;

                            barValue = 1000;
                            barTarget = 1000;

                            for (int i = 0; i < 5; i++) {
                                itemCounts[i] = 1;
                            }
                        }
                        else if (levelType == 6)
                        {
                            setMode( 2);

                            achievementTicks = 0;
                            isAnimating = true;
                        }
                        else if (levelType == 8)
                        {
                            // levelType 8 advances through levelSequence; on its last entry
                            // nothing happens.
                            if (levelIndex < levelSequence.length - 1)
                            {
                                isAnimating = true;
                                bonusLevel = levelSequence[levelIndex + 1];
                                achievementTicks = 0;
                                activeCount = 0;
                                setMode( 6);
                                clipRedraw( 3, 281, 14, 13);
                            }
                        }
                        else {
                            // Of the remaining types, only 7 finishes without setting isAnimating.
                            if (levelType != 7) {
                                isAnimating = true;
                            }
                            switch (levelType) {
                                case 0:
                                    achievementData0[achievementProgress0] = 1;
                                    isBonusRound = true;
                                    for (int i = 0; i < 5; i++) {
                                        itemCounts[i] = 1;
                                    }
                                    break;
                                case 1:
                                    achievementData1[achievementProgress1] = 1;
                                    break;
                                case 2:
                                    achievementData2[achievementProgress2] = 1;
                                    break;
                                case 3:
                                    achievementData3[achievementProgress3] = 1;
                                default:
                                    break;
                            }
                        }
                    }
                    else
                    {
                        if (actionReady && actionCode == 1) {
                            comboIndex2 = 0;
                        } else if (actionReady && actionCode == 2) {
                            comboIndex2 = 0;
                        } else if (actionReady && actionCode == 3) {
                            comboIndex2 = 0;
                        }
                    }
                }
            }
        }

        // Only paths that fall through reach undoMove; the early returns skip it.
        undoMove();
    }

    // Move input handling
    private static void updateMoveInput() {
        dragX = 0;
        dragY = 0;
        if (!initialized) {
            findPossibleMoves();
        }
        settleTowardsTargets(2);

        // Pressing select again drops the pick: the tile goes back to its grid place and input
        // returns to state 0.
        if ((keyState2 & 0x4020) != 0) {
            int index = cursorCol + cursorRow * 7;
            enemyX[index] = columnX[cursorCol];
            enemyY[index] = rowY[cursorRow];
            achievementTicks = 0;
            boardState = 0;
            return;
        }

        achievementTicks++;
        // The pick marker is spawned again every 20 ticks.
        if (achievementTicks == 20) {
            achievementTicks = 0;
            int index = cursorCol + cursorRow * 7;
            addEntity(new Animation( 1, new int[]{1}, sprites[14], boardOriginX + enemyX[index] + 10, boardOriginY + enemyY[index] + 10));
        }

        moveDirection = 0;

        // Each direction needs its key and room inside mapWidth by mapHeight, so a move never
        // leaves the grid.
        if ((keyState2 & 0x1010) != 0 && cursorCol > 0) {
            moveDirection = 1;
        } else if ((keyState2 & 0x2040) != 0 && cursorCol < mapWidth - 1) {
            moveDirection = 2;
        } else if ((keyState2 & 0x404) != 0 && cursorRow > 0) {
            moveDirection = 3;
        } else if ((keyState2 & 0x900) != 0 && cursorRow < mapHeight - 1) {
            moveDirection = 4;
        }

        if (moveDirection == 0) {
            undoMove();
            return;
        }

        isSolved = true;
        int cell = cursorCol + cursorRow * 7;
        enemyX[cell] = columnX[cursorCol];
        enemyY[cell] = rowY[cursorRow];
        hintCellB = firstPick;

        switch (moveDirection) {
            case 1:
                if (cursorCol > 0) {
                    hintCellB--;
                }
                break;
            case 2:
                if (cursorCol < mapWidth - 1) {
                    hintCellB++;
                }
                break;
            case 3:
                if (cursorRow > 0) {
                    hintCellB -= 7;
                }
                break;
            case 4:
                if (cursorRow < mapHeight - 1) {
                    hintCellB += 7;
                }
                break;
            default:
                break;
        }

        // A target of 26 ignores the move without changing state.
        if (tileTypes[hintCellB] == 26) {
            return;
        }

        boolean blocked = false;
        // A tile with the 0x80 flag may only trade places with a plain tile (value below 6) of its
        // own colour, and the check runs both ways. Example: 0x82 beside 2 is allowed, while 0x82
        // beside 4 is blocked.
        if ((selectedValue & 0x80) != 0 && tileTypes[hintCellB] < 6 && tileTypes[hintCellB] != selectedValue - 0x80) {
            blocked = true;
        }
        if ((tileTypes[hintCellB] & 0x80) != 0 && selectedValue < 6 && selectedValue != tileTypes[hintCellB] - 0x80) {
            blocked = true;
        }

        // A refused pair goes to state 14 and counts as an action; in levelType 4 it also sets
        // isWon.
        if (blocked) {
            achievementTicks = 0;
            boardState = 14;
            highlightTile = -1;
            highlightAlt = -1;
            snapA++;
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
                tileSnapshot[i] = tileTypes[i];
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
                tileTypes[i] = tileSnapshot[i];
            }

            if (matched) {
                if (levelType == 4) {
                    isWon = true;
                }

                tileOffsetX[cell] = enemyX[cell];
                tileOffsetY[cell] = enemyY[cell];
                tryMoveTile(moveDirection, cursorCol, cursorRow, true);

                bonusMode = 0;
                achievementTicks = 1;
                boardState = 4;
                actionCount++;

                clearEntities();
                isFreeMode = false;
            } else {
                achievementTicks = 0;
                // Without a match the state moves to 10 with its ticks reset.
                boardState = 10;
            }
        }

        undoMove();
    }

    // Marks every tile of the picked colour and starts the match sequence
    private static void startBoardSetup() {
        processKeyHistory();
        animStep = 7;
        int row = 0;
        int rowStart = 0;

        while (row < mapHeight) {
            int col = 0;
            int cell = rowStart;

            while (col < mapWidth) {
                // Cells whose colour equals animOffset are charged and given full bonus. Only
                // cells inside mapWidth by mapHeight are touched; the rest keep their old values.
                int colour = tileTypes[cell] & 0xff;
                if (colour != animOffset) {
                    cellCharge[cell] = 0;
                } else {
                    cellCharge[cell] = 1;
                    cellBonus[cell] = 127;
                }
                col++;
                cell++;
            }

            row++;
            rowStart += 7;
        }

        addEntity(new Animation( 1, 10, sprites[14], 2, boardOriginX + tileOffsetX[firstPick] + 16, boardOriginY + tileOffsetY[firstPick] + 16, -1));

        // The chain starts at step 1, and each further match in finishBoardSetup raises it.
        bonusMode = 1;
        comboTotal = 0;
        comboScore = 0;
        comboIndex = 0;
        isFreeMode = false;

        setMode( 2);
        blinkTicks = 0;
        achievementTicks = 0;
    }

    // Counts matches and either continues the chain or returns to input
    private static void finishBoardSetup() {
        settleTowardsTargets(2);
        processKeyHistory();

        countMatches();
        // A chain continues only when at least 3 cells match. The new marks replace cellCharge,
        // and the deepest step so far is kept in both bestStepA and bestStepB.
        if (comboScore >= 3) {
            for (int i = 0; i < 49; i++) {
                cellCharge[i] = comboMarks[i];
            }

            if (bestStepA < bonusMode) {
                bestStepA = bonusMode;
            }
            if (bestStepB < bonusMode) {
                bestStepB = bonusMode;
            }

            bonusMode++;
            achievementTicks = 0;
            blinkTicks = 0;
            boardState = 2;
            updateGame();
        } else {
            // Clearing initialized makes the next input frame recount possible moves.
            initialized = false;
            achievementTicks = 0;
            boardState = 0;
        }
    }

    // Animate falling tiles
    private static void updateIntro() {
        processKeyHistory();

        achievementTicks++;
        // The columns drop once, at tick 1.
        if (achievementTicks == 1) {
            dropAllColumns();
            playSound(-2);
        }

        // The step limit grows with chain depth: bonusMode 3 allows 22. Once stepTowardsTargets
        // returns false, the state moves to 3.
        int limit = 16 + bonusMode * 2;
        if (stepTowardsTargets(limit)) {
            return;
        }
        boardState = 3;
    }

    // Push all tiles away from a point, weaker with distance
    private static void pullTilesToward(int x, int y, int power) {
        for (int i = 0; i < 49; i++) {
            int dx = tileOffsetX[i] - x;
            int dy = tileOffsetY[i] - y;
            // The shift is power over distance, truncated. Example: power 3200 on a tile 32 pixels
            // to the right moves it by 3200*32/1024 = 100. A tile exactly on the point is skipped,
            // which avoids dividing by zero. Shifts add to enemyX and enemyY rather than replacing
            // them.
            int dsquared = dx * dx + dy * dy;
            if (dsquared != 0) {
                enemyX[i] += power * dx / dsquared;
                enemyY[i] += power * dy / dsquared;
            }
        }
    }

    // Wait until tiles have settled into place
    private static void waitForStage() {
        if (!settleTowardsTargets(2)) {
            layoutTiles(-1);
            // After settling, the grid is restored and play resumes in the state saved in
            // lastMode2.
            achievementTicks = 0;
            boardState = lastMode2;
        }
    }

    // Idle shuffle layouts
    private static void updateIdleShuffle() {
        // Any key other than the 0x40000 bit ends the idle shuffle and puts the tiles back on the
        // grid.
        if ((keyState & ~0x40000) != 0) {
            layoutTiles(-1);
            achievementTicks = 0;
            boardState = 0;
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
                    enemyX[i] = randomBelow(864) - 320;
                    enemyY[i] = randomBelow(864) - 320;
                }
                break;
            case 2:
                for (int i = 0; i < 49; i++) {
                    // A single diagonal through the centre: i = 24 lands on (96, 96), and each
                    // step moves 32 both ways.
                    enemyX[i] = (i - 24) * 32 + 96;
                    enemyY[i] = (i - 24) * 32 + 96;
                }
                break;
            case 4:
                for (int i = 0; i < 49; i++) {
                    enemyX[i] = 96;
                    enemyY[i] = 96;
                }
                break;
            case 6:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        // The grid turned 45 degrees into a diamond: (0,0) maps to (96, 96) and
                        // (6,0) to (192, 0).
                        enemyX[i] = (32 * (x - y + 7 - 1)) / 2;
                        enemyY[i] = (32 * (y - x + 7 - 1)) / 2;
                    }
                }
                break;
            case 8:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = (32 * (x + y)) / 2;
                        enemyY[i] = (32 * (x + y)) / 2;
                    }
                }
                break;
            case 10:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        // The grid at double spacing around the centre cell: column 0 lands at
                        // -96, column 3 at 96 and column 6 at 288.
                        enemyX[i] = (32 * x) * 2 - 96;
                        enemyY[i] = (32 * y) * 2 - 96;
                    }
                }
                break;
            case 12:
                for (int i = 0; i < 49; i++) {
                    enemyX[i] = randomBelow(192);
                    enemyY[i] = randomBelow(192);
                }
                break;
            case 14:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 32 * (x);
                        enemyY[i] = 96;
                    }
                }
                break;
            case 16:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 96;
                        enemyY[i] = 32 * (y);
                    }
                }
                break;
            case 18:
                // The grid shifted 240 pixels right; the next case shifts it left.
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 32 * (x) + 240;
                        enemyY[i] = 32 * (y);
                    }
                }
                break;
            case 20:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 32 * (x) - 240;
                        enemyY[i] = 32 * (y);
                    }
                }
                break;
            // Cases 22, 23 and 24 turn the grid by a quarter, a half and three quarters.
            case 22:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 32 * (6 - y);
                        enemyY[i] = 32 * x;
                    }
                }
                break;
            case 23:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 32 * (6 - x);
                        enemyY[i] = 32 * (6 - y);
                    }
                }
                break;
            case 24:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 32 * y;
                        enemyY[i] = 32 * (6 - x);
                    }
                }
                break;
            default:
                for (int y = 0; y < 7; y++) {
                    for (int x = 0; x < 7; x++) {
                        int i = x + y * 7;
                        enemyX[i] = 32 * x;
                        enemyY[i] = 32 * y;
                    }
                }
                break;
        }
    }

    // Draw tiles on the board
    private static void drawBoardTiles() {
        int y = boardOriginY;
        for (int row = 0; row < mapHeight; row++) {
            int x = boardOriginX;
            for (int col = 0; col < mapWidth; col++) {
                int id = col + row * 7;

                // A tile of 26 shows a boardTiles overlay frame from 0 to 4 on its base, or the
                // plain background for any other value. In boardState 35, tiles flagged 0x8000 are
                // left undrawn.
                if (tileTypes[id] == 26) {
                    if (boardTiles[id] >= 0 && boardTiles[id] < 5) {
                        drawTileBase(screenGraphics, id, x, y);
                        sprites[34].paint(screenGraphics, boardTiles[id], x + 16, y + 16, 0, 0, 0);
                    }
                    if (boardTiles[id] < 0 || boardTiles[id] >= 5) {
                        backgroundLayers[0].paint(screenGraphics, 1, x, y, 0, 0, 0);
                    }
                } else if (boardState != 35 || (tileTypes[id] & 0x8000) == 0) {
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
        boardOriginX = 120 - mapWidth * 32 / 2;
        boardOriginY = 152 - mapHeight * 32 / 2;
        drawMenuBackground();

        if (levelType == 5) {
            if (boardImage != null) {
                int boardWidth = mapWidth * 32;
                int boardHeight = mapHeight * 32;
                boardImage.paint(screenGraphics, 0, 120 - (boardWidth / 2), 152 - (boardHeight / 2), 0, 0, 0);
                screenGraphics.setColor(0x9e4170);
                screenGraphics.drawRect(boardOriginX - 1, boardOriginY - 1, boardWidth + 1, boardHeight + 1);
                screenGraphics.drawRect(boardOriginX - 2, boardOriginY - 2, boardWidth + 3, boardHeight + 3);
                screenGraphics.setColor(0xffffff);
                screenGraphics.drawRect(boardOriginX - 3, boardOriginY - 3, boardWidth + 5, boardHeight + 5);
            }

            int y = boardOriginY;
            int frame = 0;

            for (int row = 0; row < mapHeight; row++) {
                int x = boardOriginX;
                for (int col = 0; col < mapWidth; col++) {
                    // In levelType 5, cells flagged 0x8000 leave the picture showing, while other
                    // cells cover it with frame 0. Frame 9 is drawn only when no picture is
                    // loaded.
                    if ((tileTypes[col + row * 7] & 0x8000) != 0) {
                        frame = 9;
                    } else {
                        frame = 0;
                    }
                    if (boardImage == null || frame != 9) {
                        sprites[35].paint(screenGraphics, frame, x, y, 0, 0, 0);
                    }
                    x += 32;
                }
                y += 32;
            }
        } else {
            drawBoardTiles();
        }
    }

}
