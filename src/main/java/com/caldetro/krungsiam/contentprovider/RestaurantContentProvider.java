/*
 * Serves the restaurant SQLite database through a ContentProvider. A static UriMatcher turns each
 * content URI into an integer code, and every method switches on that code to choose tables and
 * build the WHERE clause. Queries join the menu, order item and option tables and are always
 * limited to the restaurant id in GeneralSettings. Inserts go to the order and order_item tables,
 * while update and delete touch only a single order_item row addressed by its rowid. Every write
 * notifies the resolver for the URI it was given, and query cursors watch that same URI, so open
 * cursors are told to refresh.
 */
package com.caldetro.krungsiam.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.caldetro.krungsiam.util.GeneralSettings;

import java.io.IOException;

public class RestaurantContentProvider extends ContentProvider {

    // used for the UriMatcher
    private static final int MENU_ID = 30;
    /**
     * Each code must be distinct; 51 is the order_item form that ends in a numeric row id, kept
     * apart from 50 so only it reaches update and delete.
     */
    private static final int ORDER_MAIN_ID = 40;
    private static final int ORDER_ITEM_ID = 50;
    private static final int ORDER_ITEM_ID_ID = 51;
    private static final int OPTION_ID = 60;
    private static final int CARD_TYPE_ID = 70;
    private static final int OPTION_GROUP_ID = 80;

    private static final String AUTHORITY = "com.caldetro.krungsiam.contentprovider";

    private static final String MENU =  "menu";
    public static final Uri MENU_URI = Uri.parse("content://" + AUTHORITY
            + "/" + MENU);

    /**
     * The path "order" is also the table name and an SQL keyword, which is why the table is
     * written with backticks wherever it is used below.
     */
    private static final String ORDER_MAIN =  "order";
    public static final Uri ORDER_MAIN_URI = Uri.parse("content://" + AUTHORITY
            + "/" + ORDER_MAIN);

    private static final String ORDER_ITEM =  "order_item";
    public static final Uri ORDER_ITEM_URI = Uri.parse("content://" + AUTHORITY
            + "/" + ORDER_ITEM);

    private static final String OPTION =  "option";
    public static final Uri OPTION_URI = Uri.parse("content://" + AUTHORITY
            + "/" + OPTION);
    private static final String CARD_TYPE =  "b_card_type";
    public static final Uri CARD_TYPE_URI = Uri.parse("content://" + AUTHORITY
            + "/" + CARD_TYPE);

    private static final String OPTION_GROUP =  "option_group";
    public static final Uri OPTION_GROUP_URI = Uri.parse("content://" + AUTHORITY
            + "/" + OPTION_GROUP);


    /**
     * match() returns NO_MATCH (-1) for any unregistered URI, which falls to the default branch of
     * each switch and throws IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, MENU, MENU_ID);
        sURIMatcher.addURI(AUTHORITY, ORDER_MAIN, ORDER_MAIN_ID);
        sURIMatcher.addURI(AUTHORITY, ORDER_ITEM, ORDER_ITEM_ID);
        sURIMatcher.addURI(AUTHORITY, "order_item/#", ORDER_ITEM_ID_ID);
        sURIMatcher.addURI(AUTHORITY, OPTION , OPTION_ID);
        sURIMatcher.addURI(AUTHORITY, CARD_TYPE , CARD_TYPE_ID);
        sURIMatcher.addURI(AUTHORITY, OPTION_GROUP  , OPTION_GROUP_ID);
    }

    /**
     * Set in onCreate; every other method dereferences it, so the provider can serve nothing until
     * onCreate has run.
     */
    private DataBaseHelper database;


    @Override
    public boolean onCreate() {
        database = new DataBaseHelper(getContext());
        try {
            // The database file must exist before openDataBase is called; an IOException here is
            // rethrown as an Error, which stops the provider from being created.
            DataBaseHelper.createDatabaseIfNotExists(getContext());
        } catch (IOException ioe) {
            Log.e("KrungSiam", "Unable to create database");
            throw new Error("Unable to create database");
        }

        try {
            database.openDataBase();

        } catch(SQLException sqle){
            throw sqle;
        }

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Uisng SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Stays null for every URI except the option group query.
        String groupBy = null;

        // Parsed again on every query; a value that is not a whole number throws
        // NumberFormatException before any table is touched.
        int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);

        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case MENU_ID:
                // For the menu URI the caller's selection and sortOrder are replaced entirely, so
                // of the caller's arguments only the projection and selectionArgs reach the query.
                queryBuilder.setTables("b_menus, b_menus_items, b_item_price");

                 selection = String.format("b_menus.i_menu_id = b_menus_items.i_menu_id " +
                        "AND b_menus_items.i_menu_id = b_item_price.i_menu_id " +
                        "AND b_menus_items.i_item_no = b_item_price.i_item_no " +
                        "AND b_item_price.b_active = '1' " +
                        "AND b_menus_items.b_active_flag = '1' " +
                        " " +
                        "AND b_menus.i_restaurant_id = b_menus_items.i_restaurant_id " +
                        " " +
                        "AND b_menus_items.i_restaurant_id = b_item_price.i_restaurant_id " +
                        " " +
                        "AND b_menus.i_restaurant_id = %d " , restaurantID);


                // Rows come out in menu order and then item order, so each menu's items stay
                // together, e.g. every item of the menu with the lowest i_seqnum comes first.
                sortOrder = "b_menus.i_seqnum,b_menus_items.i_menu_id,b_menus_items.i_seqnum,b_menus_items.i_item_no";
                break;
            case ORDER_MAIN_ID:
                queryBuilder.setTables("`order`");
                break;
            case ORDER_ITEM_ID:
                queryBuilder.setTables("order_item, b_menus, b_menus_items");

                // The caller's selection is placed between fixed AND clauses, so it must be a
                // complete condition on its own, e.g. "order_item.c_unique_id = ?" with the value
                // passed in selectionArgs.
                selection = String.format("order_item.i_menu_id = b_menus.i_menu_id AND " +
                        "order_item.i_menu_id = b_menus_items.i_menu_id AND " +
                        "order_item.i_item_no = b_menus_items.i_item_no AND " +
                        "order_item.i_restaurant_id = b_menus.i_restaurant_id AND " +
                        "b_menus.i_restaurant_id = b_menus_items.i_restaurant_id AND " +
                        selection + " " +
                        "AND order_item.i_restaurant_id = %d ", restaurantID);


                break;
            case OPTION_ID:
                queryBuilder.setTables("dl_option");
                // Here the selection is used as the list inside IN, e.g. selection "3,5" with
                // restaurant 12 gives "opt_id in (3,5)  AND i_restaurant_id = 12".
                selection = String.format("opt_id in (" + selection + ") "+
                        " AND i_restaurant_id = %d " , restaurantID);
                break;
            case CARD_TYPE_ID:
                queryBuilder.setTables("b_card_type");

                break;
            case OPTION_GROUP_ID:
                queryBuilder.setTables("dl_option o,dl_option_group g");
                // Only option groups whose deletedFlag is 0 and that belong to the same restaurant
                // as the option are kept.
                selection = String.format("o.opt_groupid = g.opt_groupid AND g.deletedFlag = 0 AND  o.opt_id in (" + selection + ") AND o.i_restaurant_id = g.i_restaurant_id AND o.i_restaurant_id = %d " , restaurantID);

                // Grouping on the description returns one row per option group, however many of
                // the requested options it contains.
                groupBy ="opt_groupDesc";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = database.getReadableDatabase();


        // selectionArgs bind to the "?" marks left in the final selection, in order; the fixed
        // clauses add none.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, groupBy, null, sortOrder);
        /*
         * make sure that potential listeners are getting notified
         */
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;

    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();

        String strTable = "";

        switch (uriType) {
            case ORDER_MAIN_ID:
                // Backticks are needed because order is an SQL keyword.
                strTable = "`order`";
                break;
            case ORDER_ITEM_ID:
                strTable = "order_item";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // SQLiteDatabase.insert returns -1 when the row cannot be written, and that value is still
        // appended to the returned URI.
        long id = sqlDB.insert(strTable, null, values);
        // The change notice is sent whether or not the insert succeeded.
        getContext().getContentResolver().notifyChange(uri, null);


        return ContentUris.withAppendedId(uri, id);


    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        String id="";

        switch (uriType) {
            case ORDER_ITEM_ID_ID:
                id = uri.getLastPathSegment();
                    // Only the row id from the path picks the row; the caller's selection and
                    // selectionArgs are ignored.
                    rowsDeleted = sqlDB.delete(ORDER_ITEM,
                            "rowid = " + id,
                            null);
                    getContext().getContentResolver().notifyChange(uri, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Returns 0 when no row has that rowid.
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        String id="";

        switch (uriType) {
            case ORDER_ITEM_ID_ID:
                id = uri.getLastPathSegment();
                // Only the columns named in values change, and they must be order_item columns; as
                // in delete, the caller's selection is ignored.
                rowsUpdated = sqlDB.update(ORDER_ITEM,values,
                            "rowid = " + id,
                            null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }



        // Returns 0 when the rowid does not exist.
        return rowsUpdated;
    }
}
