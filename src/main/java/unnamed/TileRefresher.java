package unnamed;

import current.Hero;
import current.RPGMIDlet;

public final class TileRefresher extends ScreenEffects {

    private int tileId;

    private int slot;

    public TileRefresher(int tileId, int slot) {
        this.tileId = tileId;
        this.slot = slot;
        type = 48;
    }

    /**
     * Levels up, in slot, every active hero whose id equals tileId; no match does nothing and
     * several matches level each one.
     */
    final void refresh() {
        int size = RPGMIDlet.instance.heroRoster.partyHeroes.size();
        for (int i = 0; i < size; i++) {
            Hero hero = (Hero) RPGMIDlet.instance.heroRoster.partyHeroes.elementAt(i);
            if (hero.id == tileId) {
                CharacterScreen.setHeroLevel(slot, hero);
            }
        }
    }
}
