/*
 * Builds a Hero from two resources named by the hero id: the hero record under /text/Hero/ and the
 * per-level stat table under /text/Lv/. loadHero reads the hero record field by field in a fixed
 * order, then reads the stat row for the stored level and copies it into the hero, filling current
 * HP and MP to their maxima. The hero record must be read first, since it supplies the level that
 * picks the row. Any exception while reading the hero record, or a failed level read, makes
 * loadHero return null.
 */
package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.pelbelix.MIDletBridge;

public final class HeroLoader {
	private DataInputStream reader;

	public final Hero loadHero(int heroId) {
		Vector skillIds = new Vector();

		Hero hero = new Hero();
		int[] levelStats = null;
		int[][] learningTable = null;

		try {
			this.reader = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), "/text/Hero/"+heroId));
			hero.name = this.reader.readUTF();
			hero.portraitName = this.reader.readUTF();
			hero.faceName = this.reader.readUTF();
			hero.nameplateName = this.reader.readUTF();
			hero.normalAnimation = this.reader.readInt();
			hero.weakAnimation = this.reader.readInt();
			hero.deadAnimation = this.reader.readInt();
			hero.hitAnimation = this.reader.readInt();
			hero.victoryAnimation = this.reader.readInt();
			hero.itemAnimation = this.reader.readInt();
			hero.id = heroId;
			hero.spriteName = this.reader.readUTF();
			hero.setMaxLevel(this.reader.readInt());
			hero.setLevel(this.reader.readInt());
			hero.setAttack(this.reader.readInt());
			hero.setDefense(this.reader.readInt());
			hero.setMagicDefense(this.reader.readInt());
			hero.setCritical(this.reader.readInt());
			hero.setExp(this.reader.readInt());
			hero.setAttackSkillId(this.reader.readInt());
			// A signed byte count; equips are placed by position, an id of 0 or less leaves that
			// slot empty, and equip needs RPGMIDlet.instance.inventory to be set. A count above
			// five throws inside equip, and the catch turns that into a null result.
			byte count = this.reader.readByte();

			for (int i = 0; i < count; ++i) {
				int equipId = this.reader.readInt();
				if (equipId > 0) {
					hero.equip(i, equipId);
				}
			}

			count = this.reader.readByte();

			for (int i = 0; i < count; ++i) {
				skillIds.addElement(this.reader.readUTF());
			}

			hero.setSkillIds(skillIds);
			count = this.reader.readByte();
			// Each learning row holds three ints.
			learningTable = new int[count][3];

			for (int i = 0; i < count; ++i) {
				learningTable[i][0] = this.reader.readInt();
				learningTable[i][1] = this.reader.readInt();
				learningTable[i][2] = this.reader.readInt();
			}

			hero.learningTable = learningTable;
			// equipSlots gets a fresh six-entry array rather than data from the file.
			hero.equipSlots = new int[6];
			this.reader.close();
			this.reader = null;
		} catch (Exception e) {
			return null;
		}

		// The level selects the level record.
		levelStats = this.loadLevelStats(heroId, hero.getLevel());
		if (levelStats == null) {
			hero = null;
		} else {
			hero.setNextExp(levelStats[0]);
			// Index 1 fills both max HP and HP. Index 2 fills both max MP and MP.
			hero.setMaxHp(levelStats[1]);
			hero.setHp(levelStats[1]);
			hero.setMaxMp(levelStats[2]);
			hero.setMp(levelStats[2]);
			hero.setStrength(levelStats[3]);
			hero.setVitality(levelStats[4]);
			hero.setAgility(levelStats[5]);
			hero.setIntelligence(levelStats[6]);
			hero.setHit(levelStats[7]);
			hero.setEvasion(levelStats[8]);
			hero.setMagicAttack(levelStats[9]);
		}

		return hero;
	}

	// Each level record holds 10 ints.
	public final int[] loadLevelStats(int heroId, int level) {
		int[] levelStats = null;

		DataInputStream stream = null;
		try {
			stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), "/text/Lv/"+heroId));
			// Records are 40 bytes, so level 3 skips 80 bytes and reads the third record, and
			// level 1 skips nothing.
			stream.skipBytes((level-1)*10*4);
			levelStats = new int[10];

			for (int i = 0; i < 10; ++i) {
				levelStats[i] = stream.readInt();
			}

			stream.close();
		} catch (IOException e) {
			levelStats = null;
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}

		return levelStats;
	}
}
