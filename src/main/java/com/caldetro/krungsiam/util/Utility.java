/*
 * Small shared helpers: access to the app's preferences file, a one-button alert dialog and a Luhn
 * checksum for card numbers.
 */
package com.caldetro.krungsiam.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

public class Utility {

	/** The same private file as AppMainTabActivity.getSharedPreferences, so both see one login state. */
	public static SharedPreferences getSharedPreferences(Context ctx) {
		// MODE_PRIVATE limits the file to this app.
		return ctx.getSharedPreferences("MainPreferences", Context.MODE_PRIVATE);
	}

	public static void messageBox(String title, String message, Context context) {
		// The OK button has no listener, so tapping it only closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	/** Luhn check digit: from the right, every second digit is doubled (minus 9 above 9); the sum must end in 0. */
	public static boolean isCreditCardValid(String cardNo) {
		int sum = 0;
		boolean doubled = false;
		// Walks from the last digit to the first. For "79927398713", the digits 1, 8, 3, 2, 9 are
		// doubled to 2, 7, 6, 4, 9, which sum to 28. The others sum to 42, so the total is 70 and
		// the number passes.
		for (int i = cardNo.length() - 1; i >= 0; i--) {
			char c = cardNo.charAt(i);
			// A space, dash or any other non-digit rejects the number, so callers must strip
			// separators before calling.
			if (c < '0' || c > '9') {
				return false;
			}
			int digit = c - '0';
			if (doubled) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doubled = !doubled;
		}
		// An empty string leaves sum at 0, which is divisible by 10, so the length test is what
		// rejects it.
		return cardNo.length() > 0 && sum % 10 == 0;
	}
}
