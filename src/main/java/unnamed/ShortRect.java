package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ShortRect {

   public short left;
   public short top;
   public short right;
   public short bottom;

   /**
    * Reads four big-endian shorts in the order left, top, right, bottom. On an I/O error, any
    * fields not yet read stay 0 and no exception escapes.
    */
   public ShortRect(DataInputStream source) {
      try {
         this.left = source.readShort();
         this.top = source.readShort();
         this.right = source.readShort();
         this.bottom = source.readShort();
      } catch (IOException error) {
         error.printStackTrace();
      }

   }
}
