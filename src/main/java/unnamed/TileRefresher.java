package unnamed;

import current.Hero;
import current.RPGMIDlet;

public final class TileRefresher extends ScreenEffects {

    private int heroId;

    private int level;

    public TileRefresher(int heroId, int level) {
        this.heroId = heroId;
        this.level = level;
        type = 48;
    }

    /**
     * Sets to level every active hero whose id equals heroId; no match does nothing and
     * several matches level each one.
     */
    final void levelUp() {
        int size = RPGMIDlet.instance.heroRoster.partyHeroes.size();
        for (int i = 0; i < size; i++) {
            Hero hero = (Hero) RPGMIDlet.instance.heroRoster.partyHeroes.elementAt(i);
            if (hero.id == heroId) {
                CharacterScreen.setHeroLevel(level, hero);
            }
        }
    }
}
