import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean isRunning = true;
    public static long lastFrameTime = 0L;
    public static int[] enteringNumber = new int[20];
    public static String statusText;
    public static boolean isLoading = false;
    public static int lastScreen = -1;
    public static boolean isFromMainMenu = false;
    public static boolean isComingFromSubMenu = false;
    public static Image backgroundImage;
    public static boolean pauseRequested = false;
    public static boolean resumePending = false;
    public static boolean repaintPending = false;
    public static boolean menuVisible = false;
    public static boolean helpVisible = false;
    public static boolean busyIndicatorOn = false;
    public static int busyIndicatorFrame = 0;
    public static int hintTimer = 0;
    public static boolean splashShown = false;
    public static boolean keyLocked = false;
    public static boolean exitConfirmed = false;
    public static boolean isPaused = false;
    public static boolean screenInvalid = false;
    public static final int[] levelThresholds = {15, 31, 48, 64, 80};
    public static final int[] blockHeights = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final int[] colorPalette2 = {233, 144, 118, 235, 152, 120, 177, 110};
    public static final boolean[] unlockedLevels;
    public static final boolean[] flagTable;
    public static final int[] routeTable;
    public static final int[] routeStops;
    public static int menuDelay;
    public static boolean gameStarted;
    public static boolean gameLoaded;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static boolean isIntroDone;
    public static boolean isOutroDone;
    public static int dialogState;
    public static int gameState;
    public static boolean layoutReady;
    public static boolean textReady;
    public static int[] levelOrder;
    public static int[] inGameMenuId;
    public static boolean menuActive;
    public static boolean confirmActive;
    public static boolean optionsActive;
    public static int menuCursor;
    public static int menuTop;
    public static int menuItemCount;
    public static int menuWidth;
    public static int menuHeight;
    private static boolean assetsLoaded;
    public static int textScroll;
    public static int textLineCount;
    public static int textPage;
    public static int dialogScroll;
    public static int dialogLineCount;
    public static Sprite bgmPlayer;
    public static Sprite sfxPlayer;
    public static Sprite achievementEntry;
    public static Sprite playerSprite2;
    public static Sprite cityIcons;
    public static int selectedOption;
    public static boolean leavingMap;
    public static boolean resumeMap;
    public static int levelScore;
    public static int levelTime;
    public static int levelMoves;
    public static int bonusPoints;
    public static int totalScore;
    public static byte[] inventory;
    public static int unlockedLevelCount;
    public static int currentLevelIndex;
    public static boolean restartLocked;
    public static int currentCity;
    public static int cursorCity;
    public static int firstLevelOfCity;
    public static int lastLevelOfCity;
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
    public static byte lastInput;
    public static int completedCity;
    public static int unlockedItem;
    public static int moveX;
    public static int moveY;
    public static int moveTargetX;
    public static int moveTargetY;
    public static int moveStepX;
    public static int moveStepY;
    public static boolean showingResults;
    public static boolean progressDirty;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardLeft;
    public static int boardTop;
    public static int[] cellTiles;
    public static int[] boardCells;
    public static int cellSize;
    public static int[] cellHighlights;
    public static int[] cellBaseX;
    public static int[] cellBaseY;
    public static int[] cellX;
    public static int[] cellY;
    public static int selectedColumn;
    public static int selectedRow;
    public static int[] goalTimers;
    public static int[] frameBounds;
    public static int tileWidth;
    public static int tileHeight;
    public static int playState;
    public static int previousPlayState;
    public static int stateTimer;
    public static int gameMode;
    public static int comboCount;
    public static boolean levelCleared;
    public static boolean levelFailed;
    public static int inputCooldown;
    public static int tickCounter;
    public static int fastTickCounter;
    public static int fastTickInterval;
    public static int timeLeft;
    public static boolean hurryMode;
    public static int playFrames;
    public static int keyRepeatDelay;
    public static int repeatKey;
    public static int cursorBlink;
    public static int hurryStartTime;
    public static int[] bestTimes;
    public static int elapsedSeconds;
    public static boolean mapIntroShown;
    public static int animationLock;
    public static boolean skipMap;
    public static Sprite[] panelSprites;
    private static int unlockStep;
    public static int heldKeys;
    public static int pressedKeys;
    public static int[] keyHistory;
    public static int keyQueueHead;
    public static int keyQueueCount;
    public static int overlayDirty;
    public static int backgroundDirty;
    public static Sprite activeTextBox;
    public static Sprite[] sprites;
    public static boolean unlockAllCheat;
    public static int cheatStep;

    private static void removeParts() {
        if (bgmPlayer != null) {
            bgmPlayer.release();
            bgmPlayer.releaseFrames();
            bgmPlayer = null;
        }
        if (sfxPlayer != null) {
            sfxPlayer.release();
            sfxPlayer = null;
        }
        if (achievementEntry != null) {
            achievementEntry.release();
            achievementEntry = null;
        }
        if (playerSprite2 != null) {
            playerSprite2.release();
            playerSprite2 = null;
        }
        if (cityIcons != null) {
            cityIcons.release();
            cityIcons = null;
        }
        System.gc();
    }

    private static void leaveLevel() {
        releaseLevel();
    }

    private static void releasePanel() {
        if (panelSprites != null && panelSprites[1] != null) {
            panelSprites[1].release();
            panelSprites[1] = null;
        }
        releaseMenuSprites();
    }

    private static void drawCityBanner(Graphics graphics, int mode) {
        if (backgroundDirty == -1) {
            System.out.println("ASDFASDFASDFASDFASDFADSASDF");
            restoreScreen();
            backgroundDirty = 0;
            // framed banner strip across the middle of the screen
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 119, 240, 60);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 120, 240, 58);
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 121, 240, 56);
            screenGraphics.setColor(34);
            screenGraphics.fillRect(0, 122, 240, 54);
            graphics.drawImage(backgroundImage2, 0, 0, 20);
        }
        if (dialogState >= 0) {
            drawDialog(graphics, 149, dialogScroll, mode);
        }
    }

    private static void enterWorldMap() {
        if (skipMap) {
            skipToScreen(2);
            return;
        }
        if (unlockedLevelCount <= 0) {
            unlockedLevelCount = 4;
            inventory[0] = 1;
        }
        // eight levels per city
        cursorCity = (unlockedLevelCount - 1) / 8;
        currentCity = cursorCity;
        currentRegion = routeStops[currentCity];
        loadRegionImages();
        mapTransitioning = false;
        transitionFrame = 0;
        mapMoveKey = 0;
        cursorX = blockHeights[currentCity];
        cursorY = colorPalette2[currentCity];
        cursorStepX = 0;
        cursorStepY = 0;
        mapScroll = 0;
        mapScrollStep = 0;
        showArrivalEffect = false;
        arrivalPending = false;
        clearEffects();
        sprites[14].setStyle(1);
        mapIntroShown = false;
        setState(15);
    }

    private static void updateWorldMap() {
        int oldX = cursorX;
        int oldY = cursorY;
        // the cursor first travels horizontally, then vertically towards the selected city
        if (cursorX != blockHeights[cursorCity] && !mapTransitioning) {
            if (cursorStepX > 0) {
                if (cursorX < blockHeights[cursorCity]) {
                    if (cursorX + cursorStepX < blockHeights[cursorCity]) {
                        cursorX += cursorStepX;
                    } else {
                        cursorX = blockHeights[cursorCity];
                    }
                }
            } else if (cursorX > blockHeights[cursorCity]) {
                if (cursorX + cursorStepX > blockHeights[cursorCity]) {
                    cursorX += cursorStepX;
                } else {
                    cursorX = blockHeights[cursorCity];
                }
            }
        } else if (cursorX == blockHeights[cursorCity] && cursorY != colorPalette2[cursorCity] && !mapTransitioning) {
            if (cursorStepY > 0) {
                if (cursorY < colorPalette2[cursorCity]) {
                    if (cursorY + cursorStepY < colorPalette2[cursorCity]) {
                        cursorY += cursorStepY;
                    } else {
                        cursorY = colorPalette2[cursorCity];
                    }
                }
            } else if (cursorY > colorPalette2[cursorCity]) {
                if (cursorY + cursorStepY > colorPalette2[cursorCity]) {
                    cursorY += cursorStepY;
                } else {
                    cursorY = colorPalette2[cursorCity];
                }
            }
            if (cursorY == colorPalette2[cursorCity]) {
                mapScroll = -mapScroll;
                if (arrivalPending && showArrivalEffect) {
                    showArrivalEffect = false;
                    Effect effect;
                    addEffect(effect = new Effect(0, 25, sprites[14], 2, 120, 116, 8960));
                    startEffect(effect);
                }
                arrivalPending = false;
            }
        }
        if (oldX != cursorX || oldY != cursorY) {
            clearRegion(oldX - 20, oldY - 20, 40, 40, 104);
            markRegion(cursorX - 20, cursorY - 20, 40, 40, 104);
        }
        if (mapTransitioning) {
            if (mapScrollStep < 0 && mapScroll > -240) {
                mapScroll += mapScrollStep;
            }
            if (mapScrollStep > 0 && mapScroll < 240) {
                mapScroll += mapScrollStep;
            }
        } else if (mapScroll != 0 && cursorX == blockHeights[cursorCity] && cursorY == colorPalette2[cursorCity]) {
            mapScroll += mapScrollStep;
        }
        if ((pressedKeys & 0x8000) != 0) {
            clearKeys();
            setState(24);
            selectedOption = 0;
            dialogScroll = 0;
            leavingMap = true;
            resumeMap = false;
            backgroundDirty = -1;
        }
        if (!mapTransitioning) {
            mapMoveKey = 0;
            if ((pressedKeys & 0x1010) != 0 && cursorX == blockHeights[cursorCity] && cursorY == colorPalette2[cursorCity]) {
                mapMoveKey = 4112;
            }
            if ((pressedKeys & 0x2040) != 0 && cursorX == blockHeights[cursorCity] && cursorY == colorPalette2[cursorCity]) {
                mapMoveKey = 8256;
            }
            if ((pressedKeys & 0x404) != 0 && cursorX == blockHeights[cursorCity] && cursorY == colorPalette2[cursorCity]) {
                mapMoveKey = 8256;
            }
            if ((pressedKeys & 0x900) != 0 && cursorX == blockHeights[cursorCity] && cursorY == colorPalette2[cursorCity]) {
                mapMoveKey = 4112;
            }
            if (mapMoveKey == 4112) {
                overlayDirty = -1;
                cursorCity--;
                if (cursorCity < 0) {
                    cursorCity = 7;
                }
                playSound(29);
            }
            if (mapMoveKey == 8256) {
                overlayDirty = -1;
                cursorCity++;
                if (cursorCity >= 8) {
                    cursorCity = 0;
                }
                playSound(29);
            }
            if ((pressedKeys & 0x4020) != 0 && isCityUnlocked(cursorCity) && cursorX == blockHeights[cursorCity]
                    && cursorY == colorPalette2[cursorCity]) {
                stopSound();
                currentCity = cursorCity;
                resetLevelSelect(0);
                setState(21);
                clearEffects();
                sprites[14].setStyle(0);
            }
            if (currentCity != cursorCity && routeStops[currentCity] != routeStops[cursorCity]) {
                mapTransitioning = true;
                transitionFromRegion = routeStops[currentCity];
                transitionToRegion = routeStops[cursorCity];
                advanceRegionTransition();
                cursorStepX = blockHeights[cursorCity] - cursorX >> 1;
                cursorStepY = colorPalette2[cursorCity] - cursorY >> 1;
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
        if (unlockAllCheat) {
            for (int i1 = 0; i1 < 6; i1++) {
                bestTimes[i1] = 4990;
            }
            cheatStep = 0;
            overlayDirty = -1;
            backgroundDirty = -1;
            int lastCity = 0;
            for (int city = 0; city < 8; city++) {
                if (isCityUnlocked(city)) {
                    lastCity = city;
                }
            }
            if (++lastCity < 8) {
                for (int level = 0; level < lastCity * 8; level++) {
                    unlockStep = 0;
                    currentLevelIndex = level;
                    levelCleared = true;
                    firstLevelOfCity = level - level % 8;
                    lastLevelOfCity = firstLevelOfCity + 8;
                    lastInput = 0;
                    completeLevel();
                }
            }
            progressDirty = false;
            saveProgress(true);
        }
        updateEffects();
    }

    private static void advanceRegionTransition() {
        overlayDirty = -1;
        backgroundDirty = 32;
        if (leavingMap) {
            backgroundDirty = -1;
        }
        int switchRegion = 0;
        if (currentRegion == transitionFromRegion) {
            if (transitionFrame == routeTable.length - 1) {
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

    private static void updateMapMove() {
        overlayDirty = -1;
        if (moveX == moveTargetX && moveY == moveTargetY) {
            currentCity = cursorCity;
            resetLevelSelect(0);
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

    private static boolean isCityUnlocked(int city) {
        if (city * 8 < unlockedLevelCount) {
            return true;
        }
        return false;
    }

    private static void closeReward(boolean showResults) {
        if (completedCity != -1) {
            cursorCity = completedCity;
        }
        if (showResults) {
            setState(23);
            dialogScroll = 0;
            backgroundDirty = -1;
            showingResults = true;
        } else {
            continueAfterReward();
        }
        clearKeys();
    }

    private static void updateReward() {
        overlayDirty = -1;
        if (dialogState == 0) {
            playSound(-2);
        }
        if (pressedKeys != 0) {
            clearKeys();
            clearEffects();
            closeReward(completedCity != -1);
        }
        updateEffects();
    }

    private static void paintReward(Graphics graphics) {
        if (backgroundDirty != 0) {
            clearEffects();
            backgroundDirty = 0;
            activeTextBox.spacing = 5;
            restoreScreen();
            String body = null;
            String title = getText(20);
            int frame = 0;
            if (completedCity != -1) {
                releaseBoardSprites();
                body = new StringBuffer().append("\u0001\u0002").append(getText(170)).append('\u0001').append('\u00ff')
                        .append(getText(150 + 2 * completedCity)).toString();
                loadCityIcons();
                cityIcons.getFrameBounds(frameBounds, 5 + completedCity, 0, 0, 0, 0, 0);
            } else if (unlockedItem != -1) {
                body = new StringBuffer().append("\u0001\u0002").append(getText(168)).append('\u0001').append('\u00ff')
                        .append(getText(unlockedItem)).toString();
                switch (unlockedItem) {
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
                sprites[29].getFrameBounds(frameBounds, frame, 0, 0, 0, 0, 0);
            }
            int textBottom = drawTextBox(149, 210, activeTextBox, title, activeTextBox, body, 216, 3,
                    completedCity != -1 ? cityIcons : sprites[29], completedCity != -1 ? 14 + completedCity : frame,
                    false, 0, 10, true, -1, -1, false);
            int[] bounds = new int[4];
            if (completedCity == -1) {
                sprites[29].getFrameBounds(bounds, frame, 0, 0, 0, 0, 0);
            }
            int offset = 0;
            int frameHeight = bounds[3] - bounds[1] >> 8;
            Effect effect;
            addEffect(effect = new Effect(0, 25, sprites[14], 2, 120, textBottom - (frameHeight >> 1), 8960));
            startEffect(effect);
        }
        if (overlayDirty != 0) {
            overlayDirty = 0;
            graphics.drawImage(backgroundImage2, 0, 0, 20);
            int oldStyle = activeTextBox.style;
            activeTextBox.setStyle(1);
            drawSoftKey(graphics, activeTextBox, getText(71), 1);
            activeTextBox.setStyle(oldStyle);
        }
        paintEffects(graphics);
    }

    private static void loadCityIcons() {
        System.out.println("Load City ICO #$(*#&$(N");
        openArchive("/world", false);
        if (cityIcons == null) {
            cityIcons = new Sprite();
            cityIcons.load(readResource(6, false), 0);
            cityIcons.setRegion(0, 0, -1, -1);
            cityIcons.prepare();
        }
        closeArchive();
    }

    private static void setPlayState(int state) {
        playState = state;
    }

    private static void updateGoalTimers() {
        if (gameMode == 0) {
            levelCleared = true;
            for (int i1 = 0; i1 < 5; i1++) {
                if (goalTimers[i1] > 1) {
                    goalTimers[i1]--;
                }
                if (goalTimers[i1] == 0) {
                    levelCleared = false;
                }
            }
        }
    }

    private static boolean canOpenMenu() {
        if (gameState != 6) {
            return false;
        }
        if (isHintShowing()) {
            return false;
        }
        if (playState != 8 && playState != 36 && (playState != 35 || !levelCleared) && playState != 17
                && playState != 21) {
            if (playState != 6 && !levelCleared && !levelFailed) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean openInGameMenu() {
        if (!canOpenMenu()) {
            if (isHintShowing()) {
                for (int i1 = 0; i1 < 49; i1++) {
                    cellHighlights[i1] = -1;
                }
            }
            return false;
        }
        clearKeys();
        // 0x20000 marks a menu entry as disabled
        for (int i1 = 1; i1 <= inGameMenuId.length - 3; i1++) {
            int itemId;
            if ((itemId = inGameMenuId[i1] & ~0x30000) == 31) {
                if (!flagTable[gameMode]) {
                    inGameMenuId[i1] |= 0x20000;
                } else {
                    inGameMenuId[i1] &= ~0x20000;
                }
            }
            if (itemId == 32) {
                if (restartLocked) {
                    inGameMenuId[i1] |= 0x20000;
                } else {
                    inGameMenuId[i1] &= ~0x20000;
                }
            }
        }
        System.out.println("StopSound");
        clearKeys();
        stopSound();
        openMenu(inGameMenuId, 1);
        setState(7);
        paintGame(screenGraphics);
        paintEffects(screenGraphics);
        flushRegion(screenGraphics, 0, 0, 240, 298);
        return true;
    }

    private static void updateGame() {
        if (inputCooldown > 0) {
            inputCooldown--;
        }
        updateEffects();
        updateGoalTimers();
        if (menuDelay >= 0) {
            menuDelay--;
        }
        if ((heldKeys & 0x10000) == 0 && menuDelay != 0 || !openInGameMenu()) {
            if (playState != 6 && !levelCleared && !levelFailed) {
                if (busyIndicatorOn) {
                    busyIndicatorFrame++;
                    if (busyIndicatorFrame >= 2) {
                        busyIndicatorFrame = 0;
                    }
                    sprites[11].drawFrame(screenGraphics, 8 + busyIndicatorFrame, 120, 141, 0, 0, 0);
                } else if (busyIndicatorFrame != 0) {
                    sprites[11].drawFrame(screenGraphics, 8, 120, 141, 0, 0, 0);
                    busyIndicatorFrame = 0;
                }
            }
            if (playState != 2 && playState != 4 || animationLock <= 0) {
                switch (playState) {
                    case 0:
                        updateIdle();
                        if (hintTimer != 0 && gameMode == 4) {
                            drawHint(screenGraphics);
                        }
                        break;
                    case 1:
                        updateSelecting();
                        if (hintTimer != 0 && gameMode == 4) {
                            drawHint(screenGraphics);
                        }
                        break;
                    case 2:
                        updateSwapping();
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
                        updatePaused();
                        return;
                    case 7:
                        updateTimeUp();
                        return;
                    case 8:
                        updateLevelEnd();
                        break;
                    case 10:
                        updateBonus();
                        break;
                    case 12:
                        updateExplosion();
                        break;
                    case 13:
                        updateCombo();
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
                        updateTutorial();
                        return;
                    case 21:
                        updateGameOver();
                        return;
                    case 35:
                        updateSpecial();
                        break;
                    case 36:
                        updateLevelEnd();
                        break;
                    case 45:
                        updateHintMove();
                        break;
                    case 46:
                        updateHintShow();
                        break;
                    default:
                        break;
                }
                switch (playState) {
                    case 0:
                    case 1:
                    case 35:
                        if (timeLeft == 0 && !levelCleared
                                && (gameMode == 0 || gameMode == 2 || gameMode == 1 || gameMode == 3 || gameMode == 5
                                        || gameMode == 6 || gameMode == 8)) {
                            setPlayState(7);
                            if (gameMode == 4) {
                                drawHint(screenGraphics);
                            }
                            stateTimer = 0;
                            inputCooldown = 0;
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
                                if (!hurryMode) {
                                    timeLeft--;
                                    if (timeLeft < 0) {
                                        timeLeft = 0;
                                    }
                                }
                            }
                            if (hurryMode) {
                                fastTickCounter++;
                                if (fastTickCounter >= fastTickInterval) {
                                    fastTickCounter = 0;
                                    fastTickInterval = 12 - (elapsedSeconds - hurryStartTime) / 60;
                                    if (fastTickInterval < 1) {
                                        fastTickInterval = 1;
                                    }
                                    timeLeft--;
                                    if (timeLeft < 0) {
                                        timeLeft = 0;
                                    }
                                }
                            }
                            playFrames++;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            waitForAnimation();
            return;
        }
    }

    private static void moveCursor(int keys) {
        // wraps around the 7-column board and skips cells of kind 26
        if ((keys & 0x1010) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                selectedColumn--;
                if (selectedColumn < 0) {
                    setCursor(boardWidth - 1, selectedRow);
                }
                cell = selectedColumn + selectedRow * 7;
            } while (boardCells[cell] == 26);
            return;
        }
        if ((keys & 0x2040) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                selectedColumn++;
                if (selectedColumn >= boardWidth) {
                    setCursor(0, selectedRow);
                }
                cell = selectedColumn + selectedRow * 7;
            } while (boardCells[cell] == 26);
            return;
        }
        if ((keys & 0x404) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                selectedRow--;
                if (selectedRow < 0) {
                    setCursor(selectedColumn, boardHeight - 1);
                }
                cell = selectedColumn + selectedRow * 7;
            } while (boardCells[cell] == 26);
            return;
        }
        if ((keys & 0x900) != 0) {
            cursorBlink = 2;
            int cell;
            do {
                selectedRow++;
                if (selectedRow >= boardHeight) {
                    setCursor(selectedColumn, 0);
                }
                cell = selectedColumn + selectedRow * 7;
            } while (boardCells[cell] == 26);
        }
    }

    private static boolean processKeyQueue() {
        // keyHistory is a ring buffer of 32 entries
        for (int i1 = 0; i1 < keyQueueCount; i1++) {
            keyRepeatDelay = 12;
            repeatKey = keyHistory[keyQueueHead - keyQueueCount + i1 + 32 & 0x1f];
            moveCursor(repeatKey);
        }
        if (repeatKey != 0) {
            if ((heldKeys & repeatKey) == 0) {
                repeatKey = 0;
            } else {
                keyRepeatDelay--;
                if (keyRepeatDelay == 0) {
                    keyRepeatDelay = 2;
                    moveCursor(repeatKey);
                }
            }
        }
        keyQueueHead = 0;
        keyQueueCount = 0;
        return false;
    }

    private static void updateLevelExit() {
        stateTimer++;
        if (stateTimer == 10) {
            endLevel();
            setState(4);
            openLevelMenu(levelOrder);
        }
    }

    private static void updateResume() {
        stateTimer++;
        if (stateTimer == 10) {
            playState = previousPlayState;
            resumeGame();
        }
    }

    private static void updateShuffle() {
        stateTimer++;
        if (stateTimer == 1) {
            // tiles fly in from a random screen edge
            for (int i1 = 0; i1 < 49; i1++) {
                switch (random(4)) {
                    case 0:
                        cellX[i1] = -tileWidth - 32;
                        cellY[i1] += 32 - random(64);
                        break;
                    case 1:
                        cellX[i1] = 272;
                        cellY[i1] += 32 - random(64);
                        break;
                    case 2:
                        cellY[i1] = -tileHeight - 32;
                        cellX[i1] += 32 - random(64);
                        break;
                    case 3:
                        cellY[i1] = 330;
                        cellX[i1] += 32 - random(64);
                        break;
                    default:
                        break;
                }
            }
        }
        if (stateTimer == 10) {
            int[] savedX = new int[49];
            int[] savedY = new int[49];
            for (int i1 = 0; i1 < 49; i1++) {
                savedX[i1] = cellBaseX[i1];
                savedY[i1] = cellBaseY[i1];
            }
            int[] savedTiles = new int[49];
            System.arraycopy(cellTiles, 0, savedTiles, 0, 49);
            int valid;
            // reshuffle until no special tile forms a match
            do {
                valid = 1;
                shuffleBoard();
                playState = 17;
                stateTimer = 10;
                int row = 0;
                int rowStart = 0;
                while (row < boardHeight) {
                    int column = 0;
                    int cell = rowStart;
                    while (column < boardWidth) {
                        if (savedTiles[cell] >= 6) {
                            cellTiles[cell] = savedTiles[cell];
                            if (hasMatchAt(column, row)) {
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
            layoutBoard();
            for (int i2 = 0; i2 < 49; i2++) {
                cellBaseX[i2] = savedX[i2];
                cellBaseY[i2] = savedY[i2];
            }
        }
        if (stateTimer == 20) {
            comboCount = 0;
            stateTimer = 0;
            playState = 0;
        }
        redrawBoard(2);
    }
}
