package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.Inventory;
import current.RPGMIDlet;

import org.junit.Test;

/** Command 10 on map 3 (the save keeper at (16,8)), quit from the menu, then Title → Continue. */
public class SaveTest {
	/** FIRE until the game waits in the given method (messages type out, then wait for a key). */
	static void fireUntil(String method) {
		Phone.pressUntil(Phone.FIRE, () -> Phone.running(method));
		Phone.waitFor(() -> Phone.running(method));
	}

	@Test
	public void savedGameQuitAndContinuedComesBackAsItWasLeft() {
		GameScreen game = Phone.newGame();
		Inventory stock = RPGMIDlet.instance.inventory;
		Hero hero = (Hero) RPGMIDlet.instance.heroRoster.heroes.elementAt(1);
		game.config.flags[5] = true;
		game.config.counters[2] = 258;
		game.config.tableFor(18)[5] = 7;
		stock.gold = 1234;
		stock.addItem(1130, 2);
		stock.addEquipment(1230, 1);
		hero.setCritical(7);
		hero.equip(0, 1230);
		hero.addSkillId("3020");
		hero.setInParty(true);
		hero.setMaxLevel(42);
		RPGMIDlet.instance.heroRoster.refreshParty();
		int party = RPGMIDlet.instance.heroRoster.partyHeroes.size();

		// face the save keeper from (15,8) and talk: its line, then the save bar and the OK image
		game.player.setTilePosition((byte) 15, (byte) 8);
		Phone.press(Phone.RIGHT);
		fireUntil("unnamed.SaveManager.saveGame");
		Phone.waitFor(() -> Phone.running("unnamed.TitleScreen.waitForKey"));
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> !Phone.running("unnamed.SaveManager.saveGame"));

		// quit from the menu (exit, yes); Continue then starts from a fresh roster, stock and GameData
		GameData.speed = 1;
		Phone.press(Phone.STAR);
		Phone.waitFor(() -> Phone.running("unnamed.MenuScreen.runMenu"));
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.running("unnamed.GameScreen.waitForKey"));
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> GameScreen.instance == null);

		// Title → Continue, once the menu reads keys again
		Phone.pressUntil(Phone.DOWN, () -> TitleMenuTest.menuIndex(RPGMIDlet.instance.titleScreen) == 1);
		TitleMenuTest.hold(Phone.FIRE);
		Phone.waitFor(() -> GameScreen.instance != null && Phone.running("unnamed.GameScreen.runLoop"));
		Phone.sleep(1000);
		// the FIRE that chose Continue does not also talk to the save keeper the player faces
		assertFalse(Phone.running("unnamed.ActionHandler.runActions"));
		GameScreen resumed = GameScreen.instance;
		assertNotSame(game, resumed);
		stock = RPGMIDlet.instance.inventory;
		hero = (Hero) RPGMIDlet.instance.heroRoster.heroes.elementAt(1);
		assertEquals(3, resumed.map.mapId);
		assertEquals(15, resumed.player.tileX);
		assertEquals(8, resumed.player.tileY);
		assertEquals(9, resumed.player.facing);
		assertEquals("char_hero.png", resumed.player.imageName);
		assertTrue(resumed.config.flags[5]);
		assertEquals(258, resumed.config.counters[2]);
		assertEquals(7, resumed.config.tableFor(18)[5]);
		assertEquals(1234, stock.gold);
		assertEquals(2, stock.getItemEntry(1130)[1]);
		assertEquals(1, stock.getEquipmentEntry(1230)[1]);
		assertEquals(7, hero.getBaseCritical());
		assertEquals(1230, hero.getEquipIds()[0]);
		assertTrue(hero.getSkillIds().contains("3020"));
		assertEquals(42, hero.getMaxLevel());
		assertEquals(party, RPGMIDlet.instance.heroRoster.partyHeroes.size());
		assertTrue(RPGMIDlet.instance.heroRoster.partyHeroes.contains(hero));
	}
}
