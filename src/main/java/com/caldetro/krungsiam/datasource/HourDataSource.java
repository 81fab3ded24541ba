/*
 * Reads and replaces the b_hours rows for the restaurant set in GeneralSettings.RESTAURANT_ID, and
 * checks an order time against those rows. The query methods use the database field directly, so
 * open() or a reopen method must run before them. The two time-check methods call open()
 * themselves, run their queries and close the connection at the end. Times are compared as
 * hour*100+minute integers built from "H.M" open and close strings. insertHours deletes the
 * restaurant's rows and then inserts the new set on the writable connection that the delete left
 * open.
 */
package com.caldetro.krungsiam.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.caldetro.krungsiam.contentprovider.DataBaseHelper;
import com.caldetro.krungsiam.model.Hour;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.util.GeneralSettings;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

public class HourDataSource {
    private SQLiteDatabase database;
    private DataBaseHelper dbHelper;
    private Context context;
    /**
     * Shared instance, created on the first defaultHour call and kept with that first caller's
     * context.
     */
    private static HourDataSource _defaultHour;

    private static final String TABLE_HOURS = "b_hours";
    private static final String COL_RESTAURANTID = "i_restaurant_id";
    private static final String COL_C_DATE = "c_date";
    private static final String COL_C_OPEN = "c_open";
    private static final String COL_C_CLOSE = "c_close";
    private static final String COL_C_PERIOD = "c_period";
    private static final String COL_I_SERVICE = "i_service";

    /**
     * Every call after the first returns the same instance, and the context passed in is then
     * ignored.
     */
    public static HourDataSource defaultHour(Context pContext) {
        if (_defaultHour == null) {
            _defaultHour = new HourDataSource(pContext);
        }
        return _defaultHour;
    }

    public HourDataSource(Context pContext) {
        dbHelper = new DataBaseHelper(pContext);
        context = pContext;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        if (database != null)
            database.close();
    }

    /**
     * Closes the current connection and builds a new helper, so database then points to a fresh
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
     * When isDelivery is 1, only rows with i_service 0 or 1 are kept; any other value keeps rows
     * with i_service 0 or 2. pC_Date is written into the SQL text as-is, without quotes.
     */
    public List<Hour> getAllHourByC_Date(String pC_Date, int isDelivery) {
        List<Hour> lstHour = new ArrayList<Hour>();
        // parseInt throws NumberFormatException if the setting is not an integer string.
        int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
        String whereClause = String.format(COL_C_DATE + " = %s AND (" + COL_I_SERVICE + " = 0 OR "+ COL_I_SERVICE + " = 2) AND " + COL_RESTAURANTID + " = %d ", pC_Date, restaurantID);
        if(isDelivery == 1)
            whereClause = String.format(COL_C_DATE + " = %s AND (" + COL_I_SERVICE + " = 0 OR "+ COL_I_SERVICE + " = 1) AND " + COL_RESTAURANTID + " = %d ", pC_Date, restaurantID);

        Cursor cursor = database.query(TABLE_HOURS, null, whereClause, null, null, null, null);
        // With no matching rows, moveToFirst leaves the cursor past the end, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Hour hour = cursorToHour(cursor);
            lstHour.add(hour);
            cursor.moveToNext();
        }
        cursor.close();

        return lstHour;
    }

    /**
     * Columns are looked up by name, which works with the full-row query both getAllHourByC_Date
     * overloads use.
     */
    private Hour cursorToHour(Cursor cursor) {
        Hour hour = new Hour(
                cursor.getInt(getIndexOfColumn(cursor, COL_RESTAURANTID)),
                cursor.getString(getIndexOfColumn(cursor, COL_C_DATE)),
                cursor.getString(getIndexOfColumn(cursor, COL_C_PERIOD)),
                cursor.getString(getIndexOfColumn(cursor, COL_C_OPEN)),
                cursor.getString(getIndexOfColumn(cursor, COL_C_CLOSE)),
                cursor.getInt(getIndexOfColumn(cursor, COL_I_SERVICE))
        );
        return hour;
    }

    private int getIndexOfColumn(Cursor cursor, String column) {
        return cursor.getColumnIndex(column);
    }

    /**
     * Returns the comma-separated names of cart items that no hour row for the order's weekday
     * covers, or an empty string when every item fits. An hour row counts for an item only when
     * the item's active period contains that row's period.
     */
    public String isInBusinessHoursTime(int restaurant_id, DateTime orderTime,int interval, int isDelivery) {
        // Created without a context, because the only call on it is getAllOrderingItem, which is
        // handed this class's open connection.
        OrderItemDataSource orderItemDataSource = new OrderItemDataSource();
        open();
        List<OrderItem> lstOrderItems = orderItemDataSource.getAllOrderingItem(database);
        // Joda numbers the weekdays 1 (Monday) to 7 (Sunday), so c_date is matched against that
        // number.
        String c_Date = String.valueOf(orderTime.getDayOfWeek());
        List<Hour> lstHours = getAllHourByC_Date(c_Date, isDelivery);
        LocalTime lt = orderTime.toLocalTime();
        int orderTimeHour = lt.getHourOfDay();
        int orderTimeMinute = lt.getMinuteOfHour();
        // For example, 14:05 becomes 1405, which can be compared directly with the open and close
        // values built the same way.
        int orderTimeHourMinute = orderTimeHour * 100 + orderTimeMinute;

        String result = "";
        for (OrderItem orderItem : lstOrderItems) {
            boolean isOrderTimeInBusinessTime = false;
            for (Hour hour : lstHours) {
                if (orderItem.getActivePeriod().contains(hour.getPeriod())) {
                    // For example, "11.30" splits into "11" and "30" and becomes 1130. A value
                    // without a dot leaves no second element, and reading index 1 then throws.
                    String[] openString = hour.getOpen().split("\\.");
                    String[] closeString = hour.getClose().split("\\.");
                    int openTimeHour = Integer.valueOf(openString[0]);
                    int openTimeMinute = Integer.valueOf(openString[1]);
                    int openTimeHourMinute = openTimeHour * 100 + openTimeMinute;
                    int closeTimeHour = Integer.valueOf(closeString[0]);
                    int closeTimeMinute = Integer.valueOf(closeString[1]);
                    int closeTimeHourMinute = closeTimeHour * 100 + closeTimeMinute;
                    // Both ends are inclusive: a 1100 to 2200 row accepts both 1100 and 2200. Any
                    // single matching row marks the item as in business time.
                    if (orderTimeHourMinute >= openTimeHourMinute && orderTimeHourMinute <= closeTimeHourMinute)
                        isOrderTimeInBusinessTime = true;
                }
            }
            if (!isOrderTimeInBusinessTime)
                result += String.format("%s,", orderItem.getName());
        }

        // Drops the trailing comma, so "Pad Thai,Soup," becomes "Pad Thai,Soup".
        if (result.length() > 0)
            result = result.substring(0, result.length() - 1);
        close();
        return result;
    }

    /**
     * Same as the other overload but without the i_service filter, so rows for pick-up and
     * delivery both come back.
     */
    public List<Hour> getAllHourByC_Date(String pC_Date) {
        List<Hour> lstHour = new ArrayList<Hour>();
        int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
        String whereClause = String.format(COL_C_DATE + " = %s  AND " + COL_RESTAURANTID + " = %d ", pC_Date, restaurantID);

        Cursor cursor = database.query(TABLE_HOURS, null, whereClause, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Hour hour = cursorToHour(cursor);
            lstHour.add(hour);
            cursor.moveToNext();
        }
        cursor.close();

        return lstHour;
    }

    /**
     * Builds a status message. Any row whose window holds the order time marks the shop as open.
     * Pick-up becomes available if a matching row has service 0 or 2, and delivery if a matching
     * row has 0 or 1. For example, a single matching row with service 1 yields "We are open.",
     * pick-up not available and delivery available.
     */
    public String isAvailableBusinessHoursTime(int restaurant_id, DateTime orderTime) {
        open();
        String c_Date = String.valueOf(orderTime.getDayOfWeek());
        List<Hour> lstHours = getAllHourByC_Date(c_Date);
        LocalTime lt = orderTime.toLocalTime();
        int orderTimeHour = lt.getHourOfDay();
        int orderTimeMinute = lt.getMinuteOfHour();
        int orderTimeHourMinute = orderTimeHour * 100 + orderTimeMinute;
        boolean isOrderTimeInBusinessTime = false;
        String deliveryString = "Delivery : Currently not available \n";
        String pickupString = "Pick-up : Currently not available \n";

        for (Hour hour : lstHours) {
            String[] openString = hour.getOpen().split("\\.");
            String[] closeString = hour.getClose().split("\\.");
            int openTimeHour = Integer.valueOf(openString[0]);
            int openTimeMinute = Integer.valueOf(openString[1]);
            int openTimeHourMinute = openTimeHour * 100 + openTimeMinute;
            int closeTimeHour = Integer.valueOf(closeString[0]);
            int closeTimeMinute = Integer.valueOf(closeString[1]);
            int closeTimeHourMinute = closeTimeHour * 100 + closeTimeMinute;

            if (orderTimeHourMinute >= openTimeHourMinute && orderTimeHourMinute <= closeTimeHourMinute) {
                isOrderTimeInBusinessTime = true;
                int i_service = hour.getService();
                if(i_service == 0 || i_service == 2) pickupString = "Pick-up : Available \n";
                if(i_service == 0 || i_service == 1) deliveryString = "Delivery : Available \n";
            }

        }
        String result;
        if (isOrderTimeInBusinessTime){
            result = "We are open.\n";
            result += pickupString;
            result += deliveryString;
        }
        else {
            result = "We are currently closed.\nAdvance order is still available";
        }
        close();
        return result;
    }

    /**
     * Leaves the writable connection open, because insertHours relies on it for the inserts that
     * follow. Returns false when the restaurant had no rows to delete.
     */
    public boolean deleteAllHour() {
        reopenWritable();
        int restaurantID = Integer.parseInt(GeneralSettings.RESTAURANT_ID);
        String whereClause = String.format(COL_RESTAURANTID + " = %d ", restaurantID);
        int numberOfDeletedRows = database.delete(TABLE_HOURS, whereClause, null);

        return numberOfDeletedRows > 0;
    }

    /**
     * Replaces the restaurant's hours with the given array: all existing rows are deleted, each
     * element is inserted, then the connection is closed. An empty array simply clears the
     * restaurant's hours.
     */
    public void insertHours(Hour[] hours){
        deleteAllHour();
        for (Hour hour : hours) {
            insertHour(hour);
        }
        close();
    }

    public boolean insertHour(Hour hour){
        ContentValues values = new ContentValues();
        values.put(COL_RESTAURANTID, hour.getRestaurantId());
        values.put(COL_C_DATE, hour.getDate());
        values.put(COL_C_PERIOD, hour.getPeriod());
        values.put(COL_C_OPEN, hour.getOpen());
        values.put(COL_C_CLOSE, hour.getClose());
        values.put(COL_I_SERVICE, hour.getService());

        // SQLiteDatabase.insert returns -1 on failure, so this returns false for a failed row.
        return database.insert(TABLE_HOURS, null, values) != -1;
    }
}
