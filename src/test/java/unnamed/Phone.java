package unnamed;

import current.RPGMIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a window, and presses its keys as a player would. */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

	/** Starts the game with an empty in-memory record store and waits for its title thread. */
	static TitleScreen start() {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", RPGMIDlet.class.getName()});
		waitFor(() -> RPGMIDlet.instance != null && RPGMIDlet.instance.mainLoop != null, 10000);
		return RPGMIDlet.instance.mainLoop;
	}

	/** A quick tap on the phone's key: released before the game polls again, so it counts once. */
	static void press(int keyCode) {
		// GameCanvas.getKeyStates locks the canvas: holding it here keeps a poll from landing between
		// press and release, which MicroEmulator would report twice.
		synchronized (RPGMIDlet.instance.mainLoop) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		}
		sleep(400);
	}

	/** Start pages (music off, effects off), then New game; returns once map 3's autorun has given the player its sheet. */
	static GameScreen newGame() {
		TitleMenuTest.toMenuWithMusicOff();
		// on a loaded machine the start pages run late and take more FIRE presses
		for (int i = 0; i < 30 && GameScreen.instance == null; i++) {
			press(FIRE);
			sleep(600);
		}
		waitFor(() -> GameScreen.instance != null && GameScreen.instance.player != null
				&& "char_hero.png".equals(GameScreen.instance.player.imageName), 10000);
		return GameScreen.instance;
	}

	static void waitFor(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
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

	/** Whether a map event script is running. */
	static boolean busy() {
		return running("unnamed.ActionHandler.runActions");
	}

	/** Presses FIRE through the messages until the script has ended. */
	static void finish() {
		sleep(100);
		for (int i = 0; i < 30 && busy(); i++) {
			press(FIRE);
		}
		org.junit.Assert.assertFalse(busy());
	}

	/** Puts the player on a tile of the open map, facing 0 down, 3 up, 6 left or 9 right. */
	static void stand(int x, int y, int facing) {
		BoxPusher p = GameScreen.instance.player;
		p.world.tileMapBuffer[p.tileY][p.tileX] = 0;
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
		waitFor(() -> RPGMIDlet.instance.heroRoster.activeHeroes.size() == 3, 5000);
		finish();
		stand(x, 0, 3);
		waitFor(() -> game.map != null && game.map.screenIndex == map, 5000);
		finish();
		return game;
	}
}
