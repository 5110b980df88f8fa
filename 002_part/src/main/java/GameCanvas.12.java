import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas - Main game canvas and logic handler
 */
public final class GameCanvas extends Canvas
        implements Runnable {

    public static int anchorX = 146;
    public static int anchorY = 148;
    public static String statusText;
    public static boolean isRunning = true;
    public static long lastTickTime;
    public static boolean isPaused = false;
    public static int frameDelay = 31;
    public static Image backgroundImage;
    public static boolean isDragging = false;
    public static boolean inTick = false;
    public static boolean gameOver = false;
    public static boolean isSelect = false;
    public static boolean exiting = false;
    public static boolean exitRequested = false;
    public static boolean isMuted = false;
    public static boolean isLoaded = false;
    public static final int[] levelThresholds = {15, 31, 48, 64, 80};
    public static final int[] blockHeights = {162, 185, 76, 120, 151, 81, 126, 151};
    public static final byte[] encodedLevel;
    public static final boolean[] unlockedLevels;
    public static long lastFrameTime2;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    public static int frameCounter;
    public static Sprite achievementEntry;
    public static int pageIndex;
    public static int achievementCount;
    public static int fortuneStep;
    public static int achievementTitleIndex;
    public static int animFrame;
    public static int cursorPhase;
    public static int textLineHeight;
    public static int levelIndex;
    public static int[] columnX;
    public static int[] rowY;
    public static int mapWidth;
    public static int mapHeight;
    public static int[] tileTypes;
    public static int[] cellCharge;
    public static int[] comboMarks;
    public static int[] fallDelays;
    public static int[] boardTiles;
    public static int bonusCount;
    public static int[] tileOffsetX;
    public static int[] tileOffsetY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] itemCounts;
    public static int boardOriginX;
    public static int boardOriginY;
    public static int boardState;
    public static int achievementTicks;
    public static int moveDirection;
    public static int gameMode;
    public static int matchCount2;
    public static int matchedCellCount;
    public static int[] comboLengths;
    public static int[] comboStarts;
    public static byte[] comboTypes;
    public static int comboIndex;
    public static int levelNumber;
    public static int score;
    public static int hoverIndex;
    public static String currentLabel;
    public static int comboTotal;
    public static int comboScore;
    public static String moveText;
    public static String turnText;
    public static int[] hintFlags;
    public static boolean initialized;
    public static int pendingMoves;
    public static int hintTimer;
    public static int scrollPos;
    public static int scrollStart;
    public static int scrollEnd;
    public static int scrollTicks;
    public static boolean hasCheat;
    public static boolean isRefreshing;
    public static int[] colorUsage;
    public static int totalMoves;
    public static int matchedCount;
    public static int dragOriginTile;
    public static int keyState2;
    public static int dirtyFlag;
    public static int dirtyCount;
    public static Sprite buttonSprite;
    public static Sprite[] sprites;

    // Once the hint timer passes 42, an effect is spawned on a random special tile.
    private static void highlightHint(Graphics graphics) {
        if (GameCanvas.hintTimer > 42) {
            int i2 = 0;
            // The stride is always 7, whatever mapWidth is, so the board is a fixed 7x7 array of
            // 49 cells.
            for(int c = 0, pos = 0; c < GameCanvas.mapHeight; c++, pos+=7)
            {
                for(int l = 0, pos1 = pos; l < GameCanvas.mapWidth; l++, pos1++)
                {
                    if (GameCanvas.boardTiles[pos1] == 256 || GameCanvas.boardTiles[pos1] == 512 || GameCanvas.boardTiles[pos1] == 768) i2++;
                }
            }
            if (i2 > 0) {
                i2 = GameCanvas.randomBelow(i2);
                int currentIndex = -1;
                for(int c = 0, pos = 0; c < GameCanvas.mapHeight; c++, pos+=7)
                {
                    for(int l = 0, pos1 = pos; l < GameCanvas.mapWidth; l++, pos1++)
                    {
                        // Short-circuit && means currentIndex advances only on special tiles, so
                        // the random pick is a zero-based index among them alone.
                        if ((GameCanvas.boardTiles[pos1] == 256 || GameCanvas.boardTiles[pos1] == 512 || GameCanvas.boardTiles[pos1] == 768) && i2 == ++currentIndex) {
                            addEffectAt(pos1);
                            GameCanvas.hintTimer = 0;
                            // Setting both loop variables to their bounds ends both loops after
                            // the first hit.
                            c = GameCanvas.mapHeight;
                            l = GameCanvas.mapWidth;
                        }
                    }
                }

            }
        }
        // The timer only counts while boardState is 0, so no hint spawns during other board
        // states.
        if (boardState == 0) {
            GameCanvas.hintTimer++;
        }
    }

    private static void addEffectAt(int index) {
        // Example: index 17 is column 3, row 2.
        int x = (GameCanvas.boardOriginX + GameCanvas.columnX[index % 7]);
        int y = (GameCanvas.boardOriginY + GameCanvas.rowY[index / 7]);
        addEntity(new Animation(1, new int[]{0}, sprites[39], x, y));
    }

    private static void updateLabel(Sprite sprite) {
        // hoverIndex caches the last score drawn. A value of -1 means nothing has been drawn yet,
        // so there is no old text to erase.
        if (hoverIndex != score) {
            if (hoverIndex != -1) {
                sprite.measure(currentLabel);
                // The old label is erased by repainting the background under its measured width
                // before the new one is drawn. Anchor 24 is RIGHT|TOP.
                clipRedraw(237 - Sprite.textWidth, 1, Sprite.textWidth, Sprite.textHeight);
            }
            int lastColor = sprite.color;
            currentLabel = formatCurrency(score);
            sprite.drawString(screenGraphics, currentLabel, 237, 1, 24);
            String levelStr = new StringBuffer().append(getString(72)).append(" ").append(Integer.toString(levelNumber + 1)).toString();
            if (!levelStr.equals(moveText)) {
                if (hoverIndex != -1) {
                    sprite.measure(moveText);
                    clipRedraw(3, 11, Sprite.textWidth, Sprite.textHeight);
                }
                moveText = levelStr;
                sprite.drawString(screenGraphics, moveText, 3, 1, 20);
                sprite.setColor(0);
                sprite.drawString(screenGraphics, formatCurrency(itemCounts[levelIndex + 1]), 237, 297, 40);
            } else if (hoverIndex == -1) {
                sprite.drawString(screenGraphics, moveText, 3, 1, 20);
                sprite.setColor(0);
                sprite.drawString(screenGraphics, formatCurrency(itemCounts[levelIndex + 1]), 237, 297, 40);
            }
            hoverIndex = score;
            // The colour is restored because the item count above was drawn with colour 0.
            sprite.setColor(lastColor);
        }
    }

    private static void updateMovesText() {
        if (dragOriginTile != matchedCount) {
            // Example: 5 matched with 10 moves left shows "5/15". dragOriginTile caches the drawn
            // value, and -1 means it was never drawn.
            String str = new StringBuffer().append(matchedCount).append("/").append(totalMoves + matchedCount).toString();
            if (dragOriginTile != -1) {
                buttonSprite.measure(turnText);
                sprites[7].draw(screenGraphics, 7, 120, 153, 0, 0, 0);
            }
            turnText = str;
            buttonSprite.drawString(screenGraphics, turnText, 4, 1, 20);
            dragOriginTile = matchedCount;
        }
    }

    private static void clipRedraw(int clipX, int clipY, int clipW, int clipH) {
        int currX = screenGraphics.getClipX();
        int currY = screenGraphics.getClipY();
        int currW = screenGraphics.getClipWidth();
        int currH = screenGraphics.getClipHeight();
        // The caller's clip is saved and restored, so the repaint stays inside this rectangle.
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
        sprites[1].draw(screenGraphics, 0, 0, 0, 0, 0, 0);
        drawInGameBackground();
        screenGraphics.setClip(currX, currY, currW, currH);
    }

    private static void updateTitle() {
        if (score != hoverIndex) {
            if (hoverIndex != -1) {
                buttonSprite.measure(currentLabel);
                if (gameMode == 8) {
                    clipRedraw(3, 11, Sprite.textWidth, Sprite.textHeight);
                } else {
                    clipRedraw(236 - Sprite.textWidth, 297 - Sprite.textHeight, Sprite.textWidth, Sprite.textHeight + 1);
                }
            }
            currentLabel = formatCurrency(score);
            // Mode 8 puts the label top-left and other modes put it bottom-right. Anchor 40 is
            // RIGHT|BOTTOM.
            if (gameMode == 8) {
                buttonSprite.drawString(screenGraphics, currentLabel, 3, 1, 20);
            } else {
                buttonSprite.drawString(screenGraphics, currentLabel, 236, 297, 40);
            }
            hoverIndex = score;
        }
    }

    public static void resetScroll() {
        scrollPos = 0;
        // A value of -1 never equals a string length, so the next drawScrollingText call starts
        // from the beginning.
        scrollStart = -1;
        scrollEnd = -1;
        scrollTicks = 0;
    }

    public static void drawScrollingText(Graphics g, Sprite sprite, String str, int x, int y, int something, boolean push) {
        // Each call shows the next window of up to `something` characters. After the last window,
        // an empty window resets scrollPos, and the following call starts again.
        if (scrollPos < something && scrollEnd != str.length()) {
            scrollStart = 0;
            scrollEnd = findScrollEnd(str, scrollStart, something);
            scrollPos = something;
        } else if (scrollEnd < str.length()) {
            scrollStart = scrollEnd;
            scrollEnd = findScrollEnd(str, scrollStart, something);
        } else {
            scrollStart = scrollEnd;
            scrollPos = 0;
        }
        sprite.measure(str);
        x -= Sprite.textWidth >> 1;
        // With push set, the full string is drawn only for the first 30 ticks, and after that only
        // the window is drawn.
        if (!push || scrollTicks < 30) {
            sprite.drawString(g, str, x, y, 20);
        }
        if (scrollEnd - scrollStart != 0) {
            String subStr = str.substring(scrollStart, scrollEnd);
            String preStr = str.substring(0, scrollStart);
            if (!preStr.equals("")) {
                sprite.measure(preStr);
                // The window is drawn over its own place in the full string. The offset is the
                // prefix width minus one.
                x += Sprite.textWidth - 1;
            }
            sprite.drawString(g, subStr, x, y, 20);
        } else if (!push) {
            scrollPos = 0;
            scrollStart = -1;
            scrollEnd = -1;
        }
        scrollTicks++;
    }

    private static int findScrollEnd(String str, int scrollStart, int scrollEnd) {
        int x = scrollStart;
        // This returns min(start + count, length). Example: length 10, start 8 and count 5 give
        // 10.
        while (x < str.length() && scrollEnd > 0) {
            scrollEnd--;
            x++;
        }
        return x;
    }

    private static void countMatches() {
        for (int i = 0; i < 49; i++) {
            comboMarks[i] = 0;
        }
        comboTotal = 0;
        comboScore = 0;
        comboIndex = 0;
        // Cells already counted in an earlier run are skipped as starting points, so a run is not
        // counted once per member cell.
        for (int r = 0, pos = 0; r < mapHeight; r++, pos+=7) {
            for (int c = 0, pos2 = pos; c < mapWidth; c++, pos2++) {
                if (comboMarks[pos2] == 0 && isMatchStart(c, r)) {
                    comboTotal += matchCount2;
                    comboScore += matchedCellCount;
                    for (int k = 0; k < 49; k++) {
                        comboMarks[k] += cellCharge[k];
                    }
                }
            }
        }
        // Each combo recorded in markMatches should match one counted run; a mismatch only gets
        // logged.
        if (comboIndex != comboTotal) {
            System.out.println(new StringBuffer().append("ERROR: _combo=").append(comboTotal).append(" _combo_index=").append(comboIndex).toString());
        }
        // Later isMatchStart calls record no combos until the next countMatches.
        comboIndex = -1;
    }

    private static boolean stepTowardsTargets(int speed) {
        boolean moving = false;
        for (int r = 0, pos = 0; r < mapHeight; r++, pos+=7) {
            for (int c = 0, pos2 = pos; c < mapWidth; c++, pos2++) {
                // A cell waits out its fall delay before it moves.
                if (fallDelays[pos2] > 0) {
                    fallDelays[pos2]--;
                    moving = true;
                    continue;
                }
                int cur_x = tileOffsetX[pos2];
                int target_x = enemyX[pos2];
                if (cur_x != target_x) {
                    // Once within one step of the target, the tile snaps to it, so it never
                    // overshoots.
                    if (Math.abs(cur_x - target_x) < speed) {
                        tileOffsetX[pos2] = target_x;
                    } else {
                        moving = true;
                        if (cur_x < target_x) {
                            tileOffsetX[pos2] += speed;
                        } else {
                            tileOffsetX[pos2] -= speed;
                        }
                    }
                }
                int cur_y = tileOffsetY[pos2];
                int target_y = enemyY[pos2];
                if (cur_y != target_y) {
                    if (Math.abs(cur_y - target_y) < speed) {
                        tileOffsetY[pos2] = target_y;
                    } else {
                        moving = true;
                        if (cur_y < target_y) {
                            tileOffsetY[pos2] += speed;
                        } else {
                            tileOffsetY[pos2] -= speed;
                        }
                    }
                }

            }
        }
        return moving;
    }

    private static boolean settleTowardsTargets(int speed) {
        boolean moving = false;
        for (int r = 0, pos = 0; r < mapHeight; r++, pos+=7) {
            for (int c = 0, pos2 = pos; c < mapWidth; c++, pos2++) {
                if (fallDelays[pos2] > 0) {
                    fallDelays[pos2]--;
                    moving = true;
                    continue;
                }
                int cur_x = tileOffsetX[pos2];
                int target_x = enemyX[pos2];
                if (cur_x != target_x) {
                    if (Math.abs(cur_x - target_x) < speed) {
                        cur_x = target_x;
                    } else {
                        moving = true;
                    }
                    // Each call halves the remaining distance. Example with speed 4 and 0 moving
                    // toward 32: 16, 24, 28, 30, then a snap to 32.
                    tileOffsetX[pos2] = (cur_x + target_x) / 2;
                }
                int cur_y = tileOffsetY[pos2];
                int target_y = enemyY[pos2];
                if (cur_y != target_y) {
                    if (Math.abs(cur_y - target_y) < speed) {
                        cur_y = target_y;
                    } else {
                        moving = true;
                    }
                    tileOffsetY[pos2] = (cur_y + target_y) / 2;
                }

            }
        }
        return moving;
    }

    private static void dropAllColumns() {
        moveDirection = 4;
        // Direction 4 collapses downward, starting from the bottom row, 6.
        for (int column = 0; column < 7; column++)
            collapseColumn(moveDirection, column, 6, true);

    }

    private static boolean tryMoveTile(int direction, int x, int y, boolean change) {
        // The move fails at the board edge or when the neighbour is unmovable. The tile at pos
        // itself is not checked.
        boolean move = true;
        int pos = x + y * 7;
        int tmp = tileTypes[pos];
        switch (direction) {
            case 1:
                if (x == 0) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos - 1])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos - 1];
                tileTypes[pos - 1] = tmp;
                if (change) {
                    // The tile now at pos is shifted back by one 32-pixel cell, so it is drawn
                    // from where it came from and then animates into place.
                    tileOffsetX[pos] -= 32;
                    tileOffsetX[pos - 1] += 32;
                }
                break;

            case 2:
                if (x == mapWidth - 1) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos + 1])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos + 1];
                tileTypes[pos + 1] = tmp;
                if (change) {
                    tileOffsetX[pos] += 32;
                    tileOffsetX[pos + 1] -= 32;
                }
                break;

            case 3:
                if (y == 0) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos - 7])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos - 7];
                tileTypes[pos - 7] = tmp;
                if (change) {
                    tileOffsetY[pos] -= 32;
                    tileOffsetY[pos - 7] += 32;
                }
                break;

            case 4:
                if (y == mapHeight - 1) {
                    move = false;
                    break;
                }
                if (!isMovable(tileTypes[pos + 7])) {
                    move = false;
                    break;
                }
                tileTypes[pos] = tileTypes[pos + 7];
                tileTypes[pos + 7] = tmp;
                if (change) {
                    tileOffsetY[pos] += 32;
                    tileOffsetY[pos + 7] -= 32;
                }
                break;

            default:
                break;
        }
        return move;
    }

    // Tile 26 is a fixed cell that never moves.
    private static boolean isBlocker(int tile) {
        return tile == 26;
    }

    private static boolean isMovable(int tile) {
        // This masks to the low byte, but isBlocker compares the whole value. A 26 with high bits
        // set is unmovable yet not a blocker.
        if ((tile & 0xff) != 26) return true;
        else return false;
    }

    private static void setTileType(int position, int tileType) {
        // colorUsage counts kinds 0..5 and stays correct only if tile kinds are changed through
        // this method.
        int i = tileTypes[position] & 0xff;
        if (i < 6) {
            colorUsage[i]--;
        }
        tileTypes[position] = tileType;
        i = tileTypes[position] & 0xff;
        if (i < 6) {
            colorUsage[i]++;
        }
    }

    // Lets tiles fall into empty cells (25) of a column, refilling from the top when allowed.
    private static void collapseColumn(int direction, int column, int width, boolean change) {
        boolean spawnNew = true;
        // Modes 4 and 9 never refill a column from the top.
        if (gameMode == 4 || gameMode == 9) {
            spawnNew = false;
        }
        // l is the lowest empty row still waiting for a tile, or -1 while none has been seen.
        // Blockers are skipped, so tiles fall past them.
        int l = -1;
        switch (direction) {
            case 4:
                for (int row = width; row >= 0; row--) {
                    int pos = column + row * 7;
                    int tile = tileTypes[pos];
                    if (isBlocker(tile)) {
                        continue;
                    }
                    if (tile == 25) {
                        l = row;
                        while (row >= 0) {
                            tile = tileTypes[column + row * 7];
                            if (tile != 25 && !isBlocker(tile)) {
                                break;
                            }
                            row--;
                        }
                        row++;
                        continue;
                    }
                    if (l == -1) {
                        continue;
                    }
                    tileTypes[column + l * 7] = tileTypes[pos];
                    tileTypes[pos] = 25;
                    if (change) {
                        tileOffsetY[column + l * 7] += 32 * (row - l);
                        tileOffsetY[pos] = row * 32;
                    }
                    // After a fill, l moves up to the next non-blocker row, which becomes the next
                    // row to fill.
                    for (l--; l >= 0; l--)
                        if (!isBlocker(tileTypes[column + l * 7])) {
                            break;
                        }

                    for (; row >= 0; row--) {
                        tile = tileTypes[column + row * 7];
                        if (tile != 25 && !isBlocker(tile)) {
                            break;
                        }
                    }

                    // The loop's row-- brings row back to the tile just found, so that tile is
                    // handled next.
                    row++;
                }

                if (l != -1) {
                    // Without change, the column is only compacted and no new tiles spawn.
                    if (!change) {
                        break;
                    }
                    if (spawnNew) {
                        for (int row = l; row >= 0; row--) {
                            int pos = column + row * 7;
                            if (!isBlocker(tileTypes[pos])) {
                                setTileType(pos, pickSlot(column, row));
                                tileOffsetX[pos] = column * 32;
                                // New tiles are stacked above the top edge in order. Example with
                                // l = 2: row 2 starts at -32, row 1 at -64 and row 0 at -96.
                                tileOffsetY[pos] = (-1 - l + row) * 32;
                            }
                        }

                        int delay = 0;
                        // Walking bottom-up, each moving cell gets an extra delay of 0, 1, 2 and
                        // so on, so lower tiles start falling first.
                        for (int row = mapHeight - 1; row >= 0; row--) {
                            int pos = column + row * 7;
                            if (tileOffsetY[pos] != enemyY[pos]) {
                                fallDelays[pos] += delay;
                                delay++;
                            }
                        }

                    } else {
                        tileTypes[column + l * 7] = 25;
                    }
                    break;
                }

                break;

            default:
                break;
        }
    }

    private static boolean hasThreeInLine(int x, int y) {
        int pos = x + y * 7;
        int tile = tileTypes[pos] & 0xff;
        if (tile == 25 || (tile & 0x80) != 0 || tile == 21 || isBlocker(tile)) {
            return false;
        }
        int matchCount = 1;
        for (int k = x - 1, p = pos - 1; k >= 0 && (tileTypes[p] & 0xff) == tile; p--, k--) {
            matchCount++;
        }

        for (int k = x + 1, p = pos + 1; k < 7 && (tileTypes[p] & 0xff) == tile; p++, k++) {
            matchCount++;
        }

        if (matchCount >= 3) {
            return true;
        }
        matchCount = 1;
        for (int k = y - 1, p = pos - 7; k >= 0 && (tileTypes[p] & 0xff) == tile; p -= 7, k--) {
            matchCount++;
        }

        for (int k = y + 1, p = pos + 7; k < 7 && (tileTypes[p] & 0xff) == tile; p += 7, k++) {
            matchCount++;
        }

        if (matchCount >= 3) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isMatchStart(int sx, int y) {
        int tile = tileTypes[sx + y * 7] & 0xff;
        if (tile == 25 || (tile & 0x80) != 0 || tile == 21 || isBlocker(tile)) {
            return false;
        }
        for (int i = 0; i < 49; i++) {
            cellCharge[i] = 0;
        }
        matchedCellCount = 0;
        matchCount2 = 0;
        markMatches(sx, y);
        if (matchCount2 > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Marks horizontal and vertical runs of three or more through (x, y) and records them as combos.
    private static void markMatches(int x, int y) {
        if (x < 0 || x >= 7 || y < 0 || y >= 7) {
            return;
        }
        int pos = x + y * 7;
        int tile = tileTypes[pos] & 0xff;
        // Bit 1 of cellCharge marks cells already in a run; a marked cell is not scanned
        // horizontally again.
        if ((cellCharge[pos] & 1) == 0) {
            int left;
            for (left = x; left >= 0 && tile == (tileTypes[left + y * 7] & 0xff); left--) ;
            int right;
            for (right = x; right < 7 && tile == (tileTypes[right + y * 7] & 0xff); right++) ;
            // left and right stop one cell past the run, so its length is right - left - 1 and
            // this test means three or more. Example: a run over columns 1..3 gives left 0 and
            // right 4.
            if (right - left > 3) {
                for (int i = left + 1; i < right; i++) {
                    cellCharge[i + y * 7] |= 1;
                }

                matchedCellCount += right - left - 1;
                matchCount2++;
                // Combos are recorded only while comboIndex is non-negative; countMatches opens
                // this window and closes it with -1.
                if (comboIndex >= 0) {
                    comboStarts[comboIndex] = (left + y * 7) + 1;
                    comboTypes[comboIndex] = 2;
                    comboLengths[comboIndex++] = (right - left) - 1;
                }
            }
        }
        // This only runs when no bit is set, so a cell just marked by the horizontal run above is
        // not scanned vertically.
        if ((cellCharge[pos] & 3) == 0) {
            int top;
            for (top = y; top >= 0 && tile == (tileTypes[x + top * 7] & 0xff); top--) ;
            int bottom;
            for (bottom = y; bottom < 7 && tile == (tileTypes[x + bottom * 7] & 0xff); bottom++) ;
            if (bottom - top > 3) {
                for (int i = top + 1; i < bottom; i++) {
                    cellCharge[x + i * 7] |= 1;
                }

                matchedCellCount += bottom - top - 1;
                matchCount2++;
                if (comboIndex >= 0) {
                    comboStarts[comboIndex] = x + (top + 1) * 7;
                    comboTypes[comboIndex] = 4;
                    comboLengths[comboIndex++] = (bottom - top) - 1;
                }
            }
        }
    }

    private static boolean isCompatibleTile(int tile, int pos) {
        // The neighbour must be a plain kind 0..5 other than this tile's kind with 0x80 removed.
        // Example: tile 130 excludes a neighbour of kind 2.
        return tileTypes[pos] >= 0 && tileTypes[pos] < 6 && tileTypes[pos] != tile - 128;
    }

    private static void findPossibleMoves() {
        pendingMoves = 0;
        for (int i = 0; i < 49; i++) {
            hintFlags[i] = 0;
        }

        int k = -1;
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                k++;
                // Tiles with bit 0x80 set count one pending move per compatible neighbour. Tile 21
                // counts one move on its own.
                if ((tileTypes[k] & 0x80) != 0) {
                    if (c > 0 && isCompatibleTile(tileTypes[k], k - 1)) {
                        pendingMoves++;
                    }
                    if (c < mapWidth - 1 && isCompatibleTile(tileTypes[k], k + 1)) {
                        pendingMoves++;
                    }
                    if (r > 0 && isCompatibleTile(tileTypes[k], k - 7)) {
                        pendingMoves++;
                    }
                    if (r < mapHeight - 1 && isCompatibleTile(tileTypes[k], k + 7)) {
                        pendingMoves++;
                    }
                }
                if (tileTypes[k] == 21) {
                    pendingMoves++;
                }
                // c == 6 stops k + 1 from wrapping into the next row.
                if (c == 6 || !isMovable(tileTypes[k]) || !isMovable(tileTypes[k + 1])) {
                    continue;
                }
                // The swap is tried in place and undone below; skipping the undo would leave the
                // board changed. tileTypes is written directly, so colorUsage stays unchanged.
                int tmp = tileTypes[k];
                tileTypes[k] = tileTypes[k + 1];
                tileTypes[k + 1] = tmp;
                if (hasThreeInLine(c, r) || hasThreeInLine(c + 1, r)) {
                    // Flag 2 means swapping with the right neighbour makes a line, and 1 means
                    // swapping with the left one. Each such swap adds 2 to pendingMoves.
                    hintFlags[k] |= 2;
                    hintFlags[k + 1] |= 1;
                    pendingMoves += 2;
                }
                tmp = tileTypes[k + 1];
                tileTypes[k + 1] = tileTypes[k];
                tileTypes[k] = tmp;
            }

        }

        k = -1;
        // Row 6 has no cell below, so vertical swaps stop at row 5.
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < 7; c++) {
                k++;
                if (!isMovable(tileTypes[k]) || !isMovable(tileTypes[k + 7])) {
                    continue;
                }
                int tmp = tileTypes[k];
                tileTypes[k] = tileTypes[k + 7];
                tileTypes[k + 7] = tmp;
                if (hasThreeInLine(c, r) || hasThreeInLine(c, r + 1)) {
                    // Flag 8 means swapping with the cell below makes a line, and 4 means swapping
                    // with the cell above.
                    hintFlags[k] |= 8;
                    hintFlags[k + 7] |= 4;
                    pendingMoves += 2;
                }
                tmp = tileTypes[k + 7];
                tileTypes[k + 7] = tileTypes[k];
                tileTypes[k] = tmp;
            }

        }

        initialized = true;
    }

    private static void startNewGame() {
        hasCheat = true;
        pushState();
        setState(9);
        achievementTicks = 0;
        // Any non-zero value makes renderGame redraw. -1 forces a full redraw on the next frame.
        dirtyFlag = -1;
        dirtyCount = -1;
    }

    private static void handleInput2() {
        if ((keyState2 & 0x14020) != 0) {
            isRefreshing = true;
            popState();
            dirtyFlag = -1;
            dirtyCount = -1;
            resetKeys(0);
            frameCounter3 = -2;
            enterSubMenu();
            setState(23);
            frameCounter = 0;
            // This is set again after the state change, so the next renderGame redraws the menu
            // whatever those calls left.
            dirtyCount = -1;
            isRefreshing = false;
        } else {
            dirtyFlag = -1;
        }
    }

    private static void renderGame(Graphics g) {
        // Flags are cleared before drawing, so a redraw happens once per request.
        if (dirtyCount != 0) {
            dirtyCount = 0;
            drawMenuBackground();
            drawButtons(screenGraphics, true);
            drawFooter();
            drawSoftKeys(screenGraphics, 63, 58);
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(backgroundImage2, 0, 0, 0);
            drawButtons(g, false);
        }
    }


}
