/*
 * Holds fixed screen coordinates and sizes for menus and panels, each computed once in the
 * constructor as an offset from TitleScreen.offsetX and offsetY. It also keeps a time-seeded
 * Random and a few timing and gauge constants. The offsets are copied into baseX and baseY when
 * the object is built, so it must be created after they are set, and later changes to them are not
 * seen. Most position arrays are flat x, y pairs, so entry 2k is an x and entry 2k + 1 its y.
 */
package unnamed;

import java.util.Random;

public class UiLayout {
   /**
    * Seeded from the clock, so each run draws a different sequence.
    */
   Random random = new Random(System.currentTimeMillis());
   long frameDelay = 33L;
   int gaugeLength = 64;
   int baseX;
   int baseY;
   int[] systemMenuPositions;
   int[] infoSystemMenuPositions;
   int[] itemListPositions;
   int[] infoItemListPositions;
   int[] subPanelArrowPositions;
   int[] subPanelPositions;
   int[] infoSubPanelPositions;
   int portraitOffsetX;
   int heroRowSpacing;
   int[] heroRowPositions;
   int[] directionSteps;
   int blinkFrames;
   int[] moneyPositions;
   int[] equipStatPositions;
   int[][] statChangePositions;
   int[] statusSkillPositions;
   int statusSkillCellWidth;
   int statusSkillCellHeight;
   int[] statusPositions;
   int[] skillMenuPositions;
   int skillCellWidth;
   int skillCellHeight;
   int equipmentSlotCount;
   int[] equipSlotPositions;
   /**
    * These label arrays are not assigned in this class and start as null.
    */
   String[] menuLabels;
   String[] hintLabels;
   String[] optionLabels;
   String[] titleLabels;
   int heroHighlightX;
   int heroHighlightY;
   int heroCursorX;
   int heroCursorY;
   int firstRow;
   int lastCommandIndex;
   int commandSpacing;
   int buttonWidth;
   int buttonHeight;
   int titleX;
   int titleY;
   int equipCandidateCursorX;
   int equipCandidateCursorY;
   int equipSlotCursorX;
   int equipSlotCursorY;
   int[] equipPanelPositions;
   int margin;
   int nameBoxX;
   int nameBoxY;
   int highlightColor;

   public UiLayout() {
      // Copied once; every position below is relative to these two values.
      this.baseX = TitleScreen.offsetX;
      this.baseY = TitleScreen.offsetY;
      // Two x, y pairs; infoSubPanelPositions below has the same shape.
      this.subPanelPositions = new int[]{this.baseX + 37, this.baseY + 78, this.baseX + 69, this.baseY + 87};
      this.infoSubPanelPositions = new int[]{this.baseX + 73, this.baseY + 75, this.baseX + 96, this.baseY + 77};
      this.portraitOffsetX = -6;
      this.heroRowSpacing = 52;
      // Twelve x, y pairs. heroRowSpacing is a separate value and is not added into them.
      this.heroRowPositions = new int[]{this.baseX + 6, this.baseY + 23, this.baseX + 56, this.baseY + 23, this.baseX + 56, this.baseY + 27, this.baseX + 85, this.baseY + 42, this.baseX + 121, this.baseY + 42, this.baseX + 57, this.baseY + 50, this.baseX + 85, this.baseY + 55, this.baseX + 121, this.baseY + 55, this.baseX + 57, this.baseY + 63, this.baseX + 155, this.baseY + 36, this.baseX + 170, this.baseY + 50, this.baseX + 170, this.baseY + 62};
      this.directionSteps = new int[]{-1, 0, 1};
      this.moneyPositions = new int[]{this.baseX + 115, this.baseY + 178, this.baseX + 166, this.baseY + 181};
      this.equipStatPositions = new int[]{this.baseX + 42, this.baseY + 72, this.baseX + 106, this.baseY + 72};
      // Two rows of two x, y pairs, sitting 2 px and 10 px right of the matching
      // equipStatPositions pair at the same y (42 gives 44 and 52; 106 gives 108 and 116).
      this.statChangePositions = new int[][]{{this.baseX + 44, this.baseY + 72, this.baseX + 52, this.baseY + 72}, {this.baseX + 108, this.baseY + 72, this.baseX + 116, this.baseY + 72}};
      this.statusSkillPositions = new int[]{this.baseX + 9, this.baseY + 83, this.baseX + 25, this.baseY + 81, this.baseX + 80, this.baseY + 73, this.baseX + 80, this.baseY + 71, this.baseX + 80, this.baseY + 184, this.baseX + 80, this.baseY + 186};
      this.statusSkillCellWidth = 82;
      this.statusSkillCellHeight = 18;
      this.statusPositions = new int[]{this.baseX + 7, this.baseY + 75, this.baseX + 55, this.baseY + 78, this.baseX + 55, this.baseY + 91, this.baseX + 55, this.baseY + 104, this.baseX + 55, this.baseY + 117, this.baseX + 55, this.baseY + 130, this.baseX + 55, this.baseY + 143, this.baseX + 55, this.baseY + 156, this.baseX + 55, this.baseY + 169, this.baseX + 69, this.baseY + 75, this.baseX + 121, this.baseY + 75, this.baseX + 116, this.baseY + 78, this.baseX + 168, this.baseY + 78};
      this.skillMenuPositions = new int[]{this.baseX + 10, this.baseY + 70, this.baseX + 11, this.baseY + 73, this.baseX + 26, this.baseY + 72, this.baseX + 1, this.baseY + 74, this.baseX + 6, this.baseY + 182, this.baseX + 157, this.baseY + 167, this.baseX + 159, this.baseY + 87, this.baseX + 159, this.baseY + 167};
      this.skillCellWidth = 75;
      this.skillCellHeight = 18;
      this.equipmentSlotCount = 5;
      // Unlike the other tables this one holds groups of three, x, y and then 18, so it is read
      // with a stride of 3, not 2.
      this.equipSlotPositions = new int[]{this.baseX + 70, this.baseY + 91, 18, this.baseX + 86, this.baseY + 90, 18};
      this.heroHighlightX = this.baseX + 4;
      this.heroHighlightY = this.baseY + 22;
      this.heroCursorX = this.baseX + 42;
      this.heroCursorY = this.baseY + 27;
      this.firstRow = 0;
      this.lastCommandIndex = 4;
      this.commandSpacing = 16;
      this.buttonWidth = 27;
      this.buttonHeight = 27;
      this.titleX = this.baseX + 10;
      this.titleY = this.baseY + 4;
      this.equipCandidateCursorX = this.baseX + 60;
      this.equipCandidateCursorY = this.baseY + 94;
      this.equipSlotCursorX = this.baseX + 4;
      this.equipSlotCursorY = this.baseY + 85;
      this.equipPanelPositions = new int[]{this.baseX + 4, this.baseY + 82, this.baseX + 21, this.baseY + 85, this.baseX + 35, this.baseY + 84};
      this.margin = 18;
      this.nameBoxX = this.baseX + 6;
      this.nameBoxY = this.baseY + 175;
      this.blinkFrames = 2;
      this.highlightColor = -2007556337;
      // Eleven x, y pairs, the same count as infoSystemMenuPositions below.
      this.systemMenuPositions = new int[]{this.baseX + 41, this.baseY + 51, this.baseX + 115, this.baseY + 51, this.baseX + 100, this.baseY + 54, this.baseX + 4, this.baseY + 52, this.baseX + 4, this.baseY + 40, this.baseX + 24, this.baseY + 60, this.baseX + 88, this.baseY + 60, this.baseX + 88, this.baseY + 20, this.baseX + 83, this.baseY + 46, this.baseX + 83, this.baseY + 176, this.baseX + 121, this.baseY + 76};
      this.infoSystemMenuPositions = new int[]{this.baseX + 30, this.baseY + 40, this.baseX + 104, this.baseY + 40, this.baseX + 4, this.baseY + 42, this.baseX + 4, this.baseY + 41, this.baseX + 4, this.baseY + 40, this.baseX + 24, this.baseY + 48, this.baseX + 88, this.baseY + 48, this.baseX + 88, this.baseY + 50, this.baseX + 83, this.baseY + 35, this.baseX + 83, this.baseY + 155, this.baseX + 104, this.baseY + 65};
      // infoItemListPositions matches this table except that its second and third x values are 2
      // px further right.
      this.itemListPositions = new int[]{this.baseX + 4, this.baseY + 35, this.baseX + 26, this.baseY + 38, this.baseX + 41, this.baseY + 37, this.baseX + 160, this.baseY + 38, this.baseX + 6, this.baseY + 36};
      this.infoItemListPositions = new int[]{this.baseX + 4, this.baseY + 35, this.baseX + 28, this.baseY + 38, this.baseX + 43, this.baseY + 37, this.baseX + 160, this.baseY + 38, this.baseX + 6, this.baseY + 36};
      // Two pairs with the same x, 63 px apart vertically.
      this.subPanelArrowPositions = new int[]{this.baseX + 115, this.baseY + 85, this.baseX + 115, this.baseY + 148};
   }
}
