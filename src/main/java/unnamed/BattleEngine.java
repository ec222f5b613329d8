package unnamed;

import current.Equipment;
import current.Hero;
import current.HeroLoader;
import current.Item;
import current.RPGMIDlet;
import current.Skill;
import current.StatusEffect;

import java.util.Vector;

/**
 * Rolls use (nextInt() >>> 16) % 100 + 1, a value from 1 to 100, so a rate of 100 or more always
 * passes and 0 or less never does.
 */
public final class BattleEngine {

	private int damage;
	private boolean critical = false;
	private boolean hit = false;
	public static boolean hasAttacked = false;

	// ---------------------------------------------------------------
	// Each status effect on the target is removed with a chance of
	// its priority percent.
	// ---------------------------------------------------------------
	private static void expireStatusEffects(Combatant target) {
		Vector effects = target.effects;
		int count = effects.size();
		if (effects != null && count > 0) {
			for (int i = 0; i < count; i++) {
				StatusEffect effect = (StatusEffect) effects.elementAt(i);
				// Each effect is rolled on its own: priority 30 removes it about 30% of the time.
				if (effect != null && (GameConstants.random.nextInt() >>> 16) % 100 + 1 <= effect.priority) {
					// Removing shifts the next effect into slot i, so i and count step back so
					// that it is still checked.
					effects.removeElementAt(i);
					i--;
					count--;
				}
			}
		}
	}

	// ---------------------------------------------------------------
	// Applies pending level-ups and appends the stat changes to output
	// ---------------------------------------------------------------
	public static void appendGrowthMessages(Hero hero, Vector output) {
		// A level is gained only while getLevel() is below getMaxLevel(). Stats are then loaded
		// for the current level, and stats[0] is the cost checked against getExp().
		if (hero.getLevel() >= hero.getMaxLevel()) {
			return;
		}

		String[] statNames = UiStrings.getStatNames();
		boolean retry = false;
		try {
			// Loops so that one call can gain several levels. Each pass spends stats[0] from
			// getExp() and stops once it can no longer pay.
			do {
				int[] stats = new HeroLoader().loadLevelStats(hero.id, hero.getLevel());
				if (stats == null) {
					return;
				}
				if (hero.getExp() >= stats[0]) {
					hero.setExp(hero.getExp() - stats[0]);
					hero.setLevel(hero.getLevel() + 1);

					// the header line is only added for the first level gained
					if (!retry) {
						// Stores the output index of the first level-up line, but only when none
						// is stored yet.
						if (BattleScreen.instance.levelUpMessageIndex == 0) {
							BattleScreen.instance.levelUpMessageIndex = output.size();
						}
						output.addElement(new StringBuffer().append(hero.spriteName).append(UiStrings.getUpgradeText()).toString());
					}

					// Reloads for the new level. stats[0] becomes the cost of the next level, and
					// stats[1..9] feed the stat lines.
					stats = new HeroLoader().loadLevelStats(hero.id, hero.getLevel());
					hero.setNextExp(stats[0]);

					int oldVal = hero.getBaseMaxHp();
					hero.setMaxHp(stats[1]);
					hero.setHp(hero.getMaxHp(0));
					int growth = hero.getBaseMaxHp() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[0]).append(growth).toString());
					}

					oldVal = hero.getBaseMaxMp();
					hero.setMaxMp(stats[2]);
					hero.setMp(hero.getMaxMp());
					growth = hero.getBaseMaxMp() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[1]).append(growth).toString());
					}

					oldVal = hero.getBaseStrength();
					hero.setStrength(stats[3]);
					growth = hero.getBaseStrength() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[2]).append(growth).toString());
					}

					oldVal = hero.getBaseVitality();
					hero.setVitality(stats[4]);
					growth = hero.getBaseVitality() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[3]).append(growth).toString());
					}

					oldVal = hero.getBaseAgility();
					hero.setAgility(stats[5]);
					growth = hero.getBaseAgility() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[4]).append(growth).toString());
					}

					oldVal = hero.getIntelligence();
					hero.setIntelligence(stats[6]);
					growth = hero.getIntelligence() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[5]).append(growth).toString());
					}

					oldVal = hero.getBaseHit();
					hero.setHit(stats[7]);
					growth = hero.getBaseHit() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[6]).append(growth).toString());
					}

					oldVal = hero.getBaseEvasion();
					hero.setEvasion(stats[8]);
					growth = hero.getBaseEvasion() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[7]).append(growth).toString());
					}

					oldVal = hero.getBaseMagicAttack();
					hero.setMagicAttack(stats[9]);
					growth = hero.getBaseMagicAttack() - oldVal;
					if (growth != 0) {
						output.addElement(new StringBuffer().append(statNames[8]).append(growth).toString());
					}

					int[][] skillLearned = hero.getLearningTable();
					if (skillLearned != null) {
						for (int i = 0; i < skillLearned.length; i++) {
							// A skill row is {level, skill id, id of the skill it replaces or 0}.
							if (skillLearned[i][0] == hero.getLevel()) {
								if (skillLearned[i][2] != 0) {
									hero.removeSkillId(String.valueOf(new Skill(skillLearned[i][2]).skillId));
								}
								Skill skill = new Skill(skillLearned[i][1]);
								hero.addSkillId(String.valueOf(skill.skillId));
								output.addElement(new StringBuffer().append(UiStrings.getLearnedText()).append(skill.displayName).toString());
							}
						}
					}
					retry = true;
				} else {
					retry = false;
				}
			} while (retry);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------
	// Chance scales with the ratio of the average speeds of both sides;
	// 50% when either average is zero.
	// ---------------------------------------------------------------
	public static boolean rollGroupHit(Combatant[] attackers, Combatant[] defenders) {
		final int atkCount = attackers.length;
		int atkSpeedSum = 0;
		for (int i = 0; i < atkCount; i++) {
			atkSpeedSum += attackers[i].stats.getVitality();
		}
		// defender speeds
		int defSpeedSum = 0;
		final int defCount = defenders.length;
		for (int i = 0; i < defCount; i++) {
			defSpeedSum += defenders[i].stats.getVitality();
		}

		// Divides by zero if either side is empty.
		int atkSpeedAvg = atkSpeedSum / atkCount;
		int defSpeedAvg = defSpeedSum / defCount;
		int p = 50;
		if (atkSpeedAvg != 0 && defSpeedAvg != 0) {
			// Example: average speeds of 60 against 40 give p = 75. Averages of 100 against 40
			// give 125, which always hits.
			p = atkSpeedAvg * 50 / defSpeedAvg;
		}
		return (GameConstants.random.nextInt() >>> 16) % 100 + 1 <= p;
	}

	public final int getDamage() {
		return damage;
	}

	// ---------------------------------------------------------------
	// Rolls hit and critical, then computes and applies the damage
	// ---------------------------------------------------------------
	public final void resolveAttack(Combatant attacker, Combatant defender) {
		System.out.println(new StringBuffer().append(attacker.stats.spriteName).append("攻擊 ").append(defender.stats.spriteName).toString());
		// Reset first, so a miss or an exception leaves damage at 0 and no critical.
		hit = false;
		critical = false;
		damage = 0;
		byte attackType = attacker.type;

		int d = (GameConstants.random.nextInt() >>> 16) % 100 + 1;
		System.out.println(new StringBuffer().append(">命中落點：").append(d).toString());

		boolean isStunned = StatusEffect.hasStun(defender.effects);
		boolean checkHit = false;
		int hitRate = 0;

		switch (attackType) {
		case 0:
			// A stunned defender is always hit by physical attacks and skills.
			if (isStunned) {
				checkHit = true;
			} else {
				// The hit rate is a direct percentage: scaled max attack minus scaled max defense.
				// Multipliers are percentages, so 100 leaves a value unchanged.
				hitRate = attacker.stats.getHit() * StatusEffect.getMultiplier(attacker.effects, 8) / 100 - defender.stats.getEvasion() * StatusEffect.getMultiplier(defender.effects, 9) / 100;
				System.out.println(new StringBuffer().append(">>命中機率：").append(hitRate).toString());
				checkHit = d <= hitRate;
			}
			break;

		case 1:
			// Skills with negative power always hit.
			if (BattleScreen.instance.selectedSkill.power < 0) {
				checkHit = true;
			} else if (isStunned) {
				checkHit = true;
			} else {
				StatusEffect.getMultiplier(attacker.effects, 8);
				StatusEffect.getMultiplier(defender.effects, 9);
				checkHit = true;
			}
			break;

		case 2:
			Item item = BattleScreen.instance.selectedItem;
			// Item categories 3 and 4 hit only a target whose getHp() is 0. Categories 1 and
			// 2 hit only a target whose getHp() is nonzero. Every other category hits.
			if (item.targetType == 3 || item.targetType == 4) {
				checkHit = defender.stats.getHp() == 0;
			} else if (item.targetType == 1 || item.targetType == 2) {
				checkHit = defender.stats.getHp() != 0;
			} else {
				checkHit = true;
			}
			break;
		}
		this.hit = checkHit;

		try {
			if (!hit)
				return;

			byte critType = attacker.type;
			int j = (GameConstants.random.nextInt() >>> 16) % 100 + 1;
			switch (critType) {
			// Only physical attacks can be critical.
			case 0:
				int critRate = attacker.stats.getCritical() * StatusEffect.getMultiplier(attacker.effects, 10) / 100;
				critical = j <= critRate;
				break;
			case 1:
				critical = false;
				break;
			case 2:
				critical = false;
				break;
			}

			// -- Damage calculation per type --
			byte dmgType = attacker.type;
			int itemId = attacker.itemId;
			int baseDamage = 0;

			switch (dmgType) {
			// ---- Physical damage ----
			case 0:
				int atk = attacker.stats.getAttack() * StatusEffect.getMultiplier(attacker.effects, 6) / 100 + attacker.stats.getStrength() * StatusEffect.getMultiplier(attacker.effects, 2) / 100;
				int def = defender.stats.getDefense() * StatusEffect.getMultiplier(defender.effects, 7) / 100 + defender
						.stats.getBaseVitality() * StatusEffect.getMultiplier(defender.effects, 3) / 100;
				int bp = atk - def / 2;
				int bpHalf = bp / 2;
				// threshold = def * 8 / 14. An attack below it rolls a small random amount instead
				// of the bp formula.
				int threshold = def << 3;
				threshold /= (2 * 7);
				if (bp >= 0) {
					// The divisors are kept at 1 or more so the modulus never divides by zero.
					// Example: atk 100, def 60 gives bp 70, bpHalf 35 and threshold 34. Damage is
					// then 35 plus a jitter from -2 to +2, so 33 to 37.
					baseDamage = atk < threshold ? (GameConstants.random.nextInt() >>> 16) % ((atk / 16 - 1) > 0 ? atk / 16 - 1 : 1) : bpHalf + (GameConstants.random.nextInt() >>> 16) % ((bpHalf / 16) > 1 ? bpHalf / 16 : 1) * ((GameConstants.random.nextInt()
                            >>> 16) % 3 - 1) + (GameConstants.random.nextInt() >>> 16) % 3 - 1;
				} else if (bp < 0) {
					baseDamage = 1;
				}
				if (critical)
					baseDamage *= 2;
				// Applied after doubling, so the damage subtracted is never negative.
				baseDamage = baseDamage < 0 ? 0 : baseDamage;

				defender.stats.setHp(defender.stats.getHp() - baseDamage);
				System.out.println(new StringBuffer().append("攻擊總值=").append(atk).append(" 防禦總值=").append(def).append(" BP=").append(bpHalf).append(" 傷害值=").append(baseDamage).toString());
				break;

			// ---- Magic damage ----
			case 1:
				Skill s = new Skill(itemId);
				int iPower = 0, iMDef = 0, iTotal = 0;
				if (s.power > 0) {
					// The / 10000 undoes two percentages. Example: power 50, magic attack 20 and
					// multiplier 100 give 50 * 120 * 100 / 10000 = 60.
					iPower = s.power * (attacker.stats.getMagicAttack() + 100)
							* StatusEffect.getMultiplier(attacker.effects, 11) / 10000;
					iMDef = defender.stats.getMagicDefense() * StatusEffect.getMultiplier(defender.effects, 12) / 100;
					// The cap keeps (100 - iMDef) from going negative.
					if (iMDef > 100)
						iMDef = 100;
				} else if (s.power < 0) {
					iPower = s.power * (attacker.stats.getMagicAttack() + 100)
							* StatusEffect.getMultiplier(attacker.effects, 11) / 10000;
					// Negative power ignores magic defense, and a negative total raises the
					// target's getHp().
					iMDef = 0;
				}
				int spread = s.variance;
				int iRandomFactor = 0;
				if (spread != 0) {
					// spread 10 gives a factor from -10 to +10 percent, so 60 becomes 54 to 66.
					iRandomFactor = (GameConstants.random.nextInt() >>> 16) % (spread * 2 + 1) - spread;
				}
				iPower = iPower + (iRandomFactor * iPower / 100);
				iTotal = (100 - iMDef) * iPower / 100;
				System.out.println(new StringBuffer().append("iPower = ").append(iPower).append("  ")
										   .append("  iMDef = ").append(iMDef).append("  iTotal = ")
										   .append(iTotal).toString());

				// Target types 3 and 4 apply even when the target's getHp() is 0. Other
				// skills only affect a target whose value is nonzero.
				if (s.targetType == 3 || s.targetType == 4 || defender.stats.getHp() != 0) {
					defender.stats.setHp(defender.stats.getHp() - iTotal);
				}
				baseDamage = iTotal;
				break;

			// ---- Item damage ----
			case 2:
				Item it = RPGMIDlet.instance.inventory.getItem(itemId);
				int iPower2 = 0;
				if (it.power > 0) {
					// A positive item value becomes a negative amount, so subtracting it raises
					// the target's getHp().
					iPower2 = it.power * -1;
				} else if (it.power < 0) {
					iPower2 = it.power * -1 - defender.stats.getDefense() * it.defenseRate / 20;
				}
				iPower2 = iPower2 * 20 / 20;
				// Positive amounts are halved. Example: value -40, getDefense() 10, ratio 4 gives 40 -
				// 2 = 38, halved to 19.
				int iTotal2 = iPower2 * (critical ? 2 : 1) / (iPower2 > 0 ? 2 : 1);
				int check = iTotal2 * 0 / 100;
				int iRand = GameConstants.random.nextInt() >>> 16;
				iTotal2 = iTotal2 + check;
				defender.stats.setHp(defender.stats.getHp() - iTotal2);
				if (it.mpPower != 0) {
					int enhanceAmount = defender.stats.getMp() + it.mpPower;
					defender.stats.setMp(enhanceAmount);
				}
				// An item with no value reports its negated mpPower as the damage instead.
				if (it.power == 0) {
					iTotal2 = it.mpPower * -1;
				}
				baseDamage = iTotal2;
				break;
			}

			// -- Apply damage --
			this.damage = baseDamage;
		} catch (Exception e) {
			System.err.println("second hit check err!!");
			e.printStackTrace();
		}
	}

	public final boolean isCritical() {
		return critical;
	}

	// ---------------------------------------------------------------
	// Expires and applies status effects after an attack
	// ---------------------------------------------------------------
	public final void applyEffects(Combatant attacker, Combatant defender) {
		// Expiry runs before new effects are added, so effects added by this attack are not rolled
		// away in the same call.
		hasAttacked = false;

		// ---- Status effect expiry ----
		switch (attacker.type) {
		case 0:
			expireStatusEffects(defender);
			break;
		case 1:
			// Only skills with positive power roll expiry. Healing skills leave effects alone.
			if (BattleScreen.instance.selectedSkill.power > 0) {
				expireStatusEffects(defender);
			}
			break;
		}

		// ---- Status effect application per attack type ----
		switch (attacker.type) {
		case 0: // Physical
			Equipment weapon = attacker.stats.getEquipment(0);
			// An equipped weapon's effects replace the current skill's effects for physical
			// attacks.
			if (weapon != null) {
				StatusEffect.updateEffects(defender, weapon.removeIds, weapon.removeChances, weapon.addIds, weapon.addChances);
				break;
			}
			Skill physSkill = BattleScreen.instance.selectedSkill;
			StatusEffect.updateEffects(defender, physSkill.removeIds, physSkill.removeChances, physSkill.addIds, physSkill.addChances);
			break;
		case 1: // Magic
			Skill magicSkill = BattleScreen.instance.selectedSkill;
			StatusEffect.updateEffects(defender, magicSkill.removeIds, magicSkill.removeChances, magicSkill.addIds, magicSkill.addChances);
			break;
		case 2: // Item
			Item item = BattleScreen.instance.selectedItem;
			StatusEffect.updateEffects(defender, item.removeIds, item.removeChances, item.addIds, item.addChances);
			break;
		}
	}

	public final boolean isHit() {
		return hit;
	}
}
