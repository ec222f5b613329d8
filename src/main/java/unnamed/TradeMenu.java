/*
 * Runs a modal shop screen in which the party buys (mode 1) or sells (mode 2) items and equipment,
 * drawing everything itself into the given Graphics and flushing the GameCanvas. The constructor
 * picks the message texts, creates every sprite through loadImages and lays out the text area
 * beside the portrait. run() then polls keys every 100 ms, moving the cursor, scroll offset and
 * quantity and redrawing through drawBuy or drawSell. FIRE with a quantity above zero opens buy()
 * or sell(), which show a yes/no prompt and then change gold and stock in the shared inventory.
 * Drawing has side effects: the row under the cursor sets selectedItem or selectedEquipment and
 * reloads stockInfo, drawSlots may then add worn copies to that count, and buy(), sell() and the
 * sell quantity cap read what the last redraw left behind.
 */
package unnamed;

import current.Equipment;
import current.Hero;
import current.Inventory;
import current.Item;
import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class TradeMenu {
    private Sprite infoPanelTop;
    private Sprite infoPanelMiddle;
    private Sprite infoPanelBottom;
    private Sprite itemIcon;
    private Sprite tradeCursor;
    private Sprite titleCursor;
    private Sprite moneyBackground;
    private Sprite digitSprites;
    private Sprite addDigitSprites;
    private Sprite deleteDigitSprites;
    private Sprite slotSprite1;
    private Sprite slotSprite2;
    private Sprite slotSprite3;
    private Sprite scrollArrow;
    private Sprite attackIcon;
    private Sprite defenseIcon;
    private Sprite addIcon;
    private Sprite deleteIcon;
    private Sprite arrow;
    private Sprite equippedIcon;
    /**
     * Index just after the last '/' found in counterText, where the owned count's ones digit goes.
     * The cell before it, which held that '/', is overwritten with digitChars[10] on each selected
     * redraw, and this field keeps the position from the last scan that found a '/'.
     */
    private int counterPos;
    private Item selectedItem;
    private Equipment selectedEquipment;
    private Sprite portrait;
    /**
     * First three heroes of the roster, indexed like slotSprite1 to slotSprite3; entries stay null
     * when the roster is shorter, as do the matching slot sprites.
     */
    private Hero[] slotHeroes;
    private Vector rosterHeroes;
    private Sprite infoBackground;
    /**
     * Index into itemList of the highlighted entry, not a screen row; its screen row is
     * cursorIndex - scrollOffset.
     */
    int cursorIndex;
    /**
     * Index of the entry drawn in the top row; entries scrollOffset to scrollOffset + rowsVisible
     * - 1 are on screen.
     */
    int scrollOffset;
    /**
     * Amount to buy or sell, edited with LEFT and RIGHT between 0 and 9 and reset to 0 whenever
     * the cursor moves.
     */
    int quantity;
    /**
     * Number of list rows on screen at once.
     */
    int rowsVisible = 4;
    boolean running = true;
    /**
     * Vertical pitch in pixels of list rows and of wrapped message lines.
     */
    private int rowHeight = 18;
    // item id and owned count of the selected entry (0 when not owned)
    int[] stockInfo = new int[2];
    private int nameX = TitleScreen.offsetX + 6;
    private int nameY = TitleScreen.offsetY + 4;
    private int moneyX = TitleScreen.offsetX + 160;
    private int moneyY = TitleScreen.offsetY + 9;
    private int scrollUpX = TitleScreen.offsetX + 158;
    private int scrollUpY = TitleScreen.offsetY + 58;
    private int scrollDownX = TitleScreen.offsetX + 158;
    private int scrollDownY = TitleScreen.offsetY + 132;
    private int slotX = TitleScreen.offsetX + 6;
    private int slotY = TitleScreen.offsetY + 25;
    private int iconX = TitleScreen.offsetX + 7;
    private int listY = TitleScreen.offsetY + 65;
    private int valueX = TitleScreen.offsetX + 130;
    private int valueY = TitleScreen.offsetY + 68;
    int descriptionX = TitleScreen.offsetX + 88;
    private int descriptionY = TitleScreen.offsetY + 138;
    private int portraitX = 5;
    private int portraitY = 161;
    private String yesLabel = UiStrings.getYesText();
    private String noLabel = UiStrings.getNoText();
    private String emptyMessage = UiStrings.getAnyKeyExitText();
    private char[] counterText = UiStrings.getHasItemMessageChars();
    private char[] noStockText = UiStrings.getNoItemMessageChars();
    private char[] partialText = UiStrings.getTooManyItemsChars();
    private char[] noMoneyText = UiStrings.getNoMoneyChars();
    private String sellTitle = UiStrings.getConfirmSellText();
    private String buyTitle = UiStrings.getConfirmBuyText();
    private int yesX = TitleScreen.offsetX + 92;
    private int noX = TitleScreen.offsetX + 132;
    private int optionY = TitleScreen.offsetY + 179;
    private int yesCursorX = TitleScreen.offsetX + 70;
    private int noCursorX = TitleScreen.offsetX + 112;
    private char[] digitChars = UiStrings.getDigitChars();
    private int titleX = TitleScreen.offsetX + 52;
    private int titleY = TitleScreen.offsetY + 160;
    /**
     * Holds the portrait and the info panels, painted together as the backdrop at the start of
     * every redraw.
     */
    private LayerManager layers = new LayerManager();
    /**
     * 0xFFFFFF, white; used for unselected rows and message text.
     */
    private int textColor = 16777215;
    /**
     * RGB value used for the highlighted row and the chosen yes/no label.
     */
    private int highlightColor = 15661828;
    /**
     * Names longer than this many characters scroll in drawDescription instead of being centred;
     * with a font 6 pixels wide it is 28.
     */
    private int maxDescChars = 168 / TitleScreen.fontCharWidth;
    /**
     * Current x of a scrolling name; reset to descriptionX when the cursor moves or when the name
     * fits.
     */
    int textScrollX = descriptionX;
    GameCanvas canvas;
    Graphics graphics;
    Vector itemList;
    /**
     * 1 selects buying and 2 selling in every switch of this class; any other value draws nothing
     * and ignores keys.
     */
    int mode;
    /**
     * Buy prices are price * multiplier and sell prices price / multiplier with integer division.
     * Example: price 25 and multiplier 2 show 50 when buying and 12 when selling.
     */
    private int multiplier;
    private String imageName;
    private String title;
    /**
     * How many message characters fit on one line to the right of the portrait; set in the
     * constructor.
     */
    private int charsPerLine;
    private int textX;

    /**
     * Stores the screen and trade parameters and replaces each default message with the caller's
     * text unless that text is empty. The four message arguments must not be null, since equals is
     * called on each. image names the portrait file under /images/.
     */
    public TradeMenu(GameCanvas gameCanvas, Graphics graphics, Vector items, int tradeMode, int priceMultiplier, String image, String title, String counterMsg, String noStockMsg, String partialMsg, String noMoneyMsg) {
        canvas = gameCanvas;
        this.graphics = graphics;
        itemList = items;
        mode = tradeMode;
        multiplier = priceMultiplier;
        imageName = image;
        this.title = title;
        if (!counterMsg.equals("")) {
            counterText = counterMsg.toCharArray();
        }

        if (!noStockMsg.equals("")) {
            noStockText = noStockMsg.toCharArray();
        }

        if (!partialMsg.equals("")) {
            partialText = partialMsg.toCharArray();
        }

        if (!noMoneyMsg.equals("")) {
            noMoneyText = noMoneyMsg.toCharArray();
        }

        // Limits drawing to the 176 by 200 shop area at the screen offset; run() widens the clip
        // again when it ends.
        graphics.setClip(TitleScreen.offsetX, TitleScreen.offsetY, 176, 200);
        loadImages();
        // Needs the portrait loaded above. Example with a portrait 40 wide and 6-pixel characters:
        // (176 - 40 - 8) / 6 = 21 characters per line, leftover (176 - 40 - 126) / 2 = 5, so text
        // starts 45 pixels right of offsetX, centring the lines in the space beside the portrait.
        charsPerLine = (176 - portrait.getWidth() - 8) / TitleScreen.fontCharWidth;
        int alignedSpace = (176 - portrait.getWidth() - charsPerLine * TitleScreen.fontCharWidth) / 2;
        textX = TitleScreen.offsetX + portrait.getWidth() + alignedSpace;
    }

    /**
     * Paints the cursor bar on screen row row and the quantity selector at its right end: one
     * arrow at the edge, the quantity right-aligned just left of it, then the arrow's other frame
     * one digit width further left, a gap that fits the single-digit quantity.
     */
    private void drawRowCursor(int row) {
        tradeCursor.setPosition(TitleScreen.offsetX, listY + rowHeight * row);
        tradeCursor.paint(graphics);
        arrow.setFrame(0);
        arrow.setPosition(176 - arrow.getWidth() - 5 + TitleScreen.offsetX, listY + rowHeight * row + 1);
        arrow.paint(graphics);
        drawNumber(quantity, 176 - arrow.getWidth() - digitSprites.getWidth() - 5 + TitleScreen.offsetX, listY + rowHeight * row + 3);
        arrow.setFrame(1);
        arrow.setPosition(176 - (arrow.getWidth() << 1) - digitSprites.getWidth() - 5 + TitleScreen.offsetX, listY + rowHeight * row + 1);
        arrow.paint(graphics);
    }

    /**
     * Draws value right-aligned at x, ones digit first and stepping left one money-digit width
     * each, then a sign icon just left of the highest digit: add sprites and icon for zero and
     * above, delete sprites and icon for negatives. Example: -12 puts 2 at x, 1 at x - w and the
     * delete icon at x - 2w.
     */
    private void drawSignedNumber(int value, int x, int y) {
        int digit;
        if (value >= 0) {
            addDigitSprites.setPosition(x, y);
            if (value == 0) {
                addDigitSprites.setFrame(0);
                addDigitSprites.paint(graphics);
                addDigitSprites.move(-digitSprites.getWidth(), 0);
            }

            // (value - digit) / 10 equals value / 10 here; the loop ends after the highest digit,
            // and zero is drawn by the branch above instead.
            for (; value > 0; value = (value - digit) / 10) {
                digit = value % 10;
                addDigitSprites.setFrame(digit);
                addDigitSprites.paint(graphics);
                addDigitSprites.move(-digitSprites.getWidth(), 0);
            }

            // The digit sprite has already stepped one width past the last digit, so the icon
            // lands just left of it.
            addIcon.setPosition(addDigitSprites.getX(), y);
            addIcon.paint(graphics);
        } else {
            deleteDigitSprites.setPosition(x, y);

            for (int remaining = Math.abs(value); remaining > 0; remaining = (remaining - digit) / 10) {
                digit = remaining % 10;
                deleteDigitSprites.setFrame(digit);
                deleteDigitSprites.paint(graphics);
                deleteDigitSprites.move(-digitSprites.getWidth(), 0);
            }

            deleteIcon.setPosition(deleteDigitSprites.getX(), y);
            deleteIcon.paint(graphics);
        }

    }

    /**
     * Paints one hero slot and, when equipment is selected and this hero is in its allowedHeroes,
     * the stat change that wearing it would cause. offset is the x, relative to offsetX, of the
     * number's rightmost digit. It also adds worn copies to stockInfo, so it must run after
     * loadStock for the selected row.
     */
    private void drawSlotCompare(Sprite slotSprite, int heroIndex, int offset) {
        slotSprite.paint(graphics);
        if (selectedEquipment != null) {
            int heroId = this.slotHeroes[heroIndex].id;
            Equipment selectedItem = selectedEquipment;
            boolean equippable = false;

            // the stat comparison is only shown for heroes that may wear the equipment
            for (int i = 0; i < selectedItem.allowedHeroes.length; ++i) {
                if (heroId == selectedItem.allowedHeroes[i]) {
                    equippable = true;
                    break;
                }
            }

            // Both stat icons are drawn right of the hero, but only one of the two numbers
            // follows.
            if (equippable) {
                attackIcon.setPosition(slotSprite.getX() + slotSprite.getWidth(), slotSprite.getY());
                attackIcon.paint(graphics);
                defenseIcon.setPosition(slotSprite.getX() + slotSprite.getWidth(), slotSprite.getY() + attackIcon.getHeight() + 7);
                defenseIcon.paint(graphics);
                Equipment equipped = selectedEquipment;
                // What this hero wears in the selected equipment's category, or null when nothing.
                equipped = slotHeroes[heroIndex].getEquipment(equipped.category);
                // Category 0 is compared on attack beside the upper icon; every other category on
                // defense beside the lower icon.
                if (!(selectedEquipment.category == 0)) {
                    if (equipped != null) {
                        short equippedDefense = equipped.defense;
                        if (equipped.itemId == selectedEquipment.itemId) {
                            equippedIcon.setPosition(defenseIcon.getX() + defenseIcon.getWidth(), defenseIcon.getY());
                            equippedIcon.paint(graphics);
                            // A hero wearing this exact piece counts toward the owned total. If
                            // nothing is counted yet, the worn copy counts as one. Otherwise, in
                            // buy mode only, one is added for the worn copy.
                            if (stockInfo[0] == 0) {
                                stockInfo[0] = equipped.itemId;
                                stockInfo[1] = 1;
                            } else {
                                if (mode == 1) {
                                    stockInfo[1]++;
                                }
                            }
                        } else {
                            // Difference against the worn piece. Example: selected defense 12
                            // against worn 8 draws +4; against worn 15 it draws -3.
                            drawSignedNumber(selectedEquipment.defense - equippedDefense, TitleScreen.offsetX + offset, TitleScreen.offsetY + 46);
                        }
                    } else {
                        // Nothing worn in that category, so the full defense is shown as a gain.
                        drawSignedNumber(selectedEquipment.defense, TitleScreen.offsetX + offset, TitleScreen.offsetY + 46);
                    }
                } else if (equipped != null) {
                    short equippedAttack = equipped.attack;
                    if (equipped.itemId == selectedEquipment.itemId) {
                        equippedIcon.setPosition(attackIcon.getX() + attackIcon.getWidth(), attackIcon.getY());
                        equippedIcon.paint(graphics);
                        // Same counting of the worn copy as in the defense branch above.
                        if (stockInfo[0] == 0) {
                            stockInfo[0] = selectedEquipment.itemId;
                            stockInfo[1] = 1;
                        } else {
                            if (mode == 1) {
                                stockInfo[1]++;
                            }
                        }
                    } else {
                        // Attack difference: selected attack 20 against worn 14 draws +6.
                        drawSignedNumber(selectedEquipment.attack - equippedAttack, TitleScreen.offsetX + offset, TitleScreen.offsetY + 28);
                    }
                } else {
                    drawSignedNumber(selectedEquipment.attack, TitleScreen.offsetX + offset, TitleScreen.offsetY + 28);
                }

            }
        }
    }

    /**
     * Redraws the current list without its counter message, then prints chars in lines of
     * charsPerLine characters from titleY down, each rowHeight lower. The list is drawn with false
     * so drawBuy and drawSell do not call back into this method. Example: 45 characters at 21 per
     * line give ceil(45 / 21) = 3 lines of 21, 21 and 3. The caller flushes.
     */
    private void drawWrapped(char[] chars, int charsPerLine) {
        int lineCount = (int) Math.ceil((double) chars.length / charsPerLine);
        switch (mode) {
            case 1:
                drawBuy(false);
                break;
            case 2:
                drawSell(false);
        }

        for (int line = 0; line < lineCount; ++line) {
            graphics.setColor(textColor);
            graphics.drawChars(chars, line * charsPerLine, Math.min(chars.length - line * charsPerLine, charsPerLine), textX, rowHeight * line + titleY, 0);
        }

    }

    /**
     * Copies the inventory entry for itemId into stockInfo, checking items before equipment, so an
     * item entry wins if both share the id; zeros mean nothing owned.
     */
    private void loadStock(int itemId) {
        Inventory inventory = RPGMIDlet.instance.inventory;
        int[] stockEntry = inventory.getItemEntry(itemId);
        if (stockEntry == null) {
            stockEntry = inventory.getEquipmentEntry(itemId);
        }

        if (stockEntry != null) {
            stockInfo[0] = stockEntry[0];
            stockInfo[1] = stockEntry[1];
        } else {
            stockInfo[0] = 0;
            stockInfo[1] = 0;
        }

    }

    /**
     * Draws a non-negative value with its ones digit at x and higher digits stepping left one
     * frame width each. Example: 305 puts 5 at x, 0 at x - w and 3 at x - 2w. Zero needs its own
     * branch because the loop draws nothing for it; a negative value draws nothing.
     */
    private void drawNumber(int value, int x, int y) {
        digitSprites.setPosition(x, y);
        if (value == 0) {
            digitSprites.setFrame(0);
            digitSprites.paint(graphics);
        }

        int digit;
        for (; value > 0; value = (value - digit) / 10) {
            digit = value % 10;
            digitSprites.setFrame(digit);
            digitSprites.paint(graphics);
            digitSprites.move(-digitSprites.getWidth(), 0);
        }

    }

    /**
     * Creates every sprite and fills the layer manager; the constructor calls it once, before any
     * drawing and before the layout that reads the portrait width.
     */
    private void loadImages() {
        Image image = TitleScreen.loadImage("/images/system/trade_number_money.png");
        // Digit sheets hold ten frames, so the frame index is the digit.
        digitSprites = new Sprite(image, image.getWidth() / 10, image.getHeight());
        image = TitleScreen.loadImage("/images/system/trade_cursor.png");
        tradeCursor = new Sprite(image, image.getWidth(), image.getHeight());
        tradeCursor.setPosition(TitleScreen.offsetX, listY);
        image = TitleScreen.loadImage("/images/system/title_cursor.png");
        titleCursor = new Sprite(image, image.getWidth(), image.getHeight());
        image = TitleScreen.loadImage("/images/system/item_icon.png");
        // Six icon frames, chosen by an item's iconFrame or an equipment's category.
        itemIcon = new Sprite(image, image.getWidth() / 6, image.getHeight());
        image = TitleScreen.loadImage("/images/system/info_money_bg.png");
        moneyBackground = new Sprite(image, image.getWidth(), image.getHeight());
        moneyBackground.setPosition(TitleScreen.offsetX + 116, TitleScreen.offsetY + 4);
        image = TitleScreen.loadImage("/images/" + imageName);
        portrait = new Sprite(image, image.getWidth(), image.getHeight());
        portrait.setPosition(portraitX, portraitY);
        image = TitleScreen.loadImage("/images/system/arrow.png");
        // The arrow sheet has two frames: scrollArrow uses them unturned for the list scroll
        // marks, while arrow is turned by transform 5, Sprite.TRANS_ROT90, for the quantity
        // selector.
        scrollArrow = new Sprite(image, image.getWidth() / 2, image.getHeight());
        arrow = new Sprite(image, image.getWidth() / 2, image.getHeight());
        arrow.setTransform(5);
        image = TitleScreen.loadImage("/images/system/info_atk.png");
        attackIcon = new Sprite(image, image.getWidth(), image.getHeight());
        image = TitleScreen.loadImage("/images/system/info_def.png");
        defenseIcon = new Sprite(image, image.getWidth(), image.getHeight());
        image = TitleScreen.loadImage("/images/system/trade_add.png");
        addIcon = new Sprite(image, image.getWidth(), image.getHeight());
        image = TitleScreen.loadImage("/images/system/trade_del.png");
        deleteIcon = new Sprite(image, image.getWidth(), image.getHeight());
        image = TitleScreen.loadImage("/images/system/trade__usingequipment.png");
        equippedIcon = new Sprite(image, image.getWidth(), image.getHeight());
        rosterHeroes = RPGMIDlet.instance.heroRoster.heroes;
        // Only three hero slots exist, so only the first three heroes of the roster are shown.
        // Each hero sheet is cut into 3 columns by 4 rows of frames.
        slotHeroes = new Hero[3];

        Image slotImage;
        // Slots are filled left to right, 56 pixels apart.
        for (int i = 0; i < rosterHeroes.size() && i < slotHeroes.length; ++i) {
            slotHeroes[i] = (Hero) rosterHeroes.elementAt(i);
            slotImage = TitleScreen.loadImage("/images/" + slotHeroes[i].name);
            switch (i) {
                case 0:
                    slotSprite1 = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
                    slotSprite1.setPosition(slotX, slotY);
                    break;
                case 1:
                    slotSprite2 = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
                    slotSprite2.setPosition(slotX + 56, slotY);
                    break;
                case 2:
                    slotSprite3 = new Sprite(slotImage, slotImage.getWidth() / 3, slotImage.getHeight() / 4);
                    slotSprite3.setPosition(slotX + 112, slotY);
            }
        }

        image = TitleScreen.loadImage("/images/system/info_bg.png");
        infoBackground = new Sprite(image, image.getWidth(), image.getHeight());
        // Three regions are cut from this sheet and placed at the same coordinates they have in
        // it, so together they reproduce those parts of the sheet.
        Image infoSheet = TitleScreen.loadImage("/images/system/info_bg2.png");
        infoPanelTop = new Sprite(Image.createImage(infoSheet, 1, 23, 174, 35, 0));
        infoPanelTop.setPosition(1, 23);
        infoPanelMiddle = new Sprite(Image.createImage(infoSheet, 2, 63, 172, 75, 0));
        infoPanelMiddle.setPosition(2, 63);
        infoPanelBottom = new Sprite(Image.createImage(infoSheet, 2, 159, 172, 39, 0));
        infoPanelBottom.setPosition(2, 159);
        image = TitleScreen.loadImage("/images/system/trade_number_addability.png");
        addDigitSprites = new Sprite(image, image.getWidth() / 10, image.getHeight());
        image = TitleScreen.loadImage("/images/system/trade_number_delability.png");
        deleteDigitSprites = new Sprite(image, image.getWidth() / 10, image.getHeight());
        TitleScreen.loadImage("/images/system/trade_explainbg.png");
        // Layer positions are relative to this 176 by 200 window, so the portrait and panels are
        // placed without the screen offset; paint adds offsetX and offsetY.
        layers.setViewWindow(0, 0, 176, 200);
        // LayerManager draws the last appended layer at the back, so infoBackground is the bottom
        // and the portrait the top.
        layers.append(portrait);
        layers.append(infoPanelTop);
        layers.append(infoPanelMiddle);
        layers.append(infoPanelBottom);
        layers.append(infoBackground);
    }

    /**
     * Shop title in black at the top left, with the party's gold right-aligned over its
     * background.
     */
    private void drawHeader() {
        graphics.setColor(0);
        graphics.drawString(title, nameX, nameY, 0);
        moneyBackground.paint(graphics);
        drawNumber(RPGMIDlet.instance.inventory.gold, moneyX, moneyY);
    }

    /**
     * The number offsets 54, 110 and 166 follow the 56-pixel slot spacing; a slot without a hero
     * is skipped.
     */
    private void drawSlots() {
        if (slotSprite1 != null) {
            drawSlotCompare(slotSprite1, 0, 54);
        }

        if (slotSprite2 != null) {
            drawSlotCompare(slotSprite2, 1, 110);
        }

        if (slotSprite3 != null) {
            drawSlotCompare(slotSprite3, 2, 166);
        }

    }

    /**
     * Shows the selected entry's name: centred with anchor 17 (TOP | HCENTER) when it fits in
     * maxDescChars, otherwise moved 2 pixels left per call with anchor 20 (TOP | LEFT). Since
     * run() redraws every 100 ms, a long name moves about 20 pixels a second.
     */
    private void drawDescription() {
        if (selectedItem != null) {
            graphics.setColor(0);
            if (selectedItem.name.length() > maxDescChars) {
                // long texts scroll to the left and wrap around
                textScrollX -= 2;
                // Once the whole name has passed the left edge it restarts at the right. Example
                // with 6-pixel characters and a 30-character name: restart when x < offsetX - 180,
                // back to offsetX + 28 * 6 = offsetX + 168.
                if (textScrollX < -selectedItem.name.length() * TitleScreen.fontCharWidth + TitleScreen.offsetX) {
                    textScrollX = maxDescChars * TitleScreen.fontCharWidth + TitleScreen.offsetX;
                }

                graphics.drawString(selectedItem.name, textScrollX + 2, descriptionY, 20);
            } else {
                textScrollX = descriptionX;
                graphics.drawString(selectedItem.name, textScrollX + 2, descriptionY, 17);
            }
        } else if (selectedEquipment != null) {
            graphics.setColor(0);
            if (selectedEquipment.name.length() > maxDescChars) {
                textScrollX -= 2;
                if (textScrollX < -selectedEquipment.name.length() * TitleScreen.fontCharWidth + TitleScreen.offsetX) {
                    textScrollX = maxDescChars * TitleScreen.fontCharWidth + TitleScreen.offsetX;
                }

                graphics.drawString(selectedEquipment.name, textScrollX + 2, descriptionY, 20);
            } else {
                textScrollX = descriptionX;
                graphics.drawString(selectedEquipment.name, textScrollX + 2, descriptionY, 17);
            }
        }

    }

    /**
     * Up mark when entries are hidden above, down mark when entries remain below the last visible
     * row.
     */
    private void drawScrollArrows() {
        if (scrollOffset > 0) {
            scrollArrow.setPosition(scrollUpX, scrollUpY);
            scrollArrow.setFrame(0);
            scrollArrow.paint(graphics);
        }

        if (scrollOffset + rowsVisible < itemList.size()) {
            scrollArrow.setPosition(scrollDownX, scrollDownY);
            scrollArrow.setFrame(1);
            scrollArrow.paint(graphics);
        }

    }

    /**
     * Shows the shop until the player leaves, then restores the full-screen clip. The first frame
     * is drawn before the key loop; buying uses the list given to the constructor, selling builds
     * it here from the inventory.
     */
    public final void run() {
        switch (mode) {
            case 1:
                drawBuy(true);
                canvas.flushGraphics();
                break;
            case 2:
                // selling lists what the party owns
                int i = 0;
                itemList = new Vector();

                int itemCount;
                for (itemCount = RPGMIDlet.instance.inventory.itemEntries.size(); i < itemCount; i++) {
                    int[] entry = (int[]) RPGMIDlet.instance.inventory.itemEntries.elementAt(i);
                    Item item = RPGMIDlet.instance.inventory.getItem(entry[0]);
                    // Hidden or unsellable items are left out, and all items are listed before any
                    // equipment.
                    if (!item.hidden && item.sellable) {
                        itemList.addElement(item);
                    }
                }

                // Equipment is filtered by sellable only.
                itemCount = RPGMIDlet.instance.inventory.equipmentEntries.size();
                for (i = 0; i < itemCount; ++i) {
                    int[] entry = (int[]) RPGMIDlet.instance.inventory.equipmentEntries.elementAt(i);
                    Equipment item = RPGMIDlet.instance.inventory.getEquipment(entry[0]);
                    if (item.sellable) {
                        itemList.addElement(item);
                    }
                }

                drawSell(true);
                canvas.flushGraphics();
        }

        System.gc();

        // Each pass reads the key state once, applies at most one action, redraws, flushes and
        // sleeps 100 ms. Keys are matched by equality, so a state with two of the named keys held
        // together matches none of them and only redraws.
        while (running) {
            int keyStates;
            switch (mode) {
                case 1:
                    keyStates = canvas.getKeyStates();
                    if (keyStates == GameCanvas.UP_PRESSED) {
                        --cursorIndex;
                        if (cursorIndex < 0) {
                            cursorIndex = 0;
                        }

                        // Moving above the top visible row scrolls so the cursor's entry becomes
                        // the first one shown.
                        if (cursorIndex < scrollOffset) {
                            scrollOffset = cursorIndex;
                        }

                        // Any cursor move resets the quantity and restarts the name display for
                        // the new entry.
                        quantity = 0;
                        textScrollX = descriptionX;
                    } else if (keyStates == GameCanvas.DOWN_PRESSED) {
                        ++cursorIndex;
                        if (cursorIndex > itemList.size() - 1) {
                            cursorIndex = itemList.size() - 1;
                        }

                        // Moving past the last visible row scrolls down by one.
                        if (cursorIndex > scrollOffset + rowsVisible - 1) {
                            ++scrollOffset;
                        }

                        quantity = 0;
                        textScrollX = descriptionX;
                    } else if (keyStates == GameCanvas.LEFT_PRESSED) {
                        --quantity;
                        if (quantity < 0) {
                            quantity = 0;
                        }
                    } else if (keyStates == GameCanvas.RIGHT_PRESSED) {
                        // The quantity stays a single digit, 0 to 9.
                        ++quantity;
                        if (quantity > 9) {
                            quantity = 9;
                        }
                    } else if (keyStates != GameCanvas.FIRE_PRESSED && keyStates != -6) {
                        if (keyStates == -7 || keyStates == 42) {
                            running = false;
                        }
                    } else if (quantity > 0) {
                        this.buy();
                    }

                    // The redraw also refreshes selectedItem, selectedEquipment and stockInfo from
                    // the row now under the cursor.
                    drawBuy(true);
                    break;
                case 2:
                    keyStates = canvas.getKeyStates();
                    if (keyStates == GameCanvas.UP_PRESSED) {
                        --cursorIndex;
                        if (cursorIndex < 0) {
                            cursorIndex = 0;
                        }

                        if (cursorIndex < scrollOffset) {
                            scrollOffset = cursorIndex;
                        }

                        quantity = 0;
                        textScrollX = descriptionX;
                    } else if (keyStates == GameCanvas.DOWN_PRESSED) {
                        ++cursorIndex;
                        if (cursorIndex > itemList.size() - 1) {
                            cursorIndex = itemList.size() - 1;
                        }

                        if (cursorIndex > scrollOffset + rowsVisible - 1) {
                            ++scrollOffset;
                        }

                        quantity = 0;
                        textScrollX = descriptionX;
                    } else if (keyStates == GameCanvas.LEFT_PRESSED) {
                        --quantity;
                        if (quantity < 0) {
                            quantity = 0;
                        }
                    } else if (keyStates == GameCanvas.RIGHT_PRESSED) {
                        ++quantity;
                        if (quantity > 9) {
                            quantity = 9;
                        }

                        // cannot sell more than is owned
                        if (stockInfo[0] != 0 && quantity > this.stockInfo[1]) {
                            quantity = this.stockInfo[1];
                        }
                    } else if (keyStates != GameCanvas.FIRE_PRESSED && keyStates != -6) {
                        if (keyStates == -7 || keyStates == 42) {
                            running = false;
                        }
                    } else if (quantity > 0) {
                        this.sell();
                    }

                    drawSell(true);
            }

            canvas.flushGraphics();
            TitleScreen.sleep(100);
        }

        // Restores the full design-size clip that the constructor narrowed.
        graphics.setClip(0, 0, TitleScreen.designWidth, TitleScreen.designHeight);
    }

    /**
     * Paints the buy screen: backdrop, header, up to rowsVisible rows from scrollOffset with
     * multiplied prices, hero comparison, name and scroll marks. The row at cursorIndex becomes
     * the selection and reloads stockInfo before drawSlots adds worn copies. With selected true
     * the owned count, or the no-stock message, is printed too.
     */
    public final void drawBuy(boolean selected) {
        int digitIndex = 0;
        layers.paint(graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        drawHeader();
        int visibleRows = Math.min(itemList.size(), rowsVisible);

        for (int row = 0; row < visibleRows; ++row) {
            Object entry = itemList.elementAt(scrollOffset + row);
            if (entry instanceof Item) {
                Item item = (Item) entry;
                if (cursorIndex == scrollOffset + row) {
                    graphics.setColor(highlightColor);
                    drawRowCursor(row);
                    // The selection is set on every redraw, so it follows the highlighted row.
                    selectedItem = item;
                    selectedEquipment = null;
                    loadStock(item.itemId);
                } else {
                    graphics.setColor(textColor);
                }

                itemIcon.setFrame(item.iconFrame);
                itemIcon.setPosition(iconX, listY + rowHeight * row);
                itemIcon.paint(graphics);
                drawNumber(item.price * multiplier, valueX, valueY + rowHeight * row);
                graphics.drawString(item.displayName, iconX + itemIcon.getWidth(), listY + rowHeight * row, 0);
            } else if (entry instanceof Equipment) {
                Equipment equipment = (Equipment) entry;
                if (cursorIndex == scrollOffset + row) {
                    graphics.setColor(highlightColor);
                    drawRowCursor(row);
                    selectedEquipment = equipment;
                    selectedItem = null;
                    loadStock(equipment.itemId);
                } else {
                    graphics.setColor(textColor);
                }

                // Equipment uses its category as the icon frame.
                itemIcon.setFrame(equipment.category);
                itemIcon.setPosition(iconX, listY + rowHeight * row);
                itemIcon.paint(graphics);
                drawNumber(equipment.price * multiplier, valueX, valueY + rowHeight * row);
                graphics.drawString(equipment.displayName, iconX + itemIcon.getWidth(), listY + rowHeight * row, 0);
            }
        }

        drawSlots();
        drawDescription();
        drawScrollArrows();
        if (selected) {
            graphics.setColor(textColor);

            int remaining;
            // Scans the whole message, so the last '/' wins.
            for (remaining = 0; remaining < counterText.length; ++remaining) {
                if (counterText[remaining] == 47) {
                    counterPos = remaining + 1;
                }
            }

            // the owned count is written into the message right to left, ending after the '/'
            counterText[counterPos - 1] = digitChars[10];
            // Both digit cells are reset to digitChars[10] first so a one-digit count leaves no
            // digit from an earlier two-digit count. Example: after 12, a count of 5 writes into
            // counterPos and the cell before it is reset.
            counterText[counterPos] = digitChars[10];
            if (stockInfo[0] != 0) {
                remaining = stockInfo[1];
                while (remaining > 0) {
                    int digit = remaining % 10;
                    // Ones digit first: a count of 12 writes digitChars[2] at counterPos and
                    // digitChars[1] at counterPos - 1.
                    counterText[counterPos - digitIndex] = digitChars[digit];
                    remaining = (remaining - digit) / 10;
                    ++digitIndex;
                }

                drawWrapped(counterText, charsPerLine);
            } else {
                drawWrapped(noStockText, charsPerLine);
            }
        }

        TitleScreen.clearLowerArea(graphics);
    }

    /**
     * Asks to confirm buying quantity of the selected entry and, on yes, checks gold, adds stock
     * and charges for what was added, then shows the result for one second. run() calls it only
     * while quantity is above zero.
     */
    public final void buy() {
        // Spins until every key is released, so the FIRE that opened the prompt does not also
        // close it.
        while (canvas.getKeyStates() != 0) {
            ;
        }

        int keyStates = canvas.getKeyStates();
        boolean optionSelection = false;
        // The prompt ends on FIRE alone; LEFT chooses yes, RIGHT no, and no is the default. The
        // frame read together with FIRE is still drawn once before leaving.
        while (keyStates != GameCanvas.FIRE_PRESSED) {
            keyStates = canvas.getKeyStates();
            drawBuy(false);
            graphics.setColor(textColor);
            graphics.drawString(buyTitle, titleX, titleY, 0);
            graphics.drawString(yesLabel, yesX, optionY, 0);
            graphics.drawString(noLabel, noX, optionY, 0);
            switch (keyStates) {
                case GameCanvas.LEFT_PRESSED:
                    optionSelection = true;
                    break;
                case GameCanvas.RIGHT_PRESSED:
                    optionSelection = false;
            }

            if (optionSelection) {
                graphics.setColor(highlightColor);
                graphics.drawString(yesLabel, yesX, optionY, 0);
                titleCursor.setPosition(yesCursorX, optionY);
            } else {
                graphics.setColor(highlightColor);
                graphics.drawString(noLabel, noX, optionY, 0);
                titleCursor.setPosition(noCursorX, optionY);
            }

            titleCursor.paint(graphics);
            canvas.flushGraphics();
            TitleScreen.sleep(100);
        }

        if (optionSelection) {
            if (selectedItem != null) {
                // Gold is checked for the full quantity before buying. addItem and addEquipment
                // return how many were actually added, and gold is charged only for those. Example:
                // price 10, multiplier 2, quantity 5, 3 added, so 60 is spent and the partial message
                // is shown. Nothing is charged when none were added.
                if (selectedItem.price * quantity * multiplier <= RPGMIDlet.instance.inventory.gold) {
                    int bought = RPGMIDlet.instance.inventory.addItem(selectedItem.itemId, quantity);
                    int totalCost = selectedItem.price * multiplier * bought;
                    if (bought < quantity) {
                        if (bought > 0) {
                            RPGMIDlet.instance.inventory.spendGold(totalCost);
                        }

                        drawWrapped(partialText, charsPerLine);
                    } else {
                        RPGMIDlet.instance.inventory.spendGold(totalCost);
                        loadStock(selectedItem.itemId);
                        drawBuy(true);
                    }
                } else {
                    drawWrapped(noMoneyText, charsPerLine);
                }
            } else if (selectedEquipment != null) {
                if (selectedEquipment.price * quantity * multiplier <= RPGMIDlet.instance.inventory.gold) {
                    int bought = RPGMIDlet.instance.inventory.addEquipment(selectedEquipment.itemId, quantity);
                    int totalCost = selectedEquipment.price * multiplier * bought;
                    if (bought < quantity) {
                        if (bought > 0) {
                            RPGMIDlet.instance.inventory.spendGold(totalCost);
                        }

                        drawWrapped(partialText, charsPerLine);
                    } else {
                        RPGMIDlet.instance.inventory.spendGold(totalCost);
                        loadStock(selectedEquipment.itemId);
                        drawBuy(true);
                    }
                } else {
                    drawWrapped(noMoneyText, charsPerLine);
                }
            }
        } else {
            // Declining only redraws the buy screen with its counter.
            drawBuy(true);
        }

        canvas.flushGraphics();
        // The result stays on screen for one second before the keys are drained.
        TitleScreen.sleep(1000);

        while (canvas.getKeyStates() != 0) {
            ;
        }

    }

    /**
     * Paints the sell screen like drawBuy, with prices divided by multiplier. With selected true
     * it prints the owned count only when stock is known; an empty list instead shows the exit
     * message, blocks until a key is pressed and stops run().
     */
    public final void drawSell(boolean selected) {
        int row = 0;
        layers.paint(graphics, TitleScreen.offsetX, TitleScreen.offsetY);
        drawHeader();
        int visibleRows = Math.min(itemList.size(), rowsVisible);

        for (int index = 0; index < visibleRows; ++index) {
            Object entry = itemList.elementAt(scrollOffset + index);
            if (entry instanceof Item) {
                Item item = (Item) entry;
                if (cursorIndex == scrollOffset + index) {
                    graphics.setColor(highlightColor);
                    drawRowCursor(index);
                    selectedItem = item;
                    selectedEquipment = null;
                    loadStock(item.itemId);
                } else {
                    graphics.setColor(textColor);
                }

                itemIcon.setFrame(item.iconFrame);
                itemIcon.setPosition(iconX, listY + rowHeight * index);
                itemIcon.paint(graphics);
                // Integer division rounds the sale price down: price 7 with multiplier 2 sells for
                // 3.
                drawNumber(item.price / multiplier, valueX, valueY + rowHeight * index);
                graphics.drawString(item.displayName, iconX + itemIcon.getWidth(), listY + rowHeight * index, 0);
            } else if (entry instanceof Equipment) {
                Equipment equipment = (Equipment) entry;
                if (cursorIndex == scrollOffset + index) {
                    graphics.setColor(highlightColor);
                    drawRowCursor(index);
                    selectedEquipment = equipment;
                    selectedItem = null;
                    loadStock(equipment.itemId);
                } else {
                    graphics.setColor(textColor);
                }

                itemIcon.setFrame(equipment.category);
                itemIcon.setPosition(iconX, listY + rowHeight * index);
                itemIcon.paint(graphics);
                drawNumber(equipment.price / multiplier, valueX, valueY + rowHeight * index);
                graphics.drawString(equipment.displayName, iconX + itemIcon.getWidth(), listY + rowHeight * index, 0);
            }
        }

        drawSlots();
        drawDescription();
        drawScrollArrows();
        if (selected) {
            graphics.setColor(textColor);

            int remaining;
            for (remaining = 0; remaining < counterText.length; ++remaining) {
                if (counterText[remaining] == 47) {
                    counterPos = remaining + 1;
                }
            }

            counterText[counterPos - 1] = digitChars[10];
            counterText[counterPos] = digitChars[10];
            if (itemList.size() != 0) {
                if (stockInfo[0] != 0) {
                    remaining = stockInfo[1];
                    while (remaining > 0) {
                        int digit = remaining % 10;
                        counterText[counterPos - row] = digitChars[digit];
                        remaining = (remaining - digit) / 10;
                        ++row;
                    }

                    drawWrapped(counterText, charsPerLine);
                }
            } else {
                // nothing left to sell: wait for any key, then leave
                drawWrapped(emptyMessage.toCharArray(), charsPerLine);
                canvas.flushGraphics();

                // Polls every 500 ms through GameScreen.instance.canvas rather than this class's
                // canvas field.
                while (GameScreen.instance.canvas.getKeyStates() == 0) {
                    TitleScreen.sleep(500);
                }

                // run() finishes its current pass and then leaves its loop.
                running = false;
            }
        }

        TitleScreen.clearLowerArea(graphics);
    }

    /**
     * Asks to confirm selling quantity of the selected entry; on yes it removes that many from the
     * inventory, pays price / multiplier for each one actually removed, and drops the row when
     * none remain.
     */
    public final void sell() {
        while (canvas.getKeyStates() != 0) {
            ;
        }

        int keyStates = canvas.getKeyStates();
        boolean optionSelection = false;
        while (keyStates != GameCanvas.FIRE_PRESSED) {
            keyStates = canvas.getKeyStates();
            drawSell(false);
            graphics.setColor(textColor);
            graphics.drawString(sellTitle, titleX, titleY, 0);
            graphics.drawString(yesLabel, yesX, optionY, 0);
            graphics.drawString(noLabel, noX, optionY, 0);
            switch (keyStates) {
                case GameCanvas.LEFT_PRESSED:
                    optionSelection = true;
                    break;
                case GameCanvas.RIGHT_PRESSED:
                    optionSelection = false;
            }

            if (optionSelection) {
                graphics.setColor(highlightColor);
                graphics.drawString(yesLabel, yesX, optionY, 0);
                titleCursor.setPosition(yesCursorX, optionY);
            } else {
                graphics.setColor(highlightColor);
                graphics.drawString(noLabel, noX, optionY, 0);
                titleCursor.setPosition(noCursorX, optionY);
            }

            titleCursor.paint(graphics);
            canvas.flushGraphics();
            TitleScreen.sleep(100);
        }

        if (optionSelection) {
            if (selectedItem != null) {
                // removeItem returns how many were removed, and only those are paid. Example:
                // price 25, multiplier 2, 3 removed gives 3 * 12 = 36 gold.
                int sold = RPGMIDlet.instance.inventory.removeItem(selectedItem.itemId, quantity);
                int totalValue = selectedItem.price / multiplier;
                RPGMIDlet.instance.inventory.addGold(sold * totalValue);
                // No entry left means the last copy is gone: the row is removed and cursor and
                // scroll each step back one, clamped at 0. Example: selling out the entry at index
                // 3 with scrollOffset 1 leaves cursorIndex 2 and scrollOffset 0.
                if (RPGMIDlet.instance.inventory.getItemEntry(selectedItem.itemId) == null) {
                    itemList.removeElementAt(cursorIndex);
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }

                    --scrollOffset;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    selectedItem = null;
                } else {
                    loadStock(selectedItem.itemId);
                }
            } else if (selectedEquipment != null) {
                int sold = RPGMIDlet.instance.inventory.removeEquipment(selectedEquipment.itemId, quantity);
                int totalValue = selectedEquipment.price / multiplier;
                RPGMIDlet.instance.inventory.addGold(sold * totalValue);
                if (RPGMIDlet.instance.inventory.getEquipmentEntry(selectedEquipment.itemId) == null) {
                    itemList.removeElementAt(cursorIndex);
                    --cursorIndex;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                    }

                    --scrollOffset;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }

                    selectedEquipment = null;
                } else {
                    loadStock(selectedEquipment.itemId);
                }
            }

            // Only a confirmed sale clears the quantity; after no it keeps its value.
            quantity = 0;
        }

        drawSell(true);
        canvas.flushGraphics();
        TitleScreen.sleep(1000);
        TitleScreen.waitKeysReleased(canvas);
    }
}
