import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Each menu array keeps its items from index 1 to length-3 and its left and
 * right soft-key codes in the last two slots; the up/down wrap never selects index 0. In an entry
 * the low 16 bits are the string and action id, 0x10000 marks it disabled and 0x20000 hidden.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Vector eventQueue = new Vector(10);
    public static SelectionViewer menuViewer_2 = null;
    public static boolean redrawAll = false;
    /**
     * Cached icon y of the last dialog. Touch zones in drawDialog are rebuilt only when the
     * computed icon y differs from this value, which starts at 72.
     */
    public static int dialogIconY = 72;
    public static boolean softKeysDirty = false;
    public static boolean backgroundDirty = false;
    public static Image bufferImage;
    public static boolean keysLocked = false;
    public static boolean pointerPressed = false;
    public static boolean menuDirty = false;
    public static boolean firstPaint = true;
    public static boolean hidden;
    public static boolean vibrationOn = true;
    public static boolean menuSoundOnce = false;
    public static boolean returnToTitle = false;
    public static boolean selectionBlinking = false;
    public static boolean paused = false;
    public static boolean loading = false;
    public static boolean running = false;
    public static final int[] stepValues = {15, 31, 48, 64, 80};
    public static final byte[] modeStartValues;
    public static final boolean[] unlockedModes;
    public static boolean quitRequested;
    public static int highlightStringId;
    public static Graphics screenGraphics;
    public static int frameCounter;
    public static int menuRedraw;
    public static int gameState;
    public static boolean exitPending;
    public static boolean menuSoundLocked;
    public static int[] mainMenu;
    public static int[] levelMenu;
    public static int[] optionsMenu;
    public static int[] pauseMenu;
    public static int[] helpMenu;
    public static int[] aboutMenu;
    public static int[] modeMenu;
    public static int[] creditsMenu;
    public static int[] confirmMenu;
    public static int[] resetMenu;
    public static int[] moreMenu;
    public static int[] currentMenu;
    public static int menuPos;
    public static byte[] menuLineCounts;
    public static int menuStartItem;
    public static int menuMaxVisibleItems;
    public static int menuVisibleItems;
    public static int menuItemCount;
    public static int selectDelay;
    public static int menuCenterX;
    public static int menuTop;
    /**
     * Saved menu positions, indexed by menuDepth.
     */
    public static int[] menuPosStack;
    public static int menuDepth;
    public static boolean quietMode;
    public static int scrollArrowAnim;
    public static int scrollArrowFrame;
    public static int highlightIconY;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int highlightIconWidth;
    private static boolean paintLocked;
    public static int introTimer;
    public static int frameHeight;
    public static int framePosY;
    public static int loadStep;
    public static int loadTarget;
    public static int loadPhase;
    public static int pageLabelY;
    public static final int[] loadTable;
    public static int scrollX;
    public static int scrollY;
    public static int totalScore;
    public static boolean showHints;
    public static int modeParam;
    public static int modeTimer;
    public static boolean continueGame;
    public static boolean confirmVisible;
    public static int levelIndex;
    public static int levelCount;
    public static int bonusCount;
    public static int lives;
    public static int[] cellStates;
    public static int messageType;
    public static int fadeAlpha;
    public static int gameMode;
    public static int roundScore;
    public static int difficulty;
    public static Animator[] modeAnimators;
    public static boolean tutorialDone;
    public static boolean silentTransition;
    public static int bestScore;
    public static boolean gameStarted;
    public static SpriteFont[] overlaySprites;
    public static boolean soundOn;
    public static int keysPressed;
    public static int itemDirty;
    public static int scrollDirty;
    public static SpriteFont titleFont;
    public static SpriteFont menuFont;
    public static SpriteFont[] sprites;
    public static boolean autoStart;
    public static int autoStartTimer;

    private static void drawMenuItem(Graphics graphics, boolean centered, int y, int item, SpriteFont font) {
        // The mask strips the flag bits so only the string id reaches the label lookup.
        String label = getMenuItemLabel(item & 0xffff);
        int savedCursorPalette = sprites[9].palette;
        int savedFontPalette = font.palette;
        font.setPalette(0);
        // The entry whose label matches highlightStringId gets palette 1 for the cursor and
        // palette 3 for its text.
        if (label.equals(getString(highlightStringId))) {
            sprites[9].setPalette(1);
            font.setPalette(3);
        }
        // While a selection blinks, the cursor shows only when selectDelay % 6 is 3, 4 or 5, so it
        // is on for three frames and off for three.
        if (!selectionBlinking || selectDelay % 6 >= 3) {
            sprites[9].drawFrame(graphics, 0, 120, y + 8, 0, 0, 0);
        }
        // Before a game has started, string 1 is shown as string 62.
        if (!gameStarted && label.equals(getString(1))) {
            label = getString(62);
        }
        // On the main menu the highlighted label is shifted left by half the icon width, so the
        // label and icon stay centered together.
        if (!exitPending && Platform.isAvailable() && currentMenu == mainMenu
                && label.equals(getString(highlightStringId))) {
            font.drawString(graphics, label, menuCenterX - (highlightIconWidth >> 1), y, centered ? 17 : 17);
        } else {
            font.drawString(graphics, label, menuCenterX, y, centered ? 17 : 17);
        }
        // The icon blinks, showing when frameCounter % 10 is 6 to 9. It sits right of the label,
        // using the width that measure sets.
        if (!exitPending && Platform.isAvailable() && highlightIconY != -1 && currentMenu == mainMenu
                && frameCounter % 10 > 5) {
            label = getString(highlightStringId);
            font.measure(label);
            sprites[13].drawFrame(graphics, 19,
                    menuCenterX + (SpriteFont.measuredWidth >> 1) - (highlightIconWidth >> 1), highlightIconY, 0, 0, 0);
        }
        if (label.equals(getString(highlightStringId))) {
            sprites[9].setPalette(savedCursorPalette);
        }
        font.setPalette(savedFontPalette);
    }

    private static void drawMenu(Graphics graphics, boolean centered, SpriteFont font) {
        if (menuItemCount <= 0) {
            return;
        }
        // position among the visible entries; entries flagged 0x20000 are hidden
        int visiblePos = menuPos;
        for (int item = menuStartItem; item < menuPos; item++) {
            if ((currentMenu[item] & 0x20000) != 0) {
                visiblePos--;
            }
        }
        // Line of the selection inside the visible window, counted from 1. With menuStartItem 3
        // and visiblePos 4 the line is 2.
        int line = visiblePos - (menuStartItem - 1);
        int entry = currentMenu[menuPos];
        int lineDiff;
        int itemY;
        // menuLineCounts holds cumulative wrapped-line counts. A rise from the previous line means
        // the item itself wraps, so it is placed halfway through its extra lines. The & 0xff
        // applies to the whole sum, because + binds tighter than &. With spacing 3, metric 12,
        // line 2 and counts {0,0,2}, itemY is menuTop + 44 + 15.
        if ((lineDiff = menuLineCounts[line] - menuLineCounts[line - 1]) > 0) {
            itemY = menuTop + line * 22 + menuLineCounts[line - 1] * (font.lineSpacing + font.fontMetrics[0] & 0xff)
                    + lineDiff * (font.lineSpacing + font.fontMetrics[0] & 0xff) / 2;
        } else {
            itemY = menuTop + line * 22 + menuLineCounts[line] * (font.lineSpacing + font.fontMetrics[0] & 0xff);
        }
        // Items are drawn 22 pixels above the computed slot.
        int textY = itemY - 22;
        // Arrows show only when the items outnumber the window.
        if (menuVisibleItems > menuMaxVisibleItems) {
            // After an up move (2) or a down move (3), only that arrow plays, four frames once.
            // The anim then returns to -1, and both arrows loop on frameCounter.
            if (scrollArrowAnim != -1) {
                if (scrollArrowAnim == 2) {
                    sprites[11].drawAnimFrame(graphics, scrollArrowAnim, scrollArrowFrame % 4, 120, framePosY + 9, 0, 0,
                            0);
                    scrollArrowFrame++;
                    if (scrollArrowFrame >= 4) {
                        scrollArrowAnim = -1;
                    }
                } else if (scrollArrowAnim == 3) {
                    sprites[11].drawAnimFrame(graphics, scrollArrowAnim, scrollArrowFrame % 4, 120,
                            framePosY + frameHeight - 15, 0, 0, 0);
                    scrollArrowFrame++;
                    if (scrollArrowFrame >= 4) {
                        scrollArrowAnim = -1;
                    }
                }
            } else {
                sprites[11].drawAnimFrame(graphics, 0, frameCounter % 4, 120, framePosY + 9, 0, 0, 0);
                sprites[11].drawAnimFrame(graphics, 1, frameCounter % 4, 120, framePosY + frameHeight - 15, 0, 0, 0);
            }
        }
        drawMenuItem(graphics, centered, textY, entry, font);
        if (currentMenu == mainMenu) {
            drawPanel(graphics, scale(80) + 0, scale(100) + 0, scale(45) + 185, scale(200) + 0);
        }
        // entries flagged 0x10000 are disabled and get a hint below the menu
        if (currentMenu == levelMenu && (entry & 0x10000) != 0) {
            String hint = getString(171);
            int savedSpacing = titleFont.lineSpacing;
            titleFont.lineSpacing = 3;
            titleFont.wrapText(hint, 206);
            int savedPalette = titleFont.palette;
            titleFont.setPalette(1);
            titleFont.drawWrappedString(graphics, hint, SpriteFont.lineBreaks, 120, 274, 0, -1, 33);
            titleFont.setPalette(savedPalette);
            titleFont.lineSpacing = savedSpacing;
        }
    }

    private static String getMenuItemLabel(int id) {
        // Id 23 shows string 23 with sound on and string 24 with sound off.
        if (id == 23) {
            return getString(soundOn ? id : id + 1);
        }
        // Id 25 shows string 25, 26 or 27 for difficulty 0 to 2.
        if (id == 25) {
            return getString(id + difficulty);
        }
        return getString(id);
    }

    private static void updateSoftKeys() {
        leftSoftKey = currentMenu[currentMenu.length - 2];
        rightSoftKey = currentMenu[currentMenu.length - 1];
        // 63 means no soft key
        if ((currentMenu[menuPos] & 0x10000) != 0) {
            if (leftSoftKey == 57) {
                leftSoftKey = 63;
            }
            if (rightSoftKey == 57) {
                rightSoftKey = 63;
            }
        }
        clearSoftKeys();
        drawSoftKeys(screenGraphics, leftSoftKey, rightSoftKey);
    }

    private static void updateMenuScroll() {
        // scrollMargins is only printed.
        int scrollMargins = menuMaxVisibleItems / 2;
        System.out.println(new StringBuffer().append("??? _menu_visible_items = ").append(menuVisibleItems).toString());
        System.out.println(new StringBuffer().append("??? menu_scroll_margins = ").append(scrollMargins).toString());
        System.out.println(new StringBuffer().append("??? _menu_pos = ").append(menuPos).append("_menu_start_item = ")
                .append(menuStartItem).toString());
        System.out.println(new StringBuffer().append("??? _menu_max_visible_items = ").append(menuMaxVisibleItems)
                .toString());
        System.out.println(new StringBuffer().append("??? _menu.length = ").append(currentMenu.length).toString());
        // Scrolling is reconsidered only when everything fits, or when the selection has left the
        // window from start to start+max-1.
        if (currentMenu.length <= menuMaxVisibleItems || menuPos - menuStartItem > menuMaxVisibleItems - 1
                || menuPos - menuStartItem < 0) {
            if (menuVisibleItems > menuMaxVisibleItems) {
                // This puts the selection on the last visible line. With menuPos 7 and five
                // visible lines the start is 3. Each hidden entry from there up to the last item
                // moves the start back by one.
                int newStart = menuPos - menuMaxVisibleItems + 1;
                if (menuPos > menuMaxVisibleItems) {
                    for (int item = newStart; item < currentMenu.length - 3; item++) {
                        if ((currentMenu[item] & 0x20000) != 0) {
                            newStart--;
                        }
                    }
                    // scrollDirty is set only when the start actually changes.
                    if (newStart != menuStartItem) {
                        menuStartItem = newStart;
                        scrollDirty = 1;
                        return;
                    }
                } else if (menuPos < menuStartItem) {
                    while ((currentMenu[menuPos] & 0x20000) != 0) {
                        menuPos--;
                    }
                    menuStartItem = menuPos;
                    scrollDirty = 1;
                    return;
                }
            } else {
                // When all items fit, the window starts at the first item.
                menuStartItem = 1;
            }
        }
    }

    private static void updateMenu() {
        // While a selection blinks, input is ignored. The chosen entry's action fires on the frame
        // the 18-frame countdown reaches 0.
        if (selectDelay > 0) {
            selectDelay--;
            if (selectDelay == 0) {
                selectionBlinking = false;
                onMenuAction(currentMenu[menuPos]);
            }
            return;
        }
        // autoStart reopens the level menu at item 1 without waiting for input.
        if (autoStart && currentMenu == levelMenu) {
            fadeAlpha = 255;
            scrollDirty = -1;
            itemDirty = -1;
            openMenu(levelMenu, 1);
            autoStartTimer = 0;
            return;
        }
        if (menuItemCount > 0) {
            int previousPos = menuPos;
            // Up wraps from the first item to the last (length-3), and down wraps from the last to
            // 1. Both skip entries with 0x20000 or 0x80000 set. At least one entry must have
            // neither bit, or these loops never end.
            if ((keysPressed & 0x404) != 0) {
                do {
                    menuPos--;
                    if (menuPos <= 0) {
                        menuPos = currentMenu.length - 3;
                    }
                } while ((currentMenu[menuPos] & 0xa0000) != 0);
                scrollArrowAnim = 2;
                scrollArrowFrame = 0;
                updateMenuScroll();
            } else if ((keysPressed & 0x900) != 0) {
                do {
                    menuPos++;
                    if (menuPos > currentMenu.length - 3) {
                        menuPos = 1;
                    }
                } while ((currentMenu[menuPos] & 0xa0000) != 0);
                scrollArrowAnim = 3;
                scrollArrowFrame = 0;
                updateMenuScroll();
            }
            if (previousPos != menuPos) {
                updateSoftKeys();
            }
        }
        // The left soft key is checked first, then the right one, then select. A disabled item
        // cannot be selected.
        if (currentMenu != confirmMenu) {
            if ((keysPressed & 0x8000) != 0) {
                if (leftSoftKey != 63) {
                    onMenuAction(leftSoftKey);
                    return;
                }
            } else if ((keysPressed & 0x10000) != 0) {
                if (rightSoftKey != 63) {
                    onMenuAction(rightSoftKey);
                    return;
                }
            } else if ((keysPressed & 0x4020) != 0 && (currentMenu[menuPos] & 0x10000) == 0 && menuItemCount > 0) {
                playMenuSound(currentMenu[menuPos] & 0xffff);
                selectDelay = 18;
                selectionBlinking = true;
                return;
            }
        } else if (keysPressed != 0) {
            onMenuAction(currentMenu[menuPos]);
        }
    }

    private static void playMenuSound(int action) {
        // While menuSoundLocked is set, one sound still plays each time menuSoundOnce is set. The
        // first call clears that flag.
        if (menuSoundLocked && !menuSoundOnce) {
            return;
        }
        if (menuSoundOnce) {
            menuSoundOnce = false;
        }
        // Actions 57, 23, 52 and 53 play no click here. When 23 turns sound on, onMenuAction plays
        // a sound itself.
        if (action != 57 && action != 23 && action != 52 && action != 53) {
            if (!quietMode) {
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
                prepareModeMenu();
                openMenu(modeMenu);
                menuPos = 2;
                return;
            case 1:
                continueGame = true;
                resetMenus();
                stopSound();
                scrollDirty = -1;
                itemDirty = -1;
                if (!tutorialDone && difficulty != 0) {
                    showIntro();
                    return;
                }
                setState(23);
                introTimer = 0;
                return;
            case 2:
                showHints = false;
                setState(4);
                openMenu(levelMenu);
                return;
            case 4:
                openMenu(optionsMenu);
                return;
            case 5:
                openMenu(pauseMenu);
                return;
            case 6:
                openSelector(3, 0, 6);
                return;
            case 7:
                Options.reset();
                openMenu(resetMenu);
                menuPos = 2;
                return;
            // Actions 8 to 15 start modes 0 to 7, each with its starting value from
            // modeStartValues. Action 13 also clears showHints, and action 14 leaves continueGame
            // as it is.
            case 8:
                continueGame = false;
                resetMenus();
                gameMode = 0;
                modeParam = modeStartValues[gameMode];
                startGame();
                return;
            case 9:
                continueGame = false;
                resetMenus();
                gameMode = 1;
                modeParam = modeStartValues[gameMode];
                startGame();
                return;
            case 10:
                continueGame = false;
                resetMenus();
                gameMode = 2;
                modeParam = modeStartValues[gameMode];
                startGame();
                return;
            case 11:
                continueGame = false;
                resetMenus();
                gameMode = 3;
                modeParam = modeStartValues[gameMode];
                startGame();
                return;
            case 12:
                continueGame = false;
                resetMenus();
                gameMode = 4;
                modeParam = modeStartValues[gameMode];
                startGame();
                return;
            case 13:
                continueGame = false;
                resetMenus();
                gameMode = 5;
                modeParam = modeStartValues[gameMode];
                showHints = false;
                startGame();
                return;
            case 14:
                resetMenus();
                gameMode = 6;
                modeParam = modeStartValues[gameMode];
                startGame();
                return;
            case 15:
                continueGame = false;
                resetMenus();
                gameMode = 7;
                modeParam = modeStartValues[gameMode];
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
                openMenu(aboutMenu);
                menuPos = 2;
                return;
            case 23:
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(1);
                } else {
                    stopSound();
                }
                menuRedraw = 0;
                return;
            case 25:
                // Difficulty cycles 0, 1, 2, then back to 0.
                difficulty = (difficulty + 1) % 3;
                menuRedraw = 0;
                return;
            case 28:
                // In quietMode the loader starts directly, with a target of half of loadTable's
                // length, instead of opening a selector.
                if (quietMode) {
                    resetMenus();
                    loadStep = 0;
                    itemDirty = -1;
                    scrollDirty = -1;
                    loadPhase = 5;
                    setState(19);
                    loadTarget = loadTable.length / 2;
                    return;
                }
                openSelector(0, loadTable.length / 2, 28);
                return;
            case 29:
                openMenu(helpMenu);
                return;
            case 30:
                setMenuMode(0);
                popMenu();
                itemDirty = -1;
                scrollDirty = -1;
                // All 49 cells return to state 2.
                for (int cell = 0; cell < 49; cell++) {
                    cellStates[cell] = 2;
                }
                break;
            case 31:
                openMenu(moreMenu);
                menuPos = 2;
                return;
            case 32:
                openMenu(creditsMenu);
                menuPos = 2;
                return;
            case 34:
                // In mode 7 the round score is added to the total and may raise the best score
                // before saving. Actions 40 and 43 do the same.
                if (gameMode == 7) {
                    totalScore += roundScore;
                    if (roundScore > bestScore) {
                        bestScore = roundScore;
                    }
                    saveRecords(true);
                }
                quitRequested = true;
                return;
            case 35:
            case 56:
                if (currentMenu == pauseMenu) {
                    saveRecords(true);
                }
                // gameState is tested again after popMenu, which runs between the two checks.
                if (gameState == 15 || gameState == 21) {
                    stopSound();
                }
                setMenuMode(2);
                popMenu();
                if (gameState == 15 || gameState == 21) {
                    stopSound();
                }
                itemDirty = -1;
                scrollDirty = -1;
                for (int cell = 0; cell < 49; cell++) {
                    cellStates[cell] = 2;
                }
                if (currentMenu == mainMenu) {
                    menuRedraw = -1;
                    return;
                }
                break;
            case 37:
                {
                    loadLevelState();
                    saveRecords(true);
                    // The stored position is read before popMenu and written back after it, so the
                    // parent menu reopens on that entry.
                    int savedPos = menuPosStack[menuDepth];
                    popMenu();
                    menuPos = savedPos;
                    itemDirty = -1;
                    setMenuMode(0);
                    return;
                }
            case 38:
                popMenu();
                itemDirty = -1;
                setMenuMode(0);
                return;
            case 40:
            case 50:
                stopGameplay();
                // When confirmed from the confirm menu with Platform available, the game closes
                // down to menu level 0, the title returns and string 453 is shown. Without
                // Platform, the break leaves all of this undone.
                if (currentMenu == confirmMenu) {
                    titleFont.setPalette(0);
                    confirmVisible = false;
                    if (Platform.isAvailable()) {
                        silentTransition = true;
                        releaseResources();
                        closeGame();
                        while (menuDepth >= 1) {
                            popMenu();
                        }
                        if (overlaySprites != null) {
                            overlaySprites[2] = null;
                        }
                        returnToTitle = true;
                        setState(12);
                        silentTransition = false;
                        stopSound();
                        exitPending = true;
                        saveRecords(true);
                        String text;
                        Platform.show(text = getString(453), 0);
                        return;
                    }
                    break;
                }
                if (gameMode == 7) {
                    totalScore += roundScore;
                    if (roundScore > bestScore) {
                        bestScore = roundScore;
                    }
                }
                if (currentMenu == modeMenu) {
                    // Mode animators are run to their end before the game closes.
                    for (int index = 0; index < 2; index++) {
                        while (!modeAnimators[index].isFinished()) {
                            modeAnimators[index].update();
                        }
                    }
                }
                saveRecords(true);
                closeGame();
                // This pops while menuDepth is 0 or more, so unlike action 43 and the confirm path
                // it also removes level 0.
                while (menuDepth >= 0) {
                    popMenu();
                }
                break;
            // With no break, action 41 continues into 47 and pops one more menu level after the
            // confirm cleanup.
            case 41:
                if (currentMenu == confirmMenu) {
                    confirmVisible = false;
                    saveRecords(true);
                    closeGame();
                    while (menuDepth >= 1) {
                        popMenu();
                    }
                }
            case 47:
                popMenu();
                itemDirty = -1;
                setMenuMode(0);
                return;
            case 43:
                stopGameplay();
                if (gameMode == 7) {
                    totalScore += roundScore;
                    if (roundScore > bestScore) {
                        bestScore = roundScore;
                    }
                }
                saveRecords(true);
                closeGame();
                while (menuDepth >= 1) {
                    popMenu();
                }
                break;
            case 44:
                closeGame();
                popMenu();
                return;
            case 46:
                restoreGame();
                popMenu();
                // Two menu levels are popped.
                popMenu();
                return;
            case 49:
                saveRecords(true);
                // silentTransition is set only around popMenu.
                silentTransition = true;
                popMenu();
                silentTransition = false;
                roundScore = 0;
                resetRound();
                setState(6);
                itemDirty = -1;
                scrollDirty = -1;
                restoreGame();
                if (gameMode == 0) {
                    showTip(2);
                    return;
                }
                break;
            case 52:
                soundOn = true;
                // Actions 52 and 53 redraw the menu with the new setting before entering state 1.
                // Action 53 breaks instead of returning, which has the same effect because nothing
                // follows the switch.
                drawMenu(screenGraphics, false, menuFont);
                setState(1);
                return;
            case 53:
                soundOn = false;
                drawMenu(screenGraphics, false, menuFont);
                setState(1);
                break;
            case 64:
            case 65:
            case 66:
                {
                    stopSound();
                    releaseResources();
                    resetMenus();
                    if (overlaySprites != null) {
                        overlaySprites[2] = null;
                    }
                    returnToTitle = true;
                    setState(12);
                    stopSound();
                    exitPending = true;
                    saveRecords(true);
                    String text;
                    Platform.show(text = getString(453), 0);
                    return;
                }
            default:
                break;
        }
    }

    private static void drawFooter(Graphics graphics, SpriteFont font, String footer, int palette) {
        // The footer blinks, drawn only when frameCounter % 4 is 0 or 1.
        if (frameCounter % 4 < 2) {
            int titleOffset = 0;
            // Dialog type 6 with message 45 or 46 raises the footer 24 pixels, and type 4 on the
            // confirm menu raises it 28. Message 8 always uses 0.
            if (getDialogType() == 6 && (messageType == 45 || messageType == 46)) {
                titleOffset = 24;
            } else if (getDialogType() == 4 && currentMenu == confirmMenu) {
                titleOffset = 28;
            }
            if (messageType == 8) {
                titleOffset = 0;
            }
            short[] spaces = font.wrapText(footer, 230);
            int savedPalette = 0;
            // A palette of -1 keeps the font's current palette.
            if (palette > -1) {
                savedPalette = font.palette;
                font.setPalette(palette);
            }
            // For example, framePosY 40, frameHeight 200 and offset 0 give 40 + 200 + 34 - 17 =
            // 257.
            int textY = framePosY + frameHeight + 34 - 17 - titleOffset;
            System.out.println(new StringBuffer().append("/////////////////////////temp=").append(textY).toString());
            System.out.println(new StringBuffer().append("/////////////////////////framePosY=").append(framePosY)
                    .toString());
            System.out.println(new StringBuffer().append("/////////////////////////frameHeight=").append(frameHeight)
                    .toString());
            System.out.println("/////////////////////////k_MESSAGE_BOX_CURVED_REGION_BOTTOM_HEIGHT=34");
            System.out.println("/////////////////////////k_MESSAGE_BOX_TITLE_OFFSET_Y=17");
            System.out.println(new StringBuffer().append("/////////////////////////titleOffset=").append(titleOffset)
                    .toString());
            System.out.println(new StringBuffer().append("/////////////////////////spaces.length=").append(spaces.length)
                    .toString());
            System.out.println(new StringBuffer().append("/////////////////////////foot==").append(footer).toString());
            System.out.println(new StringBuffer().append("/////////////////////////GetString(SP.STR_PRESS_ANY_KEY)=")
                    .append(getString(71)).toString());
            System.out.println(new StringBuffer()
                    .append("/////////////////////////foot.compareTo(GetString(SP.STR_PRESS_ANY_KEY))=")
                    .append(footer.compareTo(getString(71))).toString());
            // String 71, when it contains a line break (char 10), moves down 10 more pixels.
            if (-1 != footer.indexOf(10) && footer.compareTo(getString(71)) == 0) {
                textY += 10;
            }
            System.out.println(new StringBuffer().append("/////////////////////////temp=").append(textY).toString());
            font.drawWrappedString(graphics, footer, spaces, 120, textY, 0, -1, 33);
            if (palette > -1) {
                font.setPalette(savedPalette);
            }
        }
    }

    private static int drawDialog(Graphics graphics, int centerY, int maxHeight, SpriteFont headerFont, String title,
            SpriteFont bodyFont, String body, int wrapWidth, int lineSpacing, SpriteFont iconSprite, int iconFrame,
            boolean fitIcons, int padding, int page, int pageCount) {
        // Forwards with extraHeight 0.
        return drawDialog(graphics, centerY, maxHeight, headerFont, title, bodyFont, body, wrapWidth, lineSpacing,
                iconSprite, iconFrame, fitIcons, 0, padding, page, pageCount);
    }

    private static int drawDialog(Graphics graphics, int centerY, int maxHeight, SpriteFont headerFont, String title,
            SpriteFont bodyFont, String body, int wrapWidth, int lineSpacing, SpriteFont iconSprite, int iconFrame,
            boolean fitIcons, int extraHeight, int padding, int page, int pageCount) {
        // A page of -1 means unpaged, and both paging flags follow that.
        return drawDialog(centerY, maxHeight, headerFont, title, bodyFont, body, wrapWidth, lineSpacing, iconSprite,
                iconFrame, fitIcons, extraHeight, padding, page != -1, page, pageCount, page != -1);
    }

    private static int drawDialog(int centerY, int maxHeight, SpriteFont headerFont, String title, SpriteFont bodyFont,
            String body, int wrapWidth, int lineSpacing, SpriteFont iconSprite, int iconFrame, boolean fitIcons,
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
        int textHeight = SpriteFont.lineBreaks[0] * SpriteFont.lineHeight
                + (SpriteFont.lineBreaks[0] - 1) * bodyFont.lineSpacing;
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
        int savedPalette = headerFont.palette;
        // titleFont used as the header is drawn with palette 1, and its palette is restored
        // afterwards.
        if (headerFont.equals(titleFont)) {
            headerFont.setPalette(1);
        }
        drawBox(screenGraphics, centerY - (height >> 1), height, title != null, headerFont, title, pagedTop,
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
            if (dialogIconY != iconY && gameState == 14 && loadPhase == 6) {
                dialogIconY = iconY;
                clearTouchZones();
                addTouchZone(148, 245, 32, 25, 102);
                addTouchZone(70, 245, 32, 25, 103);
                for (int row = 0; row < 3; row++) {
                    for (int column = 0; column < 5; column++) {
                        addTouchZone(23 + column * 41, dialogIconY + row * 36, 30, 31, row * 5 + column);
                    }
                }
            }
            iconSprite.drawFrame(screenGraphics, iconFrame, 120, iconY, 0, 0, 0);
        }
        // SpriteFont.lineBreaks is static and shared by all fonts, so the body is wrapped again
        // right before it is drawn.
        bodyFont.wrapText(body, wrapWidth);
        // The body's bottom edge sits padding pixels above the box bottom.
        bodyFont.drawWrappedString(screenGraphics, body, SpriteFont.lineBreaks, 120, centerY + (height >> 1) - padding,
                0, -1, 33);
        // The page label appears only when there is more than one page, 19 pixels below the box,
        // and pageLabelY keeps that y.
        if (page != -1 && pageCount > 1) {
            int savedPagePalette = headerFont.palette;
            if (headerFont.equals(titleFont)) {
                headerFont.setPalette(1);
            }
            headerFont.drawString(screenGraphics,
                    new StringBuffer().append(page).append(" / ").append(pageCount).toString(), 120,
                    centerY + (height >> 1) + 34 - 15, 3);
            headerFont.setPalette(savedPagePalette);
            pageLabelY = centerY + (height >> 1) + 34 - 15;
        }
        return height;
    }

    private static void drawFrameBox(Graphics graphics, int y, int height, SpriteFont font, String title) {
        // Draws a titled box without page markers.
        drawBox(graphics, y, height, true, font, title, false);
    }
}
