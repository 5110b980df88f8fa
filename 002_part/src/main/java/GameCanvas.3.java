import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

	public final void pointerReleased(int x, int y) {
		// Touch input works only in portrait; landscape taps are ignored.
		if (getWidth() > getHeight()) {
			return;
		} else {

			// Bottom pad, 60 px columns: row 299–322 is left soft, up, right soft; row 323–348 is
			// left, down, right; the fire column at x 180–240 spans both rows.
			if (x >= 0 && x <= 59 && y >= 299 && y <= 322) {
				leftSoftTouched = false;
				leftSoftReleased = true;
				if (gameState != 0 && gameState != 1)
					keyReleased(-6);
			} else if (x >= 120 && x <= 179 && y >= 299 && y <= 322) {
				rightSoftTouched = false;
				rightSoftReleased = true;
				keyReleased(-7);
			} else if (x >= 180 && x <= 240 && y >= 299 && y <= 348) {
				fireTouched = false;
				fireReleased = true;

				if (gameState == 12) {
					keyReleased(-6);
				} else if (gameState == 2) {
					isInitialized = true;
					keyReleased(53);
				} else if (gameState == 3) {
					helpTapped = true;
					keyReleased(53);
				} else if (gameState != 1) {
					keyReleased(53);
				}

			} else if (x >= 60 && x <= 119 && y >= 299 && y <= 322) {
				upTouched = false;
				upReleased = true;
				keyReleased(-1);
			} else if (x >= 60 && x <= 119 && y >= 323 && y <= 348) {
				downTouched = false;
				downReleased = true;
				keyReleased(-2);
			} else if (x >= 0 && x <= 59 && y >= 323 && y <= 348) {
				leftTouched = false;
				leftReleased = true;
				keyReleased(-3);
			} else if (x >= 120 && x <= 179 && y >= 323 && y <= 348) {
				rightTouched = false;
				rightReleased = true;
				keyReleased(-4);
			}

			// The overlay gets taps only after the pad keys above have been sent.
			if (gameState == 12) {
				OverlayScreen.pointerReleased(x, y);
				return;
			}

			if (gameState == 1 && !isLoading) {
				return;
			}

			// Taps arriving while a tick runs are dropped, apart from the pad keys already sent.
			if (inTick) {
				return;
			}
			frameInProgress = true;
			pointerDragged = false;
			Object button = null;
			animating = false;
			leftSoftState = 0;
			blinkPhase = 0;

			if (pointerDragged) {
				if (isRunning) {
					if (System.currentTimeMillis() - lastPointerPressTime > 500L) {
						currentRect = null;
						pointerDragged = false;
						selectedRect = null;
						return;
					}
				}
			}
			// Scans from the end so the last-added button wins when buttons overlap.
			int i = eventQueue.size() - 1;
			do {
				if (i < 0) {
					break;
				}
				GButton gButton;
				if ((gButton = (GButton) eventQueue.elementAt(i)).contains(x, y)) {
					selectedRect = gButton;
					currentRect = gButton;
					break;
				}
				i--;
			} while (true);
			if (selectedRect != null && selectedRect.ID == 100) {
				keyReleased(-1);
				selectedRect = null;
			} else if (selectedRect != null && selectedRect.ID == 101) {
				keyReleased(-2);
				selectedRect = null;
			} else if (selectedRect != null && selectedRect.ID == 103) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					isPaused = false;
				}

				// In state 15 the press sends no key, so the release sends both press and release.
				if (gameState != 15) {
					keyReleased(-3);
				} else {
					keyPressed(-3);
					keyReleased(-3);
				}
				selectedRect = null;
			} else if (selectedRect != null && (selectedRect.ID == 102)) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					exitRequested3 = false;
				}
				if (gameState != 15) {
					keyReleased(-4);
				} else {
					keyPressed(-4);
					keyReleased(-4);
				}
				selectedRect = null;
			} else if (selectedRect != null && selectedRect.ID == 104) {
				keyReleased(53);
				selectedRect = null;
			}

			switch (gameState) {
			case 4:
			case 7:
				if (activeBuffer != null && activeBuffer == inGameMenuId) {
					System.out
							.println(new StringBuffer()
									.append(
											" **** _menu_start_item  ***** ")
									.append(menuBaseIndex)
									.append(" **** _menu_pos *** ")
									.append(menuCursor).toString());
					if (selectedRect != null) {
						System.out.println(new StringBuffer().append(
								"selectedRect.ID *** ").append(
								selectedRect.ID).toString());
					}

					// ID is 1-based within the visible items; with ID 2 and menuBaseIndex 3 the
					// slot is 4. The in-game menu maps that slot through menuIndex, while other
					// menus use it as the cursor index directly.
					if (selectedRect != null
							&& menuIndex[selectedRect.ID + menuBaseIndex - 1] == menuCursor) {
						keyPressed(53);
						keyReleased(53);
						selectedRect = null;
					}

				} else {

					if (activeBuffer != null && selectedRect != null) {
						if (selectedRect.ID + menuBaseIndex - 1 == menuCursor) {
							keyPressed(53);
							keyReleased(53);

							if (activeBuffer == levelOrder && menuCursor == 4) {
								exiting = true;
							}

							selectedRect = null;
						}
					}

				}
				break;
			default:
				break;
			}

			// Soft-key strip just above the pad; in state 6 it holds three zones sending -6, 1 and
			// 3.
			if (gameState == 6) {
				if (x > 0 && x < 30 && y > 278 && y < 298) {
					keyPressed(-6);
					keyReleased(-6);
				}

				else if (x > 44 && x < 94 && y > 278 && y < 298) {
					keyPressed(49);
					keyReleased(49);
				}

				else if (x > 129 && x < 179 && y > 278 && y < 298) {
					keyPressed(51);
					keyReleased(51);
				}

			} else {

				if (x > 0 && x < 82 && y > 280 && y < 298) {
					keyPressed(-6);
					keyReleased(-6);
				} else if (x > 157 && x < 239 && y > 280 && y < 298) {
					keyPressed(-7);
					keyReleased(-7);
				}
			}

			// During loading any tap acts as fire to continue.
			if (isLoading) {
				keyPressed(53);
				keyReleased(53);
				System.out.println("pressing fire continue string printed");
			}

			frameInProgress = false;

			// Releases '#' wherever the finger lifts, pairing the press sent in pointerPressed.
			if (hashPending) {
				keyReleased(35);
				hashPending = false;
			}
		}

	}

	public final void pointerPressed(int x, int y) {

		if (selectedRect != null) {
			System.out.println(new StringBuffer()
					.append(
							"********************************************* selectedRect. ID ==== ")
					.append(selectedRect.ID).toString());
		}

		if (getWidth() > getHeight()) {
			return;
		} else {

			if (x >= 0 && x <= 59 && y >= 299 && y <= 322) {
				leftSoftTouched = true;
				leftSoftReleased = false;
				if (gameState != 0 && gameState != 1)
					keyPressed(-6);
			} else if (x >= 120 && x <= 179 && y >= 299 && y <= 322) {
				rightSoftTouched = true;
				rightSoftReleased = false;
				keyPressed(-7);
			} else if (x >= 180 && x <= 240 && y >= 299 && y <= 348) {
				fireTouched = true;
				fireReleased = false;

				// In states 1, 2 and 3 fire sends no press; states 2 and 3 send only the release,
				// after setting their flag.
				if (gameState == 12) {
					keyPressed(-6);
				} else if (gameState != 2 && gameState != 3 && gameState != 1) {
					keyPressed(53);
				}

			} else if (x >= 60 && x <= 119 && y >= 299 && y <= 322) {
				upTouched = true;
				upReleased = false;
				keyPressed(-1);
			} else if (x >= 60 && x <= 119 && y >= 323 && y <= 348) {
				downTouched = true;
				downReleased = false;
				keyPressed(-2);
			} else if (x >= 0 && x <= 59 && y >= 323 && y <= 348) {
				leftTouched = true;
				leftReleased = false;
				keyPressed(-3);
			} else if (x >= 120 && x <= 179 && y >= 323 && y <= 348) {
				rightTouched = true;
				rightReleased = false;
				keyPressed(-4);
			}

			if (gameState == 12) {
				OverlayScreen.pointerPressed(x, y);
				return;
			}

			// In these screens any tap above the pad sets the flag that the fire release also
			// sets.
			if (gameState == 2) {
				if ((x >= 180 && x <= 240 && y >= 0 && y <= 50)
						|| (x >= 0 && x <= 240 && y >= 0 && y <= 298)) {
					isInitialized = true;
				}
			} else if (gameState == 3) {
				if ((x >= 180 && x <= 240 && y >= 0 && y <= 50)
						|| (x >= 0 && x <= 240 && y >= 0 && y <= 298)) {
					helpTapped = true;
				}
			}

			if (gameState == 1 && !isLoading) {
				return;
			}

			if (inTick) {
				return;
			}
			frameInProgress = true;
			pointerDragged = false;
			Object button = null;

			if (pointerDragged) {
				if (isRunning) {
					if (System.currentTimeMillis() - lastPointerPressTime > 500L) {
						currentRect = null;
						pointerDragged = false;
						selectedRect = null;
						return;
					}
				}
			}
			int i = eventQueue.size() - 1;
			do {
				if (i < 0) {
					break;
				}
				GButton gButton;
				if ((gButton = (GButton) eventQueue.elementAt(i)).contains(x, y)) {
					selectedRect = gButton;
					currentRect = gButton;
					break;
				}
				i--;
			} while (true);
			if (selectedRect != null && selectedRect.ID == 100) {
				keyPressed(-1);
				selectedRect = null;
			} else if (selectedRect != null && selectedRect.ID == 101) {
				keyPressed(-2);
				selectedRect = null;
			} else if (selectedRect != null && selectedRect.ID == 103) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					isPaused = true;
				}

				if (gameState != 15) {
					keyPressed(-3);
				}

				selectedRect = null;
			} else if (selectedRect != null && (selectedRect.ID == 102)) {
				if (gameState == 14 || gameState == 19 || gameState == 15) {
					exitRequested3 = true;
				}
				if (gameState != 15) {
					keyPressed(-4);
				}
				selectedRect = null;
			} else if (selectedRect != null && selectedRect.ID == 104) {
				keyPressed(53);
				selectedRect = null;
			}

			switch (gameState) {
			case 4:
			case 7:

				System.out
						.println("Gamestate menus and paused in pointer pressed");

				if (activeBuffer != null && selectedRect != null) {
					// means inside menu
					if (activeBuffer == inGameMenuId) {
						// Press moves the cursor to the tapped item; the release then sees the
						// cursor on it and confirms with key 5.
						if (menuIndex[selectedRect.ID + menuBaseIndex - 1] != menuCursor) {
							menuCursor = menuIndex[selectedRect.ID
									+ menuBaseIndex - 1];
						}
					} else {
						if (selectedRect != null
								&& selectedRect.ID + menuBaseIndex - 1 != menuCursor) {
							menuCursor = selectedRect.ID + menuBaseIndex - 1;
						}
					}
				}
				break;
			default:
				break;
			}

			if (gameState == 6) {
				if (selectedRect != null) {
					// Cell IDs are row * 7 + col; for example ID 16 is col 2, row 2.
					int col = selectedRect.ID % 7;
					int row = selectedRect.ID / 7;
					// Tapping the cursor cell confirms it, and tapping an orthogonal neighbour
					// moves one step with an arrow key.
					if (cityType == 1 && col == cursorCol && row == cursorRow) {
						selectedRect = null;
						gameOver2 = true;
						keyPressed(53);
						keyReleased(53);
					} else if (cityType == 1) {
						if (col == cursorCol && row == cursorRow + 1) {
							keyPressed(-2);
							keyReleased(-2);
						} else if (col == cursorCol && row == cursorRow - 1) {
							keyPressed(-1);
							keyReleased(-1);
						} else if (row == cursorRow && col == cursorCol + 1) {
							keyPressed(-4);
							keyReleased(-4);
						} else if (row == cursorRow && col == cursorCol - 1) {
							keyPressed(-3);
							keyReleased(-3);
						} else {
							// Not next to the cursor: clear cityType and replay the tap, so it
							// reaches the setPlayerPosition branch. The replay ends there, since
							// cityType is now 0.
							cityType = 0;

							pointerPressed(x, y);
							pointerReleased(x, y);
						}
						selectedRect = null;

					} else {
						setPlayerPosition(col, row);
						keyPressed(53);
						keyReleased(53);
						selectedRect = null;
					}
				}

				// touch on the '#' button area
				if (x > boardOriginX2 + boardOffsetX2
						&& x < (boardOriginX2 + boardOffsetX2 + fillLevel)
						&& y > boardOriginY2
						&& y < (boardOriginY2 + frameDelay2)) {
					keyPressed(35);
					hashPending = true;
					System.out.println("show tiles pressubg hash");
				}
			}
			if (gameState != 6) {

				if (x > 0 && x < 82 && y > 280 && y < 298) {

					leftSoftState = 1;

				} else if (x > 157 && x < 239 && y > 280 && y < 298) {

					leftSoftState = 2;

				} else if (gameState != 0) {
					drawSoftKeys(screenGraphics, drawX, drawY);
					leftSoftState = 0;
				}

			} else {
				if (x > 0 && x < 30 && y > 278 && y < 298) {

					animating = true;

				} else {
					animating = false;
				}

				if (x > 44 && x < 114 && y > 278 && y < 298) {

					blinkPhase = 1;

				} else if (x > 129 && x < 199 && y > 278 && y < 298) {
					blinkPhase = 2;
				} else {
					blinkPhase = 0;
					if ((cityType == 0 || cityType == 1) && levelType == 4) {
						paintButtons(screenGraphics);
					}
				}
			}
			frameInProgress = false;

		}
	}

	private void navigateToSelection() {
		// send left, top, right, bottom movements, not diagonal moves
		int col = selectedRect.ID % 7;
		int row = selectedRect.ID / 7;

		if (col == cursorCol || row == cursorRow) {
			if (col == cursorCol && row == cursorRow + 1) {
				keyPressed(-2);
				keyReleased(-2);
			} else if (col == cursorCol && row == cursorRow - 1) {
				keyPressed(-1);
				keyReleased(-1);
			} else if (row == cursorRow && col == cursorCol + 1) {
				keyPressed(-4);
				keyReleased(-4);
			} else if (row == cursorRow && col == cursorCol - 1) {
				keyPressed(-3);
				keyReleased(-3);
			}
		}
	}

	public GameCanvas() {
		// instance is set before the thread starts, so run can rely on it.
		instance = this;
		Display.getDisplay(GloftDITW.getMidlet()).setCurrent(this);
		setFullScreenMode(true);
		new Thread(this).start();
	}

	public final void showNotify() {
		// called also by running thread
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}

		// Clears the pause flag so run resumes updates, and resets key state.
		fade = false;
		resetKeys(5);

		if (activeBuffer == levelOrder) {
			System.out
					.println("aaaaaaaaaaaaaaaaaaaaaaa_menu == _main_menu");
		}

		System.out
				.println(new StringBuffer()
						.append(
								"aaaaaaaaaaaaaaaaaaaaaaa_nCurrentProgress=")
						.append(frameCounter).toString());

		// Restarts the looped sound only on the main menu with no pending action delay, or while
		// loading at frameCounter -2.
		if (getState() == 4 && activeBuffer == levelOrder && actionDelay == 0) {

			if (activeBuffer == levelOrder) {

				playSoundLooped(0, 1);

			}

			exitRequested2 = false;
		} else if (getState() == 1 && frameCounter == -2) {
			playSoundLooped(0, 1);
			exitRequested2 = false;
		}

		// Each menu reopens with a fixed cursor, 1 for the game-over menu and 2 for the others.
		if (getState() == 4 && activeBuffer == menuSetTools) {
			menuCursor = 2;
		}

		if (getState() == 4 && activeBuffer == extraMenuId) {
			menuCursor = 2;
		}

		if (getState() == 4 && activeBuffer == levelMenu) {
			menuCursor = 2;
		}

		if ((getState() == 4 || getState() == 7)
				&& activeBuffer == challengeMenuId) {
			menuCursor = 2;
		}

		if (getState() == 4 && activeBuffer == confirmMenu) {
			menuCursor = 2;
		}

		if (getState() == 4 && activeBuffer == gameOverMenu) {
			menuCursor = 1;
		}

		if (activeBuffer != null) {
			if (activeBuffer[0] == 51) {
				menuCursor = 2;
			}
		}
	}

	public final void hideNotify() {
		// called also by running thread
		try {
			Thread.sleep(30);
		} catch (Exception e) {
		}
		pauseGame();
	}

	public final void restoreDisplay() {
		Display.getDisplay(GloftDITW.getMidlet()).setCurrent(this);
	}

	public static void pauseGame() {
		// Setting fade stops updates in run until showNotify clears it.
		fade = true;
		_menu_pos = -1;
		if (getState() == 24) {
			nDanceIndex = -1;
		}
		enterSubMenu();
		resetKeys(0);
		actionDelay = 0;
		exitRequested2 = false;

		switch (getState()) {
		case 6:
			// A suspended game is routed to state 2 only when saving is allowed.
			if (isSaveAllowed()) {
				nextGameState = 2;
			}
			break;

		case 4:
		case 7:
			if (activeBuffer == menuSetTools || activeBuffer == extraMenuId
					|| activeBuffer == confirmMenu || activeBuffer == levelMenu
					|| activeBuffer == creditsMenu) {
				setMenuItems(activeBuffer, 2);
			}
			if (activeBuffer == inGameMenuId) {
				setMenuItems(activeBuffer, 1);
			} else if (activeBuffer == levelOrder) {
				nDanceIndex = -1;
			}
			break;

		default:
			break;
		}
	}

	public static void restoreAudio() {
		// Saving runs only when audio is both ready and enabled.
		if (audioReady && audioEnabled) {
			saveRecords(true);
		}
	}

	public final void sizeChanged(int w, int h) {
		// Any exception, for example a back buffer not yet set, is ignored so resizing never stops
		// the app.
		try {
			super.sizeChanged(w, h);

			backBuffer.setClip(0, 0, w, h);
			// Landscape pauses, but fade is cleared again so the loop keeps running; portrait
			// resumes.
			if (w > h) {
				hideNotify();
				fade = false;
			} else {
				showNotify();
			}
		} catch (Exception e) {
		}
	}

	public final void run() {
		setState(0);
		while (!quitRequested) {
			long curTime = System.currentTimeMillis();
			if (!isTextVisible) {

				// Runs once, guarded by isTextVisible. The overlay mode picks the text id put at
				// index 4 of the main menu.
				OverlayScreen.init(GloftDITW.instance, GloftDITW.display, 240, 298);
				if (!OverlayScreen.isEnabled()) {
					levelOrder = defaultMenu;
				} else {
				    int overlayMode = OverlayScreen.getMode();

					if (overlayMode == 2) {
						highlightTextId = 66;
					}
					if (overlayMode == 1) {
						highlightTextId = 65;
					}

					levelOrder[4] = highlightTextId;
				}

				isTextVisible = true;
			}

			try {
				Thread.sleep(30);
			} catch (Exception e) {
			}

			switch (cityType) {
			case 8:
				lastFrameTime2 = -1;
				break;
			}

			// A gap over 1500 ms between frames is treated as a suspend: pause, then resume
			// through the notify handlers. Setting -1 skips this check for one frame.
			if (curTime - lastFrameTime2 > 1500 && lastFrameTime2 != -1) {
				hideNotify();
				showNotify();
			}

			lastFrameTime2 = curTime;

			// While fade is set by pauseGame, the loop only sleeps and does no updates.
			if (!fade) {
				updateKeys();
				updateFinished = false;
				updateState();
				updateFinished = true;
				repaint();
				serviceRepaints();
				boolean sleep = true;

				// These states run without frame padding, as does state 1 until frameCounter
				// reaches -2.
				if (gameState == 11 || gameState == 13) {
					sleep = false;
				}

				if (gameState == 0 && frameCounter3 >= 6) {
					sleep = false;
				}

				if (gameState == 1 && frameCounter != -2) {
					sleep = false;
				}

				if (sleep) {
					try {
						long curTimee = System.currentTimeMillis();
						while (true) {
							// Pads the frame to 71 ms from curTime, which also counts the 30 ms
							// sleep above, so frames come no faster than about 14 per second.
							if ((curTimee - curTime) >= 71L) {
								break;
							}

							// Stops waiting if the clock goes backwards, which would otherwise
							// hold the loop for a long time.
							if (curTimee < curTime) {
								break;
							}

							Thread.sleep(0);

							curTimee = System.currentTimeMillis();
						}
					} catch (Exception localException6) {
					}
				}

				// key sequence detection, one packed key per byte
				if (comboIndex2 >= 5) {
					actionReady = true;
				} else {
					actionReady = false;
					if (keyState2 != 0) {
						// Five-step key sequence: step n reads byte (4 - n) of the constant, so n
						// = 0 shifts by 32 and n = 4 by 0; that byte is a bit index into
						// keyState2. A wrong key restarts at 0, no key leaves the step as it is,
						// and the first matching constant sets actionCode.
						if ((keyState2 & 1 << (int) ((77326780163L >> (5 - comboIndex2 - 1 << 3)) & 255L)) != 0) {
							comboIndex2++;
							actionCode = 0;
						} else if ((keyState2 & 1 << (int) ((77326780161L >> (5 - comboIndex2 - 1 << 3)) & 255L)) != 0) {
							comboIndex2++;
							actionCode = 1;
						} else if ((keyState2 & 1 << (int) ((77326780167L >> (5 - comboIndex2 - 1 << 3)) & 255L)) != 0) {
							comboIndex2++;
							actionCode = 2;
						} else if ((keyState2 & 1 << (int) ((77326780169L >> (5 - comboIndex2 - 1 << 3)) & 255L)) != 0) {
							comboIndex2++;
							actionCode = 3;
						} else {
							comboIndex2 = 0;
						}
					}
				}

				// If either bit 15 or bit 16 (0x18000) is set, both soft keys are released.
				if ((keyState2 & 98304) != 0) {
					keyReleased(-6);
					keyReleased(-7);
				}
			}
		}

		// Reached only after quitRequested ends the loop.
		GloftDITW.getMidlet().destroyApp(true);
	}

	public static Vector eventQueue = new Vector(10);

	public static GButton selectedRect = null;

	public static boolean isRunning = true;

	public static boolean pointerDragged = false;

	public static long lastPointerPressTime = 0L;

	public static GButton currentRect = null;

	public static int[] menuIndex = new int[20];

	public static int baseOffset = 148;

	public static boolean isLoading = false;

	public static boolean gameOver2 = false;

	public static boolean grading = false;

	public static int fillLevel = 31;

	public static int frameDelay2 = 30;

	public static int boardOriginX2 = 120 - fillLevel / 2;

	public static int boardOriginY2 = -8;

	public static boolean hashPending = false;

	public static boolean isPaused = false;

	public static boolean exitRequested3 = false;

	public static boolean inTick = false;

	public static boolean frameInProgress = false;

	public static int boardOffsetX2;

	public static boolean exiting = false;

	public static boolean exitRequested2 = false;

	public static boolean animating = false;

	public static int leftSoftState = 0;

	public static int blinkPhase = 0;

	// touch key states: pressed
	public static boolean fireTouched = false;
	public static boolean leftSoftTouched = false;
	public static boolean rightSoftTouched = false;
	public static boolean upTouched = false;
	public static boolean downTouched = false;
	public static boolean leftTouched = false;
	public static boolean rightTouched = false;

	// touch key states: released
	public static boolean fireReleased = false;
	public static boolean leftSoftReleased = false;
	public static boolean rightSoftReleased = false;
	public static boolean upReleased = false;
	public static boolean downReleased = false;
	public static boolean leftReleased = false;
	public static boolean rightReleased = false;

	public static GameCanvas instance;

	public static boolean fade;

	public static int nextGameState;

	public static boolean quitRequested;

	public static boolean updateFinished;

	public static boolean isTextVisible;

	public static long lastFrameTime2;

	public static int highlightTextId;

	public static Graphics screenGraphics;

	public static Graphics backBuffer;

	public static int frameCounter3;

	public static int gameState;

	public static int[] levelOrder;
	public static int[] defaultMenu;
	public static int[] inGameMenuId;
	public static int[] extraMenuId;
	public static int[] levelMenu;
	public static int[] challengeMenuId;
	public static int[] creditsMenu;
	public static int[] menuSetTools;
	public static int[] confirmMenu;
	public static int[] gameOverMenu;
	public static int[] activeBuffer;

	public static int menuCursor;
	public static int menuBaseIndex;
	public static int actionDelay;
	public static int drawY;
	public static int drawX;

	private static boolean isInitialized;
	private static boolean helpTapped;

	public static int frameCounter;
	public static int gridValue;
	public static int cursorCol;
	public static int cursorRow;
	public static int cityType;
	public static int levelType;

	public static boolean audioReady;
	public static boolean audioEnabled;

	public static int keyState2;
	public static int _menu_pos;
	public static int nDanceIndex;

	public static boolean actionReady;

	public static int comboIndex2;
	public static int actionCode;

}
