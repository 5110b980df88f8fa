import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean initialized = false;
    public static boolean resourcesLoaded = false;
    public static Image backgroundImage;
    public static boolean interrupted = false;
    public static boolean repaintAll = false;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public static boolean hintShown = false;
    public static boolean tutorialShown = false;
    public static boolean exitRequested = false;
    public static final int[] layoutTable = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final boolean[] featureFlags;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static boolean dialogActive;
    public static int stage;
    private static boolean needsRepaint;
    private static boolean suspended;
    public static Sprite menuFont;
    public static int seenGoals;
    public static int dialogTop;
    public static int dialogLeft;
    public static int dialogBottom;
    public static byte[] levelStates;
    public static int currentLevel;
    public static boolean arcadeMode;
    public static int menuIndex;
    public static int lastLevel;
    public static int menuCount;
    public static int menuTop;
    public static int menuScroll;
    public static int gridWidth;
    public static int gridHeight;
    public static int[] tiles;
    public static int[] tileBlast;
    public static byte[] clearOrder;
    public static byte[] clearDelay;
    public static byte[] tileFlash;
    public static int[] cellRedraw;
    public static int[] tileOffsetX;
    public static int[] tileOffsetY;
    public static int[] levelRecords;
    public static int boardX;
    public static int boardY;
    public static int state;
    public static int previousState;
    public static int dialogPage;
    public static int goalType;
    public static int levelNumber;
    public static int totalScore;
    public static int lastGain;
    public static boolean freshGain;
    public static int targetScore;
    public static int targetColor;
    public static int targetColorCount;
    public static boolean goalReached;
    public static int scoreMultiplier;
    public static int score;
    public static int dirtyLeft;
    public static int dirtyRight;
    public static int dirtyTop;
    public static int dirtyBottom;
    public static byte clearStep;
    public static int bonusScore;
    public static int clearGoalIndex;
    public static int scoreGoalIndex;
    public static int specialGoalIndex;
    public static byte[] colorGoalsDone;
    public static int colorGoalIndex;
    public static int chainGoalIndex;
    public static int itemGoalIndex;
    public static boolean stepCounting;
    public static int[] collectedByColor;
    public static int levelTilesCollected;
    public static int[] totalCollectedByColor;
    public static int chainTilesCollected;
    public static int lineBlastCount;
    public static int areaBlastCount;
    public static int tilesCollected;
    public static int timedGoalIndex;
    public static int confirmPressed;
    public static int dialogRedraw;
    public static int dialogRedrawPending;
    public static Sprite textFont;
    public static Sprite scoreFont;
    public static Sprite titleFont;
    public static Sprite[] sprites;
    public static Sprite tileSprite;

    private static void paintGoalScreen(Graphics graphics) {
        // The back buffer is rebuilt only when dialogRedraw is nonzero. Otherwise the finished
        // buffer is just copied to the screen.
        if (dialogRedraw != 0) {
            String header = null;
            String body = null;
            String title = null;
            clearBuffer();
            layoutBoard();
            for (int cell = 0; cell < 49; cell++) {
                // The value 2 forces every one of the 49 cells to be repainted beneath the dialog.
                cellRedraw[cell] = 2;
            }
            paintBoard(backBufferGraphics);
            finishBoardPaint();
            dialogRedraw = 0;
            dialogRedrawPending = 0;
            if (dialogPage == 0) {
                switch (goalType) {
                    case 0:
                        title = getText(8);
                        // Each goal type has one bit in seenGoals (1 << goalType). Once it is set,
                        // a short reminder replaces the first-time text, which is shown only for
                        // index 0 of that goal.
                        if ((seenGoals & 1) != 0) {
                            body = getText(115);
                            break;
                        }
                        if (clearGoalIndex == 0) {
                            body = getText(194);
                        }
                        break;
                    case 1:
                        title = getText(9);
                        if ((seenGoals & 2) != 0) {
                            body = getText(116);
                            break;
                        }
                        if (scoreGoalIndex == 0) {
                            body = getText(195);
                        }
                        break;
                    case 2:
                        title = getText(10);
                        if ((seenGoals & 4) != 0) {
                            body = getText(117);
                            break;
                        }
                        if (specialGoalIndex == 0) {
                            body = getText(196);
                        }
                        break;
                    case 3:
                        title = getText(11);
                        if ((seenGoals & 8) != 0) {
                            body = getText(118);
                            break;
                        }
                        if (colorGoalIndex == 0) {
                            body = getText(197);
                        }
                        break;
                    case 4:
                        title = getText(12);
                        if ((seenGoals & 0x10) != 0) {
                            body = getText(119);
                            break;
                        }
                        if (chainGoalIndex == 0) {
                            body = getText(198);
                        }
                        break;
                    case 5:
                        title = getText(13);
                        if ((seenGoals & 0x20) != 0) {
                            body = getText(120);
                            break;
                        }
                        if (timedGoalIndex == 0) {
                            body = getText(199);
                        }
                        break;
                    case 6:
                        title = getText(14);
                        if ((seenGoals & 0x40) != 0) {
                            body = getText(114);
                            break;
                        }
                        if (itemGoalIndex == 0) {
                            body = getText(108);
                        }
                        break;
                    case 8:
                        // The final-goal notice on page 0 appears only on the last level while its
                        // state is 1.
                        if (currentLevel == lastLevel && levelStates[currentLevel] == 1) {
                            title = getText(3);
                            body = getText(113);
                        }
                        break;
                    default:
                        break;
                }
                // nothing to explain on the first page: go straight to the goal page
                if (body == null) {
                    title = null;
                    dialogPage++;
                }
            }
            if (dialogPage == 1) {
                // Goal type 7 has no "level N" header and supplies its own title on page 1.
                if (goalType != 7) {
                    header = new StringBuffer().append(getText(73)).append(" ").append(Integer.toString(levelNumber + 1)).toString();
                }
                switch (goalType) {
                    case 0:
                        body = getText(101);
                        break;
                    case 1:
                        {
                            // '*' in the template marks where the value is inserted
                            String template;
                            // The template must contain '*'. Otherwise indexOf returns -1 and
                            // substring(0, -1) throws StringIndexOutOfBoundsException.
                            int marker = (template = getText(102)).indexOf(42);
                            body = new StringBuffer().append(template.substring(0, marker)).append(targetScore)
                                    .append(template.substring(marker + 1)).toString();
                            break;
                        }
                    case 2:
                        body = getText(111);
                        break;
                    case 3:
                        {
                            String template;
                            int marker = (template = getText(110)).indexOf(42);
                            body = new StringBuffer().append(template.substring(0, marker)).append(targetColorCount)
                                    .append(template.substring(marker + 1)).toString();
                            break;
                        }
                    case 4:
                        body = getText(105);
                        break;
                    case 5:
                        body = getText(112);
                        break;
                    case 6:
                        {
                            String template = getText(106);
                            // Bit itemGoalIndex of the stage's mask selects the alternative
                            // template 107 instead of 106.
                            if (stage == 4 && (0x5ca & 1 << itemGoalIndex) != 0) {
                                template = getText(107);
                            } else if ((stage == 6 || stage == 5) && (0xfce & 1 << itemGoalIndex) != 0) {
                                template = getText(107);
                            }
                            int marker = template.indexOf(42);
                            String itemText;
                            // the item name is the part before ':'
                            String itemName = (itemText = getText(201 + itemGoalIndex)).substring(0, itemText.indexOf(58));
                            body = new StringBuffer().append(template.substring(0, marker)).append(itemName)
                                    .append(template.substring(marker + 1)).toString();
                            break;
                        }
                    case 7:
                        title = getText(15);
                        body = getText(104);
                        break;
                    case 8:
                        body = new StringBuffer().append(getText(449)).append(" ").append(formatRecord(levelRecords[currentLevel + 1])).toString();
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
                height = 34 + (Sprite.wrapInfo[0] * Sprite.lineHeight + (Sprite.wrapInfo[0] - 1) * titleFont.lineSpacing);
            }
            if (body != null) {
                if (header != null) {
                    height += 20;
                }
                bodyTop = height;
                // The body must be measured and drawn with the same font. Arcade mode with a
                // header uses scoreFont for both.
                if (arcadeMode && header != null) {
                    scoreFont.wrapText(body, 216);
                    height += Sprite.wrapInfo[0] * Sprite.lineHeight + (Sprite.wrapInfo[0] - 1) * scoreFont.lineSpacing;
                } else {
                    textFont.wrapText(body, 216);
                    height += Sprite.wrapInfo[0] * Sprite.lineHeight + (Sprite.wrapInfo[0] - 1) * textFont.lineSpacing;
                }
            }
            height += 34;
            int halfHeight = height >> 1;
            if (title == null) {
                // Without a title the box is raised 7 and made 15 taller. In both cases it is
                // centred vertically around row 152.
                drawDialogBox(backBufferGraphics, 152 - (halfHeight + 7), height + 15, false, null, null, false, true);
            } else {
                drawDialogBox(backBufferGraphics, 152 - halfHeight, height, true, textFont, title, false, true);
            }
            if (header != null) {
                short[] lines = titleFont.wrapText(header, 216);
                // Anchor 17 is HCENTER|TOP, so x 120 is the centre of the 240-wide screen. The 216
                // wrap width leaves a 12-pixel margin on each side.
                titleFont.drawText(backBufferGraphics, header, lines, 120, dialogTop + 34, 0, -1, 17);
            }
            if (body != null) {
                if (arcadeMode && header != null) {
                    short[] lines = scoreFont.wrapText(body, 216);
                    scoreFont.drawText(backBufferGraphics, body, lines, 120, dialogTop + bodyTop, 0, -1, 17);
                } else {
                    short[] lines = textFont.wrapText(body, 216);
                    textFont.drawText(backBufferGraphics, body, lines, 120, dialogTop + bodyTop, 0, -1, 17);
                }
            }
            textFont.lineSpacing = savedSpacing;
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
        drawSoftKey(graphics, textFont, getText(71), 1);
        paintOverlay(graphics);
    }

    private static void updateGoalScreen() {
        if (confirmPressed != 0) {
            dialogPage++;
            dialogRedraw = -1;
            dialogRedrawPending = -1;
            if (arcadeMode) {
                dialogRedraw = -1;
                dialogRedrawPending = -1;
                dialogPage = 0;
                startLevel();
            } else {
                dialogRedraw = -1;
                dialogRedrawPending = -1;
                dialogPage = 0;
                // Goal types 0 to 4 and 6 start the level at once, type 5 goes to state 36, and
                // other types only close the dialog. Each branch resets to page 0 so the next goal
                // screen opens on its first page.
                if (goalType >= 0 && goalType <= 4 || goalType == 6) {
                    startLevel();
                } else if (goalType == 5) {
                    setState(36);
                }
            }
            dialogActive = false;
        }
    }

    private static void paintMessageScreen(Graphics graphics) {
        if (dialogRedraw != 0) {
            // Clips drawing into the back buffer to the top 298 rows.
            backBufferGraphics.setClip(0, 0, 240, 298);
            String message = null;
            dialogRedraw = 0;
            if (dialogPage == 0) {
                message = getText(455);
            }
            int count = 0;
            Object cached = null;
            titleFont.wrapText(message, 216);
            int height = 34 + (Sprite.wrapInfo[0] * Sprite.lineHeight + (Sprite.wrapInfo[0] - 1) * titleFont.lineSpacing);
            height += 34;
            drawDialogBox(backBufferGraphics, 152 - (height >> 1), height, false, null, null, false, true);
            short[] lines = titleFont.wrapText(message, 216);
            // Anchor 3 is HCENTER|VCENTER, centring the message on (120, 147).
            titleFont.drawText(backBufferGraphics, message, lines, 120, 147, 0, -1, 3);
        }
        graphics.drawImage(backBuffer, 0, 0, 0);
        drawSoftKey(graphics, textFont, getText(71), 1);
        paintOverlay(graphics);
    }

    private static void leaveCurrentState() {
        switch (state) {
            case 35:
                // Progress is saved and the state remembered before switching to 19, so that
                // screen can return here.
                saveProgress();
                previousState = state;
                setState(19);
                return;
            default:
                returnToMenu();
                return;
        }
    }

    private static void nextClearStep() {
        if (!stepCounting) {
            return;
        }
        // clearStep is a byte, so it wraps from 127 to -128. While stepCounting is off, every cell
        // in a cascade gets the same order.
        clearStep++;
    }

    private static void collectTile(int index) {
        // the low byte of a tile holds its color
        int color = tiles[index] & 0xff;
        if (goalType == 3 && color == targetColor) {
            // The +16 offset places the effect relative to the tile's position on the board.
            int x = boardX + tileOffsetX[index] + 16;
            int y = boardY + tileOffsetY[index] + 16;
            addEffect(new Effect(1, tileSprite, new int[]{0, color}, x, y, 32, 21));
        }
        // Colors 6 and up are not counted. The per-color arrays need at least 6 entries.
        if (color >= 6) {
            return;
        }
        tilesCollected++;
        levelTilesCollected++;
        chainTilesCollected++;
        collectedByColor[color]++;
        totalCollectedByColor[color]++;
        // The color goal completes the moment the level's count of the target color reaches
        // targetColorCount, and its index is marked done in colorGoalsDone.
        if (goalType == 3 && color == targetColor && collectedByColor[targetColor] >= targetColorCount) {
            goalReached = true;
            colorGoalsDone[colorGoalIndex] = 1;
        }
    }

    private static void clearLine(int column, int row, boolean horizontal, int delay) {
        lineBlastCount++;
        score += 5 * scoreMultiplier;
        if (horizontal) {
            dirtyLeft = 0;
            dirtyRight = gridWidth - 1;
            for (int x = 0; x < gridWidth; x++) {
                // The row stride is always 7 whatever gridWidth is, matching the 49-cell arrays.
                // Column 3, row 2 gives index 17.
                int index = x + row * 7;
                if (tiles[index] != 25 && !isLocked(tiles[index])) {
                    // A tile is collected only while clearOrder is still 0. A cell reached by
                    // several blasts in one cascade therefore adds to the counters once.
                    if (clearOrder[index] == 0) {
                        collectTile(index);
                    }
                    // Keeps the smallest nonzero delay, so a cell hit by a near blast and a later
                    // chained one clears at the earlier time.
                    if (clearDelay[index] == 0 || clearDelay[index] > delay) {
                        clearDelay[index] = (byte) delay;
                    }
                    // The order is written before the chained blast starts, because the chained
                    // call reads clearOrder of every cell it reaches. A cell only takes a new
                    // order if it has none yet or the current step is earlier.
                    if (clearOrder[index] == 0 || clearOrder[index] > clearStep) {
                        clearOrder[index] = clearStep;
                        nextClearStep();
                        tileBlast[index] = 2;
                        // 0xf00 marks an area bomb, 0x1000 a line blast
                        if ((tiles[index] & 0xf00) != 0) {
                            explodeArea(x, row, delay + 5);
                        } else if ((tiles[index] & 0x1000) != 0) {
                            // A chained line runs across the direction of the line that hit it,
                            // here vertical from a horizontal line.
                            clearLine(x, row, false, delay + 5);
                        }
                    }
                }
            }
        } else {
            dirtyTop = 0;
            dirtyBottom = gridHeight - 1;
            for (int y = 0; y < gridHeight; y++) {
                int index = column + y * 7;
                if (tiles[index] != 25 && !isLocked(tiles[index])) {
                    if (clearOrder[index] == 0) {
                        collectTile(index);
                    }
                    if (clearDelay[index] == 0 || clearDelay[index] > delay) {
                        clearDelay[index] = (byte) delay;
                    }
                    if (clearOrder[index] == 0 || clearOrder[index] > clearStep) {
                        clearOrder[index] = clearStep;
                        nextClearStep();
                        tileBlast[index] = 1;
                        if ((tiles[index] & 0xf00) != 0) {
                            explodeArea(column, y, delay + 5);
                        } else if ((tiles[index] & 0x1000) != 0) {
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
        score += 5 * scoreMultiplier;
        // The 3x3 square is clipped at the board edges. Column 0 gives left 0 and right 1, and
        // column gridWidth-1 stays at gridWidth-1.
        int left = column > 0 ? column - 1 : 0;
        int right = column == gridWidth - 1 ? column : column + 1;
        int top = row > 0 ? row - 1 : 0;
        int bottom = row == gridHeight - 1 ? row : row + 1;
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                int index = x + y * 7;
                if (tiles[index] != 25 && !isLocked(tiles[index])) {
                    if (clearOrder[index] == 0) {
                        collectTile(index);
                    }
                    if (clearDelay[index] == 0 || clearDelay[index] > delay) {
                        clearDelay[index] = (byte) delay;
                    }
                    if (clearOrder[index] == 0 || clearOrder[index] > clearStep) {
                        clearOrder[index] = clearStep;
                        nextClearStep();
                        tileBlast[index] = 2;
                        if ((tiles[index] & 0xf00) != 0) {
                            explodeArea(x, y, delay + 5);
                        } else if ((tiles[index] & 0x1000) != 0) {
                            // A line set off by an area blast picks its direction at random.
                            clearLine(x, y, random(2) != 0, delay + 5);
                        }
                    }
                }
            }
        }
    }

    private static void triggerTile(int index) {
        // The tile starts its own blast here. Its clearOrder is set before the blast, so the blast
        // passes over it without collecting it. The collectTile call after the blast counts it
        // exactly once.
        if (tileBlast[index] != 0 && clearOrder[index] == 0 && !isLocked(tiles[index])) {
            int column = index % 7;
            int row = index / 7;
            // Forces a nonzero delay, since 0 in clearDelay means "not scheduled".
            if (clearDelay[index] == 0) {
                clearDelay[index] = 1;
            }
            clearOrder[index] = clearStep;
            nextClearStep();
            if ((tiles[index] & 0xf00) != 0) {
                explodeArea(column, row, 5);
                tileFlash[index] = 127;
            } else if ((tiles[index] & 0x1000) != 0) {
                clearLine(column, row, true, 5);
                tileFlash[index] = 127;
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

    private static void showComboBonus(int multiplier, int x, int y) {
        playSound(4);
        bonusScore *= multiplier;
        Effect effect;
        // Frame multiplier-2 is used, so a x2 combo shows frame 0. The bonus score is multiplied
        // before the effect appears.
        addEffect(effect = new Effect(1, new int[]{multiplier - 2}, sprites[38], x, y));
        x -= 16;
        // The sparkle is placed 16 up and left of the combo effect.
        y -= 16;
        Effect sparkle;
        addEffect(sparkle = new Effect(1, new int[]{1}, sprites[39], x, y));
    }

    private static void showScorePopup(int points, int x, int y) {
        // Zero or negative points show nothing and change no totals.
        if (points <= 0) {
            return;
        }
        scoreFont.setPalette(1);
        // In score-goal levels the popup uses effect type 4, and totalScore and lastGain are not
        // updated here.
        if (goalType == 1) {
            Effect effect;
            addTimedEffect(effect = new Effect(4, new int[]{points, 0, 10, 220, 288}, scoreFont, x, y), 100);
        } else {
            Effect effect;
            addTimedEffect(effect = new Effect(2, new int[]{points, 0, 0}, scoreFont, x, y), 100);
            totalScore += points;
            // freshGain starts a new running gain. Otherwise points accumulate into lastGain.
            if (freshGain) {
                lastGain = points;
            } else {
                lastGain += points;
            }
        }
        // The palette goes back to 0 so later text drawn with scoreFont uses the default colors.
        scoreFont.setPalette(0);
    }
}
