/*
 * Runs a modal information menu drawn directly onto a GameCanvas. A two-button bar sits on top of
 * two panes: an inventory list that merges items and equipment, and a settings pane with sound,
 * volume, help text, credits, info, save and exit. The constructor loads images and builds the
 * entry list, and then a caller runs runLoop, which blocks until exitRequested is set. Each frame
 * reads the key states, updates viewMode and the cursor fields, repaints the background and the
 * active pane, and flushes. choosePriority runs its own blocking loop and reorders the list
 * through loadEntries.
 */
package unnamed;

import current.Equipment;
import current.Hero;
import current.Inventory;
import current.Item;
import current.RPGMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Cursor and animation state lives in plain fields that runLoop's input step and the draw methods
 * both use, so each frame paints whatever state the last input step left.
 */
public final class InfoMenu extends UiLayout {
	/**
	 * listIndex is an absolute entry index and pageIndex is the page that holds it. scrollChar,
	 * scrollPixel and scrolledIndex drive the marquee for the selected entry's name. scrollIndex
	 * and scrollMax page the help and credits text, subRowsPerPage lines at a time. adjustStep and
	 * adjustTotal hold the running volume step sizes.
	 */
	private int idleFrames = 0, viewWidth = 168, rowHeight = 18, rowsPerPage = 7, subRowsPerPage = 6, menuIndex, listIndex, listMax, pageIndex, pageCount, settingsIndex, charWidth, maxChars, scrollChar, scrollPixel, scrolledIndex, scrollIndex, scrollMax, adjustStep, adjustTotal, blinkTimer;
	/**
	 * 0 is the top button bar, 1 is the inventory list with focus, and 2 is the settings pane;
	 * runLoop picks both input handling and drawing from this value.
	 */
	private byte viewMode;
	/**
	 * upArrowPhase and downArrowPhase choose which of two positions, 2 px apart, each page arrow
	 * is drawn at, which makes the arrows bob.
	 */
	private boolean exitRequested, upArrowPhase, downArrowPhase, detailOpen, canUse, musicOn;
	private long currentTime, lastScrollTime;
	private GameCanvas canvas;
	private Graphics graphics;
	private int heroCount;
	private Hero[] heroes;
	private Sprite listPanel, portraits[], nameSprites[], bgSprite, titlePanel, detailSprite, selectSprite, enterSprite, cursorSprite, arrowSprite, itemIcon, subSprite;
	private Inventory inventory;
	/**
	 * entryObjects and entryCounts are parallel, so index i of each describes the same row. The
	 * count is stored as a String so drawRows can print it directly.
	 */
	private Vector entryObjects, entryCounts, priorityLabels;
	/**
	 * A solid block of highlightColor, viewWidth by rowHeight, that drawRGB stamps behind the
	 * selected row as a highlight bar.
	 */
	private int[] bgPixels;
	/**
	 * Only matters in viewMode 2: 0 is the settings list, 1 the key help text, 2 the credits and 3
	 * the app info lines.
	 */
	private byte subMode;

	public InfoMenu(GameCanvas canvas, Graphics g) {
		this.canvas = canvas;
		this.graphics = g;
		// All loading shares this one try, so a failure partway through prints the trace and
		// leaves every later sprite and list unset.
		try {
			final Vector heroRoster = RPGMIDlet.instance.heroRoster.heroes;
			this.heroCount = heroRoster.size();
			this.heroes = new Hero[this.heroCount];
			this.portraits = new Sprite[this.heroCount];
			this.nameSprites = new Sprite[this.heroCount];
			for (int i = 0; i < this.heroCount; i++) {
				this.heroes[i] = (Hero) heroRoster.elementAt(i);
				// Each array slot is still null here, so loadSprite always loads a new unframed
				// sprite from the hero's image name.
				this.portraits[i] = loadSprite(this.portraits[i], "", this.heroes[i].portraitName,0,0);
				this.nameSprites[i] = loadSprite(this.nameSprites[i], "", this.heroes[i].nameplateName,0,0);
			}
			this.inventory = RPGMIDlet.instance.inventory;
			try {
				this.infoBg = Image.createImage("/images/system/info_bg.png");
				this.bgSheet = Image.createImage("/images/system/info_bg2.png");
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
	
			// One int per pixel of a highlight row; every pixel gets the same colour, so the bar
			// is a flat fill.
			this.bgPixels = new int[viewWidth * rowHeight];
			for (int i = 0; i < this.bgPixels.length; i++) {
				this.bgPixels[i] = highlightColor;
			}
			this.bgSprite = loadSprite(this.bgSprite, "system/", "info_cmd_bg3.png",0,0);
			this.bgSprite.setPosition(titleX,titleY);
			// These two sprites are framed by button size, and drawCommandBar picks the frame for
			// the current menuIndex.
			this.selectSprite = loadSprite(this.selectSprite, "system/", "info_cmd_select3.png",buttonWidth,buttonHeight);
			this.enterSprite = loadSprite(this.enterSprite, "system/", "info_cmd_enter3.png",buttonWidth,buttonHeight);
			this.cursorSprite = loadSprite(this.cursorSprite, "system/", "info_cursor.png",0,0);
			this.arrowSprite = loadSprite(this.arrowSprite, "system/", "info_updown.png", 15, 12);
	
			this.itemIcon = loadSprite(this.itemIcon, "system/", "item_icon.png", 13, 13);
			
			this.subSprite = loadSprite(this.subSprite, "system/", "info_sub.png",0,0);

			this.entryObjects = new Vector();
			this.entryCounts = new Vector();

			this.optionLabels = UiStrings.getCreditsNames();
			this.hintLabels = UiStrings.getKeyHelpLines();
			this.titleLabels = UiStrings.getAppInfoLines();
			this.menuLabels = UiStrings.getMainMenuItems();

			// Both panels are cut from the second background sheet and placed at the same offset
			// they were cut from, relative to the screen offset, so they line up with the sheet's
			// layout.
			this.listPanel = new Sprite(Image.createImage(this.bgSheet, 2, 21, 172, 156, 0));
			this.listPanel.setPosition(TitleScreen.offsetX + 2, TitleScreen.offsetY + 21);

			this.titlePanel = new Sprite(Image.createImage(this.bgSheet, 2, 2, 172, 24, 0));
			this.titlePanel.setPosition(TitleScreen.offsetX + 2, TitleScreen.offsetY + 2);

			// loadEntries needs inventory and the two entry vectors, so it must come after them.
			// resetCursor(1) then also sets blinkTimer and closes the detail panel.
			loadEntries(0);
			resetCursor((byte) 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		this.exitRequested = false;
		this.musicOn = OptionsScreen.soundOn;
		// The width of one sample string is used as the width of every character when laying out
		// the name marquee, so the layout assumes a fixed-width font.
		charWidth = g.getFont().stringWidth(UiStrings.getOneText());
		g.getFont().getHeight();
		computeCharLayout();
	}

	/**
	 * Finds the largest maxChars with maxChars * charWidth <= 166. For example, with charWidth 12
	 * the loop stops at 14, since 168 > 166, and the decrement leaves 13, whose 156 px fits.
	 * maxChars caps how many name characters the marquee draws at once.
	 */
	private int computeCharLayout() {
		while (maxChars * charWidth <= 166)
			maxChars++;
		maxChars--;
		return this.charWidth << 2 <= 73 ? 2 : 1;
	}

	/**
	 * Loads a sprite only when spriteRef is null, and otherwise returns the existing one
	 * unchanged. Frame size is used only when both dimensions are at least 1; otherwise the whole
	 * image becomes one frame. A load failure prints the path and name and returns null.
	 */
	private static Sprite loadSprite(Sprite spriteRef, String path, String imgName, int wImage,int hImage) {

		if (spriteRef == null) {
			try {

				if(wImage>=1&&hImage>=1){
					spriteRef = new Sprite(Image.createImage("/images/"+ path +imgName), wImage,hImage);
				}else{
					spriteRef = new Sprite(Image.createImage("/images/"+ path +imgName));
				}
				return spriteRef;

			} catch (Exception e) {
				System.out.println("path = " + path + " err!!");
				System.err.println("image's name = " + imgName + " err!!");
				e.printStackTrace();
				spriteRef = null;
			}
		}
		return spriteRef;
	}

	/**
	 * Type 0 resets the button bar, type 1 returns the list to its first entry and closes the
	 * detail panel, and type 2 moves the settings cursor to its first row. Any other value does
	 * nothing.
	 */
	private void resetCursor(byte menuType) {
		switch (menuType) {
			case 0:
				menuIndex = 0;
				break;
			case 1:
				listIndex = 0;
				pageIndex = 0;
				blinkTimer = blinkFrames;
				detailOpen = false;
				break;
			case 2:
				settingsIndex = 0;
				break;
		}
	}

	/**
	 * Rebuilds both vectors from the inventory's id-and-count pairs. Mode 0 puts items first and
	 * mode 1 puts equipment first. When the result is not empty, the cursor goes back to entry 0
	 * of page 0. On an empty result the cursor fields keep their earlier values, and both drawing
	 * and FIRE check the size before using them.
	 */
	private void loadEntries(int sortMode) {
		entryObjects.removeAllElements();
		entryCounts.removeAllElements();
		int groupSize;
		Item itemRef;
		int[] groupInfo;
		switch (sortMode) {
			case 0:
				groupSize = inventory.itemEntries.size();
				for (int i = 0; i < groupSize; i++) {
					// Each entry is an int pair: element 0 is the id passed to getItem or
					// getEquipment, and element 1 is the held count.
					groupInfo = (int[]) inventory.itemEntries.elementAt(i);
					itemRef = RPGMIDlet.instance.inventory.getItem(groupInfo[0]);
					// Ids that the inventory cannot resolve are skipped, so the list may be
					// shorter than the raw entries.
					if (itemRef != null) {
						entryObjects.addElement(itemRef);
						entryCounts.addElement(Integer.toString(groupInfo[1]));
					}
				}
				groupSize = inventory.equipmentEntries.size();
				for (int i = 0; i < groupSize; i++) {
					groupInfo = (int[]) inventory.equipmentEntries.elementAt(i);
					Equipment equipRef = RPGMIDlet.instance.inventory.getEquipment(groupInfo[0]);
					if (equipRef != null) {
						entryObjects.addElement(equipRef);
						entryCounts.addElement(Integer.toString(groupInfo[1]));
					}
				}
				break;
			case 1:
				groupSize = inventory.equipmentEntries.size();
				for (int i = 0; i < groupSize; i++) {
					groupInfo = (int[]) inventory.equipmentEntries.elementAt(i);
					Equipment equipRef = RPGMIDlet.instance.inventory.getEquipment(groupInfo[0]);
					if (equipRef != null) {
						entryObjects.addElement(equipRef);
						entryCounts.addElement(Integer.toString(groupInfo[1]));
					}
				}
				groupSize = inventory.itemEntries.size();
				for (int i = 0; i < groupSize; i++) {
					groupInfo = (int[]) inventory.itemEntries.elementAt(i);
					itemRef = RPGMIDlet.instance.inventory.getItem(groupInfo[0]);
					if (itemRef != null) {
						entryObjects.addElement(itemRef);
						entryCounts.addElement(Integer.toString(groupInfo[1]));
					}
				}
				break;
		}
		if (entryObjects.size() > 0) {
			listIndex = 0;
			listMax = entryObjects.size() - 1;
			pageIndex = 0;
			// pageCount is the entry count divided by rowsPerPage, rounded up. For example, 15
			// entries at 7 per page give 15 / 7 = 2 plus 1 for the remainder, so 3 pages.
			pageCount = entryObjects.size() / rowsPerPage;
			if (entryObjects.size() % rowsPerPage > 0) {
				pageCount++;
			}
		}
	}

	/**
	 * Draws the String rows of one page, horizontally centred on drawX. Rows are spaced
	 * highlightWidth apart, and the row matching selectedIndex is drawn in menuColor.
	 */
	private void drawRows(Graphics g, Vector dataVec, int selectedIndex, int currentPage, int itemsPerPage,
	                      int totalPages, int drawX, int drawY, int highlightWidth, boolean isSelected, boolean centered) {
		if (dataVec.size() > 0) {
			// Only the last page can be short. With 15 rows, 7 per page and 3 pages, page 2 draws
			// 15 % 7 = 1 row; a remainder of 0 means the last page is full.
			int rowCount = (currentPage == totalPages - 1) ? (dataVec.size() % itemsPerPage != 0 ? dataVec.size() % itemsPerPage : itemsPerPage) : itemsPerPage;
			for (int j = 0; j < rowCount; j++) {
				int itemIdx = currentPage * itemsPerPage + j;
				if (itemIdx == selectedIndex) {
					g.setColor(TitleScreen.menuColor);
				} else {
					g.setColor(TitleScreen.titleColor);
				}
				g.drawString((String) dataVec.elementAt(itemIdx), drawX, j * highlightWidth + drawY, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * useY is true when the list has focus and false when it is only previewed under the top bar.
	 * It decides whether the highlight, cursor, bright colours and down arrow appear. Icons, names
	 * and counts are drawn in three passes over the same visible rows.
	 */
	private void drawListScreen(boolean useY) {
		this.listPanel.paint(this.graphics);
		drawCommandBar();
		if (this.entryObjects.size() > 0) {
			if (useY) {
				// The bar's y position comes from the row within the page, listIndex %
				// rowsPerPage, and margin is the row pitch.
				this.graphics.drawRGB(this.bgPixels, 0, viewWidth, infoItemListPositions[0], infoItemListPositions[1] + listIndex % rowsPerPage * this.margin, viewWidth, rowHeight, true);
			}
			int rowCount = (pageIndex == pageCount - 1) ? (this.entryObjects.size() % rowsPerPage != 0 ? this.entryObjects.size() % rowsPerPage : rowsPerPage) : rowsPerPage;
			for (int j = 0; j < rowCount; j++) {
				int itemIdx = pageIndex * rowsPerPage + j;
				byte iconFrame;
				// Item icons use their iconFrame and equipment uses its category as the frame. In
				// other cases frame 0 is used.
				if (viewMode == 1 || menuIndex == 0) {
					final Object entry = this.entryObjects.elementAt(itemIdx);
					if (entry instanceof Item) {
						iconFrame = ((Item) entry).iconFrame;
					} else if (entry instanceof Equipment) {
						iconFrame = ((Equipment) entry).category;
					} else {
						iconFrame = 0;
					}
				} else {
					iconFrame = 0;
				}
				this.itemIcon.setFrame(iconFrame);
				this.itemIcon.setPosition(infoItemListPositions[2] + 0, j * this.margin + infoItemListPositions[3]);
				this.itemIcon.paint(this.graphics);
			}
			for (int j = 0; j < rowCount; j++) {
				int itemIdx = pageIndex * rowsPerPage + j;
				final Object entry = this.entryObjects.elementAt(itemIdx);
				if (entry instanceof Item) {
					Item item = (Item) entry;
					if (itemIdx == listIndex) {
						// When the selection changes, the marquee restarts at the first character
						// with no lead-in, so the next step waits for the long start pause.
						if (scrolledIndex != listIndex) {
							scrolledIndex = listIndex;
							scrollChar = 0;
							scrollPixel = 0;
						}
						// long descriptions scroll one character at a time, pausing at the start
						int length = item.name.length();
						this.graphics.setColor(TitleScreen.hintColor);
						// Short names are drawn whole. Longer ones show up to maxChars characters
						// starting at scrollChar, shifted right by scrollPixel character cells as
						// the text slides back in.
						if (length <= maxChars) {
							this.graphics.drawString(item.name, nameBoxX, nameBoxY, Graphics.TOP | Graphics.LEFT);
						} else if (length - scrollChar >= maxChars) {
							this.graphics.drawSubstring(item.name, scrollChar, maxChars - scrollPixel, nameBoxX + scrollPixel * charWidth, nameBoxY, Graphics.TOP | Graphics.LEFT);
						} else if (scrollChar < length) {
							this.graphics.drawSubstring(item.name, scrollChar, length - scrollChar - scrollPixel, nameBoxX + scrollPixel * charWidth, nameBoxY, Graphics.TOP | Graphics.LEFT);
						}
						currentTime = System.currentTimeMillis();
						long elapsed = currentTime - lastScrollTime;
						// The first step from the start position waits more than 2000 ms (1700 +
						// 300), and every later step waits more than 300 ms. Each step first uses
						// up the leading offset, then advances one character.
						int delay = (scrollChar == 0 && scrollPixel == 0) ? 1700 : 0;
						delay += 300;
						if (elapsed > delay) {
							lastScrollTime = currentTime;
							scrollPixel--;
							if (scrollPixel < 0) {
								scrollPixel = 0;
								scrollChar++;
							}
							// Once scrollChar passes the end, nothing is drawn for three steps.
							// The text then restarts with maxChars - 1 blank cells, so it slides
							// in from the right one character per step. For example, with maxChars
							// 13 the first step shows 1 character at cell 12.
							if (scrollChar >= length + 3) {
								scrollChar = 0;
								scrollPixel = maxChars - 1;
							}
						}
						if (useY) {
							this.graphics.setColor(item.kind == 1 ? TitleScreen.selectColor : TitleScreen.menuColor);
						} else {
							this.graphics.setColor(TitleScreen.titleColor);
						}
					} else if (useY) {
						// Hidden items get messageColor, and kind 1 items get valueColor; the
						// selected row uses a brighter colour only while the list has focus.
						this.graphics.setColor(item.hidden ? TitleScreen.messageColor : item.kind == 1 ? TitleScreen.valueColor : TitleScreen.titleColor);
					} else {
						this.graphics.setColor(TitleScreen.titleColor);
					}
					this.graphics.drawString(item.displayName, infoItemListPositions[4], j * this.margin + infoItemListPositions[5], Graphics.TOP | Graphics.LEFT);
				} else if (entry instanceof Equipment) {
					Equipment equipment = (Equipment) entry;
					if (itemIdx == listIndex) {
						if (scrolledIndex != listIndex) {
							scrolledIndex = listIndex;
							scrollChar = 0;
							scrollPixel = 0;
						}
						int length = equipment.name.length();
						this.graphics.setColor(TitleScreen.hintColor);
						if (length <= maxChars) {
							this.graphics.drawString(equipment.name, nameBoxX, nameBoxY, Graphics.TOP | Graphics.LEFT);
						} else if (length - scrollChar >= maxChars) {
							this.graphics.drawSubstring(equipment.name, scrollChar, maxChars - scrollPixel, nameBoxX + scrollPixel * charWidth, nameBoxY, Graphics.TOP | Graphics.LEFT);
						} else if (scrollChar < length) {
							this.graphics.drawSubstring(equipment.name, scrollChar, length - scrollChar - scrollPixel, nameBoxX + scrollPixel * charWidth, nameBoxY, Graphics.TOP | Graphics.LEFT);
						}
						currentTime = System.currentTimeMillis();
						long elapsed = currentTime - lastScrollTime;
						int delay = (scrollChar == 0 && scrollPixel == 0) ? 1700 : 0;
						delay += 300;
						if (elapsed > delay) {
							lastScrollTime = currentTime;
							scrollPixel--;
							if (scrollPixel < 0) {
								scrollPixel = 0;
								scrollChar++;
							}
							if (scrollChar >= length + 3) {
								scrollChar = 0;
								scrollPixel = maxChars - 1;
							}
						}
						if (useY) {
							this.graphics.setColor(TitleScreen.selectColor);
						} else {
							this.graphics.setColor(TitleScreen.valueColor);
						}
					} else {
						this.graphics.setColor(TitleScreen.valueColor);
					}
					this.graphics.drawString(equipment.displayName, infoItemListPositions[4], j * this.margin + infoItemListPositions[5], Graphics.TOP | Graphics.LEFT);
				}
			}
			// Counts go in their own column through drawRows, using the same page and selection,
			// so their colours follow the selected row like the names.
			drawRows(this.graphics, this.entryCounts, listIndex, pageIndex, rowsPerPage, pageCount, infoItemListPositions[6], infoItemListPositions[7], this.margin, false, useY);
			if (useY) {
				this.cursorSprite.setPosition(infoItemListPositions[8], infoItemListPositions[9] + listIndex % rowsPerPage * this.margin);
				this.cursorSprite.paint(this.graphics);
			}
			// An open detail panel replaces the page arrows, and they return once it is closed.
			if (this.detailOpen) {
				this.subSprite.setPosition(infoSubPanelPositions[0], infoSubPanelPositions[1]);
				this.subSprite.paint(this.graphics);
				this.detailSprite.setPosition(infoSubPanelPositions[2], infoSubPanelPositions[3]);
				this.detailSprite.paint(this.graphics);
			} else if (pageCount > 1) {
				boolean canScrollDown = false;
				boolean canScrollUp = false;
				// The first page shows only the down arrow, the last page only the up arrow, and
				// middle pages show both.
				if (pageIndex == 0) {
					canScrollDown = true;
				} else if (pageIndex == pageCount - 1) {
					canScrollUp = true;
				} else {
					canScrollUp = true;
					canScrollDown = true;
				}
				if (useY && canScrollDown) {
					this.arrowSprite.setFrame(1);
					if (!this.downArrowPhase) {
						this.arrowSprite.setPosition(baseX + 84, baseY + 162);
						// The arrow moves 2 px each time the counter passes blinkFrames. Up and
						// down arrows share blinkTimer, so on middle pages both advance it.
						blinkTimer++;
						if (blinkTimer > blinkFrames) {
							this.downArrowPhase = true;
							blinkTimer = 0;
						}
					} else {
						this.arrowSprite.setPosition(baseX + 84, baseY + 164);
						blinkTimer++;
						if (blinkTimer > blinkFrames) {
							this.downArrowPhase = false;
							blinkTimer = 0;
						}
					}
					this.arrowSprite.paint(this.graphics);
				}
				if (canScrollUp) {
					this.arrowSprite.setFrame(0);
					if (!this.upArrowPhase) {
						this.arrowSprite.setPosition(baseX + 84, baseY + 22);
						blinkTimer++;
						if (blinkTimer > blinkFrames) {
							this.upArrowPhase = true;
							blinkTimer = 0;
						}
					} else {
						this.arrowSprite.setPosition(baseX + 84, baseY + 24);
						blinkTimer++;
						if (blinkTimer > blinkFrames) {
							this.upArrowPhase = false;
							blinkTimer = 0;
						}
					}
					this.arrowSprite.paint(this.graphics);
				}
			}
		}
	}

	/**
	 * The bar background is drawn first, then the active button at x = titleX + menuIndex *
	 * buttonWidth, using the same menuIndex as the frame. The enter-style sprite marks an open
	 * pane and the select-style one marks the top level.
	 */
	private void drawCommandBar() {
		this.bgSprite.paint(this.graphics);
		if (viewMode != 0) {
			this.enterSprite.setFrame(menuIndex);
			this.enterSprite.setPosition(titleX+menuIndex*buttonWidth, titleY);
			this.enterSprite.paint(this.graphics);
		} else {
			this.selectSprite.setFrame(menuIndex);
			this.selectSprite.setPosition(titleX+menuIndex*buttonWidth, titleY);
			this.selectSprite.paint(this.graphics);
		}
	}

	/**
	 * subMode picks which part of the settings pane is drawn. In preview, when useY is false, only
	 * the list rows appear, without cursor or highlight.
	 */
	private void drawSubScreen(boolean useY) {
		drawCommandBar();
		if (subMode == 0) {
			if (useY) {
				this.graphics.drawRGB(this.bgPixels, 0, viewWidth, infoSystemMenuPositions[6], infoSystemMenuPositions[7] + settingsIndex * this.margin, viewWidth, rowHeight, true);
				this.cursorSprite.setPosition(infoSystemMenuPositions[4], infoSystemMenuPositions[5] + settingsIndex * this.margin);
				this.cursorSprite.paint(this.graphics);
			}
			for (int i = 0; i < this.menuLabels.length; i++) {
				if (useY && i == settingsIndex) {
					this.graphics.setColor(TitleScreen.menuColor);
				} else {
					this.graphics.setColor(TitleScreen.titleColor);
				}
				this.graphics.drawString(this.menuLabels[i], infoSystemMenuPositions[0], infoSystemMenuPositions[1] + this.margin * i, Graphics.TOP | Graphics.LEFT);
			}
			// The ON/OFF value and the volume bar have their own positions in
			// infoSystemMenuPositions, beside their label rows.
			this.graphics.drawString(this.musicOn ? "ON" : "OFF", infoSystemMenuPositions[2], infoSystemMenuPositions[3], Graphics.TOP | Graphics.LEFT);
			this.graphics.setColor(4733454);
			this.graphics.drawRect(infoSystemMenuPositions[20], infoSystemMenuPositions[21], 50, 7);
			this.graphics.setColor(5639951);
			this.graphics.fillRect(infoSystemMenuPositions[20], infoSystemMenuPositions[21],  50, 7);
			this.graphics.setColor(15256174);
			// The fill is volume * 50 / 100 px of the 50 px bar, so a volume of 60 fills 30 px,
			// and integer division drops any fraction.
			this.graphics.fillRect(infoSystemMenuPositions[20], infoSystemMenuPositions[21],  OptionsScreen.getVolume() * 50 / 100, 7);
		} else if (subMode == 1) {
			for (int i = 0; i < subRowsPerPage; i++) {
				this.graphics.setColor(TitleScreen.titleColor);
				// Reads subRowsPerPage consecutive lines from scrollIndex. Because scrollMax is
				// the line count minus that page size, scrollIndex + i stays within the array.
				this.graphics.drawString(this.hintLabels[scrollIndex + i], infoSystemMenuPositions[10], infoSystemMenuPositions[11] + this.margin * i, Graphics.TOP | Graphics.LEFT);
			}
			if (scrollIndex > 0) {
				this.arrowSprite.setFrame(0);
				this.arrowSprite.setPosition(infoSystemMenuPositions[16], infoSystemMenuPositions[17]);
				this.arrowSprite.paint(this.graphics);
			}
			if (scrollIndex < scrollMax) {
				this.arrowSprite.setFrame(1);
				this.arrowSprite.setPosition(infoSystemMenuPositions[18], infoSystemMenuPositions[19]);
				this.arrowSprite.paint(this.graphics);
			}
		} else if (subMode == 2) {
			this.graphics.setColor(TitleScreen.titleColor);
			for (int i = 0; i < subRowsPerPage; i++) {
				this.graphics.drawString(this.optionLabels[scrollIndex + i], infoSystemMenuPositions[12], infoSystemMenuPositions[13] + this.margin * i, Graphics.HCENTER | Graphics.TOP);
			}
			if (scrollIndex > 0) {
				this.arrowSprite.setFrame(0);
				this.arrowSprite.setPosition(infoSystemMenuPositions[16], infoSystemMenuPositions[17]);
				this.arrowSprite.paint(this.graphics);
			}
			if (scrollIndex < scrollMax) {
				this.arrowSprite.setFrame(1);
				this.arrowSprite.setPosition(infoSystemMenuPositions[18], infoSystemMenuPositions[19]);
				this.arrowSprite.paint(this.graphics);
			}
		} else if (subMode == 3) {
			this.graphics.setColor(TitleScreen.titleColor);
			for (int i = 0; i < this.titleLabels.length; i++) {
				this.graphics.drawString(this.titleLabels[i], infoSystemMenuPositions[14], infoSystemMenuPositions[15] + this.margin * i, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}
	/**
	 * infoBg is redrawn at the screen offset at the start of every frame, and bgSheet is only the
	 * source that the two panels were cut from.
	 */
	private Image infoBg, bgSheet;

	/**
	 * A blocking chooser that keeps its own input and draw loop, so runLoop's frame stops until
	 * FIRE or a back key returns. The panel is painted over whatever the last frame left on
	 * screen.
	 */
	private void choosePriority() {
		int page;
		int cursor;
		// Busy-waits until every key is released, so the key that opened the chooser is not read
		// as a choice. Each handled key waits the same way, giving one step per press.
		while (canvas.getKeyStates() != 0) {}
		this.subSprite.setPosition(infoSubPanelPositions[0], infoSubPanelPositions[1]);
		// The labels are copied into a Vector once and reused on later calls, since drawRows takes
		// a Vector.
		if (priorityLabels == null) {
			priorityLabels = new Vector();
			final String[] labels = UiStrings.getPriorityLabels();
			for (int k = 0; k < labels.length; k++) {
				priorityLabels.addElement(labels[k]);
			}
		}
		final int lastIndex = priorityLabels.size() - 1;
		page = 0;
		cursor = 0;
		while (true) {
			final int keyStates = canvas.getKeyStates();
			if (keyStates == GameCanvas.FIRE_PRESSED) {
				while (canvas.getKeyStates() != 0) {}
				// Row 5 reloads the default order. Any other row moves that slot's equipment to the
				// front first, then reloads with equipment first.
				if (cursor == 5) {
					// Row 5 reloads the default order. Any other row moves that slot's equipment
					// to the front first, then reloads with equipment first.
					loadEntries(0);
				} else {
					inventory.moveSlotToFront(cursor);
					loadEntries(0x1);
				}
				return;
			}
			// Key state -7 or 42 leaves the chooser without changing the list.
			if (keyStates == -7 || keyStates == 42) {
				return;
			}
			if (keyStates == GameCanvas.UP_PRESSED) {
				cursor--;
				if (cursor < 0) {
					page = 0;
					cursor = 0;
				} else {
					// Four labels fit per page, so cursor 5 lands on page 1 as its second row.
					// Moving below the last label stays there and forces page 1.
					page = cursor / 4;
				}
				while (canvas.getKeyStates() != 0) {}
			} else if (keyStates == GameCanvas.DOWN_PRESSED) {
				cursor++;
				if (cursor > lastIndex) {
					page = 1;
					cursor = lastIndex;
				} else {
					page = cursor / 4;
				}
				while (canvas.getKeyStates() != 0) {}
			}
			this.subSprite.paint(this.graphics);
			// drawRows is told the chooser always has two pages of four rows.
			drawRows(graphics, priorityLabels, cursor, page, 4, 2, infoSubPanelPositions[0] + 37, infoSubPanelPositions[1] + 3, margin, false, true);
			if (page > 0) {
				arrowSprite.setFrame(0);
				arrowSprite.setPosition(subPanelArrowPositions[0], subPanelArrowPositions[1]);
				arrowSprite.paint(graphics);
			}
			if (page < 1) {
				arrowSprite.setFrame(1);
				arrowSprite.setPosition(subPanelArrowPositions[2], subPanelArrowPositions[3]);
				arrowSprite.paint(graphics);
			}
			canvas.flushGraphics();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Blocks the caller until exitRequested is set. Each pass handles at most one input step,
	 * repaints, flushes and sleeps frameDelay. An exception inside a pass is printed, and the loop
	 * still flushes and carries on.
	 */
	public final void runLoop() {
		while (!this.exitRequested) {
			try {
				final int keyStates = canvas.getKeyStates();
				idleFrames++;
				// Input is handled only after more than 3 idle frames, and any non-zero key state
				// resets the counter. Holding a key therefore repeats its action every fourth
				// frame.
				if (idleFrames > 3) {
					switch (viewMode) {
						case 0:
							// Left and right wrap menuIndex between 0 and 1, and each move resets
							// the cursor of the pane now selected.
							if (keyStates == GameCanvas.LEFT_PRESSED) {
								menuIndex--;
								if (menuIndex < 0) {
									menuIndex = 1;
								}
								switch (menuIndex) {
									case 0:
										resetCursor((byte) 1);
										break;
									case 1:
										resetCursor((byte) 2);
										break;
								}
							} else if (keyStates == GameCanvas.RIGHT_PRESSED) {
								menuIndex++;
								if (menuIndex > 1) {
									menuIndex = 0;
								}
								switch (menuIndex) {
									case 0:
										resetCursor((byte) 1);
										break;
									case 1:
										resetCursor((byte) 2);
										break;
								}
							} else if (keyStates == GameCanvas.FIRE_PRESSED || keyStates == -6) {
								// menuIndex 0 opens the list (viewMode 1) and menuIndex 1 opens
								// settings (viewMode 2).
								viewMode = (byte) (menuIndex + 1);
							} else if (keyStates == -7 || keyStates == 42) {
								this.exitRequested = true;
							}
							break;
						case 1:
							if (keyStates == GameCanvas.UP_PRESSED) {
								// While the detail panel is open, each navigation key only closes
								// it and does not move the cursor.
								if (detailOpen) {
									detailOpen = false;
								} else {
									listIndex--;
									if (listIndex < 0) {
										listIndex = 0;
										pageIndex = 0;
									} else {
										// The page follows the cursor, so moving from index 6 to 7
										// at 7 per page turns to page 1.
										pageIndex = listIndex / rowsPerPage;
									}
								}
							} else if (keyStates == GameCanvas.DOWN_PRESSED) {
								if (detailOpen) {
									detailOpen = false;
								} else {
									listIndex++;
									if (listIndex > listMax) {
										listIndex = listMax;
										pageIndex = pageCount - 1;
									} else {
										pageIndex = listIndex / rowsPerPage;
									}
								}
							} else if (keyStates == GameCanvas.LEFT_PRESSED) {
								if (detailOpen) {
									detailOpen = false;
								} else {
									pageIndex--;
									if (pageIndex < 0) {
										pageIndex = 0;
									}
									// Page jumps put the cursor on the first row of the new page,
									// clamped to the first and last pages.
									listIndex = pageIndex * rowsPerPage;
								}
							} else if (keyStates == GameCanvas.RIGHT_PRESSED) {
								if (detailOpen) {
									detailOpen = false;
								} else {
									pageIndex++;
									if (pageIndex > pageCount - 1) {
										pageIndex = pageCount - 1;
									}
									listIndex = pageIndex * rowsPerPage;
								}
							} else if (keyStates == GameCanvas.FIRE_PRESSED || keyStates == -6) {
								if (detailOpen) {
									detailOpen = false;
								} else if (this.entryObjects.size() > 0) {
									final Object selectedItem = this.entryObjects.elementAt(listIndex);
									String detailSpriteName = null;
									if (selectedItem instanceof Item) {
										canUse = ((Item) selectedItem).hasDetail;
										detailSpriteName = ((Item) selectedItem).detailSpriteName;
									} else if (selectedItem instanceof Equipment) {
										canUse = ((Equipment) selectedItem).hasDetail;
										detailSpriteName = ((Equipment) selectedItem).detailSpriteName;
									}
									// The detail sprite is loaded anew on each FIRE, and only
									// entries whose hasDetail is set open the panel.
									if (canUse) {
										detailSprite = loadSprite(null, "", detailSpriteName,0,0);
										detailOpen = true;
									}
								}
							} else if (keyStates == -7 || keyStates == 42) {
								if (detailOpen) {
									detailOpen = false;
								} else {
									viewMode = 0;
								}
							} else if (keyStates == GameCanvas.GAME_D_PRESSED) {
								// The chooser reloads entryObjects, which also sends the cursor
								// back to entry 0 of page 0.
								choosePriority();
							}
							break;
						case 2:
							if (keyStates == GameCanvas.UP_PRESSED) {
								switch (subMode) {
									case 0:
										// The settings rows wrap at both ends, while the help and
										// credits text clamps at 0 and scrollMax.
										settingsIndex--;
										if (settingsIndex < 0) {
											settingsIndex = this.menuLabels.length - 1;
										}
										break;
									case 1:
									case 2:
										scrollIndex--;
										if (scrollIndex < 0) {
											scrollIndex = 0;
										}
										break;
								}
							} else if (keyStates == GameCanvas.DOWN_PRESSED) {
								switch (subMode) {
									case 0:
										settingsIndex++;
										if (settingsIndex > this.menuLabels.length - 1) {
											settingsIndex = 0;
										}
										break;
									case 1:
									case 2:
										scrollIndex++;
										if (scrollIndex > scrollMax) {
											scrollIndex = scrollMax;
										}
										break;
								}
							} else if (keyStates == GameCanvas.LEFT_PRESSED) {
								switch (subMode) {
									case 0:
										switch (settingsIndex) {
											case 1:
												adjustTotal = 0;
												// Repeated left presses lower the volume by growing
												// amounts, so three presses lower it by 1, 2 and 3,
												// a total of 6. A left press clears the right total
												// and a right press clears the left step, so
												// switching direction starts again at 1.
												adjustStep++;
												OptionsScreen.setVolume(MapData.musicPlayer, OptionsScreen.getVolume() - adjustStep);
												break;
										}
										break;
								}
							} else if (keyStates == GameCanvas.RIGHT_PRESSED) {
								switch (subMode) {
									case 0:
										switch (settingsIndex) {
											case 1:
												adjustTotal++;
												adjustStep = 0;
												OptionsScreen.setVolume(MapData.musicPlayer, OptionsScreen.getVolume() + adjustTotal);
												break;
										}
										break;
								}
							} else if (keyStates == GameCanvas.FIRE_PRESSED || keyStates == -6) {
								switch (subMode) {
									case 0:
										switch (settingsIndex) {
											case 0:
												// The new state is written to both the local copy
												// used for drawing and OptionsScreen.soundOn before
												// toggleSound runs.
												this.musicOn = OptionsScreen.soundOn = !this.musicOn;
												OptionsScreen.toggleSound();
												break;
											case 2:
												subMode = 1;
												scrollIndex = 0;
												// scrollMax is set when the text is opened, so the
												// last page shows the final subRowsPerPage lines.
												scrollMax = this.hintLabels.length - subRowsPerPage;
												break;
											case 3:
												scrollIndex = 0;
												scrollMax = this.optionLabels.length - subRowsPerPage;
												subMode = 2;
												break;
											case 4:
												subMode = 3;
												break;
											case 5:
												// Rows 5 and 6 end this loop after the current
												// frame, then hand off to save or to the exit
												// confirmation.
												this.exitRequested = true;
												GameScreen.instance.saveGame();
												break;
											case 6:
												this.exitRequested = true;
												GameScreen.instance.confirmExit(false);
												break;
										}
										break;
								}
							} else if (keyStates == -7 || keyStates == 42) {
								// Back steps out one level: from a text view to the settings list,
								// and from the settings list to the top bar.
								switch (subMode) {
									case 0:
										viewMode = 0;
										break;
									case 1:
									case 2:
									case 3:
										subMode = 0;
										break;
								}
							}
							break;
					}
					if (keyStates != 0) {
						idleFrames = 0;
					}
				}
				// The whole background is redrawn each frame before the pane, so nothing from the
				// previous frame stays except during choosePriority.
				this.graphics.drawImage(infoBg, TitleScreen.offsetX, TitleScreen.offsetY, Graphics.TOP | Graphics.LEFT);
				switch (viewMode) {
					case 0:
						switch (menuIndex) {
							case 0:
								drawListScreen(false);
								break;
							case 1:
								drawSubScreen(false);
								break;
						}
						break;
					case 1:
						drawListScreen(true);
						break;
					case 2:
						drawSubScreen(true);
						break;
				}
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			this.canvas.flushGraphics();
			try {
				Thread.sleep(frameDelay);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
