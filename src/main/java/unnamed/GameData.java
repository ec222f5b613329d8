/*
 * Holds game-wide settings in static fields and one player's state in instance fields, plus a set
 * of byte tables keyed by number. The static fields are shared by every GameData object, while
 * position, flags, counters and tables belong to each instance. tableFor maps a table number to
 * its array through a switch. mapIds lists the same numbers in the order the table fields are
 * declared, so a caller can walk mapIds and hand each entry to tableFor. effectFor is separate and
 * static: it builds a fresh SkillInfo for ids 1 and 2 and returns null for every other id.
 */
package unnamed;

/**
 * Declared final, so no subclass can add tables or override the tableFor mapping.
 */
public final class GameData {

    /**
     * These two strings have no initializer, so they stay null until other code assigns them;
     * being static, one assignment is seen through every instance.
     */
    static String titleText;                                  // 遊戲資料：標題文字
    static String nameText;                                   // 遊戲資料：名稱文字
    /**
     * menuStyle, maxMoney, debugMode, paused, hardMode and saveRecordCount are public static, so
     * any class can read or change them without a GameData object; the package-private statics are
     * reachable only from the unnamed package.
     */
    public static int menuStyle = 1;                             // 遊戲資料：選單樣式
    public static int maxMoney = 100000;                     // 遊戲資料：最大金錢
    static boolean battlesEnabled = true;                      // 遊戲資料：戰鬥開關
    public static boolean debugMode = false;                 // 調試：是否啟用
    static boolean cheatMode = false;                        // 作弊：是否啟用
    public static boolean paused = false;                    // 遊戲資料：是否暫停
    public static boolean hardMode = false;                  // 遊戲資料：是否困難模式
    public static int saveRecordCount = 120;                      // 遊戲資料：存檔紀錄數

    /**
     * Instance fields from here down start fresh for each new GameData, so a new object places the
     * player on map 3 at tile (4, 5) with an empty image name.
     */
    public String playerImage = "";                           // 玩家資料：角色圖檔
    /**
     * playerFrame and the tile coordinates are bytes, so they hold -128 to 127, and an int cast
     * into them wraps outside that range.
     */
    public byte playerFrame = 0;                                   // 玩家資料：畫格
    public int mapId = 3;                                    // 玩家資料：地圖編號
    public byte playerTileX = 4;                               // 玩家資料：格子 X
    public byte playerTileY = 5;                              // 玩家資料：格子 Y
    public byte playerSpeed = 4;                               // 玩家資料：速度
    public byte playerTicks = 4;                              // 玩家資料：計時
    /**
     * All 98 flags start false and all 8 counters start at 0, as Java does for new arrays; valid
     * indexes are 0 to 97 and 0 to 7, and any other index throws ArrayIndexOutOfBoundsException.
     */
    public boolean[] flags = new boolean[98];                // 遊戲狀態：布林旗標陣列
    public int[] counters = new int[8];                      // 遊戲狀態：數值計數器陣列
    /**
     * These 117 numbers follow the declaration order of the table fields below, not numeric order:
     * 26 comes before 25, 21 after both, and 153 sits between 57 and 55. Every entry has a
     * matching case in tableFor, so passing any mapIds element to it returns a non-null array.
     */
    public short[] mapIds = new short[]{0, 3, 5, 7, 9, 10, 11, 12, 13, 17, 18, 22, 23, 24, 26, 25, 21, 28, 34, 36, 37, 38, 39, 57, 153, 55, 59, 35, 40, 41, 42, 43, 44, 46, 47, 48, 49, 50, 51, 52, 53, 61, 62, 63, 64, 65, 66, 85, 86, 67, 68, 70, 71, 72, 73, 74, 75, 77, 90, 78, 79, 80, 81, 82, 83, 87, 88, 92, 97, 89, 99, 100, 102, 103, 104, 106, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 121, 122, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 151, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145, 146, 147, 149, 150, 152};
    /**
     * Each table starts filled with zeros and is private, so outside code reaches it only through
     * tableFor. Most tables hold one byte. Table 18 holds 13, tables 39, 57 and 153 hold 16, table
     * 92 holds 33, and tables 100, 103 and 104 hold 37.
     */
    private byte[] tableZero = new byte[1];                         // 資料表(0)
    private byte[] tableThree = new byte[1];                     // 資料表(3)
    private byte[] tableFive = new byte[1];                      // 資料表(5)
    private byte[] tableSeven = new byte[1];                     // 資料表(7)
    private byte[] tableNine = new byte[1];                      // 資料表(9)
    private byte[] tableTen = new byte[1];                       // 資料表(10)
    private byte[] tableEleven = new byte[1];                    // 資料表(11)
    private byte[] tableTwelve = new byte[1];                    // 資料表(12)
    private byte[] tableThirteen = new byte[1];                     // 資料表(13)
    private byte[] tableSeventeen = new byte[1];                 // 資料表(17)
    /**
     * One of the few larger tables: code may index 0 to 12 here, while a one-byte table only has
     * index 0.
     */
    private byte[] tableEighteen = new byte[13];                // 資料表(18)
    private byte[] tableTwentyOne = new byte[1];                // 資料表(21)
    private byte[] tableTwentyTwo = new byte[1];                 // 資料表(22)
    private byte[] tableTwentyThree = new byte[1];               // 資料表(23)
    private byte[] tableTwentyFour = new byte[1];                // 資料表(24)
    private byte[] tableTwentyFive = new byte[1];                 // 資料表(25)
    private byte[] tableTwentySix = new byte[1];                 // 資料表(26)
    private byte[] tableTwentyEight = new byte[1];                  // 資料表(28)
    private byte[] tableThirtyFour = new byte[1];               // 資料表(34)
    private byte[] tableThirtySix = new byte[1];                 // 資料表(36)
    private byte[] tableThirtySeven = new byte[1];               // 資料表(37)
    private byte[] tableThirtyEight = new byte[1];               // 資料表(38)
    /**
     * Tables 39, 57 and 153 are declared together and share a length of 16, so indexes 0 to 15 are
     * valid in each.
     */
    private byte[] tableThirtyNine = new byte[16];               // 資料表(39)
    private byte[] tableFiftySeven = new byte[16];               // 資料表(57)
    private byte[] tableOneFiftyThree = new byte[16];            // 資料表(153)
    private byte[] tableFiftyFive = new byte[1];                // 資料表(55)
    private byte[] tableFiftyNine = new byte[1];                 // 資料表(59)
    private byte[] tableThirtyFive = new byte[1];               // 資料表(35)
    private byte[] tableForty = new byte[1];                    // 資料表(40)
    private byte[] tableFortyOne = new byte[1];                 // 資料表(41)
    private byte[] tableFortyTwo = new byte[1];                  // 資料表(42)
    private byte[] tableFortyThree = new byte[1];               // 資料表(43)
    private byte[] tableFortyFour = new byte[1];                // 資料表(44)
    private byte[] tableFortySix = new byte[1];                  // 資料表(46)
    private byte[] tableFortySeven = new byte[1];                // 資料表(47)
    private byte[] tableFortyEight = new byte[1];                // 資料表(48)
    private byte[] tableFortyNine = new byte[1];                 // 資料表(49)
    private byte[] tableFifty = new byte[1];                    // 資料表(50)
    private byte[] tableFiftyOne = new byte[1];                 // 資料表(51)
    private byte[] tableFiftyTwo = new byte[1];                  // 資料表(52)
    private byte[] tableFiftyThree = new byte[1];                // 資料表(53)
    private byte[] tableSixtyOne = new byte[1];                 // 資料表(61)
    private byte[] tableSixtyTwo = new byte[1];                  // 資料表(62)
    private byte[] tableSixtyThree = new byte[1];                // 資料表(63)
    private byte[] tableSixtyFour = new byte[1];                // 資料表(64)
    private byte[] tableSixtyFive = new byte[1];                  // 資料表(65)
    private byte[] tableSixtySix = new byte[1];                 // 資料表(66)
    private byte[] tableEightyFive = new byte[1];               // 資料表(85)
    private byte[] tableEightySix = new byte[1];                 // 資料表(86)
    private byte[] tableSixtySeven = new byte[1];               // 資料表(67)
    private byte[] tableSixtyEight = new byte[1];                // 資料表(68)
    private byte[] tableSeventy = new byte[1];                  // 資料表(70)
    private byte[] tableSeventyOne = new byte[1];                // 資料表(71)
    private byte[] tableSeventyTwo = new byte[1];                // 資料表(72)
    private byte[] tableSeventyThree = new byte[1];              // 資料表(73)
    private byte[] tableSeventyFour = new byte[1];               // 資料表(74)
    private byte[] tableSeventyFive = new byte[1];                // 資料表(75)
    private byte[] tableSeventySeven = new byte[1];               // 資料表(77)
    private byte[] tableNinety = new byte[1];                  // 資料表(90)
    private byte[] tableSeventyEight = new byte[1];               // 資料表(78)
    private byte[] tableSeventyNine = new byte[1];                // 資料表(79)
    private byte[] tableEighty = new byte[1];                   // 資料表(80)
    private byte[] tableEightyOne = new byte[1];                // 資料表(81)
    private byte[] tableEightyTwo = new byte[1];                 // 資料表(82)
    private byte[] tableEightyThree = new byte[1];               // 資料表(83)
    private byte[] tableEightySeven = new byte[1];               // 資料表(87)
    private byte[] tableEightyEight = new byte[1];                // 資料表(88)
    /**
     * At 33 bytes, indexes 0 to 32 are valid; the neighbouring tables hold one byte each.
     */
    private byte[] tableNinetyTwo = new byte[33];              // 資料表(92)
    private byte[] tableNinetySeven = new byte[1];                // 資料表(97)
    private byte[] tableEightyNine = new byte[1];                // 資料表(89)
    private byte[] tableNinetyNine = new byte[1];                 // 資料表(99)
    /**
     * Tables 100, 103 and 104 each hold 37 bytes (indexes 0 to 36). Table 102, declared between
     * them, holds only one.
     */
    private byte[] tableOneHundred = new byte[37];                 // 資料表(100)
    private byte[] tableOneHundredTwo = new byte[1];               // 資料表(102)
    private byte[] tableOneHundredThree = new byte[37];         // 資料表(103)
    private byte[] tableOneHundredFour = new byte[37];           // 資料表(104)
    private byte[] tableOneHundredSix = new byte[1];               // 資料表(106)
    private byte[] tableOneHundredEight = new byte[1];           // 資料表(108)
    private byte[] tableOneHundredNine = new byte[1];             // 資料表(109)
    private byte[] tableOneHundredTen = new byte[1];               // 資料表(110)
    private byte[] tableOneHundredEleven = new byte[1];            // 資料表(111)
    private byte[] tableOneHundredTwelve = new byte[1];            // 資料表(112)
    private byte[] tableOneHundredThirteen = new byte[1];          // 資料表(113)
    private byte[] tableOneHundredFourteen = new byte[1];           // 資料表(114)
    private byte[] tableOneHundredFifteen = new byte[1];              // 資料表(115)
    private byte[] tableOneHundredSixteen = new byte[1];             // 資料表(116)
    private byte[] tableOneHundredSeventeen = new byte[1];           // 資料表(117)
    private byte[] tableOneHundredEighteen = new byte[1];             // 資料表(118)
    private byte[] tableOneHundredNineteen = new byte[1];           // 資料表(119)
    private byte[] tableOneHundredTwentyOne = new byte[1];             // 資料表(121)
    private byte[] tableOneHundredTwentyTwo = new byte[1];            // 資料表(122)
    private byte[] tableOneHundredTwentyFive = new byte[1];          // 資料表(125)
    private byte[] tableOneHundredTwentySix = new byte[1];             // 資料表(126)
    private byte[] tableOneHundredTwentySeven = new byte[1];         // 資料表(127)
    private byte[] tableOneHundredTwentyEight = new byte[1];       // 資料表(128)
    private byte[] tableOneHundredTwentyNine = new byte[1];       // 資料表(129)
    private byte[] tableOneHundredThirty = new byte[1];          // 資料表(130)
    private byte[] tableOneHundredThirtyOne = new byte[1];       // 資料表(131)
    private byte[] tableOneHundredThirtyTwo = new byte[1];     // 資料表(132)
    private byte[] tableOneHundredThirtyThree = new byte[1];   // 資料表(133)
    private byte[] tableOneHundredThirtyFour = new byte[1];     // 資料表(134)
    private byte[] tableOneHundredThirtyFive = new byte[1];     // 資料表(135)
    private byte[] tableOneFiftyOne = new byte[1];              // 資料表(151)
    private byte[] tableOneHundredThirtySix = new byte[1];          // 資料表(136)
    private byte[] tableOneHundredThirtySeven = new byte[1];        // 資料表(137)
    private byte[] tableOneHundredThirtyEight = new byte[1];        // 資料表(138)
    private byte[] tableOneHundredThirtyNine = new byte[1];         // 資料表(139)
    private byte[] tableOneHundredForty = new byte[1];               // 資料表(140)
    private byte[] tableOneHundredFortyOne = new byte[1];            // 資料表(141)
    private byte[] tableOneHundredFortyTwo = new byte[1];             // 資料表(142)
    private byte[] tableOneHundredFortyThree = new byte[1];        // 資料表(143)
    private byte[] tableOneHundredFortyFour = new byte[1];           // 資料表(144)
    private byte[] tableOneHundredFortyFive = new byte[1];          // 資料表(145)
    private byte[] tableOneHundredFortySix = new byte[1];            // 資料表(146)
    private byte[] tableOneHundredFortySeven = new byte[1];      // 資料表(147)
    private byte[] tableOneHundredFortyNine = new byte[1];         // 資料表(149)
    private byte[] tableOneHundredFifty = new byte[1];              // 資料表(150)
    private byte[] tableOneHundredFiftyTwo = new byte[1];         // 資料表(152)

    // 根據 ID 取得效果設定
    public static SkillInfo effectFor(int id) {
        // Starts as null, so any id other than 1 or 2 falls through to default and returns null;
        // callers must check for it before use.
        SkillInfo effect = null;
        switch (id) {
            case 1:
                // A new SkillInfo is built on every call, so two calls with id 1 give two separate
                // objects. The fourth argument, 8, equals the length of the int array that
                // follows.
                effect = new SkillInfo("effect02.png", 0, 2, 8, new int[]{50, 50, 50, 50, 50, 50, 50, 50});
                break;
            case 2:
                // Same shape as id 1 but with a different image. The fourth argument, 6, matches
                // the six-entry array, whose middle two values are 150 instead of 50.
                effect = new SkillInfo("effect01.png", 0, 2, 6, new int[]{50, 50, 150, 150, 50, 50});
                break;
            default:
                // 其他 ID 回傳 null
                break;
        }
        return effect;
    }

    // 根據編號取得對應資料表
    public final byte[] tableFor(int id) {
        // Stays null for any id without a case, for example 1, 2, 4 or anything above 153, and
        // that null is what the caller receives.
        byte[] out = null;
        // Each id matches at most one case, so the cases listed in ascending order give the same
        // result as the unsorted field order.
        switch (id) {
            // The stored array itself is returned, not a copy, so writes into the result change
            // this object's table and are seen by later calls with the same id.
            case 0:   out = tableZero;              break;
            case 3:   out = tableThree;             break;
            case 5:   out = tableFive;              break;
            case 7:   out = tableSeven;             break;
            case 9:   out = tableNine;              break;
            case 10:  out = tableTen;               break;
            case 11:  out = tableEleven;            break;
            case 12:  out = tableTwelve;            break;
            case 13:  out = tableThirteen;          break;
            case 17:  out = tableSeventeen;         break;
            // Id 18 returns the 13-byte table; lengths differ per id, so callers cannot assume
            // every result has the same size.
            case 18:  out = tableEighteen;          break;
            case 21:  out = tableTwentyOne;         break;
            case 22:  out = tableTwentyTwo;         break;
            case 23:  out = tableTwentyThree;       break;
            case 24:  out = tableTwentyFour;        break;
            case 25:  out = tableTwentyFive;        break;
            case 26:  out = tableTwentySix;         break;
            case 28:  out = tableTwentyEight;       break;
            case 34:  out = tableThirtyFour;        break;
            // Id 35 appears here in numeric order although tableThirtyFive is declared after
            // tableFiftyNine; the mapping goes by id, not by field position.
            case 35:  out = tableThirtyFive;        break;
            case 36:  out = tableThirtySix;         break;
            case 37:  out = tableThirtySeven;       break;
            case 38:  out = tableThirtyEight;       break;
            case 39:  out = tableThirtyNine;        break;
            case 40:  out = tableForty;             break;
            case 41:  out = tableFortyOne;          break;
            case 42:  out = tableFortyTwo;          break;
            case 43:  out = tableFortyThree;        break;
            case 44:  out = tableFortyFour;         break;
            case 46:  out = tableFortySix;          break;
            case 47:  out = tableFortySeven;        break;
            case 48:  out = tableFortyEight;        break;
            case 49:  out = tableFortyNine;         break;
            case 50:  out = tableFifty;             break;
            case 51:  out = tableFiftyOne;          break;
            case 52:  out = tableFiftyTwo;          break;
            case 53:  out = tableFiftyThree;        break;
            case 55:  out = tableFiftyFive;         break;
            case 57:  out = tableFiftySeven;        break;
            case 59:  out = tableFiftyNine;         break;
            case 61:  out = tableSixtyOne;          break;
            case 62:  out = tableSixtyTwo;          break;
            case 63:  out = tableSixtyThree;        break;
            case 64:  out = tableSixtyFour;         break;
            case 65:  out = tableSixtyFive;         break;
            case 66:  out = tableSixtySix;          break;
            case 67:  out = tableSixtySeven;        break;
            case 68:  out = tableSixtyEight;        break;
            case 70:  out = tableSeventy;           break;
            case 71:  out = tableSeventyOne;        break;
            case 72:  out = tableSeventyTwo;        break;
            case 73:  out = tableSeventyThree;      break;
            case 74:  out = tableSeventyFour;       break;
            case 75:  out = tableSeventyFive;       break;
            case 77:  out = tableSeventySeven;      break;
            case 78:  out = tableSeventyEight;      break;
            case 79:  out = tableSeventyNine;       break;
            case 80:  out = tableEighty;            break;
            case 81:  out = tableEightyOne;         break;
            case 82:  out = tableEightyTwo;         break;
            case 83:  out = tableEightyThree;       break;
            case 85:  out = tableEightyFive;        break;
            case 86:  out = tableEightySix;         break;
            case 87:  out = tableEightySeven;       break;
            case 88:  out = tableEightyEight;       break;
            case 89:  out = tableEightyNine;        break;
            case 90:  out = tableNinety;            break;
            case 92:  out = tableNinetyTwo;         break;
            case 97:  out = tableNinetySeven;       break;
            case 99:  out = tableNinetyNine;        break;
            case 100: out = tableOneHundred;        break;
            case 102: out = tableOneHundredTwo;     break;
            case 103: out = tableOneHundredThree;   break;
            case 104: out = tableOneHundredFour;    break;
            case 106: out = tableOneHundredSix;     break;
            case 108: out = tableOneHundredEight;   break;
            case 109: out = tableOneHundredNine;    break;
            case 110: out = tableOneHundredTen;     break;
            case 111: out = tableOneHundredEleven;  break;
            case 112: out = tableOneHundredTwelve;  break;
            case 113: out = tableOneHundredThirteen;    break;
            case 114: out = tableOneHundredFourteen;break;
            case 115: out = tableOneHundredFifteen; break;
            case 116: out = tableOneHundredSixteen; break;
            case 117: out = tableOneHundredSeventeen;break;
            case 118: out = tableOneHundredEighteen;break;
            case 119: out = tableOneHundredNineteen;break;
            case 121: out = tableOneHundredTwentyOne;break;
            case 122: out = tableOneHundredTwentyTwo; break;
            case 125: out = tableOneHundredTwentyFive; break;
            case 126: out = tableOneHundredTwentySix;  break;
            case 127: out = tableOneHundredTwentySeven; break;
            case 128: out = tableOneHundredTwentyEight; break;
            case 129: out = tableOneHundredTwentyNine; break;
            case 130: out = tableOneHundredThirty;     break;
            case 131: out = tableOneHundredThirtyOne;  break;
            case 132: out = tableOneHundredThirtyTwo;  break;
            case 133: out = tableOneHundredThirtyThree;break;
            case 134: out = tableOneHundredThirtyFour; break;
            case 135: out = tableOneHundredThirtyFive; break;
            case 136: out = tableOneHundredThirtySix;  break;
            case 137: out = tableOneHundredThirtySeven;break;
            case 138: out = tableOneHundredThirtyEight;break;
            case 139: out = tableOneHundredThirtyNine; break;
            case 140: out = tableOneHundredForty;      break;
            case 141: out = tableOneHundredFortyOne;   break;
            case 142: out = tableOneHundredFortyTwo;   break;
            case 143: out = tableOneHundredFortyThree; break;
            case 144: out = tableOneHundredFortyFour;  break;
            case 145: out = tableOneHundredFortyFive;  break;
            case 146: out = tableOneHundredFortySix;   break;
            case 147: out = tableOneHundredFortySeven; break;
            case 149: out = tableOneHundredFortyNine;  break;
            case 150: out = tableOneHundredFifty;      break;
            // Id 151 maps to tableOneFiftyOne, declared among the 130s fields, and id 153 below
            // maps to tableOneFiftyThree, declared next to table 57.
            case 151: out = tableOneFiftyOne;          break;
            case 152: out = tableOneHundredFiftyTwo;   break;
            case 153: out = tableOneFiftyThree;        break;
        }
        // An unknown id throws nothing here; the null result is the only signal.
        return out;
    }


}
