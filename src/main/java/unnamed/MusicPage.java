/*
 * Runs a blocking two-choice menu that sets OptionsScreen.soundOn: choice 0 turns sound on and
 * choice 1 turns it off. The constructor loads and places the background and a two-frame selection
 * sprite, and runMenu then loops drawing them until fire is pressed. The done flag is never reset,
 * so a second runMenu call on the same instance returns at once.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MusicPage
{
  private int frameTimer;
  private boolean done;
  private long frameDelay;
  private Sprite background;
  private Sprite selectionSprite;
  private GameCanvas canvas;
  private Graphics graphics;
  private short selection;

  public MusicPage(GameCanvas canvas, Graphics graphics)
  {
    this.canvas = canvas;
    this.graphics = graphics;
    this.frameDelay = 33L;

    try
    {
      this.background = new Sprite(Image.createImage("/images/system/info_musicbg.png"));
      Image image = Image.createImage("/images/system/info_musicselection.png");
      // The image holds both selection frames stacked vertically, each half its height.
      this.selectionSprite = new Sprite(image, image.getWidth(), image.getHeight() / 2);
    } catch (IOException ex) {
      System.err.println("MusicPage failed loading images!");
    }

    // Centres the background in the design area.
    this.background.setPosition((TitleScreen.designWidth - this.background.getWidth()) / 2, (TitleScreen.designHeight - this.background.getHeight()) / 2);

    this.selectionSprite.setFrame(0);
    this.selectionSprite.setPosition(this.background.getX() + 22, this.background.getY() + 50);

    this.selection = 0;
  }

  public final void runMenu() {
    while (!this.done) {
      this.frameTimer += 1;

      // Keys are read only on every third frame. The timer resets whether or not a key was
      // pressed, so with the 33 ms delay, input is sampled about every 100 ms plus drawing time.
      if (this.frameTimer > 2) {
        // The whole key bitmask is compared, so pressing two keys at once matches no case.
        switch (this.canvas.getKeyStates()) {
        case GameCanvas.FIRE_PRESSED:
          if (this.selection == 0)
            OptionsScreen.soundOn = true;
          else if (this.selection == 1) {
            OptionsScreen.soundOn = false;
          }

          this.done = true;
          System.gc();
          break;
        // Up and down wrap between the two choices: up from 0 gives 1, and down from 1 gives 0.
        case GameCanvas.UP_PRESSED:
          this.selection = (short)(this.selection - 1);
          if (this.selection < 0)
            this.selection = 1;
          break;
        case GameCanvas.DOWN_PRESSED:
          this.selection = (short)(this.selection + 1);
          if (this.selection > 1)
            this.selection = 0;
        case 4:
        case 8:
        case 126:
        }

        this.frameTimer = 0;
      }

      // Frame 0 sits 50 pixels below the background's top and frame 1 sits 64 pixels below it.
      if (this.selection == 0) {
        this.selectionSprite.setFrame(0);
        this.selectionSprite.setPosition(this.background.getX() + 22, this.background.getY() + 50);
      } else if (this.selection == 1) {
        this.selectionSprite.setFrame(1);
        this.selectionSprite.setPosition(this.background.getX() + 22, this.background.getY() + 64);
      }
      
      // Clear screen
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
      
      this.background.paint(this.graphics);

      // Draw the selection sprite
      this.selectionSprite.paint(this.graphics);


      this.canvas.flushGraphics();
      
      try
      {
        Thread.sleep(this.frameDelay);
      } catch (InterruptedException ex) {
      }
    }
  }
}
