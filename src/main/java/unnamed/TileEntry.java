package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.game.Sprite;

/**
 * Names one frame in one image bundle. A failed read leaves both fields 0.
 */
public final class TileEntry {
	/** Index of the image bundle of this part */
	public byte bundleIndex = 0;
	/** Index of the rect in that bundle */
	public short rectIndex = 0;

	/**
	 * Constructor
	 */
	public TileEntry(DataInputStream in) {
		try {
			bundleIndex = in.readByte();
			rectIndex = in.readShort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check, if the transformation swaps width and height
	 */
	static boolean swapsAxes(int transform) {
		// True for the quarter-turn transforms, whose drawn width and height are swapped.
		return transform == Sprite.TRANS_MIRROR_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90
				|| transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_ROT90;
	}
}
