/*
 * Opens a TradeMenu on its own thread over a second TitleScreen and drives it with simulated keys,
 * then checks stock, gold and the menu's public fields. startPhone runs once to boot the phone and
 * read the screen's private Graphics. newGame gives each test a fresh Inventory and a roster of
 * heroes 1 to 3. close ends the menu with the right soft key and waits for it to stop, so every
 * test must call open first. confirm presses FIRE, LEFT, FIRE, and the tests treat that sequence
 * as accepting the trade.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import current.HeroRoster;
import current.Inventory;
import current.RPGMIDlet;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ShopTest {
	// The map's canvas is a TitleScreen (GameScreen.canvas); a second one, made current, takes
	// the keys while the first stays on its start page.
	private static TitleScreen screen;
	private static Graphics graphics;
	private static Inventory stock;
	private TradeMenu menu;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		Phone.sleep(500);
		screen = new TitleScreen();
		Phone.waitFor(screen::isShown);
		// The graphics field is private, so it is read by reflection and then handed to TradeMenu
		// for drawing.
		Field field = TitleScreen.class.getDeclaredField("graphics");
		field.setAccessible(true);
		graphics = (Graphics) field.get(screen);
	}

	@Before
	public void newGame() {
		// as TitleScreen.initGameData starts a game
		stock = RPGMIDlet.instance.inventory = new Inventory();
		RPGMIDlet.instance.heroRoster = new HeroRoster();
		for (int n = 1; n <= 3; n++) {
			RPGMIDlet.instance.heroRoster.addHero(n);
		}
	}

	/** Command 3 as ActionHandler runs it, with the goods list of records 108 and 122. */
	private void open(int mode, int multiplier, int... ids) {
		// Goods follow the argument order; with no ids, as in the sell test, the list starts
		// empty.
		Vector goods = new Vector();
		for (int id : ids) {
			goods.addElement(stock.getItemOrEquipment(id));
		}
		menu = new TradeMenu(screen, graphics, goods, mode, multiplier, "shop_face.png", "Shop", "", "", "", "");
		// run blocks, so it runs on its own thread and the test stays free to press keys.
		new Thread(menu::run).start();
		Phone.sleep(300);
	}

	private static void confirm() {
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.sleep(1000);
	}

	@After
	public void close() {
		Phone.press(Phone.SOFT_RIGHT);
		// Waiting here stops one test's menu from taking the next test's keys.
		Phone.waitFor(() -> !menu.running);
	}

	/**
	 * A missing entry counts as zero, so a dropped row reads as none held.
	 */
	private static int count(int[] entry) {
		return entry == null ? 0 : entry[1];
	}

	@Test
	public void buyAddsStockChargesMoneyAndCountsWornCopies() {
		stock.setGold(100);
		RPGMIDlet.instance.heroRoster.findHero(1001001).equip(0, 1210);
		RPGMIDlet.instance.heroRoster.findHero(1001002).equip(0, 1210);
		open(1, 1, 1110, 1210);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		confirm();
		// Three RIGHT presses give quantity 3, and gold falls from 100 to 70, which is 10 each.
		assertEquals(3, count(stock.getItemEntry(1110)));
		assertEquals(70, stock.gold);
		// the sword: none in stock, two heroes wear one each
		Phone.press(Phone.DOWN);
		// No swords are in stock, yet the count is 2, one for each hero wearing it.
		assertEquals(1210, menu.stockInfo[0]);
		assertEquals(2, menu.stockInfo[1]);
	}

	@Test
	public void buyWithoutMoneyAddsNothingAndAFullStackIsChargedOnlyForWhatFits() {
		stock.setGold(25);
		stock.addItem(1110, 98);
		open(1, 1, 1110);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		confirm();
		// Three cost 30 against 25 gold, so nothing is bought; at quantity 2 only one fits on top
		// of 98, and 25 drops to 15.
		assertEquals(98, count(stock.getItemEntry(1110)));
		assertEquals(25, stock.gold);
		Phone.press(Phone.LEFT);
		confirm();
		assertEquals(99, count(stock.getItemEntry(1110)));
		assertEquals(15, stock.gold);
	}

	@Test
	public void sellPaysPriceOverMultiplierAndDropsTheEmptiedRow() {
		stock.setGold(0);
		stock.addItem(1110, 2);
		stock.addEquipment(1211, 1);
		open(2, 2);
		assertEquals(2, menu.itemList.size());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		// Three presses still stop at the 2 held.
		assertEquals(2, menu.quantity);
		confirm();
		assertNull(stock.getItemEntry(1110));
		// Two sold pay 10 at multiplier 2.
		assertEquals(10, stock.gold);
		assertEquals(1, menu.itemList.size());
		assertTrue(menu.itemList.elementAt(0) instanceof current.Equipment);
	}
}
