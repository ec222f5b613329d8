package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import org.pelbelix.MIDletBridge;

public class Animation
{
  private static Class animationClass;
  private AnimSprite sprite;
  private SpriteRef[] parts;
  private StatusFlags[] frameFlags;
  public long elapsedTime = 0L;

  private int backgroundColor = -1;

  private Vector spriteMoves = new Vector();

  private Vector overlays = new Vector();

  private Vector effects = new Vector();
  private long pendingTime = 0L;
  Vector shakes = new Vector();

  public AnimSprite[] sprites;

  private Animation(DataInputStream inputStream)
  {
    readFrom(inputStream);
    this.sprites = new AnimSprite[1];
    this.sprites[0] = this.sprite;
  }

  // Sums the durations of the first count frames, including the parts attached to them
  private int sumDurations(int start, int count, AnimSprite animSprite)
  {
    int total = 0;
    for (int index = 0; index < count; index++) {
      StatusFlags flags;
      // A frame that waits for its part must have a partNumber from 1 to 3; 0 would index
      // parts[-1].
      if ((flags = this.frameFlags[index]).waitForPart)
        if (this.parts[flags.partNumber - 1] != null)
          total += this.parts[flags.partNumber - 1].sprite.getTotalDuration();
      total += animSprite.getDuration(index);
    }
    return total;
  }

  private SpriteMoveData loadSpriteMove(int id)
  {
    int i = 0;
    // Sprite moves are cached by id. A load that returns null is not cached, so it is tried again
    // on the next call.
    for (i = 0; i < this.spriteMoves.size(); i++) {
      SpriteMoveData cached;
      if ((cached = (SpriteMoveData)this.spriteMoves.elementAt(i)).id == id)
        return cached;
    }
    SpriteMoveData move;
    if ((move = SpriteMoveData.load(id)) != null) {
      this.spriteMoves.addElement(move);
    } else {
      move = null;
    }
    return move;
  }

  private static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public static Animation loadAnimation(int id)
  {
    Class cls;
    // The class lookup happens once and is cached in a static field.
    if (animationClass == null) {
      cls = classForName("unnamed.Animation");
      animationClass = cls;
    } else {
      cls = animationClass;
    }
    // If the resource is missing, this prints an error and returns null.
    InputStream resourceStream = MIDletBridge.getResourceAsStream(cls, "/file/animation/" + id);
    if (resourceStream != null) {
      DataInputStream dataStream = new DataInputStream(resourceStream);
      Animation anim = new Animation(dataStream);
      try {
        dataStream.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      return anim;
    }
    System.out.println("animation error " + id);
    return null;
  }

  private void readFrom(DataInputStream inputStream)
  {
    try {
      // Stream order: a skipped byte, an optional skipped UTF name, the sprite id, three parts, a
      // frame count with its frames, and a trailing skipped boolean. If an exception occurs, the
      // fields read after it stay null.
      inputStream.readByte();

      if (inputStream.readBoolean())
        inputStream.readUTF();
      this.sprite = AnimSprite.loadSpriteAt(inputStream.readInt(), "/file/newsprite/");
      this.parts = new SpriteRef[3];
      for (int i = 0; i < this.parts.length; i++)
      {
        this.parts[i] = new SpriteRef(inputStream);
      }
      this.frameFlags = new StatusFlags[inputStream.readShort()];
      for (int i = 0; i < this.frameFlags.length; i++) {
        this.frameFlags[i] = new StatusFlags(inputStream);
      }
      inputStream.readBoolean();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final void setBackground(MapTileLayer bkg)
  {
    // Modes 1-6 select black, white, red, blue, green and yellow. A mode above 6 keeps the
    // previous colour. A mode of 0 or less selects -1, meaning the screen's own painting is used.
    if (bkg.backgroundMode > 0)
      switch (bkg.backgroundMode) {
      case 1:
        this.backgroundColor = 0;
        break;
      case 2:
        this.backgroundColor = 16777215;
        break;
      case 3:
        this.backgroundColor = 16711680;
        break;
      case 4:
        this.backgroundColor = 255;
        break;
      case 5:
        this.backgroundColor = 65280;
        break;
      case 6:
        this.backgroundColor = 16776960;
      }
    else
      this.backgroundColor = -1;
  }

  public final void play(GameCanvas canvas, Graphics gx, BattleScreen screen)
  {
    while (true) {
      long start = System.currentTimeMillis();

      // findFrameAt returns -1 past the end, so playback holds on the last frame. frameFlags must
      // be at least as long as sprite.frames.
      int frameIndex = this.sprite.findFrameAt(0, this.elapsedTime);
      if (frameIndex == -1)
      {
        frameIndex = this.sprite.frames.length - 1;
      }
      StatusFlags statusFlags = this.frameFlags[frameIndex];

      // The translation is saved so the black clear covers the whole clip from the origin. It is
      // then restored for the drawing below.
      int offX = gx.getTranslateX();
      int offY = gx.getTranslateY();
      gx.translate(0 - gx.getTranslateX(), 0 - gx.getTranslateY());

      gx.setColor(0);
      gx.fillRect(0, 0, gx.getClipWidth(), gx.getClipHeight());

      gx.translate(offX, offY);

      if (this.backgroundColor == -1) {
        if (screen != null)
          screen.paintBackdrop(gx);
      } else {
        gx.setColor(this.backgroundColor);
        gx.fillRect(0, 0, gx.getClipWidth(), gx.getClipHeight());
      }

      Vector effectList = this.shakes;
      // The list is walked backwards so removeElementAt does not skip the element after a removed
      // one.
      for (int i = effectList.size() - 1; i >= 0; i--) {
        ShakeEffect effect = (ShakeEffect)effectList.elementAt(i);
        effect.apply(gx);
        if (effect.isFinished()) {
          effectList.removeElementAt(i);
        }
      }

      if (this.sprites != null) {
        for (int i = 0; i < this.sprites.length; i++) {
          int curX = this.sprites[i].getLeft();
          int curY = this.sprites[i].getTop();

          // The acting sprite shows the main animation at its own position, but only on frames that
          // do not hide the actor.
          if (this.sprites[i].acting) {
            if (!statusFlags.hideActor) {
              this.sprite.frameIndex = frameIndex;
              this.sprite.setPosition(curX, curY);
              this.sprite.paint(gx);
            }
          }
          else if (this.sprites[i].struck) {
            if (!statusFlags.hideStruck)
            {
              boolean idle = true;
              // While any effect drawer still has content, the effects are drawn in place of the
              // struck sprite.
              for (int ri = 0; ri < this.effects.size(); ri++) {
                if (!((TileDrawer)this.effects.elementAt(ri)).isEmpty()) {
                  idle = false;
                }
              }
              if (!idle) {
                for (int ri = 0; ri < this.effects.size(); ri++)
                  ((TileDrawer)this.effects.elementAt(ri)).draw(gx);
              }
              else {
                // The modulo loops the sprite's own animation. A total duration of 0 would throw
                // ArithmeticException.
                this.sprites[i].frameIndex = this.sprites[i].findFrameAt(0, this.elapsedTime % this.sprites[i].getTotalDuration());
                this.sprites[i].setPosition(curX, curY);
                this.sprites[i].paint(gx);
              }
            }
          } else if (this.sprites[i].visible) {
            this.sprites[i].frameIndex = this.sprites[i].findFrameAt(0, this.elapsedTime % this.sprites[i].getTotalDuration());
            this.sprites[i].setPosition(curX, curY);
            this.sprites[i].paint(gx);
          }
        }
      }

      for (int i = 0; i < this.overlays.size(); i++) {
        ((UnitDrawer)this.overlays.elementAt(i)).draw(gx);
      }

      if (this.backgroundColor == -1 && screen != null) {
        screen.paint(gx);
      }

      canvas.flushGraphics();

      // Advances by the wall-clock time this frame took.
      this.elapsedTime = (System.currentTimeMillis() - start + this.elapsedTime);
      this.pendingTime = 0L;

      // The loop stops once elapsedTime passes the end of the last frame. After that, time is
      // cleared and the translation is put back at the origin.
      if (this.elapsedTime >= sumDurations(0, this.frameFlags.length, this.sprite)) break;
    }
    this.elapsedTime = 0L;

    gx.translate(0 - gx.getTranslateX(), 0 - gx.getTranslateY());
  }

  public final void setSprites(AnimSprite[] sprites)
  {
    this.sprites = sprites;
    // Drawers are appended and never cleared, so each call adds another full set. sprite.frames
    // must be at least as long as frameFlags.
    for (int i = 0; i < this.frameFlags.length; i++) {
      StatusFlags flags = this.frameFlags[i];
      MapTileLayer frame = this.sprite.frames[i];
      int position;
      if (flags.partNumber > 0) {
        SpriteRef part = this.parts[flags.partNumber - 1];
        // sumDurations(0, i) is the start time of frame i. For example, frames of 100 and 50 ms with
        // no parts waited for put frame 2 at 150.
        this.overlays.addElement(new UnitDrawer(this, this.sumDurations(0, i, this.sprite), part, sprites));

        AnimSprite effectSprite = part.sprite;
        for (int layerIndex = 0; layerIndex < effectSprite.frames.length; layerIndex++) {
          MapTileLayer layer = effectSprite.frames[layerIndex];
          if (layer.spriteMoveId > 0) {
            SpriteMoveData move = loadSpriteMove(layer.spriteMoveId);
            if (move != null) {
              for (int p = 0; p < sprites.length; p++) {
                // One effect drawer is added for each struck sprite, tied to that sprite's
                // linked object.
                if (sprites[p].struck) {
                  this.effects.addElement(new TileDrawer(this, this.sumDurations(0, i, this.sprite) + effectSprite.getDurationBefore(0, layerIndex), move, sprites[p].linked));
                }
              }
            }
          }
        }
      }

      if (frame.spriteMoveId > 0) {
        SpriteMoveData frameMove = loadSpriteMove(frame.spriteMoveId);
        if (frameMove != null)
          for (position = 0; position < sprites.length; position++)
            if (sprites[position].struck)
              this.effects.addElement(new TileDrawer(this, this.sumDurations(0, i, this.sprite), frameMove, sprites[position].linked));
      }
    }
  }
}
