package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game: map 3's door at (14,0) leads to map 39, whose NPCs run the screen, sound and flow
 * commands as the game loop triggers them. Taken in name order, since the game state carries over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEffectsTest {
	private static GameScreen game;

	@BeforeClass
	public static void newGame() {
		game = Phone.newGame();
		Phone.finish();
	}



	/** Presses FIRE through the messages until the condition holds. */
	static void until(BooleanSupplier condition) {
		Phone.pressUntil(Phone.FIRE, condition);
		assertTrue(condition.getAsBoolean());
	}


	static void talk(int x, int y, int facing) {
		Phone.stand(x, y, facing);
		Phone.press(Phone.FIRE);
		Phone.finish();
	}

	static java.util.Vector actions(int id) {
		for (int i = 0; i < game.map.entities.size(); i++) {
			MapObject object = (MapObject) game.map.entities.elementAt(i);
			if (object.id == id) {
				return ((ActionHandler) object.actions.elementAt(0)).subActions;
			}
		}
		throw new AssertionError("no object " + id);
	}

	/** The phone's Sprite keeps its transform in a private field. */
	static int transform(Sprite sprite) {
		try {
			return Phone.field(Sprite.class, "transform").getInt(sprite);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void a_doorsLoadTheOtherMapAtTheirTileWithItsMusicAndFacing() {
		Phone.stand(14, 0, 3);
		Phone.waitFor(() -> game.map != null && game.map.mapId == 39 && !Phone.busy());
		assertEquals("7,10,3", game.player.tileX + "," + game.player.tileY + "," + game.player.facing);
		assertEquals("h7_map.mid", MapData.musicFile);
		Phone.stand(7, 11, 0);
		Phone.waitFor(() -> game.map != null && game.map.mapId == 3 && !Phone.busy());
		assertEquals("14,1,0", game.player.tileX + "," + game.player.tileY + "," + game.player.facing);
		assertEquals("map01.mid", MapData.musicFile);
		Phone.stand(14, 0, 3);
		Phone.waitFor(() -> game.map != null && game.map.mapId == 39 && !Phone.busy());
	}

	@Test
	public void b_picturesTintScrollingImageWeatherAndEffectAnimations() {
		talk(4, 4, 0);                                // rain first, before snow has made the drift slot
		assertEquals(2, game.effectType);
		int[] drops = game.particleY.clone();
		Phone.sleep(300);
		assertFalse(Arrays.equals(drops, game.particleY));
		talk(8, 4, 0);
		assertEquals(0, game.effectType);

		Phone.stand(2, 3, 3);
		until(() -> game.frontSprite != null && transform(game.frontSprite) == Sprite.TRANS_ROT90);
		Phone.finish();
		assertNull(game.frontSprite);
		Phone.stand(4, 3, 3);
		until(() -> game.overlayPixels != null && (game.overlayPixels[0] >>> 24) == 110);
		Phone.finish();
		assertNull(game.overlayPixels);
		Phone.stand(6, 3, 3);
		until(() -> game.layers != null);
		Phone.finish();
		assertNull(game.layers);

		talk(8, 3, 3);
		assertNotNull(game.effectSprite);
		assertTrue(game.effectAnimated);
		talk(8, 3, 3);
		assertNull(game.effectSprite);
	}

	@Test
	public void c_musicChangesStopsAndComesBack() {
		Phone.stand(2, 7, 0);
		until(() -> "h7_tune.mid".equals(MapData.musicFile));
		until(() -> "".equals(MapData.musicFile));
		Phone.finish();
		assertEquals("h7_map.mid", MapData.musicFile);
	}

	@Test
	public void d_flowCommonEventSwitchesInputMenuKeyAutoAdvanceAndExit() {
		java.util.Vector flow = actions(11);
		MessageBox afterTheEnd = (MessageBox) flow.lastElement();
		afterTheEnd.text = null;
		int calls = game.config.counters[6];
		talk(6, 9, 3);
		assertEquals(calls + 1, game.config.counters[6]);
		byte[] ones = new byte[16];
		Arrays.fill(ones, (byte) 1);
		assertArrayEquals(ones, game.config.tableFor(39));
		assertNull(afterTheEnd.text);
		talk(6, 9, 3);
		assertArrayEquals(new byte[16], game.config.tableFor(39));

		talk(8, 9, 3);
		assertFalse(game.inputEnabled);
		Phone.waitFor(() -> game.inputEnabled);
		talk(10, 9, 3);
		assertFalse(game.soundEnabled);
		talk(10, 9, 3);
		assertTrue(game.soundEnabled);

		MessageBox waits = (MessageBox) actions(15).lastElement();
		waits.text = null;
		Phone.stand(10, 3, 3);
		Phone.press(Phone.FIRE);                      // the two auto-advanced messages need no key
		Phone.waitFor(() -> waits.text != null);
		Phone.finish();
		assertFalse(game.paused);

		talk(12, 7, 0);
		assertTrue(ActionHandler.halted);
	}
}
