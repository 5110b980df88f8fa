import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title, splash, loading and menu screen for a 240x298 display. All state is static and shared by
 * the drawing and loading steps.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Vector pendingEvents = new Vector<>(10);
    public static boolean isPaused = false;
    public static boolean isLoading = false;
    public static boolean needsRepaint = false;
    public static boolean hasFocus = false;
    public static boolean keyHeld = false;
    public static boolean gameOver = false;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static boolean menuOpen = false;
    public static boolean showIntro = true;
    public static boolean isExiting = false;
    public static boolean isRunning = false;
    public static boolean inputLocked = false;
    public static boolean textReady = false;
    public static boolean saveDirty = false;
    public static boolean confirmShown = false;
    public static final boolean[] slotFlags;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;
    public static int frameCounter2;
    public static int frameCounter3;
    public static int[] rootMenu;
    public static int[] subMenu;
    public static int[] menuSetHelp;
    public static int[] creditsMenu;
    public static int[] activeBuffer;
    public static boolean effectActive;
    public static int effectFrame;
    public static int leftItemId;
    /**
     * Used as a modulus of frameCounter2 in drawOverlays, so it must be nonzero whenever
     * leftItemId is not -1.
     */
    public static int leftItemWidth;
    public static int overlayB;
    /**
     * Modulus for overlayB's frame; must be nonzero whenever overlayB is not -1.
     */
    public static int overlayBPeriod;
    public static boolean lineIconsVisible;
    public static int topIconId;
    /**
     * Set by layoutMessageBox together with topIconId and used as a modulus in drawLineIcons;
     * bottomIconPeriod follows the same rule.
     */
    public static int topIconPeriod;
    public static int bottomIconId;
    public static int bottomIconPeriod;
    public static boolean[] spriteEnabled;
    public static short offsetX;
    public static short offsetY;
    public static Animation mainAnimator;
    public static Animation[] animators;
    public static int configNumber;
    private static boolean splashADone;
    private static boolean helpTapped;
    public static int sceneTickA;
    public static int sceneTickB;
    public static int blinkCounter;
    public static short[] textWidths;
    public static int frameCounter;
    public static int boxHeight;
    /**
     * Hold the box exactly as passed to layoutMessageBox, before the icon bands above and below
     * are added.
     */
    public static int boxTop;
    public static int topIconY;
    public static int bottomIconY;
    public static int tableStart;
    public static int tableSize;
    public static int entryCount;
    public static byte[] packedBytes;
    public static int[] itemCounts;
    public static int[] levelWidths;
    public static int[] frameData;
    public static int subState;
    public static byte[] levelData2;
    public static boolean blockInput;
    public static final int[] layerTable;
    public static int subMode;
    public static int dirtyCount;
    public static Sprite smallText;
    public static Sprite activeTextBox;
    public static Sprite activeMenu3;
    public static Sprite buttonSprite;
    public static Sprite helpMenu;
    public static Sprite[] sprites;
    public static Sprite bombSprite;
    public static Sprite[] introSprites;
    public static Sprite hudSprites;
    public static Sprite splashB;
    public static Sprite borderSprite;

    /**
     * Draws a message box sized to fit the wrapped text and centred on centerY. With a boldMask
     * the text column is 60 px narrower and moves 30 px right to leave room for the tile.
     */
    private static void drawLabeledText(Graphics g, int centerY, int textWidth, int y, Sprite s, String text, String largeText, int boldMask, int spacing) {
		if (spacing != -1) {
			s.lineSpacing = spacing;
		}

		if (boldMask != -1) {
			textWidth -= 60;
		}

		s.measureText(largeText);
		short[] lines;
		// wrapText's element 0 is the line count. For example, 3 lines with lineHeight 12 and
		// spacing 2 give 36 + 4 + 20 = 60, so the box top is centerY - 30.
		int boxSize = 0 + (lines = s.wrapText(largeText, textWidth))[0] * Sprite.lineHeight + (lines[0] - 1) * s.lineSpacing + 20;
		drawMenuCentered(g, centerY - (0 + boxSize >> 1), 0 + boxSize, s, text);
		int textX = 120;
		if (boldMask != -1) {
			textX = 150;
		}

		lines = s.wrapText(largeText, textWidth);
		s.setPalette(0);
		// Text and tile are placed from boxTop and boxHeight, so they follow whichever box was
		// laid out last.
		s.drawWrapped(g, largeText, lines, textX, boxTop + 0 + 10, 0, -1, 17);
		if (boldMask != -1) {
			// Centres the tile between x = 5 and the text's left edge. With textWidth 140 and
			// textX 150 the edge is 80, giving x = (75 >> 1) + 5 = 42.
			drawTile(g, boldMask, (textX - (textWidth >> 1) - 5 >> 1) + 5, boxTop + (boxHeight >> 1), false);
		}
	}
    private static void drawMessageBoxDebug(Graphics g, int topY, int height){
		System.out.println("////////////////////////////////DrawMessageBox Y="+topY);
		System.out.println("////////////////////////////////DrawMessageBox height="+height);
		drawPanel(g, topY, height, false, null, null, false);
	}
    private static void drawPanel(Graphics g, int topY, int height, boolean withText, Sprite font, String text, boolean largeFooter) {
		drawPanelFull(g, topY, height, withText, font, text, largeFooter, false);
	}
    private static void drawPanelFull(Graphics g, int topY, int height, boolean withText, Sprite font, String text, boolean largeFooter, boolean plain) {

	    layoutMessageBox(g, topY, height, withText, font, text, largeFooter, plain);
	}

    /**
     * Fills the box with the tinted background, then grows it by the icon bands. The top band adds
     * 34, 4 or 16 px above and the bottom band adds 34, 6, 4 or 16 px below. plain skips the side
     * frames and uses icons only in state 6, substates 45 and 46.
     */
    private static void layoutMessageBox(Graphics g, int topY, int height, boolean withText, Sprite font, String text, boolean largeFooter, boolean plain) {
		boxHeight = height;
        boxTop = topY;
        int topIcon = -1;
        int bottomIcon = -1;
        int sidePadL = -1;
        int sidePadR = -1;
        int topExtra = 0;
        int bottomExtra = 0;
        int leftWidth = 0;
        int rightWidth = 240;
		if(!plain) {
			leftWidth = 5;
			rightWidth = 230;
			// These screens use the wider side frames 18 and 19; the same test picks the bottom
			// icon below.
			if ((getState() == 4 && activeBuffer == rootMenu) || (getState() == 7 && activeBuffer == subMenu)
					|| getState() == 22) {
				sidePadL = 18;
				sidePadR = 19;
			} else {
				sidePadL = 16;
				sidePadR = 17;
			}

			if (!withText) {
				topIcon = 12;
				topExtra = 4;
			} else {
				topIcon = 9;
				topExtra = 34;
			}

			if (!largeFooter) {
				if ((getState() == 4 && activeBuffer == rootMenu) || (getState() == 7 && activeBuffer == subMenu)
						|| getState() == 22) {
					if (getState() == 22 && subMode != 5) {
						bottomIcon = 40;
					} else {
						bottomIcon = 13;
					}

					bottomExtra = 4;
				} else {
					bottomIcon = 11;
					bottomExtra = 6;
				}
			} else {
				bottomIcon = 10;
				bottomExtra = 34;
			}
		} else if(getState() == 6 && (subState == 45 || subState == 46)){
			topIcon = 14;
			topExtra = 16;
			bottomIcon = 15;
			bottomExtra = 16;
		}
        // vertical offset of the title text in plain mode
        int titleOffset = 9;
        // The extras match topExtra and bottomExtra. For topY 100 and height 60 with text and a
        // small footer, topY becomes 66 and height 100. The fill then starts at 66 + 34 = 100 with
        // height 100 - 34 - 6 = 60, which is the original box.
        if(topIcon == 9) {
            height+=34;
            topY-=34;
            topIconPeriod = 50;
        }else if(topIcon == 12){
            height+=4;
            topY-=4;
            topIconPeriod = 49;
        }else if(topIcon==14){
            height+=16;
            topY-=16;
            titleOffset = -8;
            topIconPeriod = 45;
        }
        if(bottomIcon==10){
            height+=34;
            bottomIconPeriod = 50;
        }else if(bottomIcon==11){
            height+=6;
            bottomIconPeriod = 48;
        }else if(bottomIcon==13||bottomIcon==39||bottomIcon==40){
            height+=4;
            bottomIconPeriod = 49;
        }else if(bottomIcon==15){
            height+=16;
            bottomIconPeriod = 45;
        }
        // Only the original box interior is tinted; the icon bands are left to the icon frames.
        paintTintedRegion(screenGraphics, backgroundImage2, leftWidth, topY + topExtra,
                rightWidth, height - topExtra - bottomExtra);
        if (!plain) {
            g.setClip(leftWidth, topY + topExtra, rightWidth,
                    height - topExtra - bottomExtra);

            // Side frames are tiled every 10 px. The clip stops the last tile from spilling into
            // the bottom band.
            for (int rowY = topY + topExtra; rowY < topY + height
                    - bottomExtra; rowY += 10) {
                sprites[6].paintFrame(g, sidePadL, 120, rowY, 0,
                        0, 0);
                sprites[6].paintFrame(g, sidePadR, 120, rowY, 0,
                        0, 0);
            }

            // Restores the full-screen clip that the other drawing code assumes.
            g.setClip(0, 0, 240, 298);
        }else if(getState() != 6 || (subState!=45&&subState!=46)) {
            sprites[6].paintFrame(g, 3,
                    120, 149, 0, 0, 0);
            sprites[7].paintFrame(g, 3,
                    120, 149, 0, 0, 0);
            borderSprite.paintFrame(g, 0, 120, boxTop, 0, 0, 0);
            borderSprite.paintFrame(g, 0, 120, boxTop+boxHeight-1, 0, 0, 0);
        }



        if (topIcon != -1) {
            topIconY = topY;
            sprites[6].paintFrame(g, topIcon, 120, topIconY,
                    0, 0, 0);
            topIconId = topIcon;
            lineIconsVisible = true;
        }
        if (bottomIcon != -1) {
            bottomIconY = topY + height - bottomExtra - 1;
            sprites[6].paintFrame(g, bottomIcon, 120, bottomIconY,
                    0, 0, 0);
            // Icon 40 is drawn once here but kept out of drawLineIcons' per-frame animation.
            if(bottomIcon==39||bottomIcon==40){
                bottomIconId = -1;
            }else{
                bottomIconId = bottomIcon;
            }

            lineIconsVisible = true;
        }

        if (withText) {
            Object placeholder = null;
            short[] lines = font.wrapText(text, rightWidth);
            int savedPalette = font.currentPalette;
            // activeTextBox (also activeMenu3) draws titles in palette 1. The previous palette is
            // put back afterwards so later text is unaffected.
            if (font.equals(activeTextBox)) {
                font.setPalette(1);
            }

            // Anchor 17 is HCENTER|TOP, placing the title below topY. Anchor 33 is HCENTER|BOTTOM,
            // so the plain title ends 9 px above boxTop, or 8 px below it when icon 14 is present.
            if(!plain) {
            font.drawWrapped(g, text, lines, 120,
                    topY + 17, 0, -1, 17);
            }else{
                font.drawWrapped(g, text, lines, 120,
                        boxTop - titleOffset, 0, -1, 33);
            }
            font.setPalette(savedPalette);
        }
    }

    /**
     * Tints the rectangle and outlines it one pixel inside its edges; the clip trims the w- and
     * h-long lines to the rectangle.
     */
    private static void drawFramedRect(final Graphics g, final int x, final int y, final int w, final int h) {
		paintTintedRegion(g, backgroundImage2, x, y, w, h);
		g.setClip(x, y, w, h);
		// -1 is 0xFFFFFFFF, which MIDP reads as white because only the low 24 bits are used.
		g.setColor(-1);
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y + h - 1, x + w, y + h - 1);
		g.drawLine(x, y, x, y + h);
		g.drawLine(x + w - 1, y, x + w - 1, y + h);
		g.setClip(0, 0, 240, 298);
	}

    // ── Frame drawing ─────────────────────────────────────────────────────────────
    private static void drawMenuBackground() {
		if (getState() == 18) {
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		} else if (getState() == 6 || getState() == 7) {
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
			if (getState() == 6 && subState != 8 && subState != 36
					&& subState != 21) {
				drawInGameBackground();
			}
		} else if (getState() == 4 && (activeBuffer == rootMenu || activeBuffer == menuSetHelp)) {
			sprites[0].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		} else {
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
		}
	}

    private static void resetScreen() {
        // The exit sound plays once, because the flag is cleared here.
        if (isExiting) {
			playSound(0);
			isExiting = false;
		}

		handleMenuInput();
	}

    private static void refreshScreen(){
        handleMenuInput();
    }

    private static void drawMainScreen(Graphics g) {
		// -1 is treated as the first frame, so the menu is rendered at least once.
		if (frameCounter3 == -1) {
			frameCounter3 = 0;
		}

		// The offscreen menu is rebuilt only when something marked it dirty; otherwise the cached
		// image is reused.
		if (dirtyCount != 0 || frameCounter3 == 0) {
			drawMenuText(screenGraphics, activeBuffer == rootMenu ? false : false, activeMenu3);
			refreshMenuCursor();

			dirtyCount = 0;
		}

		// Anchor 20 is TOP|LEFT. Items are drawn over the blit each frame so the cursor can
		// animate without rebuilding the image.
		g.drawImage(backgroundImage2, 0, 0, 20);
		if (activeBuffer != creditsMenu) {
			drawMenuItems(g, activeBuffer == rootMenu ? false : false, activeMenu3);
		} else {
			drawMenuFooter(g, activeTextBox, getString(446),
					1);
		}
	}

    private static void drawEffect(final Graphics g) {
        if (effectActive) {
            // frameCounter2 % 45 loops the 45-frame animation.
            sprites[8].paintAnimFrame(g, effectFrame, frameCounter2 % 45, 120,
                    146, 0, 0, 0);
        }
    }

    private static void drawIcons(final Graphics g) {
        if (getState() == 14 || getState() == 15 || getState() == 9 || getState() == 19) {
            sprites[8].paintAnimFrame(g, 3, frameCounter2 % 45, 120, 149,
                    0, 0, 0);
        } else if (getState() == 22 && subMode == 5) {
            sprites[8].paintAnimFrame(g, 4, frameCounter2 % 45, 120, 157,
                    0, 0, 0);
        }
    }

    private static void drawOverlays(final Graphics g) {
        if (leftItemId != -1) {
            sprites[8].paintAnimFrame(g, leftItemId, frameCounter2 % leftItemWidth, 120,
                    153, 0, 0, 0);
        }
        if (overlayB != -1) {
            sprites[8].paintAnimFrame(g, overlayB, frameCounter2 % overlayBPeriod, 120,
                    141, 0, 0, 0);
        }
    }

    private static void drawLineIcons(final Graphics g) {
        if (lineIconsVisible) {
            if (topIconId != -1) {
                sprites[8].paintAnimFrame(g, topIconId, frameCounter2 % topIconPeriod, 120,
                        topIconY, 0, 0, 0);
            }
            if (bottomIconId != -1) {
                sprites[8].paintAnimFrame(g, bottomIconId, frameCounter2 % bottomIconPeriod, 120, bottomIconY,
                        0, 0, 0);
            }
        }
    }

    private static void selectDefaultScreen() {
        setScreen(5);
    }

    /**
     * Switches the backdrop sprites to palette screen. Each sprite's old palette cache is freed
     * before the new one is built, so only one palette stays cached. sprites[1], sprites[6] and
     * sprites[7] must already be loaded.
     */
    private static void setScreen(int screen) {
        // sprites[35] is not created during loading, so it may be null here.
        if (sprites[35] != null
                && sprites[35].currentPalette != screen) {
            sprites[35].freeCache(sprites[35].currentPalette);
            sprites[35].buildCache(screen, 0, -1, -1);
            sprites[35].setPalette(screen);
        }
        sprites[1].setPalette(screen);
        if (sprites[7].currentPalette != screen) {
            sprites[7].freeCache(sprites[7].currentPalette);
            sprites[7].buildCache(screen, 0, -1, -1);
            sprites[7].setPalette(screen);
        }
        if (sprites[6].currentPalette != screen) {
            sprites[6].freeCache(sprites[6].currentPalette);
            sprites[6].buildCache(screen, 0, -1, -1);
            sprites[6].setPalette(screen);
        }

        // screen must be a valid index into layerTable.
        fillBuffer(layerTable[screen]);
    }

    private static void startSplashA() {
        if(splashADone){
            // Starts splash B at frame 16, the first frame of its 16..47 loop.
            sceneTickB = 16;
            setState( 3);
        }
    }

    private static void startSplashB() {
        if(helpTapped){
            splashB = null;
            setState( 4);
        }
    }

    /**
     * Staged loader that runs one step per call, selected by frameCounter3. Every step after 5
     * advances frameCounter, which drives the progress bar drawn in drawIntro.
     */
    private static void loadStage() {
        if(frameCounter3>5) {
            frameCounter++;
        }
        switch (frameCounter3) {
            case 0:
                initFillBuffer();
                introSprites = new Sprite[4];
                animators = new Animation[4];
                // getLibData indices refer to whichever library is currently open; /d14 stays open
                // until step 2 closes it.
                openLibrary("/d14", true);
                return;

            case 1:
                if (hudSprites == null) {
                    hudSprites = new Sprite();
                    hudSprites.load(getLibData(0, false), 0);
                    hudSprites.buildCache(0, 0, -1, -1);
                    hudSprites.releaseModuleData();
                }
                if (splashB == null) {
                    splashB = new Sprite();
                    splashB.load(getLibData(1, false), 0);
                    splashB.buildCache(0, 0, -1, -1);
                    splashB.releaseModuleData();
                }

                introSprites[2] = new Sprite();
                introSprites[2].load(getLibData(2, false), 0);
                introSprites[2].buildCache(0, 0, -1, -1);
                introSprites[2].releaseModuleData();

                introSprites[3] = new Sprite();
                introSprites[3].load(getLibData(3, false), 0);
                introSprites[3].buildCache(0, 0, -1, -1);
                introSprites[3].releaseModuleData();
                return;

            case 2:
                animators[2] = new Animation(introSprites[2],
                        120, 149, null);
                animators[3] = new Animation(introSprites[3],
                        120, 149, null);
                animators[2].setAnimation(0);
                animators[3].setAnimation(0);
                closeLibrary();

                // Index 3 here names a different entry than index 3 of /d14.
                openLibrary("/d12", true);

                bombSprite = new Sprite();
                bombSprite.load(getLibData(3, false), 0);

                // The bomb sprite caches every palette.
                for (int palette = 0; palette < bombSprite.paletteCount; ++palette) {
                    bombSprite.buildCache(palette, 0, -1, -1);
                }

                bombSprite.releaseModuleData();

                mainAnimator = new Animation(bombSprite,
                        120, 149, null);
                mainAnimator.setAnimation(1);
                closeLibrary();
                return;

            case 3:
                // Once this step has run, drawIntro stops showing a plain black screen.
                backgroundImage2 = Image.createImage(240, 298);
                screenGraphics = backgroundImage2.getGraphics();
                screenGraphics.setClip(0, 0, 240, 298);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 240, 298);
                return;
            case 4:
                // Stepping frameCounter3 back repeats this step until the first intro animation
                // ends.
                if (!animators[2].isFinished()){
                    --frameCounter3;
                    return;
                }
                break;
            case 5:
                frameCounter = 0;
                saveRecords(false);
                // /d1 stays open through step 15.
                openLibrary("/d1", true);
                return;
            case 6:
                return;
            case 7:
                smallText = new Sprite();
                smallText.load(getLibData(0, false), 0);
                smallText.setPalette(0);
                return;
            case 8:
                activeTextBox = new Sprite();
                activeTextBox.load(getLibData(1, false), 0);

                // Palettes 1 and 3 are left uncached.
                for (int palette = 0; palette < activeTextBox.paletteCount; ++palette) {
                    if(palette!=3&&palette!=1) {
                        activeTextBox.buildCache(palette, 0, 58, -1);
                    }
                }

                activeTextBox.setPalette(0);
                return;
            case 9:
                // Same object as activeTextBox, so palette changes on one affect the other.
                activeMenu3 = activeTextBox;
                return;
            case 10:
                buttonSprite = new Sprite();
                buttonSprite.load(getLibData(3, false), 0);
                buttonSprite.setPalette(0);
                helpMenu = new Sprite();
                helpMenu.load(getLibData(4, false), 0);
                helpMenu.setPalette(0);
                return;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14:
                // All fonts share one character map, so this step must follow steps 7, 8 and 10.
                smallText.charMap = getLibData(5, false);
                activeTextBox.charMap = smallText.charMap;
                activeMenu3.charMap = smallText.charMap;
                buttonSprite.charMap = smallText.charMap;
                helpMenu.charMap = smallText.charMap;
                return;
            case 15:
                levelData2 = getLibData(6, false);
                packedBytes = getLibData(7, false);
                // The table holds 4-byte ints. Its length must be a multiple of 4, or the loop
                // indexes past itemCounts.
                entryCount = packedBytes.length / 4;
                itemCounts = new int[entryCount];

                int outIndex = 0;
                for(int offset = 0; offset < packedBytes.length; offset += 4) {
                    itemCounts[outIndex++] = readInt(packedBytes, offset);
                }

                packedBytes = getLibData(8, false);
                // Sized from the first table, so entry 8 must not hold more ints than entry 7.
                levelWidths = new int[entryCount];
                outIndex = 0;

                for(int offset = 0; offset < packedBytes.length; offset += 4) {
                    levelWidths[outIndex++] = readInt(packedBytes, offset);
                }
                packedBytes = null;
                loadShortTable();
                closeLibrary();
                return;
            case 16:
                return;

            case 17:
                // /d2 stays open until step 21.
                sprites = new Sprite[47];
                openLibrary("/d2", true);
                sprites[13] = new Sprite();
                sprites[13].load(getLibData(13, false),
                        0);
                sprites[13].buildCache(0, 0, -1, -1);
                sprites[13].releaseModuleData();
                return;
            case 18:
                sprites[14] = new Sprite();
                sprites[14].load(getLibData(14, false),
                        0);
                sprites[14].buildCache(0, 0, -1, -1);
                // Palettes 0 and 1 are both cached.
                sprites[14].buildCache(1, 0, -1, -1);
                sprites[14].releaseModuleData();
                return;
            case 19:
                return;
            case 20:
                sprites[0] = new Sprite();
                sprites[0]
                        .load(getLibData(0, false), 0);
                sprites[1] = new Sprite();
                sprites[1]
                        .load(getLibData(1, false), 0);
                return;
            case 21:
                sprites[6] = new Sprite();
                sprites[6]
                        .load(getLibData(6, false), 0);
                sprites[7] = new Sprite();
                sprites[7]
                        .load(getLibData(7, false), 0);
                // Must follow loading of sprites[1], [6] and [7]; it applies palette 5 and fills
                // the layer buffer.
                selectDefaultScreen();
                sprites[8] = new Sprite();
                sprites[8]
                        .load(getLibData(8, false), 0);
                sprites[8].buildCache(0, 0, -1, -1);
                sprites[8].releaseModuleData();
                sprites[9] = new Sprite();
                // Loaded from a data entry plus a mask entry, with caches for palettes 0 to 2.
                sprites[9].loadMasked(
                        getLibData(9, false), 0,
                        getLibData(10, false), 0, 2);
                sprites[9].buildMaskedCache(getLibData(9, false), 0,
                        getLibData(10, false), 0, 0,
                        0, 0, 2);
                sprites[9].buildMaskedCache(getLibData(9, false), 0,
                        getLibData(10, false), 0, 1,
                        0, 1, 2);
                sprites[9].buildMaskedCache(getLibData(9, false), 0,
                        getLibData(10, false), 0, 2,
                        0, 2, 2);
                sprites[9].setPalette(0);

                sprites[2] = new Sprite();
                sprites[2]
                        .load(getLibData(2, false), 0);
                // When spriteEnabled[2] is false, the module data is kept and no cache is built.
                if (spriteEnabled[2]) {
                    sprites[2].buildCache(0, 0,
                            -1, -1);
                    sprites[2].releaseModuleData();
                }

                sprites[2]
                        .getFrameRect(frameData, 0, 0, 0,
                                0, 0, 0);
                // The minus binds before the shift. For example, 12800 - 0 gives 12800 >> 8 = 50.
                // frameData needs at least 4 elements.
                offsetX = (short)(frameData[2]
                        - frameData[0] >> 8);
                offsetY = (short)(frameData[3]
                        - frameData[1] >> 8);
                sprites[2]
                        .getFrameRect(frameData, 1, 0, 0,
                                0, 0, 0);
                closeLibrary();
                return;

            case 22:
                // Waits for the intro animation before finishing the load and leaving for state 2.
                if(animators[2].isFinished()) {
                    frameCounter = -1;
                    openLibrary("/s", true);
                    // The string table must be loaded before any getString call; string 447 is
                    // read just below.
                    setTable(0, getLibData(0, false),
                            getLibData(1, false));
                    closeLibrary();
                    int index = 0;
                    setMenuItems(menuSetHelp, 2);
                    blockInput = false;
                    setState(2);

                    String numberText;
                    // parseInt throws NumberFormatException if string 447 is not a plain integer.
                    configNumber = Integer.parseInt(numberText = getString(447));

                    // Only slots 2 and 3 were ever created.
                    for (int i = 2; i < 4; i++) {
                        introSprites[i].release();
                        introSprites[i] = null;
                    }
                    introSprites = null;
                    animators = null;
                    mainAnimator = null;
                }
                break;
            default:
                break;
        }


	}
	private static void drawSplashA(Graphics g) {

        long ct = System.currentTimeMillis();

        g.setClip(0, 0, 240, 298);
        g.setColor(0);
        g.fillRect(0, 0, 240, 298);
        try {
            int frame = 0;
            // Frame 15 is held for 10 extra ticks: each decrement cancels the following increment
            // until blinkCounter reaches 10. The counter then restarts at frame 0.
            switch (frame = sceneTickA % 16) {
                case 15:
                    if(blinkCounter < 10){
                        sceneTickA--;
                        blinkCounter++;
                    }else{
                        blinkCounter = 0;
                    }
                    break;
            }

            sceneTickA++;
            splashB.paintFrame(g, frame, 0, 0, 0, 0, 0);
            g.setColor(0xffffff);
            textWidths = smallText.wrapText(getString(223), 135);
            smallText
                    .drawWrapped(g, getString(223), textWidths, 90, 60, 0, -1, 20);
            g.drawString(getString(58), 180, 30, g.TOP | g.LEFT);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if(System.currentTimeMillis()-ct > 4000) {
            splashADone = true;
        }
	}
    private static void drawSplashB(Graphics g) {
        long ct = System.currentTimeMillis();
        g.setClip(0, 0, 240, 298);
        g.setColor(0);
        g.fillRect(0, 0, 240, 298);
        try {
            int frame = 0;
            // Loops frames 16..47 and holds frame 47 for 10 extra ticks in the same way.
            // blinkCounter is shared with splash A.
            switch (frame = sceneTickB % 48) {
                case 47:
                    if(blinkCounter < 10){
                        sceneTickB--;
                        blinkCounter++;
                    }else{
                        blinkCounter = 0;
                    }
                    break;
            }
            if(sceneTickB<47) {
                sceneTickB++;
            }else {
                sceneTickB = 16;
            }


            splashB.paintFrame(g, frame, 0, 0, 0, 0, 0);
            g.setColor(0xffffff);
            textWidths = smallText.wrapText(getString(224), 135);
            smallText
                    .drawWrapped(g, getString(224), textWidths, 90, 60, 0, -1, 20);
            textWidths = smallText.wrapText(getString(225), 135);
            smallText
                    .drawWrapped(g, getString(225), textWidths, 90, 160, 0, -1, 20);
            g.drawString(getString(59), 190, 30, g.TOP | g.LEFT);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        if(System.currentTimeMillis()-ct > 4000) {
            helpTapped = true;
        }
    }

	private static void drawIntro(Graphics g) {
		// A non-null image means step 3 has run, so steps 2's animators exist as well.
		if (backgroundImage2 == null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 298);
			return;
		}

		if (!animators[2].isFinished()) {
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(0, 0, 240,
					298);
			animators[2].draw(screenGraphics);
			animators[2].update();
			if (!animators[3].isFinished()) {
				animators[3].draw(screenGraphics);
				animators[3].update();
			}
		} else {
			// After the intro animation, the offscreen image shows loading progress instead.
			drawProgressBar(screenGraphics, 258, frameCounter, 17);
		}

		g.drawImage(backgroundImage2, 0, 0, 20);
		// The bomb is drawn straight onto the screen after the blit, so it stays on top.
		if (!mainAnimator.isFinished()) {
			mainAnimator.draw(g);
			mainAnimator.update();
		}

	}

}
