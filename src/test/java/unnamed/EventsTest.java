package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.HeroRoster;
import current.Inventory;
import current.RPGMIDlet;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game: map 3's door leads to the event hall (map 18), whose events run as the game loop
 * triggers them. Taken in name order, since the game state carries over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventsTest {
	private static GameScreen game;

	@BeforeClass
	public static void newGameThroughTheDoor() {
		game = Phone.newGameThroughDoor(13, 18);
	}





	/** Action key from (x, y) facing up at an NPC, then messages until a choice menu is up. */
	static void talkToMenu(int x, int y) {
		Phone.stand(x, y, 3);
		Phone.press(Phone.FIRE);
		Phone.pressUntil(Phone.FIRE, () -> Phone.running("unnamed.OptionMenu.selectOption"));
		assertTrue(Phone.running("unnamed.OptionMenu.selectOption"));
	}

	static void choose(int downs) {
		for (int i = 0; i < downs; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.finish();
	}

	static void talk(int x, int y, int facing) {
		Phone.stand(x, y, facing);
		Phone.press(Phone.FIRE);
		Phone.finish();
	}

	static MapObject object(int id) {
		for (int i = 0; i < game.map.entities.size(); i++) {
			MapObject object = (MapObject) game.map.entities.elementAt(i);
			if (object.id == id) {
				return object;
			}
		}
		throw new AssertionError("no object " + id);
	}

	static Vector actions(int id) {
		return ((ActionHandler) object(id).actions.elementAt(0)).subActions;
	}

	static Hero hero(int id) {
		return RPGMIDlet.instance.heroRoster.findHero(id);
	}

	@Test
	public void a_triggersAutorunStepActionFacingAndActionOnTheTile() {
		byte[] selfSwitches = game.config.tableFor(18);
		assertEquals(1, selfSwitches[0] & 1);          // the welcome autorun ran once, then its page 2 holds
		Phone.stand(9, 5, 0);                               // the plate: trigger 1
		Phone.waitFor(Phone::busy);
		Phone.finish();
		assertTrue(game.config.flags[12]);
		assertEquals(1, game.config.counters[4]);
		Phone.stand(5, 6, 0);                               // the floor sign: trigger 4 needs the action key
		Phone.sleep(300);
		assertFalse(Phone.busy());
		Phone.press(Phone.FIRE);
		assertTrue(Phone.busy());
		Phone.finish();
		Phone.stand(2, 3, 0);                               // next to an NPC but facing away: trigger 2 needs facing
		Phone.press(Phone.FIRE);
		assertFalse(Phone.busy());
	}

	@Test
	public void b_pagesFollowFlagsSelfSwitchesAndACounterThreshold() {
		MapObject npc = object(2);
		byte[] selfSwitches = game.config.tableFor(18);
		int[] pages = {1, 2, 3, 4, 0};
		for (int page : pages) {
			if (page == 4) {
				game.config.counters[1] = 2;          // page 4 adds the third
			}
			talk(3, 2, 6);
			Phone.sleep(100);
			assertEquals(page, npc.slot);
		}
		assertEquals("h6_page1.png", npc.layer.imageName);
		assertFalse(game.config.flags[10]);
		assertEquals(0, game.config.counters[1]);
		assertEquals(2, selfSwitches[2]);             // switch A cleared, switch B kept
	}

	@Test
	public void c_messageBoxSubstitutesCountersAndColoursTheSameEachTime() {
		MessageBox box = (MessageBox) actions(3).elementAt(1);
		int[][][] seen = new int[2][][];
		for (int n = 1; n <= 2; n++) {
			String text = "$" + n + n + n + n + "\u5DF2\u4ED8\u6E05\u3002\n\u7D05\u8272\u984F\u6599\uFF0C\u7DA0\u8272\u984F\u6599\u3002";
			Phone.stand(4, 3, 3);
			Phone.press(Phone.FIRE);
			Phone.waitFor(() -> Phone.busy() && text.equals(box.text));
			seen[n - 1] = new int[box.colorRanges.length][];
			for (int i = 0; i < seen[n - 1].length; i++) {
				seen[n - 1][i] = box.colorRanges[i].clone();
			}
			assertEquals(text.indexOf("\u7D05\u8272"), seen[n - 1][1][1]);
			assertEquals(text.indexOf("\u7DA0\u8272") + 2, seen[n - 1][2][2]);
			assertEquals(5, seen[n - 1][3][2]);       // "$1111" in the range that held "$#5#"
			Phone.finish();
		}
		assertArrayEquals(seen[0], seen[1]);
	}

	@Test
	public void d_choiceRunsTheChosenBranchAndHidesALockedOption() {
		Inventory inventory = RPGMIDlet.instance.inventory;
		game.config.flags[12] = false;
		int gold = inventory.gold;
		talkToMenu(6, 3);
		choose(2);                                    // two options shown: wraps to the first
		assertEquals(1, game.config.counters[2]);
		assertEquals(gold, inventory.gold);
		game.config.flags[12] = true;
		talkToMenu(6, 3);
		choose(2);
		assertEquals(gold + 7, inventory.gold);
		assertEquals(1, game.config.counters[2]);
	}

	static void examine(boolean[] expected) throws Exception {
		Vector conditions = actions(5);
		Field yes = ConditionalAction.class.getDeclaredField("trueActions");
		Field no = ConditionalAction.class.getDeclaredField("falseActions");
		yes.setAccessible(true);
		no.setAccessible(true);
		for (int i = 0; i < conditions.size(); i++) {
			((MessageBox) ((Vector) yes.get(conditions.elementAt(i))).elementAt(0)).text = null;
			((MessageBox) ((Vector) no.get(conditions.elementAt(i))).elementAt(0)).text = null;
		}
		talk(8, 3, 3);
		for (int i = 0; i < conditions.size(); i++) {
			MessageBox shown = (MessageBox) ((Vector) (expected[i] ? yes : no).get(conditions.elementAt(i))).elementAt(0);
			MessageBox other = (MessageBox) ((Vector) (expected[i] ? no : yes).get(conditions.elementAt(i))).elementAt(0);
			assertTrue("condition " + i, shown.text != null);
			assertNull("condition " + i, other.text);
		}
	}

	@Test
	public void e_conditionalBranchesOnItemsEquipmentLevelHpMpGoldAndAFlag() throws Exception {
		Inventory inventory = RPGMIDlet.instance.inventory;
		Hero hero = hero(1001001);
		inventory.removeItem(1201, 99);
		hero.equip(0, 0);
		hero.setLevel(1);
		hero.setHp(30);
		hero.setMp(12);
		inventory.gold = 99;
		game.config.flags[10] = false;
		examine(new boolean[] {false, false, false, false, false, false, false});
		inventory.addItem(1201, 1);
		hero.equip(0, 1201);
		hero.setLevel(2);
		hero.setHp(31);
		hero.setMp(13);
		inventory.gold = 100;
		game.config.flags[10] = true;
		examine(new boolean[] {true, true, true, true, true, true, true});
		game.config.flags[10] = false;
	}

	@Test
	public void f_countersSetAddSubtractMultiplyDivideModuloAndRandom() {
		talk(10, 3, 3);
		int dice = game.config.counters[3];
		assertTrue(dice >= 1 && dice <= 6);
		assertEquals(3 + dice, game.config.counters[0]);
	}

	@Test
	public void g_moveRoutesOfAnNpcAndThePlayerThenANewGraphic() {
		CharacterSprite dancer = object(7).layer;
		BoxPusher player = game.player;
		boolean[] went = new boolean[2];
		Thread watch = new Thread(() -> {
			while (!went[0] || !went[1]) {
				went[0] |= dancer.tileX == 1;
				went[1] |= player.tileX == 4;
				Phone.sleep(5);
			}
		});
		watch.setDaemon(true);
		watch.start();
		talk(3, 6, 6);
		assertTrue(went[0] && went[1]);
		assertEquals("2,6", dancer.tileX + "," + dancer.tileY);
		assertEquals("3,6", player.tileX + "," + player.tileY);
		assertEquals(6, dancer.facing);               // its route ended facing left
		assertEquals("h6_dancer2.png", dancer.imageName);
	}

	@Test
	public void h_itemsMoneyHealLevelSkillAndThePartyJoiningAndLeaving() {
		Inventory inventory = RPGMIDlet.instance.inventory;
		HeroRoster roster = RPGMIDlet.instance.heroRoster;
		Hero hero = hero(1001001);
		inventory.removeItem(1201, 99);
		inventory.gold = 0;
		talkToMenu(2, 9);
		choose(0);
		assertEquals(2, inventory.getItemEntry(1101)[1]);
		assertEquals(1, inventory.getEquipmentEntry(1201)[1]);
		assertEquals(100, inventory.gold);
		talkToMenu(2, 9);
		choose(1);
		assertEquals(1, inventory.getItemEntry(1101)[1]);
		assertEquals(50, inventory.gold);
		inventory.gold = 7;
		talkToMenu(2, 9);
		choose(1);
		assertEquals(0, inventory.gold);                // gold stops at 0

		hero.setLevel(1);
		talkToMenu(8, 9);
		choose(0);
		assertEquals(2, hero.getLevel());
		assertTrue(hero.getSkillIds().contains("3001"));
		hero.setHp(1);
		hero.setMp(1);
		talkToMenu(8, 9);
		choose(1);
		assertEquals(hero.getMaxHp(0), hero.getHp());
		assertEquals(hero.getMaxMp(), hero.getMp());

		talkToMenu(10, 9);
		choose(0);
		assertEquals(2, roster.partyHeroes.size());
		assertFalse(HeroRoster.containsHero(roster.partyHeroes, 1001003));
		talkToMenu(10, 9);
		choose(1);
		assertTrue(HeroRoster.containsHero(roster.partyHeroes, 1001004));
		talkToMenu(10, 9);
		choose(2);                                    // a party of three takes no fourth
		assertEquals(3, roster.partyHeroes.size());
		assertFalse(HeroRoster.containsHero(roster.partyHeroes, 1001003));
	}
}
