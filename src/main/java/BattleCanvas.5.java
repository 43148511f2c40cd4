import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleCanvas extends Canvas implements Runnable {

	public Player player = null;

	public Display display;

	public TankWars game;

	public Timer timer;

	public boolean busy = false;

	public boolean aiming = false;

	public boolean running = true;

	public boolean needsRedraw;

	public boolean gameOver = false;

	public int state;

	public byte[] saveData = new byte[29];

	public static String[] textLines;

	public static int MENU_START_Y;

	public static int ITEM_LINE_HEIGHT;

	public Image numberImage = null;

	public Image gaugeImage = null;

	public Image cannonImage;

	public Image digitImage;

	public Image backBuffer;

	public Image itemShopImage;

	public int WIDTH;

	public int HEIGHT;

	public int frameTick;

	public int titleY;

	public int lineHeight;

	public int hudY;

	public int helpSelection;

	public int coins;

	public int fireDelay;

	public int currentPlayer2;

	public int scrollOffset;

	public int groundY;

	public int power;

	public int cursorX;

	public int gameState;

	public int blastRadius2;

	public int aiLevel;

	public int bonus;

	public int angle;

	public int attempt;

	public int fuel;

	public int aimX;

	public int aimY;

	public String errorText;

	public int[] chosenWeapon = new int[2];

	public int clipX;

	public int clipY;

	public int clipWidth;

	public int clipHeight;

	public Image etcImage;

	public int cameraX;

	public int cameraY;

	public int currentPlayer;

	public int gaugeValue;

	public int delayTicks;

	public int stepCount;

	public int otherPlayer;

	public int[] selectedItems = new int[2];

	public int lastKey;

	public int impactX;

	public int actionCmd;

	public int aimCmd;

	public boolean firing;

	public boolean confirmDialogOpen;

	public boolean fullRedraw = false;

	public int messageIndex;

	public int[][] itemCosts = new int[2][11];

	public int[][] itemCounts = new int[2][10];

	public int[][] ammoCounts = new int[2][2];

	public int BAR_HEIGHT;

	public Font font;

	public int hintYSmall = 2;

	public int hintYMedium = 4;

	public int hintYLarge = 8;

	public int hintYXLarge = 10;

	// Integrity values compared against SplashCanvas.guardValues; a mismatch makes a method do nothing.
	public static int guardCode0 = 56402;

	public static int guardCode1 = 2997;

	public static int guardCode2 = 62318;

	public static int guardCode4 = 49089;

	public static int guardCode5 = 37188;

	public static int guardCode6 = 57466;

	public static int guardCode7 = 31005;

	private static final int STATE_TITLE = 1;

	private static final int STATE_TITLE_MENU = 2;

	private static final int STATE_NEW_GAME_MENU = 3;

	private static final int STATE_OPTIONS_MENU = 4;

	private static final int STATE_CREDITS_FROM_MENU = 5;

	private static final int STATE_HELP_MENU = 6;

	private static final int STATE_SAVE_SLOTS = 14;

	private static final int STATE_SINGLE_PLAY = 15;

	private static final int STATE_ROUND_MENU = 17;

	private static final int STATE_AIM = 26;

	private static final int STATE_EXIT_PROMPT = 53;

	private static final int INPUT_MOVE_UP = 1;

	private static final int INPUT_FIRE_SHOT = 8;

	private static final int INPUT_FIRE_SHOT2 = 53;

	private static final int KEY_POINT_7 = -8;

	private void drawItemShop2(final Graphics g) {
		if (guardCode4 != SplashCanvas.guardValues[4]) {
			return;
		}
		// This centres the 120 x 116 panel. Example: WIDTH 176 gives left 28.
		int left = (WIDTH - 120) / 2;
		int top = (HEIGHT - 116) / 2;
		g.setColor(0, 0, 0);
		g.drawRect(left, top, 120, 116);
		g.setColor(0, 0, 80);
		g.fillRect(left + 1, top + 1, 118, 114);
		g.setColor(208, 144, 0);
		g.drawRect(left + 1, top + 27, 118, 88);
		g.drawRect(left + 53, top + 1, 66, 24);
		this.drawClippedImage(g, this.itemShopImage, left + 1, top + 1, 7, 9, 73, 13);
		this.drawClippedImage(g, this.itemShopImage, left + 27, top + 1, 7, 9, 80, 13);

		for (int slot = 0; slot < 2; ++slot) {
			this.drawClippedImage(g, this.itemShopImage, left + 9 + 26 * slot, top + 10, 17, 17, 87, 13);
			this.drawClippedImage(g, this.itemShopImage, left + 1 + 26 * slot, top + 11, 7, 15, 53, 13);
			drawNumber(g, 50, left + 12 + 26 * slot, top + 2);
			this.drawClippedImageAboveBar(g, this.etcImage, left + 11 + 26 * slot, top + 12, 13, 13, slot * 26, 40);
			// Ammo counts come from otherPlayer. The count selects a 6-pixel-wide cell of
			// numberImage, so it must stay inside that strip.
			if (this.ammoCounts[this.otherPlayer][slot] != 0) {
				this.drawClippedImageAboveBar(g, this.numberImage, left + 21 + 26 * slot, top + 20, 6, 7, this.ammoCounts[this.otherPlayer][slot] * 6, 0);
			}

			if (this.ammoCounts[this.otherPlayer][slot] == 0) {
				this.drawClippedImage(g, this.itemShopImage, left + 9 + 26 * slot, top + 12, 17, 13, 19, 13);
			} else if ((this.chosenWeapon[this.currentPlayer] == -1) && this.attempt < 50) {
				this.drawClippedImage(g, this.itemShopImage, left + 9 + 26 * slot, top + 10, 17, 17, 36, 13);
			}
		}

		if (this.chosenWeapon[this.currentPlayer] > -1) {
			this.drawClippedImage(g, this.itemShopImage, left + 11 + 26 * this.chosenWeapon[this.currentPlayer], top + 13, 13, 12, 60, 13);
		}

		g.setColor(111, 0, 0);
		g.fillRect(left + 54, top + 2, 65, 11);
		g.setColor(0, 0, 0);
		g.fillRect(left + 54, top + 13, 65, 11);
		int divisor = 100000;
		int offset;
		// The starting offset steps back 6 pixels per extra digit, so the number ends up
		// right-aligned.
		if (this.attempt >= 10000) {
			offset = 6;
		} else if (this.attempt >= 1000) {
			offset = 12;
		} else if (this.attempt >= 100) {
			offset = 18;
		} else if (this.attempt >= 10) {
			offset = 24;
		} else {
			offset = 30;
		}

		// The loop covers the places from 100000 down to 10, so the units place is never read.
		// Each drawn digit moves offset by 6, so the closing glyph always lands at left + 102.
		// Example: attempt 1234 starts at offset 12, draws 1, 2 and 3 at +84, +90 and +96, then
		// the zero cell at +102.
		for (int digitIndex = 0; digitIndex < 5; ++digitIndex) {
			if (this.attempt >= divisor) {
				int digit = this.attempt / divisor % 10;
				this.drawClippedImageAboveBar(g, this.digitImage, left + 72 + offset, top + 4, 6, 7, digit * 6, 0);
				offset += 6;
			}

			divisor /= 10;
		}

		// This is always drawn from the zero cell of digitImage, even when attempt is 0.
		this.drawClippedImageAboveBar(g, this.digitImage, left + 72 + offset, top + 4, 6, 7, 0, 0);
		// A positive cost is drawn 3 pixels further left than a zero or negative one.
		if (this.itemCosts[this.otherPlayer][selectedItems[otherPlayer]] > 0) {
			drawNumber(g, this.itemCosts[this.otherPlayer][selectedItems[otherPlayer]], left + 96, top + 16);
		} else {
			drawNumber(g, this.itemCosts[this.otherPlayer][selectedItems[otherPlayer]], left + 99, top + 16);
		}

		for (int row = 0; row < 3; ++row) {
			// Three rows of five, cut off after index 10, give 11 cells, one per itemCosts entry.
			for (int col = 0; col < 5 && row * 5 + col <= 10; ++col) {
				this.drawClippedImage(g, this.itemShopImage, left + 8 + col * 22, top + 41 + row * 27, 17, 17, 87, 13);
				drawNumber(g, this.itemCosts[this.otherPlayer][row * 5 + col], left + 11 + col * 22, top + 33 + row * 27);
				this.drawClippedImage(g, this.itemShopImage, left + 10 + col * 22, top + 43 + row * 27, 13, 13, (row * 5 + col) * 13, 0);
				// Index 10 is the eleventh cell. itemCosts rows have 11 entries but itemCounts
				// rows only 10, so this check has to come before any itemCounts read for the cell.
				if (row * 5 + col == 10) {
					this.drawClippedImage(g, this.itemShopImage, left + 13 + col * 22, top + 51 + row * 27, 12, 7, 60, 25);
				} else if (this.itemCounts[this.otherPlayer][row * 5 + col] == 1) {
					this.drawClippedImage(g, this.numberImage, left + 20 + col * 22, top + 51 + row * 27, 6, 7, 6, 0);
				} else if (this.itemCounts[this.otherPlayer][row * 5 + col] != 0) {
					this.drawClippedImage(g, this.numberImage, left + 19 + col * 22, top + 51 + row * 27, 6, 7, this.itemCounts[this.otherPlayer][row * 5 + col] * 6, 0);
				}

				// The same bound applies here: the last cell has no count, so it never gets the
				// sold-out or unaffordable overlay.
				if (row * 5 + col != 10) {
					if (this.itemCounts[this.otherPlayer][row * 5 + col] == 0) {
						this.drawClippedImage(g, this.itemShopImage, left + 8 + col * 22, top + 43 + row * 27, 17, 13, 19, 13);
					} else if (this.itemCosts[this.otherPlayer][row * 5 + col] > 0 && this.itemCosts[this.otherPlayer][row * 5 + col] > this.attempt) {
						this.drawClippedImage(g, this.itemShopImage, left + 8 + col * 22, top + 41 + row * 27, 17, 17, 36, 13);
					}
				}
			}
		}

		this.drawClippedImage(g, this.digitImage, left + 110, top + 4, 7, 7, 60, 0);
		this.drawClippedImage(g, this.digitImage, left + 110, top + 16, 7, 7, 60, 0);
		// The selection frame is drawn only while needsRedraw is set.
		if (this.needsRedraw) {
			// The selectedItems index maps to column index % 5 and row index / 5. Example: index 7
			// puts the frame on column 2, row 1.
			this.drawClippedImage(g, this.itemShopImage, left + 7 + selectedItems[otherPlayer] % 5 * 22, top + 40 + selectedItems[otherPlayer] / 5 * 27, 19, 19, 0, 13);
		}

	}

	/**
	 * Only one clip rectangle is kept, so a save/restore pair must not enclose another one.
	 */
	private void saveClip(Graphics v) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		clipX = v.getClipX();
		clipY = v.getClipY();
		clipWidth = v.getClipWidth();
		clipHeight = v.getClipHeight();
	}

	private void restoreClip(Graphics v) {
		if (guardCode6 != SplashCanvas.guardValues[6]) {
			return;
		}
		v.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the part of an image starting at (cx, cy) into the rectangle at (rx, ry).
	 */
	private void drawClippedImage(Graphics graphics, Image ImageImage, int rx, int ry,
			int width, int height, int cx, int cy) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		saveClip(graphics);
		// The whole image is drawn shifted by (cx, cy), and the clip exposes only the requested
		// cell. Example: cell (87, 13) of 17 x 17 drawn at (rx, ry) puts the image origin at (rx -
		// 87, ry - 13).
		graphics.setClip(rx, ry, width, height);
		drawImageSafe(graphics, ImageImage, rx - cx,ry - cy,
				Graphics.TOP | Graphics.LEFT);
		restoreClip(graphics);
	}

	/**
	 * Like drawClippedImage, but never draws over the bottom bar.
	 */
	private void drawClippedImageAboveBar(Graphics graphics, Image img, int rx,
			int ry, int width, int height, int cx, int cy) {
		if (guardCode2 != SplashCanvas.guardValues[2]) {
			return;
		}
		saveClip(graphics);
		// The clip height is trimmed so the cell stops at HEIGHT - BAR_HEIGHT. Example: HEIGHT
		// 208, BAR_HEIGHT 20, ry 180 and height 13 give a clip 8 pixels high.
		if (ry + height > HEIGHT - BAR_HEIGHT) {
			graphics.setClip(rx, ry, width, HEIGHT - BAR_HEIGHT - ry);
		} else {
			graphics.setClip(rx, ry, width, height);
		}
		drawImageSafe(graphics, img, rx - cx, ry - cy,
				Graphics.TOP | Graphics.LEFT);
		restoreClip(graphics);
	}

	/**
	 * Draws a framed message in the middle of the screen.
	 *
	 * @param graphics the drawing context
	 */
	private void drawCenteredMessage(Graphics graphics, String msg) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		final int wdh = font.stringWidth(msg);
		graphics.setColor(255, 214, 0);

		// The frame is 20 pixels wider and 16 taller than the text, and the fill starts one pixel
		// inside it.
		graphics.drawRect(
				(WIDTH - wdh - 20) / 2,
				(HEIGHT - lineHeight - 16) / 2,
				wdh + 20,
				lineHeight + 16);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(
				(WIDTH - wdh - 18) / 2,
				(HEIGHT - lineHeight - 14) / 2,
				wdh + 19,
				lineHeight + 15);
		graphics.setColor(255, 255, 255);

		graphics.drawString(
				msg,
				WIDTH / 2,
				(HEIGHT - lineHeight) / 2,
				Graphics.TOP | Graphics.HCENTER);
	}

	private void drawExitPrompt(Graphics graphics) {
		if (guardCode4 != SplashCanvas.guardValues[4]) {
			return;
		}
		drawCenteredMessage(graphics, "Exit game?");
	}

	/**
	 * Draws a brief error/status overlay keyed by the current message index.
	 *
	 * @param graphics the drawing context
	 */
	private void drawErrorScreen(final Graphics graphics) {
		if (guardCode1 != SplashCanvas.guardValues[1]) {
			return;
		}
		final String[] messages = new String[]{
				"Can't create",
				"the map", "",
				"Network",
				"Disconnected", "",
				"Rank", "failure", "",
				"Game Lobby Users", "only", "",
				"", "Rating game", "",
				"Game Rated", "Successfully", "",
				"", "Rating Failed", "",
				"Sending", "Recommendation", "",
				"Game", "Recommended", "",
				"Recommendation", "Failed", "",
				"", "Posting Score", "",
				"", "Score Posted", "",
				"", "Posting Failed", "",
				"", "Getting Leaders", "",
				"Game Lobby", "is currently", "unavailable",
				"Connecting", "to", "Network",
				"", "Loading", "",
				"Connecting", "to", "Lobby",
				"Creating", "a room", "",
				"Network", "Unreachable", "",
				"Your Score", "has been", "deleted.",
				"Download", "Failed", ""};
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, WIDTH, HEIGHT);
		graphics.setColor(255, 255, 255);

		final int top = (HEIGHT - 3 * lineHeight) / 2;
		// A non-null errorText replaces the table message and is wrapped from titleY instead of
		// being centred.
		if(this.errorText!=null){
			drawWrappedText(graphics, errorText, titleY);
			return;
		}
		// Each message uses three consecutive entries, so messageIndex must be 0 to 21 for the 22
		// messages. Anchor 17 is TOP | HCENTER.
		graphics.drawString(messages[3 * this.messageIndex], WIDTH / 2, top, 17);
		graphics.drawString(messages[1 + 3 * this.messageIndex], WIDTH / 2, top + 2 + lineHeight, 17);
		graphics.drawString(messages[2 + 3 * this.messageIndex], WIDTH / 2, top + lineHeight * 2 + 4, 17);
	}
	/**
	 * Paints the canvas based on the current state.
	 *
	 * @param graphics the graphics context to draw on
	 */
	public final synchronized void paint(Graphics graphics) {
		if (guardCode0 != SplashCanvas.guardValues[0]) {
			return;
		}
		// After a pause the screen is redrawn in full. Player 0 caught in state 27, 30 or 31 is
		// sent back to the aim state with firing set.
		if (TankWars.paused) {
			TankWars.paused = false;
			fullRedraw = true;
			if (currentPlayer == 0 && (state == 27 || state == 30 || state == 31)) {
				aiming = false;
				firing = true;
				confirmDialogOpen = false;
				state = STATE_AIM;
			}
			graphics.setClip(0, 0, WIDTH, HEIGHT);
			// For those states aiming was just cleared above, so busy follows it. Otherwise busy
			// takes the aiming value from before the pause.
			busy = aiming;
			// This schedules run() on the event thread after this paint returns.
			display.callSerially(this);
		}

		switch (state) {
			case -3:
				drawOverwritePrompt(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case -1:
				drawTitle(graphics);
				break;
			case 2:
				drawTitleMenu(graphics);
				break;
			case 3:
				drawNewGameMenu(graphics);
				drawBottomText(graphics, hintYXLarge);
				break;
			case 6:
				drawHelpMenu(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 4:
				drawOptionsMenu(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 5:
				drawCreditsScroll(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 7:
				drawInstructionsMenu(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 8:
				drawTankKeyScreen(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 9:
				drawItemShop(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 10:
				drawItemDescription(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 11:
				drawWeaponMenu(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 12:
				drawWeaponDescription(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 13:
				drawGameMenu(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 14:
				drawSaveSlots(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 15:
				drawSinglePlayMenu(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 16:
				drawErrorScreen(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 17:
				drawRoundMenu(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 18:
				drawStatus(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 19:
				drawRoundResult(graphics);
				break;
			case 20:
				drawHighScores(graphics);
				break;
			case 21:
				drawReplayPrompt(graphics);
				drawBottomText(graphics, hintYMedium);
				break;
			case 25:
				drawSelectMenu(graphics);
				drawBottomText(graphics, hintYSmall);
				break;
			case 27:
				// The aim panel needs a chosen weapon (a chosenWeapon of -1 means none) and a
				// current player different from otherPlayer.
				if (currentPlayer != otherPlayer && chosenWeapon[currentPlayer] > -1) {
					drawAimPanel(graphics);
				} else {
					drawPrompt(graphics);
				}

				break;
			case 28:
			case 30:
			case 29:
			case 31:
				drawBackdrop(graphics);
				break;
			case 26:
			case 67:
				drawBackdrop(graphics);
				break;
			case 22:
				paintHud(graphics);
				drawBottomText(graphics, hintYLarge);
				break;
			case 1:
				paintAim(graphics);
				break;
			case 53:
				drawExitPrompt(graphics);
				drawBottomText(graphics, hintYMedium);
				break;
			case 32:
				drawGameFrame(graphics);
				break;
			case 33:
				paintTargets(graphics);
				break;
			case 34:
				drawNumbers(graphics);
				break;
			case 35:
				// fullRedraw decides whether the backdrop is repainted or the overlay is drawn on
				// the existing picture. paint never clears the flag.
				if (fullRedraw) {
					drawBackdrop(graphics);
				}
				drawTankAnimation(graphics);
				break;
			case 37:
				drawCursor(graphics);
				break;
			case 38:
				paintProjectile(graphics);
				break;
			case 36:
				if (fullRedraw) {
					drawBackdrop(graphics);
				}
				drawItemShop2(graphics);
				break;
			default:
				break;
		}
		// This is set after every paint, including states that draw nothing.
		running = true;
	}


	/**
	 * Handles a key release by resetting the pending commands.
	 *
	 * @param key the released key code
	 */
	public final void keyReleased(int key) {
		if (guardCode2 != SplashCanvas.guardValues[2]) {
			return;
		}

		// Any release resets all three pending command fields to 4, whichever key set them.
		this.impactX = 4;
		this.actionCmd = 4;
		this.aimCmd = 4;
		confirmDialogOpen = false;
	}

	/**
	 * Opens the title menu in mode 3.
	 */
	private void startSinglePlay() {
		if (guardCode1 != SplashCanvas.guardValues[1]) {
			return;
		}
		aimX = 3;
		state = STATE_TITLE_MENU;
		repaintRegion(0, 0, WIDTH, HEIGHT);
	}

	/**
	 * Stops the game and destroys the MIDlet.
	 */
	private void exitGame() {
		if (guardCode4 != SplashCanvas.guardValues[4]) {
			return;
		}
		// nextRound runs first. Any exception from notifyDestroyed is dropped, so the key handler
		// never sees it.
		nextRound();
		try {
			game.notifyDestroyed();
		} catch (Exception exception) {
		}

	}

	/**
	 * Opens screen 1 on fire; quits the game on back.
	 *
	 * @param key the pressed key code
	 */
	private void addScore(int key) {
		if (guardCode0 != SplashCanvas.guardValues[0]) {
			return;
		}
		if (key == INPUT_FIRE_SHOT) {
			state = STATE_TITLE;
			repaintRegion(0, 0, WIDTH, HEIGHT);
		} else if (key == KEY_POINT_7) {
			exitGame();
		}
	}

	/**
	 * Opens the title menu in mode 1 on fire; quits the game on back.
	 *
	 * @param key the pressed key code
	 */
	private void handleModeKey(int key) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		if (key == INPUT_FIRE_SHOT) {
			aimX = 1;
			state = STATE_TITLE_MENU;
			repaintRegion(0, 0, WIDTH, HEIGHT);
		} else if (key == KEY_POINT_7) {
			exitGame();
		}
	}

	/**
	 * Opens the new-game menu on fire; quits the game on back.
	 *
	 * @param key the pressed key code
	 */
	private void handleNewGameKey(int key) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		if (key == INPUT_FIRE_SHOT) {
			state = STATE_NEW_GAME_MENU;
			repaintRegion(0, 0, WIDTH, HEIGHT);
		} else if (key == KEY_POINT_7) {
			exitGame();
		}
	}

	/**
	 * Shows the exit prompt.
	 */
	private void showExitPrompt() {
		if (guardCode1 != SplashCanvas.guardValues[1]) {
			return;
		}
		state = STATE_EXIT_PROMPT;
		repaintRegion(0, 0, WIDTH, HEIGHT);
	}

	/**
	 * Handles input on the game menu and opens the chosen entry.
	 *
	 * @param key the pressed key code
	 */
	private void handleGameMenuKey(int key) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		switch (key) {
			case KEY_POINT_7:
				showExitPrompt();
				return;
			case INPUT_MOVE_UP:
				if (hudY > 0) {
					--hudY;
					repaintRegion(0, 0, WIDTH, HEIGHT);
				}
				return;
			case 6:
				// hudY stays in 0..4, one value per menu row.
				if (hudY < 4) {
					++hudY;
					repaintRegion(0, 0, WIDTH, HEIGHT);
				}
				return;
			case INPUT_FIRE_SHOT:
			case '1':
			case '2':
			case '3':
			case '4':
			case INPUT_FIRE_SHOT2:
				if (key != INPUT_FIRE_SHOT) {
					// key - 49 maps '1' to '4' onto rows 0 to 3, and INPUT_FIRE_SHOT2 (53, the '5'
					// character) onto row 4. FIRE keeps the row chosen with up and down.
					hudY = key - 49;
				}

				if (hudY == 0) {
					gameState = 0;
					// saveData[15] picks the next screen: 0 goes to the slot choice, anything else
					// to the New/Continue menu.
					if (this.saveData[15] == 0) {
						this.aimY = 0;
						state = STATE_SAVE_SLOTS;
					} else {
						this.aimY = 0;
						state = STATE_SINGLE_PLAY;
					}
					repaintRegion(0, 0, WIDTH, HEIGHT);
					return;
				}

				if (hudY == 1) {
					state = STATE_HELP_MENU;
					helpSelection = 0;
					repaintRegion(0, 0, WIDTH, HEIGHT);
					return;
				}

				if (hudY == 2) {
					state = STATE_OPTIONS_MENU;
					cursorX = 0;
					repaintRegion(0, 0, WIDTH, HEIGHT);
					return;
				}

				if (hudY == 3) {
					this.setAboutText();
					this.scrollOffset = 0;
					state = STATE_CREDITS_FROM_MENU;
					currentPlayer2 = 0;
					repaintRegion(0, 0, WIDTH, HEIGHT);
					return;
				}

				// Row 4, or any larger value, falls through to the exit prompt.
				showExitPrompt();
				return;
			default:
		}
	}

	/**
	 * Loads the images that are still missing and opens the round menu.
	 */
	private void startNewGame() {
		if (guardCode6 != SplashCanvas.guardValues[6]) {
			return;
		}
		nextRound();
		// Each image is loaded only the first time and kept for later games.
		if (this.cannonImage == null) {
			this.cannonImage = this.loadImage("/cannon_big.png");
		}
		if (this.gaugeImage == null) {
			this.gaugeImage = this.loadImage("/properties.png");
		}
		if (this.numberImage == null) {
			this.numberImage = this.loadImage("/number.png");
		}
		if (this.itemShopImage == null) {
			this.itemShopImage = this.loadImage("/item_shop.png");
		}
		currentPlayer2 = 0;
		groundY = 0;

		state = STATE_ROUND_MENU;
		repaintRegion(0, 0, WIDTH, HEIGHT);
		resetGame();
	}

	/**
	 * Handles input on the save-slot screen (new game setup).
	 *
	 * @param key the pressed key code
	 */
	private void handleSaveSlotKey(int key) {
		if (guardCode6 != SplashCanvas.guardValues[6]) {
			return;
		}
		switch (key) {
			case KEY_POINT_7:
				if (this.saveData[15] == 0) {
					state = STATE_NEW_GAME_MENU;
				} else {
					state = STATE_SINGLE_PLAY;
				}

				repaintRegion(0, 0, WIDTH, HEIGHT);
				return;
			case INPUT_MOVE_UP:
				if (blastRadius2 > 0) {
					--blastRadius2;
					repaintRegion(0, 0, WIDTH, HEIGHT);
				}
				return;
			case 6:
				// blastRadius2 stays in 0..2, one value per slot.
				if (blastRadius2 < 2) {
					++blastRadius2;
					repaintRegion(0, 0, WIDTH, HEIGHT);
				}
				return;
			case INPUT_FIRE_SHOT:
			case '1':
			case '2':
			case '3':
				if (key != INPUT_FIRE_SHOT) {
					blastRadius2 = key - 49;
				}

				aiLevel = 0;
				bonus = 150;
				// saveData[14] keeps the slot (0 to 2) and saveData[15] is cleared. The record is
				// saved before the game starts.
				this.saveData[14] = (byte) blastRadius2;

				this.saveData[15] = 0;
				saveRecordStore();
				startNewGame();
				return;
			default:
		}
	}

	/**
	 * Draws the post-round prompt asking whether to play again.
	 *
	 * @param graphics the drawing context
	 */
	private void drawReplayPrompt(Graphics graphics) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		this.drawBackground(graphics);
		graphics.setColor(255, 255, 255);
		graphics.drawString("Replay game?", WIDTH / 2, HEIGHT / 2 - 20, 17);
	}

	/**
	 * Starts a new game on fire when the first entry is selected, otherwise
	 * returns to the new-game menu; back also returns there.
	 *
	 * @param key the pressed key code
	 */
	private void handleRoundKey(int key) {
		if (guardCode0 != SplashCanvas.guardValues[0]) {
			return;
		}
		switch (key) {
			case KEY_POINT_7:
				state = STATE_NEW_GAME_MENU;
				repaintRegion(0, 0, WIDTH, HEIGHT);
				break;
			case INPUT_FIRE_SHOT:
				if (key != INPUT_FIRE_SHOT) {
					currentPlayer2 = key - 49;
				}

				if (currentPlayer2 == 0) {
					startNewGame();
				} else {
					state = STATE_NEW_GAME_MENU;
					repaintRegion(0, 0, WIDTH, HEIGHT);
				}
				break;
			default:
		}
	}

	/**
	 * Draws the single-player New/Continue menu, highlighting the selected row.
	 *
	 * @param graphics the drawing context
	 */
	private void drawSinglePlayMenu(final Graphics graphics) {
		if (guardCode2 != SplashCanvas.guardValues[2]) {
			return;
		}
		final String[] entries = new String[]{"1.  New", "2.  Continue"};
		final int textWidth = font.stringWidth("2.  Continue");
		// Both entries start at the x that centres the wider "2.  Continue", so they line up.
		// Anchor 20 is TOP | LEFT.
		final int left = (WIDTH - textWidth) / 2;
		final int top = (HEIGHT - 2 * lineHeight) / 2;
		drawBackground(graphics);
		graphics.setColor(255, 255, 255);
		graphics.drawString("SINGLE PLAY", WIDTH / 2, titleY, 17);

		for(int row = 0; row < 2; ++row) {
			if (aimY == row) {
				graphics.setColor(255, 214, 0);
			} else {
				graphics.setColor(255, 255, 255);
			}

			graphics.drawString(entries[row], left, top + lineHeight * row, 20);
		}

	}

	private void handleContinueKey(int key) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		switch (key) {
			case KEY_POINT_7:
				state = STATE_NEW_GAME_MENU;
				repaintRegion(0, 0, WIDTH, HEIGHT);
				break;
			case INPUT_MOVE_UP:
			// With only two rows, up and down both just toggle the selection.
			case 6:
				if (aimY == 0) {
					aimY = 1;
				} else {
					aimY = 0;
				}

				repaintRegion(0, 0, WIDTH, HEIGHT);
				return;
			case INPUT_FIRE_SHOT:
			case '1':
			case '2':
				if (key != INPUT_FIRE_SHOT) {
					aimY = key - 49;
				}

				nextRound();
				if (aimY == 0) {
					// Choosing New over an existing game asks first, and the prompt opens with "2.
					// No" selected.
					state = -3;
					aimY = 1;
					repaintRegion(0, 0, WIDTH, HEIGHT);
					break;
				} else {
					startNewGame();
				}
				return;
			default:
		}
	}

	private void drawOverwritePrompt(Graphics graphics) {
		if (guardCode5 != SplashCanvas.guardValues[5]) {
			return;
		}
		final String[] lines = new String[]{"Overwrite", "your currently", "saved game?", "1. Yes", "2. No"};
		int maxWidth = 0;

		for(int index = 0; index < 5; ++index) {
			if (maxWidth < font.stringWidth(lines[index])) {
				maxWidth = font.stringWidth(lines[index]);
			}
		}

		// The options start at the x that centres "2. No" and sit below the three question lines,
		// the first at titleY + 3 * lineHeight + 5.
		int left = (WIDTH - font.stringWidth(lines[4])) / 2;
		drawBackground(graphics);
		graphics.setColor(255, 255, 255);
		graphics.drawString(lines[0], WIDTH / 2, titleY, 17);
		graphics.drawString(lines[1], WIDTH / 2, titleY + lineHeight, 17);
		graphics.drawString(lines[2], WIDTH / 2, titleY + 2 * lineHeight, 17);

		for(int index = 3; index < 5; ++index) {
			if (aimY + 3 == index) {
				graphics.setColor(255, 214, 0);
			} else {
				graphics.setColor(255, 255, 255);
			}

			graphics.drawString(lines[index], left, titleY + 2 * lineHeight + 5 + lineHeight * (index - 2), 20);
		}

	}

	private void handleOverwriteKey(int key) {
		if (guardCode7 != SplashCanvas.guardValues[7]) {
			return;
		}
		switch (key) {
			case KEY_POINT_7:
				state = STATE_SINGLE_PLAY;
				aimY = 0;
				repaintRegion(0, 0, WIDTH, HEIGHT);
				break;
			case INPUT_MOVE_UP:
			case 6:
				if (aimY == 0) {
					aimY = 1;
				} else {
					aimY = 0;
				}

				repaintRegion(0, 0, WIDTH, HEIGHT);
				return;
			case INPUT_FIRE_SHOT:
			case '1':
			case '2':
				if (key != INPUT_FIRE_SHOT) {
					aimY = key - 49;
				}

				nextRound();
				// Yes opens the slot choice with the first slot selected. No goes back to the
				// New/Continue menu.
				if (aimY == 0) {
					state = STATE_SAVE_SLOTS;
					blastRadius2 = 0;
					repaintRegion(0, 0, WIDTH, HEIGHT);
					break;
				} else {
					state = STATE_SINGLE_PLAY;
					aimY = 0;
					repaintRegion(0, 0, WIDTH, HEIGHT);
				}
				return;
			default:
		}
	}

}
