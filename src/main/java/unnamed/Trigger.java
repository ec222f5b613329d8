package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Trigger extends ScreenEffects
{
  int mapId;
  byte targetX;
  byte targetY;
  byte direction;
  boolean stopsMusic;
  boolean fades;

  Trigger(DataInputStream inputStream)
  {
    this.type = 0;
    try {
      // Reads 9 bytes: an int map id, the target column, row and facing, then the stop-music and fade flags. If reading
      // fails, the fields not yet read keep their defaults.
      this.mapId = inputStream.readInt();
      this.targetX = inputStream.readByte();
      this.targetY = inputStream.readByte();
      this.direction = inputStream.readByte();
      this.stopsMusic = inputStream.readBoolean();
      this.fades = inputStream.readBoolean();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
