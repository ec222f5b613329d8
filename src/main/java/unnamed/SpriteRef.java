/*
 * Reads a sprite index, then a facing byte, from a stream. A negative index leaves sprite null,
 * but the facing is still read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteRef {

	public AnimSprite sprite;
	public byte facing;

	public SpriteRef(DataInputStream in) {
		try {
			int idx = in.readInt();
			if (idx >= 0) {
				this.sprite = AnimSprite.loadSpriteAt(idx, "/file/newsprite/");
			}
			this.facing = in.readByte();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
