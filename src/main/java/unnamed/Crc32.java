/*
 * Computes a CRC-32 over data[offset] to data[offset+length-1], using the reflected polynomial
 * 0xEDB88320. The 256-entry table is built on the first call and kept in a static. The register
 * starts at all ones and the result is inverted.
 */
package unnamed;

final class Crc32 {

    private static int[] crcTable = null;

    static int computeCrc32(byte[] data, int offset, int length) {
        int crc = -1;
        if (crcTable == null) {
            crcTable = new int[256];
            for (int i = 0; i < 256; i++) {
                int value = i;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) == 1) {
                        value = (value >>> 1) ^ 0xEDB88320;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[i] = value;
            }
        }
        for (int pos = offset; pos < length + offset; pos++) {
            crc = crcTable[(crc ^ data[pos]) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ -1;
    }
}
