/*
 * Runs a six-row options menu drawn on a TitleScreen canvas. The rows are music on/off, volume,
 * help, credits, app info and return. The constructor takes the music player's VolumeControl if a
 * player exists, waits for keys to be released and loads the sprites. run polls key states once
 * per frame: it moves the selection, changes the volume, or on fire or -6 activates a row, and
 * some rows open viewers with their own blocking loops. The volume and the sound flags are static,
 * so they outlive each OptionsScreen instance.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class OptionsScreen {
	// Persistent settings (static, preserved across screen re-entries)
	private static int volume = 80;
	/**
	 * Read by toggleSound to decide whether to restart or pause the music; row 0 flips it.
	 */
	public static boolean soundOn = true;
	public static boolean soundEffectsOn = true;

	// Navigation state
	private int cursorY;
	private Sprite cursorSprite;
	private Sprite arrowSprite;
	/**
	 * The down key wraps with modulo on this count, while the up key wraps to the literal 5.
	 */
	private int itemCount = 6;
	private int selected = 0;

	// Arrow positions
	private int upArrowX = 163;
	private int upArrowY = 35;
	private int downArrowX = 163;
	private int downArrowY = 193;

	private boolean running = true;

	// Volume adjustment accumulators
	private int volumeDownStep = 0;
	private int volumeUpStep = 0;

	// Menu labels
	private String labelMusic = UiStrings.getMusicText();
	private String labelVolume = UiStrings.getVolumeText();
	private String labelVersion = UiStrings.getVersionInfoText();
	private String labelCredits = UiStrings.getAuthorsText();
	private String labelHelp = UiStrings.getHelpTitleText();
	private String labelExit = UiStrings.getReturnMenuText();

	private LayerManager layers = new LayerManager();
	private TitleScreen screen;
	private Graphics graphics;
	private Sprite titleCursor;
	private VolumeControl volumeControl;

	/**
	 * Without MapData.musicPlayer, volumeControl stays null and volume changes in run are only
	 * clamped in the static field.
	 */
	OptionsScreen(Sprite titleCursorSprite, TitleScreen screen, Graphics graphics) {
		this.screen = screen;
		this.graphics = graphics;
		titleCursor = titleCursorSprite;
		if (MapData.musicPlayer != null) {
			volumeControl = (VolumeControl) MapData.musicPlayer.getControl("VolumeControl");
		}
		TitleScreen.waitKeysReleased(this.screen);
		initSprites();
	}

	public static int getVolume() {
		return volume;
	}

	/**
	 * With a player, the level goes through its VolumeControl and the value actually set is read
	 * back, since MMAPI clamps it to 0..100. Without a player it is clamped here, so 130 becomes
	 * 100 and -5 becomes 0.
	 */
	public static void setVolume(Player player, int level) {
		volume = level;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			control.setLevel(volume);
			volume = control.getLevel();
		} else {
			if (level > 100) {
				volume = 100;
			}
			if (level < 0) {
				volume = 0;
			}
		}
	}

	// Generic scrollable name list viewer
	private void showScrollingList(String[] items) {
		// Busy-waits until no key is held, so the fire press that opened the list is not read at
		// once as the closing key.
		while (screen.getKeyStates() != 0) {
		}
		int lineH = TitleScreen.lineHeight;
		int totalItems = items.length;
		// Rows that fit in 165 pixels, capped at the item count: a line height of 18 gives 9 rows,
		// and with only 5 items the list shows 5.
		int visibleLines = Math.min(165 / lineH, totalItems);
		int scrollOffset = 0;
		boolean active = true;
		while (active) {
			int keys = screen.getKeyStates();
			graphics.setColor(TitleScreen.backColor);
			graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
			// The whole key bitmask is compared, so two keys held together match no case and do
			// nothing for that frame.
			switch (keys) {
				case GameCanvas.UP_PRESSED:
					scrollOffset--;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
					break;
				case GameCanvas.DOWN_PRESSED:
					scrollOffset++;
					// Scrolling down stops once the last item is visible: 12 items with 9 rows
					// allow offsets 0 to 3.
					if (scrollOffset + visibleLines > totalItems) {
						scrollOffset--;
					}
					break;
				case GameCanvas.KEY_STAR:
				case GameCanvas.FIRE_PRESSED:
				case -7:
					active = false;
					break;
			}
			graphics.setColor(TitleScreen.textColor);
			int idx = scrollOffset;
			for (int row = 0; row < visibleLines; row++) {
				graphics.drawString(items[idx], TitleScreen.offsetX + 88,
						row * lineH + (TitleScreen.offsetY + 35), Graphics.TOP | Graphics.HCENTER);
				idx++;
			}
			// The down arrow (frame 1) shows while items remain below, and the up arrow (frame 0)
			// shows once the list has scrolled.
			if (scrollOffset + visibleLines < totalItems) {
				arrowSprite.setPosition(TitleScreen.offsetX + downArrowX,
						TitleScreen.offsetY + downArrowY);
				arrowSprite.setFrame(1);
				arrowSprite.paint(graphics);
			}
			if (scrollOffset > 0) {
				arrowSprite.setPosition(TitleScreen.offsetX + upArrowX,
						TitleScreen.offsetY + upArrowY);
				arrowSprite.setFrame(0);
				arrowSprite.paint(graphics);
			}
			TitleScreen.clearLowerArea(graphics);
			screen.flushGraphics();
			try {
				// The 200 ms frame also sets the repeat rate, so holding down scrolls about five
				// rows a second.
				Thread.sleep(200L);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Acts on the current flag, so callers flip soundOn first: on restarts MapData.musicFile from
	 * "/sound/", off pauses the music.
	 */
	public static void toggleSound() {
		if (soundOn) {
			MapData.playSound("/sound/", MapData.musicFile, -1);
		} else {
			MapData.pauseMusic();
		}
	}

	/**
	 * Shows a page that does not scroll, with rows 18 pixels apart; any of up, down, star, fire or
	 * -7 closes it.
	 */
	private void showAppInfo(String[] items) {
		while (screen.getKeyStates() != 0) {
		}
		boolean active = true;
		while (active) {
			int keys = screen.getKeyStates();
			graphics.setColor(TitleScreen.backColor);
			graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
			switch (keys) {
				case GameCanvas.UP_PRESSED:
				case GameCanvas.KEY_STAR:
				case GameCanvas.DOWN_PRESSED:
				case GameCanvas.FIRE_PRESSED:
				case -7:
					active = false;
					break;
			}
			graphics.setColor(TitleScreen.textColor);
			for (int i = 0; i < UiStrings.getAppInfoLines().length; i++) {
				graphics.drawString(items[i], TitleScreen.offsetX + 88,
						i * 18 + (TitleScreen.offsetY + 35), Graphics.TOP | Graphics.HCENTER);
			}
			TitleScreen.clearLowerArea(graphics);
			screen.flushGraphics();
			try {
				Thread.sleep(200L);
			} catch (Exception ignored) {
			}
		}
	}

	private void initSprites() {
		try {
			Image cursorImg = Image.createImage("/images/system/title_systemcursor.png");
			cursorSprite = new Sprite(cursorImg);
			Image arrowImg = Image.createImage("/images/system/arrow.png");
			// The arrow image is cut into 11×7 frames, and the scrolling views use frame 0 for up
			// and frame 1 for down.
			arrowSprite = new Sprite(arrowImg, 11, 7);
			layers.setViewWindow(0, 0, 176, 200);
			// LayerManager paints index 0 topmost, so the title cursor covers cursorSprite.
			layers.append(titleCursor);
			layers.append(cursorSprite);
			// cursorY is still 0 here; run sets the real row position before painting the first
			// frame.
			cursorSprite.setPosition(0, cursorY);
			titleCursor.setPosition(20, cursorY + 2);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	// Main options loop
	public final void run() {
		while (running) {
			int keys = screen.getKeyStates();
			// Exact equality means only one key alone is acted on; other bit combinations fall to
			// the branch that only checks for exit keys.
			if (keys == GameCanvas.UP_PRESSED) {
				selected--;
				if (selected < 0) {
					selected = 5;
				}
			} else if (keys == GameCanvas.DOWN_PRESSED) {
				selected = (selected + 1) % itemCount;
			} else if (keys == GameCanvas.LEFT_PRESSED) {
				if (selected == 1) {
					volumeUpStep = 0;
					// Holding left accelerates: with no control, 80 becomes 79, 77, 74 over three
					// frames. Only a right press resets volumeDownStep, so the step keeps growing
					// across separate left presses.
					volumeDownStep++;
					// The value may go below 0 before the clamp. With a control, getLevel returns
					// the clamped level, so the check below matters only when there is no player.
					volume -= volumeDownStep;
					if (volumeControl != null) {
						volumeControl.setLevel(volume);
						volume = volumeControl.getLevel();
					}
					if (volume < 0) {
						volume = 0;
					}
				}
			} else if (keys == GameCanvas.RIGHT_PRESSED) {
				if (selected == 1) {
					// Mirror of the left branch: volumeUpStep grows each frame and a left press
					// resets it.
					volumeDownStep = 0;
					volumeUpStep++;
					volume += volumeUpStep;
					if (volumeControl != null) {
						volumeControl.setLevel(volume);
						volume = volumeControl.getLevel();
					}
					if (volume > 100) {
						volume = 100;
					}
				}
			} else if (keys != GameCanvas.FIRE_PRESSED && keys != -6) {
				// Reached for every other key value, including 0. Only -7 and KEY_STAR leave;
				// FIRE_PRESSED and -6 go to the else branch and activate the selected row.
				if (keys == -7 || keys == GameCanvas.KEY_STAR) {
					running = false;
				}
			} else {
				// Rows 0, 2, 3, 4 and 5 act here. Row 1, the volume, reacts only to left and
				// right.
				switch (selected) {
					case 0:
						soundOn = !soundOn;
						toggleSound();
						break;
					case 2: {
						// Help: show key help lines
						String[] helpLines = UiStrings.getKeyHelpLines();
						UiStrings.getColorTable();
						// Waits for the activating press to end before the help viewer reads keys,
						// for the same reason as in showScrollingList.
						while (screen.getKeyStates() != 0) {
						}
						int helpOffset = 0;
						int lh = TitleScreen.lineHeight;
						int helpCount = helpLines.length;
						// Same row fit and scroll limits as showScrollingList.
						int helpVisible = Math.min(165 / lh, helpCount);
						boolean viewing = true;
						while (viewing) {
							int k = screen.getKeyStates();
							graphics.setColor(TitleScreen.backColor);
							graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
							switch (k) {
								case GameCanvas.UP_PRESSED:
									helpOffset--;
									if (helpOffset < 0) {
										helpOffset = 0;
									}
									break;
								case GameCanvas.DOWN_PRESSED:
									helpOffset++;
									if (helpOffset + helpVisible > helpCount) {
										helpOffset--;
									}
									break;
								case GameCanvas.KEY_STAR:
								case GameCanvas.FIRE_PRESSED:
								case -7:
									viewing = false;
									break;
							}
							int idx = helpOffset;
							for (int row = 0; row < helpVisible; row++) {
								graphics.setColor(TitleScreen.textColor);
								graphics.drawString(helpLines[idx],
										TitleScreen.offsetX + 88,
										row * lh + (TitleScreen.offsetY + 35), Graphics.TOP | Graphics.HCENTER);
								idx++;
							}
							if (helpOffset + helpVisible < helpCount) {
								arrowSprite.setPosition(TitleScreen.offsetX + downArrowX,
										TitleScreen.offsetY + downArrowY);
								arrowSprite.setFrame(1);
								arrowSprite.paint(graphics);
							}
							if (helpOffset > 0) {
								arrowSprite.setPosition(TitleScreen.offsetX + upArrowX,
										TitleScreen.offsetY + upArrowY);
								arrowSprite.setFrame(0);
								arrowSprite.paint(graphics);
							}
							screen.flushGraphics();
							// The help viewer redraws every 100 ms, twice as often as the other
							// two viewers.
							TitleScreen.sleep(100);
						}
						break;
					}
					case 3:
						showScrollingList(UiStrings.getCreditsNames());
						break;
					case 4:
						showAppInfo(UiStrings.getAppInfoLines());
						break;
					case 5:
						running = false;
						break;
				}
				// Waits for release after any activation; otherwise a held fire key would act
				// again on the next 100 ms frame, for example flipping music straight back.
				while (screen.getKeyStates() != 0) {
				}
			}
			// Update cursor Y based on selection
			switch (selected) {
				case 0:
					cursorY = 69;
					break;
				case 1:
					cursorY = 87;
					break;
				case 2:
					cursorY = 105;
					break;
				case 3:
					cursorY = 123;
					break;
				case 4:
					cursorY = 141;
					break;
				case 5:
					cursorY = 159;
					break;
			}
			// Paint
			graphics.setColor(TitleScreen.backColor);
			graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
			cursorSprite.setPosition(0, cursorY);
			titleCursor.setPosition(20, cursorY + 2);
			// Layers are painted at the TitleScreen offset, so sprite positions set above are
			// relative to that offset.
			layers.paint(graphics, TitleScreen.offsetX, TitleScreen.offsetY);
			graphics.setColor(TitleScreen.textColor);
			// Music
			graphics.drawString(labelMusic, TitleScreen.offsetX + 41,
					TitleScreen.offsetY + 69, 0);
			if (soundOn) {
				graphics.drawString("ON", TitleScreen.offsetX + 115,
						TitleScreen.offsetY + 69, 0);
			} else {
				graphics.drawString("OFF", TitleScreen.offsetX + 115,
						TitleScreen.offsetY + 69, 0);
			}
			// Volume bar
			graphics.drawString(labelVolume, TitleScreen.offsetX + 41,
					TitleScreen.offsetY + 87, 0);
			// Volume bar: an outline, a background fill, then a fill whose width is volume × 50 /
			// 100, so 80 gives 40 of 50 pixels.
			graphics.setColor(4733454);
			graphics.drawRect(TitleScreen.offsetX + 115, TitleScreen.offsetY + 92, 50, 7);
			graphics.setColor(5639951);
			graphics.fillRect(TitleScreen.offsetX + 115, TitleScreen.offsetY + 92, 50, 7);
			graphics.setColor(15256174);
			graphics.fillRect(TitleScreen.offsetX + 115, TitleScreen.offsetY + 92, volume * 50 / 100, 7);
			graphics.setColor(TitleScreen.textColor);
			graphics.drawString(labelHelp, TitleScreen.offsetX + 41,
					TitleScreen.offsetY + 105, 0);
			graphics.drawString(labelCredits, TitleScreen.offsetX + 41,
					TitleScreen.offsetY + 123, 0);
			graphics.drawString(labelVersion, TitleScreen.offsetX + 41,
					TitleScreen.offsetY + 141, 0);
			graphics.drawString(labelExit, TitleScreen.offsetX + 41,
					TitleScreen.offsetY + 159, 0);
			TitleScreen.clearLowerArea(graphics);
			screen.flushGraphics();
			TitleScreen.sleep(100);
		}
	}
}
