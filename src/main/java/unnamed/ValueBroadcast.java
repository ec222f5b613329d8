package unnamed;

import current.Hero;
import current.RPGMIDlet;

public final class ValueBroadcast extends ScreenEffects {

   private int id;
   private int value;

   public ValueBroadcast(int id, int value) {
      this.id = id;
      this.value = value;
      this.type = 11;
   }

   /**
    * Adds the value as a text trait to every hero whose id matches. No match does nothing, and
    * several matches each get the trait.
    */
   final void pushValue() {
      int count = RPGMIDlet.instance.heroRoster.heroes.size();

      for(int i = 0; i < count; ++i) {
         Hero hero = (Hero)RPGMIDlet.instance.heroRoster.heroes.elementAt(i);
         if (hero.id == this.id) {
            hero.addSkillId(String.valueOf(this.value));
         }
      }

   }
}
