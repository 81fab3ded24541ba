/*
 * Adds two entry points to the database helper. A static call forces creation by opening and
 * closing a writable database. openDataBase opens the database and keeps the open connection in
 * the helper.
 */
package com.caldetro.krungsiam.contentprovider;

import android.content.Context;
import android.database.SQLException;

import java.io.IOException;

/**
 * The app's restaurant.db, created from assets/create_restaurant.sql by RestaurantOpenHelper.
 */
public class DataBaseHelper extends RestaurantOpenHelper {

    public DataBaseHelper(Context context) {
        super(context);
    }

    /** Opening the database runs RestaurantOpenHelper.onCreate when the file is new. */
    public static void createDatabaseIfNotExists(Context context) throws IOException {
        new DataBaseHelper(context).getWritableDatabase().close();
    }

    public void openDataBase() throws SQLException {
        // The helper caches the opened database, so later getWritableDatabase calls reuse it.
        getWritableDatabase();
    }
}
