package unnamed;

import static org.junit.Assert.assertEquals;

import current.RPGMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class TitleMenuTest {
	/** The start pages as StartTest takes them (music off, effects on), up to the menu's first entry. */
	static TitleScreen toMenuWithMusicOff() {
		TitleScreen title = Phone.start();
		Phone.waitIn("unnamed.MusicPage.runMenu");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitIn("unnamed.MusicEffectPage.runLoop");
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitForPrompt(title);
		Phone.press(Phone.FIRE);
		return title;
	}

	static int menuIndex(TitleScreen title) {
		try {
			return Phone.field(TitleScreen.class, "menuIndex").getInt(title);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A press as MicroEmulator's window gives it: the key stays down for 100 ms. */
	static void hold(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Phone.sleep(100);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Phone.sleep(400);
	}

	/** Whether the band where the no-record message is written holds pure red. */
	static boolean showsRed(TitleScreen title) {
		Image screen = Image.createImage(TitleScreen.screenWidth, TitleScreen.screenHeight);
		title.paint(screen.getGraphics());
		int[] band = new int[TitleScreen.screenWidth * 16];
		screen.getRGB(band, 0, TitleScreen.screenWidth, 0, TitleScreen.designHeight / 2, TitleScreen.screenWidth, 16);
		for (int i = 0; i < band.length; i++) {
			if ((band[i] & 0xFFFFFF) == 0xFF0000) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void continueWithoutSaveMoreGamesAndExit() throws Exception {
		Vector<String> messages = new Vector<>();
		Message.addListener((level, title, text, throwable) -> messages.addElement(text));
		TitleScreen title = toMenuWithMusicOff();

		// Continue with no save: the red message stays until a key; FIRE then leaves the menu as it was.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> showsRed(title));
		hold(Phone.FIRE);
		Phone.press(Phone.DOWN);
		assertEquals(2, menuIndex(title));

		// More games hands the link to the phone once, which opens nothing here; the menu keeps running.
		Phone.press(Phone.DOWN);
		hold(Phone.FIRE);
		Phone.sleep(400);
		assertEquals(1, messages.stream().filter(m -> m.endsWith("URL: http://game.publisher.example/")).count());
		Phone.press(Phone.DOWN);
		assertEquals(4, menuIndex(title));

		// Exit ends the MIDlet.
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance);
	}
}
