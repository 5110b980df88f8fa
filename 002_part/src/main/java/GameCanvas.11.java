import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing half of the game screen. All state is static and shared with the game logic. Board cells
 * are indexed as col + row * 7, so a row never holds more than seven cells, whatever TILESWIDTH
 * is.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  public static boolean bGameOver = false;
  public static boolean bCloseGame = false;
  public static int iFrameDelay = 30;
  public static Image iImSplash;
  public static boolean bTouch = false;
  public static boolean bFirstPlay = true;
  public static boolean bTouchMove = false;
  public static boolean bIsContinue = false;
  public static boolean bInFreeze = false;
  public static boolean bPaused = false;
  public static boolean bVibrate = false;
  public static boolean bShowHelp = false;
  public static boolean bShowMenu = false;
  public static boolean bKeyRepeat = false;
  public static boolean bLevelDone = false;
  public static boolean bLevelFailed = false;
  public static boolean bNewAchievement = false;
  public static boolean bNewRecord = false;
  public static boolean bTimeOut = false;
  public static boolean bLoading = false;
  public static boolean bReady = false;
  // x positions of the five goal icons
  public static final int[] aGoalIconX = {15, 31, 48, 64, 80};
  // game types that show a time bar
  public static final boolean[] aTimedGameTypes;
  public static Image iImBuff;
  public static Graphics gBuff;
  public static int frmCount;
  public static Sprite aTitleFont;
  public static int iMenuItem;
  public static int iMenuCount;
  public static int iMenuTop;
  public static int iKeyCode;
  public static int iKeyTimer;
  public static int iWorld;
  public static int[] aColumnX;
  public static int[] aRowY;
  public static int TILESWIDTH;
  public static int TILESHEIGHT;
  public static int[] aTileType;
  public static int[] aTileBonus;
  public static byte[] aTileLayers;
  public static int[] aTileDrawn;
  public static int[] aTileState;
  public static int[] aTilePosX;
  public static int[] aTilePosY;
  public static int valittuX;
  public static int valittuY;
  public static int[] aGoalDone;
  public static int[] eHilighted;
  public static int[] eVaihtojenMaara;
  public static int iMapLeftX;
  public static int iMapTopY;
  public static int iCycleCount;
  public static int gameState;
  public static int gameType;
  public static int iMovingTile;
  public static int tmpTileType;
  public static int iScore;
  public static int iCollectTarget;
  public static int iCollectShown;
  public static int iCollectTotal;
  public static int iGemType;
  public static int iGemsNeeded;
  public static int iGemsShown;
  public static int iCounterAnim;
  public static boolean bGoalsBlink;
  public static int iSwapTime;
  public static int iSwapFrom;
  public static int iSwapTo;
  public static boolean bSwapHorizontal;
  public static int iTimeLeft;
  public static int iTimeTotal;
  public static Effect[] aSwapEffects;
  public static Effect[] aBarEffects;
  public static int iBarEndX;
  public static int iSparkleDelay;
  public static int iSparkleTimer;
  public static int iSparkleCol;
  public static int iSparkleRow;
  public static int iHintType;
  public static int iHintAltType;
  public static boolean bFreeze;
  public static int iCursorX;
  public static int iCursorY;
  public static int iCursorSteps;
  public static int iBarShown;
  public static int iBarValue;
  public static int[] aCycleTypes;
  public static int[] aGemsCollected;
  public static int iMoves;
  public static int iBuffLeftX;
  public static boolean bRepaint;
  public static Sprite[] aBackgrounds;
  public static int valittu;
  public static int iForceRepaint;
  public static Sprite aSmallFont;
  public static Sprite aFont;
  public static Sprite[] aSpritet;

  // Redraws the tiles whose state changed since the last frame
  private static void DrawLevel(Graphics paramGraphics)
  {
    // Tile state 1 means the piece is painted; state 2 means only the base is painted and the
    // piece still has to go on top.
    int row = 0;
    int rowStart = 0;
    while (row < TILESHEIGHT)
    {
      int col = 0;
      int idx = rowStart;
      while (col < TILESWIDTH)
      {
        // A cell counts as settled when its sliding position equals its grid slot and aTileDrawn
        // matches its type. A settled cell in state 2 gets its piece; an unsettled cell in state 1
        // gets its base back and drops to state 2.
        if (aTilePosX[idx] == aColumnX[col] && aTilePosY[idx] == aRowY[row] && aTileDrawn[idx] == aTileType[idx])
        {
          if (aTileState[idx] == 2)
          {
            int x = iMapLeftX + aColumnX[col] + 16;
            int y = iMapTopY + aRowY[row] + 16;
            if (aTileType[idx] == 26 && aTileBonus[idx] >= 0 && aTileBonus[idx] < 5)
            {
              // Bonus frames always go to gBuff, even when another Graphics is passed in.
              aSpritet[34].PaintFrame(gBuff, aTileBonus[idx], x, y, 0, 0, 0);
            }
            // The moving tile and tiles flagged 0x1000 stay in state 2, so PutAllObjectsToBuff
            // repaints them every frame.
            if (idx != iMovingTile && (aTileType[idx] & 0x1000) == 0)
            {
              drawTile(paramGraphics, aTileType[idx], x, y, false);
              aTileState[idx] = 1;
            }
          }
        }
        else if (aTileState[idx] == 1 && aTileType[idx] != 26)
        {
          // Type 26 cells never get their base redrawn here.
          drawTileBase(paramGraphics, idx, iMapLeftX + aColumnX[col], iMapTopY + aRowY[row]);
          aTileState[idx] = 2;
        }
        col++;
        idx++;
      }
      row++;
      rowStart += 7;
    }
  }

  private static void PaintFullScreen(Graphics paramGraphics)
  {
    // The order matters: the board goes into the buffer, the buffer onto the screen, then pieces
    // and objects on top, or the blit would cover them.
    DrawLevel(gBuff);
    paramGraphics.drawImage(iImBuff, 0, 0, 0);
    PutAllObjectsToBuff(paramGraphics);
    bRepaint = true;
    DrawGfxObjects(paramGraphics);
    iForceRepaint = 0;
  }

  private static void PaintScreen2(Graphics paramGraphics)
  {
    // A forced repaint rebuilds the level, clears the selection and sets every cached goal icon
    // frame to -1, so PaintGoalIcons draws all five again.
    if (iForceRepaint != 0)
    {
      PrepareLevel();
      valittu = -1;
      for (int i = 0; i < 5; i++)
      {
        eHilighted[i] = 0;
        eVaihtojenMaara[i] = -1;
      }
    }
    if (iForceRepaint != 0)
    {
      // tmpTileType -1 makes PaintUI redraw its score and move texts.
      tmpTileType = -1;
      iBuffLeftX = -1;
    }
    switch (gameState)
    {
      case 8:
        DrawAchievement(paramGraphics);
        return;
      case 17:
        PaintFullScreen(paramGraphics);
        return;
      case 21:
        PaintScoreboard(paramGraphics);
        return;
      case 35:
        PaintLevelCompleted(paramGraphics);
        return;
      case 36:
        PaintGameOver(paramGraphics);
        return;
      case 45:
        PaintMainMenu(paramGraphics);
        return;
      case 46:
        paintLoading(paramGraphics);
        return;
      default:
        DrawLevel(gBuff);
        PaintUI();
        iForceRepaint = 0;
        paramGraphics.drawImage(iImBuff, 0, 0, 0);
        // State 7 shows the buffer without the pieces on top.
        if (gameState != 7)
        {
          PutAllObjectsToBuff(paramGraphics);
        }
        switch (gameState)
        {
          // Only these states set bRepaint before DrawGfxObjects.
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 14:
            bRepaint = true;
            break;
          default:
            bRepaint = false;
            break;
        }
        UpdateSparkles(paramGraphics);
        PaintHints(paramGraphics);
        DrawGfxObjects(paramGraphics);
        DrawAnimation(paramGraphics);
        PaintBarEffect(paramGraphics);
        return;
    }
  }

  private static void PaintUI()
  {
    aFont.SetPalette(1);
    switch (gameType)
    {
      case 0:
        PaintGoalIcons(gBuff);
        updateTitle();
        break;
      case 1:
        // Clamped before iBarValue is derived below, so the bar never starts above 1000.
        if (iTimeLeft > iTimeTotal)
        {
          iTimeLeft = iTimeTotal;
        }
        if (iForceRepaint != 0 || tmpTileType == -1)
        {
          String text = new StringBuffer().append(getString(448)).append(" ").append(formatNumber(iScore)).toString();
          aFont.PaintText(gBuff, text, 4, 1, 20);
        }
        updateTitle();
        break;
      case 2:
        {
          if (iForceRepaint != 0 && iCounterAnim < 0)
          {
            iCounterAnim = 0;
          }
          boolean bDrawn = false;
          // iCounterAnim counts down through the counter animation, and -1 means idle. The frame
          // shown is last - iCounterAnim, so the animation plays forward as the count falls.
          if (iCounterAnim >= 0)
          {
            bDrawn = true;
            aSpritet[7].PaintFrame(gBuff, 7, 120, 153, 0, 0, 0);
            aSpritet[6].PaintFrame(gBuff, 34, 16, 5, 0, 0, 0);
            aSpritet[35].PaintAnimFrame(gBuff, 0, aSpritet[35].GetFrameCount(0) - 1 - iCounterAnim, 16, 5, 0, 0, 0);
            iCounterAnim--;
          }
          else if (iCollectShown != iCollectTarget)
          {
            aSpritet[6].PaintFrame(gBuff, 34, 16, 5, 0, 0, 0);
            aSpritet[35].PaintAnimFrame(gBuff, 0, aSpritet[35].GetFrameCount(0) - 1 - iCounterAnim, 16, 5, 0, 0, 0);
          }
          if (iCollectShown != iCollectTarget || bDrawn)
          {
            // The shown count moves one step only when the animation is idle, and each step
            // restarts the animation. For example, going from shown 3 to target 5 takes two full
            // animations.
            if (iCollectShown < iCollectTarget && iCounterAnim == -1)
            {
              iCollectShown++;
              iCounterAnim = aSpritet[35].GetFrameCount(0) - 1;
            }
            aFont.PaintText(gBuff, Integer.toString(iCollectTotal - iCollectShown), 32, 20, 3);
            aFont.PaintText(gBuff, getString(77), 54, 1, 20);
          }
          updateTitle();
          break;
        }
      case 3:
        {
          if (iForceRepaint != 0 && iCounterAnim < 0)
          {
            iCounterAnim = 0;
          }
          boolean bDrawn = false;
          if (iCounterAnim >= 0 || iGemsShown != aGemsCollected[iGemType])
          {
            aSpritet[7].PaintFrame(gBuff, 7, 120, 153, 0, 0, 0);
            aSpritet[6].PaintFrame(gBuff, 34, 16, 5, 0, 0, 0);
            aSpritet[35].PaintFrame(gBuff, 0, 16, 5, 0, 0, 0);
            int frame = iCounterAnim < 0 ? 0 : iCounterAnim;
            aSpritet[40 + iGemType].PaintAnimFrame(gBuff, 1, frame, 32, 21, 0, 0, 0);
            if (iCounterAnim >= 0)
            {
              iCounterAnim--;
            }
            bDrawn = true;
          }
          if (iForceRepaint != 0 || bDrawn)
          {
            // Gems tick up at most every other frame and never past iGemsNeeded, even if more were
            // collected.
            if (iGemsShown < aGemsCollected[iGemType] && iGemsShown < iGemsNeeded && frmCount % 2 == 0)
            {
              iGemsShown++;
              if (iCounterAnim == -1)
              {
                iCounterAnim = aSpritet[40 + iGemType].GetFrameCount(1) - 1;
              }
            }
            aFont.setText(new StringBuffer().append("  ").append(iGemsShown).append("/").append(iGemsNeeded).toString());
            aFont.PaintText(gBuff, new StringBuffer().append(iGemsShown).append("/").append(iGemsNeeded).toString(), 54, 1, 20);
          }
          updateTitle();
          break;
        }
      case 4:
        // The select UI is painted only on a forced repaint.
        if (iForceRepaint != 0)
        {
          PaintSelectUI(gBuff);
        }
        break;
      case 5:
        PaintStatus();
        break;
      case 6:
        updateTitle();
        break;
      case 7:
        // The moves text is painted only when forced and while moves are left.
        if ((iForceRepaint != 0 || tmpTileType == -1) && iMoves > 0)
        {
          aSpritet[7].PaintFrame(gBuff, 7, 120, 153, 0, 0, 0);
          aFont.PaintText(gBuff, new StringBuffer().append(getString(74)).append(" ").append(formatNumber(iMoves)).toString(), 4, 1, 20);
        }
        updateTitle();
        break;
      case 8:
        PaintInfo(aFont);
        break;
      default:
        break;
    }
    if (aTimedGameTypes[gameType])
    {
      // Time left as per mille of the total, so iTimeTotal must be nonzero for timed types. For
      // example, 20 of 150 gives 133, below 142, which starts the alarm sound unless goals blink,
      // the state is 7 or an alarm is already on.
      iBarValue = iTimeLeft * 1000 / iTimeTotal;
      if (iBarValue < 142 && !bGoalsBlink && gameState != 7 && !isAlarmOn())
      {
        PlaySound(-1);
      }
      if (gameType == 5)
      {
        PaintProgressBar(gBuff, (byte) 2);
      }
      else if (gameType == 8)
      {
        PaintProgressBar(gBuff, (byte) 1);
      }
      else
      {
        PaintProgressBar(gBuff, (byte) 0);
      }
    }
    aFont.SetPalette(0);
  }

  private static void drawTile(Graphics paramGraphics, int tile, int x, int y, boolean selected)
  {
    if (tile != 26 && (tile & 0x8000) == 0)
    {
      int type = tile & 0xff;
      // frmCount % 4 < 2 swaps the hinted type for iHintAltType two frames out of every four,
      // which makes it blink.
      if (gameState == 14 && type == iHintType && frmCount % 4 < 2)
      {
        type = iHintAltType;
      }
      // type 21 cycles through the available types
      if (type == 21)
      {
        // Changes every four frames. iCycleCount must be at least 1 and no larger than
        // aCycleTypes.
        type = aCycleTypes[frmCount / 4 % iCycleCount];
      }
      if (type >= 0 && type < 6)
      {
        // Selected tiles and 0x1000 tiles run the 12-frame animation 1; all others show still
        // frame 0.
        if (!selected && (tile & 0x1000) == 0)
        {
          aSpritet[40 + type].PaintFrame(paramGraphics, 0, x, y, 0, 0, 0);
          return;
        }
        aSpritet[40 + type].PaintAnimFrame(paramGraphics, 1, frmCount % 12, x, y, 0, 0, 0);
        return;
      }
      if (type >= 128 && type < 134)
      {
        // Types 128 to 133 reuse frame 1 of the sprites for types 0 to 5.
        type -= 128;
        aSpritet[40 + type].PaintFrame(paramGraphics, 1, x, y, 0, 0, 0);
        return;
      }
      // Type 25 draws nothing.
      if (type != 25)
      {
        // unknown type: red square with the type number
        paramGraphics.setColor(16711680);
        paramGraphics.fillRect(x - 11, y - 11, 22, 22);
        aSmallFont.PaintText(paramGraphics, new StringBuffer().append("").append(type).toString(), x, y, 3);
      }
      return;
    }
  }

  private static void drawTileEffect(Graphics paramGraphics, int tile, int x, int y)
  {
    if (tile != 26 && (tile & 0x8000) == 0)
    {
      int type = tile & 0xff;
      if (type >= 0 && type < 6)
      {
        // The 0xf00 bits win over 0x1000 when both are set.
        if ((tile & 0xf00) != 0)
        {
          aSpritet[33].PaintAnimFrame(paramGraphics, 0, frmCount % 13, x, y, 0, 0, 0);
          return;
        }
        if ((tile & 0x1000) != 0)
        {
          aSpritet[32].PaintAnimFrame(paramGraphics, 0, frmCount % 8, x, y, 0, 0, 0);
          return;
        }
      }
      else if (type >= 128 && type < 134)
      {
        aSpritet[14].PaintAnimFrame(paramGraphics, 1, frmCount % 6, x - 4, y - 4, 0, 0, 0);
      }
      return;
    }
  }

  private static void drawTileBase(Graphics paramGraphics, int idx, int x, int y)
  {
    int frame = 9;
    // Frame 9 stays for type 26 with bonus 0 to 4, and for negative layer counts. Otherwise layers
    // above zero give frame 0 and zero layers give frame 3.
    if (aTileType[idx] != 26 || aTileBonus[idx] < 0 || aTileBonus[idx] >= 5)
    {
      if (aTileLayers[idx] > 0)
      {
        frame = 0;
      }
      else if (aTileLayers[idx] == 0)
      {
        frame = 3;
      }
    }
    // Bonus 256, 512 or 768 replaces the base with sprite 39, except in states 6 and 7.
    if (gameState != 7 && gameState != 6 && (aTileBonus[idx] == 256 || aTileBonus[idx] == 512 || aTileBonus[idx] == 768))
    {
      aSpritet[39].PaintFrame(paramGraphics, 0, x, y, 0, 0, 0);
      return;
    }
    aSpritet[35].PaintFrame(paramGraphics, frame, x, y, 0, 0, 0);
  }

  // Picks the board frame that fits the world and the board size
  private static void PaintBoardFrame()
  {
    // Frame 0 is used whenever the world and size have no frame of their own.
    int frame = 0;
    switch (iWorld)
    {
      case 1:
        if (TILESWIDTH == 6 && TILESHEIGHT == 6)
        {
          frame = 2;
          break;
        }
        if (TILESWIDTH == 5 && TILESHEIGHT == 6)
        {
          frame = 3;
          break;
        }
        if (TILESWIDTH == 6 && TILESHEIGHT == 5)
        {
          frame = 4;
        }
        break;
      case 2:
        if (TILESWIDTH == 6 && TILESHEIGHT == 7)
        {
          frame = 2;
          break;
        }
        if (TILESWIDTH == 6 && TILESHEIGHT == 6)
        {
          frame = 3;
          break;
        }
        if (TILESWIDTH == 7 && TILESHEIGHT == 6)
        {
          frame = 4;
        }
        break;
      case 3:
        if (TILESWIDTH == 6 && TILESHEIGHT == 6)
        {
          frame = 2;
          break;
        }
        if (TILESWIDTH == 7 && TILESHEIGHT == 6)
        {
          frame = 3;
        }
        break;
      case 4:
        if (TILESWIDTH == 6 && TILESHEIGHT == 6)
        {
          frame = 2;
          break;
        }
        if (TILESWIDTH == 6 && TILESHEIGHT == 5)
        {
          frame = 3;
          break;
        }
        if (TILESWIDTH == 5 && TILESHEIGHT == 6)
        {
          frame = 4;
          break;
        }
        if (TILESWIDTH == 7 && TILESHEIGHT == 6)
        {
          frame = 5;
          break;
        }
        if (TILESWIDTH == 6 && TILESHEIGHT == 7)
        {
          frame = 6;
          break;
        }
        if (TILESWIDTH == 4 && TILESHEIGHT == 4)
        {
          frame = 7;
          break;
        }
        if (TILESWIDTH == 5 && TILESHEIGHT == 4)
        {
          frame = 8;
          break;
        }
        if (TILESWIDTH == 5 && TILESHEIGHT == 5)
        {
          frame = 9;
        }
        break;
      case 5:
        if (TILESWIDTH == 6 && TILESHEIGHT == 6)
        {
          frame = 2;
        }
        break;
      case 6:
        if (TILESWIDTH == 6 && TILESHEIGHT == 7)
        {
          frame = 2;
        }
        break;
      case 7:
        if (TILESWIDTH == 4 && TILESHEIGHT == 4)
        {
          frame = 2;
          break;
        }
        if (TILESWIDTH == 5 && TILESHEIGHT == 4)
        {
          frame = 3;
          break;
        }
        if (TILESWIDTH == 4 && TILESHEIGHT == 5)
        {
          frame = 4;
          break;
        }
        if (TILESWIDTH == 6 && TILESHEIGHT == 4)
        {
          frame = 5;
          break;
        }
        if (TILESWIDTH == 4 && TILESHEIGHT == 6)
        {
          frame = 6;
          break;
        }
        if (TILESWIDTH == 6 && TILESHEIGHT == 6)
        {
          frame = 7;
          break;
        }
        if (TILESWIDTH == 7 && TILESHEIGHT == 6)
        {
          frame = 8;
          break;
        }
        if (TILESWIDTH == 6 && TILESHEIGHT == 7)
        {
          frame = 9;
        }
        break;
      default:
        break;
    }
    aBackgrounds[0].PaintFrame(gBuff, frame, 120, 152, 0, 0, 0);
  }

  private static void PutAllObjectsToBuff(Graphics paramGraphics)
  {
    if (bFreeze)
    {
      return;
    }
    // Clipped to the board so sliding pieces never paint over the UI; the clip is set back to 240
    // by 298 at the end.
    paramGraphics.setClip(iMapLeftX, iMapTopY, TILESWIDTH * 32, TILESHEIGHT * 32);
    int cursor = valittuX + valittuY * 7;
    int row = 0;
    int rowStart = 0;
    while (row < TILESHEIGHT)
    {
      int col = 0;
      int idx = rowStart;
      while (col < TILESWIDTH)
      {
        int x = iMapLeftX + aTilePosX[idx] + 16;
        int y = iMapTopY + aTilePosY[idx] + 16;
        boolean bRedraw = false;
        if (aTileType[idx] == 21)
        {
          // Resetting aTileDrawn makes DrawLevel see the cell as changed and redraw its base next
          // frame, so the cycling shows.
          aTileDrawn[idx] = -1;
        }
        if (gameState == 14 && (aTileType[idx] & 0xff) == iHintType && frmCount % 4 < 2)
        {
          // Same for the blinking hint: this forces a base redraw next frame.
          aTileDrawn[idx] = -1;
          bRedraw = true;
        }
        boolean bSelected = idx == cursor && gameState == 1;
        if (aTileState[idx] == 2 || bSelected)
        {
          bRedraw = true;
        }
        if (bRedraw)
        {
          drawTile(paramGraphics, aTileType[idx], x, y, bSelected);
          aTileDrawn[idx] = aTileType[idx];
        }
        drawTileEffect(paramGraphics, aTileType[idx], x, y);
        col++;
        idx++;
      }
      row++;
      rowStart += 7;
    }
    // two tiles being swapped slide towards each other
    if (iSwapTime > 0)
    {
      // The offset rises and falls: iSwapTime & 7 of 0..7 gives 0, 2, 4, 6, 8, 6, 4, 2 pixels,
      // peaking at 8 when the value is 4.
      int offset = (iSwapTime & 7) << 1;
      if (offset > 8)
      {
        offset = 16 - offset;
      }
      int fromX = iMapLeftX + aTilePosX[iSwapFrom];
      int fromY = iMapTopY + aTilePosY[iSwapFrom];
      int toX = iMapLeftX + aTilePosX[iSwapTo];
      int toY = iMapTopY + aTilePosY[iSwapTo];
      // Both bases are cleared first so the sliding pieces leave no trails.
      drawTileBase(paramGraphics, iSwapFrom, fromX, fromY);
      drawTileBase(paramGraphics, iSwapTo, toX, toY);
      if (bSwapHorizontal)
      {
        fromX += offset;
        toX -= offset;
      }
      else
      {
        fromY += offset;
        toY -= offset;
      }
      fromX += 16;
      toX += 16;
      fromY += 16;
      toY += 16;
      drawTile(paramGraphics, aTileType[iSwapFrom], fromX, fromY, false);
      drawTileEffect(paramGraphics, aTileType[iSwapFrom], fromX, fromY);
      drawTile(paramGraphics, aTileType[iSwapTo], toX, toY, false);
      drawTileEffect(paramGraphics, aTileType[iSwapTo], toX, toY);
    }
    paramGraphics.setClip(0, 0, 240, 298);
  }

  private static void PaintGoalIcons(Graphics paramGraphics)
  {
    for (int i = 0; i < 5; i++)
    {
      int frame;
      if (bGoalsBlink)
      {
        // Icon i blinks with a phase shift of i, showing its undone frame (i + 5) two frames out
        // of five.
        if ((frmCount - i) % 5 != 0 && (frmCount - i) % 5 != 1)
        {
          frame = i;
        }
        else
        {
          frame = i + 5;
        }
      }
      else if (aGoalDone[i] == 1)
      {
        frame = i;
      }
      else
      {
        frame = i + 5;
      }
      // only repaint icons whose frame changed
      if (frame != eVaihtojenMaara[i])
      {
        // eVaihtojenMaara caches the frame last painted for each icon.
        eVaihtojenMaara[i] = frame;
        int x = aGoalIconX[i];
        aSpritet[34].PaintFrame(paramGraphics, frame, x, 13, 0, 0, 0);
      }
    }
  }

  private static void SetCursor(int col, int row)
  {
    valittuX = col;
    valittuY = row;
    iCursorX = aColumnX[valittuX] + 16;
    iCursorY = aRowY[valittuY] + 16;
    iCursorSteps = 0;
  }

  private static void drawPointer(Graphics paramGraphics)
  {
    // The cursor glides to its slot, covering distance / steps left each frame. For example, 64
    // pixels over 4 steps moves 16 per frame; at 1 or 0 steps the rest is covered at once.
    int targetX = aColumnX[valittuX] + 16;
    int targetY = aRowY[valittuY] + 16;
    int dx = targetX - iCursorX;
    int dy = targetY - iCursorY;
    if (iCursorSteps > 1)
    {
      dx /= iCursorSteps;
      dy /= iCursorSteps;
    }
    iCursorX += dx;
    iCursorY += dy;
    if (iCursorSteps > 0)
    {
      iCursorSteps--;
    }
    int x = iMapLeftX + iCursorX;
    int y = iMapTopY + iCursorY;
    int idx = valittuX + valittuY * 7;
    if (gameType == 5)
    {
      aSpritet[13].PaintAnimFrame(paramGraphics, 0, frmCount / 2 % 4, x, y, 0, 0, 0);
    }
    else if (gameState == 0)
    {
      int type = aTileType[idx] & 0xff;
      // The highlight is drawn only once the cursor rests in its slot, and never on a tile in a
      // running swap or flagged 0x1000.
      if (type >= 0 && type < 6 && !bFreeze && iCursorX == valittuX * 32 + 16 && iCursorY == valittuY * 32 + 16
          && (iSwapTime <= 0 || iSwapFrom != idx && iSwapTo != idx) && (aTileType[idx] & 0x1000) == 0)
      {
        aSpritet[40 + type].PaintAnimFrame(paramGraphics, 2, frmCount / 2 % 4, x, y, 0, 0, 0);
      }
      aSpritet[13].PaintAnimFrame(paramGraphics, 0, frmCount / 2 % 4, x, y, 0, 0, 0);
    }
    else if (gameState == 1)
    {
      // In state 1 the cursor is drawn from the cell's top-left corner.
      aSpritet[13].PaintAnimFrame(paramGraphics, 1, frmCount % 4, x - 16, y - 16, 0, 0, 0);
    }
    else
    {
      aSpritet[13].PaintFrame(paramGraphics, 10, x, y, 0, 0, 0);
    }
    drawTileEffect(paramGraphics, aTileType[idx], iMapLeftX + targetX, iMapTopY + targetY);
  }

  private static void PaintProgressBar(Graphics paramGraphics, byte style)
  {
    int width = 111;
    if (style == 1)
    {
      width = 119;
    }
    else if (style == 2)
    {
      width = 191;
    }
    if (iBarValue > 1000)
    {
      iBarValue = 1000;
    }
    // move the shown value towards the real one in steps of 10
    if (iBarShown < iBarValue)
    {
      // Steps of 10 per mille, so a full swing of the bar takes 100 frames.
      iBarShown += 10;
      if (iBarShown > iBarValue)
      {
        iBarShown = iBarValue;
      }
    }
    if (iBarShown > iBarValue)
    {
      iBarShown -= 10;
      if (iBarShown < iBarValue)
      {
        iBarShown = iBarValue;
      }
    }
    // For example, shown 500 with width 111 gives a length of 55.
    int length = iBarShown * width / 1000;
    // PaintBarEffect places its effect at iBarEndX.
    iBarEndX = 22 + length - 1 + 3;
    if (style == 0)
    {
      // The bar frame goes into gBuff, while the fill goes into the given Graphics.
      aSpritet[6].PaintFrame(gBuff, 35, 120, 142, 0, 0, 0);
    }
    else if (style == 1)
    {
      aSpritet[6].PaintFrame(gBuff, 20, 120, 142, 0, 0, 0);
    }
    else if (style == 2)
    {
      aSpritet[6].PaintFrame(gBuff, 37, 120, 142, 0, 0, 0);
    }
    if (length > 0)
    {
      // Bars of up to 10 pixels each have a ready-made frame (24 to 33).
      if (length <= 10)
      {
        aSpritet[6].PaintFrame(paramGraphics, 24 + (length - 1), 22, 285, 0, 0, 0);
        return;
      }
      aSpritet[6].PaintFrame(paramGraphics, 22, 22, 285, 0, 0, 0);
      // Longer bars get a left cap at 22, a body clipped from 32 at length - 10 wide, and an end
      // cap at 22 + length - 1.
      paramGraphics.setClip(32, 285, length - 10, 11);
      if (style == 0)
      {
        aSpritet[6].PaintFrame(paramGraphics, 36, 22, 285, 0, 0, 0);
      }
      else if (style == 1)
      {
        aSpritet[6].PaintFrame(paramGraphics, 21, 22, 285, 0, 0, 0);
      }
      else if (style == 2)
      {
        aSpritet[6].PaintFrame(paramGraphics, 38, 22, 285, 0, 0, 0);
      }
      paramGraphics.setClip(0, 0, 240, 298);
      aSpritet[6].PaintFrame(paramGraphics, 23, 22 + length - 1, 285, 0, 0, 0);
    }
  }

  private static void PaintBarEffect(Graphics paramGraphics)
  {
    // Runs while time remains in timed types, and always in type 8, but never in states 7 and 8.
    if ((aTimedGameTypes[gameType] && iTimeLeft > 0 || gameType == 8) && gameState != 8 && gameState != 7)
    {
      if (aBarEffects[0].isFinished())
      {
        aBarEffects[0].restart(0);
      }
      else
      {
        aBarEffects[0].update();
      }
      // positions are in 8-bit fixed point
      aBarEffects[0].y = 74240;
      // The y set above, 74240, is 290 << 8.
      aBarEffects[0].x = iBarEndX << 8;
      aBarEffects[0].paint(paramGraphics);
    }
  }

  private static void PaintSwapEffects(Graphics paramGraphics, int x1, int y1, int x2, int y2)
  {
    for (int i = 0; i < 2; i++)
    {
      // An effect takes its point only when it restarts, so a running one keeps its old spot.
      // Effect 0 uses the first point and effect 1 the second.
      if (aSwapEffects[i].isFinished())
      {
        if (i % 2 == 0)
        {
          aSwapEffects[i].x = x1 << 8;
          aSwapEffects[i].y = y1 << 8;
        }
        else
        {
          aSwapEffects[i].x = x2 << 8;
          aSwapEffects[i].y = y2 << 8;
        }
        aSwapEffects[i].restart(0);
      }
      else
      {
        aSwapEffects[i].update();
      }
      aSwapEffects[i].paint(paramGraphics);
    }
  }

  // Sweeps a sparkle over the board diagonal by diagonal after an idle delay
  private static void UpdateSparkles(Graphics paramGraphics)
  {
    // iSparkleCol -1 means no sweep is running; a new sweep starts at the bottom-right cell.
    if (iSparkleTimer > iSparkleDelay)
    {
      if (iSparkleCol == -1)
      {
        iSparkleCol = TILESWIDTH - 1;
        iSparkleRow = TILESHEIGHT - 1;
        SpawnSparkle(iSparkleCol, iSparkleRow);
      }
      else if (iSparkleCol > 0)
      {
        // First pass: while the start column is above 0, each call lights one diagonal going up
        // and to the right from the bottom row, then moves the start one column left.
        for (int col = iSparkleCol; col < TILESWIDTH; col++)
        {
          SpawnSparkle(col, iSparkleRow);
          iSparkleRow--;
        }
        iSparkleCol--;
        iSparkleRow = TILESHEIGHT - 1;
      }
      else
      {
        // Second pass: from column 0, each call starts its diagonal one row higher. Once row 0 is
        // done, the timer and delay reset.
        for (int row = iSparkleRow; row >= 0; row--)
        {
          SpawnSparkle(iSparkleCol, row);
          iSparkleCol++;
        }
        iSparkleCol = 0;
        if (iSparkleRow > 0)
        {
          iSparkleRow--;
        }
        else
        {
          iSparkleTimer = 0;
          // The new idle delay is 196 plus 14 times getRandom(3).
          iSparkleDelay = 196 + getRandom(3) * 14;
          iSparkleCol = -1;
        }
      }
    }
    // The idle count only grows in state 0.
    if (gameState == 0)
    {
      iSparkleTimer++;
    }
  }

  private static void SpawnSparkle(int col, int row)
  {
    int type = aTileType[col + row * 7] & 0xff;
    // Only basic types 0 to 5 sparkle, and none while frozen.
    if (type >= 0 && type < 6 && !bFreeze)
    {
      int x = iMapLeftX + aColumnX[col] + 16;
      int y = iMapTopY + aRowY[row] + 16;
      Effect sparkle = new Effect(1, new int[]{4}, aSpritet[40 + type], x, y);
      AddAnimation(sparkle);
    }
  }
}
