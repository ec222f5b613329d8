/*
 * Stores a vector, five texts and two ints given by the caller, and sets the type field inherited
 * from ScreenEffects to 3. Nothing here reads or changes these values after construction.
 */
package unnamed;

import java.util.Vector;

public final class MessageEntry extends ScreenEffects {
	Vector items;
	int tradeMode;
	int priceMultiplier;
	String imageName;
	String title;
	String counterText;
	String noStockText;
	String partialText;
	String noMoneyText;

	MessageEntry(Vector entries, String imageName, String title,
				String counterText, String noStockText, String partialText,
				String noMoneyText, int tradeMode, int priceMultiplier) {
		super();
		this.items = entries;
		this.tradeMode = tradeMode;
		this.priceMultiplier = priceMultiplier;
		this.imageName = imageName;
		this.title = title;
		this.counterText = counterText;
		this.noStockText = noStockText;
		this.partialText = partialText;
		this.noMoneyText = noMoneyText;
		super.type = 3;
	}
}
