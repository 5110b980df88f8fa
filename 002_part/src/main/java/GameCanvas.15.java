import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean isLoading = false;

    public static boolean blinkPending = false;
    public static boolean gameOver2 = false;
    public static Graphics screenGraphics;

    public static Image backgroundImage;

    public static boolean exitRequested3 = false;
    public static boolean animating = false;
    public static boolean inTick = false;
    public static boolean gameOver3 = false;
    public static boolean soundOn = true;
    public static boolean isFirstRun = true;
    public static boolean firstFrame2 = true;
    public static int animPhase;
    public static int levelIndex;
    public static final int[] levelThresholds = {15, 31, 48, 64, 80};
    public static int gameSpeed;
    public static int hintCount;
    public static int mapWidth;
    public static int mapHeight;
    public static int backgroundId;
    public static int[] tileTypes;
    public static int[] cellCharge;
    public static int[] boardTiles;
    public static byte[] cellHits;
    public static byte[] cellDelay;
    public static byte[] cellCountdown;
    public static byte[] cellBonus;
    public static int[] cellFlips;
    public static int bonusCount;
    public static int[] tileStates;
    public static int[] tileOffsetX;
    public static int[] tileOffsetY;
    public static final boolean[] unlockedLevels;
    public static int[] bonusUsed;
    public static int[] itemCounts;
    public static int boardOriginX;
    public static int boardOriginY;

    public static int cityType;
    public static int achievementTicks;
    public static int levelType;
    public static int firstPick;
    public static int hintCellB;
    public static int[] comboLengths;
    public static int[] comboStarts;
    public static byte[] comboTypes;
    public static int bonusLevel;
    public static int bonusMode;
    public static int comboTotal;
    public static int coinsLeft;
    public static int matchCount;
    public static int boardCellCount;
    public static boolean isAnimating;
    public static boolean isBonusRound;
    public static boolean isIntroPending;
    public static int activeCount;
    public static int bestScore;
    public static int energyMax;
    public static int scrollHeight;
    public static int costTotal;
    public static int groupMinX;
    public static int groupOffsetX;
    public static int groupMinY;
    public static int groupOffsetY;
    public static byte animFrame2;
    public static int multiplier;
    public static byte[] achievementData0;
    public static int achievementProgress0;
    public static byte[] achievementData1;
    public static int achievementProgress1;
    public static byte[] achievementData2;
    public static int achievementProgress2;
    public static byte[] achievementData6;
    public static int achievementProgress6;
    public static boolean isBoardReady;
    public static boolean isFreeMode;
    public static int blinkTicks;

    public static int[] colorUsage;

    public static int[] typeCounts;
    public static int pendingCount;
    public static int comboCount;
    public static int effectTimer;
    public static int bestGroup;
    public static int bestChain;
    public static int chainCount;
    public static int hitsLanded;
    public static int distanceTravelled;
    public static int jumpCount;
    public static int lastScore;
    public static int aliveCount;

    public static int keyState;

    public static Sprite activeTextBox;

    public static Sprite[] sprites;
    public static Sprite gemSprite;
    public static Sprite bombSprite;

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
            achievementTicks++;
            if (achievementTicks == 1) {
                achievementTicks = 2;

                for (int cell = 0; cell < 49; cell++) {
                    cellDelay[cell] = 0;
                    cellCountdown[cell] = 0;
                    // Bonus markers from the previous turn are cleared only when this turn has
                    // combos.
                    if (comboTotal != 0)
                        cellBonus[cell] = 0;
                }
                groupMinX = mapWidth;
                groupOffsetX = 0;
                groupMinY = mapHeight;
                groupOffsetY = 0;
                animFrame2 = 7;
                costTotal = 0;
                multiplier = 1;

                for (int combo = 0; combo < comboTotal; combo++) {
                    switch (comboLengths[combo]) {
                        case 3:
                            hitsLanded++;
                            break;
                        case 4:
                            distanceTravelled++;
                            break;
                        case 5:
                            jumpCount++;
                    }
                }
                if (comboTotal > 1) {
                    comboCount++;
                    if (effectTimer < comboTotal) {
                        effectTimer = comboTotal;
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
                        // cell. For example, 3 charged cells give 7 * scrollHeight.
                        costTotal = 4 * scrollHeight;

                        for (int cell = 0; cell < 49; cell++) {
                            if (cellCharge[cell] != 0) {
                                costTotal += scrollHeight;
                            }
                        }
                    } else if (isFreeMode) {
                        int count = 0;
                        for (int k = 0; k < 49; k++) {
                            if (cellCharge[k] != 0) {
                                count++;
                            }
                        }
                        costTotal = count * scrollHeight;
                    } else {
                        totalPower = 0;

                        for (int combo = 0; combo < comboTotal; combo++) {
                            int weight = 1;

                            // Weight is 4 to the power (length minus 3): length 3 gives 1, 4 gives
                            // 4, 5 gives 16. For two combos of lengths 3 and 4 with bonusMode 1,
                            // cost is (2*5 + 0) * scrollHeight = 10 * scrollHeight.
                            for (int step = comboLengths[combo] - 3; step > 0; step--) {
                                weight *= 4;
                            }

                            totalPower += weight;
                        }
                        costTotal = (comboTotal * totalPower + bonusMode - 1) * scrollHeight;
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
                            // (hintCellB or firstPick) gets its bonus value on that cell. Only the
                            // first such cell per combo gets it.
                            if (len > 3 && bonusMode == 1 && bonusPlaced == 0 && (comboStarts[combo] + offset == hintCellB || comboStarts[combo] + offset == firstPick)) {
                                cellBonus[comboStarts[combo] + offset] = (byte) len;
                                bonusPlaced = 1;
                            }
                            // linkCell keeps the first picked cell found in any combo, and only
                            // when this turn has more than one combo.
                            if (bonusMode == 1 && !isFreeMode && levelType != 4 && comboTotal > 1 && (comboStarts[combo] + offset == hintCellB || comboStarts[combo] + offset == firstPick) && linkCell == -1) {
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
                        if (bonusMode == 3) {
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
                            if (len > 3 && bonusMode == 1 && bonusPlaced == 0 && (comboStarts[combo] + offset * 7 == hintCellB || comboStarts[combo] + offset * 7 == firstPick)) {
                                cellBonus[comboStarts[combo] + offset * 7] = (byte) len;
                                bonusPlaced = 1;
                            }
                            if (bonusMode == 1 && !isFreeMode && levelType != 4 && comboTotal > 1 && (comboStarts[combo] + offset * 7 == hintCellB || comboStarts[combo] + offset * 7 == firstPick) && linkCell == -1) {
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
                        if (bonusMode == 3) {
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
                        insertEntity(anim = new Animation(2, new int[]{452, 7, 1}, activeTextBox, textX, textY), 51);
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

                pendingCount += comboTotal;

                for (int combo = 0; combo < comboTotal; combo++) {
                    int type;
                    // Type indices 6 and up are special tiles and are not counted. typeCounts has
                    // room for types 0 to 5 only.
                    if ((type = tileTypes[comboStarts[combo]]) < 6) {
                        typeCounts[type]++;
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
            // In level type 6, once isAnimating is set, each tick returns here. It also skips
            // settleTowardsTargets until the counter reaches 3 and the level is closed.
            if (levelType == 6 && isAnimating) {
                if (achievementTicks == 3) {
                    costTotal *= multiplier;
                    addScore(costTotal, boardOriginX + (groupMinX + groupOffsetX) * 32 / 2, boardOriginY + (groupMinY + groupOffsetY) * 32 / 2);
                    isIntroPending = false;
                    if (achievementProgress6 >= 0) {
                        achievementData6[achievementProgress6] = 1;
                    }
                    saveRecords(true);
                    achievementTicks = 0;
                    activeCount = 0;
                    clearEntities();
                    setMode(6);
                    clipRedraw(3, 281, 14, 13);
                }
                return;
            }

            if (levelType == 6 && isIntroPending) {
                if (achievementTicks == 1) {
                    int titleId;
                    setTitle(getString(titleId = 354 + achievementProgress6));
                    openScreenFixed(1);
                    setTitle(getString(titleId));
                    setSubtitle(getString(68));
                    setFooter(getString(446));
                    measureContent();
                    startTransition(5, 5);
                } else {
                    isIntroPending = false;
                    finishTransition();
                }
            }

            if (achievementTicks == 2) {
                for (int cell = 0; cell < 49; cell++) {
                    if (cellDelay[cell] != 0 && cellCountdown[cell] > 0) {
                        cellCountdown[cell]--;
                        // While any cell is still counting down, this goes back to 1 so the
                        // increment on the next tick lands on 2 again and this phase repeats. When
                        // no cell counts, the value stays 2 and the next tick moves on to 3.
                        achievementTicks = 1;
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
                                            insertEntity(anim = new Animation(2, new int[]{454, 9, 1}, activeTextBox, centerX, centerY), 51);
                                        }
                                    } else {
                                        insertEntity(anim = new Animation(1, new int[]{1, type}, gemSprite, centerX, centerY), 1);
                                        if (linkCell == -1 && bonusCell == -1) {
                                            insertEntity(anim = new Animation(2, new int[]{450, 9, 1}, activeTextBox, centerX, centerY), 51);
                                        }
                                    }
                                } else {
                                    insertEntity(anim = new Animation(1, new int[]{0, type}, gemSprite, centerX, centerY), 1);
                                }
                                if (linkCell == cell && bonusCell == -1) {
                                    insertEntity(anim = new Animation(2, new int[]{451, 7, 1}, activeTextBox, centerX, centerY), 51);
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

                            if (cellCharge[cell] != 0) {
                                // Bits 3840 are the flags set in bonusMode 3. Bit 4096 is the flag
                                // for length-4 combos. That bit adds a two-frame burst chosen by
                                // whether the charge is 1.
                                if ((tileTypes[cell] & 3840) != 0) {
                                    playSound(7);
                                } else if ((tileTypes[cell] & 4096) != 0) {
                                    int frame = cellCharge[cell] == 1 ? 0 : 2;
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

            if (achievementTicks == 3) {
                // While a key in mask 16416 is held, every pending delay is set to 1 so all of
                // them expire in the loop below on this same tick.
                if ((keyState & 16416) != 0) {
                    for (int cell = 0; cell < 49; cell++) {
                        if (cellDelay[cell] > 0) {
                            cellDelay[cell] = 1;
                        }
                    }
                }
                for (int cell = 0; cell < 49; cell++) {
                    if (cellDelay[cell] > 0) {
                        // While any delay remains, this drops to 2 so the next increment returns
                        // to 3 and this loop runs again. It also keeps the final step at the
                        // bottom from running until every delay has reached zero.
                        achievementTicks = 2;
                        cellDelay[cell]--;
                        if (isBoardReady && cellDelay[cell] == 0) {
                            int col = cell % 7;
                            int row = cell / 7;
                            int tileX = boardOriginX + col * 32;
                            int tileY = boardOriginY + row * 32;
                            cellFlips[cell]++;
                            if (cellFlips[cell] > bonusCount) {
                                bonusCount = cellFlips[cell];
                            }
                            if (cellHits[cell] > 0) {
                                addEntity(anim = new Animation(1, new int[]{0}, sprites[35], tileX, tileY));
                                markActive(anim);
                                cellHits[cell]--;
                                if (cellHits[cell] == 0) {
                                    // When a cell's last hit is used up and holds no item, a draw
                                    // under 5 from randomBelow(100) places item 20. This needs the
                                    // level unlocked and energy below half.
                                    if (boardTiles[cell] == -1 && unlockedLevels[levelType] && bestScore < energyMax / 2 && randomBelow(100) < 5) {
                                        boardTiles[cell] = 20;
                                    }

                                    if (levelType == 2) {
                                        matchCount++;
                                        if (matchCount == boardCellCount) {
                                            isAnimating = true;

                                            // Level type 2 is won once every board cell has taken
                                            // its last hit.
                                            achievementData2[achievementProgress2] = 1;
                                        }
                                    }

                                    sprites[35].draw(screenGraphics, 3, tileX, tileY, 0, 0, 0);
                                }
                            } else {
                                addEntity(anim = new Animation(1, new int[]{1}, sprites[35], tileX, tileY));
                                markActive(anim);
                            }
                            playSound(-2);
                            if (boardTiles[cell] >= 0) {
                                int item = boardTiles[cell];
                                tileX += 16;
                                tileY += 16;
                                if (item == 20) {
                                    // Item 20 restores a quarter of the maximum energy, capped at
                                    // the maximum. With energyMax 100 and 90 current, the result
                                    // is 100, not 115.
                                    bestScore += energyMax / 4;
                                    if (bestScore > energyMax) {
                                        bestScore = energyMax;
                                    }

                                    playSound(10);
                                    (anim = new Animation(1, new int[]{0}, sprites[36], tileX, tileY)).frameDelay = 3;
                                    addEntity(anim);
                                    markActive(anim);
                                    blinkTicks = 5;
                                    boardTiles[cell] = -1;
                                } else if (item == 768) {
                                    showBonus(4, tileX, tileY);
                                    blinkTicks = 5;
                                    boardTiles[cell] = -1;
                                } else if (item == 512) {
                                    showBonus(3, tileX, tileY);
                                    blinkTicks = 5;
                                    boardTiles[cell] = -1;
                                } else if (item == 256) {
                                    showBonus(2, tileX, tileY);
                                    blinkTicks = 5;
                                    boardTiles[cell] = -1;
                                } else if (item == 30) {
                                    playSound(11);
                                    (anim = new Animation(1, new int[]{achievementProgress6}, sprites[37], tileX, tileY)).tint = 65536;
                                    anim.frameDelay = 3;
                                    addEntity(anim);
                                    addEntity(new Animation(0, 20, sprites[30], 0, tileX, tileY, -1));
                                    addEntity(new Animation(0, 20, sprites[14], 2, tileX, tileY, -1));
                                    blinkTicks = 20;
                                    boardTiles[cell] = -1;
                                    isAnimating = true;
                                    clipRedraw(3, 281, 14, 13);
                                } else {
                                    playSound(11);
                                    // In this branch the item value indexes levelThresholds and
                                    // bonusUsed. Only values 0 to 4 fit there.
                                    int threshold = levelThresholds[item];
                                    int bonusFlag = -1;
                                    // The first pickup of each item marks it with 30 and passes
                                    // flag 10 to the animation. Repeat pickups pass -1.
                                    if (bonusUsed[item] == 0) {
                                        bonusUsed[item] = 30;
                                        bonusFlag = 10;
                                    }
                                    (anim = new Animation(5, new int[]{threshold, 13, item, 9, bonusFlag}, sprites[34], tileX, tileY)).frameDelay = 3;
                                    insertEntity(anim, 90);
                                    markActive(anim);
                                    addEntity(new Animation(0, 10, sprites[30], 0, tileX, tileY, -1));
                                    addEntity(new Animation(0, 10, sprites[14], 2, tileX, tileY, -1));

                                    boolean allCollected = true;

                                    for (int i = 0; i < 5; i++) {
                                        if (bonusUsed[i] == 0) {
                                            allCollected = false;
                                        }
                                    }

                                    // The collected cell becomes type 26 with no charge.
                                    // revealCell, markCell and hintCell handle that type
                                    // specially.
                                    tileTypes[cell] = 26;
                                    cellCharge[cell] = 0;
                                    tileStates[cell] = 2;
                                    drawTileBase(screenGraphics, cell, boardOriginX + tileOffsetX[cell], boardOriginY + tileOffsetY[cell]);
                                    // Collecting all five items starts the bonus round with a
                                    // 50-tick pause. It also spawns six sparks at x 20 to 219 and
                                    // y 40 to 257 when randomBelow stays below its argument.
                                    if (allCollected) {
                                        blinkTicks = 50;
                                        isBonusRound = true;
                                        isAnimating = true;
                                        clipRedraw(3, 281, 14, 13);

                                        achievementData0[achievementProgress0] = 1;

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
            if (achievementTicks >= 3 && aliveCount == 0) {
                costTotal *= multiplier;
                addScore(costTotal, boardOriginX + (groupMinX + groupOffsetX) * 32 / 2, boardOriginY + (groupMinY + groupOffsetY) * 32 / 2);
                // Level type 1 is won when bonusLevel plus this turn's cost reaches coinsLeft.
                if (levelType == 1 && bonusLevel + costTotal >= coinsLeft) {
                    isAnimating = true;

                    achievementData1[achievementProgress1] = 1;
                }

                // Level type 8 ends as soon as bonusLevel reaches the next entry in itemCounts. It
                // returns before the flag cleanup and tile placement below.
                if (levelType == 8) {
                    lastScore = bonusLevel;
                    if (bonusLevel >= itemCounts[levelIndex + 1]) {
                        isAnimating = true;
                        achievementTicks = 0;
                        activeCount = 0;
                        setMode(6);
                        clipRedraw(3, 281, 14, 13);
                        return;
                    }
                }

                for (int cell = 0; cell < 49; cell++) {
                    tileTypes[cell] &= -32769;
                }

                int cell;
                int combo;
                if (bonusMode == 1 && !isFreeMode) {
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
                                cellCharge[cell] = 0;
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

                            cellCharge[target] = 0;

                            addUnlockFlag(tileTypes[target]);
                        }
                    }
                } else if (levelType != 4 && bonusMode == 3 && !isFreeMode) {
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
                            cellCharge[cell] = 0;
                            addUnlockFlag(tileTypes[cell]);
                        }
                    }
                }

                // Cells still holding a charge after placement become type 25.
                for (cell = 0; cell < 49; cell++) {
                    if (cellCharge[cell] != 0) {
                        tileTypes[cell] = 25;
                    }
                }

                isFreeMode = false;
                achievementTicks = 0;
                cityType = 4;
            }
            settleTowardsTargets(2);
        }
    }

    private static void revealCell(int cell) {
        int type;
        // A type-26 cell is reset only when it still holds an item from 0 to 4. Otherwise it stays
        // as it is.
        if (tileTypes[cell] == 26) {
            if (boardTiles[cell] < 0 || boardTiles[cell] >= 5) {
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
}
