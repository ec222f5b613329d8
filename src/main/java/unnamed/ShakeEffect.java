/*
 * Shakes the drawing origin for one frame per apply call. Animation's play applies each effect
 * before drawing sprites and drops it once isFinished reports true. Each apply first resets the
 * translation to the origin, so any offset the caller set is lost.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ShakeEffect
{
  private static Random random = new Random();
  /**
   * Modes 1 to 3 shake vertically by 1, 3 or 5 pixels, 4 to 6 horizontally by the same amounts,
   * and 7 to 9 randomly. Any other mode leaves the origin reset and never advances tick.
   */
  private byte mode;
  private short offsetX;
  private short offsetY;
  private short tick;

  public ShakeEffect(byte mode)
  {
    this.mode = mode;
  }

  public final void apply(Graphics gx)
  {
    gx.translate(0 - gx.getTranslateX(), 0 - gx.getTranslateY());

    switch (this.mode)
    {
    case 1:
      if (this.tick % 2 == 0)
        gx.translate(0, -1);
      else
        gx.translate(0, 1);
      this.tick = (short)(this.tick + 1);
      break;
    case 2:
      if (this.tick % 2 == 0)
        gx.translate(0, -3);
      else
        gx.translate(0, 3);
      this.tick = (short)(this.tick + 1);
      break;
    case 3:
      if (this.tick % 2 == 0)
        gx.translate(0, -5);
      else
        gx.translate(0, 5);
      this.tick = (short)(this.tick + 1);
      break;
    case 4:
      if (this.tick % 2 == 0)
        gx.translate(-1, 0);
      else
        gx.translate(1, 0);
      this.tick = (short)(this.tick + 1);
      break;
    case 5:
      if (this.tick % 2 == 0)
        gx.translate(-3, 0);
      else
        gx.translate(3, 0);
      this.tick = (short)(this.tick + 1);
      break;
    case 6:
      if (this.tick % 2 == 0)
        gx.translate(-5, 0);
      else
        gx.translate(5, 0);
      this.tick = (short)(this.tick + 1);
      break;
    case 7:
      if (this.tick % 2 == 0)
      {
        // nextInt() % n ranges from -(n-1) to n-1, so mode 8 picks offsets from -3 to 3. The odd
        // tick moves to the opposite offset, for example +2 and then -2.
        this.offsetX = ((short)(random.nextInt() % 2));
        this.offsetY = ((short)(random.nextInt() % 2));

        gx.translate(this.offsetX, this.offsetY);
      }
      else
      {
        gx.translate(-this.offsetX, -this.offsetY);
      }
      this.tick = (short)(this.tick + 1);
      break;
    case 8:
      if (this.tick % 2 == 0)
      {
        this.offsetX = ((short)(random.nextInt() % 4));
        this.offsetY = ((short)(random.nextInt() % 4));

        gx.translate(this.offsetX, this.offsetY);
      }
      else
      {
        gx.translate(-this.offsetX, -this.offsetY);
      }
      this.tick = (short)(this.tick + 1);
      break;
    case 9:
      if (this.tick % 2 == 0)
      {
        this.offsetX = ((short)(random.nextInt() % 6));
        this.offsetY = ((short)(random.nextInt() % 6));

        gx.translate(this.offsetX, this.offsetY);
      }
      else
      {
        gx.translate(-this.offsetX, -this.offsetY);
      }
      this.tick = (short)(this.tick + 1);
    }
  }

  public final boolean isFinished()
  {
    // True at tick 0, so an effect with an unknown mode finishes after its first apply; for the
    // other modes, four applies bring tick to 4.
    return this.tick % 4 == 0;
  }
}
