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
}
