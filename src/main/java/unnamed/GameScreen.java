package unnamed;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.pelbelix.MIDletBridge;

/**
 * The running map screen: map, player, camera, weather particles and effect sprites. Other classes
 * reach it through the static instance.
 */
public class GameScreen
{
    public static GameScreen instance;
    public GameData config;

    GameCanvas canvas;
    Graphics graphics;
    Sprite mainSprite;
    int[] screenPixels;

    BoxPusher player;
    MapData map;

    public int colorMask;
    public boolean paused = false;
    private boolean running;
    Hashtable imageCache;
    boolean inputEnabled;
    boolean soundEnabled;

    Image waitIcon;
    Sprite speakFrame, nameFrame;

    DataInputStream stream;

    int effectType, effectCount, effectSpeed;
    private int frameTime;
    boolean pendingRedraw;

    private Sprite particleSprite;
    float[] particleSpeed;
    private int[] particleType;
    int[] particleStep, particleX, particleY, particleFrame;

    Sprite effectSprite, snowSprite, rainSprite, frontSprite;
    boolean effectAnimated;
    int spriteX, spriteY, cameraX, cameraY, frameTicks;
    int[] effectDelays;

    LayerManager layers;
    int layerOffsetX, layerOffsetY;

    int[] overlayPixels;

    /**
     * MapObject reads GameScreen.instance.stream when it is built, so instance and stream are both
     * set before the map and its objects are created.
     */
    GameScreen(GameCanvas canvas, Graphics graphics, Sprite sprite, int[] pixels, GameData config) {
        this.colorMask = 1879048192;
        this.running = true;
        this.imageCache = new Hashtable();
        this.inputEnabled = true;
        this.soundEnabled = true;
        byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10 };
        byte[] pngFooter = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

        instance = this;
        this.canvas = canvas;
        this.graphics = graphics;
        this.mainSprite = sprite;
        this.screenPixels = pixels;
        this.config = config;
        TitleScreen.fillBackground(this.graphics, 0);
        this.canvas.flushGraphics();
        CharacterSprite.defaultImage = TitleScreen.loadImage("/images/system/manempty.png");
        this.waitIcon = TitleScreen.loadImage("/images/system/speak_wait.png");
        Image img = TitleScreen.loadImage("/images/system/speak_frame.png");
        this.speakFrame = new Sprite(img, img.getWidth() / 3, img.getHeight());
        img = TitleScreen.loadImage("/images/system/name_frame.png");
        this.nameFrame = new Sprite(img, img.getWidth() / 3, img.getHeight());
        // The map text stream stays open through player and object setup and is closed and cleared
        // at the end, so stream is null once construction finishes.
        this.stream = this.openTextStream(this.config.lives);
        this.map = new MapData(this.config.lives);
        this.map.selfSwitches = this.config.tableFor(this.config.lives);
        MapData map = this.map;
        // Player state comes from config: frame and final direction from level, speed and step
        // size from itemCount, tick counter from skillCount, tile from unitCount and stageCount.
        this.player = new BoxPusher(map, this.config.playerName);
        (this.player).setFrame(this.config.level);
        (this.player).setSpeed(this.config.itemCount);
        (this.player).stepSize = this.config.itemCount;
        (this.player).tickCounter = this.config.skillCount;
        (this.player).setTilePosition(this.config.unitCount, this.config.stageCount);
        (this.player).markOccupied((int) this.config.unitCount, (int) this.config.stageCount);
        (this.player).setDirection((int) this.config.level);
        // Must follow player placement, since the camera is derived from the player's coordinates.
        this.updateCamera();
        // Runs every object's handlers once with isMapIdle false before the first frame.
        this.resetObjects();
        try {
            this.stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.stream = null;
    }

    /**
     * Always fills 15 slots, whatever count is: step and speed 1..3, frame 0..4, transform 0..7, y
     * 0..199. x keeps the sign of nextInt() % 176, so it ranges -175..175 before offsetX is added.
     */
    private void initParticles(int count) {
        this.particleSpeed = new float[15];
        this.particleStep = new int[15];
        this.particleX = new int[15];
        this.particleY = new int[15];
        this.particleFrame = new int[15];
        this.particleType = new int[15];

        // 創建隨機的初始值：
        for (int i = 0; i < 15; ++i) {
            this.particleStep[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
            this.particleSpeed[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
            this.particleX[i] = CharacterSprite.random.nextInt() % 176 + TitleScreen.offsetX;
            this.particleY[i] = Math.abs(CharacterSprite.random.nextInt() % 200);
            this.particleFrame[i] = Math.abs(CharacterSprite.random.nextInt() % 5);
            this.particleType[i] = Math.abs(CharacterSprite.random.nextInt() % 8);
        }
    }

    /**
     * Each particle moves right by step and down by speed. Only x passing 176 respawns it; y is
     * not checked. Respawn x and y use a signed remainder, so they can start left of or above the
     * area.
     */
    private void moveParticles(int x, int y, int width, int height, int count, int offsetX, int offsetY) {
        for (int i = 0; i < 15; ++i) {
            this.particleY[i] = (int) ((float) this.particleY[i] + this.particleSpeed[i]);
            this.particleX[i] += this.particleStep[i];
            if (this.particleX[i] > 176){
                this.particleX[i] = CharacterSprite.random.nextInt() % 176;
                this.particleY[i] = CharacterSprite.random.nextInt() % 200;
                this.particleStep[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
                this.particleSpeed[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
                this.particleFrame[i] = Math.abs(CharacterSprite.random.nextInt() % 5);
            }
            // 偶爾隨機改變粒子的翻轉方式與速度：
            switch (Math.abs(CharacterSprite.random.nextInt() % 200)) {
                case 0:
                    this.particleType[i] = 0;
                    break;
                case 1:
                    this.particleType[i] = 1;
                    ++this.particleStep[i];
                    this.particleSpeed[i] += 1.0f;
                    break;
                case 2:
                    this.particleType[i] = 2;
                    this.particleStep[i] += 2;
                    this.particleSpeed[i] += 2.0f;
                    break;
                case 3:
                    this.particleType[i] = 3;
                    this.particleStep[i] += 3;
                    this.particleSpeed[i] += 3.0f;
                    break;
                case 4:
                    this.particleType[i] = 4;
                    break;
                case 5:
                    this.particleType[i] = 5;
                    break;
                case 6:
                    this.particleType[i] = 6;
                    break;
                case 7:
                    this.particleType[i] = 7;
                    break;
            }
            // One sprite is shared by all particles, so transform, position and frame are set
            // before every paint.
            this.particleSprite.setTransform(this.particleType[i]);
            this.particleSprite.setPosition(this.particleX[i] + offsetX, this.particleY[i] + offsetY);
            this.particleSprite.setFrame(this.particleFrame[i]);
            this.particleSprite.paint(this.graphics);
        }
    }

    /**
     * Returns null when the resource cannot be decoded.
     */
    private Image loadImage(String resourcePath) {
        InputStream resourceStream = MIDletBridge.getResourceAsStream(this.getClass(), resourcePath);
        Image image = null;
        try {
            image = Image.createImage(resourceStream);
        }
        catch (IOException e) {
            System.out.println(new StringBuffer().append("載入圖片").append(resourcePath).append("錯誤").toString());
            image = null;
        }
        return image;
    }

    /**
     * Per-frame pass: every object's handlers run with isMapIdle true.
     */
    private void updateObjects() {
        for (int i = 0; i < this.map.entities.size(); ++i) {
            ((MapObject)this.map.entities.elementAt(i)).dispatch(true);
        }
    }

    /**
     * Opens the resource /text/<n>, e.g. n = 3 gives /text/3. The caller closes the stream.
     */
    final DataInputStream openTextStream(int n) {
        return new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), new StringBuffer().append("/text/").append(n).toString()));
    }

    /**
     * Cached by the full resource path, so each image is decoded once per GameScreen.
     */
    public final Image getImage(String key) {
        Image cached = (Image)GameScreen.instance.imageCache.get(key);
        if (cached == null) {
            cached = this.loadImage(key);
            GameScreen.instance.imageCache.put(key, cached);
        }
        return cached;
    }

    /**
     * Clears, draws the scene, then flushes the off-screen buffer to the display in one step.
     */
    final void render() {
        TitleScreen.fillBackground(this.graphics, 0);
        this.drawScene();
        this.canvas.flushGraphics();
    }

    /**
     * With useText true, this only stops the main loop. Otherwise it shows a yes/no exit prompt
     * with no preselected: left picks yes, right picks no, fire confirms. Confirming no returns
     * with running unchanged.
     */
    public final void waitForKey(boolean useText) {
        if (!useText) {
            String string = UiStrings.getExitGameText();
            TitleScreen.waitKeysReleased(this.canvas);
            // Assumes fixed-width characters, e.g. screen 176 and 10 characters of 8 pixels gives
            // (176 - 80) / 2 = 48.
            final int textX = (TitleScreen.screenWidth - string.length() * TitleScreen.fontCharWidth) / 2;
            final int textY = (TitleScreen.screenHeight - TitleScreen.lineHeight) / 2;
            final int yesX = TitleScreen.screenWidth / 2 - TitleScreen.fontCharWidth;
            final int centerX = TitleScreen.screenWidth / 2;
            final int noX = TitleScreen.fontCharWidth + centerX;
            final int optionY = textY + TitleScreen.lineHeight;

            boolean isYesSelected = false;

            confirmLoop:
            while (true) {
                TitleScreen.fillBackground(this.graphics, 0);
                this.graphics.setColor(16777215);
                this.graphics.drawString(string, textX, textY, 0);
                this.graphics.drawString(UiStrings.getYesText(), yesX, optionY, 0);
                this.graphics.drawString(UiStrings.getNoText(), noX, optionY, 0);

                // The selected option is drawn a second time, in red, over the first.
                if (isYesSelected) {
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.drawString(UiStrings.getYesText(), yesX, optionY, 0);
                } else {
                    this.graphics.setColor(255, 0, 0);
                    this.graphics.drawString(UiStrings.getNoText(), noX, optionY, 0);
                }

                this.canvas.flushGraphics();

                // Exact match, so a key counts only when held alone. 4, 32 and 256 are GameCanvas
                // LEFT, RIGHT and FIRE.
                switch (GameScreen.instance.canvas.getKeyStates()) {
                    case 4:
                        isYesSelected = true;
                        break;
                    case 32:
                        isYesSelected = false;
                        break;
                    case 256:
                        if (isYesSelected) {
                            break confirmLoop;
                        }
                        return;
                }
                // Slows polling so one press is not read across many passes.
                TitleScreen.sleep(200);
            }
        }
        this.running = false;
    }

    /**
     * Draws one frame without clearing or flushing. Each tile layer is followed by its own sprite
     * list, then come the effect sprite, the front sprite, the layer manager, weather and overlay.
     */
    final void drawScene() {
        final MapData map = this.map;
        final Graphics graphics = this.graphics;
        int x = this.cameraX;
        int y = this.cameraY;
        // Row layout: 0..3 are frame tile ids, 4 the hold count, 5 the running counter, 6 the slot
        // shown next, wrapping after 3. Row i drives animated tile -(i + 1). A hold of 2 swaps the
        // tile on every third call.
        for (int i = 0; i < map.firstAnimatedTiles.length; ++i) {
            if (map.firstAnimatedTiles[i][5] >= map.firstAnimatedTiles[i][4]) {
                map.firstAnimatedTiles[i][5] = 0;
                map.firstLayer.setAnimatedTile(-(i + 1), map.firstAnimatedTiles[i][map.firstAnimatedTiles[i][6]]);
                ++map.firstAnimatedTiles[i][6];
                if (map.firstAnimatedTiles[i][6] > 3) {
                    map.firstAnimatedTiles[i][6] = 0;
                }
            }
            else {
                ++map.firstAnimatedTiles[i][5];
            }
        }
        // Same scheme for the middle layer.
        for (int i = 0; i < map.secondAnimatedTiles.length; ++i) {
            if (map.secondAnimatedTiles[i][5] >= map.secondAnimatedTiles[i][4]) {
                map.secondAnimatedTiles[i][5] = 0;
                map.secondLayer.setAnimatedTile(-(i + 1), map.secondAnimatedTiles[i][map.secondAnimatedTiles[i][6]]);
                ++map.secondAnimatedTiles[i][6];
                if (map.secondAnimatedTiles[i][6] > 3) {
                    map.secondAnimatedTiles[i][6] = 0;
                }
            }
            else {
                ++map.secondAnimatedTiles[i][5];
            }
        }
        // Same scheme for the top layer.
        for (int i = 0; i < map.thirdAnimatedTiles.length; ++i) {
            if (map.thirdAnimatedTiles[i][5] >= map.thirdAnimatedTiles[i][4]) {
                map.thirdAnimatedTiles[i][5] = 0;
                map.thirdLayer.setAnimatedTile(-(i + 1), map.thirdAnimatedTiles[i][map.thirdAnimatedTiles[i][6]]);
                ++map.thirdAnimatedTiles[i][6];
                if (map.thirdAnimatedTiles[i][6] > 3) {
                    map.thirdAnimatedTiles[i][6] = 0;
                }
            }
            else {
                ++map.thirdAnimatedTiles[i][5];
            }
        }
        // Reordered by y every frame, so overlap within a layer follows vertical position.
        MapData.sortByY(map.firstLayerSprites);
        MapData.sortByY(map.secondLayerSprites);
        MapData.sortByY(map.thirdLayerSprites);
        map.firstLayer.setPosition(x, y);
        map.firstLayer.paint(graphics);
        for (int i = 0; i < map.firstLayerSprites.size(); ++i) {
            final CharacterSprite sprite = (CharacterSprite)map.firstLayerSprites.elementAt(i);
            int px = sprite.getX();
            int py = sprite.getY();
            // The camera offset applies only for this paint; restoring it keeps the sprite in map
            // coordinates for game logic.
            sprite.setPosition(x + px, y + py);
            sprite.paint(graphics);
            sprite.setPosition(px, py);
        }
        map.secondLayer.setPosition(x, y);
        map.secondLayer.paint(graphics);
        for (int i = 0; i < map.secondLayerSprites.size(); ++i) {
            final CharacterSprite sprite2 = (CharacterSprite)map.secondLayerSprites.elementAt(i);
            int px = sprite2.getX();
            int py = sprite2.getY();
            sprite2.setPosition(x + px, y + py);
            sprite2.paint(graphics);
            sprite2.setPosition(px, py);
        }
        map.thirdLayer.setPosition(x, y);
        map.thirdLayer.paint(graphics);
        for (int i = 0; i < map.thirdLayerSprites.size(); ++i) {
            final CharacterSprite sprite3 = (CharacterSprite)map.thirdLayerSprites.elementAt(i);
            int px = sprite3.getX();
            int py = sprite3.getY();
            sprite3.setPosition(x + px, y + py);
            sprite3.paint(graphics);
            sprite3.setPosition(px, py);
        }
        if (this.effectSprite != null) {
            if (this.effectAnimated && this.effectDelays != null) {
                this.effectSprite.setPosition(this.spriteX + this.cameraX, this.spriteY + this.cameraY);
                this.effectSprite.paint(this.graphics);

                // A frame advances once ticks exceed its delay / 30. A delay of 90 gives 3, so the
                // frame shows for five calls (ticks 0..4). effectDelays needs an entry for every
                // frame.
                if (this.effectDelays[this.effectSprite.getFrame()] / 30 < this.frameTicks) {
                    this.frameTicks = 0;
                    this.effectSprite.nextFrame();
                } else {
                    ++this.frameTicks;
                }
            }
            else {
                this.effectSprite.setPosition(this.spriteX + this.cameraX, this.spriteY + this.cameraY);
                this.effectSprite.paint(this.graphics);
            }
        }
        if (this.frontSprite != null) {
            this.frontSprite.paint(this.graphics);
        }
        if (this.layers != null) {
            this.layers.paint(this.graphics, this.layerOffsetX, this.layerOffsetY);
        }
        int offsetX = TitleScreen.offsetX;
        int offsetY = TitleScreen.offsetY;

        final int pixelWidth = this.map.pixelWidth;
        final int pixelHeight = this.map.pixelHeight;
        final int effectCount = this.effectCount;
        final Graphics gfx = this.graphics;
        final int camX = this.cameraX;
        final int camY = this.cameraY;
        // Weather: 1 snow, 2 rain, 3 rain with a rare flash. Only the first effectCount slots
        // move, so the particle arrays must hold at least that many.
        switch (this.effectType) {
            case 1: {
                for (int i = 0; i < effectCount; ++i) {
                    this.particleY[i] += this.particleStep[i];
                    if (this.particleY[i] > pixelHeight + offsetY) {
                        this.particleX[i] = CharacterSprite.random.nextInt() % pixelWidth + offsetX;
                        this.particleY[i] = offsetY;
                        this.particleStep[i] = Math.abs(CharacterSprite.random.nextInt() % 3) + 1;
                        // For snow, particleSpeed is a sine phase: it rises 0.5 per frame and
                        // sways x by up to 5 pixels.
                        this.particleSpeed[i] = (float)(CharacterSprite.random.nextInt() % 20);
                        this.particleFrame[i] = Math.abs(CharacterSprite.random.nextInt() % 3);
                    }
                    this.particleSpeed[i] += (float) 0.5;
                    this.snowSprite.setPosition((int)(this.particleX[i] + 5.0 * Math.sin(this.particleSpeed[i])) + camX, this.particleY[i] + camY);
                    this.snowSprite.setFrame(this.particleFrame[i]);
                    this.snowSprite.paint(gfx);
                }
                break;
            }
            case 2: {
                for (int i = 0; i < effectCount; ++i) {
                    this.particleY[i] += this.particleStep[i];
                    // All drops drift left by the first slot's speed, so the whole shower shares
                    // one slant.
                    this.particleX[i] = (int)(this.particleX[i] - this.particleSpeed[0]);
                    if (this.particleY[i] > pixelHeight + offsetY) {
                        this.particleX[i] = CharacterSprite.random.nextInt() % pixelWidth + offsetX;
                        this.particleY[i] = Math.abs(CharacterSprite.random.nextInt() % pixelHeight) + offsetY;
                        this.particleStep[i] = this.effectSpeed;
                        this.particleFrame[i] = Math.abs(CharacterSprite.random.nextInt() % 3);
                    }
                    this.rainSprite.setPosition(this.particleX[i] + camX, this.particleY[i] + camY);
                    this.rainSprite.setFrame(this.particleFrame[i]);
                    this.rainSprite.paint(gfx);
                }
                break;
            }
            case 3: {
                for (int i = 0; i < effectCount; ++i) {
                    this.particleY[i] += this.particleStep[i];
                    this.particleX[i] = (int)(this.particleX[i] - this.particleSpeed[0]);
                    if (this.particleY[i] > pixelHeight + offsetY) {
                        // Compared with plain rain, respawn x is shifted right by half the map
                        // width. With width 320 that gives -159..479 before offsetX.
                        this.particleX[i] = CharacterSprite.random.nextInt() % pixelWidth + offsetX + pixelWidth / 2;
                        this.particleY[i] = Math.abs(CharacterSprite.random.nextInt() % pixelHeight) + offsetY;
                        this.particleStep[i] = this.effectSpeed;
                        this.particleFrame[i] = Math.abs(CharacterSprite.random.nextInt() % 3);
                    }
                    this.rainSprite.setPosition(this.particleX[i] + camX, this.particleY[i] + camY);
                    this.rainSprite.setFrame(this.particleFrame[i]);
                    this.rainSprite.paint(gfx);
                    // The remainder is signed, so only an exact zero counts, about 1 in 10000 per
                    // drop per frame. The drawn area is clipped to at most 176 by 200.
                    if (CharacterSprite.random.nextInt() % 10000 == 0) {
                        gfx.drawRGB(this.screenPixels, 0, 1, TitleScreen.offsetX + offsetX, TitleScreen.offsetY + offsetY, Math.min(pixelWidth, 176), Math.min(pixelHeight, 200), true);
                    }
                }
                break;
            }
        }
        if (this.overlayPixels != null) {
            ScreenEffects.drawBuffer(this.graphics, this.overlayPixels);
        }
        // Runs last, so it overrides anything drawn earlier in that area.
        TitleScreen.clearLowerArea(this.graphics);
    }

    final void updateCamera() {
        // [試著以角色為中心捲動畫面]
        this.clampCameraY();
        this.clampCameraX();
    }

    /**
     * The camera is the offset added to map coordinates: the player minus one 24-pixel cell,
     * centered. E.g. screen 200, player y 100 gives -24. Max is applied last, so a 160-pixel map
     * on that screen gets +40.
     */
    final void clampCameraY() {
        this.cameraY = TitleScreen.screenHeight / 2 - (this.player).getY() - 24;
        this.cameraY = Math.min(this.cameraY, 0);
        this.cameraY = Math.max(this.cameraY, TitleScreen.screenHeight - this.map.pixelHeight);
    }

    /**
     * Same rule on the horizontal axis, using screen and map widths.
     */
    final void clampCameraX() {
        this.cameraX = TitleScreen.screenWidth / 2 - (this.player).getX() - 24;
        this.cameraX = Math.min(this.cameraX, 0);
        this.cameraX = Math.max(this.cameraX, TitleScreen.screenWidth - this.map.pixelWidth);
    }

    /**
     * Until running is false: render, handle one input, run object handlers, then hold the frame
     * to at least 33 ms. A fade-out and a pause follow.
     */
    final void runLoop() {
        this.map.playBgm();
        while (this.running) {
            final long currentTimeMillis = System.currentTimeMillis();
            this.render();
            if (this.inputEnabled) {
                int keyStates = this.canvas.getKeyStates();
                // A move in progress takes priority over new keys. While a moving flag is set, the
                // player keeps stepping that way, and chaseTarget runs after each step.
                if (this.player.movingUp) {
                    this.player.moveUp();
                    this.player.chaseTarget();
                }
                else if (this.player.movingDown) {
                    this.player.moveDown();
                    this.player.chaseTarget();
                }
                else if (this.player.movingLeft) {
                    this.player.moveLeft();
                    this.player.chaseTarget();
                }
                else if (this.player.movingRight) {
                    this.player.moveRight();
                    this.player.chaseTarget();
                }
                else{
                    (this.player).locked = false;
                    // Exact GameCanvas key states, so only a lone key counts: 2 up, 64 down, 4
                    // left, 32 right.
                    if (keyStates == 2) {
                        this.player.moveUp();
                    }
                    else if (keyStates == 64) {
                        this.player.moveDown();
                    }
                    else if (keyStates == 4) {
                        this.player.moveLeft();
                    }
                    else if (keyStates == 32) {
                        this.player.moveRight();
                    }
                    else if (keyStates == 256 || keyStates == -6) {
                        int index = 0;
                        MapObject object;
                        overlordCheck:
                        while (true) {
                            if (index >= (this.player).world.entities.size()) {
                                object = null;
                                break;
                            }
                            object = (MapObject)(this.player).world.entities.elementAt(index);
                            if (object.layer.stuck) {
                                switch ((this.player).facing) {
                                    case 0:
                                        if ((this.player).tileY + 1 == object.layer.tileY && (this.player).tileX == object.layer.tileX) {
                                            (this.player).movesDown = true;
                                            break overlordCheck;
                                        }
                                        break;
                                    case 3:
                                        if ((this.player).tileY - 1 == object.layer.tileY && (this.player).tileX == object.layer.tileX) {
                                            (this.player).movesUp = true;
                                            break overlordCheck;
                                        }
                                        break;
                                    case 6:
                                        if ((this.player).tileX - 1 == object.layer.tileX && (this.player).tileY == object.layer.tileY) {
                                            (this.player).movesLeft = true;
                                            break overlordCheck;
                                        }
                                        break;
                                    case 9:
                                        if ((this.player).tileX + 1 == object.layer.tileX && (this.player).tileY == object.layer.tileY) {
                                            (this.player).movesRight = true;
                                            break overlordCheck;
                                        }
                                        break;
                                }
                            }
                            ++index;
                        }
                        if ((this.player).partner == null && object != null) {
                            (this.player).partner = object;
                        }
                        else {
                            (this.player).partner = null;
                            (this.player).movesUp = (this.player).movesDown = (this.player).movesLeft = (this.player).movesRight = false;
                            (this.player).locked = true;
                        }
                        // Spins until every key is released, so one fire press toggles only once.
                        do continue;
                        while (GameScreen.instance.canvas.getKeyStates() != 0);
                    }
                    else if (keyStates != -7 && keyStates != 42) {
                        this.player.setStandingFrame();
                    }
                    else if (this.soundEnabled) {
                        switch (GameData.speed) {
                            case 0:
                                final CharacterScreen characterScreen = new CharacterScreen(this.canvas, this.graphics);
                                TitleScreen.waitKeysReleased(this.canvas);
                                characterScreen.runLoop();
                                if (characterScreen.linkedScript != null) {
                                    characterScreen.linkedScript.run();
                                    break;
                                }
                                break;
                            case 1:
                                final MenuScreen menuScreen = new MenuScreen(this.canvas, this.graphics);
                                TitleScreen.waitKeysReleased(this.canvas);
                                menuScreen.runMenu();
                                break;
                            case 2:
                                final InfoMenu infoMenu = new InfoMenu(this.canvas, this.graphics);
                                TitleScreen.waitKeysReleased(this.canvas);
                                infoMenu.runLoop();
                                break;
                            default:
                                break;
                        }
                        TitleScreen.waitKeysReleased(this.canvas);

                        // 減少記憶體用量：
                        RPGMIDlet.instance.inventory.loadedItems.clear();
                        // Runs after the menu closes, so those screens cannot still be using the
                        // cleared data.
                        RPGMIDlet.instance.inventory.loadedEquips.clear();
                        System.gc();
                    }
                }
            }
            // Handlers run at least once per frame and again while a pass sets pendingRedraw,
            // stopping once running turns false.
            while (true) {
                this.updateObjects();
                if (!this.running || !this.pendingRedraw) {
                    break;
                }
                this.pendingRedraw = false;
            }

            // 每幀至少維持 33 毫秒：
            final long elapsed = System.currentTimeMillis() - currentTimeMillis;
            // A 20 ms frame sleeps 13 more; a 50 ms frame sleeps nothing, and frameTime records
            // 50.
            if (elapsed < 33L) {
                this.frameTime = (int)(33L - elapsed);
                TitleScreen.sleep(this.frameTime);
            }
            else {
                this.frameTime = (int)elapsed;
            }
        }
        ScreenEffects.fadeOut(5);
        TitleScreen.sleep(2000);
    }

    final void resetObjects() {
        for (int i = 0; i < this.map.entities.size(); ++i) {
            ((MapObject)this.map.entities.elementAt(i)).dispatch(false);
        }
    }

    /**
     * Plays the over tune, then redraws the over image with 15 particles every 300 ms until any
     * key is held, then ends the main loop.
     */
    final void showGameOver() {
        MapData.stopMusic(false, 0);
        MapData.playSound("/sound/", "system_over.mid", -1);
        Image image = null;
        try {
            image = Image.createImage("/images/system/title_gold.png");
            this.particleSprite = new Sprite(image, 16, 16);
            this.initParticles(15);
            image = Image.createImage("/images/system/over.png");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        TitleScreen.waitKeysReleased(this.canvas);
        while (GameScreen.instance.canvas.getKeyStates() == 0) {
            TitleScreen.fillBackground(this.graphics, 0);
            // Centered in a 176 by 200 area, e.g. a 120-pixel-wide image starts at 28 plus
            // offsetX.
            this.graphics.drawImage(image, (176 - image.getWidth()) / 2 + TitleScreen.offsetX, (200 - image.getHeight()) / 2 + TitleScreen.offsetY, 0);
            this.moveParticles(0, 0, 176, 200, 15, TitleScreen.offsetX, TitleScreen.offsetY);
            this.canvas.flushGraphics();
            try {
                Thread.sleep(300L);
            }
            catch (Exception ex) {}
        }
        this.waitForKey(true);
    }

    /**
     * Snapshot of player image, map index, tile position, frame, speed, tick counter and music
     * index, saved through SaveManager.
     */
    public final void showResultScreen() {
        new SaveManager(this.canvas, this.graphics).saveGame(this.config, new SaveRecord(
                GameScreen.instance.player.imageName,
                GameScreen.instance.map.mapId,
                GameScreen.instance.player.tileX,
                GameScreen.instance.player.tileY,
                (byte)GameScreen.instance.player.getFrame(),
                GameScreen.instance.player.speed,
                GameScreen.instance.player.tickCounter,
                MapData.musicFile
        ).serialize(), false, true);
    }
}
