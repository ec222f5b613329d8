/*
 * Reads a PNG resource whole into memory, overwrites bytes at a given offset with palette data and
 * finds the PLTE chunk. toImage then recomputes that chunk's CRC and decodes the bytes. loadPng
 * must run before toImage, and toImage releases the buffer, so each load yields one image.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.pelbelix.MIDletBridge;

public final class PngLoader {
	private byte[] pngData;
	private int crcOffset;
	private int paletteSize;
	private int paletteStart;

	private static final byte[] IEND_MARKER = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

	/**
	 * Big-endian read, the byte order PNG uses for chunk lengths: bytes 00 00 00 30 give 48.
	 */
	private int readInt32(int offset) {
		return (pngData[offset] & 255) << 24
			 | (pngData[offset + 1] & 255) << 16
			 | (pngData[offset + 2] & 255) << 8
			 | pngData[offset + 3] & 255;
	}

	public final Image toImage() {
		// Recompute the PLTE chunk CRC after the palette was patched
		int crc = Crc32.computeCrc32(pngData, paletteStart - 4, paletteSize * 3 + 4);
		pngData[crcOffset] = (byte) (crc >>> 24);
		pngData[crcOffset + 1] = (byte) (crc >> 16);
		pngData[crcOffset + 2] = (byte) (crc >> 8);
		pngData[crcOffset + 3] = (byte) crc;
		Image image = Image.createImage(pngData, 0, pngData.length);
		pngData = null;
		return image;
	}

	public final void loadPng(String path, int offset, byte[] palette) {
		try {
			InputStream resourceAsStream = MIDletBridge.getResourceAsStream(path.getClass(), path);
			if (resourceAsStream == null) {
				System.out.println(new StringBuffer().append(path).append("no find").toString());
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int value;
			while ((value = resourceAsStream.read()) != -1) {
				baos.write(value);
			}
			byte[] data = baos.toByteArray();
			// The patch must not touch chunk lengths or types, because the chunk scan below runs
			// on the patched bytes.
			for (int i = 0; i < palette.length; i++) {
				data[offset + i] = palette[i];
			}
			pngData = data;
			// Walk the chunks until the "PLTE" chunk is found
			int position = 8;
			while (pngData[position + 4] != 80 || pngData[position + 5] != 76
					|| pngData[position + 6] != 84 || pngData[position + 7] != 69) {
				position += readInt32(position) + 8 + 4;
			}
			paletteSize = readInt32(position) / 3;
			// paletteStart is the first data byte, and crcOffset is the byte right after the data.
			paletteStart = position + 8;
			position += 8 + readInt32(position);
			crcOffset = position;
			baos.close();
			resourceAsStream.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}
}
