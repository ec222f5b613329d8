package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import current.RPGMIDlet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game on map 3, taken in name order: the walk in e_ starts where a_ finds the player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	private static GameScreen game;
	private static BoxPusher player;

	@BeforeClass
	public static void newGame() {
		game = Phone.newGame();
		player = game.player;
	}

	static CharacterSprite npc(int id) {
		for (int i = 0; i < game.map.entities.size(); i++) {
			MapObject object = (MapObject) game.map.entities.elementAt(i);
			if (object.id == id) {
				return object.layer;
			}
		}
		throw new AssertionError("no object " + id);
	}

	static boolean moving(CharacterSprite s) {
		return s.movingUp || s.movingDown || s.movingLeft || s.movingRight;
	}

	/** A step that must land one tile on; an NPC standing in the way is waited out. */
	static void go(BoxPusher p, int key, int dx, int dy) {
		int x = p.tileX + dx, y = p.tileY + dy;
		long end = System.currentTimeMillis() + Phone.PATIENCE;
		while ((p.tileX != x || p.tileY != y) && System.currentTimeMillis() < end) {
			Phone.press(key);
			Phone.waitFor(() -> !moving(p));
		}
		assertEquals(x + "," + y, p.tileX + "," + p.tileY);
	}

	/** A step that must be refused: the player only turns. */
	static void stay(BoxPusher p, int key, int facing) {
		int x = p.tileX, y = p.tileY;
		Phone.press(key);
		Phone.waitFor(() -> !moving(p));
		assertEquals(x + "," + y, p.tileX + "," + p.tileY);
		assertEquals(facing, p.facing);
	}

	@Test
	public void a_newGameOpensMap3WithThePartyAndThePlayerOnItsStartTile() throws Exception {
		assertEquals(3, RecordStore.listRecordStores().length);
		assertEquals(5, RPGMIDlet.instance.heroRoster.heroes.size());
		assertEquals(3, game.map.mapId);
		assertEquals("4,5", player.tileX + "," + player.tileY);
		assertEquals(4 * 24, player.getX());
		assertEquals(5 * 24 - (32 - 24), player.getY());
		assertEquals(0, player.facing);
		assertEquals(4, player.speed);
		assertEquals(1, game.map.occupancy[5][4]);
		assertEquals(0, game.map.occupancy[0][0]);
	}

	@Test
	public void b_animatedWaterCyclesItsFourFrames() {
		assertEquals(-1, game.map.firstLayer.getCell(13, 10));
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 80 && seen.size() < 4; i++) {
			seen.add(game.map.firstLayer.getAnimatedTile(-1));
			Phone.sleep(25);
		}
		assertEquals(new HashSet<>(Arrays.asList(5, 6, 7, 8)), seen);
	}

	@Test
	public void c_npcsWanderChaseAndWalkTheirRouteThenPause() {
		CharacterSprite wanderer = npc(1), chaser = npc(2), walker = npc(3);
		int wx = wanderer.tileX, wy = wanderer.tileY;
		// the chaser comes closer to the player than its start (16,1)
		Phone.waitFor(() -> Math.abs(chaser.tileX - player.tileX) + Math.abs(chaser.tileY - player.tileY) < 12 + 4);
		// the route walker is on its round until it is back
		Set<String> seen = new HashSet<>();
		Phone.waitFor(() -> onRound(walker, seen).equals("8,11") && seen.size() > 1 && !moving(walker));
		// then its pause (opcode 10, 500 ticks) holds it there
		Phone.sleep(1000);
		assertEquals("8,11", walker.tileX + "," + walker.tileY);
		assertFalse(moving(walker));
		Phone.waitFor(() -> wanderer.tileX != wx || wanderer.tileY != wy);
	}

	private static final Set<String> ROUND = new HashSet<>(Arrays.asList("8,11", "9,11", "10,11", "11,11", "11,12", "11,13", "10,13", "9,13", "8,13", "8,12"));

	/** The route walker's tile, which must be on its round (right 3, down 2, left 3, up 2 from (8,11)), noted in seen. */
	static String onRound(CharacterSprite walker, Set<String> seen) {
		String at = walker.tileX + "," + walker.tileY;
		assertTrue(at, ROUND.contains(at));
		seen.add(at);
		return at;
	}

	static boolean inMenu() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().equals(MenuScreen.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void d_menuKeyOpensTheMenuAndClosingItReturnsToTheMap() {
		Phone.press(Phone.STAR);
		Phone.waitFor(MapTest::inMenu);
		Phone.press(Phone.STAR);
		Phone.waitFor(() -> !inMenu());
		go(player, Phone.UP, 0, -1);
		go(player, Phone.DOWN, 0, 1);
	}

	/** Stops the wanderer and the chaser on (0,1) and (1,1), off the walks, so they can't block by chance. */
	static void parkWandererAndChaser(GameScreen g) {
		for (int i = 0; i < g.map.entities.size(); i++) {
			MapObject object = (MapObject) g.map.entities.elementAt(i);
			if (object.id == 1 || object.id == 2) {
				CharacterSprite s = object.layer;
				s.behavior = 0;
				Phone.waitFor(() -> !moving(s));
				g.map.occupancy[s.tileY][s.tileX] = 0;
				s.setTilePosition((byte) (object.id - 1), (byte) 1);
				s.markOccupied(object.id - 1, 1);
			}
		}
	}

	@Test
	public void e_walkMovesOneTileAStepWithTheCameraUntilTheEdgeAWallOrAnNpcBlocks() {
		parkWandererAndChaser(game);
		int y = player.getY(), cameraY = game.cameraY;
		go(player, Phone.DOWN, 0, 1);
		assertEquals(y + 24, player.getY());
		assertEquals(cameraY - 24, game.cameraY);
		for (int i = 0; i < 9; i++) {
			go(player, Phone.DOWN, 0, 1);
		}
		stay(player, Phone.DOWN, 0);
		int x = player.getX(), cameraX = game.cameraX;
		go(player, Phone.RIGHT, 1, 0);
		assertEquals(x + 24, player.getX());
		assertEquals(cameraX - 24, game.cameraX);
		go(player, Phone.RIGHT, 1, 0);
		go(player, Phone.RIGHT, 1, 0);
		// a tree trunk at (7,14)
		stay(player, Phone.UP, 3);
		go(player, Phone.RIGHT, 1, 0);
		go(player, Phone.UP, 0, -1);
		go(player, Phone.UP, 0, -1);
		go(player, Phone.UP, 0, -1);
		// the route walker, pausing at (8,11)
		stay(player, Phone.UP, 3);
	}

	/** A hop (route opcode 9) and a route walked through others (fastMove) end on whole tiles. */
	@Test
	public void f_aHopAndARouteWalkedThroughOthersLandOnWholeTiles() throws Exception {
		player.moveTo(1, 0, false);
		assertEquals("9,12", player.tileX + "," + player.tileY);
		assertEquals(9 * 24 - (player.getWidth() - 24) / 2, player.getX());
		assertEquals(12 * 24 - (player.getHeight() - 24), player.getY());
		CharacterSprite walker = npc(3);
		walker.fastMove = true;
		// cut its pause at (8,11) short
		Phone.field(CharacterSprite.class, "pauseTicks").setInt(walker, 0);
		Set<String> seen = new HashSet<>();
		Phone.waitFor(() -> {
			onRound(walker, seen);
			return seen.size() > 3;
		});
	}
}
