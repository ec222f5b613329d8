package unnamed;

import current.Hero;
import current.Inventory;
import current.Item;
import current.RPGMIDlet;
import current.Skill;
import current.StatusEffect;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.pelbelix.MIDletBridge;

/**
 * Runs one battle: loading, command input, the action round, then victory or defeat. It draws into
 * a clip 200 pixels tall starting at TitleScreen.offsetY.
 */
public final class BattleScreen implements GameConstants
{
	public static BattleScreen instance;
	private int skillPage;
	private int skillPageCount;
	private int combatantCount;
	private int pendingFrames;
	private int resultCount;
	private int messageIndex;
	private int blinkCounter;
	private int blinkFrame;
	private int effectAnimation;
	private int bgMode;
	private int columnCount;
	private int charWidth;
	private int menuX;
	private int menuY;
	private int slideStep;
	private int focusIndex;
	/**
	 * Step inside the action round: 0 pick actor, 1 pay cost and resolve, 2 play out, 3 next
	 * actor, 4 run events, 5 timed escape message.
	 */
	byte battleStep;
	private byte subMenu;
	private boolean finished;
	private Sprite barSprite;
	private Sprite mpBarSprite;
	private Sprite hpBarSprite;
	private Sprite blueNumberSprite;
	private Sprite whiteNumberSprite;
	private Sprite largeNumberSprite;
	private Sprite greenNumberSprite;
	private Sprite missSprite;
	private Sprite immuneSprite;
	private Sprite itemIconSprite;
	private Sprite skillIconSprite;
	private Sprite stateIconSprite;
	private Sprite upDownSprite;
	private int pageIndex;
	private int pageCount;
	private int skillIndex;
	private int skillListSize;
	private int skillsPerPage;
	/**
	 * Screen state: 0 loading, 1 command input, 2 action round, 3 victory messages, 4 defeat fade.
	 */
	byte state;
	private BattleEngine engine;
	Combatant players[];
	private Combatant activeActor;
	Inventory inventory;
	Sprite backdropSprite;
	private Vector itemList;
	String message;
	boolean escapeBlocked;
	private long actionStartTime;
	Player bgmPlayer;
	Item selectedItem;
	Skill selectedSkill;
	/**
	 * One row per combatant: side (0 player, 1 monster), index on that side, and speed used for
	 * sorting.
	 */
	int actionOrder[][];
	private boolean pendingRemove[];
	int playerCount;
	Combatant monsters[];
	private Sprite menuIconSprite;
	public boolean escaped;
	private long actionNowTime;
	private Vector itemCounts;
	private boolean hitFlags[];
	/**
	 * Per shown number: value (its sign picks the font), x, y, digit count, and bounce frames
	 * left, counting down from 14.
	 */
	private int damageEntries[][];
	private String bgmName;
	int monsterCount;
	private Sprite cursorSprite;
	int selectedPlayer;
	private Vector skillList;
	private boolean numberHit[];
	/**
	 * Digit slots start at index 1. With 8 slots, numbers of up to seven digits fit.
	 */
	private int digitBuffer[][];
	public boolean battleOver;
	private Vector eventList;
	private Sprite vBarSprite;
	private byte prevSubMenu;
	int actionIndex;
	private boolean immuneFlags[];
	private Sprite vBarMpSprite;
	public int roundCount;
	private Vector messages;
	private byte shownList;
	private Sprite vBarHpSprite;
	/**
	 * 2 means the players lose their actions this round and 1 the monsters. 0 lets everyone act.
	 */
	private byte skippedSide;
	private boolean eventsActive;
	private boolean autoBattle;
	private int highlightPixels[];
	public int maxCharsPerLine;
	private boolean monsterEscaped;
	private int fadeBuffer[];
	private boolean partyEscaping;
	private int slotPositions[];
	private Sprite smallRedNumber;
	private boolean deathPending;
	private Sprite smallWhiteNumber;
	private boolean criticalHit;
	private int effectTimer;
	private boolean damageShowing;
	private int commandIndex;
	private boolean hitEffectDone;
	private int targetIndex;
	/**
	 * Target kind of the chosen skill or item, using the absolute sides noted at the monster skill
	 * pick.
	 */
	private int targetMode;
	private int actorSide;
	private int itemIndex;
	private int itemCount;
	private int itemsPerPage;
	private int keyRepeat = 0;
	private int highlightWidth = 73;
	private int highlightHeight = 16;
	public boolean battleWon = true;
	private int loadStep = 0;
	public int levelUpMessageIndex = 0;
	private int defeatFrame = 0;
	private int scrollX = messagePositions[2];
	GameCanvas canvas;
	Graphics graphics;
	private int teamIds[];
	private int teamNumber;
	private int weights[];
	private int flagIndices[];

	/**
	 * Picks one of the team ids uniformly at random.
	 */
	public BattleScreen(GameCanvas gamecanvas, Graphics g, int ids[])
	{
		canvas = gamecanvas;
		graphics = g;
		// Clip to the 200-pixel battle strip. The HUD and menus place themselves against this
		// height.
		graphics.setClip(0, TitleScreen.offsetY, TitleScreen.designWidth, 200);
		teamIds = ids;
		// Set before loading because loadMonsterData looks resources up through this instance's
		// class.
		instance = this;
		teamNumber = teamIds[(random.nextInt() >>> 16) % teamIds.length];
		initLayout();
	}

	public BattleScreen(GameCanvas gamecanvas, Graphics g, int ids[], int teamWeights[], int teamFlags[])
	{
		canvas = gamecanvas;
		graphics = g;
		graphics.setClip(0, TitleScreen.offsetY, TitleScreen.designWidth, 200);
		teamIds = ids;
		weights = teamWeights;
		flagIndices = teamFlags;
		instance = this;
		// Weighted pick limited to teams whose game flag is set.
		teamNumber = pickTeamId();
		initLayout();
	}

	// weighted pick among the teams whose game flag is set
	private int pickTeamId()
	{
		if (teamIds.length == 1)
		{
			return teamIds[0];
		}
		int weight = 0;
		for (int i = 0; i < weights.length; i++)
		{
			// A flag index of -1 makes the entry always eligible; any other index needs that game
			// flag set.
			if (flagIndices[i] == -1 || GameScreen.instance.config.flags[flagIndices[i]])
			{
				weight += weights[i];
			}
		}
		if (weight == 0)
		{
			return teamIds[0];
		}
		// Worked example: weights {3,5,2} with the second flag unset give a total of 5. r is 0..4:
		// 0-2 picks the first team and 3-4 picks the third.
		int r = (random.nextInt() >>> 16) % weight;
		int start = 0;
		int end = 0;
		for (int i = 0; i < weights.length; i++)
		{
			if (flagIndices[i] == -1 || GameScreen.instance.config.flags[flagIndices[i]])
			{
				end += weights[i];
				if (start <= r && r < end)
				{
					return teamIds[i];
				}
				start = end;
			}
		}
		return teamIds[0];
	}

	private static int pickTarget(Combatant party[])
	{
		int index = 0;
		// rate is 1..100. Below 40 the slot is rate modulo the party size, whatever its state.
		// 40-69 picks the living member with the most HP, 70 and up the one with the least. Ties
		// keep the lower index.
		int rate = (random.nextInt() >>> 16) % 100 + 1;

		if (rate < 40)
		{
			index = rate % party.length;
		}
		else if (rate >= 40 && rate < 70)
		{
			index = 0;
			for (int i = 0; i < party.length; i++)
			{
				if (!(party[i].getState() == 2))
				{
					if (party[i].stats.getHp() > party[index].stats.getHp())
					{
						index = i;
					}
				}
			}
		}
		else
		{
			index = 0;
			for (int i = 0; i < party.length; i++)
			{
				if (!(party[i].getState() == 2))
				{
					if (party[index].getState() == 2 || party[i].stats.getHp() < party[index].stats.getHp())
					{
						index = i;
					}
				}
			}
		}
		return index;
	}

	/**
	 * Reads a monster record from /text/<id>. Returns null when the resource is missing. On a read
	 * error it returns the fields filled so far.
	 */
	public static Hero loadMonsterData(int monsterId)
	{
		Hero monster;
		InputStream is = MIDletBridge.getResourceAsStream(BattleScreen.instance.getClass(), "/text/" + monsterId);
		if (is == null)
		{
			return null;
		}
		DataInputStream dis = new DataInputStream(is);
		monster = new Hero();
		monster.id = monsterId;
		try
		{
			// Fields are read in file order; any change here must match the data files.
			monster.normalAnimation = dis.readInt();
			monster.hitAnimation = dis.readInt();
			monster.name = dis.readUTF();
			monster.setLevel(dis.readInt());
			monster.setMaxHp(dis.readInt());
			monster.setHp(dis.readInt());
			monster.setMaxMp(dis.readInt());
			monster.setMp(dis.readInt());
			monster.setStrength(dis.readInt());
			monster.setDefense(dis.readInt());
			monster.setMagicAttack(dis.readInt());
			monster.setVitality(dis.readInt());
			monster.setHit(dis.readInt());
			monster.setEvasion(dis.readInt());
			monster.setIntelligence(dis.readInt());
			monster.setMagicDefense(dis.readInt());
			monster.setAttack(dis.readInt());
			monster.setCritical(dis.readInt());
			monster.setExp(dis.readInt());
			monster.setEscapeRate(dis.readInt());
			// Three skill slots of id and weight follow; an id of -1 leaves a slot empty. The
			// first filled slot becomes the basic attack.
			int skillCount = 0;
			for (int j = 0; j < 3; j++)
			{
				int skillId = dis.readInt();
				int rate = dis.readInt();
				if (skillId != -1)
				{
					monster.getSkillIds().addElement(String.valueOf(skillId));
					monster.getSkillWeights().addElement(new Integer(rate));
					if (skillCount == 0)
					{
						monster.setAttackSkillId(skillId);
					}
					skillCount++;
				}
			}
			if (monster.dropItemIds == null)
			{
				monster.dropItemIds = new int[Hero.dropCount];
			}
			if (monster.dropChances == null)
			{
				monster.dropChances = new int[Hero.dropCount];
			}
			if (monster.dropConditions == null)
			{
				monster.dropConditions = new int[Hero.dropCount];
			}
			// dropCount triples of item id, chance and condition follow.
			for (int j = 0; j < Hero.dropCount; j++)
			{
				monster.dropItemIds[j] = dis.readInt();
				monster.dropChances[j] = dis.readInt();
				monster.dropConditions[j] = dis.readInt();
			}
			// A byte count of extra ints closes the record. A count of 0 or less leaves
			// immuneIds untouched.
			byte immuneCount = dis.readByte();
			if (immuneCount > 0)
			{
				monster.immuneIds = new int[immuneCount];
				for (int j = 0; j < monster.immuneIds.length; j++)
				{
					monster.immuneIds[j] = dis.readInt();
				}
			}
		}
		catch (IOException e)
		{
			System.err.println("dis read int err!!");
			e.printStackTrace();
		}
		try
		{
			dis.close();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		return monster;
	}

	/**
	 * Loads only when sprite is null, otherwise returns it as it is. A width or height under 1
	 * gives a single frame covering the whole image. Returns null if loading fails.
	 */
	public static Sprite loadSprite(Sprite sprite, String filePath, String fileName, int width, int height)
	{
		if (sprite == null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("/images/").append(filePath).append(fileName);
			try
			{
				if (width < 1 || height < 1)
				{
					sprite = new Sprite(Image.createImage(sb.toString()));
				}
				else
				{
					sprite = new Sprite(Image.createImage(sb.toString()), width, height);
				}
			}
			catch (Exception e)
			{
				System.out.println("載入圖片 " + fileName + "錯誤！");
				e.printStackTrace();
				sprite = null;
			}
		}
		return sprite;
	}

	/**
	 * Enters a screen state and sets up what it needs.
	 */
	private void setState(byte newState)
	{
		state = newState;
		switch (newState)
		{
			case 0:
				skippedSide = 0;
				// Fills players first, then sorts by speed. That makes players win ties in the
				// opening order.
				orderActions((byte) 2);
				orderActions((byte) 0);
				shownList = 0;
				break;

			case 1:
				commandIndex = 0;
				subMenu = 0;
				for (int i = 0; i < playerCount; i++)
				{
					players[i].setReady(!StatusEffect.hasActiveMode(players[i].effects, 1));
				}
				for (int i = 0; i < monsterCount; i++)
				{
					monsters[i].setReady(!StatusEffect.hasActiveMode(monsters[i].effects, 1));
				}
				selectedPlayer = 0;
				slideStep = 0;
				// Skips players who cannot act. If none from here on can, the round starts at
				// once.
				while (!canAct(players[selectedPlayer]) || isDead(players[selectedPlayer]))
				{
					if (selectedPlayer == playerCount - 1)
					{
						setState((byte) 2);
						break;
					}
					selectedPlayer++;
					slideStep = 0;
				}
				updateMessage();
				shownList = 0;
				break;

			case 2:
				System.out.println("●回合開始");
				for (int i = 0; i < playerCount; i++)
				{
					players[i].setReady(!StatusEffect.hasActiveMode(players[i].effects, 1));
					if (!isDead(players[i]) && players[i].type == 2)
					{
						Item item = RPGMIDlet.instance.inventory.getItem(players[i].itemId);
						// An item was already removed from the inventory when it was chosen. It is
						// given back here and taken again in step 1 when the action actually runs,
						// so a user who dies or is skipped keeps the item.
						inventory.addItem(item.itemId, 1);
					}
				}
				for (int i = 0; i < monsterCount; i++)
				{
					monsters[i].setReady(!StatusEffect.hasActiveMode(monsters[i].effects, 1));
				}
				actionIndex = 0;
				try
				{
					for (int i = 0; i < monsterCount; i++)
					{
						int escapeRoll = (random.nextInt() >>> 16) % 100 + 1;

						// A roll of 1..100 at or under the escape rate makes the monster try to
						// run instead of acting. An escape rate of 0 never triggers it.
						if (escapeRoll <= monsters[i].stats.getEscapeRate())
						{
							monsters[i].type = 3;
						}
						else
						{
							// weighted pick of the monster's next skill, the first one on a miss
							Vector skillWeights = monsters[i].stats.getSkillWeights();
							int total = 0;
							for (int j = 0; j < skillWeights.size(); j++)
							{
								total += ((Integer) skillWeights.elementAt(j)).intValue();
							}
							int index = 0;
							if (total != 0)
							{
								// Worked example: weights {50,30,20} give rnd 1..100. 1-50 picks
								// slot 0, 51-80 slot 1 and 81-100 slot 2. A total of 0 always
								// picks slot 0.
								int rnd = (random.nextInt() >>> 16) % total + 1;
								int accum = 0, upLimit = 0;
								for (int j = 0; j < skillWeights.size(); j++)
								{
									upLimit = ((Integer) skillWeights.elementAt(j)).intValue() + upLimit;
									if (accum < rnd && rnd <= upLimit)
									{
										index = j;
										break;
									}
									accum = upLimit;
								}
							}
							Skill skill = new Skill(Integer.parseInt((String) monsters[i].stats.getSkillIds().elementAt(index)));
							monsters[i].itemId = skill.skillId;
							// Skill kinds name an absolute side whoever the user is: 1, 2, 3, 4
							// and 7 act on players, 5, 6 and 8 on monsters. Kind 5 from a monster
							// therefore picks one of its own side, and kind 8 targets the monster
							// itself.
							switch (skill.targetType)
							{
								case 1:
									monsters[i].tag = pickTarget(players);
									break;
								case 2:
									monsters[i].tag = 0;
									break;
								case 5:
									monsters[i].tag = pickTarget(monsters);
									break;
								case 6:
									monsters[i].tag = 0;
									break;
								case 8:
									monsters[i].tag = i;
									break;
								default:
									break;
							}
							// Slot 0 is the monster's plain attack (type 0); any other slot is a
							// skill (type 1).
							if (index == 0)
							{
								monsters[i].type = 0;
							}
							else
							{
								monsters[i].type = 1;
							}
						}
					}
					// p is 1..100. Below 50 players fill first, otherwise monsters do. Below 10 (a
					// subset of the first case) the order is then shuffled; otherwise it is sorted
					// by speed.
					int p = (random.nextInt() >>> 16) % 100 + 1;
					if (p < 50)
					{
						orderActions((byte) 2);
					}
					else
					{
						orderActions((byte) 3);
					}

					if (p < 10)
					{
						orderActions((byte) 1);
					}
					else
					{
						orderActions((byte) 0);
					}
				}
				catch (Exception e)
				{
					System.err.println("init fight action err!");
					e.printStackTrace();
				}
				// Every round begins at the event step.
				battleStep = 4;
				// A party escape was chosen. Its result shows first, and on failure the players
				// lose this round.
				if (partyEscaping)
				{
					actionStartTime = System.currentTimeMillis();
					battleStep = 5;
					if (escaped)
					{
						message = UiStrings.getEscapeSuccessText();
						return;
					}
					message = UiStrings.getEscapeFailText();
					skippedSide = 2;
					return;
				}
				return;
			case 3:
				if (messages == null)
				{
					messages = new Vector();
				}
				messages.addElement(UiStrings.getBattleWonText());
				int totalGold = 0, totalExp = 0;
				for (int i = 0; i < monsterCount; i++)
				{
					// Only defeated monsters give drops, experience and gold. Monsters that
					// escaped are hidden, not dead, and give nothing.
					if (!isDead(monsters[i]))
					{
						continue;
					}
					for (int j = 0; j < Hero.dropCount; j++)
					{
						int itemId = monsters[i].stats.dropItemIds[j];
						int rate = monsters[i].stats.dropChances[j];
						// Drop conditions are stored as flag index plus one: 0 means the drop
						// needs no flag.
						if (monsters[i].stats.dropConditions[j] - 1 == -1 || GameScreen.instance.config.flags[monsters[i].stats.dropConditions[j] - 1])
						{
							// The roll is 1..1000 and must be below the rate. A rate of 150 drops
							// on 149 of 1000 rolls, and a rate of 0 or 1 never drops.
							int roll = (random.nextInt() >>> 16) % 1000 + 1;
							System.out.println(new StringBuffer().append(monsters[i].stats.dropItemIds[j]).append(" 物品掉落率：").append(rate).append(" 本次開獎號碼：").append(roll).toString());
							if (roll < rate)
							{
								System.out.println(new StringBuffer().append(monsters[i].stats.dropItemIds[j]).append(" 有掉落！").toString());
								// Ids starting "11" are named through the item table and "12"
								// through the equipment table. Other ids are still added, just
								// without a message.
								String idPrefix = String.valueOf(itemId).substring(0, 2);
								if (idPrefix.equals("11"))
								{
									messages.addElement(new StringBuffer().append(UiStrings.getObtainedPrefix()).append(RPGMIDlet.instance.inventory.getItem(itemId).displayName).toString());
								}
								else if (idPrefix.equals("12"))
								{
									messages.addElement(new StringBuffer().append(UiStrings.getObtainedPrefix()).append(RPGMIDlet.instance.inventory.getEquipment(itemId).displayName).toString());
								}
								inventory.addItem(itemId, 1);
							}
						}
					}
					totalExp += monsters[i].stats.getExp();
					totalGold += monsters[i].stats.getGold();
				}
				messages.addElement(new StringBuffer().append(UiStrings.getObtainedPrefix()).append(UiStrings.getExpPrefix()).append(totalExp).toString());
				messages.addElement(new StringBuffer().append(UiStrings.getObtainedPrefix()).append(UiStrings.getGoldPrefix()).append(totalGold).toString());
				for (int i = 0; i < playerCount; i++)
				{
					// Heroes at their maximum level gain no experience, but growth messages are
					// still gathered for them.
					if (players[i].stats.getLevel() < players[i].stats.getMaxLevel())
					{
						players[i].stats.setExp(players[i].stats.getExp() + totalExp);
					}
					BattleEngine.appendGrowthMessages(players[i].stats, messages);
				}
				RPGMIDlet.instance.inventory.addGold(totalGold);
				messageIndex = 0;
				for (int i = 0; i < playerCount; i++)
				{
					if (isDead(players[i]))
					{
						continue;
					}
					players[i].animation = AnimSprite.loadSprite(players[i].stats.victoryAnimation);
					if (GameData.debugMode)
					{
						players[i].animation.useBuffer = false;
					}
					players[i].animation.setPosition(players[i].getPosX(), players[i].getPosY());
				}
				playMusic("/sound/", "system_victory.mid", 1);
				battleWon = true;
				break;
			case 4:
				if (messages == null)
				{
					messages = new Vector();
				}
				messages.addElement(UiStrings.getAllDownText());
				messageIndex = 0;
				defeatFrame = 0;
				if (fadeBuffer == null)
				{
					// 0x55 alpha is about one third opacity, so repeated layers darken step by
					// step.
					fadeBuffer = filledIntArray(TitleScreen.designWidth, 200, 0x55000000);
				}
				battleWon = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Prepares the floating number for result slot index over the given sprite.
	 */
	private void setDamageNumber(int index, int value, AnimSprite sprite, int isMonster)
	{
		int x = sprite.posX + sprite.getWidth() / 2;
		int y = sprite.posY;
		// Worked example: a value of -120 stores digits 0, 2, 1 in slots 1 to 3 with a count of 3.
		// The x position moves right by 3*7/2 = 10. The negative sign later selects the green
		// font.
		damageEntries[index][0] = value;
		damageEntries[index][1] = x;
		damageEntries[index][2] = y;
		damageEntries[index][3] = 0;
		int rest = Math.abs(value);
		do
		{
			damageEntries[index][3]++;
			digitBuffer[index][damageEntries[index][3]] = rest % 10;
			rest /= 10;
		}
		while (rest > 0);

		if (numberHit[index])
		{
			// Every digit count gets 14 frames.
			switch (damageEntries[index][3])
			{
				case 1:
					damageEntries[index][4] = 14;
					break;
				case 2:
					damageEntries[index][4] = 14;
					break;
				case 3:
					damageEntries[index][4] = 14;
					break;
				case 4:
					damageEntries[index][4] = 14;
					break;
			}
		}
		else
		{
			damageEntries[index][4] = 14;
		}
		// Shifts the anchor right by half the digits' width at 7 pixels each, so that drawing
		// leftwards from it spreads the number around the target.
		damageEntries[index][1] += damageEntries[index][3] * 7 / 2;
		if (isMonster == 0)
		{
			damageEntries[index][2] += 15;
		}
		else if (isMonster == 1)
		{
			// Numbers sit 15 pixels below a player, and 10 pixels above a monster, or 13 with the
			// taller critical font.
			damageEntries[index][2] -= criticalHit == true ? 13 : 10;
		}
	}

	/**
	 * Plays a MIDI resource only when sound is on, stopping any current music first.
	 */
	private void playMusic(String path, String filename, int times)
	{
		if (OptionsScreen.soundOn)
		{
			stopMusic();
			try
			{
				InputStream is = MIDletBridge.getResourceAsStream(getClass(), path + filename);
				if (is != null)
				{
					bgmPlayer = Manager.createPlayer(is, "audio/midi");
					bgmPlayer.prefetch();
					// Per JSR-135, -1 loops the music without end and 1 plays it once.
					bgmPlayer.setLoopCount(times);
					((VolumeControl) bgmPlayer.getControl("VolumeControl")).setLevel(OptionsScreen.getVolume());
					bgmPlayer.start();
					is.close();
				}
			}
			catch (Exception e)
			{
				System.err.println("load background music err " + filename);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws a bar of up to length pixels from 1-pixel pieces: frame 0 at the start, 2 at the end, 1
	 * between. Horizontal bars grow right from x; vertical ones grow upward and end just above y.
	 */
	private static void drawBar(Graphics g, Sprite s, int value, int max, int x, int y, int length, boolean horizontal)
	{
		// The length is scaled through a 1/10000 fixed point. Worked example: HP 50 of 200 on a
		// 30-pixel bar gives 2500, then 2500*30/10000 = 7 pixels.
		int len = value * 10000 / max;
		len = len * length / 10000;
		// An empty value draws nothing at all, not even the end cap.
		if (value == 0)
		{
			return;
		}
		if (horizontal)
		{
			for (int i = x; i < len + x; i++)
			{
				if (i == x)
				{
					s.setFrame(0);
				}
				else if (i == len + x - 1)
				{
					s.setFrame(2);
				}
				else
				{
					s.setFrame(1);
				}
				s.setPosition(i, y);
				s.paint(g);
			}
		}
		else
		{
			for (int i = y - len; i < y; i++)
			{
				if (i == y - len)
				{
					s.setFrame(0);
				}
				else if (i == y - 1)
				{
					s.setFrame(2);
				}
				else
				{
					s.setFrame(1);
				}
				s.setPosition(x, i);
				s.paint(g);
			}
		}
	}

	/**
	 * Centres the cursor over the sprite, 5 pixels above its top. Frame 1 marks focus.
	 */
	private void drawCursor(AnimSprite sprite, boolean focus, int xOffset, int yOffset)
	{
		cursorSprite.setFrame(focus == true ? 1 : 0);
		cursorSprite.setPosition(sprite.posX + (sprite.getWidth() - cursorSprite.getWidth()) / 2 + xOffset, sprite.posY - 5);
		cursorSprite.paint(graphics);
	}

	private boolean allMonstersHidden()
	{
		for (int i = 0; i < monsterCount; i++)
		{
			if (monsters[i].animation.visible)
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isDead(Combatant p)
	{
		return p.getState() == 2;
	}

	// vertical bounce offsets of each digit for the given digit count and frame
	private static int[] getBounceOffsets(int digitCount, int frame)
	{
		// Offsets lift digits in 3-pixel steps. Counts 0 and 1 share a curve, and count 0 is used
		// for the miss and immune labels. Counts above 4, or frames outside 1..14, return null and
		// nothing is drawn.
		switch (digitCount)
		{
			case 0:
				switch (frame)
				{
					case 1:
						return new int[] {0};
					case 2:
						return new int[] {0};
					case 3:
						return new int[] {0};
					case 4:
						return new int[] {1};
					case 5:
						return new int[] {0};
					case 6:
						return new int[] {1};
					case 7:
						return new int[] {0};
					case 8:
						return new int[] {1};
					case 9:
						return new int[] {2};
					case 10:
						return new int[] {1};
					case 11:
						return new int[] {0};
					case 12:
						return new int[] {0};
					case 13:
						return new int[] {0};
					case 14:
						return new int[] {0};
				}
				break;

			case 1:
				switch (frame)
				{
					case 1:
						return new int[] {0};
					case 2:
						return new int[] {0};
					case 3:
						return new int[] {0};
					case 4:
						return new int[] {1};
					case 5:
						return new int[] {0};
					case 6:
						return new int[] {1};
					case 7:
						return new int[] {0};
					case 8:
						return new int[] {1};
					case 9:
						return new int[] {2};
					case 10:
						return new int[] {1};
					case 11:
						return new int[] {0};
					case 12:
						return new int[] {0};
					case 13:
						return new int[] {0};
					case 14:
						return new int[] {0};
				}
				break;

			case 2:
				switch (frame)
				{
					case 1:
						return new int[] {0, 0};
					case 2:
						return new int[] {0, 0};
					case 3:
						return new int[] {0, 0};
					case 4:
						return new int[] {0, 0};
					case 5:
						return new int[] {1, 0};
					case 6:
						return new int[] {0, 1};
					case 7:
						return new int[] {1, 0};
					case 8:
						return new int[] {2, 1};
					case 9:
						return new int[] {3, 2};
					case 10:
						return new int[] {2, 3};
					case 11:
						return new int[] {1, 2};
					case 12:
						return new int[] {0, 1};
					case 13:
						return new int[] {0, 0};
					case 14:
						return new int[] {0, 0};
				}
				break;

			case 3:
				switch (frame)
				{
					case 1:
						return new int[] {0, 0, 0};
					case 2:
						return new int[] {0, 0, 0};
					case 3:
						return new int[] {0, 0, 0};
					case 4:
						return new int[] {0, 0, 0};
					case 5:
						return new int[] {1, 0, 0};
					case 6:
						return new int[] {0, 1, 0};
					case 7:
						return new int[] {1, 0, 1};
					case 8:
						return new int[] {0, 1, 0};
					case 9:
						return new int[] {1, 0, 1};
					case 10:
						return new int[] {2, 1, 0};
					case 11:
						return new int[] {3, 2, 1};
					case 12:
						return new int[] {2, 3, 2};
					case 13:
						return new int[] {1, 2, 3};
					case 14:
						return new int[] {0, 1, 2};
				}
				break;

			case 4:
				switch (frame)
				{
					case 1:
						return new int[] {0, 0, 0, 0};
					case 2:
						return new int[] {0, 0, 0, 0};
					case 3:
						return new int[] {0, 0, 0, 0};
					case 4:
						return new int[] {0, 0, 0, 0};
					case 5:
						return new int[] {1, 0, 0, 0};
					case 6:
						return new int[] {0, 1, 0, 0};
					case 7:
						return new int[] {1, 0, 1, 0};
					case 8:
						return new int[] {0, 1, 0, 1};
					case 9:
						return new int[] {1, 0, 1, 0};
					case 10:
						return new int[] {2, 1, 0, 1};
					case 11:
						return new int[] {3, 2, 1, 0};
					case 12:
						return new int[] {2, 3, 2, 1};
					case 13:
						return new int[] {1, 2, 3, 2};
					case 14:
						return new int[] {0, 1, 2, 3};
				}
				break;
		}
		return null;
	}

	/**
	 * Builds a solid ARGB block for drawRGB with alpha processing.
	 */
	private static int[] filledIntArray(int width, int height, int color)
	{
		int pixels[] = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = color;
		}
		return pixels;
	}

	// 0: sort by speed, 1: random order, 2: players first, 3: monsters first
	private void orderActions(byte newPhase)
	{
		switch (newPhase)
		{
			case 0:
				for (int i = 0; i < combatantCount - 1; i++)
				{
					for (int j = 0; j < combatantCount - 1 - i; j++)
					{
						// The comparison is strict, so equal speeds keep the order of the fill
						// that ran just before (players first or monsters first). That fill
						// decides ties.
						if (actionOrder[j][2] < actionOrder[j + 1][2])
						{
							int entry[] = actionOrder[j];
							actionOrder[j] = actionOrder[j + 1];
							actionOrder[j + 1] = entry;
						}
					}
				}
				break;
			case 1:
				for (int i = 0; i < combatantCount; i++)
				{
					actionOrder[i][2] = 0;
				}
				for (int i = 0; i < combatantCount; i++)
				{
					// Places combatants into random free slots, probing forward with wrap-around.
					// A 0 in column 2 marks a slot as free while this runs.
					int next = (random.nextInt() >>> 16) % combatantCount;
					while (!(actionOrder[next][2] == 0))
					{
						if (++next >= combatantCount)
						{
							next %= combatantCount;
						}
					}
					if (i < playerCount)
					{
						actionOrder[next][0] = 0;
						actionOrder[next][1] = i;
						actionOrder[next][2] = players[i].getAttack();
					}
					else
					{
						actionOrder[next][0] = 1;
						actionOrder[next][1] = i - playerCount;
						actionOrder[next][2] = monsters[i - playerCount].getAttack();
					}
				}
				break;
			case 2:
				for (int i = 0; i < combatantCount; i++)
				{
					if (i < playerCount)
					{
						actionOrder[i][0] = 0;
						actionOrder[i][1] = i;
						actionOrder[i][2] = players[i].getAttack();
						// Speed gets a random offset of -20 to +20 percent. A speed of 50 ends
						// between 40 and 60. Integer division makes the offset 0 for speeds under
						// 5.
						actionOrder[i][2] += actionOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
					}
					else
					{
						actionOrder[i][0] = 1;
						actionOrder[i][1] = i - playerCount;
						actionOrder[i][2] = monsters[i - playerCount].getAttack();
						actionOrder[i][2] += actionOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
					}
				}
				break;
			case 3:
				for (int i = 0; i < combatantCount; i++)
				{
					if (i < monsterCount)
					{
						actionOrder[i][0] = 1;
						actionOrder[i][1] = i;
						actionOrder[i][2] = monsters[i].getAttack();
						actionOrder[i][2] += actionOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
					}
					else
					{
						actionOrder[i][0] = 0;
						actionOrder[i][1] = i - monsterCount;
						actionOrder[i][2] = players[i - monsterCount].getAttack();
						actionOrder[i][2] += actionOrder[i][2] * ((random.nextInt() >>> 16) % 41 - 20) / 100;
					}
				}
				break;
		}
	}

	/**
	 * Draws value digit by digit, laid out horizontally or vertically. gap is the spacing between
	 * digits and may be negative to overlap them.
	 */
	private static void drawNumber(Graphics g, Sprite s, int value, int x, int y, int gap, int anchor, boolean horizontal)
	{
		int digitCount = 0;
		int rest = value;
		do
		{
			++digitCount;
		}
		while ((rest /= 10) != 0);
		// The anchor values are Graphics anchor sums: 3 centre, 6 left-middle, 10 right-middle, 17
		// top-centre, 24 top-right, 33 bottom-centre, 36 bottom-left, 40 bottom-right.
		switch (anchor)
		{
			case 3:
				x -= horizontal ? (s.getWidth() + gap) * digitCount / 2 : s.getWidth() / 2;
				y -= horizontal ? s.getHeight() / 2 : (s.getHeight() + gap) * digitCount / 2;
				break;
			case 6:
				y -= horizontal ? s.getHeight() / 2 : (s.getHeight() + gap) * digitCount / 2;
				break;
			case 10:
				x -= horizontal ? (s.getWidth() + gap) * digitCount : s.getWidth();
				y -= horizontal ? s.getHeight() / 2 : (s.getHeight() + gap) * digitCount / 2;
				break;
			case 17:
				x -= horizontal ? (s.getWidth() + gap) * digitCount / 2 : s.getWidth() / 2;
				break;
			case 24:
				x -= horizontal ? (s.getWidth() + gap) * digitCount : s.getWidth();
				break;
			case 33:
				x -= horizontal ? (s.getWidth() + gap) * digitCount / 2 : s.getWidth() / 2;
				y -= horizontal ? s.getHeight() : (s.getHeight() + gap) * digitCount;
				break;
			case 36:
				y -= horizontal ? s.getHeight() : (s.getHeight() + gap) * digitCount;
				break;
			case 40:
				x -= horizontal ? (s.getWidth() + gap) * digitCount : s.getWidth();
				y -= horizontal ? s.getHeight() : (s.getHeight() + gap) * digitCount;
				break;
		}
		if (horizontal)
		{
			int digitValue = 0;
			for (int i = 0; i < digitCount; i++)
			{
				switch (digitCount - i)
				{
					case 1:
						digitValue = value % 10;
						break;
					case 2:
						digitValue = value / 10 % 10;
						break;
					case 3:
						digitValue = value / 100 % 10;
						break;
					case 4:
						digitValue = value / 1000 % 10;
						break;
					case 5:
						digitValue = value / 10000;
						break;
				}
				s.setFrame(digitValue);
				s.setPosition(x + (s.getWidth() + gap) * i, y);
				s.paint(g);
			}
		}
		else
		{
			int digitValue = 0;
			for (int i = 0; i < digitCount; i++)
			{
				switch (digitCount - i)
				{
					case 1:
						digitValue = value % 10;
						break;
					case 2:
						digitValue = value / 10 % 10;
						break;
					case 3:
						digitValue = value / 100 % 10;
						break;
					case 4:
						digitValue = value / 1000 % 10;
						break;
					case 5:
						digitValue = value / 10000;
						break;
				}
				s.setFrame(digitValue);
				s.setPosition(x, y + (s.getHeight() + gap) * i);
				s.paint(g);
			}
		}
	}

	private boolean allPlayersDead()
	{
		for (int i = 0; i < playerCount; i++)
		{
			if (!isDead(players[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Escape and Auto replace every player's command. A player before the current one who chose an
	 * item this round gets it back, as it was taken from the inventory when it was confirmed.
	 */
	private void refundItem(int playerIndex)
	{
		if (playerIndex < selectedPlayer && players[playerIndex].type == 2 && canAct(players[playerIndex]) && !isDead(players[playerIndex]))
		{
			inventory.addItem(players[playerIndex].itemId, 1);
		}
	}

	private static boolean canAct(Combatant actor)
	{
		return actor != null && actor.isReady();
	}

	/**
	 * Draws the message line. Anchor 17 centres it at the top; anchor 20 places it top-left for
	 * scrolling.
	 */
	private void paintMessage(Graphics g)
	{
		if (state == 1)
		{
			g.setColor(0xffffff);
			switch (subMenu)
			{
				case 0:
				case 1:
					g.drawString(message, messagePositions[2], messagePositions[3], 17);
					break;
				case 2:
				case 3:
					// long descriptions scroll from right to left
					if (message.length() > maxCharsPerLine)
					{
						scrollX -= 2;
						// The text moves 2 pixels per frame. Once it has scrolled fully off the
						// left it restarts at the right edge of the line width. Moving the list
						// cursor resets scrollX.
						if (scrollX < -message.length() * charWidth)
						{
							scrollX = charWidth * maxCharsPerLine;
						}
						g.drawString(message, scrollX, messagePositions[3], 20);
					}
					else
					{
						g.drawString(message, messagePositions[2], messagePositions[3], 17);
					}
					break;
			}
		}
		else if (state == 2)
		{
			if (battleStep == 2)
			{
				if (activeActor.type == 0)
				{
					g.setColor(0xffcc99);
					g.drawString(message, messagePositions[2], messagePositions[3], 17);
				}
				else if (activeActor.type == 1)
				{
					g.setColor(0xffff00);
					g.drawString(message, messagePositions[2], messagePositions[3], 17);
				}
				else if (activeActor.type == 2)
				{
					g.setColor(0xffff00);
					g.drawString(message, messagePositions[2], messagePositions[3], 17);
				}
			}
			else if (battleStep == 5 && actionNowTime - actionStartTime < 500L)
			{
				// The escape message shows only during the first 500 ms of step 5.
				g.setColor(0xffffff);
				g.drawString(message, messagePositions[2], messagePositions[3], 17);
			}
		}
		else if (state == 3 || state == 4)
		{
			g.setColor(0xffffff);
			if (messages.size() > 0 && messageIndex < messages.size())
			{
				g.drawString((String) messages.elementAt(messageIndex), messagePositions[2], messagePositions[3], 17);
			}
		}
	}

	private void initLayout()
	{
		bgMode = 2;
		charWidth = graphics.getFont().stringWidth(UiStrings.getOneText());
		// The number of sample-width characters that fit the width less 10 pixels. A width of 240
		// with 12-pixel characters gives 19.
		maxCharsPerLine = (TitleScreen.designWidth - 10) / charWidth;
		columnCount = 1;
		itemsPerPage = 3;
		skillsPerPage = 3;
	}

	/**
	 * Builds the player side from party members marked as in battle. Slot layouts exist for one to
	 * three fighters.
	 */
	private void initPlayers()
	{
		Vector party = RPGMIDlet.instance.heroRoster.heroes;
		Vector availPlayers = new Vector();
		playerCount = 0;
		for (int i = 0; i < party.size(); i++)
		{
			Hero player = (Hero) party.elementAt(i);
			if (player.isInParty())
			{
				availPlayers.addElement(player);
			}
		}
		playerCount = availPlayers.size();
		int[] positions;
		// The menu starts right of the stacked portraits: 15 pixels per extra portrait plus the
		// 32-pixel portrait. Three players give 78.
		menuX = (playerCount - 1) * 15 + 2 + 32 + 14;
		menuY = TitleScreen.offsetY + 200 - 66 + 7;
		switch (playerCount)
		{
			case 1:
				positions = new int[]
				{
					TitleScreen.designWidth - 65,
					50
				};
				break;

			case 2:
				positions = new int[]
				{
					TitleScreen.designWidth - 40,
					15,
					TitleScreen.designWidth - 65,
					50
				};
				break;

			case 3:
				positions = new int[]
				{
					TitleScreen.designWidth - 40,
					15,
					TitleScreen.designWidth - 65,
					50,
					TitleScreen.designWidth - 45,
					100
				};
				break;

			default:
				positions = null;
				break;
		}
		slotPositions = positions;
		players = new Combatant[playerCount];
		for (int i = 0; i < playerCount; i++)
		{
			players[i] = new Combatant();
			players[i].stats = (Hero) availPlayers.elementAt(i);
			int[] statParams = players[i].stats.getEquipSlots();

			players[i].setSlot(0);
			players[i].setPosX(slotPositions[i * 2]);
			players[i].setPosY(slotPositions[i * 2 + 1] + baseOffset);
			players[i].setLevel(statParams[1]);
			players[i].sprite = loadSprite(players[i].sprite, "", players[i].stats.faceName, 32, 66);
			players[i].sprite.setFrame(1);
			players[i].update();
		}
	}

	/**
	 * Lists inventory entries with usage type 0 or 1 and their counts. With an empty list the
	 * cursor fields keep their previous values.
	 */
	private void loadItemList()
	{
		try
		{
			itemList.removeAllElements();
			itemCounts.removeAllElements();
			int entryCount = inventory.itemEntries.size();

			for (int i = 0; i < entryCount; i++)
			{
				int[] entry = (int[]) inventory.itemEntries.elementAt(i);
				Item item = RPGMIDlet.instance.inventory.getItem(entry[0]);
				if (item.usageType != 0 && item.usageType != 1)
				{
					continue;
				}
				itemList.addElement(item);
				itemCounts.addElement(new Integer(entry[1]));
			}
			if (itemList.size() > 0)
			{
				itemIndex = 0;
				itemCount = itemList.size();
				pageIndex = 0;
				// Pages round up: 7 items at 3 per page give 3 pages.
				pageCount = itemList.size() / itemsPerPage;
				if (itemList.size() % itemsPerPage > 0)
				{
					pageCount += 1;
				}
			}
		}
		catch (Exception exception)
		{
			System.err.println("讀取可用道具錯誤！");
			exception.printStackTrace();
		}
	}

	/**
	 * Resolves hit, damage and critical for every target before the animation plays. The effects
	 * themselves are applied later by applyResults.
	 */
	private void setupTargets()
	{
		for (int i = 0; i < hitFlags.length; i++)
		{
			hitFlags[i] = false;
			numberHit[i] = false;
		}
		resultCount = 0;
		switch (targetMode)
		{
			case 1:
			case 3:
			case 7:
				engine.resolveAttack(activeActor, players[activeActor.tag]);
				hitFlags[0] = engine.isHit();
				// Number slots are filled in order, while in group modes hitFlags is indexed by
				// combatant.
				numberHit[resultCount] = engine.isHit();
				criticalHit = engine.isCritical();
				setDamageNumber(resultCount, engine.getDamage(), players[activeActor.tag].animation, 0);
				resultCount = 1;
				break;
			case 2:
			case 4:
				for (int i = 0; i < playerCount; i++)
				{
					engine.resolveAttack(activeActor, players[i]);
					hitFlags[i] = engine.isHit();
					numberHit[resultCount] = engine.isHit();
					criticalHit = engine.isCritical();
					// Kind 2 shows no number over downed players; kind 4 shows one over every
					// player.
					if (targetMode == 2)
					{
						if (!isDead(players[i]))
						{
							setDamageNumber(resultCount, engine.getDamage(), players[i].animation, 0);
							++resultCount;
						}
					}
					else if (targetMode == 4)
					{
						setDamageNumber(resultCount, engine.getDamage(), players[i].animation, 0);
						++resultCount;
					}
				}
				break;
			case 5:
			case 8:
				engine.resolveAttack(activeActor, monsters[activeActor.tag]);
				hitFlags[0] = engine.isHit();
				numberHit[resultCount] = engine.isHit();
				criticalHit = engine.isCritical();
				setDamageNumber(resultCount, engine.getDamage(), monsters[activeActor.tag].animation, 1);
				resultCount = 1;
				break;
			case 6:
				for (int i = 0; i < monsterCount; i++)
				{
					// Hidden monsters are left out of group attacks.
					if (!monsters[i].animation.visible)
					{
						continue;
					}
					engine.resolveAttack(activeActor, monsters[i]);
					hitFlags[i] = engine.isHit();
					numberHit[resultCount] = engine.isHit();
					criticalHit = engine.isCritical();
					setDamageNumber(resultCount, engine.getDamage(), monsters[i].animation, 1);
					resultCount++;
				}
				break;
		}
		if (activeActor.type == 0)
		{
			// A critical basic attack shows its own text instead of the skill name.
			if (criticalHit)
			{
				message = UiStrings.getCriticalHitText();
			}
			else
			{
				message = selectedSkill.displayName;
			}
		}
		else if (activeActor.type == 1)
		{
			message = selectedSkill.displayName;
		}
		else if (activeActor.type == 2)
		{
			message = selectedItem.displayName;
		}
	}

	/**
	 * Applies the resolved effects once the numbers have finished. Monsters that die are queued
	 * for the fade.
	 */
	private void applyResults()
	{
		for (int i = 0; i < hitFlags.length; i++)
		{
			immuneFlags[i] = false;
		}
		resultCount = 0;
		if (activeActor.type == 1 || activeActor.type == 0)
		{
			switch (targetMode)
			{
				case 1:
				case 7:
					// Skills and attacks take effect only on targets that were hit. Items below
					// always take effect.
					if (hitFlags[0])
					{
						engine.applyEffects(activeActor, players[activeActor.tag]);
					}
					players[activeActor.tag].update();
					resultCount = 1;
					break;
				case 2:
					for (int i = 0; i < playerCount; i++)
					{
						if (!isDead(players[i]))
						{
							if (hitFlags[i])
							{
								engine.applyEffects(activeActor, players[i]);
							}
							players[i].update();
							resultCount++;
						}
					}
					break;
				case 3:
					if (isDead(players[activeActor.tag]))
					{
						if (hitFlags[0])
						{
							engine.applyEffects(activeActor, players[activeActor.tag]);
						}
						players[activeActor.tag].update();
					}
					resultCount = 1;
					break;
				case 4:
					for (int i = 0; i < playerCount; i++)
					{
						if (isDead(players[i]))
						{
							if (hitFlags[i])
							{
								engine.applyEffects(activeActor, players[i]);
							}
							players[i].update();
						}
						resultCount++;
					}
					break;
				case 5:
				case 8:
					if (hitFlags[0])
					{
						engine.applyEffects(activeActor, monsters[activeActor.tag]);
						immuneFlags[resultCount] = BattleEngine.hasAttacked;
					}
					monsters[activeActor.tag].update();
					if (isDead(monsters[activeActor.tag]))
					{
						// Five frames of fade before the monster is hidden. Its immune label is
						// cleared so it is not drawn on a dying monster.
						pendingFrames = 5;
						pendingRemove[activeActor.tag] = true;
						deathPending = true;
						immuneFlags[resultCount] = false;
					}
					else
					{
						resultCount = 1;
					}
					break;
				case 6:
					for (int i = 0; i < monsterCount; i++)
					{
						if (!isDead(monsters[i]))
						{
							if (hitFlags[i])
							{
								engine.applyEffects(activeActor, monsters[i]);
								immuneFlags[i] = BattleEngine.hasAttacked;
							}
							monsters[i].update();
							if (isDead(monsters[i]))
							{
								pendingFrames = 5;
								pendingRemove[i] = true;
								deathPending = true;
								immuneFlags[i] = false;
							}
						}
						setDamageNumber(resultCount, engine.getDamage(), monsters[i].animation, 1);
						resultCount++;
					}
					break;
			}
		}
		else if (activeActor.type == 2)
		{
			switch (targetMode)
			{
				case 1:
				case 7:
					engine.applyEffects(activeActor, players[activeActor.tag]);
					players[activeActor.tag].update();
					resultCount = 1;
					break;
				case 2:
					for (int i = 0; i < playerCount; i++)
					{
						if (!isDead(players[i]))
						{
							engine.applyEffects(activeActor, players[i]);
							players[i].update();
							resultCount++;
						}
					}
					break;
				case 3:
					if (isDead(players[activeActor.tag]))
					{
						engine.applyEffects(activeActor, players[activeActor.tag]);
						players[activeActor.tag].update();
					}
					resultCount = 1;
					break;
				case 4:
					for (int i = 0; i < playerCount; i++)
					{
						if (isDead(players[i]))
						{
							engine.applyEffects(activeActor, players[i]);
							players[i].update();
						}
						resultCount++;
					}
					break;
				case 5:
					engine.applyEffects(activeActor, monsters[activeActor.tag]);
					immuneFlags[resultCount] = BattleEngine.hasAttacked;
					monsters[activeActor.tag].update();
					if (isDead(monsters[activeActor.tag]))
					{
						pendingFrames = 5;
						pendingRemove[activeActor.tag] = true;
						deathPending = true;
						immuneFlags[resultCount] = false;
					}
					else
					{
						resultCount = 1;
					}
					break;
				case 6:
					for (int i = 0; i < monsterCount; i++)
					{
						if (!isDead(monsters[i]))
						{
							engine.applyEffects(activeActor, monsters[i]);
							immuneFlags[i] = BattleEngine.hasAttacked;
							monsters[i].update();
							if (isDead(monsters[i]))
							{
								pendingFrames = 5;
								pendingRemove[i] = true;
								deathPending = true;
								immuneFlags[i] = false;
							}
						}
						setDamageNumber(resultCount, engine.getDamage(), monsters[i].animation, 1);
						resultCount++;
					}
					break;
			}
		}
	}

	private void tickAnimation()
	{
		// Advances blinkFrame every 15 frames, about half a second at the 33 ms sleep, cycling 0
		// to 8.
		if (--blinkCounter == 0)
		{
			blinkCounter = 15;
			blinkFrame = (blinkFrame + 1) % 9;
		}
	}

	/**
	 * Sets the message line for the current menu level.
	 */
	private void updateMessage()
	{
		switch (subMenu)
		{
			case 0:
				message = UiStrings.getCommandName(commandIndex);
				break;
			case 1:
				switch (targetMode)
				{
					case 1:
					case 3:
						message = new StringBuffer().append(UiStrings.getTargetPrefix()).append(players[targetIndex].stats.name).toString();
						break;
					case 2:
					case 4:
						message = UiStrings.getAllyTeamText();
						break;
					case 5:
					case 8:
						message = monsters[targetIndex].stats.name;
						break;
					case 6:
						message = UiStrings.getEnemyTeamText();
						break;
					case 7:
						message = new StringBuffer().append(UiStrings.getTargetPrefix()).append(players[selectedPlayer].stats.name).toString();
						break;
				}
				break;
			case 2:
				if (skillList.size() > 0)
				{
					// The skill list is shown in reverse: skillIndex 0 is the last element of
					// skillList. The paint and confirm code use the same mapping.
					message = ((Skill) skillList.elementAt(skillList.size() - 1 - skillIndex)).name;
				}
				break;
			case 3:
				if (itemList.size() > 0)
				{
					message = ((Item) itemList.elementAt(itemIndex)).name;
				}
				break;
		}
	}

	// loading screen: black stripes growing with the load step
	private void paintLoadingStripes()
	{
		if (bgMode != 1 && bgMode == 2)
		{
			graphics.setColor(0);
			// Each 10-pixel band gets loadStep black rows, so the screen fills as loading
			// advances. At step 4, four rows of every ten are black.
			for (int y = 0; y < TitleScreen.designHeight / 10; y++)
			{
				graphics.fillRect(0, y * 10, TitleScreen.designWidth, loadStep);
			}
		}
	}

	/**
	 * Releases the player even when stop() fails, so the next call starts from nothing.
	 */
	private void stopMusic()
	{
		if (bgmPlayer != null && bgmPlayer.getState() != Player.CLOSED)
		{
			try
			{
				bgmPlayer.stop();
			}
			catch (MediaException e)
			{
				System.err.println("music of background is field in closeMusic()!");
				e.printStackTrace();
			}
			bgmPlayer.close();
			bgmPlayer = null;
		}
	}

	/**
	 * Draw order sets layering: backdrop, actors, monster status, command icons, text, cursors,
	 * HUD, lists, then the effect animation and numbers on top.
	 */
	final void paintFrame()
	{
		paintBackdrop(this.graphics);
		paintActors();
		paintMonsters();
		paintMenuIcons();
		paintMessage(this.graphics);
		if (state == 1)
		{
			switch (subMenu)
			{
				case 0:
					drawCursor(players[selectedPlayer].animation, false, 0, 5);
					break;
				case 1:
					drawCursor(players[selectedPlayer].animation, true, 0, 5);
					switch (targetMode)
					{
						case 1:
						case 3:
							drawCursor(players[targetIndex].animation, false, -5, 5);
							break;
						case 2:
						case 4:
							for (int i = 0; i < playerCount; i++)
							{
								drawCursor(players[i].animation, false, -5, 5);
							}
							break;
						case 5:
							drawCursor(monsters[targetIndex].animation, false, 0, 5);
							break;
						case 6:
							for (int i = 0; i < monsterCount; i++)
							{
								if (!isDead(monsters[i]) && monsters[i].animation.visible)
								{
									drawCursor(monsters[i].animation, false, 0, 5);
								}
							}
							break;
						case 7:
							drawCursor(players[selectedPlayer].animation, false, -5, 5);
							break;
					}
					break;
				case 2:
					drawCursor(players[selectedPlayer].animation, false, 0, 5);
					break;
				case 3:
					drawCursor(players[selectedPlayer].animation, false, 0, 5);
					break;
			}
		}
		if (state != 2)
		{
			drawPlayerHud(this.graphics, selectedPlayer);
		}
		else
		{
			drawPlayerHud(this.graphics, focusIndex);
		}
		switch (shownList)
		{
			case 2:
				updateMessage();
				if (this.skillList.size() > 0)
				{
					Graphics g = this.graphics;
					Sprite sprite = this.skillIconSprite;

					if (skillList.size() > 0)
					{
						// The last page shows only the remainder: 7 skills at 3 per page leave 1
						// on page 3.
						int shownCount = skillPage == skillPageCount - 1 ? (skillList.size() % skillsPerPage != 0 ? skillList.size() % skillsPerPage : skillsPerPage) : skillsPerPage;
						for (int slot = 0; slot < shownCount; slot++)
						{
							int index = skillPage * skillsPerPage + slot;
							Skill skill = (Skill) skillList.elementAt(skillList.size() - 1 - index);
							int x = slot % columnCount;
							int y = slot / columnCount;

							g.setColor(0xffffff);
							if (skillIndex == index)
							{
								g.drawRGB(highlightPixels, 0, highlightWidth, menuX + sprite.getWidth() + 2 + x * 88, menuY + y * 19, highlightWidth, highlightHeight, true);
								g.setColor(0xffcc33);
							}
							sprite.setFrame(skill.iconFrame);
							sprite.setPosition(menuX + 2 + x * 88, menuY + 1 + y * 19);
							sprite.paint(g);

							// Skills costing more MP than the hero has are greyed out but still
							// listed.
							if (players[selectedPlayer].stats.getMp() < skill.cost)
							{
								g.setColor(0x666666);
							}
							g.drawString(skill.displayName, menuX + sprite.getWidth() + 3 + x * 88, menuY + y * 19, 20);
							drawNumber(g, blueNumberSprite, skill.cost, menuX + sprite.getWidth() + 76 + x * 88, menuY + 5 + y * 19, -1, 24, true);
						}
						if (skillPage > 0)
						{
							upDownSprite.setFrame(0);
							upDownSprite.setPosition(menuX + 82, menuY - 3);
							upDownSprite.paint(g);
						}
						if (skillPage < skillPageCount - 1)
						{
							upDownSprite.setFrame(1);
							upDownSprite.setPosition(menuX + 82, TitleScreen.offsetY + 200 - upDownSprite.getHeight());
							upDownSprite.paint(g);
						}
					}
				}
				break;
			case 3:
			{
				updateMessage();
				Graphics g = this.graphics;
				Sprite sprite = this.itemIconSprite;

				if (itemList.size() > 0)
				{
					int shownCount = pageIndex == pageCount - 1 ? (itemList.size() % itemsPerPage != 0 ? itemList.size() % itemsPerPage : itemsPerPage) : itemsPerPage;
					for (int slot = 0; slot < shownCount; slot++)
					{
						int index = pageIndex * itemsPerPage + slot;
						int x = slot % columnCount;
						int y = slot / columnCount;
						g.setColor(0xffffff);
						if (itemIndex == index)
						{
							g.drawRGB(highlightPixels, 0, highlightWidth, menuX + sprite.getWidth() + 2 + x * 88, menuY + y * 19, highlightWidth, highlightHeight, true);
							g.setColor(0xffcc33);
						}
						Item item = (Item) itemList.elementAt(index);
						// An item listing the hero's id among its barredHeroIds is greyed out, and
						// the confirm code refuses it for that hero.
						if (item.barredHeroIds != null)
						{
							for (int i = 0; i < item.barredHeroIds.length; i++)
							{
								if (item.barredHeroIds[i] == players[selectedPlayer].stats.id)
								{
									g.setColor(0x666666);
									break;
								}
							}
						}
						sprite.setFrame(item.iconFrame);
						sprite.setPosition(menuX + 2 + x * 88, menuY + 1 + y * 19);
						sprite.paint(g);

						g.drawString(item.displayName, menuX + sprite.getWidth() + 3 + x * 88, menuY + y * 19, 20);
						int count = ((Integer) itemCounts.elementAt(index)).intValue();
						drawNumber(g, smallWhiteNumber, count, menuX + sprite.getWidth() + 76 + x * 88, menuY + 5 + y * 19, -1, 24, true);
					}
					if (pageIndex > 0)
					{
						upDownSprite.setFrame(0);
						upDownSprite.setPosition(menuX + 82, menuY - 3);
						upDownSprite.paint(g);
					}
					if (pageIndex < pageCount - 1)
					{
						upDownSprite.setFrame(1);
						upDownSprite.setPosition(menuX + 82, TitleScreen.offsetY + 200 - upDownSprite.getHeight());
						upDownSprite.paint(g);
					}
				}
				break;
			}
		}
		if (state == 2)
		{
			if (actorSide == 0)
			{
				if (effectTimer > 0)
				{
					Animation animation = Animation.loadAnimation(effectAnimation);
					AnimSprite sprites[] = new AnimSprite[playerCount + monsterCount];
					for (int i = 0; i < playerCount; i++)
					{
						sprites[i] = players[i].animation;
						sprites[i].setAnchor(players[i].getPosX() + sprites[i].getWidth() / 2, players[i].getPosY() + sprites[i].getHeight() / 2);
						// The actor is flagged acting; targets are flagged targeted, and also
						// struck when hit.
						if (i == actionOrder[actionIndex][1])
						{
							sprites[i].acting = true;
						}
						else
						{
							sprites[i].acting = false;
						}
						sprites[i].targeted = false;
						sprites[i].struck = false;
					}
					switch (targetMode)
					{
						case 1:
						case 3:
						case 7:
							for (int i = 0; i < playerCount; i++)
							{
								if (i == activeActor.tag)
								{
									sprites[i].targeted = true;
									sprites[i].struck = true;
								}
							}
							for (int i = 0; i < monsterCount; i++)
							{
								sprites[playerCount + i] = monsters[i].animation;
								sprites[playerCount + i].setAnchor(monsters[i].getPosX() + sprites[playerCount + i].getWidth() / 2, monsters[i].getPosY() + sprites[playerCount + i].getHeight() / 2);
								sprites[playerCount + i].acting = false;
								sprites[playerCount + i].targeted = false;
								sprites[playerCount + i].struck = false;
							}
							break;
						case 2:
						case 4:
							for (int i = 0; i < playerCount; i++)
							{
								if (isDead(players[i]) == false)
								{
									sprites[i].targeted = true;
									sprites[i].struck = true;
								}
							}
							for (int i = 0; i < monsterCount; i++)
							{
								sprites[playerCount + i] = monsters[i].animation;
								sprites[playerCount + i].setAnchor(monsters[i].getPosX() + sprites[playerCount + i].getWidth() / 2, monsters[i].getPosY() + sprites[playerCount + i].getHeight() / 2);
								sprites[playerCount + i].acting = false;
								sprites[playerCount + i].targeted = false;
								sprites[playerCount + i].struck = false;
							}
							break;
						case 5:
							for (int i = 0; i < monsterCount; i++)
							{
								sprites[playerCount + i] = monsters[i].animation;
								sprites[playerCount + i].setAnchor(monsters[i].getPosX() + sprites[playerCount + i].getWidth() / 2, monsters[i].getPosY() + sprites[playerCount + i].getHeight() / 2);
								sprites[playerCount + i].acting = false;
								if (i == activeActor.tag)
								{
									sprites[playerCount + i].targeted = true;
									if (hitFlags[0] == true)
									{
										sprites[playerCount + i].struck = true;
										// A hit target gets a fresh copy of its sprite linked in.
										// A tinted skill lends it colour and blend mode.
										AnimSprite hitSprite = AnimSprite.loadSprite(monsters[i].stats.hitAnimation);
										if (GameData.debugMode)
										{
											hitSprite.useBuffer = false;
										}
										else if (selectedItem == null && selectedSkill.tintEnabled == true)
										{
											hitSprite.setTint(selectedSkill.tintColor);
											hitSprite.forceRedraw = true;
											hitSprite.blendMode = selectedSkill.blendMode;
										}
										sprites[playerCount + i].setLinked(hitSprite);
									}
									else
									{
										sprites[playerCount + i].struck = false;
									}
								}
								else
								{
									sprites[playerCount + i].targeted = false;
									sprites[playerCount + i].struck = false;
								}
							}
							break;
						case 6:
							for (int i = 0; i < monsterCount; i++)
							{
								sprites[playerCount + i] = monsters[i].animation;
								sprites[playerCount + i].setAnchor(monsters[i].getPosX() + sprites[playerCount + i].getWidth() / 2, monsters[i].getPosY() + sprites[playerCount + i].getHeight() / 2);
								sprites[playerCount + i].acting = false;
								if (false == isDead(monsters[i]))
								{
									sprites[playerCount + i].targeted = true;
									if (hitFlags[i] == true)
									{
										sprites[playerCount + i].struck = true;
										AnimSprite hitSprite = AnimSprite.loadSprite(monsters[i].stats.hitAnimation);
										if (GameData.debugMode)
										{
											hitSprite.useBuffer = false;
										}
										else if (!GameData.debugMode)
										{
											if (selectedItem == null && selectedSkill.tintEnabled == true)
											{
												hitSprite.setTint(selectedSkill.tintColor);
												hitSprite.forceRedraw = true;
												hitSprite.blendMode = selectedSkill.blendMode;
											}
										}
										sprites[playerCount + i].setLinked(hitSprite);
									}
									else
									{
										sprites[playerCount + i].struck = false;
									}
								}
								else
								{
									sprites[playerCount + i].targeted = false;
									sprites[playerCount + i].struck = false;
								}
							}
							break;
					}
					animation.setSprites(sprites);
					// The animation is played with the translation reset to the screen origin.
					this.graphics.translate(0 - this.graphics.getTranslateX(), 0 - this.graphics.getTranslateY());
					animation.play(RPGMIDlet.instance.titleScreen, this.graphics, this);
					System.gc();
				}
			}
			else if (actorSide == 1)
			{
				if (effectTimer > 0)
				{
					Animation animation = Animation.loadAnimation(effectAnimation);
					AnimSprite sprites[] = new AnimSprite[monsterCount + playerCount];
					for (int i = 0; i < monsterCount; i++)
					{
						sprites[i] = monsters[i].animation;
						sprites[i].setAnchor(monsters[i].getPosX() + sprites[i].getWidth() / 2, monsters[i].getPosY() + sprites[i].getHeight() / 2);
						if (i == actionOrder[actionIndex][1])
						{
							sprites[i].acting = true;
						}
						else
						{
							sprites[i].acting = false;
						}
						sprites[i].targeted = false;
						sprites[i].struck = false;
					}
					switch (targetMode)
					{
						case 1:
							for (int i = 0; i < playerCount; i++)
							{
								sprites[monsterCount + i] = players[i].animation;
								sprites[monsterCount + i].setAnchor(players[i].getPosX() + sprites[monsterCount + i].getWidth() / 2, players[i].getPosY() + sprites[monsterCount + i].getHeight() / 2);
								sprites[monsterCount + i].acting = false;
								if (i == activeActor.tag)
								{
									sprites[monsterCount + i].targeted = true;
									if (hitFlags[0] == true)
									{
										sprites[monsterCount + i].struck = true;
										AnimSprite hitSprite = AnimSprite.loadSprite(players[i].stats.hitAnimation);
										if (GameData.debugMode)
										{
											hitSprite.useBuffer = false;
										}
										else if (!GameData.debugMode)
										{
											if (selectedSkill.tintEnabled == true)
											{
												hitSprite.setTint(selectedSkill.tintColor);
												hitSprite.forceRedraw = true;
												hitSprite.blendMode = selectedSkill.blendMode;
											}
										}
										sprites[monsterCount + i].setLinked(hitSprite);
									}
									else
									{
										sprites[monsterCount + i].struck = false;
									}
								}
								else
								{
									sprites[monsterCount + i].targeted = false;
									sprites[monsterCount + i].struck = false;
								}
							}
							break;
						case 2:
							for (int i = 0; i < playerCount; i++)
							{
								sprites[monsterCount + i] = players[i].animation;
								sprites[monsterCount + i].setAnchor(players[i].getPosX() + sprites[monsterCount + i].getWidth() / 2, players[i].getPosY() + sprites[monsterCount + i].getHeight() / 2);
								sprites[monsterCount + i].acting = false;
								if (!isDead(players[i]))
								{
									sprites[monsterCount + i].targeted = true;
									if (hitFlags[i] == true)
									{
										sprites[monsterCount + i].struck = true;
										AnimSprite hitSprite = AnimSprite.loadSprite(players[i].stats.hitAnimation);
										if (GameData.debugMode)
										{
											hitSprite.useBuffer = false;
										}
										else if (!GameData.debugMode)
										{
											if (selectedSkill.tintEnabled == true)
											{
												hitSprite.setTint(selectedSkill.tintColor);
												hitSprite.forceRedraw = true;
												hitSprite.blendMode = selectedSkill.blendMode;
											}
										}
										sprites[monsterCount + i].setLinked(hitSprite);
									}
									else
									{
										sprites[monsterCount + i].struck = false;
									}
								}
								else
								{
									sprites[monsterCount + i].targeted = false;
									sprites[monsterCount + i].struck = false;
								}
							}
							break;
						case 5:
						case 8:
							for (int i = 0; i < monsterCount; i++)
							{
								if (i == activeActor.tag)
								{
									sprites[i].targeted = true;
									sprites[i].struck = true;
								}
							}
							for (int i = 0; i < playerCount; i++)
							{
								sprites[monsterCount + i] = players[i].animation;
								sprites[monsterCount + i].setAnchor(players[i].getPosX() + sprites[monsterCount + i].getWidth() / 2, players[i].getPosY() + sprites[monsterCount + i].getHeight() / 2);
								sprites[monsterCount + i].acting = false;
								sprites[monsterCount + i].targeted = false;
								sprites[monsterCount + i].struck = false;
							}
							break;
						case 6:
							for (int i = 0; i < monsterCount; i++)
							{
								if (!isDead(monsters[i]))
								{
									sprites[i].targeted = true;
									sprites[i].struck = true;
								}
							}

							for (int i = 0; i < playerCount; i++)
							{
								sprites[monsterCount + i] = players[i].animation;
								sprites[monsterCount + i].setAnchor(players[i].getPosX() + sprites[monsterCount + i].getWidth() / 2, players[i].getPosY() + sprites[monsterCount + i].getHeight() / 2);
								sprites[monsterCount + i].acting = false;
								sprites[monsterCount + i].targeted = false;
								sprites[monsterCount + i].struck = false;
							}
							break;
					}
					animation.setSprites(sprites);
					this.graphics.translate(0 - this.graphics.getTranslateX(), 0 - this.graphics.getTranslateY());
					animation.play(RPGMIDlet.instance.titleScreen, this.graphics, this);
					System.gc();
				}
			}
			if (damageShowing)
			{
				for (int i = 0; i < resultCount; i++)
				{
					if (numberHit[i] == true)
					{
						int entry[] = damageEntries[i];
						int digits[] = digitBuffer[i];
						Sprite font = null;
						if (entry[0] >= 0)
						{
							font = whiteNumberSprite;
						}
						else if (entry[0] < 0)
						{
							font = greenNumberSprite;
						}
						// Critical hits use the large font for every number of the action.
						if (criticalHit == true)
						{
							font = largeNumberSprite;
						}
						int offsets[] = getBounceOffsets(entry[3], entry[4]);
						if (offsets != null)
						{
							// Digits are stored least significant first from index 1. Drawing from
							// the highest index puts the most significant digit leftmost, one
							// sprite width per step, lifted in 3-pixel steps from the bounce
							// table.
							for (int j = entry[3]; j >= 1; j--)
							{
								int x = font.getWidth() * j;
								drawNumber(this.graphics, font, digits[j], entry[1] - x, entry[2] - offsets[j - 1] * 3, 0, 24, true);
							}
						}
					}
					else
					{
						int entry[] = damageEntries[i];
						int offsets[] = getBounceOffsets(0, entry[4]);
						if (offsets != null)
						{
							missSprite.setPosition(entry[1] - missSprite.getWidth() / 2, entry[2] - offsets[0] * 3);
							missSprite.paint(this.graphics);
						}
					}
				}
			}
			// Immune labels appear after the numbers, on targets the effect did not reach.
			if (hitEffectDone)
			{
				for (int i = 0; i < resultCount; i++)
				{
					if (immuneFlags[i] == true)
					{
						int entry[] = damageEntries[i];
						int offsets[] = getBounceOffsets(0, entry[4]);
						if (offsets != null)
						{
							immuneSprite.setPosition(entry[1] - immuneSprite.getWidth() / 2, entry[2] - offsets[0] * 3);
							immuneSprite.paint(this.graphics);
						}
					}
				}
			}
			// dying monsters fade out step by step
			for (int i = 0; i < monsterCount; i++)
			{
				if (pendingRemove[i])
				{
					monsters[i].animation.visible = true;
					if (GameData.debugMode)
					{
						monsters[i].animation.useBuffer = false;
					}
					else
					{
						monsters[i].animation.forceRedraw = true;
						// Each painted frame lowers the tint's top alpha byte by 50 and keeps the
						// colour channels white. updateBattle hides the sprite after the pending
						// frame count runs out.
						int alpha = (monsters[i].animation.tint >>> 24);
						alpha = Math.max(alpha - 50, 0);
						alpha = alpha << 24;
						alpha = alpha | 0xffffff;
						monsters[i].animation.setTint(alpha);
					}
				}
			}
		}
	}

	public final void paint(Graphics g)
	{
		paintMessage(g);
		drawPlayerHud(g, focusIndex);
	}

	/**
	 * Draws the party portraits, with the selected one last so it sits on top, next to its HP and
	 * MP bars and values.
	 */
	public final void drawPlayerHud(Graphics g, int selected)
	{
		int i = playerCount - 1;
		for (int k = 0; i >= 0; --i)
		{
			players[i].clampStats();
			if (i != selected)
			{
				players[i].sprite.setFrame(1);
				// Unselected portraits stack 15 pixels right and 5 pixels lower per place.
				players[i].sprite.setPosition(k * 15 + 2, TitleScreen.offsetY + 200 - 66 + (playerCount - 1 - k) * 5);
				players[i].sprite.paint(g);
				k++;
			}
		}
		players[selected].sprite.setFrame(0);
		players[selected].sprite.setPosition((playerCount - 1) * 15 + 2, TitleScreen.offsetY + 200 - 66);
		players[selected].sprite.paint(g);
		vBarSprite.setPosition(menuX - 14, TitleScreen.offsetY + 200 - vBarSprite.getHeight());
		vBarSprite.paint(g);
		vBarSprite.setPosition(menuX - 7, TitleScreen.offsetY + 200 - vBarSprite.getHeight());
		vBarSprite.paint(g);
		drawBar(g, vBarHpSprite, players[selected].stats.getHp(), players[selected].getMaxHp(), menuX - 14 + 1, vBarSprite.getY() + vBarSprite.getHeight() - 1, vBarSprite.getHeight() - 2, false);
		drawBar(g, vBarMpSprite, players[selected].stats.getMp(), players[selected].getMaxMp(), menuX - 7 + 1, vBarSprite.getY() + vBarSprite.getHeight() - 1, vBarSprite.getHeight() - 2, false);
		drawNumber(g, smallWhiteNumber, players[selected].stats.getHp(), menuX - 14, vBarSprite.getY(), 0, 36, false);
		drawNumber(g, smallWhiteNumber, players[selected].stats.getMp(), menuX - 7, vBarSprite.getY(), 0, 36, false);
	}

	public final void paintBackdrop(Graphics g)
	{
		backdropSprite.paint(g);
	}

	public final void paintActors()
	{
		for (int i = 0; i < this.playerCount; i++)
		{
			if (canAct(players[i]))
			{
				players[i].animation.advanceFrame();
			}
			players[i].animation.paint(graphics);
			// Bars and status icons over players are hidden while actions play.
			if (this.state != 2)
			{
				barSprite.setPosition(players[i].animation.posX + (players[i].animation.getWidth() - barSprite.getWidth()) / 2, players[i].animation.posY + players[i].animation.getHeight() + 3);
				barSprite.paint(graphics);
				drawBar(graphics, hpBarSprite, players[i].stats.getHp(), players[i].getMaxHp(), barSprite.getX() + 1, barSprite.getY() + 1, barSprite.getWidth() - 2, true);
				drawBar(graphics, mpBarSprite, players[i].stats.getMp(), players[i].getMaxMp(), barSprite.getX() + 1, barSprite.getY() + 4, barSprite.getWidth() - 2, true);
				Vector status = players[i].effects;
				if (status != null)
				{
					for (int j = 0; j < status.size(); j++)
					{
						StatusEffect statusEffect = (StatusEffect) status.elementAt(j);
						if (statusEffect != null && statusEffect.slot >= 0)
						{
							stateIconSprite.setFrame(statusEffect.slot);
							stateIconSprite.setPosition(players[i].animation.posX + stateIconSprite.getWidth() * j, barSprite.getY() - 2 - stateIconSprite.getHeight());
							stateIconSprite.paint(graphics);
						}
					}
				}
			}
		}
	}

	public final void paintMonsters()
	{
		int i = 0;
		for (; i < monsterCount; i++)
		{
			monsters[i].animation.paint(graphics);
			monsters[i].animation.advanceFrame();
		}
		for (i = 0; i < monsterCount; i++)
		{
			if (isDead(monsters[i]) || !monsters[i].animation.visible)
			{
				continue;
			}
			Vector status = monsters[i].effects;
			if (status != null && status.size() > 0)
			{
				// monsters cycle through their status icons
				StatusEffect statusEffect = (StatusEffect) status.elementAt(blinkFrame % status.size());
				if (statusEffect != null && statusEffect.slot >= 0)
				{
					stateIconSprite.setFrame(statusEffect.slot);
					// The icon bobs slowly as blinkCounter counts down.
					stateIconSprite.setPosition(monsters[i].getPosX(), monsters[i].getPosY() + (monsters[i].animation.getHeight() / 2 + blinkCounter) / 4);
					stateIconSprite.paint(graphics);
				}
			}
		}
	}

	/**
	 * Shows the commands already chosen and the ring of commands for the current player. Frames
	 * 0-4 are plain icons and frames 5-9 their highlighted forms.
	 */
	final void paintMenuIcons()
	{
		int i;
		if (state == 1)
		{
			for (i = 0; i <= selectedPlayer; i++)
			{
				if (i != selectedPlayer)
				{
					switch (players[i].type)
					{
						case 0:
							menuIconSprite.setFrame(5);
							break;
						case 1:
							menuIconSprite.setFrame(6);
							break;
						case 2:
							menuIconSprite.setFrame(7);
							break;
					}
					if (!isDead(players[i]) && canAct(players[i]))
					{
						menuIconSprite.setPosition(slotPositions[i << 1] + commandIconOffsets[2], slotPositions[(i << 1) + 1] + baseOffset + commandIconOffsets[3]);
						menuIconSprite.paint(graphics);
					}
				}
				else if (subMenu != 0)
				{
					// In target selection, prevSubMenu tells whether the choice came from the
					// skill or the item list.
					boolean fromSkillList = subMenu == 2 || (subMenu == 1 && prevSubMenu == 2);
					boolean fromItemList = subMenu == 3 || (subMenu == 1 && prevSubMenu == 3);
					if (fromSkillList)
					{
						menuIconSprite.setFrame(6);
					}
					else if (fromItemList)
					{
						menuIconSprite.setFrame(7);
					}
					else if (subMenu == 1)
					{
						menuIconSprite.setFrame(5);
					}
					menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[2], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[3]);
					menuIconSprite.paint(graphics);
				}
				else if (slideStep < 5)
				{
					// command icons slide out from the centre
					for (int j = 4; j >= 0; --j)
					{
						menuIconSprite.setFrame(j);
						switch (j)
						{
							case 0:
								menuIconSprite.setFrame(5);
								menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[j << 1], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[(j << 1) + 1]);
								break;
							case 1:
								menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[j << 1] - commandSlideSteps[slideStep], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[(j << 1) + 1]);
								break;
							case 2:
								menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[j << 1] + commandSlideSteps[slideStep], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[(j << 1) + 1]);
								break;
							case 3:
								menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[j << 1], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[(j << 1) + 1] - commandSlideSteps[slideStep]);
								break;
							case 4:
								menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[j << 1], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[(j << 1) + 1] + commandSlideSteps[slideStep]);
								break;
						}
						menuIconSprite.paint(graphics);
					}
					// The slide moves one step per painted frame and finishes after 5.
					slideStep++;
				}
				else
				{
					for (int j = 0; j < 5; j++)
					{
						if (j == commandIndex)
						{
							menuIconSprite.setFrame(j + 5);
							menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[j << 1], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[(j << 1) + 1]);
							menuIconSprite.paint(graphics);
						}
						else
						{
							menuIconSprite.setFrame(j);
							menuIconSprite.setPosition(slotPositions[selectedPlayer << 1] + commandIconOffsets[j << 1], slotPositions[(selectedPlayer << 1) + 1] + baseOffset + commandIconOffsets[(j << 1) + 1]);
							menuIconSprite.paint(graphics);
						}
					}
				}
			}
		}
	}

	/**
	 * Advances one frame of the current state. Only the action round has steps.
	 */
	final void updateBattle()
	{
		int i;
		switch (state)
		{
			case 1:
				tickAnimation();
				break;
			case 2:
				tickAnimation();
				switch (battleStep)
				{
					case 0:
						if (actionOrder[actionIndex][0] == 0)
						{
							focusIndex = actionOrder[actionIndex][1];
							activeActor = players[actionOrder[actionIndex][1]];
							actorSide = 0;
						}
						else if (actionOrder[actionIndex][0] == 1)
						{
							activeActor = monsters[actionOrder[actionIndex][1]];
							actorSide = 1;
						}
						// A combatant that could act is re-checked here, so an effect of mode 1
						// gained earlier this round still stops it.
						if (activeActor.isReady())
						{
							activeActor.setReady(!StatusEffect.hasActiveMode(activeActor.effects, 1));
						}
						// Dead or hidden combatants are skipped without any animation.
						if (isDead(activeActor) || activeActor.animation.visible == false)
						{
							activeActor.statusApplied = false;
							battleStep = 3;
							break;
						}
						else if (!canAct(activeActor) || (actorSide == 0 ? skippedSide == 2 : skippedSide == 1))
						{
							activeActor.statusApplied = false;
							battleStep = 2;
							break;
						}

						activeActor.statusApplied = false;
						battleStep = 1;
						if (activeActor.type == 1 || activeActor.type == 0)
						{
							selectedSkill = new Skill(activeActor.itemId);
							targetMode = selectedSkill.targetType;
							effectAnimation = selectedSkill.animationId;
							switch (targetMode)
							{
								case 1:
									// A single target that has fallen is rolled forward to the
									// next living one. The loop relies on at least one valid
									// target remaining.
									while (isDead(players[activeActor.tag]))
									{
										activeActor.tag = (activeActor.tag + 1) % playerCount;
									}
									break;
								case 5:
									while (isDead(monsters[activeActor.tag]) || false == monsters[activeActor.tag].animation.visible)
									{
										activeActor.tag = (activeActor.tag + 1) % monsterCount;
									}
									break;
							}
						}
						else if (activeActor.type == 2)
						{
							selectedItem = RPGMIDlet.instance.inventory.getItem(activeActor.itemId);
							targetMode = selectedItem.targetType;
							effectAnimation = activeActor.stats.itemAnimation;
							switch (targetMode)
							{
								case 1:
									while (isDead(players[activeActor.tag]))
									{
										activeActor.tag = (activeActor.tag + 1) % playerCount;
									}
									break;
								case 5:
									while (isDead(monsters[activeActor.tag]) || false == monsters[activeActor.tag].animation.visible)
									{
										activeActor.tag = (activeActor.tag + 1) % monsterCount;
									}
									break;
							}
						}
						else if (activeActor.type == 3)
						{
							// Players marked 3 are in a party escape that was already rolled
							// before the round, so they do nothing here.
							if (actorSide == 0)
							{
								battleStep = 2;
							}
							else if (actorSide == 1)
							{
								// a monster tries to run away
								actionStartTime = System.currentTimeMillis();
								// The message stays up for 500 ms in step 5.
								monsterEscaped = BattleEngine.rollGroupHit(players, monsters);
								battleStep = 5;
								if (monsterEscaped == true)
								{
									message = activeActor.stats.name + UiStrings.getEscapeSuccessText();
									pendingFrames = 5;
									pendingRemove[actionOrder[actionIndex][1]] = true;
									deathPending = true;
								}
								else
								{
									message = activeActor.stats.name + UiStrings.getEscapeFailText();
								}
							}
						}
						else if (activeActor.type == 5)
						{
							// Type 5 is set by event 19 on a swapped-in hero, who sits out until a
							// new command is chosen.
							battleStep = 2;
						}
						break;
					case 1:
						if (activeActor.type == 1)
						{
							int mp = activeActor.stats.getMp() - selectedSkill.cost;
							activeActor.stats.setMp(mp < 0 ? 0 : mp);
							if (actionOrder[actionIndex][0] == 0)
							{
								activeActor.setState((byte) 3);
								shownList = 0;
							}
						}
						else if (activeActor.type == 2)
						{
							// Takes the item for real. It was returned at the round start, so the
							// count is right whether or not the actor got this far.
							inventory.removeItem(selectedItem.itemId, 1);
						}
						try
						{
							// The effect animation is painted only while effectTimer is positive,
							// and run() paints before it updates. Setting 1 here plays the
							// animation exactly once on the next frame. The update after that
							// drops the timer to 0 and starts the damage numbers.
							effectTimer = 1;
						}
						catch (Exception e)
						{
							System.err.println("load effect err!!");
							e.printStackTrace();
						}
						setupTargets();
						damageShowing = false;
						battleStep = 2;
						break;
					case 2:
						// A death or escape fades for 5 update frames before the monster is
						// hidden. Only then does it leave target selection and the victory check.
						if (deathPending && --pendingFrames == 0)
						{
							for (i = 0; i < pendingRemove.length; i++)
							{
								if (pendingRemove[i] == true)
								{
									monsters[i].animation.visible = false;
								}
								pendingRemove[i] = false;
							}
							deathPending = false;
						}
						if (hitEffectDone)
						{
							i = 0;
							for (int n = 0; n < resultCount; n++)
							{
								if (--damageEntries[n][4] > 0)
								{
									i = 1;
								}
							}
							if (i == 0)
							{
								resultCount = 0;
								shownList = 0;
								hitEffectDone = false;
							}
						}
						if (damageShowing)
						{
							i = 0;
							for (int n = 0; n < resultCount; n++)
							{
								if (--damageEntries[n][4] > 0)
								{
									i = 1;
								}
								else
								{
									// Finished entries are reset to 14 so the immune labels that
									// follow get a full bounce of their own.
									damageEntries[n][4] = 14;
								}
							}
							if (i == 0)
							{
								resultCount = 0;
								if (activeActor.statusApplied == false)
								{
									applyResults();
								}
								else
								{
									activeActor.update();
									if (activeActor.getSlot() == 1 && isDead(activeActor))
									{
										pendingFrames = 5;
										pendingRemove[actionOrder[actionIndex][1]] = true;
										deathPending = true;
									}
								}
								damageShowing = false;
								hitEffectDone = true;
							}
						}
						// The timer reaches 0 once per action and stays negative afterwards. The
						// idle check below depends on that.
						if (--effectTimer == 0)
						{
							damageShowing = true;
							if (activeActor.type == 2)
							{
								// Items without HP or MP change, and skills whose damageDisplay is 0,
								// show no numbers. The result pass still runs.
								if (selectedItem.power == 0 && selectedItem.mpPower == 0)
								{
									resultCount = 0;
								}
							}
							else if (selectedSkill.damageDisplay == 0)
							{
								resultCount = 0;
							}
							activeActor.update();
							System.gc();
						}
						// A negative timer with no numbers, fades or immune labels pending means
						// the action has fully played out. Only then is the battle checked for its
						// end or the turn closed.
						if (effectTimer < 0 && !damageShowing && !deathPending && !hitEffectDone)
						{
							// The forced end comes first, then victory, then defeat. If the last
							// monster and the last player fall in the same action, the battle
							// counts as won.
							if (battleOver == true)
							{
								battleStep = 3;
							}
							else if (allMonstersHidden())
							{
								setState((byte) 3);
							}
							else if (allPlayersDead())
							{
								setState((byte) 4);
							}
							else if (activeActor.statusApplied == false)
							{
								// status effects take their toll at the end of the actor's turn
								activeActor.statusApplied = true;
								// A non-zero value from the status effects is shown as a number on
								// the actor. getSlot() matches the isMonster argument: 0 for
								// players, 1 for monsters.
								int poison = StatusEffect.applyEffects(activeActor);
								if (poison != 0)
								{
									damageShowing = true;
									resultCount = 1;
									hitFlags[0] = true;
									numberHit[0] = true;
									criticalHit = false;
									setDamageNumber(0, poison, activeActor.animation, activeActor.getSlot());
								}
								StatusEffect.expireEffects(activeActor.effects, roundCount);
								if (poison == 0)
								{
									activeActor.update();
								}
							}
							else
							{
								battleStep = 3;
							}
						}
						break;
					case 3:
						if (++actionIndex == combatantCount)
						{
							roundCount++;
							// While the auto command is on, or an event has forced the end, rounds
							// follow one another without command input.
							if (autoBattle || battleOver)
							{
								setState((byte) 2);
							}
							else
							{
								setState((byte) 1);
								skippedSide = 0;
							}
						}
						else
						{
							battleStep = 4;
						}
						break;
					case 4:
						if (eventsActive)
						{
							for (i = 0; i < eventList.size(); i++)
							{
								Condition event = (Condition) eventList.elementAt(i);
								if (event.isMet())
								{
									boolean anyActive = false;
									for (int j = 0; j < event.conditions.size(); j++)
									{
										StageController action = (StageController) event.conditions.elementAt(j);
										if (action.isActive())
										{
											runEvent(action);
										}
										anyActive |= action.isActive();
									}
									if (!anyActive)
									{
										event.active = false;
									}
								}
							}
							eventsActive = Condition.anyActive(eventList);
							shownList = 0;
						}
						battleStep = 0;
						// Round 0 is the opening pass made from loading. It only runs the events,
						// then jumps to the last slot so step 3 closes the round and command input
						// begins with round 1.
						if (roundCount == 0)
						{
							actionIndex = combatantCount - 1;
							battleStep = 3;
						}
						break;
					case 5:
						actionNowTime = System.currentTimeMillis();
						// Escape messages hold for 500 ms before the battle moves on.
						if (actionNowTime - actionStartTime > 500L)
						{
							if (!partyEscaping)
							{
								if (monsterEscaped)
								{
									activeActor.animation.visible = false;
								}
								battleStep = 2;
							}
							else if (escaped)
							{
								// A successful escape brings downed heroes back to 1 HP before
								// leaving.
								for (i = 0; i < playerCount; i++)
								{
									if (isDead(players[i]))
									{
										players[i].stats.setHp(1);
									}
								}
								endBattle();
								System.gc();
							}
							else
							{
								// A failed party escape resumes the round. skippedSide 2 makes every
								// player skip their action.
								battleStep = 4;
								partyEscaping = false;
							}
						}
						break;
				}
				break;
			case 4:
				// Defeat lasts 41 update frames, at least about 1.3 s, before the battle ends.
				if (++defeatFrame > 40)
				{
					endBattle();
					System.gc();
				}
				break;
		}
	}

	/**
	 * Performs one battle event action and marks it done.
	 */
	private void runEvent(StageController action)
	{
		switch (action.type)
		{
			case 0:
				action.screen.battleWon = true;
				action.screen.endBattle();
				action.deactivate(false);
				break;
			case 1:
				action.showText();
				action.deactivate(false);
				break;
			case 2:
				action.playMusic();
				action.deactivate(false);
				break;
			case 3:
				action.refreshLabel();
				action.deactivate(false);
				break;
			case 4:
			{
				Vector heroes = RPGMIDlet.instance.heroRoster.heroes;
				Hero hero = null;
				for (int k = 0; k < heroes.size(); k++)
				{
					if (((Hero) heroes.elementAt(k)).id == action.targetType)
					{
						hero = (Hero) heroes.elementAt(k);
						break;
					}
				}
				if (hero != null)
				{
					int value;
					if (action.forward)
					{
						value = action.stepSize;
					}
					else
					{
						value = action.stepSize * -1;
					}
					switch (action.status)
					{
						case 0:
							// Hero HP is kept within 1..9999, and the other stats within 1..255.
							hero.setMaxHp(Math.min(Math.max(value + hero.getBaseMaxHp(), 1), 9999));
							break;
						case 1:
							value += hero.getBaseMaxMp();
							hero.setMaxMp(Math.min(Math.max(value, 1), 9999));
							break;
						case 2:
							value += hero.getBaseStrength();
							hero.setStrength(Math.min(Math.max(value, 1), 255));
							break;
						case 3:
							value += hero.getBaseDefense();
							hero.setDefense(Math.min(Math.max(value, 1), 255));
							break;
						case 4:
							value += hero.getBaseMagicAttack();
							hero.setMagicAttack(Math.min(Math.max(value, 1), 255));
							break;
						case 5:
							hero.setVitality(Math.min(Math.max(value + hero.getBaseVitality(), 1), 255));
							break;
						case 6:
							hero.setAttack(Math.min(Math.max(value + hero.getBaseAttack(), 1), 255));
							break;
						case 7:
							hero.setCritical(Math.min(Math.max(value + hero.getBaseCritical(), 1), 255));
							break;
					}
				}
				action.deactivate(false);
				break;
			}
			case 5:
			{
				Combatant[] party = action.screen.players;
				if (action.applyToAll)
				{
					for (int k = 0; k < party.length; k++)
					{
						// forward adds the status effect of spacing; otherwise it is removed.
						StatusEffect.updateEffects(party[k], !action.forward ? new int[] {action.spacing} : null, new byte[] {100}, action.forward ? new int[] {action.spacing} : null, new byte[] {100});
					}
				}
				else
				{
					for (int k = 0; k < party.length; k++)
					{
						if (party[k].stats.id == action.targetType)
						{
							StatusEffect.updateEffects(party[k], !action.forward ? new int[] {action.spacing} : null, new byte[] {100}, action.forward ? new int[] {action.spacing} : null, new byte[] {100});
						}
					}
				}
				action.deactivate(false);
				break;
			}
			case 6:
				action.stepSprites();
				action.deactivate(false);
				break;
			case 7:
				action.shiftSprites();
				action.deactivate(false);
				break;
			case 8:
				action.flashSelected();
				action.deactivate(false);
				break;
			case 9:
			{
				Combatant[] party = action.screen.players;
				Hero hero = null;
				for (int k = 0; k < party.length; k++)
				{
					if (party[k].stats.id == action.targetType)
					{
						hero = party[k].stats;
					}
				}
				if (hero != null)
				{
					// Unequips slot 0. A non-zero item there goes back to the inventory.
					int[] equipIds = hero.getEquipIds();
					if (equipIds[0] != 0)
					{
						action.screen.inventory.addItem(equipIds[0], 1);
					}
					hero.equip(0, 0);
				}
				action.deactivate(false);
				break;
			}
			case 10:
				action.stepObjects();
				action.deactivate(false);
				break;
			case 11:
				action.shiftObjects();
				action.deactivate(false);
				break;
			case 12:
			{
				Hero hero = RPGMIDlet.instance.heroRoster.findHero(action.targetType);
				if (hero != null)
				{
					Vector skills = hero.getSkillIds();
					if (action.forward)
					{
						// Skill ids are kept as strings. Learning adds one only if it is missing,
						// and forgetting removes the first match.
						boolean known = false;
						for (int k = 0; k < skills.size(); k++)
						{
							if (skills.elementAt(k).equals(action.caption))
							{
								known = true;
								break;
							}
						}
						if (!known)
						{
							hero.getSkillIds().addElement(action.caption);
						}
					}
					else
					{
						for (int k = 0; k < skills.size(); k++)
						{
							if (skills.elementAt(k).equals(action.caption))
							{
								skills.removeElementAt(k);
								break;
							}
						}
					}
				}
				action.deactivate(false);
				break;
			}
			case 13:
			{
				Hero monster = action.screen.monsters[action.selectedIndex].stats;
				if (monster != null)
				{
					int value;
					if (action.forward)
					{
						value = action.stepSize;
					}
					else
					{
						value = action.stepSize * -1;
					}
					switch (action.status)
					{
						case 0:
							// Monster HP may reach 99999, unlike a hero's 9999.
							monster.setMaxHp(Math.min(Math.max(value + monster.getBaseMaxHp(), 1), 99999));
							break;
						case 1:
							value += monster.getBaseMaxMp();
							monster.setMaxMp(Math.min(Math.max(value, 1), 9999));
							break;
						case 2:
							value += monster.getBaseStrength();
							monster.setStrength(Math.min(Math.max(value, 1), 255));
							break;
						case 3:
							value += monster.getBaseDefense();
							monster.setDefense(Math.min(Math.max(value, 1), 255));
							break;
						case 4:
							value += monster.getBaseMagicAttack();
							monster.setMagicAttack(Math.min(Math.max(value, 1), 255));
							break;
						case 5:
							monster.setVitality(Math.min(Math.max(value + monster.getBaseVitality(), 1), 255));
							break;
						case 6:
							monster.setAttack(Math.min(Math.max(value + monster.getBaseAttack(), 1), 255));
							break;
						case 7:
							monster.setCritical(Math.min(Math.max(value + monster.getBaseCritical(), 1), 255));
							break;
						case 8:
							monster.setHit(Math.min(Math.max(value + monster.getBaseHit(), 1), 9999));
							break;
						case 9:
							monster.setEvasion(Math.min(Math.max(value + monster.getBaseEvasion(), 1), 9999));
							break;
					}
				}
				action.deactivate(false);
				break;
			}
			case 15:
				action.animateReveal();
				action.deactivate(false);
				break;
			case 16:
			{
				Combatant[] troop = action.screen.monsters;
				if (action.applyToAll)
				{
					for (int k = 0; k < troop.length; k++)
					{
						StatusEffect.updateEffects(troop[k], !action.forward ? new int[] {action.spacing} : null, new byte[] {100}, action.forward ? new int[] {action.spacing} : null, new byte[] {100});
					}
				}
				else
				{
					for (int k = 0; k < troop.length; k++)
					{
						if (k == action.selectedIndex)
						{
							StatusEffect.updateEffects(troop[k], !action.forward ? new int[] {action.spacing} : null, new byte[] {100}, action.forward ? new int[] {action.spacing} : null, new byte[] {100});
						}
					}
				}
				action.deactivate(false);
				break;
			}
			case 17:
			{
				Combatant[] party = action.screen.players;
				if (action.applyToAll)
				{
					for (int k = 0; k < party.length; k++)
					{
						party[k].effects.removeAllElements();
						party[k].stats.setHp(party[k].getMaxHp());
						party[k].stats.setMp(party[k].getMaxMp());
						party[k].update();
					}
				}
				else
				{
					for (int k = 0; k < party.length; k++)
					{
						if (party[k].stats.id == action.targetType)
						{
							party[k].effects.removeAllElements();
							party[k].stats.setHp(party[k].getMaxHp());
							party[k].stats.setMp(party[k].getMaxMp());
							party[k].update();
						}
					}
				}
				action.deactivate(false);
				break;
			}
			case 18:
			{
				Combatant[] troop = action.screen.monsters;
				if (action.applyToAll)
				{
					for (int k = 0; k < troop.length; k++)
					{
						// Besides a full restore, this makes hidden monsters visible again.
						troop[k].effects.removeAllElements();
						troop[k].stats.setHp(troop[k].getMaxHp());
						troop[k].stats.setMp(troop[k].getMaxMp());
						troop[k].animation.visible = true;
						troop[k].update();
					}
				}
				else
				{
					for (int k = 0; k < troop.length; k++)
					{
						if (k == action.selectedIndex)
						{
							troop[k].effects.removeAllElements();
							troop[k].stats.setHp(troop[k].getMaxHp());
							troop[k].stats.setMp(troop[k].getMaxMp());
							troop[k].animation.visible = true;
							troop[k].update();
						}
					}
				}
				action.deactivate(false);
				break;
			}
			case 19:
			{
				// swap a party member for another hero
				int index = 0;
				boolean found = false;
				while (index < action.screen.players.length)
				{
					if (action.screen.players[index].stats.id == action.targetType)
					{
						found = true;
						break;
					}
					index++;
				}
				if (found)
				{
					action.screen.players[index].stats = null;
					action.screen.players[index].animation = null;
					action.screen.players[index].stats = RPGMIDlet.instance.heroRoster.findHero(action.counter);
					action.screen.players[index].type = 5;
					action.screen.players[index].update();
				}
				action.deactivate(false);
				break;
			}
			case 20:
				action.playSpriteAnimation();
				action.deactivate(false);
				break;
			case 21:
				action.shakeScreen();
				action.deactivate(false);
				break;
			case 22:
				action.applyAction();
				action.deactivate(false);
				break;
			case 23:
				// Forces the battle to end at the next idle check, as a round without input.
				action.screen.battleOver = true;
				action.deactivate(false);
				break;
			case 24:
				action.screen.battleOver = false;
				action.deactivate(false);
				break;
			default:
				break;
		}
	}

	/**
	 * Loads in steps, one per frame, drawing the stripe progress, then runs the battle loop at
	 * roughly 30 frames per second until finished is set.
	 */
	public final void run()
	{
		while (state == 0)
		{
			switch (loadStep)
			{
				case 0:
					try
					{
						Vector dataList = new PartyLoader().readPartyHeader(teamNumber);
						int[] header = (int[]) dataList.elementAt(0);
						String backdropName = (String) dataList.elementAt(1);
						backdropSprite = loadSprite(backdropSprite, "", backdropName, 0, 0);
						backdropSprite.setPosition(TitleScreen.designWidth - backdropSprite.getWidth() + 0, baseOffset);
						bgmName = (String) dataList.elementAt(2);
						monsterCount = header[0];
						monsters = new Combatant[monsterCount];
						for (int i = 0; i < monsterCount; i++)
						{
							// The party header holds the monster count followed by one triple per
							// monster: id, x and y. The y value is shifted by baseOffset like the
							// player slots.
							int id = header[i * 3 + 1];
							int px = header[i * 3 + 2];
							int py = header[i * 3 + 3] + baseOffset;
							monsters[i] = new Combatant();
							monsters[i].setSlot(1);
							monsters[i].stats = loadMonsterData(id);
							monsters[i].setPosX(px);
							monsters[i].setPosY(py);
							monsters[i].update();
						}
					}
					catch (Exception ex)
					{
						System.out.println("iMonsterTeamNo = " + teamNumber);
						System.err.println("iMonsterCount = " + monsterCount);
						ex.printStackTrace();
					}
					// Loading goes on even if the header failed to read.
					loadStep++;
					break;
				case 1:
					battleOver = false;
					eventList = new PartyLoader().loadPartyEvents(teamNumber);
					eventsActive = Condition.anyActive(eventList);
					loadStep++;
					break;
				case 2:
					initPlayers();
					loadStep++;
					break;
				case 3:
					combatantCount = playerCount + monsterCount;
					actionOrder = new int[combatantCount][3];
					// Per-target arrays use the larger side's size because group actions index
					// them by player or by monster number.
					pendingRemove = new boolean[playerCount >= monsterCount ? playerCount : monsterCount];
					hitFlags = new boolean[playerCount >= monsterCount ? playerCount : monsterCount];
					numberHit = new boolean[playerCount >= monsterCount ? playerCount : monsterCount];
					immuneFlags = new boolean[playerCount >= monsterCount ? playerCount : monsterCount];
					damageEntries = new int[playerCount >= monsterCount ? playerCount : monsterCount][5];
					digitBuffer = new int[playerCount >= monsterCount ? playerCount : monsterCount][8];
					roundCount = 0;
					blinkCounter = 15;
					blinkFrame = 0;
					setState((byte) 0);
					loadStep++;
					break;
				case 4:
					menuIconSprite = loadSprite(menuIconSprite, "system/", "battle_menu_icon.png", 18, 17);
					cursorSprite = loadSprite(cursorSprite, "system/", "battle_cursor.png", 15, 14);
					loadStep++;
					break;
				case 5:
					smallRedNumber = loadSprite(smallRedNumber, "system/", "number_s_red.png", 7, 7);
					smallWhiteNumber = loadSprite(smallWhiteNumber, "system/", "number_s_white.png", 7, 7);
					blueNumberSprite = loadSprite(blueNumberSprite, "system/", "number_s_blue.png", 7, 7);
					greenNumberSprite = loadSprite(greenNumberSprite, "system/", "number_m_green.png", 7, 10);
					whiteNumberSprite = loadSprite(whiteNumberSprite, "system/", "number_m_white.png", 7, 10);
					largeNumberSprite = loadSprite(largeNumberSprite, "system/", "number_l_white.png", 9, 13);
					loadStep++;
					break;
				case 6:
					missSprite = loadSprite(missSprite, "system/", "battle_miss.png", 0, 0);
					immuneSprite = loadSprite(immuneSprite, "system/", "battle_immune.png", 0, 0);
					barSprite = loadSprite(vBarSprite, "system/", "battle_hbar.png", 0, 0);
					hpBarSprite = loadSprite(vBarHpSprite, "system/", "battle_hbar_hp.png", 1, 2);
					mpBarSprite = loadSprite(vBarMpSprite, "system/", "battle_hbar_mp.png", 1, 2);
					vBarSprite = loadSprite(vBarSprite, "system/", "battle_vbar.png", 0, 0);
					vBarHpSprite = loadSprite(vBarHpSprite, "system/", "battle_vbar_hp.png", 5, 1);
					vBarMpSprite = loadSprite(vBarMpSprite, "system/", "battle_vbar_mp.png", 5, 1);
					loadStep++;
					break;
				case 7:
					loadStep++;
					break;
				case 8:
					stateIconSprite = loadSprite(stateIconSprite, "system/", "state_icon.png", 15, 20);
					itemIconSprite = loadSprite(itemIconSprite, "system/", "item_icon.png", 13, 13);
					skillIconSprite = loadSprite(skillIconSprite, "system/", "skill_icon.png", 13, 13);
					upDownSprite = loadSprite(upDownSprite, "system/", "info_updown.png", 15, 12);
					highlightPixels = filledIntArray(highlightWidth, highlightHeight, 0x88571f0f);
					loadStep++;
					break;
				case 9:
					itemList = new Vector();
					itemCounts = new Vector();
					skillList = new Vector();
					engine = new BattleEngine();
					inventory = RPGMIDlet.instance.inventory;
					loadStep++;
					break;
				case 10:
					playMusic("/sound/", bgmName, -1);
					// Leaves the loading loop because the state is no longer 0.
					setState((byte) 2);
					break;
			}
			paintLoadingStripes();
			canvas.flushGraphics();
		}
		graphics.setClip(0, TitleScreen.offsetY, TitleScreen.designWidth, 200);
		System.gc();
		while (!finished)
		{
			try
			{
				switch (state)
				{
					case 1:
					case 2:
					case 3:
						paintFrame();
						break;
					case 4:
						graphics.setClip(0, TitleScreen.offsetY, TitleScreen.designWidth, 200);

						// The first 9 frames show the battle itself. After that, every third frame
						// adds one translucent black layer: 11 layers by frame 40.
						if (defeatFrame <= 8)
						{
							paintFrame();
						}
						else if (defeatFrame % 3 == 0)
						{
							graphics.drawRGB(fadeBuffer, 0, TitleScreen.designWidth, 0, baseOffset, TitleScreen.designWidth, 200, true);
						}
						break;
				}
				// Each frame paints first and then updates. The update's changes appear on the
				// next frame.
				updateBattle();
				int keyStates = canvas.getKeyStates();
				// Input is read only on frames where the counter has passed 3, and any press
				// resets it. A held key repeats every fourth frame (about 130 ms at the 33 ms
				// sleep), while a press after idling is handled at once.
				if (++keyRepeat > 3)
				{
					switch (state)
					{
						case 1:
							// The state is compared whole, so two keys held together match no
							// branch.
							if (keyStates == GameCanvas.UP_PRESSED)
							{
								switch (subMenu)
								{
									case 0:
										switch (commandIndex)
										{
											case 0:
											case 1:
											case 2:
												commandIndex = 4;
												break;
											case 3:
												commandIndex = 0;
												break;
											default:
												break;
										}
										if (partyEscaping)
										{
											partyEscaping = false;
										}
										updateMessage();
										break;
									case 1:
										if (targetMode == 5)
										{
											do
											{
												if (--targetIndex < 0)
												{
													targetIndex = monsterCount - 1;
												}
											}
											while (isDead(monsters[targetIndex]) || false == monsters[targetIndex].animation.visible);
										}
										else if (targetMode == 1 || targetMode == 3)
										{
											if (--targetIndex < 0)
											{
												targetIndex = playerCount - 1;
											}
										}
										else if (targetMode == 7)
										{
											targetIndex = selectedPlayer;
										}
										updateMessage();
										break;
									case 2:
										if (skillIndex > 0 && skillIndex % skillsPerPage == 0)
										{
											skillIndex--;
										}
										else
										{
											skillIndex -= columnCount;
										}
										if (skillIndex < 0)
										{
											skillIndex = skillListSize - 1;
											skillPage = skillPageCount - 1;
										}
										else
										{
											skillPage = skillIndex / skillsPerPage;
										}
										scrollX = messagePositions[2];
										break;
									case 3:
										itemIndex -= columnCount;
										if (itemIndex < 0)
										{
											itemIndex = itemCount - 1;
											pageIndex = pageCount - 1;
										}
										else
										{
											pageIndex = itemIndex / itemsPerPage;
										}
										scrollX = messagePositions[2];
										break;
									default:
										break;
								}
							}
							else if (keyStates == GameCanvas.DOWN_PRESSED)
							{
								switch (subMenu)
								{
									case 0:
										switch (commandIndex)
										{
											case 0:
											case 1:
											case 2:
												commandIndex = 3;
												break;
											case 4:
												commandIndex = 0;
												break;
											default:
												break;
										}
										if (partyEscaping)
										{
											partyEscaping = false;
										}
										updateMessage();
										break;
									case 1:
										if (targetMode == 5)
										{
											do
											{
												if (++targetIndex > monsterCount - 1)
												{
													targetIndex = 0;
												}
											}
											while (isDead(monsters[targetIndex]) || false == monsters[targetIndex].animation.visible);
										}
										else if (targetMode == 1 || targetMode == 3)
										{
											if (++targetIndex > playerCount - 1)
											{
												targetIndex = 0;
											}
										}
										else if (targetMode == 7)
										{
											targetIndex = selectedPlayer;
										}
										updateMessage();
										break;
									case 2:
										if (skillIndex > 0 && (skillIndex + 1) % skillsPerPage == 0)
										{
											skillIndex++;
										}
										else
										{
											skillIndex += columnCount;
										}
										if (skillIndex > skillListSize - 1)
										{
											skillIndex = 0;
											skillPage = 0;
										}
										else
										{
											skillPage = skillIndex / skillsPerPage;
										}
										scrollX = messagePositions[2];
										break;
									case 3:
										itemIndex += columnCount;
										if (itemIndex > itemCount - 1)
										{
											itemIndex = 0;
											pageIndex = 0;
										}
										else
										{
											pageIndex = itemIndex / itemsPerPage;
										}
										scrollX = messagePositions[2];
										break;
									default:
										break;
								}
							}
							else if (keyStates == GameCanvas.LEFT_PRESSED)
							{
								switch (subMenu)
								{
									case 0:
										switch (commandIndex)
										{
											case 0:
											case 3:
											case 4:
												commandIndex = 2;
												break;
											case 1:
												commandIndex = 0;
												break;
											default:
												break;
										}
										if (partyEscaping)
										{
											partyEscaping = false;
										}
										updateMessage();
										break;
									case 1:
										if (targetMode == 5)
										{
											do
											{
												if (--targetIndex < 0)
												{
													targetIndex = monsterCount - 1;
												}
											}
											while (isDead(monsters[targetIndex]) || false == monsters[targetIndex].animation.visible);
										}
										else if (targetMode == 1 || targetMode == 3)
										{
											if (--targetIndex < 0)
											{
												targetIndex = playerCount - 1;
											}
										}
										else if (targetMode == 7)
										{
											targetIndex = selectedPlayer;
										}
										updateMessage();
										break;
									case 2:
										--skillIndex;
										if (skillIndex < 0)
										{
											skillIndex = 0;
											skillPage = 0;
										}
										else
										{
											skillPage = skillIndex / skillsPerPage;
										}
										break;
									case 3:
										--itemIndex;
										if (itemIndex < 0)
										{
											itemIndex = 0;
											pageIndex = 0;
										}
										else
										{
											pageIndex = itemIndex / itemsPerPage;
										}
										break;
								}
							}
							else if (keyStates == GameCanvas.RIGHT_PRESSED)
							{
								switch (subMenu)
								{
									case 0:
										switch (commandIndex)
										{
											case 0:
											case 3:
											case 4:
												commandIndex = 1;
												break;
											case 2:
												commandIndex = 0;
												break;
											default:
												break;
										}
										if (partyEscaping)
										{
											partyEscaping = false;
										}
										updateMessage();
										break;
									case 1:
										if (targetMode == 5)
										{
											do
											{
												if (++targetIndex > monsterCount - 1)
												{
													targetIndex = 0;
												}
											}
											while (isDead(monsters[targetIndex]) || false == monsters[targetIndex].animation.visible);
										}
										else if (targetMode == 1 || targetMode == 3)
										{
											if (++targetIndex > playerCount - 1)
											{
												targetIndex = 0;
											}
										}
										else if (targetMode == 7)
										{
											targetIndex = selectedPlayer;
										}
										updateMessage();
										break;
									case 2:
										++skillIndex;
										if (skillIndex > skillListSize - 1)
										{
											skillIndex = skillListSize - 1;
											skillPage = skillPageCount - 1;
										}
										else
										{
											skillPage = skillIndex / skillsPerPage;
										}
										break;
									case 3:
										++itemIndex;
										if (itemIndex > itemCount - 1)
										{
											itemIndex = itemCount - 1;
											pageIndex = pageCount - 1;
										}
										else
										{
											pageIndex = itemIndex / itemsPerPage;
										}
										break;
								}
							}
							else if (keyStates == GameCanvas.FIRE_PRESSED || keyStates == -6)
							{
								prevSubMenu = subMenu;
								switch (subMenu)
								{
									case 0:
										switch (commandIndex)
										{
											case 0:
												// Aims at the first living visible monster. This
												// needs at least one, which the victory check
												// ensures while input is open.
												for (targetIndex = 0; isDead(monsters[targetIndex]) || false == monsters[targetIndex].animation.visible; targetIndex++)
												{
												}
												targetMode = 5;
												subMenu = 1;
												updateMessage();
												break;
											case 1:
											{
												subMenu = 2;
												shownList = 2;
												Hero hero = players[selectedPlayer].stats;
												skillList.removeAllElements();
												int len = hero.getSkillIds().size();
												for (int j = 0; j < len; j++)
												{
													Skill skill = new Skill(Integer.parseInt((String) hero.getSkillIds().elementAt(j)));
													skillList.addElement(skill);
												}
												skillListSize = skillList.size();
												// Worked example: 7 skills at 3 per page give 2
												// pages plus one for the remainder, 3 in all. An
												// empty list still counts as 1 page.
												skillPageCount = skillList.size() > 0 ? skillList.size() / skillsPerPage : 1;
												if (skillList.size() % skillsPerPage != 0)
												{
													skillPageCount += 1;
												}
												skillPage = 0;
												skillIndex = 0;
												if (skillList.size() > 0)
												{
													updateMessage();
												}
												break;
											}
											case 2:
												subMenu = 3;
												shownList = 3;
												loadItemList();
												if (itemList.size() > 0)
												{
													updateMessage();
												}
												break;
											case 3:
												// With escape blocked, only the message changes and
												// the menu stays open.
												if (escapeBlocked)
												{
													try
													{
														message = UiStrings.getEscapeImpossibleText();
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}
													break;
												}
												partyEscaping = true;
												escaped = BattleEngine.rollGroupHit(players, monsters);
												for (int j = 0; j < playerCount; j++)
												{
													refundItem(j);
													players[j].type = 3;
												}
												setState((byte) 2);
												break;
											case 4:
												// The auto command makes every player attack slot 0
												// with their basic skill and keeps rounds running
												// until the cancel input in the action phase.
												autoBattle = true;
												for (int j = 0; j < playerCount; j++)
												{
													refundItem(j);
													players[j].type = 0;
													players[j].itemId = players[j].stats.getAttackSkillId();
													players[j].tag = 0;
												}
												setState((byte) 2);
												break;
										}
										break;
									case 1:
										Combatant player = players[selectedPlayer];
										player.type = (byte) commandIndex;
										player.tag = targetIndex;
										if (player.type == 2)
										{
											// Item kind 1 needs a living target and kind 3 a
											// downed one. On refusal prevSubMenu is set so that
											// cancelling returns to the list the choice came from.
											if (selectedItem.targetType == 1)
											{
												if (isDead(players[targetIndex]))
												{
													message = UiStrings.getInvalidTargetText();
													prevSubMenu = 3;
													break;
												}
											}
											else if (selectedItem.targetType == 3 && !isDead(players[targetIndex]))
											{
												message = UiStrings.getInvalidTargetText();
												prevSubMenu = 3;
												break;
											}
										}
										else if (player.type == 1)
										{
											if (selectedSkill.targetType == 1)
											{
												if (isDead(players[targetIndex]))
												{
													message = UiStrings.getInvalidTargetText();
													prevSubMenu = 2;
													break;
												}
											}
											else if (selectedSkill.targetType == 3)
											{
												if (false == isDead(players[targetIndex]))
												{
													message = UiStrings.getInvalidTargetText();
													prevSubMenu = 2;
													break;
												}
											}
											else if (selectedSkill.targetType == 7)
											{
												// Skill kind 7 always targets the user.
												targetIndex = selectedPlayer;
												player.tag = targetIndex;
												if (isDead(players[targetIndex]))
												{
													message = UiStrings.getInvalidTargetText();
													prevSubMenu = 2;
													break;
												}
											}
										}
										if (player.type == 2)
										{
											// Removing the item now makes the list show the
											// lowered count to party members who choose after this
											// one. The round start returns it and step 1 takes it
											// again.
											inventory.removeItem(selectedItem.itemId, 1);
											player.itemId = selectedItem.itemId;
											selectedItem = null;
										}
										else if (player.type == 0)
										{
											player.itemId = player.stats.getAttackSkillId();
										}
										else if (player.type == 1)
										{
											player.itemId = selectedSkill.skillId;
											selectedSkill = null;
										}
										// Moves to the next player who can act. After the last one
										// the round starts.
										do
										{
											subMenu = 0;
											if (selectedPlayer == playerCount - 1)
											{
												setState((byte) 2);
												break;
											}
											selectedPlayer = selectedPlayer + 1;
											slideStep = 0;
										}
										while (!canAct(players[selectedPlayer]) || isDead(players[selectedPlayer]));
										commandIndex = 0;
										updateMessage();
										shownList = subMenu;
										break;
									case 2:
										if (skillList.size() > 0)
										{
											selectedSkill = (Skill) skillList.elementAt(skillList.size() - 1 - skillIndex);
											targetMode = selectedSkill.targetType;
											if (players[selectedPlayer].stats.getMp() >= selectedSkill.cost)
											{
												targetIndex = 0;
												if (targetMode == 5)
												{
													while (isDead(monsters[targetIndex]) || false == monsters[targetIndex].animation.visible)
													{
														targetIndex++;
													}
												}
												subMenu = 1;
												updateMessage();
											}
										}
										break;
									case 3:
										if (itemList.size() > 0)
										{
											Item item = (Item) itemList.elementAt(itemIndex);
											boolean usable = true;
											if (item.barredHeroIds != null)
											{
												for (int cnt = 0; cnt < item.barredHeroIds.length; cnt++)
												{
													if (item.barredHeroIds[cnt] == players[selectedPlayer].stats.id)
													{
														usable = false;
														break;
													}
												}
											}
											if (usable)
											{
												selectedItem = item;
												targetMode = selectedItem.targetType;
												targetIndex = 0;
												if (targetMode == 5)
												{
													while (isDead(monsters[targetIndex]) || false == monsters[targetIndex].animation.visible)
													{
														targetIndex++;
													}
												}
												subMenu = 1;
												updateMessage();
												shownList = 0;
											}
										}
										break;
								}
							}
							else if (keyStates == -7 || keyStates == 42)
							{
								switch (subMenu)
								{
									case 0:
										if (selectedPlayer > 0)
										{
											int i = selectedPlayer;
											while (--i >= 0)
											{
												if (canAct(players[i]) && !isDead(players[i]))
												{
													break;
												}
											}
											if (i >= 0)
											{
												selectedPlayer = i;
												commandIndex = 0;
												slideStep = 0;
												if (players[selectedPlayer].type == 2)
												{
													Item item = RPGMIDlet.instance.inventory.getItem(players[selectedPlayer].itemId);
													// Stepping back to a player who had chosen an item
													// refunds that item, balancing the removal made when
													// it was confirmed.
													inventory.addItem(item.itemId, 1);
												}
											}
										}
										updateMessage();
										break;
									case 1:
										subMenu = prevSubMenu;
										shownList = subMenu;
										updateMessage();
										break;
									case 2:
									case 3:
										subMenu = 0;
										shownList = subMenu;
										updateMessage();
										break;
								}
							}
							break;
						case 2:
							// The cancel input during the action phase ends the auto command after
							// the current round.
							if ((keyStates == -7 || keyStates == 42) && autoBattle)
							{
								autoBattle = false;
							}
							break;
						case 3:
							if (keyStates != 0)
							{
								// Any key shows the next result message. Going past the last one
								// ends the battle.
								if (++messageIndex > messages.size() - 1)
								{
									endBattle();
									System.gc();
								}
								if (messageIndex == levelUpMessageIndex)
								{
									playMusic("/sound/", "system_lvup.mid", 1);
								}
							}
							break;
					}
					if (keyStates != 0)
					{
						keyRepeat = 0;
					}
				}
				canvas.flushGraphics();
				Thread.sleep(33);
			}
			catch (Exception exception)
			{
				System.err.println("run err!");
				exception.printStackTrace();
			}
		}
		graphics.setClip(0, 0, TitleScreen.designWidth, TitleScreen.designHeight);
	}

	final void endBattle()
	{
		for (int i = 0; i < playerCount; i++)
		{
			if (isDead(players[i]))
			{
				players[i].stats.setHp(1);
			}
		}
		stopMusic();
		finished = true;
	}
}
