import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static Controller controller = null;
    public static boolean isLoading = false;
    public static boolean gameOver2 = false;
    public static boolean buttonPressed = false;
    public static int frameDelay2 = 30;
    public static Image backgroundImage;
    public static boolean isPaused = false;
    public static boolean exitRequested3 = false;
    public static boolean exiting = false;
    public static boolean firstFrame2 = true;
    public static boolean gameOver4 = false;
    public static boolean animating = false;
    public static boolean isFullScreen = false;
    public static boolean busy = false;
    public static boolean isMuted = false;
    public static boolean isLoaded = false;
    public static boolean gameOver = false;
    public static boolean fireReleased = false;
    public static boolean firstFrame = false;
    public static boolean exitRequested = false;
    public static boolean bonusActive = false;
    public static boolean hasFocus = false;
    public static final int[] progressColors;
    public static final boolean[] unlockedLevels;
    public static boolean isTextVisible;
    public static Image backgroundImage2;
    public static Graphics screenGraphics;        // back-buffer Graphics for the current frame
    public static int frameCounter2;             // generic frame counter
    public static int frameCounter3;             // loader state machine state
    public static int[] levelOrder;
    public static boolean[] spriteEnabled;
    public static short offsetX;
    public static Animation playerSprite;
    public static int digitSetIndex;
    public static int textWidth;
    public static int frameCounter;
    public static int imageIndex;
    public static Sprite achievementEntry;
    public static int hintCount2;
    public static boolean gameOverFlag;
    public static boolean isReadyToStart;
    public static int unlockedMask;
    public static int bonusScore;
    public static Animation activeDialog;
    public static int colorCountC;
    public static boolean popupVisible;
    public static final int[] achievementSpriteIndex;
    public static final int[] achievementBitMask;
    public static int achievementToShow;
    public static int pageIndex;
    public static int achievementCount;
    public static int achievementTitleIndex;
    public static int animPhase;
    public static int animTimer;
    public static int achievementTimer;
    public static int milestoneBonus;
    public static int[] columnX;
    public static int[] rowY;
    public static int achievementState;
    public static int bestScore;
    public static int bonusCount;
    public static int achievementTicks;
    public static int levelType;
    public static Animation[] animators2;
    public static Animation[] bonusEffects;
    public static byte[] achievementData0;
    public static int achievementProgress0;
    public static byte[] achievementData1;
    public static int achievementProgress1;
    public static byte[] achievementData2;
    public static int achievementProgress2;
    public static byte[] achievementData3;
    public static int achievementProgress3;
    public static byte[] achievementData4;
    public static int achievementProgress4;
    public static byte[] achievementData6;
    public static int achievementProgress6;
    public static int[] colScores;
    public static int playTime;
    public static int fillCount;
    public static int floodCount;
    public static int bestTime;
    public static int snapA;
    public static int hintTotal;
    public static int bestGroup;
    public static int bestStepB;
    public static int bestChain;
    public static int hitsLanded;
    public static int distanceTravelled;
    public static int jumpCount;
    public static byte[] achievementData5;
    public static int achievementProgress5;
    public static boolean hasUnmatched;
    public static int keyState2;
    public static byte[] levelText;
    public static int dirtyFlag;
    public static int dirtyCount;
    public static Sprite activeTextBox;
    public static Sprite activeMenu3;
    public static Sprite[] sprites;
    public static Sprite gemSprite;
    public static Sprite bombSprite;
    public static Sprite digitSprite;
    public static Sprite borderSprite;
    public static String appPropertyValue;
    private static String appPropertyKey;

    // One loading step per call; steps that load one sprite per call step back to repeat themselves.
    private static void updateState2() {
        GameCanvas.frameCounter++;

        switch (GameCanvas.frameCounter3) {
            case 0: {
                // sprites[0] must already be loaded here. Case 2 later skips it because it is
                // non-null.
                GameCanvas.sprites[0].paintFrame(GameCanvas.screenGraphics, 0, 0, 0, 0, 0, 0);
                drawImageRegion(GameCanvas.screenGraphics, GameCanvas.backgroundImage2, 0, 282, 240, 16);
                GameCanvas.activeTextBox.drawString(GameCanvas.screenGraphics, getString(233), 120, 284, 17);
                break;
            }
            case 1:
                // loadSounds opens and closes its own library, so /d2 must be opened after it or
                // it would be closed before case 2 reads it.
                saveRecords(true);
                GameCanvas.appPropertyValue = ((MIDlet) GloftDITW.getInstance()).getAppProperty(GameCanvas.appPropertyKey);
                loadSounds();
                openLibrary("/d2", true);
                break;
            case 2: {
                if (GameCanvas.imageIndex >= 22) {
                    closeLibrary();
                    GameCanvas.playerSprite = new Animation(GameCanvas.sprites[3], 0, 0, null);
                    openLibrary("/d3", true);
                    break;
                }
                if (GameCanvas.sprites[GameCanvas.imageIndex] == null) {
                    GameCanvas.sprites[GameCanvas.imageIndex] = new Sprite();
                    GameCanvas.sprites[GameCanvas.imageIndex].load(getLibData(GameCanvas.imageIndex, false), 0);
                    if (spriteEnabled[GameCanvas.imageIndex]) {
                        int b;
                        for (b = 0; b < GameCanvas.sprites[GameCanvas.imageIndex].paletteCount; b++) {
                            GameCanvas.sprites[GameCanvas.imageIndex].buildCache(b, 0, -1, -1);
                        }
                        GameCanvas.sprites[GameCanvas.imageIndex].freeData();
                    } else if (GameCanvas.imageIndex == 18) {
                        GameCanvas.digitSprite = new Sprite();
                        GameCanvas.digitSprite.loadCombined(getLibData(17, false), 0, getLibData(18, false), 0, 2);
                    } else if (GameCanvas.imageIndex == 20) {
                        GameCanvas.borderSprite = new Sprite();
                        GameCanvas.borderSprite.loadCombined(getLibData(19, false), 0, getLibData(20, false), 0, 2);
                    }
                }
                GameCanvas.imageIndex++;
                // Decrementing frameCounter3 keeps the loader on this step, so one sprite from /d2
                // is loaded per call until imageIndex reaches 22. In /d2 the library entry number
                // equals the sprite index.
                GameCanvas.frameCounter3--;
                break;
            }
            case 3: {
                if (GameCanvas.imageIndex >= 29) {
                    closeLibrary();
                    openLibrary("/d4", true);
                    break;
                }
                if (GameCanvas.sprites[GameCanvas.imageIndex] == null) {
                    GameCanvas.sprites[GameCanvas.imageIndex] = new Sprite();
                    // Sprites 22..28 come from /d3 entries 0..6. For example, sprite 25 reads
                    // entry 3.
                    GameCanvas.sprites[GameCanvas.imageIndex].load(getLibData(GameCanvas.imageIndex - 22, false), 0);
                    if (spriteEnabled[GameCanvas.imageIndex]) {
                        int b;
                        for (b = 0; b < GameCanvas.sprites[GameCanvas.imageIndex].paletteCount; b++) {
                            GameCanvas.sprites[GameCanvas.imageIndex].buildCache(b, 0, -1, -1);
                        }
                        GameCanvas.sprites[GameCanvas.imageIndex].freeData();
                    }
                }
                GameCanvas.imageIndex++;
                GameCanvas.frameCounter3--;
                break;
            }
            case 4: {
                if (GameCanvas.imageIndex >= 30) {
                    closeLibrary();
                    // This resets runStep's sub-state so case 5 starts it from step 0 with no
                    // pending game-over or level start.
                    GameCanvas.hintCount2 = 0;
                    GameCanvas.gameOverFlag = false;
                    GameCanvas.isReadyToStart = false;
                    break;
                }
                if (GameCanvas.sprites[GameCanvas.imageIndex] == null) {
                    GameCanvas.sprites[GameCanvas.imageIndex] = new Sprite();
                    // Only sprite 29 (entry 0 of /d4) is in range before this step stops at 30.
                    GameCanvas.sprites[GameCanvas.imageIndex].load(getLibData(GameCanvas.imageIndex - 29, false), 0);
                    if (spriteEnabled[GameCanvas.imageIndex]) {
                        int b;
                        for (b = 0; b < GameCanvas.sprites[GameCanvas.imageIndex].paletteCount; b++) {
                            // For sprite 29 only palette 0 is cached. Every other sprite caches
                            // all its palettes.
                            if (GameCanvas.imageIndex == 29) {
								if (b == 0) {
									GameCanvas.sprites[GameCanvas.imageIndex].buildCache(b, 0, -1, -1);
								}
                            } else {
                                GameCanvas.sprites[GameCanvas.imageIndex].buildCache(b, 0, -1, -1);
                            }
                        }
                        GameCanvas.sprites[GameCanvas.imageIndex].freeData();
                    }
                }
                GameCanvas.imageIndex++;
                GameCanvas.frameCounter3--;
                break;
            }
            case 5: {
                // This repeats runStep until its hintCount2 passes 3, that is, after the /d5
                // sprites are loaded and the library is closed. The decrement and the later
                // increment cancel, so the loader moves on only at that point.
                runStep();
                GameCanvas.frameCounter3--;
                if (GameCanvas.hintCount2 > 3) {
                    openLibrary("/d12", true);
                    GameCanvas.imageIndex = 0;
                    // This undoes the decrement above, so the next call goes to the /d12 step
                    // instead of repeating runStep.
                    GameCanvas.frameCounter3++;
                    break;
                }
                break;
            }
            case 6: {
                if (GameCanvas.gemSprite == null) {
                    GameCanvas.gemSprite = new Sprite();
                    GameCanvas.gemSprite.load(getLibData(0, false), 0);
                    int b;
                    for (b = 0; b < GameCanvas.gemSprite.paletteCount; b++) {
                        GameCanvas.gemSprite.buildCache(b, 0, -1, -1);
                    }
                    GameCanvas.gemSprite.freeData();
                }
                // Cases 7 and 8 do nothing, so this value carries through to case 9.
                GameCanvas.imageIndex = 6;
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                if (GameCanvas.bombSprite == null) {
                    GameCanvas.bombSprite = new Sprite();
                    GameCanvas.bombSprite.load(getLibData(3, false), 0);
                    int b;
                    for (b = 0; b < GameCanvas.bombSprite.paletteCount; b++) {
                        GameCanvas.bombSprite.buildCache(b, 0, -1, -1);
                    }
                    GameCanvas.bombSprite.freeData();
                }
                // Both /d12 sprites are built by now, so the library can be closed.
                closeLibrary();
                GameCanvas.imageIndex = 0;
                break;
            }
            case 10: {
                GameCanvas.animators2 = new Animation[2];
                for (int b = 0; b < 2; b++) {
                    if (b % 2 == 0) {
                        // The first effect always starts at x 237 and the second at a random x
                        // below 240. Both start 20 px above the screen.
                        GameCanvas.animators2[b] = new Animation(GameCanvas.sprites[15], 237, -20, null);
                    } else {
                        GameCanvas.animators2[b] = new Animation(GameCanvas.sprites[15], randomBelow(240), -20, null);
                    }
                    GameCanvas.animators2[b].setAction(0);
                }
                GameCanvas.bonusEffects = new Animation[1];
                for (int b = 0; b < 1; b++) {
                    GameCanvas.bonusEffects[b] = new Animation(GameCanvas.sprites[16], 0, 0, null);
                }
                for (int b2 = 0; b2 < 9; b2++) {
                    // Grid cells are 32 px apart, so columnX and rowY run 0..256 and each needs 9
                    // entries.
                    columnX[b2] = b2 * 32;
                }
                for (int n = 0; n < 9; n++) {
                    rowY[n] = n * 32;
                }
                break;
            }
            case 11: {
                Animation levelClearPopup = new Animation(GameCanvas.sprites[13], 0, 0, null);
                int[] frameRect = levelClearPopup.getBounds();
                // textWidth is the scaled width of sprites[13]'s frame bounds, from right minus
                // left.
                GameCanvas.textWidth = Animation.scale(frameRect[2] - frameRect[0]);
                // -2 marks loading as finished
                GameCanvas.frameCounter = -2;
                // With no key pressed the step repeats, so loading holds here until a key arrives.
                if (GameCanvas.keyState2 == 0) {
                    GameCanvas.frameCounter3--;
                    break;
                }
                break;
            }
            case 12: {
                setMenuItems(GameCanvas.levelOrder, 1);
                setState(2);
                break;
            }
        }
    }
    
    
    
    private static void drawProgressBar(Graphics g, int y, int value, int max) {
        // A negative value, such as the -2 finished marker, draws nothing, not even the frame.
        if (value < 0) {
            return;
        }
        g.setColor(0);
        g.fillRect(23, y - 1, 195, 8);
        g.setColor(16750615);
        g.drawRect(22, y - 2, 196, 9);
        // For example, value 21 of max 63 gives 192*21/63 = 64 px. Values above max are clamped to
        // the 192 px inner width.
        int barWidth = 192 * value / max;
        if (barWidth > 192) {
            barWidth = 192;
        }
        // Six one-pixel rows, each in the matching progressColors entry, so progressColors needs
        // at least 6 colours.
        for (int i = 0; i < 6; ++i) {
            g.setColor(progressColors[i]);
            g.drawLine(24, y + i, 24 + barWidth, y + i);
        }
    }
    
    private static void drawHud(final Graphics g) {
        g.drawImage(GameCanvas.backgroundImage2, 0, 0, 20);
        if (GameCanvas.frameCounter3 >= 0) {
            drawProgressBar(g, 258, GameCanvas.frameCounter, 63);
        }
        if (GameCanvas.frameCounter == -2) {
            // firstFrame2 makes the looped sound start only once. It waits for a frameCounter2
            // multiple of 20 with nothing already playing.
            if (!isSoundPlaying() && GameCanvas.frameCounter2 % 20 == 0 && GameCanvas.firstFrame2) {
                GameCanvas.firstFrame2 = false;
                playSoundLooped(0, 1);
            }
            // The prompt is shown for 5 of every 10 frames, which makes it blink.
            if (GameCanvas.frameCounter2 % 10 < 5) {
                GameCanvas.sprites[9].setPalette(2);
                GameCanvas.sprites[9].paintFrame(g, 0, 120, 258, 0, 0, 0);
                GameCanvas.sprites[9].setPalette(0);
                final short[] lines;
                GameCanvas.activeMenu3.drawPage(g, getString(71), lines = GameCanvas.activeMenu3.wrapText(getString(71), 240), 120, 258, 0, -1, 3);
            }
        }
    }
    
	private static void runStep() {
		switch (GameCanvas.hintCount2) {
			case 0: {
				runIntroStep();
				break;
			}
			case 1: {
				openLibrary("/d5", true);
				GameCanvas.imageIndex = 30;
				break;
			}
			case 2: {
				if (GameCanvas.imageIndex < 46) {
					if (GameCanvas.sprites[GameCanvas.imageIndex] == null) {
						GameCanvas.sprites[GameCanvas.imageIndex] = new Sprite();
						GameCanvas.sprites[GameCanvas.imageIndex].load(getLibData(GameCanvas.imageIndex - 30, false), 0);
						if (spriteEnabled[GameCanvas.imageIndex]) {
							for (int b = 0; b < GameCanvas.sprites[GameCanvas.imageIndex].paletteCount; b++) {
								GameCanvas.sprites[GameCanvas.imageIndex].buildCache(b, 0, -1, -1);
							}
							GameCanvas.sprites[GameCanvas.imageIndex].freeData();
						}
					}
					GameCanvas.imageIndex++;
					// This holds runStep at step 2 while sprites 30..45 are loaded from /d5
					// entries 0..15, one per call. For example, sprite 37 reads entry 7.
					GameCanvas.hintCount2--;
				}
				break;
			}
			case 3: {
				final int palette = GameCanvas.sprites[1].currentPalette;
				// The old palette cache is released before sprite 35 is rebuilt in sprite 1's
				// current palette, so it ends up matching sprite 1.
				GameCanvas.sprites[35].releaseCache(GameCanvas.sprites[35].currentPalette);
				GameCanvas.sprites[35].buildCache(palette, 0, -1, -1);
				GameCanvas.sprites[35].setPalette(palette);
				closeLibrary();
				break;
			}
			case 4: {
				if (GameCanvas.gameOverFlag) {
					GameCanvas.dirtyCount = -1;
					GameCanvas.dirtyFlag = -1;
					// The game-over handling runs before startLevel, so a start requested in the
					// same step begins from the popped state.
					popState();
					clearEntities();
					GameCanvas.sprites[14].setPalette(0);
					GameCanvas.gameOverFlag = false;
				}
				if (GameCanvas.isReadyToStart) {
					startLevel();
					GameCanvas.isReadyToStart = false;
				}
				GameCanvas.dirtyCount = -1;
				GameCanvas.dirtyFlag = -1;
				break;
			}
		}
		++GameCanvas.hintCount2;
		// frameCounter is also advanced here. Together with updateState2's increment it feeds the
		// loading bar, which is scaled to 63.
		++GameCanvas.frameCounter;
	}
    
    private static void unloadLevelImages() {
		// This frees exactly the 30..45 range filled by runStep. Nulling each slot lets that
		// loader reload them, since it only loads null slots.
		GameCanvas.imageIndex = 30;
		for(int i = GameCanvas.imageIndex; i < 46; i++) {
			if(GameCanvas.sprites[i] != null) {
				GameCanvas.sprites[i].unload();
				GameCanvas.sprites[i] = null;
			}
		}

		System.gc();
	}
    
    private static void loadSounds() {
        openLibrary("/snd", true);
        for (int i = 0; i < 29; i++) {
            loadSound(i);
        }
        setSoundPriority(12, 3);
        setSoundPriority(7, 3);
        setSoundPriority(14, 3);
        setSoundPriority(7, 3);
        setSoundPriority(16, 3);
        setSoundPriority(8, 3);
        setSoundPriority(9, 3);
        setSoundPriority(7, 3);
        setSoundPriority(6, 2);
        setSoundPriority(11, 2);
        setSoundPriority(4, 2);
        setSoundPriority(10, 2);
        setSoundPriority(-2, 2);
        setSoundPriority(-2, 2);
        closeLibrary();
    }
    
    private static String formatTime(int totalSeconds, boolean withHours) {
        // -1 means no time recorded and always gives "0:00", even when withHours is set.
        if (totalSeconds == -1) {
            return "0:00";
        }
        // For example, 3725 s gives "1:02:05" with hours. Without hours it gives "62:05", since
        // minutes are not capped at 59.
        int hours = totalSeconds / 3600;
        int remaining = withHours ? totalSeconds - hours * 3600 : totalSeconds;
        int minutes = remaining / 60;
        int seconds = remaining % 60;
        String result = "";
        if (withHours) {
            result += hours;
            result += ":";
            if (minutes < 10) {
                result += "0";
            }
        }
        result += minutes;
        result += ":";
        if (seconds < 10) {
            result += "0";
        }
        result += seconds;
        return result;
    }

    // Draws a label/value row, moving the value to a second line when both do not fit; returns the rows used.
    private static int drawWrappedRow(int y, int label, String valueStr) {
        int rows = 1;
        String labelText = getString(label);
        String valueText = valueStr;
        activeTextBox.measureString(labelText);
        int labelWidth = Sprite.stringWidth;
        activeTextBox.measureString(valueText);
        int valueWidth = Sprite.stringWidth;
        int savedLeading = activeTextBox.lineSpacing;
        activeTextBox.lineSpacing = 5;
        // The row spans x 22..218, so 196 px. When label and value together reach that width, the
        // row takes two lines and 2 is returned.
        if (labelWidth + valueWidth >= 196) {
            // A label of 147 px or more is wrapped into 147 px starting 17 px higher, and the
            // value stays at y. A shorter label keeps y and the value drops 17 px to the next row.
            if (labelWidth >= 147) {
                short[] wrappedWidths = activeTextBox.wrapText(labelText, 147);
                activeTextBox.lineSpacing = 4;
                activeTextBox.drawPage(screenGraphics, labelText, wrappedWidths, 22, y - 17, 0, -1, 20);
                activeTextBox.drawString(screenGraphics, valueText, 218, y, 24);
            } else {
                activeTextBox.drawString(screenGraphics, labelText, 22, y, 20);
                activeTextBox.drawString(screenGraphics, valueText, 218, y + 17, 24);
            }
            ++rows;
        } else {
            activeTextBox.drawString(screenGraphics, labelText, 22, y, 20);
            activeTextBox.drawString(screenGraphics, valueText, 218, y, 24);
        }
        // The caller's line spacing is restored on both paths.
        activeTextBox.lineSpacing = savedLeading;
        return rows;
    }

    /**
     * The label is drawn from x 22 and the value ends at x 218. Rows sit 17 px apart.
     */
    private static void drawLabelRow(int y, int label, String value) {
        activeTextBox.drawString(screenGraphics, getString(label), 22, y, 20);
        activeTextBox.drawString(screenGraphics, value, 218, y, 24);
    }

    private static void drawIndexedRow(int xOffset, int y, int label, String value) {
        activeTextBox.drawString(screenGraphics, getString(label), 22 + xOffset, y, 20);
        activeTextBox.drawString(screenGraphics, value, 218, y, 24);
    }

    private static void drawTitleRow(int y, int label) {
        activeTextBox.drawString(screenGraphics, getString(label), 17, y, 20);
    }

    private static void drawAchievementsPage() {
        switch (pageIndex) {
            case 0: {
                drawLabelRow(71, 80, formatTime(playTime, true));
                try {
                    // formatNumber writes the digits into levelText and returns their count. All
                    // rows share one try, so a failure here skips every remaining row on the page.
                    drawLabelRow(88, 81, new String(levelText, 0, formatNumber(bestGroup, 10, -1), "iso8859-1"));
                    drawLabelRow(105, 82, new String(levelText, 0, formatNumber(bestStepB, 10, -1), "iso8859-1"));
                    drawLabelRow(122, 83, new String(levelText, 0, formatNumber(floodCount, 10, -1), "iso8859-1"));
                    drawLabelRow(139, 84, new String(levelText, 0, formatNumber(bestTime, 10, -1), "iso8859-1"));
                    drawLabelRow(156, 85, new String(levelText, 0, formatNumber(snapA, 10, -1), "iso8859-1"));
                    drawLabelRow(173, 86, new String(levelText, 0, formatNumber(hintTotal, 10, -1), "iso8859-1"));
                    drawLabelRow(190, 87, new String(levelText, 0, formatNumber(hitsLanded, 10, -1), "iso8859-1"));
                    drawLabelRow(207, 88, new String(levelText, 0, formatNumber(distanceTravelled, 10, -1), "iso8859-1"));
                    drawLabelRow(224, 89, new String(levelText, 0, formatNumber(jumpCount, 10, -1), "iso8859-1"));
                } catch (Exception ignored) {}
                break;
            }
            case 1: {
                drawTitleRow(69, 90);
                try {
                    drawIndexedRow(-5, 86, 91, new String(levelText, 0, formatNumber(fillCount, 10, -1), "iso8859-1"));
                } catch (Exception ignored) {}
                for (int i = 0; i < 6; i++) {
                    // This is a 2-column, 3-row grid of sprites 40..45. Icons sit at x 30 or 150,
                    // with their numbers ending at x 98 or 218, and rows fall at y 120, 157 and
                    // 194.
                    int iconX = i % 2 * 240 / 2 + 30;
                    int textX = (i % 2 + 1) * 240 / 2 - 22;
                    int iconY = 120 + (i >> 1) * 37;
                    sprites[40 + i].paintFrame(screenGraphics, 0, iconX, iconY, 0, 0, 0);
                    try {
                        int score = colScores[i];
                        activeTextBox.drawString(screenGraphics, new String(levelText, 0, formatNumber(score, 10, -1), "iso8859-1"), textX, iconY, 10);
                    } catch (Exception ignored) {}
                }
                try {
                    drawWrappedRow(225, 92, new String(levelText, 0, formatNumber(bestChain, 10, -1), "iso8859-1"));
                } catch (Exception ignored) {}
                break;
            }
            case 2: {
                drawTitleRow(71, 3);
                drawLabelRow(88, 99, formatCurrency(animPhase));
                drawTitleRow(122, 2);
                drawLabelRow(139, 99, formatCurrency(animTimer));
                break;
            }
        }
    }
    
    private static void drawAchievementItem() {
        activeDialog = null;
        // Locked achievements use sprites[28] as the icon.
        Sprite icon = (unlockedMask & achievementBitMask[pageIndex]) != 0
                ? sprites[achievementSpriteIndex[pageIndex]]
                : sprites[28];
        String description = null;
        switch (pageIndex) {
            // An unlocked entry shows string 136+pageIndex. A locked one shows its own hint
            // string. A pageIndex above 5 leaves description null.
            case 0: description = (unlockedMask & 1) != 0 ? getString(136 + pageIndex) : getString(123); break;
            case 1: description = (unlockedMask & 2) != 0 ? getString(136 + pageIndex) : getString(125); break;
            case 2: description = (unlockedMask & 4) != 0 ? getString(136 + pageIndex) : getString(127); break;
            case 3: description = (unlockedMask & 8) != 0 ? getString(136 + pageIndex) : getString(129); break;
            case 4: description = (unlockedMask & 16) != 0 ? getString(136 + pageIndex) : getString(131); break;
            case 5: description = (unlockedMask & 32) != 0 ? getString(136 + pageIndex) : getString(133); break;
        }
        String title = getString(achievementTitleIndex);
        // The page counter passed in is pageIndex+1 of achievementCount.
        layoutMenuBox(screenGraphics, 149, 210, activeTextBox, title, activeTextBox, description, 216, 3, icon, 0, false, 10, pageIndex + 1, achievementCount);
    }
    
    private static void determineAchievementToShow() {
        System.out.println("DetermineAchievementToShow DetermineAchievementToShow");
        // If nothing is queued, achievementToShow stays 0, which callers treat as "resume play".
        achievementToShow = 0;
        colorCountC = 0;
        // Progress 14 on the current level type queues that type's bit, unless it is already
        // unlocked. The type's data is cleared whether or not the bit was queued.
        if (achievementProgress0 == 14 && levelType == 0) {
            if ((unlockedMask & 1) == 0) bonusScore |= 1;
            for (int i = 0; i < achievementData0.length; i++) achievementData0[i] = 0;
        }
        if (achievementProgress1 == 14 && levelType == 1) {
            if ((unlockedMask & 2) == 0) bonusScore |= 2;
            for (int i = 0; i < achievementData1.length; i++) achievementData1[i] = 0;
        }
        if (achievementProgress2 == 14 && levelType == 2) {
            if ((unlockedMask & 4) == 0) bonusScore |= 4;
            for (int i = 0; i < achievementData2.length; i++) achievementData2[i] = 0;
        }
        if (achievementProgress3 == 14 && levelType == 3) {
            if ((unlockedMask & 8) == 0) bonusScore |= 8;
            for (int i = 0; i < achievementData3.length; i++) achievementData3[i] = 0;
        }
        if (achievementProgress4 == 14 && levelType == 4) {
            if ((unlockedMask & 16) == 0) bonusScore |= 16;
            for (int i = 0; i < achievementData4.length; i++) achievementData4[i] = 0;
        }
        if (achievementProgress5 == 14 && levelType == 5) {
            if ((unlockedMask & 32) == 0) bonusScore |= 32;
            for (int i = 0; i < achievementData5.length; i++) achievementData5[i] = 0;
        }
        if (achievementProgress6 == 14 && levelType == 6) {
            if ((unlockedMask & 64) == 0) bonusScore |= 64;
            for (int i = 0; i < achievementData6.length; i++) achievementData6[i] = 0;
        }
        if (bonusScore != 0) {
            // Only the lowest queued bit is shown per call. It is removed from bonusScore and
            // marked unlocked, and the rest wait for later calls.
            for (int i = 0; i < 7; i++) {
                if ((bonusScore & (1 << i)) != 0) {
                    achievementToShow = 1 << i;
                    bonusScore &= ~(1 << i);
                    unlockedMask |= (1 << i);
                    return;
                }
            }
        }
        // A milestone is shown only when no achievement bit is queued. Its value 65 and up keeps
        // it apart from the bit values 1..64. It is consumed by being set back to -1.
        if (milestoneBonus != -1) {
            achievementToShow = 65 + milestoneBonus;
            milestoneBonus = -1;
            return;
        }
    }
    
    private static void updateAchievementTimer() {
        achievementTicks++;
        if (activeDialog != null) activeDialog.update();
        // The sound and the save happen only on the first tick of each shown page.
        if (achievementTicks == 1) {
            playSound(-2);
            saveRecords(true);
        }
        // Input is ignored for the first 10 ticks, so a held key cannot skip the popup at once.
        if (achievementTicks >= 10 && keyState2 != 0) {
            enterSubMenu();
            if (colorCountC == 0) {
                // After the first page, every achievement except 64 goes on to a second page
                // (colorCountC 1). Achievement 64 goes straight to the next queued one.
                if (achievementToShow != 64) {
                    colorCountC++;
                } else {
                    determineAchievementToShow();
                    if (achievementToShow == 0) handleResume();
                }
                achievementTicks = 0;
                // Setting dirtyFlag and dirtyCount to -1 forces drawAchievementScreen to rebuild
                // the layout and redraw the background.
                dirtyFlag = -1;
                dirtyCount = -1;
            } else {
                determineAchievementToShow();
                if (achievementToShow == 0) {
                    handleResume();
                } else {
                    achievementTicks = 0;
                    dirtyFlag = -1;
                    dirtyCount = -1;
                }
            }
        }
        dirtyFlag = -1;
        if (popupVisible && digitSetIndex == 0) popupVisible = false;
    }
    
    private static void drawAchievementScreen(Graphics g) {
        if (dirtyCount != 0) {
            popupVisible = false;
            activeDialog = null;
            dirtyCount = 0;
            drawMenuBackground();
            String msg = "";
            Sprite icon = null;
            int idx = -1;
            // For milestone values (65 and up), idx stays -1. colorCountC is forced to 1 below so
            // the idx-indexed icon lookup is never reached for them.
            for (int i = 0; i < achievementBitMask.length; i++) {
                if (achievementToShow == achievementBitMask[i]) {
                    idx = i;
                    icon = sprites[achievementSpriteIndex[idx]];
                }
            }
            if (achievementToShow >= 65) msg = getString(169);
            if (achievementToShow == 1) {
                msg = (colorCountC == 0) ? getString(124) : getString(136 + idx);
            } else if (achievementToShow == 2) {
                msg = (colorCountC == 0) ? getString(126) : getString(136 + idx);
            } else if (achievementToShow == 4) {
                msg = (colorCountC == 0) ? getString(128) : getString(136 + idx);
            } else if (achievementToShow == 8) {
                msg = (colorCountC == 0) ? getString(130) : getString(136 + idx);
            } else if (achievementToShow == 16) {
                msg = (colorCountC == 0) ? getString(132) : getString(136 + idx);
            } else if (achievementToShow == 32) {
                msg = (colorCountC == 0) ? getString(134) : getString(136 + idx);
            } else if (achievementToShow == 64) {
                if (colorCountC == 0) msg = getString(135);
            }
            if (achievementToShow >= 65) colorCountC = 1;
            if (colorCountC == 0) {
                int boxWidth = layoutMenuBoxCore(149, 210, activeTextBox, getString(20), activeTextBox, msg, 214, 3, sprites[achievementSpriteIndex[idx]], 0, false, 0, 10, true, -1, -1, false);
                hasUnmatched = false;
                int[] iconBounds = new int[4];
                sprites[achievementSpriteIndex[idx]].getFrameRect(iconBounds, 0, 0, 0, 0, 0, 0);
                // The height is the wrapped row count times fontHeight plus the gaps between rows.
                // For example, 3 rows of 12 px with spacing 5 gives 46.
                int iconWidth = Sprite.pageInfo[0] * Sprite.fontHeight + (Sprite.pageInfo[0] - 1) * activeTextBox.lineSpacing;
                // This centres the particle within the box centred on x 149. For example, boxWidth
                // 200 and iconWidth 40 give 75 + 149 - 100 = 124.
                int offsetX = ((boxWidth - 10 - iconWidth) >> 1) + 149 - (boxWidth >> 1);
                Animation particle = new Animation(0, 25, sprites[14], 2, 120, offsetX, 8960);
                addEntity(particle);
                markActive(particle);
            } else {
                popupVisible = true;
                if (achievementToShow >= 65) {
                    // Milestone pages map back to pageIndex 0 and up before the save-slot view is
                    // shown.
                    pageIndex = achievementToShow - 65;
                    showSaveSlot(msg);
                } else {
                    layoutMenuBoxCore(149, 210, activeTextBox, getString(19), activeTextBox, msg, 214, 3, icon, 0, true, 0, 10, true, -1, -1, false);
                }
            }
        }
        if (dirtyFlag != 0) {
            dirtyFlag = 0;
            g.drawImage(backgroundImage2, 0, 0, 20);
        }
        drawEntities(g);
        if (activeDialog != null) {
            g.drawImage(backgroundImage2, 0, 0, 20);
            if (colorCountC == 1) activeDialog.draw(g);
        }
        // The first page and the second page use different footer strings.
        if (colorCountC == 0) {
            drawMenuFooter(g, activeTextBox, getString(446), 1);
        } else {
            drawMenuFooter(g, activeTextBox, getString(71), 1);
        }
    }
}
