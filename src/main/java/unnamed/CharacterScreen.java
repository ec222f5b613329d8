/*
 * Runs the in-game character menu. `runLoop` reads the key state each frame, updates the current
 * view, repaints it through `paintScreen`, flushes the canvas and sleeps, until `finished` is set.
 * The command bar in mode 0 leads through `setMode` to five views: status, skill use, items,
 * equipment and settings. Each view keeps a sub-state byte that both the input code and the
 * painter switch on, so a new state has to be added in both places. Views cut their panels from
 * `bgSheet` on entry and drop them through `releaseSprites` on exit, while the digit, arrow, icon
 * and cursor sprites live as long as the screen. Heroes and stock are the shared
 * `RPGMIDlet.instance` objects, so using a skill or item, or swapping equipment, changes game
 * state at once, and `showMessage` and `choosePriority` run their own blocking draw loops from
 * inside an input step.
 */
package unnamed;

import current.Equipment;
import current.Hero;
import current.HeroLoader;
import current.Inventory;
import current.Item;
import current.RPGMIDlet;
import current.Skill;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class CharacterScreen
        extends UiLayout
{
    /**
     * Frame counter shared by every blinking arrow in this class. A blink state flips once the
     * counter passes `blinkFrames`, and the counter then restarts at 0.
     */
    private int frameTimer;
    /**
     * Position on the command bar, wrapped to 0..`lastCommandIndex` in mode 0, and also the frame
     * drawn by the command cursor sprites. Leaving a view sets `mode` to 0 directly instead of
     * calling `setMode(0)`, so the cursor stays on the command just used.
     */
    private int menuCursor;
    /**
     * Index into `characters` of the hero shown by the status, skill-use and equipment views. In
     * skill use this hero is the caster who pays the MP cost, and `drawNameList` reads this hero's
     * level for its level check.
     */
    private int charIndex;
    /**
     * Hero chosen as receiver in the skill and item target panels. Both panels reset it to 0 when
     * they open, and Up/Down wrap it around the party.
     */
    private int targetIndex;
    /**
     * Equipment slot under the cursor in mode 4, kept in 0..`equipmentSlotCount` - 1 by wrapping.
     * The equipment name box also stores it in `lastTextIndex`.
     */
    private int selectedSlot;
    /**
     * Cursor into `equipCandidates`, clamped rather than wrapped at both ends. `candidateCount` is
     * the list size taken when the popup opens.
     */
    private int candidateIndex;
    private int candidateCount;
    /**
     * Page of the candidate popup. `equipPageCount` is the candidate count divided by
     * `candidatesPerPage` and rounded up, so it is 0 when no piece fits and the page arrows stay
     * hidden.
     */
    private int equipPage;
    private int equipPageCount;
    /**
     * Cursor into `itemList`, clamped to 0..`itemMax`, where `itemMax` is the last index.
     * `itemPage` follows it as index / `itemsPerPage`.
     */
    private int itemIndex;
    private int itemMax;
    private int itemPage;
    private int itemPageCount;
    /**
     * Cursor into `skillList`. `listSize` caches the list length when the list is built, and
     * `listPage`/`listPageCount` page it by whatever page size the current view passed to
     * `loadSkillList`.
     */
    private int listIndex;
    private int listSize;
    private int listPage;
    private int listPageCount;
    /**
     * Row of the settings menu, wrapping over `menuLabels`. Fire gives rows 0 and 2 to 6 their own
     * actions, and row 1 reacts to Left and Right.
     */
    private int configIndex;
    /**
     * First visible line of the scrolling text pages in settings. `optionScrollMax` is the line
     * count minus `visibleRows`, so the deepest scroll ends exactly on the last line.
     */
    private int optionScroll;
    private int optionScrollMax;
    /**
     * Frames left on the result display after a skill or item is applied. It is set to 10 on use,
     * and the painter counts it down and then returns to the list.
     */
    private int animCounter;
    /**
     * Volume steps that grow by one on each repeated press in one direction, while the opposite
     * step is reset. Three Left presses from 50 give 49, 47 and 44.
     */
    private int volumeDownStep;
    private int volumeUpStep;
    /**
     * How many characters of width `charWidth` fit in 166 pixels, computed once by
     * `computeCharsPerLine`. Names longer than this scroll in the name box.
     */
    private int charPerLine;
    /**
     * Marquee state shared by every scrolling name box. `textScrollPos` is the first character
     * shown, `textScrollOffset` shifts the text right by whole characters while a name slides back
     * in, and `lastTextIndex` is the selection the state belongs to.
     */
    private int textScrollPos;
    private int textScrollOffset;
    private int lastTextIndex;
    /**
     * Sub-state of skill use: 0 picks the caster, 1 browses the skill grid, 2 picks a target, and
     * 3 shows the result for `animCounter` frames.
     */
    private byte subMode;
    /**
     * Sub-state of the item view: 0 browses the list, 1 picks a target, and 2 shows the result
     * before the list is rebuilt.
     */
    private byte itemSubMode;
    /**
     * Sub-state of the equipment view: 1 picks a slot and 2 picks a replacement from
     * `equipCandidates`. `setMode(4)` starts it at 1.
     */
    private byte equipSubMode;
    /**
     * Sub-state of settings: 0 is the menu, 1 scrolls `hintLabels`, 2 scrolls `optionLabels`
     * centred, and 3 shows `titleLabels` centred.
     */
    private byte configSubMode;
    /**
     * Panel sprites that exist only while their view is active. `setMode` creates them on entry
     * and `releaseSprites` sets them back to null on exit, so they must not be painted from
     * another mode.
     */
    private Sprite panelGapSprite;
    private Sprite paramsSprite;
    private Sprite atkDefLabelSprite;
    private Sprite mpPanelSprite;
    private Sprite skillPanelSprite;
    private Sprite mpBgSprite;
    private Sprite titleBarSprite;
    private Sprite itemPanelSprite;
    private Sprite equipPanelSprite;
    private Sprite equipSlotPanelSprite;
    private Sprite atkSprite;
    private Sprite defSprite;
    /**
     * The item or skill being applied. `applyEffect` and `drawTargetPanel` read whichever one
     * matches `mode`.
     */
    private Item selectedItem;
    private Skill selectedSkill;
    /**
     * Set when a used item's `linkedScriptId` loads events through `MapData.loadEvents`. A
     * non-null result also ends `runLoop`, and this class never clears the field.
     */
    public ActionHandler linkedScript;
    /**
     * Sub-state of the status view: 1 shows stats and slot names, 2 shows the hero's full skill
     * list in pages.
     */
    private byte subPhase;
    /**
     * Time in `System.currentTimeMillis()` units of the last marquee step. `nowMillis` holds the
     * current frame's reading.
     */
    private long lastScrollTime;
    /**
     * Chooses which of two heights the status-view arrows sit at, and is flipped through
     * `frameTimer`.
     */
    private boolean arrowBlinkOn;
    private long nowMillis;
    private Sprite panelTopSprite;
    /**
     * Blink flags of the up and down page arrows in the item and equipment views, one flag per
     * arrow but one shared counter.
     */
    private boolean scrollUpBlink;
    private Sprite panelLeftSprite;
    private boolean scrollDownBlink;
    private Sprite panelRightSprite;
    /**
     * True while the equipment view lists candidates for `selectedSlot`. It moves the title cursor
     * to the popup, hides the slot name box and draws the candidate popup with stat changes.
     */
    private boolean equipMode;
    /**
     * Labels of the priority popup, built on first use and then reused for the life of the screen.
     */
    private Vector priorityLabels;
    /**
     * True while the item view shows its hint panel. Any handled direction, fire or back key then
     * only hides it. It is also set when a skill is refused, but only the item view draws it.
     */
    private boolean hintShown;
    /**
     * Sizes of the translucent highlight buffers built in the constructor. Every `drawRGB` call
     * passes the same width as its scan length, so a buffer and its width must change together.
     */
    private int rowHighlightWidth;
    private int rowHighlightHeight;
    private int skillHighlightWidth;
    private int skillHighlightHeight;
    private int barWidth;
    private int barHeight;
    /**
     * Page sizes: candidates per popup page, item rows per page, and the two skill grid sizes that
     * the constructor resets once `gridColumns` is known.
     */
    private int candidatesPerPage;
    private int itemsPerPage;
    private int skillsPerPage;
    private int usableSkillsPerPage;
    /**
     * Text lines shown at once by the settings text pages, and the amount subtracted to get
     * `optionScrollMax`.
     */
    private int visibleRows;
    private GameCanvas canvas;
    private Graphics graphics;
    /**
     * Current top-level view, 0 to 5. `setMode` sets it on entry, while back keys set it straight
     * to 0.
     */
    private byte mode;
    /**
     * Party heroes copied from the roster once in the constructor, in party order, so later
     * changes to the roster vector are not seen by this screen.
     */
    private Hero[] characters;
    private int charCount;
    private Inventory inventory;
    /**
     * `bgImage` is drawn first in every `paintScreen` frame. `bgSheet` is the source sheet that
     * row and panel sprites are cut from, each placed at the spot it occupies on the sheet.
     */
    private Image bgImage;
    private Image bgSheet;
    /**
     * Backgrounds of the three hero rows in the main menu and target panels, cut from `bgSheet` in
     * the constructor.
     */
    private Sprite barSprite1;
    private Sprite barSprite2;
    private Sprite barSprite3;
    private int[] panelPixels;
    private int[] skillCellPixels;
    private int[] cursorPixels;
    /**
     * Command bar background and its two cursor strips: select style in mode 0 and entered style
     * elsewhere, both framed by `menuCursor`.
     */
    private Sprite cmdBgSprite;
    private Sprite cmdSelectSprite;
    private Sprite cmdEnterSprite;
    /**
     * One entry per party hero, indexed like `characters`. An entry is null when its image failed
     * to load.
     */
    private Sprite[] portraits;
    private Sprite[] nameSprites;
    /**
     * Digit strips with frames 0 to 9, 7 by 7 pixels each, drawn by `drawNumber` in three colours.
     */
    private Sprite redNumbers;
    private Sprite blueNumbers;
    private Sprite whiteNumbers;
    private Sprite titleCursor;
    private Sprite moneyBgSprite;
    private Sprite upDownArrow;
    private Sprite leftRightArrow;
    /**
     * One-pixel-wide gauge pieces with frame 0 as the left cap, 1 as the body and 2 as the right
     * cap, used by `drawGauge`.
     */
    private Sprite blueBarSprite;
    private Sprite redBarSprite;
    private Sprite stateBarSprite;
    /**
     * Icon strips. `itemIcon` frames are chosen by `Item.iconFrame`, equipment category or slot
     * number, and `skillIcon` frames by `Skill.iconFrame`.
     */
    private Sprite itemIcon;
    private Sprite skillIcon;
    /**
     * Popup background used by the item hint, `showMessage`, the priority popup and the candidate
     * popup. Each caller sets its position first.
     */
    private Sprite subBgSprite;
    private Sprite plusSprite;
    private Sprite minusSprite;
    /**
     * `skillList` holds `Skill` objects, `equipList` one `Equipment` or null per slot, and
     * `equipCandidates` the pieces offered for one slot.
     */
    private Vector skillList;
    private Vector equipList;
    private Vector equipCandidates;
    private Vector itemList;
    /**
     * Runs parallel to `itemList`: entry k holds item k's stack count as a string, so both are
     * filled and cleared together.
     */
    private Vector itemCounts;
    /**
     * Ends `runLoop` after the current frame. It is set by back in mode 0, by an item whose linked
     * events load, and by the save and exit rows in settings.
     */
    private boolean finished;
    /**
     * Local copy of `OptionsScreen.soundOn`, read to pick the ON/OFF text in settings.
     */
    private boolean soundOn;
    /**
     * Pixel width used for one character in marquee offsets, `charPerLine` and the target panel
     * title.
     */
    private int charWidth;
    /**
     * Number of columns in the skill grids, 1 or 2, returned by `computeCharsPerLine`.
     */
    private int gridColumns;
    /**
     * Enables test keys in the status view: a party flag toggle, a money and stock grant, and
     * level stepping with Game A/B. The constructor leaves it false.
     */
    private boolean debugEnabled;
    /**
     * Frames since the last handled key. Input is read only once it passes 3, and any key resets
     * it to 0, so a held key repeats every fourth frame while a fresh press after idling acts at
     * once.
     */
    private int keyPollCounter;

    /**
     * Builds the screen for the current party and stock, loads every sprite shared by the views,
     * and starts in mode 0. An exception in the loading block is printed and leaves the fields
     * after it unset.
     */
    public CharacterScreen(GameCanvas canvas, Graphics graphics)
    {
        this.debugEnabled = false;
        this.keyPollCounter = 0;
        // Highlight sizes, gauge bar size and list page sizes. The two skill page sizes are
        // overwritten at the end of the constructor once the column count is known.
        this.rowHighlightWidth = 168;
        this.rowHighlightHeight = 47;
        this.skillHighlightWidth = 78;
        this.skillHighlightHeight = 16;
        this.barWidth = 168;
        this.barHeight = 18;
        this.candidatesPerPage = 4;
        this.itemsPerPage = 7;
        this.skillsPerPage = 12;
        this.usableSkillsPerPage = 11;
        this.visibleRows = 6;


        this.canvas = canvas;
        this.graphics = graphics;
        try
        {
            // One portrait and one name sprite per party hero, in party order. `charIndex` and
            // `targetIndex` index these arrays, so they must stay below `charCount`.
            Vector heroes = RPGMIDlet.instance.heroRoster.partyHeroes;
            // An empty party gives zero-length arrays, and the list loaders then skip their work.
            this.charCount = heroes.size();
            this.characters = new Hero[this.charCount];
            this.portraits = new Sprite[this.charCount];
            this.nameSprites = new Sprite[this.charCount];
            for (int index = 0; index < this.charCount; index++)
            {
                this.characters[index] = (Hero) heroes.elementAt(index);
                // The portrait is loaded with an empty folder and the hero's `portraitName` as the file
                // name, and the name sprite uses `nameplateName` the same way. A failed load leaves that
                // entry null.
                this.portraits[index] = loadSprite(this.portraits[index], "", this.characters[index].portraitName, 0, 0);
                this.nameSprites[index] = loadSprite(this.nameSprites[index], "", this.characters[index].nameplateName, 0, 0);
            }
            // This is the same object as `RPGMIDlet.instance.inventory`. Stock changes made
            // through either reference elsewhere in this class hit one shared
            // stock.
            this.inventory = RPGMIDlet.instance.inventory;

            try
            {
                // If either image fails to load, the catch only prints it. A null `bgSheet` then
                // makes the cutting below throw into the outer catch, which skips every later load
                // in this block.
                this.bgImage = Image.createImage("/images/system/info_bg.png");
                this.bgSheet = Image.createImage("/images/system/info_bg2.png");
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            // Each row background is cut from `bgSheet` and placed at the coordinates it has on
            // the sheet, so it lines up with `bgImage`. The three rows are 52 pixels apart.
            this.barSprite1 = new Sprite(Image.createImage(this.bgSheet, 4, 22, 168, 47, 0));
            this.barSprite1.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 22);
            this.barSprite2 = new Sprite(Image.createImage(this.bgSheet, 4, 74, 168, 47, 0));
            this.barSprite2.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 74);
            this.barSprite3 = new Sprite(Image.createImage(this.bgSheet, 4, 126, 168, 47, 0));
            this.barSprite3.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 126);
            // Solid single-colour pixel buffers for `drawRGB` with alpha enabled. The alpha in
            // `highlightColor` decides how much of the panel shows through. The sizes are row highlight
            // 168x47, skill cell 78x16 and list cursor bar
            // 168x18.
            this.panelPixels = filledIntArray(this.rowHighlightWidth, this.rowHighlightHeight, highlightColor);
            this.skillCellPixels = filledIntArray(this.skillHighlightWidth, this.skillHighlightHeight, highlightColor);
            this.cursorPixels = filledIntArray(this.barWidth, this.barHeight, highlightColor);
            // Sizes of 0 keep an image as a single frame. The cursors, digits, arrows, gauges and
            // icons are cut into frames of the given size so `setFrame` can pick a piece.
            this.cmdBgSprite = loadSprite(this.cmdBgSprite, "system/", "info_cmd_bg.png", 0, 0);
            this.cmdBgSprite.setPosition(baseX, baseY);
            this.cmdSelectSprite = loadSprite(this.cmdSelectSprite, "system/", "info_cmd_select.png", 16, 17);
            this.cmdEnterSprite = loadSprite(this.cmdEnterSprite, "system/", "info_cmd_enter.png", 16, 17);
            this.redNumbers = loadSprite(this.redNumbers, "system/", "number_s_red.png", 7, 7);
            this.blueNumbers = loadSprite(this.blueNumbers, "system/", "number_s_blue.png", 7, 7);
            this.whiteNumbers = loadSprite(this.whiteNumbers, "system/", "number_s_white.png", 7, 7);
            this.titleCursor = loadSprite(this.titleCursor, "system/", "title_cursor.png", 0, 0);
            this.moneyBgSprite = loadSprite(this.moneyBgSprite, "system/", "info_money_bg.png", 0, 0);
            this.upDownArrow = loadSprite(this.upDownArrow, "system/", "info_updown.png", 15, 12);
            this.leftRightArrow = loadSprite(this.leftRightArrow, "system/", "info_leftright.png", 0, 0);
            this.redBarSprite = loadSprite(this.redBarSprite, "system/", "info_bar_red.png", 1, 3);
            this.blueBarSprite = loadSprite(this.blueBarSprite, "system/", "info_bar_blue.png", 1, 3);
            this.stateBarSprite = loadSprite(this.stateBarSprite, "system/", "info_statebar.png", 0, 0);
            this.itemIcon = loadSprite(this.itemIcon, "system/", "item_icon.png", 13, 13);
            this.skillIcon = loadSprite(this.skillIcon, "system/", "skill_icon.png", 13, 13);
            this.subBgSprite = loadSprite(this.subBgSprite, "system/", "info_sub.png", 0, 0);
            this.plusSprite = loadSprite(this.plusSprite, "system/", "info_plus.png", 0, 0);
            this.minusSprite = loadSprite(this.minusSprite, "system/", "info_nagative.png", 0, 0);
            this.skillList = new Vector();
            this.equipList = new Vector();
            this.equipCandidates = new Vector();
            this.itemList = new Vector();
            this.itemCounts = new Vector();
            // The settings texts are fetched once here, and the settings pages later derive
            // `optionScrollMax` from their lengths.
            this.optionLabels = UiStrings.getCreditsNames();
            this.hintLabels = UiStrings.getKeyHelpLines();
            this.titleLabels = UiStrings.getAppInfoLines();
            this.menuLabels = UiStrings.getMainMenuItems();

            // Entering mode 0 resets `menuCursor`. `mode` is still 0 here, so the release inside
            // `setMode` frees nothing.
            setMode((byte) 0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        this.finished = false;
        // Mirrors the global sound setting at open time. Only the settings toggle changes the two
        // together.
        this.soundOn = OptionsScreen.soundOn;
        // Must be set before `computeCharsPerLine`, which multiplies candidate counts by this
        // width.
        this.charWidth = graphics.getFont().stringWidth(UiStrings.getOneText());
        graphics.getFont().getHeight();
        // Also sets `charPerLine` as a side effect.
        this.gridColumns = computeCharsPerLine();
        // Page sizes of the skill lists. Mode 1 uses `skillsPerPage`
        // entries per page and mode 2 uses `usableSkillsPerPage`. A single column holds 6 per page, while
        // two columns give 12 in mode 1 and 11 in mode 2.
        this.skillsPerPage = (this.gridColumns == 1 ? 6 : 12);
        this.usableSkillsPerPage = (this.gridColumns == 1 ? 6 : 11);

        this.debugEnabled = false;
    }

    /**
     * Counts up until `charPerLine` characters of `charWidth` exceed 166 pixels, then backs off by
     * one, leaving the largest count that fits in `charPerLine`. It returns 1 column when four
     * characters are wider than 73 pixels and 2 otherwise. With `charWidth` 12 the loop stops at
     * 14 (168 > 166) and keeps 13, and 4 x 12 = 48 gives two columns.
     */
    private int computeCharsPerLine()
    {
        while (this.charPerLine * this.charWidth <= 166) {
            this.charPerLine += 1;
        }
        this.charPerLine -= 1;
        return this.charWidth << 2 > 73 ? 1 : 2;
    }

    /**
     * Returns the change a swap would make to attack (stat 0) or defense (any other stat): the new
     * piece's value minus the old one's. A missing old piece counts as 0 and a missing new piece
     * gives 0. Old attack 5 and new attack 12 give +7.
     */
    private static int statDifference(Equipment before, Equipment after, int stat)
    {
        int diff = 0;
        if (stat == 0)
        {
            if (after != null)
            {
                diff = after.attack - (before != null ? before.attack : 0);
            }
        }
        else if (after != null)
        {
            diff = after.defense - (before != null ? before.defense : 0);
        }
        return diff;
    }

    /**
     * Loads `/images/` + folder + fileName only when `sprite` is null, so a field that already
     * holds a sprite is returned unchanged and must be set to null before it can be reloaded. When
     * both sizes are at least 1 the image is cut into frames of that size, otherwise it is one
     * frame. On any failure the folder and file name are printed and null is returned.
     */
    private static Sprite loadSprite(Sprite sprite, String folder, String fileName, int width, int height)
    {
        if (sprite == null) {
            try
            {
                sprite = width >= 1 && height >= 1 ? new Sprite(Image.createImage("/images/" + folder + fileName), width, height) : new Sprite(Image.createImage("/images/" + folder + fileName));
            }
            catch (Exception ex)
            {
                Throwable error = ex;
                while (true)
                {
                    System.out.println("path = " + folder + " err!!");
                    System.err.println("image's name = " + fileName + " err!!");
                    error.printStackTrace();
                    try
                    {
                        sprite = null;
                        break;
                    }
                    catch (Exception next)
                    {
                        error = next;
                    }
                }
            }
        }
        return sprite;
    }

    /**
     * Enters a view: builds that view's panels from `bgSheet`, resets its cursors and sub-state,
     * then releases the sprites of the view being left and stores the new mode. It is called only
     * from the constructor and from mode 0, so the mode released is 0 and never the one just
     * built.
     */
    private void setMode(byte newMode)
    {
        byte previousMode = this.mode;
        switch (newMode)
        {
            case 0:
                this.menuCursor = 0;
                break;
            case 1:
                // Status panels: the top strip behind the hero row, the left and right columns,
                // and the 2-pixel gap between them. Each is placed where it sits on the sheet.
                this.panelTopSprite = new Sprite(Image.createImage(this.bgSheet, 4, 21, 168, 49, 0));
                this.panelTopSprite.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 21);
                this.panelLeftSprite = new Sprite(Image.createImage(this.bgSheet, 5, 72, 60, 109, 0));
                this.panelLeftSprite.setPosition(TitleScreen.offsetX + 5, TitleScreen.offsetY + 72);
                this.panelRightSprite = new Sprite(Image.createImage(this.bgSheet, 67, 72, 104, 109, 0));
                this.panelRightSprite.setPosition(TitleScreen.offsetX + 67, TitleScreen.offsetY + 72);
                this.panelGapSprite = new Sprite(Image.createImage(this.bgSheet, 65, 72, 2, 109, 0));
                this.panelGapSprite.setPosition(TitleScreen.offsetX + 65, TitleScreen.offsetY + 72);
                this.paramsSprite = loadSprite(this.paramsSprite, "system/", "info_params.png", 0, 0);
                this.paramsSprite.setPosition(statusPositions[0], statusPositions[1]);
                this.atkDefLabelSprite = loadSprite(this.atkDefLabelSprite, "system/", "info_params2.png", 28, 12);
                this.charIndex = 0;
                this.frameTimer = blinkFrames;
                // The status view opens on the stats page for the first hero, and the skill page
                // is reached with Down.
                this.subPhase = 1;
                // Fills `equipList` so the stats page can show the slot names.
                loadEquipList(this.charIndex);
                break;
            case 2:
                this.mpPanelSprite = new Sprite(Image.createImage(this.bgSheet, 4, 21, 168, 49, 0));
                this.mpPanelSprite.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 21);
                this.skillPanelSprite = new Sprite(Image.createImage(this.bgSheet, 4, 71, 168, 106, 0));
                this.skillPanelSprite.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 71);
                this.mpBgSprite = loadSprite(this.mpBgSprite, "system/", "info_mp_bg.png", 0, 0);
                this.mpBgSprite.setPosition(baseX + 131, baseY + 160);
                this.titleBarSprite = new Sprite(Image.createImage(this.bgSheet, 2, 2, 172, 24, 0));
                this.titleBarSprite.setPosition(TitleScreen.offsetX + 2, TitleScreen.offsetY + 2);
                // The caster starts at the first hero. `subMode` is not reset here, but mode 2 is
                // left only from sub-state 0, so it reopens on the caster picker.
                this.charIndex = 0;
                this.targetIndex = 0;
                break;
            case 3:
                this.itemPanelSprite = new Sprite(Image.createImage(this.bgSheet, 2, 21, 172, 156, 0));
                this.itemPanelSprite.setPosition(TitleScreen.offsetX + 2, TitleScreen.offsetY + 21);
                this.titleBarSprite = new Sprite(Image.createImage(this.bgSheet, 2, 2, 172, 24, 0));
                this.titleBarSprite.setPosition(TitleScreen.offsetX + 2, TitleScreen.offsetY + 2);
                this.frameTimer = blinkFrames;
                // The default order lists items before equipment.
                loadItemList(0);
                this.targetIndex = 0;
                // `itemSubMode` keeps its value from the last visit. Back leaves the item view
                // only from sub-state 0.
                this.hintShown = false;
                break;
            case 4:
                this.equipPanelSprite = new Sprite(Image.createImage(this.bgSheet, 4, 21, 168, 62, 0));
                this.equipPanelSprite.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 21);
                this.equipSlotPanelSprite = new Sprite(Image.createImage(this.bgSheet, 4, 84, 168, 93, 0));
                this.equipSlotPanelSprite.setPosition(TitleScreen.offsetX + 4, TitleScreen.offsetY + 84);
                this.atkSprite = loadSprite(this.atkSprite, "system/", "info_atk.png", 0, 0);
                this.atkSprite.setPosition(baseX + 11, baseY + 70);
                this.defSprite = loadSprite(this.defSprite, "system/", "info_def.png", 0, 0);
                this.defSprite.setPosition(baseX + 75, baseY + 70);
                // The equipment view starts on the first hero's first slot, in slot-picking state
                // with the slot names loaded.
                this.charIndex = 0;
                this.selectedSlot = 0;
                this.candidateIndex = 0;
                loadEquipList(this.charIndex);
                this.equipSubMode = 1;
                break;
            case 5:
                // Only the menu row is reset. `configSubMode` keeps its value, and back from the
                // menu (sub-state 0) is the only way back to mode 0.
                this.configIndex = 0;
        }
        releaseSprites(previousMode);
        this.mode = newMode;
    }

    /**
     * One entry per slot for `equipmentSlotCount` slots, in slot order, with null for an empty slot (id
     * 0). `getEquipIds()` must return at least `equipmentSlotCount` ids. Does nothing when the party is
     * empty, leaving the old list.
     */
    private void loadEquipList(int index)
    {
        if (this.charCount > 0)
        {
            // Ids come from the hero and pieces from the shared stock catalogue, so element `slot`
            // of `equipList` always belongs to slot `slot`.
            int[] equipIds = this.characters[index].getEquipIds();
            this.equipList.removeAllElements();

            for (int slot = 0; slot < this.equipmentSlotCount; slot++)
            {
                Equipment equip = null;
                if (equipIds[slot] != 0) {
                    equip = RPGMIDlet.instance.inventory.getEquipment(equipIds[slot]);
                }
                this.equipList.addElement(equip);
            }
        }
    }

    /**
     * Rebuilds `equipCandidates` for one hero and slot from the shared equipment stock. Only
     * pieces whose `category` equals the slot number and whose `allowedHeroes` contains the hero's
     * id are listed. Exceptions are printed and leave a partly built list.
     */
    private void loadCandidateList(int index, int slot)
    {
        try
        {
            if (this.charCount > 0)
            {
                Hero hero = this.characters[index];
                // The unequip entry is added first and only when the slot is occupied, so in that
                // case candidate 0 means taking the piece off.
                this.equipCandidates.removeAllElements();
                if (hero.getEquipment(slot) != null)
                {
                    Equipment none = new Equipment(UiStrings.getNoneText(), UiStrings.getUnequipText());
                    this.equipCandidates.addElement(none);
                }
                // Candidates follow the order of the stock's `equipmentEntries`, and entry[0] of
                // each row is the equipment id.
                int size = RPGMIDlet.instance.inventory.equipmentEntries.size();
                for (int row = 0; row < size; row++)
                {
                    int[] entry = (int[])RPGMIDlet.instance.inventory.equipmentEntries.elementAt(row);
                    Equipment equip = RPGMIDlet.instance.inventory.getEquipment(entry[0]);
                    if (equip != null)
                    {
                        if (equip.category == slot)
                        {
                            int[] allowed = equip.allowedHeroes;
                            if (allowed != null) {
                                // A piece is added once for each element of `allowedHeroes` that
                                // equals the hero's id.
                                for (int k = 0; k < allowed.length; k++) {
                                    if (allowed[k] == hero.id) {
                                        this.equipCandidates.addElement(equip);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws one hero row shifted down by `rowOffset`. With `highlight` set and `index ==
     * selected`, the row also gets the translucent panel, a portrait nudged by `portraitOffsetX`,
     * and the title cursor.
     */
    private void drawCharacterRow(int index, int selected, int rowOffset, int extra1, int extra2, int extra3, int extra4, boolean highlight)
    {
        if (highlight && index == selected)
        {
            // The last argument enables alpha in `drawRGB`, so the `highlightColor` colour blends over
            // the background instead of hiding it.
            this.graphics.drawRGB(this.panelPixels, 0, this.rowHighlightWidth, heroHighlightX, heroHighlightY + rowOffset, this.rowHighlightWidth, this.rowHighlightHeight, true);
            // The highlighted row draws its portrait shifted by `portraitOffsetX` and the title
            // cursor on top of the translucent panel. Other rows draw the portrait at its plain
            // spot.
            this.portraits[index].setPosition(heroRowPositions[0] + portraitOffsetX, heroRowPositions[1] + rowOffset);
            this.portraits[index].paint(this.graphics);
            this.titleCursor.setPosition(heroCursorX, heroCursorY + rowOffset);
            this.titleCursor.paint(this.graphics);
        }
        else
        {
            this.portraits[index].setPosition(heroRowPositions[0], heroRowPositions[1] + rowOffset);
            this.portraits[index].paint(this.graphics);
        }
        // The state bar, name plate, numbers and gauges below are drawn for every row, highlighted
        // or not, at the same `rowOffset`.
        this.stateBarSprite.setPosition(heroRowPositions[4], heroRowPositions[5] + rowOffset);
        this.stateBarSprite.paint(this.graphics);
        // A name plate whose image failed to load is skipped.
        if (this.nameSprites[index] != null)
        {
            this.nameSprites[index].setPosition(heroRowPositions[2], heroRowPositions[3] + rowOffset);
            this.nameSprites[index].paint(this.graphics);
        }
        // Anchor 24 is RIGHT|TOP, so each number ends at its x. The pairs are current/maximum:
        // `getHp`/`getMaxHp(0)` with the red gauge and `getMp`/`getMaxMp` with
        // the blue gauge.
        drawNumber(this.graphics, this.whiteNumbers, this.characters[index].getHp(), heroRowPositions[6], heroRowPositions[7] + rowOffset, directionSteps[0], 24);
        drawNumber(this.graphics, this.whiteNumbers, this.characters[index].getMaxHp(0), heroRowPositions[8], heroRowPositions[9] + rowOffset, directionSteps[0], 24);
        drawGauge(this.graphics, this.redBarSprite, this.characters[index].getHp(), this.characters[index].getMaxHp(0), heroRowPositions[10], heroRowPositions[11] + rowOffset, gaugeLength);
        drawNumber(this.graphics, this.whiteNumbers, this.characters[index].getMp(), heroRowPositions[12], heroRowPositions[13] + rowOffset, directionSteps[0], 24);
        drawNumber(this.graphics, this.whiteNumbers, this.characters[index].getMaxMp(), heroRowPositions[14], heroRowPositions[15] + rowOffset, directionSteps[0], 24);
        drawGauge(this.graphics, this.blueBarSprite, this.characters[index].getMp(), this.characters[index].getMaxMp(), heroRowPositions[16], heroRowPositions[17] + rowOffset, gaugeLength);
        // Level, experience and the amount for the next level end the row. The last is drawn in
        // red digits.
        drawNumber(this.graphics, this.whiteNumbers, this.characters[index].getLevel(), heroRowPositions[18], heroRowPositions[19] + rowOffset, directionSteps[0], 24);
        drawNumber(this.graphics, this.whiteNumbers, this.characters[index].getExp(), heroRowPositions[20], heroRowPositions[21] + rowOffset, directionSteps[0], 24);
        drawNumber(this.graphics, this.redNumbers, this.characters[index].getNextExp(), heroRowPositions[22], heroRowPositions[23] + rowOffset, directionSteps[0], 24);
    }

    /**
     * Rebuilds `skillList` from the hero's skill ids and resets the cursor to the first entry of
     * the first page. With `usableOnly` set, only categories 0 and 2 are kept. Does nothing for an
     * empty party.
     */
    private void loadSkillList(int index, int perPage, boolean usableOnly)
    {
        if (this.charCount > 0)
        {
            Hero hero = this.characters[index];
            this.skillList.removeAllElements();
            int size = hero.getSkillIds().size();
            for (int row = 0; row < size; row++)
            {
                // Skill ids are stored as decimal strings. A non-numeric id throws
                // `NumberFormatException` out of this method.
                Skill skill = new Skill(Integer.parseInt((String)hero.getSkillIds().elementAt(row)));
                // Only the usable-only list drops categories other than 0 and 2. The status page
                // lists every skill.
                if ((!usableOnly) || (skill.category == 0) || (skill.category == 2)) {
                    this.skillList.addElement(skill);
                }
            }
            // `listSize` counts the filtered list, and the skill-use cursor clamps against it.
            this.listSize = this.skillList.size();
            // The page count rounds up: 13 skills at 11 per page give 1 + 1 = 2 pages. An empty
            // list still gets 1 page, so `listPageCount - 1` stays a valid last page.
            this.listPageCount = (this.skillList.size() > 0 ? this.skillList.size() / perPage : 1);
            if (this.skillList.size() % perPage != 0) {
                this.listPageCount += 1;
            }
            this.listPage = 0;
            this.listIndex = 0;
        }
    }

    /**
     * Sets a hero to `level` using the loaded table for that level. It refills both current values
     * to their maxima and rebuilds the skill list from the learning table.
     */
    public static void setHeroLevel(int level, Hero hero)
    {
        // Going by the setters they feed, `stats` holds in order: experience for the next level,
        // max HP, max MP, strength, vitality, agility, intelligence, hit, evasion and magic
        // attack.
        int[] stats = new HeroLoader().loadLevelStats(hero.id, level);
        // Must come before the learning loop, which compares each row's level with `getLevel()`.
        hero.setLevel(level);
        hero.setNextExp(stats[0]);
        hero.setMaxHp(stats[1]);
        hero.setHp(hero.getMaxHp(0));
        hero.setMaxMp(stats[2]);
        hero.setMp(hero.getMaxMp());
        hero.setStrength(stats[3]);
        hero.setVitality(stats[4]);
        hero.setAgility(stats[5]);
        hero.setIntelligence(stats[6]);
        hero.setHit(stats[7]);
        hero.setEvasion(stats[8]);
        hero.setMagicAttack(stats[9]);
        // Skill ids are cleared and rebuilt from scratch, so skills added any other way are lost on
        // every level change.
        hero.getSkillIds().removeAllElements();

        // Each learning row is [required level, skill learned, skill removed]. Rows at or below
        // the new level are applied in table order, so a later row can drop a skill an earlier row
        // added.
        int[][] learning = hero.getLearningTable();
        if (learning != null) {
            for (int row = 0; row < learning.length; row++) {
                if (learning[row][0] <= hero.getLevel())
                {
                    if (learning[row][2] != 0) {
                        // Ids pass through `new Skill(...)` and are stored as the decimal string
                        // of its `skillId`, the form `loadSkillList` parses back.
                        hero.removeSkillId(String.valueOf(new Skill(learning[row][2]).skillId));
                    }
                    hero.addSkillId(String.valueOf(new Skill(learning[row][1]).skillId));
                }
            }
        }
    }

    /**
     * Applies the selected skill (type 2) or item (type 3) to one hero. The result is capped at
     * `getMaxHp(0)` but has no lower bound, so it can go below zero.
     */
    private void applyEffect(Hero hero, byte effectType)
    {
        // MP read on entry. The item branch writes it back at the end whether or not it changed.
        int mp = hero.getMp();
        switch (effectType)
        {
            case 2:
            {
                Skill skill = this.selectedSkill;
                int effect;
                int resist;
                // A positive power is reduced by `getMagicDefense()` percent of the target, while a
                // negative power is applied in full.
                if (skill.power > 0)
                {
                    effect = skill.power;
                    resist = hero.getMagicDefense();
                }
                else if (skill.power < 0)
                {
                    effect = skill.power;
                    resist = 0;
                }
                else
                {
                    resist = 0;
                    effect = 0;
                }
                // `variance` is a percentage. The random term takes the top 16 bits of `nextInt()`
                // modulo 2 x variance + 1, giving an integer from -variance to variance, and adds
                // that share of `effect`.
                int variance = skill.variance;
                // random spread of +/- variance percent
                int total = effect + (variance == 0 ? 0 : (random.nextInt() >>> 16) % ((variance << 1) + 1) - variance) * effect / 100;
                // Power 100, variance 10 and a roll of +5 give total 105. With magic defense 20
                // the hero loses 80 x 105 / 100 = 84 HP. Power -50 with no variance gives total
                // -50 and raises HP by 50, up to the maximum.
                int hp = hero.getHp() - (100 - resist) * total / 100;
                hero.setHp(hp > hero.getMaxHp(0) ? hero.getMaxHp(0) : hp);
                break;
            }
            case 3:
            {
                int effect;
                // A positive item power heals: power 30 makes effect -30, which subtracted from HP
                // adds 30.
                if (this.selectedItem.power > 0) {
                    effect = this.selectedItem.power * -1;
                } else if (this.selectedItem.power < 0) {
                    // Harm is reduced by `getDefense()` times `defenseRate` / 20. Power -10, `getDefense()` 30,
                    // defenseRate 2 gives 10 - 3 = 7.
                    effect = this.selectedItem.power * -1 - hero.getDefense() * this.selectedItem.defenseRate / 20;
                } else {
                    effect = 0;
                }
                if (this.selectedItem.mpPower != 0)
                {
                    // The mpPower raises MP, capped at `getMaxMp()`.
                    mp = hero.getMp() + this.selectedItem.mpPower;
                    if (mp > hero.getMaxMp()) {
                        mp = hero.getMaxMp();
                    }
                }
                // A positive effect (harm) is doubled, so the example of 7 above takes 14 HP,
                // while healing keeps its value. If the defense term outweighs a negative power,
                // effect turns negative and the item heals instead.
                effect = (effect > 0 ? 2 : 1) * (effect * 20 / 20);

                // advances the random generator; the value is not used
                int roll = random.nextInt() >>> 16;

                int total = effect + effect * 0 / 100;
                int hp = hero.getHp() - total;
                hero.setHp(hp > hero.getMaxHp(0) ? hero.getMaxHp(0) : hp);

                // When the item has no mpPower, `mp` still holds the value read at entry, and
                // this writes it back unchanged.
                hero.setMp(mp);
                break;
            }
        }
    }

    /**
     * Blocks until a key is pressed. It first waits for every key to be released so the confirming
     * press does not close it at once, then redraws the popup every `frameDelay` ms. Text wraps at
     * four characters per row, `margin` pixels apart.
     */
    private void showMessage(String message, int option)
    {
        while (this.canvas.getKeyStates() != 0) {}
        // Four characters per row, rounded up. A 13-character message fills 4 rows.
        int rows = (message.length() + 3) / 4;
        int textX = baseX + 40;
        int textY = baseY + 95;
        int lineSpacing = margin;
        while (true)
        {
            this.subBgSprite.setPosition(subPanelPositions[0], subPanelPositions[1]);
            this.subBgSprite.paint(this.graphics);
            this.graphics.setColor(TitleScreen.titleColor);
            for (int row = 0; row < rows; row++) {
                // The last row takes the remainder, so a 13-character message ends with a
                // 1-character row that starts at index 12.
                if ((row == rows - 1) && (message.length() % 4 != 0)) {
                    this.graphics.drawSubstring(message, row << 2, message.length() % 4, textX, textY + lineSpacing * row, 20);
                } else {
                    this.graphics.drawSubstring(message, row << 2, 4, textX, textY + lineSpacing * row, 20);
                }
            }
            this.canvas.flushGraphics();
            // Any nonzero key state closes the popup and returns to the input step that opened it.
            if (this.canvas.getKeyStates() != 0) {
                return;
            }
            try
            {
                Thread.sleep(frameDelay);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Draws one page of `Skill` names in a grid: k % columns gives the column and k / columns the
     * row. The selected entry's full `name` also goes into the name box at `skillMenuPositions[8..9]`
     * and scrolls there when longer than `charPerLine`. Passing -1 as `selected` draws the grid
     * only.
     */
    private void drawSkillNames(Graphics graphics, Vector list, int selected, int page, int perPage, int pageCount, int columns, int x, int y, int stepX, int stepY)
    {
        if (list.size() > 0)
        {
            // Entries on this page: `perPage` on every page but the last, which holds the
            // remainder, or a full page when the size divides evenly. 13 skills at 11 per page
            // give 11 on page 0 and 2 on page 1.
            int count = page == pageCount - 1 ? (list.size() % perPage != 0 ? list.size() % perPage : perPage) : perPage;
            for (int k = 0; k < count; k++)
            {
                // `index` is the position in the whole list, so `selected` must be a list index,
                // not a position on the page.
                int index = page * perPage + k;
                int col = k % columns;
                int row = k / columns;
                Skill skill = (Skill)list.elementAt(index);
                graphics.setColor(TitleScreen.titleColor);
                if (selected == index) {



                    // A new selection restarts the marquee. The state is shared with the other
                    // name boxes, each of which stores its own index here, so moving between lists
                    // at the same index keeps the scroll position.
                    if (this.lastTextIndex != selected)
                    {
                        this.lastTextIndex = selected;
                        this.textScrollPos = 0;
                        this.textScrollOffset = 0;
                    }




                    graphics.setColor(TitleScreen.hintColor);
                    int length = skill.name.length();
                    // A name that fits is drawn whole. A longer one shows `charPerLine` characters
                    // from `textScrollPos`, then a shrinking tail, then nothing for a few steps,
                    // and then slides back in from the right while `textScrollOffset` counts down
                    // from `charPerLine` - 1 to 0.
                    if (length <= this.charPerLine) {
                        graphics.drawString(skill.name, skillMenuPositions[8], skillMenuPositions[9], 20);
                    } else if (length - this.textScrollPos >= this.charPerLine) {
                        graphics.drawSubstring(skill.name, this.textScrollPos, this.charPerLine - this.textScrollOffset, skillMenuPositions[8] + this.textScrollOffset * this.charWidth, skillMenuPositions[9], 20);
                    } else if (this.textScrollPos < length) {
                        graphics.drawSubstring(skill.name, this.textScrollPos, length - this.textScrollPos - this.textScrollOffset, skillMenuPositions[8] + this.textScrollOffset * this.charWidth, skillMenuPositions[9], 20);
                    }
                    this.nowMillis = System.currentTimeMillis();

                    long elapsed = this.nowMillis - this.lastScrollTime;
                    int delay;
                    // Holds 2000 ms when the name sits fully at its start (pos 0, offset 0), and
                    // steps every 300 ms otherwise. The hold is measured from `lastScrollTime`, so
                    // a stale time makes the first step come early.
                    if (this.textScrollPos == 0) {
                        delay = this.textScrollOffset == 0 ? 1700 : 0;
                    } else {
                        delay = 0;
                    }
                    delay += 300;
                    if (elapsed > delay)
                    {
                        this.lastScrollTime = this.nowMillis;
                        // Each step first pulls a re-entering name one character left, and the
                        // start position advances only at offset 0. With `charPerLine` 13 and a
                        // 16-character name, positions 16 to 18 draw nothing, and position 19
                        // restarts at offset 12 so the first character appears at the right edge.
                        this.textScrollOffset -= 1;
                        if (this.textScrollOffset < 0)
                        {
                            this.textScrollOffset = 0;
                            this.textScrollPos += 1;
                        }
                        if (this.textScrollPos >= length + 3)
                        {
                            this.textScrollPos = 0;
                            this.textScrollOffset = (this.charPerLine - 1);
                        }
                    }
                    graphics.setColor(TitleScreen.menuColor);
                }
                // The grid cell shows `displayName` in the colour left set above: `menuColor` for
                // the selected entry and `titleColor` otherwise.
                graphics.drawString(skill.displayName, col * stepX + x, row * stepY + y, 20);
            }
        }
    }

    /**
     * Draws one page of a list, with paging as in `drawSkillNames`. Type 0 draws strings centred on
     * x. Type 1 draws `Equipment` entries and runs the name-box marquee at `nameBoxX`/`nameBoxY` for
     * the selected one. Other types draw nothing.
     */
    private void drawNameList(Graphics graphics, Vector list, int type, int selected, int page, int perPage, int pageCount, int x, int y, int stepY, boolean checkLevel)
    {
        if (list.size() > 0)
        {
            int count;
            if (page == pageCount - 1) {
                // Same last-page rule as `drawSkillNames`.
                count = list.size() % perPage != 0 ? list.size() % perPage : perPage;
            } else {
                count = perPage;
            }
            if (type == 0)
            {
                for (int k = 0; k < count; k++)
                {
                    int index = page * perPage + k;
                    if (index == selected) {
                        graphics.setColor(TitleScreen.menuColor);
                    } else {
                        graphics.setColor(TitleScreen.titleColor);
                    }
                    graphics.drawString((String)list.elementAt(index), x, k * stepY + y, 17);
                }
            }
            else if (type == 1) {
                for (int k = 0; k < count; k++)
                {
                    int index = page * perPage + k;
                    // Type 1 runs the same marquee as `drawSkillNames`, but in the box at
                    // `nameBoxX`/`nameBoxY`, and uses the list index as its `lastTextIndex`.
                    if (index == selected)
                    {
                        graphics.setColor(TitleScreen.hintColor);
                        Equipment equip = (Equipment)list.elementAt(index);
                        int length = equip.name.length();
                        if (this.lastTextIndex != selected) {
                            this.lastTextIndex = selected;
                            this.textScrollPos = 0;
                            this.textScrollOffset = 0;
                        }
                        length = equip.name.length();
                        graphics.setColor(TitleScreen.hintColor);
                        if (length <= this.charPerLine) {
                            graphics.drawString(equip.name, nameBoxX, nameBoxY, 20);
                        } else if (length - this.textScrollPos >= this.charPerLine) {
                            graphics.drawSubstring(equip.name, this.textScrollPos, this.charPerLine - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                        } else if (this.textScrollPos < length) {
                            graphics.drawSubstring(equip.name, this.textScrollPos, length - this.textScrollPos - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                        }
                        this.nowMillis = System.currentTimeMillis();
                        long elapsed = this.nowMillis - this.lastScrollTime;
                        int delay;
                        if (this.textScrollPos == 0) {
                            delay = this.textScrollOffset == 0 ? 1700 : 0;
                        } else {
                            delay = 0;
                        }
                        delay += 300;
                        if (elapsed > delay)
                        {
                            this.lastScrollTime = this.nowMillis;
                            this.textScrollOffset -= 1;
                            if (this.textScrollOffset < 0)
                            {
                                this.textScrollOffset = 0;
                                this.textScrollPos += 1;
                            }
                            if (this.textScrollPos >= length + 3)
                            {
                                this.textScrollPos = 0;
                                this.textScrollOffset = (this.charPerLine - 1);
                            }
                        }
                        graphics.setColor(TitleScreen.menuColor);
                    }
                    else
                    {
                        graphics.setColor(TitleScreen.titleColor);
                    }
                    // With `checkLevel` set, pieces whose `requiredLevel` is above the current
                    // hero's `getLevel()` get a fixed warning colour, even when selected.
                    if ((checkLevel) && (this.characters[this.charIndex].getLevel() < ((Equipment)list.elementAt(index)).requiredLevel)) {
                        graphics.setColor(9830420);
                    }
                    graphics.drawString(((Equipment)list.elementAt(index)).displayName, x, k * stepY + y, 20);
                }
            }
        }
    }

    /**
     * Draws the icons for one page, with paging and grid layout matching `drawSkillNames`. The frame
     * depends on `mode`. In mode 3 an `Item` uses `iconFrame` and `Equipment` uses its
     * `category`, which is the same frame the slot lists use. Modes 1 and 2 use `Skill.iconFrame`,
     * and other modes use frame 0.
     */
    private void drawIconList(Graphics graphics, Vector list, Sprite sprite, int page, int perPage, int pageCount, int columns, int x, int y, int stepX, int stepY)
    {
        if (list.size() > 0)
        {
            int count = page == pageCount - 1 ? (list.size() % perPage != 0 ? list.size() % perPage : perPage) : perPage;
            for (int k = 0; k < count; k++)
            {
                int index = page * perPage + k;
                int col = k % columns;
                int row = k / columns;
                int frame;
                if (this.mode == 3) {
                    Object entry = list.elementAt(index);
                    if ((entry instanceof Item)) {
                        frame = ((Item)entry).iconFrame;
                    } else if ((entry instanceof Equipment)) {
                        frame = ((Equipment)entry).category;
                    } else {
                        frame = 0;
                    }
                } else if ((this.mode == 2) || (this.mode == 1)) {
                    frame = ((Skill)list.elementAt(index)).iconFrame;
                } else {
                    frame = 0;
                }
                sprite.setFrame(frame);
                // Icons use the same cell layout as the names, so callers pass the same page,
                // column count and cell steps to both calls to keep each icon beside its name.
                sprite.setPosition(col * stepX + x, row * stepY + y);
                sprite.paint(graphics);
            }
        }
    }

    /**
     * Fills `value / max` of `length` pixels, one pixel column at a time, using the cap and body
     * frames. Value 30 of 120 on a 40-pixel gauge gives 10 columns: frame 0 at x, frame 1 from x+1
     * to x+8, and frame 2 at x+9. A value of 0 draws nothing, and so does a negative value, whose
     * width comes out negative.
     */
    private static void drawGauge(Graphics graphics, Sprite sprite, int value, int max, int x, int y, int length)
    {
        int fillWidth = (int)((double) value / max * length);
        if (value != 0) {
            for (int px = x; px < fillWidth + x; px++)
            {
                if (px == x) {
                    sprite.setFrame(0);
                } else if (px == fillWidth + x - 1) {
                    sprite.setFrame(2);
                } else {
                    sprite.setFrame(1);
                }
                sprite.setPosition(px, y);
                sprite.paint(graphics);
            }
        }
    }

    /**
     * Returns width x height copies of `value`, laid out row by row for `drawRGB` with scan length
     * `width`.
     */
    private static int[] filledIntArray(int width, int height, int value)
    {
        int[] values = new int[width * height];
        for (int k = 0; k < values.length; k++) {
            values[k] = value;
        }
        return values;
    }

    /**
     * Draws `value` as digit frames of `sprite`, most significant first, each cell the sprite
     * width plus `spacing` apart, and positions the block by a Graphics anchor. For a negative
     * value the minus sprite is drawn just left of where the digits start.
     */
    private void drawNumber(Graphics graphics, Sprite sprite, int value, int x, int y, int spacing, int align)
    {
        int negative = 0;
        int abs = Math.abs(value);
        int digitCount;
        if (value < 0)
        {
            value = -value;
            digitCount = 0;
            negative = 1;
        }
        else
        {
            digitCount = 0;
        }
        // Counts the digits of the absolute value. The do-while gives 0 one digit.
        do
        {
            digitCount++;
            abs /= 10;
        }
        while (abs != 0);
        // Anchors use the Graphics bits HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16 and BOTTOM
        // 32. A value with no case, such as 20 (LEFT|TOP), draws from x, y unshifted. With 24
        // (RIGHT|TOP), 305 at x 100 with 7-pixel digits and spacing 1 moves x to 76, so the digits
        // sit at 76, 84 and 92 and end at 99.
        switch (align)
        {
            case 6:
                y -= sprite.getHeight() / 2;
                break;
            case 24:
                x -= (sprite.getWidth() + spacing) * digitCount;
                break;
            case 17:
                x -= (sprite.getWidth() + spacing) * digitCount / 2;
                break;
            case 3:
                x -= (sprite.getWidth() + spacing) * digitCount / 2;
                y -= sprite.getHeight() / 2;
                break;
            case 36:
                y -= sprite.getHeight();
                break;
            case 10:
                x -= (sprite.getWidth() + spacing) * digitCount;
                y -= sprite.getHeight() / 2;
                break;
            case 40:
                x -= (sprite.getWidth() + spacing) * digitCount;
                y -= sprite.getHeight();
                break;
            case 33:
                x -= (sprite.getWidth() + spacing) * digitCount / 2;
                y -= sprite.getHeight();
        }
        for (int place = digitCount; place > 0; place--)
        {
            int digit;
            if (place == 1)
            {
                digit = value % 10;
            }
            else
            {
                // `divisor` is 10 to the power place - 1, so for 305 at place 3 it is 100 and the
                // digit is 3.
                int divisor = 1;
                for (int exp = place; exp > 1; exp--) {
                    divisor *= 10;
                }
                digit = value / divisor % 10;
            }
            sprite.setFrame(digit);
            sprite.setPosition((digitCount - place) * (sprite.getWidth() + spacing) + x, y);
            sprite.paint(graphics);
        }
        if (negative != 0)
        {
            this.minusSprite.setPosition(x - this.minusSprite.getWidth(), y);
            this.minusSprite.paint(graphics);
        }
    }

    /**
     * Rebuilds `itemList` and the parallel `itemCounts` from the shared stock. Type 0 lists items
     * then equipment, type 1 lists equipment then items, and any other type leaves both empty.
     * Stock rows whose id does not resolve are skipped in both vectors together.
     */
    private void loadItemList(int type)
    {
        this.itemList.removeAllElements();
        this.itemCounts.removeAllElements();
        switch (type)
        {
            case 0:
                for (int row = 0; row < this.inventory.itemEntries.size(); row++)
                {
                    int[] entry = (int[])this.inventory.itemEntries.elementAt(row);
                    Item item = RPGMIDlet.instance.inventory.getItem(entry[0]);
                    if (item != null)
                    {
                        this.itemList.addElement(item);
                        // Counts are stored as strings so `drawNameList` type 0 can draw them
                        // directly beside the names.
                        this.itemCounts.addElement(Integer.toString(entry[1]));
                    }
                }
                for (int row = 0; row < this.inventory.equipmentEntries.size(); row++)
                {
                    int[] entry = (int[])this.inventory.equipmentEntries.elementAt(row);
                    Equipment equip = RPGMIDlet.instance.inventory.getEquipment(entry[0]);
                    if (equip != null)
                    {
                        this.itemList.addElement(equip);
                        this.itemCounts.addElement(Integer.toString(entry[1]));
                    }
                }
                break;
            case 1:
                for (int row = 0; row < this.inventory.equipmentEntries.size(); row++)
                {
                    int[] entry = (int[])this.inventory.equipmentEntries.elementAt(row);
                    Equipment equip = RPGMIDlet.instance.inventory.getEquipment(entry[0]);
                    if (equip != null)
                    {
                        this.itemList.addElement(equip);
                        this.itemCounts.addElement(Integer.toString(entry[1]));
                    }
                }
                for (int row = 0; row < this.inventory.itemEntries.size(); row++)
                {
                    int[] entry = (int[])this.inventory.itemEntries.elementAt(row);
                    Item item = RPGMIDlet.instance.inventory.getItem(entry[0]);
                    if (item != null)
                    {
                        this.itemList.addElement(item);
                        this.itemCounts.addElement(Integer.toString(entry[1]));
                    }
                }
        }
        // When the result is empty, the cursor and page fields keep their old values, and the
        // painters and fire handler check the size first.
        if (this.itemList.size() > 0)
        {
            this.itemIndex = 0;
            this.itemMax = (this.itemList.size() - 1);
            this.itemPage = 0;
            // `itemsPerPage` (7) is the number of rows per page here. 15 entries give 3 pages, with
            // 1 entry on the last.
            this.itemPageCount = (this.itemList.size() / this.itemsPerPage);
            if (this.itemList.size() % this.itemsPerPage > 0) {
                this.itemPageCount += 1;
            }
        }
    }

    /**
     * Drops the panel sprites owned by a view so they can be reclaimed and are rebuilt on the next
     * entry. `titleBarSprite` belongs to both modes 2 and 3. Modes 0 and 5 own none, and
     * `System.gc()` is requested in every case.
     */
    private void releaseSprites(byte screenMode)
    {
        switch (screenMode)
        {
            case 1:
                this.panelTopSprite = null;
                this.panelLeftSprite = null;
                this.panelRightSprite = null;
                this.panelGapSprite = null;
                this.paramsSprite = null;
                this.atkDefLabelSprite = null;
                break;
            case 2:
                this.mpPanelSprite = null;
                this.skillPanelSprite = null;
                this.mpBgSprite = null;
                this.titleBarSprite = null;
                break;
            case 3:
                this.itemPanelSprite = null;
                this.titleBarSprite = null;
                break;
            case 4:
                this.equipPanelSprite = null;
                this.equipSlotPanelSprite = null;
                this.atkSprite = null;
                this.defSprite = null;
        }
        System.gc();
    }

    /**
     * Paints one frame of the current view and sub-state over `bgImage` into `graphics`, and
     * `runLoop` flushes it. Several branches also advance `frameTimer`, `animCounter` and the
     * marquee, so it has to run exactly once per frame for their timing to hold.
     */
    private void paintScreen()
    {
        this.graphics.drawImage(this.bgImage, TitleScreen.offsetX, TitleScreen.offsetY, 20);
        switch (this.mode)
        {
            case 0:
                drawMainMenu();
                break;
            case 1:
                switch (this.subPhase)
                {
                    case 0:
                        drawMainMenu();
                        break;
                    case 1:
                        // Stats page: the plain hero row at the top, the stat numbers in the left
                        // column and the slot names on the right.
                        drawCommandBar();
                        this.panelTopSprite.paint(this.graphics);
                        this.panelLeftSprite.paint(this.graphics);
                        this.panelRightSprite.paint(this.graphics);
                        // Passing -1 as the selection and false for highlight draws the row
                        // without panel or cursor.
                        drawCharacterRow(this.charIndex, -1, 0, 0, 0, 0, 0, false);
                        if (this.debugEnabled) {
                            // Shows the hero's `isInParty()` flag when `debugEnabled` is set. The
                            // flag is toggled from the input code.
                            this.graphics.drawString(this.characters[this.charIndex].isInParty() ? "Yes" : "No", baseX + 11, baseY + 66, 20);
                        }
                        this.paramsSprite.paint(this.graphics);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getStrength(), statusPositions[2], statusPositions[3], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getAgility(), statusPositions[4], statusPositions[5], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getVitality(), statusPositions[6], statusPositions[7], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getMagicAttack(), statusPositions[8], statusPositions[9], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getMagicDefense(), statusPositions[10], statusPositions[11], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getCritical(), statusPositions[12], statusPositions[13], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getEvasion(), statusPositions[14], statusPositions[15], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getHit(), statusPositions[16], statusPositions[17], directionSteps[0], 24);
                        this.atkDefLabelSprite.setFrame(0);
                        this.atkDefLabelSprite.setPosition(statusPositions[18], statusPositions[19]);
                        this.atkDefLabelSprite.paint(this.graphics);
                        this.atkDefLabelSprite.setFrame(1);
                        this.atkDefLabelSprite.setPosition(statusPositions[20], statusPositions[21]);
                        this.atkDefLabelSprite.paint(this.graphics);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getAttack(), statusPositions[22], statusPositions[23], directionSteps[0], 24);
                        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getDefense(), statusPositions[24], statusPositions[25], directionSteps[0], 24);

                        // Slot icons use the slot number as their frame, and a name is drawn only
                        // for an occupied slot.
                        for (int slot = 0; slot < this.equipmentSlotCount; slot++)
                        {
                            this.itemIcon.setFrame(slot);
                            this.itemIcon.setPosition(equipSlotPositions[0], equipSlotPositions[1] + equipSlotPositions[2] * slot);
                            this.itemIcon.paint(this.graphics);
                            if (this.equipList.size() > 0)
                            {
                                this.graphics.setColor(TitleScreen.titleColor);
                                if (this.equipList.elementAt(slot) != null) {
                                    this.graphics.drawString(((Equipment)this.equipList.elementAt(slot)).displayName, equipSlotPositions[3], equipSlotPositions[4] + equipSlotPositions[5] * slot, 20);
                                }
                            }
                        }
                        // Frame 1 is the downward arrow, as in the page arrows elsewhere, marking
                        // that Down opens the skill page.
                        this.upDownArrow.setFrame(1);
                        if (!this.arrowBlinkOn)
                        {
                            // Blink counter: the arrow flips between two heights 2 px apart every
                            // `blinkFrames` + 1 frames. Its position is only set on a flip,
                            // which is why entering the mode preloads `frameTimer`.
                            if ((this.frameTimer += 1) > blinkFrames)
                            {
                                this.upDownArrow.setPosition(baseX + 132, baseY + 185);
                                this.arrowBlinkOn = true;
                                this.frameTimer = 0;
                            }
                        }
                        else if ((this.frameTimer += 1) > blinkFrames)
                        {
                            this.upDownArrow.setPosition(baseX + 132, baseY + 183);
                            this.arrowBlinkOn = false;
                            this.frameTimer = 0;
                        }
                        this.upDownArrow.paint(this.graphics);
                        this.cmdSelectSprite.setFrame(1);
                        this.cmdSelectSprite.setPosition(baseX + 148, baseY + 183);
                        this.cmdSelectSprite.paint(this.graphics);
                        break;
                    case 2:
                        drawCommandBar();
                        this.panelTopSprite.paint(this.graphics);
                        this.panelLeftSprite.paint(this.graphics);
                        this.panelRightSprite.paint(this.graphics);
                        this.panelGapSprite.paint(this.graphics);
                        drawCharacterRow(this.charIndex, -1, 0, 0, 0, 0, 0, false);
                        // In this view `skillsPerPage` is the page size and -1 is passed as the
                        // selection, so no entry is highlighted and no name box is drawn.
                        drawSkillNames(this.graphics, this.skillList, -1, this.listPage, this.skillsPerPage, this.listPageCount, this.gridColumns, statusSkillPositions[2], statusSkillPositions[3], statusSkillCellWidth, statusSkillCellHeight);
                        drawIconList(this.graphics, this.skillList, this.skillIcon, this.listPage, this.skillsPerPage, this.listPageCount, this.gridColumns, statusSkillPositions[0], statusSkillPositions[1], statusSkillCellWidth, statusSkillCellHeight);
                        // This holds on every skill page shown. Up from page 0 returns to the
                        // stats page in the same input step, so the up arrow here also marks the
                        // way back.
                        if (this.listPage >= 0)
                        {
                            this.upDownArrow.setFrame(0);
                            if (!this.arrowBlinkOn) {
                                this.upDownArrow.setPosition(statusSkillPositions[4], statusSkillPositions[5]);
                            } else {
                                this.upDownArrow.setPosition(statusSkillPositions[6], statusSkillPositions[7]);
                            }
                            this.upDownArrow.paint(this.graphics);
                        }
                        // The down arrow shows only while a later page exists.
                        if (this.listPage < this.listPageCount - 1)
                        {
                            this.upDownArrow.setFrame(1);
                            if (!this.arrowBlinkOn) {
                                this.upDownArrow.setPosition(statusSkillPositions[8], statusSkillPositions[9]);
                            } else {
                                this.upDownArrow.setPosition(statusSkillPositions[10], statusSkillPositions[11]);
                            }
                            this.upDownArrow.paint(this.graphics);
                        }
                        // Here the arrow positions are chosen every frame from `arrowBlinkOn`, and
                        // the counter is advanced after the flip test instead of inside it.
                        if (!this.arrowBlinkOn)
                        {
                            if (this.frameTimer > blinkFrames)
                            {
                                this.arrowBlinkOn = true;
                                this.frameTimer = 0;
                            }
                        }
                        else if (this.frameTimer > blinkFrames)
                        {
                            this.arrowBlinkOn = false;
                            this.frameTimer = 0;
                        }
                        this.frameTimer += 1;
                }
                break;
            case 2:
                switch (this.subMode)
                {
                    case 0:
                        drawMainMenu();
                        break;
                    case 1:
                        drawCommandBar();
                        this.mpPanelSprite.paint(this.graphics);
                        this.skillPanelSprite.paint(this.graphics);
                        drawCharacterRow(this.charIndex, -1, 0, 0, 0, 0, 0, false);
                        // Skill grid: a translucent cell under the cursor, names, icons and the MP
                        // cost of the selected skill. All of it is skipped for an empty list.
                        if (this.listSize > 0)
                        {
                            int x;
                            int cellY;
                            if (this.gridColumns == 2)
                            {
                                // The cursor cell uses the position within the page. With 11 per
                                // page and two columns, index 14 is entry 3 of page 1, which is
                                // column 1 and row 1.
                                int column = this.listIndex % this.usableSkillsPerPage % 2;
                                x = this.skillCellWidth * column;
                                cellY = this.listIndex % this.usableSkillsPerPage / 2 * this.skillCellHeight;
                            }
                            else
                            {
                                x = 0;
                                cellY = this.listIndex % this.usableSkillsPerPage * this.skillCellHeight;
                            }
                            this.graphics.drawRGB(this.skillCellPixels, 0, this.skillHighlightWidth, x + skillMenuPositions[0], cellY + skillMenuPositions[1], this.skillHighlightWidth, this.skillHighlightHeight, true);

                            drawSkillNames(this.graphics, this.skillList, this.listIndex, this.listPage, this.usableSkillsPerPage, this.listPageCount, this.gridColumns, skillMenuPositions[4], skillMenuPositions[5], this.skillCellWidth, this.skillCellHeight);
                            drawIconList(this.graphics, this.skillList, this.skillIcon, this.listPage, this.usableSkillsPerPage, this.listPageCount, this.gridColumns, skillMenuPositions[2], skillMenuPositions[3], this.skillCellWidth, this.skillCellHeight);

                            this.mpBgSprite.paint(this.graphics);
                            // The cost is read at `listIndex`, so `listIndex` must stay inside the
                            // list while `listSize` is positive.
                            drawNumber(this.graphics, this.redNumbers, ((Skill)this.skillList.elementAt(this.listIndex)).cost, skillMenuPositions[10], skillMenuPositions[11], directionSteps[0], 20);
                        }
                        // The up arrow shows after the first page and the down arrow before the
                        // last. Game A and Game B turn the pages in this sub-state.
                        if (this.listPage > 0)
                        {
                            drawNumber(this.graphics, this.blueNumbers, 7, skillMenuPositions[12] + 2, skillMenuPositions[13] + 7, directionSteps[0], 20);
                            this.upDownArrow.setFrame(0);
                            this.upDownArrow.setPosition(skillMenuPositions[12], skillMenuPositions[13]);
                            this.upDownArrow.paint(this.graphics);
                        }
                        if (this.listPage < this.listPageCount - 1)
                        {
                            drawNumber(this.graphics, this.blueNumbers, 9, skillMenuPositions[14] + 2, skillMenuPositions[15] - 7, directionSteps[0], 20);
                            this.upDownArrow.setFrame(1);
                            this.upDownArrow.setPosition(skillMenuPositions[14], skillMenuPositions[15]);
                            this.upDownArrow.paint(this.graphics);
                        }
                        break;
                    case 2:
                        drawTargetPanel();
                        break;
                    // The result stays for 10 painted frames, counted down here. Input has no
                    // sub-state 3 case, so keys do nothing until the grid returns.
                    case 3:
                        drawTargetPanel();
                        if (--this.animCounter == 0) {
                            this.subMode = 1;
                        }
                        break;
                }
                break;
            case 3:
                switch (this.itemSubMode)
                {
                    case 0:
                        this.itemPanelSprite.paint(this.graphics);
                        // Item list: a translucent bar and the title cursor on the selected row,
                        // with icons, names and counts for the current page.
                        drawCommandBar();
                        if (this.itemList.size() > 0)
                        {
                            // The row on the page is `itemIndex` % `itemsPerPage`, so index 9 with
                            // 7 per page is row 2 of page 1.
                            this.graphics.drawRGB(this.cursorPixels, 0, barWidth, itemListPositions[0], itemListPositions[1] + this.itemIndex % this.itemsPerPage * margin, this.barWidth, this.barHeight, true);

                            // One column with `margin` pixels per row, so the icon rows line up
                            // with the name rows below.
                            drawIconList(this.graphics, this.itemList, this.itemIcon, this.itemPage, this.itemsPerPage, this.itemPageCount, 1, itemListPositions[2], itemListPositions[3], 0, margin);

                            // item and equipment names; the selected one scrolls when it does not fit
                            int selected = this.itemIndex;
                            int textX = itemListPositions[4];
                            int textY = itemListPositions[5];
                            // The entry count on the last page follows the same rule as
                            // `drawSkillNames`.
                            int count = this.itemPage == this.itemPageCount - 1 ? (this.itemList.size() % this.itemsPerPage != 0 ? this.itemList.size() % this.itemsPerPage : this.itemsPerPage) : this.itemsPerPage;
                            for (int k = 0; k < count; k++)
                            {
                                int index = this.itemPage * this.itemsPerPage + k;
                                Object entry = this.itemList.elementAt(index);
                                // Items and equipment share the list. Each kind keeps its own
                                // colour rules, and the selected name of either runs the same
                                // marquee as `drawSkillNames`.
                                if ((entry instanceof Item))
                                {
                                    Item item = (Item)entry;
                                    if (index == selected)
                                    {
                                        if (this.lastTextIndex != selected)
                                        {
                                            this.lastTextIndex = selected;
                                            this.textScrollPos = 0;
                                            this.textScrollOffset = 0;
                                        }
                                        int length = item.name.length();
                                        this.graphics.setColor(TitleScreen.hintColor);
                                        if (length <= this.charPerLine) {
                                            this.graphics.drawString(item.name, nameBoxX, nameBoxY, 20);
                                        } else if (length - this.textScrollPos >= this.charPerLine) {
                                            this.graphics.drawSubstring(item.name, this.textScrollPos, this.charPerLine - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                                        } else if (this.textScrollPos < length) {
                                            this.graphics.drawSubstring(item.name, this.textScrollPos, length - this.textScrollPos - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                                        }
                                        this.nowMillis = System.currentTimeMillis();
                                        long elapsed = this.nowMillis - this.lastScrollTime;
                                        int delay;
                                        if (this.textScrollPos == 0) {
                                            delay = this.textScrollOffset == 0 ? 1700 : 0;
                                        } else {
                                            delay = 0;
                                        }
                                        delay += 300;
                                        if (elapsed > delay)
                                        {
                                            this.lastScrollTime = this.nowMillis;
                                            this.textScrollOffset -= 1;
                                            if (this.textScrollOffset < 0)
                                            {
                                                this.textScrollOffset = 0;
                                                this.textScrollPos += 1;
                                            }
                                            if (this.textScrollPos >= length + 3)
                                            {
                                                this.textScrollPos = 0;
                                                this.textScrollOffset = (this.charPerLine - 1);
                                            }
                                        }
                                        this.graphics.setColor(item.kind == 1 ? TitleScreen.selectColor : TitleScreen.menuColor);
                                    }
                                    else
                                    {
                                        // Unselected entries: hidden items take `messageColor`
                                        // first, then kind 1 items take `valueColor`, the same
                                        // colour as unselected equipment.
                                        this.graphics.setColor(item.hidden ? TitleScreen.messageColor : item.kind == 1 ? TitleScreen.valueColor : TitleScreen.titleColor);
                                    }
                                    this.graphics.drawString(item.displayName, textX, k * margin + textY, 20);
                                }
                                else if ((entry instanceof Equipment))
                                {
                                    Equipment equip = (Equipment)entry;
                                    if (index == selected)
                                    {
                                        if (this.lastTextIndex != selected)
                                        {
                                            this.lastTextIndex = selected;
                                            this.textScrollPos = 0;
                                            this.textScrollOffset = 0;
                                        }
                                        int length = equip.name.length();
                                        this.graphics.setColor(TitleScreen.hintColor);
                                        if (length <= this.charPerLine) {
                                            this.graphics.drawString(equip.name, nameBoxX, nameBoxY, 20);
                                        } else if (length - this.textScrollPos >= this.charPerLine) {
                                            this.graphics.drawSubstring(equip.name, this.textScrollPos, this.charPerLine - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                                        } else if (this.textScrollPos < length) {
                                            this.graphics.drawSubstring(equip.name, this.textScrollPos, length - this.textScrollPos - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                                        }
                                        this.nowMillis = System.currentTimeMillis();
                                        long elapsed = this.nowMillis - this.lastScrollTime;
                                        int delay;
                                        if (this.textScrollPos == 0) {
                                            delay = this.textScrollOffset == 0 ? 1700 : 0;
                                        } else {
                                            delay = 0;
                                        }
                                        delay += 300;
                                        if (elapsed > delay)
                                        {
                                            this.lastScrollTime = this.nowMillis;
                                            this.textScrollOffset -= 1;
                                            if (this.textScrollOffset < 0)
                                            {
                                                this.textScrollOffset = 0;
                                                this.textScrollPos += 1;
                                            }
                                            if (this.textScrollPos >= length + 3)
                                            {
                                                this.textScrollPos = 0;
                                                this.textScrollOffset = (this.charPerLine - 1);
                                            }
                                        }
                                        // Equipment uses the same colours as kind 1 items:
                                        // `selectColor` when selected, `valueColor` otherwise.
                                        this.graphics.setColor(TitleScreen.selectColor);
                                    }
                                    else
                                    {
                                        this.graphics.setColor(TitleScreen.valueColor);
                                    }
                                    this.graphics.drawString(equip.displayName, textX, k * margin + textY, 20);
                                }
                            }

                            // Stack counts come from the parallel `itemCounts` vector, drawn
                            // centred at `itemListPositions[6]`.
                            drawNameList(this.graphics, this.itemCounts, 0, this.itemIndex, this.itemPage, this.itemsPerPage, this.itemPageCount, itemListPositions[6], itemListPositions[7], margin, false);

                            // The title cursor marks the same row as the bar.
                            this.titleCursor.setPosition(itemListPositions[8], itemListPositions[9] + this.itemIndex % this.itemsPerPage * margin);
                            this.titleCursor.paint(this.graphics);
                            // While shown, the hint panel takes the place of the page arrows.
                            if (this.hintShown)
                            {
                                this.subBgSprite.setPosition(subPanelPositions[0], subPanelPositions[1]);
                                this.subBgSprite.paint(this.graphics);
                                this.graphics.setColor(TitleScreen.titleColor);
                                this.graphics.drawString(UiStrings.getUseEquipmentHint(), subPanelPositions[0] + 3, subPanelPositions[1] + 17, 20);
                            }
                            else if (this.itemPageCount > 1)
                            {
                                // Down is shown on the first page, up on the last, and both on the
                                // pages between.
                                boolean showDown = false;
                                boolean showUp = false;
                                if (this.itemPage == 0) {
                                    showDown = true;
                                } else if (this.itemPage == this.itemPageCount - 1) {
                                    showUp = true;
                                } else {
                                    showDown = showUp = true;
                                }
                                // Both arrows advance the same `frameTimer`, so when both show it
                                // counts twice per frame and each blink runs about twice as fast.
                                if (showDown)
                                {
                                    this.upDownArrow.setFrame(1);
                                    if (!this.scrollDownBlink)
                                    {
                                        this.upDownArrow.setPosition(baseX + 84, baseY + 162);
                                        if ((this.frameTimer += 1) > blinkFrames)
                                        {
                                            this.scrollDownBlink = true;
                                            this.frameTimer = 0;
                                        }
                                    }
                                    else
                                    {
                                        this.upDownArrow.setPosition(baseX + 84, baseY + 164);
                                        if ((this.frameTimer += 1) > blinkFrames)
                                        {
                                            this.scrollDownBlink = false;
                                            this.frameTimer = 0;
                                        }
                                    }
                                    this.upDownArrow.paint(this.graphics);
                                }
                                if (showUp)
                                {
                                    this.upDownArrow.setFrame(0);
                                    if (!this.scrollUpBlink)
                                    {
                                        this.upDownArrow.setPosition(baseX + 84, baseY + 22);
                                        if ((this.frameTimer += 1) > blinkFrames)
                                        {
                                            this.scrollUpBlink = true;
                                            this.frameTimer = 0;
                                        }
                                    }
                                    else
                                    {
                                        this.upDownArrow.setPosition(baseX + 84, baseY + 24);
                                        if ((this.frameTimer += 1) > blinkFrames)
                                        {
                                            this.scrollUpBlink = false;
                                            this.frameTimer = 0;
                                        }
                                    }
                                    this.upDownArrow.paint(this.graphics);
                                }
                            }
                        }
                        break;
                    case 1:
                        drawTargetPanel();
                        break;
                    case 2:
                        // After use the panel stays 10 frames, then the list is rebuilt in the
                        // default items-first order. Counts then show the used item, and an order
                        // chosen through `choosePriority` is not kept.
                        drawTargetPanel();
                        if (--this.animCounter == 0)
                        {
                            this.itemSubMode = 0;
                            loadItemList(0);
                        }
                        break;
                }
                break;
            case 4:
                switch (this.equipSubMode)
                {
                    case 0:
                        drawMainMenu();
                        break;
                    case 1:
                        // Slot picking and candidate picking share one painter, and `equipMode`
                        // decides what it adds.
                        drawEquipPanel();
                        break;
                    case 2:
                        drawEquipPanel();
                }
                break;
            case 5:
                if (this.configSubMode == 0)
                {
                    // Settings menu: bar and cursor on `configIndex`, the labels, the sound state,
                    // and a 50 x 7 volume bar.
                    this.graphics.drawRGB(this.cursorPixels, 0, this.barWidth, systemMenuPositions[6], systemMenuPositions[7] + this.configIndex * margin, this.barWidth, this.barHeight, true);
                    this.titleCursor.setPosition(systemMenuPositions[6], systemMenuPositions[7] + this.configIndex * margin);
                    this.titleCursor.paint(this.graphics);
                    this.graphics.setColor(TitleScreen.titleColor);
                    for (int row = 0; row < this.menuLabels.length; row++) {
                        this.graphics.drawString(this.menuLabels[row], systemMenuPositions[0], systemMenuPositions[1] + margin * row, 20);
                    }
                    this.graphics.drawString(this.soundOn ? "ON" : "OFF", systemMenuPositions[2], systemMenuPositions[3], 20);

                    this.graphics.setColor(4733454);
                    this.graphics.drawRect(systemMenuPositions[20], systemMenuPositions[21], 50, 7);
                    this.graphics.setColor(5639951);
                    this.graphics.fillRect(systemMenuPositions[20], systemMenuPositions[21], 50, 7);
                    this.graphics.setColor(15256174);
                    // The fill is `getVolume()` x 50 / 100 pixels, so volume 60 fills 30.
                    this.graphics.fillRect(systemMenuPositions[20], systemMenuPositions[21], OptionsScreen.getVolume() * 50 / 100, 7);
                }
                else if (this.configSubMode == 1)
                {
                    // Shows `visibleRows` lines starting at `optionScroll`, so the label array
                    // must hold at least `visibleRows` lines.
                    for (int row = 0; row < this.visibleRows; row++)
                    {
                        this.graphics.setColor(TitleScreen.titleColor);
                        this.graphics.drawString(this.hintLabels[(this.optionScroll + row)], systemMenuPositions[10], systemMenuPositions[11] + margin * row, 20);
                    }
                    // The up arrow shows when lines exist above, the down arrow when lines exist
                    // below.
                    if (this.optionScroll > 0)
                    {
                        this.upDownArrow.setFrame(0);
                        this.upDownArrow.setPosition(systemMenuPositions[16], systemMenuPositions[17]);
                        this.upDownArrow.paint(this.graphics);
                    }
                    if (this.optionScroll < this.optionScrollMax)
                    {
                        this.upDownArrow.setFrame(1);
                        this.upDownArrow.setPosition(systemMenuPositions[18], systemMenuPositions[19]);
                        this.upDownArrow.paint(this.graphics);
                    }
                }
                else if (this.configSubMode == 2)
                {
                    this.graphics.setColor(TitleScreen.titleColor);
                    for (int row = 0; row < this.visibleRows; row++) {
                        // Anchor 17 (HCENTER|TOP) centres each line on `systemMenuPositions[12]`.
                        this.graphics.drawString(this.optionLabels[(this.optionScroll + row)], systemMenuPositions[12], systemMenuPositions[13] + margin * row, 17);
                    }
                    if (this.optionScroll > 0)
                    {
                        this.upDownArrow.setFrame(0);
                        this.upDownArrow.setPosition(systemMenuPositions[16], systemMenuPositions[17]);
                        this.upDownArrow.paint(this.graphics);
                    }
                    if (this.optionScroll < this.optionScrollMax)
                    {
                        this.upDownArrow.setFrame(1);
                        this.upDownArrow.setPosition(systemMenuPositions[18], systemMenuPositions[19]);
                        this.upDownArrow.paint(this.graphics);
                    }
                }
                else if (this.configSubMode == 3)
                {
                    this.graphics.setColor(TitleScreen.titleColor);
                    // Every line of `titleLabels` is drawn, centred, with no scrolling.
                    for (int row = 0; row < this.titleLabels.length; row++) {
                        this.graphics.drawString(this.titleLabels[row], systemMenuPositions[14], systemMenuPositions[15] + margin * row, 17);
                    }
                }
                break;
        }
    }

    /**
     * The command bar and its cursor, placed `commandSpacing` apart per entry. Mode 0 shows the
     * select-style cursor and every other mode the entered-style one, both using `menuCursor` as
     * the frame.
     */
    private void drawCommandBar()
    {
        this.cmdBgSprite.paint(this.graphics);
        if (this.mode != 0)
        {
            this.cmdEnterSprite.setFrame(this.menuCursor);
            this.cmdEnterSprite.setPosition(baseX + this.menuCursor * commandSpacing, baseY);
            this.cmdEnterSprite.paint(this.graphics);
        }
        else
        {
            this.cmdSelectSprite.setFrame(this.menuCursor);
            this.cmdSelectSprite.setPosition(baseX + this.menuCursor * commandSpacing, baseY);
            this.cmdSelectSprite.paint(this.graphics);
        }
    }

    /**
     * Draws every hero row `heroRowSpacing` pixels apart. Rows are highlighted only when a sub-mode
     * uses this view to pick a hero (mode != 0), and money is shown only in mode 0.
     */
    private void drawMainMenu()
    {
        drawCommandBar();
        this.barSprite1.paint(this.graphics);
        this.barSprite2.paint(this.graphics);
        this.barSprite3.paint(this.graphics);
        for (int index = 0; index < this.characters.length; index++)
        {
            int offset = heroRowSpacing * index;
            // With a nonzero `mode` the row at `charIndex` is highlighted, which is how skill use
            // picks its caster.
            drawCharacterRow(index, this.charIndex, offset, 0, 0, 0, 0, this.mode != 0);
        }
        if (this.mode == 0)
        {
            this.moneyBgSprite.setPosition(moneyPositions[0], moneyPositions[1]);
            this.moneyBgSprite.paint(this.graphics);
            // Gold is read from the shared inventory on every frame.
            drawNumber(this.graphics, this.whiteNumbers, RPGMIDlet.instance.inventory.gold, moneyPositions[2], moneyPositions[3], directionSteps[0], 24);
        }
    }

    /**
     * Paints the equipment view: the hero row with attack and defense, the slots with a bar on
     * `selectedSlot`, and the scrolling name of the equipped piece. While `equipMode` is set it
     * adds a popup of candidates and the attack and defense change each one would bring, comparing
     * the piece now in the slot with the one under the candidate cursor.
     */
    private void drawEquipPanel()
    {
        drawCommandBar();
        this.equipPanelSprite.paint(this.graphics);
        this.equipSlotPanelSprite.paint(this.graphics);
        drawCharacterRow(this.charIndex, -1, 0, 0, 0, 0, 0, false);
        this.atkSprite.paint(this.graphics);
        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getAttack(), equipStatPositions[0], equipStatPositions[1], directionSteps[0], 24);
        this.defSprite.paint(this.graphics);
        drawNumber(this.graphics, this.whiteNumbers, this.characters[this.charIndex].getDefense(), equipStatPositions[2], equipStatPositions[3], directionSteps[0], 24);
        // The bar sits `selectedSlot` rows of `margin` below the top of the slot list.
        this.graphics.drawRGB(this.cursorPixels, 0, this.barWidth, equipPanelPositions[0], equipPanelPositions[1] + this.selectedSlot * margin, this.barWidth, this.barHeight, true);

        for (int slot = 0; slot < this.equipmentSlotCount; slot++)
        {
            this.itemIcon.setFrame(slot);
            this.itemIcon.setPosition(equipPanelPositions[2], equipPanelPositions[3] + margin * slot);
            this.itemIcon.paint(this.graphics);
            if (this.equipList.size() > 0)
            {
                if (slot == this.selectedSlot)
                {
                    // The slot name scrolls only while a slot is being picked. In candidate mode
                    // the name box belongs to the candidate list.
                    if ((this.equipList.elementAt(slot) != null) && (!this.equipMode))
                    {


                        this.graphics.setColor(TitleScreen.hintColor);
                        Equipment equip = (Equipment)this.equipList.elementAt(this.selectedSlot);
                        int length = equip.name.length();
                        // `lastTextIndex` holds the slot number here, so coming from another list
                        // at the same index keeps its scroll state.
                        if (this.lastTextIndex != this.selectedSlot)
                        {
                            this.lastTextIndex = this.selectedSlot;
                            this.textScrollPos = 0;
                            this.textScrollOffset = 0;
                        }
                        length = equip.name.length();
                        this.graphics.setColor(TitleScreen.hintColor);
                        if (length <= this.charPerLine) {
                            this.graphics.drawString(equip.name, nameBoxX, nameBoxY, 20);
                        } else if (length - this.textScrollPos >= this.charPerLine) {
                            this.graphics.drawSubstring(equip.name, this.textScrollPos, this.charPerLine - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                        } else if (this.textScrollPos < length) {
                            this.graphics.drawSubstring(equip.name, this.textScrollPos, length - this.textScrollPos - this.textScrollOffset, nameBoxX + this.textScrollOffset * this.charWidth, nameBoxY, 20);
                        }
                        this.nowMillis = System.currentTimeMillis();
                        long elapsed = this.nowMillis - this.lastScrollTime;
                        int delay;
                        if (this.textScrollPos == 0) {
                            delay = this.textScrollOffset == 0 ? 1700 : 0;
                        } else {
                            delay = 0;
                        }
                        delay += 300;
                        if (elapsed > delay)
                        {
                            this.lastScrollTime = this.nowMillis;
                            this.textScrollOffset -= 1;
                            if (this.textScrollOffset < 0)
                            {
                                this.textScrollOffset = 0;
                                this.textScrollPos += 1;
                            }
                            if (this.textScrollPos >= length + 3)
                            {
                                this.textScrollPos = 0;
                                this.textScrollOffset = (this.charPerLine - 1);
                            }
                        }
                    }
                    this.graphics.setColor(TitleScreen.menuColor);
                }
                else
                {
                    this.graphics.setColor(TitleScreen.titleColor);
                }
                if (this.equipList.elementAt(slot) != null) {
                    this.graphics.drawString(((Equipment)this.equipList.elementAt(slot)).displayName, equipPanelPositions[4], equipPanelPositions[5] + margin * slot, 20);
                }
            }
        }
        // With no candidates, the title cursor keeps its last position.
        if (this.equipMode)
        {
            if (this.equipCandidates.size() > 0) {
                this.titleCursor.setPosition(equipCandidateCursorX, equipCandidateCursorY + this.candidateIndex % this.candidatesPerPage * margin);
            }
        }
        else {
            this.titleCursor.setPosition(equipSlotCursorX, equipSlotCursorY + this.selectedSlot * margin);
        }
        if (this.equipMode)
        {
            this.subBgSprite.setPosition(subPanelPositions[2], subPanelPositions[3]);
            this.subBgSprite.paint(this.graphics);
            if (this.equipCandidates.size() > 0)
            {
                // Attack change: a plus sign and blue digits for a gain, a white 0 for no change,
                // and a minus sign with red digits for a loss. Defense below follows the same
                // rule.
                int attackDiff = statDifference((Equipment)this.equipList.elementAt(this.selectedSlot), (Equipment)this.equipCandidates.elementAt(this.candidateIndex), 0);
                if (attackDiff > 0)
                {
                    this.plusSprite.setPosition(statChangePositions[0][0], statChangePositions[0][1]);
                    this.plusSprite.paint(this.graphics);
                    drawNumber(this.graphics, this.blueNumbers, Math.abs(attackDiff), statChangePositions[0][2], statChangePositions[0][3], directionSteps[0], 20);
                }
                else if (attackDiff == 0)
                {
                    drawNumber(this.graphics, this.whiteNumbers, Math.abs(attackDiff), statChangePositions[0][2], statChangePositions[0][3], directionSteps[0], 20);
                }
                else
                {
                    this.minusSprite.setPosition(statChangePositions[0][0], statChangePositions[0][1]);
                    this.minusSprite.paint(this.graphics);
                    drawNumber(this.graphics, this.redNumbers, Math.abs(attackDiff), statChangePositions[0][2], statChangePositions[0][3], directionSteps[0], 20);
                }
                int defenseDiff = statDifference((Equipment)this.equipList.elementAt(this.selectedSlot), (Equipment)this.equipCandidates.elementAt(this.candidateIndex), 1);
                if (defenseDiff > 0)
                {
                    this.plusSprite.setPosition(statChangePositions[1][0], statChangePositions[1][1]);
                    this.plusSprite.paint(this.graphics);
                    drawNumber(this.graphics, this.blueNumbers, Math.abs(defenseDiff), statChangePositions[1][2], statChangePositions[1][3], directionSteps[0], 20);
                }
                else if (defenseDiff == 0)
                {
                    drawNumber(this.graphics, this.whiteNumbers, Math.abs(defenseDiff), statChangePositions[1][2], statChangePositions[1][3], directionSteps[0], 20);
                }
                else
                {
                    this.minusSprite.setPosition(statChangePositions[1][0], statChangePositions[1][1]);
                    this.minusSprite.paint(this.graphics);
                    drawNumber(this.graphics, this.redNumbers, Math.abs(defenseDiff), statChangePositions[1][2], statChangePositions[1][3], directionSteps[0], 20);
                }
                // Candidate names pass `true` for the level check, so pieces above the hero's
                // level get their own colour.
                drawNameList(this.graphics, this.equipCandidates, 1, this.candidateIndex, this.equipPage, this.candidatesPerPage, this.equipPageCount, subPanelPositions[2] + 8, subPanelPositions[3] + 4, margin, true);
                // Page arrows work as in the item view, at the popup's right edge, with the same
                // shared `frameTimer`.
                if (this.equipPageCount > 1)
                {
                    boolean showDown = false;
                    boolean showUp = false;
                    if (this.equipPage == 0) {
                        showDown = true;
                    } else if (this.equipPage == this.equipPageCount - 1) {
                        showUp = true;
                    } else {
                        showDown = showUp = true;
                    }
                    if (showDown)
                    {
                        this.upDownArrow.setFrame(1);
                        if (!this.scrollDownBlink)
                        {
                            this.upDownArrow.setPosition(baseX + 154, baseY + 174);
                            if ((this.frameTimer += 1) > blinkFrames)
                            {
                                this.scrollDownBlink = true;
                                this.frameTimer = 0;
                            }
                        }
                        else
                        {
                            this.upDownArrow.setPosition(baseX + 154, baseY + 176);
                            if ((this.frameTimer += 1) > blinkFrames)
                            {
                                this.scrollDownBlink = false;
                                this.frameTimer = 0;
                            }
                        }
                        this.upDownArrow.paint(this.graphics);
                    }
                    if (showUp)
                    {
                        this.upDownArrow.setFrame(0);
                        if (!this.scrollUpBlink)
                        {
                            this.upDownArrow.setPosition(baseX + 154, baseY + 114);
                            if ((this.frameTimer += 1) > blinkFrames)
                            {
                                this.scrollUpBlink = true;
                                this.frameTimer = 0;
                            }
                        }
                        else
                        {
                            this.upDownArrow.setPosition(baseX + 154, baseY + 116);
                            if ((this.frameTimer += 1) > blinkFrames)
                            {
                                this.scrollUpBlink = false;
                                this.frameTimer = 0;
                            }
                        }
                        this.upDownArrow.paint(this.graphics);
                    }
                }
            }
        }
        // The cursor is painted last so it sits above the popup.
        this.titleCursor.paint(this.graphics);
    }

    /**
     * Paints the target picker for skill use (mode 2) or item use (mode 3): the title bar with the
     * chosen name and the question text after it, then every hero row 8 pixels lower than in the
     * main menu.
     */
    private void drawTargetPanel()
    {
        this.titleBarSprite.paint(this.graphics);
        int x = baseX + 6;
        int y = baseY + 4;
        this.graphics.setColor(TitleScreen.menuColor);
        if (this.mode == 3)
        {
            this.graphics.drawString(this.selectedItem.displayName, x, y, 20);
            // The question starts after the name, at its length times `charWidth`, which only
            // lines up when every character is `charWidth` wide.
            x += this.selectedItem.displayName.length() * this.charWidth;
        }
        else if (this.mode == 2)
        {
            this.graphics.drawString(this.selectedSkill.displayName, x, y, 20);
            x += this.selectedSkill.displayName.length() * this.charWidth;
        }
        // Colour 0 is black in RGB.
        this.graphics.setColor(0);
        this.graphics.drawString(UiStrings.getAskUseOnWhomText(), x, y, 20);
        for (int index = 0; index < this.characters.length; index++)
        {
            int offset = heroRowSpacing * index;
            // Target types 2 and 4 affect the whole party and highlight every row. Other types
            // highlight only `targetIndex`.
            if (((this.mode != 3) || ((this.selectedItem.targetType != 2) && (this.selectedItem.targetType != 4))) && ((this.mode != 2) || ((this.selectedSkill.targetType != 2) && (this.selectedSkill.targetType != 4)))) {
                drawCharacterRow(index, this.targetIndex, offset + 8, 0, 0, 0, 0, true);
            } else {
                drawCharacterRow(index, index, offset + 8, 0, 0, 0, 0, true);
            }
        }
    }

    /**
     * Runs a modal popup that sets the order of the item list. Up and Down move over
     * `priorityLabels`, and fire applies the choice while back cancels, both returning to
     * `runLoop`. It redraws only the popup, four labels per page over two pages, on top of the
     * last frame.
     */
    private void choosePriority()
    {
        // Waits for the Game D key to be released so that press is not read as a choice.
        while (this.canvas.getKeyStates() != 0) {}
        this.subBgSprite.setPosition(subPanelPositions[0], subPanelPositions[1]);
        if (this.priorityLabels == null)
        {
            this.priorityLabels = new Vector();
            String[] labels = UiStrings.getPriorityLabels();
            for (int k = 0; k < labels.length; k++) {
                this.priorityLabels.addElement(labels[k]);
            }
        }
        int lastIndex = this.priorityLabels.size() - 1;
        int cursor = 0;
        // `page` is cursor / 4, so cursor 5 is on page 1.
        int page = 0;
        while (true)
        {
            int keyStates = this.canvas.getKeyStates();
            if (keyStates == GameCanvas.FIRE_PRESSED)
            {
                // Waits for release so the fire press does not also reach `runLoop`.
                while (this.canvas.getKeyStates() != 0) {}
                // Entry 5 goes back to the default list (items first). Any other entry moves that
                // slot's equipment to the front of the stock and lists equipment first.
                if (cursor == 5) {
                    loadItemList(0);
                } else {
                    this.inventory.moveSlotToFront(cursor);
                    loadItemList(1);
                }
                return;
            }
            if ((keyStates == -7) || (keyStates == 42)) {
                return;
            }
            if (keyStates == GameCanvas.UP_PRESSED)
            {
                cursor--;
                if (cursor < 0)
                {
                    cursor = 0;
                    page = 0;
                }
                else
                {
                    page = cursor / 4;
                }
                while (this.canvas.getKeyStates() != 0) {}
            }
            else if (keyStates == GameCanvas.DOWN_PRESSED)
            {
                cursor++;
                if (cursor > lastIndex)
                {
                    cursor = lastIndex;
                    // Past the end the cursor stays on the last label and the page is forced to 1,
                    // the last of the two pages.
                    page = 1;
                }
                else
                {
                    page = cursor / 4;
                }
                while (this.canvas.getKeyStates() != 0) {}
            }
            this.subBgSprite.paint(this.graphics);
            // Four labels per page with a fixed count of 2 pages. With 6 labels, page 1 shows the
            // last 2.
            drawNameList(this.graphics, this.priorityLabels, 0, cursor, page, 4, 2, subPanelPositions[0] + 37, subPanelPositions[1] + 3, margin, false);
            if (page > 0)
            {
                this.upDownArrow.setFrame(0);
                this.upDownArrow.setPosition(subPanelArrowPositions[0], subPanelArrowPositions[1]);
                this.upDownArrow.paint(this.graphics);
            }
            if (page < 1)
            {
                this.upDownArrow.setFrame(1);
                this.upDownArrow.setPosition(subPanelArrowPositions[2], subPanelArrowPositions[3]);
                this.upDownArrow.paint(this.graphics);
            }
            this.canvas.flushGraphics();
            try
            {
                Thread.sleep(frameDelay);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Main loop of the screen. Each frame it reads the key state, handles it for the current view
     * at most once every four frames, paints, flushes and sleeps `frameDelay`. An exception in a
     * frame is printed and the loop continues. It returns once `finished` is set, and
     * `linkedScript` may then hold events from a used item.
     */
    public final void runLoop()
    {
        while (!this.finished) {
            try
            {
                // Key tests below compare the whole state with `==`, so two keys held together
                // match no branch. -6 acts as fire and -7 or 42 act as back throughout.
                int keyStates = this.canvas.getKeyStates();
                if ((this.keyPollCounter += 1) > 3)
                {
                    switch (this.mode)
                    {
                        case 0:
                            if (keyStates == GameCanvas.LEFT_PRESSED)
                            {
                                this.menuCursor -= 1;
                                if (this.menuCursor < 0) {
                                    // The command cursor wraps between 0 and `lastCommandIndex`. Confirm
                                    // maps positions 0-4 to modes 1-5.
                                    this.menuCursor = lastCommandIndex;
                                }
                            }
                            else if (keyStates == GameCanvas.RIGHT_PRESSED)
                            {
                                this.menuCursor += 1;
                                if (this.menuCursor > lastCommandIndex) {
                                    this.menuCursor = 0;
                                }
                            }
                            else if ((keyStates == GameCanvas.FIRE_PRESSED) || (keyStates == -6))
                            {
                                switch (this.menuCursor)
                                {
                                    case 0:
                                        setMode((byte) 1);
                                        break;
                                    case 1:
                                        setMode((byte) 2);
                                        break;
                                    case 2:
                                        setMode((byte) 3);
                                        break;
                                    case 3:
                                        setMode((byte) 4);
                                        break;
                                    case 4:
                                        setMode((byte) 5);
                                }
                            }
                            else if ((keyStates == -7) || (keyStates == 42))
                            {
                                // Back from the command bar ends the screen.
                                this.finished = true;
                            }
                            break;
                        case 1:
                            if (keyStates == GameCanvas.UP_PRESSED)
                            {
                                switch (this.subPhase)
                                {
                                    case 0:
                                        this.charIndex -= 1;
                                        if (this.charIndex < 0) {
                                            this.charIndex = (this.charCount - 1);
                                        }
                                        break;
                                    // Up on the skill page goes back one page. From the first page
                                    // it returns to the stats page, leaving `listPage` at -1 until
                                    // the skill list is built again.
                                    case 2:
                                        this.listPage -= 1;
                                        if (this.listPage < 0) {
                                            this.subPhase = 1;
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.DOWN_PRESSED)
                            {
                                switch (this.subPhase)
                                {
                                    case 0:
                                        this.charIndex += 1;
                                        if (this.charIndex > this.charCount - 1) {
                                            this.charIndex = 0;
                                        }
                                        break;
                                    // Down on the stats page builds the full skill list and opens
                                    // the skill page with its arrow blink ready to flip on the
                                    // first frame.
                                    case 1:
                                        // `skillsPerPage` is this view's page size and must match the
                                        // value passed to the drawing calls.
                                        loadSkillList(this.charIndex, this.skillsPerPage, false);
                                        this.frameTimer = blinkFrames;
                                        this.subPhase = 2;
                                        this.lastScrollTime = System.currentTimeMillis();
                                        break;
                                    // On the skill page Down goes forward one page, clamped to the
                                    // last.
                                    case 2:
                                        this.listPage += 1;
                                        if (this.listPage > this.listPageCount - 1) {
                                            this.listPage = (this.listPageCount - 1);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.LEFT_PRESSED)
                            {
                                switch (this.subPhase)
                                {
                                    case 1:
                                        this.charIndex -= 1;
                                        if (this.charIndex < 0) {
                                            this.charIndex = (this.charCount - 1);
                                        }
                                        // Changing hero reloads the slot names so the stats page
                                        // matches `charIndex`.
                                        loadEquipList(this.charIndex);
                                        break;
                                    case 2:
                                        this.charIndex -= 1;
                                        if (this.charIndex < 0) {
                                            this.charIndex = (this.charCount - 1);
                                        }
                                        // On the skill page both lists follow the new hero, and
                                        // the page restarts at 0.
                                        loadEquipList(this.charIndex);
                                        loadSkillList(this.charIndex, this.skillsPerPage, false);
                                        this.frameTimer = blinkFrames;
                                }
                            }
                            else if (keyStates == GameCanvas.RIGHT_PRESSED)
                            {
                                switch (this.subPhase)
                                {
                                    case 1:
                                        this.charIndex += 1;
                                        if (this.charIndex > this.charCount - 1) {
                                            this.charIndex = 0;
                                        }
                                        loadEquipList(this.charIndex);
                                        break;
                                    case 2:
                                        this.charIndex += 1;
                                        if (this.charIndex > this.charCount - 1) {
                                            this.charIndex = 0;
                                        }
                                        loadEquipList(this.charIndex);
                                        loadSkillList(this.charIndex, this.skillsPerPage, false);
                                        this.frameTimer = blinkFrames;
                                }
                            }
                            else if ((keyStates == GameCanvas.FIRE_PRESSED) || (keyStates == -6))
                            {
                                switch (this.subPhase)
                                {
                                    case 0:
                                        loadEquipList(this.charIndex);
                                        this.subPhase = 1;
                                        break;
                                    case 1:
                                        // Fire on the stats page only toggles the hero's party
                                        // flag, and only with `debugEnabled`.
                                        if (this.debugEnabled) {
                                            this.characters[this.charIndex].setInParty(!this.characters[this.charIndex].isInParty());
                                        }
                                        break;
                                    case 2:
                                        int k;
                                        // debug only: grants money and stocks every known item and equipment
                                        if (this.debugEnabled)
                                        {
                                            RPGMIDlet.instance.inventory.setGold(5000);
                                            for (k = 1100000; k < 1107000; k++)
                                            {
                                                Item item = RPGMIDlet.instance.inventory.getItem(k);
                                                if ((item != null) && (!item.hidden)) {
                                                    RPGMIDlet.instance.inventory.addItem(k, 99);
                                                }
                                            }
                                            for (k = 1200000; k < 1207000; k++) {
                                                if (RPGMIDlet.instance.inventory.getEquipment(k) != null) {
                                                    RPGMIDlet.instance.inventory.addEquipment(k, 99);
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                            else if ((keyStates == -7) || (keyStates == 42))
                            {
                                switch (this.subPhase)
                                {
                                    case 1:
                                        // Back from either page returns straight to the command
                                        // bar and drops the status panels. `subPhase` keeps its
                                        // value until `setMode(1)` resets it.
                                        this.mode = 0;
                                        releaseSprites((byte) 1);
                                        break;
                                    case 2:
                                        this.mode = 0;
                                        releaseSprites((byte) 1);
                                }
                            }
                            else if (keyStates == GameCanvas.GAME_A_PRESSED) {
                                switch (this.subPhase)
                                {
                                    case 1:
                                        if (this.debugEnabled)
                                        {
                                            // Game A/B step the level down or up, clamped to
                                            // 1..`getMaxLevel()`. `setHeroLevel` then refills
                                            // the hero and rebuilds its skills, and the list is
                                            // reloaded to match.
                                            int value = this.characters[this.charIndex].getLevel() - 1;
                                            if (value < 1) {
                                                value = 1;
                                            }
                                            setHeroLevel(value, this.characters[this.charIndex]);
                                            loadSkillList(this.charIndex, this.skillsPerPage, false);
                                        }
                                        break;
                                }
                            } else if (keyStates == GameCanvas.GAME_B_PRESSED) {
                                switch (this.subPhase)
                                {
                                    case 1:
                                        if (this.debugEnabled)
                                        {
                                            int value = this.characters[this.charIndex].getLevel() + 1;
                                            if (value > this.characters[this.charIndex].getMaxLevel()) {
                                                value = this.characters[this.charIndex].getMaxLevel();
                                            }
                                            setHeroLevel(value, this.characters[this.charIndex]);
                                            loadSkillList(this.charIndex, this.skillsPerPage, false);
                                        }
                                        break;
                                }
                            }
                            break;
                        case 2:
                            if (keyStates == GameCanvas.UP_PRESSED)
                            {
                                switch (this.subMode)
                                {
                                    case 0:
                                        // In sub-state 0, Up and Down choose the caster, wrapping
                                        // around the party.
                                        this.charIndex -= 1;
                                        if (this.charIndex < 0) {
                                            this.charIndex = (this.charCount - 1);
                                        }
                                        break;
                                    case 1:
                                        // Up/Down move one grid row (`gridColumns` entries) and
                                        // Left/Right move one entry. The page is recomputed as
                                        // index / `usableSkillsPerPage`: with 11 per page, index 13 is on
                                        // page 1.
                                        this.listIndex -= this.gridColumns;
                                        if (this.listIndex < 0)
                                        {
                                            this.listIndex = 0;
                                            this.listPage = 0;
                                        }
                                        else
                                        {
                                            this.listPage = (this.listIndex / this.usableSkillsPerPage);
                                        }
                                        break;
                                    case 2:
                                        // Target choice wraps around the party.
                                        this.targetIndex -= 1;
                                        if (this.targetIndex < 0) {
                                            this.targetIndex = (this.charCount - 1);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.DOWN_PRESSED)
                            {
                                switch (this.subMode)
                                {
                                    case 0:
                                        this.charIndex += 1;
                                        if (this.charIndex > this.charCount - 1) {
                                            this.charIndex = 0;
                                        }
                                        break;
                                    case 1:
                                        // Past the end the cursor stops on the last skill. With
                                        // two columns and 5 skills, Down from index 3 gives 5,
                                        // which clamps to 4.
                                        this.listIndex += this.gridColumns;
                                        if (this.listIndex > this.listSize - 1)
                                        {
                                            this.listIndex = (this.listSize - 1);
                                            this.listPage = (this.listPageCount - 1);
                                        }
                                        else
                                        {
                                            this.listPage = (this.listIndex / this.usableSkillsPerPage);
                                        }
                                        break;
                                    case 2:
                                        this.targetIndex += 1;
                                        if (this.targetIndex > this.charCount - 1) {
                                            this.targetIndex = 0;
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.LEFT_PRESSED)
                            {
                                switch (this.subMode)
                                {
                                    case 1:
                                        this.listIndex -= 1;
                                        if (this.listIndex < 0)
                                        {
                                            this.listIndex = 0;
                                            this.listPage = 0;
                                        }
                                        else
                                        {
                                            this.listPage = (this.listIndex / this.usableSkillsPerPage);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.RIGHT_PRESSED)
                            {
                                switch (this.subMode)
                                {
                                    case 1:
                                        this.listIndex += 1;
                                        if (this.listIndex > this.listSize - 1)
                                        {
                                            this.listIndex = (this.listSize - 1);
                                            this.listPage = (this.listPageCount - 1);
                                        }
                                        else
                                        {
                                            this.listPage = (this.listIndex / this.usableSkillsPerPage);
                                        }
                                        break;
                                }
                            }
                            else if ((keyStates == GameCanvas.FIRE_PRESSED) || (keyStates == -6))
                            {
                                switch (this.subMode)
                                {
                                    case 0:
                                        this.subMode = 1;
                                        // Only skills in categories 0 and 2 are listed here,
                                        // `usableSkillsPerPage` per page, matching the drawing and cursor
                                        // arithmetic of this mode.
                                        loadSkillList(this.charIndex, this.usableSkillsPerPage, true);
                                        break;
                                    case 1:
                                        if (this.skillList.size() > 0)
                                        {
                                            Hero hero = this.characters[this.charIndex];
                                            this.selectedSkill = ((Skill)this.skillList.elementAt(this.listIndex));
                                            // A skill is refused when the caster's
                                            // `getMp()` is below its cost or its target
                                            // type is outside 1-4.
                                            if ((hero.getMp() < this.selectedSkill.cost) || (this.selectedSkill.targetType < 1) || (this.selectedSkill.targetType > 4))
                                            {
                                                this.hintShown = true;
                                            }
                                            else
                                            {
                                                // An accepted skill opens the target panel on the
                                                // first hero.
                                                this.subMode = 2;
                                                this.targetIndex = 0;
                                            }
                                        }
                                        break;
                                    case 2:
                                        // Types 1 and 3 hit `targetIndex` and types 2 and 4 hit
                                        // every hero. The caster in `charIndex` then pays the cost
                                        // once, whatever the number of targets.
                                        if (this.selectedSkill != null)
                                        {
                                            int index;
                                            if ((this.selectedSkill.targetType == 1) || (this.selectedSkill.targetType == 3))
                                            {
                                                applyEffect(this.characters[this.targetIndex], (byte) 2);
                                            }
                                            else if ((this.selectedSkill.targetType == 2) || (this.selectedSkill.targetType == 4))
                                            {
                                                for (index = 0; index < this.charCount; index++) {
                                                    applyEffect(this.characters[index], (byte) 2);
                                                }
                                            }
                                            this.characters[this.charIndex].setMp(this.characters[this.charIndex].getMp() - this.selectedSkill.cost);
                                            // Starts the 10-frame result display that
                                            // `paintScreen` counts down.
                                            this.animCounter = 10;
                                            this.subMode = 3;
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.GAME_A_PRESSED)
                            {
                                switch (this.subMode)
                                {
                                    case 1:
                                        this.listPage -= 1;
                                        if (this.listPage < 0) {
                                            this.listPage = 0;
                                        }
                                        // Game A and Game B jump one page and put the cursor on
                                        // its first skill. Page 1 at 11 per page starts at index
                                        // 11.
                                        this.listIndex = (this.listPage * this.usableSkillsPerPage);
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.GAME_B_PRESSED)
                            {
                                switch (this.subMode)
                                {
                                    case 1:
                                        this.listPage += 1;
                                        if (this.listPage > this.listPageCount - 1) {
                                            this.listPage = (this.listPageCount - 1);
                                        }
                                        this.listIndex = (this.listPage * this.usableSkillsPerPage);
                                        break;
                                }
                            }
                            else if ((keyStates == -7) || (keyStates == 42))
                            {
                                // Back steps out one level: caster picker to the command bar, grid
                                // to caster picker, and target panel to grid.
                                switch (this.subMode)
                                {
                                    case 0:
                                        this.mode = 0;
                                        releaseSprites((byte) 2);
                                        break;
                                    case 1:
                                        this.subMode = 0;
                                        break;
                                    case 2:
                                        this.subMode = 1;
                                }
                            }
                            break;
                        case 3:
                            if (keyStates == GameCanvas.UP_PRESSED)
                            {
                                switch (this.itemSubMode)
                                {
                                    case 0:
                                        // While the hint is shown, any handled key only hides it,
                                        // and the cursor does not move.
                                        if (this.hintShown)
                                        {
                                            this.hintShown = false;
                                        }
                                        else
                                        {
                                            this.itemIndex -= 1;
                                            if (this.itemIndex < 0)
                                            {
                                                this.itemIndex = 0;
                                                this.itemPage = 0;
                                            }
                                            else
                                            {
                                                this.itemPage = (this.itemIndex / this.itemsPerPage);
                                            }
                                        }
                                        break;
                                    case 1:
                                        this.targetIndex -= 1;
                                        if (this.targetIndex < 0) {
                                            this.targetIndex = (this.charCount - 1);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.DOWN_PRESSED)
                            {
                                switch (this.itemSubMode)
                                {
                                    case 0:
                                        if (this.hintShown)
                                        {
                                            this.hintShown = false;
                                        }
                                        else
                                        {
                                            this.itemIndex += 1;
                                            if (this.itemIndex > this.itemMax)
                                            {
                                                this.itemIndex = this.itemMax;
                                                this.itemPage = (this.itemPageCount - 1);
                                            }
                                            else
                                            {
                                                this.itemPage = (this.itemIndex / this.itemsPerPage);
                                            }
                                        }
                                        break;
                                    case 1:
                                        this.targetIndex += 1;
                                        if (this.targetIndex > this.charCount - 1) {
                                            this.targetIndex = 0;
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.LEFT_PRESSED)
                            {
                                switch (this.itemSubMode)
                                {
                                    case 0:
                                        if (this.hintShown)
                                        {
                                            this.hintShown = false;
                                        }
                                        else
                                        {
                                            // Left and Right jump one page, clamped to the first
                                            // and last pages, and select that page's first entry.
                                            this.itemPage -= 1;
                                            if (this.itemPage < 0) {
                                                this.itemPage = 0;
                                            }
                                            this.itemIndex = (this.itemPage * this.itemsPerPage);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.RIGHT_PRESSED)
                            {
                                switch (this.itemSubMode)
                                {
                                    case 0:
                                        if (this.hintShown)
                                        {
                                            this.hintShown = false;
                                        }
                                        else
                                        {
                                            this.itemPage += 1;
                                            if (this.itemPage > this.itemPageCount - 1) {
                                                this.itemPage = (this.itemPageCount - 1);
                                            }
                                            this.itemIndex = (this.itemPage * this.itemsPerPage);
                                        }
                                        break;
                                }
                            }
                            else if ((keyStates == GameCanvas.FIRE_PRESSED) || (keyStates == -6))
                            {
                                switch (this.itemSubMode)
                                {
                                    case 0:
                                        if (this.hintShown)
                                        {
                                            this.hintShown = false;
                                        }
                                        else if (this.itemList.size() > 0)
                                        {
                                            // Fire on an item can do two things. A nonzero
                                            // `linkedScriptId` loads events and, when they load,
                                            // consumes one item and ends the screen. Separately,
                                            // an item that is not kind 1 and has target type 1 to
                                            // 4 opens the target panel.
                                            Object entry = this.itemList.elementAt(this.itemIndex);
                                            if ((entry instanceof Item))
                                            {
                                                this.selectedItem = ((Item)entry);
                                                Item item = this.selectedItem;
                                                if (item.linkedScriptId != 0)
                                                {
                                                    this.linkedScript = MapData.loadEvents(item.linkedScriptId);
                                                    if (this.linkedScript != null)
                                                    {
                                                        this.inventory.removeItem(item.itemId, 1);
                                                        this.finished = true;
                                                    }
                                                }
                                                if ((this.selectedItem.kind != 1) && (this.selectedItem.targetType >= 1) && (this.selectedItem.targetType <= 4))
                                                {
                                                    this.itemSubMode = 1;
                                                    this.targetIndex = 0;
                                                }
                                            }
                                            else if ((entry instanceof Equipment))
                                            {
                                                // Equipment is not used from this list, so fire
                                                // shows the hint panel instead.
                                                this.hintShown = true;
                                            }
                                        }
                                        break;
                                    case 1:
                                        int index;
                                        // Same target rules as skills. One item is consumed after
                                        // the effects, whatever the number of targets.
                                        if ((this.selectedItem.targetType == 1) || (this.selectedItem.targetType == 3))
                                        {
                                            applyEffect(this.characters[this.targetIndex], (byte) 3);
                                        }
                                        else if ((this.selectedItem.targetType == 2) || (this.selectedItem.targetType == 4))
                                        {
                                            for (index = 0; index < this.charCount; index++) {
                                                applyEffect(this.characters[index], (byte) 3);
                                            }
                                        }
                                        this.inventory.removeItem(this.selectedItem.itemId, 1);
                                        this.animCounter = 10;
                                        this.itemSubMode = 2;
                                }
                            }
                            else if ((keyStates == -7) || (keyStates == 42))
                            {
                                switch (this.itemSubMode)
                                {
                                    case 0:
                                        if (this.hintShown)
                                        {
                                            this.hintShown = false;
                                        }
                                        else
                                        {
                                            this.mode = 0;
                                            releaseSprites((byte) 3);
                                        }
                                        break;
                                    case 1:
                                        this.itemSubMode = 0;
                                }
                            }
                            else if (keyStates == GameCanvas.GAME_D_PRESSED)
                            {
                                // Game D opens the priority popup, which blocks until a choice or
                                // back.
                                choosePriority();
                            }
                            break;
                        case 4:
                            if (keyStates == GameCanvas.UP_PRESSED)
                            {
                                switch (this.equipSubMode)
                                {
                                    case 0:
                                        this.charIndex -= 1;
                                        if (this.charIndex < 0) {
                                            this.charIndex = (this.charCount - 1);
                                        }
                                        break;
                                    case 1:
                                        // Slot selection wraps over `equipmentSlotCount` slots, while
                                        // candidate selection below clamps at both ends.
                                        this.selectedSlot -= 1;
                                        if (this.selectedSlot < 0) {
                                            this.selectedSlot = (this.equipmentSlotCount - 1);
                                        }
                                        break;
                                    case 2:
                                        this.candidateIndex -= 1;
                                        if (this.candidateIndex < 0)
                                        {
                                            this.candidateIndex = 0;
                                            this.equipPage = 0;
                                        }
                                        else
                                        {
                                            this.equipPage = (this.candidateIndex / this.candidatesPerPage);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.DOWN_PRESSED)
                            {
                                switch (this.equipSubMode)
                                {
                                    case 0:
                                        this.charIndex += 1;
                                        if (this.charIndex > this.charCount - 1) {
                                            this.charIndex = 0;
                                        }
                                        break;
                                    case 1:
                                        this.selectedSlot += 1;
                                        if (this.selectedSlot > this.equipmentSlotCount - 1) {
                                            this.selectedSlot = 0;
                                        }
                                        break;
                                    case 2:
                                        this.candidateIndex += 1;
                                        // Down past the last candidate stays on it and shows the
                                        // last page. With no candidates it sets the index to -1,
                                        // and the painter and fire handler check the size before
                                        // reading it.
                                        if (this.candidateIndex >= this.candidateCount)
                                        {
                                            this.candidateIndex = (this.candidateCount - 1);
                                            this.equipPage = (this.equipPageCount - 1);
                                        }
                                        else
                                        {
                                            this.equipPage = (this.candidateIndex / this.candidatesPerPage);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.LEFT_PRESSED)
                            {
                                switch (this.equipSubMode)
                                {
                                    case 1:
                                        // Left and Right change hero only while a slot is being
                                        // picked, and reload that hero's equipment.
                                        this.charIndex -= 1;
                                        if (this.charIndex < 0) {
                                            this.charIndex = (this.charCount - 1);
                                        }
                                        loadEquipList(this.charIndex);
                                }
                            }
                            else if (keyStates == GameCanvas.RIGHT_PRESSED)
                            {
                                switch (this.equipSubMode)
                                {
                                    case 1:
                                        this.charIndex += 1;
                                        if (this.charIndex > this.charCount - 1) {
                                            this.charIndex = 0;
                                        }
                                        loadEquipList(this.charIndex);
                                }
                            }
                            else if ((keyStates == GameCanvas.FIRE_PRESSED) || (keyStates == -6))
                            {
                                switch (this.equipSubMode)
                                {
                                    case 1:
                                        // Fire on a slot lists what the hero may put there and
                                        // opens the candidate popup on its first page. The page
                                        // count rounds up, so 5 candidates at 4 per page give 2.
                                        loadCandidateList(this.charIndex, this.selectedSlot);
                                        this.candidateIndex = 0;
                                        this.candidateCount = this.equipCandidates.size();
                                        this.equipPage = 0;
                                        this.equipPageCount = (this.candidateCount / this.candidatesPerPage);
                                        if (this.candidateCount % this.candidatesPerPage != 0) {
                                            this.equipPageCount += 1;
                                        }
                                        this.equipMode = true;
                                        this.equipSubMode = 2;
                                        break;
                                    case 2:
                                        if (this.equipCandidates.size() > 0)
                                        {
                                            // A piece above the hero's level shows a blocking
                                            // message and changes nothing.
                                            if (this.characters[this.charIndex].getLevel() < ((Equipment)this.equipCandidates.elementAt(this.candidateIndex)).requiredLevel)
                                            {
                                                showMessage(UiStrings.getInsufficientLevelText(), 4);
                                            }
                                            else
                                            {
                                                Hero hero = this.characters[this.charIndex];
                                                Inventory stock = this.inventory;
                                                int slot = this.selectedSlot;
                                                int newId = ((Equipment)this.equipCandidates.elementAt(this.candidateIndex)).itemId;

                                                // The swap returns the old piece to stock before
                                                // equipping the new one and taking it out of stock.
                                                // Current HP and MP are then cut back to the maxima
                                                // read after the swap.
                                                int[] equipIds = hero.getEquipIds();
                                                if (equipIds[slot] != 0) {
                                                    stock.addEquipment(equipIds[slot], 1);
                                                }
                                                hero.equip(slot, newId);
                                                stock.removeEquipment(newId, 1);
                                                if (hero.getHp() > hero.getMaxHp(0)) {
                                                    hero.setHp(hero.getMaxHp(0));
                                                }
                                                if (hero.getMp() > hero.getMaxMp()) {
                                                    hero.setMp(hero.getMaxMp());
                                                }
                                                // After a swap the view returns to slot picking with
                                                // the slot names rebuilt.
                                                this.equipMode = false;
                                                this.equipSubMode = 1;
                                                loadEquipList(this.charIndex);
                                            }
                                        }
                                        break;
                                }
                            }
                            else if ((keyStates == -7) || (keyStates == 42))
                            {
                                switch (this.equipSubMode)
                                {
                                    case 0:
                                        this.mode = 0;
                                        releaseSprites((byte) 4);
                                        break;
                                    case 1:
                                        this.mode = 0;
                                        releaseSprites((byte) 4);
                                        break;
                                    case 2:
                                        // Back closes the candidate popup without any change.
                                        this.equipMode = false;
                                        this.equipSubMode = 1;
                                }
                            }
                            break;
                        case 5:
                            if (keyStates == GameCanvas.UP_PRESSED)
                            {
                                switch (this.configSubMode)
                                {
                                    case 0:
                                        // Up and Down wrap over the menu rows, or scroll the text
                                        // pages clamped to 0..`optionScrollMax`.
                                        this.configIndex -= 1;
                                        if (this.configIndex < 0) {
                                            this.configIndex = (this.menuLabels.length - 1);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        this.optionScroll -= 1;
                                        if (this.optionScroll < 0) {
                                            this.optionScroll = 0;
                                        }
                                }
                            }
                            else if (keyStates == GameCanvas.DOWN_PRESSED)
                            {
                                switch (this.configSubMode)
                                {
                                    case 0:
                                        this.configIndex += 1;
                                        if (this.configIndex > this.menuLabels.length - 1) {
                                            this.configIndex = 0;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        this.optionScroll += 1;
                                        if (this.optionScroll > this.optionScrollMax) {
                                            this.optionScroll = this.optionScrollMax;
                                        }
                                }
                            }
                            else if (keyStates == GameCanvas.LEFT_PRESSED)
                            {
                                switch (this.configSubMode)
                                {
                                    case 0:
                                        switch (this.configIndex)
                                        {
                                            case 1:
                                                // Only row 1 reacts to Left and Right. Each press in
                                                // the same direction moves the volume one step
                                                // further than the last, and a press the other way
                                                // starts over at 1.
                                                this.volumeUpStep = 0;
                                                this.volumeDownStep += 1;
                                                OptionsScreen.setVolume(MapData.musicPlayer, OptionsScreen.getVolume() - this.volumeDownStep);
                                        }
                                        break;
                                }
                            }
                            else if (keyStates == GameCanvas.RIGHT_PRESSED)
                            {
                                switch (this.configSubMode)
                                {
                                    case 0:
                                        switch (this.configIndex)
                                        {
                                            case 1:
                                                this.volumeUpStep += 1;
                                                this.volumeDownStep = 0;
                                                OptionsScreen.setVolume(MapData.musicPlayer, OptionsScreen.getVolume() + this.volumeUpStep);
                                        }
                                        break;
                                }
                            }
                            else if ((keyStates == GameCanvas.FIRE_PRESSED) || (keyStates == -6))
                            {
                                switch (this.configSubMode)
                                {
                                    case 0:
                                        switch (this.configIndex)
                                        {
                                            case 0:
                                                // The local flag selects the ON/OFF text; the real
                                                // setting is flipped with it and applied in `OptionsScreen`.
                                                this.soundOn = OptionsScreen.soundOn = (!this.soundOn);
                                                OptionsScreen.toggleSound();
                                                break;
                                            case 2:
                                                this.configSubMode = 1;
                                                this.optionScroll = 0;
                                                this.optionScrollMax = (this.hintLabels.length - this.visibleRows);
                                                break;
                                            case 3:
                                                this.optionScroll = 0;
                                                this.optionScrollMax = (this.optionLabels.length - this.visibleRows);
                                                this.configSubMode = 2;
                                                break;
                                            case 4:
                                                this.configSubMode = 3;
                                                break;
                                            // Row 5 saves through `GameScreen` and row 6 asks it
                                            // to confirm the exit. Both end this screen.
                                            case 5:
                                                this.finished = true;
                                                GameScreen.instance.saveGame();
                                                break;
                                            case 6:
                                                this.finished = true;
                                                GameScreen.instance.confirmExit(false);
                                        }
                                        break;
                                }
                            }
                            else if ((keyStates == -7) || (keyStates == 42))
                            {
                                switch (this.configSubMode)
                                {
                                    case 0:
                                        this.mode = 0;
                                        // Back from the menu returns to the command bar, and back
                                        // from a text page returns to the menu.
                                        releaseSprites((byte) 5);
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                        this.configSubMode = 0;
                                }
                            }
                    }
                    // Any key, handled or not, restarts the four-frame wait.
                    if (keyStates != 0) {
                        this.keyPollCounter = 0;
                    }
                }
                // Painting runs every frame, even when input was skipped, so the timers inside
                // `paintScreen` keep running.
                paintScreen();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Flush and sleep run even after an exception, so the loop keeps its pace.
            this.canvas.flushGraphics();
            try
            {
                Thread.sleep(frameDelay);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
