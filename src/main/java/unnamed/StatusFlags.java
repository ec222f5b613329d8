/*
 * Reads four flags from a stream in fixed order, then consumes two more booleans to reach the next
 * record's data. A read error is printed and leaves later fields at their defaults.
 */
package unnamed;

import java.io.DataInputStream;

public final class StatusFlags {

	public boolean hideActor;
	public boolean hideStruck;
	public byte partNumber;
	public boolean waitForPart;

	public StatusFlags(DataInputStream in) {
		try {
			this.hideActor = in.readBoolean();
			this.hideStruck = in.readBoolean();
			this.partNumber = in.readByte();
			this.waitForPart = in.readBoolean();
			// two further flags are read and discarded
			in.readBoolean();
			in.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
