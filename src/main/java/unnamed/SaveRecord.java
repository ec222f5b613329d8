/*
 * Holds a saved scene position: image name, screen index, tile coordinates, frame, speed, tick
 * counter and music file. serialize() writes them in that fixed order through DataOutputStream.
 * Strings are written as length-prefixed modified UTF-8, the int as four big-endian bytes, and
 * each byte field as one byte.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class SaveRecord {

    String imageName;
    int screenIndex;
    byte tileX;
    byte tileY;
    byte frame;
    byte speed;
    byte tickCounter;
    String musicFile;

    /**
     * Leaves both strings null. writeUTF throws on a null string, so serialize() on such a record
     * returns null.
     */
    public SaveRecord() {
        super();
    }

    public SaveRecord(String imageName, int screenIndex, byte tileX,
                      byte tileY, byte frame,
                      byte speed, byte tickCounter,
                      String musicFile) {
        super();
        this.imageName = imageName;
        this.screenIndex = screenIndex;
        this.tileX = tileX;
        this.tileY = tileY;
        this.frame = frame;
        this.speed = speed;
        this.tickCounter = tickCounter;
        this.musicFile = musicFile;
    }

    /**
     * A reader must read the fields back in this same order. Any exception is printed and makes
     * the method return null.
     */
    public final byte[] serialize() {
        byte[] result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            dos.writeUTF(this.imageName);
            dos.writeInt(this.screenIndex);
            dos.writeByte(this.tileX);
            dos.writeByte(this.tileY);
            dos.writeByte(this.frame);
            dos.writeByte(this.speed);
            dos.writeByte(this.tickCounter);
            dos.writeUTF(this.musicFile);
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
