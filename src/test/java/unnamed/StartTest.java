package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startPagesLeadToTheTitleMenu() throws Exception {
		TitleScreen title = Phone.start();
		Phone.sleep(500);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertTrue(!OptionsScreen.soundOn);
		Phone.sleep(3500);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.sleep(1500);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		java.lang.reflect.Field f = TitleScreen.class.getDeclaredField("menuIndex");
		f.setAccessible(true);
		assertEquals(1, f.getInt(title));
	}
}
