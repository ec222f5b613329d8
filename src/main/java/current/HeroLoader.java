package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.pelbelix.MIDletBridge;

public final class HeroLoader {
	private DataInputStream reader;

	/**
	 * Fields are read in file order. Any exception returns null, and so does a missing level
	 * record.
	 */
	public final Hero loadHero(int heroId) {
		Vector traits = new Vector();

		Hero hero = new Hero();
		int[] statsArray = null;
		int[][] actionMatrix = null;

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
			byte macCount = this.reader.readByte();

			// The position in the file is the slot index, so at most five entries fit. Ids of 0 or
			// below leave the slot empty.
			for (int i = 0; i < macCount; ++i) {
				int macId = this.reader.readInt();
				if (macId > 0) {
					hero.equip(i, macId);
				}
			}

			macCount = this.reader.readByte();

			for (int i = 0; i < macCount; ++i) {
				traits.addElement(this.reader.readUTF());
			}

			hero.setSkillIds(traits);
			macCount = this.reader.readByte();
			// Each action row holds three ints.
			actionMatrix = new int[macCount][3];

			for (int i = 0; i < macCount; ++i) {
				actionMatrix[i][0] = this.reader.readInt();
				actionMatrix[i][1] = this.reader.readInt();
				actionMatrix[i][2] = this.reader.readInt();
			}

			hero.learningTable = actionMatrix;
			hero.equipSlots = new int[6];
			this.reader.close();
			this.reader = null;
		} catch (Exception e) {
			return null;
		}

		// The level selects the level record.
		statsArray = this.loadLevelStats(heroId, hero.getLevel());
		if (statsArray == null) {
			hero = null;
		} else {
			hero.setNextExp(statsArray[0]);
			// Index 1 fills both max HP and HP. Index 2 fills both max MP and MP.
			hero.setMaxHp(statsArray[1]);
			hero.setHp(statsArray[1]);
			hero.setMaxMp(statsArray[2]);
			hero.setMp(statsArray[2]);
			hero.setStrength(statsArray[3]);
			hero.setVitality(statsArray[4]);
			hero.setAgility(statsArray[5]);
			hero.setIntelligence(statsArray[6]);
			hero.setHit(statsArray[7]);
			hero.setEvasion(statsArray[8]);
			hero.setMagicAttack(statsArray[9]);
		}

		return hero;
	}

	// Each level record holds 10 ints.
	public final int[] loadLevelStats(int heroId, int level) {
		int[] statsArray = null;

		DataInputStream stream = null;
		try {
			stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), "/text/Lv/"+heroId));
			// Records are 40 bytes and levels count from 1, so level 3 skips 80 bytes. A short
			// file ends in EOFException and a null result.
			stream.skipBytes((level-1)*10*4);
			statsArray = new int[10];

			for (int i = 0; i < 10; ++i) {
				statsArray[i] = stream.readInt();
			}

			stream.close();
		} catch (IOException e) {
			statsArray = null;
			try {
				stream.close();
			} catch (IOException ignored) {
			}
		}

		return statsArray;
	}
}
