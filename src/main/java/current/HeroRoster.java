/*
 * Keeps every recruited hero in heroes and derives partyHeroes from their inParty flags. addHero
 * offsets the given id by idBase before loading, rejects an offset id already present, stops at
 * eight heroes, and leaves out a hero whose files fail to load.
 */
package current;

import java.util.Vector;

public final class HeroRoster {
	private int idBase = 1001000;
	public Vector heroes;
	public Vector partyHeroes;

	public HeroRoster() {
		this.heroes = new Vector();
		this.partyHeroes = new Vector();
	}

	public static boolean containsHero(Vector heroes, int heroId) {
		boolean found = false;

		for (int i = 0; i < heroes.size(); ++i) {
			if (((Hero) heroes.elementAt(i)).id == heroId) {
				found = true;
				break;
			}
		}

		return found;
	}

	public final Hero findHero(int heroId) {
		if (this.heroes.size() > 0) {
			for (int i = 0; i < this.heroes.size(); ++i) {
				Hero hero = (Hero) this.heroes.elementAt(i);
				if (hero.id == heroId) {
					return hero;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	public final void refreshParty() {
		// partyHeroes is rebuilt in roster order from heroes with inParty set.
		this.partyHeroes.removeAllElements();

		for (int i = 0; i < this.heroes.size(); ++i) {
			Hero hero = (Hero) this.heroes.elementAt(i);
			if (hero.isInParty()) {
				this.partyHeroes.addElement(hero);
			}
		}

	}

	public final void addHero(int heroId) {
		// Passing 5 loads hero 1001005, which is also the id stored on the loaded Hero and later
		// matched by findHero.
		heroId = this.idBase + heroId;
		if (!containsHero(this.heroes, heroId) && this.heroes.size() != 8) {
			Hero hero = (new HeroLoader()).loadHero(heroId);
			if (hero != null) {
				this.heroes.addElement(hero);
			}
		}
	}
}
