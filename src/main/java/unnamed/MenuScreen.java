/*
 * Shows an in-game system menu and runs it in a blocking loop until it is closed. The constructor
 * loads the background, four sprites, the label arrays and a tinted pixel row, and runMenu draws
 * all of them each frame, so the constructor must finish first. On each pass, runMenu reads the
 * key state, updates menuLevel, the cursor or the list scroll, then repaints the screen for the
 * current level and flushes it. Sound and volume changes go through OptionsScreen. The two exit
 * items set finished and then call GameScreen.instance.
 */
package unnamed;

import current.Inventory;
import current.RPGMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

// 菜單畫面 — 入口: runMenu()
public final class MenuScreen extends UiLayout {

    /**
     * Both come from the caller: the canvas supplies key states and flushGraphics, and graphics is
     * the buffer each frame is drawn into.
     */
    private GameCanvas canvas;       // 遊戲畫布
    private Graphics graphics;       // 繪圖物件
    /**
     * Taken from RPGMIDlet.instance in the constructor; runMenu reads only its gold field, to
     * print the money shown on the main menu.
     */
    private Inventory inventory;     // 裝備/道具物件

    private Image background;        // 背景圖
    /**
     * One int per pixel of a highlightWidth by highlightHeight block, all set to highlightColor;
     * it is built once and drawn under the cursor row each frame.
     */
    private int[] pixelBuffer;       // 像素暫存（反白列用）
    private int keyRepeatCounter;    // 按鍵重複計數

    private Sprite numberSprite;     // 數字 sprite
    private Sprite cursorSprite;     // 游標 sprite
    private Sprite moneyBarSprite;   // 金錢條 sprite
    private Sprite scrollArrowSprite; // 捲動箭頭 sprite

    /**
     * Read in the constructor to size the pixel buffer (168 × 18 = 3024 ints) and again in drawRGB
     * as scan length and area, so they must not change after construction.
     */
    private int highlightWidth  = 168; // 反白列寬
    private int highlightHeight = 18;  // 反白列高

    private boolean finished;          // 是否結束
    private boolean soundOn;           // 音效開關

    /**
     * Drives both input and drawing: every key branch switches on it, and the draw code picks one
     * of four layouts from it. The code only ever sets it to 0 to 3.
     */
    private byte menuLevel;            // 選單層級 0主選單 1按鍵說明 2名單 3關於
    private int mainMenuCursor;        // 主選單選中項

    /**
     * maxScroll is set only when a list is opened, as that list's length minus visibleRows;
     * listScroll is then clamped between 0 and maxScroll while scrolling.
     */
    private int maxScroll;             // 最大捲動
    private int listScroll;            // 捲動位置
    /**
     * Six rows are drawn per list page, and the same number is subtracted when computing
     * maxScroll.
     */
    private int visibleRows = 6;       // 一次顯示幾行

    /**
     * Each grows by one on every accepted press in its direction on the volume row, so volume
     * changes speed up while one direction repeats; a press in the other direction zeroes it.
     */
    private int decreaseStep;          // 音量遞減步進
    private int increaseStep;          // 音量遞增步進
    private byte menuSeed;             // 選單狀態值（建構時設為 5）

    /**
     * Any exception during setup is printed and swallowed, and setup stops at that point; the
     * fields assigned after the try still run.
     */
    public MenuScreen(GameCanvas canvas, Graphics graphics) {
        this.keyRepeatCounter = 0; // 初始化按鍵重複
        this.canvas = canvas;      // 設定畫布
        this.graphics = graphics;  // 設定繪圖

        try { // 初始化
            this.inventory = RPGMIDlet.instance.inventory;

            try { // 載入系統圖
                // A missing background only prints a stack trace here; setup continues with
                // background still null.
                this.background = Image.createImage("/images/system/info_bg.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

            int width = this.highlightWidth;
            int height = this.highlightHeight;
            // highlightColor comes from UiLayout. drawRGB is later called with alpha processing on, so
            // the alpha byte of this color decides how see-through the highlight row is.
            int color = highlightColor;
            int[] pixels = new int[width * height]; // 建立像素暫存

            // Every pixel gets the same color, so the row is a flat tint; at the default size the
            // loop writes 3024 entries.
            for(int idx = 0; idx < pixels.length; ++idx) { // 填色
                pixels[idx] = color;
            }

            this.pixelBuffer = pixels; // 儲存緩衝

            // runMenu passes each digit value straight to setFrame, so frame n of this 7×7 strip
            // must show digit n.
            this.numberSprite = loadSprite(this.numberSprite, "system/", "number_s_white.png", 7, 7);       // 數字
            // Frame sizes of 0 make loadSprite load the whole image as a single frame.
            this.cursorSprite = loadSprite(this.cursorSprite, "system/", "title_cursor.png", 0, 0);          // 游標
            this.moneyBarSprite = loadSprite(this.moneyBarSprite, "system/", "info_moneybar.png", 0, 0);    // 金錢條
            // Cut into 15×12 frames: frame 0 is drawn at the up-arrow spot and frame 1 at the
            // down-arrow spot.
            this.scrollArrowSprite = loadSprite(this.scrollArrowSprite, "system/", "info_updown.png", 15, 12); // 捲動箭頭
            // optionLabels holds the credits lines used by level 2; hintLabels feeds level 1,
            // titleLabels level 3 and menuLabels the main menu.
            this.optionLabels = UiStrings.getCreditsNames(); // 名單
            this.hintLabels = UiStrings.getKeyHelpLines();   // 按鍵說明
            this.titleLabels = UiStrings.getAppInfoLines();  // 關於說明
            this.menuLabels = UiStrings.getMainMenuItems();  // 主選單
            this.mainMenuCursor = 0;                        // 預設游標
            // Asks the VM to collect garbage after the images load; the VM may ignore the request.
            System.gc();                                   // 回收
            this.menuSeed = 5;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.finished = false;                // 未結束
        // Copies the shared sound setting once; afterwards the fire branch flips both copies
        // together.
        this.soundOn = OptionsScreen.soundOn;  // 同步音效狀態
        graphics.getFont().stringWidth(UiStrings.getOneText()); // 字寬（保留）
        graphics.getFont().getHeight();            // 字高（保留）
    }

    // 共用建立 sprite 方法
    private static Sprite loadSprite(Sprite sprite, String folder, String fileName, int frameWidth, int frameHeight) {
        // Only a null sprite is loaded, so an existing sprite comes back unchanged; the
        // constructor passes fields that are still null.
        if (sprite == null) { // 需要建立
            try {
                // Both sizes must be at least 1 to cut frames. If the image size is not a multiple
                // of the frame size, the Sprite constructor throws, and the catch below turns that
                // into a null result.
                if (frameWidth >= 1 && frameHeight >= 1) {
                    // The path is "/images/" + folder + fileName, for example
                    // "/images/system/title_cursor.png".
                    sprite = new Sprite(Image.createImage("/images/" + folder + fileName), frameWidth, frameHeight);
                } else {
                    sprite = new Sprite(Image.createImage("/images/" + folder + fileName));
                }
            } catch (Exception e) {
                System.out.println("path = " + folder + " err!!");
                System.err.println("image's name = " + fileName + " err!!");
                e.printStackTrace();
                // On any failure the result is null, and the caller stores that null in its field.
                sprite = null;
            }
        }

        return sprite;
    }

    // 主循環
    public final void runMenu() { // 主循環
        // finished is tested only here, so after a key sets it, the rest of that pass still draws,
        // flushes and sleeps once before the loop ends.
        while(!this.finished) {
            try {
                // The values tested are compared with ==. When two keys are held together, the
                // state matches none of the single-key branches below.
                int keyStates = this.canvas.getKeyStates();

                // 超過 3 幀才處理一次按鍵
                ++this.keyRepeatCounter;
                if (this.keyRepeatCounter > 3) {
                    if (keyStates == GameCanvas.UP_PRESSED) { // 上
                        switch(this.menuLevel) {
                            case 0: // 主選單
                                --this.mainMenuCursor;
                                // Wraps around: up from item 0 goes to the last label, and down
                                // from the last label goes back to 0.
                                if (this.mainMenuCursor < 0) this.mainMenuCursor = this.menuLabels.length - 1;
                                break;
                            case 1: // 按鍵說明
                            case 2: // 名單
                                --this.listScroll;
                                // Scrolling stops at 0. Level 3 ignores up and down because the
                                // about text does not scroll.
                                if (this.listScroll < 0) this.listScroll = 0;
                                break;
                            default:
                                break;
                        }
                    } else if (keyStates == GameCanvas.DOWN_PRESSED) { // 下
                        switch(this.menuLevel) {
                            case 0: // 主選單
                                ++this.mainMenuCursor;
                                if (this.mainMenuCursor > this.menuLabels.length - 1) this.mainMenuCursor = 0;
                                break;
                            case 1: // 按鍵說明
                            case 2: // 名單
                                ++this.listScroll;
                                // With 10 hint lines and 6 visible rows, maxScroll is 4, so
                                // listScroll stays in 0..4 and a page shows lines listScroll to
                                // listScroll + 5.
                                if (this.listScroll > this.maxScroll) this.listScroll = this.maxScroll;
                                break;
                            default:
                                break;
                        }
                    } else if (keyStates == GameCanvas.LEFT_PRESSED) { // 左
                        switch(this.menuLevel) {
                            case 0: // 主選單
                                switch(this.mainMenuCursor) {
                                    case 1: // 音量
                                        this.increaseStep = 0;
                                        ++this.decreaseStep;
                                        // The new volume is the current one minus the growing
                                        // step: starting from 50, three accepted left presses set
                                        // 49, then 47, then 44.
                                        OptionsScreen.setVolume(MapData.musicPlayer, OptionsScreen.getVolume() - this.decreaseStep);
                                    default:
                                }
                            default:
                                break;
                        }
                    } else if (keyStates == GameCanvas.RIGHT_PRESSED) { // 右
                        switch(this.menuLevel) {
                            case 0: // 主選單
                                switch(this.mainMenuCursor) {
                                    case 1: // 音量
                                        ++this.increaseStep;
                                        this.decreaseStep = 0;
                                        // Mirrors the left branch: from 50, three right presses
                                        // give 51, 53 and 56, and decreaseStep is cleared so a
                                        // later left press starts again at 1.
                                        OptionsScreen.setVolume(MapData.musicPlayer, OptionsScreen.getVolume() + this.increaseStep);
                                    default:
                                }
                            default:
                                break;
                        }
                    } else if (keyStates == GameCanvas.FIRE_PRESSED || keyStates == -6) { // 選項
                        switch(this.menuLevel) {
                            case 0: // 主選單
                                switch(this.mainMenuCursor) {
                                    case 0: // 音效
                                        // The local flag is flipped together with OptionsScreen so
                                        // the ON/OFF label stays in step without re-reading the
                                        // setting.
                                        this.soundOn = OptionsScreen.soundOn = !this.soundOn;
                                        OptionsScreen.toggleSound();
                                        break;
                                    case 1:
                                    default:
                                        break;
                                    case 2: // 按鍵說明
                                        this.menuLevel = 1;
                                        this.listScroll = 0;
                                        // Each time a list opens, scrolling restarts at the top
                                        // and the limit is recomputed from that list's own length.
                                        this.maxScroll = this.hintLabels.length - this.visibleRows;
                                        break;
                                    case 3: // 名單
                                        this.listScroll = 0;
                                        this.maxScroll = this.optionLabels.length - this.visibleRows;
                                        this.menuLevel = 2;
                                        break;
                                    case 4: // 關於
                                        this.menuLevel = 3;
                                        break;
                                    case 5: // 結束
                                        this.finished = true;
                                        // finished is set first, so the loop still ends after this
                                        // frame even if saveGame throws, because the catch at the
                                        // end of the pass absorbs the exception.
                                        GameScreen.instance.saveGame();
                                        break;
                                    case 6: // 退出
                                        this.finished = true;
                                        // Same order as the save item: finished is set before
                                        // confirmExit(false) is called.
                                        GameScreen.instance.confirmExit(false);
                                }
                            default:
                                break;
                        }
                    } else if (keyStates == -7 || keyStates == 42) { // 取消或*
                        switch(this.menuLevel) {
                            case 0: // 主選單
                                // At level 0, cancel closes the whole menu. At levels 1 to 3 it
                                // only returns to the main menu, with mainMenuCursor left where it
                                // was.
                                this.finished = true;
                                break;
                            case 1: // 按鍵說明
                            case 2: // 名單
                            case 3: // 關於
                                this.menuLevel = 0;
                            default:
                                break;
                        }
                    }

                    // Any nonzero state resets the counter, even one that matched no branch, so a
                    // held key acts once every four frames: counts 1 to 3 are skipped and count 4
                    // acts. While no key is pressed the counter keeps rising, so the next press
                    // acts at once.
                    if (keyStates != 0) {
                        this.keyRepeatCounter = 0;
                    }
                }

                // 繪圖
                this.graphics.drawImage(this.background, TitleScreen.offsetX, TitleScreen.offsetY, 20); // 背景
                if (this.menuLevel == 0) {
                    // moneyPositions[0] and [1] place the bar, [2] is the right edge of the number
                    // and [3] its y.
                    this.moneyBarSprite.setPosition(moneyPositions[0], moneyPositions[1]);
                    this.moneyBarSprite.paint(this.graphics);

                    // 金錢數字
                    Graphics g = this.graphics;
                    Sprite digits = this.numberSprite;
                    int money = this.inventory.gold;
                    int rightX = moneyPositions[2];
                    int y = moneyPositions[3];
                    int gap = directionSteps[0];
                    // Digits come from the absolute value, so for a negative amount the digits of
                    // its absolute value are drawn with no sign.
                    int remaining = Math.abs(money);
                    int digitCount = 0;
                    int value;
                    if (money < 0) {
                        digitCount = 0;
                        value = -money;
                    } else {
                        value = money;
                    }

                    // The do-while counts at least one digit, so a balance of 0 draws a single 0,
                    // and 1234 counts 4.
                    do {
                        ++digitCount;
                        remaining /= 10;
                    } while(remaining != 0);

                    // This right-aligns the number on moneyPositions[2]. With 7-pixel digits, a
                    // gap of 1 and 4 digits, rightX 200 gives startX 168 and digits at 168, 176,
                    // 184 and 192.
                    int startX = rightX - (digits.getWidth() + gap) * digitCount;

                    for(int pos = digitCount; pos > 0; --pos) {
                        int digit;
                        if (pos == 1) {
                            digit = value % 10;
                        } else {
                            // Builds 10^(pos-1): for 1234, pos 4 gives divisor 1000 and digit 1,
                            // and pos 3 gives divisor 100 and digit 2.
                            int divisor = 1;

                            for(int k = pos; k > 1; --k) {
                                divisor *= 10;
                            }

                            digit = value / divisor % 10;
                        }

                        digits.setFrame(digit);
                        // The digit for pos lands (digitCount - pos) slots right of startX, so the
                        // highest place value is drawn leftmost.
                        digits.setPosition(startX + (digitCount - pos) * (digits.getWidth() + gap), y);
                        digits.paint(g);
                    }

                    // 反白游標列
                    this.graphics.drawRGB(this.pixelBuffer, 0, this.highlightWidth, systemMenuPositions[6], systemMenuPositions[7] + this.mainMenuCursor * margin, this.highlightWidth, this.highlightHeight, true);
                    this.cursorSprite.setPosition(systemMenuPositions[6], systemMenuPositions[7] + this.mainMenuCursor * margin);
                    this.cursorSprite.paint(this.graphics);
                    this.graphics.setColor(TitleScreen.titleColor);

                    // 主選單
                    for(int i = 0; i < this.menuLabels.length; ++i) {
                        this.graphics.drawString(this.menuLabels[i], systemMenuPositions[0], systemMenuPositions[1] + margin * i, 20);
                    }

                    // 音效切換
                    this.graphics.drawString(this.soundOn ? "ON" : "OFF", systemMenuPositions[2], systemMenuPositions[3], 20);

                    // 音量條邊框與填色
                    this.graphics.setColor(4733454);
                    this.graphics.drawRect(systemMenuPositions[20], systemMenuPositions[21], 50, 7);
                    this.graphics.setColor(5639951);
                    this.graphics.fillRect(systemMenuPositions[20], systemMenuPositions[21], 50, 7);
                    this.graphics.setColor(15256174);
                    // Draws the border, then a full 50-pixel fill, then the level fill over it.
                    // Its width is volume * 50 / 100 with integer division, so 64 gives 32 pixels
                    // and 1 gives 0.
                    this.graphics.fillRect(systemMenuPositions[20], systemMenuPositions[21], OptionsScreen.getVolume() * 50 / 100, 7);
                } else if (this.menuLevel == 1) {
                    // 按鍵說明列表＋上下箭頭
                    for(int i = 0; i < this.visibleRows; ++i) {
                        this.graphics.setColor(TitleScreen.titleColor);
                        // Reads hintLabels[listScroll + i] for i from 0 to 5; with listScroll at
                        // most maxScroll, the last page ends on the last label.
                        this.graphics.drawString(this.hintLabels[this.listScroll + i], systemMenuPositions[10], systemMenuPositions[11] + margin * i, 20);
                    }

                    // The up arrow (frame 0) shows only when rows lie above the page, and the down
                    // arrow (frame 1) only when listScroll is below maxScroll.
                    if (this.listScroll > 0) { // 上箭頭
                        this.scrollArrowSprite.setFrame(0);
                        this.scrollArrowSprite.setPosition(systemMenuPositions[16], systemMenuPositions[17]);
                        this.scrollArrowSprite.paint(this.graphics);
                    }

                    if (this.listScroll < this.maxScroll) { // 下箭頭
                        this.scrollArrowSprite.setFrame(1);
                        this.scrollArrowSprite.setPosition(systemMenuPositions[18], systemMenuPositions[19]);
                        this.scrollArrowSprite.paint(this.graphics);
                    }
                } else if (this.menuLevel == 2) {
                    // 名單列表＋上下箭頭
                    this.graphics.setColor(TitleScreen.titleColor);

                    for(int i = 0; i < this.visibleRows; ++i) {
                        // Anchor 17 is HCENTER|TOP, so credits are centered on systemMenuPositions[12]. The
                        // other text uses 20, which is TOP|LEFT.
                        this.graphics.drawString(this.optionLabels[this.listScroll + i], systemMenuPositions[12], systemMenuPositions[13] + margin * i, 17);
                    }

                    if (this.listScroll > 0) { // 上箭頭
                        this.scrollArrowSprite.setFrame(0);
                        this.scrollArrowSprite.setPosition(systemMenuPositions[16], systemMenuPositions[17]);
                        this.scrollArrowSprite.paint(this.graphics);
                    }

                    if (this.listScroll < this.maxScroll) { // 下箭頭
                        this.scrollArrowSprite.setFrame(1);
                        this.scrollArrowSprite.setPosition(systemMenuPositions[18], systemMenuPositions[19]);
                        this.scrollArrowSprite.paint(this.graphics);
                    }
                } else if (this.menuLevel == 3) {
                    // 關於資訊
                    this.graphics.setColor(TitleScreen.titleColor);

                    // The about text does not scroll: every titleLabels line is drawn, centered on
                    // systemMenuPositions[14] with anchor 17.
                    for(int i = 0; i < this.titleLabels.length; ++i) {
                        this.graphics.drawString(this.titleLabels[i], systemMenuPositions[14], systemMenuPositions[15] + margin * i, 17);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Shows the whole frame at once, after all drawing for the current level is done.
            this.canvas.flushGraphics(); // 輸出
            try {
                // Sleeps frameDelay milliseconds per pass; together with the four-frame key gate,
                // a held key repeats about every four of these delays.
                Thread.sleep(frameDelay); // 幀延遲
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
