package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * One drawable frame of an AnimSprite. It is a list of cells, each naming a part of the parent
 * sprite with its own offset and transform.
 */
public final class MapTileLayer {
	/** Duration in milliseconds */
	public short duration = 0;
	/** Drawn through the sprite's buffer */
	public boolean buffered = false;
	/** Id of the sprite move data for this frame */
	public int spriteMoveId = 0;
	/** Shake effect mode */
	public byte shakeMode = 0;
	/** Background colour mode */
	public byte backgroundMode = 0;
	/** Skipped headers */
	private HeaderReader[] headers = null;
	/** Indexes into the part array */
	private short[] cellIndices = null;
	/** Offset in X direction */
	private short[] offsetX = null;
	/** Offset in Y direction */
	private short[] offsetY = null;
	/** Transformations per cell */
	private byte[] transforms = null;

	/**
	 * Constructor
	 */
	public MapTileLayer(DataInputStream in) {
		load(in);
	}

	/**
	 * Load layer from stream
	 */
	private void load(DataInputStream in) {
		// Fields are read big-endian in this fixed order: duration, buffered, spriteMoveId,
		// shakeMode, backgroundMode, header count and headers, then cell count and, per cell,
		// index, x, y and transform. On IOException the fields read so far are kept and the rest
		// keep their defaults.
		try {
			duration = in.readShort();
			buffered = in.readBoolean();
			spriteMoveId = in.readInt();
			shakeMode = in.readByte();
			backgroundMode = in.readByte();
			short count = in.readShort();

			headers = new HeaderReader[count];
			for (int i = 0; i < headers.length; i++) {
				headers[i] = new HeaderReader(in);
			}

			count = in.readShort();
			cellIndices = new short[count];
			offsetX = new short[count];
			offsetY = new short[count];
			transforms = new byte[count];

			for (int i = 0; i < cellIndices.length; i++) {
				cellIndices[i] = in.readShort();
				offsetX[i] = in.readShort();
				offsetY[i] = in.readShort();
				transforms[i] = in.readByte();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	final void paint(Graphics graphics, AnimSprite parentSprite, int anchorX, int anchorY, int transform) {
		// Cells are walked from last to first, so lower-indexed cells are drawn later and appear
		// on top.
		for (int i = cellIndices.length - 1; i >= 0; i--) {
			TileEntry cell = parentSprite.parts[cellIndices[i]];
			int x = offsetX[i];
			int y = offsetY[i];
			int t = transforms[i];

			ImageBundle bundle = parentSprite.images[cell.bundleIndex];
			// The rect's x and y are the source origin, and its width and height the size drawn.
			ShortRect rect = bundle.parts[cell.rectIndex];

			// Modify cell coordinates according to transform
			if (transform == Sprite.TRANS_MIRROR) {
				// Horizontal mirroring
				if (TileEntry.swapsAxes(t)) {
					// Mirrored x is sprite width minus offset minus drawn width, and an
					// axis-swapping cell is drawn rect.height wide. Width 40, x 5 and cell width
					// 10 give 25.
					x = parentSprite.getWidth() - x - rect.height;
				} else {
					x = parentSprite.getWidth() - x - rect.width;
				}
			} else if (transform == Sprite.TRANS_ROT90) {
				// Rotate by 90 degrees
				if (TileEntry.swapsAxes(t)) {
					// The new x comes from the old y and the cell's drawn height, and the old x
					// becomes y.
					int temp = parentSprite.getWidth() - y - rect.width;
					y = x;
					x = temp;
				} else {
					int temp = parentSprite.getWidth() - y - rect.height;
					y = x;
					x = temp;
				}
			} else if (transform == Sprite.TRANS_ROT180) {
				// Rotate by 180 degrees
				if (TileEntry.swapsAxes(t)) {
					x = parentSprite.getWidth() - x - rect.height;
					y = parentSprite.getHeight() - y - rect.width;
				} else {
					x = parentSprite.getWidth() - x - rect.width;
					y = parentSprite.getHeight() - y - rect.height;
				}
			} else if (transform == Sprite.TRANS_ROT270) {
				// Rotate by 270 degrees
				if (TileEntry.swapsAxes(t)) {
					int temp = parentSprite.getHeight() - rect.height - x;
					x = y;
					y = temp;
				} else {
					int temp = parentSprite.getHeight() - rect.width - x;
					x = y;
					y = temp;
				}
			} else if (transform == Sprite.TRANS_MIRROR_ROT90) {
				// Mirror and rotate by 90 degrees
				if (TileEntry.swapsAxes(t)) {
					int temp = parentSprite.getWidth() - y - rect.width;
					y = parentSprite.getHeight() - x - rect.height;
					x = temp;
				} else {
					int temp = parentSprite.getWidth() - y - rect.height;
					y = parentSprite.getHeight() - x - rect.width;
					x = temp;
				}
			} else if (transform == Sprite.TRANS_MIRROR_ROT180) {
				// Mirror and rotate by 180 degrees
				if (TileEntry.swapsAxes(t)) {
					y = parentSprite.getHeight() - y - rect.width;
				} else {
					y = parentSprite.getHeight() - y - rect.height;
				}
			} else if (transform == Sprite.TRANS_MIRROR_ROT270) {
				// Mirror and rotate by 270 degrees
				if (TileEntry.swapsAxes(t)) {
				}
				// Offsets are only swapped here, so cell size plays no part and the swapsAxes
				// branch has no effect.
				int tempX = x;
				x = y;
				y = tempX;
			}

			// Combine the cell transform with the layer transform
			switch (t) {
			case Sprite.TRANS_NONE:
				t = transform;
				break;
			case Sprite.TRANS_MIRROR_ROT180:
				switch (transform) {
				case Sprite.TRANS_NONE:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				case Sprite.TRANS_MIRROR_ROT180:
					// This transform is its own inverse, so applying it twice gives no transform.
					t = Sprite.TRANS_NONE;
					break;
				case Sprite.TRANS_MIRROR:
					t = Sprite.TRANS_ROT180;
					break;
				case Sprite.TRANS_ROT180:
					t = Sprite.TRANS_MIRROR;
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					t = Sprite.TRANS_ROT90;
					break;
				case Sprite.TRANS_ROT90:
					t = Sprite.TRANS_MIRROR_ROT270;
					break;
				case Sprite.TRANS_ROT270:
					t = Sprite.TRANS_MIRROR_ROT90;
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					t = Sprite.TRANS_ROT270;
					break;
				default:
					t = 0;
					break;
				}
				break;
			case Sprite.TRANS_MIRROR:
				switch (transform) {
				case Sprite.TRANS_NONE:
					t = Sprite.TRANS_MIRROR;
					break;
				case Sprite.TRANS_MIRROR_ROT180:
					t = Sprite.TRANS_ROT180;
					break;
				case Sprite.TRANS_MIRROR:
					t = Sprite.TRANS_NONE;
					break;
				case Sprite.TRANS_ROT180:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					t = Sprite.TRANS_ROT270;
					break;
				case Sprite.TRANS_ROT90:
					t = Sprite.TRANS_MIRROR_ROT90;
					break;
				case Sprite.TRANS_ROT270:
					t = Sprite.TRANS_MIRROR_ROT270;
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					t = Sprite.TRANS_ROT90;
					break;
				default:
					t = 0;
					break;
				}
				break;
			case Sprite.TRANS_ROT180:
				switch (transform) {
				case Sprite.TRANS_NONE:
					t = Sprite.TRANS_ROT180;
					break;
				case Sprite.TRANS_MIRROR_ROT180:
					t = Sprite.TRANS_MIRROR;
					break;
				case Sprite.TRANS_MIRROR:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				case Sprite.TRANS_ROT180:
					t = Sprite.TRANS_NONE;
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					t = Sprite.TRANS_MIRROR_ROT90;
					break;
				case Sprite.TRANS_ROT90:
					t = Sprite.TRANS_ROT270;
					break;
				case Sprite.TRANS_ROT270:
					t = Sprite.TRANS_ROT90;
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					t = Sprite.TRANS_MIRROR_ROT270;
					break;
				default:
					t = 0;
					break;
				}
				break;
			case Sprite.TRANS_MIRROR_ROT270:
				switch (transform) {
				case Sprite.TRANS_NONE:
					t = Sprite.TRANS_MIRROR_ROT270;
					break;
				case Sprite.TRANS_MIRROR_ROT180:
					t = Sprite.TRANS_ROT270;
					break;
				case Sprite.TRANS_MIRROR:
					t = Sprite.TRANS_ROT90;
					break;
				case Sprite.TRANS_ROT180:
					t = Sprite.TRANS_MIRROR_ROT90;
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					t = Sprite.TRANS_NONE;
					break;
				case Sprite.TRANS_ROT90:
					t = Sprite.TRANS_MIRROR;
					break;
				case Sprite.TRANS_ROT270:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					t = Sprite.TRANS_ROT180;
					break;
				default:
					t = 0;
					break;
				}
				break;
			case Sprite.TRANS_ROT90:
				switch (transform) {
				case Sprite.TRANS_NONE:
					t = Sprite.TRANS_ROT90;
					break;
				case Sprite.TRANS_MIRROR_ROT180:
					t = Sprite.TRANS_MIRROR_ROT90;
					break;
				case Sprite.TRANS_MIRROR:
					t = Sprite.TRANS_MIRROR_ROT270;
					break;
				case Sprite.TRANS_ROT180:
					t = Sprite.TRANS_ROT270;
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				case Sprite.TRANS_ROT90:
					t = Sprite.TRANS_ROT180;
					break;
				case Sprite.TRANS_ROT270:
					t = Sprite.TRANS_NONE;
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					t = Sprite.TRANS_MIRROR;
					break;
				default:
					t = 0;
					break;
				}
				break;
			case Sprite.TRANS_ROT270:
				switch (transform) {
				case Sprite.TRANS_NONE:
					t = Sprite.TRANS_ROT270;
					break;
				case Sprite.TRANS_MIRROR_ROT180:
					t = Sprite.TRANS_MIRROR_ROT270;
					break;
				case Sprite.TRANS_MIRROR:
					t = Sprite.TRANS_MIRROR_ROT90;
					break;
				case Sprite.TRANS_ROT180:
					t = Sprite.TRANS_ROT90;
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					t = Sprite.TRANS_MIRROR;
					break;
				case Sprite.TRANS_ROT90:
					t = Sprite.TRANS_NONE;
					break;
				case Sprite.TRANS_ROT270:
					t = Sprite.TRANS_ROT180;
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				default:
					t = 0;
					break;
				}
				break;
			case Sprite.TRANS_MIRROR_ROT90:
				switch (transform) {
				case Sprite.TRANS_NONE:
					t = Sprite.TRANS_MIRROR_ROT90;
					break;
				case Sprite.TRANS_MIRROR_ROT180:
					t = Sprite.TRANS_ROT90;
					break;
				case Sprite.TRANS_MIRROR:
					t = Sprite.TRANS_ROT270;
					break;
				case Sprite.TRANS_ROT180:
					t = Sprite.TRANS_MIRROR_ROT270;
					break;
				case Sprite.TRANS_MIRROR_ROT270:
					t = Sprite.TRANS_ROT180;
					break;
				case Sprite.TRANS_ROT90:
					t = Sprite.TRANS_MIRROR_ROT180;
					break;
				case Sprite.TRANS_ROT270:
					t = Sprite.TRANS_MIRROR;
					break;
				case Sprite.TRANS_MIRROR_ROT90:
					t = Sprite.TRANS_NONE;
					break;
				default:
					t = 0;
					break;
				}
				break;
			default:
				t = 0;
				break;
			}

			// Decide, if cell needs to be painted
			int destX = x + anchorX;
			int destY = y + anchorY;
			int cellWidth = rect.width;
			int cellHeight = rect.height;
			// Cells outside the clip are skipped. destX must be at least the clip's left edge
			// minus the cell width and less than its right edge, and likewise for y. With clip x 0
			// and width 16, destX -16 is still drawn but -17 is not.
			boolean paintCell = destX >= graphics.getClipX() - cellWidth
					&& destX < graphics.getClipX() + graphics.getClipWidth() && destY >= graphics.getClipY() - cellHeight
					&& destY < graphics.getClipY() + graphics.getClipHeight();

			if (paintCell) {
				// Anchor 0 is treated as TOP|LEFT, so destX and destY are the top-left corner of
				// the drawn region.
				graphics.drawRegion(bundle.image, rect.x, rect.y, rect.width, rect.height, t, destX, destY, 0);
			}
		}
	}
}
