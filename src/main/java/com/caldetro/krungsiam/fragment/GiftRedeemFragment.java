/*
 * Form for redeeming a gift with the redeemer's name, a redeem code and the device location.
 * onStart reads the gift id, uses the description as the title, wires the two buttons, creates a
 * main-thread Handler and a single-thread executor, and follows location fixes from the best
 * enabled provider. redeem checks the input, shows a progress dialog and submits a GiftRedeemTask.
 * showRedeemError() and setRedeemResponse post to the Handler, close that dialog and show the
 * outcome. onStop shuts the executor down and stops location updates.
 */
package com.caldetro.krungsiam.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.webservice.GiftRedeemTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class GiftRedeemFragment extends BaseFragment {

    private EditText edtRedeemer;
    private EditText edtRedeemCode;
    private Button redeem;
    private Button back_to_coupon;
    private TextView tvRedeemResult;
    /**
     * If no id was passed, 0 is used.
     */
    private int giftId;
    private ProgressDialog progressDialog;

    private Handler guiThread;
    private ExecutorService wsExecutor;
    private Future<?> wsFuture;
    private LocationManager locationManager;
    /**
     * This holds the newest fix. It stays null until a last known fix or a location update
     * supplies one.
     */
    private Location location;
    private String bestProvider;
    /**
     * The listener is kept so onStop can remove it. It stays null when no provider is enabled, and
     * onStop then skips the removal.
     */
    private LocationListener locationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.redeem_gift, container, false);
    }

    /**
     * Both strings must be non-null and non-empty. Whitespace counts as input: "  " has length 2
     * and passes.
     */
    private boolean isValidInput(String theRedeemer, String theRedeemCode) {
        return ((theRedeemer != null) && (theRedeemCode != null) && (theRedeemer.length() != 0) && (theRedeemCode
                .length() != 0));
    }

    @Override
    public void onStart() {
        super.onStart();

        Bundle args = this.getArguments();
        giftId = args.getInt(GiftFragment.KEY_GIFT_ID, 0);
        getActivity().setTitle(args.getString(GiftFragment.KEY_GIFT_DESCRIPTION));

        edtRedeemer = (EditText) getView().findViewById(R.id.redeemer);
        edtRedeemCode = (EditText) getView().findViewById(R.id.redeem_code);
        redeem = (Button) getView().findViewById(R.id.redeem);
        back_to_coupon = (Button) getView().findViewById(R.id.back_to_coupon);
        tvRedeemResult = (TextView) getView().findViewById(R.id.redeem_result);
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeem();
            }
        });
        back_to_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.popFragments(1);
            }
        });
        // Created on the main thread, so the posts in the result methods run there and can touch
        // the views.
        guiThread = new Handler();
        wsExecutor = Executors.newSingleThreadExecutor();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // Get best provider
        Criteria criteria = new Criteria();
        // An empty Criteria puts no limit on the provider. Passing true returns only a provider
        // that is currently enabled, or null.
        bestProvider = locationManager.getBestProvider(criteria, true);
        // With every provider off there is no fix to follow; redeem then sends 0, 0.
        if (bestProvider == null) {
            return;
        }

        // Start from the provider's last known fix
        location = locationManager.getLastKnownLocation(bestProvider);

        // Asks for updates at most every 2000 ms or after 10 m of movement. Each fix overwrites
        // location, and redeem reads the newest one. onStop removes the listener.
        locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                GiftRedeemFragment.this.location = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

        });

    }

    @Override
    public void onStop() {
        super.onStop();
        // Any later redeem is rejected, and only logged, until onStart builds a new executor.
        wsExecutor.shutdown();
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
    }

    private void redeem() {
        String theRedeemer = edtRedeemer.getText().toString();
        String theRedeemCode = edtRedeemCode.getText().toString();

        // Empty input shows the message and returns before the dialog or the task, so nothing
        // needs closing.
        if (!isValidInput(theRedeemer, theRedeemCode)) {
            showRedeemError(R.string.redeem_empty);
            return;
        }
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(
                R.string.processing_please_wait), true);

        // Cancel previous redeem task
        if (wsFuture != null) {
            wsFuture.cancel(true);
        }
        // Without a fix, both coordinates are sent as 0. Example: location null gives lat 0 and
        // lng 0.
        double lat = 0;
        double lng = 0;
        if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
        }
        try {
            // Arguments go in this order: restaurant id, gift id, device unique ID, code,
            // latitude, longitude, and the redeemer last.
            GiftRedeemTask task = new GiftRedeemTask(this, GeneralSettings.RESTAURANT_ID, giftId, Login
                    .getUniqueID(Utility.getSharedPreferences(getActivity())), theRedeemCode, lat, lng, theRedeemer);
            wsFuture = wsExecutor.submit(task);
        } catch (RejectedExecutionException e) {
            // This happens after onStop has shut the executor down. The dialog opened above is not
            // closed here.
            Log.d("KrungSiam", "RejectedExecutionException", e);
        }
    }

    private void showRedeemSuccess() {
        tvRedeemResult.setText(R.string.redeem_success);
    }

    /**
     * This overload shows text as given, such as a server message. The int overload first resolves
     * a string resource.
     */
    private void showRedeemError(String msg) {
        tvRedeemResult.setText(msg);
    }

    private void showRedeemError(int stringId) {
        showRedeemError(getResources().getString(stringId));
    }

    /**
     * Meant to be called from the worker. It closes the dialog opened by redeem and shows the
     * generic error resource.
     */
    public void showRedeemError() {
        guiThread.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                showRedeemError(R.string.redeem_error);
            }
        });
    }

    public void setRedeemResponse(final boolean isRedeemed, final String redeemMsg) {
        guiThread.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // On success, the result text is set and popFragments(1) is called. On failure,
                // the server's message is shown as is and the form stays open.
                if (isRedeemed) {
                    showRedeemSuccess();
                    mActivity.popFragments(1);
                } else
                    showRedeemError(redeemMsg);
            }
        });
    }
}
