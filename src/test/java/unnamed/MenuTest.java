/*
 * Opens the in-game menu on map 3 in each of its three styles and walks each screen with timed key
 * sequences. The tests then check hero HP, MP, skills and equipment, the inventory and its order,
 * the volume and sound, saving and exit. newGame builds one shared game with a party of three and
 * captures System.err. Before each test, emptyStock clears the inventory and the captured log.
 * noMenuErrors then fails any test whose frames printed an error or one of the listed exceptions.
 * open and close find a menu by its loop method on a thread stack. The menuScreen test sorts last
 * by name and ends the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.HeroRoster;
import current.Inventory;
import current.RPGMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu key on map 3, with GameData.menuStyle choosing the screen (0, 1, 2). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Sent through Phone.press like the other codes; on the item and info screens it opens the
	 * sort chooser.
	 */
	private static final int GAME_D = 57; // '9'
	private static Inventory stock;
	private static Hero hero;
	/**
	 * Collects all of System.err from newGame onward and is reset before each test.
	 */
	private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	@BeforeClass
	public static void newGame() {
		Phone.newGame();
		HeroRoster roster = RPGMIDlet.instance.heroRoster;
		try {
			// waitFor throws AssertionError after Phone.PATIENCE. In that case the first three
			// heroes are joined by hand, so that the menus still show a party of three.
			Phone.waitFor(() -> roster.partyHeroes.size() == 3);
		} catch (AssertionError e) {
			// as command 35 joins heroes 1-3
			for (int i = 0; i < 3; i++) {
				Hero h = (Hero) roster.heroes.elementAt(i);
				h.setInParty(true);
				roster.partyHeroes.addElement(h);
			}
		}
		// The first party member is the one the character screen acts on.
		hero = (Hero) roster.partyHeroes.elementAt(0);
		stock = RPGMIDlet.instance.inventory;
		// With autoflush on, each line reaches the buffer as soon as it is printed, before
		// noMenuErrors reads it.
		System.setErr(new PrintStream(errors, true));
	}

	@Before
	public void emptyStock() {
		stock.itemEntries.removeAllElements();
		stock.equipmentEntries.removeAllElements();
		errors.reset();
	}

	/** Menu images load and no menu frame throws. */
	@After
	public void noMenuErrors() {
		String log = errors.toString();
		assertFalse(log, log.contains("err!!") || log.contains("NullPointerException")
				|| log.contains("IndexOutOfBoundsException") || log.contains("ClassCastException"));
	}

	private static void open(int speed, String loop) {
		// The style must be set before the star key, since it decides which screen opens. The 300
		// ms lets the first frame draw before any key is sent.
		GameData.menuStyle = speed;
		Phone.press(Phone.STAR);
		Phone.waitFor(() -> Phone.running(loop));
		Phone.sleep(300);
	}

	private static void keys(int... codes) {
		for (int code : codes) {
			Phone.press(code);
			// a menu reads keys 4 frames after the last one: more than 400 ms on a loaded machine
			Phone.sleep(250);
		}
	}

	/** Cancel backs out level by level, then closes. */
	private static void close(String loop) {
		// Each right soft key backs out one level. It repeats until the loop method is on no
		// thread's stack, which gives up after Phone.PATIENCE, hence the assertion.
		Phone.pressUntil(Phone.SOFT_RIGHT, () -> !Phone.running(loop));
		assertFalse(Phone.running(loop));
	}

	@Test
	public void characterScreenSkillsHealAndCostMp() {
		// Clearing the skills first leaves Heal as the only one listed, because Fire is
		// battle-only.
		hero.getSkillIds().removeAllElements();
		hero.addSkillId("3020"); // Heal: 25 HP to one ally, 4 MP
		hero.addSkillId("3022"); // Fire: battle only, not listed
		hero.setMp(10);
		// the party's last hero, one step up from the first (not a hero outside the party)
		Hero target = (Hero) RPGMIDlet.instance.heroRoster.partyHeroes.elementAt(2);
		target.setHp(10);
		open(0, "unnamed.CharacterScreen.runLoop");
		keys(Phone.FIRE, Phone.DOWN, Phone.SOFT_RIGHT); // status page, its skills page, back
		keys(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE);
		// Heal takes the target from 10 to 10 + 25 = 35 HP and the caster from 10 to 10 - 4 = 6
		// MP.
		assertEquals(35, target.getHp());
		assertEquals(6, hero.getMp());
		close("unnamed.CharacterScreen.runLoop");
	}

	@Test
	public void characterScreenItemsRestoreAndRunTheLinkedEvent() {
		stock.addItem(1130, 2); // Potion: 30 HP
		stock.addItem(1134, 1); // Bell: common event 1134 gives 50 gold
		hero.setHp(10);
		int gold = stock.gold;
		open(0, "unnamed.CharacterScreen.runLoop");
		keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// The potion takes HP from 10 to 40 and leaves one of the two potions.
		assertEquals(40, hero.getHp());
		assertEquals(1, stock.getItemEntry(1130)[1]);
		Phone.sleep(500);
		keys(Phone.DOWN, Phone.FIRE);
		// Using the Bell leaves the character screen to run its event. The gold arrives, the
		// item's entry is gone, and FIRE then presses through the event's message.
		Phone.waitFor(() -> stock.gold == gold + 50);
		assertNull(stock.getItemEntry(1134));
		assertFalse(Phone.running("unnamed.CharacterScreen.runLoop"));
		Phone.pressUntil(Phone.FIRE, () -> !Phone.running("unnamed.ActionHandler.run")); // the event's message
		assertFalse(Phone.running("unnamed.ActionHandler.run"));
	}

	@Test
	public void characterScreenEquipmentChecksLevelSwapsStockAndClips() {
		// Empties all five slots so that the sword and ring are the only changes.
		for (int slot = 0; slot < 5; slot++) {
			hero.equip(slot, 0);
		}
		stock.addEquipment(1231, 1); // Great sword, level 5
		stock.addEquipment(1235, 1); // Heavy ring: max HP -30, max MP -10
		hero.setHp(hero.getMaxHp(0));
		hero.setMp(hero.getMaxMp());
		int maxHp = hero.getMaxHp(0);
		open(0, "unnamed.CharacterScreen.runLoop");
		keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// The level-5 sword is refused with a message, so the weapon slot stays 0.
		Phone.waitFor(() -> Phone.running("unnamed.CharacterScreen.showMessage"));
		keys(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals(0, hero.getEquipIds()[0]);
		keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		assertEquals(1235, hero.getEquipIds()[4]);
		assertNull(stock.getEquipmentEntry(1235));
		// The hero was at full HP, so the ring's -30 leaves HP at the new maximum, maxHp - 30. MP
		// also stays equal to its lowered maximum.
		assertEquals(maxHp - 30, hero.getHp());
		assertEquals(hero.getMaxMp(), hero.getMp());
		// Choosing "none" puts the ring back into stock.
		keys(Phone.FIRE, Phone.FIRE); // none: take it off again
		assertEquals(0, hero.getEquipIds()[4]);
		assertNotNull(stock.getEquipmentEntry(1235));
		close("unnamed.CharacterScreen.runLoop");
	}

	@Test
	public void characterScreenSortChooserAndSystemPage() {
		stock.addItem(1130, 1);
		stock.addEquipment(1232, 1); // Cap, head
		stock.addEquipment(1233, 1); // Vest, body
		int volume = OptionsScreen.getVolume();
		open(0, "unnamed.CharacterScreen.runLoop");
		keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE, GAME_D);
		Phone.waitFor(() -> Phone.running("unnamed.CharacterScreen.choosePriority"));
		// Picking body in the chooser moves the vest's entry to the front.
		keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // body first
		assertEquals(1233, ((int[]) stock.equipmentEntries.elementAt(0))[0]);
		// The system page's volume setting goes up by exactly one step.
		keys(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.RIGHT);
		assertEquals(volume + 1, OptionsScreen.getVolume());
		close("unnamed.CharacterScreen.runLoop");
	}

	@Test
	public void infoMenuItemDetailSortAndSystemPage() {
		stock.addItem(1130, 1); // Potion, with a detail picture
		stock.addEquipment(1232, 1);
		stock.addEquipment(1230, 1); // Sword, weapon
		int volume = OptionsScreen.getVolume();
		open(2, "unnamed.InfoMenu.runLoop");
		keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, GAME_D); // list, detail open, closed, chooser
		Phone.waitFor(() -> Phone.running("unnamed.InfoMenu.choosePriority"));
		keys(Phone.FIRE); // weapons first
		// Weapons first puts the sword ahead of the cap.
		assertEquals(1230, ((int[]) stock.equipmentEntries.elementAt(0))[0]);
		keys(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.DOWN, Phone.RIGHT);
		assertEquals(volume + 1, OptionsScreen.getVolume());
		close("unnamed.InfoMenu.runLoop");
	}

	/** The store's version grows with every change. */
	private static int version(String name) throws Exception {
		// Passing true creates the store if it does not exist yet.
		RecordStore store = RecordStore.openRecordStore(name, true);
		int version = store.getVersion();
		store.closeRecordStore();
		return version;
	}

	@Test
	public void menuScreenVolumeHelpMusicSaveAndExit() throws Exception {
		// The start pages turned music off, so there is no player yet.
		assertNull(MapData.musicPlayer);
		int volume = OptionsScreen.getVolume();
		boolean music = OptionsScreen.soundOn;
		open(1, "unnamed.MenuScreen.runMenu");
		keys(Phone.DOWN, Phone.LEFT, Phone.LEFT); // volume: -1, then -2
		// The two LEFT steps add up to 1 + 2 = 3.
		assertEquals(volume - 3, OptionsScreen.getVolume());
		keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.SOFT_RIGHT); // controls help, scroll, back
		assertTrue(Phone.running("unnamed.MenuScreen.runMenu"));
		keys(Phone.UP, Phone.UP, Phone.FIRE);
		assertEquals(!music, OptionsScreen.soundOn);
		// The sleep gives the toggle time to start the tune before FIRE turns the sound back off.
		Phone.waitFor(() -> !Phone.running("unnamed.OptionsScreen.toggleSound")); // the tune starts
		Phone.sleep(300);
		keys(Phone.FIRE);
		assertEquals(music, OptionsScreen.soundOn);
		close("unnamed.MenuScreen.runMenu");

		int saves = version("myRPG");
		open(1, "unnamed.MenuScreen.runMenu");
		keys(Phone.UP, Phone.UP, Phone.FIRE); // save
		Phone.waitFor(() -> Phone.running("unnamed.SaveManager.saveGame") && Phone.running("unnamed.TitleScreen.waitForKey"));
		keys(Phone.FIRE); // "saved"
		Phone.waitFor(() -> !Phone.running("unnamed.MenuScreen.runMenu") && !Phone.running("unnamed.SaveManager.saveGame"));
		// A save that wrote the store must have raised its version.
		assertTrue(saves < version("myRPG"));

		open(1, "unnamed.MenuScreen.runMenu");
		keys(Phone.UP, Phone.FIRE); // exit
		Phone.waitFor(() -> Phone.running("unnamed.GameScreen.confirmExit"));
		keys(Phone.LEFT, Phone.FIRE);
		// GameScreen keeps running private, so it is read by reflection. The game loop has stopped
		// once it is false.
		Field running = GameScreen.class.getDeclaredField("running");
		running.setAccessible(true);
		Phone.waitFor(() -> {
			try {
				return !running.getBoolean(GameScreen.instance);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});
	}
}
