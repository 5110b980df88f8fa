import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose touch input works through hit rectangles: each game state registers its rectangles
 * in eventQueue, and the pointer handler picks the one under the finger.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static int[] registeredMenu;
	/**
	 * Holds Screen hit rectangles rather than events; lookups scan from the end, so the most
	 * recently added rectangle wins where two overlap.
	 */
	public static Vector eventQueue = new Vector(10);
	public static Screen screen = null;
	public static boolean dragTrackingEnabled = true;
	public static boolean isDragging = false;
	public static long dragStartTime = 0L;
	public static Screen lastDraggedRect = null;
	public static int[] menuArray = new int[20];
	public static int startPos = 146;
	public static int frameDelay = 148;
	public static String continueString;
	public static boolean loadingComplete = false;
	public static int lastScreen = -1;
	public static int fortuneStartY = 72;
	public static boolean fortuneInit = true;
	public static boolean imageNotLoaded = true;
	public static boolean gameplayRectsPending = false;
	public static long millis;
	public static boolean gameOver2 = false;
	public static boolean buttonPressed = false;
	public static Image tilesImage;
	public static boolean inTick = false;
	public static boolean pointerBusy = false;
	public static boolean ignoreMenuDrag = true;
	public static boolean dragInProgress;
	public static int cursorYStatic;
	public static int cursorXStatic;
	public static boolean isFirstRun = true;
	public static boolean menuDirty = false;
	public static boolean leftCornerPressed = false;
	public static int softPressed = 0;
	public static int gameSoftPressed = 0;
	public static boolean exiting = false;
	public static final boolean[] levelPage;
	public static Graphics g1;
	public static int gameState;
	public static int[] mainMenu;
	public static int[] moreFunMenu;
	public static int[] profileMenu;
	public static int[] optionsMenu;
	public static int[] inGameMenu;
	public static int[] infoMenu;
	public static int[] lowerPromptMenu;
	public static int[] enableSoundMenu;
	public static int[] levelMenu;
	public static int[] challengeMenu;
	public static int[] gameCompletedMenu;
	public static int[] levelClearMenu;
	public static int[] restartMenu;
	public static int[] promptMenu;
	public static int[] currentMenu;
	public static int menuCursor;
	public static int menuScrollOffset;
	public static int rightSoftLabel;
	public static int leftSoftLabel;
	public static int touchedItemId;
	public static int fortuneStep;
	public static int centerX;
	public static int centerY;
	public static int colCount;
	public static int rowCount;
	public static int[] tileTypes;
	public static int[] tileCounters;
	public static int selectedTile;
	public static int cursorX;
	public static int cursorY;
	public static int boardOriginX;
	public static int boardOriginY;
	public static int gamePlayState;
	public static int inputMode;
	public static byte[][] nodeColors;
	public static int dirtyFlag;
	public static int dirtyCount;

	/**
	 * Registers each state's rectangles only once, guarded by registeredMenu or lastScreen. Later
	 * ticks consume the rectangle chosen by the pointer handler. Nothing runs while a pointer or
	 * drag handler is busy, so eventQueue is never rebuilt during a hit test.
	 */
	private static void handleTouchScreenEvents() {
		if (registeredMenu == levelMenu && (gameState == 4 || gameState == 7) && currentMenu == mainMenu) {
			playSound(0, 1);
		}
		if ((gameState == 4 || gameState == 7) && currentMenu == levelClearMenu) {
			onLevelClearMenu();
		}
		if (gameState == 1) {
			System.out.println("LOADING ...........");
			playSound(0, 1);
		}
		try {
			if (isFirstRun && nodeColors[0] != null) {
				continueString = getText(71);
				isFirstRun = false;
				System.out.println("CONTINUE_STRING " + continueString);
			}
		} catch (Exception e1) {
			System.out.println(e1);
		}
		inTick = true;
		if (!pointerBusy && !dragInProgress) {
			if (softPressed != 0 && gameState != 6 && gameState != 0) {
				drawSoftKeys(g1, leftSoftLabel, rightSoftLabel);
			}
			if (currentMenu == restartMenu) {
				System.out.println("in restart menu");
			} else if (currentMenu == gameCompletedMenu) {
				System.out.println("in game completed  menu");
			}
			if (imageNotLoaded) {
				try {
					tilesImage = Image.createImage("/show_tiles");
					imageNotLoaded = false;
				} catch (Exception e1) {
					System.out.println("exception in sound " + e1);
				}
			}
			switch (gameState) {
				case 4:
				case 7:
					if (pointerBusy) {
						return;
					}
					if (lastScreen != 4 && lastScreen != 7) {
						registeredMenu = null;
						lastScreen = 4;
					}
					if (currentMenu == challengeMenu) {
						System.out.println("_return_to_challenge_menu");
						if (registeredMenu != challengeMenu) {
							registeredMenu = challengeMenu;
							clearRects();
							for (int i = 0; i < 2; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, startPos + i * 22, 160, 12, i + 1);
							}
						} else if (screen != null) {
							System.out.println("selectedRect not null setting menu pos in options menu" + screen.id);
							// Row ids start at 1, so id 2 with a scroll offset of 3 gives cursor
							// 4.
							menuCursor = screen.id + menuScrollOffset - 1;
							screen = null;
						}
					} else if (currentMenu != levelMenu && currentMenu != levelClearMenu && currentMenu != promptMenu) {
						if (currentMenu == lowerPromptMenu) {
							if (registeredMenu != lowerPromptMenu) {
								registeredMenu = lowerPromptMenu;
								clearRects();
								for (int i = 0; i < 2; i++) {
									System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
									addRect(40, 160 + i * 22, 160, 12, i + 1);
								}
							} else if (screen != null) {
								System.out.println("selectedRect not null setting menu pos in options menu" + screen.id);
								menuCursor = screen.id + menuScrollOffset - 1;
								screen = null;
							}
						} else if (currentMenu == restartMenu) {
							if (registeredMenu != restartMenu) {
								registeredMenu = restartMenu;
								clearRects();
								for (int i = 0; i < 2; i++) {
									System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
									addRect(40, 128 + i * 22, 160, 12, i + 1);
								}
							} else if (screen != null) {
								System.out.println("selectedRect not null setting menu pos in options menu" + screen.id);
								menuCursor = screen.id + menuScrollOffset - 1;
								screen = null;
							}
						}
					} else if (registeredMenu != levelMenu) {
						registeredMenu = levelMenu;
						clearRects();
						frameDelay = 139;
						for (int i = 0; i < 2; i++) {
							System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
							addRect(40, frameDelay + i * 22, 160, 12, i + 1);
						}
					} else if (screen != null) {
						System.out.println("selectedRect not null setting menu pos in options menu" + screen.id);
						menuCursor = screen.id + menuScrollOffset - 1;
						screen = null;
					}
					if (currentMenu == mainMenu) {
						// Setting menuDirty forces the main menu rectangles to be added again on
						// the next tick.
						if (registeredMenu == mainMenu && !menuDirty) {
							if (screen != null) {
								System.out.println("selectedRect not null setting menu pos in main menu" + screen.id);
								menuCursor = screen.id + menuScrollOffset - 1;
								selectMenuItem();
								screen = null;
							}
							break;
						}
						registeredMenu = mainMenu;
						for (int i = 0; i < 5; i++) {
							System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
							addRect(40, 119 + i * 22, 160, 12, i + 1);
						}
						// Ids 100 to 104 are dropped in pointerDragged, so these regions never
						// move the menu cursor there.
						addRect(95, 97, 47, 20, 100);
						addRect(95, 222, 47, 20, 101);
						break;
					}
					if (currentMenu == moreFunMenu) {
						if (registeredMenu != moreFunMenu) {
							clearRects();
							registeredMenu = moreFunMenu;
							for (int i = 0; i < 5; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, 95 + i * 22, 160, 12, i + 1);
							}
							addRect(95, 72, 47, 20, 100);
							addRect(95, 198, 47, 20, 101);
							break;
						}
						if (screen != null) {
							System.out.println("selectedRect not null setting menu pos in more fun menu" + screen.id);
							menuCursor = screen.id + menuScrollOffset - 1;
							selectMenuItem();
							screen = null;
						}
						break;
					}
					if (currentMenu == profileMenu) {
						if (registeredMenu != profileMenu) {
							clearRects();
							registeredMenu = profileMenu;
							for (int i = 0; i < 5; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, 93 + i * 22, 160, 12, i + 1);
							}
							break;
						}
						if (screen != null) {
							System.out.println("selectedRect not null setting menu pos in profile menu" + screen.id);
							menuCursor = screen.id + menuScrollOffset - 1;
							screen = null;
						}
						break;
					}
					if (currentMenu == optionsMenu) {
						System.out.println("in options menu");
						if (registeredMenu != optionsMenu) {
							registeredMenu = optionsMenu;
							clearRects();
							for (int i = 0; i < 2; i++) {
								System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
								addRect(40, 126 + i * 22, 160, 12, i + 1);
							}
							break;
						}
						if (screen != null) {
							System.out.println("selectedRect not null setting menu pos in options menu" + screen.id);
							menuCursor = screen.id + menuScrollOffset - 1;
							screen = null;
						}
						break;
					}
					if (currentMenu == enableSoundMenu) {
						System.out.println("dev in enable sound menu....handletouchscreenevents");
						if (registeredMenu != enableSoundMenu) {
							registeredMenu = enableSoundMenu;
							clearRects();
							for (int i = 0; i < 2; i++) {
								System.out.println("registering rectangles x =40 y = " + (146 + i * 22));
								addRect(50, 146 + i * 22, 150, 12, i + 1);
							}
							break;
						}
						System.out.println("dev in enable sound menu....in else condition");
						if (screen != null) {
							System.out.println("selectedRect not null");
							System.out.println("selectedRect not null setting menu pos in enable sound menu" + screen.id);
							menuCursor = screen.id + menuScrollOffset - 1;
							screen = null;
						}
						break;
					}
					if (currentMenu == inGameMenu) {
						System.out.println("in ingame menu");
						if (registeredMenu != inGameMenu) {
							int rowIndex = 0;
							int unused = 0;
							// map each touch row to its entry index in the in-game menu, skipping flagged entries
							for (int entry = 0; entry < currentMenu.length - 1; entry++) {
								// Skips entries with any bit of 0xa0000 set, so touch row n maps
								// to the n-th unflagged entry. If entry 1 is flagged and entry 2
								// is not, row 0 maps to 2. menuArray has 20 slots, which caps the
								// visible rows.
								for (; (currentMenu[entry + 1] & 0xa0000) != 0; entry++) {}
								menuArray[rowIndex++] = entry + 1;
							}
							for (int i = 0; i < menuArray.length; i++) {
								System.out.println("_menu_array[" + i + "] = " + menuArray[i]);
							}
							clearRects();
							for (int i = 0; i < 5; i++) {
								addRect(50, 94 + i * 22, 150, 12, i);
							}
							registeredMenu = inGameMenu;
							addRect(95, 72, 47, 20, 100);
							addRect(95, 196, 47, 20, 101);
							break;
						}
						if (screen != null) {
							System.out.println("selectedRect not null setting menu pos" + screen.id);
							// Goes through menuArray because in-game rows do not match menu
							// indices one to one.
							menuCursor = menuArray[screen.id + menuScrollOffset - 1];
							selectMenuItem();
							screen = null;
						}
						break;
					}
					if (currentMenu == infoMenu && registeredMenu != infoMenu) {
						registeredMenu = infoMenu;
						clearRects();
					}
					break;
				// Menu rectangles are removed by exact geometry and id. A rectangle whose size
				// differs from the one registered stays in the queue.
				case 6:
					System.out.println("_game_play_state =" + gamePlayState);
					for (int i = 0; i < 5; i++) {
						System.out.println("registering rectangles x =40 y = " + (119 + i * 22));
						removeRect(40, 95 + i * 22, 160, 12, i + 1);
					}
					removeRect(95, 72, 47, 20, 100);
					removeRect(95, 198, 47, 20, 101);
					for (int i = 0; i < 5; i++) {
						removeRect(50, 94 + i * 22, 150, 12, i);
					}
					removeRect(95, 72, 27, 20, 100);
					removeRect(95, 196, 27, 20, 101);
					if (lastScreen != 6) {
						gameplayRectsPending = true;
						lastScreen = 6;
					}
					// Board rectangles are added once for each entry into state 6, and never
					// within a second of the last registration.
					if (System.currentTimeMillis() - millis > 1000L && gameplayRectsPending) {
						millis = System.currentTimeMillis();
						gameplayRectsPending = false;
						int row = 0;
						int tileY = boardOriginY;
						while (row < rowCount) {
							int col = 0;
							int tileX = boardOriginX;
							while (col < colCount) {
								// The stride is fixed at 7, independent of colCount. Column 3 of
								// row 2 gives index 17, which pointerDragged splits back with % 7
								// and / 7.
								int tileIndex = col + row * 7;
								// Type 26 tiles never get a rectangle. While gamePlayState is 35,
								// tiles with bit 0x8000 are left out too.
								if (tileTypes[tileIndex] == 26) {
									if (tileCounters[tileIndex] >= 0 && tileCounters[tileIndex] >= 5) {}
								} else if (gamePlayState != 35 || (tileTypes[tileIndex] & 0x8000) == 0) {
									System.out.println("registering rectangles in gameplay index = " + tileIndex
											+ " xx =" + tileX + " yy =" + tileY);
									addRect(tileX, tileY, 32, 32, tileIndex);
								}
								col++;
								tileX += 32;
							}
							row++;
							tileY += 32;
						}
					}
					break;
				case 14:
				case 19:
					// Both 14 and 19 record lastScreen as 14, so switching between them keeps the
					// current rectangles.
					if (lastScreen != 14 && lastScreen != 19) {
						clearRects();
						lastScreen = 14;
						addRect(148, 245, 32, 25, 102);
						addRect(70, 245, 32, 25, 103);
						if (gameState == 14) {
							fortuneInit = true;
						}
					}
					if (gameState == 14 && fortuneStep == 6 && fortuneInit) {
						fortuneInit = false;
						for (int row = 0; row < 3; row++) {
							for (int col = 0; col < 5; col++) {
								System.out.println("registering rectangles in fortune page");
								// 3 by 5 grid with ids 0 to 14 on a 41 by 36 pitch. Row 1, column
								// 2 gives id 7 at x 105 and y fortuneStartY + 36.
								addRect(23 + col * 41, fortuneStartY + row * 36, 30, 31, row * 5 + col);
							}
						}
						break;
					}
					if (screen != null) {
						touchedItemId = screen.id;
						screen = null;
						dirtyFlag = -1;
						dirtyCount = -1;
					}
					break;
				case 15:
					if (lastScreen != 15) {
						clearRects();
						lastScreen = 15;
						addRect(173, 54, 27, 20, 102);
						addRect(42, 54, 27, 20, 103);
						// The box is placed once on entry, so later changes to centerX or centerY
						// do not move it.
						addRect(centerX - 20, centerY - 20, 40, 40, 104);
					}
					break;
				case 22:
					if (lastScreen != 22) {
						clearRects();
						lastScreen = 22;
						addRect(11, 118, 27, 20, 101);
					}
					break;
				default:
					break;
			}
			inTick = false;
		}
	}

	/**
	 * Clears any pending selection, so a touch on the old layout is not applied to the new one.
	 */
	private static void addRect(int x, int y, int width, int height, int id) {
		Screen rect = new Screen(x, y, width, height, id);
		eventQueue.addElement(rect);
		screen = null;
	}

	private static void clearRects() {
		eventQueue.removeAllElements();
		System.gc();
	}

	/**
	 * Removes only the last matching rectangle. Does nothing if none matches.
	 */
	private static void removeRect(int x, int y, int width, int height, int id) {
		for (int i = eventQueue.size() - 1; i >= 0; i--) {
			Screen rect;
			if ((rect = (Screen) eventQueue.elementAt(i)).x == x && rect.y == y && rect.width == width
					&& rect.height == height && rect.id == id) {
				eventQueue.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Ignored in landscape, during loading and while the tick is rebuilding rectangles. State 12
	 * hands the event on to OverlayScreen.
	 */
	public final void pointerDragged(int x, int y) {
		if (getWidth() > getHeight()) {
			return;
		}
		if (gameState == 12) {
			OverlayScreen.pointerDragged(x, y);
			return;
		}
		if (gameState == 1 && !loadingComplete) {
			return;
		}
		if (inTick) {
			return;
		}
		pointerBusy = true;
		isDragging = false;
		if (isDragging && dragTrackingEnabled && System.currentTimeMillis() - dragStartTime > 500L) {
			lastDraggedRect = null;
			isDragging = false;
			screen = null;
			return;
		}
		for (int i = eventQueue.size() - 1; i >= 0; i--) {
			Screen rect;
			if ((rect = (Screen) eventQueue.elementAt(i)).contains(x, y)) {
				screen = rect;
				lastDraggedRect = rect;
				break;
			}
		}
		// Ids 100 to 104 never become a selection here.
		if (screen != null && (screen.id == 100 || screen.id == 101 || screen.id == 103 || screen.id == 102 || screen.id == 104)) {
			screen = null;
		}
		switch (gameState) {
			case 4:
			case 7:
				System.out.println("Gamestate menus and paused in pointer pressed");
				if (currentMenu != null && screen != null) {
					if (currentMenu == inGameMenu) {
						// The selection is kept, so the next tick selects this in-game entry.
						if (menuArray[screen.id + menuScrollOffset - 1] != menuCursor) {
							menuCursor = menuArray[screen.id + menuScrollOffset - 1];
						}
						break;
					}
					// The first touch on a row only moves the cursor and clears the selection. A
					// touch on the row already under the cursor keeps the selection, so the tick
					// can act on it.
					if (screen != null && screen.id + menuScrollOffset - 1 != menuCursor) {
						menuCursor = screen.id + menuScrollOffset - 1;
						screen = null;
					}
				}
				break;
			default:
				break;
		}
		if (gameState != 6) {
			// Soft key bands lie at y 281 to 297: left at x 1 to 81, right at x 158 to 238. A
			// touch outside both redraws the soft keys and clears the pressed state.
			if (x > 0 && x < 82 && y > 280 && y < 298) {
				softPressed = 1;
			} else if (x > 157 && x < 239 && y > 280 && y < 298) {
				softPressed = 2;
			} else if (gameState != 0) {
				drawSoftKeys(g1, leftSoftLabel, rightSoftLabel);
				softPressed = 0;
			}
		} else {
			// In gameplay the bottom band splits into a left corner and two game buttons. A touch
			// elsewhere goes to the board, but only in play states 0 or 1 with input mode 4.
			if (x > 0 && x < 30 && y > 280 && y < 298) {
				leftCornerPressed = true;
			} else {
				leftCornerPressed = false;
			}
			if (x > 44 && x < 114 && y > 280 && y < 298) {
				gameSoftPressed = 1;
			} else if (x > 129 && x < 199 && y > 280 && y < 298) {
				gameSoftPressed = 2;
			} else {
				gameSoftPressed = 0;
				if ((gamePlayState == 0 || gamePlayState == 1) && inputMode == 4) {
					handleBoardTouch(g1);
				}
			}
		}
		pointerBusy = false;
		// While ignoreMenuDrag is set, drag tracking runs only in gameplay.
		if (ignoreMenuDrag && gameState != 6) {
			return;
		}
		if (!inTick) {
			System.out.println("in pointer dragged outside game loop");
			dragInProgress = true;
			if (!isDragging) {
				dragStartTime = System.currentTimeMillis();
			}
			if (dragTrackingEnabled) {
				isDragging = true;
				for (int i = eventQueue.size() - 1; i >= 0; i--) {
					Screen rect;
					// Skips the rectangle hit last, so sliding within one tile does not fire
					// again.
					if ((rect = (Screen) eventQueue.elementAt(i)).contains(x, y) && rect != lastDraggedRect) {
						screen = rect;
						lastDraggedRect = rect;
						break;
					}
				}
			}
			if (screen != null) {
				System.out.println("selectedRect not null");
				// Turns a board id back into column and row using the same stride of 7 used when
				// the rectangles were added.
				cursorXStatic = screen.id % 7;
				cursorYStatic = screen.id / 7;
				System.out.println("_cursor_x =" + cursorX + " _cursorXStatic =" + cursorXStatic
						+ " _cursorYStatic " + cursorYStatic + " _cursor_y " + cursorY);
				System.out.println("_cursor_x =" + cursorX + " _cursorXStatic =" + cursorXStatic
						+ " _cursorYStatic " + cursorYStatic + " _cursor_y " + cursorY);
				if (gamePlayState == 1 && (cursorXStatic != cursorX || cursorYStatic != cursorY)) {
					moveCursorToTouch();
					screen = null;
					System.out.println("in pointer Dragged making movement **************************&&&&&&&&&&&&&");
					System.out.println("in pointer Dragged making movement **************************&&&&&&&&&&&&&");
					System.out.println("in pointer Dragged making movement **************************&&&&&&&&&&&&&");
				}
				// A touch on the cursor's own tile outside state 1 acts as pressing and releasing
				// key 53, the MIDP code for the 5 key.
				if (cursorXStatic == cursorX && cursorYStatic == cursorY && gamePlayState != 1) {
					keyPressed(53);
					keyReleased(53);
					System.out.println("setting gamePlaystate");
					System.out.println("setting (((((((((((((((((((((((((((((((((((((((((())))))))))))))))))))))gamePlaystate");
				}
			}
			dragInProgress = false;
		}
	}
}
