/*
 * Loads one image bundle from a resource named by a prefix and an index. The resource is a binary
 * record: an image file name, a count of ShortRect records with the records themselves, then an
 * optional palette patch. The image is decoded either straight from its path or through PngLoader,
 * which patches the palette first. load returns null when the resource is missing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.pelbelix.MIDletBridge;

public class ImageBundle {
	/**
	 * Class used as the anchor for resource lookup; it is resolved on the first load call and
	 * reused after that.
	 */
	private static Class classCache;
	public ShortRect[] parts;
	public Image image;

	private ImageBundle(DataInputStream stream, String prefix) {
		parseStream(stream, prefix);
	}

	/**
	 * The resource name is the prefix followed by the decimal index, so prefix "/d/" and index 3
	 * give "/d/3". The stream is closed only after parsing ends.
	 */
	public static ImageBundle load(int index, String prefix) {
		Class cls;
		if (classCache == null) {
			cls = forName("unnamed.ImageBundle");
			classCache = cls;
		} else {
			cls = classCache;
		}
		InputStream resourceAsStream = MIDletBridge.getResourceAsStream(cls, prefix + index);
		ImageBundle bundle;
		if (resourceAsStream != null) {
			DataInputStream stream = new DataInputStream(resourceAsStream);
			bundle = new ImageBundle(stream, prefix);
			try {
				stream.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} else {
			System.out.println(new StringBuffer().append("imagecontent error ").append(prefix).append(index).toString());
			bundle = null;
		}
		return bundle;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, so load needs no catch for it.
	 */
	private static Class forName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

	private void parseStream(DataInputStream stream, String prefix) {
		String imagePath;
		try {
			// The image path is the prefix, then "images/", then the stored name: "/d/" and
			// "a.png" give "/d/images/a.png".
			imagePath = new StringBuffer().append(prefix).append("images/").append(stream.readUTF()).toString();
			parts = new ShortRect[stream.readShort()];
			for (int i = 0; i < parts.length; i++) {
				parts[i] = new ShortRect(stream);
			}
			int paletteOffset = 0;
			byte[] paletteData = null;
			// Palette block: a flag, an int offset into the image file, an int length, then that
			// many bytes.
			if (stream.readBoolean()) {
				paletteOffset = stream.readInt();
				int size = stream.readInt();
				paletteData = new byte[size];
				for (int i = 0; i < paletteData.length; i++) {
					paletteData[i] = stream.readByte();
				}
			}
			if (paletteData == null) {
				try {
					image = Image.createImage(imagePath);
				} catch (IOException exception) {
					System.out.println(new StringBuffer().append(imagePath).append(" 圖片找不到").toString());
				}
			} else {
				// Palette replacement: patch the PNG bytes before decoding
				PngLoader pngLoader = new PngLoader();
				pngLoader.loadPng(imagePath, paletteOffset, paletteData);
				image = pngLoader.toImage();
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}
}
