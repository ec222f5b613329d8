package unnamed;

import current.Hero;
import current.StatusEffect;

import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

public final class Combatant {

	private int slot;
	private int posY = 0;
	private int posX = 0;

	// Byte fields
	byte type = 5;
	private byte state;

	// Flags
	private boolean ready = true;
	boolean visible = true;
	boolean immortal = false;
	boolean statusApplied;

	// Object references
	public Hero stats;
	public AnimSprite animation;
	Sprite sprite = null;

	private int level;
	int tag;
	int itemId;

	// Collections
	public Vector effects = new Vector();

	// Frame map caching
	public int[] frameMap = null;
	private int[] altFrameMap = null;

	/**
	 * Each frame gets one map entry per 33 ms of its duration, plus one when 5 or more ms remain.
	 * Example: 70 ms gives 2 entries, 71 ms gives 3, and a frame under 5 ms long is left
	 * out. Each map is built once, and frameIndex is left on the last frame.
	 */
	private void buildFrameMap(AnimSprite sprite, byte mode) {
		switch (mode) {
		case 0:
			if (frameMap == null) {
				final int frameCount = sprite.frames.length;
				final int[][] perFrame = new int[frameCount][];
				int totalEntries = 0;

				for (int i = 0; i < frameCount; i++) {
					sprite.frameIndex = i;
					short w = sprite.getCurrentFrame().duration;
					int entries = w / 33;
					if (w % 33 >= 5)
						entries++;
					perFrame[i] = new int[entries];
					for (int j = 0; j < entries; j++) {
						perFrame[i][j] = i;
					}
					totalEntries += entries;
				}

				frameMap = new int[totalEntries];
				int index = 0;
				for (int i = 0; i < frameCount; i++) {
					int len = perFrame[i].length;
					for (int j = 0; j < len; j++) {
						frameMap[index + j] = perFrame[i][j];
					}
					index += len;
				}
			}
			break;
		case 1:
			if (altFrameMap == null) {
				final int frameCount = sprite.frames.length;
				final int[][] perFrame = new int[frameCount][];
				int totalEntries = 0;

				for (int i = 0; i < frameCount; i++) {
					sprite.frameIndex = i;
					short w = sprite.getCurrentFrame().duration;
					int entries = w / 33;
					if (w % 33 >= 5)
						entries++;
					perFrame[i] = new int[entries];
					for (int j = 0; j < entries; j++) {
						perFrame[i][j] = i;
					}
					totalEntries += entries;
				}

				altFrameMap = new int[totalEntries];
				int index = 0;
				for (int i = 0; i < frameCount; i++) {
					int len = perFrame[i].length;
					for (int j = 0; j < len; j++) {
						altFrameMap[index + j] = perFrame[i][j];
					}
					index += len;
				}
			}
			break;
		}
	}

	public final int getMaxHp() {
		// The multiplier is a percentage, so 100 returns getMaxHp(slot) unchanged.
		return this.stats.getMaxHp(this.slot) * StatusEffect.getMultiplier(this.effects, 0) / 100;
	}

	public final void clampStats() {
		// Keeps both values between 0 and their effect-adjusted maximums.
		this.stats.setHp(Math.max(Math.min(this.stats.getHp(), this.getMaxHp()), 0));
		this.stats.setMp(Math.max(Math.min(this.stats.getMp(), this.getMaxMp()), 0));
	}

	public final void setState(byte s) {
		state = s;
	}

	public final void setLevel(int lv) {
		level = lv;
	}

	public final void setReady(boolean flag) {
		ready = flag;
	}

	public final boolean isReady() {
		return ready;
	}

	public final int getMaxMp() {
		return stats.getMaxMp() * StatusEffect.getMultiplier(effects, 1) / 100;
	}

	public final void setSlot(int slot) {
		this.slot = slot;
	}

	public final void update() {
		clampStats();

		byte prevState = state;
		Vector effs = effects;
		boolean hasReversibleEffect = false;

		if (effs != null && effs.size() > 0) {
			for (int i = 0; i < effs.size(); i++) {
				StatusEffect eff = (StatusEffect) effs.elementAt(i);
				if (eff.reversible) {
					hasReversibleEffect = true;
					break;
				}
			}
		}

		// Must run before the immortal check, so an immortal combatant is raised back to 1 after
		// being zeroed.
		if (hasReversibleEffect) {
			stats.setHp(0);
		}
		if (immortal && stats.getHp() <= 0) {
			stats.setHp(1);
		}

		// Example with a max of 90: 31 gives state 0, 1 to 30 gives state 1, and 0 or less gives
		// state 2 and clears all effects.
		if (stats.getHp() > getMaxHp() / 3) {
			state = 0;
		} else if (stats.getHp() <= 0) {
			if (slot == 1 && animation != null) {
				animation.visible = false;
			}
			state = 2;
			effects.removeAllElements();
		} else {
			state = 1;
		}

		Vector effs2 = effects;
		boolean hasVisibleEffect = false;
		if (effs2 != null && effs2.size() > 0) {
			for (int i = 0; i < effs2.size(); i++) {
				StatusEffect eff = (StatusEffect) effs2.elementAt(i);
				if (eff.hidden) {
					hasVisibleEffect = true;
					break;
				}
			}
		}
		// Effects were cleared in state 2, so this can only move state 0 to 1.
		if (hasVisibleEffect) {
			state = 1;
		}

		// Slot 0 reloads its sprite whenever the state changes, and the sprite depends on the
		// state. Other slots load once.
		if (slot == 0 && prevState != state) {
			animation = null;
		}

		if (animation == null) {
			if (slot == 0) {
				switch (state) {
				case 0:
					animation = AnimSprite.loadSprite(stats.normalAnimation);
					if (GameData.debugMode) {
						animation.useBuffer = false;
					}
					buildFrameMap(animation, (byte) 0);
					break;
				case 1:
					animation = AnimSprite.loadSprite(stats.weakAnimation);
					if (GameData.debugMode) {
						animation.useBuffer = false;
					}
					buildFrameMap(animation, (byte) 1);
					break;
				case 2:
					animation = AnimSprite.loadSprite(stats.deadAnimation);
					if (GameData.debugMode) {
						animation.useBuffer = false;
					}
					break;
				}
			} else {
				animation = AnimSprite.loadSprite(stats.normalAnimation);
				if (GameData.debugMode) {
					animation.useBuffer = false;
				}
				buildFrameMap(animation, (byte) 0);
				// A monster already down when its sprite first loads stays hidden.
				if (slot == 1 && state == 2) {
					animation.visible = false;
				}
			}
		}

		animation.setPosition(posX, posY);
	}

	public final void setPosX(int x) {
		posX = x;
	}

	public final int getAttack() {
		return stats.getVitality() * StatusEffect.getMultiplier(effects, 4) / 100;
	}

	public final int getLevel() {
		return level;
	}

	public final void setPosY(int y) {
		posY = y;
	}

	public final int getSlot() {
		return slot;
	}

	public final int getState() {
		return state;
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}
}
