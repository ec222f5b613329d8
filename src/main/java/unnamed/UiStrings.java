/*
 * Supplies fixed interface text as static methods: single strings, character arrays, string arrays
 * used as line lists, a full-width digit table and a 20-entry int table. Every array method builds
 * a new array on each call, so a caller may change what it gets back without affecting later
 * calls. Several literals repeat across methods (main menu items, exit hints, the title line), so
 * editing one text may mean editing its copies too. Only getAppInfoLines reads anything at run
 * time, the MIDlet version property.
 */
package unnamed;

import current.RPGMIDlet;

public final class UiStrings
{
    /**
     * The same character as entry 0 of getDigitChars; Unicode places the full-width digits
     * contiguously from it, so adding a value 0 to 9 gives that digit's full-width form.
     */
    static char fullWidthZero = '\uFF10';

    public static String getInvalidTargetText()
    {
        return "\u7121\u6548\u76EE\u6A19!!";
    }

    public static String getInsufficientLevelText()
    {
        return "\u7B49\u7D1A\u4E0D\u8DB3\u7121\u6CD5\u88DD\u5099";
    }

    public static String getUseEquipmentHint()
    {
        return "\u8ACB\u7528\u88DD\u5099\u529F\u80FD\u3002";
    }

    public static String getAskUseOnWhomText()
    {
        return "\u8981\u5C0D\u8AB0\u4F7F\u7528\uFF1F";
    }

    public static String getNoneText()
    {
        return "\u7121";
    }

    public static String getUnequipText()
    {
        return "\u5378\u4E0B";
    }

    public static String getOneText()
    {
        return "\u4E00";
    }

    public static String getUpgradeText()
    {
        return "\u5347\u7D1A";
    }

    public static String getLearnedText()
    {
        return "\u7FD2\u5F97";
    }

    static String getYesText()
    {
        return "\u662F";
    }

    /**
     * Maps indices 0 to 4 to fixed command names; any other index returns null, so callers must
     * stay in that range or handle null.
     */
    public static String getCommandName(int index)
    {
        String result = null;

        switch (index)
        {
            case 0:
                result = "\u4E00\u822C\u653B\u64CA";
                break;
            case 1:
                result = "\u4F7F\u7528\u6280\u80FD";
                break;
            case 2:
                result = "\u4F7F\u7528\u7269\u54C1";
                break;
            case 3:
                result = "\u9003\u96E2\u6230\u9B25";
                break;
            case 4:
                result = "\u81EA\u52D5\u653B\u64CA";
                break;
        }

        return result;
    }

    /**
     * Entries 0 to 9 are the full-width digits in numeric order, so a digit value indexes its own
     * glyph; entry 10 is the ideographic space, usable as a full-width blank.
     */
    static char[] getDigitChars()
    {
        return new char[]
        {
            '\uFF10',
            '\uFF11',
            '\uFF12',
            '\uFF13',
            '\uFF14',
            '\uFF15',
            '\uFF16',
            '\uFF17',
            '\uFF18',
            '\uFF19',
            '\u3000'
        };
    }

    /**
     * Returns a new 20-entry table in which entries 0, 1 and 11 differ from the others, and all
     * the remaining entries hold one shared value.
     */
    public static int[] getColorTable()
    {
        return new int[]
        {
            16750848,
            16776960,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16776960,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215,
            16777215
        };
    }

    /**
     * Ten lines, most of them empty padding. The third is "v" followed by the MIDlet-Version
     * property, so RPGMIDlet.instance must be set before this runs; if the property is absent,
     * StringBuffer appends the text "null".
     */
    public static String[] getAppInfoLines()
    {
        return new String[]
        {
            "",
            "\u6200\u611B\u7269\u8A9E-\u6211\u7684\u6A5F\u5668\u5973\u53CB",
            new StringBuffer().append("v").append(RPGMIDlet.instance.getAppProperty("MIDlet-Version")).toString(),
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        };
    }

    static String getNoText()
    {
        return "\u5426";
    }

    /**
     * Returned as a fresh char array from toCharArray, like the other char-array getters here.
     */
    static char[] getHasItemMessageChars()
    {
        return "\u60A8\u76EE\u524D\u6709/n\u9805\u7269\u54C1\u4E86".toCharArray();
    }

    /**
     * Lines run as a role heading, one or two name lines, then an empty string as a separator;
     * some name lines join two names with an ideographic comma. The final lines form a closing
     * block with no separator between them.
     */
    public static String[] getCreditsNames()
    {
        return new String[]
        {
            "\u88FD\u4F5C\u7E3D\u76E3",
            "Avery Stone",
            "",
            "\u88FD\u4F5C\u526F\u7E3D\u76E3",
            "Blake Rivers",
            "",
            "\u4E3B\u4F01\u5283",
            "Casey Moor",
            "",
            "\u6280\u8853\u3001\u5C08\u6848\u7BA1\u7406",
            "Dana Field",
            "",
            "\u8996\u89BA\u7E3D\u76E3",
            "Eli Brook",
            "",
            "\u539F\u756B\uFF0ECG",
            "Finn Vale",
            "",
            "\u539F\u756B\uFF0ECG\u76E3\u4FEE",
            "Gale Ridge",
            "",
            "\u8996\u89BA\u8A2D\u8A08",
            "Eli Brook\u3001Hale Ford",
            "Ivy Marsh",
            "",
            "\u4E3B\u7A0B\u5F0F",
            "Jude Glen\u3001Kit Hollow",
            "",
            "\u97F3\u6A02",
            "Lane Birch\u3001Mae Cliff",
            "",
            "\u97F3\u6548\u914D\u88FD",
            "Noel Dune",
            "",
            "\u6E2C\u8A66\u4EBA\u54E1",
            "Oren Heath\u3001Pia Knoll",
            "Quin Shore",
            "",
            "\u884C\u92B7",
            "Rae Grove\u3001Sky Fern",
            "Tate Cove\u3001Uma Crest",
            "Vic Lake",
            "",
            "Example Media",
            "Co., Ltd.",
            "\uFF12\uFF10\uFF11\uFF10",
            "\u7248\u6B0A\u6240\u6709"
        };
    }

    /**
     * This text is the start of getExitGameHintText, whose remaining characters equal the end of
     * getExitGameText.
     */
    static String getAnyKeyExitText()
    {
        return "\u8ACB\u6309\u4EFB\u610F\u9375\u96E2\u958B";
    }

    static char[] getNoItemMessageChars()
    {
        return "\u60A8\u76EE\u524D\u6C92\u6709\u9019\u9805\u7269\u54C1".toCharArray();
    }

    /**
     * Twenty display lines grouped by empty strings; the numeric-key lines start with characters
     * from the getDigitChars set, apart from the two that start with a full-width asterisk.
     */
    public static String[] getKeyHelpLines()
    {
        return new String[]
        {
            "\u6309\u9375\u8AAA\u660E",
            "\u624B\u6A5F\u5C0E\u5411\u9375",
            "\u4E0A  \u4E0A\u79FB",
            "\u4E0B  \u4E0B\u79FB",
            "\u5DE6  \u5DE6\u79FB",
            "\u53F3  \u53F3\u79FB",
            "\u4E2D  \u78BA\u5B9A",
            "",
            "\u53F3\u529F\u80FD\u9375",
            "\u7CFB\u7D71\u9078\u55AE\u53CA\u56DE\u4E0A\u4E00\u6B65",
            "",
            "\u6578\u5B57\u9375\u90E8\u4EFD",
            "\uFF12 \u4E0A\u79FB",
            "\uFF18 \u4E0B\u79FB",
            "\uFF14 \u5DE6\u79FB",
            "\uFF16 \u53F3\u79FB",
            "\uFF15 \u78BA\u5B9A",
            "\uFF0A \u7CFB\u7D71\u9078\u55AE",
            "\uFF0A \u56DE\u4E0A\u4E00\u6B65",
            "\u90E8\u4EFD\u624B\u6A5F\uFF0A\u70BA\uFF17"
        };
    }

    static String getConfirmSellText()
    {
        return "\u662F\u5426\u8981\u8CE3\u51FA";
    }

    static char[] getTooManyItemsChars()
    {
        return "\u60A8\u9019\u9805\u7269\u54C1\u592A\u591A\u4E86".toCharArray();
    }

    /**
     * The second line starts with the same title as the second entry of getAppInfoLines; a single
     * space and four empty strings pad the list to six lines.
     */
    static String[] getEndingLines()
    {
        return new String[]
        {
            "\u606D\u559C\u60A8\u5B8C\u6210\u672C\u904A\u6232",
            "\u6200\u611B\u7269\u8A9E-\u6211\u7684\u6A5F\u5668\u5973\u53CB\u5DF2\u7D93\u7D50\u675F\u3002",
            " ",
            "",
            "",
            ""
        };
    }

    static String getConfirmBuyText()
    {
        return "\u662F\u5426\u8981\u8CB7\u5165";
    }

    static char[] getNoMoneyChars()
    {
        return "\u60A8\u6C92\u6709\u9322\u5594".toCharArray();
    }

    /**
     * Two lines shown together as one prompt; getNotOverwrittenLines, getRecordSavedLines and
     * getMemoryFullLines follow the same line-list form.
     */
    static String[] getOverwriteClearRecordLines()
    {
        return new String[]
        {
            "\u624B\u6A5F\u5167\u5DF2\u6709\u7834\u95DC\u8A18\u9304",
            "\u662F\u5426\u5C07\u820A\u8A18\u9304\u8986\u84CB\uFF1F"
        };
    }

    static String getExitGameHintText()
    {
        return "\u8ACB\u6309\u4EFB\u610F\u9375\u96E2\u958B\u904A\u6232";
    }

    static String[] getRecordSavedLines()
    {
        return new String[]
        {
            "\u7834\u95DC\u8A18\u9304\u5DF2\u4FDD\u5B58\uFF01"
        };
    }

    static String getMusicText()
    {
        return "\u97F3\u6A02";
    }

    /**
     * Four lines that together form one passage, broken to fit a fixed line width, so rewording it
     * means rebalancing all four.
     */
    static String[] getWarningLines()
    {
        return new String[]
        {
            "\u8ACB\u6CE8\u610F\uFF1A\u5728\u9032\u5165\u4E0B\u7BC7",
            "\u4E4B\u524D\uFF0C\u8ACB\u52FF\u522A\u9664\u672C\u904A",
            "\u6232\uFF0C\u5426\u5247\u9032\u5EA6\u6703\u7121\u6CD5",
            "\u4FDD\u5B58\u81F3\u4E0B\u4E00\u56DE\u3002\uFF01"
        };
    }

    static String getVolumeText()
    {
        return "\u97F3\u91CF\u5927\u5C0F";
    }

    static String[] getNotOverwrittenLines()
    {
        return new String[]
        {
            "\u820A\u8A18\u9304\u672A\u88AB\u8986\u84CB\uFF0C\u7834",
            "\u95DC\u8A18\u9304\u5C07\u7DAD\u6301\u539F\u4F86\u72C0",
            "\u614B\u3002"
        };
    }

    static String getVersionInfoText()
    {
        return "\u7248\u672C\u8AAA\u660E";
    }

    static String[] getMemoryFullLines()
    {
        return new String[]
        {
            "\u8A18\u61B6\u7A7A\u9593\u4E0D\u8DB3"
        };
    }

    static String getAuthorsText()
    {
        return "\u88FD\u4F5C\u4EBA\u54E1";
    }

    /**
     * Six labels, each ending in the same two characters.
     */
    public static String[] getPriorityLabels()
    {
        return new String[]
        {
            "\u6B66\u5668\u512A\u5148",
            "\u982D\u90E8\u512A\u5148",
            "\u8EAB\u9AD4\u512A\u5148",
            "\u98FE\u54C1\u512A\u5148",
            "\u6212\u6307\u512A\u5148",
            "\u9053\u5177\u512A\u5148"
        };
    }

    static String getHelpTitleText()
    {
        return "\u64CD\u4F5C\u8AAA\u660E";
    }

    /**
     * Entries 0 to 4 match getMusicText, getVolumeText, getHelpTitleText, getAuthorsText and
     * getVersionInfoText, and entry 6 matches getExitGameText, so a change to one of them must be
     * mirrored here; entry 5 has no getter of its own.
     */
    public static String[] getMainMenuItems()
    {
        return new String[]
        {
            "\u97F3\u6A02",
            "\u97F3\u91CF\u5927\u5C0F",
            "\u64CD\u4F5C\u8AAA\u660E",
            "\u88FD\u4F5C\u4EBA\u54E1",
            "\u7248\u672C\u8AAA\u660E",
            "\u5132\u5B58\u9032\u5EA6",
            "\u96E2\u958B\u904A\u6232"
        };
    }

    static String getReturnMenuText()
    {
        return "\u56DE\u4E3B\u9078\u55AE";
    }

    /**
     * Nine labels, each ending in '+' so a bonus value can follow directly.
     */
    public static String[] getStatNames()
    {
        return new String[]
        {
            "\u9AD4\u529B\u6700\u5927\u503C+",
            "\u6CD5\u529B\u6700\u5927\u503C+",
            "\u529B\u91CF+",
            "\u9AD4\u8CEA+",
            "\u654F\u6377+",
            "\u667A\u6167+",
            "\u547D\u4E2D+",
            "\u8FF4\u907F+",
            "\u8853\u653B+"
        };
    }

    static String getNoRecordText()
    {
        return "\u8A18\u9304\u6A94\u4E0D\u5B58\u5728\uFF0C\u8ACB\u958B\u59CB\u4E00\u500B\u65B0\u7684\u904A\u6232";
    }

    static String getExitGameText()
    {
        return "\u96E2\u958B\u904A\u6232";
    }

    public static String getEscapeFailText()
    {
        return "\u9003\u8DD1\u5931\u6557";
    }

    public static String getEscapeSuccessText()
    {
        return "\u9003\u8DD1\u6210\u529F";
    }

    public static String getAllDownText()
    {
        return "\u5168\u6EC5\uFF01";
    }

    public static String getCriticalHitText()
    {
        return "\u6703\u5FC3\u4E00\u64CA";
    }

    public static String getBattleWonText()
    {
        return "\u6230\u9B25\u52DD\u5229\uFF01";
    }

    /**
     * This prefix, like getExpPrefix and getGoldPrefix, ends in an ASCII space so a value can be
     * appended directly.
     */
    public static String getObtainedPrefix()
    {
        return "\u7372\u5F97 ";
    }

    public static String getExpPrefix()
    {
        return "\u7D93\u9A57\u503C ";
    }

    public static String getGoldPrefix()
    {
        return "\u91D1\u5E63 ";
    }

    /**
     * Ends in a space and a colon rather than a trailing space, so text appended here follows
     * straight after the colon.
     */
    public static String getTargetPrefix()
    {
        return "\u76EE\u6A19 :";
    }

    public static String getAllyTeamText()
    {
        return "\u6211\u65B9\u5168\u9AD4";
    }

    public static String getEnemyTeamText()
    {
        return "\u6575\u65B9\u5168\u9AD4";
    }

    public static String getEscapeImpossibleText()
    {
        return "\u7121\u6CD5\u9003\u8DD1";
    }
}
