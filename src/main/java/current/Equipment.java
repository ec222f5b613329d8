package current;

import java.io.DataInputStream;
import java.io.IOException;

import org.pelbelix.MIDletBridge;

/**
 * A piece of equipment loaded from /text/Equipment/<id>. Record layout, in file order: UTF
 * displayName; UTF name; byte category; int requiredLevel; int price; bool sellable; byte n × int
 * allowedHeroes; short attack; short defense; short maxHpBonus; short maxMpBonus; short
 * strengthBonus; short vitalityBonus; short agilityBonus; short hitBonus; short evasionBonus;
 * short magicAttackBonus; short magicDefenseBonus; short criticalBonus; bool hasDetail; UTF
 * detailSpriteName; byte n × (int addIds, byte addChances); byte n × (int removeIds, byte
 * removeChances). A state count of 0 or below leaves that pair of arrays null.
 */
public final class Equipment extends StateChanges {
	public int itemId;
	// displayName is the short name shown in lists; name is the full text shown in the name box.
	public String displayName;
	public String name;
	// The slot, 0 to 4 (0 is the weapon), which is also the icon frame.
	public byte category;
	public int requiredLevel;
	public int price;
	public boolean sellable;
	public int[] allowedHeroes;
	// Added to ATK and DEF (Hero.getAttack and Hero.getDefense).
	public short attack;
	public short defense;
	// In field order: added to max HP, max MP, STR, VIT, AGI, HIT, EVA, magic attack, magic
	// defence and CRIT %.
	public short maxHpBonus;
	public short maxMpBonus;
	public short strengthBonus;
	public short vitalityBonus;
	public short agilityBonus;
	public short hitBonus;
	public short evasionBonus;
	public short magicAttackBonus;
	public short magicDefenseBonus;
	public short criticalBonus;
	public boolean hasDetail;
	public String detailSpriteName;

	/**
	 * The id 0 entry that takes a piece off; every stat is 0.
	 */
	public Equipment(String displayName, String name) {
		this.displayName = displayName;
		this.name = name;
	}

	/**
	 * A missing record throws, and Inventory.getEquipment then returns null.
	 */
	Equipment(int id) throws IOException {
		DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), "/text/Equipment/" + id));
		this.itemId = id;
		this.displayName = stream.readUTF();
		this.name = stream.readUTF();
		this.category = stream.readByte();
		this.requiredLevel = stream.readInt();
		this.price = stream.readInt();
		this.sellable = stream.readBoolean();
		// TradeMenu reads the list without a null test, so it is always made, even when empty.
		byte count = stream.readByte();
		this.allowedHeroes = new int[count];
		for (int i = 0; i < count; ++i) {
			this.allowedHeroes[i] = stream.readInt();
		}

		this.attack = stream.readShort();
		this.defense = stream.readShort();
		this.maxHpBonus = stream.readShort();
		this.maxMpBonus = stream.readShort();
		this.strengthBonus = stream.readShort();
		this.vitalityBonus = stream.readShort();
		this.agilityBonus = stream.readShort();
		this.hitBonus = stream.readShort();
		this.evasionBonus = stream.readShort();
		this.magicAttackBonus = stream.readShort();
		this.magicDefenseBonus = stream.readShort();
		this.criticalBonus = stream.readShort();
		this.hasDetail = stream.readBoolean();
		this.detailSpriteName = stream.readUTF();
		readStateChanges(stream);

		stream.close();
	}
}
