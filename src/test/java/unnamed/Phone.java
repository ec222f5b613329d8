package unnamed;

import current.RPGMIDlet;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a window, and presses its keys as a player would. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	/** Starts the game with an empty in-memory record store and waits for its title thread. */
	static TitleScreen start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", RPGMIDlet.class.getName()});
		waitFor(() -> RPGMIDlet.instance != null && RPGMIDlet.instance.titleScreen != null);
		return RPGMIDlet.instance.titleScreen;
	}

	/** How long the helpers wait on the game's state: long enough for a machine busy with other work. */
	static final long PATIENCE = 60000;

	/**
	 * A quick tap on the phone's key: released before the game polls again, so it counts once. It
	 * returns once the game has read the key (or has not for 10 s), so that on a slow machine the
	 * next press does not fold into this one.
	 */
	static void press(int keyCode) {
		// GameCanvas.getKeyStates locks the canvas: holding it here keeps a poll from landing between
		// press and release, which MicroEmulator would report twice.
		synchronized (RPGMIDlet.instance.titleScreen) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		}
		long end = System.currentTimeMillis() + 10000;
		while (!keyRead() && System.currentTimeMillis() < end) {
			sleep(10);
		}
		sleep(400);
	}

	private static final Field PENDING_KEY = field(TitleScreen.class, "pendingKey");
	private static final Field LATCHED_KEYS = field(javax.microedition.lcdui.game.GameCanvas.class, "latchedKeyState");
	private static final Field PROMPT = field(TitleScreen.class, "pushAnyKeySprite");

	/** A private field of the game or the phone, made readable. */
	static Field field(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the title canvas, which every screen polls, holds no key that the game has not read. */
	private static boolean keyRead() {
		TitleScreen canvas = RPGMIDlet.instance.titleScreen;
		try {
			synchronized (canvas) {
				return PENDING_KEY.getInt(canvas) == 0 && LATCHED_KEYS.getInt(canvas) == 0;
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses the key until the condition holds, for as long as a loaded machine may need. */
	static void pressUntil(int keyCode, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + PATIENCE;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			press(keyCode);
		}
	}

	/** Start pages (music off, effects off), then New game; returns once map 3's autorun has given the player its sheet. */
	static GameScreen newGame() {
		TitleMenuTest.toMenuWithMusicOff();
		// on a loaded machine the start pages run late and take more FIRE presses
		pressUntil(FIRE, () -> GameScreen.instance != null);
		waitFor(() -> GameScreen.instance != null && GameScreen.instance.player != null
				&& "char_hero.png".equals(GameScreen.instance.player.imageName));
		return GameScreen.instance;
	}

	/** Waits until the condition holds, for as long as a loaded machine may need. */
	static void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + PATIENCE;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Whether a game thread is now inside the method, named as Class.method. */
	static boolean running(String method) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if ((frame.getClassName() + "." + frame.getMethodName()).equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits until a game thread is in the method, past any wait for the keys' release. */
	static void waitIn(String method) {
		waitFor(() -> running(method) && !running("unnamed.TitleScreen.waitKeysReleased"));
	}

	/** Waits until the start pages have come to "push any key". */
	static void waitForPrompt(TitleScreen title) {
		waitFor(() -> {
			try {
				return ((javax.microedition.lcdui.game.Sprite) PROMPT.get(title)).isVisible();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** Whether a map event script is running. */
	static boolean busy() {
		return running("unnamed.ActionHandler.runActions");
	}

	/** Presses FIRE through the messages until the script has ended. */
	static void finish() {
		sleep(100);
		pressUntil(FIRE, () -> !busy());
		org.junit.Assert.assertFalse(busy());
	}

	/** Puts the player on a tile of the open map, facing 0 down, 3 up, 6 left or 9 right. */
	static void stand(int x, int y, int facing) {
		BoxPusher p = GameScreen.instance.player;
		p.world.occupancy[p.tileY][p.tileX] = 0;
		p.setTilePosition((byte) x, (byte) y);
		p.markOccupied(x, y);
		switch (facing) {
		case 0: p.setFaceDown(); break;
		case 3: p.setFaceUp(); break;
		case 6: p.setFaceLeft(); break;
		default: p.setFaceRight(); break;
		}
	}

	/** A new game whose party of three is taken through map 3's door on (x, 0) to the given map. */
	static GameScreen newGameThroughDoor(int x, int map) {
		GameScreen game = newGame();
		waitFor(() -> RPGMIDlet.instance.heroRoster.partyHeroes.size() == 3);
		finish();
		stand(x, 0, 3);
		waitFor(() -> game.map != null && game.map.mapId == map);
		finish();
		return game;
	}
}
