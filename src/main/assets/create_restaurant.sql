CREATE TABLE b_menus (
    i_restaurant_id INTEGER,
    i_menu_id INTEGER,
    c_menu_name TEXT,
    b_active INTEGER,
    i_active_period TEXT,
    t_menu_info TEXT,
    i_seqnum INTEGER
);
CREATE TABLE b_menus_items (
    i_restaurant_id INTEGER,
    i_menu_id INTEGER,
    i_item_no INTEGER,
    c_item_name TEXT,
    c_item_description TEXT,
    c_item_image TEXT,
    c_item_short_description TEXT,
    c_item_image_thumbnail TEXT,
    c_item_option TEXT,
    c_item_size TEXT,
    d_item_option_extra REAL,
    d_item_size_extra REAL,
    b_active_flag INTEGER,
    i_seqnum INTEGER,
    i_spicy INTEGER,
    i_popular INTEGER
);
CREATE TABLE b_item_price (
    i_restaurant_id INTEGER,
    i_menu_id INTEGER,
    i_item_no INTEGER,
    i_price_no INTEGER,
    c_price_name TEXT,
    n_price REAL,
    b_active INTEGER,
    d_active_date TEXT
);
CREATE TABLE dl_option_group (
    i_restaurant_id INTEGER,
    opt_groupid INTEGER,
    opt_groupDesc TEXT,
    IsMultiple INTEGER,
    deletedFlag INTEGER
);
CREATE TABLE dl_option (
    opt_id INTEGER,
    opt_name TEXT,
    i_restaurant_id INTEGER,
    d_extra_charge REAL,
    opt_groupid INTEGER,
    opt_seqnum INTEGER
);
CREATE TABLE b_business_hours (
    i_restaurant_id INTEGER,
    c_date TEXT,
    c_period TEXT,
    c_open TEXT,
    c_close TEXT,
    i_suspendFlag INTEGER
);
CREATE TABLE b_hours (
    i_restaurant_id INTEGER,
    c_date TEXT,
    c_period TEXT,
    c_open TEXT,
    c_close TEXT,
    i_service INTEGER
);
CREATE TABLE b_charges (
    i_restaurant_id INTEGER,
    i_charge_id INTEGER,
    c_charge_name TEXT,
    d_charge_price REAL,
    is_delivery INTEGER,
    is_takeout INTEGER
);
CREATE TABLE settings (
    settingsid INTEGER,
    i_restaurant_id INTEGER,
    settings_name TEXT,
    settings_value TEXT,
    settings_alt_value TEXT,
    deletedflag INTEGER
);
CREATE TABLE coupons (
    CouponID INTEGER,
    i_restaurant_id INTEGER,
    SeqNum INTEGER,
    Description TEXT,
    CouponPath TEXT,
    Password TEXT,
    EffBegDate TEXT,
    EffEndDate TEXT,
    Remaining INTEGER,
    IsLimited INTEGER,
    Coupon_Value REAL,
    Minimum_Value REAL,
    IsSMQCoupon INTEGER,
    IsSpecificItemCoupon INTEGER,
    i_menu_id INTEGER,
    i_item_id INTEGER,
    i_item_qty INTEGER,
    IsDineIn INTEGER,
    IsDelivery INTEGER,
    IsTakeOut INTEGER,
    ActiveFlag INTEGER
);
CREATE TABLE `order` (
    c_order_no TEXT,
    i_customer_id INTEGER,
    i_restaurant_id INTEGER,
    d_order_date TEXT,
    c_rcv_type TEXT,
    d_delivery_date TEXT,
    c_rcv_del_date TEXT,
    c_rcv_del_time TEXT,
    c_rcv_name TEXT,
    c_rcv_tel TEXT,
    c_rcv_email TEXT,
    c_rcv_addr TEXT,
    c_rcv_suite TEXT,
    c_rcv_zip TEXT,
    c_rcv_comment TEXT,
    n_sub_total REAL,
    n_tax_percent REAL,
    n_tax_amt REAL,
    CouponID INTEGER,
    Coupon_Desc TEXT,
    n_tip_percent REAL,
    n_tip_amt REAL,
    n_service_percent REAL,
    n_service_amt REAL,
    n_delivery_charge REAL,
    n_charge_amt REAL,
    n_customer_total REAL,
    n_restaurant_total REAL,
    n_transaction_fee REAL,
    b_is_delivered INTEGER,
    b_is_card_completed INTEGER,
    b_is_faxed INTEGER,
    i_card_type_id INTEGER,
    c_card_holder_name TEXT,
    c_card_no TEXT,
    c_card_expired_month TEXT,
    c_card_expired_year TEXT,
    c_card_verify_no TEXT,
    c_receipt_no TEXT,
    c_unique_id TEXT,
    c_input_type TEXT
);
CREATE TABLE order_item (
    c_order_no TEXT,
    i_seq INTEGER,
    i_restaurant_id INTEGER DEFAULT 101, -- this restaurant: OrderItemDataSource copies no id into reused cart rows
    i_menu_id INTEGER,
    i_item_no INTEGER,
    i_price_no INTEGER,
    n_unit_price REAL,
    i_quantity INTEGER,
    n_item_total_price REAL,
    c_special_order TEXT,
    c_selected_item_option TEXT
);
CREATE TABLE b_card_type (
    i_card_type_id INTEGER,
    c_card_name TEXT,
    b_active INTEGER
);
CREATE TABLE template (
    i_template_id INTEGER,
    c_template_name TEXT,
    c_template_body TEXT
);
INSERT INTO settings (settingsid, i_restaurant_id, settings_name, settings_value, settings_alt_value, deletedflag) VALUES (1, 101, 'DATABASE_VERSION', '20000101', '', 0);
INSERT INTO settings (settingsid, i_restaurant_id, settings_name, settings_value, settings_alt_value, deletedflag) VALUES (5, 101, 'LATITUDE', '40.7484', '', 0);
INSERT INTO settings (settingsid, i_restaurant_id, settings_name, settings_value, settings_alt_value, deletedflag) VALUES (6, 101, 'LONGITUDE', '-73.9857', '', 0);
