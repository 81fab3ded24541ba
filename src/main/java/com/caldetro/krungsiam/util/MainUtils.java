/*
 * Shared helpers for the web-service text codec and for the order receipt table. encrypt and
 * decrypt build the same cipher from one key and IV, so any string that encrypt produces decrypts
 * back to the original text. The table helpers add rows of TextView cells, sized and coloured from
 * resources, to a TableLayout. The caller adds the header first, then one row per item, and places
 * separators where it wants them.
 */
package com.caldetro.krungsiam.util;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caldetro.krungsiam.R;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MainUtils {

	/**
	 * The web-service protocol, shared with the server: AES-128/CBC/PKCS5Padding of the UTF-8
	 * text with this fixed key and IV, as Base64 text.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Both arrays must be 16 bytes long, because AES-128 needs a 16-byte key and CBC needs an IV
	 * one block long. Any other length makes init throw.
	 */
	private static final byte[] KEY = "KrungSiamDineKey".getBytes(UTF_8);
	private static final byte[] IV = "DineAppInitVectr".getBytes(UTF_8);

	/**
	 * A fresh Cipher is created on each call, because a Cipher keeps state between init and
	 * doFinal and must not be shared across threads.
	 */
	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	public static String encrypt(String text) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF_8));
			// NO_WRAP keeps the Base64 on one line, without the line breaks that DEFAULT inserts.
			// This lets the text go into JSON unchanged.
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns null for an empty or undecipherable text, which callers take as no data. */
	public static String decrypt(String text) {
		// Whitespace-only input counts as empty, just like null.
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		try {
			// DEFAULT decoding also accepts line-wrapped input. Malformed Base64 throws
			// IllegalArgumentException, and wrong padding or a wrong block length throws a
			// GeneralSecurityException; both become null.
			byte[] data = Base64.decode(text.trim(), Base64.DEFAULT);
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	/** Money with two decimals, e.g. 28.5 gives "28.50". */
	public static String toString(double value) {
		// No Locale is passed, so the default locale decides the decimal mark; in some locales
		// 28.5 prints as "28,50".
		return String.format("%.2f", value);
	}

	/** Receipt table header: No., Item, Qty, Price. */
	public static void addTableHeader(Context context, TableLayout table) {
		TableRow row = new TableRow(context);
		// Padding is in raw pixels: 10 above and 10 below each row.
		row.setPadding(0, 10, 0, 10);
		table.addView(row);
		String[] titles = { "No.", "Item", "Qty", "Price" };
		for (String title : titles) {
			TextView tv = newCell(context, title, R.dimen.confirm_text_size, R.color.title_text);
			// A null typeface keeps the default family and only switches the style to bold.
			tv.setTypeface(null, android.graphics.Typeface.BOLD);
			row.addView(tv);
		}
	}

	/** One receipt line: number, item name with its option names below, quantity and total price. */
	public static void addTableRow(Context context, TableLayout table, int no, String name,
			String optionNames, int quantity, double totalPrice) {
		TableRow row = new TableRow(context);
		row.setPadding(0, 10, 0, 10);
		table.addView(row);
		row.addView(newCell(context, String.valueOf(no), R.dimen.confirm_text_size, R.color.label_text));

		LinearLayout nameCell = new LinearLayout(context);
		nameCell.setOrientation(LinearLayout.VERTICAL);
		nameCell.addView(newCell(context, name, R.dimen.confirm_text_size, R.color.label_text));
		// The smaller option line is added only when there is option text, so an item without
		// options takes a single line.
		if (optionNames != null && optionNames.length() > 0) {
			nameCell.addView(newCell(context, optionNames, R.dimen.confirm_option_text_size, R.color.label_text));
		}
		row.addView(nameCell);

		row.addView(newCell(context, String.valueOf(quantity), R.dimen.confirm_text_size, R.color.label_text));
		// The price cell reuses toString(double), so receipt prices match the two-decimal form
		// used elsewhere.
		row.addView(newCell(context, MainUtils.toString(totalPrice), R.dimen.confirm_text_size, R.color.label_text));
	}

	/** A one-pixel grey line across the table. */
	public static void addTableSeparator(Context context, TableLayout table) {
		View line = new View(context);
		line.setBackgroundColor(Color.GRAY);
		// The line goes straight into the TableLayout, not inside a TableRow, so it spans the full
		// width; its height of 1 is in pixels.
		table.addView(line, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 1));
	}

	private static TextView newCell(Context context, String text, int sizeRes, int colorRes) {
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setPadding(5, 0, 10, 0);
		// getDimensionPixelSize has already converted the dimen to pixels, so COMPLEX_UNIT_PX sets
		// it as is and it is not scaled a second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(sizeRes));
		tv.setTextColor(context.getResources().getColor(colorRes));
		// Long names and option lists wrap onto extra lines instead of being cut off.
		tv.setSingleLine(false);
		return tv;
	}
}
