package unnamed;

import java.util.Vector;

/**
 * A battle trigger built from up to three optional parts. Passing -1 disables a part.
 */
public final class Condition {
   boolean active = false;
   private boolean hasMap = false;
   private boolean hasUnit = false;
   private boolean hasUnitHp = false;
   private int mapId;
   private int unitType;
   private int unitHpPercent;
   private int unitSlot;
   private int slotHpLimit;
   Vector conditions;

   /**
    * The trigger becomes active once any part is enabled. The two HP limits are stored only when
    * their part is enabled.
    */
   public Condition(int mapId, int unitType, int unitHpPercent, int unitSlot, int slotHpLimit) {
	   if(mapId != -1) {
	         hasMap = true;
	         active = true;
	         this.mapId = mapId;
	      }

	      if(unitType != -1) {
	         hasUnit = true;
	         active = true;
	         this.unitType = unitType;
	         this.unitHpPercent = unitHpPercent;
	      }

	      if(unitSlot != -1) {
	         hasUnitHp = true;
	         active = true;
	         this.unitSlot = unitSlot;
	         this.slotHpLimit = slotHpLimit;
	      }
   }

   /**
    * Returns false for a null or empty list.
    */
   public static boolean anyActive(Vector list) {
      boolean found = false;
      if(list != null) {
         for(int i = 0; i < list.size(); ++i) {
            Condition condition = (Condition)list.elementAt(i);
            if(condition.active) {
               return true;
            }
         }
      }

      return found;
   }

   /**
    * An inactive trigger never fires. The & operator evaluates every part.
    */
   public final boolean isMet() {
      boolean result = false;
      boolean alwaysTrue = true;
      if(active) {
         // mapId is compared against the battle's round count.
         boolean mapMatches = hasMap && BattleScreen.instance.roundCount == mapId;

         boolean unitMatches;
         if(hasUnit) {
            Combatant[] players = BattleScreen.instance.players;
            unitMatches = false;

            for(int i = 0; i < players.length; ++i) {
               // Integer percent: 37 * 100 / 120 gives 30. Any matching player at or below the
               // limit is enough. A max HP of 0 throws ArithmeticException.
               if(players[i].stats.id == unitType && players[i].stats.getHp() * 100 / players[i].getMaxHp() <= unitHpPercent) {
                  unitMatches = true;
               }
            }
         } else {
            unitMatches = false;
         }

         if(hasUnitHp) {
            Combatant[] monsters = BattleScreen.instance.monsters;
            // unitSlot must be a valid index into monsters.
            if(monsters[unitSlot].stats.getHp() * 100 / monsters[unitSlot].getMaxHp() <= slotHpLimit) {
               result = true;
            }
         }

         // every enabled part must hold; disabled parts count as met
         result = (!hasMap ? true : mapMatches) & (!hasUnit ? true : unitMatches) & (hasUnitHp ? result : alwaysTrue);
      }

      return result;
   }
}
