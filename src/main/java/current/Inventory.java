package current;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The party's stock and money, and caches of the loaded item and equipment records. Each stock row
 * is int[]{id, count}; a row is made on first add, capped at 99, and removed when it reaches 0.
 * Ids beginning "11" are items and ids beginning "12" are equipment.
 */
public final class Inventory {
	public Vector itemEntries = new Vector();
	public Vector equipmentEntries = new Vector();
	// Nothing keeps it at 0 or above; the save clamps it.
	public int gold;
	// Emptied after menus, battles, shops and map changes to save memory.
	public final Hashtable loadedItems = new Hashtable();
	public final Hashtable loadedEquips = new Hashtable();

	// null when the id has no record.
	public final Item getItem(int id) {
		Integer key = new Integer(id);
		Item item = (Item) this.loadedItems.get(key);
		if (item == null) {
			try {
				item = new Item(id);
				this.loadedItems.put(key, item);
			} catch (Exception e) {
				item = null;
			}
		}

		return item;
	}

	// null for an id of 0 or below (an empty slot) and for an id with no record.
	public final Equipment getEquipment(int id) {
		if (id <= 0) {
			return null;
		}

		Integer key = new Integer(id);
		Equipment equip = (Equipment) this.loadedEquips.get(key);
		if (equip == null) {
			try {
				equip = new Equipment(id);
				this.loadedEquips.put(key, equip);
			} catch (Exception e) {
				equip = null;
			}
		}

		return equip;
	}

	// One entry of a shop list: an Equipment for an id beginning "12", otherwise an Item.
	public final Object getItemOrEquipment(int id) {
		if (isEquipment(id)) {
			return this.getEquipment(id);
		}

		return this.getItem(id);
	}

	public final int[] getItemEntry(int id) {
		return findEntry(this.itemEntries, id);
	}

	public final int[] getEquipmentEntry(int id) {
		return findEntry(this.equipmentEntries, id);
	}

	// Equipment ids go to the equipment stock. Returns how many were added.
	public final int addItem(int id, int count) {
		if (isEquipment(id)) {
			return this.addEquipment(id, count);
		}

		return addEntry(this.itemEntries, id, count);
	}

	// Equipment ids go to the equipment stock. Returns how many were removed.
	public final int removeItem(int id, int count) {
		if (isEquipment(id)) {
			return this.removeEquipment(id, count);
		}

		return removeEntry(this.itemEntries, id, count);
	}

	public final int addEquipment(int id, int count) {
		return addEntry(this.equipmentEntries, id, count);
	}

	public final int removeEquipment(int id, int count) {
		return removeEntry(this.equipmentEntries, id, count);
	}

	public final void addGold(int amount) {
		this.gold += amount;
	}

	public final void spendGold(int amount) {
		this.gold = Math.max(0, this.gold - amount);
	}

	public final void setGold(int amount) {
		this.gold = amount;
	}

	/**
	 * Moves the equipment rows whose piece belongs to slot to the front. Both groups keep their
	 * order.
	 */
	public final void moveSlotToFront(int slot) {
		Vector others = new Vector();
		int front = 0;
		for (int i = 0; i < this.equipmentEntries.size(); ++i) {
			int[] entry = (int[]) this.equipmentEntries.elementAt(i);
			Equipment equip = this.getEquipment(entry[0]);
			if (equip != null && equip.category == slot) {
				this.equipmentEntries.setElementAt(entry, front++);
			} else {
				others.addElement(entry);
			}
		}

		for (int i = 0; i < others.size(); ++i) {
			this.equipmentEntries.setElementAt(others.elementAt(i), front + i);
		}
	}

	private static boolean isEquipment(int id) {
		return String.valueOf(id).startsWith("12");
	}

	private static int[] findEntry(Vector stock, int id) {
		for (int i = 0; i < stock.size(); ++i) {
			int[] entry = (int[]) stock.elementAt(i);
			if (entry[0] == id) {
				return entry;
			}
		}

		return null;
	}

	private static int addEntry(Vector stock, int id, int count) {
		int[] entry = findEntry(stock, id);
		int added = Math.min(count, 99 - (entry == null ? 0 : entry[1]));
		if (added <= 0) {
			return 0;
		}

		if (entry == null) {
			entry = new int[]{id, 0};
			stock.addElement(entry);
		}

		entry[1] += added;
		return added;
	}

	private static int removeEntry(Vector stock, int id, int count) {
		int[] entry = findEntry(stock, id);
		if (entry == null) {
			return 0;
		}

		int removed = Math.min(count, entry[1]);
		entry[1] -= removed;
		if (entry[1] <= 0) {
			stock.removeElement(entry);
		}

		return removed;
	}
}
