package current;

import java.io.DataInputStream;
import java.io.IOException;

import org.pelbelix.MIDletBridge;

/**
 * An item loaded from /text/Item/<id>. Record layout, in file order: UTF displayName; UTF name;
 * byte iconFrame; byte kind; bool hidden; byte usageType; byte targetType; int power; int mpPower;
 * byte defenseRate; int price; bool sellable; int linkedScriptId; bool hasDetail; UTF detailSpriteName;
 * byte n × int barredHeroIds; byte n × (int addIds, byte addChances); byte n × (int removeIds,
 * byte removeChances). A count of 0 or below leaves that array null.
 */
public final class Item extends StateChanges {
	public int itemId;
	// displayName is the short name shown in lists; name is the full text shown in the name box.
	public String displayName;
	public String name;
	public byte iconFrame;
	// Kind 1 cannot be used from the menu.
	public byte kind;
	public boolean hidden;
	// 0 and 1 are listed in battle.
	public byte usageType;
	// 1 one living ally, 2 all living allies, 3 one downed ally, 4 all downed allies.
	public byte targetType;
	// A positive power restores HP and a negative one harms; mpPower is added to current MP.
	public int power;
	public int mpPower;
	public byte defenseRate;
	public int price;
	public boolean sellable;
	public int linkedScriptId;
	public boolean hasDetail;
	public String detailSpriteName;
	// Heroes who may not use the item in battle.
	public int[] barredHeroIds;

	/**
	 * A missing record throws, and Inventory.getItem then returns null.
	 */
	Item(int id) throws IOException {
		DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), "/text/Item/" + id));
		this.itemId = id;
		this.displayName = stream.readUTF();
		this.name = stream.readUTF();
		this.iconFrame = stream.readByte();
		this.kind = stream.readByte();
		this.hidden = stream.readBoolean();
		this.usageType = stream.readByte();
		this.targetType = stream.readByte();
		this.power = stream.readInt();
		this.mpPower = stream.readInt();
		this.defenseRate = stream.readByte();
		this.price = stream.readInt();
		this.sellable = stream.readBoolean();
		this.linkedScriptId = stream.readInt();
		this.hasDetail = stream.readBoolean();
		this.detailSpriteName = stream.readUTF();
		byte count = stream.readByte();
		if (count > 0) {
			this.barredHeroIds = new int[count];
			for (int i = 0; i < count; ++i) {
				this.barredHeroIds[i] = stream.readInt();
			}
		}

		readStateChanges(stream);

		stream.close();
	}
}
