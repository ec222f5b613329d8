package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.RPGMIDlet;
import current.Skill;
import current.StatusEffect;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game: map 3's door leads to map 92, whose keeper, golem and encounter table start
 * battles that are played by key presses through the real BattleScreen. Taken in name order,
 * since the game state carries over (the golem's game over comes last).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	private static GameScreen game;

	@BeforeClass
	public static void newGameThroughTheDoor() {
		game = Phone.newGameThroughDoor(16, 92);
	}




	/** Action key facing up from (x, y), then FIRE through the messages until a battle is up. */
	private static BattleScreen talkToBattle(int x, int y) {
		Phone.stand(x, y, 3);
		Phone.pressUntil(Phone.FIRE, BattleTest::inputOpen);
		assertTrue(inputOpen());
		return BattleScreen.instance;
	}

	private static boolean inputOpen() {
		return BattleScreen.instance != null && BattleScreen.instance.state == 1;
	}

	/** Auto (up, FIRE), then FIRE until the battle has ended and its follow-up script has run. */
	private static void autoToTheEnd(BattleScreen battle) {
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.pressUntil(Phone.FIRE, () -> BattleScreen.instance != battle && !Phone.busy());
		assertFalse(BattleScreen.instance == battle);
	}

	@Test
	public void a_eventBattleWonGivesExpDropsAndALevel() {
		Hero hero = RPGMIDlet.instance.heroRoster.findHero(1001001);
		int potions = count(1120);
		BattleScreen battle = talkToBattle(3, 4);
		assertEquals(3, battle.playerCount);
		assertFalse(battle.monsters[2].animation.visible);
		autoToTheEnd(battle);
		// the bat the round-2 event brings in had to be beaten too
		assertTrue(battle.roundCount >= 2);
		assertTrue(battle.monsters[2].getState() == 2);
		assertTrue(game.config.flags[90]);
		assertFalse(game.config.flags[92]);
		// 34 EXP: level 2 (20 EXP), 14 left over, Blaze learned
		assertEquals(2, hero.getLevel());
		assertEquals(14, hero.getExp());
		assertTrue(hero.getSkillIds().contains("3013"));
		assertTrue(count(1120) > potions);
	}

	@Test
	public void b_eventBattleEscapedRunsOnlyTheEscapeBranch() {
		game.config.flags[90] = false;
		BattleScreen battle = talkToBattle(3, 4);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.pressUntil(Phone.FIRE, () -> BattleScreen.instance != battle && !Phone.busy());
		assertTrue(battle.escaped);
		assertTrue(game.config.flags[92]);
		assertFalse(game.config.flags[90]);
		assertEquals(92, game.map.mapId);
	}

	@Test
	public void c_randomEncounterAfterSevenSteps() {
		Phone.stand(5, 7, 3);
		game.player.chooseRandomAction();
		long end = System.currentTimeMillis() + Phone.PATIENCE;
		for (int i = 0; BattleScreen.instance == null && System.currentTimeMillis() < end; i++) {
			Phone.press(i % 2 == 0 ? Phone.UP : Phone.DOWN);
		}
		BattleScreen battle = BattleScreen.instance;
		assertNotNull(battle);
		Phone.waitFor(BattleTest::inputOpen);
		assertEquals(2, battle.monsterCount);
		assertEquals("\u8759\u8760", battle.monsters[0].stats.name);
		autoToTheEnd(battle);
		assertTrue(battle.battleWon);
		assertEquals(92, game.map.mapId);
	}

	/**
	 * A hero's four-digit HP shows in the HUD, and an item the first hero chose comes back to the
	 * stock when the second picks Escape, or Auto, in its place.
	 */
	@Test
	public void ca_itemChosenBeforeEscapeOrAutoIsGivenBack() {
		Hero hero = RPGMIDlet.instance.heroRoster.findHero(1001001);
		int maxHp = hero.getBaseMaxHp(), hp = hero.getHp();
		hero.setMaxHp(1500);
		hero.setHp(1234);
		for (int command : new int[] {Phone.DOWN, Phone.UP}) {
			game.config.flags[90] = false;
			BattleScreen battle = talkToBattle(3, 4);
			Phone.press(Phone.LEFT);                  // an item, its first entry, its target
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			assertEquals(1, battle.selectedPlayer);
			int item = battle.players[0].itemId, left = count(item);
			Phone.press(command);
			Phone.press(Phone.FIRE);
			assertEquals(left + 1, count(item));
			Phone.pressUntil(Phone.FIRE, () -> BattleScreen.instance != battle && !Phone.busy());
		}
		hero.setMaxHp(maxHp);
		hero.setHp(hp);
	}

	@Test
	public void d_golemRefusesEscapeThenGameOverLeadsToTheTitle() throws Exception {
		BattleScreen battle = talkToBattle(8, 4);
		Phone.press(Phone.RIGHT);                     // a skill, its first entry, its target
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// the second hero's label is the command under its cursor
		assertEquals(1, battle.selectedPlayer);
		assertEquals(UiStrings.getCommandName(0), battle.message);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// refused: the second hero is still choosing; stepping back and attacking costs no round
		assertEquals(1, battle.state);
		assertEquals(1, battle.selectedPlayer);
		Phone.press(Phone.SOFT_RIGHT);
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor(() -> battle.state == 4 || BattleScreen.instance != battle);
		assertFalse(battle.battleWon);
		assertFalse(battle.escaped);
		java.lang.reflect.Field skippedSide = BattleScreen.class.getDeclaredField("skippedSide");
		skippedSide.setAccessible(true);
		assertEquals(0, skippedSide.getByte(battle));
		// the game-over screen waits for a key, then the title comes back
		Phone.pressUntil(Phone.FIRE, () -> GameScreen.instance == null);
		assertTrue(GameScreen.instance == null);
	}

	/**
	 * The rules the battles rest on, on the shipped states, skills and animations: poison takes
	 * 10% of max HP a turn, stun stops acting and makes any attack hit, effects expire in one
	 * pass, and an effect animation plays its whole length.
	 */
	@Test
	public void e_stateAndDamageRules() {
		Graphics g = Image.createImage(176, 220).getGraphics();
		new BattleScreen(RPGMIDlet.instance.titleScreen, g, new int[] {1});
		Combatant hero = new Combatant();
		hero.stats = new Hero();
		hero.stats.setMaxHp(100);
		hero.stats.setHp(100);
		hero.stats.setEvasion(999);
		Combatant slime = new Combatant();
		slime.stats = BattleScreen.loadMonsterData(2001);
		slime.type = 0;
		slime.itemId = 3017;
		BattleScreen.instance.selectedSkill = new Skill(3017);
		BattleEngine engine = new BattleEngine();
		engine.resolveAttack(slime, hero);
		assertFalse(engine.isHit());

		StatusEffect.updateEffects(hero, null, null, new int[] {91, 92}, null);
		assertEquals(2, hero.effects.size());
		assertEquals(10, StatusEffect.applyEffects(hero));
		assertEquals(90, hero.stats.getHp());
		assertTrue(StatusEffect.hasActiveMode(hero.effects, 1));
		engine.resolveAttack(slime, hero);
		assertTrue(engine.isHit());

		// both are past their duration; poison expires on a roll of 50 or less, stun always
		long seed = 0;
		while ((new Random(seed).nextInt() >>> 16) % 100 + 1 > 50) {
			seed++;
		}
		GameConstants.random.setSeed(seed);
		StatusEffect.expireEffects(hero.effects, 10);
		assertEquals(0, hero.effects.size());

		Animation slash = Animation.loadAnimation(1);
		slash.setSprites(new AnimSprite[0]);
		long start = System.currentTimeMillis();
		slash.play(RPGMIDlet.instance.titleScreen, g, null);
		assertTrue(System.currentTimeMillis() - start >= 450);
		BattleScreen.instance = null;
	}

	private static int count(int itemId) {
		int[] entry = RPGMIDlet.instance.inventory.getItemEntry(itemId);
		return entry == null ? 0 : entry[1];
	}
}
