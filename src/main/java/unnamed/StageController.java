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
 * step or play methods is called.
 */
public final class StageController
{
	BattleScreen screen;
	public int frameCount;
	String text;
	public int spriteX;
	public int targetIndex;
	public int actionCode;
	public int spriteY;
	public byte actionType;
	int targetType;
	String soundName;
	public int[] frameSequence;
	public int targetMode;
	int selectedIndex;
	String caption;
	int spacing;
	public int posX;
	public int posY;
	private boolean active;
	private int foundIndex;
	int stepSize;
	boolean applyToAll;
	boolean forward;
	boolean allowNegative;
	byte status;
	int nextState;
	public long frameDelay;
	boolean musicMuted;
	boolean fadeOut;
	boolean fadeIn;
	String label;
	public int shakeStep;
	public int shakeCount;
	public long shakeDelay;
	int counter;
	public boolean holdLastFrame;
	public String spriteName;
	public boolean directRun;
	/**
	 * Frame and shake delays default to 33 ms, roughly 30 frames a second.
	 */
	public StageController(int type)
	{
		stepSize = 0;
		applyToAll = true;
		forward = true;
		allowNegative = false;
		status = 0;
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
	 * Combatants at 0 are skipped, so downed ones stay down. Unless allowNegative is set, the
	 * result never drops below 1: current 5 with delta -8 gives 1.
	 */
	private void nudgeValue(Combatant combatant, int delta)
	{
		int i = combatant.stats.getHp() + delta;
		if (combatant.stats.getHp() != 0)
		{
			combatant.stats.setHp(i <= 0 && !allowNegative ? 1 : i);
			combatant.update();
		}
	}

	/**
	 * Blocks until the key has advanced past every line. The list must hold at least one line.
	 */
	private void showMessage(Vector lineList)
	{
		int i = GameConstants.messagePositions[4];
		int j = GameConstants.messagePositions[5];
		int k = GameConstants.messagePositions[6];
		int l = GameConstants.messagePositions[7];
		Image image = null;
		try
		{
			image = Image.createImage("/images/system/speak_wait.png");
		} catch (Exception exception)
		{
			System.err.println("err!!");
			exception.printStackTrace();
		}
		long l2 = System.currentTimeMillis();
		int j1 = 0;
		int k1 = 0;
		boolean flag1 = false;
		do
		{
			screen.paintBackdrop(screen.graphics);
			screen.paintActors();
			screen.paintMonsters();
			screen.drawPlayerHud(screen.graphics, screen.selectedPlayer);
			screen.graphics.setColor(0xffffff);
			screen.message = (String) lineList.elementAt(k1);
			screen.graphics.drawString(screen.message, i, j, 20);
			screen.graphics.drawImage(image, k, l, 17);
			screen.canvas.flushGraphics();
			// Presses within 500 ms of the last advance are ignored, so one held key does not skip
			// several lines.
			int keyStates = screen.canvas.getKeyStates();
			if (keyStates == 256 || keyStates == -6)
			{
				long l3 = System.currentTimeMillis();
				if (l3 - l2 > 500L)
				{
					k1++;
					if (k1 == lineList.size())
						flag1 = true;
					l2 = l3;
				}
			}
			// bob the wait icon up and down
			j1++;
			// The icon sits at its base row for 10 frames and 2 pixels lower for the next 10.
			if (j1 > 10)
				l = GameConstants.messagePositions[7] + 2;
			if (j1 > 20)
			{
				j1 = 0;
				l = GameConstants.messagePositions[7];
			}
			try
			{
				Thread.sleep(33L);
			} catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		} while (!flag1);
	}

	/**
	 * Changes the current MP, then lets clampStats bring it back in range.
	 */
	private static void nudgePosition(Combatant combatant, int delta)
	{
		int i = combatant.stats.getMp() + delta;
		combatant.stats.setMp(i);
		combatant.clampStats();
	}

	private void redrawScene()
	{
		screen.paintBackdrop(screen.graphics);
		screen.paintActors();
		screen.paintMonsters();
	}

	public final void stepSprites()
	{
		int i;
		if (forward)
			i = stepSize;
		else
			i = stepSize*-1;
		Combatant combatant0s[] = screen.players;
		if (applyToAll)
		{
			for (int j = 0; j < combatant0s.length; j++)
			{
				nudgeValue(combatant0s[j], i);
				combatant0s[j].update();
			}
		}else
		{
			for (int k = 0; k < combatant0s.length; k++)
			{
				if (combatant0s[k].stats.id == targetType)
				{
					nudgeValue(combatant0s[k], i);
					combatant0s[k].update();
				}
			}
		}
		screen.paintFrame();
		screen.canvas.flushGraphics();
	}

	/**
	 * The argument is ignored.
	 */
	public final void deactivate(boolean flag)
	{
		active = false;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final void stepObjects()
	{

		int i;
		if (forward)
			i = stepSize;
		else
			i = stepSize*-1;
		Combatant combatant1s[] = screen.monsters;
		if (applyToAll)
		{
			for (int j = 0; j < combatant1s.length; j++)
				nudgeValue(combatant1s[j], i);
		} else
		{
			for (int k = 0; k < combatant1s.length; k++)
				if (k == selectedIndex)
					nudgeValue(combatant1s[k], i);
		}
	}

	public final void shiftSprites()
	{
		int i;
		if (forward)
			i = stepSize;
		else
			i = stepSize*-1;
		Combatant combatant0s[] = screen.players;
		if (applyToAll)
		{
			for (int j = 0; j < combatant0s.length; j++)
				nudgePosition(combatant0s[j], i);
		} else
		{
			for (int k = 0; k < combatant0s.length; k++)
				if (combatant0s[k].stats.id == targetType)
					nudgePosition(combatant0s[k], i);
		}
		screen.paintFrame();
		screen.canvas.flushGraphics();
	}

	public final void shiftObjects()
	{
		int i;
		if (forward)
			i = stepSize;
		else
			i = stepSize*-1;
		Combatant combatant1s[] = screen.monsters;
		if (applyToAll)
		{
			for (int j = 0; j < combatant1s.length; j++)
				nudgePosition(combatant1s[j], i);
		} else
		{
			for (int k = 0; k < combatant1s.length; k++)
				if (k == selectedIndex)
					nudgePosition(combatant1s[k], i);
		}
	}

	/**
	 * Runs exactly ten 100 ms steps. The alpha falls by 50 for five steps, the monster is swapped
	 * at step 5, and the alpha rises again before it is hidden at step 10.
	 */
	public final void flashSelected()
	{
		int tmp = 0;
		screen.monsters[selectedIndex].animation.visible = true;
		int i = 0;
		do
		{
			redrawScene();
			screen.canvas.flushGraphics();
			tmp = tmp + 1;
			int ll = 0;
			// fade the alpha channel out for five steps, then back in
			if(tmp<=5)
			{
				ll=(screen.monsters[selectedIndex].animation.tint >>>24) - 50;
				// This rebuilds an ARGB tint with white RGB: alpha 255 becomes 205, giving
				// 0xCDFFFFFF.
				ll<<=24;
				ll|=0xffffff;
				screen.monsters[selectedIndex].animation.setTint(ll);
			}else
			{
				ll=(screen.monsters[selectedIndex].animation.tint >>>24) + 50;
				ll<<=24;
				ll|=0xffffff;
				screen.monsters[selectedIndex].animation.setTint(ll);
			}
			if (tmp == 5)
			{
				// The old bottom edge is kept so the new sprite stands on the same ground. With
				// posY 40 and height 60 the bottom is 100, so a new height of 80 gives posY 20.
				int ii = screen.monsters[selectedIndex].getPosY() + screen.monsters[selectedIndex].animation.getHeight();
				screen.monsters[selectedIndex].stats = BattleScreen.loadMonsterData(nextState);
				// These are cleared so update() rebuilds them from the new stats; the lines below
				// read the rebuilt animation.
				screen.monsters[selectedIndex].animation = null;
				screen.monsters[selectedIndex].frameMap = null;
				screen.monsters[selectedIndex].update();
				int jj = screen.monsters[selectedIndex].getPosX();
				int kk = ii - screen.monsters[selectedIndex].animation.getHeight();
				screen.monsters[selectedIndex].setPosY(kk);
				screen.monsters[selectedIndex].animation.setPosition(jj, kk);
				screen.monsters[selectedIndex].animation.visible = true;
				screen.monsters[selectedIndex].animation.setTint(ll);
			} else
			if (tmp == 10)
			{
				screen.monsters[selectedIndex].animation.visible = false;
				screen.monsters[selectedIndex].animation.setTint(0xffffff);
				redrawScene();
				i = 1;
			}
			try
			{
				Thread.sleep(100L);
			} catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		} while (i == 0);
	}

	public final void animateReveal()
	{
		Graphics g = screen.graphics;
		// Only a hidden monster is revealed, so the reveal runs once per monster.
		if (selectedIndex < screen.monsterCount && !screen.monsters[selectedIndex].animation.visible)
		{
			screen.monsters[selectedIndex].stats.setHp(screen.monsters[selectedIndex].stats.getBaseMaxHp());
			screen.monsters[selectedIndex].update();
			screen.monsters[selectedIndex].animation.visible = true;
			int i = screen.monsters[selectedIndex].animation.getWidth();
			int j = screen.monsters[selectedIndex].animation.getHeight();
			int k = screen.monsters[selectedIndex].animation.posX;
			int l = screen.monsters[selectedIndex].animation.posY;
			int flip = j / 2;
			screen.canvas.flushGraphics();
			int flag;
			long currentTimePerFrame;
			// Each step flushes 2 more rows from the top, so a height of 60 takes 30 steps.
			for (flag = 0; flag < flip; flag++)
			{
				long first = System.currentTimeMillis();
				screen.monsters[selectedIndex].animation.paint(g);
				screen.canvas.flushGraphics(k, l, i, flag << 1);
				long second = System.currentTimeMillis();
				// The sleep is the time the frame took, or at least 33 ms.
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
	 * Fades are 10-unit volume steps 300 ms apart, at most 10 steps (3 s). The level is read back
	 * after each set because VolumeControl clamps to 0..100.
	 */
	public final void playMusic()
	{
		int i = 0;
		if (OptionsScreen.soundOn)
		{
			int j = OptionsScreen.getVolume();
			VolumeControl volumecontrol = null;
			// 400 is Player.STARTED, so only a playing track is faded and closed.
			if (screen.bgmPlayer.getState() == 400)
			{
				if (fadeOut)
				{
					volumecontrol = (VolumeControl)screen.bgmPlayer.getControl("VolumeControl");
					int k = OptionsScreen.getVolume();
					for (int l1 = 0; l1 < 10; l1++)
					{
						if (k <= 0)
							break;
						k -= 10;
						volumecontrol.setLevel(k);
						k = volumecontrol.getLevel();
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
					// A loop count of -1 repeats the track without end.
					screen.bgmPlayer.setLoopCount(-1);
					volumecontrol = (VolumeControl)screen.bgmPlayer.getControl("VolumeControl");
					// The track starts silent, then either fades in or jumps to the options
					// volume.
					volumecontrol.setLevel(0);
					screen.bgmPlayer.start();
				}catch (Exception exception)
				{
					System.err.println((new StringBuffer()).append("load music No.").append(soundName).append("fail").toString());
					exception.printStackTrace();
					return;
				}
				if (fadeIn)
				{
					for (int i1 = 0; i1 < 10; i1++)
					{
						if (i >= j)
							break;
						i += 10;
						volumecontrol.setLevel(i);
						i = volumecontrol.getLevel();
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
					volumecontrol.setLevel(j);
				}
			}
		}
	}

	/**
	 * The sprite is reloaded with the new label, keeping its old position.
	 */
	public final void refreshLabel()
	{
		int i = screen.backdropSprite.getX();
		int j = screen.backdropSprite.getY();
		screen.backdropSprite = null;
		screen.backdropSprite = BattleScreen.loadSprite(screen.backdropSprite, "", label, 0, 0);
		screen.backdropSprite.setPosition(i, j);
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
	 * frameCount must be at least 1, or the loop never ends. holdLastFrame adds one frame to the
	 * field on every call.
	 */
	public final void playSpriteAnimation()
	{

		boolean flag = false;
		Sprite sprite = BattleScreen.loadSprite(null, "", spriteName , spriteX, spriteY);
		if (frameSequence != null)
			sprite.setFrameSequence(frameSequence);
		sprite.setPosition(posX, posY);
		Graphics g = screen.graphics;
		if (holdLastFrame)
			frameCount++;
		redrawScene();
		int flag1 = 0;
		while (!flag) {
			redrawScene();
			sprite.paint(g);
			flag1++;
			sprite.nextFrame();
			if (flag1 == frameCount) {
				if(holdLastFrame) {
					redrawScene();
				}
				flag = true;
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
	 * The sprite alternates right and left by shakeStep. Its old rectangle is cleared to black
	 * each step, and it is put back at its start on the last step. shakeCount must be at least 1.
	 */
	public final void shakeScreen()
	{
		int j = screen.backdropSprite.getX();
		int k = screen.backdropSprite.getY();
		int l = screen.backdropSprite.getWidth();
		int i1 = screen.backdropSprite.getHeight();
		boolean flag = false;
		int i = 0;
		do
		{
			screen.graphics.setColor(0x000000);
			screen.graphics.fillRect(j, k, l, i1);
			if (i % 2 == 0)
				screen.backdropSprite.move(shakeStep, 0);
			else
				screen.backdropSprite.move(-shakeStep, 0);
			i++;
			if (i == shakeCount)
			{
				screen.backdropSprite.setPosition(j, k);
				flag = true;
			}
			redrawScene();
			screen.paintMenuIcons();
			screen.canvas.flushGraphics();
			try
			{
				Thread.sleep(shakeDelay);
			} catch (InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
		} while (!flag);
	}

	public final void applyAction()
	{
		Combatant combatant = null;
		int k = 0;
		// Mode 0 acts with the last player whose type matches targetType. If none matches,
		// foundIndex keeps its earlier value.
		if(targetMode==0)
		{
			for (k = 0; k < screen.playerCount; k++)
			{
				if (screen.players[k].stats.id == targetType)
					foundIndex = k;
			}
			if(foundIndex<screen.playerCount)
				combatant = screen.players[foundIndex];
		}
		else
		 if(targetMode==1)
		{
			foundIndex = selectedIndex;
			if(foundIndex<screen.monsterCount)
				combatant = screen.monsters[foundIndex];
		}
		if(combatant!=null)
		{
			byte byte0 = combatant.type;
			int i = combatant.itemId;
			int j = combatant.tag;
			combatant.type = actionType;
			switch (actionType)
			{
				case 0: // '\0'
					combatant.itemId = combatant.stats.getAttackSkillId();
					if(targetMode==0)
					{
						if (targetIndex == -1)
							combatant.tag = (GameConstants.random.nextInt() >>> 16) % screen.monsterCount;
						else
							combatant.tag = targetIndex;
					} else
					if(targetMode==1)
					{
						if (targetIndex == -1)
							combatant.tag = (GameConstants.random.nextInt() >>> 16) % screen.playerCount;
						else
							combatant.tag = targetIndex;
					}
					break;

				case 1: // '\001'
					combatant.itemId = actionCode;
					Skill skill = new Skill(actionCode);
					// Scopes 1 and 3 aim at players and 5 at monsters, with -1 meaning random;
					// scope 8 aims at the actor's own index; any other scope uses targetIndex as
					// given.
					if (skill.targetType == 1 || skill.targetType == 3)
					{
						if (targetIndex == -1)
							combatant.tag = (GameConstants.random.nextInt() >>> 16) % screen.playerCount;
						else
							combatant.tag = targetIndex;
					} else
					if (skill.targetType == 7)
					{
						combatant.tag = targetIndex;
					} else
					if (skill.targetType == 5)
					{
						if (targetIndex == -1)
							combatant.tag = (GameConstants.random.nextInt() >>> 16) % screen.monsterCount;
						else
							combatant.tag = targetIndex;
					} else
					if (skill.targetType == 8)
						combatant.tag = foundIndex;
					else
						combatant.tag = targetIndex;
					break;
			}
			// The type, itemId and tag overwritten above are restored only when a matching queue
			// entry is found and run. Otherwise the combatant keeps the new values.
			if (directRun)
			{
				// move this combatant's entry into the current action slot,
				// run the battle until that action finishes, then restore it
				boolean flag = true;
				boolean flag1 = false;
				int as3[][] = BattleScreen.instance.actionOrder;
				int l = BattleScreen.instance.actionIndex;
				for (k = 0; k < as3.length; k++)
				{
					if (as3[k][0] != combatant.getSlot() || as3[k][1] != foundIndex)
						continue;
					int ai2[] = as3[k];
					as3[k] = as3[l];
					as3[l] = ai2;
					flag1 = true;
					break;
				}

				if (flag1)
				{
					screen.battleStep = 0;
					flag = true;
					// This stops when the action reaches step 3 or the battle state becomes 3 or
					// 4. The swap is then undone so the queue order is unchanged.
					while (flag)
					{
						screen.updateBattle();
						screen.paintFrame();
						screen.canvas.flushGraphics();
						if (screen.battleStep == 3)
						{
							screen.battleStep = 4;
							flag = false;
						}
						if (screen.state == 3 || screen.state == 4)
							flag = false;
						try
						{
							Thread.sleep(33L);
						} catch (InterruptedException interruptedexception)
						{
							System.err.println("direct run err!");
							interruptedexception.printStackTrace();
						}
					}
					screen.battleStep = 4;
					int ai3[] = as3[l];
					as3[l] = as3[k];
					as3[k] = ai3;
					combatant.type = byte0;
					combatant.itemId = i;
					combatant.tag = j;
				}
			}
		}
	}

	int type;
}
