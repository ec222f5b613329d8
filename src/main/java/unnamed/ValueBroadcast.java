package unnamed;

import current.Hero;
import current.RPGMIDlet;

public final class ValueBroadcast extends ScreenEffects {

   private int heroId;
   private int skillId;

   public ValueBroadcast(int heroId, int skillId) {
      this.heroId = heroId;
      this.skillId = skillId;
      this.type = 11;
   }

   /**
    * Adds the skill id to every hero whose id matches. No match does nothing, and
    * several matches each get it.
    */
   final void teachSkill() {
      int count = RPGMIDlet.instance.heroRoster.heroes.size();

      for(int i = 0; i < count; ++i) {
         Hero hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(i);
         if (hero.id == this.heroId) {
            hero.addSkillId(String.valueOf(this.skillId));
         }
      }

   }
}
