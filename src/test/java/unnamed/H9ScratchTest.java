package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import current.Hero;
import current.RPGMIDlet;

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
public class H9ScratchTest {
	private static GameScreen game;

	@BeforeClass
	public static void newGameThroughTheDoor() {
		game = Phone.newGame();
		Phone.waitFor(() -> RPGMIDlet.instance.heroRoster.activeHeroes.size() == 3, 5000);
		finish();
		stand(16, 0, 3);
		Phone.waitFor(() -> game.map != null && game.map.screenIndex == 92, 5000);
		finish();
	}

	private static boolean busy() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if ((frame.getClassName() + "." + frame.getMethodName()).equals("unnamed.ActionHandler.runActions")) {
					return true;
				}
			}
		}
		return false;
	}

	private static void finish() {
		Phone.sleep(100);
		for (int i = 0; i < 30 && busy(); i++) {
			Phone.press(Phone.FIRE);
		}
	}

	/** Puts the player on a tile facing up. */
	private static void stand(int x, int y, int facing) {
		BoxPusher p = game.player;
		p.world.tileMapBuffer[p.tileY][p.tileX] = 0;
		p.setTilePosition((byte) x, (byte) y);
		p.markOccupied(x, y);
		p.setFaceUp();
	}

	/** Action key facing up from (x, y), then FIRE through the messages until a battle is up. */
	private static BattleScreen talkToBattle(int x, int y) {
		stand(x, y, 3);
		for (int i = 0; i < 10 && !inputOpen(); i++) {
			Phone.press(Phone.FIRE);
		}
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
		for (int i = 0; i < 120 && (BattleScreen.instance == battle || busy()); i++) {
			Phone.press(Phone.FIRE);
		}
		assertFalse(BattleScreen.instance == battle);
	}

	@Test
	public void a_scratch() {
		RPGMIDlet.instance.equipLoader.addItem(1123, 2);
		RPGMIDlet.instance.equipLoader.addItem(1120, 2);
		BattleScreen battle = talkToBattle(3, 4);
		Phone.press(Phone.FIRE); Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT); Phone.press(Phone.FIRE); Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); Phone.press(Phone.FIRE); Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT); Phone.press(Phone.FIRE); Phone.press(Phone.DOWN); Phone.press(Phone.FIRE); Phone.press(Phone.FIRE);
		Phone.sleep(8000);
		System.out.println("H9 state " + battle.state + " round " + battle.roundCount);
		Phone.press(Phone.RIGHT); Phone.press(Phone.FIRE); Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); Phone.press(Phone.DOWN); Phone.press(Phone.FIRE); Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT); Phone.press(Phone.FIRE); Phone.press(Phone.FIRE); Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE); Phone.press(Phone.FIRE);
		Phone.sleep(8000);
		System.out.println("H9 state " + battle.state + " round " + battle.roundCount);
	}

	private static int count(int itemId) {
		int[] entry = RPGMIDlet.instance.equipLoader.getItemEntry(itemId);
		return entry == null ? 0 : entry[1];
	}
}
