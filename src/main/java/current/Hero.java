package current;

import java.util.Vector;

/**
 * Equipment stats are summed over the five slots, with empty slots adding 0, then added to a base
 * field and mostly clamped.
 */
public final class Hero {
	public int id;
	public String name;
	private int level;
	private int experience;
	private int skillPoints;
	private int expBonus;
	private int maxBonus;
	private int growthRate;
	private int hpGrowth;
	private int critBase;
	private int nameCode;
	private int lvBonus;
	private int skillBase;
	private int defenseBase;
	private int attackBase;
	private int speedBase;
	private int magicBase;
	private int luck;
	private int atkBase;
	private int defBase;
	private int agiBase;
	private int hpBase;
	private int mpBase;
	public String spriteName;
	int[][] actionTable;
	private boolean canLearn;
	public String title = "";
	public String faceName = "none_face";
	public String note = "";
	public int rarity = -1;
	public int classId = -1;
	public int elementId = -1;
	public int typeId = -1;
	public int sortOrder = -1;
	public int iconId = -1;
	/**
	 * Slots start at 0, so hasEquip(0) is true while any slot is empty.
	 */
	private int[] equipIds = new int[5];
	public int[] ownedIds;
	private Equipment[] equips = new Equipment[5];
	private Vector traits;
	private Vector statusEffects;
	public int[] lockedIds;
	public int[] resistances;
	public int[] immuneIds;
	int[] equipSlots;
	public static int partySize = 5;

	public final int getGrowthRate() {
		return this.growthRate;
	}

	public final int getSpeedBase() {
		return this.speedBase;
	}

	public final int getAttackBase() {
		return this.attackBase;
	}

	public final int getDefenseBase() {
		return this.defenseBase;
	}

	public final int getMagicBase() {
		return this.magicBase;
	}

	public final int getTotalMpBase() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].mpBaseBonus : 0;
		}

		return this.mpBase + bonus;
	}

	public final int getTotalHpBase() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].hpBaseBonus : 0;
		}

		return this.hpBase + bonus;
	}

	public final int getNoBonus() {
		return 0;
	}

	// A mode of 0 caps the result at 9999, any other mode at 99999.
	public final int computeStat(int mode) {
		// The result is floored at 1 as well as capped.
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].statBonus : 0;
		}

		int result = this.maxBonus + bonus;
		if (mode == 0) {
			result = Math.min(Math.max(result, 1), 9999);
		} else {
			result = Math.min(Math.max(result, 1), 99999);
		}

		return result;
	}

	public final Equipment getEquipment(int index) {
		return this.equips[index];
	}

	public final Vector getStatusEffects() {
		if (this.statusEffects == null) {
			this.statusEffects = new Vector();
		}

		return this.statusEffects;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final void equip(int slot, int equipId) {
		// slot must be 0..4, and RPGMIDlet.instance.inventory must be set before any equip.
		this.equipIds[slot] = equipId;
		this.equips[slot] = RPGMIDlet.instance.inventory.getEquipment(this.equipIds[slot]);
	}

	public final void addTrait(String trait) {
		// traits must already be set through setTraits or getTraits. Duplicates are ignored.
		for (int i = 0; i < traits.size(); i++) {
			if (((String) traits.elementAt(i)).equals(trait)) return;
		}
		this.traits.addElement(trait);
	}

	public final void setTraits(Vector traits) {
		this.traits = traits;
	}

	public final void setCanLearn(boolean canLearn) {
		this.canLearn = canLearn;
	}

	public final boolean isCanLearn() {
		return this.canLearn;
	}

	public final boolean hasEquip(int macId) {
		boolean hasEquip = false;

		for (int i = 0; i < this.equipIds.length; ++i) {
			if (this.equipIds[i] == macId) {
				hasEquip = true;
				break;
			}
		}

		return hasEquip;
	}

	public final int[] getEquipSlots() {
		return this.equipSlots;
	}

	public final int[][] getActionTable() {
		return this.actionTable;
	}

	public final int getLevel() {
		return this.level;
	}

	public final Vector getTraits() {
		if (this.traits == null) {
			this.traits = new Vector();
		}

		return this.traits;
	}

	public final void setSkillPoints(int skillPoints) {
		this.skillPoints = skillPoints;
	}

	public final void removeTrait(String trait) {
		// Only the first match is removed; addTrait keeps entries unique.
		for (int i = 0; i < this.traits.size(); ++i) {
			if (((String) this.traits.elementAt(i)).equals(trait)) {
				this.traits.removeElementAt(i);
				break;
			}
		}
	}

	public final int[] getEquipIds() {
		// This returns the live array, so a caller's writes change the ids without reloading
		// equips.
		return this.equipIds;
	}

	public final int getSkillPoints() {
		return this.skillPoints;
	}

	public final void setExperience(int experience) {
		this.experience = experience;
	}

	public final int getExperience() {
		return this.experience;
	}

	public final void setLuck(int luck) {
		this.luck = luck;
	}

	public final int getLuck() {
		return this.luck;
	}

	public final void setHpBase(int hpBase) {
		this.hpBase = hpBase;
	}

	public final int getAttack() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].attackBonus : 0;
		}

		// Attack is hpGrowth plus attackBonus, clamped to 1..9999.
		return Math.min(Math.max(this.hpGrowth + bonus, 1), 9999);
	}

	public final void setMpBase(int mpBase) {
		this.mpBase = mpBase;
	}

	public final int getDefense() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].attack : 0;
		}

		// This value is luck plus the equipment's attack, with no clamp.
		return this.luck + bonus;
	}

	public final void setAtkBase(int atkBase) {
		this.atkBase = atkBase;
	}

	public final int getHp() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].defense : 0;
		}

		// This value is atkBase plus the equipment's defense, with no clamp.
		int result = this.atkBase + bonus;
		return result;
	}

	public final void setAgiBase(int agiBase) {
		this.agiBase = agiBase;
	}

	public final int getMaxHp() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].maxHpBonus : 0;
		}

		// Max HP comes from defenseBase, clamped to 1..999.
		int result = Math.min(Math.max(this.defenseBase + bonus, 1), 999);
		return result;
	}

	public final void setCritBase(int critBase) {
		this.critBase = critBase;
	}

	public final int getMaxMp() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].maxMpBonus : 0;
		}

		// Max MP comes from attackBase, clamped to 1..999.
		int result = Math.min(Math.max(this.attackBase + bonus, 1), 999);
		return result;
	}

	public final void setDefBase(int defBase) {
		this.defBase = defBase;
	}

	public final int getSpeed() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].speedBonus : 0;
		}

		int result = Math.min(Math.max(this.speedBase + bonus, 1), 999);
		return result;
	}

	public final void setExpBonus(int expBonus) {
		this.expBonus = expBonus;
	}

	public final int getMaxAttack() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].maxAttackBonus : 0;
		}

		// This value comes from defBase, clamped to 1..999.
		int result = Math.min(Math.max(this.defBase + bonus, 1), 999);
		return result;
	}

	public final void setLvBonus(int lvBonus) {
		this.lvBonus = lvBonus;
	}

	public final int getMaxDefense() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].maxDefenseBonus : 0;
		}

		// This value comes from agiBase, clamped to 1..999.
		int result = Math.min(Math.max(this.agiBase + bonus, 1), 999);
		return result;
	}

	public final void setMaxBonus(int nameCode) {
		// Stores into nameCode, which getSkillBase returns.
		this.nameCode = nameCode;
	}

	public final int getMaxSpeed() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].maxSpeedBonus : 0;
		}

		// This value is level plus maxSpeedBonus, clamped to 1..100.
		int result = Math.min(Math.max(this.level + bonus, 1), 100);
		return result;
	}

	public final void setSkillBase(int maxBonus) {
		// Stores into maxBonus, which computeStat and getNameCode read.
		this.maxBonus = maxBonus;
	}

	public final int getHpBase() {
		return this.hpBase;
	}

	public final void setNameCode(int skillBase) {
		// Stores into skillBase, which getHpGrowth returns.
		this.skillBase = skillBase;
	}

	public final int getMpBase() {
		return this.mpBase;
	}

	public final void setHpGrowth(int hpGrowth) {
		// hpGrowth is returned by getGrowth and feeds getAttack.
		this.hpGrowth = hpGrowth;
	}

	public final int getAtkBase() {
		return this.atkBase;
	}

	public final void setGrowth(int growthRate) {
		this.growthRate = growthRate;
	}

	public final int getAgiBase() {
		return this.agiBase;
	}

	public final void setAttackBase(int attackBase) {
		this.attackBase = attackBase;
	}

	public final int getCritBase() {
		return this.critBase;
	}

	public final void setSpeedBase(int speedBase) {
		this.speedBase = speedBase;
	}

	public final int getDefBase() {
		return this.defBase;
	}

	public final void setDefenseBase(int defenseBase) {
		this.defenseBase = defenseBase;
	}

	public final int getExpBonus() {
		return this.expBonus;
	}

	public final void setMagicBase(int magicBase) {
		this.magicBase = magicBase;
	}

	public final int getLvBonus() {
		return this.lvBonus;
	}

	public final int getSkillBase() {
		return this.nameCode;
	}

	public final int getNameCode() {
		return this.maxBonus;
	}

	public final int getHpGrowth() {
		return this.skillBase;
	}

	public final int getGrowth() {
		return this.hpGrowth;
	}
}
