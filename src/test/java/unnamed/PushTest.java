/*
 * Drives a new game with simulated key presses to check that the player can move crate 70 around
 * the map. FIRE links the crate as the player's partner and sets a flag for the side it is on.
 * Arrows then move the player and the crate together, and a second FIRE unlinks them. The static
 * player and crate fields are set at the start of the test and read by the grab, letGo and at
 * helpers, so those helpers only work after that setup. The walk moves the crate left, down, right
 * and up until a tree trunk blocks it, then pulls it back one tile.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PushTest {
	private static BoxPusher player;
	private static MapObject crate;

	/**
	 * Each grab checks two things: that FIRE linked this crate, and that the expected side flag is
	 * set.
	 */
	private static void grab(java.util.function.BooleanSupplier side) {
		Phone.press(Phone.FIRE);
		assertSame(crate, player.partner);
		assertTrue(side.getAsBoolean());
	}

	/**
	 * FIRE toggles the link, so pressed while linked it must clear partner.
	 */
	private static void letGo() {
		Phone.press(Phone.FIRE);
		assertNull(player.partner);
	}

	/**
	 * Both positions are joined into one string, so a failure shows player and crate coordinates
	 * side by side.
	 */
	private static void at(int px, int py, int cx, int cy) {
		assertEquals(px + "," + py + " " + cx + "," + cy,
				player.tileX + "," + player.tileY + " " + crate.sprite.tileX + "," + crate.sprite.tileY);
	}

	/** Crate 70 of map 3 starts at (2,5), two tiles left of the player. */
	@Test
	public void fireGrabsTheCrateArrowsPushItEachWayUntilBlockedFireLetsGo() {
		GameScreen game = Phone.newGame();
		player = game.player;
		for (int i = 0; i < game.map.entities.size(); i++) {
			MapObject object = (MapObject) game.map.entities.elementAt(i);
			if (object.id == 70) {
				crate = object;
			}
		}
		MapTest.parkWandererAndChaser(game);
		MapTest.go(player, Phone.LEFT, -1, 0);
		grab(() -> player.partnerLeft);
		MapTest.go(player, Phone.LEFT, -1, 0);
		// From (4,5), the first LEFT puts the player at (3,5) beside the crate; the linked LEFT
		// moves both, giving player (2,5) and crate (1,5).
		at(2, 5, 1, 5);
		letGo();

		MapTest.go(player, Phone.UP, 0, -1);
		MapTest.go(player, Phone.LEFT, -1, 0);
		MapTest.stay(player, Phone.DOWN, 0);
		grab(() -> player.partnerBelow);
		MapTest.go(player, Phone.DOWN, 0, 1);
		at(1, 5, 1, 6);
		letGo();

		MapTest.go(player, Phone.LEFT, -1, 0);
		MapTest.go(player, Phone.DOWN, 0, 1);
		MapTest.stay(player, Phone.RIGHT, 9);
		grab(() -> player.partnerRight);
		MapTest.go(player, Phone.RIGHT, 1, 0);
		at(1, 6, 2, 6);
		letGo();

		MapTest.go(player, Phone.DOWN, 0, 1);
		MapTest.go(player, Phone.RIGHT, 1, 0);
		MapTest.stay(player, Phone.UP, 3);
		grab(() -> player.partnerAbove);
		MapTest.go(player, Phone.UP, 0, -1);
		MapTest.go(player, Phone.UP, 0, -1);
		at(2, 5, 2, 4);
		// a tree trunk at (2,3) stops the crate, and the player with it
		MapTest.stay(player, Phone.UP, 3);
		at(2, 5, 2, 4);

		// pulled back one tile and let go, the crate still blocks
		MapTest.go(player, Phone.DOWN, 0, 1);
		at(2, 6, 2, 5);
		letGo();
		// Once unlinked, the crate at (2,5) is an obstacle, so UP leaves the player at (2,6).
		MapTest.stay(player, Phone.UP, 3);
	}
}
