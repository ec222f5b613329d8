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
			hero.title = this.reader.readUTF();
			hero.faceName = this.reader.readUTF();
			hero.note = this.reader.readUTF();
			hero.rarity = this.reader.readInt();
			hero.classId = this.reader.readInt();
			hero.elementId = this.reader.readInt();
			hero.typeId = this.reader.readInt();
			hero.sortOrder = this.reader.readInt();
			hero.iconId = this.reader.readInt();
			hero.id = heroId;
			hero.spriteName = this.reader.readUTF();
			hero.setNameCode(this.reader.readInt());
			hero.setLvBonus(this.reader.readInt());
			hero.setLuck(this.reader.readInt());
			hero.setAtkBase(this.reader.readInt());
			hero.setMpBase(this.reader.readInt());
			hero.setLevel(this.reader.readInt());
			hero.setCritBase(this.reader.readInt());
			hero.setExperience(this.reader.readInt());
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

			hero.setTraits(traits);
			macCount = this.reader.readByte();
			// Each action row holds three ints.
			actionMatrix = new int[macCount][3];

			for (int i = 0; i < macCount; ++i) {
				actionMatrix[i][0] = this.reader.readInt();
				actionMatrix[i][1] = this.reader.readInt();
				actionMatrix[i][2] = this.reader.readInt();
			}

			hero.actionTable = actionMatrix;
			hero.equipSlots = new int[6];
			this.reader.close();
			this.reader = null;
		} catch (Exception e) {
			return null;
		}

		// lvBonus selects the level record.
		statsArray = this.loadLevelStats(heroId, hero.getLvBonus());
		if (statsArray == null) {
			hero = null;
		} else {
			hero.setMaxBonus(statsArray[0]);
			// Index 1 fills both maxBonus (through setSkillBase) and expBonus. Index 2 fills both
			// hpGrowth and growthRate.
			hero.setSkillBase(statsArray[1]);
			hero.setExpBonus(statsArray[1]);
			hero.setHpGrowth(statsArray[2]);
			hero.setGrowth(statsArray[2]);
			hero.setDefenseBase(statsArray[3]);
			hero.setSpeedBase(statsArray[4]);
			hero.setAttackBase(statsArray[5]);
			hero.setMagicBase(statsArray[6]);
			hero.setDefBase(statsArray[7]);
			hero.setAgiBase(statsArray[8]);
			hero.setHpBase(statsArray[9]);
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
