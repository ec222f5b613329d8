package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class MapObject
{
	int slot;
	Vector actions = new Vector();
	int id;
	CharacterSprite sprite;

	/**
	 * Reads an int id, then a tile column and row as signed bytes, from the stream GameScreen
	 * holds open; read errors are only printed.
	 */
	public MapObject(MapData map) {
		slot = -1;
		DataInputStream is = GameScreen.instance.stream;
		try {
			id = is.readInt();
			byte tileX = is.readByte();
			byte tileY = is.readByte();
			sprite = new CharacterSprite(map);
			sprite.setTilePosition(tileX, tileY);
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public final void dispatch(boolean isMapIdle) {
	    // Runs the handlers from last to first until one of them reports that it handled the call.
	    int handlerIndex = actions.size() - 1;
	    while (handlerIndex >= 0 && !((ActionHandler)actions.elementAt(handlerIndex)).evaluate(isMapIdle)) {
	        --handlerIndex;
	    }
	}
}
