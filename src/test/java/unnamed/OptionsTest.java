/*
 * Starts from the title menu with music off and opens the options page. It turns the title music
 * on, waits for the MIDI player to start, then turns it off, which only pauses it. It steps the
 * volume down and back up, then leaves through the last entry and checks that the title menu moves
 * its cursor again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsPlayOrPauseTheTitleMusicSetTheVolumeAndReturnToTheMenu() throws Exception {
		TitleScreen title = TitleMenuTest.toMenuWithMusicOff();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.sleep(600);
		assertNull(MapData.musicPlayer);
		Phone.press(Phone.FIRE);
		assertTrue(OptionsScreen.soundOn);
		// Java Sound may take a few seconds to make its first MIDI player.
		Phone.waitFor(() -> MapData.musicPlayer != null && MapData.musicPlayer.getState() == Player.STARTED);
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
		assertTrue(!OptionsScreen.soundOn);
		// Turning sound off keeps the player prefetched, so MapData.musicPlayer stays set.
		assertEquals(Player.PREFETCHED, MapData.musicPlayer.getState());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT);
		assertEquals(79, OptionsScreen.getVolume());
		Phone.press(Phone.RIGHT);
		assertEquals(80, OptionsScreen.getVolume());
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		// A cursor move to 3 shows the title menu is reading keys again after the options page
		// closed.
		assertEquals(3, TitleMenuTest.menuIndex(title));
	}
}
