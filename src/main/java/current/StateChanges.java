package current;

import java.io.DataInputStream;
import java.io.IOException;

/** The states an item, a piece of equipment or a skill adds and removes, with their chances. */
public abstract class StateChanges {
	public int[] addIds;
	public byte[] addChances;
	public int[] removeIds;
	public byte[] removeChances;

	/**
	 * Reads byte n × (int addIds, byte addChances), then byte n × (int removeIds, byte
	 * removeChances). A count of 0 or below leaves that pair of arrays null.
	 */
	final void readStateChanges(DataInputStream stream) throws IOException {
		byte count = stream.readByte();
		if (count > 0) {
			this.addIds = new int[count];
			this.addChances = new byte[count];
			for (int i = 0; i < count; ++i) {
				this.addIds[i] = stream.readInt();
				this.addChances[i] = stream.readByte();
			}
		}

		count = stream.readByte();
		if (count > 0) {
			this.removeIds = new int[count];
			this.removeChances = new byte[count];
			for (int i = 0; i < count; ++i) {
				this.removeIds[i] = stream.readInt();
				this.removeChances[i] = stream.readByte();
			}
		}
	}
}
