package unnamed;

import java.util.Random;

public interface GameConstants {

   /**
    * Copies TitleScreen.offsetY once, when GameConstants is first initialised; later changes to it
    * are not seen.
    */
   public static final int baseOffset = TitleScreen.offsetY;
   public static Random random = new Random(System.currentTimeMillis());
   public static final int[] commandIconOffsets = new int[]{-36, 17, -18, 17, -54, 17, -36, 34, -36, 0};
   public static final int[] commandSlideSteps = new int[]{18, 8, 1, 0, -3};
   // Four x,y pairs with each y shifted by baseOffset. The x values depend on
   // TitleScreen.screenWidth at initialisation time. Built in the initialiser: the phone's class
   // rewriter cannot call a static method of an interface.
   public static final int[] messagePositions = new int[]{0, baseOffset, TitleScreen.screenWidth / 2, baseOffset + 2, 12, baseOffset + 2, TitleScreen.screenWidth - 16, baseOffset + 8};
}
