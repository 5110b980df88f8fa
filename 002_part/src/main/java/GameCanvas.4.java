import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * The fields are static, so every instance shares one game state.
     */
    public static Vector eventQueue = new Vector<>(10);
    public static int[] valueBuffer = new int[20];
    public static boolean initFlag = false;
    public static boolean resumeFlag = false;
    public static boolean exitFlag = false;
    public static boolean busyFlag = false;
    /**
     * 120 is the horizontal center of the 240 px wide layout used throughout this class.
     */
    public static int boardOriginX = 120 - panelWidth / 2;
    public static int boardOriginY = -8;
    public static Image overlayImage;
    public static boolean holdFlag = false;
    public static boolean lockFlag = false;
    public static boolean markFlag = false;
    public static boolean waitFlag = false;
    public static boolean queueFlag = false;
    public static int overlayOffsetX;
    public static boolean optionFlag;
    public static boolean enabledFlag = true;
    public static boolean requestFlag = false;
    public static boolean visibleFlag = true;
    public static boolean shownFlag = false;
    public static boolean menuAnimating = false;
    public static boolean updateFlag = false;
    public static int pressedSoftKey = 0;
    public static boolean firstBarKeyPressed = false;
    public static boolean secondBarKeyPressed = false;
    public static boolean thirdBarKeyPressed = false;
    public static boolean fourthBarKeyPressed = false;
    public static boolean fifthBarKeyPressed = false;
    public static boolean sixthBarKeyPressed = false;
    public static boolean seventhBarKeyPressed = false;
    public static boolean firstBarKeyHighlighted = false;
    public static boolean secondBarKeyHighlighted = false;
    public static boolean thirdBarKeyHighlighted = false;
    public static boolean fourthBarKeyHighlighted = false;
    public static boolean fifthBarKeyHighlighted = false;
    public static boolean sixthBarKeyHighlighted = false;
    public static boolean seventhBarKeyHighlighted = false;
    public static final int[] colorPalette2 = {233, 144, 118, 235, 152, 120, 177, 110};
    public static final boolean[] unlockedLevels;
    public static int pendingSceneId;
    public static boolean readyFlag;
    public static boolean repaintPending;
    public static int highlightTextId;
    public static Graphics screenGraphics;
    public static boolean landscapeNotified;
    public static boolean skipNextUpdate;
    public static Graphics paintGraphics;
    public static int paintCounter;
    public static int frameCounter;
    public static int gameState;
    public static boolean compactLayout;
    public static boolean refreshFlag;
    public static int[] levelOrder;
    public static int[] menuSetOptions;
    public static int[] difficultyMenuItems;
    public static int[] extraMenuId;
    public static int[] menuSetHelp;
    public static int[] creditsMenu;
    public static int[] challengeMenuId;
    public static int[] infoMenu;
    public static int[] menuSetTools;
    public static int[] gameOverMenu;
    public static int[] activeBuffer;
    public static int menuCursor;
    public static byte[] lineOffsets;
    public static byte totalLineOffset;
    public static int maxLineWidth;
    public static int menuBaseIndex;
    public static int maxVisibleItems;
    public static int visibleItemCount;
    public static int autoScrollSteps;
    public static int actionDelay;
    public static int labelCenterX;
    public static int baseY;
    public static int menuHeight;
    public static int[] stateStackIds;
    public static int[][] menuStack;
    public static int[] savedCursors;
    public static int menuDepth;
    public static boolean stackHasGame;
    public static int lastLeftSoftKey;
    public static int lastRightSoftKey;
    public static boolean stateChanging;
    public static int upperButtonFrame;
    public static int upperButtonWidth;
    public static int lowerButtonFrame;
    public static int lowerButtonWidth;
    public static boolean stateReady;
    public static int selectedLineY;
    public static int menuFooterA;
    public static int bottomSoftKey;
    public static int digitSetIndex;
    public static int textWidth;
    public static int pieceTimer;
    public static int hintCount2;
    public static boolean gameOverFlag;
    public static boolean isReadyToStart;
    public static int storedIndex;
    public static int pageIndex;
    public static int fortuneStep;
    public static int stepCount;
    public static int levelIndex;
    public static boolean flipBackground;
    public static int phaseIndex;
    public static int modeIndex;
    public static int loadIndex;
    public static int resultIndex;
    public static int[] levelData;
    public static int sceneIndex;
    public static int cityType;
    public static int achievementMask;
    public static int levelType;
    public static int coinsLeft;
    public static int scrambleTypeA;
    public static int maxMoves;
    public static boolean isAnimating;
    public static boolean isBonusRound;
    public static int achievementProgress6;
    public static int bestLevelScore;
    public static boolean transitionActive;
    public static boolean hasExtraBit;
    public static Sprite[] backgroundLayers;
    public static int dirtyCount;
    public static Sprite activeTextBox;
    public static Sprite[] sprites;
    public static Sprite hudSprites;

    private static synchronized void updateState() {
        // Set by paint while the screen is wider than tall. It consumes exactly one tick without
        // advancing paintCounter or frameCounter.
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        paintCounter++;
        // While a transition is active, only its entities advance (plus the end step in state 6),
        // and frameCounter stays still. States 4 and 7 never show the transition.
        if (isScreenOpen() && getState() != 4 && getState() != 7) {
            updateTransition();
            if (transitionActive) {
                updateEntities();
                if (getState() == 6) {
                    updateTransitionEnd();
                }
                return;
            }
        }
        // setState leaves frameCounter at -1, so the first tick of a new state sees 0 here.
        frameCounter++;
        updateMenu();
        switch (getState()) {
            case 0:
                loadStage();
                return;
            case 1:
                updateMainMenu();
                return;
            case 2:
                startSplashA();
                return;
            case 3:
                startSplashB();
                return;
            case 4:
                resetScreen();
                return;
            case 6:
                updatePlay();
                return;
            case 7:
                refreshScreen();
                return;
            case 9:
                handleInput2();
                return;
            case 12:
                {
                    int i2 = 0;
                    // Only the listed scene ids are checked, and any other id checks page 0.
                    // pendingSceneId is cleared whether or not the page is unlocked, so each
                    // request is handled once.
                    switch (pendingSceneId) {
                        case 21:
                            i2 = 21;
                            break;
                        case 23:
                            i2 = 23;
                            break;
                        case 24:
                            i2 = 24;
                            break;
                        case 25:
                            i2 = 25;
                            break;
                        case 26:
                            i2 = 26;
                            break;
                        case 32:
                            i2 = 32;
                            break;
                        default:
                            break;
                    }
                    if (GameInput.isPageUnlocked(i2)) {
                        setState(24);
                        hintCount2 = 0;
                        pieceTimer = 0;
                        gameOverFlag = true;
                        isReadyToStart = false;
                        dirtyCount = -1;
                        enterSubMenu();
                    }
                    pendingSceneId = 0;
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
                updateState18();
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
                updateFrame();
                return;
            case 23:
                System.out.println("anur in update LOAD_STORY_MAP");
                updateLoadStoryMap();
                return;
            case 24:
                System.out.println("in show pieces");
                updatePieces();
                return;
            default:
                break;
        }
    }

    /**
     * Draws only when repaintPending is set, and clears it, so a repaint without that flag draws
     * nothing new. paintGraphics points at the current Graphics while drawing.
     */
    public final synchronized void paint(Graphics graphics) {
        System.out.println(new StringBuffer().append("paint _gameState ----------    ").append(getState()).toString());
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
        paintGraphics = graphics;
        switch (getState()) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawHud(graphics);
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
                    drawScreen2(graphics);
                }
                graphics.setColor(16777215);
                if (overlayImage != null && cityType != 8) {
                    Image image = overlayImage;
                    int originX = boardOriginX;
                    int offsetX;
                    // overlayOffsetX keeps the offset that was used, 0 for levelType 8 and 98
                    // otherwise. Anchor 20 is TOP|LEFT.
                    if (levelType == 8) {
                        offsetX = 0;
                        overlayOffsetX = offsetX;
                    } else {
                        offsetX = 98;
                        overlayOffsetX = offsetX;
                    }
                    graphics.drawImage(image, originX + offsetX, boardOriginY, 20);
                }
                isSaveAllowed();
                break;
            case 9:
                paintState9(graphics);
                break;
            case 12:
                GameInput.draw(graphics);
                break;
            case 14:
                paintScreen(graphics);
                break;
            case 15:
                paintWorldMap(graphics);
                break;
            case 18:
                drawLevelInfo(graphics);
                break;
            case 19:
                paintBannerScreen(graphics);
                break;
            case 22:
                paintScene(graphics);
                break;
            case 23:
                drawStartScreen(graphics, 5);
                break;
            case 24:
                drawStartScreen(graphics, 20);
                break;
            default:
                break;
        }
        if (isScreenOpen() && getState() != 4 && getState() != 7) {
            drawTransition(graphics);
            drawTransitionEntities(graphics);
        }
        drawInRectEffect(graphics);
        drawPolygon(graphics);
        drawOverlays(graphics);
        // The key bar changes the clip to y 298..348, so the caller's clip is saved here and
        // restored after the bar.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // bottom key bar
        graphics.setClip(0, 298, 240, 50);
        if (hudSprites != null) {
            hudSprites.draw(graphics, 0, 0, 298, 0, 0, 0);
            // Each key uses a frame pair: highlighted n and pressed n+1 (for example 14/15).
            // Pressed wins over highlighted, and frame 0 is the bare bar.
            if (firstBarKeyPressed) {
                hudSprites.draw(graphics, 15, 0, 298, 0, 0, 0);
            } else if (firstBarKeyHighlighted) {
                hudSprites.draw(graphics, 14, 0, 298, 0, 0, 0);
            }
            if (secondBarKeyPressed) {
                hudSprites.draw(graphics, 11, 0, 298, 0, 0, 0);
            } else if (secondBarKeyHighlighted) {
                hudSprites.draw(graphics, 10, 0, 298, 0, 0, 0);
            }
            if (thirdBarKeyPressed) {
                hudSprites.draw(graphics, 13, 0, 298, 0, 0, 0);
            } else if (thirdBarKeyHighlighted) {
                hudSprites.draw(graphics, 12, 0, 298, 0, 0, 0);
            }
            if (fourthBarKeyPressed) {
                hudSprites.draw(graphics, 3, 0, 298, 0, 0, 0);
            } else if (fourthBarKeyHighlighted) {
                hudSprites.draw(graphics, 2, 0, 298, 0, 0, 0);
            }
            if (fifthBarKeyPressed) {
                hudSprites.draw(graphics, 5, 0, 298, 0, 0, 0);
            } else if (fifthBarKeyHighlighted) {
                hudSprites.draw(graphics, 4, 0, 298, 0, 0, 0);
            }
            if (sixthBarKeyPressed) {
                hudSprites.draw(graphics, 7, 0, 298, 0, 0, 0);
            } else if (sixthBarKeyHighlighted) {
                hudSprites.draw(graphics, 6, 0, 298, 0, 0, 0);
            }
            if (seventhBarKeyPressed) {
                hudSprites.draw(graphics, 9, 0, 298, 0, 0, 0);
            } else if (seventhBarKeyHighlighted) {
                hudSprites.draw(graphics, 8, 0, 298, 0, 0, 0);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        ErrorLog.draw(graphics);
        // Landscape mode blocks play. skipNextUpdate freezes one logic tick per paint.
        // hideNotify/showNotify run only once per entry into landscape, and landscapeNotified is
        // reset on the first portrait paint. The warning covers the whole screen.
        if (getWidth() > getHeight()) {
            skipNextUpdate = true;
            enterSubMenu();
            if (!landscapeNotified) {
                hideNotify();
                showNotify();
                landscapeNotified = true;
            }
            drawLandscapeWarning(graphics);
            return;
        }
        landscapeNotified = false;
        if ((getState() == 14 || getState() == 19) && (fortuneStep == 0 || fortuneStep == 5) && pageIndex == 2 && overlayImage != null) {
            graphics.drawImage(overlayImage, 120, 207, 17);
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
        int i2 = width >> 1;
        int i3 = height >> 1;
        graphics.drawString("This game is not supported", i2, i3 - 30, 16 | 1);
        graphics.drawString("in landscape mode.", i2, i3 - 10, 16 | 1);
        graphics.drawString("Please switch your device", i2, i3 + 10, 16 | 1);
        graphics.drawString("back to portrait mode.", i2, i3 + 30, 16 | 1);
    }

    /**
     * frameCounter becomes -1 so the next update tick starts the state at 0. The stateChanging and
     * stateReady flags and the rect list are reset with every change.
     */
    private static void setState(int state) {
        gameState = state;
        frameCounter = -1;
        stateChanging = false;
        stateReady = false;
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
        menuStack[menuDepth] = activeBuffer;
        savedCursors[menuDepth] = menuCursor;
        menuCursor = 1;
        frameCounter = 0;
    }

    /**
     * Pops one menu level. menuDepth must be at least 0. The saved menu and cursor are read before
     * menuDepth is decremented, so setMenuItems still scans the level being popped. gameState is
     * assigned directly instead of through setState, so frameCounter restarts at 0 rather than -1.
     */
    private static void popState() {
        clearRects();
        gameState = stateStackIds[menuDepth];
        setMenuItems(menuStack[menuDepth], savedCursors[menuDepth]);
        menuDepth--;
        frameCounter = 0;
        stateChanging = false;
        stateReady = false;
    }

    private static void resetStateStack() {
        menuDepth = -1;
        frameCounter = 0;
    }

    private static void changeMenu(int[] menuItems) {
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
        frameCounter = 0;
        stackHasGame = false;
        for (int i = 0; i <= menuDepth; i++) {
            if (stateStackIds[i] == 6) {
                stackHasGame = true;
                break;
            }
        }
        if (items == menuSetOptions) {
            // Bit i of achievementMask controls item i+1. When the bit is clear, 0x10000 is set on
            // that item; otherwise -65537 (~0x10000) clears it. The array is shared, so these
            // flags persist between calls.
            for (int i = 0; i < menuSetOptions.length - 3; i++) {
                if ((achievementMask & 1 << i) == 0) {
                    menuSetOptions[i + 1] |= 65536;
                } else {
                    menuSetOptions[i + 1] &= -65537;
                }
            }
        }
        lineOffsets[0] = 0;
        totalLineOffset = 0;
        int[] iArr = new int[20];
        maxLineWidth = 0;
        activeBuffer = items;
        menuCursor = cursor;
        if ((!stackHasGame && getState() == 4 && activeBuffer == levelOrder && actionDelay == 0) || getState() == 1) {
            menuAnimating = false;
        }
        visibleItemCount = 0;
        autoScrollSteps = 0;
        // the last two entries of a menu hold its soft key ids
        for (int i = 1; i <= activeBuffer.length - 3; i++) {
            if ((activeBuffer[i] & 131072) == 0) {
                visibleItemCount++;
                if ((activeBuffer[i] & 524288) == 0) {
                    autoScrollSteps++;
                    String label = getMenuLabel(activeBuffer[i] & 65535);
                    // lineOffsets[i] is the running count of extra lines up to item i. For labels
                    // of 1, 2 and 1 lines it reads 0, 1, 1, and totalLineOffset ends at 1. The
                    // counts are stored as bytes.
                    lineOffsets[i] = (byte) (lineOffsets[i - 1] + (Sprite.splitLines(label, 0, label.length(), '\n', iArr) - 1));
                    totalLineOffset = lineOffsets[i];
                    activeTextBox.setText(label);
                    if (Sprite.wrapWidth > maxLineWidth) {
                        maxLineWidth = Sprite.wrapWidth;
                    }
                }
            }
        }
        // The loop ends only because autoScrollSteps > 0 means at least one entry has neither the
        // 0x20000 nor the 0x80000 bit, so the cursor moves past flagged entries and wraps to 1
        // after the last item. Without this guard, a menu whose entries are all flagged would loop
        // forever.
        if (autoScrollSteps > 0) {
            while ((activeBuffer[menuCursor] & 0xa0000) != 0) {
                menuCursor++;
                if (menuCursor > activeBuffer.length - 3) {
                    menuCursor = 1;
                }
            }
        }
        maxVisibleItems = 5;
        logMenuState();
        menuFooterA = activeBuffer[activeBuffer.length - 2];
        bottomSoftKey = activeBuffer[activeBuffer.length - 1];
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
     * A frame of -1 means no button. i2 is the upper button at y 153 and i3 the lower at y 141.
     * Level types 2 and 3 report frame 18 for the upper button instead of its drawn frame.
     */
    private static void drawInGameBackground() {
        System.out.println("DrawInGameBackground");
        int i2 = -1;
        int i3 = -1;
        upperButtonFrame = -1;
        lowerButtonFrame = -1;
        if (flipBackground) {
            backgroundLayers[2].draw(screenGraphics, 0, 120, 0, 0, 0, 0);
        } else {
            backgroundLayers[2].draw(screenGraphics, 1, 120, 0, 0, 0, 0);
        }
        drawLevelBadge();
        if (!(cityType == 6 || isAnimating || isBonusRound)) {
            sprites[11].draw(screenGraphics, 8, 120, 141, 0, 0, 0);
        }
        switch (levelType) {
            case 0:
                i3 = 8;
                break;
            case 1:
            case 2:
            case 3:
                i2 = 7;
                i3 = 8;
                break;
            case 5:
                i2 = 7;
                break;
            case 6:
            case 9:
                i3 = 8;
                break;
            case 7:
                if (bestLevelScore > 0) {
                    i2 = 7;
                }
                i3 = 8;
                break;
            case 8:
                i2 = 5;
                i3 = 6;
                break;
            default:
                break;
        }
        if (i2 != -1) {
            sprites[6].draw(screenGraphics, i2, 120, 153, 0, 0, 0);
            // Frame 5 is the wide button (56 px); all others are 45 px.
            if (i2 == 5) {
                sprites[7].draw(screenGraphics, 5, 120, 153, 0, 0, 0);
                upperButtonWidth = 56;
            } else {
                sprites[7].draw(screenGraphics, 7, 120, 153, 0, 0, 0);
                upperButtonWidth = 45;
            }
            if (levelType == 2 || levelType == 3) {
                upperButtonFrame = 18;
            } else {
                upperButtonFrame = i2;
            }
        }
        if (i3 != -1) {
            sprites[6].draw(screenGraphics, i3, 120, 141, 0, 0, 0);
            if (i3 == 6) {
                sprites[7].draw(screenGraphics, 6, 120, 141, 0, 0, 0);
                lowerButtonWidth = 45;
            } else {
                sprites[7].draw(screenGraphics, 8, 120, 141, 0, 0, 0);
                lowerButtonWidth = 45;
            }
            lowerButtonFrame = i3;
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
        stateChanging = false;
        if (lastLeftSoftKey != leftKey || lastRightSoftKey != rightKey) {
            lastLeftSoftKey = leftKey;
            lastRightSoftKey = rightKey;
        }
        if (rightKey != 63) {
            // pressedSoftKey 2 animates the right key and 1 the left, cycling six frames on
            // paintCounter.
            if (pressedSoftKey == 2) {
                sprites[12].drawAnimated(graphics, 1, paintCounter % 6, 120, 146, 0, 0, 0);
            } else {
                sprites[12].draw(graphics, 1, 120, 146, 0, 0, 0);
            }
        }
        if (leftKey != 63 && leftKey != 57) {
            if (pressedSoftKey == 1) {
                sprites[12].drawAnimated(graphics, 0, paintCounter % 6, 120, 146, 0, 0, 0);
            } else {
                sprites[12].draw(graphics, 0, 120, 146, 0, 0, 0);
            }
        }
        int savedTextMode = activeTextBox.textMode;
        if (leftKey != 63 && leftKey != 57) {
            if (leftKey == 28) {
                activeTextBox.setTextMode(1);
            }
            // Anchor 33 is BOTTOM|HCENTER, and labels sit at x 43 and 200 on baseline 294.
            activeTextBox.drawText(graphics, getString(leftKey), 43, 294, 33);
            if (leftKey == 28) {
                activeTextBox.setTextMode(savedTextMode);
            }
        }
        if (rightKey != 63) {
            if (rightKey == 28) {
                activeTextBox.setTextMode(1);
            }
            activeTextBox.drawText(graphics, getString(rightKey), 200, 294, 33);
            if (rightKey == 28) {
                activeTextBox.setTextMode(savedTextMode);
            }
        }
    }

    private static void drawMenuText(Graphics graphics, boolean rightAlign, Sprite textSprite) {
        int savedTextMode = textSprite.textMode;
        textSprite.setTextMode(2);
        int overflowOffset = 0;
        labelCenterX = 120;
        // Each row is 22 px, plus one text-line step (lineSpacing + low byte of charWidths[0]) per
        // extra line. For example, 4 items, 1 extra line, spacing 3 and width 14 give 88 + 17 =
        // 105. With more than 5 items the height is fixed at 110 and extra lines are ignored.
        menuHeight = (visibleItemCount * 22) + (totalLineOffset * (textSprite.lineSpacing + (textSprite.charWidths[0] & 255)));
        if (visibleItemCount > maxVisibleItems) {
            menuHeight = maxVisibleItems * 22;
            overflowOffset = 26;
        }
        // The block is centered on y 149, so in the example above baseY = 149 - 52 = 97. Some
        // menus then nudge it down, and the game-over menu centers on 152 instead.
        baseY = 149 - (menuHeight / 2);
        if (activeBuffer == levelOrder) {
            baseY += 25;
        } else if (activeBuffer == menuSetOptions) {
            baseY += 2;
        } else if (activeBuffer == menuSetHelp) {
            baseY += 20;
        } else if (activeBuffer == gameOverMenu) {
            baseY = 152 - (menuHeight / 2);
        }
        String mainText = "";
        String subText = "";
        if (activeBuffer != gameOverMenu) {
            drawMenuBackground();
        }
        if (activeBuffer == difficultyMenuItems) {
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
                        mainText = new StringBuffer().append(label.substring(0, indexOf)).append(coinsLeft).append(label.substring(indexOf + 1)).toString();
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
                        mainText = new StringBuffer().append(label1.substring(0, indexOf1)).append(maxMoves).append(label1.substring(indexOf1 + 1)).toString();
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
                        // Bit achievementProgress6 of the mask chosen by digitSetIndex selects
                        // string 107 over 106.
                        if (digitSetIndex == 4 && (0x5ca & 1 << achievementProgress6) != 0) {
                            label2 = getString(107);
                        } else if ((digitSetIndex == 6 || digitSetIndex == 5) && (0xfce & 1 << achievementProgress6) != 0) {
                            label2 = getString(107);
                        }
                        int indexOf2 = label2.indexOf(42);
                        String rawName;
                        // The inserted name is the text before ':' (58) in string 201 +
                        // achievementProgress6, so that string must contain ':'.
                        String fillName = (rawName = getString(201 + achievementProgress6)).substring(0, rawName.indexOf(58));
                        mainText = new StringBuffer().append(label2.substring(0, indexOf2)).append(fillName).append(label2.substring(indexOf2 + 1)).toString();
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
                        mainText = new StringBuffer().append(label4.substring(0, indexOf4)).append(levelData[levelIndex + 1]).append(label4.substring(indexOf4 + 1)).toString();
                        subText = getString(3);
                        break;
                    }
                default:
                    break;
            }
            // The scramble type is passed only when levelType is 3; every other type passes -1.
            drawLabeledText(graphics, 149, 216, 0, activeTextBox, subText, mainText, levelType == 3 ? scrambleTypeA : -1, 3);
        } else {
            // Same as stackHasGame || activeBuffer != levelOrder. The level list shows no title
            // from the front menus. An empty title takes the plain message-box path.
            if (stackHasGame || (!stackHasGame && activeBuffer != levelOrder)) {
                subText = getMenuLabel(activeBuffer[0] & 65535);
            }
            if (!subText.equals("")) {
                String label2 = null;
                int score = 0;
                int savedSpacing = textSprite.lineSpacing;
                if (activeBuffer == creditsMenu || activeBuffer == challengeMenuId || activeBuffer == extraMenuId || activeBuffer == menuSetTools || activeBuffer == infoMenu || activeBuffer == gameOverMenu) {
                    if (activeBuffer == creditsMenu) {
                        label2 = getString(39);
                    } else if (activeBuffer == challengeMenuId) {
                        label2 = getString(42);
                    } else if (activeBuffer == extraMenuId) {
                        label2 = getString(36);
                    } else if (activeBuffer == menuSetTools) {
                        label2 = getString(33);
                    } else if (activeBuffer == infoMenu) {
                        label2 = getString(445);
                    } else if (activeBuffer == gameOverMenu) {
                        label2 = getString(48);
                    }
                    // Spacing is forced to 3 for the description and restored at the end of this
                    // block. The extra height is lines * lineHeight + (lines - 1) * 3 + 12; for
                    // example, 2 lines of 14 px give 43. baseY moves up by half of that to keep
                    // the block centered.
                    textSprite.lineSpacing = 3;
                    textSprite.measureText(label2, 214);
                    textSprite.setText(mainText);
                    score = (Sprite.lineCounts[0] * Sprite.lineHeight) + ((Sprite.lineCounts[0] - 1) * textSprite.lineSpacing) + 12;
                    menuHeight += score;
                    baseY -= score >> 1;
                }
                if (activeBuffer == extraMenuId) {
                    menuHeight += 3;
                }
                // The box starts 9 px above the first row, and overflowing lists grow by 26 px
                // split above and below.
                drawMenuCentered(graphics, baseY - 4 - 5 - (overflowOffset >> 1), menuHeight + 12 + overflowOffset, activeTextBox, subText);
                if (label2 != null) {
                    textSprite.lineSpacing = 3;
                    textSprite.drawTextAligned(graphics, label2, textSprite.measureText(label2, 214), 120, baseY, 0, -1, 17);
                    baseY += score;
                    if (activeBuffer == extraMenuId) {
                        baseY += 6;
                    }
                }
                textSprite.lineSpacing = savedSpacing;
            } else {
                drawMessageBoxDebug(graphics, baseY - 4 - 5 - (overflowOffset >> 1), menuHeight + 8 + overflowOffset);
            }
        }
        // The info menu shows only its description, with no selectable rows.
        if (activeBuffer == infoMenu) {
            return;
        }
        int firstItem = 1;
        int lastItem = activeBuffer.length - 3;
        // Scrolled menus show rows menuBaseIndex to menuBaseIndex + 4. Each hidden entry met in
        // the loop extends lastItem, so five visible rows are still drawn.
        if (visibleItemCount > maxVisibleItems) {
            int scrollOffset = 0;
            selectedLineY = -1;
            lastItem = (firstItem = menuBaseIndex) + maxVisibleItems - 1;
        }
        int scrollOffset = 0;
        int rowIndex = 0;
        for (int i = firstItem; i <= lastItem; i++) {
            int entry;
            if (((entry = activeBuffer[i]) & 131072) != 0) {
                if (visibleItemCount > maxVisibleItems) {
                    lastItem++;
                }
            } else if ((entry & 131072) == 0) {
                int diff;
                int charOffset;
                // A single-line item sits below all earlier extra lines. A multi-line item is
                // raised by half its own extra lines. For example, with a previous offset of 1,
                // diff 2 and a step of 17, the offset is 17 + 17 = 34.
                if ((diff = lineOffsets[i] - lineOffsets[i - 1]) == 0) {
                    charOffset = lineOffsets[i] * ((textSprite.lineSpacing + textSprite.charWidths[0]) & 255);
                } else {
                    charOffset = (lineOffsets[i - 1] * ((textSprite.lineSpacing + textSprite.charWidths[0]) & 255)) + (diff * ((textSprite.lineSpacing + textSprite.charWidths[0]) & 255)) / 2;
                }
                String label = getMenuLabel(entry & 65535);
                // Without hasExtraBit, item text equal to string 1 is shown as string 62.
                if (!hasExtraBit && label.equals(getString(1))) {
                    label = getString(62);
                }
                // The highlighted row is drawn in text mode 3, and its y is kept in selectedLineY.
                // Outside compact layout it is shifted left by half of textWidth.
                if (label.equals(getString(highlightTextId))) {
                    textSprite.setTextMode(3);
                    selectedLineY = baseY + (rowIndex * 22) + charOffset;
                    if (!compactLayout) {
                        textSprite.drawText(graphics, label, labelCenterX - (textWidth >> 1), baseY + (rowIndex * 22) + charOffset, rightAlign ? 17 : 17);
                    } else {
                        textSprite.drawText(graphics, label, labelCenterX, baseY + (rowIndex * 22) + charOffset, rightAlign ? 17 : 17);
                    }
                    textSprite.setTextMode(2);
                } else {
                    int rowY = baseY + (rowIndex * 22) + charOffset;
                    textSprite.drawText(graphics, label, labelCenterX, rowY, rightAlign ? 17 : 17);
                }
                rowIndex++;
            }
        }
        // Restores the caller's text mode, which was switched to 2 for the whole menu.
        textSprite.setTextMode(savedTextMode);
    }
}
