import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Vector eventQueue = new Vector<>(10);
    public static boolean isRunning = true;
    public static long lastFrameTime = 0L;
    public static boolean isLoading = false;
    public static boolean gameOver2 = false;
    public static boolean hashPending = false;
    public static boolean isPaused = false;
    public static boolean exitRequested3 = false;
    public static boolean inTick = false;
    public static boolean gameOver3 = false;
    public static boolean soundOn = true;
    public static boolean inGame;
    public static boolean isFirstRun = true;
    public static boolean exiting = false;
    public static boolean gameOver4 = false;
    public static boolean exitRequested4 = false;
    public static boolean isMuted = false;
    public static boolean gameOver = false;
    public static boolean fireReleased = false;
    public static boolean downReleased = false;
    public static boolean dimmed = false;
    public static boolean bonusActive = false;
    public static boolean hasFocus = false;
    public static final int[] blockHeights = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] colorPalette2 = {233, 144, 118, 235, 152, 120, 177, 110};
    public static final boolean[] unlockedLevels;
    public static boolean isFading;
    public static boolean exitRequested2;
    public static boolean frameInProgress;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static int frameCounter2;
    public static int frameCounter3;
    public static boolean compactLayout;
    public static int[][] levelData;
    public static int frameCounter;
    public static Sprite bgmPlayer;
    public static Sprite playerSprite2;
    public static Sprite cityIcons;
    public static int unlockedMask;
    public static Animation activeDialog;
    public static int pageIndex;
    public static int achievementCount;
    public static int fortuneStep;
    public static int achievementTitleIndex;
    public static int animFrame;
    public static byte lastMode;
    public static final int[] keyPairs;
    public static int cursorPhase;
    public static int textLineHeight;
    public static byte[] inventory;
    public static byte[] cellTypes;
    public static byte[] cellMetadata;
    public static int cellsRevealed;
    public static int levelIndex;
    public static boolean flipBackground;
    public static int colorIndex;
    public static int currentLevel;
    public static int cellCount;
    public static int boardOffsetX;
    public static int mapOffsetX;
    public static int crossX;
    public static int crossY;
    public static int bounce;
    public static int accel;
    public static boolean hasLeftBonus;
    public static boolean needsLoad;
    public static byte lastInput;
    public static int bonusFlag;
    public static int animStep;
    public static int dragTileY;
    public static int bonusStep;
    public static int milestoneBonus;
    public static boolean hasPendingSave;
    public static boolean exitPending;
    public static boolean dirtyMap;
    public static int mapHeight;
    public static int bestScore;
    public static int cursorRow;
    public static int achievementMask;
    public static int levelType;
    public static int levelNumber;
    public static int actionCount;
    public static int bonusLevel;
    public static boolean isAnimating;
    public static int backgroundId;
    public static int[] colorPalette;
    public static final int[] columnThresholds;
    public static boolean hasUnmatched;
    private static int loadStage;
    public static int keyState2;
    public static int dirtyFlag;
    public static int dirtyCount;
    public static Sprite activeTextBox;
    public static Sprite buttonSprite;
    public static Sprite[] sprites;
    public static boolean actionReady;
    public static int comboIndex2;
    public static String appPropertyValue;

    private static void initMenu(int mode, int count, int titleIndex) {
        for (int index = 0; index < 6; ++index) {
            colorPalette[index] = index;
        }

        clearEntities();
        pushState();
        dirtyFlag = -1;
        dirtyCount = -1;
        setState(14);
        pageIndex = 0;
        achievementCount = count;
        fortuneStep = mode;
        achievementTitleIndex = titleIndex;
        if (mode == 3) {
            // one page per "*" separator line in the text block
            achievementCount = 1;

            for (int line = 0; line < 127; ++line) {
                if (getString(226 + line).compareTo("*") == 0) {
                    ++achievementCount;
                }
            }
        }

    }

    private static void handleInput() {
        dirtyFlag = -1;
        if ((keyState2 & 4112) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            --pageIndex;
            if (pageIndex < 0) {
                pageIndex = achievementCount - 1;
            }
        }

        if ((keyState2 & 8256) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            ++pageIndex;
            if (pageIndex >= achievementCount) {
                pageIndex = 0;
            }
        }

        if (fortuneStep == 6 && (keyState2 & 2304) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            pageIndex += 5;
            if (pageIndex >= achievementCount) {
                pageIndex %= achievementCount;
            }
        }

        if (fortuneStep == 6 && (keyState2 & 1028) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            pageIndex -= 5;
            if (pageIndex < 0) {
                pageIndex = achievementCount + pageIndex;
            }
        }

        if (fortuneStep == 2 && actionReady) {
            comboIndex2 = 0;
            lastMode |= 1 << pageIndex;
            dirtyFlag = -1;
            dirtyCount = -1;
        }

        if (fortuneStep == 4 && actionReady) {
            unlockedMask |= 1 << pageIndex;
            comboIndex2 = 0;
            dirtyFlag = -1;
            dirtyCount = -1;
        }

        if ((keyState2 & 0x8000) != 0) {
            dirtyFlag = -1;
            dirtyCount = -1;
            popState();
        }

        if (fortuneStep == 0) {
            dirtyFlag = -1;
        }

        if (fortuneStep == 4 && activeDialog != null) {
            activeDialog.update();
        }

        if (fortuneStep == 2) {
            updateSaveSlot();
        }

    }

    private static void paintScreen(Graphics graphics) {
        int end;
        if (dirtyCount != 0) {
            hasUnmatched = false;
            if (fortuneStep == 2) {
                clearEntities();
            }

            dirtyCount = 0;
            activeDialog = null;
            drawMenuBackground();
            if (fortuneStep == 0) {
                achievementTitleIndex = keyPairs[pageIndex * 2];
            }

            if (fortuneStep == 1 || fortuneStep == 3) {
                int savedStyle = activeTextBox.textStyle;
                activeTextBox.setTextStyle(1);
                drawMenuText(screenGraphics, 59, 180, true, activeTextBox, getString(achievementTitleIndex), true, true);
                if (achievementCount > 1) {
                    activeTextBox.drawText(screenGraphics, pageIndex + 1 + " / " + achievementCount, 120, 258, 3);
                    animFrame = 258;
                }

                activeTextBox.setTextStyle(savedStyle);
            }

            drawFooter();
            drawSoftKeys(screenGraphics, 56, 63);
            switch (fortuneStep) {
                case 0: {
                    paintMenuItem(graphics);
                    break;
                }
                case 1: {
                    drawAchievementsPage();
                    break;
                }
                case 2: {
                    showSaveSlot((String) null);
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
                            pageText = pageText + " " + appPropertyValue + " ";
                        }

                        if (line != end - 1) {
                            pageText = pageText + "\n";
                        }
                    }

                    activeTextBox.lineGap = 5;
                    activeTextBox.drawLines(screenGraphics, pageText, 120, 149, 3);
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
            graphics.drawImage(backgroundImage2, 0, 0, 20);
            if (animFrame > 0) {
                if (isPaused) {
                    sprites[11].draw(graphics, 8, frameCounter2 % 4, 120, animFrame, 0, 0, 0);
                } else if (exitRequested3) {
                    sprites[11].draw(graphics, 7, frameCounter2 % 4, 120, animFrame, 0, 0, 0);
                } else {
                    sprites[11].draw(graphics, 6, frameCounter2 % 4, 120, animFrame, 0, 0, 0);
                }
            }

            if (fortuneStep == 0) {
                if (achievementTitleIndex == 190) {
                    drawButtons(graphics, false);
                } else if (achievementTitleIndex == 192) {
                    paintItemText(graphics, false);
                }
            }

            if (activeDialog != null && fortuneStep == 4) {
                activeDialog.draw(graphics);
            }
        }

        if (fortuneStep == 2) {
            drawEntities(graphics);
        }

    }

    private static void showSaveSlot(String text) {
        if ((lastMode & 1 << pageIndex) == 0) {
            String lockedText = getString(171);
            int unusedOffset = 0;
            layoutMenuBox(screenGraphics, 149, 210, activeTextBox, getString(achievementTitleIndex), activeTextBox, lockedText, 230, 3, sprites[28], 0, false, 10, pageIndex + 1, achievementCount);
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
                achievementCount = -1;
            }

            int layoutY = layoutMenuBoxCore(149, 210, activeTextBox, getState() == 14 ? getString(achievementTitleIndex) : getString(18), activeTextBox, text, wrapWidth, 3, picture, 0, false, 0, 10, true, pageIndex + 1, achievementCount, pageIndex + 1 != -1);
            int[] bounds = new int[4];
            int unusedIndex = 0;
            picture.getBounds(bounds, 0, 0, 0, 0, 0, 0);
            int pictureHeight = bounds[3] - bounds[1] >> 8;
            Animation marker;
            addEntity(marker = new Animation(0, 25, sprites[14], 2, 120, layoutY - (pictureHeight >> 1), 8960));
            markActive(marker);
            resetKeys(2);
        }
    }

    private static void paintItemScreen(Graphics graphics) {
        if (dirtyCount != 0) {
            dirtyCount = 0;
            drawMenuBackground();
            achievementTitleIndex = keyPairs[pageIndex * 2];
            paintMenuItem(graphics);
            drawFooter();
            drawSoftKeys(screenGraphics, 56, 63);
        }

        graphics.drawImage(backgroundImage2, 0, 0, 20);
        if (animFrame > 0) {
            if (isPaused) {
                sprites[11].draw(graphics, 8, frameCounter2 % 4, 120, animFrame, 0, 0, 0);
            } else if (exitRequested3) {
                sprites[11].draw(graphics, 7, frameCounter2 % 4, 120, animFrame, 0, 0, 0);
            } else {
                sprites[11].draw(graphics, 6, frameCounter2 % 4, 120, animFrame, 0, 0, 0);
            }
        }

        if (achievementTitleIndex == 190) {
            drawButtons(graphics, false);
        } else if (achievementTitleIndex == 192) {
            paintItemText(graphics, false);
        }

    }

    private static void paintMenuItem(Graphics graphics) {
        switch (achievementTitleIndex) {
            case 190:
                drawButtons(screenGraphics, true);
                return;
            case 191: {
                String description = getString(keyPairs[2 * pageIndex + 1]);
                activeTextBox.wrapText(description, 212);
                layoutMenuBox(screenGraphics, 149, 210, activeTextBox, getString(achievementTitleIndex), activeTextBox, "", 212, 3, null, -1, false, 96, pageIndex + 1, achievementCount);
                activeTextBox.wrapText(description, 212);
                activeTextBox.drawText(screenGraphics, description, Sprite.columnWidths, 120, 149, 0, -1, 3);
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
        int itemIndex = keyPairs[pageIndex * 2 + 1];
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

            cursorPhase = layoutMenuBox(screenGraphics, 149, 210, activeTextBox, getString(achievementTitleIndex), activeTextBox, itemText, 212, 3, icon, -1, true, 10, pageIndex + 1, achievementCount);
            textLineHeight = Sprite.columnWidths[0] * Sprite.glyphHeight + (Sprite.columnWidths[0] - 1) * activeTextBox.lineGap;
        } else {
            int iconY;
            if (tileType == -1) {
                iconY = (cursorPhase - 10 - textLineHeight >> 1) + 149 - (cursorPhase >> 1);
                sprites[36].draw(graphics, 0, frameCounter2 % 8, 120, iconY, 0, 0, 0);
            } else if (tileType == -2) {
                iconY = (cursorPhase - 10 - textLineHeight >> 1) + 149 - (cursorPhase >> 1);
                sprites[38].draw(graphics, 3, frameCounter3 % 16, 120, iconY, 0, 0, 0);
                sprites[39].draw(graphics, 2, frameCounter3 % 16, 104, iconY - 16, 0, 0, 0);
            } else {
                iconY = (cursorPhase - 10 - textLineHeight >> 1) + 149 - (cursorPhase >> 1);
                drawTile(graphics, tileType, 120, iconY, false);
                drawTileOverlay(graphics, tileType, 120, iconY);
            }
        }

    }

    private static void paintSkillInfo() {
        int skillIndex = keyPairs[2 * pageIndex + 1];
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
        cursorPhase = layoutMenuBox(screenGraphics, 149, 210, activeTextBox, getString(achievementTitleIndex), activeTextBox, skillText, 212, 3, icon, iconFrame, iconFrame == -1, 10, pageIndex + 1, achievementCount);
        textLineHeight = Sprite.columnWidths[0] * Sprite.glyphHeight + (Sprite.columnWidths[0] - 1) * activeTextBox.lineGap;
    }

    private static void startLevel() {
        cellCount = currentLevel * 8;
        boardOffsetX = cellCount + 8;
        if (cellTypes[boardOffsetX - 1] == 0) {
            levelIndex = boardOffsetX - 1;

            for (int cell = cellCount; cell < boardOffsetX; ++cell) {
                if (cellTypes[cell] == 0) {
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
        flipBackground = true;
        resetGame();
    }

    private static void computeScoreGrade() {
        int tier = levelNumber / 2 + 1;
        int[] scoreSteps = {0, 500 * tier, 1500 * tier, 2500 * tier};
        lastInput = 0;
        bonusFlag = 0;
        switch (levelType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
                if (backgroundId < 15) {
                    lastInput = 0;
                    return;
                }

                if (backgroundId < 35) {
                    lastInput = 1;
                    return;
                }

                if (backgroundId < 50) {
                    lastInput = 2;
                    return;
                }

                lastInput = 3;
                return;
            case 4:
                if (actionCount <= columnThresholds[levelNumber] + 2) {
                    lastInput = 3;
                    return;
                }

                if (actionCount <= columnThresholds[levelNumber] + 4) {
                    lastInput = 2;
                    return;
                }

                if (actionCount <= columnThresholds[levelNumber] + 6) {
                    lastInput = 1;
                }
                break;
            default:
                break;
        }
    }

    private static boolean revealCell() {
        boolean finished = false;
        animStep = -1;
        dragTileY = -1;
        bonusStep = -1;
        milestoneBonus = -1;
        milestoneBonus = -1;
        if (loadStage == 0) {
            if (lastInput > cellMetadata[levelIndex]) {
                cellMetadata[levelIndex] = lastInput;
            }

            if (isAnimating && cellTypes[levelIndex] == 0) {
                cellTypes[levelIndex] = 1;
                int clearedCount = 0;

                for (int cell = cellCount; cell < boardOffsetX; ++cell) {
                    if (cell <= cellsRevealed && cellTypes[cell] == 1) {
                        ++clearedCount;
                    }
                }

                if (clearedCount % 4 == 0 && levelIndex != 63) {
                    cellsRevealed += 4;
                    dragTileY = cellsRevealed / 4 - 1;
                    if (inventory[dragTileY] == 0) {
                        inventory[dragTileY] = 1;
                    }

                    switch (dragTileY) {
                        case 1:
                            bonusStep = 14;
                            achievementMask |= 2;
                            break;
                        case 3:
                            bonusStep = 8;
                            achievementMask |= 4;
                            break;
                        case 5:
                            bonusStep = 9;
                            achievementMask |= 8;
                            break;
                        case 7:
                            bonusStep = 10;
                            achievementMask |= 16;
                            break;
                        case 9:
                            bonusStep = 11;
                            achievementMask |= 32;
                            break;
                        case 11:
                            bonusStep = 12;
                            achievementMask |= 64;
                            break;
                        case 13:
                            bonusStep = 13;
                            achievementMask |= 128;
                            break;
                        default:
                            break;
                    }
                }

                if (clearedCount == 8) {
                    finished = true;
                    if (currentLevel < 7) {
                        animStep = (cellsRevealed - 1) / 8;
                        hasLeftBonus = true;
                    } else {
                        milestoneBonus = 7;
                        dirtyMap = true;
                    }

                    switch (dragTileY) {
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
            } else if (isAnimating && cellTypes[levelIndex] == 1 && levelIndex == boardOffsetX - 1) {
                finished = true;
                if (levelIndex != 63) {
                    currentLevel = colorIndex + 1;
                    if (currentLevel >= 8) {
                        currentLevel = 7;
                    }
                }
            }
        }

        if (cellsRevealed > 64) {
            cellsRevealed = 64;
        }

        if (milestoneBonus != -1) {
            lastMode |= 1 << milestoneBonus;
        }

        return finished;
    }

    private static void updateCellResult() {
        if (dragTileY == -1 && bonusStep == -1 && milestoneBonus == -1 && animStep == -1 && !dirtyMap) {
            endLevel(hasPendingSave);
        } else {
            dirtyFlag = -1;
            dirtyCount = -1;
            if (!dirtyMap) {
                if (colorIndex < 7) {
                    setState(18);
                } else {
                    endLevel(false);
                }
            } else {
                enterScene(4);
            }
        }

    }

    private static void paintLevelTitle() {
        drawMenuBackground();
        sprites[6].draw(screenGraphics, 3, 120, 149, 0, 0, 0);
        sprites[7].draw(screenGraphics, 3, 120, 149, 0, 0, 0);
        drawFooter();
        if (isLevelUnlocked(currentLevel)) {
            drawSoftKeys(screenGraphics, 56, 57);
        } else {
            drawSoftKeys(screenGraphics, 56, 63);
        }

        buttonSprite.setTextStyle(1);
        buttonSprite.drawText(screenGraphics, getString(3), 120, 33, 17);
        buttonSprite.setTextStyle(0);
    }

    private static void paintLevelName(Graphics graphics) {
        String title = getString(150 + 2 * currentLevel);
        activeTextBox.measure(title);
        activeTextBox.drawText(graphics, title, 120, 57, 17);
        String subtitle = getString(150 + 2 * currentLevel + 1);
        int savedStyle = activeTextBox.textStyle;
        activeTextBox.setTextStyle(1);
        if (!isLevelUnlocked(currentLevel)) {
            subtitle = getString(218);
            activeTextBox.setTextStyle(3);
        }

        activeTextBox.drawText(graphics, subtitle, 120, 261, 17);
        activeTextBox.setTextStyle(savedStyle);
    }

    private static void paintWorldMap(Graphics graphics) {
        if (dirtyCount == -1) {
            paintLevelTitle();
            dirtyCount = 32;
        }

        if (dirtyCount == 32) {
            dirtyCount = 0;
            bgmPlayer.draw(screenGraphics, mapOffsetX, 119, 153, 0, 0, 0);
            drawFooter();
            if (isLevelUnlocked(currentLevel)) {
                drawSoftKeys(screenGraphics, 56, 57);
            } else {
                drawSoftKeys(screenGraphics, 56, 63);
            }
        }

        graphics.drawImage(backgroundImage2, 0, 0, 20);
        cityIcons.draw(graphics, 0, crossX, 149, 0, 0, 0);
        cityIcons.draw(graphics, 1, 120, crossY, 0, 0, 0);
        cityIcons.draw(graphics, 2, crossX, crossY, 0, 0, 0);
        if (crossX == blockHeights[currentLevel] && crossY == colorPalette2[currentLevel]) {
            System.out.println("anur in paint story map  _mapCrossedLinesX =" + crossX + "  _mapCrossedLinesY" + crossY);
            cityIcons.draw(graphics, 0, frameCounter2 % 4, crossX, crossY, 0, 0, 0);
            if (isLevelUnlocked(colorIndex)) {
                cityIcons.draw(graphics, 5 + colorIndex, crossX, crossY, 0, 0, 0);
            } else {
                cityIcons.draw(graphics, 13, crossX, crossY, 0, 0, 0);
            }
        }

        playerSprite2.draw(graphics, 0, 120 + bounce, 190, 0, 0, 0);
        if (exitRequested3) {
            playerSprite2.draw(graphics, 3, frameCounter2 % 5, 120 + bounce, 190, 0, 0, 0);
            playerSprite2.draw(graphics, 4, frameCounter2 % 5, 120 + bounce, 190, 0, 0, 0);
        } else if (isPaused) {
            playerSprite2.draw(graphics, 2, frameCounter2 % 5, 120 + bounce, 190, 0, 0, 0);
            playerSprite2.draw(graphics, 5, frameCounter2 % 5, 120 + bounce, 190, 0, 0, 0);
        } else {
            playerSprite2.draw(graphics, 1, frameCounter2 % 8, 120 + bounce, 190, 0, 0, 0);
        }

        if (crossX == blockHeights[currentLevel] && crossY == colorPalette2[currentLevel] && bounce == 0) {
            paintLevelName(graphics);
        }

        drawEntities(graphics);
    }

    private static void updateLevelState() {
        switch (frameCounter3) {
            case 0:
                unloadLevelImages();
                openLibrary("/world", false);
                break;
            case 1:
                saveRecords(true);
                if (bgmPlayer == null) {
                    bgmPlayer = new Sprite();
                    bgmPlayer.load(getLibData(0, false), 0);
                }
                break;
            case 3:
                if (playerSprite2 == null) {
                    playerSprite2 = new Sprite();
                    playerSprite2.load(getLibData(4, false), 0);
                    playerSprite2.setFrameBounds(0, 0, -1, -1);
                    playerSprite2.build();
                }
                break;
            case 4:
                if (cityIcons == null) {
                    cityIcons = new Sprite();
                    cityIcons.load(getLibData(6, false), 0);
                    cityIcons.setFrameBounds(0, 0, -1, -1);
                    cityIcons.build();
                }

                closeLibrary();
                bgmPlayer.setFrameBounds(0, 0, -1, -1);
                bgmPlayer.build();
                break;
            case 5:
                if (exitPending) {
                    popState();
                    selectDefaultScreen();
                    needsLoad = true;
                    exitPending = false;
                } else {
                    layoutCompact();
                }

                dirtyCount = -1;
                dirtyFlag = -1;
                break;
            default:
                break;
        }

        ++frameCounter;
    }
}
