/*
 * Reads and discards one byte and then four shorts, nine bytes in all; a read failure is printed
 * and ignored.
 */
package unnamed;

import java.io.DataInputStream;

public final class HeaderReader
{
  public HeaderReader(DataInputStream inputStream)
  {
    try {
      inputStream.readByte();

      inputStream.readShort();
      inputStream.readShort();
      inputStream.readShort();
      inputStream.readShort();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
