import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Vector eventQueue = new Vector(10);
	public static boolean isLoading = false;
	public static boolean gameOver2 = false;
	public static boolean isPaused = false;
	public static boolean gameOver4 = false;
	public static boolean animating = false;
	public static boolean isMuted = false;
	public static boolean hasFocus = false;
	public static final boolean[] unlockedLevels;
	public static int linesPerPage;
	public static int lineHeight;
	public static boolean isFading;
	public static boolean exitRequested2;
	public static boolean frameInProgress;
	public static boolean isTextVisible;
	public static Image backgroundImage2;
	public static Graphics screenGraphics;
	public static boolean isIntroDone;
	public static boolean isOutroDone;
	public static int frameCounter3;
	public static int gameState;
	public static boolean compactLayout;
	public static int[] levelOrder;
	public static int[] menuSetHelp;
	public static int[] creditsMenu;
	public static int[] activeBuffer;
	public static int[][] levelData;
	public static int menuDepth;
	public static short offsetX;
	public static short offsetY;
	public static Animation playerSprite;
	public static int digitSetIndex;
	public static int frameCounter;
	public static int hintCount2;
	public static boolean gameOverFlag;
	public static boolean isReadyToStart;
	public static int colorCountC;
	public static int levelIndex;
	public static int colorIndex;
	public static int currentLevel;
	public static boolean dirtyMap;
	public static int mapHeight;
	public static int bestScore;
	public static int bonusCount;
	public static int[] frameData;
	public static int boardOriginX;
	public static int cityType;
	public static boolean hasUnmatched;
	public static boolean hasExtraBit;
	public static Sprite[] backgroundLayers;
	private static int slideOffset;
	private static int bottomMargin;
	private static int topMargin;
	public static int keyState2;
	public static byte[] levelText;
	public static final byte[] digitChars;
	public static final byte[] punctuationChars;
	public static boolean isSceneDone;
	public static int textScrollPos;
	public static int textIndent;
	public static int slideY;
	public static int textOffsetY;
	public static int slideStep;
	public static int textScrollStep;
	public static String currentText;
	public static int pageIndex3;
	public static int pageCount;
	public static int sceneId;
	public static int[] lineWidths;
	public static int introFrame;
	public static int textHeight;
	private static int imageHeight;
	private static int bannerY;
	private static boolean isBannerReady;
	public static final int[] palettePrimary;
	public static final int[] paletteShades;
	public static int[] pixelBuffer;
	public static int dirtyFlag;
	public static int dirtyCount;
	public static Sprite smallText;
	public static Sprite activeTextBox;
	public static Sprite buttonSprite;
	public static Sprite[] sprites;
	public static Sprite digitSprite;

	private static void enterScene(int scene) {
		System.gc();
		if (scene == 0) {
			isBannerReady = false;
			bannerY = -120;
		}
		if (scene == 1) {
			isBannerReady = false;
			bannerY = -120;
		}
		playerSprite.setFrame(0);
		clearEntities();
		hasUnmatched = false;
		sprites[14].selectMode(1);
		introFrame = 0;
		sceneId = scene;
		isSceneDone = false;
		if (scene == 0) {
			// Each level has two strings from 394: scene 0 uses the even one, scene 1 the odd one.
			currentText = getString(394 + (currentLevel << 1));
		} else if (scene == 1)
			currentText = getString(394 + ((currentLevel << 1) + 1));
		else if (scene == 2)
			currentText = getString(166);
		else if (scene == 4) {
			currentText = getString(167);
			colorIndex = 0;
			selectDefaultScreen();
			playSound(-2);
		} else if (scene == 5)
			currentText = "";
		textScrollPos = 0;
		int indent = 0;
		int startX = 0;
		int startY = 0;
		slideStep = 0;
		int margin;
		int top;
		// Scenes 0, 1, 2 and 4 lay out from offsetX and offsetY; the rest use the stored margins.
		if (sceneId != 2 && sceneId != 4 && sceneId != 0 && sceneId != 1) {
			margin = bottomMargin;
			top = topMargin + 5;
		} else {
			margin = offsetX;
			top = offsetY + 5;
		}
		if (sceneId == 5 || sceneId == 1 || sceneId == 4 || sceneId == 2)
			indent = margin;
		if (colorIndex == 2)
			top = 174;
		int narrowMargin = margin - 5;
		if (sceneId != 0 && sceneId != 1 && sceneId != 2 && sceneId != 4)
			textIndent = offsetX;
		else
			textIndent = 0;
		// Shift binds looser than subtraction, so this is (110 - indent) << 8 in 8.8 fixed point;
		// with indent 0 it is already 28160 (110 px), the value the slide is clamped to.
		slideY = 110 - indent << 8;
		// One eleventh of the indent per step, so eleven steps bring slideY back to about 110 px;
		// integer division can leave it a fraction short of 28160.
		slideStep = (indent << 8) / 11;
		// Text starts 76 px above its place; eleven steps of 1815 take it from -19456 to 509,
		// about 2 px.
		textOffsetY = -19456;
		textScrollStep = 1815;
		byte[] is = null;
		try {
			is = currentText.getBytes("iso8859-1");
		} catch (Exception exception) {
		}
		activeTextBox.lineSpacing = 3;
		int glyphHeight = activeTextBox.fontMetrics[0] & 0xff;
		int lineStep = activeTextBox.lineSpacing + glyphHeight;
		lineHeight = 7 * lineStep;
		// Free height is capped at 76 when more than 78 px remain. With top 174 and a 11 px line
		// step this gives (76 - 8) / 11 + 2 = 8.
		linesPerPage = ((298 - top > 78 ? 76 : 298 - top) - 8) / lineStep;
		linesPerPage += 2;
		// lines below the picture on each page of six get the narrower width
		lineWidths = new int[Sprite.lineBreaks.length];
		for (int line = 0; line < Sprite.lineBreaks.length; line++) {
			if (line % 6 < linesPerPage)
				lineWidths[line] = 209;
			else
				lineWidths[line] = 209 - narrowMargin;
		}
		Sprite.lineBreaks = activeTextBox.wrapText(is, lineWidths);
		pageIndex3 = 0;
		// lineBreaks[0] holds the line count, six lines per page: 12 lines give 2 pages, 13 give
		// 3, an empty text gives 0.
		pageCount = Sprite.lineBreaks[0] / 6 + 1;
		if (Sprite.lineBreaks[0] % 6 == 0)
			pageCount--;
		dirtyCount = -1;
		dirtyFlag = -1;
		setState(22);
	}

	private static void updateLevelState() {
		System.gc();
		// textScrollPos is 8.8 fixed point, so this reveals one and a half characters per frame.
		textScrollPos += 384;
		if (frameCounter3 > 11) {
			if ((keyState2 & 0x8000) != 0 && !isSceneDone) {
				if (sceneId != 5) {
					textScrollPos = 0;
					pageIndex3 = pageCount - 1;
					isSceneDone = true;
				} else {
					selectDefaultScreen();
					runMenuAction(56);
					clearEntities();
					sprites[14].selectMode(0);
				}
			} else if ((((keyState2 & 0x14020) != 0 && !isSceneDone) || ((keyState2 & 0x900) != 0 && !isSceneDone && sceneId != 5 && pageIndex3 != pageCount - 1))) {
				int i = 0;
				if (sceneId != 5) {
					int length;
					if (pageCount == 1)
						length = currentText.length();
					else if (Sprite.lineBreaks[0] < (pageIndex3 + 1) * 6)
						length = (currentText.length() - Sprite.lineBreaks[pageIndex3 * 6
								* 2 - 1]);
					else
						length = Sprite.lineBreaks[(pageIndex3 + 1) * 6 * 2 - 1];
					// The first press finishes revealing the page; only a press after that turns
					// it. Keys 0x900 never turn past the last page.
					if (textScrollPos >> 8 < length)
						textScrollPos = currentText.length() << 8;
					else {
						textScrollPos = 0;
						pageIndex3++;
						if (pageIndex3 == pageCount
								&& (keyState2 & 0x900) == 0)
							isSceneDone = true;
					}
				} else
					isSceneDone = true;
				dirtyFlag = -1;
			}
		} else {
			slideY += slideStep;
			if (slideY > 28160) {
				slideY = 28160;
				paintSlider(screenGraphics);
			} else
				dirtyFlag = -1;
			textOffsetY += textScrollStep;
		}
		if (isSceneDone) {
			sprites[14].selectMode(0);
			dirtyCount = -1;
			dirtyFlag = -1;
			if (sceneId == 0) {
				// Eight entries per level, starting just before the level's first.
				levelIndex = currentLevel * 8 - 1;
				enterSubMenu();
				setState(24);
				hintCount2 = 0;
				frameCounter = 0;
				gameOverFlag = false;
				isReadyToStart = true;
				dirtyCount = -1;
			} else if (sceneId == 1) {
				colorCountC = 1;
				keyState2 = 0;
				setMode(21);
				setState(6);
			} else if (sceneId == 2) {
				hasExtraBit = false;
				saveRecords(true);
				leaveScene();
			} else if (sceneId == 4) {
				enterSubMenu();
				dirtyMap = false;
				if (GameInput.isMenuEnabled()) {
					setState(4);
					changeMenu(creditsMenu);
				} else {
					dirtyMap = false;
					saveRecords(true);
					clearEntities();
					// Pops states until menuDepth falls below zero.
					while (menuDepth >= 0)
						popState();
				}
			} else if (sceneId == 5)
				enterScene(0);
		}
		updateEntities();
	}

	private static int formatNumber(int value, int base, int digits) {
		int separators = 0;
		// A negative digit count means count the digits and add a separator every three; 1234567
		// fills levelText[0..8] as 1, sep, 234, sep, 567 and returns 9. A negative value then
		// writes nothing and returns 0.
		if (digits < 0) {
			int rest = value;
			digits = 0;
			while (rest >= 1) {
				rest /= base;
				digits++;
				if (digits % 3 == 0 && rest >= 1)
					separators++;
			}
			if (value == 0)
				digits = 1;
		}
		// For digit sets 2 and 4 whose separator byte is 125, four-digit numbers get no separator.
		if (punctuationChars[digitSetIndex] == 125 && digits == 4
				&& (digitSetIndex == 4 || digitSetIndex == 2))
			separators = 0;
		int pending = separators;
		int position = digits;
		while (position != 0) {
			// With a fixed digit count, positions left after value reaches 0 are filled with
			// digitChars[0].
			levelText[position - 1 + pending] = digitChars[value % base];
			if ((digits - position + 1) % 3 == 0 && position > 1 && pending > 0) {
				pending--;
				levelText[position - 1 + pending] = punctuationChars[digitSetIndex];
			}
			position--;
			value /= base;
		}
		return digits + separators;
	}

	private static void paintScene(Graphics graphics) {
		// Redraws the off-screen buffer only once per reset of dirtyCount to non-zero.
		if (dirtyCount != 0) {
			dirtyCount = 0;
			sprites[1].paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
			if (sceneId >= 0 && sceneId <= 4)
				drawMessageBoxDebug(screenGraphics, 6, lineHeight);
			else if (sceneId == 5) {
				sprites[6].paintFrame(screenGraphics, 4, 120, 157, 0, 0, 0);
				sprites[7].paintFrame(screenGraphics, 4, 120, 157, 0, 0, 0);
				String string = getString(142 + currentLevel);
				// The level string must contain a comma, or substring throws.
				String levelName = string.substring(0, string.indexOf(','));
				String header = (getString(449) + getSeparator());
				smallText.drawString(screenGraphics, header, 3, 1, 20);
				smallText.measureString(header);
				buttonSprite.drawString(screenGraphics, levelName, 3,
						1 + Sprite.fontHeight + 2, 20);
				frameData = new int[4];
				backgroundLayers[2].getFrameRect(frameData, 2, 0, 0, 0, 0, 0);
				int titleHeight = (frameData[3] - frameData[1] >> 8) + 8;
				String firstTitle = getString(410 + currentLevel * 3);
				buttonSprite.wrapString(firstTitle, 134);
				int firstBodyY = 10 + Sprite.lineBreaks[0] * Sprite.fontHeight
						+ (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing;
				String firstBody = getString(410 + currentLevel * 3 + 1);
				smallText.wrapString(firstBody, 134);
				int secondTitleY = firstBodyY + (Sprite.lineBreaks[0] * Sprite.fontHeight
						+ (Sprite.lineBreaks[0] - 1) * smallText.lineSpacing + 10);
				String secondTitle = getString(434);
				buttonSprite.wrapString(secondTitle, 134);
				int secondBodyY = secondTitleY + (Sprite.lineBreaks[0] * Sprite.fontHeight
						+ (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing);
				String secondBody = getString(410 + currentLevel * 3 + 2);
				smallText.wrapString(secondBody, 134);
				int ratingTitleY = secondBodyY + (Sprite.lineBreaks[0] * Sprite.fontHeight
						+ (Sprite.lineBreaks[0] - 1) * smallText.lineSpacing + 10);
				String ratingTitle = getString(435);
				buttonSprite.wrapString(ratingTitle, 134);
				int starsY = ratingTitleY + (Sprite.lineBreaks[0] * Sprite.fontHeight
						+ (Sprite.lineBreaks[0] - 1) * buttonSprite.lineSpacing + 3);
				int[] is = new int[4];
				digitSprite.getFrameRect(is, 0, 0, 0, 0, 0, 0);
				int starHeight = is[3] - is[1] >> 8;
				int boxHeight = starsY + (starHeight + 10);
				// Centres the box on 155 plus half the title frame height.
				int boxY = 155 + (titleHeight >> 1) - (boxHeight >> 1);
				drawFramedRect(screenGraphics, 94, boxY, 146, boxHeight);
				// Sprite.lineBreaks is shared and overwritten by every wrap, so each text is
				// wrapped again right before drawing, after the layout pass above measured them
				// all.
				short[] firstTitleLines = buttonSprite.wrapString(firstTitle, 134);
				buttonSprite.drawWrapped(screenGraphics, firstTitle,
						firstTitleLines, 102, boxY + 10, 0, -1, 20);
				short[] firstBodyLines = smallText.wrapString(firstBody, 134);
				smallText.drawWrapped(screenGraphics, firstBody,
						firstBodyLines, 102, boxY + firstBodyY, 0, -1, 20);
				short[] secondTitleLines = buttonSprite.wrapString(secondTitle, 134);
				buttonSprite.drawWrapped(screenGraphics, secondTitle,
						secondTitleLines, 102, boxY + secondTitleY, 0, -1, 20);
				short[] secondBodyLines = smallText.wrapString(secondBody, 134);
				smallText.drawWrapped(screenGraphics, secondBody,
						secondBodyLines, 102, boxY + secondBodyY, 0, -1, 20);
				short[] ratingTitleLines = buttonSprite.wrapString(ratingTitle, 134);
				buttonSprite.drawWrapped(screenGraphics, ratingTitle,
						ratingTitleLines, 102, boxY + ratingTitleY, 0, -1, 20);
				int rating = Integer
						.parseInt(getString(436 + currentLevel));
				digitSprite.paintFrame(screenGraphics, 0, 102,
						boxY + starsY, 0, 0, 0);
				for (int star = 0; star <= rating; star++)
					digitSprite.paintFrame(screenGraphics, star, 102,
							boxY + starsY, 0, 0, 0);
			}
			if (sceneId == 0)
				paintSlider(screenGraphics);
		}
		// Same test as dirtyFlag != 0; setting it to -1 forces a repaint of the frame.
		if ((dirtyFlag & ~0) != 0) {
			graphics.drawImage(backgroundImage2, 0, 0, 20);
			paintIntroText(graphics);
			if (slideY < 28160 && sceneId != 0)
				paintSlider(graphics);
			if (sceneId == 0)
				paintBanner(graphics);
			if (sceneId == 1)
				paintTransition(graphics);
			if (sceneId == 5)
				drawSoftKeys(graphics, 56, 58);
			else
				drawSoftKeys(graphics, 59, 58);
		}
		if (sceneId != 5 && slideY == 28160)
			paintBody(graphics);
	}

	private static void paintTransition(Graphics graphics) {
		// bannerY starts at -120 and moves 12 px a frame until it reaches -imageHeight.
		if (bannerY < 120 - imageHeight - 120)
			bannerY += 12;
		sprites[5].paintFrame(graphics, 0, bannerY + 155, 209, 0, 0, 0);
		sprites[5].paintFrame(graphics, slideOffset + 2, bannerY + 155,
				209, 0, 0, 0);
	}

	private static void paintBanner(Graphics graphics) {
		System.out.println(new StringBuffer().append("m_imageHeight = ")
				.append(imageHeight).toString());
		if (bannerY < 120 - imageHeight - 120)
			bannerY += 12;
		if (!isBannerReady) {
			playerSprite.draw(graphics);
			sprites[4].paintFrame(graphics, 0, bannerY + 0, 148, 0, 0, 0);
			backgroundLayers[1].paintFrame(graphics, 1, bannerY + 0,
					148, 0, 0, 0);
			sprites[4].paintFrame(graphics, 1, bannerY - 14 + 0,
					148, 0, 0, 0);
			if (!playerSprite.isFinished())
				playerSprite.advance();
			else {
				// Once the animation ends, the banner is stamped into the off-screen buffer too,
				// so it stays without redrawing every frame.
				playerSprite.draw(screenGraphics);
				sprites[4].paintFrame(screenGraphics, 0, bannerY + 0,
						148, 0, 0, 0);
				backgroundLayers[1].paintFrame(screenGraphics, 1, bannerY + 0,
						148, 0, 0, 0);
				sprites[4].paintFrame(screenGraphics, 1, bannerY - 14 + 0,
						148, 0, 0, 0);
				isBannerReady = true;
			}
		}
	}

	private static void paintIntroText(Graphics graphics) {
		if (sceneId == 5) {
			// Frame 0 measures the title height; frames 2 to 10 restore the background inside each
			// frame's box; frame 10 stamps the title and starts its animation.
			if (introFrame == 0) {
				int[] is = new int[4];
				backgroundLayers[2].getFrameRect(is, 2, 0, 0, 0, 0, 0);
				textHeight = (short) ((is[3] - is[1]) >> 8) + 1;
			}
			if (introFrame == 10) {
				backgroundLayers[2].paintFrame(screenGraphics, 2, 120, 39,
						0, 0, 0);
				Animation animation;
				addEntity(animation = new Animation(0, 25, sprites[14],
						2, 120, 39 + (textHeight >> 1), 8960));
				markActive(animation);
			}
			if (introFrame > 1 && introFrame <= 10) {
				int[] is = new int[4];
				sprites[21].getFrameRect(is, introFrame, 0, 0, 0, 0, 0);
				short width = (short) ((is[2] - is[0]) >> 8);
				int height = (short) ((is[3] - is[1]) >> 8) + 1;
				graphics.setClip(120 - (width >> 1), 39 + (textHeight >> 1)
						- (height >> 1) + 2, width, height - 2);
				backgroundLayers[2].paintFrame(graphics, 2, 120, 39,
						0, 0, 0);
			}
		}
		// Resets the clip narrowed above before the full-screen draw.
		graphics.setClip(0, 0, 240, 298);
		if (introFrame <= 10 && sceneId == 5) {
			// introFrame stops advancing at 11.
			sprites[21].paintFrame(graphics, introFrame++, 120, 39,
					0, 0, 0);
		}
		drawEntities(graphics);
	}

	private static void paintSlider(Graphics graphics) {
		if (sceneId == 5)
			backgroundLayers[1].paintFrame(graphics, 0, slideY >> 8,
					303, 0, 0, 0);
		else if (sceneId == 0 || sceneId == 1 || sceneId == 2 || sceneId == 4)
			sprites[2].paintFrame(graphics, 2, 240 - (slideY >> 8),
					303, 0, 0, 0);
	}

	private static void paintBody(Graphics graphics) {
		short pageStart = 0;
		if (pageIndex3 != 0)
			pageStart = Sprite.lineBreaks[pageIndex3 * 6 * 2 - 1];
		activeTextBox.drawPage(graphics, currentText, Sprite.lineBreaks, 18,
				(textOffsetY >> 8) + 6, pageIndex3 * 6, linesPerPage, 20,
				pageStart + (textScrollPos >> 8));
		int glyphHeight = activeTextBox.fontMetrics[0] & 0xff;
		int lineStep = activeTextBox.lineSpacing + glyphHeight;
		// Lines after the first linesPerPage of a page are drawn indented by textIndent.
		activeTextBox.drawPage(graphics, currentText, Sprite.lineBreaks,
				18 + textIndent,
				(textOffsetY >> 8) + 6 + lineStep * linesPerPage,
				pageIndex3 * 6 + linesPerPage,
				6 - linesPerPage, 20,
				pageStart + (textScrollPos >> 8));
	}

	// Draws the region in grey levels tinted with the current palette colour
	private static void paintTintedRegion(Graphics graphics, Image image,
			int x, int y, int width, int height) {
		// The buffer only ever grows and is reused between calls.
		if (pixelBuffer == null || pixelBuffer.length < width * height)
			pixelBuffer = new int[width * height];
		// The region must lie wholly inside the image; otherwise nothing is drawn.
		if (x >= 0 && x + width <= image.getWidth() && y >= 0
				&& y + height <= image.getHeight()) {
			image.getRGB(pixelBuffer, 0, width, x, y, width, height);
			int tint = palettePrimary[5];
			int shade = paletteShades[5];
			// State 1, and state 4 showing the order or help menu, use shade 60 with tint 5; the
			// listed states use the current palette colour.
			if (getState() != 1
					&& (getState() != 4 || activeBuffer != levelOrder && activeBuffer != menuSetHelp)) {
				if (gameState == 22 && sceneId != 2 && sceneId != 4
						|| gameState == 7
						|| gameState == 6
						|| gameState == 18
						|| gameState == 6 && (cityType == 8 || cityType == 36)
						|| gameState == 6 && cityType == 21
						|| gameState == 19) {
					tint = palettePrimary[colorIndex];
					shade = paletteShades[colorIndex];
				}
			} else
				shade = 60;
			// Roughly shade / 10: 60 gives 1536 >> 8 = 6, so a white pixel's channel sum of 765
			// maps to level 127. Shades below 10 give a zero divisor and an ArithmeticException.
			int divisor = (shade << 8) / 10 >> 8;
			int redMask = tint & 0xff0000;
			int greenMask = tint & 0xff00;
			int blueMask = tint & 0xff;
			for (int index = 0; index < pixelBuffer.length; index++) {
				int rgb = pixelBuffer[index] & 0xffffff;
				int red = rgb & 0xff0000;
				int green = rgb & 0xff00;
				int blue = rgb & 0xff;
				pixelBuffer[index] = 0;
				// The grey level goes into each channel that is non-zero in the tint, masked by
				// the tint's own bits.
				int level = ((red >> 16) + (green >> 8) + blue) / divisor;
				boolean written = false;
				if (redMask != 0) {
					pixelBuffer[index] = ((level << 16) & redMask);
					written = true;
				}
				if (greenMask != 0) {
					if (!written)
						pixelBuffer[index] = ((level << 8) & greenMask);
					else
						pixelBuffer[index] |= ((level << 8) & greenMask);
					written = true;
				}
				if (blueMask != 0) {
					if (!written)
						pixelBuffer[index] = (level & blueMask);
					else
						pixelBuffer[index] |= level & blueMask;
				}
			}
			graphics.drawRGB(pixelBuffer, 0, width, x, y, width,
					height, false);
		} else
			System.out
					.println("WARNING FX_PaintSubExposeRegion specified region out of image size");
	}
}
