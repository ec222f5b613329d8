/*
 * Tests a battle trigger made of up to three optional parts: a round number, a hero's HP
 * percentage and a monster's HP percentage. isMet reads the live battle state from
 * BattleScreen.instance and requires every enabled part to hold. anyActive scans a Vector of these
 * conditions for one with at least one enabled part.
 */
package unnamed;

import java.util.Vector;

public final class Condition {
   /**
    * Set when any part is enabled; a condition with every part disabled is never met.
    */
   boolean active = false;
   private boolean hasRound = false;
   private boolean hasHero = false;
   private boolean hasMonster = false;
   private int round;
   private int heroId;
   private int heroHpPercent;
   private int monsterIndex;
   private int monsterHpPercent;
   Vector events;

   /**
    * Passing -1 for round, heroId or monsterIndex disables that part; each HP percentage is stored
    * only with its own part.
    */
   public Condition(int round, int heroId, int heroHpPercent, int monsterIndex, int monsterHpPercent) {
	   if(round != -1) {
	         hasRound = true;
	         active = true;
	         this.round = round;
	      }

	      if(heroId != -1) {
	         hasHero = true;
	         active = true;
	         this.heroId = heroId;
	         this.heroHpPercent = heroHpPercent;
	      }

	      if(monsterIndex != -1) {
	         hasMonster = true;
	         active = true;
	         this.monsterIndex = monsterIndex;
	         this.monsterHpPercent = monsterHpPercent;
	      }
   }

   /**
    * Returns true at the first active entry; a null or empty Vector gives false. Every element
    * must be a Condition, or the cast throws.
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
    * With no part enabled the result is false. Percent tests use integer division: 30 HP of 120
    * gives 3000 / 120 = 25, which meets a threshold of 25 or more.
    */
   public final boolean isMet() {
      boolean result = false;
      boolean alwaysTrue = true;
      if(active) {
                  boolean roundMatches = hasRound && BattleScreen.instance.roundCount == round;

         boolean heroMatches;
         if(hasHero) {
            Combatant[] players = BattleScreen.instance.players;
            heroMatches = false;

            for(int i = 0; i < players.length; ++i) {
               // Any player with this id and low enough HP satisfies the part; a later player
               // cannot unset it.
               if(players[i].stats.id == heroId && players[i].stats.getHp() * 100 / players[i].getMaxHp() <= heroHpPercent) {
                  heroMatches = true;
               }
            }
         } else {
            heroMatches = false;
         }

         if(hasMonster) {
            Combatant[] monsters = BattleScreen.instance.monsters;
            // monsterIndex must be a valid index into monsters.
            if(monsters[monsterIndex].stats.getHp() * 100 / monsters[monsterIndex].getMaxHp() <= monsterHpPercent) {
               result = true;
            }
         }

         // every enabled part must hold; disabled parts count as met
         result = (!hasRound ? true : roundMatches) & (!hasHero ? true : heroMatches) & (hasMonster ? result : alwaysTrue);
      }

      return result;
   }
}
