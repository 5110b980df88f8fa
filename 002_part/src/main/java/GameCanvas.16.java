import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields. Board arrays hold 49 cells as a 7 by 7 grid stored row by
 * row, so a cell index is column + row * 7 even when the active board is smaller. boardColumns and
 * boardRows mark the active top-left part of that grid.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameMidlet midlet = null;
    public static boolean running = true;
    public static boolean paused = false;
    public static Image splashImage;
    public static boolean soundLoaded = false;
    public static boolean musicPlaying = false;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static boolean exitRequested = false;
    public static int pressedSoftKey = 0;
    public static boolean hidden = false;
    public static boolean repaintRequested = false;
    public static boolean loadingDone = false;
    public static boolean gameStarted = false;
    public static boolean menuVisible = false;
    public static boolean dialogVisible = false;
    public static boolean resetRequested = false;
    public static final boolean[] keyFlags;
    public static boolean interrupted;
    public static long levelStartTime;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int[] menuItems;
    public static int menuIndex;
    public static short saveVersion;
    public static Screen titleFont;
    public static int unlockedMask;
    public static int colorCountC;
    public static int panelTop;
    public static int menuTop;
    public static int menuBottom;
    public static int pendingScreen;
    public static int pageIndex;
    public static int achievementCount;
    public static int achievementTitleIndex;
    public static int menuItemCount;
    public static int campaignScore;
    public static int freePlayScore;
    public static boolean campaignMode;
    public static int scrollOffset;
    public static int hudX;
    public static int hudY;
    public static int hudWidth;
    public static int hudHeight;
    public static int panelX;
    public static int panelY;
    public static int bonusCount;
    public static int panelWidth;
    public static int panelHeight;
    public static int cursorBlink;
    public static int milestoneBonus;
    public static boolean hasPendingSave;
    public static int selectedItem;
    public static int boardColumns;
    public static int boardRows;
    public static int visibleColumns;
    public static int visibleRows;
    public static int boardMaxX;
    public static int boardMaxY;
    /**
     * Tile values used here: 25 is a face-down card and 26 fills cells outside the active puzzle
     * board. Bit 0x8000 marks a matched card, so it no longer equals 25.
     */
    public static int[] tiles;
    public static int[] hiddenTiles;
    public static int[] tileCounters;
    public static int[] tileBonus;
    public static byte[] tileVisible;
    public static int[] tileFlags;
    public static int removedCount;
    public static int[] drawnTiles;
    public static int[] tileRedraw;
    public static int[] tileX;
    public static int[] tileY;
    public static int[] tileTargetX;
    public static int[] tileTargetY;
    public static int cursorCol;
    public static int cursorRow;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int colorCount;
    public static int subState;
    public static int stepCounter;
    public static int gameType;
    public static int firstSelected;
    public static int secondSelected;
    public static int currentLevel;
    public static int moveCount;
    public static int levelScore;
    public static boolean levelComplete;
    public static boolean boardChanged;
    public static int bonusScore;
    public static int idleTicks;
    public static int tickCounter;
    public static int timeLeft;
    public static int levelStartSeconds;
    public static int[] colorPalette;
    public static byte[] puzzleLevelsDone;
    public static int puzzleLevel;
    public static byte[] achievementsUnlocked;
    public static int[] colorScores;
    public static int levelTitleId;
    public static int comboCount;
    public static int effectTimer;
    public static int bestStepA;
    public static int[] colScores;
    public static int secondsCounter;
    public static int fillCount;
    public static int floodCount;
    public static int snapA;
    public static int bestGroup;
    public static int bestStepB;
    public static int bestChain;
    public static int chainCount;
    public static int hitsLanded;
    public static int distanceTravelled;
    public static int jumpCount;
    public static boolean restartPending;
    public static int rowIndex;
    public static int[] colorOrder;
    public static int rowTop;
    public static int colorRankCount;
    /**
     * One row per undo step: 49 tile values in snapshotTiles and 26 counters in snapshotData.
     * saveSnapshot writes them and undoMove reads them back in the same order.
     */
    public static int[][] snapshotTiles;
    public static int[][] snapshotData;
    public static int snapIndex;
    public static int snapMax;
    public static boolean undoEmpty;
    public static int bestPercent;
    public static int tilesLeft;
    public static int matchedCount;
    public static int attemptCount;
    public static Screen pictureSprite;
    public static byte[] memoryLevelsDone;
    public static int memoryLevel;
    public static boolean hasUnmatched;
    public static int keyState2;
    public static byte[] textBuffer;
    public static int repaintScreen;
    public static int rebuildScreen;
    public static Screen activeTextBox;
    public static Screen buttonSprite;
    public static Screen[] sprites;
    public static Screen particleSprite;
    public static boolean skipLevel;
    public static int comboIndex;

    /**
     * Timeline driven by stepCounter, advanced once per call. Step 1 settles the scores and steps
     * 2 to 99 sweep the board. The counter then jumps ahead, so 215 clears entities and 216
     * switches to mode 46 and resets the counter. Needs boardColumns > 0 for the divisions.
     */
    private static void updateClearPhase()
    {
        stepCounter++;
        if(stepCounter == 1)
        {
            firstSelected = -1;
        }
        if(stepCounter == 1)
        {
            playSound(8);
        }
        // The campaign total is updated before computeScoreGrade, checkNewRecord and saveRecords
        // are called, so they run with the new total in place.
        if(stepCounter == 1 && levelComplete && campaignMode)
        {
            campaignScore += levelScore;
            computeScoreGrade();
            hasPendingSave = checkNewRecord();
            saveRecords(true);
        } else
        if(stepCounter == 1 && levelComplete && !campaignMode)
        {
            freePlayScore += levelScore;
        }
        if(stepCounter < 2)
        {
            return;
        }
        if(stepCounter < 100)
        {
            // clear cells pairwise from both ends of the board towards the middle
            int i = stepCounter - 2;
            // Sweep position i maps to a front cell k1 and its mirror j2 counted from the far
            // corner of the active board. On a 7 by 7 board, i = 0 gives cells 0 and 48, and i =
            // 24 gives 24 twice, the centre. At i = 25 the front has passed the back.
            int l = i % boardColumns;
            int j1 = i / boardColumns;
            int k1 = l + j1 * 7;
            int j2 = (boardColumns - l) - 1 + ((boardRows - j1) - 1) * 7;
            if(k1 <= j2)
            {
                revealCell(k1);
                revealCell(j2);
                hintCell(k1);
                hintCell(j2);
            }
            // The hiding pass trails the reveal by 18 steps, so each pair stays revealed for 18
            // ticks before it is hidden. It ends the sweep once its own front passes the back. On
            // a 7 by 7 board that happens at stepCounter 45, well inside the 100-step window.
            i = (stepCounter - 2) - 18;
            if(i >= 0)
            {
                l = i % boardColumns;
                j1 = i / boardColumns;
                k1 = l + j1 * 7;
                j2 = (boardColumns - l) - 1 + ((boardRows - j1) - 1) * 7;
                if(j2 < k1)
                {
                    if(gameType != 8)
                    {
                        // Jumping to 203 leaves 11 idle ticks (204 to 214) before step 215.
                        // gameType 8 jumps to 214 and so reaches 215 on the very next tick.
                        stepCounter = 203;
                        return;
                    } else
                    {
                        stepCounter = 214;
                        return;
                    }
                }
                tileVisible[k1] = 0;
                tileVisible[j2] = 0;
                drawnTiles[k1] = -1;
                drawnTiles[j2] = -1;
            }
        } else
        if(stepCounter == 215)
        {
            if(levelComplete)
            {
                clearEntities();
            }
        } else
        if(stepCounter == 216)
        {
            setMode(46);
            stepCounter = 0;
        }
    }

    /**
     * Level intro timeline. gameType 0 marks bonus cells on step 1 and starts their animations on
     * step 4. Other types sweep the board in mirrored pairs over steps 2 to 29. Step 30 opens the
     * menu for every type.
     */
    private static void updateLevelIntro()
    {
        stepCounter++;
        if(stepCounter == 1)
        {
            hasPendingSave = false;
            if(gameType == 0)
            {
                for(int i = 0; i < 49; i++)
                {
                    // Only bonus values 0 to 4 take part. Cells with -1 or 5 and above are skipped
                    // here and again on step 4, so both passes touch the same cells.
                    if(tileBonus[i] == -1 || tileBonus[i] >= 5)
                    {
                        continue;
                    }
                    tiles[i] = 26;
                    // Pixel origin of the cell at 32 per cell: cell 9 (column 2, row 1) gives 64,
                    // 32. pullTilesToward gets these board-relative values; the effect gets them
                    // after the board offset is added.
                    int j = 32 * (i % 7);
                    int k = 32 * (i / 7);
                    pullTilesToward(j, k, 200);
                    j += boardOffsetX;
                    k += boardOffsetY;
                    addEffect(new Animation(1, new int[] {
                        0
                    }, sprites[35], j, k));
                }

                drawBoardTiles();
            }
        }
        if(gameType == 0)
        {
            if(stepCounter == 4)
            {
                for(int k = 0; k < 49; k++)
                {
                    if(tileBonus[k] == -1 || tileBonus[k] >= 5)
                    {
                        continue;
                    }
                    int l = tileBonus[k];
                    int l1 = 32 * (k % 7);
                    int l2 = 32 * (k / 7);
                    // Adding 16 centres the effect in its 32-pixel cell.
                    l1 += boardOffsetX + 16;
                    l2 += boardOffsetY + 16;
                    insertEffect(new Animation(5, new int[] {
                        l1, l2, l, 100, 0
                    }, sprites[34], l1, l2), 90);
                }

            }
        } else
        if(stepCounter >= 2 && stepCounter < 30)
        {
            int l = stepCounter - 2;
            int i1 = l % boardColumns;
            int i2 = l / boardColumns;
            int i3 = i1 + i2 * 7;
            int k3 = (boardColumns - i1) - 1 + ((boardRows - i2) - 1) * 7;
            if(i3 <= k3)
            {
                markCell(i3);
                markCell(k3);
            }
            // Unlike the clear phase there is no trailing delay, so each pair is marked and hidden
            // in the same tick. The 28-step window covers a 7 by 7 board, whose centre is reached
            // at stepCounter 26.
            if((l = stepCounter - 2) >= 0)
            {
                i1 = l % boardColumns;
                i2 = l / boardColumns;
                i3 = i1 + i2 * 7;
                if((k3 = (boardColumns - i1) - 1 + ((boardRows - i2) - 1) * 7) < i3)
                {
                    return;
                }
                tileVisible[i3] = 0;
                tileVisible[k3] = 0;
                drawnTiles[i3] = -1;
                drawnTiles[k3] = -1;
            }
        }
        if(stepCounter == 30)
        {
            menuIndex = 1;
            setState(4);
            changeMenu(menuItems);
        }
    }

    private static void handleResume()
    {
        if(campaignMode)
        {
            enterSubMenu();
            updateCellResult();
            return;
        } else
        {
            startTransition();
            return;
        }
    }

    private static void restartLevel()
    {
        playSound(28);
        setMode(8);
        saveRecords(true);
    }

    /**
     * A key press only counts from the 10th tick on; input during the first 9 ticks is ignored.
     */
    private static void updatePlaying()
    {
        stepCounter++;
        repaintScreen = -1;
        if(campaignMode && stepCounter == 1 && bonusCount > 0)
        {
            playSound(17);
        }
        if(stepCounter >= 10 && keyState2 != 0)
        {
            enterSubMenu();
            resetCounts();
            if(campaignMode)
            {
                if(milestoneBonus == -1)
                {
                    handleResume();
                    return;
                }
                repaintScreen = -1;
                rebuildScreen = -1;
                // If no scene is entered below, the counter is back at 0. The screen stays and the
                // 10-tick wait starts again.
                stepCounter = 0;
                determineAchievementToShow();
                if(pendingScreen >= 65 && colorCountC == 0)
                {
                    enterScene(1);
                    return;
                }
            } else
            {
                repaintScreen = -1;
                rebuildScreen = -1;
                stepCounter = 0;
                determineAchievementToShow();
                // Defers setMode(21) by one tick. The counter is back at 0, so the next call fails
                // the 10-tick test and takes the restartPending branch.
                if(pendingScreen != 0 && pendingScreen != 64)
                {
                    restartPending = true;
                    return;
                }
                handleResume();
                return;
            }
        } else
        if(restartPending)
        {
            restartPending = false;
            repaintScreen = -1;
            rebuildScreen = -1;
            stepCounter = 0;
            setMode(21);
        }
    }

    /**
     * Two passes. When rebuildScreen is non-zero, the ranking and all text are laid out again
     * through screenGraphics. When repaintScreen is non-zero, the background, footer and colour
     * icons are drawn to the given graphics. Each flag is cleared when handled.
     */
    private static void paintScoreboard(Graphics scoreboard)
    {
        if(rebuildScreen != 0)
        {
            rebuildScreen = 0;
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
                    if(colorScores[colorOrder[j]] >= colorScores[colorOrder[j + 1]])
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
            while(colorRankCount > 0 && colorScores[colorOrder[colorRankCount - 1]] == 0)
            {
                colorRankCount--;
            }
            clearPanel();
            drawPanel(screenGraphics, 63, 173, true, activeTextBox, getString(79), true);
            // Rows are 17 pixels apart, starting 10 pixels below the panel top.
            rowTop = panelTop + 10;
            rowIndex = 0;
            int j = bonusCount <= 0 ? 0 : 32;
            if(campaignMode)
            {
                drawIndexedRow(j, rowTop + rowIndex * 17, 98, formatCurrency(levelScore));
                rowIndex++;
            } else
            if(gameType != 4)
            {
                drawIndexedRow(j, rowTop + rowIndex * 17, 98, formatCurrency(levelScore));
                rowIndex++;
            }
            if(campaignMode)
            {
                activeTextBox.drawText(screenGraphics, getString(99), 22, rowTop + rowIndex * 17, 20);
                activeTextBox.drawText(screenGraphics, formatCurrency(campaignScore), 218, rowTop + rowIndex * 17, 24);
            } else
            {
                activeTextBox.drawText(screenGraphics, getString(99), 22, rowTop + rowIndex * 17, 20);
                activeTextBox.drawText(screenGraphics, formatCurrency(freePlayScore), 218, rowTop + rowIndex * 17, 24);
            }
            rowIndex++;
            // An encoding failure from the String constructor skips the remaining label rows, and
            // rowIndex stays where it stopped.
            try
            {
                drawLabelRow(rowTop + rowIndex * 17, 97, new String(textBuffer, 0, formatNumber(levelTitleId, 10, -1), "iso8859-1"));
                rowIndex++;
                drawLabelRow(rowTop + rowIndex * 17, 100, new String(textBuffer, 0, formatNumber(comboCount, 10, -1), "iso8859-1"));
                rowIndex++;
                drawLabelRow(rowTop + rowIndex * 17, 81, new String(textBuffer, 0, formatNumber(effectTimer, 10, -1), "iso8859-1"));
                rowIndex++;
                drawLabelRow(rowTop + rowIndex * 17, 82, new String(textBuffer, 0, formatNumber(bestStepA, 10, -1), "iso8859-1"));
                rowIndex++;
            }
            catch(Exception ignored) { }
            for(j = 0; j < colorRankCount; j++)
            {
                // Icons and numbers share evenly spaced columns across 240 pixels: with 3 colours,
                // x is 60, 120 and 180. Numbers sit 17 pixels below the icons (rowTop + 146
                // against rowTop + 129).
                int k = ((j + 1) * 240) / (colorRankCount + 1);
                int l = colorScores[colorOrder[j]];
                activeTextBox.drawText(screenGraphics, Integer.toString(l), k, rowTop + 10 + 136 + 0, 17);
            }

        }
        if(repaintScreen != 0)
        {
            repaintScreen = 0;
            scoreboard.drawImage(backgroundImage2, 0, 0, 0);
            drawMenuFooter(scoreboard, activeTextBox, getString(71), 1);
            for(int l = 0; l < colorRankCount; l++)
            {
                int i1 = ((l + 1) * 240) / (colorRankCount + 1);
                drawTile(scoreboard, colorOrder[l], i1, rowTop + 10 + 119 + 0, true);
            }

        }
    }

    /**
     * Bit 0x40 of unlockedMask shows every entry as unlocked. Otherwise an entry is unlocked when
     * its achievementsUnlocked value is 1.
     */
    private static void paintLevelSelect()
    {
        String description = getString(200);
        if(achievementsUnlocked[pageIndex] == 1 || (unlockedMask & 0x40) != 0)
        {
            description = getString(201 + pageIndex);
        }
        layoutMenuBox(screenGraphics, 149, 210, activeTextBox, getString(achievementTitleIndex), activeTextBox, description, 216, 3, sprites[37], 15, false, 10, pageIndex + 1, achievementCount);
        int j = panelTop + 10;
        // All frames share one origin. The frame for the current page (31 + pageIndex) is drawn
        // last, so it lies over the others.
        for(int k = 0; k < 15; k++)
        {
            if(achievementsUnlocked[k] == 1 || (unlockedMask & 0x40) != 0)
            {
                sprites[37].drawFrame(screenGraphics, 16 + k, 120, j, 0, 0, 0);
            }
        }

        sprites[37].drawFrame(screenGraphics, 31 + pageIndex, 120, j, 0, 0, 0);
    }

    /**
     * Picks the first puzzle level among 0 to 13 not yet done. When all of those are done, level
     * 14 is played, and its done flag is cleared first.
     */
    private static void loadLevel()
    {
        puzzleLevel = -1;
        if(puzzleLevelsDone[14] == 1)
        {
            puzzleLevelsDone[14] = 0;
        }
        do
        {
            puzzleLevel++;
        } while(puzzleLevel < 14 && puzzleLevelsDone[puzzleLevel] == 1);
        openLibrary("/d7", true);
        byte abyte0[] = getLibData(puzzleLevel, false);
        closeLibrary();
        // Level data layout: byte 0 is columns and byte 1 is rows, each capped at 7. Then comes
        // one byte per active cell, row by row, from offset 2.
        boardColumns = abyte0[0];
        boardRows = abyte0[1];
        if(boardColumns > 7)
        {
            boardColumns = 7;
        }
        if(boardRows > 7)
        {
            boardRows = 7;
        }
        colorCount = 6;
        int offset = 2;
        removedCount = 0;
        int i = 0;
        for(int j = 0; j < 7; j++)
        {
            for(int k = 0; k < 7; k++)
            {
                tileCounters[i] = 0;
                tileVisible[i] = 1;
                tileFlags[i] = 0;
                if(k < boardColumns && j < boardRows)
                {
                    // Masking with 0xff reads the byte as 0 to 255. Bit 0x40 becomes 0x1000 and
                    // bit 0x80 stays 0x80, and both keep the low 6 bits. The 0x40 test runs first
                    // and drops bit 0x80, so a byte with both bits set ends up with only 0x1000.
                    tiles[i] = abyte0[offset++] & 0xff;
                    // map the level file's flag bits onto the tile flag bits
                    if((tiles[i] & 0x40) != 0)
                    {
                        tiles[i] = tiles[i] & 0x3f | 0x1000;
                    }
                    if((tiles[i] & 0x80) != 0)
                    {
                        tiles[i] = tiles[i] & 0x3f | 0x80;
                    }
                } else
                {
                    // Cells outside the level's area get 26.
                    tiles[i] = 26;
                }
                tileX[i] = k * 32;
                tileY[i] = j * 32;
                tileTargetX[i] = k * 32;
                tileTargetY[i] = j * 32;
                drawnTiles[i] = tiles[i];
                tileRedraw[i] = 2;
                i++;
            }

        }

        // snapIndex -1 means the next saveSnapshot writes row 0.
        snapIndex = -1;
        snapMax = -1;
        undoEmpty = true;
        boardChanged = false;
        bonusScore = 0;
        levelScore = 0;
        currentLevel = puzzleLevel;
        visibleColumns = boardColumns;
        visibleRows = boardRows;
        // Last pixel inside the board: 7 columns give 223.
        boardMaxX = 32 * visibleColumns - 1;
        boardMaxY = 32 * visibleRows - 1;
    }

    /**
     * Undo and redo, for gameType 4 only. Key bit 2 steps back and stops at row 0; bit 8 steps
     * forward and stops at snapMax. moveCount follows each step.
     */
    private static void undoMove() {
        if(gameType != 4)
            return;
        if((keyState2 & 2) != 0)
        {
            if(snapIndex <= 0)
                return;
            moveCount--;
            snapIndex--;
        } else
        if((keyState2 & 8) != 0)
        {
            if(snapIndex == snapMax)
                return;
            moveCount++;
            snapIndex++;
        } else
        {
            return;
        }
        for(int i = 0; i < 49; i++)
            tiles[i] = snapshotTiles[snapIndex][i];

        // Field order must match saveSnapshot: 0 to 13 are scalar counters, 14 to 19 are colScores
        // and 20 to 25 are colorScores.
        fillCount = snapshotData[snapIndex][0];
        bestGroup = snapshotData[snapIndex][1];
        bestStepB = snapshotData[snapIndex][2];
        floodCount = snapshotData[snapIndex][3];
        snapA = snapshotData[snapIndex][4];
        bestChain = snapshotData[snapIndex][5];
        hitsLanded = snapshotData[snapIndex][6];
        distanceTravelled = snapshotData[snapIndex][7];
        jumpCount = snapshotData[snapIndex][8];
        levelTitleId = snapshotData[snapIndex][9];
        chainCount = snapshotData[snapIndex][10];
        comboCount = snapshotData[snapIndex][11];
        effectTimer = snapshotData[snapIndex][12];
        bestStepA = snapshotData[snapIndex][13];
        for(int j = 0; j < 6; j++)
        {
            colScores[j] = snapshotData[snapIndex][14 + j];
            colorScores[j] = snapshotData[snapIndex][20 + j];
        }

        // stepCounter and subState are reset and moves recomputed, so play resumes from the
        // restored board.
        stepCounter = 0;
        subState = 0;
        findPossibleMoves();
        paintButtons(screenGraphics);
    }

    /**
     * Records the current board as the next undo row. snapMax is set to the new row, so any redo
     * rows beyond it are dropped. snapshotTiles and snapshotData need a row at snapIndex + 1; no
     * bound is checked here.
     */
    private static void saveSnapshot()
    {
        snapIndex++;
        for(int i = 0; i < 49; i++)
        {
            snapshotTiles[snapIndex][i] = tiles[i];
        }

        snapshotData[snapIndex][0] = fillCount;
        snapshotData[snapIndex][1] = bestGroup;
        snapshotData[snapIndex][2] = bestStepB;
        snapshotData[snapIndex][3] = floodCount;
        snapshotData[snapIndex][4] = snapA;
        snapshotData[snapIndex][5] = bestChain;
        snapshotData[snapIndex][6] = hitsLanded;
        snapshotData[snapIndex][7] = distanceTravelled;
        snapshotData[snapIndex][8] = jumpCount;
        snapshotData[snapIndex][9] = levelTitleId;
        snapshotData[snapIndex][10] = chainCount;
        snapshotData[snapIndex][11] = comboCount;
        snapshotData[snapIndex][12] = effectTimer;
        snapshotData[snapIndex][13] = bestStepA;
        for(int j = 0; j < 6; j++)
        {
            snapshotData[snapIndex][14 + j] = colScores[j];
            snapshotData[snapIndex][20 + j] = colorScores[j];
        }

        snapMax = snapIndex;
        undoEmpty = false;
    }

    /**
     * Soft-key labels are not drawn in subStates 6 and 7. A pressed key blinks by alternating
     * frames 1 and 0 with frameCounter. Frame 0 is set again at the end.
     */
    private static void paintButtons(Graphics graphics)
    {
        if(subState != 7 && subState != 6)
        {
            buttonSprite.setFrame(1);
            if(pressedSoftKey == 1)
            {
                buttonSprite.setFrame(1 - frameCounter % 2);
            }
            buttonSprite.drawText(graphics, getString(75), 44, 292, 36);
            buttonSprite.setFrame(1);
            if(pressedSoftKey == 2)
            {
                buttonSprite.setFrame(1 - frameCounter % 2);
            }
            buttonSprite.drawText(graphics, getString(76), 189, 292, 40);
            buttonSprite.setFrame(0);
            return;
        }
    }

    private static void paintGame(Graphics game)
    {
        drawHud();
        game.drawImage(backgroundImage2, 0, 0, 0);
        if(firstSelected != -1)
        {
            // Adding 16 puts the selected card's centre in its 32-pixel cell.
            drawTile(game, tiles[firstSelected], boardOffsetX + tileX[firstSelected] + 16, boardOffsetY + tileY[firstSelected] + 16, false);
        }
        if(secondSelected != -1)
        {
            drawTile(game, tiles[secondSelected], boardOffsetX + tileX[secondSelected] + 16, boardOffsetY + tileY[secondSelected] + 16, false);
        }
        if(tilesLeft == 0)
        {
            hasUnmatched = false;
        } else
        {
            hasUnmatched = true;
        }
        drawEntities(game);
        drawOverlays(game);
        drawBonusEffect(game);
        rebuildScreen = 0;
    }

    /**
     * Memory game tick. A selection restarts stepCounter. Step 2 turns the cards face up and step
     * 6 compares them. Step 10 turns a mismatch back or completes the level. Step 12, reached only
     * with no tiles left, saves and switches to mode 6. After completion the counter keeps
     * running, so step 12 is reached.
     */
    private static void updateGame2()
    {
        if(!levelComplete)
        {
            // 12 ticks count as one second. timeLeft only counts down while the level is
            // unfinished.
            tickCounter++;
            if(tickCounter >= 12)
            {
                tickCounter = 0;
                secondsCounter++;
                timeLeft--;
            }
            stepCounter++;
            processKeyHistory();
            if((keyState2 & 0x4020) != 0)
            {
                if(firstSelected == -1 || secondSelected == -1)
                {
                    int j1 = cursorCol + cursorRow * 7;
                    // Only face-down cards (25) not already chosen can be picked. Matched cards
                    // carry 0x8000 and fail the test.
                    if(tiles[j1] != 25 || j1 == firstSelected || j1 == secondSelected)
                    {
                        j1 = -1;
                    }
                    if(j1 != -1)
                    {
                        playSound(-2);
                        stepCounter = 0;
                        addEffect(new Animation(1, new int[] {
                            3
                        }, sprites[35], boardOffsetX + tileX[j1], boardOffsetY + tileY[j1]));
                        if(firstSelected == -1)
                        {
                            firstSelected = j1;
                        } else
                        {
                            secondSelected = j1;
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
            // Forces completion. With stepCounter at 10 and no tiles left, the completion branch
            // below runs in this same tick. attemptCount equal to the pair count gives 100
            // percent.
            if(skipLevel)
            {
                comboIndex = 0;
                stepCounter = 10;
                tilesLeft = 0;
                matchedCount = boardColumns * boardRows;
                attemptCount = (boardColumns * boardRows) / 2;
                memoryLevelsDone[memoryLevel] = 1;
            }
        } else
        {
            stepCounter++;
        }
        if(stepCounter == 2)
        {
            // turn the selected cards face up
            if(firstSelected != -1)
            {
                tiles[firstSelected] = hiddenTiles[firstSelected];
            }
            if(secondSelected != -1)
            {
                tiles[secondSelected] = hiddenTiles[secondSelected];
            }
        }
        if(stepCounter == 6 && firstSelected != -1 && secondSelected != -1)
        {
            if(hiddenTiles[firstSelected] == hiddenTiles[secondSelected])
            {
                playSound(6);
                addEffect(new Animation(1, new int[] {
                    0
                }, sprites[40 + hiddenTiles[firstSelected]], boardOffsetX + tileX[firstSelected] + 16, boardOffsetY + tileY[firstSelected] + 16));
                insertEffect(new Animation(1, new int[] {
                    0, hiddenTiles[firstSelected]
                }, particleSprite, boardOffsetX + tileX[firstSelected] + 16, boardOffsetY + tileY[firstSelected] + 16), 1);
                addEffect(new Animation(1, new int[] {
                    0
                }, sprites[40 + hiddenTiles[secondSelected]], boardOffsetX + tileX[secondSelected] + 16, boardOffsetY + tileY[secondSelected] + 16));
                addEffect(new Animation(1, new int[] {
                    0, hiddenTiles[secondSelected]
                }, particleSprite, boardOffsetX + tileX[secondSelected] + 16, boardOffsetY + tileY[secondSelected] + 16));
                tiles[firstSelected] |= 0x8000;
                tiles[secondSelected] |= 0x8000;
                sprites[35].drawFrame(screenGraphics, 9, boardOffsetX + tileX[firstSelected], boardOffsetY + tileY[firstSelected], 0, 0, 0);
                sprites[35].drawFrame(screenGraphics, 9, boardOffsetX + tileX[secondSelected], boardOffsetY + tileY[secondSelected], 0, 0, 0);
                if(pictureSprite != null)
                {
                    // The picture uses the compact index column + row * boardColumns, not the
                    // 7-wide stride: cell 9 (column 2, row 1) on a 4-column board is picture cell
                    // 6.
                    int k = firstSelected % 7 + (firstSelected / 7) * boardColumns;
                    pictureSprite.drawCell(screenGraphics, k, boardOffsetX + tileX[firstSelected], boardOffsetY + tileY[firstSelected], 0);
                    k = secondSelected % 7 + (secondSelected / 7) * boardColumns;
                    pictureSprite.drawCell(screenGraphics, k, boardOffsetX + tileX[secondSelected], boardOffsetY + tileY[secondSelected], 0);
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
        if(stepCounter == 10)
        {
            if(tilesLeft == 0)
            {
                playSound(8);
                levelComplete = true;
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
            if(firstSelected != -1 && secondSelected != -1 && hiddenTiles[firstSelected] != hiddenTiles[secondSelected])
            {
                tiles[firstSelected] = 25;
                tiles[secondSelected] = 25;
                drawnTiles[firstSelected] = -1;
                drawnTiles[secondSelected] = -1;
                firstSelected = -1;
                secondSelected = -1;
            }
        }
        if(tilesLeft == 0 && stepCounter == 12)
        {
            if(pictureSprite != null)
            {
                pictureSprite = null;
            }
            saveRecords(true);
            stepCounter = 0;
            idleTicks = 0;
            clearEntities();
            setMode(6);
            clipRedraw(3, 281, 14, 13);
        }
    }

    /**
     * Builds a memory board. The level is chosen as in loadLevel: the first of 0 to 13 not yet
     * done, or else 14 with its flag cleared.
     */
    private static void initBoard() {
        levelStartTime = -1L;
        rebuildScreen = -1;
        levelStartSeconds = secondsCounter;
        resetKeys(0);
        stepCounter = 0;
        setMode(35);
		firstSelected = -1;
		secondSelected = -1;
		bonusCount = 0;
		// Decremented once every 12 ticks, so 240 lasts 2880 ticks.
		timeLeft = 240;
		clearEntities();
		memoryLevel = -1;
		if(memoryLevelsDone[14] == 1)
			memoryLevelsDone[14] = 0;
		do
			memoryLevel++;
		while(memoryLevel < 14 && memoryLevelsDone[memoryLevel] == 1);
		currentLevel = memoryLevel;
		// memoryLevel is always 0 to 14 here, so one case applies. Every size has an even cell
		// count (16 to 42), so the pairs fill the board exactly. A new size must keep columns *
		// rows even.
		switch(memoryLevel)
		{
		case 0:
		case 1:
			boardColumns = 4;
			boardRows = 4;
			colorCount = 3;
			break;

		case 2:
		case 3:
			boardColumns = 5;
			boardRows = 4;
			colorCount = 3;
			break;

		case 4:
		case 5:
			boardColumns = 4;
			boardRows = 5;
			colorCount = 3;
			break;

		case 6:
		case 7:
			boardColumns = 4;
			boardRows = 6;
			colorCount = 3;
			break;

		case 8:
		case 9:
			boardColumns = 6;
			boardRows = 4;
			colorCount = 4;
			break;

		case 10:
		case 11:
			boardColumns = 6;
			boardRows = 6;
			colorCount = 4;
			break;

		case 12:
		case 13:
			boardColumns = 7;
			boardRows = 6;
			colorCount = 4;
			break;

		case 14:
			boardColumns = 6;
			boardRows = 7;
			colorCount = 5;
			break;
		}
		pictureSprite = null;
		setPlayerPosition(0, 0);
		tickCounter = 0;
		levelComplete = false;
		attemptCount = 0;
		int total;
		tilesLeft = total = boardColumns * boardRows;
		matchedCount = 0;
		// All 49 cells start face down with hidden value 0, including cells outside the active
		// area.
		for(int i = 0; i < 49; i++)
		{
			tiles[i] = 25;
			hiddenTiles[i] = 0;
			tileX[i] = 32 * (i % 7);
			tileY[i] = 32 * (i / 7);
			tileTargetX[i] = tileX[i];
			tileTargetY[i] = tileY[i];
		}

		// lay out the pairs in order, then shuffle them
		for(int i = 0; i < total; i += 2)
		{
			// Pair i / 2 takes palette entry (i / 2) % colorCount and goes to compact positions i
			// and i + 1, mapped onto the 7-wide grid. With 8 pairs and 3 colours, the entries used
			// are 0, 1, 2, 0, 1, 2, 0, 1.
			int k = colorPalette[(i / 2) % colorCount];
			int j = i % boardColumns;
			int j1 = i / boardColumns;
			hiddenTiles[j + j1 * 7] = k;
			j = (i + 1) % boardColumns;
			j1 = (i + 1) / boardColumns;
			hiddenTiles[j + j1 * 7] = k;
		}

		// Makes 2 * total swaps between cells picked with randomBelow over the board's columns and
		// rows. Swapping keeps every value's count, so each colour still appears in whole pairs.
		for(int i = 2 * total; i > 0; i--)
		{
			int l = randomBelow(boardColumns) + randomBelow(boardRows) * 7;
			int l1 = randomBelow(boardColumns) + randomBelow(boardRows) * 7;
			int swap = hiddenTiles[l];
			hiddenTiles[l] = hiddenTiles[l1];
			hiddenTiles[l1] = swap;
		}

		for(int i = 0; i < 49; i++)
		{
			tileVisible[i] = 1;
			tileRedraw[i] = 2;
		}

    }

    private static void resetBoard() {
        initBoard();
        levelScore = 0;
        drawBoard();
    }
}
