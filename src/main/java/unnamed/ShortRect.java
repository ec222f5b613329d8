package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShortRect {

   public short x;
   public short y;
   public short width;
   public short height;

   /**
    * Reads four big-endian shorts in the order x, y, width, height. On an I/O error, any
    * fields not yet read stay 0 and no exception escapes.
    */
   public ShortRect(DataInputStream source) {
      try {
         this.x = source.readShort();
         this.y = source.readShort();
         this.width = source.readShort();
         this.height = source.readShort();
      } catch (IOException error) {
         error.printStackTrace();
      }

   }
}
