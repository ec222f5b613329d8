/*
 * Reads one effect command from a data stream and plays it. The constructor loads the effect
 * record and cuts its image into frames; play() anchors the sprite on the player or a map entity,
 * shows every frame with a blocking redraw, then may leave it on GameScreen so drawScene keeps
 * painting it, either still or cycling.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedEffect extends ScreenEffects
{
	/**
	 * When set, play() leaves the sprite on screen at frameIndex after the run.
	 */
	private boolean persistent;
	/**
	 * When set, play() also passes the frame delays to GameScreen so drawScene keeps cycling the
	 * frames.
	 */
	private boolean animated;
	private Sprite sprite;
	private int targetId;
	private SkillInfo effect;
	private int frameIndex;

	/**
	 * Stream order is fixed: effect id, target id, two flags, then start frame; an IOException
	 * leaves the later fields unset.
	 */
	AnimatedEffect(DataInputStream fileStream) {
	    this.type = (byte)14;
		try {
			int effectId = fileStream.readInt();
			this.targetId = fileStream.readInt();
			this.persistent = fileStream.readBoolean();
			this.animated = fileStream.readBoolean();
			this.frameIndex = fileStream.readInt();
			this.effect = GameData.effectFor(effectId);
			sb.delete(0, sb.length());
			sb.append("/images/");
			Image image = GameScreen.instance.getImage(sb.append(this.effect.imageName).toString());
			// The strip holds frameCount frames of equal width, e.g. a 96-pixel image with frameCount
			// 4 gives 24-pixel frames.
			this.sprite = new Sprite(image, image.getWidth() / this.effect.frameCount, image.getHeight());
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	final void play() {
		int targetId = this.targetId;
		int frameIndex = this.frameIndex;
		int[] delays = this.effect.frameDelays;
		boolean persistent = this.persistent;
		boolean animated = this.animated;
		int x = 0;
		int y = 0;
		int index = 0;
		// A target id of -1 places the effect on the player.
		while (targetId == -1 || index < GameScreen.instance.map.entities.size()) {
			if (targetId == -1)
			{
				// Centres a 24-pixel cell on the player and aligns it with the player's bottom
				// edge, then moves it by whole cells of offset; a 32x48 player at (100,80) with
				// offsets 0 gives (104,104).
				int x0 = (GameScreen.instance.player.getWidth() - 24) / 2;
				int y0 = GameScreen.instance.player.getHeight() - 24;
				x = x0 + GameScreen.instance.player.getX() -  this.effect.offsetX* 24;
				y = GameScreen.instance.player.getY() + y0  - this.effect.offsetY * 24;
				break;
			}
			MapObject object = (MapObject) GameScreen.instance.map.entities.elementAt(index);
			if (object.id == targetId) {
				x = (object.sprite.getWidth() - 24) / 2;
				int y0 = object.sprite.getHeight() - 24;
				x += object.sprite.getX() -  this.effect.offsetX* 24;
				y = object.sprite.getY() + y0  - this.effect.offsetY * 24;
				break;
			}
			++index;
		}
		// Adding the camera turns map coordinates into screen coordinates; a targetId that matches
		// no entity leaves x and y at 0.
		this.sprite.setPosition(GameScreen.instance.cameraX + x, GameScreen.instance.cameraY + y);
		// Blocks until the whole animation has played: one full redraw per frame, then sleeps
		// frameDelays[i]; frameDelays needs at least frameCount entries.
		for (int i = 0; i < this.effect.frameCount; ++i) {
			GameScreen.instance.drawScene();
            this.sprite.paint(GameScreen.instance.graphics);
            GameScreen.instance.canvas.flushGraphics();
            this.sprite.nextFrame();
			TitleScreen.sleep(delays[i]);
		}
		if (persistent) {
            this.sprite.setFrame(frameIndex);
			GameScreen.instance.spriteX = x;
			GameScreen.instance.spriteY = y;
			GameScreen.instance.effectSprite = this.sprite;
		}
		if(animated){
		    this.sprite.setFrame(frameIndex);
            GameScreen.instance.spriteX = x;
            GameScreen.instance.spriteY = y;
            GameScreen.instance.effectAnimated = animated;
            GameScreen.instance.effectSprite = this.sprite;
            GameScreen.instance.effectDelays = delays;
		}
	}
}
