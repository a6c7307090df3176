package PSOL;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
	static Player musicPlayer = null;
	public static boolean paused = false;
	public static int menuSelection = 0;
	public static int menuScroll = 0;
	public static boolean running = true;
	public static int animationSpeed = 2;
	public static int savedLevel;
	public static boolean dirty;
	public static boolean[] keyHeld = new boolean[4];
	public static int[] cardIndexes;
	/**
	 * Number of key codes currently queued in cardIndexes, from 0 to 2.
	 */
	public static int delay = 0;
	public static int level;
	public static int frameCounter;
	public static Sprite currentScreen;
	public static boolean autoPlay;
	public static boolean cardDrawn;
	public static boolean extraFlag;
	public static Sprite bigFont;
	public static Sprite fontTiny;
	public static Sprite cursorSprite;
	public static Sprite arrowSprite;
	public static Sprite backgroundSprite;
	public static Sprite aboutScreen;
	public static GameState cursor;
	public static String[] strings;
	public static Image backBuffer;
	public static Graphics screenGraphics;
	public static Graphics screenGraphics2;
	public static int[] comboSizes;
	public static int[] multipliers;
	public static int levelIndex;
	public static int[][] levelRanges;
	public static int[][] menuRanges;
	public static final boolean[] repeatableKeys;
	public static int state;
	public static int subState;
	public static int cursorIndex2;
	public static int goalCount;
	public static int animStep2;
	public static int iconMode;
	public static int statusDirty;
	public static int dragMode;
	public static int dragCount;
	public static int bossTimer;
	public static int pendingValue;
	public static int storedValue;
	public static int cachedValue;
	public static int columnX;
	public static int dropY;
	public static int score;
	public static int actionFlag;
	public static int dirtyBits;
	public static int featureFlags;
	public static int activeOption;
	public static int itemIndex;
	public static int demoFlag;
	public static int queuedKey;
	static int animationFrame;
	public static long elapsedMillis;
	public static long elapsedSeconds;
	
	public final void refreshDisplay() {
		// started makes this a one-shot setup. After the first pass with running set, later calls
		// return before repainting.
		if (AppMain.started) {
			return;
		}
		if (running) {
			AppMain.started = true;
			Display.getDisplay(AppMain.instance).setCurrent(this);
			initGame(AppMain.instance);
		}
		repaint();
	}
	
	protected final void showNotify() {
		clearKeys();
		// hideNotify leaves running true, so this call only resets elapsedMillis and the time
		// spent hidden is never taken off the countdown. Setting running to false afterwards makes
		// later calls count down again.
		updateTimer();
		running = false;
		dirtyBits = 1;
	}
	
	protected final void hideNotify() {
		// The track number is kept in queuedKey before stopping, so the same track can be resumed
		// later.
		if (isTrackPlaying()) {
			queuedKey = currentTrack;
			stopTrack();
		}
		// The current state and animStep2 are saved, and the pause menu is opened, only outside
		// the listed states and cursor positions. In the listed ones the game is not paused.
		if (demoFlag == 0
				&& (state != 29 && state != 11 && state != 12
						&& state != 30 && state != 3 && state != 25
						&& state != 43 && state != 44 && state != 46
						&& state != 28 && state != 14 && state != 15
						&& state != 16 && state != 17 && state != 18
						&& state != 19 && state != 20) && cursorIndex2 != 24
				&& cursorIndex2 != 30 && state != 35 && state != 36
				&& state != 37 && state != 38 && state != 39 && state != 40
				&& state != 26 && state != 55 && state != 42) {
			animationSpeed = state;
			savedLevel = animStep2;
			paused = true;
			if (autoPlay) {
				activeOption = 5;
				cursorIndex2 = 31;
			} else {
				activeOption = 2;
				cursorIndex2 = menuRanges[2][0];
			}
		}
		dirty = true;
		dirtyBits = 1;
		clearKeys();
		running = true;
	}
	
	/**
	 * Repeats are ignored, so only distinct presses reach the queue.
	 */
	public final void keyRepeated(int keyCode) {
	}
	
	public final void keyPressed(int keyCode) {
		enqueueKey(keyCode);
		animationFrame = 0;
	}
	
	public GameScreen() {
		// Passing false keeps key events flowing to keyPressed instead of suppressing them.
		super(false);
		setFullScreenMode(true);
		// The two-slot key queue has to exist before the thread starts and before keyPressed can
		// enqueue into it.
		cardIndexes = new int[2];
		new Thread(this).start();
		Display.getDisplay(AppMain.instance);
	}
	
	// Takes the oldest queued key code, or -9999 when the queue is empty.
	private static synchronized int pollKey() {
		if (delay > 0) {
			int i = cardIndexes[0];
			// Only states marked in repeatableKeys keep the second queued key for the next poll.
			// Any other state drops the whole queue after returning the first key.
			if (repeatableKeys[state]) {
				for (int index = 1; index < delay; index++) {
					cardIndexes[index - 1] = cardIndexes[index];
				}
				if (delay > 0) {
					delay--;
				}
			} else {
				delay = 0;
			}
			return i;
		}
		return -9999;
	}
	
	// Little-endian 16-bit value at the given offset.
	private static int readShortAt(byte[] bytes, int index) {
		return (bytes[index] & 0xff) | ((bytes[index + 1] & 0xff) << 8);
	}
	
	/**
	 * Same as readShortAt at offset 0.
	 */
	private static int readShort(byte[] bytes) {
		return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8);
	}
	
	// Only digits, '*', '#', the soft keys and the navigation keys are accepted.
	private static boolean isIgnoredKey(int keyCode) {
		boolean ignored = true;
		if (keyCode >= 48 && keyCode <= 57) {
			ignored = false;
		} else if (keyCode == 35 || keyCode == 42 || keyCode == -6
				|| keyCode == -7 || keyCode == -5 || keyCode == 23
				|| keyCode == -1 || keyCode == -2 || keyCode == -3
				|| keyCode == -4) {
			ignored = false;
		}
		return ignored;
	}
	
	private static synchronized void enqueueKey(int keyCode) {
		if (isIgnoredKey(keyCode))
			return;
		// The queue holds at most two codes because cardIndexes has two slots. Presses beyond that
		// are dropped until a poll frees a slot.
		if (delay < 2) {
			cardIndexes[delay] = keyCode;
			delay++;
		}
	}
	
	private static synchronized boolean hasKey() {
		if (delay > 0)
			return true;
		return false;
	}
	
	private static synchronized void clearKeys() {
		delay = 0;
	}
	
	private static void drawScreen() {
		screenGraphics.setColor(0, 0, 0);
		screenGraphics.fillRect(0, 0, 240, 320);
		// Option 1 shows only the black fill.
		if (activeOption == 1) {
			screenGraphics.setClip(0, 0, 240, 320);
			return;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		if (demoFlag == 1) {
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			drawPanelMode(30, 120, 180, 112, true);
		} else {
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			if (activeOption == 0 || activeOption == 4 || activeOption == 3
					|| activeOption == 6 || activeOption == 2
					|| activeOption == 5) {
				if (activeOption == 5) {
					drawPanelMode(30, 120, 180, 64, true);
				} else {
					drawPanelMode(30, 120, 180, 112, true);
				}
			} else {
				backgroundSprite.drawFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
			}
		}
		screenGraphics.setColor(-1);
		int i;
		if (activeOption == 18) {
			drawPanel(35, 100, 170, 174);
			drawArrow(4, false);
			drawArrow(-1, true);
		} else if (activeOption == 8) {
			i = 0;
			
			drawPanel(5, 70, 230, 200);
			bigFont.drawWrapped(screenGraphics,
					strings[98 + itemIndex], 120,
					170, 3);
			if (itemIndex != 0) {
				arrowSprite.drawFrame(screenGraphics, 0, 7, 240, 0, 0, 0);
			}
			if (itemIndex != 1) {
				arrowSprite.drawFrame(screenGraphics, 1, 233, 240, 0, 0, 0);
			}
			drawArrow(4, false);
			drawArrow(-1, true);
		} else if (activeOption == 10) {
			screenGraphics.setClip(0, 0, 240, 320);
			if (currentScreen == null) {
				currentScreen = new Sprite();
				currentScreen.load("/keys.bsprite", true);
			}
			screenGraphics.setColor(527397);
			screenGraphics.fillRect(0, 0, 240, 320);
			currentScreen.drawFrame(screenGraphics, 0, 100, 100, 0, 0, 0);
			currentScreen.drawFrame(screenGraphics, 1, 100, 100, 0, 0, 0);
			// Dropping the sprite after drawing means keys.bsprite is reloaded on every redraw of
			// this screen.
			currentScreen = null;
			screenGraphics.setColor(0);
			drawArrow(4, false);
			drawArrow(-1, true);
		} else if (activeOption == 16) {
			drawPanel(5, 70, 230, 200);
			bigFont.drawWrapped(screenGraphics, (strings[112]).toUpperCase(), 120, 170, 3);
			drawArrow(4, false);
			drawArrow(-1, true);
		} else if (activeOption == 15 || activeOption == 17) {
			i = 0;
			drawPanel(5, 70, 230, 200);
			int j = 107;
			i = 0;
			switch (activeOption) {
			case 15:
				j = 107;
				break;
			case 17:
				j = 113;
				break;
			default:
			}
			bigFont.drawWrapped(screenGraphics, (strings[itemIndex + j]).toUpperCase(),
					120, 170, 3);
			if (itemIndex != 0) {
				arrowSprite.drawFrame(screenGraphics, 0, 7, 240, 0, 0, 0);
			}
			if (itemIndex != (comboSizes[activeOption - 11])
					- 1) {
				arrowSprite.drawFrame(screenGraphics, 1, 233, 240, 0, 0, 0);
			}
			drawArrow(4, false);
			drawArrow(-1, true);
		} else if (activeOption >= 11 && activeOption <= 14) {
			i = 0;
			drawPanel(5, 70, 230, 200);
			int j = 61;
			switch (activeOption) {
			case 11:
				j = 61;
				break;
			case 12:
				j = 67;
				break;
			case 13:
				j = 71;
				break;
			case 14:
				j = 76;
				break;
			default:
			}
			bigFont.drawWrapped(screenGraphics, (strings[itemIndex + j]).toUpperCase(),
					117, 170, 3);
			if (itemIndex != 0) {
				arrowSprite.drawFrame(screenGraphics, 0, 7, 240, 0, 0, 0);
			}
			if (itemIndex != (comboSizes[activeOption - 11])
					- 1) {
				arrowSprite.drawFrame(screenGraphics, 1, 233, 240, 0, 0, 0);
			}
			drawArrow(4, false);
			drawArrow(-1, true);
		} else if (activeOption == 0) {
			menuScroll = cursorIndex2
					- menuRanges[activeOption][0];
			if (menuScroll < 2) {
				menuSelection = 0;
			} else if (menuScroll < menuRanges[activeOption][1]
					- menuRanges[activeOption][0] - 2) {
				menuSelection = menuScroll - 2;
			} else {
				menuSelection = menuRanges[activeOption][1]
						- menuRanges[activeOption][0] - 5 + 1;
			}
			String in = (expandAccents(strings[148])).toUpperCase()
					+ " " + busyLevel;
			screenGraphics.setClip(0, 0, 240, 320);
			bigFont.palette = 2;
			bigFont.drawString(screenGraphics, in, 120, 95, 17);
			for (int index = menuSelection; index < menuSelection + 5; index++) {
				if (index == menuScroll) {
					bigFont.palette = 1;
					drawItemHighlight(screenGraphics, 120, 120 + 16, 16,
							index - menuSelection);
				} else {
					bigFont.palette = 0;
				}
				// Row 0 always uses palette 3, even when it is the selected row.
				if (index == 0) {
					bigFont.palette = 3;
				}
				bigFont.drawString(screenGraphics,
						(strings[levelRanges[activeOption][index]]).toUpperCase(),
						120, 120 + (index - menuSelection) * 16
								+ 16 + 8, 3);
			}
			screenGraphics.setColor(0);
			drawArrow(6, true);
			drawArrow(-1, false);
		} else {
			i = 0;
			int j = 0;
			int inclinaison = 120 + 16;
			if (activeOption == 4) {
				inclinaison += 10;
			}
			if (activeOption == 3) {
				if (demoFlag == 0) {
					backgroundSprite.drawFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
				}
				int yx = activeOption;
				menuSelection = 0;
				int currentIndex = cursorIndex2
						- menuRanges[activeOption][0];
				// With demoFlag 0 the rows come from menu 7 and the cursor row is capped at 4.
				if (demoFlag == 0) {
					yx = 7;
					if (currentIndex > 3) {
						currentIndex = 4;
					}
				}
				if (currentIndex > 1
						&& currentIndex < menuRanges[yx][1]
								- menuRanges[yx][0] - 2) {
					menuSelection = currentIndex - 2;
				} else if (currentIndex < 2) {
					menuSelection = 0;
				} else {
					menuSelection = menuRanges[yx][1]
							- menuRanges[yx][0] - 5 + 1;
				}
				for (int index = menuSelection; index < menuSelection + 5; index++) {
					if (index == currentIndex) {
						bigFont.palette = 1;
						drawItemHighlight(screenGraphics, 120, inclinaison, 16,
								index - menuSelection);
					} else {
						bigFont.palette = 0;
					}
					switch (index) {
					case 0:
						bigFont.drawString(screenGraphics, (strings[levelRanges[yx][0]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 16) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								inclinaison + (index - menuSelection) * 16 + 8,
								3);
						break;
					case 1:
						bigFont.drawString(screenGraphics, (strings[levelRanges[yx][1]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 2) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								inclinaison + (index - menuSelection) * 16 + 8,
								3);
						break;
					case 2:
						bigFont.drawString(screenGraphics, (strings[levelRanges[yx][2]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 1) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								inclinaison + (index - menuSelection) * 16 + 8,
								3);
						break;
					case 3:
						bigFont.drawString(screenGraphics, (strings[levelRanges[yx][3]])
								.toUpperCase()
								+ " "
								+ (((featureFlags & 64) != 0 ? (strings[35])
										.toUpperCase()
										: (strings[36])
												.toUpperCase())), 120,
								inclinaison + (index - menuSelection) * 16 + 8,
								3);
						break;
					case 4:
					case 5:
					case 6:
						bigFont.drawString(screenGraphics,
								(strings[levelRanges[yx][index]]).toUpperCase(),
								120, inclinaison + (index - menuSelection) * 16
										+ 8, 3);
						break;
					default:
						break;
					}
					// A lock is drawn on every row except two item ids: 38 and 42 in menu 7, and
					// 16 and 21 in any other menu.
					if (((yx != 7 || (index != (38
							- menuRanges[yx][0]) && index != (42
							- menuRanges[yx][0])))
							&& (yx == 7 || (index != (16
									- menuRanges[yx][0]) && index != (21
									- menuRanges[yx][0]))))) {
						drawLockIcon(screenGraphics, 240 - 32,
								inclinaison + (index - menuSelection) * 16 + 8,
								10);
					}
				}
				drawArrow(4, false);
				drawArrow(6, true);
			} else {
				screenGraphics.setClip(0, 0, 240, 320);
				if (demoFlag == 0) {
					if ((activeOption == 2 || activeOption == 4
							|| activeOption == 5 || activeOption == 3 || activeOption == 6)) {
						backgroundSprite.drawFrame(screenGraphics, 0, 0, 320, 0, 0, 0);
						drawArrow(4, false);
						drawArrow(-1, true);
					}
				}
				// This gives a five-row window that keeps the cursor on the third row when it can.
				// For a menu spanning ids 10..20 with the cursor at 15, currentIndex is 5 and rows
				// 3..7 show. With the cursor at 19 the window sticks to the end: 10 - 5 + 1 = 6,
				// so rows 6..10 show.
				menuSelection = 0;
				int currentIndex;
				if ((currentIndex = cursorIndex2
						- menuRanges[activeOption][0]) > 1
						&& currentIndex < (menuRanges[activeOption][1]
								- menuRanges[activeOption][0]) - 2) {
					menuSelection = currentIndex - 2;
				} else if (currentIndex < 2) {
					menuSelection = 0;
				} else {
					menuSelection = menuRanges[activeOption][1]
							- menuRanges[activeOption][0] - 5 + 1;
				}
				// Menus shorter than five items give a negative start. For ids 0..2 with the
				// cursor on the last item, the start is 2 - 5 + 1 = -2, which clamps to 0.
				if (menuSelection < 0) {
					menuSelection = 0;
				}
				int mainItemCount = menuRanges[activeOption][1]
						- menuRanges[activeOption][0] + 1;
				// The option 5 panel is only 64 pixels high, so it lists two rows whatever its
				// range says.
				if (activeOption == 5) {
					mainItemCount = 2;
				}
				if (mainItemCount > 5) {
					mainItemCount = 5;
				}
				for (int index = menuSelection; index < menuSelection
						+ mainItemCount; index++) {
					if (index == currentIndex) {
						bigFont.palette = 1;
						drawItemHighlight(screenGraphics, 120, inclinaison, 16,
								index - menuSelection);
					} else {
						bigFont.palette = 0;
					}
					if (levelRanges[activeOption][index] == 147 ) {
						bigFont.palette = 3;
					}
					bigFont.drawString(screenGraphics,
							strings[levelRanges[activeOption][index]], 120,
							inclinaison + (index - menuSelection) * 16
									+ 8, 3);
				}
				screenGraphics.setColor(0);
				drawArrow(6, true);
				if (activeOption == 4) {
					drawArrow(4, false);
				}
			}
		}
		// A full redraw clears both dirty markers.
		dirtyBits = 0;
		actionFlag = 0;
	}
	
	/**
	 * The bar is 178 wide, centred on x, and always 16 high. Its row starts at y + index * height.
	 */
	private static void drawItemHighlight(Graphics graphics, int x, int y,
			int height, int index) {
		graphics.setColor(9, 9, 51);
		graphics.fillRect((x - 89), (y + (index * height)), 178, 16);
	}
	
	private static void drawStatusBar(int arg) {
		screenGraphics2.setClip(0, 296, 240, 21);
		drawBackground(screenGraphics2);
		// The score is divided by the level's multiplier times 10^level. For example, 4500 / (3 *
		// 100) = 15, shown in palette 3 below goalCount, 0 when equal and 2 above.
		int scoreBase = (score
				/ (multipliers[levelIndex] * (power(10, level))));
		if ((featureFlags & 8) != 0) {
			if (scoreBase < goalCount) {
				bigFont.palette = 3;
			} else if (scoreBase == goalCount) {
				bigFont.palette = 0;
			} else {
				bigFont.palette = 2;
			}
			bigFont.drawString(screenGraphics2, String.valueOf(scoreBase), 100, 306, 10);
		} else {
			bigFont.palette = 0;
		}
		// An argument of 1 draws the full score in palette 1.
		if (arg == 1) {
			bigFont.palette = arg;
		}
		bigFont.drawString(screenGraphics2, String.valueOf(score), 213, 306, 10);
		if ((featureFlags & 8) != 0) {
			bigFont.palette = 0;
			bigFont.drawString(screenGraphics2, "/" + (goalCount), 100, 306, 6);
		}
		statusDirty = 0;
	}
	
	private static void drawPlayerIcon() {
		int card;
		if ((card = peekCard()) < 0) {
			return;
		}
		boolean mirror = false;
		boolean scaled = false;
		int px = columnX + 10;
		int py = dropY + (24);
		if (dragCount != 0) {
			px += 5;
			py += 10;
		}
		// Icons at x 187 or less stay unmirrored. Further right they are mirrored, and the labels
		// shift 53 pixels left.
		if (px <= 176 + 11) {
			scaled = true;
		} else {
			mirror = true;
			if (dragCount != 0) {
				px -= 10;
			}
		}
		// Mode 15 draws only frame 18 and sets dragMode, with no labels.
		if (iconMode == 15) {
			aboutScreen.drawFrame(screenGraphics, 18, px, py,
					mirror == false ? 0 : 1, 0, 0);
			dragMode = 1;
			return;
		}
		int base;
		int colorBase;
		if (scaled) {
			aboutScreen.drawFrame(screenGraphics, 0, px, py,
					mirror == false ? 0 : 1, 0, 0);
		} else {
			aboutScreen.drawFrame(screenGraphics, 0, px, py,
					mirror == false ? 0 : 1, 0, 0);
			px -= 53;
		}
		// Bit 4 picks the palette and colour pair, bit 5 picks within the pair, and the low four
		// bits give the frame 3 + value. A result of 4 is moved to frame 17. For example, card 33
		// gives colorBase 3 and frame 17 with palette 1.
		if (((card & 16) >> 4) == 0) {
			if ((card & 32) == 0) {
				colorBase = 1;
			} else {
				colorBase = 3;
			}
			base = 5 + (card & 15);
			aboutScreen.palette = 1;
		} else {
			if ((card & 32) == 0) {
				colorBase = 4;
			} else {
				colorBase = 2;
			}
			base = 5 + (card & 15);
			aboutScreen.palette = 0;
		}
		base -= 2;
		if (base == 4) {
			base += 13;
		}
		aboutScreen.drawFrame(screenGraphics, base, px + 2,
				py + 18, 0, 0, 0);
		aboutScreen.drawFrame(screenGraphics, colorBase, px
				+ 28, py + 18, 0, 0, 0);
	}
	
	// Counts down the remaining time while a timed state is active.
	private static void updateTimer() {
		// elapsedSeconds is reduced by milliseconds. For example, with elapsedMillis 1000 and a
		// clock of 1250, a value of 5000 drops to 4750. State 3 never counts down even though it
		// lies in the 2..10 range.
		if (!running
				&& state != 3
				&& (state == 13 || state == 31 || state == 33 || state == 35
						|| (state >= 2 && state <= 10) || (state >= 22 && state <= 27))) {
			long millis = System.currentTimeMillis();
			elapsedSeconds -= millis - elapsedMillis;
			elapsedMillis = millis;
			if (elapsedSeconds < 0) {
				dirty = true;
				setScreenState(63);
			}
		} else {
			elapsedMillis = System.currentTimeMillis();
		}
	}

	static int currentTrack = -1;
	static int[] cellValues = new int[8];
	static boolean initialized = false;
	static long savedMediaTime = 0;
	static byte busyLevel;
	static Image loadingImage;
	
	private static void drawLockIcon(Graphics g, int x, int y, int anchor) {
		try {
			if (loadingImage == null) {
				loadingImage = Image.createImage("/lock.png");
			}
			// Bits 1, 8, 2 and 32 are the Graphics HCENTER, RIGHT, VCENTER and BOTTOM anchors.
			// They are turned into a top-left position by hand before drawing with anchor 0.
			if ((anchor & 1) != 0) {
				x -= loadingImage.getWidth() >> 1;
			}
			if ((anchor & 8) != 0) {
				x -= loadingImage.getWidth();
			}
			if ((anchor & 2) != 0) {
				y -= loadingImage.getHeight() >> 1;
			}
			if ((anchor & 32) != 0) {
				y -= loadingImage.getHeight();
			}
			if (loadingImage != null) {
				g.drawImage(loadingImage, x, y, 0);
			}
		} catch (Exception e) {
			// Clearing the image after a failure makes the next call try loading it again.
			loadingImage = null;
		}
	}
	
	/**
	 * Type 0 queries the current state, type 1 returns the last recorded one, and any other type
	 * gives 0.
	 */
	private static byte getSoundState(byte type) {
		if (type == 0) {
			return (byte) jukebox.SoundManager.queryState();
		} else if (type == 1) {
			return jukebox.SoundManager.lastState;
		} else {
			return 0;
		}
	}
	
	private static void releaseSound(byte type) {
		if (type == 0) {
			jukebox.SoundManager.release();
		}
	}
	
	private static String replaceAll(String source, String oldString,
			String newString) {
		// Each pass rescans from the start. newString must not contain oldString, and oldString
		// must not be empty, or the loop never ends.
		int i = source.indexOf(oldString);
		String ret = null;
		while (i != -1) {
			ret = new StringBuffer().append(source.substring(0, i)).append(
					newString).append(
					source.substring(i + oldString.length())).toString();
			source = ret;
			i = source.indexOf(oldString);
		}
		return source;
	}
	
	// Turns the slash markup of the text resources into accented characters.
	private static String expandAccents(String text) {
		String substituted = text;
		// The double-slash forms must be replaced before the single-slash "/a", or "//a" would
		// become "/" followed by the accented a.
		substituted = replaceAll(substituted, "//a", "ä");
		substituted = replaceAll(substituted, "/e", "é");
		substituted = replaceAll(substituted, "/!", "¡");
		substituted = replaceAll(substituted, "//u", "ú");
		substituted = replaceAll(substituted, "\\/u", "ü");
		substituted = replaceAll(substituted, "\\e", "è");
		substituted = replaceAll(substituted, "/a", "á");
		substituted = replaceAll(substituted, "\\/i", "ì");
		substituted = replaceAll(substituted, "//i", "í");
		return substituted;
	}
	
	// Integer power: base raised to exponent.
	private static int power(int base, int exponent) {
		// An exponent of 0 or less gives 1, and there is no overflow check. power(10, 3) is 1000,
		// while base 10 stays exact only up to exponent 9.
		int result = 1;
		for (int n = 0; n < exponent; n++) {
			result *= base;
		}
		return result;
	}

}
