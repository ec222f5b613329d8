package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Bounds
{
  public short originX;
  public short originY;
  public short width;
  public short height;

  public Bounds(DataInputStream inputStream)
  {
    try
    {
      // Stream order: originX, originY, a skipped boolean, width, height. After an IOException,
      // the fields not yet read stay 0.
      this.originX = inputStream.readShort();
      this.originY = inputStream.readShort();
      inputStream.readBoolean();
      this.width = inputStream.readShort();
      this.height = inputStream.readShort();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
