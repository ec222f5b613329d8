package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Bounds
{
  public short frame;
  public short duration;
  public short offsetX;
  public short offsetY;

  public Bounds(DataInputStream inputStream)
  {
    try
    {
      // Stream order: frame, duration, a skipped boolean, offsetX, offsetY. After an IOException,
      // the fields not yet read stay 0.
      this.frame = inputStream.readShort();
      this.duration = inputStream.readShort();
      inputStream.readBoolean();
      this.offsetX = inputStream.readShort();
      this.offsetY = inputStream.readShort();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
