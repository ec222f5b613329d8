package unnamed;

import static org.junit.Assert.assertEquals;

import current.RPGMIDlet;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Command 36 on map 3 (the elder at (18,8)): credits, ending text and the completion record "uprms". */
public class EndingTest {
	/** The completion record's gold (record 7) when its flag (record 8) marks a real record; else -1. */
	private static int completionGold() {
		try {
			RecordStore store = RecordStore.openRecordStore("uprms", false);
			try {
				if (store.getNumRecords() < 8 || store.getRecord(8)[0] != 0) {
					return -1;
				}
				return new DataInputStream(new ByteArrayInputStream(store.getRecord(7))).readInt();
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return -1;
		}
	}

	/** Talks to the elder, skips the credits and dismisses the ending text. */
	private static void ending() {
		SaveTest.fireUntil("unnamed.ScreenEffects.scrollText");
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.running("unnamed.SceneEffect.showMessage"));
		Phone.sleep(300);
		Phone.press(Phone.FIRE);
	}

	/** Dismisses the given number of closing messages; the elder's event then ends. */
	private static void messages(int count) {
		for (int i = 0; i < count; i++) {
			Phone.waitFor(() -> Phone.running("unnamed.SceneEffect.showMessage"));
			Phone.sleep(300);
			Phone.press(Phone.FIRE);
			Phone.sleep(300);
		}
		Phone.waitFor(() -> !Phone.running("unnamed.ActionHandler.runActions"));
	}

	@Test
	public void endingWritesTheCompletionRecordAndAsksBeforeOverwritingIt() {
		GameScreen game = Phone.newGame();
		game.player.setTilePosition((byte) 17, (byte) 8);
		Phone.press(Phone.RIGHT);

		// a new game leaves only the placeholder: the first ending writes the record without asking
		RPGMIDlet.instance.inventory.gold = 500;
		ending();
		Phone.waitFor(() -> completionGold() == 500);
		messages(2);

		// the second ending asks first; "no" keeps the old record
		RPGMIDlet.instance.inventory.gold = 900;
		ending();
		Phone.sleep(500);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.running("unnamed.SceneEffect.showMessage"));
		assertEquals(500, completionGold());
		messages(2);
	}
}
