package org.pelbelix;

import java.io.InputStream;

/** Opens the game's own resources. */
public class MIDletBridge {
	/** The resource at the absolute path from the game's class path, or null when it is missing. */
	public static InputStream getResourceAsStream(Class cls, String path) {
		return MIDletBridge.class.getResourceAsStream(path);
	}
}
