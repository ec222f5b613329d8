package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Blocking screen that toggles sound effects on or off. runLoop returns only after fire is
 * pressed, and only then is the choice written to OptionsScreen.soundEffectsOn.
 */
public final class MusicEffectPage {
	/** The GameCanvas for displaying the page */
	private GameCanvas canvas = null;
	/** The Graphics object to use */
	private Graphics graphics = null;
	/** The background sprite */
	private Sprite background = null;
	/** Background highlight */
	private Sprite selectionSprite = null;
	/** X- and Y-coordinates of parts of the page */
	private int leftX, rightX, rowY = 0;
	/** Thread sleep interval */
	private long sleepMillis = 0L;
	/** Shall page be finished? */
	private boolean finished = false;
	/** Are sound effects on or off? */
	private boolean effectsOn = false;
	/** Frame counter for key event dropping */
	private int frameTimer = 0;

	/**
	 * Constructor
	 */
	public MusicEffectPage(GameCanvas gameCanvas, Graphics graphics) {
		this.canvas = gameCanvas;
		this.graphics = graphics;
		sleepMillis = 100;
		try {
			background = new Sprite(Image.createImage("/images/system/info_musiceffectbg.png"));
			selectionSprite = new Sprite(Image.createImage("/images/system/info_musiceffectselection.png"), 20, 10);
		} catch (Exception e) {
			System.err.println("MusicEffectPage failed loading images!");
		}
		background
				.setPosition((TitleScreen.designWidth - background.getWidth()) / 2, (TitleScreen.designHeight - background
						.getHeight()) / 2);

		// The option slots sit 30 and 80 px right of the background's left edge. A background at
		// x=50 puts them at 80 and 130.
		leftX = background.getX() + 30;
		rightX = background.getX() + 80;
		rowY = background.getY() + 30;
	}

	/**
	 * Loop
	 */
	public final void runLoop() {
		while (finished == false) {
			// Draw background
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
			background.paint(graphics);

			if (effectsOn) {
				selectionSprite.setFrame(1);
				selectionSprite.setPosition(leftX, rowY);
				selectionSprite.paint(graphics);
				selectionSprite.setFrame(2);
				selectionSprite.setPosition(rightX, rowY);
				selectionSprite.paint(graphics);
			} else {
				selectionSprite.setFrame(0);
				selectionSprite.setPosition(leftX, rowY);
				selectionSprite.paint(graphics);
				selectionSprite.setFrame(3);
				selectionSprite.setPosition(rightX, rowY);
				selectionSprite.paint(graphics);
			}

			canvas.flushGraphics();

			// Check key events
			if (++frameTimer > 2) {
				// Only a key state with exactly one of these bits matches. Combined presses change
				// nothing.
				switch (canvas.getKeyStates()) {
				case GameCanvas.LEFT_PRESSED:
					effectsOn = true;
					break;
				case GameCanvas.RIGHT_PRESSED:
					effectsOn = false;
					break;
				case GameCanvas.FIRE_PRESSED:
					OptionsScreen.soundEffectsOn = effectsOn;
					finished = true;
					System.gc();
					break;
				}
				frameTimer = 0;
			}

			// Sleep thread
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
	}
}
