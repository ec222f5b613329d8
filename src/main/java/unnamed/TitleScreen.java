package unnamed;

import current.HeroRoster;
import current.Inventory;
import current.RPGMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.pelbelix.MIDletBridge;

/**
 * Title canvas run on its own thread: logo, intro, a blinking press-any-key prompt, then a
 * five-entry menu that starts, continues or leaves the game and rebuilds itself after each game.
 */
public final class TitleScreen extends GameCanvas implements Runnable {
    public static int screenWidth;

    public static int screenHeight;

    public static int offsetX;

    public static int offsetY;

    /**
     * Default design size; /text/set replaces it, and offsetX and offsetY centre the 176x200
     * artwork within it.
     */
    public static int designWidth = 176;

    public static int designHeight = 200;

    public static int backColor = 0;

    public static int textColor = 0xFFFFFF;

    public static int choiceTextColor = 0;

    public static int titleColor = 0xFFFFFF;

    public static int menuColor = 0xFFFFFF;

    public static int selectColor = 0xFFFFFF;

    public static int valueColor = 0xFFFFFF;

    public static int messageColor = 0xFFFFFF;

    public static int hintColor = 0xFFFFFF;

    private int menuIndex = 0;

    private boolean running = true;

    private Graphics graphics = getGraphics();

    private Sprite titleBackground;

    private Sprite selectSprite;

    private Sprite titleTextSprite;

    private Sprite cursorSprite;

    private Sprite pushAnyKeySprite;

    private Sprite goldSprite;

    private int particleCount;

    private int[] particleFrames;

    private float[] particleSpeedY;

    private byte keyMapping;

    private GameData gameData;

    private SaveManager saveManager;

    private LayerManager layers;

    private boolean cursorDirection;

    private boolean mediumFont;

    private int pendingKey;

    private int selectX;

    private int selectY;

    private int menuSpacing;

    private boolean offsetSelect;

    private int[] particleSpeedX;

    private int[] particleX;

    private int[] particleY;

    private int[] particleTransform;

    private int[] pixelBuffer;

    static int lineHeight;

    static int fontCharWidth;

    public TitleScreen() {
        super(false);
        setFullScreenMode(true);
        // Fields are read in file order, so this sequence must match the layout of /text/set
        // exactly. Without the resource every static keeps its default; on an IOException the
        // values read so far stay and the rest keep their defaults.
        InputStream stream = MIDletBridge.getResourceAsStream(this.getClass(), "/text/set");
        if (stream != null) {
            DataInputStream in = new DataInputStream(stream);
            try {
                designWidth = in.readInt();
                designHeight = in.readInt();
                this.keyMapping = in.readByte();
                GameData.soundEnabled = in.readBoolean();
                GameData.debugMode = in.readBoolean();
                // this setting is read but not used
                in.readBoolean();
                this.mediumFont = in.readBoolean();
                GameData.titleText = in.readUTF();
                GameData.nameText = in.readUTF();
                this.selectX = in.readInt();
                this.selectY = in.readInt();
                this.menuSpacing = in.readInt();
                this.offsetSelect = in.readBoolean();
                backColor = in.readInt();
                textColor = in.readInt();
                choiceTextColor = in.readInt();
                titleColor = in.readInt();
                menuColor = in.readInt();
                selectColor = in.readInt();
                valueColor = in.readInt();
                messageColor = in.readInt();
                hintColor = in.readInt();
                stream.close();
                in.close();
            } catch (IOException e) {
                System.err.println("read screen size error!!");
                e.printStackTrace();
            }
        }

        // initLayout reads getWidth and getHeight, so it runs after this canvas is made current in
        // full-screen mode.
        Display.getDisplay(RPGMIDlet.instance).setCurrent(this);
        initLayout();
    }

    /**
     * Only IOException is caught; it prints the name and yields null.
     */
    public static Image loadImage(String imageName) {
        Image image = null;
        try {
            image = Image.createImage(imageName);
        } catch (IOException e) {
            System.out.println("載入圖片" + imageName + "錯誤");
            image = null;
        }
        return image;
    }

    /**
     * The image is a horizontal strip of totals equal frames; for example, 150 pixels wide with
     * totals 5 gives 30-pixel frames, and integer division drops any remainder. A null image from
     * loadImage makes getWidth throw.
     */
    private static Sprite loadSprite(String imageName, int totals, int frame) {


        Image image = loadImage(imageName);
        int imageWidth = image.getWidth() / totals;
        int imageHeight = image.getHeight();
        return new Sprite(image, imageWidth, imageHeight);
    }

    /**
     * Runs at start-up and again after every game, because releaseResources nulls the sprites and
     * particle arrays; saveManager is built only once.
     */
    private void initLayout() {
        graphics = getGraphics();
        screenWidth = getWidth();

        screenHeight = getHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Font font = null;
        if (this.mediumFont) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        } else {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        graphics.setFont(font);
        // Fixed at 17, whatever font size was chosen.
        lineHeight = 17;
        fontCharWidth = font.charWidth(UiStrings.fullWidthZero);
        // Centres the 176x200 artwork inside the design area; for example, a 240x320 design gives
        // offsetX 32 and offsetY 60. A smaller design gives negative offsets.
        offsetX = (designWidth - 176) / 2;
        offsetY = (designHeight - 200) / 2;
        pixelBuffer = new int[designWidth * designHeight];
        particleCount = 15;
        if (this.saveManager == null) {
            this.saveManager = new SaveManager(this, graphics);
        }

        titleBackground = loadSprite("/images/system/title_background.png", 1, 1);
        titleBackground.setPosition((designWidth - titleBackground.getWidth()) / 2, (designHeight - titleBackground.getHeight()) / 2);
        selectSprite = loadSprite("/images/system/title_select.png", 1, 1);
        // With offsetSelect the configured position is relative to the centred 176x200 area;
        // otherwise it is absolute.
        if (offsetSelect) {
            selectSprite.setPosition(selectX + offsetX, selectY + offsetY);
        } else {
            selectSprite.setPosition(this.selectX, this.selectY);
        }
        titleTextSprite = loadSprite("/images/system/title_text.png", 5, 1);
        this.cursorSprite = loadSprite("/images/system/title_cursor.png", 1, 1);
        pushAnyKeySprite = loadSprite("/images/system/title_pushanykey.png", 1, 1);
        pushAnyKeySprite.setPosition((designWidth - pushAnyKeySprite.getWidth()) / 2, designHeight - pushAnyKeySprite.getHeight());
        pushAnyKeySprite.setVisible(false);
        goldSprite = loadSprite("/images/system/title_gold.png", 5, 1);
        int particles = particleCount;
        particleSpeedY = new float[particles];
        particleSpeedX = new int[particles];
        this.particleX = new int[particles];
        particleY = new int[particles];
        particleFrames = new int[particles];
        particleTransform = new int[particles];
        for (int i = 0; i < particles; i++) {
            // nextInt can be negative and % keeps the sign, hence Math.abs: speeds 1..3, y 0..199,
            // frame 0..4 of the gold strip, and transform 0..7, the range of Sprite transform
            // constants.
            particleSpeedX[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
            particleSpeedY[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
            particleX[i] = CharacterSprite.random.nextInt() % 176 + offsetX;
            particleY[i] = Math.abs(CharacterSprite.random.nextInt() % 200);
            particleFrames[i] = Math.abs(CharacterSprite.random.nextInt() % 5);
            particleTransform[i] = Math.abs(CharacterSprite.random.nextInt() % 8);
        }
        // LayerManager draws index 0 on top, so the prompt is topmost and the background, appended
        // last, sits under everything.
        layers = new LayerManager();
        layers.setViewWindow(0, 0, designWidth, designHeight);
        layers.append(pushAnyKeySprite);
        layers.append(cursorSprite);
        layers.append(titleTextSprite);
        layers.append(selectSprite);
        layers.append(titleBackground);
    }

    public static void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves and draws every particle with the single goldSprite, changing its transform, position
     * and frame per particle; ox and oy shift drawing into the centred area.
     */
    private void updateParticles(int x, int y, int width, int height, int animationCount, int ox, int oy) {
        for (int i = 0; i < animationCount; i++) {
            particleY[i] += particleSpeedY[i];
            particleX[i] += particleSpeedX[i];
            // Respawn resets speeds and frame, dropping any boosts from the switch below;
            // particleTransform is kept.
            if (particleX[i] > 176) {
                this.particleX[i] = CharacterSprite.random.nextInt() % 176;
                particleY[i] = CharacterSprite.random.nextInt() % 200;
                particleSpeedX[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
                particleSpeedY[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
                particleFrames[i] = Math.abs(CharacterSprite.random.nextInt() % 5);
            }
            // Only values 0..7 act, so each particle has an 8-in-200 chance per frame to change
            // transform. Cases 1 to 3 also add speed that lasts until respawn.
            int rand = Math.abs(CharacterSprite.random.nextInt() % 200);
            switch (rand) {
                case 0:
                    particleTransform[i] = 0;
                    break;
                case 1:
                    particleTransform[i] = 1;
                    particleSpeedX[i] += 1;
                    particleSpeedY[i] += 1;
                    break;
                case 2:
                    particleTransform[i] = 2;
                    particleSpeedX[i] += 2;
                    particleSpeedY[i] += 2;
                    break;
                case 3:
                    particleTransform[i] = 3;
                    particleSpeedX[i] += 3;
                    particleSpeedY[i] += 3;
                    break;
                case 4:
                    particleTransform[i] = 4;
                    break;
                case 5:
                    particleTransform[i] = 5;
                    break;
                case 6:
                    particleTransform[i] = 6;
                    break;
                case 7:
                    particleTransform[i] = 7;
                    break;
            }
            goldSprite.setTransform(particleTransform[i]);
            goldSprite.setPosition(particleX[i] + ox, particleY[i] + oy);
            goldSprite.setFrame(particleFrames[i]);
            goldSprite.paint(this.graphics);
        }
    }

    /**
     * A null or empty url falls back to a fixed link. platformRequest returning true means the
     * MIDlet must exit before the request can be served, so the app exits.
     */
    public static void openUrl(String url) {
        try {
            String link = url;
            if (link == null || link.equals("")) {
                link = "http://game.publisher.example/";
            }
            if (RPGMIDlet.instance.platformRequest(link)) {
                exitApp();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanks the strip below the design area; when the screen is no taller than designHeight, the
     * height is zero or negative and nothing is filled.
     */
    public static void clearLowerArea(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, designHeight, screenWidth, screenHeight - designHeight);
    }

    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, designWidth, designHeight);
    }

    /**
     * Spins without sleeping. On TitleScreen each call goes through the override below and also
     * clears pendingKey.
     */
    public static void waitKeysReleased(GameCanvas gameCanvas) {
        while (gameCanvas.getKeyStates() != 0) ;
    }

    /**
     * Returns only when the state equals i exactly; a combination of keys keeps it waiting.
     */
    public static void waitForKey(GameCanvas gameCanvas, int i) {
        waitKeysReleased(gameCanvas);
        while (gameCanvas.getKeyStates() != i) {
            sleep(100);
        }
    }

    /**
     * The bytes are read in a fixed order that must match how record 8 was written, and each value
     * lands on a differently named GameData field below. If parsing stops early, fields not
     * reached keep the values of a new SaveRecord.
     */
    private void loadSaveSlot(RecordStore recordStore, int index) {
        SaveRecord record = new SaveRecord();
        try {
            byte[] data = recordStore.getRecord(8);
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream dataInput = new DataInputStream(input);
                record.imageName = dataInput.readUTF();
                record.screenIndex = dataInput.readInt();
                record.tileX = dataInput.readByte();
                record.tileY = dataInput.readByte();
                record.frame = dataInput.readByte();
                record.speed = dataInput.readByte();
                record.tickCounter = dataInput.readByte();
                record.musicFile = dataInput.readUTF();
                dataInput.close();
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            gameData.playerName = record.imageName;
            gameData.level = record.frame;
            gameData.lives = record.screenIndex;
            gameData.unitCount = record.tileX;
            gameData.stageCount = record.tileY;
            gameData.itemCount = record.speed;
            gameData.skillCount = record.tickCounter;
            MapData.musicFile = record.musicFile;
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * The five entries 0..4 wrap at both ends. Keys are compared with ==, so a combination of keys
     * matches nothing; -6 also confirms, as getKeyStates returns it for the mapped soft key.
     */
    private void runTitleMenu() {

        waitKeysReleased(this);
        pushAnyKeySprite.setVisible(false);
        selectSprite.setVisible(true);
        titleTextSprite.setVisible(true);
        cursorSprite.setVisible(true);
        updateMenuCursor();
        while (this.running) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(graphics, 0, 0);
            updateParticles(0, 0, 176, 200, particleCount, offsetX, offsetY);
            clearLowerArea(graphics);
            flushGraphics();
            // This is either a translated raw key code from pendingKey or the game-action bitmask,
            // so both kinds are tested against the same value.
            int keyStates = getKeyStates();
            if (keyStates == UP_PRESSED) {
                menuIndex--;
                if (menuIndex < 0) {
                    this.menuIndex = 4;
                }
            } else if (keyStates == DOWN_PRESSED) {
                menuIndex++;
                if (this.menuIndex > 4) {
                    this.menuIndex = 0;
                }
            } else if (keyStates == FIRE_PRESSED || keyStates == -6) {
                switch (menuIndex) {
                    case 0: {
                        initGameData();
                        SaveManager save = new SaveManager(this, graphics);
                        if (gameData.playerName == null) {
                            gameData.playerName = "";
                        }
                        byte[] data = new SaveRecord(gameData.playerName, gameData.lives, gameData.unitCount, gameData.stageCount, gameData.level, gameData.itemCount, gameData.skillCount, "").serialize();
                        // make sure every record store exists before a new game starts
                        if (!save.isUpStoreValid(false)) {
                            save.restoreUpStore(true, false);
                        }
                        if (!save.isMainStoreValid(false)) {
                            save.saveGame(gameData, data, true, false);
                        }
                        if (!save.isInitStoreValid(false)) {
                            RecordStore upStore = save.openUpStore();
                            save.backupStore(upStore, true);
                        }
                        // Re-checked after the create steps; if any store is still invalid, the
                        // memory-full text is shown, fire is awaited and the app exits.
                        boolean allGood = save.isUpStoreValid(false) && save.isMainStoreValid(false) && save.isInitStoreValid(false);
                        if (!allGood) {
                            String[] lines = UiStrings.getMemoryFullLines();
                            waitKeysReleased(this);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, designWidth, designHeight);
                            graphics.setColor(0xFFFFFF);
                            for (int i = 0; i < lines.length; i++) {
                                graphics.drawString(lines[i], offsetX, offsetY + 30 + lineHeight * i, 0);
                            }
                            flushGraphics();
                            waitForKey(this, FIRE_PRESSED);
                            waitKeysReleased(this);
                            exitApp();
                        }
                        // Title resources are freed before the game screen is created; initLayout
                        // below rebuilds them once the game loop returns.
                        releaseResources();
                        MapData.stopMusic(false, 0);
                        GameScreen gameScreen = new GameScreen(this, graphics, cursorSprite, pixelBuffer, gameData);
                        System.gc();
                        gameScreen.runLoop();
                        GameScreen.instance = null;
                        initLayout();
                        MapData.stopMusic(false, 0);
                        MapData.playSound("/sound/", "system_title.mid", -1);
                        playIntro();
                        // The key that closed GAME OVER may still be latched: the menu would take it.
                        waitKeysReleased(this);
                        break;
                    }
                    case 1: {
                        initGameData();
                        SaveManager save = new SaveManager(this, graphics);
                        // Continue requires a valid main store. Records 8, 9, 10 and 11 onward are
                        // read into the fresh GameData made by initGameData, and the store is
                        // closed before the game starts.
                        if (save.isMainStoreValid(true)) {
                            releaseResources();
                            MapData.stopMusic(false, 0);
                            save.loadGame(save.openMainStore());
                            RecordStore mainStore = save.openMainStore();
                            loadSaveSlot(mainStore, 8);
                            loadFlags(mainStore, 9);
                            loadCounters(mainStore, 10);
                            loadItems(mainStore, 11);
                            SaveManager.closeStore(mainStore);
                            GameScreen gameScreen = new GameScreen(this, graphics, cursorSprite, pixelBuffer, gameData);
                            ScreenEffects.fadeIn(5);
                            System.gc();
                            // The FIRE that chose Continue may still be latched: the map would read
                            // it as the action key on whatever the saved player faces.
                            waitKeysReleased(this);
                            gameScreen.runLoop();
                            GameScreen.instance = null;
                            initLayout();
                            MapData.stopMusic(false, 0);
                            MapData.playSound("/sound/", "system_title.mid", -1);
                            playIntro();
                            waitKeysReleased(this);
                        } else {
                            waitKeysReleased(this);
                            // The message is drawn over the last menu frame until any key is
                            // pressed, then the menu resumes.
                            while (getKeyStates() == 0) {
                                graphics.setColor(0xff0000);
                                graphics.drawString(UiStrings.getNoRecordText(), 0, designHeight / 2, 0);
                                flushGraphics();
                            }
                            // A key still latched from the message would be read again as menu input.
                            waitKeysReleased(this);
                        }
                        break;
                    }
                    case 2: {
                        new OptionsScreen(cursorSprite, this, graphics).run();
                        break;
                    }
                    case 3: {
                        openUrl("");
                        waitKeysReleased(this);
                        break;
                    }
                    case 4: {
                        exitApp();
                        break;
                    }
                }
            }
            updateMenuCursor();
            sleep(200);
        }
    }

    /**
     * One byte per flag from record 9. A 0 sets the flag true and any other value leaves it as the
     * new GameData had it. A short record throws, which is caught, leaving the remaining flags
     * unchanged.
     */
    private void loadFlags(RecordStore recordStore, int index) {
        try {
            byte[] data = recordStore.getRecord(9);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(input);
            for (int i = 0; i < gameData.flags.length; i++) {
                byte flag = dataInput.readByte();
                if (flag == 0) {
                    gameData.flags[i] = true;
                }
            }
            dataInput.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The row offset is menuSpacing * menuIndex; for example, spacing 18 and index 3 put the text
     * and cursor 54 pixels below selectSprite. The title text frame equals the index, matching its
     * 5-frame strip.
     */
    private void updateMenuCursor() {
        titleTextSprite.setVisible(true);
        switch (menuIndex) {
            case 0:
                titleTextSprite.setFrame(menuIndex);
                titleTextSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY());
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY());
                break;
            case 1:
                titleTextSprite.setFrame(menuIndex);
                titleTextSprite.setPosition(selectSprite.getX() - 1, selectSprite.getY() + menuSpacing);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + menuSpacing);
                break;
            case 2:
                titleTextSprite.setFrame(this.menuIndex);
                titleTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + menuSpacing * menuIndex);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + menuSpacing * menuIndex);
                break;
            case 3:
                titleTextSprite.setFrame(this.menuIndex);
                titleTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + menuSpacing * menuIndex);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + menuSpacing * menuIndex);
                break;
            case 4:
                titleTextSprite.setFrame(this.menuIndex);
                titleTextSprite.setPosition(this.selectSprite.getX() - 1, this.selectSprite.getY() + menuSpacing * menuIndex);
                cursorSprite.setPosition(selectSprite.getX() - cursorSprite.getWidth() - 1, selectSprite.getY() + menuSpacing * menuIndex);
                break;
            default:
                break;
        }
        // Alternating moves of +1 and -1 on each call make the cursor wobble by one pixel.
        if (cursorDirection) {
            cursorDirection = false;
            cursorSprite.move(1, 0);
        } else {
            cursorDirection = true;
            cursorSprite.move(-1, 0);
        }
    }

    /**
     * One int per counter from record 10, in array order; a short record stops at the missing
     * value and the exception is caught.
     */
    private void loadCounters(RecordStore recordStore, int index) {
        try {
            byte[] data = recordStore.getRecord(10);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(input);
            for (int i = 0; i < gameData.counters.length; i++) {
                int counter = dataInput.readInt();
                gameData.counters[i] = counter;
            }
            dataInput.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void exitApp() {
        MapData.stopMusic(false, 0);
        RPGMIDlet midlet = RPGMIDlet.instance;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * Item records start at 11 and advance only for ids with a non-null table, so the stored order
     * must follow itemIds while skipping those ids. Bytes are copied into the existing table in
     * place; a shorter record throws and stops the remaining items.
     */
    private void loadItems(RecordStore recordStore, int index) {
        try {
            int slot = 11;
            for (int i = 0; i < gameData.itemIds.length; i++) {
                byte[] data = gameData.tableFor(gameData.itemIds[i]);
                if (data != null) {
                    byte[] item = recordStore.getRecord(slot);
                    for (int j = 0; j < data.length; j++) {
                        data[j] = item[j];
                    }
                    slot++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both new game and continue start from this fresh state; continue then overwrites it from the
     * save. Heroes 1 to 5 are added in that order.
     */
    private void initGameData() {
        ActionHandler.halted = false;
        RPGMIDlet.instance.inventory = new Inventory();
        gameData = new GameData();
        RPGMIDlet.instance.heroRoster = new HeroRoster();
        RPGMIDlet.instance.heroRoster.addHero(1);
        RPGMIDlet.instance.heroRoster.addHero(2);
        RPGMIDlet.instance.heroRoster.addHero(3);
        RPGMIDlet.instance.heroRoster.addHero(4);
        RPGMIDlet.instance.heroRoster.addHero(5);
    }

    /**
     * Keeps cursorSprite and pixelBuffer, which the game screen receives. initLayout must run
     * before the title is drawn again.
     */
    private void releaseResources() {
        layers = null;
        titleBackground = null;
        selectSprite = null;
        titleTextSprite = null;
        pushAnyKeySprite = null;
        goldSprite = null;
        particleFrames = null;
        particleSpeedY = null;
        particleSpeedX = null;
        particleX = null;
        particleY = null;
        particleTransform = null;
        System.gc();
    }

    /**
     * Step i draws the buffer 5 - i times over the background, from five times down to once; five
     * 200 ms steps take about a second.
     */
    private void playIntro() {
        ScreenEffects.fillArray(pixelBuffer, 0);
        titleBackground.setPosition((designWidth - titleBackground.getWidth()) / 2, (designHeight - titleBackground.getHeight()) / 2);
        for (int i = 0; i < 5; i++) {
            clearLowerArea(graphics);
            titleBackground.paint(graphics);
            for (int j = i; j < 5; j++) {
                ScreenEffects.drawBuffer(graphics, pixelBuffer);
            }
            flushGraphics();
            sleep(200);
        }
        titleBackground.setPosition((designWidth - titleBackground.getWidth()) / 2, (designHeight - titleBackground.getHeight()) / 2);
    }

    // maps the handset-specific soft key codes to -7 / -6 depending on the configured key layout
    @Override
    public final int getKeyStates() {
        int keyCode = pendingKey;
        // The pending key is consumed, so each press is reported by one call only.
        pendingKey = 0;
        // Layouts 1 and 2 map the same codes and layout 3 swaps -6 and -7. Codes not listed fall
        // back to the game-action bitmask.
        if (keyMapping == 0) {
            switch (keyCode) {
                case -7:
                    return -7;
                case -6:
                    return -6;
                case KEY_POUND:
                    return KEY_POUND;
                case KEY_STAR:
                    return KEY_STAR;
                default:
                    break;
            }
        } else if (keyMapping == 1) {
            switch (keyCode) {
                case -22:
                    return -7;
                case -21:
                    return -6;
                case KEY_POUND:
                    return KEY_POUND;
                case KEY_STAR:
                    return KEY_STAR;
                default:
                    break;
            }
        } else if (keyMapping == 2) {
            switch (keyCode) {
                case -22:
                    return -7;
                case -21:
                    return -6;
                case KEY_POUND:
                    return KEY_POUND;
                case KEY_STAR:
                    return KEY_STAR;
                default:
                    break;
            }
        } else if (keyMapping == 3) {
            switch (keyCode) {
                case -7:
                    return -6;
                case -6:
                    return -7;
                case KEY_POUND:
                    return KEY_POUND;
                case KEY_STAR:
                    return KEY_STAR;
                default:
                    break;
            }
        } else if (keyMapping == 4) {
            switch (keyCode) {
                case -11:
                    return -7;
                case -10:
                    return -6;
                case KEY_POUND:
                    return KEY_POUND;
                case KEY_STAR:
                    return KEY_STAR;
                default:
                    break;
            }
        }
        return super.getKeyStates();
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // Only the latest code is kept, so a press not yet read is overwritten.
        this.pendingKey = keyCode;
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        this.pendingKey = keyCode;
    }

    @Override
    public final void run() {
        // Start-up order: music page, logo jingle with 19 frames at 100 ms, effects page, intro,
        // blinking prompt, then the menu.
        new MusicPage(this, graphics).runMenu();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, designWidth, designHeight);
        MapData.playSound("/sound/", "system_logo.mid", 1);
        Sprite logoSprite = loadSprite("/images/system/e7play.png", 19, 1);
        logoSprite.setPosition((designWidth - logoSprite.getWidth()) / 2, (designHeight - logoSprite.getHeight()) / 2);
        for (int i = 0; i < 19; i++) {
            logoSprite.paint(graphics);
            flushGraphics();
            logoSprite.nextFrame();
            sleep(100);
        }
        sleep(1000);
        MapData.stopMusic(false, 0);
        MusicEffectPage musicEffectPage = new MusicEffectPage(this, graphics);
        // A key still latched from the music page would end this page at once.
        waitKeysReleased(this);
        musicEffectPage.runLoop();
        System.out.println("" + getWidth() + " " + getHeight());
        playIntro();
        waitKeysReleased(this);
        MapData.playSound("/sound/", "system_title.mid", -1);
        pushAnyKeySprite.setVisible(true);
        selectSprite.setVisible(false);
        titleTextSprite.setVisible(false);
        cursorSprite.setVisible(false);
        int blinkTimer = 0;
        // The loop waits 200 ms per pass, so the timer reaches 1000 every fifth pass and the
        // prompt is hidden for that pass only.
        while (getKeyStates() == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            layers.paint(graphics, 0, 0);
            blinkTimer += 200;
            if (blinkTimer >= 1000) {
                pushAnyKeySprite.setVisible(false);
                blinkTimer = 0;
            } else {
                pushAnyKeySprite.setVisible(true);
            }
            updateParticles(0, 0, 176, 200, particleCount, offsetX, offsetY);
            clearLowerArea(graphics);
            flushGraphics();
            sleep(200);
        }
        runTitleMenu();
    }
}
