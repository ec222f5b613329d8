package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class SaveRecord {

    String name;
    int value;
    byte kind;
    byte attackBonus;
    byte defenseBonus;
    byte speedBonus;
    byte magicBonus;
    String description;

    // == Constructors ==
    public SaveRecord() {
        super();
    }

    public SaveRecord(String name, int value, byte kind,
                      byte attackBonus, byte defenseBonus,
                      byte speedBonus, byte magicBonus,
                      String description) {
        super();
        this.name = name;
        this.value = value;
        this.kind = kind;
        this.attackBonus = attackBonus;
        this.defenseBonus = defenseBonus;
        this.speedBonus = speedBonus;
        this.magicBonus = magicBonus;
        this.description = description;
    }

    // == Serialization ==
    public final byte[] serialize() {
        byte[] result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeUTF(this.name);
            dos.writeInt(this.value);
            dos.writeByte(this.kind);
            dos.writeByte(this.attackBonus);
            dos.writeByte(this.defenseBonus);
            dos.writeByte(this.speedBonus);
            dos.writeByte(this.magicBonus);
            dos.writeUTF(this.description);
            dos.flush();
            result = out.toByteArray();
            dos.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
