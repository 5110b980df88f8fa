import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GameMidlet midlet = null;
    public static boolean quitRequested = false;
    public static boolean paused = false;
    public static boolean keysLocked = false;
    public static boolean initialized;
    public static boolean firstFrame = true;
    public static boolean menuOpen = false;
    public static boolean soundOn = true;
    public static boolean vibraOn = false;
    public static boolean loading = false;
    public static boolean needsRepaint = false;
    public static boolean gameOver = false;
    public static boolean levelDone = false;
    public static final int[] colorTable = {233, 144, 118, 235, 152, 120, 177, 110};
    public static final boolean[] unlockedLevels;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static boolean compactLayout;
    public static boolean iconsVisible;
    public static int unlockedMask;
    public static Animation promptAnimation;
    public static int boxY;
    public static byte lastMode;
    public static byte[] keyBuffer;
    public static byte[] inventory;
    public static int animPhase;
    public static int animTimer;
    public static byte[] cellTypes;
    public static byte[] cellMetadata;
    public static int cellsRevealed;
    public static boolean flipBackground;
    public static int colorIndex;
    public static int levelIndex;
    public static int levelCount;
    public static int mapOffsetX;
    public static int mapOffsetY;
    public static int tileSize;
    public static int mapWidth;
    public static int mapHeight;
    public static int cursorX;
    public static int cursorY;
    public static int[] tileStates;
    public static int cityType;
    public static int achievementMask;
    public static int activeCount;
    public static int hintsLeft;
    public static int backgroundId;
    public static boolean isComplete;
    public static boolean bonusActive;
    public static byte[] achievementData0;
    public static byte[] achievementData1;
    public static byte[] achievementData2;
    public static byte[] achievementData3;
    public static byte[] achievementData4;
    public static byte[] achievementData6;
    public static int[] colScores;
    public static int defaultOrder;
    public static int fillCount;
    public static int floodCount;
    public static int bestTime;
    public static int snapA;
    public static int hintTotal;
    public static int bestGroup;
    public static int bestStepB;
    public static int secretsFound;
    public static int bestChain;
    public static int hitsLanded;
    public static int distanceTravelled;
    public static int jumpCount;
    public static int soundVolume;
    public static int lastScore;
    public static int bestLevelScore;
    public static int menuRow;
    public static int menuLineY;
    public static int bestPercent;
    public static int elapsedSeconds;
    public static int moveBudget;
    public static byte[] achievementData5;
    public static int screenMode;
    public static int phase;
    public static int enterTransition;
    public static int exitTransition;
    public static boolean messageBlocking;
    public static int leftItem;
    public static int rightItem;
    public static int phaseTicks;
    public static String messageText;
    public static String subtitleText;
    public static String footerText;
    public static String[] pageLines;
    public static int pageIndex2;
    public static int autoPageCounter;
    public static int autoPageDelay;
    public static boolean saveOnClose;
    public static boolean needsRedrawFrame;
    public static int contentHeight;
    public static int boxHeight;
    public static int offsetX;
    public static int homeY;
    public static int posY;
    public static int alignment;
    public static short[] glyphWidths;
    public static int leftPad;
    public static int rightPad;
    public static Animation[] entities;
    public static int entityTotal;
    public static int aliveCount;
    public static boolean hasUnmatched;
    public static int recordSize;
    public static boolean audioReady;
    public static int flagsA;
    public static int flagsB;
    public static int[] itemFlags;
    public static int[] itemValues;
    public static int extraFlagCount;
    public static boolean hasExtraBit;
    public static boolean hasMoreBit;
    public static boolean blockInput;
    public static int pressedKey;
    public static int dirtyFlag;
    public static int dirtyCount;
    public static Sprite activeTextBox;
    private static String recordStoreName;

    private static void drawStatus(Graphics graphics) {
        if (dirtyCount != 0) {
            dirtyCount = 0;
            int percent;
            if (moveBudget == 0) {
                percent = 0;
            } else {
                // Halving happens before the *100, so an odd area loses a half cell. Example: an
                // 8x8 map with moveBudget 64 gives 64/2*100/64 = 50%. A zero budget shows 0%
                // instead of dividing by zero.
                percent = mapWidth * mapHeight / 2 * 100 / moveBudget;
            }

            // bestPercent is only raised, and never while flipBackground is set.
            if (!flipBackground && percent > bestPercent) {
                bestPercent = percent;
            }
            drawMenuBackground();
            menuRow = 0;
            drawPanel(
                screenGraphics,
                122, 54, true,
                activeTextBox, getString(79), true);

            // Rows are 17 px apart, starting 10 px below the panel top.
            menuLineY = boxY + 10;

            drawLabelRow(
                    menuLineY + menuRow++ * 17,
                    172, new StringBuffer().append(percent).append("%").toString());

            drawLabelRow(
                    menuLineY + menuRow++ * 17,
                    173, formatTime(240 - backgroundId, false));
        }

        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            graphics.drawImage(backgroundImage2, 0, 0, 0);
            drawMenuFooter(
                graphics, activeTextBox,
                getString(71), 1);
        }

    }

    /**
     * Resets every message field for a new screen. contentHeight is 0 at this point, so the
     * instant transition set here gives boxHeight 0. Callers measure the text and then call
     * startTransition again to get a real box.
     */
    private static void openMessage(int mode) {
        needsRedrawFrame = true;
        saveOnClose = false;
        phase = 1;
        screenMode = mode;
        phaseTicks = 0;
        messageBlocking = false;
        contentHeight = 0;
        posY = 152;
        homeY = posY;
        startTransition(5, 5);
        messageText = "";
        subtitleText = "";
        footerText = getString(71);
        leftItem = -1;
        rightItem = -1;
        alignment = 3;
        autoPageCounter = 0;
        glyphWidths = null;
        resetKeys(0);
    }

    private static void openBlockingMessage(int mode) {
        openMessage(mode);
        // Must follow openMessage, which clears messageBlocking.
        messageBlocking = true;
    }

    /**
     * Modes 3 and 4 need this call. With the counter left at 0, the first update takes it to -1
     * and closes the screen at once.
     */
    private static void setAutoPage(int delay) {
        autoPageCounter = delay;
        autoPageDelay = delay;
        resetKeys(0);
    }

    private static void setMessageText(String text) {
        messageText = text;
    }

    private static void setPages(String[] lines) {
        pageLines = lines;
        pageIndex2 = 0;
    }

    private static void wrapMessage() {
        int width = 216;
        if (leftItem != -1) {
            width -= 60;
        }
        // modes 2 and 4 show one page of pageLines at a time
        if (screenMode != 2 && screenMode != 4) {
            // Only the first 100 entries of the wrap result are copied, so wrapText must return at
            // least 100. Entry 0 is read as the line count.
            glyphWidths = new short[100];
            System.arraycopy(activeTextBox.wrapText(messageText, width), 0, glyphWidths, 0, 100);
            return;
        }
        glyphWidths = new short[100];
        System.arraycopy(activeTextBox.wrapText(pageLines[pageIndex2], width), 0, glyphWidths, 0, 100);
    }

    private static void updatePadding() {
        leftPad = 0;
        rightPad = 0;
        if (leftItem != -1) {
            leftPad = 60;
        }
        if (rightItem != -1) {
            rightPad = 70;
        }
    }

    private static void measureMessage() {
        updatePadding();
        contentHeight = 0;
        // height = lines * line height + 5 between lines + 8 margin
        if (screenMode != 2 && screenMode != 4) {
            wrapMessage();
            int height;
            // Example: 3 lines in a 12 px font give 2*5 + 3*12 + 8 = 54 px. The font byte is
            // masked so it is read as unsigned.
            if ((height = (glyphWidths[0] - 1) * 5 + glyphWidths[0] * (activeTextBox.fontMetrics[0] & 0xff) + 8) > contentHeight) {
                contentHeight = height;
            }
        } else {
            int width = 216 - leftPad;
            // Paged modes size the box to the tallest page, so it does not resize as pages turn.
            // Each page's line count is read from Sprite.wrapBuffer right after its wrapText call.
            for (int i = 0; i < pageLines.length; i++) {
                activeTextBox.wrapText(pageLines[i], width);
                int height;
                if ((height = (Sprite.wrapBuffer[0] - 1) * 5 + Sprite.wrapBuffer[0] * (activeTextBox.fontMetrics[0] & 0xff) + 8) > contentHeight) {
                    contentHeight = height;
                }
            }
            pageIndex2 = 0;
        }
        // rightPad reserves 70 px below the text for the prompt, which is drawn at posY -
        // rightPad/2.
        if (rightItem != -1) {
            contentHeight += rightPad;
        }
    }

    private static void drawMessageFrame() {
        int halfHeight = boxHeight / 2;
        int savedStyle = activeTextBox.fontStyle;
        // The subtitle is drawn in style 1, and the caller's style is restored afterwards.
        activeTextBox.setFontStyle(1);
        drawPanelFrame(screenGraphics, posY - halfHeight, boxHeight, true, activeTextBox, subtitleText, true, false);
        activeTextBox.setFontStyle(savedStyle);
    }

    private static void setSubtitleText(String text) {
        subtitleText = text;
    }

    private static void setFooterText(String text) {
        footerText = text;
    }

    /**
     * Enter/exit kinds: 0 grows or shrinks the height; 1 and 2 slide horizontally by 240; 3 and 4
     * come from or go to off-screen rows -149 and 447; 5 is instant. Kinds 2, 3 and 4 leave posY
     * or offsetX as they were.
     */
    private static void startTransition(int enter, int exit) {
        enterTransition = enter;
        exitTransition = exit;
        offsetX = 0;
        switch (enterTransition) {
            case 0:
                boxHeight = 4;
                offsetX = 0;
                posY = homeY;
                return;
            case 1:
                boxHeight = contentHeight;
                offsetX = -240;
                posY = homeY;
                return;
            case 2:
                boxHeight = contentHeight;
                offsetX = 240;
                return;
            case 3:
                boxHeight = contentHeight;
                posY = -149;
                return;
            case 4:
                boxHeight = contentHeight;
                posY = 447;
                return;
            case 5:
                boxHeight = contentHeight;
                posY = homeY;
                break;
            default:
                break;
        }
    }

    /**
     * phase 1 runs the enter animation, phase 2 waits according to screenMode, and phase 3 runs
     * the exit animation. Every transition step is 32 per tick.
     */
    private static void updateMessage() {
        phaseTicks++;
        switch (phase) {
            case 1:
                if (phaseTicks == 1) {
                    updatePadding();
                    wrapMessage();
                }
                switch (enterTransition) {
                    case 0:
                        // Example: from 4, a 54 px box grows 8, 16, 32, 64 and is then clamped, so
                        // it opens in 4 ticks.
                        boxHeight *= 2;
                        if (boxHeight >= contentHeight) {
                            boxHeight = contentHeight;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 1:
                        // Sliding in from -240 takes 8 ticks, since 7 steps of 32 still leave it
                        // short.
                        offsetX += 32;
                        if (offsetX >= 0) {
                            offsetX = 0;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 2:
                        offsetX -= 32;
                        if (offsetX <= 0) {
                            offsetX = 0;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 3:
                        posY += 32;
                        if (posY >= homeY) {
                            posY = homeY;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 4:
                        posY -= 32;
                        if (posY <= homeY) {
                            posY = homeY;
                            phaseTicks = 0;
                            phase = 2;
                        }
                        break;
                    case 5:
                        phaseTicks = 0;
                        phase = 2;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (screenMode) {
                    case 1:
                        if (pressedKey != 0) {
                            phaseTicks = 0;
                            phase = 3;
                        }
                        break;
                    case 2:
                        if (pressedKey != 0) {
                            pageIndex2++;
                            glyphWidths = null;
                            // After the last page, the index steps back so drawing during the exit
                            // still finds a valid page.
                            if (pageIndex2 == pageLines.length) {
                                pageIndex2--;
                                phaseTicks = 0;
                                phase = 3;
                            }
                        }
                        break;
                    case 3:
                        // The screen closes when the countdown runs out or any key is pressed. A
                        // save happens only if saveOnClose was set.
                        autoPageCounter--;
                        if (autoPageCounter > 0 && pressedKey == 0) {
                            break;
                        }
                        phaseTicks = 0;
                        phase = 3;
                        if (saveOnClose) {
                            saveRecords(true);
                        }
                        break;
                    case 4:
                        autoPageCounter--;
                        if (autoPageCounter > 0 && pressedKey == 0) {
                            break;
                        }
                        // Each page gets the full delay again.
                        autoPageCounter = autoPageDelay;
                        pageIndex2++;
                        glyphWidths = null;
                        if (pageIndex2 == pageLines.length) {
                            pageIndex2--;
                            phaseTicks = 0;
                            phase = 3;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (exitTransition) {
                    case 0:
                        // The exit halves the height, finishing once it drops below 4.
                        boxHeight /= 2;
                        if (boxHeight < 4) {
                            endTransition();
                            return;
                        }
                        break;
                    case 1:
                        offsetX += 32;
                        if (offsetX >= 240) {
                            endTransition();
                            return;
                        }
                        break;
                    case 2:
                        offsetX -= 32;
                        if (offsetX <= -240) {
                            endTransition();
                            return;
                        }
                        break;
                    case 3:
                        posY += 32;
                        if (posY >= 447) {
                            endTransition();
                            return;
                        }
                        break;
                    case 4:
                        posY -= 32;
                        if (posY <= -149) {
                            endTransition();
                            return;
                        }
                        break;
                    case 5:
                        endTransition();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private static void drawMessage(Graphics graphics) {
        int centerX = 0;
        int textWidth = 216;
        if (leftItem != -1) {
            textWidth -= 60;
        }
        if (alignment == 3 || alignment == 6) {
            // Centred text sits on x = 120 plus the slide offset, shifted right by half the left
            // icon column.
            centerX = 120 + offsetX;
            if (leftPad != 0) {
                centerX += leftPad >> 1;
            }
        }
        int textX = centerX;
        if (alignment == 6) {
            int width = 216;
            if (leftItem != -1) {
                width -= 60;
            }
            // Alignment 6 draws from the left edge of the text column, half the column width left
            // of centre.
            textX -= width >> 1;
        }
        int textY = posY;
        String text = messageText;
        if (screenMode == 2 || screenMode == 4) {
            text = pageLines[pageIndex2];
            wrapMessage();
        }
        // The frame and any single-page text are drawn only once per redraw request. Paged text is
        // drawn on every frame below, because the page can change.
        if (needsRedrawFrame) {
            drawMessageFrame();
            if (screenMode != 2 && screenMode != 4) {
                activeTextBox.lineSpacing = 5;
                activeTextBox.drawText(screenGraphics, text, glyphWidths, textX, textY + 0, 0, -1, alignment);
            }
            needsRedrawFrame = false;
        }
        graphics.drawImage(backgroundImage2, 0, 0, 0);
        if (screenMode == 2 || screenMode == 4) {
            activeTextBox.lineSpacing = 5;
            activeTextBox.drawText(graphics, text, glyphWidths, textX, textY + 0, 0, -1, alignment);
        }
        if (leftItem != -1) {
            // The icon is centred between x = 5 and the left edge of the text. Example: centerX
            // 150 and width 156 put the edge at 72, giving (72 - 5 >> 1) + 5 = 38.
            int iconX = (centerX - (textWidth >> 1) - 5 >> 1) + 5;
            drawItemIcon(graphics, leftItem, iconX, posY + 0, false);
            drawItemLabel(graphics, leftItem, iconX, posY + 0);
        }
        if (footerText != null) {
            drawMenuFooter(graphics, activeTextBox, footerText, 1);
        }
        graphics.setClip(0, 0, 240, 298);
        if (rightItem != -1 && phase == 2 && rightItem == 1000) {
            // Animation positions are shifted left 8 bits, as the positions it is given carry 8
            // fractional bits.
            promptAnimation.x = centerX << 8;
            promptAnimation.y = posY - rightPad / 2 << 8;
            promptAnimation.advanceFrame();
            promptAnimation.drawFrame(graphics);
        }
    }

    private static void endTransition() {
        screenMode = -1;
        resetKeys(0);
        // -1 makes both status sections of drawStatus repaint on the next call.
        dirtyFlag = -1;
        dirtyCount = -1;
        for (int i = 0; i < 49; i++)
            tileStates[i] = 2;
        iconsVisible = false;
    }

    /**
     * screenMode -1 means no message screen is open; endTransition sets it.
     */
    private static boolean isScreenOpen() {
        if (screenMode != -1) {
            return true;
        }
        return false;
    }

    private static void addEntity(Animation entity) {
        insertEntity(entity, 0);
    }

    // keeps entities sorted by depth
    private static void insertEntity(Animation entity, int depth) {
        // The list holds at most 256 entities. Inserting into a full list drops the entity
        // silently.
        if (entityTotal != 256) {
            entity.depth = depth;
            int slot = entityTotal;
    
            while (true) {
                if (slot > 0) {
                    // The strict comparison places a new entity after any existing ones with the
                    // same depth. Equal depths therefore keep insertion order, and the list stays
                    // sorted ascending by depth.
                    if (entities[slot-1].depth > depth) {
                        --slot;
                        continue;
                    }
                }
    
                for (int i = entityTotal; i > slot; --i) {
                    entities[i] = entities[i-1];
                }
    
                entities[slot] = entity;
                ++entityTotal;
                return;
            }
        }
    }

    /**
     * markActive and markInactive only change aliveCount when the flag actually flips. This keeps
     * the count equal to the number of alive entities no matter how often they are called.
     */
    private static void markActive(Animation obj) {
        if (!obj.alive) {
            obj.alive = true;
            ++aliveCount;
        }
    
    }

    public static void markInactive(Animation obj) {
        if (obj.alive) {
            obj.alive = false;
            --aliveCount;
        }
    
    }

    /**
     * Updates every entity and removes those whose state is 0, fixing aliveCount for any removed
     * entity still marked alive.
     */
    private static void updateEntities() {
        int count = 0;

        int i;
        for(i = 0; i < entityTotal; ++i) {
           if (entities[i].state == 0) {
              if (entities[i].alive) {
                 --aliveCount;
              }

              entities[i] = null;
              ++count;
           } else if (cityType >= 37 && cityType <= 41) {
              if (entities[i].state == 3) {
                 entities[i].update();
              }
           } else {
              entities[i].update();
           }
        }

        // Compaction slides survivors down in their original order, so the depth sort still holds.
        // Example: [A, null, B, null, C] becomes [A, B, C] and entityTotal drops from 5 to 3.
        if (count > 0) {
           int ii = 0;

           for(i = 0; i < entityTotal; ++i) {
              if (entities[i] == null) {
                 if (ii <= i) {
                    ii = i + 1;
                 }

                 while(ii < entityTotal && entities[ii] == null) {
                    ++ii;
                 }

                 if (ii == entityTotal) {
                    break;
                 }

                 entities[i] = entities[ii];
                 entities[ii] = null;
              }
           }

           entityTotal -= count;
        }

     }

    private static void drawEntities(Graphics graphics) {
        int i;
        if (hasUnmatched && !isComplete && !isScreenOpen()) {
           // This relies on the depth sort: entities at depth 50 or less are drawn under the
           // player, and the rest are drawn over it. The player is drawn only while no message
           // screen is open.
           for(i = 0; i < entityTotal && entities[i].depth <= 50; ++i) {
              entities[i].draw(graphics);
           }

           drawPlayer(graphics);

           for(; i < entityTotal; ++i) {
              entities[i].draw(graphics);
           }
        } else {
           for(i = 0; i < entityTotal; ++i) {
              if (cityType >= 37 && cityType <= 41) {
                 if (entities[i].state == 3) {
                    entities[i].draw(graphics);
                 }
              } else {
                 entities[i].draw(graphics);
              }
           }
        }

     }

    private static void clearEntities() {
        for (int i=0;i<entityTotal;i++)
            entities[i]=null;
        aliveCount=0;
        activeCount=0;
        entityTotal=0;
    }

    /* Save/load functions */
    private static int writeInt(byte[] buffer, int offset, int value)
    {
       // Writes value as 4 bytes, little-endian (low byte first), and returns the offset just past
       // them. readInt reads the same order back.
       int next = offset + 1;
       buffer[offset] = (byte)(value & 0xff);
       offset = next + 1;
       buffer[next] = (byte)(value >>> 8 & 0xff);
       next = offset + 1;
       buffer[offset] = (byte)(value >>> 16 & 0xff);
       buffer[next++] = (byte)(value >>> 24 & 0xff);
       return next;
    }

    private static int readInt(byte[] buffer, int offset)
    {
       // Reads a little-endian int at offset without moving the caller's offset, so every caller
       // adds 4 itself.
       offset++;
       int value = buffer[offset - 1] & 0xff;
       value |= (buffer[offset++] & 0xff) << 8;
       value |= (buffer[offset++] & 0xff) << 16;
       value |= (buffer[offset] & 0xff) << 24;
       return value;
    }

    /**
     * Saves (save true) or loads (save false) the whole progress record. The load sequence must
     * read fields in exactly the order, width and packing the save sequence writes them. Any field
     * added, removed or reordered on one side shifts every later field on the other.
     */
    private static void saveRecords(boolean save)
    {
       RecordStore store = null;
 
       try
       {
          store = RecordStore.openRecordStore(recordStoreName, true);
          RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
          if (save)
          {
             // The writes below take 309 bytes: 16 four-byte ints, 24 bytes of colScores, 64 cell
             // bytes, 8 key bytes, 16 inventory bytes, 90 bytes for the six 15-byte achievement
             // arrays plus 15 more for achievementData6, and 6 single bytes. If recordSize is
             // smaller, a write throws, the catch below swallows it, and nothing is stored.
             byte[] data = new byte[recordSize];
             int offset = 0;
             offset = writeInt(data, offset, defaultOrder);
             offset = writeInt(data, offset, fillCount);
             offset = writeInt(data, offset, bestGroup);
             offset = writeInt(data, offset, bestStepB);
             offset = writeInt(data, offset, secretsFound);
             offset = writeInt(data, offset, bestLevelScore);
             offset = writeInt(data, offset, lastScore);
             // Only the low 8 bits of soundVolume are kept.
             data[offset] = (byte) (soundVolume & 255);
             offset++;
             offset = writeInt(data, offset, elapsedSeconds);
             offset = writeInt(data, offset, bestPercent);
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = achievementData6[i];
                offset++;
             }

             // Flag byte layout: bit 0 is blockInput, bits 2-3 are hintsLeft (so only 0..3
             // survive), bit 4 is compactLayout, bit 5 is bonusActive. Bit 1 is not used.
             int flags = 0;

             if(blockInput)
             {
                flags = flags | 1;
             }

             flags = flags | (hintsLeft & 3) << 2;

             if(compactLayout)
             {
                flags = flags | 1 << 4;
             }
    
             if(bonusActive)
             {
                flags = flags | 1 << 5;
             }
    
             data[offset] = (byte) (flags & 255);
             offset++;

             // Second flag byte: bit 0 is hasExtraBit, bit 1 is hasMoreBit.
             int extraFlags = 0;
    
             if(hasExtraBit)
             {
                extraFlags = extraFlags | 1;
             }
             if(hasMoreBit)
             {
                extraFlags = extraFlags | 1 << 1;
             }
             
             data[offset] = (byte) extraFlags;
             offset++;

             offset = writeInt(data, offset, flagsA);
             offset = writeInt(data, offset, flagsB);

             data[offset] = lastMode;
             offset++;
    
             for (int i = 0; i < 6; i++)
             {
                offset = writeInt(data, offset, colScores[i]);
             }
    
             offset = writeInt(data, offset, floodCount);
             offset = writeInt(data, offset, bestTime);
             offset = writeInt(data, offset, snapA);
             offset = writeInt(data, offset, hintTotal);
             offset = writeInt(data, offset, bestChain);
             offset = writeInt(data, offset, hitsLanded);
             offset = writeInt(data, offset, distanceTravelled);
             offset = writeInt(data, offset, jumpCount);
             offset = writeInt(data, offset, animPhase);

             data[offset] = (byte)cellsRevealed;
             offset++;
    
             data[offset] = (byte)colorIndex;
             offset++;
    
             // each cell packs its type in the low nibble and its metadata in the high nibble
             for (int i = 0; i < 8 * 8; i++)
             {   
                // The type must stay within 0..15, or it spills into the metadata nibble.
                data[offset] = (byte) (cellTypes[i] + (cellMetadata[i] << 4));
                offset++;
             }
    
             for (int i = 0; i < 8; i++)
             {
                data[offset] = keyBuffer[i];
                offset++;
             }
    
             for (int i = 0; i < 4 * 4; i++)
             {
                data[offset] = inventory[i];
                offset++;
             }
    
             data[offset] = (byte) (achievementMask & 255);
             offset++;
    
             data[offset] = (byte) (unlockedMask & 255);
             offset++;

             for (int i = 0; i < 15; i++)
             {
                data[offset] = achievementData0[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = achievementData1[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = achievementData2[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = achievementData3[i];
                offset++;
             }
    
             for (int i = 0; i < 15; i++)
             {
                data[offset] = achievementData4[i];
                offset++;
             }

             for (int i = 0; i < 15; i++)
             {
                data[offset] = achievementData5[i];
                offset++;
             }

             // This is the last field, so the returned offset is not needed.
             writeInt(data, offset, animTimer);
    
             // The store only ever holds one record: the first one found is overwritten, and a new
             // one is added only when the store is empty.
             if (enumeration.hasNextElement())
             {
                store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
             }
             else
             {
                store.addRecord(data, 0, data.length);
             }
           }
           else
           {
              resetGameState();
              // With no saved record, audioReady stays true after the reset. Once a record exists,
              // it becomes true again only after the bytes up to unlockedMask have been read.
              audioReady = true;

              if (enumeration.hasNextElement())
              {
                 audioReady = false;
                 byte[] record = store.getRecord(enumeration.nextRecordId());
                 int offset = 0;

                 defaultOrder = readInt(record, offset);
                 offset += 4;

                 fillCount = readInt(record, offset);
                 offset += 4;
    
                 bestGroup = readInt(record, offset);
                 offset += 4;
    
                 bestStepB = readInt(record, offset);
                 offset += 4;
    
                 secretsFound = readInt(record, offset);
                 offset += 4;

                 bestLevelScore = readInt(record, offset);
                 offset += 4;

                 lastScore = readInt(record, offset);
                 offset += 4;
    
                 // The stored byte is read back signed, so a saved value of 128..255 comes back
                 // negative.
                 offset++;
                 soundVolume = record[offset - 1];

                 elapsedSeconds = readInt(record, offset);
                 offset += 4;

                 bestPercent = readInt(record, offset);
                 offset += 4;

                 for (int i = 0; i < 15; i++)
                 {
                    achievementData6[i] = record[offset];
                    offset++;
                 }
                 
                 byte flags = record[offset];
                 offset++;
                 blockInput = false;
    
                 if((flags & 1) != 0)
                 {
                    blockInput = true;
                 }
    
                 // hintsLeft is limited to 0..3 by its 2-bit field.
                 hintsLeft = flags >> 2 & 3;
    
                 compactLayout = (flags & 1 << 4) != 0;
    
                 bonusActive = (flags & 1 << 5) != 0;

                 byte extraFlags = record[offset];
                 offset++;
    
                 hasExtraBit = (extraFlags & 1) != 0;
    
                 hasMoreBit = (extraFlags & 1 << 1) != 0;
    
                 flagsA = readInt(record, offset);
                 offset += 4;
    
                 flagsB = readInt(record, offset);
                 offset += 4;
    
                 lastMode = record[offset];
                 offset++;
    
                 for (int i = 0; i < 6; i++)
                 {
                    colScores[i] = readInt(record, offset);
                    offset += 4;
                 }

                 floodCount = readInt(record, offset);
                 offset += 4;
    
                 bestTime = readInt(record, offset);
                 offset += 4;
    
                 snapA = readInt(record, offset);
                 offset += 4;
    
                 hintTotal = readInt(record, offset);
                 offset += 4;
    
                 bestChain = readInt(record, offset);
                 offset += 4;
    
                 hitsLanded = readInt(record, offset);
                 offset += 4;
    
                 distanceTravelled = readInt(record, offset);
                 offset += 4;

                 jumpCount = readInt(record, offset);
                 offset += 4;
    
                 animPhase = readInt(record, offset);
                 offset += 4;

                 cellsRevealed = record[offset];
                 offset++;

                 colorIndex = record[offset];
                 offset++;

                 for (int i = 0; i < 8 * 8; i++)
                 {
                    cellTypes[i] = (byte) (record[offset] & 15);
                    cellMetadata[i] = (byte) (record[offset] >> 4);
                    offset++;
                 }

                 for (int i = 0; i < 8; i++)
                 {
                    keyBuffer[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 4 * 4; i++)
                 {
                    inventory[i] = record[offset];
                    offset++;
                 }

                 achievementMask = record[offset];
                 offset++;

                 unlockedMask = record[offset];
                 offset++;

                 audioReady = true;

                 for (int i = 0; i < 15; i++)
                 {
                    achievementData0[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    achievementData1[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    achievementData2[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    achievementData3[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    achievementData4[i] = record[offset];
                    offset++;
                 }

                 for (int i = 0; i < 15; i++)
                 {
                    achievementData5[i] = record[offset];
                    offset++;
                 }

                 animTimer = readInt(record, offset);
              }
           }
    
          enumeration.destroy();
       }
       catch (Exception e)
       {
          e.printStackTrace();
       }
       // The store is closed whether or not the code above threw. A load that fails partway keeps
       // every field already assigned.
       try
          {
             if (store != null)
             {
                store.closeRecordStore();
             }
          }
          catch (Exception e)
          {
             e.printStackTrace();
          }
    }

    /**
     * Queues one unlock bit for flag in itemFlags/itemValues, but only when hintsLeft is nonzero.
     * hintsLeft 1 checks against flagsA, while 2 or 3 checks against flagsB. The mask itself is
     * never changed here.
     */
    private static void addUnlockFlag(int flag)
    {
       if(hintsLeft != 0)
       {
          int unlockBit = 0;
          int mask = 0;
    
          if(hintsLeft == 1)
          {
             mask = flagsA;
          }
          else
          {
             mask = flagsB;
          }
    
          // Checks run in this order, so only the first match counts. Exactly 21 beats bit 128,
          // which beats any of bits 8-11 (3840), which beats bit 12 (4096).
          if(flag == 21)
          {
             if((mask & 1 << 2) == 0)
             {
                unlockBit = 1 << 2;
             }
          }
          else if((flag & 128) != 0)
          {
             if((mask & 1 << 3) == 0)
             {
                unlockBit = 1 << 3;
             }
          }
          else if((flag & 3840) != 0)
          {
             if((mask & 1 << 5) == 0)
             {
                unlockBit = 1 << 5;
             }
          }
          else if((flag & 4096) != 0)
          {
             if((mask & 1 << 4) == 0)
             {
                unlockBit = 1 << 4;
             }
          }
    
          // A bit already set in the mask gives 0 and queues nothing. A bit already queued is not
          // added twice.
          if(unlockBit != 0)
          {
             for(int i = 0; i < extraFlagCount; i++)
             {
                if(itemFlags[i] == unlockBit)
                {
                   return;
                }
             }
    
             itemFlags[extraFlagCount] = unlockBit;
             itemValues[extraFlagCount] = flag;
    
             extraFlagCount++;
          }
       }
    }   
}
