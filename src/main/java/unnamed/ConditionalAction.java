/*
 * Chooses between two lists of actions by testing game state, and hands exactly one of them to the
 * ActionHandler. Each constructor uses the condition type to decide which fields hold the test's
 * numbers, and execute reads those same fields under the same type. Types 0 to 4 scan the
 * inventory or the hero roster, 5 compares gold and 7 reads a config flag; any other type runs
 * neither list.
 */
package unnamed;

import current.Hero;
import current.RPGMIDlet;

import java.util.Vector;

public final class ConditionalAction extends ScreenEffects
{
  private Vector trueActions;
  private Vector falseActions;
  /**
   * Condition kind. It hides the inherited type field, which every constructor sets to 38 through
   * super.
   */
  private byte type;
  private int threshold;
  private int minValue;
  private int param;
  private int flagIndex;
  private int mapId;
  private int targetId;

  /**
   * The single value becomes threshold for type 5 or flagIndex for type 7; any other type stores
   * nothing, leaving both at 0.
   */
  public ConditionalAction(Vector trueActions, Vector falseActions, int value, byte type)
  {
    this.trueActions = trueActions;
    this.falseActions = falseActions;
    super.type = 38;
    this.type = type;
    switch (type) {
    case 5:
      this.threshold = value;
      break;
    case 7:
      this.flagIndex = value;
    }
  }

  /**
   * Type 0 keeps an entry id and a minimum, type 1 a hero id and an equip parameter, and types 2
   * to 4 a hero id and a minimum.
   */
  public ConditionalAction(Vector trueActions, Vector falseActions, int param1, int param2, byte type) {
    this.trueActions = trueActions;
    this.falseActions = falseActions;
    super.type = 38;
    this.type = type;
    switch (type) {
    case 0:
      this.mapId = param1;
      this.minValue = param2;
      break;
    case 1:
      this.targetId = param1;
      this.param = param2;
      break;
    case 2:
    case 3:
    case 4:
      this.targetId = param1;
      this.minValue = param2;
    }
  }

  /**
   * Only the lists and type are kept; neither string is stored.
   */
  public ConditionalAction(Vector trueActions, Vector falseActions, String text1, String text2, byte type)
  {
    this.trueActions = trueActions;
    this.falseActions = falseActions;
    super.type = 38;
    this.type = type;
  }

  public final void execute(ActionHandler handler)
  {
    int i;
    switch (this.type) {
    // Passes on an inventory entry whose first int equals mapId and whose second int is strictly
    // above minValue: with minValue 2, a value of 3 passes and 2 fails. A matching entry that
    // fails does not stop the scan.
    case 0:
      i = RPGMIDlet.instance.inventory.equipmentEntries.size();
      for (int index = 0; index < i; index++) {
        int[] entry;
        if ((entry = (int[])(int[])RPGMIDlet.instance.inventory.equipmentEntries.elementAt(index))[0] == this.mapId)
          if (entry[1] > this.minValue) {
            handler.runActions(this.trueActions);
            return;
          }
      }
      handler.runActions(this.falseActions);
      return;
    // Types 1 to 4 look heroes up by id. Every hero with that id is tried, and falseActions runs
    // only if none of them passes.
    case 1:
      for (i = 0; i < RPGMIDlet.instance.heroRoster.heroes.size(); i++) {
        Hero hero;
        if ((hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(i)).id == this.targetId)
          if (hero.hasEquip(this.param)) {
            handler.runActions(this.trueActions);
            return;
          }
      }
      handler.runActions(this.falseActions);
      return;
    case 2:
      for (i = 0; i < RPGMIDlet.instance.heroRoster.heroes.size(); i++) {
        Hero hero;
        if ((hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(i)).id == this.targetId)
          if (hero.getLevel() > this.minValue) {
            handler.runActions(this.trueActions);
            return;
          }
      }
      handler.runActions(this.falseActions);
      return;
    case 3:
      for (i = 0; i < RPGMIDlet.instance.heroRoster.heroes.size(); i++) {
        Hero hero;
        if ((hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(i)).id == this.targetId)
          if (hero.getHp() > this.minValue) {
            handler.runActions(this.trueActions);
            return;
          }
      }
      handler.runActions(this.falseActions);
      return;
    case 4:
      for (i = 0; i < RPGMIDlet.instance.heroRoster.heroes.size(); i++) {
        Hero hero;
        if ((hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(i)).id == this.targetId)
          if (hero.getMp() > this.minValue) {
            handler.runActions(this.trueActions);
            return;
          }
      }
      handler.runActions(this.falseActions);
      return;
    // Unlike the strict tests above, gold equal to threshold counts as true.
    case 5:
      if (RPGMIDlet.instance.inventory.gold >= this.threshold)
        handler.runActions(this.trueActions);
      else
        handler.runActions(this.falseActions);
      return;
    case 7:
      if (GameScreen.instance.config.flags[this.flagIndex])
        handler.runActions(this.trueActions);
      else
        handler.runActions(this.falseActions);
      return;
    }
  }
}
