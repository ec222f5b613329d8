/*
 * Boots the phone, picks the music page's second option (which turns sound off), confirms the
 * effects page with LEFT then FIRE, and passes the title prompt. It then checks that one DOWN
 * moves the private menuIndex to 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startPagesLeadToTheTitleMenu() throws Exception {
		TitleScreen title = Phone.start();
		Phone.waitIn("unnamed.MusicPage.runMenu");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(!OptionsScreen.soundOn);
		Phone.waitIn("unnamed.MusicEffectPage.runLoop");
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.waitForPrompt(title);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		java.lang.reflect.Field f = TitleScreen.class.getDeclaredField("menuIndex");
		f.setAccessible(true);
		assertEquals(1, f.getInt(title));
	}
}
