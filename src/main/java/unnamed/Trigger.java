package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Trigger extends ScreenEffects
{
  int tag;
  byte kind;
  byte rowOffset;
  byte layer;
  boolean solid;
  boolean visible;

  Trigger(DataInputStream inputStream)
  {
    this.type = 0;
    try {
      // Reads 9 bytes: an int tag, three bytes, then the solid and visible flags. If reading
      // fails, the fields not yet read keep their defaults.
      this.tag = inputStream.readInt();
      this.kind = inputStream.readByte();
      this.rowOffset = inputStream.readByte();
      this.layer = inputStream.readByte();
      this.solid = inputStream.readBoolean();
      this.visible = inputStream.readBoolean();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
