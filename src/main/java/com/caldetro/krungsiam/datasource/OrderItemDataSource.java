/*
 * Reads and changes the cart rows of order_item, the rows whose c_order_no is 'cart'.
 * getAllOrderingItem joins those rows with b_menus and b_menus_items for the configured restaurant
 * on a connection the caller supplies. It turns each row into an OrderItem that carries the menu
 * name, the item text and the menu's active period. deleteOrderItem and copyOrderItemToTheCart
 * open their own writable connection and close it afterwards, so they need an instance built with
 * a context.
 */
package com.caldetro.krungsiam.datasource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.caldetro.krungsiam.contentprovider.DataBaseHelper;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.util.GeneralSettings;

import java.util.ArrayList;
import java.util.List;

public class OrderItemDataSource {
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    private Context context;
    /**
     * Shared instance, created on the first defaultOrderItem call and kept with that first
     * caller's context.
     */
    private static OrderItemDataSource _defaultOrderItem;
    private static final String TABLE_ORDERITEM = "order_item";
    /**
     * A comma-joined table list, which forms an implicit join; the join conditions live in
     * selection.
     */
    private static final String TABLE_ORDERITEM_MIX = TABLE_ORDERITEM + ", b_menus, b_menus_items";
    private static final String COL_ID = "_id";
    private static final String COL_MENUID = "i_menu_id";
    private static final String COL_MENU_NAME = "c_menu_name";
    private static final String COL_ITEM_NO = "i_item_no";
    private static final String COL_ITEM_NAME = "c_item_name";
    private static final String COL_ITEM_DESCRIPTION = "c_item_description";
    private static final String COL_PRICE = "n_unit_price";
    private static final String COL_ITEM_OPTION = "c_item_option";
    private static final String COL_ITEM_QUANTITY = "i_quantity";
    private static final String COL_SELECTED_ITEM_OPTION = "c_selected_item_option";
    private static final String COL_TOTAL_PRICE = "n_item_total_price";
    private static final String COL_SPECIAL_ORDER = "c_special_order";
    private static final String COL_ACTIVE_PERIOD = "i_active_period";

    /**
     * Links each order_item row to b_menus by menu id, and to b_menus_items by menu id and item
     * number, keeping only cart rows.
     */
    private String selection = TABLE_ORDERITEM + "." + COL_MENUID + " = " + "b_menus." + COL_MENUID +
            " AND " + TABLE_ORDERITEM + "." + COL_MENUID + " = " + "b_menus_items." + COL_MENUID +
            " AND " + TABLE_ORDERITEM + "." + COL_ITEM_NO + " = " + "b_menus_items." + COL_ITEM_NO +
            " AND c_order_no = 'cart' ";
    /**
     * Orders the rows by menu id, then by item number.
     */
    private String orderBy = TABLE_ORDERITEM + "." + COL_MENUID + ", " + TABLE_ORDERITEM + "." + COL_ITEM_NO + " ";
    /**
     * rowid is aliased to _id so that cursorToOrderItem finds it under COL_ID. Menu id, item
     * number and active period are table-qualified because the joined tables share those column
     * names; the result columns are then read by their bare names.
     */
    private static final String[] ORDER_PROJECTION = {
            TABLE_ORDERITEM + ".rowid _id",
            "b_menus." + COL_MENUID,
            COL_MENU_NAME,
            "b_menus_items." + COL_ITEM_NO,
            COL_ITEM_NAME,
            COL_ITEM_DESCRIPTION,
            COL_PRICE,
            COL_ITEM_OPTION,
            COL_ITEM_QUANTITY,
            COL_SELECTED_ITEM_OPTION,
            COL_TOTAL_PRICE,
            COL_SPECIAL_ORDER,
            "b_menus." + COL_ACTIVE_PERIOD
    };

    /**
     * Leaves dbHelper and context null, so only getAllOrderingItem, which works on the connection
     * it is given, is usable. The reopen methods would build a helper with a null context.
     */
    public OrderItemDataSource(){
    }

    public OrderItemDataSource(Context pContext) {
        dbHelper = new DataBaseHelper(pContext);
        context = pContext;
    }

    public static OrderItemDataSource defaultOrderItem(Context pContext) {
        if (_defaultOrderItem == null) {
            _defaultOrderItem = new OrderItemDataSource(pContext);
        }

        return _defaultOrderItem;
    }

    public void close() {
        if (database != null)
            database.close();
    }

    /**
     * Closes any current connection and builds a new helper, so database then points to a fresh
     * writable connection.
     */
    public void reopenWritable() {
        close();
        dbHelper = new DataBaseHelper(this.context);
        database = dbHelper.getWritableDatabase();
    }

    public void reopenReader() {
        close();
        dbHelper = new DataBaseHelper(this.context);
        database = dbHelper.getReadableDatabase();
    }

    /**
     * The parameter shadows the field: the caller's connection is used, and the caller must keep
     * it open and close it later. The restaurant filter is applied to both menu tables.
     */
    public List<OrderItem> getAllOrderingItem(SQLiteDatabase database) {
        int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
        String whereClause = String.format("%s AND b_menus.i_restaurant_id = %d " + "AND b_menus_items.i_restaurant_id = %d ", selection, restaurantID, restaurantID);

        List<OrderItem> lstOrderItems = new ArrayList<OrderItem>();
        Cursor cursor = database.query(TABLE_ORDERITEM_MIX, ORDER_PROJECTION, whereClause, null, null, null, orderBy);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            OrderItem orderItem = cursorToOrderItem(cursor);
            lstOrderItems.add(orderItem);
            cursor.moveToNext();
        }

        cursor.close();
        return lstOrderItems;
    }

    /**
     * Removes only cart rows. It returns true when at least one row was deleted, and closes its
     * connection afterwards.
     */
    public boolean deleteOrderItem(){
        reopenWritable();

        String whereClause = String.format("c_order_no = 'cart' ");
        int numberOfDeletedRows = database.delete(TABLE_ORDERITEM, whereClause, null);

        close();

        return numberOfDeletedRows > 0;
    }

    /**
     * Copies every row of the given order into the cart, with the order number bound as the ?
     * argument. Each copy gets c_order_no 'cart' and i_seq 0, and cart rows that already exist are
     * kept; an order with three items adds three cart rows. An SQLiteException is logged at debug
     * level and not rethrown.
     */
    public void copyOrderItemToTheCart(String orderNo) {
        reopenWritable();
        String sqlQuery = "INSERT INTO " + TABLE_ORDERITEM +
                " (c_order_no, i_seq, i_menu_id, i_item_no," +
                "i_price_no, n_unit_price, i_quantity, n_item_total_price," +
                "c_special_order, c_selected_item_option)" +
                " SELECT 'cart' as c_order_no,0 as i_seq, i_menu_id, i_item_no," +
                "i_price_no, n_unit_price, i_quantity, n_item_total_price," +
                "c_special_order, c_selected_item_option" +
                " FROM " + TABLE_ORDERITEM + " WHERE c_order_no = ?";
        try {
            database.execSQL(sqlQuery, new Object[]{orderNo});
        } catch (SQLiteException sqle){
            Log.d("KrungSiam", String.format("copyOrderItemToTheCart - SQLiteException is :%s", sqle.getMessage()));
        }

        close();
    }

    /**
     * Reads each field by the column name that ORDER_PROJECTION produces. The active period is
     * read as text, which is the value HourDataSource later checks hour periods against.
     */
    private OrderItem cursorToOrderItem(Cursor cursor) {
        OrderItem orderItem = new OrderItem(
                cursor.getInt(getIndexOfColumn(cursor, COL_ID)),
                cursor.getInt(getIndexOfColumn(cursor, COL_MENUID)),
                cursor.getString(getIndexOfColumn(cursor, COL_MENU_NAME)),
                cursor.getInt(getIndexOfColumn(cursor, COL_ITEM_NO)),
                cursor.getString(getIndexOfColumn(cursor, COL_ITEM_NAME)),
                cursor.getString(getIndexOfColumn(cursor, COL_ITEM_DESCRIPTION)),
                cursor.getDouble(getIndexOfColumn(cursor, COL_PRICE)),
                cursor.getString(getIndexOfColumn(cursor, COL_ITEM_OPTION)),
                cursor.getInt(getIndexOfColumn(cursor, COL_ITEM_QUANTITY)),
                cursor.getString(getIndexOfColumn(cursor, COL_SELECTED_ITEM_OPTION)),
                cursor.getDouble(getIndexOfColumn(cursor, COL_TOTAL_PRICE)),
                cursor.getString(getIndexOfColumn(cursor, COL_SPECIAL_ORDER)),
                cursor.getString(getIndexOfColumn(cursor, COL_ACTIVE_PERIOD))
        );
        return orderItem;
    }

    private int getIndexOfColumn(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }
}
