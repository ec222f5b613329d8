package unnamed;

import java.util.Vector;

public final class MessageEntry extends ScreenEffects {
	Vector items;
	int index;
	int count;
	String label;
	String hint;
	String detail;
	String path;
	String tag;
	String url;

	/**
	 * Keeps the given Vector by reference, so later changes to it show through items.
	 */
	MessageEntry(Vector entries, String label, String hint,
				String detail, String path, String tag,
				String url, int index, int count) {
		super();
		this.items = entries;
		this.index = index;
		this.count = count;
		this.label = label;
		this.hint = hint;
		this.detail = detail;
		this.path = path;
		this.tag = tag;
		this.url = url;
		super.type = 3;
	}
}
