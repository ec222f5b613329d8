package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class MusicPage
{
  private int previewStep;
  private boolean done;
  private long frameDelay;
  private Sprite background;
  private Sprite musicselection;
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
      Image temp = Image.createImage("/images/system/info_musicselection.png");
      // The selection image stacks two frames vertically, each half its height. Frame 0 highlights
      // the first entry and frame 1 the second.
      this.musicselection = new Sprite(temp, temp.getWidth(), temp.getHeight() / 2);
    } catch (IOException ex) {
      // If loading fails, background stays null and the setPosition below throws
      // NullPointerException.
      System.err.println("MusicPage failed loading images!");
    }

    this.background.setPosition((TitleScreen.designWidth - this.background.getWidth()) / 2, (TitleScreen.designHeight - this.background.getHeight()) / 2);

    this.musicselection.setFrame(0);
    this.musicselection.setPosition(this.background.getX() + 22, this.background.getY() + 50);

    this.selection = 0;
  }

  public final void runMenu() {
    while (!this.done) {
      this.previewStep += 1;

      // Keys are read on every third pass only (about 100 ms at 33 ms per frame), so a held key
      // does not skip entries.
      if (this.previewStep > 2) {
        // The whole key bitmask is compared, so pressing two keys at once matches no case. 256 is
        // FIRE, 2 is UP and 64 is DOWN.
        switch (this.canvas.getKeyStates()) {
        case 256:
          // Fire applies the choice and ends the loop: entry 0 turns sound on, entry 1 turns it
          // off.
          if (this.selection == 0)
            OptionsScreen.soundOn = true;
          else if (this.selection == 1) {
            OptionsScreen.soundOn = false;
          }

          this.done = true;
          System.gc();
          break;
        case 2:
          // Selection wraps between the two entries, 0 and 1.
          this.selection = (short)(this.selection - 1);
          if (this.selection < 0)
            this.selection = 1;
          break;
        case 64:
          this.selection = (short)(this.selection + 1);
          if (this.selection > 1)
            this.selection = 0;
        case 4:
        case 8:
        case 126:
        }

        this.previewStep = 0;
      }

      if (this.selection == 0) {
        this.musicselection.setFrame(0);
        this.musicselection.setPosition(this.background.getX() + 22, this.background.getY() + 50);
      } else if (this.selection == 1) {
        this.musicselection.setFrame(1);
        this.musicselection.setPosition(this.background.getX() + 22, this.background.getY() + 64);
      }
      
      Graphics g = this.graphics;
      // Clear screen
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
      
      this.background.paint(this.graphics);

      // Draw the selection sprite
      this.musicselection.paint(this.graphics);


      this.canvas.flushGraphics();
      
      try
      {
        // A 33 ms sleep per frame gives roughly 30 frames per second.
        Thread.sleep(this.frameDelay);
      } catch (InterruptedException ex) {
      }
    }
  }
}
