/*
 * Builds the full-screen start screen, registers the device for push messages and wires the
 * buttons that open the home or privacy screens. Push text arrives as a local broadcast that
 * mHandleMessageReceiver shows in a dialog. The receiver is registered in newInvokeGCM and
 * released in onDestroy. Web-service tasks run one at a time on wsExecutor, and wsFuture tracks
 * the latest one. Those tasks report back through the public callbacks, which hop to the UI thread
 * via guiThread before touching views or storage.
 */
package com.caldetro.krungsiam;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.innovattic.font.TypefaceManager;
import com.caldetro.krungsiam.base.AppMainTabActivity;
import com.caldetro.krungsiam.datasource.WSDBUpdateDataSource;
import com.caldetro.krungsiam.model.ConfirmInfo;
import com.caldetro.krungsiam.model.OrderInfo;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.validator.LimitMinLengthValidator;
import com.caldetro.krungsiam.webservice.LoginTask;
import com.caldetro.krungsiam.webservice.WSDBUpdateTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {
	
	private Button guestButton, privacyButton, branchButton;
	
	private LinearLayout mainLayout;
	private ProgressDialog progressDialog;
	private TextView blankText;
	private Handler guiThread;
	/**
	 * A single thread means a new task waits until the previous one ends, unless that task is
	 * cancelled through wsFuture.
	 */
	private ExecutorService wsExecutor;
	private Future<?> wsFuture;
	
	/**
	 * Static so worker tasks and later screens can read the GCM id. An empty string means the
	 * device has no GCM registration yet.
	 */
	public static String regId;

    // Asyntask
    AsyncTask<Void, Void, Void> mRegisterTask;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		TypefaceManager.initialize(this, R.xml.fonts);		
		setContentView(R.layout.main);
		
		LimitMinLengthValidator limit = new LimitMinLengthValidator("Please enter password at least 8 character");
		limit.setMinLength(8);
		
		guestButton = (Button) findViewById(R.id.guest);
		privacyButton = (Button) findViewById(R.id.privacy);
		branchButton = (Button) findViewById(R.id.branch);

		// Must run after the findViewById calls above, because initUI dereferences the three
		// buttons.
		initUI();

		newInvokeGCM();
		
		Calendar c = Calendar.getInstance();  
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
		String strDate = sdf.format(c.getTime());  
		// Yields "Receipt no:" followed by two-digit year, month and day, then the restaurant id
		// and a fixed "-000" suffix. The value is only logged.
		String receiptNo = String.format("Receipt no:%s-%s-000", strDate, GeneralSettings.RESTAURANT_ID);
		Log.i("OrderApp", "ReceiptNo = " + receiptNo);
	}
	
	/**
	 * Steps run in a set order: configuration checks, device and manifest checks, then receiver
	 * registration, then the id lookup. The receiver is registered before registration starts, so
	 * broadcasts sent from then on reach the dialog.
	 */
	private void newInvokeGCM() {
		// Check if GCM configuration is set
		checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
		// Only null fails here. A non-null literal always passes, whatever its content.
		checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
		
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(this);
		
		registerReceiver(mHandleMessageReceiver, new IntentFilter(
				CommonUtilities.DISPLAY_MESSAGE_ACTION));
		regId = GCMRegistrar.getRegistrationId(this);

		// GCMRegistrar.register works asynchronously, so regId stays empty for the rest of this
		// call.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);

		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(this)) {
				// Skips registration.
			} else {
				// Try to register again, but not on the UI thread.
				final Context activity = this;
				// The device has a GCM id the server does not know, so the server call runs off
				// the UI thread. If that call fails, the GCM registration is undone rather than
				// leaving the two sides out of step.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						// Register on our server
						boolean registered = ServerUtilities.register(activity, regId);

						// Registering with the app server failed, so
						// unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(activity);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Runs on the UI thread after the background step, so mRegisterTask is
						// non-null only while a registration is in flight.
						mRegisterTask = null;
					}

				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
	
	/**
	 * Receiving push messages
	 * */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Relies on the intent carrying extras. Intents from CommonUtilities.displayMessage
			// always do, though the message itself may be null.
			String newMessage = intent.getExtras().getString(
					CommonUtilities.EXTRA_MESSAGE);
			displayPushAlert("Message", newMessage);
		}
	};

	// Custom method to do a null check
	private void checkNotNull(Object reference, String name) {
		if (reference == null) {
			// The field name is inserted into the error_config format string, so the exception
			// says which setting is missing.
			throw new NullPointerException(getString(R.string.error_config,
					name));
		}
	}
	
	private void displayPushAlert(String title, String message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		// A null listener on the negative button just dismisses the dialog.
		adb.setTitle(title).setMessage(message).setNegativeButton("OK", null).
		show();
	}
	
    private void initUI() {
		// Created during onCreate on the main thread, so the Handler is bound to the main looper,
		// and Runnables posted from worker threads run on the UI thread.
		guiThread = new Handler();
		wsExecutor = Executors.newSingleThreadExecutor();
				
		guestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				guestLoginSuccess();
			}
		});
		
		branchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				// The branch button takes the same path as the guest button.
				guestLoginSuccess();
			}
		});
		
		privacyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPrivacy();
			}
			
		});
	}
    
    private void openPrivacy() {
    	Intent privacyPage = new Intent(this, PrivacyActivity.class);
		startActivity(privacyPage);
    }
    
    private void login(Boolean isRegistered) {
		// cancel(true) interrupts a running task and keeps a queued one from starting, so only the
		// newest request is processed.
		if (wsFuture != null) {
			wsFuture.cancel(true);
		}
		try {
			LoginTask loginTask = new LoginTask(this, GeneralSettings.RESTAURANT_ID, "user@mail.example",
					"YOUR_PASSWORD", isRegistered, MainActivity.regId);
			wsFuture = wsExecutor.submit(loginTask);
		} catch (RejectedExecutionException e) {
			Log.d("OrderApp", "RejectedExecutionException", e);
		}
	}
    
    private void guestLoginSuccess() {
		openHome();
	}
    
	private void displayLongToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
    
    private void showLoginError(final int stringId) {
		Toast.makeText(this, getResources().getText(stringId),
				Toast.LENGTH_LONG).show();
	}

	public void showLoginError() {
		// Called from a worker thread; posting moves the dialog and toast work onto the UI thread.
		guiThread.post(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				showLoginError(R.string.no_internet);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// Interrupts any running task and makes later submit calls throw
		// RejectedExecutionException, which login and getWSDBUpdate catch.
		wsExecutor.shutdownNow();
		// Pairs with registerReceiver in newInvokeGCM.
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}
	
	private void openHome() {
		// Clears the saved confirmation and order data so the home screen starts with an empty
		// order.
		ConfirmInfo.clearSharedPreferences(Utility.getSharedPreferences(this));
		OrderInfo.clearSharedPreferences(Utility.getSharedPreferences(this));
		Intent intent = new Intent(this, AppMainTabActivity.class);		
		startActivity(intent);
	}
	
	private void getWSDBUpdate() {
		if (wsFuture != null) {
			wsFuture.cancel(true);
		}
		try {
			// The locally stored timestamp is handed to the task together with the restaurant id.
			String appDBUpdateDt = WSDBUpdateDataSource.defaultWSDBUpdate(this.getApplicationContext()).getDBTimeStamp();
			WSDBUpdateTask wsDBUpdateTask = new WSDBUpdateTask(this, GeneralSettings.RESTAURANT_ID, 
					appDBUpdateDt);
			
			wsFuture = wsExecutor.submit(wsDBUpdateTask);
		} catch (RejectedExecutionException e) {
			Log.d("OrderApp", "RejectedExecutionException", e);
		}
	}
	
 	/**
 	 * The task calls this from its worker thread. The inserts, the timestamp write and the toast
 	 * all run on the UI thread, in that order.
 	 */
 	public void setWSDBUpdateResponse(final JSONArray menus, final JSONArray menuItems, 
			 final JSONArray optionGroups, final JSONArray options,
			 final JSONArray itemPrices, final JSONArray businessHour, 
			 final JSONArray charges, final JSONArray settings,
			 final String newTimeStamp) {
		guiThread.post(new Runnable() {
			public void run() {
				WSDBUpdateDataSource.defaultWSDBUpdate(getApplicationContext()).insertWSDBUpdate(menus, menuItems,
						 optionGroups, options, itemPrices, businessHour, charges, settings);
				// Saved only after the inserts, so the stored timestamp never runs ahead of the
				// stored data.
				WSDBUpdateDataSource.defaultWSDBUpdate(getApplicationContext()).setDBTimeStamp(newTimeStamp);
				
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd");
				// newTimeStamp must match yyyyMMdd. Otherwise parseDateTime throws
				// IllegalArgumentException on the UI thread, after the timestamp has already been
				// saved.
				DateTime newTimeStampDate = fmt.parseDateTime(newTimeStamp);		
				
				fmt = DateTimeFormat.forPattern("MM/dd/yyyy");
				// The same date is re-rendered as month/day/four-digit year for the toast.
				String newTimeString = newTimeStampDate.toString(fmt);
				
				String message = "Data Updated! - Last update : " + newTimeString;
				displayLongToast(message);
			}
		});
	}
	
	/**
	 * Callback for a no-data reply; it takes no action.
	 */
	public void getNoData() {
		return;
	}
}
