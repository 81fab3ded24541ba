/*
 * Creates and upgrades the SQLite database named restaurant.db. The first time the database is
 * opened, onCreate runs the create_restaurant.sql script through FileHelper.importSql. When the
 * stored version is lower than DATABASE_VERSION, onUpgrade runs upgrade_restaurant.sql and then
 * inserts one fixed template row. SQLiteOpenHelper runs both callbacks inside a transaction and
 * records the new version only if they finish, so a failing script leaves the old version in place
 * to be tried again.
 */
package com.caldetro.krungsiam.contentprovider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldetro.krungsiam.util.FileHelper;

public class RestaurantOpenHelper extends SQLiteOpenHelper {
    // If you add or modify SQL statements below, increment the database version
    // so that onUpgrade is called to alter your database structure
    private static final int DATABASE_VERSION = 1;
    // specify your database name here. All tables will be created in this database
    private static final String DATABASE_NAME = "restaurant.db";
    /**
     * A single row with id 1 whose body is an HTML page with {IMG:...} and {MC:...} tokens in it;
     * the SQL string literal is in single quotes and the HTML uses only double quotes, so any
     * single quote added to the body must be doubled.
     */
    private static final String INSERT_INTO_TEMPLATE = "INSERT INTO template(i_template_id, c_template_name, c_template_body) VALUES(1,'Restaurant Copy','<!DOCTYPE html><html><head>    <title>Online Order</title></head><style type =\"text/css\" >body table tr td{     font-family : Segoe UI, Trebuchet MS, Tahoma ; font-size :small ;}th{ font-family : Segoe UI, Trebuchet MS, Tahoma ;}.itemName{    padding-left:20px;}.itemNameHeader{    font-weight : bold; }table.itemTable {     font-family : Segoe UI, Trebuchet MS, Tahoma ;}table.itemTable td {     font-family : Segoe UI, Trebuchet MS, Tahoma ;}.itemRow{     border-bottom :solid 1px gray;}.itemTotal{     padding-left: 500px;     font-weight :bold ;}.itemHR{    border-top:solid 1px gray;}</style><body><table width=\"900px\">    <tr>        <td align =\"left\" rowspan =\"2\">            {IMG:000:001}        </td>        <td align = \"right\"  valign =\"bottom\">            Order No. {MC:000:001}        </td>    </tr>    <tr>        <td align=\"right\"  valign =\"top\">{MC:000:002}</td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>    <tr>        <th colspan =\"2\" align =\"center\">Order Information</th>    </tr>    <tr>        <td colspan =\"2\" align =\"left\">{MC:000:003}</td>    </tr>    <tr>        <td colspan =\"2\" align =\"left\">{MC:000:004}</td>    </tr>    <tr>        <td colspan =\"2\" align =\"left\">{MC:000:005}</td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>        <tr>        <th colspan =\"2\" align =\"left\">Customer Information</th>    </tr>       <tr>        <td align =\"left\">            <table>                <tr>                    <td align=\"left\" >Customer Name:</td>                    <td align=\"left\" >{MC:000:006}</td>                </tr>                <tr>                    <td align=\"left\" >Telephone No.:</td>                    <td align=\"left\" >{MC:000:007}</td>                </tr>                <tr>                    <td align=\"left\" >Type:</td>                    <td align=\"left\" >{MC:000:008}</td>                </tr>                <tr>                    <td align=\"left\" >Address:</td>                    <td align=\"left\" >{MC:000:009}</td>                </tr>                <tr>                    <td align=\"left\" >Suite/Apt No.:</td>                    <td align=\"left\" >{MC:000:010}</td>                </tr>                <tr>                    <td align=\"left\" >Zip Code:</td>                    <td align=\"left\" >{MC:000:011}</td>                </tr>                <tr>                    <td align=\"left\" >Comment:</td>                    <td align=\"left\" >{MC:000:012}</td>                </tr>            </table>        </td>        <td align =\"left\" valign =\"top\" width=\"200px\"><h1>{MC:000:101}</h1></td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>    <tr>        <td align=\"center\" colspan =\"2\">            {MC:000:100}        </td>    </tr>     <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>        <tr>        <th colspan =\"2\" align =\"left\">Payment Information</th>    </tr>     <tr>        <td colspan = \"2\">            {MC:000:013}        </td>    </tr>     <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>     <tr>        <td>            <table>                <th align =\"left\" valign =\"top\">Instruction</th>                <td> -Please keep this copy as your record<br />                        -The range of delivery time should be about 45-60 minutes<br />                        -Please contact customer directly from above phone number about any problem which                         occur during delivery session.                 </td>            </table>        </td>    </tr>           <tr>        <td align=\"center\" colspan =\"2\"><hr /></td>    </tr>                 <tr>        <td colspan =\"2\" align =\"center\">Confirmation Code is 0225001</td>    </tr>     </table></body></html>')";
    /**
     * Kept because onCreate and onUpgrade receive only the database, while FileHelper.importSql
     * also needs a Context.
     */
    private Context context;

    public RestaurantOpenHelper(Context ctx) {
        // A null factory means the default cursor factory is used; the version passed here is the
        // one compared with the stored version to decide whether onUpgrade runs.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = ctx;
    }
    //onCreate happens if database doesn't exist
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs inside the helper's transaction, so if the script throws, none of its tables are
        // kept and onCreate runs again on the next open.
        FileHelper.importSql(context, db, "create_restaurant.sql");
    }

    /**
     * The old and new version numbers are ignored, so every upgrade runs the same script, whether
     * it moves one version or several.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // run the upgrade script, then re-insert the order template
        FileHelper.importSql(context, db, "upgrade_restaurant.sql");
        // Runs after the script, so upgrade_restaurant.sql must leave a template table with these
        // three columns in place and must not leave a conflicting row with id 1 behind.
        db.execSQL(INSERT_INTO_TEMPLATE);
    }
}
