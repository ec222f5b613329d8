/*
 * Runs checkSignature under Robolectric with signatures written into the shadow package manager,
 * then reads what it queued on the paused main looper. A foreign signature must queue a task two
 * to six seconds ahead, and a null signature array must queue nothing.
 */
package com.rendarix.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The exit that checkSignature posts is only looked at in the paused main looper, never run:
// it calls System.exit. Robolectric drops it when the test ends.
@RunWith(RobolectricTestRunner.class)
public class SignatureCheckerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private void setSignatures(Signature[] signatures) {
		// Writes straight into the package info the shadow hands out, so checkSignature reads
		// exactly this array, or null.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = signatures;
	}

	@Test
	public void foreignSignaturePostsExitTwoToSixSecondsAhead() {
		setSignatures(new Signature[] {new Signature("0123456789abcdef")});
		// Read before the call, so the later subtraction gives the delay of the posted task.
		long now = SystemClock.uptimeMillis();
		SignatureChecker.checkSignature(context);
		// The scheduled time is an uptime, so subtracting now gives the delay; a task at now +
		// 3500 gives 3500.
		long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - now;
		assertTrue("exit posted " + delay + " ms ahead", delay >= 2000 && delay <= 6000);
	}

	@Test
	public void unreadableSignaturePostsNothing() {
		setSignatures(null);
		SignatureChecker.checkSignature(context);
		// Duration.ZERO here means the shadow main looper has nothing queued.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
