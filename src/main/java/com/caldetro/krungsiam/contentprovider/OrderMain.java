/*
 * String constants for the column names of one order record, giving callers one spelling for
 * projections and ContentValues keys when they work with the order table through the content
 * provider. The class holds no state and no methods, only these compile-time constants.
 */
package com.caldetro.krungsiam.contentprovider;

public class OrderMain  {
    /**
     * Aliasing SQLite's implicit rowid as _id puts a column named _id in query results, which
     * Android's CursorAdapter requires; use it as a projection entry rather than as a
     * ContentValues key.
     */
    public static final String _ID = "rowid _id";

    public static final String D_ORDER_DATE = "d_order_date";
    public static final String C_RCV_TYPE = "c_rcv_type";
    public static final String I_CUSTOMER_ID = "i_customer_id";
    public static final String D_DELIVERY_DATE = "d_delivery_date";
    public static final String C_RCV_DEL_DATE = "c_rcv_del_date";
    public static final String C_RCV_DEL_TIME = "c_rcv_del_time";
    public static final String C_RCV_NAME = "c_rcv_name";
    public static final String C_RCV_TEL = "c_rcv_tel";
    public static final String C_RCV_EMAIL = "c_rcv_email";
    public static final String I_RESTAURANT_ID = "i_restaurant_id";
    public static final String N_SUB_TOTAL = "n_sub_total";
    public static final String N_TAX_PERCENT = "n_tax_percent";
    public static final String N_TAX_AMT = "n_tax_amt";
    /**
     * These two names use a different capitalisation from the rest; SQLite matches column names
     * without regard to case, but the string sent is exactly this one.
     */
    public static final String COUPON_ID = "CouponID";
    public static final String COUPON_DESC = "Coupon_Desc";
    public static final String N_TIP_PERCENT = "n_tip_percent";
    public static final String N_TIP_AMT = "n_tip_amt";
    public static final String B_IS_DELIVERED = "b_is_delivered";
    public static final String B_IS_CARD_COMPLETED = "b_is_card_completed";
    public static final String B_IS_FAXED = "b_is_faxed";
    public static final String N_SERVICE_PERCENT = "n_service_percent";
    public static final String N_SERVICE_AMT = "n_service_amt";
    public static final String I_CARD_TYPE_ID = "i_card_type_id";
    public static final String C_CARD_HOLDER_NAME = "c_card_holder_name";
    /**
     * The card columns are plain text columns in the same table as the rest of the order, so
     * whatever is put in them is stored as given.
     */
    public static final String C_CARD_NO = "c_card_no";
    public static final String C_CARD_EXPIRED_MONTH = "c_card_expired_month";
    public static final String C_CARD_EXPIRED_YEAR = "c_card_expired_year";
    public static final String C_CARD_VERIFY_NO = "c_card_verify_no";
    public static final String C_RECEIPT_NO = "c_receipt_no";
    public static final String C_UNIQUE_ID = "c_unique_id";
    public static final String C_ORDER_NO = "c_order_no";
    public static final String C_RCV_ADDR = "c_rcv_addr";
    public static final String C_RCV_SUITE = "c_rcv_suite";
    public static final String C_RCV_ZIP = "c_rcv_zip";
    public static final String N_DELIVERY_CHARGE = "n_delivery_charge";
    public static final String N_CHARGE_AMT = "n_charge_amt";
    public static final String N_CUSTOMER_TOTAL = "n_customer_total";
    public static final String C_RCV_COMMENT = "c_rcv_comment";
    public static final String N_RESTAURANT_TOTAL = "n_restaurant_total";
    public static final String N_TRANSACTION_FEE = "n_transaction_fee";
    /**
     * Each constant must match a column in the order table exactly, since an unknown key in
     * ContentValues makes SQLiteDatabase.insert fail and return -1.
     */
    public static final String C_INPUT_TYPE = "c_input_type";

}
