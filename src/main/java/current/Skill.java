package current;

import java.io.DataInputStream;
import java.io.IOException;

import org.pelbelix.MIDletBridge;

/**
 * A skill loaded from /text/Skill/<id>. Record layout, in file order: UTF displayName; UTF name;
 * byte iconFrame; byte category; byte targetType; short cost; int power; byte variance; byte
 * damageDisplay; int animationId; bool tintEnabled; int tintColor; byte blendMode; byte n × (int
 * addIds, byte addChances); byte n × (int removeIds, byte removeChances). A count of 0 or below
 * leaves that pair of arrays null.
 */
public final class Skill extends StateChanges {
	// A hero's skill id string is String.valueOf(skillId).
	public int skillId;
	// displayName is the short name shown in lists; name is the full text shown in the name box.
	public String displayName;
	public String name;
	public byte iconFrame;
	// Categories 0 and 2 can be used from the menu.
	public byte category;
	// 1 one living ally, 2 all allies, 3 one downed ally, 4 all downed allies, 5 one enemy, 6 all
	// enemies, 7 the user, 8 the monster itself.
	public byte targetType;
	// MP cost.
	public short cost;
	// A positive power damages and a negative one heals; variance is the +/- spread in percent.
	public int power;
	public byte variance;
	// 0 shows no damage numbers.
	public byte damageDisplay;
	// The hit animation, /file/animation/<id>.
	public int animationId;
	public boolean tintEnabled;
	public int tintColor;
	public byte blendMode;

	/**
	 * Fields are read in the exact order of the record, and an IOException leaves the rest at
	 * their defaults.
	 */
	public Skill(int id) {
		DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), "/text/Skill/" + id));
		this.skillId = id;
		try {
			this.displayName = stream.readUTF();
			this.name = stream.readUTF();
			this.iconFrame = stream.readByte();
			this.category = stream.readByte();
			this.targetType = stream.readByte();
			this.cost = stream.readShort();
			this.power = stream.readInt();
			this.variance = stream.readByte();
			this.damageDisplay = stream.readByte();
			this.animationId = stream.readInt();
			this.tintEnabled = stream.readBoolean();
			this.tintColor = stream.readInt();
			this.blendMode = stream.readByte();
			readStateChanges(stream);

			stream.close();
		} catch (IOException e) {
		}
	}
}
