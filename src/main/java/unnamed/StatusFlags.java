package unnamed;

import java.io.DataInputStream;

public final class StatusFlags {

	public boolean firstFlag;
	public boolean secondFlag;
	public byte code;
	public boolean thirdFlag;

	/**
	 * Reads six bytes in a fixed order. On an error, the fields read so far keep their values.
	 */
	public StatusFlags(DataInputStream in) {
		try {
			this.firstFlag = in.readBoolean();
			this.secondFlag = in.readBoolean();
			this.code = in.readByte();
			this.thirdFlag = in.readBoolean();
			// two further flags are read and discarded
			in.readBoolean();
			in.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
