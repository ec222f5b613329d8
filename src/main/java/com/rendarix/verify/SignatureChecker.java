/*
 * Reads the first signing certificate of the running package, hashes its character form with
 * String.hashCode and compares the hash with a stored constant. On a mismatch it schedules
 * System.exit on the main looper instead of exiting at once. If reading the package info fails,
 * signs stays null and nothing is scheduled.
 */
package com.rendarix.verify;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class SignatureChecker {
	// Exits the app after a random 2-6 second delay when the signing certificate hash does not match.
	public static void checkSignature(Context context) {
		Signature[] signs = null;
		try {
			signs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
		} catch (Exception e) {
		}
		if (signs != null && signs[0] != null) {
			String sign = signs[0].toCharsString();
			Integer signCode = Integer.valueOf("386333006");
			if (sign != null && sign.hashCode() != signCode.intValue()) {
				// The Handler is bound to the main looper, so the exit runs there even when the
				// check is called from another thread.
				Handler handler = new Handler(Looper.getMainLooper());
				Random random = new Random();
				int delayMillis = (random.nextInt(5) + 2) * 1000;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						System.exit(0);
					}
				}, delayMillis);
			}
		}
	}
}
