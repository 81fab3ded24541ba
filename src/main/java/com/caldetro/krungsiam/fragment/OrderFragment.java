/*
 * Collects billing and delivery details plus an ASAP or advance delivery time for the Order passed
 * in the arguments, and takes that order through checkout. The payment menu item runs
 * confirmCheckout, which validates the form and hands the delivery address to MapUtility on a
 * single-thread executor; setDistanceForDeliveryResponse then checks the delivery radius and
 * business hours before checkout opens the payment fragment. The public callbacks done,
 * setRedeemResponse, showRedeemError and showOrderError post their work to a main-thread Handler.
 * A successful order is written to the restaurant content provider and the summary fragment is
 * shown. The delivery time lives in a static Calendar shared with the nested date and time picker
 * fragments.
 */
package com.caldetro.krungsiam.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.andreabaccega.widget.FormEditText;
import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.contentprovider.RestaurantContentProvider;
import com.caldetro.krungsiam.datasource.HourDataSource;
import com.caldetro.krungsiam.model.ConfirmInfo;
import com.caldetro.krungsiam.model.IGetDistanceble;
import com.caldetro.krungsiam.model.IRedeemable;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.model.Order;
import com.caldetro.krungsiam.model.OrderInfo;
import com.caldetro.krungsiam.model.OrderItem;
import com.caldetro.krungsiam.model.PersonalInfo;
import com.caldetro.krungsiam.util.DBUtility;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.MapUtility;
import com.caldetro.krungsiam.util.SegmentedRadioGroup;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.RedeemTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * The fragment is itself the listener for the card-type loader, the ASAP/advance segment, the
 * coupon redeem task and the delivery distance lookup.
 */
public class OrderFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        RadioGroup.OnCheckedChangeListener, IRedeemable, IGetDistanceble {
    /**
     * These keys name entries in the argument bundle; KEY_ORDER and KEY_IS_TIP_CASH are also
     * reused for the bundles given to the payment and summary fragments.
     */
    public static final String KEY_ORDER = "com.caldetro.krungsiam.order";
    public static final String KEY_IS_TIP_CASH = "com.caldetro.krungsiam.isTipCash";
    public static final String KEY_IS_DELIVERY = "com.caldetro.krungsiam.is_delivered";
    /**
     * These keys name entries in the saved instance state that onSaveInstanceState writes and
     * onActivityCreated reads.
     */
    private static final String DELIVERY_TYPE = "deliveryType";
    private static final String DELIVERY_CALENDAR = "deliveryCalendar";
    /**
     * The field is static so the static picker fragments can read and change it. It is therefore
     * shared by every OrderFragment instance, and a time chosen earlier stays until a picker
     * replaces it. Null means no advance time has been picked yet.
     */
    private static Calendar deliveryCalendar;
    /**
     * The field is static so the static setDeliveryTime, which TimePickerFragment calls, can reach
     * the label; it is reassigned whenever the view is looked up.
     */
    private static TextView deliveryTime;
    /**
     * rowid is aliased to _id, the column name Android's cursor adapters expect.
     */
    protected static final String[] CARD_TYPE_PROJECTION = new String[] {
            "rowid _id",
            "i_card_type_id",
            "c_card_name" };
    private TextView deliveryText;
    private TextView sameAsBillingText;
    /**
     * The order is read from the arguments on every onStart; its coupon id, totals and items feed
     * the stored rows and the redeem call.
     */
    private Order order;
    private boolean isTipCash;
    private OrderInfo orderInfo;
    private ToggleButton sameAsBillingToggle;
    private SegmentedRadioGroup segmentASAPOrAdvance;
    private ProgressDialog progressDialog;
    /**
     * This holds the order's delivery flag. The class compares it with 0 to hide the delivery
     * header and toggle, and with 1 to turn on the delivery-field checks and the radius limit.
     */
    private int isDelivery;
    /**
     * This is the latest location fix, or null when there is none; redeem sends its latitude and
     * longitude.
     */
    private Location location;
    private LocationManager locationManager;
    /**
     * The Handler is created in onStart, which runs on the main thread, so the Runnables it posts
     * run on the main thread.
     */
    private Handler guiThread;
    /**
     * A new executor is made in each onStart and shut down in onStop; a submit after the shutdown
     * throws RejectedExecutionException, which both submit sites catch and log.
     */
    private ExecutorService wsExecutor;
    /**
     * This is the last task submitted, either the distance lookup or the redeem task; redeem
     * cancels it before submitting a new one.
     */
    private Future<?> wsFuture;
    /**
     * Index order: 0 first name, 1 last name, 2 address 1, 3 address 2, 4 city, 5 state, 6 zip, 7
     * telephone, 8 email. The validation methods and the receive-detail getters rely on this
     * order.
     */
    private EditText[] bDetails = new EditText[9];
    /**
     * Delivery fields use the same nine-slot order as bDetails, so copyBillingToDeliveryViews can
     * copy slot by slot.
     */
    private EditText[] dDetails = new EditText[9];
    /**
     * The text of this field is stored as c_rcv_comment and passed into OrderInfo as the last
     * argument.
     */
    private EditText addressHint;
    private String bestProvider;
    private LocationListener locationListener;
    /**
     * These formats build the strings stored in the order row: a full timestamp, a date only, and
     * a time only.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * done stores the order number here so showRedeemSuccess can use it after the asynchronous
     * redeem step returns.
     */
    private String realOrderNo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This lets onCreateOptionsMenu add the back and payment items.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.order, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle("Order Info");
        Bundle value = getArguments();
        order = value.getParcelable(KEY_ORDER);
        isDelivery = order.getIsDelivery();
        isTipCash = value.getBoolean(KEY_IS_TIP_CASH);
        // The views must be found before initViews and initDeliveryTimeView use the arrays and
        // fields.
        findViews();
        initViews();
        initDeliveryTimeView();
        // Destroying loader 0 first makes initLoader call onCreateLoader again, so the card-type
        // query runs afresh on each start instead of the existing loader being reused.
        getActivity().getSupportLoaderManager().destroyLoader(0);
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
        guiThread = new Handler();
        wsExecutor = Executors.newSingleThreadExecutor();
        // The location listener is registered here on each start and removed in onStop.
        initLocationManager();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The billing fields are handed to PersonalInfo.saveViews on every pause; initViews hands
        // the same array to PersonalInfo.setViews on the next start.
        PersonalInfo.saveViews(Utility.getSharedPreferences(this.getActivity()), bDetails);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This ends the executor; onStart creates a new one.
        wsExecutor.shutdown();
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
    }

    /**
     * The method needs getView() to be non-null, which holds once onCreateView has returned the
     * inflated layout.
     */
    private void findViews() {
        this.addressHint = (EditText) getView().findViewById(R.id.address_hint);
        this.bDetails[0] = (EditText) getView().findViewById(R.id.b_first_name);
        this.bDetails[1] = (EditText) getView().findViewById(R.id.b_last_name);
        this.bDetails[2] = (EditText) getView().findViewById(R.id.b_address_1);
        this.bDetails[3] = (EditText) getView().findViewById(R.id.b_address_2);
        this.bDetails[4] = (EditText) getView().findViewById(R.id.b_city);
        this.bDetails[5] = (EditText) getView().findViewById(R.id.b_state);
        this.bDetails[6] = (EditText) getView().findViewById(R.id.b_zip_code);
        this.bDetails[7] = (EditText) getView().findViewById(R.id.b_telephone_no);
        this.bDetails[8] = (EditText) getView().findViewById(R.id.b_email);

        this.deliveryText = (TextView) getView().findViewById(R.id.delivery_details_txt);
        this.sameAsBillingText = (TextView) getView().findViewById(R.id.same_as_billing_txt);
        this.sameAsBillingToggle = (ToggleButton) getView().findViewById(R.id.same_as_billing);

        this.dDetails[0] = (EditText) getView().findViewById(R.id.d_first_name);
        this.dDetails[1] = (EditText) getView().findViewById(R.id.d_last_name);
        this.dDetails[2] = (EditText) getView().findViewById(R.id.d_address_1);
        this.dDetails[3] = (EditText) getView().findViewById(R.id.d_address_2);
        this.dDetails[4] = (EditText) getView().findViewById(R.id.d_city);
        this.dDetails[5] = (EditText) getView().findViewById(R.id.d_state);
        this.dDetails[6] = (EditText) getView().findViewById(R.id.d_zip_code);
        this.dDetails[7] = (EditText) getView().findViewById(R.id.d_telephone_no);
        this.dDetails[8] = (EditText) getView().findViewById(R.id.d_email);

        // Only slots 5 to 8 (state, zip, telephone, email) get this typeface, in both arrays.
        Typeface openSansTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
        this.bDetails[5].setTypeface(openSansTF);
        this.bDetails[6].setTypeface(openSansTF);
        this.bDetails[7].setTypeface(openSansTF);
        this.bDetails[8].setTypeface(openSansTF);

        this.dDetails[5].setTypeface(openSansTF);
        this.dDetails[6].setTypeface(openSansTF);
        this.dDetails[7].setTypeface(openSansTF);
        this.dDetails[8].setTypeface(openSansTF);

        // Enter or Done in the zip field moves focus to the telephone field, and the next listener
        // moves focus from telephone to email. Returning false leaves the action unconsumed, so
        // the default editor handling still runs.
        this.bDetails[6].setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For IME actions the KeyEvent can be null, so it is null-checked before its key
                // code is read.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    bDetails[7].requestFocus();
                }
                // Return true if you have consumed the action, else false.
                return false;
            }
        });

        this.bDetails[7].setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    bDetails[8].requestFocus();
                }
                // Return true if you have consumed the action, else false.
                return false;
            }
        });

        this.dDetails[6].setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    dDetails[7].requestFocus();
                }
                // Return true if you have consumed the action, else false.
                return false;
            }
        });

        this.dDetails[7].setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    dDetails[8].requestFocus();
                }
                // Return true if you have consumed the action, else false.
                return false;
            }
        });
    }

    private void initViews() {

        setViewsFromPrefs(Utility.getSharedPreferences(this.getActivity()));

        // For a pickup order the delivery header and toggle are hidden; the toggle stays checked,
        // so the delivery fields always mirror billing.
        if(this.isDelivery == 0){
            this.deliveryText.setVisibility(View.GONE);
            this.sameAsBillingText.setVisibility(View.GONE);
            this.sameAsBillingToggle.setVisibility(View.GONE);
        }

        // The toggle is checked before its listener is attached, so this first setChecked does not
        // fire the listener.
        copyBillingToDeliveryViews();
        hideOrShowDeliveryViews(View.GONE);
        sameAsBillingToggle.setChecked(true);
        sameAsBillingToggle
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // Turning the toggle on always copies and hides. Turning it off is allowed
                        // only when the required billing fields are filled; the delivery fields
                        // are then filled with the billing values as a starting point and shown.
                        if (isChecked || isBillingTextValidated()) {
                            copyBillingToDeliveryViews();
                            if (isChecked) {
                                hideOrShowDeliveryViews(View.GONE);
                            } else {
                                hideOrShowDeliveryViews(View.VISIBLE);
                            }
                        } else {
                            // Re-checking the toggle fires this listener again with isChecked
                            // true, which copies the billing values and hides the delivery fields.
                            sameAsBillingToggle.setChecked(true);
                        }
                    }
                });

        // One listener serves both state fields, because the view it receives is the field that
        // was tapped.
        StatesListener sl = new StatesListener();
        bDetails[5].setOnClickListener(sl);
        dDetails[5].setOnClickListener(sl);

        // When focus leaves an email field, its FormEditText validator runs. The cast requires the
        // layout to use FormEditText for both email fields.
        bDetails[8].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ((FormEditText) (bDetails[8])).testValidity();
                }
            }
        });

        dDetails[8].setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ((FormEditText) (dDetails[8])).testValidity();
                }
            }
        });
    }

    private void initDeliveryTimeView() {
        segmentASAPOrAdvance = (SegmentedRadioGroup) getView().findViewById(R.id.segmentASAPOrAdvance);
        // Making the segment focusable in touch mode lets it take the first focus instead of a
        // text field.
        segmentASAPOrAdvance.setFocusableInTouchMode(true);
        segmentASAPOrAdvance.requestFocus();
        segmentASAPOrAdvance
                .setOnCheckedChangeListener(this);
        deliveryTime = (TextView) getView().findViewById(R.id.delivery_time);
        RadioButton lb = (RadioButton) getView().findViewById(R.id.radioASAP);
        RadioButton rb = (RadioButton) getView().findViewById(R.id.radioAdvance);

        Typeface oswaldTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Regular.ttf");
        lb.setTypeface(oswaldTF);
        rb.setTypeface(oswaldTF);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Choosing ASAP hides the time label, and choosing Advance opens the date picker, which is
        // followed by the time picker.
        switch (checkedId) {
            case R.id.radioASAP:
                deliveryTime.setVisibility(View.GONE);
                break;
            case R.id.radioAdvance:
                showDateAndTimePicker();
                break;
            default:
                break;
        }
    }

    private void setViewsFromPrefs(SharedPreferences prefs) {
        PersonalInfo.setViews(prefs, this.bDetails);
    }

    private void hideOrShowDeliveryViews(int value) {
        for (int i = 0; i < 9; i++) {
            dDetails[i].setVisibility(value);
        }
    }

    private void initLocationManager() {

        // Without a provider (see below), location stays null.
        locationManager = (LocationManager) getActivity().getSystemService(
                getActivity().LOCATION_SERVICE);

        // Creating an empty criteria object
        Criteria criteria = new Criteria();

        // Getting the name of the provider that meets the criteria
        bestProvider = locationManager.getBestProvider(criteria, true);
        // With every provider off there is no fix to follow; a redeem then sends 0, 0.
        if (bestProvider == null) {
            return;
        }

        location = locationManager.getLastKnownLocation(bestProvider);

        // Updates come at most every 2000 ms and only after 10 m of movement; the latest fix
        // replaces location. onStop removes the listener.
        locationManager.requestLocationUpdates(bestProvider, 2000, 10,
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        OrderFragment.this.location = location;
                    }

                    @Override
                    public void onStatusChanged(String provider, int status,
                                                Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                });
    }

    private void copyBillingToDeliveryViews() {
        for (int i = 0; i < 9; i++) {
            dDetails[i].setText(bDetails[i].getText().toString());
        }
    }

    private void clearDeliveryViews() {
        for (int i = 0; i < 9; i++) {
            dDetails[i].setText("");
            dDetails[i].setEnabled(true);
        }
    }

    /**
     * This returns 1 for ASAP and 0 otherwise; every caller compares the result with 1.
     */
    private int isAsap() {
        return segmentASAPOrAdvance.getCheckedRadioButtonId() == R.id.radioASAP ? 1 : 0;
    }

    private boolean isSameAsBilling() {
        return sameAsBillingToggle.isChecked();
    }

    /**
     * With the same-as-billing toggle on, the billing field is read; otherwise the delivery field
     * is read.
     */
    private String getReceiveDetail(EditText b, EditText d) {
        return isSameAsBilling() ? b.getText().toString() : d.getText().toString();
    }

    /**
     * The two texts are joined with one space. For example, an empty address 2 gives address 1
     * followed by a trailing space.
     */
    private String getReceiveDetail(EditText b1, EditText b2, EditText d1, EditText d2) {
        return isSameAsBilling() ? b1.getText().toString() + " " + b2.getText().toString() : d1.getText().toString() + " " + d2.getText().toString();
    }

    private String getReceiveName() {
        return getReceiveDetail(this.bDetails[0], this.bDetails[1], this.dDetails[0], this.dDetails[1]);
    }

    private String getReceiveTelephoneNo() {
        return getReceiveDetail(this.bDetails[7], this.dDetails[7]);
    }

    /**
     * The receive type is always this fixed text, both in the stored row and in OrderInfo.
     */
    private String getReceiveType() {
        return "Residential";
    }

    private String getReceiveAddress() {
        return getReceiveDetail(this.bDetails[2], this.bDetails[3], this.dDetails[2], this.dDetails[3]);
    }

    private String getReceiveZipCode() {
        return getReceiveDetail(this.bDetails[6], this.dDetails[6]);
    }

    private String getReceiveEmail() {
        return getReceiveDetail(this.bDetails[8], this.dDetails[8]);
    }

    /**
     * With no calendar yet, the label is set to a prompt in the error color before the date picker
     * opens.
     */
    private void showDateAndTimePicker() {
        if (deliveryCalendar == null) {
            deliveryTime.setText("Click here to specify delivery time!");
            deliveryTime.setTextColor(getResources().getColor(
                    R.color.error));
        }
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getActivity().getSupportFragmentManager(),
                "datePicker");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.order, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back pops the fragment stack; payment starts the checkout chain in confirmCheckout.
        switch (item.getItemId()) {
            case R.id.menu_back:
                mActivity.popFragments();
                break;
            case R.id.menu_payment:
                confirmCheckout();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This hands the order, the OrderInfo built by checkout, both address sets and the two flags
     * to AuthorizePaymentFragment. The fragment is pushed on the tab that is currently selected.
     */
    private void gotoPaymentFragment() {
        AuthorizePaymentFragment paymentFragment = new AuthorizePaymentFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ORDER, order);
        args.putParcelable("com.caldetro.krungsiam.orderInfo", orderInfo);
        // Both PersonalInfo objects are built from the arrays; the delivery set equals billing
        // when the toggle was on, because confirmCheckout copied it.
        PersonalInfo billingInfo = new PersonalInfo(this.bDetails);
        PersonalInfo deliveryInfo = new PersonalInfo(this.dDetails);
        args.putParcelable("com.caldetro.krungsiam.billingInfo", billingInfo);
        args.putParcelable("com.caldetro.krungsiam.deliveryInfo", deliveryInfo);
        args.putBoolean(KEY_IS_TIP_CASH, isTipCash);
        args.putBoolean("com.caldetro.krungsiam.isSameAsBilling", isSameAsBilling());
        paymentFragment.setArguments(args);
        mActivity.pushFragments(((TabHost) getActivity().findViewById(android.R.id.tabhost)).getCurrentTabTag(), paymentFragment, true, true);
    }

    /**
     * This builds one order row. now is the timestamp from showRedeemSuccess, and the receive
     * fields follow the same-as-billing toggle. Card fields are blank, and customer, service and
     * fee amounts are stored as zero.
     */
    private void insertOrderMain(String now, String orderNo) {
        ContentValues values = new ContentValues();
        values.put("c_order_no", orderNo);
        values.put("i_customer_id", 0);
        values.put("i_restaurant_id",
                GeneralSettings.RESTAURANT_ID);
        values.put("d_order_date", now);
        values.put("n_sub_total",
                order.getSubTotal());
        values.put("n_tax_percent",
                order.getTaxPercent());
        values.put("n_tax_amt",
                order.getTaxAmt());
        values.put("n_tip_percent", 0);
        values.put("n_tip_amt", 0);
        values.put("n_charge_amt",
                order.getTotalCharge());
        values.put("n_customer_total",
                order.getTotal());
        values.put(
                "n_service_percent",
                0);
        values.put(
                "n_service_amt",
                0);
        values.put(
                "n_transaction_fee",
                0);
        values.put(
                "n_restaurant_total",
                order.getTotal());
        values.put("b_is_delivered",
                isDelivery);
        // ASAP stores the order timestamp. An advance order stores deliveryCalendar as yyyy-MM-dd
        // HH:mm:ss; its seconds come from the Calendar.getInstance() call in onDateSet, because
        // the pickers set only the date, hour and minute.
        values.put("d_delivery_date",
                isAsap() == 1 ? now
                        : dateTimeFormat.format(deliveryCalendar.getTime()));
        values.put("b_is_faxed", 0);
        values.put("i_card_type_id",
                0);
        values.put("c_card_no", "");
        values.put("c_card_verify_no",
                "");
        values.put(
                "c_card_expired_month",
                "");
        values.put("c_card_expired_year",
                "");
        values.put("c_card_holder_name",
                "");
        values.put(
                "b_is_card_completed", 0);
        values.put("c_receipt_no",
                "RecvNo");
        // ASAP stores the words Today and ASAP. For example, an advance time of 6:30 PM gives a
        // c_rcv_del_time of 18:30 followed by those seconds.
        values.put("c_rcv_del_date",
                isAsap() == 1 ? "Today" : dateFormat.format(deliveryCalendar.getTime()));
        values.put("c_rcv_del_time",
                isAsap() == 1 ? "ASAP" : timeFormat.format(deliveryCalendar.getTime()));
        values.put("c_rcv_name",
                getReceiveName());
        values.put("c_rcv_tel",
                getReceiveTelephoneNo());
        values.put("c_rcv_type",
                getReceiveType());
        values.put("c_rcv_addr",
                getReceiveAddress());
        values.put("c_rcv_suite", "0");
        values.put("c_rcv_zip",
                getReceiveZipCode());
        values.put("c_rcv_comment",
                this.addressHint.getText().toString());
        values.put("c_rcv_email",
                getReceiveEmail());
        values.put("c_input_type", "A");
        values.put("c_unique_id", "0");
        // ContentValues keeps one value per key, so this put replaces the 0 written for n_tip_amt
        // above; the stored tip is order.getTipAmt().
        values.put("n_tip_amt", order.getTipAmt());
        values.put("CouponID", order.getCouponId());
        values.put("Coupon_Desc", order.getCouponDesc());

        getActivity().getContentResolver().insert(
                RestaurantContentProvider.ORDER_MAIN_URI, values);
    }

    /**
     * For each order item, this sends an update to that item's URI, built from ORDER_ITEM_URI plus
     * the item id, setting the order number and a 1-based position. For example, three items get
     * i_seq 1, 2 and 3.
     */
    private void insertOrderItems(String orderNo) {
        ContentResolver resolver = getActivity().getContentResolver();
        for (int i = 0; i < order.size(); i++) {
            OrderItem oi = order.getItem(i);
            ContentValues values = new ContentValues();
            values.put("c_order_no", orderNo);
            values.put("i_seq", i + 1);
            Uri uri = Uri.parse(RestaurantContentProvider.ORDER_ITEM_URI + "/"
                    + oi.getId());
            resolver.update(uri, values, null, null);
        }
    }

    /**
     * This checks the same required billing fields as isAllEditTextValidated but without the phone
     * and email format checks. Address 2 (slot 3) is optional.
     */
    private boolean isBillingTextValidated() {
        return !isEditTextEmpty(bDetails[0], "First Name") &&
                !isEditTextEmpty(bDetails[1], "Last Name") &&
                !isEditTextEmpty(bDetails[2], "Address1") &&
                !isEditTextEmpty(bDetails[4], "City") &&
                !isEditTextEmpty(bDetails[5], "State") &&
                !isEditTextEmpty(bDetails[6], "Zipcode") &&
                !isEditTextEmpty(bDetails[7], "Telephone No.") &&
                !isEditTextEmpty(bDetails[8], "Email");
    }

    /**
     * The && chain stops at the first failed check, so only one message box is shown and focus
     * moves to that field. Billing fields are checked first, then delivery fields, but only for
     * delivery orders.
     */
    private boolean isAllEditTextValidated() {
        return !isEditTextEmpty(bDetails[0], "First Name") &&
                !isEditTextEmpty(bDetails[1], "Last Name") &&
                !isEditTextEmpty(bDetails[2], "Address1") &&
                !isEditTextEmpty(bDetails[4], "City") &&
                !isEditTextEmpty(bDetails[5], "State") &&
                !isEditTextEmpty(bDetails[6], "Zipcode") &&
                !isEditTextEmpty(bDetails[7], "Phone No.") &&
                isValidatePhoneNo(bDetails[7]) &&
                !isEditTextEmpty(bDetails[8], "Email") &&
                isValidatedEmailString(bDetails[8]) &&
                ((this.isDelivery != 1) || (!isEditTextEmpty(dDetails[0], "First Name") &&
                        !isEditTextEmpty(dDetails[1], "Last Name") &&
                        !isEditTextEmpty(dDetails[2], "Address1") &&
                        !isEditTextEmpty(dDetails[4], "City") &&
                        !isEditTextEmpty(dDetails[5], "State") &&
                        !isEditTextEmpty(dDetails[6], "Zipcode") &&
                        !isEditTextEmpty(dDetails[7], "Phone No.") &&
                        isValidatePhoneNo(dDetails[7]) &&
                        !isEditTextEmpty(dDetails[8], "Email") &&
                        isValidatedEmailString(dDetails[8])));
    }

    /**
     * The text is trimmed, so a field with only spaces counts as empty. An empty field shows a
     * message naming the field and takes focus, and the method returns true.
     */
    private boolean isEditTextEmpty(EditText editText, String name) {
        boolean isEmpty = true;

        if (editText.getText().toString().trim().isEmpty()) {
            String message = String.format("Please enter your %s", name);
            Utility.messageBox("Information incomplete", message, getActivity());
            editText.requestFocus();
        } else {
            isEmpty = false;
        }
        return isEmpty;
    }

    /**
     * The number is trimmed and must match the whole pattern. For example, 555-555-0100 passes,
     * while 155-555-0100 fails on its leading 1 and 5555550100 fails for lack of dashes.
     */
    private boolean isValidatePhoneNo(EditText editText) {
        boolean isValid = false;
        String phoneNo = editText.getText().toString().trim();
        Pattern pattern = Pattern.compile("^[2-9]\\d{2}-\\d{3}-\\d{4}$");
        Matcher matcher = pattern.matcher(phoneNo);
        if (matcher.matches()) {
            isValid = true;
        } else {
            String message = String.format("Telephone No. format is incorrect.(Ex. 555-555-0100)");
            Utility.messageBox("Information incomplete", message, getActivity());
            editText.requestFocus();
        }
        return isValid;
    }

    /**
     * The text is trimmed and must match the whole pattern: a local part of letters, digits and
     * ._%+-, an @, a host of letters, digits, dots and hyphens, then a dot and a 2 to 4 letter
     * ending. A 5-letter ending fails.
     */
    private boolean isValidatedEmailString(EditText editText) {
        boolean isValid = false;
        String email = editText.getText().toString().trim();
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        } else {
            String message = String.format("Email is incorrect format, please try it again.");
            Utility.messageBox("Information incomplete", message, getActivity());
            editText.requestFocus();
        }
        return isValid;
    }

    /**
     * This starts the checkout chain from the payment menu item. It validates the form, checks
     * that a current location can be obtained, and then hands the distance lookup to the executor.
     * Its answer arrives in setDistanceForDeliveryResponse.
     */
    private void confirmCheckout() {
        // The copy makes the delivery fields, which getDeliveyAddress reads, hold the billing
        // values when the toggle is on.
        if (this.sameAsBillingToggle.isChecked()) {
            copyBillingToDeliveryViews();
        }
        // An advance order whose date picker was cancelled has no time yet: ask for it again.
        if (isAsap() != 1 && deliveryCalendar == null) {
            showDateAndTimePicker();
            return;
        }
        if (isAllEditTextValidated()) {
            // When MapUtility reports that no current location can be obtained, its GPS settings
            // alert is shown and nothing is submitted.
            if (!MapUtility.defaultUtility().canGetCurrentLocation()) {
                MapUtility.defaultUtility().showSettingGPSAlert();
            } else {
                // This dialog is cancelable; showMessageBox and setDistanceForDeliveryResponse
                // dismiss it.
                progressDialog = ProgressDialog.show(getActivity(), "",
                        getResources().getString(R.string.processing_please_wait), true, true);
                try {
                    String google_maps_key = getResources().getString(R.string.google_maps_key);
                    // The fragment passes itself as the IGetDistanceble receiver, together with
                    // the delivery address and the maps key from resources. The same MapUtility
                    // object is then submitted as the task.
                    MapUtility.defaultUtility().setDistancebleWhenDelivery(
                            this, getActivity(), getDeliveyAddress(), google_maps_key);
                    wsFuture = wsExecutor.submit(MapUtility.defaultUtility());
                } catch (RejectedExecutionException e) {
                    Log.d("KrungSiam", "RejectedExecutionException", e);
                }
            }
        }
    }

    /**
     * Address 1 and the zip code of the delivery fields are joined with one space.
     */
    private String getDeliveyAddress() {
        return String.format("%s %s", dDetails[2].getText().toString(), dDetails[6].getText().toString());
    }

    /**
     * This builds OrderInfo from the delivery time and the address hint, then opens the payment
     * step. Before that it passes the billing email to Login.setSharedPreferencesForUniqueID;
     * redeem later reads Login.getUniqueID from the same preferences.
     */
    private void checkout() {
        String receiveDate;
        String receiveTime;

        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy, h:mm a");
        SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");

        receiveDate = "ASAP";
        receiveTime = "ASAP";
        // ASAP leaves both values as ASAP. For example, an advance time of 6:30 PM gives a
        // receiveTime of 6:30 PM, and receiveDate holds the date followed by the same time.
        if (isAsap() != 1) {
            receiveDate = dateFormatter.format(deliveryCalendar.getTime());
            receiveTime = timeFormatter.format(deliveryCalendar.getTime());
        }

        String emailFromBilling = bDetails[8].getText().toString();
        Login.setSharedPreferencesForUniqueID(Utility.getSharedPreferences(getActivity()), emailFromBilling);

        orderInfo = new OrderInfo(
                receiveDate,
                receiveTime,
                getReceiveType(),
                this.addressHint.getText().toString());

        // The billing fields go to PersonalInfo.saveViews here only when Login.isLogin is true;
        // onPause saves them either way.
        if (Login.isLogin(Utility.getSharedPreferences(this.getActivity()))) {
            PersonalInfo.saveViews(Utility.getSharedPreferences(this.getActivity()), bDetails);
        }
        gotoPaymentFragment();
    }

    /**
     * This takes the order number and continues on the main thread. It stores realOrderNo first,
     * because both branches that follow need it.
     */
    public void done(final String orderNo) {
        this.guiThread.post(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                realOrderNo = orderNo;
                // The fixed value checked here is treated as a server error: only a message is
                // shown, and nothing is stored.
                if ("000000-0000-000".equals(orderNo)) {
                    Utility.messageBox("Response", "There is an issue from server side, please try again later", getActivity());
                } else {
                    // A coupon id of 0 means there is no coupon to redeem, so the order is
                    // recorded at once; otherwise the coupon is redeemed first.
                    if (OrderFragment.this.order.getCouponId() == 0) {
                        showRedeemSuccess();
                    } else {
                        redeem(orderNo);
                    }
                }
            }
        });
    }

    /**
     * This dismisses the processing dialog and shows the order error text as a long toast, on the
     * main thread.
     */
    public void showOrderError() {
        this.guiThread.post(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.order_error),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saves 1 for ASAP or 0 for advance, together with the calendar, which is
        // Serializable.
        outState.putInt(DELIVERY_TYPE, isAsap());
        outState.putSerializable(DELIVERY_CALENDAR, deliveryCalendar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            deliveryCalendar = (Calendar) savedInstanceState.getSerializable(DELIVERY_CALENDAR);
            // The segment is looked up only in onStart, so the saved type says whether it was
            // advance, and the label is this view's.
            if (savedInstanceState.getInt(DELIVERY_TYPE) != 1 && deliveryCalendar != null) {
                deliveryTime = (TextView) getView().findViewById(R.id.delivery_time);
                setDeliveryTime();
            }
        }
    }

    /**
     * The label uses the short month name, the day and a 12-hour time, for example 6:30 PM for
     * 18:30, and is made visible. The method needs both static fields to be set.
     */
    private static void setDeliveryTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, h:mm a");
        deliveryTime.setText(sdf.format(deliveryCalendar.getTime()));
        deliveryTime.setVisibility(View.VISIBLE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query selects only active card types, ordered by card type id.
        return new CursorLoader(getActivity(),
                RestaurantContentProvider.CARD_TYPE_URI,
                CARD_TYPE_PROJECTION,
                "b_active = 1",
                null,
                "i_card_type_id ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int c_card_name_idx = data
                .getColumnIndex("c_card_name");
        ArrayList<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.none));
        while (data.moveToNext()) {
            list.add(data.getString(c_card_name_idx));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * This submits a RedeemTask for the order's coupon with fixed In App values for the redeemer
     * and the code. The answer arrives through setRedeemResponse or showRedeemError.
     */
    private void redeem(String orderNo) {
        String redeemer = "In App";
        String redeemCode = "In App";
        // This four-argument ProgressDialog.show is not cancelable, unlike the dialog in
        // confirmCheckout.
        progressDialog = ProgressDialog.show(getActivity(), "",
                getResources()
                        .getString(R.string.processing_please_wait),
                true);
        // Any earlier task, such as the distance lookup, is cancelled with interruption before the
        // new submit.
        if (wsFuture != null) {
            wsFuture.cancel(true);
        }
        // Without a fix, the coordinates stay 0 and 0.
        double latitude = 0;
        double longitude = 0;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        Log.d("KrungSiam", String.format("Latitude: %f, Longitude: %f",
                latitude, longitude));
        try {
            RedeemTask redeemTask = new RedeemTask(this, GeneralSettings.RESTAURANT_ID,
                    order.getCouponId(), Login.getUniqueID(Utility.getSharedPreferences(getActivity())),
                    redeemCode, latitude, longitude, redeemer, orderNo);
            wsFuture = wsExecutor.submit(redeemTask);
        } catch (RejectedExecutionException e) {
            Log.d("KrungSiam", "RejectedExecutionException", e);
        }
    }

    /**
     * This shows a message box titled for a failed coupon redeem; the int overload first resolves
     * a string resource.
     */
    private void showRedeemError(String msg) {
        Utility.messageBox("Redeeming Coupon Fail", msg, this.getActivity());
    }

    private void showRedeemError(int stringId) {
        showRedeemError(getResources().getString(stringId));
    }

    /**
     * The generic redeem failure is reported on the main thread after the processing dialog is
     * dismissed.
     */
    @Override
    public void showRedeemError() {
        this.guiThread.post(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                showRedeemError(R.string.redeem_error);
            }
        });
    }

    /**
     * This records the order: one main row with the timestamp taken here, then the order number on
     * each item. It then calls clearSharedPreferences for ConfirmInfo and OrderInfo, and opens the
     * summary. It runs both for orders without a coupon and after a successful redeem.
     */
    private void showRedeemSuccess() {
        String now = dateTimeFormat.format(Calendar.getInstance().getTime());
        insertOrderMain(now, realOrderNo);
        insertOrderItems(realOrderNo);
        ConfirmInfo.clearSharedPreferences(Utility.getSharedPreferences(this.getActivity()));
        OrderInfo.clearSharedPreferences(Utility.getSharedPreferences(this.getActivity()));

        SummaryFragment summaryFragment = new SummaryFragment();
        Bundle args = new Bundle();
        args.putString("com.caldetro.krungsiam.order_no", realOrderNo);
        args.putString("com.caldetro.krungsiam.order_time", now);
        args.putString("com.caldetro.krungsiam.order_name", getReceiveName());
        args.putParcelable(KEY_ORDER, this.order);
        summaryFragment.setArguments(args);
        Utility.messageBox("Response", "Your order has been placed", this.getActivity());

        // The summary is pushed on the Menu tab, not on the tab that is currently selected.
        mActivity.pushFragments("Menu", summaryFragment, true, true);
    }

    /**
     * A redeem result runs on the main thread. Success records the order, and failure shows the
     * message returned with it.
     */
    @Override
    public void setRedeemResponse(final boolean isRedeemed, final String redeemMsg) {
        guiThread.post(new Runnable() {
            public void run() {
                progressDialog.dismiss();
                if (isRedeemed) {
                    showRedeemSuccess();
                } else {
                    showRedeemError(redeemMsg);
                }
            }
        });
    }

    /**
     * The message box is posted to the main thread, but the dialog is dismissed right away on the
     * calling thread.
     */
    private void showMessageBox(final String title, final String message) {

        guiThread.post(new Runnable() {
            public void run() {
                // The processing dialog can be cancelled and the form left before the answer.
                if (isAdded()) {
                    Utility.messageBox(title, message, OrderFragment.this.getActivity());
                }
            }
        });
        progressDialog.dismiss();
    }

    /**
     * This receives the distance lookup result. A value of -1 means the address could not be
     * located. Otherwise, delivery orders are checked against the stored delivery radius, and
     * every order is checked against business hours before checkout runs.
     */
    @Override
    public void setDistanceForDeliveryResponse(double distanceInMiles, String returnMessage) {
        if (distanceInMiles == -1) {
            showMessageBox("Sorry for inconvenience", "We cannot find out where is your location, can you check if you misspell for your delivery address if so, please correct it and try again");
        } else {
            double deliveryDistance = DBUtility.defaultDB(this.getActivity()).getDeliveryDistance();

            Log.d("KrungSiam", "setDistanceForDeliveryResponse -distanceInMiles: " + distanceInMiles + "deliveryDistance = " + deliveryDistance);
            // Only delivery orders are limited by radius. For example, 6.25 miles against a radius
            // of 5 is refused with It's 6.25 miles and it's over 5.0 miles, because the double
            // radius is concatenated as 5.0.
            if (isDelivery == 1 && (distanceInMiles > deliveryDistance)) {
                showMessageBox("Sorry for inconvenience", "It's " + String.format("%.2f", distanceInMiles) + " miles and it's over " + deliveryDistance + " miles delivery area radius. Please call the restaurant if they may deliver to your address.");
            } else {
                // ASAP orders are checked at the current time, and advance orders at the chosen
                // delivery time.
                DateTime orderTime = new DateTime();
                if (isAsap() != 1) {
                    orderTime = new DateTime(deliveryCalendar.getTime());
                }
                int restaurantId = Integer
                        .valueOf(GeneralSettings.RESTAURANT_ID);

                HourDataSource ds = HourDataSource.defaultHour(this.getActivity());
                // A non-empty result from isInBusinessHoursTime is placed into the not-available
                // message. An empty result lets checkout go ahead.
                String hourMessage = ds.isInBusinessHoursTime(restaurantId, orderTime, 0, isDelivery);
                if (hourMessage.length() > 0) {
                    hourMessage = String.format("Item %s is(are) not available at that time, Please try again later", hourMessage);
                    showMessageBox("Sorry for inconvenience", hourMessage);
                } else {
                    // checkout is posted to the main thread, and it runs only if the fragment is
                    // still attached when the Runnable runs.
                    progressDialog.dismiss();
                    guiThread.post(new Runnable() {
                        public void run() {
                            if (isAdded()) {
                                checkout();
                            }
                        }
                    });
                }
            }
        }
    }

    // State Listener
    private class StatesListener implements View.OnClickListener {
        /**
         * This opens a list of state names and writes the chosen one into the tapped field.
         */
        public void onClick(final View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.states);
            builder.setItems(R.array.us_states, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    // The index selects from the same string array that filled the dialog list.
                    String state = getResources().getStringArray(R.array.us_states)[i];
                    ((EditText) v).setText(state);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * This is the second step of the advance time choice; the date picker opens it after a date is
     * set.
     */
    public static class TimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the chosen delivery time, or the current time, as the default values for the picker
            Calendar calendar;
            if (deliveryCalendar != null) {
                calendar = deliveryCalendar;
            } else {
                calendar = Calendar.getInstance();
            }
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * The method requires deliveryCalendar to be non-null; onDateSet creates it before this
         * dialog is shown. Only the hour and minute change, so the date already set is kept.
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            deliveryCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            deliveryCalendar.set(Calendar.MINUTE, minute);
            setDeliveryTime();
        }
    }

    /**
     * This is the first step of the advance time choice: it sets the date in deliveryCalendar and
     * then opens TimePickerFragment.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {
        /**
         * The flag is reset in each onCreateDialog, so only the first onDateSet of a dialog acts
         * and any later call is ignored.
         */
        private boolean firstTime = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            firstTime = true;
            // Use the chosen delivery date, or the current date, as the default date in the picker
            Calendar calendar;
            if (deliveryCalendar != null) {
                calendar = deliveryCalendar;
            } else {
                calendar = Calendar.getInstance();
            }
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePicker = new DatePickerDialog(getActivity(),
                    this, year, month, day);

            // Past days are disabled. Only the date is bounded, not the time: the bound is the
            // start of today, as the picker's days start at midnight and a later bound on the
            // same day makes its calendar throw.
            datePicker.getDatePicker().setMinDate(
                    new DateTime().withTimeAtStartOfDay().getMillis());

            return datePicker;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (firstTime) {
                if (deliveryCalendar == null) {
                    deliveryCalendar = Calendar.getInstance();
                }
                // The three-argument set changes only the date, keeping the calendar's hour and
                // minute. If the time dialog is then dismissed, deliveryCalendar holds the new
                // date with the earlier time.
                deliveryCalendar.set(year, month, day);
                DialogFragment newFragment = new TimePickerFragment();
                newFragment.show(getActivity()
                                .getSupportFragmentManager(),
                        "timePicker");
                firstTime = false;
            }
        }
    }
}
