/*
 * Takes a staff id and password, checks them on the device, then runs LoginTask on a single worker
 * thread while a progress dialog blocks the screen. LoginTask reports back on its own thread
 * through showLoginError or setLoginResponse. Both methods post to the Handler made in onStart, so
 * the dialog and the result text change only on the UI thread. The views, validator, Handler and
 * executor are all set up in onStart, so login() must not run before onStart has run.
 */
package com.caldetro.krungsiam.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caldetro.krungsiam.R;
import com.caldetro.krungsiam.base.BaseFragment;
import com.caldetro.krungsiam.model.Login;
import com.caldetro.krungsiam.util.GeneralSettings;
import com.caldetro.krungsiam.util.Utility;
import com.caldetro.krungsiam.validator.LimitMinLengthValidator;
import com.caldetro.krungsiam.webservice.LoginTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Staff login: id and password are checked here (both filled in, password of 8 characters at
 * least) before LoginTask asks the server. The server's yes is kept as the login state.
 */
public class StaffLoginFragment extends BaseFragment {

	private EditText edtId;
	private EditText edtPassword;
	private TextView tvLoginResult;
	/**
	 * Set up in onStart with the password_min_length string and a minimum of 8, and applied to
	 * edtPassword only after the empty checks pass.
	 */
	private LimitMinLengthValidator passwordValidator;
	private ProgressDialog progressDialog;

	private Handler guiThread;
	private ExecutorService wsExecutor;
	/**
	 * Holds the last submitted request so that a new tap can cancel it before a new task is
	 * submitted.
	 */
	private Future<?> wsFuture;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.staff_login, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setTitle("Staff Login");

		edtId = (EditText) getView().findViewById(R.id.staff_id);
		edtPassword = (EditText) getView().findViewById(R.id.staff_password);
		tvLoginResult = (TextView) getView().findViewById(R.id.login_result);
		passwordValidator = new LimitMinLengthValidator(getResources().getString(
				R.string.password_min_length));
		passwordValidator.setMinLength(8);
		getView().findViewById(R.id.staff_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				login();
			}
		});
		// A Handler made with no arguments binds to the current thread's Looper; onStart runs on
		// the UI thread, so Runnables posted from the worker run there.
		guiThread = new Handler();
		// A new single-thread executor is made on each onStart; submitted tasks run one at a time,
		// in the order they were submitted.
		wsExecutor = Executors.newSingleThreadExecutor();
	}

	private void login() {
		String id = edtId.getText().toString();
		String password = edtPassword.getText().toString();

		// The empty checks come first, so a blank password shows login_empty and not the length
		// error.
		if (id.length() == 0 || password.length() == 0) {
			tvLoginResult.setText(R.string.login_empty);
			return;
		}
		if (!passwordValidator.isValid(edtPassword)) {
			tvLoginResult.setText(passwordValidator.getErrorMessage());
			return;
		}
		progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(
				R.string.processing_please_wait), true);

		// cancel(true) keeps a queued request from starting and interrupts one that is already
		// running.
		if (wsFuture != null) {
			wsFuture.cancel(true);
		}
		try {
			// GeneralSettings.RESTAURANT_ID is sent along with the typed id and password, and the
			// task keeps this fragment so it can call back.
			LoginTask task = new LoginTask(this, GeneralSettings.RESTAURANT_ID, id, password);
			wsFuture = wsExecutor.submit(task);
		} catch (RejectedExecutionException e) {
			Log.d("KrungSiam", "RejectedExecutionException", e);
		}
	}

	/**
	 * Called from the task's thread for a failed request.
	 */
	public void showLoginError() {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				tvLoginResult.setText(R.string.no_internet);
			}
		});
	}

	/**
	 * Called from the task's thread. A yes is kept as the login state (with the unique id) and
	 * returns to the Credit screen; a no shows the server's message.
	 */
	public void setLoginResponse(final Login login) {
		guiThread.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				tvLoginResult.setText(login.getLoginMessage());
				// Preferences change only on a yes, and only then is the fragment popped; on a no
				// the screen stays open for another try.
				if (login.getResult()) {
					login.setSharedPreferences(Utility.getSharedPreferences(getActivity()));
					mActivity.popFragments();
				}
			}
		});
	}
}
