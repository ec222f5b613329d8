/*
 * Entry point of the MIDlet: it publishes itself as the static instance on construction and, on
 * the first startApp only, gets the Display and runs the title screen on its own thread.
 */
package current;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.TitleScreen;

public class RPGMIDlet extends MIDlet {
	public static RPGMIDlet instance;
	public HeroRoster heroRoster;
	public Inventory inventory;
	private Display display;
	public TitleScreen titleScreen;

	public RPGMIDlet() {
		// This is a static handle for other classes; Hero.equip reaches inventory through it.
		instance = this;
	}

	@Override
	public void destroyApp(boolean unconditional) {
	}

	@Override
	protected void pauseApp() {
	}

	@Override
	protected void startApp() {

		// The null check keeps a later startApp call from starting a second title thread.
		if (display == null) {

			display = Display.getDisplay(this);
			titleScreen = new TitleScreen();
			new Thread(titleScreen).start();
		}
	}
}
