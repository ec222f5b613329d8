/*
 * Carries out one scripted battle effect on the BattleScreen instance: HP or MP changes, a monster
 * transform or reveal, a music or backdrop change, paged text, a sprite animation, a screen shake,
 * or a forced combatant action. The caller fills the fields, then calls one effect method. Most
 * effect methods run their own paint, flush and sleep loop, so they block the calling thread until
 * the effect ends. All of them draw through the screen captured at construction and its shared
 * graphics and canvas.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

import current.Skill;
import org.pelbelix.MIDletBridge;

/**
 * Holds the parameters of one scripted battle action; the public fields are set before one of the
 * change or play methods is called.
 */
public final class StageController
{
	/**
	 * Read from BattleScreen.instance in the constructor, so that instance must exist before any
	 * StageController is built.
	 */
	BattleScreen screen;
	/**
	 * Number of steps playSpriteAnimation runs. holdLastFrame adds one more.
	 */
	public int frameCount;
	String text;
	public int spriteX;
	public int targetIndex;
	public int actionSkillId;
	public int spriteY;
	public byte actionType;
	int heroId;
	String soundName;
	public int[] frameSequence;
	public int actorSide;
	int monsterIndex;
	String skillId;
	int stateId;
	public int posX;
	public int posY;
	/**
	 * Starts true. Only deactivate clears it.
	 */
	private boolean active;
	/**
	 * Kept across applyAction calls and starts at 0, so a side-0 call that finds no hero reuses
	 * the index from an earlier call.
	 */
	private int foundIndex;
	int amount;
	boolean applyToAll;
	boolean add;
	boolean canKill;
	byte statIndex;
	int newMonsterId;
	public long frameDelay;
	boolean musicMuted;
	boolean fadeOut;
	boolean fadeIn;
	String backgroundName;
	public int shakeStep;
	public int shakeCount;
	public long shakeDelay;
	int newHeroId;
	public boolean holdLastFrame;
	public String spriteName;
	public boolean directRun;
	/**
	 * Sets the defaults: 33 ms frame and shake delays, a 5-pixel shake over 5 steps, and an HP or
	 * MP change of 0 applied to everyone and allowed to kill no one.
	 */
	public StageController(int type)
	{
		amount = 0;
		applyToAll = true;
		add = true;
		canKill = false;
		statIndex = 0;
		posX = 0;
		posY = GameConstants.baseOffset;
		frameDelay = 33L;
		holdLastFrame = false;
		active = true;
		shakeStep = 5;
		shakeDelay = 33L;
		shakeCount = 5;
		this.type = type;
		screen = BattleScreen.instance;
	}

	/**
	 * Combatants at 0 are skipped, so downed ones stay down. Unless canKill is set, the
	 * result never drops below 1: current 5 with delta -8 gives 1.
	 */
	private void changeHp(Combatant combatant, int delta)
	{
		// The sum is taken before the zero check, but it is stored only for a combatant that is
		// still up.
		int hp = combatant.stats.getHp() + delta;
		if (combatant.stats.getHp() != 0)
		{
			combatant.stats.setHp(hp <= 0 && !canKill ? 1 : hp);
			combatant.update();
		}
	}

	/**
	 * Shows one line per screen over the redrawn battle scene and returns only after the last line
	 * is dismissed. lineList must hold at least one line, because element 0 is read before any
	 * check.
	 */
	private void showMessage(Vector lineList)
	{
		int textX = GameConstants.messagePositions[4];
		int textY = GameConstants.messagePositions[5];
		int iconX = GameConstants.messagePositions[6];
		int iconY = GameConstants.messagePositions[7];
		Image image = null;
		try
		{
			image = Image.createImage("/images/system/speak_wait.png");
		} catch (Exception exception)
		{
			System.err.println("err!!");
			exception.printStackTrace();
		}
		// Starting the timer now means a key already held when the message opens cannot skip a
		// line for the first 500 ms.
		long lastAdvance = System.currentTimeMillis();
		int bobFrame = 0;
		int lineIndex = 0;
		boolean done = false;
		do
		{
			screen.paintBackdrop(screen.graphics);
			screen.paintActors();
			screen.paintMonsters();
			screen.drawPlayerHud(screen.graphics, screen.selectedPlayer);
			screen.graphics.setColor(0xffffff);
			screen.message = (String) lineList.elementAt(lineIndex);
			screen.graphics.drawString(screen.message, textX, textY, 20);
			screen.graphics.drawImage(image, iconX, iconY, 17);
			screen.canvas.flushGraphics();
			int keyStates = screen.canvas.getKeyStates();
			// The key state must equal one of these two values exactly, so a second key held at
			// the same time blocks advancing.
			if (keyStates == 256 || keyStates == -6)
			{
				long now = System.currentTimeMillis();
				if (now - lastAdvance > 500L)
				{
					lineIndex++;
					// The loop stops as soon as the index reaches the size, so the elementAt call
					// never reads past the end.
					if (lineIndex == lineList.size())
						done = true;
					lastAdvance = now;
				}
			}
			// bob the wait icon up and down
			bobFrame++;
			// For ticks 11 to 20 the icon sits 2 pixels lower. At tick 21 it resets, giving a
			// cycle of about 21 ticks of at least 33 ms each.
			if (bobFrame > 10)
				iconY = GameConstants.messagePositions[7] + 2;
			if (bobFrame > 20)
			{
				bobFrame = 0;
				iconY = GameConstants.messagePositions[7];
			}
			try
			{
				Thread.sleep(33L);
			} catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		} while (!done);
	}

	/**
	 * Changes the current MP, then lets clampStats bring it back in range.
	 */
	private static void changeMp(Combatant combatant, int delta)
	{
		// Unlike changeHp, this has no zero-HP check, so a downed combatant's MP still changes.
		int mp = combatant.stats.getMp() + delta;
		combatant.stats.setMp(mp);
		combatant.clampStats();
	}

	/**
	 * Paints into the back buffer only. Each caller flushes when it is ready.
	 */
	private void redrawScene()
	{
		screen.paintBackdrop(screen.graphics);
		screen.paintActors();
		screen.paintMonsters();
	}

	/**
	 * Every player whose id equals heroId is changed, so duplicate ids are all hit. For example,
	 * amount 30 with add false applies -30.
	 */
	public final void changePlayersHp()
	{
		int delta;
		if (add)
			delta = amount;
		else
			delta = amount*-1;
		Combatant players[] = screen.players;
		if (applyToAll)
		{
			for (int j = 0; j < players.length; j++)
			{
				changeHp(players[j], delta);
				// update runs again here, including for players at 0 HP whom changeHp skipped.
				players[j].update();
			}
		}else
		{
			for (int k = 0; k < players.length; k++)
			{
				if (players[k].stats.id == heroId)
				{
					changeHp(players[k], delta);
					players[k].update();
				}
			}
		}
		screen.paintFrame();
		screen.canvas.flushGraphics();
	}

	/**
	 * Clears active whatever the argument is.
	 */
	public final void deactivate(boolean flag)
	{
		active = false;
	}

	public final boolean isActive()
	{
		return active;
	}

	/**
	 * Monsters are picked by array position through monsterIndex, not by id. Unlike the player
	 * version, this neither repaints nor flushes.
	 */
	public final void changeMonstersHp()
	{

		int delta;
		if (add)
			delta = amount;
		else
			delta = amount*-1;
		Combatant monsters[] = screen.monsters;
		if (applyToAll)
		{
			for (int j = 0; j < monsters.length; j++)
				changeHp(monsters[j], delta);
		} else
		{
			// Only k == monsterIndex matches, so an out-of-range index changes nothing instead of
			// throwing.
			for (int k = 0; k < monsters.length; k++)
				if (k == monsterIndex)
					changeHp(monsters[k], delta);
		}
	}

	/**
	 * Same selection as changePlayersHp, but through changeMp, then a repaint and flush.
	 */
	public final void changePlayersMp()
	{
		int delta;
		if (add)
			delta = amount;
		else
			delta = amount*-1;
		Combatant players[] = screen.players;
		if (applyToAll)
		{
			for (int j = 0; j < players.length; j++)
				changeMp(players[j], delta);
		} else
		{
			for (int k = 0; k < players.length; k++)
				if (players[k].stats.id == heroId)
					changeMp(players[k], delta);
		}
		screen.paintFrame();
		screen.canvas.flushGraphics();
	}

	/**
	 * Same selection as changeMonstersHp, with no repaint or flush.
	 */
	public final void changeMonstersMp()
	{
		int delta;
		if (add)
			delta = amount;
		else
			delta = amount*-1;
		Combatant monsters[] = screen.monsters;
		if (applyToAll)
		{
			for (int j = 0; j < monsters.length; j++)
				changeMp(monsters[j], delta);
		} else
		{
			for (int k = 0; k < monsters.length; k++)
				if (k == monsterIndex)
					changeMp(monsters[k], delta);
		}
	}

	/**
	 * Runs 10 steps 100 ms apart and swaps in newMonsterId at step 5. Starting from alpha 255,
	 * steps 1 to 5 give 205, 155, 105, 55 and 5, and steps 6 to 10 climb back to 255.
	 */
	public final void transformMonster()
	{
		int step = 0;
		screen.monsters[monsterIndex].animation.visible = true;
		int done = 0;
		do
		{
			redrawScene();
			screen.canvas.flushGraphics();
			step = step + 1;
			int tint = 0;
			// fade the alpha channel out for five steps, then back in
			if(step<=5)
			{
				tint=(screen.monsters[monsterIndex].animation.tint >>>24) - 50;
				tint<<=24;
				tint|=0xffffff;
				screen.monsters[monsterIndex].animation.setTint(tint);
			}else
			{
				tint=(screen.monsters[monsterIndex].animation.tint >>>24) + 50;
				tint<<=24;
				tint|=0xffffff;
				screen.monsters[monsterIndex].animation.setTint(tint);
			}
			if (step == 5)
			{
				// Keeps the bottom edge fixed. For example, y 40 and height 60 give bottom 100, so
				// a new monster 80 tall is placed at y 20.
				int bottom = screen.monsters[monsterIndex].getPosY() + screen.monsters[monsterIndex].animation.getHeight();
				screen.monsters[monsterIndex].stats = BattleScreen.loadMonsterData(newMonsterId);
				// The next lines read animation again, so update has to rebuild it from the new
				// stats.
				screen.monsters[monsterIndex].animation = null;
				screen.monsters[monsterIndex].frameMap = null;
				screen.monsters[monsterIndex].update();
				int x = screen.monsters[monsterIndex].getPosX();
				int y = bottom - screen.monsters[monsterIndex].animation.getHeight();
				screen.monsters[monsterIndex].setPosY(y);
				screen.monsters[monsterIndex].animation.setPosition(x, y);
				screen.monsters[monsterIndex].animation.visible = true;
				// The faded alpha carries over to the new animation, so the fade back in continues
				// from the same level.
				screen.monsters[monsterIndex].animation.setTint(tint);
			} else
			if (step == 10)
			{
				// At the end the monster is hidden and its tint is set back to 0xffffff.
				screen.monsters[monsterIndex].animation.visible = false;
				screen.monsters[monsterIndex].animation.setTint(0xffffff);
				redrawScene();
				done = 1;
			}
			try
			{
				Thread.sleep(100L);
			} catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		} while (done == 0);
	}

	/**
	 * Runs only for an in-range monster that is hidden. It refills HP to the base maximum and then
	 * uncovers the monster top-down. Step r flushes the top 2r rows of its box, so a monster 60
	 * pixels tall takes 30 steps.
	 */
	public final void animateReveal()
	{
		Graphics g = screen.graphics;
		// Only a hidden monster is revealed, so the reveal runs once per monster.
		if (monsterIndex < screen.monsterCount && !screen.monsters[monsterIndex].animation.visible)
		{
			screen.monsters[monsterIndex].stats.setHp(screen.monsters[monsterIndex].stats.getBaseMaxHp());
			screen.monsters[monsterIndex].update();
			screen.monsters[monsterIndex].animation.visible = true;
			int width = screen.monsters[monsterIndex].animation.getWidth();
			int height = screen.monsters[monsterIndex].animation.getHeight();
			int x = screen.monsters[monsterIndex].animation.posX;
			int y = screen.monsters[monsterIndex].animation.posY;
			int halfHeight = height / 2;
			screen.canvas.flushGraphics();
			int row;
			long currentTimePerFrame;
			for (row = 0; row < halfHeight; row++)
			{
				long first = System.currentTimeMillis();
				screen.monsters[monsterIndex].animation.paint(g);
				screen.canvas.flushGraphics(x, y, width, row << 1);
				long second = System.currentTimeMillis();
				// Sleeps for the paint time if that exceeds 33 ms, and for 33 ms otherwise.
				currentTimePerFrame = (second - first > 33L ? second - first : 33L);
				try
				{
					Thread.sleep(currentTimePerFrame);
				}catch (InterruptedException interruptedexception)
				{
					System.err.println("anime sperit err!!");
					interruptedexception.printStackTrace();
				}
			}

		}
	}

	/**
	 * Does nothing when sound is off. Otherwise it stops the current track, with an optional fade
	 * out, and then, unless musicMuted is set, loops /sound/soundName as MIDI with an optional
	 * fade in.
	 */
	public final void playMusic()
	{
		int fadeInVolume = 0;
		if (OptionsScreen.soundOn)
		{
			int volume = OptionsScreen.getVolume();
			VolumeControl volumecontrol = null;
			// 400 is the MMAPI STARTED state, so only a playing track is faded, stopped and closed
			// here.
			if (screen.bgmPlayer.getState() == 400)
			{
				if (fadeOut)
				{
					volumecontrol = (VolumeControl)screen.bgmPlayer.getControl("VolumeControl");
					int fadeOutVolume = OptionsScreen.getVolume();
					// At most 10 steps of -10, each 300 ms apart and re-read from the control. A
					// volume of 60 reaches 0 after 6 steps.
					for (int l1 = 0; l1 < 10; l1++)
					{
						if (fadeOutVolume <= 0)
							break;
						fadeOutVolume -= 10;
						volumecontrol.setLevel(fadeOutVolume);
						fadeOutVolume = volumecontrol.getLevel();
						try
						{
							Thread.sleep(300L);
						} catch (InterruptedException interruptedexception1)
						{
							interruptedexception1.printStackTrace();
						}
					}
				}
				try
				{
					screen.bgmPlayer.stop();
					screen.bgmPlayer.close();
				} catch (MediaException mediaexception1)
				{
					mediaexception1.printStackTrace();
				}
			}
			if (!musicMuted)
			{
				try
				{
					InputStream inputstream = MIDletBridge.getResourceAsStream(getClass(), (new StringBuffer()).append("/sound/").append(soundName).toString());
					screen.bgmPlayer = Manager.createPlayer(inputstream,"audio/midi");
					screen.bgmPlayer.prefetch();
					// A loop count of -1 repeats the track indefinitely.
					screen.bgmPlayer.setLoopCount(-1);
					volumecontrol = (VolumeControl)screen.bgmPlayer.getControl("VolumeControl");
					// Starting at level 0 lets the fade begin silent. Without a fade, the real
					// volume is set right after the start.
					volumecontrol.setLevel(0);
					screen.bgmPlayer.start();
				}catch (Exception exception)
				{
					System.err.println((new StringBuffer()).append("load music No.").append(soundName).append("fail").toString());
					exception.printStackTrace();
					// If loading fails, the old player is already closed and no new track plays.
					return;
				}
				if (fadeIn)
				{
					// Rises in steps of 10 and can end above volume: for 35 it sets 10, 20, 30,
					// then 40.
					for (int i1 = 0; i1 < 10; i1++)
					{
						if (fadeInVolume >= volume)
							break;
						fadeInVolume += 10;
						volumecontrol.setLevel(fadeInVolume);
						fadeInVolume = volumecontrol.getLevel();
						try
						{
							Thread.sleep(300L);
						} catch (InterruptedException interruptedexception)
						{
							interruptedexception.printStackTrace();
						}
					}
				} else
				{
					volumecontrol.setLevel(volume);
				}
			}
		}
	}

	/**
	 * The sprite is reloaded with backgroundName, keeping its old position.
	 */
	public final void changeBackground()
	{
		int x = screen.backdropSprite.getX();
		int y = screen.backdropSprite.getY();
		screen.backdropSprite = null;
		// The first argument is already null from the previous line.
		screen.backdropSprite = BattleScreen.loadSprite(screen.backdropSprite, "", backgroundName, 0, 0);
		screen.backdropSprite.setPosition(x, y);
		redrawScene();
		screen.canvas.flushGraphics();
	}

	/**
	 * Splits the text into chunks of maxCharsPerLine - 2 characters, so that must exceed 2.
	 * For 25 characters and width 12 that gives chunks of 10, 10 and 5.
	 */
	public final void showText()
	{
		int gapPerLine = 0;
		gapPerLine = screen.maxCharsPerLine - 2;
		int lineCount = text.length() / gapPerLine;
		// A remainder adds one shorter final line. An exact multiple adds no empty line.
		if ( text.length() % gapPerLine != 0)
			lineCount++;

		Vector lines = new Vector();
		for (int i = 0; i < lineCount; i++)
		{
			int posSum = i * gapPerLine;
			if (i == lineCount - 1)
				lines.addElement(text.substring(posSum, text.length()));
			else
				lines.addElement(text.substring(posSum, posSum + gapPerLine));
		}
		showMessage(lines);
	}

	/**
	 * Loads the sprite anew on each call, places it at posX and posY, and plays frameCount steps
	 * frameDelay ms apart. frameCount must be positive, because the loop ends only when frame
	 * equals it.
	 */
	public final void playSpriteAnimation()
	{

		boolean done = false;
		Sprite sprite = BattleScreen.loadSprite(null, "", spriteName , spriteX, spriteY);
		if (frameSequence != null)
			sprite.setFrameSequence(frameSequence);
		sprite.setPosition(posX, posY);
		Graphics g = screen.graphics;
		if (holdLastFrame)
			frameCount++;
		redrawScene();
		int frame = 0;
		while (!done) {
			redrawScene();
			sprite.paint(g);
			frame++;
			sprite.nextFrame();
			if (frame == frameCount) {
				// With holdLastFrame, the extra final step repaints the scene over the sprite
				// before the flush, so the sprite is gone at the end. Otherwise the last flush
				// leaves its final frame showing.
				if(holdLastFrame) {
					redrawScene();
				}
				done = true;
			}
			screen.canvas.flushGraphics();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
		}
	}

	/**
	 * Jerks the backdrop right by shakeStep on even steps and back on odd ones. With the defaults,
	 * step 5 lands on the original position, so the backdrop ends where it began.
	 */
	public final void shakeScreen()
	{
		int x = screen.backdropSprite.getX();
		int y = screen.backdropSprite.getY();
		int width = screen.backdropSprite.getWidth();
		int height = screen.backdropSprite.getHeight();
		boolean done = false;
		int step = 0;
		do
		{
			screen.graphics.setColor(0x000000);
			// Blacks out the backdrop's original area so that the strip the offset backdrop leaves
			// uncovered shows black.
			screen.graphics.fillRect(x, y, width, height);
			if (step % 2 == 0)
				screen.backdropSprite.move(shakeStep, 0);
			else
				screen.backdropSprite.move(-shakeStep, 0);
			step++;
			if (step == shakeCount)
			{
				screen.backdropSprite.setPosition(x, y);
				done = true;
			}
			redrawScene();
			// Of the effects here, only the shake also repaints the menu icons.
			screen.paintMenuIcons();
			screen.canvas.flushGraphics();
			try
			{
				Thread.sleep(shakeDelay);
			} catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		} while (!done);
	}

	/**
	 * Chooses the acting hero or monster and overwrites its pending action. With directRun, it
	 * also runs the battle until that action completes.
	 */
	public final void applyAction()
	{
		Combatant combatant = null;
		int k = 0;
		// Side 0 acts with the last player whose id matches heroId. If none matches,
		// foundIndex keeps its earlier value.
		if(actorSide==0)
		{
			for (k = 0; k < screen.playerCount; k++)
			{
				if (screen.players[k].stats.id == heroId)
					foundIndex = k;
			}
			// Side 0 has no combatant until foundIndex is under playerCount.
			if(foundIndex<screen.playerCount)
				combatant = screen.players[foundIndex];
		}
		else
		 if(actorSide==1)
		{
			foundIndex = monsterIndex;
			if(foundIndex<screen.monsterCount)
				combatant = screen.monsters[foundIndex];
		}
		if(combatant!=null)
		{
			byte savedType = combatant.actionType;
			int savedActionId = combatant.actionId;
			int savedTarget = combatant.targetIndex;
			combatant.actionType = actionType;
			// Type 0 uses the combatant's own attack skill. Type 1 uses actionSkillId. Any other
			// type changes only actionType.
			switch (actionType)
			{
				case 0: // '\0'
					combatant.actionId = combatant.stats.getAttackSkillId();
					if(actorSide==0)
					{
						// (nextInt() >>> 16) lies in 0 to 65535, so the modulo gives a valid
						// index, but monsterCount must be non-zero.
						if (targetIndex == -1)
							combatant.targetIndex = (GameConstants.random.nextInt() >>> 16) % screen.monsterCount;
						else
							combatant.targetIndex = targetIndex;
					} else
					if(actorSide==1)
					{
						if (targetIndex == -1)
							combatant.targetIndex = (GameConstants.random.nextInt() >>> 16) % screen.playerCount;
						else
							combatant.targetIndex = targetIndex;
					}
					break;

				case 1: // '\001'
					combatant.actionId = actionSkillId;
					Skill skill = new Skill(actionSkillId);
					// Target types 1 and 3 draw a random player and 5 a random monster, whatever
					// the actor's side. Type 7 passes targetIndex through, even -1. Type 8 targets
					// the actor's own index.
					if (skill.targetType == 1 || skill.targetType == 3)
					{
						if (targetIndex == -1)
							combatant.targetIndex = (GameConstants.random.nextInt() >>> 16) % screen.playerCount;
						else
							combatant.targetIndex = targetIndex;
					} else
					if (skill.targetType == 7)
					{
						combatant.targetIndex = targetIndex;
					} else
					if (skill.targetType == 5)
					{
						if (targetIndex == -1)
							combatant.targetIndex = (GameConstants.random.nextInt() >>> 16) % screen.monsterCount;
						else
							combatant.targetIndex = targetIndex;
					} else
					if (skill.targetType == 8)
						combatant.targetIndex = foundIndex;
					else
						combatant.targetIndex = targetIndex;
					break;
			}
			// The actionType, actionId and targetIndex overwritten above are restored only when a
			// matching queue entry is found and run. Otherwise the combatant keeps the new values.
			if (directRun)
			{
				// move this combatant's entry into the current action slot,
				// run the battle until that action finishes, then restore it
				boolean running = true;
				boolean found = false;
				int order[][] = BattleScreen.instance.actionOrder;
				int current = BattleScreen.instance.actionIndex;
				for (k = 0; k < order.length; k++)
				{
					// An order entry matches on side in slot 0 and combatant index in slot 1. Only
					// the first match is used.
					if (order[k][0] != combatant.getSide() || order[k][1] != foundIndex)
						continue;
					int entry[] = order[k];
					// Swapping the entry into the current slot makes updateBattle run this
					// combatant next.
					order[k] = order[current];
					order[current] = entry;
					found = true;
					break;
				}

				if (found)
				{
					screen.battleStep = 0;
					running = true;
					while (running)
					{
						screen.updateBattle();
						screen.paintFrame();
						screen.canvas.flushGraphics();
						// Reaching step 3 ends the run. State 3 or 4 ends it too.
						if (screen.battleStep == 3)
						{
							screen.battleStep = 4;
							running = false;
						}
						if (screen.state == 3 || screen.state == 4)
							running = false;
						try
						{
							Thread.sleep(33L);
						} catch (InterruptedException interruptedexception)
						{
							System.err.println("direct run err!");
							interruptedexception.printStackTrace();
						}
					}
					// Step 4 is forced even when the loop stopped on the state check.
					screen.battleStep = 4;
					// k still holds the matched position because the search broke out there, so
					// this swap undoes the earlier one.
					int swapped[] = order[current];
					order[current] = order[k];
					order[k] = swapped;
					combatant.actionType = savedType;
					combatant.actionId = savedActionId;
					combatant.targetIndex = savedTarget;
				}
			}
		}
	}

	/**
	 * Set by the constructor.
	 */
	int type;
}
