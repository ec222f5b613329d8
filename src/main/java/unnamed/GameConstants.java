package unnamed;

import java.util.Random;

public interface GameConstants {

   /**
    * Copies TitleScreen.offsetY once, when GameConstants is first initialised; later changes to it
    * are not seen.
    */
   public static final int baseOffset = TitleScreen.offsetY;
   public static Random random = new Random(System.currentTimeMillis());
   public static final int[] pathOffsets = new int[]{-36, 17, -18, 17, -54, 17, -36, 34, -36, 0};
   public static final int[] frameSteps = new int[]{18, 8, 1, 0, -3};
   public static final int[] tileTable = buildTileTable();

   static int[] buildTileTable() {
      int[] ttableAlt = new int[]{16, baseOffset + 163, 2, baseOffset + 164, 15, baseOffset + 163, 160, baseOffset + 185, 87, baseOffset + 168};
      int[] ttableExtra = new int[]{82, baseOffset + 162, 82, baseOffset + 187};
      // Four x,y pairs with each y shifted by baseOffset. The x values depend on
      // TitleScreen.screenWidth at initialisation time.
      return new int[]{0, baseOffset + 0, TitleScreen.screenWidth / 2, baseOffset + 2, 12, baseOffset + 2, TitleScreen.screenWidth - 16, baseOffset + 8};
   }

   public static final int startIndex = GameConstants.baseOffset + 0;
}
