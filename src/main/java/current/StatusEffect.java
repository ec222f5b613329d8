package current;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.pelbelix.MIDletBridge;

import unnamed.BattleEngine;
import unnamed.BattleScreen;
import unnamed.Combatant;
import unnamed.GameConstants;

/**
 * A status effect loaded from /text/State/<id>; the static helpers apply, stack and expire lists
 * of them.
 */
public class StatusEffect extends StateChanges {
	private static Class stateClass;
	public int ownerId;
	private int stateId;
	public boolean active;
	public byte kind;
	public int amount;
	public boolean reversible;
	private boolean stun;
	private int mode;
	public int duration;
	public int removeChance;
	public int priority;
	public int slot;
	public boolean hidden;
	private int hpMod;
	private int atkMod;
	private int defMod;
	private int spdMod;
	private int magMod;
	private int resMod;
	private int critMod;
	private int evaMod;
	private int accMod;
	private int luckMod;
	private int mpMod;
	private int hitMod;
	private int dodgeMod;

	/**
	 * Fields are read in the exact order of the state file, and an IOException leaves the rest at
	 * their defaults. roundCount is kept in ownerId as the round the effect was applied.
	 */
	private StatusEffect(int stateId, int roundCount) {
		DataInputStream stream;
		Class cls;
		// The Class is looked up once and cached in stateClass.
		if (stateClass == null) {
			cls = loadClass("current.StatusEffect");
			stateClass = cls;
		} else {
			cls = stateClass;
		}
		InputStream is = MIDletBridge.getResourceAsStream(cls, "/text/State/" + stateId);
		stream = new DataInputStream(is);
		try {
			this.ownerId = roundCount;
			this.stateId = stateId;
			stream.readUTF();
			this.active = stream.readBoolean();
			this.kind = stream.readByte();
			this.amount = stream.readShort();
			this.reversible = stream.readBoolean();
			this.stun = stream.readBoolean();
			stream.readBoolean();
			this.mode = stream.readByte();
			this.duration = stream.readByte();
			this.removeChance = stream.readByte();
			this.priority = stream.readByte();
			this.slot = stream.readByte();
			this.hidden = stream.readBoolean();
			this.hpMod = stream.readShort();
			this.atkMod = stream.readShort();
			this.defMod = stream.readShort();
			this.spdMod = stream.readShort();
			this.magMod = stream.readShort();
			this.resMod = stream.readShort();
			this.critMod = stream.readShort();
			this.evaMod = stream.readShort();
			this.accMod = stream.readShort();
			this.luckMod = stream.readShort();
			this.mpMod = stream.readShort();
			this.hitMod = stream.readShort();
			this.dodgeMod = stream.readShort();
			// Counts are signed bytes. Zero or below leaves the arrays null, which updateEffects
			// treats as nothing to add or remove.
			readStateChanges(stream);

		} catch (IOException e) {
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Kind 0 adds amount percent of max HP and kind 1 adds amount flat, both into HP; amount
	 * 10 on 250 max HP adds 25. The total is returned negated.
	 */
	public static int applyEffects(Combatant combatant) {
		int bonusTotal = 0;
		int effectCount = combatant.effects.size();
		if (combatant.effects != null && effectCount > 0) {
			for (int i = 0; i < effectCount; ++i) {
				StatusEffect effect = (StatusEffect) combatant.effects.elementAt(i);
				if (effect.active) {
					switch (effect.kind) {
						case 0:
							int maxHp = combatant.getMaxHp();
							int percentBonus = effect.amount * maxHp / 100;
							combatant.stats.setHp(combatant.stats.getHp() + percentBonus);
							bonusTotal += percentBonus;
							break;
						case 1:
							combatant.stats.setHp(combatant.stats.getHp() + effect.amount);
							bonusTotal += effect.amount;
							break;
					}
				}
			}
		}

		return -bonusTotal;
	}

	/**
	 * Compounds the chosen percentage modifier over all effects and never goes below 1; atkMod 150
	 * then 50 gives 100, 150, 75. A null or empty list, or an index outside 0..12, gives 100.
	 */
	public static int getMultiplier(Vector vector, int index) {
		int result = 100;
		if (vector != null && vector.size() > 0) {
			result = 100;

			for (int i = 0; i < vector.size(); ++i) {
				switch (index) {
					case 0:
						result = Math.max(((StatusEffect) vector.elementAt(i)).hpMod * result / 100, 1);
						break;
					case 1:
						result = Math.max(((StatusEffect) vector.elementAt(i)).atkMod * result / 100, 1);
						break;
					case 2:
						result = Math.max(((StatusEffect) vector.elementAt(i)).defMod * result / 100, 1);
						break;
					case 3:
						result = Math.max(((StatusEffect) vector.elementAt(i)).spdMod * result / 100, 1);
						break;
					case 4:
						result = Math.max(((StatusEffect) vector.elementAt(i)).magMod * result / 100, 1);
						break;
					case 5:
						result = Math.max(((StatusEffect) vector.elementAt(i)).resMod * result / 100, 1);
						break;
					case 6:
						result = Math.max(((StatusEffect) vector.elementAt(i)).critMod * result / 100, 1);
						break;
					case 7:
						result = Math.max(((StatusEffect) vector.elementAt(i)).evaMod * result / 100, 1);
						break;
					case 8:
						result = Math.max(((StatusEffect) vector.elementAt(i)).accMod * result / 100, 1);
						break;
					case 9:
						result = Math.max(((StatusEffect) vector.elementAt(i)).luckMod * result / 100, 1);
						break;
					case 10:
						result = Math.max(((StatusEffect) vector.elementAt(i)).mpMod * result / 100, 1);
						break;
					case 11:
						result = Math.max(((StatusEffect) vector.elementAt(i)).hitMod * result / 100, 1);
						break;
					case 12:
						result = Math.max(((StatusEffect) vector.elementAt(i)).dodgeMod * result / 100, 1);
				}
			}
		}

		return result;
	}

	/**
	 * ClassNotFoundException is rethrown as NoClassDefFoundError.
	 */
	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Rolls run 1..100 and pass when at or below the chance, so 0 never passes and 100 always
	 * does. A null chance array lets every roll pass.
	 */
	public static void updateEffects(Combatant defender, int[] removeIds, byte[] removeChances, int[] addIds, byte[] addChances) {
		int roundCount = BattleScreen.instance.roundCount;
		int count;
		int i;
		int j;
		int idx;
		boolean canAdd;
		if (removeIds != null) {
			count = removeIds.length;

			for (i = 0; i < count; ++i) {
				j = defender.effects.size();
				if (j == 0) {
					break;
				}
				boolean canRemove = true;
				if (removeChances != null) {
					canRemove = (GameConstants.random.nextInt() >>> 16) % 100 + 1 <= removeChances[i];
				}

				if (canRemove) {
					// Only the first effect with a matching id is removed per entry.
					for (idx = 0; idx < j; ++idx) {
						if (((StatusEffect) defender.effects.elementAt(idx)).stateId == removeIds[i]) {
							defender.effects.removeElementAt(idx);
							break;
						}
					}
				}
			}
		}

		if (addIds != null) {
			count = addIds.length;

			for (i = 0; i < count; ++i) {
				boolean addChanceRoll = true;
				if (addChances != null) {
					addChanceRoll = (GameConstants.random.nextInt() >>> 16) % 100 + 1 <= addChances[i];
				}

				if (addChanceRoll) {
					j = defender.effects.size();
					canAdd = false;
					if (j != 0) {
						idx = 0;

						while (true) {
							if (idx >= j) {
								canAdd = true;
								break;
							}

							if (((StatusEffect) defender.effects.elementAt(idx)).stateId == addIds[i]) {
								break;
							}

							++idx;
						}
					} else {
						canAdd = true;
					}

					// A state already present is not added again. An immunity blocks it and sets
					// BattleEngine.hasAttacked.
					if (canAdd && defender.stats.immuneIds != null) {
						j = defender.stats.immuneIds.length;

						for (idx = 0; idx < j; ++idx) {
							if (defender.stats.immuneIds[idx] == addIds[i]) {
								BattleEngine.hasAttacked = true;
								canAdd = false;
								break;
							}
						}
					}

					if (canAdd) {
						StatusEffect newEffect = new StatusEffect(addIds[i], roundCount);
						defender.effects.addElement(newEffect);
						// The new effect's own remove and add lists run at once, so chains nest as
						// deep as the data defines.
						updateEffects(defender, newEffect.removeIds, newEffect.removeChances, newEffect.addIds, newEffect.addChances);
					}
				}
			}
		}

	}

	/**
	 * An effect is eligible once round - ownerId reaches duration, then goes only on a
	 * removeChance roll. Applied in round 3 with duration 2, it can go from round 5.
	 */
	public static void expireEffects(Vector vector, int round) {
		if (vector != null && vector.size() > 0) {
			for (int i = 0; i < vector.size(); ++i) {
				StatusEffect eff = (StatusEffect) vector.elementAt(i);
				if (round - eff.ownerId >= eff.duration && (GameConstants.random.nextInt() >>> 16) % 100 + 1 <= eff.removeChance) {
					vector.removeElementAt(i);
					i--;
				}
			}

		}
	}

	/**
	 * True if any effect in the list stuns.
	 */
	public static boolean hasStun(Vector vector) {
		boolean stun = false;
		if (vector != null && vector.size() > 0) {
			for (int i = 0; i < vector.size(); ++i) {
				if (((StatusEffect) vector.elementAt(i)).stun) {
					stun = true;
					break;
				}
			}
		}

		return stun;
	}

	/**
	 * True if any effect has mode 1.
	 */
	public static boolean hasActiveMode(Vector vector, int slot) {
		boolean active = false;
		if (vector != null && vector.size() > 0) {
			for (int i = 0; i < vector.size(); ++i) {
				if (((StatusEffect) vector.elementAt(i)).mode == 1) {
					active = true;
					break;
				}
			}
		}

		return active;
	}
}
