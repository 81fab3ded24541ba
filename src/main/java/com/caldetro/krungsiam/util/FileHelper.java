/*
 * Reads a SQL script from the app's assets as UTF-8 text and runs its statements on the given
 * database one by one, in file order.
 */
package com.caldetro.krungsiam.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

	/**
	 * Runs each statement of the asset file. A statement ends with ";" at the end of a line, so
	 * a ";" inside a line (as in a quoted text) does not split it.
	 */
	public static void importSql(Context context, SQLiteDatabase db, String assetName) {
		String sql;
		try {
			InputStream in = context.getAssets().open(assetName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The whole file is buffered before it is split, so a statement that straddles two
			// 4096-byte reads is never cut.
			sql = out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + assetName, e);
		}
		// The pattern consumes the semicolon, any spaces or tabs after it, and an LF or CRLF. If
		// no newline follows the last statement, that statement keeps its ';'. Blank pieces are
		// skipped, and an execSQL failure stops the remaining statements.
		for (String statement : sql.split(";[ \\t]*\\r?\\n")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}
}
