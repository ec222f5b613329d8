/*
 * Holds one hero's base stats, level data, equipment, skills and battle presentation names, and
 * derives effective stats by adding the bonuses of up to five equipped items. Getters without the
 * Base prefix sum per-item bonuses over the equips array and skip empty slots; the getBase
 * variants return the stored value alone. The HP, MP, strength, agility, vitality, hit, evasion
 * and critical getters clamp that sum, while attack, defense, magic attack and magic defense do
 * not. equip resolves Equipment through the shared inventory, so equipIds and equips stay paired
 * slot by slot.
 */
package current;

import java.util.Vector;

public final class Hero {
	public int id;
	public String name;
	private int critical;
	private int attackSkillId;
	private int escapeRate;
	private int hp;
	private int maxHp;
	private int mp;
	private int maxMp;
	private int exp;
	private int nextExp;
	private int level;
	private int maxLevel;
	private int strength;
	private int agility;
	private int vitality;
	private int intelligence;
	private int attack;
	private int defense;
	private int hit;
	private int evasion;
	private int magicAttack;
	private int magicDefense;
	public String spriteName;
	/**
	 * Package-private and assigned directly by HeroLoader, which fills it with rows of three ints
	 * from the hero file.
	 */
	int[][] learningTable;
	private boolean inParty;
	public String portraitName = "";
	public String faceName = "none_face";
	public String nameplateName = "";
	/**
	 * The animation indices start at -1 and are overwritten by HeroLoader from the hero file.
	 */
	public int normalAnimation = -1;
	public int weakAnimation = -1;
	public int deadAnimation = -1;
	public int hitAnimation = -1;
	public int victoryAnimation = -1;
	public int itemAnimation = -1;
	/**
	 * Slot i holds the id last passed to equip for that slot, and 0 for a slot that was never
	 * equipped.
	 */
	private int[] equipIds = new int[5];
	public int[] dropItemIds;
	/**
	 * Resolved Equipment for each slot, parallel to equipIds; a null entry adds 0 to every bonus
	 * sum.
	 */
	private Equipment[] equips = new Equipment[5];
	/**
	 * Vector of String skill ids, null until setSkillIds or getSkillIds assigns it.
	 */
	private Vector skillIds;
	private Vector skillWeights;
	public int[] dropConditions;
	public int[] dropChances;
	public int[] immuneIds;
	/**
	 * HeroLoader sets this to a new int[6].
	 */
	int[] equipSlots;
	public static int dropCount = 5;

	public final int getMp() {
		return this.mp;
	}

	public final int getBaseVitality() {
		return this.vitality;
	}

	public final int getBaseAgility() {
		return this.agility;
	}

	public final int getBaseStrength() {
		return this.strength;
	}

	/**
	 * Intelligence takes no equipment bonus and no clamp, so this equals the stored value.
	 */
	public final int getIntelligence() {
		return this.intelligence;
	}

	public final int getMagicDefense() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].magicDefenseBonus : 0;
		}

		// Unlike the clamped getters, summed magic defense has no lower or upper bound and can go
		// negative.
		return this.magicDefense + bonus;
	}

	public final int getMagicAttack() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].magicAttackBonus : 0;
		}

		// Summed magic attack is returned with no clamp.
		return this.magicAttack + bonus;
	}

	public final int getGold() {
		return 0;
	}

	// A mode of 0 caps the result at 9999, any other mode at 99999.
	public final int getMaxHp(int mode) {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].maxHpBonus : 0;
		}

		// Example: maxHp 9500 with bonuses totalling 800 gives 10300, returned as 9999 in mode 0
		// and as 10300 in any other mode; a sum below 1 becomes 1.
		int result = this.maxHp + bonus;
		if (mode == 0) {
			result = Math.min(Math.max(result, 1), 9999);
		} else {
			result = Math.min(Math.max(result, 1), 99999);
		}

		return result;
	}

	/**
	 * Returns null for a slot never equipped; an index outside 0..4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final Equipment getEquipment(int index) {
		return this.equips[index];
	}

	public final Vector getSkillWeights() {
		if (this.skillWeights == null) {
			this.skillWeights = new Vector();
		}

		return this.skillWeights;
	}

	public final void setCritical(int critical) {
		this.critical = critical;
	}

	public final void equip(int slot, int equipId) {
		// slot must be 0..4, and RPGMIDlet.instance.inventory must be set before any equip.
		this.equipIds[slot] = equipId;
		// Replacing a slot overwrites both arrays, so the old item's bonuses drop out of every
		// derived stat on the next getter call.
		this.equips[slot] = RPGMIDlet.instance.inventory.getEquipment(this.equipIds[slot]);
	}

	public final void addSkillId(String skillId) {
		// skillIds must already be set through setSkillIds or getSkillIds. Duplicates are ignored.
		for (int i = 0; i < skillIds.size(); i++) {
			// Ids are compared with String.equals, so a match must be exact, including case.
			if (((String) skillIds.elementAt(i)).equals(skillId)) return;
		}
		this.skillIds.addElement(skillId);
	}

	public final void setSkillIds(Vector skillIds) {
		this.skillIds = skillIds;
	}

	public final void setInParty(boolean inParty) {
		this.inParty = inParty;
	}

	public final boolean isInParty() {
		return this.inParty;
	}

	/**
	 * Because empty slots hold 0, hasEquip(0) returns true while any slot is still empty.
	 */
	public final boolean hasEquip(int equipId) {
		boolean hasEquip = false;

		for (int i = 0; i < this.equipIds.length; ++i) {
			if (this.equipIds[i] == equipId) {
				hasEquip = true;
				break;
			}
		}

		return hasEquip;
	}

	public final int[] getEquipSlots() {
		return this.equipSlots;
	}

	public final int[][] getLearningTable() {
		return this.learningTable;
	}

	public final int getBaseCritical() {
		return this.critical;
	}

	/**
	 * Creates the Vector on first call, so later addSkillId and removeSkillId calls have a list to
	 * work on.
	 */
	public final Vector getSkillIds() {
		if (this.skillIds == null) {
			this.skillIds = new Vector();
		}

		return this.skillIds;
	}

	public final void setEscapeRate(int escapeRate) {
		this.escapeRate = escapeRate;
	}

	public final void removeSkillId(String skillId) {
		// Only the first match is removed; addSkillId keeps entries unique.
		for (int i = 0; i < this.skillIds.size(); ++i) {
			if (((String) this.skillIds.elementAt(i)).equals(skillId)) {
				this.skillIds.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Returns the live array, so a caller's writes change equipIds without updating equips.
	 */
	public final int[] getEquipIds() {
		return this.equipIds;
	}

	public final int getEscapeRate() {
		return this.escapeRate;
	}

	public final void setAttackSkillId(int attackSkillId) {
		this.attackSkillId = attackSkillId;
	}

	public final int getAttackSkillId() {
		return this.attackSkillId;
	}

	public final void setAttack(int attack) {
		this.attack = attack;
	}

	public final int getBaseAttack() {
		return this.attack;
	}

	public final void setMagicAttack(int magicAttack) {
		this.magicAttack = magicAttack;
	}

	public final int getMaxMp() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].maxMpBonus : 0;
		}

		// Max MP is maxMp plus maxMpBonus, clamped to 1..9999.
		return Math.min(Math.max(this.maxMp + bonus, 1), 9999);
	}

	public final void setMagicDefense(int magicDefense) {
		this.magicDefense = magicDefense;
	}

	public final int getAttack() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].attack : 0;
		}

		// ATK is attack plus the equipment's attack, with no clamp.
		return this.attack + bonus;
	}

	public final void setDefense(int defense) {
		this.defense = defense;
	}

	public final int getDefense() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].defense : 0;
		}

		// DEF is defense plus the equipment's defense, with no clamp.
		return this.defense + bonus;
	}

	public final void setEvasion(int evasion) {
		this.evasion = evasion;
	}

	public final int getStrength() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].strengthBonus : 0;
		}

		// STR comes from strength, clamped to 1..999.
		return Math.min(Math.max(this.strength + bonus, 1), 999);
	}

	public final void setExp(int exp) {
		this.exp = exp;
	}

	public final int getAgility() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].agilityBonus : 0;
		}

		// AGI comes from agility, clamped to 1..999.
		return Math.min(Math.max(this.agility + bonus, 1), 999);
	}

	public final void setHit(int hit) {
		this.hit = hit;
	}

	public final int getVitality() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].vitalityBonus : 0;
		}

		// VIT adds vitalityBonus and is clamped to 1..999, so a base of 995 with a bonus of 10
		// reads as 999.
		return Math.min(Math.max(this.vitality + bonus, 1), 999);
	}

	public final void setHp(int hp) {
		this.hp = hp;
	}

	public final int getHit() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].hitBonus : 0;
		}

		// HIT comes from hit, clamped to 1..999.
		return Math.min(Math.max(this.hit + bonus, 1), 999);
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final int getEvasion() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].evasionBonus : 0;
		}

		// EVA comes from evasion, clamped to 1..999.
		return Math.min(Math.max(this.evasion + bonus, 1), 999);
	}

	public final void setNextExp(int nextExp) {
		this.nextExp = nextExp;
	}

	public final int getCritical() {
		int bonus = 0;

		for (int i = 0; i < this.equips.length; ++i) {
			bonus += this.equips[i] != null ? this.equips[i].criticalBonus : 0;
		}

		// CRIT % is critical plus criticalBonus, clamped to 1..100.
		return Math.min(Math.max(this.critical + bonus, 1), 100);
	}

	public final void setMaxHp(int maxHp) {
		this.maxHp = maxHp;
	}

	public final int getBaseMagicAttack() {
		return this.magicAttack;
	}

	public final void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	public final int getBaseMagicDefense() {
		return this.magicDefense;
	}

	public final void setMaxMp(int maxMp) {
		this.maxMp = maxMp;
	}

	public final int getBaseDefense() {
		return this.defense;
	}

	public final void setMp(int mp) {
		this.mp = mp;
	}

	public final int getBaseEvasion() {
		return this.evasion;
	}

	public final void setAgility(int agility) {
		this.agility = agility;
	}

	public final int getExp() {
		return this.exp;
	}

	public final void setVitality(int vitality) {
		this.vitality = vitality;
	}

	public final int getBaseHit() {
		return this.hit;
	}

	public final void setStrength(int strength) {
		this.strength = strength;
	}

	public final int getHp() {
		return this.hp;
	}

	public final void setIntelligence(int intelligence) {
		this.intelligence = intelligence;
	}

	public final int getLevel() {
		return this.level;
	}

	public final int getNextExp() {
		return this.nextExp;
	}

	public final int getBaseMaxHp() {
		return this.maxHp;
	}

	public final int getMaxLevel() {
		return this.maxLevel;
	}

	public final int getBaseMaxMp() {
		return this.maxMp;
	}
}
